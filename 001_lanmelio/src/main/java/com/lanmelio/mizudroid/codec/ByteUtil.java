/*
 * Widens a Java byte to 0..255, so (byte) -1 gives 255.
 */
package com.lanmelio.mizudroid.codec;

final class ByteUtil
{
    static int toUnsigned(byte b)
    {
        return b & 0xFF;
    }
}
