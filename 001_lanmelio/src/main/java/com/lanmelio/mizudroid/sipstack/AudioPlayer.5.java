/*
 * Takes one received media frame at a time through playPacket and turns it into sound. An RTP
 * packet is parsed, optionally decrypted (SRTP), screened for loopback, SSRC changes, duplicates,
 * reordering and loss, checked for timestamp consistency, and decoded into pcmBuffer by a decoder
 * chosen from its payload type; raw PCM skips all of that. The decoded frame is then recorded,
 * possibly dropped or used to trigger a speed-up, appended to decodeBuffer, and handed to
 * sendToPlayer unless the player is prebuffering. All decisions share state kept in fields across
 * calls: the abruption disruption score, sequence and SSRC history, the held out-of-order packet,
 * and the prebuffering and dropping flags. Decoders are created on first use, and the output is
 * reopened through reopenPlayer whenever a codec needs a different sample rate.
 */
package com.lanmelio.mizudroid.sipstack;

import android.media.AudioFormat;
import android.media.AudioTrack;
import com.lanmelio.mizudroid.codec.OpusCodec;
import com.lanmelio.mizudroid.media.ModuleCodec;

// This part holds the packet path of the audio player: an incoming RTP packet (or raw PCM) is checked,
// decoded and queued for playback, with the buffering and drop decisions around it.
// Methods used here and declared in other parts of the class:
//   log, calcBufferSize, getLatencyFrames, reopenPlayer, enqueueFrame, sendToPlayer, canSpeedUp,
//   isWidebandSupported, startSpeedup, stopSpeedup, isSpeedingUp, getBufferLatency, extendSeqNumber,
//   getTargetDelay, computeJitterTrend, decodeSpeex
public final class AudioPlayer extends Thread {

    /**
     * Must be true for audio to be written. When it is false, an RTP packet is still parsed for
     * statistics if keepRtpStats is on; otherwise playPacket returns false. It is checked again
     * after the warm-up sleep and just before sending.
     */
    boolean running = false;
    AudioTrack audioTrack = null;
    AudioFormat audioFormat = null;
    CallSession call = null;
    static int counter = 0;
    boolean paused2 = false;
    Mediaench mediaEncoder = null;
    AudioQueue queue = null;
    AudioQueue queue2 = null;
    org.b.a.y narrowCodec = null;
    org.b.a.y halfWideCodec = null;
    org.b.a.y speexDecoderUwb = null;
    OpusCodec bandCodecPrimary = null;
    OpusCodec bandCodecSecondary = null;
    OpusCodec bandCodec48 = null;
    OpusCodec bandCodec24 = null;
    gsmnative gsmCodec = null;
    GsmCodec fallbackDecoder = null;
    g9main codec2Decoder = null;
    ModuleCodec moduleDecoder = null;

    /**
     * Disruption score for the current packet. Each playable packet first pulls it down (anything
     * above 2 becomes 2, 2 becomes 1, 1 or less becomes 0), then every anomaly adds to it. The
     * starting value of 3 therefore becomes 2 on the first packet. The score picks prebufferAdd,
     * loosens the drop tests and triggers re-prebuffering.
     */
    int abruption = 3;
    long lastPacketTime = 0L;
    public AEC echoCanceller = null;
    SilenceDetector vad = null;
    int vadState = -1;
    public int isSpeaking = -1;  // -1 unset   0 silence  1 speech
    /**
     * Counts played packets since the silence detector last gave a verdict. After more than five
     * without one, isSpeaking falls back to -1, so the thresholds stop assuming either speech or
     * silence.
     */
    int vadIdleCount = 0;
    /**
     * Previous VAD verdict. A difference from isSpeaking marks a speech/silence transition, which
     * is the only point where speakingChanges grows and modeIndex is set.
     */
    int lastSpeaking = -1;
    int fastAecCount = 0;
    /**
     * Cleared at the start of every played packet and set to 2 (speech) or 1 (silence) only on a
     * VAD transition, so it is nonzero for that one packet. A value of 2 makes prebufferAdd 1 in
     * the low-buffer check later in the same call.
     */
    int modeIndex = 0;

    /**
     * Set when the SRTP context has no SSRC yet or the sequence is 0. It raises the decrypt
     * logging to level 5 and is cleared by any packet that passes the SSRC check.
     */
    boolean restarted = false;
    /**
     * Running count of disrupted packets, capped at twice abruptionLimit and paid back by 2 per
     * clean packet down to about -abruptionLimit. Once it reaches abruptionLimit, abruption is
     * forced to 0, so a stream that is always rough stops triggering prebuffers.
     */
    int abruptionSum = 0;
    /**
     * Shared by every player instance. abruptionSum saturates at twice this value.
     */
    static int abruptionLimit = 30;

    /**
     * Run counter for repeated sequence numbers. It decides when repeats start being accepted, and
     * each in-order packet takes 3 off it.
     */
    int sameSeqCount = 0;
    /**
     * The prevSeq duplicate case writes its log line only after more than four warnings.
     */
    int sameSeqWarn = 0;
    /**
     * Total number of repeats seen. Duplicate logging stops after the first 100.
     */
    int sameSeqTotal = 0;
    /**
     * Counts sequence anomalies and is decremented by each in-order packet. At 30 the checkOrder
     * analysis is skipped entirely, so late, jumping and gapped packets are all played without
     * scoring.
     */
    int orderedJumpCount = 0;
    /**
     * Counts packets examined by the fixed-SSRC and minimum-sequence filters. Above 30 both
     * filters are skipped. A passing packet resets it only while it is between 1 and 27.
     */
    int ssrcSkipCount = 0;
    /**
     * Counts forward jumps of more than 280. Once it reaches 10, rtpFixMode 1 or 2 can pin the
     * stream.
     */
    int jumpFwdCount = 0;
    /**
     * Accepted SSRC switches, decremented while the current SSRC repeats. At 30 the scoring branch
     * is no longer entered.
     */
    int ssrcChangeCount = 0;
    /**
     * Markers seen, reduced by 4 per packet without one. From 10, markerBit2 is cleared; from 15,
     * marker handling stops.
     */
    int markerCount = 0;
    /**
     * Penalty score for RTP timestamp irregularities. Exact steps pay back 3. Checking stops once
     * the score reaches timestampIssueLimit.
     */
    int timestampIssues = 0;
    int timestampIssueLimit = 18;
    float playerVolume = 1.0F;
    /**
     * Consecutive packets whose payload could not be used. It is reset once a frame gets past
     * decoding. More than 8 in a row on wideband types can trigger one reinvite.
     */
    int invalidPayloadCount = 0;
    /**
     * Keeps the wideband reinvite to a single attempt per player.
     */
    boolean reinviteWarned = false;
    /**
     * Stage 0, 1 or 2. Each step doubles limitBytes and limitPackets once, so the base drop limits
     * grow at most fourfold.
     */
    int dropLimitStage = 0;

    /**
     * Set per packet to hasRtpHeader. The silence detector and AEC creation require it, so raw PCM
     * never drives either.
     */
    boolean playing = true;
    /**
     * Weighted count of drops: 1 or 2 for a single drop, 6 or 8 for a heavy drop. It feeds the
     * limit doubling at the 4th and 12th prebuffer.
     */
    int dropCount = 0;
    /**
     * When set, underrun polling is skipped and a pending device change prefers engine.altDevice.
     */
    boolean altOutput = false;
    int lastBluetoothMode = -1;
    int lastSpeakerMode = 0;
    boolean bluetoothActive = false;
    /**
     * Cleared once more than 100 drops happen without a buffered frame in between. It then
     * disables the three avail-based drop branches.
     */
    boolean dropAlgReliable = true;
    /**
     * Consecutive drops since a frame was last buffered. It is reset when a frame is appended, and
     * the long-queue silence drop requires it to be 0.
     */
    int subsDropped = 0;
    /**
     * Frames buffered since the last drop run ended. It only appears in drop logs.
     */
    int fillCount = 0;
    boolean bluetoothScoOn = false;

    /**
     * Values above 1 let short forward gaps (under 6) hold the packet instead of playing it. A
     * small reorder moves the mode from 1 to 2.
     */
    int cseqMode = 0;
    /**
     * Jitter configuration. 0 disables prebuffering. 2 or more enables the widened thresholds
     * after trouble. Values under 5 allow the silence drops. Half of it is the floor for maxDelay.
     */
    int qualityLevel = 3;
    /**
     * Accumulator for decoded PCM waiting to be sent. If it is null, frames are discarded but
     * reported as handled.
     */
    byte[] decodeBuffer = null;
    /**
     * Copy of the last regular-sized frame, kept only when engine.keepPlc is on.
     */
    byte[] aecBuffer = null;
    /**
     * Length of the last regular-sized decoded frame. It is one of the low-water marks that can
     * send the player back to prebuffering.
     */
    int plcLength = 0;
    /**
     * Same length as plcLength. It is used to convert the output's byte count into a packet count
     * in the drop tests; 0 disables those packet-count tests.
     */
    int minPacketLen = 0;
    int lastPacketSize = 0;
    /**
     * Decoded frames of this size or more are not recorded in plcLength or minPacketLen.
     */
    int opusMaxPacket = 1300;
    /**
     * Bytes of decoded PCM in decodeBuffer since the last send. It is zeroed after each send or
     * drop.
     */
    int jitterBytes = 0;
    /**
     * Number of frames in decodeBuffer since the last send, compared with maxDelay while
     * prebuffering.
     */
    int jitter = 0;
    /**
     * Sequence of the last accepted packet. -15 marks "none yet", so the first packet counts as in
     * order.
     */
    int lastSeq = -15;
    int prevSeq = -15;
    long lastTimestamp = 0L;
    /**
     * RTP timestamp of the last telephone-event packet. The sender repeats an event with the same
     * timestamp, so only the first packet of each event is reported.
     */
    long lastDtmfTs = -7417L;
    /**
     * Learned RTP timestamp step between packets. 0 means not learned yet. Only values from 40 to
     * 2600 are accepted.
     */
    long timestampIncrement = 0L;
    long timestampDelta = 0L;
    /**
     * Candidate replacement step. It replaces timestampIncrement after deltaStreak exceeds 5.
     */
    long candidateDelta = 0L;
    long deltaStreak = 0L;
    /**
     * True while frames are collected without being sent. The player starts in this state and
     * returns to it after mute or a low buffer.
     */
    boolean prebuffering = true;
    /**
     * Set by the heavy drop. While set, every frame is discarded until the end condition is met.
     */
    boolean dropping = false;
    boolean flushed = false;
    /**
     * Target number of frames to prebuffer. It grows at each prebuffer end, shrinks after long
     * stable periods and is capped at getTargetDelay.
     */
    int maxDelay = 0;
    /**
     * Number of entries into prebuffering. High values keep the widened thresholds active, and the
     * 4th and 12th entries can double the drop limits.
     */
    int prebufferCount = 1;
    /**
     * Extra frames (0 to 3) to prebuffer according to abruption; outside prebuffering it is 1 on a
     * speech onset.
     */
    int prebufferAdd = 0;
    long prebufferDoneTime = 0L;
    /**
     * Time prebuffering last started or finished. Most drop and speed-up rules wait a cool-down
     * after it.
     */
    long prebufferTime = 0L;
    /**
     * Counts consecutive packets that qualify for the slow latency trim. Only every eleventh one
     * is discarded.
     */
    int reduceCount = 0;
    /**
     * Like prebufferTime, but stamped only for prebuffers after the first. It extends the
     * cool-downs of the drop and speed-up rules.
     */
    long rePrebufferTime = 0L;
    boolean firstPrebuffer = true;
    /**
     * Time of the last drop or drop-state change. Re-prebuffering is suppressed for 2 s after it,
     * and dropping ends 2 s after it.
     */
    long lastDropTime = 0L;
    int prebufferEvents = 0;
    int dropEvents = 0;
    int markerEvents = 0;

    int jitterDepth = 0;
    /**
     * This counter and dropRecent count only events within 17 s of firstPlayTime.
     */
    int recentPrebufferEvents = 0;
    int dropRecent = 0;
    /**
     * Reference for the first-17-seconds counters and for the 8-second startup window in threshold
     * scaling.
     */
    long firstPlayTime = 0L;
    /**
     * Start of the speaking-change rate windows. Transitions within the first 3 s are partly
     * ignored.
     */
    long openTime = 0L;
    long idleTime = 0L;
    /**
     * Counted speech/silence transitions, used as a rate against time since openTime.
     */
    long speakingChanges = 0L;
    /**
     * Rate the output is opened at. Each decoder branch compares it with its own window (about 8,
     * 16, 24, 32 or 48 kHz) and reopens the track when it falls outside.
     */
    float sampleRate = 8000.0F;
    float sampleRate2 = 8000.0F;
    /**
     * Rises when prebuffers follow each other quickly (up to 30) and falls after long gaps. Above
     * 4 with maxDelay over target it blocks re-prebuffering.
     */
    int noPrebufferLevel = 0;
    /**
     * Packets since the last drop that stayed low without prebuffering. After 200, a high
     * noPrebufferLevel is reset.
     */
    int stableCount = 0;
    int maxDeviceBufferSize = 32000;
    /**
     * Last logged payload type and size. Negative values mean none yet. The type is also used to
     * reinterpret packets whose type looks wrong.
     */
    int lastPayloadType = -8;
    int lastPayloadSize = -9;
    public long deviceChangeTime = 0L;
    public String currentDevice = "";

    /**
     * Decoded (or raw) PCM of the current frame, written by every decoder.
     */
    byte[] pcmBuffer = null;
    public int payloadType = 0;
    /**
     * Base drop thresholds in bytes and packets. They are doubled at most twice by dropLimitStage.
     */
    int limitBytes = 12000;
    int limitPackets = 30;
    /**
     * Per-packet thresholds derived from limitBytes and limitPackets according to recent trouble
     * and the VAD state.
     */
    int thresholdBytes = 12000;
    int thresholdPackets = 30;
    /**
     * Counts consecutive packets arriving with the output well above the thresholds. More than 380
     * allows the persistent-backlog drop.
     */
    int longQueueCount = 0;
    /**
     * Capacity of decodeBuffer. A third of it bounds the incoming packet size and half of it
     * bounds a decoded frame.
     */
    int jitterBufferSize = 32000;
    boolean jitterOverflow = false;
    SipCore engine = null;
    /**
     * Arrival time of the last accepted packet, used for the delay tiers and SSRC-change
     * acceptance. 0 means none yet.
     */
    long lastRtpTime = 0L;
    /**
     * Only read here. More than 6 restarts with the last one under 7 s ago makes every decode
     * branch reject the packet.
     */
    int restartCount = 0;
    long lastRestartTime = 0L;
    /**
     * Time an SSRC reset was stamped. A new SSRC within 10 s of it is taken at once. The value 1
     * is a one-packet sentinel meaning "treat the next sequence as in order".
     */
    long ssrcResetTime = 0L;
    int payloadLogCount = 0;
    /**
     * Starts true, so the first time output is available the transition is logged and underrunTime
     * is stamped.
     */
    boolean underrun = true;
    long underrunTime = 0L;
    int noAvailWriteCount = 0;
    int noAvailCount = 0;
    long lastStatTime = 0L;
    /**
     * Size of the first RTP header word holding version, flags, payload type and sequence.
     */
    int headerSize = 4;
    byte[] rtpHeader = null;
    int timestampSize = 4;
    byte[] timestampBytes = null;
    /**
     * 8-byte buffer with the 4 timestamp bytes in its low half, so readLong yields the 32-bit
     * value as a long; ssrcLong works the same way.
     */
    byte[] timestampLong = null;
    int ssrcSize = 4;
    byte[] ssrcBytes = null;
    byte[] ssrcLong = null;
    /**
     * Holds the payload after header removal and decryption. The decoders read from it.
     */
    byte[] outputBuffer = null;
    byte[] extHeader = null;
    byte[] extData = null;
    int badSizeCount = 0;

    int bufferedBytes = 0;  //audio written to output driver in bytes
    /**
     * This counter and lastCheck are reset whenever playback restarts from prebuffering or an
     * underrun is detected.
     */
    int bytesSinceCheck = 0;
    long lastCheck = 0L;
    /**
     * One frame in bytes. Multiples of it are the minimum output fill for the drop and speed-up
     * rules.
     */
    int frameSize = 320;
    int badStateCount = 0;

    int lastUnderrunCount = 0;
    boolean flushing = false;
    int invalidPayloads = 0;
    byte[] outOfOrderBuf = null;  //to recover order
    /**
     * Length of the held out-of-order packet: 0 means empty, above 0 means held, and -1 means a
     * replay is running.
     */
    int outOfOrderLen = 0;
    int outOfOrderCap = 0;
    /**
     * Copy of the current packet used when a held packet must be replayed before it. It only
     * grows.
     */
    byte[] recoveryBuf = null;
    int recoveryLen = 0;
    int recoveryCap = 0;
    /**
     * Packets counted as lost by the last hold step. It appears only in recovery logs.
     */
    int lostCount = 0;
    /**
     * Consecutive skips shared by the loopback and SSRC filters. It is reset once a packet passes,
     * so each filter lets packets through after a long enough run.
     */
    int skipCount = 0;
    int rtpHeaderWord = 0;
    int markerBit = 0;
    int markerBit2 = 0;
    int paddingBit = 0;
    int csrcCount = 0;
    int extensionFlag = 0;
    long ssrc = 0L;
    /**
     * SSRC currently accepted. -914 means none yet, and the first SSRC then only logs an init
     * message.
     */
    long currentSsrc = -914L;
    /**
     * Evidence score for a possible SSRC change. Low scores from weak sources delay acceptance.
     */
    int ssrcChangeScore = 0;
    /**
     * Payload length while parsing, then the length in bytes of the decoded PCM.
     */
    int burstCount = 0;
    int seq = 0;
    /**
     * Sequence number of the held out-of-order packet.
     */
    int storedSeq = 0;
    long rtpTimestamp = 0L;
    int payloadOffset = 0;
    /**
     * Output fill reported by calcBufferSize, compared with byte thresholds and frameSize
     * multiples.
     */
    int availablePackets = 0;
    /**
     * When nonzero, the only SSRC accepted. It is set when rtpFixMode 1 pins the stream.
     */
    long fixedSsrc = 0L;
    /**
     * When nonzero, the lowest sequence that is rejected. It rises with each accepted packet.
     */
    int minSeq = 0;
    int rtpVersion = 0;
    int notOpenCount = 0;
    int canQueueCache = -1;
    /**
     * One-shot request to reopen the output on the next playable packet.
     */
    boolean deviceChanged = false;
    long errorCount = 0L;
    /**
     * 1 when the current packet follows a gap handled by the plain-loss path. It is passed to
     * every Opus decode call.
     */
    int lostFlag = 0;
    /**
     * One-shot log flags: each of these messages is written once per player.
     */
    boolean mutedNotified = false;
    boolean cseqIssueLogged = false;
    boolean smallLossLogged = false;
    boolean dropLogged = false;
    /**
     * Previous source address, compared with the SDP media address when scoring an SSRC change.
     */
    String lastSourceHost = "";
    int lastSourcePort = 0;
    /**
     * Processing start of the current packet, used for the delay statistics at log level 5 and
     * above.
     */
    long packetStartTime = 0L;
    long totalDelay = 0L;
    long totalSamples = 0L;
    int failCount = 0;
    /**
     * Cool-down timestamp read by the threshold, drop, speed-up and prebuffer rules, as is
     * lastEventC. 0 means no such event, and both are only read here.
     */
    long lastEventA = 0L;
    /**
     * Set when the output runs low or prebuffering restarts. Speed-up and the drops wait for it to
     * age.
     */
    long lastStallTime = 0L;
    public int eventStep = 1;
    int resultCode = 0;
    long lastEventC = 0L;
    /**
     * Set when the output runs dry. It blocks drops and speed-up for up to 17 s, depending on the
     * rule.
     */
    long lastUnderrunTime = 0L;
    long prevSrtpSeq = 0L;
    long lastSrtpSeq = 0L;


    /**
     * Handles one received frame end to end. buf holds pakcetlen bytes: a full RTP packet, or raw
     * PCM ready to play when hasRtpHeader is false. checkOrder enables the reorder and loss
     * analysis, sourceHost and sourcePort feed the SSRC scoring, and noPlay asks for header
     * parsing and statistics only. Returns false when the packet is rejected, the player cannot
     * play or an exception occurs. Returns true when the packet was consumed, including DTMF
     * events, deliberate drops, frames kept for prebuffering or held for reordering, and audio
     * handed to sendToPlayer.
     */
    public final boolean playPacket(byte[] buf, int pakcetlen, boolean checkOrder, boolean hasRtpHeader, String sourceHost, int sourcePort, boolean noPlay)
    {

    // Progress marker updated as processing advances. The outer catch and the SRTP catch write its
    // value into the exception log, so a failure shows how far the packet got.
    int stage=0;
    try
    {

        // Nothing is done for a call whose callState is 15 or higher. This return happens before
        // any counter or score changes.
        if (call!=null && call.callState>=15) return false;

        // With audioMode 0 or 2 and no recording wanted, audio is not needed. The same pattern
        // repeats through the early checks: if keepRtpStats is on and the frame has an RTP header,
        // processing continues with noPlay forced to true; otherwise the method returns at once.
        if ((engine.audioMode==0 || engine.audioMode==2) && engine.recordAll<=0 && (call==null || call.recordEnabled<=0))
        {
            if (engine.keepRtpStats<=0 || !hasRtpHeader) return true;
            noPlay = true;
        }

        // While swapPlay is off and the call state is from 7 up to but not including 12, incoming
        // RTP is parsed for statistics only and never played.
        if (engine.swapPlay<=0 && call!=null && call.callState<12 && call.callState>=7 && hasRtpHeader)
        {
            if (engine.keepRtpStats<=0 || !hasRtpHeader) return true;
            noPlay = true;
        }

        // Dump stage 1 records the packet exactly as received, before parsing or decryption. Stage
        // 4 later dumps the decrypted payload instead.
        if (!noPlay && engine.dumpEnabled>0 && engine.dumpStage==1 && (engine.dumpSkipConference<=0 || call==null || call.conference<=0))
        {
            engine.dumpPacket(call, true, buf, pakcetlen, 1);  //play original packet
        }

        // Decay step of the abruption score, applied once per playable packet before new anomalies
        // are added. Worked: a score of 5 becomes 2, 2 becomes 1, and 1 becomes 0, so a clean
        // stream reaches zero within three packets.
        if (!noPlay)
        {
            if (abruption>2) abruption = 2;
            else if (abruption>1) abruption = 1;
            else abruption = 0;
        }

        // Output not running. The failed attempt is counted, logged every hundredth time, and adds
        // 3 to abruption, so the first packets after opening are treated as disrupted.
        if(!running)
        {
            if (!noPlay)
            {
                notOpenCount++;
                if (notOpenCount % 100==0) log(5, "EVENT,audio out is not opened on play try");
                abruption+=3;
            }
            if (engine.keepRtpStats<=0 || !hasRtpHeader) return false;
            noPlay = true;
        }


        // Muted or on hold. When jitter buffering is enabled the player goes back to prebuffering
        // so audio resumes from a refilled buffer. Speed-up and dropping stop, the accumulator is
        // emptied, and abruption rises by 3.
        if(call!=null && (call.muteState==4 || call.muteState==2))  //muted or callhold
        {

            if (!noPlay)
            {
                if (qualityLevel!=0)
                {
                    // prebufferCount counts entries into prebuffering, so it grows only when the
                    // player was not already prebuffering.
                    if (!prebuffering) prebufferCount++;
                    prebuffering = true;
                    bytesSinceCheck = 0;
                    lastCheck = 0;
                }

                stopSpeedup(14);
                dropping = false;
                flushed = false;

                abruption+=3;
                jitter = 0;
                jitterBytes = 0;

                errorCount++;
                if (!mutedNotified)
                {
                    mutedNotified = true;
                    log(3, "EVENT,ep is muted "+SipCore.intToStr(call.muteState));
                }
            }

            if (engine.keepRtpStats<=0 || !hasRtpHeader) return true;
            noPlay = true;
        }


        // A speaker-mode change needs a new output route, so the track is reopened. If reopening
        // fails, the packet can still be parsed for statistics.
        if(lastSpeakerMode != engine.speakerMode && !noPlay)
        {
            errorCount++;
            lastSpeakerMode = engine.speakerMode;
            log(3, "EVENT,changing speakermode to "+SipCore.intToStr(engine.speakerMode));
            if (!reopenPlayer(7432))
            {
                if (engine.keepRtpStats<=0 || !hasRtpHeader) return false;
                noPlay = true;
            }
        }


        if (!noPlay)
        {
            // deviceChanged is a one-shot request. It is cleared before reopening, so a failed
            // reopen is not retried on every packet.
            if (deviceChanged)
            {
                deviceChanged = false;
                if (!reopenPlayer(557198))
                {
                    if (engine.keepRtpStats<=0 || !hasRtpHeader) return false;
                    noPlay = true;
                }
            }
            else if (call!=null && call.conference>0 && sampleRate>9000.0F && (payloadType==engine.ptOpusFb || payloadType==engine.ptOpusSwb || payloadType==engine.ptOpusWb))
            {
                 // In a conference a wideband Opus type forces the output to 8 kHz narrowband and
                 // reopens the track at that rate. Later wideband Opus packets can then fall into
                 // the decode branch that plays them on an 8 kHz output without reopening.
                 errorCount++;
                 log(4, "WARNING, wideband opus play codec on conf. changing to narrowband");
                 sampleRate = 8000.0F;
                 payloadType = engine.ptOpusNb;
                 if (!reopenPlayer(55719))
                 {
                    if (engine.keepRtpStats<=0 || !hasRtpHeader) return false;
                    noPlay = true;
                 }
            }
        }


        // Entering bluetooth mode 8 from any lower mode other than 2 reopens the track once.
        // Updating lastBluetoothMode keeps the next packet from repeating it.
        if (engine.bluetoothMode==8 && lastBluetoothMode < 8 && lastBluetoothMode!=2 && !noPlay)
        {
            errorCount++;
            lastBluetoothMode = engine.bluetoothMode;
            log(3, "EVENT,changing bluetoothmode  to "+SipCore.intToStr(engine.bluetoothMode));
            if (!reopenPlayer(9432))
            {
                if (engine.keepRtpStats<=0 || !hasRtpHeader) return false;
                noPlay = true;
            }
        }

        // Length check. An RTP frame needs at least 13 bytes (the 12-byte fixed header plus
        // payload) and any frame at least 10. Every frame must be at most a third of
        // jitterBufferSize and at most 16000 bytes. Worked: with jitterBufferSize 32000 the upper
        // limit is 10666, so a 12000-byte frame is rejected.
        if (pakcetlen < 10 || ( hasRtpHeader && pakcetlen<13)  || (hasRtpHeader && pakcetlen<12 && engine.keepRtpStats<=0) || pakcetlen>jitterBufferSize/3 || pakcetlen>16000)
        {
            if (engine.logLevel > 4)
            {
                if (pakcetlen<5) log(5, "EVENT, (rtp) packet_length is "+SipCore.intToStr(pakcetlen));
                else log(4, "WARNING, (rtp) packet_length is "+SipCore.intToStr(pakcetlen));
            }
            errorCount++;
            abruption++;
            if (engine.keepRtpStats<=0 || !hasRtpHeader) return false;
            noPlay = true;
        }


        // Taken only at log level 5 or above, matching the level test for the delay statistics
        // near the end.
        if (engine.logLevel >= 5) packetStartTime = SipCore.now();

        burstCount = 0;
        // Raw PCM frames clear playing. This keeps them from driving the silence detector and from
        // triggering AEC creation.
        playing = hasRtpHeader;

        // Raw PCM skips header parsing, decryption and decoding, and joins the common path with
        // burstCount set to the frame length.
        if (!hasRtpHeader)
        {
            System.arraycopy(buf,0,pcmBuffer,0,pakcetlen);
            burstCount = pakcetlen;
        }
        else
        {
            stage=1;
            // The first 4 bytes hold version, padding, extension, CSRC count, marker, payload type
            // and sequence number. They are read as one word and split with the shifts and masks
            // below, following the RTP fixed header layout.
            System.arraycopy(buf,0,rtpHeader,0,headerSize);  //HEADER
            stage=2;
            rtpHeaderWord = ByteConverter.readInt(rtpHeader);
            stage = 3;

            // RTP carries version 2, and version 1 is also let through. Any other version is
            // rejected before any stream state is touched.
            rtpVersion = (rtpHeaderWord >>> 30)&0x03;
            if (rtpVersion!=1 && rtpVersion!=2)
            {
                if (engine.logLevel > 4) log(4, "WARNING, (rtp) invalid rtp version on rec: "+SipCore.intToStr(rtpVersion)+" len: "+SipCore.intToStr(pakcetlen)+" ("+SipCore.dumpBytes(buf, pakcetlen)+" from "+engine.formatAddress(sourceHost,sourcePort)+")");
                errorCount++;
                abruption++;
                return false;
            }
            paddingBit = (rtpHeaderWord >>> 29)&0x01;
            extensionFlag = (rtpHeaderWord >>> 28)&0x01;
            csrcCount = (rtpHeaderWord >>> 24)&0x0f;
            // Converts the CSRC count into the byte length of the CSRC list, 4 bytes per entry.
            // Worked: 3 CSRCs add 12 bytes, so the next field starts at byte 24 instead of 12.
            if (csrcCount!=0)
            {
                if (csrcCount>=0 && csrcCount <=16) csrcCount *= 4;
                else csrcCount = 0;
            }

            markerBit = (rtpHeaderWord >>> 23)&0x01;
            markerBit2 = markerBit;
            // From the tenth marker on, markers are still counted but markerBit2 is cleared.
            // SSRC-change acceptance and the re-prebuffer test read markerBit2, so they stop
            // reacting to a sender that sets markers constantly.
            if (markerBit>0 && markerCount>=10)
            {
                markerCount++;
                markerBit2 = 0;
            }
            payloadType = (rtpHeaderWord >>> 16)&0x7f;
            // prevSeq keeps the sequence of the previous parsed header even when that packet was
            // rejected. lastSeq moves only for packets that pass the ordering checks. The
            // duplicate tests below use both.
            prevSeq = seq;
            seq = (rtpHeaderWord & 0xffff);


            payloadOffset = headerSize;
            stage = 4;
            // Bytes 4 to 7 are the RTP timestamp. They go into the low half of an 8-byte buffer
            // whose upper half is never written here, so readLong gives the 32-bit value as a
            // long.
            System.arraycopy(buf,payloadOffset,timestampBytes,0,timestampSize);  //TIMESTAMP
            System.arraycopy(timestampBytes,0,timestampLong,4,4);
            rtpTimestamp = ByteConverter.readLong(timestampLong);
            payloadOffset += timestampSize;



            stage = 6;
            // Bytes 8 to 11 are the SSRC, widened to a long the same way as the timestamp.
            System.arraycopy(buf,payloadOffset,ssrcBytes,0,ssrcSize);  //SSRC
            System.arraycopy(ssrcBytes,0,ssrcLong,4,4);
            ssrc = ByteConverter.readLong(ssrcLong);
            payloadOffset += ssrcSize;



            // Skips the CSRC list, leaving payloadOffset just past the fixed header and
            // contributing sources.
            payloadOffset += csrcCount;

            stage = 7;
            // Header extension: a 16-bit profile id and a 16-bit length counted in 32-bit words,
            // as defined for RTP. It is parsed only if these 4 bytes fit in the packet.
            if (extensionFlag>0 && pakcetlen>=payloadOffset+4)
            {
                if (extHeader==null) extHeader = new byte[4];
                System.arraycopy(buf,payloadOffset,extHeader,0,4);
                payloadOffset += 4;
                int extProfileId = (int)SipCore.readUnsigned(extHeader, 0, 2);
                int extLength2 = (int)SipCore.readUnsigned(extHeader, 2, 4);  //in 32 bit words

                // Clamps an extension that claims more data than the packet holds. Worked: offset
                // 16 after the extension header, declared length 100 words, packet 40 bytes. Since
                // 16 + 400 > 40, the length becomes (40 - 16) / 4 = 6 words.
                if (payloadOffset + extLength2*4 > pakcetlen)
                {
                    if (engine.rtpLogLevel >= 7) log(7, "WARNING, (rtp) rec extension length overflow. extlen: "+SipCore.intToStr(extLength2)+"*4 offset: "+SipCore.intToStr(payloadOffset) + " totallen: "+SipCore.intToStr(pakcetlen)+" correctedto: "+SipCore.intToStr( (pakcetlen-payloadOffset)/4));
                    extLength2 = (pakcetlen-payloadOffset)/4;
                }

                // Extension reporting. The hex of the extension data is joined with the profile id
                // into s2. An event is sent only when s2 differs from the value stored on the call
                // (or on the engine when there is no call), so a repeating extension produces one
                // event.
                if (engine.rtpExtLog > 0)
                {
                    String extHeaderStr = "";
                    // Only lengths of 1 to 255 words are copied. 255 words are 1020 bytes, which
                    // fits the 1024-byte extData buffer.
                    if (extLength2>0 && extLength2<256)
                     {
                         if (extData==null) extData = new byte[1024];
                         System.arraycopy(buf,payloadOffset,extData,0,extLength2*4);
                         extHeaderStr = SipCore.toHex(extData,extLength2*4);
                     }
                     String s2 = SipCore.intToStr(extProfileId)+","+extHeaderStr;
                     // For profile 103 with parsing enabled, a few fields are taken out by bit
                     // position and reported in an RTPT event instead of the plain RTPE one. Bit 7
                     // of the fourth byte also stamps call.extFlagTime on every packet that
                     // carries it.
                     if (engine.rtpExtLog>1 && engine.rtpExtParse>0 && extProfileId==103 && extData!=null)
                     {
                         int res9 = SipCore.readBits(extData, 0, 3);
                         boolean res11 = SipCore.isBitSet(extData[0], 3);
                         int res12 = SipCore.readBits(extData, 4, 4);
                         boolean res13 = SipCore.isBitSet(extData[1], 0);
                         SipCore.isBitSet(extData[1], 1);

                         boolean res15 = SipCore.isBitSet(extData[3], 7);

                         if (call!=null)
                         {
                             if (res15) call.extFlagTime = SipCore.now();
                             if (!call.rtpExtension.equals(s2))
                             {
                                 call.rtpExtension = s2;
                                 engine.sendEvent("RTPT," + SipCore.intToStr(call.callId) + "," + SipCore.intToStr(res9) + "," + SipCore.boolToStr(res11) + "," + SipCore.intToStr(res12) + "," + SipCore.boolToStr(res13) + "," + SipCore.boolToStr(res15) + "," + s2);
                             }
                             if (!engine.lastRtpExt.equals(s2))
                             {
                                 engine.lastRtpExt=s2;
                             }
                         }
                         else
                         {
                             if (!engine.lastRtpExt.equals(s2))
                             {
                                 engine.lastRtpExt=s2;
                                 engine.sendEvent("RTPT,0," + SipCore.intToStr(res9) + "," + SipCore.boolToStr(res11) + "," + SipCore.intToStr(res12) + "," + SipCore.boolToStr(res13) + "," + SipCore.boolToStr(res15) + "," + s2);
                             }
                         }

                     }
                     else
                     {
                         if (call!=null)
                         {
                             if (!call.rtpExtension.equals(s2))
                             {
                                 call.rtpExtension = s2;
                                 engine.sendEvent("RTPE,"+SipCore.intToStr(call.callId)+","+s2);
                             }
                             if (!engine.lastRtpExt.equals(s2))
                             {
                                 engine.lastRtpExt=s2;
                             }
                         }
                         else
                         {
                             if (!engine.lastRtpExt.equals(s2))
                             {
                                 engine.lastRtpExt=s2;
                                 engine.sendEvent("RTPE,0,"+s2);
                             }
                         }
                     }

                 }

                 // The extension data is skipped only when its length is 1 to 255 words. Otherwise
                 // the payload is taken to start right after the 4-byte extension header.
                 if (extLength2>0 && extLength2<256) payloadOffset += extLength2*4;
            }
            // burstCount is the payload length here. After decoding it holds the decoded PCM
            // length in bytes.
            burstCount = pakcetlen-payloadOffset;

            if (engine.rtpLogLevel >= 10) log(10, "EVENT, (rtp) rec len: "+SipCore.intToStr(pakcetlen)+" seq: "+SipCore.intToStr(seq));


            // With the padding bit set, the last byte gives the number of padding bytes to strip.
            // A count of 0, or one larger than the payload, is ignored and the payload keeps its
            // full length.
            if (paddingBit>0)
            {
                paddingBit = buf[pakcetlen-1] & 0xff;
                if (paddingBit>0 && paddingBit<=burstCount)
                {
                    burstCount -= paddingBit;
                }
            }

            // A packet with no payload is rejected. Stats-only packets return quietly; playable
            // ones also count an error and raise abruption.
            if (burstCount<=0)
            {
                if (noPlay)
                {
                    if (engine.rtpLogLevel >= 10) log(10, "EVENT, (rtp) rec ignored a. len: "+SipCore.intToStr(pakcetlen)+" payloadlength: "+SipCore.intToStr(burstCount)+" seq: "+SipCore.intToStr(seq));
                    return false;
                }
                else
                {
                    if (engine.logLevel > 4) log(4, "WARNING, (rtp) payload_length is "+SipCore.intToStr(burstCount)+" on play a");
                    errorCount++;
                    abruption++;
                    return false;
                }
            }


            stage = 68100;
            // SRTP: the authentication tag at the end is removed from the payload length before
            // decryption. Worked: a 172-byte packet with a 12-byte header and a 10-byte tag leaves
            // 160 - 10 = 150 bytes of ciphertext. If the tag is not shorter than the payload, the
            // length is kept and the case is only logged.
            if (call!=null && call.srtp!=null && call.sdp.srtpKey.length()>0 && burstCount>0)
            {
                stage = 68101;
                try
                {
                    stage = 68102;
                    if (call.srtp.tagLength<burstCount)
                    {
                        burstCount -= call.srtp.tagLength; //adjust by the tail size
                    }
                    else
                    {
                        stage = 68104;
                        errorCount++;
                        abruption++;
                        log(5, "WARNING, (rtp) srtp wrong tail length "+SipCore.longToStr(call.srtp.ssrc)+" "+SipCore.longToStr(ssrc)+" "+SipCore.intToStr(burstCount)+" "+SipCore.intToStr(call.srtp.tagLength));
                    }
                    stage = 68103;
                    // SSRC consistency is enforced only when srtpSsrcCheck is above 1 and
                    // srtpIgnoreSsrc is off. A mismatch with the SSRC the context already holds
                    // then rejects the packet. A context SSRC of -1 means none is bound yet.
                    if (engine.srtpSsrcCheck <=1 || engine.srtpIgnoreSsrc>0 || ssrc==call.srtp.ssrc || call.srtp.ssrc==-1) restarted = false;
                    else
                    {
                        stage = 68104;
                        errorCount++;
                        abruption++;
                        log(3, "WARNING, (rtp) ssrc change detected "+SipCore.longToStr(call.srtp.ssrc)+" "+SipCore.longToStr(ssrc)+" "+SipCore.intToStr(burstCount)+" "+SipCore.intToStr(call.srtp.tagLength));
                        return false;
                    }


                    if (call.srtp.ssrc==-1 || seq==0) restarted = true;
                    if (engine.logLevel >= 9 || (restarted&&engine.logLevel >= 5)) log(5, "EVENT, srtp decode. seq: "+SipCore.intToStr(seq)+", ssrc: "+SipCore.longToStr(ssrc)+", length: "+SipCore.intToStr(pakcetlen)+", payloadlen: "+SipCore.intToStr(burstCount)+", tail: "+SipCore.intToStr(call.srtp.tagLength)+", offset: "+SipCore.intToStr(payloadOffset));

                    // The context adopts the packet's SSRC, which is how the first packet binds
                    // it.
                    if (call.srtp.ssrc!=ssrc) call.srtp.ssrc = ssrc;


                    stage = 68105;
                    // Before setPacket and decrypt run, the context receives the extended packet
                    // index from extendSeqNumber and the raw 16-bit sequence in seqLow. decrypt
                    // gets the SSRC truncated to an int.
                    call.srtp.packetIndex=extendSeqNumber(seq);
                    stage = 68106;
                    call.srtp.seqLow = (char)seq;


                    stage = 68107;
                    call.srtp.setPacket(buf,pakcetlen);

                    stage = 68108;
                    // Decryption works on a separate copy of the payload. The result is copied
                    // back to the same offset in buf, so the rest of the method reads plaintext
                    // from buf.
                    byte[] ciphertxt = new byte[burstCount];
                    System.arraycopy(buf,payloadOffset,ciphertxt,0,burstCount);

                    stage = 68109;
                    call.srtp.decrypt(ciphertxt, (int)ssrc);

                    stage = 68110;
                    if (ciphertxt.length>0)
                    {
                        stage = 68111;
                        System.arraycopy(ciphertxt,0,buf,payloadOffset,ciphertxt.length);
                        burstCount = ciphertxt.length;
                        if (engine.logLevel >= 10 || (restarted&&engine.logLevel >= 5)) log(5, "EVENT, (rtp) srtp decrypted "+SipCore.intToStr(burstCount)+" "+SipCore.intToStr(ciphertxt.length)+", oldseq: "+SipCore.longToStr(lastSrtpSeq)+" / "+SipCore.longToStr(prevSrtpSeq)+", currseq: "+SipCore.intToStr(seq)+", wrapcount: "+SipCore.longToStr(call.srtp.rolloverCounter)+", roc: "+SipCore.longToStr(call.srtp.rolloverCounter)+", s_l: "+SipCore.intToStr(call.srtp.seqLow)+", ssrc: "+SipCore.longToStr(ssrc));
                    }
                    else if (engine.logLevel >= 5) log(5, "WARNING, (rtp) srtp failed to decrypt "+SipCore.intToStr(burstCount)+" "+SipCore.intToStr(ciphertxt.length)+", oldseq: "+SipCore.longToStr(lastSrtpSeq)+" / "+SipCore.longToStr(prevSrtpSeq)+", currseq: "+SipCore.intToStr(seq)+", wrapcount: "+SipCore.longToStr(call.srtp.rolloverCounter)+", roc: "+SipCore.longToStr(call.srtp.rolloverCounter)+", s_l: "+SipCore.intToStr(call.srtp.seqLow)+", ssrc: "+SipCore.longToStr(ssrc));
                    lastSrtpSeq = seq;
                }
                catch(Throwable ex)
                {
                    try
                     {
                         engine.logException(4, "audioplayer srtp "+SipCore.intToStr(stage)+". len: "+SipCore.intToStr(burstCount)+", index: "+SipCore.longToStr(call.srtp.packetIndex)+", oldseq: "+SipCore.longToStr(lastSrtpSeq)+" / "+SipCore.longToStr(prevSrtpSeq)+", currseq: "+SipCore.intToStr(seq)+", wrapcount: "+SipCore.longToStr(call.srtp.rolloverCounter)+", roc: "+SipCore.longToStr(call.srtp.rolloverCounter)+", s_l: "+SipCore.intToStr(call.srtp.seqLow)+", ssrc: "+SipCore.longToStr(ssrc), ex);
                     }
                     catch(Throwable ex2) { engine.logException(4, "audioplayer srtp ex", ex2); }
                }

                // Repeats the empty-payload rejection after the SRTP step, with its own log
                // labels.
                if (burstCount <= 0) {
                    if (noPlay) {
                        if (engine.rtpLogLevel >= 10)
                            log(10, "EVENT, (rtp) rec ignored b. len: " + SipCore.intToStr(pakcetlen) + " payloadlength: " + SipCore.intToStr(burstCount) + " seq: " + SipCore.intToStr(seq));
                        return false;
                    } else {
                        if (engine.logLevel > 4)
                            log(4, "WARNING, (rtp) payload_length is " + SipCore.intToStr(burstCount) + " on play b");
                        errorCount++;
                        abruption++;
                        return false;
                    }
                }
            }

            // Telephone events (RFC 2833) are short payloads whose first byte is the event code,
            // accepted here from 0 to 17. Only the first packet with a new timestamp reports the
            // digit. All such packets return true without touching sequence, SSRC or timestamp
            // state.
            if (burstCount>0 && burstCount<6 && (payloadType==engine.ptDtmf || ( (payloadType==96 || payloadType==101) && burstCount<10 ) ) ) //rfc2833
            {
                stage = 104001;
                if (lastDtmfTs!=rtpTimestamp && buf[payloadOffset]>=0 && buf[payloadOffset]<18)
                {
                    stage = 104002;
                    lastDtmfTs = rtpTimestamp;
                    String dtmfChar = SipCore.dtmfToString(buf[payloadOffset]);
                    int playercall_c = -1;
                    if (call!=null) playercall_c = call.callId;

                    engine.log(5,"EVENT,received dtmf raw by rtp rfc2833: "+dtmfChar);
                    engine.sendEvent("DTMF,"+SipCore.intToStr(playercall_c)+","+dtmfChar);
                    engine.log(1, "EVENT,received DTMF: "+dtmfChar);

                }
                lastDtmfTs = rtpTimestamp;
                return true;
            }


            // Stats-only packets stop here, after header parsing and before the SSRC, sequence and
            // timestamp tracking, so they never move lastSeq or currentSsrc.
            if (noPlay)
            {
                if (engine.rtpLogLevel >= 10) log(10, "EVENT, (rtp) rec ignored c. len: "+SipCore.intToStr(pakcetlen)+" payloadlength: "+SipCore.intToStr(burstCount)+" seq: "+SipCore.intToStr(seq));
                return true;
            }


            // Payloads under 10 bytes are rejected for every payload type except the four Opus
            // ones. Worked: a 5-byte PCMU payload is rejected and counted, while a 3-byte payload
            // on ptOpusWb continues.
            if (burstCount<10 && payloadType!=engine.ptOpusNb && payloadType!=engine.ptOpusWb && payloadType!=engine.ptOpusFb && payloadType!=engine.ptOpusSwb) //not opus dtx null packet
            {
                if (engine.logLevel > 4)
                {
                    if (burstCount > 4) log(4, "WARNING, (rtp) payload length is "+SipCore.intToStr(burstCount)+" with payload "+SipCore.intToStr(payloadType));
                    else if ( engine.logLevel > 6) log(7, "WARNING, (rtp) payload length is "+SipCore.intToStr(burstCount)+" with payload "+SipCore.intToStr(payloadType));
                }
                errorCount++;
                abruption++;
                return false;
            }



            // A packet carrying the engine's own SSRC is rejected. skipCount is not reset on this
            // path, so after 20 such packets in a row the check stops applying and they are
            // processed like any other.
            if(engine.localSsrc ==ssrc && skipCount<20) //own stream received back
            {
                errorCount++;
                skipCount++;
                if (engine.logLevel > 4) log(4, "WARNING, (rtp) media loopback detected with ssrc "+SipCore.longToStr(ssrc));
                return false;
            }

            // SSRC and minimum-sequence filters, active while ssrcSkipCount is 30 or less. Each
            // also stops once skipCount reaches 50 in a row.
            if (ssrcSkipCount<=30)
            {
                // fixedSsrc, when nonzero, is the only SSRC accepted. It is set by the rtpFixMode
                // 1 handling of repeated forward jumps.
                if (fixedSsrc != 0 && fixedSsrc != ssrc && skipCount < 50)
                {
                    errorCount++;
                    ssrcSkipCount++;
                    skipCount++;
                    engine.skippedSsrcCount++;
                    if (engine.logLevel > 5 || skipCount < 2)
                    {
                        log(5, "WARNING, (rtp) skip this ssrc " + SipCore.longToStr(ssrc));
                    }
                    return false;
                }

                // minSeq, when nonzero, rejects sequences not above it and then rises with each
                // accepted packet. Worked: with minSeq 500, sequence 480 is skipped, and 501 is
                // accepted and becomes the new minSeq. Every packet checked here, accepted or not,
                // adds to ssrcSkipCount.
                if (minSeq != 0 && skipCount < 50)
                {
                    if (!cseqIssueLogged)
                    {
                        cseqIssueLogged = true;
                        log(3,"EVENT,rtp cseq issue2 "+SipCore.intToStr(minSeq)+" "+SipCore.longToStr(fixedSsrc)+" "+SipCore.longToStr(ssrc));
                    }

                    errorCount++;
                    ssrcSkipCount++;
                    if (seq <= minSeq)
                    {
                        skipCount++;
                        if (engine.logLevel > 5 || skipCount < 2)
                        {
                            log(5, "WARNING, (rtp) skip this cseq " + SipCore.longToStr((long) seq) + " minaccept: " +  SipCore.longToStr((long) minSeq));
                        }
                        return false;
                    }
                    minSeq = seq;   // set here to accept and stop skipping
                }
            }

            // A packet that got through clears skipCount. It clears ssrcSkipCount only while that
            // is between 1 and 27; from 28 on the count is kept and can pass 30, after which the
            // filters above are skipped.
            if (ssrcSkipCount>0 && ssrcSkipCount<28) ssrcSkipCount=0;
            skipCount=0;

            // A new SSRC within 10 s of ssrcResetTime being stamped is taken without scoring.
            // ssrcResetTime then becomes the sentinel 1 so the next sequence test treats this
            // packet as in order. The values 0 and 1 never open this window.
            if (currentSsrc != ssrc && ssrcResetTime!=0 && ssrcResetTime!=1 && SipCore.now()-ssrcResetTime<10000)
            {
                errorCount++;
                ssrcResetTime=1;  //special value for next read cseq
                if (currentSsrc != -914)
                {
                    log(5, "EVENT, (rtp) new rtp ssrc is " + SipCore.longToStr(ssrc));
                }
                else
                {
                    log(5, "EVENT, (rtp) ssrc init with " + SipCore.longToStr(ssrc));
                }
                currentSsrc = ssrc;
                abruption+=2;
                ssrcChangeScore = 0;
            }
            else if ( currentSsrc != ssrc && ssrcChangeCount<30)
            {
                // Scores how believable a new SSRC is from its source. It scores 3 when host and
                // port both match the SDP media address. Otherwise it scores 1 if the previous
                // source's port or host matched, else 2 if the current port or host matches, else
                // 1.
                int warnBalance = 1;
                if (call!=null && sourcePort==call.sdp.port && sourceHost.equalsIgnoreCase(call.sdp.host))
                {
                    warnBalance = 3;
                }
                else if (call!=null && (lastSourcePort==call.sdp.port || lastSourceHost.equalsIgnoreCase(call.sdp.host)))
                {
                    warnBalance = 1;
                }
                else if (call!=null && (sourcePort==call.sdp.port || sourceHost.equalsIgnoreCase(call.sdp.host)))
                {
                    warnBalance = 2;
                }

                errorCount++;

                ssrcChangeScore += warnBalance;

                // A weakly supported switch is refused for a while. Worked: with warnBalance 1 and
                // the old SSRC seen under a second ago, the new SSRC is rejected until
                // ssrcChangeScore passes 5, about six packets in a row. A first packet with
                // warnBalance 2 or 3 is accepted at once. A marker, the very first SSRC, or more
                // than a second without RTP also allow the switch at once.
                if (ssrcChangeScore<=5 && (ssrcChangeScore<=1 || warnBalance<=1) && currentSsrc!= -914 && markerBit2<=0 && lastRtpTime!=0 && SipCore.now()-lastRtpTime <=1000)
                {
                    log(5, "WARNING, (rtp) rtp ssrc might change from " + SipCore.longToStr(currentSsrc) + " to " + SipCore.longToStr(ssrc) + " coming from "+engine.formatAddress(sourceHost,sourcePort) + " prev from "+engine.formatAddress(lastSourceHost,lastSourcePort)+" ("+SipCore.intToStr(ssrcChangeScore)+"/"+SipCore.intToStr(ssrcChangeCount)+"/"+SipCore.intToStr(warnBalance)+")");
                    return false;
                }


                if (currentSsrc != -914)
                {
                    log(3, "WARNING, (rtp) rtp ssrc changed from " + SipCore.longToStr(currentSsrc) + " to " + SipCore.longToStr(ssrc) + " coming from "+engine.formatAddress(sourceHost,sourcePort) + " prev from "+engine.formatAddress(lastSourceHost,lastSourcePort)+" ("+SipCore.intToStr(ssrcChangeScore)+"/"+SipCore.intToStr(ssrcChangeCount)+"/"+SipCore.intToStr(warnBalance)+")");
                }
                else
                {
                    log(5, "EVENT, (rtp) rtp ssrc is " + SipCore.longToStr(ssrc) + " coming from "+engine.formatAddress(sourceHost,sourcePort) + " prev from "+engine.formatAddress(lastSourceHost,lastSourcePort)+" ("+SipCore.intToStr(ssrcChangeScore)+"/"+SipCore.intToStr(ssrcChangeCount)+"/"+SipCore.intToStr(warnBalance)+")");
                    ssrcChangeScore = 0;
                }
                // Accepting the switch adds 2 to abruption.
                currentSsrc = ssrc;
                abruption+=2;

                if (ssrcChangeCount>0) ssrcChangeScore--;
                ssrcChangeCount++;
                // After 30 accepted switches the scoring branch is no longer entered. Later SSRC
                // differences are then neither scored nor rejected and currentSsrc stays as it is,
                // until packets on the current SSRC count ssrcChangeCount back down.
                if (ssrcChangeCount==30)
                {
                    log(5, "EVENT, (rtp) too much ssrc change ssr from " + SipCore.longToStr(currentSsrc) + " to " + SipCore.longToStr(ssrc) + " coming from "+engine.formatAddress(sourceHost,sourcePort) + " prev from "+engine.formatAddress(lastSourceHost,lastSourcePort)+" ("+SipCore.intToStr(ssrcChangeScore)+"/"+SipCore.intToStr(ssrcChangeCount)+"/"+SipCore.intToStr(warnBalance)+")");
                }
                if (call!=null) call.ssrcChanges++;
            }
            else if ( currentSsrc==ssrc )
            {
                    // Packets on the current SSRC pay back both the change count and the score, so
                    // occasional stray SSRCs do not add up over a long call.
                    if (ssrcChangeCount>0) ssrcChangeCount--;
                    if (ssrcChangeScore>0) ssrcChangeScore--;
            }



            // Only logged. The ordering test below treats 65535 followed by 0 as in order.
            if (seq==0 && lastSeq!=0)
            {
                errorCount++;
                log(5, "EVENT, rtp in seq wrap " + SipCore.intToStr(lastSeq));
            }



            lostFlag=0;
            // In-order cases: the next sequence, the first packet (lastSeq still -15), the packet
            // right after an SSRC reset, or the wrap from 65535 to 0. Each one relaxes the
            // duplicate and reorder counters.
            if (lastSeq+1 ==seq || lastSeq == -15 || ssrcResetTime == 1 || (seq == 0 && lastSeq == 65535))  //in order, first packet, ssrc reset or seq wrap
            {
                ssrcResetTime = 0;
                if (sameSeqCount>=3) sameSeqCount-=3;
                if (orderedJumpCount > 0) orderedJumpCount--;
                if (lastSeq == -15)
                {
                log(5, "EVENT, at first packet " + SipCore.intToStr(pakcetlen) + " " + SipCore.intToStr(burstCount)+" "+SipCore.intToStr(payloadType));
                }
                else if (lastSeq + 1 == seq && outOfOrderLen>0 && storedSeq==seq + 1) //recover one lost packet
                {
                    // The current packet fills the single gap in front of a held packet. Worked:
                    // 100 was played, then 102 arrived under cseqMode 2 and was held, leaving
                    // lastSeq at 100. Now 101 arrives, so 101 is submitted and then the held 102.
                    // One packet comes back off call.lostPackets, which the hold step had charged.
                    if (engine.logLevel > 3)
                    {
                        log(4, "EVENT, (rtp) recovering " + SipCore.intToStr(lostCount) + " outoforder packets A (stored: "+SipCore.intToStr(storedSeq)+", current: "+SipCore.intToStr(seq)+")");
                    }

                    // outOfOrderLen is -1 while both frames are re-submitted. Every recovery
                    // branch needs it above 0 and the hold step needs it not -1, so neither can
                    // fire for these frames. tmplen keeps the real length meanwhile.
                    int tmplen = outOfOrderLen;
                    outOfOrderLen = -1;  //prevent infinite cycle
                    enqueueFrame(buf,pakcetlen,false, true, sourceHost,sourcePort, noPlay);
                    boolean recovered = enqueueFrame(outOfOrderBuf,tmplen,false, true, sourceHost,sourcePort, noPlay);
                    outOfOrderLen = 0;
                    if (call!=null && call.lostPackets>0) call.lostPackets--;
                    return recovered;
                }
            }
            else
            {
                // The header repeats the sequence of the previous parsed packet. Without duplicate
                // support the first four repeats are rejected; at 5 repeats they are accepted, and
                // the count folds back from 15 to 8 so it stays in the accepting range. With
                // duplicates allowed from a configured source, up to nine are rejected and the
                // count folds from 31 to 14.
                if (prevSeq==seq)
                {
                    if (engine.allowDuplicates && engine.duplicateSource!=null)
                    {
                        sameSeqCount++;
                        if (sameSeqCount>30) sameSeqCount=14;
                        if (sameSeqCount<10)
                        {
                            errorCount++;
                            return false;
                        }
                    }
                    else
                    {
                        if (engine.logLevel > 4 && sameSeqTotal<100 && (sameSeqCount<7 || sameSeqCount%100==0))
                        {
                            if (sameSeqWarn>4) log(5, "EVENT, (rtp) (warn) e same cseq received ("+SipCore.intToStr(sameSeqCount)+") "+SipCore.intToStr(prevSeq)+" "+SipCore.intToStr(seq)+" "+SipCore.intToStr(pakcetlen)+" from "+engine.formatAddress(sourceHost,sourcePort));
                            sameSeqWarn++;
                        }
                        sameSeqTotal++;
                        sameSeqCount++;
                        if (sameSeqCount>14) sameSeqCount=8;
                        if (sameSeqCount<5)
                        {
                            errorCount++;
                            return false;
                        }
                    }
                }
                else if (lastSeq==seq)
                {
                    // Same sequence as the last accepted packet but not the last parsed one, for
                    // example a repeat that arrives after another packet. Counting follows the
                    // branch above, except that rejections in duplicate mode are not counted as
                    // errors.
                    if (engine.allowDuplicates && engine.duplicateSource!=null)
                    {
                        sameSeqCount++;
                        if (sameSeqCount>30) sameSeqCount=14;
                        if (sameSeqCount<10) return false;
                    }
                    else
                    {
                        if (engine.logLevel > 4 && sameSeqTotal<100 && (sameSeqCount<3 || sameSeqCount%100==0))
                        {
                            log(5, "WARNING, (rtp)  same cseq received ("+SipCore.intToStr(sameSeqCount)+") "+SipCore.intToStr(lastSeq)+" "+SipCore.intToStr(seq)+" "+SipCore.intToStr(pakcetlen)+" from "+engine.formatAddress(sourceHost,sourcePort));
                        }
                        sameSeqTotal++;
                        sameSeqCount++;
                        if (sameSeqCount>14) sameSeqCount=8;
                        if (sameSeqCount<5)
                        {
                            errorCount++;
                            return false;
                        }
                    }
                }
                else if (checkOrder && orderedJumpCount<30)
                {
                    // Reorder analysis, skipped once orderedJumpCount reaches 30. A packet up to
                    // 29 behind lastSeq is a late arrival. It counts as a quality issue but is
                    // still played, and lastSeq then moves back to it.
                    if (seq < lastSeq && seq > lastSeq - 30)
                    {
                        errorCount++;
                        if (engine.logLevel > 3) log(4, "EVENT, (rtp) (warn) notordered packet " + SipCore.intToStr(lastSeq)+" "+SipCore.intToStr(seq));
                        orderedJumpCount++;
                        if (orderedJumpCount == 30) log(5, "WARNING, too much rtp sequence number change");

                        // A late packet may be played together with a held one. Worked: lastSeq
                        // 100 with 103 held, then the late 98 arrives. 98 is within 6 of 100 and
                        // 103 lies in 99 to 104, so 98 is submitted and then 103.
                        if (seq > lastSeq - 6 && outOfOrderLen>0 && storedSeq>seq && storedSeq<seq+7) //recover previous glitch
                        {
                            if (engine.logLevel > 3)
                            {
                                log(4, "EVENT, (rtp) recovering " + SipCore.intToStr(lostCount) + " outoforder packets (stored: "+SipCore.intToStr(storedSeq)+", current: "+SipCore.intToStr(seq)+")");
                            }
                            int tmplen = outOfOrderLen;
                            outOfOrderLen = -1;  //prevent infinite cycle
                            enqueueFrame(buf,pakcetlen,false, true, sourceHost,sourcePort, noPlay);
                            boolean recovered = enqueueFrame(outOfOrderBuf,tmplen,false, true, sourceHost,sourcePort, noPlay);
                            outOfOrderLen = 0;
                            if (call!=null && call.lostPackets>0) call.lostPackets--;
                            return recovered;
                        }

                        // A small reorder (fewer than 6 back) moves cseqMode from 1 to 2, which
                        // enables holding packets after short gaps.
                        if (cseqMode==1 && seq > lastSeq - 6) cseqMode=2;

                        abruption++;
                        if (call!=null) call.qualityIssues+=2;
                    }
                    else if (seq < lastSeq)
                    {
                        // Backward jump of 30 or more. It is logged as a jump back and weighted
                        // more in quality issues and abruption, then the packet is played and
                        // becomes lastSeq.
                        errorCount++;
                        orderedJumpCount++;
                        if (orderedJumpCount == 30) log(5, "WARNING, too much rtp sequence number change");
                        abruption+=2;
                        sameSeqCount = 0;
                        if (call!=null) call.qualityIssues+=3;
                        if (engine.logLevel >2)
                        {
                            log(3, "WARNING, (rtp)  cseq received jump back " + SipCore.intToStr(lastSeq)+" "+SipCore.intToStr(seq));
                        }
                    }
                    else if (seq> lastSeq+280)
                    {
                        // Forward jump of more than 280 sequence numbers. It adds 3 to abruption
                        // and grows jumpFwdCount.
                        errorCount++;
                        orderedJumpCount++;
                        if (orderedJumpCount == 30) log(5, "WARNING, too much rtp sequence number change");
                        if (engine.logLevel >= 9) log(9, "EVENT,rtp abr e");
                        abruption+=3;
                        sameSeqCount = 0;
                        jumpFwdCount++;
                        if (call!=null)
                        {
                            // rtpFixMode 1 or 2 asks to pin the stream after repeated big jumps.
                            // If jumpFwdCount is already 10 or more and the filters skipped no
                            // more than 20 packets, mode 1 sets fixedSsrc (mode 3) and mode 2 sets
                            // minSeq (mode 4), and both pin rtpHost and rtpPort to this source.
                            // Otherwise the mode drops to 0 at the first such jump.
                            if (call.rtpFixMode==1)
                            {
                                if (jumpFwdCount>=10 && ssrcSkipCount<=20)
                                {
                                    log(5, "WARNING, set fix ssrc to "+ssrc);
                                    fixedSsrc = ssrc;
                                    call.rtpFixMode = 3;
                                    if(call!=null && sourcePort > 0 && sourceHost != null)
                                    {
                                        call.rtpHost = sourceHost;
                                        call.rtpPort = sourcePort;
                                        if (engine.logLevel > 5) log(6, "EVENT, set final rtp address (91) to "+engine.formatAddress(sourceHost,sourcePort));
                                    }
                                }
                                else
                                {
                                    call.rtpFixMode = 0;
                                    call.qualityIssues+=2;
                                }
                            }
                            else if (call.rtpFixMode == 2)
                            {
                                if (jumpFwdCount>=10 && ssrcSkipCount<=20)
                                {
                                    log(5, "WARNING, set min seqn to "+seq);
                                    minSeq = seq;
                                    call.rtpFixMode = 4;
                                    if(call!=null && sourcePort > 0 && sourceHost != null)
                                    {
                                        call.rtpHost = sourceHost;
                                        call.rtpPort = sourcePort;
                                        if (engine.logLevel > 5) log(6, "EVENT, set final rtp address (92) to "+engine.formatAddress(sourceHost,sourcePort) );
                                    }
                                }
                                else
                                {
                                    call.rtpFixMode = 0;
                                    call.qualityIssues+=2;
                                }
                            }
                            else call.qualityIssues+=2;
                        }
                        if (engine.logLevel >2)
                        {
                            log(3, "WARNING, (rtp)  cseq received jump fwd " + SipCore.intToStr(lastSeq)+" "+SipCore.intToStr(seq));
                        }

                    }
                    else
                    {
                        // Forward gap of 2 to 280. With cseqMode above 1 and a gap under 6, the
                        // packet is held instead of played, in case the missing ones still arrive.
                        if (cseqMode>1 && seq<lastSeq+6) //help recover current glitch
                        {
                            errorCount++;
                            orderedJumpCount++;
                            if (orderedJumpCount == 30)
                            {
                                log(5, "WARNING, too much rtp sequence number change");
                            }
                            if (call!=null) call.qualityIssues++;


                            // Second gap while a packet is held. The held packet is older than the
                            // current one and within 6 of it, so it is played first and the
                            // current packet after it, from a copy in recoveryBuf. Worked: lastSeq
                            // 100 with 103 held, 101 and 102 never come, and 104 arrives: 103 and
                            // then 104 are submitted.
                            if (outOfOrderBuf!=null && outOfOrderLen>0 && storedSeq < seq && storedSeq> seq - 7)
                            {
                                if (engine.logLevel > 3)
                                {
                                    log(4, "EVENT, (rtp) playback " + SipCore.intToStr(lostCount) + " outoforder packetw (stored: "+SipCore.intToStr(storedSeq)+", current: "+SipCore.intToStr(seq)+")");
                                }
                                if (recoveryBuf == null || recoveryCap<pakcetlen)
                                {
                                    recoveryBuf = new byte[pakcetlen];
                                    recoveryCap = pakcetlen;
                                }

                                System.arraycopy(buf, 0, recoveryBuf,0, pakcetlen);
                                recoveryLen = pakcetlen;

                                int tmplen = outOfOrderLen;
                                outOfOrderLen = -1;  //prevent infinite cycle
                                enqueueFrame(outOfOrderBuf,tmplen,false, true, sourceHost,sourcePort, noPlay);
                                outOfOrderLen = 0;
                                if (call!=null && call.lostPackets>0) call.lostPackets--;
                                return enqueueFrame(recoveryBuf,recoveryLen,false, true, sourceHost,sourcePort, noPlay);
                            }

                            sameSeqCount = 0;
                            // The packets between lastSeq and the current one are charged as lost
                            // now. A later recovery subtracts one when the held packet gets
                            // played.
                            lostCount = seq - lastSeq - 1;
                            if (call!=null) call.lostPackets = call.lostPackets + lostCount;

                            if (seq==lastSeq+2)
                            {
                                abruption++;
                                if (engine.logLevel > 3) log(4, "EVENT, (rtp) (warn) short lost one packet " + SipCore.intToStr(seq));
                            }
                            else
                            {
                                abruption+=2;
                                if (engine.logLevel > 3) log(3, "EVENT, (rtp) (warn) short  lost " + SipCore.intToStr(seq - lastSeq - 1) + " packets  " + SipCore.intToStr(lastSeq) + " " + SipCore.intToStr(seq));
                            }


                            // The hold buffer only grows. It is reallocated when a longer packet
                            // shows up, so its capacity tracks the largest packet held.
                            if (outOfOrderBuf==null || outOfOrderCap<pakcetlen)
                            {
                                outOfOrderBuf = new byte[pakcetlen];
                                outOfOrderCap = pakcetlen;
                            }
                            // Holding is skipped while a replay is running, that is, while
                            // outOfOrderLen is -1.
                            if (outOfOrderLen!=-1)
                            {
                                System.arraycopy(buf, 0, outOfOrderBuf,0,pakcetlen);
                                outOfOrderLen = pakcetlen;
                                storedSeq = seq;
                            }
                            // Returning here leaves lastSeq unchanged. The next sequence after
                            // lastSeq is therefore still the expected one and can trigger the
                            // recovery cases above.
                            return true; //already processed
                        }

                        // Plain loss: the packet is played at once with lostFlag 1, and the gap is
                        // charged to call.lostPackets.
                        if (!smallLossLogged)
                        {
                            smallLossLogged = true;
                            log(3,"EVENT,rtp issue3 small lost "+SipCore.intToStr(seq - lastSeq - 1));
                        }

                        errorCount++;
                        orderedJumpCount++;
                        sameSeqCount = 0;
                        lostFlag = 1;
                        abruption++;

                        if (call!=null)
                        {
                            call.qualityIssues++;
                            call.lostPackets = call.lostPackets + (seq - lastSeq - 1);
                        }

                        // Abruption grows with the gap. Worked: lastSeq 100 and seq 160 means 59
                        // lost; the base step adds 1 and a gap above 50 adds 3 more, 4 in total. A
                        // single lost packet (seq 102) adds only the base 1.
                        if (seq==lastSeq+2)
                        {
                            if (engine.logLevel > 3 && (queue==null || !queue.isBusy()) )
                            {
                                log(3, "EVENT, (rtp) (warn) lost one packet " + SipCore.intToStr(seq));
                            }
                        }
                        else
                        {
                            if (seq>lastSeq+50) abruption+=3;
                            else if (seq>lastSeq+10) abruption+=2;
                            else if (seq>lastSeq+6)  abruption++;

                            if (engine.logLevel > 3) log(3, "EVENT, (rtp) (warn) lost " + SipCore.intToStr(seq - lastSeq - 1) + " packets  " + SipCore.intToStr(lastSeq) + " " + SipCore.intToStr(seq));
                        }
                    }
                }
            }

            // While fewer than 15 markers are counted, each packet without a marker pays back 4
            // and each marker adds one. The first four markers also raise abruption by 2. From 15
            // on, markerBit is forced to 0 for the rest of this packet's handling.
            if (markerCount < 15)
            {
                if (markerBit<=0)
                {
                    if (markerCount>=4) markerCount-=4;
                }
                else
                {
                    if (engine.logLevel > 2) log(4, "EVENT, (rtp)  marker received " + SipCore.intToStr(markerBit) + " "+SipCore.intToStr(markerCount));
                    if (markerCount<4)
                    {
                        errorCount++;
                        abruption+=2;
                    }
                    markerCount++;
                    markerEvents++;
                    if (markerCount>=15)
                    {
                        log(5, "WARNING, (rtp)  too much marker received "+SipCore.intToStr(markerBit) );
                        markerBit = 0;
                    }
                }
            }
            else markerBit = 0;

            // Once the stream moves past the held packet's sequence, the held copy is discarded.
            // The test skips the empty (0) and replaying (-1) states.
            if (outOfOrderLen!=0 && outOfOrderLen!=-1 && seq>storedSeq) //clear stored on stream cont
            {
                storedSeq = 0;
                outOfOrderLen = 0;
            }
            // The SSRC-reset sentinel lasts for one packet only.
            if (ssrcResetTime==1) ssrcResetTime=0;



            //timestamp consistency check
            if (timestampIssues < timestampIssueLimit)
            {
                // Timestamp checks run only while timestampIssues is below its limit, so a sender
                // with broken timestamps stops being checked. A zero or repeated timestamp costs
                // 2, a backward one 3.
                if (rtpTimestamp==0)
                {
                    timestampIssues+=2;
                    if (timestampIssues >= timestampIssueLimit) log(5, "WARNING, audio player rec timestamp is not consistent because of 0 "+SipCore.longToStr(lastTimestamp)+" "+SipCore.longToStr(rtpTimestamp)+" "+SipCore.longToStr(timestampIncrement) );
                }
                else if (lastTimestamp!=0 && rtpTimestamp==lastTimestamp)
                {
                    timestampIssues+=2;
                    if (timestampIssues >= timestampIssueLimit) log(5, "WARNING, audio player rec timestamp is not consistent because same "+SipCore.longToStr(lastTimestamp)+" "+SipCore.longToStr(rtpTimestamp)+" "+SipCore.longToStr(timestampIncrement) );
                }
                else if (lastTimestamp!=0 && rtpTimestamp <= lastTimestamp)
                {
                    timestampIssues+=3;
                    if (timestampIssues >= timestampIssueLimit) log(5, "WARNING, audio player rec timestamp is not consistent because back "+SipCore.longToStr(lastTimestamp)+" "+SipCore.longToStr(rtpTimestamp)+" "+SipCore.longToStr(timestampIncrement) );
                }
                else
                {
                    // Learning the step: the first positive difference between consecutive
                    // timestamps is kept if it lies from 40 to 2600. Otherwise it is discarded
                    // with a penalty and the next pair is tried. Worked: 1000 followed by 1160
                    // sets the step to 160.
                    if (timestampIncrement<=0)
                    {
                        timestampIssues++;
                        if (timestampIssues >= timestampIssueLimit) log(5, "WARNING, audio player rec timestamp is not consistent because not set yet "+SipCore.longToStr(lastTimestamp)+" "+SipCore.longToStr(rtpTimestamp)+" "+SipCore.longToStr(timestampIncrement));
                        if (lastTimestamp!=0)
                        {
                            timestampIncrement = rtpTimestamp - lastTimestamp;
                            if (timestampIncrement>=40 && timestampIncrement<=2600)
                            {
                                log(5, "EVENT, audio player rec timestamp inc set "+SipCore.longToStr(lastTimestamp)+" "+SipCore.longToStr(rtpTimestamp)+" "+SipCore.longToStr(timestampIncrement));
                            }
                            else
                            {
                                timestampIssues+=2;
                                timestampIncrement = 0;
                                if (timestampIssues >= timestampIssueLimit) log(5, "WARNING, audio player rec timestamp is not consistent because out of normal range "+SipCore.longToStr(lastTimestamp)+" "+SipCore.longToStr(rtpTimestamp)+" "+SipCore.longToStr(timestampIncrement));
                            }
                        }

                    }
                    else //timestampIncrement already set
                    {
                        // Once the step is known, a different step must repeat on seven packets in
                        // a row to replace it. The first mismatch becomes candidateDelta, each
                        // repeat raises deltaStreak, and a streak above 5 adopts it. Any packet
                        // with the current step resets the streak.
                        timestampDelta = rtpTimestamp - lastTimestamp;
                        if (timestampDelta!=timestampIncrement)
                        {
                            timestampIssues++;
                            if (timestampIssues >= timestampIssueLimit) log(5, "WARNING, audio player rec timestamp is not consistent because change "+SipCore.longToStr(lastTimestamp)+" "+SipCore.longToStr(rtpTimestamp)+" "+SipCore.longToStr(timestampIncrement)+" "+SipCore.longToStr(timestampDelta));

                            if (timestampDelta==candidateDelta)
                            {
                                deltaStreak++;
                                if (deltaStreak>5)
                                {
                                    log(5, "EVENT, audio player rec timestamp inc changed "+SipCore.longToStr(lastTimestamp)+" "+SipCore.longToStr(rtpTimestamp)+" "+SipCore.longToStr(timestampIncrement)+" "+SipCore.longToStr(timestampDelta));
                                    timestampIncrement = timestampDelta;  // accept new increment
                                }
                            }
                            else
                            {
                                deltaStreak=0;
                                candidateDelta = timestampDelta; //possible new value
                            }
                        }
                        else if (deltaStreak>0) deltaStreak=0;


                        // Scores the gap against the expected step. An exact match pays back 3 and
                        // a larger gap costs 1. Gaps of eight steps or more also raise abruption:
                        // by 1 below 16 steps, by 2 below 31, by 3 below 3001, and by 1 beyond
                        // that. Worked: step 160 and a jump of 2000 (12.5 steps) adds 1.
                        if ( lastTimestamp+timestampIncrement == rtpTimestamp)
                        {
                            if (timestampIssues>=3) timestampIssues-=3;
                        }
                        else if ( lastTimestamp + timestampIncrement < rtpTimestamp)
                        {
                            timestampIssues++;
                            if (timestampIssues >= timestampIssueLimit) log(5, "WARNING, audio player rec timestamp is not consistent because too much miss "+SipCore.longToStr(lastTimestamp)+" "+SipCore.longToStr(rtpTimestamp)+" "+SipCore.longToStr(timestampIncrement)  );

                            if (lastTimestamp + timestampIncrement <= rtpTimestamp-timestampIncrement*7L)
                            {
                                if (lastTimestamp + timestampIncrement > rtpTimestamp-timestampIncrement*15L)
                                {
                                    abruption++;
                                    if (engine.logLevel >= 9) log(9, "EVENT,rtp timediff a");
                                }
                                else if (lastTimestamp + timestampIncrement > rtpTimestamp-timestampIncrement*30L)
                                {
                                    abruption+=2;
                                    if (engine.logLevel >= 9) log(9, "EVENT,rtp timediff b");
                                }
                                else if (lastTimestamp + timestampIncrement > rtpTimestamp-timestampIncrement*50L*60L)
                                {
                                    abruption+=3;
                                    timestampIssues++;
                                    if (engine.logLevel >= 9) log(9, "EVENT,rtp timediff c");
                                    if (timestampIssues >= timestampIssueLimit) log(5, "WARNING, audio player rec timestamp is not consistent because too much big miss "+SipCore.longToStr(lastTimestamp)+" "+SipCore.longToStr(rtpTimestamp)+" "+SipCore.longToStr(timestampIncrement)  );
                                }
                                else
                                {
                                    abruption++;
                                    timestampIssues+=2;
                                    if (engine.logLevel >= 9) log(9, "EVENT,rtp timediff d");
                                    if (timestampIssues >= timestampIssueLimit) log(5, "WARNING, audio player rec timestamp is not consistent because too much bigger miss "+SipCore.longToStr(lastTimestamp)+" "+SipCore.longToStr(rtpTimestamp)+" "+SipCore.longToStr(timestampIncrement)  );
                                }
                            }
                        }
                        else if (lastTimestamp + timestampIncrement > rtpTimestamp)
                        {
                            timestampIssues++;
                            if (timestampIssues >= timestampIssueLimit) log(5, "WARNING, audio player rec timestamp is not consistent because too small inc "+SipCore.longToStr(lastTimestamp)+" "+SipCore.longToStr(rtpTimestamp)+" "+SipCore.longToStr(timestampIncrement)  );
                        }
                        else
                        {
                            timestampIssues++;
                            if (timestampIssues >= timestampIssueLimit) log(5, "WARNING, audio player rec timestamp is not consistent because software error "+SipCore.longToStr(lastTimestamp)+" "+SipCore.longToStr(rtpTimestamp)+" "+SipCore.longToStr(timestampIncrement)  );
                        }

                    }
                }

                // lastTimestamp moves only while checking is active, so it freezes once the limit
                // is reached.
                lastTimestamp = rtpTimestamp;
            }

            // Arrival-gap check against the last accepted packet. On network types 3, 4 and 5 the
            // tiers are 250, 500 and 1050 ms; otherwise they are 150, 250 and 550 ms. Each tier
            // passed adds 1 to abruption. Worked on another type: a 300 ms gap adds 2. The first
            // packet is skipped because lastRtpTime is still 0.
            if ( (SipCore.now()-lastRtpTime>250 || (engine.networkType()!=3 && engine.networkType()!=4 && engine.networkType()!=5 && SipCore.now()-lastRtpTime>150)) && lastRtpTime!=0) // do not check on first packet
            {
                if (engine.logLevel >= 9) log(9, "EVENT,rtp abr a");
                abruption++;
                if ( (SipCore.now()-lastRtpTime > 500 || (engine.networkType()!=3 && engine.networkType()!=4 && engine.networkType()!=5 && SipCore.now()-lastRtpTime>250)) && lastRtpTime!=0)
                {
                    if (engine.logLevel > 3)
                    {
                        if (markerBit>0) log(4, "EVENT, (rtp) receive restart afert "+SipCore.longToStr(SipCore.now()-lastRtpTime)+" msec");
                        else log(4, "EVENT, (rtp) (warn) packet delayed with "+SipCore.longToStr(SipCore.now()-lastRtpTime)+" msec");
                    }
                    abruption++;
                    if ( (SipCore.now()-lastRtpTime > 1050 || (engine.networkType()!=3 && engine.networkType()!=4 && engine.networkType()!=5 && SipCore.now()-lastRtpTime>550)) && lastRtpTime!=0)
                    {
                        abruption++;
                    }
                }
            }
            // From here on the packet counts as accepted for ordering and arrival timing.
            lastSeq = seq;
            lastRtpTime = SipCore.now();


            stage = 8;
            // The payload is copied to outputBuffer, which the decoders read, leaving pcmBuffer
            // free for the decoded audio.
            System.arraycopy(buf,payloadOffset,outputBuffer,0,burstCount);



            stage = 9;
            // Payload-type sanity check. The type may be none that an enabled decoder accepts and
            // not 0, 8, 3, 18, 19 or 13, while the payload size equals the last logged size. The
            // packet is then decoded as lastPayloadType.
            if (burstCount==lastPayloadSize && lastPayloadType>=0 && payloadType!=0 && payloadType!=8 && payloadType!=3 && payloadType!=18 &&
                 !( (payloadType==engine.ptIlbc && engine.useIlbc>0) || (payloadType==engine.ptSpeexNb && engine.useSpeexNb>0)
                      || (payloadType==engine.ptSpeexUwb && engine.useSpeexUwb>0)  || (payloadType==engine.ptSpeexWb && engine.useSpeexWb>0)
                      || (payloadType==engine.ptExtra1 && engine.useExtra1>0) || (payloadType==engine.ptExtra2 && engine.useExtra2>0)
                      || (payloadType==97 && engine.useIlbc>0) || (payloadType==104 && engine.useSpeexNb>0)  || ( payloadType==105 && engine.useSpeexWb>0)
                      || ( payloadType==106 && engine.useSpeexUwb>0) || ( payloadType==110 && engine.useOpusNb>0) || ( payloadType==111 && engine.useOpusWb>0)
                      || ( payloadType==112 && engine.useOpusFb>0) || ( payloadType==113 && engine.useOpusSwb>0) || ( payloadType==114 && engine.useExtra1>0) || ( payloadType==115 && engine.useExtra2>0)
                      || ( engine.useSpeexWb>0 && (payloadType==engine.ptSpeexWb || (payloadType==105 && payloadType!=engine.ptExtra2 && payloadType!=engine.ptExtra1 && payloadType!=engine.ptSpeexUwb && payloadType!=engine.ptSpeexNb && payloadType!=engine.ptOpusNb && payloadType!=engine.ptOpusWb && payloadType!=engine.ptOpusFb && payloadType!=engine.ptOpusSwb) ) && isWidebandSupported())
                      || ( engine.useSpeexUwb>0 && (payloadType==engine.ptSpeexUwb || (payloadType==106 && payloadType!=engine.ptExtra2 && payloadType!=engine.ptExtra1 && payloadType!=engine.ptSpeexWb && payloadType!=engine.ptSpeexNb && payloadType!=engine.ptOpusWb && payloadType!=engine.ptOpusFb && payloadType!=engine.ptOpusSwb) ) && isWidebandSupported())
                      || ( engine.useSpeexNb>0 && (payloadType==engine.ptSpeexNb || payloadType==104) )
                      || ( engine.useOpusSwb>0 && (payloadType==engine.ptOpusSwb || (payloadType==113 && payloadType!=engine.ptExtra2 && payloadType!=engine.ptExtra1 && payloadType!=engine.ptOpusFb && payloadType!=engine.ptOpusWb && payloadType!=engine.ptOpusNb && payloadType!=engine.ptSpeexUwb && payloadType!=engine.ptSpeexWb && payloadType!=engine.ptSpeexNb) ) && isWidebandSupported())
                      || ( engine.useOpusFb>0 && (payloadType==engine.ptOpusFb || (payloadType==112 && payloadType!=engine.ptExtra2 && payloadType!=engine.ptExtra1 && payloadType!=engine.ptOpusSwb && payloadType!=engine.ptOpusWb && payloadType!=engine.ptOpusNb && payloadType!=engine.ptSpeexUwb && payloadType!=engine.ptSpeexWb && payloadType!=engine.ptSpeexNb) ) && isWidebandSupported())
                      || ( engine.useOpusWb>0 && (payloadType==engine.ptOpusWb || (payloadType==111 && payloadType!=engine.ptExtra2 && payloadType!=engine.ptExtra1 && payloadType!=engine.ptOpusSwb && payloadType!=engine.ptOpusFb && payloadType!=engine.ptOpusNb && payloadType!=engine.ptSpeexUwb && payloadType!=engine.ptSpeexWb && payloadType!=engine.ptSpeexNb) ) && isWidebandSupported())
                      || ( engine.useOpusNb>0 && (payloadType==engine.ptOpusNb || payloadType==110) )
                      || payloadType==19 || payloadType==13))
            {
               invalidPayloadCount++;
               // More than 8 such packets in a row on a wideband Speex or Opus type, while
               // wideband is unsupported and the call can reinvite and has not yet, trigger one
               // reinvite.
               if (invalidPayloadCount > 8 && !reinviteWarned && !isWidebandSupported() && call!=null && call.canReinvite && call.reinviteTime==0 && engine.reinviteLevel> 2 &&  (payloadType==engine.ptSpeexWb || payloadType==engine.ptSpeexUwb || payloadType==105 || payloadType==106 || payloadType==engine.ptOpusWb || payloadType==engine.ptOpusSwb  || payloadType==engine.ptOpusFb  || payloadType==111  || payloadType==112  || payloadType==113   ))
               {
                   errorCount++;
                   log(3, "WARNING,reinvite without wideband a");
                   reinviteWarned = true;
                   if (call!=null)
                   {
                       call.reinvite();
                   }
               }
               if (lastPayloadType >= 0) payloadType = lastPayloadType;  //try to fix
            }
            // The effective payload type, after any substitution, is published on the call.
            if (call!=null && payloadType>=0) call.recvPayload = payloadType;


            // The payload is logged once, on the third packet that reaches this point.
            if (payloadLogCount<5)
            {
                payloadLogCount++;
                if (payloadLogCount == 3) log(3,"EVENT,player payload is "+SipCore.intToStr(payloadType)+" "+engine.codecName(engine.codecByPayload(payloadType,false)));
            }



            stage = 101;
            if (engine.dumpEnabled > 0 && engine.dumpStage == 4 && (engine.dumpSkipConference <= 0 || call==null || call.conference<=0) )
            {
                engine.dumpPacket(call, true, outputBuffer, burstCount, 2);
            }


            // G.711 expands each byte to one 16-bit sample, so the PCM length doubles. Worked: 160
            // payload bytes become 320 PCM bytes.
            if (payloadType==0) //G711ULAW
            {
                stage = 102;
                PcmSamples.ulawToPcm(outputBuffer, pcmBuffer, burstCount);
                burstCount *= 2;
                // Guard against reopen loops. This method does not change restartCount or
                // lastRestartTime. It only refuses the packet while more than 6 restarts are
                // recorded and the last was under 7 s ago. The same guard follows almost every
                // decode branch.
                if (restartCount > 6 && SipCore.now() - lastRestartTime < 7000)
                {
                    errorCount++;
                    abruption++;
                    log(4, "WARNING,samplerate was changes too many times 1 "+SipCore.intToStr(payloadType));
                    return false;
                }
                // A narrowband codec on an output above 9 kHz reopens the track at 8 kHz, and a
                // failed reopen rejects the packet. Each decode branch pairs its codec with such a
                // rate window.
                if (sampleRate > 9000.0F)
                {
                    errorCount++;
                    abruption++;
                    sampleRate = 8000.0F;
                    if (!reopenPlayer(1)) return false;
                }

            }
            else if (payloadType==8) //G711ALAW
            {
                stage = 103;
                PcmSamples.alawToPcm(outputBuffer, pcmBuffer, burstCount);
                burstCount *= 2;
                if (restartCount > 6 && SipCore.now() - lastRestartTime < 7000)
                {
                    errorCount++;
                    abruption++;
                    log(4, "WARNING,samplerate was changes too many times 2 "+SipCore.intToStr(payloadType));
                    return false;
                }
                if (sampleRate > 9000.0F)
                {
                    errorCount++;
                    abruption++;
                    sampleRate = 8000.0F;
                    if (!reopenPlayer(2)) return false;
                }

            }
            else if (payloadType==3 ) //gsm
            {
                stage = 104;
                // The native GSM decoder is tried once. If its init fails, GsmCodec is created and
                // used from then on. Testing both fields keeps creation to the first GSM packet.
                if (gsmCodec == null && fallbackDecoder == null)
                {
                  abruption++;
                  gsmCodec = new gsmnative(engine);
                  if (!gsmCodec.init(false))
                      fallbackDecoder = new GsmCodec(engine);
                }
                if (fallbackDecoder != null)
                    burstCount = fallbackDecoder.gsmToPcm(outputBuffer, burstCount, pcmBuffer);
                else
                    burstCount = gsmCodec.decode(outputBuffer, burstCount, pcmBuffer);
                if (restartCount > 6 && SipCore.now() - lastRestartTime < 7000)
                {
                    errorCount++;
                    abruption++;
                    log(4, "WARNING,samplerate was changes too many times 3 "+SipCore.intToStr(payloadType));
                    return false;
                }
                if (sampleRate > 9000.0F)
                {
                    errorCount++;
                    abruption++;
                    sampleRate = 8000.0F;
                    if (!reopenPlayer(3)) return false;
                }

            }
            else if (payloadType==18 ) //g729
            {
                stage = 105;
                // Decoders are created on the first packet of their type and kept in their field
                // for later packets. Creation counts as an error and a disruption.
                if (codec2Decoder==null)
                {
                    errorCount++;
                    abruption++;
                    log(5, "EVENT, create codec 2 "+SipCore.intToStr(payloadType));
                    codec2Decoder = new g9main(engine);
                    codec2Decoder.init(false);

                }
                burstCount = codec2Decoder.decode(outputBuffer, burstCount, pcmBuffer);
                if (restartCount > 6 && SipCore.now() - lastRestartTime < 7000)
                {
                    errorCount++;
                    abruption++;
                    log(4, "WARNING,samplerate was changes too many times 4 "+SipCore.intToStr(payloadType));
                    return false;
                }
                if (sampleRate > 9000.0F)
                {
                    abruption++;
                    sampleRate = 8000.0F;
                    if (!reopenPlayer(4)) return false;
                }
            }
            else if (payloadType==engine.ptIlbc )
            {
                stage = 106;
                if (moduleDecoder==null)
                {
                    errorCount++;
                    abruption++;
                    log(5, "EVENT, create codec 3 "+SipCore.intToStr(payloadType));
                    moduleDecoder = new ModuleCodec(engine);
                    moduleDecoder.init(false);

                }
                burstCount = moduleDecoder.decode(outputBuffer, burstCount, pcmBuffer);
                if (restartCount > 6 && SipCore.now() - lastRestartTime < 7000)
                {
                    errorCount++;
                    abruption++;
                    log(4, "WARNING,samplerate was changes too many times 5 "+SipCore.intToStr(payloadType));
                    return false;
                }
                if (sampleRate > 9000.0F)
                {
                    errorCount++;
                    abruption++;
                    sampleRate = 8000.0F;
                    if (!reopenPlayer(5)) return false;
                }
            }
            else if ( engine.useOpusNb > 0 && sampleRate < 9000.0F && SipCore.opusAvailable
                    && (engine.useOpusWb > 0 && (payloadType == engine.ptOpusWb || payloadType == 111 && payloadType!=engine.ptExtra2 && payloadType!=engine.ptExtra1 && payloadType!=engine.ptOpusFb && payloadType!=engine.ptOpusSwb && payloadType!=engine.ptOpusNb && payloadType!=engine.ptSpeexNb && payloadType!=engine.ptSpeexWb && payloadType!=engine.ptSpeexUwb) && SipCore.opusAvailable
                        || engine.useOpusFb > 0 && (payloadType == engine.ptOpusFb || payloadType == 112 && payloadType!=engine.ptExtra2 && payloadType!=engine.ptExtra1 && payloadType!=engine.ptOpusWb && payloadType!=engine.ptOpusNb && payloadType!=engine.ptSpeexNb && payloadType!=engine.ptSpeexWb && payloadType!=engine.ptSpeexUwb) && SipCore.opusAvailable
                        || engine.useOpusSwb > 0 && (payloadType == engine.ptOpusSwb || payloadType == 113 && payloadType!=engine.ptExtra2 && payloadType!=engine.ptExtra1 && payloadType!=engine.ptOpusWb && payloadType!=engine.ptOpusNb && payloadType!=engine.ptSpeexNb && payloadType!=engine.ptSpeexWb && payloadType!=engine.ptSpeexUwb) && SipCore.opusAvailable)) //opus
            {
                stage = 110;
                if (bandCodecPrimary == null)
                {
                    errorCount++;
                    abruption++;
                    log(5, "EVENT, create codec 4 "+SipCore.intToStr(payloadType));
                    bandCodecPrimary = new OpusCodec();
                    bandCodecPrimary.init(engine, false, -109);
                }
                burstCount = bandCodecPrimary.decode(outputBuffer, burstCount, pcmBuffer, 0, lostFlag);
            }
            else if ( engine.useOpusWb > 0 && sampleRate > 9000.0F && sampleRate < 18000.0F && SipCore.opusAvailable && engine.useOpusNb > 0 && (payloadType == engine.ptOpusNb || (payloadType == 110 && payloadType!=engine.ptExtra2 && payloadType!=engine.ptExtra1 && payloadType!=engine.ptOpusFb && payloadType!=engine.ptOpusSwb && payloadType!=engine.ptOpusWb && payloadType!=engine.ptSpeexNb && payloadType!=engine.ptSpeexWb && payloadType!=engine.ptSpeexUwb)) && SipCore.opusAvailable) //opus
            {
                // Output between 9 and 18 kHz and a narrowband Opus type arrives. It is decoded
                // with bandCodecSecondary, the decoder used with the 16 kHz output, again without
                // reopening.
                stage = 110;
                if (bandCodecSecondary == null)
                {
                    errorCount++;
                    abruption++;
                    log(5, "EVENT, create codec 5 "+SipCore.intToStr(payloadType) + " "+SipCore.intToStr(engine.ptOpusNb));
                    stage = 1090201;
                    bandCodecSecondary = new OpusCodec();
                    stage = 1090202;
                    bandCodecSecondary.init(engine, false, -1011);
                    stage = 1090203;
                }
                burstCount = bandCodecSecondary.decode(outputBuffer, burstCount, pcmBuffer, 0, lostFlag);
            }
            else if ( engine.useOpusWb > 0 && (payloadType == engine.ptOpusWb || (payloadType == 111 && payloadType!=engine.ptExtra2 && payloadType!=engine.ptExtra1 && payloadType!=engine.ptOpusFb && payloadType!=engine.ptOpusSwb && payloadType!=engine.ptOpusNb && payloadType!=engine.ptSpeexNb && payloadType!=engine.ptSpeexWb && payloadType!=engine.ptSpeexUwb)) && isWidebandSupported() && SipCore.opusAvailable) //opus
            {
                // Wideband Opus uses bandCodecSecondary with the output held between 15 and 17
                // kHz, reopening at 16 kHz otherwise.
                stage = 1090101;
                if (bandCodecSecondary == null)
                {
                    errorCount++;
                    abruption++;
                    log(5, "EVENT, create codec 6 "+SipCore.intToStr(payloadType) );
                    stage = 1090102;
                    bandCodecSecondary = new OpusCodec();
                    stage = 1090103;
                    bandCodecSecondary.init(engine, false, -1011);
                    stage = 1090104;
                }
                burstCount = bandCodecSecondary.decode(outputBuffer, burstCount, pcmBuffer, 0, lostFlag);
                if (restartCount > 6 && SipCore.now() - lastRestartTime < 7000)
                {
                    errorCount++;
                    abruption++;
                    log(4, "WARNING,samplerate was changes too many times 6 "+SipCore.intToStr(payloadType));
                    return false;
                }
                if (sampleRate < 15000.0F || sampleRate > 17000.0F)
                {
                    errorCount++;
                    abruption++;
                    sampleRate = 16000.0F;
                    if (!reopenPlayer(56)) return false;
                }
            }
            else if ( engine.useOpusNb > 0 && (payloadType == engine.ptOpusNb || (payloadType == 110 && payloadType!=engine.ptExtra2 && payloadType!=engine.ptExtra1 && payloadType!=engine.ptOpusFb && payloadType!=engine.ptOpusSwb && payloadType!=engine.ptOpusWb && payloadType!=engine.ptSpeexNb && payloadType!=engine.ptSpeexWb && payloadType!=engine.ptSpeexUwb)) && SipCore.opusAvailable) //opus
            {
                // Narrowband Opus not caught by the branch above moves the output to 8 kHz if
                // needed.
                stage = 300110;
                if (bandCodecPrimary == null)
                {
                    errorCount++;
                    abruption++;
                    log(5, "EVENT, create codec 7 "+SipCore.intToStr(payloadType));
                    stage = 300111;
                    bandCodecPrimary = new OpusCodec();
                    stage = 300112;
                    bandCodecPrimary.init(engine, false, -109);
                    stage = 300113;
                }
                burstCount = bandCodecPrimary.decode(outputBuffer, burstCount, pcmBuffer, 0, lostFlag);
                if (restartCount > 6 && SipCore.now() - lastRestartTime < 7000)
                {
                    errorCount++;
                    abruption++;
                    log(4, "WARNING,samplerate was changes too many times 8 "+SipCore.intToStr(payloadType));
                    return false;
                }
                if (sampleRate > 9000.0F)
                {
                    errorCount++;
                    abruption++;
                    sampleRate = 8000.0F;
                    if (!reopenPlayer(158)) return false;
                }
            }
            else if ( engine.useOpusFb > 0 && (payloadType == engine.ptOpusFb || (payloadType == 112 && payloadType!=engine.ptExtra2 && payloadType!=engine.ptExtra1 && payloadType!=engine.ptOpusWb && payloadType!=engine.ptOpusNb && payloadType!=engine.ptSpeexNb && payloadType!=engine.ptSpeexWb && payloadType!=engine.ptSpeexUwb)) && isWidebandSupported() && SipCore.opusAvailable) //opus
            {
                // Fullband Opus uses bandCodec48 and an output of at least 47 kHz, reopening at 48
                // kHz otherwise. No upper bound is checked.
                stage = 1072;
                if (bandCodec48 == null)
                {
                    abruption++;
                    log(5, "EVENT, create codec 8 "+SipCore.intToStr(payloadType));
                    bandCodec48 = new OpusCodec();
                    bandCodec48.init(engine, false, -1013);
                }
                burstCount = bandCodec48.decode(outputBuffer, burstCount, pcmBuffer, 0, lostFlag);
                if (restartCount > 6 && SipCore.now() - lastRestartTime < 7000)
                {
                    errorCount++;
                    abruption++;
                    log(4, "WARNING,samplerate was changes too many times 7 "+SipCore.intToStr(payloadType));
                    return false;
                }
                if (sampleRate < 47000.0F)
                {
                    errorCount++;
                    abruption++;
                    sampleRate = 48000.0F;
                    if (!reopenPlayer(57)) return false;
                }
            }
            else if ( engine.useOpusSwb > 0 && (payloadType == engine.ptOpusSwb || (payloadType == 113 && payloadType!=engine.ptExtra2 && payloadType!=engine.ptExtra1 && payloadType!=engine.ptOpusWb && payloadType!=engine.ptOpusNb && payloadType!=engine.ptSpeexNb && payloadType!=engine.ptSpeexWb && payloadType!=engine.ptSpeexUwb)) && isWidebandSupported() && SipCore.opusAvailable) //opus
            {
                // Super-wideband Opus uses bandCodec24 with the output kept between 23 and 25 kHz.
                stage = 1073;
                if (bandCodec24 == null)
                {
                    errorCount++;
                    abruption++;
                    log(5, "EVENT, create codec 9 "+SipCore.intToStr(payloadType));
                    bandCodec24 = new OpusCodec();
                    bandCodec24.init(engine, false, -1012);
                }
                burstCount = bandCodec24.decode(outputBuffer, burstCount, pcmBuffer, 0, lostFlag);
                if (restartCount > 6 && SipCore.now() - lastRestartTime < 7000)
                {
                    errorCount++;
                    abruption++;
                    log(4, "WARNING,samplerate was changes too many times 787 "+SipCore.intToStr(payloadType));
                    return false;
                }
                if (sampleRate < 23000.0F || sampleRate > 25000.0F)
                {
                    errorCount++;
                    abruption++;
                    sampleRate = 24000.0F;
                    if (!reopenPlayer(58)) return false;
                }
            }
            else if ( engine.useSpeexWb > 0 && (payloadType == engine.ptSpeexWb || payloadType==105 && payloadType!=engine.ptExtra2 && payloadType!=engine.ptExtra1 && payloadType!=engine.ptSpeexUwb && payloadType!=engine.ptSpeexNb && payloadType!=engine.ptOpusNb && payloadType!=engine.ptOpusWb  && payloadType!=engine.ptOpusFb && payloadType!=engine.ptOpusSwb) && isWidebandSupported()) //speex
            {
                // Speex payloads go through decodeSpeex with one decoder object per band:
                // halfWideCodec with a 15–17 kHz output here, speexDecoderUwb with 31–33 kHz next,
                // and narrowCodec with 8 kHz after that. Each object is created once, on its first
                // packet.
                stage = 1074;
                if (halfWideCodec == null)
                {
                    errorCount++;
                    abruption++;
                    log(5, "EVENT, create codec 10 "+SipCore.intToStr(payloadType));
                    halfWideCodec = new org.b.a.y();
                    halfWideCodec.a(1, 16000);
                }
                burstCount = decodeSpeex(halfWideCodec, outputBuffer, burstCount, pcmBuffer);
                if (restartCount > 6 && SipCore.now() - lastRestartTime < 7000)
                {
                    errorCount++;
                    abruption++;
                    log(4, "WARNING,samplerate was changes too many times 60077 "+SipCore.intToStr(payloadType));
                    return false;
                }
                if (sampleRate < 15000.0F || sampleRate > 17000.0F)
                {
                    errorCount++;
                    abruption++;
                    sampleRate = 16000.0F;
                    if (!reopenPlayer(6)) return false;
                }
            }
            else if ( engine.useSpeexUwb > 0 && (payloadType == engine.ptSpeexUwb || payloadType==106 && payloadType!=engine.ptExtra2 && payloadType!=engine.ptExtra1 && payloadType!=engine.ptSpeexWb && payloadType!=engine.ptSpeexNb && payloadType!=engine.ptOpusNb && payloadType!=engine.ptOpusWb  && payloadType!=engine.ptOpusFb && payloadType!=engine.ptOpusSwb) && isWidebandSupported()) //speexuwb
            {
                stage = 109;
                if (speexDecoderUwb == null)
                {
                    errorCount++;
                    abruption++;
                    log(5, "EVENT, create codec 11 "+SipCore.intToStr(payloadType));
                    speexDecoderUwb = new org.b.a.y();
                    speexDecoderUwb.a(2, 32000);
                }
                burstCount = decodeSpeex(speexDecoderUwb, outputBuffer, burstCount, pcmBuffer);
                if (restartCount > 6 && SipCore.now() - lastRestartTime < 7000)
                {
                    errorCount++;
                    abruption++;
                    log(4, "WARNING,samplerate was changes too many times 7088 "+SipCore.intToStr(payloadType));
                    return false;
                }
                if (sampleRate < 31000.0F || sampleRate > 33000.0F)
                {
                    errorCount++;
                    abruption++;
                    sampleRate = 32000.0F;
                    if (!reopenPlayer(7)) return false;
                }
            }
            else if ( engine.useSpeexNb > 0 && (payloadType == engine.ptSpeexNb || payloadType==104)) //speex
            {
                stage = 110;
                if (narrowCodec == null)
                {
                    errorCount++;
                    abruption++;
                    log(5, "EVENT, create codec 12 "+SipCore.intToStr(payloadType));
                    narrowCodec = new org.b.a.y();
                    narrowCodec.a(0, 8000);
                }
                burstCount = decodeSpeex(narrowCodec, outputBuffer, burstCount, pcmBuffer);
                if (restartCount > 6 && SipCore.now() - lastRestartTime < 7000)
                {
                    errorCount++;
                    abruption++;
                    log(4, "WARNING,samplerate was changes too many times 80074 "+SipCore.intToStr(payloadType));
                    return false;
                }
                if (sampleRate > 9000.0F)
                {
                    errorCount++;
                    abruption++;
                    sampleRate = 8000.0F;
                    if (!reopenPlayer(8)) return false;
                }

            }
            else if ( payloadType >96 && engine.useSpeexNb > 0 && payloadType==engine.ptSpeexNb && narrowCodec!=null)
            {
                stage = 111;
                burstCount = decodeSpeex(narrowCodec, outputBuffer, burstCount, pcmBuffer);
                if (restartCount > 6 && SipCore.now() - lastRestartTime < 7000)
                {
                    errorCount++;
                    abruption++;
                    log(4, "WARNING,samplerate was changes too many times 99711 "+SipCore.intToStr(payloadType));
                    return false;
                }
                if (sampleRate > 9000.0F)
                {
                    errorCount++;
                    abruption++;
                    sampleRate = 8000.0F;
                    if (!reopenPlayer(9)) return false;
                }

            }
            else if ( payloadType >96 && engine.useSpeexWb > 0 && payloadType==engine.ptSpeexWb && halfWideCodec!=null && isWidebandSupported())
            {
                stage = 112;
                burstCount = decodeSpeex(halfWideCodec, outputBuffer, burstCount, pcmBuffer);
                if (restartCount > 6 && SipCore.now() - lastRestartTime < 7000)
                {
                    errorCount++;
                    abruption++;
                    log(4, "WARNING,samplerate was changes too many times 17110 "+SipCore.intToStr(payloadType));
                    return false;
                }
                if (sampleRate < 15000.0F || sampleRate > 17000.0F)
                {
                    errorCount++;
                    abruption++;
                    sampleRate = 16000.0F;
                    if (!reopenPlayer(10)) return false;
                }
            }
            else if ( payloadType >96 && engine.useSpeexUwb > 0 && payloadType==engine.ptSpeexUwb && speexDecoderUwb!=null && isWidebandSupported())
            {
                stage = 113;
                burstCount = decodeSpeex(speexDecoderUwb, outputBuffer, burstCount, pcmBuffer);
                if (restartCount > 6 && SipCore.now() - lastRestartTime < 7000)
                {
                    errorCount++;
                    abruption++;
                    log(4, "WARNING,samplerate was changes too many times 1198 "+SipCore.intToStr(payloadType));
                    return false;
                }
                if (sampleRate < 31000.0F || sampleRate > 33000.0F)
                {
                    errorCount++;
                    abruption++;
                    sampleRate = 32000.0F;
                    if (!reopenPlayer(11)) return false;
                }
            }
            else if ( engine.useOpusWb > 0 && sampleRate > 15000.0F && sampleRate < 17000.0F && (payloadType == 110 || payloadType == 111 || payloadType == 112 || payloadType == 113 || payloadType == engine.ptOpusNb || payloadType == engine.ptOpusWb || payloadType == engine.ptOpusFb || payloadType == engine.ptOpusSwb) && isWidebandSupported() && SipCore.opusAvailable) //opus
            {
                // Catch-all for any Opus type while the output sits between 15 and 17 kHz and
                // wideband is supported. It is decoded with bandCodecSecondary and no reopen.
                stage = 109;
                if (bandCodecSecondary == null)
                {
                    errorCount++;
                    abruption++;
                    log(5, "EVENT, create codec 13 "+SipCore.intToStr(payloadType));
                    bandCodecSecondary = new OpusCodec();
                    bandCodecSecondary.init(engine, false, -1011);
                }
                burstCount = bandCodecSecondary.decode(outputBuffer, burstCount, pcmBuffer, 0, lostFlag);
            }
            else if ( engine.useOpusNb > 0 && sampleRate < 9000.0F && (payloadType == 110 || payloadType == 111 || payloadType == 112 || payloadType == 113 || payloadType == engine.ptOpusNb || payloadType == engine.ptOpusWb || payloadType == engine.ptOpusFb || payloadType == engine.ptOpusSwb) && SipCore.opusAvailable) //opus
            {
                // Catch-all for any Opus type on a narrowband output. It is decoded with
                // bandCodecPrimary and no reopen.
                stage = 110;
                if (bandCodecPrimary == null)
                {
                    errorCount++;
                    abruption++;
                    log(5, "EVENT, create codec 14 "+SipCore.intToStr(payloadType));
                    bandCodecPrimary = new OpusCodec();
                    bandCodecPrimary.init(engine, false, -109);
                }
                burstCount = bandCodecPrimary.decode(outputBuffer, burstCount, pcmBuffer, 0, lostFlag);
            }
            else if ( payloadType >96 && engine.useOpusNb > 0 && payloadType==engine.ptOpusNb && bandCodecPrimary!=null  && SipCore.opusAvailable)
            {
                stage = 111;
                burstCount = bandCodecPrimary.decode(outputBuffer, burstCount, pcmBuffer, 0, lostFlag);
                if (restartCount > 6 && SipCore.now() - lastRestartTime < 7000)
                {
                    errorCount++;
                    abruption++;
                    log(4, "WARNING,samplerate was changes too many times 955 "+SipCore.intToStr(payloadType));
                    return false;
                }
                if (sampleRate > 9000.0F)
                {
                    errorCount++;
                    abruption++;
                    sampleRate = 8000.0F;
                    if (!reopenPlayer(209)) return false;
                }
            }
            else if ( payloadType >96 && engine.useOpusWb > 0 && payloadType==engine.ptOpusWb && bandCodecSecondary!=null && isWidebandSupported()  && SipCore.opusAvailable)
            {
                stage = 112;
                burstCount = bandCodecSecondary.decode(outputBuffer, burstCount, pcmBuffer, 0, lostFlag);
                if (restartCount > 6 && SipCore.now() - lastRestartTime < 7000)
                {
                    errorCount++;
                    abruption++;
                    log(4, "WARNING,samplerate was changes too many times 1011 "+SipCore.intToStr(payloadType));
                    return false;
                }
                if (sampleRate < 15000.0F || sampleRate > 17000.0F)
                {
                    errorCount++;
                    abruption++;
                    sampleRate = 16000.0F;
                    if (!reopenPlayer(210)) return false;
                }
            }
            else if ( payloadType >96 && engine.useOpusFb > 0 && payloadType==engine.ptOpusFb && bandCodec48!=null && isWidebandSupported()  && SipCore.opusAvailable)
            {
                stage = 113;
                burstCount = bandCodec48.decode(outputBuffer, burstCount, pcmBuffer, 0, lostFlag);
                if (restartCount > 6 && SipCore.now() - lastRestartTime < 7000)
                {
                    errorCount++;
                    abruption++;
                    log(4, "WARNING,samplerate was changes too many times 1191 "+SipCore.intToStr(payloadType));
                    return false;
                }
                if (sampleRate < 31000.0F || sampleRate > 33000.0F)
                {
                    errorCount++;
                    abruption++;
                    sampleRate = 32000.0F;
                    if (!reopenPlayer(211)) return false;
                }
            }
            else if ( payloadType >96 && engine.useOpusSwb > 0 && payloadType==engine.ptOpusSwb && bandCodec24!=null && isWidebandSupported()  && SipCore.opusAvailable)
            {
                stage = 113;
                burstCount = bandCodec24.decode(outputBuffer, burstCount, pcmBuffer, 0, lostFlag);
                if (restartCount > 6 && SipCore.now() - lastRestartTime < 7000)
                {
                    errorCount++;
                    abruption++;
                    log(4, "WARNING,samplerate was changes too many times 1418 "+SipCore.intToStr(payloadType));
                    return false;
                }
                if (sampleRate < 23000.0F || sampleRate > 25000.0F)
                {
                    errorCount++;
                    abruption++;
                    sampleRate = 24000.0F;
                    if (!reopenPlayer(212)) return false;
                }
            }
            else if ( payloadType == 97)
            {
                // Payload 97 is decoded with the same ModuleCodec instance as ptIlbc, even when
                // ptIlbc has another number.
                stage = 114;
                if (moduleDecoder==null)
                {
                    errorCount++;
                    abruption++;
                    log(5, "EVENT, create codec 19 "+SipCore.intToStr(payloadType));
                    moduleDecoder = new ModuleCodec(engine);
                    moduleDecoder.init(false);

                }
                burstCount = moduleDecoder.decode(outputBuffer, burstCount, pcmBuffer);
                if (restartCount > 6 && SipCore.now() - lastRestartTime < 7000)
                {
                    errorCount++;
                    abruption++;
                    log(4, "WARNING,samplerate was changes too many times 1287 "+SipCore.intToStr(payloadType));
                    return false;
                }
                if (sampleRate > 9000.0F)
                {
                    errorCount++;
                    abruption++;
                    sampleRate = 8000.0F;
                    if (!reopenPlayer(221)) return false;
                }
            }
            else
            {
                // No decoder matched. Types 19 and 13 are accepted without audio and only raise
                // abruption. Any other type counts as invalid, is logged on the first occurrence
                // and then every 30th after the 20th, and still returns true.
                if (payloadType != 97)
                {
                    if (payloadType != 19 && payloadType != 13)
                    {
                        stage = 116;
                        errorCount++;

                        abruption++;
                        if (engine.logLevel >= 9) log(9, "EVENT,rtp abr c");
                        invalidPayloads++;
                        if (invalidPayloads==1 || (invalidPayloads>20 && invalidPayloads%30==0))
                        {
                            log(3, "EVENT,invalid payload data received "+SipCore.intToStr(payloadType)+"  "+SipCore.intToStr(pakcetlen)+"  "+SipCore.intToStr(burstCount));
                        }

                        invalidPayloadCount++;
                        // Same reinvite rule as above, except that it does not require
                        // reinviteTime to be 0.
                        if (invalidPayloadCount > 8 && !reinviteWarned && !isWidebandSupported() && call!=null && call.canReinvite && engine.reinviteLevel> 2 && ( payloadType == engine.ptSpeexWb || payloadType == engine.ptSpeexUwb || payloadType == 105 || payloadType == 106 || payloadType == engine.ptOpusWb || payloadType == engine.ptOpusSwb  || payloadType == engine.ptOpusFb  || payloadType == 111  || payloadType == 112  || payloadType == 113   ))
                        {
                           log(3, "WARNING,reinvite without wideband b");
                           reinviteWarned = true;
                           if (call != null) {
                               call.reinvite();
                               return true;
                           }
                        }
                        return true;
                    }
                    stage = 115;
                    abruption++;
                    return true;
                }
                if (moduleDecoder==null)
                {
                    errorCount++;
                    abruption++;
                    log(5, "EVENT, create codec 20 "+SipCore.intToStr(payloadType));
                    moduleDecoder = new ModuleCodec(engine);
                    moduleDecoder.init(false);

                }
                burstCount = moduleDecoder.decode(outputBuffer, burstCount, pcmBuffer);
                if (sampleRate > 9000.0F)
                {
                    errorCount++;
                    abruption++;
                    sampleRate = 8000.0F;
                    if (!reopenPlayer(222)) return false;
                }
            }

        }



        stage = 117;

        // Reaching this point means a payload was decoded or raw PCM was given, so the run of
        // unusable payloads ends.
        invalidPayloadCount = 0;


        // A pending device change is consumed once. The device becomes altDevice or defaultDevice,
        // unless the alternate output changed device within the last 10 s. The track is reopened
        // either way.
        if (engine.deviceChangePending)
        {
            engine.deviceChangePending = false;
            if (altOutput && currentDevice.length()>0 && deviceChangeTime != 0 && SipCore.now()-deviceChangeTime<10000) ;  //changed recently
            else
            {
                if (altOutput && engine.altDevice.length()>0) currentDevice = engine.altDevice;
                else currentDevice = engine.defaultDevice;
            }

            errorCount++;
            if (!reopenPlayer(223)) return false;
        }


        // Without the accumulator nothing can be buffered, so the frame is discarded but reported
        // as handled.
        if (decodeBuffer==null)
        {
            abruption++;
            log(3, "EVENT,jitterbuffer not initialized");
            errorCount++;
            return true;
        }

        // A decoder that produced no samples. The frame is dropped, counted and reported as
        // handled.
        if (burstCount<=0)
        {
            abruption++;
            log(4, "WARNING,decoded payload length is 0 zero");
            errorCount++;
            return true;
        }

        if (call!=null)
        {
            // Recording gets every decoded frame, whether it is later played, dropped or buffered,
            // unless the recorder is in mode 1.
            if( (engine.recordAll >0 || call.recordEnabled>0) && (call.recorder==null || call.recorder.mode!=1))
            {
                stage = 118;
                call.record(false, pcmBuffer, burstCount, false);
            }
        }



        // Buffering, drop and prebuffer logic runs only in audio modes other than 0 and 2. In
        // those two modes the method ends after recording and returns true.
        if (engine.audioMode!=0 && engine.audioMode != 2)
        {
            // The engine-wide last payload and size are refreshed only from frames of at least 160
            // bytes, taken on an undisturbed packet or before any payload was logged.
            if ( (lastPayloadType<0 || burstCount<0 || abruption==0) && payloadType>=0 && burstCount>=160 && ( engine.lastRecvPayload!=payloadType || engine.lastRecvSize !=burstCount))
            {
                engine.lastRecvPayload = payloadType;
                engine.lastRecvSize = burstCount;
            }

            // Payload type changes are logged. Size changes are logged too, but only while no
            // Speex or Opus decoder has been created.
            if ( payloadType>0 && (lastPayloadType<0 || burstCount<0 || ( lastPayloadType != payloadType  || (lastPayloadSize != burstCount && narrowCodec==null && halfWideCodec == null && speexDecoderUwb==null && bandCodecPrimary==null && bandCodecSecondary==null && bandCodec48==null && bandCodec24==null ) )  ) )
            {
                log(5, "EVENT,recv payload is "+SipCore.intToStr(payloadType)+" with "+SipCore.intToStr(burstCount)+" raw size");
                lastPayloadType = payloadType;
                lastPayloadSize = burstCount;
            }

            stage = 119;

            if (abruption>1 && (engine.logLevel>=5 )) log(5, "EVENT,abruption is "+SipCore.intToStr(abruption)+" (subs: "+SipCore.intToStr(abruptionSum)+", avail: "+SipCore.intToStr(availablePackets)+")");
            if (modeIndex!=0) modeIndex=0;

            vadIdleCount++;
            if (vadIdleCount > 5)
            {
                isSpeaking = -1;
            }


            // The silence detector runs only on RTP audio of a call in states 12 to 14, and on a
            // narrowband output unless vadWideband is set. It skips peers named with -test, and
            // unless vadLevel is above 1 it runs only while the call is neither muted nor held. It
            // is created on first use.
            if ((engine.isVadEnabled() || engine.vadMode==2 || engine.vadMode==4) && playing && call!=null && (!call.isBridged() || engine.vadLevel==1 || engine.vadLevel>=3) && call.mediaConfig!=null && (engine.vadWideband || sampleRate<9000.0F) && call.callState>=12 && call.callState<15 && (engine.vadLevel>1 || (call.muteState<=0 && call.holdState<=0)) && call.peerName.indexOf("-test")<0)
            {
                // vadState 1 marks that the detector ran. The else branch uses it to undo the
                // speaking state once when the detector stops applying.
                vadState = 1;
                if (vad==null)
                {
                    vad = new SilenceDetector(false, engine, 2, "play", "345");
                    vad.owner = this;
                }
                if (vad!=null)
                {
                    vad.processBuffer(pcmBuffer, burstCount);
                    if (vad.isSpeech())
                    {
                        // The engine and call speaking flags change only on a transition, and each
                        // change sets speakingChanged on the same object.
                        isSpeaking = 1; //speech
                        if (!engine.remoteSpeaking)
                        {
                            engine.speakingChanged = true;
                            engine.remoteSpeaking = true;
                        }
                        if (engine.notifySpeaking > 0 && call!=null && !call.speaking)
                        {
                            call.speakingChanged = true;
                            call.speaking = true;
                        }
                    }
                    else
                    {
                        isSpeaking = 0; //silence
                        if (engine.remoteSpeaking)
                        {
                            engine.speakingChanged = true;
                            engine.remoteSpeaking = false;
                        }
                        if (engine.notifySpeaking > 0 && call!=null && call.speaking)
                        {
                            call.speakingChanged = true;
                            call.speaking = false;
                        }
                    }

                    vadIdleCount = 0;

                    // Speech/silence transition. Within 3 s of opening, the first transitions are
                    // not counted while fewer than 8 are on record. Worked: 60 s after opening, 19
                    // counted transitions give 19*3000/60000 = 0 and add 1 to abruption, while 20
                    // give 1 and add nothing. modeIndex is set while fewer than 12 are counted or
                    // fewer than one per second occur.
                    if (lastSpeaking!= isSpeaking)
                    {
                        if (engine.logLevel >= 9) log(9, "EVENT,rtp speaking1 changed from "+SipCore.intToStr(lastSpeaking)+" to "+SipCore.intToStr(isSpeaking));

                        lastSpeaking = isSpeaking;

                        if (speakingChanges<8 && SipCore.now()-openTime<3000) ;
                        else speakingChanges++;

                        long elapsed = SipCore.now()-openTime;
                        if (elapsed>3000 && (speakingChanges<8 || speakingChanges*3000/elapsed<1))  //too many speaking changes
                        {
                            abruption++;
                            if (engine.logLevel >= 9) log(9, "EVENT,rtp abr d");
                        }
                        if (speakingChanges<12 || (elapsed>0 && speakingChanges*1000/elapsed<1))
                        {
                            if (isSpeaking==1) modeIndex = 2;  //speech
                            else modeIndex = 1;  //silence
                        }
                    }
                }
            }
            else
            {
                // The detector does not apply. A previously known speaking state is cleared once,
                // so the thresholds fall back to the unknown case.
                if (vadState!=2 && isSpeaking>=0 && playing)
                {
                    if (vadState==1) vadState = -1;
                    isSpeaking = -1;
                    vadIdleCount = 0;
                    speakingChanges = 0;
                    lastSpeaking = -1;
                    if (isSpeaking==0) engine.remoteSpeaking = false;
                }
                else if (vadState==1) vadState = -1;
            }

            // From API level 24, AudioTrack reports an underrun count. When it rises, the queue
            // and check counters restart and bufferedBytes is resynchronised from the playback
            // head position, counted at two bytes per frame.
            if (engine.apiLevel>=24 && engine.canCheckUnderrun(call) && !altOutput)
            {
                stage = 30303;
                int ucount = audioTrack.getUnderrunCount();
                if (ucount>lastUnderrunCount)
                {
                    stage = 30304;
                    errorCount++;
                    lastCheck = 0;
                    bytesSinceCheck = 0;
                    longQueueCount = 0;
                    int pos = audioTrack.getPlaybackHeadPosition();
                    if (engine.rtpLogLevel >= 5 && bufferedBytes > 0) log(5, "EVENT,(warn) audio write underrun detected at play. ucount: "+SipCore.intToStr(ucount)+" written: "+SipCore.intToStr(bufferedBytes)+" pos: "+SipCore.intToStr(pos*2));
                    if (pos>=0)
                    {
                        bufferedBytes = pos*2;
                    }

                }
                lastUnderrunCount = ucount;
            }



            stage = 303;
            // A negative fill is treated as one frame's worth, so the drop and prebuffer tests
            // below do not read it as empty.
            availablePackets = calcBufferSize (false,0);
            if (availablePackets<0)  availablePackets = frameSize;

            // More than 100 drops without a buffered frame in between switch off the three
            // avail-based drop branches below.
            if (dropAlgReliable && subsDropped>100)
            {
                dropAlgReliable=false;
                log(3, "WARNING,dropp alg is not reliable");
            }
            else if (engine.logLevel >= 5 && (lastStatTime==0 || SipCore.now()-lastStatTime>10000))
            {
                lastStatTime=SipCore.now();
                if (queue!=null && queue2!=null)
                     log(5,  "EVENT,audio playback stat udpqueue: "+SipCore.intToStr(queue.size())+" "+SipCore.intToStr(queue2.size())+", avail: "+SipCore.intToStr(availablePackets)+", jitter: "+SipCore.intToStr(jitter)+" jitterpackets: "+SipCore.intToStr(jitterBytes));
                else if (queue!=null)
                     log(5,  "EVENT,audio playback stat udpqueue: "+SipCore.intToStr(queue.size())+", avail: "+SipCore.intToStr(availablePackets)+", jitter: "+SipCore.intToStr(jitter)+" jitterpackets: "+SipCore.intToStr(jitterBytes));
                else log(5,  "EVENT,audio playback stat avail: "+SipCore.intToStr(availablePackets)+", jitter: "+SipCore.intToStr(jitter)+" jitterpackets: "+SipCore.intToStr(jitterBytes));
            }


            // The underrun state changes only on transitions. Running dry adds 5 to abruption and
            // stamps lastUnderrunTime, which blocks drops and speed-up for a while.
            if (availablePackets<=0 && !underrun)
            {
                underrun=true;
                noAvailCount++;
                abruption+=5;
                if (queue!=null && queue2!=null)
                     log(5, "EVENT,no more available packets for the audio driver (underrun "+SipCore.longToStr(SipCore.now()-underrunTime)+") ("+SipCore.intToStr(queue.size())+" "+SipCore.intToStr(queue2.size())+", avail: "+SipCore.intToStr(availablePackets)+", jitter: "+SipCore.intToStr(jitter)+" jitterpackets: "+SipCore.intToStr(jitterBytes)+")");
                underrunTime = SipCore.now();
                lastUnderrunTime = SipCore.now();
                longQueueCount = 0;
            }
            else if (availablePackets>0 && underrun)
            {
                underrun=false;
                if (queue!=null && queue2!=null)
                     log(5, "EVENT,there are available packets for the audio driver ("+SipCore.longToStr(SipCore.now()-underrunTime)+")  ("+SipCore.intToStr(queue.size())+" "+SipCore.intToStr(queue2.size())+", avail: "+SipCore.intToStr(availablePackets)+", jitter: "+SipCore.intToStr(jitter)+" jitterpackets: "+SipCore.intToStr(jitterBytes)+")");
                underrunTime = SipCore.now();
            }

            // Long-disruption cap. Worked: after 30 disrupted packets in a row, abruptionSum
            // reaches 30 and abruption is forced to 0 from then on. Each clean packet takes 2 off
            // the sum, down to about -30.
            if (abruption>0)
            {
                if (abruptionSum<abruptionLimit*2) abruptionSum++;
                if (abruptionSum==abruptionLimit)
                {
                    log(5, "WARNING,too many subsequent abruption");
                }
                if (abruptionSum>=abruptionLimit)
                {
                    abruption=0;
                }
            }
            else if (abruptionSum > -1*abruptionLimit) abruptionSum-=2;


            // Thresholds are scaled by recent trouble and the VAD state. Worked with limitBytes
            // 12000: after recent trouble, silence gives 14400, speech 24000 and unknown 20000. In
            // the middle tier, silence gives 10500, speech 13500 and unknown stays 12000. When
            // calm, silence gives 6000, speech 9600 and unknown 8000.
            thresholdBytes = limitBytes;
            thresholdPackets = limitPackets;
            // Recent trouble means a quality level of 2 or more together with many prebuffers, a
            // prebuffer within 8 s, recent re-prebuffers, or a stall, underrun, lastEventA or
            // lastEventC inside its window.
            if (qualityLevel>=2 && (prebufferCount>5 || SipCore.now()-prebufferTime<8000 || (prebufferCount>2 && SipCore.now()-prebufferTime<21000 && rePrebufferTime!=0 && SipCore.now()-rePrebufferTime<16000) || (prebufferCount>2 && rePrebufferTime!=0 && SipCore.now()-rePrebufferTime<23000) || (lastEventA!=0 && SipCore.now()-lastEventA<15000) || (lastStallTime!=0 && SipCore.now()-lastStallTime<8000) || (lastUnderrunTime!=0 && SipCore.now()-lastUnderrunTime<7000) || (lastEventC!=0 && SipCore.now()-lastEventC<4000) ) )
            {
                if (isSpeaking==0) //silence
                {
                    thresholdBytes = thresholdBytes + thresholdBytes / 5;
                    thresholdPackets = thresholdPackets + thresholdPackets / 5;
                }
                else if (isSpeaking==1) //speech
                {
                    thresholdBytes = thresholdBytes * 2;
                    thresholdPackets = thresholdPackets * 2;
                }
                else
                {
                    thresholdBytes = thresholdBytes + (thresholdBytes * 2 / 3);
                    thresholdPackets = thresholdPackets + (thresholdPackets * 2 / 3);
                }
            }
            else if (qualityLevel > 4 || rePrebufferTime!=0 || lastEventA!=0 || lastStallTime!=0 || lastUnderrunTime!=0 || lastEventC!=0 || prebufferCount>=2 || SipCore.now()-firstPlayTime<=8000 || SipCore.now()-prebufferTime<=8000)
            {
                if (isSpeaking==0) //silence
                {
                    thresholdBytes = thresholdBytes - thresholdBytes / 8;
                    thresholdPackets = thresholdPackets - thresholdPackets / 8;
                }
                else if (isSpeaking==1) //speech
                {
                    thresholdBytes = thresholdBytes + thresholdBytes / 8;
                    thresholdPackets = thresholdPackets + thresholdPackets / 8;
                }
            }
            else
            {
                if (isSpeaking==0) //silence
                {
                    thresholdBytes = thresholdBytes / 2;
                    thresholdPackets = thresholdPackets / 2;
                }
                else if (isSpeaking==1) //speech
                {
                    thresholdBytes = thresholdBytes - thresholdBytes / 5;
                    thresholdPackets = thresholdPackets - thresholdPackets / 5;
                }
                else
                {
                    thresholdBytes = thresholdBytes - thresholdBytes / 3;
                    thresholdPackets = thresholdPackets - thresholdPackets / 3;
                }
            }

            // longQueueCount counts packets that arrive while the output holds at least three
            // frames, sits well above the thresholds, and has no recent prebuffer, stall, underrun
            // or event. A low output or a recent lastEventC resets it.
            if (availablePackets >= frameSize*3 && getLatencyFrames() >3 && SipCore.now()-prebufferTime>100 && (rePrebufferTime==0 || SipCore.now()-rePrebufferTime>200) && (lastEventC==0 || SipCore.now()-lastEventC>100) && availablePackets > thresholdBytes/7 && getLatencyFrames() >thresholdPackets/7 && (lastEventA==0 || SipCore.now()-lastEventA>100) && (lastStallTime==0 || SipCore.now()-lastStallTime>100) && (lastUnderrunTime==0 || SipCore.now()-lastUnderrunTime>200) && (getLatencyFrames() >thresholdPackets/5 || availablePackets > thresholdBytes/5  ) )
            {
                longQueueCount++;
            }
            else if (availablePackets < frameSize*3 || availablePackets < thresholdBytes/8 || getLatencyFrames() < 3 || getLatencyFrames() < thresholdPackets/8 || (lastEventC!=0 && SipCore.now()-lastEventC<400))
            {
                longQueueCount = 0;
            }

            // Persistent-backlog drop: more than 380 such packets in silence, with long calm since
            // every disturbance. The decoded frame is thrown away. subsDropped must be 0, so these
            // drops never come back to back, and the count only loses 5.
            if ( longQueueCount > 380 && isSpeaking == 0 && subsDropped<=0 && qualityLevel < 5 && !prebuffering && availablePackets >= frameSize * 3 && getLatencyFrames() > 3 && SipCore.now() - prebufferTime > 10000 && (rePrebufferTime == 0 || SipCore.now()-rePrebufferTime>17000) && (lastEventC == 0 || SipCore.now()-lastEventC>10000) && availablePackets > thresholdBytes / 6 && getLatencyFrames() > thresholdPackets / 6 && (lastEventA == 0 || SipCore.now()-lastEventA>15000) && (lastStallTime == 0 || SipCore.now()-lastStallTime>9000) && (lastUnderrunTime == 0 || SipCore.now()-lastUnderrunTime>17000) && ((getLatencyFrames() > thresholdPackets / 4.1) || (availablePackets > thresholdBytes / 4.1) ||
            (SipCore.now()-prebufferTime>28000 && (rePrebufferTime == 0 || SipCore.now()-rePrebufferTime>50000) && ( (getLatencyFrames() > thresholdPackets / 5.1) || (availablePackets > thresholdBytes / 5.1) ) ) ) )
            {
                if (call!=null) call.drops++;

                if (engine.logLevel >= 5) log(5, "EVENT,rtp out dropping one audio playback packet on subslongqueue silence (mark: "+SipCore.intToStr(markerBit)+" subs: "+SipCore.intToStr(subsDropped)+" "+SipCore.intToStr(fillCount)+") ("+SipCore.intToStr(pakcetlen)+") avail "+SipCore.intToStr(availablePackets)+", jitter: " +SipCore.intToStr(jitter)+" packets ("+SipCore.intToStr(jitterBytes)+" bytes). tresholds: "+SipCore.intToStr(minPacketLen)+","+SipCore.intToStr(thresholdPackets)+","+SipCore.intToStr(thresholdBytes) +", abbr: "+SipCore.intToStr(abruption) );
                longQueueCount-=5;
                subsDropped++;
                dropCount++;
                stableCount=0;
                lastDropTime = SipCore.now();
                dropEvents++;

                if (SipCore.now()-firstPlayTime < 17000)
                {
                    dropRecent++;
                }

                return true;
            }

            // Silence drop. In silence, with at least two frames in the output above a sixth of
            // the thresholds and cool-downs since the last prebuffer, stall, underrun and events,
            // the frame is discarded. Returning here skips buffering, so the output plays one
            // frame less.
            if (isSpeaking == 0 && !prebuffering && availablePackets >= frameSize * 2 && getLatencyFrames() > 1 && SipCore.now() - prebufferTime > 500 && (rePrebufferTime == 0 || SipCore.now()-rePrebufferTime>4000) && (lastEventC == 0 || SipCore.now()-lastEventC>700) && availablePackets > thresholdBytes / 6 && getLatencyFrames() > thresholdPackets / 6 && (lastEventA == 0 || SipCore.now()-lastEventA>3000) && (lastStallTime == 0 || SipCore.now()-lastStallTime>1500) && (lastUnderrunTime == 0 || SipCore.now()-lastUnderrunTime>2000) && qualityLevel < 5 && ((getLatencyFrames() > thresholdPackets / 3.1 || availablePackets > thresholdBytes / 3.1) || (SipCore.now()-prebufferTime>2000 && (rePrebufferTime == 0 || SipCore.now()-rePrebufferTime>6000) && (getLatencyFrames() > thresholdPackets / 4.1 || availablePackets > thresholdBytes / 4.1) )))
            {
                if (call!=null) call.drops++;

                if (engine.logLevel >= 5) log(5, "EVENT,rtp out dropping one audio playback packet on silence (mark: "+SipCore.intToStr(markerBit)+" subs: "+SipCore.intToStr(subsDropped)+" "+SipCore.intToStr(fillCount)+") ("+SipCore.intToStr(pakcetlen)+") avail "+SipCore.intToStr(availablePackets)+", jitter: " +SipCore.intToStr(jitter)+" packets ("+SipCore.intToStr(jitterBytes)+" bytes). tresholds: "+SipCore.intToStr(minPacketLen)+","+SipCore.intToStr(thresholdPackets)+","+SipCore.intToStr(thresholdBytes) +", abbr: "+SipCore.intToStr(abruption) );
                subsDropped++;
                dropCount++;
                stableCount=0;
                lastDropTime = SipCore.now();
                dropEvents++;

                if (SipCore.now()-firstPlayTime < 17000)
                {
                    dropRecent++;
                }

                return true;
            }

            // Speed-up instead of dropping when canSpeedUp allows it. Otherwise a low output or a
            // recent lastEventC stamps a stall, clears longQueueCount and stops any running
            // speed-up.
            if (!prebuffering && availablePackets >= frameSize*3 && getLatencyFrames() >2 && SipCore.now()-prebufferTime>900 && (rePrebufferTime==0 || SipCore.now()-rePrebufferTime>5000) && (lastEventC==0 || SipCore.now()-lastEventC>900) && availablePackets > thresholdBytes/6 && getLatencyFrames() >thresholdPackets/6 && canSpeedUp() && (lastEventA==0 || SipCore.now()-lastEventA>4000) && (lastStallTime==0 || SipCore.now()-lastStallTime>2000) && (lastUnderrunTime==0 || SipCore.now()-lastUnderrunTime>3000) && (getLatencyFrames() > thresholdPackets/2.8 || availablePackets>thresholdBytes/2.8 || (SipCore.now()-prebufferTime>4000 && (rePrebufferTime==0 || SipCore.now()-rePrebufferTime>7000) && (getLatencyFrames() > thresholdPackets/3.7 || availablePackets>thresholdBytes/3.7) ) ) )
            {
                startSpeedup(1);
            }
            else if (prebuffering || availablePackets < frameSize*3 || availablePackets < thresholdBytes/8 || getLatencyFrames() < 2 || getLatencyFrames() < thresholdPackets / 8 || (lastEventC!=0 && SipCore.now()-lastEventC<400))
            {
                lastStallTime = SipCore.now();
                longQueueCount=0;
                if (isSpeedingUp())
                {
                    stopSpeedup(2);
                }
            }



            // Backlog in the receive queue itself, with more than 3 packets waiting and enough
            // output buffered. Non-silent audio prefers a speed-up; a queue longer than
            // thresholdPackets is cleared; otherwise one queued packet is dropped. The current
            // frame still continues.
            if (!prebuffering && queue!=null && availablePackets > frameSize && queue.size() >3 && SipCore.now()-prebufferTime > 300 && (rePrebufferTime ==0 || SipCore.now()-rePrebufferTime > 1500) && (lastEventC ==0 || SipCore.now()-lastEventC > 1200) && (lastUnderrunTime ==0 || SipCore.now()-lastUnderrunTime > 1000) && (lastStallTime ==0 || SipCore.now()-lastStallTime > 400) && (queue.size() > thresholdPackets/2 || ( (abruption>1 || isSpeaking==0) && (SipCore.now()-prebufferTime)>4000 && (rePrebufferTime ==0 || SipCore.now()-rePrebufferTime>15000) && queue.size() > thresholdPackets/4) || ( abruption>2 && isSpeaking==0 && (SipCore.now()-prebufferTime)>40000 && queue.size() > thresholdPackets/7 ) ) )
            {
                stage = 22307;
                String tmpdiff = "one";
                if (isSpeaking!=0 && !isSpeedingUp() && canSpeedUp())
                {
                    tmpdiff = "speedup";
                    startSpeedup(2);
                }
                else if (queue.size()>thresholdPackets )
                {
                    tmpdiff = "ALL";
                    queue.clear(8);
                    abruption++;
                }
                else queue.dropOne(1);
                errorCount++;
                if (engine.logLevel >= 3) log(3, "EVENT,rtp out dropping "+tmpdiff+" udp playback packet a (mark: "+SipCore.intToStr(markerBit)+" subs: "+SipCore.intToStr(subsDropped)+" "+SipCore.intToStr(fillCount)+") ("+SipCore.intToStr(pakcetlen)+") avail "+SipCore.intToStr(availablePackets)+", jitter: " +SipCore.intToStr(jitter)+" packets ("+SipCore.intToStr(jitterBytes)+" bytes). tresholds: "+SipCore.intToStr(minPacketLen)+","+SipCore.intToStr(queue.size())+","+SipCore.intToStr(thresholdPackets)+", abbr: "+SipCore.intToStr(abruption) );
            }
            // Same rule applied to queue2.
            if (!prebuffering && queue2!=null && availablePackets > frameSize && queue2.size() >3 && SipCore.now()-prebufferTime > 300 && (rePrebufferTime ==0 || SipCore.now()-rePrebufferTime > 1500) && (lastEventC ==0 || SipCore.now()-lastEventC > 1200) && (lastUnderrunTime ==0 || SipCore.now()-lastUnderrunTime > 1000) && (lastStallTime ==0 || SipCore.now()-lastStallTime > 400) && (queue2.size() > thresholdPackets/2 || ( (abruption>1 || isSpeaking==0) && (SipCore.now()-prebufferTime)>4000 && (rePrebufferTime ==0 || SipCore.now()-rePrebufferTime>15000) && queue2.size() > thresholdPackets/4) || ( abruption>2 && isSpeaking==0 && (SipCore.now()-prebufferTime)>40000 && queue2.size() > thresholdPackets/7 ) ) )
            {
                stage = 22307;
                String tmpdiff = "one";
                if (isSpeaking!=0 && !isSpeedingUp() && canSpeedUp())
                {
                    tmpdiff = "speedup";
                    startSpeedup(3);
                }
                else if (queue2.size()>thresholdPackets )
                {
                    tmpdiff = "ALL";
                    queue2.clear(9);
                    abruption++;
                }
                else queue2.dropOne(2);
                errorCount++;
                if (engine.logLevel >= 3) log(3, "EVENT,rtp out dropping q2 "+tmpdiff+" udp playback packet (mark: "+SipCore.intToStr(markerBit)+" subs: "+SipCore.intToStr(subsDropped)+" "+SipCore.intToStr(fillCount)+") ("+SipCore.intToStr(pakcetlen)+") avail "+SipCore.intToStr(availablePackets)+", jitter: " +SipCore.intToStr(jitter)+" packets ("+SipCore.intToStr(jitterBytes)+" bytes). tresholds: "+SipCore.intToStr(minPacketLen)+","+SipCore.intToStr(queue2.size())+","+SipCore.intToStr(thresholdPackets)+", abbr: "+SipCore.intToStr(abruption) );
            }

            // Heavy drop, when the output holds more than the byte threshold or more packets than
            // thresholdPackets (two thirds of either when disrupted). Both queues are cleared,
            // speed-up stops, and the player enters dropping mode. The exception is abruption
            // above 2 with a pause, flush and play of the track that empties the output enough.
            if (!prebuffering && dropAlgReliable && !dropping && (availablePackets > frameSize && (lastEventC==0 || SipCore.now()-lastEventC>1300) && (SipCore.now()-prebufferTime)>400 && (rePrebufferTime==0 || SipCore.now()-rePrebufferTime>2500) && (lastUnderrunTime==0 || SipCore.now()-lastUnderrunTime>1500) && (lastStallTime==0 || SipCore.now()-lastStallTime>400) && (lastEventC==0 || SipCore.now()-lastEventC>1200)  ) && (availablePackets > thresholdBytes || (abruption>1 && availablePackets > thresholdBytes*2/3) || (minPacketLen >0 && ((availablePackets / minPacketLen) > thresholdPackets || ((abruption>1 || isSpeaking==0) && (availablePackets / minPacketLen) > thresholdPackets*2/3 ) )) ))
            {
                errorCount++;
                stage = 307;
                if (call!=null) call.drops+=3;
                log(3, "EVENT,rtp out dropping avail "+SipCore.intToStr(availablePackets)+" (subs: "+SipCore.intToStr(subsDropped)+" "+SipCore.intToStr(fillCount)+"), jitter: " +SipCore.intToStr(jitter)+" packets ("+SipCore.intToStr(jitterBytes)+" bytes). tresholds: "+SipCore.intToStr(minPacketLen)+","+SipCore.intToStr(thresholdPackets)+","+SipCore.intToStr(thresholdBytes) );
                stableCount=0;
                lastDropTime = SipCore.now();

                subsDropped++;

                if (queue!=null) queue.clear(10);
                if (queue2!=null) queue2.clear(11);


                stopSpeedup(6);


                if (abruption> 2)
                {
                    dropCount+=6;
                    try
                    {
                        flushing = true;
                        audioTrack.pause();
                        audioTrack.flush();
                        audioTrack.play();

                        availablePackets = calcBufferSize (true,0);
                        if (availablePackets<0) availablePackets = 0;
                        if (availablePackets<330 || availablePackets < thresholdBytes/3 || (minPacketLen>0 && (availablePackets / minPacketLen)>thresholdPackets/3 ) )
                        {
                            log(4, "EVENT,rtp player flush succ "+SipCore.intToStr(availablePackets) );
                            flushed=false;
                            jitter=0;
                            jitterBytes = 0;
                            stableCount=0;
                            flushing = true;
                            lastDropTime = SipCore.now();
                            return true;
                        }
                        log(4, "EVENT,rtp player flush fail "+SipCore.intToStr(availablePackets));
                        flushing = true;
                    }
                    catch(Throwable ex) { engine.logException(4, "rtp player flush", ex); }
                }
                else  dropCount+=8;

                // Dropping mode discards every following frame until the end condition further
                // down is met.
                dropping = true;  //start dropping
                flushed=false;
                jitter=0;
                jitterBytes = 0;
                stableCount=0;
                abruption++;
                lastDropTime = SipCore.now();
                dropEvents+=2;

                if (SipCore.now()-firstPlayTime < 17000)
                {
                    dropRecent+=2;
                }

                return true; //already processed
            }
            else if (!prebuffering && dropAlgReliable && !dropping && availablePackets > frameSize && (SipCore.now()-prebufferTime)>150 && (rePrebufferTime==0 || SipCore.now()-rePrebufferTime>1000) && (lastUnderrunTime==0 || SipCore.now()-lastUnderrunTime>800) && (lastStallTime==0 || SipCore.now()-lastStallTime>400) && (lastEventC==0 || SipCore.now()-lastEventC>400) && ( availablePackets > thresholdBytes/2 || ( (abruption>1 || isSpeaking==0) && (SipCore.now()-prebufferTime)>4000 && (rePrebufferTime==0 || SipCore.now()-rePrebufferTime>15000) && availablePackets > thresholdBytes/3 ) || ( abruption>2 && isSpeaking==0 && (SipCore.now()-prebufferTime)>40000 && availablePackets > thresholdBytes/5 ) || (minPacketLen >0 && ( (availablePackets / minPacketLen) > thresholdPackets/2 || ((abruption>1 || isSpeaking==0) && (SipCore.now()-prebufferTime)>4000 && (rePrebufferTime==0 || SipCore.now()-rePrebufferTime>15000) && (availablePackets / minPacketLen) > thresholdPackets/3 ) || ( abruption>2 && isSpeaking==0 && (SipCore.now()-prebufferTime)>6000 && SipCore.now()-rePrebufferTime>40000 && (availablePackets / minPacketLen) > thresholdPackets/5 ) )) ))
            {
                // Lighter drop, when the output exceeds half the thresholds (a third or a fifth
                // after long calm or disturbed silence). One packet is dropped from each queue, or
                // the whole queue when it is more than two over thresholdPackets, and the current
                // frame is discarded too.
                errorCount++;
                stage = 2307;

                if (queue!=null)
                {
                   if (queue.size() > thresholdPackets+2)
                   {
                       queue.clear(12);

                       abruption++;
                   }
                   else queue.dropOne(3);
                }
                if (queue2!=null)
                {
                   if (queue2.size() > thresholdPackets+2)
                   {
                       queue2.clear(13);

                       abruption++;
                   }
                   else queue2.dropOne(4);
                }

                if (call!=null) call.drops++;
                if (engine.logLevel >= 3) log(3, "EVENT,rtp out dropping one audio playback packet b (mark: "+SipCore.intToStr(markerBit)+" subs: "+SipCore.intToStr(subsDropped)+" "+SipCore.intToStr(fillCount)+") ("+SipCore.intToStr(pakcetlen)+") avail "+SipCore.intToStr(availablePackets)+", jitter: " +SipCore.intToStr(jitter)+" packets ("+SipCore.intToStr(jitterBytes)+" bytes). tresholds: "+SipCore.intToStr(minPacketLen)+","+SipCore.intToStr(thresholdPackets)+","+SipCore.intToStr(thresholdBytes) +", abbr: "+SipCore.intToStr(abruption) );

                subsDropped++;
                if (abruption>0) dropCount++;
                else dropCount+=2;
                stableCount=0;
                lastDropTime = SipCore.now();

                dropEvents++;

                if (SipCore.now()-firstPlayTime < 17000)
                {
                    dropRecent++;
                }

                abruption++;
                return true;
            }


            else if (!prebuffering && dropAlgReliable && !dropping && availablePackets > frameSize && (SipCore.now()-prebufferTime)>4000 && (rePrebufferTime==0 || SipCore.now()-rePrebufferTime>9000) && (lastUnderrunTime==0 || SipCore.now()-lastUnderrunTime>8000) && (lastStallTime==0 || SipCore.now()-lastStallTime>4000) && (lastEventC==0 || SipCore.now()-lastEventC>6000) && ( availablePackets > thresholdBytes/3 || ( (abruption>1 || isSpeaking==0) && (SipCore.now()-prebufferTime)>10000 && (rePrebufferTime==0 || SipCore.now()-rePrebufferTime>25000) && availablePackets > thresholdBytes/4 ) || ( abruption>2 && isSpeaking==0 && (SipCore.now()-prebufferTime)>60000 && availablePackets > thresholdBytes/6 ) || (minPacketLen >0 && ( (availablePackets / minPacketLen) > thresholdPackets/3 || ((abruption>1 || isSpeaking==0) && (SipCore.now()-prebufferTime)>8000 && SipCore.now()-rePrebufferTime>25000 && (availablePackets / minPacketLen) > thresholdPackets/4 ) || ( abruption>2 && isSpeaking==0 && (SipCore.now()-prebufferTime)>12000 && (rePrebufferTime==0 || SipCore.now()-rePrebufferTime>60000) && (availablePackets / minPacketLen) > thresholdPackets/6 ) )) ) && ++reduceCount > 10)
            {
                // Slow latency trim after long calm. ++reduceCount is evaluated only when every
                // other test passes, so the eleventh qualifying packet is discarded and the count
                // starts over.
                stage = 2307;
                if (engine.logLevel >= 5) log(5, "EVENT,rtp out reduce jitter with one audio playback packet c (mark: "+SipCore.intToStr(markerBit)+" subs: "+SipCore.intToStr(subsDropped)+" "+SipCore.intToStr(fillCount)+") ("+SipCore.intToStr(pakcetlen)+") avail "+SipCore.intToStr(availablePackets)+", jitter: " +SipCore.intToStr(jitter)+" packets ("+SipCore.intToStr(jitterBytes)+" bytes). tresholds: "+SipCore.intToStr(minPacketLen)+","+SipCore.intToStr(thresholdPackets)+","+SipCore.intToStr(thresholdBytes) +", abbr: "+SipCore.intToStr(abruption) );

                reduceCount = 0;
                subsDropped++;
                dropEvents++;

                return true;
            }



            else if (!prebuffering && dropping &&
              (SipCore.now()-lastDropTime > 2000 ||  availablePackets < thresholdBytes/8 || (minPacketLen >0 && (availablePackets / minPacketLen)<=2) ||  ( maxDelay > getTargetDelay()/3 && SipCore.now()-prebufferTime<600 && (rePrebufferTime==0 || SipCore.now()-rePrebufferTime<7000) && (availablePackets < thresholdBytes/6 || (minPacketLen >0 && (availablePackets / minPacketLen)<=3) ) ) || ( maxDelay > getTargetDelay()*2/3 && SipCore.now()-prebufferTime<7000 && (availablePackets < thresholdBytes/3 || (minPacketLen >0 && (availablePackets / minPacketLen)<=5))  ) || ( maxDelay > getTargetDelay() && SipCore.now()-prebufferTime<600 && (rePrebufferTime==0 || SipCore.now()-rePrebufferTime<7000) && (availablePackets < thresholdBytes/2 || (minPacketLen >0 && (availablePackets / minPacketLen)<=7) ) ) ))
            {
                // Dropping ends 2 s after the last drop, or when the output has fallen below an
                // eighth of the byte threshold or about two packets. It can end sooner when
                // maxDelay is large against getTargetDelay shortly after a prebuffer and the
                // output has shrunk.
                stage = 308;
                stableCount=0;
                lastDropTime = SipCore.now();

                if (engine.logLevel >= 3) log(4, "EVENT,rtp out dropping dropping finished");

                stopSpeedup(1);
                dropping = false;
                flushed=false;
                abruption++;
            }
            else if (!prebuffering && dropping)
            {
                // Still dropping: the frame and anything accumulated are discarded.
                jitter=0;
                jitterBytes = 0;

                abruption++;

                if (!dropLogged)
                {
                    dropLogged = true;
                    log(3, "EVENT,rtp issue4 dropped");
                }

                errorCount++;

                return true;
            }

            // A decoded frame larger than half the accumulator is discarded.
            if (burstCount>jitterBufferSize/2)
            {
                abruption++;
                errorCount++;
                if (engine.logLevel >= 3) log(3, "EVENT,too big packet received "+SipCore.intToStr(burstCount) );
                return true;
            }



            // Frames are appended to decodeBuffer. A frame that does not fit is lost and sets
            // jitterOverflow.
            if (jitterBytes + burstCount <= jitterBufferSize)
            {
                stage = 11;

                System.arraycopy(pcmBuffer,0,decodeBuffer,jitterBytes,burstCount);

                // Frames from 5 bytes up to below opusMaxPacket update plcLength and minPacketLen,
                // and the AEC copy when keepPlc is on. These sizes set the low-water mark for
                // re-prebuffering and turn byte counts into packet counts.
                if (burstCount<opusMaxPacket && burstCount>4)
                {
                    if (engine.keepPlc) System.arraycopy(pcmBuffer,0,aecBuffer,0,burstCount);
                    plcLength = burstCount;
                    minPacketLen = burstCount;
                }

                jitterBytes += burstCount;
                jitter++;

                jitterOverflow = false;
            }
            else
            {
                abruption++;
                errorCount++;
                if (engine.logLevel >= 3) log(3, "EVENT,jitter buffer overflow "+SipCore.intToStr(burstCount)+" "+SipCore.intToStr(jitterBytes));
                jitterOverflow = true;
            }

            // Buffering a frame ends a drop run. The run length is logged and reset, which re-arms
            // the subsDropped-gated backlog drop.
            if (subsDropped > 0)
            {
                if (engine.logLevel >= 3) log(3, "EVENT,subs dropped packet count is "+SipCore.intToStr(subsDropped) );
                subsDropped=0;
                fillCount=0;
            }
            fillCount++;

            stage = 12;

            // Prebuffering: frames keep accumulating until one limit is reached, then playback
            // starts. prebufferAdd lets a disrupted stream wait up to 3 frames longer.
            if (prebuffering && qualityLevel !=0)
            {
                stage = 301;

                prebufferAdd = 0;

                if (abruption>2) prebufferAdd=3;
                else if (abruption>1) prebufferAdd=2;
                else if (abruption>0) prebufferAdd=1;


                // Still waiting while all of these hold: under maxJitterPackets frames, under
                // maxDeviceBufferSize bytes, at most maxDelay + prebufferAdd frames (also counting
                // getBufferLatency()), and at most sampleRate * (qualityLevel + prebufferAdd) / 3
                // bytes. Worked at 8 kHz, qualityLevel 3 and prebufferAdd 1: the byte cap is about
                // 10667.
                if (qualityLevel!=0 && jitter < engine.maxJitterPackets && jitterBytes < maxDeviceBufferSize && jitter <= maxDelay + prebufferAdd && !(jitterBytes > sampleRate * (qualityLevel+prebufferAdd) / 3.0F)
                        && (jitter<=0 || jitter + getBufferLatency() <= maxDelay + prebufferAdd))
                {
                    return true; //still prebuffering
                }

                stage = 302;

                log(3, "EVENT,prebuffering finished ("+SipCore.intToStr(prebufferCount)+") maxpackets: "+SipCore.intToStr(maxDelay)+", at: "+SipCore.intToStr(jitter)+", jcount: "+SipCore.intToStr(jitterBytes)+" bytes, jitterconfig: "+SipCore.intToStr(qualityLevel)+", maxdevicebuffersize: "+SipCore.intToStr(maxDeviceBufferSize) );

                // Long stable periods shrink the target. Worked: the last prebuffer ended 40 s
                // ago, so maxDelay drops by 2. After more than 110 s it drops by 3, and after more
                // than 12 s by 1. The result is kept at or above qualityLevel / 2, which is 1 for
                // quality 3.
                if (prebufferDoneTime!=0 && prebufferCount>0 && SipCore.now()-prebufferDoneTime>12000 )
                {
                    if (SipCore.now()-prebufferDoneTime>110000) maxDelay-=3;
                    else if (SipCore.now()-prebufferDoneTime>30000) maxDelay-=2;
                    else maxDelay--;
                    if (maxDelay<qualityLevel/2) maxDelay = qualityLevel/2;
                }

                // If the 4th prebuffer comes with more than 10 drops, or the 12th with more than
                // 60, the base drop limits double, at most twice in total.
                if (prebufferCount==4 && dropLimitStage <=0 && dropCount>10)
                {
                    log(3, "EVENT,increase rtp packet dropp limits1 from "+SipCore.intToStr(limitBytes)+" "+SipCore.intToStr(limitPackets));
                    dropLimitStage=1;
                    limitBytes *= 2;
                    limitPackets *= 2;
                }
                else if (prebufferCount==12 && dropLimitStage <2 && dropCount>60)
                {
                    log(3, "EVENT,increase rtp packet dropp limits2 from "+SipCore.intToStr(limitBytes)+" "+SipCore.intToStr(limitPackets));
                    dropLimitStage=2;
                    limitBytes *= 2;
                    limitPackets *= 2;
                }

                abruption++;

                prebufferDoneTime = SipCore.now();
                prebufferTime = prebufferDoneTime;

                stage = 244010;

                // First prebuffer only. Before playback begins, the silence detector, the
                // playback-side echo cancellers and the second queue are created if their
                // conditions hold. A backlog that built up in queue during warm-up is then
                // trimmed.
                if (firstPrebuffer && engine.queueDropMode !=0 && (engine.queueDropMode>0 || engine.canDropQueued(call)) && (engine.queueDropMode>0 || qualityLevel<5) && queue!=null)
                {
                    stage = 244011;
                    boolean precreated = false;
                    if (vad==null && vadState!=1 && (isSpeaking < 0 || vadIdleCount > 0) && engine.isVadEnabled() && playing && call!=null && call.mediaConfig!=null && (engine.vadWideband || sampleRate<9000.0F) && sampleRate==call.mediaConfig.sampleRate && call.callState>=12 && call.callState<15 && (engine.vadLevel>1 || (call.muteState<=0 && call.holdState<=0)) && call.peerName.indexOf("-test")<0)
                    {
                        stage = 244012;
                        if (engine.logLevel > 4) { log(5, "EVENT, precreating vad on play"); }
                        vad = new SilenceDetector(false, engine, 2, "play2", "246");
                        vad.owner = this;
                    }

                    stage = 244013;
                    if (call!=null && call.playAec==null && engine.aecMode>0 && playing && !call.isBridged() && call.mediaConfig!=null && sampleRate==call.mediaConfig.sampleRate &&
                        !engine.aecFailed && call.callState>=13 && call.callState<15 && (engine.aecDelayMode!=1 || engine.aecStartTime==0 || SipCore.now()>engine.aecStartTime) &&
                        (call.muteState<=0 && call.holdState<=0) && engine.conferenceCount<=0 && call.echoOff<=0 && call.peerName.indexOf("-test")<0)
                    {
                        stage = 244014;
                        if (engine.logLevel > 4) { log(4, "EVENT, precreating aec on play with samplerate "+SipCore.intToStr((int)sampleRate)); }
                        stage = 244015;
                        call.playAec = new AEC(call, "playx");
                        stage = 244016;
                        call.playAec.sampleRate = sampleRate;
                        // AEC frame size from the packet length. Lengths under 160, or not a
                        // multiple of 160, give 0; multiples above 480 give 320. Worked: 320 stays
                        // 320, 640 gives 320 and 200 gives 0.
                        int androidBuffSizeAec = pakcetlen;
                        if (pakcetlen<160) androidBuffSizeAec = 0;
                        else if (androidBuffSizeAec%160!=0) androidBuffSizeAec = 0;
                        else if (androidBuffSizeAec>480) androidBuffSizeAec = 320;
                        stage = 244017;

                        // A failed init sets engine.aecFailed, which every AEC creation test here
                        // checks, so no further attempts follow. A start failure also discards
                        // call.playAec.
                        if (call.playAec.init(1, engine.aecType, engine.aecPlayType, engine.aecMode, engine.aecParam, playerVolume, (int)sampleRate, androidBuffSizeAec)<=0)
                        {
                            engine.aecFailed = true;
                        }
                        else
                        {
                            stage = 2440171;
                            try
                            {
                                call.playAec.start();
                            }
                            catch(Throwable ex)
                            {
                                engine.logFailure(4,"audioplayer.Play failed to start aec ("+SipCore.intToStr(2440171)+")", ex);
                                engine.aecFailed = true;
                                call.playAec = null;
                            }
                            if (engine.logLevel > 4) { log(4, "EVENT, aec precreated successfully on player"); }
                            precreated = true;
                        }
                        stage = 244018;
                    }

                    if (echoCanceller==null && call!=null && !call.noPlaysideAec && (engine.aecPlayType==2 || engine.aecType==2) && playing && !call.isBridged() && !engine.aecFailed && call.callState>=13 && call.callState<15 && (call.muteState<=0 && call.holdState<=0) && (engine.aecDelayMode!=1 || engine.aecStartTime==0 || SipCore.now()>engine.aecStartTime+600000) && engine.conferenceCount<=0 && call.echoOff<=0 && call.peerName.indexOf("-test")<0)
                    {
                        // The null test is repeated under engine.aecLock, so only one
                        // playback-side canceller is created even if two callers race.
                        synchronized (engine.aecLock)
                        {
                            if (echoCanceller==null)
                            {
                                if (engine.logLevel >= 4) { log(4, "EVENT, precreating playside aecx with samplerate "+SipCore.intToStr((int)sampleRate)); }
                                echoCanceller = new AEC(call, "play");
                                if (echoCanceller.init(1, engine.aecType, engine.aecPlayType, engine.aecLevel, 0, playerVolume, (int)sampleRate, 0)<=0)
                                {
                                    engine.aecFailed = true;
                                }
                                else
                                {
                                    echoCanceller.start();
                                    if (engine.logLevel >= 4) { log(4, "EVENT, playside aec precreated successfully"); }
                                    precreated = true;
                                }
                            }
                        }
                    }
                    if (queue2==null && engine.secondQueue>0)
                    {
                        stage = 3844881;
                        queue2 = new AudioQueue(this, null, 1);
                        stage = 3844882;
                        queue2.start();
                        stage = 3844883;
                        precreated = true;
                    }
                    // After starting new objects the player waits 10 ms and rejects the packet if
                    // it was stopped meanwhile.
                    if (precreated)
                    {
                        // give the started threads a moment before continuing
                        if (engine.logLevel >= 11) log(11, "EVENT,sleep begin");
                        sleep(10L);
                        if (engine.logLevel >= 11) log(11, "EVENT,sleep end");
                        if(!running)
                        {
                            errorCount++;
                            return false;
                        }
                    }

                    stage = 244019;
                    int tmpQ = queue.size();

                    stage = 244020;

                    // Warm-up backlog trim. Worked with qualityLevel 3, maxDelay 4 and
                    // prebufferAdd 1: 8 or more queued packets are trimmed to 4, which is maxDelay
                    // raised to at least qualityLevel + 1. With paused2 set and a mediaEncoder
                    // present, the floor is qualityLevel alone.
                    if (tmpQ >= qualityLevel * 2 && tmpQ > qualityLevel + 3 && tmpQ >= maxDelay * 2 && tmpQ >= maxDelay + prebufferAdd + 2)
                    {
                        stage = 244021;
                        int tmpLim = maxDelay;

                        int extraBufferedPackets = 1;
                        if (paused2 && mediaEncoder!=null) extraBufferedPackets = 0;

                        if ( tmpLim < qualityLevel + extraBufferedPackets) tmpLim = qualityLevel + extraBufferedPackets;
                        if (engine.logLevel >= 5) log(5, "EVENT,(warn) too many queued packet while audio decode warmup. dropping from "+SipCore.intToStr(tmpQ)+" keeping only "+SipCore.intToStr(tmpLim)+" jitterconfig: "+SipCore.intToStr(qualityLevel)+" prebufferingpacketcount: "+SipCore.intToStr(maxDelay)+" prebuffadd: "+SipCore.intToStr(prebufferAdd) );
                        queue.trimTo(tmpLim);
                        if (engine.logLevel >= 9) log(9, "EVENT,after dropp");
                    }
                    else
                    {
                        if (engine.logLevel >= 5) log(5, "EVENT,queued packet stat at prebuff ready: qqount: "+SipCore.intToStr(tmpQ)+" jitterconfig: "+SipCore.intToStr(qualityLevel)+" prebufferingpacketcount: "+SipCore.intToStr(maxDelay)+" prebuffadd: "+SipCore.intToStr(prebufferAdd) );
                    }
                }
                else
                {
                    if (engine.logLevel >= 3) log(5, "EVENT,no queued packet stat at prebuff ready "+SipCore.intToStr(engine.queueDropMode)+" "+SipCore.intToStr(qualityLevel)+" "+SipCore.boolToStr(firstPrebuffer)+" "+SipCore.boolToStr(queue!=null) );
                }

                stage = 244030;

                // Only prebuffers after the first stamp rePrebufferTime, which lengthens the
                // cool-downs of the drop and speed-up rules.
                if (firstPrebuffer)
                {
                    firstPrebuffer = false;
                }
                else
                {
                    rePrebufferTime = prebufferTime;
                }

                // maxDelay follows the jitter trend by one either way, then gains one, and is
                // capped at getTargetDelay. Worked: 3 with a rising trend becomes 5, unless the
                // target is lower.
                if (computeJitterTrend()>0) maxDelay++;
                else if (computeJitterTrend()<0) maxDelay--;
                maxDelay++;

                if (maxDelay > getTargetDelay()) maxDelay = getTargetDelay();
                log(3, "EVENT,prebufferingpacketcount set to "+SipCore.intToStr(maxDelay));

                // Leaving prebuffering cancels speed-up and any dropping state.
                stopSpeedup(7);
                prebuffering=false;
                noAvailCount=0;
                prebuffering=false;

                dropping=false;
                flushed=false;
            }
            else
            {
                stage = 304;
                // A speech onset on this packet (modeIndex 2) makes the low-buffer test one frame
                // stricter.
                if (modeIndex == 2) prebufferAdd=1;
                else prebufferAdd=0;

                if (abruption>0 && availablePackets <=0) stage = 3044;


                if (!dropping)
                {
                    // Low-buffer check: both queues short, the output at most five frames and
                    // below plcLength or a mark derived from maxDelay. The inner test then weighs
                    // abruption, quality level, markers and recent no-avail events to decide
                    // whether to prebuffer again.
                    if ((queue==null || queue.size() <=6) && (queue2==null || queue2.size() <=6) && availablePackets<=frameSize*5 && (availablePackets < plcLength || availablePackets < ((maxDelay+1)/2)*(frameSize/2) || availablePackets < (maxDelay*(frameSize/2))) )
                    {
                        if (
                               (availablePackets < 6 && qualityLevel > 1 && (abruption > 0 || (qualityLevel + prebufferAdd)>3))
                            || ((abruption > 2 || ((qualityLevel + prebufferAdd)>4 && abruption > 1) || ((qualityLevel + prebufferAdd)>5 && abruption > 0) ) && (availablePackets < plcLength || availablePackets < frameSize/2))
                            || ((abruption > 1 || qualityLevel + prebufferAdd>3) && availablePackets < 6)
                            || (qualityLevel + prebufferAdd>4 && abruption > 0 && (availablePackets < plcLength || availablePackets < frameSize/2))
                            || (qualityLevel + prebufferAdd>5 && (availablePackets < plcLength || availablePackets < frameSize/2 || (abruption > 0 && (availablePackets < plcLength*2 || availablePackets < frameSize))))
                            || ((noAvailWriteCount>0 || noAvailCount>0) && abruption > 0 && (markerBit2 > 0 || abruption > 2) && qualityLevel + prebufferAdd >2)
                            || (noAvailCount > 5 && qualityLevel + prebufferAdd > 1)
                        )
                        {
                            stage = 305;
                            // Re-prebuffering is suppressed within 600 + maxDelay * 200 ms of the
                            // last prebuffer, within 2 s of a drop, or when noPrebufferLevel is
                            // above 4 with maxDelay over target. Worked: maxDelay 4 gives a 1400
                            // ms window.
                            if (noPrebufferLevel>4 && maxDelay>getTargetDelay() || SipCore.now()-prebufferTime<600+(maxDelay*200) || SipCore.now()-lastDropTime<2000 )
                            {
                                if (noPrebufferLevel==7 && SipCore.now()-prebufferTime<300)
                                {
                                    noPrebufferLevel=8;
                                    log(4, "WARNING,rtp out not prebuffering "+SipCore.intToStr(prebufferCount)+" "+SipCore.intToStr(noPrebufferLevel)+" "+SipCore.intToStr(maxDelay)+" "+SipCore.longToStr(SipCore.now()-prebufferTime)+" "+SipCore.longToStr(SipCore.now()-lastDropTime));
                                }
                            }
                            else
                            {
                                // A running speed-up is stopped instead of prebuffering. A later
                                // low packet can then prebuffer.
                                if (!isSpeedingUp())
                                {
                                    stage = 306;
                                    if (!prebuffering) prebufferCount++;
                                    prebuffering =true;

                                    lastStallTime=SipCore.now();
                                    longQueueCount = 0;
                                    bytesSinceCheck = 0;
                                    lastCheck = 0;

                                    // noPrebufferLevel tracks prebuffers in quick succession.
                                    // Worked with maxDelay 4: a new prebuffer within 1700 ms of
                                    // the last adds 1 (up to 30). One after more than 8800 ms
                                    // takes 4, and one after more than 3100 ms takes 3, never
                                    // going below 0.
                                    if (SipCore.now()-prebufferTime < 600+(maxDelay*200)+300)
                                    {
                                        noPrebufferLevel++;
                                        if (noPrebufferLevel>30) noPrebufferLevel=30;
                                    }
                                    else if (SipCore.now()-prebufferTime > 8000+(maxDelay*200))
                                    {
                                        noPrebufferLevel-=4;
                                        if (noPrebufferLevel<0) noPrebufferLevel=0;
                                    }
                                    else if (SipCore.now()-prebufferTime > ((600+(maxDelay*200))*2)+300)
                                    {
                                        noPrebufferLevel-=3;
                                        if (noPrebufferLevel<0) noPrebufferLevel=0;
                                    }

                                    prebufferCount++;

                                    log(3, "EVENT,rtp out prebuffering. count: "+SipCore.intToStr(prebufferCount)+", avail: "+SipCore.intToStr(availablePackets)+", plclen: "+SipCore.intToStr(plcLength)+", abr: "+SipCore.intToStr(abruption)+", marker: "+SipCore.intToStr(markerBit)+", pbuffcount: "+SipCore.intToStr(maxDelay)+", jittercfg: "+SipCore.intToStr(qualityLevel)+", add: "+SipCore.intToStr(prebufferAdd)+", noavail: "+SipCore.intToStr(noAvailCount)+" "+SipCore.intToStr(noAvailWriteCount));

                                    noAvailCount = 0;
                                    noAvailWriteCount = 0;
                                    abruption++;
                                    prebufferTime=SipCore.now();
                                    if(!firstPrebuffer) rePrebufferTime=prebufferTime;
                                    flushed=false;
                                    dropping = false;
                                    stableCount=0;
                                    prebufferEvents++;

                                    if (SipCore.now()-firstPlayTime < 17000)
                                    {
                                        recentPrebufferEvents++;
                                    }

                                    // The current frame stays in decodeBuffer as the start of the
                                    // new prebuffer.
                                    return true;
                                }
                                else
                                {
                                    log(4, "WARNING,stop speedup for now instead of prebuffering "+SipCore.intToStr(prebufferCount)+" "+SipCore.intToStr(noPrebufferLevel)+" "+SipCore.intToStr(maxDelay)+" "+SipCore.longToStr(SipCore.now()-prebufferTime)+" "+SipCore.longToStr(SipCore.now()-lastDropTime));
                                    stopSpeedup(8);
                                }
                            }
                        }
                        else  if (availablePackets <=0)
                        {
                            if (engine.logLevel > 6) log(6,  "EVENT,rtp out no prebuff on no avail. avail: "+SipCore.intToStr(availablePackets)+", plclen: "+SipCore.intToStr(plcLength)+", abr: "+SipCore.intToStr(abruption)+", marker: "+SipCore.intToStr(markerBit)+", pbuffcount: "+SipCore.intToStr(maxDelay)+", jittercfg: "+SipCore.intToStr(qualityLevel)+", add: "+SipCore.intToStr(prebufferAdd) );
                        }
                        else if (noPrebufferLevel > 5)
                        {
                            // After 200 low-buffer packets that did not lead to a prebuffer, a
                            // high noPrebufferLevel is reset and normal prebuffering is allowed
                            // again.
                            stage = 309;
                            stableCount++;
                            if (stableCount > 200)
                            {
                                stableCount = 0;
                                noPrebufferLevel = 0;
                                log(4, "EVENT,normal rtp prebuff enabled again");
                            }
                        }
                    }
                }
            }


            stage = 13;

            // Keeps the byte count even, that is whole 16-bit samples, by dropping a trailing odd
            // byte.
            if (jitterBytes %2 !=0)
            {
                stage = 310;
                if (SipCore.debugMode) log(3, "EVENT,jittersize is not pair");
                jitterBytes--;
            }


            // Checked again because the output may have been stopped while this packet was
            // processed.
            if(!running)
            {
                errorCount++;
                return false;
            }

            stage = 311;
            // Only RTP frames update engine.lastPlayTime.
            if (hasRtpHeader) engine.lastPlayTime = SipCore.now();

            if (engine.logLevel >= 5)
            {
                stage = 10020;
                int tmppakcetlen = pakcetlen;
                int numsamples;
                // Delay statistics: the packet length is divided by 160, 320, 640, 1280 or 1920
                // depending on the sample-rate band (at least 1) and added to totalSamples, while
                // the time since packetStartTime is added to totalDelay.
                if (sampleRate < 9000.0F) numsamples = tmppakcetlen / 160;
                else if (sampleRate < 17000.0F) numsamples = tmppakcetlen / 320;
                else if (sampleRate < 32000.0F) numsamples = tmppakcetlen / 640;
                else if (sampleRate < 64000.0F) numsamples = tmppakcetlen / 1280;
                else numsamples = tmppakcetlen / 1920;
                if (numsamples <= 0) numsamples = 1;
                long packetDuration = SipCore.now()-packetStartTime;
                totalDelay+=packetDuration;
                totalSamples+=numsamples;
            }

            // Everything accumulated goes to the output in one call. This is normally just this
            // frame, or the whole prebuffer on the first send after prebuffering.
            sendToPlayer(decodeBuffer,jitterBytes, 1);

            lastPacketSize = 0;
            stage = 14;

            // The accumulator starts empty for the next packet.
            jitter =0;
            jitterBytes = 0;
            return true;
        }
        // Reached only in audio modes 0 and 2, after recording.
        return true;
    }
    catch(Throwable ex)
    {
        // Any exception is logged with the stage reached, and the packet is rejected.
        engine.logException(3, "audioplayer.Play ("+SipCore.intToStr(stage)+")", ex);
        return false;
    }
    }

}
