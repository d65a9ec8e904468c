/*
 * Reads the phone's configuration from stored properties and runtime parameters and writes it into
 * PhoneApi fields, SipCore instance fields and SipCore static fields. loadSettings reads most keys
 * through getProperty and parseValue. applyServerSettings works out the auto-call flag, the server
 * address, provisioning and the account names through getSetting. applyTunnelingSettings reloads
 * the parameters and rewrites the routing fields when tunneling is chosen, and applyCodecSettings
 * builds the codec priority table and the echo, noise and gain levels. None of the four methods
 * calls another, and later steps read values that earlier steps write, such as listenMode,
 * stunMode, serverMode, g729Level and licenseLevel, so the result depends on the order the caller
 * runs them in. Most groups of keys sit in their own catch-all try block, so a throw ends only
 * that group, often with nothing logged.
 */
package com.lanmelio.mizudroid.sipstack;

import java.net.URLEncoder;
import java.nio.charset.Charset;

/**
 * Loads the phone's stored settings and runtime parameters into the stack and SipCore fields, in
 * three ordered passes plus the codec pass.
 */
public final class SettingsLoader
{

    /**
     * Stack whose flags and routing fields the passes write, among them autoRegisterPending,
     * hasDestination, server, label, authUserName and the proxy, outbound, route and alt address
     * fields. It is set once by the constructor. applyServerSettings logs an error and returns if
     * it is null; the other methods use it without a check, so a null here makes their try blocks
     * throw and skip their groups.
     */
    PhoneApi stack=null;
    /**
     * Source of every stored value, read through getProperty, getSetting, getParam and the typed
     * getters, and the owner of most target fields. The static SipCore fields written next to it
     * are reached through the class, not through this reference.
     */
    SipCore config=null;

    boolean loaded=false;

    /**
     * Keeps the two references exactly as passed. Nothing is read or written until one of the pass
     * methods is called.
     */
    public SettingsLoader(PhoneApi _stack,SipCore _config) {
        stack=_stack;
        config=_config;
    }

    /**
     * Reads the stored properties into the stack and SipCore fields. The work is split into
     * separate try blocks, so a failure in one group does not stop the next. A throw part-way
     * through a group skips the rest of that group. Most keys are read with an empty default and
     * the current field passed as parseValue's fallback. When two keys feed the same field, the
     * one read later wins if both are present.
     */
    final void loadSettings() {
        // Group one: the compact key is parsed with Boolean.valueOf, which gives true only for the
        // text "true" in any case. The default text depends on config.compactDefault, so with
        // compactDefault true and no stored key, noiseSuppression becomes true; with
        // compactDefault false, a stored "yes" still gives false.
        try {
            if (config!=null && config.compactDefault)
                stack.noiseSuppression = Boolean.valueOf(config.getProperty("compact", "true"));
            else
                stack.noiseSuppression = Boolean.valueOf(config.getProperty("compact", "false"));
            // hasDestination starts as a copy of noiseSuppression, and disableAutoStart always
            // clears it. applyServerSettings may later replace it from the call and autocall
            // settings.
            stack.hasDestination = stack.noiseSuppression;
            if (SipCore.disableAutoStart) stack.hasDestination = false;

        } catch (final Throwable e) {}

        try {
            // Group two. The serveraddress default is preconfigServerAddress as it stands at this
            // point. The preconfig_serveraddress key read further down can change that static
            // later in this same call, but this read has already used the older value.
            SipCore.serverAddressSetting = config.getProperty("serveraddress",SipCore.preconfigServerAddress).trim();
            config.displaySipUsername = SipCore.parseValue(config.getProperty("displaysipusername", ""), config.displaySipUsername);
            config.displayDisplayName = SipCore.parseValue(config.getProperty("displaydisplayname", ""), config.displayDisplayName);
            // The fast-encryption flag and key come next. deriveKey must run after fastencryptkey
            // is stored, because fastEncryptKeyData is computed from SipCore.fastEncryptKey. If
            // the key read throws, the derived data keeps its previous value and the catch logs at
            // level 3.
            config.fastEncrypt = SipCore.parseValue(config.getProperty("fastencrypt",""), config.fastEncrypt);
            SipCore.fastEncryptKey = config.getProperty("fastencryptkey", SipCore.fastEncryptKey);
            config.fastEncryptKeyData = SipCore.deriveKey(SipCore.fastEncryptKey);
        } catch (final Throwable e) {config.logException(3, "cannot load displayauthname", e);}
        try {
            // Group three holds only the debug level and the HTTP user-interaction flag. Its catch
            // is empty, so a failure here leaves both fields unchanged and is not logged.
            SipCore.debugLevel = SipCore.parseValue(config.getProperty("debug",""), SipCore.debugLevel);
            config.allowHttpUserInteraction = SipCore.parseValue(config.getProperty("allowhttpuserinteraction",""), config.allowHttpUserInteraction);
        } catch (final Throwable e) {}
        try {
            // Group four: the start mode is lowercased and trimmed before parsing. The register
            // key below is used raw, with no trim and no case change.
            config.startSipStackMode = SipCore.parseValue(config.getProperty("startsipstack", "").toLowerCase().trim(), config.startSipStackMode);

            // The raw register text picks one of three paths by exact comparison. "false" or "0"
            // turn auto-registration and mustConnect off. "true" turns registration on, and "2"
            // turns on both registration and mustConnect. Any other text, including empty, "False"
            // or " 0", falls into the credential check.
            final String reg=config.getProperty("register","");
            stack.autoRegisterPending = SipCore.parseValue(reg,false);

            if (reg.equals("false") || reg.equals("0")) {
                stack.autoRegisterPending = false;
                config.mustConnect = false;
            }
            else if (reg.equals("true") || reg.equals("2")) {
                stack.autoRegisterPending = true;
                // Only the literal "2" sets mustConnect; "true" leaves mustConnect as it was
                // before this call.
                if (reg.equals("2"))
                    config.mustConnect = true;
            }

            else {
                // With no explicit register choice, registerState is reset to 0 and registration
                // is decided from whether usable credentials are stored.
                config.registerState=0;

                // first non-empty username and password from the known parameter names
                String userNameVal  = stack.getStatusText2();
                if (userNameVal.length() == 0) userNameVal  = config.decodeCredential(config.getProperty("username",userNameVal ));
                if (userNameVal.length() == 0) userNameVal  = config.decodeCredential(config.getProperty("t47r41", userNameVal).trim());
                // This nested block runs only when the status text, username and t47r41 all gave
                // an empty value. It then tries sipusername, authusername, sipuser, user, usr and
                // callerid in that order.
                if (userNameVal.length() == 0) {
                    userNameVal  = config.decodeCredential(config.getProperty("sipusername",userNameVal ));
                    if (userNameVal.length() == 0) userNameVal  = config.decodeCredential(config.getProperty("authusername",userNameVal ));
                    if (userNameVal.length() == 0) userNameVal  = config.decodeCredential(config.getProperty("sipuser",userNameVal ));
                    if (userNameVal.length() == 0) userNameVal  = config.getProperty("user",userNameVal );
                    if (userNameVal.length() == 0) userNameVal  = config.getProperty("usr",userNameVal );
                    if (userNameVal.length() == 0) userNameVal  = config.decodeCredential(config.getProperty("callerid",userNameVal ));
                }
                // The password chain starts from config.defaultPassword as the default of the
                // password key, then tries sippassword, pwd, f83bgg63sp and md5 while the value is
                // still empty. pwd and md5 are used undecoded, and md5 is not trimmed.
                String passwordVal  = config.decodeCredential(config.getProperty("password",config.defaultPassword));
                if (passwordVal.length() == 0) passwordVal  = config.decodeCredential(config.getProperty("sippassword",passwordVal ).trim());
                if (passwordVal.length() == 0) passwordVal  = config.getProperty("pwd",passwordVal ).trim();
                if (passwordVal.length() == 0) passwordVal  = config.decodeCredential(config.getProperty("f83bgg63sp",passwordVal ).trim());
                if (passwordVal.length() == 0) passwordVal  = config.getProperty("md5",passwordVal );

                // disableAutoStart always blocks registration. Otherwise a non-empty username plus
                // a non-empty passwordHash registers, unless the username is the literal USERNAME.
                // A username and password also register unless both are the placeholders. Example:
                // username "1001" with password "PASSWORD" registers, while USERNAME with PASSWORD
                // and no hash does not.
                if (SipCore.disableAutoStart)
                    stack.autoRegisterPending = false;
                else if (userNameVal != null && config.passwordHash!=null && userNameVal.length() > 0 && config.passwordHash.length() > 0 && !userNameVal.equals("USERNAME"))
                    stack.autoRegisterPending = true;
                else if (userNameVal != null && passwordVal != null && userNameVal.length() > 0 && passwordVal.length() > 0 && (!userNameVal.equals("USERNAME") || !passwordVal.equals("PASSWORD")))
                    stack.autoRegisterPending = true;
                else
                    stack.autoRegisterPending = false;
            }
            // registerEnabled copies the final decision from whichever register path ran.
            config.registerEnabled = stack.autoRegisterPending;
            // Both flags use Boolean.valueOf with a "false" default, so only a stored "true" in
            // any case turns them on. stack.bluetoothOn is taken from the natkeepalive key.
            stack.capabilityRequestPending = Boolean.valueOf(config.getProperty("capabilityrequest","false"));
            stack.bluetoothOn = Boolean.valueOf(config.getProperty("natkeepalive","false"));
        } catch (final Throwable e) {}
        try {
            // Group five is the large block that runs to the end of the method. Any throw inside
            // it skips every later key in the block, sets initError to 3 and logs "init 0".
            config.wpApiConnectAddress = config.getProperty("wpapiconnecttoaddress", config.wpApiConnectAddress).trim();
            // The listen ports and the force-TLS flag are parsed from lowercased, trimmed text. A
            // missing key gives an empty string, which leaves each field at the fallback passed to
            // parseValue.
            SipCore.wpApiListenPort = SipCore.parseValue(config.getProperty("wpapilistenport","").toLowerCase().trim(), SipCore.wpApiListenPort);
            config.wpApiTlsPort = SipCore.parseValue(config.getProperty("wpapilistenporttls","").toLowerCase().trim(), config.wpApiTlsPort);
            SipCore.forceTls = SipCore.parseValue(config.getProperty("wpapiforcetls","").toLowerCase().trim(), SipCore.forceTls);
            SipCore.wpApiUdpPort = SipCore.parseValue(config.getProperty("wpapiudplistenport","").toLowerCase().trim(), SipCore.wpApiUdpPort);
            // maxLogSize goes through parseNumber rather than parseValue. It is the first numeric
            // read in this block that uses the wider number parser.
            config.maxLogSize = SipCore.parseNumber(config.getProperty("maxlogsize","").toLowerCase().trim(), config.maxLogSize);
            SipCore.wpApiConnectPort = SipCore.parseValue(config.getProperty("wpapiconnectport","").toLowerCase().trim(), SipCore.wpApiConnectPort);
            config.techPrefix = config.getProperty("techprefix", config.techPrefix).trim();
            // The filters key is read first and numrewriterules second, each falling back to the
            // current value. If both are stored, numrewriterules is the one kept.
            config.numRewriteRules = config.getProperty("filters", config.numRewriteRules).trim();
            config.numRewriteRules = config.getProperty("numrewriterules", config.numRewriteRules).trim();
            config.numRewriteRulesAdv = config.getProperty("numrewriterulesadv", config.numRewriteRulesAdv).trim();
            config.blacklist = config.getProperty("blacklist", config.blacklist).trim();
            config.mediaEncHext = config.getProperty("mediaenchext", config.mediaEncHext).trim();
            // brandId is stored before applyBranding() runs, and the brand name keys are read only
            // after it. So applyBranding sees the stored brand id, but not the brandnamestr or
            // brandname values from this call.
            SipCore.brandId = SipCore.parseValue(config.getProperty("brandid","").trim(), SipCore.brandId);

            config.applyBranding();
            //presence
            if (SipCore.presenceEnabled < 3)
                SipCore.presenceEnabled = SipCore.parseValue(config.getProperty("enablepresence", "").trim(), SipCore.presenceEnabled);
            // The general presence-SIP flag is read first. The per-resource key below can replace
            // it only when presenceEnabled ended up at exactly 1.
            config.enableSip = SipCore.parseValue(config.getProperty("enablepresencesip", "").trim(), config.enableSip);
            // With presenceEnabled 1, a per-resource key "enablepresencesip_" plus a cleaned
            // resource value overrides the general enablepresencesip.
            if (SipCore.presenceEnabled == 1)
                config.enableSip = config.getIntSetting("enablepresencesip_"+SipCore.cleanKey(config.resourceValue(75149)),config.enableSip);
            // presenceEnabled and enableBlf values of 3 or more are not replaced from the stored
            // settings, so such a value set earlier in SipCore stays in force.
            if (SipCore.enableBlf < 3)
                SipCore.enableBlf = SipCore.parseValue(config.getProperty("enableblf", "").trim(), SipCore.enableBlf);

            // The system username is adopted and written back with saveProperty only when the
            // stored text is non-empty, differs from the current SipCore.systemUsername and is not
            // the placeholder USERNAME. A repeat load with the same value therefore writes
            // nothing.
            String tmp_systemusername = config.getProperty("systemusername","").trim();
            if (tmp_systemusername.length()>0 && !SipCore.systemUsername.equals(tmp_systemusername) && !tmp_systemusername.equals("USERNAME")) {
                SipCore.systemUsername = tmp_systemusername;
                config.saveProperty("systemusername",SipCore.systemUsername); //cache for next run
            }

            SipCore.packageName = config.getProperty("packagename",SipCore.packageName).trim();
            SipCore.fcmClientId = config.getProperty("fcmclientid",SipCore.fcmClientId).trim();
            SipCore.fcmGateway = config.getProperty("fcmgateway",SipCore.fcmGateway).trim();

            // -5 marks "not loaded yet". Once lastHasFcm holds any other value, including one set
            // earlier in the run, the stored lasthasfcm key is ignored on later calls.
            if (SipCore.lastHasFcm == -5) //if not loaded yet
                SipCore.lastHasFcm = SipCore.parseValue(config.getProperty("lasthasfcm","").trim(), SipCore.lastHasFcm);

            // Push notifications are reapplied only when allowPushReset is set or push has not
            // been configured yet. The parsed value falls back to the current
            // SipCore.pushNotifications and is passed to setPushNotifications together with the
            // fixed 7.
            if (config.allowPushReset || !config.pushConfigured)
                config.setPushNotifications(SipCore.parseValue(config.getProperty("pushnotifications","").trim(), SipCore.pushNotifications), 7);

            // brandnamestr is read first and brandname second, so brandname is kept when both are
            // stored. Both fall back to the current brand name.
            SipCore.brandName = config.getProperty("brandnamestr",SipCore.brandName).trim();
            SipCore.brandName = config.getProperty("brandname",SipCore.brandName).trim();
            SipCore.licenseId = config.getProperty("licenseid",SipCore.licenseId).trim();

            SipCore.tunnelServerAddress = config.getProperty("tunnelserveraddress",SipCore.tunnelServerAddress).trim();
            // preconfigServerAddress is updated here, after the serveraddress key at the top of
            // the method already used the older value as its default. applyServerSettings later
            // reads the updated value.
            SipCore.preconfigServerAddress = config.getProperty("preconfig_serveraddress",SipCore.preconfigServerAddress).trim();
            config.opusExt = config.getProperty("opusext", config.opusExt).trim();
            // An empty lastpresence leaves the presence and invisibleUntil untouched. A value of
            // "invisible" in any case restarts the invisible timer from now. Any other value
            // clears it.
            final String pr = config.getProperty("lastpresence", config.presenceStatus);
            if (pr.length() > 0) {
                config.presenceStatus = pr;
                if (config.presenceStatus.equalsIgnoreCase("invisible"))
                    config.invisibleUntil = SipCore.now();
                else
                    config.invisibleUntil = 0;
            }
            // Proxy credentials and the accept and reject texts are plain strings, kept as the
            // current value when their key is missing and trimmed in all cases.
            config.proxyUsername = config.getProperty("proxyusername",config.proxyUsername).trim();
            config.proxyPassword = config.getProperty("proxypassword",config.proxyPassword).trim();
            config.remoteProxyUsername = config.getProperty("remoteproxyusername", config.remoteProxyUsername).trim();
            config.remoteProxyPassword = config.getProperty("remoteproxypassword", config.remoteProxyPassword).trim();
            config.acceptText = config.getProperty("accepttext", config.acceptText).trim();
            config.rejectText = config.getProperty("rejecttext", config.rejectText).trim();
            config.getSockLocalIp = SipCore.parseValue(config.getProperty("getsocklocalip", "").toLowerCase().trim(), config.getSockLocalIp);
            config.opusPayload = SipCore.parseValue(config.getProperty("opuspayload", "").toLowerCase().trim(), config.opusPayload);
            config.opusWbPayload = SipCore.parseValue(config.getProperty("opuswbpayload", "").toLowerCase().trim(), config.opusWbPayload);
            config.opusUwbPayload = SipCore.parseValue(config.getProperty("opusuwbpayload", "").toLowerCase().trim(), config.opusUwbPayload);
            config.opusSwbPayload = SipCore.parseValue(config.getProperty("opusswbpayload", "").toLowerCase().trim(), config.opusSwbPayload);
            // A positive opusallpayload replaces all four per-band Opus payload numbers that were
            // just read. Example: 111 sets the plain, WB, UWB and SWB payloads to 111. A value of
            // 0, a negative value or a missing key leaves the individual values alone.
            final int opusall = SipCore.parseValue(config.getProperty("opusallpayload", "").toLowerCase().trim(), 0);
            if (opusall > 0) {
                config.opusPayload = opusall;
                config.opusWbPayload = opusall;
                config.opusUwbPayload = opusall;
                config.opusSwbPayload = opusall;
            }
            config.opusChannels = SipCore.parseValue(config.getProperty("opuschannels", "").toLowerCase().trim(), config.opusChannels);
            SipCore.userAgent = config.getProperty("useragent", SipCore.userAgent).trim();
            config.rDeviceId = config.getProperty("rdeviceid", config.rDeviceId).trim();
            config.supportList = config.getProperty("supportlist", config.supportList).trim();
            config.deviceAddress = config.getProperty("deviceaddress", config.deviceAddress).trim();
            config.email = config.getProperty("email", config.email).trim();
            SipCore.sipProto = config.getProperty("sipproto", SipCore.sipProto).trim();
            SipCore.ims3gp = SipCore.parseValue(config.getProperty("ims3gp", "").toLowerCase().trim(), SipCore.ims3gp);
            SipCore.ims3gpMinPhoneLen = SipCore.parseValue(config.getProperty("ims3gpminphonelen", "").toLowerCase().trim(), SipCore.ims3gpMinPhoneLen);
            // The transport key is stored as is in config.transport, even when negative. A
            // negative value falls back to lastTransport, then to the current sipTransport, then
            // to 0, and the result goes to sipTransport. Example: transport -1, lastTransport -1,
            // sipTransport 2 gives 2. itransport, read next, can still replace it.
            int trtmp = SipCore.parseValue(config.getProperty("transport", "").toLowerCase().trim(), config.transport);
            config.transport = trtmp;
            if (trtmp < 0) trtmp = config.lastTransport;
            if (trtmp < 0) trtmp = config.sipTransport;
            if (trtmp < 0) trtmp = 0;
            config.sipTransport = trtmp;
            config.sipTransport = SipCore.parseValue(config.getProperty("itransport", "").toLowerCase().trim(), config.sipTransport);
            // mediaenc is read first and mediaencryption second, so mediaencryption wins.
            // activeMediaEncryption then starts as a copy of the chosen level.
            config.mediaEncryption = SipCore.parseValue(config.getProperty("mediaenc", "").toLowerCase().trim(), config.mediaEncryption);
            config.mediaEncryption = SipCore.parseValue(config.getProperty("mediaencryption", "").toLowerCase().trim(), config.mediaEncryption);
            config.activeMediaEncryption = config.mediaEncryption;
            config.strictSrtp = SipCore.parseValue(config.getProperty("strictsrtp", "").toLowerCase().trim(), config.strictSrtp);
            config.udpPacketLoss1 = SipCore.parseValue(config.getProperty("autotransport_udppacketloss1", "").toLowerCase().trim(), config.udpPacketLoss1);
            config.udpPacketLoss2 = SipCore.parseValue(config.getProperty("autotransport_udppacketloss2", "").toLowerCase().trim(), config.udpPacketLoss2);
            config.translateMode = SipCore.parseValue(config.getProperty("translatemode", "").toLowerCase().trim(), config.translateMode);
            config.udpReadTimeout = SipCore.parseValue(config.getProperty("udpreadtimeout", "").toLowerCase().trim(), config.udpReadTimeout);
            SipCore.showServerInput = SipCore.parseValue(config.getProperty("showserverinput", "").toLowerCase().trim(), SipCore.showServerInput);
            SipCore.autoProvisioning = SipCore.parseValue(config.getProperty("autoprovisioning", "").toLowerCase().trim(), SipCore.autoProvisioning);
            // showServerInput 1 is not kept as 1. It becomes 0 when a fixed server address exists,
            // since the user cannot change the server then, and 2 otherwise.
            if (SipCore.showServerInput == 1) {
                if (SipCore.fixedServerAddress.length() > 0) SipCore.showServerInput = 0;
                else SipCore.showServerInput = 2;
            }

            SipCore.autoTransportDetect = SipCore.parseValue(config.getProperty("autotransportdetect", "").toLowerCase().trim(), SipCore.autoTransportDetect);
            config.canTransportSwitch = SipCore.parseValue(config.getProperty("canstransportswitch", "").toLowerCase().trim(), config.canTransportSwitch);
            config.canTryUdpDirectEp = SipCore.parseValue(config.getProperty("cantryudpdirectep", "").toLowerCase().trim(), config.canTryUdpDirectEp);
            SipCore.allowSimpleUdpEncrypt = SipCore.parseValue(config.getProperty("allowsimpleudpencrypt", "").toLowerCase().trim(), SipCore.allowSimpleUdpEncrypt);
            // ssidCodeMatched is only ever set to 1 here, never cleared. It is set when
            // SipCore.ssidCode is non-empty and the stored ssidcode equals it, ignoring case and
            // surrounding spaces.
            if (SipCore.ssidCode.length() > 0 && config.getProperty("ssidcode", "").trim().equalsIgnoreCase(SipCore.ssidCode))
                SipCore.ssidCodeMatched = 1;
            config.autoTransportUdp = SipCore.parseValue(config.getProperty("autotransport_udp", "").toLowerCase().trim(), config.autoTransportUdp);
            config.autoTransportTcpDirect = SipCore.parseValue(config.getProperty("autotransport_tcpdirect", "").toLowerCase().trim(), config.autoTransportTcpDirect);
            config.autoTransportTcpDirect2 = SipCore.parseValue(config.getProperty("autotransport_tcpdirect2", "").toLowerCase().trim(), config.autoTransportTcpDirect2);

            config.autoTransportTcpProxy = SipCore.parseValue(config.getProperty("autotransport_tcpproxy", "").toLowerCase().trim(), config.autoTransportTcpProxy);
            config.autoTransportTcpProxySocks = SipCore.parseValue(config.getProperty("autotransport_tcpproxysocks", "").toLowerCase().trim(), config.autoTransportTcpProxySocks);
            config.autoTransportTcpRemoteProxySocks = SipCore.parseValue(config.getProperty("autotransport_tcpremoteproxysocks", "").toLowerCase().trim(), config.autoTransportTcpRemoteProxySocks);
            config.autoTransportRemoteProxyConnect = SipCore.parseValue(config.getProperty("autotransport_remoteproxyconnect", "").toLowerCase().trim(), config.autoTransportRemoteProxyConnect);
            config.autoTransportTls = SipCore.parseValue(config.getProperty("autotransport_tls", "").toLowerCase().trim(), config.autoTransportTls);
            config.autoTransportRemoteTunnel = SipCore.parseValue(config.getProperty("autotransport_remotetunnel", "").toLowerCase().trim(), config.autoTransportRemoteTunnel);
            config.autoTransportProxyConnect = SipCore.parseValue(config.getProperty("autotransport_proxyconnect", "").toLowerCase().trim(), config.autoTransportProxyConnect);
            SipCore.autoTransportHttp = SipCore.parseValue(config.getProperty("autotransport_http", "").toLowerCase().trim(), SipCore.autoTransportHttp);

            // directserveraddress falls back to the current static value. If the result is empty,
            // the serveraddressfirst key, with an empty default, fills it.
            SipCore.directServerAddress = config.getProperty("directserveraddress", SipCore.directServerAddress).trim();
            SipCore.directServerDomain = config.getProperty("directserverdomain", SipCore.directServerDomain).trim();
            if (SipCore.directServerAddress.length() <= 0)
                SipCore.directServerAddress = config.getProperty("serveraddressfirst", "").trim();

            config.audioDeviceIn = config.getProperty("audiodevicein", config.audioDeviceIn).trim();
            config.audioDeviceOut = config.getProperty("audiodeviceout", config.audioDeviceOut).trim();
            config.audioDeviceRing = config.getProperty("audiodevicering", config.audioDeviceRing).trim();
            config.profileStatusText = config.getProperty("profilestatustext", config.profileStatusText).trim();
            config.changeCodecForConf = SipCore.parseValue(config.getProperty("changecodecforconf", "").toLowerCase().trim(), config.changeCodecForConf);
            config.allowRuntimeCodecChange = SipCore.parseValue(config.getProperty("allowruntimecodecchange", "").toLowerCase().trim(), config.allowRuntimeCodecChange);

            // For server protocols 3, 4 and 5 with no direct server, encryptionMode is forced to 2
            // and stunMode is cleared unless it is 4 or more. The stun keys read just below can
            // set stunMode again, so this clearing holds only when none of them is stored.
            if ((config.serverProtocol() == 3 || config.serverProtocol() == 4 || config.serverProtocol() == 5) && SipCore.directServerAddress.length() <= 0) {
                config.encryptionMode = 2;
                if (SipCore.stunMode < 4) SipCore.stunMode = 0;
            }

            config.useRport = SipCore.parseValue(config.getProperty("userport", "").toLowerCase().trim(), config.useRport);
            config.useRport = SipCore.parseValue(config.getProperty("use_rport", "").toLowerCase().trim(), config.useRport);
            // Three stun keys are read in a row and the last one stored wins. Any result above 4
            // is folded back to 1. Example: use_fast_stun 6 gives stunMode 1.
            SipCore.stunMode = SipCore.parseValue(config.getProperty("usestun", "").toLowerCase().trim(), SipCore.stunMode);
            SipCore.stunMode = SipCore.parseValue(config.getProperty("use_stun", "").toLowerCase().trim(), SipCore.stunMode);
            SipCore.stunMode = SipCore.parseValue(config.getProperty("use_fast_stun", "").toLowerCase().trim(), SipCore.stunMode);
            if (SipCore.stunMode > 4) SipCore.stunMode = 1;
            // These reads use stack.getParameter, the runtime parameters, not the stored
            // properties. usestun defaults to 1, use_stun defaults to that result and
            // use_fast_stun defaults to the second. Only when the final value is 0 or less is
            // rtpStun cleared. Example: usestun "0" with the other two missing gives 0 and turns
            // rtpStun off.
            final int stunParam = SipCore.parseValue(stack.getParameter("usestun").toLowerCase().trim(), 1);
            final int stunParam2 = SipCore.parseValue(stack.getParameter("use_stun").toLowerCase().trim(), stunParam);
            if (SipCore.parseValue(stack.getParameter("use_fast_stun").toLowerCase().trim(), stunParam2) <= 0)
                SipCore.rtpStun = 0;
            // A stored rtpstun key overrides the runtime-parameter decision just made.
            SipCore.rtpStun = SipCore.parseValue(config.getProperty("rtpstun", "").toLowerCase().trim(), SipCore.rtpStun);
            // rtpStun 0 also clears p2pRtp unless p2pRtp is 2 or more. The p2prtp, fast_ice and
            // use_fast_ice keys below are read afterwards and can set it again.
            if (SipCore.rtpStun == 0 && SipCore.p2pRtp < 2) SipCore.p2pRtp = 0;
            // On a LAN address, or on a network whose name is in the list returned by
            // resourceValue(4555), rtpStun 1 becomes -1 and the change is logged as an event.
            // Other values of rtpStun are left as they are.
            if (SipCore.rtpStun == 1 && (config.isLanAddress(config.localIp()) || config.isInList(config.networkName(), config.resourceValue(4555)))) {
                SipCore.rtpStun = -1;
                config.logEvent(5, "EVENT, turn off rtp stun on lan");
            }
            config.dnsRecordTimeout = SipCore.parseValue(config.getProperty("dnsrecordtimeout", "").toLowerCase().trim(), config.dnsRecordTimeout);

            // p2prtp is read first, then fast_ice, then use_fast_ice. The last one stored sets
            // p2pRtp, after the rtpStun rule above.
            SipCore.p2pRtp = SipCore.parseValue(config.getProperty("p2prtp", "").toLowerCase().trim(), SipCore.p2pRtp);
            SipCore.p2pSignaling = SipCore.parseValue(config.getProperty("p2psignaling", "").toLowerCase().trim(), SipCore.p2pSignaling);
            SipCore.p2pRtp = SipCore.parseValue(config.getProperty("fast_ice", "").toLowerCase().trim(), SipCore.p2pRtp);
            SipCore.p2pRtp = SipCore.parseValue(config.getProperty("use_fast_ice", "").toLowerCase().trim(), SipCore.p2pRtp);
            SipCore.p2pRtpEncrypt = SipCore.parseValue(config.getProperty("p2prtpencryt", "").toLowerCase().trim(), SipCore.p2pRtpEncrypt);
            if( SipCore.p2pRtp<=0)
                config.logEvent(5, "EVENT, not using p2prtp");

            // A positive aqtest value overrides the stun and p2p choices just made, turning both
            // p2pRtp and stunMode off.
            config.aqTest = SipCore.parseValue(config.getProperty("aqtest", "").toLowerCase().trim(), config.aqTest);
            if (config.aqTest>0) {
                SipCore.p2pRtp = 0;
                SipCore.stunMode = 0;
            }

            config.waitForStun = SipCore.parseValue(config.getProperty("waitforstun", "").toLowerCase().trim(), config.waitForStun);
            config.waitForMediaEnc = SipCore.parseValue(config.getProperty("waitformediaench", "").toLowerCase().trim(), config.waitForMediaEnc);
            config.doubleSendRtp = SipCore.parseValue(config.getProperty("doublesendrtp", "").toLowerCase().trim(), config.doubleSendRtp);
            config.disableNagle = SipCore.parseValue(config.getProperty("disablenagle", "").toLowerCase().trim(), config.disableNagle);
            config.allowShortPackets = SipCore.parseValue(config.getProperty("allowshortpackets", "").toLowerCase().trim(), config.allowShortPackets);
            config.allowEcho = SipCore.parseValue(config.getProperty("allowecho", "").toLowerCase().trim(), config.allowEcho);
            config.checkSystemHttpProxy = SipCore.parseValue(config.getProperty("checksystemhttpproxy", "").toLowerCase().trim(), config.checkSystemHttpProxy);
            config.pastMaxCallCount = SipCore.parseValue(config.getProperty("pastmaxcallcount", "").toLowerCase().trim(), config.pastMaxCallCount);
            config.multipleRtp = SipCore.parseValue(config.getProperty("multiplertp", "").toLowerCase().trim(), config.multipleRtp);
            config.userDirType = SipCore.parseValue(config.getProperty("userdirtype", "").toLowerCase().trim(), config.userDirType);
            // Each of these codec flags has an old spelling and an underscore spelling. The
            // underscore key is read second and wins when both are stored. applyCodecSettings
            // later keeps these values only when it finds use_xxx parameters in automatic codec
            // mode.
            config.useGsm = SipCore.parseValue(config.getProperty("usegsm", "").toLowerCase().trim(), config.useGsm);
            config.useGsm = SipCore.parseValue(config.getProperty("use_gsm", "").toLowerCase().trim(), config.useGsm);
            config.useIlbc = SipCore.parseValue(config.getProperty("useilbc", "").toLowerCase().trim(), config.useIlbc);
            config.useIlbc = SipCore.parseValue(config.getProperty("use_ilbc", "").toLowerCase().trim(), config.useIlbc);
            config.useSpeex = SipCore.parseValue(config.getProperty("usespeex", "").toLowerCase().trim(), config.useSpeex);
            config.useSpeex = SipCore.parseValue(config.getProperty("use_speex", "").toLowerCase().trim(), config.useSpeex);
            config.useSpeexWb = SipCore.parseValue(config.getProperty("usespeexwb", "").toLowerCase().trim(), config.useSpeexWb);
            config.useSpeexWb = SipCore.parseValue(config.getProperty("use_speexwb", "").toLowerCase().trim(), config.useSpeexWb);
            config.useSpeexUwb = SipCore.parseValue(config.getProperty("usespeexuwb", "").toLowerCase().trim(), config.useSpeexUwb);
            config.useSpeexUwb = SipCore.parseValue(config.getProperty("use_speexuwb", "").toLowerCase().trim(), config.useSpeexUwb);

            config.useOpus = SipCore.parseValue(config.getProperty("useopus", "").toLowerCase().trim(), config.useOpus);
            config.useOpus = SipCore.parseValue(config.getProperty("use_opus", "").toLowerCase().trim(), config.useOpus);
            config.useOpusWb = SipCore.parseValue(config.getProperty("useopuswb", "").toLowerCase().trim(), config.useOpusWb);
            config.useOpusWb = SipCore.parseValue(config.getProperty("use_opuswb", "").toLowerCase().trim(), config.useOpusWb);
            config.useOpusUwb = SipCore.parseValue(config.getProperty("useopusuwb", "").toLowerCase().trim(), config.useOpusUwb);
            config.useOpusUwb = SipCore.parseValue(config.getProperty("use_opusuwb", "").toLowerCase().trim(), config.useOpusUwb);
            config.useOpusSwb = SipCore.parseValue(config.getProperty("useopusswb", "").toLowerCase().trim(), config.useOpusSwb);
            config.useOpusSwb = SipCore.parseValue(config.getProperty("use_opusswb", "").toLowerCase().trim(), config.useOpusSwb);

            config.opusFec = SipCore.parseValue(config.getProperty("opus_cfg_fec", "").toLowerCase().trim(), config.opusFec);
            config.opusAutoBiw = SipCore.parseValue(config.getProperty("opus_autobiw", "").toLowerCase().trim(), config.opusAutoBiw);
            config.opusDtx = SipCore.parseValue(config.getProperty("opus_cfg_dtx", "").toLowerCase().trim(), config.opusDtx);
            config.opusVbr = SipCore.parseValue(config.getProperty("opus_cfg_vbr", "").toLowerCase().trim(), config.opusVbr);
            config.opusLoss = SipCore.parseValue(config.getProperty("opus_cfg_loss", "").toLowerCase().trim(), config.opusLoss);
            config.opusComplexity = SipCore.parseValue(config.getProperty("opus_cfg_complexity", "").toLowerCase().trim(), config.opusComplexity);
            config.opusSampleRate = SipCore.parseValue(config.getProperty("opus_cfg_samplerate", "").toLowerCase().trim(), config.opusSampleRate);
            config.opusBitrate = SipCore.parseValue(config.getProperty("opus_cfg_bitrate", "").toLowerCase().trim(), config.opusBitrate);
            config.opusBandwidth = SipCore.parseValue(config.getProperty("opus_cfg_bw", "").toLowerCase().trim(), config.opusBandwidth);

            config.strictIp = SipCore.parseValue(config.getProperty("strictip", "").toLowerCase().trim(), config.strictIp);
            config.needUnregister = SipCore.parseValue(config.getProperty("needunregister", "").toLowerCase().trim(), config.needUnregister);
            config.disableWbForPstn = SipCore.parseValue(config.getProperty("disablewbforpstn","").toLowerCase().trim(), config.disableWbForPstn);
            config.optimizeCodecOnConf = SipCore.parseValue(config.getProperty("optimizecodeconconf", "").toLowerCase().trim(), config.optimizeCodecOnConf);
            config.disableWbOnMac = SipCore.parseValue(config.getProperty("disablewbonmac","").toLowerCase().trim(), config.disableWbOnMac);
            config.releaseAfterWidebandCheck = SipCore.parseValue(config.getProperty("releaseafterwidebandcheck", "").toLowerCase().trim(), config.releaseAfterWidebandCheck);
            config.reopenWithDifferentSampleRate = SipCore.parseValue(config.getProperty("reopenwithdifferentsamplerate", "").toLowerCase().trim(), config.reopenWithDifferentSampleRate);
            config.callRetryOnReject =  SipCore.parseValue(config.getProperty("callretryonreject", "").toLowerCase().trim(), config.callRetryOnReject);
            config.canLoadG729 =  SipCore.parseValue(config.getProperty("canloadg729", "").toLowerCase().trim(), config.canLoadG729);
            config.canLoadGsm =  SipCore.parseValue(config.getProperty("canloadgsm", "").toLowerCase().trim(), config.canLoadGsm);
            SipCore.listenMode =  SipCore.parseValue(config.getProperty("alwaysallowlowcodec", "").toLowerCase().trim(), SipCore.listenMode);
            // listenMode 1 is reset to 0 as soon as any explicit per-codec key is stored.
            // It must be read before the codec keys below, which depend on it staying unchanged.
            if (SipCore.listenMode==1) { //disable if any of these params set
                // Only the length of the raw text is checked, so any stored value, even "0" or
                // "false", counts as set and turns listenMode 1 off. The keys named here are the
                // only ones checked.
                if (config.getProperty("useg729", "").length()>0
                        || config.getProperty("use_g729", "").length()>0
                        || config.getProperty("use_pcmu", "").length()>0
                        || config.getProperty("usepcmu", "").length()>0
                        || config.getProperty("use_pcma", "").length()>0
                        || config.getProperty("use_opus", "").length()>0
                        || config.getProperty("use_opuswb", "").length()>0
                        || config.getProperty("use_opusuwb", "").length()>0
                        || config.getProperty("use_speexwb", "").length()>0
                        || config.getProperty("usespeex", "").length()>0
                        || config.getProperty("use_speexuwb", "").length()>0
                        || config.getProperty("use_gsm", "").length()>0
                        || config.getProperty("use_ilbc", "").length()>0
                )
                    SipCore.listenMode = 0;
            }

            // G.729, PCMU and PCMA follow the same two-spelling rule as the other codec flags,
            // with the underscore key read last.
            config.useG729 = SipCore.parseValue(config.getProperty("useg729", "").toLowerCase().trim(), config.useG729);
            config.useG729 = SipCore.parseValue(config.getProperty("use_g729", "").toLowerCase().trim(), config.useG729);
            config.playRing = SipCore.parseValue(config.getProperty("playring", "").toLowerCase().trim(), config.playRing);
            config.usePcmu = SipCore.parseValue(config.getProperty("usepcmu", "").toLowerCase().trim(), config.usePcmu);
            config.usePcmu = SipCore.parseValue(config.getProperty("use_pcmu", "").toLowerCase().trim(), config.usePcmu);
            config.usePcma = SipCore.parseValue(config.getProperty("usepcma", "").toLowerCase().trim(), config.usePcma);
            config.usePcma = SipCore.parseValue(config.getProperty("use_pcma", "").toLowerCase().trim(), config.usePcma);

            // The video codec flags are read from use_ keys. codecVp8 is read from the key use_v8.
            config.codecH264 = SipCore.parseValue(config.getProperty("use_h264", "").toLowerCase().trim(), config.codecH264);
            config.codecH261 = SipCore.parseValue(config.getProperty("use_h261", "").toLowerCase().trim(), config.codecH261);
            config.codecH263 = SipCore.parseValue(config.getProperty("use_h263", "").toLowerCase().trim(), config.codecH263);
            config.codecMpeg4 = SipCore.parseValue(config.getProperty("use_mpeg4", "").toLowerCase().trim(), config.codecMpeg4);
            config.codecMpeg2 = SipCore.parseValue(config.getProperty("use_mpeg2", "").toLowerCase().trim(), config.codecMpeg2);
            config.codecMpeg1 = SipCore.parseValue(config.getProperty("use_mpeg1", "").toLowerCase().trim(), config.codecMpeg1);
            config.codecVp8 = SipCore.parseValue(config.getProperty("use_v8", "").toLowerCase().trim(), config.codecVp8);
            config.codecTheora = SipCore.parseValue(config.getProperty("use_theora", "").toLowerCase().trim(), config.codecTheora);
            // An H.264 setting above 1 is capped at 1 when sdkVersion() is below 11. This cap is
            // applied after the use_h264 key is read.
            if(config.codecH264>1 && SipCore.sdkVersion()<11)
                config.codecH264=1;


            config.maxJitterPackets = SipCore.parseValue(config.getProperty("maxjitterpackets", "").toLowerCase().trim(), config.maxJitterPackets);
            config.codecRetry = SipCore.parseValue(config.getProperty("codecretry", "").toLowerCase().trim(), config.codecRetry);
            // redialonfail defaults to 2, which leaves allowRecall alone. A value of 0 caps
            // allowRecall at 1, and 1 raises it to at least 3. A stored allowrecall key, read
            // right after, overrides either result.
            int redial = SipCore.parseValue(config.getProperty("redialonfail", "").toLowerCase().trim(), 2);
            if (redial==0) { if (config.allowRecall > 1) config.allowRecall = 1; }
            else if (redial==1) { if (config.allowRecall < 3) config.allowRecall = 3; }

            config.allowRecall = SipCore.parseValue(config.getProperty("allowrecall", "").toLowerCase().trim(), config.allowRecall);
            config.jitterSize = SipCore.parseValue(config.getProperty("jittersize", "").toLowerCase().trim(), config.jitterSize);
            // A stored jitter size outside 0..6 is replaced with 3. Example: 9 becomes 3, and 6 is
            // kept.
            if (config.jitterSize<0 || config.jitterSize>6) config.jitterSize=3;
            config.rtpPort = SipCore.parseValue(config.getProperty("rtpport", "").toLowerCase().trim(), config.rtpPort);
            config.incRtpPort = SipCore.parseValue(config.getProperty("incrtpport", "").toLowerCase().trim(), config.incRtpPort);
            config.signalingPort = SipCore.parseValue(config.getProperty("signalingport", "").toLowerCase().trim(), config.signalingPort);
            config.fawLocalIp = config.getProperty("fawlocalip",config.fawLocalIp).trim();
            // localip is applied through useLocalIp right after it is read, so the rest of the
            // block runs with that address in effect.
            config.localIp = config.getProperty("localip",config.localIp).trim();
            config.useLocalIp(config.localIp);
            config.disableWriteToDesktop = SipCore.parseValue(config.getProperty("disablewritetodesktop", "").toLowerCase().trim(), config.disableWriteToDesktop);
            config.natOpenPackets = SipCore.parseValue(config.getProperty("natopenpackets", "").toLowerCase().trim(), config.natOpenPackets);
            config.sendMediaType = SipCore.parseValue(config.getProperty("sendmedia_type", "").toLowerCase().trim(), config.sendMediaType);
            config.sendMediaInTo = SipCore.parseValue(config.getProperty("sendmediain_to", "").toLowerCase().trim(), config.sendMediaInTo);
            config.sendMediaOutTo = SipCore.parseValue(config.getProperty("sendmediaout_to", "").toLowerCase().trim(), config.sendMediaOutTo);
            config.sendMediaFrom = SipCore.parseValue(config.getProperty("sendmedia_from", "").toLowerCase().trim(), config.sendMediaFrom);
            config.sendMediaToIp = config.getProperty("sendmedia_to_ip", config.sendMediaToIp);
            config.natOpenPacketType = SipCore.parseValue(config.getProperty("natopenpackettype", "").toLowerCase().trim(), config.natOpenPacketType);
            config.rejectCallTo = SipCore.parseValue(config.getProperty("rejectcallto", "").toLowerCase().trim(), config.rejectCallTo);
            config.setRInstance = SipCore.parseValue(config.getProperty("setrinstance", "").toLowerCase().trim(), config.setRInstance);
            config.setInstanceId = SipCore.parseValue(config.getProperty("setinstanceid", "").toLowerCase().trim(), config.setInstanceId);
            config.setRoutePath = SipCore.parseValue(config.getProperty("setroutepath", "").toLowerCase().trim(), config.setRoutePath);
            config.ciscoTest = SipCore.parseValue(config.getProperty("ciscotest", "").toLowerCase().trim(), config.ciscoTest);

            // extraregisteraccounts is read only when licenseLevel is above 30. Otherwise the
            // field keeps its previous value.
            if (config.licenseLevel>30)
                config.extraAccounts = config.getProperty("extraregisteraccounts", config.extraAccounts);

            config.acceptSrvExpire = SipCore.parseValue(config.getProperty("acceptsrvexpire","").toLowerCase().trim(), config.acceptSrvExpire);
            // registerinterval is read with a default of 0, so the value the field had before is
            // always replaced. Only values from 11 to 30000 are converted into reregisterPeriod
            // through toReregisterPeriod.
            config.registerInterval = SipCore.parseNumber(config.getProperty("registerinterval","").toLowerCase().trim(), 0L);
            if (config.registerInterval>10 && config.registerInterval<30001)
                config.reregisterPeriod = config.toReregisterPeriod(config.registerInterval);
            // registerival, when stored, replaces the period just derived from registerinterval.
            config.reregisterPeriod = SipCore.parseNumber(config.getProperty("registerival","").toLowerCase().trim(), config.reregisterPeriod);

            // A period between 1 and 4999 is taken as seconds and multiplied by 1000. With no
            // interval set, the interval becomes 10 plus twice the period in seconds. Example:
            // registerival 60 gives 60000 and an interval of 130. Anything still below 10 falls
            // back to 180 for the interval and to 85 for the period; the 85 is not multiplied.
            if (config.reregisterPeriod>0 && config.reregisterPeriod<5000) config.reregisterPeriod*=1000;
            if (config.reregisterPeriod>10 && config.registerInterval<1) config.registerInterval=10+(config.reregisterPeriod/1000)*2;
            if (config.registerInterval<10) config.registerInterval = 180;
            if (config.reregisterPeriod<10) config.reregisterPeriod = 85;


            config.allowList = config.getProperty("allowlist", config.allowList);
            config.blfUserList = config.getProperty("blfuserlist", config.blfUserList);
            config.presenceUserList = config.getProperty("presenceuserlist", config.presenceUserList);
            config.exContactList = config.getProperty("excontactlist", config.exContactList);

            // From here many keys go through getIntSetting, getBoolSetting or getLongSetting, each
            // passed the current field as its fallback. These replace the
            // getProperty-plus-parseValue pattern used above.
            config.authType = config.getIntSetting("authtype", config.authType);
            config.allowRecordRouteComma = config.getIntSetting("allowrecordroutecomma", config.allowRecordRouteComma);
            config.maxLines = config.getIntSetting("maxlines", config.maxLines);
            config.discMode = config.getIntSetting("discmode", config.discMode);
            config.checkLastSdpConnect = config.getIntSetting("checklastsdpconnect", config.checkLastSdpConnect);
            config.transferType = config.getIntSetting("transfertype", config.transferType);
            config.allowReplace = config.getIntSetting("allowreplace", config.allowReplace);
            config.enableDirectCalls = config.getIntSetting("enabledirectcalls", config.enableDirectCalls);
            SipCore.askForWhitelist = config.getIntSetting("askforwhitelist", SipCore.askForWhitelist);
            SipCore.scheduledWakeupStarted = config.getIntSetting("scheduledwakeupstarted", SipCore.scheduledWakeupStarted);
            SipCore.serviceClassName = config.getProperty("serviceclassname", SipCore.serviceClassName);
            // operation_mode, runservice and scheduledwakeup are written straight to SipCore
            // statics, so they affect every user of those statics, not just this config.
            SipCore.operationMode = config.getIntSetting("operation_mode", SipCore.operationMode);
            SipCore.runService = config.getIntSetting("runservice", SipCore.runService);
            SipCore.scheduledWakeup = config.getIntSetting("scheduledwakeup", SipCore.scheduledWakeup);

            config.checkViaAddress = config.getIntSetting("checkviaaddress", config.checkViaAddress);
            config.audioBufferLength = config.getIntSetting("audiobufferlength", config.audioBufferLength);
            config.enableAudioStreams = config.getIntSetting("enableaudiostreams", config.enableAudioStreams);
            config.hideUsernamePwdInput = config.getBoolSetting("hideusernamepwdinput", config.hideUsernamePwdInput);
            config.transferDelay = config.getIntSetting("transferdelay", config.transferDelay);
            config.transfWithReplace = config.getIntSetting("transfwithreplace", config.transfWithReplace);
            config.inverseTransfer = config.getIntSetting("inversetransfer", config.inverseTransfer);
            config.disconIncomingRefer = config.getIntSetting("disconincomingrefer", config.disconIncomingRefer);
            config.subscribeForTransfer = config.getIntSetting("subscribefortransfer", config.subscribeForTransfer);

            SipCore.rtcServerAddress = config.getProperty("webrtcserveraddress", SipCore.rtcServerAddress);
            SipCore.webphoneForVideoUrl = config.getProperty("webphoneforvideo_url", SipCore.webphoneForVideoUrl);

            config.vCodec = config.getProperty("vcodec", config.vCodec);
            config.videoBandwidth = config.getIntSetting("video_bandwidth", config.videoBandwidth);
            config.videoWidth = config.getIntSetting("video_width", config.videoWidth);
            config.videoHeight = config.getIntSetting("video_height", config.videoHeight);
            config.videoMinWidth = config.getIntSetting("video_min_width", config.videoMinWidth);
            config.videoMinHeight = config.getIntSetting("video_min_height", config.videoMinHeight);
            config.videoMaxWidth = config.getIntSetting("video_max_width", config.videoMaxWidth);
            config.videoMaxHeight = config.getIntSetting("video_max_height", config.videoMaxHeight);

            config.holdOnTransfer = config.getIntSetting("holdontransfer", config.holdOnTransfer);
            config.holdType = config.getIntSetting("holdtypeonhold", config.holdType);
            config.holdType = config.getIntSetting("holdtype", config.holdType);
            config.muteOnHold = config.getIntSetting("muteonhold", config.muteOnHold);
            config.defMute = config.getIntSetting("defmute", config.defMute);
            config.defSetMuted = config.getIntSetting("defsetmuted", config.defSetMuted);
            config.defSetHolded = config.getIntSetting("defsetholded", config.defSetHolded);

            SipCore.allowCallRedirect = config.getIntSetting("allowcallredirect", SipCore.allowCallRedirect);
            SipCore.upnpNat = config.getIntSetting("upnpnat", SipCore.upnpNat);
            SipCore.checkVolumeLevel = config.getIntSetting("checkvolumelevel", SipCore.checkVolumeLevel);

            // useCommDevice 0 sets focusAudio to 1 and 1 sets it to 2. Other values leave
            // focusAudio alone. The focusaudio key read further down overrides this.
            SipCore.useCommDevice = config.getIntSetting("usecommdevice", SipCore.useCommDevice);
            if(SipCore.useCommDevice==0)
                config.focusAudio=1;
            else  if(SipCore.useCommDevice==1)
                config.focusAudio=2;

            SipCore.disableSameCall = config.getIntSetting("disablesamecall", SipCore.disableSameCall);
            config.forceReregister = config.getIntSetting("forcereregister", config.forceReregister);
            config.ipv6Enabled = config.getBoolSetting("enableipv6", config.ipv6Enabled);
            config.searchForLocalAddress = config.getBoolSetting("searchforlocaladdress", config.searchForLocalAddress);
            config.acceptHoldChange = config.getIntSetting("acceptholdchange", config.acceptHoldChange);
            config.addContactToRoute = config.getIntSetting("addcontacttoroute", config.addContactToRoute);
            config.httpContentLength = config.getIntSetting("httpcontentlength", config.httpContentLength);

            config.voiceRecording = config.getIntSetting("voicerecording", config.voiceRecording);
            config.keepRecFiles = config.getIntSetting("keeprecfiles", config.keepRecFiles);
            // When androidvoicerecording is stored at all, it decides voiceRecording by itself: a
            // true parse gives 1, anything else gives 0. This replaces the voicerecording value
            // read just above.
            if (config.getProperty("androidvoicerecording", "").length()>0) {
                if (SipCore.parseValue(config.getProperty("androidvoicerecording", "").toLowerCase().trim(), false))
                    config.voiceRecording = 1;
                else
                    config.voiceRecording = 0;
            }

            // The upload profile is passed to setVoiceRecUpload only when non-empty. Without the
            // key, the current upload setup is not touched.
            final String prof=config.getProperty("voicerecupload","").trim();
            if (prof.length()>0) {
                config.setVoiceRecUpload(prof);
            }

            config.voiceRecFormat = config.getIntSetting("voicerecformat", config.voiceRecFormat);
            config.syncVoiceRec = config.getIntSetting("syncvoicerec", config.syncVoiceRec);
            config.maxVoiceRecDiff = config.getIntSetting("maxvoicerecdiff", config.maxVoiceRecDiff);
            // syncVoiceRec is forced to 0 whenever enableAudioStreams is below 3, even if
            // syncvoicerec was just read as non-zero.
            if(config.enableAudioStreams<3)config.syncVoiceRec=0;

            config.voiceRecordingBuff= config.getIntSetting("voicerecordingbuff", config.voiceRecordingBuff);
            config.voiceRecFilename = config.getIntSetting("voicerecfilename", config.voiceRecFilename);
            config.voiceRecordingUploadSec = config.getIntSetting("voicerecordinguploadsec", config.voiceRecordingUploadSec);

            // ftpretry is read first and uploadretry second, so uploadretry wins when both are
            // stored.
            config.uploadRetry = config.getIntSetting("ftpretry", config.uploadRetry);
            config.uploadRetry = config.getIntSetting("uploadretry", config.uploadRetry);

            config.voiceRecFilenamePrefix = config.getProperty("voicerecfilenameprefix", config.voiceRecFilenamePrefix);
            config.voiceRecordFtpUrl = config.getProperty("voicerecftp_addr", config.voiceRecordFtpUrl).trim();
            config.voiceRecordHttpUrl = config.getProperty("voicerechttp_addr", config.voiceRecordHttpUrl).trim();
            config.httpRecStreaming = config.getIntSetting("httprecstreaming", config.httpRecStreaming);

            config.waitForUnregister = config.getLongSetting( "waitforunregister", config.waitForUnregister);

            config.clearCredentialsOnUnreg = config.getIntSetting( "clearcredentialsonunreg", config.clearCredentialsOnUnreg);

            config.callerIdDisplay = config.getIntSetting( "calleriddisplay", config.callerIdDisplay);

            SipCore.autoUnregister = config.getLongSetting( "autounregister", SipCore.autoUnregister);

            config.rejectAction = config.getIntSetting( "rejectaction", config.rejectAction);
            // usehttpproxy is read first and use_httpproxy second, so the underscore spelling wins
            // when both are stored.
            config.useHttpProxy = config.getIntSetting( "usehttpproxy", config.useHttpProxy);
            config.useHttpProxy = config.getIntSetting( "use_httpproxy", config.useHttpProxy);

            config.httpMode = config.getIntSetting( "httpmode", config.httpMode);
            config.favorizeContactAddr = config.getIntSetting( "favorizecontactaddr", config.favorizeContactAddr);
            config.contactAddress = config.getIntSetting( "contactaddress", config.contactAddress);


            config.audioRecThread = config.getIntSetting( "audiorecthread", config.audioRecThread);
            config.audioPlayThread = config.getIntSetting( "audioplaythread", config.audioPlayThread);
            config.audioPlayThread2 = config.getIntSetting( "audioplaythread2", config.audioPlayThread2);
            config.asyncAudioOpen = config.getIntSetting( "asyncaudioopen", config.asyncAudioOpen);

            config.disconOnTransfer = config.getIntSetting( "discontransfer", config.disconOnTransfer);
            config.allowVendorServices = config.getIntSetting( "allowmizuservices", config.allowVendorServices);

            config.checkSubscriptionState = config.getIntSetting( "checksubscriptionstate", config.checkSubscriptionState);

            config.ackForAuthRequest = config.getIntSetting( "ackforauthrequest", config.ackForAuthRequest);

            // timer below 1 falls back to 10. timer2 outside 1..1000 also falls back to 10. Only a
            // timer2 other than 10 sets timerPeriod, as 12000 times timer2. Example: timer2 5
            // gives 60000. With timer2 10, timerPeriod keeps whatever it held.
            config.timer = config.getLongSetting( "timer", config.timer);
            if(config.timer<1) config.timer = 10;
            config.timer2 = config.getLongSetting( "timer2", config.timer2);
            if(config.timer2<1 || config.timer2>1000) config.timer2 = 10;
            if(config.timer2!=10) config.timerPeriod = (12000 * config.timer2);
            config.audioRecorder = config.getIntSetting( "audiorecorder", config.audioRecorder);
            config.useRoutingApi = config.getIntSetting( "useroutingapi", config.useRoutingApi);
            config.audioPlayer = config.getIntSetting( "audioplayer", config.audioPlayer);
            config.speakerphonePlayerMode = config.getIntSetting( "speakerphoneplayer", config.speakerphonePlayerMode);
            config.speakerphoneOutput = config.getIntSetting( "speakerphoneoutput", config.speakerphoneOutput);
            config.incomingCallAlert = config.getIntSetting( "incomingcallalert", config.incomingCallAlert);

            config.forceWifi = config.getIntSetting( "forcewifi", config.forceWifi);

            config.audioSpeakerMode = config.getIntSetting( "aspeakermode", config.audioSpeakerMode);

            config.autoUseBluetooth = config.getIntSetting( "autousebluetooth", config.autoUseBluetooth);

            config.acceptHeader = config.getProperty( "acceptheader", config.acceptHeader);
            config.allowEventsHeader = config.getProperty( "alloweventsheader", config.allowEventsHeader);
            // charset is read first and charset_sip second, so charset_sip wins when both are
            // stored.
            SipCore.charsetSip = config.getProperty( "charset", SipCore.charsetSip);
            SipCore.charsetSip = config.getProperty( "charset_sip", SipCore.charsetSip);
            SipCore.charsetBytes = config.getProperty( "charset_bytes", SipCore.charsetBytes);
            SipCore.charsetMedia = config.getProperty( "charset_media", SipCore.charsetMedia);
            // An unsupported SIP charset is swapped: UTF-8 becomes ISO-8859-1 and any other name
            // becomes UTF-8. If the replacement is also unsupported, the value is cleared.
            // Charset.isSupported throws for an illegal name; that is caught and logged at level
            // 5, and the name is then left unchanged.
            if(SipCore.charsetSip.length()>0) {
                try {
                    if (Charset.isSupported(SipCore.charsetSip)==false) {
                        if(SipCore.charsetSip.equalsIgnoreCase("UTF-8"))
                            SipCore.charsetSip="ISO-8859-1";
                        else
                            SipCore.charsetSip="UTF-8";
                        if (Charset.isSupported(SipCore.charsetSip)==false) {
                            SipCore.charsetSip="";
                        }
                    }
                } catch (final Throwable e) {
                    config.logTrace( 5, "phone.charset_sip not supported", e);
                }
            }

            // The byte charset gets the same fallback. Example: an unknown name such as "foo" is
            // replaced by UTF-8. charsetMedia has no such check.
            if(SipCore.charsetBytes.length()>0) {
                try {
                    if (Charset.isSupported(SipCore.charsetBytes)==false) {
                        if(SipCore.charsetBytes.equalsIgnoreCase("UTF-8"))
                            SipCore.charsetBytes="ISO-8859-1";
                        else
                            SipCore.charsetBytes="UTF-8";
                        if (Charset.isSupported(SipCore.charsetBytes)==false) {
                            SipCore.charsetBytes="";
                        }
                    }
                } catch (final Throwable e) {
                    config.logTrace( 5, "phone.charset_bytes not supported", e);
                }
            }
            // focusaudio, when stored, replaces the value derived from useCommDevice above.
            config.focusAudio = config.getIntSetting( "focusaudio", config.focusAudio);
            config.speakerMode = config.getIntSetting( "speakermode", config.speakerMode);

            config.rtcp = config.getBoolSetting( "rtcp", config.rtcp);
            config.prack = config.getBoolSetting( "prack", config.prack);
            config.sendRegistrationEvent = config.getBoolSetting( "sendregistrationevent", config.sendRegistrationEvent);
            SipCore.alternateLocalPorts = config.getProperty( "alternatelocalports",SipCore.alternateLocalPorts);

            config.hasConnect = config.getBoolSetting( "hasconnect", config.hasConnect);
            SipCore.hasGui = config.getBoolSetting( "hasgui", SipCore.hasGui);
            config.localAddrFromSock = config.getIntSetting( "localaddrfromsock", config.localAddrFromSock);
            config.udpConnect = config.getIntSetting( "udpconnect", config.udpConnect);
            config.optionsAnswer = config.getIntSetting( "optionsanswer", config.optionsAnswer);

            config.voicemail = config.getIntSetting( "voicemail", config.voicemail);

            // adbtlc is parsed with a default of 0. Only the two exact values 741 and 914 trigger
            // setBChange() or setAChange() on the stack; any other value does nothing.
            int _adbcode = SipCore.parseValue(config.getProperty("adbtlc", ""), 0);
            if (_adbcode == 741) stack.setBChange();
            else if (_adbcode == 914) stack.setAChange();

            // voicemail is forced off below license level 30, after its key was read. The
            // voicemail number is still read either way.
            if(config.licenseLevel<30)
                config.voicemail=0;
            SipCore.voicemailNumber = config.getProperty( "voicemailnum", SipCore.voicemailNumber);
            // mustconnect, when stored, overrides the value the register key set earlier in this
            // method.
            config.mustConnect = config.getBoolSetting( "mustconnect", config.mustConnect);
            config.preferUserSettings = config.getBoolSetting( "preferusersettings", config.preferUserSettings);

            config.hasHold = config.getBoolSetting( "hashold", config.hasHold);
            config.hasMute = config.getBoolSetting( "hasmute", config.hasMute);

            config.checkSrvRecords = config.getIntSetting("checksrvrecords", config.checkSrvRecords);
            config.srvCanFailover = config.getIntSetting("srvcanfailower", config.srvCanFailover);
            config.srvAllWeight = config.getIntSetting("srvallweight", config.srvAllWeight);

            config.hasRedial = config.getBoolSetting("hasredial", config.hasRedial);

            config.useAudioDevicePlayback = config.getBoolSetting("useaudiodeviceplayback", config.useAudioDevicePlayback);
            config.useAudioDeviceRecord = config.getBoolSetting("useaudiodevicerecord", config.useAudioDeviceRecord);

            config.hasConference = config.getBoolSetting("hasconference", config.hasConference);
            config.hasAudio = config.getBoolSetting("hasaudio", config.hasAudio);
            SipCore.logToConsole = config.getBoolSetting("logtoconsole", SipCore.logToConsole);

            config.changeAudioDevImmediate = config.getBoolSetting("changeaudiodevimmediate", config.changeAudioDevImmediate);
            config.forceGc = config.getIntSetting("forcegc", config.forceGc);
            config.invRecordRoute = config.getBoolSetting("invrecordroute", config.invRecordRoute);
            config.changeSpToRing = config.getIntSetting("changesptoring", config.changeSpToRing);
            SipCore.sendSessionProgress = config.getIntSetting("sendsessionprogress", SipCore.sendSessionProgress);

            config.discCode = config.getIntSetting("disccode", config.discCode);
            config.disableLocalhostQuery = config.getIntSetting("disablelocalhostquery", config.disableLocalhostQuery);
            config.userRejectDiscCode = config.getIntSetting("userrejectdisccode", config.userRejectDiscCode);
            config.keepAliveIval = config.getLongSetting("keepaliveival", config.keepAliveIval);
            // sipkeepalive defaults to true, so only a stored value that parses false clears
            // keepAliveIval. The keepaliveival value read just above is then replaced by 0.
            if(SipCore.parseValue(config.getProperty("sipkeepalive", "").trim(), true)==false)
                config.keepAliveIval=0;
            config.rtpKeepAliveIval = config.getLongSetting("rtpkeepaliveival", config.rtpKeepAliveIval);
            config.keepAliveType = config.getIntSetting("keepalivetype", config.keepAliveType);
            // presenceexpiresec is read first and presenceexpire second, so presenceexpire wins
            // when both are stored.
            config.presenceExpire = config.getLongSetting("presenceexpiresec", config.presenceExpire);
            config.presenceExpire = config.getLongSetting("presenceexpire", config.presenceExpire);
            // ringtimeot and ringtimeout are both read, and the later ringtimeout wins when both
            // are stored.
            config.ringTimeout = SipCore.parseNumber(config.getProperty("ringtimeot", ""), config.ringTimeout);
            config.ringTimeout = SipCore.parseNumber(config.getProperty("ringtimeout", ""), config.ringTimeout);
            // A call timeout below 1 means no per-call limit from this key, and maxCallDuration is
            // set to the fixed 64800000. Any positive value is copied as is.
            config.callTimeout = SipCore.parseNumber(config.getProperty("calltimeout", ""), config.callTimeout);
            if(config.callTimeout<1) {
                config.maxCallDuration = 64800000L;
            } else {
                config.maxCallDuration = config.callTimeout;
            }
            // Three spellings of the popup flag are read in turn, the last stored one winning.
            // incomingcallpopup then overrides them: above 0 turns the popup on, 0 turns it off,
            // and a negative or missing value leaves it.
            config.hasIncomingCallPopup = SipCore.parseValue(config.getProperty("hasincomigcall", ""), config.hasIncomingCallPopup);
            config.hasIncomingCallPopup = SipCore.parseValue(config.getProperty("hasincomingcall", ""), config.hasIncomingCallPopup);
            config.hasIncomingCallPopup = SipCore.parseValue(config.getProperty("hasincomingcallpopup", ""), config.hasIncomingCallPopup);
            int incallpop = SipCore.parseValue(config.getProperty("incomingcallpopup", ""), -1);
            if (incallpop>0)
                config.hasIncomingCallPopup = true;
            else if (incallpop==0)
                config.hasIncomingCallPopup = false;

            config.hasLogo = SipCore.parseValue(config.getProperty("haslogo", ""), config.hasLogo);
            config.stereoMode = SipCore.parseValue(config.getProperty("stereomode", ""), config.stereoMode);

            config.startRecordingFirst = SipCore.parseValue(config.getProperty("startrecordingfirst", ""), config.startRecordingFirst);
            config.enableAecOnMac = SipCore.parseValue(config.getProperty("enableaeconmac", ""), config.enableAecOnMac);
            config.opusOnMac32bit = SipCore.parseValue(config.getProperty("opusonmac32bit", ""), config.opusOnMac32bit);

            config.sendRtpOnMuted = SipCore.parseValue(config.getProperty("sendrtponmuted", ""), config.sendRtpOnMuted);
            config.checkHeadset = SipCore.parseValue(config.getProperty("checkheadset", ""), config.checkHeadset);

            SipCore.fcmSent = SipCore.parseValue(config.getProperty("fcmsent", ""),SipCore.fcmSent);
            config.sendRtpIfOpenFail = SipCore.parseValue(config.getProperty("sendrtponfailed", ""), config.sendRtpIfOpenFail);
            config.getProperty("messagedlg","");
            config.sendMac = SipCore.parseValue(config.getProperty("sendmac", ""), config.sendMac);
            config.sendSipLine = config.getProperty("sendsipline", config.sendSipLine);
            config.customRingtone = config.getProperty("ringtone", config.customRingtone);
            config.playDtmfSound = SipCore.parseValue(config.getProperty("playdtmfsound", ""), config.playDtmfSound);
            config.beepOnConnect = SipCore.parseValue(config.getProperty("beeponconnect", ""), config.beepOnConnect);
            config.beepOnIncoming = SipCore.parseValue(config.getProperty("beeponincoming", ""), config.beepOnIncoming);
            config.ringInCall = SipCore.parseValue(config.getProperty("ringincall", ""), config.ringInCall);
            config.geolocation = SipCore.parseValue(config.getProperty("geolocation", ""), config.geolocation);
            config.altExternPublicIp = SipCore.parseValue(config.getProperty("altexternpublicip", ""), config.altExternPublicIp);
            config.extCheckLocalIp = SipCore.parseValue(config.getProperty("extchecklocalip", ""), config.extCheckLocalIp);
            config.beepType = SipCore.parseValue(config.getProperty("beeptype", ""), config.beepType);
            config.vadStatIval = SipCore.parseNumber(config.getProperty("vadstat_ival", ""), config.vadStatIval);
            config.enableNoMicVoiceWarning = SipCore.parseValue(config.getProperty("enablenomicvoicewarning", ""), config.enableNoMicVoiceWarning);
            config.vadStat = SipCore.parseValue(config.getProperty("vadstat", ""), config.vadStat);
            // vadStat 1 becomes 2 when getCpuSpeed() is above 1500. Any vadStat above 1 then moves
            // vad to 4 when vad is below 4 and not 1. Example: vad 2 becomes 4, vad 1 stays 1. The
            // alwaysvad and vad keys read next can still override it.
            if (config.vadStat==1) {
                if (config.getCpuSpeed()>1500)
                    config.vadStat = 2;
            }
            if (config.vadStat>1 && (config.vad<4 && config.vad!=1))
                config.vad = 4;
            config.vad = SipCore.parseValue(config.getProperty("alwaysvad", ""), config.vad);
            config.vad = SipCore.parseValue(config.getProperty("vad", ""), config.vad);
            config.proximitySensor = SipCore.parseValue(config.getProperty("proximitysensor", ""), config.proximitySensor);
            config.plc = SipCore.parseValue(config.getProperty("plc", ""), config.plc);
            config.aec = SipCore.parseValue(config.getProperty("aec", ""), config.aec);
            // aec2 defaults to 1. A value of 0 or less clears fastAecLevel, 2 or more sets it to
            // 2, and 3 or more also sets aecVolume to 2. At 1, fastAecLevel becomes 2 only when
            // aec is above 2. The aec_fast and aec_volume keys then override, and fastAecLevel 1
            // without aec is dropped to 0.
            int aec2=SipCore.parseValue(config.getProperty("aec2", ""), 1);
            if (aec2<=0)
                config.fastAecLevel = 0;
            else {
                if (aec2>1) {
                    config.fastAecLevel = 2;
                    if (aec2>2)
                        config.aecVolume = 2;
                } else {
                    if (config.aec>2)
                        config.fastAecLevel = 2;
                }
            }
            config.fastAecLevel = SipCore.parseValue(config.getProperty("aec_fast", ""), config.fastAecLevel);
            config.aecVolume = SipCore.parseValue(config.getProperty("aec_volume", ""), config.aecVolume);
            if ((config.aec<=0 ) && config.fastAecLevel==1) config.fastAecLevel = 0;
            config.denoise = SipCore.parseValue(config.getProperty("denoise", ""), config.denoise);
            // silencesupress can hold -1, which the automatic rule below turns into 0 or 1.
            config.silenceSuppressLevel = SipCore.parseValue(config.getProperty("silencesupress", ""), config.silenceSuppressLevel);
            // silenceSuppressLevel -1 means automatic. It turns on only above speed 1000 when getNetworkType()
            // returns 0 or less and silenceSupressForce is not 0. silenceSupressForce is read
            // after this check, so the check uses its earlier value.
            if (config.silenceSuppressLevel==-1) {
                config.silenceSuppressLevel = 0;
                if (config.getCpuSpeed() > 1000 && (config.getNetworkType()<=0) && config.silenceSupressForce!=0) {
                    stack.log(5, "EVENT, auto enable silence supress on slow network");
                    config.silenceSuppressLevel = 1;
                }
            }
            // A forced value of 0 or 1 replaces whatever silenceSuppressLevel was derived. Other values
            // leave it alone.
            config.silenceSupressForce = SipCore.parseValue(config.getProperty("silencesupressforce", ""), config.silenceSupressForce);
            if (config.silenceSupressForce==0) config.silenceSuppressLevel = 0;
            else if (config.silenceSupressForce==1) config.silenceSuppressLevel = 1;

            // qualityLevel is raised to 3 on devices faster than 2000 and never lowered here.
            if( SipCore.qualityLevel<3 && config.getCpuSpeed()>2000 )
                SipCore.qualityLevel=3;


            // The agc and denoise keys are read again here with the current fields as fallbacks,
            // so they keep the values from their earlier reads.
            config.agc = SipCore.parseValue(config.getProperty("agc", ""), config.agc);
            config.denoise = SipCore.parseValue(config.getProperty("denoise", ""), config.denoise);
            // silencesupress_fast falls back to silenceSuppressLevel, not to its own field. With
            // no key stored, it copies the level derived above.
            config.silenceSupressFast = SipCore.parseValue(config.getProperty("silencesupress_fast", ""), config.silenceSuppressLevel);
            config.agc = SipCore.parseValue(config.getProperty("agc", ""), config.agc);
            config.agcFast = SipCore.parseValue(config.getProperty("agc_fast", ""), config.agcFast);

            // codecframecount goes to videoKeySet and inccodecframecount to videoKeyLevel.
            // applyCodecSettings changes videoKeyLevel by device speed only while videoKeySet is
            // 0.
            config.videoKeySet = SipCore.parseValue(config.getProperty("codecframecount", ""), config.videoKeySet);
            config.useLastRecvFrameCount = SipCore.parseValue(config.getProperty("uselastrecvframecount", ""), config.useLastRecvFrameCount);
            config.ptime = SipCore.parseValue(config.getProperty("ptime", ""), config.ptime);
            config.videoKeyLevel = SipCore.parseValue(config.getProperty("inccodecframecount", ""), config.videoKeyLevel);
            config.incCodecFrameCountHttp = SipCore.parseValue(config.getProperty("inccodecframecounthttp", ""), config.incCodecFrameCountHttp);
            config.autoServerSelect = SipCore.parseValue(config.getProperty("autoserverselect", ""), config.autoServerSelect);
            config.hasVolume = SipCore.parseValue(config.getProperty("hasvolume", "").toLowerCase().trim(), config.hasVolume);
            SipCore.hasChat = SipCore.parseValue(config.getProperty("haschat", "").toLowerCase().trim(), SipCore.hasChat);
            config.hasCall = SipCore.parseValue(config.getProperty("hascall", "").toLowerCase().trim(), config.hasCall);
            config.volumeIcons = SipCore.parseValue(config.getProperty("volumeicons", "").toLowerCase().trim(),  config.volumeIcons);
            config.pwdEncrypted = SipCore.parseValue(config.getProperty("pwdencrypted", "").toLowerCase().trim(),  config.pwdEncrypted);
            SipCore.encryptionMethod = SipCore.parseValue(config.getProperty("encryptionmethod", "").toLowerCase().trim(),  SipCore.encryptionMethod);
            SipCore.encryptionSeries = SipCore.parseValue(config.getProperty("encryptionseries", "").toLowerCase().trim(),  SipCore.encryptionSeries);
            // initEncryption runs only when the series is above 1, after both the method and the
            // series have been read.
            if( SipCore.encryptionSeries >1 )
                config.initEncryption();
            config.aecRecBuffCount = SipCore.parseValue(config.getProperty("aecrecbuffcount", "").toLowerCase().trim(), config.aecRecBuffCount);
            config.stats = SipCore.parseValue(config.getProperty("stats", "").toLowerCase().trim(), config.stats);
            // jsscripstats is read after stats, so it wins when both are stored.
            config.stats = SipCore.parseValue(config.getProperty("jsscripstats", "").toLowerCase().trim(), config.stats);

            config.webphoneToJsMode = SipCore.parseValue(config.getProperty("webphonetojsmode", "").toLowerCase().trim(), config.webphoneToJsMode);
            config.keepDeviceAwakeInCall = SipCore.parseValue(config.getProperty("keepdeviceawakeincall", "").toLowerCase().trim(), config.keepDeviceAwakeInCall);
            config.httpSessionTimeout = SipCore.parseNumber(config.getProperty("httpsessiontimeout", "").toLowerCase().trim(),  config.httpSessionTimeout);
            config.aecFilterLength = SipCore.parseValue(config.getProperty("aecfilterlength", "").toLowerCase().trim(),  config.aecFilterLength);
            config.checkIfSdpReceived = SipCore.parseValue(config.getProperty("checkifsdpreceived", "").toLowerCase().trim(),  config.checkIfSdpReceived);
            config.unlockPhone = SipCore.parseValue(config.getProperty("unlockphone", "").toLowerCase().trim(),  config.unlockPhone);
            config.multilineGui = SipCore.parseValue(config.getProperty("multilinegui", "").toLowerCase().trim(),  config.multilineGui);
            config.handleAppletStop = SipCore.parseValue(config.getProperty("handleappletstop", "").toLowerCase().trim(),  config.handleAppletStop);
            config.cpuAlwaysPartialLock = SipCore.parseValue(config.getProperty("cpualwayspartiallock", "").toLowerCase().trim(),  config.cpuAlwaysPartialLock);
            config.cpuPartialLock = SipCore.parseValue(config.getProperty("cpupartiallock", "").toLowerCase().trim(),  config.cpuPartialLock);
            config.autoMute = SipCore.parseNumber(config.getProperty("automute", "").toLowerCase().trim(),  config.autoMute);
            config.autoAccept = SipCore.parseValue(config.getProperty("autoaccept", "").toLowerCase().trim(),  config.autoAccept);
            config.autoAcceptSipHeader = config.getProperty("autoacceptsipheader", config.autoAcceptSipHeader).toLowerCase();
            config.autoIgnore = SipCore.parseValue(config.getProperty("autoignore", "").toLowerCase().trim(),  config.autoIgnore);
            config.checkNativeCall = SipCore.parseValue(config.getProperty("checknativecall", "").toLowerCase().trim(),  config.checkNativeCall);
            config.hideAutoCalls = SipCore.parseValue(config.getProperty("hideautocalls", "").toLowerCase().trim(),  config.hideAutoCalls);
            config.useNativeAudio = SipCore.parseValue(config.getProperty("usenativeaudio", "").toLowerCase().trim(),  config.useNativeAudio);
            SipCore.volumeCheckMode = SipCore.parseValue(config.getProperty("checkvolumesettings","").toLowerCase().trim(),  SipCore.volumeCheckMode);
            SipCore.separateChatDiag = SipCore.parseValue(config.getProperty("separatechatdiag","").toLowerCase().trim(),  SipCore.separateChatDiag);

            config.rejectOnPhoneBusy = SipCore.parseValue(config.getProperty("rejectonphonebusy","").toLowerCase().trim(),  config.rejectOnPhoneBusy);
            // onvoipbusy stays 3 unless rejectonvoipbusy is stored. When stored, the value 3 is
            // resolved by speed: 0 below 770, 1 otherwise. Only then is rejectOnBusy set, true
            // only for 0. The rejectonbusy key read further down overrides it. onvoipbusy is also
            // used by the forwarding rule below.
            int onvoipbusy=3;
            if (config.getProperty("rejectonvoipbusy","").length() > 0) {
                onvoipbusy = SipCore.parseNumber(config.getProperty("rejectonvoipbusy", "").toLowerCase().trim(), 3);
                if(onvoipbusy==3) {
                    if (config.getCpuSpeed()<770)
                        onvoipbusy=0;
                    else
                        onvoipbusy=1;
                }
                config.rejectOnBusy = (onvoipbusy==0);
            }
            config.callForwardOnBusy = config.getProperty("callforwardonbusy", config.callForwardOnBusy ).trim();
            config.callForwardAlways = config.getProperty("callforwardalways", config.callForwardAlways ).trim();
            config.callForwardOnNoAnswer = config.getProperty("callforwardonnoanswer", config.callForwardOnNoAnswer ).trim();
            config.callForwardOnNoAnswerTimeout = config.getIntSetting("callforwardonnoanswertimeout", config.callForwardOnNoAnswerTimeout);
            config.allowTransferNotConnectedCalls = SipCore.parseValue(config.getProperty("allowtransfernotconnectedcalls","").toLowerCase().trim(),  config.allowTransferNotConnectedCalls);
            config.rejectOnBusy = SipCore.parseValue(config.getProperty("rejectonbusy","").toLowerCase().trim(),  config.rejectOnBusy);

            config.autoHold = SipCore.parseNumber(config.getProperty("autohold", "").toLowerCase().trim(), config.autoHold);
            config.detectDtmf = SipCore.parseNumber(config.getProperty("detectdtmf", "").toLowerCase().trim(), config.detectDtmf);


            // autoanswer_forward defaults to -1, which changes nothing. 0 and 1 clear every
            // forward and set autoAccept false or true. 2 makes callForwardAlways the first
            // non-empty of itself, busy, target and no-answer. 3 moves always, or busy, into the
            // target. 4 and 5 set autoIgnore to 1 or 2. Values above 5 change nothing.
            int autoans=SipCore.parseNumber(config.getProperty("autoanswer_forward", "").toLowerCase().trim(), -1);
            if (autoans>=0 ) {
                if (autoans==0)  {
                    config.callForwardAlways = "";
                    config.callForwardTarget = "";
                    config.callForwardOnNoAnswer = "";
                    config.autoIgnore = 0;
                    config.autoAccept = false;
                }
                else if (autoans==1) {
                    config.callForwardAlways = "";
                    config.callForwardTarget = "";
                    config.callForwardOnNoAnswer = "";
                    config.autoIgnore = 0;
                    config.autoAccept = true;
                }
                else if (autoans==2) {
                    // Each fallback runs only while callForwardAlways is still empty, so the first
                    // non-empty source wins. The target is then cleared, so only the
                    // always-forward is left.
                    if(config.callForwardAlways.length()<=0)
                        config.callForwardAlways = config.callForwardOnBusy;
                    if(config.callForwardAlways.length()<=0)
                        config.callForwardAlways = config.callForwardTarget;
                    if(config.callForwardAlways.length()<=0)
                        config.callForwardAlways = config.callForwardOnNoAnswer;
                    config.callForwardTarget = "";
                    config.autoIgnore = 0;
                    config.autoAccept = false;
                }
                else if (autoans==3) {
                    // The target takes callForwardAlways first, or the busy forward if that is
                    // empty. callForwardAlways is then cleared, so the call is sent only to the
                    // target.
                    if(config.callForwardTarget.length()<=0)
                        config.callForwardTarget = config.callForwardAlways;
                    if(config.callForwardTarget.length()<=0)
                        config.callForwardTarget = config.callForwardOnBusy;
                    config.callForwardAlways = "";
                    config.autoIgnore = 0;
                    config.autoAccept = false;
                }
                else if (autoans==4) {
                    config.callForwardAlways = "";
                    config.callForwardTarget = "";
                    config.autoIgnore = 1;
                    config.autoAccept = false;
                }
                else if (autoans==5) {
                    config.callForwardAlways = "";
                    config.callForwardTarget = "";
                    config.autoIgnore = 2;
                    config.autoAccept = false;
                }

            }

            // The busy forward is kept only when rejectOnPhoneBusy is 2 or rejectonvoipbusy was
            // stored as 2. Example: with no rejectonvoipbusy key, onvoipbusy stays 3, so a
            // rejectOnPhoneBusy of 0 clears callForwardOnBusy.
            if (config.rejectOnPhoneBusy!=2 && onvoipbusy!=2) config.callForwardOnBusy = "";

            // xdidchange works as a countdown across loads. Each call with a positive value
            // subtracts one and saves it. Example: 3 is stored back as 2, and at 0 it stays 0.
            SipCore.didChangeState = SipCore.parseValue(config.getProperty("xdidchange", "").trim(),  SipCore.didChangeState);
            if (SipCore.didChangeState>0) {
                SipCore.didChangeState--;
                config.saveIntSetting("xdidchange",SipCore.didChangeState);
            }

            config.recAudioBuffers = SipCore.parseValue(config.getProperty("recaudiobuffers", "").toLowerCase().trim(),  config.recAudioBuffers);
            config.recAudioMode = SipCore.parseValue(config.getProperty("recaudiomode", "").toLowerCase().trim(),  config.recAudioMode);

            // polling and jsscriptpoll are read in turn, and pollingInterval starts as a copy of
            // the final value.
            config.polling = SipCore.parseValue(config.getProperty("polling", "").toLowerCase().trim(),  config.polling);
            config.polling = SipCore.parseValue(config.getProperty("jsscriptpoll", "").toLowerCase().trim(),  config.polling);
            config.pollingInterval = config.polling;
            // Four spellings of the JS events flag are read in turn, and the last one stored wins.
            config.jsEvents = SipCore.parseValue(config.getProperty("events", "").toLowerCase().trim(),  config.jsEvents);
            config.jsEvents = SipCore.parseValue(config.getProperty("jsscriptevents", "").toLowerCase().trim(),  config.jsEvents);
            config.jsEvents = SipCore.parseValue(config.getProperty("jsscriptevent", "").toLowerCase().trim(),  config.jsEvents);
            config.jsEvents = SipCore.parseValue(config.getProperty("javascriptevents", "").toLowerCase().trim(),  config.jsEvents);


            config.setFinalCodec = SipCore.parseValue(config.getProperty("setfinalcodec", "").toLowerCase().trim(),  config.setFinalCodec);

            config.dtmfMode = SipCore.parseValue(config.getProperty("dtmfmode", "").toLowerCase().trim(),  config.dtmfMode);
            SipCore.backgroundCalls = SipCore.parseValue(config.getProperty("backgroundcalls", "").toLowerCase().trim(),  SipCore.backgroundCalls);
            config.sendEarlyDtmf = SipCore.parseValue(config.getProperty("sendearlydtmf", "").toLowerCase().trim(),  config.sendEarlyDtmf);
            config.pcmaEncoderMode = SipCore.parseValue(config.getProperty("pcmaencmode", "").toLowerCase().trim(),  config.pcmaEncoderMode);
            // With a media timeout below 1, mediatimeoutnotify falls back to 0 rather than to its
            // current value. So the notify time is cleared unless it is stored explicitly.
            config.mediaTimeout = SipCore.parseNumber(config.getProperty("mediatimeout", "").toLowerCase().trim(),  config.mediaTimeout);
            if( config.mediaTimeout<1 )
                config.mediaTimeoutNotify = SipCore.parseNumber(config.getProperty("mediatimeoutnotify", "").toLowerCase().trim(),  0L);
            else
                config.mediaTimeoutNotify = SipCore.parseNumber(config.getProperty("mediatimeoutnotify", "").toLowerCase().trim(),  config.mediaTimeoutNotify);
            config.maxSipMessageSize = SipCore.parseValue(config.getProperty("maxsipmessagesize", "").toLowerCase().trim(),  config.maxSipMessageSize);
            SipCore.normalizeNumber = SipCore.parseValue(config.getProperty("normalizenumber", "").toLowerCase().trim(),  SipCore.normalizeNumber);
            config.canCloseAudioLine = SipCore.parseValue(config.getProperty("cancloseaudioline", "").toLowerCase().trim(),  config.canCloseAudioLine);
            config.noStopRing = SipCore.parseValue(config.getProperty("nostopring", "").toLowerCase().trim(),  config.noStopRing);
            config.stopRingBeforePlay = SipCore.parseValue(config.getProperty("stopringbeforeplay", "").toLowerCase().trim(),  config.stopRingBeforePlay);
            config.singleAudioStream = SipCore.parseValue(config.getProperty("singleaudiostream", "").toLowerCase().trim(),  config.singleAudioStream);
            config.forceSingleAudioStream = SipCore.parseValue(config.getProperty("forcesingleautiostream", "").toLowerCase().trim(),  config.forceSingleAudioStream);
            config.strictAudioCheck = SipCore.parseValue(config.getProperty("strictaudiocheck", "").toLowerCase().trim(),  config.strictAudioCheck);
            config.jsAsyncSend = SipCore.parseValue(config.getProperty("jsasyncsend", "").toLowerCase().trim(),  config.jsAsyncSend);
            config.separateAudioPlayerForEp = SipCore.parseValue(config.getProperty("separateaudioplayerforep", "").toLowerCase().trim(),  config.separateAudioPlayerForEp);
            config.dnsLookup = SipCore.parseValue(config.getProperty("dnslookup", "").toLowerCase().trim(),  config.dnsLookup);
            config.saveDnsResults = SipCore.parseValue(config.getProperty("savednsresults", "").toLowerCase().trim(),  config.saveDnsResults);
            config.waitForClose = SipCore.parseValue(config.getProperty("waitforclose", "").toLowerCase().trim(),  config.waitForClose);
            config.tlsPolicy = SipCore.parseValue(config.getProperty("tlspolicy", "").toLowerCase().trim(),  config.tlsPolicy);
            config.tlsContext = config.getProperty("tlscontext",config.tlsContext );
            config.sipDomain = config.getProperty("sipdomain",config.sipDomain );
            SipCore.ssidVal = config.getProperty( "ssidval", SipCore.ssidVal);
            // changesptoring is read a second time here through parseValue, with the value from
            // the earlier getIntSetting read as its fallback.
            config.changeSpToRing = SipCore.parseValue(config.getProperty("changesptoring", "").toLowerCase().trim(),  config.changeSpToRing);

            config.increasePriority = SipCore.parseValue(config.getProperty("increasepriority","").toLowerCase().trim(),  config.increasePriority);
            // offlinechat is read twice: once parsed into offlineChat and once kept as the raw
            // trimmed text in offlineChatStr.
            SipCore.offlineChat = SipCore.parseValue(config.getProperty("offlinechat","").trim(),  SipCore.offlineChat);
            SipCore.offlineChatStr = config.getProperty("offlinechat",SipCore.offlineChatStr).trim();
            SipCore.base64Chat = SipCore.parseValue(config.getProperty("base64chat","").trim(),  SipCore.base64Chat);

            // Only the exact texts true and false map to 5 and 2. Any other text is parsed as a
            // number: a positive number n gives n+3, 0 gives 0, and a negative or missing value
            // leaves the field. Example: "2" gives 5. The earlymedia key can override only on this
            // numeric path.
            final String sem=config.getProperty( "sendearlymedia", "");
            if (sem.equals("true")) {
                config.sendEarlyMedia = 5;
            } else  if (sem.equals("false")) {
                config.sendEarlyMedia = 2;
            } else  {
                int sem2=SipCore.parseValue(config.getProperty( "sendearlymedia", "").toLowerCase().trim(), -1);
                if (sem2>=0) {
                    if (sem2>0) sem2+=3;
                    config.sendEarlyMedia = sem2;
                }
                config.sendEarlyMedia = SipCore.parseValue(config.getProperty("earlymedia", "").toLowerCase().trim(),  config.sendEarlyMedia);
            }
        } catch (final Throwable e) {
            config.initError = 3;
            config.logException(3, "init 0", e);
        }
    }

    /**
     * Resolves the runtime settings that need the stack: the auto-call flag, the server address
     * (placeholders, short codes, fixed and preconfigured addresses, the upper server and
     * autoprovisioning), serverMode by domain, and the account names. Most reads go through
     * getSetting rather than getProperty.
     */
    final void applyServerSettings() {
        // phase is used only to tag the log message if the null check itself throws.
        int phase=0;

        try {
            phase++;
            // A null stack ends the whole method here, since the return leaves the method from
            // inside the try. No later group runs.
            if(stack==null)
            {
                phase++;
                config.log(1, "ERROR, wp is null on init", false);
                return;
            }

        } catch (final Throwable e) {
            config.logException(3,"init 43434 ("+SipCore.toStr(phase)+")",e);
        }


        try {
            // autoCallMode above 1 makes a set but unparsable value default to true, and 1 makes
            // it default to false. A mode of 0 or less keeps the current hasDestination as the
            // fallback. The call setting is used when non-empty; otherwise autocall is used.
            if (config.autoCallMode>0) {
                if (config.autoCallMode>1) {
                    if (config.getSetting("call", "", true).length() > 0)
                        stack.hasDestination = SipCore.parseValue(config.getSetting("call", "", true).toLowerCase().trim(), true);
                    else
                        stack.hasDestination = SipCore.parseValue(config.getSetting("autocall", "", true).toLowerCase().trim(), true);
                } else {
                    if (config.getSetting("call", "", true).length() > 0)
                        stack.hasDestination = SipCore.parseValue(config.getSetting("call", "", true).toLowerCase().trim(), false);
                    else
                        stack.hasDestination = SipCore.parseValue(config.getSetting("autocall", "", true).toLowerCase().trim(), false);
                }
            }
            else
            {
                if (config.getSetting("call", "", true).length() > 0)
                    stack.hasDestination = SipCore.parseValue(config.getSetting("call", "", true).toLowerCase().trim(), stack.hasDestination);
                else
                    stack.hasDestination = SipCore.parseValue(config.getSetting("autocall", "", true).toLowerCase().trim(), stack.hasDestination);
            }
        } catch (final Throwable e) {}

        try {
            // The upper server address and domain are lowercased and trimmed and always logged,
            // even when empty.
            config.upperServerAddress = config.getSetting("upperserver", config.upperServerAddress, true).toLowerCase().trim();
            SipCore.upperServerDomain = config.getSetting("upperserverdomain", SipCore.upperServerDomain, true).toLowerCase().trim();
            config.log(5, "EVENT, upper server set0 to "+config.upperServerAddress+" "+SipCore.upperServerDomain,false);
            // allowedServers is extended only when it is already non-empty, contains the token
            // uppersrv and does not already contain the address. Example: ",uppersrv," plus a.b
            // gives ",uppersrv,,a.b,".
            if (config.upperServerAddress.length()>0 && SipCore.allowedServers.length()>0 && SipCore.allowedServers.indexOf(config.upperServerAddress)<0 && SipCore.allowedServers.indexOf("uppersrv")>=0) {
                SipCore.allowedServers = SipCore.allowedServers +","+ config.upperServerAddress.toLowerCase()+ ",";
            }
            if (SipCore.upperServerDomain.length()>0 && SipCore.allowedServers.length()>0 && SipCore.allowedServers.indexOf(SipCore.upperServerDomain)<0 && SipCore.allowedServers.indexOf("uppersrv")>=0) {
                SipCore.allowedServers = SipCore.allowedServers +","+ SipCore.upperServerDomain.toLowerCase()+ ",";
            }

            // The original address comes from serveraddress_orig, then serveraddress, both
            // defaulting to the preconfigured address, and then the user-entered
            // serveraddress_user. The s63g45 setting, if present, replaces the result.
            final String serverUserVal = config.getSetting( "serveraddress_user", "", true).trim();
            String serverOrigVal = config.getSetting("serveraddress_orig",SipCore.preconfigServerAddress,true).trim();
            if (serverOrigVal.trim().length()<=0)
                serverOrigVal = config.getSetting("serveraddress",SipCore.preconfigServerAddress,true).trim();
            if (serverOrigVal.trim().length()<=0)
                serverOrigVal = serverUserVal;
            String serveraddressVal = config.getSetting("s63g45", serverOrigVal,true).trim();

            // A fixed short name, matched ignoring case, is expanded to the voip host under
            // vendorDomain.
            if (serveraddressVal.length()>0 && serveraddressVal.equalsIgnoreCase("acmetel"))
                serveraddressVal="voip."+config.vendorDomain;

            // dtmfEnabled is cleared first and set again only when the address is one of the
            // placeholder texts. The address is then blanked and the problem is shown through
            // setStatus. The ENTER and SERVERADDRESS prefixes are matched case-sensitively; the
            // other placeholders are matched ignoring case.
            stack.dtmfEnabled=false;
            if (serveraddressVal.equalsIgnoreCase("YOURSIPDOMAIN.COM") || serveraddressVal.equalsIgnoreCase("serveraddress") || serveraddressVal.equalsIgnoreCase("YOURSIPDOMAIN") || serveraddressVal.equalsIgnoreCase("mydomain.com") || serveraddressVal.indexOf("ENTER ")==0 || serveraddressVal.indexOf("SERVERADDRESS")==0) {
                stack.dtmfEnabled=true;
                serveraddressVal = "";
                config.log(1, "ERROR, the serveraddress is not configured", false);
                stack.setStatus("Serveraddress is not configured");
            }
            // true if the server was given as a short code (no dot) that needs provisioning
            boolean tmpserver=false;
            // The first dotless value among user, address, upper address, upper domain and the raw
            // parameters marks tmpserver and becomes the opCode. The upper sources count only when
            // upperServerMode is above 0. If none is dotless, the opCode comes from the first
            // non-empty of user, address, upper address and upper domain, without tmpserver.
            // Example: user entry "1234" gives tmpserver and opCode from "1234".
            if (serverUserVal.length() > 0 && serverUserVal.indexOf(".") < 0) {
                tmpserver=true;
                config.opCode = SipCore.toOpCode(serverUserVal, serverUserVal);
            } else if (serveraddressVal.length() > 0 && serveraddressVal.indexOf(".") < 0) {
                tmpserver=true;
                config.opCode = SipCore.toOpCode(serveraddressVal, serveraddressVal);
            } else if (config.upperServerAddress.length() > 0 && config.upperServerAddress.indexOf(".") < 0 && SipCore.upperServerMode > 0) {
                tmpserver=true;
                config.opCode = SipCore.toOpCode(config.upperServerAddress, config.upperServerAddress);
            } else if (SipCore.upperServerDomain.length() > 0 && SipCore.upperServerDomain.indexOf(".") < 0 && SipCore.upperServerMode > 0) {
                tmpserver=true;
                config.opCode = SipCore.toOpCode(SipCore.upperServerDomain, SipCore.upperServerDomain);
            } else if (config.getParam("serveraddress").length() > 0 && config.getParam("serveraddress").indexOf(".") < 0) {
                tmpserver=true;
                config.opCode = SipCore.toOpCode(config.getParam("serveraddress"), config.getParam("serveraddress"));
            } else if (config.getParam("upperserver").length() > 0 && config.getParam("upperserver").indexOf(".") < 0 && SipCore.upperServerMode > 0) {
                tmpserver=true;
                config.opCode = SipCore.toOpCode(config.getParam("upperserver"), config.getParam("upperserver"));
            } else if (config.getParam("upperserverdomain").length() > 0 && config.getParam("upperserverdomain").indexOf(".") < 0 && SipCore.upperServerMode > 0) {
                tmpserver=true;
                config.opCode = SipCore.toOpCode(config.getParam("upperserverdomain"), config.getParam("upperserverdomain"));
            } else if (serverUserVal.length() > 0) {
                config.opCode = SipCore.toOpCode(serverUserVal, serverUserVal);
            }
            else if (serveraddressVal.length() > 0) {
                config.opCode = SipCore.toOpCode(serveraddressVal, serveraddressVal);
            }
            else if (config.upperServerAddress.length() > 0) {
                config.opCode = SipCore.toOpCode(config.upperServerAddress, config.upperServerAddress);
            } else if (SipCore.upperServerDomain.length() > 0) {
                config.opCode = SipCore.toOpCode(SipCore.upperServerDomain, SipCore.upperServerDomain);
            }
            // A user-entered value with a dot after its first character replaces an address that
            // is empty or has no dot.
            if ((serveraddressVal.length()<=0 || serveraddressVal.indexOf(".")<0 ) && serverUserVal.length()>0 && serverUserVal.indexOf(".")>0 )
                serveraddressVal = serverUserVal;
            // A fixed server address wins unless keepUserServer is set and an address is already
            // present.
            if (SipCore.fixedServerAddress.length() > 0) {
                if (!config.keepUserServer || serveraddressVal.length()<=0)
                    serveraddressVal = SipCore.fixedServerAddress;
            }
            // The preconfigured address is the last fallback, taken only when it contains a dot
            // and the current address is empty or dotless.
            if ((serveraddressVal.length()<=0 || serveraddressVal.indexOf(".")<0 ) && SipCore.preconfigServerAddress.length()>0 && SipCore.preconfigServerAddress.indexOf(".")>0 )
                serveraddressVal = SipCore.preconfigServerAddress;
            // With a provider id and upper-server mode on, a dotted upper domain replaces a
            // dotless upper address. Otherwise, at mode 2 or above, a dotted fallback fills a
            // dotless or empty upper address.
            if (config.providerId.length()>0 && SipCore.upperServerMode>0) {
                if (((config.upperServerAddress.length() > 0 && config.upperServerAddress.indexOf(".") > 0) || SipCore.upperServerDomain.length() <= 0 || SipCore.upperServerDomain.indexOf(".") <= 0)) {
                    if ((config.upperServerAddress.length() <= 0 || config.upperServerAddress.indexOf(".") <= 0) && SipCore.upperServerFallback.length() > 0 && SipCore.upperServerFallback.indexOf(".") > 0 && SipCore.upperServerMode > 1) {
                        config.upperServerAddress = SipCore.upperServerFallback;
                        config.log(5, "EVENT, upper server set2 to " + config.upperServerAddress, false);
                    }
                } else {
                    config.upperServerAddress = SipCore.upperServerDomain;
                    config.log(5, "EVENT, upper server set1 to " + config.upperServerAddress, false);
                }
            }

            // Provisioning runs only when autoProvisioning is positive and either the server was a
            // short code or autoProvisioning is 2 or more. With a dotted address, the state
            // becomes 3 for a forced level, a provider with a dotless upper address, or an opCode
            // that differs from the saved lastopcode; otherwise it stays 1. A dotless address
            // gives 4. Example: autoProvisioning 1 and server "1234" give state 4.
            config.provisioningState=0;
            if (SipCore.autoProvisioning>0 && (tmpserver || SipCore.autoProvisioning>=2)) {
                config.provisioningState=1;
                if(SipCore.provisioningDisabled || config.provisioningMode==1)
                    config.provisioningState=0;
                else if (serveraddressVal.length()>0 && serveraddressVal.indexOf(".")>=0 ) {
                    if (SipCore.autoProvisioning>=3)
                        config.provisioningState=3;
                    else if (config.providerId.length() > 0 && SipCore.upperServerMode > 1 && (config.upperServerAddress.length()<=0 || config.upperServerAddress.indexOf(".")<0 ))
                        config.provisioningState=3;
                    else
                    if (config.opCode.length()>0) {
                        config.lastOpCode = config.getParam( "lastopcode");
                        // An empty saved lastopcode leaves the state at 1, so a first run with a
                        // dotted address does not force provisioning.
                        if (config.lastOpCode.length()>0) {
                            if (!config.opCode.equals(config.lastOpCode))
                                config.provisioningState= 3;
                        }
                    }
                }
                else
                    config.provisioningState=4;

                // When a provider id exists, state 3 is lowered to 2. The call below then uses the
                // non-blocking variant instead of the forced one.
                if (config.provisioningState==3) {
                    if (config.providerId.length()>0 )
                        config.provisioningState=2;
                }



                config.log(5, "EVENT, autoprovisioning check " + SipCore.toStr(SipCore.autoProvisioning) + " " + SipCore.toStr(config.provisioningState) + " " + serveraddressVal + " "+ config.upperServerAddress, false);
                // States 3 and above call autoProvision with (true, false, 1), and states 1 and 2
                // call it with (false, true, 2). In both cases a non-empty provisionedServer
                // replaces the address and caps the state at 1. Only a failure in the forced case
                // is reported through setStatus.
                if(config.provisioningState>=3) {
                    config.autoProvision( config.opCode,true,false,1);
                    if(config.provisionedServer.length()>0) {
                        if(config.provisioningState>1) config.provisioningState=1;
                        serveraddressVal = config.provisionedServer;
                        config.log(5, "EVENT, upperserver after autoprovisioning a is: "+serveraddressVal, false);
                    }
                    else
                    {
                        config.log(1, "ERROR, autoprovisioning failed", false);
                        stack.setStatus("Autoprovisioning failed");
                        config.log(5, "EVENT, upperserver after autoprovisioning b is: "+serveraddressVal, false);
                    }
                }
                else if(config.provisioningState>0) {
                    config.autoProvision( config.opCode,false,true,2);
                    if(config.provisionedServer.length()>0) {
                        if(config.provisioningState>1) config.provisioningState=1;
                        serveraddressVal = config.provisionedServer;
                        config.log(5, "EVENT, upperserver after autoprovisioning c is: "+serveraddressVal, false);
                    }
                    else
                    {
                        config.log(5, "EVENT, upperserver after autoprovisioning d is: "+serveraddressVal, false);
                    }

                }
            }

            // The placeholder check is repeated after provisioning, because the address may have
            // been replaced since the first check. An empty address sets dtmfEnabled without any
            // status message.
            if (serveraddressVal.length()<=0 ) {
                stack.dtmfEnabled=true;
            }
            else if (serveraddressVal.equalsIgnoreCase("YOURSIPDOMAIN.COM") || serveraddressVal.equalsIgnoreCase("serveraddress") || serveraddressVal.equalsIgnoreCase("YOURSIPDOMAIN") || serveraddressVal.equalsIgnoreCase("mydomain.com") || serveraddressVal.indexOf("ENTER ")==0 || serveraddressVal.indexOf("SERVERADDRESS")==0) {
                stack.dtmfEnabled=true;
                serveraddressVal = "";
                config.log(1, "ERROR, the serveraddress is not configured correctly", false);
                stack.setStatus("Serveraddress is not configured correctly");
            }
            // The tunnel address is the final fallback when the address is still empty or dotless.
            if ((serveraddressVal.length()<=0 || serveraddressVal.indexOf(".")<0 ) && config.tunnelAddress.length()>0 && config.tunnelAddress.indexOf(".")>0 ) {
                serveraddressVal = config.tunnelAddress;
                config.log(5, "EVENT, set serveraddr after tunnel server addr: "+serveraddressVal, false);
            }

            // Addresses under vendorDomain switch serverMode to 7 (unless it is already 3 or
            // more), set g729Level to 2 and raise the license to at least 40. Other addresses undo
            // profile 7 when a default profile exists.
            if (serveraddressVal.indexOf(config.vendorDomain)>=0)
            {
                if(SipCore.serverMode<3) {
                    SipCore.serverMode = 7;
                }
                SipCore.g729Level=2;
                if (config.licenseLevel<40) {
                    config.licenseLevel = 40;
                }
                config.log(5, "EVENT,set iswsptrt1 to "+SipCore.toStr(SipCore.serverMode), false);
            }
            else if (SipCore.serverMode==7  && SipCore.defaultServerMode>=0) {
                SipCore.serverMode = SipCore.defaultServerMode;
                config.log(5, "EVENT,set iswsptrt2 to "+SipCore.toStr(SipCore.serverMode), false);
            }
            stack.log(5,"EVENT, serveraddress setting is " + serveraddressVal + " ("+config.statusString( 78498,true,false)+")");

            // With sipTransport 2 and no colon in the address, port 5061 is appended. An address
            // that already holds a colon, such as one with a port or an IPv6 literal, is left
            // alone.
            if( config.sipTransport==2 && serveraddressVal.indexOf(':')<0 )
                serveraddressVal+=":5061";

            // The stored serveraddress parameter is rewritten to stack.server, read right after
            // setDisplayText, only when the two differ. Nothing is shown or saved when a fixed
            // address exists.
            if (serveraddressVal.length() > 0 && SipCore.fixedServerAddress.length()<=0) {
                stack.setDisplayText(serveraddressVal);
                if (!config.getSetting("serveraddress", "", true).trim().equals(stack.server)) {
                    config.setParam("serveraddress", stack.server, false, 0);
                }
            }
            if (config.usernameOverride.length() > 0) {
                stack.label = config.usernameOverride;
            }
            // Stale cached names are cleared when username and sipusername differ and the saved
            // old pair matched each other. Example: old pair 100/100, username 200 and sipusername
            // 100 clears the sipusername cache. If the old name equals the current username
            // instead, the username cache is cleared.
            String usernameVal = config.decodeCredential( config.getSetting("username", "", true));
            String sipusernameVal = config.decodeCredential( config.getSetting("sipusername", "", true));
            String oldusernameVal = config.getSetting("oldusername", "", true);
            String oldsipusernameVal = config.getSetting("oldsipusername", "", true);
            if (usernameVal.length()>0 && sipusernameVal.length()>0 && !usernameVal.equals(sipusernameVal)) {
                if (oldusernameVal.length()>0 && oldsipusernameVal.length()>0 && oldusernameVal.equals(oldsipusernameVal)) {
                    if (oldusernameVal.equals(sipusernameVal)) {
                        stack.log(5, "EVENT,clear old cached sipusername " + sipusernameVal);
                        config.saveProperty("sipusername", "");
                        config.saveProperty("oldsipusername", "");
                    } else if (oldusernameVal.equals(usernameVal))
                    {
                        stack.log(5, "EVENT,clear old cached username " + usernameVal);
                        config.saveProperty("username", "");
                        config.saveProperty("oldusername", "");
                    }
                }
            }

            // The display username comes from callerid (defaulting to the current label), then
            // username, then t47r41. Each setting uses the previous value as its default. The
            // placeholder USERNAME is blanked when the password parameter is PASSWORD and no hash
            // exists.
            String callerIdVal = config.decodeCredential(config.getSetting("callerid", stack.label, true));
            String username4Val = config.decodeCredential( config.getSetting("username", callerIdVal, true));
            usernameVal = config.getSetting("t47r41", username4Val, true).trim();
            if (usernameVal.equals("USERNAME") && config.getParam("password").equals("PASSWORD") && config.passwordHash.length()<=0)
                usernameVal="";
            stack.label = usernameVal;

            // The auth name comes from sipusername (defaulting to stack.authUserName), then
            // authusername. Under the same placeholder condition, it is replaced by the resolved
            // username.
            String authName3Val = config.decodeCredential( config.getSetting("sipusername", stack.authUserName, true));
            sipusernameVal = config.decodeCredential( config.getSetting("authusername", authName3Val, true));
            if (sipusernameVal.equals("USERNAME") && config.getParam("password").equals("PASSWORD") && config.passwordHash.length()<=0)
                sipusernameVal=usernameVal;
            if (sipusernameVal.equals("USERNAME") && config.getParam("password").equals("PASSWORD") && config.passwordHash.length()<=0)
                sipusernameVal="";
            // When the auth name equals the username or is empty, a callerid that decodes to
            // something different splits the two. Example: username 100 with callerid 200 gives
            // auth name 100 and label 200.
            if (sipusernameVal.equals(usernameVal) || sipusernameVal.length()<=0 ) {
                if (config.getSetting("callerid", usernameVal, true).length()>0)
                {
                    String cidtmp = config.decodeCredential(config.getSetting("callerid", usernameVal, true));
                    if (!cidtmp.equals(usernameVal)) {
                        sipusernameVal=usernameVal;
                        usernameVal=cidtmp;
                        stack.label=usernameVal;
                    }
                }
            }
            stack.authUserName = sipusernameVal;
            stack.log(5,"EVENT,sipusername (auth) is "+sipusernameVal);
            stack.log(5,"EVENT,username (callerid) is "+usernameVal);
            stack.log(5,"EVENT,callto is "+SipCore.callTo+" "+stack.defaultTarget);
            // authUser takes the displayname setting, falling back to its current value. The catch
            // around this group is empty, so any failure above leaves the remaining names unset
            // without a log entry.
            stack.authUser=config.getSetting("displayname", stack.authUser, true);
        } catch (final Throwable e) {}

    }

    /**
     * Reloads the parameters and decides the tunneling level and whether the tunnel is encrypted.
     * When a tunnel server applies, it rewrites the stack's server and route fields to use it. It
     * then applies serverMode, protocol rules, the proxy, assorted settings and the video options,
     * ending with the rule that switches video off.
     */
    final void applyTunnelingSettings() {
        try {
            stack.log(5,"EVENT, "+config.instanceName+" trigger txr");
            // The parameters are reloaded before any getSetting read in this method, so the values
            // read below are the fresh ones.
            config.reloadParams("",false,false);
            // tunnelingval is only the default passed to the usetunneling setting below. It is 0
            // once more than 102 tunneled calls are counted without the pro check passing, 2 when
            // tunneling was already 2 or more, and 1 otherwise.
            int tunnelingval=1;
            if (config.tunneledCallCount>102 && !SipCore.isPro())
                tunnelingval = 0;
            else if (SipCore.useTunneling>=2)
                tunnelingval = 2;
            // encryptionMode 1 takes the first non-empty of four setting spellings, falling back
            // to the current flag. 0 always clears the flag and 2 always sets it. Other modes
            // leave it alone.
            if (config.encryptionMode==1 ) {
                String encryptedval = config.getSetting("encrypt", "", true);
                if (encryptedval.length() <= 0)
                    encryptedval = config.getSetting("encrypted", "", true);
                if (encryptedval.length() <= 0)
                    encryptedval = config.getSetting("useencryption", "", true);
                if (encryptedval.length() <= 0)
                    encryptedval = config.getSetting("use_encryption", "", true);
                SipCore.encryptTunnel = SipCore.parseValue(encryptedval.toLowerCase().trim(), SipCore.encryptTunnel);
            }
            else if (config.encryptionMode==0) {
                SipCore.encryptTunnel = false;
            }
            else if (config.encryptionMode==2) {
                SipCore.encryptTunnel = true;
            }
            // An encrypted tunnel with no direct server clears stunMode unless it is 4 or more.
            // This test uses encryptTunnel as it stands now, before the tunneling level below can
            // change it.
            if (SipCore.encryptTunnel && SipCore.directServerAddress.length()<=0 && SipCore.stunMode<4) SipCore.stunMode = 0;
            // The call count is updated after tunnelingval was computed, so that default used the
            // count from before this call.
            config.tunneledCallCount = SipCore.parseValue(config.getSetting("currtunneledcall", "", true), config.tunneledCallCount);
            SipCore.useTunneling = SipCore.parseValue(config.getSetting("usetunneling", "", true).toLowerCase().trim(), tunnelingval);
            // Tunneling level 1 is dropped when no direct server exists, key-based encryption is
            // not fully in place (method 21, encrypted, non-empty mediaServerKey), and there is no
            // server or no account name at all. Example: an empty server with method 0 turns it
            // off.
            if (SipCore.useTunneling==1 && ((SipCore.encryptionMethod!=21 || SipCore.encryptTunnel==false || config.mediaServerKey.length()<=0)
                    && (SipCore.directServerAddress.length()<=0))
                    && (stack.server.length()<=0 || (stack.authUserName.length()<=0 && stack.label.length()<=0))
                    ) {
                stack.log(5,"EVENT,disable tunneling 1");
                SipCore.useTunneling = 0;
            }
            // At 100 or more tunneled calls without the pro check, tunneling is turned off, a
            // message is shown with the call count and a warning is logged.
            if (SipCore.useTunneling>0 && config.tunneledCallCount>=100 && SipCore.isPro()==false) {
                stack.log(5,"EVENT,disable tunneling 2");
                SipCore.useTunneling = 0; //limit reached
                String msg="You must upgrade to AcmeDroidPro ($39) if you wish to continue using the tunneling service (the Acmetel tunneling service was already used for "+SipCore.toStr(config.tunneledCallCount)+" calls)";
                config.showMessage(msg, 0);
                stack.log(0, "WARNING,tunneling call limit reached. Upgrade to Pro needed.");
            }

            // The tunneling level now decides both flags: below 2 clears them and 2 or more sets
            // them. This replaces the encryptTunnel value worked out from encryptionMode above.
            if( SipCore.useTunneling < 2 ) {
                SipCore.autoTransportDetect = false;
                SipCore.encryptTunnel = false;
            }
            else
            {
                stack.log(4,"EVENT,tunneling set to 1aaa");
                SipCore.autoTransportDetect = true;
                SipCore.encryptTunnel = true;
            }

            // Level 1 with a direct server, no proxy, no tunnel server and a transport other than
            // 1 turns both flags back on.
            if (SipCore.useTunneling==1 && (SipCore.directServerAddress.length()>0 && stack.proxySetting.length()<=0) &&(SipCore.tunnelServerAddress.length()<=0) && config.sipTransport!=1)
            {
                stack.log(4,"EVENT,tunneling set to 1a");
                SipCore.autoTransportDetect = true;
                SipCore.encryptTunnel = true;
            }
            else if (SipCore.useTunneling>1 )
            {
                stack.log(4,"EVENT,tunneling set to 2");
                SipCore.autoTransportDetect = true;
                SipCore.encryptTunnel = true;
                // The original server is copied into upperServerAddress before stack.server is
                // overwritten, because directServerAddress is used only as a holding slot and is
                // cleared at the end. The proxy, outbound, route and alt fields are blanked, then
                // pointed at the tunnel host and port. This happens only when there is no upper
                // server yet.
                if (SipCore.tunnelServerAddress.length()>0 && stack.server.length()>0 && config.upperServerAddress.length()<=0) {
                    stack.log(4,"EVENT,tunneling set to 2b "+SipCore.tunnelServerAddress);
                    stack.outboundAddress = "";
                    stack.outboundIp = "";
                    stack.outboundPort = 0;
                    stack.proxyHost = "";
                    stack.proxySetting = "";
                    stack.proxyIp = "";
                    stack.proxyPort = 0;
                    stack.audioCodec = "";
                    stack.routeIp = "";
                    stack.routePort = 0;
                    stack.altAddress = "";
                    stack.altIp = "";
                    stack.altPort = 0;

                    SipCore.directServerAddress = stack.server;
                    config.upperServerAddress=SipCore.directServerAddress;
                    stack.server = SipCore.tunnelServerAddress;
                    stack.audioCodec = stack.server;
                    stack.outboundAddress = stack.server;
                    stack.routeIp = config.resolveAddress(SipCore.hostOf(SipCore.tunnelServerAddress), 0,true);
                    stack.routePort = SipCore.portOf(SipCore.tunnelServerAddress);
                    SipCore.directServerAddress = "";

                }
            }
            else if (SipCore.useTunneling==1 && stack.proxySetting.length()<=0 && SipCore.tunnelServerAddress.length()>0 && config.sipTransport!=1 && stack.server.length()>0 && (config.secureHost.equals(SipCore.hostOf(stack.server)) && config.canUseAddress(config.resolveAddress(SipCore.hostOf(stack.server), 0,true))  )  )
            {
                stack.log(4,"EVENT,tunneling set to 1a");
                stack.outboundAddress = "";
                stack.outboundIp = "";
                stack.outboundPort = 0;
                stack.proxyHost = "";
                stack.proxySetting = "";
                stack.proxyIp = "";
                stack.proxyPort = 0;
                stack.audioCodec = "";
                stack.routeIp = "";
                stack.routePort = 0;
                stack.altAddress = "";
                stack.altIp = "";
                stack.altPort = 0;


                SipCore.autoTransportDetect = true;
                SipCore.encryptTunnel = true;
                SipCore.directServerAddress = stack.server;
                stack.server = SipCore.tunnelServerAddress;
                stack.audioCodec = stack.server;
                config.upperServerAddress=SipCore.directServerAddress;
                stack.routeIp = config.resolveAddress(SipCore.hostOf(SipCore.tunnelServerAddress), 0,true);
                stack.routePort = SipCore.portOf(SipCore.tunnelServerAddress);
                stack.altPort = -1;
                stack.altIp = "";
            }
            else if (SipCore.useTunneling==1)
            {
                stack.log(4,"EVENT,tunneling set to 1b");
            }

        } catch (final Throwable e) {}

        try {
            // serverMode is re-checked against stack.server, which may now be the tunnel host. The
            // rule is the one applyServerSettings applies to vendorDomain.
            if (stack.server.indexOf(config.vendorDomain)>=0)
            {
                if(SipCore.serverMode<3) {
                    SipCore.serverMode = 7;
                }
                SipCore.g729Level=2;
                if (config.licenseLevel<40) {
                    config.licenseLevel = 40;
                }
                config.log(5,"EVENT,set iswsptrt3 to "+SipCore.toStr(SipCore.serverMode), false);
            }
            else if (SipCore.serverMode==7 && SipCore.defaultServerMode>=0) {
                SipCore.serverMode = SipCore.defaultServerMode;
                config.log(5,"EVENT,set iswsptrt4 to "+SipCore.toStr(SipCore.serverMode), false);
            }

            // Protocols 3 to 5 force encryptionMode 2 and clear stunMode and rport without the
            // stunMode-4 exception used elsewhere. Otherwise, only an encrypted tunnel with no
            // direct server clears rport and stun.
            if(config.serverProtocol()==3 || config.serverProtocol()==4 || config.serverProtocol()==5) {
                config.encryptionMode = 2;
                SipCore.stunMode = 0;
                config.useRport = 0;
            }
            else
            {
                if (SipCore.encryptTunnel && SipCore.directServerAddress.length()<=0) {
                    config.useRport = 0;
                    SipCore.stunMode = 0;
                }
            }

            // Each value has a plain and a cfg spelling, and the cfg setting is read second, so it
            // wins when both are stored.
            config.networkSpeed = SipCore.parseValue(config.getSetting("networkspeed","",true).toLowerCase().trim(),  config.networkSpeed);
            config.networkSpeed = SipCore.parseValue(config.getSetting("cfgnetworkspeed","",true).toLowerCase().trim(),  config.networkSpeed);
            config.cpuSpeed = SipCore.parseValue(config.getSetting("cpuspeed","",true).toLowerCase().trim(),  config.cpuSpeed);
            config.cpuSpeed = SipCore.parseValue(config.getSetting("cfgcpuspeed","",true).toLowerCase().trim(),  config.cpuSpeed);
            config.setQos = SipCore.parseValue(config.getSetting("setqos","",true).toLowerCase().trim(),  config.setQos);

        } catch (final Throwable e) {}


        try {
            // The proxy comes from proxyaddress, then sipproxy, then the SipCore proxy address.
            SipCore.proxyAddress = config.getSetting( "proxyaddress", SipCore.proxyAddress,true).trim();
            // proxySetting reads proxyaddress with an empty default, so that the sipproxy setting
            // and then SipCore.proxyAddress can fill it in turn.
            stack.proxySetting = config.getSetting( "proxyaddress","",true).trim();
            if (stack.proxySetting.length() <= 0) stack.proxySetting = config.getSetting( "sipproxy", "",true).trim();
            if(stack.proxySetting.length()<=0) stack.proxySetting=SipCore.proxyAddress;
            // The call-to target is shown through setNotifyText only when the stack has no default
            // target.
            if (SipCore.callTo.length()>0 && stack.defaultTarget.length()<=0)
                stack.setNotifyText(SipCore.callTo);
            // A proxy is applied only when there is no fixed server address, or when the proxy
            // equals SipCore.proxyAddress ignoring case. The same host is used for both proxyHost
            // and activeProxy.
            if(stack.proxySetting.length()>0 && (SipCore.fixedServerAddress.length()<=0 || stack.proxySetting.equalsIgnoreCase(SipCore.proxyAddress) )) {
                stack.proxyHost = stack.proxySetting;
                stack.activeProxy = stack.proxyHost;
            }

            config.numRewriteRules=config.numRewriteRules;
            // The rewrite rules from the settings replace the stored ones only when longer.
            // Example: "abc" replaces "a", but "a" does not replace "abc".
            String tmpchar = config.getSetting("numrewriterules", config.numRewriteRules,true).trim();
            if (tmpchar.length()>config.numRewriteRules.length())
                config.numRewriteRules = tmpchar;
            if(config.numRewriteRules.length()>0) stack.log(5, "EVENT, number rewrite rules: "+config.numRewriteRules);
        } catch (final Throwable e) {}

        try {
            // The custom SIP header has its own try, so a failure there does not stop the API keys
            // and stun servers below.
            try {
                String tmpchar = config.getSetting("customsipheader", "", true).trim();
                if (tmpchar.length() > 0)
                    config.customHeaders = config.appendHeader(config.customHeaders, tmpchar);
            } catch (final Throwable e) {}


            config.apiKey = config.getSetting("apikey", config.apiKey, true).trim();
            config.serverApiKey = config.getSetting("serverapikey", config.serverApiKey, true).trim();
            config.serverApiUrl = config.getSetting("serverapiurl", config.serverApiUrl, true).trim();
            config.archive = config.getSetting("archive", config.archive, true).trim();

            // httpServerAddress, continuousCallTo and both stun servers use empty defaults, so
            // each of them is cleared whenever its setting is missing.
            SipCore.httpServerAddress = config.getSetting("httpserveraddress", "", true).trim();

            config.bargeInHeader = config.getSetting("bargeinheader",config.bargeInHeader,true).trim();
            config.wpNotificationPrefix = config.getSetting("wpnotificationprefix",config.wpNotificationPrefix,true).trim();
            config.continuousCallTo = config.getSetting("continouscallto","",true).trim();
            SipCore.stunServer = config.getSetting("stunserver","",true).trim();
            SipCore.stunServer2 = config.getSetting("stunserver2","",true).trim();
            SipCore.remoteHttpPort = SipCore.parseValue(config.getSetting("remotehttpport",""  ,true).toLowerCase().trim(),  SipCore.remoteHttpPort);
            SipCore.remoteTunnelTlsPort = SipCore.parseValue(config.getSetting("remotetunneltlsport",""  ,true).toLowerCase().trim(),  SipCore.remoteTunnelTlsPort);
            config.udpTos = SipCore.parseValue(config.getSetting( "udptos","",true).toLowerCase().trim(),  config.udpTos);
            config.doAecFastManual = SipCore.parseValue(config.getSetting( "doaec_fast_manual","",true).toLowerCase().trim(),  config.doAecFastManual);
            config.sendReinviteOnNoAudio = SipCore.parseValue(config.getSetting( "sendreinviteonnoaudio","",true).toLowerCase().trim(),  config.sendReinviteOnNoAudio);
            config.stunNotOkCount = SipCore.parseValue(config.getSetting( "stunisnotokcount","",true).toLowerCase().trim(),  config.stunNotOkCount);
            config.stunNotOkCount2 = SipCore.parseValue(config.getSetting( "stunisnotokcount2","",true).toLowerCase().trim(),  config.stunNotOkCount2);
            config.vibrateMode = SipCore.parseValue(config.getSetting( "vibrate","",true).toLowerCase().trim(),  config.vibrateMode);

            // Call counters, the last codec, device hashes and jitter history come from
            // getProperty, not getSetting, and keep their values when the key is missing.
            config.allCallCount = SipCore.parseValue(config.getProperty( "allcallcount","").toLowerCase().trim(),  config.allCallCount);
            config.allSuccCallCount = SipCore.parseValue(config.getProperty( "allsucccallcount","").toLowerCase().trim(),  config.allSuccCallCount);
            config.lastCodecUsed = SipCore.parseValue(config.getProperty( "lastcodecused", "").toLowerCase().trim(),  config.lastCodecUsed);

            config.audioDeviceHash = SipCore.parseValue(config.getProperty( "audiodevicehash", "").toLowerCase().trim(),  config.audioDeviceHash);
            config.audioDeviceHash2 = SipCore.parseValue(config.getProperty( "audiodevicehash2", "").toLowerCase().trim(),  config.audioDeviceHash2);

            config.jitterStartHistory = SipCore.parseValue(config.getProperty( "stat_jitter_start", "").toLowerCase().trim(),  config.jitterStartHistory);
            config.jitterAllHistory = SipCore.parseValue(config.getProperty( "stat_jitter_all", "").toLowerCase().trim(),  config.jitterAllHistory);



            config.exitMethod = SipCore.parseValue(config.getProperty( "exitmethod", "").toLowerCase().trim(),  config.exitMethod);
            SipCore.fastExit = SipCore.parseValue(config.getProperty( "fastexit", "").toLowerCase().trim(),  SipCore.fastExit);
            SipCore.systemExit = SipCore.parseValue(config.getProperty( "systemexit", "").toLowerCase().trim(),  SipCore.systemExit);
            config.exitUrl = config.getProperty("exiturl",config.exitUrl ).trim();

            SipCore.knownDomain = config.getProperty("knowndomain",SipCore.knownDomain ).trim();
            SipCore.knownIp = config.getProperty("knownip",SipCore.knownIp ).trim();
            config.skipAudioDevFail = SipCore.parseValue(config.getProperty( "skipaudiodevfail", "").toLowerCase().trim(),  config.skipAudioDevFail);

            config.remoteTcpTunnelingRport = SipCore.parseValue(config.getProperty( "remotetcptunnelingrport", "").toLowerCase().trim(),  config.remoteTcpTunnelingRport);



            // All video keys are skipped unless a camera exists and canUseVideo() is true. The
            // final check below still switches video off in that case.
            if (SipCore.hasCamera && config.canUseVideo()) {
                SipCore.hasVideo = SipCore.parseValue(config.getProperty("has_video", "").toLowerCase().trim(), SipCore.hasVideo);
                // videoSetting is reset to -1 on every call when no video key is stored.
                SipCore.videoSetting = SipCore.parseValue(config.getProperty("video", "").toLowerCase().trim(), -1);

                // cfgvideo wins. Without it, a video setting of 0 or less maps to mode 2, 1 to
                // mode 6, and 2 or more to mode 8. Example: video 1 gives mode 6.
                int video = SipCore.parseValue(config.getProperty("cfgvideo", "").toLowerCase().trim(), -1);
                if (video < 0 && SipCore.videoSetting>=0) {
                    if (SipCore.videoSetting<=0)
                        video = 2;
                    else if (SipCore.videoSetting==1)
                        video = 6;
                    else
                        video = 8;
                }

                // Any chosen mode first sets baseline send and accept values, then the switch
                // adjusts them per mode. Mode 7 has no case here and falls to the default, which
                // turns hasVideo off; the second switch below turns it on again.
                if (video>=0) {
                    SipCore.videoMode = video;
                    config.videoSendSdp = 1;
                    config.videoAutoAccept = 6;
                    config.videoAutoSend = 1;
                    config.videoAutoSendOnRec = 5;
                    switch (video) {
                        case 2: SipCore.hasCamera = false; SipCore.hasVideo = false; break;
                        case 4: SipCore.hasVideo = false; break;
                        case 6: SipCore.hasVideo = true; break;
                        case 8: SipCore.hasVideo = true; config.videoSendSdp = 1; config.videoAutoAccept = 10; config.videoAutoSend = 2; config.videoAutoSendOnRec = 10; config.videoPaused = false; config.videoStartTime = SipCore.now(); config.videoEndTime = 0; config.videoForced = true;  break;
                        case 10: SipCore.hasVideo = true; config.videoSendSdp = 2; config.videoAutoAccept = 15; config.videoAutoSend = 2; config.videoAutoSendOnRec = 15; config.videoPaused = false; config.videoStartTime = SipCore.now(); config.videoEndTime = 0; config.videoForced = true;  break;
                        default: SipCore.hasVideo = false;
                    }

                }

                {
                    // The detailed keys are read when hasVideo is on or the mode is above 2. Mode
                    // 4, for example, still reads them even though it has switched hasVideo off.
                    if(SipCore.hasVideo || video>2) {
                        config.videoTestMode = SipCore.parseValue(config.getProperty("video_testmode", "").toLowerCase().trim(), config.videoTestMode);
                        config.videoSendSdp = SipCore.parseValue(config.getProperty("video_sendsdp", "").toLowerCase().trim(), config.videoSendSdp);
                        config.videoAutoAccept = SipCore.parseValue(config.getProperty("video_autoaccept", "").toLowerCase().trim(), config.videoAutoAccept);
                        config.videoAutoSendOnRec = SipCore.parseValue(config.getProperty("video_autosendonrec", "").toLowerCase().trim(), config.videoAutoSendOnRec);
                        config.videoAutoSend = SipCore.parseValue(config.getProperty("video_autosend", "").toLowerCase().trim(), config.videoAutoSend);

                        config.videoRecorderLaunchMode = SipCore.parseValue(config.getProperty("video_recorderlaunchmode", "").toLowerCase().trim(), config.videoRecorderLaunchMode);
                        config.videoPlayerLaunchMode = SipCore.parseValue(config.getProperty("video_playerlaunchmode", "").toLowerCase().trim(), config.videoPlayerLaunchMode);
                        config.videoDownloadMode = SipCore.parseValue(config.getProperty("video_downloadmode", "").toLowerCase().trim(), config.videoDownloadMode);

                        config.h264Payload = SipCore.parseValue(config.getProperty("video_h264payload", "").toLowerCase().trim(), config.h264Payload);
                        config.h263Payload = SipCore.parseValue(config.getProperty("video_h263payload", "").toLowerCase().trim(), config.h263Payload);
                        config.mpeg4Payload = SipCore.parseValue(config.getProperty("video_mpeg4payload", "").toLowerCase().trim(), config.mpeg4Payload);
                        // The outgoing payload numbers start equal to the incoming ones that were
                        // just read.
                        config.h264PayloadOut = config.h264Payload;
                        config.h263PayloadOut = config.h263Payload;
                        config.mpeg4PayloadOut = config.mpeg4Payload;
                        config.videoQuality = SipCore.parseValue(config.getProperty("video_profile", "").toLowerCase().trim(), config.videoQuality);

                        config.videoExitMethod = SipCore.parseValue(config.getProperty("video_exitmethod", "").toLowerCase().trim(), config.videoExitMethod);
                        config.videoExitUrl = config.getProperty("video_exiturl", config.videoExitUrl).trim();

                        config.videoMuxer = config.getProperty("video_muxer", config.videoMuxer);
                        config.videoMlibDirPlay = config.getProperty("video_mlibdirplay", config.videoMlibDirPlay);
                        config.videoMlibDirRec = config.getProperty("video_mlibdirrec", config.videoMlibDirRec);
                        config.videoSdpFilePath = config.getProperty("video_sdpfilepath", config.videoSdpFilePath);
                        config.videoSdpFileName = config.getProperty("video_sdpfilename", config.videoSdpFileName);
                        config.videoVenc = config.getProperty("video_venc", config.videoVenc);
                        config.videoCaching = SipCore.parseValue(config.getProperty("video_caching", "").toLowerCase().trim(), config.videoCaching);



                        config.videoFps = SipCore.parseValue(config.getProperty("video_fps", "").toLowerCase().trim(), config.videoFps);
                        config.videoLevel = SipCore.parseValue(config.getProperty("video_level", "").toLowerCase().trim(), config.videoLevel);
                        config.videoVWidth = SipCore.parseValue(config.getProperty("video_vwidth", "").toLowerCase().trim(), config.videoVWidth);
                        config.videoVHeight = SipCore.parseValue(config.getProperty("video_vheight", "").toLowerCase().trim(), config.videoVHeight);
                        config.videoFWidth = SipCore.parseValue(config.getProperty("video_fwidth", "").toLowerCase().trim(), config.videoFWidth);
                        config.videoFHeight = SipCore.parseValue(config.getProperty("video_fheight", "").toLowerCase().trim(), config.videoFHeight);
                        config.videoBitrate = SipCore.parseValue(config.getProperty("video_bitrate", "").toLowerCase().trim(), config.videoBitrate);
                        config.videoPayloadRewrite = SipCore.parseValue(config.getProperty("video_payloadrewrite", "").toLowerCase().trim(), config.videoPayloadRewrite);
                        config.videoPayloadRewriteRtp = SipCore.parseValue(config.getProperty("video_payloadrewrite_rtp", "").toLowerCase().trim(), config.videoPayloadRewriteRtp);

                        config.videoSeparateJvm = SipCore.parseValue(config.getProperty("video_separatejvm", "").toLowerCase().trim(), config.videoSeparateJvm);
                        config.videoLiveCache = SipCore.parseValue(config.getProperty("video_livecache", "").toLowerCase().trim(), config.videoLiveCache);
                        config.videoNetworkCache = SipCore.parseValue(config.getProperty("video_networkcache", "").toLowerCase().trim(), config.videoNetworkCache);

                        config.videoNeedLocalPlayback = SipCore.parseValue(config.getProperty("video_needlocalplayback", "").toLowerCase().trim(), config.videoNeedLocalPlayback);
                        config.videoSeparateLocalPlayback = SipCore.parseValue(config.getProperty("video_separatelocalplayback", "").toLowerCase().trim(), config.videoSeparateLocalPlayback);

                        config.videoLaunchType = SipCore.parseValue(config.getProperty("mvidelaunch_type", "").toLowerCase().trim(), config.videoLaunchType );

                        config.videoPort = SipCore.parseValue(config.getProperty("video_port", "").toLowerCase().trim(), config.videoPort);
                        config.videoPlayerPort = SipCore.parseValue(config.getProperty("video_player_port", "").toLowerCase().trim(), config.videoPlayerPort);
                        config.videoRecPort = SipCore.parseValue(config.getProperty("video_rec_port", "").toLowerCase().trim(), config.videoRecPort);
                        config.videoScreenPort = SipCore.parseValue(config.getProperty("video_screen_port", "").toLowerCase().trim(), config.videoScreenPort);

                        config.videoCodecUse = SipCore.parseValue(config.getProperty("video_codec_use", "").toLowerCase().trim(), config.videoCodecUse);

                        config.profileLevelId = config.getProperty("profilelevelid",config.profileLevelId);
                        config.sprop = config.getProperty("sprop",config.sprop);
                        config.spropOut = config.getProperty("sprop",config.spropOut);
                        // A positive frame rate or level sets both sprop fields to "d", replacing
                        // the stored sprop value.
                        if(config.videoFps>0) {
                            config.sprop ="d";
                            config.spropOut ="d";
                        }
                        if(config.videoLevel>0) {
                            config.sprop ="d";
                            config.spropOut ="d";
                        }

                        config.videoRecordParams = config.getProperty("video_recordparams",config.videoRecordParams);
                        config.videoCodecParams = config.getProperty("video_codecparams",config.videoCodecParams);

                        config.videoCodec = config.getProperty("video_codec",config.videoCodec);
                        config.videoIp = config.getProperty("video_ip",config.videoIp);
                        config.videoPlayerIp = config.getProperty("video_player_ip",config.videoPlayerIp);
                        config.videoRecIp = config.getProperty("video_rec_ip",config.videoRecIp);
                        config.videoScreenIp = config.getProperty("video_screen_ip",config.videoScreenIp);

                        config.videoHtmlPageName = config.getProperty("video_htmlpagename",config.videoHtmlPageName);
                        config.videoHtmlPageNameRec = config.getProperty("video_htmlpagenamerec",config.videoHtmlPageNameRec);
                        config.videoHtmlPageMode = config.getProperty("video_htmlpagemode",config.videoHtmlPageMode);
                        config.videoWebcamName = config.getProperty("video_webcamname",config.videoWebcamName);
                        // The webcam name is URL-encoded with UTF-8, so a space becomes a plus
                        // sign.
                        if(config.videoWebcamName.length()>0)
                            config.videoWebcamName=URLEncoder.encode(config.videoWebcamName,"UTF-8");

                        //Common parameters
                        config.videoMrl = config.getProperty("video_mrl",config.videoMrl);
                        config.videoParam1 = config.getProperty("video_param1",config.videoParam1);
                        config.videoParam2 = config.getProperty("video_param2",config.videoParam2);
                        config.videoParam3 = config.getProperty("video_param3",config.videoParam3);
                        config.videoParam4 = config.getProperty("video_param4",config.videoParam4);
                        config.videoParam5 = config.getProperty("video_param5",config.videoParam5);
                        config.videoParam6 = config.getProperty("video_param6",config.videoParam6);
                        config.videoParam7 = config.getProperty("video_param7",config.videoParam7);
                        config.videoParam8 = config.getProperty("video_param8",config.videoParam8);
                        config.videoParam9 = config.getProperty("video_param9",config.videoParam9);
                        config.videoAddParam1 = config.getProperty("video_addparam1",config.videoAddParam1);
                        config.videoAddParam2 = config.getProperty("video_addparam2",config.videoAddParam2);
                        config.videoAddParam3 = config.getProperty("video_addparam3",config.videoAddParam3);
                        config.videoPlayerMrl = config.getProperty("video_player_mrl",config.videoPlayerMrl);
                        config.videoPlayerParam1 = config.getProperty("video_player_param1",config.videoPlayerParam1);
                        config.videoPlayerParam2 = config.getProperty("video_player_param2",config.videoPlayerParam2);
                        config.videoPlayerParam3 = config.getProperty("video_player_param3",config.videoPlayerParam3);
                        config.videoPlayerParam4 = config.getProperty("video_player_param4",config.videoPlayerParam4);
                        config.videoPlayerParam5 = config.getProperty("video_player_param5",config.videoPlayerParam5);
                        config.videoPlayerParam6 = config.getProperty("video_player_param6",config.videoPlayerParam6);
                        config.videoPlayerParam7 = config.getProperty("video_player_param7",config.videoPlayerParam7);
                        config.videoPlayerParam8 = config.getProperty("video_player_param8",config.videoPlayerParam8);
                        config.videoPlayerParam9 = config.getProperty("video_player_param9",config.videoPlayerParam9);
                        config.videoPlayerAddParam1 = config.getProperty("video_player_addparam1",config.videoPlayerAddParam1);
                        config.videoPlayerAddParam2 = config.getProperty("video_player_addparam2",config.videoPlayerAddParam2);
                        config.videoPlayerAddParam3 = config.getProperty("video_player_addparam3",config.videoPlayerAddParam3);
                        config.videoRecMrl = config.getProperty("video_rec_mrl",config.videoRecMrl);
                        config.videoRecParam1 = config.getProperty("video_rec_param1",config.videoRecParam1);
                        config.videoRecParam2 = config.getProperty("video_rec_param2",config.videoRecParam2);
                        config.videoRecParam3 = config.getProperty("video_rec_param3",config.videoRecParam3);
                        config.videoRecParam4 = config.getProperty("video_rec_param4",config.videoRecParam4);
                        config.videoRecParam5 = config.getProperty("video_rec_param5",config.videoRecParam5);
                        config.videoRecParam6 = config.getProperty("video_rec_param6",config.videoRecParam6);
                        config.videoRecParam7 = config.getProperty("video_rec_param7",config.videoRecParam7);
                        config.videoRecParam8 = config.getProperty("video_rec_param8",config.videoRecParam8);
                        config.videoRecParam9 = config.getProperty("video_rec_param9",config.videoRecParam9);
                        config.videoRecAddParam1 = config.getProperty("video_rec_addparam1",config.videoRecAddParam1);
                        config.videoRecAddParam2 = config.getProperty("video_rec_addparam2",config.videoRecAddParam2);
                        config.videoRecAddParam3 = config.getProperty("video_rec_addparam3",config.videoRecAddParam3);
                        config.videoScreenMrl = config.getProperty("video_screen_mrl",config.videoScreenMrl);
                        config.videoScreenParam1 = config.getProperty("video_screen_param1",config.videoScreenParam1);
                        config.videoScreenParam2 = config.getProperty("video_screen_param2",config.videoScreenParam2);
                        config.videoScreenParam3 = config.getProperty("video_screen_param3",config.videoScreenParam3);
                        config.videoScreenParam4 = config.getProperty("video_screen_param4",config.videoScreenParam4);
                        config.videoScreenParam5 = config.getProperty("video_screen_param5",config.videoScreenParam5);
                        config.videoScreenParam6 = config.getProperty("video_screen_param6",config.videoScreenParam6);
                        config.videoScreenParam7 = config.getProperty("video_screen_param7",config.videoScreenParam7);
                        config.videoScreenParam8 = config.getProperty("video_screen_param8",config.videoScreenParam8);
                        config.videoScreenParam9 = config.getProperty("video_screen_param9",config.videoScreenParam9);
                        config.videoScreenAddParam1 = config.getProperty("video_screen_addparam1",config.videoScreenAddParam1);
                        config.videoScreenAddParam2 = config.getProperty("video_screen_addparam2",config.videoScreenAddParam2);
                        config.videoScreenAddParam3 = config.getProperty("video_screen_addparam3",config.videoScreenAddParam3);

                        // The mode switch is applied again after the video_ keys, so the mode's
                        // forced values win over stored keys. Example: mode 10 with
                        // video_autoaccept 3 still ends at 15. Mode 7 only raises values that are
                        // below its minimums.
                        if (video>=0) {
                            switch (video) {
                                case 2: SipCore.hasCamera = false; SipCore.hasVideo = false; break;
                                case 4: SipCore.hasVideo = false; break;
                                case 6: SipCore.hasVideo = true; break;
                                case 7: SipCore.hasVideo = true;
                                    if(config.videoSendSdp<=0) config.videoSendSdp = 1; if(config.videoAutoAccept<3) config.videoAutoAccept = 5; if(config.videoAutoSend<2) config.videoAutoSend = 2; if(config.videoAutoSendOnRec<10) config.videoAutoSendOnRec = 10; config.videoPaused = false; config.videoStartTime = SipCore.now(); config.videoEndTime = 0; config.videoForced = true; break;
                                case 10: SipCore.hasVideo = true; if(config.videoSendSdp<2) config.videoSendSdp = 2; config.videoAutoAccept = 15; if(config.videoAutoSend<2) config.videoAutoSend = 2; config.videoAutoSendOnRec = 15; config.videoPaused = false; config.videoStartTime = SipCore.now(); config.videoEndTime = 0; config.videoForced = true; break;
                                default: break;
                            }
                        }
                    }
                }
            }
        } catch (final Throwable e) {}

        // Video is switched off without a camera, below license level 40, or when isVideoSupported()
        // is false, whatever the keys said.
        try {
            if( !SipCore.hasCamera)
                SipCore.hasVideo=false;
            if( config.licenseLevel<40)
                SipCore.hasVideo=false;
            if( !SipCore.isVideoSupported())
                SipCore.hasVideo=false;

            // When video survives the checks above, it gets at least one SDP send mode, and accept
            // 5 with send 1 if both of those are 0 or less.
            if (SipCore.hasVideo) {
                if(config.videoSendSdp<=0) config.videoSendSdp = 1;
                if(config.videoAutoAccept<=0 && config.videoAutoSend<=0) {
                    config.videoAutoAccept = 5;
                    config.videoAutoSend = 1;
                }
            }
        } catch (final Throwable e) {}
    }


    /**
     * Builds the codec priority table and the echo, noise and gain settings from the stored codec,
     * prefcodec and aec keys and from the device's speed and network type. Value rules used below: 0
     * means off, 1 means allowed but not preferred, 2 means preferred and 3 means most preferred.
     * Later blocks in this method override earlier ones: forced values, then license caps, then
     * the high-load history, then the no-preferred-codec fallback, then user settings.
     */
    final void applyCodecSettings() {
        // true when the codec parameter is empty or -1 (automatic codec selection)
        boolean autoCodec=false;
        // Wrapping the list in commas lets each ",N," search match whole entries only. Example:
        // "1,8" becomes ",1,8,", which matches ",1," but not ",18,". An empty list becomes ",,",
        // whose length is below 3, which selects automatic mode.
        try {
            final String codecstr=","+config.getParam("codec")+",";
            // cpucount holds getNetworkType(). The three table branches below are chosen by it:
            // above 1, exactly 1, and 0 or less.
            int cpucount=config.getNetworkType();

            // A non-zero stored high-CPU history calls applyHighCpuUsage() before any codec value
            // is chosen.
            config.highCpuUsage = SipCore.parseValue(config.getProperty( "subshighcpuusage2", ""), config.highCpuUsage);
            config.highRecorderCpuUsage = SipCore.parseValue(config.getProperty( "subshighrecordercpuusage", ""), config.highRecorderCpuUsage);
            if (config.highCpuUsage!=0)
                config.applyHighCpuUsage();

            // use is set by the raw parameters (getParam, not getProperty) of the GSM, iLBC, Speex
            // and Opus flags only. G.729, PCMU and PCMA parameters do not count.
            boolean use=false;
            if( config.getParam("usegsm").length()>0 ) use=true;
            if( !use && config.getParam("use_gsm").length()>0 ) use=true;
            if( !use && config.getParam("useilbc").length()>0 ) use=true;
            if( !use && config.getParam("use_ilbc").length()>0 ) use=true;
            if( !use && config.getParam("usespeex").length()>0 ) use=true;
            if( !use && config.getParam("use_speex").length()>0 ) use=true;
            if( !use && config.getParam("usespeexwb").length()>0 ) use=true;
            if( !use && config.getParam("use_speexwb").length()>0 ) use=true;
            if( !use && config.getParam("usespeexuwb").length()>0 ) use=true;
            if( !use && config.getParam("use_speexuwb").length()>0 ) use=true;
            if( !use && config.getParam("useopus").length()>0 ) use=true;
            if( !use && config.getParam("use_opus").length()>0 ) use=true;
            if( !use && config.getParam("useopuswb").length()>0 ) use=true;
            if( !use && config.getParam("use_opuswb").length()>0 ) use=true;
            if( !use && config.getParam("useopusuwb").length()>0 ) use=true;
            if( !use && config.getParam("use_opusuwb").length()>0 ) use=true;
            if( !use && config.getParam("useopusswb").length()>0 ) use=true;
            if( !use && config.getParam("use_opusswb").length()>0 ) use=true;

            // Automatic mode is used when the codec list is empty or contains -1.
            // listenMode set to 1 by loadSettings becomes 2 here in automatic mode and 0
            // when an explicit list is given, so it never leaves this method still holding 1.
            if ( codecstr.length()<3 || codecstr.indexOf(",-1,")>=0 ) {
                autoCodec=true;
                if(SipCore.listenMode==1 )
                    SipCore.listenMode=2;
            }
            else
            {
                if(SipCore.listenMode==1 )
                    SipCore.listenMode=0;
            }

            // In automatic mode with use_xxx parameters present, the whole table is skipped and
            // the values from loadSettings stay. In every other case the table overwrites them,
            // with a warning when use_xxx parameters were also given.
            if( use && autoCodec ) {
                stack.log(5, "EVENT, codec already set with use_xxx parameters");
            }
            else {
                if( use )
                    stack.log(5, "EVENT, (warn) codec already set with use_xxx parameters but also with the codec parameter");

                stack.log(5, "EVENT, selected codecstr is "+codecstr);

                // An audioCodec equal to a fixed short name, ignoring case, is expanded to a full
                // host. A host under that domain sets serverMode 7 (unless already 3 or more),
                // g729Level 2 and licenseLevel of at least 40.
                if( stack.audioCodec.length()>0 && stack.audioCodec.equalsIgnoreCase("acmetel") )
                    stack.audioCodec = "sip.acmetel.example";

                if( stack.audioCodec.indexOf("acmetel.example")>=0) {
                    if(SipCore.serverMode<3) {
                        SipCore.serverMode = 7;
                    }
                    SipCore.g729Level=2;
                    if (config.licenseLevel<40) {
                        config.licenseLevel = 40;
                    }
                }
                else  if (SipCore.serverMode==7 && SipCore.defaultServerMode>=0) {
                    SipCore.serverMode = SipCore.defaultServerMode;
                }

                // Every codec field is zeroed before a tier fills it, so a field no tier sets
                // stays 0. For example, useOpusSwb stays 0 in the table path unless the codec list
                // names 12.
                config.useGsm = 0;
                config.useG729 = 0;
                config.usePcmu = 0;
                config.usePcma = 0;
                config.useIlbc = 0;
                config.useSpeex = 0;
                config.useSpeexWb = 0;
                config.useSpeexUwb = 0;
                config.useSpeexEnc = 0;
                config.useSpeexWbEnc = 0;
                config.useSpeexUwbEnc = 0;
                config.useOpus = 0;
                config.useOpusWb = 0;
                config.useOpusUwb = 0;
                config.useOpusSwb = 0;
                config.useOpusEnc = 0;
                config.useOpusWbEnc = 0;
                config.useOpusUwbEnc = 0;
                config.useOpusSwbEnc = 0;

                // A GSM load state other than 0 or 1 sets canLoadGsm to 1, which switches GSM off
                // near the end of this method.
                if( config.gsmLoadState()!=1 && config.gsmLoadState()!=0) {
                    config.canLoadGsm = 1;
                }

                // automatic codec priorities by network type and device speed
                if (cpucount>1) {
                    if (config.getCpuSpeed() > 4000) {
                        config.useSpeexWb = 3;
                        config.useSpeexWbEnc = 3;
                        config.useSpeexUwb = 1;
                        config.useSpeexUwbEnc = 1;
                        config.useSpeex = 1;
                        config.useSpeexEnc = 1;
                        config.useOpusWb = 3;
                        config.useOpusWbEnc = 3;
                        config.useOpusUwb = 1;
                        config.useOpusUwbEnc = 1;
                        config.useOpus = 2;
                        config.useOpusEnc = 2;
                        config.useIlbc = 2;
                        config.useG729 = 3;
                        config.usePcmu = 3;
                        config.usePcma = 2;
                        config.useGsm = 2;
                        stack.log(5, "EVENT, auto codec selection 51x");
                    } else   if (config.getCpuSpeed() > 1900) {
                        config.useSpeexWb = 3;
                        config.useSpeexWbEnc = 3;
                        config.useSpeexUwb = 1;
                        config.useSpeexUwbEnc = 1;
                        config.useSpeex = 1;
                        config.useSpeexEnc = 1;
                        config.useOpusWb = 1;
                        config.useOpusWbEnc = 1;
                        config.useOpusUwb = 1;
                        config.useOpusUwbEnc = 1;
                        config.useOpus = 2;
                        config.useOpusEnc = 2;
                        config.useIlbc = 2;
                        config.useG729 = 3;
                        config.usePcmu = 3;
                        config.usePcma = 2;
                        config.useGsm = 2;
                        stack.log(5, "EVENT, auto codec selection 51a");
                    } else   if (config.getCpuSpeed() > 1400) {
                        config.useSpeexWb = 3;
                        config.useSpeexWbEnc = 3;
                        config.useSpeexUwb = 1;
                        config.useSpeexUwbEnc = 1;
                        config.useSpeex = 1;
                        config.useSpeexEnc = 1;
                        config.useOpusWb = 1;
                        config.useOpusWbEnc = 1;
                        config.useOpusUwb = 1;
                        config.useOpusUwbEnc = 1;
                        config.useOpus = 1;
                        config.useOpusEnc = 1;
                        config.useIlbc = 2;
                        config.useG729 = 3;
                        config.usePcmu = 3;
                        config.usePcma = 2;
                        config.useGsm = 2;
                        stack.log(5, "EVENT, auto codec selection 51b");
                    }
                    else
                    if (config.getCpuSpeed() > 1160) {
                        config.useSpeexWb = 1;
                        config.useSpeexWbEnc = 1;
                        config.useSpeexUwb = 1;
                        config.useSpeexUwbEnc = 1;
                        config.useSpeex = 1;
                        config.useSpeexEnc = 1;
                        config.useOpusWb = 1;
                        config.useOpusWbEnc = 1;
                        config.useOpusUwb = 1;
                        config.useOpusUwbEnc = 1;
                        config.useOpus = 1;
                        config.useOpusEnc = 1;
                        config.useIlbc = 2;
                        config.useG729 = 3;
                        config.usePcmu = 3;
                        config.usePcma = 2;
                        config.useGsm = 1;
                        stack.log(5, "EVENT, auto codec selection 101");
                    } else
                    if (config.getCpuSpeed() > 1000) {
                        config.useSpeexWb = 1;
                        config.useSpeexWbEnc = 1;
                        config.useSpeexUwb = 1;
                        config.useSpeexUwbEnc = 1;
                        config.useSpeex = 1;
                        config.useSpeexEnc = 1;
                        config.useOpusWb = 1;
                        config.useOpusWbEnc = 1;
                        config.useOpusUwb = 0;
                        config.useOpusUwbEnc = 0;
                        config.useOpus = 1;
                        config.useOpusEnc = 1;
                        config.useIlbc = 1;
                        config.useG729 = 2;
                        config.usePcmu = 2;
                        config.usePcma = 1;
                        config.useGsm = 2;
                        stack.log(5, "EVENT, auto codec selection 52");
                    } else
                    if (config.getCpuSpeed() > 700) {
                        config.useSpeexWb = 1;
                        config.useSpeexWbEnc = 1;
                        config.useSpeexUwb = 1;
                        config.useSpeexUwbEnc = 1;
                        config.useSpeex = 1;
                        config.useSpeexEnc = 1;
                        config.useOpusWb = 0;
                        config.useOpusWbEnc = 0;
                        config.useOpusUwb = 0;
                        config.useOpusUwbEnc = 0;
                        config.useOpus = 1;
                        config.useOpusEnc = 1;
                        config.useIlbc = 1;
                        config.useG729 = 2;
                        config.usePcmu = 3;
                        config.usePcma = 2;
                        config.useGsm = 3;
                        stack.log(5, "EVENT, auto codec selection 53");
                    } else
                    if (config.getCpuSpeed() > 470) {
                        config.useSpeexWb = 1;
                        config.useSpeexWbEnc = 1;
                        config.useSpeexUwb = 0;
                        config.useSpeexUwbEnc = 0;
                        config.useSpeex = 1;
                        config.useSpeexEnc = 1;
                        config.useOpusWb = 0;
                        config.useOpusWbEnc = 0;
                        config.useOpusUwb = 0;
                        config.useOpusUwbEnc = 0;
                        config.useOpus = 1;
                        config.useOpusEnc = 1;
                        config.useIlbc = 1;
                        config.useG729 = 1;
                        config.usePcmu = 3;
                        config.usePcma = 2;
                        config.useGsm = 3;
                        // On the two slowest tiers of this branch, videoKeyLevel is set to 2 only
                        // while videoKeySet is 0.
                        if (config.videoKeySet==0) config.videoKeyLevel=2;

                        stack.log(5, "EVENT, auto codec selection 102");
                    } else {
                        config.useSpeexWb = 1;
                        config.useSpeexWbEnc = 1;
                        config.useSpeexUwb = 0;
                        config.useSpeexUwbEnc = 0;
                        config.useSpeex = 1;
                        config.useSpeexEnc = 1;
                        config.useOpusWb = 0;
                        config.useOpusWbEnc = 0;
                        config.useOpusUwb = 0;
                        config.useOpusUwbEnc = 0;
                        config.useOpus = 0;
                        config.useOpusEnc = 0;
                        config.useIlbc = 1;
                        config.useG729 = 1;
                        config.usePcmu = 3;
                        config.usePcma = 2;
                        config.useGsm = 2;
                        if (config.videoKeySet==0) config.videoKeyLevel=2;
                        stack.log(5, "EVENT, auto codec selection 54");
                    }

                }

                else if (cpucount>0) {
                    // On network type 1, videoKeyLevel is first set to 2 when
                    // videoKeySet is 0. The two slowest tiers below raise it again to 3.
                    if (config.videoKeySet==0) config.videoKeyLevel=2;

                    if (config.getCpuSpeed() > 4000) {
                        config.useSpeexWb = 2;
                        config.useSpeexWbEnc = 2;
                        config.useSpeexUwb = 1;
                        config.useSpeexUwbEnc = 1;
                        config.useSpeex = 1;
                        config.useSpeexEnc = 1;
                        config.useOpusWb = 3;
                        config.useOpusWbEnc = 3;
                        config.useOpusUwb = 1;
                        config.useOpusUwbEnc = 1;
                        config.useOpus = 2;
                        config.useOpusEnc = 2;
                        config.useIlbc = 2;
                        config.useG729 = 3;
                        config.usePcmu = 2;
                        config.usePcma = 1;
                        config.useGsm = 1;
                        stack.log(5, "EVENT, auto codec selection 101x");
                    } else if (config.getCpuSpeed() > 1900) {
                        config.useSpeexWb = 3;
                        config.useSpeexWbEnc = 3;
                        config.useSpeexUwb = 1;
                        config.useSpeexUwbEnc = 1;
                        config.useSpeex = 1;
                        config.useSpeexEnc = 1;
                        config.useOpusWb = 1;
                        config.useOpusWbEnc = 1;
                        config.useOpusUwb = 1;
                        config.useOpusUwbEnc = 1;
                        config.useOpus = 2;
                        config.useOpusEnc = 2;
                        config.useIlbc = 2;
                        config.useG729 = 3;
                        config.usePcmu = 2;
                        config.usePcma = 1;
                        config.useGsm = 1;
                        stack.log(5, "EVENT, auto codec selection 101");
                    } else
                    if (config.getCpuSpeed() > 1350) {
                        config.useSpeexWb = 2;
                        config.useSpeexWbEnc = 2;
                        config.useSpeexUwb = 1;
                        config.useSpeexUwbEnc = 1;
                        config.useSpeex = 1;
                        config.useSpeexEnc = 1;
                        config.useOpusWb = 1;
                        config.useOpusWbEnc = 1;
                        config.useOpusUwb = 1;
                        config.useOpusUwbEnc = 1;
                        config.useOpus = 1;
                        config.useOpusEnc = 1;
                        config.useIlbc = 2;
                        config.useG729 = 3;
                        config.usePcmu = 2;
                        config.usePcma = 1;
                        config.useGsm = 1;
                        stack.log(5, "EVENT, auto codec selection 101");
                    }
                    else
                    if (config.getCpuSpeed() > 1160) {
                        config.useSpeexWb = 1;
                        config.useSpeexWbEnc = 1;
                        config.useSpeexUwb = 0;
                        config.useSpeexUwbEnc = 0;
                        config.useSpeex = 2;
                        config.useSpeexEnc = 2;
                        config.useOpusWb = 1;
                        config.useOpusWbEnc = 1;
                        config.useOpusUwb = 1;
                        config.useOpusUwbEnc = 1;
                        config.useOpus = 1;
                        config.useOpusEnc = 1;
                        config.useIlbc = 2;
                        config.useG729 = 3;
                        config.usePcmu = 2;
                        config.usePcma = 1;
                        config.useGsm = 1;
                        stack.log(5, "EVENT, auto codec selection 103");
                    }
                    else if (config.getCpuSpeed() > 1000) {
                        config.useSpeexWb = 0;
                        config.useSpeexWbEnc = 0;
                        config.useSpeexUwb = 0;
                        config.useSpeexUwbEnc = 0;
                        config.useSpeex = 1;
                        config.useSpeexEnc = 1;
                        config.useOpusWb = 1;
                        config.useOpusWbEnc = 1;
                        config.useOpusUwb = 0;
                        config.useOpusUwbEnc = 0;
                        config.useOpus = 1;
                        config.useOpusEnc = 1;
                        // In this tier, iLBC is preferred (2) only when g729Level is below 2.
                        // Otherwise it drops to 1 and G.729 keeps the top value.
                        if(SipCore.g729Level<2)
                            config.useIlbc = 2;
                        else
                            config.useIlbc = 1;
                        config.useG729 = 3;
                        config.usePcmu = 2;
                        config.usePcma = 1;
                        config.useGsm = 2;
                        stack.log(5, "EVENT, auto codec selection 201");
                    } else if (config.getCpuSpeed() > 700) {
                        config.useSpeexWb = 1;
                        config.useSpeexWbEnc = 1;
                        config.useSpeexUwb = 0;
                        config.useSpeexUwbEnc = 0;
                        config.useSpeex = 1;
                        config.useSpeexEnc = 1;
                        config.useOpusWb = 0;
                        config.useOpusWbEnc = 0;
                        config.useOpusUwb = 0;
                        config.useOpusUwbEnc = 0;
                        config.useOpus = 1;
                        config.useOpusEnc = 1;
                        config.useIlbc = 1;
                        config.useG729 = 2;
                        config.usePcmu = 2;
                        config.usePcma = 1;
                        config.useGsm = 2;
                        stack.log(5, "EVENT, auto codec selection 301");
                    } else if (config.getCpuSpeed() > 470) {
                        config.useSpeexWb = 0;
                        config.useSpeexWbEnc = 0;
                        config.useSpeexUwb = 0;
                        config.useSpeexUwbEnc = 0;
                        config.useSpeex = 1;
                        config.useSpeexEnc = 1;
                        config.useOpusWb = 0;
                        config.useOpusWbEnc = 0;
                        config.useOpusUwb = 0;
                        config.useOpusUwbEnc = 0;
                        config.useOpus = 1;
                        config.useOpusEnc = 1;
                        config.useIlbc = 1;
                        config.useG729 = 1;
                        config.usePcmu = 3;
                        config.usePcma = 2;
                        config.useGsm = 2;
                        // The two slowest tiers of network type 1 raise videoKeyLevel from the 2
                        // set above to 3, again only while videoKeySet is 0.
                        if (config.videoKeySet==0) config.videoKeyLevel=3;

                        stack.log(5, "EVENT, auto codec selection 104");
                    } else {
                        config.useSpeexWb = 0;
                        config.useSpeexWbEnc = 0;
                        config.useSpeexUwb = 0;
                        config.useSpeexUwbEnc = 0;
                        config.useSpeex = 1;
                        config.useSpeexEnc = 1;
                        config.useOpusWb = 0;
                        config.useOpusWbEnc = 0;
                        config.useOpusUwb = 0;
                        config.useOpusUwbEnc = 0;
                        config.useOpus = 1;
                        config.useOpusEnc = 1;
                        config.useIlbc = 1;
                        config.useG729 = 1;
                        config.usePcmu = 3;
                        config.usePcma = 2;
                        config.useGsm = 1;
                        if (config.videoKeySet==0) config.videoKeyLevel=3;

                        stack.log(5, "EVENT, auto codec selection 401");
                    }
                }
                else
                {
                    // This branch is taken when getNetworkType() returns 0 or less. The frame count
                    // starts at 3 here, and the slowest tiers raise it to 4.
                    if (config.videoKeySet==0) config.videoKeyLevel=3;
                    if (config.getCpuSpeed() > 4000) {
                        config.useSpeexWb = 1;
                        config.useSpeexWbEnc = 1;
                        config.useSpeexUwb = 1;
                        config.useSpeexUwbEnc = 1;
                        config.useSpeex = 2;
                        config.useSpeexEnc = 2;
                        config.useOpusWb = 2;
                        config.useOpusWbEnc = 2;
                        config.useOpusUwb = 1;
                        config.useOpusUwbEnc = 1;
                        config.useOpus = 3;
                        config.useOpusEnc = 3;
                        config.useIlbc = 2;
                        config.useG729 = 3;
                        config.usePcmu = 1;
                        config.usePcma = 1;
                        config.useGsm = 2;
                        stack.log(5, "EVENT, auto codec selection 521x");
                    } else if (config.getCpuSpeed() > 1900) {
                        config.useSpeexWb = 1;
                        config.useSpeexWbEnc = 1;
                        config.useSpeexUwb = 1;
                        config.useSpeexUwbEnc = 1;
                        config.useSpeex = 2;
                        config.useSpeexEnc = 2;
                        config.useOpusWb = 1;
                        config.useOpusWbEnc = 1;
                        config.useOpusUwb = 1;
                        config.useOpusUwbEnc = 1;
                        config.useOpus = 2;
                        config.useOpusEnc = 2;
                        config.useIlbc = 2;
                        config.useG729 = 3;
                        config.usePcmu = 1;
                        config.usePcma = 1;
                        config.useGsm = 2;
                        stack.log(5, "EVENT, auto codec selection 521");
                    } else
                    if (config.getCpuSpeed() > 1350) {
                        config.useSpeexWb = 1;
                        config.useSpeexWbEnc = 1;
                        config.useSpeexUwb = 1;
                        config.useSpeexUwbEnc = 1;
                        config.useSpeex = 2;
                        config.useSpeexEnc = 2;
                        config.useOpusWb = 0;
                        config.useOpusWbEnc = 0;
                        config.useOpusUwb = 0;
                        config.useOpusUwbEnc = 0;
                        config.useOpus = 1;
                        config.useOpusEnc = 1;
                        config.useIlbc = 2;
                        config.useG729 = 3;
                        config.usePcmu = 1;
                        config.usePcma = 1;
                        config.useGsm = 2;
                        stack.log(5, "EVENT, auto codec selection 521");
                    } else
                    if (config.getCpuSpeed() > 1160) {
                        config.useSpeexWb = 1;
                        config.useSpeexWbEnc = 1;
                        config.useSpeexUwb = 1;
                        config.useSpeexUwbEnc = 1;
                        config.useSpeex = 2;
                        config.useSpeexEnc = 2;
                        config.useOpusWb = 0;
                        config.useOpusWbEnc = 0;
                        config.useOpusUwb = 0;
                        config.useOpusUwbEnc = 0;
                        config.useOpus = 1;
                        config.useOpusEnc = 1;
                        config.useIlbc = 2;
                        config.useG729 = 3;
                        config.useGsm = 3;
                        config.usePcmu = 1;
                        config.usePcma = 1;
                        stack.log(5, "EVENT, auto codec selection 621");
                    } else if (config.getCpuSpeed() > 1000) {
                        config.useSpeexWb = 1;
                        config.useSpeexWbEnc = 1;
                        config.useSpeexUwb = 0;
                        config.useSpeexUwbEnc = 0;
                        config.useSpeex = 2;
                        config.useSpeexEnc = 2;
                        config.useOpusWb = 0;
                        config.useOpusWbEnc = 0;
                        config.useOpusUwb = 0;
                        config.useOpusUwbEnc = 0;
                        config.useOpus = 1;
                        config.useOpusEnc = 1;
                        // As in the network type 1 table, iLBC is preferred only when g729Level is
                        // below 2.
                        if(SipCore.g729Level<2)
                            config.useIlbc = 2;
                        else
                            config.useIlbc = 1;
                        config.useG729 = 3;
                        config.useGsm = 3;
                        config.usePcmu = 1;
                        config.usePcma = 1;
                        stack.log(5, "EVENT, auto codec selection 721");
                    } else if (config.getCpuSpeed() > 700) {
                        config.useSpeexWb = 1;
                        config.useSpeexWbEnc = 1;
                        config.useSpeexUwb = 0;
                        config.useSpeexUwbEnc = 0;
                        config.useSpeex = 1;
                        config.useSpeexEnc = 1;
                        config.useOpusWb = 0;
                        config.useOpusWbEnc = 0;
                        config.useOpusUwb = 0;
                        config.useOpusUwbEnc = 0;
                        config.useOpus = 1;
                        config.useOpusEnc = 1;
                        config.useIlbc = 1;
                        config.useG729 = 2;
                        config.usePcmu = 2;
                        config.usePcma = 1;
                        config.useGsm = 3;
                        stack.log(5, "EVENT, auto codec selection 821");
                    } else if (config.getCpuSpeed() > 470) {
                        config.useSpeexWb = 0;
                        config.useSpeexWbEnc = 0;
                        config.useSpeexUwb = 0;
                        config.useSpeexUwbEnc = 0;
                        config.useSpeex = 1;
                        config.useSpeexEnc = 1;
                        config.useOpusWb = 0;
                        config.useOpusWbEnc = 0;
                        config.useOpusUwb = 0;
                        config.useOpusUwbEnc = 0;
                        config.useOpus = 0;
                        config.useOpusEnc = 0;
                        config.useIlbc = 1;
                        config.useG729 = 1;
                        config.usePcmu = 2;
                        config.usePcma = 1;
                        config.useGsm = 3;
                        if (config.videoKeySet==0) config.videoKeyLevel=4;
                        stack.log(5, "EVENT, auto codec selection 921");
                    } else {
                        config.useSpeexWb = 0;
                        config.useSpeexWbEnc = 0;
                        config.useSpeexUwb = 0;
                        config.useSpeexUwbEnc = 0;
                        config.useSpeex = 1;
                        config.useSpeexEnc = 1;
                        config.useOpusWb = 0;
                        config.useOpusWbEnc = 0;
                        config.useOpusUwb = 0;
                        config.useOpusUwbEnc = 0;
                        config.useOpus = 0;
                        config.useOpusEnc = 0;
                        config.useIlbc = 1;
                        config.useG729 = 1;
                        config.usePcmu = 3;
                        config.usePcma = 2;
                        config.useGsm = 2;
                        if (config.videoKeySet==0) config.videoKeyLevel=4;
                        stack.log(5, "EVENT, auto codec selection 10");
                    }
                }

                // codecs listed in the codec parameter are preferred, the others only allowed
                if( !autoCodec )
                {
                    // A listed codec keeps 3 if the table gave it 3, and otherwise becomes 2. An
                    // unlisted codec becomes 1, even if the table had set it to 0. Codes: 1 PCMU,
                    // 2 PCMA, 3 GSM, 4 iLBC, 5 to 7 Speex, 8 G.729, 10 Opus, 11 Opus WB, 12 Opus
                    // SWB, 13 Opus UWB.
                    if(codecstr.indexOf(",1,")>=0) {
                        if( config.usePcmu>=3 ) config.usePcmu=3;
                        else config.usePcmu=2;
                        stack.log(5, "EVENT, manual codec selection pcmu "+SipCore.toStr(config.usePcmu));
                    }
                    else
                        config.usePcmu = 1;
                    if(codecstr.indexOf(",2,")>=0) {
                        if( config.usePcma>=3 ) config.usePcma=3;
                        else config.usePcma=2;
                        stack.log(5, "EVENT, manual codec selection pcma "+SipCore.toStr(config.usePcma));
                    }
                    else
                        config.usePcma = 1;
                    if(codecstr.indexOf(",3,")>=0) {
                        if( config.useGsm>=3 ) config.useGsm=3;
                        else config.useGsm=2;
                        stack.log(5, "EVENT, manual codec selection gsm "+SipCore.toStr(config.useGsm));
                    }
                    else
                        config.useGsm = 1;
                    if(codecstr.indexOf(",4,")>=0) {
                        if( config.useIlbc>=3 ) config.useIlbc=3;
                        else config.useIlbc=2;
                        stack.log(5, "EVENT, manual codec selection ilbc "+SipCore.toStr(config.useIlbc));
                    }
                    else
                        config.useIlbc = 1;
                    // G.729 is only raised from the list when g729Level is above 1. Otherwise it is
                    // set to 1 even if the list names code 8.
                    if(codecstr.indexOf(",8,")>=0 && SipCore.g729Level>1) {
                        if( config.useG729>=3 ) config.useG729=3;
                        else config.useG729=2;
                        stack.log(5, "EVENT, manual codec selection g729 "+SipCore.toStr(config.useG729));
                    }
                    else
                        config.useG729 = 1;

                    // The Speex and Opus entries set the decode and Enc fields together, so both
                    // directions get the same priority.
                    if(codecstr.indexOf(",5,")>=0) {
                        if( config.useSpeex>=3 ) { config.useSpeex=3; config.useSpeexEnc=3;}
                        else { config.useSpeex=2; config.useSpeexEnc=2;}
                        stack.log(5, "EVENT, manual codec selection speex "+SipCore.toStr(config.useSpeex));
                    }
                    else {
                        config.useSpeex = 1;
                        config.useSpeexEnc = 1;
                    }
                    if(codecstr.indexOf(",6,")>=0) {
                        if( config.useSpeexWb>=3 ) {config.useSpeexWb=3; config.useSpeexWbEnc=3;}
                        else {config.useSpeexWb=2; config.useSpeexWbEnc=2;}
                        stack.log(5, "EVENT, manual codec selection speexwb "+SipCore.toStr(config.useSpeexWb));
                    }
                    else {
                        config.useSpeexWb = 1;
                        config.useSpeexWbEnc = 1;
                    }
                    if(codecstr.indexOf(",7,")>=0) {
                        if( config.useSpeexUwb>=3 ) {config.useSpeexUwb=3; config.useSpeexUwbEnc=3;}
                        else {config.useSpeexUwb=2; config.useSpeexUwbEnc=2;}
                        stack.log(5, "EVENT, manual codec selection speexuwb "+SipCore.toStr(config.useSpeexUwb));
                    }
                    else {
                        config.useSpeexUwb = 1;
                        config.useSpeexUwbEnc = 1;
                    }
                    if(codecstr.indexOf(",10,")>=0) {
                        if( config.useOpus>=3 ) {config.useOpus=3; config.useOpusEnc=3;}
                        else {config.useOpus=2; config.useOpusEnc=2;}
                        stack.log(5, "EVENT, manual codec selection opus "+SipCore.toStr(config.useOpus));
                    }
                    else {
                        config.useOpus = 1;
                        config.useOpusEnc = 1;
                    }

                    if(codecstr.indexOf(",11,")>=0) {
                        if( config.useOpusWb>=3 ) {config.useOpusWb=3; config.useOpusWbEnc=3;}
                        else {config.useOpusWb=2; config.useOpusWbEnc=2;}
                        stack.log(5, "EVENT, manual codec selection opuswb "+SipCore.toStr(config.useOpusWb));
                    }
                    else {
                        config.useOpusWb = 1;
                        config.useOpusWbEnc = 1;
                    }
                    if(codecstr.indexOf(",12,")>=0) {
                        if( config.useOpusSwb>=3 ) {config.useOpusSwb=3; config.useOpusSwbEnc=3;}
                        else {config.useOpusSwb=2; config.useOpusSwbEnc=2;}
                        stack.log(5, "EVENT, manual codec selection opusswb "+SipCore.toStr(config.useOpusSwb));
                    }
                    else {
                        config.useOpusSwb = 1;
                        config.useOpusSwbEnc = 1;
                    }
                    if(codecstr.indexOf(",13,")>=0) {
                        if( config.useOpusUwb>=3 ) {config.useOpusUwb=3; config.useOpusUwbEnc=3;}
                        else {config.useOpusUwb=2; config.useOpusUwbEnc=2;}
                        stack.log(5, "EVENT, manual codec selection opusuwb "+SipCore.toStr(config.useOpusUwb));
                    }
                    else {
                        config.useOpusUwb = 1;
                        config.useOpusUwbEnc = 1;
                    }
                }
            }

            //pref
            String prefcodec=config.getParam("prefcodec").trim().toLowerCase();
            // The prefcodec parameter is lowercased and trimmed. SipCore.preferredCodec is used
            // only when the parameter is empty.
            if (prefcodec.length()<=0 && SipCore.preferredCodec.length()>0)
                prefcodec=SipCore.preferredCodec.trim().toLowerCase();

            // Any real prefcodec value first caps every codec and level at 2, then lifts the one
            // named codec to 3. That way it is the only top-priority entry. The values -1, all,
            // def, default, none and auto are treated as no preference. The stored prefcodec wins
            // over SipCore.preferredCodec.
            if (prefcodec.length()>0 && !prefcodec.equalsIgnoreCase("-1") && !prefcodec.equalsIgnoreCase("all") && !prefcodec.equalsIgnoreCase("def") && !prefcodec.equalsIgnoreCase("default") && !prefcodec.equalsIgnoreCase("none") && !prefcodec.equalsIgnoreCase("auto")) {
                if(config.useG729>2) config.useG729=2;
                if(config.useGsm>2) config.useGsm=2;
                if(config.useIlbc>2) config.useIlbc=2;
                if(config.usePcma>2) config.usePcma=2;
                if(config.usePcmu>2) config.usePcmu=2;
                if(config.useSpeex>2) config.useSpeex=2;
                if(config.useSpeexEnc>2) config.useSpeexEnc=2;
                if(config.useSpeexWb>2) config.useSpeexWb=2;
                if(config.useSpeexWbEnc>2) config.useSpeexWbEnc=2;
                if(config.useSpeexUwb>2) config.useSpeexUwb=2;
                if(config.useSpeexUwbEnc>2) config.useSpeexUwbEnc=2;
                if(config.useOpus>2) config.useOpus=2;
                if(config.useOpusEnc>2) config.useOpusEnc=2;
                if(config.useOpusWb>2) config.useOpusWb=2;
                if(config.useOpusWbEnc>2) config.useOpusWbEnc=2;
                if(config.useOpusUwb>2) config.useOpusUwb=2;
                if(config.useOpusUwbEnc>2) config.useOpusUwbEnc=2;
                if(config.useOpusSwb>2) config.useOpusSwb=2;
                if(config.useOpusSwbEnc>2) config.useOpusSwbEnc=2;

                // g711 lifts both PCMU and PCMA to 3. A name that matches none of these entries
                // leaves every codec capped at 2, with no top entry at all.
                if (prefcodec.equals("g729") || prefcodec.equals("g.729") || prefcodec.equals("8")) config.useG729=3;
                else if (prefcodec.equals("gsm") || prefcodec.equals("3")) config.useGsm=3;
                else if (prefcodec.equals("ilbc") || prefcodec.equals("lbc") || prefcodec.equals("4")) config.useIlbc=3;
                else if (prefcodec.equals("pcma") || prefcodec.equals("2")) config.usePcma=3;
                else if (prefcodec.equals("pcmu") || prefcodec.equals("1")) config.usePcmu=3;
                else if (prefcodec.equals("g711") || prefcodec.equals("g.711")) { config.usePcmu=3; config.usePcma=3;}
                else if (prefcodec.equals("speex") || prefcodec.equals("sppex") || prefcodec.equals("5")) {config.useSpeex = 3; config.useSpeexEnc=3;}
                else if (prefcodec.equals("speexwb") || prefcodec.equals("6")) { config.useSpeexWb=3; config.useSpeexWbEnc=3;}
                else if (prefcodec.equals("speexuwb") || prefcodec.equals("7")) { config.useSpeexUwb=3; config.useSpeexUwbEnc=3;}

                else if (prefcodec.equals("opus") || prefcodec.equals("10")) { config.useOpus=3; config.useOpusEnc=3;}
                else if (prefcodec.equals("opuswb") || prefcodec.equals("11")) { config.useOpusWb=3; config.useOpusWbEnc=3;}
                else if (prefcodec.equals("opusuwb") || prefcodec.equals("13")) { config.useOpusUwb=3; config.useOpusUwbEnc=3;}
                else if (prefcodec.equals("opusswb") || prefcodec.equals("12")) { config.useOpusSwb=3; config.useOpusSwbEnc=3;}
            }

            // no wideband priority when only narrowband is allowed
            if( config.isNarrowbandOnly() ) {
                // Both the decode and Enc fields of each wideband codec are capped at 1. This is
                // done after prefcodec, so a wideband prefcodec does not survive narrowband-only
                // mode.
                if( config.useSpeexWbEnc>1 ) config.useSpeexWbEnc = 1;
                if( config.useSpeexUwbEnc>1 ) config.useSpeexUwbEnc = 1;
                if( config.useOpusWbEnc>1 ) config.useOpusWbEnc = 1;
                if( config.useOpusUwbEnc>1 ) config.useOpusUwbEnc = 1;
                if( config.useOpusSwbEnc>1 ) config.useOpusSwbEnc = 1;

                if( config.useSpeexWb>1 ) config.useSpeexWb = 1;
                if( config.useSpeexUwb>1 ) config.useSpeexUwb = 1;
                if( config.useOpusWb>1 ) config.useOpusWb = 1;
                if( config.useOpusUwb>1 ) config.useOpusUwb = 1;
                if( config.useOpusSwb>1 ) config.useOpusSwb = 1;
            }

            // A g729Level of 0 or less disables G.729 whatever the table or the list chose.
            if( config.useG729>0 && SipCore.g729Level<=0 )
                config.useG729=0;

            // A vad of 0 is replaced with 2 before the forced codec values are applied.
            if( config.vad==0 )
                config.vad=2;

            try {
                // Any force value of 0 or more replaces the result of the table, the list and
                // prefcodec. A negative value leaves the codec as chosen. The license caps and
                // load checks further down still apply afterwards.
                if(SipCore.forceGsm>=0)
                    config.useGsm=SipCore.forceGsm;
                if(SipCore.forceSpeex>=0)
                {
                    config.useSpeex=SipCore.forceSpeex;
                    config.useSpeexEnc=SipCore.forceSpeex;
                }
                if(SipCore.forceSpeexWb>=0)
                {
                    config.useSpeexWb=SipCore.forceSpeexWb;
                    config.useSpeexWbEnc=SipCore.forceSpeexWb;
                }
                if(SipCore.forceSpeexUwb>=0)
                {
                    config.useSpeexUwb=SipCore.forceSpeexUwb;
                    config.useSpeexUwbEnc=SipCore.forceSpeexUwb;
                }
                if(SipCore.forceG729>=0)
                    config.useG729=SipCore.forceG729;
                if(SipCore.forcePcmu>=0)
                    config.usePcmu=SipCore.forcePcmu;
                if(SipCore.forcePcma>=0)
                    config.usePcma=SipCore.forcePcma;
                if(SipCore.forceIlbc>=0)
                    config.useIlbc=SipCore.forceIlbc;
                if(SipCore.forceOpus>=0)
                    config.useOpus=SipCore.forceOpus;
                if(SipCore.forceOpusWb>=0) {
                    config.useOpusWb = SipCore.forceOpusWb;
                    config.useOpusEnc=SipCore.forceOpusWb;
                }
                if(SipCore.forceOpusUwb>=0) {
                    config.useOpusUwb = SipCore.forceOpusUwb;
                    config.useOpusWbEnc = SipCore.forceOpusUwb;
                }
                if(SipCore.forceOpusSwb>=0) {
                    config.useOpusSwb = SipCore.forceOpusSwb;
                    config.useOpusSwbEnc = SipCore.forceOpusSwb;
                }
            } catch (final Throwable e) {}

            //adjust g729
            if( config.useG729>0 && SipCore.g729Level<2 )
            {
                // With g729Level 1, G.729 stays preferred (2) only on network type below 2 and speed faster
                // than 900 that already had it at 2 or above. Every other case drops it to 1.
                if( SipCore.g729Level<=0)
                    config.useG729=0;
                else if ( config.useG729>=2 && cpucount<2 && config.getCpuSpeed()>900 )
                    config.useG729=2;
                else
                    config.useG729=1;
            }

            if( config.vad==0 ) {
                if( config.getCpuSpeed()>1480 )
                    config.vad=2;
                else
                    config.vad=1;
            }

            stack.log(5, "EVENT,cdf "+SipCore.toStr(SipCore.g729Level)+" "+SipCore.toStr(config.useG729)+" "+( autoCodec?"true ":"false ")+SipCore.toStr(SipCore.serverMode)+" "+SipCore.toStr(config.getCpuSpeed())+" "+codecstr);
        } catch (final Throwable e) {}

        try {
            config.plcOrig = SipCore.parseValue(config.getProperty("plc_orig", ""), config.plcOrig);
            // plc_orig decides PLC. A value of 0 or less turns it off, 2 or more turns it on, and
            // 1 means automatic. In automatic mode, highCpuUsage -9 or less turns it on, 9 or more
            // turns it off, and otherwise it is on when getCpuSpeed() is above 700. Example:
            // plc_orig 1, highCpuUsage 0 and speed 800 turn PLC on.
            config.plc = config.plcOrig<=0?false:(config.plcOrig>1?true:(config.highCpuUsage<=-9?true:(config.highCpuUsage>=9?false:config.getCpuSpeed()>700?true:false)));
            // plcActive starts as a copy of the PLC decision.
            config.plcActive = config.plc;

            config.hardwareMedia = SipCore.parseValue(config.getProperty("hardwaremedia", "").toLowerCase().trim(), config.hardwareMedia);

            // Stored denoise values are remapped: 1 to 2, 2 to 3 and 3 to 1. Any other value
            // passes through unchanged. denoise_orig, if stored, replaces the result without the
            // remapping.
            config.denoiseMode = SipCore.parseValue(config.getProperty("denoise","").toLowerCase().trim(), config.denoiseMode);
            switch(config.denoiseMode)
            {
                case 1:
                    config.denoiseMode = 2;
                    break;
                case 2:
                    config.denoiseMode = 3;
                    break;
                case 3:
                    config.denoiseMode = 1;
                    break;
                default:
                    break;
            }

            config.denoiseMode = SipCore.parseValue(config.getProperty("denoise_orig","").toLowerCase().trim(), config.denoiseMode);

            // agc uses the same remapping as denoise, and agc_orig overrides it without remapping.
            // Example: agc 2 becomes agcMode 3.
            config.agcMode = SipCore.parseValue(config.getProperty("agc","").toLowerCase().trim(), config.agcMode);
            switch(config.agcMode)
            {
                case 1:
                    config.agcMode = 2;
                    break;
                case 2:
                    config.agcMode = 3;
                    break;
                case 3:
                    config.agcMode = 1;
                    break;
                default:
                    break;
            }
            config.agcMode = SipCore.parseValue(config.getProperty("agc_orig","").toLowerCase().trim(), config.agcMode);
            config.aecCalculated = SipCore.parseValue(config.getProperty("doaeccalculated", ""), config.aecCalculated);
            // aec is re-read and kept in aecorig for the log. 0 maps to none, 1 and 2 to auto, and
            // 3 to the software, hardware and fast list. Any other value keeps the previous
            // aecType. aec_orig and aectype then override the text.
            config.aec = SipCore.parseValue(config.getProperty("aec",""), config.aec);
            int aecorig=config.aec;
            switch(config.aec)
            {
                case 0:
                    config.aecType = "none";
                    break;
                case 1:
                    config.aecType = "auto";
                    break;
                case 2:
                    config.aecType = "auto";
                    break;
                case 3:
                    config.aecType = "software,hardware,fast";
                    break;
                default:
                    break;
            }
            config.aecType = config.getProperty("aec_orig",config.aecType);
            config.aecType = config.getProperty("aectype",config.aecType);
            final String aectype = ","+ config.aecType+",";
            stack.log(5, "EVENT, selected aec is ("+SipCore.toStr( config.aec)+") "+aectype);

            //values: auto,none,software,hardware,fast,volume (first match wins)
            boolean usenative=false;
            boolean noaec=false;
            boolean swaec=false;
            boolean hwaec=false;
            boolean fastaec=false;
            boolean volaec=false;
            // Only the first matching category is taken, in the order auto, none, software,
            // hardware, fast, volume. Example: "software,hardware,fast" sets only the software
            // flag.
            if (aectype.length()<3 || aectype.indexOf(",-1,")>=0 || aectype.indexOf(",auto,")>=0) {
                usenative = true;
            }
            else if (aectype.indexOf(",0,")>=0 || aectype.indexOf(",none,")>=0) {
                noaec = true;
            }
            else if (aectype.indexOf(",1,")>=0 || aectype.indexOf(",software,")>=0) {
                swaec = true;
            }
            else if (aectype.indexOf(",2,")>=0 || aectype.indexOf(",hardware,")>=0) {
                hwaec = true;
            }
            else if (aectype.indexOf(",3,")>=0 || aectype.indexOf(",fast,")>=0) {
                fastaec = true;
            }
            else if (aectype.indexOf(",4,")>=0 || aectype.indexOf(",volume,")>=0) {
                volaec = true;
            }

            // A text that matches no category, such as "xyz", falls back to automatic.
            if( !usenative && !noaec && !swaec && !hwaec && !fastaec && !volaec)   //force auto if nothing set
                usenative = true;

            if( usenative) //reset if auto value found
            {
                noaec=false;
                swaec=false;
                hwaec=false;
                fastaec=false;
                volaec=false;
            }

            if( noaec && (usenative || swaec || hwaec || fastaec || volaec) )
                noaec=false;

            // Only none, software and auto set aecMode. Hardware, fast and volume leave aecMode 0,
            // so the decision below turns aec off for them and records aecval 1.
            config.aec = 0; config.aecMode = 0;
            if (noaec) {
                config.aecMode = 0;
                config.aec = 0;
            }
            else if (swaec) {
                config.aecMode = 2;
                config.aec = 2;
            }
            else if ( usenative ) {
                config.aecMode = 1;
                config.aec = 1;
            }

            // The side fields follow the chosen category: none clears all three, fast sets
            // fastAecLevel 2, hardware sets aecNative 2 and volume sets aecVolume 2.
            if (noaec) {
                config.fastAecLevel = 0;
                config.aecNative = 0;
                config.aecVolume = 0;
            }
            else if (fastaec) config.fastAecLevel = 2;
            else if (hwaec) config.aecNative = 2;
            else if (volaec) config.aecVolume = 2;

            // aecval records which rule decided, for the log. Every branch leaves aec at 0 or 1.
            // Example: automatic mode, highCpuUsage 0, aecCalculated 0, agc and denoise modes 1
            // and speed 1200 give aecval 13 and aec 1.
            int aecval;
            if (config.aecMode <= 0) {
                aecval=1;
                config.aec = 0;
            }
            else if (config.aecMode > 1) {
                aecval=2;
                config.aec = 1;
            }
            else if (config.highCpuUsage >= 0  && config.aecCalculated==1) {
                aecval=3;
                config.aec = 0;
            }
            else if (config.highCpuUsage <= 0  && config.aecCalculated==2) {
                aecval=4;
                config.aec = 1;
            }
            else if (config.highCpuUsage <= -18) {
                aecval=5;
                config.aec = 1;
            }
            else if (config.highCpuUsage >= 18) {
                aecval=6;
                config.aec = 0;
            }
            else if (config.aecCalculated==1) {
                aecval=7;
                config.aec = 0;
            }
            else if (config.aecCalculated==2 )
            {
                aecval=8;
                config.aec = 1;
            }
            else if (config.highCpuUsage <= -9) {
                aecval=9;
                config.aec = 1;
            }
            else if (config.highCpuUsage >= 9) {
                aecval=10;
                config.aec = 0;
            }
            else if (config.agcMode<=1 && config.denoiseMode <=1) {
                if(config.getCpuSpeed() > 1150) {
                    aecval=13;
                    config.aec = 1;
                }
                else {
                    aecval=14;
                    config.aec = 0;
                }
            }
            else if (config.getCpuSpeed()>850) {
                aecval=11;
                config.aec = 1;
            }
            else {
                aecval=12;
                config.aec = 0;
            }

            // In automatic mode, fastAecLevel and aecNative values of 1 are resolved by device speed,
            // and the volume echo mode is always cleared. fastAecLevel 1 becomes 0 at speed 750 or
            // below, or when aec is on and speed is below 1000. Otherwise it becomes 2. aecNative
            // 1 becomes 2 above speed 550.
            if( usenative ) {
                if( config.fastAecLevel==1 ) {
                    if( (config.aec==1 && config.getCpuSpeed()<1000)  || (config.aec>1 && config.getCpuSpeed()<750) || (config.getCpuSpeed()<=750) ) config.fastAecLevel = 0;
                    else config.fastAecLevel = 2;
                }

                if( config.aecNative==1 ) {
                    if( config.getCpuSpeed()>550) config.aecNative = 2;
                    else config.aecNative = 0;
                }
                config.aecVolume = 0;
            }

            // hardwareMedia 1 sets the noise and gain levels to 0 and 2 sets them to 1. The
            // denoise and agc modes below can still raise them unless hardwareMedia is 1.
            if (config.hardwareMedia==1) config.noiseSuppressLevel = 0;
            else if (config.hardwareMedia==2) config.noiseSuppressLevel = 1;

            if (config.hardwareMedia==1) config.agcLevel = 0;
            else if (config.hardwareMedia==2) config.agcLevel = 1;

            // Denoise mode 0 or less turns it off, 3 or more gives 2, and 2 gives 1. Mode 1 is
            // decided by speed: with aec, agc and aec mode all off, above 1600 gives 2 and above
            // 1350 gives 1; otherwise above 1450 gives 2 and above 1250 gives 1. Example: mode 1,
            // aec 1, speed 1300 give 1.
            if (config.denoiseMode<=0) { config.denoise = 0; config.noiseSuppressLevel = 0;}
            else if (config.denoiseMode>2) { config.denoise = 2;  if (config.hardwareMedia!=1) config.noiseSuppressLevel = 2;}
            else if (config.denoiseMode>1) { config.denoise = 1;  if (config.hardwareMedia!=1) config.noiseSuppressLevel = 1;}
            else if (config.aec <=0 && config.agcMode <=1 && config.aecMode<=1)
            {
                if(config.getCpuSpeed()>1600) config.denoise = 2;
                else if(config.getCpuSpeed()>1350) config.denoise = 1;
                else config.denoise = 0;
            }
            else {
                if(config.getCpuSpeed()>1450) config.denoise = 2;
                else if(config.getCpuSpeed()>1250) config.denoise = 1;
                else config.denoise = 0;

            }

            // agcMode uses the same scheme as denoise. In the automatic branch with aec on, denoise
            // 2 above speed 1400 gives 2; otherwise above 1550 gives 2, above 1100 gives 1.
            if (config.agcMode<=0) { config.agc = 0; config.agcLevel = 0;}
            else if ( config.agcMode>2) { config.agc = 2;  if (config.hardwareMedia!=1) config.agcLevel = 2;}
            else if ( config.agcMode>1) { config.agc = 1;  if (config.hardwareMedia!=1) config.agcLevel = 1;}
            else if ( config.aec >0) {
                if( (config.denoise>1 && config.getCpuSpeed()>1400) ) config.agc = 2;
                else if(config.getCpuSpeed()>1550) config.agc = 2;
                else if(config.getCpuSpeed()>1100) config.agc = 1;
                else config.agc = 0;
            }
            else {
                // Example: agcMode 1, aec 0 and speed 1400 give agc 1.
                if(config.getCpuSpeed()>1550) config.agc = 2;
                else if(config.getCpuSpeed()>1300) config.agc = 1;
                else config.agc = 0;
            }


            stack.log(5, "EVENT, autovalues aec "+SipCore.toStr(config.aec)+", aecfast: "+SipCore.toStr(config.fastAecLevel)+", aecnative: "+SipCore.toStr(config.aecNative)+", agc: "+SipCore.toStr(config.agc)+", denoise: "+SipCore.toStr(config.denoise)+", plc: "+SipCore.toStr(config.plc)+" (aecorigval: "+aecorig+", str: "+config.aecType+", aeccalc: "+SipCore.toStr(config.aecCalculated)+", aecdecision: "+SipCore.toStr(aecval)+", "+(usenative?": auto":": notauto")+") ");
        } catch (final Throwable e) {}

        try {
            // Fixed values are applied last, so they override whatever the server and tunneling
            // passes left in the stack's server, label, auth name and default target.
            if (SipCore.fixedServerAddress.length() > 0) {
                stack.server = SipCore.fixedServerAddress;
            }
            if (SipCore.fixedUsername.length() > 0) {
                stack.label = SipCore.fixedUsername;
            }
            if (SipCore.fixedAuthName.length() > 0) {
                stack.authName = SipCore.fixedAuthName;
            }
            if (SipCore.fixedCallTo.length() > 0) {
                stack.defaultTarget = SipCore.fixedCallTo;
            }
        } catch (final Throwable e) {}

        try {
            // Below license 40, G.729, wideband Speex and Opus, iLBC, stereo and conference are
            // turned off. At 20 or less, Speex, Opus, GSM and transferType are turned off too.
            // These caps override the force values.
            if (config.licenseLevel<40) config.useG729 = 0;
            if (config.licenseLevel<40) config.useSpeexWb = 0;
            if (config.licenseLevel<40) config.useSpeexUwb = 0;
            if (config.licenseLevel<=20) config.useSpeex = 0;
            if (config.licenseLevel<40) config.useOpusWb = 0;
            if (config.licenseLevel<40) config.useOpusUwb = 0;
            if (config.licenseLevel<40) config.useOpusSwb = 0;
            if (config.licenseLevel<=20) config.useOpus = 0;
            if (config.licenseLevel<=20) config.useGsm = 0;

            if (config.licenseLevel<40) config.stereoMode = false;
            if (config.licenseLevel<40) config.useIlbc = 0;

            if (config.licenseLevel<50) {
                // Below license 50, iLBC survives only for device class 3, chipset type 4, one of
                // two fixed brand names, or a device for which isHighEndDevice() is true.
                if (config.useIlbc > 0 && SipCore.deviceClass!=3 && SipCore.chipsetType!=4  && !SipCore.brandName.equalsIgnoreCase("acmedroid") && !SipCore.brandName.equalsIgnoreCase("acmephone") && !config.isHighEndDevice()) {
                    config.useIlbc = 0;
                }
            }
            if (config.licenseLevel<=20) config.transferType = 0;
            if (config.licenseLevel < 40) config.hasConference = false;

            // The Enc fields are copied from their decode fields after the caps, so from here on
            // each Enc value equals its decode value. Any separate Enc value set earlier, such as
            // by the narrowband caps or the force values, is discarded.
            config.useSpeexEnc=config.useSpeex;
            config.useSpeexWbEnc=config.useSpeexWb;
            config.useSpeexUwbEnc=config.useSpeexUwb;

            config.useOpusEnc=config.useOpus;
            config.useOpusWbEnc=config.useOpusWb;
            config.useOpusUwbEnc=config.useOpusUwb;
            config.useOpusSwbEnc=config.useOpusSwb;

            // canLoadG729 and canLoadGsm equal to 1 disable the codec outright, after all the
            // priority choices above.
            if( config.canLoadG729==1 ) {
                stack.log(3, "WARNING,disabling codec because cannot load");
                config.useG729 = 0;
            }

            if( config.canLoadGsm==1 ) {
                config.useGsm = 0;
            }


            // Only in automatic mode, a codec marked 2 in its codecencodecputime history setting
            // drops from preferred to merely allowed. Each codec appends its own number from
            // SipCore.toStr, such as -107 for G.729.
            if(autoCodec) {  //disabling codecs which caused high cpu load previously
                if( config.useG729>1 && config.getIntSetting("codecencodecputime"+SipCore.toStr(-107),0)==2 ) {
                    config.useG729 = 1;
                    stack.log(3, "WARNING,disabling codecG729 because previous high load on encode");
                }
                if( config.useIlbc>1 && config.getIntSetting("codecencodecputime"+SipCore.toStr(-108),0)==2 ) {
                    config.useIlbc = 1;
                    stack.log(3, "WARNING,disabling codecILBC because previous high load on encode");
                }
                if( config.useSpeex>1 && config.getIntSetting("codecencodecputime"+SipCore.toStr(-103),0)==2 ) {
                    config.useSpeex = 1;
                    config.useSpeexEnc = 1;
                    stack.log(3, "WARNING,disabling codecSPEEX because previous high load on encode");
                }
                if( config.useSpeexWb>1 && config.getIntSetting("codecencodecputime"+SipCore.toStr(-104),0)==2 ) {
                    config.useSpeexWb = 1;
                    config.useSpeexWbEnc = 1;
                    stack.log(3, "WARNING,disabling codecSPEEXWB because previous high load on encode");
                }
                if( config.useSpeexUwb>1 && config.getIntSetting("codecencodecputime"+SipCore.toStr(-105),0)==2 ) {
                    config.useSpeexUwb = 1;
                    config.useSpeexUwbEnc = 1;
                    stack.log(3, "WARNING,disabling codecSPEEXUWB because previous high load on encode");
                }
                if( config.useOpus>1 && config.getIntSetting("codecencodecputime"+SipCore.toStr(-109),0)==2 ) {
                    config.useOpus = 1;
                    config.useOpusEnc = 1;
                    stack.log(3, "WARNING,disabling codecOPUS because previous high load on encode");
                }
                if( config.useOpusWb>1 && config.getIntSetting("codecencodecputime"+SipCore.toStr(-1011),0)==2 ) {
                    config.useOpusWb = 1;
                    config.useOpusWbEnc = 1;
                    stack.log(3, "WARNING,disabling codecOPUSWB because previous high load on encode");
                }
                if( config.useOpusUwb>1 && config.getIntSetting("codecencodecputime"+SipCore.toStr(-1013),0)==2 ) {
                    config.useOpusUwb = 1;
                    config.useOpusUwbEnc = 1;
                    stack.log(3, "WARNING,disabling codecOPUSUWB because previous high load on encode");
                }
                if( config.useOpusSwb>1 && config.getIntSetting("codecencodecputime"+SipCore.toStr(-1012),0)==2 ) {
                    config.useOpusSwb = 1;
                    config.useOpusSwbEnc = 1;
                    stack.log(3, "WARNING,disabling codecOPUSSWB because previous high load on encode");
                }
            }
            // If no codec is left at 2 or more, PCMU is made preferred and PCMA at least allowed.
            // Example: at license level 10 with PCMU at 1 from an unlisted codec, PCMU becomes 2.
            if( config.useIlbc<2 && config.usePcma<2 && config.usePcmu<2 && config.useG729<2 && config.useSpeex<2 && config.useGsm<2 && config.useSpeexWb<2 && config.useSpeexUwb<2 && config.useOpus<2 && config.useOpusWb<2 && config.useOpusUwb<2 && config.useOpusSwb<2) {
                config.usePcmu=2; //no preferred codec left
                if(config.usePcma<=0) config.usePcma=1;
            }

        } catch (final Throwable e) {config.logException(3, "init 0002", e);}


        // applyUserSettings runs after everything else, outside any try block, so a throw from it
        // reaches the caller.
        if(config.preferUserSettings)
            stack.applyUserSettings();
    }


}
