/*
 * Exposes a single facade over a SIP phone account and its engine, building them lazily and
 * handing almost every public call on to the account (phone) or the engine, with fallback values
 * such as false, "" or -1 when they are not built yet. One instance is held in a static slot: the
 * constructor fills it, GetObj and GetWebPhoneObj read it, and the stop and exit methods clear it
 * when it still points at the stopping instance. Init or Start should run first to build phone and
 * engine, store the context and record the calling thread's id on the engine. While VideoCall has
 * attached a video fragment, many call-control methods send a script call such as
 * webphone_api.hangup() to that fragment, either instead of the account or in addition to it.
 * Video RTP, ring, status, sound and log helpers read and write engine fields directly rather than
 * going through the account.
 */
package com.lanmelio.jvoip;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.lanmelio.mizudroid.sipstack.ContactEntry;
import com.lanmelio.mizudroid.sipstack.PermissionHelper;
import com.lanmelio.mizudroid.sipstack.SipEndpoint;
import com.lanmelio.mizudroid.sipstack.SipEngine;
import com.lanmelio.mizudroid.sipstack.Utilities;
import com.lanmelio.mizudroid.sipstack.SipAccount;
import com.lanmelio.mizudroid.sipstack.VideoFragment;
import com.lanmelio.mizudroid.sipstack.ConfigWorker;

import java.io.InputStream;

import javax.net.ssl.SSLContext;

public class SipStack {

	/**
	 * Static slot for the current stack. Each constructor run overwrites it, and Stop, FullStop,
	 * Exit and ExitEx clear it only if it still refers to the instance being stopped.
	 */
	private static SipStack gsipstackinstance = null;
	/**
	 * The account that most methods delegate to. It stays null until Init, Start or GetWebPhoneObj
	 * builds it, which is why nearly every method begins with a null check on it.
	 */
	public SipAccount phone = null;
	/**
	 * Context given to Init. It is used when the account, the engine or the permission request
	 * needs one, and as the fallback in GetWebPhoneObj(Context).
	 */
	private Context context = null;
    /**
     * Copy of phone.engine that Init, Start and GetWebPhoneObj keep in step. The stop methods pass
     * it to ConfigWorker, and Stop(boolean) clears it.
     */
    public SipEngine common = null;
    /**
     * Video fragment currently attached. While it is non-null, many calls are routed to it through
     * VideoAPI. VideoCall sets it, and it is always reset together with videofragmentResId and
     * videofragmentactivity.
     */
    public VideoFragment gdvideo = null;
    /**
     * Container view id the video fragment was added to. RemoveVideo looks the fragment up by this
     * id, and a value below 1 means no fragment is attached.
     */
    public int videofragmentResId = 0;
    public FragmentActivity videofragmentactivity = null;
	/**
	 * Makes the camera and microphone permission check in VideoCall run at most once per stack
	 * instance.
	 */
	public boolean cameraccesschecked = false;
	/**
	 * Builder that GetLogs reuses across calls to join log lines.
	 */
	public StringBuilder retlogs = null;
	/**
	 * Created by GetGUtilityObj on first use and returned on every later call.
	 */
	private Utilities gutility = null;

	/**
	 * Registers the new object as the static instance and resets the static shuttingDown flag that
	 * FullStop raises.
	 */
	public SipStack()
	{
		gsipstackinstance = this;
		SipEngine.shuttingDown = false;
	}

	/**
	 * Returns the existing instance or constructs one. The constructor already stores itself in
	 * the static slot, so the assignment here only repeats that.
	 */
	public static SipStack GetObj() {
		if ( gsipstackinstance != null )
			return gsipstackinstance;
		gsipstackinstance = new SipStack();
		return gsipstackinstance;
	}

	/**
	 * Returns the static stack's account, building it on first use. The new account is a
	 * SipAccount with the stored context and no owning stack, and an engine is attached to it if
	 * the account did not make one. The calling thread's id is stored on the engine and common is
	 * updated. Returns null when no stack exists or when construction throws.
	 */
	public static SipAccount GetWebPhoneObj() {
		try
		{
			SipStack stack = gsipstackinstance;
			if ( stack == null ) return null;
			if ( stack.phone != null )
				return stack.phone;
			else
			{
				stack.phone = new SipAccount( stack.context, null);
				if ( stack.phone.engine == null )
				{
					stack.phone.engine = new SipEngine( gsipstackinstance.context );
					stack.phone.engine.attach( gsipstackinstance.phone );
				}
				gsipstackinstance.phone.engine.threadId = Thread.currentThread().getId();
				gsipstackinstance.common = gsipstackinstance.phone.engine;
				return stack.phone;
			}
		}
		catch ( Throwable err )
		{
			return null;
		}
	}
	/**
	 * Works like the no-argument form, but the given context is used for the new account and
	 * engine, falling back to the stack's stored context when it is null. Once the account exists,
	 * the argument is ignored.
	 */
	public static SipAccount GetWebPhoneObj( Context context ) 
	{
		try
		{
			SipStack stack = gsipstackinstance;
			if ( stack == null ) return null;
			if ( stack.phone != null )
				return stack.phone;
			else
			{
				if ( context == null ) context = stack.context;
				stack.phone = new SipAccount( context, null);
				if ( stack.phone.engine == null )
				{
					stack.phone.engine = new SipEngine( context );
					stack.phone.engine.attach( gsipstackinstance.phone );
				}
				gsipstackinstance.phone.engine.threadId = Thread.currentThread().getId();
				gsipstackinstance.common = gsipstackinstance.phone.engine;
				return stack.phone;
			}
		}
		catch ( Throwable err )
		{
			return null;
		}
	}
	
	/**
	 * Shorthand for a video script call with no arguments. For example, VideoAPI("hangup") sends
	 * webphone_api.hangup().
	 */
	private boolean VideoAPI( String funcname )
	{
		return VideoAPI( funcname, "" );
	}
	
	/**
	 * Builds the script text webphone_api.<funcname>(<param>) and passes it to the fragment's
	 * invoke. param is inserted verbatim, so string arguments must already be quoted with
	 * jsString. For example, funcname setline with param 3 gives webphone_api.setline(3). Returns
	 * false when no fragment is attached or when invoke throws.
	 */
	private boolean VideoAPI( String funcname, String param )
	{
		try
		{
			if ( gdvideo == null ) return false;
			return gdvideo.invoke( "webphone_api."+funcname+"("+param+")" );
		}
		catch( Throwable err )
		{
            SipEngine.getInstance().log( 2, "VideoAPI", err );
			return false;
		}
	}	

	private static String jsString( String value )
	{
		if ( value == null ) return "''";
		// The initial capacity covers the two quotes; escapes grow the builder as needed.
		StringBuilder sb = new StringBuilder( value.length()+2 );
		sb.append( '\'' );
		for ( int i=0; i<value.length(); i++ )
		{
			char c = value.charAt(i);
			if ( c=='\\' || c=='\'' || c=='"' ) sb.append( '\\' ).append( c );
			else if ( c<0x20 || c=='<' || c=='>' || c=='\u2028' || c=='\u2029' ) sb.append( String.format( "\\u%04x", (int)c ) );
			else sb.append( c );
		}
		sb.append( '\'' );
		return sb.toString();
	}
	
	/**
	 * With a video fragment attached, the accept goes only to the fragment. Otherwise the account
	 * accepts media, with both passed through.
	 */
	@Deprecated
	private void VideoAccept( int callid, int profile, boolean both )
	{
		if ( phone == null ) return;
		if ( gdvideo != null )
		{
			VideoAPI( "accept" );
			return;
		}
		phone.acceptMedia( both );
	}

	
	/**
	 * Reports true only when the account has an incoming video, the global video mode lies in 3..6
	 * and the engine's video state lies in 4..6. Any missing piece or any exception yields false.
	 */
	private boolean VideoDisplayAccept()
	{
		if( phone == null ) return false;
		try
		{
			SipEngine common = phone.engine;
			if( common == null) return false;
			if( phone.callManager == null ) return false;
			if ( SipEngine.videoMode<=2 ||  SipEngine.videoMode>=7 ) return false;
			if ( common.videoState<=3 || common.videoState>=7) return false;
			boolean id = phone.hasIncomingVideo();
			if (id) return true;
			return false;
		}
		catch(Throwable err)
		{
			phone.engine.log(4, "API_VideoDisplayAccept", err);return false;
		}
	}

	/**
	 * Picks a codec name. It defaults to H263, switches to H264 when the engine's codecType
	 * exceeds 1, and is replaced by the name of the current endpoint's negotiated video payload
	 * when that name is non-empty. Returns an empty string only when there is no account.
	 */
	private String VideoGetCodec()
	{
		if( phone == null ) return "";
		String ret = "H263";
		try
		{
			SipEngine common = phone.engine;
			if( common == null) return ret;
			ret = common.codecType>1 ? "H264" : "H263"; 
			if( phone.callManager == null ) return ret;
			SipEndpoint ep = phone.callManager.currentEndpoint();
			if( ep == null ) 
			{
				if ( phone.engine.logLevel>=5 ) phone.logEvent( 5, "WARNING,apicall API_VideoGetCodec no ep ret "+ret );
				return ret;
			}
			String std = phone.engine.codecName( ep.negotiateVideoPayload() );
			if ( std.length()>0 ) ret = std;
			if ( phone.engine.logLevel>=5 ) phone.logEvent( 5, "EVENT,apicall API_VideoGetCodec ret "+ret );
		}
		catch( Throwable err )
		{
			phone.engine.log( 1, "API_VideoGetCodec", err );
		}
		return ret;
	}
	
	private String VideoGetCointainer()
	{
		if( phone == null ) return "";
		return phone.getContainer();
	}	

	private int VideoGetQuality()
	{
		return 0;
	}	
	
	/**
	 * Uses the same selection as VideoGetCodec, but for the RTP payload number. It defaults to
	 * 126, then takes the engine's H.264 or H.263 payload according to codecType, then the
	 * negotiated payload if that is positive. For instance, codecType 2 with a negotiated payload
	 * of 0 returns h264Payload.
	 */
	private int VideoGetPayload()
	{
		if( phone == null ) return 126;
		int ret = 126;
		try
		{
			SipEngine common = phone.engine;
			if( common == null) return ret;
			ret = common.codecType>1 ? common.h264Payload : common.h263Payload; 
			if( phone.callManager == null ) return ret;
			SipEndpoint ep = phone.callManager.currentEndpoint();
			if( ep == null ) 
			{
				if ( phone.engine.logLevel>=5 ) phone.logEvent( 5, "EVENT,apicall API_VideoGetPayload no ep ret "+ret );
				return ret;
			}
			int payload = ep.negotiateVideoPayload();
			if ( payload>0 ) ret = payload;
			if ( phone.engine.logLevel>=5 ) phone.logEvent( 5, "EVENT,apicall API_VideoGetPayload ret "+ret );
		}
		catch( Throwable err )
		{
			phone.engine.log( 1, "API_VideoGetPayload", err );
		}
		return ret;
	}	
	
	
	private boolean StopVideo( int callid, int profile )
	{
		return RemoveVideo();
	}

	private String GetVideoRTPAddrForPlayback()
	{
		if( phone == null ) return "";
		return phone.getRtpAddress();
	}
	

	/**
	 * Feeds one outgoing video RTP packet to the video endpoint. The endpoint is cached in the
	 * engine's videoEndpoint and looked up again by call id when it is absent, or when a positive
	 * callid does not match its callId4. The videoWaiting and videoActive flags flip only on
	 * transitions, so the event and warning logs fire once per change rather than once per packet.
	 * Returns false when no endpoint can be found.
	 */
	private boolean SendVideoRTP ( int callid, byte[] data, int len ) 
	{
		if ( phone == null ) return false;
		try
		{
			SipEngine common = phone.engine;
			if ( common != null && phone.callManager != null)
			{
				SipEndpoint ep = common.videoEndpoint;
				// A callid of 0 or below accepts whatever endpoint is cached.
				if ( ep == null || (callid>0 && ep.callId4!=callid) )
				{
					ep = phone.callManager.lookupEndpoint(callid, 0);
					if( ep != null ) common.videoEndpoint = ep;
				}
				if( common.videoEndpoint != null )
				{
					if ( phone.videoWaiting )
					{
						phone.videoWaiting = false;
						phone.videoActive = true;
						phone.logEvent( 5, "EVENT,apicall API_SendVideoRTP "+Integer.toString(len) );
					}
					common.videoEndpoint.onVideoRtp( common.localAddress(), 55555, data, len );
				}
				else 
				{
					if ( phone.videoActive )
					{
						phone.videoActive = false;
						phone.videoWaiting = true;
						if ( phone.engine.logLevel>=7 ) phone.logEvent( 7, "WARNING,apicall API_SendVideoRTP "+Integer.toString(len)+" but no ep" );
					}
					return false;
				}
			}
			else return false;
		}
		catch( Throwable err )
		{
			phone.engine.log(4, "API_SendVideoRTP", err);
			return false;
		}
		return true;
	}  

	
	/**
	 * Logs an exception through the engine when one exists; otherwise it goes to the Android log
	 * and the engine's static logger. If logging itself throws, only the message reaches the
	 * Android log. A null message is replaced so the calls below never receive null.
	 */
	private void PutToDebugLogException(int loglevel, String msg, Throwable err)
	{
		if( msg == null ) msg = "unknownnull";
		try
		{
			if( phone != null && phone.engine != null) phone.engine.log(loglevel, msg, err);
			else
			{
				Log.v("AJVoIP",msg);
				SipEngine.logStatic(msg, err);
			}
		}
		catch( Throwable err2)
		{
			Log.v("AJVoIP", msg);
		}
	}

	/**
	 * Stores the context and builds the account (owned by this stack) and its engine if they are
	 * missing. Repeat calls keep the existing objects but always refresh the thread id and common.
	 * Logs and returns false if anything throws.
	 */
	public boolean Init(Context context)
	{
		try
		{
			this.context = context;
			if ( phone == null ) phone = new SipAccount(context, this);		
			if ( phone.engine == null )
			{
				phone.engine = new SipEngine(this.context);
				phone.engine.attach(phone);
			}
			phone.engine.threadId = Thread.currentThread().getId();
			common = phone.engine;
			return true;
		}
		catch(Throwable err)
		{
			PutToDebugLogException( 1,"SIPStack Init", err );
			return false;
		}
	}
	
	/**
	 * Works like Init(Context) but passes arg to the account constructor. The value takes effect
	 * only when the account is created here.
	 */
	public boolean Init(Context context, int arg )
	{
		try
		{
			this.context = context;

			if ( phone == null ) phone = new SipAccount(context, this, arg);		
			if ( phone.engine == null )
			{
				phone.engine = new SipEngine(this.context);
				phone.engine.attach(phone);
			}
			phone.engine.threadId = Thread.currentThread().getId();
			common = phone.engine;
			return true;
		}
		catch(Throwable err)
		{
			PutToDebugLogException( 1,"SIPStack InitB", err );
			return false;
		}
	}

	/**
	 * Builds the account and engine as Init does, reusing the context stored earlier, then starts
	 * the account session. If called before Init, the stored context is still null.
	 */
	public boolean Start()
	{
		try
		{
			if ( phone == null ) phone = new SipAccount(context, this);	
			if ( phone.engine == null )
			{
				phone.engine = new SipEngine(this.context);
				phone.engine.attach(phone);
			}
			phone.engine.threadId = Thread.currentThread().getId();
            common = phone.engine;
			phone.startSession(false);
			return true;
		}
		catch(Throwable err)
		{
			PutToDebugLogException( 1,"SIPStack Start", err );
			return false;
		}
	}	   

	@Deprecated
	public boolean StartStack()
	{
		if ( phone == null ) return false;
		return phone.startStack();
	}	
	
	/**
	 * Returns the engine, preferring the account's and creating one for it when absent. Without an
	 * account, it falls back to the cached common engine, creating and caching one with the
	 * current thread id if none exists.
	 */
	public SipEngine GetCommonObj()
	{
        if ( phone != null )
        {
	    	if ( phone.engine != null ) return phone.engine;
	    	else
	    	{
	    		phone.engine = new SipEngine(context);
	            phone.engine.threadId = Thread.currentThread().getId();
	    		phone.engine.attach(phone);
	    		return phone.engine;
	    	}
        }
        if( common != null ) return common;
        common = new SipEngine(context);
    	common.threadId = Thread.currentThread().getId();
    	common.attach(phone);
		return common;
	}

    /**
     * Detaches any video fragment before asking the account to restart.
     */
    public boolean ReStart()
    {
		RemoveVideo();
    	if ( phone == null ) return false;
        return phone.restart();
    }
	
	/**
	 * Raises the static shuttingDown flag, then hands the engine and this stack to a ConfigWorker
	 * with mode 11. Exceptions are swallowed, so this method never throws to the caller.
	 */
	public void FullStop()
	{
		try
		{
        	SipEngine.shuttingDown = true;
        	new ConfigWorker( common, 11, this );
    		if ( gsipstackinstance == this ) 
    			gsipstackinstance = null;
		}
		catch(Throwable err)
		{
		}
	}	
	
	/**
	 * Hands shutdown to a ConfigWorker with mode 10 and drops the static instance. Unlike
	 * FullStop, it leaves the shuttingDown flag unchanged.
	 */
	public void Stop()
	{
		try
		{
        	new ConfigWorker( common, 10, this );
    		if ( gsipstackinstance == this ) 
    			gsipstackinstance = null;
		}
		catch(Throwable err)
		{
		}
	}	
	
	/**
	 * Stops directly in this call. It removes video, raises the class-wide stopLevel to at least
	 * 1, and shuts the account down with level 2 when justRegister is true or 0 otherwise. common
	 * is cleared but phone is kept.
	 */
	public void Stop( boolean justRegister )
	{
		try
		{
        	RemoveVideo();
        	
        	if( phone == null ) return;
        	
            if (SipAccount.stopLevel<1) SipAccount.stopLevel = 1;
            if( justRegister ) phone.shutdown(2);
            else phone.shutdown(0);
            
			common = null;

    		if ( gsipstackinstance == this ) 
    			gsipstackinstance = null;
		}
		catch(Throwable err)
		{
		}
	}	
	
	/**
	 * Exit path through ConfigWorker mode 12; ExitEx below uses mode 13. Both clear the static
	 * instance.
	 */
	public void Exit()
	{
		try
		{
        	new ConfigWorker( common, 12, this );
    		if ( gsipstackinstance == this ) 
    			gsipstackinstance = null;
		}
		catch(Throwable err)
		{
		}
	}
	
    
    public void ExitEx()
    {
        try
        {
        	new ConfigWorker( common, 13, this );
    		if ( gsipstackinstance == this ) 
    			gsipstackinstance = null;
        }
        catch ( Throwable err )
        {}
    }

	/**
	 * Waits on the account with a default of 3000 ms.
	 */
	public boolean WaitFor()
	{
		try
		{
			if ( phone == null ) return false;
			return phone.waitFor(3000);
		}
		catch(Throwable err)
		{
			PutToDebugLogException( 2,"SIPStack WaitFor", err );
			return false;
		}	
	}
	
	public boolean WaitFor( int msec )
	{
		try
		{
			if ( phone == null ) return false;
			return phone.waitFor( msec );
		}
		catch(Throwable err)
		{
			PutToDebugLogException( 2,"SIPStack WaitFor", err );
			return false;
		}	
	}
	
	public void MightStop() 
	{
		try
		{
			if ( phone == null ) return;
			phone.mightStop();
		}
		catch(Throwable err)
		{
			PutToDebugLogException( 2,"SIPStack API_MightStop", err );
		}	
		
	}
	
	public void SaveSettings()
	{
		try
		{
			if ( phone == null ) return;
			phone.saveSettings(1);
		}
		catch(Throwable err)
		{
			PutToDebugLogException( 2,"SIPStack SaveSettings", err );
		}	
	}
	
	/**
	 * Tells an attached video fragment to delete its settings too, then deletes the account's
	 * settings with this id.
	 */
	public boolean DelSettings( int id )
	{
		if (gdvideo!=null) VideoAPI("delsettings",Integer.toString(id));
		if ( phone == null ) return false;
		return phone.deleteSettings(id);
	}
	
	/**
	 * The video fragment gets delsettings(1), and the account clears all settings.
	 */
	public boolean DelSettings()
	{
		if (gdvideo!=null) 
			VideoAPI("delsettings",Integer.toString(1));
		if ( phone == null ) return false;
		return phone.clearSettings();
	}	
	
	public void ClearSettings()
	{
		if (gdvideo!=null) VideoAPI("delsettings",Integer.toString(1));
		if ( phone == null ) return;
		phone.clearSettings();
	}

	public String GetVersion()
	{
		if ( phone == null ) return "Unknown";
		return phone.getVersion();
	}

	/**
	 * Returns a text status for a line. A pending engine status wins: its text gets the code
	 * appended and is returned, so Registering with 401 gives Registering (401). Otherwise the
	 * line is resolved and the endpoint's state2 is turned into text. The code variable tracks
	 * progress, so a logged exception shows how far the method got.
	 */
	public String GetStatus( int phoneid )
	{
		if ( phone == null ) return "Not Initialized";
		int code = 0;
		try
		{
			if ( phone.engine == null ) return "ERROR: not initialized";
			if ( phone.engine.logLevel>=5 ) phone.logEvent( 5, "EVENT,apicall API_GetStatus "+Integer.toString(phoneid) );

			if ( phone.engine.hasPendingStatus() )
				{ phone.engine.setStatusText(phone.engine.statusText + " ("+Integer.toString(phone.engine.statusCode)+")"); return phone.engine.statusText + " ("+Integer.toString(phone.engine.statusCode)+")"; }

			SystemClock.elapsedRealtime();
			code = 1;
			// A line below 1 selects the default line when one is set, except -2, which passes
			// through unchanged. For example, 0 with defaultLine 2 becomes 2.
			if ( phoneid<1 && phoneid!=-2 ) if ( phone.defaultLine>0 ) phoneid = phone.defaultLine;

            code = 3;
            if ( phone.callManager == null )
            {
				if ( phone.engine.logLevel>=8 ) phone.logEvent( 8, "EVENT,apicall API_GetStatus retB for line "+Integer.toString(phoneid)+" is: Init" );
            	return "Init";
            }

            SipEndpoint ep = phone.callManager.endpointForLine(phoneid,false);
            code = 4;
            if ( ep != null )
            {
                code = 5;
                String ret = phone.engine.stateText(ep.state2);
				if ( phone.engine.logLevel>=8 ) phone.logEvent( 8, "EVENT,apicall API_GetStatus retE for line "+Integer.toString(phoneid)+" is: "+ret );
                return ret;
			}
			else
			{
				if ( phone.engine.logLevel>=8 ) phone.logEvent( 8, "EVENT,apicall API_GetStatus retC for line "+Integer.toString(phoneid)+" is: Unknown" );
				return "Unknown";				
			}
		}
		catch ( Throwable err )
		{
			phone.engine.log( 1, "API_GetStatus "+code, err );
			return "Unknown";
		}		
	}
	
	/**
	 * Numeric form of GetStatus. Returns the endpoint's state2, or 0 when the stack is not
	 * initialized, when a status is pending (its text is still updated), or when no endpoint
	 * matches.
	 */
	public int GetStatusId( int phoneid )
	{
		if ( phone == null ) return 0;
		int code = 0;
		try
		{
			if ( phone.engine != null )
			{
				if ( phone.engine.logLevel>=5 ) phone.logEvent( 5, "EVENT,apicall API_GetStatus" );
				
				if ( phone.engine.hasPendingStatus() )
					phone.engine.setStatusText(phone.engine.statusText + " ("+Integer.toString(phone.engine.statusCode)+")");
				else
				{
					code = 1;
					if ( phoneid<1 && phoneid!=-2 ) if ( phone.defaultLine>0 ) phoneid = phone.defaultLine;

	                code = 3;
	                if ( phone.callManager != null )
	                {
		                SipEndpoint ep = phone.callManager.endpointForLine(phoneid,false);
		                if ( ep != null )
		                {
		                	code = 5;
		                	return ep.state2;
		                }
	                }
				}
			}
			return 0;
		}
		catch ( Throwable err )
		{
			phone.engine.log( 1, "API_GetStatusId "+code, err );
			return 0;
		}
	}
	
	public String GetStatus( int phoneid, int reginfo )
	{
		if ( phone == null ) return "Not Initialized";
		return phone.getStatusMessage( phoneid, reginfo );
	}
	   
    /**
     * The VoiceRecord overloads fill in defaults before delegating: -2 for profileID2, an empty
     * prompt, profile 2 and call 4 when those are omitted.
     */
    public boolean VoiceRecord( int callID, int profileID, String prompt )
    {
    	if ( phone == null ) return false;
    	return phone.voiceRecord( callID, profileID, prompt, -2 );
    }
    
    public boolean VoiceRecord( int callID, int profileID, String prompt, int profileID2 )
    {
    	if ( phone == null ) return false;
    	return phone.voiceRecord( callID, profileID, prompt, profileID2 );
    }
    
    public boolean VoiceRecord( int callID, int profileID)
    {
    	if ( phone == null ) return false;
    	return phone.voiceRecord( callID, profileID, "", -2 );
    }
    
    public boolean VoiceRecord( int callID) 
    {
    	if ( phone == null ) return false;
    	return phone.voiceRecord( callID, 2, "", -2 );
    }
    
    public boolean VoiceRecord( String prompt )
    {
    	if ( phone == null ) return false;
    	return phone.voiceRecord( 4, 2, prompt, -2 );
    }

    public boolean VoiceRecord() 
    {
    	if ( phone == null ) return false;
    	return phone.voiceRecord( 4, 2, "", -2 );
    }    
	
    public boolean SetCredentialsMD5( String user, String realm, String uri, String md5 )
    {
    	if ( phone == null ) return false;
    	return phone.setCredentialsMd5( user, realm, uri, md5 );
    }    

    /**
     * Stages new credentials on the account instead of applying them. user, pass and realm go to
     * pending fields, the pending hash is emptied and credsDirty is set. The password is masked in
     * the log. Returns false when there is no engine.
     */
    public boolean SetCredentials( String user, String pass, String realm )
    {
		if ( phone == null ) return false;
		if ( phone.engine != null )
		{
			if ( phone.engine.logLevel>=5 ) phone.logEvent( 5, "EVENT,apicall API_SetCredentials2 "+user+",***" );

            SystemClock.elapsedRealtime();

			phone.pendingHash = "";
			phone.pendingUser = user;
			phone.pendingPass = pass;
			phone.pendingRealm = realm;
			phone.credsDirty = true;
            return true;
		}
		return false;
    }

    public boolean SetCredentials( String callerID, String user, String pass, String realm, String uri )
    {
		if ( phone == null ) return false;
		return phone.setCredentialsFull( callerID, user, pass, realm, uri );
    }
    
    @Deprecated
    public boolean SetCredentials( )
    {
		if ( phone == null ) return false;
		return phone.applyCredentials();
    }
    
    
	public boolean RegisterEx( String tonumber )
	{ 
		if ( phone == null ) return false;
		return phone.registerEx( tonumber );
	}
	
    /**
     * The Register variants notify an attached video fragment first but do not return its result.
     * The account then registers, with realm and target left empty in this form.
     */
    public boolean Register( String callerID, String user, String pass, boolean blocking )
    {
    	if ( gdvideo!=null ) VideoAPI("register");
		if ( phone == null ) return false;
		return phone.registerAccount( callerID, user, pass, "", "", blocking );
    }
    
    public boolean Register( String callerID, String user, String pass, String realm, String tonumber, boolean blocking )
    { 
    	if ( gdvideo!=null ) VideoAPI("register");
		if ( phone == null ) return false;
		return phone.registerAccount( callerID, user, pass, realm, tonumber, blocking );
    }
    
    public boolean Register()
    { 
    	if ( gdvideo!=null ) VideoAPI( "register" );
    	if ( phone == null ) return false;
		return phone.registerCurrent();
    }
    
	   
	/**
	 * With a video fragment attached, the fragment's result is returned and the account is not
	 * unregistered. Otherwise the account is called with an empty hash and user, profile 0 and a
	 * second profile of -1.
	 */
	public boolean Unregister()
	{
		try
		{
			if ( gdvideo!=null ) return VideoAPI("unregister");
			if ( phone == null ) return false;
			return phone.unregister( "", "", 0, -1 );
		}
		catch(Throwable err)
		{
			PutToDebugLogException( 2,"SIPStack Unregister", err );
			return false;
		}	
	}

	public boolean Unregister( int profileID )
	{
		try
		{
			if ( gdvideo!=null ) return VideoAPI("unregister");
			if ( phone == null ) return false;
			return phone.unregister( "", "", profileID, -1 );
		}
		catch(Throwable err)
		{
			PutToDebugLogException( 2,"SIPStack Unregister", err );
			return false;
		}	
	}
	
	/**
	 * Unregisters by user name. This overload and the hash-based ones below go straight to the
	 * account without consulting the video fragment.
	 */
	public boolean Unregister( String username )
	{
		try
		{
			if ( phone == null ) return false;
			return phone.unregister( username, "", -1, -1 );
		}
		catch(Throwable err)
		{
			PutToDebugLogException( 2,"SIPStack Unregister", err );
			return false;
		}	
	}

	public boolean Unregister( String hash, int profileID )
	{
		try
		{
			if ( phone == null ) return false;
			return phone.unregister( hash, "", profileID, -1 );
		}
		catch(Throwable err)
		{
			PutToDebugLogException( 2,"SIPStack Unregister", err );
			return false;
		}	
	}
	
	public boolean Unregister( String hash, String user, int profileID )
	{
		try
		{
			if ( phone == null ) return false;
			return phone.unregister( hash, user, profileID, -1 );
		}
		catch(Throwable err)
		{
			PutToDebugLogException( 2,"SIPStack Unregister", err );
			return false;
		}	
	}
	
	public boolean Unregister( String hash, String user, int profileID, int profileID2 )
	{
		try
		{
			if ( phone == null ) return false;
			return phone.unregister( hash, user, profileID, profileID2 );
		}
		catch(Throwable err)
		{
			PutToDebugLogException( 2,"SIPStack Unregister", err );
			return false;
		}	
	}
	  
	public void CheckConnection() 
	{
		try
		{
			if ( phone == null ) return;
			phone.checkConnection();
		}
		catch(Throwable err)
		{
			PutToDebugLogException( 2,"SIPStack API_CheckConnection", err );
		}	
	}
	   
	@Deprecated
	public boolean HTTPKeepAlive()
	{
		try
		{
			if ( phone == null ) return false;
			return phone.httpKeepAlive();
		}
		catch(Throwable err)
		{
			PutToDebugLogException( 2,"SIPStack HTTPKeepAlive", err );
			return false;
		}	
	}
	   
	/**
	 * Stops ringing by zeroing ringMode and setting ringStopped. ringLevel is filled only while it
	 * is still below 1, and ringUntil is set 6000 ms ahead on the elapsed-realtime clock.
	 */
	public boolean StopRing( int ringtype )
	{
		if ( phone == null ) return false;
   		SipEngine common = phone.engine;
   		if ( common == null ) return false;
   		if ( phone.engine.logLevel>=5 ) phone.logEvent( 5, "EVENT,API_StopRing" );
   		common.ringMode = 0;
   		common.ringStopped = true;
   		if( common.ringLevel<1 ) common.ringLevel=254;
		common.ringUntil = SystemClock.elapsedRealtime()+6000;
		return true;
	}

	/**
	 * Reverses StopRing: clears ringUntil and ringStopped and sets ringMode to 1.
	 */
	public boolean StartRing( int ringtype )
	{
		if ( phone == null ) return false;
   		SipEngine common = phone.engine;
   		if ( common == null ) return false;
		common.ringUntil = 0;
		common.ringMode = 1;
		common.ringStopped = false;
		return true;
	}
	
    public boolean NATKeepAlive( String address ) 
    {
		if ( phone == null ) return false;
		return phone.natKeepAlive( address );
    }

    public boolean CapabilityRequest( String dest, String headers )
    {
		if ( phone == null ) return false;
		return phone.capabilityRequest( dest, headers ); 
    }
    
	public boolean CapabilityRequest()
	{
		if ( phone == null ) return false;
		return phone.capabilityRequest( "", "" );
	}
    
	public String LineToCallID( int lineid )
	{
		try
		{
			if( phone == null ) return "";
			return phone.callIdForLine(lineid);
		}
		catch( Throwable err )
		{
			PutToDebugLogException( 2, "API_LineToCallID", err );
			return "";
		}
	}
	
	/**
	 * -1 means no line matched the id, there is no account, or an error occurred.
	 */
	public int CallIDToLine( String callid )
	{
		try
		{
			if( phone == null ) return -1;
			return phone.lineForCallId(callid);
		}
		catch( Throwable err )
		{
			PutToDebugLogException( 2, "API_CallIDToLine", err );
			return -1;
		}
	}
	
    public String NextCallID( String callid )
    {
    	try
		{
			if( phone == null ) return "";
			return phone.nextCallId(callid);
		}
		catch( Throwable err )
		{
			PutToDebugLogException( 2, "API_NextCallID", err );
			return "";
		}
    }

	/**
	 * With a video fragment attached, the line number goes to it unquoted and the fragment's
	 * result is returned.
	 */
	public boolean SetLine( int lineNumber )
	{
		try
		{
			if ( gdvideo!=null ) 
			{ return VideoAPI("setline",Integer.toString(lineNumber)); }
			if( phone == null ) return false;
			return phone.setLine(lineNumber);
		}
		catch( Throwable err )
		{
			PutToDebugLogException( 2,"SIPStack SetLine", err );
			return false;
		}
	}

	/**
	 * Same as SetLine, but the line is passed as a quoted string through jsString.
	 */
	public boolean SetLineEx( String line )
	{
		try
		{
			if ( gdvideo!=null ) return VideoAPI( "setline", jsString(line) );
			if( phone == null ) return false;
			return phone.setLineEx( line );
		}
		catch( Throwable err )
		{
			PutToDebugLogException( 2,"SIPStack SetLineEx", err );
			return false;
		}
	}
	
    public int GetLine( ) 
    { 
    	if ( phone == null || phone.engine == null ) return -1;
    	return phone.getLine();
    }    
	
	
	public boolean Call( int phoneid, String tonumber )
	{
		try
		{
			if ( phone == null ) return false;
			return phone.placeCall( phoneid, tonumber );
		}
		catch(Throwable err)
		{
			PutToDebugLogException( 2,"SIPStack Call", err );
			return false;
		}
	}	
	
	public boolean Call( int phoneid, String tonumber, int profileID )
	{
		try
		{
			if ( phone == null ) return false;
			return phone.callAdvanced( phoneid, tonumber, profileID, 2, 2 );
		}
		catch(Throwable err)
		{
			PutToDebugLogException( 2,"SIPStack Call", err );
			return false;
		}
	}	
	
	public boolean Call( int phoneid, String tonumber, boolean video )
	{
		try
		{
			if ( phone == null ) return false;
			return phone.placeCall( phoneid, tonumber );
		}
		catch(Throwable err)
		{
			PutToDebugLogException( 2,"SIPStack Call", err );
			return false;
		}
	}	

	/**
	 * Mode 1 is refused with a log message pointing to VideoCall; any other mode goes to the
	 * account.
	 */
	@Deprecated
	public boolean CallEx( int subaccount, String target, int mode )
	{
		if ( phone == null ) return false;
		if ( mode==1 ) 
		{
			SipEngine.getInstance().logLine( 2, "ERROR, use the API VideoCall!", false );
			return false;
		}
		return phone.callWithLine(subaccount, target, mode);
	}
	
    /**
     * Detaches the video fragment. If the fragment, a valid container id or the activity is
     * missing, all three fields are reset and false is returned. Otherwise the fragment is told to
     * hang up and stop, the fragment in the container is removed, and the fields are reset.
     * Failures also end with the fields reset, so gdvideo is null afterwards on every path.
     */
    public boolean RemoveVideo() 
    {
    	try
    	{
            if (gdvideo==null || videofragmentResId<1 || videofragmentactivity==null )
            {gdvideo=null;videofragmentResId=0;videofragmentactivity=null;return false;}

            // Errors from the script calls are logged here so they do not prevent removing the
            // fragment.
            try
            {
                VideoAPI("hangup");
                VideoAPI("stop");
            }
            catch (Throwable err)
            {
                SipEngine.getInstance().log( 2, "StopVideoInner", err );
            }

            // commitAllowingStateLoss lets the removal go through even after the activity has
            // saved its state, where a plain commit would throw.
            videofragmentactivity.getSupportFragmentManager().beginTransaction().remove(
                videofragmentactivity.getSupportFragmentManager().findFragmentById(videofragmentResId)).commitAllowingStateLoss();

            gdvideo = null;
            videofragmentResId = 0;
            videofragmentactivity = null;
			return true;    		
    	}
    	catch(Throwable err)
    	{
            SipEngine.getInstance().log( 2, "StopVideo", err );
    	}
    	gdvideo = null;
        videofragmentResId = 0;
        videofragmentactivity = null;
		return false;
	}
    
    /**
     * Called when a fragment goes away. It clears the references only when that fragment is the
     * attached one, so a newer fragment stays registered.
     */
    public void OnVideoRemoved( VideoFragment frag ) 
    {
    	if ( frag == gdvideo )
    	{
    		gdvideo = null;
    		videofragmentResId = 0;
    		videofragmentactivity = null;
    	}
	}	
	
    
    /**
     * Starts a video call by embedding a VideoFragment for the destination in the container view
     * FrameLayout of act. It refuses when the engine reports a private SIP server and no RTC
     * server is set, when the number is blank, or when the container id is negative. On the first
     * attempt with camera support on API 23 or later, missing camera or microphone permission is
     * logged and requested, and the method continues without waiting for the answer.
     */
    @SuppressLint("NewApi")
	public boolean VideoCall( String number, int FrameLayout, FragmentActivity act )
    {
    	try
    	{
    		if( phone == null || phone.engine == null ) return false;
    		if( SipEngine.rtcServer.length()<1 && phone.engine.isPrivateServer() )
    		{
    			SipEngine.getInstance().logLine( 2, "ERROR, local RTC server is required if SIP server is private", false );
    			return false;
    		}
    		
    		if (number==null || number.trim().length()<1) {SipEngine.getInstance().logLine( 2, "ERROR, API_VideoCall invalid destination number", false ); return false; }
    		if (FrameLayout<0) {SipEngine.getInstance().logLine( 2, "ERROR, API_VideoCall invalid <FrameLayout> resource ID: "+Integer.toString(FrameLayout), false ); return false;}
    		number = number.trim();
    	
	    	if( !cameraccesschecked && common.cameraSupport>0)
	    	{
	    		try
	    		{
	    			// The flag is set before checking, so a failure or a refused request is not
	    			// retried by later calls.
	    			cameraccesschecked = true;
	    			if ( context!=null && SipEngine.sdkVersion>=23 && (context.checkSelfPermission(Manifest.permission.CAMERA)!=PackageManager.PERMISSION_GRANTED ||
	    					context.checkSelfPermission(Manifest.permission.RECORD_AUDIO)!=PackageManager.PERMISSION_GRANTED) )
					{
    					SipEngine.getInstance().logMessage( "No permission for recording!", 2 );
						PermissionHelper.request(context, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO }, "Camera and Microphone access is required for VoIP video calls!", null, new PermissionCallback() );
					}
	    		}
	    		catch ( Throwable err ) 
	    		{
	    			common.logException(3, "OnPermissionRequestForVidseo ", err);
	    		}
	    	}
	    	
	    	// This local variable shadows the field until it is stored below.
	    	VideoFragment gdvideo = new VideoFragment();
	        Bundle args = new Bundle();
	        // The target number travels in the fragment arguments under the key destination.
	        args.putString("destination", number );
	        gdvideo.setArguments(args);
	    	act.getSupportFragmentManager().beginTransaction().add( FrameLayout, gdvideo ).commitAllowingStateLoss();
		    gdvideo.stack = this;
	        this.videofragmentResId = FrameLayout;
	        this.videofragmentactivity = act;
	        this.gdvideo = gdvideo;
		    return true;
    	}
    	catch(Throwable err)
    	{
            SipEngine.getInstance().log( 2, "API_VideoCall", err );
    	}
    	return false;
    }    
    
    /**
     * Arguments are joined with commas. For example, 1, 2, 3 send
     * webphone_api.setvideodisplaysize(1,2,3).
     */
    public boolean SetVideoDisplaySize(int yetAdd, int stListLen, int endListLen )
    {
    	if (gdvideo==null) return false;
    	return VideoAPI("setvideodisplaysize",""+yetAdd+","+stListLen+","+endListLen);
    }
    
    public boolean MuteVideo(int mode, int calllist, int monitorable )
    {
    	if (gdvideo==null) return false;
    	return VideoAPI("mutevideo",""+mode+","+calllist);
    }  
	
	@Deprecated
    public boolean AddVideo( int reuseProfileID, int profileID, int useEndpoint )
    {
		if ( phone == null ) return false;
		SipEngine.getInstance().logLine( 2, "ERROR, use the API VideoCall!", false );
		return false;
    }
	
	/**
	 * Returns null when the account or engine is missing.
	 */
	public byte[] GetMedia( int profileID )
	{
		if ( phone != null && phone.engine != null )
			return phone.getMedia( profileID );
		return null;
	}

	public byte[] GetMedia()
	{
		if ( phone != null && phone.engine != null )
			return phone.getMedia( 0 );
		return null;
	}
	   
	/**
	 * The accept goes to both the video fragment, when one is attached, and the account; it
	 * succeeds if either does. The remaining account arguments are fixed at -1, 0, -2 and -2.
	 */
	public boolean Accept( int phoneid )
	{
   		boolean b1 = false;
		if ( gdvideo!=null ) b1 = VideoAPI( "accept" );
		if ( phone == null ) return false;
		boolean b2 =phone.acceptCall(phoneid, -1, 0, -2, -2); 
		if( b1 || b2 ) return true;
		return false;
	}

	/**
	 * Accepts only when an incoming call exists. A pending status only updates its text and yields
	 * false unless the fragment accepted. For line -2 request 10 is sent; otherwise request 22 is
	 * sent for the resolved line, and ringing is then marked stopped. When phoneid is below 1 and
	 * the account has a pending call, the method reports success without sending anything.
	 */
	public boolean AcceptStrict( int phoneid )
	{
		boolean b1 = false;
		if ( gdvideo!=null ) b1 = VideoAPI( "accept" );
		if ( phone == null ) return false;
		boolean b2 = false;
		try
		{
			SipEngine common = phone.engine;
			if ( common != null )
			{
				if ( phone.engine.logLevel>=5 ) phone.logEvent( 5, "EVENT,apicall API_AcceptStrict "+Integer.toString(phoneid) );

				if ( phone.engine.hasPendingStatus() )
					phone.engine.setStatusText(phone.engine.statusText + " ("+Integer.toString(phone.engine.statusCode)+")");
				else if ( phone.callManager != null )
				{
					common.dirty = true;
					if( phoneid>=1 || !phone.hasPendingCall() )
					{
						if ( !phone.callManager.hasIncoming() )
							phone.logEvent( 1, "ERROR,No incoming call in progress");
						else
						{
							common.callStart = 0;
							if ( phoneid<1 && phoneid!=-2 ) if ( phone.defaultLine>0 ) phoneid = phone.defaultLine;
							common.lastRing = false;
							if( phoneid==-2 )
							{
								if( phone.callManager != null ) phone.callManager.sendRequest( 10, null, phoneid, "", "" );
							}
							else
							{	
								if( phone.callManager != null ) phone.callManager.sendRequest( 22, null, phoneid, "", "" );
							}
							if ( common.ringLevel<1 ) common.ringLevel=353;
							common.ringStopped = true;
							phone.logEvent( 1, "EVENT,Accepted");
							b2 = true;
						}
					}
					else b2 = true;
				}
			}
		}
		catch ( Throwable e )
		{
			phone.engine.log( 1, "API_AcceptStrict", e );			 
			b2 = false;
		}
		if( b1 || b2 ) return true;
		return false;
	}	
	
	/**
	 * friendlyname serves as the container view id for VideoCall. If the fragment does not accept
	 * and an incoming video call exists, a video call is placed to the caller's user name. If that
	 * fails or no name is found, the account accepts with line -1.
	 */
	public boolean AcceptVideo( int friendlyname, FragmentActivity act )
	{
		if ( phone == null || phone.engine == null ) return false;
   		boolean b = false;
		if ( gdvideo!=null ) b = VideoAPI( "accept" );
		if ( b!= true && phone.callManager != null && phone.hasIncomingVideo() )
		{
			String num = "";
	    	SipEndpoint ep = phone.callManager.incomingEndpoint();
    		if( ep != null ) num = ep.resolveOtherPartyUsername(true);
    		if ( num.length()>0 ) b = VideoCall( num, friendlyname, act );
		}
   		if( b != true ) b = phone.acceptCall(-1, -1, 0, -2, -2);
		return b;
	}	
	   
	/**
	 * As in Accept, the reject goes to both the fragment and the account, and it succeeds if
	 * either does.
	 */
	public boolean Reject( int phoneid )
	{
		boolean b = false;
		if ( gdvideo!=null ) b = VideoAPI( "reject" );
		if ( phone == null ) return false;
		boolean b2 = phone.reject(phoneid);
		if( b || b2 ) return true;
		return false;
	}	
	
	public boolean RejectEx( int phoneid, String reason )
	{
		boolean b = false;
		if ( gdvideo!=null ) b= VideoAPI( "reject" );
		if ( phone == null ) return false;
		boolean b2 = phone.rejectWithReason( phoneid, reason );
		if( b || b2 ) return true;
		return false;		
	}
	   
	/**
	 * With a fragment attached, only the fragment hangs up. Otherwise line -1 is hung up with a
	 * fixed reason text.
	 */
	public boolean Hangup()
	{
		try
		{
			if ( gdvideo!=null ) return VideoAPI("hangup"); 
			if ( phone == null ) return false;
			return phone.hangup( -1, "User Hung Up (exA)" );
		}
		catch(Throwable err)
		{
			PutToDebugLogException( 2,"SIPStack Hangup", err );
			return false;
		}
	}	
	
	public boolean Hangup( int phoneid )
	{
		try
		{
			if ( gdvideo!=null ) return VideoAPI("hangup"); 
			if ( phone == null ) return false;
			return phone.hangup(phoneid);
		}
		catch(Throwable err)
		{
			PutToDebugLogException( 2,"SIPStack Hangup", err );
			return false;
		}
	}	
	
	public boolean Hangup( int phoneid, String reason )
	{
		try
		{
			if ( gdvideo!=null ) return VideoAPI("hangup"); 
			if ( phone == null ) return false;
			return phone.hangup( phoneid, reason );
		}
		catch(Throwable err)
		{
			PutToDebugLogException( 2,"SIPStack Hangup", err );
			return false;
		}
	}	
	   
	/**
	 * The number is quoted for the script call; the account form passes -2 as its last argument.
	 */
	public boolean Transfer( int offeredaccountid, String number )
	{
		if ( gdvideo!=null ) return VideoAPI( "transfer", jsString(number) );
		if ( phone == null ) return false;
		return phone.transfer( offeredaccountid, number, -2 );
	}	
	
	/**
	 * For example, Conf("100") with a fragment attached sends webphone_api.conference('100',true);
	 * the account path uses line -2.
	 */
	public boolean Conf( String number )
	{
		if ( gdvideo!=null ) return VideoAPI( "conference", jsString(number)+",true" );
		if ( phone == null ) return false;
		return phone.conference(-2, number, true, -1);
	}	
	
	public boolean Conf( int phoneid, String number )
	{
		if ( gdvideo!=null ) return VideoAPI( "conference", jsString(number)+",true" );
		if ( phone == null ) return false;
		return phone.conference(phoneid, number, true, -1);
	}	

	public boolean Conf( int phoneid )
	{
		if ( gdvideo!=null ) return VideoAPI( "conference", jsString("")+",true" );
		if ( phone == null ) return false;
		return phone.conference(phoneid, "", true, -1);
	}	
		
	/**
	 * blocking is rendered by boolText for the script call. The extra moreinfo in the overload
	 * below reaches only the account.
	 */
	public boolean ConfEx( int phoneid, String refernumber, boolean blocking )
	{
		if ( gdvideo!=null ) return VideoAPI( "conference", jsString(refernumber)+","+SipEngine.boolText(blocking)+"" );
		if ( phone == null ) return false;
		return phone.conference( phoneid, refernumber, blocking, -1 );
	}
	
	public boolean ConfEx( int phoneid, String refernumber, boolean blocking, int moreinfo )
	{
		if ( gdvideo!=null ) return VideoAPI( "conference", jsString(refernumber)+","+SipEngine.boolText(blocking)+"" );
		if ( phone == null ) return false;
		return phone.conference( phoneid, refernumber, blocking, moreinfo );
	}
	   
	   
	public boolean Mute( int accountID, boolean mute, int lineNumber )
	{
		if ( gdvideo!=null ) return VideoAPI( "mute", SipEngine.boolText(mute)+","+lineNumber );
		if ( phone == null ) return false;
		return phone.muteLine(accountID, mute, lineNumber);
	}	   
	
	/**
	 * Mutes or unmutes the call on a line and requires a call in progress. The line is resolved as
	 * in GetStatus. Request 13 is used for -2 and request 7 otherwise, with the mute flag sent as
	 * the text 1 or 0. Muting while ringPhase is below 2 also marks ringing as stopped.
	 */
	public boolean Mute( int phoneid, boolean mute )
	{
		if ( gdvideo!=null ) return VideoAPI( "mute", SipEngine.boolText(mute) );
		if ( phone == null ) return false;
		try
		{
			SipEngine common = phone.engine;
			if ( common != null && common.logLevel>=5 ) phone.logEvent( 5, "EVENT,apicall API_Mute "+Integer.toString(phoneid)+" "+SipEngine.boolText(mute));
			if ( phone.callManager == null ) 
			{
				phone.logEvent( 2, "ERROR,Not initialized");
				return false;
			}
            if( phone.callManager.hasCallInProgress() )
            {
				if ( phoneid<1 && phoneid!=-2 ) if ( phone.defaultLine>0 ) phoneid = phone.defaultLine;
				String Mute = "0";
				if (  mute ) Mute = "1";
				if( phoneid==-2 )
				{
					if( phone.callManager != null ) phone.callManager.sendRequest( 13, null, phoneid, "-1", Mute, mute );
				}
				else
				{	
					if( phone.callManager != null ) phone.callManager.sendRequest( 7, null, phoneid, "-1", Mute, mute );
				}

	            if ( mute && phone.engine.ringPhase<2 )
	            {
	            	phone.engine.ringStopped = true;
	            	if ( phone.engine.ringLevel<1 ) phone.engine.ringLevel=359;
	            }
	            phone.logEvent( 1, mute?"EVENT,Mute":"EVENT,UnMute");
	            return true;
            }
            if ( phone.engine.logLevel>=1 ) phone.logEvent( 1, "ERROR,No call in progress");
            else if ( phone.engine.logLevel>=5 ) phone.logEvent( 1, "ERROR,No call in progress 635");
            return false;
		}
		catch(Throwable err)
		{
			phone.engine.log(1, "API_Mute", err);
			return false;
		}
	}	   
	
	public boolean MuteEx( int accountID, boolean onoff, int lineNumber )
	{
		if ( gdvideo!=null ) return VideoAPI( "mute", SipEngine.boolText(onoff)+","+lineNumber );
		if ( phone == null ) return false;
		return phone.muteLine(accountID, onoff, lineNumber);
	}
	
	/**
	 * With a fragment attached, the invoke result maps to 1 or 0; without an account the result is
	 * -1.
	 */
	public int IsMuted( int lineNumber )
	{
		if ( gdvideo!=null ) return VideoAPI( "ismuted" )?1:0;
		if (phone == null ) return -1;
		return phone.queryMute(lineNumber,false);
	}
	
	public int IsOnHold( int lineNumber )
	{
		if ( gdvideo!=null ) return VideoAPI( "isonhold" )?1:0;
		if (phone == null ) return -1;
		return phone.getOnHoldState(lineNumber,false);
	}		
	   
	   
	public boolean Ignore( int callId )
	{
		if ( gdvideo!=null ) return VideoAPI( "ignore" );
		if ( phone == null ) return false;
		return phone.ignore(callId);
	}

	public boolean Forward( int callId, String forwardnumber )
	{
		if ( gdvideo!=null ) return VideoAPI( "forward", jsString(forwardnumber) );
		if ( phone == null ) return false;
		return phone.forward(callId, forwardnumber);
	}	   
	   
	public boolean Hold( int callId, boolean hold )
	{
		if ( gdvideo!=null ) return VideoAPI( "hold", SipEngine.boolText(hold) );
		if ( phone == null ) return false;
		return phone.holdLine(callId, hold);
	}	   
	   
	public boolean HoldChange( int callId )
	{
		if ( phone == null ) return false;
		return phone.holdChange(callId);
	}	
	
    public boolean Dtmf( int callid, String tone )
    {
		if ( gdvideo!=null ) return VideoAPI( "dtmf", jsString(tone) );
		if ( phone == null ) return false;
		return phone.sendDtmf(callid,tone);
    }	   
    
    /**
     * The fragment is sent the text as dtmf, but the result comes only from the account's
     * sendInfo.
     */
    public boolean Info( int callid, String tone )  
    {
		if ( gdvideo!=null ) VideoAPI( "dtmf", jsString(tone) );
		if ( phone == null ) return false;
		return phone.sendInfo(callid,tone);
    }	
    
    
    public boolean SendUSSD( int accountid, String tonumber, String code )
    {
		if ( phone == null ) return false;
		return phone.sendUssd( accountid, tonumber, code );
    }
   
    /**
     * Chat is refused while the global chatMode is 0 or 2, and lastChatTime is reset first in
     * either case. The account gets -1 as the first and last arguments.
     */
    public boolean SendChat( String tonumber, String text )
    { 
       	if ( phone == null ) return false;
       	if( phone.engine!=null ) phone.engine.lastChatTime = 0;
	   	if ( SipEngine.chatMode == 0 || SipEngine.chatMode == 2 ) return false;
       	if ( phone.engine!=null ) phone.engine.lastChatTime = 0;
       	boolean b = false;
	   	if ( SipEngine.chatMode != 0 && SipEngine.chatMode != 2 ) b = phone.sendChat( -1, tonumber, "", text, -1 );
	   	return b;
    }

    public boolean SendChat( int callId, String tonumber, String text )
    { 
       	if ( phone == null ) return false;
       	if ( phone.engine != null ) phone.engine.lastChatTime = 0;
	   	if ( SipEngine.chatMode == 0 || SipEngine.chatMode == 2 ) return false;
       	if ( phone.engine != null) phone.engine.lastChatTime = 0;
       	boolean b = false;
	   	if ( SipEngine.chatMode != 0 && SipEngine.chatMode != 2 ) b = phone.sendChat( callId, tonumber, "", text, -1 );
	   	return b;
    }
    
    public boolean SendChat( int accountid, String tonumber, String text, String contentType, int fragments )
    { 
       	if ( phone == null ) return false;
       	if ( phone.engine != null ) phone.engine.lastChatTime = 0;
	   	if ( SipEngine.chatMode == 0 || SipEngine.chatMode == 2 ) return false;
       	return phone.sendChat( accountid, tonumber, text, contentType, fragments );
    }
    
    public boolean SendChat( int accountid, String tonumber, String text, String contentType )
    { 
       	if ( phone == null ) return false;
       	if( phone.engine != null ) phone.engine.lastChatTime = 0;
	   	if ( SipEngine.chatMode == 0 || SipEngine.chatMode == 2 ) return false;
       	return phone.sendChat( accountid, tonumber, text, contentType, -1 );
    }
    
   
    public boolean SendSMS( int uaid, String tonumber, String text )
    { 
       	if ( phone == null ) return false;
       	return phone.sendSms( uaid, tonumber, "", text, -1 );
    }
       
    public boolean SendSMS( int uaid, String tonumber, String text, String contentType, int fragments )
    { 
       	if ( phone == null ) return false;
       	return phone.sendSms( uaid, tonumber, text, contentType, fragments );
    }
   
    public boolean SendChatIsComposing( int accountid, String tonumber )
    { 
       	if ( phone == null ) return false;
       	return phone.chatComposing( accountid, tonumber );
    }	
   
    @Deprecated
    public boolean SetVolumeIn( int vol ) 
    { 
    	if ( phone == null ) return false;
		return phone.setVolume( 0, vol, -2 );
    }
    
    /**
     * With a fragment attached, only it receives the output volume, as setvolume(1,vol). Otherwise
     * the account sets mixer 1 with -2 as extra info.
     */
    public boolean SetVolumeOut( int vol )
    {
    	if ( gdvideo!=null ) 
    		return VideoAPI("setvolume","1,"+vol);
    	if ( phone == null ) return false;
    	return phone.setVolume( 1, vol, -2 );
    }
    
	/**
	 * Only mixer 1 is redirected to a fragment; other mixers always go to the account.
	 */
	public boolean SetVolume( int mixerSelect, int vol )
	{
		if ( gdvideo!=null && mixerSelect == 1 ) 
    		return VideoAPI("setvolume","1,"+vol);
		if ( phone == null ) return false;
		return phone.setVolume( mixerSelect, vol, -2 );
	}	
	
	public boolean SetVolume( int mixerSelect, int vol, int moreinfo )
	{
		if ( gdvideo!=null && mixerSelect == 1 ) 
    		return VideoAPI("setvolume","1,"+vol);
		if ( phone == null ) return false;
		return phone.setVolume( mixerSelect, vol, moreinfo );
	}
	
    public int GetVolume( int mixerSelect )
    {
		if ( phone == null ) return -1;
		return phone.getVolume( mixerSelect, -2 );   	
    }
    
    public int GetVolume( int mixerSelect, int moreinfo )
    {
		if ( phone == null ) return -1;
		return phone.getVolume( mixerSelect, moreinfo );   	
    }
	
    /**
     * Sets the engine log level and lets the engine apply it.
     */
    public boolean SetLogLevel( int logLevel )
    {
    	if ( phone == null ) return false;
    	phone.engine.logLevel = logLevel;
    	phone.engine.applyLogLevel();
    	return true;
    }
	   
    public boolean HasCallInProgress()
    {
    	try
    	{
    		if (phone==null) return false;
    		if (phone.callManager==null) return false;
    		return phone.callManager.hasCallInProgress();
    	}
    	catch(Throwable err)
    	{
    		PutToDebugLogException( 2,"SIPStack HasCallInProgress", err );
    		return false;
    	}
    }
    
    public boolean HasCallInSpeaking()
    {
    	try
    	{
    		if (phone==null) return false;
    		if (phone.callManager==null) return false;
    		return phone.callManager.hasCallSpeaking();
    	}
    	catch(Throwable err)
    	{
    		PutToDebugLogException( 2,"SIPStack HasCallInSpeaking", err );
    		return false;
    	}
    }
	
    /**
     * Returns the account's call state, or 0 when there is no account or call manager, or when an
     * error occurs.
     */
    public int IsInCall()
    { 
    	try
    	{
			if ( phone == null ) return 0;
			if ( phone.callManager == null ) return 0;

			return phone.callState();
    	}
    	catch(Throwable err)
    	{
    		PutToDebugLogException( 2,"SIPStack IsInCall", err );
    		return 0;
    	}
    }    
    
    public boolean IsSpeaking()
    {
    	if ( phone == null || phone.engine == null ) return false;
        SipEngine common = phone.engine;
        return common!=null ? common.isSpeaking() : false;
    }
     
    public int GetCurrentConnectedCallCount() 
    {
    	try
    	{
    		if ( phone == null ) return 0;
    		if ( phone.callManager == null ) return 0;
    		return phone.callManager.connectedCount();
    	}
    	catch(Throwable err)
    	{
    		PutToDebugLogException( 2,"SIPStack GetCurrentConnectedCallCount", err );
    		return 0;
    	}
    }
	   
    /**
     * Passes 10 and true as fixed extra arguments to the engine's setIdle.
     */
    public boolean SetIdle( boolean idle )
    {
    	try
    	{
    		if ( phone == null ) return false;
    		SipEngine common = phone.engine;
    		if ( common == null ) return false;
    		return common.setIdle( idle, 10, true );
    	}
    	catch(Throwable err)
    	{
    		PutToDebugLogException( 2,"SIPStack SetIdle", err );
    		return false;
    	} 
    }
    	  
    public boolean IsIdle() 
    {
    	try
    	{
    		if ( phone == null ) return false;
    		SipEngine common = phone.engine;
    		if ( common == null ) return false;
    		return common.isIdleState();
    	}
    	catch(Throwable err)
    	{
    		PutToDebugLogException( 2,"SIPStack IsIdle", err );
    		return false;
    	} 
    }
	
    /**
     * An exception here reports true, while a missing account or engine reports false.
     */
    public boolean IsOnline() 
    {
    	try
    	{
    		if ( phone == null ) return false;
    		SipEngine common = phone.engine;
    		if ( common == null ) return false;
    		return common!=null ? common.isOnline(false) : false;
    	}
    	catch(Throwable err)
    	{
    		PutToDebugLogException( 2,"SIPStack IsOnline", err );
    		return true;
    	} 
    }	
	
    /**
     * 1 is the fallback whenever the speed cannot be read.
     */
    public int GetNetworkSpeed()
    {
    	try
    	{
    		if ( phone == null ) return 1;
    		SipEngine common = phone.engine;
    		if ( common == null ) return 1;
    		return common.networkSpeed();
    	}
    	catch(Throwable err)
    	{
    		PutToDebugLogException( 2,"SIPStack IsOnline", err );
    		return 1;
    	} 
    }
    
    /**
     * Reports true when there is no account or reading fails.
     */
    public boolean NeedRatingRequest()
	{
		try 
		{ 
			if ( phone == null ) return true;
			return phone.needRating();
		}
		catch(Throwable err)
		{
			PutToDebugLogException( 2,"SIPStack NeedRatingRequest", err );
			return true;
		}	    	
	}
    
	public String GetRegFailReason( boolean registerable )
	{
    	if ( phone == null || phone.engine == null ) return "";
    	return phone.engine!=null ? phone.engine.regFailReason(registerable) : "No initialized / sip stack not started";		
	}
	
	public int GetAccountRegState( String username, String address, String realm, String dialstring, boolean immediateyprobe, boolean shortterm )
	{
		if( phone == null ) return -1;
		return phone.getAccountRegState( username, address, realm, dialstring, immediateyprobe, shortterm );
	}
	
	public String GetAccountRegStateString( String username, String address, String realm, String dialstring, boolean immediateyprobe, boolean shortterm )
	{
		if( phone == null ) return "SIP stack not initialized";
		return phone.getAccountRegStateString( username, address, realm, dialstring, immediateyprobe, shortterm );
	}
	
	public String GetGlobalStatus()
	{
		if( phone == null ) return "SIP stack not initialized";
		return phone.globalStatus();
	}
	
    public boolean PeerIsMizu( int callid )
    {
    	if( phone == null ) return false;
		try
		{
			SipEngine common = phone.engine;
			if ( common == null || phone.callManager == null ) return false;		
			if ( phone.engine.logLevel>=5 ) phone.logEvent( 5, "EVENT,apicall API_PeerIsMizu "+Integer.toString(callid) );
			// A line below 1, other than -2, maps to the default line when one is set.
			SipEndpoint ep = phone.callManager.endpointForLine(  phone.defaultLine>0&&callid<1&&callid!=-2 ? phone.defaultLine : callid, false );
			if ( ep == null )
			{
				if ( phone.engine.logLevel>=4 ) phone.logEvent( 4, "WARNING,No such line "+Integer.toString(callid)+". checking the default");
				// Falls back to line -1 when the requested line has no endpoint.
				ep = phone.callManager.endpointForLine( -1, false );
				if ( ep == null )
				{
					if ( phone.engine.logLevel>=2 ) phone.logEvent( 2, "WARNING,No such line "+Integer.toString(callid));
					return false;
				}
			}
			return ep.isMizuPeer();
		}
		catch ( Throwable err )
		{
			phone.engine.log( 1, "API_PeerIsMizu", err );
		}
		return false;
    }
    
    public boolean ServerIsMizu()
    {
    	if( phone == null ) return false;
    	SipEngine engine = phone.engine;
    	return engine==null ? false : engine.serverIsMizu();
    }
    
    public String GetDiscReasonText( String code )
    {
    	if( phone == null || phone.engine == null ) return "";
    	return phone.getDiscReasonText(code);		
    }
	
    public int ShouldReset()
    {
    	try
    	{
    		if ( phone == null ) return 0;
			return phone.shouldReset();
    	}
    	catch(Throwable err)
    	{
    		PutToDebugLogException( 2,"SIPStack ShouldReset", err );
    		return 0;
    	} 
    }
    
    /**
     * No account reports true, while a thrown exception reports false.
     */
    public boolean ShouldResetBeforeCall()
    {
    	try
    	{
    		if ( phone == null ) return true;
    		return phone.shouldResetBeforeCall();
    	}
    	catch(Throwable err)
    	{
    		PutToDebugLogException( 2,"SIPStack ShouldResetBeforeCall", err );
    		return false;
    	} 
    }
    
    /**
     * Bluetooth counts as available when bluetoothState is 8 or more; IsBluetooth applies the same
     * test.
     */
    public boolean CanBluetooth()
    {
    	if ( phone != null && phone.engine != null )
    	{
    		if (phone.engine.bluetoothState >= 8) return true;
    		else return false;
    	}
    	else return false;
    }
    
    public boolean IsBluetooth()
    {
    	if ( phone != null && phone.engine != null )
    	{
    		if (phone.engine.bluetoothState >= 8) return true;
    		else return false;
    	}
    	else return false;
    }
    
    /**
     * Queues a sound on the account instead of playing it here. Streaming to the speaker needs a
     * positive streamMode. If an earlier sound is still flagged as playing, it polls every 10 ms
     * up to 30 times, about 300 ms, and then writes the new request regardless. Offset, record
     * flag, tag and detect flag are fixed at 0, false, empty and false. Returns false when the
     * engine is missing.
     */
    public boolean PlaySound( int callID, String soundFile, boolean repeat, boolean useSpeaker, int volume ) 
	{
		if ( phone == null ) return false;
		int offsetMs = 0;
		boolean record = false;
		boolean detect = false;
		String tag = "";
		try
		{
			SipEngine common = phone.engine;
			if ( common != null )
			{
				if ( phone.engine.logLevel>=5 ) phone.logEvent( 5, "EVENT,apicall API_PlaySound "+Integer.toString(callID)+" "+Integer.toString(volume)+" "+soundFile+","+tag+" "+Integer.toString(offsetMs)+" "+SipEngine.boolText(record)+" "+SipEngine.boolText(repeat)+" "+SipEngine.boolText(useSpeaker)+" "+SipEngine.boolText(detect) );

				if ( useSpeaker && SipEngine.streamMode<1 )
				{
					phone.engine.setStatusText( "ERROR, streaming " + phone.engine.streamName );
					return false;
				}

				if( phone.playing )
				{
					if ( phone.engine.logLevel>=5 ) phone.logEvent( 5, "EVENT,apicall API_PlaySound already in progress. waiting a bit for the previous...");
					// wait up to about 300 ms for the previous sound to finish
					for( int du=0; du<30; du++ ) 
					{
						SipEngine.pause(10);
						if ( !phone.playing ) break;						
					}
					if ( phone.playing )
					{
						if ( phone.engine.logLevel>=5 ) phone.logEvent( 5, "WARNING,apicall API_PlaySound already in progress not resolved.");
					}
				}
				
				phone.playId = callID;				
				phone.playFile = soundFile;
				phone.playOffset = offsetMs;
				phone.playFlag = record;
				phone.playLoop = repeat;
				phone.playStreaming = useSpeaker;
				phone.playVolume = volume;
				phone.soundTag = tag;
				phone.soundFlag = detect;
				// playing is set after the other fields, so the request is complete by the time
				// the flag shows it.
				phone.playing = true;
				return true;
			}
		}
		catch ( Throwable err )
		{
			phone.engine.log( 1, "API_PlaySoundInit", err );
		}
		return false;
	}
    
    public boolean StreamSoundStream( int playId, int flag, InputStream audioFileStream )
    {
		if ( phone != null && phone.engine != null )
			return phone.streamFromInput( playId, flag, audioFileStream );
		else return false;
    }
    
    public boolean StreamSoundBuff( int playId, int flag, byte[] buff, int len )
    {
		if ( phone != null && phone.engine != null )
			return phone.streamFromBuffer( playId, flag, buff, len );
		else return false;
    }   
    
    /**
     * Plays an app resource with Android MediaPlayer. Any previous player is stopped and released
     * first, with each step's errors ignored. start_stop 1 starts playback on the music stream,
     * looping when repeat_times is positive. 0 stops and releases the new player, and any other
     * value leaves it created but not started. Returns false when MediaPlayer.create yields null.
     */
    public boolean PlaySound( int start_stop, int sound_resource, int repeat_times ) 
    {
		if ( phone == null ) return false;
    	try
    	{
			if ( phone.mediaPlayer!=null ) { try{phone.mediaPlayer.stop();}catch(Throwable err){} try{phone.mediaPlayer.release();}catch(Throwable err){} phone.mediaPlayer=null; }
			MediaPlayer tmp = phone.mediaPlayer = MediaPlayer.create( phone.getAppContext(), sound_resource );
			if( tmp==null ) return false;		
			if( start_stop==1 )
			{
				phone.mediaPlayer.setAudioStreamType( AudioManager.STREAM_MUSIC );
				if ( repeat_times>0 ) phone.mediaPlayer.setLooping(true);
				else phone.mediaPlayer.setLooping(false);
				phone.mediaPlayer.start();
			}
			else if( start_stop==0 )
			{
				phone.mediaPlayer.stop();
				phone.mediaPlayer.release();				
			}
			return true;
    	}
		catch( Throwable err )
		{
			phone.engine.log(3, "API_PlaySound", err);
		}   	
		return false;
    }
    
    public boolean PlayFile(String file)
    {
		if ( phone == null ) return false;
		return phone.playFile( file, true );
    }
    
    public boolean PlayFile(String file, boolean loop)
    {
		if ( phone == null ) return false;
		return phone.playFile( file, loop );
    }
    
    
	/**
	 * Turning Bluetooth on sets bluetoothState to 8 unless it is 10. Turning it off drops any
	 * state of 8 or above to 4 and leaves lower states unchanged.
	 */
	public void SetBluetooth( boolean use )
	{
    	try
    	{
    		if ( phone == null ) return;
    		SipEngine common = phone.engine;
    		if ( common == null ) return;
    		common.logLine( 5, "EVENT,apicall SetBluetooth "+(use?"true":"false"), false );
    		if (use==true)
    		{
    			if (common.bluetoothState!=10) common.bluetoothState = 8;
    			return;
    		}
    		else
    		{
    			if (common.bluetoothState>=8) common.bluetoothState = 4;
    			return;
    		}
    	}
    	catch(Throwable err)
    	{
    		PutToDebugLogException( 2,"SIPStack SetBluetooth", err );
    	}
	} 
	
	/**
	 * A speakerState above 1 counts as loudspeaker on.
	 */
	public boolean IsLoudspeaker() 
	{
    	if ( phone != null && phone.engine != null )
    	{
    		if (phone.engine.speakerState > 1) return true;
    		else return false;
    	}
    	else return false;		
	}
	
	public boolean SetSpeakerMode( boolean on )
	{
		try
		{
    		if ( phone == null ) return false;
    		SipEngine common = phone.engine;
    		if ( common == null ) return false;
			return phone.setSpeaker( on );
		}
		catch(Throwable err)
		{
			PutToDebugLogException( 2,"SIPStack SetSpeakerMode", err );
			return false;
		}
	}	
	
    public String GetIncomingDisplay( int callid )
	{
		try
		{
			if( phone == null ) return "";
			return phone.getIncomingDisplay(callid);
		}
		catch( Throwable err )
		{
			PutToDebugLogException( 2, "SIPStack GetIncomingDisplay", err );
			return "";
		}
	}
	
    /**
     * Stores the SSL context on the engine; returns false when there is no engine.
     */
    public boolean SetSSLContext( SSLContext ctx )
    {
		try
		{
			if ( phone == null ) return false;
			SipEngine common = phone.engine;
			if ( common != null ) 
			{
				common.sslContext = ctx;
				return true;
			}
			return false;
		}
		catch(Throwable err)
		{
			PutToDebugLogException( 2,"SIPStack API_SetSSLContext", err );
			return false;
		}
    }
    
	/**
	 * Drains the engine's log buffer: lines are joined, each followed by a newline, and the buffer
	 * is cleared. Both steps happen under the buffer's lock, so no line can be added between the
	 * copy and the clear. Returns an empty string when logging is disabled or the buffer is
	 * missing or empty. For two lines a and b, the result is a\nb\n.
	 */
	public String GetLogs()
	{
		try
		{
			if ( phone == null ) return "";
			SipEngine common = phone.engine;
			if( common == null) return "";
			if( common.logEnabled<1) return "";
			if( common.logLines == null ) return "";
			if ( common.logLines.size()>0 )	
			{
				if ( retlogs == null ) retlogs = new StringBuilder();
				retlogs.setLength(0);
				synchronized(phone.engine.logLines) 
				{
					for (int i=0; i<phone.engine.logLines.size(); i++)
					{
						retlogs.append(phone.engine.logLines.get(i));
						retlogs.append('\n');
					}
					phone.engine.logLines.clear();
				}
				return retlogs.toString();
			}
			else
			{
				return "";
			}
		}
		catch(Throwable err)
		{
			PutToDebugLogException( 2,"SIPStack GetLogs", err );
			return "";
		}	
	}
	
	   
	public boolean SetNotificationListener( SIPNotificationListener li )
	{
		if ( phone != null && phone.engine != null )
			return phone.setNotificationListener( li );
		else return false;
	}
	
	/**
	 * Reads one notification text from the account and lets the engine parse it; returns null when
	 * not started.
	 */
	public SIPNotification GetNotification()
	{
		if ( phone != null && phone.engine != null )
		{
			String msg = phone.getNotificationText(false);
			return phone.engine==null ? null : phone.engine.parseNotification(msg);
		}
		else return null;	
	}
		
    /**
     * GetNotificationStrings and GetNotificationsSync both call getNotificationText with true,
     * while the poll variants below call pollNotifications.
     */
    public String GetNotificationStrings()
	{
		if ( phone == null || phone.engine == null ) return "";
		return phone.getNotificationText(true);
	}
	
    public String GetNotificationsSync()
    {
		if ( phone == null || phone.engine == null ) return "";
		return phone.getNotificationText(true);
    }
    
	
    public String PollNotificationStrings()
	{
		if ( phone == null || phone.engine == null ) return "";
		return phone.pollNotifications();
	}
    
	public String GetNotifications()
	{
		if ( phone == null || phone.engine == null ) return "";
			return phone.pollNotifications();
	}
	   
    @Deprecated
    public String Poll()
    {
		if ( phone == null || phone.engine == null ) return "";
		return phone.pollNotifications();
    }

	
	public SIPNotification ParseNotification( String message )
	{
		if ( phone != null && phone.engine != null )
		{
			return phone.engine==null ? null : phone.engine.parseNotification(message);
		}
		else return null;	
	}	
	
	/**
	 * Returns the engine's address for index 0, or an empty string on error.
	 */
	public String GetAddress()
	{
		if ( phone == null || phone.engine == null ) return "";
		String ret = "";
		try
		{
			if ( phone.engine.logLevel>=5 ) phone.logEvent( 5, "EVENT,apicall API_GetAddress" );
			ret = phone.engine.addressFor(0);
		}
		catch ( Throwable err )
		{
			phone.engine.log( 1, "ERROR,API_GetAddress", err );
			ret = "";
		}
		return ret;
	}
	
	public String GetLastRecFileName()
	{
		if ( phone == null || phone.engine == null ) return "";
		return phone.engine.lastRecFile;
	}	
	
	public boolean Test()
	{
		if ( phone == null || phone.engine == null ) return false;
		return phone.test();
	}
	
    public String TestEcho( String msg )
	{
		if ( phone == null || phone.engine == null ) return "Not started";
		return phone.testEcho(msg);
	}	

    /**
     * The fragment receives the parameters as a quoted string, but the return value comes only
     * from the account.
     */
    public boolean SetParameters( String params )
	{
    	if ( gdvideo!=null ) VideoAPI( "setparameters", jsString(params) );
       	if ( phone == null || phone.engine == null ) return false;
       	return phone.setParameters(params);
	}	
    
    public boolean SetParameter( String param, String value )
    {
       	if ( phone == null ) return false;
       	return phone.setParameter(param,value);
    }
    
    /**
     * Numeric and boolean values are turned into text before reaching the account; the fragment
     * gets them unquoted after the quoted name.
     */
    public boolean SetParameter( String param, int value )
    { 
    	if ( gdvideo!=null ) VideoAPI( "setparameter", jsString(param)+","+value );
    	if ( phone == null ) return false; 
       	return phone.setParameter(param, Integer.toString(value) );
    }
    
    public boolean SetParameter( String param, long value )
    { 
    	if ( gdvideo!=null ) VideoAPI( "setparameter", jsString(param)+","+value );
    	if ( phone == null ) return false; 
       	return phone.setParameter(param, Long.toString(value) );
    }
    
    public boolean SetParameter( String param, boolean value )
    {
    	if ( gdvideo!=null ) VideoAPI( "setparameter", jsString(param)+","+SipEngine.boolText(value) );	
    	if ( phone == null ) return false;
       	return phone.setParameter(param, SipEngine.boolText(value) );
    }
    
	public boolean SetLineParameter( int accountID, String param, String mode, int moreinfo )
	{
		if ( phone == null || phone.engine == null ) return false;
		return phone.setLineParameter( accountID, param, mode, moreinfo );
	}
	
	public boolean SetLineParameter( int accountID, String param, int mode, int moreinfo )
	{
		if ( phone == null || phone.engine == null ) return false;
		return phone.setLineParameter( accountID, param, Integer.toString(mode), moreinfo );
	}
	
	public boolean SetLineParameter( int accountID, String param, long mode, int moreinfo )
	{
		if ( phone == null || phone.engine == null ) return false;
		return phone.setLineParameter( accountID, param, Long.toString(mode), moreinfo );
	}	
	
	/**
	 * The boolean goes through boolFlag here, whereas SetParameter uses boolText.
	 */
	public boolean SetLineParameter( int accountID, String param, boolean mode, int moreinfo )
	{
		if ( phone == null || phone.engine == null ) return false;
		return phone.setLineParameter( accountID, param, SipEngine.boolFlag(mode), moreinfo );
	}		

    public String GetLineParameter( int profileID, String key )
	{
		if ( phone == null || phone.engine == null ) return "";
		return phone.getLineParameter( profileID, key );
	}
    
    public String GetParameter( String key )
	{
		if ( phone == null || phone.engine == null ) return "";
		return phone.getParameter( key );
	}    
    
	   
    public boolean SetSSID( String ssid )
	{
		if ( phone == null || phone.engine == null ) return false;
		return phone.setSsid(ssid);
	} 
    
    public String GetConfigHash()
	{
		if ( phone == null || phone.engine == null ) return "";
		return phone.configHash();
	}
    
    public int IsEncrypted()
    {
       	if ( phone == null || phone.engine == null ) return -1;
       	return phone.encryptionState();
    }
    
	public String GetBindir()
	{
       	if ( phone == null || phone.engine == null ) return "";
       	return SipEngine.resolvePath( "" ); 
	}
	
	public String GetWorkdir()
	{
       	if ( phone == null || phone.engine == null ) return "";
       	return phone.engine!=null ? SipEngine.resolvePath( phone.engine.workDir ) : "";
	}
	
	public String GetAltWorkdir()
	{
       	if ( phone == null || phone.engine == null ) return "";
       	return phone.engine!=null ? SipEngine.resolvePath( phone.engine.altWorkDir ) : "";
	}
	
	public String GetLogPath()
	{
       	if ( phone == null || phone.engine == null ) return "";
       	return phone.logPath();
	}
	
	public boolean RecFiles_Del()
    {
       	if ( phone == null || phone.engine == null ) return false;
       	return phone.recFilesDelete();
    }   
    
	public boolean RecFiles_Clear()
    {
       	if ( phone == null || phone.engine == null ) return false;
       	return phone.recFilesClear();
    }
	
	public boolean RecFiles_Upload()
    {
       	if ( phone == null || phone.engine == null ) return false;
       	return phone.recFilesUpload();
    }
	
	   
	public String VAD()
	{
		if ( phone == null || phone.engine == null ) return "";
		return phone.vad( true );
	}
	
	public String VAD( int duration )
	{
		if ( phone == null || phone.engine == null ) return "";
		return phone.vad( duration );
	}	
	
	public String RTPStat( int vlm_reserved )
	{
		if ( phone == null || phone.engine == null ) return "";
		return phone.rtpStat( vlm_reserved );
	}
	
	
	public String RTPStat()
	{
		if ( phone == null || phone.engine == null ) return "";
		return phone.rtpStat( -1 );
	}	
	
	public boolean IsRegistered()
	{
		if ( phone == null || phone.engine == null ) return false;
		return phone.engine!=null ? phone.engine.isRegistered() : false;
	}
	   
	public boolean Registered()
	{
		if ( phone == null || phone.engine == null ) return false;
		return phone.registered();
	}
	
	public int IsRegisteredEx()
	{
		if ( phone == null || phone.engine == null ) return 0;
       	return phone.engine!=null ? phone.engine.registeredEx() : 0;
	}
	
	public boolean SaveFile( String name, String data )
	{
		if ( phone == null || phone.engine == null ) return false;
		return phone.saveFile( name, data );
	}
	
	/**
	 * Writes text to a file without going through the account. An empty name becomes wpextern.dat.
	 * A name that neither contains the work directory nor starts with the path separator gets the
	 * work directory prefixed: with work directory /w/, a.txt becomes /w/a.txt, while /x/a.txt is
	 * kept. Returns true only when writeFile returns a positive value.
	 */
	public boolean SaveFileRaw( String name, String data )
	{
		if ( phone == null || phone.engine == null ) return false;
    	try
    	{
    		if ( phone.engine == null ) return false;
    		if( name.length()<1 ) name = "wpextern.dat";
    		// relative names go into the work directory
    		if( phone.engine.workDir.length()>0 && name.indexOf(phone.engine.workDir)<0 && !(phone.engine.pathSep.length()>=1 && name.charAt(0)==phone.engine.pathSep.charAt(0)) )
				name = phone.engine.workDir+ name;
    		int ret = phone.engine.writeFile( data, name, false );
    		return ret>0 ? true : false;
    	}
		catch( Throwable err )
		{
			phone.engine.log(1, "API_SaveFileRaw", err);
		}
		return false;
	}
	
	public boolean SaveFileRemote( String name, String data )
	{
		if ( phone == null || phone.engine == null ) return false;
		return phone.saveFileRemote( name, data );
	}
	
	public String LoadFile( String name )
	{
		if ( phone == null || phone.engine == null ) return "";
		return phone.loadFile( name );
	}
	
	public boolean LoadFileRemote( String name )
	{
		if ( phone == null || phone.engine == null ) return false;
		return phone.loadFileRemote( name );
	}
	
	public String LoadFileRemoteSync( String name )
	{
		if ( phone == null || phone.engine == null ) return "";
		return phone.loadFileRemoteSync( name );
	}
	
	public String HTTPGet( String url )
	{
		if ( phone == null || phone.engine == null ) return "";
		return phone.httpGet(url);
	}
	
	public boolean HTTPPost( String url, String body )
	{
		if ( phone == null || phone.engine == null ) return false;
		return phone.httpPost(url, body);
	}
	
	public String HTTPReq( String url, String body )
	{
		if ( phone == null || phone.engine == null ) return "";
		return phone.httpRequest(url, body);
	}
	
	public boolean HTTPReqAsync( String url, String body )
	{
		if ( phone == null || phone.engine == null ) return false;
		return phone.httpReqAsync(url, body);
	}
	
	public boolean ClearCredentials()
	{
		if ( phone == null ) return false;
		return phone.clearCredentials();
	}	 
	
	public boolean SendSIPMessage( int callid, String method, String dst, String content, String headers )
	{
		if ( phone == null || phone.engine == null ) return false;
		return phone.sendSipMessage( callid, method, dst, content, headers );
	}
	
	public boolean SendSIPMessage( int callid, String method, String dst, String content )
	{
		if ( phone == null || phone.engine == null ) return false;
		return phone.sendSipMessage( callid, method, dst, content, "");
	}
	
	public boolean SendSIPMessage( int callid, String method, String dst )
	{
		if ( phone == null || phone.engine == null ) return false;
		return phone.sendSipMessage( callid, method, dst, "", "" );
	}
	
	public boolean SendSIPMessage( int callid, String method )
	{
		if ( phone == null || phone.engine == null ) return false;
		return phone.sendSipMessage( callid, method, "", "", "" );
	}
	
	@Deprecated
	public boolean SendSIP( String method )
	{
		if ( phone == null || phone.engine == null ) return false;
		return phone.sendSipMessage( -1, method, "", "", "" );
	} 
	
    public String GetSIPHeader( int callid, String header )
	{
		if ( phone == null || phone.engine == null ) return "";
		return phone.getSipHeader(callid,header);
	}
    
    public String GetSDPField( int callid, String key )
	{
		if ( phone == null || phone.engine == null ) return "";
		return phone.getSdpField(callid,key);
	}
	
    public String GetSIPMessage( int type, int callid, int addcr )
	{
		if ( phone == null || phone.engine == null ) return "";
		return phone.getSipMessage( type, callid, addcr );
	}	
    
    public boolean SetSIPHeader( int callid, String header )
	{
    	if ( gdvideo!=null ) VideoAPI( "setsipheader", jsString(header) );
		if ( phone == null || phone.engine == null ) return false;
		return phone.setSipHeader(callid,header);
	}
    
    public boolean SetSDPField( int callid, String key, int line )
	{
		if ( phone == null || phone.engine == null ) return false;
		return phone.setSdpField(callid,key,line);
	}   
	
    /**
     * Maps the numeric third argument to the text value. When both add_remove and that argument
     * are 0, an empty value is sent; otherwise the argument's decimal text is sent. For example,
     * 7, 1, 0 sends the text 0 for extension 7.
     */
    public boolean RTPHeaderExtension( int extension_id, int add_remove, int add_even_when_error_mode)
	{
		if ( phone == null || phone.engine == null ) return false;
		String value="";
		if ( add_remove==0 && add_even_when_error_mode==0 )
			return phone.setRtpHeaderExtension( extension_id, add_remove, "" );
		else
		{
			value = Integer.toString(add_even_when_error_mode);
	        return phone.setRtpHeaderExtension( extension_id, add_remove, value );
		}
	}
    
    public boolean RTPHeaderExtension( int extension_id, int add_remove, String value)
	{
		if ( phone == null || phone.engine == null ) return false;
        return phone.setRtpHeaderExtension( extension_id, add_remove, value );
	}
    
    /**
     * The two-argument overload passes -1 for parid; both pass null as the last argument.
     */
    public boolean ED137PTT( int callid, int ptt, int parid ) 
    {
		if ( phone == null || phone.engine == null ) return false;
		return phone.ed137Ptt(callid, ptt, parid, null);
	}
    
    public boolean ED137PTT( int callid, int ptt )  
    {
		if ( phone == null || phone.engine == null ) return false;
		return phone.ed137Ptt(callid, ptt, -1, null);
	}
    
	public boolean SetUUI( int callid, String uuid, int P_CCoff_PIuri )
	{
		if ( phone == null || phone.engine == null ) return false;
		return phone.setUui( callid, uuid, P_CCoff_PIuri );
	} 
	
	public int GetLineStatus( int lineid )
	{
		if ( phone == null || phone.engine == null ) return -1;
		return phone.getLineStatus(lineid);
	}
	
	public String GetLineStatusText( int lineid )
	{
		if ( phone == null || phone.engine == null ) return "";
		return phone.getLineStatusText(lineid);
	}	
	
	public String GetLastCallDetails()
	{
		if ( phone == null || phone.engine == null ) return "";
		return phone.lastCallDetails();
	}	
	
	public String GetMySIPURI( boolean apid )
	{
		if ( phone == null || phone.engine == null ) return "";
		return phone.getMySipUri(apid);
	}	
    
    public String GetProfileStatusText( String profilename )
	{
       	if ( phone == null || phone.engine == null ) return "";
       	return phone.profileStatusText(profilename);
	}    

    
    public boolean IsIncomingVideo()
    { 
       	if ( phone == null || phone.engine == null ) return false;
       	return phone.hasIncomingVideo();
    }
    
    public String GetLastRecInvite()
    {
		if ( phone == null || phone.engine == null ) return "";
       	return phone.engine==null ? "" : phone.engine.lastInvite;
    }
    
    public String GetLastSentInvite()
    {
		if ( phone == null || phone.engine == null ) return "";
       	return phone.engine==null ? "" : phone.engine.lastInvite;
    }
    
    public String GetLastRecSIPMessage( String transport )
    {
		if ( phone == null || phone.engine == null ) return "";
       	return phone.getLastRecSipMessage(transport);	
    }
    
    
    /**
     * Logs the message as a level 1 event and marks the engine dirty.
     */
    public boolean AddLog( String msg )
    {
		if ( phone != null && phone.engine != null )
		{
			phone.logEvent( 1, msg );
			SipEngine common = phone.engine;
			if ( common == null ) return false;
			common.dirty = true;
			SystemClock.elapsedRealtime();
	        return true;
		}
		else return false;
    }
   
    
	public boolean AddLog( int type, String msg )
	{
		if ( phone == null || phone.engine == null ) return false;
       	return phone.addLog( type, msg );
	}
	
	
	public boolean PushContactlist( String list )
	{
		if ( phone == null || phone.engine == null ) return false;
       	return phone.pushContactList(list);
	}
	
	
	public String GetPresenceStatus()
	{
		if ( phone == null || phone.engine == null ) return "";
       	return phone.getPresenceStatus();
	}
	
	
	public boolean SetPresenceStatus( String pstatus )
	{
		if ( phone == null || phone.engine == null ) return false;
       	return phone.setPresenceStatus(pstatus);
	}
	
	
	public boolean CheckPresence( String who )
	{
		if ( phone == null || phone.engine == null ) return false;
       	return phone.checkPresence(who);
	}
	
	
	public boolean CheckBLF( String who )
	{
		if ( phone == null || phone.engine == null ) return false;
       	return phone.checkBlf(who);
	}
	
	
	public boolean DisableBLF( String who )
	{
		if ( phone == null || phone.engine == null ) return false;
       	return phone.disableBlf(who);
	}
	
	
	public boolean Unsubscribe()
	{
		if ( phone == null || phone.engine == null ) return false;
       	return phone.unsubscribe();
	}
	
	
	public boolean NewUser( String who )
	{
		if ( phone == null || phone.engine == null ) return false;
       	return phone.newUser(who);
	}
	
	public boolean SetBlacklist( String blacklist )
	{
		if ( phone == null || phone.engine == null ) return false;
       	return phone.setBlacklist(blacklist);
	}
	
	
	public boolean AddToBlacklist( String who )
	{
		if ( phone == null || phone.engine == null ) return false;
       	return phone.addToBlacklist(who);
	}
	
	
	public String GetBlacklist()
	{  	    	
		if ( phone == null || phone.engine == null ) return "";
       	return phone.engine==null ? "" : phone.engine.blacklist;
	}
	
	   
	public boolean SetWhitelist( String whitelist )
	{
		if ( phone == null || phone.engine == null ) return false;
       	return phone.setWhitelist(whitelist);
	}	
	
	
	public boolean AddToWhitelist( String who )
	{
		if ( phone == null || phone.engine == null ) return false;
       	return phone.addToWhitelist(who);
	}
	
	
	public String GetWhitelist()
	{  	    	
		if ( phone == null || phone.engine == null ) return "";
       	return phone.engine==null ? "" : phone.engine.whitelist;
	}
	
	public boolean NumExists()
	{
       	if ( phone == null || phone.engine == null ) return false;
       	return phone.numExists();
	}
	
	
	public boolean SetContact( String prefix, String number )
	{
		if ( phone == null || phone.engine == null ) return false;
       	return phone.setContact( prefix, number );
	}	
	
	public boolean SetContactPhone( String prefix, String number )
	{
		if ( phone == null || phone.engine == null ) return false;
       	return phone.setContactPhone( prefix, number );
	}	
	
	
	public boolean SetContactSIP( String prefix, String number )
	{
		if ( phone == null || phone.engine == null ) return false;
       	return phone.setContactSip( prefix, number );
	}	
	
	
	public boolean SetContactName( String prefix, String number )
	{
		if ( phone == null || phone.engine == null ) return false;
       	return phone.setContactName( prefix, number );
	}
	
	public boolean SetContactSpeedDial( String prefix, String number )
	{
		if ( phone == null || phone.engine == null ) return false;
       	return phone.setContactSpeedDial( prefix, number );
	}
	
	/**
	 * Updates a contact's status directly in the engine's contact store. The entry found by prefix
	 * gets number as its status and is refreshed. Returns false when no entry matches or when an
	 * error is logged.
	 */
	public boolean SetContactStatus( String prefix, String number )
	{
		if ( phone == null || phone.engine == null ) return false;
		try
		{
			SipEngine common = phone.engine;
			if ( common != null ) 
			{
				ContactEntry node = common.findContact(prefix);
				if ( node!= null ) 
				{
					node.status = number;
					node.refresh();
					return true;
				}
			}
		}
		catch ( Throwable err )
		{
			phone.engine.log( 3, "API_SetContactStus", err );
		} 
       	return false;
	}
	
	public String GetContactPhone( String prefix )
	{
		if ( phone == null || phone.engine == null ) return "";
       	return phone.getContactPhone( prefix );
	}
	
	public String GetContactSIP( String prefix )
	{
		if ( phone == null || phone.engine == null ) return "";
		return phone.getContactSip( prefix );
	}	   
	
	public String GetContactName( String prefix )
	{
		if ( phone == null || phone.engine == null ) return "";
		return phone.getContactName( prefix );
	}
	
	public String GetContactSpeedDial( String prefix )
	{
		if ( phone == null || phone.engine == null ) return "";
		return phone.getContactSpeedDial( prefix );
	} 
   
	public boolean AddContact( String str )
	{
		if ( phone == null || phone.engine == null ) return false;
       	return phone.addContact(str);
	}
	
	
	public boolean DelContact( String prefix )
	{
		if ( phone == null || phone.engine == null ) return false;
       	return phone.deleteContact(prefix);
	}
 
	
	public String GetContact( String prefix )
	{  
		if ( phone == null || phone.engine == null ) return "";
       	return phone.getContact(prefix);
	}
	
	public String GetContactPresence( String prefix )
	{
		if ( phone == null || phone.engine == null ) return "";
		return phone.getContactPresence(prefix);
	}
	
	public String GetContactPresenceStr( String prefix )
	{
		if ( phone == null || phone.engine == null ) return "";
		return phone.getContactPresenceStr(prefix);
	}
	
	
	public boolean SetContacts( String str )
	{
		if ( phone == null || phone.engine == null ) return false;
       	return phone.setContacts(str);
	}
	
	
	   
	public String GetContacts()
	{
		if ( phone == null || phone.engine == null ) return "";
       	return phone.getContacts();
	}
	

	public boolean CheckVoicemail( int line_reserved )
	{ 
		if ( phone == null || phone.engine == null ) return false;
       	return phone.checkVoicemail( line_reserved );
	}

	public boolean CheckVoicemail()
	{ 
		if ( phone == null || phone.engine == null ) return false;
       	return phone.checkVoicemail( -1 );
	}	
	
		
	
	@Deprecated
	public boolean Record( int secs )
	{
		if ( phone == null || phone.engine == null ) return false;
       	return phone.record( secs );
	}
	
    /**
     * Reads the MAC address through the engine; errors are logged and give an empty string.
     */
    public String GetMAC()
	{
		if ( phone == null || phone.engine == null ) return "";
    	try
    	{
			if ( phone.engine == null ) return "";

    		SystemClock.elapsedRealtime();
			if ( phone.engine.logLevel>=5 ) phone.logEvent( 5, "EVENT,apicall API_GetMAC");
    		String ret = phone.engine.macAddress();
    		return ret;
		}
		catch( Throwable err )
		{
			phone.engine.log(1, "API_GetMAC", err );
		}
       	return "";
	}
	
	public String GetAudioDeviceList( int deviceType )
	{
		if ( phone != null && phone.engine != null )
		{
			return "";
		}
		else return "";
	}	
	
	public boolean SetAudioDevice( int deviceInOut, String deviceName )
	{
		if ( phone != null && phone.engine != null )
			return phone.setAudioDevice( deviceInOut, deviceName, 0 );
		else return false;
	}   
	
    public boolean SetVideoDevice( String deviceName )
    {
       	if ( gdvideo==null ) return false;
       	return VideoAPI( "setdevice", "3,"+jsString(deviceName) );
    }
	   
	public String GetAudioDevice( int deviceInOut )
	{
		if ( phone != null && phone.engine != null )
			return phone.getAudioDevice( deviceInOut );
		else return "";
	}

	public boolean SetAudioDevice( int deviceInOut, String deviceName, int mode )
	{
		if ( phone != null && phone.engine != null )
			return phone.setAudioDevice( deviceInOut, deviceName, mode );
		else return false;
	}   
	  
	public String GetCallerID()
	{
		if ( phone != null && phone.engine != null )
			return phone.getCallerId( -1, 0 );
		else return "";
	}
	
	public String GetCallerID( int displayformat )
	{
		if ( phone != null && phone.engine != null )
			return phone.getCallerId( displayformat, 0 );
		else return "";
	}
	
	@Deprecated
	public String GetCallerID( int displayformat, int ignored )
	{
		if ( phone != null && phone.engine != null )
			return phone.getCallerId( displayformat, ignored );
		else return "";
	} 	

	public String GetLineDetails( int lineid )
	{
		if ( phone != null && phone.engine != null )
			return phone.getLineDetails(lineid);
		else return "";
	}
	
    /**
     * Returns -1 when not initialized, -3 when the engine has no hidden endpoint, and otherwise
     * that endpoint's callId4.
     */
    public int HiddenLine()
    {
       	if ( phone == null || phone.engine == null ) return -1;
       	return phone.engine.hiddenEndpoint == null ? -3 : phone.engine.hiddenEndpoint.callId4;
    }
    
    @Deprecated
    public boolean CredentialsChanged( String callerID, String user )
    {
       	if ( phone == null || phone.engine == null ) return false;
		boolean ret = false;
		if ( (callerID.length()>0 && !callerID.equals(phone.savedUser))
				|| (user.length()>0 && !user.equals(phone.savedPass) && !user.equals(phone.savedRealm)) ) ret = true;
		return ret;
    }
    
    public void NoUnregister()
    {
       	if ( phone == null || phone.engine == null ) return;
       	if (phone.engine!=null) 
		{
            SystemClock.elapsedRealtime();
		}
    }
    
    public String GetDeviceID()
    {
       	if ( phone == null || phone.engine == null ) return "";
       	return phone.engine==null ? "" : phone.engine.deviceId();
    }
    
	
	public int CanShowLicKeyUserInputEx()
	{
        if ( phone == null || phone.engine == null ) return -1;                        
		return phone.canShowLicKeyInput();
	}
	
	/**
	 * Treats a missing account or engine, a destroyed or finished engine, or an exception as
	 * terminated.
	 */
	public boolean IsTerminated()
	{
		try
		{
			if ( phone == null ) return true;
			if ( phone.engine == null ) return true;
			if ( phone.engine == null ) return true;
			if( phone.engine.destroyed ) return true;
			if( phone.engine.finished ) return true;
			return false;
		}
		catch(Throwable err)
		{
			return true;
		}		
	}
	
	/**
	 * Condenses the engine's push-notification code, queried with force true, into four values. 0
	 * stays 0, 23 becomes 3, and 12 or 13 become 2. Everything else, including a missing engine or
	 * an error, becomes 1; for example, 13 returns 2.
	 */
	public int GetPushNotifications() 
	{
		try
		{
			if ( phone == null ) return 1;
			SipEngine common = phone.engine;
			if ( common == null ) return 1;
			int ret = common.pushNotifications( true );	
			if ( phone.engine.logLevel>=5 ) phone.engine.debugInfo("apireq2 "+SipEngine.describePushCode(ret));
			if( ret==0 ) return 0;
			if( ret==23 ) return 3;
			if( ret==12 || ret==13 ) return 2;
            return 1;
		}
		catch(Throwable err)
		{
			PutToDebugLogException( 2,"SIPStack API_GetPushNotifications", err );
			return 1;
		}		
	}	
	/**
	 * Returns the engine's raw code for the given force flag, or -1 when it cannot be read.
	 */
	public int GetPushNotificationsEx( boolean force ) 
	{
		try
		{
			if ( phone == null ) return -1;
			SipEngine common = phone.engine;
			if ( common == null ) return -1;
			int ret = common.pushNotifications(force);
			if ( phone.engine.logLevel>=5 ) phone.engine.debugInfo("apireq1 "+SipEngine.boolText(force)+" "+SipEngine.describePushCode(ret));
			return ret;
		}
		catch(Throwable err)
		{
			PutToDebugLogException( 2,"SIPStack API_GetPushNotificationsEx", err );
			return -1;
		}		
	}	
	
    /**
     * Forwards the mode, application id, token and JSON payload to the account; errors are logged
     * and give false.
     */
    public boolean SetPushNotifications( int mode, String app_id, String token, String notification_json ) 
	{		
		try
		{
			if ( phone == null ) return false;
			return phone.setPushNotifications( mode, app_id, token, notification_json );
		}
		catch(Throwable err)
		{
			PutToDebugLogException( 2,"SIPStack SetPushNotifications", err );
			return false;
		}		
	}	
	    
	/**
	 * Creates the Utilities object on first use and returns the same one afterwards.
	 */
	public Utilities GetGUtilityObj()
    {
        if ( gutility != null ) return gutility;
        Utilities utility = new Utilities();
        gutility = utility;
        return utility;
	}
   
	/**
	 * Callback passed to the permission request in VideoCall. Both outcomes are ignored, so
	 * VideoCall never waits on the answer.
	 */
	private class PermissionCallback implements PermissionHelper.PermissionCallback
	{
		@Override
		public void onPermissionGranted()
		{
		}

		@Override
		public void onPermissionDeny()
		{
		}	    	
	}
	
}
