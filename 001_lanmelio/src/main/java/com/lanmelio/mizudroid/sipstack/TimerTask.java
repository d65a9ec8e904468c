package com.lanmelio.mizudroid.sipstack;

/**
 * Decodes the audio chunks that playSoundBuff streams toward the remote side into 16-bit PCM.
 * A chunk starting with an RTP version 2 header is taken as one RTP packet: the header (with
 * CSRCs, extension and padding) is stripped and the payload decoded by its type: PCMU (0), PCMA
 * (8) and GSM (3). A chunk without an RTP header is taken as PCM already and copied as it is.
 * codec holds the codec of the last decoded packet, as SipCore.codecByPayload gives it.
 */
public final class TimerTask {

    public Object codec = null;

    SipCore core = null;
    GsmCodec gsm = null;
    int lastPayload = -1;
    int unsupportedCount = 0;

    public TimerTask(SipCore core) {
        this.core = core;
    }

    /**
     * Writes the PCM of in[0..len) to out from off (out may be in) and returns its length, 0 when
     * nothing could be decoded.
     */
    public final int decode(byte[] in, int len, byte[] out, int off) {
        try {
            if (in == null || len <= 0) return 0;
            if (len < 12 || (in[0] & 0xc0) != 0x80) {
                System.arraycopy(in, 0, out, off, len);
                return len;
            }
            int cc = in[0] & 0x0F;
            int pos = 12 + cc * 4;
            int end = len;
            // padding: the last byte holds the pad count
            if ((in[0] & 0x20) != 0) end -= in[len - 1] & 0xFF;
            // header extension: 16-bit profile, 16-bit length in 32-bit words
            if ((in[0] & 0x10) != 0 && pos + 4 <= end) pos += 4 + (((in[pos + 2] & 0xFF) << 8) | (in[pos + 3] & 0xFF)) * 4;
            if (pos >= end) return 0;
            int pt = in[1] & 0x7F;
            if (pt != lastPayload) {
                lastPayload = pt;
                codec = core.codecByPayload(pt, false);
            }
            // the payload is copied out first, as the output may overwrite it
            int n = end - pos;
            byte[] payload = new byte[n];
            System.arraycopy(in, pos, payload, 0, n);
            if (pt == 0) {
                if (out.length < off + n * 2) return 0;
                byte[] pcm = new byte[n * 2];
                PcmSamples.ulawToPcm(payload, pcm, n);
                System.arraycopy(pcm, 0, out, off, n * 2);
                return n * 2;
            } else if (pt == 8) {
                if (out.length < off + n * 2) return 0;
                byte[] pcm = new byte[n * 2];
                PcmSamples.alawToPcm(payload, pcm, n);
                System.arraycopy(pcm, 0, out, off, n * 2);
                return n * 2;
            } else if (pt == 3) {
                if (gsm == null) gsm = new GsmCodec(core);
                byte[] pcm = new byte[(n / 32 + 1) * 320];
                int plen = gsm.gsmToPcm(payload, n, pcm);
                if (plen <= 0 || out.length < off + plen) return 0;
                System.arraycopy(pcm, 0, out, off, plen);
                return plen;
            }
            unsupportedCount++;
            if (unsupportedCount == 1 || unsupportedCount % 100 == 0)
                core.log(3, "WARNING, stream decode unsupported payload " + SipCore.intToString(pt), false);
            return 0;
        } catch (Throwable e) {
            core.logException(3, "stream decode", e);
            return 0;
        }
    }
}
