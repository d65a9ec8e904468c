/*
 * Sets up playback of received call audio and tracks how much of it is still buffered. The
 * constructors fix the engine, the payload type and the call first, then run initialize.
 * initialize derives the sample rate, dropping Opus to narrowband when the device check in
 * isWidebandSupported fails, and sets the jitter level and first prebuffer from transport, CPU
 * speed, per-device history and recording state. It then allocates the working buffers. Most
 * settings are read from the shared SipCore. Logging appends a state snapshot of the player, and
 * computeDelay estimates the bytes still buffered from write counts and elapsed time.
 */
package com.lanmelio.mizudroid.sipstack;
import android.annotation.SuppressLint;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.ToneGenerator;
import android.os.Build;

import com.lanmelio.mizudroid.codec.ModuleCodec;
import com.lanmelio.mizudroid.codec.OpusCodec;

/**
 * Runs as its own thread, named in initialize. The fields hold per-player decode, jitter, routing
 * and statistics state, and most of it is read or written through the shared engine.
 */
public final class AudioPlayer extends Thread {
    /**
     * Cleared by every close path, so the thread loop sees the line as stopped.
     */
	/**
	 * Set true only at the end of a successful open. While true, some engine reuse modes make the
	 * next open return early.
	 */
    /**
     * Read by terminatePlayback as one of the flags that force a close in per-endpoint audio
     * modes.
     */
    /**
     * Must be true for audio to be written. When it is false, an RTP packet is still parsed for
     * statistics if keepRtpStats is on; otherwise playPacket returns false. It is checked again
     * after the warm-up sleep and just before sending.
     */
	boolean running = false;

	/**
	 * Receives every write when engine.usesAudioTrack(call) is true; it is also read for its
	 * underrun count and playback head position.
	 */
    AudioTrack audioTrack = null;

    AudioFormat audioFormat = null;
	/**
	 * When present, the status of call decides whether open-failure logs and sample-rate
	 * downgrades happen (status below 15), and its direction and beepAllowed fields decide the
	 * connect beep.
	 */
    /**
     * Endpoint that currently owns playback in per-endpoint modes 2, 4 and 5; null means no call
     * owns it.
     */
    CallSession call = null;
   /**
    * Shared by all players. It is seeded once from engine.randomInt and then cycled to give each
    * new player a playerId.
    */
	static int counter = 0;
   int playerId = 0;
	/**
	 * While true, the speed-up step in playBuffer is skipped.
	 */
	boolean paused2=false;	
	
    // Decoders / codecs
	/**
	 * Speed-up runs only while this is null.
	 */
	Mediaench mediaEncoder=null;
	/**
	 * Both queues are emptied on every open, with tags 3 and 4 told apart in clearAll.
	 */
    // Playback queueing
    AudioQueue queue = null;
    AudioQueue queue2 = null;
    org.xiph.speex.SpeexDecoder narrowCodec = null;
    org.xiph.speex.SpeexDecoder halfWideCodec = null;
    org.xiph.speex.SpeexDecoder speexDecoderUwb = null;
    OpusCodec bandCodecPrimary = null;
    OpusCodec bandCodecSecondary = null;
    OpusCodec bandCodec48 = null;
    OpusCodec bandCodec24 = null;
	AudioManager audioManager = null;

    private AudioRouteController bluetooth;
    private AudioFocusStrategy audioFocus;
    gsmnative gsmCodec = null;
    GsmCodec fallbackDecoder = null;
    g9main codec2Decoder = null;
    ModuleCodec moduleDecoder = null;
	
	/**
	 * Cleared by an open, with a warning, if it was still set from an earlier termination.
	 */
    /**
     * Set by forceStop and terminatePlayback before closePlayer runs, and set again after it.
     */
	boolean stopped = false;

	/**
	 * Raised by 3 when the counters are reset and by 3 more after a successful open, so a full
	 * open adds 6.
	 */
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
	/**
	 * Set to 2 while this player runs speech detection and back to -1 when detection stops; a
	 * value of 1 skips both the detection block and its reset.
	 */
    int vadState = -1;
	/**
	 * -1 means unknown (detection not running), 0 means the remote side is silent, 1 means the
	 * remote side is speaking.
	 */
    public int isSpeaking = -1; // -1 unset   0 silence  1 speech
	int lastStatus = 0;
    /**
     * Previous VAD verdict. A difference from isSpeaking marks a speech/silence transition, which
     * is the only point where speakingChanges grows and modeIndex is set.
     */
    int lastSpeaking = -1;
	/**
	 * Used by openAudioPlayer as a progress marker, rising from 10 to 29. A value of 29 means the
	 * last open ran to its end.
	 */
	int fastAecCount = 0;
   int aecCount = 0;
	
	/**
	 * True while the fast-AEC ducking is active; each toggle is logged once and recorded in
	 * audioSink.
	 */
	boolean paused = false;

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
   int lastSampleCount = 0;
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
   int resyncCount = 0;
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
	
	/**
	 * Values above 1.01 make a successful open raise the stream volume. See the volume step near
	 * the end of the open.
	 */
	float playerVolume = 1.0f;
	/**
	 * Recomputed from playerVolume on every block and then ducked or boosted, so factors never
	 * compound across blocks.
	 */
	float effectiveVolume = 1.0f;
   int volumeStep = 0;
   boolean volumeChanged = false;
   boolean firstPacket = true;
   boolean firstWrite = true;
   int writeCount = 0;

    /**
     * Cleared after more than 100 paused or stopped readings while running; after that the play
     * state is ignored.
     */
    boolean playStateReliable = true;

    int badStateCount = 0;
	
    /**
     * One-shot request to reopen the output on the next playable packet.
     */
	boolean deviceChanged = false;

    boolean playStateTracking = false;

    int lastBufferSize = -1;
	int flushCount = 0;

    /**
     * Raised on each successful open and lowered just before release, so it counts tracks that
     * have not been released.
     */
    public static int instanceCounter = 0;

    /**
     * Set by the close paths; while set, calcBufferSize skips its cache, and the next full
     * calculation clears it again.
     */
    boolean closingFlag = false;
   int lastPlayState = -1;

    /**
     * Set to 1 when a head-position reading was accepted, and reset to 0 when there is no track;
     * only when it is 1 does an unreliable reading switch bufferState to 0.
     */
    private int delayState = 0;
    /**
     * Cleared once more than 100 drops happen without a buffered frame in between. It then
     * disables the three avail-based drop branches.
     */
    boolean dropAlgReliable = true;
   int minWriteSize = 1280;

    // Playback pacing and jitter metrics
	/**
	 * Byte length of one concealment frame. run sets it to 0 after maxPlcCount frames in a row,
	 * which blocks concealment for as long as it stays 0.
	 */
	int avail = 0;
	
    /**
     * Bytes handed to the track; calcBufferSize compares it with twice the head position and
     * resyncs it when the two drift.
     */
	/**
	 * Running count of bytes handed to the track; on an underrun it is resynced to the head
	 * position times 2, so subtracting the head position gives the bytes still queued.
	 */
	int bufferedBytes = 0; //audio written to output driver in bytes
    boolean flushing = false;
	
    /**
     * Scratch buffer for G.711 recording conversion, allocated with 10000 bytes on first use.
     */
    byte[] convertBuffer = null;
	/**
	 * Reallocated to bitrate+4200 bytes only when the sample rate rises above every earlier rate,
	 * so these buffers only grow.
	 */
   byte[] jitterBuffer = null;
   byte[] recvBuffer = null;
    /**
     * Chooses the branch closePlayer uses to undo speaker routing; case 4 is the only one that may
     * turn Bluetooth SCO off instead of the speakerphone.
     */
	/**
	 * Local selector for the routing algorithm inside each speaker branch, separate from
	 * engine.speakerMode. An open with mode 3 raises 0 to 1, and that value stays.
	 */
	int speakerMode = 0;

    /**
     * Values above 1 let short forward gaps (under 6) hold the packet instead of playing it. A
     * small reorder moves the mode from 1 to 2.
     */
    int cseqMode = 0;
   byte[] spareBuffer = null;
   int spareLength = 0;
	/**
	 * Picks the buffer multiplier in the open. The default 3 has no case of its own and takes the
	 * performance-based default path.
	 */
    /**
     * Scales the buffer depth in getTargetDelay: with the default 3, a growing trend gives 9, a
     * steady one 6, and a shrinking one caps maxDelay at 6.
     */
	/**
	 * Below 2, run tightens the concealment limits; above 4, it loosens them; the default 3 keeps
	 * the base limits.
	 */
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
	byte[] opusPlcBuffer = null;
    /**
     * Same length as plcLength. It is used to convert the output's byte count into a packet count
     * in the drop tests; 0 disables those packet-count tests.
     */
    int minPacketLen = 0;
   int decodedLength = 0;
   int aecLength = 0;
	/**
	 * Incremented once per concealment frame and compared with maxPlcTime and maxPlcCount in run.
	 */
	int lastPacketSize = 0;
    /**
     * Decoded frames of this size or more are not recorded in plcLength or minPacketLen.
     */
   int opusMaxPacket = 1300;

    int bufferFactor = 2;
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
    int prevSeq = -15;
	int gainDb = -15;
    long lastTimestamp = 0L;
   long timestampBase = -7417L;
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
   boolean autoAdjust = true;
	int speedupLevel = 0;
    /**
     * 1 when the current packet follows a gap handled by the plain-loss path. It is passed to
     * every Opus decode call.
     */
    int lostFlag = 0;
    /**
     * One-shot log flags: each of these messages is written once per player.
     */
    boolean mutedNotified = false;
	int channelCount = 1;
   /**
    * First prebuffer depth. initialize sets it to two thirds of qualityLevel, shifts it by
    * per-device history and clamps it to the range 0 to qualityLevel + 3.
    */
    /**
     * Target number of frames to prebuffer. It grows at each prebuffer end, shrinks after long
     * stable periods and is capped at getTargetDelay.
     */
    int maxDelay = 0;
   int delayStep = 1;
   int initialPrebuffer = 0;
    /**
     * Number of entries into prebuffering. High values keep the widened thresholds active, and the
     * 4th and 12th entries can double the drop limits.
     */
    int prebufferCount = 1;
   long prebufferStart = 0L;
   long lastJitterChange = 0L;
   int jitterChanges = 0;
   long lastLossTime = 0L;
   boolean canIncreaseJitter = true;
   long lastDecreaseTime = 0L;
   int lossCount = 0;
   int lateCount = 0;
   int earlyCount = 0;
   int dupCount = 0;
   int outOfOrderCount = 0;
   int plcCount = 0;
   int silenceCount = 0;
   long packetsReceived = 0L;
	
	/**
	 * Successful writes; only the first one triggers the bufferState check.
	 */
	long packetsPlayed = 0;
   long bytesReceived = 0L;
   long bytesPlayed = 0L;
	/**
	 * maxSampleRate is the highest rate opened so far. sampleRate2 is the rate of the current
	 * track and is compared in the reuse check.
	 */
    /**
     * Rate the output is opened at. Each decoder branch compares it with its own window (about 8,
     * 16, 24, 32 or 48 kHz) and reopens the track when it falls outside.
     */
    float sampleRate = 8000.0F;
   float deviceSampleRate = 8000.0F;
	float maxSampleRate = 8000;
	/**
	 * When 2, each mono block is widened in place to interleaved stereo before writing.
	 */
	int channels = 1; //mono
   int deviceChannels = 0;
   int frameBytes = 0;

   /**
    * Byte capacity used to size pcmBuffer and outputBuffer. computeDelay also uses it as the upper
    * bound for a believable buffered-byte estimate.
    */
	/**
	 * Caps the chunk taken from the playback head in eventLow 2 mode, and sizes extraBuffer with
	 * 1000 bytes of margin.
	 */
    /**
     * Overwritten with the bitrate in applyQualityLevel and used as an upper bound on a believable
     * buffer size.
     */
    int bufferSize2 = 32000;
   int lastLevel = -8;
   int prevLevel = -9;
   public long lastConnectTime = 0L;
	public String currentDevice = "";
   public String previousDevice = "";
   boolean deviceAvailable = true;

    /**
     * Decoded (or raw) PCM of the current frame, written by every decoder.
     */
    byte[] pcmBuffer = null;
    public int payloadType = 0;
   int opusBitrate = 12000;
   int opusFrameMs = 30;
   int lastOpusBitrate = 12000;
   int lastOpusFrameMs = 30;
   int opusComplexity = 0;
   float gainFactor = 1.0F;

   /**
    * Sizes decodeBuffer, jitterBuffer and recvBuffer in initialize, so it must hold its final
    * value before construction.
    */
    int bitrate = 32000;
   boolean wideband = false;
    SipCore engine = null;
   long createdTime = 0L;
   PhoneApi callHandler = null;
   int handlerState = 0;
   long lastHandlerTime = 0L;
   long lastNotifyTime = 0L;
   int notifyCount = 0;
   int routeMode = -3;
   boolean routeChanged = false;
   boolean routeAllowed = true;
   long lastRouteTime = 0L;
   int routeRetries = 0;
   int routeState = 0;
   long lastDeviceCheck = 0L;
	/**
	 * Built as deviceId*100 + sampleRate + channelSetting. For example, stream 3 at 8000 Hz gives
	 * 300 + 8000 plus the channel constant.
	 */
   /**
    * Jitter and prebuffer history adjustments apply only when this equals engine.lastDeviceHash,
    * so history from another device is ignored.
    */
   int deviceHashCode = 0;
   int deviceCheckCount = 0;
   int headerLength = 4;
    byte[] rtpHeader = null;
   int ciLength = 4;
   byte[] csrcBytes = null;
   byte[] sidBuffer = null;
   int seqLength = 4;
   byte[] rtpHeader2 = null;
   byte[] rtcpBuffer = null;
    /**
     * Holds the payload after header removal and decryption. The decoders read from it.
     */
    byte[] outputBuffer = null;
   byte[] mixBuffer = null;
   byte[] tempBuffer = null;
   public int currentId = 0;
   /**
    * Shared across players. Each one takes the next value as currentId, which tags its log lines.
    */
   static int idCounter = 0;
    long lastStatTime = 0L;
   int lastVolumeLevel = -66;
   int writeErrors = 0;
   int underruns = 0;
   int overruns = 0;
   int writtenFrames = 0;
    /**
     * This counter and lastCheck are reset whenever playback restarts from prebuffering or an
     * underrun is detected.
     */
   /**
    * Bytes counted since lastCheck. computeDelay compares it with what should have played in that
    * time and resets both values when the estimate is out of range.
    */
   int bytesSinceCheck = 0;
   long lastCheck = 0L;
   /**
    * Bytes played per 20 ms. The value 320 matches 16-bit mono at 8000 Hz, which is 160 samples of
    * 2 bytes each.
    */
	/**
	 * Bytes per frame. For 8, 16, 24 and 48 kHz this equals 20 ms of 16-bit mono audio.
	 */
	/**
	 * Writes larger than frameSize*2 bytes are split into pieces of that size.
	 */
    /**
     * One frame in bytes. Multiples of it are the minimum output fill for the drop and speed-up
     * rules.
     */
    int frameSize = 320;
	/**
	 * Cut to a quarter on each open when it is above 4, so 20 becomes 5. Values from 0 to 4 stay
	 * as they are.
	 */
   /**
    * Penalty for unbelievable delay estimates. computeDelay adds 20 on a bad estimate and removes
    * 1 on a good one, and reports -1 while the penalty is high.
    */
   int delayCounter = 0;
   int delayChecks = 0;
   boolean delayEstimated = false;
   boolean delayEnabled = true;
   int delayValue = 0;
   int lastDelay = -1;
   long lastDelayTime = 0L;
   boolean headPositionReliable = false;

   /**
    * debugStage, debugReason and debugState only appear in the log suffix. computeDelay records
    * which of its branches ran in debugState, using codes 30 to 34.
    */
    int debugStage = 0;

    int debugReason = 0;
   int debugState = 0;
   int debugCounter = 0;
   public long lastPlayTime = 0L;
    // Bluetooth / audio route state
	boolean bluetoothScoOn = false;
   boolean speakerOn = false;
   static int activePlayers = 0;
   public boolean muted = false;
   boolean holdMode = false;
   int readSize = 320;
   int writeSize = 320;
   int writePosition = 0;
    String currentDevice2 = "";
   int volumePercent = 100;
   long lastVolumeTime = 0L;
   int beepCount = 0;
   int beepLength = 0;
   byte[] beepBuffer = null;
   int toneLength = 0;
   int tonePosition = 0;
   byte[] toneBuffer = null;
   int cngLevel = 0;
   int cngCount = 0;
   int plcFrames = 0;
    /**
     * Length of the last regular-sized decoded frame. It is one of the low-water marks that can
     * send the player back to prebuffering.
     */
    int plcLength = 0;
    /**
     * Last logged payload type and size. Negative values mean none yet. The type is also used to
     * reinterpret packets whose type looks wrong.
     */
    int lastPayloadType = -8;
   int payloadChanges = 0;
   int lastSsrc = 0;
   int ssrcChanges = 0;
   int lastMarker = 0;
   int markerFrames = 0;
   long lastSeqTime = 0L;
   long lastRtpTimestamp = -914L;
   int seqGap = 0;
    /**
     * Sequence of the last accepted packet. -15 marks "none yet", so the first packet counts as in
     * order.
     */
    int lastSeq = -15;
    int seq = 0;
   int seqWraps = 0;
   long lastReceiveTime = 0L;
   int receiveGap = 0;
    /**
     * Output fill reported by calcBufferSize, compared with byte thresholds and frameSize
     * multiples.
     */
    int availablePackets = 0;
   long lastAvailTime = 0L;
   int availMin = 0;
   int availMax = 0;
   int availAverage = 0;
   int lastAvail = -1;
   boolean availTracking = false;
    /**
     * Start of the speaking-change rate windows. Transitions within the first 3 s are partly
     * ignored.
     */
    long openTime = 0L;
    /**
     * Reference for the first-17-seconds counters and for the 8-second startup window in threshold
     * scaling.
     */
    long firstPlayTime = 0L;
	/**
	 * Progress marker written into the open's error logs, so a failure report shows the stage
	 * reached (1 to 8, or 1201 to 1207).
	 */
	int openStep = 0;
   boolean opened = false;
	
    /**
     * Set per packet to hasRtpHeader. The silence detector and AEC creation require it, so raw PCM
     * never drives either.
     */
	boolean playing = true;
   boolean stopping = false;
	boolean closing = false;

    /**
     * -1 until shouldUseQueue first decides; afterwards 0 means play directly and 1 means use the
     * queue.
     */
    int canQueueCache = -1;
   String info = "";
	
	int lastWritten = 320;
	
	/**
	 * Starts as the first block's size, then follows a moving average of block sizes.
	 */
	int chunkSize = 320;
	boolean modeChanged = false;

	long lastWriteTime = 0;

    /**
     * Start of the measuring window, set on the first open: now minus statsStartTime is the PlayDiff
     * divisor for all rates, and history is only saved once it exceeds 25 seconds.
     */
    long statsStartTime = 0;
	/**
	 * Timestamps in ms; 0 means never. run uses them to space out concealment and logging.
	 */
	long lastPlcTime = 0;
    /**
     * Time of the last drop or drop-state change. Re-prebuffering is suppressed for 2 s after it,
     * and dropping ends 2 s after it.
     */
    long lastDropTime = 0L;

    long lastCalcTime = 0L;
   long lastFlushTime = 0L;
    long lastRestartTime = 0L;
   long lastStatusTime = 0L;
    int dropRecent = 0;
   byte[] silenceFrame = null;
   byte[] lastFrame = null;
   int lastFrameLength = -1;
   long totalWritten = 0L;
   long totalDropped = 0L;
   long totalSilence = 0L;
   boolean logFirstPacket = true;
   public int receivedPackets = 0;
   public int lostPackets = 0;
   long lastLossReport = 0L;
   public int lateFrames = 0;
   public int discardedFrames = 0;
   public int speedFactor = 1;
   private long lastSpeedChange = 0L;
   int speedupCount = 0;
   int slowdownCount = 0;
   byte[] stretchBuffer = null;
   int stretchLength = 0;
   long lastStretchTime = 0L;
   long stretchTime = 0L;
   long decodeTime = 0L;
   long writeTime = 0L;
   long totalTime = 0L;

    int jitterResetCount = 0;

	/**
	 * Reliability of the buffered length computed from the playback head position:
	 * -1 : not checked yet
	 * 0  : not reliable
	 * 1  : partially reliable
	 * 2  : highly reliable
	 */
	/**
	 * A value of 0 makes run stop concealing and mark the device as not playing; -1 is the
	 * starting value.
	 */
    /**
     * Starts at -1; once set to 0, calcBufferSize stops reading the playback head and uses
     * computeDelay for the rest of the player's life.
     */
    int bufferState = -1;
	/**
	 * Track buffer size in bytes. The default of 1280 is replaced on every open by the size built
	 * from AudioTrack.getMinBufferSize.
	 */
	int bufferSize = 320*4;
    /**
     * Frames buffered since the last drop run ended. It only appears in drop logs.
     */
    int fillCount = 0;

	/**
	 * run multiplies this to get the concealment limits; 3 gives 6 frames at the default quality
	 * level.
	 */
    int packetMs = 3;
	
	/**
	 * Limits how often the fast-AEC ducking may switch on; created lazily with a value of 30.
	 */
	ChangeLimiter audioSink = null;

    int bufferLimit = 12000;

    int bufferMarginMs = 30;
    /**
     * Only read here. More than 6 restarts with the last one under 7 s ago makes every decode
     * branch reject the packet.
     */
    int restartCount = 0;

    /**
     * Starts at an impossible size so that the first real reading always counts as a change.
     */
    int lastReportedSize = -66;

    int sameSizeCount = 0;

    int badSizeCount = 0;

	/**
	 * For 3000 ms after this time, open sleeps 300 ms and returns false instead of opening. A
	 * value of 0 disables the wait.
	 */
    public long lastCloseTime = 0L;

    boolean rxWindow = false;

    public boolean fallbackActive = false;
    /**
     * Cleared at the start of every played packet and set to 2 (speech) or 1 (silence) only on a
     * VAD transition, so it is nonzero for that one packet. A value of 2 makes prebufferAdd 1 in
     * the low-buffer check later in the same call.
     */
    int modeIndex = 0;
	
	boolean restartOnError = true;
    int lastBluetoothMode = -1;
	/**
	 * Holds engine.speakerMode from the last open. If it differs on the next open, the speaker
	 * mode is applied again before the buffer is sized.
	 */
	int lastSpeakerMode = 0;
    // Audio I/O
	/**
	 * Stream type passed to AudioTrack, ToneGenerator and the volume calls. Each routing branch
	 * overwrites it, and the SCO path sets it back to 0.
	 */
	public int deviceId = 0;
	boolean bluetoothActive = false;
	long lastMissingTime = 0;
	int dropAttempts = 0;
	long lastReduceTime = 0;
	float sampleRate2 = 8000;
    public String openedDeviceName = "";
	/**
	 * While true, or while currentDevice is empty, the next open chooses the device name again.
	 * The open then clears it.
	 */
	boolean deviceNameDirty = true;
	int framesWritten = 0;
	/**
	 * The value -3 means "not yet captured". The first open stores audioManager.getMode() here and
	 * later opens leave it unchanged.
	 */
    /**
     * Audio mode to restore on close; -3 means nothing was recorded, which also skips the
     * speaker-route restore. closePlayer always puts it back to -3.
     */
    int minGain = -3;
	boolean firstFrame = true;
	long lastFrameTime = 0;
    int noAvailCount = 0;
	int droppedFrames = 0;
    long errorCount = 0L;

	/**
	 * When positive, it stops the open from forcing stereo down to mono for modes above 1.
	 */
	/**
	 * While above zero, both the speed-up and the stereo conversion are skipped.
	 */
	public int eventLow = 0;
	/**
	 * Overwritten by the streammode argument only when that argument is zero or more.
	 */
	public int eventStep = 1;

    // Lifecycle / threads
    boolean active = false;
    int channelStep = 1;
    /**
     * Per-session event counters; computeJitterTrend converts them to rates per minute, and
     * terminatePlayback uses prebufferEvents and dropEvents to adjust jitterAllHistory.
     */
    int prebufferEvents = 0;
    int dropEvents = 0;
    int markerEvents = 0; // marker events per cycle

    int jitterDepth = 0;
    int dataCount = 0;

    /**
     * lastUnderrun and dropRecent drive jitterStartHistory in terminatePlayback, the value trusted
     * during the first seconds of the next session.
     */
    int lastUnderrun = 0;

    long playCount = 0;
    boolean needClose = false;

    /**
     * 100 means no trend has been cached yet, which forces computeJitterTrend to recompute.
     */
    int cachedDecision = 100;
    long decisionTime = 0;

    /**
     * Timing totals averaged in the closePlayer log line; they are reset only when logLevel is at
     * least 5.
     */
    long totalWriteTime = 0;
    long totalLineTime = 0;
    long totalDelay = 0;
    long totalPackets = 0;
    long totalSamples = 0;
    /**
     * Counts played packets since the silence detector last gave a verdict. After more than five
     * without one, isSpeaking falls back to -1, so the thresholds stop assuming either speech or
     * silence.
     */
    int vadIdleCount = 0;

    /**
     * Run counter for repeated sequence numbers. It decides when repeats start being accepted, and
     * each in-order packet takes 3 off it.
     */
    int sameSeqCount = 0;
    /**
     * Accepted SSRC switches, decremented while the current SSRC repeats. At 30 the scoring branch
     * is no longer entered.
     */
    int ssrcChangeCount = 0;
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
     * Weighted count of drops: 1 or 2 for a single drop, 6 or 8 for a heavy drop. It feeds the
     * limit doubling at the 4th and 12th prebuffer.
     */
    int dropCount = 0;
    /**
     * When set, underrun polling is skipped and a pending device change prefers engine.altDevice.
     */
    boolean altOutput = false;
    /**
     * Consecutive drops since a frame was last buffered. It is reset when a frame is appended, and
     * the long-queue silence drop requires it to be 0.
     */
    int subsDropped = 0;
    /**
     * RTP timestamp of the last telephone-event packet. The sender repeats an event with the same
     * timestamp, so only the first packet of each event is reported.
     */
    long lastDtmfTs = -7417L;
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
     * This counter and dropRecent count only events within 17 s of firstPlayTime.
     */
    int recentPrebufferEvents = 0;
    /**
     * Counted speech/silence transitions, used as a rate against time since openTime.
     */
    long speakingChanges = 0L;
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
    int lastPayloadSize = -9;
    public long deviceChangeTime = 0L;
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
    /**
     * Arrival time of the last accepted packet, used for the delay tiers and SSRC-change
     * acceptance. 0 means none yet.
     */
    long lastRtpTime = 0L;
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
    /**
     * Size of the first RTP header word holding version, flags, payload type and sequence.
     */
    int headerSize = 4;
    int timestampSize = 4;
    byte[] timestampBytes = null;
    /**
     * 8-byte buffer with the 4 timestamp bytes in its low half, so bytesToLong yields the 32-bit
     * value as a long; ssrcLong works the same way.
     */
    byte[] timestampLong = null;
    int ssrcSize = 4;
    byte[] ssrcBytes = null;
    byte[] ssrcLong = null;
    byte[] extHeader = null;
    byte[] extData = null;

    int lastUnderrunCount = 0;
    int invalidPayloads = 0;
    byte[] outOfOrderBuf = null; //to recover order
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
    /**
     * Sequence number of the held out-of-order packet.
     */
    int storedSeq = 0;
    long rtpTimestamp = 0L;
    int payloadOffset = 0;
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
	
	/**
	 * Consecutive failed writes or write exceptions; reset on success, and the player is reopened
	 * once it passes 15.
	 */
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
	 * The modes form two pairs: startSpeedup maps SPEED_NORMAL to SPEED_UP and SPEED_NORMAL2 to
	 * SPEED_UP2, and stopSpeedup maps them back, so which pair is in use survives a speed-up
	 * cycle.
	 */
	final static int SPEED_NORMAL=0;
	final static int SPEED_NORMAL2=3;
	final static int SPEED_UP=1;
	final static int SPEED_UP2=2;
	int speedMode=SPEED_NORMAL; //0: normal, 1 and 2: speed up playback, 3: back to normal
	
	byte[] splitBuffer=null;
	
	int lastPayload=-1;

	long lastSilenceTime = 0;
	long lastBlockTime=0;

	boolean enableSpeaker=true;
	
	boolean echoDetected = false;
	
	int playState = 0;
	
	int syncCount = 0;
	
	/**
	 * Underrun count last read from the track; refreshed after every successful write so the next
	 * check only sees newer underruns.
	 */
	int lastUnderrun2 = 0;
	
	boolean initialized = false;
	
	boolean volumeReported = false;
	
	long writeStart = 0;
	
	long lineStart = 0;
	
	public int eventCount = 0;
	
	public int eventIndex = 0;
	
	long lastSlowTime = 0;
	
	public int eventHigh = 0;
	private long lastMissingRtpTime = 0;
	int lastSampleSize = 0;

	int maxRead = 0;
	byte[] extraBuffer = null;

	/**
	 * Compared against maxEmptyBuffer to allow concealment; reset to 0 after every concealment
	 * frame.
	 */
	int packetCount=0;
	long lastLateTime = 0;

   /**
    * The order of the checks decides the result. A rate above 8100 only counts while running. A
    * widebandLevel from 0 to 99 forces false and 100 or more forces true. A negative level falls
    * through to the channel test. During construction running is still false, so engine settings
    * alone decide.
    */
   private boolean isWidebandSupported() {
      if (sampleRate > 8100.0F && running) {
         return true;
      }
      if (engine.widebandLevel >= 0 && engine.widebandLevel < 100) {
         return false;
      }
      if (engine.widebandLevel >= 100) {
         return true;
      }
      if (engine.audioChannels > 0 && channelCount > 0) {
         return true;
      }
      return false;
   }

   /**
    * Must run after engine and payloadType are set. Every step sits inside one catch, so an
    * exception leaves the remaining buffers null and only logs the error.
    */
   private void initialize() {
      try {
         this.setName("AudioPlayer");
         // A jitterSetting of 0 turns off automatic adjustment, but qualityLevel can still be
         // raised below by jitterIncrease.
         this.qualityLevel = this.engine.jitterSetting;
         if (this.qualityLevel == 0) {
            this.autoAdjust = false;
         }

         // keep the previous device name while a device change is still recent
         if (!this.deviceChanged || this.currentDevice.length() <= 0 || this.lastConnectTime == 0L || SipCore.currentTime() - this.lastConnectTime >= 10000L) {
            this.currentDevice2 = this.currentDevice;
         }

         this.engine.audioPlayerPending = false;
         ++this.engine.audioPlayerCount;
         this.speakerMode = this.engine.speakerMode;
         ++idCounter;
         this.currentId = idCounter;
         // counter is 0 only before the first player, so the random seed is taken once.
         // Incrementing and wrapping at 10 keeps playerId between 1 and 9 for any non-negative
         // seed. For example, a seed of 9 becomes 10 and wraps to 1.
         if (counter == 0) {
            counter = this.engine.randomInt(0, 7);
         }

         ++counter;
         if (counter >= 10) {
            counter = 1;
         }

         this.playerId = counter;
         if (this.engine.cseqMode) {
            this.cseqMode = 1;
         }

         this.log(5, "EVENT, create audio player with payload " + SipCore.intToString(this.payloadType) + " " + this.engine.payloadName(this.payloadType) + " (" + this.engine.describePlayer(this) + ")");
         this.sampleRate = this.engine.sampleRateFor(this.payloadType);
         this.channelCount = this.engine.audioChannels;
         // Switches Opus wideband, super-wideband and fullband to the narrowband payload at 8000
         // Hz. For example, opusPayloadWb with widebandLevel 50 is downgraded, because
         // isWidebandSupported returns false.
         if (!this.isWidebandSupported() && (this.payloadType == this.engine.opusPayloadSwb || this.payloadType == this.engine.opusPayloadFb || this.payloadType == this.engine.opusPayloadWb)) {
            this.log(5, "EVENT,auto lower opus decoding samplerate because high samplerate is not supported by audio device " + SipCore.intToString(this.engine.audioChannels) + " " + SipCore.intToString(this.engine.widebandLevel) + " " + SipCore.intToString(this.channelCount));
            this.payloadType = this.engine.opusPayloadNb;
            this.sampleRate = 8000.0F;
         }

         // Reached by non-Opus payloads whose rate stays above 8100 Hz. They are only warned
         // about, not changed.
         if (!this.isWidebandSupported() && this.sampleRate > 8100.0F) {
            this.log(3, "WARNING,using wideband samplerate while not supported");
         }

         // jitterIncrease ends between -1 and +3. A TCP-type transport (types 3, 4 or 5) or else a
         // slow CPU adds 1. History on the same device adds or removes 1. No recording adds 1.
         int jitterIncrease = 0;
         if (this.engine.transportType() == 3 || this.engine.transportType() == 4 || this.engine.transportType() == 5) {
            ++jitterIncrease;
            this.log(5, "EVENT,increase audio jitter because of tcp transport " + SipCore.intToString(jitterIncrease));
         } else if (this.engine.cpuSpeed(true) < 790) {
            ++jitterIncrease;
            this.log(5, "EVENT,increase audio jitter because of cpu speed " + SipCore.intToString(jitterIncrease));
         }

         if (this.engine.jitterHistory > 4 && this.deviceHashCode == this.engine.lastDeviceHash) {
            ++jitterIncrease;
            this.log(5, "EVENT,increase audio jitter because of history " + SipCore.intToString(jitterIncrease));
         } else if (this.engine.jitterHistory < -4 && this.deviceHashCode == this.engine.lastDeviceHash) {
            --jitterIncrease;
            this.log(5, "EVENT,decrease audio jitter because of history " + SipCore.intToString(jitterIncrease));
         }

         if (!this.engine.isRecording(this.call)) {
            ++jitterIncrease;
            this.log(5, "EVENT,increase audio jitter because no recording " + SipCore.intToString(jitterIncrease));
         }

         this.qualityLevel += jitterIncrease;
         // Integer division. For example, jitterSetting 3 plus an increase of 2 gives qualityLevel
         // 5 and maxDelay 10 / 3 = 3. A prebufferHistory of 20 on the same device then makes it 5,
         // which is under the cap of 8.
         this.maxDelay = this.qualityLevel * 2 / 3;
         if (this.engine.prebufferHistory > 14 && this.deviceHashCode == this.engine.lastDeviceHash) {
            this.log(5, "EVENT,increase2 audio first prebuffering because of history");
            this.maxDelay += 2;
         } else if (this.engine.prebufferHistory > 4 && this.deviceHashCode == this.engine.lastDeviceHash) {
            this.log(5, "EVENT,increase audio first prebuffering because of history");
            ++this.maxDelay;
         } else if (this.engine.prebufferHistory < -14 && this.deviceHashCode == this.engine.lastDeviceHash) {
            this.log(5, "EVENT,decrease2 audio first prebuffering because of history");
            this.maxDelay -= 2;
         } else if (this.engine.prebufferHistory < -4 && this.deviceHashCode == this.engine.lastDeviceHash) {
            this.log(5, "EVENT,decrease audio first prebuffering because of history");
            --this.maxDelay;
         }

         // Clamps after the history shift, so the prebuffer is never negative or more than 3 above
         // qualityLevel.
         if (this.maxDelay < 0) {
            this.maxDelay = 0;
         } else if (this.maxDelay > this.qualityLevel + 3) {
            this.maxDelay = this.qualityLevel + 3;
         }

         this.initialPrebuffer = this.maxDelay;
         this.running = false;
         this.pcmBuffer = new byte[this.bufferSize2 + 1000];
         // Called only once qualityLevel and maxDelay hold their adjusted values.
         this.applyQualityLevel();
         this.maxSampleRate = this.sampleRate;
         // For example, bitrate 32000 with one channel skips both special cases and gets 32000 * 1
         // * 2 + 4200 = 68200 bytes. Any bitrate under 32000 gets a fixed 64000 bytes.
         if (this.bitrate < 32000) {
            this.decodeBuffer = new byte[64000];
         } else if (this.bitrate > 64000 * this.channels) {
            this.decodeBuffer = new byte[this.bitrate * this.channels + 4200];
         } else {
            this.decodeBuffer = new byte[this.bitrate * this.channels * 2 + 4200];
         }

         this.jitterBuffer = new byte[this.bitrate + 4200];
         this.recvBuffer = new byte[this.bitrate + 4200];
         // Stays null when echo cancellation and keepPlc are both off.
         if (this.engine.aecEnabled || this.engine.keepPlc) {
            this.aecBuffer = new byte[this.opusMaxPacket + 320];
         }

         // channels becomes 2 only after decodeBuffer has been sized, so that size uses the
         // earlier channel count.
         if (this.engine.stereoPlayback) {
            this.channels = 2;
         }

         this.rtpHeader = new byte[this.headerLength];
         this.timestampBytes = new byte[this.timestampSize];
         this.timestampLong = new byte[8];
         this.ssrcBytes = new byte[this.ssrcSize];
         this.ssrcLong = new byte[8];
         this.csrcBytes = new byte[this.ciLength];
         this.sidBuffer = new byte[8];
         this.rtpHeader2 = new byte[this.seqLength];
         this.rtcpBuffer = new byte[8];
         this.outputBuffer = new byte[this.bufferSize2 + 100];
         // Created and registered only once per player, and only when engine.audioRouteMode is
         // above 1.
         if (this.bluetooth == null && this.engine.audioRouteMode > 1) {
            this.bluetooth = AudioRouteController.getInstance(this.engine.context);
            this.bluetooth.registerReceiver();
         }
      } catch (Throwable ex) {
         this.engine.logException(3, "audioplayer.Construnct ", ex);
      }
   }
   /**
    * Writes nothing without an engine. Levels 0 and 1 always pass the level filter. When
    * engine.logLevel is 5 or less they are written bare. Otherwise the message gets a snapshot
    * suffix, and the closed form leaves out the queue counts and isspeaking.
    */
   final void log(int level, String msg) {
      if (this.engine != null && (level <= 1 || level <= this.engine.logLevel)) {
         if (level < 2 && this.engine.logLevel <= 5) {
            this.engine.writeLog(level, msg, false);
         } else if (this.stopped || !this.running) {
            this.engine.writeLog(level, msg + " [audioplayer closed id: " + SipCore.intToString(this.currentId) + ", avail: " + SipCore.intToString(this.availablePackets) + " (" + SipCore.intToString(this.debugStage) + " " + SipCore.intToString(this.debugReason) + " " + SipCore.intToString(this.debugState) + "), jitter: " + SipCore.intToString(this.jitter) + ", abruption: " + SipCore.intToString(this.abruption) + ", sequencenumber: " + SipCore.intToString(this.seq) + "]", false);
         } else {
            this.engine.writeLog(level, msg + " [audioplayer running id: " + SipCore.intToString(this.currentId) + ", avail: " + SipCore.intToString(this.availablePackets) + " (" + SipCore.intToString(this.debugStage) + " " + SipCore.intToString(this.debugReason) + " " + SipCore.intToString(this.debugState) + "), jitter: " + SipCore.intToString(this.jitter) + " queue: " + SipCore.intToString(this.queue != null ? this.queue.pendingPackets() : -1) + ", queue2: " + SipCore.intToString(this.queue2 != null ? this.queue2.pendingPackets() : -1) + ", abruption: " + SipCore.intToString(this.abruption) + ", sequencenumber: " + SipCore.intToString(this.seq) + ", isspeaking: " + SipCore.intToString(this.isSpeaking) + "]", false);
         }
      }
   }

   /**
    * Payload choice: an explicit non-negative type wins. Otherwise the engine's preferred payload
    * is used if it is set and enabled, and otherwise the engine default.
    */
   public AudioPlayer(SipCore ep, int _payloadType) {
      this.engine = ep;
      this.callHandler = this.engine.callHandler;
      if (_payloadType >= 0) {
         this.payloadType = _payloadType;
      } else if (this.engine.preferredPayload != -1 && this.engine.isPayloadEnabled(this.engine.preferredPayload)) {
         this.payloadType = this.engine.preferredPayload;
      } else {
         this.payloadType = this.engine.defaultPayload();
      }

      this.initialize();
   }

   /**
    * Null or the same call is ignored. The new call replaces the current one if it is in state 7
    * to 14, or if the current call is null or outside that range. For example, a current call in
    * state 12 is kept against a new one in state 16.
    */
   public final void assignEndpoint(CallSession ep) {
      if (ep != null && this.call != ep) {
         if (ep.callState < 15 && ep.callState >= 7 || this.call == null || this.call.callState >= 15 || this.call.callState < 7) {
            this.call = ep;
            this.log(5, "EVENT,audioplayer assigned to this ep " + this.call.endpointId);
         }
      }
   }

   // picks another endpoint for this player, preferring the most suitable call state
   public final void assignOtherEndpoint(CallSession ep2) {
      // Passes run from strictest to loosest, and the first match binds both ways and returns. The
      // passes in order: state 12 to 14 with media 0 or 3, not already using this player. State 10
      // to 14 with media 0 or 3. State 7 to 15. Any exception, including an index past a list that
      // shrank during a pass, ends the search quietly.
      try {
         int i = 0;

         for(int size = this.engine.endpointList.items.size(); i < size; ++i) {
            CallSession ep = ((CallSession[])this.engine.endpointList.items.toArray(new CallSession[0]))[i];
            if ((ep != null && ep != ep2 && ep.callState >= 12 && ep.callState < 15 && ep.audioPlayer != this) && (ep.mediaState == 0 || ep.mediaState == 3)) {
               ep.audioPlayer = this;
               this.call = ep;
               this.log(5, "EVENT,audioplayer assigned to other ep a " + ep.endpointId);
               return;
            }
         }

         i = 0;

         for(int size = this.engine.endpointList.items.size(); i < size; ++i) {
            CallSession ep = ((CallSession[])((CallSession[])this.engine.endpointList.items.toArray(new CallSession[0])))[i];
            if ((ep != null && ep != ep2 && ep.callState >= 10 && ep.callState < 15) && (ep.mediaState == 0 || ep.mediaState == 3)) {
               ep.audioPlayer = this;
               this.call = ep;
               this.log(5, "EVENT,audioplayer assigned to other ep b " + ep.endpointId);
               return;
            }
         }

         i = 0;

         for(int size = this.engine.endpointList.items.size(); i < size; ++i) {
            CallSession ep = ((CallSession[])((CallSession[])this.engine.endpointList.items.toArray(new CallSession[0])))[i];
            if (ep != null && ep != ep2 && ep.callState >= 7 && ep.callState < 16) {
               ep.audioPlayer = this;
               this.call = ep;
               this.log(5, "EVENT,audioplayer assigned to other ep c " + ep.endpointId);
               return;
            }
         }

         // Only with no current call do these last passes run. They may pick ep2 itself, and the
         // final pass accepts any state up to 16.
         if (this.call == null) {
            i = 0;

            for(int size = this.engine.endpointList.items.size(); i < size; ++i) {
               CallSession ep = ((CallSession[])((CallSession[])this.engine.endpointList.items.toArray(new CallSession[0])))[i];
               if (ep != null && ep.callState >= 7 && ep.callState < 16) {
                  ep.audioPlayer = this;
                  this.call = ep;
                  this.log(5, "EVENT,audioplayer assigned to other ep d " + ep.endpointId);
                  return;
               }
            }

            i = 0;

            for(int size = this.engine.endpointList.items.size(); i < size; ++i) {
               CallSession ep = ((CallSession[])((CallSession[])this.engine.endpointList.items.toArray(new CallSession[0])))[i];
               if (ep != null && ep.callState <= 16) {
                  ep.audioPlayer = this;
                  this.call = ep;
                  this.log(5, "EVENT,audioplayer assigned to other ep e " + ep.endpointId);
                  return;
               }
            }
         }
      } catch (Throwable ignored) {
      }
   }

   /**
    * ep must be non-null, since ep.engine is read right after. assignEndpoint always binds when
    * this.call is still null, which makes this.call.callHandler available.
    */
   public AudioPlayer(CallSession ep, int _payloadType) {
      this.assignEndpoint(ep);
      this.engine = ep.engine;
      this.callHandler = this.call.callHandler;
      if (_payloadType >= 0) {
         this.payloadType = _payloadType;
      } else if (this.engine.preferredPayload != -1 && this.engine.isPayloadEnabled(this.engine.preferredPayload)) {
         this.payloadType = this.engine.preferredPayload;
      } else {
         this.payloadType = this.engine.defaultPayload();
      }

      this.initialize();
   }

   /**
    * Values outside 0 to 129 are ignored. Sample rate and buffers keep their values from
    * construction.
    */
   public final void setPayloadType(int type) {
      if (type >= 0 && type < 130) {
         this.payloadType = type;
      }

   }

   // estimates the bytes still buffered from the bytes written and the time elapsed since the last check
   private int computeDelay() {
      long now = SipCore.currentTime();
      long timeDiff = now - this.lastCheck;
      long expectedDiff;
      long expectedDiff2;
      // Without a baseline, or if no time has passed or no bytes have been counted, the method
      // reports 0 and sets debugState 30.
      if (this.lastCheck != 0L && timeDiff > 0L && this.bytesSinceCheck > 0) {
         // Expected bytes played. For example, 100 ms since lastCheck with frameSize 320 gives
         // 1600. If 2400 bytes were written, 800 remain buffered and 800 is returned.
         expectedDiff = timeDiff * (long)this.frameSize / 20L;
         // A difference from 0 up to bufferSize2 is treated as believable.
         if ((expectedDiff2 = (long)this.bytesSinceCheck - expectedDiff) >= 0L && expectedDiff2 < (long)this.bufferSize2) {
            this.delayState = 2;
            if (this.delayCounter > 0) {
               --this.delayCounter;
            }

            // The check comes after the decrement, so a penalty above 100 still reports -1
            // (unknown) even for a good sample.
            if (this.delayCounter > 100) {
               this.debugState = 31;
               return -1;
            } else {
               this.debugState = 32;
               return (int)expectedDiff2;
            }
         } else {
            // With the call in state 12 to 14, a bad sample raises the penalty by 20, and it stops
            // growing once it reaches 400. In every state the baseline is cleared, so the next
            // sample starts over.
            if (this.call != null && this.call.callState < 15 && this.call.callState >= 12) {
               if (this.delayCounter < 400) {
                  this.delayCounter += 20;
               }
               this.lastCheck = 0L;
               this.bytesSinceCheck = 0;
               // Below the threshold 0 is returned, as the difference is out of range.
               if (this.delayCounter > 60) {
                  this.debugState = 33;
                  return -1;
               } else {
                  this.debugState = 34;
                  return 0;
               }
            } else {
               // Outside that call-state range a bad sample leaves the penalty unchanged but still
               // resets the baseline.
               this.lastCheck = 0L;
               this.bytesSinceCheck = 0;
               if (this.delayCounter > 60) {
                  this.debugState = 33;
                  return -1;
               } else {
                  this.debugState = 34;
                  return 0;
               }
            }
         }
      } else {
         this.debugState = 30;
         return 0;
      }
   }

/*
 * Manages an Android AudioTrack for a playback thread. It estimates how many bytes are still
 * waiting to be played: it takes bytes written minus the playback head position, adds the queued
 * data, and stops trusting the track when readings stay inconsistent. It maps a quality level and
 * sample rate to buffer limits, closes the track through a background task, and reopens it with
 * retries and a fallback to 8 kHz. The calculation shares its cache (lastBufferSize, lastCalcTime)
 * with closeLine through closingFlag, and playOnDevice is what actually reopens after a close.
 */
// Audio playback thread: buffer size calculation, quality settings, and opening, closing
// and reopening of the audio output.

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
                cachedSize += queue.pendingBytes();
            }
            if (queue2 != null) {
                cachedSize += queue2.pendingBytes();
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
                    int delta = audioPlayer.bufferedBytes - npFrames * 2 * audioPlayer.channels;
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
                        audioPlayer.bufferedBytes = npFrames * 2 * audioPlayer.channels;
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
            calcResult += queue.pendingBytes();
        }
        if (queue2 != null) {
            calcResult += queue2.pendingBytes();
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
            totalLatency = 0 + queue.pendingPackets();
        }
        if (queue2 != null) {
            totalLatency += queue2.pendingPackets();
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

/**
 * A Thread subclass that owns one AudioTrack and the routing state around it; openAudioPlayer is
 * synchronized, so two opens on the same player never interleave. Most fields are per-open
 * counters that the open resets, plus a few values (maxSampleRate, minGain, lastSpeakerMode,
 * payloadType) that carry over from one open to the next.
 */

	// Opens the audio output device: picks the sample rate, buffer size, audio mode and speaker routing, then starts the AudioTrack.
	@SuppressLint("NewApi")
	synchronized private boolean openAudioPlayer(int mode,int streammode)
	{
		// Reset first, so that an exception caught at the bottom logs the stage this attempt
		// reached and not the previous one.
		openStep = 0;

		try
		{
			openStep = 1;
			
			fastAecCount = 10;
			closing = false;
			openStep = 2;
			// A negative streammode keeps the previous eventStep.
			if(	streammode>=0)
			{
				eventStep = streammode;						
			}

			log(3,"EVENT,open audio player try "+SipCore.intToStr(mode)+" with streammode "+SipCore.intToStr(streammode)+" ("+engine.describe(this)+")");

			// The rate comes from the payload type, then may be lowered for unsupported wideband
			// or for Bluetooth. The chosen sr is then checked against the reuse test.
			float sr = engine.getSampleRate(payloadType);
			channelCount = engine.playerChannels;

			fastAecCount = 11;
			// Switching payloadType to the narrow payload lasts beyond this open, so later opens
			// also start from 8000 Hz. Example: the wide payload on a device without wideband
			// support gives sr = 8000.
			if(!(isWidebandSupported())&&(payloadType==engine.opusSuperWidePayload || payloadType==engine.opusFullPayload || payloadType==engine.opusWidePayload))
			{
				log(5, "EVENT,auto lower opus decoding samplerate because high samplerate is not supported by audio device on open "+SipCore.intToStr(engine.playerChannels)+" "+SipCore.intToStr(engine.playerRateState)+" "+SipCore.intToStr(channelCount));
				sr = 8000f;
				payloadType = engine.opusNarrowPayload;
			}

			// Only a warning. Non-opus payloads can still open above 8100 Hz here.
			if(!(isWidebandSupported()) && sr>8100)
			{
				log(3, "WARNING,player using wideband samplerate while not supported "+" on open "+SipCore.intToStr(engine.playerChannels)+" "+SipCore.intToStr(engine.playerRateState)+" "+SipCore.intToStr(channelCount));
			}

			if(stopped)
			{
				stopped = false;
				log(5,"WARNING,player was already terminated before");
			}

			// A positive mode sets the route to 2 before the Bluetooth check. useBluetooth may
			// later replace it with 10.
			if(mode>0)
			{
				engine.audioRoute = 2;
			}

			// Bluetooth always forces 8000 Hz, even after the wideband checks above.
			if(useBluetooth())
			{
				log(5, "EVENT,auto lower sample rate due to Bluetooth");
				sr = 8000f;
			}
			fastAecCount = 12;
			// Reuse shortcut: if the track is running and reuse mode is 2 or above 3, open returns
			// true without touching the track, unless reopen mode is 2 or more and the rate
			// changed. Example: the track runs at 16000, sr is 8000 and reopen mode is 2, so the
			// code reopens.
			if((engine.playerReuseMode==2 || engine.playerReuseMode > 3) && running)
			{
				if(engine.playerReopenMode<2)
				{
					log(3, "EVENT,open audio player already opened "+currentDevice);
					return true;
				}

				if(SipCore.sameFloat(sampleRate2, sr))
				{
					log(3, "EVENT,open audio player already opened "+currentDevice);
					return true;
				}else
				{
					log(3, "EVENT,reopen audio player with different samplerate "+currentDevice+". old: "+SipCore.numToStr(sampleRate2)+" new: "+SipCore.numToStr(sr));
				}
			}

			sampleRate = sr;
			// Example: a close 1000 ms ago is inside the 3000 ms window, so the caller gets false
			// and must try again. Note that sampleRate has already been set to sr at this point.
			if(lastCloseTime!=0 && (SipCore.now()-lastCloseTime)<3000)
			{
				log(3, "EVEN, waiting for player close");
				SipCore.sleep(300);
				return false;
			}

			// The pending-close flag is cleared and closeLineForLevel runs before any per-open
			// counter is reset. The same call is repeated on every failure path below.
			engine.playerClosePending = false;
			closeLineForLevel(mode);
							
			fastAecCount = 13;

			// These counters restart at zero for each track, so drop and speed-up logic never sees
			// totals from an earlier track.
			bufferedBytes = 0;
			availablePackets = 0;
			lastCheck = 0;
			bytesSinceCheck = 0;
			if(delayCounter>4)
			{
				delayCounter = delayCounter / 4;
			}
			bluetoothActive = false;
			framesWritten = 0;
			bufferState = -1;
			dropAlgReliable = true;

			closingFlag = true;

			sameSizeCount = 0;
			badSizeCount = 0;

			sampleRate = sr;
			// firstPlayTime is set only on the very first open. openTime and lastFrameTime mark
			// this open.
			if(firstPlayTime==0)
			{
				firstPlayTime = SipCore.now();
			}
			openTime = SipCore.now();
			if (statsStartTime == 0) statsStartTime = SipCore.now();
			lastTimestamp = 0;
			firstFrame = true;
			closing = false;
			lastFrameTime = SipCore.now();
			gainDb = -15;
			abruption += 3;
			noAvailCount = 0;
			droppedFrames = 0;
			isSpeaking= -1;
			lastStatus = 0;
			lastSpeaking = -1;
	        modeIndex = 0;
			
			if(queue!=null)
			{
				queue.clearAll(3);
			}

			if(queue2!=null)
			{
				queue2.clearAll(4);
			}

	        stopSpeedup(12);

			// Buffers are resized only when the rate goes above all earlier rates. Sizes use
			// bitrate as it stands after applyQualityLevel. Example: bitrate 32000 mono gives a
			// 65000-byte decode buffer and 36200-byte jitter and receive buffers.
			if(sampleRate > 8000 && sampleRate > maxSampleRate)
			{
				applyQualityLevel();
				maxSampleRate = sampleRate;
				if(bitrate<32000)
				{
					decodeBuffer = new byte[64000*channels];
				}else if(bitrate<=64000)
				{
					decodeBuffer = new byte[bitrate*channels*2+1000];
				}else
				{
					decodeBuffer = new byte[bitrate*channels+1000];
				}
				jitterBuffer = new byte[bitrate+4200];
				recvBuffer = new byte[bitrate+4200];
			}
			
			// Rate-to-frame mapping: 8000→320, 16000→640, 24000→960, 32000 and 48000→1920. Rates
			// of 49000 and above fall back to 320.
			if(sampleRate<9000)
			{
				frameSize = 320;
			}
			else if(sampleRate < 17000)
			{
				frameSize = 640;
			}
			else if(sampleRate < 25000)
			{
				frameSize = 960;
			}
			else if(sampleRate < 49000)
			{
				frameSize = 1920;
			}else
			{
				frameSize = 320;
			}
			if(deviceNameDirty || currentDevice.length()<=0)
			{
				// After a device change, the current name is kept if a connection happened less
				// than 10000 ms ago. Otherwise the changed device name is taken if one is set, or
				// else the default playback device.
				if(!deviceChanged || currentDevice.length()<=0 || lastConnectTime==0 || (SipCore.now()-lastConnectTime)>=10000)
				{
					if(deviceChanged && engine.changedPlaybackDevice.length()>0)
					{
						currentDevice = engine.changedPlaybackDevice;
					}else
					{
						currentDevice = engine.playbackDevice;
					}
				}
				currentDevice2 = currentDevice;
			}

			deviceNameDirty=false;

			fastAecCount = 14;
			log(3,"EVENT,open audio player  ("+SipCore.intToStr(engine.playbackDeviceId)+") "+currentDevice+" ("+SipCore.intToStr(mode)+") "+SipCore.numToStr(sampleRate));

			// Records the rate this track is opened at, for the reuse comparison at the next open.
			sampleRate2 = sampleRate;

			openStep = 1201;
			
			audioManager = null;
			// The audio service is looked up again on every open. Later calls use this reference
			// without a null check.
			audioManager = (AudioManager)engine.getSystemService("audio");

			openStep = 1202;

			// Runs once per engine, because audioTrickApplied becomes true below. In this block v
			// is 1 only when a wired headset is reported on SDK 5 or later, which turns
			// recordTrick off (0). Otherwise recordTrick becomes 2.
			if(!engine.audioTrickApplied && engine.recordTrick==1)
			{
				int v = 0;
				if(engine.sdkVersion>=5 && audioManager!=null && audioManager.isWiredHeadsetOn())
				{
					log(5,"EVENT,audiotrick headset is on on rec");
					v = 1;
				}
				
				log(4,"EVENT,opening audio player stage 11 "+SipCore.numToStr(v));
				if(v==2)
				{
					v = engine.detectHeadset();
				}

				if(v==1)
				{
					engine.recordTrick = 0;
				}else
				{
					engine.recordTrick = 2;
				}					
			}

			fastAecCount = 15;
			// Resolves playTrick once, in the same way: a wired headset gives 0 and sets the trick
			// stage to 1, otherwise playTrick becomes 2. A disabled trick clears both playTrick
			// and trickLevel.
			if(!engine.audioTrickApplied && engine.playTrick==1)
			{
				openStep = 1203;
				
				fastAecCount = 16;
				if(engine.audioTrickDisabled)
				{
					engine.playTrick = 0;
					engine.trickLevel = 0;
				}else
				{
					int v = 0;
					if(engine.sdkVersion>=5 && audioManager!=null && audioManager.isWiredHeadsetOn())
					{
						v = 1;
					}

					if(v==2)
					{
						v = engine.detectHeadset();
					}
					
					log(4,"EVENT,opening audio player stage 12 "+SipCore.numToStr(v));
					if(v==1)
					{
						log(5,"EVENT,audiotrick headset is on on play");
						engine.playTrick = 0;
						engine.audioTrickStage = 1;
					}else
					{
						engine.playTrick = 2;
					}	

					if(engine.trickLevelSetting==0)
					{
						engine.trickLevel = 0;
					}
					else if(engine.trickLevelSetting==1)
					{
						if(engine.playTrick==0 && engine.trickLevel!=2)
						{
							engine.trickLevel = 0;
						}else if(engine.trickLevel<=0)
						{
							// A performance index below 4000 gives level 1, otherwise level 2.
							if(engine.getPerformanceIndex(true)<4000)
							{
								engine.trickLevel = 1;
							}else
							{
								engine.trickLevel = 2;
							}
						}
					}
				}			
			}

			fastAecCount = 17;
			engine.audioTrickApplied = true;
			// On every open, trickLevel is derived again from playTrick alone: 0 when playTrick is
			// 0 or less, otherwise 1 or 2 by the same 4000 performance threshold. This replaces
			// whatever the setting block above chose.
			if(engine.playTrick<=0)
			{
				engine.trickLevel = 0;
			}
			else if(engine.playTrick > 0)
			{
				if(engine.getPerformanceIndex(true)<4000)
				{
					engine.trickLevel = 1;
				}else
				{
					engine.trickLevel = 2;
				}
			}

			// Because of the step above, trickLevel is positive exactly when playTrick is
			// positive. Mode 3 therefore resolves to 1 when playTrick is positive and to 0
			// otherwise.
			if(engine.trickMode==3)
			{
				if(engine.playTrick > 0 || engine.trickLevel > 0)
				{
					if(engine.trickLevel==1 || engine.playTrick>0)
					{
						engine.trickMode = 1;
					}else if(engine.trickLevel==2)
					{
						engine.trickMode = 2;
					}else if(engine.playTrick > 0 && engine.trickLevel > 0)
					{
						engine.trickMode = 1;
					}else
					{
						engine.trickMode = 0;
					}
				}else
				{
					engine.trickMode = 0;
				}

			}

			// When the call does not allow the trick, all four trick values are set to zero,
			// overriding everything above.
			if(!engine.isAudioTrickAllowed(call))
			{
				engine.trickMode = 0;
				engine.trickLevel = 0;
				engine.playTrick = 0;
				engine.recordTrick = 0;
			}


			// Example: mode 2 with stereo and eventLow 0 forces channels to 1. This stays in the
			// field for later opens.
			if(mode>1 && channels>1 && eventLow<=0)
			{
				channels = 1;
			}
			
			lastPacketSize = 0;
			avail = 0;
			speedupLevel = 0;
			flushCount = 0;
			lastMissingTime = 0;
			dropAttempts = 0;
			lastReduceTime = 0;

			fastAecCount = 18;
			log(4,"EVENT,opening audio player stage 13");
			
			openStep = 1204;
			
			// Before SDK 5, the older CHANNEL_CONFIGURATION constants are used. Later SDKs use the
			// CHANNEL_OUT masks.
			int channelSetting = AudioFormat.CHANNEL_CONFIGURATION_MONO;
			if(engine.sdkVersion>=5)
			{
				channelSetting = AudioFormat.CHANNEL_OUT_MONO;
				if(channels==2)
				{
					channelSetting = AudioFormat.CHANNEL_OUT_STEREO;
				}
			}else
			{
				channelSetting = AudioFormat.CHANNEL_CONFIGURATION_MONO;
				if(channels==2)
				{
					channelSetting = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
				}
			}		   			
			int minSize = 1200;
			try
			{
				openStep = 1205;			

				fastAecCount = 19;
				// Applying false and then true again makes a speaker-mode change since the last
				// open take effect before the track is built.
				if(lastSpeakerMode!=engine.speakerMode)
				{
					engine.applySpeakerMode(false);
					engine.applySpeakerMode(true);
				}
				
	    		if(engine.cfgSpeakerMode>0)
	    		{
	    			log(5,"EVENT,audiotrick cfg_speakermode set to "+SipCore.intToStr(engine.cfgSpeakerMode));
	    		}

				minSize = AudioTrack.getMinBufferSize((int)sampleRate,channelSetting, AudioFormat.ENCODING_PCM_16BIT);
				log(5,"EVENT,android audio minbuffsize reported as "+SipCore.intToStr(minSize)+" minmin is "+SipCore.intToStr(frameSize*2));
							
				openStep = 1206;			

				// A reported minimum above 20000 bytes and above 30 frames is replaced by 6
				// frames. Example: frameSize 320 gives a limit of 19200, so 25000 becomes 3840.
				if(minSize>20000 && minSize>frameSize*2*30)
				{
					log(5,"EVENT,audiotrick correcting minbuffer "+SipCore.intToStr(minSize));
					minSize = frameSize*2*6;
				}

				this.bufferSize = minSize;

			   	// Buffers above 12000 bytes and above 20 frames shrink to 2 frames. Small buffers
			   	// grow to 2 frames. Example at 8000 Hz: a minimum of 1000 becomes 1280.
			   	if(this.bufferSize>12000 && this.bufferSize > frameSize*2 * 20)
			   	{
		    		this.bufferSize = frameSize*2 * 2;
					log(5,"EVENT,audiotrick player buffsize after minmin1 "+SipCore.intToStr(this.bufferSize));
		    	}
			   	else if(this.bufferSize<3200 && this.bufferSize<frameSize*2*2)
			   	{
		    		this.bufferSize = frameSize*2 * 2;
					log(5,"EVENT,player buffsize after minmin2 "+SipCore.intToStr(this.bufferSize));
		    	}

				// Bounds of 320 to 34000 bytes. Anything larger is set to 6400, not to the upper
				// bound.
				if(this.bufferSize<320)
				{
					this.bufferSize = 320;
				}
				else if(this.bufferSize > 34000)
				{
					this.bufferSize = 6400;
				}

				fastAecCount = 20;
				// Levels 0 and 1 go back to the (possibly corrected) minSize, with level 1 raised
				// to at least 2*frameSize bytes. Level 2 keeps the clamped size, and levels 4, 5
				// and 6 multiply it by 2, 4 and 8.
				switch(qualityLevel)
				{
				    case 0:
				    	this.bufferSize = minSize;
				        break;
				    case 1:
				    	this.bufferSize = minSize;
				    	if(this.bufferSize<frameSize*2)
						{
							this.bufferSize = frameSize*2;
						}
				        break;
				    case 2:
				        break;
				    case 4:
				        this.bufferSize *= 2;
				        break;
				    case 5:
				        this.bufferSize *= 4;
				        break;
				    case 6:
				        this.bufferSize *= 8;
				        break;
				    default:
						// Slow devices get more buffering. Example: index 500 with 640 bytes
						// triples to 1920. Index 1000 with 600 bytes doubles to 1200.
						if(engine.getPerformanceIndex(true)<600 && this.bufferSize<1200)
						{
							if(this.bufferSize < 650)
							{
								this.bufferSize *= 3;
							}else
							{
								this.bufferSize *= 2;
							}
						}else if(engine.getPerformanceIndex(true)<1200 && this.bufferSize<640)
						{
							this.bufferSize *= 2;	
				    	}
				        break;
				}

				// Clamped again after the multipliers. Example: 6400 × 8 = 51200, which becomes
				// 6400.
				if(this.bufferSize < 320)
				{
					this.bufferSize = 320;
				}
				else if(this.bufferSize > 34000)
				{
					this.bufferSize = 6400;
				}

				if(mode>0)
				{
					engine.audioTrickStage = 2;
				}
				
				if(engine.audioBufferLength>=0)
				{
		    		log(5,"EVENT,audiotrick player manual audiobufferlength "+SipCore.intToStr(engine.audioBufferLength));
		    	}
				
				// A manual audioBufferLength replaces the computed size. 0 and 1 work like quality
				// levels 0 and 1, values from 2 to 59 multiply minSize (3 × 1280 = 3840), and
				// values of 60 or more are used as bytes if they are at least minSize. No clamp
				// follows this step.
				if(engine.audioBufferLength>=0)
				{
					if(engine.audioBufferLength==0)
					{
				    	this.bufferSize = minSize;
					}
					else if(engine.audioBufferLength==1)
					{
				    	this.bufferSize = minSize;
				    	if(this.bufferSize<frameSize*2)
						{
							this.bufferSize = frameSize*2;
						}
					}
					else if(engine.audioBufferLength < 60)
					{
			    		this.bufferSize = minSize * engine.audioBufferLength ;
					}
					else if(engine.audioBufferLength >= minSize)
					{
			    		this.bufferSize = engine.audioBufferLength;
					}else
					{
						log(2, "EVENT, invalid audiobuffersize setting");
					}
				}
				
			}catch(Throwable ex)
			{
				engine.reportError(2, "audioplayer.getminbuff", ex);
				// If any sizing step throws, 4096 bytes is used.
				this.bufferSize = 4096;
			}
			
			// openedChannel becomes 1 only after play() succeeds. algOpen records which routing
			// path ran, for the log line below.
			int openedChannel = 0;
			int algOpen = 0;
			// Cleared here. Only the branches that select the in-call mode set it again.
			engine.inCallModeSet = false;
			try
			{	
				openStep = 1207;			

				fastAecCount = 21;
				deviceId = 0;

				if(minGain==-3)
				{
					minGain = audioManager.getMode();
				}
				
				// Example: speakerMode 0 with mode 3 becomes 1 and stays 1 for later opens.
				if(speakerMode==0 && mode==3)
				{
					speakerMode = 1;
				}

				// Modes 2 and 3 force the normal audio mode first. A failure here is reported and
				// the open carries on.
				if(mode>1 && mode<4)
				{
		    		log(5,"EVENT,audiotrick player force normal mode");
		    		modeChanged = true;
	    			engine.audioTrickStage = 3;
					try
					{
		    			audioManager.setMode(AudioManager.MODE_NORMAL);
					}catch(Throwable ex)
					{
						engine.reportError(2, "audioplayer.reset mode", ex);
					}
				}

				// The Bluetooth path chooses its own stream type, switches the mode (through
				// in-call on one device path) back to normal, enables SCO and sets the route to
				// 10, which skips the earpiece and speaker routing below.
				if(useBluetooth())
				{
		    		log(5,"EVENT, audiotrick might use bluetooth");

					deviceId = engine.getStreamType(true);
					
					if(engine.audioRoute == 8 && engine.useSamsungTrick())
					{
						audioManager.setMode(AudioManager.MODE_IN_CALL);
		    			engine.audioTrickStage = 4;
					}
					audioManager.setMode(0);
					
					modeChanged = true;
					bluetooth.setScoEnabled(true);
					engine.audioRoute = 10;

				}
								
				lastBluetoothMode = engine.audioRoute;
				fastAecCount = 22;

				// Only non-Bluetooth routes get here. engine.speakerMode 2 takes the loudspeaker
				// branch and any other value takes the earpiece branch. Inside each branch,
				// this.speakerMode picks the audio-mode algorithm.
				if(engine.audioRoute != 10)
				{
					if(engine.speakerMode != 2)
					{
						try
						{
							deviceId = engine.getStreamType(false);
							switch(speakerMode)
							{
							case 0:
							{
								// With a PSTN call active alongside this one, the audio mode is
								// left as it is.
								if(engine.activeCallCount>1 && engine.isPstnCallActive() )									
								{
									algOpen = 100;
									log(5,"EVENT,audiotrick pstn in call detected");
								}
								else if(engine.useSamsungTrick())
								{
									algOpen = 101;
									modeChanged = true;
									engine.audioTrickStage = 31;
									log(5,"EVENT,audiotrick player set mode samsung");
				    				log(5, "EVENT,player samsung trick");
				    				audioManager.setMode(android.media.AudioManager.MODE_IN_CALL);
				    				audioManager.setMode(0); //MODE_NORMAL
					    			modeChanged = true;
					    			if(engine.cfgSpeakerMode<=0)
									{
										audioManager.setSpeakerphoneOn(false);
									}
				    				if(engine.sdkVersion>=5)
				    				{
				    					if(call!=null && call.audio!=null)
				    					{
				    						call.audio.extraRoute = true; // set extra route mode
				    					}
				    				}
								}else if(engine.sdkVersion>=5 && (engine.sdkVersion>=9 || Build.PRODUCT==null || Build.PRODUCT.toLowerCase(SipCore.locale).indexOf("galaxy s")<0))
								{
									// For one brand on SDK 5 to 7, the normal mode is used with
									// the speaker off.
									if(Build.BRAND.equalsIgnoreCase("samsung") && 
											(5==engine.sdkVersion || 6==engine.sdkVersion || 7==engine.sdkVersion))
									{
										algOpen = 2;
										modeChanged = true;
										log(5,"EVENT,audiotrick player set mode 2");
										audioManager.setMode(0);
										engine.audioTrickStage = 6;
										try
										{
											if(engine.cfgSpeakerMode<=0)
											{
												audioManager.setSpeakerphoneOn(false);
											}
										}catch(Throwable ex)
										{
											engine.reportError(2, "audioplayer.setSpeakerphoneOff a", ex);
										}
									}else if(engine.sdkVersion>=11)
									{
										algOpen = 105;
										log(5,"EVENT,audio player set communication mode1");
										modeChanged = true;
										try
										{
											audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
										}catch(Throwable ex)
										{
											engine.reportError(2, "audioplayer.setSpeakerphoneOff b", ex);
										}
										log(5,"EVENT,audio player set communication mode ready1");
				    					// Throughout this branch, the speakerphone is switched off
				    					// only when cfgSpeakerMode is 0 or less. A positive
				    					// setting leaves it to the override after the switch.
				    					if(engine.cfgSpeakerMode<=0)
{
audioManager.setSpeakerphoneOn(false);
}
									}else if(engine.useInCallMode())
									{
										if(engine.cfgSpeakerMode<=0)
{
audioManager.setSpeakerphoneOn(false);
}
										algOpen = 106;
										log(5,"EVENT,audiotrick player set incall mode");
										try
										{
											audioManager.setMode(AudioManager.MODE_IN_CALL);
											modeChanged = true;
											engine.inCallModeSet = true;
										}catch(Throwable ex)
										{
											engine.reportError(2, "audioplayer.setSpeakerphoneOff b", ex);
										}
									}else
									{
										algOpen = 107;
										log(5,"EVENT,audio player set normal mode");
										try
										{
											audioManager.setMode(AudioManager.MODE_NORMAL);
											modeChanged = true;
											engine.inCallModeSet = true;
										}catch(Throwable ex)
										{
											engine.reportError(2, "audioplayer.setSpeakerphoneOff b", ex);
										}
				    					if(engine.cfgSpeakerMode<=0)
{
audioManager.setSpeakerphoneOn(false);
}
									}
								}else{
									algOpen = 1;
									modeChanged = true;
									log(5,"EVENT,audiotrick player set mode 1");
									audioManager.setMode(AudioManager.MODE_IN_CALL);
									engine.inCallModeSet = true;
									modeChanged = true;
									engine.audioTrickStage = 5;
								}
								break;
							}
							case 1:
							{
								algOpen = 4;
								log(5,"EVENT,audiotrick player set mode 997");
								if(engine.cfgSpeakerMode<=0)
{
audioManager.setSpeakerphoneOn(false);
}
								break;
							}
							case 2:
								algOpen = 5;
								modeChanged = true;
								log(5,"EVENT,audiotrick player set mode 3");
								audioManager.setMode(AudioManager.MODE_IN_CALL);
								engine.inCallModeSet = true;
								modeChanged = true;
								if(engine.cfgSpeakerMode<=0)
{
audioManager.setSpeakerphoneOn(false);
}
								break;
							case 3:
							{
								algOpen = 6;
								if(engine.sdkVersion>=11)
								{
									log(5,"EVENT,audiotrick player set mode 4 (voip mode)");
									modeChanged = true;
									audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
								}else
								{
									audioManager.setMode(0);
								}
								if(engine.cfgSpeakerMode<=0)
{
audioManager.setSpeakerphoneOn(false);
}
								break;
							}
							case 4:
							{
								if(bluetoothScoOn)
								{
									try
									{
										algOpen = 7;
										bluetoothScoOn = false;
										audioManager.setBluetoothScoOn(false);
										modeChanged = true;
										log(5, "EVENT,audiotrick player set mode 5 (Bluetooth mode)");
										audioManager.setMode(AudioManager.MODE_NORMAL);
									}catch(Throwable ex)
									{
										engine.reportError(2, "audioplayer.setSpeakerphoneOff c", ex);
									}									
								}else
								{
									algOpen = 8;
									if(engine.cfgSpeakerMode<=0)
{
audioManager.setSpeakerphoneOn(false);
}
								}
								break;
							}
							case 5:
							{
								algOpen = 108;
								modeChanged = true;
								log(5, "EVENT,audiotrick player set mode 554");
								audioManager.setMode(AudioManager.MODE_NORMAL);
								if(engine.cfgSpeakerMode<=0)
{
audioManager.setSpeakerphoneOn(false);
}
								break;
							}
							case 6:
							{
								algOpen = 110;
								log(5, "EVENT,audiotrick mode only");
								audioManager.setMode(AudioManager.MODE_NORMAL);
								break;
							}
							case 7:
							{
								algOpen = 110;
								log(5, "EVENT,audiotrick no player set");							

								break;
							}
							}
							
				    		// After any case, cfgSpeakerMode above 1 switches the speakerphone
				    		// off. A value of 1 only logs.
				    		if(engine.cfgSpeakerMode>1)
				    		{
								audioManager.setSpeakerphoneOn(false);
				    			log(5,"EVENT,audiotrick speaker always");
				    		}else if(engine.cfgSpeakerMode==1)
				    		{
				    			log(5,"EVENT,audiotrick speaker never");
				    		}							
						}catch(Throwable ex)
						{
							// A failure anywhere in routing is reported, and the track is still
							// built with whatever deviceId was set.
							engine.reportError(2, "audioplayer.setSpeakerphoneOff", ex);
						}
					}else if(engine.speakerMode == 2)
					{					
						try
						{
							// The loudspeaker branch uses the speaker stream type unless case 4
							// sets it to 0 for SCO.
							deviceId = engine.getSpeakerStreamType();

							log(5,"EVENT,set to speakerphone "+SipCore.intToStr(deviceId));
							switch(speakerMode)
							{
							case 0:
							{
								if(engine.sdkVersion>=5 && (engine.sdkVersion>=9 || Build.PRODUCT==null || Build.PRODUCT.toLowerCase(SipCore.locale).indexOf("galaxy s")<0))
								{
									if(Build.BRAND.equalsIgnoreCase("samsung") && 
											(5==engine.sdkVersion || 6==engine.sdkVersion || 7==engine.sdkVersion))
									{
										
										algOpen = 12;
										modeChanged = true;
										log(5,"EVENT,audiotrick player set mode 7");
										try
										{
											audioManager.setMode(AudioManager.MODE_IN_CALL);
											engine.inCallModeSet = true;
										}catch(Throwable ex)
										{
											engine.reportError(2, "audioplayer.hgrweqgtwag a", ex);
										}
										if(engine.cfgSpeakerMode<=0)
{
audioManager.setSpeakerphoneOn(true);
}
									}else if(engine.sdkVersion>=11)
									{
										algOpen = 201;
										modeChanged = true;
										log(5,"EVENT,audiotrick player set mode 8 (speakerphone no trick)");
										try
										{
											audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
										}catch(Throwable ex)
										{
											engine.reportError(2, "audioplayer.setSpeakerphoneOn b", ex);
										}										
										audioManager.setSpeakerphoneOn(true);
										// If the speaker did not turn on in communication mode,
										// the code switches to normal mode and tries again once.
										if(!audioManager.isSpeakerphoneOn())
										{
											log(5,"EVENT,audiotrick player set mode 88 (speakerphone set again)");
											try
											{
												audioManager.setMode(AudioManager.MODE_NORMAL);
											}catch(Throwable ex2)
											{}
											audioManager.setSpeakerphoneOn(true);
										}
									}else
									{
										log(5,"EVENT,audiotrick player set mode 8");
										// With in-call mode the speaker is turned on before the
										// mode change, otherwise after it, so it is set exactly
										// once in this path.
										if(engine.useInCallMode())
										{
											audioManager.setSpeakerphoneOn(true);
										}
	
										algOpen = 202;
										modeChanged = true;
										try
										{
											audioManager.setMode(AudioManager.MODE_NORMAL);
						    				modeChanged = true;
										}catch(Throwable ex)
										{
											engine.reportError(2, "audioplayer.setSpeakerphoneOff bbbb", ex);
										}
										if(!engine.useInCallMode())
{
audioManager.setSpeakerphoneOn(true);
}
									}
								}else{
									algOpen = 11;
									modeChanged = true;
									log(5,"EVENT,audiotrick player set mode 6");
									audioManager.setMode(AudioManager.MODE_NORMAL);
									if(engine.cfgSpeakerMode<=0)
{
audioManager.setSpeakerphoneOn(true);
}
								}
								break;
							}
							case 1:
							{
								algOpen = 14;
								log(5,"EVENT,audiotrick player set mode 9998");
								if(engine.cfgSpeakerMode<=0)
{
audioManager.setSpeakerphoneOn(true);
}
								break;
							}
							case 2:
								algOpen = 15;
								modeChanged = true;
								log(5,"EVENT,audiotrick player set mode 9");
								audioManager.setMode(AudioManager.MODE_NORMAL);
								if(engine.cfgSpeakerMode<=0)
{
audioManager.setSpeakerphoneOn(true);
}
								break;
							case 3:
							{
								algOpen = 16;
								if(engine.sdkVersion>=11)
								{
									log(5,"EVENT,audiotrick player set mode 10");
									modeChanged = true;
									audioManager.setMode(AudioManager.MODE_NORMAL);
								}
								if(engine.cfgSpeakerMode<=0)
{
audioManager.setSpeakerphoneOn(true);
}
								break;
							}
							case 4:
							{
								try
								{
									algOpen = 17;
									// On SDK 8 or later, SCO is turned on and the stream is set to
									// 0. bluetoothScoOn then stops the speakerphone from being
									// enabled below.
									if(engine.sdkVersion>=8)
									{
										modeChanged = true;
										log(5,"EVENT,audiotrick player set mode 11");
										audioManager.setMode(AudioManager.MODE_IN_CALL);
										engine.inCallModeSet = true;
										bluetoothScoOn = true;

										deviceId = 0;

										audioManager.setBluetoothScoOn(true);													
									}
				    			}catch(Throwable ex)
								{
									engine.reportError(2, "audioplayer.setSpeakerphoneOff b", ex);
								}
				    			if(!bluetoothScoOn && engine.cfgSpeakerMode<=0)
{
audioManager.setSpeakerphoneOn(true);
}
								break;
							}
							case 5:
								algOpen = 203;
								log(5,"EVENT,audiotrick player set mode 556");
								if(engine.cfgSpeakerMode<=0)
{
audioManager.setSpeakerphoneOn(true);
}
								break;
							case 6:
							{
								algOpen = 204;
								log(5, "EVENT,audiotrick no player set222");									

								break;
							}
							case 7:
							{
								algOpen = 205;
								log(5, "EVENT,audiotrick no player set2");									
		
								break;
							}
							}
							
							// cfgSpeakerMode above 1 forces the speakerphone on here, after the
							// switch.
							if(engine.cfgSpeakerMode>1)
							{
								audioManager.setSpeakerphoneOn(true);
							}

						}catch(Throwable ex)
						{
							engine.reportError(2, "audioplayer.setSpeakerphone", ex);
						}
					}

				}


				log(5,"EVENT, opening autio player progress 100");
				fastAecCount = 23;

				// Stored so the next open can detect a speaker-mode change at the applySpeakerMode
				// step.
				lastSpeakerMode = engine.speakerMode;
				if(engine.useAudioFocus())
				{
					try
					{
						log(5, "EVENT, opening autio player progress solo");

						// The focus strategy is one shared instance, created the first time and
						// chosen by API level (26 or later, 8 or later, else the stream-solo
						// variant). setup runs only when this player first takes it, but acquire
						// runs on every open with the current stream.
						if(audioFocus==null)
						{
							if (AudioFocusStrategy.instance == null)
							{
								if(SipCore.apiLevel()>=26)
								{
									AudioFocusStrategy.instance = new AndroidAudioFocus();
								}
								else if(SipCore.apiLevel()>=8)
								{
									AudioFocusStrategy.instance = new MediaButtonAudioFocus();
								}
								else
								{
									AudioFocusStrategy.instance = new StreamSoloAudioFocus();
								}
							}
							audioFocus=AudioFocusStrategy.instance;
							if(audioFocus!=null)
							{
								audioFocus.setup(engine, audioManager);
							}else
							{
								log(4, "WARNING, cannot create audioFocusWrapper");
							}
						}

						if(audioFocus !=null)
						{
							audioFocus.acquire(deviceId);
						}
		    		}catch(Throwable ex)
					{
						engine.reportError(2, "audioplayer.setfocus", ex);
					}
				}

				fastAecCount = 24;

				log(3,"EVENT,audioplayer opening with buffer "+SipCore.intToStr(minSize)+" "+SipCore.intToStr(this.bufferSize)+", speakermode "+SipCore.intToStr(engine.speakerMode)+" "
						+SipCore.intToStr(deviceId)+" "+SipCore.intToStr(audioManager.getMode())+", aalg "+SipCore.intToStr(algOpen)
						+", native samplerate is "+SipCore.intToStr(AudioTrack.getNativeOutputSampleRate(deviceId)));


				// From SDK 21, when mode is 0 or less, the track is built from attributes and
				// format. Loudspeaker routing adds the audibility-enforced flag, and SDK 26
				// requests low latency. Other cases use the legacy stream-type constructor.
				if(engine.sdkVersion>=21 && mode<=0)
				{
					int cc = AudioFormat.CHANNEL_OUT_MONO;
					if(channels==2)
					{
						cc = AudioFormat.CHANNEL_OUT_STEREO;
					}
					AudioFormat format = new AudioFormat.Builder().setEncoding(android.media.AudioFormat.ENCODING_PCM_16BIT).setSampleRate((int)sampleRate).setChannelMask(cc).build();
					AudioAttributes attr;
					if(engine.speakerMode == 2)
					{
						attr = new AudioAttributes.Builder().setLegacyStreamType(deviceId).setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED).build();
					}else
					{
						attr = new AudioAttributes.Builder().setLegacyStreamType(deviceId).setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();						
					}
					int bufsize = this.bufferSize;
					if(engine.sdkVersion>=26)
					{
						audioTrack = new AudioTrack.Builder().setAudioAttributes(attr).setAudioFormat(format).setBufferSizeInBytes(bufsize).setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY).build();
					}else
					{
						audioTrack = new AudioTrack(attr, format, bufsize, AudioTrack.MODE_STREAM, 0);
					}
				}else
				{
					audioTrack = new AudioTrack(deviceId, (int)sampleRate, channelSetting, AudioFormat.ENCODING_PCM_16BIT, this.bufferSize, AudioTrack.MODE_STREAM);
				}
					
				fastAecCount = 25;

				// The track counts as opened only after play() returns without throwing.
				if(audioTrack!=null)
				{
					fastAecCount = 26;
					audioTrack.play();

					openedChannel = 1;
					fastAecCount = 27;
				}

			}catch(Throwable ex)
			{
				engine.logError(2, "audioplayer.OpendefaultX ("+SipCore.intToStr(openStep)+")", ex);
				// The first open failure clears restartOnError. It is never set back to true in
				// this method.
				if(restartOnError){
					restartOnError = false;
				}
			}
			
			// A failure without a device change flags an engine audio error, setting code 56 only
			// if no code is set yet. With mode 3 it also stops the ring.
			if(openedChannel==0 && !deviceChanged)
			{
				fastAecCount = 28;
				engine.audioError = true;
				if(engine.audioErrorCode<=0) {
					engine.audioErrorCode = 56;
				}
				if(mode==3)
				{
					stopRing(true, 1411);
				}
			}

			// A failure above 9000 Hz records the fallback markers (rate 8000, channels -31, rate
			// state 3) only while there is no call or the call status is below 15. It then closes
			// and returns false.
			if(openedChannel==0 && sampleRate>9000)
			{
				log(2,"ERROR,cannot open audio player device with high sample rate");
		        if(call==null || call.status < 15)
		        {
					sampleRate = 8000;
					channelCount = -31;
					engine.playerChannels = -31;
					engine.playerRateState = 3;
		        }
				closeLineForLevel(mode);
				return false;
			}

			openStep = 7;
			if(openedChannel==0)
			{
	    		if(call==null || call.status < 15)
				{
					log(2,"ERROR,cannot open audio player device");
				}
				closeLineForLevel(mode);
				return false;
			}

			// A successful wideband open with mode 0 or less sets the engine rate state to 102.
			if(sampleRate>8100 && mode<=0)
			{
				engine.playerRateState = 102;
			}

			// Example: stream 0 at 16000 Hz gives 16000 plus the channel constant.
			deviceHashCode = deviceId*100+((int)sampleRate)+channelSetting;
			// Set only now, so the reuse shortcut at the next open sees a track that really plays.
			running = true;

			openStep = 8;

			openedDeviceName = currentDevice;

			abruption += 3;

			log(3,"EVENT,audioplayer opened successfully.");

            try
            {
				// The volume is only ever raised. Example: max 15 and old 4 is below 5, so it goes
				// to 12. Old 6 is below 7, so it goes to 11. Old 8 is left as it is.
				if(playerVolume>1.01)
				{
					int max = audioManager.getStreamMaxVolume(deviceId);
					int old = audioManager.getStreamVolume(deviceId);
					int vol = 0;

					if(max>0 && old<(max/3))
					{
						vol = (int)((float)max*0.85);
					}else
					if(max>0 && old<(max/2))
					{
						vol = (int)((float)max*0.75);
					}

					if(vol>0 && vol>old)
					{
						log(3,"EVENT,audioplayer set volume to: "+SipCore.intToStr(vol)+", old: "+SipCore.intToStr(old)+", max: "+SipCore.intToStr(max)+", volumeout_cfg: "+SipCore.numToStr(playerVolume)+", stream: "+SipCore.intToStr(deviceId));
					
						audioManager.setStreamVolume(deviceId, vol ,0);
					}
				}
            }catch(Throwable ex)
			{
				engine.logError(2,"audioplayer.MightuseBluetooth",ex);
			}

			
			// The beep plays when the one-shot beepOnConnect is set, when beepMode is 4, or when
			// the beepMode matches the call direction (1 and 2 need direction 0, with 1 also
			// needing status below 15 and beepAllowed; 3 needs direction 1). A suppressed beep
			// never plays.
			if((engine.beepOnConnect || engine.beepMode==4 ||
					engine.beepMode==1 && call!=null && call.status < 15 && call.beepAllowed && call.direction==0 ||
					engine.beepMode==2 && call!=null && call.direction==0 || 
					engine.beepMode==3 && call!=null && call.direction==1) && !engine.isBeepSuppressed())
			{
	            try
	            {
					// Cleared before the tones, so the one-shot flag is used up even if tone
					// creation throws.
					engine.beepOnConnect = false;
					if(engine.logLevel>=5)
					{
						log(5,"EVENT, beep on connect da "+SipCore.intToStr(engine.beepMode));
					}
					
					// Two 150 ms beeps are started, one on the notification stream and one on the
					// player's stream, so at least one is heard whichever way the routing went.
					final ToneGenerator tn = new ToneGenerator(android.media.AudioManager.STREAM_NOTIFICATION, 100);
					tn.startTone(ToneGenerator.TONE_PROP_BEEP,150);

					final ToneGenerator tn2 = new ToneGenerator(deviceId, 100);
					tn2.startTone(ToneGenerator.TONE_PROP_BEEP,150);
					// Both generators are released once the beep has finished.
					new Thread() { public void run() { SipCore.sleepMs(300); try { tn.release(); } catch (Throwable e) {} try { tn2.release(); } catch (Throwable e) {} } }.start();

	            }catch(Throwable ex)
				{
					engine.logError(3,"audioplayer.playbeep ("+SipCore.intToStr(openStep)+")",ex);
				}
			}
				
			fastAecCount = 29;
			// A successful open resets errorCount. closingFlag is set true again, as it was at the
			// counter reset.
			errorCount = 0;
			closingFlag = true;
			return true;    
		}
		catch(Throwable ex)
		{
			// Any unexpected exception logs the stage reached and tries closeLineForLevel. Errors
			// from that close are swallowed so the method still returns false.
			engine.logError(1,"audioplayer.Open ("+SipCore.intToStr(openStep)+")",ex);
			try
			{
				closeLineForLevel(mode);
			}catch(Throwable ex2)
			{}
			return false;
		}
	}

/*
 * Runs audio playback for received call audio. Voice frames arrive through playFrame. When each
 * call has its own audio mode, canSwitchToEp and switchToEp decide which single call owns the
 * speaker. enqueueFrame then either hands frames to a lazily started AudioQueue or plays them
 * directly. terminatePlayback and closePlayer release the queues, codecs, audio mode, focus and
 * speaker route. terminatePlayback also folds this session's underrun and drop counters into
 * jitter history saved on the engine. computeJitterTrend reads that history back at the start of
 * the next session, and getTargetDelay turns the trend into a buffer depth.
 */

    public final String getDeviceName()
    {
        try
        {
            // Fills currentDevice2 from currentDevice, then from the engine's device name. On
            // success, though, the method returns "A_<device type>_<deviceId>"; currentDevice2 is
            // only returned if building that string throws.
            if (currentDevice2.length() <= 0)
                currentDevice2 = currentDevice;
            if (currentDevice2.length() <= 0)
                currentDevice2 = engine.audioDeviceName;
            return "A_" + SipCore.intToStr(engine.audioDeviceType) + "_" + SipCore.intToStr(deviceId);
        } catch (Throwable e)
        {
            engine.reportError(2, "audioplayer.GetOpenedDeviceName", e);
        }
        return currentDevice2;
    }

    public final void forceStop()
    {
        log(5,"EVENT,audioplayer terminate forced");
        stopped = true;
        closePlayer();
        if (bluetooth != null)
        {
            bluetooth.unregisterReceiver();
            bluetooth.clearListener();
            bluetooth = null;
        }
        stopped = true;
    }

    public final void terminatePlayback(CallSession endpoint)
    {
	    int level  = 0;
	    // level records how far the method got, so the error report names the failing step.
	    try
	    {
	        level = 1;
	    	log(5, "EVENT,terminate audio playback" );
	
	        eventLow = 0;

	        deviceChanged = false;
	        closingFlag = true;
	        // Remembers the engine's current device name so a later switchToEp compares against
	        // it.
	        currentDevice = engine.audioDeviceName;
	        if (queue != null)
	        {
                // A failing queue shutdown is ignored so the remaining teardown still runs.
                try
                {
                    queue.shutdown();
                } catch (Throwable e)
                {
                }
                queue = null;
	        }
	        if (queue2 != null)
	        {
                try
                {
                    queue2.shutdown();
                } catch (Throwable e)
                {
                }
                queue2 = null; 
	        }

	        level = 2;
	        // per endpoint audio modes: the player stays open while it is still in use
	        if (engine.multiCallAudioMode == 2 || engine.multiCallAudioMode > 3)
	        {
	            if (call == endpoint && endpoint != null)
	            {
	                log(5, "EVENT,terminate audio playback for ep " + endpoint.id);
	                call = null;
	            }

	            level = 3;
	            // release the engine's references to this player
	            if ((engine.multiCallAudioMode == 2 || engine.multiCallAudioMode > 3) && this == engine.audioPlayer1)
	            {
	                engine.audioPlayer1 = null;
	                needClose = true;
	            }
	            if ((engine.multiCallAudioMode == 2 || engine.multiCallAudioMode > 3) && this == engine.audioPlayer2)
	            {
	                engine.audioPlayer2 = null;
	                needClose = true;
	            }
	            if ((engine.multiCallAudioMode == 2 || engine.multiCallAudioMode > 3) && this == engine.audioPlayer3)
	            {
	                engine.audioPlayer3 = null;
	                needClose = true;
	            }
	            if ((engine.multiCallAudioMode == 2 || engine.multiCallAudioMode > 3) && this == engine.audioPlayer4)
	            {
	                engine.audioPlayer4 = null;
	                needClose = true;
	            }

	            level = 4;
	            // Without any reason to close, the player stays open for the other calls, and the
	            // jitter history below is not updated.
	            if (!needClose && !fallbackActive && !stopped && !running && !engine.isClosing && !engine.isStopping)
	            {
	            	log(5, "EVENT,not closing audio play on terminate b");
	            	return;
	            }
	        }

	        level = 5;
	        // stopped is raised before closing so other paths see the player as finished.
	        stopped = true;
	        closePlayer();

	        closingFlag = true;
	        stopped = true;

	        level = 6;
	        // History is only updated for sessions longer than 25 seconds, so short calls do not
	        // skew it.
	        if (SipCore.now() - statsStartTime > 25000)
	        {

	            level = 7;
	            int devicehash = deviceHashCode;
	            int devicehash2 = deviceHashCode;
	            // A different device hash resets both histories to 0, so statistics from the
	            // previous device do not carry over.
	            if (devicehash != engine.audioDeviceHash)
	            { 
	                engine.jitterAllHistory = 0;
	                engine.jitterStartHistory = 0;
	            }
	            engine.audioDeviceHash = devicehash;
	            engine.audioDeviceHash2 = devicehash2;

	            level = 8;
	            // Rewards a buffer that mostly underran. For example, 12 prebuffer events and 2
	            // drops pass all four tests, so a negative value is first cleared and then raised
	            // by 2.
	            if (prebufferEvents > 10 && dropEvents < 4 && prebufferEvents > dropEvents * 5 &&  computeJitterTrend() >= 0)
	            {
	                if (engine.jitterAllHistory < 0) engine.jitterAllHistory = 0;
	                engine.jitterAllHistory += 2;
	            } 
	            else if (dropEvents > 14 && prebufferEvents < 6 && dropEvents > (prebufferEvents-2)*10 && computeJitterTrend() <= 0)
	            {
	                if (engine.jitterAllHistory > 0) engine.jitterAllHistory = 0;
	                engine.jitterAllHistory -= 2;
	            }
	            else if ( engine.jitterAllHistory > 0 )
	                engine.jitterAllHistory--;
	            else if ( engine.jitterAllHistory < 0 )
	                engine.jitterAllHistory++;

	            level = 9;
	            // Traced: a start history of 5 becomes 7, while -3 becomes 0 and then 2.
	            if (lastUnderrun > 6 && dropRecent <= 0 && lastUnderrun>dropRecent*3 && computeJitterTrend() >= 0)
	            {
	                if (engine.jitterStartHistory < 0) engine.jitterStartHistory = 0;
	                engine.jitterStartHistory += 2;
	            } 
	            else if (dropRecent > 7 && lastUnderrun < 3 && dropRecent > (lastUnderrun-2)*6 && computeJitterTrend() <= 0)
	            {
	                // Traced: 3 becomes 0 and then -2, while -5 becomes -7.
	                if (engine.jitterStartHistory > 0) engine.jitterStartHistory = 0;
	                engine.jitterStartHistory -= 2;
	            }
	            else if ( engine.jitterStartHistory > 0 )
	            	engine.jitterStartHistory--;
	            else if ( engine.jitterStartHistory < 0 )
	            	engine.jitterStartHistory++;

	            // Clamps the histories. jitterAllHistory below -18 becomes -18 and above 24
	            // becomes 18, so values from 19 to 24 pass unchanged.
	            if(engine.jitterAllHistory < -18)
	            	engine.jitterAllHistory = -18;
	            else if(engine.jitterAllHistory> 24)
	            	engine.jitterAllHistory = 18;
	            if(engine.jitterStartHistory < -18)
	            	engine.jitterStartHistory = -18;
	            else if(engine.jitterStartHistory> 18)
	            	engine.jitterStartHistory = 18;

	            level = 10;
	            // Persisted so the next session's computeJitterTrend can trust them during its
	            // first 3 to 7 seconds.
	            engine.saveIntSetting("stat_jitter_start", engine.jitterStartHistory);
	            engine.saveIntSetting("stat_jitter_all", engine.jitterAllHistory);
	            engine.saveIntSetting("audiodevicehash", engine.audioDeviceHash);
	            engine.saveIntSetting("audiodevicehash2", engine.audioDeviceHash2);

	            level = 12;
	            log(5, "EVENT,audio jitter history: start: " + SipCore.intToStr(engine.jitterStartHistory) + ", all: " + SipCore.intToStr(engine.jitterAllHistory) + " device: "+SipCore.intToStr(engine.audioDeviceHash));
	        }

	        level = 11;
	        // Marks the call handler's activity at the time playback ended.
	        if ( callHandler != null)
	            callHandler.lastActivity2 = SipCore.now();

	        if (bluetooth != null)
	        {
	            // The route controller is deactivated only when audioRouteSetting is 10, but
	            // it is always stopped and released.
	            if(engine.audioRouteSetting == 10)
	                bluetooth.setScoEnabled(false);
	            bluetooth.unregisterReceiver();
	            bluetooth.clearListener();
	            bluetooth = null;
	        }
	    }
	    catch (Throwable e)
	    {
	        engine.reportError(3, "audioplayer.TerminateX ("  + SipCore.intToStr(level) + ")", e);
	    }
    }

    // target play buffer depth, clamped to 0..17
    private int getTargetDelay()
    {
        int result;
        // Example with qualityLevel 3 and maxDelay 10: a positive trend gives 9, which is raised
        // to 10 because 9 < 10 and 9 < 12. A negative trend caps 10 at 6, and a zero trend gives
        // 6.
        if (computeJitterTrend() > 0)
        {
            result = 3 * qualityLevel;
            if (result < 3)
                result = 3;
            if (result < maxDelay && result < qualityLevel * 4)
                result = maxDelay;
        } 
        else if (computeJitterTrend() < 0)
        {
            result = maxDelay;
            if (result > 2 * qualityLevel)
                result = qualityLevel * 2;
        } 
        else
        {
            result = 2 * qualityLevel;
            if (result < 2)
                result = 2;
        }

        // Whatever branch ran, the depth ends up between 0 and 17.
        if (result < 0)
            result = 0;
        else if (result > 17)
            result = 17;

        return result;
    }

    // positive: grow the jitter buffer, negative: shrink it; the result is cached for 3 seconds
    private int computeJitterTrend()
    {
    	int targetResult = cachedDecision;

        // Recomputes when nothing is cached yet or 3 seconds have passed; decisionTime is stamped
        // first, so later calls in the window reuse the cache.
        if (cachedDecision == 100 || decisionTime == 0 || SipCore.now() - decisionTime >= 3000)
        {
            decisionTime = SipCore.now();
            long PlayDiff = SipCore.now() - statsStartTime;

            // During the first 3 seconds there are too few events, so only the device's saved
            // start history decides, using a threshold of ±4.
            if (PlayDiff < 3000)
            {
                // for the first 3 seconds trust the history value if any
                if (engine.jitterStartHistory > 4)
                	targetResult = 1;
                else if (engine.jitterStartHistory < -4)
                	targetResult = -1;
                else
                	targetResult = 0;
            } 
            else
            {
                // Subtracts one prebuffer event and one marker event, floored at 0, so a single
                // event counts as zero.
                int prebufferEvents1 = prebufferEvents-1;
                if (prebufferEvents1 < 0) prebufferEvents1 = 0;
                int marker1 = markerEvents-1;
                if (marker1< 0) marker1 = 0;

                // Rates per minute. For example, 3 drops over a PlayDiff of 30000 ms gives
                // 3*60000/30000 = 6.
                long met1 = (dropEvents * 60000) / PlayDiff; // drop events per minute
                long met2 = (prebufferEvents1 * 60000) / PlayDiff; // prebufferEvents per minute
                long met3 = (jitterDepth * 60000) / PlayDiff;
                long met4 = (dataCount * 60000) / PlayDiff;
                long met5 = (marker1 * 60000) / PlayDiff; // marker events per minute

                // subtract the marker events from the other metrics
                long Met2sum = met2 - met5;
                long Met4sum = met4 - met5;
                long Met3sum = met3 - met5 * 5; 

                if (Met2sum < 0) Met2sum = 0;
                if (Met3sum < 0) Met3sum = 0;

                int math = 0;
                // Drop rate score: 3 to 19 per minute gives -2, 1 to 2 or 20 to 699 gives -1, none
                // gives +1, and 700 or more gives 0.
                if (met1 > 2 && met1 < 20) math -= 2;
                else if (met1 > 0 && met1 < 700) math--;
                else if (met1 <= 0) math++;

                // Prebuffer rate score: 3 to 9 gives +2, 1 to 2 or 10 to 19 gives +1. None at all,
                // with no markers and no data events, gives -1.
                if (Met2sum > 2 && Met2sum < 10) math += 2;
                else if (Met2sum > 0 && Met2sum < 20) math+=1;
                else if (Met2sum <= 0 && met5 < 1 && Met4sum < 1) math--;

                // The jitter depth rate scores similarly. The -2 penalty for zero applies only
                // when adaptive jitter is on.
                if (Met3sum > 6 && Met3sum < 30) math += 2;
                else if (Met3sum > 2 && Met3sum < 300) math += 1;
                else if (Met3sum <= 0 && engine.adaptiveJitter && met5 < 1 && Met4sum < 1) math -= 2;

                if (Met4sum > 0) math++;

                // many marker events per minute => larger buffer is not increased further
                if (math > 0 && met5 > 6)
                {
                    math-=2;
                    if (math < 0) 
                        math = 0;
                } 
                else if (math > 0 && met5 > 3) 
                    math--;

                if ( PlayDiff < 7000 ) // first 7 seconds using device history values
                {
                    if (engine.jitterStartHistory > 4) 
                        math ++;
                    else if (engine.jitterStartHistory < -4) 
                        math--;
                }

                // With the default channelStep of 1, this always subtracts 1.
                if ( channelStep < 2 ) 
                    math--;
                else if ( channelStep > 3 ) 
                    math++;

                // Trace: 60 s with no drops (+1), 5 prebuffers giving rate 4 (+2), jitterDepth 10
                // giving rate 10 (+2) and channelStep 1 (-1) scores 4. Without adaptive jitter, a
                // drop rate of 3 to 9 forces -1, and that -1 is not cached.
                if (!engine.adaptiveJitter && met1 > 2 && met1 < 10)
                    targetResult = -1;
                else
                {
                	targetResult = math;
                	cachedDecision = targetResult;
                }
            }
        }
        else
        	targetResult = cachedDecision;


        return targetResult;
    }

    private boolean closePlayer()
    {
        try
        {
            log(5, "EVENT,audioplayer close");

            // After closing, currentDevice is empty until terminatePlayback or switchToEp sets it
            // again.
            currentDevice = "";

            // Queued packets are discarded before the line is closed and the codecs are destroyed.
            if (queue != null)
            {
                queue.clearAll(5);
            }
            if (queue2 != null)
            {
                queue2.clearAll(6);
            }

            stopSpeedup(13);
	    closeLineAsync();

            // Each codec is destroyed and its field nulled, so a second close skips it.
            if (bandCodecPrimary != null)
            {
                bandCodecPrimary.destroy();
                bandCodecPrimary = null;
            }
            if (bandCodecSecondary != null)
            {
                bandCodecSecondary.destroy();
                bandCodecSecondary = null;
            }

            if (bandCodec48 != null)
            {
                bandCodec48.destroy();
                bandCodec48 = null;
            }
            if (bandCodec24 != null)
            {
                bandCodec24.destroy();
                bandCodec24 = null;
            }


            try
            {
                // With no AudioManager, no mode or route was changed. The method returns early and
                // skips the statistics log and reset.
                if (audioManager == null)
                {
                    minGain = -3;
                    return true;
                }

                // Restores the mode only if this player changed it, a mode was recorded, and the
                // current mode differs.
                if (modeChanged)
                {
                    if (minGain != -3)
                    {
                        if (audioManager.getMode() != minGain)
                        {
                            log(5, "EVENT,audiotrick player reset mode to " + SipCore.intToStr(minGain) + " on close");
                            audioManager.setMode(minGain);
                        }
                    }
                }

                if (audioFocus != null)
                {
                    audioFocus.release();
                }

                // -----------------------------------------------------------------------------------------------------------------------
                // --- SPEAKER POS INPUT/OUTPUT ROUTE CONTROL - START
                // restore speaker routing
                if (engine.audioDeviceType == 2 && minGain != -3)
                {
                    if (engine.speakerSetting != 1)
                    {
                    	log(5, "EVENT,audio player remove speaker mode on close");
                        switch (speakerMode)
                        {
                            case 0:

                                // Very old SDKs, and "galaxy s" products below SDK 9, leave the
                                // speakerphone untouched.
                                if (engine.sdkVersion < 5 || (engine.sdkVersion < 9 && Build.PRODUCT != null && Build.PRODUCT.toLowerCase(SipCore.locale).indexOf("galaxy s") >= 0))
                                {
                                }
                                else if (Build.BRAND.equalsIgnoreCase("samsung") && (5 == engine.sdkVersion || 6 == engine.sdkVersion || 7 == engine.sdkVersion))
                                { // Samsung on API level 5 to 7
                                    // On these Samsung API levels the call is wrapped so a failure
                                    // is logged and does not abort the close.
                                    try
                                    {
                                        audioManager.setSpeakerphoneOn(false);
                                    } catch (Throwable e)
                                    {
                                        engine.logError(2, "audioplayer.setSpeakerphoneOff a", e);
                                    }
                                } else
                                {
                                    if (engine.sdkVersion >= 11)
                                    {
                                        log(5, "EVENT,audio player set communication mode2");

                                    }
                                    audioManager.setSpeakerphoneOn(false);
                                    log(5, "EVENT,audio player set communication mode ready2");
                                }
                                break;
                            case 1:
                                audioManager.setSpeakerphoneOn(false);
                                break;
                            case 2:
                                audioManager.setSpeakerphoneOn(false);
                                break;
                            case 3:
                                audioManager.setSpeakerphoneOn(false);
                                break;
                            case 4:
                                // Turns off SCO if this player had it on; otherwise turns off the
                                // speakerphone.
                                if (bluetoothScoOn)
                                {
                                    try
                                    { // turn off bluetooth mode
                                        bluetoothScoOn = false;
                                        audioManager.setBluetoothScoOn(false);
                                    } catch (Throwable e)
                                    {
                                        engine.logError(2, "audioplayer.setSpeakerphoneOff c", e);
                                    }
                                } else
                                {
                                    audioManager.setSpeakerphoneOn(false);
                                }
                                break;
                            case 5:
                                audioManager.setSpeakerphoneOn(false);
                                break;
                        }
                    }
                }
                // --- SPEAKER POS INPUT/OUTPUT ROUTE CONTROL - END
                // -----------------------------------------------------------------------------------------------------------------------

            } catch (Throwable e)
            {
                engine.reportError(3, "audioplayer.CloseInner", e);
            }

            // Reached even if the restore above threw, so the next open starts from the -3
            // sentinel.
            minGain = -3;

            if (engine.logLevel >= 5)
            {
                // The > 0 checks keep the averages from dividing by zero. Delay is averaged per
                // sample, and line and write times per packet.
                if (totalPackets > 0 && totalSamples > 0)
                {
                    log(5, "EVENT, average audio write time was " + SipCore.longToStr(totalDelay / totalSamples) + " " + SipCore.longToStr(totalLineTime / totalPackets) + " " + SipCore.longToStr(totalWriteTime / totalPackets) + " msec (" + SipCore.longToStr(totalWriteTime) + " msec for " + SipCore.longToStr(totalPackets) + " packets)");
                } else
                {
                    log(5, "EVENT,audioplayer close procedure finished.");
                }

                totalWriteTime = 0;
                totalLineTime = 0;
                totalDelay = 0;
                totalPackets = 0;
                totalSamples = 0;
            }

            return true;
        } catch (Throwable e)
        {
            engine.reportError(3, "audioplayer.Close", e);
        }
        return false;
    }

    // only one audio player can play at the same time so task is arbitered
    private boolean canSwitchToEp(CallSession endpoint)
    {
        try
        {
            // Outside modes 2, 4 and 5 all calls share one output, so no arbitration is needed.
            if (engine.multiCallAudioMode != 2 && engine.multiCallAudioMode != 4 && engine.multiCallAudioMode != 5)
                return true;

            // already switched to this endpoint = OK
            if (call == endpoint)
                return true;

            // no endpoint playing yet => switch
            if (call == null && endpoint != null)
                return true;

            // The rules are checked in order and the first match wins. An owner whose callState is
            // outside 7 to 15 gives way; a candidate outside that range is refused.
            if (call != null && (call.callState < 7 || call.callState > 15))
                return true;
            if (endpoint != null && (endpoint.callState < 7 || endpoint.callState > 15))
                return false;

            // An owner silent for more than 2.5 s loses the speaker. Because playFrame stamps the
            // candidate's lastAudioRx just before this call, the candidate's own silence checks
            // see an age near zero.
            if (call != null && SipCore.now() - call.lastAudioRx > 2500) // no audio rx from the current endpoint since more than 2.5 sec => switch
                return true;
            if (endpoint != null && SipCore.now() - endpoint.lastAudioRx > 2500) // no audio rx from this endpoint since more than 2.5 sec => keep
                return false;

            if (endpoint != null && call == null)
                return true;
            if (call != null && endpoint == null)
                return false;

            // A candidate in state 10 or above with a lower callState than the owner takes over.
            if (call != null && endpoint != null && endpoint.callState >= 10 && endpoint.callState < call.callState)
                return true;

            if (call != null && SipCore.now() - call.lastAudioRx < 1500) // if other call sending audio with in the past 1.5 seconds => keep
                return false;
            if (endpoint != null && SipCore.now() - endpoint.lastAudioRx < 1500) // if checked call sending audio with in the past 1.5 seconds => switch
                return true;

        } catch (Throwable e)
        {
            // After an error the owner is cleared and the switch is allowed, so audio is not stuck
            // on a broken call.
            engine.reportError(3, "audioplayer.CanSwitchToEp", e);
            call = null;
        }
        return true;
    }

    public final boolean playFrame(CallSession endpoint, byte[] data, int length, boolean chl, boolean noskip, String remoterecip, int remotePort, boolean fraction)
    {
        // Counts every frame offered, including frames that are suppressed later.
        playCount++;
        // Shared modes skip the ownership tracking entirely, and call is not updated.
        if (engine.multiCallAudioMode != 2 && engine.multiCallAudioMode != 4 && engine.multiCallAudioMode != 5)
        { 
            // shared audio
            return enqueueFrame(data, length, chl, noskip, remoterecip, remotePort, fraction);
        }

        if (endpoint != null)
            endpoint.lastAudioRx = SipCore.now();

        if (call == endpoint)
        {
            // already switched to this endpoint = OK
            return enqueueFrame(data, length, chl, noskip, remoterecip, remotePort, fraction);
        }

        if (canSwitchToEp(endpoint)) 
        {
            switchToEp(endpoint);
            return enqueueFrame(data, length, chl, noskip, remoterecip, remotePort, fraction);
        }

        // someone else using audio => we are not allowed to play
        return true;
    }

    private void switchToEp(CallSession endpoint)
    {
        try
        {    
            if (engine.multiCallAudioMode == 2 || engine.multiCallAudioMode == 4 || engine.multiCallAudioMode == 5)
            {
                // The new owner is set before the device check, so frames enqueued next are tagged
                // with it.
                call = endpoint;

                if (endpoint != null)
                {
                    log(2, "EVENT,switch audio to ep " + endpoint.id);
                } else
                    log(2, "EVENT,switch audio to common");

                if (call != null)
                {
                    // Takes the payload type from the new owner and picks up the engine's current
                    // device name.
                    payloadType = call.getPayloadType(true);
                    deviceChanged = false;
                    currentDevice = engine.audioDeviceName;
                }
                // there may be a pending audio device change awaiting, check by comparing currently opened and registered device
                if (!currentDevice.equals(openedDeviceName))
                {
                    if (currentDevice.length() > 0 && !currentDevice.equalsIgnoreCase("default"))
                    {
                        log(2, "EVENT,switch audio device from " + openedDeviceName + " to " + currentDevice);
                        reopenPlayer(844);
                        openedDeviceName = currentDevice;
                    }
                }
            }
        } catch (Throwable e)
        {
            engine.reportError(3, "audioplayer.SwitchToEp", e);
            call = null;
        }
    }

    public final boolean playFrame(CallSession endpoint, byte[] data, int length, String remoterecip, int remotePort, boolean fraction)
    {
        // Passes true for both chl and noskip.
        return playFrame(endpoint, data, length, true, true, remoterecip, remotePort, fraction);
    }

    private boolean shouldUseQueue()
    {
        // Once cached, the decision is not read from the settings again.
        if (canQueueCache == 0)
            return false;
        else if (canQueueCache == 1)
            return true;

        boolean OK = false;
        // A playQueueSetting of 0 or less disables queuing, above 1 forces it, and exactly 1 means
        // auto, which queues only when getDeviceClass is 4 or higher.
        if (engine.playQueueSetting <= 0)
        {
            canQueueCache = 0;
            OK = false;
        } else if (engine.playQueueSetting > 1)
        {
            canQueueCache = 1;
            OK = true;
        } else
        {
            // on "auto" decide by the device class
            if (engine.getDeviceClass() < 4)
            {
                canQueueCache = 0;
                OK = false;
            }
            else
            {
                canQueueCache = 1;
                OK = true;
            }
        }

        return OK;
    }

    private boolean enqueueFrame(byte[] data, int length, boolean chl, boolean noskip, String remoteIP, int remotePort, boolean isRTCP)
    {
	    int level  = 0;
	    try
	    {  
            level = 1;
	        // Empty or null frames, or an engine that is stopping, are rejected with false.
	        if (length <= 0 || data == null || engine.isStopping)
	            return false;

            level = 11;
	        // Without queuing, the frame is played directly on the caller's thread.
	        if (queue == null && !shouldUseQueue())
	        {
	            level = 12;
	            return playPacket(data, length, chl, noskip, remoteIP, remotePort, isRTCP);
	        }

            level = 2;
	        // The queue is created and started lazily on the first frame that needs it.
	        if (queue == null && shouldUseQueue())
	        {
	            level = 3;
	            queue = new AudioQueue(this, null, 0);
	            level = 31;
	            queue.start();
	            level = 32;
	        }

	        if (queue == null)
	        { 
	            if (engine.debugLevel >= 5)
	                log(5, "WARNING, no audio player queue");
	            return false;
	        }

            level = 4;
	        AudioData packet = new AudioData();
            level = 41;
	        // Tags the packet with the current owner, not with the endpoint the frame came from.
	        packet.endpoint = call;
            level = 42;
	        packet.length = length;
	        // The flags are stored as muted (chl), rtp (noskip) and ignored (isRTCP, the fraction
	        // argument of playFrame).
	        packet.muted = chl;
	        packet.rtp = noskip; 
	        packet.ignored = isRTCP;
            level = 43;
	        // The buffer is sized length + 64, or twice length + 64 when more than one channel is
	        // set, but only length bytes are copied in.
	        if (channels <= 1)
	            packet.data = new byte[length + 64];
	        else
	            packet.data = new byte[length * 2 + 64];
	        packet.address = remoteIP;
	        packet.port = remotePort;

            level = 5;
	        System.arraycopy(data, 0, packet.data, 0, length);

            level = 6;
	        // The result is whatever the queue reports for accepting the packet.
	        return queue.addPacket(packet);

	    } catch (Throwable e)
	    {
	        // The level number in the report shows which step threw.
	        engine.reportError(3, "audioplayer.PlayInnerT (" + SipCore.intToStr(level) + ")", e);
	    }
	    return false;
    }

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
// This part holds the packet path of the audio player: an incoming RTP packet (or raw PCM) is checked,
// decoded and queued for playback, with the buffering and drop decisions around it.
// Methods used here and declared in other parts of the class:
//   log, calcBufferSize, getLatencyFrames, reopenPlayer, enqueueFrame, sendToPlayer, canSpeedUp,
//   isWidebandSupported, startSpeedup, stopSpeedup, isSpeedingUp, getBufferLatency, extendSeqNumber,
//   getTargetDelay, computeJitterTrend, decodeSpeex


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
            // whose upper half is never written here, so bytesToLong gives the 32-bit value as a
            // long.
            System.arraycopy(buf,payloadOffset,timestampBytes,0,timestampSize);  //TIMESTAMP
            System.arraycopy(timestampBytes,0,timestampLong,4,4);
            rtpTimestamp = ByteConverter.bytesToLong(timestampLong);
            payloadOffset += timestampSize;



            stage = 6;
            // Bytes 8 to 11 are the SSRC, widened to a long the same way as the timestamp.
            System.arraycopy(buf,payloadOffset,ssrcBytes,0,ssrcSize);  //SSRC
            System.arraycopy(ssrcBytes,0,ssrcLong,4,4);
            ssrc = ByteConverter.bytesToLong(ssrcLong);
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
                    // Replayed frames (checkOrder false) were decrypted in place before they were held.
                    // A packet whose tag does not match is dropped.
                    if (checkOrder && !call.srtp.decrypt(ciphertxt, (int)ssrc)) { burstCount = 0; ciphertxt = new byte[0]; }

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
                    if (call!=null) playercall_c = call.line;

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
                            if (engine.logLevel > 3 && (queue==null || !queue.isActive()) )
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
                    halfWideCodec = new org.xiph.speex.SpeexDecoder();
                    halfWideCodec.init(1, 16000, 1, true);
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
                    speexDecoderUwb = new org.xiph.speex.SpeexDecoder();
                    speexDecoderUwb.init(2, 32000, 1, true);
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
                    narrowCodec = new org.xiph.speex.SpeexDecoder();
                    narrowCodec.init(0, 8000, 1, true);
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
                    vad.channel = this;
                }
                if (vad!=null)
                {
                    vad.processBuffer(pcmBuffer, burstCount);
                    if (vad.checkPacketTimeout())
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
                    if (engine.remoteSpeaking)
                    {
                        engine.speakingChanged = true;
                        engine.remoteSpeaking = false;
                    }
                    isSpeaking = -1;
                    vadIdleCount = 0;
                    speakingChanges = 0;
                    lastSpeaking = -1;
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
                        bufferedBytes = pos*2*channels;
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
                     log(5,  "EVENT,audio playback stat udpqueue: "+SipCore.intToStr(queue.pendingPackets())+" "+SipCore.intToStr(queue2.pendingPackets())+", avail: "+SipCore.intToStr(availablePackets)+", jitter: "+SipCore.intToStr(jitter)+" jitterpackets: "+SipCore.intToStr(jitterBytes));
                else if (queue!=null)
                     log(5,  "EVENT,audio playback stat udpqueue: "+SipCore.intToStr(queue.pendingPackets())+", avail: "+SipCore.intToStr(availablePackets)+", jitter: "+SipCore.intToStr(jitter)+" jitterpackets: "+SipCore.intToStr(jitterBytes));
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
                     log(5, "EVENT,no more available packets for the audio driver (underrun "+SipCore.longToStr(SipCore.now()-underrunTime)+") ("+SipCore.intToStr(queue.pendingPackets())+" "+SipCore.intToStr(queue2.pendingPackets())+", avail: "+SipCore.intToStr(availablePackets)+", jitter: "+SipCore.intToStr(jitter)+" jitterpackets: "+SipCore.intToStr(jitterBytes)+")");
                underrunTime = SipCore.now();
                lastUnderrunTime = SipCore.now();
                longQueueCount = 0;
            }
            else if (availablePackets>0 && underrun)
            {
                underrun=false;
                if (queue!=null && queue2!=null)
                     log(5, "EVENT,there are available packets for the audio driver ("+SipCore.longToStr(SipCore.now()-underrunTime)+")  ("+SipCore.intToStr(queue.pendingPackets())+" "+SipCore.intToStr(queue2.pendingPackets())+", avail: "+SipCore.intToStr(availablePackets)+", jitter: "+SipCore.intToStr(jitter)+" jitterpackets: "+SipCore.intToStr(jitterBytes)+")");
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
            if (!prebuffering && queue!=null && availablePackets > frameSize && queue.pendingPackets() >3 && SipCore.now()-prebufferTime > 300 && (rePrebufferTime ==0 || SipCore.now()-rePrebufferTime > 1500) && (lastEventC ==0 || SipCore.now()-lastEventC > 1200) && (lastUnderrunTime ==0 || SipCore.now()-lastUnderrunTime > 1000) && (lastStallTime ==0 || SipCore.now()-lastStallTime > 400) && (queue.pendingPackets() > thresholdPackets/2 || ( (abruption>1 || isSpeaking==0) && (SipCore.now()-prebufferTime)>4000 && (rePrebufferTime ==0 || SipCore.now()-rePrebufferTime>15000) && queue.pendingPackets() > thresholdPackets/4) || ( abruption>2 && isSpeaking==0 && (SipCore.now()-prebufferTime)>40000 && queue.pendingPackets() > thresholdPackets/7 ) ) )
            {
                stage = 22307;
                String tmpdiff = "one";
                if (isSpeaking!=0 && !isSpeedingUp() && canSpeedUp())
                {
                    tmpdiff = "speedup";
                    startSpeedup(2);
                }
                else if (queue.pendingPackets()>thresholdPackets )
                {
                    tmpdiff = "ALL";
                    queue.clearAll(8);
                    abruption++;
                }
                else queue.dropOne(1);
                errorCount++;
                if (engine.logLevel >= 3) log(3, "EVENT,rtp out dropping "+tmpdiff+" udp playback packet a (mark: "+SipCore.intToStr(markerBit)+" subs: "+SipCore.intToStr(subsDropped)+" "+SipCore.intToStr(fillCount)+") ("+SipCore.intToStr(pakcetlen)+") avail "+SipCore.intToStr(availablePackets)+", jitter: " +SipCore.intToStr(jitter)+" packets ("+SipCore.intToStr(jitterBytes)+" bytes). tresholds: "+SipCore.intToStr(minPacketLen)+","+SipCore.intToStr(queue.pendingPackets())+","+SipCore.intToStr(thresholdPackets)+", abbr: "+SipCore.intToStr(abruption) );
            }
            // Same rule applied to queue2.
            if (!prebuffering && queue2!=null && availablePackets > frameSize && queue2.pendingPackets() >3 && SipCore.now()-prebufferTime > 300 && (rePrebufferTime ==0 || SipCore.now()-rePrebufferTime > 1500) && (lastEventC ==0 || SipCore.now()-lastEventC > 1200) && (lastUnderrunTime ==0 || SipCore.now()-lastUnderrunTime > 1000) && (lastStallTime ==0 || SipCore.now()-lastStallTime > 400) && (queue2.pendingPackets() > thresholdPackets/2 || ( (abruption>1 || isSpeaking==0) && (SipCore.now()-prebufferTime)>4000 && (rePrebufferTime ==0 || SipCore.now()-rePrebufferTime>15000) && queue2.pendingPackets() > thresholdPackets/4) || ( abruption>2 && isSpeaking==0 && (SipCore.now()-prebufferTime)>40000 && queue2.pendingPackets() > thresholdPackets/7 ) ) )
            {
                stage = 22307;
                String tmpdiff = "one";
                if (isSpeaking!=0 && !isSpeedingUp() && canSpeedUp())
                {
                    tmpdiff = "speedup";
                    startSpeedup(3);
                }
                else if (queue2.pendingPackets()>thresholdPackets )
                {
                    tmpdiff = "ALL";
                    queue2.clearAll(9);
                    abruption++;
                }
                else queue2.dropOne(2);
                errorCount++;
                if (engine.logLevel >= 3) log(3, "EVENT,rtp out dropping q2 "+tmpdiff+" udp playback packet (mark: "+SipCore.intToStr(markerBit)+" subs: "+SipCore.intToStr(subsDropped)+" "+SipCore.intToStr(fillCount)+") ("+SipCore.intToStr(pakcetlen)+") avail "+SipCore.intToStr(availablePackets)+", jitter: " +SipCore.intToStr(jitter)+" packets ("+SipCore.intToStr(jitterBytes)+" bytes). tresholds: "+SipCore.intToStr(minPacketLen)+","+SipCore.intToStr(queue2.pendingPackets())+","+SipCore.intToStr(thresholdPackets)+", abbr: "+SipCore.intToStr(abruption) );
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

                if (queue!=null) queue.clearAll(10);
                if (queue2!=null) queue2.clearAll(11);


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
                        if (availablePackets<330 || availablePackets < thresholdBytes/3 || (minPacketLen>0 && (availablePackets / minPacketLen)<thresholdPackets/3 ) )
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
                   if (queue.pendingPackets() > thresholdPackets+2)
                   {
                       queue.clearAll(12);

                       abruption++;
                   }
                   else queue.dropOne(3);
                }
                if (queue2!=null)
                {
                   if (queue2.pendingPackets() > thresholdPackets+2)
                   {
                       queue2.clearAll(13);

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
                    if (vad==null && vadState!=1 && (isSpeaking < 0 || vadIdleCount > 0) && engine.isVadEnabled() && playing && call!=null && call.audioChannel!=null && (engine.vadWideband || sampleRate<9000.0F) && sampleRate==call.audioChannel.sampleRate && call.callState>=12 && call.callState<15 && (engine.vadLevel>1 || (call.muteState<=0 && call.holdState<=0)) && call.peerName.indexOf("-test")<0)
                    {
                        stage = 244012;
                        if (engine.logLevel > 4) { log(5, "EVENT, precreating vad on play"); }
                        vad = new SilenceDetector(false, engine, 2, "play2", "246");
                        vad.channel = this;
                    }

                    stage = 244013;
                    if (call!=null && call.playAec==null && engine.aecMode>0 && playing && !call.isBridged() && call.audioChannel!=null && sampleRate==call.audioChannel.sampleRate &&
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

                    if (echoCanceller==null && call!=null && !call.noPlaysideAec && (engine.aecPlayType==2 || engine.aecType.equals("2")) && playing && !call.isBridged() && !engine.aecFailed && call.callState>=13 && call.callState<15 && (call.muteState<=0 && call.holdState<=0) && (engine.aecDelayMode!=1 || engine.aecStartTime==0 || SipCore.now()>engine.aecStartTime+600000) && engine.conferenceCount<=0 && call.echoOff<=0 && call.peerName.indexOf("-test")<0)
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
                    int tmpQ = queue.pendingPackets();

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
                        queue.keepLast(tmpLim);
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
                    if ((queue==null || queue.pendingPackets() <=6) && (queue2==null || queue2.pendingPackets() <=6) && availablePackets<=frameSize*5 && (availablePackets < plcLength || availablePackets < ((maxDelay+1)/2)*(frameSize/2) || availablePackets < (maxDelay*(frameSize/2))) )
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

/*
 * Plays call audio and manages ringing and playback speed-up for one call. sendToPlayer either
 * hands frames straight to writeAudio or copies them into a lazily started AudioQueue, depending
 * on the engine's queue mode. writeAudio passes data to playBuffer, cutting it into 1600-byte
 * blocks while paused2 is set and a media encoder is attached. startSpeedup and stopSpeedup switch
 * speedMode, and canSpeedUp uses recorded timestamps to hold off new speed-ups.
 */
	
	final void stopRing(boolean sync,int from)
	{
		// 1522: the only source allowed to stop the ring after a device change
		if(engine.ringState>=2 || (deviceChanged && from!=1522))
			return;

		if(engine.logLevel>=5)
			log(5,"EVENT,will stop ring from playerx "+(sync ? "now":"async")+" from: "+SipCore.intToString(from));	
		
		if(!sync)
		{			
			// Async stop only flags the engine, and the first caller's source is kept in
			// stopRingFrom until something sets it back to zero or below.
			engine.stopRingPending=true;
			engine.ringCounter=0;
			if(engine.stopRingFrom<=0)				
				engine.stopRingFrom=from;
		}	
		else
		{
			callHandler.stopRingtone(from);
		}
	}
	
	private synchronized void sendToPlayer(byte[] frames,int length,int from)
	{	
		int step=0;
		try {
			step=1;
			if(length<=0 || frames==null || engine.audioOutDisabled)
				return;			
			
			step=11;
			if(engine.playerQueueMode<=0 && queue2==null)
			{
				step=12;
				writeAudio(frames,length,from);
				return;
			}

			if(engine.playerQueueMode==1 && queue2==null)
			{
				step=12;
				
				// The queue setting is read once and cached in lastPayload, and values below 2
				// keep mode 1 on direct writes.
				if(lastPayload<0)
					lastPayload=engine.getAudioQueueSetting();
				if(lastPayload<2)
				{
					writeAudio(frames,length,from);
					return;
				}		
			}

			step=2;
		    if(queue2==null && engine.playerQueueMode>0)
		    {
		    	step=3;
		    	queue2 = new AudioQueue(this,null,1);
		    	step=31;
		    	queue2.start();
		    	step=32;
		    }
		    
		    if(queue2==null)
		    {
				if(engine.logLevel>=5)
					log(5,"WARNING, no audio player queue2");
				return;		    	
		    }

			AudioData ainfo;
			step=4;
			ainfo = new AudioData();
			step=41;

			ainfo.endpoint=call;
			step=42;
			ainfo.length=length;
			ainfo.port=from;			
			step=43;
			// A fresh array holds the copy, with 64 spare bytes (twice the length for more than
			// one channel), so the queued item does not share the caller's array.
			if(channels<=1)
				ainfo.data=new byte[length+64];
			else
				ainfo.data=new byte[length*2+64];
			step=5;
			System.arraycopy(frames, 0, ainfo.data, 0, length);
			step=6;
			queue2.addPacket(ainfo);

		} catch (Throwable e)
		{
			// step records how far the method got, so the logged number shows where it failed.
			engine.logException(3,"audioplayer.SendToAudioExtern ("+SipCore.intToString(step)+")",e);
		}		
	}
	
	private void startSpeedup(int from)
	{
		if(speedMode==SPEED_UP || speedMode==SPEED_UP2)
			return;
		if(!canSpeedUp())
			return;
		lastSilenceTime=SipCore.now();		
		if(speedMode==SPEED_NORMAL2)
			speedMode=SPEED_UP2;
		else speedMode=SPEED_UP;		

		if(engine.logLevel>=3)
			log(3,"EVENT,rtp out start speedup from "+
				SipCore.intToString(from)+" ("+SipCore.intToString(speedMode)+" "+SipCore.intToString(calcBufferSize(false, 2))+")");
	}
	
	private void stopSpeedup(int from)
	{
		if(speedMode==SPEED_NORMAL || speedMode==SPEED_NORMAL2)
			return;

		if(engine.logLevel>=3)
			log(3,"EVENT,rtp out stop speedup from "+
				SipCore.intToString(from)+" ("+SipCore.intToString(speedMode)+" "+SipCore.intToString(calcBufferSize(false, 2))+")");
		
		lastEventA=SipCore.now();
		if(speedMode==SPEED_UP)
			speedMode=SPEED_NORMAL;
		else speedMode=SPEED_NORMAL2;		
	}
	
	private boolean isSpeedingUp()
	{
		if(speedMode==SPEED_NORMAL)			
			return false;
		if(speedMode==SPEED_UP || speedMode==SPEED_UP2)
			return true;
		return false;
	}
	
	private boolean canSpeedUp()
	{
		if(paused2 || mediaEncoder!=null	)
			return false;
		
		if(!enableSpeaker)
			return false;
		
		if(engine.speedupSetting==0)
			return false;
		
		if(engine.speedupSetting<0 && !engine.isSpeedupEnabled(call))
    		return false; 

		// Blocks a new speed-up for 900 ms after stopSpeedup. A negative difference, from a clock
		// that went back, does not block.
		if(lastEventA!=0 && SipCore.now()-lastEventA<900 && SipCore.now()-lastEventA>=0)
			return false;

		// Same hold-off, 350 ms, measured from lastBlockTime.
		if(lastBlockTime != 0 && SipCore.now()-lastBlockTime<350 && SipCore.now()-lastBlockTime>=0)
			return false;

		
		return true;
	}
	
	public final void writeAudio(byte[] buffer, int sampleCount,int from)
	{
		if(sampleCount<=0)
		{
			log(4,"WARNING, no audio buffer on try to write from "+SipCore.intToString(from));
			return;
		}
		
		// large buffers are written to the media encoder in smaller blocks
		if(paused2 && mediaEncoder!=null && (sampleCount>3840 || (sampleCount>=3000 && mediaEncoder.bufferCount<10)))
		{
			try {				
				if(engine.audioLogLevel>=5) 
					log(5,"EVENT, splitting audio write buffer "+SipCore.intToString(sampleCount));
				
				if(splitBuffer==null)
					splitBuffer=new byte[3500];
				
				// Example: 4000 bytes go out as 1600, 1600 and 800. With 3205 bytes the last 5 are
				// dropped because fewer than 10 remain. The 5000-pass cap and the stop flags can
				// end the loop early.
				int z=0;
				int blocklen2=1600;
				for(int i=0;i<5000;i++)
				{
					if(stopped || !running)
						break;
					if(sampleCount-z < 10)
						break;

					if(sampleCount-z < blocklen2)
						blocklen2=sampleCount-z;
					System.arraycopy(buffer,z,splitBuffer, 0,blocklen2);					
					z+=blocklen2;
					playBuffer(splitBuffer, blocklen2);					
				}	
				return;
			} catch (Throwable e) {
				// Failures here are counted in errorCount and only logged when the audio log level
				// is above 4.
				errorCount++;
				if(engine.audioLogLevel>4)
					engine.logException(3,"audioplayer.splittedwrite",e);
				return;
			}			
		}

		playBuffer(buffer, sampleCount);
		
	}

/*
 * Plays blocks of 16-bit PCM for a call through an Android AudioTrack, running each block through
 * one fixed pipeline in the synchronized playBuffer. The pipeline refreshes the playback volume
 * and runs remote-speech detection. It then feeds or applies echo cancellation and ducks or boosts
 * the volume against local speech. After that it may speed up playback by dropping samples, widens
 * mono to stereo, copies the block to the call recording and writes it to the track. It shares
 * state with the engine and the call: the speaking flags, the engine-wide aecFailed switch, and
 * call.playAec, which is guarded by engine.aecLock. Counters of bytes written, underruns and
 * failed writes are kept across blocks so the track can be resynced, checked once for a reliable
 * head position, and reopened after repeated failures.
 */
	
	/**
	 * Applies echo cancellation, volume, speed-up and stereo conversion to a block of PCM audio
	 * and writes it to the audio track.
	 */
	private synchronized void playBuffer(byte[] comp_buffer, int size) 
	{
		// Start of the whole-method timing; it is only taken when logLevel>=5.
		if(engine.logLevel>=5)
			lineStart = SipCore.now();				
		

		// Length of valid data in comp_buffer: it can be replaced by the echo canceller, shrunk by
		// speed-up and doubled by stereo conversion.
		int bufferSize = size;
		
		// Progress marker that is reported in exception logs to show which step failed.
		int location = 10000;	
		if(!this.initialized)
		{
			this.chunkSize = size;
			this.initialized = true;
		}
		
		float oldVolume = playerVolume;
		// Volume is re-read on every block; the device-specific volume overrides it while
		// deviceChanged is set.
		playerVolume = engine.getPlaybackVolume(call);
		
		if(deviceChanged)
			playerVolume = engine.getDevicePlaybackVolume(call);
		
		if(engine.logLevel>5 && playerVolume!=oldVolume && running)
			log(5,"EVENT, player volumeout changed from "+SipCore.floatToString(oldVolume)+" to "+SipCore.floatToString(playerVolume));
			
		
		// The first block played without a device change stops ringing, once per player.
		if(!this.volumeReported && !deviceChanged)
		{
			this.volumeReported = true;
			location=10001;
			stopRing(false,1414);
		}
				
		
		// Processing and writing stop here for a stopped player, after the volume and ring
		// handling.
		if(!this.running)
			return;		

		// Speech detection needs a narrow-band rate unless vadWideband is set, matching channel
		// and player rates, and call state 12 to 14. It also needs no hold unless vadLevel>1, and
		// skips test calls.
		if(vadState!=1 && (isSpeaking<0 || lastStatus>0) && engine.isVadEnabled() && playing && call!=null && call.audioChannel!=null && (engine.vadWideband || sampleRate<9000) && sampleRate==call.audioChannel.sampleRate && call.state>=12 &&  call.state<15 && (engine.vadLevel>1 || call.holdState<=0 && call.remoteHoldState<=0)  && call.description.indexOf("-test")<0)
		{
			if(this.vad==null)
			{
				location=10002;
				if(engine.logLevel>5)
					log(5,"EVENT, creating vad on play");
				// Created once and reused for the rest of the player's life.
				this.vad=new SilenceDetector(false,engine,2,"play2","246");
				this.vad.channel=this;
			}
			
			if(this.vad!=null)
			{	
				location=10003;
				vadState = 2;
		
				this.vad.processBuffer(comp_buffer,size);

				// A packet timeout check decides remote speech; each Changed flag is raised only
				// on a transition, and the call's flags only when speakingNotify>0.
				if(this.vad.checkPacketTimeout())
				{
					isSpeaking = 1;
						
					if(!engine.remoteSpeaking)
					{
						engine.remoteSpeakingChanged = true;								
						engine.remoteSpeaking = true;
					}
					
					if(engine.speakingNotify>0 && call!=null && !call.remoteSpeaking)
					{
						call.remoteSpeakingChanged = true;
						call.remoteSpeaking = true;
					}
				}
				else
				{
					isSpeaking = 0;
					if(engine.remoteSpeaking)
					{
						engine.remoteSpeakingChanged = true;
						engine.remoteSpeaking = false;
					}
					if(engine.speakingNotify>0 && call!=null && call.remoteSpeaking)
					{
						call.remoteSpeakingChanged = true;
						call.remoteSpeaking = false;
					}
				}
				
				lastStatus = 0;
				
				if(lastSpeaking!=isSpeaking)
				{
					if(engine.logLevel>=9)
						log(9,"EVENT,rtp speaking2 changed from "+SipCore.intToString(lastSpeaking)+" to "+SipCore.intToString(isSpeaking));
					lastSpeaking = isSpeaking; 		
															
				}
				
			}
		}
		else if(vadState!=1 && isSpeaking>=0 && playing)
		{
			// Detection conditions stopped holding after a result: the speaking state returns to
			// unknown and a running vadState 2 is cleared.
			if(vadState==2)
				vadState=-1;
			if(engine.remoteSpeaking)
			{
				engine.remoteSpeakingChanged = true;
				engine.remoteSpeaking = false;
			}
	
			isSpeaking = -1; 
			lastStatus = 0;
			
            this.lastWriteTime = 0;
            
			lastSpeaking = -1; 
		}
		else if(vadState==2)
		{
			vadState = -1;
		}

		// First AEC path feeds the shared call.playAec. It needs call state 13 or 14, no hold, no
		// suspension and no AEC suspend counts; in delay mode 1 it waits until aecStartTime has
		// passed.
		if(engine.aecLevel>0 && playing && call!=null && !call.isSuspended() && call.audioChannel!=null && sampleRate==call.audioChannel.sampleRate && !engine.aecFailed && call.state >=13 && call.state<15 && (engine.aecDelayMode!=1 || engine.aecStartTime==0 || SipCore.now()>engine.aecStartTime ) && call.holdState<=0 && call.remoteHoldState<=0 && engine.aecSuspendCount<=0 && call.aecSuspendCount<=0)
		{
			
			try 
			{
			
				location=3201;
				// A canceller built for another sample rate is dropped; the test is repeated
				// inside the lock so two threads never release it twice, and release errors are
				// ignored.
				if(call.playAec!=null && sampleRate!=call.playAec.sampleRate)
				{
					if(engine.logLevel>=4)
						log(4,"EVENT, destroying playside aec with samplerate "+SipCore.intToString((int)call.playAec.sampleRate));
					
					
					synchronized(engine.aecLock)
					{
						if(call.playAec!=null && sampleRate!=call.playAec.sampleRate)
						{
							location=3202;
							try {
                                call.playAec.release();
							} catch (Throwable ex) {
							}
							call.playAec = null;
						}
					}
				}
				
				location=3203;
				// Double-checked creation under engine.aecLock keeps one shared canceller per
				// call.
				if(call.playAec==null && call.description.indexOf("-test")<0)
				{
					synchronized(engine.aecLock)
					{
						location=3204;
						if(call.playAec==null)
						{
							
							if(engine.logLevel>=4)
								log(4,"EVENT, creating aec on play with samplerate "+SipCore.intToString((int)sampleRate));
							
							location=3205;
							call.playAec = new AEC(call,"playx");

							location=3206;
							call.playAec.sampleRate = sampleRate;
							
							// Packet size is 0 unless the block is a multiple of 160 bytes, and
							// anything above 480 is capped to 320: 200 gives 0, 480 stays 480, 640
							// gives 320.
							int packet_size = size;
							if(size<160)
								packet_size = 0;
							else if(packet_size%160!=0)
								packet_size = 0;
							else if(packet_size>480)
								packet_size=320;

							location=3207;		
							int ret = call.playAec.init(1,engine.aecEngineType, engine.aecFilterType, engine.aecLevel, engine.aecTail, playerVolume, (int)sampleRate, packet_size);
							
							// A failed init sets engine.aecFailed, which stops both AEC paths here
							// for every later block as well.
							if(ret<=0)
							{
								engine.aecFailed = true;	
							}
							else 
							{
								call.playAec.start();     										
								if(engine.logLevel>=4)
									log(4,"EVENT, aec created successfully on player");
							}
											
							location=3208;
						}
					}	
				}

				location=3209;
				// The playback block is only fed as reference here; bufferSize is not changed by
				// this path.
				if(call.playAec!=null && call.playAec.ready && !engine.aecFailed)
				{
					location=3210;
					call.playAec.feedPlayback(comp_buffer,size,this);
				}
								
				location=3211;
				
			} 
			catch (Throwable ex) 
			{
				// Any exception in this path disables AEC engine-wide through aecFailed.
				engine.aecFailed = true;
				if(engine.logLevel>4)
					engine.logException(3,"audioplayer.aec2 ("+SipCore.intToString(location)+")",ex);
			}
	
		}
		
		// Second AEC path runs only with filter or engine type 2, on calls without aecDisabled; in
		// delay mode 1 it waits until 600000 after aecStartTime.
		if(call!=null && !call.aecDisabled && (engine.aecFilterType==2 || engine.aecEngineType==2 )  && playing && !call.isSuspended() && !engine.aecFailed && call.state >=13 && call.state<15 && call.holdState<=0 && call.remoteHoldState<=0 && (engine.aecDelayMode!=1 || engine.aecStartTime==0 || SipCore.now()>(engine.aecStartTime+600000) ) && engine.aecSuspendCount<=0 && call.aecSuspendCount<=0)
		{
			try 
			{
				location=10005;
				if(echoCanceller!=null && sampleRate!=echoCanceller.sampleRate)
				{
					if(engine.logLevel>=4)
						log(4,"EVENT, destroying playside aec with samplerate "+SipCore.intToString((int)echoCanceller.sampleRate));
					
					location=3202;
					synchronized(engine.aecLock)
					{
					
						if(echoCanceller!=null && sampleRate!=echoCanceller.sampleRate)
						{
							location=3999;
							try {
								echoCanceller.release();
							} catch (Throwable ex) {
							}
							location=3203;
							echoCanceller = null;
						}
					}
				}
				
				if(echoCanceller==null && call.description.indexOf("-test")<0)
				{
					synchronized(engine.aecLock)
					{
						if(echoCanceller==null)
						{
							
							if(engine.logLevel>=4)
								log(4,"EVENT, creating playside aecx with samplerate "+SipCore.intToString((int)sampleRate));
							
							echoCanceller = new AEC(call,"play");
							
							// This player-owned canceller uses aecPlaySideLevel, a tail of 0 and a
							// packet size of 0.
							int ret = echoCanceller.init(1,engine.aecEngineType, engine.aecFilterType, engine.aecPlaySideLevel, 0, playerVolume, (int)sampleRate, 0);
							
							if(ret<=0)
							{
								engine.aecFailed = true;	
							}		
							else 
							{
								echoCanceller.start();     										
								if(engine.logLevel>=4)
									log(4,"EVENT, playside aec created successfully");
							}
						}
					}								
				}
				
				if(echoCanceller!=null && echoCanceller.ready && !engine.aecFailed)
				{
					location=10006;
					// process returns the length of the processed audio, which becomes bufferSize
					// for all later steps.
					bufferSize = echoCanceller.process(comp_buffer,size);
				}
				
				
			} 
			catch (Throwable ex) 
			{
				engine.aecFailed = true;
				if(engine.logLevel>4)
					engine.logException(3,"audioplayer.aec1 ("+SipCore.intToString(location)+")",ex);
			}
		}

				
		this.effectiveVolume = this.playerVolume;
		
		location=10010;
		if(this.audioSink==null)
			this.audioSink = new ChangeLimiter(engine,30,"VADplayer");
		
		// Ducking applies when the local mic detects speech while remote detection reports silence
		// on the channel's active call; it is also gated by audioSink. Example: volume 1.0 with
		// fastAecLevel 1 and speakerMode other than 2 gives 0.6.
		if(call!=null && call.micDetector!=null && vad!=null && !call.isSuspended() && (engine.vadWideband || sampleRate<9000) && call.state<15 && playing && call.audioChannel!=null && sampleRate==call.audioChannel.sampleRate && call==call.audioChannel.activeCall && isSpeaking==0 && call.micDetector.isSpeaking() && call.holdState<=0 && call.remoteHoldState<=0 && audioSink.isAllowed())
		{

			location=10011;
			if(engine.fastAecLevel>1)
			{
				if(engine.speakerMode==2)
					this.effectiveVolume=this.effectiveVolume*0.3f;
				else
					this.effectiveVolume=this.effectiveVolume*0.4f;
			}
			else if(engine.fastAecLevel>0)
			{
				if(engine.speakerMode==2)
					this.effectiveVolume=this.effectiveVolume*0.4f;
				else
					this.effectiveVolume=this.effectiveVolume*0.6f;
			}
			
			// Only the switch into ducking is logged and recorded, not every ducked block.
			if(!paused)
			{
				if(engine.logLevel>=3)
					log(3,"EVENT,audioplayer fast aec start to supress (only outgoing mic->remote speech is detected)");
		
				paused = true;
				this.audioSink.recordChange();
			}
		}
		else if(playing)
		{
			location=10012;
			// Leaving ducking is logged and recorded once.
			if(paused) 
			{
				if(engine.logLevel>=3)
					log(3,"EVENT,audioplayer fast aec start to NOT supress");
		
				paused = false;					
				this.audioSink.recordChange();
			}
			
			// Boost runs only at fastAecLevel>1 with a volume already outside 0.9 to 1.1 and
			// between 0.5 and 10, while the remote side speaks and the mic is silent. Example: 1.5
			// in speakerMode 2 gives 1.95.
			if(engine.fastAecLevel>1 && ( this.effectiveVolume<0.90f || this.effectiveVolume>1.10f ) && effectiveVolume>0.5f && effectiveVolume<10.0f && call!=null && call.micDetector!=null && vad!=null && !call.isSuspended() && (engine.vadWideband || sampleRate<9000) && call.state<15 && playing && call.audioChannel!=null && sampleRate==call.audioChannel.sampleRate && call==call.audioChannel.activeCall && call.micDetector!=null && isSpeaking==1 && !call.micDetector.isSpeaking() && call.holdState<=0 && call.remoteHoldState<=0)
			{
				if(engine.speakerMode==2)
					this.effectiveVolume=this.effectiveVolume*1.3f;
				else
					this.effectiveVolume=this.effectiveVolume*1.2f;
				
			}
			
		}

		// Volumes near unity skip scaling. Results are clamped to -32767..32766: 1.5 times a 30000
		// sample is 45000, which is written as 32766.
		if(this.effectiveVolume<0.90f || this.effectiveVolume>1.10f)
		{
			try 
			{
				location=10013;
				short  sampleOut=0;
				int len = bufferSize/2;
				for(int i=0;i<len;i++)
				{
				    int sampleIn = PcmSamples.readSample(comp_buffer,i*2);
					
					int tmpsample = Math.round(effectiveVolume * sampleIn);
					if(tmpsample<=-32768)
						sampleOut = -32767;
					else if(tmpsample>=32767)
						sampleOut = 32766;
					else 
						sampleOut = (short)tmpsample;

					PcmSamples.writeSample(sampleOut,comp_buffer,i*2);
				}			
				
			} 
			catch (Throwable ex) 
			{
				engine.logException(3,"audioplayer.setvolume ("+SipCore.intToString(location)+")",ex);
			}
		}

		// Speed-up runs on mono only; it keeps three output samples for every four input samples.
		if((this.speedMode==1 || this.speedMode==2) && channels<2 && eventLow<=0 && !this.paused2 && mediaEncoder==null)
		{
			try 
			{
				location=10415;
				int len = bufferSize;
				
				// Works in place: outPtr never passes the read position, so the dropped third
				// sample at ptr-2 is still intact when the fourth slot averages it with the fourth
				// sample. Example: 320 bytes become 240.
				int outPtr=0;
				int ptr=0;
				int counter=0;
				while(ptr<len)
				{
					counter++;
					
					if(counter==1)
					{
						comp_buffer[outPtr] = comp_buffer[ptr];
						comp_buffer[outPtr+1] = comp_buffer[ptr+1];
						outPtr+=2;
					}
					else if(counter==2)
					{
						comp_buffer[outPtr] = comp_buffer[ptr];
						comp_buffer[outPtr+1] = comp_buffer[ptr+1];
						outPtr+=2;
					}
					else if(counter==3)
					{
						//the third sample is dropped
						;
					}
					else if(counter==4)
					{
						counter=0;
						
						int lastSample = PcmSamples.readSample(comp_buffer,ptr-2);
						int nextSample = PcmSamples.readSample(comp_buffer,ptr);
						
						int newSample = 0;
						
						//average of the two neighbouring samples, skipping silent or clipped ones
						if(lastSample==0 || lastSample<=-32768 || lastSample>=32767)
							newSample = nextSample;
						else if(nextSample==0 || nextSample<=-32768 || nextSample>=32767)
							newSample = lastSample;
						else
							newSample = (lastSample+nextSample)/2;
						
						short  sampleOut=0;
						if(newSample<=-32768)
							sampleOut = -32767;
						else if(newSample>=32767)
							sampleOut = 32766;
						else 
							sampleOut = (short)newSample;

						PcmSamples.writeSample(sampleOut,comp_buffer,outPtr);
						outPtr+=2;								
					}
				
					ptr += 2;
				}
				
				// Trailing samples of an incomplete group of four are copied through unchanged.
				bufferSize = len = outPtr;

			} 
			catch (Throwable ex) 
			{
				engine.logException(3,"audioplayer.speedupJ ("+SipCore.intToString(location)+")",ex);
			}				
		
		}
		else if(this.speedMode==3)
		{
			// Mode 3 only returns to normal speed and does no processing.
			this.speedMode=0; 
		}
		
		// Each mono sample k in bytes 2k and 2k+1 is copied to bytes 4k to 4k+3, working backwards
		// so no unread input is overwritten. comp_buffer must hold twice bufferSize.
		if(this.channels==2 && eventLow<=0)
		{
			
			location=10014;
			try 
			{
				int len = bufferSize;
				//duplicate each 16 bit sample into the left and right channel
				for(int i=len-1;i>0;i-=2)
				{
					comp_buffer[i*2+1] = comp_buffer[i];
					comp_buffer[i*2] = comp_buffer[i-1];
					
					comp_buffer[i*2-1] = comp_buffer[i];
					comp_buffer[i*2-2] = comp_buffer[i-1];
				}
				bufferSize = len*2;
			} 
			catch (Throwable ex) 
			{
				engine.logException(3,"audioplayer.converttostereo ("+SipCore.intToString(location)+")",ex);
			}				
		}
		
		// Recording formats 1 and 4 are skipped here, and so are marked-only recordings of
		// unmarked calls.
		if(engine.recordEnabled>0 && engine.recordFormat != 1 && engine.recordFormat!=4 && (engine.recordOnlyMarked<=0 || call==null || call.recordMarked<=0))
		{
			// Format 2 converts wideband blocks (9 to 18 kHz) to G.711 with the flag true; format
			// 3 converts narrow-band blocks with false. All other blocks are recorded as raw PCM.
			if(engine.recordFormat == 2 && sampleRate>9000 && sampleRate<18000)
			{
				if(convertBuffer==null)
					convertBuffer = new byte[10000];
				
				int bytesof16bit = SipCore.pcmToG711(comp_buffer,0,bufferSize,convertBuffer,true);
				
				engine.writeRecording(call,true,convertBuffer,bytesof16bit,3);
			}
			else if(engine.recordFormat == 3 && sampleRate<9000)
			{
				if(convertBuffer==null)
					convertBuffer = new byte[10000];
				
				int bytesof16bit = SipCore.pcmToG711(comp_buffer,0,bufferSize,convertBuffer,false);

				engine.writeRecording(call,true,convertBuffer,bytesof16bit,4);
			}
			else
			{
				engine.writeRecording(call,true,comp_buffer,bufferSize,5);
			}					
			// A player stopped during recording writes nothing.
			if(!this.running)
				return;
		}				
			
		try 
		{
			location=10015;
			if(!this.running)
				return;
			
			int tmpwritten = 0;
			
			if(engine.logLevel>=5)
				writeStart = SipCore.now();
			
			// lastCheck is set on the first write and restarted on each detected underrun.
			if(this.lastCheck==0) this.lastCheck = SipCore.now();
			
			// On API 24 and up, a rise in the track's underrun count means the queue ran dry.
			// bufferedBytes is then resynced to the head position at 2 bytes per frame.
			if(engine.sdkVersion>=24 && engine.usesAudioTrack(call) && !this.deviceChanged)
			{
				location = 30305;
				int unc = this.audioTrack.getUnderrunCount();
				if(unc>this.lastUnderrun2)
				{
					location = 30306;
					
					this.errorCount++;

					this.lastCheck = SipCore.now();
					this.bytesSinceCheck = 0;
					this.framesWritten = 0;
					
					int pos = this.audioTrack.getPlaybackHeadPosition();
					if(engine.audioLogLevel>=5 && this.bufferedBytes>0)
						log(5,"EVENT,(warn) audio write underrun detected before write. ucount: "+SipCore.intToString(unc)+" written: "+SipCore.intToString(this.bufferedBytes)+" pos: "+SipCore.intToString(pos*2));
					
					if(pos>=0)
						this.bufferedBytes = pos*2*this.channels;
				}
				this.lastUnderrun2 = unc;
				
			}
			
			// Without an AudioTrack the block is counted as fully written and nothing is written.
			if(!engine.usesAudioTrack(call))
			{
				tmpwritten = bufferSize;	
				this.bufferedBytes+=bufferSize;	
				this.bytesSinceCheck+=bufferSize;
			}
			else 
			{
				// Large blocks go out in pieces, the last one shortened: 1000 bytes with frameSize
				// 320 are written as 640 then 360.
				if(bufferSize>this.frameSize*2)
				{
					int part_bytes = this.frameSize*2;
					int pos=0;
					for(int i=0;i<1000;i++)
					{							 
						int written = this.audioTrack.write(comp_buffer, pos, part_bytes);
						// tmpwritten takes the first result's sign, so a first-piece failure
						// leaves it at 0 or below.
						if(tmpwritten==0)
							tmpwritten=written;
					
						if(written<=0)
							break;
						
						if(written>0)
						{
							if(tmpwritten<0)
								tmpwritten=0;

							tmpwritten += written;	
						
							this.bufferedBytes+=written;
							this.bytesSinceCheck+=written;
						}
					
						if(written<part_bytes && engine.audioLogLevel>=5 && running && !stopped)
							log(5,"EVENT,(warn) audio write not all b "+SipCore.intToString(written)+" "+SipCore.intToString(part_bytes));
					
						pos+=part_bytes;
						if(pos>=bufferSize-1)
							break;
						else if(pos+part_bytes>bufferSize)
							part_bytes = bufferSize-pos;
					
					}
			    
				}
				else
				{
					// Blocks up to frameSize*2 bytes go out in one write.
					tmpwritten = this.audioTrack.write(comp_buffer, 0, bufferSize);
			
					if(tmpwritten>0)
					{
						this.bufferedBytes+=tmpwritten;	
						this.bytesSinceCheck+=tmpwritten;
					}

					if(tmpwritten<bufferSize && engine.audioLogLevel>=5 && running && !stopped)
						log(5,"EVENT,(warn) audio write not all a "+SipCore.intToString(tmpwritten)+" "+SipCore.intToString(bufferSize));
				
				}
				
			}
			
			
			// A failed write counts as an error and returns before the success counters change;
			// the 16th failure in a row reopens the player.
			if(tmpwritten<=0)
			{
				
				this.errorCount++;

				this.failCount++;						
				
				this.closingFlag = true;

				if(engine.audioLogLevel>=5)
					log(5,"ERROR,audio write failed "+SipCore.intToString(tmpwritten)+" "+SipCore.intToString(bufferSize));
			
				if(this.failCount>15)
				{
					failCount=0;
					reopenPlayer(12220);
				}
				return;
			}
		
			if(engine.sdkVersion>=24 && running && !stopped && engine.usesAudioTrack(call) && !this.deviceChanged)
			{
				this.lastUnderrun2 = this.audioTrack.getUnderrunCount();	
			}
			
			int pos = 0;	

			// Head-position reliability is judged once, on the first successful write.
			if(tmpwritten>0 && this.packetsPlayed==0 && this.bufferState>=2)
			{
				//skip calculation
			}
			else if(tmpwritten>0 && this.packetsPlayed==0 && engine.usesAudioTrack(call) && !this.deviceChanged && (pos=this.audioTrack.getPlaybackHeadPosition())>=0)
			{
				// Queued bytes from the head position are compared with the bytes just written.
				// Example with 640 written: 640 gives state 2, 500 gives state 1, 200 gives state
				// 0.
				int tmplen = this.bufferedBytes - pos*2*this.channels;
				
				if(tmplen==tmpwritten)
				{						
					this.bufferState=2;
					if(engine.audioLogLevel>=5)
						log(5,"EVENT, line avail is highly reliable: length: "+SipCore.intToString(bufferSize)+", written: "+SipCore.intToString(bufferedBytes)+", calculated: "+SipCore.intToString(tmplen)+", tmpwritten: "+SipCore.intToString(tmpwritten)+", pos: "+SipCore.intToString(pos));
				}
				else if(tmplen>=tmpwritten/2 && tmplen<=tmpwritten*2)
				{
					this.bufferState=1;
					if(engine.audioLogLevel>=5)
						log(5,"EVENT, line avail is partially reliable: length: "+SipCore.intToString(bufferSize)+", written: "+SipCore.intToString(tmpwritten)+", calculated: "+SipCore.intToString(tmplen)+", tmpwritten: "+SipCore.intToString(tmpwritten)+", pos: "+SipCore.intToString(pos));
				}
				else
				{
					this.bufferState=0;
					if(engine.audioLogLevel>=5)
						log(5,"EVENT, (warn) line avail is not reliable: length: "+SipCore.intToString(bufferSize)+", written: "+SipCore.intToString(tmpwritten)+", calculated: "+SipCore.intToString(tmplen)+", tmpwritten: "+SipCore.intToString(tmpwritten)+", pos: "+SipCore.intToString(pos));
				}
			}
					
			if(this.bufferedBytes<4 && engine.logLevel>=5)
				log(5,"EVENT, audioplayer write "+SipCore.intToString(this.bufferedBytes));
			
			this.lastWritten = tmpwritten;
			engine.playedPacketCount++;	
			this.failCount = 0;	
			this.packetsPlayed++;			
			

			// Moving average weighting the old value 4 to 1: 320 with a 640-byte block gives 384.
			if(tmpwritten>0)
				this.chunkSize = (this.chunkSize*4+size)/5;
			
			this.closingFlag = true;					

			if(engine.logLevel>=5)
			{
				location=10020;
				long writeMsecs = SipCore.now() - writeStart;
				long lineMsecs = SipCore.now() - lineStart;
				
				// lastSlowTime marks the last write under 6 on both timers; a slow write is
				// reported only if no such write happened within the last 3000.
				if(writeMsecs<6 && lineMsecs<6)
					this.lastSlowTime = SipCore.now();	
				
				// Packets are counted from fixed byte sizes per rate band, with a minimum of 1:
				// 480 bytes at 8 kHz count as 3.
				int packets = 1;
				
				if(sampleRate<9000)
					packets = bufferSize/160;
				else if(sampleRate<17000)
					packets = bufferSize/320;
				else if(sampleRate<32000)
					packets = bufferSize/640;
				else if(sampleRate<64000)
					packets = bufferSize/1280;
				else
					packets = bufferSize/1920;
				
				if(packets<=0)
					packets=1;
				
				// A write counts as slow at 10 per packet; it is logged above 21 per packet, as
				// WARNING from 25 and as ERROR from 80.
				if(engine.logLevel>=5 && ( writeMsecs >= packets*10 || lineMsecs >= packets*10) && (this.lastSlowTime==0 || SipCore.now() - this.lastSlowTime > 3000))
				{
					location=10021;
					this.eventIndex++;
					this.eventHigh++;
					this.eventCount = 0;
					
					// eventIndex caps consecutive slow reports at 20, and eventHigh caps all
					// reports at 100.
					if(this.eventHigh < 100 && this.eventIndex<20 && (writeMsecs > packets*21 || lineMsecs > packets*21) )
					{						
						if(writeMsecs >= packets*80)
						{	
							this.errorCount++;
							log(4,"ERROR,audio write took "+SipCore.longToString(lineMsecs)+" "+SipCore.longToString(writeMsecs)+" msec for "+SipCore.intToString(packets)+" packets ("+ SipCore.intToString(bufferSize)+" "+SipCore.intToString(this.eventCount)+" "+SipCore.intToString(this.eventIndex)+")");
						}								
						else if(lineMsecs >= packets*80)
						{	
							this.errorCount++;
							log(4,"ERROR,audio write took "+SipCore.longToString(lineMsecs)+" "+SipCore.longToString(writeMsecs)+" msec for "+SipCore.intToString(packets)+" packets ("+ SipCore.intToString(bufferSize)+" "+SipCore.intToString(this.eventCount)+" "+SipCore.intToString(this.eventIndex)+")");
						}								
						else if(writeMsecs >= packets*25)
						{	
							this.errorCount++;
							log(5,"WARNING,audio write took "+SipCore.longToString(lineMsecs)+" "+SipCore.longToString(writeMsecs)+" msec for "+SipCore.intToString(packets)+" packets ("+ SipCore.intToString(bufferSize)+" "+SipCore.intToString(this.eventCount)+" "+SipCore.intToString(this.eventIndex)+")");
						}								
						else if(lineMsecs >= packets*25)
						{	
							this.errorCount++;
							log(5,"WARNING,audio write took "+SipCore.longToString(lineMsecs)+" "+SipCore.longToString(writeMsecs)+" msec for "+SipCore.intToString(packets)+" packets ("+ SipCore.intToString(bufferSize)+" "+SipCore.intToString(this.eventCount)+" "+SipCore.intToString(this.eventIndex)+")");
						}								
						else
							log(5,"EVENT,audio write took "+SipCore.longToString(lineMsecs)+" "+SipCore.longToString(writeMsecs)+" msec for "+SipCore.intToString(packets)+" packets ("+ SipCore.intToString(bufferSize)+" "+SipCore.intToString(this.eventCount)+" "+SipCore.intToString(this.eventIndex)+")");
						
					}
					else if(engine.logLevel>=6 && this.eventHigh < 100 && this.eventIndex< 30)
						log(5,"EVENT,audio write took "+SipCore.longToString(lineMsecs)+" "+SipCore.longToString(writeMsecs)+" msec for "+SipCore.intToString(packets)+" packets ("+ SipCore.intToString(bufferSize)+" "+SipCore.intToString(this.eventCount)+" "+SipCore.intToString(this.eventIndex)+")");		
					
					this.eventCount=0;							
				}							
				else
				{
					// A write that is not slow resets the consecutive slow count.
					this.eventIndex = 0;
					this.eventCount++;
				}							

				// Totals are accumulated only while logLevel>=5.
				this.totalWriteTime += writeMsecs;
				this.totalLineTime += lineMsecs;
				this.totalPackets += packets;
			}					
	
		
		} catch (Throwable ex) {
			// Exceptions while writing count toward the same failCount that reopens the player.
			this.errorCount++;				

			engine.logException(3,"audioplayer.linewrite ("+SipCore.intToString(location)+")",ex);
			
			this.failCount++;
			if(this.failCount>15)
			{
				this.failCount=0;
				reopenPlayer(1220);
			}
		}
		
	}

/*
 * Runs a playback thread for one call that loops until it is stopped or the engine terminates.
 * Each pass it either streams a preloaded sample buffer to the device (eventLow 2) or fills gaps
 * in received audio with concealment frames. startPlayback opens the device, with retries, and
 * starts the player. run then decides each pass whether to wait, feed or conceal, using the queued
 * amount from calcBufferSize, the frame size in avail, and the times of recent concealment, drops
 * and silence. decodeSpeex expands one Speex packet into several frames, and extendSeqNumber
 * widens 16-bit sequence numbers using the wrap counter shared through call.srtpIn.
 */
// Plays received audio on the device and conceals lost packets.
	
	 
	/**
	 * Sets up and starts playback. maxRead becomes the smaller of playReadSize and playReadMax.
	 * Returns true even if no open attempt succeeded; it returns false only after an exception.
	 */
	public final boolean startPlayback(int eventlow)
    {
    	int location=0;
    	try{
	    	eventLow=eventlow;
	    	// Only eventlow 1 switches to stereo; any other value leaves channels unchanged.
	    	if(eventlow==1)channels=2;
	    	lastSampleSize=0;
	    	maxRead=engine.playReadSize;
	    	if(engine.playReadMax<maxRead)maxRead=engine.playReadMax;
	    	if(eventLow>0 && extraBuffer==null)
	    	{
	    		location=5;
	    		extraBuffer=new byte[bufferSize2+1000];
	    	}
    		boolean res=false;
    		int repeat;
    			// Each attempt passes its index to playOnDevice. After seven failures, startPlayer
    			// still runs.
    			for(repeat=0;repeat<7;repeat++)//retry until the device opens
    			{
    				res=playOnDevice(repeat, 1);
    				if(res)break;
    			}
    		
    		startPlayer();
    		return true;
    	}catch(Throwable t)
    	{
    		// location records the last step reached, so the log shows where the exception came
    		// from.
    		engine.logException(1, "audioplayer.playspecified ("+SipCore.intToStr(location)+")", t);				
    	}
    	return false;
    }
	
	private void waitWhilePaused()//waits up to 2 sec unless stopped
    {
    	// Returns at once if already stopped. Because stopped is checked after each 100 ms sleep,
    	// a stop ends the wait within about 100 ms.
    	if(stopped)return;
    	
    	int i;
    	for (i=0;i<20;i++)
    	{
    		SipCore.sleepMs(100);
    		if(stopped)break;
    	}
    }
	
	@Override
	public final void run()
	{
		int location=0;
		try
		{
        try
        {
        	// location values are reported in the exception log at the end of run.
        	location=1;
        	engine.threadStarted("AudioPlayer");
            
        	log(5, "EVENT, start audio playback run "+SipCore.floatToStr(engine.getVolumeOut(call)));    
        	if(engine.getVolumeOut(call)<=0)
        	{
        		log(3, "WARNING, volumeout is "+SipCore.floatToStr(engine.getVolumeOut(call)));    
        	}

        	//0: not set yet, 1: marked as not playing, 2: marked as playing by plc
        	int playState = 0;

        	// With concealment disabled and no eventLow mode, the device is marked not playing
        	// straight away and playState is set to 1 so it is not marked again.
        	if(!engine.plcEnabled && eventLow<=0)
        	{
        		playState = 1;
        		engine.setNotPlaying("play1");				
        	}
        	else
        	{
        		engine.setPlaying("player000");
        	}
        	
        	
        	// Repeats the setup from startPlayback, so a thread started without it still has
        	// maxRead and extraBuffer.
        	location=2;
        	lastSampleSize=0;
        	maxRead=engine.playReadSize;
        	if(engine.playReadMax<maxRead)maxRead=engine.playReadMax;
        	
        	location=3;
        	if(eventLow>0 && extraBuffer == null)
        	{
        		location=5;
        		extraBuffer = new byte[bufferSize2 + 1000];
        	}

        	// emptyBufferNum counts passes where the queued amount did not change and wraps to 0
        	// after 20. lastAvail starts at -11, so the first pass with a normal count registers
        	// as a change.
        	int emptyBufferNum = 0;
			int lastAvail = -11;
			int maxBufferNum = 15;
			int maxEmptyBuffer = 0;
			int maxPlcTime = packetMs*2;
			int maxPlcCount = packetMs*2;
			
			// With packetMs 3, quality 1 gives maxBufferNum 4, maxEmptyBuffer 6 and a 3-frame
			// limit. Quality 5 gives 80, 0 and a 9-frame limit.
			if(qualityLevel<2)
			{
				maxBufferNum = 4;
				maxEmptyBuffer = 6;
				maxPlcTime = packetMs;
				maxPlcCount = packetMs;
			}
			else if(qualityLevel>4)
			{
				maxBufferNum = 80;
				maxEmptyBuffer = 0;
				maxPlcTime = packetMs*3;
				maxPlcCount = packetMs*3;
			}
			
        	location=6;
			
        	boolean plcLowLog = true;
			while(!stopped && !engine.terminating)
        	{
				location=7;
        		
        		// Until running is set, the thread idles in 300 ms steps.
        		if(!running)
        		{
        			sleep(300);
        			continue;
        		}
        		
        		if (!engine.isCallActive(call))//only if call active
        		{
        			sleep(100);
        			continue;
        		} 
				
        		location=8;
        		
        		// Streams engine.mpdSamples from offset lastSampleSize. Each pass takes the
        		// track's playback head position as the chunk size.
        		if(eventLow==2)
        		{
        			location=20;
        			if(!stopped)
        			{
        				sleep(1);
	        			if(!stopped)
	        			{
	        				location=21;
	        				
	        				// At the end of the samples, a device change waits and then restarts
	        				// from offset 0. Otherwise the device is marked not playing and the
	        				// thread idles in 1 s steps.
	        				if(lastSampleSize>=engine.mpdMaxSampleNum - 6)//the playback buffer reached its end
	        				{
	        					if(deviceChanged)
        		        		{
        		        			waitWhilePaused();
	
        		        			lastSampleSize=0;
        		        		}
	        					else
	        					{
	        						if(playState!=1)
	        						{
	        							engine.setNotPlaying("play4");
	        						}
	        						
	        						if(!stopped){sleep(1000);continue;}
				        			break;
	        					}
	        				}
	        				if(!stopped)
	        				{
	        					int sc = 0;
	        					if(audioTrack!=null)sc=audioTrack.getPlaybackHeadPosition();
	        					
		        				if(!stopped)
		        				{ 
		        					// Below 320 the chunk is too small, so the thread waits
		        					// briefly and retries. Cutting an oversized value to a third
		        					// keeps the copy inside extraBuffer.
		        					if(sc<320){sleep(0,1);continue;}
		        					if(sc>bufferSize2){sc=bufferSize2/3;}
		        					
		        					if(sc%2!=0)sc--;//must be even 
		        					
		        					location=22;
		        					if(!stopped)
		        					{
		        						int extraSize=sc;
		        						// Example: with mpdMaxSampleNum 10000, lastSampleSize 9500
		        						// and sc 800, 10300 is at least 9990, so extraSize becomes
		        						// 10000-9500-10 = 490.
		        						if(lastSampleSize+extraSize>=engine.mpdMaxSampleNum - 10)//check for end of buffer
		        						{
		        							location=200;
		        							extraSize=engine.mpdMaxSampleNum-lastSampleSize;
		        							extraSize-=10; 
		        							if(extraSize%2!=0)extraSize--;
		        						}
		        						
	        							// A chunk under 64 bytes, or one still reaching the end,
	        							// is handled like the end of the samples.
	        							if(extraSize<64 || lastSampleSize+extraSize >= engine.mpdMaxSampleNum-6)
		        						{
	        								if(deviceChanged)
	        		        				{
	        		        					lastSampleSize=0;
	        		        					if(!stopped){waitWhilePaused();continue;}
							        			break;
	        		        				}

	        								location=201;
		       								if(playState!=1)
	        								{
			                	        		engine.setNotPlaying("play5");
	        								}

											if(!stopped){sleep(1000);continue;}
							        		break;
		        						}
		        						if(extraSize<12){lastSampleSize=0;if(!stopped){sleep(2000);continue;}break;}

										location=202;
		        						// The offset advances only after the copy, so the next
		        						// pass continues where this one stopped.
		        						System.arraycopy(engine.mpdSamples, lastSampleSize, extraBuffer, 0, extraSize);

		        						location=23;
		        						lastSampleSize+=extraSize;		        						

		        						location=24;
		        						sendToPlayer(extraBuffer, extraSize, 3);

										// Sleeps about (extraSize-320)/16 ms; for example, a
										// 1920-byte chunk gives 1600/16 = 100 ms.
										extraSize -= 320;

		        						if(!stopped){SipCore.sleepMs(extraSize/16);location=25;continue;}
		        						break;
		        					}
		        				}
	        				}
	        			}
        			}
       				// Reached only when stopped became true inside this branch, and it ends the
       				// loop.
       				break;
        		}
        		
        		location=26;
        		if(stopped)break;

        		//check if plc allowed 
        		if(!engine.plcEnabled)
        		{
        			location=27;
        			if(!stopped)
        			{
        				if(playState!=1)
        				{
	        				engine.setNotPlaying("player21");
	        				playState = 1;
        				}
        				if(plcLowLog && engine.logLevel>=5){plcLowLog=false;log(5,"EVENT,plc is disabled because config");}
        				sleep(1000);continue;
        			}
        			break;
        		}
        		
        		
        		location=28;
        		// Concealment pauses while call.mediaState is 2 or 4, rechecking every 300 ms.
        		if(call!=null && (call.mediaState==4 || call.mediaState==2))
        		{
        			location=29;
        			if(!stopped)
        			{
        				if(plcLowLog && engine.logLevel>=5){plcLowLog=false;log(5,"EVENT,plc is disabled because ep muted");}
        				sleep(300);
        				continue;
        			}
        			break;
        		}
        		
        		location=30;
        		
				if(stopped)break;

				if(bufferState==0)
				{
					location=31;
					if(playState!=1)
					{
    					engine.setNotPlaying("player21");
    					playState = 1;
					}
					if(plcLowLog && engine.logLevel>=5){plcLowLog=false;log(6,"EVENT,plc is disabled because line avail is unreliable");}
    				sleep(600);continue;
				}
				else if(engine.extraProcessing<=1 && engine.extraProcessingUntil!=0 && SipCore.timeMs()<engine.extraProcessingUntil)
				{
    				if(playState!=1)
					{
    					engine.setNotPlaying("player22");
    					playState = 1;
					}
    				if(plcLowLog && engine.logLevel>=5){plcLowLog=false;log(5,"EVENT,plc is disabled because no extraprocessing");}
    				sleep(600);continue;
				}

				location=32;
				int bufsize = calcBufferSize(true,0);
				location=33;
				location=34;

				if(stopped || engine.terminating)break;

				// Example: if the last concealment was 40 ms ago, y = 300-40 = 260; with no recent
				// drop and no large backlog, delaySleep becomes 250. If nothing applies, 0-10
				// falls below 5 and becomes 9 ms.
				long delaySleep = 0;
				if(lastPlcTime!=0 && SipCore.timeMs()-lastPlcTime<100){long y=300 - (SipCore.timeMs()-lastPlcTime);if(y>0 && y<2000)delaySleep=y;}
				if(lastDropTime!=0 && SipCore.timeMs()-lastDropTime<1500){long y=1500 - (SipCore.timeMs()-lastDropTime);if(y>delaySleep && y<2000)delaySleep=y;}
				if(bufsize > avail*bufferFactor) {long y=(bufsize-avail*bufferFactor*20)/frameSize;if(y>delaySleep && y<2000)delaySleep=y;}//wait longer when many packets are buffered
				delaySleep = delaySleep - 10;
				
				if(delaySleep<5)delaySleep=9;
				
				// An unchanged queue grows emptyBufferNum. A change removes 5 from it, once it is
				// above 5, so a few active passes do not clear it.
				if(bufsize==lastAvail) {if(++emptyBufferNum>20)emptyBufferNum=0;}
				else 
				{ 
					if(emptyBufferNum>5)emptyBufferNum-=5; 
					lastAvail=bufsize; 
				}
				
				if(bufsize <= 0 && engine.logLevel>=6 && !engine.terminating){log(6,"EVENT,no packet queued for audio device "+SipCore.intToStr(bufsize));}
				
				// Concealment runs only when a small, nonzero amount is queued, the frame limit
				// and quiet periods are respected (100 ms after concealment, 1.5 s after a drop or
				// silence), and the receiver has not changed in the last 2 s.
				if(bufsize>0 && avail>0 && lastPacketSize<maxPlcTime && emptyBufferNum<maxBufferNum && bufferState!=0 && (packetCount>maxEmptyBuffer || lastPacketSize>0) && 
		        		(lastPlcTime==0 || SipCore.timeMs()-lastPlcTime>100) && (lastDropTime==0 || SipCore.timeMs()-lastDropTime>1500) && 
		        		(lastSilenceTime==0 || SipCore.timeMs()-lastSilenceTime>1500) && 
		        		(bufsize<=avail || bufsize<avail/2*bufferFactor  || bufsize<frameSize/2*bufferFactor) 
						&& aecBuffer!=null && bufsize<4000 && (call==null || call.rtpReceiver==null || call.rtpReceiver.lastChangeTime==0 || SipCore.timeMs()-call.rtpReceiver.lastChangeTime>2000))
				{
					//PLC
					location=35;
					// On the first concealment after being marked not playing, the state is chosen
					// by play level: above 5500 is loud, below 2000 is normal, and anything else
					// is medium.
					if(playState==1)
        			{
						location=36;
						playState = 2;
						if(engine.getPlayLevel(true)>5500){engine.setPlayingLoud("player0102");}
						else
						{
							engine.getPlayLevel(true);
							if(engine.getPlayLevel(true)<2000){engine.setPlaying("player0");}
							else {engine.setPlayingMedium("player0101");}
						}
        			}

					location=37;
					if(engine.debugLevel>4)
					{
						log(4, "EVENT,plc "+SipCore.intToStr(lastPacketSize)+" at avail "+SipCore.intToStr(bufsize)+" ("+SipCore.intToStr(avail)+" "+SipCore.intToStr(bufferFactor)+") normal: "+SipCore.intToStr(packetCount));
					}
	                
	                location=38;
	                
					// Speed-up is stopped before a frame is inserted.
					stopSpeedup(77);
	                
					lastEventC = SipCore.timeMs();
					
	                // generatePlc rewrites aecBuffer, or tries the Opus decoder first. Then avail
	                // bytes of aecBuffer go to the player with mode 4.
	                generatePlc(avail);
					
					noAvailCount++;
					jitterDepth++;
					sendToPlayer(aecBuffer, avail, 4);
					packetCount = 0;
					lastEventC = SipCore.timeMs();
					
					location=39;
					// Example: with packetMs 3 at the default quality, the sixth frame in a row
					// sets avail to 0.
					if(++lastPacketSize>=maxPlcCount)
					{
						avail = 0;
					}
					location=40;
						
					continue;
				}
				else if(engine.debugLevel>4 && bufsize>0 && avail>0 && (lastMissingRtpTime==0 || SipCore.timeMs()-lastMissingRtpTime>2500) && 
						(lastMissingTime==0 || SipCore.timeMs()-lastMissingTime> 200) && (lastPlcTime==0 || SipCore.timeMs()-lastPlcTime> 100) && 
						(lastDropTime==0 || SipCore.timeMs()-lastDropTime> 600) && bufsize < avail*bufferFactor && bufsize<4000)
				{
					location=41;
					lastMissingRtpTime=SipCore.timeMs();
					log(5,"EVENT,missing rtp receive at avail "+SipCore.intToStr(bufsize));
					if(!stopped){sleep(delaySleep);continue;}
					break;
				}
        		
        		if(stopped)break;
        		
        		location=42;
        		sleep(delaySleep);
        	}
						
        }catch(Throwable t)
        {
        	if(!engine.terminating)engine.logException(3, "audioplayer.run ("+SipCore.intToStr(location)+") ", t);
        }
        
		// If this thread is registered as one of the engine's shared players in these modes, the
		// reference is cleared and needClose is flagged.
		if((engine.playerMode==2 || engine.playerMode>3) && this==engine.sharedPlayer){engine.sharedPlayer=null;needClose=true;}
		if((engine.playerMode==2 || engine.playerMode>3) && this==engine.sharedP){engine.sharedP=null;needClose=true;}
		if((engine.playerMode==2 || engine.playerMode>3) && this==engine.sharedPlayer2){engine.sharedPlayer2=null;needClose=true;}
		if((engine.playerMode==2 || engine.playerMode>3) && this==engine.sharedP2){engine.sharedP2=null;needClose=true;}
		
		if(fallbackActive){needClose=true;}
		
		// The device line is closed only when the loop ended through a stop or an engine shutdown.
		// Setting stopped afterwards marks the thread as finished for other callers.
		if(stopped || engine.closing || engine.terminating){closeLine(true);}
		stopped=true;
		rxWindow = false;
		}catch(Throwable t)
		{
			//ignored
		}
    }
	
	/**
	 * First tries the secondary Opus codec with no input data, writing into opusPlcBuffer; if it
	 * yields exactly bufsize bytes they are copied to aecBuffer and it returns. Otherwise it scales each 16-bit sample of
	 * aecBuffer in place by 0.6. Repeated frames therefore fade: 10000 becomes 6000, then 3600.
	 */
	private void generatePlc(int bufsize) {
		try
		{
			if(bandCodecSecondary!=null)
			{
				if(opusPlcBuffer==null)opusPlcBuffer = new byte[opusMaxPacket+320];
				int c = bandCodecSecondary.decode(null, 0, opusPlcBuffer, bufsize, 0);
				if(c==bufsize){System.arraycopy(opusPlcBuffer,0,aecBuffer,0,bufsize);return;}
				
				if(engine.logLevel>=7){log(7, "WARNING, opus generated incorect plc packet "+SipCore.intToStr(c)+" "+engine.formatNumber(bufsize));}
			}

			for(int k=0;k<bufsize/2;k++)
    		{
    			int val = Math.round(0.60f * PcmSamples.getSample(aecBuffer, k*2));
    			short sample;
                // Clamps the result to the 16-bit range before storing it.
                if ( val <= -32768 ) sample = -32767;
                else if ( val >= 32767 ) sample = 32766;
                else sample = (short)val;
                
                PcmSamples.setSample(sample, aecBuffer, k*2);
    		}			
		}catch(Throwable t)
		{
        	engine.logException(3, "audioplayer.setplcvolume", t);
		}
	}
	
	/**
	 * Passes one packet to the codec and picks a frame count from the call's ptime/20, clamped to
	 * 1..8, then adjusted by packet length. It makes numplc-1 extra codec.processData(false) calls and
	 * returns the final codec.getProcessedData(outbuf, 0) result, or 0 after an exception.
	 */
	private int decodeSpeex(org.xiph.speex.SpeexDecoder codec, byte[] inbuf, int len, byte[] outbuf)
    {
		int location=0;
    	try
    	{
    		location=1;
    		codec.processData(inbuf, 0, len);
    		
    		location=2;
    		int numplc=1;
    		if(call!=null && call.codecInfo.ptime>0)
    		{
    			// Example: a ptime of 60 gives 3 frames.
    			numplc=call.codecInfo.ptime/20;
    		}
    		if(numplc<=0)numplc=1;
    		else if(numplc>8)numplc=8;
    		
    		//adjust the frame count to the packet length
    		if(codec==narrowCodec)
    		{
    			// Example: with numplc 3 and a 95-byte narrowband packet, the first test fails and
    			// len>90 sets numplc to 5.
    			if(numplc<6 && len>110)numplc=6;
   				else if(numplc<5 && len>90)numplc=5;
   				else if(numplc<4 && len>70)numplc=4;
    			else if(numplc<3 && len>50)numplc=3;
   				else if(numplc<2 && len>30)numplc=2;
    			else if(numplc>1 && len<10)numplc=1;
    			else if(numplc>2 && len<30)numplc=2;
   				else if(numplc>3 && len<50)numplc=3;
   				else if(numplc>4 && len<70)numplc=4;
    			else if(numplc>5 && len<90)numplc=5;
   				else if(numplc>6 && len<110)numplc=6;
    		}
    		else if(codec==halfWideCodec)
    		{
    			if(numplc<6 && len>289)numplc=6;
   				else if(numplc<5 && len>237)numplc=5;
    			else if(numplc<4 && len>185)numplc=4;
    			else if(numplc<3 && len>133)numplc=3;
   				else if(numplc<2 && len>74)numplc=2;
    			else if(numplc>1 && len<26)numplc=1;
    			else if(numplc>2 && len<74)numplc=2;
   				else if(numplc>3 && len<133)numplc=3;
   				else if(numplc>4 && len<185)numplc=4;
    			else if(numplc>5 && len<237)numplc=5;
   				else if(numplc>6 && len<289)numplc=6;
    		}
    		else if(codec==speexDecoderUwb)
    		{
    			if(numplc<6 && len>407)numplc=4;
   				else if(numplc<5 && len>333)numplc=4;
    			else if(numplc<4 && len>259)numplc=4;
    			else if(numplc<3 && len>185)numplc=3;
   				else if(numplc<2 && len>111)numplc=2;
    			else if(numplc>1 && len<37)numplc=1;
    			else if(numplc>2 && len<111)numplc=2;
   				else if(numplc>3 && len<185)numplc=3;
   				else if(numplc>4 && len<259)numplc=4;
    			else if(numplc>5 && len<333)numplc=5;
   				else if(numplc>6 && len<407)numplc=6;
    		}
    		
			location=3;
			
			for(int i=1;i<numplc;i++)
    		{
    			codec.processData(false);//plc
    		}
			
    		location=4;
    		
    		return codec.getProcessedData(outbuf, 0);
    	}catch(Throwable t)
    	{
    		engine.logException(3, "audioplayer.SpeexDecode ("+SipCore.intToStr(location)+")", t);		
    	}
    	return 0;
    	
    }
	
	/**
	 * Combines the shared wrap count and a 16-bit sequence number into one index: wrap count in
	 * the high bits, i in the low 16. i must be 0–65535 because it is ORed in without masking.
	 * call and call.srtpIn must be non-null.
	 */
	private long extendSeqNumber(int i)
    {
		long _s_h=call.srtpIn.wrapCount;
		int diff=i-call.srtpIn.lastSeq;
    	// A drop of more than 32768 means the sequence wrapped forward, so the shared counter is
    	// incremented. Example: lastSeq 65530 and i 5 give diff -65525; wrapCount goes from 0 to 1
    	// and the result is 65536+5 = 65541.
    	if((diff) < -32768)
    	{
    		call.srtpIn.wrapCount++;
    		_s_h=call.srtpIn.wrapCount;
    		
    		if(engine.debugLevel>=5)log(5,"EVENT, srtp in seq wrap b. diff: "+SipCore.intToStr(diff)+", oldseq: "+SipCore.longToStr(lastLateTime)+", currseq: "+SipCore.intToStr(i)+", _s_l: "+SipCore.intToStr(call.srtpIn.lastSeq)+", wrapcount: "+SipCore.longToStr(call.srtpIn.wrapCount));
    	}
    	else if((diff) > 32767 && _s_h > 0)
    	{
    		// A jump of more than 32767 means a late packet from before the last wrap. It uses the
    		// previous count without changing the counter.
    		_s_h=call.srtpIn.wrapCount-1;

    		if(engine.debugLevel>=5)log(5,"EVENT, srtp in seq wrap c. diff: "+SipCore.intToStr(diff)+", oldseq: "+SipCore.longToStr(lastLateTime)+", currseq: "+SipCore.intToStr(i)+", _s_l: "+SipCore.intToStr(call.srtpIn.lastSeq)+", wrapcount: "+SipCore.longToStr(call.srtpIn.wrapCount));
    	}
    	
    	if(_s_h<0)_s_h=0;
    	
    	// Stores i only so the wrap log lines can show it as oldseq.
    	lastLateTime = i;
    	return (_s_h << 16) | (long)i;
    }

}
