/*
 * Encodes captured PCM frames into the payload type negotiated for the call and passes each
 * encoded frame on for sending. queuePcm is the entry point. It either calls encodeFrame on the
 * caller's thread, or copies the frame into an item for a lazily started AudioQueue. encodeFrame
 * picks a branch by payloadType, forces sampleRate to the rate that codec needs, creates the
 * encoder on first use, writes into buffer1 and hands the result to queueAudio. The encoders,
 * buffer1, sampleRate, stage and firstPayload persist across calls, and stopRequested is volatile
 * so another thread can stop encoding between frames.
 */
package com.lanmelio.mizudroid.sipstack;

import com.lanmelio.jvoip.StringUtil;
import com.lanmelio.mizudroid.ilbcpack.IlbcCodec;
import com.lanmelio.mizudroid.opuspack.OpusCodec;
import java.util.List;

/**
 * Runs as a Thread, but the encoding shown here is driven by explicit calls to queuePcm and
 * encodeFrame.
 */
public final class AudioRecorder extends Thread {

    /**
     * An encoded frame is sent only when forceSend is set or bufferDelay is above zero. With both
     * off, every frame is still encoded but then dropped.
     */
    public boolean forceSend = false;
    public SipEndpoint endpoint = null;
    public List endpoints = null;
    /**
     * Volatile so that a stop set from another thread is seen here. encodeFrame checks it before
     * encoding and again just before queueAudio, and returns false each time.
     */
    public volatile boolean stopRequested = false;

    /**
     * Progress marker: 43 once encoding starts, 50 when the shared send check is reached, 51 when
     * that check fails. Branches that return after their own send check leave it at 43.
     */
    public int stage = 0;

    /**
     * Created on first use and reused for every later frame. The speex narrowband branches share
     * speexEncoder, the wideband ones share speexResampler, and the ultra-wideband ones share
     * speexEncoder2.
     */
    public org.xiph.speex.z speexEncoder = null;
    public org.xiph.speex.z speexResampler = null;
    public org.xiph.speex.z speexEncoder2 = null;

    /**
     * Used only when engine.alawEncoderMode is 2, and created on the first such A-law frame.
     */
    public Upsampler recordingHelper = null;

    /**
     * Each opus object serves one rate in encodeFrame: opusEncoder 8 kHz, opusDecoder 16 kHz,
     * opusCodec 48 kHz and opusBuffer 24 kHz. The engine-configured branch and the fixed-number
     * branch for the same rate share one object.
     */
    public OpusCodec opusEncoder = null;

    public OpusCodec opusDecoder = null;

    public OpusCodec opusCodec = null;

    public OpusCodec opusBuffer = null;

    /**
     * Native GSM encoder. If its init(true) returns false, audioBuffer is created instead and is
     * preferred on every later frame.
     */
    public gsmnative gsmCodec = null;

    public GsmCodec audioBuffer = null;

    public g9main audioProcessor = null;

        public IlbcCodec ilbcCodec = null;

    /**
     * Selects the branch in encodeFrame. A value that matches no enabled codec falls through to
     * the last branch, which uses AudioUtil.encodeFallback.
     */
    public int payloadType = 0;
    /**
     * The rate each branch checks. A branch that needs a different rate overwrites it, calls
     * reopen and drops the current frame.
     */
    public float sampleRate = 8000;
    /**
     * Must be above zero for the wideband, ultra-wideband and higher-rate opus branches. Otherwise
     * those payloads skip to later branches or the fallback.
     */
    public int channelCount2 = 1;

    public SipEngine engine = null;

    /**
     * Minimum encoded length for a frame to be sent. At the default of 1, any non-empty encoded
     * frame passes.
     */
    public int channelCount = 1;

    /**
     * Cleared after the first sent frame, so the payload and codec are logged once per recorder.
     */
    public boolean firstPayload = true;

    public byte[] pcmBuffer = null;
    /**
     * Any value above zero lets encoded frames be sent, just as forceSend does.
     */
    public int bufferDelay = 0;

    /**
     * Every branch writes its encoded frame here, so it must be non-null and large enough for the
     * largest frame before encoding starts.
     */
    public byte[] buffer1 = null;

    public int lastEpId = -1;

    public boolean enabled = true;

    public int aecMode = 0;

    public byte[] scratch = new byte[4];

    public AudioQueue audioQueue2 = null;


        /**
         * Returns true when the frame was encoded, queued or deliberately skipped, and false on
         * failure. The choice between inline and queued encoding is made only while audioQueue2 is
         * null. Once the queue exists, every later frame is queued, even if
         * engine.recordEncodeQueue drops back below 1.
         */
        public final boolean queuePcm(byte[] pcm, int size) {
            // Records how far the method got, so the exception log shows which statement failed.
            int step = 1;
            try {
                // Empty or null input and engine.skipRecordEncode are reported as success, so
                // callers keep feeding frames.
                if (size < 1 || pcm == null || engine.skipRecordEncode)
                    return true;

                step = 11;
                // With no queue configured, the frame is encoded synchronously and encodeFrame's
                // result is returned.
                if ((engine.recordEncodeQueue < 1) && (audioQueue2 == null)) {
                    step = 12;
                    return encodeFrame(pcm, size);
                }

                step = 2;
                if ((audioQueue2 == null) && (engine.recordEncodeQueue > 0)) {
                    step = 3;
                    // Created once and started before the first item is added.
                    audioQueue2 = new AudioQueue(null, this, 3);
                    step = 31;
                    audioQueue2.start();
                    step = 32;
                }

                if (audioQueue2 != null) {
                    step = 4;
                    AudioQueueItem aqi = new AudioQueueItem();
                    step = 41;
                    aqi.endpoint = endpoint;
                    step = 42;
                    aqi.length = size;
                    step = 43;
                    // The item owns a new array, so the caller may overwrite pcm as soon as this
                    // returns. Only the first length bytes hold audio.
                    aqi.data = new byte[size + 64];
                    step = 5;
                    System.arraycopy(pcm, 0, aqi.data, 0, size);
                    step = 6;
                    audioQueue2.add(aqi);
                } else {
                    if (engine.logLevel >= 5)
                        logEvent(5, "WARNING, no audio rec queue2");
                    return false;
                }

                return true;

            } catch (Throwable t) {
                // Any Throwable, errors included, is logged with the current step, and the method
                // then returns false.
                LogUtil.logException(step, StringUtil.newBuilder("audioplayer.ARecord_EncodeExtern ("), ")", engine, 3, t);
            }
            return false;
        }


    /**
     * Returns false only when a stop was requested, when queueAudio fails, or when
     * handleRecordError returns false. A frame dropped for a rate change, or one that fails the
     * send check, still returns true.
     */
    public final boolean encodeFrame(byte[] pcm, int length) {
        int step = 1;

        try {
            int encLen = 0;

            // Checked before any encoder state changes, so a stopped recorder neither creates
            // encoders nor touches sampleRate.
            if (stopRequested)
                return false;

            stage = 43;
            step = 662;
            // Every 8 kHz branch follows this pattern: a rate above 9000 is forced to 8000, reopen
            // gets a number unique to that branch, and the frame is dropped. For example,
            // sampleRate 16000 with PCMU sets 8000, calls reopen(5) and returns true.
            if (payloadType == 0) { //PCMU
                if (sampleRate > 9000) {
                    sampleRate = 8000;
                    reopen(5);
                    return true;
                }
                step = 100520;
                // One output byte per 16-bit input sample, so 320 PCM bytes give encLen 160.
                encLen = length / 2;
                AudioUtil.encodeUlaw(pcm, buffer1, encLen);
                // PCMU and PCMA clear usingOpus on every frame. G.729 and iLBC clear it only when
                // their encoder is created, and GSM, speex and the fallback leave it unchanged.
                engine.usingOpus = false;
            } else if (payloadType == 8) { //PCMA
                if (sampleRate > 9000) {
                    sampleRate = 8000;
                    reopen(6);
                    return true;
                }
                encLen = length / 2;
                step = 100521;
                engine.usingOpus = false;
                // alawEncoderMode picks one of three A-law routines. Any value other than 1 or 2
                // uses AudioUtil.encodeAlaw.
                if (engine.alawEncoderMode == 1) {
                    ResampleUtil.encodeAlaw(pcm, buffer1, 0, encLen);
                } else if (engine.alawEncoderMode == 2) {
                    if (recordingHelper == null)
                        recordingHelper = new Upsampler();
                    recordingHelper.encode(pcm, encLen * 2, buffer1);
                } else {
                    AudioUtil.encodeAlaw(pcm, buffer1, encLen);
                }
            } else if ((payloadType == 3) && (engine.gsmEnabled > 0)) { //GSM
                if (sampleRate > 9000) {
                    sampleRate = 8000;
                    reopen(7);
                    return true;
                }
                // Creation is tried only while both are null, so a failed native init is not
                // retried and GsmCodec stays in use from then on.
                if ((gsmCodec == null) && (audioBuffer == null)) {
                    if (!(gsmCodec = new gsmnative(engine)).init(true))
                        audioBuffer = new GsmCodec(engine);
                }
                GsmCodec ab = audioBuffer;
                if (ab != null) {
                    step = 100522;
                    // Unlike G.711, GSM gets the full byte length, and the codec returns the
                    // encoded length.
                    encLen = ab.pcmToGsm(pcm, length, buffer1);
                } else {
                    step = 100523;
                    encLen = gsmCodec.encode(pcm, length, buffer1);
                }
            } else if ((payloadType == 18) && (engine.g729Enabled > 0)) { //G729
                if (sampleRate > 9000) {
                    sampleRate = 8000;
                    reopen(8);
                    return true;
                }
                if (audioProcessor == null) {
                    audioProcessor = new g9main(engine);
                    audioProcessor.init(true);
                    engine.usingOpus = false;
                }
                step = 100525;
                encLen = audioProcessor.encode(pcm, length, buffer1);
            } else if ((payloadType == engine.ilbcPayload) && (engine.ilbcEnabled > 0)) { //iLBC
                if (sampleRate > 9000) {
                    sampleRate = 8000;
                    reopen(9);
                    return true;
                }
                if (ilbcCodec == null) {
                    ilbcCodec = new IlbcCodec(engine);
                    ilbcCodec.init(true);
                    engine.usingOpus = false;
                }
                step = 100526;
                encLen = ilbcCodec.encode(pcm, length, buffer1);
            } else if ((payloadType == engine.speexNbPayload) && (engine.speexNbEnabled > 0)) { //speex
                step = 100500;
                if (sampleRate > 9000) {
                    sampleRate = 8000;
                    reopen(10);
                    return true;
                }
                if (speexEncoder == null) {
                    step = 100501;
                    speexEncoder = new org.xiph.speex.z();
                    speexEncoder.a(0, 3);
                    speexEncoder.a().c(SipEngine.speexEncoderSetting);
                }
                step = 100502;
                encLen = encodeSpeex(speexEncoder, pcm, length, buffer1);
            } else if ((payloadType == engine.speexWbPayload) && (engine.speexWbEnabled > 0) && (channelCount2 > 0)) { //speex-wb
                step = 7220;
                // Wideband accepts 15000 to 17000. Anything outside, such as 8000 or 32000, is
                // reset to 16000 and the frame is dropped.
                if ((sampleRate < 15000) || (sampleRate > 17000)) {
                    step = 7221;
                    sampleRate = 16000;
                    reopen(11);
                    return true;
                }
                step = 7222;
                if (speexResampler == null) {
                    step = 7223;
                    speexResampler = new org.xiph.speex.z();
                    step = 7224;
                    speexResampler.a(1, 6);
                    step = 7225;
                    speexResampler.a().c(SipEngine.speexEncoderSetting);
                }
                step = 110503;
                // Only a warning: encoding still goes ahead with the short frame.
                if (length < 320)
                    logEvent(5, "WARNING, passing " + SipEngine.intToString(length) + " bytes for speexwb");
                encLen = encodeSpeex(speexResampler, pcm, length, buffer1);
            } else if ((payloadType == engine.speexUwbPayload) && (engine.speexUwbEnabled > 0) && (channelCount2 > 0)) { //speex-uwb
                step = 7226;
                if ((sampleRate < 31000) || (sampleRate > 33000)) {
                    sampleRate = 32000;
                    reopen(12);
                    return true;
                }
                if (speexEncoder2 == null) {
                    step = 7227;
                    speexEncoder2 = new org.xiph.speex.z();
                    speexEncoder2.a(2, 8);
                    speexEncoder2.a().c(SipEngine.speexEncoderSetting);
                }
                step = 100506;
                // The ultra-wideband and most opus branches run the send check here and return
                // true at once when it fails, which leaves stage at 43. When the check passes, the
                // same test is repeated below and the frame is sent.
                if ((encLen = encodeSpeex(speexEncoder2, pcm, length, buffer1)) >= channelCount && (forceSend || (bufferDelay > 0))) {

                } else {
                    return true;
                }
            } else if ((payloadType == 104) && (engine.speexNbEnabled > 0)) { //speex-nb
                step = 7228;
                if (sampleRate > 9000) {
                    sampleRate = 8000;
                    reopen(13);
                    return true;
                }
                if (speexEncoder == null) {
                    step = 7229;
                    speexEncoder = new org.xiph.speex.z();
                    speexEncoder.a(0, 3);
                    speexEncoder.a().c(SipEngine.speexEncoderSetting);
                }
                step = 100508;
                encLen = encodeSpeex(speexEncoder, pcm, length, buffer1);
            } else if ((payloadType == 105) && (engine.speexWbEnabled > 0) && (channelCount2 > 0)) { //speex-wb
                step = 7230;
                if ((sampleRate < 15000) || (sampleRate > 17000)) {
                    sampleRate = 16000;
                    reopen(14);
                    return true;
                }
                if (speexResampler == null) {
                    step = 7231;
                    speexResampler = new org.xiph.speex.z();
                    speexResampler.a(1, 6);
                    speexResampler.a().c(SipEngine.speexEncoderSetting);
                }
                step = 100510;
                encLen = encodeSpeex(speexResampler, pcm, length, buffer1);
            } else if ((payloadType == 106) && (engine.speexUwbEnabled > 0) && (channelCount2 > 0)) { //speex-uwb
                step = 7232;
                if ((sampleRate < 31000) || (sampleRate > 33000)) {
                    sampleRate = 32000;
                    reopen(15);
                    return true;
                }
                if (speexEncoder2 == null) {
                    step = 7233;
                    speexEncoder2 = new org.xiph.speex.z();
                    speexEncoder2.a(2, 8);
                    speexEncoder2.a().c(SipEngine.speexEncoderSetting);
                }
                step = 100512;
                if ((encLen = encodeSpeex(speexEncoder2, pcm, length, buffer1)) >= channelCount && (forceSend || (bufferDelay > 0))) {

                } else {
                    return true;
                }
            } else if ((payloadType == engine.opusNbPayload) && (engine.opusNbEnabled > 0)) { //opus-nb
                step = 7234;
                if (sampleRate > 9000) {
                    sampleRate = 8000;
                    reopen(16);
                    return true;
                }
                if (opusEncoder == null) {
                    step = 7235;
                    opusEncoder = new OpusCodec();
                    opusEncoder.initCodec(engine, true, -109);
                    engine.usingOpus = true;
                }
                if ((encLen = opusEncoder.encode(pcm, length, buffer1)) >= channelCount && (forceSend || (bufferDelay > 0))) {

                } else {
                    return true;
                }
            } else if ((payloadType == engine.opusWbPayload) && (engine.opusWbEnabled > 0) && (channelCount2 > 0)) { //opus-wb
                step = 7236;
                if ((sampleRate < 15000) || (sampleRate > 17000)) {
                    sampleRate = 16000;
                    reopen(17);
                    return true;
                }
                if (opusDecoder == null) {
                    step = 72370;
                    logEvent(5, "EVENT, (audiorecorder) create opus wb");
                    opusDecoder = new OpusCodec();
                    step = 72371;
                    opusDecoder.initCodec(engine, true, -1011);
                    engine.usingOpus = true;
                }
                step = 72372;
                if ((encLen = opusDecoder.encode(pcm, length, buffer1)) >= channelCount && (forceSend || (bufferDelay > 0))) {

                } else {
                    return true;
                }
            } else if ((payloadType == engine.opusPayload) && (engine.opusEnabled > 0) && (channelCount2 > 0)) { //opus 48 kHz
                step = 7238;
                // Only a lower bound is checked, so any rate of 47000 or more is accepted as it
                // is.
                if (sampleRate < 47000) {
                    sampleRate = 48000;
                    reopen(18);
                    return true;
                }
                if (opusCodec == null) {
                    step = 7239;
                    logEvent(5, "EVENT, (audiorecorder) create opus");
                    opusCodec = new OpusCodec();
                    logEvent(5, "EVENT, (audiorecorder) init opus");
                    opusCodec.initCodec(engine, true, -1013);
                    logEvent(5, "EVENT, (audiorecorder) init opus done");
                    engine.usingOpus = true;
                }
                if ((encLen = opusCodec.encode(pcm, length, buffer1)) >= channelCount && (forceSend || (bufferDelay > 0))) {

                } else {
                    return true;
                }
            } else if ((payloadType == engine.opusSwbPayload) && (engine.opusSwbEnabled > 0) && (channelCount2 > 0)) { //opus 24 kHz
                step = 7240;
                if ((sampleRate < 23000) || (sampleRate > 25000)) {
                    sampleRate = 24000;
                    reopen(19);
                    return true;
                }
                if (opusBuffer == null) {
                    step = 7241;
                    opusBuffer = new OpusCodec();
                    opusBuffer.initCodec(engine, true, -1012);
                    engine.usingOpus = true;
                }
                step = 7242;
                if ((encLen = opusBuffer.encode(pcm, length, buffer1)) >= channelCount && (forceSend || (bufferDelay > 0))) {

                } else {
                    return true;
                }
            } else if ((payloadType == 110) && (engine.opusNbEnabled > 0)) { //opus-nb
                step = 7243;
                if (sampleRate > 9000) {
                    sampleRate = 8000;
                    reopen(20);
                    return true;
                }
                if (opusEncoder == null) {
                    step = 7244;
                    opusEncoder = new OpusCodec();
                    opusEncoder.initCodec(engine, true, -109);
                    engine.usingOpus = true;
                }
                step = 7245;
                encLen = opusEncoder.encode(pcm, length, buffer1);
            } else if ((payloadType == 111) && (engine.opusWbEnabled > 0) && (channelCount2 > 0)) { //opus-wb
                step = 7246;
                if ((sampleRate < 15000) || (sampleRate > 17000)) {
                    sampleRate = 16000;
                    reopen(21);
                    return true;
                }
                if (opusDecoder == null) {
                    step = 7247;
                    opusDecoder = new OpusCodec();
                    opusDecoder.initCodec(engine, true, -1011);
                    engine.usingOpus = true;
                }
                encLen = opusDecoder.encode(pcm, length, buffer1);
            } else if ((payloadType == 112) && (engine.opusEnabled > 0) && (channelCount2 > 0)) { //opus 48 kHz
                step = 7248;
                if (sampleRate < 47000) {
                    sampleRate = 48000;
                    reopen(22);
                    return true;
                }
                if (opusCodec == null) {
                    step = 7249;
                    logEvent(5, "EVENT, (audiorecorder) create opus2");
                    opusCodec = new OpusCodec();
                    logEvent(5, "EVENT, (audiorecorder) init opus2");
                    opusCodec.initCodec(engine, true, -1013);
                    logEvent(5, "EVENT, (audiorecorder) init opus2 done");
                    engine.usingOpus = true;
                }
                step = 7250;
                if ((encLen = opusCodec.encode(pcm, length, buffer1)) >= channelCount && (forceSend || (bufferDelay > 0))) {

                } else {
                    return true;
                }
            } else if ((payloadType == 113) && (engine.opusSwbEnabled > 0) && (channelCount2 > 0)) { //opus 24 kHz
                step = 7251;
                if ((sampleRate < 23000) || (sampleRate > 25000)) {
                    sampleRate = 24000;
                    reopen(23);
                    return true;
                }
                if (opusBuffer == null) {
                    step = 7252;
                    opusBuffer = new OpusCodec();
                    opusBuffer.initCodec(engine, true, -1012);
                    engine.usingOpus = true;
                }
                step = 7253;
                if ((encLen = opusBuffer.encode(pcm, length, buffer1)) >= channelCount && (forceSend || (bufferDelay > 0))) {

                } else {
                    return true;
                }
            } else {
                step = 7254;
                // Reached for unknown payload types and for codecs that are disabled in engine. It
                // halves the length as the G.711 branches do.
                encLen = length / 2;
                AudioUtil.encodeFallback(pcm, buffer1, encLen);
            }

            step = 7255;
            stage = 50;
            // Example: encLen 160, channelCount 1, forceSend false and bufferDelay 0 means the
            // frame is not sent, stage becomes 51 and the method returns true.
            if (encLen >= channelCount && (forceSend || (bufferDelay > 0))) {
                if (firstPayload) {
                    firstPayload = false;
                    logEvent(3, "EVENT,recorder payload is " + SipEngine.intToString(payloadType) + " " + engine.codecToString(engine.payloadToCodec(payloadType, false)));
                }
                step = 6621;
                // Checked again because a stop may have been requested while the frame was being
                // encoded.
                if (stopRequested)
                    return false;
                // A failed handoff ends this frame with false, and firstPayload has already been
                // cleared by then.
                if (!queueAudio(buffer1, encLen))
                    return false;
            } else {
                stage = 51;
            }

            return true;

        } catch (Throwable t) {
            // handleRecordError gets the step number in its message and decides the result. If it
            // returns true, the method falls through and returns true.
            if (!handleRecordError(t, StringUtil.newBuilder("ARecord_Encode (").append(SipEngine.intToString(step)).append(")").toString()))
                return false;
        }
        return true;
    }


}
