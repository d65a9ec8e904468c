/*
 * Exposes a SIP phone's public API. It keeps account, proxy and authentication state and drives a
 * SipCore instance and a CallManager. apiStart creates or rebuilds the core, clears state on a
 * restart, starts the PhoneMainThread once and decides whether registration is requested or should
 * run automatically. The register methods first store credentials in the pending fields;
 * registerAsync later copies them into the live fields, clears the auth state tied to the old
 * server and starts registration. unregister and exit tear the session down. Static flags such as
 * apiStep, resetRequested and credentialsLocked are shared across instances, and the register
 * methods expect a core built earlier by apiStart or the version getters.
 */
package com.lanmelio.mizudroid.sipstack;

import android.content.Context;

import com.lanmelio.jvoip.SipStack;

public final class PhoneApi
{
    AudioPlayer eventSink = null;
    boolean started = false;
    public boolean alertEnabled = false;
    public String server = "";       // SIP server domain
    public String label = "";        // username
    String password = "";
    String defaultTarget = "";
    public String authUserName = "";
    String displayNameResolved = "";
    Context context = null;
    SipStack sipStack = null;
    public String contact = "";
    public int contactPort = 0;
    public String userAgent = "";
    public String proxyAddress = "";
    public String authNonce = "";
    public int proxyPort = 0;        // server (outbound proxy) port number
    public String statusText = "";
    public String displayName = "";
    public String authRealmOverride = "";
    public String authNonceOverride = "";
    public String authOpaqueOverride = "";
    public String authQop = "";
    public String messageText = "";
    public String authRealm = "";
    /**
     * Set back to 0 by registerAsync whenever a new server or proxy is applied.
     */
    public int callState = 0;
    public String authScheme = "";
    public String authOpaque = "";
    public int authAlgorithm = 0;
    public long startTime = 0L;
    public SipCore core = null;
    int retryCount = 0;
    /**
     * Copied into apiStart's callCount before a restart and reset to 0 afterwards; while it is 2
     * or more, apiStart starts no new main thread.
     */
    int restartCount = 0;
    boolean networkReady = false;
    boolean restartPending = false;
    public String extraAuthUser = "";
    public String extraAuthRealm = "";
    public String extraAuthDomain = "";
    public long lastCheckTime = 0L;
    /**
     * Line number passed to the call manager with the unregister command (16) and the follow-up
     * command 18 in unregister.
     */
    public int defaultLine = 1;
    public int[] codecIds;
    String pendingCommand = "";
    String pendingResult = "";
    /**
     * Set by registerAccount, by registerWithOptions when it defers, and by apiStart when
     * auto-registering; cleared by registerAsync and cleanCredentials.
     */
    boolean registerPending = false;
    boolean apiStarted = false;
    boolean autoCall = false;
    public boolean autoDial = false;

    // register parameters waiting for the next registerAsync()
    public String pendingProxy = "";
    /**
     * Only overwritten by non-empty arguments, so an empty argument keeps the value staged
     * earlier; registerAsync empties it after reading it.
     */
    public String pendingServer = "";
    public String pendingUsername = "";
    public String pendingPassword = "";
    String pendingAuthUser = "";
    String pendingDisplayName = "";

    public String extraInfo = "";
    public boolean playerOpen = false;
    public int registerState = 0;    // 0 no, 1 requested, 2 yes
    /**
     * Set only at the very end of a registerAsync that passed every check.
     */
    public boolean registerIssued = false;
    public CallManager callManager = null;
    /**
     * Overwritten with commandLine each time apiStart resets state.
     */
    static String cacheDir = "";
    static String commandLine = "";
    boolean apiCalled = false;
    boolean echoEnabled = false;
    /**
     * Read by apiStart: when true and diag is positive, registration is marked active at once
     * (state 2); otherwise it is only marked requested (state 1). Reset to false on every reInit.
     */
    boolean autoRegister = false;
    /**
     * Cleared whenever a registration starts; while false, apiStart may treat a recent attempt as
     * still running (diag -5).
     */
    boolean connected = false;
    /**
     * Created at most once; apiStart starts a thread only while this is null.
     */
    PhoneMainThread mainThread = null;
    /**
     * Time of the previous apiStart. A gap of more than 10000 ms lets apiStart downgrade a
     * registered state to requested.
     */
    long lastStartTime = 0L;
    /**
     * While true, cleanCredentials returns without clearing anything; apiStart sets it back to
     * false on reset.
     */
    public static boolean credentialsLocked = false;
    public static boolean resetRequested = false; // an API_Reset event was requested
    /**
     * Set to true on entry to apiStart.
     */
    public static boolean apiBusy = false;
    /**
     * Raised to 1 before a restart or exit when it is 0 or below, and set back to 0 by apiStart.
     */
    public static int apiStep = 0; // last api function step
    /**
     * The unregister wait loop runs only while this is below 10; apiStart resets it to 0.
     */
    int moduleStatus = 0;
    public Engine engine = null;
    StackHelper stackHelper = null;

    /**
     * ApiStart - starts platform.
     */
    public final boolean apiStart(boolean reInit) {
        // Holds restartCount as it was before a restart. The main thread is only started while
        // this is below 3 and restartCount is below 2.
        int callCount = 0;
        // Keeps SipCore.preservedFlag as it was before the core is replaced, so the reset block
        // can write the same value back.
        boolean refreshed = true;

        // This first block only makes sure a core exists; errors are logged and execution falls
        // through, where a missing core makes the second block throw and return false.
        try {
            apiBusy = true;
            if (core != null) {
                // Cleared before any restart so the core holds no stale reinit time.
                core.lastReinitTime = 0;
                refreshed = SipCore.preservedFlag;
            }
            if (reInit) {
                if (core != null) {
                    log(5, "EVENT,apicall API_ReStart");
                    callCount = restartCount;

                    if (apiStep <= 0) {
                        apiStep = 1;
                    }

                    // Stops the running stack with mode 2 and waits 600 ms before a fresh SipCore
                    // replaces the old one.
                    apiStop(2);
                    SipCore.sleep(600);
                }

                // On reInit a new core is always built, even if none existed before; attach links
                // it back to this object.
                core = new SipCore(context, sipStack);
                core.attach(this);
                log(4, "EVENT,common initialized00");
            }

            // Path for a first call without reInit, or for a reInit where the code above threw
            // before assigning core.
            if (core == null) {
                core = new SipCore(context, sipStack);
                core.attach(this);

                if (core.logLevel >= 4) {
                    log(4, "EVENT,common initialized1");
                }
            }
        } catch (Throwable aaa) {
            try {
                if (core != null) {
                    core.logError(1, "API_StartInner a", aaa);
                }
            } catch (Throwable ertert) {
            }
            SipCore.logException("err744", aaa);
        }

        try {
            // Global gate: when API use is not allowed, nothing below runs and the method reports
            // failure.
            if (!SipCore.apiAllowed) {
                log(1, "ERROR,api not allowed");
                return false;
            }
            if (core.logLevel >= 5) {
                log(5, "EVENT,apicall API_Start (" + SipCore.formatLong(lastStartTime) + " " + SipCore.formatLong(SipCore.now() - lastStartTime) + " rst: " + ((reInit == true) ? "yes" : "no") + ")");
            }

            // Either a restart or a pending resetRequested clears the per-session flags and
            // counters; clearing resetRequested at the end makes the request take effect only
            // once.
            if (reInit || resetRequested == true) {
                apiCalled = false;
                alertEnabled = false;
                echoEnabled = false;
                autoRegister = false;
                networkReady = false;
                cacheDir = commandLine;
                restartPending = false;
                moduleStatus = 0;
                restartCount = 0;
                retryCount = 0;
                SipCore.preservedFlag = refreshed;
                credentialsLocked = false;
                apiStep = 0;

                /// Reset flag
                resetRequested = false;
            }

            // A registered state (2) is lowered to requested (1) on a restart, on the first start,
            // or when the last start was more than 10 s ago, but never while the core is busy.
            // Example: last start at 0 ms, now 12000 ms, so 12000 > 10000 and registerState 2
            // becomes 1.
            if ((reInit || lastStartTime == 0 || SipCore.now() - lastStartTime > 10000) && !core.isBusy()) {
                if (registerState == 2) {
                    registerState = 1;
                }
                if (core.registerMode == 2) {
                    core.registerMode = 1;
                }
            }

            // Updated only after the check above, so the next call measures its gap from this
            // start.
            lastStartTime = SipCore.now();

            apiStep = 0;

            // Clears every shutdown or stop flag a previous exit or stop may have left set, so the
            // core runs again.
            core.shuttingDown = false;
            core.apiActive = true;
            SipCore.startFlag = true;
            core.exiting = false;
            core.stopped = false;
            SipCore.globalStopped = false;
            core.lastApiCallTime = SipCore.now();

            // Moves the core out of start phase 1; other phases stay as they are.
            if (core.startPhase == 1) {
                core.startPhase = 2;
            }

            core.registerStartTime = SipCore.now();
            core.lastIdleTime = 0;
            core.lastApiCallTime = SipCore.now();

            // Stack initialisation runs only on a restart; a plain apiStart reuses the existing
            // stack.
            if (reInit) {
                onInit();
                startStack();
            }
            
            if (mainThread == null && restartCount < 2 && callCount < 3) {
                mainThread = new PhoneMainThread(this);
                mainThread.start();
            }

            // diag sets the auto-register decision. It starts at 1, becomes -4 after connection
            // failures, 2 when a registration has already started or has a registration time, and
            // -2 when the "register" parameter is "false" or "0". Only positive values allow
            // registering below.
            int diag = 1;
            if (core.connectFailCount > 0) {
                diag = -4;
            } else if (core.registerStarted || core.registerTime != 0) {
                diag = +2; // registration started
            } else {
                if (core.getParameter("register", "", true).equalsIgnoreCase("false") || core.getParameter("register", "", true).equalsIgnoreCase("0")) {
                    diag = -2;
                }
            }

            // A usable account needs a server, a username or auth user name, and a password.
            // Example: server "s", label "", authUserName "u", password "p" passes; an empty
            // password gives -3.
            if (diag > 0 && (server.length() <= 0 || (label.length() <= 0 && authUserName.length() <= 0) || password.length() <= 0))
            {
                if (core.logLevel >= 8) {
                    log(8, "EVENT,no reg params. srv: " + server + " usr: " + label + " pwd: " + (password.length() > 0 ? "***" : ""));
                }
                diag = -3;
            }

            // diag becomes -5 while not connected, when registration began less than 4000 ms ago
            // and has not ended, or ended more than 4000 ms ago. Example: registerTime 3000 ms ago
            // with registerEndTime 0 gives -5.
            if (diag > 0 && !connected && core.registerTime != 0 && SipCore.now() - core.registerTime < 4000 && (core.registerEndTime == 0 || SipCore.now() - core.registerEndTime > 4000)) {
                diag = -5; //already trying to register
            }

            // A state already at 2 is left unchanged; only states 0 and 1 are moved here.
            if (diag > 0 && registerState < 2) // if requested or yes, we leave it like that
            {
                if (autoRegister) {
                    if (core.regLogLevel >= 5) {
                        log(5, "EVENT,auto register on api_start because " + SipCore.formatInt(diag));
                        if (core.regLogLevel >= 6) {
                            log(6, "EVENT,regdetails: l: " + SipCore.formatBool(isRegistered()) + " " + SipCore.formatInt(core.registerStatus) + " " + SipCore.formatLong(core.registerTime) + " " + SipCore.formatLong(SipCore.now() - core.registerTime) + " " + SipCore.formatLong(core.registerEndTime) + " " + SipCore.formatLong(SipCore.now() - core.registerEndTime));
                        } else {
                            log(5, "EVENT,regdetails: s: " + SipCore.formatInt(core.registerStatus) + " " + SipCore.formatLong(core.registerTime) + " " + SipCore.formatLong(SipCore.now() - core.registerTime) + " " + SipCore.formatLong(core.registerEndTime) + " " + SipCore.formatLong(SipCore.now() - core.registerEndTime));
                        }
                    }

                    // Auto-register marks registration active and sets registerPending, so the
                    // staged registration is carried out later rather than inside this call.
                    registerState = 2;
                    core.registerMode = 2;
                    connected = false;
                    registerPending = true;

                } else
                {
                    if (core.regLogLevel >= 5) {
                        log(5, "EVENT,will auto register on api_start because " + SipCore.formatInt(diag));
                        if (core.regLogLevel >= 6) {
                            log(6, "EVENT,regdetails: l: " + SipCore.formatBool(isRegistered()) + SipCore.formatInt(core.registerStatus) + "  " + SipCore.formatLong(core.registerTime) + " " + SipCore.formatLong(SipCore.now() - core.registerTime) + " " + SipCore.formatLong(core.registerEndTime) + " " + SipCore.formatLong(SipCore.now() - core.registerEndTime));
                        } else {
                            log(5, "EVENT,regdetails: s: " + SipCore.formatInt(core.registerStatus) + " " + SipCore.formatLong(core.registerTime) + " " + SipCore.formatLong(SipCore.now() - core.registerTime) + " " + SipCore.formatLong(core.registerEndTime) + " " + SipCore.formatLong(SipCore.now() - core.registerEndTime));
                        }
                    }

                    // Without autoRegister the account is only marked as requested.
                    registerState = 1;
                    core.registerMode = 1;
                }
            } else {
                if (core.regLogLevel >= 5) {
                    log(5, "EVENT,no auto register on api_start becauseX " + SipCore.formatInt(diag) + " (" + SipCore.formatInt(registerState) + ")");
                }
            }

            apiStarted = true;
        } catch (Throwable aaa) {
            try {
                if (core != null) {
                    core.logError(1, "API_StartInner a", aaa);
                }
            } catch (Throwable ertert) {
            }

            // Any failure after the core exists makes apiStart report false, even though some
            // state may already have changed.
            SipCore.logException("ERROR: errgfdd4", aaa);
            return false;
        }
        return true;
    }


    /**
     * Stores the register parameters; registration is started later.
     */
    public final boolean registerAccount(String server, String username, String password, String authUser, String displayName) {

        // The arguments are not validated: empty strings keep whatever was staged before, and
        // nothing is sent to the server here.
        try {
            if (core.logLevel >= 5) {
                log(5, "EVENT,apicall API_Register3 " + server + "," + username + "," + authUser + "," + displayName);
            }

            if (core == null) {
                return false;
            }

            if (!SipCore.apiAllowed) {
                log(1, "ERROR,api not allowed");
                return false;
            }

            core.apiActive = true;
            core.unregisterRequested = false;
            core.registerStartTime = SipCore.now();
            core.registerRequestTime = SipCore.now();
            core.lastApiCallTime = SipCore.now();
            // The pending proxy is always cleared, so this entry point cannot stage a proxy.
            pendingProxy = "";


            if (server.length() > 0) {
                pendingServer = server;
            }
            if (username.length() > 0) {
                pendingUsername = username;
            }
            if (password.length() > 0) {
                pendingPassword = password;
            }
            if (authUser.length() > 0) {
                pendingAuthUser = authUser;
            }
            if (displayName.length() > 0) {
                pendingDisplayName = displayName;
            }

            // Only marks registration as started and pending; registerAsync applies the values
            // later.
            core.registerStarted = true;
            registerPending = true;

            // A negative retry counter is clamped to 0 so registration retries can start over.
            if (core.registerRetry < 0) {
                core.registerRetry = 0;
            }
        } catch (Throwable aaa) {
            SipCore.logException("ERROR: errgfdd4a1", aaa);
            return false;
        }
        return true;
    }


    /**
     * Stores the register parameters and registers at once unless asycnOff is set.
     */
    public final boolean registerWithOptions(String server, String username, String password, String authUser, String displayName, boolean asycnOff) {
        try {
            if (core.logLevel >= 5) {
                log(5, "EVENT,apicall API_Register3 " + server + "," + username + "," + authUser);
            }

            if (core == null) {
                return false;
            }

            if (!SipCore.apiAllowed) {
                log(1, "ERROR,api not allowed");
                return false;
            }

            core.apiActive = true;
            core.unregisterRequested = false;
            core.registerStartTime = SipCore.now();
            core.registerRequestTime = SipCore.now();
            core.lastApiCallTime = SipCore.now();
            pendingProxy = "";

            if (server.length() > 0) {
                pendingServer = server;
            }
            if (username.length() > 0) {
                pendingUsername = username;
            }
            if (password.length() > 0) {
                pendingPassword = password;
            }
            if (authUser.length() > 0) {
                pendingAuthUser = authUser;
            }
            if (displayName.length() > 0) {
                pendingDisplayName = displayName;
            }

            core.registerStarted = true;

            if (core.registerRetry < 0) {
                core.registerRetry = 0;
            }

            // With asycnOff false, registration starts immediately. registerAsync's result is not
            // passed on, so this method still returns true when that attempt is refused.
            if (asycnOff == false) {
                registerAsync();
            } else {
                registerPending = true;
            }

        } catch (Throwable aaa) {
            SipCore.logException("ERROR: errgfdd4b2", aaa);
            return false;
        }
        return true;
    }

    /**
     * API_RegisterEx.
     *
     * @param accounts extra register accounts, or "null" to clear them
     * @return true on success
     */
    public final boolean registerExtraAccount(String accounts) {
        try {
            if (core.logLevel >= 5) {
                log(5, "EVENT,apicall API_RegisterEx " + accounts);
            }

            if (core == null) {
                return false;
            }

            // Extra accounts need a license level above 30.
            if (SipCore.licenseLevel <= 30) {
                log(1, "ERROR,multi-accounts not available with this license");
                return false;
            }

            core.apiActive = true;

            // Strings shorter than 3 characters are rejected; the 4-character "null" passes and is
            // handled below.
            if (accounts.length() < 3) {
                log(2, "ERROR,missing parameter");
                return false;
            }

            core.lastApiCallTime = SipCore.now();

            // "null" in any letter case clears the extra accounts and records when they were
            // cleared; any other value replaces them and zeroes the clear time.
            if (accounts.equalsIgnoreCase("null")) {
                core.extraAccounts = "";
                core.extraAccountsClearTime = SipCore.now();
            } else {
                core.extraAccounts = accounts;
                core.extraAccountsClearTime = 0;
            }

            // Save accounts
            core.setParameter("extraregisteraccounts", core.extraAccounts);

            core.saveParameter("extraregisteraccounts", core.extraAccounts, true, 448, true);

            if (core.registerRetry < 0) {
                core.registerRetry = 0;
            }
        } catch (Throwable aaa) {
            SipCore.logException("ERROR: errgfdd4d4ex", aaa);
            return false;
        }
        return true;
    }


    /**
     * API_RegisterAsync.
     * Applies the pending register parameters and starts the registration.
     *
     * @return true if the registration was started
     */
    private boolean registerAsync() {
        // Applies the staged credentials. It snapshots and clears the pending fields, detects
        // whether the account changed, clears auth state tied to the old server, writes the live
        // fields, validates them and then resets endpoints and registration.
        try {
            if (core == null) {
                return false;
            }

            if (core.logLevel >= 5) {
                log(5, "EVENT,apicall API_RegisterAsync");
            }

            core.shuttingDown = false;
            core.registerStartTime = SipCore.now();
            core.unregisterRequested = false;
            core.registerStarted = true;
            connected = false;
            registerPending = false;

            // Pending values are read and then emptied, so a later call does not apply them twice;
            // pendingProxy is read but not emptied here.
            String rawProxy = pendingProxy;
            String rawServer = pendingServer;
            String rawUsername = pendingUsername;
            String rawPassword = pendingPassword;
            String rawAuthUser = pendingAuthUser;
            String rawDisplayName = pendingDisplayName;

            pendingServer = "";
            pendingUsername = "";
            pendingPassword = "";
            pendingAuthUser = "";
            pendingDisplayName = "";

            String newProxy = core.resolve(rawProxy, rawProxy);
            String newServer = core.resolve(rawServer, rawServer);
            String newUsername = core.resolve(rawUsername, rawUsername);
            String newPassword = core.resolve(rawPassword, rawPassword);
            String newAuthUser = core.resolve(rawAuthUser, rawAuthUser);
            String newDisplayName = core.resolve(rawDisplayName, rawDisplayName);

            // Runs before the block and license checks, so it runs even when registration is then
            // refused.
            prepareRegister();

            // A blocked core shows its reason and code to the user, and registerState is left
            // unchanged because it is only set below.
            if (core.isBlocked()) {
                core.showMessage(core.blockReason + " (" + SipCore.formatInt(core.blockCode) + ")");
                return false;
            }

            if (core.keyRequired && core.licenseKey.length() < 2) {
                log(1, "ERROR, enter your key first");
                return false;
            }

            core.registerRequestTime = SipCore.now();
            // Registration is marked active before the server and credential checks, so an early
            // return below leaves registerState at 2.
            registerState = 2;
            core.registerMode = 2;

            // If the new connection settings are different, close the current connection
            try {
                String oldServer = server;
                if (core.logLevel >= 6) {
                    log(6, "EVENT,check Remove old endpoints");
                }

                // A change of server, username, auth user or password (both old and new values
                // non-empty) sends command 41 to the call manager; any exception is ignored so
                // registration carries on.
                if (callManager != null && oldServer.length() > 0 && newServer.length() > 0 && !oldServer.equalsIgnoreCase(newServer)
                        || this.label.length() > 0 && newUsername.length() > 0 && !this.label.equals(newUsername)
                        || authUserName.length() > 0 && newAuthUser.length() > 0 && !authUserName.equals(newAuthUser)
                        || password.length() > 0 && newPassword.length() > 0 && !password.equals(newPassword)) {
                    if (core.logLevel >= 2) {
                        log(2, "EVENT,Remove old endpoints2");
                    }
                    callManager.sendCommand(41, null, -1, "", "API_RegisterAsync");
                }
            } catch (Throwable aaa) {
            }

            // Snapshot of realm and opaque, compared further down to decide whether the call
            // manager must reinitialise.
            String old_auth_realm_opaque = authRealm + "_" + authOpaque;

            // Clear proxy settings when the server or proxy changes
            if (newServer.length() > 0 || newProxy.length() > 0)
            {
                authRealm = "";
                callState = 0;

                contact = "";
                contactPort = 0;

                if (userAgent.length() <= 0 || newProxy.length() > 0)
                {
                    if (core.logLevel >= 5) {
                        log(5, "EVENT,clean proxy intern");
                    }
                    authScheme = "";
                    authOpaque = "";
                    authAlgorithm = 0;
                    proxyAddress = "";
                    authNonce = "";
                    proxyPort = 0;
                }
            }

            if (core.logLevel >= 5) {
                log(5, "EVENT,Connect initiated b");
            }

            // Applied after the clearing above so the new proxy is kept.
            if (newProxy.length() > 0) {
                proxyAddress = newProxy;
            }
            // Encoding runs before the password is resolved and stored.
            if (core.passwordEncoding > 0) {
                newPassword = core.encodePassword(newPassword);
            }

            if (newServer.length() > 0) {
                setServer(newServer);
            }
            if (newUsername.length() > 0) {
                // The username is resolved a second time before it is stored.
                this.label = core.resolve(newUsername, newUsername);
            }
            if (newPassword.length() > 0) {
                password = core.resolve(newPassword, newPassword);
            }
            if (newAuthUser.length() > 0) {
                authUserName = core.resolve(newAuthUser, newAuthUser);
            }
            if (newDisplayName.length() > 0) {
                displayName = newDisplayName;
                displayNameResolved = core.resolve(newDisplayName, newDisplayName);
            }


            // Fails when the live server is shorter than 2 characters and no fallback server
            // exists. Example: server "a" with an empty fallback returns false.
            if (server.length() < 2 && SipCore.fallbackServer.length() <= 0)
            {
                log(1, "ERROR,no server selected (3)");
                return false;
            }

            // Missing username: this fails unless missing credentials are allowed and the
            // "register" parameter is "2"; in that case a generated username is used.
            if (label.trim().length() <= 0 && authUserName.trim().length() <= 0 && SipCore.fallbackAuth.length() <= 0) {
                if (!SipCore.allowMissingCredentials) {
                    log(1, "ERROR,no username for register");
                    return false;
                } else {
                    if (core.logLevel >= 5) {
                        log(5, "WARNING,no username for register");
                    }

                    if (!core.getParameter("register", "", true).equals("2")) {
                        return false;
                    } else {
                        String randName = core.generateUsername();
                        log(5, "EVENT,auto set username d to " + randName);
                        label = randName;
                    }
                }
            }

            // Missing password: a fallback auth or a cached password counts as present. Otherwise
            // the same rule as for the username applies, but no password is generated.
            if (password.trim().length() <= 0 && SipCore.fallbackAuth.length() <= 0 && core.cachedPassword.length() <= 0) {
                if (!SipCore.allowMissingCredentials) {
                    log(1, "ERROR,no password for register");
                    return false;
                } else {
                    if (core.logLevel >= 5) {
                        log(5, "WARNING,no password for register");
                    }

                    if (!core.getParameter("register", "", true).equals("2")) {
                        return false;
                    }
                }
            }

            // The error text is cleared before and after resetEndpoints, so an error set during
            // the reset is not kept.
            core.registerError = "";

            resetEndpoints("");

            core.registerError = "";

            // Reinitialises only when endpoints exist and realm or opaque changed. Example: "r_o"
            // before and "_" after a server change triggers it.
            if (callManager != null && core.endpointCount() > 0) {
                if (!old_auth_realm_opaque.equals(authRealm + "_" + authOpaque)) {
                    log(5, "EVENT,reinit...");
                    setStatus("Register...");
                    core.lastReinitTime = SipCore.now();
                    callManager.reinit(false);
                    resetEndpoints("");
                }
            }

            setStatus("Register...");

            // Starts the actual registration with "api register" as the reason.
            resetRegistration("api register");

            registerIssued = true;
        } catch (Throwable aaa) {
            core.logError(1, "API_Register a", aaa);
            return false;
        }
        return true;
    }

    /**
     * GetVersion.
     *
     * @return version string
     */
    public final String getVersion() {
        // Lazily creates and attaches a core like apiStart, without resetting any state.
        try {
            if (core == null) {
                core = new SipCore(context, sipStack);
                core.attach(this);
                if (core.logLevel >= 4) {
                    log(4, "EVENT,common initialized1");
                }
            }

            if (core == null) {
                return "";
            }
            core.lastApiCallTime = SipCore.now();
            core.apiActive = true;

            // The suffix, when set, is added after a single space.
            if (SipCore.versionSuffix.length() > 0) {
                return core.version + " " + SipCore.versionSuffix;
            } else {
                return core.version;
            }
        } catch (Throwable aaa) {
            SipCore.logException("yu45ft34b", aaa);
            // An exception returns "0.0.0" instead of an empty string.
            return "0.0.0";
        }
    }

    /**
     * Initializes the core if needed.
     *
     * @return the major version number
     */
    public final int getMajorVersion() {
        // The static major version is returned even when building the core failed.
        try {
            if (core == null) {
                core = new SipCore(context, sipStack);
                core.attach(this);
                if (core.logLevel >= 4) {
                    log(4, "EVENT,common initialized41");
                }
            }

            if (core != null) {
                core.lastApiCallTime = SipCore.now();
                core.apiActive = true;
            }
        } catch (Throwable aaa) {
            SipCore.logException("yu45rft34b", aaa);
        }
        return SipCore.majorVersion;
    }


    /**
     * Same lazy core creation as getMajorVersion; returns the static minor version whatever
     * happens.
     */
    public final int getMinorVersion() {
        try {
            if (core == null) {
                core = new SipCore(context, sipStack);
                core.attach(this);
                if (core.logLevel >= 4) {
                    log(4, "EVENT,common initialized4171");
                }
            }

            if (core != null) {
                core.lastApiCallTime = SipCore.now();
                core.apiActive = true;
            }
        } catch (Throwable aaa) {
            SipCore.logException("bj765dd3wkkd", aaa);
        }
        return SipCore.minorVersion;
    }


    /**
     * Fixed reply string; it does not touch any state.
     */
    public static String testCommand() {
        return "OK: test command succedded";
    }

    public static String guiStartedMessage() {
        return "OK: gui started understood";
    }


    /**
     * CleanCredentialsEx.
     */
    private void cleanCredentials() {
        // cnst records how far the method got and appears in the error log on failure.
        int cnst = 0;
        try {
            cnst = 1;
            // Locked credentials are kept unchanged.
            if (credentialsLocked == true) {
                return;
            }

            if (core != null && core.logLevel >= 5) {
                log(5, "EVENT,apicall CleanCredentialsEx");
            }

            cnst = 2;
            // Proxy and nonce fields are cleared only when userAgent is empty, the same rule as in
            // registerAsync and unregister.
            if (userAgent.length() <= 0) {
                cnst = 3;
                authScheme = "";
                authOpaque = "";
                authAlgorithm = 0;
                proxyAddress = "";
                authNonce = "";
                proxyPort = 0;
            }

            cnst = 4;
            displayName = "";
            authRealmOverride = "";
            authNonceOverride = "";
            authOpaqueOverride = "";
            authQop = "";

            pendingUsername = "";
            pendingPassword = "";
            pendingAuthUser = "";
            pendingDisplayName = "";

            extraAuthUser = "";
            extraAuthRealm = "";
            extraAuthDomain = "";

            registerPending = false;
            autoDial = false;

            cnst = 5;
            // The core's cached username and password are cleared too, so registerAsync cannot
            // fall back on them.
            if (core != null) {
                core.cachedUsername = "";
                core.cachedPassword = "";
            }

            int stage = 6;
            cnst = 10;
            this.label = "";
            password = "";
            defaultTarget = "";
        } catch (Throwable aaa) {
            if (core != null) {
                core.logError(3, "CleanCredentials (" + SipCore.formatInt(cnst) + ") ", aaa);
            }
        }
    }

    /**
     * Refresh_Registration.
     *
     * @return true if the refresh was requested
     */
    public final boolean refreshRegistration() {
        try {
            if (callManager == null) {
                return false;
            }
            // Sends command 18 for line -2. The result is true whenever a call manager exists and
            // the send did not throw, not whether the refresh succeeded.
            callManager.sendCommand(18, null, -2, "", "");
            return true;
        } catch (Throwable aaa) {
            return false;
        }
    }


    /**
     * ApiUnregister.
     *
     * @param doWait if positive, waits for the unregister to finish (up to the core's unregister timeout)
     * @return true on succes
     */
    public final boolean unregister(int doWait) {
        try {
            if (core == null) {
                return false;
            }

            if (core.logLevel >= 5) {
                log(5, "EVENT,apicall API_Unregister");
            }

            // Set to 1 only after command 16 was sent; the wait below runs only then.
            int doLog = 0;

            // Sending unregister
            try {
                if (core != null) {
                    // With unregister disabled the method reports success without doing anything.
                    if (!core.unregisterEnabled) {
                        return true; // unregister suppressed
                    }

                    // Skipped while now is before unregisterDelayUntil and within 600000 ms of it.
                    // Example: delay ending in 300000 ms returns true; delay ending in 700000 ms
                    // does not skip.
                    if (core.unregisterDelayUntil != 0 && SipCore.now() < core.unregisterDelayUntil && SipCore.now() > core.unregisterDelayUntil - 600000) {
                        return true; // unregister delayed
                    }

                    core.unregisterRequested = true;

                    if (core.logLevel >= 3) {
                        log(3, "EVENT,Applet unregister");
                    }
                }
                core.registerRequestTime = 0;

                core.lastKeepAlive = 0;

                // Resets the stack with mode 1 before the unregister command is sent.
                resetStack(1);

                try {
                    // With an unregister mode set, timers, calls, media, flags and resources are
                    // torn down and the ringtone stopped; errors in this teardown are ignored.
                    if (core.unregisterMode > 0) {
                        core.stopTimers(false, 84525, false);

                        core.clearCalls();

                        core.setMediaActive(false);

                        core.resetFlags(false, false, false);

                        core.releaseResources(false, "stackunregister");

                        core.lastReinitTime = 0;

                        stopRingtone(4);
                    }
                } catch (Throwable iii) {
                }

                // unregistered is cleared before command 16 goes out, so the wait loop below ends
                // only once it is set true again.
                if (callManager != null) {
                    callManager.unregistered = false;
                    core.unregisterTime = SipCore.now();
                    callManager.sendCommand(16, null, defaultLine, "", "api_unregister");
                    doLog = 1;
                }
            } catch (Throwable iii) {
                core.logError(1, "API_Unregister1", iii);
            }

            try {
                if (core.unregisterMode > 0) {
                    // 351 is used only when no stop code was set before.
                    if (core.stopCode <= 0) {
                        core.stopCode = 351;
                    }

                    core.stopPending = true;
                }
            } catch (Throwable iii) {
                core.logError(1, "API_Unregister2", iii);
            }

            try {
                // Waiting for the unregister to finish
                if (doWait > 0 && doLog != 0 && callManager != null && core.unregisterEnabled && core.registerTime != 0 && core.unregisterTimeout > 0 && moduleStatus < 10) {
                    // There is nothing to wait for when no worker exists or an unregister happened
                    // within the last 13000 ms.
                    if (callManager.worker == null || callManager.lastUnregisterTime != 0 && SipCore.now() - callManager.lastUnregisterTime <= 13000) {
                        // nothing to wait for
                    } else {
                        log(5, "EVENT,wait for unreg");
                        int counter = 0;
                        // Polls every 52 ms for unregisterTimeout/50 rounds. Example: a timeout of
                        // 5000 gives 100 rounds, about 5200 ms.
                        while (counter < core.unregisterTimeout / 50 && callManager != null && !callManager.unregistered && moduleStatus < 10) {
                            core.pause(52L);
                            counter++;
                        }
                    }
                }
            } catch (Throwable iii) {
                core.logError(1, "API_Unregister3", iii);
            }

            // mmaax marks progress for the error log.
            int mmaax = 8;
            // Proxy fields are cleared only when userAgent is empty and clearProxyOnUnregister is
            // positive.
            if (!(userAgent.length() <= 0 && core.clearProxyOnUnregister > 0)) {
                // nothing to do
            } else {
                mmaax = 9;
                authScheme = "";
                authOpaque = "";
                authAlgorithm = 0;
                proxyAddress = "";
                authNonce = "";
                proxyPort = 0;
            }

            try {
                mmaax = 10;
                if (callManager != null) {
                    // Command 18 is sent only when both the unregister timeout and proxy clearing
                    // are enabled.
                    if (core.unregisterTimeout > 0 && core.clearProxyOnUnregister > 0) {
                        mmaax = 11;
                        callManager.sendCommand(18, null, defaultLine, "", "");
                    }
                }
            } catch (Throwable iii) {
                core.logError(1, "API_Unregister (" + SipCore.formatInt(mmaax) + ")", iii);
            }

            if (core.logLevel >= 5) {
                log(5, "EVENT,unregister event finished");
            }

        } catch (Throwable aaa) {
            return false;
        }
        return true;
    }


    /**
     * Exit - Cleaning up
     */
    public final void exit() {
        try {
            // Marks API activity so apiStep is at least 1 during shutdown.
            if (apiStep <= 0) {
                apiStep = 1;
            }

            if (core != null) {
                core.exiting = true;
                core.shuttingDown = true;

                if (core.logLevel >= 5) {
                    log(5, "EVENT,apicall API_Exit " + SipCore.formatInt(core.exitMode));
                }

                if (core.logLevel >= 3) {
                    log(3, "EVENT,Applet exit");
                }
            }

            // A negative exit mode is turned into 5 when fullExit is set, or into 2 otherwise.
            if (core != null && core.exitMode < 0) {
                if (SipCore.fullExit == true) {
                    core.exitMode = 5;
                } else {
                    core.exitMode = 2;
                }
            }

            // An exit mode of 0 or below only sets the flags above and does not stop the stack.
            if (core != null && core.exitMode <= 0) {
                return;
            }

            // With no core the exit code is 2, so only the stop below runs.
            int exitCode = 2;
            if (core != null) {
                exitCode = core.exitMode;
                core.registerRequestTime = 0;
            }
            if (exitCode < 0 && SipCore.fullExit == true) {
                exitCode = 5;
            }

            try {
                // Stops with the globally configured mode. For exit codes below 3 nothing else
                // happens.
                apiStop(SipCore.exitStopMode);
                if (exitCode < 3) {
                    return;
                }
            } catch (Throwable iii) {
            }

            if (exitCode > 2 && exitCode != 5) {
                boolean exitStatus = SipCore.exitStatusFlag;
            }
            if (exitCode < 5) {
                return;
            }
        } catch (Throwable aaa) {
        }
    }

    /**
     * ExitEx.
     */
    public final void exitEx() {
        // Logs the call and then runs the same steps as exit.
        try {
            if (core != null && core.logLevel >= 5) {
                log(5, "EVENT,apicall API_ExitEx");
            }
        } catch (Throwable aaa) {
        }
        exit();
    }


}
