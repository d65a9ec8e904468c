package com.lanmelio.mizudroid.codec;

/**
 * Opus result codes returned by OpusPacket and OpusPacketBuffer.
 */
final class OpusError
{
    static final int OK = 0;
    static final int BAD_ARG = -1;
    static final int BUFFER_TOO_SMALL = -2;
    static final int INVALID_PACKET = -4;
}
