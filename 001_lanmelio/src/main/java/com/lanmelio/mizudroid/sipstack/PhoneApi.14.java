/*
 * Exposes the phone's public API calls: chat, typing notices, INFO and USSD requests, voicemail
 * checks, voice recording control and audio device and MAC queries. Most calls follow the same
 * path. They log the call at level 5, check license and state flags on SipCore, run string
 * arguments through core.processParam and replace a line of 0 or below with defaultLine. The call
 * is then handed to callManager.sendRequest with a numeric request code, or written into fields on
 * core. Both core and callManager must be set first, since most methods return false while either
 * is null. Exceptions are caught and passed to core.logException, and the method then returns
 * false.
 */
package com.lanmelio.mizudroid.sipstack;
import java.util.Iterator;
import java.util.List;

final public class PhoneApi {

	OwnerRef listener = null;
	
	boolean started = false;

	public String server = "";
	public String label = "";
	String password = "";
	public String authUserName = "";
	public int retryCount = 0;
	public String userAgent = "";
	public int proxyPort = 0;
	public String authNonce2 = "";
	public String authOpaque2 = "";
	public String authNonce3 = "";
	public long startTime = 0L;
	public SipCore core = null;
	int counter2 = 0; 
	public long lastCheckTime = 0L;
	/**
	 * Line used when a caller passes 0 or below. The value -2 is left alone, and the substitution
	 * only happens while defaultLine is positive.
	 */
	public int defaultLine = 1;
	String authUser2 = "";
	String authLine = "";
	boolean audioDeviceRequested = false;
	
    public List pendingCalls = null;

    int lastEvent = -9; 
    boolean checkPending = false;
	
	public boolean autoAnswer = false;

	public CallManager callManager = null;
	
	/**
	 * Static, so it is shared by every instance. sendChat and startChat set it before calling
	 * apiStart(false), so apiStart runs only on the first such call. Nothing in this class sets it
	 * back to false.
	 */
	public static boolean apiBusy = false;

    /**
     * Cleared at the start of every voiceRecord call. It is set, together with activeCall, only
     * when a stop request arrives while a call is active.
     */
    boolean pendingReinvite = false;
    CallSession activeCall = null;
	
	public AudioPlayer eventSink = null;

	// callid: -2 = all calls, 0 or below = the default line
	public final boolean sendInfo(int callid, String content)
	{
		try {
			if (core != null && core.logLevel>=5)
				log(5,"EVENT,apicall API_Info "+SipCore.intToString(callid)+","+content);
			// Example: callid 0 with defaultLine 3 becomes 3. The value -2 is kept so it still
			// means all calls. With defaultLine 0, the 0 stays.
			if (callid<=0 && callid!=-2 && defaultLine>0) callid = defaultLine;
			
			if (callManager == null) return false;
			// INFO needs a pending or active call. Otherwise an INFO,ERROR event is raised for the
			// resolved callid.
			if (!callManager.hasPendingCall() && !callManager.hasActiveCall()) {
				log(1,"ERROR, no active call on info");
				core.sendEvent("INFO,ERROR,"+SipCore.intToString(callid)+",,no call in progress",false);
				return false;
			}
			
			core.registerActivity(false, 26, true);
			content = core.processParam(content, content);
			// Request code 40 carries the processed content as the INFO body.
			if(callManager != null)		callManager.sendRequest(40, null, callid, content, "");
			
			return true;
		} catch (Throwable ex) {
			core.logException(1, "API_Info", ex);
		}
		return false;
	}
	
	public final boolean sendMessage(int line, String number, String message, int binaryLength)
	{
		// Plain messages have no group, so the group number is passed as an empty string.
		return sendMessageGuarded(line, number, "", message, binaryLength);
	}
	
	public final boolean sendMessageGuarded(int line, String number, String groupnumber, String message, int binaryLength)
	{
		// Stamped before the state gate. sendChat later clears it again once it is more than 2000
		// ms old.
		if (core != null) core.lastChatTime = SipCore.now();
	
		// An apiState of 0 or 2 blocks sending outright. A state of 6 is set to -1 before the chat
		// goes out.
		if (SipCore.apiState != 0 && SipCore.apiState != 2)
		{
			if (SipCore.apiState == 6) SipCore.apiState = -1;
			return sendChat(line, number, groupnumber, message, binaryLength);
		}
		return false;
	}

    public final boolean sendChat(int line, String number, String groupnumber, String message, int binaryLength)
    {
        try {
            if (!SipCore.apiAllowed) { log(1,"ERROR,api not allowed"); return false; }  
            
            if (!apiBusy) { apiBusy = true; apiStart(false); }
    		
            // Runs on every chat, before the core null check below.
            initAndStart(8); 
            
            if (core == null) return false;
            if (core.logLevel>=5)  log(5,"EVENT,apicall API_SendChat line: "+ SipCore.intToString(line)+", number: "+number+", group: " + groupnumber + ", id: " +SipCore.intToString(binaryLength)+", msg: "+message);
            if (line<=0 && line!=-2 && defaultLine>0 ) line = defaultLine;

            core.chatUsed = true;
            core.registerActivity(false, 27, true);
            number = core.processParam(number, number);
            message = core.processParam(message, message);
            groupnumber = core.processParam(groupnumber, groupnumber);

            // a missing target or message falls back to the group parameter
            if (number.length()<=0) { number = groupnumber; }
            if (message.length()<=0) { message=groupnumber; groupnumber=""; }
            
            // Failures are reported as CHATREPORT with status 3 and a reason. A send that goes
            // ahead is reported with status 0, just before sendChatMessage.
            if (number.length()<=0)
            {
                log(5,"EVENT,apicall API_SendChat number parameter missing");
                core.sendEvent("CHATREPORT,"+SipCore.intToString(line)+","+SipCore.formatNumber(number)+",3,No target was specified,"+groupnumber+","+core.escapeMessage(message), false); 
                return false;
            }
            if (message.length()<=0) 
            {
                if (core.logLevel>=5) log(5,"EVENT,apicall API_SendChat message parameter missing");
                core.sendEvent("CHATREPORT,"+SipCore.intToString(line)+","+SipCore.formatNumber(number)+",3,Empty message,"+groupnumber+","+core.escapeMessage(message), false);
                return false;
            }            

           if (callManager == null) {
        	   log(1,"ERROR,sip stack not started yet");
               core.sendEvent("CHATREPORT,"+SipCore.intToString(line)+","+SipCore.formatNumber(number)+",3,SIP stack not started yet,"+groupnumber+","+core.escapeMessage(message), false); 
               return false; 
           } 
           
           // Clears lastChatTime when it is more than 2000 ms old or lies in the future, which
           // happens if the clock moved backward.
           if (core.lastChatTime!=0L && (SipCore.now()-core.lastChatTime>2000L || SipCore.now()-core.lastChatTime<0L)) core.lastChatTime = 0L;

           core.sendEvent("CHATREPORT,"+SipCore.intToString(line)+","+SipCore.formatNumber(number)+",0,", false);            
            
           // binaryLength travels as a string id next to the message and group.
           callManager.sendChatMessage(1, null, line, number, message, groupnumber,
                    SipCore.intToString(binaryLength), true); 

           // Clamps a negative use count to zero and leaves positive counts as they are.
           if (core.apiUseCount<0) core.apiUseCount = 0; 

           log(1, "EVENT,Chat");
           return true;
      } catch (Throwable ex) { 
       	core.logException(1, "API_SendChat", ex);
      } 
      return false;
    }

    public final boolean sendUssd(int line, String method, String ussd)
    {
    	try {
    		if (core == null) return false;
    		
    		if (method == null || method.length()<=0) { log(1,"ERROR,API_SendUSSD: no method parameter"); return false; } 
    		if (ussd == null || ussd.length()<=0) { log(1,"ERROR,API_SendUSSD: no ussd message parameter"); return false; }
    		// A value of 0 disables USSD. A negative value counts as enabled and is set to 1
    		// further down.
    		if (SipCore.ims3gppUssd == 0) { log(1,"ERROR,API_SendUSSD: ims3gpp_ussd is disabled"); return false; } 
    		// The method is checked before trimming, so a padded value such as " INFO" is
    		// rejected.
    		if (!method.equalsIgnoreCase("INVITE") && !method.equalsIgnoreCase("INFO") && !method.equalsIgnoreCase("BYE")) { log(1,"ERROR,API_SendUSSD: invalid method: "+method); return false; }
    		
    		if (core.logLevel>=5) log(5,"EVENT,apicall API_SendUSSD "+ SipCore.intToString(line)+","+method+","+ussd);
    		method = method.trim();
    		ussd = ussd.trim();
    		ussd = core.processParam(ussd, ussd);
    		
    		if (line<=0 && line!=-2 && defaultLine>0 ) line = defaultLine;
    		
    		if (SipCore.ims3gppUssd<0) SipCore.ims3gppUssd = 1; 
    		
    		
    		// INVITE needs no existing call. It starts a new call whose number is the USSD text
    		// prefixed with "USSD__".
    		if (method.equalsIgnoreCase("INVITE")) return (startCallNow(line, "USSD__"+ussd, 0, 2, 2));

    		if (callManager == null) {
        	   log(1,"ERROR, SIP stack not started yet on USSD");	   
        	   return false; 
    		} 
    		// INFO and BYE go into an existing call, so at least one active call is required.
    		if (callManager.activeCallCount() <= 0) {
        	   log(1,"ERROR, no active call for USSD");	   
        	   return false;
    		} 

    	    core.registerActivity(false, 26, true);
    	    // Request code 43 carries the method name and the USSD text.
    	    if(callManager != null)	callManager.sendRequest(43, null, line, method, ussd);
    		
          return true;
    	} catch (Throwable ex) { 
    		core.logException(1, "API_SendUSSD", ex);
    	}
    	
    	return false;
    }

    public final boolean sendChatComposing(int line, String number)
    {
    	 try {
    		 if (core == null) return false;
    	     
    		 // Typing notices are only sent once core.messageSent is true. Before that the call is
    		 // ignored and returns false.
    		 if (!core.messageSent) { 
    	    		if (core.logLevel>=5) log(5,"EVENT,apicall API_SendChatIsComposing "+ SipCore.intToString(line)+" no any message was sent before, so ignoring."); 
    		 	return false;
    	     }
    		 
    		 // An ims3gppComposing value of 0 turns composing notices off.
    		 if (SipCore.ims3gppComposing == 0) { 
 	    		if (core.logLevel>=5) log(5,"EVENT,apicall API_SendChatIsComposing "+ SipCore.intToString(line)+" disabled for 3gpp"); 
 	    		return false;
 	    	 }
    		 
 	    	 if (core.logLevel>=5) log(5,"EVENT,apicall API_SendChatIsComposing "+ SipCore.intToString(line)); 
 	    	if (line<=0 && line!=-2 && defaultLine>0 ) line = defaultLine;
    		 
             core.chatUsed = true;
    		 number = core.processParam(number, number);
    		 
    		 if (callManager == null) return false;
    		 // Request code 32 sends the typing notice to the processed number.
    		 callManager.sendRequest(32, null, line, number, "");
    		 
    	  return true;
    	 } catch (Throwable ex) { 
    		 core.logException(1, "API_SendChatIsComposing", ex);
    	 } 
    	 return false;
    }
	
	
    public final boolean checkVoicemail(int line)
    {
    	try {
    		if (core == null) return false;
    		if (core != null && core.logLevel>=5) log(5,"EVENT,apicall API_CheckVoicemail "+ SipCore.intToString(line));
    		// Voicemail needs licenseLevel 30 or higher.
    		if (SipCore.licenseLevel < 30) { log(1,"ERROR,voicemail not available with this license"); return false; }
    	    if (line<=0 && line!=-2 && defaultLine>0) line = defaultLine;
    	
    	    if (callManager == null) return false;
    	    // Marks the voicemail state as out of date before request 21 is sent.
    	    core.voicemailUpToDate = false;
    	    callManager.sendRequest(21, null, line, "", ""); 
    	    if (core.logLevel>=2) log(2,"EVENT,Check Voicemail");
    	  return true;
    	} catch (Throwable ex) { 
       	 core.logException(1, "API_CheckVoicemail", ex);
       } 
       return false;
	}	
	
    public final boolean setRecordMode(int path)
    {
    	 try {
    		if (core == null) return false;	   
     		if (core != null && core.logLevel>=5) log(5,"EVENT,apicall API_Record "+ SipCore.intToString(path));;
     		// Needs licenseLevel 30 or higher and a positive voiceRecordLicense. It only stores
     		// the global mode and does not touch any call.
     		if (SipCore.licenseLevel < 30 || SipCore.voiceRecordLicense <= 0) { log(1,"ERROR,voice record not available with this license"); return false; }
     		core.voiceRecordMode = path;
    	     
    	 } catch (Throwable ex) { 
       	 core.logException(1, "API_Record", ex);
       } 
       return false;
    }
	
    public final boolean startChat(String number)
    {
    	 try {
     		if (core != null && core.logLevel>=5) log(5,"EVENT,apicall API_ChatX "+ number);

     	     // Starts the API on first use, in the same way as sendChat.
     	     if (!apiBusy) { apiBusy = true; apiStart(false); }
     		
     	     if (core == null) return false;
    	  
    	     core.registerActivity(false, 271, true); 
    	  
    	              try {
            	        	if (core != null)
            	        	{
            					// Checked in order: a server must be set, either here or as
            					// SipCore.defaultServer. Then some username must be available from
            					// label, authUserName, presetAuth or the number itself containing
            					// '@', '.' or ':'. These failures are only logged.
            					if (server.length() < 2 && SipCore.defaultServer.length()<=0) {                                            log(1,"ERROR,no server selected (5)"); }
            					else if (label.trim().length() <= 0 && authUserName.trim().length() <= 0 && SipCore.presetAuth.length()<=0 && number.indexOf('@')<0 && number.indexOf(".")<0 && number.indexOf(":")<0) {  log(1,"ERROR,invalid username for chat");  }
            					else 
            					{ 
            					    // If no username is configured and the number looks like
            					    // user@host, a generated username is stored in label.
            					    if (label.trim().length() <= 0 && authUserName.trim().length() <= 0 && SipCore.presetAuth.length()<=0 && number.indexOf('@')>=0 && (number.indexOf(".")>=0 || number.indexOf(":")>=0) ) 
            					    {
               							String s = core.autoUsername();
               							log(5, "EVENT,auto set username c to " + s);
               							label = s;
               					    }
               					   
            					    // A missing password is only a warning. It is logged at level
            					    // 5 when SipCore.passwordOptional is set and at level 1
            					    // otherwise.
            					    if (password.trim().length() <= 0 && SipCore.presetAuth.length()<=0 && core.authToken.length()<=0)  {
            					        if (SipCore.passwordOptional) { log(5,"WARNING,no password for chat"); }
            					        else { log(1,"WARNING,no password for chat"); }
            					    }
            					  
            					   if (core.hasError()) core.showError(core.errorText + " (" + SipCore.intToString(core.errorCode) + ")");
            					   else if (core.keyRequired && core.licenseKey.length()<2) { log(1,"ERROR, enter your key first"); } 
            					   else
            					   {
            					   	// The status is set to "Chat" both before and after
            					   	// initAndStart(9).
            					   	setStatus("Chat"); 
            					   	initAndStart(9);
            					   	setStatus("Chat");
            					   }
            					}
            	        	}
                       }
                       catch (Throwable ex) 
                       {
                           core.logException(1, "phone.chat", ex);
                       } 
    
             core.lastApiCall = SipCore.now();
             core.chatUsed = true;
         
           // Returns true whenever core is set, even when a check above only logged an error. The
           // result therefore does not show whether the chat was started.
           return true;
    	} catch (Throwable ex) { 
    		core.logException(1, "API_Chat", ex);
    	} 
    	return false;
    }	

    // path2 may be "null", "localfile", an ftp/http url or a file name
    public final boolean voiceRecord(int path, int line, String path2, int cid)
    {
    	 try {
    		if (core == null) return false;
    		if (core.logLevel>=5) log(5,"EVENT,apicall API_VoiceRecord s: "+ SipCore.intToString(path)+", n: "+ SipCore.intToString(line)+", f: "+ path2 +", l: "+ SipCore.intToString(cid)+", c: "+ SipCore.intToString(core.voiceRecordMode));;
    		if (SipCore.licenseLevel < 30 || SipCore.voiceRecordLicense <= 0) { log(1,"ERROR,voice record not available with this license"); return false; }
    		
    	     core.lastApiCall = SipCore.now();
    		
    		path2 = core.processParam(path2, path2);
    		String fn = "";
    		
    		// The literal "null" forces path 0. "localfile" turns any nonzero path into 1.
    		if (path2.equalsIgnoreCase("null")) 
    		{
    			path = 0;
    		}
    		else if (path2.equals("localfile")) 
    		{
    			if (path != 0) path = 1;
    		}
    		else if (path2.length()>5 && (path2.indexOf("ftp")==0 || path2.indexOf("http")==0)) 
    		{
    				// split the url into its base and the file name
    				int ix=0;
    				if (path2.indexOf("ftp")==0) 
    				{
    					core.voiceRecordFtpUrl = path2;
    					log(5, "EVENT,voicerec ftp url a0: " + core.voiceRecordFtpUrl);

    					if (path2.charAt(path2.length()-1) == '\\' || path2.charAt(path2.length()-1) == '/')
    					{ }
    					else for (ix=path2.length()-1 ; ix>=5 ; ix--)
    					{
    						if (path2.charAt(ix) == '\\' || path2.charAt(ix) == '/')
    						{
    							core.voiceRecordFtpUrl = path2.substring(0,ix) + "/FILENAME";
    							fn = path2.substring(ix+1);
    							log(5, "EVENT,ftp url set a: " + core.voiceRecordFtpUrl + ", file: " + fn);
    							break;
    						}
    					}
    				}
    				else if (path2.indexOf("http")==0) 
    				{
    					core.voiceRecordHttpUrl = path2;
    					log(5, "EVENT,voicerec http url a0: " + core.voiceRecordHttpUrl);

    					if (path2.charAt(path2.length()-1) == '\\' || path2.charAt(path2.length()-1) == '/')
    					{ }
    					else 
    					{
    						// The first .wav, .mp3, .gsm or .ogg found at an index above 0 marks
    						// the end of the file name. Without one, the name runs to the last
    						// character.
    						int ex=path2.toLowerCase().indexOf(".wav");
    						if (ex<=0) ex=path2.toLowerCase().indexOf(".mp3");
    						if (ex<=0) ex=path2.toLowerCase().indexOf(".gsm");
    						if (ex<=0) ex=path2.toLowerCase().indexOf(".ogg");
    						ix = path2.length()-1;
    						if (ex>0) ix=ex+3;
    						for (int i=ix ; i>=6 ; i--)
    						{
    							if (path2.charAt(i) == '\\' || path2.charAt(i) == '/' || path2.charAt(i) == '=' || path2.charAt(i) == '&' || path2.charAt(i) == '?' || path2.charAt(i) == ':')
    							{
    								String fn2 = path2.substring(i+1,ix+1).trim();
    								if (fn2.length() > 0) fn = fn2;
    								log(5, "EVENT,http url set aa: " + core.voiceRecordHttpUrl + ", file: " + fn);
    								break;
    							}
    						}
    					}
    				}

    				// Recording to an url uses mode 2 when the path was 1 or 4 and above.
    				if (path == 1 || path>=4) path = 2;
    		} else fn = path2;

    		// An empty name never overwrites a previously set voiceRecordFile.
    		if (fn.length()>0) core.voiceRecordFile = fn;
    		
    		// A path of 4 or above is resolved in this order: a positive voiceRecordMode, then 2
    		// if any upload url is set, then 1.
    		if (path>=4) 
    		{
    			if (core.voiceRecordMode > 0) path = core.voiceRecordMode;
    			else if (core.voiceRecordHttpUrl.length()>0 || core.voiceRecordFtpUrl.length()>0) path = 2; 
    			else path = 1;
    		}
    		
    		CallSession ep = null; 
    		
    		// A cid of 0 or below uses defaultLine when it is positive, and cid below -1 skips the
    		// call lookup. Only calls with state 7 through 16 are kept.
    		if (cid>=-1 && callManager != null){  
    			ep = callManager.findCall(defaultLine>0 && cid<=0?defaultLine:cid, false);
        		if (ep != null && (ep.state<7 || ep.state>16)) ep = null;
    		}
    		
    		// Falls back to the first call when the lookup failed, or when it found a closing call
    		// (state 15 or above) with a different callId.
    		if (cid>=-1 && cid!=0 && callManager != null && (ep==null || (ep.state>=15 && ep.callId!=cid))) { 
    			ep = callManager.firstCall();
    			if (ep != null && (ep.state<7 || ep.state>16)) ep = null;
    		}
    		
    		// A chosen call in state 15 or 16 counts as closed and the request is refused. Only
    		// states 7 through 14 go on with a specific call.
    		if (ep != null && ep.state>=15) {
        		log(4,"EVENT,api_voicerec call is already closed "+ep.description);
        		return false;
        	}
    		
    		pendingReinvite = false;
    		
    		if (path == 0 && line>1) //not globally turning off
    		{
    			boolean rr = true;
    		    // Without a target call, the persisted last mode is reset to 0.
    		    if (ep == null && core.lastEpRecordMode != 0) { core.lastEpRecordMode = 0; core.saveSetting("lastepvoicerecording", core.lastEpRecordMode);  }
    		    
    			if (callManager==null || callManager.calls == null) { core.voiceRecordMode = 0;  return false;  }

    		    // With no active call there is nothing to stop. The mode is cleared on the call,
    		    // or globally when there is none, and the method returns false.
    		    if (!callManager.hasActiveCall()) 
    		    {
        			if (ep != null) ep.recordMode = 0;
        			else core.voiceRecordMode = 0; 

    		    	rr = false;
    		    }
    		    else
    		    {
       			 // With an active call, the recording mode is left as it is. Only the call and the
       			 // pendingReinvite flag are recorded, and true is returned.
       			 activeCall = ep;
        		 pendingReinvite = true;
    		    }
    		    
    			if (rr) { if (core.logLevel>=4) log(4,"EVENT,api_voicerec stopped "+SipCore.intToString(path)+", cfg: "+SipCore.intToString(core.voiceRecordMode)+", ep: "+(ep==null?"global":ep.description)+", file: "+core.voiceRecordFile+", url: "+core.voiceRecordHttpUrl+" "+core.voiceRecordFtpUrl); }
				else if (core.logLevel>=4) log(4,"EVENT,api_voicerec nothing to stop "+SipCore.intToString(path)+", cfg: "+SipCore.intToString(core.voiceRecordMode)+", ep: "+(ep==null?"global":ep.description)+", file: "+core.voiceRecordFile+", url: "+core.voiceRecordHttpUrl+" "+core.voiceRecordFtpUrl);

    			return rr;
    		} 
    		else 
    		{
    			boolean rr = true;
  			    if (path >= 4) 
  			    { 
 					// Default chain: defaultRecordMode, then voiceRecordMode, then
 					// lastEpRecordMode, then 1. The first positive value is stored and used.
 					if (core.defaultRecordMode<=0) core.defaultRecordMode = core.voiceRecordMode;
 					if (core.defaultRecordMode<=0) core.defaultRecordMode = core.lastEpRecordMode;
 					if (core.defaultRecordMode<=0) core.defaultRecordMode = 1;
 					path = core.defaultRecordMode;
  			    }
    			    

    			if (ep != null)
    			{
    				// lastRecordMode keeps the most recent positive mode, so a later stop does not
    				// lose it.
    				if (fn.length()>0 && path>0) ep.recordFile = fn;
    				ep.recordMode = path;
    				if (path>0) ep.lastRecordMode = path;
    			}
    			else
    			{
    				core.voiceRecordMode = path;
    				
    				// Without a specific call, the mode goes to every call in state 7 through 14.
    				// A file name is only given to calls that have none yet.
    				if (callManager != null && callManager.calls != null) for (Iterator eps = callManager.calls.iterator(); eps.hasNext();)
   				    {
   				    	CallSession eps2 = (CallSession)eps.next();
   				    	
   				    	if (eps2 != null && eps2.state>=7 && eps2.state<15)
   				    	{
   				    		if (eps2.recordFile.length()<=0 && fn.length()>0 && path>0) eps2.recordFile = fn;
   				    		eps2.recordMode = path;
   				    		if (path>0) eps2.lastRecordMode = path;
   				    	}
   				    }
    			}

    			// The setting is saved under "lastepvoicerecording" only when the mode changed.
    			if (core.lastEpRecordMode !=path) {  core.lastEpRecordMode = path; core.saveSetting("lastepvoicerecording", core.lastEpRecordMode);  }
    				
    			if (core.logLevel>=4) log(4,"EVENT,api_voicerec succeed "+SipCore.intToString(path)+", cfg: "+SipCore.intToString(core.voiceRecordMode)+", ep: "+(ep==null?"global":ep.description)+", file: "+core.voiceRecordFile+", url: "+core.voiceRecordHttpUrl+" "+core.voiceRecordFtpUrl);

    			return rr;
    		}
    			
    	} catch (Throwable ex) { 
       	 core.logException(1, "API_VoiceRecord", ex);
       } 
      return false;
    }
    
    public final boolean selectAudioDevice()
    {
    	 try {
        	if (core == null) return false;
        	
        	if (core.logLevel>=5) log(5,"EVENT,apicall API_AudioDevice");
        	core.lastApiCall = SipCore.now();
        	// Only records the request and the time of the call. It returns true whenever core is
        	// set.
        	audioDeviceRequested = true;
        	    	 
        	return true;       	
   	     } catch (Throwable ex) { 
   	    	core.logException(1, "API_AudioDevice", ex);
   	    } 
   	     return false;
    }
    
    public final String getMac()
    {
    	try {
    		if (core == null) return ""; 
    		core.lastApiCall = SipCore.now();
    		if (core.logLevel>=5) log(5,"EVENT,apicall API_GetMAC");

    		// Returns an empty string when core is null or the lookup throws.
    		return SipCore.getMacAddress();
    	} catch (Throwable ex) { 
    		core.logException(1, "API_GetMAC", ex);
    	} 
    	return "";
    }
    
    public final void logTestEvent() {
        log(1,"EVENT,works");
    }


    public static String getNoValue(){return "";}

    public static String getDefaultValue()
    {
    return SipCore.localize("Ъйну-згo-Зağrı");
    }


    public final String getAudioDevice(int x)
    {
    		if (core == null) return "ERROR: not initialised"; 
            core.lastApiCall = SipCore.now();
            String device = core.playbackDevice;
            // 0 selects recording, 1 playback and 2 ringer. Any other value keeps the playback
            // device the variable was initialised with.
            switch(x)
            {
               case 0:
                  device = core.recordingDevice;
                  break;
               case 1:
                  device = core.playbackDevice;
                  break;
               case 2: 
                  device = core.ringerDevice;
                  break;
            }
          	if (core.logLevel>=5) log(5,"EVENT,apicall API_GetAudioDevice "+SipCore.intToString(x)+": " + device);; 
    	  	if (core.apiUseCount<0) core.apiUseCount = 0;
    	  	
    	  	// Unlike the methods above, this one has no exception handler. A null core returns an
    	  	// error string instead of an empty one.
    	  	return SipCore.localize(device);
    }
	
}
