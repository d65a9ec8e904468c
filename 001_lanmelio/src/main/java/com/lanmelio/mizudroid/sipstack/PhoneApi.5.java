/*
 * Lets an outer API layer configure, drive and query a SIP stack through one object. The first
 * setParameter call builds the SipCore. Most other methods return a failure value (false, 0, -1 or
 * "") while core is still null, so setParameter must come first. Nearly every call refreshes
 * core.lastApiCallTime and core.apiActive. Credentials are applied in two steps: setCredentials
 * only stores pending values, and setCredentialsIntern later consumes them, resets server and
 * proxy state and reinitializes the call manager when the resolved address changes. The remaining
 * methods report connection, call and license state, queue FTP uploads of recordings, and build
 * periodic VAD statistics that can raise a no-audio warning.
 */
package com.lanmelio.mizudroid.sipstack;

import android.content.Context;

import com.lanmelio.jvoip.SipStack;
import java.util.List;

public final class PhoneApi {

    OwnerRef listener=null;
    boolean started=false;

    // ===== config
    public boolean enabled3=false;
    /**
     * Current server, username and password; setCredentialsIntern compares new values against
     * these to decide whether old endpoints must be removed.
     */
    public String server="";
    public String label="";
    String password="";
    public String authUserName="";
    String authName="";
    Context context=null;
    /**
     * Passed to the SipCore constructor when setParameter first creates core.
     */
    SipStack sipStack=null;

    public String phoneNumber="";
    public String contact="";
    public int contactPort=0;
    public String proxy="";
    public String proxyAddress2="";
    public String proxyHost2="";
    public int proxyPort2=0;
    public String statusText="";
    public String displayName="";
    public String callerId="";
    public String authNonce="";
    public String authOpaque="";
    public String authQop="";
    public String authRealm="";
    public long elapsedMillis=0;
    public String audioCodec="";
    /**
     * serverAddress and proxyHost are joined as "serverAddress_proxyHost" by setCredentialsIntern
     * to detect whether the resolved target changed.
     */
    public String serverAddress="";
    public int serverPort=0;
    public String proxyAddress="";
    public String proxyHost="";
    public int proxyPort=0;
    public long startTime=0;
    public boolean enabled=true;
    /**
     * Created lazily by setParameter; while null, almost every other method returns at once with
     * its failure value.
     */
    public SipCore core=null;
    boolean apiCalled=false;
    boolean apiInitialized=false;
    /**
     * True from setCredentials until setCredentialsIntern consumes the stored values.
     */
    public boolean credentialsPending=false;
    boolean startPending=false;
    boolean stopPending=false;
    /**
     * setCredentials always resets this to empty; when non-empty in setCredentialsIntern it also
     * forces the proxy fields to be cleared.
     */
    public String pendingAddress="";
    public String pendingServer="";
    public String pendingUsername="";
    public String pendingPassword="";
    String pendingAuthUserName="";
    String pendingDisplayName="";
    public String lastEventText="";
    public int audioSource=0;
    public boolean audioFailure=false;
    public CallManager callManager=null;
    AudioSink audioSink=null;

    boolean apiStarted2=false;
    boolean parametersSet=false;
    /**
     * Counts httpKeepAlive calls and is only used in the log line.
     */
    int keepAliveCount=0;
    public AudioPlayer eventSink =null;

    // ===== phone state
    String browserSessionId="";
    /**
     * Timestamp set once by getVadStats when the call is first seen unmuted and not on hold; zero
     * means not yet set, which blocks the no-audio warning.
     */
    long expiresAt=0;

    /**
     * State of the VAD silence check in getVadStats: 1 initially, 2 once the local average has
     * changed, 0 when it stayed the same with local VAD on, -1 after a warning; only 0 and 1 are
     * still evaluated.
     */
    int ringMode=1;

    /**
     * Sets one named parameter and returns whether SipCore accepted it. It creates core on first
     * use, strips surrounding quotes, normalizes name and value, and maps the special values DEF,
     * NULL and undefined before handing off to core.setParameter.
     */
    public boolean setParameter(String name,String value){
        try{
            try{
                // The first call constructs the SipCore and links it back to this object; every
                // later API method depends on it.
                if (core==null){
                    core=new SipCore(context,sipStack);
                    core.setApi(this);
                    log(4, "EVENT,common initialized1");
                }
            }catch(Throwable e){
                SipCore.printError("err7478",e);
            }

            // When the API is not allowed the call is rejected before any state is touched except
            // core creation.
            if (!SipCore.apiAllowed){
                log(1, "ERROR,api not allowed");
                return false;
            }

            core.lastApiCallTime=SipCore.getTime();
            core.apiActive=true;
            parametersSet=true;

            // strip surrounding quotes
            if (value.length()>1 && value.charAt(0)=='"' && value.charAt(value.length()-1)=='"')
                value=value.substring(1,value.length()-1).trim();

            if (core.logLevel >= 5) log(5, "EVENT,apicall API_SetParameter "+name+","+value);

            // Name and value both go through normalizeValue, and quotes are stripped a second time
            // on the normalized value, so "\"abc\"" ends up as abc.
            String param=core.normalizeValue(name,name).trim();
            String val=core.normalizeValue(value,value).trim();
            if (val.length()>1 && val.charAt(0)=='"' && val.charAt(val.length()-1)=='"')
                val=val.substring(1,val.length()-1).trim();

            boolean reset=false;
            // DEF restores the default from core.defaultParams; if there is no default the call
            // returns true without changing anything. NULL sets an empty value, and both set the
            // reset flag passed to core.setParameter.
            if (val.length()==3 && val.equals("DEF")){
                // restore the default value of the parameter
                val=core.getDefaultValue(core.defaultParams,param);
                if (val==null) return true;
                reset=true;
            }
            else if (val.length()==4 && val.equals("NULL")){
                val="";
                reset=true;
            }
            else if (val.length()==9 && val.equals("undefined")){
                return false;
            }

            // rememberParameter is called before core.setParameter and whatever its result.
            core.rememberParameter(param,val);
            if (core.setParameter(param,val,true,6,reset)){
                if (core.logLevel >= 5) log(5, "EVENT,param "+param+" set to "+val);
                return true;
            }
            if (core.logLevel >= 5) log(5, "ERROR,param "+param+" not found or failed to set");
            return false;
        }catch(Throwable e){
            // core can still be null here if its construction failed, so the error goes to the
            // static printer instead.
            if (core!=null) core.logError(1,"API_SetParameter",e);
            else SipCore.printError("ERROR: err53434",e);
            return false;
        }
    }

    /**
     * Only stores the values and raises credentialsPending; nothing is validated or applied until
     * setCredentialsIntern runs. It fails when core does not exist yet.
     */
    public boolean setCredentials(String srv,String user,String pass,String authUser,String display){
        if (core==null) return false;

        if (core.logLevel >= 5) log(5, "EVENT,apicall API_SetCredentials "+srv+","+user+","+authUser+","+display);

        if (!SipCore.apiAllowed){
            log(1, "ERROR,api not allowed");
            return false;
        }

        core.lastApiCallTime=SipCore.getTime();

        // stored here, applied later by setCredentialsIntern
        pendingAddress="";
        pendingServer=srv;
        pendingUsername=user;
        pendingPassword=pass;
        pendingAuthUserName=authUser;
        pendingDisplayName=display;
        credentialsPending=true;
        return true;
    }

    /**
     * Applies the values stored by setCredentials. The pending fields are cleared before use, so a
     * second call without a new setCredentials sees empty strings and leaves server, user and
     * password unchanged. Removes old endpoints if identity changed, clears server and proxy state
     * for a new server, stores the new values and resolves the server. It reinitializes the call
     * manager when the resolved address moved while accounts are active.
     */
    public boolean setCredentialsIntern(){
        try{
            if (core==null) return false;

            if (core.logLevel >= 5) log(5, "EVENT,apicall API_SetCredentials3");

            if (!SipCore.apiAllowed){
                log(1, "ERROR,api not allowed");
                return false;
            }

            log(0, "EVENT,Set credentials intern");
            credentialsPending=false;

            String address=pendingAddress;
            String srv=pendingServer;
            String user=pendingUsername;
            String pass=pendingPassword;
            String authUser=pendingAuthUserName;
            String display=pendingDisplayName;
            pendingServer="";
            pendingUsername="";
            pendingPassword="";
            pendingAuthUserName="";
            pendingDisplayName="";

            String address2=core.normalizeValue(address,address);
            String srv2=core.normalizeValue(srv,srv);
            String user2=core.normalizeValue(user,user);
            String pass2=core.normalizeValue(pass,pass);
            String authUser2=core.normalizeValue(authUser,authUser);
            String display2=core.normalizeValue(display,display);

            applySettings();

            // A blocked core shows its reason with the license state and returns false. The
            // pending values are already cleared at that point, so these credentials are dropped.
            if (core.isBlocked()){
                core.showMessage(core.blockReason+" ("+SipCore.intToStr(core.licenseState)+")");
                return false;
            }

            core.apiActive=true;
            core.lastApiCallTime=SipCore.getTime();
            applySettings();

            try{
                String oldServer=server;
                // Endpoints are removed only if a previously non-empty server, username or
                // password differs from the new one. The server is compared ignoring case, so old
                // "Abc" against new "abc" removes nothing. Username and password are compared
                // exactly.
                if (callManager!=null && (oldServer.length()>0 && !oldServer.equalsIgnoreCase(srv2)
                        || label.length()>0 && !label.equals(user2) || password.length()>0 && !password.equals(pass2))){
                    if (core.logLevel >= 4) log(4, "EVENT,Remove old endpoints");
                    // Any failure while removing endpoints is ignored and the credential update
                    // goes on.
                    callManager.handleCommand(41,null,-1,"","setcredentials2");
                }
            }catch(Throwable e){
            }

            // Captured before the fields are cleared so it can be compared after resolveServer has
            // run.
            String oldAddress=serverAddress+"_"+proxyHost;
            // A new server or explicit address resets server and contact. Proxy fields are reset
            // only when no proxy is configured or an explicit address was given.
            if (srv2.length()>0 || address2.length()>0){
                serverAddress="";
                serverPort=0;
                contact="";
                contactPort=0;
                if (proxy.length()<=0 || address2.length()>0){
                    log(5, "EVENT,clean proxy intern");
                    proxyAddress="";
                    proxyHost="";
                    proxyPort=0;
                    proxyAddress2="";
                    proxyHost2="";
                    proxyPort2=0;
                }
            }

            // Encoding happens after the change check above, and the encoded form is what gets
            // stored in password.
            if (core.encryptPassword>0) pass2=core.encodePassword(pass2);

            if (srv2.length()>0) setServer(core.normalizeValue(srv2,srv2));
            if (user2.length()>0) label=core.normalizeValue(user2,user2);
            if (pass2.length()>0) password=core.normalizeValue(pass2,pass2);
            if (authUser2.length()>0) authUserName=core.normalizeValue(authUser2,authUser2);
            if (display2.length()>0){
                displayName=display2;
                authName=core.normalizeValue(display2,display2);
            }

            // Runs after the new server is stored; the check below compares the serverAddress and
            // proxyHost present after this call with the old pair.
            resolveServer("");

            // server or proxy changed while accounts are active
            if (callManager!=null && core.getActiveAccountCount()>0 && !oldAddress.equals(serverAddress+"_"+proxyHost)){
                log(5, "EVENT,reinit...");
                core.reinitTime=SipCore.getTime();
                callManager.reinit(false);
                resolveServer("");
            }
            return true;
        }catch(Throwable e){
            core.logError(1,"API_SetCredentialsIntern",e);
            return false;
        }
    }

    /**
     * Mode 0 passes false as the second flag; any other value, including negative ones, passes
     * true. It returns true even when the call throws, and false only when core is missing.
     */
    public boolean setHttpMode(int mode){
        try{
            if (core==null) return false;

            if (mode==0) core.setHttpMode(true,false);
            else core.setHttpMode(true,true);

            core.apiActive=true;
            core.lastApiCallTime=SipCore.getTime();
        }catch(Throwable e){
        }
        return true;
    }

    /**
     * Works without core: it returns the static SipCore.configHash and only refreshes activity
     * timestamps when core exists.
     */
    public String getConfigHash(){
        try{
            if (core!=null){
                core.apiActive=true;
                core.lastApiCallTime=SipCore.getTime();
            }

            if (core!=null && core.logLevel >= 5) log(5, "EVENT,apicall API_GetConfigHash: "+SipCore.configHash);

            return SipCore.configHash;
        }catch(Throwable e){
            return "";
        }
    }

    /**
     * Marks a keep-alive as received on core in addition to refreshing the activity timestamp.
     */
    public boolean httpKeepAlive(){
        try{
            if (core==null) return false;

            keepAliveCount++;
            if (core.logLevel >= 5) log(5, "EVENT,apicall API_HTTPKeepAlive "+SipCore.intToStr(keepAliveCount));

            core.apiActive=true;
            core.keepAliveReceived=true;
            core.lastApiCallTime=SipCore.getTime();
        }catch(Throwable e){
        }
        return true;
    }

    /**
     * Stored in a static field, so the value is shared by every instance.
     */
    public boolean setClientInfo(String value){
        try{
            if (core==null) return false;

            SipCore.clientInfo=core.normalizeValue(value,value);
            core.apiActive=true;
            core.lastApiCallTime=SipCore.getTime();
        }catch(Throwable e){
        }
        return true;
    }

    /**
     * Sets apiMode to 40 and raises each change level and flag to a minimum without ever lowering
     * it. changeFlagAudio is raised first to 1 and then to 2, so 0 becomes 2 while 3 stays 3.
     */
    public void setAChange(){
        if (core==null) return;

        SipCore.apiMode=40;

        if (core.logLevel >= 5) log(5, "EVENT,apicall API_SetAChange");

        if (SipCore.changeLevel<2) SipCore.changeLevel=2;
        if (core.changeMode<2) core.changeMode=2;
        if (core.changeFlagAudio<=0) core.changeFlagAudio=1;
        if (core.changeFlagVideo<=0) core.changeFlagVideo=1;
        if (core.changeFlagChat<=0) core.changeFlagChat=1;
        if (core.changeFlagSend<=0) core.changeFlagSend=1;
        if (core.changeFlagRecv<=0) core.changeFlagRecv=1;
        if (core.changeFlagAudio<2) core.changeFlagAudio=2;
        if (core.changeFlagTransfer<=0) core.changeFlagTransfer=1;
        if (core.changeFlagConference<=0) core.changeFlagConference=1;
    }

    /**
     * Sets apiMode to 20 and resets every change level and flag to its lowest value. Because
     * getVadStats requires apiMode above 20, VAD statistics report not available after this call
     * until setAChange runs.
     */
    public void setBChange(){
        if (core==null) return;

        SipCore.apiMode=20;
        core.changeCounter=0;
        SipCore.changeLevel=1;
        core.changeMode=1;
        core.changeFlagAudio=0;
        core.changeFlagVideo=0;
        core.changeFlagChat=0;
        core.changeFlagSend=0;
        core.changeFlagRecv=0;
        core.changeFlagTransfer=0;
        core.changeFlagConference=0;

        log(5, "EVENT,apicall API_SetBChange");
    }

    /**
     * Resets browser-session state on core and pokes the HTTP audio path.
     */
    public void newBrowserSession(){
        try{
            if (core==null) return;

            // Debounced: a call within 7000 ms of the previous session is ignored, e.g. one 5 s
            // later does nothing. A zero lastBrowserSession lets the first call through.
            if (core.lastBrowserSession!=0 && SipCore.getTime()-core.lastBrowserSession<7000)
                return;

            if (core.logLevel >= 5)
                log(5, "EVENT,new browser session detectedX from NS");

            browserSessionId = "";
            core.browserSessionStart = SipCore.getTime();
            core.lastBrowserSession = SipCore.getTime();

            core.statusSent = false;
            core.sessionCounter = 0;

            if (callManager!=null) callManager.checkHttp = true;

            audioFailure=true;

            // Mode 2 of audioSource and httpMode is stepped back to 1; other values are kept.
            if (audioSource == 2) audioSource = 1;
            if (core.httpMode==2) core.httpMode = 1;

            // The audio sink is notified only when HTTP was active within the last 11000 ms, a
            // call exists or telOpen is set.
            if (audioSink!=null)
                if (SipCore.getTime()-core.lastHttpActivity<11000 || core.hasCall() || core.telOpen) audioSink.audioset_httpDataProcess(null,0,6);

            if (core.logLevel >= 5) logEnvironment();
        }catch(Throwable e){
        }
    }

    /**
     * Clears statusSent and re-sends the start events that apply, then asks the call manager to
     * send its status.
     */
    public void requestStatus(){
        try{
            if (core==null) return;

            if (core.logLevel >= 5) log(5, "EVENT,apicall API_RequestStatus");

            core.statusSent = false;

            if (apiStarted2) core.sendEvent("START,api", false);
            if (core.sipState>=2) core.sendEvent("START,sip", false);
            if (audioSink!=null) audioSink.audioset_httpDataProcess(null,0,7);

            audioFailure=true;

            if (callManager!=null){
                callManager.checkHttp = true;
                callManager.sendStatus();
            }
        }catch(Throwable e){
        }
    }

    /**
     * Compares the stored setting "didchange"+date with hash ignoring case. A match sets the
     * static flags to 2 and 6 and persists the state under xdidchange; a mismatch only logs. It
     * returns true unless core is missing.
     */
    public boolean checkDidChange(String date,String hash,String tag){
        try{
            if (core==null) return false;

            String stored=core.getSetting("didchange"+date);
            if (stored.equalsIgnoreCase(hash)){
                if (core.logLevel >= 5 && (SipCore.didChangeState != 6 || core.licenseState >0)) log(5,"EVENT,didchange 1 from "+tag+" ("+SipCore.intToStr(core.licenseState)+")");
                SipCore.didChangeFlag = 2;
                SipCore.didChangeState = 6;
                core.saveSetting("xdidchange",SipCore.didChangeState);
            }
            else{
                if (core.logLevel >= 5) log(5, "EVENT,didchange 2 from "+tag+" "+date+" "+hash+" "+stored+" ("+SipCore.intToStr(core.licenseState)+")");
            }

            core.apiActive=true;
            core.lastApiCallTime=SipCore.getTime();
        }catch(Throwable e){
        }
        return true;
    }

    /**
     * Starts a license check for the given key and returns true even if that check fails to start,
     * since the inner catch only logs.
     */
    public boolean enterLicenseKey(String key){
        try{
            if (core==null) return false;

            if (core.logLevel >= 5) log(5, "EVENT,apicall API_EnterLicKey");

            core.apiActive=true;
            core.lastApiCallTime=SipCore.getTime();

            SipCore target=core;
            String licKey=key;
            try{
                // A null key is checked as an empty string.
                if (licKey==null){
                    target.log(5, "EVENT, "+target.licenseTag+" no check 1", false);
                    licKey="";
                }
                // licenseCheckLevel is capped at 2 and never raised here.
                if (SipCore.licenseCheckLevel>2) SipCore.licenseCheckLevel=2;
                target.log(5, "EVENT, "+target.licenseTag+" check 1", false);
                // starts the license check for the entered key
                new LicenseCheck(target, 6, licKey);
            }catch(Throwable e){
                target.log(1, "ERROR,failed to init lic check", false);
            }
            return true;
        }catch(Throwable e){
            return false;
        }
    }

    public boolean canShowLicenseInput(){
        try{
            if (core==null) return false;

            if (core.logLevel >= 5) log(5, "EVENT,apicall API_CanShowLicKeyUserInputx");

            core.apiActive=true;
            core.lastApiCallTime=SipCore.getTime();

            boolean ret=SipCore.canShowLicenseInput();
            if (core.logLevel >= 5) log(5, "EVENT,apicall API_CanShowLicKeyUserInputx ret "+(ret?"true":"false")+" "+SipCore.intToStr(SipCore.licenseInputState));
            return ret;
        }catch(Throwable e){
            return false;
        }
    }

    /**
     * Returns 0 without core, 12 when the API is not allowed, 16 when an exception occurs, and
     * otherwise core.licenseState.
     */
    public int getLicenseLimit(){
        try{
            if (core==null) return 0;

            if (core.logLevel >= 5) log(5, "EVENT,apicall API_HasLicenseLimit");

            if (!SipCore.apiAllowed) return 12;

            core.apiActive=true;
            core.lastApiCallTime=SipCore.getTime();

            return core.licenseState;
        }catch(Throwable e){
        }
        return 16;
    }

    /**
     * Returns a fixed-format text embedding core.licenseState, or an empty string without core or
     * on error.
     */
    public String getLicenseExpiredInfo(){
        try{
            if (core==null) return "";

            if (core.logLevel >= 5) log(5, "EVENT,apicall API_LcExpired");

            core.apiActive=true;
            core.lastApiCallTime=SipCore.getTime();

            return "lcexpanswerx: "+SipCore.intToStr(core.licenseState)+"j";
        }catch(Throwable e){
        }
        return "";
    }

    /**
     * Conditions are tested in order, so the first match wins. SIP enabled with a registration
     * gives 3 even while connecting. Otherwise a pending connection gives 1, HTTP connected with
     * telOpen or SIP gives 2, and HTTP alone or SIP alone gives 1. Nothing gives 0, and no core
     * gives -1.
     */
    public int getConnectionState(){
        if (core==null) return -1;

        if (core.sipEnabled && core.registration!=null){
            return 3;
        }
        else if (core.connectingCount>0){
            return 1;
        }
        else if (core.httpConnected && core.telOpen){
            return 2;
        }
        else if (core.httpConnected && core.sipEnabled){
            return 2;
        }
        else if (core.httpConnected){
            return 1;
        }
        else if (core.sipEnabled){
            return 1;
        }
        else{
            return 0;
        }
    }

    /**
     * Built from core.workDir through formatPath.
     */
    public String getAccountName(){
        if (core!=null) return SipCore.formatPath(core.workDir);
        return "";
    }

    /**
     * Built from core.tempDir through formatPath.
     */
    public String getAccountAlias(){
        if (core!=null) return SipCore.formatPath(core.tempDir);
        return "";
    }

    /**
     * Deletes .wav, .mp3, .ogg and .gsm files from the recording directory in that order. If one
     * step throws, the rest are skipped and false is returned.
     */
    public boolean deleteRecordings(){
        try{
            core.deleteFiles(core.getRecordingDir(),".wav",0);
            core.deleteFiles(core.getRecordingDir(),".mp3",0);
            core.deleteFiles(core.getRecordingDir(),".ogg",0);
            core.deleteFiles(core.getRecordingDir(),".gsm",0);
            return true;
        }catch(Throwable e){
            core.logErrorQuiet(5,"phone.API_DelRecFiles",e);
        }
        return false;
    }

    /**
     * Empties the upload retry queue, so retryRemainingUploads then has nothing to send.
     */
    public boolean clearRemaining(){
        try{
            core.pendingUploads ="";
            return true;
        }catch(Throwable e){
            core.logErrorQuiet(5,"phone.API_ClearRemaining",e);
        }
        return false;
    }

    /**
     * Starts one FTP upload thread per entry in list and returns true if at least one was started.
     * Entries may be separated by commas, CR or LF, and empty entries are skipped; e.g.
     * "a.wav\r\nb.wav" becomes "a.wav,,b.wav," and starts two uploads.
     */
    public boolean uploadFiles(String list,String ftpTarget){
        try{
            if (core==null) return false;

            if (list.length()<=0){
                log(5, "EVENT,apicall uploadex failed a: "+list);
                return false;
            }

            String arg="";
            String items=list;
            // 13 is CR and 10 is LF; both are turned into commas so that one splitter handles all
            // separators.
            if (list.indexOf(13)>=0 || items.indexOf(10)>=0){
                items=core.replaceAll(items,"\r",",");
                items=core.replaceAll(items,"\n",",");
            }
            // The trailing comma flushes the last entry through the same branch as the others.
            items=items+",";

            int c=0;
            for (int i=0;i<items.length();++i){
                if (items.charAt(i)==','){

                    if (arg.length()>0){
                        String path=arg;
                        // A relative path is tried against toFullPath, workDir, dataDir and
                        // tempDir in that order, and the first existing file wins. If none exists,
                        // the path is used as given.
                        if (!core.isFullPath(path)) {
                            if (core.fileExists(core.toFullPath(path))) path = core.toFullPath(path);
                            else if (core.fileExists(core.workDir + path)) path = core.workDir + path;
                            else if (core.fileExists(core.dataDir + path)) path = core.dataDir + path;
                            else if (core.fileExists(core.tempDir + path)) path = core.tempDir + path;
                        }

                        // The FTP target is set only before the first upload and only when
                        // non-empty.
                        if (c<=0 && ftpTarget.length()>0) core.ftpTarget = ftpTarget;

                        log(3, "EVEN, ftp uploadex "+arg+" ("+path+")");
                        // The remote name is the file-name part of the original argument, not of
                        // the resolved path.
                        new FtpUploader(path, SipCore.getFileName(arg), core, core.ftpSettings, true, false).start();
                        ++c;
                    }

                    arg="";
                }
                else{
                    arg=arg+items.charAt(i);
                }
            }

            if (c>0){
                log(5, "EVENT,apicall uploadex succeeed for  "+SipCore.intToStr(c)+" files: "+list);
                return true;
            }else{
                log(5, "EVENT,apicall uploadex failed b: "+list);
            }
        }catch(Throwable e){
            core.logError(3,"phone.API_RecFiles_UploadEx",e);
        }
        return false;
    }

    /**
     * Re-sends queued uploads when retry mode is on and the queue is not empty. The queue is taken
     * and emptied first. Entries are read as pairs, the first field to path and the second to arg,
     * e.g. "n1,p1,n2,p2" starts two uploads. An incomplete trailing pair is dropped.
     */
    public boolean retryRemainingUploads(){
        try{
            if (core==null) return false;
            if (core.uploadRetryMode <=0 || core.pendingUploads.length()<=0) return false;

            core.lastUploadRetry = SipCore.getTime();

            String path="";
            String arg="";
            int c=0;
            String data=core.pendingUploads;
            core.pendingUploads ="";
            data=data+",";

            // entries are stored as name,path pairs
            for (int i=0;i<data.length();++i){
                if (data.charAt(i)==','){
                    ++c;

                    // Every second comma completes a pair; pairs with an empty field are skipped
                    // and the counters restart.
                    if (c>=2){
                        if (arg.length()>0 && path.length()>0){
                            log(1, "EVEN, ftp retry "+path+" ("+arg+")");
                            new FtpUploader(arg, path, core, core.ftpSettings, true, false).start();
                        }

                        path="";
                        arg="";
                        c=0;
                    }
                }
                else if (c==0){
                    path=path+data.charAt(i);
                }
                else{
                    arg=arg+data.charAt(i);
                }
            }

            // With uploadRetryMode below 2 the queue is emptied again, so anything placed in it
            // since parsing began is dropped; with 2 or more it is kept for a later retry.
            if (core.uploadRetryMode <2) core.pendingUploads ="";
            return true;
        }catch(Throwable e){
            core.logErrorQuiet(5,"phone.API_UploadRemaining",e);
        }
        return false;
    }



	/**
	 * Static and independent of core; it formats an empty path.
	 */
	public static String getDefaultName(){
		return SipCore.formatPath("");
	}

	public boolean isInitialized(){
	    if (core!=null) return core.isReady(false);
		return false;
	}


    /**
     * A lineId of zero or less returns the VAD report as an API call. Otherwise it returns the
     * details of the first line with that number whose state is from 12 up to but not including
     * 15, so a line in state 15 is not found.
     */
    public String getLineInfo(int lineId) {
        if (lineId<=0){
            return getVadStats(true);
        }

        if (callManager==null || callManager.lines==null) return "ERROR: not initialized";

        for (CallSession line : (List<CallSession>) callManager.lines) {
            if (line!=null && line.lineNumber==lineId && line.state >= 12 && line.state < 15) {
                return line.getDetails(true);
            }
        }
        return "ERROR: line not found";
    }


    /**
     * First local VAD average seen by getVadStats; -1 until set, and it is not updated afterwards.
     */
    long lastSeq=-1;
    /**
     * Incremented on each getVadStats call that passes the early checks; the no-audio warning
     * needs more than 3.
     */
    long lastMuteWarning=0;
    /**
     * Time of the last no-audio warning; warnings are at least 60000 ms apart.
     */
    long nonceTime=0;

    /**
     * Builds a VAD report from the accumulated local and remote sums, runs the silence check that
     * may warn the user, then resets all accumulators. The text is returned only when
     * calledfromapi is true; internal callers get "".
     */
    public String getVadStats(boolean calledfromapi) {
        try {
            // Needs apiMode above 20, which setAChange provides (40) and setBChange removes (20),
            // plus VAD enabled on core.
            if (core==null || SipCore.apiMode <=20 || !core.vadEnabled) {
                return "ERROR: not available";
            }

            if (!core.isSpeaking()) {
                return "ERROR: not speaking";
            }

            if (core.vadLocalCount < 1) {
                return "ERROR: not data";
            }

            // An API request raises the report level to at least 2 and resets vadLastReport.
            if (calledfromapi){
				if (core.vadReportLevel <2) core.vadReportLevel =2;
				core.vadLastReport =0;
            }

            ++lastMuteWarning;

            if (expiresAt == 0){
                if (getMuteStatus(-2,true)<=0 && getOnHoldState(-2,true)<2) expiresAt = SipCore.getTime(); //only set it first time after connect, if not muted/holded!
            }

            if (core.vadLocalCount==0) core.vadLocalCount=1;
            if (core.vadRemoteCount==0) core.vadRemoteCount=1;

            // Integer averages, e.g. a sum of 900 over 3 samples gives 300.
            long avgloc= core.vadLocalSum / core.vadLocalCount;
            long avgrem= core.vadRemoteSum / core.vadRemoteCount;

            String ret="VAD,local_vad: "+(core.vadLocalOn?"ON":"OFF")+" local_avg: "+SipCore.longToStr(avgloc)+" local_max: "+SipCore.longToStr(core.vadLocalMax)+" local_speaking: "+(core.vadLocalSpeaking?"yes":"no")+
                    " remote_vad: "+(core.vadRemoteOn?"ON":"OFF")+" remote_avg: "+SipCore.longToStr(avgrem)+" remote_max: "+SipCore.longToStr(core.vadRemoteMax)+" remote_speaking: "+(core.vadRemoteSpeaking?"yes":"no");

            // Above level 2 the report is sent as an event; otherwise it is logged only at debug
            // level above 5.
            if (core.vadReportLevel>2)
				core.sendEvent(ret, false);
			else if (core.debugLevel>5)
				log(6, "EVENT,"+ret);

            // Silence check: the first call records lastSeq. A later different average sets
            // ringMode to 2 and ends the check; an unchanged average with local VAD on sets it to
            // 0.
            if (ringMode <2 && ringMode >=0){
                if (lastSeq==-1)
                    lastSeq=avgloc;
                else{
                    if (lastSeq!=avgloc){
                        ringMode =2;
                    }
                    else if (core.vadLocalOn){
                        ringMode =0;
                    }
                }

                // Warns only when all of these hold: ringMode is 0, expiresAt was set over 6000 ms
                // ago, more than 3 calls were made, no warning came in the last 60000 ms, and the
                // call is neither muted nor on hold. ringMode -1 then stops further checks.
                if (ringMode ==0 && expiresAt!=0 && SipCore.getTime()-expiresAt >6000 && lastMuteWarning >3 && (nonceTime==0 || SipCore.getTime()-nonceTime >60000) &&
                     getMuteStatus(-2,true)<=0 && getOnHoldState(-2,true)<2){ //no audio send and not muted
                    nonceTime = SipCore.getTime();
                    ringMode =-1;

                    if (core.muteWarning>0){
                        // A volume of zero or less picks the muted message; otherwise the no-input
                        // message is shown.
                        if (getVolume(0,-2)<=0){
                            core.notifyUser("Muted audio. Check your microphone!", 2);
                        }
                        else{
                            core.notifyUser("No audio input. Check your device or microphone", 2);
                        }
                    }
                }
            }

            // Accumulators are reset on every call, so each report covers only the interval since
            // the previous call.
            core.vadLocalSum=0;
            core.vadLocalCount=0;
            core.vadLocalMax=0;
            core.vadRemoteSum=0;
            core.vadRemoteCount=0;
            core.vadRemoteMax=0;
            core.vadLocalOn=false;
            core.vadRemoteOn=false;

			if (calledfromapi) return ret;
            return "";
        } catch (Throwable e) {
            core.logErrorQuiet(5, "phone.API_VAD", e);
        }
        return "ERROR: vad stat error";
    }

    /**
     * Not a count: returns 2 while speaking, 1 when telOpen is set, otherwise 0.
     */
    public int getCallCount(){
        if (core!=null){
            if (core.isSpeaking()){
                return 2;
            }else if (core.telOpen){
                return 1;
            }else {
                return 0;
            }
        }
        return 0;
    }

    public boolean isSpeaking(){
        if (core!=null) return core.isSpeaking();
        return false;
    }

    public boolean isInCall(){
        if (core!=null) return core.hasCall();
        return false;
    }

    public boolean isCallConnected(){
        if (core!=null) return core.hasCall();
        return false;
    }

    public int getTalkState() {
        if (core != null)
            return core.getCallState();
        else
            return 0;
    }

    /**
     * Returns 0 without core or call manager, -1 when no matching account exists or an error
     * occurs, otherwise the account's regState.
     */
    public int getAccountRegState(String address,String user,String authUser,String proxyAddr,boolean matchUser,boolean matchProxy){
        try{
            if (core==null || this.callManager==null) return 0;

            core.lastApiCallTime=SipCore.getTime();
            core.apiActive=true;

            CallSession account=callManager.findAccount(address,user,authUser,proxyAddr,matchUser,matchProxy);
            if (account==null) return -1;
            return account.regState;
        }catch(Throwable e){
            SipCore.printError("ERROR: API_GetAccountRegState",e);
            return -1;
        }
    }

}
