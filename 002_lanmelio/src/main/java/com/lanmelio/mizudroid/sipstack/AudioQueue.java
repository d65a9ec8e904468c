/*
 * Runs one stage of an audio pipeline on its own thread. Producers pass AudioQueueItem packets to
 * add, which appends them to the synchronized packetQueue and notifies; run loops over take and
 * process until shutdown sets stopped. take moves a whole batch from packetQueue into pendingQueue
 * at once and then serves it by readOffset, so the consumer holds the packetQueue lock only
 * briefly. Resets and drops requested from other threads only set volatile flags; take carries
 * them out on the queue thread, and checkOverflow trims the backlog when the effective size grows
 * relative to owner.maxQueueSize.
 */
package com.lanmelio.mizudroid.sipstack;

import android.os.SystemClock;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * run is the consumer loop; until the thread runs, items passed to add only pile up, to at most
 * twice owner.maxQueueSize.
 */
public final class AudioQueue extends Thread
{
    /**
     * Every constructor call increments it, and each queue copies the new value into queueId for
     * its log labels.
     */
    public static int instanceCount = 0;
    /**
     * Producer side: add appends here under this list's own lock and notifies a take that is
     * waiting.
     */
    public List packetQueue = null;
    /**
     * Consumer-side batch: when packetQueue holds more than one packet, take moves all of them
     * here and then serves the entries from readOffset onward.
     */
    public List pendingQueue = null;
    /**
     * Set by shutdown; run leaves its loop on it, process refuses work, and take's wait loop wakes
     * on it.
     */
    public volatile boolean stopped = false;
    public SipEngine owner = null;
    public AudioPlayer player = null;
    public AudioRecorder recorder = null;
    public int queueId = 0;
    public int queueType = 0; // 0=play decode, 1=play io, 2=record preprocess, 3=record encode, 4=record send
    /**
     * 0 when the thread starts. add raises it to 3 and run raises it to 4 the first time a
     * deliverable packet meets an endpoint whose state2 is 11 to 14, so each side reports audio
     * flow once.
     */
    public int retryState = 0;
    /**
     * Can be set from any thread by scheduleReset; take consumes it on the queue thread.
     */
    public volatile boolean resetPending = false;
    public long lastResetTime = 0; 
    /**
     * Set by scheduleDrop and consumed by take, which calls drop; while it is set,
     * getEffectiveSize discounts the packets a drop would remove.
     */
    public volatile boolean dropPending = false;
    /**
     * The number of packets a scheduled drop should leave; -1 means none was requested.
     */
    public volatile int keepCount = -1;
    
    //statistics
    public long packetCount = 0;
    /**
     * These sums cover only packets of length 10 or more that are processed while logLevel is 5 or
     * higher; flushStats turns them into averages and zeroes them.
     */
    public long lengthSum = 0;
    public long timeSum = 0;
    public long processStart = 0;

    public long lastProcessTime = 0L;
    /**
     * 0 before the first process call, 1 once its start is logged and 2 once its timing is logged,
     * so these events are logged once unless logLevel is 11 or higher.
     */
    public int processStage = 0;
    public boolean firstAdd = true;

    public boolean sizeInitialized = false;
    /**
     * A running estimate of item length: add seeds it with the first positive length and blends
     * each later length in at one fifth weight.
     */
    public int averageSize = 64;

    /**
     * Counts the overflow trims done in checkOverflow; it decays according to how long ago the
     * reader last found the queue empty.
     */
    public int overflowCount = 0;
    /**
     * A pressure score that rises on each take while the queue is high and decays while it is low;
     * a single-step event needs it above 200.
     */
    public int dropCounter = 0;

    public long lastEmptyTime = 0L; // last time the reader waited on an empty queue
    public long lastDropTime = 0L;
    public long lastOverflowLogTime = 0L;
    
    /**
     * Index of the next unread entry in pendingQueue; the entries before it count as consumed.
     */
    public int readOffset = 0;

    /**
     * When both are given, the player takes precedence. owner comes from whichever object is used,
     * and queueType should be 0 to 4 for process and flushStats to act.
     */
    public AudioQueue(AudioPlayer player_, AudioRecorder recorder_, int type)
    {
        try
        {
            queueType = type;
            if (player_!=null)
            {
                player = player_;
                owner = player.engine;
            }
            else if (recorder_!=null)
            {
                recorder = recorder_;
                owner = recorder.engine;
            }
            else
            {
                if (owner.logLevel>=5) log(5, "WARNING, invalid AudioQueue ctor call");
            }
            
            packetQueue = Collections.synchronizedList(new LinkedList());
            pendingQueue = Collections.synchronizedList(new LinkedList());
            instanceCount++;
            queueId = instanceCount;
            if (owner.logLevel>=5) log(5, "EVENT, create new audio queue " + SipEngine.queueLabel(queueId));
        }
        catch(Throwable t) { SipEngine.logFatal("FATALCATCH: gh45ftttwff"); }
    }

    /**
     * Maps queueType codes to the labels used in log lines and in the thread name.
     */
    public static String typeName(int t)
    {
        switch (t)
        { 
        case 0 : return "PlayDecode";  
        case 1 : return "PlayIO"; 
        case 2 : return "RecPreprocess"; 
        case 3 : return "RecEncode"; 
        case 4 : return "RecSend"; 
        default: return "Unknown"; 
        }
    }

    
    /**
     * Levels above 1 pass only when owner.logLevel is at least that level. Levels 0 and 1 go
     * straight to the owner without the queue suffix while owner.logLevel is 5 or less. Otherwise
     * the message gets a suffix with the stage name, packet count and estimated packet size, and
     * at logLevel 5 or higher it is routed through the player or recorder log.
     */
    public final void log(int level, String s)
    {
        if (owner==null) return;
        if ((level>1)&&(level>owner.logLevel)) return;
        if ((level<2)&&(owner.logLevel<=5))
        {
            owner.log(level, s, false);
            return;
        }
        if (owner.logLevel>=5)
        {
            if (player!=null) { player.log(level, s + " [audioqueue " + typeName(queueType) + " packetcount: " + Integer.toString(getPacketCount()) + " packetsize: " + Integer.toString(getPacketSize()) + "]"); return; }
            if (recorder!=null) { recorder.logEvent(level, s + " [audioqueue " + typeName(queueType) + " packetcount: " + Integer.toString(getPacketCount()) + " packetsize: " + Integer.toString(getPacketSize()) + "]"); return; }
        }
        owner.log(level, s + " [audioqueue " + typeName(queueType) + " packetcount: " + Integer.toString(getPacketCount()) + " packetsize: " + Integer.toString(getPacketSize()) + "]", false);
    }

    
    /**
     * Runs only at logLevel 5 or higher with at least one measured packet, so the division by
     * packetCount never sees zero. owner.queueAvgStats holds one slot per stage type, each -1
     * until that stage reports; for example, timeSum 300 over 100 packets stores 3 ms.
     */
    public final void flushStats()
    {
        try
        {
            if (owner.logLevel<5) return;

            if ((packetCount==0)) return;
            if (owner.queueAvgStats==null) 
            { 
            	owner.queueAvgStats = new int[5];
                for (int j = 0; j < 5; j++) { owner.queueAvgStats[j] = -1; }
            }
            
            owner.queueAvgStats[queueType] = (int) (timeSum/packetCount);
            
            if (owner.logLevel>=5) 
            	log(5,"EVENT, audio queue stats avglength: " + Long.toString(lengthSum/packetCount) + " avgtime: " + Long.toString(timeSum/packetCount) + " allpackets: " + Long.toString(packetCount));
            packetCount = 0;
            lengthSum = 0;
            timeSum = 0;
        }
        catch(Throwable t) { return; }
    }

    
    public final void shutdown()
    {
        try
        {
            // Stats are flushed only on the first call, because stopped is set right after.
            if (!stopped) flushStats(); 
            stopped = true;
            // Clearing and notifying under the packetQueue lock wakes a take blocked in wait, so
            // run sees stopped and exits.
            if (packetQueue!=null) { synchronized(packetQueue) { packetQueue.clear(); packetQueue.notifyAll(); } }
        }
        catch(Throwable t) { return; }
    }
    
    
    /**
     * Only sets the flag; take performs the reset on the queue thread, and getEffectiveSize
     * reports 0 while it is pending.
     */
    public final void scheduleReset(int from)
    {
        try
        {
            if (owner.logLevel>=9) log(9, "EVENT, audio queue reset scheduled from: " + Integer.toString(from));
            resetPending = true;
        }
        catch(Throwable t) { return; }

    }
    
    /**
     * Leaves both lists empty, readOffset at 0, keepCount at -1 and both pending flags cleared,
     * and stamps lastResetTime so isRecentlyReset holds for the next 100 ms. take calls it, and
     * checkOverflow calls it when a trim did not shrink the queue enough or failed.
     */
    public final void reset(int from)
    {
        try
        {
            if (owner.logLevel>=9) log(9, "EVENT, audio queue reset from: " + Integer.toString(from) + " count: " + Integer.toString(getPacketCount()) + "/" + Integer.toString(packetQueue==null ? -1 : packetQueue.size()) + "/" + Integer.toString(pendingQueue==null ? -1 : pendingQueue.size())+ "/" + Integer.toString(readOffset));
            resetPending = false;
            dropPending = false;
            lastResetTime = SystemClock.elapsedRealtime();
            keepCount = -1;
            readOffset = readOffset + 9000;
            if (!pendingQueue.isEmpty()) pendingQueue.clear();
            if (!packetQueue.isEmpty()) { synchronized(packetQueue) { packetQueue.clear(); } }
            if (!pendingQueue.isEmpty()) pendingQueue.clear();
            readOffset = 0;
            keepCount = -1;
            lastResetTime = SystemClock.elapsedRealtime();
            resetPending = false;
            dropPending = false;
        }
        catch(Throwable t) { owner.logError(3, "AudioQueueReset", t); }
    }
    
    
    /**
     * The smallest positive keep wins: scheduleDrop(5, x) followed by scheduleDrop(8, x) leaves
     * keepCount at 5. A keep of 0 or less keeps any earlier value and lets drop choose by size.
     */
    public final void scheduleDrop(int keep, int from)
    {
        if (owner.logLevel>=9) log(9, "EVENT, audio queue dropp scheduled from: " + Integer.toString(from) + " keep: " + Integer.toString(keep));
        if ((keep>0)&&((keepCount<1)||(keep<keepCount))) keepCount = keep;
        dropPending = true;
    }
    
    /**
     * True for 100 ms after lastResetTime, which reset, drop and take's reset, overflow and drop
     * branches all stamp; a clock reading earlier than the stamp gives false.
     */
    public final boolean isRecentlyReset()
    {
        if (lastResetTime==0) return false;
        boolean t = SipEngine.traceEnabled;
        if (((SystemClock.elapsedRealtime() - lastResetTime)<100)&&
            ((SystemClock.elapsedRealtime() - lastResetTime)>=0)) return true;
        return false;
    }       
    
    /**
     * Counts the packets still to be taken: all of packetQueue plus the unread tail of
     * pendingQueue. For example, 3 in packetQueue and 5 in pendingQueue with readOffset 2 gives 6.
     * Any exception yields 1.
     */
    public final int getPacketCount()
    {
        try
        {
            int c = 0;
            if (packetQueue!=null) 
            {
                if (!packetQueue.isEmpty()) c +=  packetQueue.size();
            }
            if (pendingQueue!=null) 
            {
                if (pendingQueue.size()>readOffset) c +=  pendingQueue.size() - readOffset;
            }
            return c;
        }
        catch(Throwable t) { return 1; }
    }
    
    /**
     * The size that add and checkOverflow see, less what a pending drop will remove: with a drop
     * pending, 10 packets count as 4 (10 becomes 9, then is halved) and 3 count as 1.
     */
    public final int getEffectiveSize()
    {
        if (resetPending) return 0;
        int c = getPacketCount();
        if (dropPending) 
        {
            if (c>0) 
            {
                c--; 
                if (c>4) c = c / 2; else c--;
            }
        }
        return c;
    }
    
    public final int getBufferBytes()
    {
        int c = getEffectiveSize();
        return c * getPacketSize();
    }
    
    /**
     * Averages the measured mean length with the running averageSize: lengthSum 3200 over 10
     * packets with averageSize 160 gives (320 + 160) / 2 = 240. With no measured packets it is
     * averageSize, falling back to 64.
     */
    public final int getPacketSize()
    {
        try
        {
            int s = 0;
            if (packetCount>0) s = (int)(lengthSum / packetCount + averageSize) / 2;
            if (s<1) s = averageSize;
            if (s<1) s = 64;
            return s;
        }
        catch(Throwable t) { return averageSize; }
    }
    
    
    /**
     * Returns false when stopped, when the needed player or recorder is missing, or on an
     * exception. For type 0 it returns playPacket's result; otherwise it returns true. Timing and
     * statistics are gathered only at logLevel 5 or higher.
     */
    public final boolean process(AudioQueueItem item)
    {
    	try
    	{
    		if (stopped) return false;
    		boolean t = SipEngine.traceEnabled;
    		
    		processStart = SystemClock.elapsedRealtime(); 
    		boolean ret = true;
            if ((owner.logLevel>=5)&&((processStage<1)||(owner.logLevel>=11)))
                log(5, "EVENT, AudioQueue process " + item.describe()); 
            if (processStage<1) processStage = 1; 
            
			switch(queueType)
			{
			case 0 : {
		        AudioPlayer p = player;
		        if (p!=null) { ret = p.playPacket(item.data, item.length, item.sequence, item.valid, item.level, item.gain, item.silent, item.channel); } else return false;
			    break; 
			    }
			case 1 : {
		        AudioPlayer p = player;
		        if (p!=null) { p.writeToDevice(item.data, item.length, item.gain); ret = true; } else return false;
			    break; 
			    }
			case 2 : {
		        AudioRecorder r = recorder;
		        if (r!=null) { r.preprocessIntern(item.data, item.length); ret = true; } else return false;
			    break; 
			    }
			case 3 : {
		        AudioRecorder r = recorder;
		        if (r!=null) { r.encodeFrame(item.data, item.length); ret = true; } else return false;
			    break; 
                }
			case 4 : {
		        AudioRecorder r = recorder;
		        if (r!=null) { r.sendRtpPacket(item.data, item.length); ret = true; } else return false;
			    break; 
			    }
			default: { log(3, "WARNING, invalid audioqueue type " + Integer.toString(queueType)); }
			}
			 
            if (owner.logLevel>=5) {
                lastProcessTime = (SystemClock.elapsedRealtime() - processStart);
                // A run longer than 800 ms is always warned about; shorter runs are logged for the
                // first packet, or above 10 ms when logLevel is 11 or higher.
                if ((owner.logLevel>=3)&(lastProcessTime>800)) log(3, "WARNING, AudioQueue process took " + Long.toString(lastProcessTime) + " msec for " + item.describe());
                else if ((owner.logLevel>=5)&&((processStage<2)||((lastProcessTime>10)&(owner.logLevel>=11)))) log(3, "EVENT, AudioQueue process took " + Long.toString(lastProcessTime) + " msec for " + item.describe());
                if (processStage<2) processStage = 2; 
                // Items shorter than 10 do not enter the averages that getPacketSize and
                // flushStats use.
                if (item.length>=10) 
                {
                    lengthSum += item.length;
                    packetCount++;
                    timeSum += lastProcessTime;
                }
            } 
            return ret;
    	}
    	catch(Throwable tr) { owner.logError(3, "AudioQueueProcess", tr); }
    	return false;
    }
    
    /**
     * Decides whether a packet counts as real audio; empty, invalid or silent items never do. With
     * speaker and bluetooth both on, every other item counts. Speaker alone counts for recording
     * stages 2 to 4, and bluetooth alone for playback stages 0 and 1. Otherwise an item counts
     * only if some element of data within length is nonzero.
     */
    public final boolean shouldDeliver(AudioQueueItem item)
    {
		if (item.length<1) return false; 
		if (!item.valid) return false;
		if (item.silent) return false;
		
		if (owner.useSpeaker && owner.useBluetooth) return true;
		if (owner.useSpeaker && (queueType!=0) && (queueType!=1)) return true;
		if (owner.useBluetooth && ((queueType==0) || (queueType==1))) return true;
		
		for(int i=0;i<item.length;i++)
	    	if (item.data[i]!=0) return true;
		
		return false;
    }

    
    /**
     * Accepts the item while the effective size is at most twice owner.maxQueueSize, for example
     * up to 40 with a maximum of 20. Above that it returns false and logs at most once per 2000
     * ms. The notifyAll wakes a take waiting on an empty queue.
     */
    public final boolean add(AudioQueueItem item)
    {
        boolean ret = false;
    	try
    	{
            if (packetQueue==null) return false;
            if ((owner.logLevel>=5)&&((firstAdd)||(owner.logLevel>=11)))
                log(5, "EVENT, AudioQueue add " + item.describe()); 
            firstAdd = false; 
            if (getEffectiveSize()<=(owner.maxQueueSize*2)) {
                int l = item.length;
                if (l>0) {
                    // averageSize blending: an average of 160 followed by a 320 item gives (160*4
                    // + 320) / 5 = 192.
                    if (!sizeInitialized) {
                        sizeInitialized = true; 
                        averageSize = l;
                    }
                    else averageSize = (averageSize*4 + l) / 5;
                }
                synchronized(packetQueue) { packetQueue.add(item); ret = true; packetQueue.notifyAll(); } 
                // Once per queue (retryState below 3) and outside realtime mode, a deliverable
                // item is reported through logQueueEvent when an endpoint's state2 is 11 to 14;
                // the player endpoint is checked before the recorder endpoint.
                if ((retryState<3)&&(!stopped))
                {
                    if (owner.realtimeMode) 
                    {
                        return ret;
                    }
                    
                    if (shouldDeliver(item))
                    {
                        if ((player!=null)&&(player.endpoint!=null)&&((player.endpoint.state2>=11)&&(player.endpoint.state2<15))) 
                        {
                            retryState = 3; 
                            owner.logQueueEvent(this, "audioqueue02 " + typeName(queueType));
                        }
                        else if ((recorder==null)||(recorder.endpoint==null)) return ret;
                        else if (recorder.endpoint.state2<11) return ret;
                        else if (recorder.endpoint.state2>=15) return ret;
                        else 
                        {
                            retryState = 3; 
                            owner.logQueueEvent(this, "audioqueue03 " + typeName(queueType));
                        }
                    }
                }
                return ret;
            }
            else if (owner.logLevel>=3) 
            {
                // Overflowing items are rejected whether or not the warning is logged.
                if ((lastOverflowLogTime!=0)&&((SystemClock.elapsedRealtime()-lastOverflowLogTime)<=2000)) return false;
                lastOverflowLogTime = SystemClock.elapsedRealtime();
                log(3,"WARNING,"+typeName(queueType)+" queue size overflow " + Integer.toString(owner.maxQueueSize) + " " + Integer.toString(getEffectiveSize()) + "/"+Integer.toString(packetQueue==null ? -1 : packetQueue.size())+"/"+Integer.toString(pendingQueue==null ? -1 : pendingQueue.size())+"/"+Integer.toString(readOffset)+". ignore.");
            }
        }
        catch(Throwable tr) { owner.logError(3, "AudioQueueAddData", tr); }
        return ret;
    }
    
    /**
     * Runs only on the queue thread. A pending reset, overflow trimming and a pending drop are
     * handled first, and each makes the call return null, so run just loops and calls take again.
     * Otherwise the unread tail of pendingQueue is served without touching the packetQueue lock.
     */
    public final AudioQueueItem take()
    {
    	boolean t = SipEngine.traceEnabled;
        try
        {
            if (packetQueue==null) return null;
            if (pendingQueue==null) return null;
            
            if (resetPending)
            {
                resetPending = false;
                dropPending = false;
                reset(1);
                lastResetTime = SystemClock.elapsedRealtime();
                return null;
            }
            else if (checkOverflow()) 
            {
                lastResetTime = SystemClock.elapsedRealtime();
                return null;
            }
            else if (dropPending) 
            {
                dropPending = false;
                // A drop with no requested keep count is skipped when 4 or fewer packets remain.
                if ((keepCount>0)||(getPacketCount()>4))
                    drop(-1, 1); 
                lastResetTime = SystemClock.elapsedRealtime();
                return null;
            }

            // Once the batch is used up, it is cleared and readOffset is rewound before waiting
            // for new packets.
            if (!pendingQueue.isEmpty()) {
                if (pendingQueue.size()>readOffset) {
                    return (AudioQueueItem)pendingQueue.get(readOffset++);
                }
                else {
                    pendingQueue.clear();
                    readOffset = 0;
                }
            } 

            synchronized(packetQueue)
            {
                // Waits in slices of 10 ms in realtime mode and 100 ms otherwise, rechecking the
                // flags so that shutdown, scheduleReset and scheduleDrop take effect within one
                // slice. Each slice stamps lastEmptyTime, which the overflow logic reads.
                while ((packetQueue!=null)&&((packetQueue.isEmpty())&&(!stopped)&&(!resetPending)&&(!dropPending)))
                {
                    lastEmptyTime = SystemClock.elapsedRealtime(); 
                    if (owner.realtimeMode) 
                        packetQueue.wait(10);
                    else
                        packetQueue.wait(100);
                }
                if ((packetQueue!=null)&&((!packetQueue.isEmpty()) && (!stopped)&&(!resetPending)))
                {
                    // A single packet is removed directly. A larger batch moves whole into
                    // pendingQueue with readOffset 1 and its first entry is returned, so 5 queued
                    // packets become one move followed by four lock-free reads.
                    if (packetQueue.size()==1) return (AudioQueueItem)packetQueue.remove(0);
                    readOffset = 1;
                    pendingQueue.addAll(packetQueue);
                    packetQueue.clear();
                    return ((!stopped)&&(!resetPending)) ? (AudioQueueItem)pendingQueue.get(0) : null;
                }
            }
        }
        catch(Throwable tr) { if (!owner.realtimeMode) owner.logError(3, "AudioQueueGetData", tr); }
        
        return null;
    }
    
    /**
     * Consumer loop: take, then process, until stopped; a null item just repeats the loop. f
     * records the step reached for the error log, and after an exception the loop pauses 20 ms
     * before going on. On exit it calls shutdown.
     */
    @Override
    public final void run()
    {
        try
        {
            owner.setThreadName("AudioQueue_" + typeName(queueType));
            if (owner.logLevel>=5) 
                log(5, "EVENT, start audio queue"); 
            
            retryState = 0;
            while(!stopped)
            {
                int f = 3;
                try
                {
                    AudioQueueItem item = take();
                    f = 18;
                    if (item == null) continue;
                    if (stopped) break;
                    
                    // The first deliverable packet on an endpoint with state2 from 11 to 14
                    // triggers notifyAudioFlow once; after that, retryState 4 skips this check.
                    if (retryState<4)
                    {
                        if (shouldDeliver(item))
                        {
                            if ((player!=null)&&(player.endpoint!=null)&&((player.endpoint.state2>=11)&&(player.endpoint.state2<15))) 
                            {
                                retryState = 4; f = 104; owner.notifyAudioFlow("audioqueue2 " + typeName(queueType));
                            }
                            else if ((recorder!=null)&&(recorder.endpoint!=null)&&((recorder.endpoint.state2>=11)&&(recorder.endpoint.state2<15))) 
                            {
                                retryState = 4; f = 104; owner.notifyAudioFlow("audioqueue3 " + typeName(queueType));
                            }
                        }
                    }
                    
                    f = 19;
                    process(item);
                }
                catch(Throwable t) 
                { 
                    owner.logError(3, "AudioQueuethread " + Integer.toString(f), t);
                    if (!stopped) SipEngine.sleepMs(20);
                }
            }
            if ((!owner.realtimeMode) && (owner.logLevel>=5)) log(5, "EVENT, stop audio queue " + Integer.toString(queueId));
            shutdown();
        }
        catch(Throwable t) { SipEngine.logFatal("FATALCATCH: gh45fff"); }
    }
  
    /**
     * Removes packets from the head, taking unread pendingQueue entries first and then packetQueue
     * entries. The number to remove is size minus keep if keep is positive, else size minus
     * keepCount, else half the size above 4 packets, else 1. Example: 10 packets, 4 unread in
     * pendingQueue and 6 in packetQueue, no keep: 5 are due, 4 go by advancing readOffset, and the
     * remaining 1 is below the 2 needed to touch packetQueue, so 4 are removed.
     */
    public final void drop(int keep, int from)
    {
        try
        {
            int keep2 = 0;
            dropPending = false;
            int size = getPacketCount();
            if (owner.logLevel>=9) log(9, "EVENT, audio queue dropp from: " + Integer.toString(from) + " keep: " + Integer.toString(keep)+ "/" + Integer.toString(keepCount) + " count: " + Integer.toString(size)+ "/" + Integer.toString(packetQueue==null ? -1 : packetQueue.size())+ "/" + Integer.toString(pendingQueue==null ? -1 : pendingQueue.size())+ "/" + Integer.toString(readOffset));
            if (size>0) 
            {
                lastResetTime = SystemClock.elapsedRealtime();
                
            	if (keep>0) keep2 = size - keep;
            	else
            		if (keepCount>0) keep2 = size - keepCount;
        			else
        				if (size>4) keep2 = size / 2;
            		  	else keep2 = 1;
            	keepCount = -1;
            	int localremove = pendingQueue.size()-readOffset;
            	if (keep2<=localremove) localremove = keep2; 
            	readOffset = readOffset + localremove; 
            	keep2 = keep2 - localremove;
            	
            	// Removal from packetQueue happens only when enough is left to remove: at least 2
            	// when nothing came from pendingQueue, at least 3 when 1 or 2 did, and at least 4
            	// when more did.
            	if ((keep2>=2)&&((keep2>=3)||(localremove<=0))&&((keep2>=4)||(localremove<=2)))
                {
            		if (!packetQueue.isEmpty()) 
            		{
            			synchronized(packetQueue)
            			{ 
            				// Asking for all of packetQueue or more removes only half of it, so 6
            				// of 6 becomes 3.
            				if (keep2>=packetQueue.size()) keep2 = packetQueue.size()/2;
        					for (int i = 0; i < keep2; i++) packetQueue.remove(0); 
                        	// keep2 now holds the total removed, for the log line.
                        	keep2 = keep2 + localremove;
            			}
            		}
            		else
            		{
            			keep2 = localremove;
            		}
                }
            	else
                {
                	keep2 = localremove;
                }
            	
                lastResetTime = SystemClock.elapsedRealtime();
            }
            dropPending = false;
            if (owner.logLevel>=9) log(9, "EVENT, audio queue dropped: " + Integer.toString(keep2) + " from: " + Integer.toString(from) + " keep: " + Integer.toString(keep)+ " count: " + Integer.toString(getPacketCount())+ "/" + Integer.toString(packetQueue==null ? -1 : packetQueue.size())+ "/" + Integer.toString(pendingQueue==null ? -1 : pendingQueue.size())+ "/" + Integer.toString(readOffset));
            return;
        }
        catch(Throwable t) { owner.logError(3, "AudioQueueDroppIntern", t); }
    }
    
    /**
     * take calls it before each read; true makes take skip the read and return null. Outside
     * realtime mode and while running, a queue above a third of owner.maxQueueSize raises
     * dropCounter by 1, or by 3 above half. Below the maximum it returns true only when
     * dropCounter is over 200, the reader has not found the queue empty for over 20 s and
     * lastDropTime is over 100 ms old. Above the maximum it trims the backlog with drop.
     */
    public final boolean checkOverflow()
    {
        int size = 0;
        int doubled = 0;
        try
        {
            size = getEffectiveSize();
            if ((((size*3)>owner.maxQueueSize))&&
                ((!stopped)&&(!owner.realtimeMode)))
            {
                dropCounter++;
                doubled = size*2;
                boolean overflow = false;
                if (doubled>owner.maxQueueSize)
                {
                    dropCounter += 2;
                    overflow = (size>owner.maxQueueSize);
                }
                if (!overflow)
                {
                    // drop a single packet only after the queue stayed high for a while
                    if (dropCounter<=200) return false;
                    
                    if ((lastEmptyTime!=0)&&((SystemClock.elapsedRealtime()-lastEmptyTime)<=20000)) return false;
                    
                    if ((lastDropTime!=0)&&((SystemClock.elapsedRealtime() - lastDropTime)<=100)) return false;
                    if (owner.logLevel>=5) 
                        log(5,"EVENT,"+typeName(queueType)+" dropp one packet on queue size " + Integer.toString(getEffectiveSize()) + "/"+Integer.toString(getPacketCount())+ "/"+Integer.toString(packetQueue==null ? -1 : packetQueue.size())+ "/"+Integer.toString(pendingQueue==null ? -1 : pendingQueue.size())+ "/"+Integer.toString(readOffset)+ " ("+Integer.toString(getPacketSize())+"). dropp one packet on subshigh "+Integer.toString(dropCounter));
                    // Resetting the score to 150 means at least 17 more high readings at 3 per
                    // call, or 51 at 1 per call, before the next single-step event.
                    dropCounter = 150;
                    lastDropTime = SystemClock.elapsedRealtime();
                    return true;
                }
            }
            else
            {
                // While the queue is low, the score decays: to 0 on an empty queue, capped at 100
                // and halved below 4 packets, and capped at 160 and lowered by 1 below a fifth of
                // the maximum; between that and a third it stays as it is.
                if (dropCounter>0) { 
                    if (size<1) dropCounter = 0;
                    else if (size<4) { if (dropCounter>100) dropCounter = 100; dropCounter = dropCounter/2; } 
                    else if (size<owner.maxQueueSize/5) { if (dropCounter>160) dropCounter = 160; dropCounter--; }
                    lastDropTime = SystemClock.elapsedRealtime();
                }
                return false;
            }
        }
        catch(Throwable t) { owner.logError(3, "AudioQueueCheckQueueMaxSize", t); return false; }

        // queue is above its maximum size: drop several packets at once
        try
        {
            // overflowCount tracks overflows that keep recurring without the reader catching up.
            // Before this one is counted, an empty read within 10 s clears it, one within 30 s
            // caps it at 3 and lowers it, one within 60 s lowers it, and an older one leaves it
            // unchanged.
            if ((overflowCount>0)&&(lastEmptyTime!=0))
            {
                if ((SystemClock.elapsedRealtime()-lastEmptyTime)<10000) { 
                    overflowCount = 0;
                } else if ((SystemClock.elapsedRealtime() - lastEmptyTime)<30000) { 
                    if (overflowCount>3) overflowCount = 3;
                    overflowCount--; 
                } else if ((SystemClock.elapsedRealtime() - lastEmptyTime)<60000) { 
                    overflowCount--; 
                }
            }
            overflowCount++;
            dropCounter = 150;
            lastDropTime = SystemClock.elapsedRealtime();
            
            // f is how many packets to drop. An endpoint with state2 below 12, or a recording
            // stage whose endpoint player has ended, keeps only 4. Otherwise repeated overflows
            // with no empty read drop two thirds after 40 s, a half after 20 s, and a third by
            // default. Example: with maxQueueSize 30 and size 36, the first overflow drops 12 and
            // keeps 24.
            int f;
            if ((recorder!=null)&&(recorder.endpoint!=null)&&(recorder.endpoint.state2<12)) f = size-4;
            else if ((player!=null)&&(player.endpoint!=null)&&(player.endpoint.state2<12)) f = size-4;
            else if (((queueType==2)||(queueType==3)||(queueType==4))&&(recorder!=null)&&(recorder.endpoint!=null)&&(recorder.endpoint.player!=null)&&(recorder.endpoint.player.ended)) f = size-4;
            else if ((overflowCount>2)&&((lastEmptyTime==0)||((SystemClock.elapsedRealtime()-lastEmptyTime)>40000))) f = doubled / 3;
            else if ((overflowCount>1)&&((lastEmptyTime==0)||((SystemClock.elapsedRealtime()-lastEmptyTime)>20000))) f = size / 2;
            else f = size / 3;

            // Fewer than 3 to drop is only logged; the true result still makes take skip one read.
            if (f<3) {
                if (owner.logLevel>=5) 
                    log(5,"EVENT,"+typeName(queueType)+" queue size overflow " + Integer.toString(size) + "/"+Integer.toString(packetQueue==null ? -1 :  packetQueue.size())+"/"+Integer.toString(pendingQueue==null ? -1 : pendingQueue.size())+"/"+Integer.toString(readOffset)+" ("+Integer.toString(getPacketSize())+"). dropp "+Integer.toString(f)+" packets");
                return true;
            }
            if (owner.logLevel>=3)
                log(3, "WARNING,"+typeName(queueType)+" queue size overflow " + Integer.toString(size) + "/"+Integer.toString(packetQueue==null ? -1 : packetQueue.size())+"/"+Integer.toString(pendingQueue==null ? -1 : pendingQueue.size())+"/"+Integer.toString(readOffset)+" ("+Integer.toString(getPacketSize())+"). dropp "+Integer.toString(f)+" packets");
            
            int keep = size-f;
            drop(keep, 2);
            // If drop left more than 4 packets above the target, the whole queue is reset instead.
            if (getEffectiveSize()>keep+4) {
                if (owner.logLevel>=3) log(3, "WARNING,"+typeName(queueType)+" queue remove failed ("+Integer.toString(packetQueue.size()) + "/" + Integer.toString(keep)+")");
                reset(2);
            }
            return true;
        }
        catch(Throwable o) {
            // A failure while trimming falls back to a full reset and still reports true.
            try {
	            owner.logError(3, "AudioQueueAddDataOverflow", o);
	            reset(5);
	            return true;
	        }
	        catch(Throwable t) { owner.logError(3, "AudioQueueCheckQueueMaxSize", t); }
        }
        return false;
    }
}
