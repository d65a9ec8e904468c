/*
 * Standard Base64 with the + and / alphabet and = padding, built on two lookup tables filled in
 * the static block. Encoding turns each group of up to three bytes into four characters. Decoding
 * strips trailing padding, requires the full input length to be a multiple of four, and throws
 * IllegalArgumentException for characters outside the alphabet.
 */
package com.lanmelio.mizudroid.sipstack;

import java.nio.charset.StandardCharsets;

public final class Base64
{
	// Mapping table from 6-bit nibbles to Base64 characters.
	private static char[] encodeTable = new char[64];

	// Mapping table from Base64 characters to 6-bit nibbles.
	private static byte[]    decodeTable;

	// initialize the translation tables.
	static
	{
		int i = 0;

		// Build translate table
		for(char c = 'A'; c <= 'Z'; c++) encodeTable[i++] = c; // 0 to 25
		for(char c = 'a'; c <= 'z'; c++) encodeTable[i++] = c; // 26 to 51
		for(char c = '0'; c <= '9'; c++) encodeTable[i++] = c; // 52 to 61
		encodeTable[i++] = '+';                                // 62
		encodeTable[i++] = '/';                                // 63

		// build the reverse translate table.
		// points to 0..63 for valid Base64 bytes,
		// -1 for illegal bytes
		decodeTable = new byte[128];
		for(i = 0; i < decodeTable.length;i++) decodeTable[i] = -1; // impossible value

		// Each alphabet character maps back to its index, so decodeTable['A'] is 0 and
		// decodeTable['/'] is 63; every other ASCII code stays -1.
		for(i = 0; i < 64; i++) decodeTable[encodeTable[i]] = (byte) i;
	}

	public static String encode(String aInput)
	{
		return(new String(encodeToChars(aInput.getBytes())));
	}

	public static String encodeUtf8(String aInput)
	{
		String r = null;

		try { r = new String(encodeToChars(aInput.getBytes(StandardCharsets.UTF_8))); } catch(Throwable ex) { r = new String(encodeToChars(aInput.getBytes())); }
			
		return(r);
    }

	private static char[] encodeToChars(byte[] aInput){ return(encodeChars(aInput, aInput.length)); }

	private static char[] encodeChars(byte[] aInput, int aLength)
	{
		// rawOutputLength counts the characters that carry data, and slots at or beyond it become
		// '='. For "Ma" (2 bytes), raw is 3 and chunked is 4, giving "TWE=".
		int rawOutputLength = ((aLength * 4)+2) / 3;
		int chunkedOutputLength = ((aLength+2) / 3 ) * 4; // 4 out for every 3 in

		char[] result = new char[chunkedOutputLength];

		int j = 0;

		// do actual encoding.
		for(int aIndex = 0; aIndex < aLength; )
		{
			int byte0 = aInput[aIndex++] & 0xff; // get rid of sign extension
			int byte1  = 0;
			int byte2  = 0;
			// Missing second and third bytes read as zero so the shared bit math still works;
			// their output slots are then padded.
			if (aIndex < aLength) byte1  = aInput[aIndex++] & 0xff;
			if (aIndex < aLength) byte2  = aInput[aIndex++] & 0xff;

			int byte0Index = byte0 >>>2;
			int byte1Index = ((byte0 & 0x03 ) << 4) | (byte1 >>>4);
			int byte2Index = ((byte1 & 0x0f ) <<2 ) | (byte2>>>6);
			int byte3Index = (byte2 & 0x3f);

			result[j++] = encodeTable[byte0Index];
			result[j++] = encodeTable[byte1Index];
			result[j] = (j < rawOutputLength) ? encodeTable[byte2Index] : '=';
			j++;
			result[j] = (j < rawOutputLength) ? encodeTable[byte3Index] : '=';
			j++;
		}
		return(result);
	}

	public static String decode(String aInput)
	{
		return(new String(decodeToBytes(aInput.toCharArray())));
	}

	private static byte[] decodeToBytes(char[] aInput)
	{
		int length = aInput.length;

		// trailing = signs are padding only.
		while(length > 0 && aInput[length-1] == '=') length--;


		// The check uses the length before padding was stripped, so "TWE=" passes with 4
		// characters while decoding works on 3.
		if ((aInput.length % 4) != 0) throw(new java.lang.IllegalArgumentException ("Length of Base64 encoded input string is not a multiple of 4."));

		// 3 unpadded characters give 2 bytes, and 2 characters give 1 byte.
		byte[] result = new byte[length*3/4];

		int j = 0;

		// do actual decoding.
		for(int aIndex = 0; aIndex < length; )
		{
			char aTriplet0 = aInput[aIndex++];
			char aTriplet1 = aInput[aIndex++];
			// Absent trailing characters decode as 'A' (zero); the j < result.length checks below
			// drop the bytes they would produce.
			char aTriplet2 = (aIndex < length) ? aInput[aIndex++] : 'A';
			char aTriplet3 = (aIndex < length) ? aInput[aIndex++] : 'A';

			// Rejecting values above 127 keeps each lookup inside the 128-entry table.
			if ((aTriplet0 > 127) ||
					(aTriplet1 > 127) ||
					(aTriplet2 > 127) ||
					(aTriplet3 > 127)) throw(new java.lang.IllegalArgumentException ("Illegal character in Base64 encoded data."));

			byte byte0 = decodeTable[aTriplet0];
			byte byte1 = decodeTable[aTriplet1];
			byte byte2 = decodeTable[aTriplet2];
			byte byte3 = decodeTable[aTriplet3];

			if ((byte0 < 0) || (byte1 < 0) || (byte2 < 0) || (byte3 < 0) )
				throw(new java.lang.IllegalArgumentException ("Illegal character in Base64 encoded data."));

			int o0 = (byte0 <<2) | (byte1>>>4);
			int o1 = ((byte1 & 0xf) <<4) | (byte2>>>2);
			int o2 = ((byte2 & 3)<<6) | byte3;
			result[j++] = (byte) o0;
			if (j<result.length) result[j++] = (byte)o1;
			if (j<result.length) result[j++] = (byte)o2;
		}
		return(result);
	}
}
