/*
 * Claims audio for a call stream in three steps: it registers a media-button receiver, makes the
 * stream solo and requests transient audio focus; release undoes all three. The active flag turns
 * repeated acquire or release calls into no-ops. release unsolos the stream type saved by acquire,
 * and setup must run before acquire so that audioManager is set.
 */
package com.lanmelio.mizudroid.sipstack;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.media.AudioManager;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.FROYO)
public final class MediaButtonAudioFocus extends AudioFocusStrategy
{
    private AudioManager audioManager;
    private boolean active = false;
    private ComponentName mediaButtonReceiver;
    SipCore engine = null;
    int streamType = 0;

    @Override
    public void setup(SipCore core, AudioManager audioService) {
        this.engine = core;
        this.audioManager = audioService;
    }

    @Override
    public void acquire(int streamType) {
        // Each AudioManager step has its own try, so a failure in one is ignored and the later
        // steps still run. active becomes true even if all three fail.
        if (!active) {
            if (engine != null) engine.log(5, "EVENT,set audio focus 8", false);
            try {
                audioManager.registerMediaButtonEventReceiver(mediaButtonReceiver);
            } catch (Exception e) {
            }
            try {
                this.streamType = streamType;
                audioManager.setStreamSolo(streamType, true);
            } catch (Exception e) {
            }
            try {
                audioManager.requestAudioFocus(focusListener, streamType, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            } catch (Exception e2) {
            }
            active = true;
        }
    }

    @Override
    public void release() {
        try {
            if (active) {
                try {
                    audioManager.unregisterMediaButtonEventReceiver(mediaButtonReceiver);
                } catch (Exception e) {
                }
                try {
                    audioManager.setStreamSolo(streamType, false);
                } catch (Exception e) {
                }
                try {
                    audioManager.abandonAudioFocus(focusListener);
                } catch (Exception e2) {
                }
                active = false;
            }
        } catch (Exception e) {
        }
    }

    /**
     * The listener only logs focus changes; it never releases or re-acquires focus itself.
     */
    private AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener()
    {
        public void onAudioFocusChange(int focusChange) {
            try {
                if (engine != null) engine.log(5, "EVENT, Focus changed",
                        false);
            } catch (Exception e) {
            }
        }
    };
}
