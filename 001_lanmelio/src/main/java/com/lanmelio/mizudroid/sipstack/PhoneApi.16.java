/*
 * Plays the outgoing ring tone through a ToneGenerator, the incoming ringtone through a
 * MediaPlayer with a Ringtone fallback and vibration, and any file or sound resource, and tears
 * the SIP stack down on request. All playback paths share the single mediaPlayer field, so
 * starting any of them stops and releases whatever that player was doing. The outgoing tone uses a
 * static ToneGenerator that is released before each new tone. Settings such as playRing,
 * volumeRing, ringStreamMode and vibrateMode are read from core, which must be set before any
 * method that does not check it for null. apiStop runs the shutdown in order (flags, terminate,
 * event posts, audio close, destroy), then uses waitFor to decide whether audioHelper must be
 * stopped directly.
 */
package com.lanmelio.mizudroid.sipstack;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.Settings;
import java.util.List;

// Ringtone and media playback, and the handling of the stop, wait and cache-unload API calls.
public final class PhoneApi {

    OwnerRef listener = null;

    public String label = "";
    String note = "";
    Context context = null;
    public int proxyPort = 0;
    public String audioCodec = "";
    public String caption = "";

    public int callState = 0;
    public String details = "";

    public SipCore core = null;
    int counter = 0;
    String extra = "";

    public List pendingCalls = null;
    public int apiCallCount = 0;

    long lastDurationLogTime = 0L;
    boolean flag = false;
    int level = 0;

    public CallManager callManager = null;
    AudioHelper audioHelper = null;

    long startTime2 = 0L;
    public static boolean apiBusy2 = false;
    public static boolean resetRequested = false;

    public static boolean apiBusy = false;
    public static int apiStep = 0;

    /**
     * Set true whenever a start request passes the early filters in either ring method, and false
     * on any other request.
     */
    boolean ringing = false;

    /**
     * Static, so one tone is shared by every instance; playRingToneOut always stops and releases
     * it before creating the next one.
     */
    static ToneGenerator toneGenerator = null;
    Ringtone ringtone = null;
    RingtoneManager ringtoneManager = null;
    Vibrator vibrator = null;

    /**
     * Shared by playRingToneIn, playFile and playSound; each releases the current player before
     * creating its own, so only one plays at a time.
     */
    MediaPlayer mediaPlayer = null;

    /**
     * SipCore.now() value of the last apiMightStop call, 0 until the first one; used to throttle
     * resetStack.
     */
    long lastMightStopTime = 0L;
    int audioState = 0;
    /**
     * Compared in waitFor and apiStop: values below 7 are raised to 7, 8 is set while waitFor's
     * forced stop runs, and anything above 10 makes waitFor succeed.
     */
    int moduleStatus = 0;

    public AudioPlayer eventSink = null;


    /**
     * play 0 stops the outgoing tone and any positive value starts it; 2 is dropped when
     * core.playRing is 1. Every failure is caught and logged, so callers never see an exception.
     */
    private void playRingToneOut(int play) {
        try {
            // A disabled ring setting or a ring volume under 0.01 turns a start request into a
            // no-op and returns before the stop code, so a tone already playing keeps playing.
            if (play > 0 && (core.playRing <= 0 || core.getFloatValue(core.volumeRing) < 0.01)) return;
            if (play == 2 && core.playRing == 1) return;

            if (play > 0) ringing = true;
            else ringing = false;


            if (core.logLevel >= 5) log(5, "EVENT, play ringtone out 0");

            // The previous tone is released first on start as well as on stop, so two generators
            // never play together; errors from a generator that is already released are ignored.
            if (toneGenerator != null) {
                if (core.logLevel >= 5) log(5, "EVENT, try play ringtone out 1");
                try{
                    toneGenerator.stopTone();
                }catch(Throwable t){}
                try{
                    toneGenerator.release();
                }catch(Throwable t){}


                toneGenerator = null;
            }

            if (play > 0) {

                if (core.logLevel >= 4)
                  log(4, "EVENT,play ringtone out");

                int merginStreamType = -99;
                int streamType;
                // Values above 1 follow the call audio path: the speaker stream when
                // audioSpeakerMode is 2, otherwise core.getStreamType(false). A plain 1 uses the
                // configured ringStreamMode.
                if (play > 1) {
                    if (core.audioSpeakerMode==2) streamType = core.getSpeakerStreamType();
                    else streamType = core.getStreamType(false);
                } else {

                    // ringStreamMode 0 to 5 passes through unchanged as the stream number, and any
                    // other value falls back to 4.
                    switch (core.ringStreamMode) {
                        case 0:
                            streamType = 0;
                            break;
                        case 1:
                            streamType = 1;
                            break;
                        case 2:
                            streamType = 2;
                            break;
                        case 3:
                            streamType = 3;
                            break;
                        case 4:
                            streamType = 4;
                            merginStreamType = 4;
                            break;
                        case 5:
                            streamType = 5;
                            break;
                        default:
                            streamType = 4;
                            break;
                    }
                }
                // the volume is read and set on this stream, the tone itself plays on streamType
                if (merginStreamType == -99) merginStreamType = streamType;

                AudioManager audioManager = null;
                if (context != null)
                    audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                // Defaults used when there is no context, so the percentage below still has a
                // nonzero divisor.
                int streamVolume = 50, setStreamVolume = 50, maxVolume = 100;

                if ( audioManager != null ) {

                    streamVolume = audioManager.getStreamVolume(merginStreamType);
                    setStreamVolume = streamVolume;
                    maxVolume = audioManager.getStreamMaxVolume(merginStreamType);

                    // Ring volumes between 0.85 and 1.15 count as neutral and leave the system
                    // stream volume alone. Outside that band, and only when the stream has more
                    // than one step, the stream volume is overwritten.
                    if ((core.getFloatValue(core.volumeRing) < 0.85 || core.getFloatValue(core.volumeRing) > 1.15) && maxVolume > 1) {
                        // For example, with maxVolume 15 and toInt giving 3, the new stream volume
                        // is 3 * 100 / 15 = 20 in integer arithmetic.
                        setStreamVolume = SipCore.toInt(core.getFloatValue(core.volumeRing)) * 100 / maxVolume;
                        audioManager.setStreamVolume(merginStreamType, setStreamVolume, 0);
                    }
                }
                // Percentage used only in the log line: streamVolume 9 of maxVolume 15 gives 60.
                int volp = streamVolume * 100 / maxVolume;
                if (core.logLevel >= 4) {
                    log(4, "EVENT, play ringtone4 cfg_speakerphoneplayer: " + SipCore.intToStr(core.speakerphonePlayerMode) + ", aspeakermode: " + SipCore.intToStr(core.audioSpeakerMode) + ", speakermode: " + SipCore.intToStr(streamType) + ", play: " + SipCore.intToStr(play) + ", streamvolume: " + SipCore.intToStr(streamVolume) + ", setstreamvolume: " + SipCore.intToStr(setStreamVolume) + ", maxvolume: " + SipCore.intToStr(maxVolume) + " " + SipCore.intToStr(volp)  + ", volumering: " + SipCore.floatToStr(core.getFloatValue(core.volumeRing)) + ", cfg_audioplayer: " + SipCore.floatToStr((float) core.audioPlayerMode) + ", cfg_speakerphoneplayer: " + SipCore.floatToStr((float) core.speakerphonePlayerMode));
                }

                // 90 is the ToneGenerator volume on its 0 to 100 scale. The generator stays in the
                // static field so the next call can stop it.
                toneGenerator = new ToneGenerator(streamType, 90);
                toneGenerator.startTone(35);

                if (core.logLevel >= 5) log(5, "EVENT, play ringtone out started");


            } else {

                if (core.logLevel >= 5) {
                    if (toneGenerator != null)
                        log(5, "EVENT, stop ringtone out");
                    else
                        log(5, "EVENT, stop ringtone out nothing to do");
                }

                try{
                    if (toneGenerator != null) toneGenerator.stopTone();
                }catch(Throwable t){}
                try{
                    if (toneGenerator != null) toneGenerator.release();
                }catch(Throwable t){}

                toneGenerator = null;
                if (core.logLevel >= 5) log(5, "EVENT, stop ringtone out finished");
            }
        } catch (Throwable e) {
            core.logException(3, "PlayRingToneOut", e);
        }
    }

    /**
     * play 1 starts the incoming ringtone and 0 stops it. A play of 2 passes the same filters as
     * in playRingToneOut but only stops what is playing, because only play 1 reaches the start
     * branch. The local p records the last step reached and is included in every logged exception
     * to locate the failure.
     */
    private void playRingToneIn(int play) {
        int p = 0;
        try {
            if (play > 0 && (core.playRing <= 0 || core.getFloatValue(core.volumeRing) < 0.01)) {
                log(5, "EVENT, skip incoming ringtone a (playring or volumering)");
                return;
            }
            if (play == 2 && core.playRing == 1) {
                log(5, "EVENT, skip incoming ringtone b (playring)");
                return;
            }
            // Do-not-disturb blocks only a normal start request; stop requests still run.
            if (play == 1 && core.isDoNotDisturb()) {
                log(5, "EVENT, skip incoming ringtone c (dnd)");
                return;
            }

            if (core.logLevel >= 5) log(5, "EVENT, try play ringtone in 1");

            if (play > 0) ringing = true;
            else ringing = false;
            try {
                p=1;
                // The RingtoneManager is created lazily on the first start and then reused; its
                // stopPreviousRingtone is called in the teardown below.
                if (ringtoneManager == null && play > 0) {

                    p=2;
                    if (core.logLevel >= 5) log(5, "EVENT, try play ringtone in 2");
                    ringtoneManager = new RingtoneManager(context);
                    if (core.logLevel >= 5) log(5, "EVENT, try play ringtone in 21");
                }
            } catch (Throwable e) {
                core.logException(3, "PlayRingToneIn1", e);
            }

            p=3;
            // Every call, start or stop, first tears down the media player, the Ringtone and the
            // vibrator left from the previous call, so repeated starts do not stack players or
            // vibrations.
            if (mediaPlayer != null) {
                if (core.logLevel >= 5) log(5, "EVENT, try play ringtone in 3");
                try{
                    mediaPlayer.stop();
                } catch (Throwable e) {}
                try{
                    mediaPlayer.release();
                } catch (Throwable e) {}
                mediaPlayer = null;
            }

            p=4;
            try {
                // Each teardown step has its own try, so a failing ringtone stop still lets the
                // vibrator be cancelled.
                if (ringtone != null) {
                    if (core.logLevel >= 5) log(5, "EVENT, try play ringtone in 4");
                    p=6;
                    try {
                      ringtone.stop();
                    }catch(Throwable t){
                      core.logException(3, "PlayRingToneIn2", t);
                    }
                    p=7;
                    ringtone = null;

                    if (ringtoneManager != null) {
                        p=8;
                        ringtoneManager.stopPreviousRingtone();
                    }
                }
            } catch (Throwable e) {
                core.logExceptionDetails(3, "PlayRingToneIn3 (" + SipCore.intToStr(p) + ")", e);
            }

            p=10;
            try {
                if (vibrator != null) {
                    if (core.logLevel >= 5) log(5, "EVENT, try play ringtone in 5");
                    p=11;
                    vibrator.cancel();
                    vibrator = null;
                }
            } catch (Throwable e) {
                core.logException(3, "PlayRingToneIn4", e);
            }
            if (core.logLevel >= 5) log(5, "EVENT, try play ringtone in 44 (" + SipCore.intToStr(play) + ")");

            p=12;
            if (play == 1) {

                p = 13;
                if (core.logLevel >= 4) log(4, "EVENT,play ringtone inX " + core.customRingtone);

                // stay silent while a native phone call is active
                if (core.isNativeCallActive())
                {
                    if (core.logLevel >= 4) log(4, "EVENT,ringtone skipped on phone native call");
                    return;
                }

                AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

                p = 14;
                // The phone's ringer mode and ringer vibrate setting decide silence and vibration,
                // unless core.vibrateMode overrides them.
                int mode = am.getRingerMode();

                p = 15;
                int vibrateMode = am.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);

                p = 16;
                boolean silent = mode == AudioManager.RINGER_MODE_SILENT;

                int streamType;
                // Silent ringer mode returns before the vibration step, so there is neither sound
                // nor vibration.
                if (silent) {
                    if (core.logLevel >= 4) log(4, "EVENT,ringtone skipped on phone silent");
                    return;
                }
                // vibrateMode 2 always vibrates and 1 never does. Any other value vibrates when
                // the ringer is in vibrate mode, or in normal mode with the ringer vibrate setting
                // on.
                if (core.vibrateMode == 2 || core.vibrateMode != 1 && (mode == AudioManager.RINGER_MODE_VIBRATE || mode == AudioManager.RINGER_MODE_NORMAL && vibrateMode == AudioManager.VIBRATE_SETTING_ON ))
                {
                    p=17;
                    try {

                        if (core.logLevel >= 4) log(4, "EVENT,play ringtone with wibrate");
                        // Android's pattern alternates off and on durations, starting with 0 off.
                        // Repeat index 1 loops from the 100 entry, so vibration continues until a
                        // later call cancels it.
                        long[] pattern = {0, 100, 250, 1000, 250, 500};
                        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                        vibrator.vibrate(pattern, 1);
                    } catch (Throwable e) {
                        core.logException(3, "PlayRingToneIn7", e);
                    }
                }

                p = 18;

                // Unlike playRingToneOut, here the mode maps to named AudioManager streams, and
                // unknown values go to STREAM_RING.
                switch (core.ringStreamMode) {
                    case 0:
                        streamType = AudioManager.STREAM_VOICE_CALL;
                        break;
                    case 1:
                        streamType = AudioManager.STREAM_SYSTEM;
                        break;
                    case 2:
                        streamType = AudioManager.STREAM_RING;
                        break;
                    case 3:
                        streamType = AudioManager.STREAM_MUSIC;
                        break;
                    case 4:
                        streamType = AudioManager.STREAM_ALARM;
                        break;
                    case 5:
                        streamType = AudioManager.STREAM_NOTIFICATION;
                        break;
                    default:
                        streamType = AudioManager.STREAM_RING;
                        break;
                }


                int volp = am.getStreamVolume(streamType);
                // A muted stream ends the start here, after any vibration above has begun, so the
                // phone can still vibrate without sound.
                if (volp <= 0) {
                    if (core.logLevel >= 5) log(5, "EVENT, ringtone stream volume is zero");
                    return;
                }
                boolean ok = false;
                p = 100;
                try {
                    p = 101;

                    Uri oUri = null;
                    p = 102;
                    // URI choice: the custom ringtone string if it is set and parses, else the
                    // system default ringtone, then the default alarm, then the default
                    // notification.
                    if (core.customRingtone.length()>0) {
                        try {
                            oUri = Uri.parse(core.customRingtone);
                        } catch (Throwable t) {
                            core.logException(3, "Cannot get uri from ring string (" + core.customRingtone+")", t);
                        }
                    } else{
                      log(5, "EVENT, no custom ringtone is set");
                    }
                    if (oUri == null) {
                        if (core.customRingtone.length()>0) log(5, "WARNING,user ringtone not loaded " + core.customRingtone);
                        p = 102;
                        oUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                        p = 103;
                        if (oUri == null) {
                            p = 104;
                            oUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                            p = 105;
                            if (oUri == null) {
                                p = 106;
                                oUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                            }
                        }
                    }
                    if (oUri != null) {

                        if (core.customRingtone.length()>0) log(5, "EVENT,playing user ringtone " + core.customRingtone);

                        p = 107;
                        mediaPlayer = new MediaPlayer();
                        if (mediaPlayer != null) {
                            p = 108;
                            // If the chosen URI cannot be opened, one retry uses the default
                            // ringtone URI. If that also throws, the outer catch logs it and ok
                            // stays false, which leads to the Ringtone fallback.
                            try {
                                mediaPlayer.setDataSource(context, oUri);
                            } catch (Throwable t) {
                                core.logExceptionDetails(4, "PlayRingToneIn91 (" + SipCore.intToStr(p) + ")", t);
                                p = 1081;
                                oUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                                p = 1082;
                                mediaPlayer.setDataSource(context, oUri);
                            }
                            p = 1201;
                            // Outside the neutral 0.85 to 1.15 band the player volume becomes
                            // log(100 - v) / log(100), where v = toInt(volumeRing). For v = 50
                            // that is about 0.85; for v = 0 it is exactly 1.
                            if (core.getFloatValue(core.volumeRing) < 0.85 || core.getFloatValue(core.volumeRing) > 1.15) {
                                p = 1202;
                                float volRing = (float) (Math.log(100 - SipCore.toInt(core.getFloatValue(core.volumeRing))) / Math.log(100));
                                p = 1203;
                                mediaPlayer.setVolume(volRing, volRing);
                            }
                            p = 109;
                            // Stream type and looping are set before prepare. Prepare is
                            // synchronous, so start can follow immediately.
                            mediaPlayer.setAudioStreamType(streamType);
                            p = 110;
                            mediaPlayer.setLooping(true);

                            p = 111;
                            mediaPlayer.prepare();

                            p = 112;
                            mediaPlayer.start();

                            p = 113;
                            // ok is set only after start succeeds; any earlier failure leaves it
                            // false.
                            ok = true;
                        } else {
                            if (core.logLevel >= 5)
                                log(5, "WARNING,cannot start ringtone media player " + core.customRingtone);
                        }
                    } else {
                        if (core.logLevel >= 5)
                            log(5, "WARNING,not playing ringtone " + core.customRingtone);

                    }
                } catch (Throwable e) {
                    core.logExceptionDetails(3, "PlayRingToneIn9 (" + SipCore.intToStr(p) + ")", e);
                }
                p = 120;
                // Fallback uses a Ringtone for the system default ringtone setting. Failing that,
                // it uses the first available default URI in the order alarm, notification,
                // ringtone.
                if (!ok) {
                    p = 121;
                    if (core.logLevel >= 4) log(4, "EVENT, failback to ringtone mode");
                    if (ringtone == null) {
                        p = 122;
                        try {

                            p = 123;
                            ringtone = RingtoneManager.getRingtone(context, Settings.System.DEFAULT_RINGTONE_URI);

                        } catch (Throwable e) {
                            core.logException(3, "PlayRingToneIn8", e);
                        }
                    }

                    if (ringtone == null) {

                        p = 124;
                        Uri alteruri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                        p = 125;
                        if (alteruri == null) {
                            p = 126;
                            alteruri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                            if (alteruri == null) {
                                p = 127;
                                alteruri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                            }
                        }

                        p = 128;
                        if (alteruri == null) {
                            log(4, "WARNING, failback to ringtone mode failed on no alteruri");
                        } else
                            ringtone = RingtoneManager.getRingtone(context, alteruri);
                    }
                    // With no Ringtone available the start gives up after logging, and any
                    // vibration started above keeps running.
                    if (ringtone == null) {
                        log(4, "WARNING, failback to ringtone mode failed on no oRingtone");
                        return;
                    }

                    p = 201;
                    // The Ringtone plays on the same stream that was chosen for the media player.
                    ringtone.setStreamType(streamType);

                    p = 130;
                    ringtone.play();

                    p = 131;
                    if (core.logLevel >= 5) log(5, "EVENT, play ringtone in started");
                }

            } else {
                if (core.logLevel >= 5) log(5, "EVENT, try play ringtone nothing to do");
            }
        } catch (Throwable e) {
            core.logException(3, "PlayRingToneIn (" + SipCore.intToStr(p) + ")", e);
        }
    }



    /**
     * With play false it only stops and releases the shared player and returns true, ignoring
     * path. With play true it needs a non-empty path, parsed as a URI, and replaces any current
     * playback, including a ringtone on the same player; the file plays once on the music stream.
     * Returns false when the path is empty, the player cannot be created or any step throws, and p
     * locates the failing step in the log.
     */
    public final boolean playFile( String path,boolean play )
    {
        int p = 0;
        try {
            p = 1;

            if(!play){

                if(core.logLevel >= 5) log(5, "EVENT,stop file playback "+path);

                if (mediaPlayer != null ) {
                    p = 2;

                    try{
                        mediaPlayer.stop();
                    } catch (Throwable e) {}
                    try{
                        mediaPlayer.release();
                    } catch (Throwable e) {}
                    mediaPlayer = null;
                }

                return true;
            }

            if ( path == null || path.length()<=0 ){
                if(core.logLevel >= 3) log(3, "WARNING,play file null file name");
                return false;
            }

            if(core.logLevel >= 5) log(5, "EVENT,play file "+path);


            if (mediaPlayer != null ) {
                p = 2;

                try{
                    mediaPlayer.stop();
                } catch (Throwable e) {}
                try{
                    mediaPlayer.release();
                } catch (Throwable e) {}
                mediaPlayer = null;
            }

            p=3;
            Uri playFile = Uri.parse(path);

            p=4;
            if (playFile == null){
                if(core.logLevel >= 3) log(3, "WARNING,play file cannot create file uri for "+path);
                return false;
            }

            p=5;
            // MediaPlayer.create returns a player that is already prepared, or null if the source
            // cannot be opened; null is reported as false.
            mediaPlayer=MediaPlayer.create(context, playFile);

            if(mediaPlayer==null) return false;

            p=6;
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            p=7;
            mediaPlayer.setLooping(false);

            p=8;
            mediaPlayer.start();

            return true;

        } catch (Throwable e) {
            core.logException(3, "API_PlayFile ("+SipCore.intToStr(p)+")", e);
            return false;
        }
    }

    /**
     * sound is passed to MediaPlayer.create as a raw resource id, and the previous player is
     * always released first. play 1 starts the sound on the music stream, looping when loop is
     * above 0. play 0 stops and releases the new player at once, and any other value leaves it
     * created but not started.
     */
    public final boolean playSound(int play, int sound, int loop)
    {

        try {
          if (mediaPlayer != null ) {

              try{
                  mediaPlayer.stop();
              } catch (Throwable e) {}
              try{
                  mediaPlayer.release();
              } catch (Throwable e) {}
              mediaPlayer = null;
          }

          mediaPlayer=MediaPlayer.create(context, sound);

          if(mediaPlayer==null) return false;

          if(play==1) {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            if(loop>0) mediaPlayer.setLooping(true);
            else mediaPlayer.setLooping(false);

            mediaPlayer.start();
          }else if(play==0) {
            mediaPlayer.stop();
            mediaPlayer.release();
          }

          return true;

        } catch (Throwable e) {
          core.logException(3, "API_PlaySound", e);
          return false;
        }
    }


    /**
     * Always returns true, even when core is null or an exception is caught. resetStack(1) runs on
     * the first call and again only when more than 3000 has passed on the SipCore.now() clock
     * since the previous call, so a burst of calls resets once. Every call still reaches
     * prepareStop.
     */
    public final boolean apiMightStop() {
        try {
            if (core == null)
              return true;

            if (core.logLevel >= 5) log(5, "EVENT,apicall API_MightStop");

            if (lastMightStopTime==0 || (SipCore.now() - lastMightStopTime) >3000 ) resetStack(1);

            // Updated on every call, so calls spaced less than 3000 apart keep suppressing the
            // reset.
            lastMightStopTime = SipCore.now();

            core.prepareStop(true, 100, true);
            return true;
        } catch (Throwable e) {
            return true;
        }
    }

    /**
     * Polls moduleStatus with sleep(100L), up to timeout/100 times and until SipCore.now() has
     * moved by timeout, and returns true as soon as the status exceeds 10. Otherwise it forces a
     * stop, setting status 8 during stop(0) and then 11, and still returns false. Any exception
     * returns true.
     */
    public final boolean waitFor(int timeout) {
        try{
            // A status below 7 is raised to 7 first, so the forced stop below runs when nothing
            // else advances the status.
            if ( moduleStatus < 7 ){
              if (core!=null && core.logLevel >= 5) log(5,"EVENT,fix module status at API_WaitFor from " + SipCore.intToStr(moduleStatus));
              moduleStatus = 7;
            }

            long t = SipCore.now();

            // With timeout 160 the loop runs once. With any timeout under 100 it never sleeps, and
            // the status is checked only after the loop.
            for (int i=0;i<timeout/100;i++){

                if ( moduleStatus > 10 ) break;
                // A failed sleep ends the wait early.
                if (!SipCore.sleep(100L)) break; //with pause
                if ( SipCore.now()-t >= timeout ) break;
            }

            if ( moduleStatus > 10 ) return true;


            if (core!=null && core.logLevel >= 5) log(5,"EVENT,module status after API_WaitFor is " + SipCore.intToStr(moduleStatus));

            // Only a status below 8 triggers the stop. A status of 8 to 10, meaning a stop is
            // already underway, returns false without stopping again.
            if ( moduleStatus < 8 ){
                moduleStatus = 8;
                if (core!=null && core.logLevel >= 5) log(5,"EVENT,stopping from API_WaitFor " + SipCore.intToStr(moduleStatus));
                stop(0);
                moduleStatus = 11;
            }

            return false;

        }catch(Throwable t){return true;}
    }

    /**
     * Pushes core.stopDeadline 7000 past the current SipCore.now() value; returns false only when
     * there is no core.
     */
    public final boolean extendTimeout() {
        if (core == null)  return false;

        core.stopDeadline = SipCore.now() + 7000;

        return true;
    }


    public final String getStatusText() {

        if (core == null)
          return "";

        return core.getStatus();
    }

    /**
     * audiomode sets the pause given to active calls and is stored in audioState. Flags are raised
     * first, then the stack is terminated, pending calls are dropped and the core is torn down in
     * order. SipCore.stackStopped is set last. Every exception is swallowed, and the method
     * returns at once if core is null.
     */
    public final void apiStop(int audiomode) {

        try {
            if (core == null) return;

            if (core.logLevel >= 5)
                log(5, "EVENT,apicall API_Stop " + SipCore.intToStr(audiomode));

            // apiStep is only raised to 1, never lowered, so a higher step already recorded is
            // kept.
            if ( apiStep<=0 ) apiStep = 1;
            startTime2 = 0;

            resetRequested = true;
            apiBusy = false;
            core.stopRequested = true;
            core.exitRequested = true;
            core.startTick = 0;
            core.lastTick = 0;

            SipCore.platform.equals("windesktop");
            core.terminate("STOP,api", false);

            // The pending list is cleared and then dropped, so later code sees null rather than an
            // empty list.
            if ( pendingCalls != null ) {try{pendingCalls.clear();}catch(Throwable t){} pendingCalls = null; }

            // The pause happens only while calls exist: audiomode 0 or below sleeps 180, 1 sleeps
            // 90, and any higher value sleeps 1.
            if (callManager != null && callManager.calls != null && callManager.calls.size() > 0) {

                try {
                    if (audiomode <= 0) SipCore.sleep(180L);
                    else if (audiomode == 1) SipCore.sleep(90L);
                    else SipCore.sleep(1L);
                } catch (Throwable e) {}
            }

            if ( moduleStatus < 7 ) moduleStatus = 7;

            audioState = audiomode;

            try {
                if (core != null) {
                    if (core.logLevel >= 5) log(5, "EVENT,apicall API_Stop");

                    // Teardown order: prepare the stop, silence ringing, and notify the call
                    // manager, deactivating it between its two events. Then close audio, disable,
                    // shut down and destroy the core.
                    core.prepareStop(false, 95555, false);
                    stopRingtone(4);
                    try {
                        if ( callManager != null ) {
                            callManager.postEvent(4, null, -2, "sipstackterminate", "");
                            callManager.active = false;
                            callManager.postEvent(16, null, -2, "", "stop");
                        }
                    } catch (Throwable e){
                        core.logException(2, "phone.destroy001x1", e);
                    }

                    core.closeAudio();
                    core.setEnabled(false);
                    core.shutdown(false, false, false);
                    core.destroy(false, "stackdestroy000");
                }
            } catch (Throwable t) {}

            // When apiBusy2 is set, waitFor(160) gets about one poll, and the helper is stopped
            // directly only if moduleStatus does not pass 10. The helper reference is dropped in
            // either case.
            if (audioHelper != null) {
                if (apiBusy2) {
                    if ( !waitFor(160) ) {
                        try {
                            audioHelper.stop();
                        } catch (Throwable e) {}
                    }
                }

                audioHelper = null;
            }

            SipCore.stackStopped = true;
        } catch (Throwable e) { }
    }


    /**
     * audioDriver 2 releases the four cached device objects, 3 closes the two native ones, and
     * values above 3 do both; other values leave everything cached. Each field is nulled after
     * release, so a repeat call does nothing.
     */
    public final void unloadCachedAudioDevices()
    {
        try {
            // The two groups sit in separate try blocks, so a failure in the first still lets the
            // native devices close. Within a group, an exception skips the remaining devices, and
            // a null core makes both groups do nothing.
            if ((core.audioDriver==2 || core.audioDriver>3) && core.cachedOutputDevice!=null)
            {
                if (core.logLevel >= 5) log(5,"EVENT,unload cached audio device a");
                core.cachedOutputDevice.release();
                core.cachedOutputDevice=null;
            }

            if ((core.audioDriver==2 || core.audioDriver>3)  && core.cachedInputDevice!=null)
            {
                if (core.logLevel >= 5) log(5,"EVENT,unload cached audio device b");
                core.cachedInputDevice.release();
                core.cachedInputDevice=null;
            }

            if ((core.audioDriver==2 || core.audioDriver>3)  && core.cachedSpeakerOutputDevice!=null)
            {
                if (core.logLevel >= 5) log(5,"EVENT,unload cached audio device c");
                core.cachedSpeakerOutputDevice.release();
                core.cachedSpeakerOutputDevice=null;
            }

            if ((core.audioDriver==2 || core.audioDriver>3)  && core.cachedSpeakerInputDevice!=null)
            {
                if (core.logLevel >= 5) log(5,"EVENT,unload cached audio device d");
                core.cachedSpeakerInputDevice.release();
                core.cachedSpeakerInputDevice=null;
            }
        } catch (Throwable e) {}

        try {
            if ((core.audioDriver==3 || core.audioDriver>3) && core.cachedNativeOutput != null) {
                if (core.logLevel >= 5) log(5, "EVENT,unload cached audio device e");
                core.cachedNativeOutput.close();
                core.cachedNativeOutput = null;
            }

            if ((core.audioDriver==3 || core.audioDriver>3) && core.cachedNativeInput != null) {
                if (core.logLevel >= 5) log(5, "EVENT,unload cached audio device f");
                core.cachedNativeInput.close();
                core.cachedNativeInput = null;
            }
        } catch (Throwable e) {}

    }

}
