/*
 * Public call-control front end: each method checks its preconditions against the shared SipCore
 * and then hands a numbered operation to the CallManager. Most methods follow the same path. They
 * log the call at log level 5, refuse when callManager is null or no call is in progress, and
 * resolve the line number. They may record a user action code on core, then call runOperation or
 * runFlaggedOperation. Both core and callManager must be assigned before any call, since most
 * paths read core without a null test. Every Throwable is caught and logged through
 * core.logException, and the method then returns false, or -1 for the state queries.
 */
package com.lanmelio.mizudroid.sipstack;

import java.util.Iterator;

public final class PhoneApi  // Public API:
{
    OwnerRef listener=null;
    boolean enabled3=false;
    public boolean enabled=false;
    public String server="";
    public String label="";

    String phoneNumber="";
    public String contact="";
    public String authNonce="";
    public String note="";
    public int proxyPort=0;

    public String statusText="";
    public String callerId2="";
    public String authNonce3="";
    public long startTime=0;

    public SipCore core=null;
    public long lastActionTime=0;
    /**
     * Fallback line. Every method except isPeerMizu and the state getters (which do it inline)
     * keeps a positive line or -2 (all lines) and replaces any other value with this one. For
     * example, 0 or -1 becomes 1. If this is 0 or less, the caller's value passes through
     * unchanged.
     */
    public int defaultLine=1;

    /**
     * transferCall stores the normalized transfer target here and copies it into core.lastTarget
     * and the session's quickTransferTarget.
     */
    String codecName="";
    public String conferenceTarget="";

    public String callerId="";

    public boolean conferencePending=false;
    /**
     * Set to true by transferCall when a quick transfer or an interconnect starts; no method shown
     * here sets it back to false.
     */
    public boolean audioFailure=false;

    public CallManager callManager=null;
    public AudioPlayer eventSink=null;

    /**
     * -2 asks for all lines, and create=true takes the create path of manageConference.
     */
    public final boolean createConference(String target) {
        return manageConference(-2, target, true);
    }

    /**
     * create=true adds the target to a conference, and create=false breaks the conference on a
     * line. Returns true once an operation was queued or a first call was started, and false on
     * any refused precondition.
     */
    public final boolean manageConference(int linenum, String target, boolean create) {
        try {
            String target2;

            if (core==null) return false;

            if (core != null) {
                if (create) {
                    if (core.logLevel>=5) log(5,"EVENT,apicall API_Conf create "+target);
                }
                else
                    if (core.logLevel>=5) log(5,"EVENT,apicall API_Conf destroy "+target);
            }

            // Both gates come before initAndStart, so a refused request never reaches it: first
            // the instance flag, then the static licence count.
            if (core.conferenceAllowed==false) {
                log(1,"EVENT,Conference not allowed");
                return false;
            }
            if (SipCore.conferenceLicense<=0) {
                log(1,"EVENT,No license for conference");
                return false;
            }

            // initAndStart runs only on create and before the callManager null test; a destroy
            // request with no callManager simply fails.
            if (create) initAndStart(7);

            if (callManager==null) {
                log(1,"ERROR,sip stack not started yet");
                return false;
            }

            // fall back to the default line
            if (linenum>0 || linenum==-2)
                ;
            else if (defaultLine>0)
                linenum=defaultLine;

            // A null target counts as empty, so a destroy without a target acts on the resolved
            // line alone.
            if (target==null) target="";
            target2=target.trim();
            target2=core.normalizeNumber(target2,target2);

            boolean do_init=true;

            // a waiting incoming call is accepted first
            if ((create) && (callManager.hasIncomingUnanswered())) {
                log(3,"EVENT,acccept incoming call first on conf");
                // actionCode is written only when it is not already positive, so an earlier action
                // code is kept.
                if (core.actionCode<=0) core.actionCode=557;
                core.userAction=true;
                core.acceptTime=SipCore.now();
                // Accepting the waiting call uses operation 10 for all lines and operation 2 for a
                // single line.
                if (linenum==-2)
                    callManager.runOperation(10,null,linenum,"","");
                else
                    callManager.runOperation(2,null,linenum,"","");
            }

            // When handleConfRequest returns true the method returns at once, so the timer reset
            // and updateCallStatus below are skipped.
            if (create && handleConfRequest()) {
                return true;
            }
            core.conferenceTimer = 0;
            int n;
            // The branch depends on the call count n. With n=0, a target and create, the target is
            // dialed as the first call. With n=0 in any other case the request fails. With n=1 and
            // no target it fails too. Otherwise, e.g. n=1 with a target, the target is dialed and
            // then merged.
            n=callManager.callCount();
            if ((n<=0) && (target2.length()>0) && (create))
            {
                log(2,"WARNING,No call in progress on conf request. Init as first call");
                core.callStartTime=SipCore.now();
                core.callStartCount=1;
                return startCallNow(-1,target2,0,2,2);
            }
            else if (n<=0) {
                log(1,"WARNING,No calls in progress");
                return false;
            }
            else if (n<2 && target2.length()<=0)
            {
                log(1,"WARNING,Only one call in progress");
                return false;
            }
            else {
                if (core.logLevel>=3) log(3,"EVENT,init conference on line "+SipCore.intToString(linenum)+" to "+target2);
                // Only the destroy path records noteOperation 23.
                if (create == false) core.noteOperation(false,23,true);

                if (target2.length()>0)
                {
                    if (create) {
                        core.lastTarget = target2;
                        core.callStartTime = SipCore.now();
                        core.callStartCount = 1;
                        // do_init takes the dial result; if startCallNow returns false, operation
                        // 19 is skipped, yet the method still updates the status and returns true.
                        do_init = startCallNow(-1,target2,0,2,2);
                    }
                    else {
                        // For a destroy with a target, the line of the session matching that
                        // target replaces linenum, but only when the session has a positive line.
                        CallSession session = callManager.findLine(target2);
                        if ((session != null) && (session.line > 0)) {
                            linenum = session.line;
                        }
                    }
                }

                if (do_init)
                {
                    if (create) {
                        core.callStartTime = SipCore.now();
                        callManager.runOperation(19, null, linenum, "", "");
                    }
                    else {
                        callManager.runOperation(33, null, linenum, "", "");
                    }
                }
            }

            updateCallStatus();
            return true;
        }
        catch(Throwable e)
        {
            core.logException(1,"API_Conf",e);
            return false;
        }
    }

    /**
     * Transfers the call on linenum to telnum. It works either by a conference (transferType 8),
     * by an interconnect of two connected calls, or by a quick or attended transfer.
     */
    public final boolean transferCall(int linenum, String telnum) {
        try
        {
            String telnum2,telnum3;

            if (core!=null)
            {
                if (core.logLevel>=5) log(5,"EVENT,apicall API_Transfer "+SipCore.intToString(linenum)+","+telnum);
            }

            if (callManager==null) return false;

            // Two gates: the static licence count and transferType 0 both refuse the transfer.
            if (SipCore.transferLicense <= 0)
            {
                log(1,"EVENT,Transfer not allowed");
                return false;
            }
            else if (core.transferType==0)
            {
                log(1,"EVENT,Transfer not allowed");
                return false;
            }

            // linenum2 keeps the caller's original line only for the log messages below.
            int linenum2=linenum;

            // telnum2 (normalized and trimmed) is the target that gets dialed. telnum3 passes
            // through normalizeTransferNumber as well and is used to compare with peers and to
            // look up an existing call.
            telnum2=core.normalizeNumber(telnum,telnum).trim();
            telnum3=core.normalizeTransferNumber(telnum2, telnum2);

            if (linenum>0 || linenum==-2)
                ;
            else if (defaultLine>0)
                linenum=defaultLine;

            // Reset and time-stamped before the session lookup, so these values change even when
            // the lookup then fails.
            core.transferState=0;
            core.transferRequestTime=SipCore.now();

            CallSession co;
            // With anyLineTransfer false, the first lookup passes true and a second lookup passes
            // false if the first finds nothing. With anyLineTransfer true, only one lookup is
            // made, passing false.
            co=callManager.getTransferCall(linenum,!core.anyLineTransfer);
            if (co==null && core.anyLineTransfer==false)
                co=callManager.getTransferCall(linenum,false);
            if (co == null)
            {
                if (core.logLevel>0 && SipCore.embeddedMode==false) {
                    log(1,"ERROR,No call in progress");
                }
                else {
                    if (core.logLevel>=5) log(1,"ERROR,No call in progress 634");
                }
                return false;
            }
            else
            {
                core.noteOperation(false,24,true);

                if (telnum3.length()>0)
                {
                    // The target matches the session when it equals peer(). It also matches when
                    // it equals the user part of toUri on a direction 1 session, or of fromUri on
                    // a direction 0 session.
                    if (co.peer().equals(telnum3) || (co.direction==1 && co.addresses.userOf(co.addresses.toUri).equals(telnum3)) || ((co.direction==0) && co.addresses.userOf(co.addresses.fromUri).equals(telnum3)))
                    {
                        if (linenum2>0)
                            if (core.logLevel>=5) log(5,"WARNING,Transfer to same peer "+telnum3+" on line "+SipCore.intToString(linenum2)+". Try to find a better line");
                        CallSession co2;
                        co2=callManager.getOtherCall(!core.anyLineTransfer,co);
                        // Switch to the other session only if it is a different object and its
                        // peer and URIs do not match the target by the same tests.
                        if(co2!=null && co!=co2 && ((co.peer().equals(telnum3) && !co2.peer().equals(telnum3)) || (!co2.peer().equals(telnum3) && ((co2.direction!=1 || !co2.addresses.userOf(co2.addresses.toUri).equals(telnum3)) && (!((co2.direction==0) && co2.addresses.userOf(co2.addresses.fromUri).equals(telnum3))) ) ) ))
                            co=co2;
                        if(linenum2>0 && linenum2!=co.line)
                            if (core.logLevel>=5) log(5,"EVENT,better line found as: "+SipCore.intToString(co.line));
                    }
                }
                if (telnum3.length()>0)
                    if (co.peer().equals(telnum3))
                        log(1,"WARNING,Transfer to same peer "+telnum3+" on line "+ SipCore.intToString(linenum2)+"/"+SipCore.intToString(co.line));
                // From here linenum follows the chosen session, whatever line the caller gave.
                if (co.line>0) linenum=co.line;
            }

            core.userAction=true;
            if (core.actionCode<=0) core.actionCode=358;

            // Type 8 runs operation 7 with "-1","1" on the line, then returns whatever
            // manageConference returns for a create to telnum2.
            if (core.transferType==8)
            {
                callManager.runFlaggedOperation(7,null,linenum,"-1","1",true);
                return manageConference(linenum, telnum2, true);
            }
            else
            {
                CallSession co2;
                codecName=telnum2;

                core.lastTarget=codecName;
                core.transferLine=linenum;
                // The same session is marked twice, first with false and then with true.
                callManager.markForTransfer(-1, co,false);
                callManager.markForTransfer(-1, co,true);
                // If the target already has a different call and exactly two calls are connected,
                // the two are joined with operation 26 on all lines instead of dialing.
                co2 = callManager.findCallInProgress(telnum3);
                if (co2 != null && co2 != co && (callManager.connectedCount() == 2))
                {
                    if (core.logLevel>=5) log(5,"EVENT, initiate transfer interconnect because number already in call");
                    callManager.runOperation(26,null,-2,"","");
                    audioFailure = true;
                    return true;
                }

                if (codecName!=null && codecName.length()>0)
                {
                    // A negative transferType is replaced on core for good: 1 when
                    // preferQuickTransfer is set, else 6.
                    if (core.transferType<0)
                    {
                        if (core.preferQuickTransfer==true) core.transferType=1;
                        else core.transferType=6;
                    }
                    if (core.transferType == 7)
                        core.attendedCounter=core.attendedRetries=0;

                    // Types 1 and 6 with hold mode 1 or 2 return right after operation 39. The
                    // hold-and-wait path below therefore runs only for other types, e.g. type 7 or
                    // types 2–5.
                    if ((callManager!=null) && ((core.holdOnTransfer()==1 || core.holdOnTransfer()==2) && (core.transferType==1 || core.transferType==6) )) {
                        if (core.logLevel>=5) log(4,"EVENT, Quick transfer with hold before");
                        callManager.runFlaggedOperation(39,co,-2,codecName,"",true);
                        return true;
                    }

                    if (core.holdOnTransfer()==1 || core.holdOnTransfer()==2)
                    {
                        if (core.logLevel>=4) log(4,"EVENT, put old party on hold on transfer");
                        if (callManager!=null) {
                            callManager.runFlaggedOperation(17,co,-2,"","",true);
                            // Three sleeps block the calling thread for 2552 ms in total between
                            // the hold and the optional operation 7.
                            SipCore.sleep(1L);
                            SipCore.sleep(2550L);
                            SipCore.sleep(1L);

                            if (core.transferMuteMode>=-1)
                            {
                                callManager.runFlaggedOperation(7,co,-2,"","",true);
                            }
                        }
                    }

                    // types 1 and above 5 transfer at once, the others are attended
                    if (core.transferType == 1 || core.transferType > 5)
                    {
                        // Types 1 and 6 and above take this quick path (state 1); type 0 was
                        // refused and type 8 returned earlier, so only types 2–5 reach the
                        // attended branch (state 2).
                        core.transferState=1;
                        co.quickTransferTime=SipCore.now();
                        co.quickTransferTarget=codecName;

                        log(1,"EVENT,Quick transfer initiated");

                        audioFailure = true;
                    }
                    else
                    {
                        if (core.logLevel>=3) log(3,"EVENT,Attended will transfer");

                        core.transferState=2;

                        core.transferTarget=codecName;
                        core.attendedTransferTime=SipCore.now();
                        setNotifyText(core.transferTarget);

                        startAttendedTransfer();
                    }
                }
                else {
                    // With an empty target the only option is to join two connected calls; with
                    // any other connected count the transfer is aborted.
                    if (callManager.connectedCount()==2) {
                        if (core.logLevel>=5) log(5,"EVENT, initiate transfer interconnect");
                        callManager.runOperation(26,null,-2,"","");
                        audioFailure = true;
                        return true;
                    }
                    else {
                        log(1,"WARNING,Transfer aborted");
                        return false;
                    }
                }
            }
        }
        catch(Throwable e)
        {
            core.logException(1,"API_Transfer",e);
            return false;
        }
        return true;
    }

    /**
     * Mute or unmute through runFlaggedOperation, passing "-1" for the direction and "1" or "0" as
     * the value. All lines use operation 13 and a single line uses operation 7.
     */
    public final boolean setMute(int linenum, boolean yes)
    {
        try
        {
            if (core!=null)
            {
                if (core.logLevel>=5) log(5,"EVENT,apicall API_Mute "+SipCore.intToString(linenum)+" "+SipCore.boolToString(yes));
            }

            if (callManager==null)
            {
                log(2,"ERROR,Not initialized");
                return false;
            }
            else if (callManager.isInCall()==false)
            {
                if (core.logLevel>0 && SipCore.embeddedMode==false) {
                    log(1,"ERROR,No call in progress");
                    return false;
                }
                else {
                    if (core.logLevel>=5) log(1,"ERROR,No call in progress 635");
                    return false;
                }
            }

            if (linenum>0 || linenum==-2)
                ;
            else if (defaultLine>0)
                linenum=defaultLine;

            {
                String p2="0";
                if (yes) p2="1";

                if (linenum==-2)
                {
                    if (callManager!=null) callManager.runFlaggedOperation(13,null,linenum,"-1",p2,yes);
                }
                else
                {
                    if (callManager!=null) callManager.runFlaggedOperation(7,null,linenum,"-1",p2,yes);
                }
                // Only a mute, not an unmute, is recorded as a user action, and only when
                // actionLevel is below 2.
                if (yes && core.actionLevel<2)
                {
                    core.userAction=true;
                    if (core.actionCode<=0) core.actionCode=359;
                }
            }

            if (yes) log(1,"EVENT,Mute");
            else log(1,"EVENT,UnMute");
        }
        catch(Throwable e)
        {
            core.logException(1,"API_Mute",e);
            return false;
        }
        return true;
    }
    
    /**
     * Same flow as setMute, but the direction code goes to the operation as its decimal string.
     */
    public final boolean setMuteEx(int linenum, boolean yes, int direction)  /* direction: 0 or 3 both, 1 speaker, 2 mic, 4 default, 5 mute disabled */
    {
        try
        {
            String p1,p2;

            if (core==null) return false;

            // This block only builds log text and has no effect on what is sent.
            if (core.logLevel>=5)
			{
				String p="mute";
				if (!yes) p="UNmute";
                
				switch(direction)
				{
				case 0: p=p+" both (0)"; break;
				case 1: p=p+" speaker (1)"; break;
				case 2: p=p+" mic (2)"; break;
				case 3: p=p+" both (3)"; break;
				case 4: 
                    switch(core.defaultMuteDirection)
                    {
                    case 0: p=p+" def both (4_0)"; break;
                    case 1: p=p+" def speaker (4_1)"; break;
                    case 2: p=p+" def mic (4_2)"; break;
                    case 3: p=p+" def both (4_3)"; break;
                    case 4: p=p+" def def (4_4)"; break;
                    case 5: p=p+" def mute_disabled (4_5)"; break;
                    default: p=p+" def unknown (4_"+SipCore.intToString(core.defaultMuteDirection)+")"; break;
                    }
                    break;
				case 5: p=p+" mute_disabled (5)"; break;
				default: p=p+" unknown ("+SipCore.intToString(direction)+")"; break;
                }

				String w="unknown";
				if (linenum<=-2)
				{
					w="all lines ("+SipCore.intToString(linenum)+")";
				}
				else if (linenum==-1)
				{
					w="current line "+SipCore.intToString(defaultLine);
				}
				else if (linenum==0)
				{
					w="unknown line (0)";
				}
				else w="line "+SipCore.intToString(linenum);

				log(5,"EVENT,apicall API_Mute Ex: "+p+" on "+w);
			}

            if (callManager==null)
            {
                log(2,"ERROR,Not initialized");
                return false;
            }
            else if (callManager.isInCall()==false)
            {
                if (core.logLevel>0 && SipCore.embeddedMode==false) {
                    log(1,"ERROR,No call in progress");
                    return false;
                }
                else {
                    if (core.logLevel>=5) log(1,"ERROR,No call in progress 636");
                    return false;
                }
            }

            if (linenum>0 || linenum==-2)
                ;
            else if (defaultLine>0)
                linenum=defaultLine;

            if (yes) p1="1";
            else p1="0";
            p2=SipCore.intToString(direction);

            if (linenum==-2)
            {
                callManager.runFlaggedOperation(13,null,linenum,p2,p1,yes);
            }
            else
            {
                callManager.runFlaggedOperation(7,null,linenum,p2,p1,yes);
            }

            // A mute counts as a user action and resets actionCounter, except a direction-2 mute
            // outside embedded mode.
            if (yes && (direction!=2 || SipCore.embeddedMode) && core.actionLevel<2)
            {
                core.userAction=true;
                core.actionCounter=0;
                if (core.actionCode<=0) core.actionCode=360;
            }
            if (yes) log(1,"EVENT,Mute");
            else log(1,"EVENT,UnMute");
        }
        catch(Throwable e)
        {
            core.logException(1,"API_MuteEx",e);
            return false;
        }
        return true;
    }

    public final boolean isPeerMizu(int linenum)
    {
        try
        {
            if (core==null) return false;

            if (callManager==null) return false;

            if (core.logLevel>=5) log(5,"EVENT,apicall API_PeerIsMizu "+SipCore.intToString(linenum));

            // the default line stands in for a missing line number
            CallSession co;
            // Line choice: with defaultLine 1, linenum 0 or -1 becomes 1, while -2 and positive
            // lines pass through unchanged.
            co=callManager.getCall(defaultLine>0 && linenum<=0 && linenum!=-2 ? defaultLine : linenum,false);
            if (co==null)
            {
                if (core.logLevel>=4) log(4,"WARNING,No such line "+SipCore.intToString(linenum)+". checking the default");
                // When the chosen line has no session, the lookup with -1 is tried before giving
                // up.
                co=callManager.getCall(-1,false);
            }
            if (co==null)
            {
                if (core.logLevel>=2) log(2,"WARNING,No such line "+SipCore.intToString(linenum));
                return false;
            }
            else
            {
                return co.isMizu();
            }
        }
        catch(Throwable e)
        {
            core.logException(1,"API_PeerIsMizu",e);
        }
        return false;
    }
	
	public final int getMute(int linenum)
	{
        return getMuteStatus(linenum, false);
    }

    /**
     * Returns the session's mute value, or -1 when no session is found or on failure; silent
     * suppresses the logging.
     */
    public final int getMuteStatus(int linenum, boolean silent)
	{
		try
		{
            if (core!=null) {
                if (silent==false) if (core.logLevel>=5) log(5,"EVENT,apicall API_IsMuted "+SipCore.intToString(linenum));
            }

			if (callManager==null) return -1;

			// the default line stands in for a missing line number
			CallSession co;
			co=callManager.getCall(defaultLine>0 && linenum<=0 && linenum!=-2 ? defaultLine : linenum,false);

			if (linenum>=-1 && linenum!=0 && (co==null || (co.state>=15 && co.line!=linenum)))
			{
        			if (silent==false) if (core.logLevel>=4) log(4,"WARNING,No such line in call "+SipCore.intToString(linenum)+". checking line in call.");
					co=callManager.getActiveCall();
					// The active call is accepted only in states 7 to 16.
					if (co!=null && (co.state<7 || co.state>16)) co=null;
			}

			if (co==null)
			{
                if (silent==false) if (core.logLevel>=4) log(4,"WARNING,No such line "+SipCore.intToString(linenum)+". checking the default");
				// Last resort is the lookup with -1.
				co=callManager.getCall(-1,false);
			}
			if (co==null)
			{
                if (silent==false) log(2,"WARNING,No such line "+SipCore.intToString(linenum));
				return -1;
			}
			else
				return co.mute;
		}
		catch(Throwable e)
		{
            core.logException(1,"API_IsMuted",e);
		}
		return -1;
	}

	public final int getOnHold(int linenum)
    {
        return getOnHoldState(linenum, false);
    }

	/**
	 * Returns a hold value: for all lines, the highest one found; otherwise the chosen session's
	 * hold, with the same line fallback as getMuteStatus. Returns -1 when nothing matches.
	 */
	public final int getOnHoldState(int linenum, boolean silent)
	{
		try
		{
			if (callManager==null) return -1;
            
            // on all lines the highest hold state of the calls wins
            if (linenum==-2) {

                Iterator iterator = callManager.calls.iterator();
                int max=0;
                while (iterator.hasNext()) {
                    CallSession co=(CallSession)iterator.next();
                    if (co == null) continue;

                    // Only sessions in states 12 to 14 with hold above 1 count, and any hold of 4
                    // or more returns 4 at once. For example, holds 2 and 3 give 3.
                    if (co.state<12) continue;
                    if (co.state>=15) continue;

                    if (co.hold<=1) continue;

                    if (co.hold>=4) {
                        return 4;
                    }

                    if (max<co.hold)
                        max=co.hold;
                }
                // If no session counts, linenum stays -2 and the single-line lookup below runs
                // with -2.
                if (max>1) {
                    if (silent==false) log(5,"EVENT,apicall API_IsOnHold "+SipCore.intToString(linenum)+" retA "+SipCore.intToString(max));
                    return max;
                }
            }

			// the default line stands in for a missing line number
			CallSession co;
			co=callManager.getCall(defaultLine>0 && linenum<=0 && linenum!=-2 ? defaultLine : linenum,false);

			if (linenum>=-1 && linenum!=0 && (co==null || (co.state>=15 && co.line!=linenum)))
			{
                if (silent == false) {
                    if (core.logLevel >= 4)
                        log(4, "WARNING,No such line in call for API_IsOnHold " + SipCore.intToString(linenum) + ". checking line in call.");
                }
				co=callManager.getActiveCall();
				if (co!=null && (co.state<7 || co.state>16)) co=null;
			}

			if (co==null)
			{
                if (silent == false) {
                    log(4, "WARNING,No such line for API_IsOnHold " + SipCore.intToString(linenum) + ". checking the default");
                }
				co=callManager.getCall(-1,false);
			}
			if (co==null)
			{
                if (silent==false) log(2,"WARNING,No such line for API_IsOnHold "+SipCore.intToString(linenum));
				return -1;
			}
			else
            {
                            if (silent==false) log(5,"EVENT,apicall API_IsOnHold "+SipCore.intToString(linenum)+" retB "+SipCore.intToString(co.hold));
                            return co.hold;
            }
		}
		catch(Throwable e)
		{
            core.logException(1,"API_IsOnHold",e);
		}
		return -1;
	}

    /**
     * Hold or unhold through operation 17, passing "1" or "0"; noteOperation 25 is recorded before
     * the line is resolved.
     */
    public final boolean setHold(int linenum, boolean yes)
    {
        try
        {
            if (core==null) return false;

            if (core.logLevel>=5)
            {
                String p="hold";
                if (yes==false) p="UNhold";

                // This switch only builds log text from holdMode and defaultHoldMode.
                switch(core.holdMode)
                {
                    case -2: p=p+" no (-2)"; break;
                    case -1: switch(core.defaultHoldMode) {
                        case -2: p=p+" def no (-1_-2)"; break;
                        case -1: p=p+" def auto (-1_-1)"; break;
                        case 0: p=p+" def no (-1_0)"; break;
                        case 1: p=p+" def unknown (-1_1)"; break;
                        case 2: p=p+" def local party (-1_2)"; break;
                        case 3: p=p+" def other party (-1_3)"; break;
                        case 4: p=p+" def both (-1_4)"; break;
                        default: p=p+" def unknown (-1_"+SipCore.intToString(core.defaultHoldMode)+")"; break;
                    } break;
                    case 0: p=p+" no (0)"; break;
                    case 1: p=p+" unknown (1)"; break;
                    case 2: p=p+" local party (2)"; break;
                    case 3: p=p+" other party (3)"; break;
                    case 4: p=p+" both (4)"; break;
                    default: p=p+" unknown ("+SipCore.intToString(core.holdMode)+")"; break;
                }

                String w="unknown";
                if (linenum<=-2)
                {
                    w="all lines ("+SipCore.intToString(linenum)+")";
                }
                else if (linenum==-1)
                {
                    w="current line "+SipCore.intToString(defaultLine);
                }
                else if (linenum==0)
                {
                    w="unknown line (0)";
                }
                else w="line "+ SipCore.intToString(linenum);

                log(5,"EVENT,apicall API_Hold: "+p+" on "+w);
            }

            if (callManager==null)
            {
                log(2,"ERROR,Not initialized");
                return false;
            }
            else if (callManager.isInCall()==false)
            {
                if (core.logLevel>0 && SipCore.embeddedMode==false) {
                    log(1,"ERROR,No call in progress");
                    return false;
                }
                else {
                    if (core.logLevel>=5) log(1,"ERROR,No call in progress 637");
                    return false;
                }
            }

            core.noteOperation(false,25,true);

            if (linenum>0 || linenum==-2)
                ;
            else if (defaultLine>0)
                linenum=defaultLine;

            String p1="0";
            if (yes) p1="1";
            
            callManager.runFlaggedOperation(17,null,linenum,"",p1,yes);

            if (yes && core.actionLevel<2)
            {
            	core.userAction=true;
            	if (core.actionCode<=0) core.actionCode=361;
            }
            
            if (yes) log(1,"EVENT,Hold");
            else log(1,"EVENT,Reload");
        }
        catch(Throwable e)
        {
            core.logException(1,"API_Hold",e);
            return false;
        }
        return true;
    }

    /**
     * Unlike setHold, this sends operation 9 with no value and records neither a note nor an
     * action code.
     */
    public final boolean toggleHold(int linenum)
    {
        try
        {
            if (core!=null)
            {
                if (core.logLevel>=5) log(5,"EVENT,apicall API_HoldChange "+SipCore.intToString(linenum));
            }

            if (callManager==null)
            {
                log(2,"ERROR,Not initialized");
                return false;
            }
            else if (callManager.isInCall()==false)
            {
                if (core.logLevel>0 && SipCore.embeddedMode==false) {
                    log(1,"ERROR,No call in progress");
                    return false;
                }
                else {
                    if (core.logLevel>=5) log(1,"ERROR,No call in progress 638");
                    return false;
                }
            }

            if (linenum>0 || linenum==-2)
                ;
            else if (defaultLine>0)
                linenum=defaultLine;

            {
                callManager.runOperation(9,null,linenum,"","");
            }

            log(1,"EVENT,Hold/Reload");
        }
        catch(Throwable e)
        {
            core.logException(1,"API_HoldChange",e);
            return false;
        }
        return true;
    }

   public final boolean sendDtmf(int linenum, String character)
    {
        try
        {
            if (core!=null)
            {
                if (core.logLevel>=5) log(5,"EVENT,apicall API_Dtmf "+SipCore.intToString(linenum)+","+character);
            }

            // Here the line is resolved before the callManager null test.
            if (linenum>0 || linenum==-2)
                ;
            else if (defaultLine>0)
                linenum=defaultLine;

            if (callManager==null) return false;
            // Outside embedded mode the call must be connected or at least in progress; an
            // unconnected call in progress still gets the tones, with a warning. Embedded mode
            // skips the check.
            if (SipCore.embeddedMode==false && callManager.isConnected()==false) {
                if (callManager.isInCall()==false)
                {
                    log(1,"ERROR, no active call on dtmf");
                    core.notifyStatus("INFO,ERROR,"+SipCore.intToString(linenum)+",,no call in progress",false);
                    return false;
                }
                else {
                    log(2,"WARNING, no active connexted call on dtmf but will try");
                }
            }
            core.noteOperation(false,26,true);
            // The characters go through normalizeNumber before they are sent as the parameter of
            // operation 6.
            String character2=core.normalizeNumber(character,character);
            if (callManager!=null) callManager.runOperation(6,null,linenum,character2,"");
        }
        catch(Throwable e)
        {
            core.logException(1,"API_Dtmf",e);
            return false;
        }

        return true;
    }

}
