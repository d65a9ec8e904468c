/*
 * Runs a playback thread for one call that loops until it is stopped or the engine terminates.
 * Each pass it either streams a preloaded sample buffer to the device (eventLow 2) or fills gaps
 * in received audio with concealment frames. startPlayback opens the device, with retries, and
 * starts the player. run then decides each pass whether to wait, feed or conceal, using the queued
 * amount from calcBufferSize, the frame size in avail, and the times of recent concealment, drops
 * and silence. decodeSpeex expands one Speex packet into several frames, and extendSeqNumber
 * widens 16-bit sequence numbers using the wrap counter shared through call.srtpIn.
 */
package com.lanmelio.mizudroid.sipstack;

import android.media.AudioFormat;
import android.media.AudioTrack;
import com.lanmelio.mizudroid.codec.OpusCodec;

// Plays received audio on the device and conceals lost packets.
public final class AudioPlayer extends Thread {

	boolean running = false;

	AudioTrack audioTrack = null;
	AudioFormat audioFormat = null;

	CallSession call = null;

	static int counter = 0;

	boolean paused2 = false;

	Mediaench mediaEncoder=null;

	AudioQueue queue = null;

	org.b.a.y narrowCodec = null;
	org.b.a.y halfWideCodec = null;
	org.b.a.y speexDecoderUwb = null;

	OpusCodec bandCodecSecondary = null;

	gsmnative gsmDecoder = null;
	
	boolean stopped = false;
	boolean active = true;
	boolean deviceChanged = false;
	boolean needClose = false;
	
	/**
	 * A value of 0 makes run stop concealing and mark the device as not playing; -1 is the
	 * starting value.
	 */
	int bufferState = -1;
	/**
	 * Below 2, run tightens the concealment limits; above 4, it loosens them; the default 3 keeps
	 * the base limits.
	 */
	int qualityLevel = 3;
	
	byte[] aecBuffer = null;
	byte[] opusPlcBuffer = null;

	/**
	 * Byte length of one concealment frame. run sets it to 0 after maxPlcCount frames in a row,
	 * which blocks concealment for as long as it stays 0.
	 */
	int avail = 0;
	/**
	 * Incremented once per concealment frame and compared with maxPlcTime and maxPlcCount in run.
	 */
	int lastPacketSize = 0;
	/**
	 * run multiplies this to get the concealment limits; 3 gives 6 frames at the default quality
	 * level.
	 */
	int packetMs=3;
	int opusMaxPacket = 1300;
	
	int bufferFactor = 2;
	int jitterBytes = 0;
	/**
	 * Timestamps in ms; 0 means never. run uses them to space out concealment and logging.
	 */
	long lastPlcTime = 0;
	long lastMissingTime = 0;
    long lastDropTime = 0;
	int jitterDepth = 0;

	float sampleRate = 8000.0F;
	int channels = 1;
	/**
	 * Caps the chunk taken from the playback head in eventLow 2 mode, and sizes extraBuffer with
	 * 1000 bytes of margin.
	 */
	int bufferSize2 = 32000;

	SipCore engine = null;
	
	int noAvailCount = 0;
	int frameSize = 320;

	public long lastCloseTime = 0;
	boolean rxWindow = false;
	public boolean fallbackActive = false;
	int chunkSize = 320;

	long lastSilenceTime = 0;

	public int eventLow = 0;
	private long lastMissingRtpTime = 0;
	int lastSampleSize = 0;

	int maxRead = 0;
	byte[] extraBuffer = null;

	/**
	 * Compared against maxEmptyBuffer to allow concealment; reset to 0 after every concealment
	 * frame.
	 */
	int packetCount=0;
	long lastEventC = 0;
	long lastLateTime = 0;
	
	 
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
	 * First tries the secondary Opus codec with no input data, writing into opusPlcBuffer, and
	 * returns if it yields exactly bufsize bytes. Otherwise it scales each 16-bit sample of
	 * aecBuffer in place by 0.6. Repeated frames therefore fade: 10000 becomes 6000, then 3600.
	 */
	private void generatePlc(int bufsize) {
		try
		{
			if(bandCodecSecondary!=null)
			{
				if(opusPlcBuffer==null)opusPlcBuffer = new byte[opusMaxPacket+320];
				int c = bandCodecSecondary.decode(null, 0, opusPlcBuffer, bufsize, 0);
				if(c==bufsize)return;
				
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
	 * 1..8, then adjusted by packet length. It makes numplc-1 extra codec.a(false) calls and
	 * returns the final codec.a(outbuf) result, or 0 after an exception.
	 */
	private int decodeSpeex(org.b.a.y codec, byte[] inbuf, int len, byte[] outbuf)
    {
		int location=0;
    	try
    	{
    		location=1;
    		codec.a(inbuf, len);
    		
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
    			codec.a(false);//plc
    		}
			
    		location=4;
    		
    		return codec.a(outbuf);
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
