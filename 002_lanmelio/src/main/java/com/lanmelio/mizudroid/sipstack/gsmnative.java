/*
 * Wraps a native codec, which its log lines call gsm, loaded from the gsm_jni library. init fixes
 * the direction and sets initialized on a positive native result. encode and decode check state,
 * direction and input length, call the native routine, and then also reject native results outside
 * a size window. Every rejection is logged through owner and returned as 0, so 0 always means no
 * usable output.
 */
package com.lanmelio.mizudroid.sipstack;

public class gsmnative {

    public boolean initialized=false;
    public boolean isEncoder=true;
    public SipEngine owner;
    
    private native int initex(int isEncoder);
    private native int encodeex(byte[] in, int inlen, byte[] out);
    private native int decodeex(byte[] in, int inlen, byte[] out);

    public gsmnative(SipEngine assignEngine) {
        owner = assignEngine;
    }

    public final boolean init(boolean isenc) {
        try {
            isEncoder = isenc;

            // Besides Exception, only UnsatisfiedLinkError is caught, so other linkage errors
            // reach the caller; on any failure initialized keeps its previous value.
            System.loadLibrary("gsm_jni");

            int res = initex(isenc ? 1 : 0);
            if (res > 0) {
                initialized = true;
                owner.log(3, "EVENT,gsm init ok", false);
            } else owner.log(2, "ERROR,gsm init failed", false);
        } catch (Exception ex) {
            owner.log(3, "gsm", ex);
        } catch (UnsatisfiedLinkError err) {
            owner.log(2, "ERROR,gsm native library unavailable " + err.getMessage(), false);
        }
        return initialized;
    }

    public final int encode(byte[] in, int inlen, byte[] out) {
        try {
            if (!initialized) {
                owner.log(3, "ERROR,gsm using unitialized codec  on encode", false);
                return 0;
            }
            if (!isEncoder) {
                owner.log(3, "ERROR,gsm using encoder on decoder codec", false);
                return 0;
            }
            // PCM input must be 320 to 9000 bytes inclusive.
            if (inlen < 320 || inlen > 9000) {
                owner.log(3, "ERROR,invalid pcm to gsm packet length " + Integer.toString(inlen), false);
                return 0;
            }

            int r = encodeex(in, inlen, out);
            // The native result must also fall within 32 to 9000; when out is non-null, its length
            // is added to the log line.
            if (r<32 || r>9000)
            {
                if (out != null)
                    owner.log(3, "ERROR,invalid pcm to gsm packet length2 " + Integer.toString(r) + " " + Integer.toString(out.length), false);
                else
                    owner.log(3, "ERROR,invalid pcm to gsm packet length2 " + Integer.toString(r), false);
            return 0;
            }

            return r<0?0:r;

        } catch (Exception ex) {
            owner.log(3, "gsmencode", ex);
            return 0;
        }
    }

    public final int decode(byte[] in, int inlen, byte[] out) {
        try {
            if (initialized == false) {
                owner.log(3, "ERROR,gsm using unitialized codec on decode", false);
                return 0;
            }

            if (isEncoder) {
                owner.log(3, "ERROR,gsm using decoder on encoder codec", false);
                return 0;
            }

            // Compressed input must be 32 to 3000 bytes and the decoded result 320 to 9000, the
            // reverse of the encoder's bounds.
            if (inlen < 32 || inlen > 3000) {
                owner.log(3, "ERROR,invalid gsm to pcm packet length " + Integer.toString(inlen), false);
                return 0;
            }

            int r = decodeex(in, inlen, out);
            if (r<320 || r>9000)
            {
                if (out != null)
                    owner.log(3, "ERROR,invalid gsm to pcm packet length 2 " + Integer.toString(r) + " " + Integer.toString(out.length), false);
                else
                    owner.log(3, "ERROR,invalid gsm to pcm packet length 2 " + Integer.toString(r), false);
                return 0;
            }

            return r<0?0:r;

        } catch (Exception ex) {
            owner.log(3, "gsmdecode", ex);
            return 0;
        }
    }

}
