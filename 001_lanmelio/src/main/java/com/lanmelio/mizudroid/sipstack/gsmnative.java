/*
 * Java wrapper around the native gsm_jni GSM codec. init loads the library and prepares the native
 * side for encoding or decoding. encode and decode then pass buffers to the native side after
 * checking that the instance matches the direction and that the input and native output lengths
 * fall in fixed ranges. Failures, including a missing library at init and exceptions during
 * coding, are logged through the SipCore and reported as 0.
 */
package com.lanmelio.mizudroid.sipstack;

public class gsmnative
{
    boolean encoder = true;
    boolean initialized = false;
    SipCore engine = null;

    public gsmnative(SipCore core) {
        engine = core;
    }

    /**
     * Unlike the G.729 wrapper, a failed init here leaves the engine and static codec flags
     * untouched and only returns false.
     */
    public final boolean init(boolean encoder) {
        try {
            this.encoder = encoder;
            // A missing library throws UnsatisfiedLinkError, which this catch of Throwable also
            // handles.
            System.loadLibrary("gsm_jni");

            int ret = 0;
            if (encoder) ret = initex(1);
            else ret = initex(0);
            if (ret > 0) {
                initialized = true;
                engine.log(3, "EVENT,gsm init ok", false);
            }
            else
                engine.log(2, "ERROR,gsm init failed", false);
        } catch (Throwable e) {
            engine.log(3, "gsm", e);
        }
        return initialized; 
    }

    public final int encode(byte[] input, int size, byte[] outp) {
        try {
            if (!initialized) {
                engine.log(3, "ERROR,gsm using unitialized codec  on encode", false);
                return 0;
            }
            else if (!encoder) {
                engine.log(3, "ERROR,gsm using encoder on decoder codec", false);
                return 0;
            }
            // PCM input must be 320 to 9000 bytes inclusive.
            if (size < 320 || size > 9000) {
                engine.log(3, "ERROR,invalid pcm to gsm packet length "+ SipCore.formatInt(size), false);
                return 0;
            }

            int ret = encodeex(input, size, outp);

            // The native result is range-checked as well. For example, an encoded length of 20 is
            // below 32, so it is logged, with the output buffer size when there is a buffer, and
            // the call returns 0.
            if (ret < 32 || ret > 9000) {
            	if (outp != null) engine.log(3, "ERROR,invalid pcm to gsm packet length2 "+ SipCore.formatInt(ret)+" "+ SipCore.formatInt(outp.length), false);
            	else engine.log(3, "ERROR,invalid pcm to gsm packet length2 "+ SipCore.formatInt(ret), false);
                return 0;
            }
            if (ret<0) ret = 0;
            return ret;
        }
        catch (Exception e) {
            engine.log(3, "gsmencode", e);
            return 0;
        }
    }//encode

    

    public final int decode(byte[] input, int size, byte[] outp) {       
        try {
            if (!initialized) {
                engine.log(3, "ERROR,gsm using unitialized codec on decode", false);
                return 0;
            }
            else if (encoder) {
                engine.log(3, "ERROR,gsm using decoder on encoder codec", false);
                return 0;
            }
            // Encoded input must be 32 to 3000 bytes inclusive.
            if (size < 32 || size > 3000) {
                engine.log(3, "ERROR,invalid gsm to pcm packet length "+ SipCore.formatInt(size), false);
                return 0;
            }

            int ret = decodeex(input, size, outp);

            // Decoded output must be 320 to 9000 bytes; a result outside that range is logged and
            // returned as 0.
            if (ret<320 || ret>9000) {
            	if (outp != null) engine.log(3, "ERROR,invalid gsm to pcm packet length 2 "+ SipCore.formatInt(ret)+" "+ SipCore.formatInt(outp.length), false);
            	else engine.log(3, "ERROR,invalid gsm to pcm packet length 2 "+ SipCore.formatInt(ret), false);
                return 0;
            }
            if (ret<0) ret = 0;
            return ret;
        }
        catch (Exception e) {
            engine.log(3, "gsmdecode", e);
            return 0;
        }
    }//decode

    private native int initex(int encoder);
    private native int decodeex(byte[] input, int size, byte[] outp);
    private native int encodeex(byte[] input, int size, byte[] outp);
}
