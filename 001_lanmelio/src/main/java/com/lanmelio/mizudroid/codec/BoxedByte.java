package com.lanmelio.mizudroid.codec;

/**
 * Mutable byte holder for the out-parameters of OpusPacket.
 */
final class BoxedByte
{
    byte value;

    BoxedByte(byte value)
    {
        this.value = value;
    }
}
