/*
 * Gives outside callers one entry point to a SipCore and its CallManager, to send raw SIP, read
 * headers, SDP fields and whole messages, and store per-line parameters, extra SIP headers and SDP
 * fields. Reads look up the call session for a line through callManager.getSession and fall back
 * to the message fields kept on core when the session has nothing. Writes go to a running session
 * (state 12 through 14) when there is one, and otherwise to core-wide defaults, next-call values
 * or the per-line parameter maps held on core. Errors are caught and turned into false or a string
 * beginning with "ERROR:", so callers never see an exception.
 */
package com.lanmelio.mizudroid.sipstack;
import java.util.HashMap;

public final class PhoneApi {
	OwnerRef lis =  null;
	boolean started = false;
	public boolean enabled3 = false;
	public String server = "";
	public String label = "";
	String password = "";
	public String authUserName = "";
	String authName = "";
	public String authNonce = "";
	public String statusText = "";
	public String authNonce3 = "";
	public long  startTime = 0;
	
	public SipCore core = null;
	int counter2 = 0;
	
	/**
	 * Line used when a caller passes a line of zero or less, if this value is positive; getSession
	 * lookups below use the expression (defaultLine>0 && lineN<=0) ? defaultLine : lineN.
	 */
	public int defaultLine = 1;
	boolean apiStarted = false;
	boolean checkPending = false;
	/**
	 * Must be set before sendSip can queue anything. The lookup methods skip the session search
	 * when it is null and use core's data instead.
	 */
	public CallManager callManager = null;
    boolean apiCalled = false;
    public AudioPlayer eventSink = null;
    
    
	//Send a raw SIP message on the given line
	public final boolean sendSip(int lineN, String uri_, String msg_, String relp_)
	{
		// Checks run in this order: core, a non-empty first string, the restriction flag, an
		// access key when one is required (a key shorter than 2 chars is rejected), and then
		// callManager. The first one that fails returns false.
		try
		{
            if (core==null) return false;

			if (uri_==null || uri_.length()<=0)
			{
				log(2,"ERROR,missing message to send");
				return false;
			}
	        if (core.isRestricted())
	        {
	            core.showStatus(core.restrictionMessage+" ("+SipCore.intToString(core.restrictionCode)+")");
	            return false;
	        }
	        
            if (core.accessKeyRequired && core.accessKey.length()<2)
            {
                log(1,"ERROR, enter your key first");
                return false;
            }
	        
			if (callManager==null)
			{
				log(2,"ERROR,Not initialized");
				return false;
			}
			
            core.apiUsed = true;

            // Neither string may be null when it reaches normalization or the length() calls in
            // the log line. A null body becomes the literal text "null", but a null account
            // becomes empty.
            if (msg_==null) msg_="null"; 
            if (relp_==null) relp_=""; 

            String uri = core.normalizeApiString(uri_,uri_);
            String msg = core.normalizeApiString(msg_,msg_);
            String relp = core.normalizeApiString(relp_,relp_);

            
			if (core.logLevel>=5) log(5,"EVENT,apicall API_SendSIP. line: "+SipCore.intToString(lineN)+", msg: "+SipCore.intToString(uri.length())+", body: "+SipCore.intToString(msg.length())+", account: "+SipCore.intToString(relp.length()));

            // Command 42 gets the line unchanged, so -1 from sendMessage reaches callManager as
            // is. A true result only means the command was handed to callManager.
            callManager.postCommandWithData(42, null, lineN,uri,msg,relp,"",false);
            return true;
		}
		catch(Throwable t)
		{
			core.logError(1,"API_SendSIP",t);
    		return false;
		}					
	}	

	public final boolean sendMessage(String msg_)
	{
        // The whole message goes in the first argument, with an empty body and account, on line
        // -1.
        return sendSip(-1,msg_, "", "");
    }
    
    
    
	public final String getSipHeader(int lineN,String hdr)
	{
		try
		{
            if (core.logLevel>=5) log(5,"EVENT,apicall API_GetSIPHeader "+hdr+" for line "+SipCore.intToString(lineN));

            if (core==null) return "";
            
            hdr = core.normalizeApiString(hdr,hdr);
            String response="";
            CallSession ep = null;
            
            if (lineN!=-2 && callManager!=null)
            {
           		ep = callManager.getSession((defaultLine>0 && lineN<=0) ? defaultLine : lineN,false);
            }
            
            if (ep!=null)
            {
            	response = ep.lastReceived.text;
                if (response.length()<=0) response = ep.lastMessage;
            }
            
            if (response.length()<=0) response = core.lastMessage;
            
            if (response.length() <= 0)
            {
            	if (core.logLevel>=5) log(5,"EVENT,no message received yet for API_GetSIPHeader "+hdr);
            	return "ERROR: no message received yet";
            }

            else
            {
                // Adds the colon only when "name:" really occurs in the message, so "Contact"
                // becomes "Contact:". An empty hdr throws at charAt, and the catch then returns
                // "ERROR: software error".
                if (hdr.charAt(hdr.length()-1)!=':' && response.indexOf(hdr+":")>=0) hdr+=":";
                
                //fall back to the header with the counterpart meaning
                if (response.indexOf(hdr)<0)
                {
                    if ((hdr.equalsIgnoreCase("User-Agent:") || hdr.equalsIgnoreCase("User-Agent"))) hdr = "Server:";
                    else if ((hdr.equalsIgnoreCase("Server:")  || hdr.equalsIgnoreCase("Server"))) hdr = "User-Agent:";
                    else if ((hdr.equalsIgnoreCase("Warning:") || hdr.equalsIgnoreCase("Warning"))) hdr = "Reason:";
                    else if ((hdr.equalsIgnoreCase("Reason:") || hdr.equalsIgnoreCase("Reason"))) hdr = "Warning:";
                }
                
                // Matching uses case-sensitive indexOf over the whole message text. The value
                // returned is the text after the name, up to the next carriage return, with spaces
                // trimmed.
                if (response.indexOf(hdr)<0) 
                {
                	if (core.logLevel>=5) log(5,"EVENT,header not found for API_GetSIPHeader "+hdr);
                	return "ERROR: header not found";
                }
                else
                {
                    return core.extractHeaderValue(response, hdr, "\r", false).trim();
                }
            }
		}
		catch(Throwable t)
		{
			core.logError(1,"API_GetSIPHeader",t);
    		return "ERROR: software error";
		}					
	}
    /**
     * Any result that starts with "ERROR", including a header value that really begins with that
     * word, is turned into an empty string.
     */
    public final String getSipHeaderOrEmpty(int lineN,String hdr)
    {
    	String d=getSipHeader(lineN,hdr);
        if (d.indexOf("ERROR")==0) return "";
        else return d;
    }
	

	public final String getSdpField(int lineN,String hdr)
	{
		try
		{
            if (core.logLevel>=5) log(5,"EVENT,apicall API_GetSDPField "+hdr+" for line "+SipCore.intToString(lineN));

            if (core==null) return "";

            hdr = core.normalizeApiString(hdr,hdr);
            String response="";
            CallSession ep = null;
            if (lineN!=-2 && callManager!=null)
            {
            	ep = callManager.getSession((defaultLine>0 && lineN<=0) ? defaultLine : lineN,false);
            }
            if (ep!=null)
            {
                // Prefers the stored SDP of the last received message. Otherwise it takes the text
                // after the first blank line ("\r\n\r\n") of the session's or core's last message.
                // A message with no blank line is searched whole.
                response = ep.lastReceived.sdp;
                if (response.length()<=0)
                {
                    response = ep.lastMessage;
                    if (response.contains("\r\n\r\n")) response = core.substringAfter(response,"\r\n\r\n", true);
                }
            }
            if (response.length()<=0)
            {
                response = core.lastMessage;
                if (response.contains("\r\n\r\n")) response = core.substringAfter(response, "\r\n\r\n", true);
            }

            if (response.length() <= 0)
            {
            	if (core.logLevel>=5) log(5,"EVENT,no message received yet for API_GetSDPField "+hdr);
                return "ERROR: no message received yet";
            }
            
            else
            {
                // Gives the last SDP line a terminator, so extraction up to "\r" also works for
                // the final field.
                response+="\r\n";

        		// "m" becomes "m=" when "m=" is in the body. Only the first match is returned, so
        		// with several m= lines you get the first media line.
        		if (hdr.charAt(hdr.length()-1)!='=' && response.indexOf(hdr+"=")>=0) hdr+="=";

                if (response.indexOf(hdr)<0) 
                {
                	if (core.logLevel>=5) log(5,"EVENT,header not found for API_GetSDPField "+hdr);
                	return "ERROR: header not found";
                }
                else 
                {
                    return core.extractHeaderValue(response, hdr, "\r", false).trim();
                }
            }
		}
		catch(Throwable t)
		{
			core.logError(1,"API_GetSDPField",t);
    		return "ERROR: software error";
		}					
	}
	

	/**
	 * Only positive line numbers select a session here; zero and negative lines go straight to
	 * core's messages, without the defaultLine mapping the other readers use.
	 */
	public final String getSipMessage( int lineN,int type,int which)
	{
		try
		{
			if (core==null) return "";
            
            
            CallSession ep = null;
            
            if (lineN>0)
            {
                if (callManager!=null)
				{
					ep = callManager.getSession(lineN,false);
					// Drops a session whose own line differs from the one asked for, so another
					// line's traffic is never returned.
					if (ep!=null && ep.line!=lineN)
					{
						ep=null;
						if (core.logLevel>=5) log(5,"EVENT,ep line doesnt match");
					}
				}
            }
            
            if (core.logLevel>=5) log(5,"EVENT,apicall API_GetSIPMessage "+SipCore.intToString(lineN)+"/"+SipCore.intToString(type)+"/"+SipCore.intToString(which)+" "+(ep==null ? "common" : "ep_"+core.stateName(ep.state)));
            
            String response = "";
            
            core.apiUsed = true;
                            
            if (ep!=null)
            {
                // type <= 0 picks the lastMessage family and any other type picks
                // lastOtherMessage. which 1 to 4 selects the Kind1..Kind4 slots, and any other
                // value the most recent one. For example, (2, 1, 0) returns session 2's
                // lastOtherMessage, or else core.lastOtherMessage.
                if (type<=0) switch (which)
                {
                    case 1: response = ep.lastMessageKind1;
                        break;
                    case 2: response = ep.lastMessageKind2;
                        break;
                    case 3: response = ep.lastMessageKind3;
                        break;
                    case 4: response = ep.lastMessageKind4;
                        break;
                    default: response = ep.lastMessage;
                        break;
                }
                else switch (which)
                {
                    case 1: response = ep.lastOtherMessageKind1;
                        break;
                    case 2: response = ep.lastOtherMessageKind2;
                        break;
                    case 3: response = ep.lastOtherMessageKind3;
                        break;
                    case 4: response = ep.lastOtherMessageKind4;
                        break;
                    default: response = ep.lastOtherMessage;
                        break;
                }
            }

            // Core is consulted with the same type and which choice, and only when the session
            // gave nothing.
            if (response.length()<=0)
            {
                if (type<=0) switch (which)
                {
                    case 1: response = core.lastMessageKind1;
                        break;
                    case 2: response = core.lastMessageKind2;
                        break;
                    case 3: response = core.lastMessageKind3;
                        break;
                    case 4: response = core.lastMessageKind4;
                        break;
                    default: response = core.lastMessage;
                        break;
                }
                else switch (which)
                {
                    case 1: response = core.lastOtherMessageKind1;
                        break;
                    case 2: response = core.lastOtherMessageKind2;
                        break;
                    case 3: response = core.lastOtherMessageKind3;
                        break;
                    case 4: response = core.lastOtherMessageKind4;
                        break;
                    default: response = core.lastOtherMessage;
                        break;
                }
            }

            if (response.length() <= 0)
            {
            	return "ERROR: SIP message not found";
            }
            else 
            {
            	return response;
            }
		}
		catch(Throwable t)
		{
			core.logError(1,"API_GetSIPMessage",t);
    		return "ERROR: software error";
		}					
	}
	
	
	public final boolean setLineParameter( int lineN,String parameter,String value,int startonly)
	{
		try
		{
			if (core==null) return false;
            
            // Line -2 means a global setting and hands over to setParameter before the apiAllowed
            // check.
            if (lineN==-2)
            {
            	return setParameter(parameter,value);
            }
            
            if (!SipCore.apiAllowed)
            {
            	log(1,"ERROR,api not allowed");
            	return false;
            }        		
            
            core.lastApiCallTime = SipCore.currentTime();
            
            core.apiUsed = true;
                            
            apiCalled = true;
            
            // Surrounding double quotes are removed both before and after normalization. For
            // example, "\"abc\"" is stored as abc.
            if (value.length()>1 && value.charAt(0)=='"' && value.charAt(value.length()-1)=='"') value = value.substring(1,value.length()-1).trim();

            parameter = core.normalizeApiString(parameter,parameter);
            // Parameter names are trimmed and lowercased, so keys are matched without regard to
            // case.
            parameter = parameter.trim().toLowerCase();
            value = core.normalizeApiString(value,value);
            value = value.trim();

            if (value.length()>1 && value.charAt(0)=='"' && value.charAt(value.length()-1)=='"') value = value.substring(1,value.length()-1).trim();  
            
            if (lineN==0)
            {
                if ((parameter.length()<=0 || (parameter.length()==4 && parameter.equals("NULL")) || (parameter.length()==9 && parameter.equals("undefined"))) &&
                    (value.length()<=0 || (value.length()==4 && value.equals("NULL")) || (value.length()==9 && value.equals("undefined"))))
                {
                    core.permanentLineParams = null; core.nextLineParams = null;
                	if (core.logLevel>=5) log(5,"EVENT,API_SetLineParameter line parameters cleared");
                    return false;
                }
            }
            
			// -1 means the default line. Any line still negative after this mapping is rejected.
			if (lineN==-1) lineN = defaultLine;
			if (lineN==-1)
			{
				CallSession ep = callManager.getSession((defaultLine>0 && lineN<=0) ? defaultLine : lineN,false);
				if (ep!=null) lineN=ep.line;
			}
			if (lineN<0) 
			{
				if (core.logLevel>=5) log(5,"EVENT,API_SetLineParameter invalid line "+SipCore.intToString(lineN));
				return false;			
			}

            // The value "DEF" is replaced by the entry for this parameter from
            // core.defaultSettings. When there is no such entry, the call returns true and stores
            // nothing.
            if ((value.length() == 3) && (value.equals("DEF")))
            {
            	String dval = core.getDefaultSetting(core.defaultSettings, parameter);
                if (dval == null)
                {
                    return true;
                }
                value = dval;
            }
            else if ((value.length() == 9) && (value.equals("undefined"))) 
            {
            	return false;
            }
					
			if (core.logLevel>=5) log(5,"EVENT,apicall API_SetLineParameter. line:  "+SipCore.intToString(lineN)+", key: "+parameter+", value: "+value);

            // Both maps are created lazily. They are keyed by line number, and key 0 holds the
            // settings for all lines, as getLineParameter reads them.
            if (core.permanentLineParams==null) core.permanentLineParams = new HashMap<Integer, HashMap<String, String>>();
            if (core.nextLineParams==null) core.nextLineParams = new HashMap<Integer, HashMap<String, String>>();
            
            HashMap<String, String> parameters_starting = core.permanentLineParams.get(lineN);
            HashMap<String, String> parameters_once = core.nextLineParams.get(lineN);
            

            // For a positive line, the value is first applied to a call in state 12 to 14 on that
            // line. With startonly <= 0 the call ends there and nothing is stored for later calls.
            // With startonly > 0 it goes on to store the value as well.
            if ((lineN>=-1) && (lineN!=0) && (callManager!=null) && !(value.length()==4 && value.equals("NULL")))
            {
                CallSession ep = callManager.getSession((defaultLine>0 && lineN<=0) ? defaultLine : lineN,true);
    			if (ep!=null && (ep.state<12 || ep.state>=15)) ep=null;
                
                if (ep!=null)
                {
                    ep.applyParameter(parameter, value);
                    if (startonly <= 0) 
                    {
                    	if (core.logLevel>=5) log(5,"EVENT,setting applied to current running line only: "+SipCore.intToString(ep.line));
                    	return true;
                    }
                    else 
                    {
                    	if (core.logLevel>=5) log(5,"EVENT,setting applied also for the current running line: "+SipCore.intToString(ep.line));
                    }	
                }
            }
            
            // The value "NULL" removes the key from the permanent map when startonly > 0, or from
            // the next-call map otherwise. Nothing is stored in that case.
            if (value.length()==4 && value.equals("NULL"))
            {
                if ((startonly>0) && (parameters_starting!=null))
                {
                    parameters_starting.remove(parameter);
                    if (core.logLevel>=5) log(5,"EVENT,permanent line settings cleared");
                }
                else if ((startonly<=0) && (parameters_once!=null))
                {
                    parameters_once.remove(parameter);
                    if (core.logLevel>=5) log(5,"EVENT,temporary line settings cleared");
                }
            }        
            else
            {
                // startonly > 0 stores into permanentLineParams, meant for every new call on this
                // line. Otherwise it stores into nextLineParams, meant only for the next new call.
                if (startonly>0)
                {
                    if (parameters_starting==null)
                    {
                    	parameters_starting = new HashMap<String, String>();
                    	core.permanentLineParams.put(lineN, parameters_starting);
                    }
                    parameters_starting.put(parameter, value);
                    if (core.logLevel>=5) log(5,"EVENT,setting will be applied for all new "+SipCore.intToString(lineN)+" line");
                }
                else 
                {
                    if (parameters_once==null)
                    {
                    	parameters_once = new HashMap<String, String>();
                    	core.nextLineParams.put(lineN, parameters_once);
                    }
                    parameters_once.put(parameter, value);
                    if (core.logLevel>=5) log(5,"EVENT,setting will be applied only for the next new "+SipCore.intToString(lineN)+" line");
                }    
            }
            
            return true;
		}
		catch(Throwable t)
		{
			core.logError(1,"API_SetLineParameter",t);
    		return false;
		}					
	}


    
	public final String getLineParameter( int lineN,String parameter)
	{
		try
		{
	        String response = "";

            if (core==null) return response;

            // Line -2 reads a global setting through getParameter, as the setter does.
            if (lineN==-2)
            {
            	return getParameter(parameter);
            }
            
            if (!SipCore.apiAllowed)
            {
            	log(1,"ERROR,api not allowed");
            	return response;
            }        		
            
            core.lastApiCallTime = SipCore.currentTime();
            
            core.apiUsed = true;
            apiCalled = true;

            parameter = core.normalizeApiString(parameter,parameter);
            parameter = parameter.trim();
            parameter = parameter.toLowerCase();

            // An empty or "undefined" name returns an empty string.
            if (parameter.length()<=0 || (parameter.length()==4 && parameter.equals("NULL")) || (parameter.length()==9 && parameter.equals("undefined")))
            {
            	if (core.logLevel>=5) log(5,"EVENT,API_GetLineParameter invalid parameter "+parameter);
            	return response;
            }
            
	        if (lineN==-1) lineN = defaultLine;
		    
	        if (lineN==-1)
		    {
				CallSession ep = callManager.getSession((defaultLine>0 && lineN<=0) ? defaultLine : lineN,false);
				if (ep!=null) lineN=ep.line;
		    }

            //line 0 holds the settings for all lines; line specific settings override them
        	String tmp;
            if (core.permanentLineParams!=null)
            {
            	HashMap<String, String> parameters = core.permanentLineParams.get(0);
            	if (parameters!=null)
            	{
            		if ((tmp=parameters.get(parameter))!=null) response = tmp;
            	}
            }
            if (core.nextLineParams!=null)
            {
            	HashMap<String, String> parameters = core.nextLineParams.get(0);
            	if (parameters!=null)
            	{
            		if ((tmp=parameters.get(parameter))!=null) response = tmp;
            	}
            }
            if (lineN>0)
            {
                if (core.permanentLineParams!=null)
                {
                	HashMap<String, String> parameters = core.permanentLineParams.get(lineN);
	            	if (parameters!=null)
	            	{
	            		if ((tmp=parameters.get(parameter))!=null) response = tmp;
	            	}
                }
                if (core.nextLineParams!=null)
                {
                	HashMap<String, String> parameters = core.nextLineParams.get(lineN);
	            	if (parameters!=null)
	            	{
	            		if ((tmp=parameters.get(parameter))!=null) response = tmp;
	            	}
                }
            }
                        
			if (core.logLevel>=5) log(5,"EVENT,apicall API_GetLineParameter. line:  "+SipCore.intToString(lineN)+", key: "+parameter+", value: "+response);

			return response;
		
		}
		catch(Throwable t)
		{
			core.logError(1,"API_GetLineParameter",t);
    		return "";
		}					
	}
	

	
	public final boolean setSipHeader(int lineN,String hdr)
	{
		try
		{
			if (core==null) return false;

			if (core.logLevel>=5) log(5,"EVENT,apicall API_SetSIPHeader "+hdr+" for line "+SipCore.intToString(lineN));

			// afterStart runs before the restriction check and before any header is stored.
			afterStart();
			
            hdr = core.normalizeApiString(hdr,hdr);
            
    		if (core.isRestricted())
	        {
	            core.showStatus(core.restrictionMessage+" ("+SipCore.intToString(core.restrictionCode)+")");
	            return false;
	        }
    		
    		// For a positive line or -1, headers are merged into the running call (state 12 to 14)
    		// on that line. When no such call exists they are merged into the defaults instead,
    		// with a warning logged.
    		if (lineN>=-1 && lineN!=0 && callManager!=null)
    		{
    			CallSession ep = callManager.getSession((defaultLine>0 && lineN<=0) ? defaultLine : lineN,false);
    			if (ep!=null && (ep.state<12 || ep.state>=15)) ep=null;
    			
    			if (ep==null)
    			{
    				if (core.logLevel>=2) log(2,"WARNING,No such line with call "+SipCore.intToString(lineN)+". will use as default");
    				core.defaultSipHeaders = core.mergeFields(core.defaultSipHeaders,hdr,false);
    				if (core.logLevel>=5) log(5,"EVENT,header was set a to "+core.defaultSipHeaders);
    			}
    			else
    			{
    				ep.sipHeaders = core.mergeFields(ep.sipHeaders,hdr,false);
	                if (core.logLevel>=5) log(5,"EVENT,header was set b to "+ep.sipHeaders+" (epline: "+SipCore.intToString(ep.line)+" ep: "+ep.endpointName+" def: "+core.defaultSipHeaders+")");
    			}
    		}
            else if (lineN==-3)
            {
            	// Line -3 builds the next-call headers from the current defaults plus hdr, and
            	// leaves the defaults unchanged.
            	core.nextCallSipHeaders = core.mergeFields(core.defaultSipHeaders,hdr,false);
                if (core.logLevel>=5) log(5,"EVENT,header was set for the next call to "+core.defaultSipHeaders);
            }
            else if (lineN==0)
            {
            	if (core.logLevel>=5) log(5,"EVENT,header cleared "+core.defaultSipHeaders+" / "+hdr);
            	core.defaultSipHeaders = hdr;
            }
            else
            {
            	// Reached for other negative lines such as -2, or for any line when callManager is
            	// null. hdr is merged into the defaults.
            	core.defaultSipHeaders = core.mergeFields(core.defaultSipHeaders,hdr,false);
                if (core.logLevel>=5) log(5,"EVENT,header was set c to "+core.defaultSipHeaders);
            }
			
            return true;
		}
		catch(Throwable t)
		{
			core.logError(1,"API_SetSIPHeader",t);
    		return false;
		}					
	}


	/**
	 * Uses the same line routing as setSipHeader. media <= 0 targets the session-level SDP fields
	 * and media > 0 targets the media-level fields. mergeFields is called with true here, where
	 * header merging passes false.
	 */
	public final boolean setSdpField(int lineN, String hdr, int media)
	{
		try
		{
			if (core==null) return false;

			if (core.logLevel>=5) log(5,"EVENT,apicall API_SetSDPField "+hdr+", type: "+SipCore.intToString(media)+" for line "+SipCore.intToString(lineN));

			afterStart();
			
            hdr = core.normalizeApiString(hdr,hdr);

            if (core.isRestricted())
	        {
	            core.showStatus(core.restrictionMessage+" ("+SipCore.intToString(core.restrictionCode)+")");
	            return false;
	        }

            if (lineN>=-1 && lineN!=0 && callManager!=null)
    		{
    			CallSession ep = callManager.getSession((defaultLine>0 && lineN<=0) ? defaultLine : lineN,false);
    			if (ep!=null && (ep.state<12 || ep.state>=15)) ep=null;
    			if (ep==null)
    			{
    				if (core.logLevel>=2) log(2,"WARNING,No such line with call "+SipCore.intToString(lineN)+". will use as default");
    				if (media<=0)
    				{
    					core.defaultSdpFields = core.mergeFields(core.defaultSdpFields,hdr,true);
    					if (core.logLevel>=5) log(5,"EVENT,sdp field was set a to "+core.defaultSdpFields);
    				}
    				else
    				{
    					core.defaultSdpMediaFields = core.mergeFields(core.defaultSdpMediaFields,hdr,true);
    					if (core.logLevel>=5) log(5,"EVENT,sdp field media was set aa to "+core.defaultSdpMediaFields);
    				}
    			}
    			else
    			{
        			if (media<=0) 
        			{
        				ep.sdpFields = core.mergeFields(ep.sdpFields,hdr,true);
        				if (core.logLevel>=5) log(5,"EVENT,sdp field was set b to "+ep.sdpFields+" (ep: "+ep.endpointName+" def: "+core.defaultSdpFields+")");
        			}
        			else 
        			{
        				ep.sdpMediaFields = core.mergeFields(ep.sdpMediaFields,hdr,true);
        				if (core.logLevel>=5) log(5,"EVENT,sdp field media was set bb to "+ep.sdpMediaFields+" (ep: "+ep.endpointName+" def: "+core.defaultSdpMediaFields+")");
        			}
    			}
    		}
			else if (lineN==-3)
			{
				if (media<=0) 
				{
					core.nextCallSdpFields = core.mergeFields(core.defaultSdpFields,hdr,true);
	                if (core.logLevel>=5) log(5,"EVENT,next sdp field was set j to "+core.defaultSdpFields);
				}
				else 
				{
					core.nextCallSdpMediaFields = core.mergeFields(core.defaultSdpMediaFields,hdr,true);
	                if (core.logLevel>=5) log(5,"EVENT,next sdp field media was set jj to "+core.defaultSdpMediaFields);
				}
			}
			else if (lineN==0)
			{
				if (media<=0) 
				{
					core.nextCallSdpFields = hdr;
	            	if (core.logLevel>=5) log(5,"EVENT, sdp field cleared to "+core.defaultSdpFields);
				}
				else 
				{
					core.nextCallSdpMediaFields = hdr;
	            	if (core.logLevel>=5) log(5,"EVENT, sdp field media cleared to "+core.defaultSdpMediaFields);
				}
			}
            else
            {
            	if (media<=0) 
            	{
            		core.defaultSdpFields = core.mergeFields(core.defaultSdpFields,hdr,true);
	                if (core.logLevel>=5) log(5,"EVENT,sdp field was set c to "+core.defaultSdpFields);
            	}
            	else 
            	{
            		core.defaultSdpMediaFields = core.mergeFields(core.defaultSdpMediaFields,hdr,true);
	                if (core.logLevel>=5) log(5,"EVENT,sdp field media was set cc to "+core.defaultSdpMediaFields);
            	}
            }		
            return true;
		}
		catch(Throwable t)
		{
			core.logError(1,"API_SetSDPField",t);
    		return false;
		}					
	}

    public final boolean requestCapabilities(String name, String identity)
    {
		try
		{
            if (core.logLevel>=5) log(5,"EVENT,apicall API_CapabilityRequest");

			afterStart();
			
            if (core!=null && core.isRestricted())
	        {
	            core.showStatus(core.restrictionMessage+" ("+SipCore.intToString(core.restrictionCode)+")");
	            return false;
	        }
    		          
            log(1,"EVENT,CapabilityRequest");
            
            name = core.normalizeApiString(name,name);
            identity = core.normalizeApiString(identity,identity);
            
            // A non-empty name becomes the display text and a non-empty identity becomes label.
            // Empty arguments keep the current values.
            if (name.length()>0) setDisplayText(core.normalizeApiString(name,name));
            if (identity.length()>0) label = core.normalizeApiString(identity,identity);
    		 
 			// A server string of at least 2 chars, or a preset server, is required before anything
 			// is reset or started.
 			if (server.length()<2 && !(SipCore.presetServer.length()>0))
 			{
				log(1,"ERROR,no server selected (4)");
				return false;
 			}
 	        

 	        // When no label, auth user name or preset username is available, label becomes
 	        // "unknown".
 	        if (label.trim().length()<=0 && authUserName.trim().length()<=0 && !(SipCore.presetUsername.length()>0)) label="unknown";
            
            // Endpoints are reset before initAndStart(3). Command 14 is then posted on
            // defaultLine, the step the log calls sending options.
            phoneResetEndpoints("");
            
            // Restriction is checked again after the reset. If it is set now, only the status is
            // shown, and the method still returns true. Errors from starting or posting are logged
            // at level 2 and do not change the true result.
            try
	        {
		        if (core!=null && core.isRestricted())
		        {
		            core.showStatus(core.restrictionMessage+" ("+SipCore.intToString(core.restrictionCode)+")");
		        }
		        else
		        {
					initAndStart(3);
					log(3,"EVENT,will send options");

	 	            if (callManager!=null)
	 	            {
	 	            	callManager.postCommand(14,null,defaultLine, "", "");
	 	            }
		        }
	        }
	        catch(Throwable t)
	        {
	        	core.logError(2,"phone.sendoptions",t);
	        }
			
			return true;
		}
        catch (Throwable t)
        {
        	core.logError(1,"API_CapabilityRequest",t);
        	return false;
        }
    }
    
    
}
