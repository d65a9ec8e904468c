package com.lanmelio.mizudroid.sipstack;

import android.os.Looper;

/**
 * Per-thread setup run at the start of the stack's threads: gives the calling thread a Looper, so
 * the Android audio and media objects it creates (AudioTrack, AudioRecord, MediaPlayer,
 * ToneGenerator) have a thread to post their callbacks to. Runs once per thread.
 */
public final class AudioInit {

    private static final ThreadLocal<Boolean> done = new ThreadLocal<Boolean>();

    private AudioInit() {
    }

    public static void init() {
        try {
            if (done.get() != null) return;
            done.set(Boolean.TRUE);
            if (Looper.myLooper() == null) Looper.prepare();
        } catch (Throwable e) {
            SipCore core = SipCore.getInstance();
            if (core != null) core.log(4, "WARNING, audio thread init failed " + e, false);
        }
    }
}
