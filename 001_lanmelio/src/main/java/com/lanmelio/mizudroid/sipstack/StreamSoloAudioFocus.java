/*
 * Claims audio for a stream only by making it solo through AudioManager; soloActive stops a second
 * solo or unsolo.
 */
package com.lanmelio.mizudroid.sipstack;

import android.media.AudioManager;

public final class StreamSoloAudioFocus extends AudioFocusStrategy
{
    private AudioManager audioManager;
    private boolean soloSet = false;
    private boolean soloActive = false;
    int streamType = 0;
    SipCore engine = null;

    @Override
    public void setup(SipCore core, AudioManager audioService) {
        this.engine = core;
        this.audioManager = audioService;
    }

    @Override
    public void acquire(int streamType) {
        if (!soloActive) {
            this.streamType = streamType;
            // Unlike the media-button strategy, exceptions here reach the caller, and soloActive
            // is then left unchanged.
            audioManager.setStreamSolo(this.streamType, true);
            soloActive = true;
        }
    }

    @Override
    public void release() {
        if (soloActive) {
            audioManager.setStreamSolo(streamType, false);
            soloActive = false;
        }
    }
}
