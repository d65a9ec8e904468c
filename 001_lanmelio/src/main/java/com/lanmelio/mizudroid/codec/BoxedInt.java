package com.lanmelio.mizudroid.codec;

/**
 * Mutable int holder for the out-parameters of OpusPacket.
 */
final class BoxedInt
{
    int value;

    BoxedInt(int value)
    {
        this.value = value;
    }
}
