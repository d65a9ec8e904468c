/*
 * Plays received audio packets for a SIP phone engine, picks which endpoint is heard in
 * multi-endpoint sessions, and restores audio routing on shutdown. playForEp is the entry point:
 * in sessionMode 2, 4 or 5 it stamps the endpoint's last RTP time and asks canSwitchToEp whether
 * to take over playback, then hands the packet to playInner. playInner either calls play directly
 * or copies the packet into an AudioQueueItem for bufferOne. terminateForEp stops the queues and
 * calls closeAudio; after sessions longer than 25 s it also adjusts and saves jitter history
 * counters on the engine. getJitterTrend reads those counters back early in later sessions and
 * otherwise scores the current session's event rates.
 */
package com.lanmelio.mizudroid.sipstack;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import com.lanmelio.mizudroid.common.AudioBuffer;

/**
 * The queue is built with this player as its owner, so its fields are read and written by the
 * queue, the switching code, the jitter code and the teardown code.
 */
final public class AudioPlayer extends Thread
{
	boolean playing=false;
	AudioTrack audioTrack=null;
	AudioFormat audioFormat=null;
	Endpoint endpoint=null;
	boolean running=false;
	Mediaench mediaench=null;
	AudioQueue bufferOne=null;
	AudioQueue bufferTwo=null;
	org.b.a.y narrowDecoder=null;
	org.b.a.y codec16k=null;
	org.b.a.y codec32k=null;
	AudioBuffer bufferOne2=null;
	AudioBuffer bufferTwo2=null;
	AudioBuffer bufferThree=null;
	AudioBuffer bufferFour=null;
	AudioManager audioManager=null;
	
	private AudioRouter bluetoothHelper;
    private AudioFocusHelper encoder;
	
	boolean paused=false;
	int abruption=3;
	long startTime2=0;
	float gain=1.0f;
	boolean useAltName=false;
	boolean finished=false;
	boolean bluetoothScoOn=false;
	int modeOption=0;

	/**
	 * Base unit for getJitterDepth; the stable depth is twice this value, and the rising depth is
	 * three times it.
	 */
	int baseJitter=3;
    int jitterTargetMs =1300;
    int maxJitter=0;
    /**
     * Event totals since startTime; getJitterTrend turns them into per-minute rates.
     */
    int lateCount=0;
    int dropEvents=0;
    int markerEvents=0;
    int droppedCount=0;
    int lostCount=0;
    int prebufEvents2=0;
    int dropEvents2=0;
    /**
     * Reference time for getJitterTrend's durations and for the 25000 ms threshold in
     * terminateForEp.
     */
    long startTime=0;
    long pauseTime=0;
    int gainDb2=-8;
			
	public String currentDevice="";
	public String localName="";
	public int payloadType=0;
	PhoneCore engine=null;
	PhoneApi audioSettings=null;
	/**
	 * -3 means no audio mode has been saved; closeAudio restores a mode only when this holds a
	 * real value, and then sets it back to -3.
	 */
	int savedAudioMode=-3;
	boolean flushRequested=false;

    int deviceHash=0;
	boolean forcePlay=false;
	
	/**
	 * 100 means no cached trend; any other value is reused for up to 3000 ms after lastJitterCalc.
	 */
	int cachedJitterLevel=100;
	long lastJitterCalc=0;

    /**
     * isQueueEnabled resolves this once and never clears it, so the queue decision holds for the
     * life of the player.
     */
    int helperSupport=-1; //-1=uninitialized, 0=None, 1=Enabled
	
	/**
	 * Write timing totals; closeAudio logs them and zeroes them only when debugLevel is 5 or more.
	 */
	long totalWriteMs=0;
	long maxWriteMs=0;
    long minWriteMs=0;
	long packetCount=0;
	long totalSamples=0;

    public int playMode=0;
	
	/**
	 * Closes audio without stopping the queues, clearing the endpoint or touching the jitter
	 * history, unlike terminateForEp.
	 */
	final public void forceTerminate()
	{
		log(5, "EVENT,audioplayer terminate forced");
		paused=true;
		closeAudio();
		paused=true;
	}
	
	/**
	 * In sessionMode 2 or above 3, only the current endpoint is cleared, and playback stays open
	 * unless one of the finished, forcePlay, paused, running or forceAudioClose flags is set.
	 */
	public final void terminateForEp(Endpoint ep)
	{
        try
        {
        	log(5, "EVENT,terminate audio playback");

            playMode =0;

            useAltName=false;
            currentDevice=engine.audioDeviceName;
            if(bufferOne!=null)
            {
            	// A failing stop is swallowed so the rest of teardown still runs.
            	try{bufferOne.stop();} catch(Throwable e){};
            	bufferOne=null;
            }
            if(bufferTwo!=null)
            {
            	try{bufferTwo.stop();} catch(Throwable e){};
            	bufferTwo=null;
            }
            
            if(engine.sessionMode==2 || engine.sessionMode>3)
            {
            	if(endpoint==ep)
            	{
            		log(5, "EVENT,terminate audio playback for ep "+ep.name);
            		endpoint=null;
            	}
               	if(!finished && !forcePlay && !paused && !running && !engine.forceAudioClose)
            		return;
            }

	    	paused=true;
	    	closeAudio();
	    	paused=true;

            // The history is only updated for sessions longer than 25000 ms, so short sessions
            // leave the saved history unchanged.
            if(PhoneCore.getTickCount()-startTime>25000)
			{
            	int x=deviceHash;
            	int y=deviceHash;
            	// If the device hash differs from the saved one, both histories restart from zero
            	// before this session's adjustment.
            	if(deviceHash!= engine.audioDeviceHash)
            	{
            		engine.jitterAllHistory=0;  //audio device changed: reset the jitter history
            		engine.jitterStartHistory=0;
            	}
            	engine.audioDeviceHash =x;
            	engine.audioDeviceHash2 =y;
            	// Example: lateCount 12, dropEvents 2 and a trend of 0 or more pass every test
            	// (12>10, 2<4, 12>10), so a negative history becomes 0 and then 2. If no branch
            	// matches, the history decays one step toward zero.
            	if(lateCount>10 && dropEvents<4 &&  lateCount>dropEvents*5  &&  getJitterTrend()>=0)
            	{
            		if(engine.jitterAllHistory <0) engine.jitterAllHistory =0;
            		engine.jitterAllHistory +=2;
            	}
            	else if(dropEvents>14 && lateCount<6 &&  dropEvents>(lateCount-2)*10  &&  getJitterTrend()<=0)
            	{
            		if(engine.jitterAllHistory >0) engine.jitterAllHistory =0;
            		engine.jitterAllHistory -=2;
            	}
            	else if(engine.jitterAllHistory >0) engine.jitterAllHistory--;
            	else if(engine.jitterAllHistory <0) engine.jitterAllHistory++;

            	// The start history follows the same pattern from prebufEvents2 and dropEvents2,
            	// but an increase requires dropEvents2 to be zero or less.
            	if(prebufEvents2>6 && dropEvents2<=0 && prebufEvents2>dropEvents2*3  &&  getJitterTrend()>=0)
            	{
            		if(engine.jitterStartHistory <0) engine.jitterStartHistory =0;
            		engine.jitterStartHistory +=2;
            	}
            	else if(dropEvents2>7 && prebufEvents2<3 &&  dropEvents2>(prebufEvents2-2)*6  &&  getJitterTrend()<=0)
            	{
            		if(engine.jitterStartHistory >0) engine.jitterStartHistory =0;
            		engine.jitterStartHistory -=2;
            	}
            	else if(engine.jitterStartHistory >0) engine.jitterStartHistory--;
            	else if(engine.jitterStartHistory <0) engine.jitterStartHistory++;
            
            	// Both histories are bounded before saving, so getJitterTrend starts later
            	// sessions from a limited value.
            	if(engine.jitterAllHistory <-18) engine.jitterAllHistory=-18;
            	else if(engine.jitterAllHistory >24) engine.jitterAllHistory=18;
            
            	if(engine.jitterStartHistory <-18) engine.jitterStartHistory=-18;
            	else if(engine.jitterStartHistory >18) engine.jitterStartHistory=18;
            
            	// Saved under fixed setting keys so the engine can load them for the next session.
            	audioSettings.lastActivityTime=PhoneCore.getTickCount();
            	engine.saveSetting("stat_jitter_start", engine.jitterStartHistory);
            	engine.saveSetting("stat_jitter_all", engine.jitterAllHistory);
            	engine.saveSetting("audiodevicehash", engine.audioDeviceHash);
            	engine.saveSetting("audiodevicehash2", engine.audioDeviceHash2);
            	log(5, "EVENT,audio jitter history: start: "+PhoneCore.toStr(engine.jitterStartHistory)+", all: "+PhoneCore.toStr(engine.jitterAllHistory)+" device: "+PhoneCore.toStr(engine.audioDeviceHash));
			}

			// SCO is switched off only when audioRecMode is 10. The helper is always
			// unregistered and released, after a short session too.
			if(bluetoothHelper!=null){
				if( engine.audioRecMode ==10)
					bluetoothHelper.setScoOn(false);
				bluetoothHelper.unregister();
				bluetoothHelper.release();
				bluetoothHelper=null;
			}
        }
        catch(Throwable ex)
        {
        	engine.logError(3, "audioplayer.TerminateX", ex);
        }
	}
	
	/**
	 * Example with baseJitter 3: a rising trend gives 9, and a maxJitter of 10 replaces it because
	 * 10 > 9 and 9 < 12. A falling trend uses maxJitter, capped at 6. A stable trend gives 6.
	 * Results are clamped to 0..17.
	 */
	private int getJitterDepth()
	{
		int ret=0;
		if(getJitterTrend()>0)
		{	
			//increasing
	        ret=3*baseJitter;
            if(ret<3) ret=3;
			if(ret<maxJitter && ret<4*baseJitter) ret=maxJitter;
		}
		else if(getJitterTrend()<0)
		{
			//decreasing
	    	  ret=maxJitter;
		      if(maxJitter>2*baseJitter) ret=baseJitter*2;
		}
		else
		{
            //stable
	        ret=baseJitter*2;
            if(ret<2) ret=2;
		}
		if(ret<0) ret=0; else if(ret>17) ret=17;
		return ret;
	}
	
	/**
	 * Positive means more buffering is needed and negative means less. Only the long-duration path
	 * stores its result in the cache, so the early paths and the early -1 return are recomputed on
	 * each call.
	 */
	private int getJitterTrend()
	{
		if(cachedJitterLevel!=100 && lastJitterCalc!=0 && PhoneCore.getTickCount()-lastJitterCalc<3000)
		{
			return cachedJitterLevel;
		}
		lastJitterCalc=PhoneCore.getTickCount();
		
		long duration=PhoneCore.getTickCount()-startTime; //msec
		// With under 3000 ms of data, only the saved start history decides: above 4 returns 1,
		// below -4 returns -1, otherwise 0.
		if(duration<3000)
		{
			if(engine.jitterStartHistory >4) return 1;
			else if(engine.jitterStartHistory <-4) return -1;
			else return 0;
		}
		else
		{
			// The first late event and the first marker are not counted.
			int late=lateCount-1; //remove the first 
			if(late<0) late=0;
			int markers=markerEvents-1;
			if(markers<0) markers=0;
			// Each rate is count*60000/duration. Example: 5 late events over 30000 ms give 10 per
			// minute. The marker rate is subtracted from the late and lost rates, and five times
			// over from the dropped rate.
			long vlateKper100s=(late*60)*1000/duration;  //per minute
			long vdropKper100s=(dropEvents*60)*1000/duration; //per minute
			long vdroppedKper100s=(droppedCount*60)*1000/duration; //per minute
			long vlostKper100s=(lostCount*60)*1000/duration;
			long vmarkerKper100s=(markers*60)*1000/duration; //per minute
			vlateKper100s-=vmarkerKper100s;
			vlostKper100s-=vmarkerKper100s;
			vdroppedKper100s-=vmarkerKper100s*5;
			
			int r=0;
		    if(vlateKper100s<0) vlateKper100s=0;
		    if(vdroppedKper100s<0) vdroppedKper100s=0;

		    // Each band adds to or subtracts from the score. Example: 5 drops in 60000 ms gives 5
		    // per minute, which is in (2,20), so r -= 2. A late rate of 3 then adds 2, giving 0
		    // before the dropped and lost terms.
		    if(vdropKper100s>2 && vdropKper100s<20) r-=2;
			else if(vdropKper100s>0 && vdropKper100s<700) r--;
			else if(vdropKper100s<=0) r++;
			if(vlateKper100s>2 && vlateKper100s<10) r+=2;
			else if(vlateKper100s>0 && vlateKper100s<20 ) r++;
			else if(vlateKper100s<=0 && vmarkerKper100s<1 && vlostKper100s<1) r--;
			if(vdroppedKper100s>6 && vdroppedKper100s<30) r+=2;
			else if(vdroppedKper100s>2 && vdroppedKper100s<300) r++;
			else if(vdroppedKper100s<=0 && engine.topJitterGood && vmarkerKper100s<1 && vlostKper100s<1) r-=2;  //when top jitter is good
			if(vlostKper100s>0) r++;
			// High marker rates reduce a positive score, by 2 (not below 0) above 6 per minute, or
			// by 1 above 3.
			if(r>0 && vmarkerKper100s>6)
			{
				r-=2;
				if(r<0) r=0;
			}
			else if(r>0 && vmarkerKper100s>3)
				r--;
			// For the first 7000 ms the saved start history can still move the score by one.
			if(duration<7000)
			{
				if(engine.jitterStartHistory >4) r++;
		        else if(engine.jitterStartHistory <-4) r--;
			}
		    // While top jitter is bad, a drop rate between 2 and 10 per minute returns -1 at once
		    // and bypasses the cache.
		    if(!engine.topJitterGood) //once top jitter is bad decrease directly
			{
				if(vdropKper100s>2 && vdropKper100s<10) return -1;
			}
		    
			cachedJitterLevel=r;
			return r;
		}
	}

	/**
	 * Clears the queues, stops playback and releases the four buffers before touching
	 * AudioManager. Returns false only if the outer block throws; failures while restoring routing
	 * are logged and still return true.
	 */
	private boolean closeAudio()
	{
		try
		{
			log(5, "EVENT,audioplayer close");
			currentDevice="";
			
			if(bufferOne!=null) bufferOne.clear();
			if(bufferTwo!=null) bufferTwo.clear();
	
			stopPlayback();
	
			if(bufferOne2!=null)
			{
				bufferOne2.release();
				bufferOne2=null;
			}
			if(bufferTwo2!=null)
			{
				bufferTwo2.release();
				bufferTwo2=null;
			}
			if(bufferThree!=null)
			{
				bufferThree.release();
				bufferThree=null;
			}
			if(bufferFour!=null)
			{
				bufferFour.release();
				bufferFour=null;
			}

			try
			{
				// Without an AudioManager it returns early and skips focus release and the timing
				// log.
				if(audioManager==null)
				{
					savedAudioMode=-3;
					return true;
				}
				
	        	// The saved mode is restored only when one was saved, a flush was requested and
	        	// the current mode differs.
	        	if(savedAudioMode!=-3 && flushRequested && audioManager.getMode()!=savedAudioMode)
	        	{
		        	log(5, "EVENT,audiotrick player reset mode to "+PhoneCore.toStr(savedAudioMode)+" on close");
		            audioManager.setMode(savedAudioMode);
	        	}

			
				if(encoder!=null)
				{
					encoder.abandonFocus();
				}

				// Speakerphone is turned off only in speaker route mode 2, with a saved mode, and
				// when the engine state is not the ringtone mode; modeOption selects how.
				if(engine.speakerRouteMode==2 && savedAudioMode!=-3 && engine.audioModeState !=AudioManager.MODE_RINGTONE)
				{
			    	log(5, "EVENT,audio player remove speaker mode on close");

					switch(modeOption)
					{
	            	case 0:
						// Skipped below osVersion 5, and on versions 5 to 8 when the product name
						// contains "galaxy s". On Samsung-branded devices with osVersion 5 to 7, a
						// failure only logs a warning.
						if(engine.osVersion >=5 && (engine.osVersion >=9 || android.os.Build.PRODUCT==null || android.os.Build.PRODUCT.toLowerCase().indexOf("galaxy s")<0))
						{
						    if(!android.os.Build.BRAND.equalsIgnoreCase("samsung") || (5!=engine.osVersion && 6!=engine.osVersion && 7!=engine.osVersion))
						    {
						    	if(engine.osVersion>=11)
						    		log(5, "EVENT,audio player set communication mode2");
								audioManager.setSpeakerphoneOn(false);
						    	log(5, "EVENT,audio player set communication mode ready2");
						    }
					    	else
						    {
						    	try
						    	{
							    	audioManager.setSpeakerphoneOn(false);
						    	} catch(Throwable ex){engine.logWarning(2, "audioplayer.setSpeakerphoneOff a", ex);}
						    }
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
						// SCO is turned off if this player turned it on; otherwise speakerphone is
						// turned off.
						if(bluetoothScoOn)
					    {
				    		try
				    		{
				        		bluetoothScoOn=false;
				        		audioManager.setBluetoothScoOn(false);
				    		} catch(Throwable ex){engine.logWarning(2, "audioplayer.setSpeakerphoneOff c", ex);}
					    }
		                else
		                	audioManager.setSpeakerphoneOn(false);
		                break;
					case 5:
						audioManager.setSpeakerphoneOn(false);
						break;		                
					}
				}
			}
			catch(Throwable ex)
			{
				engine.logError(3,"audioplayer.CloseInner",ex);
			}
	
			// Cleared so a later close does not restore the mode again.
			savedAudioMode=-3;

	        if(engine.debugLevel>=5)
			{
		    	if(packetCount>0 && totalSamples>0)
		    		log(5, "EVENT, average audio write time was "+PhoneCore.toStr(minWriteMs/totalSamples)+" "+PhoneCore.toStr(maxWriteMs/packetCount)+" "+PhoneCore.toStr(totalWriteMs/packetCount)+" msec ("+PhoneCore.toStr(totalWriteMs)+" msec for "+PhoneCore.toStr(packetCount)+" packets)");
				else
					log(5, "EVENT,audioplayer close procedure finished.");
		    	totalWriteMs=0;
		    	maxWriteMs=0;
		    	minWriteMs=0;
		    	packetCount=0;
		    	totalSamples=0;
			}
			
			return true;
		}
		catch(Throwable ex)
        {
			engine.logError(3, "audioplayer.Close", ex);
            return false;
        }
	}
	
	/**
	 * The first matching rule decides. A current endpoint whose state is outside 7..15, or with no
	 * RTP for over 2500 ms, yields. A newcomer in that condition is refused. Example: current
	 * endpoint state 8 with its last RTP 3000 ms ago gives true. An exception clears the endpoint,
	 * and no match falls through to true.
	 */
	private boolean canSwitchToEp(Endpoint ep)
	{
		try
		{
			if(engine.sessionMode!=2 && engine.sessionMode!=4 && engine.sessionMode!=5) return true;
			
			if(endpoint==ep) return true;
			
			if(endpoint==null && ep!=null) return true;
	
			if( endpoint!=null && (endpoint.state<7 || endpoint.state>15)) return true;
			if( ep!=null && (ep.state<7 || ep.state>15)) return false;
			
			if( endpoint!=null && PhoneCore.getTickCount()-endpoint.lastRtpTime>2500) return true;
			if( ep!=null && PhoneCore.getTickCount()-ep.lastRtpTime>2500) return false;
			
			if( ep!=null && endpoint==null) return true;
			if( endpoint!=null && ep==null) return false;

			// A newcomer at state 10 or above that is lower than the current endpoint's state
			// takes over.
			if( endpoint!=null && ep!=null && ep.state>=10 && ep.state<endpoint.state) return true;

			if( endpoint!=null && PhoneCore.getTickCount()-endpoint.lastRtpTime<1500) return false;
			if( ep!=null && PhoneCore.getTickCount()-ep.lastRtpTime<1500) return true;
		}
		catch(Throwable ex)
		{
			engine.logError(3, "audioplayer.CanSwitchToEp", ex);
			endpoint=null;
		}
		
		return true;
	}
	
	public final boolean playForEp(Endpoint ep, final byte[] buffer, final int length, boolean isBroadcast, boolean restart, String device, int level)
	{
		// Counts each call.
		pauseTime++;
		
		if(engine.sessionMode!=2 && engine.sessionMode!=4 && engine.sessionMode!=5)
		{
			return playInner(buffer, length, isBroadcast, restart, device, level);
		}

		ep.lastRtpTime=PhoneCore.getTickCount();
		if(endpoint==ep)
		{
			return playInner(buffer, length, isBroadcast, restart, device, level);
		}

		// On a switch, payloadType and the device name are taken from the new endpoint and engine.
		// The player reopens only when the device name is non-empty, is not "default" and differs
		// from localName.
		if(canSwitchToEp(ep))
		{
			// switch the playback to this endpoint
			try
			{
				if(engine.sessionMode==2 || engine.sessionMode==4 || engine.sessionMode==5)
				{
		    		endpoint=ep;
		    		log(2, "EVENT,switch audio to ep "+ep.name);
		    		if(endpoint!=null)
					{
						payloadType=endpoint.getPayloadType(true);
						useAltName=false;
						currentDevice=engine.audioDeviceName;
					}
		    		
					if(!currentDevice.equals(localName) && currentDevice.length()>0 && !currentDevice.equalsIgnoreCase("default"))
					{
						log(2, "EVENT,switch audio device from "+localName+" to "+currentDevice);
			    		reopenPlayer(0x34c);
						localName=currentDevice;
					}
				}
			}
			catch(Throwable ex)
			{
				engine.logError(3, "audioplayer.SwitchToEp", ex);
				endpoint=null;
			}

			return playInner(buffer, length, isBroadcast, restart, device, level);
		}
		else
			return true;
	}
	
	/**
	 * playerQueueMode 0 or less disables the queue, above 1 enables it, and 1 enables it only when
	 * getDeviceLevel() is 4 or more.
	 */
	private boolean isQueueEnabled()
	{
		if(helperSupport ==0) return false;
		else if(helperSupport ==1) return true;

		//helperSupport==-1 uninitialized
		if(engine.playerQueueMode <=0)
		{
			helperSupport =0;
			return false;
		}
		else if(engine.playerQueueMode >1)
		{
			helperSupport =1;
			return true;
		}
		//engine.playerQueueMode ==1 last option
		else if(engine.getDeviceLevel()<4)
		{
			helperSupport =0;
			return false;
		}
		else
		{
			helperSupport =1;
			return true;
		}
	}	
	
	private boolean playInner(final byte[] data, final int length, boolean isVoiceMail, boolean restart, String device, int level)
	{
		// step records progress and is included in the error log to show where a failure happened.
		int step=1;

		if(length<=0 || data==null) return false;

    	try
    	{
			step=11;
    		// Once bufferOne exists, packets always go through the queue.
    		if(bufferOne==null && !isQueueEnabled() )
    		{
    			step=12;
				return play(data, length, isVoiceMail, restart, device, level);
    		}
    		else
    		{
    			step=2;
    			if(bufferOne==null && isQueueEnabled())
    			{
					step=3;
        			bufferOne = new AudioQueue(this, null, 0);
					step=31;
        			bufferOne.start();
					step=32;
    			}
    			
    			if(bufferOne!=null)
    			{
					step=4;
    				// The item keeps the endpoint from enqueue time and its own copy of the data,
    				// so later changes to the caller's array do not affect the queued packet.
    				final AudioQueueItem item=new AudioQueueItem();
					step=41;
    				item.endpoint=endpoint;
	    			step=42;
    				item.length=length;
    	    		item.isVoiceMail=isVoiceMail;
    	    		item.restart=restart;
					step=43;
    	    		item.data=new byte[length+64];
    	    		item.device=device;
    	    		item.level=level;
					step=5;
					System.arraycopy(data, 0, item.data, 0, length);
					step=6;
    	    		return bufferOne.enqueue(item);
    			}
    			else
    			{
    				if(engine.logLevel>=5) log(5, "WARNING, no audio player queue");
    				return false;
    			}
    		}
    	}
    	catch( Throwable ex)
    	{
			engine.logError(3, "audioplayer.PlayInnerT ("+PhoneCore.toStr(step)+")", ex);
    		return false;
    	}
	}
	
}
