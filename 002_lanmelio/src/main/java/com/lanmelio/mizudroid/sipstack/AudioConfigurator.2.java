/*
 * Reads settings through config's getString, getInt, getBool and getNumber, and writes them into
 * SipEngine static fields, config fields and the SipAccount. Most reads pass the field's current
 * value as the default. loadConfig works in a fixed order: directories and logging, then platform
 * flags that pick the wp API ports, license and error codes, language, server addresses, IP stack
 * options and provisioning modes, and last the saved last-used account values. Four blocks catch
 * Throwable: three log through config.logError and let loading go on, and the maintenance-thread
 * check discards its failure.
 */
package com.lanmelio.mizudroid.sipstack;

/**
 * Both public fields must be assigned before loadConfig is called, because the method dereferences
 * account and config with no null check.
 */
public final class AudioConfigurator {

    public SipAccount account;
    public SipEngine config;

    public boolean ready = false;

    /**
     * Side effects include directory creation, JVM system properties, a server connect, a possible
     * ConfigWorker and a possible subscription reset, so each call does more than read values.
     */
    public final void loadConfig() {
        SipEngine.passPhrase = config.getString("passPhrase", SipEngine.passPhrase);

        String newPath;
        // The resolved and trimmed path replaces userDirectory and its copy only when it is
        // non-empty, so an empty setting keeps the previous directory.
        newPath = config.trimPath(config.resolvePath(config.getString("userdirectory", config.userDirectory)));
        if (newPath.length() > 0) {
            config.userDirectory = newPath;
            config.userDirectoryCopy = newPath;
        }
        // shortUserDirectory is taken even when empty, while the storage and log directories are
        // created only when their paths are non-empty.
        config.shortUserDirectory = config.trimPath(config.resolvePath(config.getString("shortuserdirectory", config.shortUserDirectory)));
        config.storageDir = config.trimPath(config.resolvePath(config.getString("storagedir", config.storageDir)));
        if (config.storageDir.length() > 0) {
            config.createDirectory(config.storageDir);
        }
        config.logPath = config.trimPath(config.resolvePath(config.getString("logpath", config.logPath)));
        if (config.logPath.length() > 0) {
            config.createDirectory(config.logPath);
        }
        try {
            SipEngine.canOpenLogView = config.getInt("canopenlogview", SipEngine.canOpenLogView);
            // logview is read after canopenlogview with the first result as default, so logview
            // wins when both are present.
            SipEngine.canOpenLogView = config.getInt("logview", SipEngine.canOpenLogView);
            SipEngine.maxLogLevel = config.getInt("maxloglevel", SipEngine.maxLogLevel);
            SipEngine.minLogLevel = config.getInt("minloglevel", SipEngine.minLogLevel);
            config.logLevel = config.getInt("loglevel", config.logLevel);
            SipEngine.useLoggerThread = config.getInt("useloggerthread", SipEngine.useLoggerThread);
            SipEngine.useToolkit = config.getInt("usetoolkit", SipEngine.useToolkit);
            // A requested value of 1 never stays 1: it becomes 2, or 0 when
            // SipEngine.toolkitBlocked is set; other values pass through unchanged.
            if (SipEngine.useToolkit == 1) {
                if (SipEngine.toolkitBlocked) {
                    SipEngine.useToolkit = 0;
                } else {
                    SipEngine.useToolkit = 2;
                }
            }
            config.logPolling = config.getInt("logpolling", config.logPolling);
            // Runs after the log settings above are read, and is called again after provisioning
            // further down.
            config.reloadSettings();
            SipEngine.extClockDiff = config.getNumber("extclockdiff", SipEngine.extClockDiff);
            SipEngine.fromExe = config.getBool("fromexe", SipEngine.fromExe);
            // Lowercased with the root locale and trimmed, so " Web " matches "web"; an empty
            // value leaves every platform flag as it was.
            String platform = config.getString("platform", "").toLowerCase(SipEngine.rootLocale).trim();
            if (platform.length() > 0) {
                SipEngine.platform = platform;
                if (platform.equals("web")) {
                    SipEngine.isWeb = true;
                    SipEngine.isDesktop = false;
                } else if (platform.equals("desktop")
                        || platform.equals("windesktop")
                        || platform.equals("winservice")
                        || platform.equals("winsdk")
                        || platform.equals("linmacservice")
                        || platform.equals("macservice")
                        || platform.equals("linservice")
                        || platform.equals("linwinservice")
                ) {
                    SipEngine.isWeb = false;
                    SipEngine.isDesktop = true;
                }
                // These checks only ever set the service flags to true, so flags left over from an
                // earlier call are not cleared here.
                if (platform.equals("winservice")) {
                    SipEngine.isService = true;
                }
                if (platform.equals("linmacservice")
                        || platform.equals("macservice")
                        || platform.equals("linservice")
                        || platform.equals("linwinservice")
                ) {
                    SipEngine.isService = true;
                    SipEngine.isLinMacService = true;
                }
                if (platform.equals("winsdk")) {
                    SipEngine.isService = true;
                    SipEngine.isWinSdk = true;
                }
            }
            // The branches are tried in order, so a lin/mac service takes precedence over winsdk,
            // winsdk over a plain service, and any service over desktop or web.
            if (SipEngine.isLinMacService) {
                SipEngine.isService = true;
                config.resetWpApiPort();
                account.log(5, "EVENT, wpapiconnectport set to i1 " + SipEngine.describePort(config.wpApiConnectPort));
            } else if (SipEngine.isWinSdk) {
                config.wpApiPortMain = 18622;
                config.wpApiPortBackup = 18622;
                config.wpApiConnectPort = 18621;
                account.log(5, "EVENT, wpapiconnectport set to na " + SipEngine.describePort(config.wpApiConnectPort));
                config.wpApiState = 0;
            } else if (SipEngine.isService) {
                config.wpApiPortMain = 18522;
                config.wpApiPortBackup = 18522;
                config.wpApiConnectPort = 18521;
                // The lin/mac branch can also be entered here when isService was already true
                // without isLinMacService having been set by the platform checks above.
                if (platform.equals("linmacservice")
                        || platform.equals("macservice")
                        || platform.equals("linservice")
                        || platform.equals("winlinservice")
                        || platform.equals("linwinservice")
                ) {
                    SipEngine.isLinMacService = true;
                    config.resetWpApiPort();
                    account.log(5, "EVENT, wpapiconnectport set to nba " + SipEngine.describePort(config.wpApiConnectPort));
                }  else {
                    account.log(5, "EVENT, wpapiconnectport set to nbb " + SipEngine.describePort(config.wpApiConnectPort));
                }
            } else if (SipEngine.isDesktop && (config.wpApiPortMain == 19422 || config.wpApiPortBackup == 0 || config.wpApiPortBackup == 19422)) {
                config.wpApiPortMain = 18422;
                config.wpApiPortBackup = 18422;
                config.wpApiConnectPort = 18421;
                account.log(5, "EVENT, wpapiconnectport set to o " + SipEngine.describePort(config.wpApiConnectPort));
            } else if (SipEngine.isWeb && config.wpApiPortMain == 18422) {
                config.wpApiPortMain = 19422;
                config.wpApiPortBackup = 0;
                config.wpApiConnectPort = 19421;
                account.log(5, "EVENT, wpapiconnectport set to p " + SipEngine.describePort(config.wpApiConnectPort));
            }
            config.encv2ProxyMode = config.getInt("encv2_proxymode", config.encv2ProxyMode);
            config.encv2TMode = config.getInt("encv2_tmode", config.encv2TMode);

            // Levels above 9 turn on JSSE and HttpURLConnection debug output, and levels above 7
            // set verboseNetDebug, so level 10 gets both.
            if (config.logLevel > 9) {
                SipEngine.setSysProperty("javax.net.debug", "all");
                SipEngine.setSysProperty("sun.net.www.protocol.http.HttpURLConnection.level", "ALL");
            }
            int lg = config.logLevel;
            if (lg > 7) {
                SipEngine.verboseNetDebug = true;
            }
            // File logging follows the level. For example, level 1 forces canLogToFile to 0 and
            // level 6 raises it to at least 1, while levels 2 to 4 leave it alone. The explicit
            // canlogtofile key read afterward still overrides both.
            if (lg < 2) {
                if (config.canLogToFile > 0) {
                    config.canLogToFile = 0;
                }
            } else if (lg > 4) {
                if (config.canLogToFile < 1) {
                    config.canLogToFile = 1;
                }
            }
            SipEngine.applyGeneratedKeys(config.getString("generatedhkeys", ""),0);
            config.canLogToFile = config.getInt("canlogtofile", config.canLogToFile);

            String licenseKey = config.getString("licensekey", "").trim();
            // licensekey serves as the default for rktypes, so an explicit rktypes setting wins
            // over it.
            String rkTypes = config.getString("rktypes", licenseKey).trim();
            if (rkTypes.length()>0 && !rkTypes.equals(config.rkTypes)) {
                config.rkTypes = rkTypes;
                if (config.licenseFlag == 0) {
                    if (rkTypes.length()>0 && "".contains("licensekey" + "=")) {
                        if (!rkTypes.equals(config.getLastSetting("hlcka"))
                                && !rkTypes.equals(config.getLastSetting("hlckf"))) {
                            config.licenseFlag = 1;
                        }
                    }
                }
            }

            SipEngine.licenseId = config.getString("licenseid", SipEngine.licenseId).trim();
            int adbtlc = config.getInt("adbtlc", 0);
            // Error codes are set only when no rkTypes value is held. For example, adbtlc 741
            // gives code 4, 914 gives 11 and any other positive value is used as is, while zero or
            // negative sets nothing.
            if (config.rkTypes.length()<1) {
                if (adbtlc==741) {
                    account.setErrorCode(4);
                } else if (adbtlc==914) {
                    account.setErrorCode(11);
                } else if (adbtlc>0) {
                    account.setErrorCode(adbtlc);
                }
            }

            // Stored whether or not an error code was set above.
            config.setAdbtlcCode(adbtlc);

            account.refreshRegistration();
        } catch (Throwable t) {
            config.logError(1, "phone.wp.logframe", t);
        }

        try {
            config.setLocale(config.getString("locale", ""));
            config.setLanguage(config.getString("language", ""));
            // With neither a positive language id nor a language name, the id is forced to -1.
            if (SipEngine.languageId < 1 && SipEngine.languageName.length() < 1) {
                SipEngine.languageId = -1;
            }
        } catch (Throwable t) {
            config.logError(2, "phone.lang", t);
        }

        try {
            // Only a warning; an existing maintenance thread is neither stopped nor replaced.
            if (account.maintThread != null) {
                account.log(3,"EVENT, (warn) maint thread is not null on init b");
            }
        } catch (Throwable ignored) {
        }

        config.autoCfgSave = config.getInt("autocfgsave", config.autoCfgSave);

        account.log(3, "EVENT," + SipEngine.appName + " init (from  " + account.errorLevel + " loglevel is " + SipEngine.describePort(config.logLevel) + ")");

        // The other address keys are consulted only while the address is still empty, and a
        // connect plus onServerChanged happens only when some key gives a non-empty address.
        String serverAddress = config.getString("serveraddress_orig", SipEngine.defaultServer);
        if (serverAddress.length()<1) serverAddress = config.getString("serveraddress_user", "");
        if (serverAddress.length()<1) serverAddress = config.getString("serveraddress", "");
        if (serverAddress.length()>0) {
            account.connectTo(serverAddress, 1);
            config.onServerChanged();
        }

        config.upperServer = config.getString("upperserveraddress", config.upperServer).toLowerCase(SipEngine.rootLocale).trim();
        // upperserver is read after upperserveraddress with it as default, so it wins when both
        // are present.
        config.upperServer = config.getString("upperserver", config.upperServer).toLowerCase(SipEngine.rootLocale).trim();

        SipEngine.upperServerDomain = config.getString("upperserverdomain", SipEngine.upperServerDomain).toLowerCase(SipEngine.rootLocale).trim();
        SipEngine.upperServerIp = config.getString("upperserverip", SipEngine.upperServerIp).toLowerCase(SipEngine.rootLocale).trim();
        SipEngine.upperProxy = config.getString("upperproxy", SipEngine.upperProxy).toLowerCase(SipEngine.rootLocale).trim();
        SipEngine.upperServerTransport = config.getInt("upperservertransport", SipEngine.upperServerTransport);
        // Fallback chain: upperServer takes the domain, or failing that the IP, and an empty
        // domain is then filled back from upperServer, so the two stay consistent when either is
        // given.
        if (config.upperServer.length() < 1 && SipEngine.upperServerDomain.length() > 0) {
            config.upperServer = SipEngine.upperServerDomain;
        }
        if (config.upperServer.length() < 1 && SipEngine.upperServerIp.length() > 0) {
            config.upperServer = SipEngine.upperServerIp;
        }
        if (SipEngine.upperServerDomain.length() < 1 && config.upperServer.length() > 0) {
            SipEngine.upperServerDomain = config.upperServer;
        }
        if (config.debugLevel >= 5) config.logLine(5, "EVENT, upper server set0 to " + config.upperServer + " / " + SipEngine.upperServerDomain + " / " + SipEngine.upperProxy);

        config.localIpFav = config.getString("fawlocalip", config.localIpFav).trim();
        // favlocalip is read after fawlocalip with that result as default, so favlocalip wins when
        // both are set.
        config.localIpFav = config.getString("favlocalip", config.localIpFav).trim();

        config.localSdpIp = config.getString("localsdpip", config.localSdpIp);
        config.localSdpPort = config.getInt("localsdpport", config.localSdpPort);

        config.localIp = config.getString("localip", config.localIp).trim();
        // The trimmed value is applied at once, before the bind and IP-stack options are read.
        config.applyLocalIp(config.localIp);

        config.bindToLocalIp = config.getInt("bindtolocalip", config.bindToLocalIp);
        config.bindIp = config.getString("bindip", config.bindIp);

        config.handleSipAlg = config.getInt("handlesipalg", config.handleSipAlg);

        // JVM properties set IP preferences first, so config keys read after them can still
        // override those preferences.
        String inet = "java.net.preferIPv4Stack";
        String sysprop = SipEngine.getSystemProp(inet);
        if (sysprop.equalsIgnoreCase("true")) {
            config.enableIpv6 = false;
            config.hasIpv4 = true;
        }
        inet = "java.net.preferIPv6Addresses";
        sysprop = SipEngine.getSystemProp(inet);
        if (sysprop.equalsIgnoreCase("true")) {
            config.enableIpv6 = true;
            config.preferIpv = 2;
        }
        config.inet = config.getInt("inet", config.inet);
        config.enableIpv6 = config.getBool("enableipv6", config.enableIpv6);
        // hasipv6 overrides enableipv6 because it is read second with the first result as default.
        config.enableIpv6 = config.getBool("hasipv6", config.enableIpv6);
        config.hasIpv4 = config.getBool("hasipv4", config.hasIpv4);
        config.preferIpv = config.getInt("preferipv", config.preferIpv);
        config.listenOnIpv6 = config.getBool("listenonipv6", config.listenOnIpv6);
        config.ipvDualStack = config.getBool("ipvdualstack", config.ipvDualStack);
        config.cropIpv6ScopeId = config.getBool("cropipv6scopeid", config.cropIpv6ScopeId);
        // The pending flags are cleared and ipStackMode is fixed at 2 before connectionMode gets
        // the raw string settings along with the server and proxy defaults.
        config.ipv4Pending = false;
        config.ipv6Pending = false;
        config.ipStackMode = 2;
        config.connectionMode(config.getString("inet", SipEngine.inetName(config.inet)), config.getString("hasipv4", ""), config.getString("hasipv6", ""), config.getString("preferipv", ""), config.getString("listenonipv6", ""), config.getString("bindip", ""), config.getString("serveraddress", account.getDefaultServer()), config.getString("proxyaddress", SipEngine.defaultProxy));
        if (config.debugLevel >= 5) config.logLine(5, "EVENT,ipv inet: " + config.inet + ", ipv4: " + SipEngine.boolToString(config.hasIpv4) + ", ipv6: " + SipEngine.boolToString(config.enableIpv6)
                + ", preferipv: " + SipEngine.preferIpvName(config.preferIpv)
                + ", listenipv6: " + SipEngine.boolToString(config.listenOnIpv6)
                + ", cropscope: " + SipEngine.boolToString(config.cropIpv6ScopeId)
                + ", bindip: " + config.bindIp
        );

        if (!config.configLoaded) {
            // Created only while config.configLoaded is false; the instance is not kept here.
            new ConfigWorker(config, 9);
        }

        config.ftpAutoProvisioning = config.getString("ftp_autoprovisioning", "").trim();
        config.ftpAddr = config.getString("ftp_addr", config.ftpAddr).trim();
        config.httpAddr = config.getString("http_addr", config.httpAddr).trim();
        config.ftpContacts = config.getString("ftp_contacts", config.ftpContacts).trim();
        config.autoProvisioning = config.getInt("fautoprovisioning", config.autoProvisioning);
        config.contactsMode = config.getInt("loadcontacts", config.contactsMode);

        // The value is normalized to 3 or 0. For example, 2 with ftp_addr set gives 3, 1 with only
        // ftp_addr gives 0, and 1 with ftp_autoprovisioning set gives 3, since && binds tighter
        // than ||.
        if (config.autoProvisioning > 3 || (config.autoProvisioning > 1 && config.ftpAddr.length()>0) || config.autoProvisioning>0 && config.ftpAutoProvisioning.length()>0) {
            config.autoProvisioning = 3;
        } else {
            config.autoProvisioning = 0;
        }
        // The value becomes 4 or is capped at 1. For example, 3 with ftp_addr gives 4, 2 with
        // ftp_contacts gives 4, and 3 with neither gives 1, while 0 and 1 stay as they are.
        if (config.contactsMode > 4 || (config.contactsMode > 2 && config.ftpAddr.length() > 0) || (config.contactsMode > 1 && config.ftpContacts.length() > 0)) {
            config.contactsMode = 4;
        } else {
            if (config.contactsMode>1) config.contactsMode = 1;
        }

        config.reloadSettings();

        config.ed137 = config.getInt("ed137", config.ed137);

        // Runs after ed137 is read and before the PTT and ED-137 timing values below.
        config.reloadServer();

        config.maxForwards = config.getInt("maxforwards", config.maxForwards);
        config.defPtt = config.getInt("defptt", config.defPtt);
        config.processMutedRtp = config.getInt("processmutedrtp", config.processMutedRtp);
        config.pttId = config.getInt("pttid", config.pttId);
        config.disconEd137RtpTimeout = config.getInt("disconed137rtptimeout", config.disconEd137RtpTimeout);

        // A server address held in SipEngine.configServerAddress replaces the account's address;
        // otherwise an empty address falls back to the last saved one.
        if (SipEngine.configServerAddress.length() > 0) {
            account.serverAddress = SipEngine.configServerAddress;
        }

        if (account.serverAddress.length() < 1) {
            account.serverAddress = config.getLastSetting("lastserveraddress");
        }

        // With restrictLast on, a user name or auth name already present stops both names and the
        // display name from being loaded from saved values. Password and callTo ignore
        // restrictLast and load whenever they are empty.
        final boolean userNameHasValue = account.userName.length() >= 1 || account.authUserName.length() >= 1;
        final boolean userNameLoadable = account.userName.length() < 1
                && (!config.restrictLast || !userNameHasValue);
        final boolean authUserNameLoadable = account.authUserName.length() < 1
                && (!config.restrictLast || !userNameHasValue);

        if (userNameLoadable) {
            account.userName = config.getLastSetting("lastusername");
        }
        if (authUserNameLoadable) {
            account.authUserName = config.getLastSetting("lastauthusername");
        }

        if (account.password.length() < 1) {
            account.password = config.getLastSetting("lastpassword");
        }

        if (account.callTo.length() < 1) {
            account.callTo = config.getLastSetting("lastcallto");
        }

        if (account.displayName.length() < 1 && (!config.restrictLast || !userNameHasValue)) {
            account.displayName = config.getLastSetting("lastdisplayname");
        }

        try {
            // Counts every call. With resets enabled, the subscription state is wiped on calls
            // 101, 202 and so on, or whenever more than 30 subscription failures have built up.
            config.requestCount++;
            if (SipEngine.subsResetEnabled && ((config.requestCount%(101)==0) || ((config.subsFailCount > 30)))) {
                if (config.subsFailCount > 30) {
                    account.log(3, "EVENT,reset counter because subs fails");
                } else {
                    account.log(3, "EVENT,reset counter because subs runs");
                }
                config.subsState = 6;
                config.subsIndex = -1;
                config.subsCount = 0;
                config.subsTimer = 0;
                config.subsTag = "";
                config.subsHost = "";
                config.subsUser = "";
                config.subsRetry = 0;
                config.subsBackoff = 0;
                config.subsOk = 0;
                config.subsErr = 0;
                config.subsTimeout = 0;
                config.subsOther = 0;
                config.subsSent = 0;
                config.subsRecv = 0;
                config.subsSub = 0;
                config.subsFailCount = 0;
                if (config.tunnelEnabled) {
                    // The tunnel is read once into a local, so the null check and the close act on
                    // the same object.
                    TunnelThread tunnelCopy = config.tunnel;
                    if (tunnelCopy != null) tunnelCopy.close();
                }

                // A new session token is issued only as part of this reset.
                account.sessionToken = SipEngine.newSessionToken();
            }
        } catch (Throwable t) {
            config.logError(1,"jbinit", t);
        }

    }
}
