/*
 * Reads stored settings through the config object and applies them to static SipEngine state, to
 * config's own fields and to the account's tunnel fields, all in one call to applyConfig. The work
 * runs in five stages: tunneling and encryption, then transport version and speeds, then custom
 * SIP and SDP values, then a long list of scalar options with file-transfer URLs and indexed
 * extern API entries, and finally switching debug off. Each stage has its own try block whose
 * Throwable is swallowed, so a throw keeps the writes already made and the later stages still run.
 * Both config and account must be set before the call.
 */
package com.lanmelio.mizudroid.sipstack;

@SuppressWarnings("unused")
public final class AudioConfigurator {

    /**
     * Source of every stored value read here, and also the target of many results such as
     * tunnelCalls, tunnelRouteMirror, the SIPREC values and the extern API entries.
     */
    public SipEngine config;
    /**
     * Read for its resolved host, route and realm, and has its tunnel fields cleared and refilled
     * by the tunneling branches.
     */
    public SipAccount account;

    public boolean ready = false;

    /**
     * Where several keys feed one field, the key read later wins, because each read passes the
     * value so far as its fallback.
     */
    public final void applyConfig() {
        try {
                // Builds only the fallback for the "cfgusetunneling" key. A nonzero mode becomes 0
                // when tunnelCalls is above 102 and tunneling is not upgraded; otherwise any mode
                // of 2 or more is capped at 2. For example, mode 3 with tunnelCalls 50 gives 2.
                int cfgusetunneling = SipEngine.tunnelingMode;
                if (cfgusetunneling != 0 && (config.tunnelCalls > 102 && !SipEngine.isTunnelingUpgraded())) {
                    cfgusetunneling = 0;
                } else if (SipEngine.tunnelingMode >= 2) {
                    cfgusetunneling = 2;
                }

            //encrypted|useencryption|use_encryption|encrypt
            if (config.encryptionMode==1)
            {
                // Mode 1 takes encryption from settings. The four keys are tried in order and the
                // first non-empty value wins. That value is lowercased with SipEngine.locale,
                // trimmed and passed to getBool, with the current useEncryption as the fallback.
                // Modes 0 and 2 force encryption off and on; any other mode leaves it unchanged.
                String s = config.getString("encrypt", "");
                if (s.length() < 1) {
                    s = config.getString("encrypted", "");
                }
                if (s.length() < 1) {
                    s = config.getString("useencryption", "");
                }
                if (s.length() < 1) {
                    s = config.getString("use_encryption", "");
                }
                SipEngine.useEncryption = config.getBool(s.toLowerCase(SipEngine.locale).trim(), SipEngine.useEncryption);
            } else if (config.encryptionMode==0){
                SipEngine.useEncryption = false;
            } else if (config.encryptionMode==2){
                SipEngine.useEncryption = true;
            }

            // With encryption on, no route host known and a tunnel stage below 5, the stage
            // restarts at 0.
            if ( SipEngine.useEncryption && (SipEngine.tunnelRouteHost.length() < 1 && SipEngine.tunnelStage < 5) )
            {
                SipEngine.tunnelStage = 0;
            }

            // Reloaded before the limit checks below, so they use the stored tunneled-call count.
            config.tunnelCalls = config.getInt("currtunneledcall", config.tunnelCalls);

            //tunneling
            SipEngine.tunnelingMode = config.getInt("cfgusetunneling", cfgusetunneling);
            // "usetunneling" is read after "cfgusetunneling" and overrides it when present.
            SipEngine.allowSwitchToTunnel= config.getInt("allowswitchtotunnel",  SipEngine.allowSwitchToTunnel);
            SipEngine.tunnelingMode = config.getInt("usetunneling", SipEngine.tunnelingMode);

            // The first-run timestamp is written only while the key is empty, so it is never
            // replaced once set.
            if (config.getString("firstdt", "").length() < 1) {
                config.putString("firstdt", SipEngine.currentTimestamp());
            }

            // Mode 1 with no route host is kept only if sdkVersion is 21, encryption is on and
            // tunnelAddress is set. Otherwise it is switched off when the account resolves no
            // host, or when it resolves one but has neither a route nor a realm.
            if (  SipEngine.tunnelingMode == 1 && (SipEngine.sdkVersion != 21 || (!SipEngine.useEncryption || config.tunnelAddress.length() < 1)) &&  SipEngine.tunnelRouteHost.length() < 1 )
            {
                if ( account.resolveHost().length() >= 1)
                {
                    if (account.getRoute().length() < 1 && account.getRealm().length() < 1)
                    {
                        account.log(5, "EVENT,disable tunneling 1");
                        SipEngine.tunnelingMode = 0;
                    }
                }
                else
                {
                    account.log(5, "EVENT,disable tunneling 1");
                    SipEngine.tunnelingMode = 0;
                }
            }

            int currentMode = SipEngine.tunnelingMode;
            // A second limit applies here: at 100 or more tunneled calls without an upgrade, any
            // positive mode is switched off, the user sees a warning and a log line is written.
            if (currentMode > 0 && (config.tunnelCalls >= 100 && !SipEngine.isTunnelingUpgraded() ))
            {
                account.log(5, "EVENT,disable tunneling 2");

                SipEngine.tunnelingMode = 0;

                String msg = "You must upgrade to SoftphonePro ($39) if you wish to continue using the tunneling service (the Examplecorp tunneling service was already used for " + SipEngine.formatCount(config.tunnelCalls) + " calls)";

                config.showWarning(msg);

                account.log(0, "WARNING,tunneling call limit reached. Upgrade to Pro needed.");
            }

            // Mode 2 or more turns both flags on. Any lower mode turns both off, which replaces
            // the encryption value read above unless a mode-1 branch below sets it again.
            if ((SipEngine.tunnelingMode >= 2))
            {
                account.log(4, "EVENT,tunneling set to 1aaa");
                SipEngine.tunnelEnabled = true;
                SipEngine.useEncryption = true;
            }
            else
            {
                SipEngine.tunnelEnabled = false;
                SipEngine.useEncryption = false;
            }

            // This mode-1 case needs a known route host, no account proxy host, no route
            // destination and tunnelFlag other than 1. It only sets the flags and leaves the
            // account fields as they are.
            if (SipEngine.tunnelingMode == 1 && SipEngine.tunnelRouteHost.length() > 0 && account.proxyHost.length() < 1 && SipEngine.tunnelRouteDest.length() < 1 && config.tunnelFlag != 1)
            {
                account.log(4, "EVENT,tunneling set to 1a");
                SipEngine.tunnelEnabled = true;
                SipEngine.useEncryption = true;
            }
            else if (SipEngine.tunnelingMode == 1 && (account.proxyHost.length() < 1 && SipEngine.tunnelRouteDest.length() > 0 && config.tunnelFlag != 1 && account.resolveHost().length() > 0 && config.tunnelRouteKey.equals(config.normalizeHost(account.resolveHost())) && config.isRouteValid(config.resolveAddress(config.normalizeHost(account.resolveHost())))))
            {
                // This mode-1 case needs a route destination, and config.tunnelRouteKey must equal
                // the account's normalized resolved host, whose resolved address must also pass
                // isRouteValid. Every tunnel field is blanked first so nothing from an earlier
                // setup survives the refill below.
                account.log(4, "EVENT,tunneling set to 1a");
                account.tunnelHost = "";
                account.tunnelRealm = "";
                account.tunnelPort = 0;
                account.tunnelUser = "";
                account.proxyHost = "";
                account.tunnelAuthName = "";
                account.tunnelProtocol = 0;
                account.tunnelGateway = "";
                account.tunnelRoute = "";
                account.tunnelFlags = 0;
                account.tunnelProxy = "";
                account.tunnelRegistrar = "";
                account.tunnelExpires = 0;
                SipEngine.tunnelEnabled = true;
                SipEngine.useEncryption = true;
                // The resolved host becomes the global route host and is copied into
                // config.tunnelRouteMirror. In this branch the gateway is the resolved host.
                SipEngine.tunnelRouteHost = account.resolveHost();
                account.tunnelDest = SipEngine.tunnelRouteDest;
                account.tunnelGateway = account.resolveHost();
                config.tunnelRouteMirror = SipEngine.tunnelRouteHost;
                // The route is the resolved address of the normalized destination, and tunnelFlags
                // takes the port that getRoutePort reports for that destination.
                account.tunnelRoute = config.resolveAddress(config.normalizeHost(SipEngine.tunnelRouteDest));
                account.tunnelFlags = config.getRoutePort(SipEngine.tunnelRouteDest);
                account.tunnelExpires = -1;
                account.tunnelRegistrar = "";
            }
            else if (SipEngine.tunnelingMode == 1)
            {
                // Any other mode-1 case is only logged, so both flags stay off from the step
                // above.
                account.log(4, "EVENT,tunneling set to 1b");
            }

            // Mode above 1 sets the flags again, just as the branch after the limit check did.
            if (SipEngine.tunnelingMode > 1)
            {
                account.log(4, "EVENT,tunneling set to 2");
                SipEngine.tunnelEnabled = true;
                SipEngine.useEncryption = true;

                // Runs only while tunnelRouteMirror is empty, so once it is set, later calls skip
                // this rebuild.
                if ( SipEngine.tunnelRouteDest.length() > 0 && account.resolveHost().length() > 0 && config.tunnelRouteMirror.length() < 1)
                {
                    account.log(4, "EVENT,tunneling set to 2b " + SipEngine.tunnelRouteDest);
                    account.tunnelHost = "";
                    account.tunnelRealm = "";
                    account.tunnelPort = 0;
                    account.tunnelUser = "";
                    account.proxyHost = "";
                    account.tunnelAuthName = "";
                    account.tunnelProtocol = 0;
                    account.tunnelGateway = "";
                    account.tunnelRoute = "";
                    account.tunnelFlags = 0;
                    account.tunnelProxy = "";
                    account.tunnelRegistrar = "";
                    account.tunnelExpires = 0;

                    config.tunnelRouteMirror = account.resolveHost();
                    SipEngine.tunnelRouteHost = config.tunnelRouteMirror;
                    account.tunnelDest = SipEngine.tunnelRouteDest;
                    // Unlike the mode-1 branch, the gateway here is the route destination, and the
                    // resolved host goes into tunnelHost.
                    account.tunnelGateway = SipEngine.tunnelRouteDest;
                    account.tunnelHost = account.resolveHost();
                    account.tunnelRoute = config.resolveAddress(config.normalizeHost(SipEngine.tunnelRouteDest));
                    account.tunnelFlags = config.getRoutePort(SipEngine.tunnelRouteDest);
                    // The global route host is cleared again, so after this branch only the mirror
                    // keeps the host.
                    SipEngine.tunnelRouteHost = "";
                }
            }
        } catch (Throwable ignored) {
        }

            try {

            // If the resolved host contains the marker, a tunnelVersion below 3 is raised to 7,
            // the connection state is set to 2 and minVersion is raised to at least 40. Otherwise
            // a version of 7 is put back to savedVersion when that is 0 or more. For example,
            // version 1 becomes 7, and later, without the marker and with savedVersion 4, it
            // becomes 4.
            if (account.resolveHost().indexOf(config.tunnelHostMarker)>=0) {

                if (SipEngine.debugMode) {
                    int d=0;
                }

                if (SipEngine.tunnelVersion<3) SipEngine.tunnelVersion=7;
                SipEngine.connectionState = 2;
                if (SipEngine.minVersion<40) SipEngine.minVersion=40;
                if (config.logVerbosity>=5) config.log(5, "EVENT,set iswsptrt3 to " + SipEngine.formatCount(SipEngine.tunnelVersion));
            } else {
                if (SipEngine.tunnelVersion==7 && SipEngine.savedVersion>=0) {
                    SipEngine.tunnelVersion = SipEngine.savedVersion;
                    if (config.logVerbosity>=5) config.log(5, "EVENT,set iswsptrt4 to " + SipEngine.formatCount(SipEngine.tunnelVersion));
                }
            }

            // Connection types 3 to 5 set encryptionMode to 2, so the next applyConfig forces
            // encryption on. They also restart the tunnel stage and the retry count. Otherwise the
            // same reset happens when encryption is on without a route host.
            if (config.getConnectionType() == 3 || config.getConnectionType() == 4 || config.getConnectionType()== 5)
            {
                config.encryptionMode = 2;
                SipEngine.tunnelStage = 0;
                config.retryCount = 0;
            }
            else if ( SipEngine.useEncryption && SipEngine.tunnelRouteHost.length() < 1 )
            {
                config.retryCount = 0;
                SipEngine.tunnelStage = 0;
            }

            // The "cfg" key is read second, so it overrides the plain key when both exist; CPU
            // speed works the same way.
            config.networkSpeed = config.getInt("networkspeed", config.networkSpeed);
            config.networkSpeed = config.getInt("cfgnetworkspeed", config.networkSpeed);

            config.cpuSpeed = config.getInt("cpuspeed", config.cpuSpeed);
            config.cpuSpeed = config.getInt("cfgcpuspeed", config.cpuSpeed);

            config.qosEnabled = config.getInt("setqos", config.qosEnabled);

            } catch (Throwable ignored) {
            }


        // Third stage: custom SIP and SDP values. A failure here does not stop the option loading
        // in the stage after it.
        try {
            //custom

            config.sipUui = config.getString("sip_uui", config.sipUui);
            config.keepOldValues = config.getInt("keepoldcustomvalues", config.keepOldValues);
            config.lineSeparator = config.getString("lineseparator", config.lineSeparator);

            // Each non-empty trimmed value is appended to the existing header string through
            // appendHeader, with false for the SIP header and true for both SDP fields. Empty
            // values leave the field unchanged.
            String tmp2 = config.getString("customsipheader", "").trim();
            if(tmp2.length()>0) config.customSipHeaders = config.appendHeader(config.customSipHeaders, tmp2, false);
            tmp2 = config.getString("customsdpfield", "").trim();
            if(tmp2.length()>0) config.customSdpField = config.appendHeader(config.customSdpField, tmp2, true);
            tmp2 = config.getString("customsdpmediafield", "").trim();
            if(tmp2.length()>0) config.customSdpMediaField = config.appendHeader(config.customSdpMediaField, tmp2, true);

            } catch (Throwable ignored) {
            }


        try {

            // Parsed only when non-empty; otherwise the earlier extraRtpHeader is kept.
            String sRtpHdr = config.getRawString("rtpextraheader"); //FS RTP extra header gonderimi icin config dosyasindan alinan SIP header bilgisi
            if (sRtpHdr.length() > 0) {
                config.extraRtpHeader = config.parseHeaders(sRtpHdr);
            }

            config.rtpExtraHeaderProfile = config.getInt("rtpextraheader_profile", config.rtpExtraHeaderProfile);
            config.rtpExtraHeaderNotify = config.getInt("rtpextraheadernotify", config.rtpExtraHeaderNotify);

            config.apiKey = config.getString("apikey", config.apiKey).trim();
            config.serverApiKey = config.getString("serverapikey", config.serverApiKey).trim();
            config.serverApiUrl = config.getString("serverapiurl", config.serverApiUrl).trim();

            config.archive = config.getString("archive", config.archive).trim();
            // Of the three salt keys present, the last read wins, so "apiv2md5salt" has the
            // highest priority.
            SipEngine.saltValue = config.getString("serversalt", SipEngine.saltValue);
            SipEngine.saltValue = config.getString("serverapisalt", SipEngine.saltValue);
            SipEngine.saltValue = config.getString("apiv2md5salt", SipEngine.saltValue);
            // The fallback here is an empty string rather than the old value, so a missing key
            // clears the address. The same holds for continuousCallTo and both STUN servers below.
            SipEngine.httpServerAddress = config.getString("httpserveraddress", "").trim();
            config.bargeInHeader = config.getString("bargeinheader", config.bargeInHeader).trim();

            config.siprecSrc = config.getInt("siprec_src", config.siprecSrc);
            config.siprecSrsUri = config.getString("siprec_srs_uri", config.siprecSrsUri);
            config.siprecSrcStart = config.getInt("siprec_src_start", config.siprecSrcStart);
            config.siprecSrs = config.getInt("siprec_srs", config.siprecSrs);
            config.siprecSrsHide = config.getInt("siprec_srs_hide", config.siprecSrsHide);

            // SIPREC values above 1 need minVersion of at least 40, plus either siprecCheckLevel
            // of at least 1 or minVersion of at least 50. Otherwise the values are capped at 1 and
            // a warning is issued. For example, minVersion 45, check level 0 and siprecSrc 2 give
            // siprecSrc 1. minVersion may have been raised to 40 in the stage above.
            int v1=config.siprecSrc, v2=config.siprecSrs;
            if (v1>1 || v2>1) {
                boolean supported=(SipEngine.minVersion >= 40 && (SipEngine.siprecCheckLevel>=1 || SipEngine.minVersion >= 50));
                if (!supported) {
                    if (v1>1) config.siprecSrc=1;
                    if (v2>1) config.siprecSrs=1;
                    config.warn("WARNING, SIPREC "+config.siprecId);
                }
            }

            config.wpNotificationPrefix = config.getString("wpnotificationprefix", config.wpNotificationPrefix).trim();
            config.continuousCallTo = config.getString("continouscallto", "").trim();
            SipEngine.stunServer = config.getString("stunserver", "").trim();
            SipEngine.stunServer2 = config.getString("stunserver2", "").trim();
            SipEngine.remoteHttpPort = config.getInt("remotehttpport", SipEngine.remoteHttpPort);
            SipEngine.remoteTunnelTlsPort = config.getInt("remotetunneltlsport", SipEngine.remoteTunnelTlsPort);
            config.tos = config.getInt("udptos", config.tos);
            // "mediatos" overrides "udptos" because it is read second.
            config.tos = config.getInt("mediatos", config.tos);
            config.sigTos = config.getInt("sigtos", config.sigTos);
            config.aecFastManual = config.getInt("doaec_fast_manual", config.aecFastManual);
            // "aec_fast_manual" overrides "doaec_fast_manual" when both are set.
            config.aecFastManual = config.getInt("aec_fast_manual", config.aecFastManual);
            config.sendReinviteOnNoAudio = config.getInt("sendreinviteonnoaudio", config.sendReinviteOnNoAudio);
            config.stunNotOkCount = config.getInt("stunisnotokcount", config.stunNotOkCount);
            config.stunNotOkCount2 = config.getInt("stunisnotokcount2", config.stunNotOkCount2);
            config.stunNotOkCount3 = config.getInt("stunisnotokcount3", config.stunNotOkCount3);
            config.vibrate = config.getInt("vibrate", config.vibrate);
            config.vibrateOnCall = config.getInt("vibrateoncall", config.vibrateOnCall);
            config.allCallCount = config.getInt("allcallcount", config.allCallCount);
            config.allSuccCallCount = config.getInt("allsucccallcount", config.allSuccCallCount);
            config.lastCodecUsed = config.getInt("lastcodecused", config.lastCodecUsed);
            config.audioDeviceHash = config.getInt("audiodevicehash", config.audioDeviceHash);
            config.audioDeviceHash2 = config.getInt("audiodevicehash2", config.audioDeviceHash2);
            config.statJitterStart = config.getInt("stat_jitter_start", config.statJitterStart);
            config.statJitterAll = config.getInt("stat_jitter_all", config.statJitterAll);
            config.exitMethod = config.getInt("exitmethod", config.exitMethod);
            SipEngine.fastExit = config.getInt("fastexit", SipEngine.fastExit);
            SipEngine.systemExit = config.getInt("systemexit", SipEngine.systemExit);
            config.exitUrl = config.getString("exiturl", config.exitUrl).trim();
            SipEngine.knownDomain = config.getString("knowndomain", SipEngine.knownDomain).trim();
            SipEngine.knownIp = config.getString("knownip", SipEngine.knownIp).trim();
            config.skipAudioDevFail = config.getFlag("skipaudiodevfail", config.skipAudioDevFail);
            config.remoteTcpTunnelingRPort = config.getInt("remotetcptunnelingrport", config.remoteTcpTunnelingRPort);


            SipEngine.fileTransferUrl = config.getString("filetransferurl", SipEngine.fileTransferUrl);
            SipEngine.fileTransferWeb = config.getString("filetransfer_web", SipEngine.fileTransferWeb);
            // When only one of the two file-transfer URLs is set, it is copied into the other.
            if (SipEngine.fileTransferUrl.length() > 0 && SipEngine.fileTransferWeb.length() < 1)
            {
                SipEngine.fileTransferWeb = SipEngine.fileTransferUrl;
            }
            else if (SipEngine.fileTransferWeb.length() > 0 && SipEngine.fileTransferUrl.length() < 1)
            {
                SipEngine.fileTransferUrl = SipEngine.fileTransferWeb;
            }
            // A trailing slash is added unless the web URL already ends in '/' or '\', so "files"
            // becomes "files/".
            if (SipEngine.fileTransferWeb.length() > 0 && (SipEngine.fileTransferWeb.charAt(SipEngine.fileTransferWeb.length()-1)!='/' && SipEngine.fileTransferWeb.charAt(SipEngine.fileTransferWeb.length()-1)!='\\'))
            {
                SipEngine.fileTransferWeb+="/";
            }

            SipEngine.fileTransferFtp = config.getString("filetransfer_ftp", SipEngine.fileTransferFtp);
            SipEngine.profilePicFtp = config.getString("profilepic_ftp", SipEngine.profilePicFtp);
            SipEngine.profilePicDownloadUrl = config.getString("profilepic_download_url", SipEngine.profilePicDownloadUrl);
            SipEngine.contactExportFtp = config.getString("contactexport_ftp", SipEngine.contactExportFtp);

            SipEngine.webphoneForVideoUrl = config.getString("webphoneforvideo_url", SipEngine.webphoneForVideoUrl);


            //externapi
            int nApEmpty=0;

            String last_extapi = "";
            SipEngine.ExternApiEntry ap;
            // Index -1 reads the keys with no suffix; indexes 0 to 99 add indexSuffix(i) to the
            // "externapi" prefix.
            for (int i=-1;i<100;i++)
            {
                String is = "";
                if (i>=0) is = SipEngine.indexSuffix(i);

                String apc_url = "externapi"+is+"_url";
                String apc_data = "externapi"+is+"_data";
                String apc_event = "externapi"+is+"_event";
                String apc_filter = "externapi"+is+"_filter";
                String apc_line = "externapi"+is+"_line";
                String apc_dir = "externapi"+is+"_dir";
                String url = config.getString(apc_url, "");
                String data = config.getString(apc_data, "");
                String evt = config.getString(apc_event, "");
                String filt = config.getString(apc_filter, "");
                // Line and direction default to -9 when missing, and that value also goes into the
                // comparison string.
                int line = config.getInt(apc_line, -9);
                int dir = config.getInt(apc_dir, -9);
                // The literal text "null", in any case, is treated as an empty value.
                if (url.equalsIgnoreCase("null")) url = "";
                if (data.equalsIgnoreCase("null")) data = "";
                if (evt.equalsIgnoreCase("null")) evt = "";
                if (filt.equalsIgnoreCase("null")) filt = "";


                // an entry identical to the last stored one is treated as empty
                String band=url+"_"+data+"_"+evt+"_"+filt+"_"+SipEngine.indexSuffix(line)+"_"+SipEngine.indexSuffix(dir);
                if (band.equalsIgnoreCase(last_extapi)) url = "";

                if (url.length() < 1) {
                    int d=0;
                    if (SipEngine.debugMode) {
                        d=0;
                    }
                }

                // Empty slots are counted, and five in a row end the scan. For example, with
                // entries at no suffix and at 0, indexes 1 to 5 being empty stops the loop after
                // 5.
                if (url.length() < 1)
                {
                    nApEmpty++;
                    if (nApEmpty>4) break;
                    continue;
                }
                // Any stored entry resets the empty count, so scattered gaps of four or fewer are
                // skipped over.
                nApEmpty = 0;

                // Fills the entry that getExternApi returns for this index in place, with -1 for
                // the unsuffixed keys.
                ap = config.getExternApi(i);
                ap.url = url;
                ap.data = data;
                ap.event = evt;
                ap.filter = filt;
                ap.line = line;
                ap.direction = dir;
                // Updated only when an entry is stored, so an empty slot does not reset the
                // duplicate check.
                last_extapi = band;
            }


            if (SipEngine.debugMode) {
                int d=0;
            }
        } catch (Throwable ignored) {
        }


        try {

            // Debug mode is switched off at the very end, in its own try, so the earlier stages
            // cannot prevent it.
            SipEngine.setDebug(false);

        } catch (Throwable ignored) {
        }
    }
}
