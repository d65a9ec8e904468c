/*
 * Abstract audio-focus contract: setup binds a SipCore and AudioManager, after which acquire and
 * release take and return a stream.
 */
package com.lanmelio.mizudroid.sipstack;

import android.media.AudioManager;

public abstract class AudioFocusStrategy
{
    protected AudioFocusStrategy() {

    }

    static  AudioFocusStrategy instance;

    public abstract void setup(SipCore core,AudioManager audioService);
    public abstract void acquire(int streamType);
    public abstract void release();


}
