/*
 * Copies named settings into runtime state. The single method, applySettings, reads keys through
 * config's getString, getInt, getLong and getBoolean and writes the results to three places:
 * config fields, static AudioEngine fields shared by the whole process, and the SipAccount. The
 * caller sets account and config first. The order of the reads matters: alias keys for one field
 * are read one after another, each passing the earlier result on as its fallback, and several
 * values are derived from or clamped by fields read earlier. The work is split into guarded
 * blocks, so an exception stops only the rest of its own block.
 */
package com.lanmelio.mizudroid.sipstack;

import java.nio.charset.Charset;

/**
 * Holds the two objects that applySettings works on. An instance is used by assigning account and
 * config and then calling applySettings.
 */
public final class AudioConfigurator {
    /**
     * Receives the register state, the compact flags, the capability and keep-alive switches, and
     * reads of its own stun keys. It also supplies the remembered and saved usernames. The method
     * dereferences it without a null check, so a null account ends whichever guarded block touches
     * it.
     */
    public SipAccount account;
    /**
     * Serves both as the settings source (getString, getInt, getLong, getBoolean) and as the
     * target of most per-instance fields. The static AudioEngine fields written beside it are
     * shared by every instance in the process.
     */
    public AudioEngine config;

    public boolean ready = false;

    /**
     * Runs five try blocks in a fixed order, each catching Throwable, so an exception ends only
     * the block it occurs in and later blocks still run. Only the second and the fifth block
     * report a caught exception, and the fifth also sets config.initState to 3. The method can
     * return early near its end when sendearlymedia is given as true or false, which skips only
     * the final earlymedia read.
     */
    public final void applySettings()
    {
        // The two branches differ only in the fallback string passed to getString. Boolean.valueOf
        // yields true only for text equal to "true" ignoring case, so a value such as "1" or "yes"
        // gives false. If the read throws, the copy and the restricted override below do not run.
        try{ account.compactFlag = config!=null && config.compactByDefault ? Boolean.valueOf(config.getString("compact","true")) : Boolean.valueOf(config.getString("compact","false"));
             account.compactEnabled = account.compactFlag;
             // Restricted mode turns compactEnabled off after the copy while compactFlag keeps the
             // configured value, so the two fields can differ after this block.
             if( AudioEngine.restrictedMode ) account.compactEnabled = false;
        } catch (Throwable e) {}

        try { config.getString("serveraddress",AudioEngine.preconfigServerAddress);
            // These reads share one guard that logs through logError at level 3. A failure in any
            // of them skips the remaining reads of this group, including the key preparation.
            config.displaySipUsername = config.getBoolean("displaysipusername", config.displaySipUsername);
            config.displayDisplayName = config.getBoolean("displaydisplayname", config.displayDisplayName);
            config.fastEncrypt = config.getBoolean("fastencrypt", config.fastEncrypt);
            AudioEngine.fastEncryptKey = config.getString("fastencryptkey",AudioEngine.fastEncryptKey);
            // prepareKey works on the static key read just above, so fastEncryptKeyData is derived
            // from this load's key. Reading the key after this call would leave the prepared data
            // out of step with it.
            config.fastEncryptKeyData = AudioEngine.prepareKey(AudioEngine.fastEncryptKey);
        } catch (Throwable e) { config.logError(3, "cannot load displayauthname", e); }

        // debug and allowhttpuserinteraction share a silent guard, so a failure reading debug also
        // leaves allowHttpUserInteraction unchanged.
        try { AudioEngine.debug = config.getBoolean("debug",AudioEngine.debug);
            config.allowHttpUserInteraction = config.getBoolean("allowhttpuserinteraction",config.allowHttpUserInteraction);
        } catch (Throwable e) {}

        // startsipstack opens the guard that also holds the register decision. A failure here
        // skips the register handling and the capability and keep-alive flags read at its end.
        try { config.startSipStack = config.getInt("startsipstack",config.startSipStack);

            String log_register_com = config.getString("register","");
            // First pass over the register value. A value parseBoolean accepts as true raises both
            // states to at least 1 without lowering a higher one.
            if( config.parseBoolean(log_register_com, false) ) {
                if( account.registerState<1) account.registerState = 1;
                if( config.registerMode<1) config.registerMode = 1;
                }
            else
            {
                // A false parse zeroes both states even when a higher state was held before this
                // call. The literal checks and credential rules below may raise them again.
                account.registerState = 0;
                config.registerMode = 0;
            }
            // Only four literals are handled explicitly: "false" and "0" force registration off
            // and clear mustConnect, while "true" and "2" keep at least 1. Every other text,
            // including the empty fallback, goes to the credential check below.
            if( log_register_com.equals("false") || log_register_com.equals("0") )
            {
                account.registerState = 0;
                config.registerMode = 0;
                config.mustConnect = false;
            }
            else if( log_register_com.equals("true") || log_register_com.equals("2") )
            {
                if( account.registerState<1) account.registerState = 1;
                if( config.registerMode<1) config.registerMode = 1;
                // mustConnect is set only by "2"; plain "true" leaves whatever mustConnect already
                // held.
                if( log_register_com.equals("2") ) config.mustConnect = true;
            }
            else
            {
                // no explicit setting: decide from the available credentials
                config.autoLoginState = 0;
                // The username search stops at the first non-empty result: the remembered last
                // login, then the saved username, then the config keys in the order shown. Each
                // config read receives the current, still empty, result as its fallback. Example:
                // if only sipuser yields text, every earlier step returned empty and every later
                // step is skipped by its length check.
                String emuser = account.getLastUsername();
                if( emuser.length()<1 ) emuser = account.getSavedUsername();
                if( emuser.length()<1 ) emuser = config.decodeValue(config.getString("username",emuser));
                // The t47r41 value is trimmed before decoding, unlike the username and sipusername
                // reads.
                if( emuser.length()<1 ) emuser = config.decodeValue(config.getString("t47r41",emuser).trim());
                if( emuser.length()<1 ) emuser = config.decodeValue(config.getString("sipusername",emuser));
                if( emuser.length()<1 ) emuser = config.decodeValue(config.getString("authusername",emuser));
                if( emuser.length()<1 ) emuser = config.decodeValue(config.getString("sipuser",emuser));
                // user and usr are taken as read, without decodeValue; the two account values are
                // not decoded either.
                if( emuser.length()<1 ) emuser = config.getString("user",emuser);
                if( emuser.length()<1 ) emuser = config.getString("usr",emuser);
                if( emuser.length()<1 ) emuser = config.decodeValue(config.getString("callerid",emuser));

                // passwordSource is reset to -1 here and is not set again in this method.
                config.passwordSource = -1;

                // The password search mirrors the username one. It starts from the password key
                // with config.password as fallback and continues while the result is empty.
                // sippassword and f83bgg63sp are trimmed before decoding; pwd is trimmed but not
                // decoded.
                String empass = config.decodeValue(config.getString("password",config.password));
                if( empass.length()<1 ) empass = config.decodeValue(config.getString("sippassword",empass).trim());
                if( empass.length()<1 ) empass = config.getString("pwd",empass).trim();
                if( empass.length()<1 ) empass = config.decodeValue(config.getString("f83bgg63sp",empass).trim());
                // md5 is the last fallback and is used as read, neither trimmed nor decoded.
                if( empass.length()<1 ) empass = config.getString("md5",empass);

                // First rule: outside restricted mode, registration is enabled by a non-empty
                // username other than USERNAME together with a non-empty config.md5Auth other than
                // MD5AUTH in any case, whatever empass holds. The check reads the md5Auth field,
                // not the md5 key that may have filled empass.
                if( !AudioEngine.restrictedMode && emuser!=null && config.md5Auth!=null && emuser.length()>0 && config.md5Auth.length()>0 && !emuser.equals("USERNAME") && !config.md5Auth.equalsIgnoreCase("MD5AUTH") )
                {
                  if( account.registerState<1) account.registerState = 1;
                  if( config.registerMode<1) config.registerMode = 1;
                }
                else if( AudioEngine.restrictedMode || !(emuser!=null && empass!=null && emuser.length()>0 && empass.length()>0 && !(emuser.equals("USERNAME") && empass.equals("PASSWORD"))) )
                {
                    // Second rule, taken in restricted mode, when the username or password is
                    // empty, or when both equal the placeholder pair USERNAME and PASSWORD.
                    // Registration is then turned off unless a state of 2 or more is already held.
                    // Example: USERNAME with a real password does not match the pair and reaches
                    // the third rule, which registers.
                    if( account.registerState<2) account.registerState = 0;
                    if( config.registerMode<2) config.registerMode = 0;
                }
                else
                {
                    // Third rule: usable credentials raise both states to at least 1 without
                    // lowering a higher state.
                    if( account.registerState<1) account.registerState = 1;
                    if( config.registerMode<1) config.registerMode = 1;
                }
            }
            // registerMode is overwritten from the account state, replacing every registerMode
            // change above, so the two match once this line runs. Example: registerState 2 and
            // registerMode 0 leave both at 2.
            config.registerMode = account.registerState;
            // Both flags go through Boolean.valueOf with "false" as fallback text, so only "true"
            // in any case enables them.
            account.capabilityRequest = Boolean.valueOf(config.getString("capabilityrequest", "false"));
            account.natKeepAlive = Boolean.valueOf(config.getString("natkeepalive", "false"));
        } catch (Throwable e) {}

        // The fifth guard covers everything to the end of the method. An exception anywhere below
        // skips all later settings, sets initState to 3 and logs "init 0". Most reads here pass
        // the field's current value as the fallback argument; the cache key is used as spelled,
        // wpapicahche.
        try { config.wpapiCache = config.getInt("wpapicahche",config.wpapiCache);
            // The connect address is trimmed; the listen ip is stored as read.
            config.wpapiConnectToAddress = config.getString("wpapiconnecttoaddress",config.wpapiConnectToAddress).trim();
            config.wpapiListenIp = config.getString("wpapilistenip",config.wpapiListenIp);
            config.wpapiListenPort = config.getInt("wpapilistenport",config.wpapiListenPort);
            config.wpapiListenPortTls = config.getInt("wpapilistenporttls",config.wpapiListenPortTls);
            AudioEngine.wpapiForceTls = config.getInt("wpapiforcetls",AudioEngine.wpapiForceTls);
            config.wpapiUdpListenPort = config.getInt("wpapiudplistenport",config.wpapiUdpListenPort);
            // maxLogSize is read with getLong. waveHeaderLen is a static, so the value read here
            // applies to every AudioEngine instance.
            config.maxLogSize = config.getLong("maxlogsize",config.maxLogSize);
            AudioEngine.waveHeaderLen = config.getInt("waveheaderlen", AudioEngine.waveHeaderLen);
            config.wpapiConnectPort = config.getInt("wpapiconnectport",config.wpapiConnectPort);
            config.canUseUdpNotifications = config.getInt("canuseudpnotifications",config.canUseUdpNotifications);
            config.techPrefix = config.getString("techprefix",config.techPrefix).trim();
            // The rule text is built in four steps, each read taking the previous result as its
            // fallback: the built-in defaults, then filters, numpxrewrite and finally
            // numrewriterules. Every key read is trimmed.
            config.numRewriteRules = config.getDefaultRewriteRules();
            config.numRewriteRules = config.getString("filters",config.numRewriteRules).trim();
            config.numRewriteRules = config.getString("numpxrewrite",config.numRewriteRules).trim();
            config.numRewriteRules = config.getString("numrewriterules", config.numRewriteRules).trim();
            config.numRewriteRulesAdv = config.getString("numrewriterulesadv", config.numRewriteRulesAdv).trim();
            // The event is logged only at log level 5 or higher and only when at least one of the
            // two rule strings is non-empty, so empty rules produce no event line.
            if( config.logLevel>=5 && (config.numRewriteRules.length()>0 || config.numRewriteRulesAdv.length()>0) ) account.log(5,"EVENT, number rewrite rules: "+config.numRewriteRules+" / "+config.numRewriteRulesAdv);
            config.blacklist = config.getString("blacklist",config.blacklist).trim();
            config.whitelist = config.getString("whitelist",config.whitelist).trim();
            config.blockMode = config.getInt("blockmode",config.blockMode);
            config.mediaEncHeaderExt = config.getString("mediaenchext",config.mediaEncHeaderExt).trim();

            // brandId is read before applyBrandSettings is called, so that call sees the
            // configured brand. Every key read after it runs later than that call.
            AudioEngine.brandId = config.getInt("brandid",AudioEngine.brandId);

            config.applyBrandSettings();

            // enablePresence is taken from config only while it is below 3, so a value of 3 or
            // more set elsewhere is kept. A resulting -1 is then turned into 1.
            if( AudioEngine.enablePresence<3 ) AudioEngine.enablePresence = config.getInt("enablepresence",AudioEngine.enablePresence);
            if( AudioEngine.enablePresence==-1) AudioEngine.enablePresence = 1;
            config.enablePresenceSip = config.getInt("enablepresencesip",config.enablePresenceSip);
            // When presence is on, a second key may override the general enablepresencesip value,
            // using it as fallback. That key is enablepresencesip_ followed by the normalizeKey
            // form of getInfoString(75149).
            if( AudioEngine.enablePresence==1 || AudioEngine.enablePresence==-1 ) config.enablePresenceSip = config.getInt("enablepresencesip_"+config.normalizeKey(config.getInfoString(75149)),config.enablePresenceSip);
            // enableBlf uses the same guard as presence: a value of 3 or more is not read from
            // config.
            if( AudioEngine.enableBlf<3 ) AudioEngine.enableBlf = config.getInt("enableblf",AudioEngine.enableBlf);
            String servname = config.getString("systemusername","").trim();
            // systemusername is adopted and saved back only when it is non-empty, differs from the
            // current static value and is not the placeholder USERNAME. Repeated loads with the
            // same name therefore write nothing.
            if (servname.length() > 0 && !AudioEngine.systemUsername.equals(servname) && !servname.equals("USERNAME")) {
                AudioEngine.systemUsername = servname;
                config.saveString("systemusername", servname);
            }
            config.jobTime = config.getString("jtime", config.jobTime);
            // jhour and jmin fall back to -1 rather than to their prior fields, so each load
            // resets them when the keys are absent. scheduleJob runs only for a minute of 0 or
            // more; jhour is not checked here.
            config.jobHour = config.getInt("jhour", -1);
            config.jobMinute = config.getInt("jmin", -1);
            if (config.jobMinute >= 0) config.scheduleJob();
            // The package name and push client settings are trimmed before they reach these
            // statics.
            AudioEngine.packageName = config.getString("packagename", AudioEngine.packageName).trim();
            AudioEngine.fcmClientId = config.getString("fcmclientid", AudioEngine.fcmClientId).trim();
            AudioEngine.fcmGateway = config.getString("fcmgateway", AudioEngine.fcmGateway).trim();
            // lasthasfcm is loaded only while the static still holds -5; once any other value is
            // present, later loads leave it alone.
            if( AudioEngine.lastHasFcm==-5) AudioEngine.lastHasFcm = config.getInt("lasthasfcm", AudioEngine.lastHasFcm);
            // Push settings are applied when forced or not yet loaded, with
            // pushNotificationsDefault as fallback and 7 passed as the second argument.
            if( config.pushSettingsForced || config.pushSettingsLoaded==false ) config.setPushNotifications(config.getInt("pushnotifications", AudioEngine.pushNotificationsDefault), 7);

            AudioEngine.brandName = config.getString("brandnamestr",AudioEngine.brandName).trim();
            // brandname is read after brandnamestr and takes its result as fallback, so brandname
            // is the last read for the same static.
            AudioEngine.brandName = config.getString("brandname",AudioEngine.brandName).trim();
            AudioEngine.tunnelServerAddress = config.getString("tunnelserveraddress",AudioEngine.tunnelServerAddress).trim();
            AudioEngine.preconfigServerAddress = config.getString("preconfig_serveraddress", AudioEngine.preconfigServerAddress).trim();
            config.opusExt = config.getString("opusext", config.opusExt).trim();
            config.dropDuplicatePackets = config.getInt("dropduplicatepackets",config.dropDuplicatePackets);
            // lastpresence falls back to the current status, and an empty result leaves
            // presenceStatus and invisibleSince untouched. A non-empty value replaces the status.
            // invisible (any case) stamps invisibleSince with AudioEngine.now(); any other status
            // clears it to 0.
            String lastp = config.getString("lastpresence",config.presenceStatus);
            if( lastp.length()>0 )
            {
                config.presenceStatus = lastp;
                if( lastp.equalsIgnoreCase("invisible") ) config.invisibleSince = AudioEngine.now();
                else config.invisibleSince = 0;
            }
            // The proxy credentials and the accept and reject texts are all trimmed after reading.
            config.proxyUsername = config.getString("proxyusername",config.proxyUsername).trim();
            config.proxyPassword = config.getString("proxypassword",config.proxyPassword).trim();
            config.remoteProxyUsername = config.getString("remoteproxyusername",config.remoteProxyUsername).trim();
            config.remoteProxyPassword = config.getString("remoteproxypassword",config.remoteProxyPassword).trim();
            config.acceptText = config.getString("accepttext",config.acceptText).trim();
            config.rejectText = config.getString("rejecttext",config.rejectText).trim();

            config.getSockLocalIp = config.getInt("getsocklocalip",config.getSockLocalIp);
            // Each payload override runs only when its key yields a non-empty string. The number
            // is then read with the current field as fallback and registered through
            // setPayloadType, together with a fixed negative code that differs per codec. An
            // absent key leaves both the field and the registration alone.
            if( config.getString("g7221payload","").length()>0 ) {config.g7221Payload = config.getInt("g7221payload",config.g7221Payload);config.setPayloadType(config.g7221Payload,-1014);}
            if( config.getString("g7221uwbpayload","").length()>0 ) {config.g7221UwbPayload = config.getInt("g7221uwbpayload",config.g7221UwbPayload);config.setPayloadType(config.g7221UwbPayload, -1015);}
            if( config.getString("ilbcpayload","").length()>0 ) {config.ilbcPayload = config.getInt("ilbcpayload",config.ilbcPayload);config.setPayloadType(config.ilbcPayload,-108);}
            if( config.getString("speexpayload","").length()>0 ) {config.speexPayload = config.getInt("speexpayload",config.speexPayload);config.setPayloadType(config.speexPayload,-103);}
            if( config.getString("speexwbpayload","").length()>0 ) {config.speexWbPayload = config.getInt("speexwbpayload",config.speexWbPayload);config.setPayloadType(config.speexWbPayload,-104);}
            if( config.getString("speexuwbpayload","").length()>0 ) {config.speexUwbPayload = config.getInt("speexuwbpayload",config.speexUwbPayload);config.setPayloadType(config.speexUwbPayload,-105);}
            if( config.getString("opuspayload","").length()>0 ) {config.opusPayload = config.getInt("opuspayload",config.opusPayload);config.setPayloadType(config.opusPayload,-109);}
            if( config.getString("opuswbpayload","").length()>0 ) {config.opusWbPayload = config.getInt("opuswbpayload",config.opusWbPayload);config.setPayloadType(config.opusWbPayload, -1011);}
            if( config.getString("opusuwbpayload","").length()>0 ) {config.opusUwbPayload = config.getInt("opusuwbpayload",config.opusUwbPayload);config.setPayloadType(config.opusUwbPayload, -1013);}
            if( config.getString("opusswbpayload","").length()>0 ) {config.opusSwbPayload = config.getInt("opusswbpayload",config.opusSwbPayload);config.setPayloadType(config.opusSwbPayload, -1012);}

            int ptchangeopus = config.getInt("opusallpayload",0);
            // A positive opusallpayload sets all four Opus payload fields to one number. Unlike
            // the per-codec keys above, setPayloadType is not called for them here. Zero or a
            // negative value leaves them as they were.
            if( ptchangeopus>0 ) {config.opusPayload = ptchangeopus;config.opusWbPayload = ptchangeopus;config.opusUwbPayload = ptchangeopus;config.opusSwbPayload = ptchangeopus;}
            config.opusChannels = config.getInt("opuschannels",config.opusChannels);
            config.g7221Bitrate = config.getInt("g7221bitrate",config.g7221Bitrate);
            config.g7221UwbBitrate = config.getInt("g7221uwbbitrate",config.g7221UwbBitrate);
            // useragent is trimmed and written to the static userAgent.
            AudioEngine.userAgent  = config.getString("useragent", AudioEngine.userAgent).trim();
            String licensecont = config.getString("licensecontact", "");
            // licensecontact is read twice: first with an empty fallback to test whether it is
            // present, then with the field as fallback to store it trimmed. licenseError is
            // rebuilt from the trimmed contact only in that case.
            if( licensecont.length()>0  ) { config.licenseContact = config.getString("licensecontact", config.licenseContact).trim(); config.licenseError = "ERROR,"+"key error. "+config.licenseContact; }
            AudioEngine.sdpSessionName = config.getString("sdpsessionname",AudioEngine.sdpSessionName).trim();
            config.remoteDeviceId = config.getString("rdeviceid", config.remoteDeviceId).trim();
            config.supportList = config.getString("supportlist", config.supportList).trim();
            config.deviceAddress = config.getString("deviceaddress", config.deviceAddress).trim();
            config.email = config.getString("email", config.email).trim();

            AudioEngine.sipProto = config.getString("sipproto", AudioEngine.sipProto).trim();
            // A non-empty sipProto ends with a colon after this line: sip becomes sip:, while
            // sips: stays as it is. An empty value stays empty.
            if( AudioEngine.sipProto.length()>0 && AudioEngine.sipProto.charAt(AudioEngine.sipProto.length()-1)!=':') AudioEngine.sipProto += ":";

            // The IMS switch is read and applied only when ims3gpp or ims3gp yields text. ims3gpp
            // is read after ims3gp, so its value wins when both are present. applyIms3gppSettings
            // runs after both reads; the ims3gpp_ sub-keys below are read in every case.
            if( config.getString("ims3gpp","").length()>0 || config.getString("ims3gp","").length()>0 )
            {
                AudioEngine.ims3gpp = config.getInt("ims3gp", AudioEngine.ims3gpp);
                AudioEngine.ims3gpp = config.getInt("ims3gpp", AudioEngine.ims3gpp);
                config.applyIms3gppSettings();
            }
            AudioEngine.ims3gppMinPhoneLen = config.getInt("ims3gpp_minphonelen",AudioEngine.ims3gppMinPhoneLen);
            AudioEngine.ims3gppPhoneNum = config.getInt("ims3gpp_phonenum",AudioEngine.ims3gppPhoneNum);
            AudioEngine.ims3gppAuthUname = config.getInt("ims3gpp_authuname",AudioEngine.ims3gppAuthUname);
            AudioEngine.ims3gppSms = config.getInt("ims3gpp_sms",AudioEngine.ims3gppSms);
            AudioEngine.ims3gppSmsMultipart = config.getInt("ims3gpp_sms_multipart",AudioEngine.ims3gppSmsMultipart);

            AudioEngine.ims3gppSmsc = config.getString("ims3gpp_smsc", AudioEngine.ims3gppSmsc);
            AudioEngine.ims3gppUssd = config.getInt("ims3gpp_ussd",AudioEngine.ims3gppUssd);
            // With IMS SMS enabled, negative sendChatIsComposing and offlineChat values become 0
            // before their own keys are read. sendchatiscomposing is read on the next line and
            // offlinechat much further down.
            if( AudioEngine.ims3gppSms>0 && AudioEngine.sendChatIsComposing<0 ) AudioEngine.sendChatIsComposing = 0;
            if( AudioEngine.ims3gppSms>0 && AudioEngine.offlineChat<0 ) AudioEngine.offlineChat = 0;
            AudioEngine.sendChatIsComposing = config.getInt("sendchatiscomposing",AudioEngine.sendChatIsComposing);

            AudioEngine.enable3pcc = config.getInt("3pcc",AudioEngine.enable3pcc);
            AudioEngine.enable3pcc = config.getInt("enable_3pcc",AudioEngine.enable3pcc);
            // Mode values above 1 need licenseLevel 40 or more; otherwise enable3pcc is capped at
            // 1. The warning is added only when the 3pcc key itself yields text, so a value given
            // only through enable_3pcc is capped without a warning.
            if( AudioEngine.enable3pcc>1 && AudioEngine.licenseLevel<40 ) { AudioEngine.enable3pcc = 1; if( config.getString("3pcc","").length()>0 ) config.addWarning("WARNING, 3PCC "+config.licenseInfo); }
            config.tlsVersion = config.getString("tlsversion", config.tlsVersion).trim();

            config.transport = config.getInt("itransport", config.transport);
            // transport is read after itransport and receives its result as fallback. The same
            // transport key is read again below as text, where a protocol name takes precedence.
            config.transport = config.getInt("transport", config.transport);
            // the requested transport is kept as given, the effective one falls back to earlier values
            int transp = config.transport;
            // The effective transport is the first non-negative of transport, savedTransport and
            // currentTransport, else 0. Example: transport -1, savedTransport -1 and
            // currentTransport 1 give 1; all three negative gives 0.
            if( transp<0 ) transp = config.savedTransport;
            if( transp<0 ) transp = config.currentTransport;
            if( transp<0 ) transp = 0;
            config.currentTransport = transp;
            // Transport 2 without licenseLevel 40 drops the effective transport to 1 and adds a
            // warning, while config.transport keeps the requested number.
            if( config.currentTransport==2 && AudioEngine.licenseLevel<40 ) { config.currentTransport = 1; config.addWarning("WARNING, TLS "+config.licenseInfo); }
            // The transport key is read again as text. udp, tcp, tls or http in any case set both
            // transport fields at once. tls still goes through the license check and falls back to
            // 1 with a warning, while http maps to 2 without that check. Any other text leaves the
            // values computed above.
            String app_transp = config.getString("transport","");
            if( app_transp.equalsIgnoreCase("udp") ) {config.currentTransport = 0; config.transport = config.currentTransport; }
            else if( app_transp.equalsIgnoreCase("tcp") ) {config.currentTransport = 1; config.transport = config.currentTransport; }
            else if( app_transp.equalsIgnoreCase("tls") ) {if( AudioEngine.licenseLevel<40 ) { config.currentTransport = 1; config.transport = config.currentTransport; config.addWarning("WARNING, TLS "+config.licenseInfo); } else { config.currentTransport = 2; config.transport = config.currentTransport; }}
            else if( app_transp.equalsIgnoreCase("http") ) {config.currentTransport = 2; config.transport = config.currentTransport; }

            config.mediaEncryption = config.getInt("mediaenc", config.mediaEncryption);
            config.mediaEncryption = config.getInt("mediaencryption", config.mediaEncryption);
            // mediaencryption is read after mediaenc. currentMediaEncryption starts as a copy of
            // the final requested value.
            config.currentMediaEncryption = config.mediaEncryption;
            config.strictSrtp = config.getInt("strictsrtp", config.strictSrtp);
            config.permissiveSrtpDecode = config.getInt("permissivesrtpdecode",  config.permissiveSrtpDecode);
            config.srtpSuite = config.getString("srtp_suite", config.srtpSuite);

            config.multipleSigStreams = config.getInt("multiplesigstreams", config.multipleSigStreams);
            config.autoRegisterExtra = config.getInt("autoregisterextra", config.autoRegisterExtra);
            config.autoUnregisterExtra = config.getInt("autounregisterextra", config.autoUnregisterExtra);
            config.autoTransportUdpPacketLoss1 = config.getInt("autotransport_udppacketloss1", config.autoTransportUdpPacketLoss1);
            config.autoTransportUdpPacketLoss2 = config.getInt("autotransport_udppacketloss2", config.autoTransportUdpPacketLoss2);

            config.translateMode = config.getInt("translatemode", config.translateMode);
            config.udpReadTimeout = config.getInt("udpreadtimeout", config.udpReadTimeout);
            AudioEngine.showServerInput = config.getInt("showserverinput", AudioEngine.showServerInput);
            AudioEngine.autoProvisioning = config.getInt("autoprovisioning", AudioEngine.autoProvisioning);

            // showServerInput 1 is resolved here: 0 when a fixed server address exists, otherwise
            // 2. Other values pass through unchanged.
            if( AudioEngine.showServerInput==1) AudioEngine.showServerInput = AudioEngine.fixedServerAddress.length()>0 ? 0:2;

            // The automatic transport switches are booleans. autotransportdetect and
            // autotransport_http go to statics; the rest go to config.
            AudioEngine.autoTransportDetect = config.getBoolean("autotransportdetect", AudioEngine.autoTransportDetect);
            config.canTransportSwitch = config.getBoolean("canstransportswitch", config.canTransportSwitch);
            config.canTryUdpDirectEp = config.getBoolean("cantryudpdirectep",config.canTryUdpDirectEp);

            AudioEngine.allowSimpleUdpEncrypt = config.getBoolean("allowsimpleudpencrypt", AudioEngine.allowSimpleUdpEncrypt);
            // ssidMatched becomes 1 only when a non-empty ssidCode equals the trimmed ssidcode
            // key, ignoring case. A mismatch does not reset an earlier match.
            if( AudioEngine.ssidCode.length()>0 && config.getString("ssidcode","").trim().equalsIgnoreCase(AudioEngine.ssidCode) ) { AudioEngine.ssidMatched=1; }

            config.autoTransportUdp = config.getBoolean("autotransport_udp", config.autoTransportUdp);
            config.autoTransportTcpDirect = config.getBoolean("autotransport_tcpdirect", config.autoTransportTcpDirect);
            config.autoTransportTcpDirect2 = config.getBoolean("autotransport_tcpdirect2", config.autoTransportTcpDirect2);
            config.autoTransportTcpProxy = config.getBoolean("autotransport_tcpproxy", config.autoTransportTcpProxy);
            config.autoTransportTcpProxySocks = config.getBoolean("autotransport_tcpproxysocks", config.autoTransportTcpProxySocks);
            config.autoTransportTcpRemoteProxySocks = config.getBoolean("autotransport_tcpremoteproxysocks", config.autoTransportTcpRemoteProxySocks);
            config.autoTransportRemoteProxyConnect = config.getBoolean("autotransport_remoteproxyconnect", config.autoTransportRemoteProxyConnect);
            config.autoTransportTls = config.getBoolean("autotransport_tls", config.autoTransportTls);
            config.autoTransportRemoteTunnel = config.getBoolean("autotransport_remotetunnel", config.autoTransportRemoteTunnel);
            config.autoTransportProxyConnect = config.getBoolean("autotransport_proxyconnect", config.autoTransportProxyConnect);

            AudioEngine.autoTransportHttp = config.getBoolean("autotransport_http", AudioEngine.autoTransportHttp);
            AudioEngine.extraHeaders = config.getInt("extraheaders", AudioEngine.extraHeaders);

            // The direct and backup server addresses and domains are all trimmed.
            AudioEngine.directServerAddress = config.getString("directserveraddress",AudioEngine.directServerAddress).trim();
            AudioEngine.directServerDomain = config.getString("directserverdomain",AudioEngine.directServerDomain).trim();
            AudioEngine.backupServer = config.getString("backupserver",AudioEngine.backupServer).trim();
            AudioEngine.backupServerDomain = config.getString("backupserverdomain",AudioEngine.backupServerDomain).trim();
            // serveraddressfirst is consulted only when directserveraddress left the address
            // empty, and it is trimmed too.
            if( AudioEngine.directServerAddress.length()<1 ) AudioEngine.directServerAddress = config.getString("serveraddressfirst","").trim();

            config.audioDeviceIn = config.getString("audiodevicein",config.audioDeviceIn).trim();
            config.audioDeviceOut = config.getString("audiodeviceout",config.audioDeviceOut).trim();
            config.audioDeviceRing = config.getString("audiodevicering",config.audioDeviceRing).trim();
            config.profileStatusText = config.getString("profilestatustext", config.profileStatusText).trim();

            config.changeCodecForConf = config.getInt("changecodecforconf",config.changeCodecForConf);
            config.allowRuntimeCodecChange = config.getInt("allowruntimecodecchange",config.allowRuntimeCodecChange);

            // Connection types 3, 4 and 5 without a direct server address switch connectionMode to
            // 2 and zero useStun unless it is 5 or more. The stun keys read next can still set it
            // again.
            if( (config.getConnectionType()==3 || config.getConnectionType()==4 || config.getConnectionType()==5) && AudioEngine.directServerAddress.length()<1 ) { config.connectionMode = 2; if( AudioEngine.useStun<5 ) AudioEngine.useStun = 0; }

            // use_rport is read after userport and receives its result as fallback.
            config.useRport = config.getInt("userport",config.useRport);
            config.useRport = config.getInt("use_rport",config.useRport);
            AudioEngine.useStun = config.getInt("usestun",AudioEngine.useStun);
            AudioEngine.useStun = config.getInt("use_stun",AudioEngine.useStun);
            AudioEngine.useStun = config.getInt("use_fast_stun",AudioEngine.useStun);

            AudioEngine.useStun = config.getInt("fast_stun",AudioEngine.useStun);
            // The four stun aliases are read in order, each passing its result on. A final value
            // above 5 is clamped to 2, so 6 becomes 2 while 5 is kept.
            if( AudioEngine.useStun>5 ) AudioEngine.useStun = 2;

            // stun disabled in the account settings also turns off rtp stun
            int accountStun = account.getInt("usestun",1);
            accountStun = account.getInt("use_stun",accountStun);
            accountStun = account.getInt("use_fast_stun",accountStun);
            // The account's own stun chain starts from 1, and its last alias is read only inside
            // the comparison. A result below 1 zeroes rtpStun, but the rtpstun keys read next can
            // set it again.
            if( account.getInt("fast_stun",accountStun)<1 ) AudioEngine.rtpStun = 0;

            AudioEngine.rtpStun = config.getInt("rtpstun",AudioEngine.rtpStun);
            AudioEngine.rtpStun = config.getInt("use_rtpstun",AudioEngine.rtpStun);
            // When rtpStun is 1, it switches to -1 in two cases. The first is when the address
            // from getInfoString(45562) is a LAN address. The second is when the address looked up
            // from getInfoString(45563) is on the same subnet as that string itself. Each case
            // logs at level 5.
            if( AudioEngine.rtpStun==1 )
            {
                if( config.isLanAddress(config.getInfoString(45562)) ) {AudioEngine.rtpStun=-1; if( config.logLevel>=5 ) config.log(5, "EVENT, turn off rtp stun on lan a "+config.getInfoString(45562));}
                else if( config.isSameSubnet(config.formatAddress(config.lookupAddress(config.getInfoString(45563))),config.getInfoString(45563)) ) {AudioEngine.rtpStun=-1; if( config.logLevel>=5 ) config.log(5, "EVENT, turn off rtp stun on same subnet a "+config.formatAddress(config.lookupAddress(config.getInfoString(45563)))+" "+config.getInfoString(45563));}
            }
            config.dnsRecordTimeout = config.getInt("dnsrecordtimeout", config.dnsRecordTimeout);

            AudioEngine.p2pSignaling = config.getInt("p2psignaling",AudioEngine.p2pSignaling);
            AudioEngine.p2pRtp = config.getInt("p2prtp",AudioEngine.p2pRtp);
            AudioEngine.p2pRtp = config.getInt("fast_ice",AudioEngine.p2pRtp);
            // p2pRtp has three aliases read in order: p2prtp, fast_ice and use_fast_ice. A final
            // value below 1 is logged at level 5.
            AudioEngine.p2pRtp = config.getInt("use_fast_ice",AudioEngine.p2pRtp);

            AudioEngine.p2pRtpEncrypt = config.getInt("p2prtpencryt",AudioEngine.p2pRtpEncrypt);
            if( AudioEngine.p2pRtp<1 ) config.log(5, "EVENT, not using p2prtp");

            config.aqTest = config.getInt("aqtest", config.aqTest);
            // A positive aqtest forces p2pRtp and useStun to 0 after their keys were read, so it
            // overrides any configured value for them.
            if( config.aqTest>0 ) { AudioEngine.p2pRtp = 0; AudioEngine.useStun = 0; }

            config.waitForStun = config.getInt("waitforstun", config.waitForStun);
            config.waitForMediaEnch = config.getInt("waitformediaench", config.waitForMediaEnch);

            AudioEngine.enableMediaEnch = config.getInt("enablemediaench",AudioEngine.enableMediaEnch);
            // enablemediaench 0 clears useNativeAudio, but usenativeaudio is read further down, so
            // an explicit value there takes precedence.
            if( AudioEngine.enableMediaEnch==0 ) { config.useNativeAudio = 0; }

            config.doubleSendRtp = config.getInt("doublesendrtp",config.doubleSendRtp);
            config.disableNagle = config.getInt("disablenagle",config.disableNagle);
            config.allowShortPackets = config.getInt("allowshortpackets",config.allowShortPackets);
            config.allowEcho = config.getInt("allowecho",config.allowEcho);
            config.checkSystemHttpProxy = config.getInt("checksystemhttpproxy",config.checkSystemHttpProxy);
            config.pastMaxCallCount = config.getInt("pastmaxcallcount",config.pastMaxCallCount);

            config.multipleRtp = config.getInt("multiplertp",config.multipleRtp);

            config.userDirType = config.getInt("userdirtype",config.userDirType);

            // Codec switches: each codec has several alias keys read in order, each taking the
            // previous result as its fallback, so the last alias in each group is read last.
            // Wideband Opus shares useOpus with plain Opus, and its opuswb aliases are read after
            // the opus ones.
            config.useGsm = config.getInt("gsm",config.useGsm);
            config.useGsm = config.getInt("usegsm",config.useGsm);
            config.useGsm = config.getInt("use_gsm",config.useGsm);
            config.useIlbc = config.getInt("ilbc",config.useIlbc);
            config.useIlbc = config.getInt("useilbc",config.useIlbc);
            config.useIlbc = config.getInt("use_ilbc",config.useIlbc);
            config.useSpeex = config.getInt("speex",config.useSpeex);
            config.useSpeex = config.getInt("speexnb",config.useSpeex);

            config.useSpeex = config.getInt("usespeex",config.useSpeex);
            config.useSpeex = config.getInt("use_speex",config.useSpeex);
            config.useSpeex = config.getInt("usespeexnb",config.useSpeex);
            config.useSpeex = config.getInt("use_speexnb",config.useSpeex);

            config.useSpeexWb = config.getInt("speexwb",config.useSpeexWb);
            config.useSpeexWb = config.getInt("usespeexwb",config.useSpeexWb);
            config.useSpeexWb = config.getInt("use_speexwb",config.useSpeexWb);
            config.useSpeexUwb = config.getInt("speexuwb",config.useSpeexUwb);
            config.useSpeexUwb = config.getInt("usespeexuwb",config.useSpeexUwb);
            config.useSpeexUwb = config.getInt("use_speexuwb",config.useSpeexUwb);
            config.useOpusNb = config.getInt("opusnb",config.useOpusNb);
            config.useOpusNb = config.getInt("useopusnb",config.useOpusNb);
            config.useOpusNb = config.getInt("use_opusnb",config.useOpusNb);
            config.useOpus = config.getInt("opus",config.useOpus);
            config.useOpus = config.getInt("useopus",config.useOpus);
            config.useOpus = config.getInt("use_opus",config.useOpus);
            config.useOpus = config.getInt("opuswb",config.useOpus);
            config.useOpus = config.getInt("useopuswb",config.useOpus);
            config.useOpus = config.getInt("use_opuswb",config.useOpus);
            config.useOpusUwb = config.getInt("opusuwb",config.useOpusUwb);
            config.useOpusUwb = config.getInt("useopusuwb",config.useOpusUwb);
            config.useOpusUwb = config.getInt("use_opusuwb",config.useOpusUwb);
            config.useOpusSwb = config.getInt("opusswb",config.useOpusSwb);
            config.useOpusSwb = config.getInt("useopusswb",config.useOpusSwb);
            config.useOpusSwb = config.getInt("use_opusswb",config.useOpusSwb);
            // The dotted key g.722.1 is one of the G.722.1 aliases, read between g7221 and
            // useg7221.
            config.useG7221 = config.getInt("g7221",config.useG7221);
            config.useG7221 = config.getInt("g.722.1",config.useG7221);
            config.useG7221 = config.getInt("useg7221",config.useG7221);
            config.useG7221 = config.getInt("use_g7221",config.useG7221);
            config.useG7221Uwb = config.getInt("g7221uwb",config.useG7221Uwb);
            config.useG7221Uwb = config.getInt("useg7221uwb",config.useG7221Uwb);
            config.useG7221Uwb = config.getInt("use_g7221uwb",config.useG7221Uwb);
            config.opusCfgFec = config.getInt("opus_cfg_fec",config.opusCfgFec);
            config.opusCfgAnyRate = config.getInt("opus_cfg_anyrate",config.opusCfgAnyRate);
            config.opusAutoBiw = config.getInt("opus_autobiw",config.opusAutoBiw);
            config.opusCfgDtx = config.getInt("opus_cfg_dtx",config.opusCfgDtx);
            config.opusCfgVbr = config.getInt("opus_cfg_vbr",config.opusCfgVbr);
            config.opusCfgLoss = config.getInt("opus_cfg_loss",config.opusCfgLoss);
            config.opusCfgComplexity = config.getInt("opus_cfg_complexity",config.opusCfgComplexity);
            config.opusCfgSampleRate = config.getInt("opus_cfg_samplerate",config.opusCfgSampleRate);
            config.opusCfgBitrate = config.getInt("opus_cfg_bitrate",config.opusCfgBitrate);
            config.opusCfgBw = config.getInt("opus_cfg_bw",config.opusCfgBw);
            config.opusReopenCount = config.getInt("opus_reopencount",config.opusReopenCount);
            config.opusReopenRate = config.getInt("opus_reopenrate",config.opusReopenRate);
            config.wrongPubRegDetected = config.getInt("wrongpubregdetected",config.wrongPubRegDetected);
            config.strictIp = config.getBoolean("strictip",config.strictIp);
            config.needUnregister = config.getBoolean("needunregister",config.needUnregister);
            config.showToasts = config.getBoolean("showtoasts",config.showToasts);
            config.disableWbForPstn = config.getInt("disablewbforpstn",config.disableWbForPstn);
            config.optimizeCodecOnConf = config.getInt("optimizecodeconconf",config.optimizeCodecOnConf);
            config.detectLanPeers = config.getInt("detectlanpeers",config.detectLanPeers);
            config.disableWbOnMac = config.getInt("disablewbonmac", config.disableWbOnMac);
            config.releaseAfterWidebandCheck = config.getBoolean("releaseafterwidebandcheck",config.releaseAfterWidebandCheck);
            config.reopenWithDifferentSampleRate = config.getInt("reopenwithdifferentsamplerate",config.reopenWithDifferentSampleRate);
            config.callRetryOnReject = config.getInt("callretryonreject",config.callRetryOnReject);

            config.canLoadG729 = config.getInt("canloadg729",config.canLoadG729);
            config.canLoadGsm = config.getInt("canloadgsm",config.canLoadGsm);
            // When alwaysAllowLowCodec ends as 1, the next statement resets it to 0 if any listed
            // key yields text: a g729, pcmu, pcma, opus, speex, gsm or ilbc form. An explicit
            // choice of any of them therefore turns the low-codec default off. This test runs
            // before the g729 and pcmu keys are read into their fields.
            AudioEngine.alwaysAllowLowCodec = config.getInt("alwaysallowlowcodec", AudioEngine.alwaysAllowLowCodec);
            // an explicit codec selection overrides the low codec default
            if( AudioEngine.alwaysAllowLowCodec==1 && (config.getString("useg729","").length()>0 || config.getString("use_g729","").length()>0 || config.getString("use_pcmu","").length()>0 || config.getString("usepcmu","").length()>0 || config.getString("use_pcma","").length()>0 || config.getString("use_opus","").length()>0 || config.getString("use_opuswb","").length()>0 || config.getString("use_opusuwb","").length()>0 || config.getString("use_speexwb","").length()>0 || config.getString("usespeex","").length()>0 || config.getString("use_speexuwb","").length()>0 || config.getString("use_gsm","").length()>0 || config.getString("use_ilbc","").length()>0)) AudioEngine.alwaysAllowLowCodec = 0;

            config.useG729 = config.getInt("g729",config.useG729);
            config.useG729 = config.getInt("g.729",config.useG729);
            config.useG729 = config.getInt("useg729",config.useG729);
            config.useG729 = config.getInt("use_g729",config.useG729);

            // pcmu and pcma each have three aliases; the use_ form is read last.
            config.playRing = config.getInt("playring",config.playRing);
            config.tonePlayerMode = config.getInt("toneplayermode",config.tonePlayerMode);
            config.playDisc = config.getInt("playdisc",config.playDisc);
            config.idleSeconds = config.getLong("idleseconds",config.idleSeconds);
            config.usePcmu = config.getInt("pcmu",config.usePcmu);
            config.usePcmu = config.getInt("usepcmu",config.usePcmu);
            config.usePcmu = config.getInt("use_pcmu",config.usePcmu);
            config.usePcma = config.getInt("pcma",config.usePcma);
            config.usePcma = config.getInt("usepcma",config.usePcma);
            config.usePcma = config.getInt("use_pcma",config.usePcma);

            // Video codec aliases follow the same order rule. v8 and v9 are accepted beside
            // use_vp8 and use_vp9, which are read last.
            config.useH264 = config.getInt("h264",config.useH264);
            config.useH264 = config.getInt("use_h264",config.useH264);
            config.useH265 = config.getInt("h265",config.useH265);
            config.useH265 = config.getInt("use_h265",config.useH265);
            config.useH261 = config.getInt("use_h261",config.useH261);
            config.useH263 = config.getInt("h263",config.useH263);
            config.useH263 = config.getInt("use_h263",config.useH263);
            config.useMpeg4 = config.getInt("use_mpeg4",config.useMpeg4);
            config.useMpeg2 = config.getInt("use_mpeg2",config.useMpeg2);
            config.useMpeg1 = config.getInt("use_mpeg1",config.useMpeg1);
            config.useVp8 = config.getInt("v8",config.useVp8);
            config.useVp8 = config.getInt("use_v8",config.useVp8);
            config.useVp8 = config.getInt("use_vp8",config.useVp8);
            config.useVp9 = config.getInt("v9",config.useVp9);
            config.useVp9 = config.getInt("use_v9",config.useVp9);
            config.useVp9 = config.getInt("use_vp9",config.useVp9);
            config.useTheora = config.getInt("use_theora",config.useTheora);
            // H.264 modes above 1 are capped to 1 when getApiLevel reports less than 11.
            if( config.useH264>1 && AudioEngine.getApiLevel()<11 ) config.useH264 = 1;

            config.maxJitterPackets = config.getInt("maxjitterpackets",config.maxJitterPackets);
            config.codecRetry = config.getBoolean("codecretry",config.codecRetry);
            //redial fail policy
            int redialr1 = config.getInt("redialonfail",2);
            if( redialr1==0 ) { if( config.allowRecall>1 ) config.allowRecall = 1; }
            else if( redialr1==1 ) { if( config.allowRecall<3 ) config.allowRecall = 3; }
            config.allowRecall = config.getInt("allowrecall",config.allowRecall);
            config.jitterSize = config.getInt("jittersize",config.jitterSize);
            // The jitter size is kept within 0 to 6; anything outside, such as -1 or 7, is reset
            // to 3.
            if( config.jitterSize<0 || config.jitterSize>6 ) config.jitterSize = 3;
            config.allowSpeedup = config.getInt("allowspeedup",config.allowSpeedup);
            config.allowFirstDrop = config.getInt("allowfirstdrop",config.allowFirstDrop);

            config.rtpPort = config.getInt("rtpport",config.rtpPort);
            config.incRtpPort = config.getInt("incrtpport",config.incRtpPort);
            config.signalingPort = config.getInt("signalingport",config.signalingPort);

            config.disableWriteToDesktop = config.getInt("disablewritetodesktop",config.disableWriteToDesktop);
            config.natOpenPackets = config.getInt("natopenpackets",config.natOpenPackets);
            config.natOpenPacketsAlways = config.getInt("natopenpacketsalways",config.natOpenPacketsAlways);
            config.streamSoundIsRtp = config.getInt("streamsoundisrtp", config.streamSoundIsRtp);

            // Streaming keys are read only when mediaStreamingEnabled is at least 1. Otherwise
            // none is read, and a warning is added if sendmediain_to, sendmediaout_to or
            // sendmedia_mode yields text. Within the group, sendmedia_atype and sendmedia_line are
            // read after their aliases.
            if( AudioEngine.mediaStreamingEnabled>=1 )
            {
                config.sendMediaMode = config.getInt("sendmedia_mode",config.sendMediaMode);
                config.sendMediaMType = config.getInt("sendmedia_mtype",config.sendMediaMType);
                config.sendMediaDir = config.getInt("sendmedia_dir",config.sendMediaDir);
                config.sendMediaType = config.getInt("sendmedia_type",config.sendMediaType);
                config.sendMediaType = config.getInt("sendmedia_atype",config.sendMediaType);
                config.sendMediaLine = config.getInt("sendmediaout_line",config.sendMediaLine);
                config.sendMediaLine = config.getInt("sendmedia_line",config.sendMediaLine);
                config.sendMediaMarks = config.getInt("sendmedia_marks",config.sendMediaMarks);
                config.sendMediaInConf = config.getInt("sendmediain_conf",config.sendMediaInConf);
                config.sendMediaInTo = config.getInt("sendmediain_to",config.sendMediaInTo);
                config.sendMediaOutTo = config.getInt("sendmediaout_to",config.sendMediaOutTo);
                config.sendMediaFrom = config.getInt("sendmedia_from",config.sendMediaFrom);
                config.sendMediaToIp = config.getString("sendmedia_to_ip",config.sendMediaToIp);
                config.sendMediaSeq = config.getInt("sendmedia_seq",config.sendMediaSeq);
            }
            else if( config.getString("sendmediain_to","").length()>0 || config.getString("sendmediaout_to","").length()>0 || config.getString("sendmedia_mode","").length()>0 )
                config.addWarning("WARNING,streaming "+config.licenseInfo);

            config.natOpenPacketType = config.getInt("natopenpackettype",config.natOpenPacketType);
            config.rejectCallsFromUnknown = config.getInt("rejectcallsfromunknown",config.rejectCallsFromUnknown);
            config.rejectCallTo = config.getInt("rejectcallto",config.rejectCallTo);
            config.allowReinit = config.getInt("allowreinit",config.allowReinit);

            config.setRInstance = config.getInt("setrinstance",config.setRInstance);
            config.setInstanceId = config.getInt("setinstanceid",config.setInstanceId);
            config.setRoutePath = config.getInt("setroutepath",config.setRoutePath);
            config.ciscoTest = config.getInt("ciscotest",config.ciscoTest);

            // Extra register accounts and old push accounts are read only above licenseLevel 30.
            if( AudioEngine.licenseLevel>30 ) {
                config.extraRegisterAccounts = config.getString("extraregisteraccounts", config.extraRegisterAccounts);
                config.oldFcmAccounts = config.getString("oldfcmaccounts", config.oldFcmAccounts);
            }
            config.acceptSrvExpire = config.getInt("acceptsrvexpire",config.acceptSrvExpire);
            config.registerInterval = config.getLong("registerinterval",config.registerInterval);
            config.actualRegisterExpiresVal = config.getLong("actualregisterexpires_val",config.actualRegisterExpiresVal);
            // The divisor is parsed only when its key yields text, with 2.0 as the fallback for
            // text that parseFloat cannot use. An absent key keeps the current divisor.
            if( config.getString("actualregisterexpires_div","").length()>0 ) config.actualRegisterExpiresDiv = AudioEngine.parseFloat(config.getString("actualregisterexpires_div",""),2.0F);
            config.allowList = config.getString("allowlist",config.allowList);
            config.blfUserList = config.getString("blfuserlist",config.blfUserList);
            config.presenceUserList = config.getString("presenceuserlist",config.presenceUserList);
            config.exContactList = config.getString("excontactlist",config.exContactList);

            config.authType = config.getInt("authtype",config.authType);
            config.newDialogForRefer = config.getInt("newdialogforrefer",config.newDialogForRefer);
            config.useServerDomainForRefer = config.getInt("useserverdomainforrefer",config.useServerDomainForRefer);
            config.allowRecordRouteComma = config.getInt("allowrecordroutecomma",config.allowRecordRouteComma);
            config.rrOrder = config.getInt("rrorder",config.rrOrder);

            config.maxLines = config.getInt("maxlines",config.maxLines);
            config.maxLinesEx = config.getInt("maxlinesex",config.maxLinesEx);
            config.maxLinesEx = config.getInt("maxlineex",config.maxLinesEx);
            config.maxSigStreams = config.getInt("maxsigstreams",config.maxSigStreams);
            config.discMode = config.getInt("discmode",config.discMode);
            config.checkLastSdpConnect = config.getInt("checklastsdpconnect",config.checkLastSdpConnect);

            //transfer policy
            config.transferType = config.getInt("transfertype",config.transferType);
            config.allowReplace = config.getInt("allowreplace",config.allowReplace);
            config.replaceType = config.getInt("replacetype",config.replaceType);
            config.enableDirectCalls = config.getInt("enabledirectcalls",config.enableDirectCalls);
            config.setServerFromTarget = config.getInt("setserverfromtarget",config.setServerFromTarget);
            config.targetCanBeRawAddress = config.getInt("targetcanberawaddress",config.targetCanBeRawAddress);
            config.enableTransferToOtherDomains = config.getInt("enabletranfertootherdomains",config.enableTransferToOtherDomains);

            //event notifications policy
            config.sendRegisterNotifications = config.getInt("sendregisternotifications",config.sendRegisterNotifications);
            config.sendBlockNotifications = config.getInt("sendblocknotifications",config.sendBlockNotifications);
            config.fineTuneHistory = config.getString("finetunehistory",config.fineTuneHistory);

            //automation policy
            AudioEngine.askForWhitelist = config.getInt("askforwhitelist", AudioEngine.askForWhitelist);
            AudioEngine.scheduledWakeupStarted = config.getInt("scheduledwakeupstarted", AudioEngine.scheduledWakeupStarted);
            AudioEngine.serviceClassName = config.getString("serviceclassname", AudioEngine.serviceClassName);
            AudioEngine.operationMode = config.getInt("operation_mode", AudioEngine.operationMode);
            AudioEngine.runService = config.getInt("runservice", AudioEngine.runService);
            AudioEngine.scheduledWakeup = config.getInt("scheduledwakeup", AudioEngine.scheduledWakeup);

            // The DTMF payload follows the codec payload pattern: it is read and registered with
            // setPayloadType only when the key yields text.
            if( config.getString("dtmfpayload","").length()>0 ) { config.dtmfPayload = config.getInt("dtmfpayload",config.dtmfPayload); config.setPayloadType(config.dtmfPayload,-1030); }
            config.checkViaAddress = config.getInt("checkviaaddress",config.checkViaAddress);
            config.audioBufferLength = config.getInt("audiobufferlength",config.audioBufferLength);
            config.enableAudioStreams = config.getInt("enableaudiostreams",config.enableAudioStreams);
            config.debugStreaming = config.getInt("debugstreaming",config.debugStreaming);
            config.hideUsernamePwdInput = config.getBoolean("hideusernamepwdinput", config.hideUsernamePwdInput);
            config.transferDelay = config.getInt("transferdelay",config.transferDelay);
            config.transferWithReplace = config.getInt("transferwithreplace",config.transferWithReplace);
            // transfwithreplace is read after transferwithreplace and receives its result as
            // fallback.
            config.transferWithReplace = config.getInt("transfwithreplace",config.transferWithReplace);
            config.inverseTransfer = config.getInt("inversetransfer",config.inverseTransfer);
            config.disconIncomingRefer = config.getInt("disconincomingrefer",config.disconIncomingRefer);
            config.subscribeForTransfer = config.getInt("subscribefortransfer",config.subscribeForTransfer);
            AudioEngine.webrtcServerAddress = config.getString("webrtcserveraddress", AudioEngine.webrtcServerAddress);
            config.videoPortFfmpegSendTo = config.getInt("video_port_ffmpegsendto", config.videoPortFfmpegSendTo);
            config.videoPortFfplayListen = config.getInt("video_port_ffplaylisten", config.videoPortFfplayListen);
            config.holdOnTransfer = config.getInt("holdontransfer",config.holdOnTransfer);
            config.unholdOnTransfer = config.getInt("unholdontransfer",config.unholdOnTransfer);
            config.waitForTransferNotify = config.getInt("waitfortransfernotify",config.waitForTransferNotify);

            config.musicOnHold = config.getInt("musiconhold",config.musicOnHold);
            config.musicOnHoldFile = config.getString("musiconholdfile",config.musicOnHoldFile);
            config.holdType = config.getInt("holdtypeonhold",config.holdType);
            // holdtype is read after holdtypeonhold, so it is the last read for the same field.
            config.holdType = config.getInt("holdtype",config.holdType);
            config.muteOnHold = config.getInt("muteonhold",config.muteOnHold);
            config.holdExplicit = config.getInt("holdexplicite",config.holdExplicit);
            config.defMute = config.getInt("defmute",config.defMute);
            config.defSetMuted = config.getInt("defsetmuted",config.defSetMuted);
            config.defSetHolded = config.getInt("defsetholded",config.defSetHolded);
            config.defSetHoldedVideo = config.getInt("defsetholdedvideo",config.defSetHoldedVideo);
            config.keepVideoSdpOnHold = config.getInt("keepvideosdponhold",config.keepVideoSdpOnHold);
            AudioEngine.allowCallRedirect = config.getInt("allowcallredirect",AudioEngine.allowCallRedirect);
            config.diversion = config.getInt("diversion",config.diversion);
            config.callForwardCode = config.getInt("callforwardcode",config.callForwardCode);
            config.autoForwardReason = config.getString("autoforwardreason",config.autoForwardReason);
            AudioEngine.upnpNat = config.getInt("upnpnat",AudioEngine.upnpNat);
            AudioEngine.checkVolumeLevel = config.getInt("checkvolumelevel",AudioEngine.checkVolumeLevel);
            AudioEngine.useCommDevice = config.getInt("usecommdevice",AudioEngine.useCommDevice);
            // useCommDevice 0 sets focusAudio to 1 and 1 sets it to 2; other values leave it.
            // focusaudio is read later and can replace this.
            if( AudioEngine.useCommDevice==0 ) config.focusAudio = 1;
            else if( AudioEngine.useCommDevice==1 ) config.focusAudio = 2;
            // A negative disableSameCall is first resolved from defaultDisableSameCall, true
            // giving 1 and false 0. That result becomes the fallback for the disablesamecall key.
            if( AudioEngine.disableSameCall<0) { if (AudioEngine.defaultDisableSameCall) AudioEngine.disableSameCall = 1; else AudioEngine.disableSameCall = 0; }
            AudioEngine.disableSameCall = config.getInt("disablesamecall",AudioEngine.disableSameCall);
            config.forceReregister = config.getInt("forcereregister",config.forceReregister);
            config.searchForLocalAddress = config.getInt("searchforlocaladdress",config.searchForLocalAddress);
            config.acceptHoldChange = config.getInt("acceptholdchange",config.acceptHoldChange);
            config.addContactToRoute = config.getInt("addcontacttoroute",config.addContactToRoute);

            config.httpContentLength = config.getInt("httpcontentlength",config.httpContentLength);

            //audio record and playback
            config.playbackStreamFormat = config.getInt("playbacksteamformat",config.playbackStreamFormat);
            // Two spellings of the playback format key are accepted; playbackstreamformat is read
            // second.
            config.playbackStreamFormat = config.getInt("playbackstreamformat",config.playbackStreamFormat);
            config.realtimePlayback = config.getInt("realtimeplayback",config.realtimePlayback);
            config.voiceRecording = config.getInt("voicerecording",config.voiceRecording);
            // Voice recording needs licenseLevel 30 or more and a recordingLicense of at least 1;
            // otherwise it is turned off and a warning is added.
            if( config.voiceRecording>0 && (AudioEngine.licenseLevel<30 || AudioEngine.recordingLicense<1) ) { config.voiceRecording = 0; config.addWarning("WARNING,voice record "+config.licenseInfo); }
            // lastEpVoiceRecording tracks the last explicitly given voicerecording value. When the
            // key yields text and the value changed, it is stored and saved with saveInt.
            if( config.getString("voicerecording","").length()>0 ) { if( config.lastEpVoiceRecording!=config.voiceRecording ) { config.lastEpVoiceRecording = config.voiceRecording; config.saveInt("lastepvoicerecording",config.lastEpVoiceRecording); } }
            else
            {
                // Without the key, the saved value is loaded. If it is below 1 and differs from
                // the current voiceRecording, the current value replaces it and is saved. Example:
                // saved 0 with voiceRecording 1 saves 1; saved 2 stays 2, and voiceRecording is
                // not changed from it here.
                config.lastEpVoiceRecording = config.getInt("lastepvoicerecording",config.lastEpVoiceRecording);
                if( config.lastEpVoiceRecording<1 && config.lastEpVoiceRecording!=config.voiceRecording ) { config.lastEpVoiceRecording = config.voiceRecording; config.saveInt("lastepvoicerecording",config.lastEpVoiceRecording); }
            }
            config.keepRecFiles = config.getInt("keeprecfiles",config.keepRecFiles);
            // When androidvoicerecording yields text, it sets voiceRecording to 1 or 0 from its
            // boolean reading. This runs after the license check and after lastEpVoiceRecording
            // was stored.
            if( config.getString("androidvoicerecording","").length()>0 ) { if( config.getBoolean("androidvoicerecording",false) ) config.voiceRecording = 1; else config.voiceRecording = 0; }
            // A non-empty trimmed voicerecupload is handed to setVoiceRecUpload; an empty one
            // leaves the upload setting alone.
            String voicupload = config.getString("voicerecupload", "").trim();
            if( voicupload.length()>0 ) { config.setVoiceRecUpload(voicupload); }
            config.voiceRecFormat = config.getInt("voicerecformat",config.voiceRecFormat);
            config.syncVoiceRec = config.getInt("syncvoicerec",config.syncVoiceRec);
            config.maxVoiceRecDiff = config.getInt("maxvoicerecdiff",config.maxVoiceRecDiff);
            // Synchronized voice recording needs enableAudioStreams of 3 or more; below that,
            // syncVoiceRec is forced to 0 whatever syncvoicerec said.
            if( config.enableAudioStreams<3 ) config.syncVoiceRec = 0;
            config.voiceRecordingBuff = config.getInt("voicerecordingbuff",config.voiceRecordingBuff);
            config.voiceRecFilename = config.getInt("voicerecfilename",config.voiceRecFilename);
            config.voiceRecordingUploadSec = config.getInt("voicerecordinguploadsec",config.voiceRecordingUploadSec);
            config.uploadRetry = config.getInt("ftpretry",config.uploadRetry);
            // uploadretry is read after ftpretry for the same field.
            config.uploadRetry = config.getInt("uploadretry",config.uploadRetry);
            config.httpUploadMode = config.getInt("httpuploadmode",config.httpUploadMode);
            config.voiceRecFilenamePrefix = config.getString("voicerecfilenameprefix",config.voiceRecFilenamePrefix);
            config.voiceRecFtpAddr = config.getString("voicerecftp_addr",config.voiceRecFtpAddr).trim();
            config.voiceRecHttpAddr = config.getString("voicerechttp_addr",config.voiceRecHttpAddr).trim();
            config.httpRecStreaming = config.getInt("httprecstreaming",config.httpRecStreaming);


            config.waitForUnregister = config.getLong("waitforunregister", config.waitForUnregister);
            config.unregExtraAccounts = config.getInt("unregextraccounts", config.unregExtraAccounts);
            config.clearCredentialsOnUnreg = config.getInt("clearcredentialsonunreg", config.clearCredentialsOnUnreg);
            config.disconUnregister = config.getInt("disconunregister", config.disconUnregister);
            config.callerIdDisplay = config.getInt("calleriddisplay", config.callerIdDisplay);
            AudioEngine.autoUnregister = config.getLong("autounregister", AudioEngine.autoUnregister);
            config.unregAll = config.getInt("unregall", config.unregAll);
            config.unregOnIdle = config.getInt("unregonidle", config.unregOnIdle);
            config.unregOnStart = config.getInt("unregonstart", config.unregOnStart);

            AudioEngine.handleUsernameUri = config.getInt("handleusernameuri", AudioEngine.handleUsernameUri);
            AudioEngine.handleSipUsernameUri = config.getInt("handlesipusernameuri", AudioEngine.handleSipUsernameUri);
            config.rejectAction = config.getInt("rejectaction", config.rejectAction);

            config.useHttpProxy = config.getInt("usehttpproxy", config.useHttpProxy);
            // use_httpproxy is read after usehttpproxy and receives its result as fallback.
            config.useHttpProxy = config.getInt("use_httpproxy", config.useHttpProxy);
            config.httpMode = config.getInt("httpmode", config.httpMode);

            config.favorizeContactAddr = config.getInt("favorizecontactaddr", config.favorizeContactAddr);
            config.fixTheContactPort = config.getInt("fixthecontactport", config.fixTheContactPort);
            config.checkTargetBranch = config.getInt("checktargetbranch",config.checkTargetBranch);
            config.contactAddress = config.getInt("contactaddress",config.contactAddress);
            config.contactAddressTransport = config.getInt("contactaddresstransport",config.contactAddressTransport);
            config.contactAddressFailback = config.getInt("contactaddressfailback",config.contactAddressFailback);
            config.unbindBeforeReregister = config.getInt("unbindbeforereregister",config.unbindBeforeReregister);

            //incoming signalling parse policy
            config.syncIncomingSignaling = config.getInt("syncincomingsignaling",config.syncIncomingSignaling);
            // The threshold is a separate setting from the early trying switch; its key is used as
            // spelled, sendearlytrying_treshold.
            config.sendEarlyTrying = config.getInt("sendearlytrying",config.sendEarlyTrying);
            config.sendEarlyTryingThreshold = config.getInt("sendearlytrying_treshold",config.sendEarlyTryingThreshold);
            config.audioQueueMaxSize = config.getInt("audioqueuemaxsize",config.audioQueueMaxSize);
            config.audioRecThread = config.getInt("audiorecthread",config.audioRecThread);
            config.audioPlayThread = config.getInt("audioplaythread",config.audioPlayThread);
            config.audioPlayThread2 = config.getInt("audioplaythread2",config.audioPlayThread2);
            config.asyncAudioOpen = config.getInt("asyncaudioopen",config.asyncAudioOpen);
            config.disconOnTransfer = config.getInt("discontransfer",config.disconOnTransfer);

            config.allowMizuServices = config.getInt("allowmizuservices",config.allowMizuServices);
            config.networkChecks = config.getInt("networkchecks",config.networkChecks);
            config.networkChecksDomain = config.getString("networkchecksdomain",config.networkChecksDomain);
            AudioEngine.ppPhone = config.getInt("ppphone",AudioEngine.ppPhone);
            // A ppphone value above 0 sets device profile 3 and input profile 2, and turns
            // portKnock and handleFeKey to 1 when they are still negative. The portknock and
            // handlefekey keys are read afterwards, so explicit values win. The three resulting
            // values are logged.
            if( AudioEngine.ppPhone>0 ) { AudioEngine.deviceProfile = 3; AudioEngine.inputProfile = 2; if( AudioEngine.portKnock<0 ) AudioEngine.portKnock = 1; if( AudioEngine.handleFeKey<0 ) AudioEngine.handleFeKey = 1; }
            AudioEngine.portKnock = config.getInt("portknock",AudioEngine.portKnock);
            AudioEngine.handleFeKey = config.getInt("handlefekey",AudioEngine.handleFeKey);
            account.log(5, "EVENT, ppphone is "+AudioEngine.intToString(AudioEngine.ppPhone)+"/"+AudioEngine.intToString(AudioEngine.portKnock)+"/"+AudioEngine.intToString(AudioEngine.handleFeKey));
            config.checkSubscriptionState = config.getInt("checksubscriptionstate",config.checkSubscriptionState);
            config.ackForAuthRequest = config.getInt("ackforauthrequest",config.ackForAuthRequest);
            config.timer = config.getLong("timer",config.timer);
            config.timer2 = config.getLong("timer2",config.timer2);
            config.timer3 = config.getLong("timer3",config.timer3);
            // Timers below 1 fall back to 10. timer2 is also reset to 10 when it is above 1000.
            if( config.timer<1 ) config.timer = 10;
            if( config.timer3<1 ) config.timer3 = 10;
            if( config.timer2<1 || config.timer2>1000 ) config.timer2 = 10;
            // A timer2 other than 10 derives idleTimeout as timer2 times 12000; for example, 5
            // gives 60000. The idletimeut key read later can replace this.
            if( config.timer2!=10 ) config.idleTimeout = config.timer2*12000;
            config.mainLogicWaitMultiplier = config.getInt("mainlogicwaitmultiplier",config.mainLogicWaitMultiplier);

            config.audioRecorder = config.getInt("audiorecorder",config.audioRecorder);
            config.useRoutingApi = config.getInt("useroutingapi",config.useRoutingApi);
            config.audioPlayer = config.getInt("audioplayer",config.audioPlayer);
            config.speakerphonePlayer = config.getInt("speakerphoneplayer",config.speakerphonePlayer);
            config.speakerphoneOutput = config.getInt("speakerphoneoutput",config.speakerphoneOutput);
            AudioEngine.audioManagerMode = config.getInt("audiomanagermode",AudioEngine.audioManagerMode);
            AudioEngine.audioPlayerUsage = config.getInt("audioplayerusage",AudioEngine.audioPlayerUsage);

            config.incomingCallAlert = config.getInt("incomingcallalert",config.incomingCallAlert);

            config.forceWifi = config.getInt("forcewifi",config.forceWifi);

            config.honorDataSaver = config.getInt("honordatasaver",config.honorDataSaver);
            config.honorDnd = config.getInt("honordnd",config.honorDnd);
            config.dndExceptions = config.getString("dndexceptions",config.dndExceptions);
            config.honorAirplane = config.getInt("honorairplan",config.honorAirplane);

            config.aSpeakerMode = config.getInt("aspeakermode",config.aSpeakerMode);
            config.autoUseBluetooth = config.getInt("autousebluetooth",config.autoUseBluetooth);

            config.acceptHeader = config.getString("acceptheader",config.acceptHeader);
            config.allowEventsHeader = config.getString("alloweventsheader",config.allowEventsHeader);

            AudioEngine.charsetSip = config.getString("charset",AudioEngine.charsetSip);
            AudioEngine.charsetSip = config.getString("charset_sip",AudioEngine.charsetSip);
            AudioEngine.charsetBytes = config.getString("charset_bytes",AudioEngine.charsetBytes);
            // charsetMedia is read here without the availability check that the SIP and byte
            // charsets get.
            AudioEngine.charsetMedia = config.getString("charset_media",AudioEngine.charsetMedia);
            // fall back to another charset when the configured one is not available
            if( AudioEngine.charsetSip.length()>0 ) { try { if( !Charset.isSupported(AudioEngine.charsetSip) ) { AudioEngine.charsetSip = !AudioEngine.charsetSip.equalsIgnoreCase("UTF-8") ? "UTF-8" : "ISO-8859-1"; if( !Charset.isSupported(AudioEngine.charsetSip) ) AudioEngine.charsetSip = "";} } catch (Throwable e) { config.logThrowable(5, "phone.charset_sip not supported", e); } }
            // Same fallback as the SIP charset. An unsupported name is replaced by UTF-8, or by
            // ISO-8859-1 when UTF-8 itself was the name; if that is unsupported too, the charset
            // becomes empty. Charset.isSupported throws for illegal names; this is caught and
            // logged at level 5, leaving the value as read.
            if( AudioEngine.charsetBytes.length()>0 ) { try { if( !Charset.isSupported(AudioEngine.charsetBytes) ) { AudioEngine.charsetBytes = !AudioEngine.charsetBytes.equalsIgnoreCase("UTF-8") ? "UTF-8" : "ISO-8859-1"; if( !Charset.isSupported(AudioEngine.charsetBytes) ) AudioEngine.charsetBytes = "";} } catch (Throwable e) { config.logThrowable(5, "phone.charset_bytes not supported", e); } }

            config.focusAudio = config.getInt("focusaudio",config.focusAudio);
            config.speakerMode = config.getInt("speakermode",config.speakerMode);
            // RTCP, PRACK and session id each accept two keys. The second key of each pair is read
            // with the first's result as fallback.
            config.enableRtcp = config.getBoolean("enablertcp", config.enableRtcp);
            config.enableRtcp = config.getBoolean("rtcp", config.enableRtcp);

            config.enablePrack = config.getBoolean("enableprack", config.enablePrack);
            config.enablePrack = config.getBoolean("prack", config.enablePrack);
            config.sessionId = config.getInt("sessionid", config.sessionId);
            config.sessionId = config.getInt("sendsessionid", config.sessionId);
            config.sendRegistrationEvent = config.getBoolean("sendregistrationevent", config.sendRegistrationEvent);

            AudioEngine.alternateLocalPorts = config.getString("alternatelocalports",AudioEngine.alternateLocalPorts);
            config.hasConnect = config.getBoolean("hasconnect", config.hasConnect);
            AudioEngine.hasGui = config.getBoolean("hasgui", AudioEngine.hasGui);
            config.localAddrFromSock = config.getInt("localaddrfromsock", config.localAddrFromSock);
            config.udpConnect = config.getInt("udpconnect", config.udpConnect);
            config.optionsAnswer = config.getInt("optionsanswer", config.optionsAnswer);
            config.voicemail = config.getInt("voicemail", config.voicemail);
            config.voicemailFailed = config.getInt("voicemailfailed", config.voicemailFailed);
            // voicemail is forced off below licenseLevel 30 after its key was read; the voicemail
            // number is still read.
            if( AudioEngine.licenseLevel<30 ) config.voicemail = 0;
            AudioEngine.voicemailNum = config.getString("voicemailnum", AudioEngine.voicemailNum);
            // mustconnect is read after the register handling, so this key can replace the
            // mustConnect value set by register "2", "false" or "0".
            config.mustConnect = config.getBoolean("mustconnect", config.mustConnect);
            config.preferUserSettings = config.getBoolean("preferusersettings", config.preferUserSettings);
            config.hasHold = config.getBoolean("hashold", config.hasHold);
            config.hasMute = config.getBoolean("hasmute", config.hasMute);
            config.checkSrvRecords = config.getInt("checksrvrecords",config.checkSrvRecords);
            config.checkMultiARecords = config.getInt("checkmultiarecords",config.checkMultiARecords);
            config.dnsCanFailover = config.getInt("dnscanfailower",config.dnsCanFailover);
            // srvcanfailower is read after dnscanfailower for the same dnsCanFailover field.
            config.dnsCanFailover = config.getInt("srvcanfailower",config.dnsCanFailover);
            config.srvAllWeight = config.getInt("srvallweight",config.srvAllWeight);
            config.hasRedial = config.getBoolean("hasredial", config.hasRedial);
            config.refreshMixers = config.getInt("refreshmixers", config.refreshMixers);
            config.mediaOpenRst = config.getInt("mediaopenrst", config.mediaOpenRst);
            config.mediaOpenTimeout = config.getLong("mediaopentimeout", config.mediaOpenTimeout);
            config.useAudioDevicePlayback = config.getBoolean("useaudiodeviceplayback", config.useAudioDevicePlayback);
            config.checkMicrophone = config.getInt("checkmicrophone", config.checkMicrophone);
            // checkMicrophone 2 turns device recording on and -1 turns it off before the explicit
            // useaudiodevicerecord key is examined.
            if( config.checkMicrophone==2 ) config.useAudioDeviceRecord = true; else if( config.checkMicrophone==-1) config.useAudioDeviceRecord = false;
            // accepts true/false or a numeric mode from -1 to 2
            if( config.getString("useaudiodevicerecord","").length()>0 )
            {
                config.useAudioDeviceRecord = config.getBoolean("useaudiodevicerecord", config.useAudioDeviceRecord);
                if( config.getString("useaudiodevicerecord","").equalsIgnoreCase("false") || config.getString("useaudiodevicerecord","").equalsIgnoreCase("true") )
                {
                    // For true or false text, checkMicrophone is adjusted only when it contradicts
                    // the boolean: on with -1 becomes 0, and off with 2 becomes 1.
                    if( config.useAudioDeviceRecord && config.checkMicrophone == -1) config.checkMicrophone = 0;
                    else if( !config.useAudioDeviceRecord && config.checkMicrophone == 2) config.checkMicrophone = 1;
                }
                else if( config.getString("useaudiodevicerecord","").equals("-1") || config.getString("useaudiodevicerecord","").equals("0") || config.getString("useaudiodevicerecord","").equals("1") || config.getString("useaudiodevicerecord","").equals("2") )
                {
                    // Numeric text sets both fields: -1 gives off with check 0, 0 gives on with
                    // check 0, 1 gives on with check 1, and 2 gives on with check 2. Only these
                    // four strings enter this branch, so the -2 parse fallback does not come into
                    // play.
                    int liVC = AudioEngine.parseInt(config.getString("useaudiodevicerecord",""),-2);
                    switch( liVC ){
                        case -1: { config.useAudioDeviceRecord = false; config.checkMicrophone = 0; } break;
                        case  0: { config.useAudioDeviceRecord = true; config.checkMicrophone = 0; } break;
                        case  1: { config.useAudioDeviceRecord = true; config.checkMicrophone = 1; } break;
                        case  2: { config.useAudioDeviceRecord = true; config.checkMicrophone = 2; } break;
                    }
                }
            }
            config.hasConference = config.getBoolean("hasconference",config.hasConference);
            config.conferenceAddAllLines = config.getInt("conference_addalllines",config.conferenceAddAllLines);
            config.conferenceTrackLines = config.getInt("conference_tracklines",config.conferenceTrackLines);
            config.hasAudio = config.getBoolean("hasaudio", config.hasAudio);
            AudioEngine.logToConsole = config.getInt("logtoconsole", AudioEngine.logToConsole);
            AudioEngine.logcat = config.getBoolean("logcat", AudioEngine.logcat);
            AudioEngine.systemOut = config.getBoolean("systemout", AudioEngine.systemOut);
            AudioEngine.logQueueSize = config.getInt("logquesize", AudioEngine.logQueueSize);
            config.changeAudioDevImmediate = config.getBoolean("changeaudiodevimmediate",config.changeAudioDevImmediate);
            config.autoAcceptPresenceRequests = config.getInt("autoacceptpresencrequests",config.autoAcceptPresenceRequests);
            config.forceGc = config.getInt("forcegc",config.forceGc);
            config.invRecordRoute = config.getBoolean("invrecordroute",config.invRecordRoute);
            config.changeSpToRing = config.getInt("changesptoring",config.changeSpToRing);

            // the next call id is used once, then cleared
            config.nextCallId = config.getString("nextcallid",config.nextCallId);
            // The id is cleared by saving an empty string, and only when a non-empty id was read.
            if( config.nextCallId.length()>0 ) config.saveString("nextcallid","");

            config.ringCode = config.getInt("ringcode",config.ringCode);
            AudioEngine.sendSessionProgress = config.getInt("sendsessionprogress",AudioEngine.sendSessionProgress);

            config.discCode = config.getInt("disccode",config.discCode);
            config.disableLocalhostQuery = config.getInt("disablelocalhostquery",config.disableLocalhostQuery);
            config.userRejectDiscCode = config.getInt("userrejectdisccode",config.userRejectDiscCode);
            config.autoRejectDiscCode = config.getInt("autorejectdisccode",config.autoRejectDiscCode);
            config.blockRejectCode = config.getInt("blockrejectcode",config.blockRejectCode);
            config.keepAliveInterval = config.getLong("keepaliveival", config.keepAliveInterval);
            // sipkeepalive false disables SIP keep-alive by zeroing the interval read from
            // keepaliveival; its fallback true leaves the interval as it is.
            if( !config.getBoolean("sipkeepalive", true) ) config.keepAliveInterval = 0;
            config.rtpKeepAliveInterval = config.getLong("rtpkeepaliveival", config.rtpKeepAliveInterval);
            config.rtpKeepAliveMultiplier = config.getLong("rtpkeepalivemultiplier", config.rtpKeepAliveMultiplier);
            config.keepAliveType = config.getInt("keepalivetype", config.keepAliveType);
            config.reconnectOnNoKeepAlive = config.getInt("reconnectonnokeepalive", config.reconnectOnNoKeepAlive);
            // presenceexpire and ringtimeout are read after their alternative spellings and take
            // those results as fallback.
            config.presenceExpire = config.getLong("presenceexpiresec", config.presenceExpire);
            config.presenceExpire = config.getLong("presenceexpire", config.presenceExpire);
            config.ringTimeout = config.getLong("ringtimeot", config.ringTimeout);
            config.ringTimeout = config.getLong("ringtimeout", config.ringTimeout);
            config.callTimeout = config.getLong("calltimeout", config.callTimeout);
            // A callTimeout below 1 gives maxCallDuration the fixed value 64800000; otherwise
            // callTimeout itself is the limit.
            if( config.callTimeout<1 ) config.maxCallDuration = 64800000L; else config.maxCallDuration = config.callTimeout;
            // This is read after the timer2-based idleTimeout, so the key replaces that derived
            // value.
            config.idleTimeout = config.getLong("idletimeut", config.idleTimeout);
            // incomingCallPopup accepts four keys read in order, ending with incomingcallpopup.
            config.incomingCallPopup = config.getInt("hasincomigcall", config.incomingCallPopup);
            config.incomingCallPopup = config.getInt("hasincomingcall", config.incomingCallPopup);
            config.incomingCallPopup = config.getInt("hasincomingcallpopup", config.incomingCallPopup);
            config.incomingCallPopup = config.getInt("incomingcallpopup", config.incomingCallPopup);
            config.hasLogo = config.getBoolean("haslogo", config.hasLogo);
            config.stereoMode = config.getBoolean("stereomode",config.stereoMode);
            config.startRecordingFirst = config.getBoolean("startrecordingfirst",config.startRecordingFirst);
            config.enableAecOnMac = config.getBoolean("enableaeconmac",config.enableAecOnMac);
            config.opusOnMac32bit = config.getBoolean("opusonmac32bit",config.opusOnMac32bit);
            config.sendRtpOnMuted = config.getBoolean("sendrtponmuted",config.sendRtpOnMuted);
            config.checkHeadset = config.getBoolean("checkheadset",config.checkHeadset);

            AudioEngine.fcmSent = config.getInt("fcmsent",AudioEngine.fcmSent);
            config.calledDisplayName = config.getInt("calleddisplayname",config.calledDisplayName);
            config.sendRtpOnFailed = config.getInt("sendrtponfailed",config.sendRtpOnFailed);
            config.sendRtpOnDisabled = config.getInt("sendrtpondisabled",config.sendRtpOnDisabled);
            config.getString("messagedlg","");
            config.sendMac = config.getBoolean("sendmac", config.sendMac);
            config.sendSipLine = config.getString("sendsipline", config.sendSipLine);
            config.ringtone = config.getString("ringtone", config.ringtone);
            config.ringtoneOut = config.getString("ringtoneout", config.ringtoneOut);
            config.playDtmfSound = config.getInt("playdtmfsound", config.playDtmfSound);
            config.beepOnConnect = config.getInt("beeponconnect", config.beepOnConnect);
            config.beepOnIncoming = config.getInt("beeponincoming", config.beepOnIncoming);
            config.ringInCall = config.getInt("ringincall", config.ringInCall);
            config.geolocation = config.getInt("geolocation", config.geolocation);
            config.altExternPublicIp = config.getInt("altexternpublicip", config.altExternPublicIp);
            config.extCheckLocalIp = config.getInt("extchecklocalip", config.extCheckLocalIp);
            config.beepType = config.getInt("beeptype", config.beepType);
            config.systemBeepType = config.getInt("systembeeptype", config.systemBeepType);
            config.beepFrequency = config.getInt("beepfrequency", config.beepFrequency);
            config.vadStatInterval = config.getLong("vadstat_ival", config.vadStatInterval);
            config.enableNoMicVoiceWarning = config.getInt("enablenomicvoicewarning",config.enableNoMicVoiceWarning);

            config.vadStat = config.getInt("vadstat",config.vadStat);
            // vadStat 1 on a device with a speed rating above 1500 is promoted to 2. vadStat above
            // 1 then raises alwaysVad to 4, unless it is 1 or already 4 or more. The alwaysvad and
            // vad keys read next override that.
            if( config.vadStat==1 && config.getSpeedRating()>1500 ) config.vadStat = 2;
            if( config.vadStat>1 && config.alwaysVad<4 && config.alwaysVad!=1 ) config.alwaysVad = 4;
            config.alwaysVad = config.getInt("alwaysvad",config.alwaysVad);
            config.alwaysVad = config.getInt("vad",config.alwaysVad);
            config.forceVad = config.getInt("forcevad",config.forceVad);
            config.vadByLine = config.getInt("vadbyline", config.vadByLine);
            config.proximitySensor = config.getInt("proximitysensor", config.proximitySensor);
            config.plc = config.getBoolean("plc",config.plc);
            config.aec = config.getInt("aec",config.aec);
            // aec2 defaults to 1 and sets the fast mode. Below 1 gives aecFast 0. Above 1 gives
            // aecFast 2, and above 2 also sets aecVolume to 2. Exactly 1 gives aecFast 2 only when
            // aec is above 2. The aec_fast and aec_volume keys read next take these values as
            // fallback.
            int aectp = config.getInt("aec2",1);
            if( aectp<1) { config.aecFast = 0; }
            else if( aectp>1) { config.aecFast = 2; if( aectp>2 ) config.aecVolume = 2; }
            else if( config.aec>2) config.aecFast = 2;
            config.aecFast = config.getInt("aec_fast",config.aecFast);
            config.aecVolume = config.getInt("aec_volume",config.aecVolume);
            config.aecVolumeChange = config.getInt("aecvolumechange",config.aecVolumeChange);
            // aecFast 1 is cleared when AEC itself is off, that is, when aec is below 1.
            if( config.aec<1&&config.aecFast==1) config.aecFast = 0;
            config.denoise = config.getInt("denoise",config.denoise);
            config.silenceSuppress = config.getInt("silencesupress",config.silenceSuppress);
            // silenceSuppress -1 means automatic and becomes 0. It becomes 1 instead when the
            // speed rating is above 1000, the network class is below 1 and silenceSuppressForce is
            // not 0. That test sees the force value from before silencesupressforce is read on the
            // next line.
            if( config.silenceSuppress==-1 ) { config.silenceSuppress = 0; if( config.getSpeedRating()>1000 && (config.getNetworkClass()<1 && config.silenceSuppressForce!=0) ) { account.log(5, "EVENT, auto enable silence supress on slow network"); config.silenceSuppress = 1; } }
            // A silencesupressforce of 0 or 1 overrides the suppress flag; other values leave it.
            config.silenceSuppressForce = config.getInt("silencesupressforce",config.silenceSuppressForce);
            if( config.silenceSuppressForce==0 ) config.silenceSuppress = 0; else if( config.silenceSuppressForce==1 ) config.silenceSuppress = 1;
            // slowDeviceMode is raised to 3 when the speed rating exceeds 2000; it is not lowered
            // here.
            if( AudioEngine.slowDeviceMode<3 && config.getSpeedRating() > 2000 ) AudioEngine.slowDeviceMode = 3;

            // agc and denoise are read again here, with the values from above as fallback.
            config.agc = config.getInt("agc",config.agc);
            config.denoise = config.getInt("denoise",config.denoise);
            // The fast suppress flag falls back to the current silenceSuppress, not to its own
            // previous value, so it follows the suppress setting unless its key is given.
            config.silenceSuppressFast = config.getInt("silencesupress_fast",config.silenceSuppress);
            config.agc = config.getInt("agc",config.agc);
            config.agcFast = config.getInt("agc_fast",config.agcFast);

            config.codecFrameCount = config.getInt("codecframecount",config.codecFrameCount);
            config.useLastRecvFrameCount = config.getInt("uselastrecvframecount",config.useLastRecvFrameCount);
            config.ptime = config.getInt("ptime",config.ptime);
            config.incCodecFrameCount = config.getInt("inccodecframecount",config.incCodecFrameCount);
            config.incCodecFrameCountHttp = config.getInt("inccodecframecounthttp",config.incCodecFrameCountHttp);

            config.autoServerSelect = config.getBoolean("autoserverselect", config.autoServerSelect);
            config.hasVolume = config.getInt("hasvolume", config.hasVolume);
            // displayvolumecontrols false turns hasVolume off. true raises it to 1 only when it is
            // below 1, so a higher level set by hasvolume is kept.
            String displa = config.getString("displayvolumecontrols", "");
            if( displa.equalsIgnoreCase("false") ) config.hasVolume = 0;
            else if( displa.equalsIgnoreCase("true") && config.hasVolume<1 ) config.hasVolume = 1;

            // Both keys fall back to -2, so absence can be told apart from the values -1 and up
            // that they use.
            int chat = config.getInt("haschat", -2);
            int textmsg = config.getInt("textmessaging", -2);
            // the newer "textmessaging" setting wins over the old "haschat" values
            if( textmsg>=-1 ) AudioEngine.textMessaging = textmsg;
            else if( chat>=0 )
            {
                // haschat values map to textMessaging: 0 to 0, 1 to 3, 2 to 5, 3 to 6 and 4 to -1.
                // Any other value leaves textMessaging unchanged.
                switch( chat ){
                    case  0: AudioEngine.textMessaging = 0; break;
                    case  1: AudioEngine.textMessaging = 3; break;
                    case  2: AudioEngine.textMessaging = 5; break;
                    case  3: AudioEngine.textMessaging = 6; break;
                    case  4: AudioEngine.textMessaging = -1; break;
                }
            }
            AudioEngine.displayChat = config.getInt("displaychat", AudioEngine.displayChat);
            // A negative displayChat ends as 0 whichever branch runs.
            if( AudioEngine.displayChat<0 ) { if( AudioEngine.hasGui && AudioEngine.chatButtonMode ) AudioEngine.displayChat = 0; else AudioEngine.displayChat = 0; }

            config.hasCall = config.getInt("hascall", config.hasCall);
            config.volumeIcons = config.getInt("volumeicons", config.volumeIcons);

            config.pwdEncrypted = config.getInt("pwdencrypted", config.pwdEncrypted);
            AudioEngine.encryptionMethod = config.getInt("encryptionmethod", AudioEngine.encryptionMethod);
            AudioEngine.encryptionSeries = config.getInt("encryptionseries", AudioEngine.encryptionSeries);
            // applyEncryptionSeries is called only for a series above 1, after encryptionmethod
            // and encryptionseries were read.
            if( AudioEngine.encryptionSeries>1 ) config.applyEncryptionSeries();
            config.aecRecBuffCount = config.getInt("aecrecbuffcount",config.aecRecBuffCount);
            config.secondaryStatus = config.getInt("secondarystatus",config.secondaryStatus);
            config.stats = config.getInt("stats",config.stats);
            // jsscripstats is read after stats for the same field.
            config.stats = config.getInt("jsscripstats",config.stats);
            config.stats2 = config.getInt("stats2",config.stats2);
            config.rtpStat = config.getInt("rtpstat",config.rtpStat);
            config.sipMsgNotifications = config.getInt("sipmsgnotifications",config.sipMsgNotifications);
            config.webphoneToJsMode = config.getInt("webphonetojsmode",config.webphoneToJsMode);

            config.keepDeviceAwakeInCall = config.getInt("keepdeviceawakeincall",config.keepDeviceAwakeInCall);
            config.httpSessionTimeout = config.getLong("httpsessiontimeout", config.httpSessionTimeout);
            config.aecFilterLength = config.getInt("aecfilterlength", config.aecFilterLength);
            config.playSideAec = config.getInt("playsideaec", config.playSideAec);
            config.checkIfSdpReceived = config.getInt("checkifsdpreceived", config.checkIfSdpReceived);
            config.autoCfgSave = config.getInt("autocfgsave", config.autoCfgSave);
            config.asyncFileSave = config.getInt("asyncfilesave", config.asyncFileSave);
            config.unlockPhone = config.getBoolean("unlockphone",config.unlockPhone);
            config.multilineGui = config.getBoolean("multilinegui",config.multilineGui);
            config.handleAppletStop = config.getBoolean("handleappletstop", config.handleAppletStop);
            config.cpuAlwaysPartialLock = config.getBoolean("cpualwayspartiallock",config.cpuAlwaysPartialLock);
            config.cpuPartialLock = config.getBoolean("cpupartiallock",config.cpuPartialLock);
            config.autoMute = config.getInt("automute", config.autoMute);
            config.disableTransferRequests = config.getInt("disabletransferrequests", config.disableTransferRequests);
            config.strictSsrc = config.getInt("strictssrc", config.strictSsrc);
            config.acceptSettingsFromSip = config.getInt("acceptsettingsfromsip", config.acceptSettingsFromSip);
            config.enableAutoAccept = config.getInt("enableautoaccept", config.enableAutoAccept);
            // The legacy autoaccept key is honoured only when enableautoaccept yields no text:
            // true gives 3 and false gives 1.
            if( config.getString("autoaccept","").length()>0 && config.getString("enableautoaccept","").length()<1 ) {if( config.getBoolean("autoaccept",false) ) config.enableAutoAccept = 3; else config.enableAutoAccept = 1;}
            config.autoAcceptDelay = config.getInt("autoacceptdelay", config.autoAcceptDelay);
            // Header names are lowercased with AudioEngine.locale. autoacceptheader is read after
            // autoacceptsipheader and takes its result as fallback.
            config.autoAcceptHeader = config.getString("autoacceptsipheader", config.autoAcceptHeader).toLowerCase(AudioEngine.locale);
            config.autoAcceptHeader = config.getString("autoacceptheader", config.autoAcceptHeader).toLowerCase(AudioEngine.locale);

            config.autoIgnore = config.getInt("autoignore", config.autoIgnore);
            config.checkNativeCall = config.getInt("checknativecall", config.checkNativeCall);
            AudioEngine.nativeCallIntegration = config.getInt("nativecallintegration", AudioEngine.nativeCallIntegration);
            config.hideAutoCalls = config.getInt("hideautocalls", config.hideAutoCalls);
            // hideautocall is read after hideautocalls for the same field.
            config.hideAutoCalls = config.getInt("hideautocall", config.hideAutoCalls);
            config.useNativeAudio = config.getInt("usenativeaudio", config.useNativeAudio);
            config.preinitWinAudio = config.getInt("preinitwinaudio", config.preinitWinAudio);
            AudioEngine.checkVolumeSettings = config.getInt("checkvolumesettings", AudioEngine.checkVolumeSettings);
            AudioEngine.separateChatDiag = config.getInt("separatechatdiag", AudioEngine.separateChatDiag);
            AudioEngine.notifyChatId = config.getInt("nitifychatid", AudioEngine.notifyChatId);
            // notifychatid is read after nitifychatid for the same static.
            AudioEngine.notifyChatId = config.getInt("notifychatid", AudioEngine.notifyChatId);

            config.rejectOnPhoneBusy = config.getInt("rejectonphonebusy", config.rejectOnPhoneBusy);
            // car starts at 3. When rejectonvoipbusy yields text it is read, and 3 there means
            // decide by device: 0 when the speed rating is below 770, otherwise 1. A result of 0
            // sets rejectOnBusy and any other clears it. rejectonbusy, read below, can still
            // replace that, and car is reused for the forward check after the autoanswer presets.
            int car = 3; if( config.getString("rejectonvoipbusy","").length()>0 ) { car = config.getInt("rejectonvoipbusy", 3); if( car==3 ) car = config.getSpeedRating()<770 ? 0 : 1; if( car==0 ) config.rejectOnBusy = true; else config.rejectOnBusy = false; }
            config.callForwardOnBusy = config.getString("callforwardonbusy", config.callForwardOnBusy).trim();
            config.callForwardAlways = config.getString("callforwardalways", config.callForwardAlways).trim();
            config.callForwardOnNoAnswer = config.getString("callforwardonnoanswer", config.callForwardOnNoAnswer).trim();
            config.callForwardOnNoAnswerTimeout = config.getInt("callforwardonnoanswertimeout", config.callForwardOnNoAnswerTimeout);

            config.allowTransferNotConnectedCalls = config.getBoolean("allowtransfernotconnectedcalls", config.allowTransferNotConnectedCalls);
            config.rejectOnBusy = config.getBoolean("rejectonbusy", config.rejectOnBusy);
            config.maxSimCalls = config.getInt("maxsimcalls", config.maxSimCalls);
            config.autoHold = config.getInt("autohold", config.autoHold);

            config.detectDtmf = config.getInt("detectdtmf", config.detectDtmf);


            // autoanswer_forward selects one preset; -1 does nothing. 0 and 1 clear all forwards
            // and turn auto answer off or on, with enableAutoAccept 1 or 3. 2 fills
            // callForwardAlways from the first non-empty of always, on busy, active on busy and no
            // answer. 3 fills the active on-busy target from active, always, then on busy. 4 and 5
            // set autoIgnore to 1 or 2. Modes 2 to 5 set enableAutoAccept to 0.
            int aaf = config.getInt("autoanswer_forward",-1); if( aaf>=0) { if( aaf==0 ) { config.callForwardAlways = ""; config.callForwardOnBusyActive = ""; config.callForwardOnNoAnswer = ""; config.autoIgnore = 0; config.autoAnswer = false; config.enableAutoAccept = 1; } //autoanswer off
            else if( aaf==1 ) { config.callForwardAlways = ""; config.callForwardOnBusyActive = ""; config.callForwardOnNoAnswer = ""; config.autoIgnore = 0; config.autoAnswer = true; config.enableAutoAccept = 3; } //autoanswer on
            else if( aaf==2 ) { if( config.callForwardAlways.length()<1 ) config.callForwardAlways = config.callForwardOnBusy; if( config.callForwardAlways.length()<1 ) config.callForwardAlways = config.callForwardOnBusyActive;if( config.callForwardAlways.length()<1 ) config.callForwardAlways = config.callForwardOnNoAnswer; config.callForwardOnBusyActive = ""; config.autoIgnore = 0; config.autoAnswer = false; config.enableAutoAccept = 0; } //autoforward always on
            else if( aaf==3 ) { if( config.callForwardOnBusyActive.length()<1 ) config.callForwardOnBusyActive = config.callForwardAlways; if( config.callForwardOnBusyActive.length()<1 ) config.callForwardOnBusyActive = config.callForwardOnBusy; config.callForwardAlways = ""; config.autoIgnore = 0; config.autoAnswer = false; config.enableAutoAccept = 0; } //autoforward on busy on
            else if( aaf==4 ) { config.callForwardAlways = ""; config.callForwardOnBusyActive = ""; config.autoIgnore = 1; config.autoAnswer = false; config.enableAutoAccept = 0; }
            else if( aaf==5 ) { config.callForwardAlways = ""; config.callForwardOnBusyActive = ""; config.autoIgnore = 2; config.autoAnswer = false; config.enableAutoAccept = 0; }
            }
            // The on-busy forward target is cleared unless rejectOnPhoneBusy is 2 or car is 2.
            // Example: rejectonvoipbusy absent leaves car at 3, so the target is cleared unless
            // rejectOnPhoneBusy is 2.
            if( !(config.rejectOnPhoneBusy==2||car==2) ) config.callForwardOnBusy = "";

            // the stored counter is decremented on every load
            car = AudioEngine.xdidChange;
            // Example: a stored xdidchange of 3 gives a runtime value of 2, which is also saved. A
            // stored 0 or below is kept, and nothing is saved.
            AudioEngine.xdidChange = config.getInt("xdidchange",car);
            if( AudioEngine.xdidChange>0 ) { car = AudioEngine.xdidChange-1; AudioEngine.xdidChange = car; config.saveInt("xdidchange",car); }
            config.recAudioBuffers = config.getInt("recaudiobuffers",config.recAudioBuffers);
            config.recAudioMode = config.getInt("recaudiomode",config.recAudioMode);

            // polling is read from three keys in order, ending with notificationevents.
            config.polling = config.getInt("polling",config.polling);
            config.polling = config.getInt("jsscriptpoll",config.polling);
            config.polling = config.getInt("notificationevents",config.polling);
            // initialPolling captures polling after all three aliases are read.
            config.initialPolling = config.polling;
            // events is read from four keys in order, ending with javascriptevents.
            config.events = config.getInt("events",config.events);
            config.events = config.getInt("jsscriptevents",config.events);
            config.events = config.getInt("jsscriptevent",config.events);
            config.events = config.getInt("javascriptevents",config.events);
            config.notificationsSingleton = config.getInt("notificationssingleton",config.notificationsSingleton);
            config.notificationEventThread = config.getInt("notificationeventthread",config.notificationEventThread);
            config.mainTimer = config.getInt("maintimer",config.mainTimer);

            config.setFinalCodec = config.getInt("setfinalcodec",config.setFinalCodec);
            config.autoDisableCodec = config.getInt("autodisablecodec",config.autoDisableCodec);
            config.sendHighLoadNotifications = config.getInt("sendhighloadnotifications",config.sendHighLoadNotifications);
            config.checkPermissions = config.getInt("checkpermissions",config.checkPermissions);
            config.answerWithAllCodec = config.getInt("answerwithallcodec",config.answerWithAllCodec);
            config.ignorePrevHoldState = config.getInt("ignoreprevholdstate",config.ignorePrevHoldState);
            config.dtmfMode = config.getInt("dtmfmode",config.dtmfMode);
            config.dtmfWait = config.getInt("dtmfwait",config.dtmfWait);
            config.dtmfDuration = config.getInt("dtmfduration",config.dtmfDuration);
            config.callReceiver = config.getInt("callreceiver",config.callReceiver);
            // backgroundcalls defaults to -2, which leaves callReceiver alone. -1 sets it to -1, 0
            // sets it to 1 unless it is already 0, and 1 sets it to 2.
            int bgcalls = config.getInt("backgroundcalls",-2);
            if( bgcalls==-1) { config.callReceiver = -1; }
            else if( bgcalls==0 ) { if( config.callReceiver!=0 ) config.callReceiver = 1; }
            else if( bgcalls==1 ) config.callReceiver = 2;
            config.pushType = config.getInt("pushtype",config.pushType);
            config.infoContentType = config.getString("infocontenttype",config.infoContentType);
            // infoContentType takes three keys in order, with customcontenttype read last.
            config.infoContentType = config.getString("contenttype",config.infoContentType);
            config.infoContentType = config.getString("customcontenttype",config.infoContentType);
            config.sendEarlyDtmf = config.getInt("sendearlydtmf",config.sendEarlyDtmf);
            config.pcmaEncMode = config.getInt("pcmaencmode",config.pcmaEncMode);

            config.mediaTimeout = config.getLong("mediatimeout", config.mediaTimeout);
            // When mediaTimeout is below 1, the notify setting is read as an int with fallback 0.
            // Otherwise it is read as a long with the current value as fallback.
            if( config.mediaTimeout<1 ) config.mediaTimeoutNotify = config.getInt("mediatimeoutnotify", 0);
            else config.mediaTimeoutNotify = config.getLong("mediatimeoutnotify", config.mediaTimeoutNotify);
            // The two message size limits are read independently; no ordering between them is
            // enforced here.
            config.maxSipMessageSize = config.getInt("maxsipmessagesize",config.maxSipMessageSize);
            config.maxMaxSipMessageSize = config.getInt("maxmaxsipmessagesize",config.maxMaxSipMessageSize);
            AudioEngine.normalizeNumber = config.getInt("normalizenumber",AudioEngine.normalizeNumber);
            config.canCloseAudioLine = config.getInt("cancloseaudioline",config.canCloseAudioLine);
            config.noStopRing = config.getInt("nostopring",config.noStopRing);
            config.stopRingBeforePlay = config.getInt("stopringbeforeplay",config.stopRingBeforePlay);
            config.singleAudioStream = config.getInt("singleaudiostream",config.singleAudioStream);
            config.forceSingleAudioStream = config.getInt("forcesingleautiostream",config.forceSingleAudioStream);
            config.strictAudioCheck = config.getInt("strictaudiocheck",config.strictAudioCheck);
            config.jsAsyncSend = config.getInt("jsasyncsend",config.jsAsyncSend);
            config.separateAudioPlayerForEp = config.getInt("separateaudioplayerforep",config.separateAudioPlayerForEp);
            config.dnsLookup = config.getInt("dnslookup",config.dnsLookup);
            config.saveDnsResults = config.getInt("savednsresults",config.saveDnsResults);
            config.waitForClose = config.getInt("waitforclose",config.waitForClose);
            // destroymode and shudownhook go to statics shared by all instances.
            AudioEngine.destroyMode = config.getInt("destroymode",AudioEngine.destroyMode);
            AudioEngine.shutdownHook = config.getInt("shudownhook",AudioEngine.shutdownHook);
            config.tlsPolicy = config.getInt("tlspolicy",config.tlsPolicy);
            // The TLS client certificate settings are stored as read, without trimming.
            config.tlsClientCertType = config.getString("tlsclientcerttype", config.tlsClientCertType);
            config.tlsClientCertFile = config.getString("tlsclientcertfile", config.tlsClientCertFile);
            config.tlsClientCertPass = config.getString("tlsclientcertpass", config.tlsClientCertPass);
            config.tlsContext = config.getString("tlscontext", config.tlsContext);

            // sipDomain is stored as read, without the trimming applied to the server address
            // keys.
            config.sipDomain = config.getString("sipdomain", config.sipDomain);
            AudioEngine.ssidVal = config.getString("ssidval", AudioEngine.ssidVal);
            config.increasePriority = config.getBoolean("increasepriority", config.increasePriority);
            AudioEngine.offlineChat = config.getInt("offlinechat", AudioEngine.offlineChat);
            // offlinechat is read twice: as a number into offlineChat and as trimmed text into
            // offlineChatText.
            AudioEngine.offlineChatText = config.getString("offlinechat", AudioEngine.offlineChatText).trim();
            AudioEngine.chatAcceptAsOk = config.getInt("chatacceptasok", AudioEngine.chatAcceptAsOk);
            AudioEngine.base64Chat = config.getInt("base64chat", AudioEngine.base64Chat);
            config.useNativeAudioTurnedOffAt = config.getInt("usenativeaudioturnedoffat", config.useNativeAudioTurnedOffAt);
            config.sendEarlyAck = config.getInt("sendearlyack", config.sendEarlyAck);
            config.uriParsing = config.getInt("uriparsing", config.uriParsing);
            // a true/false value is final, a numeric one may still be overridden by "earlymedia"
            String sem = config.getString("sendearlymedia","");
            // true stores 5 and false stores 2, and each returns at once, so earlymedia is not
            // read in those cases.
            if( sem.equals("true") ) { config.sendEarlyMedia = 5; return; }
            if( sem.equals("false") ) { config.sendEarlyMedia = 2; return; }
            int semval = config.getInt("sendearlymedia",-1);
            // Numeric values above 0 are shifted up by 3, so 1 becomes 4 and 2 becomes 5. A value
            // of 0 is stored as it is, and a negative result leaves sendEarlyMedia unchanged.
            // earlymedia is read last and can replace it.
            if( semval>=0 ) { if( semval>0 ) semval += 3; config.sendEarlyMedia = semval; }
            config.sendEarlyMedia = config.getInt("earlymedia", config.sendEarlyMedia);
        }
        catch (Throwable e) { config.initState=3; config.logError(3, "init 0", e); }
    }
}
