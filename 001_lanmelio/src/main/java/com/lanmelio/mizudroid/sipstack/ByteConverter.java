/*
 * Converts ints and longs to and from big-endian byte arrays through ByteBuffer, whose default
 * order is big-endian.
 */
package com.lanmelio.mizudroid.sipstack;

import java.nio.ByteBuffer;

public final class ByteConverter {
	public static byte[] toBytes(int data) {
		ByteBuffer byteConvert = ByteBuffer.allocate(4);
		byteConvert.putInt(data);
		return byteConvert.array();
	}
	
	/**
	 * Reads the first four bytes; extra bytes are ignored, and a shorter array throws
	 * BufferUnderflowException.
	 */
	public static int bytesToInt(byte[] bytes) {
		ByteBuffer bb = ByteBuffer.wrap(bytes);
		return bb.getInt();
	}

	// masks[i] has the lowest i bits set
	private static long[] masks = new long[64];

	static {
		for (int i = 1; i < 64; i++) {
			masks[i] = (1L << i) - 1;
		}
	}

	public static int readInt(byte[] data) {
		return ByteBuffer.wrap(data).getInt();
	}
	
	public static long bytesToLong(byte[] bytes) {
		ByteBuffer bb = ByteBuffer.wrap(bytes);
		return bb.getLong();
	}
}
