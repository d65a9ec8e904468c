/*
 * Tracks playback state for one received audio stream and estimates how many bytes are still
 * waiting to be heard. A constructor picks the payload type and then calls initialize(), which
 * reads settings from the engine. From those it derives the sample rate, jitter and prebuffer
 * depths and allocates the working buffers, so the engine must be set before it runs. setEndpoint
 * and reassignEndpoint link the player to a call endpoint. getBufferedSamples combines the
 * AudioTrack head position, the second queue's estimate and a wall-clock estimate from
 * getPendingDelay. These methods share the counters bytesWritten, bytesWrittenTotal,
 * firstWriteTime and backlog, and the flags bufferSizeUnreliable and playStateReliable, which only
 * ever switch to the fallback path.
 */
package com.lanmelio.mizudroid.sipstack;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.Iterator;

public final class AudioPlayer extends Thread{
	
	boolean playing=false;
	AudioTrack audioTrack=null;
	AudioFormat audioFormat = null;
	Endpoint endpoint=null;
	
	
	/**
	 * Shared by every player. initialize() seeds it with engine.randomInt(0,7) while it is zero,
	 * then increments it and wraps it to 1 on reaching 10, so playerId stays in 1..9.
	 */
	static int instanceCount=0;
	int playerId = 0;
	boolean running=false;
	
	Mediaench mediench = null;
	AudioQueue bufferOne=null,bufferTwo=null;
	
	org.b.a.y narrowDecoder=null;
	org.b.a.y codec16k=null;
	org.b.a.y codec32k=null;
	com.lanmelio.mizudroid.audio.AudioBuffer bufferOne2=null,bufferTwo2=null,bufferThree=null,bufferFour=null;
	
	AudioManager audioManager=null;
	private AudioRouter bluetoothHelper;
	private AudioFocusHelper encoder;
	gsmnative gsmCodec=null;
	GsmFallbackCodec fallbackCodec = null;
        g9main codecG9=null;
	com.lanmelio.mizudroid.codec.AudioCodec codecH=null;
	
	boolean paused=false;
	
	int abruption=3;
	long startTime2=0;	
	
	public AEC echoCanceller=null;
	SilenceDetector aecFilter=null;
	int fastAecState=-1;
	int fastAecCount=0;
	int fastAecPrevious=-1;
	int phase=0;
	int flowState=0;
	boolean fastAecActive=false;
	int abruptionCount=0;
	int seqRepeatCount=0;
	int repeatLogCount=0;
	int repeatTotal=0;
	int outOfOrderCount=0;
	int ssrcBadCount=0;
	int ssrcChangeCount=0;
	int ssrcChangeTotal=0;
	int markerCount=0;
	int timestampIssueCount=0;
	
	
	int targetDelay = 18;
	
	float gain = 1.0f;
	float gainFactor = 1.0f;

	int reinviteCounter=0;
	boolean reinviteSent=false;
	
	boolean autoRecover=true,canRetry=true;
	int limitLevel=0;
	boolean allowPlc=true;
	int dropCount=0;
	boolean useAltName=false;
	
	boolean finished=false;
	
	int lastBluetoothMode=-1;
	int lastEdMode=0;
	
	int streamType = 0;
        
	boolean underrun=false,bufferSizeUnreliable=false,dropAlgReliable=true;
	
	
	int bufferSize = 1280;
        
	int subsCount=0,idleCount=0;
	boolean bluetoothScoOn=false;

	byte decodeBuf[]=null;
	byte[] frameBufferA = null;
	byte[] frameBufferB = null;
	int modeOption = 0;
	int reorderState = 0;
	byte[] spareBuffer = null;
	int spareIndex=0;
	
	
	/**
	 * Starts from engine.jitterSetting and is then shifted by the adjustments counted in
	 * initialize().
	 */
	int baseJitter = 3;
	
	byte decodeBuffer[] = null;
	byte jitterBackup[] = null;
	byte[] plcOpusBuffer = null;
	int frameSize = 0;
	int threshold = 0;
	int lastFill = 0;
	int bufferFrames = 3;
	int jitterTargetMs = 1300;
	int bufferMultiplier = 2;
	int jitterBytes = 0;
	int jitterPackets = 0;
	int gainDb = -15;
	int prevSeq=-15;
	long lastTimestamp=0;
	long lastDtmfTs = -7417L;
	long tsIncrement=0;
	long lastPlayTime=0;
	long tsCandidate=0;
	long tsStableCount=0;
	boolean firstRun=true;
	boolean dropping = false;
	boolean dropped2 = false;
	boolean firstOpen=true;
	int maxJitter=0;
	int prebufferStart = 0;
	int prebufferExtra = 0;
	long firstPrebufTime = 0;
	long lastLossTime = 0;
	long prevPrebufTime = 0;
	boolean firstRun2 = true;
	long lastDropTime = 0;
	int lateCount = 0;
	int dropEvents = 0;
	int markerEvents = 0;
	int droppedCount = 0;
	int lostCount = 0;
	int prebufEvents2 = 0;
	int dropEvents2 = 0;
	long startTime = 0;
	long openTime = 0;
	long pauseTime = 0;
	long abruptTimer = 0;
	
	float sampleRate=8000;
	float openedSampleRate=8000;
	float maxSampleRate=8000;
	int channels = 1;
	int prebufBackoff = 0;
	int bitsPerSample = 0;
	int bufferSize2 = 32000;
	int gainDb2 = -8;
	int lastPayloadLen = -9;
	public String currentDevice="";
	public String localName="";
	
	boolean firstOpen2=true;
	
	byte decodeOut[]=null;
	public int payloadType=0;
	
	int bufferBytes = 12000;
	int dropThreshold = 30;
	float speedFactor = 1.0f;
	int maxBufferSize=32000;
	
	boolean overflowFlag=false;
	
	
	
	PhoneCore engine=null;
	long lastRtpTime = 0;
	PcmProcessor audioSettings=null;
	int burstCount = 0;
	long lastOpenTime = 0;
	long ssrcBlock = 0L;
	int payloadLogCount = 0;
	int savedAudioMode = -3;
	boolean flushRequested = false;
	boolean firstRun3 = true;
	long lastOpenStart = 0;
	
	int lastPlayed = 0;
	int lastRecorded=0;
	long lastPlayIndex=0;
	
	int deviceHash=0;
	int bufferedCount=0;
	
	int rtpHeaderLen=4;
	byte rtpHeader[] = null;
	
	int timestampLen=4;
	byte[] tsBytes = null;
	byte[] tsBytes2 = null;
	
	int seqBytesLen = 4;
	byte[] seqBytes = null;
	byte[] seqBytes2 = null;
	
	byte payloadBuf[]=null;
	public int playerNumber=0;
	static int playerSeq=0;
	
	long lastCheckTime = 0;
	int lastBufferSize = -66;
	int sameBufferCount = 0;
	int badBufferCount=0;
	int flushCount = 0;
	
	int bytesWritten = 0; //bytes written to audiotrack
	int bytesWrittenTotal = 0; //bytes written to audiotrack
	long firstWriteTime = 0; //in ms
	/**
	 * getPendingDelay treats this as the bytes played per 20 ms, so 320 means 16000 bytes per
	 * second.
	 */
	int frameSize2 = 320;
	
	/**
	 * Raised by 20 for each out-of-range pending-delay estimate and lowered by 1 for each valid
	 * one. While it is above 60 or 100, getPendingDelay reports -1 instead of a value.
	 */
	int backlog = 0;
	
	int playStateStuckCount=0;
	boolean playStateLatched=false;
	boolean playStateReliable=true;
	
	int lastRoundCount = 0;
	public long lastCloseTime=0;
	
	boolean threadRunning=false;
	boolean wasStarted=false;
	
	boolean forcePlay=false;
	
	int chunkSize = 320;
	int cachedJitterLevel = 100;
	long lastJitterCalc = 0;
	int writeCount = 0;
	int writeOffset = 0;
	byte[] writeBuffer = null;
	int writeBufferLen = 0;
	int silenceLen = 0;
	byte[] silenceBuffer = null;
	int packetCount = 0;
	int lostPackets = 0;
	int latePackets = 0;
	int duplicatePackets = 0;
	int reorderedPackets = 0;
	int plcFrames = 0;
	int silenceFrames = 0;
	int skippedFrames = 0;
	long lastPacketTime = 0;
	long lastPacketTimestamp = -914L;
	int lastSequence = 0;
	int expectedSequence = 0;
	int seq = 0;
	int prevSequence = 0;
	long lastStatTime = 0;
	int statPackets = 0;
	int available = 0;
	long lastAvailTime = 0;
	int minAvailable = 0;
	int maxAvailable = 0;
	int avgAvailable = 0;
	int lastPayloadType = -1;
	boolean payloadChanged = false;
	long lastResizeTime = 0;
	long lastUnderrunTime = 0;
	int underrunCount = 0;
	boolean muted = false;
	boolean holdState = false;
	boolean speakerOn = false;
	boolean restartRequested = false;
	boolean stopRequested = false;
	int restartCount = 0;
	boolean closing = false;
	long totalPlayedBytes = 0;
	long totalPackets = 0;
	long totalLost = 0;
	long totalLate = 0;
	long totalDropped = 0;
	long totalPlc = 0;
	long totalSilence = 0;
	long totalDecodeTime = 0;
	int decodeErrors = 0;
	byte[] resampleBuffer = null;
	byte[] stereoBuffer = null;
	public int jitterMs = 0;
	public int maxJitterMs = 0;
	long lastJitterLog = 0;
	public int packetsReceived = 0;
	public int packetsLost = 0;
	public int audioQuality = 1;
	private long lastRouteCheck = 0L;
	int echoDelay = 0;
	int echoOffset = 0;
	byte[] echoBuffer = null;
	int echoBufferLen = 0;
	long lastEchoTime = 0;
	long lastVolumeCheck = 0;
	long lastStatLog = 0;
	long lastQueueCheck = 0;
	long lastWriteTime = 0;
	
	/**
	 * The checks run in order and the first match wins. No audio device gives false; a rate
	 * already above 8100 while playing gives true; resampleMode 0 or 1 forces false or true. Any
	 * other mode falls through to widebandSupported combined with firstOpen.
	 */
	private boolean canUseWideband()
	{
		if (!engine.audioDeviceAvailable)
			return false; //no audio device
		
		if (sampleRate > 8100 && playing)
			return true;
		
		if (engine.resampleMode == 0)
			return false;
		else if (engine.resampleMode == 1)
			return true;
	
		if (engine.widebandSupported && firstOpen) return true;
		
		return false;
	}
	
	/**
	 * A Throwable anywhere is only logged, so a failure partway through leaves later fields, such
	 * as the buffers, at their defaults.
	 */
	private void initialize() {
		try {
		
		setName("AudioPlayer");
		
		// A jitter setting of 0 also clears firstRun.
		baseJitter = engine.jitterSetting;
		if (baseJitter == 0)
			firstRun = false;

		currentDevice = engine.audioDevice;
		engine.playerStopped = false;
		engine.playerOpenCount++;
		
		modeOption= engine.playerMode;
				
		++playerSeq;
		
		playerNumber=playerSeq;
		
		// Example: a seed of 5 gives the first player id 6, and after id 9 the counter wraps to 1.
		if (instanceCount == 0) {
			instanceCount = engine.randomInt(0, 7); //initialize to random value
		}
		 
		if (++instanceCount >= 10) instanceCount = 1; //increment player instance counter
		playerId = instanceCount;
		
		if (engine.reorderPackets)
			reorderState = 1;
		

		log(5,"EVENT, open audio player with payload "+PhoneCore.intToString(payloadType)+" "+engine.payloadName(payloadType));
			
		// Any payload not listed here plays at 8000 Hz.
		if (payloadType == engine.payload32k)
			sampleRate = 32000;
		else if (payloadType == engine.payload16k)
			sampleRate = 16000;
		else if (payloadType == engine.payloadOpus48k)
			sampleRate = 48000;
		else if (payloadType == engine.payloadOpus24k)
			sampleRate = 24000;
		else if (payloadType == engine.payloadOpus16k)
			sampleRate = 16000;
		else
			sampleRate = 8000;
		
		// Must be set before canUseWideband is called, because that method's last check reads
		// firstOpen.
		firstOpen=engine.widebandSupported;
		
		// When wideband is refused, Opus payloads are switched to the 8 kHz Opus payload. The 16k
		// and 32k payloads keep their type, and only the rate drops to 8000.
		if (!canUseWideband() && (payloadType == engine.payloadOpus48k || payloadType == engine.payloadOpus24k || payloadType == engine.payloadOpus16k || payloadType == engine.payload32k || payloadType == engine.payload16k))
		{
			log(5,"EVENT,auto lower opus decoding samplerate because high samplerate is not supported by audio device");
			if (payloadType == engine.payloadOpus48k || payloadType == engine.payloadOpus24k || payloadType == engine.payloadOpus16k)
				payloadType = engine.payloadOpus8k;
			sampleRate = 8000;			
		}

		if (!canUseWideband() && sampleRate > 8100){
			log(3,"WARNING,using wideband samplerate while not supported");
		}
			
                // Counts reasons to deepen the jitter buffer: transport 3, 4 or 5, CPU speed under
                // 790, and a history above 4 for the same device.
                int psq = 0;
		if (engine.getTransport() == 3 || engine.getTransport() == 4 || engine.getTransport() == 5)
		{
			log(5,"EVENT,increase audio jitter because of tcp transport"); 
			++psq;
		}

		if (engine.getCpuSpeed(true) < 790)
		{ //low cpu power needs more jitter
			log(5,"EVENT,increase audio jitter because of cpu speed"); 
			++psq;
		}

		if (engine.jitterHistory > 4 && deviceHash == engine.historyDeviceId)
		{
			log(5,"EVENT,increase audio jitter because of history"); 
			++psq;
		}
		else if (engine.jitterHistory < -4 && deviceHash == engine.historyDeviceId)
		{
			log(5,"EVENT,decrease audio jitter because of history"); 
                        // For the decrease, psq is capped at 1 before it is lowered, so the net
                        // change is never positive. Example: TCP plus a slow CPU gives 2, which
                        // becomes 1 and then 0.
                        if (psq > 1)
                            psq = 1;
			--psq;
		}
		
		baseJitter+=psq;
		
		// Integer division, so a baseJitter of 4 gives 8/3 = 2.
		maxJitter=2*baseJitter/3; //2/3*base;
		
		// History moves the value by up to 2 in either direction, but only when deviceHash equals
		// engine.historyDeviceId.
		if (engine.prebufferHistory > 14 && deviceHash == engine.historyDeviceId)
		{ //increase first prebuffering because of history
			log(5,"EVENT,increase2 audio first prebuffering because of history"); 
			++maxJitter;
			++maxJitter;
		}
		else if (engine.prebufferHistory > 4 && deviceHash == engine.historyDeviceId)
		{ //increase first prebuffering because of history
			log(5,"EVENT,increase audio first prebuffering because of history"); 
			++maxJitter;
		}
		else if (engine.prebufferHistory < -14 && deviceHash == engine.historyDeviceId)
		{ //decrease first prebuffering because of history
			log(5,"EVENT,decrease2 audio first prebuffering because of history"); 
			--maxJitter;
			--maxJitter;
		}
		else if (engine.prebufferHistory < -4 && deviceHash == engine.historyDeviceId)
		{ //decrease first prebuffering because of history
			log(5,"EVENT,decrease audio first prebuffering because of history"); 
			--maxJitter;
		}
		
		// Clamped to the range 0..baseJitter+3 before it becomes prebufferStart.
		if (maxJitter < 0)
			maxJitter=0;
		else if (maxJitter > baseJitter+3)
			maxJitter = baseJitter+3;
		
		prebufferStart=maxJitter;
		
		playing=false;
		
		// With the default bufferSize2 of 32000, this holds 33000 bytes.
		decodeOut = new byte[bufferSize2+1000];	
		
		// The allocations below read maxBufferSize and channels as they stand after this call.
		configureBuffers();
		
		maxSampleRate = sampleRate;
		
		// Below 32000 the size is a fixed 64000. Up to 64000 per channel it doubles, so the
		// default mono 32000 gives 68200. Larger sizes get a single size plus 4200.
		if (maxBufferSize < 32000)
			decodeBuffer = new byte[64000];
		else if(maxBufferSize <= 64000*channels)
			decodeBuffer = new byte[maxBufferSize*channels*2+4200]; //two times maxBufferSize
		else
			decodeBuffer = new byte[maxBufferSize*channels+4200];
		
		frameBufferA = new byte[maxBufferSize+4200];
		frameBufferB = new byte[maxBufferSize+4200];

		if (engine.jitterBackupEnabled)
			jitterBackup = new byte[jitterTargetMs+320];
		
		// channels becomes 2 only after the allocations above, so they used the earlier value.
		if (engine.stereoPlayback)
		{
			this.channels=2;
		}
				
		
		// Scratch arrays are sized from the length fields, 4 bytes each by default, with 8-byte
		// spares. payloadBuf is 32100 bytes by default.
		rtpHeader=new byte[rtpHeaderLen];
			
		tsBytes=new byte[timestampLen];
		tsBytes2=new byte[8];
		seqBytes=new byte[seqBytesLen];
		seqBytes2=new byte[8];
		
		payloadBuf=new byte[bufferSize2+100];
				
		// Registered at most once per player, and only when bluetoothMode is above 1.
		if (bluetoothHelper == null && engine.bluetoothMode > 1) {
		    bluetoothHelper = AudioRouter.getInstance(engine.context);
		    bluetoothHelper.register();
		}	
		
		} catch (Throwable e) {
			engine.logException(3,"audioplayer.Construnct ",e);
		}
	}

	/**
	 * Does nothing without an engine, so calls made before engine is assigned are lost.
	 */
	final void log(int loglevel, String msg)
	{
		if (engine == null)
			return;
		
		if (loglevel <= 1 || loglevel <= engine.logLevel)
		{
			// Levels 0 and 1 always pass the level check. They are written bare while logLevel is
			// 5 or less. Every other logged message gets the player number, available bytes, both
			// queue sizes (-1 when a queue is null), abruption and the sequence number appended.
			if (loglevel < 2 && engine.logLevel <= 5)
			{
				engine.logMessage(loglevel, msg, false);
			}
			else
			{
				engine.logMessage(loglevel, msg+" [audioplayer "+PhoneCore.intToString(playerNumber)+" avail: "+PhoneCore.intToString(available)+", queue: "+PhoneCore.intToString(bufferOne != null ? bufferOne.size() : -1)+", queue2: "+PhoneCore.intToString(bufferTwo != null ? bufferTwo.size() : -1)+" abruption: "+PhoneCore.intToString(abruption)+", sequencenumber: "+PhoneCore.intToString(seq)+"]", false);
			}
		}
	}
	
        /**
         * A payload of 0 or more is used as given. Otherwise engine.forcedPayload is used unless
         * it is -1, and then the engine's preferred payload. engine and audioSettings must be
         * assigned before initialize() dereferences the engine.
         */
        public AudioPlayer(PhoneCore engine, int payload) {
		super();
		
		this.engine = engine;
		audioSettings = this.engine.pcmProcessor;
		
        if (payload >= 0)
                payloadType = payload; //force payloadtype
        else
        {
		    if(engine.forcedPayload != -1)
		            payloadType=engine.forcedPayload;
		    else			
		        payloadType = engine.getPreferredPayload(); //highest priority payload
		}
		
		initialize();
	}

	/**
	 * Null input and the current endpoint are ignored. A new endpoint is taken when its state is
	 * in 7..14, or when the current one is null or outside that range. Example: current state 10
	 * and new state 3 keeps the current one, while current state 16 and new state 3 switches.
	 */
	public final void setEndpoint(Endpoint ep) {
		if (ep != null && endpoint != ep)
		{
			if ((ep.state < 15 && ep.state >= 7) || (endpoint == null || endpoint.state >= 15 || endpoint.state < 7))
			{
                endpoint = ep;
				log(5,"EVENT,audioplayer assigned to this ep "+endpoint.id);
			}
		}
	}        
        
      
	/**
	 * Makes three passes over the engine's endpoints, skipping null entries and the excluded one,
	 * and stops at the first match. Pass a wants state 13..14, media mode 0 or 3, and not already
	 * linked to this player. Pass b relaxes the state to 10..14. Pass c accepts any state in
	 * 7..15. Each match also sets the endpoint's audioPlayer back-link.
	 */
	public final void reassignEndpoint(Endpoint excluded) {
		try {
			Iterator iterator = engine.endpoints.items.iterator();
			while (iterator.hasNext()) {
				Endpoint candidate = (Endpoint) iterator.next();
				if (candidate == null || candidate == excluded)
					continue;
				if (candidate.state < 13 || candidate.state >= 15 || candidate.audioPlayer == this)
					continue;
				if (candidate.mediaMode != 0 && candidate.mediaMode != 3)
					continue;
				candidate.audioPlayer = this;
				endpoint=candidate;
				log(5,"EVENT,audioplayer assigned to other ep a "+candidate.id);
				return;
			} 

			iterator = engine.endpoints.items.iterator();
			while (iterator.hasNext()) {
				Endpoint candidate = (Endpoint) iterator.next();
				if (candidate == null || candidate == excluded)
					continue;
				if (candidate.state < 10 || candidate.state >= 15)
					continue;
				if (candidate.mediaMode != 0 && candidate.mediaMode != 3)
					continue;
				candidate.audioPlayer = this;
				endpoint=candidate;
				log(5,"EVENT,audioplayer assigned to other ep b "+candidate.id);
				return;
			} 

			iterator = engine.endpoints.items.iterator();
			while (iterator.hasNext()) {
				Endpoint candidate = (Endpoint) iterator.next();
				if (candidate == null || candidate == excluded)
					continue;
				if (candidate.state >= 7 && candidate.state < 16)
				{
					candidate.audioPlayer = this;
                    endpoint=candidate;
					log(5,"EVENT,audioplayer assigned to other ep c "+candidate.id);
					return;
				}
			} 
                        
		} catch (Throwable e) {
			return;
		}
	}


	/**
	 * setEndpoint runs before engine is assigned, so its log line is dropped. Because endpoint is
	 * still null at that point, a non-null ep is always accepted, and endpoint.pcmProcessor below
	 * reads that same ep.
	 */
	public AudioPlayer(Endpoint ep, int payload) {
		super();

		setEndpoint(ep);
		engine = ep.engine;
		audioSettings = endpoint.pcmProcessor;
		
                
        if (payload >= 0)
                payloadType = payload; //force payloadtype
        else
        {
		    if(engine.forcedPayload != -1)
		            payloadType=engine.forcedPayload;
		    else			
		        payloadType = engine.getPreferredPayload(); //highest priority payload
		}
		

		initialize();
	}
	
	/**
	 * Only values 0..129 are accepted. Nothing is recomputed, so the sample rate and buffers keep
	 * the values set by initialize().
	 */
	public final void setPayloadType(int pt)
	{
		if (pt >= 0 && pt < 130)
            payloadType = pt;
        
	}
	

	private int getPlaybackHeadPosition() {
		
		
		if (audioTrack == null)
			return 0;
		else
                    return audioTrack.getPlaybackHeadPosition();
	
	}
	
	/**
	 * Subtracts what should have played since the first write, at frameSize2 bytes per 20 ms, from
	 * the bytes written. Example: 1000 ms gives 16000 consumed, and 17600 written leaves 1600
	 * bytes.
	 */
	private int getPendingDelay() {  //in bytes
		long dms = (PhoneCore.now()-this.firstWriteTime);
		if(this.firstWriteTime == 0 || dms <= 0 || this.bytesWrittenTotal <= 0)
			return 0;     
		long op = dms*frameSize2/20;
		long ret = this.bytesWrittenTotal-op;
		// A result outside 0..bufferSize2-1 restarts the clock and the total. It adds 20 to
		// backlog only while the endpoint state is 12..14 and backlog is under 400.
		if(ret < 0 || ret >= bufferSize2) { //invalid
			if(endpoint != null && endpoint.state < 15 && endpoint.state >= 12 && backlog < 400)
				backlog += 20;
			this.firstWriteTime = 0;
			bytesWrittenTotal = 0;
			if(backlog > 60)
				return -1; //invalid
			return 0;
		}
		else if(backlog > 0)
			--backlog;
		if(backlog > 100)
			return -1; //invalid
		return (int)ret;
	}
	
	
	/**
	 * Returns an estimate in bytes. Without a track, only the second queue's estimate counts.
	 */
	private int getBufferedSamples() {
		
		if (audioTrack == null) {
			if (bufferTwo != null) {
				return bufferTwo.estimateBytes();
			}
			else
				return 0;
		}
		
		// Once the head position has been judged unreliable, only the clock estimate plus the
		// queue estimate is used.
		if (bufferSizeUnreliable) {
			int ms = getPendingDelay();
			if(ms < 0)
				ms = 0;
			if(ms < 0)
				ms = frameSize2;
			if(bufferTwo != null)
				ms += bufferTwo.estimateBytes();
			return ms;
		}
		else {
			int state = audioTrack.getPlayState();
			// While the track reports stopped or paused, the first such call resets the clock
			// estimate. More than 100 such calls in a row while playing stop the player from
			// trusting the play state. While playing, only the queue estimate is returned;
			// otherwise the head-based path below still runs.
			if (playStateReliable && (state == AudioTrack.PLAYSTATE_STOPPED || state == AudioTrack.PLAYSTATE_PAUSED)) {
				
				if (!playStateLatched) {
					playStateLatched = true;
					bytesWrittenTotal = 0;
					firstWriteTime = 0;
				}
				if (playing)
				{
					++playStateStuckCount;
					if (playStateStuckCount > 100) {
						playStateReliable=false;
						log(3,"WARNING,playback state is not reliable");
					}
				}
				
				if (playing) {
					if (bufferTwo != null) {
						return bufferTwo.estimateBytes();
					}
					else
						return 0;
				}
			}
			playStateStuckCount = 0;
			if (playStateLatched)
				playStateLatched=false;
			
			int head = audioTrack.getPlaybackHeadPosition();
			
			int ret = -1;
			if (head >= 0)
			{
				// The head position counts frames and each mono sample is 2 bytes. Example: 6400
				// written minus 2400 frames × 2 leaves 1600.
				ret = bytesWritten-head*2; //int16
			}
			
			// Plausible values run from 0 to bufferSize*2+frameSize2, 2880 by default, and may not
			// exceed bufferSize2. More than 5 implausible results in a row while the endpoint
			// state is 12..14 switch to the clock estimate for good.
			if (ret >= 0 && ret <= bufferSize*2+frameSize2 && ret <= bufferSize2) {
				badBufferCount = 0;
			}
			else { //ret < 0 || ret > bufferSize*2+frameSize2
				if (endpoint != null && endpoint.state < 15 && endpoint.state >= 12) {
					++badBufferCount;
					if (badBufferCount > 5) {
						bufferSizeUnreliable = true;
						log(3,"WARNING,audio buffer size is not reliable b " + PhoneCore.intToString(ret));
						ret = -1;
					}   
					else if (engine.logLevel >= 5)
						log(5,"EVENT,warn on audio buffer size ret "+PhoneCore.intToString(ret)+" ("+PhoneCore.intToString(bufferSize)+" "+PhoneCore.intToString(bufferSize*2+frameSize2)+" "+PhoneCore.intToString(bufferSize2)+")");
				}
			}
			
			// A repeated value adds 1 to the count when it is zero and 2 otherwise, so a stuck
			// non-zero value trips after 101 repeats and a stuck zero after 201.
			if (ret == lastBufferSize) {
				if (endpoint != null && endpoint.state < 15 && endpoint.state >= 12) {
					if (ret == 0)
						++sameBufferCount;
					else
						sameBufferCount += 2;
					
					if (sameBufferCount > 200) {
						bufferSizeUnreliable = true;
						if (engine.logLevel >= 3)
							log(3,"WARNING,audio buffer size is not reliable a " + PhoneCore.intToString(ret));
						ret = -1;
					}
				}
			}
			else {
				lastBufferSize = ret;
				sameBufferCount = 0;
			}
			
			// When the head-based value is rejected, the clock estimate is used instead, floored
			// at 0, plus the queue estimate.
			if (ret < 0) {
				ret = getPendingDelay();
				if(ret < 0)
					ret = 0;
				if(ret < 0)
					ret = frameSize2;
				if(bufferTwo != null)
					ret += bufferTwo.estimateBytes();
			}
			else if(ret <= bufferSize+frameSize2 && ret <= bufferSize2) {
				if(bufferTwo != null)
					ret += bufferTwo.estimateBytes();
			}
			else {
				// For larger plausible values, the clock estimate is preferred. If it is -1, half
				// of bufferSize (640 by default) plus the queue estimate is returned instead.
				int ret2 = getPendingDelay();
				if(ret2 >= 0) {
					if(bufferTwo != null)
						ret2 += bufferTwo.estimateBytes();
					ret = ret2;
				}
				else {
					if(ret2 > bufferSize2*2)
						return frameSize2;
					ret = bufferSize/2;
					if(bufferTwo != null)
						ret += bufferTwo.estimateBytes();
				}
			}
			
			return ret;
		}
	}

}
