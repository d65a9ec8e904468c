/*
 * Captures microphone audio for a SIP call by opening and configuring an Android AudioRecord, and
 * stores the packet framing that goes with it in public fields on this thread object. The
 * synchronized openRecorder takes the sample rate, codec and frame grouping from the engine and
 * resolves headset and route modes. It then tries a chain of audio sources and buffer sizes until
 * a recorder reports it is recording, and attaches the platform echo, noise and gain effects.
 * State is shared through public fields read and written by the engine, and the volatile stage2
 * records the step reached so failures are logged with their position.
 */
package com.lanmelio.mizudroid.sipstack;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import com.lanmelio.jvoip.DebugLog;

public final class AudioRecorder extends Thread 
{
	/**
	 * Set true after a successful open or when no physical recorder is used; together with
	 * engine.audioState of 3 or more it marks the recorder as already open, so a later call can
	 * return early.
	 */
	public boolean forceSend = false;
	public AudioRecord audioRecord = null;
	public SipEndpoint endpoint = null;
	/**
	 * Volatile so a stop request from another thread is seen; openRecorder clears a stale request
	 * and logs it.
	 */
	public volatile boolean stopRequested = false;
	public gsmnative gsmCodec = null;
	public int payloadType = 0;
	public int sequence = 0;
	/**
	 * Capture rate in Hz; replaced by the engine's highest rate when one is found, and forced back
	 * to 8000 by several fallbacks.
	 */
	public float sampleRate = 8000.0F;
	/**
	 * Rate of the last open attempt, compared with the requested rate to decide whether an open
	 * recorder must be reopened.
	 */
	public float lastSampleRate = 8000.0F;
	/**
	 * At zero or below, high rates are refused in check-only opens and high-rate codec ids are
	 * remapped; set to -21 when a high-rate open fails.
	 */
	public int highRateSupport = 1;
	public SipEngine engine = null;
	public int codec = -101;
	/**
	 * Number of codec frames grouped into one packet; kept within 1 to 6 whenever it is derived
	 * from the last recording or from the packet size.
	 */
	public int channels = 1;
	/**
	 * PCM bytes per codec frame; frameSize times channels is the base of the AudioRecord buffer
	 * size.
	 */
	public int frameSize = 320;
	public int channelCount = 1;
	public int bytesPerFrame = 80;
	public int bitsPerPacket = 240;
	public boolean codecChanged = false;
	/**
	 * Packet interval: channels times the codec's frame interval.
	 */
	public int frameIntervalMs = 20;
	public boolean active = true;
	public int bufferEndPos = 0;
	public byte[] pcmBuffer = null;
	public SipAccount account = null;
	public int readCount = 0;
	public boolean inCall = false;
	public int cpuDebugCounter = 0;
	public boolean openInProgress = false;
	public String currentDevice = "";
	public String audioSourceName = "";
	/**
	 * Progress marker set before each risky step of openRecorder and included in error logs, so a
	 * log shows which attempt or step failed.
	 */
	public volatile int stage2 = 0;
	public int bufferDelay = 0;
	public long lastGoodReadTime = 0L;
	public int failCount = 0;
	public int bufferStartPos = 0;
	public int dropCount = 1;
	public long lastCheckTime = 0L;
	public long lastRtpTime = 0L;
	public boolean enabled = true;
	public int sampleCounter = 0;
	public long lastReadTime = 0L;
	public byte[] scratchBytes = new byte[4];

	/**
	 * Opens capture for endpoint ep, or for the current endpoint when ep is null. checkonly makes
	 * failures quiet probes; mode picks buffer sizing, source overrides and the fallback chain;
	 * allowhighsamplerate set true skips the engine's rate lookup and keeps sampleRate;
	 * initializedwithmode is only logged. Returns true when recording runs, when the recorder is
	 * already open at a compatible rate, or when no physical recorder is needed.
	 */
	@SuppressLint("NewApi")
	public final synchronized boolean openRecorder(SipEndpoint ep, boolean checkonly, int mode, boolean allowhighsamplerate, int initializedwithmode)
	{
        int bufsize;
        int readwriteBufferSize;

		try 
		{
	        // Each later stage2 assignment marks a step, so the catch blocks can report where an
	        // open broke off.
	        stage2=1;
	        inCall = false;
	        engine.recordingStopped=false;
	        openInProgress=true;
	        
	        // A different endpoint replaces the current one, and its setup port is reported before
	        // anything is opened.
	        if (ep!=null && endpoint!=ep)
	        {
                logEvent(5,"EVENT,set audio recording2 as ep " + ep.callId8);
	        	endpoint = ep;
	        	reportState(ep.getSetupPort());
	        }
	        
	        // An endpoint whose state2 has reached 15 or more, or an engine shutting down, ends
	        // the attempt before any device is touched.
	        if ((endpoint!=null && endpoint.state2 >= 15) || engine.shuttingDown)
	        {
                logEvent(5,"EVENT,ep terminated while opening");
                return false;
	        }
	        
	        logEvent(3,"EVENT,open audio recorder try "+SipEngine.intToString(mode)+" from "+SipEngine.intToString(initializedwithmode)+" ("+engine.recorderInfo(this)+")");
			engine.recorderError = "";

	        // A stop left set from an earlier session is cleared so the new session does not start
	        // already stopped.
	        if (stopRequested) {
				stopRequested = false;
                logEvent(5,"WARNING,recorder was already terminated before");
	        }
	        
			// -2 means no new rate, so samplerate falls back to sampleRate. When the engine offers
			// a rate outside 7999..8001 (for example 16000) while high rates are unsupported in a
			// check-only open, it is cut to 8000.
			float highestsamplerate = -2;
			if (!allowhighsamplerate) {
				highestsamplerate = engine.getHighestSampleRate(payloadType,allowhighsamplerate);
				if (highRateSupport<=0 && checkonly && (highestsamplerate>8001 || highestsamplerate<7999)) {
	                logEvent(4,"WARNING,high sample rate not supported. set sample rate back to 8000"); 
					highestsamplerate=8000;
				}
			}
			
			readCount = 0;
			float samplerate=(highestsamplerate>=0) ? highestsamplerate : sampleRate;
			
	        // Already open: the call returns true unless reopenMode is 2 or more and the rate
	        // differs. For example, with reopenMode 2, an 8000 to 16000 change falls through and
	        // the recorder is reopened.
	        if ((engine.audioState==3 || engine.audioState>3) && forceSend)
	        {
				if (engine.reopenMode < 2 || engine.sameSampleRate(lastSampleRate, samplerate))  // --- if already started with the same mode dont start again -----
				{
					logEvent(3,"EVENT,open audio recorder already opened");
					return true;
				}
                logEvent(3,"EVENT,reopen audio recorder with different samplerate. old: "+SipEngine.floatToString(lastSampleRate)+" new: "+SipEngine.floatToString(samplerate));
	        }
	        else
	        {
                logEvent(4,"EVENT,open new audio instance " + SipEngine.intToString(engine.audioState));
	        }
	        	        			
			// Only a positive rate from the engine replaces sampleRate; the -2 sentinel leaves it
			// unchanged.
			if (highestsamplerate>0) sampleRate=highestsamplerate;
			
			if (mode>1) engine.audioTrickUsed = true;
        	                
			lastGoodReadTime = SipEngine.now();
			failCount = 0;
			
			// Without high-rate support, and outside check-only opens, the high-rate codec ids are
			// remapped to their base ids (-104/-105 to -101, -1011..-1013 to -109).
			codec = engine.getCodec(payloadType, true);
			if (highRateSupport<=0 && !checkonly)
			{
				if (codec == -104 || codec == -105)
				{
					codec = -101;
				}
				if (codec == -1011 || codec == -1013 || codec == -1012)
				{
					codec = -109;
				}
			}
        	        
			bufferEndPos=0;
            pcmBuffer = null;
            // The last recording's grouping is reused only for the same codec and a frame size
            // that is a multiple of 160. For example, lastRecFrameSize 640 with frameSize 320
            // gives channels 2; 480 with frameSize 320 leaves channels 0, which falls back to the
            // codec frame count.
            if (engine.lastRecEnabled > 0 && (engine.lastRecFrameSize > 0) && engine.getCodec(engine.lastRecPayload, false) == codec && engine.lastRecFrameSize % 160 == 0)
			{
                logEvent(5,"EVENT,audio recorder set frame size after last rec "+SipEngine.intToString(engine.lastRecFrameSize)+" "+SipEngine.intToString(engine.lastRecPayload));
                channels = 0;
				frameSize = engine.getFrameSize(codec);
                if (engine.lastRecFrameSize % frameSize == 0) channels = engine.lastRecFrameSize / frameSize;
                if (!(channels >= 1 && channels <= 6)) channels = engine.getFrameCount(codec);
			}
			else
			{
				frameSize = engine.getFrameSize(codec);
				channels = engine.getFrameCount(codec);
			}
			channelCount = engine.getChannelCount(codec);
			bytesPerFrame = engine.getBytesPerFrame(codec);

            // Both values scale with the grouping. With channels 3, a 20 ms frame interval and a
            // frame duration of 10, frameIntervalMs is 60 and bitsPerPacket is 240, which is
            // logged as timing 30.
            frameIntervalMs = channels * engine.getFrameInterval(codec);
			bitsPerPacket = channels * 8 * engine.getFrameDuration(codec);
            codecChanged = true;

            // A configured packet size of at least 10 overrides the grouping for codec ids above
            // -109. For example, packetSize 60 with a frame duration of 20 gives channels 3;
            // packetSize 200 gives 10, which is out of range, so the frame count is used, or else
            // 2.
            if (engine.packetSize >= 10 && codec > -109)
            {
                bitsPerPacket = engine.packetSize * 8;
                channels = (engine.packetSize / engine.getFrameDuration(codec));
                if (!(channels>=1 && channels<=6)) channels= engine.getFrameCount(codec);
                if (!(channels>=1 && channels<=6)) channels=2;
                frameIntervalMs = channels * engine.getFrameInterval(codec);
            }

            // Read position, drop counter and timing are reset so the new session starts without
            // data left from the previous one.
            bufferStartPos=0;
            dropCount=1;
            lastCheckTime=SipEngine.now();
            lastRtpTime=0;

            int retrycount=1;

            stage2=2;
            stage2=3;

            // A null device name becomes empty so the length check below cannot fail.
            if (engine.audioDevice==null) engine.audioDevice="";

			String strep="";
			if (endpoint!=null)
			{
                stage2=384417;
				strep=" payload: "+SipEngine.intToString(endpoint.getSetupPort())+" codec:  "+engine.getCodecName(engine.getCodec(endpoint.getSetupPort(), false))+" starting with rtp cseq "+SipEngine.intToString(endpoint.cseq);
			}

            stage2=384418;
            // With no device named by the engine, currentDevice keeps its previous value.
            if (engine.audioDevice.length()>0) currentDevice=engine.audioDevice;

            logEvent(3,"EVENT,open audio recorder instance: "+SipEngine.intToString(engine.instanceId)+" device: "+engine.audioDevice+" samplerate: "+SipEngine.floatToString(sampleRate)+" timing: "+SipEngine.longToString((long)(bitsPerPacket/8))+" ("+engine.getFrameDuration(codec)+") frames: "+SipEngine.intToString(channels)+" ival: "+SipEngine.intToString(frameIntervalMs)+" ("+SipEngine.intToString(engine.getFrameCount(codec))+") pcmbuff: "+SipEngine.intToString(channels*frameSize)+" ("+SipEngine.intToString(frameSize)+") min: "+SipEngine.intToString(bytesPerFrame)+" "+strep);

	        // The AEC mode is applied before the open, and again on each failure return.
	        setAecMode(mode);
			
	        stage2=501;
            logEvent(5,"EVENT,audiorec open 100...");
	        // Recorded before the device is opened, so the next call compares against this
	        // requested rate.
	        lastSampleRate = sampleRate;

            AudioManager audioManager = (AudioManager)engine.getSystemService("audio");
	        	        	        
	        // The playback headset check runs only until headsetChecked is set further down. It
	        // stores 0 when a wired headset is reported (API 5 and above) and 2 otherwise.
	        if (!engine.headsetChecked && engine.playbackHeadsetCheck==1) //auto headsetcheck on playback
	        {
                stage2=502;

				logEvent(6,"EVENT, check devisheadset");
				if (engine.audioDevice==null) engine.audioDevice="";
				int headset;
				if (SipEngine.apiLevel >= 5 && audioManager!=null && audioManager.isWiredHeadsetOn())
				{
					logEvent(5,"EVENT,audiotrick headset is on on rec");
					headset=1;
				}
				else
				{
					headset=0;
				}
				if (headset==2)
				{
                    logEvent(6,"EVENT, check firstheadset");
                    headset=engine.checkFirstHeadset();
				}
				
				if (headset==1)  // wired headset is on
				{
                    engine.playbackHeadsetCheck=0;
				}
				else        // no headset
				{
                    engine.playbackHeadsetCheck=2;
				}
			}
			
	        // Same detection for recording. skipHeadsetCheck instead zeroes both
	        // recordHeadsetCheck and routeMode.
	        if (!engine.headsetChecked && engine.recordHeadsetCheck==1) //auto headsetcheck on recording
	        {
                stage2=503;

                if (engine.skipHeadsetCheck)
                {
	        		engine.recordHeadsetCheck=0;
	        		engine.routeMode=0;
	        	}
	        	else
	        	{
                    stage2=504;

					logEvent(6,"EVENT, check devisheadset2");
                    if (engine.audioDevice==null) engine.audioDevice="";
					int headset;
					if (SipEngine.apiLevel >= 5 && audioManager!=null && audioManager.isWiredHeadsetOn())
					{
						logEvent(5,"EVENT,audiotrick headset is on on rec");
						headset=1;
					}
					else
					{
						headset=0;
					}
					
					if (headset==2)
					{
                        logEvent(6,"EVENT, check firstheadset2");
                        headset=engine.checkFirstHeadset();
					}
					
					if (headset==1) // wired headset is on
					{
                        engine.recordHeadsetCheck=0;
					}
					else        // no headset
					{
                        engine.recordHeadsetCheck=2;
					}
					
		        	// routeSetting 0 forces routeMode 0. Under setting 1, a wired headset keeps 0
		        	// unless routeMode is already 2. An unset routeMode is chosen by audio level:
		        	// 3500 gives 1, 4000 or more gives 2.
		        	if (engine.routeSetting==0) engine.routeMode=0;
		        	else if (engine.routeSetting==1)
		        	{
                        if (engine.recordHeadsetCheck==0 && engine.routeMode!=2)
                            engine.routeMode=0;
		        		else if (engine.routeMode<1)
		        		{
		        			if (engine.getAudioLevel()<4000) 
		        			{
                                engine.routeMode=1;
                            }
		        			else 
		        			{
		        				engine.routeMode=2;
		        			}
		        		}
		        	}
	        	}
	        }
	        // Marks both checks as done, so later opens skip them and keep the stored results.
	        engine.headsetChecked = true;

            stage2=505;

            // routeMode 3 is resolved here: with no headset-check result it becomes 0, otherwise
            // it is chosen by audio level with the same 4000 threshold.
            if (engine.routeMode==3)
	        {
	        	if (engine.recordHeadsetCheck<1)
	        	{
                    engine.routeMode=0;
	        	}
	        	else
	        	{
	        		if (engine.getAudioLevel()<4000) 
        			{
        				engine.routeMode=1;
        			}
        			else 
        			{
        				engine.routeMode=2;
        			}
	        	}
	        }
	        // combinedRouteMode 3 is resolved from both results. For example, recordHeadsetCheck 2
	        // with routeMode 2 gives 2, a routeMode of 1 or a recordHeadsetCheck of 1 gives 1, and
	        // 0 with 0 gives 0.
	        if (engine.combinedRouteMode==3)
	        {
	        	if (engine.recordHeadsetCheck<1 && engine.routeMode<1)
	        	{
                    engine.combinedRouteMode=0;
	        	}
	        	else if (engine.routeMode==1 || engine.recordHeadsetCheck==1)
                    engine.combinedRouteMode=1;
	        	else if (engine.routeMode==2)
                    engine.combinedRouteMode=2;
	        	else
                    engine.combinedRouteMode=0;
	        }
			
			// When the endpoint does not use the physical recorder, no AudioRecord is created. The
			// default buffer delay is used and forceSend is set, so a later call takes the
			// already-open path.
			if (!engine.usesPhysicalRecorder(endpoint))
			{
                logEvent(3,"EVENT, not using audio physical recorder device");
                stage2=506;

				bufferDelay = engine.defaultBufferDelay;
				forceSend = true;
				return true;
			}

            stage2=507;

            // Parameter strings ask the audio HAL for effects; a device may ignore unknown keys,
            // and any exception is swallowed so the open continues.
            try
            {
                if ((SipEngine.apiLevel >= 5) && (audioManager!=null))
                {
                    stage2=508;
                    if (engine.noiseSuppression > 0) audioManager.setParameters("noise_suppression=on");

                    if (engine.autoGain > 0)
                    {
                        audioManager.setParameters("auto_gain=on");
                        audioManager.setParameters("agc=on");
                    }

                    if (engine.echoCancellation > 0)
                    {
                        audioManager.setParameters("echo_cancellation=on");
                        audioManager.setParameters("echo_cancel=on");
                        audioManager.setParameters("aec=on");
                    }
                }
            }
            catch (Throwable e) {}
			
		    int chmode;
			// CHANNEL_IN_MONO needs API 5; modes 4 and above, or older APIs, use the older
			// CHANNEL_CONFIGURATION_MONO constant.
			if (SipEngine.apiLevel >= 5 && mode<4)
            {
                chmode = AudioFormat.CHANNEL_IN_MONO;
            }
            else
            {
                chmode = AudioFormat.CHANNEL_CONFIGURATION_MONO;
            }

            stage2=509;
            // getMinBufferSize returns a negative error code for unsupported parameters. That
            // case, or a size above 32000, is replaced by 320.
            bufsize = AudioRecord.getMinBufferSize((int) sampleRate, chmode, AudioFormat.ENCODING_PCM_16BIT);
            stage2=510;
		    if (bufsize<1)
		    {
		    	logEvent(3,"WARNING,audiorecorder min buffsize ret "+SipEngine.intToString(bufsize));
		    	bufsize=320;
		    }
		    else if (bufsize>32000)
		    {
		    	logEvent(3,"WARNING,audiorecorder min buffsize ret "+SipEngine.intToString(bufsize));
		    	bufsize=320;
		    }
		    else
		    {
		    	logEvent(5,"EVENT,audiorecorder min buffsize ret "+SipEngine.intToString(bufsize));
		    }
		    // For example, frameSize 320 with channels 2 and multiplier 1 gives 640; with a
		    // minimum of 1280 this becomes 2560. Mode 2 uses 4x the minimum, mode 3 doubles, mode
		    // 4 halves and mode 5 uses 2x the minimum, and the result is never below the minimum.
		    readwriteBufferSize=frameSize * channels;

		    readwriteBufferSize=readwriteBufferSize*engine.bufferMultiplier;
		    if (readwriteBufferSize<bufsize) readwriteBufferSize=bufsize*2;

		    if (mode==2) readwriteBufferSize = bufsize*4;
	    	else if (mode==3) readwriteBufferSize = readwriteBufferSize*2;
	    	else if (mode==4) readwriteBufferSize = readwriteBufferSize/2;
	    	else if (mode==5) readwriteBufferSize = bufsize*2;

            stage2=511;
		    
		    if (readwriteBufferSize<bufsize) readwriteBufferSize=bufsize;
		    
			boolean opened = false;

	        try {
	        	// Unmuting is attempted before recording; a failure is only logged as a warning.
	        	audioManager.setMicrophoneMute(false);
	        }
	        catch (Throwable e){
	        	engine.logWarning(2, "audiorecorder.setMicrophoneMuteOff", e);
	        }

			try 
			{
                stage2=512;
				int audiosource = MediaRecorder.AudioSource.MIC;
				// recorderTryMode selects the source, and mode 1 swaps choices 0 and 1.
				int trycount = engine.recorderTryMode;
				if (mode==1)
				{
                    logEvent(5,"EVENT,audiotrickrec trycount");
                    if (trycount == 0) trycount = 1;
					else if (trycount == 1) trycount = 0;
				}

                stage2=513;

		    	// Values without a case keep the MIC source set above and leave audioSourceName
		    	// unchanged.
		    	switch(trycount)
		    	{
		    		case 6:
    					if (SipEngine.apiLevel >= 11)
    			    	{
                            audioSourceName="VOICE_COMMUNICATION";
							audiosource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
							break;
    			    	}
    			    	// below API 11 falls back to DEFAULT
					case 0:
						audioSourceName="DEFAULT";
						audiosource = MediaRecorder.AudioSource.DEFAULT;
						break;
					case 1:
						audiosource = engine.getPreferredAudioSource();
                        audioSourceName=engine.getPreferredAudioSourceName();
						break;
		    		case 2:
                        audioSourceName="MIC";
						audiosource = MediaRecorder.AudioSource.MIC;
						break;
		    		case 3:
                        audioSourceName="VOICE_CALL";
						audiosource = MediaRecorder.AudioSource.VOICE_CALL;
						break;
		    		case 4:
                        audioSourceName="VOICE_DOWNLINK";
						audiosource = MediaRecorder.AudioSource.VOICE_DOWNLINK;
						break;
		    		case 5:
                        audioSourceName="VOICE_UPLINK";
						audiosource = MediaRecorder.AudioSource.VOICE_UPLINK;
						break;
		    		default:
		    			break;
		    	}

                // When the engine asks for it, the audio mode is switched to 2 and back to 0
                // before opening, except in mode 5; the third argument is passed through
                // unchanged.
                if (engine.needsSamsungTrick() && mode!=5)
                {
                    stage2=514;
                	logEvent(5,"EVENT,recorder samsung trick");
                	engine.setAudioMode(audioManager, 2, 51);
                	engine.setAudioMode(audioManager, 0, 52);
                }

                stage2=515;
		    	
		    	// Modes 2, 3, 4 and 6 override the source picked by the switch; mode 3 also
		    	// toggles the audio mode, and mode 4 sets audio mode 3 on API 11 and above.
		    	if (mode==2)
		    	{
                    audioSourceName="MIC";
					audiosource = MediaRecorder.AudioSource.MIC;
		    	}
		    	else if (mode==3)
		    	{
                    audioSourceName="DEFAULT";
					audiosource = MediaRecorder.AudioSource.DEFAULT;
                    engine.setAudioMode(audioManager, 2, 53);
                    engine.setAudioMode(audioManager, 0, 54);
		    	}
		    	else if (mode==4)
		    	{
                    audioSourceName="VOICE_UPLINK";
					audiosource = MediaRecorder.AudioSource.VOICE_UPLINK;
    				if (SipEngine.apiLevel >= 11)
    				{
                        engine.setAudioMode(audioManager, 3, 55);
    				}
		    	}
				else if (mode==6)
				{
                    audioSourceName="DEFAULT";
					audiosource = MediaRecorder.AudioSource.DEFAULT;
				}

                stage2=516;

                logEvent(5,"EVENT,audiorecorder opening with mode "+SipEngine.intToString(trycount)+" "+SipEngine.intToString(audioManager.getMode())+" buffer "+SipEngine.intToString(bufsize)+" "+SipEngine.intToString(readwriteBufferSize)+" sample: "+SipEngine.intToString((int)sampleRate)+" source: "+SipEngine.intToString(audiosource)+" "+audioSourceName+"/"+engine.audioModeName(audioManager.getMode())+" channel: "+SipEngine.intToString(retrycount));
                stage2=520;
				// Construction can return an uninitialized object without throwing, so the state
				// is polled up to 20 times with 1 ms sleeps before it is treated as failed.
				audioRecord = new AudioRecord(audiosource, (int) sampleRate, chmode, AudioFormat.ENCODING_PCM_16BIT, readwriteBufferSize);
                stage2=521;
				int audiorecstate = audioRecord.getState();
                stage2=522;

                if (audiorecstate != AudioRecord.STATE_INITIALIZED)
				{
					int tt=0;
					while (tt<20)
					{
                        SipEngine.sleep(1L);
                        audiorecstate = audioRecord.getState();
                        if (audiorecstate == AudioRecord.STATE_INITIALIZED) break;
                        tt++;
					}
				}
				
				// Only modes 2 and 5 retry after a failed construction. Problem code 451 is set if
				// no code is set yet, and the next try swaps MIC for VOICE_COMMUNICATION or the
				// reverse. In other modes, opened stays false.
				if (audiorecstate != AudioRecord.STATE_INITIALIZED) 
				{
                    logEvent(4,"WARNING,recorder state is "+SipEngine.intToString(audiorecstate)  + " (vs " + SipEngine.intToString(AudioRecord.STATE_INITIALIZED) + ")");
                    stage2=523;
					if (mode==2 || mode==5)
					{
						int chmode2 = (SipEngine.apiLevel >= 5) ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_CONFIGURATION_MONO;

			        	engine.recorderProblem = true;
			    		if (engine.recorderProblemCode < 1) engine.recorderProblemCode = 451;

						if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED)
						{
                            stage2=524;

							try {
								audioRecord.release();
							} catch(Throwable tt){}

				    		if (audiosource!=MediaRecorder.AudioSource.MIC)
				    		{
								audiosource = MediaRecorder.AudioSource.MIC;
				    		}
				    		else
				    		{
								audiosource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
				    		}

	    	    			audioRecord = new AudioRecord(audiosource, (int) sampleRate, chmode2, AudioFormat.ENCODING_PCM_16BIT, readwriteBufferSize);
						}
    	    			
    	    			// try the other audio sources and buffer sizes until one initializes
    	    			if (mode==5)
	    	    		{
	    	    			// Mode 5 drops to 8000 Hz and walks DEFAULT, MIC, VOICE_COMMUNICATION,
	    	    			// CAMCORDER and VOICE_CALL with the computed buffer, then the same
	    	    			// order with the minimum buffer. Each step runs only if the previous
	    	    			// one failed and releases the old recorder first.
	    	    			if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) sampleRate=8000;
	    	    			if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED)
	    	    			{
                                stage2=525;

								try {
									audioRecord.release();
								} catch(Throwable tt){}

        	    				audiosource = MediaRecorder.AudioSource.DEFAULT;
	        	    			audioRecord = new AudioRecord(audiosource, (int)sampleRate, chmode2, AudioFormat.ENCODING_PCM_16BIT, readwriteBufferSize);
	    	    			}
	    	    			
	    	    			if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED)
    	    				{
                                stage2=526;

								try {
									audioRecord.release();
								} catch(Throwable tt){}

        	    				audiosource = MediaRecorder.AudioSource.MIC;
	        	    			audioRecord = new AudioRecord(audiosource, (int)sampleRate, chmode2, AudioFormat.ENCODING_PCM_16BIT, readwriteBufferSize);
    	    				}
    	    			
    	    				if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED)
    	    				{
                                stage2=527;

								try {
									audioRecord.release();
								} catch(Throwable tt){}

        	    				audiosource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
	        	    			audioRecord = new AudioRecord(audiosource, (int)sampleRate, chmode2, AudioFormat.ENCODING_PCM_16BIT, readwriteBufferSize);
    	    				}
    	    			
	    	    			if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED)
    	    				{
                                stage2=528;

								try {
									audioRecord.release();
								} catch(Throwable tt){}

        	    				audiosource = MediaRecorder.AudioSource.CAMCORDER;
	        	    			audioRecord = new AudioRecord(audiosource, (int)sampleRate, chmode2, AudioFormat.ENCODING_PCM_16BIT, readwriteBufferSize);
    	    				}
    	    			
    	    				if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED)
    	    				{
                                stage2=529;

								try {
									audioRecord.release();
								} catch(Throwable tt){}

        	    				audiosource = MediaRecorder.AudioSource.VOICE_CALL;
	        	    			audioRecord = new AudioRecord(audiosource, (int)sampleRate, chmode2, AudioFormat.ENCODING_PCM_16BIT, readwriteBufferSize);
    	    				}
    	    			
    	    				if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED)
    	    				{
                                stage2=530;

								try {
									audioRecord.release();
								} catch(Throwable tt){}

	        	    			audiosource = MediaRecorder.AudioSource.DEFAULT;
	        	    			// The second round uses the bare minimum buffer size, in case the
	        	    			// larger size was the cause.
	        	    			audioRecord = new AudioRecord(audiosource, (int)sampleRate, chmode2, AudioFormat.ENCODING_PCM_16BIT, bufsize);
    	    				}
    	    			
    	    				if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED)
    	    				{
                                stage2=531;

								try {
									audioRecord.release();
								} catch(Throwable tt){}

        	    				audiosource = MediaRecorder.AudioSource.MIC;
	        	    			audioRecord = new AudioRecord(audiosource, (int)sampleRate, chmode2, AudioFormat.ENCODING_PCM_16BIT, bufsize);
    	    				}
    	    			
    	    				if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED)
    	    				{
                                stage2=532;

								try {
									audioRecord.release();
								} catch(Throwable tt){}

        	    				audiosource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
	        	    			audioRecord = new AudioRecord(audiosource, (int)sampleRate, chmode2, AudioFormat.ENCODING_PCM_16BIT, bufsize);
    	    				}
    	    			
    	    				if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED)
    	    				{
                                stage2=533;

								try {
									audioRecord.release();
								} catch(Throwable tt){}

	        	    			audiosource = MediaRecorder.AudioSource.CAMCORDER;
	        	    			audioRecord = new AudioRecord(audiosource, (int)sampleRate, chmode2, AudioFormat.ENCODING_PCM_16BIT, bufsize);
    	    				}
    	    			
    	    				if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED)
	    	    			{
                                stage2=534;

								try {
									audioRecord.release();
								} catch(Throwable tt){}

    		    				audiosource = MediaRecorder.AudioSource.VOICE_CALL;
    		        			audioRecord = new AudioRecord(audiosource, (int)sampleRate, chmode2, AudioFormat.ENCODING_PCM_16BIT, bufsize);
	    	    			}
	    	    		}

    	    			// stage2 still holds the number of the attempt that succeeded, so the log
    	    			// shows which fallback recovered the recorder.
    	    			if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED)
    	    			{
    	    				logEvent(4,"EVENT,recorder state recovered with "+SipEngine.intToString(stage2));
    	    				stage2=535;
    	    			}
					}
				}

                stage2=540;

				// Being initialized does not mean recording has started, so the recording state is
				// checked after startRecording.
				if (audioRecord!=null && audioRecord.getState() == AudioRecord.STATE_INITIALIZED)
				{
                    stage2=541;
    				audioRecord.startRecording();
                    stage2=542;
    				int rs = audioRecord.getRecordingState();
                    stage2=543;

    				if (rs == AudioRecord.RECORDSTATE_RECORDING)
                    {
                        opened = true;
                    }
	    			else
	    			{
                        // A failed start sets problem code 452 if no code is set yet and retries
                        // at 8000 Hz: first with MIC, or VOICE_COMMUNICATION when MIC was used,
                        // then DEFAULT, then MIC with the minimum buffer.
                        stage2=544;
                        logEvent(4,"WARNING,recorder start state is "+SipEngine.intToString(rs));

    	    			try{audioRecord.release();} catch(Throwable tt){}

			        	engine.recorderProblem = true;
	    				if (engine.recorderProblemCode < 1) engine.recorderProblemCode = 452;

    	    			sampleRate=8000;
    	    			int chmode3 = (SipEngine.apiLevel >= 5) ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_CONFIGURATION_MONO;
    	    			int retrysource = (audiosource != MediaRecorder.AudioSource.MIC) ? MediaRecorder.AudioSource.MIC : MediaRecorder.AudioSource.VOICE_COMMUNICATION;

    					audioRecord = new AudioRecord(retrysource, (int) sampleRate, chmode3, AudioFormat.ENCODING_PCM_16BIT, readwriteBufferSize);
    					if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) audioRecord.startRecording();
    					rs = audioRecord.getRecordingState();
	        			if (rs != AudioRecord.RECORDSTATE_RECORDING)
    					{
                            stage2=545;

							try{audioRecord.release();} catch(Throwable tt){}

							sampleRate=8000;
	    	    			audioRecord = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, (int) sampleRate, chmode3, AudioFormat.ENCODING_PCM_16BIT, readwriteBufferSize);
			    			audioRecord.startRecording();
			    			rs = audioRecord.getRecordingState();

			    			if (rs != AudioRecord.RECORDSTATE_RECORDING)
			    			{
                                stage2=546;

								try{audioRecord.release();} catch(Throwable tt){}

								sampleRate=8000;
								audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, (int) sampleRate, chmode3, AudioFormat.ENCODING_PCM_16BIT, bufsize);
								audioRecord.startRecording();
								rs = audioRecord.getRecordingState();
			    			}
    					}
    					
    	        		if (rs == AudioRecord.RECORDSTATE_RECORDING)
    	        		{
                            logEvent(4,"EVENT,recorder start state recovered with "+SipEngine.intToString(stage2));
                            opened = true;
    	        		}
    				}
				}

                stage2=550;
			} 
	      	catch(Throwable tt)
	        {
                // Any exception in the open sequence is logged with stage2 and clears active;
                // opened stays false, so one of the failure branches below returns.
                engine.logError(2, "audiorecorder.OpendefaultX ("+SipEngine.intToString(stage2)+")", tt);
				if (active)
				{
					active=false;
				}
	        }

			// A check-only probe fails quietly and leaves sampleRate as it was.
			if (!opened && checkonly)
			{
                logEvent(3,"ERROR,cannot open audio recorder device with high sample rate checkonly");
                setAecMode(mode);
				return false;
			}
			else if (!opened && sampleRate>9000)
			{
				// A high-rate failure on a live endpoint resets sampleRate to 8000 and marks high
				// rates unsupported (-21) on this recorder and the engine, which makes later opens
				// use the remap and 8000 paths above.
				if (endpoint==null || endpoint.state2 < 15)
				{
	                logEvent(2,"ERROR,cannot open audio recorder device with high sample rate");
					sampleRate=8000;
					highRateSupport = -21;
			        engine.highRateResult = -21;
				}
				setAecMode(mode);
				return false;
			}
            else if (!opened)
            {
    			// Any other failure sets problem code 55 if no code is set yet; in mode 3 the
    			// account is sent status 214, followed by a 150 ms pause.
    			engine.recorderProblem = true;
    			if (engine.recorderProblemCode < 1) engine.recorderProblemCode = 55;

                if (checkonly) logEvent(3,"WARNING,cannot open audio recorder device checkonly");
                else logEvent(2,"ERROR,cannot open audio recorder device");
                setAecMode(mode);
                if (mode==3)
		        {
					account.reportStatus(214);
                    SipEngine.sleep(150L);
		        }
	        	return false;
            } 
	        
	    	// The platform effects need API 16. Each one is enabled when its setting is above 1,
	    	// or above 0 while hardwareEffectMode is not 1, and sits in its own try so that one
	    	// failing does not block the others or the open. A created echo canceler sets
	    	// echoCancellation to 3.
	    	try
	    	{
			    if (SipEngine.apiLevel >= 16 && (engine.echoCancellation>1 || (engine.echoCancellation>0 && engine.hardwareEffectMode!=1)))
			    {
			    	if (AcousticEchoCanceler.isAvailable())
			    	{
                        logEvent(5,"EVENT,audiorec set hardware aec");

				  		AcousticEchoCanceler aec = AcousticEchoCanceler.create(audioRecord.getAudioSessionId());
		    	  		if (aec!=null)
		    	  		{
		    	  			engine.echoCancellation=3;
		    	  			aec.setEnabled(true);
		    	  		}
			    	}
				}
			}
	    	catch (Throwable tt)
	    	{
                engine.logError(2,"audiorecorder.sethardwareaec",tt);
	    	}

	    	try
	    	{
			    if (SipEngine.apiLevel >= 16 && (engine.noiseSuppression>1 || (engine.noiseSuppression>0 && engine.hardwareEffectMode!=1)))
			    {
			    	if (NoiseSuppressor.isAvailable())
			    	{
                        logEvent(5,"EVENT,audiorec set hardware denoise");

		    	  		NoiseSuppressor denoise = NoiseSuppressor.create(audioRecord.getAudioSessionId());
		    	  		if (denoise!=null)
		    	  		{
		    	  			denoise.setEnabled(true);
		    	  		}
			    	}
				}
			}
    		catch (Throwable tt)
    		{
                engine.logError(2,"audiorecorder.sethardwarenoisesupress",tt);
    		}

	      	try
	      	{
	            if (SipEngine.apiLevel >= 16 && (engine.autoGain>1 || (engine.autoGain>0 && engine.hardwareEffectMode!=1)))
	            {
	            	if (AutomaticGainControl.isAvailable())
	            	{
                        logEvent(5,"EVENT,audiorec set hardware agc");

				    	AutomaticGainControl agc = AutomaticGainControl.create(audioRecord.getAudioSessionId());
		    	  	  	if (agc!=null)
		    	  	  	{
		    	  		  	agc.setEnabled(true);
		    	  	  	}
	            	}
				}
			}
	    	catch (Throwable tt)
	    	{
                engine.logError(2,"audiorecorder.sethardwareagc",tt);
	    	}

	    	// Marks the recorder as open, so a repeat call at the same rate returns early.
	    	forceSend=true;
	    	
	    	stage2=9;
            logEvent(3,"EVENT,audiorecorder opened successfully");
            return true;
		}
	    catch (Throwable e)
	    {
            // Any other exception is logged with the step reached; stage2 is then set to a fixed
            // marker, the AEC mode is restored and false is returned.
            engine.logError(1,DebugLog.newBuilder("audiorecorder.Open (").append(SipEngine.intToString(stage2)).append(")").toString(),e);

	        stage2=56149;
	        setAecMode(mode);
	        return false;
		}
	}

}
