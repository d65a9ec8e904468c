/*
 * Consumes one-shot request flags on a periodic tick: other code sets a flag or queue entry on
 * PhoneApi or its SipCore, and processTimerTick clears it before running the matching action, so
 * each request is served once per setting. A tick walks a fixed order: stack start or interval
 * restart, the after-start sequence, pause, ring start/stop, reinvites, delayed register,
 * voicemail checks, quality sampling, statistics logging, queued async work, the pending call
 * queue, video switching, start/stop commands, voicemail notices, and finally timed recovery steps
 * that run only when nothing earlier did work. Most state is shared with core and callManager, so
 * both must be set before ticks do anything. The step counter and setStage record progress, so a
 * caught exception is logged with the step it happened in.
 */
package com.lanmelio.mizudroid.sipstack;

import android.media.AudioManager;
import android.media.Ringtone;
import android.media.ToneGenerator;
import android.os.Vibrator;
import java.util.Iterator;
import java.util.List;

public final class PhoneApi {

  PhoneController controller = null;
  boolean started = false;
  public boolean active = false;
  public String server = "";
  public String label = "";
  String password = "";
  String displayName = "";
  public String authUserName = "";
  String authName = "";
  public String phoneNumber = "";
  public String contact = "";
  public String defaultTarget = "";
  public int lineCount = 0;
  public String proxy = "";
  public String domain = "";
  public String realm = "";
  public String transportName = "";
  public long startTime = 0L;
  int retryCount = 0;
  public SipCore core = null;
  boolean connected = false;
  public long logResetTime = 0L;
  boolean logOpen = false;
  public int defaultLine = 1;
  String lastCodec = "";
  boolean audioOpenRequested = false;
  boolean apiStarted = false;
  boolean autoRegister = false;
  public boolean autoDial = false;
  boolean soundQueued = false;
  boolean echoCancel = false;
  /**
   * This field and the eight after it hold the arguments that are replayed into playSound on the
   * tick after echoCancel is set.
   */
  int lastLocalPort = 1;
  String sharePath = "";
  int lastCode = 0;
  boolean gCanvasMode = false;
  boolean mediaUpdateFlag = false;
  boolean mediaUpdateFlag2 = false;
  int lastLocalFileLength = -1;
  String lastTechCode = "";
  boolean lastLocalPortEx = false;
  public String statusText = "";
  boolean audioDeviceRequested = false;
  /**
   * Queue of EndpointInfo entries guarded by locking the list itself; the tick reads remotePort as
   * the local port, localPort as the code, and parses label and code as numbers.
   */
  public List pendingCalls = null;
  /**
   * -9 means no event; the tick forwards any value above -5 to switchVideoNow and then resets it
   * to -9.
   */
  int lastEvent = -9;
  public boolean pendingPause = false;
  public long lastActivity2 = 0L;
  public int apiCallCount = 0;
  boolean checkPending = false;
  public String version = "";
  public String userAgent = "";
  public String lastRegisterError = "";
  public String lastCallId = "";
  public boolean apiReady = false;
  public boolean natKeepAlivePending = false;
  public int audioSource = 0;
  public boolean autoAnswer = false;
  public boolean autoStart = false;
  public List messageQueue = null;
  public CallManager callManager = null;
  MediaHandler mediaHandler = null;
  int ringCount = 0;
  static String commandLine = "";
  static String startArgs = "";
  boolean alertEnabled = false;
  boolean hungUp = false;
  boolean apiStarted2 = false;
  public String logFile = "";
  int failureCount = 0;
  boolean ringtoneRequested = false;
  boolean pendingReinvite = false;
  CallSession activeCall = null;
  long lastCheck = 0L;
  long lastAutoCallTime = 0L;
  static ToneGenerator toneGenerator = null;
  Ringtone ringtone = null;
  Vibrator vibrator = null;
  int moduleStatus = 0;
  public Gateway gateway = null;
  String lastNumbers = "";
  /**
   * Used as the time of the last getVadStats sample; 0 forces a sample on the next speaking tick.
   */
  long lastAuthTime = 0L;
  /**
   * These four fields are put back to their initial values once a quality check is enabled and the
   * call is no longer speaking.
   */
  long expiresAt = 0L;
  long nonceTime = 0L;
  int ringMode = 1;
  long lastSeq = -1L;
  /**
   * Latch that makes the first-tick log line appear once.
   */
  boolean closed = false;
  /**
   * Time the voicemail notice was last shown, used to limit it to once per hour.
   */
  long lastMessageTime = 0L;
  public int stage = 0;
  public long stageTime = 0L;

  // Periodic timer tick: handles pending start-up steps, ringing, reinvites,
  // statistics logging and queued call commands. Returns true if any work was done.
  final boolean processTimerTick()
  {
  // Progress marker written before each section so the outer catch can report where the tick
  // failed.
  int step=0;
  // Result of the tick; true once any section did work, which also suppresses the recovery steps
  // near the end.
  boolean delayed = false;
	try
	{
        step=1;
        setStage(101);
        if (core==null) return delayed;
        step=2;
        // A core that is not ready ends the tick through exitEx and none of the later sections
        // run.
        if(!core.isReady())
        {
          exitEx();
          return delayed;
        }
	    if(!closed)  { closed=true; log(5, "EVENT, first tick "+(audioOpenRequested?"yes":"no")); }

        step=3;
        // An explicit start request wins; the interval restart is only checked when no start
        // request is pending.
        if(apiStarted)
        {
            step=4;
            apiStarted=false;
            setStage(109);
            initAndStart(10);
            delayed = true;
        }
        else
        if(core.registerInterval>2 && SipCore.now()-core.lastRegisterTime>=core.registerInterval*1000) {
            step=5;
            apiStarted=false;
            setStage(113);
            initAndStart(11);
            delayed = true;
        }

        step=6;
		if(autoRegister)
		{
            step=7;
            autoRegister=false;
            setStage(1091);
            // sip stack started: run the after-start steps; stops early once the module reaches status 6
            stackStarted:
            {
                try
                {
                    log(5,"EVENT,on sip stack started");
                    // Raises the module status to at least 4 and never lowers it.
                    if(moduleStatus<4) moduleStatus=4;
                    if(this.audioSource==1)
                    {
                        if (!core.stopping && core.registerInterval>0 && core.delayCount<=0){
                            // Moves the register state from 1 to 2 before connecting, so the
                            // delayed register further down sees it as done and does not connect a
                            // second time.
                            this.audioSource=2;
                            core.registerState = this.audioSource;
                            log(5,"EVENT,afterstart register");
                            connect();
                            if (moduleStatus>=6) break stackStarted;
                            if (autoAnswer) core.delay(1000);
                            else if(core.stackLevel<2 && (autoAnswer || (core.stackLevel>3 && !checkPending))) core.delay(50);
                            else SipCore.sleep(1);
                        }
                    }
                    if(natKeepAlivePending && callManager!=null && !core.stopping)
                    {
                        natKeepAlivePending = false;
                        log(5,"EVENT,afterstart natkeepalive b");
                        sendNatKeepAlive("");
                        if (moduleStatus>=6) break stackStarted;
                        if (this.audioSource>0 || (autoAnswer || apiReady) || core.stackLevel>1) core.delay(250);
                        else SipCore.sleep(1);
                    }

                    if(this.apiReady && callManager!=null && !core.stopping)
                    {
                        this.apiReady=false;
                        log(5,"EVENT,afterstart capabilityrequest");
                        requestCapabilities("","");
                        if (moduleStatus>=6) break stackStarted;
                        SipCore.sleep(10);
                    }

                    // checkPending latches the voicemail check so it runs once; the same latch
                    // guards the second check further down.
                    if(callManager!=null && core.stackLevel>3 && !checkPending && !core.stopping && !SipCore.isSuspended() && core.delayCount<=0)
                    {
                        checkPending=true;
                        log(5,"EVENT,afterstart voicemailcheck");
                        checkVoicemail(-1);
                        if (moduleStatus>=6) break stackStarted;
                        SipCore.sleep(10);
                    }
                    if(callManager!=null && this.autoAnswer && core.delayCount<=0 && (callManager==null || !callManager.isBusy()))
                    {
                        this.autoAnswer=false;
                        log(5,"EVENT,afterstart autocall");
                        this.log(3,"EVENT,start auto call");
                        try
                        {
                          // Guards against a second auto call within one second; a negative
                          // difference, as after a clock change, is treated as long ago. Example:
                          // a call 400 ms ago only logs a warning, one 1500 ms ago starts a new
                          // call.
                          if(lastAutoCallTime!=0 && SipCore.now()-lastAutoCallTime<1000 && SipCore.now()-lastAutoCallTime>=0)
                          {
                            if (core.logLevel>=3) this.log(3,"WARNING,Operation already in progress");
                          }
                          else
                          {
                                core.callStartTime=SipCore.now();
                                lastAutoCallTime=SipCore.now();
                                // Setting stopRing means any ring request pending on the next tick
                                // is dropped and the stop branch runs instead.
                                core.stopRing=true;
                                // A default code is filled in only when none is set; it later
                                // reaches stopRingtone as 1000 plus this value.
                                if (core.ringCode<=0) core.ringCode=362;
                                startCall();
                                // Stamped again after startCall so the one-second guard counts
                                // from when the call start finished.
                                lastAutoCallTime=SipCore.now();
                          }
                        }
                        catch (Throwable ex) { core.logException(1, "phone.callorhangup", ex); }
                    }

                    // Marks the after-start sequence as done; the delayed register and both later
                    // voicemail checks wait for this flag.
                    apiStarted2 = true;
                    // BEGIN show info about up
                    if (core.proxyMode>1) setStatus("Proxy Initialized");
                    else
                    {
                        // On Android above API level 30 the status becomes "Ready" only while
                        // callManager is null; otherwise it is left as it was.
                        if (SipCore.isAndroid && SipCore.apiLevel>30)
                        {
                            if (callManager==null && (server.length()<=0 || label.length()<=0 && authUserName.length()<=0
                                    || password.length()<=0 && core.password.length()<=0)) setStatus("Ready");
                            else if (callManager==null) setStatus("Ready");
                        }
                        else setStatus("Initialized");
                    }
                    log(5, "EVENT,sip stack started event finished");
                    // END show info about up
                }
                catch (Throwable ex) { core.logException(1, "phone.SIPStackStarted", ex); }
            }
            delayed = true;
		}

        step=8;
        // Only cleared and logged here; no device is opened in this method.
        if (audioDeviceRequested)
        {
            step=9;
            setStage(116);
            log(5, "EVENT,opening audio device form");
            audioDeviceRequested=false;
        }

        step=10;
        if(pendingPause)
		{
            step=11;
            setStage(121);
            pendingPause=false;

			handlePause();
            delayed = true;
		}

        step=12;
        // While a call is speaking a ring request with ringBeepMode below 2 is not rung; with mode
        // 1 and request 1 it becomes a 150 ms tone on the music stream at volume 90, and in all
        // cases the request is cleared so the ring block below is skipped.
        if (core.ringRequest!=0 && core.ringBeepMode<2 && core.isSpeaking())
        {
            step=13;
            log(5, "EVENT,play beep or nothing for ring while call in speaking state");
            if (core.ringBeepMode==1 && core.ringRequest==1 && !core.isSilent())
            {
                core.beeping=true;
                ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 90);
                toneGenerator.startTone(44, 150);
            }
            core.ringRequest = 0;
        }
        if (core.ringRequest!=0)
		{
            step=14;
            setStage(102);
                // The request and its code are taken and cleared first, so a request is handled at
                // most once even if the ringtone call fails.
                int nRet = core.ringRequest;
                    core.ringRequest = 0;

                    // Rings when there is no block, the block has expired, or the block lies more
                    // than 20 s ahead. Example: now 100000 and block 110000 stays silent; block
                    // 130000 rings because now is below 110000.
                    if(!core.stopRing && (core.ringBlockUntil==0 || SipCore.now()> core.ringBlockUntil || SipCore.now() < core.ringBlockUntil-20000)) // ring only when no ring block is pending
                    {
                        int techcode = core.ringCode;
                        core.ringCode = 0;
                        setStage(103);
                        // The code is offset by 2000 for starting, so a ringCode of 5 is passed as
                        // 2005.
                        controlRingtone(nRet, 2000 + techcode);
                        delayed = true;
                        core.ringBlockUntil = 0;
                    }
                    else
                    {
                        if (core.stopRing) log(5, "EVENT,ignoring start ring because stopring already true "+ SipCore.intStr(core.ringCode));
                        core.ringCode = 0;
                    }
		}
		else
		if (core.stopRing)
		{
            step=15;
            setStage(104);
            core.stopRing = false;
                stopRingtone(1000 + core.ringCode);
                delayed = true;
                core.ringRequest = 0;
                core.ringCode = 0;
		}


        step=16;
        if(pendingReinvite)
        {
            step=17;
            setStage(105);
        	pendingReinvite=false;
            if (callManager!=null && callManager.calls!=null) {
                step=18;
                setStage(106);
                for (CallSession cb : (List<CallSession>) callManager.calls) {

                    // Only calls in states 7 to 16 are reinvited; when activeCall is set, only
                    // that call is, and its reinvite counter is reset.
                    if (cb != null && cb.state >= 7 && cb.state<17) {
                        if (activeCall==null || cb==activeCall)
                        {
                            cb.sendReinvite(true, false);
                            cb.reinviteCount = 0;
                            delayed = true;
                        }
                    }
                }
            }
            // The reinvite target is kept while a specific call is active and cleared otherwise.
            if (activeCall==null) core.reinviteTarget=0;
        }

        step=19;
        // Catches a register that the after-start sequence skipped, for example because delayCount
        // was still above zero, once callManager is not in state 2.
        if(this.audioSource==1 && apiStarted2 && callManager!=null && callManager.state!=2 && !core.stopping)
        {
        	  this.audioSource=2;
              core.registerState = this.audioSource;
        	  log(5,"EVENT,afterstart delayed register");
  			  connect();
        }

        step=20;

    	// The first check runs once per latch with stackLevel above 3; the second runs on each
    	// explicit request with any stackLevel above 0, even after the latch is set.
    	if (!checkPending && apiStarted2 && callManager!=null && core.stackLevel>3 && !core.stopping && !SipCore.isSuspended())
    	{
    		checkPending=true;
            core.voicemailCheckRequested=false;
    		log(5,"EVENT,voicemailcheck C");
            checkVoicemail(-1);
    	}
    	else
        if(core.voicemailCheckRequested && apiStarted2 && callManager!=null && core.stackLevel>0 && !core.stopping && !SipCore.isSuspended())
        {
        	checkPending=true;
            core.voicemailCheckRequested=false;
        	log(5,"EVENT,voicemailcheck D");
            checkVoicemail(-1);
        }

        // Samples only while speaking; a new sample needs the interval to have passed, or a forced
        // request with qualityCheckLevel above 3. The forced flag is cleared whether or not it was
        // the reason.
        if ((core.qualityCheckInterval>0 && core.qualityCheckLevel>0 && (lastAuthTime==0 || SipCore.now()-lastAuthTime>core.qualityCheckInterval || core.qualityCheckLevel>3 && core.qualityCheckForced)) && core.isSpeaking())
        {
            core.qualityCheckForced=false;

            lastAuthTime = SipCore.now();
            setStage(1071);
            getVadStats(false);
        }
        else if (core.qualityCheckLevel>0 && expiresAt!=0 && !core.isSpeaking())
        {
            expiresAt=0;
            nonceTime = 0;
            ringMode = 1;
            lastSeq = -1;
        }
        setStage(107);

        boolean callQualityMark = false;
        step=21;
        // Every 10 s with debug level above 4 and active calls, logs RTP counters as differences
        // from their base values and then moves the bases up. Example: rtpSent 1500 with base 1000
        // logs "sent: 500" and the base becomes 1500.
        if(core.debugLevel>4 && callManager!=null && (core.lastStatsTime==0 || SipCore.now()-core.lastStatsTime >10000) && callManager.hasActiveCalls(false))
        {
            step=22;
            setStage(108);
            core.lastStatsTime = SipCore.now();

            String s1 = "";
            if (SipCore.isVideoEnabled()) s1=", video sent: "+SipCore.str(core.videoSentPackets)+"/"+SipCore.str(core.videoSentBytes)+", video rec: "+SipCore.str(core.videoReceivedPackets)+"/"+SipCore.str(core.videoReceivedBytes);

            String s2 = ", transport: " + SipCore.intStr(core.getTransport()) + ", idle: " + SipCore.str(core.isIdle()) + ", speaking: " + SipCore.str(core.isSpeaking());
            log(5, "EVENT,rtp recorded: " + SipCore.str(core.rtpRecorded - core.rtpRecordedBase) + ", sent: " + SipCore.str(core.rtpSent - core.rtpSentBase) + ", received: " + SipCore.str(core.rtpReceived - core.rtpReceivedBase) + ", playback: " + SipCore.str(core.rtpPlayed - core.rtpPlayedBase) + s1 + s2 + " (last ~10 second statistics)");

            core.videoReceivedPackets=0;
            core.videoSentPackets=0;
            core.videoReceivedBytes=0;
            core.videoSentBytes=0;

            core.rtpPlayedBase = core.rtpPlayed;
            core.rtpSentBase = core.rtpSent;
            core.rtpReceivedBase = core.rtpReceived;
            core.rtpRecordedBase = core.rtpRecorded;
            callQualityMark = true;
        }
        else if (!connected && core.debugLevel>4 && callManager!=null && (core.lastStatsTime==0 || SipCore.now()-core.lastStatsTime >120000))
        {
            callQualityMark = true;
            core.lastStatsTime = SipCore.now();
        }
        step=23;
        // The device status line is written only when not connected; with active calls it follows
        // the RTP line in the same tick.
        if (callQualityMark && !connected)
        {
            step=24;
            core.refreshStats();
            setStage(16);

            String s1 = "";
            if (core.isIdle()) s1 = "in idle: yes,"; else s1 = "in idle: no,";
            int deviceIdleState = core.getDeviceIdleState();
            // Each tri-state value maps 1 to yes, 0 to no and anything else to unk.
            if(deviceIdleState==1) s1=s1+" devidlex: yes, "; else if(deviceIdleState==0) s1=s1+" devidlex: no, "; else s1=s1+" devidlex: unk, ";
            int interactiveState = core.getInteractiveState();
            if(interactiveState==1) s1=s1+" interactive: yes "; else if(interactiveState==0) s1=s1+" interactive: no "; else s1=s1+" interactive: unk ";
            s1 = s1 + "(" + SipCore.intStr(core.screenState) + "), ";
            if(core.isOnline(false)) s1 = s1 + " isonline: yes, "; else s1 = s1+" isonline: no, ";
            if (core.isRegistered()) s1 = s1 + " registered: yes "; else s1 = s1+" registered: no ";
            s1 = s1 + SipCore.intStr(core.getRegisterStatus()) + ", ";
            if(core.isSpeaking()) s1=s1+" speaking: yes, "; else s1=s1+" speaking: no, ";
            if(core.isCharging()) s1=s1+" charging: yes, "; else s1=s1+" charging: no, ";
            if(core.isWifiEnabled()) s1=s1+" wifienabled: yes, "; else s1=s1+" wifienabled: no, ";

            if(core.wifiLock!=null && core.wifiLock.isHeld()) s1=s1+" wifilock: yes, "; else s1=s1+" wifilock: no, ";
            if(core.backgroundLock!=null && core.backgroundLock.isHeld()) s1=s1+" backgroundlock: yes, "; else s1=s1+" backgroundlock: no, ";
            if(core.cpuLock!=null && core.cpuLock.isHeld()) s1=s1+" cpulock: yes, "; else s1=s1+" cpulock: no, ";
            if(core.proximityLock!=null && core.proximityLock.isHeld()) s1=s1+" proximitylock: yes, "; else s1=s1+" proximitylock: no, ";
            if(core.isAirplaneMode()) s1=s1+" AIRPLANEMODE!, ";
            if(core.getPowerSaveMode()==1) s1=s1+" POWERSAVING!, ";

            Runtime rt = Runtime.getRuntime();
            // Used heap is total minus free memory, converted to megabytes for the log.
            long usedMem = rt.totalMemory() - rt.freeMemory();

            // Reports the CPU sample at the current index together with the average.
            log(5, "EVENT, " + s1 + " mem: " + SipCore.str(SipCore.toMegabytes(usedMem)) + "-0MB, cpu: " + SipCore.str(core.cpuUsage[core.cpuUsageIndex]) + "%, avg: " + SipCore.str(core.getAverageCpu()) + "% ");
        }

        step=27;
        if(lastCodec.length()>0)
        {
            step=28; setStage(110);
            afterStart();
            // The value is copied and cleared before the call, so a value set again during
            // sendNatKeepAlive is kept for the next tick.
            String codecTmp = lastCodec;
        	lastCodec="";

            log(3,"EVENT,async API_NATKeepAlive");
			sendNatKeepAlive(codecTmp);
            delayed = true;
        }

        if(audioOpenRequested)
        {
            step=29; setStage(111);
            audioOpenRequested = false;
            registerAsync();
            delayed = true;
        }

        if(echoCancel)
        {
            step=30; setStage(112);
            echoCancel=false;
            delayed = true;
            // Replays the saved arguments from the fields set alongside echoCancel.
            playSound(lastLocalPort, sharePath, lastCode, gCanvasMode, mediaUpdateFlag, mediaUpdateFlag2, lastLocalFileLength, lastTechCode, lastLocalPortEx);
        }

        if(autoDial)
        {
            step=31; setStage(114);
            autoDial=false;
            applyCredentials();
            delayed = true;
        }

        step=32;
        if(pendingCalls!=null && pendingCalls.size()>0)
		{
			try
			{
                step=300;
                // Producers must add entries under the same lock, or entries could be lost when
                // the list is cleared below.
                synchronized(pendingCalls)
                {
                    step=301; setStage(115);
                    step=302;
                    Iterator iter = pendingCalls.iterator();
                    step=303;
                    while (iter.hasNext())
                    {
                            step=304;
                            EndpointInfo pc = (EndpointInfo) iter.next();
                            step=305;
                            if (pc==null)
                            {
                                step=306;
                                // Null entries are dropped and skipped.
                                iter.remove();
                                continue;
                            }
                            step=307;
                            String address = pc.address;
                            int localPort = pc.remotePort;
                            int code = pc.localPort;
                            int localFileLength = SipCore.toInt(pc.label,-1);
                            int techcode =  SipCore.toInt(pc.code,-1);
                            long tTime =  pc.timestamp;
                            // Marks the entry as consumed, so an entry whose code is -99 or whose
                            // address is empty is skipped by the check below.
                            pc.localPort=-99;
                            pc.address="";

                            if(code!=-99 && address.length()>0) {
                                step = 308;
                                // Two marker addresses select adding or stopping video; any other
                                // address starts a call to it.
                                if (address.equals("_ADDVIDEO_")) {
                                    addVideoNow(localPort, code, techcode);
                                } else if (address.equals("_STOPVIDEO_")) {
                                    stopVideoNow(localPort, techcode);
                                } else {
                                    startCallNow(localPort, address, code, localFileLength, techcode);
                                }
                                delayed = true;
                            }

                            step=310;
                            // Late commands are still run but reported: over 10 s as a warning,
                            // over 30 s as an error. Example: an entry queued 12 s ago logs "12
                            // delay" as a warning.
                            if (SipCore.now()-tTime>10000)
                            {
                                if (SipCore.now()-tTime>30000) {
                                    if (core.debugLevel>1) log(2, "ERROR,exec call command with " +SipCore.str((SipCore.now()-tTime)/1000)+ " delay");
                                }
                                else
                                {
                                    if (core.debugLevel>2) log(3, "WARNING,exec call command with " +SipCore.str((SipCore.now()-tTime)/1000)+ " delay");
                                }
                            }
                    }
                    // All entries are removed after the pass; if clearing fails, or any entry
                    // throws, the whole queue is dropped to null and remaining commands are lost.
                    try { pendingCalls.clear(); }
                    catch(Throwable ex)  {pendingCalls=null;}
                    step=311;
                }
   			}
			catch(Throwable ex) { core.logException(2, "CheckCallQueue (" +SipCore.intStr(step)+")", ex); pendingCalls=null;}
		}


        step=40;
        // Any value above -5 is an event; it is reset to -9 before switchVideoNow so it runs once.
        if(lastEvent>-5){
            step=44;
            setStage(119);
            int eventcode=lastEvent;
            lastEvent=-9;
            switchVideoNow(eventcode);
            delayed = true;
        }

        if(core.pendingCommand>0)
        {
            step=45;
            setStage(120);
            // 1 runs the start command and 2 the stop command; any other positive value is cleared
            // without action.
            int ringAction= core.pendingCommand;
            core.pendingCommand =0;
            if(ringAction==1) { core.handleStartCommand(); delayed = true; }
            else
            if(ringAction==2) { core.handleStopCommand(); delayed = true; }
        }
        if(core.stackLevel>0)
        {
            step=46;
            setStage(122);
            // A default voicemail number is filled in only when none is set and core reports a
            // default.
            if (SipCore.voicemailNumber.length()<=0 && core.hasDefaultVoicemail()) SipCore.voicemailNumber = "5001";
            if(core.newVoicemailCount!=0 && SipCore.voicemailNumber.length()>0)
            {
                step=47;
                // A count of -1 means new messages exist but their number is unknown.
                String text = core.newVoicemailCount==-1 ? "You have new voicemail messages" : "You have "+SipCore.intStr(core.newVoicemailCount)+" new voicemail messages";
                // Example: a notice shown 30 minutes ago suppresses this one; after 61 minutes it
                // is shown and logged again.
                if(lastMessageTime==0 || SipCore.now()-lastMessageTime>3600*1000) // max display last message every hour
                {
                    lastMessageTime=SipCore.now();
                    core.showNotification(text,0);
                    core.writeLog("EVENT,"+text,false);
                }
            }
        }

        step=48;
        // The recovery steps below run only on a tick where no earlier section did work, and each
        // one sets delayed or leaves it so at most one runs per quiet tick, except the activity
        // reset.
        if (!delayed)
		if (lastActivity2!=0 && (SipCore.now()-lastActivity2 > 3000 || SipCore.now()-lastActivity2 < 0)) {
            step=49;
            setStage(123);
            lastActivity2=0;
            resetStack(1);
            lastActivity2 = 0;
		}

        if (!delayed)
        if (core.pendingRequestTime!=0 && core.pendingRequestCount>0 && (SipCore.now()- core.pendingRequestTime > 20000 || SipCore.now()- core.pendingRequestTime<0)) {
        	delayed = true;
            step=50;
        	core.pendingRequestTime =0;
        	core.sendPendingRequest("");
        }

        if (!delayed)
        if (core.pendingUpdateTime!=0 && SipCore.updateMode!=0 && (SipCore.now()- core.pendingUpdateTime > 20000 || SipCore.now()- core.pendingUpdateTime <0)) {
        	delayed = true;
            step=51;
        	core.pendingUpdateTime =0;
        	core.sendPendingUpdate();
        }

        step=52;
        if(apiCallCount==1)
        {
            step=53;
            apiCallCount=2;
            apiCallCount=4;
        }

        if (!delayed)
        if (startTime!=0 && SipCore.now()- startTime > 6000) {
            step=54;
            setStage(124);
        	startTime =0;
            resetStack(0);
            delayed = true;
        }
	}
	catch(Throwable e)
	{
        // The step value tells which section threw; later sections of that tick are skipped.
        core.logException(1, "timerb 1 "+SipCore.intStr(step), e );
	}

	// Kept in a separate try so the log reset still runs when the main part of the tick threw.
	try
	{
        // A nonempty logFile is a reset request: the name is cleared, the log is marked closed and
        // the reset time is stamped.
        if (logFile.length()>0) {
            setStage(125);
            logFile = "";
            try {
                logOpen = false;
                logResetTime = SipCore.now();
            } catch (Throwable e) {}
		}
	}
	catch(Throwable e)
	{
        core.logException(1, "timerb 3 "+SipCore.intStr(step), e);
	}

    // True when any section did work this tick, including ticks that ended in a caught exception
    // after work was done.
    return delayed;
  }

  // Records the current processing stage and when it was entered, for diagnostics.
  final void setStage(int stage){
      // Stage codes are plain numbers set by processTimerTick at each section, so stage and
      // stageTime show the last section entered and when.
      this.stage = stage;
      stageTime = SipCore.now();
  }

}
