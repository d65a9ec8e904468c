package com.lanmelio.mizudroid.sipstack;

/**
 * 16-bit little-endian PCM sample access and the ITU-T G.711 conversions (A-law and mu-law, the
 * segment tables of the reference g711.c). Every conversion takes the sample count n: PCM arrays
 * hold 2*n bytes from index 0, the 8-bit arrays n bytes from index 0.
 */
public final class PcmSamples {

    // segment ends of the 13-bit (A-law) and 14-bit (mu-law) magnitudes
    private static final int[] SEG_AEND = { 0x1F, 0x3F, 0x7F, 0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF };
    private static final int[] SEG_UEND = { 0x3F, 0x7F, 0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF, 0x1FFF };
    private static final int ULAW_BIAS = 0x84;
    private static final int ULAW_CLIP = 8159;

    private PcmSamples() {
    }

    public static short getSample(byte[] buf, int pos) {
        // low byte masked so its sign does not spread; the high byte carries the sign
        return (short) ((buf[pos] & 0xFF) | (buf[pos + 1] << 8));
    }

    public static short readShort(byte[] buf, int pos) {
        return getSample(buf, pos);
    }

    public static int readSample(byte[] buf, int pos) {
        return getSample(buf, pos);
    }

    public static void putSample(short sample, byte[] buf, int pos) {
        buf[pos] = (byte) sample;
        buf[pos + 1] = (byte) (sample >> 8);
    }

    public static void setSample(short sample, byte[] buf, int pos) {
        putSample(sample, buf, pos);
    }

    public static void writeSample(short sample, byte[] buf, int pos) {
        putSample(sample, buf, pos);
    }

    private static int segment(int val, int[] table) {
        for (int i = 0; i < table.length; i++) {
            if (val <= table[i]) return i;
        }
        return table.length;
    }

    /**
     * One 16-bit sample to one A-law byte (G.711, even bits inverted by the 0x55 mask).
     */
    public static byte linearToAlaw(int sample) {
        int mask;
        int pcm = sample >> 3;
        if (pcm >= 0) {
            mask = 0xD5;
        } else {
            mask = 0x55;
            pcm = -pcm - 1;
        }
        int seg = segment(pcm, SEG_AEND);
        if (seg >= 8) return (byte) (0x7F ^ mask);
        int aval = seg << 4;
        if (seg < 2) aval |= (pcm >> 1) & 0x0F;
        else aval |= (pcm >> seg) & 0x0F;
        return (byte) (aval ^ mask);
    }

    public static short alawToLinear(byte alaw) {
        int a = (alaw & 0xFF) ^ 0x55;
        int t = (a & 0x0F) << 4;
        int seg = (a & 0x70) >> 4;
        switch (seg) {
            case 0:
                t += 8;
                break;
            case 1:
                t += 0x108;
                break;
            default:
                t += 0x108;
                t <<= seg - 1;
        }
        return (short) ((a & 0x80) != 0 ? t : -t);
    }

    /**
     * One 16-bit sample to one mu-law byte (G.711, biased by 0x84, all bits inverted).
     */
    public static byte linearToUlaw(int sample) {
        int mask;
        int pcm = sample >> 2;
        if (pcm < 0) {
            pcm = -pcm;
            mask = 0x7F;
        } else {
            mask = 0xFF;
        }
        if (pcm > ULAW_CLIP) pcm = ULAW_CLIP;
        pcm += ULAW_BIAS >> 2;
        int seg = segment(pcm, SEG_UEND);
        if (seg >= 8) return (byte) (0x7F ^ mask);
        int uval = (seg << 4) | ((pcm >> (seg + 1)) & 0x0F);
        return (byte) (uval ^ mask);
    }

    public static short ulawToLinear(byte ulaw) {
        int u = ~ulaw & 0xFF;
        int t = ((u & 0x0F) << 3) + ULAW_BIAS;
        t <<= (u & 0x70) >> 4;
        return (short) ((u & 0x80) != 0 ? ULAW_BIAS - t : t - ULAW_BIAS);
    }

    public static void toAlaw(byte[] pcm, byte[] out, int n) {
        for (int i = 0; i < n; i++) out[i] = linearToAlaw(getSample(pcm, i * 2));
    }

    public static void toUlaw(byte[] pcm, byte[] out, int n) {
        for (int i = 0; i < n; i++) out[i] = linearToUlaw(getSample(pcm, i * 2));
    }

    public static void alawToPcm(byte[] in, byte[] pcm, int n) {
        for (int i = 0; i < n; i++) putSample(alawToLinear(in[i]), pcm, i * 2);
    }

    public static void ulawToPcm(byte[] in, byte[] pcm, int n) {
        for (int i = 0; i < n; i++) putSample(ulawToLinear(in[i]), pcm, i * 2);
    }

    /**
     * 16-bit samples to 8-bit linear PCM with offset 128 (RTP L8, RFC 3551): the high byte of
     * each sample plus 128.
     */
    public static void toPcm8(byte[] pcm, byte[] out, int n) {
        for (int i = 0; i < n; i++) out[i] = (byte) ((getSample(pcm, i * 2) >> 8) + 128);
    }
}
