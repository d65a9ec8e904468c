/*
 * Java wrapper around the native g9_jni G.729 codec. init loads the library and prepares the
 * native side for either encoding or decoding. encode and decode then pass buffers to the native
 * side after checking the direction and the input length. Every failure is logged through the
 * SipCore and reported as 0, so callers get 0 bytes of output.
 */
package com.lanmelio.mizudroid.sipstack;

public class g9main
{
    boolean encoder = true;
    boolean initialized = false;
    SipCore engine = null;

    public g9main(SipCore core) {
        engine = core;
    }

    public final boolean init(boolean encoder) {
        try {
            this.encoder = encoder;
            // A missing library throws UnsatisfiedLinkError, an Error rather than an Exception, so
            // this block catches Throwable.
            System.loadLibrary("g9_jni");

            int ret = 0;
            // initex gets 1 for an encoder and 0 for a decoder; only a positive result marks the
            // instance initialized.
            if (encoder) ret = initex(1);
            else ret = initex(0);
            if (ret > 0) {
                initialized = true;
                engine.log(3, "EVENT,g729 init ok", false);
            } else
                engine.log(2, "ERROR,g729 init failed", false);
        } catch (Throwable e) {
            engine.log(3, "g729init", e);
        }
        // If init fails for any reason, it clears engine.codecG729Mode and the static
        // SipCore.codecFlags, which every reader of that static sees.
        if (!initialized) {
            engine.codecG729Mode = 0;
            SipCore.codecFlags = 0;
        }
        return initialized;
    }


    public final int encode(byte[] input, int size, byte[] outp) {
        try {
            if (!initialized) {
                engine.log(3, "ERROR,g729 using unitialized codec  on encode", false);
                return 0;
            }
            else if (!encoder) {
                engine.log(3, "ERROR,g729 using encoder on decoder codec", false);
                return 0;
            }
            // PCM input must be 160 to 9000 bytes inclusive; for example, 159 or 9001 is rejected
            // without calling native code.
            if (size<160 || size>9000) {
                engine.log(3, "ERROR,invalid pcm to g729 packet length "+ SipCore.formatInt(size), false);
                return 0;
            }

            return encodeex(input, size, outp);
        }
        catch (Exception e) {
            engine.log(3, "g729encode", e);
            return 0;
        }
    }//encode



    public final int decode(byte[] input, int size, byte[] outp) {
        try {
            if (!initialized) {
                engine.log(3, "ERROR,g729 using unitialized codec on decode", false);
                return 0;
            }
            else if (encoder) {
                engine.log(3, "ERROR,g729 using decoder on encoder codec", false);
                return 0;
            }
            // Encoded input must be 10 to 3000 bytes, and the native result is returned without a
            // range check.
            if (size<10 || size>3000) {
                engine.log(3, "ERROR,invalid g729 to pcm packet length "+ SipCore.formatInt(size), false);
                return 0;
            }

            return decodeex(input, size, outp);
        }
        catch (Exception e) {
            engine.log(3, "g729decode", e);
            return 0;
        }
    }//decode

    private native int initex(int encoder);
    private native int decodeex(byte[] input, int size, byte[] outp);
    private native int encodeex(byte[] input, int size, byte[] outp);
}
