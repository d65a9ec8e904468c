/*
 * Manages an Android AudioTrack for a playback thread. It estimates how many bytes are still
 * waiting to be played: it takes bytes written minus the playback head position, adds the queued
 * data, and stops trusting the track when readings stay inconsistent. It maps a quality level and
 * sample rate to buffer limits, closes the track through a background task, and reopens it with
 * retries and a fallback to 8 kHz. The calculation shares its cache (lastBufferSize, lastCalcTime)
 * with closeLine through closingFlag, and playOnDevice is what actually reopens after a close.
 */
package com.lanmelio.mizudroid.sipstack;

import android.media.AudioFormat;
import android.media.AudioTrack;

// Audio playback thread: buffer size calculation, quality settings, and opening, closing
// and reopening of the audio output.
public final class AudioPlayer extends Thread {
    /**
     * Cleared by every close path, so the thread loop sees the line as stopped.
     */
    boolean running = false;

    AudioTrack audioTrack = null;

    AudioFormat audioFormat = null;

    Endpoint call = null;

    boolean paused2 = false;

    Mediaench mediaEncoder = null;

    AudioQueue queue = null;

    AudioQueue queue2 = null;

    org.b.a.y narrowCodec = null;

    org.b.a.y halfWideCodec = null;

    private AudioRouteController bluetooth;

    public AEC echoCanceller = null;

    int fastAecCount = 0;

    int jitterResetCount = 0;

    /**
     * Starts at -1; once set to 0, calcBufferSize stops reading the playback head and uses
     * computeDelay for the rest of the player's life.
     */
    int bufferState = -1;

    /**
     * Set to 1 when a head-position reading was accepted, and reset to 0 when there is no track;
     * only when it is 1 does an unreliable reading switch bufferState to 0.
     */
    private int delayState = 0;

    int bufferSize = 1280;

    int fillCount = 0;

    int qualityLevel = 3;

    int packetMs = 3;

    int bufferFactor = 2;

    boolean autoAdjust = true;

    int channelCount = 1;

    float sampleRate = 8000;

    /**
     * Overwritten with the bitrate in applyQualityLevel and used as an upper bound on a believable
     * buffer size.
     */
    int bufferSize2 = 32000;

    ChangeLimiter audioSink = null;

    public int payloadType = 0;

    int bufferLimit = 12000;

    int bufferMarginMs = 30;

    int bitrate = 32000;

    SipCore engine = null;

    int restartCount = 0;

    long lastRestartTime = 0;

    /**
     * Starts at an impossible size so that the first real reading always counts as a change.
     */
    int lastReportedSize = -66;

    int sameSizeCount = 0;

    int badSizeCount = 0;

    /**
     * Bytes handed to the track; calcBufferSize compares it with twice the head position and
     * resyncs it when the two drift.
     */
    int bufferedBytes = 0;

    int bytesSinceCheck = 0;

    long lastCheck = 0;

    int frameSize = 320;

    int delayCounter = 0;

    int badStateCount = 0;

    boolean playStateTracking = false;

    /**
     * Cleared after more than 100 paused or stopped readings while running; after that the play
     * state is ignored.
     */
    boolean playStateReliable = true;

    int lastBufferSize = -1;

    long lastCalcTime = 0L;

    /**
     * Set by the close paths; while set, calcBufferSize skips its cache, and the next full
     * calculation clears it again.
     */
    boolean closingFlag = false;

    int debugStage = 0;

    int debugReason = 0;

    public long lastCloseTime = 0L;

    boolean rxWindow = false;

    /**
     * Raised on each successful open and lowered just before release, so it counts tracks that
     * have not been released.
     */
    static int instanceCounter = 0;

    public boolean fallbackActive = false;

    int chunkSize = 320;

    String currentDevice2 = "";

    boolean closing = false;

    /**
     * Returns the pending playback amount plus both queue sizes. minCount picks how old a cached
     * result may be: under 90 ms for 2 or more, up to 20 ms for 1, never reused for 0. For
     * example, with minCount 2, a cached 640 from 50 ms ago and queues of 320 and 0, it returns
     * 960 without touching the track. forceRecalc skips the unchanged-size check.
     */
    private int calcBufferSize(boolean forceRecalc, int minCount) {
        // The cache is also refused when the clock went backwards or no calculation has been
        // stored yet.
        if (minCount > 0 && !closingFlag && (minCount >= 2 && SipCore.currentTime() - lastCalcTime < 90 || minCount == 1 && SipCore.currentTime() - lastCalcTime <= 20) && lastBufferSize >= 0 && lastCalcTime != 0L
                && SipCore.currentTime() - lastCalcTime >= 0L) {
            // a recent calculation is reused; only the queue sizes are added again
            int cachedSize = lastBufferSize;
            if (queue != null) {
                cachedSize += queue.size();
            }
            if (queue2 != null) {
                cachedSize += queue2.size();
            }
            return cachedSize;
        }
        int result2 = -1;
        AudioPlayer audioPlayer = this;
        // Without a track nothing is pending, and delayState is reset so that a later unreliable
        // reading cannot flip bufferState.
        if (audioPlayer.audioTrack == null) {
            audioPlayer.debugStage = 1;
            audioPlayer.delayState = 0;
            result2 = 0;
        } else if (audioPlayer.bufferState == 0) {
            audioPlayer.debugStage = 2;
            result2 = audioPlayer.computeDelay();
        } else {
            audioPlayer.debugStage = 3;
            int stateCode = audioPlayer.audioTrack.getPlayState();
            // A paused or stopped track reports 0 pending; the first such reading restarts the
            // byte-rate tracking.
            if (audioPlayer.playStateReliable && (stateCode == AudioTrack.PLAYSTATE_PAUSED || stateCode == AudioTrack.PLAYSTATE_STOPPED)) {
                if (!audioPlayer.playStateTracking) {
                    audioPlayer.playStateTracking = true;
                    audioPlayer.bytesSinceCheck = 0;
                    audioPlayer.lastCheck = 0;
                }
                if (audioPlayer.running) {
                    audioPlayer.badStateCount++;
                    if (audioPlayer.badStateCount > 100) {
                        audioPlayer.playStateReliable = false;
                        audioPlayer.log(3, "WARNING,playback state is not reliable");
                    }
                }
                audioPlayer.debugStage = 4;
                result2 = 0;
            } else {
                audioPlayer.badStateCount = 0;
                if (audioPlayer.playStateTracking) {
                    audioPlayer.playStateTracking = false;
                }
                int npFrames = 0;
                if ((npFrames = audioPlayer.audioTrack.getPlaybackHeadPosition()) >= 0) {
                    // bytes written minus bytes already played
                    int delta = audioPlayer.bufferedBytes - npFrames * 2;
                    result2 = delta;
                    // Small negative drift is resynced: with bufferedBytes 1000 and head 600 (1200
                    // bytes), delta is -200, which is above -2560 for bufferSize 1280.
                    // bufferedBytes then becomes 1200, while result2 stays -200 and later goes to
                    // computeDelay.
                    if (delta < 0
                            && delta > audioPlayer.bufferSize2 * -1 && delta > bufferSize * -2) {
                        audioPlayer.log(5, "EVENT,(warn) fixing buff size calc " + SipCore.intToStr(delta) + " " + SipCore.intToStr(audioPlayer.bufferedBytes) + " " + SipCore.intToStr(npFrames * 2));
                        audioPlayer.debugStage = 6;
                        // resync the written byte count with the played position
                        audioPlayer.bufferedBytes = npFrames * 2;
                        if (delta >= 0 && audioPlayer.bufferState < 0) {
                            audioPlayer.bufferState = 0;
                        }
                    } else {
                        audioPlayer.delayState = 1;
                    }
                }
                // checks that the result is within sane limits
                if (result2 < 0 || result2 > audioPlayer.bufferSize2 || result2 > audioPlayer.bufferSize * 2 + audioPlayer.frameSize) {
                    // Call states 12 to 14 are the only ones counted; with bufferSize 1280 and
                    // frameSize 320, any reading above 2880 or below 0 counts as bad, and more
                    // than 9 in a row discard it.
                    if (audioPlayer.call == null || audioPlayer.call.state >= 15 || audioPlayer.call.state < 12) {
                        // only counted while the call is active
                    }
                    else {
                        audioPlayer.badSizeCount++;
                        if (audioPlayer.badSizeCount > 9) {
                            if (audioPlayer.delayState == 1) {
                                audioPlayer.bufferState = 0;
                            }
                            audioPlayer.log(3, "WARNING,audio buffer size is not reliable b " + SipCore.intToStr(result2));
                            audioPlayer.debugStage = 7;
                            result2 = -1;
                        } else if (audioPlayer.engine.logLevel >= 5) {
                            audioPlayer.log(5, "EVENT,warn on audio buffer size ret " + SipCore.intToStr(result2) + " (" + SipCore.intToStr(audioPlayer.bufferSize) + " "
                                    + SipCore.intToStr(audioPlayer.bufferSize * 2 + audioPlayer.frameSize) + " " + SipCore.intToStr(audioPlayer.bufferSize2) + ")");
                        }
                    }
                } else {
                    audioPlayer.badSizeCount = 0;
                }

                // The same nonzero size adds 2 per reading and 0 adds 1, so about 116 identical
                // nonzero readings exceed 230. With autoAdjust on, repeated zeros are not counted.
                if (!forceRecalc && result2 >= 0) {
                    // a size that never changes during the call is not trusted
                    if (result2 == audioPlayer.lastReportedSize) {
                        if (audioPlayer.call != null && audioPlayer.call.state < 15 && audioPlayer.call.state >= 12 && !(result2 == 0 && audioPlayer.autoAdjust)) {
                            if (result2 == 0) {
                                audioPlayer.sameSizeCount++;
                            } else {
                                audioPlayer.sameSizeCount += 2;
                            }
                            if (audioPlayer.sameSizeCount > 230) {
                                if (audioPlayer.delayState == 1) {
                                    audioPlayer.bufferState = 0;
                                }
                                if (audioPlayer.engine.logLevel >= 3) {
                                    // Logging is limited to the first crossing and to counts
                                    // divisible by 100, and each log adds 3 to the count.
                                    if (audioPlayer.sameSizeCount <= 232 || audioPlayer.sameSizeCount % 100 == 0) {
                                        audioPlayer.sameSizeCount += 3;
                                        audioPlayer.log(3, "WARNING,audio buffer size is not reliable c " + SipCore.intToStr(result2) + " (" + SipCore.intToStr(audioPlayer.sameSizeCount) + ")");
                                    }
                                }
                                audioPlayer.debugStage = 8;
                                result2 = -1;
                            }
                        }
                    } else {
                        // Any change in size resets the repeat count.
                        audioPlayer.debugStage = 9;
                        audioPlayer.lastReportedSize = result2;
                        audioPlayer.sameSizeCount = 0;
                    }
                }
                // A rejected or oversized reading falls back to computeDelay; if that also fails,
                // a fallback estimate based on the buffer size is used.
                if (result2 < 0) {
                    audioPlayer.debugReason = 10;
                    result2 = audioPlayer.computeDelay();
                } else if (result2 > audioPlayer.bufferSize + audioPlayer.frameSize || result2 > audioPlayer.bufferSize2) {
                    audioPlayer.debugReason = 11;
                    if ((result2 = audioPlayer.computeDelay()) >= 0) {
                        audioPlayer.debugReason = 12;
                    } else if (result2 > audioPlayer.bufferSize2 * 2) {
                        result2 = audioPlayer.frameSize;
                    } else {
                        result2 = audioPlayer.bufferSize / 2;
                    }
                } else {
                    audioPlayer.debugReason = 13;
                }
            }
        }
        // Negative results are clamped to 0 before caching, so callers always get a non-negative
        // base.
        if (result2 < 0) {
            result2 = 0;
        }
        lastBufferSize = result2;
        lastCalcTime = SipCore.currentTime();

        // Clearing the flag here lets the next calls inside the window use the cache again.
        closingFlag = false;
        int calcResult = result2;
        if (queue != null) {
            calcResult += queue.size();
        }
        if (queue2 != null) {
            calcResult += queue2.size();
        }
        return calcResult;
    }

    /**
     * Sums the latency of both queues and returns 0 when neither exists; the track buffer itself
     * is not included.
     */
    private int getBufferLatency() {
        int totalLatency = 0;

        if (queue != null) {
            totalLatency = 0 + queue.latency();
        }
        if (queue2 != null) {
            totalLatency += queue2.latency();
        }

        return totalLatency;
    }

    /**
     * Uses a fresh-enough cached value (up to 90 ms old) and skips the repeat check; integer
     * division truncates, so 960 with chunkSize 320 gives 3 and 950 gives 2.
     */
    private int getLatencyFrames() {
        int latencyMs = calcBufferSize(true, 2);
        return latencyMs / chunkSize;
    }

    /**
     * The default case changes only the limit and margin, so bufferFactor and packetMs keep their
     * earlier values.
     */
    private void applyQualityLevel() {
        // sets the buffer limits for the quality level and the sample rate
        try {
            switch (qualityLevel) {
                case 0:
                    // 2500
                    bufferLimit = 2500;
                    bufferMarginMs = 3;
                    bufferFactor = 1;
                    packetMs = 1;
                    break;
                case 1:
                    // 5000
                    bufferLimit = 5000;
                    bufferMarginMs = 6;
                    bufferFactor = 1;
                    packetMs = 2;
                    break;
                case 2:
                    // 8000
                    bufferLimit = 8000;
                    bufferMarginMs = 12;
                    bufferFactor = 1;
                    packetMs = 2;
                    break;
                case 3:
                    // 12000
                    bufferLimit = 12000;
                    bufferMarginMs = 30;
                    bufferFactor = 2;
                    packetMs = 3;
                    break;
                case 4:
                    // 16000
                    bufferLimit = 16000;
                    bufferMarginMs = 45;
                    bufferFactor = 2;
                    packetMs = 3;
                    break;
                case 5:
                    // 30000
                    bufferLimit = 30000;
                    bufferMarginMs = 65;
                    bufferFactor = 3;
                    packetMs = 4;
                    break;
                case 6:
                    // 60000
                    bufferLimit = 60000;
                    bufferMarginMs = 95;
                    bufferFactor = 3;
                    packetMs = 5;
                    break;
                default:
                    bufferLimit = 12000;
                    bufferMarginMs = 30;
            }
            // the margin is capped by the engine's limit
            if (engine.maxBufferMarginMs < bufferMarginMs) {
                bufferMarginMs = engine.maxBufferMarginMs;
            }

            // Higher rates multiply the limit: level 3 at 16000 Hz gives bufferLimit 24000,
            // bitrate 64000 and bufferSize2 64000. Rates of 49000 and above keep the 8 kHz bitrate
            // and an unscaled limit.
            if (sampleRate < 9000) {
                bitrate = 32000;
            } else if (sampleRate < 17000) {
                bitrate = 64000;
                bufferLimit *= 2;
            } else if (sampleRate < 25000) {
                bitrate = 96000;
                bufferLimit *= 3;
            } else if (sampleRate < 33000) {
                bitrate = 128000;
                bufferLimit *= 4;
            } else if (sampleRate < 49000) {
                bitrate = 164000;
                bufferLimit *= 5;
            } else
                bitrate = 32000;

            bufferSize2 = bitrate;

            // Any failure in this method is swallowed, leaving whatever fields were already set.
            jitterResetCount = 0;
            int newSize = 0;
            if (audioTrack != null) {
                newSize = bufferSize2;
            }
            if (newSize >= frameSize && newSize <= bitrate)
                bufferSize2 = newSize;
        } catch (Throwable ex2) {
        }
    }

    /**
     * Quality levels 0 and 1 close without waiting for a synchronous close; higher levels ask for
     * one, which closeLine may still downgrade.
     */
    private void closeLineForLevel(int qualityLevel) {
        // levels above 1 close synchronously
        if (qualityLevel > 1) {
            closeLine(true);
        } else
            closeLine(false);
    }

    private void closeLineAsync() {
        closeLine(false);
    }

    /**
     * Each release step is wrapped on its own, so a failing pause or flush never keeps stop and
     * release from running; the counter is lowered even if release throws.
     */
    public final void closeLineNow() {
        try {
            closingFlag = true;

            if (audioTrack != null) {
                log(5, "EVENT,audioplayer closeline");
                try {
                    audioTrack.pause();
                } catch (Throwable ex2) {
                }
                try {
                    audioTrack.flush();
                } catch (Throwable ex2) {
                }
                try {
                    audioTrack.stop();
                } catch (Throwable ex2) {
                }
                try {
                    instanceCounter--;
                    audioTrack.release();
                } catch (Throwable ex2) {
                }
                audioTrack = null;
            }
            closingFlag = true;

            running = false;
        } catch (Throwable ex) {
            engine.logException(2, "audioplayer.CloseLineInner", ex);
        }
        // Resetting this keeps a following closeLine from being blocked by the 4-second guard.
        lastCloseTime = 0;
    }

    /**
     * Order matters: the guard is checked first, then the queues are emptied and speedup stopped,
     * then the track is closed. Only after that are the counters and audio effects reset. Because
     * lastCloseTime returns to 0 at the end, even after an exception, the guard only rejects calls
     * that overlap a close still in progress.
     */
    private void closeLine(boolean sync) {
        try {
            // skip while a close started less than 4 seconds ago is still running
            if (lastCloseTime != 0 && SipCore.currentTime() - lastCloseTime < 4000) {
                return;
            }

            boolean anyChange = false;
            closingFlag = true;
            lastCloseTime = SipCore.currentTime();

            running = false;
            if (queue != null) {
                queue.clearAll(1);
            }
            if (queue2 != null) {
                queue2.clearAll(2);
            }
            stopSpeedup(11);
            if (sync) {
                // Audio modes above 2 always use the non-synchronous close.
                if (engine != null && engine.audioMode > 2) {
                    sync = false;
                }
            }
            boolean needsClose = audioTrack != null;
            // the audio track is closed by a background task, waited for a limited time
            if (needsClose && engine != null) {
                anyChange = true;
                MAsyncTask closeTask;
                (closeTask = new MAsyncTask(engine)).taskType = 15;
                closeTask.player = this;
                closeTask.incoming = sync;
                closeTask.start();
                if (engine.fastClose) {
                    closeTask.waitForTask(500);
                } else
                    closeTask.waitForTask(2200);
            } else {
                // With no track, or no engine to run a task, the direct close still clears the
                // running state.
                closeLineNow();
            }

            bufferedBytes = 0;
            lastCheck = 0;
            bytesSinceCheck = 0;

            // A counter of 20 drops to 5 here; values of 4 or less are kept as they are.
            if (delayCounter > 4) {
                delayCounter /= 4;
            }
            if (call != null && call.audioEffect != null) {
                // The effect and echo canceller are checked again inside engine.audioLock, so two
                // closers cannot release the same object twice.
                synchronized (engine.audioLock) {
                    if (call != null && call.audioEffect != null) {
                        try {
                            anyChange = true;
                            call.audioEffect.release();
                        } catch (Throwable ex2) {
                        }
                        call.audioEffect = null;
                    }
                }
            }
            if (echoCanceller != null) {
                synchronized (engine.audioLock) {
                    if (echoCanceller != null) {
                        try {
                            anyChange = true;
                            echoCanceller.release();
                        } catch (Throwable ex2) {
                        }
                        echoCanceller = null;
                    }
                }
            }

            audioFormat = null;
            if (anyChange) {
                log(5, "EVENT,audioplayer closeline finished");
            }

            closingFlag = true;

            running = false;
        } catch (Throwable ex) {
            engine.logException(2, "audioplayer.CloseLine", ex);
        }
        lastCloseTime = 0L;
    }

    /**
     * The flag makes repeated calls harmless, since Thread.start throws if called twice on one
     * thread.
     */
    public final void startPlayer() {
        if (rxWindow) {
            return;
        }
        rxWindow = true;
        this.start();
    }

    /**
     * fastAecCount records how far the reopen got (1 to 4). Returns false as soon as the call
     * reaches state 15 or more. The first pass makes up to 7 attempts with modes 0 to 6, so mode 5
     * tries the selected device; it pauses 100 ms after the third failure.
     */
    private boolean reopenPlayer(int reason) {
        try {
            fastAecCount = 1;
            log(3, "EVENT,reopen audio player from " + SipCore.intToStr(reason) + " with paypload " + SipCore.intToStr(payloadType) + " and samplerate " + SipCore.floatToStr(sampleRate));
            engine.playerStarted = false;
            closing = false;

            closeLineAsync();
            fastAecCount = 2;
            running = false;
            if (audioTrack != null) {
                SipCore.sleepMs(1);
            }
            if (call != null && call.state >= 15) {
                log(5, "EVENT,ep terminated");
                return false;
            }

            int retryCount = 0;
            boolean requestOk = false;
            fastAecCount = 3;
            // retries opening, as the device may still be busy
            while (retryCount < 7) {
                if (!playOnDevice(retryCount, -1)) {
                    if (call != null && call.state >= 15) {
                        log(5, "EVENT,ep terminated");
                        return false;
                    }

                    if (retryCount == 2) {
                        SipCore.sleepMs(100);
                    }
                    ++retryCount;
                    continue;
                }
                // restartCount counts reopens that are less than 10 seconds apart; a longer gap
                // starts it again at 1.
                if (SipCore.currentTime() - lastRestartTime > 10 * 1000) {
                    restartCount = 0;
                }
                ++restartCount;
                lastRestartTime = SipCore.currentTime();
                requestOk = true;
                break;
            }
            if (call != null && call.state >= 15) {
                log(5, "EVENT,ep terminated");
                return false;
            }

            fastAecCount = 4;
            if (!requestOk) {
                // Only rates above 9000 get the fallback: five attempts at 8000 Hz with modes 0 to
                // 4. On success the HD settings are capped at 1 and the channel modes are set to
                // -30, so later calls stay narrowband.
                if (sampleRate > 9000) {
                    // fall back to 8 kHz
                    sampleRate = 8000;
                    for (int i = 0; i < 5; ++i) {
                        if (playOnDevice(i, -1)) {
                            if (SipCore.currentTime() - lastRestartTime > 10 * 1000) {
                                restartCount = 0;
                            }
                            ++restartCount;
                            lastRestartTime = SipCore.currentTime();
                            channelCount = -30;
                            engine.channelMode = -30;

                            if (engine.hdVoice > 1) {
                                engine.hdVoice = 1;
                            }
                            if (engine.hdVoiceIn > 1) {
                                engine.hdVoiceIn = 1;
                            }
                            if (engine.hdVoiceOut > 1) {
                                engine.hdVoiceOut = 1;
                            }
                            if (engine.hdCodec > 1) {
                                engine.hdCodec = 1;
                            }
                            if (engine.hdCodecIn > 1) {
                                engine.hdCodecIn = 1;
                            }
                            if (engine.hdCodecOut > 1) {
                                engine.hdCodecOut = 1;
                            }
                            if (engine.hdPlayback > 1) {
                                engine.hdPlayback = 1;
                            }
                            engine.sampleRateState = 2;

                            requestOk = true;
                            break;
                        } else {
                            if (call != null && call.state >= 15) {
                                log(5, "EVENT,ep terminated");
                                return false;
                            }
                            if (i == 2) {
                                SipCore.sleepMs(100);
                            }
                        }
                    }
                }
            }
            closingFlag = true;
            return requestOk;
        } catch (Throwable ex) {
            engine.logException(2, "audioplayer.ReOpen", ex);
        }
        return false;
    }

    /**
     * Unless bluetoothMode is 8, mode 2 or a setting of 1 or less returns false at once. The
     * controller is created and registered only once; when it reports unavailable, mode becomes 2
     * and the receiver is dropped, so later calls return early.
     */
    private boolean useBluetooth() {
        try {
            if (engine.bluetoothMode != 8) {
                if (engine.bluetoothMode == 2 || engine.bluetoothSetting <= 1)
                    return false;
            }
            if (bluetooth == null) {
                bluetooth = AudioRouteController.getInstance(engine.context);
                bluetooth.registerReceiver();
            }
            if (bluetooth != null && bluetooth.isAvailable())
                return true;
            engine.bluetoothMode = 2;
            bluetooth.unregisterReceiver();
            bluetooth.clearListener();
            bluetooth = null;
            return false;
        } catch (Throwable ex) {
            engine.logException(2, "audioplayer.MightuseBluetooth", ex);
        }
        return false;
    }

    /**
     * Mode 5 first tries the selected playback device when it differs from the current one; if
     * that fails, the previous name is restored and the normal open runs with the same mode. Any
     * success raises instanceCounter and clears fallbackActive and audioSink.
     */
    public final boolean playOnDevice(int mode, int valueB) {
        String deviceName;
        // mode 5 first tries the selected playback device, then the default one
        if (mode == 5 && (deviceName = engine.getAudioDeviceName(1)).length() > 0 && !deviceName.equals(engine.playbackDevice)) {
            String previousDeviceName = engine.playbackDevice;
            engine.playbackDevice = deviceName;
            currentDevice2 = deviceName;
            log(5, "EVENT,try using audio playback device " + deviceName);
            boolean success;
            if ((success = openAudioPlayer(0, valueB))) {
                instanceCounter++;
                fallbackActive = false;
                audioSink = null;
                return success;
            }
            engine.playbackDevice = previousDeviceName;
            fallbackActive = true;
        }
        boolean result;
        if ((result = openAudioPlayer(mode, valueB))) {
            instanceCounter++;
            fallbackActive = false;
            audioSink = null;
        } else
            fallbackActive = true;
        return result;
    }

}
