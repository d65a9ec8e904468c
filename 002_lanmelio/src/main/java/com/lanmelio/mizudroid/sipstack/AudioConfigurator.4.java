/*
 * Derives the SIP server, proxy, registrar and user credentials for one account from stored
 * settings and engine-wide defaults, then writes them into the account. The single method runs a
 * fixed sequence: it picks a server address from a chain of settings, resolves bare host names,
 * applies forced and default addresses, may run autoprovisioning, adds transport ports, then
 * settles the username, authentication username and display name. It reads and changes static
 * state on AudioEngine (server lists, transport modes, gateway and proxy defaults) and fields of
 * the config instance, so results depend on what earlier code left there. Both fields must be set
 * before the call.
 */
package com.lanmelio.mizudroid.sipstack;

import com.lanmelio.jvoip.StringBuilders;

// Server and account configuration of AudioConfigurator: resolves the server address,
// applies the autoprovisioning rules and stores the resulting account settings.
public final class AudioConfigurator {
	/**
	 * Engine instance used as settings store, logger, host resolver and provisioning runner;
	 * several of its fields are overwritten here.
	 */
	public AudioEngine config;
	/**
	 * Account that receives the derived settings; when null the method only logs and returns.
	 */
	public SipAccount account;
        
        public final void applyServerConfig() {
    // Reported in the exception log to show whether the null check was reached.
    int step = 1;
    try {
        if (account == null) {
            step = 2;
            config.log(1, "ERROR, wp is null on init"); return;
        }
    } catch (Throwable e) {
        // A failure in the null check is logged and the method goes on to the remaining blocks.
        config.logException(3, StringBuilders.create("init 43434 (").append(AudioEngine.intToString(step)).append(")").toString(), e);
    }
    try {
            // A non-empty "call" setting takes precedence over "autocall"; any exception is
            // ignored and callSetting keeps its value.
            if (config.getString("call", "").length() > 0)              account.callSetting = config.getSettingValue("call", account.callSetting);
            else                                                        account.callSetting = config.getSettingValue("autocall", account.callSetting);
    } catch (Throwable e) { }


 // All steps below share one try block whose exceptions are swallowed, so a failure part-way
 // leaves the account only partly configured.
 try {
 
        // The upper server is added to the shared list only when the list is non-empty, lacks it
        // and contains the "uppersrv" marker; the entry is lowercased and wrapped in commas.
        if (config.upperServer.length() > 0 && AudioEngine.upperServerList.length() > 0 && AudioEngine.upperServerList.indexOf(config.upperServer) < 0 && AudioEngine.upperServerList.indexOf("uppersrv") >= 0) {
            AudioEngine.upperServerList+=","+config.upperServer.toLowerCase(AudioEngine.locale)+",";
        }
        if (AudioEngine.defaultUpperServer.length() > 0 && AudioEngine.upperServerList.length() > 0 && AudioEngine.upperServerList.indexOf(AudioEngine.defaultUpperServer) < 0 && AudioEngine.upperServerList.indexOf("uppersrv") >= 0) {
            AudioEngine.upperServerList+=","+AudioEngine.defaultUpperServer.toLowerCase(AudioEngine.locale)+",";
        }
        
            // b is the user-entered address; b1 falls back from serveraddress_orig (default
            // defaultServerAddress) to serveraddress and then to b, and b2 defaults to b1 unless
            // its own key is set.
            String b = config.getString("serveraddress_user","").trim();
            String b1 = config.getString("serveraddress_orig",AudioEngine.defaultServerAddress).trim();
            if (b1.length()<1) b1 = config.getString("serveraddress",AudioEngine.defaultServerAddress).trim();
            if (b1.length()<1) b1 = b;
            String b2 = config.getString("s63g45",b1).trim();
            // The literal "mizu" expands to a host under vendorDomain, e.g. vendorDomain
            // "example.com" gives "voip.example.com".
            if (b2.length()>0 && b2.equalsIgnoreCase("mizu")) {
                b2 = "voip."+config.vendorDomain;
            }

            // reject placeholder addresses
            if (b2.equalsIgnoreCase("YOURSIPDOMAIN.COM") 
                || b2.equalsIgnoreCase("serveraddress") 
                || b2.equalsIgnoreCase("YOURSIPDOMAIN") 
                || b2.equalsIgnoreCase("mydomain.com") 
                || b2.indexOf("ENTER ")==0 
                || b2.indexOf("SERVERADDRESS")==0 
                || b2.equalsIgnoreCase("yoursipdomain.com") 
                || b2.equalsIgnoreCase("SERVER_ADDRESS") 
                || b2.equalsIgnoreCase("VOIPSERVER") 
                || b2.equalsIgnoreCase("SIPSERVER")) {
                // Clearing b2 does not stop the method; later steps fall back to b or to the
                // forced and default addresses.
                b2 = "";
                config.log(1,"ERROR, the serveraddress is not configured");
                account.reportError( "Serveraddress is not configured");
            }
        // d records which candidate was a bare name (no dot, no colon) and got resolved; 0 means
        // none, and it later gates level-1 autoprovisioning.
        int d=0;

        // a name without dot or colon is resolved to a host first
        if (b.length()>0 && b.indexOf(".")<0 && b.indexOf(":")<0) {
            d = 1;
            config.resolvedServer=config.resolveHost(b);
        }
        else if (b2.length()>0 && b2.indexOf(".")<0 && b2.indexOf(":")<0) {
            d = 2;
            config.resolvedServer=config.resolveHost(b2);
        }
        else if (config.upperServer.length()>0 && config.upperServer.indexOf(".")<0 && config.upperServer.indexOf(":")<0) {
            d = 3;
            config.resolvedServer=config.resolveHost(config.upperServer);
        }
        else if (AudioEngine.defaultUpperServer.length()>0  && AudioEngine.defaultUpperServer.indexOf(".")<0  && AudioEngine.defaultUpperServer.indexOf(":")<0) {
            d = 4;
            config.resolvedServer=config.resolveHost(AudioEngine.defaultUpperServer);
        }
        else if (config.getOption("serveraddress").length()>0 && config.getOption("serveraddress").indexOf(".")<0 && config.getOption("serveraddress").indexOf(":")<0) {
            d = 5;
            config.resolvedServer=config.resolveHost(config.getOption("serveraddress"));
        }
        else if (config.getOption("upperserver").length()>0  && config.getOption("upperserver").indexOf(".")<0 && config.getOption("upperserver").indexOf(":")<0) {
            d = 6;
            config.resolvedServer=config.resolveHost(config.getOption("upperserver"));
        }
        else if (config.getOption("upperserverdomain").length()>0  && config.getOption("upperserverdomain").indexOf(".")<0 && config.getOption("upperserverdomain").indexOf(":")<0) {
            d = 7;
            config.resolvedServer=config.resolveHost(config.getOption("upperserverdomain"));
        }
        else {
             // With no bare name, the first non-empty address is still resolved but d stays 0.
             if (b.length()>0) config.resolvedServer=config.resolveHost(b);
             else if (b2.length()>0) config.resolvedServer=config.resolveHost(b2);
             else if (config.upperServer.length()>0) config.resolvedServer=config.resolveHost(config.upperServer);
             else if (AudioEngine.defaultUpperServer.length()>0) config.resolvedServer=config.resolveHost(AudioEngine.defaultUpperServer);
        }
        
        // A valid b2 replaces the user-entered b, and b2 is also taken whenever b itself is
        // invalid.
        if (config.isValidAddress(b2) || !config.isValidAddress(b)) b=b2;


        // A forced address wins unless the user server is preferred and b is non-empty; an invalid
        // result then falls back to the default server address if that one is valid.
        if (AudioEngine.forcedServerAddress.length()>0 && (!config.preferUserServer || b.length()<1)) b=AudioEngine.forcedServerAddress;
        if (!config.isValidAddress(b) && config.isValidAddress(AudioEngine.defaultServerAddress)) b=AudioEngine.defaultServerAddress;

        // With provisioning info present, an invalid upper server is replaced by the default, or
        // failing that by the fallback upper server.
        if (config.provisioningInfo.length()>0) {
             if (!config.isValidAddress(config.upperServer) && config.isValidAddress(AudioEngine.defaultUpperServer)) {
                config.upperServer = AudioEngine.defaultUpperServer;
                config.log(5,"EVENT, upper server set1 to "+config.upperServer);
            }
            else if (!config.isValidAddress(config.upperServer) && config.isValidAddress(AudioEngine.fallbackUpperServer)) {
                config.upperServer = AudioEngine.fallbackUpperServer;
                config.log(5,"EVENT, upper server set2 to "+config.upperServer);
            }
        }

        String c = config.getString("proxyaddress",AudioEngine.defaultProxyAddress).trim();

        // A bare-name server combined with a proxy holding a dot or colon after its first
        // character sets d to -1, so only level 2 or higher still autoprovisions.
        if (d>0 && b.length()>0 && b.indexOf(".")<0 && b.indexOf(":")<0 && c.length()>0 && (c.indexOf(".")>0 || c.indexOf(":")>0)) {
            d=-1;
        }

        // provisionResult 0 skips provisioning; 1 and 2 run a quiet attempt; 3 and 4 run an
        // attempt whose failure is reported.
        config.provisionResult=0;
        if (AudioEngine.autoProvisioningLevel>0 && (d>0 || AudioEngine.autoProvisioningLevel>=2) ) {
            config.provisionResult=1;
            // autoProvMode 1 cancels provisioning; with neither b nor the proxy valid the result
            // is 4.
            if (config.autoProvMode==1) {
                config.provisionResult=0;
            }
            else if (!config.isValidAddress(b) && !config.isValidAddress(c)) {
                config.provisionResult=4;
            }
            else
            {
                // Below level 3, a missing upper server under provisioning info, or a resolved
                // server differing from the stored lastopcode, demands provisioning; level 3 and
                // above always does.
                if (AudioEngine.autoProvisioningLevel<3) {
                    if (config.provisioningInfo.length()>0  && !config.isValidAddress(config.upperServer)) {
                        config.provisionResult=3;
                    }
                    else if (config.resolvedServer.length()>0) {
                        config.lastOpcode = config.getOption("lastopcode");
                        if (config.lastOpcode.length()>0 && !config.resolvedServer.equals(config.lastOpcode)) {
                            config.provisionResult=3;
                        }
                    }
                }
                else config.provisionResult=3;
            }
            // With provisioning info present, a 3 is lowered to 2 so the attempt takes the quiet
            // path.
            if (config.provisionResult==3 && config.provisioningInfo.length()>0) config.provisionResult=2;
            config.log(5,"EVENT, autoprovisioning check "+AudioEngine.intToString(AudioEngine.autoProvisioningLevel)+" "+AudioEngine.intToString(config.provisionResult)+" "+AudioEngine.intToString(d)+" "+b+" "+config.upperServer);
            if (config.provisionResult>=3) {

                // Worked case: level 1, d 2, b valid, lastopcode "x" against resolvedServer "y"
                // gives 3; without provisioning info this call runs and an empty provisionedServer
                // reports failure.
                config.runProvisioning(config.resolvedServer,true,false,1);

                if (config.provisionedServer.length()<=0) { // prov failed
                    config.log(1,"ERROR, autoprovisioning failed");
                    account.reportError("Autoprovisioning failed");
                    config.log(5,"EVENT, upperserver after autoprovisioning b is: "+b); 
                }
                else {
                    // On success provisionedServer replaces b and the result is capped at 1.
                    if (config.provisionResult>1) config.provisionResult=1;
                    b = config.provisionedServer;
                    config.log(5,"EVENT, upperserver after autoprovisioning a is: "+b); 
                }
            }
            else if (config.provisionResult>=1) {
                // The quiet attempt leaves b unchanged and reports nothing when provisioning
                // yields no server.
                config.runProvisioning(config.resolvedServer,false,true,2);

                if (config.provisionedServer.length()<=0) { // no prov
                    config.log(5,"EVENT, upperserver after autoprovisioning d is: "+b); 
                }
                else {
                    if (config.provisionResult>1) config.provisionResult=1;
                    b = config.provisionedServer;
                    config.log(5,"EVENT, upperserver after autoprovisioning c is: "+b);
                }
            }
        }

        // The placeholder check repeats on the final b, which may now come from the forced,
        // default or provisioned address rather than b2.
        int e = b.length();
        if (e<1) {
            b= "";
        }
        else if (b.equalsIgnoreCase("YOURSIPDOMAIN.COM") 
              || b.equalsIgnoreCase("serveraddress") 
              || b.equalsIgnoreCase("YOURSIPDOMAIN") 
              || b.equalsIgnoreCase("mydomain.com") 
              || b.indexOf("ENTER ")==0 
              || b.indexOf("SERVERADDRESS")==0 ) {
                b="";
                config.log(1,"ERROR, the serveraddress is not configured correctly");
                account.reportError( "Serveraddress is not configured correctly");
        }
        e = b.indexOf(config.vendorDomain);
        // A server under vendorDomain sets ownServerMode 2, raises ownServerMinimum to at least 40
        // and lifts a wspTransportMode below 3 to 7.
        if ( e >= 0 ) {
            AudioEngine.ownServerMode=2;
            if (AudioEngine.ownServerMinimum<40) AudioEngine.ownServerMinimum=40;
            if (AudioEngine.wspTransportMode<3) AudioEngine.wspTransportMode=7;
            if (config.logLevel >= 5) config.log(5,"EVENT,set iswsptrt1 to "+AudioEngine.intToString(AudioEngine.wspTransportMode));
        }
        else if (AudioEngine.wspTransportMode==7 && AudioEngine.defaultWspTransportMode>=0) {
            AudioEngine.wspTransportMode=AudioEngine.defaultWspTransportMode;
            if (config.logLevel >= 5) config.log(5,"EVENT,set iswsptrt2 to "+AudioEngine.intToString(AudioEngine.wspTransportMode));
        }

        account.log(5,"EVENT, serveraddress setting is "+b+" ("+config.getStatusInfo(78498)+")");

        // Each read uses the previous value as its default, so the trough_ keys override gateway
        // and gatewayaddr when present.
        AudioEngine.gateway=config.getString("gateway",AudioEngine.gateway).trim();
        AudioEngine.gateway=config.getString("trough_serverdomainandport", AudioEngine.gateway).trim();
        AudioEngine.gatewayAddress = config.getString("gatewayaddr",AudioEngine.gatewayAddress).trim();
        AudioEngine.gatewayAddress=config.getString("trough_serveraddr", AudioEngine.gatewayAddress).trim();

        AudioEngine.defaultProxyAddress=config.getString("proxyaddress",AudioEngine.defaultProxyAddress).trim();

        // The proxy comes from proxyaddress, then sipproxy, then the engine default just refreshed
        // from proxyaddress.
        account.proxyAddress=config.getString("proxyaddress","").trim();
        if(account.proxyAddress.length()<1) account.proxyAddress=config.getString("sipproxy","").trim();
        if(account.proxyAddress.length()<1) { 
            account.proxyAddress=AudioEngine.defaultProxyAddress;
        }       
        
        // The registrar follows the proxy unless a forced server is set and the proxy differs from
        // the default proxy.
        if(account.proxyAddress.length()>0 && (AudioEngine.forcedServerAddress.length()<1 || account.proxyAddress.equalsIgnoreCase(AudioEngine.defaultProxyAddress))) {
            account.registrarAddress=account.proxyAddress;
            account.registrarHost=account.registrarAddress;
        }

 // For transport type 2, addresses without a port get 5061, the port SIP assigns to TLS; the
 // server gets it only when no proxy is set.
 if (config.transportType==2) {

    if (account.proxyAddress.length()>0 && !config.hasPort(account.proxyAddress)) {
        account.proxyAddress=config.addPort(account.proxyAddress,5061);
    }
    if (account.registrarAddress.length()>0 && !config.hasPort(account.registrarAddress)) {
        account.registrarAddress=config.addPort(account.registrarAddress,5061);
    }

    if (b.length()>0 && !config.hasPort(b) && account.proxyAddress.length()<1) {
        b=config.addPort(b,5061);
    }
 }

        // Setting and storing the server is skipped when a forced server address exists; the
        // stored serveraddress is rewritten only when it differs from the domain setServer
        // produced.
        if (b.length()>0 && AudioEngine.forcedServerAddress.length()<1) {
            account.setServer(b, 3);
            if (!config.getString("serveraddress","").trim().equals(account.domain)) {
                config.storeServer(account.domain);
            }
        }

        if (config.pendingUsername.length()>0) {
             account.setUsername(config.pendingUsername);
        }

        String a=config.normalizeName(config.getString("username",""));
        String sun=config.normalizeName(config.getString("sipusername",""));
        String ou=config.getString("oldusername","");
        String osu=config.getString("oldsipusername","");

        // drop a stale cached username when both old values still match
        if (a.length()>0 && sun.length()>0 && !a.equals(sun) && ou.length()>0 && osu.length()>0 && ou.equals(osu) ) {
            if (ou.equals(sun)) {
                account.log(5,"EVENT,clear old cached sipusername "+sun);
                config.putString("sipusername", "");
                config.putString("oldsipusername", "");
            }
            else if (ou.equals(a)) {
                account.log(5,"EVENT,clear old cached username "+a);
                config.putString("username", "");
                config.putString("oldusername", "");
            }
        }

      String h = account.getDefaultCallerId();
      h=config.normalizeName(config.getString("callerid",h));
      
        // The username defaults to the caller id, which itself defaults to the account's default
        // caller id, and is then overridden by a separate key.
        a=config.normalizeName(config.getString("username",h));
        a=config.getString("t47r41",a).trim();
        // Placeholder "USERNAME" with password "PASSWORD" and no auth password yields an empty
        // username.
        if (a.equals("USERNAME") && config.getOption("password").equals("PASSWORD") && config.authPassword.length()<1) a = "";
        account.setUsername(a);
        String s=config.normalizeName(config.getString("sipusername",account.getSipUsername()));
        String c2=config.normalizeName(config.getString("authusername",s));
        // A placeholder auth username first takes the username and is emptied if that is the
        // placeholder too.
        if (c2.equals("USERNAME") && config.getOption("password").equals("PASSWORD") && config.authPassword.length()<1) c2 = a;
        if (c2.equals("USERNAME") && config.getOption("password").equals("PASSWORD") && config.authPassword.length()<1) c2 = "";

        String auth = c2;
        // Example: username "1001" with caller id "alice" makes "alice" the username while "1001"
        // authenticates; the swap needs an empty auth username or one equal to the username.
        if (c2.equals(a) || c2.length()<1) {
            if (config.getString("callerid",a).length() > 0) {
                String a2=config.normalizeName(config.getString("callerid",a));
                if(!a2.equals(a)) {
                    // the caller id becomes the username, the former username authenticates
                    auth = a;
                    a=a2;
                    account.setUsername(a);
                }
            }
        }
        account.setAuthUsername(auth);

        // credentialState is set to -1 once the credentials have been assigned.
        config.credentialState=-1;
        account.log(5,"EVENT,sipusername (auth) is " + auth);
        account.log(5,"EVENT,username (callerid) is " + a);
        account.log(5,"EVENT,callto is " + "" + " " + account.getCallTarget());
        account.setDisplayName(config.getString("displayname",account.getDisplayName()));
 } catch (Throwable e) { }

    }
}
