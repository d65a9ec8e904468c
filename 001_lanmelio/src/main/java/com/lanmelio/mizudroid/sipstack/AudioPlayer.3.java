package com.lanmelio.mizudroid.sipstack;

import android.annotation.SuppressLint;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.ToneGenerator;
import android.os.Build;

/**
 * A Thread subclass that owns one AudioTrack and the routing state around it; openAudioPlayer is
 * synchronized, so two opens on the same player never interleave. Most fields are per-open
 * counters that the open resets, plus a few values (maxSampleRate, minGain, lastSpeakerMode,
 * payloadType) that carry over from one open to the next.
 */
final public class AudioPlayer extends Thread 
{
	/**
	 * Set true only at the end of a successful open. While true, some engine reuse modes make the
	 * next open return early.
	 */
	boolean running = false;
	AudioTrack audioTrack = null;
	AudioFormat audioFormat = null;
	/**
	 * When present, the status of call decides whether open-failure logs and sample-rate
	 * downgrades happen (status below 15), and its direction and beepAllowed fields decide the
	 * connect beep.
	 */
	CallSession call = null;
	
	static int counter = 0;
	boolean paused2 = false;
	/**
	 * Both queues are emptied on every open, with tags 3 and 4 told apart in clearAll.
	 */
	AudioQueue queue = null;
	AudioQueue queue2 = null;

	org.b.a.y halfWideCodec = null;
	AudioManager audioManager = null;
    private AudioRouteController bluetooth;
    private AudioFocusStrategy audioFocus;
	
	/**
	 * Cleared by an open, with a warning, if it was still set from an earlier termination.
	 */
	boolean stopped = false;
	/**
	 * Raised by 3 when the counters are reset and by 3 more after a successful open, so a full
	 * open adds 6.
	 */
	int abruption = 3;
	public int isSpeaking = -1;
	int lastStatus = 0;
	int lastSpeaking = -1;
	/**
	 * Used by openAudioPlayer as a progress marker, rising from 10 to 29. A value of 29 means the
	 * last open ran to its end.
	 */
	int fastAecCount = 0;  	
	int modeIndex = 0;
	/**
	 * Values above 1.01 make a successful open raise the stream volume. See the volume step near
	 * the end of the open.
	 */
	float playerVolume = 1.0f;
	
	boolean restartOnError = true;
	boolean deviceChanged = false;
	int lastBluetoothMode = -1;
	/**
	 * Holds engine.speakerMode from the last open. If it differs on the next open, the speaker
	 * mode is applied again before the buffer is sized.
	 */
	int lastSpeakerMode = 0;
	/**
	 * Stream type passed to AudioTrack, ToneGenerator and the volume calls. Each routing branch
	 * overwrites it, and the SCO path sets it back to 0.
	 */
	public int deviceId = 0;
	boolean bluetoothActive = false;
	int bufferState = -1;
	boolean dropAlgReliable = true;
	/**
	 * Track buffer size in bytes. The default of 1280 is replaced on every open by the size built
	 * from AudioTrack.getMinBufferSize.
	 */
	int bufferSize = 320*4;
	boolean bluetoothScoOn = false;
	/**
	 * Reallocated to bitrate+4200 bytes only when the sample rate rises above every earlier rate,
	 * so these buffers only grow.
	 */
	byte[] jitterBuffer = null, recvBuffer = null;
	/**
	 * Local selector for the routing algorithm inside each speaker branch, separate from
	 * engine.speakerMode. An open with mode 3 raises 0 to 1, and that value stays.
	 */
	int speakerMode = 0;  	
	/**
	 * Picks the buffer multiplier in the open. The default 3 has no case of its own and takes the
	 * performance-based default path.
	 */
	int qualityLevel = 3;
	byte[] decodeBuffer = null;
	int avail = 0, lastPacketSize = 0, gainDb = -15;
	long lastTimestamp = 0;
	int channelCount = 1;
	long lastMissingTime = 0;
	int dropAttempts = 0;
	long lastReduceTime = 0;
	long firstPlayTime = 0, openTime = 0, idleTime = 0;
	/**
	 * maxSampleRate is the highest rate opened so far. sampleRate2 is the rate of the current
	 * track and is compared in the reuse check.
	 */
	float sampleRate = 8000, sampleRate2 = 8000, maxSampleRate = 8000;
	int channels = 1, speedupLevel = 0, flushCount = 0;
	public long lastConnectTime = 0;
	public String currentDevice = "";
	public String openedDeviceName = "";
	/**
	 * While true, or while currentDevice is empty, the next open chooses the device name again.
	 * The open then clears it.
	 */
	boolean deviceNameDirty = true;
	public int payloadType = 0;
	int framesWritten = 0;
	int bitrate = 32000;
	SipCore engine = null;
	/**
	 * The value -3 means "not yet captured". The first open stores audioManager.getMode() here and
	 * later opens leave it unchanged.
	 */
	int minGain = -3;
	boolean modeChanged = false;
	boolean firstFrame = true;
	long lastFrameTime = 0;
	int noAvailCount = 0;
	int droppedFrames = 0;
	/**
	 * Built as deviceId*100 + sampleRate + channelSetting. For example, stream 3 at 8000 Hz gives
	 * 300 + 8000 plus the channel constant.
	 */
	int deviceHashCode = 0;
	int sameSizeCount = 0, badSizeCount = 0;
	
	int bufferedBytes = 0, bytesSinceCheck = 0;
	long lastCheck = 0;
	/**
	 * Bytes per frame. For 8, 16, 24 and 48 kHz this equals 20 ms of 16-bit mono audio.
	 */
	int frameSize = 320;
	/**
	 * Cut to a quarter on each open when it is above 4, so 20 becomes 5. Values from 0 to 4 stay
	 * as they are.
	 */
	int delayCounter = 0;
	boolean closingFlag = false;
	/**
	 * For 3000 ms after this time, open sleeps 300 ms and returns false instead of opening. A
	 * value of 0 disables the wait.
	 */
	public long lastCloseTime = 0;
	/**
	 * Progress marker written into the open's error logs, so a failure report shows the stage
	 * reached (1 to 8, or 1201 to 1207).
	 */
	int openStep = 0;
	String currentDevice2 = "";
	int availablePackets = 0;
	boolean closing = false;

	long errorCount = 0;

	/**
	 * When positive, it stops the open from forcing stereo down to mono for modes above 1.
	 */
	public int eventLow = 0;
	/**
	 * Overwritten by the streammode argument only when that argument is zero or more.
	 */
	public int eventStep = 1;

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
			idleTime = 0;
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
					ToneGenerator tn = new ToneGenerator(android.media.AudioManager.STREAM_NOTIFICATION, 100);          				
					tn.startTone(ToneGenerator.TONE_PROP_BEEP,150); 

					tn = new ToneGenerator(deviceId, 100);          				
					tn.startTone(ToneGenerator.TONE_PROP_BEEP,150); 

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
	
}
