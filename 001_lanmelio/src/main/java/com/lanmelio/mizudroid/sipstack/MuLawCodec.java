/*
 * Converts 16-bit little-endian PCM samples into 8-bit mu-law bytes, reading two input bytes for
 * each output byte.
 */
package com.lanmelio.mizudroid.sipstack;

public final class MuLawCodec
{
	/**
	 * Upper bound of each segment's biased magnitude; the first bound a sample fits under gives
	 * its 3-bit segment.
	 */
	private static final short[] SEGMENT_END = {0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF, 0x1FFF, 0x3FFF, 0x7FFF};

	/**
	 * inSamples needs at least 2*len bytes; len bytes are written to dst from startIdx.
	 */
	public static void encodeMuLaw(byte[] inSamples, byte[] dst, int startIdx, int len)
	{
		int dstIndex = startIdx;
		int srcIndex = 0;
		short sample;
		byte num;
		byte mask;
		byte Seg;
		byte muLawByte;

		while (len-- > 0)
		{
			// The high byte keeps its sign, and the low byte is masked so it does not sign-extend.
			sample = (short)((inSamples[srcIndex+1] << 8) | (inSamples[srcIndex] & 0xff));
			srcIndex += 2;
			Seg = 8;
			if (sample >= 0)
			{
				mask = (byte)0xFF;
			}
			else
			{
				mask = (byte)0x7F;
				// E.g. -100 becomes 100.
				sample = (short)Math.min(-sample, 32635);
			}
			// Clipping to 32635 before adding the 0x84 bias keeps the result at most 0x7FFF, so
			// the short cannot overflow.
			sample = (short)(Math.min(sample, 32635) + 0x84);
			for (num = 0; num < 8; num++)
			{
				if (sample <= SEGMENT_END[num])
				{
					Seg = num;
					break;
				}
			}
			if (Seg >= 8)
			{
				muLawByte = (byte)(0x7F ^ mask);
			}
			else
			{
				// E.g. 1000 plus bias is 1132, giving segment 3, nibble 1, so 0x31, which XORed with 0xFF gives 0xCE.
				muLawByte = (byte)(Seg << 4);
				muLawByte |= (sample >> (Seg + 3)) & 0x0F;
				muLawByte = (byte)(muLawByte ^ mask);
			}
			dst[dstIndex++] = muLawByte;
		}
	}

}
