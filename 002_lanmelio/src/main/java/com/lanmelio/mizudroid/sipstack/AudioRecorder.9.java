package com.lanmelio.mizudroid.sipstack;

import android.media.AudioRecord;
import android.os.SystemClock;
import java.util.Iterator;
import java.util.List;

// Recording thread: run loop, delivery of recorded RTP to the endpoints, speex encoding,
// payload and codec changes, and opening and closing the audio line.
public final class AudioRecorder extends Thread {
    /**
     * Stopped, released and set to null by closeLineInner.
     */
    public AudioRecord audioRecord = null;

    /**
     * Calls {@link #runRecording()} in a loop until a stop condition is met,
     * then releases the recorder slots held in the engine.
     */
    @Override
    public final void run() {
        int stage = 0;
        try {
            engine.beginThread("AudioRecorder");
            // Only when the endpoint is in state 12 to 14 at thread start.
            if (endpoint != null
                && (endpoint.state2 >= 12 && endpoint.state2 < 15)) {
                overflowCount = 3;
                engine.markEvent("rec1");
            }

            stage = 1;
            initBuffers();

            stage = 2;
            lastStartTime = SystemClock.elapsedRealtime();
            lastGoodReadTime = SystemClock.elapsedRealtime();
            failCount = 0;
            logEvent(5, "EVENT, start audio recording run " + Float.toString(engine.getVolume(endpoint)));
            runStage = 1;

            if (engine.getVolume(endpoint) <= 0.0F) {
                logEvent(3, "WARNING, volumein is " + Float.toString(engine.getVolume(endpoint)));
            }

            runStage = 2;
            lastCheckTime = SystemClock.elapsedRealtime();
            lastRtpTime = 0L;

            while (!stopRequested) {
                if (engine.stopping) break;

                stage = 3;
                try {
                    if (!runRecording()) {
                        break;
                    }
                } catch (Throwable err) {
                    if (!handleRecordError(err, "ARecord_Run (" + Integer.toString(stage) + ")")) {
                        break;
                    }
                }
            }

            logEvent(5, "EVENT, thread terminated");

        } catch (Throwable err) {
            // When an error follows another engine error within 500 ms and has a message, only a
            // short event is logged, so a burst does not fill the log with stack traces.
            if (engine.lastErrorTime != 0L && SystemClock.elapsedRealtime() - engine.lastErrorTime < 500L && err.getMessage() != null) {
                this.logEvent(4, "EVENT, on audiorecorder.run (" + Integer.toString(stage) + ") " + err.getMessage()); // minimális naplózás
            } else {
                engine.log(2, "audiorecorder.run (" + Integer.toString(stage) + ")", err);
            }
        }
        // finished is set even when run ended by an exception.
        finished = true;
        try {
            // In recording mode 3 and above, a slot is cleared only if this instance still holds
            // it, so another recorder's slot is left alone.
            if (engine.recordingMode == 3 || engine.recordingMode > 3) {
                if (this == engine.primaryRecorder) {
                    engine.primaryRecorder = null;
                }
            }
            if (engine.recordingMode == 3 || engine.recordingMode > 3) {
                if (this == engine.secondaryRecorder) {
                    engine.secondaryRecorder = null;
                }
            }
            // If the loop ended for another reason, such as runRecording returning false or too
            // many errors, the line is left open.
            if (stopRequested || engine.closed || engine.stopping) {
                closeLine(true);
            }
        } catch (Throwable err) {
        }

        stopRequested = true;
        echoCancel = false;
    }

    /**
     * Counts and logs an error of the recording loop.
     *
     * @return false if the loop should stop
     */
    public final boolean handleRecordError(Throwable err, String msg) {
        try {
            // aecMode counts every error of this instance and is not reset here. From the 3rd
            // error, a float-buffer message sets audioError -27; from the 5th, any error sets -28;
            // the 7th stops the loop.
            aecMode++;
            String errMsg = err.getMessage();
            if (errMsg == null) errMsg = "";

            if (aecMode > 2 && errMsg.indexOf("nsufficient float buffer to convert the sampl") >= 0)
                engine.audioError = -27;

            if (aecMode > 4)
                engine.audioError = -28;

            if (engine.lastErrorTime != 0L && SystemClock.elapsedRealtime() - engine.lastErrorTime < 500L && err.getMessage() != null) {
                this.logEvent(4, "EVENT, on audiorecorder.innerrunxa (" + Integer.toString(stage2) + " " + Integer.toString(runStage) + ") " + msg + " " + err.getMessage()); // minimális naplózás
            } else {
                engine.log(2, "audiorecorder.innerrunxb (" + Integer.toString(stage2) + " " + Integer.toString(runStage) + ") " + msg, err);
            }

            if (aecMode > 6) return false;

            // stop only if another error was reported within the last 500 ms
            if (engine.lastErrorTime == 0L) return true;

            // If the clock is below lastErrorTime, the gap is negative and is treated as not
            // recent.
            if (SystemClock.elapsedRealtime() - engine.lastErrorTime < 0L) return true;

            if (SystemClock.elapsedRealtime() - engine.lastErrorTime < 500L) return false;

            return true;
        } catch (Throwable err2) {
        }

        // An exception inside this handler keeps the loop running.
        return true;
    }

    // =========================================================================
    // Audio processing and codec helper methods
    // =========================================================================

    /**
     * Delivers a recorded packet to the connected endpoints (possibly multiple in conference mode).
     *
     * @param akt            packet data
     * @param akt_len        number of bytes to deliver
     * @param send_clock_val value passed on to the peer; also the offset of the monitor tag
     * @param sid            passed on to the peer
     * @return true if at least one peer accepted the packet
     */
    public final boolean deliverPacket(byte akt[], int akt_len, int send_clock_val, boolean sid) {
        boolean sent = false;
        int stage = 1;
        try {
            // Outside conference mode, before mediaState 4, an endpoint in state 7 to 11 gets
            // nothing sent, yet true is returned as if the packet had been accepted.
            if (engine.mediaState < 4 && engine.recordingMode < 3) {
                if (endpoint != null && (endpoint.state2 < 12 && endpoint.state2 >= 7)) {
                    return true;
                }
            }

            stage = 10;
            // The tag is written into akt itself, starting at offset send_clock_val, so the
            // caller's buffer must have room for it there. With sequenceNumber 5 and
            // elapsedRealtime 123456, the bytes of "5,123456," are copied over
            // akt[send_clock_val..send_clock_val+8].
            if (engine.monitorLevel > 0 && endpoint != null && endpoint.direction == 1 && endpoint.state2 >= 13 && akt_len > 0 && send_clock_val > 0) {
                // tag the payload with a counter and the current time for monitoring
                stage = 11;
                ++sequenceNumber;
                String ujtxt = Integer.toString(sequenceNumber);
                ujtxt += ",";
                ujtxt += Long.toString(SystemClock.elapsedRealtime());
                ujtxt += ",";
                byte[] ujbuf = AudioEngine.toBytes(ujtxt);
                System.arraycopy(ujbuf, 0, akt, send_clock_val, ujbuf.length);
            }

            packetCount++;

            // decodedBuffer is reused across calls and never shrinks. A 200-byte packet allocates
            // 3600 bytes (allocSize), while a 4000-byte packet allocates 4000.
            if (decodedBuffer == null || decodedBuffer.length < akt_len) {
                stage = 12;
                decodedBuffer = new byte[(akt_len >= allocSize ? akt_len : allocSize)];
            }

            boolean recvpfound = false;
            // In conference mode the audio is sent to all peers in the list
            if (engine.recordingMode >= 3) {
                stage = 13;
                sent = false;
                Iterator iterator = endpoints.iterator();
                stage = 14;
                while (iterator.hasNext()) {
                    stage = 141;
                    PeerInfo recvpeer = (PeerInfo) iterator.next();
                    stage = 142;

                    if (recvpeer == endpoint) recvpfound = true;

                    // Only peers with state2 from 11 to 14 receive audio.
                    if (recvpeer == null) continue;
                    if (recvpeer.state2 >= 15) continue;
                    if (recvpeer.state2 < 11) continue;

                    // Before mediaState 3, peers still in state 11 get no early media.
                    if (engine.mediaState < 3 && recvpeer.state2 < 12) {
                        if (engine.logLevel >= 9)
                            logEvent(9, "EVENT, recorded early media a " + Integer.toString(engine.mediaState) + " " + Integer.toString(recvpeer.state2));
                        continue;
                    }

                    // The buffer is refilled from akt before each peer, so changes one peer makes
                    // to it do not reach the next.
                    stage = 143;
                    System.arraycopy(akt, 0, decodedBuffer, 0, akt_len);
                    stage = 144;
                    if (recvpeer.receiveRtp(engine.getLocalAddress(), 3, decodedBuffer, akt_len, send_clock_val, null, sid)) sent = true;
                }
            }

            // the own endpoint is served here unless the loop above already did
            if (!recvpfound) {
                stage = 14;
                if (endpoint == null) return sent;
                if (endpoint.state2 >= 15) return sent;
                if (endpoint.state2 < 11) return sent;
                if (engine.mediaState < 3 && endpoint.state2 < 12) {
                    if (engine.logLevel >= 9)
                        logEvent(9, "EVENT, recorded early media c " + Integer.toString(engine.mediaState) + " " + Integer.toString(endpoint.state2));
                    return sent;
                }

                stage = 15;
                System.arraycopy(akt, 0, decodedBuffer, 0, akt_len);
                if (endpoint.receiveRtp(engine.getLocalAddress(), 3, decodedBuffer, akt_len, send_clock_val, null, sid)) return true;
            }
        } catch (Throwable err) {
            // After an exception, the result is whatever peers accepted before it.
            this.engine.log(3, "audiorecorder.RTPReceive " + Integer.toString(stage), err);
        }

        return sent;
    }

    /**
     * Encodes PCM samples using the Speex codec.
     * Input longer than one frame is fed in frame-sized pieces when several frames go in a packet.
     *
     * @param speexEncoder Speex encoder instance
     * @param bytesIn      input PCM data
     * @param shortsIn     number of bytes to encode
     * @param frameOut     buffer for the encoded data
     * @return the number of encoded bytes written into frameOut, 0 on error
     */
    public final int encodeSpeex(org.xiph.speex.z speexEncoder, byte[] bytesIn, int shortsIn, byte[] frameOut) {
        int stage = 1;
        try {
            // The input is split only when several frames go in a packet. With shortsIn 640 and
            // frameSize 320, frames at offsets 0 and 320 are fed, then a single call collects the
            // encoded packet.
            if (channels >= 2 && shortsIn > frameSize) {
                for (int ix = 0; ix < shortsIn; ix += frameSize) {
                    stage = 6;
                    speexEncoder.a(bytesIn, ix, frameSize);
                }
                stage = 8;
                return speexEncoder.a(frameOut);
            } else {
                stage = 2;
                speexEncoder.a(bytesIn, 0, shortsIn);
                stage = 3;
                return speexEncoder.a(frameOut);
            }
        } catch (Throwable err) {
            this.engine.log(3, "audiorecorder.SpeexEncode (" + Integer.toString(stage) + ")", err);
        }
        return 0;
    }

    /**
     * Advances the endpoint's send timestamp by one packet (bitsPerPacket once the codec is set,
     * else one 160-sample frame) and records the current time.
     */
    public final void advanceStreamTime() {
        if (endpoint == null) return;

        int samples = bitsPerPacket;
        if (codecChanged) {
            endpoint.lastSendTime3 += (long) samples;
        } else {
            endpoint.lastSendTime3 += 160L;
        }

        endpoint.lastRecvTime3 = SystemClock.elapsedRealtime();
    }

    /**
     * Sets the RTP payload type for outgoing packets.
     * If the line is open and the payload changed, switches sample rate or codec to match.
     *
     * @param payload new payload type
     * @param sid     apply the change even if the payload type is unchanged
     */
    public final void setPayload(int payload, boolean sid) {
        // Payload types outside 0 to 129 are ignored, and paused is left unchanged.
        if (payload < 0 || payload >= 130) return;

        // paused is set for every accepted call, even when nothing changes, and is not cleared
        // here.
        this.paused = true;

        try {
            if (this.payloadType != payload || sid) {
                logEvent(4, "EVENT,audio recorder change payload from " + Integer.toString(this.payloadType) + " to " + Integer.toString(payload));
                this.payloadType = payload;

                boolean changerate = false;
                // A rate switch is considered only while the line is open (forceSend), no open is
                // running, and more than one endpoint is active.
                if (forceSend && !openInProgress && engine.isEndpointActive(endpoint) && engine.activeCount > 1) {
                    float newrate = this.engine.rateForPayload(this.payloadType, false);
                    if (channelCount2 <= 0) newrate = 8000.0F;
                    if (!engine.sameRate(this.sampleRate, newrate)) {
                        logEvent(4, "EVENT,audio recorder change sample with reopen rate from " + Float.toString(this.sampleRate) + " to " + Float.toString(newrate));
                        // When the rate differs, the codec switch below is skipped. inCall marks
                        // that the line needs reopening.
                        changerate = true;
                        inCall = true;
                    }
                }

                if (!changerate && forceSend && !openInProgress && engine.activeCount > 1) {
                    int newcodec = this.engine.codecForPayload(this.payloadType, true);
                    if (newcodec != this.codec) {
                        logEvent(4, "EVENT,audio recorder change codec to " + engine.describeCodec(this.codec, 0) + " to " + engine.describeCodec(newcodec, 0));
                        this.codec = newcodec;

                        // The configured frame count is used only when it is a multiple of 160 and
                        // the configured payload maps to this codec. With frameSamplesCfg 480 and
                        // frameSize 160, channels becomes 3; a result outside 1 to 6 falls back to
                        // the codec default.
                        if (engine.configRate > 0
                                && engine.frameSamplesCfg > 0
                                && engine.codecForPayload(engine.configPayload, false) == this.codec
                                && (engine.frameSamplesCfg % 160) == 0) {
                            this.channels = 0;
                            this.frameSize = engine.frameSizeFor(this.codec);
                            if ((engine.frameSamplesCfg % this.frameSize) == 0)
                                this.channels = engine.frameSamplesCfg / this.frameSize;
                            if (this.channels < 1 || this.channels > 6)
                                this.channels = engine.channelsForCodec(this.codec);
                        } else {
                            this.frameSize = engine.frameSizeFor(this.codec);
                            this.channels = engine.channelsForCodec(this.codec);
                        }
                        this.channelCount = engine.channelCountFor(this.codec);
                        this.bytesPerFrame = engine.bytesPerFrameFor(this.codec);
                        // Interval and packet size scale with channels. For example, 2 frames of
                        // 20 ms give 40 ms.
                        this.frameIntervalMs = channels * engine.frameIntervalFor(this.codec);
                        this.bitsPerPacket = channels * 8 * engine.bitsFor(this.codec);

                        codecChanged = true;

                        // A configured maxPacketBytes of 10 or more overrides the packet size. For
                        // example, 60 bytes with bitsFor 20 give 480 bits and 3 channels; out of
                        // range falls back to the codec default, then to 2.
                        if (engine.maxPacketBytes >= 10 && codec > -109) {
                            bitsPerPacket = engine.maxPacketBytes * 8;

                            channels = engine.maxPacketBytes / engine.bitsFor(codec);
                            if (channels < 1 || channels > 6) {
                                channels = engine.channelsForCodec(codec);
                                if (channels < 1 || channels > 6)
                                    channels = 2;
                            }
                            frameIntervalMs = channels * engine.frameIntervalFor(codec);
                        }
                    }
                }
            }
        } catch (Throwable err) {
            this.engine.log(3, "audiorecorder.SetPayload ", err);
        }
    }

    /**
     * Progress marker of openWithFallback, logged by handleRecordError.
     */
    public volatile int stage2 = 0;

    public static int errorCount3 = 0;

    /**
     * Stops and releases the AudioRecord of this instance.
     */
    public final void closeLineInner() {
        try {
            if (audioRecord != null) {
                logEvent(5, "EVENT,audiorecorder closeline");
                try {
                    audioRecord.stop();
                } catch (Throwable err2) {
                }
                try {
                    // The decrement comes before release(), so it is taken even if release throws.
                    // stop() and release() each have their own try, so a failing stop still lets
                    // release run.
                    --errorCount3;
                    audioRecord.release();
                } catch (Throwable err2) {
                }
                audioRecord = null;
            }
            // forceSend is cleared even when no AudioRecord was held, and this disables the rate
            // and codec switching in setPayload.
            forceSend = false;
        } catch (Throwable err) {
            this.engine.log(2, "audiorecorder.CloseLineInner", err);
        }
        lastCheckTime2 = 0L;
    }

    /**
     * Opens the recorder, first trying the alternative recording device when mode is 5.
     * Depending on the engine's open mode the line is opened directly or the request is
     * handed to the thread and awaited for up to 10 seconds.
     *
     * @return true if the recorder was opened
     */
    public final boolean openWithFallback(PeerInfo peer, int mode, int minLevel, int errorCode) {
        boolean reset = false;
        boolean flag = false;
        int openState;
        try {
            stage2 = 309401;
            codecName = engine.audioDeviceName;
            if (mode == 5) {
                stage2 = 309402;
                String device = engine.getRecordDevice(0);
                if (device.length() > 0 && !device.equals(engine.audioDeviceName)) {
                    stage2 = 309403;
                    String previousDevice = engine.audioDeviceName;
                    engine.audioDeviceName = device;
                    logEvent(5, "EVENT,try using audio recording device " + device);
                    currentDevice = device;
                    stage2 = 309404;
                    // Recursion with mode 0 goes only one level deep. If it fails, the device name
                    // is restored and the open below is retried on the previous device with the
                    // original mode.
                    boolean opened = openWithFallback(peer, 0, minLevel, errorCode);
                    stage2 = 309405;
                    if (opened) {
                        return opened;
                    }
                    engine.audioDeviceName = previousDevice;
                    currentDevice = previousDevice;
                }
            }
            stage2 = 3094016;
            int openMode = engine.recordOpenMode;
            // Open modes other than 1 and 3 open the line on the calling thread. openInProgress
            // stays true meanwhile, so setPayload does not switch rate or codec during the open.
            if (openMode != 1 && openMode != 3) {
                openInProgress = true;
                stage2 = 309409;
                boolean opened = openRecorder(peer, false, mode, false, minLevel);
                stage2 = 309410;
                if (opened) {
                    // Paired with the decrement in closeLineInner, this static count spans all
                    // recorder instances.
                    errorCount3++;
                    dtxEnabled = false;
                    fallbackRecorder = null;
                } else {
                    dtxEnabled = true;
                }
                openInProgress = false;
                return opened;
            }
            stage2 = 309407;
            SystemClock.elapsedRealtime();
            // hand the open request to the recording thread and wait for its result
            pendingEndpoint = peer;
            needsReset = reset;
            this.pendingIntA = mode;
            pendingBool = flag;
            this.minLevel = minLevel;
            this.errorCode = errorCode;
            // jitterDepth is set to 1 only after all request fields above are written, so the
            // request is complete once it is marked pending.
            this.jitterDepth = 1;
            stage2 = 309408;
            // The wait is 200 polls of 50 ms, at most 10 seconds. It ends early when the engine
            // closes or stops, or when jitterDepth goes above 2. Only the value 3 counts as
            // success; any other value returns false.
            int waitCount = 200;
            for (int i = 0; i < waitCount; i++) {
                AudioEngine.sleepMs(50L);
                if (engine.closed || (engine.stopping || this.jitterDepth > 2)) {
                    break;
                }
            }
            openState = this.jitterDepth;
        } catch (Throwable err) {
            engine.log(3, "audiorecorder.OpenExExEx", err);
            openInProgress = false;
            return false;
        }
        if (openState == 3) {
            return true;
        }
        openInProgress = false;
        return false;
    }

    /** Stop request flag. */
    public volatile boolean stopRequested = false;

    // Speex specific fields
    public org.xiph.speex.z speexEncoder2 = null;

    // GSM codec instance
    public gsmnative gsmCodec = null;

    // Current RTP payload type
    public int payloadType = 0;

    public int sequence = 0;

    // Sample rate in Hz (e.g. 8000 or 16000)
    public float sampleRate = 8000.0F;

    public int channelCount2 = 1;

    public AudioEngine engine = null;
    public int codec = -101;
    public int channels = 1;
    public int frameSize = 320;
    public int channelCount = 1;
    public int bytesPerFrame = 80;
    public int bitsPerPacket = 240;
    public boolean codecChanged = false;
    public int frameIntervalMs = 20; // frame interval in ms
    public int sequenceNumber = 0; // counter written into monitored payloads
    public boolean paused = false;
    public PeerInfo endpoint = null; // target endpoint
    public List endpoints = null; // peers served in conference mode
    public boolean finished = false; // set to true when run() leaves its main loop
    public boolean forceSend = false; // cleared when the line is closed
    public FallbackRecorder fallbackRecorder = null; // cleared after a successful direct open
    public long lastCheckTime2 = 0L;
    public boolean inCall = false; // set when a sample rate change needs the line reopened
    public int dtmfRetries = 0;
    public boolean openInProgress = false; // true while the line is being opened
    public String codecName = ""; // recording device name when the last open started
    public String currentDevice = ""; // device name currently being opened
    public boolean dtxEnabled = false; // true when the last direct open failed
    public int jitterDepth = 0; // state of a pending open request; 3 when it succeeded
    public PeerInfo pendingEndpoint = null;
    public boolean needsReset = false;
    public int pendingIntA = 0;
    public boolean pendingBool = false;
    public int minLevel = 999;
    public int errorCode = 999;
    public boolean echoCancel = false;
    public long lastGoodReadTime = 0L;
    public int failCount = 0;
    public int overflowCount = 0;
    public int runStage = 0; // progress marker of run(), logged with errors

    public long lastStartTime = 0L; // set when the recording run starts
    public long packetCount = 0L; // packets passed to deliverPacket
    public int allocSize = 3600;
    public byte[] decodedBuffer = null; // copy of the packet handed to each peer
    public long lastCheckTime = 0L;
    public long lastRtpTime = 0L;
    public boolean enabled = true;
    public int aecMode = 0; // number of errors seen by handleRecordError

    public long lastErrorTs = 0L;
    public int extraCount = 0;

    public int channels2 = 2;
    public byte[] scratch = new byte[4];
}
