/*
 * Gives the SIP stack's API layer two jobs: shutting the stack down, and feeding audio into
 * buffers that are played toward the remote side. stop() tears the stack down in a fixed order. It
 * flags the core, tears down the core, the call manager and the audio, resets the stack,
 * unregisters, waits, and finally drops the static SipCore references and the core itself. For
 * audio, streamSound reads an InputStream in chunks and hands each chunk to playSoundBuff.
 * playSoundBuff may decode the chunk, may copy it into a debug capture that saveDebugStream writes
 * to a WAV file, and then appends it to a line's StreamHandle buffer or to the core's global
 * buffer under core.playLock. startPlaySound only stages parameters in fields for a later playback
 * step.
 */
package com.lanmelio.mizudroid.sipstack;

import java.io.File;
import java.io.InputStream;
import java.util.List;

public final class SipStackApi {

    /**
     * Fields from audioMode through lastMessage are written together by startPlaySound; echoCancel
     * is the flag that marks those staged parameters as pending.
     */
    OwnerRef listener = null;
    boolean started = false;
    public boolean enabled3 = false;
    public String debugLabel = "";
    public String label = "";
    public String authUserName = "";
    public String callerId2 = "";
    public String authNonce3 = "";
    public SipCore core = null;
    public int defaultLine = 1;
    boolean echoCancel = false;
    int audioMode = 1;
    String lastError2 = "";
    int callType = 0;
    boolean hasWinAudioError = false;
    boolean hungUp = false;
    boolean mediaUpdateFlag3 = false;
    int activeLine = -1;
    String lastMessage = "";
    boolean autoOpen = false;
    boolean conferenceMode = false;
    /**
     * Cleared and set to null by stop(), so any later code must allow for a null list.
     */
    public List pendingCalls = null;
    int activeCid = 0;
    public String authScheme = "";
    public boolean apiReady = false;
    public CallManager callManager = null;
    WpApiServer audioSink = null;
    boolean checking = false;
    String boundSecret = "";
    PhoneMainThread audioHelper = null;
    public static boolean apiBusy2 = false;
    public static boolean resetRequested = false;
    public static boolean apiBusy = false;
    int audioState = 0;
    /**
     * stop() moves this to 9 at entry and to 10 near the end; any value of 9 or more makes a later
     * stop() return at once.
     */
    int moduleStatus = 0;
    public AudioPlayer eventSink = null;
    /**
     * Created lazily on the first chunk that playSoundBuff decodes and reused for all later
     * chunks.
     */
    TimerTask audioCodec2 = null;
    /**
     * True until playSoundBuff logs its first "playsound init" line, so that line is logged once
     * unless logLevel is 6 or higher.
     */
    boolean canSave = true;
    /**
     * Debug capture of mode-1 stream bytes; allocated once by playSoundBuff and written out by
     * saveDebugStream, with debugStreamLength as its fill count.
     */
    public byte[] certificate = null;
    public int debugStreamLength = 0;
    /**
     * Time of the last "voice playback buff" log, used to throttle those logs to one every six
     * seconds.
     */
    long lastLogTime = 0L;

    /**
     * Shuts the stack down; mode sets how much waiting and unregistering happens. Mode 0 or below
     * unregisters with 1 and waits longest, mode 1 unregisters with -1 and waits less, and mode 2
     * or above skips unregistering and most waits. Every step is wrapped in its own try, so one
     * failing part never prevents the rest of the teardown.
     */
    public final void stop (int mode) {
        try {
            // Records how far the teardown got, so each error log names the failing step.
            int stage = 0;
            try {
                stage = 1;
                // Blocks re-entry: a second call, or a call after shutdown finished, returns
                // without doing anything.
                if ( (moduleStatus >= 9) ) {
                    return;
                }
                if ( (core != null) ) {
                    if ( (core.logLevel >= 5) ) {
                        log(5, ("EVENT, DoStop " + SipCore.intToStr(mode)));
                    }
                    // The STOP command is queued before any flags change, so the core receives it
                    // while it is still running.
                    core.queueCommand(("STOP," + "api"), false);
                }
                if ( (moduleStatus < 9) ) {
                    moduleStatus = 9;
                }
                resetRequested = true;
                apiBusy = false;
                // The list is set to null even when clear() throws, because that exception is
                // swallowed.
                if ( (pendingCalls != null) ) {
                    try {
                        pendingCalls.clear();
                    } catch ( Throwable e ) {
                    }
                    pendingCalls = null;
                }
                if ( (core != null) ) {
                    stage = 2;
                    // The stop flags are set before the teardown calls below, so anything in the
                    // core that polls them sees the stop while teardown is under way.
                    core.stopRequested = true;
                    core.shutdownRequested = true;
                    core.statusTime = 0L;
                    try {
                        if ( (core.logLevel >= 3) ) {
                            log(3, ("EVENT,Applet stop " + SipCore.intToStr(mode)));
                        }
                        core.setRunning(false ,84555 ,false);
                        core.shutdown();
                        core.setEnabled(false);
                        core.resetState(false ,false ,false);
                        core.destroyStack(false ,("stack" + "destroy" + 0));
                        // counts stops that did not end cleanly, within 0..10
                        if ( (core.stoppedCleanly) ) {
                            if ( (core.failCounter > 0) ) {
                                core.failCounter--;
                            }
                        } else {
                            // The counter is capped at 10; for example, an unclean stop with
                            // failCounter already at 10 leaves it at 10.
                            if ( (core.failCounter < 10) ) {
                                core.failCounter++;
                            }
                        }
                    } catch ( Throwable e ) {
                        if ( (core != null) ) {
                            core.logError(2, ("phone" + "." + "destroy" + 0), e);
                        }
                    }
                }
                stage = 3;
                try {
                    // Two status notifications are sent. unregisterDone is reset between them so
                    // that the unregistration wait further down sees false until the call manager
                    // reports completion again.
                    if ( (callManager != null) ) {
                        stage = 4;
                        callManager.notifyStatus(4, null, -2, ("sipstack" + "terminate"), "");
                        callManager.unregisterDone = false;
                        callManager.notifyStatus(16, null, -2, "", ("s" + "top"));
                    }
                } catch ( Throwable e ) {
                    if ( (core != null) ) {
                        core.logError(2, ("phone" + "." + "destroy001"), e);
                    }
                }
                try {
                    // audioState is reset even when there is no sink to close.
                    audioState = 0;
                    if ( (audioSink != null) ) {
                        audioSink.close();
                        audioSink = null;
                    }
                } catch ( Throwable e ) {
                    if ( (core != null) ) {
                        core.logError(2, ("phone" + "." + "destroy" + 433), e);
                    }
                }
                controlRingtone(0, 17);
                try {
                    stage = 4;
                    playSound(0, "", 0, false, false, false, -1, "", false);
                    // Each SOCKS property is first set to an empty string and then to null, each
                    // in its own try, so one failure does not skip the others; the usage count is
                    // then cleared.
                    if ( (core.socksProxyUsed > 0) ) {
                        stage = 5;
                        try {
                            SipCore.setSystemProperty("socksProxyHost", "");
                        } catch ( Throwable e ) {
                        }
                        try {
                            SipCore.setSystemProperty("socksProxyPort", "");
                        } catch ( Throwable e ) {
                        }
                        try {
                            SipCore.setSystemProperty("socksProxyHost", null);
                        } catch ( Throwable e ) {
                        }
                        try {
                            SipCore.setSystemProperty("socksProxyPort", null);
                        } catch ( Throwable e ) {
                        }
                        core.socksProxyUsed = 0;
                    }
                    stage = 6;
                    core.closeSockets();
                    stage = 7;
                } catch ( Throwable e ) {
                    core.logError(2, ("phone" + "." + "destroy" + 429 + " (" + SipCore.intToStr(stage) + ")"), e);
                }
                stage = 8;
                // This sequence runs in one try: unregister all through the call manager, reset
                // the stack, unregister according to mode, then release resources. A failure skips
                // the remaining steps and logs the stage reached.
                try {
                    stage = 8001;
                    if ( (callManager != null) ) {
                        stage = 8002;
                        callManager.unregisterAll();
                    }
                    stage = 9;
                    resetStack(1);
                    if ( (mode < 2) ) {
                        stage = 10;
                        if ( (mode == 0) ) {
                            unregister(1);
                        } else {
                            unregister(-1);
                        }
                    }
                    stage = 8003;
                    core.releaseResources();
                } catch ( Throwable e ) {
                    core.logError(2, ("phone" + "." + "destroy" + 643 + " (" + SipCore.intToStr(stage) + ")"), e);
                }
                // Gives any remaining lines time to settle: 180 ms for mode 0 or below, 90 ms for
                // mode 1, 1 ms otherwise.
                if ( ((callManager != null) && (callManager.lines != null)) ) {
                    if ( (callManager.lines.size() > 0) ) {
                        try {
                            if ( (mode <= 0) ) {
                                SipCore.sleep(180L);
                            } else if ( (mode == 1) ) {
                                SipCore.sleep(90L);
                            } else {
                                SipCore.sleep(1L);
                            }
                        } catch ( Throwable e ) {
                        }
                    }
                }
                stage = 11;
                // Gives the unregistration time to go out, but only for modes below 2 and only
                // while the core is registered or has a registration time.
                if ( (mode < 2) ) {
                    try {
                        stage = 12;
                        SipCore.sleep(1L);
                        if ( (core.registered || (core.registerTime != 0L && core.unregisterOnStop)) ) {
                            if ( (mode <= 0) ) {
                                SipCore.sleep(10L);
                            } else {
                                SipCore.sleep(5L);
                            }
                        }
                        // A bounded wait for unregistration, taken only in mode 0 or below, when a
                        // timeout is configured, unregisterOnStop is set, and the call manager has
                        // not yet reported completion.
                        if ( ((mode <= 0) && (core.unregisterTimeout > 0L) && (core.unregisterOnStop) && (core.registerTime != 0L) && (callManager != null) && (!callManager.unregisterDone)) ) {
                            if ( (mode <= 0) ) {
                                SipCore.sleep(10L);
                            } else {
                                SipCore.sleep(5L);
                            }
                            // waits for the unregistration to finish, up to the configured timeout
                            for ( int k = 0; k < core.unregisterTimeout / 20L; k++ ) {
                                if ( (mode <= 0) ) {
                                    SipCore.sleep(10L);
                                } else {
                                    SipCore.sleep(2L);
                                }
                                if ( ((callManager == null) || (callManager.unregisterDone)) ) {
                                    break;
                                }
                            }
                        }
                        if ( (core.registered || (core.registerTime != 0L)) ) {
                            if ( (mode <= 0) ) {
                                SipCore.sleep(20L);
                            } else {
                                SipCore.sleep(5L);
                            }
                        }
                    } catch ( Throwable e ) {
                        if ( (core != null) ) {
                            core.logError(2, ("API_StopInner2" + ' ' + '(' + SipCore.intToStr(stage) + ')'), e);
                        }
                    }
                }
                try {
                    if ( (callManager != null) ) {
                        stage = 13;
                        // The stop flags are set on the call manager's own core as well as on the
                        // manager, then the manager is stopped unless it already reports stopped,
                        // and the stack is reset a second time.
                        callManager.stopRequested = true;
                        callManager.core.shutdownRequested = true;
                        callManager.core.stopRequested = true;
                        if ( (!callManager.stopped) ) {
                            callManager.stop();
                        }
                        resetStack(1);
                    }
                } catch ( Throwable e ) {
                    if ( (core != null) ) {
                        core.logError(2, ("API_StopInner2"), e);
                    }
                }
                unloadCachedAudioDevices();
                try {
                    // Stored credentials are wiped only when apiBusy2 is false, persistence is
                    // off, and cleanupMode is positive.
                    if ( !apiBusy2 && !SipCore.persistCredentials && (core.cleanupMode > 0) ) {
                        cleanCredentials();
                    }
                    callManager = null;
                    enabled3 = false;
                    checking = false;
                    stage = 14;
                    // Status 10 marks the teardown of the call manager and API state as complete.
                    if ( (moduleStatus < 10) ) {
                        moduleStatus = 10;
                    }
                } catch ( Throwable e ) {
                }
                try {
                    if ( ((core != null) && (core.outputBuffer != null)) ) {
                        try {
                            // Java throws IllegalMonitorStateException from notifyAll unless the
                            // caller holds that object's monitor. In that case the catch branch
                            // appends a close marker to outputBuffer under its lock instead.
                            core.outputBuffer.notifyAll();
                        } catch ( Throwable e ) {
                            synchronized ( core.outputBuffer ) {
                                core.outputBuffer.append("CLOSEDATA98222\r\n");
                            }
                        }
                    }
                } catch ( Throwable e ) {
                }
                try {
                    if ( ((core != null) && (core.monitor != null)) ) {
                        core.monitor.stop();
                        core.monitor = null;
                    }
                } catch ( Throwable e ) {
                }
                // A final delay for registered stacks: for example, a stopDelay of 600 gives 200
                // ms in mode 0 or below and 100 ms in mode 1.
                if ( ((mode < 2) && (core.stopDelay > 0) && ((core.registerTime != 0L && core.unregisterOnStop) || core.registered)) ) {
                    stage = 15;
                    if ( (mode <= 0) ) {
                        SipCore.sleep(((long) (core.stopDelay / 3)));
                    } else {
                        SipCore.sleep(((long) (core.stopDelay / 6)));
                    }
                }
                SipCore.stackStopped = true;
                boolean sleep = false;
                if ( (core != null) ) {
                    try {
                        // This is decided before the static references are cleared, because it
                        // reads core state that the later cleanup does not touch.
                        if ( ((mode < 2) && (moduleStatus < 11) && ((core.registerTime != 0L && core.unregisterOnStop) || core.registered)) ) {
                            sleep = true;
                        }
                        stage = 16;
                        log(5, ("EVENT, common " + "destroying"));
                        // temp, c and core2 all refer to the same core object.
                        SipCore temp = core;
                        SipCore c = core;
                        SipCore core2 = temp;
                        try {
                            // Each static instance field is cleared only when it points at this
                            // core, so a different active core is left untouched.
                            if ( (c == null) || (SipCore.activeInstance == c) ) {
                                SipCore.activeInstance = null;
                            }
                            if ( (c == null) || (SipCore.lastInstance == c) ) {
                                SipCore.lastInstance = null;
                            }
                            // Only when this core was the shared instance does it also lose its
                            // worker, audio device, audio session and pending SIP messages. The
                            // worker is flagged to stop rather than joined.
                            if ( (c == null) || (SipCore.sharedInstance == c) ) {
                                SipCore.sharedInstance = null;
                                if ( (core2.worker != null) ) {
                                    StackWorker sh = core2.worker;
                                    try {
                                        sh.stopRequested = true;
                                    } catch ( Throwable e ) {
                                    }
                                    core2.worker = null;
                                }
                                if ( (core2.audioDevice != null) ) {
                                    core2.audioDevice.release();
                                    core2.audioDevice = null;
                                    core2.audioDeviceOpen = false;
                                }
                                if ( (core2.audioSession != null) ) {
                                    core2.audioSession = null;
                                }
                                core2.pendingResponse = null;
                                core2.pendingRequest = null;
                                core2.pendingPacket = null;
                            }
                        } catch ( Throwable e ) {
                        }
                    } catch ( Throwable e ) {
                    }
                }
                // One more short wait when the stack was still registered, taken after the static
                // references are cleared.
                if ( (sleep) ) {
                    try {
                        stage = 17;
                        if ( (mode <= 0) ) {
                            SipCore.sleep(10L);
                        }
                        SipCore.sleep(1L);
                        if ( (mode <= 0) ) {
                            SipCore.sleep(10L);
                        } else {
                            SipCore.sleep(5L);
                        }
                    } catch ( Throwable e ) {
                    }
                }
                if ( (audioHelper != null) ) {
                    stage = 18;
                    try {
                        audioHelper.stop();
                    } catch ( Throwable e ) {
                    }
                    audioHelper = null;
                }
                // The core is dropped last so that every error log above could still use it. After
                // this, startPlaySound, streamSound and playSoundBuff return false at their null
                // check.
                core = null;
            } catch ( Throwable e ) {
                if ( (core != null) ) {
                    core.logError(2, ("DoStop" + ' ' + '(' + SipCore.intToStr(stage) + ')'), e);
                }
            }
        } catch ( Throwable e ) {
        }
    }

    /**
     * Stages playback parameters in fields and sets echoCancel, returning true when they are
     * stored. It returns false when there is no core, or when retain is requested without a
     * streaming license.
     */
    public final boolean startPlaySound (int mode, String name, boolean loop, boolean retain, int count, String text) {
        try {
            if ( (core == null) ) {
                return false;
            }
            if ( (core.logLevel >= 5) ) {
                log(5, ("EVENT" + ',' + "apicall" + ' ' + "API_" + "PlaySound" + ' ' + SipCore.intToStr(mode) + ' ' + SipCore.intToStr(count) + ' ' + name + ',' + text + ' ' + SipCore.intToStr(0) + ' ' + SipCore.boolToStr(false) + ' ' + SipCore.boolToStr(loop) + ' ' + SipCore.boolToStr(retain) + ' ' + SipCore.boolToStr(false)));
            }
            if ( (retain && SipCore.streamingLicense <= 0) ) {
                log(1, ("ERROR, " + "streaming not available with this license"));
                return false;
            }
            // If an earlier request is still pending, the method polls for up to 30 × 10 ms, about
            // 300 ms, and then overwrites the pending parameters even if the flag never cleared.
            if ( (echoCancel) ) {
                if ( (core.logLevel >= 5) ) {
                    log(5, ("EVENT,apicall " + "API_PlaySound already in progress. waiting a bit for the previous..."));
                }
                for ( int i = 0; i < 30; i++ ) {
                    SipCore.sleep(10L);
                    if ( (!echoCancel) ) {
                        break;
                    }
                }
                if ( ((echoCancel) && (core.logLevel >= 5)) ) {
                    log(5, ("WARNING,apicall " + "API_PlaySound already in progress not resolved."));
                }
            }
            audioMode = mode;
            lastError2 = name;
            callType = 0;
            hasWinAudioError = false;
            hungUp = loop;
            mediaUpdateFlag3 = retain;
            activeLine = count;
            lastMessage = text;
            autoOpen = false;
            echoCancel = true;
            return true;
        } catch ( Throwable e ) {
            core.logError(1, ("API_" + "PlaySound" + "Init"), e);
        }
        return false;
    }

    /**
     * Streams audio from an InputStream into playSoundBuff chunk by chunk, and returns true if at
     * least one chunk was accepted. The stream is not closed here.
     */
    public final boolean streamSound (int mode, int line, InputStream is) {
        int stage = 0;
        try {
            stage = 1;
            if ( (core == null) ) {
                return false;
            }
            if ( (SipCore.streamingLicense <= 0) ) {
                log(1, ("ERROR, " + "streaming not available with this license"));
                return false;
            }
            if ( (core.logLevel >= 5) ) {
                log(5, (("EVENT, API_" + "StreamSound" + "Stream" + " start: " + SipCore.intToStr(mode))
                        + " line: " + SipCore.intToStr(line)));
            }
            stage = 111;
            boolean result = false;
            // The read buffer is 1000 bytes smaller than streamBufferSize; for example, a size of
            // 9000 gives 8000-byte reads. playSoundBuff copies out of this buffer, so reusing it
            // for every read is safe.
            byte[] buff = new byte[core.streamBufferSize - 1000];
            stage = 2;
            int readed = is.read(buff);
            int fails = 0;
            int total = 0;
            stage = 301;
            // The loop ends when read returns -1, or when more than 10 zero-length reads come in a
            // row; any non-empty read resets that count.
            while ( readed != -1 ) {
                stage = 4;
                if ( readed > 0 ) {
                    stage = 303;
                    fails = 0;
                    boolean tmp = playSoundBuff(mode, line, buff, readed);
                    stage = 5;
                    // total counts every byte handed on, whether playSoundBuff accepted the chunk
                    // or not, and is used only in the closing log.
                    total += readed;
                    if ( (tmp && !result) ) {
                        result = tmp;
                    }
                    stage = 304;
                } else {
                    stage = 302;
                    fails++;
                    if ( (fails > 10) ) {
                        if ( (core.logLevel >= 5) ) {
                            log(5, ("EVENT, " + "too many failed read"));
                        }
                        break;
                    }
                }
                stage = 6;
                readed = is.read(buff);
                stage = 7;
            }
            stage = 8;
            if ( (core.logLevel >= 5) ) {
                log(5, (("EVENT, API_StreamSound" + "Stream" + " finished with: " + SipCore.boolToStr(result)) + " readed: " + SipCore.intToStr(total)));
            }
            return result;
        } catch ( Throwable e ) {
            if ( (core != null) ) {
                core.logError(3, ("API_" + "StreamSound" + "Stream" + ' ' + '(' + SipCore.intToStr(stage) + ')'), e);
            }
            return false;
        }
    }

    /**
     * Writes the captured debug stream bytes to stream.wav in core.logDir, then resets the fill
     * count so the next capture starts fresh. The capture array stays allocated. The count is
     * reset even when writing fails.
     */
    public final void saveDebugStream () {
        if ( (core.saveDebugStreams <= 0) ) {
            return;
        }
        if ( (debugStreamLength > 0) && (certificate != null) ) {
            try {
                final WavWriter wav = WavWriter.create(new File(core.logDir + "stream.wav"),
                        1, debugStreamLength, 8, 8000L);
                wav.out.write(certificate, 0, debugStreamLength);
                wav.close();
            } catch ( Throwable e ) {
                if ( (core != null) ) {
                    core.logError(3, ("SaveDebugStream" + ' ' + '(' + SipCore.intToStr(0) + ')'), e);
                }
            }
            debugStreamLength = 0;
        }
        return;
    }

    /**
     * Queues one chunk of audio for playback toward the remote side. Mode 0 clears the target
     * buffer, negative modes do nothing and return true, and positive modes append the chunk. The
     * target is a line's StreamHandle, or the core's global buffer when no suitable line is found.
     */
    public final boolean playSoundBuff (int mode, int line, byte[] buff, int len) {
        int step = 0;
        try {
            step = 1;
            if ( (core == null) ) {
                return false;
            }
            if ( (SipCore.streamingLicense <= 0) ) {
                log(1, ("ERROR, " + "streaming not available with this license"));
                return false;
            }
            // Without bytes to add, only mode 0, the clear request, may go on.
            if ( !((buff != null) && (len > 0)) && (mode != 0) ) {
                if ( (core.logLevel >= 5) ) {
                    log(5, (("EVENT, " + "playsound" + "buff" + " ret because no buffer supplied ") + SipCore.intToStr(len)));
                }
                return false;
            }
            // streamDecodeMode 1 decodes every chunk of at least 12 bytes. Any other nonzero mode
            // decodes only chunks of at most 652 bytes that pass the first-byte check. Mode 0
            // never decodes.
            step = 101;
            // packets with the RTP version 2 bits in the first byte are decoded before queueing
            if ( (buff != null) && (len >= 12) && (core.streamDecodeMode != 0)
                    && ((core.streamDecodeMode == 1) || ((len <= 652) && (((buff[0]) & 0xc0) == 128))) ) {
                step = 102;
                if ( (audioCodec2 == null) ) {
                    step = 103;
                    audioCodec2 = new TimerTask(core);
                }
                step = 104;
                int len2;
                // Decoded output can be larger than the input. A scratch array of len × 20 is used
                // unless the caller's array holds at least len × 10 bytes; for example, a 160-byte
                // packet in a 1000-byte array decodes into a 3200-byte scratch array.
                if ( (buff.length < len * 10) ) {
                    byte[] tempbuff = new byte[len * 20];
                    len2 = audioCodec2.decode(buff, len, tempbuff, 0);
                    buff = tempbuff;
                } else {
                    len2 = audioCodec2.decode(buff, len, buff, 0);
                }
                step = 105;
                if ( (canSave || core.logLevel >= 6) ) {
                    canSave = false;
                    log(5,
                            (("EVENT, " + "playsound init" + " start with decode: ") + SipCore.intToStr(mode) + " line: " + SipCore.intToStr(line) + " len: " + SipCore.intToStr(len) + " len2: " + SipCore.intToStr(len2) + " codec: " + core.codecName(audioCodec2.codec)));
                }
                // From here on, len is the decoded length, so both the capture and the append
                // below use the decoded bytes.
                len = len2;
            } else {
                step = 109;
                if ( (canSave || core.logLevel >= 6) ) {
                    canSave = false;
                    log(5,
                            (("EVENT, " + "playsound init" + " start: ") + SipCore.intToStr(mode) + " line: " + SipCore.intToStr(line) + " len: " + SipCore.intToStr(len)));
                }
            }
            // Only mode-1 chunks are captured. Once a chunk would push the total to 9000000 or
            // more, it is dropped silently; for example, 8999900 bytes plus 160 more is skipped.
            if ( (core.saveDebugStreams > 0) ) {
                if ( (mode == 1) ) {
                    if ( (buff != null) && (len > 0) ) {
                        if ( (certificate == null) ) {
                            debugStreamLength = 0;
                            certificate = new byte[9000010];
                        }
                        if ( (debugStreamLength + len < 9000000) ) {
                            System.arraycopy(buff, 0, certificate, debugStreamLength, len);
                            debugStreamLength += len;
                        }
                    }
                }
            }
            step = 7201;
            StreamHandle tempph = null;
            if ( (line != 0) && (line != -2) ) {
                tempph = callManager.getLine(((defaultLine > 0) && (line <= 0) && (line != -2) ? defaultLine : line), false);
            }
            // Falls back to whichever line is in a call when the lookup fails, or when it returns
            // a different line in state 15 or higher.
            if ( (line >= -1) && (line != 0) && ((tempph == null) || ((tempph.state >= 15) && (tempph.line != line))) ) {
                if ( (core.logLevel >= 4) ) {
                    log(4, ((("EVENT," + "No such line x" + " ") + SipCore.intToStr(line)) + ". checking " + "line in " + "call."));
                }
                tempph = callManager.getLineInCall();
            }
            // A handle whose line differs from the one requested is kept only if its state is
            // between 7 and 16, and for appends only if it is below 15. Otherwise the chunk goes
            // to the global buffer.
            if ( (tempph != null) && (tempph.line != line) && ((tempph.state < 7) || (tempph.state > 16) || ((mode > 0) && (tempph.state >= 15))) ) {
                tempph = null;
            }
            step = 3;
            if ( (mode <= 0) ) {
                step = 6806;
                // A clear request empties the buffer, resets the read position and name of the
                // handle, or of the global buffer when there is no handle.
                if ( (mode == 0) ) {
                    step = 6807;
                    if ( (tempph == null) ) {
                        if ( (core.logLevel >= 5) ) {
                            log(5,
                                    (("EVENT, " + "voice playback buff to remote" + " stopping global ") + SipCore.intToStr(core.globalPlayState) + ' ' + SipCore.intToStr(core.globalPlayLength) + ' ' + SipCore.intToStr(core.globalPlayCapacity) + ' ' + core.globalPlayName + " start: " + SipCore.intToStr(mode) + " line: " + SipCore.intToStr(line) + " len: " + SipCore.intToStr(len)));
                        }
                        core.globalPlayState = 0;
                        core.globalPlayCapacity = 0;
                        core.globalPlayLength = 0;
                        core.globalPlayPos = 0;
                        core.globalPlayBuffer = null;
                        core.globalPlayName = "";
                        return true;
                    }
                    if ( (core.logLevel >= 5) ) {
                        log(5,
                                (("EVENT, " + "voice playback buff to remote" + " stopping ep ") + SipCore.intToStr(tempph.playState) + ' ' + SipCore.intToStr(tempph.playLength) + ' ' + SipCore.intToStr(tempph.playCapacity) + ' ' + tempph.playName + " c: " + core.globalPlayName + " start: " + SipCore.intToStr(mode) + " line: " + SipCore.intToStr(line) + " len: " + SipCore.intToStr(len)));
                    }
                    tempph.playState = 0;
                    tempph.playCapacity = 0;
                    tempph.playLength = 0;
                    tempph.playPos = 0;
                    tempph.playBuffer = null;
                    tempph.playName = "";
                    return true;
                }
                return true;
            }
            step = 680101;
            // All buffer replacement and length updates happen while core.playLock is held.
            // tempflag records which path ran, for the log: append in place, fresh buffer, or
            // grown buffer.
            synchronized ( core.playLock ) {
                step = 680102;
                if ( (tempph == null) ) {
                    step = 6802;
                    int tempflag = 1;
                    int oldstr = core.globalPlayLength;
                    // A fresh buffer is started when none exists, when capacity is not positive,
                    // or when it is empty and the chunk is larger than capacity. Capacity becomes
                    // at least streamBufferSize and at least len, and the read position resets to
                    // 0.
                    if ( (core.globalPlayBuffer == null) || (core.globalPlayCapacity <= 0) || ((core.globalPlayLength <= 0) && (len > core.globalPlayCapacity)) ) {
                        step = 7202;
                        tempflag = 2;
                        if ( (core.globalPlayCapacity < core.streamBufferSize) ) {
                            core.globalPlayCapacity = core.streamBufferSize;
                        }
                        if ( (core.globalPlayCapacity < len) ) {
                            core.globalPlayCapacity = len;
                        }
                        core.globalPlayPos = 0;
                        step = 7203;
                        // The array is always 2000 bytes longer than the recorded capacity.
                        core.globalPlayBuffer = new byte[core.globalPlayCapacity + 2000];
                    } else if ( (core.globalPlayLength + len > core.globalPlayCapacity) ) {
                        step = 7204;
                        tempflag = 3;
                        byte[] b1 = new byte[core.globalPlayLength];
                        step = 7205;
                        System.arraycopy(core.globalPlayBuffer, 0, b1, 0, core.globalPlayLength);
                        step = 7206;
                        core.globalPlayCapacity = core.globalPlayLength + len;
                        if ( (core.globalPlayCapacity < core.streamBufferSize) ) {
                            core.globalPlayCapacity = core.streamBufferSize;
                        }
                        step = 7207;
                        byte[] newbuff = new byte[core.globalPlayCapacity + 2000];
                        step = 7208;
                        System.arraycopy(b1, 0, newbuff, 0, core.globalPlayLength);
                        step = 7209;
                        core.globalPlayBuffer = newbuff;
                        step = 720901;
                    }
                    step = 7210;
                    System.arraycopy(buff, 0, core.globalPlayBuffer, core.globalPlayLength, len);
                    step = 7211;
                    core.globalPlayLength += len;
                    step = 7212;
                    // At level 5 or 6 the log is written on the first call, after six seconds have
                    // passed, or for chunks over 9000 bytes; level 7 or higher logs every chunk.
                    if ( ((core.logLevel >= 5)) && ((core.logLevel >= 7) || lastLogTime == 0L || (SipCore.now() - lastLogTime) > 6000L || len > 9000) ) {
                        lastLogTime = SipCore.now();
                        log(5,
                                ((((("EVENT, voice playback buff to remote" + " starting global must: ") + SipCore.intToStr(core.globalPlayState) + " pos: ") + SipCore.intToStr(core.globalPlayPos) + ", len: ") + SipCore.intToStr(core.globalPlayLength) + ", capacity: ") + SipCore.intToStr(core.globalPlayCapacity) + ", play: ") + core.globalPlayName + " by: " + SipCore.intToStr(tempflag) + " oldsize: " + SipCore.intToStr(oldstr) + " start: " + SipCore.intToStr(mode) + " line: " + SipCore.intToStr(line) + " len: " + SipCore.intToStr(len));
                    }
                    step = 7213;
                    // Raises the play state to 2 so the queued data is picked up; states already
                    // above 2 are left as they are.
                    if ( (core.globalPlayState < 2) ) {
                        core.globalPlayState = 2;
                    }
                    step = 7214;
                } else {
                    step = 6803;
                    int tempflag = 4;
                    int oldstr = tempph.playLength;
                    // A source mode of 3 with no sources left is reset to 0 before the line's
                    // buffer is filled.
                    if ( ((core.audioSourceMode == 3) && (core.audioSourceCount <= 0)) ) {
                        core.audioSourceMode = 0;
                    }
                    step = 7215;
                    // Applies the same fresh, grow or append rules as the global buffer, this time
                    // to the line's play fields.
                    if ( (tempph.playBuffer == null) || (tempph.playCapacity <= 0) || ((tempph.playLength <= 0) && (len > tempph.playCapacity)) ) {
                        step = 7216;
                        tempflag = 5;
                        if ( (tempph.playCapacity < core.streamBufferSize) ) {
                            tempph.playCapacity = core.streamBufferSize;
                        }
                        if ( (tempph.playCapacity < len) ) {
                            tempph.playCapacity = len;
                        }
                        tempph.playPos = 0;
                        step = 7217;
                        tempph.playBuffer = new byte[tempph.playCapacity + 2000];
                        step = 7218;
                    } else if ( (tempph.playLength + len > tempph.playCapacity) ) {
                        step = 7219;
                        tempflag = 6;
                        byte[] b1 = new byte[tempph.playLength];
                        step = 7220;
                        System.arraycopy(tempph.playBuffer, 0, b1, 0, tempph.playLength);
                        step = 7221;
                        tempph.playCapacity = tempph.playLength + len;
                        if ( (tempph.playCapacity < core.streamBufferSize) ) {
                            tempph.playCapacity = core.streamBufferSize;
                        }
                        step = 7222;
                        byte[] newbuff = new byte[tempph.playCapacity + 2000];
                        step = 7223;
                        System.arraycopy(b1, 0, newbuff, 0, tempph.playLength);
                        step = 7224;
                        tempph.playBuffer = newbuff;
                        step = 722401;
                    }
                    step = 7225;
                    System.arraycopy(buff, 0, tempph.playBuffer, tempph.playLength, len);
                    step = 7226;
                    tempph.playLength += len;
                    step = 7227;
                    if ( ((core.logLevel >= 5)) && ((core.logLevel >= 7) || lastLogTime == 0L || (SipCore.now() - lastLogTime) > 6000L || len > 9000) ) {
                        lastLogTime = SipCore.now();
                        log(5,
                                ((((("EVENT, voice playback buff to remote" + " starting ep. must: ") + SipCore.intToStr(tempph.playState) + " pos: ") + SipCore.intToStr(tempph.playPos) + ", len: ") + SipCore.intToStr(tempph.playLength) + ", capacity: ") + SipCore.intToStr(tempph.playCapacity) + ", play: ") + tempph.playName + " c: " + core.globalPlayName + " by: " + SipCore.intToStr(tempflag) + " oldsize: " + SipCore.intToStr(oldstr) + " start: " + SipCore.intToStr(mode) + " line: " + SipCore.intToStr(line) + " len: " + SipCore.intToStr(len));
                    }
                    step = 7228;
                    if ( (tempph.playState < 2) ) {
                        tempph.playState = 2;
                    }
                }
                step = 5510;
            }
            return true;
        } catch ( Throwable e ) {
            // Any failure is logged with the step reached and the chunk length, and the method
            // returns false; the chunk is then not queued.
            core.logError(1, ("API_" + "StreamSound" + "Buff") + ' ' + '(' + SipCore.intToStr(step) + ' ' + SipCore.intToStr(len) + ')', e);
        }
        return false;
    }
}
