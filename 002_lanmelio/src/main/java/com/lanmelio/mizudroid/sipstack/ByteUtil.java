package com.lanmelio.mizudroid.sipstack;

import java.nio.ByteBuffer;

public final class ByteUtil {

		/**
		 * masks[i] has the low i bits set, e.g. masks[3] = 7. masks[0] stays 0.
		 */
		public static long[] masks;

		static {
			masks = new long[64];
			for (int i=1;i<64;++i) {
				masks[i] = (1L << i) - 1;
			}
		}


		// convert from int to byte array
		public static byte[] intToBytes(int i) {
			// ByteBuffer is big-endian by default, so intToBytes(1) gives {0,0,0,1}.
			ByteBuffer byteBuffer = ByteBuffer.allocate(Integer.SIZE / 8);
			byteBuffer.putInt(i);
			return byteBuffer.array();
		}

		// convert from byte array to int
		public static int bytesToInt(byte[] bytes) {
			// Reads the first 4 bytes big-endian and ignores the rest. Fewer than 4 bytes throws
			// BufferUnderflowException.
			return ByteBuffer.wrap(bytes).getInt();
		}

		// convert from byte array to int
		public static int wrapToInt(byte[] bytes) {
			return ByteBuffer.wrap(bytes).getInt();
		}

		// convert from byte array to long
		public static long bytesToLong(byte[] bytes) {
			// Reads the first 8 bytes big-endian.
			return ByteBuffer.wrap(bytes).getLong();
		}

}
