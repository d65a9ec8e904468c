/*
 * Runs one phone instance's startup and then its main timer loop on a thread of its own. run first
 * makes sure the shared PhoneApi has a PhoneCore. A SettingsLoader then copies parameters into
 * that core and into static PhoneCore fields: logging, platform and API ports, locale,
 * provisioning, stored credentials and destination. After that the loader reads the account,
 * transport, media and feature sections. Audio and the engine are then started, and one JVM
 * shutdown hook is registered per PhoneApi. The loop calls tick(), waiting less when it succeeds,
 * and runs diagnostics, CPU-driven echo-cancellation cutbacks and call-info refreshes while ticks
 * fail. startupStage records progress: the loop runs while it is below 7, and on exit the stage is
 * raised to 8, doStop(0) runs and the stage ends at 11.
 */
package com.lanmelio.mizudroid.sipstack;

import java.util.Locale;

// main loop of the phone: initializes the settings, then runs the periodic timer until stopped
public final class PhoneMainThread extends Thread {

    /**
     * The PhoneApi this thread drives. Its own phone field holds the PhoneCore that does the work,
     * and run reads and writes both objects throughout.
     */
    PhoneApi phone = null;

    /**
     * Keyed by object identity, so each PhoneApi instance registers at most one JVM shutdown hook.
     * It is static and shared by all main threads, and it is only touched while synchronized on
     * the map.
     */
    private static final java.util.Map<PhoneApi, ShutdownHook> shutdownHooks = new java.util.IdentityHashMap<PhoneApi, ShutdownHook>();

    /**
     * ph must not be null, because run dereferences it at its very first step.
     */
    public PhoneMainThread(PhoneApi ph) {
        super();
        phone = ph;
    }

    @Override
    public final void run() {
        // Gives this thread a fixed name. The same name is handed to the core at the setThreadName
        // call further down.
        super.setName("webphonemain");
        // Tracks the label state across the loop. It is 0 at first, 1 once the idle wait has set
        // phase "wp1", and 2 once the phone has left idle and label "wp2" was set. Shutdown sets
        // "wp3" only while it is still 1.
        int dbgt2 = 0;

        try {
            // A stage of 5 or more, left by an earlier run, drops back to 0. For example, a stage
            // of 11 from a finished run becomes 0, which lets the first-init block further down
            // run again.
            if (phone.startupStage >= 5) {
                phone.startupStage = 0;
            }
            // recordTickStage stores a numbered checkpoint on the PhoneApi. The numbers rise
            // through startup (1 to 8), through each loop pass (9 to 20) and through shutdown
            // (21).
            phone.recordTickStage(1);
            // Audio setup is called here and again inside the first-init block, the second time
            // with its exceptions swallowed.
            AudioInit.init();

            try {
                // A PhoneCore is built only when none is attached yet; an existing one is reused.
                // If construction fails, the failure is only logged.
                if (phone.phone == null) {
                    phone.recordTickStage(2);
                    phone.phone = new PhoneCore(phone.appContext, phone.sipStack);
                    phone.phone.setLabel("wp999");
                    phone.phone.attach(phone);
                    phone.recordTickStage(3);
                    phone.logWithLevel(4, "EVENT,common initialized 999");
                }
            } catch (Throwable ex) {
                PhoneCore.logError("ERROR: errdsfede", ex);
            }

            // Runs outside the guarded block above, so it needs a core to exist by this point.
            phone.phone.setThreadName("webphonemain");
            phone.recordTickStage(4);
            phone.closed = true;
            phone.phone.initFlagEj = false;
            phone.phone.initFlagEm = false;

            try {
                // From here until the end of init, settings are read and written through
                // loader.core and loader.phone.
                SettingsLoader loader = new SettingsLoader(phone, phone.phone);
                try {
                    if (loader.core != null) {
                        // The core stays marked uninitialized while settings load. It is set back
                        // to true only near the end of init, after every section has been tried.
                        loader.core.initialized = false;
                    }
                } catch (Throwable ex) {
                    loader.core.logWarning(5, "phone.OnInitInnn000", ex);
                }

                try {
                    // Runs only when the stage is 0 or below, or 10 or above. After the reset at
                    // the top of run, that leaves 0 or negative values. Stages 1 to 4 skip this
                    // block.
                    if (loader.phone.startupStage <= 0 || loader.phone.startupStage >= 10) {
                        loader.phone.startupStage = 1;
                        try {
                            // Fallback for a loader that arrives without a core. The new core is
                            // also stored on the PhoneApi and attached to it, so both sides refer
                            // to it.
                            if (loader.core == null) {
                                loader.core = new PhoneCore(loader.phone.appContext, loader.phone.sipStack);
                                loader.phone.phone = loader.core;
                                loader.core.attach(loader.phone);
                                loader.phone.logWithLevel(4, "EVENT,common initialized1");
                            }
                        } catch (Throwable ex) {
                            PhoneCore.logError("ERROR: err424", ex);
                        }
                        try {
                            AudioInit.init();
                        } catch (Throwable ex) {
                        }
                        loader.phone.logWithLevel(5, "EVENT,on init");
                        try {
                            // Captures the JVM default locale once, before a "locale" parameter
                            // can change it. The value "def" later restores this captured locale.
                            if (loader.phone.defaultLocale == null) {
                                loader.phone.defaultLocale = Locale.getDefault();
                            }
                        } catch (Throwable ex) {
                            loader.core.logWarning(5, "phone.setlocaledef", ex);
                        }
                        try {
                            // The array has six slots, but the loop clears only indexes 1 to 4.
                            // Java zero-fills a new int array, so slots 0 and 5 also start at 0.
                            loader.phone.lineStates = new int[6];
                            for (int line = 1; line <= 4; line++) {
                                loader.phone.lineStates[line] = 0;
                            }
                        } catch (Throwable ex) {
                        }
                        // Set even when some steps above failed, since each of those steps catches
                        // its own exception.
                        loader.core.firstInitDone = true;
                    }
                } catch (Throwable ex) {
                    loader.core.logWarning(5, "phone.OnInitInnn1", ex);
                }

                try {
                    // Each parseSetting call gets the parameter text, usually lower-cased and
                    // trimmed, together with the field's current value as its second argument.
                    loader.core.singleInstance = PhoneCore.parseSetting(loader.core.getParameter("singleinstance", "", true).toLowerCase().trim(), loader.core.singleInstance);
                    String configFile = loader.core.resolvePath(loader.core.getParameter("configfilename", "", true));
                    // configfilenameex is read only when configfilename is non-empty. Its default
                    // is derived from the main file name by configExName.
                    if (configFile.length() > 0) {
                        loader.core.configFileName = configFile;
                        loader.core.configFileNameEx = loader.core.resolvePath(loader.core.getParameter("configfilenameex", PhoneCore.configExName(configFile), true));
                    }
                    loader.core.autoCfgSave = PhoneCore.parseSetting(loader.core.getParameter("autocfgsave", "", true).toLowerCase().trim(), loader.core.autoCfgSave);
                    PhoneCore.passPhrase = loader.core.getParameter("passPhrase", PhoneCore.passPhrase, true);
                    // The default is the current userDirectory, and the result is expanded and
                    // then resolved. A non-empty result replaces both userDirectory and
                    // appDirectory.
                    String userDir = loader.core.resolvePath(loader.core.expandPath(loader.core.getParameter("userdirectory", loader.core.userDirectory, true)));
                    if (userDir.length() > 0) {
                        loader.core.userDirectory = userDir;
                        loader.core.appDirectory = userDir;
                    }
                    loader.core.shortUserDirectory = loader.core.resolvePath(loader.core.expandPath(loader.core.getParameter("shortuserdirectory", loader.core.shortUserDirectory, true)));
                    loader.core.storageDir = loader.core.resolvePath(loader.core.expandPath(loader.core.getParameter("storagedir", loader.core.storageDir, true)));
                    // The storage directory is created only when the setting is non-empty. The log
                    // path just below is handled the same way.
                    if (loader.core.storageDir.length() > 0) {
                        loader.core.ensureDirectory(loader.core.storageDir);
                    }
                    loader.core.logPath = loader.core.resolvePath(loader.core.expandPath(loader.core.getParameter("logpath", loader.core.logPath, true)));
                    if (loader.core.logPath.length() > 0) {
                        loader.core.ensureDirectory(loader.core.logPath);
                    }

                    try {
                        // Unlike the settings around it, canopenlogview is passed to parseSetting
                        // without lower-casing or trimming.
                        PhoneCore.canOpenLogView = PhoneCore.parseSetting(loader.core.getParameter("canopenlogview", "", true), PhoneCore.canOpenLogView);
                        PhoneCore.maxLogLevel = PhoneCore.parseSetting(loader.core.getParameter("maxloglevel", "", true).toLowerCase().trim(), PhoneCore.maxLogLevel);
                        loader.core.logLevel = PhoneCore.parseSetting(loader.core.getParameter("loglevel", "", true).toLowerCase().trim(), loader.core.logLevel);
                        loader.core.logPolling = PhoneCore.parseSetting(loader.core.getParameter("logpolling", "", true).toLowerCase().trim(), loader.core.logPolling);
                        // Applies the four log settings just read. It is called again after
                        // provisioning, and the level thresholds further down use the new
                        // logLevel.
                        loader.core.updateLogSettings();
                        PhoneCore.fromExeFlag = loader.core.readSetting("fromexe", PhoneCore.fromExeFlag);

                        // An empty value leaves PhoneCore.platform and every flag unchanged, and
                        // any non-empty value is stored. Only "web" sets isWeb; the listed desktop
                        // and service names set isDesktop. For example, "winsdk" sets isDesktop,
                        // isService and isSdk, and "linservice" sets isDesktop and isService. An
                        // unknown value such as "tv" is stored but leaves the flags alone.
                        String platform = loader.core.getParameter("platform", "", true).toLowerCase().trim();
                        if (platform.length() > 0) {
                            PhoneCore.platform = platform;
                            if (platform.equals("web")) {
                                PhoneCore.isWeb = true;
                                PhoneCore.isDesktop = false;
                            } else if (platform.equals("desktop") || platform.equals("windesktop") || platform.equals("winservice")
                                    || platform.equals("winsdk") || platform.equals("macservice") || platform.equals("linservice")
                                    || platform.equals("linwinservice")) {
                                PhoneCore.isWeb = false;
                                PhoneCore.isDesktop = true;
                            }
                            if (platform.equals("winservice") || platform.equals("macservice") || platform.equals("linservice")
                                    || platform.equals("linwinservice")) {
                                PhoneCore.isService = true;
                            }
                            if (platform.equals("winsdk")) {
                                PhoneCore.isService = true;
                                PhoneCore.isSdk = true;
                            }
                        }

                        // api ports depend on the platform
                        if (PhoneCore.isMobile) {
                            // The port chain is checked in the order mobile, SDK, service,
                            // desktop, web, and only the first matching branch applies. On mobile
                            // the main listen port is 0, the second listen port is 19422 and the
                            // connect port is 19421.
                            PhoneCore.apiListenPort = 0;
                            PhoneCore.apiListenPort2 = 19422;
                            PhoneCore.apiConnectPort = 19421;
                            loader.phone.logWithLevel(5, "EVENT, wpapiconnectport set to m " + PhoneCore.format(PhoneCore.apiConnectPort));
                        } else if (PhoneCore.isSdk) {
                            PhoneCore.apiListenPort = 18622;
                            PhoneCore.apiListenPort2 = 18622;
                            PhoneCore.apiConnectPort = 18621;
                            loader.phone.logWithLevel(5, "EVENT, wpapiconnectport set to na " + PhoneCore.format(PhoneCore.apiConnectPort));
                            // For SDK and service platforms, a connection mode of 3 or more is
                            // clamped to 1. The SDK branch also disables the API port.
                            if (PhoneCore.connectionMode >= 3) {
                                PhoneCore.connectionMode = 1;
                            }
                            loader.core.apiPortEnabled = false;
                        } else if (PhoneCore.isService) {
                            PhoneCore.apiListenPort = 18522;
                            PhoneCore.apiListenPort2 = 18522;
                            PhoneCore.apiConnectPort = 18521;
                            // Mac and Linux service platforms zero all three API ports and switch
                            // to servicePort 19433 with apiPortMode 1. The log line that follows
                            // then reports a connect port of 0.
                            if (platform.equals("macservice") || platform.equals("linservice") || platform.equals("winlinservice") || platform.equals("linwinservice")) {
                                loader.core.servicePort = 19433;
                                PhoneCore.apiPortMode = 1;
                                PhoneCore.apiListenPort = 0;
                                PhoneCore.apiListenPort2 = 0;
                                PhoneCore.apiConnectPort = 0;
                            }
                            loader.phone.logWithLevel(5, "EVENT, wpapiconnectport set to nb " + PhoneCore.format(PhoneCore.apiConnectPort));
                            if (PhoneCore.connectionMode >= 3) {
                                PhoneCore.connectionMode = 1;
                            }
                        } else if (PhoneCore.isDesktop && (PhoneCore.apiListenPort == 19422 || PhoneCore.apiListenPort2 == 0 || PhoneCore.apiListenPort2 == 19422)) {
                            PhoneCore.apiListenPort = 18422;
                            PhoneCore.apiListenPort2 = 18422;
                            PhoneCore.apiConnectPort = 18421;
                            loader.phone.logWithLevel(5, "EVENT, wpapiconnectport set to o " + PhoneCore.format(PhoneCore.apiConnectPort));
                        } else if (PhoneCore.isWeb && PhoneCore.apiListenPort == 18422) {
                            PhoneCore.apiListenPort = 19422;
                            PhoneCore.apiListenPort2 = 0;
                            PhoneCore.apiConnectPort = 19421;
                            loader.phone.logWithLevel(5, "EVENT, wpapiconnectport set to p " + PhoneCore.format(PhoneCore.apiConnectPort));
                        }

                        loader.core.encProxyMode = PhoneCore.parseSetting(loader.core.getParameter("encv2_proxymode", "", true).toLowerCase().trim(), loader.core.encProxyMode);
                        loader.core.encTMode = PhoneCore.parseSetting(loader.core.getParameter("encv2_tmode", "", true).toLowerCase().trim(), loader.core.encTMode);
                        // The logLevel thresholds work as follows. Above 9 also turns on JSSE and
                        // HttpURLConnection debug output through system properties, and above 7
                        // turns on verbose logging. Below 2 disables file logging, and above 4
                        // enables it, while levels 2 to 4 keep the current value. For example,
                        // level 5 enables file logging but leaves verboseLog unchanged.
                        if (loader.core.logLevel > 9) {
                            PhoneCore.setSystemProperty("javax.net.debug", "all");
                            PhoneCore.setSystemProperty("sun.net.www.protocol.http.HttpURLConnection.level", "ALL");
                        }
                        if (loader.core.logLevel > 7) {
                            PhoneCore.verboseLog = true;
                        }
                        if (loader.core.logLevel < 2) {
                            loader.core.canLogToFile = false;
                        } else if (loader.core.logLevel > 4) {
                            loader.core.canLogToFile = true;
                        }
                        // Unlike most settings here, generatedhkeys falls back to 0 rather than to
                        // the field's current value.
                        loader.phone.generatedHKeys = PhoneCore.parseSetting(loader.core.getParameter("generatedhkeys", "", true), 0);
                        // The explicit canlogtofile parameter is read after the level rules, so it
                        // can override what they chose.
                        loader.core.canLogToFile = PhoneCore.parseSetting(loader.core.getParameter("canlogtofile", "", true), loader.core.canLogToFile);
                        // Logging is initialized only after every log flag above has been settled.
                        loader.phone.initLogging();
                    } catch (Throwable ex) {
                        loader.core.logThrowable(1, "phone.wp.logframe", ex);
                    }

                    try {
                        String locale = loader.core.getParameter("locale", "", true).toLowerCase().trim();
                        if (locale.length() > 0) {
                            // "def" restores the locale captured during first init and "x" leaves
                            // the current locale as it is. Any other value is used as a language
                            // code, so "de" becomes new Locale("de").
                            if (locale.equalsIgnoreCase("def")) {
                                Locale.setDefault(loader.phone.defaultLocale);
                            } else if (!locale.equals("x")) {
                                Locale.setDefault(new Locale(locale));
                            }
                        }
                    } catch (Throwable ex) {
                        loader.core.logWarning(4, "phone.setlocale", ex);
                    }

                    try {
                        String language = loader.core.getParameter("language", "", true).toLowerCase().trim();
                        // setLanguage is called even when the parameter is empty.
                        loader.core.setLanguage(language);
                    } catch (Throwable ex) {
                        loader.core.logThrowable(2, "phone.lang", ex);
                    }

                    try {
                        // Only logs the leftover maintenance thread; it is neither stopped nor
                        // cleared here.
                        if (loader.phone.maintThread != null) {
                            loader.phone.logWithLevel(3, "ERROR,maint thread is not null on init");
                        }
                    } catch (Throwable ex) {
                    }

                    // autocfgsave is parsed a second time, after logging is set up, and the value
                    // from the first read serves as the fallback.
                    loader.core.autoCfgSave = PhoneCore.parseSetting(loader.core.getParameter("autocfgsave", "", true).toLowerCase().trim(), loader.core.autoCfgSave);
                    loader.core.ftpAutoProvisioning = loader.core.getParameter("ftp_autoprovisioning", "", true).trim();
                    loader.core.ftpAddr = loader.core.getParameter("ftp_addr", loader.core.ftpAddr, true).trim();
                    loader.core.httpAddr = loader.core.getParameter("http_addr", loader.core.httpAddr, true).trim();
                    loader.core.ftpContacts = loader.core.getParameter("ftp_contacts", loader.core.ftpContacts, true).trim();
                    loader.core.autoProvisioning = PhoneCore.parseSetting(loader.core.getParameter("fautoprovisioning", "", true).toLowerCase().trim(), loader.core.autoProvisioning);
                    loader.core.contactsMode = PhoneCore.parseSetting(loader.core.getParameter("loadcontacts", "", true).toLowerCase().trim(), loader.core.contactsMode);
                    // Normalizes autoProvisioning to 0 or 3. Values of 4 or more always become 3.
                    // A value of 2 or 3 with an ftp_addr becomes 3, and a value of 1 to 3 with
                    // ftp_autoprovisioning set becomes 3. Everything else becomes 0; for example,
                    // 3 with both strings empty gives 0.
                    if (loader.core.autoProvisioning <= 3 && (loader.core.autoProvisioning <= 1 || loader.core.ftpAddr.length() <= 0)
                            && (loader.core.autoProvisioning <= 0 || loader.core.ftpAutoProvisioning.length() <= 0)) {
                        loader.core.autoProvisioning = 0;
                    } else {
                        loader.core.autoProvisioning = 3;
                    }
                    // Normalizes contactsMode. Values of 5 or more become 4. A value of 3 or 4
                    // with an ftp_addr becomes 4, and a value of 2 to 4 with ftp_contacts set also
                    // becomes 4. Otherwise values above 1 are capped at 1, so 2 with empty
                    // ftp_contacts becomes 1, while 0 and negative values stay as they are.
                    if (loader.core.contactsMode <= 4 && (loader.core.contactsMode <= 2 || loader.core.ftpAddr.length() <= 0)
                            && (loader.core.contactsMode <= 1 || loader.core.ftpContacts.length() <= 0)) {
                        if (loader.core.contactsMode > 1) {
                            loader.core.contactsMode = 1;
                        }
                    } else {
                        loader.core.contactsMode = 4;
                    }

                    loader.phone.logWithLevel(3, "EVENT," + PhoneCore.appName + " init (loglevel is " + PhoneCore.format(loader.core.logLevel) + ")");
                    loader.core.updateLogSettings();
                    // Stored settings are loaded first so that savedVersion is known. A reset then
                    // happens only when the flag is above 1, the saved version differs from the
                    // current one and the saved version lies between 10 and 100.
                    loader.phone.loadStoredSettings();
                    loader.core.resetOnVersionChange = PhoneCore.parseSetting(loader.core.getParameter("resetsettingsonversionchange", "", true).toLowerCase().trim(), loader.core.resetOnVersionChange);
                    if (loader.core.resetOnVersionChange > 1 && loader.phone.savedVersion != loader.core.currentVersion && loader.phone.savedVersion >= 10 && loader.phone.savedVersion <= 100) {
                        loader.core.resetSettings(false, false);
                    }
                    if (PhoneCore.presetServer.length() > 0) {
                        loader.phone.serverAddress = PhoneCore.presetServer;
                    }
                    // The last-used values are loaded from storage into the PhoneApi. Presets and
                    // parameters applied further down can still replace them.
                    loader.phone.serverAddress = loader.core.getStoredString("lastserveraddress");
                    loader.phone.username = loader.core.getStoredString("lastusername");
                    loader.phone.password = loader.core.getStoredString("lastpassword");
                    loader.phone.callTo = loader.core.getStoredString("lastcallto");
                    loader.phone.authUsername = loader.core.getStoredString("lastauthusername");
                    loader.phone.displayName = loader.core.getStoredString("lastdisplayname");

                    try {
                        // startCount rises on every run. When subscription checks are on, the
                        // subscription and call statistics are reset on every 101st start, or once
                        // more than 30 subscription failures have built up. For example, a
                        // startCount of 202 triggers a reset, and so does a startCount of 5 with
                        // 31 failures.
                        loader.core.startCount++;
                        if (PhoneCore.subsCheckEnabled && (loader.core.startCount % 101 == 0 || loader.core.subsFailCount > 30)) {
                            if (loader.core.subsFailCount > 30) {
                                loader.phone.logWithLevel(3, "EVENT,reset counter because subs fails");
                            } else {
                                loader.phone.logWithLevel(3, "EVENT,reset counter because subs runs");
                            }
                            loader.core.subsMode = 6;
                            loader.core.subsState = -1;
                            loader.core.subsCounter = 0;
                            loader.core.subsDays = 0;
                            loader.core.subsPlan = "";
                            loader.core.subsKey = "";
                            loader.core.subsInfo = "";
                            loader.core.subsRetryCount = 0;
                            loader.core.subsErrorCount = 0;
                            loader.core.statCallCount = 0;
                            loader.core.statCallDuration = 0;
                            loader.core.statFailedCalls = 0;
                            loader.core.statMissedCalls = 0;
                            loader.core.subsCheckCount = 0;
                            loader.core.subsSuccessCount = 0;
                            loader.core.subsLastResult = 0;
                            loader.core.subsFailCount = 0;
                            // The license checker is reset only when one is both enabled and
                            // present.
                            if (loader.core.hasLicenseChecker && loader.core.licenseChecker != null) {
                                loader.core.licenseChecker.reset();
                            }
                            loader.phone.lastCounterReset = PhoneCore.nowMs();
                        }
                    } catch (Throwable ex) {
                        loader.core.logThrowable(1, "jbinit", ex);
                    }
                } catch (Throwable ex) {
                    loader.core.logWarning(5, "phone.OnInitInnn2", ex);
                }

                try {
                    // The four sections load in the order account, transport, media, features.
                    // Each has its own catch, so a failure in one does not skip the rest.
                    loader.loadAccount();
                } catch (Throwable ex) {
                    loader.core.logWarning(5, "phone.OnInitInnn3", ex);
                }
                try {
                    loader.loadTransport();
                } catch (Throwable ex) {
                    loader.core.logWarning(5, "phone.OnInitInnn4", ex);
                }
                try {
                    loader.loadMedia();
                } catch (Throwable ex) {
                    loader.core.logWarning(5, "phone.OnInitInnn5", ex);
                }
                try {
                    loader.loadFeatures();
                } catch (Throwable ex) {
                    loader.core.logWarning(5, "phone.OnInitInnn6", ex);
                }

                try {
                    try {
                        PhoneCore.appUrl = loader.core.getParameter("wphoneappurl", PhoneCore.appUrl, true);
                        loader.core.realm = loader.core.getParameter("realm", loader.core.realm, true);
                        loader.core.md5 = loader.core.getStoredString("md5");
                        loader.core.jsCallback = loader.core.getParameter("webphonetojs", "webphonetojs", true);
                        // A stored md5 makes init clear the plain password. Otherwise the password
                        // is resolved from the parameters below.
                        if (loader.core.md5.length() > 0) {
                            loader.phone.password = "";
                        } else {
                            // The plain "password" parameter, defaulting to defaultPassword,
                            // becomes the default for a second parameter looked up by an opaque
                            // name. The result is trimmed.
                            String defPassword = loader.core.getParameter("password", loader.core.defaultPassword, true);
                            String password = loader.core.getParameter("f83bgg63sp", defPassword, true).trim();
                            // ignore the placeholder credentials
                            if (password != null && password.equals("PASSWORD")
                                    && loader.core.getStoredString("username").equals("USERNAME")) {
                                password = "";
                            }
                            if (password != null) {
                                password = password.trim();
                            }
                            // With a positive passwordEncoding, the parameter value is decoded
                            // before use.
                            if (loader.core.passwordEncoding > 0) {
                                password = loader.core.decodePassword(password);
                            }
                            // An empty result keeps the password already on the PhoneApi, for
                            // example the stored "lastpassword" value.
                            if (password == null || password.length() <= 0) {
                                password = loader.phone.password;
                            }
                            loader.phone.password = password;
                        }
                    } catch (Throwable ex) {
                    }

                    try {
                        // startMode 1 becomes 2 when autoStart is set and 3 otherwise. Any other
                        // start mode is kept as it is.
                        if (loader.core.startMode == 1) {
                            if (loader.core.autoStart) {
                                loader.core.startMode = 2;
                            } else {
                                loader.core.startMode = 3;
                            }
                        }
                        // The destination starts as the stored callTo and is replaced by
                        // presetCallTo when that is non-empty. Then the "callto", "destination"
                        // and "to" parameters and one more parameter are looked up, each
                        // defaulting to the one before. Any non-empty final value requests an
                        // automatic call, and setDestination is called even when the value is
                        // empty.
                        String callTo = loader.phone.callTo;
                        if (loader.core.presetCallTo.length() > 0) {
                            callTo = loader.core.presetCallTo;
                        }
                        String callToParam = loader.core.getParameter("callto", callTo, true);
                        String destinationParam = loader.core.getParameter("destination", callToParam, true);
                        String toParam = loader.core.getParameter("to", destinationParam, true);
                        String destination = loader.core.getParameter("nwn7a3plgt", toParam, true);
                        if (destination.length() > 0) {
                            loader.phone.autoCallRequested = true;
                        }
                        loader.phone.setDestination(destination);
                    } catch (Throwable ex) {
                    }

                    try {
                        // The preset server wins unless keepServerAddress is set and a stored
                        // address exists. defaultServer only fills an address that is still empty,
                        // and it is checked last so that presets take priority.
                        if (PhoneCore.presetServer.length() > 0 && (!loader.core.keepServerAddress || loader.phone.serverAddress.length() <= 0)) {
                            loader.phone.setServerAddress(PhoneCore.presetServer);
                        }
                        if (PhoneCore.presetUsername.length() > 0) {
                            // A preset username fills both the auth username and the plain
                            // username.
                            loader.phone.authUsername = PhoneCore.presetUsername;
                            loader.phone.username = PhoneCore.presetUsername;
                        }
                        if (PhoneCore.presetPassword.length() > 0) {
                            loader.phone.password = PhoneCore.presetPassword;
                        }
                        if (PhoneCore.presetDestination.length() > 0) {
                            loader.phone.setDestination(PhoneCore.presetDestination);
                        }
                        if (PhoneCore.defaultServer.length() > 0 && loader.phone.serverAddress.length() <= 0) {
                            loader.phone.setServerAddress(PhoneCore.defaultServer);
                        }
                    } catch (Throwable ex) {
                    }

                    try {
                        loader.phone.logWithLevel(3, "EVENT," + PhoneCore.appName + " init finished2");
                        // Stage 2 marks that parameter handling has finished.
                        loader.phone.startupStage = 2;
                    } catch (Throwable ex) {
                        loader.core.logThrowable(2, "phone.autoactions", ex);
                    }
                } catch (Throwable ex) {
                    loader.core.logWarning(5, "phone.OnInitInnn7", ex);
                }

                try {
                    PhoneApi.pendingStatus = "";
                    loader.core.initialized = true;
                    // The flag ensures a loader adds to the static instance count only once. The
                    // count covers all phones in the same classloader, and a second concurrent
                    // instance is logged at level 2 instead of 5.
                    if (!loader.instanceCounted) {
                        loader.instanceCounted = true;
                        if (++PhoneCore.instanceCount > 1) {
                            loader.core.logMessage(2, "EVENT, conncurrent instances in the same classloader: " + PhoneCore.format(PhoneCore.instanceCount), false);
                        } else {
                            loader.core.logMessage(5, "EVENT, conncurrent instances in the same classloader: " + PhoneCore.format(PhoneCore.instanceCount), false);
                        }
                    }
                } catch (Throwable ex) {
                    loader.core.logWarning(5, "phone.OnInitInnn888", ex);
                }
            } catch (Throwable ex) {
                phone.phone.logWarning(5, "phone.OnInitEEx", ex);
            }

            phone.logWithLevel(4, "EVENT,main thread started");

            phone.recordTickStage(5);
            // Audio is started and unpaused even if parts of the settings load failed, because
            // every failure there was caught.
            phone.phone.startAudio();
            phone.phone.setPaused(false);
            phone.recordTickStage(6);

            try {
                // The stage is only raised, never lowered, so a higher value set elsewhere is
                // kept.
                if (phone.startupStage < 3) {
                    phone.startupStage = 3;
                }
                if (phone.phone != null) {
                    phone.logWithLevel(3, "EVENT," + PhoneCore.appName + " start " + phone.phone.versionString);
                }
                phone.refreshState();
                // Locking the static map means a PhoneApi gets only one hook, even if two threads
                // start for it at once. Entries are never removed here, so a later run for the
                // same PhoneApi adds no second hook.
                synchronized (shutdownHooks) {
                    if (!shutdownHooks.containsKey(phone)) {
                        ShutdownHook hook = new ShutdownHook(phone);
                        Runtime.getRuntime().addShutdownHook(hook);
                        shutdownHooks.put(phone, hook);
                    }
                }
            } catch (Throwable ex) {
            }
            // Runs again outside the try above, so it still happens if hook registration threw.
            phone.refreshState();

            phone.recordTickStage(7);
            // Starting true makes the first pass wait only 10 ms. lastAecCheckTime times the
            // 30-minute save, and dbgt1 times the diagnostic and CPU checks.
            boolean sessionOk = true;
            long lastAecCheckTime = PhoneCore.nowMs();
            long dbgt1 = PhoneCore.nowMs();

            phone.phone.setActive(true);
            phone.phone.startEngine(true, false, false);
            // The stage is at least 5 before the loop starts. The loop ends once the stage reaches
            // 7 or more, and nothing in this method sets such a value.
            if (phone.startupStage < 5) {
                phone.startupStage = 5;
            }

            phone.recordTickStage(8);

            while (true && phone.startupStage < 7) {
                try {
                    phone.recordTickStage(9);
                    // When the last tick failed and the phone is idle, the loop waits up to 70
                    // ticks of 100 ms, about 7 s. The wait is cut short by a recorded call time, a
                    // started connect, a typed dial prefix, a stop request or leaving idle. A
                    // failed tick while busy waits 100 ms, and a good tick waits 10 ms.
                    if (!sessionOk && phone.phone.isIdle()) {
                        phone.recordTickStage(10);
                        if (dbgt2 != 1) {
                            dbgt2 = 1;
                            phone.phone.setPhase("wp1");
                        }
                        int i;
                        for (i = 0; i < 70; i++) {
                            phone.phone.waitTick(100);
                            if (phone.phone.lastCallTime >= 0 || phone.connectStarted || phone.dialPrefix.length() > 0 || phone.startupStage >= 7 || !phone.phone.isIdle()) {
                                break;
                            }
                        }
                    } else if (!sessionOk) {
                        phone.phone.waitTick(100);
                    } else {
                        phone.phone.waitTick(10);
                    }

                    // The stop request is checked after the wait, so no further tick runs once it
                    // is seen.
                    if (phone.startupStage >= 7) {
                        break;
                    }

                    // The "wp2" label is set once, the first time the phone is busy after the idle
                    // wait set "wp1".
                    if (dbgt2 == 1 && !phone.phone.isIdle()) {
                        dbgt2 = 2;
                        phone.phone.setLabel("wp2");
                    }

                    phone.recordTickStage(11);
                    // The tick result decides the next wait and whether the maintenance block
                    // below runs. If tick throws, sessionOk keeps its previous value.
                    sessionOk = phone.tick();
                    phone.recordTickStage(12);
                } catch (Throwable ex) {
                    phone.phone.logThrowable(1, "timerb 1", ex);
                }
                try {
                    phone.recordTickStage(13);

                    if (sessionOk == false) {
                        // The reference interval is 20 s, or 5 s within 40 s of the last connect.
                        // Diagnostics run once dbgt1 is older than 30 intervals (600 s or 150 s),
                        // or 3 intervals while busy, or one interval while speaking within 32 s of
                        // a connect. For example, speaking 10 s after connect with 6 s since the
                        // last check gives 6000 > 5000, so they run.
                        int refintvl2 = 20000;
                        phone.recordTickStage(14);
                        if (PhoneCore.nowMs() - phone.phone.lastConnectTime < 40000) {
                            refintvl2 = 5000;
                        }
                        if (PhoneCore.nowMs() - dbgt1 > refintvl2 * 30 || (!phone.phone.isIdle() && PhoneCore.nowMs() - dbgt1 > refintvl2 * 3) || (PhoneCore.nowMs() - phone.phone.lastConnectTime < 32000 && phone.phone.isSpeaking() && PhoneCore.nowMs() - dbgt1 > refintvl2)) {
                            phone.recordTickStage(15);
                            long llll;
                            dbgt1 = PhoneCore.nowMs();
                            String diagstr = "";

                            // The device state is refreshed on every check. The long diagnostic
                            // line below is built only when debugLevel is above 3.
                            phone.phone.updateDeviceState();

                            if (phone.phone.debugLevel > 3) {
                                phone.recordTickStage(16);
                                if (phone.phone.isIdle()) {
                                    diagstr += "in idle: yes,";
                                } else {
                                    diagstr += "in idle: no,";
                                }
                                int tt = phone.phone.getDevIdleState();
                                if (tt == 1) {
                                    diagstr += " devidle: yes, ";
                                } else if (tt == 0) {
                                    diagstr += " devidle: no, ";
                                } else {
                                    diagstr += " devidle: unk, ";
                                }
                                tt = phone.phone.getInteractiveState();
                                if (tt == 1) {
                                    diagstr += " interactive: yes, ";
                                } else if (tt == 0) {
                                    diagstr += " interactive: no, ";
                                } else {
                                    diagstr += " interactive: unk, ";
                                }
                                if (phone.phone.isOnline()) {
                                    diagstr += " isonline: yes, ";
                                } else {
                                    diagstr += " isonline: no, ";
                                }
                                if (phone.phone.isRegistered()) {
                                    diagstr += " registered: yes ";
                                } else {
                                    diagstr += " registered: no ";
                                }
                                diagstr += PhoneCore.format(phone.phone.getRegStateDiag()) + ", ";

                                if (phone.phone.isSpeaking()) {
                                    diagstr += " speaking: yes, ";
                                } else {
                                    diagstr += " speaking: no, ";
                                }
                                diagstr += " forcewifi: " + PhoneCore.format(phone.phone.forceWifi) + ", ";

                                if (phone.phone.isWifiEnabled()) {
                                    diagstr += " wifienabled: yes, ";
                                } else {
                                    diagstr += " wifienabled: no, ";
                                }
                                if (phone.phone.wifiLock != null && phone.phone.wifiLock.isHeld()) {
                                    diagstr += " wifilock: yes, ";
                                } else {
                                    diagstr += " wifilock: no, ";
                                }
                                if (phone.phone.backgroundLock != null && phone.phone.backgroundLock.isHeld()) {
                                    diagstr += " backgroundlock: yes, ";
                                } else {
                                    diagstr += " backgroundlock: no, ";
                                }

                                if (phone.phone.cpuLock != null && phone.phone.cpuLock.isHeld()) {
                                    diagstr += " cpulock: yes, ";
                                } else {
                                    diagstr += " cpulock: no, ";
                                }

                                if (phone.phone.proximityLock != null && phone.phone.proximityLock.isHeld()) {
                                    diagstr += " proximitylock: yes, ";
                                } else {
                                    diagstr += " proximitylock: no, ";
                                }

                                if (phone.phone.isAirplaneMode()) {
                                    diagstr += " AIRPLANEMODE, ";
                                }

                                if (phone.phone.getPowerSaveMode() == 1) {
                                    diagstr += " POWERSAVING, ";
                                }

                                Runtime rt = Runtime.getRuntime();
                                // Memory in use is total heap minus free heap, converted to MB for
                                // the log line.
                                llll = rt.totalMemory() - rt.freeMemory();
                                diagstr += " mem: " + PhoneCore.format(PhoneCore.toMb(llll)) + "-0 MB, cpu: " + PhoneCore.format(phone.phone.cpuHistory[phone.phone.cpuIndex]) + "%, avg: " + PhoneCore.format(phone.phone.getAvgCpu()) + "%, threads: " + PhoneCore.format(Thread.activeCount());

                                phone.logWithLevel(5, "EVENT, " + diagstr);
                            }

                            // The CPU cutback is considered only for these echo-cancellation
                            // modes, and only between 15 s and 180 s after lastAlertTime.
                            if (phone.phone.aecMode1 == 1 || phone.phone.aecMode2 == 1 || phone.phone.aecMode3 == 0 || phone.phone.aecMode4 == 1) {
                                if (PhoneCore.nowMs() - phone.phone.lastAlertTime > 15000 && PhoneCore.nowMs() - phone.phone.lastAlertTime < 180000) {
                                    // high cpu load during a call
                                    if (phone.phone.isSpeaking() && (phone.phone.getAvgCpu() > 84.0F || (phone.phone.getCpuLast() > 77.0F && phone.phone.cpuHistory[phone.phone.cpuIndex] > 87.0F))) {
                                        // This point is reached while speaking when average CPU is
                                        // above 84, or the last reading is above 77 and the
                                        // current history slot is above 87. The severe branch
                                        // needs a last reading above 92, or above 82 with history
                                        // above 93. For example, average 86 and last 95 is severe,
                                        // while average 86, last 80 and history 90 takes the
                                        // temporary branch.
                                        if (phone.phone.getCpuLast() > 92.0F || (phone.phone.getCpuLast() > 82.0F && phone.phone.cpuHistory[phone.phone.cpuIndex] > 93.0F)) {
                                            phone.recordTickStage(17);
                                            phone.phone.aecLevel = 2;

                                            // Forcing AEC off happens only when no cutback window
                                            // is running, meaning aecTempUntil is 0 or already
                                            // past.
                                            if (phone.phone.aecTempUntil == 0 || phone.phone.aecTempUntil < PhoneCore.nowMs()) {
                                                phone.phone.aecForceOff = true;

                                                // With aecStage at 0 or below and a hold still
                                                // pending, the stage moves to 1 and is saved as
                                                // "doaeccalculated". Stage 2 drops to 0 only when
                                                // measureAec reports below 3000. In both else cases
                                                // the hold is cleared.
                                                if (phone.phone.aecStage <= 0 && phone.phone.aecHold > 0) {
                                                    phone.logWithLevel(4, "WARNING, turn off aec for this process a");
                                                    phone.phone.aecStage = 1;
                                                    phone.phone.setIntSetting("doaeccalculated", phone.phone.aecStage);
                                                    phone.phone.logLine(1, "high cpu load during call: turn off media enhancements and aec");
                                                    phone.phone.addNote("note_highload1", PhoneCore.nowStamp());
                                                } else {
                                                    if (phone.phone.aecStage == 2 && phone.phone.measureAec(true) < 3000) {
                                                        phone.logWithLevel(4, "WARNING, turn off aec for this process b");
                                                        phone.phone.aecStage = 0;
                                                        phone.phone.setIntSetting("doaeccalculated", phone.phone.aecStage);
                                                        phone.phone.addNote("note_highload2", PhoneCore.nowStamp());
                                                    } else {
                                                        phone.logWithLevel(4, "WARNING, turn off aec for this process c");
                                                    }
                                                    phone.phone.aecHold = 0;
                                                    phone.phone.logLine(1, "high cpu load during call: turn off media enhancements");
                                                }
                                            }
                                            // On the first severe pass that still has holds, the
                                            // first three holds are cleared and aecHoldD is kept.
                                            // A later severe pass with no holds left disables AEC
                                            // and resets its counters.
                                            if (phone.phone.aecHold > 0 || phone.phone.aecHoldB > 0 || phone.phone.aecHoldC > 0 || phone.phone.aecHoldD > 0) {
                                                phone.phone.aecHold = 0;
                                                phone.phone.aecHoldB = 0;
                                                phone.phone.aecHoldC = 0;
                                            } else {
                                                phone.phone.aecEnabled = false;

                                                phone.phone.aecFlagI = 0;
                                                phone.phone.aecCountV = 0;
                                                phone.phone.aecCountW = 0;
                                                phone.phone.aecCountK = 0;
                                            }

                                            // aecHoldD and two counters are cleared only when
                                            // aecModeFlag is not 1.
                                            if (phone.phone.aecModeFlag != 1) {
                                                phone.phone.aecHoldD = 0;
                                                phone.phone.aecCountP = 0;
                                                phone.phone.aecCountL = 0;
                                            }
                                            // The window lasts 3,900,000 ms, which is 65 minutes.
                                            // During it the force-off step above is skipped, but
                                            // the hold and disable steps still run.
                                            phone.phone.aecTempUntil = PhoneCore.nowMs() + 3900000L;
                                        } else {
                                            // The temporary window is extended to 240,000 ms (4
                                            // minutes) only when none is set or it would end
                                            // sooner. For example, a window ending 100 s from now
                                            // is pushed to 240 s. aecLevel is raised to at least
                                            // 1.
                                            if (phone.phone.aecTempUntil == 0 || phone.phone.aecTempUntil < PhoneCore.nowMs() + 240000) {
                                                phone.logWithLevel(3, "WARNING, turn off aec temporarily");
                                                phone.phone.addNote("note_highloadtmp1", PhoneCore.nowStamp());
                                                if (phone.phone.aecLevel <= 0) {
                                                    phone.phone.aecLevel = 1;
                                                }
                                                phone.phone.aecTempUntil = PhoneCore.nowMs() + 240000;
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // This check sits inside the failed-tick block, so it only runs while
                        // ticks are failing. If more than 30 minutes have passed since the last
                        // save, settings are saved again. sessionOk is then forced true, so the
                        // next wait is 10 ms.
                        if (PhoneCore.nowMs() - lastAecCheckTime > 30 * 60 * 1000) {
                            phone.recordTickStage(18);
                            lastAecCheckTime = PhoneCore.nowMs();
                            phone.saveSettings();
                            sessionOk = true;
                        }
                    }

                    // Call info is refreshed when a connect was flagged, or when ticks are failing
                    // and lastRefreshTime is over 5 minutes old while idle or over 8 s old while
                    // busy. Clearing connectStarted stops the same connect from refreshing twice.
                    if (phone.connectStarted || (sessionOk == false && PhoneCore.nowMs() - phone.lastRefreshTime > 1000 * 60 * 5 && phone.phone.isIdle() == true) || (sessionOk == false && PhoneCore.nowMs() - phone.lastRefreshTime > 8000 && phone.phone.isIdle() == false)) {
                        phone.recordTickStage(19);
                        phone.connectStarted = false;
                        phone.updateCallInfo();
                        sessionOk = true;
                    }

                    phone.recordTickStage(20);
                } catch (Throwable ex) {
                    // Exceptions are logged and the loop goes on with the next pass, so one bad
                    // tick does not end the thread.
                    phone.phone.logThrowable(1, "timerb 2", ex);
                }

            }
        } catch (Throwable ex) {
            phone.phone.logThrowable(1, "main end", ex);
        }
        // Shutdown runs whether the loop ended normally or run threw. Each step that uses the core
        // checks first that it exists.
        try {
            phone.recordTickStage(21);
            if (phone.phone != null) {
                // The STOP command is sent before timestamps are cleared and the log is flushed.
                phone.phone.sendCommand("STOP,api", false);
            }

            // The send timestamp and the last status are cleared only when both a send was
            // recorded and contacts mode is on.
            if (phone.phone != null && phone.phone.lastSendTime != 0 && phone.phone.contactsMode > 0) {
                phone.phone.lastSendTime = 0;
                phone.phone.setLastStatus("");
            }

            // The log is flushed only when a receive was recorded and ikLevel is positive, and the
            // receive timestamp is cleared first.
            if (phone.phone != null && phone.phone.lastRecvTime != 0 && PhoneCore.ikLevel > 0) {
                phone.phone.lastRecvTime = 0;
                phone.phone.flushLog();
            }

            // "wp3" is set only when the phone never left the idle-wait state that set "wp1".
            if (dbgt2 == 1 && phone.phone != null) {
                phone.phone.setLabel("wp3");
            }
            // The stage is raised to at least 8 before doStop(0). The final 11 marks the thread as
            // finished, and the next run resets it to 0 at the top.
            if (phone.startupStage < 8) {
                phone.startupStage = 8;
            }
            phone.doStop(0);
            phone.startupStage = 11;
        } catch (Throwable ex) {
        }

        return;
    }
}
