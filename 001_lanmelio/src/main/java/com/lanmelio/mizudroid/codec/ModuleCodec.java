package com.lanmelio.mizudroid.codec;

import com.lanmelio.mizudroid.sipstack.SipCore;

/**
 * The iLBC codec (RFC 3951; payload ptIlbc / modulePayload, 8 kHz) as a native module: a JNI
 * wrapper around the ilbc_jni library, built like g9main and gsmnative. No Java iLBC exists in
 * the project or its libraries, so without the library init fails and switches iLBC off
 * (useIlbc and moduleCodecEnabled 0), and encode/decode return 0. An instance is either encoder
 * or decoder, fixed at init.
 */
public final class ModuleCodec
{
    boolean encoder = true;
    boolean initialized = false;
    boolean warned = false;
    SipCore engine = null;

    public ModuleCodec(SipCore core) {
        engine = core;
    }

    public final void init(boolean encoder) {
        try {
            this.encoder = encoder;
            // A missing library throws UnsatisfiedLinkError, so this block catches Throwable.
            System.loadLibrary("ilbc_jni");

            int ret = initex(encoder ? 1 : 0);
            // The native init reports success with a positive value.
            if (ret > 0) {
                initialized = true;
                engine.log(3, "EVENT,ilbc init ok", false);
            } else
                engine.log(2, "ERROR,ilbc init failed", false);
        } catch (Throwable e) {
            engine.log(3, "ilbcinit", e);
        }
        if (!initialized) {
            engine.useIlbc = 0;
            engine.moduleCodecEnabled = 0;
        }
    }

    /**
     * PCM input: whole 20 ms (320 bytes) or 30 ms (480 bytes) frames, up to 9000 bytes. Returns
     * the encoded length, 0 when nothing was encoded.
     */
    public final int encode(byte[] input, int size, byte[] outp) {
        try {
            if (!initialized) {
                // logged once; without the library every packet would log it
                if (!warned) engine.log(3, "ERROR,ilbc using unitialized codec on encode", false);
                warned = true;
                return 0;
            }
            else if (!encoder) {
                engine.log(3, "ERROR,ilbc using encoder on decoder codec", false);
                return 0;
            }
            if (size<320 || size>9000 || (size%320!=0 && size%480!=0)) {
                engine.log(3, "ERROR,invalid pcm to ilbc packet length "+ SipCore.formatInt(size), false);
                return 0;
            }
            return encodeex(input, size, outp);
        }
        catch (Throwable e) {
            engine.log(3, "ilbcencode", e);
            return 0;
        }
    }

    /**
     * iLBC input: whole 38-byte (20 ms) or 50-byte (30 ms) frames. Returns the PCM length, 0 when
     * nothing was decoded.
     */
    public final int decode(byte[] input, int size, byte[] outp) {
        try {
            if (!initialized) {
                // logged once; without the library every packet would log it
                if (!warned) engine.log(3, "ERROR,ilbc using unitialized codec on decode", false);
                warned = true;
                return 0;
            }
            else if (encoder) {
                engine.log(3, "ERROR,ilbc using decoder on encoder codec", false);
                return 0;
            }
            if (size<38 || size>3000 || (size%38!=0 && size%50!=0)) {
                engine.log(3, "ERROR,invalid ilbc to pcm packet length "+ SipCore.formatInt(size), false);
                return 0;
            }
            return decodeex(input, size, outp);
        }
        catch (Throwable e) {
            engine.log(3, "ilbcdecode", e);
            return 0;
        }
    }

    private native int initex(int encoder);
    private native int decodeex(byte[] input, int size, byte[] outp);
    private native int encodeex(byte[] input, int size, byte[] outp);
}
