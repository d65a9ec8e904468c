package com.lanmelio.mizudroid.codec;

import java.util.Arrays;

final class ArrayUtil
{
    /**
     * Copies len bytes from src to dst inside one array; the ranges may overlap.
     */
    static void move(byte[] data, int src, int dst, int len)
    {
        System.arraycopy(data, src, data, dst, len);
    }

    static void zero(byte[] data, int offset, int len)
    {
        Arrays.fill(data, offset, offset + len, (byte) 0);
    }
}
