/*
 * Runs one numbered background job (registration, dialing, HTTP API request, contact list fetch,
 * licence check, DNS and local address lookups, stack shutdown, audio line closing, media start,
 * status display) on its own thread against a shared SipEngine. Most constructors store their
 * inputs and start the thread at once, and run() then picks a branch by taskType. Results go back
 * through fields on the engine or through this object's result field. When run() ends it calls
 * resetState(), which wakes any thread blocked in waitWithTimeout() on the shared lock.
 */
package com.lanmelio.mizudroid.sipstack;

import com.lanmelio.jvoip.SipStack;

/**
 * @brief Long running, asyncron tasks in a separate thread.
 */
public final class TaskThread extends Thread {

	SipEngine client=null;
    /**
     * Volatile because other threads set it and waitWithTimeout() polls it while this thread runs.
     */
    volatile boolean stopRequested=false;
    boolean running=false;
    int taskType=1;
    /**
     * Holds the return of startMedia() for task 17, or 999 for task 19; otherwise it stays 0.
     */
    int result=0;
    boolean busy=false;
    int lookupFlags=0;
    String requestText="";
    String mode="";

    SipStack sipStack=null;
    AudioPlayer player=null;
    AudioRecorder recorder=null;
    CallSession mediaSession=null;
    /**
     * Monitor that waitWithTimeout() sleeps on and resetState() notifies; every constructor
     * creates it before the thread can start.
     */
    Object lock =null;

    private void resetState()
    {
    	// Throwable is swallowed so the cleanup at the end of run() cannot itself throw.
    	try {
    	stopRequested=false;
    	// Wakes waiters right away instead of leaving them to their next 100 ms poll.
    	synchronized (lock) {lock.notifyAll();}
    	running = false;
    	}catch(Throwable e){}
    }

	private void startTask(SipEngine client,int id)
	{
        setName("MAsyncTask");
		this.client=client;
		this.taskType=id;
        // The lock must exist before start(), because run() ends in resetState(), which
        // synchronizes on it.
        lock = new Object();
		this.start();
	}

	/**
	 * This is the only constructor that does not start the thread, so a caller can still assign
	 * player, recorder or mediaSession before calling start().
	 */
	public TaskThread(SipEngine client)
	{
		setName("MAsyncTask");
		this.client=client;
        lock =new Object();
	}

	public TaskThread(SipEngine client,int id)
	{
		startTask(client,id);
	}

	public TaskThread(SipEngine client,int id,SipStack s)
	{
		// The stack is stored before startTask() because the thread begins running inside that
		// call and could otherwise see it as null.
		sipStack=s;
		startTask(client,id);
	}

	public TaskThread(SipEngine client,int id,String request)
	{
		requestText=request;
		startTask(client,id);
	}

	public TaskThread(SipEngine client,int id,String request,String mode)
	{
		requestText=request;
		this.mode=mode;
		startTask(client,id);
	}

	public TaskThread(SipEngine client,int id,String request,String mode,int flags)
	{
		requestText=request;
		this.mode=mode;
		lookupFlags=flags;
		startTask(client,id);
	}

    /**
     * Blocks the calling thread for at most about timeout milliseconds, in 100 ms waits. For
     * timeout 2500, count is 25 and finish is now plus 2500. The wait ends early once a stop is
     * requested, the engine is terminating, this thread is no longer alive, or the tick count
     * passes finish.
     */
    final void waitWithTimeout(long timeout)
    {
        try {
            int i=0;
            int count=(int)timeout/100;
            long finish=SipEngine.tickCount()+timeout;
            while(i<count && !stopRequested && !client.terminating && isAlive())
            {
            	if(SipEngine.tickCount()>finish)
            	{
		            // Reaching the deadline only logs a warning; the task thread itself keeps
		            // running.
		            if(client!=null && client.logLevel>=3) client.log(3,"EVENT,warn task thread terminated with timeout "+SipEngine.toStr(taskType),false);
            		return;
            	}
                synchronized (lock) {lock.wait(100);}
                if(stopRequested) return;
                i++;
            }
        } catch (Throwable e) { if(client!=null) client.logWarning(3,"MAsyncTask abrupt termination "+SipEngine.toStr(taskType),e); }
    }



    //code of thread to be executed asyncrounusly
	final public void run()
	{
        try {
        	// Set first so the flag is true for the whole task; resetState() clears it again on
        	// every exit path.
        	running = true;

    		if(client!=null)
    		{
    	    	client.threadStarted("MAsyncTask");
    	    	// Tasks 2 to 6 (register, dial, HTTP request, contact list, licence check) are
    	    	// reported to the engine as long tasks.
    	    	if(taskType==2 || taskType==3 || taskType==4 || taskType==5
                    || taskType==6)
    	    	{
    	    		client.markLongTask("MAsyncTask");
    	    	}
    	    	client.log(5,"EVENT,async task start "+SipEngine.toStr(taskType),false);
    		}

	        AudioInit.initialize();
        	long start=SipEngine.tickCount();
            // A stop requested before any work begins skips the switch entirely, and the finish
            // log is not written.
            if(stopRequested)
            {
            	resetState();
                return;
            }


            switch (taskType)
            {
            case 2:
                client.register(requestText);
                break;
                
            case 3: {
            		client.dialOut(false);
            	}
            	break;
            	
            case 4: {	//http api request
                    String s=client.httpApiRequest(requestText,mode);
                    // An empty answer is swapped for an error text so the notification always has
                    // a RESULT value.
                    if (s.length()<=0) s="ERROR: no answers";
                    client.sendNotification("ANSWER,RESULT:" + s + ", REQUEST:" + requestText + ",EOFANSWER",false);
                    client.log(5,"EVENT,http async api req answer is "+s,false);
	            }
                break;

            case 5: {	//server contact list request
                    String s=client.getServerContacts(requestText);
                    if (s.length()<=0) s="noneexists";
                    client.sendNotification("SERVERCONTACTS:" + s, false);
                    // Only the log line is cut to 100 characters; the notification above and the
                    // contact check carry the full list.
                    String fullAnswer=s;
                    if(s.length()>100) s=s.substring(0,100);
                    client.log(5,"EVENT,api req answer is "+s,false);
                    handleContactListAnswer(fullAnswer);
                }
                break;

            case 6: {	//licence check
                SipEngine engine=client;
                String param=requestText;
                try {
                    if(param==null) param="";
                    // Caps the static check level at 2 before the check runs.
                    if(SipEngine.licCheckLevel>2) SipEngine.licCheckLevel=2;
                    engine.licCheckParameter=param;
                    engine.checkLicense("",false,true);
                } catch (Throwable e) {
                    engine.log(1,"ERROR,failed to init lic check",false);
                }
                }
                break;


            case 7: {	//dns srv lookup
            	    if(requestText!=null && requestText.length()>0)
            	    {
            			// The pending counter goes up for the lookup's duration, and the decrement
            			// is guarded so it cannot drop below zero.
            			client.pendingSrvLookups++;
            			boolean secure=false;
            	  		// Only the exact mode string "forced" selects a secure lookup.
            	  		if(mode.equals("forced")) secure=true;
	            		String ip=client.srvLookup(requestText,secure,lookupFlags);
	            		if(ip==null || ip.length()<=0) ip="-";
	                	// Below log level 7, the finish line for this one host string is left out.
	                	if(client.logLevel>=5 && (client.logLevel>=7 || !requestText.equalsIgnoreCase("mnt.sipvendor.example from") )) client.log(5,"EVENT,async task dns srv finished for "+requestText+": "+ip,false);
            			if(client.pendingSrvLookups>0) client.pendingSrvLookups--;
            			// Host and result are stored together, with "-" standing for a failed or
            			// empty answer.
            			client.lastSrvHost=requestText;
            			client.lastSrvResult=ip;
            		}else client.log(5,"EVENT,async task no dns lookup parameter a",false);
                }
                break;
                
            case 8: {	//dns A lookup
            	    if(requestText!=null && requestText.length()>0)
            	    {
            			client.pendingALookups++;
            			boolean secure=false;
            	  		if(mode.equals("forced")) secure=true;
	            		String ip=client.aLookup(requestText,secure,lookupFlags);
	            		if(ip==null || ip.length()<=0) ip="-";

	                	if(client.logLevel>=5 && (client.logLevel>=7 || !requestText.equalsIgnoreCase("mnt.sipvendor.example from") )) client.log(5,"EVENT,async task dns a finished for "+requestText+": "+ip,false);
	
            			if(client.pendingALookups>0) client.pendingALookups--;
            			client.lastAHost=requestText;
            			client.lastAResult=ip;
            		}else client.log(5,"EVENT,async task no dns lookup parameter a",false);
                }
                break;

            case 9: {	//stop
                if(client!=null)
                {
            	 // Each shutdown step has its own try, so a failure in one does not skip the steps
            	 // that follow.
            	 try {client.stopCalls(true);}catch(Throwable e) {}
                 
                 try {client.stopTimers();}catch(Throwable e) {}

                  try {client.setPhoneState(170,true,false);}catch(Throwable e) {}

                 try {client.closeConnections(false,true);}catch(Throwable e) {}

                 try {client.cleanUp(true);}catch(Throwable e) {}
                }
                }
                break;

            case 10: {	//sipstack stop
				try {
					sipStack.RemoveVideo();
					if (sipStack.phone!=null)
						sipStack.phone.stop(SipEngine.stopMode);

				} catch (Throwable e) {
                    client.logException(2, "SIPStack Stop", e);
                }
				// Clearing client means the timing log at the end of run() is skipped for the
				// stack tasks 10 to 13.
				client=null;
            }
                break;

            case 11: {	//sipstack full stop
				try {
					SipEngine.fullStopRequested=true;
					sipStack.RemoveVideo();
					sipStack.SetPushNotifications(0,"","","");
					if (sipStack.phone!=null)
						sipStack.phone.stop(SipEngine.stopMode);
				} catch (Throwable e) {
                    client.logException(2, "SIPStack FullStop", e);
                }
				client=null;
            }
                break;

            case 12: {
            	sipStack.RemoveVideo();
				if (sipStack.phone !=null) {
					sipStack.phone.resetPhone();
					sipStack.common =null;
				}
                client =null;
            }
                break;

            case 13: {
            	sipStack.RemoveVideo();
				if (sipStack.phone !=null) {
					sipStack.phone.startPhone();
					sipStack.common =null;
				}
                client =null;
            }
                break;

            case 14: {	//local address lookup
                // Unlike the DNS counters, this decrement is not guarded against going below zero.
                client.pendingAddrLookups++;
                String ip=client.getLocalAddress();
                if(ip==null || ip.length()<=0) ip="-";
                client.log(6,"EVENT,async task local addr from google: "+ip,false);
                client.localAddress=ip;
                client.pendingAddrLookups--;
            }
            break;

            case 15: {	//close audio player line
            	if(player!=null)
            	{
            		AudioPlayer audio=player;
            		try {
            			if(audio.audioTrack!=null)
            			{
            				audio.log(5,"EVENT,audioplayer closeline");
            				// Each AudioTrack call is guarded on its own, so release() still runs
            				// if pause(), flush() or stop() throws.
            				try {audio.audioTrack.pause();}catch(Throwable e) {}
            				try {audio.audioTrack.flush();}catch(Throwable e) {}
            				try {audio.audioTrack.stop();}catch(Throwable e) {}
            				try {audio.audioTrack.release();}catch(Throwable e) {}
            				audio.audioTrack=null;
            			}
            			audio.lineOpen=false;
            		}catch(Throwable e) { audio.engine.logException(2,"audioplayer.CloseLineInner",e); }
            		// The timestamp is reset even when closing the line failed.
            		audio.lineTimestamp=0L;
            	}
                }
                break;

            case 16: {	//close audio recorder line
            	if(recorder!=null)
            	{
            		AudioRecorder audio=recorder;
            		try {
            			if(audio.audioRecord!=null)
            			{
            				audio.log(5,"EVENT,audiorecorder closeline");
            				try {audio.audioRecord.stop();}catch(Throwable e) {}
            				try {audio.audioRecord.release();}catch(Throwable e) {}
            				audio.audioRecord=null;
            			}
            			audio.lineOpen=false;
            		}catch(Throwable e) { audio.engine.logException(2,"audiorecorder.CloseLineInner",e); }
            		audio.lineTimestamp=0L;
            	}
                }
                break;

            case 17: {	//start media
            	if(mediaSession!=null)
            	{
                	// Runs only when a media session was assigned before the thread started;
                	// otherwise result stays 0.
                	client.markMediaTask("startmedia");
                	result=mediaSession.startMedia(lookupFlags,requestText);
            	}
            }
                break;

            case 19: {
            	result=999;
            }
            break;

            case 21: {	//display pending status
		        if(client.pendingStatus!=null && client.pendingStatus.length()>0)
		        {
		        	// indexOf(...)!=0 means the text does not start with that prefix. For example,
		        	// "timeout" becomes "ERROR,timeout", while "WARNING,x" is left as it is.
		        	if(client.pendingStatus.indexOf("ERROR")!=0 && client.pendingStatus.indexOf("WARNING")!=0 && client.pendingStatus.indexOf("EVENT")!=0) client.pendingStatus="ERROR,"+client.pendingStatus;
		        	client.displayStatus(client.pendingStatus,0);
		        }
	        }
            break;

            }

        	// Duration comes from the tick count taken just before the switch.
        	if(client!=null && client.logLevel>=5) client.log(5,"EVENT,async task "+SipEngine.toStr(taskType)+" finished in "+SipEngine.toStr(SipEngine.tickCount()-start)+" msec",false);
        }catch(Throwable e) { if(client!=null) client.logException(2,"MAsyncTask",e); }
        // Reached on normal finish and after an exception alike, so waiters are always released.
        resetState();
	}


    /**
     * Adds every local contact that has no entry in the server answer to client.missingContacts,
     * then fires event 27 if contact checking is on.
     */
    private void handleContactListAnswer(String answer)
	{
        try {
            String token;

            // The wrapper lets each server entry match as ",name:". For example, "alice:1,bob:0"
            // becomes ",alice:1,bob:0:,", so the local token "bob" matches ",bob:".
            String contlistserver=","+answer+":"+",";
            String contlistLocalList=","+client.localContactList+",";
            // Capped at 5000 tokens as a bound; the loop normally ends when the remaining local
            // list is shorter than two characters.
            for(int i=0;i<5000;i++)
            {
                token=client.firstToken(contlistLocalList,",",false);
                contlistLocalList=client.removeFirstToken(contlistLocalList,",",false);
                // collect local contacts missing from the server answer
                if(token.length()>0 && contlistserver.indexOf(","+token+":")<0 && client.missingContacts.indexOf(","+token+",")<0)
                {
                    // The list starts with a leading comma so that each entry can be looked up as
                    // ",name,", which keeps duplicates out.
                    if(client.missingContacts.length()<=0) client.missingContacts=",";
                    client.missingContacts+=token+",";
                }

                if(contlistLocalList.length()<2) break;
            }
        }catch(Throwable e) { client.logWarning(3,"HandleContactlistExistAnswera",e); }
        try {
            if (client.checkContacts && client.serverContactList.length()>1)
            {
                // Fired only when the server list holds more than one character.
                if (client.eventHandler!=null) client.eventHandler.fireEvent(27,null,-1,"","");
            }
        }catch(Throwable e) { client.logWarning(3,"HandleContactlistExistAnswerb",e); }
    }//HandleContactlistExistAnswer




}//TaskThread
