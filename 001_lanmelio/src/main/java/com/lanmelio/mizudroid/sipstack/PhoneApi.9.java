package com.lanmelio.mizudroid.sipstack;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public final class PhoneApi  {

	AudioPlayer eventSink = null;
	boolean enabled3 = false;
	public boolean enabled = false;
	public String server = "";
	public String label = "";
	String password = "";
	String defaultTarget = "";
	public String authUserName = "";
	String authName = "";
	public int proxyPort = 0;

	public String statusText = "";
	public String callerId2 = "";
	public String displayName = "";
	public long timestamp = 0L;


	public SipCore core = null;

	int counter2 = 0;
	/**
	 * Currently selected line, starting at 1; any method given a line of 0 or less uses it while
	 * it is positive, and setLine and setLineEx change it.
	 */
	public int defaultLine = 1;
	String lastCodec = "";
	public boolean initialized = false;


	public String pendingPassword = "";
	/**
	 * Created lazily by placeCall as a synchronized LinkedList of EndpointInfo; stays null until
	 * the first call is queued.
	 */
	public List pendingCalls = null;
	boolean busy = false;
	public String lastEvent = "";

	public CallManager callManager = null;
	String extraInfo = "";

	/**
	 * Static, so shared by all instances; placeCall uses it to run apiStart(false) only on the
	 * first call after it is false.
	 */
	public static boolean apiBusy = false;  

	public CallbackHandler handler = null;


	//************************************** API **********************************************
	/**
	 * Set custom rtp header extension for a line, globally or for the next call
	 * @param line line number
	 * @param profile profile or 0
	 * @param infoText custom header
	 * @return operation succeeded
	 */
	public final boolean setRtpHeaderExtension(int line, int profile, String infoText) {
		// Routes by line: values of -1 or above except 0 go to a call, -3 goes to the next new
		// call, and 0, -2 or below -3 go to the global extension.
		try{
			if(core==null) return false;

			if(core.logLevel>=5)log(5,"EVENT,apicall API_RTPHeaderExtension "+infoText+", profile: "+SipCore.toStr(profile)+" for line "+SipCore.toStr(line));
			afterStart();

			String s = core.filterInput(infoText, infoText);

			if(core.isBlocked()){
				core.displayStatus(core.blockReason+" ("+SipCore.toStr(core.blockCode)+")");
				return false;
			}
			else{
				// The profile is global and changes only when something is being set, so a clear
				// with profile 0 and empty text keeps the previous profile.
				if(profile>0 || s.length()>0) core.rtpExtensionProfile = profile;

				if(line>=-1 && line!=0 && callManager!=null){
					CallSession ep = callManager.findByLine(defaultLine>0 && line<=0 ? defaultLine : line,false);
					if(ep!=null && (ep.state<12 || ep.state>=15)) ep=null;
					if(ep==null){
						if(core.logLevel>=2)log(2,"WARNING,No such line with call "+SipCore.toStr(line)+". will use as global");
						if (profile == 0 && s.length() <= 0) { core.globalRtpExtension = null; if(core.logLevel>=5)log(5,"EVENT,extra rtp was cleared for global failback");}
						else{core.globalRtpExtension = SipCore.stringToBytes(s);if(core.logLevel>=5)log(5,"EVENT,extra rtp was set for global failback");}
					}
					else{
						// A cleared per-call extension becomes a one-byte array rather than null,
						// unlike the global and next-call slots.
						if (profile == 0 && s.length() <= 0) {ep.rtpExtension = new byte[1]; if(core.logLevel>=5)log(5,"EVENT,extra rtp was cleared for ep: "+ep.callId);}
						else{ep.rtpExtension = SipCore.stringToBytes(s); if(core.logLevel>=5)log(5,"EVENT,extra rtp was set for ep: "+ep.callId);}
					}
				}
				else if(line==-3){
					if (profile == 0 && s.length() <= 0) {core.nextCallRtpExtension = null; if(core.logLevel>=5)log(5,"EVENT, extra rtp was cleared for the next call");}
					else{core.nextCallRtpExtension = SipCore.stringToBytes(s);if(core.logLevel>=5)log(5,"EVENT, extra rtp was set for the next call");}
				}
				else{
					if (line == 0 && profile <= 0 && s.length() <= 0) {core.globalRtpExtension = null; if(core.logLevel>=5)log(5,"EVENT, extra rtp cleared for global");}
					else if (profile == 0 && s.length() <= 0) {core.globalRtpExtension = null; if(core.logLevel>=5)log(5,"EVENT,extra rtp was cleared for global");}
					else{core.globalRtpExtension = SipCore.stringToBytes(s); if(core.logLevel>=5)log(5,"EVENT,extra rtp was set for global");}
				}
				return true;
			}
		}
		catch(Throwable e){
			core.logException(1, "API_RTPHeaderExtension",e);
			return false;
		}
	}

	/**
	 * Set push-to-talk mode for line
	 * @param line line number or 0
	 * @param ptt mode ptt
	 * @param pttid ptt id or 0
	 * @return success
	 */
	public final boolean setPtt(int line,int ptt, int pttid) {
		return setPttForEndpoint(line,ptt,pttid,null);
	}
	
	/**
	 * ep is null when reached through setPtt; a non-null ep skips the line lookup and uses a wider
	 * state check (7 to 14) than the lookup path (12 to 14).
	 */
	public final boolean setPttForEndpoint(int line,int ptt, int pttid,CallSession  ep) {
		try{
			if(core==null) return false;

			if(core.logLevel>=5){
				if(ep!=null)log(5,"EVENT,set default PTT on line: "+SipCore.toStr(line)+" ptt: "+SipCore.toStr(ptt)+" pttid: "+SipCore.toStr(pttid));
				else log(5,"EVENT,apicall API_ED137PTT line: "+SipCore.toStr(line)+" ptt: "+SipCore.toStr(ptt)+" pttid: "+SipCore.toStr(pttid));
			}
			if(callManager==null){
				log(1,"ERROR,Not initialized");
				return false;
			}
			if(ptt<0 || ptt>7){
				log(1,"ERROR,Invalid PTT value 0-7");
				return false;
			}
			// PTT is refused unless some call exists, so it never sets a global extension while
			// idle.
			if(!callManager.hasCall()){
				log(1,"ERROR,No call in progress");
				return false;
			}

			// Line -2 is kept as it is so that the direction step below can pick the line -2
			// action.
			if(line<=0 && line!=-2 && defaultLine>0) line = defaultLine;

			boolean stop = (ptt<=0);
			// A negative pttid means use the configured core.defaultPttId.
			if(pttid<0) pttid = core.defaultPttId;

			//attach ptt info to next packets RTP header extension
			core.rtpExtensionProfile = 103;

			// The word is built in val, then SipCore.intToBytes copies it into this 4-byte array.
			byte data[] = new byte[4]; data[0]=0; data[1]=0; data[2]=0; data[3]=0;
			int val = 0;

			//pack ptt value and ptt id into the header extension word
			val = val|ptt;
			// Final layout: ptt in bits 29 to 31, a zero bit, pttid in bits 24 to 27, then zeros.
			// Example: ptt 1, pttid 2 gives (1<<29)|(2<<24) = 0x22000000.
			val = val<<1; val = val|0;
			val = val<<4; val = val|pttid;
			val = val<<1; val = val|0;
			val = val<<1; val = val|0;
			val = val<<22;

			SipCore.intToBytes(val, data);

			if(core.logLevel>=8)log(8,"EVENT,ptt bytes: "+SipCore.toStr(data[0])+" "+SipCore.toStr(data[1])+" "+SipCore.toStr(data[2])+" "+SipCore.toStr(data[3]));


			if(line>=-1 && line!=0 && callManager!=null){//headerextension extra info

				CallSession e = ep;
				//find newest if no ep was specified, else check specified endpoint if isincall
				if(e==null){
					// With no explicit endpoint, the session on the line is used only if it is in
					// states 12 to 14, otherwise the global extension is used.
					e = callManager.findByLine(defaultLine>0 && line<=0 ? defaultLine : line,false);
					if(e!=null && (e.state<12 || e.state>=15)) e=null;
				}
				else{
					if(e.state<7 || e.state>=15){
						if(core.logLevel>=3)log(3,"EVENT,(warn) ep is not in call "+SipCore.toStr(line)+". ignore PTT switch.");
						return false;
					}
				}
				if(e==null){
					if(core.logLevel>=2)log(2,"WARNING,No such line with call "+SipCore.toStr(line)+". will use as global");
					core.globalRtpExtension = new byte[4];
					System.arraycopy(data,0,core.globalRtpExtension,0,4);
					if(core.logLevel>=5)log(5,"EVENT,extra rtp ptt was set for global failback");
				}
				else{
					//attach ptt info to next packets RTP header extension
					e.rtpExtension = new byte[4];
					System.arraycopy(data,0,e.rtpExtension,0,4);
					if(core.logLevel>=5)log(5,"EVENT,extra rtp ptt was set for ep: "+e.callId);

					// Turning PTT on for a held session also triggers callManager action 44 on the
					// same line; turning it off leaves the hold alone.
					if(!stop && e.holdState>=3) {
						if(core.logLevel>=5)log(5,"EVENT,ep is in hold. unholding. "+e.callId);
						callManager.doAction(44,null,line,"0","0");
					}
				}
			}
			else{//global
				//attach ptt info to next packets RTP header extension
				core.globalRtpExtension = new byte[4];
				System.arraycopy(data,0,core.globalRtpExtension,0,4);
				if(core.logLevel>=5)log(5,"EVENT,extra rtp ptt was set for global");
			}


			// stop sends "1" and start sends "0", paired with the fixed "2"; an explicit ep uses
			// setDirection, line -2 uses action 13 and every other line uses action 7.
			String val2 = stop ? "1" : "0";
			String s2 = SipCore.toStr(2);

			if(ep!=null) callManager.setDirection(line,SipCore.parseInt(val2,-1),SipCore.parseInt(s2,-1));
			else if(line==-2) callManager.doDirectionAction(13,null,line,s2,val2,stop);
			else callManager.doDirectionAction(7,null,line,s2,val2,stop);

			// When PTT stops and the feature is supported below detection level 2, detection
			// restarts with a zeroed counter; a timeout of zero or less becomes 360.
			if(stop && SipCore.pttDetectionSupported && core.detectionLevel<2){
				core.detectionEnabled = true;
				core.detectionCounter = 0;
				if(core.detectionTimeout<=0) core.detectionTimeout = 6*60;
			}

			// Endpoint-driven changes log at level 3, direct API changes at level 1.
			if(ep!=null){
				if(stop) log(3,"EVENT,PTT OFF");
				else log(3,"EVENT,PTT ON");
			}
			else{
				if(stop) log(1,"EVENT,PTT OFF");
				else log(1,"EVENT,PTT ON");
			}

			return true;
		}
		catch(Throwable e){
			core.logException(1, "API_ED137PTT",e);
			return false;
		}
	}
	
	/**
	 * Set User to User Information data on new outgoing call
	 * @param line The line concerned (below -1 sets the default value)
	 * @param data data arbitrary string
	 * @param uuiType uuiType type of data
	 * @return operation succeeded
	 */
	public final boolean setUui(int line, String data, int uuiType) {
		try{
			if(core==null) return false;

			if(core.logLevel>=5)log(5,"EVENT,apicall API_SetUUI "+data+" for line "+SipCore.toStr(line));
			afterStart();

			// The stored value prefixes the type. Example: uuiType 4 and data "abc" give "*4:abc".
			String data2 = "*"+SipCore.toStr(uuiType)+":"+core.filterInput(data, data);

			if(core.isBlocked()){
				core.displayStatus(core.blockReason+" ("+SipCore.toStr(core.blockCode)+")");
				return false;
			}
			else{	
				if(line>=-1 && callManager!=null){
					CallSession e = callManager.findByLine(defaultLine>0 && line<=0 ? defaultLine : line,false);
					if(e!=null && (e.state<12 || e.state>=15)) e=null;

					// For a non-zero line with no usable session, the active session from
					// callManager is tried before falling back to the default.
					if(line!=0 && (e==null || (e.state>=15 && e.line!=line))) e = callManager.getActiveSession();

					if(e==null){
						if(core.logLevel>=2)log(2,"WARNING,No such line with call "+SipCore.toStr(line)+". will use as default");   
						core.defaultUui = data2;
						if(core.logLevel>=5)log(5,"EVENT,uui was set a to "+core.defaultUui);
					}
					else{
						e.uui = data2;
						if(core.logLevel>=5)log(5,"EVENT,uui was set b to "+e.uui+" (ep: "+e.callId+" def: "+core.defaultUui+")");
					}
				}
				else{//global var
					core.defaultUui = data2;
					if(core.logLevel>=5)log(5,"EVENT,uui was set c to "+core.defaultUui);
				}

				return true;
			}
		}
		catch(Throwable e){
			core.logException(1, "API_SetUUI",e);
			return false;
		}
	}
	

	/**
	 * Stores the server init parameter.
	 * @param codecs server init parameter
	 * @return operation succeeded
	 */
	public final boolean initServer(String codecs) {

		if(core!=null && core.logLevel>=5)log(5,"EVENT,apicall API_ServerInit "+codecs);

		// Only stores the value and flags a state change; nothing is sent.
		lastCodec = codecs;
		
		if(core!=null){
			core.stateChanged = true;
		}
		
		return true;
	}

	/**
	 * Sends a NAT keepalive on the default line.
	 * @param infoText optional value applied before sending
	 * @return success
	 */
	public final boolean sendNatKeepAlive(String infoText) {
		try{
			if(core==null) return false;

			if(core.logLevel>=5)log(5,"EVENT,apicall API_NATKeepAlive "+infoText);
			afterStart();

			String s = core.filterInput(infoText, infoText);

			if(core.isBlocked()){
				core.displayStatus(core.blockReason+" ("+SipCore.toStr(core.blockCode)+")");
				return false;
			}

			if(core.logLevel>0)log(2,"EVENT,API_NATKeepAlive");		   

			// The input is filtered a second time before it becomes the display text.
			if(s.length()>0) setDisplayText(core.filterInput(s, s));

			// A server name shorter than 2 characters is accepted only if a SipCore default server
			// exists.
			if(server.length()<2 && SipCore.defaultServer.length()<=0 ){
				log(1,"ERROR,no server selected (4)");
				return false;
			}

			// With no label, auth user or default user, the label is set to "unknown" so startup
			// has an identity to use.
			if(label.trim().length()<=0 && authUserName.trim().length()<=0 && SipCore.defaultUser.length()<=0) label="unknown";

			// Startup at level 5 comes first, and the block check runs again because startup can
			// set a block.
			initAndStart(5);

			try{
				if(core!=null && core.isBlocked()){
					core.displayStatus(core.blockReason+" ("+SipCore.toStr(core.blockCode)+")");
				}
				else{
					initAndStart(4);
					log(3,"EVENT,will send nat keepalive");
					// Action 15 runs on defaultLine, not on a line given by the caller.
					if(callManager!=null) callManager.doAction(15,null,defaultLine,"","");
				}
			}
			catch(Throwable e){
				// Failures here are logged at level 2, and the method still returns true.
				core.logException(2, "phone.SendNATKeepAlive",e);
			}

			return true;
		}
		catch(Throwable e){
			core.logException(1, "API_NATKeepAlive",e);
			return false;
		}
	}

	/**
	 * Convert a line number to the call id of the call on that line.
	 * @param line The line number
	 * @return callid or empty string if not found
	 */
	public final String lineToCallId(int line) {
		try{
			if(core==null || callManager==null) return "";
			// A positive line is passed as true in the second argument; lines of 0 or below pass
			// false.
			CallSession ep = callManager.findByLine(line,line>0);
			if(ep==null) return "";
			return ep.callId;
		}
		catch(Throwable e){
			core.logException(1, "LineToCallID",e);
			return "";
		}
	}

	/**
	 * Convert a call id to the line number of that call.
	 * @param callId The call id
	 * @return line or -1 if not found
	 */
	public final int callIdToLine(String callId) {
		try{
			if(core==null || callManager==null) return -1;
			// Returns the session's line as stored, which may itself be 0 or negative.
			CallSession ep = callManager.findByCallId(callId,true,0);
			if(ep==null) return -1;
			return ep.line;
		}
		catch(Throwable e){
			core.logException(1, "CallIDToLine",e);
			return -1;
		}
	}


	/**
	 * Accepts -2 to 100 and makes the result the default line; a line of 0 or below picks a line
	 * automatically.
	 */
	public final boolean setLine(int line) {
		try{
			if(core==null) return false;

			if(line<-2 || line>100){
				if(core.logLevel>=5)log(5,"WARNING,apicall API_SetLine "+SipCore.toStr(line) + " invalid");
				return false;
			}

			if(core.logLevel>=5)log(5,"EVENT,apicall API_SetLine "+SipCore.toStr(line));

			if(line<=0){
				// A default line that still holds a call in states 7 to 15 stays selected.
				CallSession ep = callManager.findByLine(defaultLine, true);
				if(ep!=null && defaultLine>0 && ep.line==defaultLine && ep.state>=7 && ep.state<16){ //if active line don't change the line
					if(core.logLevel>=5)log(5,"EVENT,apicall API_SetLine "+SipCore.toStr(line) + " keep old line "+SipCore.toStr(defaultLine));
					line = defaultLine;
				}
				else{
					line = 1;
					CallSession first = callManager.findByLine(1, true);
					if(first==null || first.line!=1 || first.state<7 || first.state>=16){
						CallSession other = callManager.findSession(0,false,0L,0);
						if(other!=null && other.line>0 && other.state>=7 && other.state<16){
							if(core.logLevel>=5)log(5,"WARNING,apicall API_SetLine "+SipCore.toStr(1) + "  will select instead line "+SipCore.toStr(other.line));
							line = other.line;
						}
						else{
							CallSession current = callManager.findByLine(defaultLine, true);
							// Returns false without changing anything when the default line has a
							// call in range that was not chosen above.
							if(current!=null && current.line==defaultLine && current.state>=7 && current.state<16){
								if(core.logLevel>=5)log(5,"WARNING,apicall API_SetLine "+SipCore.toStr(1) + " no active line");
								return false;
							}
							if(core.logLevel>=5)log(5,"WARNING,apicall API_SetLine "+SipCore.toStr(1) + " will select instead line def 1");
						}
					}
				}
				
				if(line<=0) line = 1;
			}

			// The LINE event is posted only when the selection actually changes, so repeating the
			// same line posts nothing.
			if(defaultLine!=line) core.postEvent("LINE,"+SipCore.toStr(line),false);

			defaultLine = line;

			core.stateChanged = true;

			if(core.activityState<0)core.activityState = 0;
			
			// callManager must hear about the new line before updateCallStatus refreshes the
			// status from it.
			callManager.selectLine(defaultLine);
			
			updateCallStatus();
			
			return true;
		}
		catch(Throwable e){
			core.logException(1, "API_SetLine",e);
			return false;
		}
	}

	//selects the call matching the given text as the default line
	public final boolean setLineEx(String lineText) {
		try{
			if(core==null) return false;
			
			if(lineText==null || lineText.length()<=0){
				if(core.logLevel>=5)log(5,"WARNING,apicall API_SetLineEx no line parameter");
				return false;
			}

			if(core.logLevel>=5)log(5,"EVENT,apicall API_SetLineEx "+lineText);


			boolean res = false;
			// The text is passed unchanged to callManager.findByText; a match without a positive
			// line is ignored.
			CallSession ep = callManager.findByText(lineText);
			if(ep!=null && ep.line>0){
				if(defaultLine!=ep.line)core.postEvent("LINE,"+SipCore.toStr(ep.line),false);		
				defaultLine = ep.line;
				res = true;
			}
			
			// The state flag and status refresh happen even when no session matched and false is
			// returned.
			core.stateChanged = true;
			
			if(core.activityState<0)core.activityState = 0;

			updateCallStatus();
			
			return res;
		}
		catch(Throwable e){
			core.logException(1, "API_SetLineEx",e);
			return false;
		}
	}

	public final int getLine() {
		try{
			if(core!=null && core.logLevel>=5)log(5,"EVENT,apicall API_GetLine");
			
			// A non-positive default line is reported as -1, the same value as an error.
			if(defaultLine<=0) return -1;

			return defaultLine;
		}
		catch(Throwable e){
			core.logException(1, "API_GetLine",e);
			return -1;
		}
	}
	
	public final int getLineStatus(int line) {
		try{
			if(core!=null && core.logLevel>=5)log(5,"EVENT,apicall API_GetLineStatus");
			
			// Returns the raw numeric state; -1 means no session on the resolved line.
			CallSession ep = callManager.findByLine(defaultLine>0 && line<=0 ? defaultLine : line, false);
			if(ep==null){
				if(core.logLevel>=2)log(2,"WARNING,No such line "+SipCore.toStr(line));                            
				return -1;
			}

			return ep.state;
		}
		catch(Throwable e){
			core.logException(1, "API_GetLineStatus",e);
			return -1;
		}
	}
	
	public final String getLineStatusText(int line) {
		try{
			if(core!=null && core.logLevel>=5)log(5,"EVENT,apicall API_GetLineStatusText");
			
			CallSession ep = callManager.findByLine(defaultLine>0 && line<=0 ? defaultLine : line, false);
			if(ep==null){
				if(core.logLevel>=2)log(2,"WARNING,No such line "+SipCore.toStr(line));                            
				return "";
			}

			// Uses the same lookup as getLineStatus and converts the state through
			// core.statusToText.
			return  core.statusToText(ep.state);
		}
		catch(Throwable e){
			core.logException(1, "API_GetLineStatusText",e);
			return "";
		}
	}
	
	/**
	 * Queue an outgoing call.
	 * @param line The line to use for the call. use 0 to use default
	 * @param number target number, the default target is used if empty
	 * @return True if the call was queued
	 */
	public final boolean makeCall(int line,String number) {
		return placeCall(line,number,-1);
	}

	/**
	 * Queue an outgoing call.
	 * @param line The line to use for the call. use 0 to use default
	 * @param callType call type; values above 0 request video
	 * @return True if the call was queued
	 */
	public final boolean makeCallTyped(int line,String number,int callType) {
		return placeCall(line,number,callType);
	}

	
	/**
	 * Returning true means only that the request was queued; it is rejected if the API is
	 * disallowed, or if video (callType above 0) is asked for below license level 40.
	 */
	public final boolean placeCall(int line,String number,int callType){
		try{
			if(!apiBusy){apiBusy=true;apiStart(false);}

			if(core==null) return false;

			if(core!=null && core.logLevel>=5)log(5,"EVENT,apicall API_Call. line: "+SipCore.toStr(line)+", number: "+number+", type: "+SipCore.toStr(callType) +", audiodirection: "+SipCore.toStr(2)+", videodirection: "+SipCore.toStr(2));
			

			if(!SipCore.apiAllowed){
				log(1,"ERROR,api not allowed");
				return false;
			}

			if(callType>0 && SipCore.licenseLevel<40) {
				log(1,"ERROR,video call not allowed with this license");
				return false;
			}
			
			core.stateChanged = true;

			// The shared call timers and phase are reset for every request, even ones later
			// rejected for a missing number.
			core.resetState(false,21,true);
			if(!core.started) core.start();

			core.callDuration = 0L;
			core.callPhase = 6;
			core.callStartTime = SipCore.now();
			core.lastActionTime = SipCore.now();
			core.lastApiTime = SipCore.now();
			core.connectTime = 0;

			if(core.activityState<0)core.activityState = 0;

			// A null or empty number falls back to defaultTarget; if that is also empty the call
			// is refused.
			if(number==null || number.length()<=0) number=defaultTarget;
			if(number.length()<=0 ){
				log(1,"ERROR,no target number");
				return false;
			} 


			String s2 = core.filterInput(number, number);	
			EndpointInfo e = new EndpointInfo();
			e.target = s2;
			e.audioDirection = SipCore.toStr(2);
			e.videoDirection = SipCore.toStr(2);
			// Line and type are stored as given; 0 or -1 is not resolved here.
			e.line = line;
			e.type = callType;
			e.time = SipCore.now();

			if(pendingCalls==null) pendingCalls = Collections.synchronizedList(new LinkedList());
			// Locks the list so the size check, clear and add happen as one step; at more than 300
			// pending entries the whole queue is dropped before this one is added.
			synchronized (pendingCalls){
				if(pendingCalls.size()>300){
					if(core.traceLevel>4)log(5,"WARNING,too many calls pending. clearing queue.");
					pendingCalls.clear();
				}
				pendingCalls.add(e);
			}

			return true;
		}
		catch(Throwable e){
			core.logException(1, "API_Call",e);
			return false;
		}
	}
	//************************************** API END **********************************************



}
