/*
 * Exposes one facade object that an app uses to drive a SIP phone. It lazily builds a PhoneApi and
 * its SipCore and forwards almost every call to them. Most methods first check that `phone` (and
 * often `phone.core`) exists and otherwise return a fixed fallback such as false, "", 0 or -1.
 * While a VideoCallFragment is attached in `gdvideo`, many call-control methods instead send a
 * "webphone_api.<name>(...)" string to that fragment, and some do both. A static field holds the
 * current instance for GetObj and GetWebPhoneObj. Init is expected before Start because only Init
 * stores the Context. The Stop, Exit and FullStop variants end by dropping the static instance, so
 * the next GetObj builds a fresh stack.
 */
package com.lanmelio.jvoip;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.lanmelio.mizudroid.sipstack.GUtility;
import com.lanmelio.mizudroid.sipstack.MAsyncTask;
import com.lanmelio.mizudroid.sipstack.PermissionCallback;
import com.lanmelio.mizudroid.sipstack.PermissionRequester;
import com.lanmelio.mizudroid.sipstack.PhoneApi;
import com.lanmelio.mizudroid.sipstack.SipCore;
import com.lanmelio.mizudroid.sipstack.CallSession;
import com.lanmelio.mizudroid.sipstack.VideoCallFragment;

import java.io.InputStream;

import org.json.JSONObject;

import javax.net.ssl.SSLContext;

public class SipStack 
{
	/**
	 * Lazily created by Init, Start or GetWebPhoneObj. Nearly every method tests it for null
	 * before use, so methods called before initialisation return their fallback value instead of
	 * throwing.
	 */
	public PhoneApi phone = null;
	private Context context = null;
	/**
	 * Mirrors `phone.core` after Init, Start and GetWebPhoneObj. Stop(boolean) clears it and
	 * GetCommonObj can fill it, so the shutdown methods that pass it to MAsyncTask see whatever it
	 * holds at that moment.
	 */
	public SipCore common = null;
	/**
	 * Static handle for GetObj and GetWebPhoneObj. The constructor sets it, and the Stop, Exit and
	 * FullStop variants clear it only when it still points to the stack being stopped.
	 */
	private static SipStack gsipstackinstance = null;
	/**
	 * Non-null while a video fragment is attached. In that state many call methods route to the
	 * fragment instead of, or besides, the SIP phone.
	 */
	VideoCallFragment gdvideo = null;
	/**
	 * Container id that VideoCall gave to the fragment transaction. RemoveVideo looks the fragment
	 * up by this id and only removes it when the value is positive.
	 */
	int videofragmentResId=0;
	FragmentActivity videofragmentactivity = null;
	/**
	 * Set to true before the permission check runs, so the camera and microphone prompt is
	 * attempted at most once per SipStack object, even if the check throws or the user denies
	 * access.
	 */
	boolean cameraccesschecked = false;
	/**
	 * One builder reused across GetLogs calls to avoid allocating a new one each time. It is
	 * emptied at the start of every call.
	 */
	StringBuilder retlogs = null;

	
	/**
	 * Each new SipStack replaces the static instance, even if another one exists. Clearing
	 * SipCore.fullStop lets a stack built after FullStop run normally.
	 */
	public SipStack()
	{
		gsipstackinstance = this;
		SipCore.fullStop = false;
	}

	/**
	 * Stores the Context and makes sure a PhoneApi with an attached SipCore exists, without
	 * starting anything. Existing objects are reused, so repeated calls are harmless. It returns
	 * false only when one of these steps throws, and the exception is logged.
	 */
	public boolean Init(Context ctx)
	{
		boolean ret = true;
		try
		{
			context = ctx;
			if (phone==null)
			{
				phone = new PhoneApi(context,this);
			}	
		
			// A PhoneApi may already exist without a core, for example after a partial setup, so
			// the core is checked on its own and attached to the phone when it is created.
			if (phone.core==null)
			{	
				phone.core= new SipCore(context,this);
				phone.core.attach(phone);
			}	
			
			// Records the calling thread on the core and overwrites any earlier value, so the
			// thread of the last Init or Start call is the one stored.
			phone.core.threadId = Thread.currentThread().getId();
			common = phone.core;

			return true;
		}
		catch (Throwable e)
		{
			PutToDebugLogException(1,"SIPStack Init",e);
			ret = false;
		}		

		return ret;
	}

	/**
	 * Repeats Init's lazy creation and then calls apiStart(false). It uses the `context` field,
	 * which only Init sets, so calling Start without Init builds the objects with a null Context.
	 */
	public boolean Start()
	{
		boolean ret = true;
		try
		{
			if (phone==null)
			{
				phone = new PhoneApi(context,this);
			}	
			
			if (phone.core==null)
			{	
				phone.core= new SipCore(context,this);
				phone.core.attach(phone);
			}	
			
			phone.core.threadId = Thread.currentThread().getId();
			common = phone.core;
			
			phone.apiStart(false);
		}
		catch (Throwable e)
		{
			PutToDebugLogException(1,"SIPStack Start",e);
			ret = false;
		}		
		
		return ret;
	}
	
	@Deprecated
	public boolean StartStack()
	{
		if (phone==null)
			return false;
		
		return phone.initAndStart();
	}	
	
	/**
	 * Returns a SipCore in one of three ways. With a phone, it returns the phone's core and
	 * creates and attaches one if the phone has none; in this branch `common` is not updated.
	 * Without a phone it returns `common` if set. Otherwise it builds a new core, attaches the
	 * current `phone` field (null in this branch) and stores the core in `common`.
	 */
	public SipCore GetCommonObj()
	{
		if (phone != null)
		{
			if (phone.core != null)
				return phone.core;
			else
			{
				phone.core= new SipCore(context,this);
				phone.core.threadId = Thread.currentThread().getId();
				phone.core.attach(phone);
				return phone.core;
			}
		}
		else if (common!=null)
			return common;		
		else
		{
			common= new SipCore(context,this);
			common.threadId = Thread.currentThread().getId();
			common.attach(phone);
			return common;
		}	
	}
	
	/**
	 * Lazy access to the shared instance. The constructor already assigns the static field, so the
	 * assignment in the else branch stores the same object.
	 */
	public static SipStack GetObj()
	{	
		if (gsipstackinstance!=null)
			return gsipstackinstance;
		else
			return gsipstackinstance = new SipStack();		
	}

	/**
	 * Returns null while no SipStack exists, because it does not create one. When it does create
	 * objects, they get null instead of a SipStack as owner, unlike Init, and the stored Context.
	 * Any throwable is swallowed and reported as null.
	 */
	public static PhoneApi GetWebPhoneObj()
	{
		try
		{
			if (gsipstackinstance==null)
				return null;
			
			if (gsipstackinstance.phone != null)
				return gsipstackinstance.phone;
			gsipstackinstance.phone = new PhoneApi(gsipstackinstance.context, null);
			if (gsipstackinstance.phone.core==null)
			{
				gsipstackinstance.phone.core= new SipCore(gsipstackinstance.context, null);
				gsipstackinstance.phone.core.attach(gsipstackinstance.phone);
			}
			gsipstackinstance.phone.core.threadId = Thread.currentThread().getId();
 	 	 	gsipstackinstance.common = gsipstackinstance.phone.core;
 	 	 	return gsipstackinstance.phone;
		}
		catch (Throwable t)
		{
		}
		return null;
	}

	/**
	 * Same as the overload without a Context, except that a non-null argument is used in place of
	 * the stored Context when the objects are built. An existing phone is returned as is, and the
	 * argument is then ignored.
	 */
	public static PhoneApi GetWebPhoneObj(final Context context)
	{
		try
		{
			if (gsipstackinstance==null)
				return null;

			if (gsipstackinstance.phone != null)
				return gsipstackinstance.phone;
			Context useCtx = context != null ? context : gsipstackinstance.context;
			gsipstackinstance.phone = new PhoneApi(useCtx, null);
			if (gsipstackinstance.phone.core==null)
			{
				gsipstackinstance.phone.core= new SipCore(useCtx, null);
				gsipstackinstance.phone.core.attach(gsipstackinstance.phone);
			}
			gsipstackinstance.phone.core.threadId = Thread.currentThread().getId();
			gsipstackinstance.common = gsipstackinstance.phone.core;
			return gsipstackinstance.phone;
		}
		catch (Throwable t)
		{
		}
		return null;
	}
	
	/**
	 * The video fragment is removed first, so it is detached even when no phone exists and false
	 * is returned.
	 */
	public boolean ReStart()
	{
		RemoveVideo();
			
		if (phone==null)
			return false;
		
		return phone.restart();
	}
	
	/**
	 * Sets the static fullStop flag before queuing the shutdown, so code that reads it sees it at
	 * once. The integer passed to MAsyncTask selects the operation: 10 for Stop, 11 here, 12 for
	 * Exit and 13 for ExitEx. The stack then unregisters itself as the shared instance. Throwables
	 * are ignored.
	 */
	public void FullStop()
	{
		try
		{
			SipCore.fullStop = true;
			new MAsyncTask(common,11,this);
			if (gsipstackinstance==this)
				gsipstackinstance = null;
		}	
		catch (Throwable t) {}
	}
	
	public void Stop()
	{
		try
		{
			// The stop work is handed to MAsyncTask with `common` and this stack. Unregistering
			// the shared instance happens right away, without waiting for that task.
			new MAsyncTask(common,10,this);		
			if (gsipstackinstance==this)
				gsipstackinstance = null;
		}	
		catch (Throwable t) {}
	}	

	/**
	 * Runs the stop on the calling thread, unlike Stop(). It removes video, raises
	 * PhoneApi.apiStep to at least 1, then calls apiStop with 2 when the caller might continue and
	 * 0 otherwise. It clears `common` but keeps `phone`, so later calls on this object still reach
	 * the PhoneApi.
	 */
	public void Stop(boolean mightcontinue)
	{
		try
		{
			RemoveVideo();
				
			if (phone==null)
				return;
			
			if (PhoneApi.apiStep<=0)
				PhoneApi.apiStep=1;
			
			if (mightcontinue)
				phone.apiStop(2);
			else 
				phone.apiStop(0);
		
			common = null;
			
			if (gsipstackinstance==this)
				gsipstackinstance = null;
		}	
		catch (Throwable t) {}
	}	

	public void Exit()
	{
		try
		{
			new MAsyncTask(common,12,this);
			if (gsipstackinstance==this)
				gsipstackinstance = null;
		}	
		catch (Throwable t) {}
	}
	
	public void ExitEx()
	{
		try
		{
			new MAsyncTask(common,13,this);
			if (gsipstackinstance==this)
				gsipstackinstance = null;
		}	
		catch (Throwable t) {}
	}	
	
	 /**
	  * Waits using a fixed timeout of 3000 passed to phone.waitFor. It returns false when there is
	  * no phone or when the wait throws.
	  */
	 public boolean WaitFor()
	 {
		boolean ret = false;
		try
		{
			if (phone==null)
				return false;			
			
			ret = phone.waitFor(3000);
		}		
		catch (Throwable e)
		{
			PutToDebugLogException(2,"SIPStack WaitFor",e);
		}
		return ret;
	 }

	 public boolean WaitFor(int timeout)
	 {
		boolean ret = false;
		try
		{
			if (phone==null)
				return false;			
			
			ret = phone.waitFor(timeout);
		}		
		catch (Throwable e)
		{
			PutToDebugLogException(2,"SIPStack WaitFor",e);
		}
		return ret;
	 }
	 	 	  
	 public void MightStop()
	 {
		try
		{
			if (phone==null)
				return;			
			
			phone.apiMightStop();
		}		
		catch (Throwable e)
		{
			PutToDebugLogException(2,"SIPStack API_MightStop",e);
		}
	 }	

	 /**
	  * Saving is done by calling phone.resetStack(1). Nothing happens without a phone, and
	  * exceptions are logged at level 2.
	  */
	 public void SaveSettings()
	 {
		try
		{
			if (phone==null)
				return;
			
			phone.resetStack(1);
		}
		catch (Throwable e)
		{
			PutToDebugLogException(2,"SIPStack SaveSettings",e);
		}
	 }	 
	
	 public void ClearSettings()
	 {
		if (phone==null)
			return;
		
		if (phone.core==null)
			return;
		 
		// The two flags are passed on to SipCore.clearSettings unchanged. Both phone and core must
		// exist or the call does nothing.
		phone.core.clearSettings(true, false);
	 }
	 
	 public String GetVersion()
	 {
		if (phone==null)
			return "Unknown";
		
		return phone.getVersion();
	 }

	 /**
	  * The fallback text "Not Initialized" is returned only when no phone exists. Otherwise the
	  * text comes from PhoneApi.
	  */
	 public String GetStatus(int line)
	 {
		 if (phone==null)
			 return "Not Initialized";
		 
		 return phone.getStatus(line);
	 }

	 public int GetStatusId(int line)
	 {
		 if (phone==null)
			 return 0;
		 
		 return phone.getStatusId(line);
	 }

	 public String GetStatus(int line,int level)
	 {
		 if (phone==null)
			 return "Not Initialized";
		 
		 return phone.getStatusX(line,level);
	 }

	 /**
	  * Delegates with a channel id of -2, the same default the other VoiceRecord overload lets the
	  * caller override.
	  */
	 public boolean VoiceRecord(int line,int action,String codecs) 
	 {
		 if (phone==null)
			 return false;
		 
		 return phone.voiceRecord(line,action,codecs,-2);
	 }
	 
	 public boolean VoiceRecord(int line,int action,String codecs,int chid) 
	 {
		if (phone==null)
			return false;
		 
		return phone.voiceRecord(line,action,codecs,chid);
	}
	 	
	public boolean SetCredentialsMD5(String user,String realm,String md5,String displayid)
	{
		if (phone==null)
			return false;
		
		return phone.setCredentialsMD5(user,realm,md5,displayid);
	}	

	/**
	 * Stores the credentials for later use instead of applying them. The level 5 log names only
	 * the user and realm, never the password. The call is refused while SipCore.apiAllowed is
	 * false, and lastApiTime is updated before the fields are written.
	 */
	public boolean SetCredentials(String user,String realm,String pass)
	{
		if (phone==null)
			return false;
		
		if (phone.core==null)
			return false;
		
		if (phone.core.logLevel>=5)
			phone.log(5,"EVENT,apicall API_SetCredentials2 "+user+","+realm);
		
		if (!SipCore.apiAllowed)
		{
			phone.log(1,"ERROR,api not allowed");
			return false;
		}
		
		phone.core.lastApiTime = SipCore.currentTime();
		// The explicit address is cleared first, as PhoneApi.setCredentials does; the three values
		// are stored where setCredentials stores its first three arguments.
		phone.pendingAddress = "";
		phone.pendingServer = user;
		phone.pendingUsername = realm;
		phone.pendingPassword = pass;
		phone.credentialsPending = true;
		return true;
	}	

	public boolean SetCredentials(String user,String realm,String pass,String displayid,String line)
	{
		if (phone==null)
			return false;
		
		return phone.setCredentials(user,realm,pass,displayid,line);
	}	

	@Deprecated
	public boolean SetCredentials()
	{
		if (phone==null)
			return false;
		
		return phone.setCredentialsIntern();
	}
	
	public boolean RegisterEx(String statustext)
	{
		if (phone==null)
			return false;
		
		return phone.registerExtraAccount(statustext);
	}	

	
	/**
	 * With a video fragment attached, "register" is also sent to it, but its result is ignored and
	 * registration still goes through the phone. This overload passes empty local IP and port.
	 */
	public boolean Register(String domain,String proxy,String transport,boolean immediate)
	{
		if (gdvideo!=null)
			VideoAPI("register");
			
		if (phone==null)
			return false;

		return phone.registerWithOptions(domain,proxy,transport,"","",immediate);
	}
	
	public boolean Register(String domain,String proxy,String transport,String localip,String localport,boolean immediate)
	{
		if (gdvideo!=null)
			VideoAPI("register");
			
		if (phone==null)
			return false;

		return phone.registerWithOptions(domain,proxy,transport,localip,localport,immediate);
	}
	
	public boolean Register()
	{
		if (gdvideo!=null)
			VideoAPI("register");
			
		if (phone==null)
			return false;

		return phone.register();			
	}
		
	public boolean Unregister()
	{
		try
		{
			if (gdvideo!=null)
				return VideoAPI("unregister");
				
			if (phone==null)
				return false;

			return phone.unregister(0);
		}
		catch (Throwable e)
		{
			PutToDebugLogException(2,"SIPStack Unregister",e);
		}		
		return false;
	}
		
	public boolean Unregister(int line)
	{
		try
		{
			if (gdvideo!=null)
				return VideoAPI("unregister");
				
			if (phone==null)
				return false;

			return phone.unregister(line);
		}
		catch (Throwable e)
		{
			PutToDebugLogException(2,"SIPStack Unregister",e);
		}		
		return false;
	}
	
	public void CheckConnection()
	{
		try
		{
			if (phone==null)
				return;			
			
			phone.checkConnection();
		}		
		catch (Throwable e)
		{
			PutToDebugLogException(2,"SIPStack API_CheckConnection",e);
		}
	}	 

	@Deprecated
	public boolean HTTPKeepAlive()
	{
		try
		{
			if (phone==null)
				return false;			
			
			return phone.httpKeepAlive();
		}		
		catch (Throwable e)
		{
			PutToDebugLogException(2,"SIPStack HTTPKeepAlive",e);
		}
		return false;
	}	 

	/**
	 * Sets ring mode 0 and marks the ring as stopped. A ringVolume that is zero or negative is
	 * reset to 254, and ringUntil becomes the current SipCore time plus 6L*1000L = 6000. The line
	 * argument does not select anything here.
	 */
	public boolean StopRing(int line)
	{
		if (phone==null)
			return false;
		
		if (phone.core==null)
			return false;

		if (phone.core.logLevel>=5)
			phone.log(5,"EVENT,API_StopRing");
	
		phone.core.ringMode = 0;
		phone.core.ringStopped = true; 		

		if (phone.core.ringVolume<=0)
			phone.core.ringVolume = 254;
		phone.core.ringUntil = SipCore.currentTime()+6L*1000L;
		
		return true;
	}

	/**
	 * Reverses StopRing: ringUntil goes back to 0, ring mode becomes 1 and the stopped flag is
	 * cleared.
	 */
	public boolean StartRing(int line)
	{
		if (phone==null)
			return false;
		
		if (phone.core==null)
			return false;

		phone.core.ringUntil = 0;
		phone.core.ringMode = 1;
		phone.core.ringStopped = false; 		

		return true;
	}
	
	public boolean NATKeepAlive(String host)
	{
		if (phone==null)
			return false;
		
		return phone.sendNatKeepAlive(host);
	}	

	public boolean CapabilityRequest(String extension,String domain)
	{
		if (phone==null)
			return false;

		return phone.requestCapabilities(extension,domain);
	}	
	
	/**
	 * Returns "" both without a phone and when the lookup throws, so an empty string does not show
	 * which case occurred.
	 */
	public String LineToCallID(int line)
	{
		try
		{
			if (phone==null)
				return "";
			
			return phone.lineToCallId(line);
		}
		catch (Throwable e)
		{
			PutToDebugLogException(2,"API_LineToCallID",e);
			return "";
		}	
	}

	/**
	 * Returns -1 when there is no phone or the lookup throws; otherwise the line comes from
	 * PhoneApi.callIdToLine.
	 */
	public int CallIDToLine(String callid)
	{
		try
		{
			if (phone==null)
				return -1;
			
			return phone.callIdToLine(callid);
		}
		catch (Throwable e)
		{
			PutToDebugLogException(2,"API_CallIDToLine",e);
		}	
		return -1;
	}
		
	/**
	 * With video attached, the line is sent to the fragment as unquoted text, for example 3
	 * becomes "webphone_api.setline(3)", and the phone's line is left unchanged.
	 */
	public boolean SetLine(int line)
	{
		try
		{
			if (gdvideo!=null)
				return VideoAPI("setline",SipCore.intToString(line));

			if (phone==null)
				return false;

			return phone.setLine(line);
		}
		catch (Throwable e)
		{
			PutToDebugLogException(2,"SIPStack SetLine",e);
			return false;
		}
	}	

	/**
	 * The name is quoted with JSONObject.quote before it goes to the fragment, so "abc" becomes
	 * webphone_api.setline("abc") and quotes inside the name are escaped.
	 */
	public boolean SetLineEx(String name)
	{
		try
		{
			if (gdvideo!=null)
				return VideoAPI("setline",JSONObject.quote(name));

			if (phone==null)
				return false;

			return phone.setLineEx(name);
		}
		catch (Throwable e)
		{
			PutToDebugLogException(2,"SIPStack SetLineEx",e);
			return false;
		}
	}	

	public int GetLine() 
	{
		if ((phone==null)||(phone.core==null))
			return -1;
		else
			return phone.getLine();
	}

	/**
	 * Places a call with type -1, which is the value CallEx lets a caller set.
	 */
	public boolean Call(int line,String number)
	{
		try
		{
			if (phone==null)
				return false;
			
			return phone.placeCall(line,number,-1);
		}
		catch (Throwable e)
		{
			PutToDebugLogException(2,"SIPStack Call",e);
			return false;
		}
	}
	
	public boolean Call(int line,String number,boolean secure)
	{
		try
		{
			if (phone==null)
				return false;
			
			return phone.placeCall(line,number,-1);
		}
		catch (Throwable e)
		{
			PutToDebugLogException(2,"SIPStack Call",e);
			return false;
		}
	}

	@Deprecated	
	public boolean CallEx(int line,String number,int ctype)
	{
		if (phone==null)
			return false;
		
		if (ctype==1) 
		{
			SipCore.getInstance().logMessage(2,"ERROR, use the API VideoCall!",false);
			return false;
		}
		
		return phone.placeCall(line,number,ctype);
	}

	/**
	 * Sends the call with an empty argument list, so "hangup" becomes "webphone_api.hangup()".
	 */
	private boolean VideoAPI(String funcname)
	{
		return VideoAPI(funcname,"");
	}	
	
	/**
	 * Builds the call string "webphone_api.<funcname>(<params>)". For example, ("setline","2")
	 * gives "webphone_api.setline(2)". The params are inserted verbatim, so callers pass numbers as
	 * their text and quote text with JSONObject.quote. The method returns false when no video
	 * fragment is attached or the call throws.
	 */
	private boolean VideoAPI(String funcname,String params)
	{
		try 
		{
			if (gdvideo==null)
				return false;
			
			return gdvideo.callWebphoneFunction("webphone_api."+funcname+"("+params+")");
		}
		catch (Throwable e) 
		{
			SipCore.getInstance().logException(2,"VideoAPI",e);
		}
		return false;
	}
	 	
	/**
	 * Full removal runs only when the fragment, a positive container id and the activity are all
	 * set. It first asks the fragment to hang up and stop, then removes it by container id with
	 * commitAllowingStateLoss so the transaction does not fail after the activity has saved its
	 * state. Only that path returns true. Every other path, including a throwable, resets all
	 * three video fields and returns false, so later calls go to the SIP phone again.
	 */
	public boolean RemoveVideo()
	{
		try 
		{
			if ((gdvideo!=null)&&(videofragmentResId>0)&&(videofragmentactivity!=null))
			{	
				// Kept separate so that a failing hangup or stop call is logged and the fragment
				// is still removed.
				try
				{
					VideoAPI("hangup");
					VideoAPI("stop");
				}	
				catch(Throwable e)
				{
					SipCore.getInstance().logException(2,"StopVideoInner",e);
				}	
				videofragmentactivity.getSupportFragmentManager().beginTransaction().remove(videofragmentactivity.getSupportFragmentManager().findFragmentById(videofragmentResId)).commitAllowingStateLoss();
				gdvideo = null;
				videofragmentResId = 0;
				videofragmentactivity = null;
				return true;
			}
			else
			{
				gdvideo = null;
				videofragmentResId = 0;
				videofragmentactivity = null;
			}
		}
		catch (Throwable e) 
		{
			SipCore.getInstance().logException(2,"StopVideo",e);
			
			gdvideo = null;
			videofragmentResId = 0;
			videofragmentactivity = null;
		}
		return false;
	}	
	 
	/**
	 * Clears the video fields only when the removed fragment is the one currently tracked, so a
	 * callback from an older fragment cannot detach a newer one.
	 */
	public void OnVideoRemoved(VideoCallFragment vf)
	{
		if (vf == gdvideo)
		{
			gdvideo = null;
			videofragmentResId = 0;
			videofragmentactivity = null;
		}		
	}
	
	@SuppressLint("NewApi")
	public boolean VideoCall(String number,int framemid,FragmentActivity activity)
	{
		try 
		{
			if ((phone==null)||(phone.core==null))
				return false;
	
			if (SipCore.rtcServerAddress.length()<=0)
			{
				if (phone.core.isPrivateServer())
				{	
					SipCore.getInstance().logMessage(2,"ERROR, local RTC server is required if SIP server is private",false);
					return false;
				}	
			}	
			
			if ((number==null)||(number.trim().length()<=0))
			{
				SipCore.getInstance().logMessage(2,"ERROR, API_VideoCall invalid destination number",false);
				return false;					
			}	

			if (framemid<0)
			{
				SipCore.getInstance().logMessage(2,"ERROR, API_VideoCall invalid <FrameLayout> resource ID: "+Integer.toString(framemid),false);
				return false;					
			}			
				
			number = number.trim();
			
			if (!cameraccesschecked)
			{
				try
				{
					cameraccesschecked = true;
					// The runtime permission check applies only on API level 23 and above, read
					// from the core's sdkInt, and needs a Context from Init.
					if ((context!=null)&&(phone.core.sdkInt>=23)) //marshmallow api:23
					{	
						boolean nocameraaccess = context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED;
						boolean nomicroaccess = context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED;
						if ((nocameraaccess)||(nomicroaccess))
						{
							SipCore.getInstance().logNotice("No permission for recording!",2);
							
			                String[] perms = { Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};                
			                // The request is asynchronous: the video fragment is created below
			                // without waiting for the user's answer. The callback only logs a
			                // granted permission.
			                PermissionRequester.requestPermissions(context, perms, "Camera and Microphone access is required for VoIP video calls!", null, new PermissionCallback()
		   		            {
		   		                @Override
		   		                public void onPermissionGranted() 
		   		                {
		   		                	SipCore.getInstance().logMessage(5,"EVENT, camera permission granted",false);
		   		                }
		   		            }); 
						}	
					}
				}
				catch(Throwable e)
				{	
					common.logExceptionDetail(3, "OnPermissionRequestForVidseo ",e);
				}   			
			}				
			VideoCallFragment vcall = new VideoCallFragment();
			Bundle bundle = new Bundle();
			// The fragment reads the trimmed destination from its arguments under the key
			// "destination".
			bundle.putString("destination", number);       			               
			vcall.setArguments(bundle);
			
			// commitAllowingStateLoss lets the fragment be added even after the activity has saved
			// its state. The commit is only scheduled, so the fragment is attached later.
			activity.getSupportFragmentManager().beginTransaction().add(framemid, vcall).commitAllowingStateLoss();
			
			// The back-reference lets the fragment report its own removal through OnVideoRemoved.
			vcall.sipStack = this;
			videofragmentResId = framemid;
			videofragmentactivity = activity;
			
			// Assigned last. Once it is set, call-control methods such as Hangup, Mute and Hold
			// route to this fragment.
			gdvideo = vcall;
		  	return true;
		}
		catch (Throwable e)
		{
			SipCore.getInstance().logException(2,"API_VideoCall",e);
			return false;
		}	
	}
	
	/**
	 * Works only with a video fragment attached. The three values are converted with
	 * SipCore.intToString and joined by commas in the order width, height, rotation.
	 */
	public boolean SetVideoDisplaySize(int width,int height,int rotation) 
	{
		if (gdvideo==null)
			return false;
		
		return VideoAPI("setvideodisplaysize",SipCore.intToString(width)+","+SipCore.intToString(height)+","+SipCore.intToString(rotation));
	}	

	/**
	 * Only the action and the line reach the fragment. The method returns false when no video
	 * fragment is attached.
	 */
	public boolean MuteVideo(int action,int line,int leg) 
	{
		if (gdvideo==null)
			return false;

		return VideoAPI("mutevideo",SipCore.intToString(action)+","+SipCore.intToString(line));
	}

	@Deprecated
	public boolean AddVideo(int line,int msid,int action)
	{
		if (phone==null)
			return false;

		SipCore.getInstance().logMessage(2,"ERROR, use the API VideoCall!",false);
		return false;
	}	
	
	@Deprecated
	private void API_VideoAccept(int line,int msid,boolean cancel)
	{
		if (phone==null)
			return;
		
		if (gdvideo!=null)
			VideoAPI("accept");				
		else
			phone.acceptVideo(line,cancel);
	}

	private boolean API_VideoDisplayAccept()  
	{
		if (phone==null)
			return false;
			
		return phone.isVideoDisplayAccepted();		
	}

	private String API_VideoGetCodec()  
	{
		if (phone==null)
			return "";
			
		return phone.getVideoCodec();		
	}

	private String API_VideoGetCointainer()  
	{
		if (phone==null)
			return "";
			
		return phone.getVideoContainer();		
	}

	private int API_VideoGetQuality()  
	{
		if ((phone==null)||(phone.core==null))
			return 0;
			
		return phone.core.videoQuality;		
	}

	/**
	 * Returns 126 when no phone exists; otherwise the payload type comes from PhoneApi.
	 */
	private int API_VideoGetPayload()  
	{
		if (phone==null)
			return 126;
			
		return phone.getVideoPayload();		
	}
	 
	 /**
	  * Both arguments are ignored; the call is the same as RemoveVideo.
	  */
	 private boolean API_StopVideo(int msid,int reason)
		{
			return RemoveVideo();
		}
	 
	 private String API_GetVideoRTPAddrForPlayback()  
	 {
		if (phone==null)
			return "";
			
		return phone.getVideoRtpAddressForPlayback();		
	 }

	 private boolean API_SendVideoRTP(int channel,byte[] data,int dlen)  
	 {
		if (phone==null)
			return false;
			
		return phone.sendVideoRtp(channel,data,dlen);		
     }
	 
	/**
	 * Asks both the video fragment, if attached, and the SIP phone to accept, and returns true if
	 * either succeeds. A missing phone returns false before the two results are combined, whatever
	 * the fragment returned.
	 */
	public boolean Accept(int line)
	 {
		boolean ret1=false,ret2=false;
		
		if (gdvideo!=null)				
			ret1 = VideoAPI("accept");
		
		if (phone==null)
			return false;
			
		ret2 = phone.acceptWithType(line,-1);
			
		if (!ret1&&!ret2)		
			return false;
			
		return true;
	}	

	/**
	 * Same combination as Accept, but the phone path uses acceptStrict for the given line.
	 */
	public boolean AcceptStrict(int line)
	 {
		boolean ret1=false,ret2=false;
		
		if (gdvideo!=null)				
			ret1 = VideoAPI("accept");
		
		if (phone==null)
			return false;
			
		ret2 = phone.acceptStrict(line);
			
		if (!ret1&&!ret2)		
			return false;
			
		return true;
	}	

	/**
	 * Tries three ways in order. First an attached fragment is asked to accept. If that did not
	 * succeed and the phone reports incoming video, a video fragment is opened toward the remote
	 * number of the active session. Only if neither worked does the phone accept with -1 for both
	 * line and type. An empty remote number skips the second step.
	 */
	public boolean AcceptVideo(int line,FragmentActivity activity)
	 {
		boolean ret1=false,ret2=false;
		
		if ((phone==null)||(phone.core==null))
			return false;
							
		if (gdvideo!=null)				
			ret1 = VideoAPI("accept");

		if (!ret1&&(phone.callManager!=null)&&phone.isIncomingVideo())
		{
			String callernumber = "";
			CallSession session = phone.callManager.getActiveSession();
			if (session!=null)
				callernumber = session.getRemoteNumber();			
			
			if (callernumber.length()>0)
				ret1 = VideoCall(callernumber,line,activity);
		}
		
		if (!ret1)
			ret2 = phone.acceptWithType(-1,-1);
			
		if (!ret1&&!ret2)		
			return false;
			
		return true;
	}	

	/**
	 * Rejects through the fragment and the phone together, and returns true if either reports
	 * success. Without a phone it returns false.
	 */
	public boolean Reject(int line)
	 {
		boolean ret1=false,ret2=false;
		
		if (gdvideo!=null)				
			ret1 = VideoAPI("reject");
		
		if (phone==null)
			return false;
			
		ret2 = phone.reject(line);
			
		if (!ret1&&!ret2)		
			return false;
			
		return true;
	}	

	/**
	 * Like Reject, but the phone receives the reason text. The fragment gets a plain "reject" with
	 * no reason.
	 */
	public boolean RejectEx(int line,String reason)
	 {
		boolean ret1=false,ret2=false;
		
		if (gdvideo!=null)				
			ret1 = VideoAPI("reject");
		
		if (phone==null)
			return false;
			
		ret2 = phone.rejectEx(line,reason);
			
		if (!ret1&&!ret2)		
			return false;
			
		return true;
	}	

	/**
	 * With video attached, only the fragment hangs up. Otherwise line -1 is hung up with a fixed
	 * reason text.
	 */
	public boolean Hangup()
	{		
		try 
		{
			if (gdvideo!=null)
				return VideoAPI("hangup");
			
			if (phone==null)
				return false;
		
			return phone.hangupWithReason(-1,"User Hung Up (exA)");
		}
		catch (Throwable e) 
		{
			PutToDebugLogException(2,"SIPStack Hangup",e);
		}		
		return false;
	}
	
	/**
	 * The line is used only on the SIP path. With a video fragment attached, the fragment is told
	 * to hang up without a line.
	 */
	public boolean Hangup(int line)
	{
		try 
		{
			if (gdvideo!=null)
				return VideoAPI("hangup");

			if (phone==null)
				return false;

			return phone.hangup(line);
		}
		catch (Throwable e) 
		{
			PutToDebugLogException(2,"SIPStack Hangup",e);
		}		
		return false;
	}
	
	public boolean Hangup(int line,String name)
	 {
		try 
		{
			if (gdvideo!=null)
				return VideoAPI("hangup");
				
			if (phone==null)
				return false;
			
			return phone.hangupWithReason(line,name);	
		}
		catch (Throwable e) 
		{
			PutToDebugLogException(2,"SIPStack Hangup",e);
		}		
		return false;
	}
	
	/**
	 * The target is quoted for the fragment, so "200" becomes webphone_api.transfer("200"). On the
	 * phone path the line and the target go to transferCall.
	 */
	public boolean Transfer(int line,String name)
	{
		if (gdvideo!=null)
			return VideoAPI("transfer",JSONObject.quote(name));
		
		if (phone==null)
			return false;
		
		return phone.transferCall(line,name);
	}

	/**
	 * In the video path ",true" is appended, so "200" gives "webphone_api.conference("200",true)".
	 */
	public boolean Conf(String name)
	{
		if (gdvideo!=null)
			return VideoAPI("conference",JSONObject.quote(name)+",true");
		
		if (phone==null)
			return false;
		
		return phone.createConference(name);
	}

	/**
	 * The fragment receives the same string as Conf(String), so the line does not reach it. The
	 * phone path passes true as the flag that ConfEx lets callers choose.
	 */
	public boolean Conf(int line,String name)
	{
		if (gdvideo!=null)
			return VideoAPI("conference",JSONObject.quote(name)+",true");
		
		if (phone==null)
			return false;
		
		return phone.manageConference(line,name,true);
	}

	/**
	 * The with_line flag is passed to both paths: to the fragment as text after the quoted name,
	 * and to manageConference as a boolean.
	 */
	public boolean ConfEx(int line,String name,boolean with_line)
	{
		if (gdvideo!=null)
			return VideoAPI("conference",JSONObject.quote(name)+","+SipCore.boolToString(with_line));
		
		if (phone==null)
			return false;
		
		return phone.manageConference(line,name,with_line);
	}

	/**
	 * The fragment receives the action and the leg but not the line. Mute and MuteEx have
	 * identical bodies.
	 */
	public boolean Mute(int line,boolean action,int leg)
	 {
		if (gdvideo!=null)
			return VideoAPI("mute",SipCore.boolToString(action)+","+SipCore.intToString(leg));
			
		if (phone==null)
			return false;
		
		return phone.setMuteEx(line,action,leg);		
	}

	public boolean MuteEx(int line,boolean action,int leg)
	 {
		if (gdvideo!=null)
			return VideoAPI("mute",SipCore.boolToString(action)+","+SipCore.intToString(leg));
			
		if (phone==null)
			return false;
		
		return phone.setMuteEx(line,action,leg);		
	}

	/**
	 * On the video path, the boolean result of the fragment call becomes 1 when true and 0 when
	 * false. Without video or phone the method returns -1; otherwise PhoneApi gives the mute
	 * state.
	 */
	public int IsMuted(int line) 
	{
		if (gdvideo!=null)
		{	
			if (VideoAPI("ismuted"))
				return 1;
			
			return 0;			
		}	
		
		if (phone==null)
			return -1;
		
		return phone.getMuteStatus(line,false);
	}

	/**
	 * Reports hold state in the same way as IsMuted: 1 or 0 from the fragment call, -1 without a
	 * phone, otherwise the phone's value.
	 */
	public int IsOnHold(int line) 
	{
		if (gdvideo!=null)
		{	
			if (VideoAPI("isonhold"))
				return 1;

			return 0;
		}	
			
		if (phone==null)
			return -1;
	
		return phone.getOnHoldState(line,false);
	}

	public boolean Ignore(int line) 
	{
		if (gdvideo!=null)
			return VideoAPI("ignore");

		if (phone==null)
			return false;
	
		return phone.ignore(line);
	}

	public boolean Forward(int line,String number) 
	{
		if (gdvideo!=null)
			return VideoAPI("forward",JSONObject.quote(number));
					
		if (phone==null)
			return false;
	
		return phone.forward(line,number);
	}

	public boolean Hold(int line,boolean action) 
	{
		if (gdvideo!=null)
			return VideoAPI("hold",SipCore.boolToString(action));
					
		if (phone==null)
			return false;
		
		return phone.setHold(line,action);
	}

	/**
	 * Has no video branch, so it always acts on the SIP phone even while a fragment is attached.
	 */
	public boolean HoldChange(int line) 
	{
		if (phone==null)
			return false;
		
		return phone.toggleHold(line);	
	}

	public boolean Dtmf(int line,String code) 
	{
		if (gdvideo!=null)
			return VideoAPI("dtmf",JSONObject.quote(code));		

		if (phone==null)
			return false;
	
		return phone.sendDtmf(line,code);
	}

	/**
	 * With video attached, the code is also sent to the fragment as a DTMF call, but its result is
	 * ignored; the returned value always comes from phone.sendInfo.
	 */
	public boolean Info(int line,String code) 
	{
		if (gdvideo!=null)
			VideoAPI("dtmf",JSONObject.quote(code));		

		if (phone==null)
			return false;
	
		return phone.sendInfo(line,code);
	}

	public boolean SendUSSD(int line,String code,String text) 
	{
		if (phone==null)
			return false;
	
		return phone.sendUssd(line, code,text);
	}

	/**
	 * lastChatTime is reset to 0 before the chat state check, so the reset happens even when
	 * sending is then refused. Chat is refused when SipCore.chatState is 0 or 2, and other values
	 * let the message through.
	 */
	public boolean SendChat(int line,String target,String text,String body,int dialog)
	{
		if (phone==null)
			return false;
		
		if (phone.core!=null)
			phone.core.lastChatTime = 0L;
		
		if ((SipCore.chatState==0)||(SipCore.chatState==2))
			return false;
		
		return phone.sendChat(line,target,text,body,dialog);
	}	

	/**
	 * The given text is sent as the body, with an empty text field and dialog -1.
	 */
	public boolean SendChat(int line,String target,String text)
	{
		if (phone==null)
			return false;
		
		if (phone.core!=null)
			phone.core.lastChatTime = 0L;
		
		if ((SipCore.chatState==0)||(SipCore.chatState==2))
			return false;
		
		return phone.sendChat(line,target,"",text,-1);
	}	

	public boolean SendChat(int line,String target,String text,String body)
	{
		if (phone==null)
			return false;
		
		if (phone.core!=null)
			phone.core.lastChatTime = 0L;
		
		if ((SipCore.chatState==0)||(SipCore.chatState==2))
			return false;
		
		return phone.sendChat(line,target,text,body,-1);
	}	

	public boolean SendSMS(int line,String target,String body)
	{
		if (phone==null)
			return false;
		
		return phone.sendMessage(line,target,body,-1);
	}	

	/**
	 * Unlike SendChat, neither SMS overload checks chatState or resets lastChatTime before
	 * sending.
	 */
	public boolean SendSMS(int line,String target,String body,String text,int state)
	{
		if (phone==null)
			return false;
		
		return phone.sendMessageGuarded(line,target,body,text,state);
	}	

	public boolean SendChatIsComposing(int line,String target)
	{
		if (phone==null)
			return false;
		
		return phone.sendChatComposing(line,target);
	}	
	
	@Deprecated
	public boolean SetVolumeIn(int percent)
	{
		if (phone==null)
			return false;
		
		return phone.setVolume(0,percent,-2);
	}
	
	/**
	 * The fragment receives direction 1 and the percent, for example 80 becomes "1," followed by
	 * the value from intToString. The phone path uses direction 1 and stream type -2.
	 */
	public boolean SetVolumeOut(int percent)
	{
		if (gdvideo!=null)
			return VideoAPI("setvolume","1,"+SipCore.intToString(percent));
		
		if (phone==null)
			return false;
		
		return phone.setVolume(1,percent,-2);
	}	
	
	/**
	 * Only direction 1 is routed to the video fragment. Other directions go to the phone even
	 * while a fragment is attached.
	 */
	public boolean SetVolume(int direction,int percent)
	{
		if ((gdvideo!=null)&&(direction==1))
			return VideoAPI("setvolume","1,"+SipCore.intToString(percent));
		
		if (phone==null)
			return false;
		
		return phone.setVolume(direction,percent,-2);
	}	

	public boolean SetVolume(int direction,int percent,int streamtype)
	{
		if ((gdvideo!=null)&&(direction==1))
			return VideoAPI("setvolume","1,"+SipCore.intToString(percent));
		
		if (phone==null)
			return false;
		
		return phone.setVolume(direction,percent,streamtype);
	}	

	public int GetVolume(int direction)
	{
		if (phone==null)
			return -1;
		
		return phone.getVolume(direction,-2);
	}	
	
	public int GetVolume(int direction,int streamtype)
	{
		if (phone==null)
			return -1;
		
		return phone.getVolume(direction,streamtype);
	}
	
	/**
	 * The new level is written directly to the core and then applied through refreshLogLevel.
	 */
	public boolean SetLogLevel(int loglevel)
	{
		if (phone==null)
			return false;
		
		phone.core.logLevel = loglevel;
		phone.core.refreshLogLevel();	
		return true;
	}

	/**
	 * Returns false when the phone or its call manager is missing or the query throws, so false
	 * also means the state could not be read.
	 */
	public boolean HasCallInProgress()
	{
		try 
		{
			if ((phone==null)||(phone.callManager==null))
				return false;
			
			return phone.callManager.hasCallInProgress();
		}
		catch (Throwable e) 
		{
			PutToDebugLogException(2,"SIPStack HasCallInProgress",e);
		}		
		return false;
	}

	public boolean HasCallInSpeaking()
	{
		try 
		{
			if ((phone==null)||(phone.callManager==null))
				return false;
			
			return phone.callManager.hasCallInSpeaking();
		}
		catch (Throwable e) 
		{
			PutToDebugLogException(2,"SIPStack HasCallInSpeaking",e);
		}		
		return false;
	}

	/**
	 * Returns the call manager's state code, with 0 standing for both no manager and an error.
	 */
	public int IsInCall() 
	{
		try 
		{
			if ((phone==null)||(phone.callManager==null))
				return 0;
		
			return phone.callManager.getCallStateCode();
		}
		catch (Throwable e) 
		{
			PutToDebugLogException(2,"SIPStack IsInCall",e);
		}		
		return 0;
	}

	public boolean IsSpeaking() 
	{
		if ((phone==null)||(phone.core==null))
			return false;

		return phone.isSpeaking();
	}

	public int GetCurrentConnectedCallCount()
	{		 
		try 
		{
			if ((phone==null)||(phone.callManager==null))
				return 0;
			
			return phone.callManager.getConnectedCount();
		}
		catch (Throwable e) 
		{
			PutToDebugLogException(2,"SIPStack GetCurrentConnectedCallCount",e);
		}		
		return 0;
	}
	 
	/**
	 * Delegates with the fixed arguments 10 and true next to the caller's flag.
	 */
	public boolean SetIdle(boolean on)
	{
		try 
		{
			if ((phone==null)||(phone.core==null))
				return false;
		
			return phone.core.setIdleMode(on, 10, true);
		}
		catch (Throwable e) 
		{
			PutToDebugLogException(2,"SIPStack SetIdle",e);
		}		
		return false;
	}

	public boolean IsIdle()
	{
		try 
		{
			if ((phone==null)||(phone.core==null))
				return false;
			
			return phone.core.isIdle();
		}
		catch (Throwable e) 
		{
			PutToDebugLogException(2,"SIPStack IsIdle",e);
		}		
		return false;
	}

	public boolean IsOnline()
	{
		try 
		{
			if ((phone==null)||(phone.core==null))
				return false;
			
			return phone.isInitialized();		
		}
		catch (Throwable e) 
		{
			PutToDebugLogException(2,"SIPStack IsOnline",e);
		}		
		return true;
	}

	/**
	 * Returns 1 both when the stack is missing and when the query throws.
	 */
	public int GetNetworkSpeed()
	{
		try 
		{
			if ((phone==null)||(phone.core==null))
				return 1;
			
			return phone.core.getNetworkSpeed();			
		}
		catch (Throwable e) 
		{
			PutToDebugLogException(2,"SIPStack IsOnline",e);
		}		
		return 1;
	}

	/**
	 * Returns true without a phone or on error; otherwise the result of phone.isReady().
	 */
	public boolean NeedRatingRequest()
	{
		try 
		{
			if (phone==null)
				return true;			
			
			return phone.isReady();
		}
		catch (Throwable e) 
		{
			PutToDebugLogException(2,"SIPStack NeedRatingRequest",e);
		}				
		return true;
	}

	public String GetRegFailReason(boolean raw)
	{
		if ((phone==null)||(phone.core==null))
			return "";
		else 
			return phone.getStatusText(raw);
	}

	public int GetAccountRegState(String ruri,String frameid,String branchid,String protocol,boolean udp,boolean tcp) 
	{
		if (phone==null)
			return -1;
		else 
			return phone.getAccountRegState(ruri,frameid,branchid,protocol,udp,tcp);
	}

	public String GetAccountRegStateString(String ruri,String frameid,String branchid,String protocol,boolean udp,boolean tcp) 
	{
		if (phone==null)
			return "SIP stack not initialized";
		else 
			return phone.getAccountRegStateString(ruri,frameid,branchid,protocol,udp,tcp);
	}
	 
	public String GetGlobalStatus()
	{
		if (phone==null)
			return "SIP stack not initialized";
		else 
			return phone.getGlobalStatus();
	}
	 
	public boolean PeerIsMizu(int leg)
	{
		if (phone==null)
			return false;
		
		return phone.isPeerMizu(leg);
	}

	public boolean ServerIsMizu()
	{
		if (phone==null)
			return false;
		
		if (phone.core==null)
			return false;
		
		return phone.core.isServerMizu();
	}

	public String GetDiscReasonText(String reason)
	{
		if ((phone==null)||(phone.core==null))
			return "";
		else 
			return phone.getDiscReasonText(reason);		
	}
	 
	public int ShouldReset()
	{
		try
		{
			if (phone==null)
				return 0;			
			
			return phone.getCallCount2();
		}
		catch (Throwable e) 
		{
			PutToDebugLogException(2,"SIPStack ShouldReset",e);
		}
		return 0;
	}

	/**
	 * Returns true when no phone exists, but false when the check throws.
	 */
	public boolean ShouldResetBeforeCall()
	{
		try
		{
			if (phone==null)
				return true;			
			
			return phone.shouldResetBeforeCall();
		}
		catch (Throwable e) 
		{
			PutToDebugLogException(2,"SIPStack ShouldResetBeforeCall",e);
		}
		return false;
	}
	
	/**
	 * True only when bluetoothMode is 8 or higher. IsBluetooth applies the same test.
	 */
	public boolean CanBluetooth()
	{
		if ((phone==null)||(phone.core==null))
			return false;
				
		if (phone.core.bluetoothMode>=8)
			return true;
 		
		return false;
	}  
	 
	public boolean IsBluetooth()
	{
		if ((phone==null)||(phone.core==null))
			return false;
				
		if (phone.core.bluetoothMode>=8)
			return true;
 		
		return false;
	}
	 
	public boolean PlaySound(int line,String fname,boolean loop,boolean bgonly,int level)
	{
		if (phone==null)
			return false;
		
		return phone.startPlaySound(line, fname, loop, bgonly, level,"");
	}	
	
	public boolean StreamSoundStream(int line,int byterate,InputStream is)
	{
		if ((phone==null)||(phone.core==null))
			return false;
		else 
			return phone.streamSound(line,byterate,is);
	}
	
	public boolean StreamSoundBuff(int line,int byterate,byte[] buffer,int buffersize)
	{
		if ((phone==null)||(phone.core==null))
			return false;
		else 
			return phone.playSoundBuff(line,byterate,buffer,buffersize);
	}
	
	public boolean PlaySound(int direction,int volume,int dur)
	{
		if (phone==null)
			return false;
		
		return phone.playSound(direction, volume, dur);
	}	
		
	public boolean PlayFile(String fname)
	{
		if (phone==null)
			return false;
		
		return phone.playFile(fname,true);
	}	
	
	public boolean PlayFile(String fname,boolean inband)
	{
		if (phone==null)
			return false;
		
		return phone.playFile(fname,inband);
	}
	
	/**
	 * Enabling sets bluetoothMode to 8 unless it is already 10, which is kept. Disabling lowers
	 * any mode of 8 or more to 4 and leaves lower modes alone. For example mode 10 stays 10 on
	 * enable, and mode 9 becomes 4 on disable; both 8 and 10 pass the CanBluetooth test.
	 */
	public void SetBluetooth(boolean enable)
	{
		try
		{
			if ((phone==null)||(phone.core==null))
				return;
			
			phone.core.logMessage(5,"EVENT,apicall SetBluetooth "+(enable?"true":"false"),false);
			if (enable)
			{
	 			if (phone.core.bluetoothMode!=10)
	 			{
	 				phone.core.bluetoothMode = 8;
	  			}
			}
			else
			{
	 			if (phone.core.bluetoothMode>=8)
	 				phone.core.bluetoothMode = 4;
	      			}
		}
		catch (Throwable e) 
		{
			PutToDebugLogException(2,"SIPStack SetBluetooth",e);
		}
	}

	
	/**
	 * True only for a speakerMode above 1 (SetSpeakerMode sets 2 for the loudspeaker).
	 */
	public boolean IsLoudspeaker()
	{
		if ((phone==null)||(phone.core==null))
			return false;
				
		if (phone.core.speakerMode>1)
			return true;

		return false;
	}

	public boolean SetSpeakerMode(boolean bluetooth)
	{	
		try
		{
			if ((phone==null)||(phone.core==null))
				return false;
			
		    return phone.setSpeakerMode(bluetooth);
		}
		catch (Throwable e) 
		{
			PutToDebugLogException(2,"SIPStack SetSpeakerMode",e);
		}	
		return false;
	}
	
	public String GetIncomingDisplay(int leg)
	{
		try
		{
			if ((phone==null))
				return "";
			
		    return phone.getIncomingDisplay(leg);
		}
		catch (Throwable e) 
		{
			PutToDebugLogException(2,"SIPStack GetIncomingDisplay",e);
		}		
		return "";
	}

	/**
	 * Package-private. The context is stored on the core for its own use and replaces any earlier
	 * one. False means the phone or core is missing.
	 */
	boolean API_SetSSLContext(SSLContext sslContext)
	{
		try
		{
			if ((phone==null)||(phone.core==null))
				return false;
			
			phone.core.sslContext = sslContext;
			
			return true;
		}
		catch (Throwable e) 
		{
			PutToDebugLogException(2,"SIPStack API_SetSSLContext",e);
		}
		return false;	
		
	}	
	
	/**
	 * Drains the core's log buffer. Nothing is returned when logging is disabled (logEnabled of 0
	 * or less) or the list is missing or empty. Otherwise every line is appended with a newline,
	 * so lines "a" and "b" give "a\nb\n".
	 */
	public String GetLogs()
	{
		try 
		{
			if ((phone==null)||(phone.core==null)||(phone.core.logEnabled<=0)||(phone.core.logLines==null))
				return "";
			
			if (phone.core.logLines.size()<=0)
				return "";
			
			if (retlogs==null)
				retlogs = new StringBuilder();
			
			retlogs.setLength(0);
			
			// Copying and clearing happen under the list's lock, so a line added by code that
			// locks the same list cannot slip in between and be removed without ever being
			// returned.
			synchronized (phone.core.logLines)
			{
				for (int i=0;i<phone.core.logLines.size();++i)
				{
					retlogs.append(phone.core.logLines.get(i));
					retlogs.append('\n');
				}
				phone.core.logLines.clear();				
			}	

			return retlogs.toString();
		}	
		catch (Throwable e) 
		{
			PutToDebugLogException(2,"SIPStack GetLogs",e);
		}			
		return "";
	}	
	
	/**
	 * Routes exceptions to the core's logger. When no core exists, or the logger itself throws,
	 * only the location is written to the Android log under the tag "AJVoIP"; the exception is not
	 * printed.
	 */
	private void PutToDebugLogException(int loglevel,String location,Throwable e)
	{
		try
		{
			if ((phone==null)||(phone.core==null))
				Log.v("AJVoIP",location);
			else 
				phone.core.logException(loglevel, location, e);
		}
		catch (Throwable e2) 
		{
			Log.v("AJVoIP",location);
		}
	}	
	
    public String GetNotifications()
	{
		if ((phone==null)||(phone.core==null))
			return "";
		else 
			return phone.poll();		
	}	

    /**
     * Same guards as GetNotifications, but reads through pollSync instead of poll.
     */
    public String GetNotificationsSync()
	{
		if ((phone==null)||(phone.core==null))
			return "";
		else 
			return phone.pollSync();		
	}	

    @Deprecated
    public String Poll()
	{
		if ((phone==null)||(phone.core==null))
			return "";
		else 
			return phone.poll();		
	}	

    public String GetAddress()
	{
		if ((phone==null)||(phone.core==null))
			return "";
		else 
			return phone.getAddress();		
	}	

    public String GetLastRecFileName()
	{
		if ((phone==null)||(phone.core==null))
			return "";
		else 
			return phone.core.lastRecFileName;		
	}	
    
    public boolean Test()
	{
		if ((phone==null)||(phone.core==null))
			return false;
		else 
			return phone.initializeApi();
	}	
    
    public String TestEcho(String params)
	{
		if ((phone==null)||(phone.core==null))
			return "Not started";
		else 
			return phone.echo(params);
	}	

    /**
     * The name string is sent to the fragment verbatim, without quoting, so it must already be
     * valid argument text. The fragment's result is ignored.
     */
    public boolean SetParameters(String name)
	{
		if (gdvideo!=null)
			VideoAPI("setparameters",name);
		
		if ((phone==null)||(phone.core==null))
			return false;
		else 
			return phone.setParameters(name);		
	}	
    
    /**
     * Unlike the typed overloads, this one never forwards to a video fragment.
     */
    public boolean SetParameter(String name,String value)
	{
		if (phone==null)
			return false;
		else 
			return phone.setParameter(name, value);		
	}	
     
    /**
     * The fragment gets the quoted name and the value through Java string concatenation, so
     * ("port",5060) becomes webphone_api.setparameter("port",5060). The phone gets the value as
     * text from SipCore.intToString.
     */
    public boolean SetParameter(String name,int value)
	{
		if (gdvideo!=null)
			VideoAPI("setparameter",JSONObject.quote(name)+","+value);
		
		if (phone==null)
			return false;
		else 
			return phone.setParameter(name, SipCore.intToString(value));		
	}	

    public boolean SetParameter(String name,long value)
	{
		if (gdvideo!=null)
			VideoAPI("setparameter",JSONObject.quote(name)+","+value);
		
		if (phone==null)
			return false;
		else 
			return phone.setParameter(name, SipCore.longToString(value));		
	}	
     
    public boolean SetParameter(String name,boolean value)
	{
		if (gdvideo!=null)
			VideoAPI("setparameter",JSONObject.quote(name)+","+SipCore.boolToString(value));
		
		if (phone==null)
			return false;
		else 
			return phone.setParameter(name, SipCore.boolToString(value));		
	}	

    public boolean SetLineParameter(int line,String name,String value,int leg)
	{
		if ((phone==null)||(phone.core==null))
			return false;
		else 
			return phone.setLineParameter(line,name,value,leg);
    }

    public String GetLineParameter(int line,String name)
	{
		if ((phone==null)||(phone.core==null))
			return "";
		else 
			return phone.getLineParameter(line,name);		
    }
    
    public String GetParameter(String name)
	{
		if ((phone==null)||(phone.core==null))
			return "";
		else 
			return phone.getParameter(name);		
	}	

   public boolean SetSSID(String url)
	{
	   	if ((phone==null)||(phone.core==null))
	   		return false;
	   	else 
	   		return phone.setClientInfo(url);
   	}	

   /**
    * The mode is also sent to an attached fragment, with its result ignored. The returned result
    * comes from phone.setHttpMode.
    */
   public boolean DelSettings(int mode)
	{
		if (gdvideo!=null)
			VideoAPI("delsettings",SipCore.intToString(mode));
		
		if ((phone==null)||(phone.core==null))
			return false;
		else 
			return phone.setHttpMode(mode);		
	}
    
   public String GetConfigHash()
	{
		if ((phone==null)||(phone.core==null))
			return "";
		else 
			return phone.getConfigHash();		
   	}	

   public int IsEncrypted()
	{
		if ((phone==null)||(phone.core==null))
			return -1;
		else 
			return phone.getConnectionState();		
	}	    

   public String GetBindir()
	{
		if ((phone==null)||(phone.core==null))
			return "";
		else 
			return PhoneApi.getDefaultName();		
	}	    

   public String GetWorkdir()
	{
		if ((phone==null)||(phone.core==null))
			return "";
		else 
			return phone.getAccountName();		
	}	    

   public String GetAltWorkdir()
	{
		if ((phone==null)||(phone.core==null))
			return "";
		else 
			return phone.getAccountAlias();		
	}
	
   public boolean RecFiles_Del()
	{
		if ((phone==null)||(phone.core==null))
			return false;
		else 
			return phone.deleteRecordings();		
	}	    

   public boolean RecFiles_Clear()
	{
		if ((phone==null)||(phone.core==null))
			return false;
		else 
			return phone.clearRemaining();		
	}	    

   public boolean RecFiles_Upload()
	{
		if ((phone==null)||(phone.core==null))
			return false;
		else 
			return phone.retryRemainingUploads();		
	}	

   public String VAD()
	{
		if ((phone==null)||(phone.core==null))
			return "";
		else 
			return phone.getVadStats(true);		
	}	    
   
   public String VAD(int line)
	{
		if ((phone==null)||(phone.core==null))
			return "";
		else 
			return phone.getLineInfo(line);		
	}	    
    
   /**
    * Checks run in this order: missing phone or core returns "", a missing call manager, a
    * licenseLevel of 20 or below, then no session for the line; each of the last three has its own
    * error text. On success rtpStatCounter is reset to 0 before the session's statistics are
    * returned.
    */
   public String RTPStat(int line)
   {
       if ((phone==null)||(phone.core==null))
               return "";
       else 
       {
           if (phone.core==null)
                   return "";
           
           if (phone.callManager==null)
                   return "ERROR: not running";
           
           if (SipCore.licenseLevel<=20)
                   return "ERROR: not available in the basic license";
           CallSession session = phone.callManager.findEndpoint(line, false, 0, 0);
           if (session==null)
                   return "ERROR: no endpoint";
           phone.core.rtpStatCounter = 0;
           return session.getRtpStat();
		}	    
   }	    

   public boolean IsRegistered()
	{
		if ((phone==null)||(phone.core==null))
			return false;
		else 
			return phone.isRegistered();		
	}	    

  public boolean Registered()
	{
		if ((phone==null)||(phone.core==null))
			return false;
		else 
			return phone.isCallConnected();		
	}	    

  public int IsRegisteredEx()
	{
		if ((phone==null)||(phone.core==null))
			return 0;
		else 
			return phone.getCallCount();		
	}	    

  public boolean SaveFile(String fname,String content)
	{
	  	if ((phone==null)||(phone.core==null))
			return false;
		else 
			return phone.saveFile(fname,content);		
	}	    
    
  public boolean SaveFileRaw(String fname,String content)
	{
	  	if ((phone==null)||(phone.core==null))
			return false;
		else 
			return phone.saveFileRaw(fname,content);		
	}	    

  public boolean SaveFileRemote(String fname,String href)
	{
	  	if ((phone==null)||(phone.core==null))
			return false;
		else 
			return phone.saveFileRemote(fname,href);		
	}	    
    
  public String LoadFile(String fname)
	{
	  	if ((phone==null)||(phone.core==null))
			return "";
		else 
			return phone.loadFile(fname);		
	}	    

  public boolean LoadFileRemote(String fname)
	{
	  	if ((phone==null)||(phone.core==null))
			return false;
		else 
			return phone.loadFileRemote(fname);		
	}	    
    
  public String LoadFileRemoteSync(String fname)
	{
	  	if ((phone==null)||(phone.core==null))
			return "";
		else 
			return phone.loadFileRemoteSync(fname);		
	}	    
    
  public String HTTPGet(String url)
	{
	  	if ((phone==null)||(phone.core==null))
			return "";
		else 
			return phone.httpGet(url);		
	}	    

  public boolean HTTPPost(String url,String postdata)
	{
	  	if ((phone==null)||(phone.core==null))
			return false;
		else 
			return phone.httpPost(url,postdata);		
	}	    
 
  public String HTTPReq(String url,String header)
	{
	  	if ((phone==null)||(phone.core==null))
			return "";
		else 
			return phone.httpRequest(url,header);		
	}	    

  public boolean HTTPReqAsync(String url,String header)
	{
	  	if ((phone==null)||(phone.core==null))
			return false;
		else 
			return phone.httpRequestAsync(url,header);		
	}	    

  public boolean ClearCredentials()
	{
	  	if (phone==null)
			return false;
		else 
			return phone.refreshRegistration();		
	}	
    
  public boolean SendSIPMessage(int line,String dst,String message,String viadir)
	{
	  	if ((phone==null)||(phone.core==null))
			return false;
		else 
			return phone.sendSip(line,dst,message,viadir);		
    }	

    @Deprecated
    public boolean SendSIP(String message)
	{
	  	if ((phone==null)||(phone.core==null))
			return false;
		else 
			return phone.sendMessage(message);
   } 	
    
    public String GetSIPHeader(int line,String name)
	{
		if ((phone==null)||(phone.core==null))
			return "";
		else 
			return phone.getSipHeader(line, name);		
   	}	    

    public String GetSDPField(int line,String name)
	{
		if ((phone==null)||(phone.core==null))
			return "";
		else 
			return phone.getSdpField(line, name);		
   	}	    
    
    public String GetSIPMessage(int line,int direction,int leg)
	{
		if ((phone==null)||(phone.core==null))
			return "";
		else 
			return phone.getSipMessage(line,direction,leg);		
	}	        

    public boolean SetSIPHeader(int line,String header)
	{
		if (gdvideo!=null)
			VideoAPI("setsipheader",header);
		
		if ((phone==null)||(phone.core==null))
			return false;
		else 
			return phone.setSipHeader(line,header);		
   	}	    

    public boolean SetSDPField(int line,String line_,int action)
	{
		if ((phone==null)||(phone.core==null))
			return false;
		else 
			return phone.setSdpField(line,line_,action);		
   	}	    
    
    public boolean RTPHeaderExtension(int line,int id,String data)
	{
		if ((phone==null)||(phone.core==null))
			return false;
		else 
			return phone.setRtpHeaderExtension(line, id, data);		
	}
    
    /**
     * Only the pair id 0 and data 0 is sent as an empty string. Any other pair sends the data
     * converted by SipCore.intToString.
     */
    public boolean RTPHeaderExtension(int line,int id,int data)
	{
		if ((phone==null)||(phone.core==null))
			return false;
		else 
		{	
			if ((id==0)&&(data==0))
				return phone.setRtpHeaderExtension(line, id, "");
			else
				return phone.setRtpHeaderExtension(line, id, SipCore.intToString(data));
		}	
	}
    
    public boolean ED137PTT(int leg,int action,int external)
	{
		if ((phone==null)||(phone.core==null))
			return false;
		else 
			return phone.setPtt(leg,action,external);
	}
    
    /**
     * Delegates with -1 for the external argument.
     */
    public boolean ED137PTT(int leg,int action)
	{
		if ((phone==null)||(phone.core==null))
			return false;
		else 
			return phone.setPtt(leg,action,-1);
	}

    public boolean SetUUI(int line,String data,int tag)
	{
		if ((phone==null)||(phone.core==null))
			return false;
		else 
			return phone.setUui(line,data,tag);
	}
 
    public int GetLineStatus(int line)
	{
		if ((phone==null)||(phone.core==null))
			return -1;
		else 
			return phone.getLineStatus(line);
    }
     
    public String GetLineStatusText(int line)
	{
		if ((phone==null)||(phone.core==null))
			return "";
		else 
			return phone.getLineStatusText(line);
    }
    
    public String GetLastCallDetails()
	{
		if ((phone==null)||(phone.core==null))
			return "";
		else 
			return phone.getDisplayInfo();
    }

    public String GetMySIPURI(boolean fixed)
	{
		if ((phone==null)||(phone.core==null))
			return "";
		else 
			return phone.getMySipUri(fixed);
    }	

    public String GetProfileStatusText(String param)
	{
		if ((phone==null)||(phone.core==null))
			return "";
		else 
			return phone.getPstxtValue(param);
   }	
   
   public boolean IsIncomingVideo()
	{
		if ((phone==null)||(phone.core==null))
			return false;
		else 
			return phone.isIncomingVideo();
	}

   public String GetLastRecInvite()
	{
		if ((phone==null)||(phone.core==null))
			return "";
		else 
			return phone.getLastReceivedInvite();
    }
    
   public String GetLastSentInvite()
	{
		if ((phone==null)||(phone.core==null))
			return "";
		else 
			return phone.getLastSentInvite();
    }

   public String GetLastRecSIPMessage(String filter)
	{
		if ((phone==null)||(phone.core==null))
			return "";
		else 
			return phone.getLastRecSipMessage(filter);
    }

   /**
    * Logs the text at level 1. It then checks the core again, because logging runs first, and
    * marks logFlag and lastApiTime on it.
    */
   public boolean AddLog(String param)
	{	
		if ((phone==null)||(phone.core==null))
			return false;
		else 
		{
			phone.log(1,param);
			if (phone.core==null)
				return false;
			
			phone.core.logFlag = true;
			phone.core.lastApiTime = SipCore.currentTime();
		}
		return true;
	
    }

   public boolean AddLog(int loglevel,String param)
	{
		if ((phone==null)||(phone.core==null))
			return false;
		else 
			return phone.logEvent(loglevel,param);		
    }

   public boolean PushContactlist(String number)
	{
		if ((phone==null)||(phone.core==null))
			return false;
		else 
			return phone.pushContactlist(number);		
   	}

   public String GetPresenceStatus()
	{
		if ((phone==null)||(phone.core==null))
			return "";
		else 
			return phone.getPresenceStatus();		
   	}
    
   public boolean SetPresenceStatus(String status)
	{
		if ((phone==null)||(phone.core==null))
			return false;
		else 
			return phone.setPresenceStatus(status);		
   	}

   public boolean CheckPresence(String param)
	{
		if ((phone==null)||(phone.core==null))
			return false;
		else 
			return phone.checkPresence(param);				
   	}

   public boolean CheckBLF(String param)
	{
		if ((phone==null)||(phone.core==null))
			return false;
		else 
			return phone.checkBlf(param);				
   	}

   public boolean DisableBLF(String param)
	{
		if ((phone==null)||(phone.core==null))
			return false;
		else 
			return phone.disableBlf(param);				
  	}
   
   public boolean Unsubscribe()
	{
		if ((phone==null)||(phone.core==null))
			return false;
		else 
			return phone.unsubscribe();				
   	}

   public boolean NewUser(String numberTxref)
	{
		if ((phone==null)||(phone.core==null))
			return false;
		else 
			return phone.addNewUser(numberTxref);				
   	}

   public boolean SetBlacklist(String param)
	{
		if ((phone==null)||(phone.core==null))
			return false;
		else 
			return phone.setBlacklist(param);				
   	}
    
   public boolean AddToBlacklist(String param)
	{
		if ((phone==null)||(phone.core==null))
			return false;
		else 
			return phone.addToBlacklist(param);				
    }

    public String GetBlacklist()
	{
		if ((phone==null)||(phone.core==null))
			return "";
		else 
			return phone.getBlacklist();				
    }

    public boolean NumExists()
	{
		if ((phone==null)||(phone.core==null))
			return false;
		else 
			return phone.numExists();				
    }

    public boolean SetContact(String id,String param)
	{
		if ((phone==null)||(phone.core==null))
			return false;
		else 
			return phone.setContact(id,param);	
    }

    public boolean SetContactPhone(String id,String number)
	{
		if ((phone==null)||(phone.core==null))
			return false;
		else 
			return phone.setContactPhone(id,number);			
    }

    public boolean SetContactSIP(String id,String param)
	{
		if ((phone==null)||(phone.core==null))
			return false;
		else 
			return phone.setContactSip(id,param);			
    }

    public boolean SetContactName(String id,String name)
	{
		if ((phone==null)||(phone.core==null))
			return false;
		else 
			return phone.setContactName(id,name);			
    }

    public boolean SetContactSpeedDial(String id,String dial)
	{
		if ((phone==null)||(phone.core==null))
			return false;
		else 
			return phone.setContactSpeedDial(id, dial);			
    }

    public boolean SetContactStatus(String id,String status)
	{
		if ((phone==null)||(phone.core==null))
			return false;
		else 
			return phone.setContactStatus(id, status);			
    }

    public String GetContactPhone(String id)
	{
		if ((phone==null)||(phone.core==null))
			return "";
		else 
			return phone.getContactPhone(id);			
    }

    public String GetContactSIP(String id)
	{
		if ((phone==null)||(phone.core==null))
			return "";
		else 
			return phone.getContactSip(id);
    }

    public String GetContactName(String id)
	{
		if ((phone==null)||(phone.core==null))
			return "";
		else 
			return phone.getContactName(id);
    }

    public String GetContactSpeedDial(String id)
	{
		if ((phone==null)||(phone.core==null))
			return "";
		else 
			return phone.getContactSpeedDial(id);
    }

    public boolean AddContact(String param)
	{
		if ((phone==null)||(phone.core==null))
			return false;
		else 
			return phone.addContact(param);			
    }
    
    public boolean DelContact(String id)
	{
		if ((phone==null)||(phone.core==null))
			return false;
		else 
			return phone.deleteContact(id);			
    }

    public String GetContact(String id)
   {
	  	if ((phone==null)||(phone.core==null))
			return "";
		else 
			return phone.getContact(id);			
    }
    
    public String GetContactPresence(String id)
	{
		if ((phone==null)||(phone.core==null))
			return "";
		else 
			return phone.getContactPresence(id);
   }    

  public String GetContactPresenceStr(String id)
	{
		if ((phone==null)||(phone.core==null))
			return "";
		else 
			return phone.getContactPresenceStr(id);
    }    
    
  public boolean SetContacts(String contacts)
	{
		if ((phone==null)||(phone.core==null))
			return false;
		else 
			return phone.saveContacts(contacts);
   }    

  public String GetContacts()
   {
	  	if ((phone==null)||(phone.core==null))
			return "";
		else 
			return phone.getContacts();
    }    

  public boolean CheckVoicemail(int sub)
	{
	  	if ((phone==null)||(phone.core==null))
			return false;
		else 
			return phone.checkVoicemail(sub);
   }    

 @Deprecated 
  public boolean Record(int sub)
	{
	  	if ((phone==null)||(phone.core==null))
			return false;
		else 
			return phone.setRecordMode(sub);
   }   

  public String GetMAC()
	{
		if ((phone==null)||(phone.core==null))
			return "";
		else 
			return phone.getMac();
    }        
  
  public String GetAudioDeviceList(int direction)
	{
		if ((phone==null)||(phone.core==null))
			return "";
		else 
			return PhoneApi.getNoValue();
  
    }        

  public boolean SetAudioDevice(int direction,String dev)
	{
		if ((phone==null)||(phone.core==null))
			return false;
		else 
			return phone.setAudioDevice(direction,dev,0);
    }        

  /**
   * Works only through an attached video fragment. The device name is quoted and prefixed with
   * "3,", for example "cam" becomes webphone_api.setdevice(3,"cam").
   */
  public boolean SetVideoDevice(String devicename)
	{
		if (gdvideo==null)
			return false;

		return VideoAPI("setdevice","3,"+JSONObject.quote(devicename));
    }        

  public String GetAudioDevice(int direction)
	{
		if ((phone==null)||(phone.core==null))
			return "";
		else 
			return phone.getAudioDevice(direction);
    }   	

  public boolean SetAudioDevice(int direction,String devicestring,int deviceid)
	{
		if ((phone==null)||(phone.core==null))
			return false;
		else 
			return phone.setAudioDevice(direction,devicestring,deviceid);
   }        

  /**
   * Uses line -1 and leg 0. The one-argument overload keeps leg 0 and takes the line from the
   * caller.
   */
  public String GetCallerID()
	{
		if ((phone==null)||(phone.core==null))
			return "";
		else 
			return phone.getCallerIdByMode(-1,0);
    }        

  public String GetCallerID(int line)
	{
		if ((phone==null)||(phone.core==null))
			return "";
		else 
			return phone.getCallerIdByMode(line,0);
    }        

  @Deprecated
  public String GetCallerID(int line,int leg)
	{
		if ((phone==null)||(phone.core==null))
			return "";
		else 
			return phone.getCallerIdByMode(line,leg);
    }        

  public String GetLineDetails(int line)
	{
		if ((phone==null)||(phone.core==null))
			return "";
		else 
			return phone.getLineDetails(line);
    }        
  
  /**
   * Returns -1 without a phone or core and -3 when the core has no hidden line. Otherwise it
   * returns that line's number.
   */
  public int HiddenLine()
	{
		if ((phone==null)||(phone.core==null))
			return -1;
		else 
		{
			if (phone.core.hiddenLine==null)
				return -3;
			else
				return phone.core.hiddenLine.lineNumber; 
		}	
	}
	
   @Deprecated
   public boolean CredentialsChanged(String domain,String username)
 	{
 		if ((phone==null)||(phone.core==null))
 			return false;
 		else 
 		{
 			if (domain.length()>0)
 			{	
 				if (!domain.equals(phone.server))
 					return true;
 			}	

 			if (username.length()>0)
 			{	
 				if ((!username.equals(phone.label))&&(!username.equals(phone.authUserName)))
 					return true;
 			}	
 		}    	
 		return false;
    }        
   
  public void NoUnregister()
	{
		if ((phone==null)||(phone.core==null))
			return;

		phone.extendTimeout();    
  	}
	 
	 public String GetDeviceID() 
	 {
			if ((phone==null)||(phone.core==null))
				return "";
			else 
				return phone.getDeviceId();
	 }	
	
	 /**
	  * Reduces the raw push status to four values: 0 stays 0, 23 becomes 3, 12 or 13 become 2, and
	  * any other status gives 1. A missing phone or core and any exception also give 1, the same
	  * as an ordinary status.
	  */
	 public int GetPushNotifications()
	 {
		 try 
		 {
			if ((phone==null)||(phone.core==null))
				return 1;
			
			int state = phone.core.getPushStatus(true);
 			
 			if (phone.core.logLevel>=5)
				phone.core.logLine("apireq2 "+SipCore.pushStateName(state));
			
 			if (state==0)
 			{
 				return 0;
 			}	

 			if (state==23)
 			{
 				return 3;
 			}	

 			if ((state==12)||(state==13))
 			{
 				return 2;
 			}	
 			return 1;
		 }
		 catch (Throwable e) 
		 {
			 PutToDebugLogException(2,"SIPStack API_GetPushNotifications",e);
		 }		 
		 return 1;
	 }	

	 /**
	  * Returns the status from getPushStatus(raw) unchanged, or -1 when the stack is missing or
	  * the call throws.
	  */
	 public int GetPushNotificationsEx(boolean raw)
	 {
		 try 
		 {
			if ((phone==null)||(phone.core==null))
				return -1;
			
			int state = phone.core.getPushStatus(raw);
 			
 			if (phone.core.logLevel>=5)
				phone.core.logLine("apireq1 "+SipCore.boolToString(raw)+" "+SipCore.pushStateName(state));
			
			return state;
		 }
		 catch (Throwable e) 
		 {
			 PutToDebugLogException(2,"SIPStack API_GetPushNotificationsEx",e);
		 }		 
		 return -1;
	 }	

	 /**
	  * Normalises the inputs, may raise state 1 to 3, stores the changed gateway, client id and
	  * package name as parameters, applies the new state, and may then start runtime registration.
	  * It returns false when push is disabled for a non-zero state, when the state is invalid,
	  * when an exception is thrown, or when a positive state leaves the runtime state at 0 or
	  * below.
	  */
	 public boolean SetPushNotifications(int state,String clientid,String packagename,String gateway)
	 {
		try
		{
			if ((phone==null)||(phone.core==null))
				return false;
			
			if ((state!=0)&&SipCore.pushDisabled)
				return false;

			if (phone.core.logLevel>=5)
				phone.core.logMessage(5,"EVENT,apicall SetPushNotifications "+SipCore.intToString(state)+" / "+clientid+" / "+packagename+" / "+gateway,false);
		
			int oldstate = SipCore.pushState;
			// Read before setPushState runs, so the checks further down can detect a change from
			// runtime state 0 caused by this call.
			int oldstateAktual = phone.core.getRuntimeState();
			
			// A state outside 0 to 3, including -1, is replaced by the current SipCore.pushState;
			// for example 7 with a stored state of 1 becomes 1. The following range check can then
			// fail only if the stored value itself lies outside -1 to 3.
			if ((state<0)||(state>3))
				state = oldstate;

			if ((state<-1)||(state>3))
			{
				if (phone.core.logLevel>=5)
					phone.core.logMessage(5,"WARNING,invalid push state "+SipCore.intToString(state),false);
				
				return false;
			}

			common.pushDirty = true;
			
			if (clientid==null)
				clientid="";
			if (packagename==null)
				packagename="";
			if (gateway==null)
				gateway="";
			
			// Client ids of one to three characters are treated as invalid and dropped. An empty
			// id means the stored one is kept.
			if ((clientid.length()>0)&&(clientid.length()<4))
			{
				if (phone.core.logLevel>=5)
					phone.core.logMessage(5,"WARNING,invalid clientid / token: "+clientid,false);
				
				clientid="";							
			}	
				
			if ((packagename.length()>0)&&(packagename.length()<3))
			{
				if (phone.core.logLevel>=5)
					phone.core.logMessage(5,"WARNING,invalid packagename: "+packagename,false);
				
				packagename="";							
			}	

			// A single trailing semicolon is removed, so "com.x.app;" becomes "com.x.app".
			if ((packagename.length()>0)&&(packagename.charAt(packagename.length()-1)==';'))
			{
				packagename = packagename.substring(0,packagename.length()-1);
			}
			
			// State 1 is raised to 3 only when a gateway is given, a client id is known (passed or
			// stored), a package name or FCM token is available, pushState is not 2 and neither
			// push code is 12 or 23.
			if ((state==1)&&(gateway.length()>0))
			{
				if ((clientid.length()>0)||(SipCore.fcmClientId.length()>0))
				{	
					if ((packagename.length()>0)||(phone.core.getFcmToken(false).length()>0))
					{	
						if ((SipCore.pushState!=2)&&(phone.core.pushCodeA!=12)&&(phone.core.pushCodeA!=23)&&(phone.core.pushCodeB!=12)&&(phone.core.pushCodeB!=23))
							state = 3; 
					}	
				}	
			}	
			
			if (gateway.length()>0)
			{
				// The gateway is stored only for a positive state other than 2 and only when it
				// differs from the current one, so a repeated value does not rewrite the
				// parameter.
				if ((state>0)&&(state!=2)&&(!gateway.equals(SipCore.fcmGateway)))
				{
					SipCore.fcmGateway = gateway;
					phone.setParameter("fcmgateway",gateway);
				}
			}	
			
			if (clientid.length()>0)
			{
				if (!clientid.equals(SipCore.fcmClientId))
				{
					SipCore.fcmClientId = clientid;
					phone.setParameter("fcmclientid",clientid);						
				}	
			}	

			if (packagename.length()>0)
			{
				if (!packagename.equals(SipCore.packageName))
				{
					SipCore.packageName = packagename;
					phone.setParameter("packagename",packagename);						
				}	
			}	

			// A note is saved only when the state actually changes, recording the old and new
			// values with push debug info.
			if (SipCore.pushState!=state)
				common.saveNote("note_lastpushapiset","from "+SipCore.intToString(SipCore.pushState)+" to "+SipCore.intToString(state)+"  "+SipCore.pushDebugInfo());

			phone.core.setPushState(state, 5);
			
			if (phone.core.logLevel>=5)
				phone.core.logMessage(5,"EVENT,push notification fcm state set to "+SipCore.pushStateName(state)+" "+SipCore.pushStateName(phone.core.getPushStatus(false)),false);

			// Runtime start is attempted only for a positive state, a non-zero runtime handle, an
			// existing call manager and pushCodeA below 10.
			if ((state>0)&&(phone.core.runtimeHandle!=0)&&(phone.callManager!=null))
			{
				if (phone.core.pushCodeA<10)
				{
					int stateAktual = phone.core.getRuntimeState();
					// A change from runtime state 0 to 1 or 3 with state 1 or 2 triggers a direct
					// register call.
					if (((state==1)||(state==2))&&(oldstateAktual==0)&&((stateAktual==1)||(stateAktual==3)))
					{
						if (phone.core.logLevel>=5)
							phone.core.logLine("runtime init via direct");

						phone.register();
					}	

					// A change from runtime state 0 to 2 or above with state 1 or 3 sends event 34
					// through the call manager, but only while its init is not done and the core
					// is ready. With state 1 and a runtime state of 3 both this branch and the
					// register above run.
					if (((state==1)||(state==3))&&(oldstateAktual==0)&&(stateAktual>=2))
					{
						if (phone.core.isRuntimeReady())
						{	
							if (!phone.callManager.initDone)
							{	
								if (phone.core.logLevel>=5)
									phone.core.logLine("runtime init via gateway");

								phone.callManager.sendEvent(34,null,-1,"","");
							}	
						}	
					}	
					
				}	
			}	

			if ((state>0)&&(phone.core.getRuntimeState()<=0))
			{
				if (phone.core.logLevel>=5)
					phone.core.logMessage(5,"WARNING,unable to set push",false);
				
				return false;
			}	
			
			return true;
		}
		catch (Throwable e) 
		{
			PutToDebugLogException(2,"SIPStack SetPushNotifications",e);
		}	
		return false;
	 }	
	 
	 
	//----------------------------------------------------------------------------------------------------------------------------------------------------------------------
	// gutility API calls
	
	private GUtility gutility = null;
	
	/**
	 * Built once with the `phone` value present at the first call, which may be null. Later calls
	 * return the same object even if `phone` is replaced afterwards.
	 */
	public GUtility GetGUtilityObj()
	{
		if (gutility!=null)
			return gutility;
		
	 	gutility = new GUtility(phone);
	 	return gutility;
	}	

}
