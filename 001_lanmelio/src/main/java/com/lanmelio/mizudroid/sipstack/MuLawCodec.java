package com.lanmelio.mizudroid.sipstack;

public final class MuLawCodec
{
	private static final short[] SEGMENT_END = {0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF, 0x1FFF, 0x3FFF, 0x7FFF};

	/**
	 * Reads len little-endian 16-bit samples from index 0 and writes len bytes from startIdx.
	 * inSamples needs 2*len bytes.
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
			sample = (short)((inSamples[srcIndex+1] << 8) | (inSamples[srcIndex] & 0xff));
			srcIndex += 2;
			Seg = 8;
			if (sample >= 0)
			{
				mask = (byte)0xD5;
			}
			else
			{
				mask = (byte)0x55;
				// E.g. -100 becomes 92.
				sample = (short)(-sample - 8);
			}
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
				// E.g. 1000 gives segment 2, nibble 15, so 0x2F, which XORed with 0xD5 gives 0xFA.
				muLawByte = (byte)(Seg << 4);
				if (Seg < 2)
					muLawByte |= (sample >> 4) & 0x0F;
				else
					muLawByte |= (sample >> (Seg + 3)) & 0x0F;
				muLawByte = (byte)(muLawByte ^ mask);
			}
			dst[dstIndex++] = muLawByte;
		}
	}

}
