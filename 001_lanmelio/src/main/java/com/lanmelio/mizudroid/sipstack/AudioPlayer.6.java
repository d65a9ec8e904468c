/*
 * Plays call audio and manages ringing and playback speed-up for one call. sendToPlayer either
 * hands frames straight to writeAudio or copies them into a lazily started AudioQueue, depending
 * on the engine's queue mode. writeAudio passes data to playBuffer, cutting it into 1600-byte
 * blocks while paused2 is set and a media encoder is attached. startSpeedup and stopSpeedup switch
 * speedMode, and canSpeedUp uses recorded timestamps to hold off new speed-ups.
 */
package com.lanmelio.mizudroid.sipstack;
import android.media.AudioTrack;
import com.lanmelio.mizudroid.codec.OpusCodec;

public final class AudioPlayer extends Thread {
	boolean running=false;
	
	AudioTrack audioTrack=null;

    CallSession call=null;
	
	static int counter=0;
	boolean paused2=false;	
	
	Mediaench mediaEncoder=null;
	
	AudioQueue queue=null,queue2=null;
	
	OpusCodec bandCodec24=null;
	
	boolean stopped=false;
	boolean deviceChanged=false;
	
	/**
	 * The modes form two pairs: startSpeedup maps SPEED_NORMAL to SPEED_UP and SPEED_NORMAL2 to
	 * SPEED_UP2, and stopSpeedup maps them back, so which pair is in use survives a speed-up
	 * cycle.
	 */
	final static int SPEED_NORMAL=0, SPEED_NORMAL2=3, SPEED_UP=1, SPEED_UP2=2;
	int speedMode=SPEED_NORMAL;
	
	float sampleRate2=8000;
	
	int channels=1; //mono
	
	SipCore engine=null;
	PhoneApi callHandler=null;
	
	long errorCount=0;
	
	byte[] splitBuffer=null;
	
	int lastPayload=-1;

	long lastSilenceTime=0;
	long lastEventA=0;
	long lastBlockTime=0;

	boolean enableSpeaker=true;
	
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
			callHandler.stopRinging(from);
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
			queue2.add(ainfo);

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
				SipCore.intToString(from)+" ("+SipCore.intToString(speedMode)+" "+SipCore.intToString(getQueuedSize())+")");
	}
	
	private void stopSpeedup(int from)
	{
		if(speedMode==SPEED_NORMAL || speedMode==SPEED_NORMAL2)
			return;

		if(engine.logLevel>=3)
			log(3,"EVENT,rtp out stop speedup from "+
				SipCore.intToString(from)+" ("+SipCore.intToString(speedMode)+" "+SipCore.intToString(getQueuedSize())+")");
		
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

}
