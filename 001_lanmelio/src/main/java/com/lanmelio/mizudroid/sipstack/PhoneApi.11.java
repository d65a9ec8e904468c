/*
 * Exposes the phone's public call-control API on top of a shared SipCore (core) and CallManager
 * (callManager). It does not touch sessions directly: it validates state, updates bookkeeping on
 * core, and turns accept, reject, ignore and forward requests into numeric commands that it posts
 * or queues on callManager. Most entry points follow the same order: return early while core is
 * null, log at level 5, check apiAllowed, the blocked state and the license key, then set apiUsed
 * before acting. An endpoint argument of 0 or below, other than -2, is replaced by defaultLine,
 * and -2 selects a different command code. The class also builds the local SIP URI list, reads
 * per-session details, relays screen-sharing requests as chat messages, and keeps the contact list
 * and blacklist strings on core.
 */
package com.lanmelio.mizudroid.sipstack;

import android.content.Context;
import java.util.List;

// Phone API entry points for call control, screen sharing, contact list and blacklist handling.
// Part of a larger class: log(int, String), placeCall(int, String, int),
// sendChat(int, String, String, String, int) and transferCall() are declared in its other parts.
public final class PhoneApi
{
	OwnerRef listener = null;

	boolean started = false;
	public boolean running = false;

	public String server = "";
	public String label = "";
	String authName = "";
	Context context = null;
	public String phoneNumber = "";
	public String contact = "";
	public int retryCount2 = 0;
	public String userAgent = "";
	public String proxyAddress = "";
	public String sipUri = "";
	public String displayName = "";
	public String lastDialed = "";
	public long startTime = 0L;
	public String lastError = "";
	public String lastStatus = "";

	public int callState = 0;
	/**
	 * Shared protocol state that nearly every method reads and writes; while it is null most
	 * methods return "", false or -1 without logging anything.
	 */
	public SipCore core = null;
	/**
	 * Replaces endpoint arguments of 0 or below, except -2, in the display, accept, forward and
	 * reject calls; a value of 0 or below disables that mapping, so the raw argument is passed on.
	 */
	public int defaultLine = 1;

	boolean mediaUpdateFlag3 = false;
	int selectedLine = -1;
	String pendingTarget = "";
	boolean autoOpen = false;
	boolean autoAccept = false;

	public boolean conferencePending = false;
	public int audioSource = 0;

	/**
	 * Receives the command codes; the call-control methods return false and the lookups return an
	 * error string or -1 while it is null.
	 */
	public CallManager callManager = null;
    public AudioPlayer eventSink = null;

	/**
	 * Builds "login@host" for the primary registrar and, when includeAlternates is set, appends
	 * every alternate form separated by commas, each only if it is not already a substring of the
	 * result; any exception is logged and the part built so far is returned.
	 */
	public final String getMySipUri(boolean includeAlternates)
	{
		String ret = "";
		try
		{
			if (core == null) return "";
	    	String proxyHost = "";
	    	String proxyUri;
	    	String tmpuri;
	    	
			String login = core.getUsername();
	    	// A non-empty proxy setting takes precedence over the server address; proxyHost is
	    	// kept because extra accounts with an invalid domain fall back to it, and it stays
	    	// empty when there is no proxy setting.
	    	if ((proxyUri = core.getSetting(8115, false)).length() > 0)
	    	{
	        	if (core.getProxyPort() != 5060)
	        		proxyHost = core.withPort(proxyUri, core.getProxyPort());
	        	else
	        		proxyHost = proxyUri;
				ret = login+"@"+proxyHost;
	    	}
	    	else if (core.getPort(core.getServerAddress(0)) == 5060)
	    	{
				ret = login+"@"+core.getHost(core.getServerAddress(0));
	    	}
	    	else
	    	{
				ret = login+"@"+core.getServerAddress(0);
	    	}

	    	if (includeAlternates)
	    	{
		    	if ((tmpuri = login+"@"+core.getServerAddress(0)).length() > 0)
		    	{
		    		// Because contains is a substring test, a shorter form such as "100@host" is
		    		// skipped once "100@host:5080" is already in the list.
		    		if (!ret.contains(tmpuri))
		    			ret += ","+tmpuri;
		    	}
		    	// Alternate servers 1 and 2 are listed only while both altServersEnabled and
		    	// altServersActive are set and their address differs from server 0.
		    	if (core.altServersEnabled && core.altServersActive && core.getServerAddress(0) != core.getServerAddress(1) && (tmpuri = login+"@"+core.getServerAddress(1)).length() > 0)
		    	{
		    		if (!ret.contains(tmpuri))
		    			ret += ","+tmpuri;
		    	}
		    	if (core.altServersEnabled && core.altServersActive && core.getServerAddress(0) != core.getServerAddress(2) && (tmpuri = login+"@"+core.getServerAddress(2)).length() > 0)
		    	{
		    		if (!ret.contains(tmpuri))
		    			ret += ","+tmpuri;
		    	}
		    	if (proxyUri.length() > 0)
		    	{
		        	String tmphost1 = core.withPort(core.readSetting(8115), core.getProxyPort());
		    		if ((tmpuri = login+"@"+tmphost1).length() > 0)
		    		{
		        		if (!ret.contains(tmpuri))
		        			ret += ","+tmpuri;
		    		}
		    	}
		    	
		    	// The local contact address and the resolved server address are added with their
		    	// own ports, so NAT or DNS forms of the identity also appear in the list.
		    	if ((tmpuri = login+"@"+core.withPort(core.getContactAddress(true, true, 0), core.getContactPort())).length() > 0)
				{
		    		if (!ret.contains(tmpuri))
		    			ret += ","+tmpuri;
				}
		    	if ((tmpuri = login+"@"+core.withPort(core.getResolvedServerAddress(0), core.getResolvedServerPort())).length() > 0)
				{
		    		if (!ret.contains(tmpuri))
		    			ret += ","+tmpuri;
				}
		    	if (core.altServersEnabled && core.altServersActive && core.getResolvedServerAddress(0) != core.getResolvedServerAddress(1) && (tmpuri = login+"@"+core.getResolvedServerAddress(1)).length() > 0)
				{
		    		if (!ret.contains(tmpuri))
		    			ret += ","+tmpuri;
				}
		    	if (core.altServersEnabled && core.altServersActive && core.getResolvedServerAddress(0) != core.getResolvedServerAddress(2) && (tmpuri = login+"@"+core.getResolvedServerAddress(2)).length() > 0)
				{
		    		if (!ret.contains(tmpuri))
		    			ret += ","+tmpuri;
				}

				// extra accounts: rows separated by ';', each row holds domain and username separated by ','
				if (core.extraAccounts.length() > 0)
				{
					// Counts empty rows so that the loop below ends after the fourth empty row, or
					// after 100 passes at most.
					int emptyRows = 0;
					String rows = core.extraAccounts+",";
					String row;
					for (int ii = 0; ii < 100 && ((row = core.firstToken(rows, ";", false)).length() > 0 || ++emptyRows <= 3); ii++)
					{
						String rowdata1 = row+",";
						String domain = "";
						String colvalue = "";
						// Walks the comma-separated columns of one row: column 0 is the domain,
						// column 1 is the user name after normalizeValue, any later column is
						// ignored, and the literal "undefined" counts as empty.
						for (int jjj = 0; jjj < 100; jjj++)
						{			
							String tmpcol = core.firstToken(rowdata1, ",", false).trim();
							if (tmpcol.equalsIgnoreCase("undefined")) tmpcol = "";

							switch (jjj)
							{
								case 0:
									domain = tmpcol;
									break;
								case 1:
									colvalue = core.normalizeValue(tmpcol);
									break;
								default:
									break;
							}
							
							rowdata1 = core.afterToken(rowdata1, ",", false);
							if (rowdata1.length() <= 0)
								break;
						}			

						if (colvalue.length() > 0)
						{
							if (domain.indexOf("[MAIN]") >= 0)
								domain = core.afterToken(domain, "[MAIN]", false);
							if (!SipCore.isValidAddress(domain)) domain = proxyHost;
							
							if ((tmpuri = colvalue+"@"+domain).length() > 0)
							{
				        		if (!ret.contains(tmpuri))
				        			ret += ","+tmpuri;
							}
						}
					}  
				}
	    	}
		}
		catch (Throwable e)
		{core.logException(2, "API_GetMySIPURI", e);}
		return ret;
	}

	/**
	 * Returns the formatted remote display of the incoming session on the given line; returns
	 * defaultIncomingDisplay when no incoming session matches, and "" when a gate check fails or
	 * an exception occurs.
	 */
	public final String getIncomingDisplay(int phoneIndex)
	{
		try
		{
	    	if (core == null) return "";

			if (core.logLevel >= 5) log(5, "EVENT,apicall API_GetIncomingDisplay "+SipCore.toStr(phoneIndex));
			if (!SipCore.apiAllowed) { log(1, "ERROR,api not allowed"); return ""; }

			if (core.isBlocked())
			{
				core.showMessage(core.blockedMessage+" ("+SipCore.toStr(core.blockedCode)+")");
				return "";
			}

			if (core.keyRequired && core.licenseKey.length() < 2) { log(1, "ERROR, enter your key first"); return ""; }

			if (callManager == null) return "";
			core.apiUsed = true;

			if (phoneIndex <= 0 && phoneIndex != -2  && defaultLine > 0) phoneIndex = defaultLine;

			CallSession callObj;
			if ((callObj = callManager.findIncomingSession(phoneIndex)) == null)
			{
				if (core.logLevel >= 4) log(4, "EVENT,Cannot find incoming call endpoint on getincomingdisplay");
				return core.defaultIncomingDisplay;
			}

			return SipCore.formatDisplay(callObj.getRemoteDisplay());
		}
		
		catch (Throwable e)
		{core.logException(2, "API_GetIncomingDisplay", e);}
		return "";
	}

	/**
	 * Consumes a pending conference request and returns true only when it placed the call to the
	 * conference peer, so that the caller stops there instead of answering.
	 */
	private boolean handleConfRequest()
	{
		try
		{
			// check for pending conference
			if (core.confRequestTime != 0)
			{
				// check for timeout
				if ((SipCore.now()-core.confRequestTime) <= core.confRequestTimeout && (SipCore.now()-core.confRequestTime) >= 0)
				{
					// check for conference peer
					if (core.confRequestPeer.length() > 0)
					{
						// A ringing incoming call wins over the conference: the request is dropped
						// and false lets the caller answer the call.
						if (callManager.hasIncomingCall())
						{
							core.confRequestTime = 0;
							return false;
						}
						if (placeCall(-1, core.confRequestPeer, -1))
						{
							core.confRequestTime = 0;
							core.lastCallActionTime = SipCore.now();
							core.recordAction(true, 199);
							if (core.lastActionCode <= 0) core.lastActionCode = 199;
							core.stateChanged = true;
							return true;
						}
						core.confRequestTime = 0;
						return false;
					}
				}
			}
			else
				return false;
		}
		catch (Throwable e)
		{core.logException(2, "HandleConfRequest", e);}
		return false;
	}

	@SuppressWarnings("UnusedDeclaration")
	public final boolean accept(int hEndpoint, int calltype)
	{
		return acceptWithType(hEndpoint, calltype);
	}

	/**
	 * Answers an incoming call after first mapping calltype: 0 is audio, a positive value is
	 * video, 2 is treated on its own, and a negative value means automatic choice, each adjusted
	 * by SipCore.videoMode.
	 */
	public final boolean acceptWithType(int hEndpoint, int calltype)
	{
		try
		{
	    	if (core == null) return false;

			if (core != null && core.logLevel >= 5) log(5, "EVENT,apicall API_Accept. line: "+SipCore.toStr(hEndpoint)+", calltype: "+SipCore.toStr(calltype)+", strict: "+SipCore.toStr(0)+", audiodirection: "+SipCore.toStr(-2)+", videodirection: "+SipCore.toStr(-2));
			if (!SipCore.apiAllowed) { log(1, "ERROR,api not allowed"); return false; }

			if (core.isBlocked())
			{
				core.showMessage(core.blockedMessage+" ("+SipCore.toStr(core.blockedCode)+")");
				return false;
			}

			if (core.keyRequired && core.licenseKey.length() < 2) { log(1, "ERROR, enter your key first"); return false; }

			if (callManager == null) return false;
			core.apiUsed = true;
			core.prepareCallAction(false, 22, true);

			// A negative acceptCount is reset to 0 before anything else reads it.
			if (core.acceptCount < 0) core.acceptCount = 0;

			// A pending conference request takes over the accept, so no incoming call needs to
			// exist in that case.
			if (handleConfRequest() == true) return true;

			if (!callManager.hasIncomingCall())
			{
				log(1, "ERROR,No incoming call in progress");
				return false;
			}
			
			core.confRequestTime = 0;
			if (core.firstAcceptTime == 0) core.firstAcceptTime = SipCore.now();
			core.recordAction(true, 19);
			if (core.lastActionCode <= 0) core.lastActionCode = 11;
			core.stateChanged = true;

			// Without video support every request becomes audio; for example, calltype 1 with
			// videoMode 8 becomes 2, and calltype -1 with videoMode 3 becomes 0.
			if (calltype != 0 && !SipCore.isVideoSupported()) calltype = 0;
			
			if (calltype == 0) // audio
			{
				// With videoMode 10 or above and video enabled, an audio request is turned into
				// -1, which neither media branch below handles, so the audio and video flags are
				// left as they were.
				if (SipCore.videoMode >= 10 && SipCore.isVideoEnabled())
					calltype = -1;
			}
			else if (calltype == 2)
			{
			}			
			else if (calltype > 0) // video
			{				
				if (SipCore.videoMode == 2)
					calltype = -1;
				else if (SipCore.videoMode > 7)
					calltype = 2;
			}
			else if (calltype < 0) // auto
			{             						
				if (SipCore.videoMode >= 7 && SipCore.isVideoEnabled())
					calltype = 1;
				else if (SipCore.videoMode <= 4 && SipCore.videoMode >= 0)
					calltype = 0;
			}

			if (calltype > 0)
			{
				// For calltype 1 the video session is looked up lazily, and video starts only if
				// that session already has media type 2 or above, while calltype 2 always starts
				// video.
				if (core.videoSession == null && calltype < 2)
					core.videoSession = callManager.findSession(-1, 0, false);
				if (calltype >= 2 || (core.videoSession != null && core.videoSession.getMediaType() >= 2))
				{
					SipCore.setVideoActive(true);
					core.audioOnly = false;
					core.videoStartTime = SipCore.now();
					core.audioStartTime = 0;
					core.videoActive = true;
				}
			}
			else if (calltype == 0)
			{
				core.audioOnly = true;
				core.audioStartTime = SipCore.now();
				core.videoStartTime = 0;
				core.videoActive = false;
			}
			
			if (hEndpoint <= 0 && hEndpoint != -2  && defaultLine > 0) hEndpoint = defaultLine;
			core.audioOnly = false;
			core.lastCallActionTime = SipCore.now();
	
			// -2 posts command 10, any other line posts command 2; the three string arguments
			// match the strict 0 and the -2 audio and video directions written to the log on
			// entry.
			if (hEndpoint == -2)
			{
				if (callManager != null)
					callManager.postCommand(10, hEndpoint, SipCore.toStr(0), SipCore.toStr(-2), SipCore.toStr(-2));
			}
			else
			{
				if (callManager != null)
					callManager.postCommand(2, hEndpoint, SipCore.toStr(0), SipCore.toStr(-2), SipCore.toStr(-2));
			}
			if (core.lastActionCode <= 0) core.lastActionCode = 352;
			core.stateChanged = true;
			log(1, "EVENT,Accepted");
			return true;
		}
		
		catch (Throwable e)
		{core.logException(1, "API_Accept", e);}
		return false;
	}

	/**
	 * Like acceptWithType but without calltype or media handling: it queues command 22 (10 for
	 * -2), and it checks a pending conference only when no specific endpoint was given.
	 */
	@SuppressWarnings("UnusedDeclaration")
	public final boolean acceptStrict(int hEndpoint)
	{
		try
		{
	    	if (core == null) return false;

			if (core != null && core.logLevel >= 5) log(5, "EVENT,apicall API_AcceptStrict "+SipCore.toStr(hEndpoint));
			if (!SipCore.apiAllowed) { log(1, "ERROR,api not allowed"); return false; }

			if (core.isBlocked())
			{
				core.showMessage(core.blockedMessage+" ("+SipCore.toStr(core.blockedCode)+")");
				return false;
			}

			if (core.keyRequired && core.licenseKey.length() < 2) { log(1, "ERROR, enter your key first"); return false; }

			if (callManager == null) return false;
			core.apiUsed = true;

			if (hEndpoint <= 0)
				if (handleConfRequest() == true) return true;

			if (!callManager.hasIncomingCall())
			{
				log(1, "ERROR,No incoming call in progress");
			    return false;
			}
			
			core.confRequestTime = 0;
			if (hEndpoint <= 0 && hEndpoint != -2  && defaultLine > 0) hEndpoint = defaultLine;
			core.audioOnly = false;
			if (hEndpoint == -2)
			{
				if (callManager != null)
					callManager.queueCommand(10, null, hEndpoint, "", "");
			}
			else
			{
				if (callManager != null)
					callManager.queueCommand(22, null, hEndpoint, "", "");
			}
			if (core.lastActionCode <= 0) core.lastActionCode = 353;
			core.stateChanged = true;
			log(1, "EVENT,Accepted");
			return true;
		}
		
		catch (Throwable e)
		{core.logException(1, "API_AcceptStrict", e);}
		return false;
	}

	/**
	 * Queues command 25, or 24 for -2, with the flagged variant; unlike the accept and reject
	 * calls it passes hEndpoint through unchanged and requires only hasCallInProgress.
	 */
	@SuppressWarnings("UnusedDeclaration")
	public final boolean ignore(int hEndpoint)
	{
		try
		{
	    	if (callManager == null)
	    	{
	    		log(2, "ERROR,Not initialized");
	    		return false;
	    	}

			if (!callManager.hasCallInProgress())
			{
		    	// Both paths return false; they differ only in whether the error is logged at
		    	// normal verbosity or only at log level 5.
		    	if (!SipCore.quietMode && core.logLevel > 0)
		    	{
		    		log(1, "ERROR,No call in progress 6");
					return false;
		    	}

				if (core.logLevel >= 5) log(1, "ERROR,No call in progress 6");
				return false;
			}

			if (hEndpoint == -2)
			{
				if (callManager != null)
					callManager.queueCommandFlagged(24, null, hEndpoint, "", "", true);
			}
			else
			{
				if (callManager != null)
					callManager.queueCommandFlagged(25, null, hEndpoint, "", "", true);
			}

			core.stateChanged = true;
			if (core.lastActionCode <= 0) core.lastActionCode = 355;
			log(1, "EVENT,Ignore");
			return true;
		}
		
		catch (Throwable e)
		{core.logException(1, "API_Ignore", e);}
		return false;
	}

	/**
	 * Redirects a forwardable call to targets after normalizeTargets and queues command 20;
	 * lastRejectTime is set because forwarding ends the local ringing as a reject would.
	 */
	public final boolean forward(int hEndpoint, String targets)
	{
		try
		{
	    	if (core != null && core.logLevel >= 5) log(5, "EVENT,apicall API_Forward "+SipCore.toStr(hEndpoint)+","+targets);

	    	if (hEndpoint <= 0 && hEndpoint != -2  && defaultLine > 0) hEndpoint = defaultLine;

	    	if (callManager == null) return false;

			if (!callManager.hasForwardableCall())
			{
				log(1, "WARNING,No incoming call for forward");
				return false;
			}

			core.lastRejectTime = SipCore.now();
			
			if (callManager != null)
			{
				String targetsSanitized = core.normalizeTargets(targets, targets);
				callManager.queueCommand(20, null, hEndpoint, targetsSanitized, "");
			}
			core.stateChanged = true;
			if (core.lastActionCode <= 0) core.lastActionCode = 356;
			log(1, "EVENT,Forward initiated");
			return true;
		}
		
		catch (Throwable e)
		{core.logException(1, "API_Forward", e);}
		return false;
	}

	@SuppressWarnings("UnusedDeclaration")
	public final boolean reject(int hEndpoint)
	{
		try
		{
	    	if (core != null && core.logLevel >= 5) log(5, "EVENT,apicall API_Reject "+SipCore.toStr(hEndpoint));

	    	if (hEndpoint <= 0 && hEndpoint != -2  && defaultLine > 0) hEndpoint = defaultLine;

	    	if (callManager == null) return false;
			core.apiUsed = true;
			// The state flag, lastRejectTime and lastActionCode 12 are set before the call check,
			// so they change even when there is nothing to reject.
			core.stateChanged = true;
			

			core.lastRejectTime = SipCore.now();
			if (core.lastActionCode <= 0) core.lastActionCode = 12;
			if (!callManager.hasRejectableCall())
			{
		    	if (!SipCore.quietMode && core.logLevel > 0)
		    	{
		    		log(1, "WARNING,No call in progress");
					return false;
		    	}

				if (core.logLevel >= 5) log(1, "WARNING,No call in progress 631");
				return false;
			}
			
			// Clearing incomingCallTime marks the ringing call as handled before command 3 (11 for
			// -2) is queued.
			core.incomingCallTime = 0;
			if (hEndpoint == -2)
			{
				if (callManager != null)
					callManager.queueCommand(11, null, hEndpoint, "", "");
			}
			else
			{
				if (callManager != null)
					callManager.queueCommand(3, null, hEndpoint, "", "");
			}
			core.stateChanged = true;
			if (core.lastActionCode <= 0) core.lastActionCode = 357;
			log(1, "EVENT,Rejected");
			return true;
		}
		
		catch (Throwable e)
		{core.logException(1, "API_Reject", e);}
		return false;
	}

	@SuppressWarnings("UnusedDeclaration")
	public final boolean rejectEx(int hEndpoint, String code)
	{
		try
		{
	    	if (core != null && core.logLevel >= 5) log(5, "EVENT,apicall API_RejectEx "+SipCore.toStr(hEndpoint)+" "+code);

	    	if (hEndpoint <= 0 && hEndpoint != -2  && defaultLine > 0) hEndpoint = defaultLine;

	    	if (callManager == null) return false;
			core.apiUsed = true;
			core.stateChanged = true;
			
			if (core.lastActionCode <= 0) core.lastActionCode = 12;
			if (!callManager.hasRejectableCall())
			{
		    	if (!SipCore.quietMode && core.logLevel > 0)
		    	{
		    		log(1, "WARNING,No call in progress");
					return false;
		    	}

				if (core.logLevel >= 5) log(1, "WARNING,No call in progress 632");
				return false;
			}
			
			// Marks a callback request when code is "videocallback" in any letter case or contains
			// lowercase "callback"; code is then passed to the command as its argument, and a null
			// code ends in the catch block and returns false.
			if (code.equalsIgnoreCase("videocallback") || code.indexOf("callback") >= 0) core.callbackRequested = true;

			if (hEndpoint == -2)
			{
				if (callManager != null)
					callManager.queueCommand(11, null, hEndpoint, code, "");
			}
			else
			{
				if (callManager != null)
					callManager.queueCommand(3, null, hEndpoint, code, "");
			}
			core.stateChanged = true;
			if (core.lastActionCode <= 0) core.lastActionCode = 357;
			log(1, "EVENT,Rejected");
			return true;
		}
		
		catch (Throwable e)
		{core.logException(1, "API_RejectEx", e);}
		return false;
	}

	@SuppressWarnings("UnusedDeclaration")
	public final boolean requestScreenSharing(String peer)
	{
		// Screen sharing needs licenseLevel above 30 and a positive screenSharingLevel; the
		// request itself is a fixed chat text sent to peer through sendChat.
		if (SipCore.licenseLevel > 30 && SipCore.screenSharingLevel > 0)
		{
			if (peer.length() <= 0) { log(1, "ERROR,no peer specified"); return false; }
			return sendChat(-1, peer, "", "SCREEN SHARING REQUEST", -1);
		}
		else
		{ log(1, "ERROR,screensharing not available with this license"); return false; }
	}

	@SuppressWarnings("UnusedDeclaration")
	public final boolean acceptScreenSharing(String peer)
	{
		if (SipCore.licenseLevel > 30 && SipCore.screenSharingLevel > 0)
		{
			// An empty peer falls back to SipCore.screenSharingPeer, so the most recent requester
			// is answered when no name is given.
			if (peer.length() <= 0) peer = SipCore.screenSharingPeer;
			if (peer.length() <= 0) { log(1, "ERROR,no screensharing request pending"); return false; }
			return sendChat(-1, peer, "", "SCREEN SHARING ACCEPTED", -1);
		}
		else
		{ log(1, "ERROR,screensharing not available with this license"); return false; }
	}

	@SuppressWarnings("UnusedDeclaration")
	public final boolean rejectScreenSharing(String peer)
	{
		// Only the license level is checked here, then the same peer fallback as for accepting
		// applies.
		if (SipCore.licenseLevel <= 30) { log(1, "ERROR,screensharing not available with this license"); return false; }
		if (peer.length() <= 0) peer = SipCore.screenSharingPeer;
		if (peer.length() <= 0) { log(1, "ERROR,no screensharing request pending"); return false; }
		return sendChat(-1, peer, "", "SCREEN SHARING REJETED", -1);
	}

	@SuppressWarnings("UnusedDeclaration")
	public final boolean isIncomingVideo()
	{
		try
		{
	    	if (core == null || callManager == null) return false;
			if (!SipCore.isVideoEnabled()) return false;

			// The current video session counts as incoming while its state is from 7 up to 12;
			// otherwise any session found with media filter 2 counts.
			if (core.videoSession != null)
			{	
				try
				{
					if (core.videoSession != null && core.videoSession.state >= 7 && core.videoSession.state < 13)
						return true;
				}
				catch (Throwable e) { core.logInnerException(1, "API_IsIncomingVideoInner", e); }
			}

			return callManager.findSession(-1, 2, true) != null;
		}
		catch (Throwable e)
		{core.logException(1, "API_IsIncomingVideo", e);}
		return false;
	}

	/**
	 * Returns the endpoint id from the same state window as isIncomingVideo, searching the given
	 * line with media filter 2 as a fallback; -1 means none.
	 */
	@SuppressWarnings("UnusedDeclaration")
	public final int getIncomingVideoEndpoint(int line)
	{
		try
		{         				
	    	if (core == null || callManager == null) return -1;
			if (!SipCore.isVideoEnabled()) return -1;
	
			if (core.videoSession != null)
			{	
				try
				{
					if (core.videoSession != null && core.videoSession.state >= 7 && core.videoSession.state < 13)
						return core.videoSession.endpointId;
				}
				catch (Throwable e) { core.logInnerException(1, "API_GetIncomingVideoEndpointInner", e); }
			}

			CallSession callObj;
			if ((callObj = callManager.findSession(line, 2, true)) != null)
				return callObj.endpointId;
			else
				return -1;
		}
		catch (Throwable e)
		{core.logException(1, "API_GetIncomingVideoEndpoint", e);}
		return -1;
	}

	@SuppressWarnings("UnusedDeclaration")
	public final int getVideoEndpoint(int line)
	{
		try
		{
			if (core == null || callManager == null) return -1;
			if (!SipCore.isVideoEnabled()) return -1;
	
			if (core.videoSession != null)
			{	
				try
				{
					// This window reaches up to state 14, wider than the incoming check, and the
					// fallback searches with media filter 0.
					if (core.videoSession != null && core.videoSession.state >= 7 && core.videoSession.state < 15)
						return core.videoSession.endpointId;
				}
				catch (Throwable e) { core.logInnerException(1, "API_GetVideoEndpointInner", e); }
			}

			CallSession callObj;
			if ((callObj = callManager.findSession(line, 0, true)) != null)
				return callObj.endpointId;
			else
				return -1;
		}
		catch (Throwable e)
		{core.logException(1, "API_GetVideoEndpoint", e);}
		return -1;
	}

	public final String getCa()
	{
		if (core == null) return "";
		return core.caValue;
	}

	public final String getCaAlt()
	{
		if (core == null) return "";
		return core.caValue;
	}

	public final boolean logEvent(int level, String text)
	{
		log(level, text);
    	if (core == null) return false;
    	core.apiUsed = true;
		core.lastApiCallTime = SipCore.now();
		return true;
	}

	/**
	 * Returns the last received SIP message of the first session that matches ownerName and has
	 * non-empty text; the log shows at most 50 characters of it.
	 */
	public final String getLastRecSipMessage(String ownerName)
	{
    	if (core == null) return "ERROR: not initialized";
		if (core.logLevel >= 5) log(5, "EVENT,apicall API_GetLastRecSIPMessage "+ownerName);
    	if (callManager == null) return "ERROR: not initialized";
    	for (CallSession callObj : (List<CallSession>) callManager.sessions)
    	{
    		// A session matches by line name or by endpoint id; an ownerName of -1 or -2 matches
    		// every line, and the fallback -941 keeps non-numeric names from matching by id.
    		if (callObj != null && (callObj.lineName.equals(ownerName) || callObj.endpointId == SipCore.parseInt(ownerName, -941) || SipCore.parseInt(ownerName, -941) == -1 || SipCore.parseInt(ownerName, -941) == -2) && callObj.lastMessage.text.length() > 0)
			{
    			
    			if (callObj.lastMessage.text.length() > 50)
    				log(5, "EVENT,apicall ret "+callObj.lastMessage.text.substring(0, 50));
    			else
    				log(5, "EVENT,apicall ret "+callObj.lastMessage.text);
				return callObj.lastMessage.text;
			}
    	}
    	
    	return "ERROR: line not found "+ownerName;
	}

	/**
	 * Any session in state 15 or 16 matches whatever ownerName is, so the first such session in
	 * list order supplies the text; SipCore.defaultDiscReason is returned when nothing matches.
	 */
	public final String getDiscReasonText(String ownerName)
	{
    	if (core == null) return "ERROR: not initialized";
		if (core.logLevel >= 5) log(5, "EVENT,apicall API_GetDiscReasonText "+ownerName);
    	if (callManager == null) return "ERROR: not initialized";
    	for (CallSession callObj : (List<CallSession>) callManager.sessions)
    		if (callObj != null && (callObj.state == 15 || callObj.state == 16 || callObj.lineName.equals(ownerName) || callObj.endpointId == SipCore.parseInt(ownerName, -978) || SipCore.parseInt(ownerName, -1) == -1 || SipCore.parseInt(ownerName, -1) == -2))
			{
				return callObj.getDiscReasonText();
			}   	

    	return SipCore.defaultDiscReason;
	}

	/**
	 * Transfer proceeds only while SipCore.transferLevel is positive.
	 */
	public final boolean transferDialog()
	{
    	if (core != null && core.logLevel >= 5) log(5, "EVENT,apicall API_TransferDialog");
 	
    	if (SipCore.transferLevel <= 0) { log(1, "EVENT,Transfer not allowed"); return false; }
    	return transferCall();
	}

	/**
	 * Prepends user names to core.contactList, refreshes presence and saves the list; an entry
	 * already present between commas is reported as done without changes.
	 */
	public final boolean pushContactlist(String userlist2)
	{
		try
		{
	    	if (core == null) return false;
			if (!core.isReady()) return false;
			    	
	    	if (userlist2.length() <= 0) return false;
	    	
			// The duplicate check runs on the list in memory, before loadContactList reloads the
			// stored list.
			if (core.contactList.length() > 0 && core.contactList.indexOf(","+userlist2+",") >= 0)
			{
				log(5, "EVENT,apicall API_PushContactlist already exists: "+userlist2);
				return true;
			}	
			log(5, "EVENT,apicall API_PushContactlist: "+userlist2);

			core.loadContactList();
	    	
	    	if (SipCore.cleanContactNames > 0)
	    	{
				String userlist = "";
				String tmp1 = "";
				String tmp0 = userlist2+",";

				// split on separators and drop control characters, blanks and brackets from each entry
				for (int i = 0; i < tmp0.length(); i++)
				{
					if (tmp0.charAt(i) != ',' && tmp0.charAt(i) != '\n' && tmp0.charAt(i) != '\r')
					{
						if (tmp0.charAt(i) > 30 && tmp0.charAt(i) != ' ' && tmp0.charAt(i) != '[' && tmp0.charAt(i) != ']' && tmp0.charAt(i) != '(' && tmp0.charAt(i) != ')' && tmp0.charAt(i) != '\t')
							tmp1 = tmp1+tmp0.charAt(i);
					}
					else if ((tmp1 = tmp1.trim()).length() > 0)
					{
						userlist = userlist+tmp1+',';
						tmp1 = "";
					}
		    	}
		    	
				if (userlist.length() <= 0)
				{
					log(3, "WARNING,apicall API_PushContactlist: missing userlist2");
					return false;
				}
				userlist2 = ","+userlist;
	    	}

			core.apiUsed = true;
			core.lastApiCallTime = SipCore.now();
			core.contactList = userlist2+core.contactList;

			// Command 27 is queued only when a presence server is configured and presence is
			// enabled, so the new names are picked up.
			if (callManager != null && core.presenceServer.length() > 0)
			{
				if (core.isPresenceEnabled())
					callManager.queueCommand(27, null, -1, "", "");
			}

			// The list is saved under "excontactlist" only when a comma appears after its first
			// character.
			if (core.contactList.length() > 0 && core.contactList.indexOf(',') > 0)
				core.saveSetting("excontactlist", core.contactList);

			return false;
		}
		
		catch (Throwable e)
		{core.logException(1, "API_PushContactlist", e);}
		return false;
	}

	/**
	 * Replaces the whole blacklist string as given; nothing here parses it.
	 */
	public final boolean setBlacklist(String blacklist)
	{
    	if (core == null) return false;
		if (core.logLevel >= 5) log(5, "EVENT,apicall API_SetBlacklist "+blacklist);
		core.blacklist = blacklist;
		return true;
	}

	public final String getBlacklist()
	{
    	if (core == null) return "";
		return core.blacklist;
	}
}
