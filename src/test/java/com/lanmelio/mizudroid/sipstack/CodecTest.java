/*
 * Checks ALawEncoder.encode on six samples, from zero to both 16-bit extremes, built by pcm() and
 * written after one leading output byte.
 */
package com.lanmelio.mizudroid.sipstack;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/** Codec rules: G.711 A-law values as ITU-T G.711 gives them. */
public class CodecTest {
    private static byte[] pcm(int... samples) {
        byte[] b = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            // Little-endian: the low byte comes first, then the high byte via an arithmetic shift.
            b[2 * i] = (byte) samples[i];
            b[2 * i + 1] = (byte) (samples[i] >> 8);
        }
        return b;
    }

    @Test
    public void alawEncodesSegmentsAndSignsAtTheOffset() {
        byte[] out = new byte[7];
        ALawEncoder.encode(pcm(0, -1, 0x120, 32767, -32768, 1000), out, 1, 6);
        // The six codes land in out[1..6], and out[0] stays 0.
        assertArrayEquals(new byte[] {0, (byte) 0xD5, 0x55, (byte) 0xC7, (byte) 0xAA, 0x2A, (byte) 0xFA}, out);
    }
}
