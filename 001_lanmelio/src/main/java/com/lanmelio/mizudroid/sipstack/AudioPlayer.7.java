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
package com.lanmelio.mizudroid.sipstack;

import android.media.AudioTrack;
import com.lanmelio.mizudroid.codec.OpusCodec;

public final class AudioPlayer extends Thread 
{
	boolean running = false;
	
	/**
	 * Receives every write when engine.usesAudioTrack(call) is true; it is also read for its
	 * underrun count and playback head position.
	 */
	AudioTrack audioTrack = null;
	CallSession call = null;
	SipCore engine;
	static int counter = 0;
	/**
	 * While true, the speed-up step in playBuffer is skipped.
	 */
	boolean paused2 = false;
	/**
	 * Speed-up runs only while this is null.
	 */
	Mediaench mediaEncoder = null;
    org.b.a.y halfWideCodec = null;
	OpusCodec bandCodecPrimary = null;
	OpusCodec bandCodec24 = null;
	gsmnative gsmCodec = null;
    
	boolean stopped = false;
	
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
	public int isSpeaking = -1;
	int lastStatus = 0;
	int lastSpeaking = -1;
	
	int fastAecCount = 0;
	
	/**
	 * True while the fast-AEC ducking is active; each toggle is logged once and recorded in
	 * audioSink.
	 */
	boolean paused = false;

	int lastSampleCount = 0;
	
	int markerCount = 0;
	
	float playerVolume = 1.0f;
	/**
	 * Recomputed from playerVolume on every block and then ducked or boosted, so factors never
	 * compound across blocks.
	 */
	float effectiveVolume = 1.0f;
	
	boolean playing = true;
	
	boolean deviceChanged = false;

	boolean bluetoothActive = false;
	
	/**
	 * Reliability of the buffered length computed from the playback head position:
	 * -1 : not checked yet
	 * 0  : not reliable
	 * 1  : partially reliable
	 * 2  : highly reliable
	 */
	int bufferState = -1;
	
    /**
     * Scratch buffer for G.711 recording conversion, allocated with 10000 bytes on first use.
     */
    byte[] convertBuffer = null;
	
	int speedMode = 0; //0: normal, 1 and 2: speed up playback, 3: back to normal

	int jitterDepth = 0;
	
	int dataCount = 0;
	
	int lastUnderrun = 0;

	long lastWriteTime = 0;
	
	float sampleRate = 8000;
	
	float sampleRate2 = 8000;
	
	/**
	 * When 2, each mono block is widened in place to interleaved stereo before writing.
	 */
	int channels = 1;

	int flushCount = 0;
	
	/**
	 * Limits how often the fast-AEC ducking may switch on; created lazily with a value of 30.
	 */
	ChangeLimiter audioSink = null;
	
	int framesWritten = 0;
	
	int bitrate = 32000;
	
	boolean echoDetected = false;
	
	int playState = 0;
	
	/**
	 * Running count of bytes handed to the track; on an underrun it is resynced to the head
	 * position times 2, so subtracting the head position gives the bytes still queued.
	 */
	int bufferedBytes = 0;
	
	int bytesSinceCheck = 0;
	
	long lastCheck = 0;
	
	/**
	 * Writes larger than frameSize*2 bytes are split into pieces of that size.
	 */
	int frameSize = 320;
	
	int syncCount = 0;
	
	/**
	 * Underrun count last read from the track; refreshed after every successful write so the next
	 * check only sees newer underruns.
	 */
	int lastUnderrun2 = 0;
	
	boolean closingFlag = false;
	
	boolean initialized = false;
	
	/**
	 * Starts as the first block's size, then follows a moving average of block sizes.
	 */
	int chunkSize = 320;
	
	int lastWritten = 320;
	
	long errorCount = 0;
	
	/**
	 * Successful writes; only the first one triggers the bufferState check.
	 */
	long packetsPlayed = 0;
	
	boolean volumeReported = false;
	
	long writeStart = 0;
	
	long lineStart = 0;
	
	long totalWriteTime = 0;
	
	long totalLineTime = 0;
	
	long totalPackets = 0;
	
	/**
	 * Consecutive failed writes or write exceptions; reset on success, and the player is reopened
	 * once it passes 15.
	 */
	int failCount = 0;
	
	public int eventCount = 0;
	
	public int eventIndex = 0;
	
	long lastSlowTime = 0;
	
	public int eventHigh = 0;
	
	/**
	 * While above zero, both the speed-up and the stereo conversion are skipped.
	 */
	public int eventLow = 0;
	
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
	
			isSpeaking = -1; 
			lastStatus = 0;
			
            this.lastWriteTime = 0;
            
			lastSpeaking = -1; 
			if(isSpeaking==0)
			{
				engine.remoteSpeaking = false;
			}							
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
						this.bufferedBytes = pos*2;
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
				int tmplen = this.bufferedBytes - pos*2;
				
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

}
