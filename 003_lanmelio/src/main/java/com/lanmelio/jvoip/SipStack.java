/*
 * Exposes a command-style API for a VoIP stack by wrapping a PhoneApi object and the SipEngine it
 * holds, and forwards nearly every call after null checks that decide a fallback result. Init or
 * Start builds the wrapper and engine and records the calling thread as owner. The Stop, Exit and
 * FullStop variants hand shutdown work to a TaskThread and release the global instance. While a
 * VideoCallFragment is attached, call-control commands become JavaScript calls on that fragment
 * instead of, or in addition to, the native path. The state shared across calls is the static
 * instance pointer plus static flags and settings on SipEngine.
 */
package com.lanmelio.jvoip;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lanmelio.mizudroid.sipstack.GUtility;
import com.lanmelio.mizudroid.sipstack.PermissionGrantedCallback;
import com.lanmelio.mizudroid.sipstack.PermissionRequester;
import com.lanmelio.mizudroid.sipstack.PhoneApi;
import com.lanmelio.mizudroid.sipstack.SipEngine;
import com.lanmelio.mizudroid.sipstack.TaskThread;
import com.lanmelio.mizudroid.sipstack.VideoCallFragment;

import java.io.InputStream;

import org.json.JSONObject;


/**
 * Instances are normally reached through GetObj, but constructing one directly also replaces the
 * static instance that GetObj and GetWebPhoneObj return.
 */
public class SipStack {

    /**
     * The wrapper object that almost every method delegates to; it stays null until Init, Start,
     * GetWebPhoneObj or a similar path creates it, and methods then return their fallback value.
     */
    public PhoneApi phone = null;
    private Context context = null;

    /**
     * Alias of phone.phone, set by Init, Start and the GetWebPhoneObj paths; Stop(boolean) sets it
     * to null, and the TaskThread shutdown paths receive it as their target.
     */
    public SipEngine common = null;

    /**
     * Process-wide instance: the constructor sets it, and the stop and exit methods clear it only
     * while it still points at the instance being stopped.
     */
    private static SipStack gsipstackinstance = null;

    /**
     * The three video fields are set together by VideoCall and cleared together by RemoveVideo and
     * OnVideoRemoved; a non-null gdvideo is what switches call commands to the JavaScript route.
     */
    VideoCallFragment gdvideo = null;
    int videofragmentResId = 0;
    FragmentActivity videofragmentactivity = null;

    /**
     * Once set, VideoCall skips the runtime permission check for the rest of this instance's life,
     * whether or not the permissions were granted.
     */
    boolean cameraccesschecked = false;
    
    /**
     * Reused by GetLogs so that repeated polling does not allocate a new builder on each call.
     */
    StringBuilder retlogs = null;
    /**
     * Created lazily by GetGUtilityObj.
     */
    private GUtility gutility = null;


    /**
     * Each new instance becomes the global one and clears fullStopRequested, so an instance built
     * after a FullStop is not blocked by the earlier request.
     */
    public SipStack()
    {
        gsipstackinstance = this;
        SipEngine.fullStopRequested = false;
    }

    /**
     * Idempotent setup that reuses any existing PhoneApi or SipEngine and builds only what is
     * missing; any Throwable is logged and reported as false instead of being thrown.
     */
    public boolean Init(Context ctx)
    {
        try {
            // The context is stored first because both constructors receive it, and GetCommonObj
            // and GetWebPhoneObj reuse it later when they create objects lazily.
            context = ctx;
            if (phone==null) phone = new PhoneApi(context,this);
            if (phone.phone==null) {
                phone.phone = new SipEngine(context,this);
                // The engine is linked back to its wrapper only when it is freshly created; an
                // existing engine keeps its link.
                phone.phone.setPhone(phone);
            }
            // Overwritten on every Init, so the owner is the thread of the most recent Init or
            // Start call.
            phone.phone.ownerThreadId = Thread.currentThread().getId();
            common = phone.phone;
            return true;
        } catch (Throwable e) {
            PutToDebugLogException(1,"SIPStack Init",e);
            return false;
        }
    }

    /**
     * Builds missing objects the same way as Init but with the context stored by Init, which is
     * null if Init never ran, and then starts the engine with start2(false).
     */
    public boolean Start()
    {
        try {
            if (phone==null) phone = new PhoneApi(context,this);
            if (phone.phone==null) {
                phone.phone = new SipEngine(context,this);
                phone.phone.setPhone(phone);
            }
            phone.phone.ownerThreadId = Thread.currentThread().getId();
            common = phone.phone;
            // ReStart calls the same method with true; the boolean is the only difference between
            // a first start and a restart on this layer.
            phone.start2(false);
            return true;
        } catch (Throwable e) {
            PutToDebugLogException(1,"SIPStack Start",e);
            return false;
        }
    }

    /**
     * Returns false before Init or Start has created the wrapper; otherwise the result comes from
     * phone.startStack().
     */
    public boolean StartStack()
    {
        if (phone==null) return false;
        return phone.startStack();
    }


    /**
     * Prefers the engine inside phone and creates one there if needed. The common field is used
     * only when phone is null, and an engine created on that path gets setPhone(null) because
     * phone is null at that point.
     */
    public SipEngine GetCommonObj() {
        if (this.phone!=null) {
            if (this.phone.phone!=null) return this.phone.phone;
            // This branch stores the new engine on phone.phone but leaves common unchanged.
            phone.phone = new SipEngine(context,this);
            phone.phone.ownerThreadId = Thread.currentThread().getId();
            phone.phone.setPhone(phone);
            return phone.phone;
        }
        if (this.common!=null) return this.common;
        this.common = new SipEngine(context,this);
        this.common.ownerThreadId = Thread.currentThread().getId();
        this.common.setPhone(phone);
        return this.common;
    }

    /**
     * Lazy accessor: it returns the current instance or constructs one, and the constructor
     * registers it as the global instance.
     */
    static public SipStack GetObj() {
        if (gsipstackinstance!=null) return gsipstackinstance;
        gsipstackinstance = new SipStack();
        return gsipstackinstance;
    }

    /**
     * Returns null when no SipStack exists or when construction throws. A wrapper and engine
     * created here receive null as their owner instead of the stack and use the context stored by
     * Init.
     */
    static public PhoneApi GetWebPhoneObj() {
        try {
            if (gsipstackinstance==null) return null;
            if (gsipstackinstance.phone!=null) return gsipstackinstance.phone;
            gsipstackinstance.phone = new PhoneApi(gsipstackinstance.context,null);
            if (gsipstackinstance.phone.phone==null) {
                gsipstackinstance.phone.phone = new SipEngine(gsipstackinstance.context,null);
                gsipstackinstance.phone.phone.setPhone(gsipstackinstance.phone);
            }
            gsipstackinstance.phone.phone.ownerThreadId = Thread.currentThread().getId();
            gsipstackinstance.common = gsipstackinstance.phone.phone;
            return gsipstackinstance.phone;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Same as the no-argument variant, but a non-null ctx replaces the stored context for the
     * objects created here; ctx is ignored when a wrapper already exists.
     */
    static public PhoneApi GetWebPhoneObj(Context ctx) {
        try {
            if (gsipstackinstance==null) return null;
            if (gsipstackinstance.phone!=null) return gsipstackinstance.phone;
            if (ctx==null) ctx = gsipstackinstance.context;
            gsipstackinstance.phone = new PhoneApi(ctx,null);
            if (gsipstackinstance.phone.phone==null) {
                gsipstackinstance.phone.phone = new SipEngine(ctx,null);
                gsipstackinstance.phone.phone.setPhone(gsipstackinstance.phone);
            }
            gsipstackinstance.phone.phone.ownerThreadId = Thread.currentThread().getId();
            gsipstackinstance.common = gsipstackinstance.phone.phone;
            return gsipstackinstance.phone;
        } catch (Throwable e) {
            return null;
        }
    }

     /**
      * The video fragment is removed first so that no stale JavaScript view keeps receiving
      * commands after the native engine restarts.
      */
     public boolean ReStart() {
        RemoveVideo();

        if (phone==null) return false;
        return phone.start2(true);
    }

    /**
     * The static flag is raised before the TaskThread with code 11 is created; only the SipStack
     * constructor lowers it again. Any Throwable is swallowed.
     */
    public void FullStop()
    {
        try {
            SipEngine.fullStopRequested = true;
            // The TaskThread object is not kept, and this method does not wait on it.
            new TaskThread(common, 11);
            // The global pointer is cleared only if it still refers to this instance, so a newer
            // SipStack created in the meantime stays registered.
            if (gsipstackinstance == this) gsipstackinstance = null;
        } catch (Throwable e1) { }
    }


    /**
     * Shutdown through a TaskThread with code 10, which also receives this instance; FullStop uses
     * code 11 and does not pass the stack.
     */
    public void Stop()
    {
        try {
            new TaskThread(common, 10, this);
            if (gsipstackinstance == this) gsipstackinstance = null;
        } catch (Throwable e1) { }
    }


    /**
     * Shuts down directly on the calling thread instead of through a TaskThread: quick selects
     * apiStop(2), otherwise apiStop(0). Afterwards common is null but phone is kept.
     */
    public void Stop(boolean quick)
    {
        try {
            RemoveVideo();

            // With no wrapper, the video is still removed but the global pointer is left
            // unchanged.
            if (phone==null) return;
            if (!quick)
                phone.apiStop(0);
            else
              phone.apiStop(2);
            common = null;

            if (gsipstackinstance==this) gsipstackinstance = null;
        } catch (Throwable e1) { }
    }

    /**
     * Same pattern as Stop() with TaskThread code 12; ExitEx below uses code 13.
     */
    public void Exit()
    {
        try
        {
            new TaskThread(common,12, this);
            if (gsipstackinstance==this) gsipstackinstance = null;
        } catch (Throwable e1) { }
    }

    public void ExitEx()
    {
        try
        {
            new TaskThread(common,13, this);
            if (gsipstackinstance==this) gsipstackinstance = null;
        }  catch (Throwable e1) { }
    }


    /**
     * Blocks in waitUntilStopped until the wrapper reports it has stopped, and returns immediately
     * when no wrapper exists.
     */
    public void WaitFor()
    {
        try {
            if (phone==null) return;
            phone.waitUntilStopped();
        } catch (Throwable e)
        {
            PutToDebugLogException(2, "SIPStack WaitFor",e);
        }
    }


    public void SaveSettings()
    {
        try {
            if (phone==null) return;
            phone.saveSettings2();
        } catch (Throwable e1)
        {
            PutToDebugLogException(2, "SIPStack SaveSettings",e1);
        }
    }


    /**
     * Does nothing unless both the wrapper and the engine exist; the two flags are passed on
     * unchanged.
     */
    public void ClearSettings() {
        if (phone==null) return;
        if (phone.phone==null) return;
        phone.phone.clearSettings(true,false);
    }



    /**
     * Returns "Unknown" before initialisation; otherwise the value comes from the wrapper's
     * no-argument getStatus().
     */
    public String GetVersion()
    {
        if (phone==null) return "Unknown";
        return phone.getStatus();
    }


    /**
     * The fallback text "Not Initialized" lets callers display a status before Init without
     * checking for null.
     */
    public String GetStatus(int arg)
    {
        if (phone==null) return "Not Initialized";
        return phone.getStatus(arg);
    }


    /**
     * Returns 0 before initialisation.
     */
    public int GetStatusId(int arg)
    {
        if (phone==null) return 0;
        return phone.getStatusId(arg);
    }


    public String GetStatus(int one,int two)
    {
        if (phone==null) return "Not Initialized";
        return phone.getStatusX(one, two);
    }


    public boolean VoiceRecord(int recordreqid,int line,String filepath)
    {
        if (phone==null) return false;
        return phone.voiceRecord(recordreqid, line, filepath);
    }



    public boolean SetCredentialsMD5(String username,String passwordhash3,String authusername,String authdomain)
    {
        if (phone==null) return false;
        return phone.setCredentialsMD5(username, passwordhash3,authusername,authdomain);
    }



    // stores the credentials on the phone object; they are applied later
    public boolean SetCredentials(String username,String domain,String password) {
        if (phone == null) return false;
        if (phone.phone == null) return false;
        // The log line is built only when the engine log level is 5 or more, and it carries the
        // username and domain but not the password.
        if (phone.phone.logLevel >= 5)
            phone.logWithLevel(5, "EVENT,apicall API_SetCredentials2 " + username + "," + domain);
        // When the static apiAllowed gate is false, an error is logged and none of the credential
        // fields are changed.
        if (!SipEngine.apiAllowed) {
            phone.logWithLevel(1, "ERROR,api not allowed");
            return false;
        }
        // Marks API activity; AddLog updates the same timestamp.
        phone.phone.lastApiCallTime = SipEngine.now();
        // Any extra credential data left from an earlier call is cleared so it does not combine
        // with the new username, domain and password.
        phone.credExtra = "";
        phone.credUsername = username;
        phone.credDomain = domain;
        phone.credPassword = password;
        // Raises the pending flag that the overload's leading comment refers to; this method
        // itself does not register.
        phone.credentialsPending = true;
        return true;
    }


    /**
     * This overload and the no-argument one below delegate straight to the wrapper instead of only
     * storing fields, and they need only phone to be non-null.
     */
    public boolean SetCredentials(String domain, String proxy, String username, String authusername, String password) {
        if (phone == null) return false;
        return phone.setCredentials(domain, proxy, username, authusername, password);
    }


    public boolean SetCredentials() {
        if (phone == null) return false;
        return phone.setCredentials();
    }


    public boolean RegisterEx(String credentialname)
    {
        if (phone==null) return false;
    	return phone.registerEx(credentialname);
    }
   
    
    /**
     * With a video fragment attached, "register" is also sent to the JavaScript side, but its
     * result is ignored and the native deferred registration still runs; this overload passes
     * empty strings in its last two string slots.
     */
    public boolean Register(String authusername,String password,String domain,boolean blocking)
    {
        if (this.gdvideo!=null)
            VideoAPI("register");

        if (phone==null) return false;
        return phone.registerAccountDeferred(authusername,password,domain,"","",blocking);
    }

    
    /**
     * Same video handling as above; all five strings go to registerAccountDeferred in the order
     * shown.
     */
    public boolean Register(String proxy,String username,String authusername,String password,String domain,boolean blocking)
    {
        if (this.gdvideo!=null)
            VideoAPI("register");

        if (phone==null) return false;
        return phone.registerAccountDeferred(proxy,username,authusername,password,domain,blocking);
    }

    public boolean Register()
    {
        if (this.gdvideo!=null)
            VideoAPI("register");

        if (phone==null) return false;
    	return phone.register();
    }
    

	public boolean Unregister()
    {
        try {
            if (this.gdvideo!=null)
                return VideoAPI("unregister");

            if (phone==null) return false;
            return phone.unregister(0);
        } catch (Throwable e1)
        {
            PutToDebugLogException(2, "SIPStack Unregister",e1);
            return false;
        }
    }

    public void CheckConnection()
    {
        try {
            if (phone==null) return;
            phone.checkConnection();
        } catch (Throwable e1)
        {
            PutToDebugLogException(2, "SIPStack API_CheckConnection",e1);
        }
    }

	/**
	 * Same as Unregister(), except that the given line reaches the native call; the video route
	 * sends the same argument-less command for every line.
	 */
	public boolean Unregister(int line)
    {
        try {
            if (this.gdvideo!=null)
                return VideoAPI("unregister");

            if (phone==null) return false;
            return phone.unregister(line);
        } catch (Throwable e1)
        {
            PutToDebugLogException(2, "SIPStack Unregister",e1);
            return false;
        }
    }


    /**
     * Returns false when no wrapper exists or keepAlive throws; the exception is logged at level
     * 2.
     */
    public boolean HTTPKeepAlive()
    {
        try {
            if (phone==null) return false;
            return phone.keepAlive();
        } catch (Throwable e1)
        {
            PutToDebugLogException(2, "SIPStack HTTPKeepAlive",e1);
            return false;
        }
    }


    /**
     * Silences ringing by clearing ringMode and setting ringStopped. A positive ringStopCount is
     * kept, and only zero or negative values become 254. The suppression window ends 6000 after
     * the current SipEngine.now() value.
     */
    public boolean StopRing(int line)
    {
        if (phone==null) return false;
        if (phone.phone==null) return false;
        phone.logWithLevel(5,"EVENT,API_StopRing");
        phone.phone.ringMode = 0;
        phone.phone.ringStopped = true;
        if (phone.phone.ringStopCount<=0) phone.phone.ringStopCount = 254;
        phone.phone.ringSuppressUntil = SipEngine.now()+6000;
        return true;
    }

    /**
     * Clears the suppression window that StopRing set, so ringing can resume at once instead of
     * waiting until ringSuppressUntil passes.
     */
    public boolean StartRing(int line)
    {
        if (phone==null) return false;
        if (phone.phone==null) return false;
        phone.phone.ringSuppressUntil = 0;
        phone.phone.ringMode = 1;
        phone.phone.ringStopped = false;
        return true;
    }


    public boolean NATKeepAlive(String calleruri)
    {
        if (phone==null) return false;
        return phone.sendNatKeepAlive(calleruri);
    }



    public boolean CapabilityRequest(String capareqid,String calleruri)
    {
        if (phone==null) return false;
        return phone.requestCapabilities(capareqid, calleruri);
    }


    /**
     * Returns an empty string both before initialisation and when the lookup throws, so callers
     * cannot tell those cases from an unknown line.
     */
    public String LineToCallID(int line)
    {
        try {
            if (phone==null) return "";
            return phone.lineToCallId(line);
        } catch (Throwable e1)
        {
            PutToDebugLogException(2, "API_LineToCallID",e1);
            return "";
        }
    }


    /**
     * Uses -1 as the not-found or failure value, for the missing wrapper and for exceptions alike.
     */
    public int CallIDToLine(String callid)
    {
        try {
            if (phone==null) return -1;
            return phone.callIdToLine(callid);
        } catch (Throwable e1)
        {
            PutToDebugLogException(2, "API_CallIDToLine",e1);
            return -1;
        }
    }



    /**
     * In video mode the line number becomes a plain numeric argument, for example SetLine(3) sends
     * setline(3), and the native line is not changed.
     */
    public boolean SetLine(int lineid)
    {
        try {
            if (this.gdvideo!=null)
                return VideoAPI("setline", SipEngine.intToString(lineid));

            if (phone==null) return false;
            return phone.setLine(lineid);
        } catch (Throwable e1)
        {
            PutToDebugLogException(2, "SIPStack SetLine",e1);
            return false;
        }
    }

    /**
     * The call id is quoted as a JSON string literal, so abc is sent as setline("abc"), which
     * keeps quotes or backslashes in ids from breaking the script.
     */
    public boolean SetLineEx(String callid)
    {
        try {
            if (this.gdvideo!=null)
                return VideoAPI("setline", JSONObject.quote(callid));

            if (phone==null) return false;
            return phone.setLineEx(callid);
        } catch (Throwable e1)
        {
            PutToDebugLogException(2, "SIPStack SetLineEx",e1);
            return false;
        }
    }


    /**
     * Returns -1 when either the wrapper or the engine is missing.
     */
    public int GetLine()
    {
        if (phone==null) return -1;
        if (phone.phone==null) return -1;
    	return phone.getLine();
    }
   

    /**
     * Exceptions from makeCall are logged and reported as false.
     */
    public boolean Call(int lineid,String uri)
    {
        try {
            if (phone==null) return false;
            return phone.makeCall(lineid, uri);
        } catch (Throwable e1)
        {
            PutToDebugLogException(2, "SIPStack Call",e1);
            return false;
        }
    }

    public boolean Call(int lineid,String uri, boolean privacy)
    {
        try {
            if (phone==null) return false;
            return phone.makeCall(lineid, uri);
        } catch (Throwable e1)
        {
            PutToDebugLogException(2, "SIPStack Call",e1);
            return false;
        }
    }

    /**
     * Media mode 1 is refused with a log entry that points to VideoCall, because video calls go
     * through the fragment path; other modes go to makeCallEx.
     */
    public boolean CallEx(int lineid,String uri,int mediamode)
    {
        if (phone==null) return false;
        if (mediamode==1) { SipEngine.getInstance().putToDebugLog(2,"ERROR, use the API VideoCall!",false); return false; }
        return phone.makeCallEx(lineid, uri, mediamode);
    }




    /**
     * Shorthand for a command with no arguments, for example "accept" becomes
     * webphone_api.accept().
     */
    private boolean VideoAPI(String name) {
        return VideoAPI( name,  "");
    }

    // forwards the command to the JavaScript webphone API of the video fragment
    private boolean VideoAPI(String name, String jsargs) {
        try {
            // builds a JavaScript call with jsargs placed between the parentheses unchanged, so
            // callers quote text with JSONObject.quote. For example, SetLine(2) sends
            // "webphone_api.setline(2)" and Hold(x,true) sends "webphone_api.hold(true)".
            if (this.gdvideo==null) return false;
            jsargs = "webphone_api." + name + "(" + jsargs + ")";
            // The result is whatever callWebphoneFunction reports; exceptions are logged through
            // the SipEngine singleton instead of this instance's engine.
            return gdvideo.callWebphoneFunction(jsargs);
        } catch (Throwable t) {
            SipEngine.getInstance().putToDebugLogException(2, "VideoAPI", t);
            return false;
        }
    }

    /**
     * A full teardown runs only when the fragment, a positive container id and the activity are
     * all set, and only that case returns true. Every path, including the exception path, ends
     * with the three video fields cleared.
     */
    public boolean RemoveVideo() {
        try {
            if (gdvideo!=null&&this.videofragmentResId>0&&this.videofragmentactivity!=null) {
                try {
                    // The fragment is told to hang up and stop before it is removed, so its call
                    // ends on the JavaScript side first.
                    VideoAPI("hangup");
                    VideoAPI("stop");
                } catch (Throwable s) {
                    SipEngine.getInstance().putToDebugLogException(2, "StopVideoInner", s);
                }
                FragmentManager fm = this.videofragmentactivity.getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                // Looks the fragment up by container id, so whatever fragment currently sits in
                // that container is the one removed.
                ft.remove(fm.findFragmentById(this.videofragmentResId));
                // Committing while allowing state loss lets removal proceed even after the
                // activity has saved its state, where a plain commit would throw.
                ft.commitAllowingStateLoss();
                gdvideo = null;
                this.videofragmentResId = 0;
                this.videofragmentactivity = null;
                return true;
            }

            // Partial video state is still cleared, so a half-set group of fields cannot keep
            // routing commands to a fragment that cannot be removed.
            gdvideo = null;
            this.videofragmentResId = 0;
            this.videofragmentactivity = null;
            return false;
        } catch (Throwable t) {
            SipEngine.getInstance().putToDebugLogException(2, "StopVideo", t);
            gdvideo = null;
            this.videofragmentResId = 0;
            this.videofragmentactivity = null;
            return false;
        }
    }

    /**
     * The fields are cleared only when the reporting fragment is the current one, so a late
     * callback from an older fragment does not detach a newer video call.
     */
    public void OnVideoRemoved(VideoCallFragment fragm) {
        if (fragm==this.gdvideo) {
            this.gdvideo = null;
            this.videofragmentResId = 0;
            this.videofragmentactivity = null;
        }
    }

    /**
     * Checks its inputs, requests permissions at most once, then adds a VideoCallFragment with the
     * destination into the given container and records it. It returns true as soon as the
     * transaction is committed, before the fragment has started its call.
     */
    @SuppressLint("NewApi")
    public boolean VideoCall(String uri,int resID,FragmentActivity activ)
    {
        try {
            if (phone==null||phone.phone==null) return false;
        
            // With no local RTC server configured, a video call to a SIP server the engine reports
            // as private is refused.
            if (SipEngine.localRtcServer.length()<=0&&phone.phone.isServerPrivate()) {
                SipEngine.getInstance().putToDebugLog(2,"ERROR, local RTC server is required if SIP server is private",false);
                return false;
            }
            // A null destination or one made only of whitespace is rejected before anything is
            // created.
            if (uri==null||uri.trim().length()<=0) {
                SipEngine.getInstance().putToDebugLog(2,"ERROR, API_VideoCall invalid destination number",false);
                return false;
            }
            if (resID<0) {
                SipEngine.getInstance().putToDebugLog(2,"ERROR, API_VideoCall invalid <FrameLayout> resource ID: "+resID,false);
                return false;
            }


            // The trimmed value is the one put into the fragment arguments.
            uri = uri.trim();

            if (!cameraccesschecked)
            {
                try {

                    // The flag is set before the check runs, so an exception or a denied request
                    // does not cause another prompt on later video calls in this instance.
                    cameraccesschecked = true;

                    // Runtime permission checks run only when the engine reports sdkVersion 23 or
                    // higher and a context exists; a missing camera or microphone permission alone
                    // triggers the request.
                    if (context!=null&&phone.phone.sdkVersion>=23 && ((context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)||(context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)))
                    {
                        SipEngine.getInstance().notifyUser("No permission for recording!",2);
                        String[] permissions = new String[]{
                                Manifest.permission.CAMERA,
                                Manifest.permission.RECORD_AUDIO,
                        };

                        // The request is not awaited: the video call continues immediately, and
                        // the granted callback only writes a log line.
                        PermissionRequester.requestPermissions(this.context, permissions, "Camera and Microphone access is required for VoIP video calls!", null,new PermissionGrantedCallback() {
                            @Override
                            public final void onPermissionGranted() {
                                    SipEngine.getInstance().putToDebugLog(5,"EVENT, camera permission granted",false);
                            }
                        });
                    }
                } catch (Throwable t) {
                    common.logException(3, "OnPermissionRequestForVidseo ", t);
                }
            }


            // The destination travels to the fragment through its arguments Bundle under the key
            // "destination".
            VideoCallFragment gdvideoX = new VideoCallFragment();
            Bundle bend = new Bundle();
            bend.putString("destination",uri);
            gdvideoX.setArguments(bend);

            FragmentManager fragmentManager = activ.getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            Fragment fragment = gdvideoX;

            fragmentTransaction.add(resID, fragment);
            // As in RemoveVideo, state loss is allowed so that adding does not throw after the
            // activity has saved its state.
            fragmentTransaction.commitAllowingStateLoss();

            // The back-reference lets the fragment reach this stack. The stack's own fields are
            // set only after the commit, so a failure while adding leaves them unchanged.
            gdvideoX.sipStack = this;
            this.videofragmentResId = resID;
            this.videofragmentactivity = activ;
            this.gdvideo = gdvideoX;

            return true;
        } catch (Throwable e) {
            SipEngine.getInstance().putToDebugLogException(2,"API_VideoCall",e);
            return false;
        }
    }

    /**
     * Video-only command. For example, display 1 at 640 by 480 sends
     * setvideodisplaysize(1,640,480).
     */
    public boolean SetVideoDisplaySize(int whichdisplay,int width,int height) {
        if (gdvideo==null) return false;
        return VideoAPI("setvideodisplaysize",  SipEngine.intToString(whichdisplay)+","+SipEngine.intToString(width)+","+SipEngine.intToString(height));
    }


    public boolean MuteVideo(int lineid,int mute,int mutetype) {
        if (gdvideo==null) return false;
        return VideoAPI("mutevideo",  SipEngine.intToString(lineid)+","+SipEngine.intToString(mute));
    }


    /**
     * Returns false on every path; when the wrapper exists it also logs that VideoCall is the
     * method to use.
     */
    public boolean AddVideo(int lineid, int callreseffect)
    {
        if (phone==null) return false;
        SipEngine.getInstance().putToDebugLog(2,"ERROR, use the API VideoCall!",false);
        return false;
    }


    /**
     * With a fragment attached, only the JavaScript "accept" is sent, whatever the mode. Otherwise
     * a mode above 1 with video enabled accepts, mode 1 only logs a warning, and everything else
     * rejects.
     */
    private void API_VideoAccept(int mode, boolean force) {
        if (phone==null) return;
        if (this.gdvideo!=null)
        {
            this.VideoAPI("accept");
            return;
        }


        try {
            if (phone.phone == null || phone.callManager == null) return;

            // When video is disabled globally, even mode 2 falls through to the reject branch.
            if (SipEngine.videoEnabled && mode > 1) {
                phone.logWithLevel(5, "EVENT,apicall API_VideoAccept accept");
                phone.phone.videoRejected = false;
                phone.phone.videoAcceptTime = SipEngine.now();
                phone.phone.videoRejectTime = 0;
                phone.phone.videoAccepted = true;

                // force raises the stored auto-accept level to at least 7 and persists it; for
                // example 5 becomes 7, while 9 stays 9 and is not saved again.
                if (force && phone.phone.videoAutoAccept < 7) {
                    phone.phone.videoAutoAccept = 7;
                    phone.phone.saveIntSetting("video_autoaccept", phone.phone.videoAutoAccept);
                }
            } else if (SipEngine.videoEnabled && mode > 0) {
                phone.logWithLevel(5, "WARNING,apicall API_VideoAccept unknown");
            } else {
                phone.logWithLevel(5, "EVENT,apicall API_VideoAccept reject");
                phone.phone.videoRejected = true;
                phone.phone.videoRejectTime = SipEngine.now();
                phone.phone.videoAcceptTime = 0;
                phone.phone.videoAccepted = false;

                // force lowers the stored level to at most 3 and persists it; for example 5
                // becomes 3, and 2 is left as it is.
                if (force && phone.phone.videoAutoAccept > 3) {
                    phone.phone.videoAutoAccept = 3;
                    phone.phone.saveIntSetting("video_autoaccept", phone.phone.videoAutoAccept);
                }
            }
        } catch (Throwable t) {
            // The exception is logged through phone.phone, because this catch is reached only
            // after phone has been found non-null.
            phone.phone.putToDebugLogException(4,"API_VideoAccept",t);
        }
    }


    private boolean API_VideoDisplayAccept() {
        if (phone==null) return false;
        return phone.isVideoDisplayAccepted();
    }

    private String API_VideoGetCodec() {
        if (phone==null) return "";
        return phone.getVideoCodec();
    }

    private String API_VideoGetCointainer() {
        if (phone==null) return "";
        return phone.getVideoContainer();
    }

    private int API_VideoGetProfile() {
        if (phone==null||phone.phone==null) return 0;
        return phone.phone.videoProfile;
    }

    /**
     * 126 is returned as the payload value when no wrapper exists.
     */
    private int API_VideoGetPayload() {
        if (phone==null) return 126;
        return phone.getVideoPayload();
    }

    /**
     * Removes the video fragment whatever line is given.
     */
    private boolean API_StopVideo(int line) {
        return this.RemoveVideo();
    }

    private String API_GetVideoRTPAddrForPlayback() {
        if (phone==null) return "";
        return phone.getVideoPlaybackUrl();
    }


    private boolean API_SendVideoRTP(byte[] buff,int size) {
        if (phone==null) return false;
        return phone.sendVideoRtp(buff,size);
    }


    /**
     * Both routes are tried: the JavaScript accept when video is attached, then the native accept.
     * The result is true if either succeeded, but false whenever phone is null, even after a
     * successful video accept.
     */
    public boolean Accept(int line)
    {
        boolean vsucc = false;
        if (this.gdvideo!=null)
            vsucc = this.VideoAPI("accept");

        if (phone==null) return false;
        boolean ret = phone.accept(line);

        if (vsucc||ret) return true;
        return false;
    }

    /**
     * Same combination as Accept, using the stricter native acceptStrict.
     */
    public boolean AcceptStrict(int line)
    {
        boolean vsucc = false;
        if (this.gdvideo!=null)
            vsucc = this.VideoAPI("accept");

        if (phone==null) return false;
        boolean ret = phone.acceptStrict(line);

        if (vsucc||ret) return true;
        return false;
    }

    /**
     * Rejects on both routes and returns true if either reports success.
     */
    public boolean Reject(int line)
    {
        boolean vsucc = false;
        if (this.gdvideo!=null)
            vsucc = this.VideoAPI("reject");

        if (phone==null) return false;
        boolean ret = phone.reject(line);

        if (vsucc||ret) return true;
        return false;
    }


    /**
     * Same as Reject, with the extra text passed only to the native rejectEx; the video route
     * sends a plain "reject".
     */
    public boolean RejectEx(int line,String cath)
    {
        boolean vsucc = false;
        if (this.gdvideo!=null)
            vsucc = this.VideoAPI("reject");

        if (phone==null) return false;
        boolean ret = phone.rejectEx(line,cath);

        if (vsucc||ret) return true;
        return false;
    }


    /**
     * With video attached, only the JavaScript hangup runs. Otherwise line -1 is passed together
     * with a fixed reason text.
     */
    public boolean Hangup()
    {
        try {
            if (this.gdvideo!=null)
                return this.VideoAPI("hangup");

            if (phone==null) return false;
            return phone.hangup(-1,"User Hung Up (exA)");
        } catch (Throwable e1)
        {
            PutToDebugLogException(2, "SIPStack Hangup",e1);
            return false;
        }
    }


    public boolean Hangup(int line) {
        try {
            if (this.gdvideo!=null)
                return this.VideoAPI("hangup");

            if (phone==null) return false;
            return phone.hangup(line,"User Hung Up (exB"+SipEngine.intToString(line)+")");
        } catch (Throwable e1)
        {
            PutToDebugLogException(2, "SIPStack Hangup",e1);
            return false;
        }
    }

    /**
     * The caller's reason reaches the native path only; the video route sends a plain "hangup".
     */
    public boolean Hangup(int line,String reason) {
        try {
            if (this.gdvideo!=null)
                return this.VideoAPI("hangup");

            if (phone==null) return false;
            return phone.hangup(line,reason);
        } catch (Throwable e1)
        {
            PutToDebugLogException(2, "SIPStack Hangup",e1);
            return false;
        }
    }


    /**
     * The address is JSON-quoted for the JavaScript call, and the line is used only on the native
     * path.
     */
    public boolean Transfer(int line,String address)
    {
        if (this.gdvideo!=null)
            return this.VideoAPI("transfer",JSONObject.quote(address));

        if (phone==null) return false;
    	return phone.transfer(line,address);
    }


    /**
     * The video route sends the quoted URI followed by true. The native path calls
     * createConference with the URI alone and does not pass lineid.
     */
    public boolean Conf(int lineid, String api_calluri) {
        if (this.gdvideo!=null)
            return this.VideoAPI("conference",JSONObject.quote(api_calluri)+",true");

        if (phone==null) return false;
        return phone.createConference(api_calluri);
    }


    /**
     * The video route sends the quoted URI followed by the boolToString form of inviteA; the
     * native route also passes idA.
     */
    public boolean ConfEx(int idA, String calluri, boolean inviteA) {
        if (this.gdvideo!=null)
            return this.VideoAPI("conference", JSONObject.quote(calluri)+","+SipEngine.boolToString(inviteA));

        if (phone==null) return false;
        return phone.conference(idA, calluri, inviteA);
    }


    /**
     * Video mode sends the mute flag and stream number, for example stream 0 sends
     * mute(<boolToString of mute>,0); otherwise setMuteEx applies them to the given line.
     */
    public boolean Mute(int lineid, boolean mute, int stream)
    {
        if (this.gdvideo!=null)
            return this.VideoAPI("mute",SipEngine.boolToString(mute)+","+SipEngine.intToString(stream));

        if (phone==null) return false;
        return phone.setMuteEx(lineid, mute, stream);
    }


    /**
     * Same behaviour as Mute.
     */
    public boolean MuteEx(int lineid, boolean mute, int stream)
    {
        if (this.gdvideo!=null)
            return this.VideoAPI("mute",SipEngine.boolToString(mute)+","+SipEngine.intToString(stream));

        if (phone==null) return false;
        return phone.setMuteEx(lineid, mute, stream);
    }



    /**
     * In video mode the result is 1 when the JavaScript call reports success and 0 otherwise;
     * natively it returns isMuted for the line, or -1 with no wrapper.
     */
    public int IsMuted(int lineid)
    {
        if (this.gdvideo!=null) {
            if (this.VideoAPI("ismuted")) return 1;
            return 0;
        }
        
        if (phone==null) return -1;
        return phone.isMuted(lineid, false);
    }


    /**
     * Same pattern as IsMuted; the native result is getOnHoldCount for the line.
     */
    public int IsOnHold(int lineid)
    {
        if (this.gdvideo!=null) {
            if (this.VideoAPI("isonhold")) return 1;
            return 0;
        }
        
        if (phone==null) return -1;
    	return phone.getOnHoldCount(lineid, false);
    }


    public boolean Ignore(int lineid)
    {
        if (this.gdvideo!=null)
            return this.VideoAPI("ignore");

        if (phone==null) return false;
    	return phone.ignore(lineid);
    }



    public boolean Forward(int lineid,String calluri)
    {
        if (this.gdvideo!=null)
            return this.VideoAPI("forward",JSONObject.quote(calluri));

        if (phone==null) return false;
    	return phone.forward(lineid, calluri);
    }


    /**
     * The video route sends only the hold flag and not the line.
     */
    public boolean Hold(int lineid, boolean hold)
    {
        if (this.gdvideo!=null)
            return this.VideoAPI("hold",SipEngine.boolToString(hold));

        if (phone==null) return false;
    	return phone.setHold(lineid, hold);
    }


    /**
     * No video route here: the native toggle runs even while a fragment is attached.
     */
    public boolean HoldChange(int line) {
        if (phone==null) return false;
        return phone.toggleHold(line);
    }


    /**
     * DTMF digits are JSON-quoted, for example 12# becomes dtmf("12#").
     */
    public boolean Dtmf(int lineid, String dtmfcode)
    {
        if (this.gdvideo!=null)
            return this.VideoAPI("dtmf",JSONObject.quote(dtmfcode));

        if (phone==null) return false;
    	return phone.sendDtmf(lineid, dtmfcode);
    }


    /**
     * Before sending, lastSmsTime is reset to 0 and messaging mode 2 is moved to 4; SendSMS
     * instead stamps the time and moves mode 3 to 4, and both then use sendChat.
     */
    public boolean SendChat(int qid,String calleruri,String message) {
            if (phone==null) return false;
            if (phone.phone!=null) phone.phone.lastSmsTime = 0;
            if (SipEngine.messagingMode==2) SipEngine.messagingMode = 4;
        return phone.sendChat(qid,calleruri,message);
    }


    /**
     * Same side effects as the three-argument SendChat, but routed to sendChatMessage with the
     * conversation domain.
     */
    public boolean SendChat(int qid,String calleruri,String message,String conversationdomain) {
        if (phone==null) return false;
        if (phone.phone!=null) phone.phone.lastSmsTime = 0;
        if (SipEngine.messagingMode==2) SipEngine.messagingMode = 4;
        return  phone.sendChatMessage( qid, calleruri, message, conversationdomain);
    }



    /**
     * Stamping lastSmsTime with the current time is the only thing on this layer that separates
     * this call from SendChat, besides the mode change.
     */
    public boolean SendSMS(int qid,String calleruri,String message) {

            if (phone==null) return false;
            if (phone.phone!=null) phone.phone.lastSmsTime = SipEngine.now();
            if (SipEngine.messagingMode==3) SipEngine.messagingMode = 4;
            return  phone.sendChat( qid,  calleruri,  message);
    }


    public boolean SendChatIsComposing(int qid,String calleruri) {
            if (phone == null) return false;
            return phone.sendChatComposing(qid,calleruri);
    }


    /**
     * Input volume has no video route and always goes to the native wrapper.
     */
    public boolean SetVolumeIn(int volume) {
        if (phone==null) return false;
        return phone.setVolumeIn(volume);
    }


    /**
     * In video mode output volume becomes setvolume with a leading 1, for example 80 sends
     * setvolume(1,80).
     */
    public boolean SetVolumeOut(int volume) {
        if (this.gdvideo!=null)
            return this.VideoAPI("setvolume","1,"+SipEngine.intToString(volume));

        if (phone==null) return false;
        return phone.setVolumeOut(volume);
    }


    /**
     * Only lin 1 is routed to the fragment while video is attached; other values go to the native
     * setVolume even during a video call.
     */
    public boolean SetVolume(int lin,int volume) {

        if (this.gdvideo!=null&&lin==1)
            return this.VideoAPI("setvolume","1,"+SipEngine.intToString(volume));

        if (phone==null) return false;
        return phone.setVolume(lin,volume);
    }


    /**
     * -1 signals that no wrapper exists.
     */
    public int GetVolume(int lin) {
        if (phone==null) return -1;
        return phone.getVolume(lin);
    }

    public boolean SetLogLevel(int loglevel) {
        if (phone==null) return false;
        // The level is assigned first and the engine is notified afterwards, so onLogLevelChanged
        // sees the new value.
        phone.phone.logLevel = loglevel;
        phone.phone.onLogLevelChanged();
        return true;
    }

    /**
     * The call-state queries below return false or 0 when the wrapper or its callManager is
     * missing, and also when the query throws.
     */
    public boolean HasCallInProgress() {
        try {
            if (phone == null || phone.callManager == null) return false;
            return phone.callManager.hasCallInProgress();
        } catch (Throwable e1)
        {
            PutToDebugLogException(2, "SIPStack HasCallInProgress",e1);
            return false;
        }
    }


    public boolean HasCallInSpeaking() {
        try {
            if (phone == null || phone.callManager == null) return false;
            return phone.callManager.hasCallInSpeaking();
        } catch (Throwable e1)
        {
            PutToDebugLogException(2, "SIPStack HasCallInSpeaking",e1);
            return false;
        }
    }


    public int IsInCall() {
        try {
            if (phone == null || phone.callManager == null) return 0;
            return phone.callManager.isInCall();
        } catch (Throwable e1)
        {
            PutToDebugLogException(2, "SIPStack IsInCall",e1);
            return 0;
        }
    }


    public boolean IsSpeaking() {
        if (phone==null||phone.phone==null) return false;
        return phone.isSpeaking();
    }


    public int GetCurrentConnectedCallCount() {
        try {
            if (phone == null || phone.callManager == null) return 0;
            return phone.callManager.getConnectedCallCount();
        } catch (Throwable e1)
        {
            PutToDebugLogException(2, "SIPStack GetCurrentConnectedCallCount",e1);
            return 0;
        }
    }


    /**
     * The engine is called with 10 as its second argument alongside the idle flag.
     */
    public boolean SetIdle(boolean isidle) {
        try {
            if (phone==null||phone.phone==null) return false;
            return phone.phone.setIdle(isidle,10);
        } catch (Throwable e1)
        {
            PutToDebugLogException(2, "SIPStack SetIdle",e1);
            return false;
        }
    }


    public boolean IsIdle() {
        try {
            if (phone==null||phone.phone==null) return false;
            return phone.phone.isIdle();
        } catch (Throwable e1)
        {
            PutToDebugLogException(2, "SIPStack IsIdle",e1);
            return false;
        }
    }


    /**
     * Unlike most queries here, an exception reports true, that is online, instead of false.
     */
    public boolean IsOnline() {
        try {
            if (phone == null || phone.phone== null) return false;
            return phone.isConnected();
        } catch (Throwable e1)
        {
            PutToDebugLogException(2, "SIPStack IsOnline",e1);
            return true;
        }
    }


    /**
     * Both a missing wrapper and an exception yield true; otherwise the result is
     * canSendRequests().
     */
    public boolean NeedRatingRequest() {
        try {
            if (phone == null) return true;
            return phone.canSendRequests();
        } catch (Throwable e1)
        {
            PutToDebugLogException(2, "SIPStack NeedRatingRequest",e1);
            return true;
        }
    }


    public String GetRegFailReason(boolean bisregfail) {
        if (phone==null||phone.phone==null) return "";
        return phone.getStatusText(bisregfail);
    }


    public boolean PeerIsMizu(int lineid) {
        if (phone==null) return false;
        return phone.isPeerMizu(lineid);
    }


    public boolean ServerIsMizu() {
        if (phone==null||phone.phone==null) return false;
        return phone.phone.isServerMizu();
    }


    public String GetDiscReasonText(String reason) {
        if (phone==null||phone.phone==null) return "";
        return phone.getDiscReasonText(reason);
    }

    /**
     * The value returned is the wrapper's getMaxHoldCalls(), with 0 when there is no wrapper or
     * the call throws.
     */
    public int ShouldReset() {
        try {
            if (phone==null) return 0;
            return phone.getMaxHoldCalls();
        } catch (Throwable e1)
        {
            PutToDebugLogException(2, "SIPStack ShouldReset",e1);
            return 0;
        }
    }



    /**
     * A missing wrapper yields true but an exception yields false, so the two fallbacks differ.
     */
    public boolean ShouldResetBeforeCall() {
        try {
            if (phone==null) return true;
            return phone.shouldResetBeforeCall();
        } catch (Throwable e1)
        {
            PutToDebugLogException(2, "SIPStack ShouldResetBeforeCall",e1);
            return false;
        }
    }


    /**
     * A bluetoothMode of 8 or more counts as enabled, for example 8 and 10 give true and 4 gives
     * false; IsBluetooth uses the same test.
     */
    public boolean CanBluetooth() {
        if (phone==null||phone.phone==null) return false;
        return (phone.phone.bluetoothMode>=8?true:false);
    }


    public boolean IsBluetooth() {
        if (phone==null||phone.phone==null) return false;
        return (phone.phone.bluetoothMode>=8?true:false);
    }


    /**
     * This overload passes an empty string as the last argument of initPlaySound.
     */
    public boolean PlaySound(int idA,String file,boolean loop,boolean add,int vol) {
        if (phone==null) return false;
        return phone.initPlaySound(idA,file,loop,add,vol, "");
    }


    public boolean StreamSoundStream(int idA,int len,InputStream is) {
        if (phone==null||phone.phone==null) return false;
        return phone.playSoundStream(idA,len,is);
    }


    public boolean StreamSoundBuff(int idA,int buffct,byte[] buff,int len) {
        if (phone==null||phone.phone==null) return false;
        return phone.playSoundBuffer(idA,buffct,buff,len);
    }


    public boolean PlaySound(int idA,int lineid,int command) {
        if (phone==null) return false;
        return phone.playSound(idA,lineid, command);
    }


    /**
     * Defaults removeafterplay to true.
     */
    public boolean PlayFile(String file) {
        if (phone==null) return false;
        return phone.playFile(file, true);
    }


    public boolean PlayFile(String file,boolean removeafterplay) {
        if (phone==null) return false;
    	return phone.playFile(file,removeafterplay);
    }


    public void SetBluetooth(boolean optionalbluetoothsetting) {
        try {
            if (phone == null || phone.phone == null) return;
            phone.phone.putToDebugLog(5, "EVENT,apicall SetBluetooth " + (optionalbluetoothsetting ? "true" : "false"),false);
            // Enabling sets mode 8 unless the mode is already 10, which is kept.
            if (optionalbluetoothsetting)
            {
                if (phone.phone.bluetoothMode != 10)
                    phone.phone.bluetoothMode = 8;
            } else {
                // Disabling lowers any mode of 8 or more to 4 and leaves lower modes alone, for
                // example 10 becomes 4 and 2 stays 2.
                if (phone.phone.bluetoothMode >= 8)
                    phone.phone.bluetoothMode = 4;
            }
        } catch (Throwable e1)
        {
            PutToDebugLogException(2, "SIPStack SetBluetooth",e1);
        }
    }


    public boolean IsLoudspeaker() {
        if (phone==null||phone.phone==null) return false;
        // Speaker mode 2 means loudspeaker, and SetSpeakerMode writes only 1 or 2, so a mode above
        // 1 reads as on.
        return (phone.phone.speakerMode>1?true:false);
    }


    public boolean SetSpeakerMode(boolean optionalspeakersetting) {
        try {
            if (phone == null || phone.phone == null) return false;
            phone.phone.putToDebugLog(5, "EVENT,apicall SetSpeakerMode " + (optionalspeakersetting ? "true" : "false"),false);
            if (optionalspeakersetting)
                phone.phone.speakerMode = 2;
            else
                phone.phone.speakerMode = 1;
            return true;
        } catch (Throwable e1)
        {
            PutToDebugLogException(2, "SIPStack SetSpeakerMode",e1);
            return false;
        }
    }


    public String GetIncomingDisplay(int line) {
        try {
            if (phone==null) return "";
            return phone.getIncomingDisplay(line);
        } catch (Throwable e1)
        {
            PutToDebugLogException(2, "SIPStack GetIncomingDisplay",e1);
            return "";
        }
    }


    // returns the collected log lines and clears the buffer
    public String GetLogs() {
        try {
            if (phone==null||phone.phone==null) return "";
            // No text is returned while API log collection is off or the list is null or empty.
            if (phone.phone.apiLogMode<=0) return "";
            if (phone.phone.apiLogs==null) return "";
            if (phone.phone.apiLogs.size()<=0) return "";


            if (retlogs==null) retlogs = new StringBuilder();
            // Clearing the reused builder keeps text from the previous poll out of this result.
            retlogs.setLength(0);

            // Reading and clearing happen under the list's own lock, so lines added by code that
            // locks the same list are neither lost nor returned twice; for example ["a","b"]
            // yields "a\nb\n".
            synchronized(phone.phone.apiLogs) {
                for (int i = 0; i < phone.phone.apiLogs.size(); i++)
                {
                    retlogs.append(phone.phone.apiLogs.get(i));
                    retlogs.append('\n');
                }
                phone.phone.apiLogs.clear();
            }

            return retlogs.toString();
        } catch (Throwable e1)
        {
            PutToDebugLogException(2, "SIPStack GetLogs",e1);
            return "";
        }
    }


    /**
     * Falls back to the Android log with tag AJVoIP and only the comment text when the engine is
     * missing or the engine's logger throws, so a logging failure never escapes.
     */
    private void PutToDebugLogException(int level,String comment,Throwable t) {
        try {
            if (phone==null||phone.phone==null) {
                Log.v("AJVoIP", comment);
                return;
            }
            phone.phone.putToDebugLogException(level,comment,t);
        } catch (Throwable t2) { Log.v("AJVoIP",comment); }
    }


    /**
     * Both this method and Poll return phone.poll(); GetNotificationsSync uses pollSync instead.
     */
    public String GetNotifications() {
        if (phone==null||phone.phone==null) return "";
        return phone.poll();
    }


    public String GetNotificationsSync() {
        if (phone==null||phone.phone==null) return "";
        return phone.pollSync();
    }


    public String Poll() {
        if (phone==null||phone.phone==null) return "";
        return phone.poll();
    }


    public String GetAddress() {
        if (phone==null||phone.phone==null) return "";
        return phone.getAddress();
    }


    public String GetLastRecFileName() {
        if (phone==null||phone.phone==null) return "";
        return phone.phone.lastRecFileName;
    }


    public boolean Test() {
        if (phone==null||phone.phone==null) return false;
        return phone.initialize();
    }


    public String TestEcho(String message) {
        // "Not started" is returned instead of an echo when the wrapper or engine is missing.
        if (phone==null||phone.phone==null) return "Not started";
        return phone.apiEcho(message);
    }


   /**
    * With video attached, the JSON text is also placed unchanged inside the JavaScript call; that
    * result is ignored, and the native setParameters result is returned.
    */
   public boolean SetParameters(String json) {
        if (this.gdvideo!=null)
            this.VideoAPI("setparameters",json);

        if (phone==null||phone.phone==null) return false;
        return phone.setParameters(json);
   }



    public boolean SetParameter(String node, String json) {
        if (phone==null) return false;
        return phone.setParameter(node, json);
    }


    /**
     * For example ("x",5) sends setparameter("x",5) to the fragment, if present, and stores "5"
     * through the native setParameter.
     */
    public boolean SetParameter(String gwid,int thresholdidA) {
        if (this.gdvideo!=null)
            this.VideoAPI("setparameter",JSONObject.quote(gwid)+","+thresholdidA);

        if (phone==null) return false;
        return phone.setParameter(gwid,SipEngine.intToString(thresholdidA));
    }



    /**
     * The boolean is converted with boolToString for both routes, and only the native result is
     * returned.
     */
    public boolean SetParameter(String accountid,boolean thresholdidA) {
        if (this.gdvideo!=null)
            this.VideoAPI("setparameter",JSONObject.quote(accountid)+","+SipEngine.boolToString(thresholdidA));

        if (phone==null) return false;
        return phone.setParameter(accountid, SipEngine.boolToString(thresholdidA));
    }


    public String GetParameter(String name) {
        if (phone==null||phone.phone==null) return "";
       return phone.phone.getParameter(name);
    }



    /**
     * Delegates to setCustomValue with the given tag.
     */
    public boolean SetSSID(String uctag) {
        if (phone==null||phone.phone==null) return false;
        return phone.setCustomValue(uctag);
    }


    /**
     * Also forwarded to the fragment when attached; the native route passes the number to
     * setEnabled, and only its result is returned.
     */
    public boolean DelSettings(int setting) {
        if (this.gdvideo!=null)
            this.VideoAPI("delsettings",SipEngine.intToString(setting));

        if (phone==null||phone.phone==null) return false;
        return phone.setEnabled(setting);
    }


    public String GetConfigHash() {
        if (phone==null||phone.phone==null) return "";
       return phone.getConfigHash();
    }


    /**
     * The value returned is getAudioMode(), with -1 when the wrapper or engine is missing.
     */
    public int IsEncrypted() {
        if (phone==null||phone.phone==null) return -1;
        return phone.getAudioMode();
    }


    /**
     * getDefaultDir is static, yet this still returns "" until both the wrapper and the engine
     * exist.
     */
    public String GetBindir() {
        if (phone==null||phone.phone==null) return "";
        return PhoneApi.getDefaultDir();
    }


    public String GetWorkdir() {
        if (phone==null||phone.phone==null) return "";
        return phone.getLocalDir();
    }


    public String GetAltWorkdir() {
        if (phone==null||phone.phone==null) return "";
        return phone.getTempDir();
    }


    public boolean RecFiles_Del() {
        if (phone==null||phone.phone==null) return false;
        return phone.deleteRecFiles();
    }


    public boolean RecFiles_Clear() {
        if (phone==null||phone.phone==null) return false;
        return phone.clearRemaining();
    }


    public boolean RecFiles_Upload(){
        if (phone==null||phone.phone==null) return false;
        return phone.uploadRemaining();
    }


    public String VAD() {
        if (phone==null||phone.phone==null) return "";
        return phone.getVadStatus(true);
    }


    /**
     * IsRegistered, Registered and IsRegisteredEx return isCallEstablished, isCallInProgress and
     * getConnectionCount respectively.
     */
    public boolean IsRegistered() {
        if (phone==null||phone.phone==null) return false;
        return phone.isCallEstablished();
    }


    public boolean Registered() {
        if (phone==null||phone.phone==null) return false;
        return phone.isCallInProgress();
    }


    public int IsRegisteredEx() {
        if (phone==null||phone.phone==null) return 0;
        return phone.getConnectionCount();
    }


    public boolean SaveFile(String filename, String content) {
        if (phone==null||phone.phone==null) return false;
        return phone.saveFile(filename,content);
    }


    public boolean SaveFileRaw(String filename,String content) {
        if (phone==null||phone.phone==null) return false;
        return phone.saveFileRaw(filename,content);
    }


    public boolean SaveFileRemote(String filename, String content) {
        if (phone==null||phone.phone==null) return false;
        return phone.saveFileRemote(filename,content);
    }


    public String LoadFile(String filename) {
        if (phone==null||phone.phone==null) return "";
        return phone.loadFile(filename);
    }


    public boolean LoadFileRemote(String filename) {
        if (phone==null||phone.phone==null) return false;
        return phone.loadFileRemote(filename);
    }


    /**
     * Returns the loaded text directly, while LoadFileRemote above returns only a boolean.
     */
    public String LoadFileRemoteSync(String filename) {
        if (phone==null||phone.phone==null) return "";
        return phone.loadFileRemoteSync(filename);
    }



    public String HTTPGet(String querystring) {
        if (phone==null||phone.phone==null) return "";
        return phone.httpGet(querystring);
    }


	public boolean HTTPPost(String url,String reqbody) {
        if (phone==null||phone.phone==null) return false;
        return phone.httpPost(url,reqbody);
	}


    /**
     * Returns the response text, while HTTPReqAsync below returns only a boolean.
     */
    public String HTTPReq(String url, String requestbody) {
        if (phone==null||phone.phone==null) return "";
        return phone.httpRequest(url,requestbody);
    }


    public boolean HTTPReqAsync(String url, String requestbody) {
        if (phone==null||phone.phone==null) return false;
        return phone.httpRequestAsync(url,requestbody);
    }


    /**
     * The result is that of the wrapper's refreshAgent().
     */
    public boolean ClearCredentials() {
        if (phone==null) return false;
        return phone.refreshAgent();
    }


    public boolean SendSIP(String message) {
        if (phone==null||phone.phone==null) return false;
        return this.phone.sendCustomSip(message);
    }


    public String GetSIPHeader(int line, String name) {
        if (phone==null||phone.phone==null) return "";
        return phone.getSipHeader(line,name);
    }


    public String GetSIPMessage(int cmdid,int lineid, int fromLen) {
        if (phone==null||phone.phone==null) return "";
        return phone.getSipMessage(cmdid,lineid,fromLen);
    }


    /**
     * The header text is placed into the JavaScript call without quoting, and only the native
     * result is returned.
     */
    public boolean SetSIPHeader(int line, String userheader) {
        if (this.gdvideo!=null)
            this.VideoAPI("setsipheader",userheader);

        if (phone==null||phone.phone==null) return false;
        return phone.setSipHeader(line,userheader);
    }


    public int GetLineStatus(int lineid) {
        if (phone==null||phone.phone==null) return -1;
        return phone.getLineStatus(lineid);
    }


    public String GetLineStatusText(int cmdEx) {
        if (phone==null||phone.phone==null) return "";
        return phone.getLineStatusText(cmdEx);
    }


    public String GetLastCallDetails() {
        if (phone==null||phone.phone==null) return "";
        return phone.getCallStatus();
    }


    public String GetProfileStatusText(String idA) {
        if (phone==null||phone.phone==null) return "";
        return phone.getPushText(idA);
    }


    public boolean IsIncomingVideo() {
        if (phone==null||phone.phone==null) return false;
        return phone.isVideoOffered();
    }


    /**
     * Reads the stored INVITE text straight from the engine field.
     */
    public String GetLastRecInvite() {
        if (phone==null||phone.phone==null) return "";
        return	phone.phone.lastReceivedInvite;
    }


    public String GetLastRecSIPMessage(String minimal) {
        if (phone==null||phone.phone==null) return "";
        return phone.getLastRecSipMessage(minimal);
    }


    /**
     * Logs at level 1 and sets userLogAdded and lastApiCallTime; the leveled overload below goes
     * through showMessage and sets neither flag.
     */
    public boolean AddLog(String line) {
        if (phone==null||phone.phone==null) return false;
        phone.logWithLevel(1,line);
        phone.phone.userLogAdded = true;
        phone.phone.lastApiCallTime = SipEngine.now();
        return true;
    }


    public boolean AddLog(int level,String line) {
        if (phone==null||phone.phone==null) return false;
        return phone.showMessage(level,line);
    }


    public boolean PushContactlist(String cuchain) {
        if (phone==null||phone.phone==null) return false;
        return phone.pushContactList(cuchain);
    }


    public String GetPresenceStatus() {
        if (phone==null||phone.phone==null) return "";
        return phone.getPresenceStatus();
    }


    public boolean SetPresenceStatus(String cmdEx) {
        if (phone==null||phone.phone==null) return false;
        return phone.setPresenceStatus(cmdEx);
    }


    public boolean CheckPresence(String calleruri) {
        if (phone==null||phone.phone==null) return false;
        return phone.checkPresence(calleruri);
    }


    public boolean CheckBLF(String cuchain) {
        if (phone==null||phone.phone==null) return false;
        return phone.checkBlf(cuchain);
    }


    public boolean Unsubscribe() {
        if (phone==null||phone.phone==null) return false;
        return phone.unsubscribe();
    }


    public boolean NewUser(String uctag) {
        if (phone==null||phone.phone==null) return false;
        return phone.newUser(uctag);
    }


    public boolean SetBlacklist(String text) {
        if (phone==null||phone.phone==null) return false;
        return phone.setBlacklist(text);
    }


    public boolean AddToBlacklist(String calleruri) {
        if (phone==null||phone.phone==null) return false;
        return phone.addToBlacklist(calleruri);
    }


    public String GetBlacklist() {
        if (phone==null||phone.phone==null) return "";
        return phone.getBlacklist();
    }



    /**
     * Returns isInContactList() and takes no number argument on this layer.
     */
    public boolean NumExists() {
        if (phone==null||phone.phone==null) return false;
        return phone.isInContactList();
    }



    public boolean SetContact(String oldname,String newname) {
        if (phone==null||phone.phone==null) return false;
        return phone.setContact(oldname, newname);
    }


    public boolean SetContactPhone(String contact,String number) {
        if (phone==null||phone.phone==null) return false;
        return phone.setContactPhone(contact, number);
    }


    public boolean SetContactSIP(String contact,String sipurl) {
        if (phone==null||phone.phone==null) return false;
        return phone.setContactSip(contact,sipurl);
    }


    public boolean SetContactName(String oldsipurl,String newname) {
        if (phone==null||phone.phone==null) return false;
        return phone.setContactName(oldsipurl, newname);
    }


    public boolean SetContactSpeedDial(String contact,String number) {
        if (phone==null||phone.phone==null) return false;
        return phone.setContactSpeedDial(contact, number);
    }


    public boolean SetContactStatus(String sipurl,String active) {
        if (phone==null||phone.phone==null) return false;
        return phone.setContactStatus(sipurl, active);
    }


    public String GetContactPhone(String sipurl) {
        if (phone==null||phone.phone==null) return "";
        return phone.getContactPhone(sipurl);
    }


    public String GetContactSIP(String tocheck) {
        if (phone==null||phone.phone==null) return "";
        return phone.getContactSip(tocheck);
    }


    public String GetContactName(String tocheck) {
        if (phone==null||phone.phone==null) return "";
        return phone.getContactName(tocheck);
    }


    public String GetContactSpeedDial(String tocheck) {
        if (phone==null||phone.phone==null) return "";
        return phone.getContactSpeedDial(tocheck);
    }


    public boolean AddContact(String sipurl) {
        if (phone==null||phone.phone==null) return false;
        return phone.addContact(sipurl);
    }


    public boolean DelContact(String sipurl) {
        if (phone==null||phone.phone==null) return false;
        return phone.deleteContact(sipurl);
    }


    public String GetContact(String contactid) {
        if (phone==null||phone.phone==null) return "";
        return phone.getContact(contactid);
    }


    public String GetContactPresence(String contactid) {
        if (phone==null||phone.phone==null) return "";
        return phone.getContactPresence(contactid);
    }


    public String GetContactPresenceStr(String contactid) {
        if (phone==null||phone.phone==null) return "";
        return phone.getContactPresenceStr(contactid);
    }


    /**
     * Stores the whole contact list through saveContacts; GetContacts below reads it back through
     * getContacts.
     */
    public boolean SetContacts(String cuchain) {
        if (phone==null||phone.phone==null) return false;
        return phone.saveContacts(cuchain);
    }


    public String GetContacts() {
        if (phone==null||phone.phone==null) return "";
        return phone.getContacts();
    }


    public boolean CheckVoicemail(int securityreq) {
        if (phone==null||phone.phone==null) return false;
        return phone.checkVoicemail(securityreq);
    }


    public boolean Record(int lineno) {
        if (phone==null||phone.phone==null) return false;
        return phone.startRecord(lineno);
    }


    public String GetMAC() {
        if (phone==null||phone.phone==null) return "";
        return phone.getMacAddress();
    }


    /**
     * Once the wrapper and engine exist, this returns PhoneApi.emptyValue() instead of querying
     * devices.
     */
    public String GetAudioDeviceList(int location) {
        if (phone==null||phone.phone==null) return "";
        return PhoneApi.emptyValue();
    }


    /**
     * Defaults the mode to 0; the three-argument overload below passes it explicitly.
     */
    public boolean SetAudioDevice(int location, String name) {
        if (phone==null||phone.phone==null) return false;
        return phone.setAudioDevice(location,name,0);
    }


    /**
     * Video-only: the device type is quoted after a leading 3, for example "front" sends
     * setdevice(3,"front").
     */
    public boolean SetVideoDevice(String type) {
        if (this.gdvideo==null) return false;
        return this.VideoAPI("setdevice","3,"+JSONObject.quote(type));
    }


    public String GetAudioDevice(int location) {
        if (phone==null||phone.phone==null) return "";
        return PhoneApi.emptyValue();
    }


    public boolean SetAudioDevice(int location, String name, int mode) {
        if (phone==null||phone.phone==null) return false;
        return phone.setAudioDevice(location,name, mode);
    }


    /**
     * Uses line -1 and 0 as defaults for the two arguments of getCallerId.
     */
    public String GetCallerID() {
        if (phone==null||phone.phone==null) return "";
        return phone.getCallerId(-1,0);
    }


    public String GetCallerID(int line) {
        if (phone==null||phone.phone==null) return "";
    	return phone.getCallerId(line,0);
    }


    public String GetCallerID(int line, int cmdid) {
        if (phone==null||phone.phone==null) return "";
    	return phone.getCallerId(line,cmdid);
    }


    public String GetLineDetails(int optionalcollectingmode) {
        if (phone==null||phone.phone==null) return "";
        return phone.getLineDetails(optionalcollectingmode);
    }


    /**
     * -1 means the wrapper or engine is missing, -3 means there is no hidden line record, and any
     * other value is the stored line.
     */
    public int HiddenLine() {

        if (phone==null||phone.phone==null) return -1;
        if (phone.phone.hiddenLineInfo==null) return -3;
    	return phone.phone.hiddenLineInfo.line;
    }


    public boolean CredentialsChanged(String server, String username) {
        if (phone==null||phone.phone==null) return false;
        // An empty argument counts as unchanged. For example, with stored user "alice", a call
        // with server "" and username "bob" returns true, and one with "" and "" returns false.
        if (server.length()>0&&!server.equals(phone.server)) return true;
        if (username.length()>0&&!username.equals(phone.username)) return true;
        return false;
    }


    public void NoUnregister()  {
        if (phone==null||phone.phone==null) return;
        // Sets noUnregisterUntil to 7000 past the current SipEngine.now() value.
        if (phone.phone!=null) phone.phone.noUnregisterUntil = SipEngine.now()+7000;
    }


    public String GetDeviceID() {
        if (phone==null||phone.phone==null) return "";
        return phone.phone.getDeviceId();
    }


    /**
     * Reduces the engine push state to four values: 0 stays 0, 23 becomes 3, 12 or 13 become 2,
     * and anything else becomes 1. For example 12 gives 2 and 5 gives 1, and 1 is also the result
     * with no engine or on an exception.
     */
    public int GetPushNotifications() {
        try {
            if (phone==null||phone.phone==null) return 1;
            int ret = phone.phone.getPushState(true);
            if (phone.phone.logLevel>=5) phone.phone.putToDebugLogDetail("apireq2 "+SipEngine.pushStateName(ret));
            if (ret==0) return 0;
            if (ret==23) return 3;
            if (ret!=12&&ret!=13) return 1;
            return 2;
        } catch (Throwable e)
        {
            PutToDebugLogException(2, "SIPStack API_GetPushNotifications",e);
            return 1;
        }
    }



    /**
     * Returns the unreduced engine state, with -1 for a missing engine or an exception; the flag
     * is passed to getPushState and also appears in the detail log.
     */
    public int GetPushNotificationsEx(boolean optionalstreamtruefalse)  {
        try {
            if (phone==null||phone.phone==null) return -1;
            int ret = phone.phone.getPushState(optionalstreamtruefalse);
            if (phone.phone.logLevel>=5) phone.phone.putToDebugLogDetail("apireq1 "+SipEngine.boolToString(optionalstreamtruefalse)+" "+SipEngine.pushStateName(ret));
            return ret;
        } catch (Throwable e)
        {
            PutToDebugLogException(2, "SIPStack API_GetPushNotificationsEx",e);
            return -1;
        }
    }


    /**
     * Normalises the arguments, may upgrade state 1 to 3, stores changed gateway, client id and
     * package settings, sets the engine push state, and may trigger an immediate registration. It
     * returns false when the push connection cannot be set up.
     */
    public boolean SetPushNotifications(int state, String clientid, String packagename, String gateway) {
        try {

            if (phone==null||phone.phone==null) return false;
            if (phone.phone.logLevel>=5)
                phone.phone.putToDebugLog(5, "EVENT,apicall SetPushNotifications " + SipEngine.intToString(state) + " / " + clientid + " / " + packagename + " / " + gateway, false);


            // Both the old static state and the engine's connection state are captured before any
            // change, so the from-to note and the runtime-init test can compare against them.
            int prevvalue = SipEngine.pushState;
            int previousengine = phone.phone.getPushConnectionState();

            // out of range values keep the current state
            state = (state>=0&&state<=3?state:prevvalue);
            // After the clamp above, this can be true only when the previous state itself lies
            // outside -1 to 3; for example, a request of 7 with a current state of 2 becomes 2 and
            // passes.
            if (state<-1||state>3) {
                if (phone.phone.logLevel >= 5)
                    phone.phone.putToDebugLog(5, "WARNING,invalid push state " + SipEngine.intToString(state), false);
                return false;
            }

            // pushSetByApi is set through common only after the state check has passed.
            common.pushSetByApi = true;

            clientid = (clientid != null ? clientid : "");
            packagename = (packagename != null ? packagename : "");
            gateway = (gateway != null ? gateway : "");
            // Tokens of 1 to 3 characters are discarded as invalid, for example "ab" becomes "",
            // while an empty token stays empty without a warning.
            if (clientid.length()>0&&clientid.length()<4) {
                if (phone.phone.logLevel >= 5)
                    phone.phone.putToDebugLog(5, "WARNING,invalid clientid / token: "+clientid, false);
                clientid = "";
            }
            // Package names of 1 or 2 characters are discarded the same way.
            if (packagename.length()>0&&packagename.length()<3) {
                if (phone.phone.logLevel >= 5)
                    phone.phone.putToDebugLog(5, "WARNING,invalid packagename: "+packagename, false);
                packagename = "";
            }

            // One trailing semicolon is stripped, for example "com.x.app;" becomes "com.x.app".
            if (packagename.length()>0&&packagename.charAt(packagename.length()-1)==';') packagename = packagename.substring(0,packagename.length()-1);

            if (state == 1) {
                // State 1 becomes 3 only if a gateway is given, a client id and a package name are
                // known from the arguments or stored values, the current state is not 2, and
                // neither push status field equals 12 or 23.
                if (gateway.length()>0&&(clientid.length()>0||SipEngine.fcmClientId.length()>0)&&(packagename.length()>0||phone.phone.getPackageName(false).length()>0)&&SipEngine.pushState!=2&&phone.phone.pushRegStatus!=12&&phone.phone.pushRegStatus!=23&&phone.phone.pushRegStatusAlt!=12&&phone.phone.pushRegStatusAlt!=23) {
                    state = 3;
                }
            }

            {
                // The gateway is stored only for states 1 and 3 and only when it differs; the
                // client id and package name are stored whenever they are non-empty and changed,
                // even for state 0.
                if (gateway.length()>0 && state > 0 && state != 2) {
                    if (!gateway.equals(SipEngine.fcmGateway)) {
                        SipEngine.fcmGateway = gateway;
                        this.phone.setParameter("fcmgateway", gateway);
                    }
                }
                if (clientid.length()>0&&!clientid.equals(SipEngine.fcmClientId)) {
                    SipEngine.fcmClientId = clientid;
                    this.phone.setParameter("fcmclientid", clientid);
                }
                if (packagename.length()>0&&!packagename.equals(SipEngine.packageName)) {
                    SipEngine.packageName = packagename;
                    this.phone.setParameter("packagename", packagename);
                }
            }

            if (SipEngine.pushState != state) {
                // The note is saved before setPushState changes the static state, so it records
                // the real from-to transition.
                common.saveStringSetting("note_lastpushapiset", "from " + SipEngine.intToString(SipEngine.pushState) + " to " + SipEngine.intToString(state) + "  " + SipEngine.getDebugInfo());
            }

            this.phone.phone.setPushState(state, 5);
            if (phone.phone.logLevel>=5) phone.phone.putToDebugLog(5,"EVENT,push notification fcm state set to "+SipEngine.pushStateName(state)+" "+SipEngine.pushStateName(phone.phone.getPushState(false)),false);

            // Immediate initialisation happens only when enabling push on an engine that has
            // initialised, with a callManager present and pushRegStatus below 10.
            if (state > 0 && phone.phone.initTime != 0&&this.phone.callManager!=null&&phone.phone.pushRegStatus < 10) {
                // Gateway route: for states 1 or 3, when the connection state moved from 0 to 2,
                // the gateway is usable and push init has not started, task 34 is posted to the
                // callManager.
                if ((state == 1 || state == 3) && previousengine == 0 && phone.phone.getPushConnectionState() == 2 && phone.phone.canUseGateway() && !this.phone.callManager.pushInitStarted) {
                    if (phone.phone.logLevel >= 5)
                        phone.phone.putToDebugLogDetail("runtime init via gateway");
                    this.phone.callManager.postTask(34,null,-1, "","");
                }
                else if ((state == 1 || state == 2) && previousengine == 0 && phone.phone.getPushConnectionState() == 1) {
                    if (phone.phone.logLevel >= 5)
                        phone.phone.putToDebugLogDetail("runtime init via direct");
                    this.phone.register();
                }
            }



            // Enabling is reported as failed when the engine still has no push connection state
            // above 0 after all the steps above.
            if (state > 0 && phone.phone.getPushConnectionState() <= 0) {
                if (phone.phone.logLevel>=5) phone.phone.putToDebugLog(5,"WARNING,unable to set push",false);
                return false;
            }

            return true;
        } catch (Throwable e)
        {
            PutToDebugLogException(2, "SIPStack SetPushNotifications",e);
            return false;
        }
    }

    /**
     * Built once with the phone present at the first call, and the same object is returned on
     * every later call.
     */
    public GUtility GetGUtilityObj() {
        if (this.gutility!=null) return this.gutility;
        this.gutility = new GUtility(this.phone);
        return this.gutility;
    }

}
