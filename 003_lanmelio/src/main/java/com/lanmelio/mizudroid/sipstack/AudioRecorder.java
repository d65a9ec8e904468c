/*
 * Captures microphone PCM on its own thread for a call and tracks which of up to five call
 * endpoints the capture belongs to. Endpoints are bound through assignEp, findNewEp and
 * assignToBestEp, and each of these calls changePayload so the codec framing follows that
 * endpoint's payload. openDevice opens the Android AudioRecord. openRecorder either calls it
 * directly or posts the request into the openRequest fields, and the run loop then performs the
 * open and reports back through openState. run repeats runIteration, which reads one packet of PCM
 * (or builds a zero-filled packet when no device is open) and passes it through queueRecordedPcm
 * to processPcm, where playback audio can replace it or hold can mute it. terminate,
 * terminateForEp and closeDevice release the line and codec objects, with time guards against
 * overlapping closes.
 */
package com.lanmelio.mizudroid.sipstack;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;

import com.lanmelio.mizudroid.codec.ExtraEncoder;
import com.lanmelio.mizudroid.opus.AudioBuffer;
import com.lanmelio.mizudroid.srtp.SrtpContext;

import java.nio.ByteBuffer;
import java.util.Iterator;

/**
 * Runs as its own Thread. Its fields are shared without locks between caller threads, which bind
 * endpoints and request opens, and the recording thread. The only synchronization is on openDevice
 * and on the engine's aec lock.
 */
public final class AudioRecorder extends Thread {
    boolean opened = false;
    AudioRecord audioRecord = null;
    /**
     * Static across all recorders. The first construction seeds it with engine.randomInt(0,7).
     * Each new recorder then advances it by one, wrapping from 10 back to 1, and recorderSlot
     * takes the resulting value.
     */
    static int instanceCounter = 0;
    int recorderSlot = 0;
    boolean closed = false;
    Mediaench mediaEngine = null;
    /**
     * Endpoint whose payload drives the codec framing and whose playback, aec, silence detector
     * and hold state the capture path uses. It can be null while no call is bound, and closeDevice
     * clears it.
     */
    Endpoint activeEp = null;
    /**
     * Up to five endpoints sharing this recorder. assignEp fills the first slot that is empty or
     * already holds the endpoint, terminateForEp clears the slot of an ending endpoint, and
     * assignToBestEp chooses activeEp from these slots by state.
     */
    Endpoint firstEp = null;
    Endpoint secondEp = null;
    Endpoint thirdEp = null;
    Endpoint fourthEp = null;
    Endpoint fifthEp = null;
    AudioFormat audioFormat;
    boolean terminated = false;
    org.b.a.z narrowbandCodec = null;
    org.b.a.z widebandCodec = null;
    org.b.a.z superWidebandCodec = null;
    Resampler resampler = null;
    AudioBuffer narrowOpusCodec = null;
    AudioBuffer opusWbCodec = null;
    AudioBuffer opusCodec = null;
    AudioBuffer opusSwbCodec = null;
    gsmnative gsmCodec = null;
    GsmFallbackCodec gsmFallbackCodec = null;
    g9main g9Codec = null;
    ExtraEncoder extraCodec = null;
    public int payloadType = 0; //current payload
    public int openedPayload = 0; //at open
    int syncCounter = 0;
    int dtmfStage = 0;
    String rfc2833Digits = "";
    String inbandDigits = "";
    DtmfTone dtmfToneGenerator = null;
    long dtmfNextTime = 0;
    float gain = 1.0f;
    /**
     * Capture rate in Hz for the next open. changePayload treats rates within 1 Hz as equal, while
     * openDevice allows about 1000 Hz. Failed wideband opens or reads set it back to 8000.
     */
    float sampleRate = 8000;
    /**
     * Rate of the latest open attempt, recorded before the device is created. In multi-endpoint
     * mode 3 and above it decides whether an already open device can be reused.
     */
    float openedSampleRate = 8000;
    /**
     * Cleared on this recorder and on the engine after a wideband open or read failure. While it
     * is false, changePayload and openDevice keep the rate at 8000 and openDevice swaps wideband
     * codec ids for fallback ids.
     */
    boolean widebandAllowed = true;
    boolean suppressed = false;
    PhoneCore engine = null;
    int codecId = -101;
    /**
     * Codec framing, recomputed by changePayload and openDevice. frameSize is the number of PCM
     * bytes per frame and framesPerPacket the frames per packet. packetMillis is the packet
     * duration that paces zero-filled packets and feeds the interval statistics.
     */
    int framesPerPacket = 1;
    int frameSize = 320;
    int minOutputBytes = 1;
    int minPacketBytes = 80;
    int packetBits = 240;
    int packetMillis = 20; //msec
    int debugFrameCounter = 0;
    boolean firstErrorPending = true;
    boolean payloadLogged = true;
    int pendingBytes = 0;
    byte[] pendingBuffer = null;
    long lastPacketTime = 0;
    long lastRetryTime = 0;
    long lastOpenTime = 0;
    PcmProcessor pcmProcessor = null;
    boolean settingPayload = false;
    int readCount = 0;
    boolean threadEnded = false;
    float volumeScale = 1.0f;
    boolean fastAecSuppressing = false;
    boolean firstDtmfLogged = true;
    byte[] streamBuffer = null;
    int instanceId = 0;
    static int instanceCount = 0;
    long frameCount = 0;
    long frameIntervalStart = 0;
    long checkFrameCount = 0;
    long checkIntervalStart = 0;
    /**
     * Set at the start of closeLine and reset to 0 at its end. While it is set, a second closeLine
     * from another thread within 4 s returns at once, and runIteration sleeps instead of reading.
     */
    public long closeLineTime = 0; //time of calling closeline
    boolean zeroReadReopened = false;
    boolean samplerateChanging = false;
    /**
     * Counts reopen calls over this recorder's lifetime and is never reset. From the 20th call on,
     * reopen gives up without trying.
     */
    int reopenCount = 0;
    /**
     * True while an open or reopen is in progress. While it is set, changePayload stores the new
     * payload but does not re-derive the rate or the codec framing.
     */
    boolean reopening = false;
    boolean openFailed = false;
    int openState = 0; //0=none, 1=open requested, 2=opening from recorder thread, 3=opened, 4=failed
    /**
     * Parameters of an open posted by openRecorder. runIteration passes them to checkStartMedia in
     * this order when openState is 1.
     */
    long openRequestTime = 0;
    Endpoint openRequestEp = null;
    boolean openRequestFlag = false;
    int openRequestTry = 0;
    boolean openRequestRetry = false;
    int openRequestMode = 999;
    int openRequestTries = 999;
    boolean startRequested = false;
    /**
     * Non-zero only while terminateForEp is running. It blocks a second terminateForEp, and it
     * makes runIteration pause instead of reading from the device.
     */
    long lastTerminateTime = 0;
    /**
     * Counts completed checks in checkPacketReadStat. The first check runs at 0 and the second at
     * 1, and no check runs once it reaches 2.
     */
    int packetCheckState = 0;
    /**
     * 0 during normal capture. checkStartMedia sets it to engine.sendRtpIfOpenFail when the device
     * cannot be opened, and openDevice sets it to 3 when no physical device is used. Any value
     * above 2, or a value of 1 or 2 without an open device, switches runIteration to zero-filled
     * packets.
     */
    int sendState = 0;
    long lastReadTime = 0;
    /**
     * Consecutive reads that returned no data. A full packet resets it to 0, and a high count
     * triggers a narrowband reopen in runIteration.
     */
    int zeroReadCount = 0;
    int zeroReadLogCount = 0;
    /**
     * Reaches 3 once engine.onMediaStart has been called, either at run start or on the first full
     * packet, so media start is signalled once per recorder.
     */
    int mediaStartState = 0;
    /**
     * Bytes already collected in readBuffer toward the current packet. Each read appends here
     * until bufferSize is reached.
     */
    int bufferOffset = 0;
    int dtmfMarkerPending = 0;
    int stepCode = 0;
    long runStartTime = 0;
    long rtpSentCount = 0;
    /**
     * bufferSize is the number of bytes per packet, framesPerPacket × frameSize, set by
     * initBuffers. lastReadCount keeps the size of the latest read.
     */
    int bufferSize = 640;
    int allocSize = 640;
    int lastReadCount = 640;
    /**
     * Allocated by initBuffers. readBuffer is refilled on every iteration, so queued frames must
     * carry their own copy of its data.
     */
    byte[] readBuffer = null;
    byte[] encodeBuffer = null;
    byte[] sendBuffer = null;
    long statStartTime = 0;
    /**
     * Zero-filled packets produced since statStartTime. runIteration compares it with elapsed time
     * divided by packetMillis to pace those packets.
     */
    long waitCounter = 0;
    long readStatCount = 0;
    long readStatTotal = 0;
    long readIoStartTime = 0;
    long readElapsed = 0;
    boolean firstRun = true;
    int lastCount = 0;
    int reservedCount = 0;
    boolean zeroReadSilent = false;
    int queueMode = -1;
    /**
     * One-shot flag shared by all the wait logs in runIteration and processPcm. Once any one of
     * them has logged, none of them logs again.
     */
    boolean logWaitOnce = true;
    boolean logCacheOnce = true;
    int errorCount = 0;
    int traceCode = 0;
    int readBytes = 0;
    long silenceStartTime = 0;
    int sendOffset = 0;
    int rtpVersion = 2;
    int rtpPadding = 0;
    int rtpExtension = 0;
    int rtpCsrcCount = 0;
    int rtpHeaderWord = 0;
    byte[] headerBytes = new byte[4];
    byte[] timestampBytes = new byte[4];
    byte[] ssrcBytes = new byte[4];
    /**
     * Worker queues. queueRecordedPcm creates preprocessQueue lazily, and terminateForEp stops and
     * drops whichever of the three exist.
     */
    AudioQueue preprocessQueue = null;
    AudioQueue encodeQueue = null;
    AudioQueue sendQueue = null;
    long rtpSeqWraps = 0;
    long lastRtpSeq = 0;

    /**
     * Switches the encoding payload. If the recorder is open and not reopening, it then either
     * flags a needed rate change or recomputes the codec framing for the new payload. Payloads
     * below 0 or from 130 up are ignored. settingPayload becomes true even when the payload is
     * unchanged, but nothing else happens in that case.
     */
    public final void changePayload(int payload)
    {
        if(payload<0 || payload>=130)  return;
        settingPayload = true;
        if(payloadType == payload)  return;
        try {
            logEvent(4,"EVENT,audio recorder change payload from "+PhoneCore.toStr(payloadType)+" to "+PhoneCore.toStr(payload));

            payloadType = payload;
            boolean reopenPending = false;
            // The rate check applies only when a physical audio device is used and
            // engine.payloadChangeMode is above 1.
            if (opened && !reopening && engine.useAudioDevice && engine.payloadChangeMode>1) {
                float wantedRate = 8000;

                // Each case matches either the engine's configured payload number or one fixed
                // alternative number, and counts only when that codec is enabled. Any other
                // payload keeps 8000.
                if ((payloadType == engine.opus16Payload || payloadType == 111) && engine.opus16Enabled > 0)
                    wantedRate = 16000;
                else if ((payloadType == engine.speex16Payload || payloadType == 105) && engine.speex16Enabled > 0)
                    wantedRate = 16000;
                else if ((payloadType == engine.speex32Payload || payloadType == 106) && engine.speex32Enabled > 0)
                    wantedRate = 32000;
                else if ((payloadType == engine.opus48Payload || payloadType == 112) && engine.opus48Enabled > 0)
                    wantedRate = 48000;
                else if ((payloadType == engine.opus24Payload || payloadType == 113) && engine.opus24Enabled > 0)
                    wantedRate = 24000;
                if (!widebandAllowed)
                    wantedRate = 8000;

                // Rates within 1 Hz count as equal, so 16000 against 16000.5 needs no reopen. A
                // real difference sets samplerateChanging and skips the codec update below,
                // leaving the framing as it was.
                if (sampleRate - wantedRate < -1 || sampleRate - wantedRate > 1) {
                    logEvent(4, "EVENT,audio recorder change sample with reopen rate from " + PhoneCore.toStr(sampleRate) + " to " + PhoneCore.toStr(wantedRate));
                    reopenPending = true;
                    samplerateChanging = true;
                }
            }
            int realcodec;
            // Framing is recomputed only when the payload maps to a codec id different from the
            // current one.
            if(!reopenPending && opened && !reopening && engine.payloadChangeMode>1 && (realcodec = engine.codecForPayload(payloadType, true)) != codecId) {
                logEvent(4,"EVENT,audio recorder change codec to " + engine.codecName(codecId, 0) + " to " + engine.codecName(realcodec, 0));
                codecId = realcodec;

                // With engine.keepFrameSize on, and the previous recording using the same codec
                // with a byte total divisible by 160, packets keep that size. For example,
                // lastFrameBytes 640 with frameSize 320 gives framesPerPacket 2. If the total does
                // not divide by frameSize, or the quotient falls outside 1..6, the codec default
                // is used instead.
                if (engine.keepFrameSize>0 && engine.lastFrameBytes>0 && engine.codecForPayload(engine.lastPayload,false)==codecId && engine.lastFrameBytes%160==0)
                {
                    framesPerPacket=0;
                    frameSize = engine.codecFrameBytes(codecId);
                    if(engine.lastFrameBytes%frameSize==0)
                        framesPerPacket = engine.lastFrameBytes/frameSize;
                    if (framesPerPacket <= 0 || framesPerPacket > 6)
                        framesPerPacket = engine.codecFramesPerPacket(codecId);
                } else
                {
                    frameSize = engine.codecFrameBytes(codecId);
                    framesPerPacket = engine.codecFramesPerPacket(codecId);
                }
                minOutputBytes = PhoneCore.codecMinOutput(codecId);
                minPacketBytes = engine.codecMinBytes(codecId);
                // packetMillis is frames × the codec frame time. packetBits is 8 × frames × the
                // codec packet time.
                packetMillis = framesPerPacket * engine.codecFrameMillis(codecId);
                packetBits = 8 * framesPerPacket * engine.codecPacketMillis(codecId);

                // A packet-millis setting of at least 10 overrides the framing for codec ids above
                // -109. For example, a setting of 40 with a codec packet time of 20 gives
                // packetBits 320 and framesPerPacket 2. An out-of-range quotient falls back to the
                // codec default, and then to 2.
                if (engine.packetMillisSetting >= 10 && codecId > -109) {
                    packetBits = 8 * engine.packetMillisSetting;
                    framesPerPacket = engine.packetMillisSetting / engine.codecPacketMillis(codecId);
                    if (framesPerPacket <= 0 || framesPerPacket > 6)
                    {
                        framesPerPacket = engine.codecFramesPerPacket(codecId);
                        if (framesPerPacket <= 0 || framesPerPacket > 6)
                            framesPerPacket = 2;
                    }
                }
            }
        }
        catch (Throwable ex) {engine.logError(3,"audiorecorder.SetPayload ",ex);}
    }

    /**
     * Sends a log line to the engine. The line is dropped when there is no engine or when its
     * level is above engine.logLevel, except that levels 0 and 1 always pass. The recorder
     * instance tag is appended, except for levels below 2 when engine.logLevel is 5 or lower.
     */
    final void logEvent(int level,String event)
    {
        if(engine==null) return;
        if (!(level <= 1 || level <= engine.logLevel)) return;

        if(level<2 && engine.logLevel<=5)
        {
            engine.log(level,event, false);
        }else
        {
            engine.log(level,event + " [audiorecorder " + PhoneCore.toStr(instanceId) + "]",  false);
        }
    }

    /**
     * Reports whether any slot other than ck1 holds an endpoint with state 10..14, the same range
     * assignToBestEp tries first. terminateForEp uses it to decide whether to keep the device
     * open.
     */
    private boolean hasOtherBestEp(Endpoint ck1)
    {
        try
        {
            if(firstEp!=null && firstEp.state<15 && firstEp.state>=10 && firstEp!=ck1)
                return true;
            if(secondEp!=null && secondEp.state<15 && secondEp.state>=10 && secondEp!=ck1)
                return true;
            if(thirdEp!=null && thirdEp.state<15 && thirdEp.state>=10 && thirdEp!=ck1)
                return true;
            if(fourthEp!=null && fourthEp.state<15 && fourthEp.state>=10 && fourthEp!=ck1)
                return true;
            if(fifthEp!=null && fifthEp.state<15 && fifthEp.state>=10 && fifthEp!=ck1)
                return true;
            return false;
        }catch (Throwable ex) {engine.logError(3,"audiorecorder.HasBestEp ",ex);}
        return false;
    }

    /**
     * Picks activeEp from the slots, skipping ck1. It first takes the lowest slot with state
     * 10..14, then the lowest slot with state 7..15. Only if activeEp is still null does it take
     * any non-null slot, searched from the fifth down to the first; this last pass does not skip
     * ck1. Each pick applies the endpoint's payload, and when nothing matches, activeEp stays as
     * it was.
     */
    private void assignToBestEp(Endpoint ck1)
    {
     try
     {
        if(firstEp!=null && firstEp.state<15 && firstEp.state>=10 && firstEp!=ck1) {activeEp= firstEp;logEvent(5,"EVENT,set audio recording as best ep  a 1 "+activeEp.id);changePayload(activeEp.getPayload(true));return;}
        if(secondEp!=null && secondEp.state<15 && secondEp.state>=10 && secondEp!=ck1) {activeEp= secondEp;logEvent(5,"EVENT,set audio recording as best ep  a 2 "+activeEp.id);changePayload(activeEp.getPayload(true));return;}
        if(thirdEp!=null && thirdEp.state<15 && thirdEp.state>=10 && thirdEp!=ck1) {activeEp= thirdEp;logEvent(5,"EVENT,set audio recording as best ep  a 3 "+activeEp.id);changePayload(activeEp.getPayload(true));return;}
        if(fourthEp!=null && fourthEp.state<15 && fourthEp.state>=10 && fourthEp!=ck1) {activeEp= fourthEp;logEvent(5,"EVENT,set audio recording as best ep  a 4 "+activeEp.id);changePayload(activeEp.getPayload(true));return;}
        if(fifthEp!=null && fifthEp.state<15 && fifthEp.state>=10 && fifthEp!=ck1) {activeEp= fifthEp;logEvent(5,"EVENT,set audio recording as best ep  a 5"+activeEp.id);changePayload(activeEp.getPayload(true));return;}
        if(firstEp!=null && firstEp.state<16 && firstEp.state>=7 && firstEp!=ck1) {activeEp= firstEp;logEvent(5,"EVENT,set audio recording as best ep  b 1 "+activeEp.id);changePayload(activeEp.getPayload(true));return;}
        if(secondEp!=null && secondEp.state<16 && secondEp.state>=7 && secondEp!=ck1) {activeEp= secondEp;logEvent(5,"EVENT,set audio recording as best ep  b 2 "+activeEp.id);changePayload(activeEp.getPayload(true));return;}
        if(thirdEp!=null && thirdEp.state<16 && thirdEp.state>=7 && thirdEp!=ck1) {activeEp= thirdEp;logEvent(5,"EVENT,set audio recording as best ep  b 3 "+activeEp.id);changePayload(activeEp.getPayload(true));return;}
        if(fourthEp!=null && fourthEp.state<16 && fourthEp.state>=7 && fourthEp!=ck1) {activeEp= fourthEp;logEvent(5,"EVENT,set audio recording as best ep  b 4 "+activeEp.id);changePayload(activeEp.getPayload(true));return;}
        if(fifthEp!=null && fifthEp.state<16 && fifthEp.state>=7 && fifthEp!=ck1) {activeEp= fifthEp;logEvent(5,"EVENT,set audio recording as best ep  b 5 "+activeEp.id);changePayload(activeEp.getPayload(true));return;}

        if(activeEp==null)
        {
            if(fifthEp != null) {activeEp = fifthEp;logEvent(5,"EVENT,set audio recording as best ep  c 5 "+activeEp.id);changePayload(activeEp.getPayload(true));return;}
            if(fourthEp != null) {activeEp = fourthEp;logEvent(5,"EVENT,set audio recording as best ep  c 4 "+activeEp.id);changePayload(activeEp.getPayload(true));return;}
            if(thirdEp != null) {activeEp = thirdEp;logEvent(5,"EVENT,set audio recording as best ep  c 3 "+activeEp.id);changePayload(activeEp.getPayload(true));return;}
            if(secondEp != null) {activeEp = secondEp;logEvent(5,"EVENT,set audio recording as best ep  c 2 "+activeEp.id);changePayload(activeEp.getPayload(true));return;}
            if(firstEp != null) {activeEp = firstEp;logEvent(5,"EVENT,set audio recording as best ep  c 1 "+activeEp.id);changePayload(activeEp.getPayload(true));return;}
        }

     }catch (Throwable ex) {engine.logError(3,"audiorecorder.AssignToBestEp ",ex);}
    }

    /**
     * Binds ep when its state is 7..14 and stores it in the first slot that is empty or already
     * holds it. If all five slots hold other endpoints, ep still becomes active but is not stored.
     * An endpoint outside 7..14 is not bound; the best slot endpoint is chosen again instead. A
     * successful bind refreshes the payload through changePayload.
     */
    public final void assignEp(Endpoint ep) {
        if (ep == null) return;

        try {
            if(ep.state>=15 || ep.state<7)
            {
                if(activeEp!=null && ep.state<15 && ep.state>=7)
                    return;
                assignToBestEp(null);
                return;
            }
            if (activeEp != ep) {
                logEvent(5, "EVENT,set audio recording as ep " + ep.id);
                // Switching to an endpoint in state 12..14 lifts suppression. While suppression is
                // on, runIteration waits instead of reading.
                if(suppressed && ep.state>=12 && ep.state<15)
                    suppressed = false;
            }else
            {
                logEvent(6, "EVENT,set audio recording same as old ep " + ep.id);
            }
            activeEp = ep;
            // Checks the slots from first to fifth and stores ep in the first one that is empty or
            // already holds ep.
            if (firstEp != null && firstEp != ep)
                if (secondEp != null && secondEp != ep)
                    if (thirdEp != null && thirdEp != ep)
                        if (fourthEp != null && fourthEp != ep)
                            if (fifthEp != null && fifthEp != ep) {
                            } else fifthEp = ep;
                        else fourthEp = ep;
                    else thirdEp = ep;
                else secondEp = ep;
            else firstEp = ep;

            changePayload(activeEp.getPayload(true));
        } catch (Throwable ex) {
            engine.logError(3, "audiorecorder.AssignEp ", ex);
        }
    }

    /**
     * Searches the engine's endpoint list in three passes, skipping ck1. The first pass wants
     * state 13..14, not yet bound to this recorder, with hold state 0 or 2. The second wants state
     * 10..14 with hold state 0 or 2, and the third any state 7..15. The first match is bound both
     * ways, through its recorder field and activeEp, and its payload is applied. Errors are
     * swallowed, and no match leaves activeEp unchanged.
     */
    public final void findNewEp(Endpoint ck1) {
        try {
            Iterator iterator = engine.endpoints.list.iterator();
            while (iterator.hasNext()) {
                Endpoint e = (Endpoint) iterator.next();
                if (e != null && e != ck1 && e.state >= 13 && e.state < 15 && e.recorder != this && (e.holdState == 0 || e.holdState == 2)) {
                    e.recorder = this;
                    activeEp = e;
                    changePayload(activeEp.getPayload(true));
                    return;
                }
            }
            iterator = engine.endpoints.list.iterator();
            while (iterator.hasNext()) {
                Endpoint e = (Endpoint) iterator.next();
                if (e != null && e != ck1 && e.state >= 10 && e.state < 15 && (e.holdState == 0 || e.holdState == 2)) {
                    e.recorder = this;
                    activeEp = e;
                    changePayload(activeEp.getPayload(true));
                    return;
                }
            }
            iterator = engine.endpoints.list.iterator();
            while (iterator.hasNext()) {
                Endpoint e = (Endpoint) iterator.next();
                if (e != null && e != ck1 && e.state >= 7 && e.state < 16) {
                    e.recorder = this;
                    activeEp = e;
                    changePayload(activeEp.getPayload(true));
                    return;
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Takes the engine from ep, binds ep through assignEp and shares the active endpoint's
     * pcmProcessor. assignEp may leave activeEp null when ep's state is out of range. The thread
     * is not started here; startRecording does that.
     */
    public AudioRecorder(Endpoint ep)
    {
        this.engine = ep.engine;
        assignEp(ep);

        if(activeEp!=null)
            pcmProcessor=activeEp.pcmProcessor;

        try
        {
            this.setName("AudioRecorder");
            opened=false;
            lastPacketTime=PhoneCore.now();
            lastRetryTime=PhoneCore.now();
            lastOpenTime=PhoneCore.now();
            statStartTime=PhoneCore.now();
            waitCounter=0;
            widebandAllowed = engine.widebandAllowed;
            engine.reopenRequested = false;
            // Without an endpoint the engine's default payload is used. A temporary encoder
            // payload (any value but -1) overrides both. These assignments bypass changePayload,
            // so openDevice derives the framing later.
            if(activeEp==null)
                payloadType = engine.defaultPayload();
            if(engine.tempPayload!=-1) //encoder temporary payload
                payloadType= engine.tempPayload;

            engine.recorderCount++;
            // instanceCount only grows, giving each recorder its log id. instanceCounter
            // separately cycles the small slot number.
            instanceCount++;
            instanceId = instanceCount;
            if(instanceCounter==0)
                instanceCounter = engine.randomInt(0,7);
            instanceCounter++;
            if(instanceCounter>=10)
                instanceCounter=1;
            recorderSlot = instanceCounter;

            logEvent(5,"EVENT,new audiorecorder created "+ PhoneCore.toStr(engine.recorderCount));
            if(activeEp!=null)
                engine.lastSsrc =activeEp.ssrc;

        }catch (Throwable ex) {engine.logError(3,"audiorecorder.ctor ",ex);}
    }

    /**
     * Try indexes above 1 force the close; tries 0 and 1 close normally.
     */
    private void closeLineFor(int ix) {
        if (ix > 1) {
            closeLine(true);
            return;
        }
        closeLine(false);
    }

    /**
     * Closes the capture line by handing command 16 for this recorder to a LineOpener thread. It
     * then drops the active endpoint's silence detector and destroys its aec. A call that overlaps
     * a close begun under 4 s earlier returns at once. closeLineTime is reset to 0 at the end,
     * even after an error.
     */
    private void closeLine(boolean force)
    {
        try
        {
            if(closeLineTime!=0 && PhoneCore.now()-closeLineTime<4000)
                return;
            closeLineTime = PhoneCore.now();

            opened=false;
            boolean log = false;

            // A closeLineMode above 2 turns every forced close into a normal one.
            if (force && engine.closeLineMode > 2)
                force = false;

            LineOpener co = new LineOpener(engine);
            co.command = 16;
            co.recorder = this;
            co.force = force;
            co.start();
            co.waitFor(1000);
            if(activeEp!=null && activeEp.silenceDetector!=null) {log=true;activeEp.silenceDetector=null;}
            if(activeEp!=null && activeEp.aec!=null) {try{log=true;activeEp.aec.destroy();}catch (Throwable ignored){}activeEp.aec=null;}
            audioFormat=null;
            opened=false;
            if(log)
                logEvent(5,"EVENT,audiorecorder closeline finished");
        }catch (Throwable ex) {engine.logError(2,"audiorecorder.CloseLine",ex);}
        closeLineTime=0;
    }

    /**
     * Closes the device and reopens it at the current sampleRate. reopening is cleared on every
     * exit path so changePayload works again afterwards. Each successful try reallocates the
     * buffers through initBuffers. If the active endpoint reaches state 15 or more at any check,
     * it returns false at once.
     */
    private boolean reopen(int ix)
    {
        try
        {
            reopenCount++;
            if(reopenCount>=20)
            {
                if(reopenCount==20)
                    logEvent(5, "ERROR,skipping reopen because too many");
                return false;
            }
            logEvent(3, "EVENT,reopen audio recorder with samplerate "+PhoneCore.toStr(sampleRate)+" old was " + PhoneCore.toStr(openedSampleRate));
            reopening = true;
            samplerateChanging = false;
            engine.reopenRequested = false;

            closeLine(false);
            if(activeEp!=null && activeEp.state>=15)
            {
                logEvent(5, "EVENT,ep terminated");
                reopening = false;
                return false;
            }
            // Pauses briefly between the close and the first open when a recorder object exists.
            if(audioRecord!=null)
                PhoneCore.pause(1);

            boolean ok=false;
            // rateset is true, so openDevice keeps sampleRate as the caller set it instead of
            // deriving it from the payload. The loop index becomes the try index, which selects
            // different buffer sizes and audio sources inside openDevice. A 100 ms pause follows
            // the third failure.
            for(int i=0;i<7;i++)
            {
                if(openDevice(activeEp,false,i,true,ix))
                {
                    initBuffers();
                    ok=true;
                    break;
                }
                if(activeEp!=null && activeEp.state>=15)
                {
                    logEvent(5, "EVENT,ep terminated");
                    reopening = false;
                    return false;
                }

                if(i==2)
                    PhoneCore.pause(100);
            }
            if(activeEp!=null && activeEp.state>=15)
            {
                logEvent(5, "EVENT,ep terminated");
                reopening = false;
                return false;
            }
            // If every wideband try failed, wideband is disabled for this recorder and for the
            // engine, and seven more tries run at 8000 Hz.
            if(!ok && sampleRate>9000)
            {
                //try with narrowband if wideband is not working
                logEvent(4, "WARNING,reopen retry with narrowband");
                widebandAllowed = false;
                engine.widebandAllowed = false;
                sampleRate = 8000;
                for(int i=0;i<7;i++){
                    if(openDevice(activeEp,false,i,true,ix))
                    {
                        initBuffers();
                        ok=true;
                        break;
                    }
                    if(activeEp!=null && activeEp.state>=15)
                    {
                        logEvent(5, "EVENT,ep terminated");
                        reopening = false;
                        return false;
                    }

                    if(i==2)
                        PhoneCore.pause(100);
                }
            }
            reopening = false;
            return ok;
        }catch (Throwable ex) {engine.logError(2,"audiorecorder.ReOpen",ex);}
        reopening = false;
        return false;
    }

	/**
	 * Opens the capture device for ep. Outside service modes 1 and 3 the open runs on the calling
	 * thread. In those two modes the request is stored, openState is set to 1, and this call polls
	 * until the run loop answers. That deferred path needs the recorder thread to be running
	 * already, because only runIteration acts on openState 1.
	 */
	public final boolean openRecorder(Endpoint ep, int tryIndex, int mode, int tries)
	{
	 try{
         if(engine.serviceMode!=1 && engine.serviceMode!=3)
         {
             reopening = true;
             boolean ok = openDevice(ep, false, tryIndex, false, mode);
             openFailed = !ok;
             reopening = false;
             return ok;
         }
         //let the recorder thread do the open
         openRequestTime = PhoneCore.now();
         openRequestEp = ep;
         openRequestFlag = false;
         openRequestTry = tryIndex;
         openRequestRetry = false;
         openRequestMode = mode;
         openRequestTries = tries;
         openState = 1;
         // Polls every 50 ms, at most 200 times (about 10 s), until openState reaches 3 (opened)
         // or 4 (failed) or the engine shuts down. Only 3 counts as success, so a timeout returns
         // false.
         for(int i=0;i<200;i++)
         {
             PhoneCore.pause(50);
             if(engine.shuttingDown || openState>2)
                 break;
         }
         if(openState==3)
             return true;
     }catch (Throwable ex) {engine.logError(3,"audiorecorder.OpenExExEx",ex);}
     reopening = false;
     return false;
	}

    /**
     * Run-loop side of a deferred open. It tries openDevice up to i2 times, using the loop index
     * as the try index, and stops early when ep reaches state 15 or the engine exits. After the
     * third failed try it pauses 150 ms and sends signal 63 to the pcm processor. i0 is only
     * logged.
     */
    private boolean checkStartMedia(Endpoint ep, boolean checkonly, int i0, boolean rateset, int i1, int i2) {
        try {
            boolean opened = false;
            reopening = true;
            traceCode = 13;
            logEvent(5, "EVENT,check start media 4009 " + PhoneCore.toStr(i0));
            for (int i = 0; i < i2; i++) {
                traceCode = 14;
                logEvent(5, "EVENT,check start media 4010 " + PhoneCore.toStr(i));
                if (ep != null && ep.state >= 15 || engine.exiting) break;

                if (openDevice(ep, checkonly, i, rateset, i1)) {
                    opened = true;
                    break;
                }

                if (i == 2) {
                    logEvent(5, "EVENT,check start media 4011");
                    PhoneCore.pause(150);
                    pcmProcessor.signal(63);
                }
            }
            traceCode = 15;
            logEvent(5, "EVENT,check start media 4012");
            reopening = false;

            // A successful open clears the engine's aec pause. A failed open still counts as
            // success when sendRtpIfOpenFail is set and, in multi-endpoint mode 1, at most one
            // endpoint is active. sendState then makes runIteration send zero-filled packets, and
            // aec is paused for 3,600,000 ms.
            if ((ep == null || ep.state < 15) && !engine.exiting) {
                if (opened) {
                    traceCode = 16;
                    engine.aecPausedUntil = 0;
                    logEvent(5, "EVENT,check start media 4013");
                    return true;
                }
                if ((engine.multiEpMode != 1 || engine.endpoints.activeCount() <= 1) && engine.sendRtpIfOpenFail > 0) {
                    sendState = engine.sendRtpIfOpenFail;
                    engine.aecPausedUntil = PhoneCore.now() + 3600000;

                    logEvent(5, "EVENT,check start media 4014");
                    return true;
                }
            } else {
                // If the endpoint has ended or the engine is exiting, this recorder is released
                // for that endpoint.
                terminateForEp(ep);
            }
        } catch (Throwable ex) {
            engine.logError(3, "audiorecorder.OpenInnerEx (" + PhoneCore.toStr(traceCode) + ")", ex);
        }
        reopening = false;
        return false;
    }

    /**
     * Opens audio recorder.
     */
    @SuppressLint("NewApi")
    private synchronized boolean openDevice(Endpoint ep, boolean checkonly, int i0, boolean rateset, int i1) {
        // Synchronized, so a direct open from openRecorder cannot overlap a deferred open from the
        // recorder thread. i0 is the try index that selects buffer-size and audio-source variants,
        // and i1 is only logged. rateset keeps the current sampleRate. checkonly skips the
        // narrowband downgrades and fails without changing wideband settings. Returns true only
        // once recording has started, or when no physical device is used.
        int step=0;
        try {
            step=1;
            samplerateChanging=false;
            engine.reopenRequested=false;
            reopening=true;

            // A different ep becomes active first, so the payload, and from it the rate and codec
            // below, follow that endpoint.
            if(ep!=null && activeEp!=ep) {
                logEvent(5, "EVENT,set audio recording2 as ep "+ep.id);
                activeEp = ep;
                changePayload(activeEp.getPayload(true));
            }

            if((activeEp!=null && activeEp.state>=15) || engine.exiting)
            {
                logEvent(5, "EVENT,ep terminated while opening");
                return false;
            }
            logEvent(3,"EVENT,open audio recorder try "+PhoneCore.toStr(i0) + " from " + PhoneCore.toStr(i1));
            engine.recorderStat = "";

            // -2 means keep the current rate; only an open without rateset lets the payload choose
            // another. Each case fires only if the current rate is not already near the target: a
            // 16000 Hz payload at sampleRate 16000 leaves -2. The 48000 case fires for any rate
            // below 47000.
            float wantedRate = -2;
            if(!rateset)
            {
                if((payloadType == engine.opus16Payload|| payloadType== 111) && engine.opus16Enabled>0 && (sampleRate<15000 || sampleRate>17000))
                {
                    logEvent(4, "EVENT,audio recorder set sample rate to 16002 before open");
                    wantedRate = 16000;
                }else if((payloadType == engine.speex16Payload|| payloadType== 105) && engine.speex16Enabled>0 && (sampleRate<15000 || sampleRate>17000))
                {
                    logEvent(4, "EVENT,audio recorder set sample rate to 16000 before open");
                    wantedRate = 16000;
                }else if((payloadType == engine.speex32Payload|| payloadType== 106) && engine.speex32Enabled>0 && (sampleRate<31000 || sampleRate>33000))
                {
                    logEvent(4, "EVENT,audio recorder set sample rate to 32000 before open");
                    wantedRate = 32000;
                }else if((payloadType == engine.opus48Payload|| payloadType== 112) && engine.opus48Enabled>0 && sampleRate<47000)
                {
                    logEvent(4, "EVENT,audio recorder set sample rate to 48000 before open");
                    wantedRate = 48000;
                }else if((payloadType == engine.opus24Payload || payloadType== 113) && engine.opus24Enabled>0 && (sampleRate<23000 || sampleRate>25000))
                {
                    logEvent(4, "EVENT,audio recorder set sample rate to 24000 before open");
                    wantedRate = 24000;
                }

                // Without wideband the rate is forced to 8000, except for a check-only open.
                if (!widebandAllowed && !checkonly) {
                    logEvent(4, "WARNING,high sample rate not supported. set sample rate back to 8000");
                    wantedRate = 8000;
                }
            }
            readCount=0;

            float realsamplerate = wantedRate;
            if(wantedRate<0)
                realsamplerate = sampleRate;
            // In multi-endpoint mode 3 and above, an already open device is reused. It is reopened
            // only when engine.reopenOnRateChange is 2 or more and the rate differs.
            if(engine.multiEpMode<3 || !opened)
            {
                logEvent(4, "EVENT,open new audio instance "+PhoneCore.toStr(engine.multiEpMode));
            }else
            {
                if(engine.reopenOnRateChange<2 || PhoneCore.sameRate(openedSampleRate,realsamplerate))
                {
                    logEvent(3,"EVENT,open audio recorder already opened");
                    return true;
                }
                logEvent(3, "EVENT,reopen audio recorder with different samplerate. old: "+PhoneCore.toStr(openedSampleRate)+" new: "+PhoneCore.toStr(realsamplerate));
            }

            if(wantedRate>0)
                sampleRate = wantedRate;

            // Try indexes above 1 set engine.audioRetried, and indexes above 0 set audioTrickStep
            // 7.
            if(i0>1)
                engine.audioRetried = true;
            if(i0>0)
                engine.audioTrickStep = 7;

            lastReadTime = PhoneCore.now();
            zeroReadCount = 0;

            // Without wideband, some codec ids are replaced by fallback ids: -104 and -105 become
            // -101, and -1011 to -1013 become -109.
            codecId = engine.codecForPayload(payloadType, true);

            // fall back to narrowband codecs when wideband is not allowed
            if (!widebandAllowed && !checkonly) {
                if (codecId == -104 || codecId == -105) {
                    codecId = -101;
                } else if (codecId == -1011 || codecId == -1013 || codecId == -1012) {
                    codecId = -109;
                }
            }

            pendingBytes=0;
            pendingBuffer=null;

            // The same framing derivation as in changePayload. It is repeated here because the
            // constructor can set payloadType without going through changePayload.
            if(engine.keepFrameSize>0 && engine.lastFrameBytes>0 && engine.codecForPayload(engine.lastPayload,false)==codecId && engine.lastFrameBytes%160==0)
            {
                logEvent(5,"EVENT,audio recorder set frame size after last rec "+PhoneCore.toStr(engine.lastFrameBytes)+" "+PhoneCore.toStr(engine.lastPayload));
                framesPerPacket=0;
                frameSize = engine.codecFrameBytes(codecId);
                if(engine.lastFrameBytes%frameSize==0)
                    framesPerPacket = engine.lastFrameBytes / frameSize;
                if (framesPerPacket <= 0 || framesPerPacket > 6)
                    framesPerPacket = engine.codecFramesPerPacket(codecId);
            }else
            {
                frameSize = engine.codecFrameBytes(codecId);
                framesPerPacket = engine.codecFramesPerPacket(codecId);
            }
            minOutputBytes = PhoneCore.codecMinOutput(codecId);
            minPacketBytes = engine.codecMinBytes(codecId);
            packetMillis = framesPerPacket * engine.codecFrameMillis(codecId);
            packetBits = 8 * framesPerPacket * engine.codecPacketMillis(codecId);

            if (engine.packetMillisSetting >= 10 && codecId > -109) {
                packetBits = 8 * engine.packetMillisSetting;
                framesPerPacket = engine.packetMillisSetting / engine.codecPacketMillis(codecId);
                if (framesPerPacket <= 0 || framesPerPacket > 6)
                {
                    framesPerPacket = engine.codecFramesPerPacket(codecId);
                    if (framesPerPacket <= 0 || framesPerPacket > 6)
                        framesPerPacket = 2;
                }
            }

            bufferOffset=0;
            dtmfMarkerPending=1;
            statStartTime=PhoneCore.now();
            waitCounter=0;
            step=3;

            String endpointstat="";
            if(engine.deviceName==null)
                engine.deviceName = "";

            if(activeEp!=null)
                endpointstat = " payload: " + PhoneCore.toStr(activeEp.getPayload(true)) +
                    " codec:  " + engine.codecName(engine.codecForPayload(activeEp.getPayload(true), false), 0) +
                    " starting with rtp cseq " + PhoneCore.toStr(activeEp.rtpStartSeq);
            logEvent(3,"EVENT,open audio recorder instance: " + PhoneCore.toStr(engine.recorderCount) +
                    " device: " + engine.deviceName +
                    " samplerate: "+PhoneCore.toStr(sampleRate)+
                    " timing: " + PhoneCore.toStr((long) (packetBits / 8)) + " (" + engine.codecPacketMillis(codecId) + ")" +
                    " frames: " + PhoneCore.toStr(framesPerPacket) + " (" + PhoneCore.toStr(engine.codecFramesPerPacket(codecId)) + ")" +
                    " pcmbuff: " + PhoneCore.toStr(framesPerPacket*frameSize) + " (" + PhoneCore.toStr(frameSize) + ")" +
                    " min: " + PhoneCore.toStr(minPacketBytes)+
                    " "+endpointstat);

            // Any previous line is closed before opening, with a forced close for try indexes
            // above 1.
            closeLineFor(i0);

            logEvent(5, "EVENT,audiorec open 100...");

            // Recorded before the attempt, so it holds the attempted rate even when the open
            // fails.
            openedSampleRate = sampleRate;

            AudioManager audioManager = (AudioManager) engine.getService("audio");
            // Headset detection runs once per engine, guarded by headsetChecked. A wired headset
            // sets headsetCheck to 0, and no headset sets it to 2.
            if(!engine.headsetChecked && engine.headsetCheck==1)
            {
                logEvent(6, "EVENT, check devisheadset");
                if(engine.deviceName==null)
                    engine.deviceName = "";
                int headset;
                if(engine.sdkLevel>=5 && audioManager.isWiredHeadsetOn())
                {
                    logEvent(5, "EVENT,audiotrick headset is on on rec");
                    headset = 1;
                    engine.audioTrickStep = 8;
                }else
                    headset = 0;
                if(headset==2)
                {
                    logEvent(6, "EVENT, check firstheadset");
                    headset = engine.detectHeadset();
                }
                if(headset==1)
                    engine.headsetCheck = 0;
                else engine.headsetCheck = 2;
            }
            // With aec level 1, an earlier aec failure turns aec off. Otherwise a wired headset
            // sets level 0 and no headset sets level 2, and the aec type then follows
            // engine.aecTypeSetting.
            if(!engine.headsetChecked && engine.aecLevel==1)
            {
                if(engine.aecFailed)
                {
                    engine.aecLevel = 0;
                    engine.aecType = 0;
                }else
                {
                    logEvent(6, "EVENT, check devisheadset2");
                    if(engine.deviceName==null)
                        engine.deviceName = "";
                    int headset;
                    if(engine.sdkLevel>=5 && audioManager.isWiredHeadsetOn())
                    {
                        logEvent(5, "EVENT,audiotrick headset is on on rec");
                        engine.audioTrickStep = 9;
                        headset = 1;
                    }else
                        headset = 0;
                    if(headset==2)
                    {
                        logEvent(6, "EVENT, check firstheadset2");
                        headset = engine.detectHeadset();
                    }
                    if(headset==1)
                        engine.aecLevel = 0;
                    else engine.aecLevel = 2;
                    if(engine.aecTypeSetting==0)
                        engine.aecType = 0;
                    else if(engine.aecTypeSetting==1)
                    {
                        if(engine.aecLevel==0 && engine.aecType!=2)
                            engine.aecType = 0;
                        else if(engine.aecType<=0)
                        {
                            if(engine.performanceIndex(true)<4000)
                                engine.aecType = 1;
                            else engine.aecType = 2;
                        }
                    }
                }
            }
            // After the branches above, the aec type is set again from the level alone. It becomes
            // 0 when the level is 0 or below. Otherwise it is 1 on devices with a performance
            // index below 4000 and 2 on the rest.
            engine.headsetChecked = true;
            if(engine.aecLevel<=0)
                engine.aecType = 0;
            else if(engine.performanceIndex(true)<4000)
                engine.aecType = 1;
            else engine.aecType = 2;
            // A denoiseLevel of 3 is resolved to a concrete level: 1 with aec type 1 or aec level
            // 1, 2 with aec type 2, and 0 otherwise.
            if(engine.denoiseLevel==3)
            {
                if(engine.aecLevel>0 || engine.aecType>0)
                {
                    if(engine.aecType==1 || engine.aecLevel==1)
                        engine.denoiseLevel = 1;
                    else if(engine.aecType==2)
                        engine.denoiseLevel = 2;
                    else engine.denoiseLevel = 0;
                }else
                    engine.denoiseLevel = 0;
            }

            // Without a physical device, the recorder counts as opened. sendState 3 then makes
            // runIteration produce zero-filled packets at packet pace.
            if(!engine.useAudioDevice)
            {
                logEvent(3, "EVENT, not using audio physical recorder device");
                sendState = 3;
                opened = true;
                openedPayload = payloadType;
                return true;
            }

            try
            {
                // The echo, noise and gain parameters are requested only while a wired headset is
                // on, and failures are ignored.
                if(engine.sdkLevel>=5 && audioManager.isWiredHeadsetOn()) {
                    audioManager.setParameters("noise_suppression=on");
                    audioManager.setParameters("auto_gain=on");
                    audioManager.setParameters("echo_cancellation=on");
                    audioManager.setParameters("echo_cancel=on");
                    audioManager.setParameters("aec=on");
                    audioManager.setParameters("agc=on");
                }
            }catch (Throwable err) {}

            // 16 is AudioFormat.CHANNEL_IN_MONO, available from SDK level 5. Try indexes 4 and
            // above, and older systems, use 2, the older mono constant.
            int inpchannel;
            if(engine.sdkLevel>=5 && i0<4)
                inpchannel = 16;
            else inpchannel = 2;

            // Format 2 is 16-bit PCM. A minimum of 0 or below, which is an error code, or one
            // above 32000 is replaced by 320.
            int min = AudioRecord.getMinBufferSize((int)sampleRate,inpchannel,2);
            if(min<=0)
            {
                logEvent(3,"WARNING,audiorecorder min buffsize ret " + PhoneCore.toStr(min));
                min = 320;
            }else if(min>32000)
            {
                logEvent(3,"WARNING,audiorecorder min buffsize ret " + PhoneCore.toStr(min));
                min = 320;
            }else
            {
                logEvent(5,"EVENT,audiorecorder min buffsize ret " + PhoneCore.toStr(min));
            }
            // The buffer is frames × frame bytes × engine.bufferFactor, raised to twice the
            // minimum when smaller. For example, 2 frames of 320 bytes with a factor of 4 give
            // 2560. Try 2 then uses 4 × min, try 3 doubles the size, try 4 halves it and try 5
            // uses 2 × min. The result is never below min.
            int bufferBytes = framesPerPacket*frameSize*engine.bufferFactor;
            if(bufferBytes<min)
                bufferBytes = min*2;

            if(i0==2)
                bufferBytes = min*4;
            else if(i0==3)
                bufferBytes *= 2;
            else if(i0==4)
                bufferBytes /= 2;
            else if(i0==5)
                bufferBytes = min*2;

            if(bufferBytes<min)
                bufferBytes = min;

            boolean recorderInitialized=false;
            try
            {
                audioManager.setMicrophoneMute(false);
            }catch (Throwable err) {engine.logWarning(2,"audiorecorder.setMicrophoneMuteOff",err);}
            try{
                int rt = 1;
                int jo = engine.audioSource;
                // Try 1 swaps audio source settings 0 and 1 so the other source gets a chance.
                if(i0==1)
                {
                    logEvent(5,"EVENT,audiotrickrec trycount");
                    if(jo==0)
                        jo = 1;
                    else if(jo==1)
                        jo = 0;
                }

                String sourceName = "";
                // Maps the engine's source setting to an AudioRecord source: 0 DEFAULT, 1 MIC, 2
                // VOICE_UPLINK, 3 VOICE_DOWNLINK, 4 VOICE_CALL, 7 VOICE_COMMUNICATION. Setting 1
                // picks VOICE_COMMUNICATION from SDK level 10, except one device prefix below
                // level 11, which uses MIC. Setting 6 picks it only from level 11. Unknown
                // settings keep MIC.
                switch (jo)
                {
                    case 0:
                        sourceName = "DEFAULT";
                        rt = 0;
                        break;
                    case 1:
                        if(engine.sdkLevel<11 && Build.DEVICE.toUpperCase().startsWith("GT-I9100"))
                        {
                            sourceName = "MIC";
                            rt = 1;
                        }else if(engine.sdkLevel>=11)
                        {
                            sourceName = "VOICE_COMMUNICATION";
                            rt = 7;
                        }else if(engine.sdkLevel>=10)
                        {
                            sourceName = "VOICE_COMMUNICATION_old";
                            rt = 7;
                        }else
                        {
                            sourceName = "DEFAULT";
                            rt = 0;
                        }
                        break;
                    case 2:
                        sourceName = "MIC";
                        rt = 1;
                        break;
                    case 3:
                        sourceName = "VOICE_CALL";
                        rt = 4;
                        break;
                    case 4:
                        sourceName = "VOICE_DOWNLINK";
                        rt = 3;
                        break;
                    case 5:
                        sourceName = "VOICE_UPLINK";
                        rt = 2;
                        break;
                    case 6:
                        if(engine.sdkLevel>=11) {
                            sourceName = "VOICE_COMMUNICATION";
                            rt = 7;
                            break;
                        }
                        sourceName = "DEFAULT";
                        rt = 0;
                        break;
                    default:
                        break;
                }

                // When the engine asks for it, the audio mode is switched to in-call (2) and back
                // to normal (0) before opening, except on try 5.
                if(engine.needsSamsungTrick() && i0!=5)
                {
                    logEvent(5,"EVENT,recorder samsung trick");
                    engine.audioTrickStep=10;
                    audioManager.setMode(2);
                    audioManager.setMode(0);
                }

                // Try-index overrides of the source: try 2 uses MIC, and try 3 uses DEFAULT after
                // an in-call/normal mode toggle. Try 4 uses VOICE_UPLINK and, from SDK 11,
                // in-communication mode 3, and try 6 uses DEFAULT.
                if(i0==2)
                {
                    sourceName = "MIC";
                    rt = 1;
                }else if(i0==3)
                {
                    sourceName = "DEFAULT";
                    rt = 0;
                    audioManager.setMode(2);
                    audioManager.setMode(0);
                }else if(i0==4)
                {
                    sourceName = "VOICE_UPLINK";
                    rt = 2;
                    if(engine.sdkLevel>=11)
                        audioManager.setMode(3);
                }else if(i0==6)
                {
                    sourceName = "DEFAULT";
                    rt = 0;
                }

                logEvent(5, "EVENT,audiorecorder opening with mode "+ PhoneCore.toStr(jo) + " " + PhoneCore.toStr(audioManager.getMode()) + " buffer "+ PhoneCore.toStr(min)+" "+ PhoneCore.toStr(bufferBytes)+" sample: "+PhoneCore.toStr((int)sampleRate)+" source: "+PhoneCore.toStr(rt)+" "+sourceName+" channel: "+PhoneCore.toStr(1));
                audioRecord = new AudioRecord(rt,(int)sampleRate,inpchannel,2,bufferBytes);

                boolean initialized = true;
                int st = audioRecord.getState();
                // State 1 is AudioRecord.STATE_INITIALIZED; any other state means the recorder
                // cannot record.
                if(st!=1)
                {
                    logEvent(4, "WARNING,recorder state is "+ PhoneCore.toStr(st));
                    initialized = false;
                    // On try 5 the rate drops to 8000, and sources 0, 1, 7, 5 and 4 are tried in
                    // turn, first with the computed buffer and then with the minimum. A recorder
                    // is replaced only while the current one is uninitialized, so the first one
                    // that initializes is kept.
                    if(i0==5)
                    {
                        sampleRate = 8000;
                        int channel;
                        if(engine.sdkLevel>=5)
                            channel = 16;
                        else channel = 2;
                        // try other sources, first with the computed buffer then with the minimum buffer
                        int[] sources = {0, 1, 7, 5, 4};
                        for(int round=0;round<2;round++)
                        {
                            for(int source : sources)
                            {
                                if(audioRecord.getState()!=1)
                                {
                                    try{
                                        audioRecord.release();
                                    }catch (Throwable err){}
                                    audioRecord = new AudioRecord(source,(int)sampleRate,channel,2,round==0 ? bufferBytes : min);
                                }
                            }
                        }
                        initialized = audioRecord.getState()==1;
                    }
                }
                if(audioRecord!=null && initialized)
                {
                    audioRecord.startRecording();
                    recorderInitialized = true;
                }
            }catch (Throwable e){
                engine.logError(2,"audiorecorder.OpendefaultX ("+PhoneCore.toStr(3)+")",e);
                if(firstErrorPending)
                    firstErrorPending=false;
            }

            // A check-only open just reports failure and leaves the wideband settings alone.
            if(!recorderInitialized && checkonly)
            {
                logEvent(3,"ERROR,cannot open audio recorder device with high sample rate checkonly");
                closeLineFor(i0);
                return false;
            }
            // A failed wideband open downgrades this recorder and the engine to 8000 Hz
            // narrowband, unless the endpoint has already ended, so the caller's next try runs
            // narrowband.
            if(!recorderInitialized && sampleRate>9000)
            {
                if(activeEp==null || activeEp.state<15)
                {
                    logEvent(2,"ERROR,cannot open audio recorder device with high sample rate");
                    sampleRate=8000;
                    widebandAllowed=false;
                    engine.widebandAllowed = false;
                }
                closeLineFor(i0);
                return false;
            }

            // A failed narrowband open marks the engine's recorder as failed. It sets lastError to
            // 55 unless an error is already recorded.
            if (!recorderInitialized) {
                engine.recorderFailed=true;
                if(engine.lastError<=0)
                    engine.lastError = 55;
                if(checkonly)
                    logEvent(3,"WARNING,cannot open audio recorder device checkonly");
                else logEvent(1,"ERROR,cannot open audio recorder device");

                closeLineFor(i0);

                // After a failed try 3, the pcm processor gets signal 214 and the call pauses 150
                // ms.
                if(i0==3)
                {
                    pcmProcessor.signal(214);
                    PhoneCore.pause(150);
                }

                return false;
            }
            // Android's built-in effects (API 16 and up) are attached to the recorder's audio
            // session when the engine's matching hw setting is above 1, or above 0 while aecEngine
            // is not 1. A created echo canceller also sets hwAec to 3. Failures are logged and do
            // not fail the open.
            if(engine.sdkLevel>=16 && (engine.hwAec>1 || (engine.hwAec>0 && engine.aecEngine!=1)))
            {
                try {
                    if (engine.sdkLevel >= 16 && AcousticEchoCanceler.isAvailable()) {
                        logEvent(5, "EVENT,audiorec set hardware aec");
                        AcousticEchoCanceler hardwareaec = AcousticEchoCanceler.create(audioRecord.getAudioSessionId());
                        if (hardwareaec != null) {
                            engine.hwAec = 3;
                            hardwareaec.setEnabled(true);
                        }
                    }
                }catch (Throwable err5) {
                    engine.logError(2, "audiorecorder.sethardwareaec", err5);
                }
            }
            if(engine.sdkLevel>=16 && (engine.hwDenoise>1 || (engine.hwDenoise>0 && engine.aecEngine!=1)))
            {
                try {
                    if (engine.sdkLevel >= 16 && NoiseSuppressor.isAvailable()) {
                        logEvent(5, "EVENT,audiorec set hardware denoise");
                        NoiseSuppressor hardwaredenoise = NoiseSuppressor.create(audioRecord.getAudioSessionId());
                        if (hardwaredenoise != null) {
                            hardwaredenoise.setEnabled(true);
                        }
                    }
                }catch (Throwable err5) {
                    engine.logError(2, "audiorecorder.sethardwarenoisesupress", err5);
                }
            }
            if(engine.sdkLevel>=16 && (engine.hwAgc>1 || (engine.hwAgc>0 && engine.aecEngine!=1)))
            {
                try {
                    if (engine.sdkLevel >= 16 && AutomaticGainControl.isAvailable()) {
                        logEvent(5, "EVENT,audiorec set hardware agc");
                        AutomaticGainControl hardwareagc = AutomaticGainControl.create(audioRecord.getAudioSessionId());
                        if (hardwareagc != null) {
                            hardwareagc.setEnabled(true);
                        }
                    }
                }catch (Throwable err5) {
                    engine.logError(2, "audiorecorder.sethardwareagc", err5);
                }
            }

            // opened is set only after startRecording succeeded, so runIteration reads only from a
            // started recorder.
            opened=true;
            step=9;
            openedPayload = payloadType;
            logEvent(3,"EVENT,audiorecorder opened successfully");
            return true;
        }catch (Throwable ex) {engine.logError(1,"audiorecorder.Open ("+PhoneCore.toStr(step)+")",ex);closeLineFor(i0);}
        return false;
	}

    /**
     * Marks the recorder terminated, which stops run and runIteration, then releases the line and
     * the codec objects through closeDevice.
     */
    public final void terminate()
    {
        logEvent(5,"EVENT,audiorecorder terminate forced");
        terminated = true;
        closeDevice();
        terminated = true;
    }

    /**
     * Starts the thread once. The startRequested flag keeps a second call from calling
     * Thread.start again, which would throw IllegalThreadStateException.
     */
    public final void startRecording()
    {
       if(startRequested)
           return;
       startRequested=true;
       start();
    }

    /**
     * Compares the real packet interval of this session with packetMillis, but only after more
     * than 20 packets, and adjusts the engine's saved cpu-load counters. For example, 10,000 ms at
     * 20 ms expects 500 packets, so any frameCount from 455 to 555 counts as on time. On time with
     * over 1000 packets lowers recorderCpuLoad by 5, not below 0. Off time marks the endpoint
     * high-load and, with over 1000 packets, raises cpuLoad up to 18 and recorderCpuLoad up to 10.
     * Both counters are reset either way.
     */
    public final void logRiValStat() {
        if(frameCount>20 && frameIntervalStart!=0 && packetMillis>0)
        {
            try {
                if (readStatCount > 0)
                    logEvent(5, "EVENT, stat packet read io avgtime: " + PhoneCore.toStr(readStatTotal / readStatCount));
                readStatCount = 0;
                readStatTotal = 0;
                // frameIntervalStart is reused here to hold the elapsed milliseconds.
                frameIntervalStart = PhoneCore.now() - frameIntervalStart;
                long expected = frameIntervalStart / packetMillis;
                engine.recorderStat = " rival: " + PhoneCore.toStr(frameIntervalStart / frameCount) + ", eival: " + PhoneCore.toStr((long) packetMillis);
                if (!(expected > frameCount * 1.1) && !(expected < frameCount * 0.9)) {
                    logEvent(5, "EVENT, stat packet read frame ival is " + PhoneCore.toStr(frameIntervalStart / frameCount) + ". precalc was: " + PhoneCore.toStr((long) packetMillis));
                    if(frameCount>1000 && engine.recorderCpuLoad > 0) {
                        engine.recorderCpuLoad -= 5;
                        if (engine.recorderCpuLoad < 0) engine.recorderCpuLoad = 0;
                        engine.saveSetting("subshighrecordercpuusage", engine.recorderCpuLoad);
                    }
                }else
                {
                    if(activeEp!=null) activeEp.highLoad = true;
                    logEvent(3, "WARNING, stat packet read frame ival is " + PhoneCore.toStr(frameIntervalStart / frameCount) + " instead of " + PhoneCore.toStr((long) packetMillis));
                    if(frameCount>1000 && engine.cpuLoad < 18) {
                        if (engine.cpuLoad < 0) engine.cpuLoad = 0;
                        engine.cpuLoad++;
                        engine.saveSetting("subshighcpuusage2", engine.cpuLoad);
                    }
                    if(frameCount>1000 && engine.recorderCpuLoad < 10) {
                        engine.recorderCpuLoad++;
                        engine.saveSetting("subshighrecordercpuusage", engine.recorderCpuLoad);
                    }
                }
            }catch (Throwable err5)
            {
                engine.logError(1,"audiorecorder.LogRIValStat",err5);
            }
        }
        frameIntervalStart=0;
        frameCount=0;
    }

    /**
     * Early overload check. It runs only on devices with fewer than 6 cores and either a
     * performance index up to 5000 or fewer than 4 cores. It fires twice per recorder, after more
     * than 100 packets and 2 s, then after more than 700 packets and 7 s. Packets more than 10%
     * behind schedule count as slow: 2,500 ms at 20 ms expects 125, which is above 1.1 × 101, so
     * 101 packets are slow.
     */
    public final void checkPacketReadStat() {
        if (engine.cpuCores() < 6 && (engine.performanceIndex(true) <= 5000 || engine.cpuCores() < 4)) {
            if ((packetCheckState == 0 && checkFrameCount > 100 && PhoneCore.now() - checkIntervalStart > 2000 && checkIntervalStart != 0 && packetMillis > 0) ||
                    (packetCheckState == 1 && checkFrameCount > 700 && PhoneCore.now() - checkIntervalStart > 7000 && checkIntervalStart != 0 && packetMillis > 0)) {
                try {
                    packetCheckState++;
                    checkIntervalStart = PhoneCore.now() - checkIntervalStart;
                    if (checkIntervalStart / packetMillis > checkFrameCount * 1.1) {
                        if (engine.recorderCpuLoad < 10) {
                            engine.recorderCpuLoad++;
                            engine.saveSetting("subshighrecordercpuusage", engine.recorderCpuLoad);
                        }

                        // When a slow reader has aec active, the endpoint's aec is destroyed under
                        // engine.aecLock and disabled for it. From recorderCpuLoad 2, aec is
                        // paused for 240,000 ms. From 5 it is switched off more widely and paused
                        // for 3,900,000 ms.
                        if (activeEp!=null && activeEp.aec!=null) {
                            logEvent(3, "WARNING, check packet read frame ival is " + PhoneCore.toStr(checkIntervalStart / checkFrameCount) + " instead of " + PhoneCore.toStr((long) packetMillis) + " with aec");
                            synchronized (engine.aecLock) {
                                if (activeEp != null && activeEp.aec != null) {
                                    try{activeEp.aecDisabled=true;activeEp.aec.destroy();}catch (Throwable err){}activeEp.aec=null;
                                }
                            }
                            if (engine.recorderCpuLoad > 1) {
                                logEvent(3, "WARNING, turn off aec temporarily because of high cpu load on recorder thread");
                                if(engine.aecOffState<=0) engine.aecOffState = 1;
                                boolean pauseExpired = engine.aecPausedUntil == 0 || engine.aecPausedUntil < PhoneCore.now();
                                engine.aecPausedUntil = PhoneCore.now()+240000;

                                if (engine.recorderCpuLoad > 4) {
                                    engine.aecOffState = 2;
                                    // The process-wide switch-off and the saved doaeccalculated
                                    // change apply only when no pause was running. A value of 0 or
                                    // less with aec on becomes 1, and 2 becomes 0.
                                    if (pauseExpired) {
                                        engine.aecDisabledForProcess = true;
                                        if (engine.aecCalculated <= 0 && engine.aecLevel > 0) {
                                            logEvent(4, "WARNING, turn off aec for this process because of high cpu load on recorder thread a");
                                            engine.aecCalculated = 1;
                                            engine.saveSetting("doaeccalculated", engine.aecCalculated);
                                            engine.saveNote("note_highload3", PhoneCore.dateString());
                                        } else {
                                            if (engine.aecCalculated == 2) {
                                                logEvent(4, "WARNING, turn off aec for this process because of high cpu load on recorder thread b");
                                                engine.aecCalculated = 0;
                                                engine.saveSetting("doaeccalculated", engine.aecCalculated);
                                                engine.saveNote("note_highload4", PhoneCore.dateString());
                                            } else {
                                                logEvent(4, "WARNING, turn off aec for this process because of high cpu load on recorder thread c");
                                            }
                                            engine.aecLevel= 0;
                                        }
                                    }
                                    // If every processing level is already 0 or below, the
                                    // features themselves are disabled; otherwise only the levels
                                    // are zeroed. Agc, silence and hardware denoise are also
                                    // cleared unless agcSetting is 1.
                                    if (engine.aecLevel <= 0 && engine.aecType <= 0 && engine.denoiseLevel <= 0 && engine.agcLevel <= 0) {
                                        engine.aecEnabled = false;
                                        engine.headsetCheck = 0;
                                        engine.denoiseSetting = 0;
                                        engine.hwAgc = 0;
                                        engine.hwAec = 0;
                                    } else {
                                        engine.aecLevel = 0;
                                        engine.aecType = 0;
                                        engine.denoiseLevel = 0;
                                    }
                                    if (engine.agcSetting != 1) {
                                        engine.agcLevel = 0;
                                        engine.silenceLevel = 0;
                                        engine.hwDenoise = 0;
                                    }
                                    engine.aecPausedUntil = PhoneCore.now()+3900000;
                                }
                            }
                        } else {
                            logEvent(3, "WARNING, check packet read frame ival is " + PhoneCore.toStr(checkIntervalStart / checkFrameCount) + " instead of " + PhoneCore.toStr((long) packetMillis) + " without aec");
                        }
                    }else
                    {
                        // On time lowers recorderCpuLoad by 1, or by 2 when more than 700 packets
                        // were counted, and never below 0.
                        if (engine.recorderCpuLoad > 0) {
                            engine.recorderCpuLoad--;
                            if (checkFrameCount > 700)
                                engine.recorderCpuLoad--;
                            if (engine.recorderCpuLoad < 0)
                                engine.recorderCpuLoad = 0;
                            engine.saveSetting("subshighrecordercpuusage", engine.recorderCpuLoad);
                        }
                        logEvent(6, "EVENT, check packet read frame ival is " + PhoneCore.toStr(checkIntervalStart / checkFrameCount) + ". precalc was: " + PhoneCore.toStr((long) packetMillis));
                    }
                    checkIntervalStart = 0;
                    checkFrameCount = 0;
                }catch (Throwable err5)
                {
                    engine.logError(1,"audiorecorder.CheckRIValStat",err5);
                }
            }
        }
    }

    /**
     * Detaches ep and closes the device unless another endpoint can keep using it. A call made
     * while another one is still running (within 60 s) returns at once, and lastTerminateTime is
     * reset to 0 on both normal exits.
     */
    public final void terminateForEp(Endpoint ep)
        {
            if(lastTerminateTime!=0 && PhoneCore.now()-lastTerminateTime<60000 && PhoneCore.now()-lastTerminateTime>=0)
                return;
            lastTerminateTime = PhoneCore.now();

            // The worker queues are stopped first, and the session interval statistics are logged,
            // before any endpoint bookkeeping.
            if(preprocessQueue!=null)
            {
                try {preprocessQueue.stop();}catch (Throwable err){}
                preprocessQueue = null;
            }
            if(encodeQueue!=null)
            {
                try {encodeQueue.stop();}catch (Throwable err){}
                encodeQueue = null;
            }
            if(sendQueue!=null)
            {
                try {sendQueue.stop();}catch (Throwable err){}
                sendQueue = null;
            }

            logRiValStat();

            // In multi-endpoint mode 3 and above, ep is removed from every slot and from activeEp,
            // and a new best endpoint is chosen. The device stays open when the recorder is still
            // healthy and another slot holds an endpoint in state 10..14.
            if(engine.multiEpMode==3 || engine.multiEpMode>3)
            {
                if(ep!=null && firstEp == ep) {logEvent(5,"EVENT,terminate audio recording for ep1 "+ep.id); firstEp=null;}
                if(ep!=null && secondEp == ep) {logEvent(5,"EVENT,terminate audio recording for ep2 "+ep.id); secondEp=null;}
                if(ep!=null && thirdEp == ep) {logEvent(5,"EVENT,terminate audio recording for ep3 "+ep.id); thirdEp=null;}
                if(ep!=null && fourthEp == ep) {logEvent(5,"EVENT,terminate audio recording for ep4 "+ep.id); fourthEp=null;}
                if(ep!=null && fifthEp == ep) {logEvent(5,"EVENT,terminate audio recording for ep5 "+ep.id); fifthEp=null;}
                if(ep!=null && activeEp == ep) {logEvent(5,"EVENT,terminate audio recording for ep "+ep.id); activeEp=null;}

                assignToBestEp(ep);

                if(!this.threadEnded && !this.openFailed && !this.terminated && !engine.shuttingDown && hasOtherBestEp(ep))
                {
                    logEvent(5,"EVENT,not closing audio rec on terminate b");
                    lastTerminateTime = 0;
                    return;
                }
            }
            terminated = true;
            closeDevice();
            terminated = true;
            lastTerminateTime = 0;
        }

     /**
      * Clears activeEp and closes the line normally. It then closes whichever of the four
      * AudioBuffer codec objects exist, clearing the engine's opusActive flag for each one closed.
      * Returns false only if an error occurs.
      */
     private boolean closeDevice()
     {
         try{
             logEvent(5,"EVENT,audiorecorder close");
             reopening=false;
             logRiValStat();
             activeEp=null;
             this.closeLine(false);

             if(this.narrowOpusCodec!=null) {this.narrowOpusCodec.close();this.narrowOpusCodec=null;engine.opusActive=false;}
             if(this.opusWbCodec!=null) {this.opusWbCodec.close();this.opusWbCodec=null;engine.opusActive=false;}
             if(this.opusSwbCodec!=null) {this.opusSwbCodec.close();this.opusSwbCodec=null;engine.opusActive=false;}
             if(this.opusCodec!=null) {this.opusCodec.close();this.opusCodec=null;engine.opusActive=false;}
             return true;
         }catch (Throwable ex) {engine.logError(2,"audiorecorder.Close",ex);}
         return false;
     }

   /**
    * Sizes a packet as framesPerPacket × frameSize and allocates three arrays of twice that plus
    * 128 bytes, at least 3600. For example, 2 × 320 = 640 gives 1408, which is raised to 3600. It
    * must run after the framing is set and before reads: run calls it at start, and reopen calls
    * it again after each successful open.
    */
   private void initBuffers()
   {
      try
	  {
	  bufferSize = framesPerPacket * frameSize;
      lastReadCount = bufferSize;

      allocSize = bufferSize;
	  allocSize = bufferSize * 2+128;

      if(allocSize<3600)
          allocSize = 3600;

      readBuffer = new byte[allocSize];
      encodeBuffer = new byte[allocSize];
      sendBuffer = new byte[allocSize];

      pendingBytes=0;
      }catch (Throwable ex) {engine.logError(3,"audiorecorder.InitRunner",ex);}
   }

   /**
    * Thread body. It registers the thread, signals media start if the endpoint is already in state
    * 12..14, allocates buffers, and loops on runIteration until terminated or the engine exits. An
    * exception continues the loop only if handleRunError agrees, and a false return ends it.
    */
   @Override
   public final void run()
   {
    try
    {
        engine.registerThread("AudioRecorder");
        ThreadHelper.init();
        if(activeEp!=null && activeEp.state>=12 && activeEp.state<15)
        {
            mediaStartState = 3;
            engine.onMediaStart("rec1");
        }
        traceCode=1;
        initBuffers();
        traceCode=2;

        runStartTime = PhoneCore.now();
        lastReadTime = PhoneCore.now();
        zeroReadCount = 0;

        logEvent(5,"EVENT, start audio recording run " + PhoneCore.toStr(engine.volumeIn));

        stepCode=1;
        if (engine.volumeIn<=0)
        {
            logEvent(3,"WARNING, volumein is "+PhoneCore.toStr(engine.volumeIn));
        }

        stepCode=2;
        statStartTime = PhoneCore.now();
        waitCounter=0;
        while(!terminated && !engine.exiting)
        {
            try
            {
                traceCode = 3;
                if(runIteration())
                    continue;
            }catch (Throwable ex) {if(handleRunError(ex,"ARecord_Run")) continue;}
            break;
        }

        logEvent(5,"EVENT, thread terminated");
        traceCode=10;
    }catch (Throwable ex) {
        // Errors within 500 ms of the engine's exit are logged as events with their message rather
        // than as errors.
        if(engine.exitTime!=0 && PhoneCore.now()-engine.exitTime<500 && ex.getMessage()!=null)
            logEvent(4,"EVENT, on audiorecorder.run ("+PhoneCore.toStr(traceCode)+") "+ex.getMessage());
        else engine.logError(2,"audiorecorder.run ("+PhoneCore.toStr(traceCode)+")",ex);
    }

    threadEnded=true;
    try
    {
        // On exit in multi-endpoint mode 3 and above, the engine's recorder references to this
        // instance are cleared. The line is force-closed if terminated, and startRequested is
        // reset.
        if((engine.multiEpMode==3 || engine.multiEpMode>3) && this==engine.recorder) {engine.recorder = null; }
        if((engine.multiEpMode==3 || engine.multiEpMode>3) && this==engine.secondRecorder) {engine.secondRecorder = null; }
        if(terminated) this.closeLine(true);
    }catch (Throwable ignored) {}
    terminated=true;
    startRequested=false;
   }

   /**
    * One step of the recording loop; it returns true to continue and false to stop. It idles when
    * nothing needs capturing and performs a deferred open. It waits for the device and starts
    * playback to the remote side. Then it reads from AudioRecord or zero-fills a packet, gathers
    * partial reads up to bufferSize, and reopens after many empty reads. A full packet goes to
    * queueRecordedPcm, whose result ends the step.
    */
   private boolean runIteration()
   {
    try
    {
        if(terminated)
            return false;
        stepCode=4205;
        // In playback modes 0 and 1, capture runs only for playback to the remote side. When there
        // is no pending file or memory playback for this line and no unfinished playback globally
        // or on the endpoint, the loop sleeps 300 ms.
        if((engine.playbackMode==0 || engine.playbackMode==1) && (engine.playState!=1 || engine.playData!=null || engine.playFile.length()<=0 || (engine.playLine>0 && (activeEp==null || activeEp.line!=engine.playLine))) &&
                (engine.playState!=2 || engine.playData==null || (engine.playLine>0 && (activeEp==null || activeEp.line!=engine.playLine))) &&
                (engine.playData==null || engine.playState<=1 || engine.playOffset+readBytes>=engine.playLength || engine.playLength<=0) &&
                (activeEp==null || activeEp.playData==null || activeEp.playState<=1 || activeEp.playOffset+readBytes>=activeEp.playLength || activeEp.playLength<=0))
        {
            stepCode=3;
            PhoneCore.pause(300);
            return true;
        }

        // While terminateForEp runs, the loop pauses instead of touching the device.
        if(lastTerminateTime!=0 && PhoneCore.now()-lastTerminateTime<60000 && PhoneCore.now()-lastTerminateTime>=0)
        {
            stepCode=4201;
            PhoneCore.pause(1);
            return true;
        }

        // Performs an open posted by openRecorder on this thread. openState 2 marks it in
        // progress, and 3 or 4 reports the result to the polling caller.
        if(openState==1)
        {
            stepCode=4;
            openState=2;
            if(checkStartMedia(openRequestEp,openRequestFlag,openRequestTry,openRequestRetry,openRequestMode,openRequestTries))
            {
                openFailed = false;
                openState=3;
            }else
            {
                openFailed = true;
                openState=4;
            }
        }

        // Capture path: while the device is not open or capture is suppressed, the loop takes a
        // minimal sleep and tries again.
        if(sendState<=2 && (opened || sendState<=0))
        {
            if(!opened || suppressed)
            {
                stepCode=6;
                if(engine.traceLevel>=9)
                    logEvent(9,"EVENT, audio recording run wait for open x. opened: "+PhoneCore.toStr(opened)+", supressed: "+PhoneCore.toStr(suppressed));
                if(logWaitOnce)
                {
                    logWaitOnce = false;
                    logEvent(5,"EVENT, audio recording run wait for open. opened: "+PhoneCore.toStr(opened)+", supressed: "+PhoneCore.toStr(suppressed));
                }
                sleep(0,1);
                return true;
            }
        } else if(waitCounter>=12 && sendState<=1 || waitCounter>=(PhoneCore.now()-statStartTime)/packetMillis)
        {
            // Zero-fill path, paced by waitCounter against elapsed time: 200 ms after
            // statStartTime at packetMillis 20 allows 10 packets, so a counter at 10 sleeps. With
            // sendState 1, after 12 packets only one packet per engine.keepaliveInterval is sent,
            // up to 500.
            if(sendState!=1 || waitCounter>=500 || engine.keepaliveInterval<=0 || PhoneCore.now()-lastRetryTime<engine.keepaliveInterval)
            {
                if(logWaitOnce)
                {
                    logWaitOnce = false;
                    logEvent(5,"EVENT, audio recording run wait for sendrtpifopenfail "+PhoneCore.toStr((long) sendState));
                }
                stepCode=5;
                sleep(0,1);
                return true;
            }
            lastRetryTime = PhoneCore.now();
            waitCounter++;
        }else
        {
            waitCounter++;
        }

        stepCode=10;
        //voice playback to remote
        if(engine.playState!=3)
        {
            // Starts a pending playback: a file is loaded, or loaded memory data is activated,
            // with global playback checked before the endpoint's. playState 3 marks it running,
            // and copying starts at byte 64. When engine.playLine is set, global playback applies
            // only to that line.
            if(engine.playState==1 && engine.playData==null && engine.playFile.length()>0 && (engine.playLine<=0 || (activeEp!=null && activeEp.line==engine.playLine)))
            {
                engine.playState=3;
                engine.playData = engine.loadFile(engine.playFile);
                engine.playFile="";
                engine.playOffset=64;
                logEvent(5,"EVENT, voice playback to remote started from file " + PhoneCore.toStr(engine.playData!=null ? engine.playData.length : 0));
            }else if(engine.playState==2 && engine.playData!=null && (engine.playLine<=0 || (activeEp!=null && activeEp.line==engine.playLine)))
            {
                logEvent(5,"EVENT, voice playback to remote started from mem " + PhoneCore.toStr(engine.playLength));
                engine.playState=3;
                engine.playOffset=64;
            }else if(activeEp!=null && activeEp.playState==1 && activeEp.playData==null && activeEp.playFile.length()>0)
            {
                activeEp.playState=3;
                activeEp.playData = engine.loadFile(activeEp.playFile);
                activeEp.playFile="";
                activeEp.playOffset=64;
                logEvent(5,"EVENT, voice playback to remote started from ep file "+ PhoneCore.toStr(activeEp.playData!=null ? activeEp.playData.length : 0));
            }else if(activeEp!=null && activeEp.playState==2 && activeEp.playData!=null)
            {
                logEvent(5,"EVENT, voice playback to remote started from ep mem " +PhoneCore.toStr(activeEp.playLength));
                activeEp.playState=3;
                activeEp.playOffset=64;
            }

            if(engine.playState==3 && activeEp!=null)
            {
                if(activeEp.aec!=null)
                {
                    logEvent(4,"EVENT, destroying playside aec on stream");
                    synchronized(engine.aecLock)
                    {
                        if(activeEp.aec!=null) {try{activeEp.aec.destroy();}catch (Throwable err){}activeEp.aec=null;}
                    }
                }
                if(activeEp.silenceDetector!=null)
                {
                    activeEp.silenceDetector = null;
                }
            }
        }

        stepCode=4206;
        if(!opened && sendState<=0)
        {
            stepCode=11;
            sleep(0,1);
            if(logWaitOnce)
            {
                logWaitOnce=false;
                logEvent(5,"EVENT, audio recording run wait for sendrtpifopenfailB "+PhoneCore.toStr((long) sendState));
            }
            return true;
        }

        // No reads while a close is in progress, that is, while closeLineTime is set and under 4 s
        // old.
        if(closeLineTime!=0 && PhoneCore.now()-closeLineTime<4000)
        {
            stepCode=12;
            sleep(0,1);
            return true;
        }

        if(sendState<=2 && (opened || sendState<=0))
        {
            stepCode=14;
            readIoStartTime = PhoneCore.now();
            stepCode=15;
            // Reads at most the bytes still missing from the packet, appending at bufferOffset.
            readBytes = audioRecord.read(readBuffer,bufferOffset,bufferSize-bufferOffset);

            stepCode=16;
            if(engine.logLevel>=5)
            {
                readElapsed = PhoneCore.now()-readIoStartTime;
                if(readCount>1 && readElapsed>800)
                    logEvent(3, "WARNING, audio read io send took " + PhoneCore.toStr(readElapsed)+" msec for " + PhoneCore.toStr(readBytes) + " bytes");
                readStatCount++;
                readStatTotal += readElapsed;
            }

            lastReadCount = readBytes;
            if(terminated)
                return false;
            if(lastTerminateTime!=0 && PhoneCore.now()-lastTerminateTime<60000 && PhoneCore.now()-lastTerminateTime>=0)
            {
                stepCode=4202;
                PhoneCore.pause(1);
                return true;
            }
            readCount++;

            // The first five reads, and every later change in read size, are logged with the
            // recorder state.
            if(readCount<6) {
                int recstate = audioRecord.getState();
                logEvent(5, "EVENT, first audio read " + PhoneCore.toStr(readBytes)+ " for buffsize " + PhoneCore.toStr(bufferSize) + ", allocsize: " + PhoneCore.toStr(allocSize) + ", offset: " + PhoneCore.toStr(bufferOffset) + ", max: " + PhoneCore.toStr(bufferSize - bufferOffset) + ", state: " + PhoneCore.toStr(recstate) + ", ep: " + (activeEp != null ? activeEp.id : ""));
            } else if (lastCount != readBytes) {
                int recstate = audioRecord.getState();
                logEvent(5, "EVENT, audio read " + PhoneCore.toStr(readBytes) + " for buffsize " + PhoneCore.toStr(bufferSize) + ", allocsize: " + PhoneCore.toStr(allocSize) + ", offset: " + PhoneCore.toStr(bufferOffset) + ", max: " + PhoneCore.toStr(bufferSize - bufferOffset)+ ", state: "+PhoneCore.toStr(recstate) +", ep: "+(activeEp!=null ? activeEp.id : "") );
            }

            lastCount = readBytes;

            if(readBytes>0)
                engine.readPackets++;
        }else
        {
            // Zero-fill path: a whole packet of silence, with any partly collected data discarded.
            stepCode=13;
            readBytes = bufferSize;
            lastReadCount = readBytes;
            bufferOffset=0;
            for(int i=0;i<readBytes;i++)
                readBuffer[i]=0;
            if(logWaitOnce)
            {
                logWaitOnce=false;
                logEvent(5,"EVENT, audio recording run sendrtpifopenfail "+PhoneCore.toStr((long) sendState));
            }
            readCount++;
        }

        stepCode=17;
        frameCount++;
        checkFrameCount++;
        if(frameIntervalStart==0)
            frameIntervalStart = PhoneCore.now();
        if(checkIntervalStart==0)
            checkIntervalStart = PhoneCore.now();

        checkPacketReadStat();
        traceCode = 4;
        // Nothing was read, or there is no device while sendState is 0. The empty read is counted
        // and the loop continues.
        if(readBytes<=0 || (!opened && sendState<=0))
        {
            stepCode=18;
            if(logWaitOnce)
            {
                logWaitOnce=false;
                logEvent(5,"EVENT, audio recording run wait for count " + PhoneCore.toStr((long) readBytes));
            }

            zeroReadCount++;

            // At a wideband rate, more than 200 empty reads with no data for over 3 s force a
            // narrowband reopen with try index 2.
            if(sampleRate>9000 && zeroReadCount>200 && PhoneCore.now()-lastReadTime>3000)
            {
                int recstate = audioRecord.getState();
                logEvent(5, "EVENT, no rec data availableB. reopen with narrowband " + PhoneCore.toStr(zeroReadCount) + " opened: " + PhoneCore.toStr(opened)+", count: "+PhoneCore.toStr(readBytes) + " for buffsize " + PhoneCore.toStr(bufferSize) + ", allocsize: " + PhoneCore.toStr(allocSize) + ", offset: " + PhoneCore.toStr(bufferOffset) + ", max: " + PhoneCore.toStr(bufferSize - bufferOffset)+ ", state: "+PhoneCore.toStr(recstate) +", ep: "+(activeEp!=null ? activeEp.id : "") );
                widebandAllowed=false;
                sampleRate = 8000;
                reopen(2);
                zeroReadCount=0;
            }else if((engine.logLevel>=7 || zeroReadCount<5 || (zeroReadCount>50 && zeroReadCount%60==0)) && readBytes<=0 && !zeroReadSilent)
            {
                // Otherwise, on logging ticks (log level 7 and up, the first four empty reads, or
                // every 60th after 50), a count above 50 reopens once at narrowband with index 555
                // and disables wideband on the endpoint. At lower log levels that reopen happens
                // at the 60th empty read.
                if(zeroReadCount>50 && !zeroReadReopened)
                {
                    logEvent(2, "WARNING, audio recording read zero. reopen.");
                    int recstate = audioRecord.getState();
                    logEvent(5, "WARNING, audio recording read zero. reopen. opened: " + PhoneCore.toStr(opened)+", count: "+PhoneCore.toStr(readBytes) + " for buffsize " + PhoneCore.toStr(bufferSize) + ", allocsize: " + PhoneCore.toStr(allocSize) + ", offset: " + PhoneCore.toStr(bufferOffset) + ", max: " + PhoneCore.toStr(bufferSize - bufferOffset) + ", state: "+PhoneCore.toStr(recstate) +", ep: "+(activeEp!=null ? activeEp.id : ""));
                    zeroReadReopened = true;
                    widebandAllowed = false;
                    if(activeEp!=null)
                        activeEp.setWideband(false);
                    sampleRate = 8000;
                    reopen(555);
                } else if(zeroReadCount>4)
                {
                    int recstate = audioRecord.getState();
                    logEvent(5, "WARNING, audio recording read zero. opened: " + PhoneCore.toStr(opened)+", count: "+PhoneCore.toStr(readBytes) + " for buffsize " + PhoneCore.toStr(bufferSize) + ", allocsize: " + PhoneCore.toStr(allocSize) + ", offset: " + PhoneCore.toStr(bufferOffset) + ", max: " + PhoneCore.toStr(bufferSize - bufferOffset) + ", state: "+PhoneCore.toStr(recstate) +", ep: "+(activeEp!=null ? activeEp.id : ""));
                }else
                {
                    zeroReadLogCount++;
                    if(zeroReadLogCount<4)
                        logEvent(5, "EVENT, audio recording read zero");
                    else if(zeroReadLogCount%20==0)
                        logEvent(5, "EVENT, audio recording read zero x");
                }
            }
            stepCode=181;
            return true;
        }

        // Partial packet: with bufferSize 640, a read of 400 leaves bufferOffset at 400, and the
        // next read asks for 240 bytes. If it gets them, the completed packet counts 640.
        if(bufferOffset+readBytes<bufferSize)
        {
            stepCode=19;
            if (engine.logLevel >= 5)
                logEvent(5, "EVENT, not enough rec data available."+ PhoneCore.toStr(bufferOffset)+" "+PhoneCore.toStr(readBytes)+" "+ PhoneCore.toStr(bufferSize));
            bufferOffset+=readBytes;
            return true;
        }

        if(bufferOffset>0)
        {
            readBytes+=bufferOffset;
            bufferOffset=0;
        }

        stepCode=20;
        if(mediaStartState<3 && activeEp!=null && activeEp.state>=12 && activeEp.state<15)
        {
            mediaStartState = 3;
            engine.onMediaStart("rec2");
        }

        lastReadTime = PhoneCore.now();
        zeroReadCount=0;

        // 16-bit samples need an even byte count, so an odd trailing byte is dropped.
        if(readBytes % 2 != 0)
        {
            if(engine.logLevel>=7)
                logEvent(7, "EVENT, audio rec is not even " + PhoneCore.toStr(readBytes));
            readBytes--;
        }

        if(terminated)
            return false;
        return queueRecordedPcm(readBuffer, readBytes);
    }catch (Throwable ex) {
        if(!handleRunError(ex, "ARecord_Read")){
            return false;
        }
        return true;
    }
   }

    /**
     * Hands a packet onward. With queues disabled and none created, it processes the packet on
     * this thread through processPcm. Otherwise it queues a copy, because readBuffer is
     * overwritten by the next read. Null or empty input is ignored with true, and an error returns
     * false, which ends the recording loop.
     */
    private boolean queueRecordedPcm(byte[] buffer,int dataSize)
    {
        int step = 1;
        if(dataSize<=0 || buffer==null) return true;
        try
        {
            step=11;
            if(engine.useQueues<=0 && preprocessQueue==null)
            {
                step=12;
                return processPcm(buffer, dataSize);
            }

            step=2;
            if(preprocessQueue==null && engine.useQueues>0)
            {
                step=3;
                // Created on first use with this recorder as owner and started before any frame is
                // added.
                preprocessQueue=new AudioQueue(null,this,2);
                step=31;
                preprocessQueue.start();
                step=32;
            }
            if(preprocessQueue==null) {if(engine.traceLevel>=5) logEvent(5,"WARNING, no audio rec queue1");return false;}
            step=4;
            // Each frame carries the active endpoint at enqueue time and a copy of the data in an
            // array 64 bytes larger than the packet.
            AudioFrame frms=new AudioFrame();
            step=41;
            frms.endpoint=activeEp;
            step=42;
            frms.size=dataSize;
            step=43;
            frms.data=new byte[dataSize+64];
            step=5;
            System.arraycopy(buffer,0, frms.data,0,dataSize);
            step=6;
            preprocessQueue.add(frms);

            return true;
        }catch (Throwable ex) {
            engine.logError(3,"audioplayer.ARecord_PreprocessExtern ("+PhoneCore.toStr(step)+")",ex);
            return false;
        }
    }

   /**
    * Final step for a captured packet. It substitutes playback audio, makes sure an endpoint is
    * bound in multi-endpoint mode, and mutes on hold. Returns false only when terminated or when
    * handleRunError rejects an error.
    */
   public final boolean processPcm(byte[] audiodata, int audiosize)
   {
   try
   {
    if(terminated) return false;

    traceCode=5;

    // Global playback takes precedence over the endpoint's. Each packet copies audiosize bytes
    // from playOffset over the captured audio. Once fewer than audiosize bytes remain, playback
    // ends: PLAYREADY is sent with the line and endpoint id, or with null and global, the data is
    // released, and that packet keeps the captured audio.
    if(engine.playData!=null && engine.playState>2 && engine.playLength>0)
    {
        if (engine.playOffset+audiosize < engine.playLength)
        {
            if(engine.logLevel>=9)
                logEvent(9,"EVENT, voice playback to remote on line main ("+PhoneCore.toStr(engine.playState)+" "+PhoneCore.toStr(engine.playOffset) +" "+PhoneCore.toStr(audiosize) + " "+ PhoneCore.toStr(engine.playLength)+")");
            System.arraycopy(engine.playData, engine.playOffset, audiodata, 0, audiosize);
            engine.playOffset+=audiosize;
        }else
        {
            logEvent(5,"EVENT, voice playback to remote finished "+PhoneCore.toStr(engine.playState) +" "+PhoneCore.toStr(engine.playOffset) + " "+ PhoneCore.toStr(audiosize)+" "+ PhoneCore.toStr(engine.playLength));
            if(activeEp!=null)
                engine.notifyEvent("PLAYREADY," + PhoneCore.toStr(activeEp.line) + "," + activeEp.id, false);
            else engine.notifyEvent("PLAYREADY,null,global", false);
            engine.playData=null;
            if(engine.playState==3)
                engine.playState=0;
            engine.playLength=0;
        }
    } else if(activeEp!=null && activeEp.playData!=null && activeEp.playState>1 && activeEp.playLength>0)
    {
        // Endpoint playback runs from playState 2, while global playback above requires 3. It ends
        // the same way, with PLAYREADY for the endpoint's line.
        if (activeEp.playOffset+audiosize < activeEp.playLength)
        {
            if(engine.logLevel>=9)
                logEvent(9,"EVENT, voice playback to remote on line: "+ PhoneCore.toStr(activeEp.line)+" (" + PhoneCore.toStr(engine.playState) + " " + PhoneCore.toStr(engine.playOffset) + " " + PhoneCore.toStr(audiosize) + " " + PhoneCore.toStr(engine.playLength) + ")");
            System.arraycopy(activeEp.playData, activeEp.playOffset, audiodata, 0, audiosize);
            activeEp.playOffset += audiosize;
        } else
        {
            logEvent(5, "EVENT, voice playback to remote finished from ep " + PhoneCore.toStr(activeEp.playState) + " " + PhoneCore.toStr(activeEp.playOffset) + " " + PhoneCore.toStr(audiosize) + " " + PhoneCore.toStr(activeEp.playLength));
            engine.notifyEvent("PLAYREADY,"+PhoneCore.toStr(activeEp.line)+","+activeEp.id, false);
            activeEp.playData = null;
            if(activeEp.playState==3)
                activeEp.playState=0;
            activeEp.playLength = 0;
        }
    }

    this.stepCode=21;
    this.traceCode=5501;
    // In multi-endpoint mode 3 and above, a missing endpoint is chosen again from the slots. If
    // none is found, the packet is dropped after a minimal sleep.
    if(activeEp==null && (engine.multiEpMode==3 || engine.multiEpMode>3))
    {
        assignToBestEp(null);
        if(activeEp==null)
        {
            this.stepCode=22;
            if(logWaitOnce)
            {
             logWaitOnce=false;
             logEvent(5,"EVENT, audio recording run wait for ep");
            }
            sleep(0,1);
            return true;
        }
    }

    //mute while on hold
    if(engine.muteOnMedia && activeEp!=null && (activeEp.holdState>=3 || activeEp.remoteHoldState>=3))
    {
        // Applies only with engine.muteOnMedia set, when hold state or remote hold state is 3 or
        // above; the whole packet is zeroed.
        for(int i=0;i<audiosize;i++)
            audiodata[i]=0;
    }

    this.stepCode=23;
    if (reopening == false) {}
   }catch (Throwable ex) {
        if(!handleRunError(ex, "ARecord_PreprocessIntern")){
            return false;
        }
        return true;
   }
   return true;
   }
}
