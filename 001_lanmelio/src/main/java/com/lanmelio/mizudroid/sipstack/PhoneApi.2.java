/*
 * Runs the one-time startup of a phone object. It builds a SettingsLoader around this object and
 * its core, creates and attaches a SipStack core if there is none, and then reads dozens of named
 * settings into the core, static SipStack flags and the loader's phone in a fixed order. That
 * order covers logging, platform ports, network, servers, provisioning, credentials and
 * destination. Each stage sits in its own try/catch, so a failure is logged under its own tag and
 * the later stages still run. The core's ready flag is false during init and is set true only at
 * the end.
 */
package com.lanmelio.mizudroid.sipstack;

import java.util.Locale;

public final class PhoneApi
{
    /**
     * Not read or written anywhere in onInit.
     */
    boolean startup = false;

    /**
     * Filled from the stored "lastusername" during init, and replaced by SipStack.presetUsername
     * when that preset is non-empty.
     */
    public String label = "";

    /**
     * Filled from the stored "lastcallto" during init. It is the lowest-priority default in the
     * callto/destination/to chain that picks the dial target.
     */
    String defaultTarget = "";

    public String statusText = "";

    /**
     * Stays null until init creates a SipStack and assigns it here. The outermost catch logs
     * through this field, so it must be set before onInit fails there.
     */
    public SipStack core = null;

    /**
     * Cleared to an empty string at the end of every completed init. Being static, the reset
     * affects every instance in the same classloader.
     */
    static String cacheDir = "";

    /**
     * Guards onInit. It is set before any work starts, so a second call returns at once even if
     * the first call failed midway.
     */
    boolean initStarted = false;

    public AudioPlayer player = null;

    String cachedKey = "";

    // Startup sequence: creates the core, then loads and applies the settings. Runs only once.
    final void onInit()
    {
        try
        {
            if (initStarted)
            {
                return;
            }
            initStarted = true;

            // The loader is the context for every later stage. The stages reach the phone and core
            // through it (mod.phone, mod.core), not through this object's fields.
            SettingsLoader mod = new SettingsLoader(this, core);
            try
            {
                // A second guard on the loader's own flag. The loader's initDone is checked and
                // set before any stage runs.
                if (mod.initDone)
                {
                    return;
                }
                mod.initDone = true;
                if (mod.core != null)
                {
                    // Marks the core as not ready while its settings change. It is set back to
                    // true only near the end of onInit.
                    mod.core.ready = false;
                }
            }
            catch (Throwable e)
            {
                mod.core.logException(5, "phone.OnInitInnn000", e);
            }
            // Only logs a warning. Init goes on even when a maintenance thread already exists.
            if (mod.phone != null && mod.phone.maintThread != null)
            {
                mod.phone.log(3, "EVENT, (warn) maint thread is not null on init a");
            }

            try
            {
                SettingsLoader loaderCopy = mod;
                // Common init runs only when initState is 0 or less, or 10 or more. It sets the
                // state to 1 here, and the end of init sets it to 2, so this block is skipped
                // while a previous init is still marked in progress or finished. For example, with
                // initState 2 the block does not run.
                if (mod.phone.initState <= 0 || loaderCopy.phone.initState >= 10)
                {
                    loaderCopy.phone.initState = 1;
                    try
                    {
                        // A core that already exists is reused. Only a missing core is built,
                        // stored on the phone, and attached to it, so both sides point at the same
                        // instance.
                        if (loaderCopy.core == null)
                        {
                            loaderCopy.core = new SipStack(loaderCopy.phone.appContext, loaderCopy.phone.appHandle);
                            loaderCopy.phone.core = loaderCopy.core;
                            loaderCopy.core.attach(loaderCopy.phone);
                            loaderCopy.phone.log(4, "EVENT,common initialized1");
                        }
                    }
                    catch (Throwable e)
                    {
                        SipStack.logFatal("ERROR: err424", e);
                    }
                    loaderCopy.core.checkpoint("wmaininit");
                    loaderCopy.phone.log(5, "EVENT,on init");

                    try
                    {
                        // The default locale is captured only the first time. A later init keeps
                        // the locale that was saved first.
                        if (loaderCopy.phone.defaultLocale == null)
                        {
                            loaderCopy.phone.defaultLocale = Locale.getDefault();
                        }
                        if (!SipStack.isMobile)
                        {
                            boolean macMode = SipStack.macServiceMode;
                        }
                    }
                    catch (Throwable e)
                    {
                        loaderCopy.core.logException(5, "phone.setlocaledef", e);
                    }

                    try
                    {
                        // Makes a six-slot codec id array and zeroes slots 1 to 4. Slots 0 and 5
                        // keep Java's default of zero.
                        loaderCopy.phone.codecIds = new int[6];
                        for (int i = 1; i <= 4; i++)
                        {
                            loaderCopy.phone.codecIds[i] = 0;
                        }
                    }
                    catch (Throwable e)
                    {
                    }
                    loaderCopy.core.commonInitialized = true;
                }
            }
            catch (Throwable e)
            {
                mod.core.logException(5, "phone.OnInitInnn1", e);
            }

            try
            {
                SettingsLoader loaderCopy = mod;
                // A negative handleexceptions value is raised to 1 just below. For example, -1
                // from settings becomes 1.
                SipStack.handleExceptions = mod.core.getIntSetting("handleexceptions", SipStack.handleExceptions);
                // The assignment stores the setting, and the comparison tests it. The system
                // property setter runs only when the stored value is 0.
                if ((SipStack.changeSystemSettings = loaderCopy.core.getIntSetting("changesystemsettings", SipStack.changeSystemSettings)) == 0)
                {
                    SipStack.setSystemPropertiesF();
                }
                if (SipStack.handleExceptions < 0)
                {
                    SipStack.handleExceptions = 1;
                }

                loaderCopy.core.singleInstance = loaderCopy.core.getBoolSetting("singleinstance", loaderCopy.core.singleInstance);
                loaderCopy.core.autoConfigSave = loaderCopy.core.getIntSetting("autocfgsave", loaderCopy.core.autoConfigSave);
                // A reset can be requested directly through "resetsettings", or forced by a config
                // version change. Either way it runs only when autoConfigSave is positive.
                boolean resetCfg = SipStack.parseBool(loaderCopy.core.getSetting("resetsettings", "", true), false);
                SipStack.configVersion = loaderCopy.core.getIntSetting("configversion", SipStack.configVersion);
                // Compares the stored previous config version with the current one. For example,
                // stored 3 and current 4 force a reset when 4 is above 0, then save 4 so the next
                // start does not reset again.
                if ((SipStack.prevConfigVersion = loaderCopy.core.getIntSetting("prevconfigversion", SipStack.prevConfigVersion)) != SipStack.configVersion)
                {
                    if (SipStack.configVersion > 0)
                    {
                        resetCfg = true;
                    }
                    loaderCopy.core.saveIntSetting("prevconfigversion", SipStack.configVersion);
                }
                if (resetCfg && loaderCopy.core.autoConfigSave > 0)
                {
                    loaderCopy.core.resetSettings(true, true);
                }

                String cfgfile;
                // A non-empty config file name replaces the current one. The extended name
                // defaults to a value derived from it, so setting only "configfilename" still
                // gives both names.
                if ((cfgfile = loaderCopy.core.normalizePath(loaderCopy.core.getSetting("configfilename", "", true))).length() > 0)
                {
                    loaderCopy.core.configFileName = cfgfile;
                    loaderCopy.core.configFileNameEx = loaderCopy.core.normalizePath(loaderCopy.core.getSetting("configfilenameex", SipStack.deriveConfigName(cfgfile), true));
                }

                SipStack.passPhrase = loaderCopy.core.getSetting("passPhrase", SipStack.passPhrase, true);

                String userDir;
                // An empty result leaves the existing user directory untouched. A non-empty one
                // replaces both the plain and the effective directory.
                if ((userDir = loaderCopy.core.normalizePath(loaderCopy.core.resolvePath(loaderCopy.core.getSetting("userdirectory", loaderCopy.core.userDirectory, true)))).length() > 0)
                {
                    loaderCopy.core.userDirectory = userDir;
                    loaderCopy.core.effectiveUserDirectory = userDir;
                }
                loaderCopy.core.shortUserDirectory = loaderCopy.core.normalizePath(loaderCopy.core.resolvePath(loaderCopy.core.getSetting("shortuserdirectory", loaderCopy.core.shortUserDirectory, true)));
                // Storage and log directories are resolved and normalized first, then created only
                // when the resulting path is non-empty.
                loaderCopy.core.storageDir = loaderCopy.core.normalizePath(loaderCopy.core.resolvePath(loaderCopy.core.getSetting("storagedir", loaderCopy.core.storageDir, true)));
                if (loaderCopy.core.storageDir.length() > 0)
                {
                    loaderCopy.core.createDirectory(loaderCopy.core.storageDir);
                }
                loaderCopy.core.logPath = loaderCopy.core.normalizePath(loaderCopy.core.resolvePath(loaderCopy.core.getSetting("logpath", loaderCopy.core.logPath, true)));
                if (loaderCopy.core.logPath.length() > 0)
                {
                    loaderCopy.core.createDirectory(loaderCopy.core.logPath);
                }

                try
                {
                    SipStack.canOpenLogView = SipStack.parseBool(loaderCopy.core.getSetting("canopenlogview", "", true), SipStack.canOpenLogView);
                    SipStack.maxLogLevel = loaderCopy.core.getIntSetting("maxloglevel", SipStack.maxLogLevel);
                    SipStack.minLogLevel = loaderCopy.core.getIntSetting("minloglevel", SipStack.minLogLevel);
                    loaderCopy.core.logLevel = loaderCopy.core.getIntSetting("loglevel", loaderCopy.core.logLevel);
                    SipStack.useLoggerThread = loaderCopy.core.getIntSetting("useloggerthread", SipStack.useLoggerThread);
                    loaderCopy.core.logPolling = loaderCopy.core.getIntSetting("logpolling", loaderCopy.core.logPolling);
                    // Applies the log levels just read, so later log calls in init use the
                    // configured limits.
                    loaderCopy.core.applyLogSettings();
                    SipStack.extClockDiff = loaderCopy.core.getLongSetting("extclockdiff", SipStack.extClockDiff);
                    SipStack.fromExe = loaderCopy.core.getBoolSetting("fromexe", SipStack.fromExe);

                    // the platform decides which wpapi ports are used
                    String plat;
                    // The platform name is lowercased and trimmed before matching. An empty
                    // setting leaves SipStack.platform and the platform flags as they were.
                    if ((plat = loaderCopy.core.getSetting("platform", "", true).toLowerCase(SipStack.lowerLocale).trim()).length() > 0)
                    {
                        SipStack.platform = plat;
                        if (plat.equals("web"))
                        {
                            SipStack.webPlatform = true;
                            SipStack.desktopPlatform = false;
                        }
                        else if (plat.equals("desktop") || plat.equals("windesktop") || plat.equals("winservice") || plat.equals("linmacservice") || plat.equals("macservice") || plat.equals("linservice") || plat.equals("linwinservice"))
                        {
                            SipStack.webPlatform = false;
                            SipStack.desktopPlatform = true;
                        }
                        if (plat.equals("winservice"))
                        {
                            SipStack.winService = true;
                        }
                        // All four combined Linux/Mac service names set both the winService and
                        // macLinService flags. The winService name sets only the first.
                        if (plat.equals("linmacservice") || plat.equals("macservice") || plat.equals("linservice") || plat.equals("linwinservice"))
                        {
                            SipStack.winService = true;
                            SipStack.macLinService = true;
                        }
                        if (plat.equals("winsdk"))
                        {
                            SipStack.winService = true;
                            SipStack.winSdk = true;
                        }
                    }

                    // The port cascade is checked in a fixed order: macLinService, then
                    // macServiceMode, winSdk, winService, desktop, and last web. Only the first
                    // matching branch assigns ports. For example, the "winsdk" platform sets
                    // winSdk and winService, but the winSdk branch comes first, so ports
                    // 18622/18622/18621 are used and the wpApi timeout becomes 0.
                    if (SipStack.macLinService)
                    {
                        SipStack.winService = true;
                        loaderCopy.core.enableWpApi();
                        loaderCopy.phone.log(5, "EVENT, wpapiconnectport set to i1 " + SipStack.intToString(loaderCopy.core.wpApiPortC));
                    }
                    else if (SipStack.macServiceMode)
                    {
                        loaderCopy.core.wpApiPortA = 0;
                        loaderCopy.core.wpApiPortB = 19422;
                        loaderCopy.core.wpApiPortC = 19421;
                        // Within mac service mode, a Linux/Mac service platform name also turns on
                        // the service flags and enables wpApi. Any other name keeps only the fixed
                        // ports set above.
                        if (!plat.equals("linmacservice") && !plat.equals("macservice") && !plat.equals("linservice") && !plat.equals("winlinservice") && !plat.equals("linwinservice"))
                        {
                            loaderCopy.phone.log(5, "EVENT, wpapiconnectport set to m1 " + SipStack.intToString(loaderCopy.core.wpApiPortC));
                        }
                        else
                        {
                            SipStack.winService = true;
                            SipStack.macLinService = true;
                            loaderCopy.core.enableWpApi();
                            loaderCopy.phone.log(5, "EVENT, wpapiconnectport set to m2 " + SipStack.intToString(loaderCopy.core.wpApiPortC));
                        }
                    }
                    else if (SipStack.winSdk)
                    {
                        loaderCopy.core.wpApiPortA = 18622;
                        loaderCopy.core.wpApiPortB = 18622;
                        loaderCopy.core.wpApiPortC = 18621;
                        loaderCopy.phone.log(5, "EVENT, wpapiconnectport set to na " + SipStack.intToString(loaderCopy.core.wpApiPortC));
                        loaderCopy.core.wpApiTimeout = 0;
                    }
                    else if (SipStack.winService)
                    {
                        loaderCopy.core.wpApiPortA = 18522;
                        loaderCopy.core.wpApiPortB = 18522;
                        loaderCopy.core.wpApiPortC = 18521;
                        // The same platform-name test as the mac branch. Among the service names,
                        // only "winlinservice" can reach this test, because the other four already
                        // set macLinService and take the first branch.
                        if (!plat.equals("linmacservice") && !plat.equals("macservice") && !plat.equals("linservice") && !plat.equals("winlinservice") && !plat.equals("linwinservice"))
                        {
                            loaderCopy.phone.log(5, "EVENT, wpapiconnectport set to nbb " + SipStack.intToString(loaderCopy.core.wpApiPortC));
                        }
                        else
                        {
                            SipStack.macLinService = true;
                            loaderCopy.core.enableWpApi();
                            loaderCopy.phone.log(5, "EVENT, wpapiconnectport set to nba " + SipStack.intToString(loaderCopy.core.wpApiPortC));
                        }
                    }
                    else if (SipStack.desktopPlatform && (loaderCopy.core.wpApiPortA == 19422 || loaderCopy.core.wpApiPortB == 0 || loaderCopy.core.wpApiPortB == 19422))
                    {
                        loaderCopy.core.wpApiPortA = 18422;
                        loaderCopy.core.wpApiPortB = 18422;
                        loaderCopy.core.wpApiPortC = 18421;
                        loaderCopy.phone.log(5, "EVENT, wpapiconnectport set to o " + SipStack.intToString(loaderCopy.core.wpApiPortC));
                    }
                    else if (SipStack.webPlatform && loaderCopy.core.wpApiPortA == 18422)
                    {
                        loaderCopy.core.wpApiPortA = 19422;
                        loaderCopy.core.wpApiPortB = 0;
                        loaderCopy.core.wpApiPortC = 19421;
                        loaderCopy.phone.log(5, "EVENT, wpapiconnectport set to p " + SipStack.intToString(loaderCopy.core.wpApiPortC));
                    }

                    loaderCopy.core.encv2ProxyMode = loaderCopy.core.getIntSetting("encv2_proxymode", loaderCopy.core.encv2ProxyMode);
                    loaderCopy.core.encv2TMode = loaderCopy.core.getIntSetting("encv2_tmode", loaderCopy.core.encv2TMode);

                    // The log level drives these switches. Above 9 turns on verbose Java network
                    // debug properties, and above 7 sets debugJavaNet.
                    if (loaderCopy.core.logLevel > 9)
                    {
                        SipStack.setSystemProperty("javax.net.debug", "all");
                        SipStack.setSystemProperty("sun.net.www.protocol.http.HttpURLConnection.level", "ALL");
                    }
                    if (loaderCopy.core.logLevel > 7)
                    {
                        SipStack.debugJavaNet = true;
                    }
                    // File logging is turned off below level 2 and on above level 4. Levels 2 to 4
                    // keep the current value. The "canlogtofile" setting read next overrides all
                    // of these.
                    if (loaderCopy.core.logLevel < 2)
                    {
                        loaderCopy.core.canLogToFile = false;
                    }
                    else if (loaderCopy.core.logLevel > 4)
                    {
                        loaderCopy.core.canLogToFile = true;
                    }
                    // The hash key count is read before generateHashKey runs, so the generator
                    // sees the configured count.
                    loaderCopy.phone.generatedHashKeys = SipStack.parseInt(loaderCopy.core.getSetting("generatedhkeys", "", true), 0);
                    loaderCopy.core.canLogToFile = SipStack.parseBool(loaderCopy.core.getSetting("canlogtofile", "", true), loaderCopy.core.canLogToFile);
                    loaderCopy.phone.generateHashKey();
                }
                catch (Throwable e)
                {
                    loaderCopy.core.logError(1, "phone.wp.logframe", e);
                }

                try
                {
                    // The locale is applied before the language, from separate settings, and both
                    // are read with empty defaults.
                    loaderCopy.core.setLocale(loaderCopy.core.getSetting("locale", "", true));
                    loaderCopy.core.setLanguage(loaderCopy.core.getSetting("language", "", true));
                }
                catch (Throwable e)
                {
                    loaderCopy.core.logError(2, "phone.lang", e);
                }

                try
                {
                    if (loaderCopy.phone.maintThread != null)
                    {
                        loaderCopy.phone.log(3, "EVENT, (warn) maint thread is not null on init b");
                    }
                }
                catch (Throwable e)
                {
                }

                loaderCopy.core.autoConfigSave = loaderCopy.core.getIntSetting("autocfgsave", loaderCopy.core.autoConfigSave);
                loaderCopy.phone.log(3, "EVENT," + SipStack.productName + " init (from  " + SipStack.intToString(loaderCopy.phone.startedFrom) + " loglevel is " + SipStack.intToString(loaderCopy.core.logLevel) + ")");

                String serverIp;
                // Picks the server address from the first non-empty source: "serveraddress_orig"
                // (which defaults to SipStack.defaultServerAddress), then "serveraddress_user",
                // then "serveraddress". Only a non-empty result is applied and triggers
                // connectServer.
                if ((serverIp = loaderCopy.core.getSetting("serveraddress_orig", SipStack.defaultServerAddress, true)).length() <= 0)
                {
                    serverIp = loaderCopy.core.getSetting("serveraddress_user", "", true);
                }
                if (serverIp.length() <= 0)
                {
                    serverIp = loaderCopy.core.getSetting("serveraddress", "", true);
                }
                if (serverIp.length() > 0)
                {
                    loaderCopy.phone.setServerAddress(serverIp);
                    loaderCopy.core.connectServer();
                }

                // "upperserver" is read after "upperserveraddress" and uses it as its default, so
                // "upperserver" wins when both are set. All of these values are lowercased and
                // trimmed.
                loaderCopy.core.upperServerAddress = loaderCopy.core.getSetting("upperserveraddress", loaderCopy.core.upperServerAddress, true).toLowerCase(SipStack.lowerLocale).trim();
                loaderCopy.core.upperServerAddress = loaderCopy.core.getSetting("upperserver", loaderCopy.core.upperServerAddress, true).toLowerCase(SipStack.lowerLocale).trim();
                SipStack.upperServerDomain = loaderCopy.core.getSetting("upperserverdomain", SipStack.upperServerDomain, true).toLowerCase(SipStack.lowerLocale).trim();
                SipStack.upperServerIp = loaderCopy.core.getSetting("upperserverip", SipStack.upperServerIp, true).toLowerCase(SipStack.lowerLocale).trim();
                SipStack.upperProxy = loaderCopy.core.getSetting("upperproxy", SipStack.upperProxy, true).toLowerCase(SipStack.lowerLocale).trim();
                SipStack.upperServerTransport = loaderCopy.core.getIntSetting("upperservertransport", SipStack.upperServerTransport);
                // Fills gaps between the upper server fields. An empty address takes the domain,
                // or failing that the IP, and an empty domain then takes the address. For example,
                // address empty, domain empty and IP "x" give address "x" and domain "x".
                if (loaderCopy.core.upperServerAddress.length() <= 0 && SipStack.upperServerDomain.length() > 0)
                {
                    loaderCopy.core.upperServerAddress = SipStack.upperServerDomain;
                }
                if (loaderCopy.core.upperServerAddress.length() <= 0 && SipStack.upperServerIp.length() > 0)
                {
                    loaderCopy.core.upperServerAddress = SipStack.upperServerIp;
                }
                if (SipStack.upperServerDomain.length() <= 0 && loaderCopy.core.upperServerAddress.length() > 0)
                {
                    SipStack.upperServerDomain = loaderCopy.core.upperServerAddress;
                }
                if (loaderCopy.core.logVerbosity >= 5)
                {
                    loaderCopy.core.log(5, "EVENT, upper server set0 to " + loaderCopy.core.upperServerAddress + " / " + SipStack.upperServerDomain + " / " + SipStack.upperProxy, false);
                }

                // "favlocalip" is read with the "fawlocalip" result as its default, so the second
                // key wins when both are present.
                loaderCopy.core.fawLocalIp = loaderCopy.core.getSetting("fawlocalip", loaderCopy.core.fawLocalIp, true).trim();
                loaderCopy.core.fawLocalIp = loaderCopy.core.getSetting("favlocalip", loaderCopy.core.fawLocalIp, true).trim();
                loaderCopy.core.localSdpIp = loaderCopy.core.getSetting("localsdpip", loaderCopy.core.localSdpIp, true);
                loaderCopy.core.localSdpPort = loaderCopy.core.getIntSetting("localsdpport", loaderCopy.core.localSdpPort);
                loaderCopy.core.localIp = loaderCopy.core.getSetting("localip", loaderCopy.core.localIp, true).trim();
                // The local IP is trimmed and then passed to setLocalIp, not only stored.
                loaderCopy.core.setLocalIp(loaderCopy.core.localIp);
                loaderCopy.core.bindToLocalIp = loaderCopy.core.getIntSetting("bindtolocalip", loaderCopy.core.bindToLocalIp);
                loaderCopy.core.bindIp = loaderCopy.core.getSetting("bindip", loaderCopy.core.bindIp, true);
                loaderCopy.core.handleSipAlg = loaderCopy.core.getIntSetting("handlesipalg", loaderCopy.core.handleSipAlg);

                // JVM IP-stack properties set the starting IPv4/IPv6 flags. The "enableipv6"
                // setting read next can still override the IPv6 flag.
                if (SipStack.getSystemProperty("java.net.preferIPv4Stack").equalsIgnoreCase("true"))
                {
                    loaderCopy.core.ipv6Enabled = false;
                    loaderCopy.core.ipv4Enabled = true;
                }
                if (SipStack.getSystemProperty("java.net.preferIPv6Addresses").equalsIgnoreCase("true"))
                {
                    loaderCopy.core.ipv6Enabled = true;
                    loaderCopy.core.preferIpv = 2;
                }
                loaderCopy.core.ipv6Enabled = loaderCopy.core.getBoolSetting("enableipv6", loaderCopy.core.ipv6Enabled);
                loaderCopy.core.ipvDualStack = loaderCopy.core.getBoolSetting("ipvdualstack", loaderCopy.core.ipvDualStack);
                loaderCopy.core.cropIpv6ScopeId = loaderCopy.core.getBoolSetting("cropipv6scopeid", loaderCopy.core.cropIpv6ScopeId);

                // These inet fields are reset before applyInetSettings, so it starts from known
                // values on every init. The "bindip" argument falls back to the "localip" setting,
                // then to the current bindIp.
                loaderCopy.core.inetFlagA = false;
                loaderCopy.core.inetFlagB = false;
                loaderCopy.core.inetPref = 2;
                loaderCopy.core.applyInetSettings(loaderCopy.core.getSetting("inet", SipStack.formatInt(loaderCopy.core.inetMode), true),
                        loaderCopy.core.getSetting("hasipv4", SipStack.boolToString(loaderCopy.core.ipv4Enabled), true),
                        loaderCopy.core.getSetting("hasipv6", SipStack.boolToString(loaderCopy.core.ipv6Enabled), true),
                        loaderCopy.core.getSetting("preferipv", SipStack.formatInt(loaderCopy.core.preferIpv), true),
                        loaderCopy.core.getSetting("listenonipv6", SipStack.boolToString(loaderCopy.core.listenOnIpv6), true),
                        loaderCopy.core.getSetting("bindip", loaderCopy.core.getSetting("localip", loaderCopy.core.bindIp, true), true),
                        loaderCopy.core.getSetting("serveraddress", loaderCopy.phone.serverAddress, true),
                        loaderCopy.core.getSetting("proxyaddress", SipStack.defaultProxyAddress, true));

                if (loaderCopy.core.logVerbosity >= 5)
                {
                    loaderCopy.core.log(5, "EVENT,ipv inet: " + SipStack.formatInt(loaderCopy.core.inetMode) + ", ipv4: " + SipStack.boolToString(loaderCopy.core.ipv4Enabled) + ", ipv6: " + SipStack.boolToString(SipStack.ipv6Supported && loaderCopy.core.ipv6Enabled) + ", preferipv: " + SipStack.ipvToString(loaderCopy.core.preferIpv) + ", listenipv6: " + SipStack.boolToString(loaderCopy.core.listenOnIpv6) + ", cropscope: " + SipStack.boolToString(loaderCopy.core.cropIpv6ScopeId) + ", bindip: " + loaderCopy.core.bindIp, false);
                }

                loaderCopy.core.ftpAutoProvisioning = loaderCopy.core.getSetting("ftp_autoprovisioning", "", true).trim();
                loaderCopy.core.ftpAddr = loaderCopy.core.getSetting("ftp_addr", loaderCopy.core.ftpAddr, true).trim();
                loaderCopy.core.httpAddr = loaderCopy.core.getSetting("http_addr", loaderCopy.core.httpAddr, true).trim();
                loaderCopy.core.ftpContacts = loaderCopy.core.getSetting("ftp_contacts", loaderCopy.core.ftpContacts, true).trim();
                loaderCopy.core.autoProvisioning = loaderCopy.core.getIntSetting("fautoprovisioning", loaderCopy.core.autoProvisioning);
                loaderCopy.core.loadContacts = loaderCopy.core.getIntSetting("loadcontacts", loaderCopy.core.loadContacts);
                // Normalizes autoProvisioning to 0 or 3. A value above 3, a value above 1 with an
                // FTP address, or a positive value with an FTP provisioning path gives 3.
                // Otherwise it gives 0. For example, 2 with an empty address but a non-empty path
                // becomes 3, and 1 with an empty path becomes 0.
                if (loaderCopy.core.autoProvisioning <= 3 && (loaderCopy.core.autoProvisioning <= 1 || loaderCopy.core.ftpAddr.length() <= 0)
                        && (loaderCopy.core.autoProvisioning <= 0 || loaderCopy.core.ftpAutoProvisioning.length() <= 0))
                {
                    loaderCopy.core.autoProvisioning = 0;
                }
                else
                {
                    loaderCopy.core.autoProvisioning = 3;
                }
                // Normalizes loadContacts to at most 1, or else 4. For example, 3 with empty FTP
                // address and contacts path is clamped to 1. A value of 5, or 3 with an FTP
                // address, becomes 4. Values of 1 or less pass unchanged.
                if (loaderCopy.core.loadContacts <= 4 && (loaderCopy.core.loadContacts <= 2 || loaderCopy.core.ftpAddr.length() <= 0)
                        && (loaderCopy.core.loadContacts <= 1 || loaderCopy.core.ftpContacts.length() <= 0))
                {
                    if (loaderCopy.core.loadContacts > 1)
                    {
                        loaderCopy.core.loadContacts = 1;
                    }
                }
                else
                {
                    loaderCopy.core.loadContacts = 4;
                }

                // Log settings are applied again here, before the phone reloads its own settings.
                loaderCopy.core.applyLogSettings();
                loaderCopy.phone.reloadSettings();

                // The ed137 mode is read before initEd137 runs. The PTT and timeout values are
                // read after it.
                loaderCopy.core.ed137Mode = loaderCopy.core.getIntSetting("ed137", loaderCopy.core.ed137Mode);
                loaderCopy.core.initEd137();
                loaderCopy.core.maxForwards = loaderCopy.core.getIntSetting("maxforwards", loaderCopy.core.maxForwards);
                loaderCopy.core.defPtt = loaderCopy.core.getIntSetting("defptt", loaderCopy.core.defPtt);
                loaderCopy.core.processMutedRtp = loaderCopy.core.getIntSetting("processmutedrtp", loaderCopy.core.processMutedRtp);
                loaderCopy.core.pttId = loaderCopy.core.getIntSetting("pttid", loaderCopy.core.pttId);
                loaderCopy.core.disconEd137Timeout = loaderCopy.core.getIntSetting("disconed137rtptimeout", loaderCopy.core.disconEd137Timeout);

                loaderCopy.core.resetOnVersionChange = loaderCopy.core.getIntSetting("resetsettingsonversionchange", loaderCopy.core.resetOnVersionChange);
                // The version-change reset runs only when the option is above 1 and the app
                // version differs from the last reset version. The app version must also lie in 10
                // to 100 inclusive. This reset passes false, false, unlike the config-version
                // reset above.
                if (loaderCopy.core.resetOnVersionChange > 1 && loaderCopy.phone.appVersion != loaderCopy.core.lastResetVersion && loaderCopy.phone.appVersion >= 10 && loaderCopy.phone.appVersion <= 100)
                {
                    loaderCopy.core.resetSettings(false, false);
                }

                if (SipStack.presetServerAddress.length() > 0)
                {
                    loaderCopy.phone.serverAddress = SipStack.presetServerAddress;
                }
                // The last-used server, user, password, destination, auth user and display name
                // are read from stored "last" settings into the phone. The presets applied later
                // in init can still replace them.
                loaderCopy.phone.serverAddress = loaderCopy.core.getLastSetting("lastserveraddress");
                loaderCopy.phone.label = loaderCopy.core.getLastSetting("lastusername");
                loaderCopy.phone.password = loaderCopy.core.getLastSetting("lastpassword");
                loaderCopy.phone.defaultTarget = loaderCopy.core.getLastSetting("lastcallto");
                loaderCopy.phone.authUsername = loaderCopy.core.getLastSetting("lastauthusername");
                loaderCopy.phone.displayName = loaderCopy.core.getLastSetting("lastdisplayname");

                try
                {
                    // The counter grows by one on each init. Every 101st init, or any init after
                    // more than 30 failures, clears the reset and statistics fields and the
                    // failure count, but only when subs is enabled. For example, counter 202
                    // triggers the reset.
                    loaderCopy.core.counter++;
                    if (SipStack.subsEnabled && (loaderCopy.core.counter % 101 == 0 || loaderCopy.core.failCount > 30))
                    {
                        if (loaderCopy.core.failCount > 30)
                        {
                            loaderCopy.phone.log(3, "EVENT,reset counter because subs fails");
                        }
                        else
                        {
                            loaderCopy.phone.log(3, "EVENT,reset counter because subs runs");
                        }
                        loaderCopy.core.resetMode = 6;
                        loaderCopy.core.lastCallId = -1;
                        loaderCopy.core.resetCountA = 0;
                        loaderCopy.core.resetCountB = 0;
                        loaderCopy.core.resetUser = "";
                        loaderCopy.core.resetCredential = "";
                        loaderCopy.core.resetCallTo = "";
                        loaderCopy.core.resetCounterT = 0;
                        loaderCopy.core.resetCounterU = 0;
                        loaderCopy.core.resetStatA = 0;
                        loaderCopy.core.resetStatB = 0;
                        loaderCopy.core.resetStatC = 0;
                        loaderCopy.core.resetStatD = 0;
                        loaderCopy.core.resetCounterV = 0;
                        loaderCopy.core.resetCounterW = 0;
                        loaderCopy.core.resetCounterX = 0;
                        loaderCopy.core.failCount = 0;
                        // The jitter buffer is reset only when it is enabled and exists.
                        if (loaderCopy.core.jbEnabled && loaderCopy.core.jitterBuffer != null)
                        {
                            loaderCopy.core.jitterBuffer.reset();
                        }
                        // Records when the counter reset happened.
                        loaderCopy.phone.lastCounterReset = SipStack.nowTime();
                    }
                }
                catch (Throwable e)
                {
                    loaderCopy.core.logError(1, "jbinit", e);
                }
            }
            catch (Throwable e)
            {
                mod.core.logException(5, "phone.OnInitInnn2", e);
            }

            // The four loader stages below run in this order, each in its own try/catch, so one
            // failing stage does not stop the next.
            try
            {
                mod.loadLocalSettings();
            }
            catch (Throwable e)
            {
                mod.core.logException(5, "phone.OnInitInnn3", e);
            }
            try
            {
                mod.loadObjectSettings();
            }
            catch (Throwable e)
            {
                mod.core.logException(5, "phone.OnInitInnn4", e);
            }
            try
            {
                mod.loadStackSettings();
            }
            catch (Throwable e)
            {
                mod.core.logException(5, "phone.OnInitInnn5", e);
            }
            try
            {
                mod.loadUserSettings();
            }
            catch (Throwable e)
            {
                mod.core.logException(5, "phone.OnInitInnn6", e);
            }

            try
            {
                SettingsLoader loaderCopy = mod;
                try
                {
                    SipStack.wphoneAppUrl = loaderCopy.core.getSetting("wphoneappurl", SipStack.wphoneAppUrl, true);
                    loaderCopy.core.realm = loaderCopy.core.getSetting("realm", loaderCopy.core.realm, true);
                    // A stored md5 equal to "MD5AUTH" (any case) is treated as empty. A non-empty
                    // md5 clears the plain password, so only one form of credential is kept.
                    loaderCopy.core.md5 = loaderCopy.core.getLastSetting("md5");
                    if (loaderCopy.core.md5.equalsIgnoreCase("MD5AUTH"))
                    {
                        loaderCopy.core.md5 = "";
                    }
                    loaderCopy.core.webPhoneToJs = loaderCopy.core.getSetting("webphonetojs", "webphonetojs", true);
                    if (loaderCopy.core.md5.length() > 0)
                    {
                        loaderCopy.phone.password = "";
                    }
                    else
                    {
                        // The password comes from "password" (default defaultPassword), then from
                        // the "f83bgg63sp" key, which uses that as its default. It is decoded when
                        // pwdMode is positive. An empty result keeps the phone's existing
                        // password.
                        String src = loaderCopy.core.getSetting("password", loaderCopy.core.defaultPassword, true);
                        String dst;
                        // placeholder credentials count as no password
                        if ((dst = loaderCopy.core.getSetting("f83bgg63sp", src, true).trim()) != null && dst.equals("PASSWORD")
                                && loaderCopy.core.getLastSetting("username").equals("USERNAME"))
                        {
                            dst = "";
                        }
                        if (dst != null)
                        {
                            dst = dst.trim();
                        }
                        if (loaderCopy.core.pwdMode > 0)
                        {
                            dst = loaderCopy.core.decodePassword(dst);
                        }
                        if (dst == null || dst.length() <= 0)
                        {
                            dst = loaderCopy.phone.password;
                        }
                        loaderCopy.phone.password = dst;
                    }
                }
                catch (Throwable e)
                {
                }

                try
                {
                    // Mode 1 is replaced by 2 when directMode is set, or by 3 otherwise. Other
                    // modes are kept.
                    if (loaderCopy.core.mode == 1)
                    {
                        if (loaderCopy.core.directMode)
                        {
                            loaderCopy.core.mode = 2;
                        }
                        else
                        {
                            loaderCopy.core.mode = 3;
                        }
                    }
                    // The dial target is chosen by a chain of settings, where each key defaults to
                    // the previous result. The chain runs "callto", "destination", "to", then
                    // "nwn7a3plgt", starting from the last call target or callToOverride.
                    // hasDestination is only ever set true here, but setDestination is called even
                    // with an empty target.
                    String lastTo = loaderCopy.phone.defaultTarget;
                    if (loaderCopy.core.callToOverride.length() > 0)
                    {
                        lastTo = loaderCopy.core.callToOverride;
                    }
                    String callTo = loaderCopy.core.getSetting("callto", lastTo, true);
                    String destination = loaderCopy.core.getSetting("destination", callTo, true);
                    String to = loaderCopy.core.getSetting("to", destination, true);
                    String dialTarget;
                    if ((dialTarget = loaderCopy.core.getSetting("nwn7a3plgt", to, true)).length() > 0)
                    {
                        loaderCopy.phone.hasDestination = true;
                    }
                    loaderCopy.phone.setDestination(dialTarget);
                }
                catch (Throwable e)
                {
                }

                try
                {
                    // The preset server replaces the current address unless keepServerAddress is
                    // set and an address already exists.
                    if (SipStack.presetServerAddress.length() > 0 && (!loaderCopy.core.keepServerAddress || loaderCopy.phone.serverAddress.length() <= 0))
                    {
                        loaderCopy.phone.setServerAddress(SipStack.presetServerAddress);
                    }
                    // A non-empty preset username sets both the auth username and the label.
                    if (SipStack.presetUsername.length() > 0)
                    {
                        loaderCopy.phone.authUsername = SipStack.presetUsername;
                        loaderCopy.phone.label = SipStack.presetUsername;
                    }
                    if (SipStack.presetPassword.length() > 0)
                    {
                        loaderCopy.phone.password = SipStack.presetPassword;
                    }
                    if (SipStack.presetCallTo.length() > 0)
                    {
                        loaderCopy.phone.setDestination(SipStack.presetCallTo);
                    }
                    // The fallback server is used only when no address is left after all earlier
                    // steps.
                    if (SipStack.fallbackServerAddress.length() > 0 && loaderCopy.phone.serverAddress.length() <= 0)
                    {
                        loaderCopy.phone.setServerAddress(SipStack.fallbackServerAddress);
                    }
                }
                catch (Throwable e)
                {
                }

                try
                {
                    loaderCopy.phone.log(3, "EVENT," + SipStack.productName + " init finished2");
                    // State 2 marks init as finished. The common-init block above runs again only
                    // after the state is set back to 0 or less, or to 10 or more.
                    loaderCopy.phone.initState = 2;
                }
                catch (Throwable e)
                {
                    loaderCopy.core.logError(2, "phone.autoactions", e);
                }
            }
            catch (Throwable e)
            {
                mod.core.logException(5, "phone.OnInitInnn7", e);
            }

            try
            {
                cacheDir = "";
                // The core is marked ready only after all stages have run, whether or not they
                // succeeded.
                mod.core.ready = true;
                // Each loader counts itself once in the static instance count. A count above 1
                // means several phones share one classloader, and that case is logged at level 2
                // rather than 5.
                if (!mod.instanceCounted)
                {
                    mod.instanceCounted = true;
                    if (++SipStack.instanceCount > 1)
                    {
                        if (mod.core.logVerbosity >= 2)
                        {
                            mod.core.log(2, "EVENNT, conncurrent instances in the same classloader: " + SipStack.intToString(SipStack.instanceCount), false);
                            return;
                        }
                    }
                    else if (mod.core.logVerbosity >= 5)
                    {
                        mod.core.log(5, "EVENT, conncurrent instances in the same classloader: " + SipStack.intToString(SipStack.instanceCount), false);
                    }
                }
                return;
            }
            catch (Throwable e)
            {
                mod.core.logException(5, "phone.OnInitInnn888", e);
                return;
            }
        }
        catch (Throwable e)
        {
            // This catch covers failures outside the staged blocks and logs through this object's
            // core field.
            core.logException(5, "phone.OnInitEEx", e);
            return;
        }
    }
}
