/*
 * Runs one audio-processing stage on its own thread. Producers call enqueue to add AudioQueueItems
 * to a synchronized list, and run takes them one at a time through getDequeueObj and hands each to
 * prcAudio, which calls the player or recorder method selected by type. clear and drop only set
 * flags that the worker thread acts on, and shutdown sets stopped so the loop ends. Timing and
 * size statistics are collected only at engine log level 5 or higher and are published to the
 * engine by flushStats.
 */
package com.lanmelio.mizudroid.sipstack;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public final class AudioQueue  extends Thread {
	/**
	 * The list is also the lock and the wait/notify monitor shared by enqueue, clear and the
	 * worker thread.
	 */
	public List queue = null;
	boolean stopped = false;
	SipEngine core = null;
	boolean running = false;
	AudioPlayer player = null;
	AudioRecorder recorder = null;
	static int instanceCount = 0;
	int queueId = 0;
	
	public AudioQueue(AudioPlayer p, AudioRecorder r, int queuetype) 
	{
		try
		{
			type = queuetype;
			// When both are given, the player wins; with no player, r must be non-null, or the
			// catch logs a fatal error.
			if(p!=null) { player = p; core = player.engine; }
			else { recorder = r; core = recorder.engine; }
			queue = Collections.synchronizedList(new LinkedList());
			instanceCount++; queueId = instanceCount;
			if(core.logLevel >= 5) log(5, "EVENT, create new audio queue " + SipEngine.toStr(queueId));
		}
		catch(Throwable ex) { SipEngine.logFatal("FATALCATCH: gh45ftttwff"); }
	}
		
	private void log(int level, String m)
	{
		if(core==null) return;

		// Levels above 1 are dropped when they exceed the engine level; levels 0 and 1 are always
		// written, and up to engine level 5 they carry no suffix.
		if (level > 1 && level > core.logLevel) {
			return;
		}

		if (level < 2 && core.logLevel <= 5) {
			core.log(level, m, false);
			return;
		}

		// Example: engine level 6 and message level 5 give "msg [audioqueue PlayIO size: 2]";
		// above level 7, player or recorder details are added as well.
		if (core.logLevel <= 7) {
			core.log(level, m + " [audioqueue " + typeName(type) + " size: " + SipEngine.toStr(size()) + "]", false);
			return;
		}

		if(player!=null)
			core.log(level, m + " [audioqueue " + typeName(type) + " size: " + SipEngine.toStr(size()) + " audioplayer " + SipEngine.toStr(player.playerNumber) + " avail: " + SipEngine.toStr(player.available) + " abruption: " + SipEngine.toStr(player.abruption) + ", sequencenumber: " + SipEngine.toStr(player.seq) + "]", false);
		else if(recorder!=null)
			core.log(level, m + " [audioqueue " + typeName(type) + " size: " + SipEngine.toStr(size()) + " audiorecorder " + SipEngine.toStr(recorder.instanceId) + "]", false);
		else
			core.log(level, m + " [audioqueue " + typeName(type) + " size: " + SipEngine.toStr(size()) + "]", false);
	}

	int type = 0; //0=play decode, 1=play io, 2=rec preprocess, 3=rec encode, 4=rec send

	public static String typeName(int type)
	{
		switch(type)
		{
			case 0: return("PlayDecode");
			case 1: return("PlayIO");
			case 2: return("RecPreprocess");
			case 3: return("RecEncode");
			case 4: return("RecSend");
		}
		return("Unknown");
	}

	boolean clearReq = false;
	boolean dropReq = false;
	long lastClearTime = 0;
	/**
	 * ts1 counts processed items, difftotal sums their bytes and ts3 sums their handling time in
	 * ms; ts2 is the start time of the current item.
	 */
	long ts1=0,ts2=0, ts3=0;
	long difftotal=0;
	long timediff = 0;
	/**
	 * Length of the last enqueued item with a positive length, used when no byte statistics exist;
	 * starts at 64.
	 */
	int reservesize = 64;
	
	private void flushStats()
    {
        try  
        {
		if(core.logLevel >= 5) 
			if(ts1>0) { 
				// Created on first use with -1 in each of the five slots, so stages that never
				// reported stay at -1.
				if(core.queueAvgTimes==null) { core.queueAvgTimes = new int[5]; for(int i=0;i<5;i++) core.queueAvgTimes[i] = -1; }
				// Average milliseconds per item: for example, ts3 = 500 over ts1 = 50 stores 10 in
				// the slot for this queue's type.
				core.queueAvgTimes[type] = (int)(ts3/ts1);
				if(core.logLevel >= 5) log(5, "EVENT, audio queue stats avglength: " + SipEngine.toStr(difftotal/ts1) + " avgtime: " + SipEngine.toStr(ts3/ts1));
				ts1=0; difftotal=0; ts3=0; 
			} 
        }
        catch(Throwable ex) { }
    }

	public final void shutdown()
	{
		try
        {
			if(stopped == false) flushStats();
			stopped = true; wakeWaiters(); 
        }
        catch(Throwable ex) {  } 
	}
	
	public final void clear()
	{
		try
        {
			if(core.logLevel >= 9) log(9, "EVENT, audio queue clear all a");
			clearReq = true;
			lastClearTime = SipEngine.now();
			// Wakes the worker; the list itself is emptied on the worker thread at the top of the
			// run loop.
			synchronized(queue) { queue.notifyAll(); }
        }
        catch(Throwable ex) {  } 
	}

	public final void drop() {
		if (core.logLevel >= 9) log(9, "EVENT, audio queue dropp all a");
		// There is no notify here, so the drop takes effect on the next item the worker dequeues,
		// which is discarded.
		dropReq = true;
		lastClearTime = SipEngine.now();
	}

	public final boolean isRecentlyCleared() { 
		if(lastClearTime==0) return(false);
		// True only for 0 to 99 ms after the last clear or drop; a queue never cleared, or a
		// negative gap, gives false.
		if ((SipEngine.now() - lastClearTime < 100) && SipEngine.now() - lastClearTime >= 0) return(true); else return(false);
	}
	
	public final int size() { try { return queue.size(); } catch (Throwable ex) { return 1; } }
	/**
	 * Example: 5 items, no statistics and a last enqueued length of 320 give an estimate of 1600
	 * bytes.
	 */
	public final int estimateBytes() { return size() * averageLength(); }
	private int averageLength() 
	{ 
		try { 
			int r = 0;
			// The statistics grow only at log level 5 or higher and are reset by flushStats;
			// otherwise reservesize is used.
			if (ts1 > 0) r = (int)(difftotal/ts1);
			if (r <= 0) r = reservesize;
			return r; 
		} catch (Throwable ex) { return reservesize; } 
	}
	
	private void wakeWaiters()
    {
		try
        {
			if(queue == null) return;
			// If notifying fails, the catch enqueues a data-less item marked 98222; it wakes the
			// worker through enqueue, and getDequeueObj turns it into null.
			queue.notifyAll();
        }
        catch(Throwable ex) { 
        	// fall back to a wake-up marker item
        	try { AudioQueueItem audioitem = new AudioQueueItem(); audioitem.marker = 98222;  enqueue(audioitem); } catch(Throwable ex2) { }  
        }     
    }

	private AudioQueueItem getDequeueObj()
	{
		try
		{
			AudioQueueItem res = null;
			if(queue == null) return(null);
			synchronized(queue)
			{
				// Waits until an item arrives or stopped is set; the timeout (200 ms while the
				// engine shuts down, else 2000 ms) only forces a recheck and does not end the
				// wait.
				while(queue != null && queue.isEmpty() && !stopped) {
					if(core.shuttingDown) queue.wait(200); else queue.wait(2000);
	            }
				
				if(queue != null && !queue.isEmpty()) {
					res = (AudioQueueItem)queue.remove(0);
					// The wake-up marker is reported as no item, so run skips it.
					if(res!=null && res.marker==98222 && res.data==null) res = null;
				}
			}
			return(res);
		}
		catch(Throwable ex) { 
			if(core.shuttingDown==false)  core.reportException(3, "AudioQueueGetData", ex); 
			return(null);
		}  
	}

	private boolean prcAudio(AudioQueueItem audioitem)
	{
		try
		{
			if(stopped==true) return(false);

			boolean r = true;

			ts2 = SipEngine.now();
			
			switch(type)  //0=play decode, 1=play io, 2=rec preprocess, 3=rec encode, 4=rec send
			{
				case 0: if(player==null) return(false);
            			// Only the decode stage's result is returned; the other stages leave r
            			// true.
            			r = player.play(audioitem.data,audioitem.length,audioitem.samplerate,audioitem.channels,audioitem.encoding,audioitem.marker); 
            			break;
				case 1: if(player==null) return(false); 
						player.writeAudio(audioitem.data,audioitem.length,audioitem.marker);
						break;
				case 2: if(recorder ==null) return(false); 
						recorder.processPcm(audioitem.data, audioitem.length); 
						break;
				case 3: if(recorder ==null) return(false); 
						recorder.encodeFrame(audioitem.data, audioitem.length); 
						break;
				case 4: if(recorder ==null) return(false); 
						recorder.sendRtp(audioitem.data, audioitem.length); 
						break;
				default: 
					log(3, "WARNING, invalid audioqueue type " + SipEngine.toStr(type));
					break;
            }

			if(core.logLevel >= 5) { 
				timediff = SipEngine.now() - ts2; 
				if(timediff > 800) {
					log(3, "WARNING, AudioQueue send took " + SipEngine.toStr(timediff) + " msec for " + SipEngine.toStr(audioitem.length) + " bytes");
				}
				ts1++; difftotal+=audioitem.length;  ts3 += timediff;
			}
			return(r);
		}
        catch(Throwable ex) { core.reportException(3, "AudioQueueProcess", ex); return(false); }  
	}
	
	public final boolean enqueue(AudioQueueItem audioitem)
    {
		if(queue == null) return(false); 
		
		// audioitem must not be null, since its length is read before any check.
		if(audioitem.length>0)
			reservesize = audioitem.length;

		synchronized(queue)
		{
			// With more than 30 items waiting, the whole backlog is dropped before adding, so the
			// list restarts at one item.
			if(queue.size() > 30) {
				if(core.logLevel >= 3) log(3, "WARNING," + typeName(type) + " queue size overflow " + SipEngine.toStr(queue.size()));
            	queue.clear();
            }
			queue.add(audioitem);
			queue.notifyAll();
		}
    	return(true);
	}
	
	@Override
    public final void run()
	{
		try  	
        {
            core.registerThread("AudioQueue_"+typeName(type));

			if(core.logLevel >= 5) log(5, "EVENT, start audio queue");

            boolean airplaneset = false;
            AudioInit.setup();

            running = true;
            int step=2;
            
	        while(stopped==false)  
	        {
	        	try {  
		            step=17;
				
					// A pending clear is handled before dequeuing, so audio queued before the
					// clear is not processed.
					if(clearReq) {
						clearReq = false;
						if(core.logLevel >= 9) log(9, "EVENT, audio queue clear all b");
						step=101;
						if(queue.isEmpty() == false) {
							step=102; 
							synchronized(queue) {  queue.clear(); }
						}
						lastClearTime = SipEngine.now();
						if(stopped) break;
					}
	
					AudioQueueItem audioitem = getDequeueObj();

		            step=18;

	            	// An item taken while a drop or clear is pending is discarded; a pending clear
	            	// stays set and empties the list on the next pass.
	            	if(dropReq || clearReq)
					{
						if(core.logLevel >= 9) log(9, "EVENT, audio queue dropp b");
						lastClearTime = SipEngine.now();
						dropReq = false;
						continue;
					}
	
	                if(audioitem==null) continue;

		            if(stopped==false) 
		            {						
	                	// Once per thread, the first item handled while the session state is
	                	// between 12 and 14 triggers notifyState, tagged by player or recorder.
	                	if(airplaneset == false) {
	                		if(player!=null && player.session!=null && player.session.state>=12 && player.session.state<15) {
	                			airplaneset = true;
	                			step=104;
	                			core.notifyState("audioqueue2");
	                		}
	                		else if(recorder!=null && recorder.session!=null && recorder.session.state>=12 && recorder.session.state<15) {
	                			airplaneset = true;
	                			step=104;
	                			core.notifyState("audioqueue3");
	                		}
	                    }	
	                    step=19;
	                    prcAudio(audioitem);
		            }
	        	}
                catch(Throwable ex) {  
                	core.reportException(3, "AudioQueuethread " + SipEngine.toStr(step), ex); 
                	if(stopped==false) SipEngine.sleep(20); 
                }
	        }
	            
	        if(core.shuttingDown==false && core.logLevel >= 5) 
	        	log(5, "EVENT, stop audio queue " + SipEngine.toStr(queueId));
	        // The loop ends only with stopped already true, so this call only wakes remaining
	        // waiters and does not flush statistics.
	        shutdown();       
        }
        catch(Throwable ex) { SipEngine.logFatal("FATALCATCH: gh45fff");  } 
            
        running = false;
	}

}
