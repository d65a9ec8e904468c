/*
 * Opens the call playback path: open() turns the current payload type into a sample rate and sizes
 * the work buffers. It then settles the stereo modes kept on the shared PhoneCore engine, works
 * out an AudioTrack buffer size, and switches the AudioManager mode and speakerphone for the
 * chosen route. It then builds and starts an AudioTrack. Most decisions both read and write engine
 * fields, so the engine carries routing, stereo, wideband and error state between opens. The
 * fields phase and l record how far open() got, and l appears in the exception logs. On every
 * failure path closeForLevel(arg) runs before false is returned.
 */
package com.lanmelio.mizudroid.sipstack;

import android.annotation.SuppressLint;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.ToneGenerator;
import android.os.Build;

public final class AudioPlayer extends Thread {
    /**
     * Set true only after a track is built and started; with engine.playerReuseMode 2 or above 3
     * it lets a repeated open return early.
     */
    boolean playing = false;
    /**
     * Track built and started at the end of open(); it is null until the first successful
     * construction.
     */
    AudioTrack audioTrack = null;
    AudioFormat audioFormat = null;
    /**
     * Read for endpointType, direction, connected and recorder; every use checks it for null
     * first.
     */
    Endpoint endpoint = null;
    static int instanceCount = 0;
    boolean running = false;
    Mediaench mediaench = null;
    /**
     * Both queues are cleared on each open that gets past the reuse and close-gap checks.
     */
    AudioQueue bufferOne = null;
    AudioQueue bufferTwo = null;
    AudioManager audioManager = null;
    /**
     * Switched to SCO by setScoOn(true) whenever useBluetooth() reports a Bluetooth route during
     * open.
     */
    private AudioRouter bluetoothHelper;
    /**
     * Holds the shared AudioFocusHelper instance; it is filled lazily on the first focus request
     * and reused on later opens.
     */
    private AudioFocusHelper encoder;
    /**
     * Raised by 3 after the per-open reset and by 3 again on success, so a successful open adds 6.
     */
    int abruption = 3;
    /**
     * The three values are reset to -1, 0 and -1 on every open.
     */
    int fastAecState = -1;
    int fastAecCount = 0;
    int fastAecPrevious = -1;
    /**
     * Progress marker that open() steps from 10 up to 29; the value shows which stage was last
     * reached.
     */
    int phase = 0;
    int flowState = 0;
    /**
     * Cleared after the first exception while building the track and never set back here.
     */
    boolean canRetry = true;
    /**
     * When true and engine.altPlayerDeviceName is non-empty, that name is taken instead of
     * engine.playerDeviceName when the device name is chosen.
     */
    boolean useAltName = false;
    /**
     * Copy of engine.audioRouteState taken right after the Bluetooth step of open().
     */
    int lastBluetoothMode = -1;
    /**
     * Speaker mode seen at the previous open; a change forces engine.resetAudioRouting before the
     * minimum buffer query.
     */
    int lastEdMode = 0;
    /**
     * Legacy stream type picked by the routing step and passed to focus, volume and track
     * construction; 0 unless a route sets it.
     */
    int streamType = 0;
    boolean underrun = false;
    boolean bufferSizeUnreliable = false;
    boolean dropAlgReliable = true;
    /**
     * Track buffer size in bytes; open() derives it from AudioTrack.getMinBufferSize and then
     * clamps it, and uses 4096 if that step throws.
     */
    int bufferSize = 1280;
    /**
     * Set by modeOption 4 on the speaker route when SCO is switched on, and cleared by modeOption
     * 4 on the earpiece route.
     */
    boolean bluetoothScoOn = false;
    /**
     * Both frame buffers are reallocated to maxBufferSize + 4200 bytes only when the sample rate
     * exceeds every earlier one.
     */
    byte[] frameBufferA = null;
    byte[] frameBufferB = null;
    /**
     * 0 selects per-device heuristics when picking the audio mode; 1 to 7 select fixed behaviours;
     * an open with arg 3 turns 0 into 1, and open() never resets it.
     */
    int modeOption = 0;
    /**
     * Chooses how the clamped buffer size is scaled; the default 3 has no case of its own and
     * takes the CPU-score branch.
     */
    int baseJitter = 3;
    byte[] decodeBuffer = null;
    int frameSize = 0;
    int lastFill = 0;
    /**
     * Reset to -15 on every open.
     */
    int gainDb = -15;
    long lastTimestamp = 0L;
    boolean firstOpen = true;
    long lastLossTime = 0L;
    long prevPrebufTime = 0L;
    long startTime = 0L;
    long openTime = 0L;
    long pauseTime = 0L;
    float sampleRate = 8000.0f;
    float openedSampleRate = 8000.0f;
    /**
     * Highest rate buffers were sized for; starting at 8000 means narrowband opens never trigger a
     * reallocation.
     */
    float maxSampleRate = 8000.0f;
    /**
     * 1 for mono, 2 for stereo; open() forces it to 1 when arg is above 1 and playMode is 0 or
     * less.
     */
    int channels = 1;
    int prebufBackoff = 0;
    int bitsPerSample = 0;
    /**
     * Device name chosen on the first open, or again when empty; it is copied to localName after
     * success.
     */
    public String currentDevice = "";
    public String localName = "";
    /**
     * Cleared after the first pass so later opens keep the current device name.
     */
    boolean firstOpen2 = true;
    /**
     * Compared with the engine codec ids to pick the playback rate; a value matching none of them
     * leaves 8000.
     */
    public int payloadType = 0;
    /**
     * Drives decodeBuffer and frame buffer sizes when those are reallocated.
     */
    int maxBufferSize = 32000;
    PhoneCore engine = null;
    /**
     * -3 marks "not yet captured", so the AudioManager mode before the first open is saved once
     * and later opens do not overwrite it.
     */
    int savedAudioMode = -3;
    /**
     * Set whenever open() changes the AudioManager mode or routing.
     */
    boolean flushRequested = false;
    boolean firstRun3 = true;
    long lastOpenStart = 0L;
    int lastPlayed = 0;
    int lastRecorded = 0;
    /**
     * Mix of stream type, rate and channel mask set after success, e.g. stream 0, 16000 Hz and
     * mask 4 give 16004.
     */
    int deviceHash = 0;
    int sameBufferCount = 0;
    int badBufferCount = 0;
    int bytesWritten = 0;
    int bytesWrittenTotal = 0;
    long firstWriteTime = 0L;
    /**
     * Per-rate frame size in bytes; 320 bytes is 160 16-bit samples, which at 8000 Hz mono is 20
     * ms.
     */
    int frameSize2 = 1280/4;
    /**
     * Divided by 4 on open when above 4, e.g. 12 becomes 3; values up to 4 stay.
     */
    int backlog = 0;
    /**
     * When non-zero, open() refuses to run until 3000 ms have passed since this time.
     */
    public long lastCloseTime = 0L;
    int available = 0;
    boolean closing = false;
    long dropTotal = 0L;
    /**
     * When 0 or less, an open with arg above 1 downgrades stereo to mono.
     */
    public int playMode = 0;
    /**
     * Replaced by the mode argument of open() whenever that argument is 0 or more.
     */
    public int streamMode = 1;

    /**
     * arg selects the open variant: above 0 marks the route states, 2 and 3 force normal mode, 3
     * also pins modeOption and stops ringing on failure, and 0 or less allows the attributes-based
     * track. Returns true when a track is playing or an open one is reused.
     */
    @SuppressLint("NewApi")
    private synchronized boolean open(int arg, int mode) {
        // Coarse progress code included in the exception logs so a failure can be placed within
        // open().
        int l = 0;
        try {
            l = 1;
            phase = 10;
            closing = false;
            l = 2;

            // A negative mode keeps the previous streamMode.
            if (mode >= 0) {
                streamMode = mode;
            }

            log(3, "EVENT,open audio player try " + PhoneCore.toStr(arg) + " with streammode " + PhoneCore.toStr(mode));

            // Rate follows the payload type, e.g. engine.opusCodec24k gives 24000; codec16k and
            // opusCodec16k both give 16000.
            float smpRate = 8000;
            if (payloadType == engine.codec32k) {
                smpRate = 32000;
            } else if (payloadType == engine.codec16k) {
                smpRate = 16000;
            } else if (payloadType == engine.opusCodec48k) {
                smpRate = 48000;
            } else if (payloadType == engine.opusCodec24k) {
                smpRate = 24000;
            } else if (payloadType == engine.opusCodec16k) {
                smpRate = 16000;
            }

            // Mirrors the engine's wideband flag; it is cleared again if a high-rate open fails.
            firstOpen = engine.widebandEnabled;
            phase = 11;

            // Only the Opus rates are lowered to 8000 when wideband is not usable; the 16k and 32k
            // codecs keep their rate and only trigger the warning below.
            if (!canUseWideband() && (payloadType == engine.opusCodec48k || payloadType == engine.opusCodec24k || payloadType == engine.opusCodec16k)) {
                log(5, "EVENT,auto lower opus decoding samplerate because high samplerate is not supported by audio device on open");
                smpRate = 8000;
            }

            if (!canUseWideband() && smpRate > 8100) {
                log(3, "WARNING,player using wideband samplerate while not supported  on open");
            }

            // A positive arg marks the engine route state 2 before the Bluetooth check, which can
            // later replace it with 10.
            if (arg > 0) {
                engine.audioRouteState = 2;
            }

            // Bluetooth forces 8000 Hz whatever the codec asked for.
            if (useBluetooth()) {
                log(5, "EVENT,auto lower sample rate due to Bluetooth");
                smpRate = 8000;
            }

            phase = 12;

            // Reuse check: with reuse mode 2 or above 3 and a track already playing, the open
            // returns true unless rateChangeReopen is 2 or more and the rate changed, e.g. opened
            // at 8000, asked for 16000 with rateChangeReopen 1, the old 8000 Hz track stays.
            if ((engine.playerReuseMode == 2 || engine.playerReuseMode > 3) && playing) {
                if (engine.rateChangeReopen < 2 || PhoneCore.isSameRate(openedSampleRate, smpRate)) {
                    log(3, "EVENT,open audio player already opened " + currentDevice);
                    return true;
                } else {
                    log(3, "EVENT,reopen audio player with different samplerate "+currentDevice+". old: "+PhoneCore.toStr(openedSampleRate)+" new: "+PhoneCore.toStr(smpRate));
                }
            }

            sampleRate = smpRate;

            // The loop body always returns, so within 3000 ms of a close the call sleeps 300 ms
            // and returns false instead of waiting for the gap to pass.
            if (lastCloseTime != 0) {
                // at least 3 seconds have to pass since the last close
                while (PhoneCore.now() - lastCloseTime < 3000) {
                    log(3, "EVEN, waiting for player close");
                    PhoneCore.sleepMs(300);
                    return false;
                }
            }
            engine.playerClosePending = false;

            // Runs before any state is reset so a track left from an earlier open is handled
            // before a new one is built.
            closeForLevel(arg);

            phase = 13;

            bytesWritten = 0;
            available = 0;
            firstWriteTime = 0;
            bytesWrittenTotal = 0;
            // Counters below describe only the track about to be built, so they start from zero on
            // each open.
            if (backlog > 4) backlog /= 4;
            underrun = false;
            bufferSizeUnreliable = false;
            dropAlgReliable = true;
            sameBufferCount = 0;
            badBufferCount = 0;

            sampleRate = smpRate;
            // startTime is kept from the first open ever, while openTime and lastOpenStart mark
            // this open.
            if (startTime == 0) {
                startTime = PhoneCore.now();
            }
            openTime = PhoneCore.now();
            pauseTime = 0;
            lastTimestamp = 0;
            firstRun3 = true;
            closing = false;
            lastOpenStart = PhoneCore.now();

            gainDb = -15;
            abruption+=3;

            lastPlayed = 0;
            lastRecorded = 0;

            fastAecState = -1;
            fastAecCount = 0;
            fastAecPrevious = -1;
            flowState = 0;

            if (bufferOne!=null) bufferOne.clear();
            if (bufferTwo!=null) bufferTwo.clear();

            // Buffers only grow: going from 8000 to 16000 reallocates, reopening at 16000 or
            // dropping back to 8000 keeps the larger buffers; configureBuffers runs before
            // maxSampleRate is raised.
            if (sampleRate>8000 && sampleRate>maxSampleRate) {

                configureBuffers();

                maxSampleRate = sampleRate;

                // With maxBufferSize 32000 and one channel the middle branch gives 32000 * 1 * 2 +
                // 1000 = 65000 bytes.
                if (maxBufferSize<32000) {
                    decodeBuffer = new byte[64000*channels];
                } else if (maxBufferSize<=64000) {
                    decodeBuffer = new byte[maxBufferSize*channels*2+1000];
                } else {
                    decodeBuffer = new byte[maxBufferSize*channels+1000];
                }

                frameBufferA = new byte[maxBufferSize + 4200];
                frameBufferB = new byte[maxBufferSize + 4200];
            }

            // frame size in bytes depending on the sample rate
            if (sampleRate < 9000) {
                // 8000 Hz gives 320, 16000 gives 640, 24000 gives 960, 32000 and 48000 give 1920;
                // anything from 49000 up falls back to 320.
                frameSize2 = 320;
            } else if (sampleRate < 17000) {
                frameSize2 = 640;
            } else if (sampleRate < 25000) {
                frameSize2 = 960;
            } else if (sampleRate < 49000) {
                frameSize2 = 1920;
            } else {
                frameSize2 = 320;
            }

            // The name is only chosen on the first open or when empty, so a device picked earlier
            // survives later opens.
            if (firstOpen2 || currentDevice.length() <= 0){
                if(useAltName && engine.altPlayerDeviceName.length()>0) currentDevice=engine.altPlayerDeviceName;
                else currentDevice=engine.playerDeviceName;
            }
            firstOpen2 = false;

            phase = 14;
            log(3, "EVENT,open audio player  (" + PhoneCore.toStr(engine.audioState) + ") " + currentDevice + " (" + PhoneCore.toStr(arg) + ") " + PhoneCore.toStr(sampleRate) );

            openedSampleRate = sampleRate;

            l=1201;
            audioManager = null;
            // The AudioManager is fetched again on every open rather than reused from an earlier
            // one.
            audioManager = (AudioManager) engine.getService("audio");

            l=1202;
            // Recorder stereo setup runs only until engine.stereoInitialized is set below: a wired
            // headset makes the recorder mono (0), otherwise it becomes auto (2).
            if (! engine.stereoInitialized && engine.recorderStereoMode == 1) { //init recorder

                log(4, "EVENT,opening audio player stage 11");
                int audiotrick = 0;
                if (engine.sdkVersion >= 5) {
                    if (audioManager.isWiredHeadsetOn()) {
                        audiotrick = 1;
                        log(5, "EVENT,audiotrick headset is on on rec");
                    }
                }
                if (audiotrick == 2) { // software headset detection
                    int audiotrick2 = engine.detectHeadset();
                    if (audiotrick2 == 1) {
                        audiotrick = 1;
                    }
                }
                if (audiotrick == 1) {
                    engine.recorderStereoMode = 0;
                } else {
                    engine.recorderStereoMode = 2; //auto
                }
            }

            phase = 15;
            // Player stereo setup also runs only before engine.stereoInitialized: forceMonoPlayer
            // wins, otherwise a wired headset gives mono (0) and anything else auto (2).
            if (! engine.stereoInitialized && engine.playerStereoMode == 1) {
                l=1203;
                phase = 16;
                if (engine.forceMonoPlayer) {
                    engine.playerStereoMode = 0; //mono
                    engine.speakerChannelMode = 0;
                }
                else {
                    log(4, "EVENT,opening audio player stage 12");

                    int audiotrick = 0;
                    if (engine.sdkVersion >= 5) {
                        if (audioManager.isWiredHeadsetOn()) {
                            audiotrick = 1;
                        }
                    }
                    if (audiotrick == 2) { // software headset detection
                        int audiotrick2 = engine.detectHeadset();
                        if (audiotrick2 == 1) {
                            audiotrick = 1;
                        }
                    }
                    if (audiotrick == 1) {
                        log(5, "EVENT,audiotrick headset is on on play");
                        engine.playerStereoMode = 0; //MONO
                        engine.audioTrickState = 1;
                    } else {
                        engine.playerStereoMode = 2; //AUTO
                    }

                    // speakerChannelConfig 0 forces one speaker channel mode; 1 keeps mode 0 for a
                    // mono player unless it is already 2, and otherwise picks 1 or 2 from the CPU
                    // score when unset.
                    if (engine.speakerChannelConfig == 0) {
                        engine.speakerChannelMode = 0;
                    } else if (engine.speakerChannelConfig == 1) {
                        if (engine.playerStereoMode == 0 && engine.speakerChannelMode != 2) {
                            engine.speakerChannelMode = 0;
                        } else {
                            if (engine.speakerChannelMode <= 0) {
                                if (engine.getCpuScore(true) < 4000) {
                                    engine.speakerChannelMode = 1;
                                } else {
                                    engine.speakerChannelMode = 2;
                                }
                            }
                        }
                    }

                }
            }

            phase = 17;
            // Set before the per-open recomputation so the headset probes above run only once
            // across opens.
            engine.stereoInitialized = true;

            // On every open speakerChannelMode is recomputed from playerStereoMode: 0 or less
            // gives 0, above 0 gives 1 for a CPU score under 4000 and 2 otherwise.
            if (engine.playerStereoMode <= 0) {
                engine.speakerChannelMode = 0;
            } else if (engine.playerStereoMode > 0) {
                if (engine.getCpuScore(true) < 4000) {
                    engine.speakerChannelMode = 1;
                } else {
                    engine.speakerChannelMode = 2;
                }
            }
            // Stereo mode 3 is resolved to a concrete mode, e.g. playerStereoMode 2 with
            // speakerChannelMode 2 meets the second test and becomes 1.
            if (engine.stereoMode == 3) {
                if (engine.playerStereoMode <= 0 && engine.speakerChannelMode <= 0) {
                    engine.stereoMode = 0;
                }
                else {
                    if (engine.speakerChannelMode == 1 || engine.playerStereoMode>0) {
                        engine.stereoMode = 1;
                    }
                    else {
                        if (engine.speakerChannelMode == 2) {
                            engine.stereoMode = 2;
                        } else {
                            if (engine.playerStereoMode>0 && engine.speakerChannelMode>0) {
                                engine.stereoMode = 1;
                            } else {
                                engine.stereoMode = 0;
                            }
                        }
                    }
                }
            }

            // With stereo disabled all four engine stereo settings are forced to 0 on every open.
            if (! engine.stereoEnabled) {
                engine.stereoMode = 0;
                engine.speakerChannelMode = 0;
                engine.playerStereoMode = 0;
                engine.recorderStereoMode = 0;
            }

            // arg above 1 with playMode 0 or less downgrades the player to mono.
            if (arg > 1 && channels>1) {
                if (playMode<=0) {
                    channels = 1;
                }
            }

            lastFill = 0;
            frameSize = 0;
            prebufBackoff = 0;
            bitsPerSample = 0;
            lastLossTime = 0;
            prevPrebufTime = 0;
            phase = 18;
            log(4, "EVENT,opening audio player stage 13");
            l=1204;

            // channels2 is the channel mask for the legacy constructor: AudioFormat
            // CHANNEL_OUT_MONO (4) or CHANNEL_OUT_STEREO (12) on SDK 5 and above, the older
            // CHANNEL_CONFIGURATION values 2 and 3 before that.
            int channels2 = 2;
            if (engine.sdkVersion >= 5) {
                channels2 = 4;
                if (channels == 2) {
                    channels2 = 12;
                }
            } else {
                channels2 = 2;
                if (channels == 2) {
                    channels2 = 3;
                }
            }

            // Fallback logged as minsize if the query below throws before assigning it.
            int minsize = 1200;
            try {
                l=1205;
                phase = 19;
                // A speaker mode change since the last open resets routing with false and then
                // true before sizing.
                if (lastEdMode != engine.speakerMode){
                    engine.resetAudioRouting(false);
                    engine.resetAudioRouting(true);
                }
                if (engine.cfgSpeakerMode>0) log(5, "EVENT,audiotrick cfg_speakermode set to "+PhoneCore.toStr(engine.cfgSpeakerMode));

                // getMinBufferSize returns a negative error code on failure; such a value falls
                // into the lower branch below and becomes four frames.
                minsize = AudioTrack.getMinBufferSize((int)sampleRate, channels2, AudioFormat.ENCODING_PCM_16BIT);
                log(5, "EVENT,android audio minbuffsize reported as " + PhoneCore.toStr(minsize) + " minmin is "+PhoneCore.toStr(frameSize2*2));
                l=1206;
                // Overlarge reports are cut to six frames, e.g. at 8000 Hz the limit is 19200, so
                // a report of 24000 becomes 320 * 2 * 6 = 3840.
                if (minsize>20000 && minsize>frameSize2*2*30) {
                    log(5,"EVENT,audiotrick correcting minbuffer "+PhoneCore.toStr(minsize));
                    minsize = frameSize2*2*6;
                }

                bufferSize = minsize;
                // Sizes are pulled toward four frames: at 16000 Hz a minimum of 1280 is under 3200
                // and under 2560, so it becomes 2560; at 8000 Hz a minimum of 16000 exceeds 12800
                // and drops to 1280.
                if (bufferSize > 12000 && bufferSize > frameSize2 * (2*20)) {
                    bufferSize = frameSize2 * (2*2);
                    log(5, "EVENT,audiotrick player buffsize after minmin1 "+PhoneCore.toStr(bufferSize));
                } else if (bufferSize < 3200 && bufferSize < frameSize2*(2*2)) {
                    bufferSize = frameSize2*(2*2);
                    log(5, "EVENT,player buffsize after minmin2 "+PhoneCore.toStr(bufferSize));
                }
                // Values above 34000 drop to 6400, not to 34000.
                if (bufferSize<320) {
                    bufferSize = 320;
                } else if (bufferSize > 34000) {
                    bufferSize = 6400;
                }

                phase = 20;
                // Cases 0 and 1 start again from the raw minimum and discard the clamps above; 4
                // to 6 scale by 2, 4 and 8.
                switch (baseJitter) {
                    case 0:
                        bufferSize = minsize;
                        break;
                    case 1:
                        bufferSize = minsize;
                        if (bufferSize < frameSize2*2) bufferSize = frameSize2*2;
                        break;
                    case 2:
                        break;
                    case 4:
                        bufferSize *= 2;
                        break;
                    case 5:
                        bufferSize *= 4;
                        break;
                    case 6:
                        bufferSize *= 8;
                        break;
                    default:
                        // Default branch, e.g. a CPU score of 500 and 640 bytes gives 1920; a
                        // score of 900 with 640 bytes stays 640 because the second test needs
                        // under 640.
                        if (engine.getCpuScore(true)<600 && bufferSize<1200) {
                            if (bufferSize<650) {
                                bufferSize*=3;
                            } else {
                                bufferSize*=2;
                            }
                        } else if (engine.getCpuScore(true)<1200 && bufferSize<640) {
                            bufferSize *= 2;
                        }
                        break;
                }

                // Second clamp so the jitter scaling cannot leave the 320 to 34000 range.
                if (bufferSize<320){
                    bufferSize = 320;
                }
                else if (bufferSize > 34000){
                    bufferSize = 6400;
                }

                if (arg > 0) {
                    engine.audioTrickState = 2;
                }

                if (engine.audioBufferLength>=0) {
                    log(5, "EVENT,audiotrick player manual audiobufferlength "+PhoneCore.toStr(engine.audioBufferLength));
                }

                // Manual override after the clamp: 0 takes the minimum, 1 the minimum but at least
                // two frames, 2 to 59 multiply the minimum, and values from minsize up are bytes;
                // e.g. minsize 1280 and 3 give 3840, while 100 is logged as invalid and ignored.
                if (engine.audioBufferLength>=0) {
                    if (engine.audioBufferLength==0) {
                        bufferSize = minsize;
                    } else if (engine.audioBufferLength==1) {
                        bufferSize = minsize;
                        if (bufferSize < frameSize2*2) bufferSize = frameSize2*2;
                    } else if (engine.audioBufferLength<60) {
                        bufferSize = minsize*engine.audioBufferLength;
                    } else if (engine.audioBufferLength>=minsize) {
                        bufferSize = engine.audioBufferLength;
                    } else {
                        log(2, "EVENT, invalid audiobuffersize setting");
                    }
                }

            } catch (Throwable e) {
                engine.logError(2, "audioplayer.getminbuff", e);
                // A failed size query leaves a fixed 4096-byte buffer.
                bufferSize = 4096;
            }

            // aalg records which routing branch ran and only appears in the open log.
            int aalg = 0;
            // Cleared here and set by the branches that call setMode for a call, letting other
            // code see what this open chose.
            engine.inCallModeSet = false;
            boolean ok = false;
            try {
                l=1207;
                phase = 21;

                streamType = 0;
                if (savedAudioMode == -3) {
                    savedAudioMode = audioManager.getMode();
                }

                // modeOption 0 with arg 3 becomes 1, and stays 1 for later opens.
                if (modeOption==0) {
                    if (arg==3) {
                        modeOption=1;
                    }
                }

                // arg 2 or 3 forces MODE_NORMAL before route-specific handling; a failure here is
                // logged and the open continues.
                if (arg>1 && arg<4) {
                    log(5, "EVENT,audiotrick player force normal mode");
                    flushRequested = true;
                    engine.audioTrickState = 3;
                    try {
                        audioManager.setMode(AudioManager.MODE_NORMAL);
                    } catch (Throwable e) {
                        engine.logError(2, "audioplayer.reset mode", e);
                    }
                }

                // The Bluetooth route sets the stream type, optionally toggles in-call mode on the
                // Samsung path, returns to normal mode, switches SCO on and sets route state 10.
                if (useBluetooth()) {
                    log(5, "EVENT, audiotrick might use bluetooth");
                    streamType = engine.getStreamType(true);
                    if (engine.audioRouteState == 8) {
                        if (engine.isSamsungTrick()) {
                            audioManager.setMode(AudioManager.MODE_IN_CALL);
                            engine.audioTrickState = 4;
                        }
                    }
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                    flushRequested = true;
                    bluetoothHelper.setScoOn(true);
                    engine.audioRouteState = 10;
                }
                lastBluetoothMode = engine.audioRouteState;

                phase = 22;
                // Route state 10 skips both earpiece and speaker setup; otherwise speakerMode 2
                // selects the speaker and anything else the earpiece.
                if (engine.audioRouteState != 10) {
                    if (engine.speakerMode != 2) {
                        // earpiece
                        try {
                            streamType = engine.getStreamType(false);

                            // Heuristics in order: an active GSM call leaves the mode alone; the
                            // Samsung trick toggles in-call then normal; newer devices pick by
                            // brand and SDK; old SDKs or a Galaxy S below SDK 9 use MODE_IN_CALL.
                            if (modeOption==0) {
                                if (engine.pstnCallState>1 && engine.isGsmCallActive()) {
                                    aalg = 100;
                                    log(5,"EVENT,audiotrick pstn in call detected");
                                }
                                else if (engine.isSamsungTrick()) {
                                    aalg = 101;
                                    flushRequested = true;
                                    engine.audioTrickState = 31;
                                    log(5, "EVENT,audiotrick player set mode samsung");
                                    log(5, "EVENT,recorder samsung trick");
                                    audioManager.setMode(AudioManager.MODE_IN_CALL);
                                    audioManager.setMode(AudioManager.MODE_NORMAL);
                                    flushRequested = true;

                                    // A cfgSpeakerMode of 0 or less lets the route switch the
                                    // speaker off.
                                    if (engine.cfgSpeakerMode <= 0) {
                                        audioManager.setSpeakerphoneOn(false);
                                    }
                                    // Tells the recorder the in-call mode was applied, on SDK 5
                                    // and above when a recorder exists.
                                    if (engine.sdkVersion >= 5 && endpoint!=null && endpoint.recorder!=null) {
                                        endpoint.recorder.modeInCall = true;
                                    }
                                }
                                else if (engine.sdkVersion >= 5 && (engine.sdkVersion >= 9 || Build.PRODUCT == null || Build.PRODUCT.toLowerCase().indexOf("galaxy s") < 0)) {
                                    // Samsung on SDK 5, 6 or 7 stays in MODE_NORMAL with the
                                    // speaker off.
                                    if (Build.BRAND.equalsIgnoreCase("samsung") && (5 == engine.sdkVersion || 6 == engine.sdkVersion || 7 == engine.sdkVersion)) {
                                        aalg = 2;
                                        flushRequested = true;
                                        log(5, "EVENT,audiotrick player set mode 2");
                                        audioManager.setMode(AudioManager.MODE_NORMAL);
                                        engine.audioTrickState = 6;

                                        try {
                                            if (engine.cfgSpeakerMode <= 0) {
                                                audioManager.setSpeakerphoneOn(false);
                                            }
                                        } catch (Throwable e) {
                                            engine.logError(2, "audioplayer.setSpeakerphoneOff a", e);
                                        }
                                    } else {
                                        aalg = 3;
                                        // SDK 11 and above use MODE_IN_COMMUNICATION; older SDKs
                                        // choose in-call or normal from engine.useInCallMode().
                                        if (engine.sdkVersion >= 11) {
                                            aalg = 105;
                                            log(5, "EVENT,audio player set communication mode1");
                                            flushRequested = true;
                                            try {
                                                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                                            } catch (Throwable e) {
                                                engine.logError(2, "audioplayer.setSpeakerphoneOff b", e);
                                            }

                                            log(5, "EVENT,audio player set communication mode ready1");
                                            if(engine.cfgSpeakerMode<=0){
                                                audioManager.setSpeakerphoneOn(false);
                                            }
                                        } else {
                                            if (engine.useInCallMode()) {
                                                if(engine.cfgSpeakerMode<=0){
                                                    audioManager.setSpeakerphoneOn(false);
                                                }
                                                aalg = 106;
                                                log(5, "EVENT,audiotrick player set incall mode");
                                                try {
                                                    audioManager.setMode(AudioManager.MODE_IN_CALL);
                                                    flushRequested = true;
                                                    engine.inCallModeSet = true;
                                                } catch (Throwable e) {
                                                    engine.logError(2, "audioplayer.setSpeakerphoneOff b", e);
                                                }
                                            } else {
                                                aalg = 107;
                                                log(5, "EVENT,audio player set normal mode");
                                                try {
                                                    audioManager.setMode(AudioManager.MODE_NORMAL);
                                                    flushRequested = true;
                                                    engine.inCallModeSet = true;
                                                } catch (Throwable e) {
                                                    engine.logError(2, "audioplayer.setSpeakerphoneOff b", e);
                                                }
                                                if(engine.cfgSpeakerMode<=0){
                                                    audioManager.setSpeakerphoneOn(false);
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    // Reached on SDK below 5, or on a Galaxy S product below SDK
                                    // 9.
                                    aalg = 1;
                                    flushRequested = true;
                                    log(5, "EVENT,audiotrick player set mode 1");
                                    audioManager.setMode(AudioManager.MODE_IN_CALL);
                                    engine.inCallModeSet = true;
                                    flushRequested = true;
                                    engine.audioTrickState = 5;
                                }
                            } else if (modeOption==1) {
                                // modeOption 1 leaves the AudioManager mode unchanged and only
                                // switches the speaker off when allowed.
                                aalg = 4;
                                log(5, "EVENT,audiotrick player set mode 997");

                                if (engine.cfgSpeakerMode <= 0) {
                                    audioManager.setSpeakerphoneOn(false);
                                }

                            } else if (modeOption==2) {
                                aalg = 5;
                                flushRequested = true;
                                log(5, "EVENT,audiotrick player set mode 3");
                                audioManager.setMode(AudioManager.MODE_IN_CALL);
                                engine.inCallModeSet = true;

                                flushRequested = true;
                                if (engine.cfgSpeakerMode <= 0) {
                                    audioManager.setSpeakerphoneOn(false);
                                }
                            } else if (modeOption==3) {
                                aalg = 6;
                                if (engine.sdkVersion >= 11) {
                                    log(5, "EVENT,audiotrick player set mode 4 (voip mode)");
                                    flushRequested = true;
                                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                                } else {
                                    audioManager.setMode(AudioManager.MODE_NORMAL);
                                }
                                if (engine.cfgSpeakerMode <= 0) {
                                    audioManager.setSpeakerphoneOn(false);
                                }
                            } else if (modeOption==4) {
                                // modeOption 4 on the earpiece switches SCO off when an earlier
                                // speaker-route open turned it on.
                                if (bluetoothScoOn) {
                                    try {
                                        aalg = 7;
                                        bluetoothScoOn = false;
                                        audioManager.setBluetoothScoOn(false);
                                        flushRequested = true;
                                        log(5, "EVENT,audiotrick player set mode 5 (Bluetooth mode)");
                                        audioManager.setMode(AudioManager.MODE_NORMAL);
                                    } catch (Throwable e) {
                                        engine.logError(2, "audioplayer.setSpeakerphoneOff c", e);
                                    }
                                } else {
                                    aalg = 8;
                                    if (engine.cfgSpeakerMode <= 0) {
                                        audioManager.setSpeakerphoneOn(false);
                                    }
                                }
                            } else if (modeOption==5) {
                                aalg = 108;
                                flushRequested = true;
                                log(5, "EVENT,audiotrick player set mode 554");
                                audioManager.setMode(AudioManager.MODE_NORMAL);
                                if (engine.cfgSpeakerMode <= 0) {
                                    audioManager.setSpeakerphoneOn(false);
                                }
                            } else if (modeOption==6) {
                                aalg = 110;
                                log(5, "EVENT,audiotrick mode only");
                                audioManager.setMode(AudioManager.MODE_NORMAL);
                            } else if (modeOption==7) {
                                // modeOption 7 changes neither mode nor speaker.
                                aalg = 110;
                                log(5, "EVENT,audiotrick no player set");
                            }

                            // After any modeOption, cfgSpeakerMode above 1 calls
                            // setSpeakerphoneOn(false) on the earpiece route; 1 only logs.
                            if (engine.cfgSpeakerMode > 1) {
                                audioManager.setSpeakerphoneOn(false);
                                log(5, "EVENT,audiotrick speaker always");
                            } else if (engine.cfgSpeakerMode == 1) {
                                log(5, "EVENT,audiotrick speaker never");
                            }
                        } catch (Throwable e) {
                            engine.logError(2, "audioplayer.setSpeakerphoneOff", e);
                        }
                    } else {
                        // speakerphone
                        if (engine.speakerMode == 2) {
                            try {
                                streamType = engine.getSpeakerStreamType();
                                log(5, "EVENT,set to speakerphone " + PhoneCore.toStr(streamType));

                                if (modeOption == 0) {
                                    // Same device tests as the earpiece route, but each branch
                                    // turns the speaker on instead of off.
                                    if (engine.sdkVersion >= 5 && (engine.sdkVersion >= 9 || Build.PRODUCT == null || Build.PRODUCT.toLowerCase().indexOf("galaxy s") < 0)) {
                                        if (Build.BRAND.equalsIgnoreCase("samsung") && (5 == engine.sdkVersion || 6 == engine.sdkVersion || 7 == engine.sdkVersion)) {
                                            aalg = 12;
                                            flushRequested = true;

                                            log(5, "EVENT,audiotrick player set mode 7");
                                            try {
                                                audioManager.setMode(AudioManager.MODE_IN_CALL);
                                                engine.inCallModeSet = true;
                                            } catch (Throwable e) {
                                                engine.logError(2, "audioplayer.hgrweqgtwag a", e);
                                            }

                                            if (engine.cfgSpeakerMode <= 0) {
                                                audioManager.setSpeakerphoneOn(true);
                                            }
                                        } else {
                                            aalg = 13;
                                            if (engine.sdkVersion >= 11) {
                                                aalg = 201;
                                                flushRequested = true;
                                                log(5, "EVENT,audiotrick player set mode 8");
                                                try {
                                                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                                                } catch (Throwable e) {
                                                    engine.logError(2, "audioplayer.setSpeakerphoneOn b", e);
                                                }
                                                audioManager.setSpeakerphoneOn(true);
                                            } else {
                                                // With in-call mode the speaker is switched on
                                                // before the return to MODE_NORMAL, otherwise after
                                                // it.
                                                if (engine.useInCallMode()) {
                                                    audioManager.setSpeakerphoneOn(true);
                                                }

                                                aalg = 202;
                                                flushRequested = true;
                                                try {
                                                    audioManager.setMode(AudioManager.MODE_NORMAL);
                                                    flushRequested = true;
                                                } catch (Throwable e) {
                                                    engine.logError(2, "audioplayer.setSpeakerphoneOff bbbb", e);
                                                }

                                                if (!engine.useInCallMode()) {
                                                    audioManager.setSpeakerphoneOn(true);
                                                }
                                            }
                                        }
                                    } else {
                                        aalg = 11;
                                        flushRequested = true;
                                        log(5, "EVENT,audiotrick player set mode 6");
                                        audioManager.setMode(AudioManager.MODE_NORMAL);
                                        if (engine.cfgSpeakerMode <= 0) {
                                            audioManager.setSpeakerphoneOn(true);
                                        }
                                    }
                                } else if (modeOption == 1) {
                                    aalg = 14;
                                    log(5, "EVENT,audiotrick player set mode 9998");
                                    if (engine.cfgSpeakerMode <= 0) {
                                        audioManager.setSpeakerphoneOn(true);
                                    }
                                } else if (modeOption == 2) {
                                    aalg = 15;
                                    flushRequested = true;
                                    log(5, "EVENT,audiotrick player set mode 9");
                                    audioManager.setMode(AudioManager.MODE_NORMAL);
                                    if (engine.cfgSpeakerMode <= 0) {
                                        audioManager.setSpeakerphoneOn(true);
                                    }
                                } else if (modeOption == 3) {
                                    aalg = 16;
                                    if (engine.sdkVersion >= 11) {
                                        log(5, "EVENT,audiotrick player set mode 10");
                                        flushRequested = true;
                                        audioManager.setMode(AudioManager.MODE_NORMAL);
                                    }
                                    if (engine.cfgSpeakerMode <= 0) {
                                        audioManager.setSpeakerphoneOn(true);
                                    }
                                } else if (modeOption == 4) {
                                    try {
                                        aalg = 17;
                                        // modeOption 4 on the speaker route, SDK 8 and above:
                                        // in-call mode with SCO on and stream type 0; the speaker
                                        // is switched on only if SCO did not come on.
                                        if (engine.sdkVersion >= 8) {
                                            flushRequested = true;
                                            log(5, "EVENT,audiotrick player set mode 11");
                                            audioManager.setMode(AudioManager.MODE_IN_CALL);
                                            engine.inCallModeSet = true;
                                            bluetoothScoOn = true;
                                            streamType = 0;
                                            audioManager.setBluetoothScoOn(true);
                                        }
                                    } catch (Throwable e) {
                                        engine.logError(2, "audioplayer.setSpeakerphoneOff b", e);
                                    }
                                    if (!bluetoothScoOn) {
                                        if (engine.cfgSpeakerMode <= 0) {
                                            audioManager.setSpeakerphoneOn(true);
                                        }
                                    }

                                } else if (modeOption == 5) {
                                    aalg = 203;
                                    log(5, "EVENT,audiotrick player set mode 556");
                                    if (engine.cfgSpeakerMode <= 0) {
                                        audioManager.setSpeakerphoneOn(true);
                                    }
                                } else if (modeOption == 6) {
                                    aalg = 204;
                                    log(5, "EVENT,audiotrick no player set222");
                                } else if (modeOption == 7) {
                                    aalg = 205;
                                    log(5, "EVENT,audiotrick no player set2");
                                }
                                // cfgSpeakerMode above 1 forces the speaker on regardless of
                                // modeOption.
                                if (engine.cfgSpeakerMode > 1) {
                                    audioManager.setSpeakerphoneOn(true);
                                }
                            } catch (Throwable e) {
                                engine.logError(2, "audioplayer.setSpeakerphone", e);
                            }

                        }
                    }
                }

                log(5, "EVENT, opening autio player progress 100");
                phase = 23;
                // Saved so the next open resets routing only if the speaker mode changed.
                lastEdMode = engine.speakerMode;
                if (engine.useAudioFocus()){
                    try {
                        log(5, "EVENT, opening autio player progress solo");
                        // The focus helper is a process-wide singleton picked by SDK level (26+,
                        // 8+, older), initialised once per player and asked for focus on each open
                        // with the chosen stream type.
                        if (encoder==null) {
                            if (AudioFocusHelper.instance == null) {
                                if (PhoneCore.getSdkVersion()>=26) {
                                    AudioFocusHelper.instance = new AudioFocusApi26();
                                }
                                else if (PhoneCore.getSdkVersion() >= 8) {
                                    AudioFocusHelper.instance = new AudioFocusApi8();
                                } else {
                                    AudioFocusHelper.instance = new AudioFocusLegacy();
                                }
                            }
                            encoder = AudioFocusHelper.instance;
                            if (encoder!=null) encoder.init(engine, audioManager);else log(4, "WARNING, cannot create audioFocusWrapper");
                        }
                        if (encoder!=null) encoder.requestFocus(streamType);

                    } catch (Throwable e) {
                        engine.logError(2, "audioplayer.setfocus", e);
                    }
                }

                phase = 24;
                log(3, "EVENT,audioplayer opening with buffer " + PhoneCore.toStr(minsize) + " " + PhoneCore.toStr(bufferSize) + ", speakermode " + PhoneCore.toStr(engine.speakerMode) + " " + PhoneCore.toStr(streamType) + " " + PhoneCore.toStr(audioManager.getMode()) + ", aalg " + PhoneCore.toStr(aalg) + ", native samplerate is " + PhoneCore.toStr(AudioTrack.getNativeOutputSampleRate(streamType)));

                // SDK 21 and above with arg 0 or less builds the track from AudioAttributes for
                // voice communication; other cases use the legacy constructor with the channels2
                // mask.
                if (engine.sdkVersion>=21 && arg<=0) {
                    int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
                    if (channels == 2) {
                        channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
                    }

                    AudioAttributes audioAttributes = null;
                    AudioFormat audioFormat = new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate((int) sampleRate).setChannelMask(channelConfig).build();
                    // Speaker mode adds FLAG_AUDIBILITY_ENFORCED to the attributes.
                    if (engine.speakerMode == 2) {
                        audioAttributes = new AudioAttributes.Builder().setLegacyStreamType(streamType).setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED).build();
                    } else {
                        audioAttributes = new AudioAttributes.Builder().setLegacyStreamType(streamType).setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
                    }

                    // SDK 26 and above use the builder with low-latency performance mode.
                    if (engine.sdkVersion >= 26) {
                        audioTrack = new AudioTrack.Builder().setAudioAttributes(audioAttributes).setAudioFormat(audioFormat).setBufferSizeInBytes(bufferSize).setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY).build();
                    } else {
                        audioTrack = new AudioTrack(audioAttributes, audioFormat, bufferSize, AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE);
                    }
                } else {
                    audioTrack = new AudioTrack(streamType, (int) sampleRate, channels2, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
                }

                phase = 25;
                // ok becomes true only when construction and play() both succeed without throwing.
                if (audioTrack != null) {
                    phase = 26;
                    audioTrack.play();
                    ok = true;
                    phase = 27;
                }

            } catch (Throwable e) {
                engine.logException(2, "audioplayer.OpendefaultX (" + PhoneCore.toStr(l) + ")", e);
                // Any construction or play error is logged with the progress code and clears
                // canRetry.
                if (canRetry) {
                    canRetry = false;
                }
            }

            // Failure flags the engine, sets error 56 only when no earlier code is set, and stops
            // ringing for arg 3.
            if (!ok) {
                phase = 28;
                engine.playerOpenFailed = true;
                if (engine.lastErrorCode <= 0) {
                    engine.lastErrorCode = 56;
                }
                if (arg == 3) {
                    stopRing(true, 1411);
                }
            }

            // A failed high-rate open drops the engine to narrowband unless endpointType is 15 or
            // above, then closes and returns false.
            if (!ok && sampleRate>9000) {
                log(2, "ERROR,cannot open audio player device with high sample rate");
                if (endpoint == null || endpoint.endpointType < 15) {
                    sampleRate = 8000;
                    firstOpen = false;
                    engine.widebandEnabled = false;
                    engine.widebandActive = 0;
                }
                closeForLevel(arg);
                return false;
            }

            l=7;
            if (!ok) {
                if (endpoint == null || endpoint.endpointType < 15) {
                    log(1, "ERROR,cannot open audio player device");
                }
                closeForLevel(arg);
                return false;
            } else {
                // Only a wideband open with arg 0 or less marks wideband active on the engine.
                if (sampleRate>8100 && arg <= 0) {
                    engine.widebandActive = 1;
                }
            }

            // e.g. stream type 3, 8000 Hz and mask 4 give 300 + 8000 + 4 = 8304.
            deviceHash = (streamType * 100) + (int)sampleRate + channels2;

            playing = true;
            l=8;
            localName = currentDevice;
            abruption+=3;

            log(3, "EVENT,audioplayer opened successfully.");

            try {
                // Auto volume raises a quiet stream, e.g. max 15 and current 4 (under 15 / 3 = 5)
                // give 12; current 6 (under 15 / 2 = 7) gives 11; current 7 is left alone.
                if (engine.autoVolume >= 1.0f) {
                    int malx = audioManager.getStreamMaxVolume(streamType);
                    int cur = audioManager.getStreamVolume(streamType);
                    int nv = 0;
                    if (malx > 0 && cur < malx / 3) {
                        nv = (int) ((float) malx * 0.85);
                    } else if (malx > 0 && cur < malx / 2) {
                        nv = (int) ((float) malx * 0.75);
                    }
                    if (nv > 0) {
                        audioManager.setStreamVolume(streamType, nv, 0);
                    }
                }
            } catch (Throwable e) {
                engine.logException(2, "audioplayer.MightuseBluetooth", e);
            }

            // beep on connect
            if ( (engine.beepOnConnect || engine.beepMode==4 || (engine.beepMode==1 && endpoint!=null && endpoint.endpointType<15 && endpoint.connected && endpoint.direction==0) || (engine.beepMode==2 && endpoint!=null && endpoint.direction==0) || (engine.beepMode==3 && endpoint!=null && endpoint.direction==1)) && !engine.presenceStatus.equalsIgnoreCase("dnd")) {
                try {
                    engine.beepOnConnect = false;
                    if (engine.logLevel >= 5) log(5, "EVENT, beep on connect da");

                    // A 150 ms tone at full notification volume; a separate thread releases the
                    // generator after 200 ms so open() does not block while it plays.
                    final ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
                    toneG.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException ie) {
                            }
                            try {
                                toneG.release();
                            } catch (Throwable te) {
                            }
                        }
                    }.start();

                } catch (Throwable ex) {
                    engine.logException(3, "audioplayer.playbeep (" + PhoneCore.toStr(8) + ")", ex);
                }
            }

            phase = 29;

            // Dropped-frame total starts from zero for each newly opened track.
            dropTotal = 0;

            return true;

        } catch (Throwable e) {
            engine.logException(1, "audioplayer.Open (" + PhoneCore.toStr(l) + ")", e);
        }
        try {
            // Close errors are swallowed so the method still returns false.
            closeForLevel(arg);
        } catch (Throwable e) {}
        return false;
    }
}
