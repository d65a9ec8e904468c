/*
 * Turns captured microphone PCM frames into outgoing call audio. preprocessExtern either handles a
 * frame inline through preprocessIntern or copies it to an AudioQueue worker. preprocessIntern may
 * swap the frame for queued playback audio, blank it or hand it to the conference path. It may
 * also suppress it during silence, run echo cancellation, cache short frames, scale the volume and
 * inject inband DTMF tones. Finished frames go to deliverPacket when mixing, or to sendAudioFrame
 * and queuePcm otherwise. Playback and echo-canceller state on the engine and endpoint is shared
 * with other threads and guarded by engine.playLock and engine.aecLock.
 */
package com.lanmelio.mizudroid.sipstack;

import java.util.List;

import com.lanmelio.mizudroid.opuspack.OpusCodec;

final public class AudioRecorder extends Thread
{

    /**
     * Together with dtmfRetries > 0, this decides whether a processed frame is actually delivered
     * in the DTMF and mixing paths; otherwise those paths return true without sending.
     */
    public boolean forceSend = false;
    /**
     * The endpoint whose call this recorder feeds; it may be null, and releaseEndpoint is tried
     * when it is null and three or more lines are active.
     */
    public SipEndpoint endpoint = null;
    public List endpoints = null;
    /**
     * Volatile so that a stop set from another thread is seen; preprocessIntern checks it on entry
     * and again just before queuePcm.
     */
    public volatile boolean stopRequested = false;
    public org.xiph.speex.z speexEncoder2 = null;
    public OpusCodec opusDecoder = null;
    public OpusCodec opusCodec = null;
    public gsmnative gsmCodec = null;
    public GsmCodec audioBuffer = null;
    /**
     * Payload type in use; the mixing path switches it away from wideband Speex and Opus values to
     * narrowband ones.
     */
    public int payloadType = 0;
    /**
     * Progress counter for the current inband DTMF digit: frames stay silent while it is below 45,
     * carry the tone from 45 on, and the digit ends once it reaches 195.
     */
    public int sequence = 0;
    /**
     * Pending DTMF characters; the first character is worked on, and a comma, semicolon or blank
     * stands for a pause.
     */
    public String dtmfQueue = "";
    /**
     * Tone generator for the digit now playing; created on the first tone frame and set back to
     * null when the digit ends.
     */
    public DtmfTone dtmfGen = null;
    /**
     * Time in ms until which a DTMF pause lasts; 0 means no wait is pending.
     */
    public long dtmfNextTime = 0L;
    /**
     * Compared with 9000 and 18000 to pick the resampling branch; the mixing path forces it to
     * 8000 and reopens.
     */
    public float sampleRate = 8000.0F;
    public SipEngine engine = null;
    /**
     * Codec id, reassigned through engine.codecFor or set to -109 when the mixing path drops to
     * narrowband Opus.
     */
    public int codec = -101;
    public int channels = 1;
    /**
     * Multiplied by channels to give the frame length passed to the echo canceller's init.
     */
    public int frameSize = 320;
    /**
     * Minimum frame length in bytes; shorter input is cached in pcmBuffer until enough has
     * gathered.
     */
    public int bytesPerFrame = 80;
    /**
     * Count of bytes cached in pcmBuffer; they are prepended to the next frame and the count is
     * reset to 0.
     */
    public int bytesSent = 0;
    /**
     * Cache for short frames, allocated lazily with allocSize bytes.
     */
    public byte[] pcmBuffer = null;
    /**
     * Time of the last delivered packet, used by the keep-alive check in the mixing path.
     */
    public long lastPacketTime = 0L;
    /**
     * Silence suppression only starts once this exceeds 20.
     */
    public int frameCount = 0;
    /**
     * Recomputed on every long-enough frame from engine.computeGain, then scaled for echo
     * suppression before it is applied to the samples.
     */
    public float gain = 1.0F;
    /**
     * Records whether the fast suppression branch is active, so the log line and registerChange
     * happen only on transitions.
     */
    public boolean aecFastSuppress = false;
    /**
     * In the shown code this is a one-shot flag that logs the first inband DTMF packet.
     */
    public boolean agcEnabled = true;
    /**
     * Lazily allocated 10000-byte output buffer for resampling the copy sent to sendAudioFrame.
     */
    public byte[] pcmBuffer2 = null;
    /**
     * Created lazily; isAllowed gates entry into fast suppression and each switch in or out calls
     * registerChange.
     */
    public ChangeLimiter packetQueue = null;
    public long nowTicks = 0L;
    public long nowMs = 0L;
    /**
     * When set, the next frame triggers reopen(3) instead of being processed, and the flag is
     * cleared.
     */
    public boolean inCall = false;
    public int runCount = 0;
    /**
     * A value above 0 allows sending like forceSend; 3 or more disables the VAD and echo-canceller
     * stages.
     */
    public int dtmfRetries = 0;
    /**
     * Progress marker updated through preprocessIntern; like the local step it tracks how far a
     * call got.
     */
    public int stage = 0;
    /**
     * Capacity of pcmBuffer in bytes.
     */
    public int allocSize = 3600;
    /**
     * Passed with sampleRate to engine.samplesFor to get how far sequence advances per DTMF frame.
     */
    public int dtmfPacketSamples = 640;
    /**
     * Reset to 0 together with nextCheckTime whenever playback to the remote finishes.
     */
    public long paceBase = 0L;
    public long nextCheckTime = 0L;
    /**
     * Cached result of engine.getRecQueueMode; -1 means it has not been fetched yet.
     */
    public int audioQueueMode = -1;
    /**
     * One-shot flag so each of the wait, reopen and suppress messages is logged only once, when
     * this flag is first cleared.
     */
    public boolean enabled = true;
    /**
     * One-shot flag so the short-frame caching message is logged once.
     */
    public boolean dropFrames = true;
    public int errorCount = 0;
    public int warningCount = 0;
    /**
     * Start time of the current silence-suppression window, or 0 when no window is open.
     */
    public long lastErrorTs = 0L;
    public int readCount = 0;
    public int skipCount = 0;
    public byte[] intBuffer = new byte[4];
    public byte[] intBuffer2 = new byte[4];
    /**
     * Worker queue that processes frames off the caller's thread; created on demand when
     * engine.recMode is above 0.
     */
    public AudioQueue audioQueue = null;


    /**
     * Entry point for a captured frame of l bytes: returns true when it was handled, skipped or
     * queued, and false on an exception or when no queue path applies.
     */
    public final boolean preprocessExtern(byte[] b, int l)
    {
        // step records how far the method got, so the error log shows where an exception was
        // thrown.
        int step = 1;
        try
        {
            // Empty or null input is treated as handled, so the caller carries on.
            if (l < 1 || b == null) return true;
            if (engine.silenced) return true;
            step = 11;

            // With no queue and recMode 0 or below, the frame is processed inline on the caller's
            // thread.
            if (audioQueue == null && engine.recMode <= 0)
            {
                step = 12;
                return preprocessIntern(b, l);
            }

            if (audioQueue == null && engine.recMode == 1)
            {
                step = 12;
                // For recMode 1 the queue mode is fetched once and cached; modes below 2 stay
                // inline and no queue is created.
                if (audioQueueMode < 0) audioQueueMode = engine.getRecQueueMode();
                if (audioQueueMode < 2) return preprocessIntern(b, l);
            }
            step = 2;

            if (audioQueue == null && engine.recMode > 0)
            {
                step = 3;

                // The queue is built and started once, on the first frame that needs it; later
                // frames reuse it.
                audioQueue = new AudioQueue(null, this, 2);
                step = 31;
                audioQueue.start();
                step = 32;
            }

            if (audioQueue != null)
            {
                step = 4;

                // The data is copied into a new array with 64 spare bytes, so the queued item does
                // not share the caller's buffer.
                AudioQueueItem aqi = new AudioQueueItem();
                step = 41;
                aqi.endpoint = endpoint;
                step = 42;
                aqi.length = l;
                step = 43;
                aqi.data = new byte[l + 64];
                step = 5;
                System.arraycopy(b, 0, aqi.data, 0, l);
                step = 6;
                audioQueue.add(aqi);
                return true;
            }
            if (engine.logLevel >= 5) logEvent(5, "WARNING, no audio rec queue1");
        }
        catch (Throwable t)
        {
            // Any exception is logged with the step reached and the method returns false.
            engine.logError(3, new StringBuilder("audioplayer.ARecord_PreprocessExtern (").append(SipEngine.fmt(step)).append(")").toString(), t);
        }
        return false;
    }

    /**
     * Processes one frame of l bytes of 16-bit PCM in b, in place. The stages run in order:
     * playback substitution, endpoint and conference checks, reopen, silence suppression, echo
     * cancellation, caching, gain, DTMF, then delivery. True means the frame was consumed or
     * deliberately skipped; false means a stop or a failed queuePcm.
     */
    public final boolean preprocessIntern(byte[] b, int l)
    {
        int step = 0;
        try
        {
            if (stopRequested) return false;

            step = 5;
            // While engine-wide playback is active (playState above 1 with data left), the mic
            // frame is replaced by bytes from engine.playBuffer under playLock.
            if (engine.playBuffer != null && engine.playState > 1 && engine.playLength > 0)
            {
                synchronized (engine.playLock)
                {
                    if (engine.playPos + l < engine.playLength)
                    {
                        if (engine.traceLevel >= 9)
                            logEvent(9, new StringBuilder("EVENT, voice playback to remote on line main (").append(SipEngine.fmt(engine.playState)).append(" ").append(SipEngine.fmt(engine.playPos)).append(" ").append(SipEngine.fmt(l)).append(" ").append(SipEngine.fmt(engine.playLength)).append(")").toString());

                        // Wideband capture with playMode 0 reads l/2 source bytes. playPos then
                        // advances by half the length resample returns, so a returned 640 moves it
                        // by 320.
                        if (engine.playMode == 0 && sampleRate > 9000 && sampleRate <18000)
                        {
                            l = engine.resample(engine.playBuffer, engine.playPos, l/2, b, false);
                            engine.playPos += l/2;
                        }
                        else if (engine.playMode == 1 && sampleRate < 9000)
                        {
                            // Narrowband capture with playMode 1 reads l*2 source bytes, and
                            // playPos advances by twice the returned length.
                            l = engine.resample(engine.playBuffer, engine.playPos, l*2, b, true);
                            engine.playPos += l*2;
                        }
                        else
                        {
                            System.arraycopy(engine.playBuffer, engine.playPos, b, 0, l);
                            engine.playPos += l;
                        }
                        if( engine.realtimeMode>0 && engine.playPos + l > engine.playLength && engine.playPos + 320 > engine.playLength && engine.playLength-9000 > engine.playPos)
                        {
                            int tmp = l;
                            if (tmp < 160) tmp = 160;
                            if (tmp > 320) tmp = 320;
                            if (engine.traceLevel >= 5) logEvent(5,"EVENT, realtime voice playback followup "+SipEngine.fmt(tmp)+" bytes");
                            engine.playPos += tmp;
                        }
                    }
                    else
                    {
                        // Too little data is left for a full frame, so playback counts as
                        // finished: a PLAYREADY status is sent (210 with the call ids, 211 when
                        // there is no endpoint) and the position state is cleared.
                        if (engine.traceLevel >= 5)
                        {
                            logEvent(5, new StringBuilder("EVENT, voice playback to remote finished. must: ").append(SipEngine.fmt(engine.playState)).append(
                                    ", pos: ").append(SipEngine.fmt(engine.playPos)).append(", count: ").append(SipEngine.fmt(l)).append(
                                    ", length: ").append(SipEngine.fmt(engine.playLength)).append(", capacity: ").append(SipEngine.fmt(engine.playCapacity)).toString());
                        }
                        if (endpoint != null)
                            engine.sendStatus(new StringBuilder("PLAYREADY,").append(SipEngine.fmt(endpoint.callId4)).append(",").append(endpoint.callId8).toString(), 210);
                        else
                            engine.sendStatus("PLAYREADY,null,global", 211);
                        // Only playState 3 is reset to 0; other states stay as they are while
                        // length and position are cleared.
                        if (engine.playState == 3) engine.playState = 0;
                        engine.playLength = 0;
                        engine.playPos = 0;
                        paceBase = 0;
                        nextCheckTime = 0;
                    }
                }
            }
            else if (endpoint != null && endpoint.playBuf != null && endpoint.encoderType > 1 && endpoint.pstnDetectCount > 0)
            {
                synchronized (engine.playLock)
                {
                    if (endpoint.videoFlag + l < endpoint.pstnDetectCount && endpoint.state2 < 15)
                    {
                        if (engine.traceLevel >= 9)
                            logEndpointEvent(9, new StringBuilder("EVENT, voice playback to remote on line: ").append(SipEngine.fmt(endpoint.callId4)).append(" (").append(
                                    SipEngine.fmt(engine.playState)).append(" ").append(SipEngine.fmt(engine.playPos)).append(" ").append(SipEngine.fmt(l)).append(
                                    " ").append(SipEngine.fmt(engine.playLength)).append(")").toString());

                        if (engine.playMode == 0 && sampleRate > 9000 && sampleRate <18000)
                        {
                            l = engine.resample(endpoint.playBuf, endpoint.videoFlag, l/2, b, false);
                            endpoint.videoFlag += l/2;
                        }
                        else if (engine.playMode == 1 && sampleRate < 9000)
                        {
                            l = engine.resample(endpoint.playBuf, endpoint.videoFlag, l*2, b, true);
                            endpoint.videoFlag += l*2;
                        }
                        else
                        {
                            System.arraycopy(endpoint.playBuf, endpoint.videoFlag, b, 0, l);
                            endpoint.videoFlag += l;
                        }
                        if( engine.realtimeMode > 0 && endpoint.videoFlag + l > endpoint.pstnDetectCount && endpoint.videoFlag + 320 > endpoint.pstnDetectCount && endpoint.pstnDetectCount-9000 > endpoint.videoFlag)
                        {
                            int tmp = l;
                            if (tmp < 160) tmp = 160;
                            if (tmp > 320) tmp = 320;
                            if (engine.traceLevel >= 5) logEndpointEvent(5,"EVENT, realtime voice playback ep followup "+SipEngine.fmt(tmp)+" bytes");
                            endpoint.videoFlag += tmp;
                        }
                    }
                    else
                    {
                        logEndpointEvent(5, new StringBuilder("EVENT, voice playback to remote finished from ep. must: ").append(SipEngine.fmt(
                                endpoint.encoderType)).append(", pos: ").append(SipEngine.fmt(endpoint.videoFlag)).append(", count: ").append(SipEngine.fmt(
                                l)).append(", length: ").append(SipEngine.fmt(endpoint.pstnDetectCount)).append(", capacity: ").append(SipEngine.fmt(
                                endpoint.mixMode)).toString());
                        // The endpoint case always reports PLAYREADY with status 212; encoderType
                        // 3 drops back to 0.
                        engine.sendStatus(new StringBuilder("PLAYREADY,").append(SipEngine.fmt(endpoint.callId4)).append(",").append(endpoint.callId8).toString(), 212);
                        if (endpoint.encoderType == 3) endpoint.encoderType = 0;
                        endpoint.pstnDetectCount = 0;
                        endpoint.videoFlag = 0;
                        paceBase = 0;
                        nextCheckTime = 0;
                    }
                }
            }

            stage = 21;
            step = 5501;
            if (endpoint == null)
            {
                // With three or more active lines and no endpoint, one is requested; while none is
                // available the frame is skipped after a minimal sleep.
                if (engine.activeLines == 3 || engine.activeLines > 3)
                {
                    releaseEndpoint();
                    if (endpoint == null)
                    {
                        stage = 22;
                        if (enabled)
                        {
                            enabled = false;
                            logEvent(5, "EVENT, audio recording run wait for ep");
                        }
                        Thread.sleep(0, 1);
                        return true;
                    }
                }
            }

            // In these early call states (state2 from 7 to 11) with the gate busy, the frame is
            // zeroed so silence is sent instead of mic audio.
            if (engine.lastInfoTime<5 && engine.activeLines<3 && endpoint != null && endpoint.state2 < 12 && endpoint.state2 >= 7 && engine.gate.isIdle()==false)
            {
                for (int j = 0; j < l; j++)
                {
                    b[j] = 0;
                }
            }
            else if (engine.conferenceCount > 0 && endpoint != null && (endpoint.ringState >= 3 || endpoint.callType >= 3) && engine.gate.isIdle()==false)
            {
                // A conference with this endpoint ringing or typed at level 3 or higher hands the
                // raw frame to queueAudio and returns its result, skipping every later stage.
                return queueAudio(b, 0);
            }
            else if (engine.conferenceMode && endpoint != null && (endpoint.ringState >= 3 || endpoint.callType >= 3) && engine.gate.isIdle()==false)
            {
                for (int j = 0; j < l; j++)
                {
                    b[j] = 0;
                }
            }

            stage = 23;
            // A pending reopen, either local or engine-wide, consumes this frame; both flags are
            // cleared first so the reopen(3) runs once.
            if (inCall || engine.reopenRequested)
            {
                stage = 24;
                inCall = false;
                engine.reopenRequested = false;
                if (enabled)
                {
                    enabled = false;
                    logEvent(5, "EVENT, audio recording run  reopen");
                }
                reopen(3);
                return true;
            }

            stage = 25;
            if ((endpoint == null || endpoint.muted2 == false) && (engine.hasCallActivity() || engine.pendingCount > 2))
            {
                // VAD runs only when no playback is queued, capture and player rates match, state2
                // is 12 to 14, the call is not a "-test" number and dtmfRetries is below 3.
                if (engine.playBuffer == null && endpoint != null && endpoint.playBuf == null && endpoint.player != null && (engine.aecHigh || sampleRate < 9000)
                    && sampleRate == endpoint.player.sampleRate
                    && endpoint.state2 >= 12 && endpoint.state2 < 15
                    && (engine.restartStep >1 || (endpoint.ringState < 1 && endpoint.callType < 1)) && endpoint.calledNumber.contains("-test")==false && dtmfRetries < 3
                    && (endpoint == null || endpoint.state2 < 15))
                {
                    stage = 26;
                    if (endpoint.mediaSession == null) endpoint.mediaSession = new VoiceActivityDetector(true, engine, 1, "rec");
                    if (endpoint.mediaSession != null)
                    {
                        endpoint.mediaSession.processFrame(b, l);
                        if (endpoint.mediaSession.isTalking())
                        {
                            // speechPending is raised on each change of speechActive, so every
                            // start and end of local speech is flagged once.
                            if (engine.speechActive == false)
                            {
                                engine.speechPending = true;
                                engine.speechActive = true;
                            }
                        }
                        else
                        {
                            if (engine.speechActive)
                            {
                                engine.speechPending = true;
                                engine.speechActive = false;
                            }
                        }


                        // Silence suppression opens a 25000 ms window on the first silent frame
                        // and drops frames inside it. When the window expires, lastErrorTs returns
                        // to 0 and that frame goes through; the next silent frame opens a new
                        // window.
                        if (frameCount > 20 && endpoint.mediaSession.isTalking()==false && (engine.vadMsE>0 || engine.vadMsD>0))
                        {
                            stage = 27;
                            if (enabled)
                            {
                                enabled = false;
                                logEvent(5, "EVENT, audio recording run wait for isspeaking silencesupress");
                            }
                            if (lastErrorTs == 0)
                            {
                                lastErrorTs = SipEngine.nowMs();
                                advanceStreamTime();
                                return true;
                            }
                            else
                            {
                                if (SipEngine.nowMs() - lastErrorTs > 25000)
                                {
                                    lastErrorTs = 0;
                                }
                                else
                                {
                                    advanceStreamTime();
                                    return true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Any frame outside the suppression conditions closes an open window, so the
                    // next silence starts a fresh 25 s count.
                    if (lastErrorTs != 0) lastErrorTs = 0;
                }
            }
            else
            {
                if (lastErrorTs != 0) lastErrorTs = 0;
            }

            // Echo cancellation needs an unmuted, idle endpoint with a matching player rate,
            // state2 13 or 14, no playback or ringing, and no earlier AEC failure. Any of the
            // vadMs settings must be set, and the silenceUntil time must be unset or passed unless
            // aecMode is 1.
            if (endpoint != null && endpoint.muted2==false && (engine.vadMsC>0 || engine.vadMsB>0 || engine.vadMsA>0 || engine.vadMsD>0) && engine.playBuffer == null && endpoint.playBuf == null && (engine.aecMode==1 || engine.silenceUntil == 0 || SipEngine.nowMs() > engine.silenceUntil)
                && !endpoint.isBusy() && endpoint.player != null && dtmfRetries < 3 && sampleRate == endpoint.player.sampleRate && engine.aecFailed == false && endpoint.state2 >= 13 && endpoint.state2 < 15
                && (endpoint.ringState < 1 && endpoint.callType < 1 && engine.playState < 1 && endpoint.encoderType < 1)
                    && endpoint.state2 < 15
               )
            {
                // preprocess

                step = 3201;
                try
                {
                    stage = 28;
                    AEC ec = endpoint.echoCanceller;
                    // A canceller built for another sample rate is destroyed. The check repeats
                    // under aecLock because another thread may replace endpoint.echoCanceller
                    // between the two reads.
                    if (ec != null && sampleRate != ec.sampleRate)
                    {
                        step = 3202;
                        if (engine.traceLevel >= 4)
                        {
                            logEvent(4, new StringBuilder("EVENT, destroying aec on rec with samplerate ").append(SipEngine.fmt((int) endpoint.echoCanceller.sampleRate)).toString());
                        }
                        stage = 100;
                        synchronized (engine.aecLock)
                        {
                            stage = 101;
                            AEC aec = endpoint.echoCanceller;
                            if (aec != null && sampleRate != aec.sampleRate)
                            {
                                try
                                {
                                    // Errors from destroy are ignored, so the reference is cleared
                                    // either way.
                                    aec.destroy();
                                }
                                catch (Throwable te)
                                {
                                }
                                step = 3203;
                                endpoint.echoCanceller = null;
                            }
                        }
                    }

                    step = 3204;
                    if (endpoint.echoCanceller == null && endpoint.calledNumber.indexOf("-test")<0)
                    {
                        stage = 29;
                        // Creation is double-checked under aecLock so only one canceller is built
                        // per endpoint.
                        synchronized (engine.aecLock)
                        {
                            stage = 102;
                            if (endpoint.echoCanceller == null)
                            {
                                stage = 30;
                                if (engine.traceLevel >= 4)
                                {
                                    logEvent(4, new StringBuilder("EVENT, creating aec on rec with samplerate ").append(SipEngine.fmt((int) sampleRate)).toString());
                                }

                                step = 3206;
                                endpoint.echoCanceller = new AEC(endpoint, "rec");
                                step = 3207;
                                endpoint.echoCanceller.sampleRate = sampleRate;
                                step = 3208;
                                // A failed init sets aecFailed, and the condition above then keeps
                                // AEC off for all later frames.
                                if (endpoint.echoCanceller.init(0, engine.vadMsA, engine.vadMsB, engine.vadMsC, engine.vadMsD, engine.computeGain(endpoint), (int) sampleRate, channels * frameSize) < 1)
                                {
                                    step = 3209;
                                    engine.aecFailed = true;
                                }
                                else
                                {
                                    step = 32081;
                                    try
                                    {
                                        // If start throws, the canceller is dropped and aecFailed
                                        // is set; the success message below is still logged.
                                        endpoint.echoCanceller.start();
                                    }
                                    catch (Throwable te)
                                    {
                                        engine.logException(4, new StringBuilder("audiorecorder failed to start aec (").append(SipEngine.fmt(step)).append(")").toString(), te);
                                        engine.aecFailed = true;
                                        endpoint.echoCanceller = null;
                                    }
                                    step = 32082;
                                    logEvent(4, "EVENT, aec created successfully on recorder");
                                }
                            }
                            step = 32083;
                        }
                    }

                    step = 3210;
                    stage = 31;
                    AEC ecO = endpoint.echoCanceller;
                    if (ecO != null && ecO.ready && engine.aecFailed == false)
                    {
                        step = 3211;
                        // The canceller may return a different length, which replaces l for all
                        // later stages.
                        int newLen = ecO.process(b, l);
                        if (newLen != l)
                        {
                            if (engine.traceLevel > 4)
                                logEvent(5, new StringBuilder("EVENT, aec modified size from ").append(SipEngine.fmt(l)).append(" to ").append(SipEngine.fmt(newLen)).toString());
                            l = newLen;
                        }
                    }

                    step = 3212;

                    // A length below 1 means the canceller returned no audio for this frame, so
                    // nothing is sent and the stream time advances.
                    if (l < 1)
                    {
                        stage = 32;
                        if (enabled)
                        {
                            enabled = false;
                            logEvent(5, "EVENT, audio recording run wait for aec");
                        }
                        advanceStreamTime();
                        return true;
                    }
                }
                catch (Throwable te)
                {
                    // Any AEC exception disables echo cancellation engine-wide, but the frame
                    // continues unprocessed.
                    engine.aecFailed = true;
                    if (engine.traceLevel > 4)
                        engine.logError(3, new StringBuilder("audiorecorder.aec (").append(SipEngine.fmt(step)).append(")").toString(), te);
                }
            }

            step = 7201;

            if (bytesSent > 0 && pcmBuffer != null)
            {
                step = 7202;
                if (b == null) logEvent(5, "EVENT, nulllll buffer!");
                // b must have room for l + bytesSent bytes, because the frame is moved up by
                // bytesSent and the cached bytes are written at offset 0.
                System.arraycopy(b, 0, b, bytesSent, l);
                System.arraycopy(pcmBuffer, 0, b, 0, bytesSent);
                // Example: 60 cached bytes plus a 160-byte frame give l = 220.
                l += bytesSent;
                bytesSent = 0;
            }

            step = 7203;

            // Example with bytesPerFrame 80: a 50-byte frame is cached and nothing is sent; a
            // following 100-byte frame becomes 150 bytes and goes on.
            if (l < bytesPerFrame)
            {
                step = 7204;
                stage = 321;
                if (dropFrames)
                {
                    dropFrames = false;
                    logEvent(5, new StringBuilder("EVENT, audio recording rec only ").append(SipEngine.fmt(l)).append(" but the minimum is ").append(SipEngine.fmt(bytesPerFrame)).append(". caching.").toString());
                }
                if (pcmBuffer == null) pcmBuffer = new byte[allocSize];

                step = 7904;
                // bytesSent is always 0 here because any earlier cache was merged above, so the
                // merged bytes are stored from offset 0.
                System.arraycopy(b, 0, pcmBuffer, bytesSent, l);
                bytesSent += l;
                return true;
            }

            step = 7205;

            stage = 33;
            gain = engine.computeGain(endpoint);
            if (packetQueue == null) packetQueue = new ChangeLimiter(engine, 55, "VADrecorder");
            // When the remote side is talking and the local mic is not, gain is cut to hold back
            // echo. The ChangeLimiter's isAllowed gates entry into this branch.
            if (endpoint != null && endpoint.mediaSession != null && !endpoint.isBusy() && (engine.hasCallActivity() || engine.echoSuppressLevel > 1 || engine.vadMsC > 1 || engine.noiseSuppressLevel > 1) && (engine.aecHigh || sampleRate < 9000) && endpoint.state2 < 15 && endpoint.player != null && sampleRate == endpoint.player.sampleRate && endpoint == endpoint.player.endpoint && endpoint.mediaSession.isTalking() == false && endpoint.player.vad != null && endpoint.player.vad.isTalking() && endpoint.ringState < 1 && endpoint.callType < 1 && packetQueue.isAllowed())
            {
                //player speaking and mic not
                step = 7206;
                stage = 34;
                // Example: gain 1.0, gainDiv 1, echoSuppressLevel 2 and codecType 2 give gain
                // 0.20; with gainDiv 4 and level 1 the gain becomes 0.25 instead.
                if (engine.gainDiv != 1 && engine.echoSuppressLevel > 0)
                {
                    if (engine.gainDiv < 1)
                    {
                        gain *= 0.01f;
                    }
                    else
                    {
                        gain /= engine.gainDiv;
                    }
                }
                else if (engine.echoSuppressLevel > 1)
                {
                    if (engine.codecType == 2)
                    {
                        gain *= 0.20f;
                    }
                    else
                    {
                        gain *= 0.30f;
                    }
                }
                else if (engine.echoSuppressLevel > 0)
                {
                    if (engine.codecType == 2)
                    {
                        gain *= 0.40f;
                    }
                    else
                    {
                        gain *= 0.60f;
                    }
                }
                else if (gain < 0.9f || gain > 1.1f)
                {
                    if (engine.codecType == 2)
                    {
                        gain *= 0.60f;
                    }
                    else
                    {
                        gain *= 0.80f;
                    }
                }
        
                if (aecFastSuppress == false)
                {
                    logEvent(3, "EVENT,audiorecorder fast aec start to supress (only incoming remote->speaker speech is detected)");
                    aecFastSuppress = true;
                    packetQueue.registerChange();
                }
            }
            else
            {
                //normal

                stage = 35;
                if (aecFastSuppress)
                {
                    logEvent(3, "EVENT,audiorecorder fast aec start to NOT supress");
                    aecFastSuppress = false;
                    packetQueue.registerChange();
                }

                // When only the local side talks and echoSuppressLevel is above 1, a gain that is
                // already outside 0.9 to 1.1 but between 0.5 and 10 is raised by 20 or 30 percent.
                if (engine.echoSuppressLevel > 1 && (gain < 0.9f || gain > 1.1f) && gain > 0.5F && gain < 10F && endpoint != null && endpoint.mediaSession != null && !endpoint.isBusy() && (engine.aecHigh || sampleRate < 9000) && endpoint.state2 < 15 && endpoint.player != null && sampleRate == endpoint.player.sampleRate && endpoint == endpoint.player.endpoint && endpoint.mediaSession.isTalking() && endpoint.player.vad != null && endpoint.player.vad.isTalking()==false && endpoint.ringState < 1 && endpoint.callType < 1)
                {
                    if (engine.codecType == 2)
                    {
                        gain *= 1.3f;
                    }
                    else
                    {
                        gain *= 1.2f;
                    }
                }
            }

            // Gain is applied only outside 0.9 to 1.1, so near-unity frames are left untouched.
            if (gain < 0.9f || gain > 1.1f)
            {
                try
                {
                    stage = 36;
                    step = 7207;
                    int numberOfSamples = l / 2;
                    for (int l1 = 0; l1 < numberOfSamples; l1++)
                    {
                        float sample = AudioUtil.readShort(b, l1 * 2);
                        // Products are clamped to -32767 and 32766; for example gain 2.0 on sample
                        // 20000 gives 40000, which is stored as 32766.
                        int mult = Math.round(gain * sample);
                        if (mult <= -32768)
                        {
                            mult = -32767;
                        }
                        else if (mult >= 32767)
                        {
                            mult = 32766;
                        }
                        AudioUtil.writeShort((short)mult, b, l1 * 2);

                    }

                }
                catch (Throwable t2)
                {
                    engine.logError(3, new StringBuilder("audiorecorder.setvolume (").append(SipEngine.fmt(step)).append(")").toString(), t2);
                }
            }
            step = 6;


            stage = 39;
            if (dtmfQueue.length() > 0 && (dtmfNextTime == 0 || SipEngine.nowMs() > dtmfNextTime))
            {
                stage = 554;
                step = 55101;
                String ch = dtmfQueue.substring(0, 1).trim();

                // A pause character skips this frame and delays the next digit by engine.dtmfGap
                // ms; the character is then removed from the queue.
                if (ch.length() < 1 || ch.charAt(0) == ',' || ch.charAt(0) == ';') // waiting
                {
                    if (engine.logLevel > 8) logEvent(9, "EVENT,inband dtmf space");
                    dtmfNextTime = SipEngine.nowMs() + engine.dtmfGap;
                    sequence = 0;
                    if (dtmfQueue.length() > 1)
                    {
                        if (dtmfQueue.length() < 2)
                            logEvent(4, new StringBuilder("EVENT,sending last inband dtmf packet delay (").append(ch).append(") ").append(dtmfQueue).toString());
                        dtmfQueue = dtmfQueue.substring(1);
                    }
                    else dtmfQueue = "";
                    return true;
                }

                dtmfNextTime = 0;//don't wait
                if (dtmfGen == null) dtmfGen = new DtmfTone(engine, ch);

                if (sequence < 45)
                {
                    if (engine.logLevel > 8)
                        logEvent(9, new StringBuilder("EVENT,inband dtmf stage silence ").append(SipEngine.fmt(sequence)).append(" char: ").append(ch).append(" packet len: ").append(
                                SipEngine.fmt(l)).toString());

                    // Leading frames of a digit are zeroed, so silence is sent before the tone.
                    for (int l1 = 0; l1 < l / 2; l1++)
                        AudioUtil.writeShort((short)0, b, l1 * 2);


                }
                else
                {
                    if (engine.logLevel > 8)
                        logEvent(9, new StringBuilder("EVENT,inband dtmf stage signal ").append(SipEngine.fmt(sequence)).append(" char: ").append(ch).append(" packet len: ").append(
                                SipEngine.fmt(l)).toString());

                    for (int l1 = 0; l1 < l / 2; l1++)
                        AudioUtil.writeShort((short)dtmfGen.nextSample(sampleRate), b, l1 * 2);
                }
                // The counter advances by the samplesFor result per frame, so the sample rate
                // decides how many frames reach 45 and 195.
                sequence += engine.samplesFor(dtmfPacketSamples, sampleRate);

                // At 195 the digit is complete; the generator and counter reset and the next
                // character becomes the head of the queue.
                if (sequence >= 195)
                {
                    if (engine.logLevel > 8) logEvent(9, new StringBuilder("EVENT,sending last inband dtmf packet (").append(ch).append(") ").append(dtmfQueue).toString());
                    dtmfGen = null;
                    sequence = 0;
                    if (dtmfQueue.length() > 1)
                    {
                        if (dtmfQueue.length() < 2)
                            logEvent(4, new StringBuilder("EVENT,sending very last inband dtmf packet (").append(ch).append(") ").append(dtmfQueue).toString());
                        dtmfQueue = dtmfQueue.substring(1);
                    }
                    else
                    {
                        if (engine.logLevel > 8) logEvent(9, "EVENT,inband dtmf already finished");
                        dtmfQueue = "";
                    }
                }

                step = 55102;
                // A DTMF frame is only passed on when sending is enabled through forceSend or
                // dtmfRetries; otherwise it is dropped here.
                if (!forceSend && dtmfRetries <= 0)
                {
                    return true;
                }

                if (agcEnabled)
                {
                    agcEnabled = false;
                    logEvent(4, new StringBuilder("EVENT,sending first inband dtmf packet (").append(ch).append(") ").append(dtmfQueue).toString());
                }
            }

            step = 7208;
            // The processed frame is also recorded locally when calls are counted or frameSize2 is
            // set, and no second recorder is busy (recorder2 absent or in state 3).
            if (endpoint != null && (engine.sipCallCount > 0 || endpoint.frameSize2 > 0) && (endpoint.recorder2 == null || endpoint.recorder2.state == 3))
            {
                step = 7209;
                stage = 37;
                endpoint.recordVoice(true, b, l, false);
                stage = 38;
            }

            // When the endpoint needs mixing, wideband codecs are replaced by narrowband ones:
            // Speex by nextCodec, then fallbackCode, then payload 0.
            if (endpoint != null && endpoint.getNeedMix(false) > 0)
            {
                stage = 40;
                step = 7210;
                if (payloadType == engine.wideSpeexCode || payloadType == engine.wideSpeexCode2)
                {
                    logEvent(4, "WARNING, wideband speex rec codec on conf. changing to narrowband");
                    if (engine.nextCodec() != engine.wideSpeexCode && engine.nextCodec() != engine.wideSpeexCode2)
                        payloadType = engine.nextCodec();
                    else if (engine.fallbackCode != engine.wideSpeexCode && engine.fallbackCode != engine.wideSpeexCode2)
                        payloadType = engine.fallbackCode;
                    else
                        payloadType = 0;
                    codec = engine.codecFor(payloadType, false);
                }
                // Wideband Opus switches to narrowband Opus; a rate above 9000 is forced to 8000
                // and reopen(4) consumes the frame, otherwise only the buffers are reset.
                if (payloadType == engine.opusWideCode || payloadType == engine.opusWideCode2 || payloadType == engine.opusWideCode3)
                {
                    logEvent(4, "WARNING, wideband opus rec codec on conf. changing to narrowband");

                    codec = -109;
                    payloadType = engine.narrowOpusCode;
                    if (sampleRate > 9000)
                    {
                        sampleRate = 8000;
                        logEvent(4, "WARNING, wideband rec samplerate on conf a");
                        reopen(4);
                        return true;
                    }
                    else
                    {
                        initBuffers();
                    }
                }
                // Any other wideband rate is also dropped to 8000 here, with a reopen.
                if (sampleRate > 9000)
                {
                    sampleRate = 8000;
                    logEvent(4, "WARNING, wideband rec samplerate on conf b");
                    reopen(4);
                    logEvent(5, "EVENT, after wideband rec samplerate on conf b");
                    return true;
                }

                step = 661;
                if (forceSend || dtmfRetries > 0)
                {
                    // During ringing outside conference mode a packet is sent at most once per
                    // keepAliveMs, zeroed when the gate is busy.
                    if (endpoint != null && (endpoint.ringState >= 3) && engine.conferenceMode == false && engine.keepAliveMs != 0 && SipEngine.nowMs() - lastPacketTime > engine.keepAliveMs)
                    {
                        stage = 41;
                        if (engine.keepAliveMs != 0) lastPacketTime =SipEngine.nowMs();
                        if(engine.gate.isIdle()==false)
                            for (int j = 0; j < l; j++)
                            {
                                b[j] = 0;
                            }
                        step = 7211;
                        deliverPacket(b, l, 0, false);
                        return true;
                    }
                }
                if (!forceSend && dtmfRetries <= 0)
                {
                    return true;
                }
                // Outside conference mode a ringing endpoint gets only the keep-alive packets
                // above.
                if (endpoint != null && (engine.conferenceMode == false && endpoint.ringState>= 3))
                    return true;
                stage = 42;
                step = 7212;
                if (engine.keepAliveMs != 0) lastPacketTime =SipEngine.nowMs();
                deliverPacket(b, l, 0, false);
                return true;
            }

            //save and process packet
            boolean needprocess = engine.isVoiceEnabled(1, false);
            if (needprocess && engine.recResampleMode != 1 && endpoint != null && (endpoint.recorder2 == null || endpoint.recorder2.state == 3))
            {
                if (engine.recResampleMode == 2 && sampleRate > 9000 && sampleRate < 18000)
                {
                    // need resample on recording
                    if(pcmBuffer2==null)
                        pcmBuffer2 = new byte[10000];

                    int count = engine.resample(b, 0, l, pcmBuffer2, true);
                    engine.sendAudioFrame(1, endpoint, false, pcmBuffer2, count, 6);
                }
                else if (engine.recResampleMode == 3 && sampleRate < 9000)
                {
                    // need resample on recording
                    if(pcmBuffer2==null)
                        pcmBuffer2 = new byte[10000];

                    int count = engine.resample(b, 0, l, pcmBuffer2, false);
                    engine.sendAudioFrame(1, endpoint, false, pcmBuffer2, count, 7);
                }
                else
                {
                    engine.sendAudioFrame(1, endpoint, false, b, l, 8);
                }
            }
            // Checked again just before queueing, because the earlier stages can take time and a
            // stop may arrive meanwhile.
            if (stopRequested) return false;
            step = 75554;
            // A failed queuePcm is passed back as false.
            if (queuePcm(b, l)==false)
            {
               return false;
            }
        
            return true;


        }
        catch(Throwable t)
        {
            // handleRecordError decides the outcome: false is passed on, otherwise the frame
            // counts as handled.
            if (!handleRecordError(t,  new StringBuilder("ARecord_PreprocessIntern (").append(SipEngine.fmt(step)).append(")").toString())) return false;
        }
        return true;
    }

}
