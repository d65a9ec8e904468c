/*
 * Moves log writing off the calling threads. enqueue adds entries to a synchronized queue and
 * notifies; run, on a low-priority thread, polls them and passes each to the engine's writeLog.
 * requestStop sets a flag and queues a marker of level 98222, which poll turns into null. An
 * exception in the loop clears both queues.
 */
package com.lanmelio.mizudroid.sipstack;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public final class LogWriter extends Thread 
{
	public List logQueue = null;
	public List secondaryQueue = null;
	boolean stopRequested=false;
	boolean stopped=false;
	SipEngine stack=null;
	int queueLimit = 6000;
	boolean running = false; 
    long lastOverflowTime = 0;

	

	
    public LogWriter(SipEngine _stack)  
    {
    	stack=_stack;
    	logQueue = Collections.synchronizedList(new LinkedList());
    	secondaryQueue = Collections.synchronizedList(new LinkedList());
    }

    /**
     * The marker wakes a blocked poll at once. If queueing fails, the marker is passed straight to
     * writeLog.
     */
    public final void requestStop()
    { 
    	try{
    	stopRequested = true;
    	try{
    		if (logQueue==null) return;
    		synchronized(logQueue) {
    			LogEntry marker = new LogEntry();
    			marker.level=98222;
    			logQueue.add(marker);
    			logQueue.notifyAll();
    		}
    	}catch (Throwable t0){
        	try{
        		LogEntry log = new LogEntry();
        		log.level=98222;
        		dispatch(log);
        	}catch(Throwable t2){}
    	}
    	} catch (Throwable t1) { }
    }
    
   
    private void dispatch(LogEntry entry)
	{
    	stack.writeLog(entry.level,entry.message,entry.urgent);
	}

    
    
    
    
    
    
	/**
	 * Once more than 1000 entries are queued, per-level limits apply: 2000 for level 1 or less,
	 * 1500 for levels 2–4, 1000 for level 5 and above. The limits double when logLevel is above 5. Entries over
	 * the limit are dropped, except at most one per minute, which is turned into a level-2
	 * warning.
	 */
	public final void enqueue(LogEntry entry){
		if (logQueue==null || stopped) return;
		
    	// The size checks run outside the lock and the entry object itself is rewritten. Example
    	// at logLevel 3 with 1200 queued: a level-5 entry is dropped (1200 > 1000), a level-3
    	// entry is kept (1200 ≤ 1500).
    	if (logQueue.size()>1000) {
    		int mod=1;
    		if (stack.logLevel>5) mod++; 
    		if ( (entry.level<=1 && logQueue.size()>2000*mod)
    				 || (entry.level>1 && entry.level<5 && logQueue.size()>1500*mod) 
    				 || (entry.level>=5 && logQueue.size()>1000*mod)) {
    			//prevent log overflow
				if (lastOverflowTime==0 || stack.now()-lastOverflowTime>60000) {
					//replace the entry with an overflow warning below
				}					
				else return;
								
				lastOverflowTime = stack.now();
				entry.level=2;
				entry.message="WARNING, log queue overflow";
			}
    	} 
    	
    	
    	synchronized(logQueue) {
		  logQueue.add(entry);
		  logQueue.notifyAll();
    	}
	}
	

	

	
	/**
	 * Waits in 2 s slices, 200 ms once stopping, and keeps waiting while the queue is empty, so it
	 * returns only for an entry, the stop marker or stopped set beforehand.
	 */
	private LogEntry poll(){
		try {
		if (logQueue==null) return null;
		
		LogEntry entry = null;
		synchronized(logQueue) {
			while( logQueue.isEmpty() && !stopped) 
			{
				if (stopRequested || stack==null || stack.stopping) logQueue.wait(200);
				else logQueue.wait(2000);
			}
	  		
			if (!logQueue.isEmpty()) 
			{
				entry = (LogEntry)logQueue.remove(0);
				//98222 marks a terminating entry
	  			if (entry!=null && entry.level==98222) entry=null;
			} 
		}
	
		return entry;
		} catch (Throwable t3) {
			 stack.logException(3,"LoggerGetData",t3);
		}
		return null;
	}

   
	public final void run()
	{
		try {
		
		stack.threadStarted("Logger");
		AudioInit.prepareThread();
		
		try {
			this.setPriority(Thread.MIN_PRIORITY);
			} catch (Throwable t) {}
		


		int hadlog=0;
		
		LogEntry log = null;
		running = true;
		
		while (!stopped) 
		{ 
			try {
		
			
				// stopped is set before the last poll, so that poll takes at most one entry
				// without waiting and the loop then ends.
				if (stopRequested) stopped=true;
				log = poll();
				if (log!=null) 
				{
					dispatch(log);
					hadlog++;
					// After 1001 entries in a row the thread pauses for a moment.
					if (hadlog>1000)
					{
						hadlog = 0;
						 
						Thread.sleep(0);Thread.sleep(1);
					}
				}
				else{
					 hadlog=0;
					 Thread.sleep(10);
				}
				
			} catch (Throwable t_th1) {
				// After an error it pauses 20 ms unless stopping, then drops all queued entries.
				if (!stopRequested)
				{
					stack.sleepMs(20);
				}
				clearQueues();
			}
		}
		
		requestStop();

		} catch (Throwable tte) { SipEngine.logStatic("FATALCATCH: y4f35344r"); }
		running = false;
	}


	
	private void clearQueues()
	{
		try {
		
		
		if (!secondaryQueue.isEmpty())
		{
			secondaryQueue.clear();
		}
		
		//delete pending logs
		if (logQueue!=null && !logQueue.isEmpty())
		{
			synchronized(logQueue) {
				logQueue.clear();
			}
		}
		} catch (Throwable t3) { } 
	}
 
}
