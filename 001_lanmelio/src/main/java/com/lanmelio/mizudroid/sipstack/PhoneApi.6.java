package com.lanmelio.mizudroid.sipstack;

import android.content.Context;

import com.lanmelio.jvoip.SipStack;

// Public API entry points of the SIP stack.
public final class PhoneApi {

    StackComponent component = null;
    boolean active = false;
    public boolean started = false;
    public String resultText = "";
    public String statusLine = "";
    String paramText = "";
    String extraText = "";
    public String infoText = "";
    String noteText = "";
    Context context = null;
    SipStack sipStack = null;
    public String labelText = "";
    public String messageText = "";
    public int index = 0;
    public String detailText = "";
    public String lastText = "";
    public String keyText = "";

    int counter = 0;
    public SipCore core = null;

    int retryCount = 0;
    int counter2 = 0;

    boolean busy = false;
    boolean pending = false;
    public String prefixText = "";
    public String suffixText = "";
    public String titleText = "";
    public long lastActionTime = 0L;
    boolean waiting = false;
    public long timestamp = 0L;
    public int defaultLine = 1;

    boolean audioOpenRequested = false;
    boolean apiStarted = false;
    boolean closing = false;
    int stateCode = 0;
    boolean paused = false;
    boolean locked = false;
    public boolean autoMode = false;
    public CallManager callManager = null;
    int attempts = 0;
    boolean checking = false;
    long lastCheckTime2 = 0L;
    long startTime2 = 0L;

    public static boolean apiBusy2 = false;
    public static boolean apiBusy = false;
    public static int apiStep = 0;

    public StackHandler handler = null;

    public final String getAccountRegStateString(String accountProfileId, String displayText, String server, String label, boolean enabled3, boolean selected) {
        String state="";

        try {
            if (core==null || callManager==null) return "SIP stack not initialized";

            core.lastApiTime = SipCore.now();
            core.apiUsed = true;

            CallSession ep = callManager.findEndpoint(accountProfileId, displayText, server, label, enabled3, selected);
            if (ep==null) return "No endpoint ("+callManager.core.getLastRegFailReason(false)+")";

            switch(ep.regState)
            {
            case -1: state = "Not initialized"; break;
            case 0: state = "Connecting..."; break;
            case 1: state = "Registered"; break;
            case 2: state = "Failed"; break;
            case 3: state = "Unregistered"; break;
            default: state= "Unknown"; break;
            }

            if (ep.regState!=1 && ep.regStateReason.length() > 0) state += " ("+ep.regStateReason+")";

            return state;
        }
        catch (Throwable e) {
            SipCore.logError("ERROR: GetAccountRegStateString", e);
            state="Error";
        }
        return state;
    }

    public final String getGlobalStatus() {
        String nline,str = "";
        try {
            if (core==null) return "SIP object not initialized";

            core.lastApiTime = SipCore.now();
            core.apiUsed = true;

            nline = "version: "+core.version+" "+ SipCore.versionInfo+"\r\n";
            str += nline;

            str += "localaddress: "+getMySipUri(false)+" ("+getMySipUri(true)+")\r\n";

            str += "deviceid: "+ core.getDeviceId() +"\r\n";

            str += "bindir: "+SipCore.displayPath("")+"\r\n";
            str += "workdir: "+ SipCore.displayPath(core.workDir)+" ("+ SipCore.displayPath(core.secondaryWorkDir)+")\r\n";
            if (!core.workDir.equals(core.storageDir)) {
                str += "storagedir: "+ SipCore.displayPath(core.storageDir)+"\r\n";
            }

            str += "online: "+SipCore.formatBool(core.isOnline(false))+", registered: "+SipCore.formatBool(core.isRegistered())+" "+SipCore.toText(core.getRegState())+", in call: "+SipCore.formatBool(core.inCall)+", speaking: "+SipCore.formatBool(core.isSpeaking())+", encrypted: "+SipCore.toText(getConnectionState())+"\r\n";
            str += "service: "+SipCore.getServiceState()+"\r\n";

            str += "push: "+core.getPushState()+"\r\n";

            str += "presence: "+core.presence+"\r\n";

            str += "audiorecording devices: "+"\r\n";

            str += "audioplayback devices: "+"\r\n";
            str += "selected audiorecording device: "+core.recordingDevice+", volume: "+SipCore.toText(SipCore.toVolumeLevel(core.recordingVolume))+"\r\n";
            str += "selected audioplayback device: "+core.playbackDevice+", volume: "+SipCore.toText(SipCore.toVolumeLevel(core.playbackVolume))+"\r\n";
            if (core.ringerDevice.length() > 0) str += "selected audioringer device: "+core.ringerDevice+", volume: "+SipCore.toText(SipCore.toVolumeLevel(core.ringerVolume))+"\r\n";

            if (core.blacklist.length() > 0) str += "blacklist: "+core.blacklist+"\r\n";

            if (core.getLastRegFailReason(false).length() > 0) str += "lastregfailreason: "+ core.getLastRegFailReason(false)+"\r\n";
            if (SipCore.lastCallDiscReason.length() > 0) str += "lastcalldiscreason: "+ SipCore.lastCallDiscReason+"\r\n";
            if (core.lastCallDetails.length() > 0) str += "lastcalldetails: "+ core.lastCallDetails+"\r\n";

            str += "\r\n";
            str += "environment: \r\n"+ buildSystemReport();

            return str;
        }
        catch (Throwable e) {
            SipCore.logError("ERROR: API_GetGlobalStatus", e);
        }
        return str;
    }

    public final String getStatusText(boolean halozat_valtva) {
        if (core!=null)
         return core.getLastRegFailReason(halozat_valtva);
        else return "No initialized / sip stack not started";
    }

    public final int getCurrentConnectedCallCount() {
        try {
            if (callManager==null) return 0;

            return callManager.getConnectedCallCount();
        }
        catch (Throwable e) {
            SipCore.logError("ERROR: API_GetCurrentConnectedCallCount", e);
        }
        return 0;
    }

    // Relative file names are placed in the work directory.
    public final boolean saveFile(String filename,String data) {
        try {
            if (core==null) return false;
            if (filename.length() <= 0) filename = "wpextern.dat";
            if (core.workDir.length() > 0 && filename.indexOf(core.workDir) < 0 && !(core.tempDir.length()>0 && filename.charAt(0) == core.tempDir.charAt(0)) ) filename = core.workDir + filename;
            if (core.writeFile(data,filename) <=0 ) return false;
        }
        catch (Throwable e) {
            core.logException(1, "API_SaveFile", e);
            return false;
        }
        return true;
    }

    public final boolean saveFileRaw(String filename,String data) {
        try {
            if (core==null) return false;
            if (filename.length() <= 0) filename = "wpextern.dat";
            if (core.workDir.length() > 0 && filename.indexOf(core.workDir) < 0 && !(core.tempDir.length()>0 && filename.charAt(0) == core.tempDir.charAt(0))) filename = core.workDir + filename;
            if (core.writeRawFile(data, filename, false) <=0 ) return false;
        }
        catch (Throwable e) {
            core.logException(1, "API_SaveFileRaw", e);
            return false;
        }
        return true;
    }

    public final String loadFile(String filename) {
        try {
            if (core==null) return "";
            if (filename.length() <= 0) filename = "wpextern.dat";
            if (core.workDir.length() > 0 && filename.indexOf(core.workDir) < 0 && !(core.tempDir.length()>0 && filename.charAt(0) == core.tempDir.charAt(0))) filename = core.workDir + filename;
            return core.readFile(filename);
        }
        catch (Throwable e) {
            core.logException(1, "API_LoadFile", e);
            return "";
        }
    }

    // Saves a local copy; if that fails, uploads the file over HTTP when a remote storage URL is set, else with the other uploader.
    public final boolean saveFileRemote(String filename, String data) {
        try {
            if (core==null) return false;
            if (filename.length() <= 0) filename = "rwpextern.dat";
            String localfn = "remote_"+filename;
            if (core.workDir.length() > 0 && localfn.indexOf(core.workDir) < 0 && !(core.tempDir.length()>0 && localfn.charAt(0) == core.tempDir.charAt(0))) localfn = core.workDir + localfn;
            if (core.writeFile(data,localfn) > 0) return true;

            if (core.remoteStorageUrl.length() > 0)
            {
                HttpUploader uploader = new HttpUploader("",localfn,filename,core);
                uploader.start();
            }
            else
            {
                FtpUploader uploader = new FtpUploader("",localfn, filename, core);
                uploader.start();
            }

            return true;
        }
        catch (Throwable e) {
            core.logException(1, "API_SaveFileRemote", e);
            return false;
        }
    }

    public final boolean loadFileRemote(String filename) {
        try {
            if (core==null) return false;
            if (filename.length() <= 0) filename = "rwpextern.dat";
            String localfn = filename;
            if (core.workDir.length() > 0 && localfn.indexOf(core.workDir) < 0 && !(core.tempDir.length()>0 && localfn.charAt(0) == core.tempDir.charAt(0))) localfn = core.workDir + localfn;
            core.prepareFile(localfn);
            new FtpDownloader(core,"",filename,localfn,1);
        }
        catch (Throwable e) {
            core.logException(1, "API_LoadFileRemote", e);
            return false;
        }
        return true;
    }

    public final String loadFileRemoteSync(String filename) {
        try {

            if (core==null) return "";
            if (filename.length() <= 0) return "";
            String path = core.remoteStorageUrl;
            if (path.length() <= 0 && core.accessLevel >= 2)
              path = core.decodeString("encrypted__3__GgQOQkoLXlxOBxwXW1gbBloEHxNCF1IeHhYHG0pCXhMSEBdf");
            if (path.length() <= 0) return "";

            return core.httpGet(path+filename);
        }
        catch (Throwable e) {
            core.logException(1, "API_LoadFileRemoteSync", e);
            return "";
        }
    }

    public final boolean isReady()
    {
        if (core==null) return true;

        if (core.pendingOperation.length() > 0) return false;

        if (SipCore.readyOverride) return true;

        if (core.isBlocked()) return false;

        return true;
    }

    public final String httpGet(String url) {
        try {
            if (core==null) return "";
            return core.httpGet(url);
        }
        catch (Throwable e) {
            core.logException(1, "API_HTTPGet", e);
            return "";
        }
    }

    public final boolean httpPost(String url,String data) {
        try {
            if (core==null) return false;
            return core.httpPost(url,data);
        }
        catch (Throwable e) {
            core.logException(1, "API_HTTPPost", e);
            return false;
        }
    }

    public final String httpRequest(String url, String data) {
        try {
            if (core==null) return "";
            return core.httpRequest(url, data);
        }
        catch (Throwable e) {
            core.logException(1, "API_HTTPReq", e);
            return "";
        }
    }

    public final boolean httpRequestAsync(String url, String data) {
        try {
            if (core==null) return false;
            if (data==null) data = "";
            if (core.logLevel>=5) log(5,"EVENT,apicall API_HTTPReqAsync "+url+" ("+data+")");

            new MAsyncTask(core,4,url,data);

            return true;
        }
        catch (Throwable e) {
            core.logException(1, "API_HTTPReqAsync", e);
            return false;
        }
    }

    public final boolean httpRequestAsyncCustom(String url, String data) {
        try {
            if (core==null) return false;
            SipCore.asyncRequestSetting=50;

            if (core.logLevel>=5) log(5,"EVENT,apicall API_HTTPReqAsyncExampleCo "+url+" ("+data+")");

            new MAsyncTask(core,4,url,data);

            return true;
        }
        catch (Throwable e) {
            core.logException(1, "API_HTTPReqAsyncExampleCo", e);
            return false;
        }
    }

    // Reports no sessions while a call is in progress.
    public final int getCallCount2()
    {
        if (core!=null) {
            if (core.sessionCount>0 && (core.inCall || SipCore.hasActiveCall())) return 0;

            return core.sessionCount;
        }
        else return 0;
    }

    public final int logDebugLines(int count)
    {
        if (count<=0) count = 1;

        for (int i=0;i<count;i++) core.writeLog(1, "EVENT,"+SipCore.toText(i)+"xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx", false);

        return 1;
    }

    public final boolean shouldResetBeforeCall() {
        try
        {
            if (core==null) return false;

            if (!SipCore.resetRequested && !core.shouldReset(true,false)) return false;

            // the reset counter starts over after an hour
            if (core.lastResetTime!=0 && SipCore.now()-core.lastResetTime > 60*60*1000) core.resetCount=0;
            if (core.resetCount>25) return false;

            if (core.lastResetTime!=0 && SipCore.now()-core.lastResetTime < 20000) return false;

            if (core.lastCallTime!=0 && SipCore.now()-core.lastCallTime < 10000) return false;
            if (core.inCall || SipCore.hasActiveCall()) return false;

            if (core.isBusy()) return false;

            if (core.logLevel>=2) log(2,"EVENT, need sipstack reset before call");

            core.resetDeadline = SipCore.now()+(7*1000);
            SipCore.resetRequested = false;
            core.resetCount++;
            core.lastResetTime = SipCore.now();
            core.resetDone = false;
            return true;
        }
        catch (Throwable e) {
            SipCore.logError("ERROR: API_ShouldResetBeforeCall", e);
            return false;
        }
    }

    public final boolean startRegistration()
    {
        return register();
    }

    // Re-registers when the connection looks stale, at most once per 20 seconds.
    public final void checkConnection()
    {
        try
        {
            if (core==null) return;
            if (callManager==null) return;

            if (core.logLevel>=5) log(5,"EVENT,apicall API_CheckConnection");

            if (!SipCore.apiAllowed) {log(1,"ERROR,api not allowed"); return; }

            if (core.hasFatalError()) {
                core.reportStatus(core.errorText + " ("+SipCore.toText(core.errorCode)+")");
                return;
            }

            if (core.keyRequired && core.userKey.length() < 2) {log(1,"ERROR, enter your key first"); return; }

            core.apiUsed = true;
            core.lastApiTime = SipCore.now();

            core.refreshNetwork(false, 850, false);

            if (lastCheckTime2!=0 && SipCore.now()-lastCheckTime2 < 20*1000 && SipCore.now()-lastCheckTime2 >= 0) return;

            if (!checking) return;

            if (core.stopped) return;
            if (!core.registerEnabled) return;

            if (!core.initialized) return;

            if (!core.listening) return;

            if (core.registerStartTime==0) return;

            if (core.inCall) return;
            if (SipCore.now() - core.registerStartTime < 2000) return;

            int ac_nstate =core.getRegState();

            if (ac_nstate<2 ||  ac_nstate ==6) return;

            if (ac_nstate ==2 || ac_nstate ==3) {
                if (core.regPhase == 3) return;
                if (core.regPhase == 1 && SipCore.now() - core.registerStartTime < 4 * 1000) return;
            }

            lastCheckTime2 = SipCore.now();

            if (core.logLevel>=3) log(3,"EVENT,reregister on API_CheckConnection "+SipCore.toText(callManager.regAttempts));

            log(1,"EVENT,Verifying...");

            core.verifyTime = SipCore.now();

            callManager.reregister(5, null, defaultLine, "","checkconnection");
        }
        catch (Throwable e)
        {
            try { if (core!=null) core.logException(1, "API_CheckConnection", e); } catch (Throwable ep) {}
            SipCore.logError("ERROR: API_CheckConnection", e);
        }
    }

    public final boolean register() {
     try {
         if (core==null) return false;
         if (core.logLevel>=5) log(5,"EVENT,apicall API_Register");

         if (!SipCore.apiAllowed) {log(1,"ERROR,api not allowed"); return false; }

        core.stopped = false;
        core.registerEnabled = true;
         core.registerRequestTime = SipCore.now();
         core.lastActivityTime = SipCore.now();
         core.apiUsed = true;
         core.lastApiTime = SipCore.now();

        audioOpenRequested=true;
        if (core.registerMode < 0) core.registerMode = 0;

         return true;
     }
     catch (Throwable e) {
        SipCore.logError("ERROR: err5445115", e);
        return false;
    }
    }

    public final boolean initAndStart()
    {
        try {
            try {
                if (core==null) {
                    core = new SipCore(context,sipStack);
                    core.setApi(this);
                    if (core.logLevel>=4) log(4,"EVENT,common initialized1");
                }
            } catch (Throwable e) {SipCore.logError("err7478", e); }

            if (core.logLevel>=5) log(5,"EVENT,apicall API_StartStack");

            core.shutdown = false;
            if (!SipCore.apiAllowed) {log(1,"ERROR,api not allowed"); return false; }

            core.stopping=false;

            core.halted=false;
            core.stopTime=0;
            SipCore.stopAll = false;
            core.apiUsed = true;
            core.stopped = false;
            core.lastActivityTime = SipCore.now();
            core.lastApiTime = SipCore.now();

            apiStarted = true;

            return true;
        }
        catch (Throwable e) {
            SipCore.logError("ERROR: err545435", e);
            return false;
        }
    }

    public final boolean startStackNow()
    {
        return apiStart(false);
    }

    public final boolean startIfNeeded()
    {
        if (startTime2!=0) return true;

        return apiStart(false);
    }

    public final boolean restart() {
        boolean ret = true;
        try {

            apiBusy = true;
            apiStep = 2;
            apiBusy2=true;
            apiStep = 1;

            ret = apiStart(true);

            apiBusy2=false;
            apiStep = 0;

        } catch (Throwable e) {
            if (e.getMessage()!=null) System.out.println("CRITICAL: Error in API_ReStart: "+e.getMessage()+"\r\n");
            else System.out.println("CRITICAL: Error in API_ReStart: Unknown\r\n");
            e.printStackTrace();
        }
        return ret;
    }
}
