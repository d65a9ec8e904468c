package com.lanmelio.mizudroid.sipstack;

/**
 * G.711 A-law encoder for 16-bit little-endian linear PCM.
 */
public final class ALawEncoder {
	/**
	 * Segment end.
	 */
	private static final short[] SEGMENT_END = { 0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF, 0x1FFF, 0x3FFF, 0x7FFF };

	/**
	 * Encode linear PCM bytes into G.711 A-law samples.
	 *
	 * @param linear 16-bit little-endian PCM input, read from the start.
	 * @param alaw output buffer for the A-law bytes.
	 * @param offset position in the output buffer where writing starts.
	 * @param length number of samples to encode.
	 */
	public static void encode(byte[] linear, byte[] alaw, int offset, int length) {
		short sample;
		short segno;
		byte alawabyte;
		short i;
		int linpos;
		byte pvalue;
		int alawpos;

		linpos = 0;
		alawpos = offset;
		// linear must hold at least 2*length bytes from index 0, and alaw at least length bytes
		// from offset.
		while (length > 0) {
			// Low byte is masked to stop sign extension; the high byte keeps the sign.
			sample = (short) ((linear[0 + linpos] & 255) | (linear[1 + linpos] << 8));
			linpos += 2;
			// Negative samples use the other sign mask and are folded to a magnitude; -1 to -8 fold
			// to 0. For -32768 the int result is 32760, which still fits a short.
			if (sample >= 0)	pvalue = (byte) 0xD5;
			else { 	pvalue = 0x55;	sample = (short) Math.max(0, -sample - 8); }

			for(segno=8, i=0; i<8; i++) { if (sample <= SEGMENT_END[i]) { segno = i; break; } }

			if(segno >= 8)  alawabyte = (byte) ((0x7F ^ pvalue) & 0xFF);
			else {
				alawabyte = (byte) (segno << 4);
				// Segments 0 and 1 share one step size. Example: 0x120 is segment 1, giving 0x12,
				// and 0x12 ^ 0xD5 = 0xC7.
				if(segno < 2)	alawabyte |= (byte) ((sample >> 4) & 0x0F);
				else           	alawabyte |= (byte) ((sample >> (segno + 3)) & 0x0F);
				alawabyte = (byte) ((alawabyte ^ pvalue) & 0xFF);
			}

			alaw[alawpos++] = alawabyte;
			length--;
		}
	} // encode
} // class ALawEncoder
