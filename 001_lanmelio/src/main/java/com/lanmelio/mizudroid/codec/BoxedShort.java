package com.lanmelio.mizudroid.codec;

/**
 * Mutable short holder for the out-parameters of OpusPacket.
 */
final class BoxedShort
{
    short value;

    BoxedShort(short value)
    {
        this.value = value;
    }
}
