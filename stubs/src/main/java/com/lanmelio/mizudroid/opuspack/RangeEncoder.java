/*
 * Stand-in for the SILK internal of Opus that Concentus keeps private: the range encoder of
 * RFC 6716 section 5.1 (ec_enc), the counterpart of the decoder in section 4.1. Symbols come from
 * inverse CDFs over 2^ftb; whole bytes go to the buffer once their value is known (carries held
 * back in rem/ext). Finishing the stream is left out: nothing here needs it yet.
 */
package com.lanmelio.mizudroid.opuspack;

class RangeEncoder {
    private static final long CODE_TOP = 1L << 31;
    private static final long CODE_BOT = 1L << 23;
    private static final int CODE_SHIFT = 23;

    final byte[] buf;
    int offs;
    /** Range size, kept above 2^23 after each symbol. */
    long rng = CODE_TOP;
    /** Low end of the range, 31 bits plus a possible carry. */
    long val;
    /** Byte held back for a carry, -1 before the first. */
    int rem = -1;
    /** Count of held-back 0xFF bytes. */
    int ext;
    boolean error;

    RangeEncoder(byte[] buf) {
        this.buf = buf;
    }

    void encodeIcdf(int s, short[] icdf, int ftb) {
        encode(s, icdf, 0, ftb);
    }

    /** Same as encodeIcdf over the table starting at icdf[offset], always 8 bits. */
    void encodeIcdfOffset(int s, short[] icdf, int offset) {
        encode(s, icdf, offset, 8);
    }

    private void encode(int s, short[] icdf, int offset, int ftb) {
        long r = rng >>> ftb;
        if (s > 0) {
            val += rng - r * icdf[offset + s - 1];
            rng = r * (icdf[offset + s - 1] - icdf[offset + s]);
        } else {
            rng -= r * icdf[offset + s];
        }
        while (rng <= CODE_BOT) {
            carryOut((int) (val >>> CODE_SHIFT));
            val = (val << 8) & (CODE_TOP - 1);
            rng <<= 8;
        }
    }

    private void carryOut(int c) {
        if (c != 0xFF) {
            int carry = c >> 8;
            if (rem >= 0) {
                writeByte(rem + carry);
            }
            for (; ext > 0; ext--) {
                writeByte(0xFF + carry);
            }
            rem = c & 0xFF;
        } else {
            ext++;
        }
    }

    private void writeByte(int b) {
        if (offs < buf.length) {
            buf[offs++] = (byte) b;
        } else {
            error = true;
        }
    }
}
