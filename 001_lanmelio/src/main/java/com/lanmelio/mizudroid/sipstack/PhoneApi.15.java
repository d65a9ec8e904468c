/*
 * Exposes the softphone's control calls on top of a shared SipCore and CallManager: choosing audio
 * devices, setting and reading volumes per default or per call line, handing out queued events,
 * reporting caller and line details and status, and switching the speaker route and ringtone. Most
 * query calls first check that core exists, that SipCore.apiAllowed is set, that core is not
 * blocked and that a licence key is present when one is required, and only then read state. Events
 * reach the caller through core.eventBuffer, which poll drains without waiting and pollSync drains
 * after waiting on the buffer's monitor. A line of 0 or below, except -2, usually means
 * defaultLine. Exceptions are logged through core.logError and turned into a false, -1, 0 or fixed
 * string result.
 */
package com.lanmelio.mizudroid.sipstack;
import android.media.ToneGenerator;
import java.util.List;

/**
 * Main interface to control the softphone.
 *
 * API related functions start with upper key letters (for convention), like: SetName()
 */
public final class PhoneApi {

    OwnerRef listener = null;

    boolean started=false;

    public String server="";

    public String label="";

    String password="";

    public String authUserName="";

    public String statusText="";

    public String authQop="";

    public String authRealm4="";

    public String authNonce3="";

	public long elapsedMillis=0L;

	public String audioCodec="";

    public SipCore core=null;

    int retryCount=0;

	/**
	 * Line used when a caller passes a line of 0 or below, other than -2, to the status,
	 * caller-id, details and volume calls.
	 */
	public int defaultLine=1;
	int lastLine=-1;

	public boolean pendingPause=false;
    public long lastActivity2=0;
	int lastError=0;

    public CallManager callManager=null;
	
	/**
	 * Counts setAudioDevice calls that pass validation; together with fallbackUri it decides when
	 * a repeated identical request may be skipped.
	 */
	int proxyCredential=0;
	/**
	 * Key of the last applied audio device request, in the form name_dev_mode.
	 */
	String fallbackUri="";
	/**
	 * Time of the last blocked or missing-key message from poll or pollSync, used to send that
	 * message at most once per 5000 ms.
	 */
	long lastPollTime=0L;

	public EventHandler handler=null;
	
    /**
     * Set audio device for In/Out/Ring
     * @param dev: 0-audio input, 1-audio output, 2-ringing device (negative values are taken as absolute)
     * @param dNr: the device id-name to be set
     * @param mode: 1 turns the speaker mode off, 2 turns it on, other values keep the current setting
     * @return true if SetAudioDevice call was successful, otherwise false
     */
    public final boolean setAudioDevice(int dev, String dNr, int mode) {
    	// Progress marker that goes into the error log, so a caught Throwable shows which step
    	// failed.
    	int type=0;
        try {
            type=1;
            if (core==null) {
                return false;
            }

            if (core.logLevel>=5)  log(5,"EVENT,apicall API_SetAudioDevice "+SipCore.intToStr(dev)+": "+dNr);

            core.lastApiCallTime= SipCore.now();
            type=1;

            // An empty name, "undefined" or a dev above 3 returns false before the repeat counter
            // or any setting is touched.
            if (dNr.length()<=0 || dev>3 || dNr.equalsIgnoreCase("undefined")) {
                if (core.logLevel>=5)  log(5,"WARNING,apicall API_SetAudioDevice invalid device "+SipCore.intToStr(dev)+": "+dNr);
                return false;    
            }


            // A name with the 8-character "_BASE64_" prefix has the prefix removed and the rest
            // decoded as UTF-8 Base64; the length test ensures something is left to decode.
            if (dNr.length()>8 && dNr.indexOf("_BASE64_")==0) {
                dNr=dNr.substring(8);
                dNr=Base64.decodeUtf8(dNr);

                if (core.logLevel>=5)  log(5,"EVENT,decoded device name is: "+dNr);
            }            
		
			mode=Math.abs(mode);
			dev=Math.abs(dev);
			
            //if the same paramters are set again (after the first few calls), ignore the new set command
            proxyCredential++;
			type=2;
    		// The key uses the decoded name and the absolute dev and mode. The first three calls
    		// are always applied; from the fourth call on, a key equal to the previous one returns
    		// true with nothing saved or reloaded. For example, calls 1 to 3 raise the counter to
    		// 1, 2 and 3 and are applied; call 4 raises it to 4 and is skipped if its key matches.
    		String sKey=dNr+"_"+SipCore.intToStr(dev)+"_"+SipCore.intToStr(mode);
            if (proxyCredential > 3 && sKey.equals(fallbackUri)) {
            	if (core.logLevel>=5)  log(5,"EVENT,ignore set audio dev because same as previous "+fallbackUri);
            	return true;
            }            
            fallbackUri=sKey;

			
	        if (core.logLevel>=3)  log(3,"EVENT, set audio device for "+SipCore.intToStr(dev)+" with "+SipCore.intToStr(mode)+" as "+dNr);
        

	        
			//a device index of 0 means the default device
			int index=-1;
			// Only a one-character name is parsed as an index. "0" becomes "Default", another
			// digit keeps the digit as the name, and longer names leave index at -1.
			if (dNr.length()==1) index=SipCore.parseInt(dNr,-1);
			type=3;
			if (index==0) {
				dNr="Default";
			}
			type=7;
        
            if (dNr.length()<=0) {
            	return false;
            }

            // Each choice is stored on core and saved under its own settings key; a dev of 3
            // matches no case and changes only the speaker handling below.
            switch(dev) {
            	case 0: 
                    core.audioDeviceIn=dNr;
                    core.saveSetting("audiodevicein",dNr);
                    break;
                case 1:
                    core.audioDeviceOut=dNr;
					core.saveSetting("audiodeviceout",dNr);
                    break;
                case 2:
                    core.audioDeviceRing=dNr;
					core.saveSetting("audiodevicering",dNr);
                    break;
            }


			type=8;
	        // Starts from the current speaker setting; mode 1 forces it off, mode 2 forces it on,
	        // any other mode keeps it.
	        boolean hasSpeaker=core.speakerEnabled;
			if (mode==1) hasSpeaker=false;
			else if (mode==2) hasSpeaker=true;

			type=9;
	        // While a call is active the cached devices are kept and a reload is only flagged on
	        // core; otherwise they are unloaded at once.
	        if (callManager!=null && callManager.hasActiveCall()) core.audioDeviceReloadPending=true;
        	else {
            	unloadCachedAudioDevices();    	
            }

        	type=10;
        	//set the right audio mode
            if (hasSpeaker) {
        		core.speakerModeRequested = true;
        		core.speakerModeChanged = true;
        	}
        	
        } catch (Throwable t) {
            core.logError(1,"API_SetAudioDevice ("+SipCore.intToStr(type)+")", t);
        	return false;
        }
                
        return true;
    }    

    
    /**
     * Set volume for In/Out/Ring
     * @param dev 0-volume in, 1-volume out, 2-volume ring
     * @param vol value is 0-100 percent
     * @param line the call line; values <=0 also set the default volume
     */
    public final boolean setVolume(int dev, int vol, int line) {
        try {
            if (core==null) return false;
            if (vol<0 || vol>100) {
            	if (core.logLevel>=5)  log(5,"EVENT,apicall API_SetVolume invalid volume. should be 0-100");
            	return false;
            }


			// The percentage is converted once to core's float scale and used for both the default
			// and the per-call volume.
			float fVal= SipCore.percentToVolume(vol);
            if (core.logLevel>=5)  log(5,"EVENT,apicall API_SetVolume dev: "+SipCore.intToStr(dev)+
            		" line: "+SipCore.intToStr(line)+", volume: "+SipCore.intToStr(vol)+"%, val: "+SipCore.floatToStr(fVal));      	
            
            
        	dev=Math.abs(dev);
        	
            boolean found=false;
            
            //default line volume
	        if (callManager==null || callManager.endpoints==null || line<=0) {
	        	if (dev<=0) core.volumeIn=fVal;        
	        	else if (dev==2)  core.volumeRing=fVal;
	        	else core.volumeOut=fVal;    
	        	found=true;
	        }
            
            //call leg volume
	        if (callManager!=null && callManager.endpoints!=null && line>=-2) { 	
	        	if (setVolumeForEndpoint(dev, fVal, line)) found=true;
	        } 
            
            if (!found && core.logLevel>=3) { 
            	log(3,"EVENT,(warn) apicall API_SetVolume line not found "+SipCore.intToStr(line));
            }
            
			// True when either the default or at least one call was updated, so a positive line
			// with no matching call returns false and logs a warning.
			return found;
        } catch (Throwable t) {
	        core.logError(1,"API_SetVolume", t);
	    }
        return false;
    }
    

    
    /**
     * Walks callManager.endpoints and sets the chosen volume on every session whose state is from
     * 7 to 14 and whose line matches. Lines -2 and 0 match every such session, -1 matches the
     * session on defaultLine, and any other line needs an exact match. Returns true if at least
     * one session changed, and false on error.
     */
    private boolean setVolumeForEndpoint(int dev, float fVal, int line) {
    	try {
	    	boolean found=false;
	    	if (core!=null && callManager!=null && callManager.endpoints!=null && line>=-2) {
				for (CallSession ep : (List<CallSession>) callManager.endpoints) {
					if (ep!=null && ep.state>=7	&& ep.state<15) {
                    	if ((ep.line==line  || line==-2 
                    			|| line==0 || (line==-1 && ep.line==defaultLine))) {

            		       	if (dev<=0) {
        			        	ep.volumeIn=fVal;	        
        			        } else if (dev==2) {
								ep.volumeRing =fVal;
							} else {
        			        	ep.volumeOut=fVal;
        			        }        				       	
            		       	found=true;
                    	}            					
					}
				}
	    	}
			return found;
	    
    	} catch (Throwable t) {
            core.logError(1,"SetVolumeForEp", t);
	    }
    	return false;	    	

    }      
    
    public final int getVolume(int dev, int line) {
        try {
            if (core==null) return -1;
        	dev=Math.abs(dev);

        	int retVol=0;
	        if (dev<=0) retVol=SipCore.volumeToPercent(core.volumeIn);
	        else if (dev==2)  retVol=SipCore.volumeToPercent(core.volumeRing);
	        else retVol=SipCore.volumeToPercent(core.volumeOut);

            if (line>=-1 && line!=0) {
            	CallSession chosenEp = callManager!=null?callManager.findEndpoint((defaultLine>0 && line<=0? defaultLine : line),true):null;
            	if (chosenEp!=null) {
    		        if (dev<=0) retVol=SipCore.volumeToPercent(chosenEp.volumeIn);
    		        else if (dev==2)  retVol=SipCore.volumeToPercent(chosenEp.volumeRing);    		        
    		        else retVol=SipCore.volumeToPercent(chosenEp.volumeOut);    	
            	}
            }
            	
            if (core.logLevel>=5)  log(5,"EVENT,apicall API_GetVolume for dev "+SipCore.intToStr(dev)+
            		" on line "+SipCore.intToStr(line)+" is : "+SipCore.intToStr(retVol));
            
			return retVol;
        } catch (Throwable t) {
            core.logError(1,"API_GetVolume", t);
	    }
    	return -1;
    }    
    
    
    /**
     * Only writes a log entry at level 5 and returns true.
     */
    public final boolean showLog() {
        try {
            if (core!=null) {
                if (core.logLevel>=5)  log(5,"EVENT,apicall API_ShowLog");
            }
            return true;
        } catch (Throwable t) {
            core.logError(1,"API_ShowLog", t);
            return false;
        }
    }

    /**
     * Non-blocking event read. When core is blocked or a key is missing, the message is returned
     * at most once per 5000 ms; calls inside that window sleep 500 ms and return "". For example,
     * with lastPollTime 10000, a call at 12000 sleeps and returns "", while a call at 16000
     * returns the message and stores 16000.
     */
    public final String poll() {
    	try {
	        if (core==null) return "";
	
	        if (core.isBlocked()) {
	        	if (lastPollTime!=0 && SipCore.now()-lastPollTime<=5000) {
	        		SipCore.sleep(500);
	            	return "";	
	            }
	        	lastPollTime= SipCore.now();
	        	core.showMessage(core.blockReason+" ("+SipCore.intToStr(core.blockCode)+")");
	    		return core.blockReason+" ("+SipCore.intToStr(core.blockCode)+")"+"\r\n";	    	
		    }        
	        else if (core.keyRequired && core.licenseKey.length() < 2) {
	        	if (lastPollTime!=0 && SipCore.now()-lastPollTime<=5000) {
	        		SipCore.sleep(500);
	            	return "";	
	            }
	        	lastPollTime= SipCore.now();
		        log(1,"ERROR, enter your key first");
		    	return "ERROR, enter your key first"+"\r\n";
	        }
	        
	        // Refreshed on every successful gate pass, so core can see that the API is still being
	        // used.
	        core.lastApiCallTime= SipCore.now();
	        
			if (core.pollSetting<0) {
				core.pollMode=3;
			}		        
	        
			// Copy and clear happen under the buffer's monitor, so text appended by another thread
			// holding that lock is not lost between the two steps.
			if (core.eventBuffer!=null && core.eventBuffer.length()>0) {
				String ret;
	            synchronized(core.eventBuffer) {
	            	ret = core.eventBuffer.toString();
	            	core.eventBuffer.setLength(0);
	            }

	            if (core.logLevel>=9)  log(9,"EVENT,API_Poll ret: "+ret);
	            return ret;
	        }
	        
	        return "";
	        
    	} catch (Throwable t) {
            core.logError(1,"API_Poll ", t);
        	return "ERROR, error on poll";
        }
    }
    
    /**
     * Blocking form of poll, with the same gating and throttling; it returns "" at once once core
     * is stopping.
     */
    public final String pollSync() {
    	try {
	        if (core==null) return "";
	
	        if (core.isBlocked()) {
	        	if (lastPollTime!=0 && SipCore.now()-lastPollTime<=5000) {
	        		SipCore.sleep(500);
	            	return "";	
	            }
	        	lastPollTime= SipCore.now();
	        	core.showMessage(core.blockReason+" ("+SipCore.intToStr(core.blockCode)+")");
	    		return core.blockReason+" ("+SipCore.intToStr(core.blockCode)+")"+"\r\n";	    	
		    }        
	        else if (core.keyRequired && core.licenseKey.length() < 2) {
	        	if (lastPollTime!=0 && SipCore.now()-lastPollTime<=5000) {
	        		SipCore.sleep(500);
	            	return "";	
	            }
	        	lastPollTime= SipCore.now();
		        log(1,"ERROR, enter your key first");
		    	return "ERROR, enter your key first"+"\r\n";
	        }
	        
	        core.lastApiCallTime= SipCore.now();
	        
			if (core.pollSetting<0) {
				core.pollMode=3;
			}		        
	        
        	if (core.stopping) return "";
	        
			String ret="";
			
			// The buffer is created if missing so there is always an object to wait on; writers
			// must append to and notify this same object.
			if (core.eventBuffer==null) {
				core.eventBuffer= new StringBuilder();
			}
			synchronized(core.eventBuffer)
			{				
				// Waits in 10-second slices, and wait releases the monitor so writers can append
				// meanwhile. The loop re-checks after every wake or timeout, so it returns only
				// with data or once stopping is set, in which case ret stays "".
				while(core.eventBuffer.length()<=0 && !core.stopping) {
					//wait for 10 seconds for new data or for cancel
					core.eventBuffer.wait(10000);
				}
				if (core.eventBuffer.length()>0)
				{	
					ret=core.eventBuffer.toString();
					core.eventBuffer.setLength(0);
					
					// A buffer holding only this marker, with or without a trailing CRLF, is
					// cleared and returned as ""; anything else is returned whole.
					if (ret.equals("CLOSEDATA98222") || ret.equals("CLOSEDATA98222\r\n"))
					{
						ret="";
					}
				}			
			}
			
	        if (core.logLevel>=9)  log(9,"EVENT,API_PollSync ret: "+ret);
			return ret;
	        
    	} catch (Throwable t) {
    		// An interrupt during wait also ends here and gives the error string.
    		core.logError(1,"API_PollSync ", t);
        	return "ERROR, error on pollsync";
        }

	}
    
    
    
    /** Returns the default caller information for a specific call
     * @param  line - internal call reference
     * @return Caller information associated with a specific call
     */
    public final String getCallerId(int line) {
    	// Mode 0 selects the default caller-id text in getCallerIdByMode.
    	return getCallerIdByMode(line, 0);
    }
    
    /** Returns the call leg details
     * @param  line - internal call reference
     * @return details of the call leg associated with the line
     */    
    public final String getLineDetails(int line) {
    	int type=0;
    	try {
	        if (core==null) return "";
	        
            if (core!=null && core.logLevel>=5)  log(5,"EVENT,apicall API_GetLineDetails "+SipCore.intToStr(line));
	        
            if (!SipCore.apiAllowed) {
	            log(1,"ERROR,api not allowed");
	            return "ERROR,api not allowed";
	        }
	        
	        if (core.isBlocked()) {
	        	core.showMessage(core.blockReason+" ("+SipCore.intToStr(core.blockCode)+")");
	    		return core.blockReason+" ("+SipCore.intToStr(core.blockCode)+")";	    	
		    }
	        else if (core.keyRequired && core.licenseKey.length() < 2) {
	        	log(1,"ERROR, enter your key first");
	        	return "ERROR, enter your key first";
	        }
	        
	        type=1;
            if (callManager==null ) {
				return "LINEDETAILS,Error";
            }
            
			// Lines of 0 or below, except -2, become defaultLine when it is positive. If nothing
			// is found, the lookup is repeated with -1 before "LINEDETAILS,Error" is returned.
			CallSession ep = callManager.findEndpoint((defaultLine>0 && line<=0 && line!=-2? defaultLine : line),false);
			if (ep==null) {
				//fallback to the default line
	            if ((core!=null && core.logLevel>=4)) 
	            	log(4,"WARNING,No such line "+SipCore.intToStr(line)+". checking the default");			
				ep = callManager.findEndpoint(-1,false);
				if (ep==null) {
		            if ((core!=null && core.logLevel>=2)) 
		            	log(2,"WARNING,No such line "+SipCore.intToStr(line));			
					return "LINEDETAILS,Error";
				}
			}
			
			
			// The local address is the first usable pair among media, public and local; a port
			// below 6 or an empty IP counts as unusable. For example, a mediaPort of 0 moves to
			// the public pair.
			String localIP=ep.mediaIp;
			int localPort=ep.mediaPort;

			if (localPort<6 || localIP.length()<=0) {
				localIP=ep.publicIp;
				localPort=ep.publicPort;
			}
			if (localPort<6 || localIP.length()<=0) {
				localIP=ep.localIp;
				localPort=ep.localPort;
			}
			
			String proto = "0";

			// Transport 0 is reported as "2", 1 as "1", and any other value as "0".
			if (ep.transport==0) proto = "2";   
			else if (ep.transport==1) proto = "1";   
			
			// Comma-separated fields: line, status text, call id, remote user, remote name,
			// protocol code, remote address, local address, duration, setup time and caller id.
			return "LINEDETAILS,"+SipCore.intToStr(ep.line)+","+core.statusToString(ep.state)+","+ep.callId+
					","+ep.getRemoteUser()+","+ep.getRemoteName()+","+proto+","+
					core.formatAddress(ep.getRemoteIp(), ep.getRemotePort())+","+core.formatAddress(localIP, localPort)+
					","+SipCore.intToStr(ep.duration)+","+SipCore.intToStr(ep.setupTime)+","+SipCore.toApiString(ep.getCallerId());
			
    	} catch (Throwable t) {
            core.logError(1,"API_GetLineDetails "+SipCore.intToStr(type), t);
    	}
    	// Reached only after an exception; a missing line gives "LINEDETAILS,Error" above.
    	return "LINEDETAILS,Unknown";	    
    }
   
    
    /** Returns the calling party's phone number, display name, etc., depending on mode.
     * @param  line - internal call reference
     * @param mode - 1 or 2: user id, 3: display name, 4: informative text, other: default
     * @return Caller information associated with a specific call
     */
    public final String getCallerIdByMode(int line, int mode) {
    	int type=0;
	    try {
	        if (core==null) return "";
	        
	        if (core!=null && core.logLevel>=5)  log(5,"EVENT,apicall API_GetCallerID "+SipCore.intToStr(line)+" "+SipCore.intToStr(mode));
        	
            if (!SipCore.apiAllowed) {
	            log(1,"ERROR,api not allowed");
	            return "ERROR,api not allowed";
	        }
	        
	        if (core.isBlocked()) {
	        	core.showMessage(core.blockReason+" ("+SipCore.intToStr(core.blockCode)+")");
	    		return core.blockReason+" ("+SipCore.intToStr(core.blockCode)+")";	    	
		    }
	        else if (core.keyRequired && core.licenseKey.length() < 2) {
	        	log(1,"ERROR, enter your key first");
	        	return "ERROR, enter your key first";
	        }
	        
	        type=1;
	        
            // Lines of 0 or below, except -2, become defaultLine when it is positive.
            if (line<=0 && line!=-2 && defaultLine>0) line=defaultLine;  
	        
			String telNr="Unknown";

			type=2;
			if (callManager==null ) {
				return telNr;
			}
				
			
			type=3;
			// Looks the session up by line only, unlike the status calls, which use findEndpoint.
			CallSession ep = callManager.findEndpointByLine(line);

			type=4;
			if (ep==null) {
				return telNr;
			}
				
			type=5;
			// Mode 4 returns the translated incoming-call text, whatever the session holds.
			if (mode==4) {
				telNr=core.translate("Incoming call ...");
			}
			else {
				// Modes 1 and 2 give the user id, falling back to the translated incoming-call
				// text when the id is empty.
				if ((mode==1 || mode==2)) {
					if (ep.getUserId().length()>0) {
						telNr=ep.getUserId();
					}
					else {
						telNr = core.translate("Incoming call ...");
					}
				}
				else if (mode==3) {
					telNr=ep.getDisplayName();	
				}	
				else {
				    // Default mode gives the caller id, with a suffix added when the session's
				    // transfer info has a non-empty referredBy.
				    String strDir="";
					if (ep!=null && ep.transferInfo!=null && ep.transferInfo.referredBy.length()>0)
					{
						strDir=" (by "+ep.transferInfo.referredBy.length()+")";
					}					
					
					telNr=ep.getCallerId()+strDir;				
				}
			}
			if (core.logLevel>=5)  log(5,"EVENT,callerid for ep "+ep.callId+" is "+telNr);
			return telNr;
    	} catch (Throwable t) {
            core.logError(1,"API_GetCallerID "+SipCore.intToStr(type), t);
    	}
    	return "Unknown";
    }   
    

	/** Returns the call status for the specified line reference
     * @param  line - internal call reference
     * @return call status for the specified line reference*/
	public final String getStatus(int line) {
		// Returns "Init" when there is no call manager, "Unknown" when no session matches or on
		// error, and otherwise the state as text from core.statusToString.
		int type=0;
		try {
	        if (core==null) return "ERROR: not initialized";

	        if (core.logLevel>=5)  log(5,"EVENT,apicall API_GetStatus "+SipCore.intToStr(line));
	        
            if (!SipCore.apiAllowed) {
	            log(1,"ERROR,api not allowed");
	            return "ERROR,api not allowed";
	        }
	        
	        if (core.isBlocked()) {
	        	core.showMessage(core.blockReason+" ("+SipCore.intToStr(core.blockCode)+")");
	    		return core.blockReason+" ("+SipCore.intToStr(core.blockCode)+")";	    	
		    }
	        else if (core.keyRequired && core.licenseKey.length() < 2) {
	        	log(1,"ERROR, enter your key first");
	        	return "ERROR, enter your key first";
	        }	        
	        
	        core.lastApiCallTime=  SipCore.now();
	        
	        type=1;
	        
            if (line<=0 && line!=-2 && defaultLine>0) line=defaultLine;  
	        
			type=2;
			if (callManager==null ) {
				return "Init";
			}
				
			type=3;
			CallSession ep = callManager.findEndpoint(line,false);
			type=4;
			if (ep==null) {
				return "Unknown";
			}
				
			type=5;
			return core.statusToString(ep.state);
		} catch (Throwable t) {
			core.logError(1,"API_GetStatus "+SipCore.intToStr(type), t);
		}
    	return "Unknown";
    }

	/** Returns the call status for the specified line reference
     * @param  line - internal call reference
     * @return call status ID for the specified line reference*/
	public final int getStatusId(int line) {
		// Numeric form of getStatus. Every refusal, missing session or error gives 0, so callers
		// cannot tell a failure from a session whose state is 0.
		int type=0;
		try {
	        if (core==null) return 0;

	        if (core!=null && core.logLevel>=5)  log(5,"EVENT,apicall API_GetStatus");
	        
            if (!SipCore.apiAllowed) {
	            log(1,"ERROR,api not allowed");
	            return 0;
	        }
	        
	        if (core.isBlocked()) {
	        	core.showMessage(core.blockReason+" ("+SipCore.intToStr(core.blockCode)+")");
	    		return 0;	    	
		    }
	        else if (core.keyRequired && core.licenseKey.length() < 2) {
	        	log(1,"ERROR, enter your key first");
	        	return 0;
	        }	        
	        
	        type=1;
	        
            if (line<=0 && line!=-2 && defaultLine>0) line=defaultLine;  
	        
			type=2;
			if (callManager==null ) {
				return 0;
			}
				
			type=3;
			CallSession ep = callManager.findEndpoint(line,false);
			type=4;
			if (ep==null) {
				return 0;
			}
				
			type=5;
			return ep.state;
		} catch (Throwable t) {
			core.logError(1,"API_GetStatusId "+SipCore.intToStr(type), t);
		}
    	return 0;
    }
	   
	//called with linestate>0 means that we want to get line state not status. ep for line should be sought
	//called with linestate<=0 means that we want to get endpoint state. if line not found on will be searched on default line
	public final String getStatusX(int line, int linestate) {
		int type=0;
		try {
			if (core==null) return "";

			if (core!=null && core.logLevel>=5)  log(5,"EVENT,apicall API_GetStatusX");

			if (!SipCore.apiAllowed) {
				log(1,"ERROR,api not allowed");
				return "ERROR,api not allowed";
			}

			if (core.isBlocked()) {
				core.showMessage(core.blockReason+" ("+SipCore.intToStr(core.blockCode)+")");
				return core.blockReason+" ("+SipCore.intToStr(core.blockCode)+")";
			}
			else if (core.keyRequired && core.licenseKey.length() < 2) {
				log(1,"ERROR, enter your key first");
				return "ERROR, enter your key first";
			}

			type=1;

			if (line<=0 && line!=-2 && defaultLine>0) line=defaultLine;

			type=2;
			if (callManager==null ) {
				return "Init";
			}

			type=3;
			CallSession ep;
			// Only a lookup with linestate of 0 or below falls back to the -1 session when the
			// line is not found.
			if (linestate>0) {
				ep = callManager.findEndpoint(line,true);
			} else {
				ep = callManager.findEndpoint(line,false);
			}
			type=4;
			if (ep==null && linestate<=0) {
				ep = callManager.findEndpoint(-1,false);
			}                
			if (ep==null) {
				return "Unknown";
			}

			type=5;
			return core.statusToString(ep.state);
		} catch (Throwable t) {
			core.logError(1,"API_GetStatus "+SipCore.intToStr(type), t);
		}
		return "Unknown";
	}    

	  
    //set to true(2) for speakerphone, false(1) for earphone 
    public final boolean setSpeakerMode(boolean mode) {
    	// Sets core.audioRoute to 2 for speaker or 1 for earpiece and always returns true unless
    	// an exception occurs.
    	try {
	        if (core==null) return false;
	
	        if (core.logLevel>=5)  core.logEvent(5,"EVENT,apicall API_SetSpeakerMode "+(mode?"true":"false")+" from "+SipCore.intToStr(core.audioRoute), false);
	        
	        int oldValue= core.audioRoute;
	        
	        if (mode) {
	        	core.audioRoute = 2;
	        }
	        else {
	        	core.audioRoute = 1; 			
	        }
	        
	        // The ringtone is restarted only when a tone generator exists, no ring override is
	        // set, ringing is not muted, the route really changed and a call is ringing; direction
	        // 2 restarts the outgoing tone, and 7755 only appears in the log line.
	        if (toneGenerator!=null && core.ringOverride<=0 && !core.ringMuted) {
	        	//ringing in progress, apply the change
           		if (callManager!=null && oldValue!=core.audioRoute && callManager.isRinging()) {
           			log(3,"EVENT, change ring device");
           			controlRingtone(2,7755);
           		}	        		
	        }
	        
			return true;
    	}
    	catch (Throwable t) {
    		core.logError(2,"phone.API_SetSpeakerMode",t);
    	}
    	return false;
    }
        
    /**
     * Static, so every PhoneApi instance shares one tone generator.
     */
    static ToneGenerator toneGenerator=null;
    
    /**
     * Clears ringing and calls controlRingtone with direction 0, which stops both the incoming and
     * outgoing tones.
     */
    public final void stopRingtone(int code) {
    	ringing=false;
    	controlRingtone(0,code);
    }
    
    
    /**
     * Set true by any positive direction in controlRingtone, and false by stopRingtone or
     * direction 0 or below.
     */
    boolean ringing=false;  //ringing state    
    
    /**
     * Direction 0 or below stops the outgoing and then the incoming tone; 1 plays the incoming
     * tone; any other positive value plays the outgoing tone. code only appears in the log
     * messages. core is read without a null check, so core must already exist.
     */
    private void controlRingtone(int direction, int code) {

    	if (direction>0) ringing=true;
    	else ringing=false;
    	
		if (core.logLevel>=5) {
			if (direction<=0) 
				log(5,"EVENT, stop ringtone from "+SipCore.intToStr(code));
			else if (direction==1) 
				 log(5,"EVENT, start ringtone in from "+SipCore.intToStr(code));
			else log(5,"EVENT, start ringtone out from "+SipCore.intToStr(code));
		}    	    			

		if (direction<=0) {
			playRingToneOut(0);
			playRingToneIn(0);
		}	
		else if (direction==1) {
			playRingToneIn(direction);
		}
		else {
			playRingToneOut(direction);
		}
		
		
    }    

}
