/*
 * Runs one background job per instance on its own thread, picked by an integer task code: HTTP and
 * API requests, DNS lookups, shutting down the SIP stack, file writes, a battery-optimization
 * prompt, and starting or stopping external ffmpeg/ffplay video processes along with threads that
 * read their output. Most constructors store their parameters and start the thread at once; run()
 * logs the start, takes the one matching branch of a long if-chain on taskType, writes results
 * back into fields of the shared SipCore client, logs the finish and calls requestStop. Other
 * threads can block in waitForTask, which polls in 100 ms slices on the per-task lock that
 * requestStop notifies. DNS counters and the running-lookup string are guarded by the static
 * dnsLookupLock. The ffmpeg/ffplay process and reader fields on the client are handed between
 * start, stop, second-pass stop and reader tasks.
 */
package com.lanmelio.mizudroid.sipstack;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.lanmelio.jvoip.SipStack;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;

/**
 * A Java Thread can be started only once, so each instance carries out exactly one task and then
 * ends; run a new instance to repeat a task.
 */
public final class MAsyncTask extends Thread
{
   
   /**
    * Task codes. Each value is both the key run() dispatches on and the number taskName turns back
    * into a label, so a new code needs a branch in run() and a case in taskName.
    */
   private static final int MATASK_CHECKLICENSE = 2;
   private static final int MATASK_CHECKGEO = 3;
   private static final int MATASK_HTTPREQ=4;
   private static final int MATASK_APIREQ=5;
   private static final int MATASK_USERLICENSEKEYINPUT=6;
   private static final int MATASK_DNSLOOKUP_SRV=7;
   private static final int MATASK_DNSLOOKUP_A=8;
   private static final int MATASK_COMMONINIT2=9;
   private static final int MATASK_API_Stop=10;
   private static final int MATASK_API_FullStop=11;
   private static final int MATASK_API_Exit=12;
   private static final int MATASK_API_ExitEx=13;
   private static final int MATASK_LOCALIPFROMGOO=14;
   private static final int MATASK_AUDICLOSE_PLAYER =15;
   private static final int MATASK_AUDICLOSE_RECORDER =16;
   private static final int MATASK_STARTMEDIA=17;
   private static final int MATASK_PLAYRINGTONE =18;
   private static final int MATASK_GETAUDIOCFG =19;
   private static final int MATASK_REFRESHMIXERS =20;
   private static final int MATASK_LCCERRDSPLAY=21;
   private static final int MATASK_WPAPI_TCPSERVER=22;
   private static final int MATASK_WPAPI_TLSSERVER=23;
   private static final int MATASK_WPAPI_TCPCLIENT =24;
   private static final int MATASK_WPAPI_TCPUDP=25;
   private static final int MATASK_WPAPI_SRVTCPCLIENT=26;
   private static final int MATASK_TLSCERTDOWNLOAD=27;
   private static final int MATASK_ASKFORWHITELIST=28;
   private static final int MATASK_WRITETEXTFILE=29;
   private static final int MATASK_WRITEBINARYFILE=30;
   private static final int MATASK_START_FFMPEG=31;
   private static final int MATASK_START_FFPLAY=32;
   private static final int MATASK_STOP_FFMPEG=33;
   private static final int MATASK_STOP_FFMPEG2=34;
   private static final int MATASK_STOP_FFPLAY=35;
   private static final int MATASK_STOP_FFPLAY2=36;
   private static final int MATASK_FFMPEG_STDOUT=37;
   private static final int MATASK_FFMPEG_STDERR=38;
   private static final int MATASK_FFPLAY_STDOUT=39;
   private static final int MATASK_FFPLAY_STDERR=40;
   private static final int MATASK_GETVIDEODEVICES=41;
   private static final int MATASK_CHCECKFFMPEGBIN=42;
   private static final int MATASK_TEST=43;
   private static final int MATASK_MAINLOGICPREINIT=44;
   
   /**
    * Matches the default of taskType, so a task started without a code takes no branch in run()
    * and only logs its start and finish.
    */
   private static final int MATASK_NONE=1;
   
   /**
    * Core object that nearly every branch reads and writes; the four stop/exit tasks set it to
    * null after their work, which turns off the finish log and the error log guarded by
    * client!=null.
    */
   SipCore client=null;
 
   /**
    * Volatile because requestStop may set it from another thread while this thread's wait and read
    * loops test it.
    */
   volatile boolean stopRequested = false;
   
   /**
    * True while run() is executing; requestStop sets it back to false, both at the normal end of
    * run() and when the task is cancelled.
    */
   boolean running=false;
   
   /**
    * Holds one of the MATASK_* codes; it must be set before start(), because run() reads it once
    * to choose its branch.
    */
   int taskType=1;     // MATASK_*   default none
   /**
    * Only the STARTMEDIA branch (return value of startMedia) and the GETAUDIOCFG branch (999) set
    * this; it is printed in the finish log.
    */
   int result=0;
   /**
    * Read by the ringtone branch, passed as the third argument to writeTextFile, and printed in
    * the start and finish logs; no constructor here sets it.
    */
   boolean incoming=false;
   /**
    * Per-task sub-option: a DNS lookup mode, 2 versus 4 style choices in some branches, the
    * endpoint id for video stop notifications, or the ffplay source (2 = camera).
    */
   int mode=0;
   /**
    * Main string parameter: URL or API text, host name to resolve, file path, or output name;
    * passed through unchanged to the SipCore call of the chosen branch.
    */
   String request="";
   /**
    * Second string parameter; "forced" makes a DNS lookup quiet, and for text file writes it is
    * both the writeTextFile argument and the key removed from pendingFileWrites.
    */
   String tag="";
   /**
    * Used only by the stop/exit helpers; of the constructors shown, only the three-argument one
    * sets it, and those helpers dereference it without a null check.
    */
   SipStack sipStack=null;
   /**
    * player, recorder, mediaStarter, socket and binaryData have no constructor here; package code
    * can create the task with the one-argument constructor, fill them along with taskType, and
    * then call start().
    */
   AudioPlayer player =null;
   AudioRecorder recorder =null;
   CallSession mediaStarter =null;
   /**
    * Private monitor for this task: waitForTask waits on it and requestStop notifies it, so
    * waiters wake within one wait slice of the task ending.
    */
   Object lock=null;
   Socket socket=null;
   byte[] binaryData=null;
   
   /**
    * Static, so every ringtone task shares it: 1 while an unmuted incoming ring is being set up, 0
    * for other rings, -1 after an incoming ring has been handled with a db present.
    */
   static int ringState=-1;
   
   /**
    * Shared by all DNS lookup tasks for the lookup counters, results and runningDnsLookups.
    */
   private static final Object dnsLookupLock=new Object();
   
   /**
    * Turns a task code into its constant name for thread names and log lines; a negative argument
    * means "this task's own code".
    */
   private String taskName(int i)
   {
      if (i<0) i=taskType;
      switch (i)
      {
          case MATASK_NONE:return "MATASK_NONE";
          case MATASK_CHECKLICENSE:return "MATASK_CHECKLICENSE";
          case MATASK_CHECKGEO:return "MATASK_CHECKGEO";
          case MATASK_HTTPREQ:return "MATASK_HTTPREQ";
          case MATASK_APIREQ:return "MATASK_APIREQ";
          case MATASK_USERLICENSEKEYINPUT:return "MATASK_USERLICENSEKEYINPUT";
          case MATASK_DNSLOOKUP_SRV:return "MATASK_DNSLOOKUP_SRV";
          case MATASK_DNSLOOKUP_A:return "MATASK_DNSLOOKUP_A";
          case MATASK_COMMONINIT2:return "MATASK_COMMONINIT2";
          case MATASK_API_Stop:return "MATASK_API_Stop";
          case MATASK_API_FullStop:return "MATASK_API_FullStop";
          case MATASK_API_Exit:return "MATASK_API_Exit";
          case MATASK_API_ExitEx:return "MATASK_API_ExitEx";
          case MATASK_LOCALIPFROMGOO:return "MATASK_LOCALIPFROMGOO";
          case MATASK_AUDICLOSE_PLAYER:return "MATASK_AUDICLOSE_PLAYER";
          case MATASK_AUDICLOSE_RECORDER:return "MATASK_AUDICLOSE_RECORDER";
          case MATASK_STARTMEDIA:return "MATASK_STARTMEDIA";
          case MATASK_PLAYRINGTONE:return "MATASK_PLAYRINGTONE";
          case MATASK_GETAUDIOCFG:return "MATASK_GETAUDIOCFG";
          case MATASK_REFRESHMIXERS:return "MATASK_REFRESHMIXERS";
          case MATASK_LCCERRDSPLAY:return "MATASK_LCCERRDSPLAY";
          case MATASK_WPAPI_TCPSERVER:return "MATASK_WPAPI_TCPSERVER";
          case MATASK_WPAPI_TLSSERVER:return "MATASK_WPAPI_TLSSERVER";
          case MATASK_WPAPI_TCPCLIENT:return "MATASK_WPAPI_TCPCLIENT";
          case MATASK_WPAPI_TCPUDP:return "MATASK_WPAPI_TCPUDP";
          case MATASK_WPAPI_SRVTCPCLIENT:return "MATASK_WPAPI_SRVTCPCLIENT";
          case MATASK_TLSCERTDOWNLOAD:return "MATASK_TLSCERTDOWNLOAD";
          case MATASK_ASKFORWHITELIST:return "MATASK_ASKFORWHITELIST";
          case MATASK_WRITETEXTFILE:return "MATASK_WRITETEXTFILE";
          case MATASK_WRITEBINARYFILE:return "MATASK_WRITEBINARYFILE";
          case MATASK_START_FFMPEG:return "MATASK_START_FFMPEG";
          case MATASK_START_FFPLAY:return "MATASK_START_FFPLAY";
          case MATASK_STOP_FFMPEG:return "MATASK_STOP_FFMPEG";
          case MATASK_STOP_FFMPEG2:return "MATASK_STOP_FFMPEG2";
          case MATASK_STOP_FFPLAY:return "MATASK_STOP_FFPLAY";
          case MATASK_STOP_FFPLAY2:return "MATASK_STOP_FFPLAY2";
          case MATASK_FFMPEG_STDOUT:return "MATASK_FFMPEG_STDOUT";
          case MATASK_FFMPEG_STDERR:return "MATASK_FFMPEG_STDERR";
          case MATASK_FFPLAY_STDOUT:return "MATASK_FFPLAY_STDOUT";
          case MATASK_FFPLAY_STDERR:return "MATASK_FFPLAY_STDERR";
          case MATASK_GETVIDEODEVICES:return "MATASK_GETVIDEODEVICES";
          case MATASK_CHCECKFFMPEGBIN:return "MATASK_CHCECKFFMPEGBIN";
          case MATASK_TEST:return "MATASK_TEST";
          case MATASK_MAINLOGICPREINIT:return "MATASK_MAINLOGICPREINIT";
          // Codes with no constant give a label with the number attached, for example 99 gives
          // "MATASK_UNKNOWN_99", so logs still show what was requested.
          default:return "MATASK_UNKNOWN_"+SipCore.intToStr(i);
      }
   }

   /**
    * Common tail of the starting constructors: records the client and code, creates the lock, then
    * starts the thread; every field the task reads must already be set when this runs.
    */
   private void launch(SipCore tclient,int ntaskType)
   {
      setName("MAsyncTask");
      
      client=tclient;
      taskType=ntaskType;

      // The lock is created before start() so the new thread and any waiter see a non-null
      // monitor.
      lock=new Object();      
      start();
   }

   /**
    * Only constructor that does not start the thread; taskType stays MATASK_NONE until the caller
    * changes it.
    */
   public MAsyncTask(SipCore tclient)
   {
      setName("MAsyncTask");
      
      client=tclient;
      lock=new Object();      
   }

   /**
    * Each starting constructor assigns its extra fields before calling launch, because start()
    * makes earlier writes visible to the new thread, while a write after it could be missed or
    * come too late.
    */
   public MAsyncTask(SipCore tclient,int ntaskType)
   {
      launch(tclient,ntaskType);
   }

   public MAsyncTask(SipCore tclient,int ntaskType,SipStack sipStack_)
   {
      sipStack=sipStack_;
      launch(tclient,ntaskType);
   }
   
   public MAsyncTask(SipCore tclient,int ntaskType,String n_request)
   {
      request=n_request;
      launch(tclient,ntaskType);
   }
   
   public MAsyncTask(SipCore tclient,int ntaskType,String n_request,String n_tag)
   {
      request=n_request;
      tag=n_tag;
      launch(tclient,ntaskType);
   }
   
   public MAsyncTask(SipCore tclient,int ntaskType,String n_request,String n_tag,int n_mode)
   {
      request=n_request;
      tag=n_tag;
      mode=n_mode;
      launch(tclient,ntaskType);
   }
   
   public MAsyncTask(SipCore tclient,int ntaskType,int n_mode)
   {
      mode=n_mode;
      launch(tclient,ntaskType);
   }
   
   /**
    * Marks the task as ended and wakes every waitForTask caller blocked on the lock; any exception
    * here is swallowed, so it can be called freely on error paths.
    */
   private void requestStop()
   {
      try
      {
         // The flag is set before notifyAll so a woken waiter sees stopRequested and returns at
         // once instead of waiting for another slice.
         stopRequested = true;
         synchronized(lock)
         {
            lock.notifyAll();
         }
         running=false;
      }
      catch(Throwable t) {}            
   }
   
   /**
    * Sleeps in 100 ms steps up to the given time, ending early on a stop request, client shutdown
    * or a dead thread; used for the fixed waits in the whitelist and ffmpeg/ffplay stop branches.
    */
   private void sleepWithTimeout(long Timeoutmsecs)
   {
      try
      {
         // The cast applies before the division, so 3300 ms gives 33 steps and anything under 100
         // ms gives 0 steps and no sleep at all.
         int u=(int)Timeoutmsecs/100;
         long kezd=SipCore.now();        // ido milliszekundumbol
         for (long p=0;p<u;p++)
         {
            if (stopRequested) break;
            if (client.exiting) break;
            if (!isAlive()) break;        
            // The elapsed-time check also ends the loop if the individual sleeps ran long, so the
            // total stays near Timeoutmsecs.
            if ((SipCore.now()-kezd)>Timeoutmsecs) break;     // nem varok tovabb
            Thread.sleep(100);   // msec
            // Checking again after sleeping avoids another full step once a stop has come in
            // during the sleep.
            if (stopRequested) break;
         }
      }
      catch(Throwable t)
      {
         if (client!=null) client.logWarning(3, "MAsyncTask Wait",t);
      }           
   }
   
   /**
    * Called from another thread to block until this task ends or the timeout passes, polling in
    * 100 ms waits on the task's lock so requestStop's notifyAll ends a wait early.
    */
   final void waitForTask(long Timeoutmsecs)
   {
      try
      {
         // Same step count as sleepWithTimeout: for example 5000 ms gives 50 waits of at most 100
         // ms each.
         int u=(int)Timeoutmsecs/100;
         long kezd=SipCore.now();        // ido milliszekundumbol
         int p=0;
         for (;p<u;p++)
         {
            // A normal end of the task returns here without logging; only a real timeout falls
            // through to the warning below.
            if (stopRequested) return;
            if (client.exiting) return;
            if (!isAlive()) return;        
            if ((SipCore.now()-kezd)>Timeoutmsecs) break;     // nem varok tovabb
            // wait() must be called while holding the monitor, so each slice locks the task's lock
            // just for its own wait.
            synchronized(lock)
            {
               lock.wait(100);   // msec
            }
         }             
         if (client!=null && client.logLevel>=3)
         {
            // Warns only when the step budget or the time ran out while the task is still running
            // and nobody asked it to stop; p>=u holds after a full loop.
            if ((p>=u || (SipCore.now()-kezd)>Timeoutmsecs) && !stopRequested && !client.exiting && isAlive())
               client.logEvent(3, "EVENT,warn task thread terminated with timeout "+SipCore.longToStr(Timeoutmsecs)+" "+SipCore.longToStr(u)+" "+taskName(taskType), false);
         }
      }
      catch(Throwable t)
      {
         if (client!=null) client.logWarning(3, "MAsyncTask abrupt termination "+taskName(taskType),t);
      }           
   }
   
   /**
    * Runs the chosen task once, logs around it, and always finishes with requestStop, including
    * after an exception, so waiters are released.
    */
   @Override
   public final void run()
   {
 		try
		{
			try
			{
         running=true;
         if (client!=null)
         {
            client.threadStarted("MAsyncTask_"+taskName(taskType));
            // Network, file and ffmpeg/ffplay output tasks are marked as background threads,
            // server, client and stop tasks as service threads; the other codes are marked as
            // neither.
            if (taskType==MATASK_CHECKLICENSE || taskType==MATASK_CHECKGEO || taskType==MATASK_HTTPREQ || taskType==MATASK_APIREQ || taskType==MATASK_USERLICENSEKEYINPUT
                    || taskType==MATASK_TLSCERTDOWNLOAD || taskType==MATASK_WRITETEXTFILE || taskType==MATASK_FFMPEG_STDERR || taskType==MATASK_FFMPEG_STDOUT
                    || taskType==MATASK_FFPLAY_STDERR || taskType==MATASK_FFPLAY_STDOUT || taskType==MATASK_CHCECKFFMPEGBIN)
               client.markBackgroundThread("MAsyncTask_"+taskName(taskType));
            else if (taskType==MATASK_WPAPI_TCPSERVER || taskType==MATASK_WPAPI_TLSSERVER || taskType==MATASK_WPAPI_TCPCLIENT || taskType==MATASK_WPAPI_TCPUDP || taskType==MATASK_STOP_FFMPEG || taskType==MATASK_STOP_FFPLAY || taskType==MATASK_STOP_FFMPEG2 || taskType==MATASK_STOP_FFPLAY2)
               client.markServiceThread("MAsyncTask_"+taskName(taskType));
            if (client.logLevel>=5)
            {
               // For text file writes the start log leaves request out and shows only the flags,
               // mode and tag.
               if (taskType==MATASK_WRITETEXTFILE)
                  client.log(5,"EVENT,async task start "+taskName(taskType)+" ("+SipCore.boolToStr(incoming)+"/"+SipCore.intToStr(mode)+"/"+tag+")");
               else
                  client.log(5,"EVENT,async task start "+taskName(taskType)+" ("+SipCore.boolToStr(incoming)+"/"+SipCore.intToStr(mode)+"/"+request+"/"+tag+")");
            }
         }            
         // Start time in milliseconds, used for the "finished in" figure of the final log.
         long kezd=SipCore.now();  // startido milliszekundumban
            // A task stopped before it got here does no work at all.
            if (stopRequested)
            {
               requestStop();
               return;
            }
            // Sends the HTTP answer to the notification channel in an
            // ANSWER,RESULT:...,REQUEST:...,EOFANSWER frame.
            if (taskType==MATASK_HTTPREQ)
            {
               
               String uzenet=client.httpRequest(request, tag);
               // An empty reply is reported as an error text, so listeners get an answer for every
               // request.
               if (uzenet.length()<=0) uzenet="ERROR: no answers";
               client.sendNotification("ANSWER,RESULT:"+uzenet+", REQUEST:"+request+",EOFANSWER");
               client.log(5,"EVENT,http async api req answer is "+uzenet);
            }
            else if (taskType==MATASK_CHECKLICENSE)
            {
               client.checkLicense(request);             
            }
            else if (taskType==MATASK_CHECKGEO)
            {
               client.checkGeo(false);
            }
            else if (taskType==MATASK_APIREQ)
            {
               String answer;
               // The API answer is sent in full as a SERVERCONTACTS notification, then compared
               // against the contact list.
               answer=client.apiRequest(request);
               // An empty answer becomes "noneexists"; that text contains no "name:" entries, so
               // the contact check puts every listed contact on the missing list.
               if (answer.length()<=0) answer="noneexists";
               client.sendNotification("SERVERCONTACTS:"+answer);
               
               // Only the logged copy is cut to 100 characters. The notification and the contact
               // check get the full text.
               String fullAnswer=answer;
               if (answer.length()>100) answer=answer.substring(0, 100);
               client.log(5,"EVENT,api req answer is "+answer);  
               processContactListAnswer(fullAnswer);
            }
            else if (taskType==MATASK_USERLICENSEKEYINPUT)
            {
               client.setUserLicenseKey(request);             
            }
            else if (taskType==MATASK_DNSLOOKUP_SRV)
            {
               // SRV lookup; the in-flight count goes up before the work and down afterwards, and
               // both changes hold dnsLookupLock so concurrent lookups don't lose updates.
               if (request!=null && request.length()>0)
               {
                  synchronized(dnsLookupLock)
                  {
                     client.srvLookupCount++;
                  }
                  boolean quite=false;
                  // Tag "forced" makes the lookup quiet; any other tag, including the empty
                  // default, leaves it verbose.
                  if (tag.equals("forced")) quite=true;
                  // Builds this lookup's entry in the running list, for example thread 42
                  // resolving "pbx" gives "s+42+pbx;", so the same host looked up by two threads
                  // gets two entries.
                  String ez="s+"+SipCore.longToStr(Thread.currentThread().getId())+"+"+request+";";
                  synchronized(dnsLookupLock)
                  {
                     // The entry is appended only if not already present after a ';' separator,
                     // which keeps one entry per thread and host.
                     if (!client.runningDnsLookups.contains(";"+ez)) client.runningDnsLookups=client.runningDnsLookups+ez;
                  }
                  String ip=client.dnsLookupSrv(request, quite, mode);
                  // A null or empty result is stored and logged as "-", so readers of
                  // lastSrvResult never see null from this task.
                  if (ip==null || ip.length()<=0) ip="-";
                  // At levels 5 and 6 the finish log is skipped for one fixed host name; level 7
                  // and up logs every host.
                  if (client.logLevel>=5 && (client.logLevel>=7 || !request.equalsIgnoreCase("monitor.vendor.example"))) client.log(5,"EVENT,async task dns srv finished for "+request+": "+ip);
                  // Result fields, finished flag, counter and running list are all changed in one
                  // locked block, so a reader holding the same lock sees them in agreement.
                  synchronized(dnsLookupLock)
                  {
                     // The counter is floored at zero and cannot go negative if it was reset in
                     // the meantime.
                     if (client.srvLookupCount>0) client.srvLookupCount--;
                     client.lastSrvHost=request;
                     client.lastSrvResult=ip;
                     client.srvLookupFinished=1;
                     // Removes this lookup's entry by exact text, leaving entries of other threads
                     // and hosts in place.
                     client.runningDnsLookups=client.replaceText(client.runningDnsLookups,ez,"");
                  }
               }
               else
               {
                  // A missing host name is only logged; counters, results and the finished flag
                  // stay untouched.
                  client.log(5,"EVENT,async task no dns lookup parameter a");
               }            								      
            }
            else if (taskType==MATASK_DNSLOOKUP_A)
            {
               // A-record lookup, same bookkeeping as the SRV branch but with the "a+" prefix and
               // its own counter and result fields.
               if (request!=null && request.length()>0)
               {
                  synchronized(dnsLookupLock)
                  {
                     client.aLookupCount++;
                  }
                  boolean quite=false;
                  if (tag.equals("forced")) quite=true;
                  String ez="a+"+SipCore.longToStr(Thread.currentThread().getId())+"+"+request+";";
                  synchronized(dnsLookupLock)
                  {
                     if (!client.runningDnsLookups.contains(";"+ez)) client.runningDnsLookups=client.runningDnsLookups+ez;
                  }
                  String ip="";
                  // A non-zero dnsResolverMode sends the query through the resolver path, zero
                  // through the system path.
                  if (client.dnsResolverMode!=0)
                     ip=client.dnsLookupAResolver(request, quite, mode);
                  else
                     ip=client.dnsLookupASystem(request, quite, mode);
                  if (ip==null || ip.length()<=0) ip="-";
                  if (client.logLevel>=5 && (client.logLevel>=7 || !request.equalsIgnoreCase("monitor.vendor.example"))) client.log(5,"EVENT,async task dns a finished for "+request+": "+ip);
                  synchronized(dnsLookupLock)
                  {
                     if (client.aLookupCount>0) client.aLookupCount--;
                     client.lastAHost=request;
                     client.lastAResult=ip;
                     client.aLookupFinished=1;
                     client.runningDnsLookups=client.replaceText(client.runningDnsLookups,ez,"");
                  }
               }
               else
               {
                  client.log(5,"EVENT,async task no dns lookup parameter a");
               }            								      
            }
            else if (taskType==MATASK_COMMONINIT2)
            {
               if (client!=null) client.commonInit2();
            }
            else if (taskType==MATASK_API_Stop)
            {
               // The stop/exit tasks clear client afterwards, so no finish log is written for
               // them; an exception is still logged, since client is cleared only after the helper
               // returns.
               stopSipStack();
               client=null;
            }
            else if (taskType==MATASK_API_FullStop)
            {
               fullStopSipStack();
               client=null;
            }
            else if (taskType==MATASK_API_Exit)
            {
               exitSipStack();
               client=null;
            }
            else if (taskType==MATASK_API_ExitEx)
            {
               exitSipStackEx();
               client=null;
            }
            else if (taskType==MATASK_LOCALIPFROMGOO)
            {
               // Counts the lookup in progress; unlike the DNS branches this counter is changed
               // without a lock.
               client.localIpLookupCount++;
               String ip=client.localIpFromGoogle();
               // Null or empty turns into "-" before it is stored in localIpFromGoogleResult.
               if (ip==null || ip.length()<=0) ip="-";
               client.log(6,"EVENT,async task local addr from google: "+ip);
               client.localIpFromGoogleResult=ip;
               client.localIpLookupCount--;
            }
            else if (taskType==MATASK_AUDICLOSE_PLAYER)
            {
               // The player and recorder branches do nothing when their field was not set before
               // start().
               if (player!=null) player.closeLineNow();
            }
            else if (taskType==MATASK_AUDICLOSE_RECORDER)
            {
               if (recorder!=null) recorder.closeLine();
            }
            else if (taskType==MATASK_STARTMEDIA)
            {
               if (mediaStarter!=null)
               {
                  client.traceAction("startmedia"); 
                  // startMedia's return value becomes this task's result and is shown in the
                  // finish log.
                  result=mediaStarter.startMedia(mode,request);            
               }
            }
            else if (taskType==MATASK_PLAYRINGTONE)
            {
             
               // A muted incoming ring is handled as a non-incoming one from here on.
               if (incoming && client.ringMuted)
               {
                  incoming=false;
               }
               // ringState is static, so this write affects what every other ringtone task and
               // reader sees.
               if (incoming) ringState=1; else ringState=0;              
               if (tag.length()>0)
               {
                  if (tag.equalsIgnoreCase("outgoingcall"))
                  {

                  }                     
               }                 
               // With a db present an incoming ring ends by resetting the shared state to -1.
               if (client.db!=null)
               {
                  if (incoming)
                  {
                     if (ringState==0 && client.logLevel>=5) client.log(5,"EVENT,ring stopped while start finished. Stopping again");                     
                     ringState=-1;
                  }
               }
            }
            else if (taskType==MATASK_GETAUDIOCFG)
            {
               // Fixed result value; this branch does nothing else.
               result=999;
            }
            else if (taskType==MATASK_LCCERRDSPLAY)
            {
               client.displayLicenseError();
            }
            else if (taskType==MATASK_WPAPI_TCPSERVER)
            {
               // The two server tasks differ only in the mode passed to runTcpServer: 2 for the
               // TCP server, 4 for the TLS server.
               client.db.audioSink.runTcpServer(2);
            }
            else if (taskType==MATASK_WPAPI_TLSSERVER)
            {
               client.db.audioSink.runTcpServer(4);
            }
            else if (taskType==MATASK_WPAPI_TCPCLIENT)
            {
               client.db.audioSink.runTcpClient();
            }
            else if (taskType==MATASK_WPAPI_TCPUDP)
            {
               client.db.audioSink.runUdp();
            }
            else if (taskType==MATASK_WPAPI_SRVTCPCLIENT)
            {
               // Hands this task, its mode and the accepted socket to the audio sink, so that
               // connection is served on this thread.
               client.db.audioSink.handleTcpClient(this,mode,socket);
            }
            else if (taskType==MATASK_TLSCERTDOWNLOAD)
            {
               client.downloadTlsCert(false);
            }
            else if (taskType==MATASK_ASKFORWHITELIST)
            {
               // Waits about 3.3 s (33 steps of 100 ms) before opening the prompt; a stop request
               // or client exit cuts the wait short, but the prompt still opens.
               sleepWithTimeout(3300);              
               Intent intent = new Intent();
               // NEW_TASK lets the activity be started from a context that is not an activity.
               intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
               // Mode 2 opens the general battery-optimization list; any other mode asks to exempt
               // this app by package name.
               if (mode==2)
                  intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
               else
               {
                  intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                  intent.setData(Uri.parse("package:" + client.context.getPackageName()));
               }
               client.context.startActivity(intent);                  
            }
            else if (taskType==MATASK_WRITETEXTFILE)
            {
               // fileWriteTask points at this task only while the write runs and is cleared
               // afterwards.
               client.fileWriteTask=this;
               client.writeTextFile(request,tag,incoming);
               synchronized(client.pendingFileWrites)
               {
                  // Drops ",tag," from the pending list once the write has returned, so another
                  // write of the same tag can be queued.
                  client.pendingFileWrites=client.replaceText(client.pendingFileWrites, ","+tag+",", "");
               }
               client.fileWriteTask=null;                  
            }
            else if (taskType==MATASK_WRITEBINARYFILE)
            {
               client.fileWriteTask=this;
               client.writeBinaryFile(binaryData,mode,request);
               synchronized(client.pendingFileWrites)
               {
                  // Binary writes use request, the output name, as the pending key instead of tag.
                  client.pendingFileWrites=client.replaceText(client.pendingFileWrites, ","+request+",", "");
               }
               client.fileWriteTask=null;                      
            }
            else if (taskType==MATASK_START_FFMPEG)
            {
               // Before a new recording, closes the old readers and destroys any old ffmpeg
               // process, ignoring errors, so only one recorder is held in the client fields.
               if (client.ffmpegStdout!=null)
               {
                  try
                  {
                     client.ffmpegStdout.close();
                  }
                  catch(Throwable t) {}
                  client.ffmpegStdout=null;
               }
               if (client.ffmpegStderr!=null)
               {
                  try
                  {
                     client.ffmpegStderr.close();
                  }
                  catch(Throwable t) {}
                  client.ffmpegStderr=null;
               }
               if (client.ffmpegProcess!=null)
               {
                  try
                  {
                     client.ffmpegProcess.destroy();
                  }
                  catch(Throwable t) {}
                  client.ffmpegProcess=null;
               }            
               // The payload number and the internal codec id both come from the configured send
               // codec; the codec id picks the encoder and its options below.
               int payloadType=client.getPayloadType(client.sendVideoCodec);
               int codecto=client.getCodecId(client.sendVideoCodec);
               // Ports below 6 count as unset: the saved setting is tried, then the default, and
               // then a random port in 15020..16000 rounded up to even, for example 15437 becomes
               // 15438.
               if (client.videoTargetPort<6) client.videoTargetPort=client.videoPortSetting;
               if (client.videoTargetPort<6) client.videoTargetPort=client.defaultVideoPort;
               if (client.videoTargetPort<6)
               {
                  client.videoTargetPort=client.randomInt(15020,16000);
                  if ((client.videoTargetPort%2)!=0) client.videoTargetPort++;
               }
               // Recording goes on without an endpoint; the endpoint-based values below then fall
               // back to their defaults.
               if (client.videoEndpoint==null && client.logLevel>3) client.log(3, "WARNING,video ep is null on recording");

               // Command template; each capital placeholder is filled in by the single replace
               // chain further down.
               String cmd="FFMPEGPATH VGENERAL VDEVICEALL -c:v VCODEC VCODECPARAMS VPROCESSING VSDP VRTP";
               // A custom camera command (record mode 3) or screen command (record mode 4)
               // replaces the built-in template when it is non-empty.
               if (client.videoRecordMode==3 && client.ffmpegCameraCmd.length()>0)
                  cmd=client.ffmpegCameraCmd;
               else if (client.videoRecordMode==4 && client.ffmpegScreenCmd.length()>0)
                  cmd=client.ffmpegScreenCmd;
            
               // Low-latency input options; LOGLEVEL is filled from the client's log level below.
               String general="-loglevel LOGLEVEL -fflags nobuffer -flags low_delay -fflags discardcorrupt -flags2 fast -rtbufsize 1000k -max_delay 60 -avioflags direct -y -re -an";
               String des="-f VDEVICETYPE VDEVICEINPUT";
               // Scales down to at most VWIDTH wide and never scales up; VHEIGHSTR becomes "-2" or
               // a height cap below.
               String process="-framerate VFPS -r VFPS -vf \"scale='min(VWIDTH,iw)':VHEIGHSTR\" -preset ultrafast -max_muxing_queue_size 0 -bufsize 0 -tcp_nodelay 1 -deadline realtime";
               String sdp="-f rtp";
               // RTP target; the h264 branch may prefix it with the packetization flag.
               String rtp="-payload_type VPAYLOAD rtp://VTARGETIP:VTARGETPORT";
            
               String devicetype="dshow";
               String deviceinput="-i video=\"VDEVICENAME\"";
               String devicename=client.videoDeviceName;
               String targetip=client.videoTargetIp;
               int targetport=client.videoTargetPort;
               int payload=payloadType;
               // "-2" lets ffmpeg's scale filter choose an even height that keeps the aspect
               // ratio; a configured videoHeight replaces it with a cap.
               String hei="-2";
               String codec="h264";      // libx264
               String x264="";
               String extra="";
               String encparamstr="";
               
               // With external handling (videoHandler 3), no relay and an endpoint, the target
               // comes from the endpoint's send address; the configured port is the fallback if
               // that address has no port.
               if (client.videoHandler==3 && client.videoRelay==0 && client.videoEndpoint!=null)
               {
                  String s=client.videoEndpoint.getSendAddress();
                  targetip=client.getHostPart(s);
                  targetport=client.getPortPart(s,targetport);
               }
               
               // Endpoint-specific encoder parameters; they go only into the notification, not
               // into the ffmpeg command.
               if (client.videoEndpoint!=null) encparamstr=client.videoEndpoint.codecParams.getEncoderParams(payloadType);
               
               // The SDP file is written when a file is used as input or at log levels above 5, so
               // the stream description can be checked.
               if (client.videoFileInput>0 || client.logLevel>5) sdp=sdp+" -sdp_file \""+client.dataDir+client.fileSeparator+"video_rec.sdp\"";
               // With file input the whole device part is replaced by a fixed input file.
               if (client.videoFileInput>0) des="-i movie.mkv";
               
               // Maps the internal codec id to an ffmpeg encoder and its rate options; an id
               // matched by none keeps the h264 encoder but leaves the rate options empty.
               if (codecto==-1020)      // h264
               {
                  codec="h264";
                  x264="-x264-params keyint=60 -profile:v H264_PROFILE -pix_fmt H264_PIXELFORMAT -level:v H264_LEVELH264_EXTRA -crf VCRF -maxrate VBANDWIDTHk -bufsize VBUFFSIZEk -tune zerolatency";
                  // Packetization mode 0 from the fmtp adds the h264_mode0 RTP flag; a value that
                  // isn't a number counts as 1 and adds nothing.
                  if (SipCore.strToInt(client.getPacketizationMode(client.videoEndpoint,payloadType),1)==0) rtp="-rtpflags h264_mode0 "+rtp;  
               }
               else if (codecto==-1029)     // h265
               {
                  codec="libx265";              
                  x264="-x265-params keyint=60 -profile:v main -crf VCRF -maxrate VBANDWIDTHk -bufsize VBUFFSIZEk -tune zerolatency";
               }
               else if (codecto==-1025)      // vp8
               {
                  codec="vp8";
                  x264="-crf VCRF -b:v VBANDWIDTHk";
               }
               else if (codecto==-1028)      // vp9
               {
                  codec="vp9";
                  x264="-crf VCRF -b:v VBANDWIDTHk";
               }
               else if (codecto==-1022)        // h263
               {
                  codec="h263";
                  x264="";
               }
               else if (codecto==-1023)     // h261
               {
                  codec="h261";
                  x264="";
               }
               else if (codecto==-1024)   // theora
               {
                  codec="theora";
                  x264="";
               }
               else if (codecto==-1021)    // mpeg4
               {
                  codec="libxvid";
                  x264="-qscale:v VQSCALE";
               }
               else if (codecto==-1027)    // mpeg2
               {
                  codec="mpeg2video";
                  x264="-qscale:v VQSCALE";
               }
            
               int bandwidth=0;
               int w=0;
               int h=0;
               int fps=0;
               String profile="";
               String pixfmt2="";
               String level="";
               int cconst=0;
               int qscale=0;
            
               // Quality level from the endpoint sets bandwidth (kbit/s), size, frame rate, h264
               // profile/level, qscale and crf; 0, negatives and 7, 8, 9 get the 1280x720
               // defaults.
               int bw=client.getVideoQuality(client.videoEndpoint);
               if (bw>0 && bw!=7 && bw!=8 && bw!=9)
               {
                  // Ladder: 1-2 gives 176x144 at 5 fps, 3-4 gives 320x240 at 10, 5-6 gives 640x480
                  // at 18, 10 gives 1600x1200 at 25, 11-12 gives 1920x1080 at 30, 13-17 gives
                  // 2560x1440 at 30, and 18 and up gives 3840x2160 at 30.
                  if (bw<=2)
                  {
                     bandwidth=192;
                     w=176;
                     h=144;
                     fps=5;
                     profile="baseline";
                     pixfmt2="yuv420p";
                     level="1.1";
                     qscale=20;
                     cconst=40;
                  }
                  else if (bw<=4)
                  {
                     bandwidth=192;
                     w=320;
                     h=240;
                     fps=10;
                     profile="baseline";
                     pixfmt2="yuv420p";
                     level="1.2";
                     qscale=18;
                     cconst=38;
                  }
                  else if (bw<9)
                  {
                     bandwidth=800;
                     w=640;
                     h=480;
                     fps=18;
                     profile="baseline";
                     pixfmt2="yuv420p";
                     level="2.2";
                     qscale=16;
                     cconst=35;
                  }
                  else if (bw<=10)
                  {
                     bandwidth=3000;
                     w=1600;
                     h=1200;
                     fps=25;
                     profile="high";
                     pixfmt2="yuv420p";
                     level="4.2";
                     qscale=10;
                     cconst=24;
                  }
                  else if (bw<=12)
                  {
                     bandwidth=5000;
                     w=1920;
                     h=1080;
                     fps=30;
                     profile="high";
                     pixfmt2="yuv420p";
                     level="4.2";
                     qscale=8;
                     cconst=22;
                  }
                  else if (bw<=17)
                  {
                     bandwidth=8000;
                     w=2560;
                     h=1440;
                     fps=30;
                     profile="high";
                     pixfmt2="yuv420p";
                     level="5.1";
                     qscale=6;
                     cconst=20;
                  }
                  else
                  {
                     bandwidth=11000;
                     w=3840;
                     h=2160;
                     fps=30;
                     profile="high";
                     pixfmt2="yuv420p";
                     level="6.2";
                     qscale=4;
                     cconst=18;
                  }
               }
               else
               {
                  // Default profile for 720p: setting 7 picks baseline, 8 picks main, and any
                  // other value picks high.
                  bandwidth=2000;
                  w=1280;
                  h=720;
                  fps=24;
                  if (client.h264ProfileSetting==7)
                  {
                     profile="baseline";
                  }
                  else if (client.h264ProfileSetting==8)
                  {
                     profile="main";
                  }
                  else
                     profile="high";
                  pixfmt2="yuv420p";
                  level="4.1";
                  qscale=14;
                  cconst=28;
               }
            
               // For h264 the profile, pixel format, level and extra come from the negotiated
               // profile-level-id when it parses; non-empty overrides in the client win over both.
               if (codecto==-1020)      // h264
               {
                  String aa=client.getProfileLevelId(client.videoEndpoint,payloadType,false);
                  if (client.parseProfileLevelId(aa))
                  {
                     profile=client.fmtpProfile;
                     pixfmt2=client.fmtpPixelFormat;
                     level=client.fmtpLevel;
                     extra=client.fmtpExtra;
                  }
                  if (client.h264ProfileOverride.length()>0) profile=client.h264ProfileOverride;
                  if (client.pixelFormatOverride.length()>0) pixfmt2=client.pixelFormatOverride;
                  if (client.h264LevelOverride.length()>0) level=client.h264LevelOverride;
               }            
            
               int ii=client.getBandwidthLimit(client.videoEndpoint,payloadType);
               // A positive negotiated bandwidth limit can only lower the ladder value; for
               // example quality 11 (5000) with a limit of 2000 records at 2000 with a 4000k
               // buffer.
               if (ii>0 && ii<bandwidth) bandwidth=ii;
            
               int fps2=client.getFpsLimit(client.videoEndpoint,payloadType);
               // A frame-rate limit counts only from 3 upwards and only when it is below the
               // ladder value.
               if (fps2>=3 && fps2<fps) fps=fps2;
            
               // Configured width and height take precedence over the ladder; a set height also
               // turns the "-2" into a 'min(height,ih)' cap.
               if (client.videoWidth>0) w=client.videoWidth;

               if (client.videoHeight>0)
               {
                  h=client.videoHeight;
                  hei="'min(VHEIGH,ih)'";
               }
            
               // Maps the client log level to ffmpeg's: above 10 debug, 9-10 verbose, 6-8 info, 5
               // info only with file input, 4-5 warning, 2-3 error, else quiet.
               String attr="";
               if (client.logLevel>10)
                  attr="debug";
               else if (client.logLevel>8)
                  attr="verbose";
               else if (client.logLevel>5)
                  attr="info";
               else if (client.logLevel>=5 && client.videoFileInput>0)
                  attr="info";
               else if (client.logLevel>3)
                  attr="warning";
               else if (client.logLevel>1)
                  attr="error";
               else
                  attr="quiet";
            
               // The capture input format depends on the OS: dshow by default, avfoundation on
               // macOS, v4l2 on Linux.
               if (client.isMac())
                  devicetype="avfoundation";
               else if (SipCore.isLinux())
                  devicetype="v4l2";
            
               // Screen recording (mode 4) uses a fixed source per OS; off Windows and macOS it
               // also switches the input format to x11grab.
               if (client.videoRecordMode==4)
               {
                  if (SipCore.isWindows())
                     devicename="screen-capture-recorder";
                  else if (client.isMac())
                     devicename="0";
                  else
                  {
                     devicetype="x11grab";
                     devicename=":0.0+100,200";
                  }
               }
               else
               {
                  // With no device name or "default", and no file input, a device is picked: the
                  // first listed device on Windows, "default" on macOS, /dev/video0 elsewhere.
                  if ((devicename.length()<=0 || devicename.equalsIgnoreCase("default")) && client.videoFileInput<=0)
                  {
                     if (SipCore.isWindows())
                     {
                        String s=client.getVideoDeviceList();
                        s=client.firstToken(s,"\r\n",false).trim();
                        if (s.length()>0) devicename=s;
                        // If Windows lists no device either, the device part becomes the vfwcap
                        // input 0 instead.
                        if (devicename.length()<=0 || devicename.equalsIgnoreCase("default"))
                           des="-f vfwcap -i 0";
                     }
                     else if (client.isMac())
                        devicename="default";
                     else
                        deviceinput="-i /dev/video0"; 
                  }
               }            
            
               String path=client.getFfmpegPath(true);
               // Order matters: VCODECPARAMS is replaced before VCODEC, which is its prefix, and
               // VHEIGHSTR before VHEIGH; VDEVICEALL is filled first because the text put in
               // brings VDEVICETYPE, VDEVICEINPUT and VDEVICENAME that later steps fill, and hei
               // may bring in VHEIGH for the step after it.
               cmd=cmd.replace("FFMPEGPATH",path).replace("VGENERAL",general).replace("VDEVICEALL",des).replace("VCODECPARAMS",x264).replace("VPROCESSING",process).replace("VSDP",sdp).replace("VRTP",rtp).replace("VDEVICETYPE",devicetype).replace("VDEVICEINPUT",deviceinput).replace("VDEVICENAME",devicename).replace("VCODECPARAMS",x264).replace("VTARGETIP",targetip).replace("VTARGETPORT",SipCore.intToStr(targetport)).replace("VCODEC",codec).replace("VPAYLOAD",SipCore.intToStr(payload)).replace("H264_PROFILE",profile).replace("H264_PIXELFORMAT",pixfmt2).replace("H264_LEVEL",level).replace("H264_EXTRA",extra).replace("VFPS",SipCore.intToStr(fps)).replace("VCRF",SipCore.intToStr(cconst)).replace("VQSCALE",SipCore.intToStr(qscale)).replace("VBANDWIDTH",SipCore.intToStr(bandwidth)).replace("VBUFFSIZE",SipCore.intToStr(bandwidth*2)).replace("VWIDTH",SipCore.intToStr(w)).replace("VHEIGHSTR",hei).replace("VHEIGH",SipCore.intToStr(h)).replace("LOGLEVEL",attr);

               client.log(5,"EVENT,ffmpgeg video cmd: "+cmd); 

               // Endpoint id for the notification, -1 when there is no video endpoint.
               int ss=-1;
               if (client.videoEndpoint!=null)
               {
                  ss=client.videoEndpoint.id;
                  client.log(5,"EVENT,video endpoint is "+SipCore.intToStr(ss)+" "+client.videoEndpoint.name);
               }
               else client.log(5,"EVENT,video endpoint is null");

               // Builds the VIDEO,START notification as a fixed sequence of comma-terminated
               // fields, so listeners read them by position.
               String aa="VIDEO,START,";
               int bbb=client.videoRecordMode;
               // Any record mode other than 3 or 4 is reported as 3.
               if (bbb!=3 && bbb!=4) bbb=3;
               aa+=SipCore.intToStr(bbb)+",";
               aa+=SipCore.intToStr(ss)+",";
               aa+=client.videoSessionId+",";
               aa+=targetip+",";
               aa+=SipCore.intToStr(targetport)+",";
               aa+=client.getCodecName(codecto)+",";
               aa+=SipCore.intToStr(payloadType)+",";
               aa+=SipCore.intToStr(bw)+",";
               aa+=SipCore.intToStr(bandwidth)+",";               
               // The notification carries both the values used and the raw limits, so a limit of 0
               // shows as "0" next to the ladder value.
               aa+=SipCore.intToStr(client.getBandwidthLimit(client.videoEndpoint,payloadType))+",";            // max bandwidth
               aa+=SipCore.intToStr(fps)+",";
               aa+=SipCore.intToStr(client.getFpsLimit(client.videoEndpoint,payloadType))+",";            // max fps
               aa+=SipCore.intToStr(w)+",";
               aa+=SipCore.intToStr(h)+",";
               aa+=client.getProfileLevelId(client.videoEndpoint,payloadType,false)+",";
               aa+=profile+",";
               aa+=pixfmt2+",";
               aa+=level+",";
               aa+=client.getPacketizationMode(client.videoEndpoint,payloadType)+",";
               String packm=client.getFmtpExtra(client.videoEndpoint,payloadType);
               // The fmtp extra "in-band-parameter-sets=1" is reported as an empty field.
               if (packm.equals("in-band-parameter-sets=1")) packm="";
               aa+=packm+",";
               
               // Endpoint video info, extra info and codec param info are sent only without relay;
               // otherwise three empty fields keep the field positions.
               if (client.videoEndpoint!=null && client.videoRelay<=0)
               {
                  aa+=client.videoEndpoint.videoInfo+",";
                  aa+=client.videoEndpoint.videoInfoExtra+",";               
                  aa+=client.videoEndpoint.codecParams.paramInfo+",";
               }
               else
                  aa+=",,,";
               aa+=devicename+",";
               aa+=encparamstr+",";
               client.sendNotification(aa);

               // With external handling no process is started; the recording flag is still set so
               // stop tasks treat the recording as running.
               if (client.videoHandler==3)
               {
                  client.videoRecording=true;
                  client.log(5,"EVENT,suppressing ffmpgeg recording. handled from external module");                  
               }
               else
               {
                  // The command line is split into an argument array before exec, so quoted device
                  // names stay one argument.
                  String[] cmdlinearray=SipCore.splitCommandLine(cmd);
                  client.ffmpegProcess=Runtime.getRuntime().exec(cmdlinearray);              
                  if (client.ffmpegProcess!=null)
                  {
                     client.videoRecording=true;
                     if (client.logLevel>=5)
                     {
                        client.log(5,"EVENT,ffmpgeg video recording started");                  
                        // Output reader tasks are started only at log level 5 and above, and they
                        // themselves create the client's stdout/stderr readers.
                        new MAsyncTask(client, MATASK_FFMPEG_STDOUT);
                        new MAsyncTask(client, MATASK_FFMPEG_STDERR);
                     }
                  }
                  else if (client.logLevel>=2)
                  {
                     client.log(2,"WARNING,ffmpgeg failed to start video record");                  
                  }
               }
            }
            else if (taskType==MATASK_START_FFPLAY)
            {
               // Same cleanup as for recording, for the ffplay process and its readers.
               if (client.ffplayStdout!=null)
               {
                  try
                  {
                     client.ffplayStdout.close();
                  }
                  catch(Throwable t) {}
                  client.ffplayStdout=null;
               }
               if (client.ffplayStderr!=null)
               {
                  try
                  {
                     client.ffplayStderr.close();
                  }
                  catch(Throwable t) {}
                  client.ffplayStderr=null;
               }
               if (client.ffplayProcess!=null)
               {
                  try
                  {
                     client.ffplayProcess.destroy();
                  }
                  catch(Throwable t) {}
                  client.ffplayProcess=null;
               }
               if (client.videoEndpoint==null && client.logLevel>3) client.log(3, "WARNING,video ep is null on playback");
            
               String cmd="FFPLAYPATH VDEVICEALL -deadline realtime -fflags nobuffer -flags low_delay -flags2 fast -rtbufsize 1000k -max_delay 60 -bufsize 0 -framedrop -fflags discardcorrupt -avioflags direct -probesize 32 -sync ext -analyzeduration 0 -noinfbuf -hide_banner -window_title MVoIP -an -preset ultrafast -tune zerolatency";
            
               String devicetype="dshow";
               String deviceinput="-i video=\"VDEVICENAME\"";
               String devicename=client.videoDeviceName;
               String path="";
               String targetip=client.videoTargetIp;
               // Playback defaults to the configured receive port, not the send port used for
               // recording.
               int targetport=client.videoReceivePort;
               // With external handling, no relay and RTP input (mode not 2), the address comes
               // from the endpoint's receive address, and the endpoint's own receiver is stopped,
               // closed and cleared, with errors ignored.
               if (client.videoHandler==3 && client.videoRelay==0 && client.videoEndpoint!=null && mode!=2)
               {
                  String s=client.videoEndpoint.getReceiveAddress();
                  targetip=client.getHostPart(s);
                  targetport=client.getPortPart(s,targetport);
                  if (client.videoEndpoint.receiver!=null)
                  {
                     try
                     {
                        client.videoEndpoint.stopReceive();
                        client.videoEndpoint.receiver.close();
                        client.videoEndpoint.receiver=null;
                     }
                     catch(Throwable t) {}
                  }
               }
               // Mode 2 previews the local camera with ffplay, picking a device the same way the
               // recording branch does.
               if (mode==2)          // capture from camera
               {
                  cmd="FFPLAYPATH VDEVICEALL -deadline realtime -fflags nobuffer -flags low_delay -flags2 fast -rtbufsize 1000k -max_delay 60 -bufsize 0 -framedrop -fflags discardcorrupt -avioflags direct -probesize 32 -sync ext -analyzeduration 0 -noinfbuf -hide_banner -window_title MVoIP -an -preset ultrafast -tune zerolatency";
                  
                  devicetype="dshow";
                  if (client.isMac())
                     devicetype="avfoundation";
                  else if (SipCore.isLinux())
                     devicetype="v4l2";
                  String des="-f VDEVICETYPE VDEVICEINPUT";
                  if (devicename.length()<=0 || devicename.equalsIgnoreCase("default"))
                  {
                     if (SipCore.isWindows())
                     {
                        String s=client.getVideoDeviceList();
                        s=client.firstToken(s,"\r\n",false).trim();
                        if (s.length()>0) devicename=s;
                        if (devicename.length()<=0 || devicename.equalsIgnoreCase("default"))
                           des="-f vfwcap -i 0";
                     }
                     else if (client.isMac())
                        devicename="default";
                     else
                        deviceinput="-i /dev/video0";                  
                  }
                  // A non-empty custom camera command replaces the built-in one, and its
                  // placeholders are filled the same way.
                  if (client.ffplayCameraCmd.length()>0) cmd=client.ffplayCameraCmd;
            
                  cmd=cmd.replace("VDEVICEALL",des).replace("VDEVICETYPE",devicetype).replace("VDEVICEINPUT",deviceinput).replace("VDEVICENAME",devicename);            
               }
               else                 // receive from RTP
               {
                  // Any other mode plays the incoming RTP stream described by the SDP file in the
                  // data directory.
                  devicename="rtp";
                  String inputfile=client.dataDir+client.fileSeparator+client.videoSdpFile;
                  if (inputfile.length()<2 || !client.fileExists(inputfile))
                  {
                     // If the SDP file is missing, prepareVideo is asked once to create it and the
                     // check is repeated.
                     client.prepareVideo(null, 2, "", "play_selfcamera");
                     inputfile=client.dataDir+client.fileSeparator+client.videoSdpFile;            
                     if (inputfile.length()<2 || !client.fileExists(inputfile))
                     {
                        client.log(5, "WARNING,ffplay failed because no sdp found");
                        // Without an SDP file the task ends at once; requestStop is called here
                        // because this return skips the one at the end of run().
                        requestStop();
                        return;
                     }
                  }
            
                  cmd="FFPLAYPATH -deadline realtime -fflags nobuffer -flags low_delay -flags2 fast -rtbufsize 1000k -max_delay 60 -bufsize 0 -framedrop -fflags discardcorrupt -avioflags direct -probesize 32 -sync ext -analyzeduration 0 -noinfbuf -hide_banner -window_title MVoIP -an -preset ultrafast -tune zerolatency -reorder_queue_size 0 -protocol_whitelist file,rtp,udp -i SDPFILE";
                  // A non-empty custom RTP command replaces the built-in one; SDPFILE is then
                  // filled with the file path.
                  if (client.ffplayRtpCmd.length()>0) cmd=client.ffplayRtpCmd;
                  cmd=cmd.replace("SDPFILE",inputfile);
               }
               
               path=client.getFfmpegPath(false);
               cmd=cmd.replace("FFPLAYPATH",path);
               
               client.log(5,"EVENT,ffplay video cmd: "+cmd); 

               // Receive-side codec values feed only the notification; the ffplay command takes
               // the codec from the SDP.
               int codecId=client.getPayloadType(client.receiveVideoCodec);
               int codeCto=client.getCodecId(client.receiveVideoCodec);
               int bw=client.getVideoQuality(client.videoEndpoint);
               
               // Defaults main, yuv420p and 4.1; for h264 they are replaced from the
               // profile-level-id and the overrides, as in the recording branch.
               String profile="main";
               String pixfmt="yuv420p";
               String level="4.1";
               if (codeCto==-1020)      // h264
               {
                  String aa=client.getProfileLevelId(client.videoEndpoint,codecId,false);
                  if (client.parseProfileLevelId(aa))
                  {
                     profile=client.fmtpProfile;
                     pixfmt=client.fmtpPixelFormat;
                     level=client.fmtpLevel;
                  }
                  if (client.h264ProfileOverride.length()>0) profile=client.h264ProfileOverride;
                  if (client.pixelFormatOverride.length()>0) pixfmt=client.pixelFormatOverride;
                  if (client.h264LevelOverride.length()>0) level=client.h264LevelOverride;
               }            
            
               String encparamstr="";
               if (client.videoEndpoint!=null) encparamstr=client.videoEndpoint.codecParams.getEncoderParams(codecId);
            
               int ss=-1;
               if (client.videoEndpoint!=null) ss=client.videoEndpoint.id;               

               String aa="VIDEO,START,";
               // Play mode is reported as 5 for camera preview and 2 for RTP playback.
               aa+=SipCore.intToStr((mode==2)?5:2)+",";
               aa+=SipCore.intToStr(ss)+",";
               aa+=client.videoSessionId+",";
               aa+=targetip+",";
               aa+=SipCore.intToStr(targetport)+",";
               aa+=client.getCodecName(codeCto)+",";
               aa+=SipCore.intToStr(codecId)+",";
               aa+=SipCore.intToStr(bw)+",";
               // Bandwidth and fps used are left empty, since playback picks neither; only the
               // limits are sent.
               aa+=SipCore.intToStr(client.getBandwidthLimit(client.videoEndpoint,codecId))+",";            // max bandwidth
               aa+=",";            
               aa+=SipCore.intToStr(client.getFpsLimit(client.videoEndpoint,codecId))+",";            // max fps
               aa+=",";            
               aa+=SipCore.intToStr(client.videoWidth)+",";                   
               aa+=SipCore.intToStr(client.videoHeight)+",";                   
               aa+=client.getProfileLevelId(client.videoEndpoint,codecId,false)+",";
               aa+=profile+",";
               aa+=pixfmt+",";
               aa+=level+",";
               aa+=client.getPacketizationMode(client.videoEndpoint,codecId)+",";
               String packm=client.getFmtpExtra(client.videoEndpoint,codecId);
               if (packm.equals("in-band-parameter-sets=1")) packm="";
               aa+=packm+",";
               if (client.videoEndpoint!=null && client.videoRelay<=0)
               {
                  aa+=client.videoEndpoint.videoInfo+",";
                  aa+=client.videoEndpoint.videoInfoExtra+",";               
                  aa+=client.videoEndpoint.codecParams.paramInfo+",";
               }
               else
                  aa+=",,,";
               aa+=devicename+",";
               aa+=encparamstr+",";
               // Camera preview sends no START notification; only RTP playback does.
               if (mode!=2) client.sendNotification(aa);

               // As with recording, external handling only sets the playing flag and starts no
               // process.
               if (client.videoHandler==3)
               {
                  client.videoPlaying=true;
                  client.log(5,"EVENT,suppressing ffplay playback. handled from external module");                  
               }
               else
               {
                  String[] cmdlinearray=SipCore.splitCommandLine(cmd);
                  client.ffplayProcess=Runtime.getRuntime().exec(cmdlinearray);       
               
                  if (client.ffplayProcess!=null)
                  {
                     client.videoPlaying=true;
                     if (client.logLevel>=5)
                     {
                        client.log(5,"EVENT,ffplay video playback started");                  
                        new MAsyncTask(client, MATASK_FFPLAY_STDOUT);
                        new MAsyncTask(client, MATASK_FFPLAY_STDERR);
                     }
                  }
                  else if (client.logLevel>=2)
                  {
                     client.log(2,"WARNING,ffplay failed to start video record");                  
                  }            
               }
            }
            else if (taskType==MATASK_STOP_FFMPEG)
            {               
               // For stop tasks, mode holds the endpoint id reported in the notification.
               int ss=mode;
               
               // The quit flag starts out false and turns true only once "q" is written; the
               // second-pass stop task reads it to decide how long to wait.
               client.ffmpegQuitSent=false;
               client.videoRecording=false;

               String aa="VIDEO,STOP,";
               int bbb=client.videoRecordMode;
               // As in the start notification, any record mode other than 3 or 4 is reported as 3.
               if (bbb!=3 && bbb!=4) bbb=3;
               aa+=SipCore.intToStr(bbb)+",";
               aa+=SipCore.intToStr(ss)+",";
               aa+=client.videoSessionId+",";
               client.sendNotification(aa);

               if (client.videoHandler==3)
               {
                  if (client.logLevel>=5) client.log(5,"EVENT,video recording stop");                  
               }
               else
               {               
                  if (client.logLevel>=5 && client.ffmpegProcess!=null)
                     client.log(5,"EVENT,ffmpgeg video recording stop");

                  // Code 34 starts the second-pass stop task at once; it runs alongside this one
                  // and ends a process that did not exit.
                  new MAsyncTask(client, 34);
               
                  BufferedWriter wrt=null;
                  // The process is taken into a local so the client field can be cleared while
                  // this task still finishes it off.
                  Process pp=client.ffmpegProcess;
                  if (pp!=null)
                  {
                     try
                     {
                        wrt = new BufferedWriter(new OutputStreamWriter(pp.getOutputStream()));
                        // Writes "q", then the characters with codes 27 and 3, to ffmpeg's
                        // standard input, flushing each; errors are ignored because the process
                        // may already be gone.
                        wrt.write("q");
                        client.ffmpegQuitSent=true;
                        wrt.flush();
                        wrt.write(27);
                        wrt.flush();
                        wrt.write(3);
                        wrt.flush();
                        wrt.close();
                     }
                     catch(Throwable t) {}                  
                  }
            
                  // Each reader is taken and its field nulled before closing, which also ends the
                  // reader task's loop at its next check.
                  BufferedReader rrd=client.ffmpegStdout;
                  client.ffmpegStdout=null;            
                  if (rrd!=null)
                  {
                     try
                     {
                        rrd.close();
                     }
                     catch(Throwable t) {}
                  }
            
                  BufferedReader rrd2=client.ffmpegStderr;
                  client.ffmpegStderr=null;            
                  if (rrd2!=null)
                  {
                     try
                     {
                        rrd2.close();
                     }
                     catch(Throwable t) {}                  
                  }
            
                  client.ffmpegProcess=null;
            
                  if (pp!=null)
                  {
                     try
                     {
                        // After a quit request ffmpeg gets up to 4 s to exit before destroy() is
                        // called; without one it is destroyed at once.
                        if (client.ffmpegQuitSent) sleepWithTimeout(4000);
                        pp.destroy();
                     }
                     catch(Throwable t) {}
                  }              
               }
            }
            else if (taskType==MATASK_STOP_FFMPEG2)
            {
               // Second pass: notes which process and readers are current, waits 1 s (3 s if quit
               // was sent), then ends only those that are still the current ones.
               if (client.logLevel>=5 && client.ffmpegProcess!=null) client.log(5,"EVENT,ffmpgeg video recording stop2");

               // After the waits, a field is taken only if it still holds the object seen here.
               Process pp0=client.ffmpegProcess;
               BufferedReader rrd0=client.ffmpegStdout;
               BufferedReader rrd20=client.ffmpegStderr;

               sleepWithTimeout(1000);
            
               if (client.ffmpegQuitSent) sleepWithTimeout(2000);
                  
               BufferedReader rrd=client.ffmpegStdout;
               // If a new recording has replaced the reader in the meantime, the new one is left
               // open and not cleared.
               if (rrd==rrd0) client.ffmpegStdout=null; else rrd=null;
               BufferedReader rrd2=client.ffmpegStderr;
               if (rrd2==rrd20) client.ffmpegStderr=null; else rrd2=null;
               
               Process pp=client.ffmpegProcess;
               if (pp==pp0) client.ffmpegProcess=null; else pp=null;
               
               if (rrd!=null)
               {
                  try
                  {
                     rrd.close();
                  }
                  catch(Throwable t) {}
               }
               if (rrd2!=null)
               {
                  try
                  {
                     rrd2.close();
                  }
                  catch(Throwable t) {}
               }
               if (pp!=null)
               {
                  try
                  {
                     // Another 2 s grace for a process that was asked to quit, then destroy().
                     if (client.ffmpegQuitSent) sleepWithTimeout(2000);
                     pp.destroy();
                  }
                  catch(Throwable t) {}
               }                  
                              
               try
               {
                  // destroy() terminates the process on Windows, and only the ffmpeg this pass
                  // saw at its start is ended.
                  if (SipCore.isWindows() && pp0!=null)    // force kill the leftover process on Windows
                     pp0.destroy();
               }
               catch(Throwable t) {}
            }
            else if (taskType==MATASK_STOP_FFPLAY)
            {
               // Same stop sequence as for ffmpeg, for the ffplay process; play modes other than 2
               // and 5 are reported as 2.
               client.ffplayQuitSent=false;
               client.videoPlaying=false;
               
               String aa="VIDEO,STOP,";
               int bbb=client.videoPlayMode;
               if (bbb!=2 && bbb!=5) bbb=2;
               aa+=SipCore.intToStr(bbb)+",";
               aa+=SipCore.intToStr(mode)+",";
               aa+=client.videoSessionId+",";
               client.sendNotification(aa);

               if (client.videoHandler==3)
               {
                  if (client.logLevel>=5) client.log(5,"EVENT,video play stop");                  
               }
               else
               {            
                  if (client.logLevel>=5 && client.ffplayProcess!=null)
                     client.log(5,"EVENT,ffplay video play stop");

                  // Code 36 starts the ffplay second-pass stop task.
                  new MAsyncTask(client, 36);
               
                  BufferedWriter wrt=null;
                  Process pp=client.ffplayProcess;
                  if (pp!=null)
                  {
                     try
                     {
                        wrt = new BufferedWriter(new OutputStreamWriter(pp.getOutputStream()));
                        // Same quit sequence as for ffmpeg, written to ffplay's standard input.
                        wrt.write("q");
                        client.ffplayQuitSent=true;
                        wrt.flush();
                        wrt.write(27);
                        wrt.flush();
                        wrt.write(3);
                        wrt.flush();
                        wrt.close();
                     }
                     catch(Throwable t) {}                  
                  }
            
                  BufferedReader rrd=client.ffplayStdout;
                  client.ffplayStdout=null;            
                  if (rrd!=null)
                  {
                     try
                     {
                        rrd.close();
                     }
                     catch(Throwable t) {}
                  }
            
                  BufferedReader rrd2=client.ffplayStderr;
                  client.ffplayStderr=null;            
                  if (rrd2!=null)
                  {
                     try
                     {
                        rrd2.close();
                     }
                     catch(Throwable t) {}                  
                  }
            
                  client.ffplayProcess=null;
            
                  if (pp!=null)
                  {
                     try
                     {
                        // Up to 4 s for ffplay to exit after the quit request before destroy().
                        if (client.ffplayQuitSent) sleepWithTimeout(4000);
                        pp.destroy();
                     }
                     catch(Throwable t) {}
                  }                              
               }
            }
            else if (taskType==MATASK_STOP_FFPLAY2)
            {
               // Second pass for ffplay: same snapshot, wait and compare steps as the ffmpeg
               // second pass.
               if (client.logLevel>=5 && client.ffplayProcess!=null) client.log(5,"EVENT,ffplay video play stop2");

               // After the waits, a field is taken only if it still holds the object seen here.
               Process pp0=client.ffplayProcess;
               BufferedReader rrd0=client.ffplayStdout;
               BufferedReader rrd20=client.ffplayStderr;

               sleepWithTimeout(1000);
            
               if (client.ffplayQuitSent) sleepWithTimeout(2000);
               
               Process pp=client.ffplayProcess;

               BufferedReader rrd=client.ffplayStdout;
               BufferedReader rrd2=client.ffplayStderr;
            
               // Fields are cleared only when they still hold the snapshot; a newer process or
               // reader is left alone.
               if (pp==pp0) client.ffplayProcess=null; else pp=null;
               if (rrd==rrd0) client.ffplayStdout=null; else rrd=null;
               if (rrd2==rrd20) client.ffplayStderr=null; else rrd2=null;
               
               if (rrd!=null)
               {
                  try
                  {
                     rrd.close();
                  }
                  catch(Throwable t) {}
               }
               if (rrd2!=null)
               {
                  try
                  {
                     rrd2.close();
                  }
                  catch(Throwable t) {}
               }
               if (pp!=null)
               {
                  try
                  {
                     if (client.ffplayQuitSent) sleepWithTimeout(2000);
                     pp.destroy();
                  }
                  catch(Throwable t) {}
               }                  
              
               try
               {
                  // destroy() terminates the process on Windows, and only the ffplay this pass
                  // saw at its start is ended.
                  if (SipCore.isWindows() && pp0!=null)    // force kill the leftover process on Windows
                     pp0.destroy();
               }
               catch(Throwable t) {}              
            }
            else if (taskType==MATASK_FFMPEG_STDOUT)
            {
               // Copies ffmpeg's stdout into the log line by line; it runs only at log level 5 and
               // up while a process exists, and creates the reader field that the stop tasks later
               // close.
               if (client.ffmpegProcess!=null && client.logLevel>=5)
               {
                  client.log(5,"EVENT,ffmpgeg video start reading stdout");
            
                  client.ffmpegStdout=new BufferedReader(new InputStreamReader(client.ffmpegProcess.getInputStream()));
           
                  String sl="";
                  // The loop stops on end of stream, a stop request, client shutdown, or when a
                  // stop task has nulled the reader or the process field.
                  while(client.ffmpegStdout!=null && client.ffmpegProcess!=null && !stopRequested && !client.shuttingDown && isAlive())
                  {
                     sl=client.ffmpegStdout.readLine();
                     if (sl==null) break;
                     client.log(5,"EVENT,ffmpeg: "+sl);
                  }                     
            
                  // The reader is closed and cleared here only if no stop task has already taken
                  // it.
                  if (client.ffmpegStdout!=null)
                  {
                     client.ffmpegStdout.close();
                     client.ffmpegStdout=null;
                  }
               }
            }
            else if (taskType==MATASK_FFMPEG_STDERR)
            {
               // Same as the stdout reader, for ffmpeg's error stream, where ffmpeg writes most of
               // its messages.
               if (client.ffmpegProcess!=null && client.logLevel>=5)
               {
                  client.log(5,"EVENT,ffmpgeg video start reading stde");
            
                  client.ffmpegStderr=new BufferedReader(new InputStreamReader(client.ffmpegProcess.getErrorStream()));
           
                  String sl="";
                  while(client.ffmpegStderr!=null && client.ffmpegProcess!=null && !stopRequested && !client.shuttingDown && isAlive())
                  {
                     sl=client.ffmpegStderr.readLine();
                     if (sl==null) break;
                     client.log(5,"EVENT,ffmpeg: "+sl);
                  }                     
            
                  if (client.ffmpegStderr!=null)
                  {
                     client.ffmpegStderr.close();
                     client.ffmpegStderr=null;
                  }
               }
            }
            else if (taskType==MATASK_FFPLAY_STDOUT)
            {
               // Same as the ffmpeg readers, for ffplay's stdout.
               if (client.ffplayProcess!=null && client.logLevel>=5)
               {
                  client.log(5,"EVENT,ffplay video start reading stdout");
            
                  client.ffplayStdout=new BufferedReader(new InputStreamReader(client.ffplayProcess.getInputStream()));
           
                  String sl="";
                  while(client.ffplayStdout!=null && client.ffplayProcess!=null && !stopRequested && !client.shuttingDown && isAlive())
                  {
                     sl=client.ffplayStdout.readLine();
                     if (sl==null) break;
                     client.log(5,"EVENT,ffplay: "+sl);
                  }                     
            
                  if (client.ffplayStdout!=null)
                  {
                     client.ffplayStdout.close();
                     client.ffplayStdout=null;
                  }
               }
            }
            else if (taskType==MATASK_FFPLAY_STDERR)
            {
               // Same as the ffmpeg readers, for ffplay's error stream.
               if (client.ffplayProcess!=null && client.logLevel>=5)
               {
                  client.log(5,"EVENT,ffplay video start reading stde");
            
                  client.ffplayStderr=new BufferedReader(new InputStreamReader(client.ffplayProcess.getErrorStream()));
           
                  String sl="";
                  while(client.ffplayStderr!=null && client.ffplayProcess!=null && !stopRequested && !client.shuttingDown && isAlive())
                  {
                     sl=client.ffplayStderr.readLine();
                     if (sl==null) break;
                     client.log(5,"EVENT,ffplay: "+sl);
                  }                     
            
                  if (client.ffplayStderr!=null)
                  {
                     client.ffplayStderr.close();
                     client.ffplayStderr=null;
                  }
               }
            }
            else if (taskType==MATASK_GETVIDEODEVICES)
            {
               client.refreshVideoDevices();
            }
            else if (taskType==MATASK_CHCECKFFMPEGBIN)
            {
               // A mode above 1 looks up the path with the flag the ffplay start uses; 0 and 1 use
               // the flag the ffmpeg start uses.
               if (mode>1)
                  client.getFfmpegPath(false);
               else
                  client.getFfmpegPath(true);  
            }
            else if (taskType==MATASK_TEST)
            {
               // Test run: places ten calls 300 ms apart, waits 12 s, then calls hangup(-2) three
               // times 100 ms apart.
               for(int i=0;i<10;i++)
               {
                  client.log(3, "EVENT, starting call "+SipCore.intToStr(i));
                  client.db.makeCall(-1,"testivr3");
                  Thread.sleep(300);
               }
               
               Thread.sleep(12000);

               for(int i=0;i<3;i++)
               {
                  client.db.hangup(-2);
                  Thread.sleep(100);
               }
            }
            else if (taskType==MATASK_MAINLOGICPREINIT)
            {
               // Runs the main logic's pre-initialization on this thread when a main logic exists.
               if (client.mainLogic!=null) client.mainLogic.preInit();
            }
         // Finish log with elapsed time and result; like the start log it leaves request out for
         // text file writes.
         if (client!=null && client.logLevel>=5)
         {
            if (taskType==MATASK_WRITETEXTFILE)
               client.log(5,"EVENT,async task "+taskName(taskType)+" finished in "+SipCore.longToStr(SipCore.now()-kezd)+" msec with "+SipCore.intToStr(result)+" ("+SipCore.boolToStr(incoming)+"/"+SipCore.intToStr(mode)+"/"+tag+")");
            else
               client.log(5,"EVENT,async task "+taskName(taskType)+" finished in "+SipCore.longToStr(SipCore.now()-kezd)+" msec with "+SipCore.intToStr(result)+" ("+SipCore.boolToStr(incoming)+"/"+SipCore.intToStr(mode)+"/"+request+"/"+tag+")");
         }
			}
			catch(Throwable tt)
         {
            // Any failure in a task branch is logged at level 2 when the client is still set, and
            // run() then falls through to requestStop.
            if (client!=null) client.logError(2,"MAsyncTask",tt);            
         }
         // Runs after success or a caught failure alike, so running is cleared and waiters are
         // woken in both cases.
         requestStop();      
      }
      catch(Throwable t) {}
   }

   /**
    * Sorts each name of the comma-separated contact list into existingContacts or missingContacts,
    * depending on whether the API answer contains that name followed by a colon.
    */
   private void processContactListAnswer(String sm)
   {
       try
       {
           // contacts found in the answer go to the existing list, the others to the missing list
           String e=","+sm+",";
           // Both strings are wrapped in commas so that names can be matched as whole ",name"
           // tokens.
           String find=","+client.contactList+",";
           String sor=find;
           // Takes one token per pass and stops when no more than one character is left or after
           // 5000 passes; empty tokens are skipped.
           for (int k=0;k<5000;k++)
           {
              String egys=client.firstToken(sor,",",false);
              sor=client.removeFirstToken(sor,",",false);
              if (egys.length()>0)
              {
                  // For example, the answer "bob:1,amy:0" gives ",bob:1,amy:0,"; with the list
                  // "bob,carl", bob goes to existing and carl to missing.
                  if (e.contains(","+egys+":"))
                  {
                     if (!client.existingContacts.contains(","+egys+",")) 
                     {
                        // The lists start with a comma and each entry ends with one (",bob,"), so
                        // the duplicate check ",name," matches whole names only.
                        if (client.existingContacts.length()<=0) client.existingContacts=",";
                        client.existingContacts=client.existingContacts+egys+",";
                     }
                  }
                  else
                  {
                     if (!client.missingContacts.contains(","+egys+",")) 
                     {
                        if (client.missingContacts.length()<=0) client.missingContacts=",";
                        client.missingContacts=client.missingContacts+egys+",";
                     }
                  }                  
              }
              if (sor.length()<2) break;
           }           
       }
       catch (Throwable t)
       {
           client.logWarning(3, "HandleContactlistExistAnswera", t);
       }
       try
       {
           // With the contact check enabled and a check list longer than one character, the main
           // logic gets event 27 once the lists are updated; a failure in the sorting step does
           // not prevent this.
           if (client.contactCheckEnabled && client.contactCheckList.length()>1)
           {
               if (client.mainLogic!=null) client.mainLogic.notifyEvent(27, null,-1,"","");               
           }
       }
       catch (Throwable t)
       {
           client.logWarning(3, "HandleContactlistExistAnswerb", t);
       }

   }   
   
   /**
    * Sets the static fullStopRequested flag before stopping, removes video and push notification
    * settings, then stops the phone with the shared stop options if one exists.
    */
   private void fullStopSipStack()
   {
       try
       {
          SipCore.fullStopRequested=true;
          sipStack.RemoveVideo();
          sipStack.SetPushNotifications(0, "", "", "");
          // Without a phone object there is nothing more to stop; the flag and the cleared
          // settings stay as they are.
          if (sipStack.phone==null) return;
          sipStack.phone.apiStop(SipCore.stopOptions);
       }
       catch (Throwable t)
       {
           client.logError(2, "SIPStack FullStop", t);
       }     
   }
   
   /**
    * Same as the full stop but without the static flag and the push notification reset.
    */
   private void stopSipStack()
   { 
       try
       {
          sipStack.RemoveVideo();
          if (sipStack.phone==null) return;
          sipStack.phone.apiStop(SipCore.stopOptions);
       }
       catch (Throwable t)
       {
           client.logError(2, "SIPStack Stop", t);
       }
   }

   /**
    * Not wrapped in try, so a failure here goes to run()'s catch, which logs it at level 2 under
    * "MAsyncTask".
    */
   private void exitSipStack()
   {
       sipStack.RemoveVideo();
       if (sipStack.phone==null) return;
       sipStack.phone.exit();
       // common is cleared only after exit() returns; a missing phone returns before that and
       // leaves it set.
       sipStack.common=null;
   }

   /**
    * Same steps as exitSipStack but calls exitEx() on the phone.
    */
   private void exitSipStackEx()
   {
       sipStack.RemoveVideo();
       if (sipStack.phone==null) return;
       sipStack.phone.exitEx();
       sipStack.common=null;
   }   

}
