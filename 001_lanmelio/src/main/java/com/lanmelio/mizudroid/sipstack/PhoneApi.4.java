/*
 * Exposes a SipCore instance through public API calls and drives registration, calling and
 * settings persistence. Several entry points create the core on first use from the stored context
 * and stack. They then refuse to work unless SipCore.apiAllowed is set, and record lastApiCallTime
 * and apiUsed. setParameters splits a free-form text block into key/value pairs and passes each to
 * the core, while setCredentialsMD5 replaces the stored account fields and drops old endpoints
 * through callManager. The private routines form a chain: connect resolves a server and
 * credentials, then calls resetRegistration, which starts the stack and dispatches the register
 * request. saveGeneralSettings first runs overdue core work, then writes a line-based settings
 * record only when it differs from the last saved copy.
 */
package com.lanmelio.mizudroid.sipstack;

import android.content.Context;

import com.lanmelio.jvoip.SipStack;

// API entry points for credentials, parameters and the echo test, plus the
// general settings save and the register, connect and call routines.
public final class PhoneApi
{
	StackHandler stackHandler = null;
	public String server = "";
	public String label = "";
	/**
	 * Cleared by setCredentialsMD5 whenever a password hash is supplied, so that connect and
	 * startCall rely on core.passwordHash instead.
	 */
	String password = "";
	/**
	 * Call target checked by startCall; an '@', '.' or ':' in it lets a call proceed without a
	 * configured server or username.
	 */
	String defaultTarget = "";
	public String authUserName = "";
	String authName = "";
	Context context = null;
	SipStack sipStack = null;
	public String callerId = "";
	public String userAgent = "";
	public String authNonce = "";
	public String proxyAddress = "";
	public int proxyPort = 0;
	public String contactUri = "";
	public String authScheme = "";
	public String authOpaque = "";
	public int authAlgorithm = 0;
	public long lastTimestamp = 0L;
	/**
	 * Null until initializeApi, getProtocolVersion, echo or setParameters creates it; getAddress
	 * and getParameter return "" while it is null.
	 */
	public SipCore core = null;
	public String authRealm2 = "";
	public int defaultLine = 1;
	boolean started = false;
	boolean stopping = false;
	public String statusText = "";
	public String errorText = "";
	public String eventText = "";
	public int audioSource = 0;
	public boolean audioFailure = false;
	public CallManager callManager = null;
	long lastProxyTime2 = 0L;
	/**
	 * Set by setParameters once a non-empty block reaches parsing, and cleared again by connect.
	 */
	boolean apiCalled = false;
	/**
	 * Holds the last passwordMD5 given to setCredentialsMD5; a mismatch with authRealm2 is one of
	 * the triggers for removing old endpoints.
	 */
	String boundSecret = "";
	long startTime2 = 0L;
	public StackHelper stackHelper = null;

		private void saveGeneralSettings()
		{
			String s = "";

			lastProxyTime2 = SipCore.now();

			// A deferred flush runs when forced, when it is older than 35 s, or when the clock
			// went backwards (negative difference). For example, pendingFlushTime 1000 and now
			// 40000 give 39000 > 35000, so the time is reset to 0 and flush runs.
			if (core.pendingFlushTime != 0L && core.pendingFlushCount > 0 && (core.forceFlush || SipCore.now() - core.pendingFlushTime > 35000L || SipCore.now() - core.pendingFlushTime < 0L))
			{
				core.pendingFlushTime = 0L;
				core.flush("");
			}
			// Same age rule for the pending core task, which also requires a non-zero static
			// pendingTaskCount.
			if (core.pendingTaskTime != 0L && SipCore.pendingTaskCount != 0 && (core.forceFlush || SipCore.now() - core.pendingTaskTime > 35000L || SipCore.now() - core.pendingTaskTime < 0L))
			{
				core.pendingTaskTime = 0L;
				core.runPendingTask();
			}
			// saveSettings2 and the two flushes above run even when the save mode below skips
			// writing this record.
			saveSettings2();

			try
			{
				// Save modes 0 and 2 end here, without building or writing the general record.
				if (core.settingsSaveMode == 0 || core.settingsSaveMode == 2) return;

				if (core.logLevel >= 4) {
					log(4, "EVENT,save settings wp");
				}

				// Values carry no keys, so only their position in the line sequence identifies
				// them; the bare empty lines keep those slots filled.
				s += "mg7\n"; //identifier start
				s += SipCore.str(core.settingsFormat) + "\n";
				s += "4\n";

				s += SipCore.escape(server) + "\n";
				s += SipCore.escape(label).trim() + "\n";
				s += SipCore.escape(password).trim() + "\n";
				s += SipCore.escape(defaultTarget) + "\n";
				s += SipCore.escape(core.secondaryServer) + "\n";
				s += SipCore.escape(core.secondaryUser) + "\n";
				s += "\n";
				s += "\n";

				s += SipCore.escape(authUserName).trim() + "\n";
				s += SipCore.escape(authName).trim() + "\n";

				s += SipCore.str(core.transportMode) + "\n";

				// Only when networkState() is 3 are stale register and response times used to
				// adjust qualityLevel before it is written.
				if(core.networkState() == 3)
				{
					// During a call with no register for over 6 s and no response for over 6 s,
					// any level above 4 is locked, and levels 5 to 7 are raised to 8.
					if (SipCore.now()- core.lastRegisterTime > 6000L) {
						if (core.lastResponseTime != 0 && SipCore.now()- core.lastResponseTime > 6000L) {
							if (core.qualityLevel > 4 && core.inCall) {
								core.qualityLocked = 1;
							}
							if (core.qualityLevel>4 && core.qualityLevel<8 && core.inCall) {
								core.qualityLevel = 8;
							}
						}
					}

					// Outside a call, with no register for 15 s and no response for 12 s, the echo
					// and noise flags are cleared and the level steps down: 6 to 8 become 4, 5
					// becomes 2, and 2 becomes 1. A level of 1 becomes 2, so 1 and 2 alternate on
					// repeated saves.
					if (!core.inCall) {
						if (SipCore.now()- core.lastRegisterTime > 15000L) {
							if (core.lastResponseTime != 0 && SipCore.now()- core.lastResponseTime > 12000L) {
								core.echoCancelActive = core.noiseSuppressActive = 0;
								if (core.qualityLevel<9 && core.qualityLevel>=6) {
									core.qualityLevel = 4;
								}
								else if (core.qualityLevel<9 && core.qualityLevel>4) {
									core.qualityLevel = 2;
								}
								else if (core.qualityLevel == 2) {
									core.qualityLevel = 1;
								}
								else if (core.qualityLevel == 1) {
									core.qualityLevel = 2;
								}
							}
						}
					}
				}

				// A lock lifts levels 1 to 5 up to 6. For example, a locked level 4 is saved as 6,
				// while a locked level 8 stays 8.
				if(core.qualityLevel<6 && core.qualityLevel>0) {
					if(core.qualityLocked>0) {
						core.qualityLevel = 6;
					}
				}

				s += SipCore.str(core.qualityLevel) + "\n";
				s += SipCore.str(core.storeMode) + "\n";
				// The stored account triple is written only when storeExtraFields is set;
				// otherwise three empty lines keep the later positions unchanged.
				if(core.storeExtraFields)
				{
					s += SipCore.escape(core.storedAccount) + "\n";
					s += SipCore.escape(core.storedUsername) + "\n";
					s += SipCore.escape(core.storedPassword) + "\n";
				}
				else
				{
					s += "\n";
					s += "\n";
					s += "\n";
				}

				s += SipCore.str(core.micSensitivity) + "\n";
				s += SipCore.str(core.speakerSensitivity) + "\n";
				s += SipCore.str(core.micGain) + "\n";
				s += SipCore.str(core.speakerGain) + "\n";
				s += SipCore.str(core.transmitLevel) + "\n";
				s += SipCore.str(core.transmitThreshold) + "\n";
				s += SipCore.str(core.transmitThreshold2) + "\n";
				s += SipCore.str(core.lowMicSensitivity) + "\n";
				s += SipCore.str(core.lowSpeakerSensitivity) + "\n";
				s += SipCore.str(core.lowMicGain) + "\n";
				s += SipCore.str(core.lowSpeakerGain) + "\n";
				s += SipCore.str(core.fecMode) + "\n";

				s += SipCore.str(999) + "\n";
				// With no calls, audio modes below 3 are reset in the core itself, not only in the
				// written text.
				if (core.callCount <= 0)
				{
					if(core.audioMode < 3)core.audioMode = 0;
					if(core.audioMode < 3)core.audioSubMode = 0;
				}
				s += SipCore.str(core.audioMode) + "\n";
				s += SipCore.str(core.audioSubMode) + "\n";

				// A latency above 10 measured during a call or while connecting is kept in
				// savedLatency and written. Otherwise 0 is written once the last register is at
				// least 15 s old, else the previously saved value.
				if(core.measuredLatency > 10 && (core.inCall || core.connecting))
				{
					core.savedLatency = core.measuredLatency;
					s += SipCore.str(core.measuredLatency) + "\n";
				}
				else
				{
					if (core.lastRegisterTime != 0 && SipCore.now()- core.lastRegisterTime >= 15000L)
					{
						s += "0\n";
					}
					else
						s += SipCore.str(core.savedLatency) + "\n";
				}

				s += SipCore.str(core.qualityLocked) + "\n";

				// The echo and noise flags are written as 1 only while in a call on network state
				// 3, even if the feature is active at other times.
				if (core.echoCancelActive > 0 && core.inCall && core.networkState() == 3)
				{
					s += "1\n";
				}
				else
					s += "0\n";

				if (core.noiseSuppressActive > 0 && core.inCall && core.networkState() == 3)
				{
					s += "1\n";
				}
				else
					s += "0\n";

				s += SipCore.str(core.holdMusicKey) + "\n";

				s += SipCore.str(core.rtpPortMin) + "\n";
				s += SipCore.str(core.rtpPortMax) + "\n";

				s += SipCore.str(core.natTimer) + "\n";

				// All four host#port lines are written whenever at least one host is cached,
				// whatever cachedHostCount is above zero.
				if(core.cachedHostCount > 0)
				{
					s += SipCore.escape(core.cachedHost1 + "#" + core.cachedPort1) + "\n";
					s += SipCore.escape(core.cachedHost2 + "#" + core.cachedPort2) + "\n";

					s += SipCore.escape(core.cachedHost3 + "#" + core.cachedPort3) + "\n";
					s += SipCore.escape(core.cachedHost4 + "#" + core.cachedPort4) + "\n";
				}
				else
				{
					s += "\n";
					s += "\n";
					s += "\n";
					s += "\n";
				}

				s += SipCore.str(core.srtpMode) + "\n";
				s += SipCore.str(core.securityKey) + "\n";
				s += SipCore.str(core.securityKeyType) + "\n";

				if(core.encryptionEnabled)
					s += "y\n";
				else
					s += "n\n";

				s += SipCore.str(core.transmitMute) + "\n";

				s += SipCore.str(core.settingsFlags) + "\n";

				if(core.advancedMode)
					s += "Y\n";
				else
					s += "N\n";


				// The marker line repeats here, ahead of the second group of fields.
				s += "mg7\n"; //identifier start

				s += SipCore.escape(core.savedDisplayName) + "\n";

				s += SipCore.str(core.quickCallCondition) + "\n";
				s += SipCore.str(core.callHoldDelay) + "\n";

				s += SipCore.str(core.anonymousCall) + "\n";

				s += SipCore.str(core.showLocalVolume) + "\n";
				s += SipCore.str(core.aggressiveness) + "\n";

				s += SipCore.str(core.brandNameMode) + "\n";
				s += SipCore.str(core.brandLogoMode) + "\n";
				s += SipCore.str(core.delayOnBack) + "\n";

				s += SipCore.str(core.incomingUpgrade) + "\n";
				s += SipCore.str(core.incomingTransfer) + "\n";
				s += SipCore.str(SipCore.mtuQueue) + "\n";
				s += SipCore.escape(core.conferenceTone) + "\n";
				s += SipCore.escape(core.addressBook) + "\n";
				s += SipCore.escape(core.cdrData) + "\n";
				s += SipCore.str(core.pstnMode) + "\n";
				s += "cfgmagicval: 42\n";


				// Comparing the full text avoids rewriting the file when no field has changed.
				if (core.lastSavedConfig.equals(s)) //nothing changed
				{
					if (core.logLevel >= 7) {
						log(7, "EVENT,general config save same skipped");
					}
					return;
				}
				// lastSavedConfig advances only when writeSettings reports a positive length, so a
				// failed write is tried again on the next save.
				int len = core.writeSettings(core.settingsFileName, s);

				if (len > 0)
				{
					core.lastSavedConfig = s;
				}

				if (core.logLevel >= 5) {
					log(5, "EVENT,general config saved " + SipCore.str(len));
				}
			}
			catch (Throwable e)
			{
				// Exceptions thrown while building or writing the record are reported at level 2,
				// and the save is abandoned.
				core.reportError(2,"phone.SaveSettings", e);
				return; //error
			}

		}



	private void resetRegistration(String s)
	{
		// step records the stage reached, so the error report names where a failure happened.
		int step = 0;
		try
		{
			step = 1;
			if(core == null)  return;

			step = 2;
			// An expired state or a missing required key ends the call before the stack is started
			// or any flag is set.
			if(core.isExpired()) {
				core.showMessage(core.expiredMessage+" ("+SipCore.str(core.expiredCode)+")");
				return;
			}

			step = 3;
			if(core.keyRequired && core.licenseKey.length() < 2)
			{
				log(1, "ERROR, enter your key first");
				return;
			}

			step = 4;
			// The stack is started before the register flags are raised, so the dispatch below has
			// a running stack.
			initAndStart(2);

			step = 5;
			core.registerRequested = true;
			core.registerPending = true;

			step = 6;
			// Without a callManager the register flags stay set, but no request is dispatched.
			if(callManager != null) {
				step = 7;

					log(3, "EVENT,will register " + SipCore.str(callManager.endpointCount));
					audioSource = 2;
					core.registerState = 2;
					core.registerStartTime = SipCore.now();
					// Dispatch code 5 goes to defaultLine, with s passed as the reason text (for
					// example "registerbuttonclick" from connect).
					callManager.dispatch(5, null, defaultLine, "", s);
			}
		}
		catch (Throwable e)
		{
			core.reportError(1,"phone.register ("+SipCore.str(step)+") ", e);
		}
	}


	private void connect()
	{
		log(5, "EVENT,Connect initiated a");
		core.connectStartTime = SipCore.now();

		// Config lookups happen only when the server field is shorter than 2 characters and no
		// preset server exists. Keys are tried in a fixed order, and the first value of at least 2
		// characters wins, ending with a stored string.
		String address = server;
		if (address.length() < 2 && SipCore.presetServer.length() <= 0)
		{
			address = core.getConfigValue("serveraddress", "", true).trim();
			if (address.length() < 2 && SipCore.presetServer.length() <= 0)
			{
				address = core.getConfigValue("sipserveraddress", "", true).trim();
			}
			if(address.length() < 2 && SipCore.presetServer.length() <= 0) {
				address = core.getConfigValue("sipserver", "", true).trim();
			}
			if(address.length() < 2 && SipCore.presetServer.length() <= 0) {
				address = core.getConfigValue("server", "", true).trim();
			}
			if(address.length() < 2 && SipCore.presetServer.length() <= 0) {
				address = core.getConfigValue("sipdomain", "", true).trim();
			}
			if(address.length() < 2 && SipCore.presetServer.length() <= 0) {
				address = core.getConfigValue("domain", "", true).trim();
			}
			if(address.length() < 2 && SipCore.presetServer.length() <= 0) {
				address = core.getConfigValue("realm", "", true).trim();
			}
			if(address.length() < 2 && SipCore.presetServer.length() <= 0) {
				address = core.getStoredString(118241, true, false);
			}
			// A resolved address is passed to setDisplayText; the server field itself is left
			// unchanged.
			if (address.length() > 0 && SipCore.presetServer.length() <= 0)
			{
				setDisplayText(address);
			}

		}

		if (address.length() < 2 && SipCore.presetServer.length() <= 0)
		{
			log(1, "ERROR,no server selected (1)");
			return;
		}
		// A missing username is tolerated only when allowNoCredentials is set and the "register"
		// config value is "2"; in that case a generated username becomes the label.
		if (label.trim().length() <= 0 && authUserName.trim().length() <= 0 && SipCore.presetAuth.length() <= 0)
		{
			if(SipCore.allowNoCredentials)
			{
				log(5, "WARNING,no username for register");
				if (!core.getConfigValue("register", "", true).equals("2"))
				{
					return;
				}
				String d = core.generateUsername();
				log(5, "EVENT,auto set username d to " + d);
				label = d;
			}
			else
			{
				log(1, "ERROR,no username for register");
				return;
			}
		}
		// The password rule is the same, except that nothing is generated; a passwordHash or
		// preset auth counts as a password.
		if (password.trim().length() <= 0 && SipCore.presetAuth.length() <= 0 && core.passwordHash.length() <= 0)
		{
			if(SipCore.allowNoCredentials)
			{
				log(5, "WARNING,no password for register");
				if (!core.getConfigValue("register", "", true).equals("2"))
				{
					return;
				}
			}
			else {

				log(1, "ERROR,no password for register");
				return;
			}
		}


		// Endpoints are reset before resetRegistration, so the register request starts from an
		// empty endpoint set; audioFailure is set only afterwards.
		apiCalled = false;

		startTime2 = SipCore.now();
		resetEndpoints("");

		setStatus("Register...");

		resetRegistration("registerbuttonclick");

		audioFailure = true;

	}

	private boolean startCall()
	{

		try {


			// A target containing '@', '.' or ':' can carry its own host, so a missing server is
			// accepted for it.
			if (server.length() < 2 && defaultTarget.indexOf('@') < 0 && defaultTarget.indexOf(".") < 0 && defaultTarget.indexOf(":") < 0 && SipCore.presetServer.length() <= 0) {
				log(1, "ERROR,no server selected (2)");
				return false;
			}
			if (label.trim().length() <= 0 && authUserName.trim().length() <= 0 && SipCore.presetAuth.length() <= 0 && defaultTarget.indexOf('@') < 0 && defaultTarget.indexOf(".") < 0 && defaultTarget.indexOf(":") < 0) {
				log(1, "ERROR,invalid username for call");
				return false;
			} else if (label.trim().length() <= 0 && authUserName.trim().length() <= 0 && SipCore.presetAuth.length() <= 0 && defaultTarget.indexOf('@') >= 0 && (defaultTarget.indexOf(".") >= 0 || defaultTarget.indexOf(":") >= 0))
			{
				String d = core.generateUsername();
				log(5, "EVENT,auto set username a to " + d);
				label = d;
			}

			// A missing password is only logged, at level 5 or 1 depending on allowNoCredentials,
			// and the call still goes ahead.
			if (password.trim().length() <= 0 && SipCore.presetAuth.length() <= 0 && core.passwordHash.length() <= 0 &&
					!(defaultTarget.indexOf('@') >= 0 || defaultTarget.indexOf(".") >= 0 || defaultTarget.indexOf(":") >= 0)) {
				if(SipCore.allowNoCredentials)
				{
					log(5, "WARNING,no password for call");
				}
				else {
					log(1, "WARNING,no password for call");
				}
			}
			if (defaultTarget.length() <= 0) {
				log(1, "ERROR,invalid called party");
				return false;
			}

			if(core.isExpired()) {
				core.showMessage(core.expiredMessage+" ("+SipCore.str(core.expiredCode)+")");
				return false;
			}
			if(core.keyRequired && core.licenseKey.length() < 2)
			{
				log(1, "ERROR, enter your key first");
				return false;
			}


			return startCallNow(-1, "", 0,2,2);

		}
		catch (Throwable e)
		{
			core.reportError(1,"phone.call", e);
			return false;
		}
	}
	
	public final String getAddress()
	{
		// Returns "" when the core is absent or core.getAddress throws.
		if(core == null) return "";

		String result = "";

		try
		{
			if(core.logLevel >= 5) log(5,"EVENT,apicall API_GetAddress");
			result = core.getAddress(0);
		}
		catch (Throwable e)
		{
			core.reportError(1,"ERROR,API_GetAddress", e);
		}
	    return result;
	}


	public final boolean setCredentialsMD5(String username, String usernameMD5, String passwordMD5, String scope)
	{
		try
		{
			if(core == null) return false;
			if(core.logLevel >= 5) log(5,"EVENT,apicall API_SetCredentialsMD5 "+username+","+usernameMD5+",***,"+scope);

			if(!SipCore.apiAllowed)
			{
				log(1, "ERROR,api not allowed");
				return false;
			}
			
			core.lastApiCallTime = SipCore.now();
			core.apiUsed = true;
			afterStart();
			
			username = core.decryptValue(username, username);
			
			try //remove old endpoints
			{
				String oldUser = server;
				if(core.logLevel >= 6) log(6,"EVENT,check Remove old endpoints");
				
				// Old endpoints are removed (code 41) when the username differs from the server
				// field, usernameMD5 differs from the label, or boundSecret differs from
				// authRealm2. Errors here are swallowed, so the new credentials are stored
				// regardless.
				if( ((callManager!=null && oldUser.length() > 0 && !oldUser.equalsIgnoreCase(username)) || (label.length() > 0 && !label.equalsIgnoreCase(usernameMD5)) || (boundSecret.length() > 0 && !boundSecret.equalsIgnoreCase(authRealm2)))  )
				{
					if(core.logLevel >= 2) log(2,"EVENT,Remove old endpoints11");
					{
						callManager.dispatch(41, null, -1, "", "setcredentials1");
					}
				}
			}catch (Throwable ignored){
			}

			// With no userAgent, the cached authentication and proxy fields are cleared, so later
			// requests do not reuse values from the previous account.
			if(userAgent.length() <= 0)
			{
				authScheme = authOpaque = authNonce = proxyAddress = "";
				authAlgorithm = proxyPort = 0;
			}
			
			if(username.length() > 0) setDisplayText(username);
			if(usernameMD5.length() > 0) label = core.decryptValue(usernameMD5, usernameMD5);

			// A supplied hash replaces the plain password; the plain password is emptied so that
			// only the hash remains.
			if(passwordMD5.length() > 0)
			{
				core.passwordHash = core.decryptValue(passwordMD5, passwordMD5);
				password = "";
			}

			// boundSecret is overwritten even with an empty argument, which sets up the comparison
			// for the next call.
			boundSecret = passwordMD5;
			if(scope.length() > 0) core.authScope = core.decryptValue(scope, scope);
			
			return true;
		}
		catch (Throwable e)
		{
			core.reportError(1,"API_SetCredentialsMD5", e);
		    return false;
		}
	}


	public final boolean initializeApi()
	{
		try
		{
			// The core is created only once; a construction failure is logged, and the method
			// returns false if the core is still null afterwards.
			if(core == null)
			{
				core = new SipCore(context, sipStack);
				
				core.setPhone(this);
				log(4, "EVENT,common initialized1");
			}
		}
		catch (Throwable e)
		{
			SipCore.logThrowable("yu45ft34",e);
		}
		
		if(core == null) return false;
		
		if(!SipCore.apiAllowed)
		{
			log(1, "ERROR,api not allowed");
			return false;
		}
		
		core.lastApiCallTime = SipCore.now();
		core.apiUsed = true;
		
	    return true;
	}


	// Returns 42 when the API is usable, 0 otherwise.
	public final int getProtocolVersion()
	{
		try
		{
			if(core == null)
			{
				core = new SipCore(context, sipStack);
				
				core.setPhone(this);
				log(4,"EVENT,common initialized1");
			}
		}
		catch (Throwable e)
		{
			SipCore.logThrowable("yu45ft34",e);
		}
		
		if(core == null) return  0;
		
		if(!SipCore.apiAllowed)
		{
			log(1, "ERROR,api not allowed");
			return 0;
		}
		
		core.lastApiCallTime = SipCore.now();
		core.apiUsed = true;
		
	    return 42;
	}

	/**
	 * Test method: returns the given string prefixed as an echo answer.
	 * @param s some string to echo back
	 * @return the echo answer
	 */
	public final String echo(String s)
	{
		try
		{
			if(core == null)
			{
				core = new SipCore(context, sipStack);
				
				core.setPhone(this);
				log(4, "EVENT,common initialized1");
			}
		}
		catch (Throwable e)
		{
			SipCore.logThrowable("err7478:",e);
		}
		
		// A disallowed API returns an error answer string instead of the echo, and does not record
		// the call.
		if(!SipCore.apiAllowed)
		{
			log(1, "ERROR,api not allowed");
			return "ECHOANSWER: ERROR: the API is not enabled in the Basic lice. You need at least the Standard.";
		}
		
		if(core.logLevel >= 5) log(5,"EVENT,apicall API_Test echo "+s);
		core.lastApiCallTime = SipCore.now();
		core.apiUsed = true;
		
	    return "ECHOANSWER: "+s;
	}
	public final boolean setParameters(String parameters)
	{
		try
		{
			try
			{
				if(core == null)
				{
					core = new SipCore(context, sipStack);
					
					core.setPhone(this);
					if(core.logLevel >= 4) log(4,"EVENT,common initialized1");
				}
			}
			catch (Throwable e)
			{
				SipCore.logThrowable("err7478",e);
			}
			
			if(!SipCore.apiAllowed)
			{
				log(1, "ERROR,api not allowed");
				return  false;
			}
			
			core.lastApiCallTime = SipCore.now();
			core.apiUsed = true;
			
			if(core.logLevel >= 5) log(5,"EVENT,apicall API_SetParameters (" + SipCore.str(parameters.length()) + ")");
			
			// The "parameters=" prefix is stripped both before and after decryption, so either the
			// wrapper or the decrypted text may carry it.
			if(parameters.indexOf("parameters=") == 0)
			{
				parameters = core.substringAfter(parameters, "parameters=", false);
			}
			
			if(parameters.indexOf("encrypted__") == 0)
			{
				parameters= core.decryptValue(parameters, parameters);
			}
			
			if(parameters.indexOf("parameters=") == 0)
			{
				parameters = core.substringAfter(parameters, "parameters=", false);
			}
			
			if(parameters.length() <= 0)
			{
				if(core.logLevel >= 5) log(5,"WARNING,no parameters passed with API_SetParameters");
				return false;
			}
			
			
			boolean ok = false;
			apiCalled = true;

			String lineSeparator = "\r\n";
			// the key/value separator found last is tried first on the next line
			String separator = "=";
			// The first separator found in this order is used for the whole block; "\r\n" is
			// tested before "\r" and "\n". If none is present, the entire block is treated as one
			// entry.
			if (parameters.contains("\r\n"))
			{
				lineSeparator = "\r\n";
			}
			else if (parameters.contains("\r"))
			{
				lineSeparator = "\r";
			}
			else if (parameters.contains("\n"))
			{
				lineSeparator = "\n";
			}
			else if (parameters.contains(";"))
			{
				lineSeparator = ";";
			}
			else if (parameters.contains(","))
			{
				lineSeparator = ",";
			}
			else if (parameters.contains("CRLF"))
			{
				lineSeparator = "CRLF";
			}
			else if (parameters.contains("CR"))
			{
				lineSeparator = "CR";
			}
			else if (parameters.contains("LF"))
			{
				lineSeparator = "LF";
			}

			// The appended separator terminates the last entry. For example, "a=1;b=2" becomes
			// "a=1;b=2;" and yields "a=1" and then "b=2".
			parameters += lineSeparator;

			// At most 2000 entries are processed; the loop also stops once the input is used up.
			for(int ii=0; ii<2000 && parameters.length() > 0; ii++)
			{
				String t = core.substringBefore(parameters, lineSeparator, false);
				parameters = core.substringAfter(parameters, lineSeparator, false);

				// Entries shorter than 3 characters cannot hold a key, a separator and a value, so
				// they are skipped.
				if(t.length() < 3) continue;

				String key = "";
				String value = "";

				if(t.indexOf(separator) > 0)
				{
					key = core.substringBefore(t, separator, false);
					value = core.substringAfter(t, separator, false);
				}
				else if(t.indexOf('=') > 0)
				{
					key = core.substringBefore(t, "=", false);
					value = core.substringAfter(t, "=", false);
					if(key.length() > 0 && value.length() > 0) separator = "=";
				}
				else if(t.indexOf(':') > 0)
				{
					key = core.substringBefore(t, ":", false);
					value = core.substringAfter(t, ":", false);
					if(key.length() > 0 && value.length() > 0) separator = ":";
				}

				key = key.trim();
				value = value.trim();

				// Entries with an empty key or value are skipped, as are comment lines whose key
				// starts with '#', '/' or '-'.
				if(key.length() <= 0 || value.length() <= 0
					||  key.charAt(0) == '#'
						|| key.charAt(0) == '/'
						|| key.charAt(0) == '-')
					continue;

				if(value.length() > 1 && value.charAt(0) == '"' && value.charAt(value.length()-1) == '"')
				{
					value = value.substring(1, value.length()-1).trim();
					if(value.length() <= 0) continue;
				}
				if(key.length() > 1 && key.charAt(0) == '"' && key.charAt(key.length()-1) == '"')
				{
					key = key.substring(1, key.length()-1).trim();
					if(key.length() <= 0) continue;
				}

				// Quotes are stripped again after decryption, because the decrypted value may
				// itself be quoted.
				if(value.indexOf("encrypted__") == 0)
				{
					value= core.decryptValue(value, value);
				}

				if(value.length() > 1 && value.charAt(0) == '"' && value.charAt(value.length()-1) == '"')
				{
					value = value.substring(1, value.length()-1).trim();
					if(value.length() <= 0) continue;
				}

				boolean deflt = false;

				// "DEF" loads the value from defaultParameters and skips the key if there is none;
				// "NULL" applies an empty value. Both are flagged as default, while "undefined" is
				// ignored.
				if((value.length() == 3 && value.equals("DEF")))
				{
					value = core.getDefaultValue(core.defaultParameters, key);
					if(value == null) continue;
					deflt = true;
				}
				else if((value.length() == 4 && value.equals("NULL")))
				{
					value = "";
					deflt = true;
				}
				else if((value.length() == 9 && value.equals("undefined")))
				{
					continue;
				}

				// Each value is recorded even when applyParameter rejects it. The method returns
				// true if at least one key was applied.
				core.recordParameter(key, value);

				if(core.applyParameter(key, value , true, 5, deflt))
				{
					ok =true;
				}
			}


			return ok;
		}
		catch (Throwable e)
		{
			// Any exception is reported and the method returns false, even if some keys were
			// already applied.
			core.reportException(5,"phone.API_SetParameters", e);
		}

		return false;
	}


	public  final String getParameter(String s)
	{
		// Returns "" until a core exists; otherwise the lookup is left entirely to the core.
		if(core == null) return "";

	    return core.getParameterValue(s);
	}
	

}
