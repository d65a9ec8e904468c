/*
 * Holds the phone's configuration and routing state and drives startup of the SIP stack.
 * startStack raises moduleStatus, runs afterStart, and registers a shutdown hook. afterStart
 * lazily builds the shared SipCore, logs device and network details, and decides whether a NAT
 * check thread is needed. It then sends any pending keepalive or capability request and
 * auto-starts the stack when the settings allow. initAndStart resolves endpoints once through
 * resetEndpoints before startSipStack creates and starts the single CallManager, which is also
 * stored on core. resetEndpoints copies the server, proxy and credential fields into several
 * parallel route field sets and applies provisioning, direct-call and override values in that
 * order, so later steps win.
 */
package com.lanmelio.mizudroid.sipstack;

import android.content.Context;
import android.os.Build;

import com.lanmelio.jvoip.SipStack;

public final class PhoneApi {

    OwnerRef listener = null;
    boolean started = false;
    /**
     * Guard for afterStart. It is set before any work, so the body runs at most once per instance
     * even if a later step throws.
     */
    public boolean enabled3 = false;
    public String  server = "";
    public String  label = "";
    String  password = "";
    String  defaultTarget = "";
    public String  authUserName = "";
    String  authName = "";
    Context context = null;
    SipStack sipStack = null;
    public String phoneNumber = "";
    public String contact = "";
    public int retryCount2 = 0;
    public String proxyAddress = "";
    public String authNonce = "";
    public int proxyPort = 0;
    public String statusText = "";
    public String callerId2 = "";
    public String authRealm3 = "";
    public String authNonce2 = "";
    public String authOpaque2 = "";
    public String authQop = "";
    public String audioCodec = "";
    public String authRealm = "";
    public int callState = 0;
    public String authScheme = "";
    public String authOpaque = "";
    public int authAlgorithm = 0;
    public long startTime = 0;
    public boolean enabled2 = true;
    public SipCore core = null;
    int retryCount = 0;
    public String fromUser = "";
    public String authUser = "";
    public String extension = "";
    public int defaultLine = 1;
    boolean conferenceMode = false;
    boolean awaitingAnswer = false;
    boolean stackPaused = false;
    public String phoneLabel = "";
    public long lastActivity2 = 0;
    public String phoneStatus = "";
    public String authRealm2 = "";
    /**
     * When true, afterStart sends one capability request and clears the flag first, so the request
     * is not repeated.
     */
    public boolean apiReady = false;
    /**
     * When true, afterStart sends one NAT keepalive and clears the flag first.
     */
    public boolean conferencePending = false;
    /**
     * A value of 1 means registration is expected. afterStart resets it to 0, and mirrors that
     * into core.registerMode, when the server or the user name is missing.
     */
    public int audioSource = 0;
    public boolean autoAnswer = false;
    /**
     * Decided in the first half of afterStart and read in the second half to choose whether the
     * NAT check thread starts. It is cleared again when the thread is launched.
     */
    public boolean needNatCheck = false;
    public boolean apiStarted = false;
    public CallManager callManager = null;
    PhoneModule phoneModule = null;
    /**
     * Makes initAndStart call resetEndpoints only on its first run. resetEndpoints also sets it
     * itself.
     */
    boolean configured = false;
    /**
     * Records the place value of the first startSipStack call, and only while it is still zero or
     * below.
     */
    int failureCount = 0;
    /**
     * Re-entry guard for startSipStack. While true, further calls return at once.
     */
    boolean checking = false;
    long startTime2 = 0;
    /**
     * Progress level. startStack raises it to at least 3, and afterStart raises it to 4 when no
     * call manager exists. A value of 6 or more makes afterStart stop after each network step.
     */
    int moduleStatus = 0;
    public AudioPlayer eventSink = null;


    /**
     * Runs the post-start sequence: ensure core exists, log the environment, pick the NAT
     * strategy, send START,api, then do the optional keepalive, capability request and autostart,
     * and set a status text. All failures are caught so startup never throws to the caller.
     */
    final void afterStart() {
        try {

        if (enabled3) return;
        enabled3 = true;

        try
        {
            // core is created here only if nothing built it earlier. initTime marks when this
            // instance first set it up.
            if (core==null)
            {
                core = new SipCore(context, sipStack);
                core.setPhone(this);
                core.initTime = SipCore.now();
                log(4,"EVENT,common initialized2");
            }
            log(3,"EVENT,afterstart event");
        } catch(Throwable t) {}

        if (core.logLevel>=3)
            log(3,"EVENT,app version: "+core.appVersion+" "+SipCore.buildInfo);

        try
        {
            if (core.logLevel>=3)
            {
                log(3, "EVENT, CPU speed: "+SipCore.toStr(core.getCpuSpeed(true))+" (meassured: "+SipCore.toStr(SipCore.measuredSpeed)+" "+SipCore.toStr(SipCore.measuredSpeedRef)+")");
                log(3, "EVENT, apilevel: "+SipCore.toStr(core.apiLevel));
                log(3, "EVENT, device: "+Build.DEVICE);
                log(3, "EVENT, model: "+Build.MODEL);
                log(3, "EVENT, product: "+Build.PRODUCT);

                if (SipCore.isStartedByFcm())
                    log(3, "EVENT, started by FCM");

                // Defaults to "slow" and switches to "fast" only when the core reports a fast
                // network. It is set only when logLevel is 3 or more.
                core.networkSpeed = "slow";
                if (core.isFastNetwork())
                    core.networkSpeed = "fast";
                log(3, "EVENT, network type: "+core.networkSpeed+" "+SipCore.toStr(core.getNetworkType())+" ("+core.networkTypeName+")");
            }

        } catch(Throwable t) {}


        try
        {
            if (core.logLevel>=4) {
                log(4,"EVENT,branch: "+SipCore.toStr(SipCore.branch)+" "+SipCore.branchName+" "+SipCore.buildTag);
                if (core.logPath.length()>0)
                    log(4,"EVENT,log path: "+core.logPath);
            }

            retryCount = 3;

            // No STUN check is needed in the encrypted version, when natCheckMode is below 2, when
            // proxyMode is above 1, or on platform 21 in limited mode.
            if (core.encryptedVersion || core.natCheckMode<2 || core.proxyMode>1 || (SipCore.platformId==21 && SipCore.platformLimited))
            {
                if (core.logLevel>=5)
                    core.log(5,"EVENT, no need for stun natcheck because encv", false);
                needNatCheck = false;
            }
            else
            {
                // IPv6 is treated as in use when IPv4 is disabled, when ipVersionMode is 2, or
                // when the mode is not 1 and the configured address resolves as version 2. In that
                // case STUN is skipped.
                if (core.ipv6Enabled && (!core.ipv4Enabled || core.ipVersionMode==2 || (core.ipVersionMode!=1 && core.getIpVersion(core.getConfigValue(8414, true, false))==2)))
                {
                    if (core.logLevel>=5)
                        core.log(5,"EVENT, no need for stun natcheck because ipv6", false);
                    needNatCheck = false;
                }
                else if (SipCore.useStun>0 && (SipCore.useStun>=4 || core.isPrivateIp(core.getLocalIp(true, false, 0))) )
                {
                    boolean needstun = true;
                    if (SipCore.useStun>0 && SipCore.useStun<4)
                    {
                        String goodaddr = core.resolveHost(this.getServerAddress(false), 1, true);
                        if (goodaddr.length()>0 && (core.isPrivateIp(goodaddr) || core.isSameSubnet(goodaddr, core.getLocalAddress(core.getIpVersion(goodaddr)))) )
                        {
                            SipCore.useStun = 0; //if on same network stun is not needed
                            if (core.logLevel>=5)
                                core.log(5,"EVENT, no need for stun natcheck because server is on lan or same subnet", false);
                            needstun = false;
                        }
                        else if (goodaddr.length()<=0)
                        {
                            if (core.logLevel>=5)
                                core.log(5,"EVENT, need for stun natcheck because unknown server ip "+getServerAddress(false), false);
                        }
                        else
                        {
                            if (core.logLevel>=5)
                                core.log(5,"EVENT, need for stun natcheck because server ip "+getServerAddress(false)+" "+goodaddr, false);
                        }
                    }
                    else
                    {
                        if (core.logLevel>=5)
                            core.log(5,"EVENT, need for stun natcheck usestun is "+SipCore.toStr(SipCore.useStun), false);
                    }
                    if (needstun==true)
                        needNatCheck = true;
                }
                else
                {
                    if (core.logLevel>=5)
                    {
                        if (SipCore.useStun<=0)
                            core.log(5,"EVENT, no need for stun natcheck because disabled "+SipCore.toStr(SipCore.useStun)+" "+core.getLocalIp(true, false, 0), false);
                        else if (!core.isPrivateIp(core.getLocalIp(true, false, 0)))
                            core.log(5,"EVENT, no need for stun natcheck because detected local ip is not private "+SipCore.toStr(SipCore.useStun)+" "+core.getLocalIp(true, false, 0), false);
                        else
                            core.log(5,"EVENT, no need for stun natcheck because other reasons "+SipCore.toStr(SipCore.useStun)+" "+core.getLocalIp(true, false, 0), false);
                    }
                    needNatCheck = false;
                }
            }

        } catch (Throwable tt) { core.logException(1,"phone.appletstart1",tt); }



        try
        {
        if (core.jsObjState>=3 && !SipCore.jsObjLoaded && !SipCore.jsObjDisabled && (!SipCore.backgroundStart || core.jsObjRetries>1 || core.jsObjForced==true))
            log(4,"EVENT,retry jsobj load");
        } catch (Throwable ttt) { core.logException(2,"phone.checkjsobj", ttt);  }


        try
        {
            // Sent on every run of afterStart, whether or not the NAT and autostart steps succeed.
            core.sendApiEvent("START,api",false);
        } catch (Throwable ttt2) {  core.logException(2,"phone.sendjsstart", ttt2);  }


        try
        {
            // This repeats the IPv6 test above. natCheckTime of 2 marks that no NAT check is
            // running.
            if (core.ipv6Enabled && (!core.ipv4Enabled || core.ipVersionMode==2 || (core.ipVersionMode!=1 && core.getIpVersion(core.getConfigValue(8414, true, false))==2)))
                core.natCheckTime = 2;
            else if (needNatCheck!=false && core.shuttingDown==false && core.natCheckMode>0 && !core.encryptedVersion && (SipCore.platformId!=21 || !SipCore.platformLimited) && (autoAnswer==false || awaitingAnswer==false || defaultTarget.length()<=0))
            {
                if (core.debugLevel>=5)
                    this.log(5, "EVENT,afterstart natcheck "+SipCore.toStr(SipCore.useStun)+" "+core.getLocalIp(true, false, 0)+" "+this.getServerAddress(false)+" "+core.resolveHost(this.getServerAddress(false), 1111, true));

                // needNatCheck is cleared before the thread starts so a second pass cannot launch
                // another thread. natCheckTime records the launch moment.
                needNatCheck = false;
                core.natCheckTime = SipCore.now();
                core.natCheckThread = new NatCheckThread(core);
                core.natCheckThread.start();
            }
            else
                core.natCheckTime = 2;


            if (this.conferencePending == true && callManager!=null && core.shuttingDown==false)
            {
                conferencePending = false;
                log(5,"EVENT,afterstart natkeepalive a");
                this.sendNatKeepAlive("");
                // Each network step is followed by a check of moduleStatus so startup halts once
                // the module has advanced to 6 or beyond.
                if (moduleStatus>=6)
                    return;
                if (audioSource==1 || autoAnswer || apiReady || core.lineCount>1)
                    core.sleepMs(250);
                else
                    SipCore.sleep(1);
            }

            if (apiReady==true && callManager!=null && core.shuttingDown==false)
            {
                apiReady = false;
                log(5,"EVENT,afterstart capabilityrequest");
                this.requestCapabilities("","");
                if (moduleStatus>=6)
                    return;
                if (audioSource==1 || autoAnswer)
                    core.sleepMs(300);
                else if (core.startSipStackMode==1 || core.startSipStackMode==2)
                    core.sleepMs(100);
                else
                    SipCore.sleep(1);
            }


            // Precondition check for registration. A missing server or user name turns
            // registration off, while a missing password, whether direct or stored, only logs a
            // warning.
            if (audioSource==1 && core.serverlessMode<=0)
            {
                if (server.length()<=0)
                {
                    if (core.getConfigValue(98241, true, false).length()<=0)
                        log(1,"WARNING,server address not set. only direct calls to SIP URI's are possible");
                    audioSource = 0;
                    core.registerMode = audioSource;
                }
                else if (authUserName.length()<=0 && label.length()<=0)
                {
                    log(1,"WARNING,username is not set");
                    audioSource = 0;
                    core.registerMode = audioSource;
                }
                else if (password.length()<=0 && core.storedPassword.length()<=0)
                {
                    log(1,"WARNING,password is not set");
                }
            }

            // Mode 2 always autostarts. Mode 1 needs a server plus either limited platform 21 with
            // credentialMode 1, or a direct or stored password together with a label or auth user
            // name. The mode is cleared first so autostart happens only once.
            if (core.startSipStackMode==2 || (core.startSipStackMode==1 && server.length()>0 && ((SipCore.platformId==21 && SipCore.platformLimited && core.credentialMode==1) || ((password.length()>0 || core.storedPassword.length()>0) && (label.length()>0 || authUserName.length()>0)))))
            {
                core.startSipStackMode = 0;
                log(5,"EVENT,afterstart autostart");
                initAndStart(1);
                log(8,"EVENT,afterstart autostart done");
                if (moduleStatus>=6)
                    return;
            }
            else
            {
                if (core.startSipStackMode<=0)
                    log(5,"EVENT,not autostarting because: startsipstack is "+SipCore.toStr(core.startSipStackMode));
                else if (core.startSipStackMode==1 && server.length()<=0)
                    log(5,"EVENT,not autostarting because: no sip server was set");
                else
                    log(5,"EVENT,not autostarting because no params: "+(password.length()>0?"****":"")+" / "+(core.storedPassword.length()>0?"****":"")+" / "+label+" /"+authUserName);
            }

            log(3,"EVENT,afterstart event finished");

            // The status is chosen in priority order when no call manager exists: proxy mode, then
            // the old or absent status UI, then missing credentials, then ready. Example: server
            // set but no password gives "Enter credentials".
            if (callManager==null)
            {
                if (moduleStatus<4)
                    moduleStatus = 4;
                if (core.proxyMode>1) {
                    setStatus("Proxy Initialized"); return; }
                if (!SipCore.statusUi || SipCore.statusUiVersion<=30) {
                    setStatus("Initialized"); return; }
                if (server.length()<=0 || (label.length()<=0 && authUserName.length()<=0) || (password.length()<=0 && core.storedPassword.length()<=0)) {
                    setStatus("Enter credentials"); return; }
                setStatus("Ready");
            }
        } catch (Throwable tt2) { core.logException(1,"phone.AfterStart2",tt2);  }

        } catch (Throwable t) { }
    }


    /**
     * Entry point for starting the phone. It raises moduleStatus to at least 3, runs afterStart,
     * then registers a JVM shutdown hook that holds this instance. Errors are swallowed.
     */
    final void startStack() {
        try
        {

        if (moduleStatus<3)
            moduleStatus = 3;

        if (core!=null)
            log(3, "EVENT,"+SipCore.appName+" start "+core.appVersion);


        afterStart();

        Runtime.getRuntime().addShutdownHook(new ShutdownHook(this));

        } catch (Throwable t) { }
    }


    /**
     * Resolves the call endpoints from the current fields once, then starts the stack with the
     * given place tag.
     */
    private void initAndStart(int place)
    {
        if (!configured)
        {
            configured = true;
            resetEndpoints("");
        }
        startSipStack(place);
    }


    private void startDefault() {
        startSipStack(1);
    }


    /**
     * Creates and starts the CallManager once the core exists, is not blocked, has any required
     * key, and is not in proxy mode. phase tracks progress so an exception log shows how far it
     * got.
     */
    private void startSipStack(int place)
    {
        if (checking) return;
        checking = true;
        int phase = 0;
        try
        {
            phase = 1;
            if (failureCount<=0)
                failureCount = place;

            // If the stack stopped less than 40 seconds ago, the method waits in 100 ms steps for
            // at most 20 rounds, which is 2 seconds. It stops waiting early when the sleep returns
            // false. Example: a stop 5 s ago waits up to 2 s, not the remaining 35 s.
            if (core!=null && core.lastStopTime!=0 && (SipCore.now()-core.lastStopTime)<40000 && (SipCore.now()-core.lastStopTime)>=0)
            {   phase = 2;
                for (int ii=0; ii<20 && core!=null && core.lastStopTime!=0 && (SipCore.now()-core.lastStopTime)<40000 && (SipCore.now()-core.lastStopTime)>=0 ; ii++)
                {   phase = 3;
                    if (!SipCore.sleep(100))
                        break;
                }
            }


            phase = 4;
            if (core==null)
            {
                phase = 5;
                core = new SipCore(context, sipStack);
                core.setPhone(this);
                log(4,"EVENT,common initialized6");
            }
            phase = 6;
            // A blocked core shows its message with the block code and does not start the stack.
            if (core.isBlocked())
            {   phase = 7;
                core.showMessage(core.blockMessage+ " ("+SipCore.toStr(core.blockCode)+")");
                return;
            }
            phase = 8;
            // When a key is required, a key shorter than 2 characters stops the start.
            if (core.keyRequired && core.licenseKey.length()<2)
            {   phase = 9;
                log(1, "ERROR, enter your key first");
                return;
            }
            // Proxy mode returns before onInit, so no call manager is created in that mode.
            if (core.proxyMode>1)
                return;
            onInit();
            phase = 10;

            startTime2 = SipCore.now();


            // Only one CallManager is made. The same reference is shared through core.callManager,
            // and core.stackState is reset to 0 before it starts.
            if (callManager==null)
            {
                log(3,"EVENT,starting sip stack from "+SipCore.toStr(place));
                phase = 14;
                core.stackState = 0;
                phase = 15;
                callManager = new CallManager(this);
                phase = 16;
                core.callManager = callManager;

                phase = 17;
                log(5,"EVENT,starting sip stack 2 ...");
                callManager.start();

                phase = 18;
                log(5,"EVENT,starting sip stack 3 ...");

                phase = 181;
                log(3,"EVENT,sip stack initiated");
            }

        }
        catch (Throwable t)
        {
                core.logException(1,"phone.StartSIPStack ("+SipCore.toStr(phase)+")",t);
        }

    }


    /**
     * Picks the server host by precedence: provisioned server, provisioned host, server,
     * authOpaque, then a config value unless the address is meant for a SIP URI. An alternate
     * server of more than 2 characters wins in serverMode 3. Returns an empty string if all are
     * empty.
     */
    public final String getServerAddress(boolean forsipuri)
	{
		String server2 = "";
		try
		{
			if (server2.length()<=0)
				server2 = SipCore.provServer;
			if (server2.length()<=0)
				server2 = SipCore.provServerHost;
			if (server2.length()<=0)
				server2 = server;
			if (server2.length()<=0)
				server2 = authOpaque;

			if (!forsipuri && server2.length()<=0)
				server2 = core.getConfigValue(8117, true, false);

			if (core.serverMode==3 && SipCore.altServer.length()>2)
				server2 = SipCore.altServer;

			// A display form "Name (host)" is reduced to the text inside the brackets. The last
			// character is dropped as the closing bracket. Example: "Office (pbxhost)" gives
			// "pbxhost". A bracket at index 0 is not treated this way.
			if (server2.indexOf("(")>0)
			{
				server2 = server2.substring(server2.indexOf("(")+1).trim();
				server2 = server2.substring(0,server2.length()-1).trim();
			}

			// A port suffix is removed, so "pbxhost:5080" becomes "pbxhost".
			if (core.hasPort(server2,3,1))
				server2 = core.getHost(server2,0);
		}
		catch (Throwable t)
		{
			core.logException(3,"phone.GetServerAddress",t);
		}
		return server2;
	}

	/**
	 * Builds the routing fields from the server, the proxy, the credentials and an optional called
	 * address. Empty addr falls back to defaultTarget. It returns early, with the route fields set
	 * to "not allowed", when an allow list rejects the host.
	 */
	private void resetEndpoints(String addr)
	{
		try
		{
			configured = true;

			String targethost = server;
			// Here any non-empty alternate server overrides the target in serverMode 3, unlike
			// getServerAddress, which needs more than 2 characters.
			if (core.serverMode==3 && SipCore.altServer.length()>0)
				targethost = SipCore.altServer;
			if (targethost.indexOf("(")>0)
			{
				targethost = targethost.substring(targethost.indexOf("(")+1).trim();
				targethost = targethost.substring(0,targethost.length()-1).trim();
			}


			String target = addr.trim();
			// Angle brackets around the extension are removed, so "<100>" becomes "100".
			if (extension.length()>2 && extension.charAt(0)=='<' && extension.charAt(extension.length()-1)=='>')
				extension = extension.substring(1,extension.length()-1);
			// The URI scheme is stripped, so "sip:100@host" becomes "100@host" and "tel:123"
			// becomes "123".
			if (target.indexOf("sips:")==0)
				target = target.substring(5);
			else if (target.indexOf("sip:")==0)
				target = target.substring(4);
			else if (target.indexOf("tel:")==0)
				target = target.substring(4);

			String actproxy = "";


			// A target is tried as a direct URI when directCallMode is not 3 and it contains a
			// dot, a colon or an @, or when directCallMode is above 1. Plain "100" in mode 0 skips
			// this and clears directCallExpire.
			if (core.directCallMode!=3 && (target.indexOf(".")>0 || target.indexOf(":")>0 || target.indexOf("@")>0 || core.directCallMode>1))
			{
				String domain = core.getDomain(target,"");
				if (domain.length()<=0	)
					domain = target;
				// The direct call is refused when the target is not a direct URI. In branch 1 or
				// below with directCallMode 0, it is also refused when the domain matches no
				// allowed domain and the domain does not resolve to a permitted LAN address.
				if ((SipCore.branch<=1 && core.directCallMode<=0 && domain.length()>0 && (SipCore.allowedDomains.length()<=0 || (target.indexOf(SipCore.allowedDomains)<0 && SipCore.allowedDomains.indexOf(domain)<0)) && ((!core.allowLan && SipCore.allowedDomains.indexOf("lanip")<0) || !core.isPrivateIp(core.resolveHost(domain, 87554, true)))) || !core.isDirectUri(target))
				{
                    core.directCallExpire = 0;
					if (core.isDirectUri(target))
						log(1,"ERROR,direct call URI parsing is not enabled b "+target);
					else
						log(5,"EVENT,direct call URI parsing is not enabled c "+target);
				}
				else
				{
					log(5,"EVENT, trying direct call uri "+target);
					// The origin user for resolution prefers fromUser, then the auth user name,
					// then the label, and falls back to "anonymous".
					String originp =  "anonymous";
					if (fromUser.length()>0)
						originp = fromUser;
					else if (authRealm3.length()>0)
						originp = authRealm3;
					else if (authNonce2.length()>0)
						originp = authNonce2;
					String dnstarget = core.resolveUri(target, originp);
					actproxy = core.getUriProxy(target,"");
					// Only when a proxy was found: the direct call expires after 10 seconds, and
					// the current route fields are copied into core's saved fields with a
					// timestamp.
					if (actproxy.length()>0)
					{
						if (dnstarget.length()>0)
							target = dnstarget;

						proxyAddress = actproxy;
						targethost = actproxy;
						core.directCallExpire = SipCore.now()+10000;
                        core.savedServer = server;
						core.savedServerAddress = phoneNumber;
						core.savedServerHost = contact;
						core.savedServerPort = retryCount2;
						core.savedProxy = proxyAddress;
						core.savedProxyHost = authNonce;
						core.savedProxyPort = proxyPort;
						core.savedRoute = audioCodec;
						core.savedRouteHost = authRealm;
						core.savedRoutePort = callState;
						core.savedProxyRoute = authScheme;
						core.savedProxyRouteHost = authOpaque;
						core.savedProxyRoutePort = authAlgorithm;
						core.savedTime = SipCore.now();
					}
				}
			}
		    else
                core.directCallExpire = 0;


			// A server "pbx:5080" splits into contact "pbx" and port 5080. Without a port, an
			// existing port of 6 or more is kept, otherwise 5060 is used.
			phoneNumber = targethost;
			if (core.hasPort(phoneNumber,3,1))
			{
				contact = core.getHost(phoneNumber,0);
				retryCount2 = core.getPort(phoneNumber,core.getDefaultPort(),0);
			}
			else
			{
				contact = phoneNumber;
				if (retryCount2<6)
					retryCount2 = 5060;
			}


			// An empty proxy defaults to the server address.
			if (proxyAddress.length()<=0)
				proxyAddress = phoneNumber;
            // Proxy host and port are recomputed unless the proxy is locked and already has a host
            // and a port above 9.
            if (core.proxyLocked <=0 || authNonce.length()<=0 || proxyPort<=9)
            {
                if (proxyAddress.length()>0 && core.hasPort(proxyAddress,3,1))
                {
                    authNonce = core.getHost(proxyAddress,0);
                    proxyPort = core.getPort(proxyAddress,core.getDefaultPort(),0);
                }
                else if (proxyAddress.length()>0)
                {
                    authNonce = proxyAddress;
                    if (proxyPort<6)
                        proxyPort = core.getDefaultPort();
                }
                else
                {
                    authNonce = phoneNumber;
                    if (proxyPort<6)
                        proxyPort = core.getDefaultPort();
                }
            }

			// Credentials are trimmed, and label and auth user name fill each other in. Example:
			// label "" with auth user "100" sets both to "100".
			callerId2 = authName.trim();
			authNonce2 = label.trim();
			authRealm3 = authUserName.trim();
			authOpaque2 = password.trim();
			if (authRealm3.length()<=0)
				authRealm3 = authNonce2;
			if (authNonce2.length()<=0)
				authNonce2 = authRealm3;

			// authQop holds the called target, falling back to defaultTarget, and is also copied
			// into extension.
			authQop = target;
			if (target.length()<=0)
				authQop = defaultTarget;

			authQop = authQop.trim();
			extension = authQop;
            if (extension.length()>0)
                log(5,"EVENT, set called ext i to "+extension);
            if (core.notifyMode==1)
                setNotifyText(authQop);


			// Provisioned values take over both route field sets and, when present, the user and
			// password. Otherwise the route fields copy the server and proxy fields just computed.
			if (SipCore.provServer.length()>0)
			{

				audioCodec = SipCore.provServer;
				authRealm = SipCore.provServerHost;
				callState = SipCore.provServerPort;

				authScheme = SipCore.provServer;
				authOpaque = SipCore.provServerHost;
				authAlgorithm = SipCore.provServerPort;
				if (SipCore.provUser.length()>0)
				{
					fromUser = SipCore.provUser;
					authRealm3 = SipCore.provUser;
				}

				if (SipCore.provPassword.length()>0)
					authUser = SipCore.provPassword;
			}
			else
			{
				audioCodec = phoneNumber;
				authRealm = contact;
				callState = retryCount2;

				authScheme = proxyAddress;
				authOpaque = authNonce;
				authAlgorithm = proxyPort;
				fromUser = authNonce2;
				authUser = authOpaque2;
			}


            // A direct-call proxy replaces the host and port in every route field set, overriding
            // the provisioning values.
            if (actproxy.length()>0)
            {
                String proxyhost = core.getDomain(actproxy, authRealm);
                int proxyport = core.getPortOrDefault(actproxy, authAlgorithm);
                phoneNumber = actproxy;
                audioCodec = actproxy;
                authRealm = proxyhost;
                contact = proxyhost;
                callState = proxyport;
                retryCount2 = proxyport;
                authScheme = actproxy;
                proxyAddress = actproxy;
                authOpaque = proxyhost;
                authNonce = proxyhost;
                authAlgorithm = proxyport;
                proxyPort = proxyport;
            }


            // Global overrides are applied last so they win. The server override is skipped when
            // keepServer is set and a server is already present.
            if (SipCore.overrideServer.length()>0 && (!core.keepServer || audioCodec.length()<=0))
			{
				audioCodec = SipCore.overrideServer;
				authScheme = SipCore.overrideServer;
			}
			if (SipCore.overrideHost.length()>0)
			{
				authRealm = SipCore.overrideHost;
				authOpaque = SipCore.overrideHost;
			}
			if (SipCore.overridePort>0)
			{
				callState = SipCore.overridePort;
				authAlgorithm = SipCore.overridePort;
			}
			if (SipCore.overrideUser.length()>0)
			{
				fromUser = SipCore.overrideUser;
				authRealm3 = SipCore.overrideUser;
			}
			if (SipCore.overridePassword.length()>0)
				authUser = SipCore.overridePassword;
			if (SipCore.overrideExtension.length()>0)
			{
				extension = SipCore.overrideExtension;
                if (extension.length()>0)
                    log(5,"EVENT, set called ext j to "+extension);
			}


			// The allow-list check uses the first non-empty route host, or, with
			// checkStoredServer, the stored user, original or default server setting first.
			if (SipCore.allowedDomains.length()>1 || core.allowedServers.length()>1)
			{
				try
				{
					String checkhost;
					if (authOpaque.length()>0)
						checkhost = authOpaque;
					else if (authRealm.length()>0)
						checkhost = authRealm;
					else if (contact.length()>0)
						checkhost = contact;
					else if (audioCodec.length()>0)
						checkhost = audioCodec;
					else if (authScheme.length()>0)
						checkhost = authScheme;
					else
						checkhost = targethost;


				if (SipCore.checkStoredServer)
				{
					checkhost = core.getSetting("serveraddress_user","",true).trim();
					if (checkhost.length()<=0)
					{
						checkhost = core.getSetting("serveraddress_orig",SipCore.defaultServer,true).trim();
					}
					if (checkhost.length()<=0)
					{
						checkhost = core.getSetting("serveraddress",SipCore.defaultServer,true).trim();
					}
					if (checkhost.length()<=0)
					{
						if (contact.length()>0)
							checkhost = contact;
						else if (authRealm.length()>0)
							checkhost = authRealm;
						else if (audioCodec.length()>0)
							checkhost = audioCodec;
						else if (authOpaque.length()>0)
							checkhost = authOpaque;
						else if (authScheme.length()>0)
							checkhost = authScheme;
						else
							checkhost = targethost;
					}
				}


					// On rejection the hosts become "not allowed" and the user names are cleared.
					// Returning here leaves core.calledExtension and the route state unchanged.
					if (!core.isServerAllowed(checkhost,true))
					{
						authOpaque = "not allowed";
						authRealm = "not allowed";
						audioCodec = "not allowed";
						contact = "not allowed";
						targethost = "not allowed";
						authNonce2 = "";
						callerId2 = "";
						authRealm3 = "";
						log(0,"ERROR,server "+checkhost+" not allowed rx ("+SipCore.toStr(core.blockCode)+")");
						return;
					}

				}
				catch (Throwable tt2) {
					core.logException(3,"phone.checksipurl",tt2);
				};
			}


		// These run only when the allow list passed, and they reset the route to its initial value
		// for the new call.
		core.calledExtension = extension;
        core.currentRoute = core.initialRoute;
		core.lastRoute = "";


			log(2,"EVENT,first routepath set to "+targethost+" "+contact+" "+SipCore.toStr(retryCount2)+" as user "+authNonce2);
		}
		catch (Throwable tt)  {
			core.logException(1,"phone.GetCallParams",tt);
		};
	}



    /**
     * Saves the settings and delegates the reset to core. It does nothing without a core, and
     * lastActivity2 is zeroed both before and after the reset.
     */
    public final void resetStack(int place)
    {
        if (core==null)
            return;
        lastActivity2 = 0;
        saveSettings();
        core.resetStack(place);
        lastActivity2 = 0;
    }

}
