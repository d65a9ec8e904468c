/*
 * Plays call audio as PCM through an Android AudioTrack. Buffers enter through sendToAudioPlayer,
 * which writes them at once or hands a copy to an AudioQueue when the engine's queue mode is on.
 * writeAudio cuts large buffers into 1600-byte pieces. playAudioBuffer then handles each piece in
 * a fixed order: volume choice, deferred ring stop, playback talk detection, the two
 * echo-cancellation paths, attenuation while only the local microphone is heard, clamped gain,
 * mono-to-stereo expansion, and chunked writes with error counting and timing statistics.
 * sendToAudioPlayer and playAudioBuffer both synchronize on the player, and AEC objects are
 * created and released under engine.aecLock. playSpecified sets mode, channels and delay, opens
 * the line and starts playback.
 */
package com.lanmelio.mizudroid.sipstack;
import android.media.AudioTrack;

public final class AudioPlayer extends Thread
{
	/**
	 * When false, playAudioBuffer returns before doing any work, and the split loop in writeAudio
	 * stops early.
	 */
	boolean playing = false;
    AudioTrack audioTrack = null;	
    Endpoint endpoint = null;
	/**
	 * writeAudio splits large buffers only while this is true; otherwise every buffer goes
	 * straight to playAudioBuffer.
	 */
	boolean running = false;
    Mediaench mediaench = null;
	/**
	 * Created on first use in sendToAudioPlayer when engine.audioQueueMode is positive, and
	 * started right away.
	 */
	AudioQueue bufferTwo = null; 
	

    org.b.a.y codec16k = null;
	gsmnative gsmCodec = null;


    /**
     * Ends the split loop in writeAudio and is the flag that waitUntilStopped polls.
     */
    boolean paused = false;		

    /**
     * A player-owned echo canceller used when aecPlayMode or aecMode is 2; it is released and
     * rebuilt when the sample rate changes, and its process call may shorten the buffer.
     */
    public AEC echoCanceller = null; 
    /**
     * Detects speech in the played audio; it is created lazily and drives fastAecState and
     * engine.playTalking.
     */
    SilenceDetector aecFilter = null;
    /**
     * Set to -1 after a reset, 0 when the last detected playback was silent and 1 when it held
     * speech; the attenuation step acts only on 0.
     */
    int fastAecState = -1;
    int fastAecCount = 0;
    int fastAecPrevious = -1;
	boolean fastAecActive = false;
    /**
     * The engine volume, read again on every buffer; gainFactor starts from it and is then reduced
     * by the attenuation rules before samples are scaled.
     */
    float gain = 1.0F; 	
    float gainFactor = 1.0F; 	
    
    /**
     * When false, talk detection, both AEC paths and attenuation are all skipped.
     */
    boolean allowPlc = true; 
    
    /**
     * Selects engine.playVolumeAlt and keeps the first write from stopping the ring tone.
     */
    boolean useAltName = false;             	
    
    long abruptTimer = 0;

    float sampleRate = 8000;
    int channels = 1;
    int bitsPerSample = 0;

    /**
     * Sets the size of mixBuffer, which is allocated at 1000 bytes beyond this value.
     */
    int bufferSize2 = 32000;
    int gainDb2 = -8;
    
    SipEngine engine = null;
    PhoneApi audioSettings = null;

    int bytesWritten = 0;
    int bytesWrittenTotal = 0;
    long firstWriteTime = 0;
    /**
     * Doubled, this is the chunk size in bytes for AudioTrack writes: 320 gives 640-byte chunks.
     */
    int frameSize2 = 320;
    long dropTotal = 0;
    long writeCount = 0;
    boolean startupDone = false;
    long writeStartTime = 0; 
    long lastWriteStartTime = 0; 
    long totalWriteMs = 0; 
    long maxWriteMs = 0; 
    long packetCount = 0; 
    /**
     * Counts write failures in a row; once it passes 15, the line is reopened and the count is
     * reset.
     */
    int consecutiveErrors = 0; 
    /**
     * Holds the 1600-byte pieces cut by writeAudio; it is allocated once at 3500 bytes.
     */
    byte[] splitBuffer = null; 
    public int slowWriteStreak = 0; 
    public int slowWriteCount = 0; 
    long lastSlowWarningTime = 0; 
    public int totalSlowWrites = 0; 
    /**
     * A positive mode allocates mixBuffer in playSpecified and skips the mono-to-stereo expansion.
     */
    public int playMode = 0; 
    int readPos = 0;
    int playDelay = 0;

    byte[] mixBuffer = null;

    /**
     * A deferred stop only sets engine flags and keeps the first requester in stopRingFrom; an
     * immediate stop calls stopRingTone. Either way nothing happens once ringStopState reaches 2.
     */
    final void stopRing(boolean immediate, int fromwhere)
    {        
        if (engine.ringStopState >= 2) return; 
        log(3, "EVENT,will stop ring from playerx "+SipEngine.intToStr(fromwhere));
        
        if (!immediate)
        {
            engine.stopRingPending = true;
            if (engine.stopRingFrom <= 0) engine.stopRingFrom = fromwhere;
        }
        else
        {
            audioSettings.stopRingTone(fromwhere);
        }
    }

    /**
     * The stage number is raised as the method advances, so a logged exception shows how far it
     * got. Empty or null input is dropped without logging.
     */
    private synchronized void sendToAudioPlayer(byte[] buffer, int bufferlen, int fromwhere)
    {
        int stage = 1;
        try
        {
            if (bufferlen<=0 || buffer==null) return;
            
            stage = 11;
            // With queueing off and no queue built, the buffer goes straight to writeAudio on the
            // caller's thread.
            if (engine.audioQueueMode <=0 && bufferTwo==null)
            {
                stage = 12;
                writeAudio(buffer, bufferlen, fromwhere);
                return;
            }

            stage = 2;
            if (bufferTwo==null && engine.audioQueueMode >0)
            {
                stage = 3;
                bufferTwo = new AudioQueue(this,null,1);
                
                stage = 31;
                bufferTwo.start();
                stage = 32;
            }
            
            // Reached only if creating the queue failed to set bufferTwo.
            if (bufferTwo==null) 
            {
                if (engine.audioLogLevel >= 5) this.log(5,"WARNING, no audio player queue2");
                return;
            }

            stage = 4;   
            AudioQueueItem aqi = new AudioQueueItem();

            stage = 41;
            aqi.endpoint = endpoint;
            stage = 42;
            aqi.length = bufferlen;
            aqi.from = fromwhere;

            stage = 43;
            // The queued item gets its own copy, so the caller's array can be reused as soon as
            // this returns; with two channels it holds twice the length, as playAudioBuffer turns
            // the mono samples into stereo in place.
            aqi.data = new byte[(channels<=1 ? bufferlen : bufferlen*2)+64];
            stage = 5;
            System.arraycopy (buffer, 0, aqi.data, 0, bufferlen);

            stage = 6;
            bufferTwo.enqueue(aqi);
        }
        catch (Throwable e)
        {
            engine.logException(3,"audioplayer.SendToAudioExtern ("+SipEngine.intToStr(stage)+")",e);
        }
    }


    /**
     * Writes small buffers whole. Larger ones are cut into 1600-byte pieces so each write to
     * playAudioBuffer stays short.
     */
    public final void writeAudio(byte[] audiobuffer, int audiobufferlen, int fromwhere)
    {
        if (audiobufferlen <= 0)
        {
          log(4, "WARNING, no audio buffer on try to write from "+SipEngine.intToStr(fromwhere));
	      return;
        }

        // && binds tighter than ||, so a direct write happens when the player is not running, when
        // there is no mediaench, when the buffer is under 3000 bytes, or when it is at most 3840
        // bytes and 10 or more packets are queued. For example, 3500 bytes with 4 queued packets
        // is split.
        if (!running || mediaench == null || audiobufferlen <= 3840
          && (audiobufferlen < 3000 || mediaench.queuedPackets >= 10))
        {
            playAudioBuffer(audiobuffer, audiobufferlen);
            return;
        }
        try
        {
            if (engine.logLevel >= 5) log(5, "EVENT, splitting audio write buffer " + SipEngine.intToStr(audiobufferlen));
            
            if (splitBuffer == null) splitBuffer = new byte[3500];
            int splen = 1600;
            int start = 0;
            for (int i = 0; i < 5000; i++)
            {
                if (paused || !playing) break;
                // Trailing remainders under 10 bytes are never played. For example, 5000 bytes go
                // out as 1600, 1600, 1600 and 200, and the loop then ends with 0 left.
                if (audiobufferlen - start < 10) break;
                
                if (audiobufferlen - start < splen) splen = audiobufferlen - start;
                System.arraycopy(audiobuffer, start, splitBuffer, 0, splen);
	            start += splen;
	            playAudioBuffer(splitBuffer, splen);
            }
            return;
        }
        catch (Throwable e)
        {
	        dropTotal++;
	        if (engine.logLevel > 4) engine.logException(3, "audioplayer.splittedwrite", e);
        }
	}

    /**
     * Changes audiobuffer in place (gain, AEC processing, stereo expansion), so callers must pass
     * a buffer they no longer need. For stereo, the buffer must hold twice audiobufferlen.
     */
    private synchronized void playAudioBuffer(byte[] audiobuffer, int audiobufferlen)
    {
        int stage = 0;
        if (engine.logLevel >= 5) lastWriteStartTime = SipEngine.currentTimeMs();
				
	    gain = engine.playVolume;

		if (useAltName)
	      gain = engine.playVolumeAlt;
				
	    // The first ordinary buffer requests a deferred ring stop, which happens even if playing
	    // is false below.
	    if (!startupDone && !useAltName)
	    {
	        startupDone = true;
            stage = 10001;
            stopRing(false, 1414);
	    }
	  
        if (!playing) return;
	
	    // Detection runs only when the state has been reset or a count is pending, during call
	    // states 12 to 14 with no hold and no "-test" call. When this test fails and the state is
	    // 0 or 1, the else branch below resets it to -1.
	    if ((fastAecState < 0 || fastAecCount > 0)
	    && engine.fastAecEnabled() && allowPlc
	    && endpoint != null
	    && endpoint.session != null
	    && (engine.fastAecAllRates || sampleRate<9000)
	    && sampleRate == endpoint.session.sampleRate
	    && endpoint.callState >= 12 && endpoint.callState <15
	    && endpoint.localHold <= 0 && endpoint.remoteHold <= 0
	    && !(endpoint.callName.indexOf("-test")>=0))
	    {
	        if (aecFilter == null)
	        {
                stage = 10002;
		        aecFilter = new SilenceDetector(false,engine,2,"play","246");
	        }      	
	        if (aecFilter != null)
	        {
                stage = 10003;
	            aecFilter.detect (audiobuffer, audiobufferlen);
	
  	          // engine.talkStateChanged is set only on a transition, so listeners see each change
  	          // once.
  	          if (aecFilter.talking)
	          {
		          if (!engine.playTalking)
		          {
			          engine.talkStateChanged = true;
			          engine.playTalking = true;
		          }
		          fastAecState = 1;
	          }
	          else
	          {
		          if (engine.playTalking)
		          {
			          engine.talkStateChanged = true;
			          engine.playTalking = false;
		          }
		          fastAecState = 0;
	          }      			             			    	
		      fastAecCount = 0;
		      
		      if (fastAecPrevious != fastAecState)
	          {
	          	fastAecPrevious = fastAecState;
	          }
	        }
	    }
	    else
	    if (fastAecState >=0)
	    {
	    	// Returning to -1 also clears playTalking, so the engine never keeps a stale "remote
	    	// talking" state.
	    	fastAecState = -1;
	    	fastAecCount = 0;
	    	abruptTimer = 0;
	    	fastAecPrevious = -1;
	    	if (engine.playTalking) { engine.talkStateChanged = true; engine.playTalking = false; }
	    }	    	      
	    
	    // This path feeds the endpoint's shared playAec, while the capture side cancels echo. It
	    // needs call state 13 or 14, no hold, no reinvite and no pause, and it waits while
	    // aecDelayMode is 1 until aecDelayUntil has passed.
	    if (engine.aecPlayLevel > 0
	    	&& allowPlc
	    	&& endpoint != null
	    	&& !endpoint.isClosing()
	    	&& endpoint.session != null
	    	&& sampleRate == endpoint.session.sampleRate 
			&& !engine.aecFailed
	    	&& (endpoint.callState >= 13 && endpoint.callState <15)
	    	&& (engine.aecDelayMode != 1 || engine.aecDelayUntil == 0 || SipEngine.currentTimeMs() > engine.aecDelayUntil)
	    	&& endpoint.localHold <= 0 
      		&& endpoint.remoteHold <= 0 
      		&& engine.aecPaused <= 0
      		&& endpoint.reinviteState <= 0)
	    {
	      try
		  {	      
		    stage = 3201;
		    if (endpoint.playAec != null)
		    {
	    		if (sampleRate != endpoint.playAec.sampleRate)
	    		{
	        		log(4,"EVENT, destroying playside aec with samplerate "+SipEngine.intToStr((int)endpoint.playAec.sampleRate));
	        		synchronized (engine.aecLock)
	                {
	                    // Rechecked under the lock because another thread may already have
	                    // released or replaced playAec.
	                    if (endpoint.playAec != null && sampleRate != endpoint.playAec.sampleRate)
	                    {
		                    stage = 3202;
		                    try { endpoint.playAec.release(); }
		                    catch (Throwable e) { }
		                    endpoint.playAec = null;
	                    }	        				        				        			
			        }
		       }
		    }

		    stage = 3203;
		    if (endpoint.playAec == null && endpoint.callName.indexOf("-test") < 0)
		    {
			    synchronized (engine.aecLock)
	            {
	        	    stage = 3204;
	        		if (endpoint.playAec == null)
	        		{
						log(4,"EVENT, creating aec on play with samplerate "+SipEngine.intToStr((int)sampleRate));  
						stage = 3205;
						endpoint.playAec = new AEC(endpoint,"playx");
						stage = 3206;
						endpoint.playAec.sampleRate = sampleRate;
						
						// frame length for the aec: a multiple of 160 bytes, at most 480, else 0
						int framelen = audiobufferlen;
						// Examples: 320 stays 320, 640 becomes 320, 480 stays 480, and 200 or 100
						// become 0.
						if (framelen < 160)
							framelen = 0;
						else
						{
							if ((framelen%160)!=0)
								framelen = 0;
							else
							if (framelen>480)
								framelen = 320;
						}
	
						stage = 3207;
						// A result of 0 or less marks the AEC failed for the whole engine, which
						// turns off every AEC path here until the flag is cleared.
						int err = endpoint.playAec.init(1, engine.aecMode, engine.aecPlayMode, engine.aecPlayLevel, engine.aecOption, gain, (int)sampleRate, framelen);
						if (err <= 0)
						{
							engine.aecFailed = true;
						}
						else
						{
							endpoint.playAec.start();
							log(4,"EVENT, aec created successfully on player");  
						}							
	        		    stage = 3208;
	        		}
	        	}
		    }

	        stage = 3209;
		    if (endpoint.playAec != null)
	    	{
		        if (endpoint.playAec.ready && !engine.aecFailed)
				{
		    	    stage = 3210;
					// Runs only after the AEC reports ready, so early buffers pass without being
					// fed.
					endpoint.playAec.feedPlayback(audiobuffer, audiobufferlen, this);  
		        }
	       	}

		    stage = 3211;
		  }
		  catch (Throwable e)
		  {
		  	// Any exception disables AEC engine-wide instead of risking repeated failures on every
		  	// buffer.
		  	engine.aecFailed = true;
            if (engine.logLevel >4) engine.logException(3,"audioplayer.aec2 ("+SipEngine.intToStr(stage)+")",e);
		  }
	    }
	    
	    // This path filters the played audio itself. Its delay check adds 600000 ms to
	    // aecDelayUntil, so it waits ten minutes longer than the playAec path.
	    if (endpoint != null
	    	&& !endpoint.aecDisabled
	    	&& (engine.aecPlayMode == 2 || engine.aecMode == 2)	    	
	        && allowPlc
	    	&& !endpoint.isClosing()
			&& !engine.aecFailed
	    	&& endpoint.callState >= 13 && endpoint.callState <15
	    	&& endpoint.localHold <= 0 
      		&& endpoint.remoteHold <= 0 
      		&& (engine.aecDelayMode != 1 || engine.aecDelayUntil == 0 || SipEngine.currentTimeMs() > engine.aecDelayUntil+600000L)
      		&& engine.aecPaused <= 0
      		&& endpoint.reinviteState <= 0)
	    {
	      try
		  {	      
		    stage = 10005;
		    if (echoCanceller != null)
		    {
	    		if (sampleRate != echoCanceller.sampleRate)
	    		{
	        		log(4,"EVENT, destroying playside aec with samplerate "+SipEngine.intToStr((int)echoCanceller.sampleRate));
	        		stage = 3202;
	        		synchronized (engine.aecLock)
	                {
	                    if (echoCanceller != null && sampleRate != echoCanceller.sampleRate)
	                    {
	                        stage = 3999;
	                      	try { echoCanceller.release(); }
		                  	catch (Throwable e) { }
		                  	stage = 3203;
		                	echoCanceller = null;
		                }
			        }
		       }
		    }
		    
	        if (echoCanceller == null && endpoint.callName.indexOf("-test") < 0)
	        {
			  synchronized (engine.aecLock)
	          {
        		  if (echoCanceller == null)
				  {
					  log(4,"EVENT, creating playside aecx with samplerate "+SipEngine.intToStr((int)sampleRate));  
					  echoCanceller = new AEC(endpoint,"play");
		    		  
					  // Unlike playAec, it is set up with level, option and frame length all 0.
					  int err = echoCanceller.init(1, engine.aecMode, engine.aecPlayMode, 0, 0, gain, (int)sampleRate, 0);

					  if (err <= 0)
					  {
	        			  engine.aecFailed = true;
	        		  }
					  else
					  {
				          echoCanceller.start();
						  log(4,"EVENT, playside aec created successfully");  
					  }							
				  }
			  }
	        }
		    
		    if (echoCanceller != null)
	    	{
		        if (echoCanceller.ready && !engine.aecFailed)
				{
			        stage = 10006;
					// The returned length replaces audiobufferlen for the gain, stereo and write
					// steps below.
					audiobufferlen = echoCanceller.process(audiobuffer, audiobufferlen);  
		        }
	        }
		  }
		  catch (Throwable e)
		  {
			  engine.aecFailed = true;		 
		      if (engine.logLevel >4) engine.logException(3,"audioplayer.aec1 ("+SipEngine.intToStr(stage)+")",e);
		  }
	    }
	  

	    // Reset to the volume on each buffer, so the factors below never stack across buffers.
	    gainFactor = gain;
	    // Attenuation applies only at 8 kHz, for the session's active endpoint, while its
	    // microphone detector hears speech and playback was detected silent (fastAecState 0).
	    if (endpoint!=null && endpoint.micDetector != null && aecFilter != null
	    && !endpoint.isClosing()
        && sampleRate < 9000
		&& endpoint.callState < 15        
	    && allowPlc
	    && endpoint.session != null
	    && sampleRate == endpoint.session.sampleRate
	    && endpoint == endpoint.session.activeEndpoint
	    && endpoint.session.activeEndpoint.micDetector != null
	    && fastAecState == 0
	    && endpoint.session.activeEndpoint.micDetector.talking
        && endpoint.localHold <= 0 
  		&& endpoint.remoteHold <= 0
	    )
	    {
	      // only the outgoing speech is detected: lower the played volume
		  stage = 10011;
	      // Both speaker modes get 0.4 on the louder output device setting. Otherwise speaker mode
	      // 2 gets 0.4 and the rest 0.6.
	      if (engine.outputDeviceMode > 1)
	      {
	    	  if (engine.speakerMode == 2)
	    		  gainFactor *= 0.4F;
	    	  else
	    		  gainFactor *= 0.4F;
	      }
	      else
	      if (engine.speakerMode == 2)
    		  gainFactor *= 0.4F;
	      else
	   	      gainFactor *= 0.6F;
	      
	      if (!fastAecActive)
	      {
			  if (engine.logLevel >= 3) log(3,"EVENT,audioplayer fast aec start to supress (only outgoing mic->remote speech is detected)");
			  fastAecActive = true;
	      }
	    }
	    else
	    {
			  stage = 10012;
	    	if (fastAecActive)
	    	{
	    		if (engine.logLevel >= 3) log(3,"EVENT,audioplayer fast aec start to NOT supress");
	    		fastAecActive = false;
	    	}
		      // The else belongs to the inner if: speaker mode 2 gets 0.6, other modes 0.7, and a
		      // device mode of 1 or less keeps the full volume.
		      if (engine.outputDeviceMode > 1)
		          if (engine.speakerMode == 2)
		        	  gainFactor *= 0.6F;
		          else
		        	  gainFactor *= 0.7F;
	    }
	    
	    if (gainFactor != 1)
	    {
	        try 
	        { 
	    	    stage = 10013;
		      	for (int i = 0; i < audiobufferlen / 2; i++)
		    	{
		          int cdiff2 = PcmUtils.readShort(audiobuffer, i * 2);
	    		  // Example: a factor of 0.6 turns sample 10000 into 6000; a factor of 2 turns
	    		  // 20000 into 40000, which is clamped to 32766.
	    		  int cdiff4 = Math.round(gainFactor * cdiff2);
	    		  short cdiff3 = 0;
	    		  // clamp the scaled sample into the 16 bit range
	    		  if (cdiff4 <= -32768)
	    			  cdiff3 = (short)(-32767);
	    		  else
	    		  if (cdiff4 >= 32767)
	    			  cdiff3 = (short)(32766);
	    		  else
	    			  cdiff3 = (short)(cdiff4);
	    		  PcmUtils.writeShort(cdiff3,audiobuffer, i * 2);
		    	}
	        }
	        catch (Throwable e)
	        {
	      	  	engine.logException(3,"audioplayer.setvolume ("+SipEngine.intToStr(stage)+")",e);
	        }
	    }

	    if (channels == 2 && playMode<=0)
	    {
	        stage = 10014;
	        try 
	        {
		        // duplicate each 16 bit mono sample into both stereo channels, from the end backwards
		        for (int i = audiobufferlen - 1; i > 0; i -= 2)
			    {
		        	// Sample k in bytes 2k and 2k+1 is copied to bytes 4k to 4k+3. Going backwards
		        	// never overwrites a source byte before it is read; for example, 320 mono
		        	// bytes become 640 stereo bytes.
		        	audiobuffer[i*2+1] = audiobuffer[i];				
		        	audiobuffer[i*2] = audiobuffer[i-1];								
		        	audiobuffer[i*2-1] = audiobuffer[i];								
		        	audiobuffer[i*2-2] = audiobuffer[i-1];								
			    }
		    
	            audiobufferlen *= 2;
	        }
	        catch (Throwable e)
	        {
		        engine.logException(3,"audioplayer.converttostereo ("+SipEngine.intToStr(10014)+")",e);
	        }
	    }
	
	    try 
	    {
	        stage = 10015;
		    // Checked again because AEC processing may take time, during which playback can stop.
		    if (!playing) return;
	    
            if (engine.logLevel >= 5) writeStartTime = SipEngine.currentTimeMs();
	    
	        if (firstWriteTime == 0) firstWriteTime = SipEngine.currentTimeMs();

	        int written = 0;
	        
	        // Example with frameSize2 320: 1600 bytes are written as 640, 640 and 320. After the
	        // second chunk, start is 1280 and only 320 bytes remain, so the last chunk shrinks.
	        // Stopping when start reaches audiobufferlen - 1 ends the loop on even lengths.
	        if (audiobufferlen > frameSize2 * 2)
	        {
	          int chunksize = frameSize2 * 2;
	          int start = 0;
	          for (int x = 0; x < 1000; x++)
	          {
			      int result = audioTrack.write(audiobuffer,start,chunksize);
	              // Only the first chunk's result decides success below; a later failure only ends
	              // the loop.
	              if (written == 0) written = result;
			      if (result <= 0)
			      {
			    	  break;
			      }

			      // Counters add the requested chunk size, not the count AudioTrack returned.
			      bytesWritten += chunksize; 
			      bytesWrittenTotal += chunksize; 
				  
				  start += chunksize;
				  if (start >= audiobufferlen-1) break;

				  if (start+chunksize > audiobufferlen)
					  chunksize = audiobufferlen-start;				  
	          }
	        } 
	        else
	        {
	          bytesWritten += audiobufferlen;
	          bytesWrittenTotal += audiobufferlen;
		      written = audioTrack.write(audiobuffer,0,audiobufferlen);
	        }
	    
	        if (written <= 0)
	        {
	          dropTotal++;
	          consecutiveErrors++;
	  	      if (engine.audioLogLevel >= 5) this.log(5, "ERROR,audio write failed "+SipEngine.intToStr(written)+" "+SipEngine.intToStr(audiobufferlen));

	          // After 16 failed writes in a row, the line is reopened; the 12220 tag tells this
	          // path apart from the exception path's 1220.
	          if (consecutiveErrors > 15)
	          {
		        consecutiveErrors = 0;
		        reopenPlayer(12220);
	          }
	    	  return;	                	            
	        }

	        if (bytesWritten < 4 && engine.logLevel >= 5) this.log(5, "EVENT, audioplayer write "+SipEngine.intToStr(bytesWritten));
	        
		    engine.playWriteCount ++;
	    	// A successful write clears the failure run, so only back-to-back failures lead to a
	    	// reopen.
	    	consecutiveErrors = 0;
	        writeCount++;
	
	        if (engine.logLevel >= 5)
	        {
	            stage = 10020;
			    // dwwtime times the AudioTrack writes alone, while dwwtime2 runs from the start of
			    // playAudioBuffer and so includes AEC and gain work. Both start times are set only
			    // at log level 5 or above.
			    long dwwtime = SipEngine.currentTimeMs()-writeStartTime;
			    long dwwtime2 = SipEngine.currentTimeMs()-lastWriteStartTime;
			    
			    // A fast write restarts the 3-second quiet period, so slow writes are counted only
			    // when no fast write came in the previous 3 seconds.
			    if (dwwtime < 6 && dwwtime2 < 6)
			        lastSlowWarningTime = SipEngine.currentTimeMs();
			    
			    int packets = 1;
				// The length is divided by a byte count chosen by sample rate, at least 1. For
				// example, 320 bytes at 8000 Hz give 2 packets, so a write counts as slow from 20
				// ms.
				if (sampleRate<9000) packets = audiobufferlen/160;
				else
				if (sampleRate<17000) packets = audiobufferlen/320;
				else
				if (sampleRate<32000) packets = audiobufferlen/640;
				else
				if (sampleRate<64000) packets = audiobufferlen/1280;
				else
				  packets = audiobufferlen/1920;
				   
				if (packets <= 0) packets = 1;

				if ((dwwtime >= packets*10 || dwwtime2 >= packets*10)
				        && (lastSlowWarningTime==0L || SipEngine.currentTimeMs()-lastSlowWarningTime>3*1000)
				        )
				{
	                stage = 10021;
				    slowWriteCount++;
				    totalSlowWrites ++;
				    slowWriteStreak = 0;

					// Once slow writes are frequent (100 in all, or 20 in a row) or this one
					// stayed within 21 ms per packet, it is only logged at level 6, and only while
					// the counts are low. Otherwise it is logged at ERROR from 80 ms per packet
					// and at WARNING from 25 ms, and both of those count as drops.
					if (totalSlowWrites >= 100 || (slowWriteCount >= 20 || (dwwtime <= packets*21 && dwwtime2 <= packets*21)))
					{
					    if (engine.logLevel >= 6 && totalSlowWrites < 100 && slowWriteCount < 30)
					    	log(5,"EVENT,audio write took "+SipEngine.longToStr(dwwtime2)+" "+SipEngine.longToStr(dwwtime)+" msec for "+SipEngine.intToStr(packets)+" packets ("+SipEngine.intToStr(audiobufferlen)+" "+SipEngine.intToStr(slowWriteStreak)+" "+SipEngine.intToStr(slowWriteCount)+")"); 
				    }
				    else
				    if (dwwtime >= packets*80)
				    {
					    dropTotal++;
	  				    log(4,"ERROR,audio write took "+SipEngine.longToStr(dwwtime2)+" "+SipEngine.longToStr(dwwtime)+" msec for "+SipEngine.intToStr(packets)+" packets ("+SipEngine.intToStr(audiobufferlen)+" "+SipEngine.intToStr(slowWriteStreak)+" "+SipEngine.intToStr(slowWriteCount)+")"); 
				    }
				    else
				    if (dwwtime2 >= packets*80)
				    {
					    dropTotal++;
	  				    log(4,"ERROR,audio write took "+SipEngine.longToStr(dwwtime2)+" "+SipEngine.longToStr(dwwtime)+" msec for "+SipEngine.intToStr(packets)+" packets ("+SipEngine.intToStr(audiobufferlen)+" "+SipEngine.intToStr(slowWriteStreak)+" "+SipEngine.intToStr(slowWriteCount)+")"); 
				    }
				    else
				    if (dwwtime >= packets*25)
				    {
					    dropTotal++;
	  				    log(5,"WARNING,audio write took "+SipEngine.longToStr(dwwtime2)+" "+SipEngine.longToStr(dwwtime)+" msec for "+SipEngine.intToStr(packets)+" packets ("+SipEngine.intToStr(audiobufferlen)+" "+SipEngine.intToStr(slowWriteStreak)+" "+SipEngine.intToStr(slowWriteCount)+")"); 
				    }
				    else
				    if (dwwtime2 >= packets*25)
				    {
					    dropTotal++;
	  				    log(5,"WARNING,audio write took "+SipEngine.longToStr(dwwtime2)+" "+SipEngine.longToStr(dwwtime)+" msec for "+SipEngine.intToStr(packets)+" packets ("+SipEngine.intToStr(audiobufferlen)+" "+SipEngine.intToStr(slowWriteStreak)+" "+SipEngine.intToStr(slowWriteCount)+")"); 
				    }
				    else
					    log(5,"EVENT,audio write took "+SipEngine.longToStr(dwwtime2)+" "+SipEngine.longToStr(dwwtime)+" msec for "+SipEngine.intToStr(packets)+" packets ("+SipEngine.intToStr(audiobufferlen)+" "+SipEngine.intToStr(slowWriteStreak)+" "+SipEngine.intToStr(slowWriteCount)+")"); 

				    slowWriteStreak = 0;
				}
				else
				{
				    // Any write that is not counted as slow ends the slow run.
				    slowWriteCount = 0;
				    slowWriteStreak++;
				}
			    
			    totalWriteMs += dwwtime; 
			    // Both are running sums across writes; maxWriteMs adds the full per-call time, not
			    // a maximum.
			    maxWriteMs += dwwtime2;
			    packetCount += packets; 
			    
	        }
    	}
        catch (Throwable e)
        {
	        // Exceptions count toward the same reopen limit as failed writes.
	        dropTotal++;
	  		engine.logException(3,"audioplayer.linewrite ("+SipEngine.intToStr(stage)+")",e);
            consecutiveErrors++;
            if (consecutiveErrors > 15)
            {
              consecutiveErrors = 0;
              reopenPlayer(1220);
            }
	    }                        
    }
    
    /**
     * Returns true even if no line attempt succeeded, since startPlayer runs regardless; false
     * means an exception was thrown.
     */
    public final boolean playSpecified(int pm)
    {
        int stage = 0;

		try 
		{
		  playMode = pm;
		  
		  // Mode 1 forces two channels, and playAudioBuffer then skips its own expansion because
		  // playMode is positive.
		  if (pm == 1) channels = 2;
		  
		  readPos = 0;
		  // The default delay is capped by engine.playDelayMax.
		  playDelay = engine.playDelayDefault;
		  if (engine.playDelayMax < playDelay)
			  playDelay = engine.playDelayMax;

		  if (playMode>0 && mixBuffer==null)
		  {
		  	stage = 5;
		    mixBuffer = new byte[bufferSize2 + 1000];
		  }

          // Tries line variants 0 to 6 in order and stops at the first that opens.
          for (int i=0;i<7 && !openLine(i,1);i++);
	      startPlayer();
		  return true;
		} 
	    catch (Throwable e) 
	    {
	  		engine.logException(1,"audioplayer.playspecified ("+SipEngine.intToStr(stage)+")",e);
	        return false;
	    }
    }


    /**
     * Waits at most 20 polls of 100 ms, about 2 seconds, for paused to turn true; it returns early
     * as soon as it does and otherwise gives up without an error.
     */
    private void waitUntilStopped()
    {
	    if (paused) return;
	    int loop = 0;
	    while (loop<20)
	    {
		    loop++;
	        if (paused) return;
		    SipEngine.sleepMs(100);
	    }
    }

}
