/*
 * Asks Android for exclusive, transient audio focus for voice communication and solos the given
 * stream, then undoes both on release. setup must run first, because acquire and release use the
 * stored session and AudioManager. The focusHeld flag guards both calls, so repeating one does
 * nothing until the other has run. Each platform call sits in its own try block, so a failure is
 * swallowed and the flag still changes.
 */
package com.lanmelio.mizudroid.sipstack;

import android.annotation.TargetApi;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

@TargetApi(26)
public final class AndroidAudioFocus extends AudioFocusStrategy
{
    private AudioManager audioManager;
    private boolean focusHeld= false;

    AudioFocusRequest focusRequest = null;
    SipCore session = null;

    /**
     * Remembers the soloed stream so release un-solos the same stream that acquire set.
     */
    int savedStream = 0;

    @Override
    public void setup(SipCore s, AudioManager aMan)  {
        session = s;
        audioManager = aMan;
    }

    /**
     * Only logs the new focus state; it never changes focusHeld or the solo setting.
     */
    private AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int i) {
            SipCore.getInstance().log(5, "EVENT, Focus changed", false);
        }
    };

    @Override
    public void acquire( int stream )
    {
        if (!focusHeld )  {
            try {
                session.log(5, "EVENT,set audio focus 26", false);
            } catch(Exception ex) { }

            try {
                savedStream = stream;
                audioManager.setStreamSolo(stream, true);
            } catch(Exception ex) {}

            try {
                AudioAttributes attr = null;

                // focusAudio 2 (set by usecommdevice 1 or focusaudio) also sets FLAG_AUDIBILITY_ENFORCED on the attributes.
                if(session.focusAudio == 2)
                    attr = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
                            .build();
                else
                    attr = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build();

                // The request object is kept in focusRequest so release can abandon that same
                // request.
                focusRequest = (new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE))
                        .setAudioAttributes(attr)
                        .build();
                audioManager.requestAudioFocus(focusRequest);
            } catch(Exception ex) {}

            // Set even when the request threw, so a later release still tries to undo the solo.
            focusHeld = true;
        }
    }

    @Override
    public void release() {
        if (focusHeld ) {
            try {
                try {
                    audioManager.setStreamSolo(savedStream, false);
                } catch (Exception ex) {}

                try {
                    // Stays null when acquire failed before the request was built.
                    if (focusRequest != null)
                        audioManager.abandonAudioFocusRequest(focusRequest);
                } catch (Exception ex) {}

                focusHeld = false;
            } catch (Exception ex) { }
        }
    }

}
