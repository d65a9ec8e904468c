/*
 * Sets up playback of received call audio and tracks how much of it is still buffered. The
 * constructors fix the engine, the payload type and the call first, then run initialize.
 * initialize derives the sample rate, dropping Opus to narrowband when the device check in
 * isWidebandSupported fails, and sets the jitter level and first prebuffer from transport, CPU
 * speed, per-device history and recording state. It then allocates the working buffers. Most
 * settings are read from the shared SipEngine. Logging appends a state snapshot of the player, and
 * computeDelay estimates the bytes still buffered from write counts and elapsed time.
 */
package com.lanmelio.mizudroid.sipstack;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.lanmelio.mizudroid.codec.OpusCodec;
import com.lanmelio.mizudroid.module.ModuleCodec;

/**
 * Runs as its own thread, named in initialize. The fields hold per-player decode, jitter, routing
 * and statistics state, and most of it is read or written through the shared engine.
 */
public final class AudioPlayer extends Thread {
   boolean running = false;
   AudioTrack audioTrack = null;
   AudioFormat audioFormat = null;
   CallSession call = null;
   /**
    * Shared by all players. It is seeded once from engine.randomInt and then cycled to give each
    * new player a playerId.
    */
   static int counter = 0;
   int playerId = 0;
   boolean paused2 = false;
   Mediaench engine_ = null;
   AudioQueue queue = null;
   AudioQueue queue2 = null;
   org.b.a.y narrowCodec = null;
   org.b.a.y halfWideCodec = null;
   org.b.a.y speexDecoderUwb = null;
   OpusCodec bandCodecPrimary = null;
   OpusCodec bandCodecSecondary = null;
   OpusCodec bandCodec48 = null;
   OpusCodec bandCodec24 = null;
   AudioManager audioManager = null;
   private AudioRouteController audioRouteController;
   private AudioFocusStrategy audioFocusStrategy;
   gsmnative gsmNative = null;
   GsmCodec gsmFallback = null;
   g9main g9Codec = null;
   ModuleCodec moduleCodec = null;
   boolean stopped = false;
   int abruption = 3;
   long lastPacketTime = 0L;
   public AEC echoCanceller = null;
   SilenceDetector vad = null;
   int vadState = -1;
   public int isSpeaking = -1;
   int lastStatus = 0;
   int lastSpeaking = -1;
   int fastAecCount = 0;
   int aecCount = 0;
   boolean paused = false;
   boolean restarted = false;
   int abruptionSum = 0;
   static int abruptionLimit = 30;
   int lastSampleCount = 0;
   int sameSeqWarn = 0;
   int sameSeqTotal = 0;
   int orderedJumpCount = 0;
   int ssrcSkipCount = 0;
   int jumpFwdCount = 0;
   int resyncCount = 0;
   int markerCount = 0;
   int timestampIssues = 0;
   int timestampIssueLimit = 18;
   float playerVolume = 1.0F;
   float effectiveVolume = 1.0F;
   int volumeStep = 0;
   boolean volumeChanged = false;
   boolean firstPacket = true;
   boolean firstWrite = true;
   int writeCount = 0;
   boolean playStateReliable = true;
   int badStateCount = 0;
   boolean deviceChanged = false;
   boolean playStateTracking = false;
   int lastBufferSize = -1;
   int flushCount = 0;
   public int instanceCounter = 0;
   boolean closingFlag = false;
   int lastPlayState = -1;
   private int delayState = 0;
   boolean dropAlgReliable = true;
   int minWriteSize = 1280;
   int avail = 0;
   int bufferedBytes = 0;
   boolean flushing = false;
   byte[] convertBuffer = null;
   byte[] jitterBuffer = null;
   byte[] recvBuffer = null;
   int speakerMode = 0;
   int cseqMode = 0;
   byte[] spareBuffer = null;
   int spareLength = 0;
   int qualityLevel = 3;
   byte[] decodeBuffer = null;
   byte[] aecBuffer = null;
   byte[] opusPlcBuffer = null;
   int minPacketLen = 0;
   int decodedLength = 0;
   int aecLength = 0;
   int lastPacketSize = 3;
   int opusMaxPacket = 1300;
   int bufferFactor = 2;
   int jitterBytes = 0;
   int jitter = 0;
   int prevSeq = -15;
   int gainDb = -15;
   long lastTimestamp = 0L;
   long timestampBase = -7417L;
   long timestampIncrement = 0L;
   long timestampDelta = 0L;
   long candidateDelta = 0L;
   long deltaStreak = 0L;
   boolean autoAdjust = true;
   int speedupLevel = 0;
   boolean lostFlag = false;
   boolean mutedNotified = false;
   int channelCount = 1;
   /**
    * First prebuffer depth. initialize sets it to two thirds of qualityLevel, shifts it by
    * per-device history and clamps it to the range 0 to qualityLevel + 3.
    */
   int maxDelay = 0;
   int delayStep = 1;
   int initialPrebuffer = 0;
   int prebufferCount = 0;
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
   long packetsPlayed = 0L;
   long bytesReceived = 0L;
   long bytesPlayed = 0L;
   float sampleRate = 8000.0F;
   float deviceSampleRate = 8000.0F;
   float maxSampleRate = 8000.0F;
   int channels = 1;
   int deviceChannels = 0;
   int frameBytes = 0;
   /**
    * Byte capacity used to size pcmBuffer and outputBuffer. computeDelay also uses it as the upper
    * bound for a believable buffered-byte estimate.
    */
   int bufferSize2 = 32000;
   int lastLevel = -8;
   int prevLevel = -9;
   public long lastConnectTime = 0L;
   public String currentDevice = "";
   public String previousDevice = "";
   boolean deviceAvailable = true;
   AudioResampler resampler = null;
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
   SipEngine engine = null;
   long createdTime = 0L;
   CallHandler callHandler = null;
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
    * Bytes counted since lastCheck. computeDelay compares it with what should have played in that
    * time and resets both values when the estimate is out of range.
    */
   int bytesSinceCheck = 0;
   long lastCheck = 0L;
   /**
    * Bytes played per 20 ms. The value 320 matches 16-bit mono at 8000 Hz, which is 160 samples of
    * 2 bytes each.
    */
   int frameSize = 320;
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
   int plcLength = 0;
   int lastPayloadType = 0;
   int payloadChanges = 0;
   int lastSsrc = 0;
   int ssrcChanges = 0;
   int lastMarker = 0;
   int markerFrames = 0;
   long lastSeqTime = 0L;
   long lastRtpTimestamp = -914L;
   int seqGap = 0;
   int lastSeq = 0;
   int seq = 0;
   int seqWraps = 0;
   long lastReceiveTime = 0L;
   int receiveGap = 0;
   int availablePackets = 0;
   long lastAvailTime = 0L;
   int availMin = 0;
   int availMax = 0;
   int availAverage = 0;
   int lastAvail = -1;
   boolean availTracking = false;
   long openTime = 0L;
   long firstPlayTime = 0L;
   int openStep = 0;
   boolean opened = false;
   boolean playing = false;
   boolean stopping = false;
   boolean closing = false;
   boolean canQueueCache = false;
   String info = "";
   int lastWritten = 0;
   int chunkSize = 0;
   boolean modeChanged = false;
   long lastWriteTime = 0L;
   long idleTime = 0L;
   long lastPlcTime = 0L;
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
         if (!this.deviceChanged || this.currentDevice.length() <= 0 || this.lastConnectTime == 0L || SipEngine.currentTime() - this.lastConnectTime >= 10000L) {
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

         this.log(5, "EVENT, create audio player with payload " + SipEngine.intToString(this.payloadType) + " " + this.engine.payloadName(this.payloadType) + " (" + this.engine.describePlayer(this) + ")");
         this.sampleRate = this.engine.sampleRateFor(this.payloadType);
         this.channelCount = this.engine.audioChannels;
         // Switches Opus wideband, super-wideband and fullband to the narrowband payload at 8000
         // Hz. For example, opusPayloadWb with widebandLevel 50 is downgraded, because
         // isWidebandSupported returns false.
         if (!this.isWidebandSupported() && (this.payloadType == this.engine.opusPayloadSwb || this.payloadType == this.engine.opusPayloadFb || this.payloadType == this.engine.opusPayloadWb)) {
            this.log(5, "EVENT,auto lower opus decoding samplerate because high samplerate is not supported by audio device " + SipEngine.intToString(this.engine.audioChannels) + " " + SipEngine.intToString(this.engine.widebandLevel) + " " + SipEngine.intToString(this.channelCount));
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
            this.log(5, "EVENT,increase audio jitter because of tcp transport " + SipEngine.intToString(jitterIncrease));
         } else if (this.engine.cpuSpeed(true) < 790) {
            ++jitterIncrease;
            this.log(5, "EVENT,increase audio jitter because of cpu speed " + SipEngine.intToString(jitterIncrease));
         }

         if (this.engine.jitterHistory > 4 && this.deviceHashCode == this.engine.lastDeviceHash) {
            ++jitterIncrease;
            this.log(5, "EVENT,increase audio jitter because of history " + SipEngine.intToString(jitterIncrease));
         } else if (this.engine.jitterHistory < -4 && this.deviceHashCode == this.engine.lastDeviceHash) {
            --jitterIncrease;
            this.log(5, "EVENT,decrease audio jitter because of history " + SipEngine.intToString(jitterIncrease));
         }

         if (!this.engine.isRecording(this.call)) {
            ++jitterIncrease;
            this.log(5, "EVENT,increase audio jitter because no recording " + SipEngine.intToString(jitterIncrease));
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
         // Stays null when echo cancellation is off.
         if (this.engine.aecEnabled) {
            this.aecBuffer = new byte[this.opusMaxPacket + 320];
         }

         // channels becomes 2 only after decodeBuffer has been sized, so that size uses the
         // earlier channel count.
         if (this.engine.stereoPlayback) {
            this.channels = 2;
         }

         this.rtpHeader = new byte[this.headerLength];
         this.csrcBytes = new byte[this.ciLength];
         this.sidBuffer = new byte[8];
         this.rtpHeader2 = new byte[this.seqLength];
         this.rtcpBuffer = new byte[8];
         this.outputBuffer = new byte[this.bufferSize2 + 100];
         // Created and registered only once per player, and only when engine.audioRouteMode is
         // above 1.
         if (this.audioRouteController == null && this.engine.audioRouteMode > 1) {
            this.audioRouteController = AudioRouteController.getInstance(this.engine.context);
            this.audioRouteController.registerReceiver();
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
            this.engine.writeLog(level, msg + " [audioplayer closed id: " + SipEngine.intToString(this.currentId) + ", avail: " + SipEngine.intToString(this.availablePackets) + " (" + SipEngine.intToString(this.debugStage) + " " + SipEngine.intToString(this.debugReason) + " " + SipEngine.intToString(this.debugState) + "), jitter: " + SipEngine.intToString(this.jitter) + ", abruption: " + SipEngine.intToString(this.abruption) + ", sequencenumber: " + SipEngine.intToString(this.seq) + "]", false);
         } else {
            this.engine.writeLog(level, msg + " [audioplayer running id: " + SipEngine.intToString(this.currentId) + ", avail: " + SipEngine.intToString(this.availablePackets) + " (" + SipEngine.intToString(this.debugStage) + " " + SipEngine.intToString(this.debugReason) + " " + SipEngine.intToString(this.debugState) + "), jitter: " + SipEngine.intToString(this.jitter) + " queue: " + SipEngine.intToString(this.queue != null ? this.queue.pendingPackets() : -1) + ", queue2: " + SipEngine.intToString(this.queue2 != null ? this.queue2.pendingPackets() : -1) + ", abruption: " + SipEngine.intToString(this.abruption) + ", sequencenumber: " + SipEngine.intToString(this.seq) + ", isspeaking: " + SipEngine.intToString(this.isSpeaking) + "]", false);
         }
      }
   }

   /**
    * Payload choice: an explicit non-negative type wins. Otherwise the engine's preferred payload
    * is used if it is set and enabled, and otherwise the engine default.
    */
   public AudioPlayer(SipEngine ep, int _payloadType) {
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
      long now = SipEngine.currentTime();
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
               // Below the threshold the raw difference is returned. It may be negative or at
               // least bufferSize2.
               if (this.delayCounter > 60) {
                  this.debugState = 33;
                  return -1;
               } else {
                  this.debugState = 34;
                  return (int)expectedDiff2;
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
                  return (int)expectedDiff2;
               }
            }
         }
      } else {
         this.debugState = 30;
         return 0;
      }
   }

}
