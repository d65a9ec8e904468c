/*
 * Runs a background loop that asks the engine to check connectivity and watches for network
 * changes until a stop is requested or the engine terminates. Each round may run checkConnection,
 * then waits ten steps of max/10 (6 s by default), checking for network changes between steps. A
 * detected change ends the round early and forces a hard check next round.
 */
package com.lanmelio.mizudroid.sipstack;

public final class InetChecker extends Thread {
	SipEngine stack= null;	
	boolean initialCheck=false;
	boolean stopRequested=false;	
	int connectionState=-1;
	
	public InetChecker(SipEngine _stack) {
		stack = _stack;
	}
	
	
	/**
	 * Sleeps time/200 slices of 200 ms, e.g. 6000 gives 30. Returns true after the full wait or
	 * when the engine's wakeUp flag was set, which it clears; returns false on stop or
	 * termination.
	 */
	private boolean waitFor(long time)
	{
		try {
		if (!stopRequested && stack!=null && !stack.terminating)
		{
			long steps = time/200;
			for (int i=0; i<steps; i++)
			{
				this.sleep(200); 
				//woken up early
				if (stack.wakeUp)
				{ 
					stack.wakeUp = false;
					return true;
				}
				if (stopRequested || stack==null || stack.terminating) return false; 
			}
			
			return true;
		}
			
		return false; 
		} catch (Throwable t1) { return false; }
	}
	
	public final void run(){
		try {
			stack.threadStarted("inetcheck");	
			AudioInit.prepareThread();
			this.setName("inetcheck");
			stack.trace("inetcheck1");
			stopRequested = false;
			
			long max=60000;
			// Delayed start staggers the first check randomly and randomizes the round length
			// between 10 s and 80 s.
			if (stack.delayedStart)
			{ 
				max = stack.randomBetween(10000,80000);
				this.sleep(stack.randomBetween(200,10000));
			}
			else
			{
				waitFor(3000);
			}				
			
			boolean hard = false;
			long step=max/10;			
			
			stack.checkNetworkChange(true);
			while (!stopRequested && !stack.terminating)
			{
				
				// Checks when forced, when the state is not 2, when the last sync is missing or
				// older than 8 s, when the clock ran backwards, or when sync is not ok.
				if (stack.connectionCheckEnabled && (hard || connectionState!=2 || stack.lastSyncTime==0 || stack.now()-stack.lastSyncTime>=8000 || stack.now()-stack.lastSyncTime<0 || !stack.isSyncOk()))
					connectionState = stack.checkConnection(false,initialCheck || hard);
				hard = false;
				for (int i=0; i<10; i++)
				{						
					if (!waitFor(step)) break; 
					// While the engine is busy, each step waits ten times longer.
					if (stack.isBusy()) if (!waitFor(step*10)) break;
					
					// networkState 1 or 2 is set to 3, and the round ends unless connectionState
					// is 1.
					if (stack.networkState > 0 && stack.networkState < 3)
					{
						stack.networkState = 3;
						if (connectionState!=1) break;
					}
					
					if  ( !(connectionState==2 && stack.lastSyncTime!=0 && stack.now()-stack.lastSyncTime<8000 && stack.now()-stack.lastSyncTime>=0) && stack.connectionCheckEnabled && !stack.isBusy() && !( stack.directMode && connectionState==2) ) 
					{
						if (stack.checkNetworkChange(false))
						{
							hard = true;
							break;
						}
					}
				}
				
				
				
			}
		
		} catch (Throwable t) {  }
	}
}
