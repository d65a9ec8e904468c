/*
 * Builds the address of the video webphone page for one call by joining a base URL from SipCore
 * with query parameters. The parameters come from SipCore settings, SipCore static fields, fixed
 * values and the destination. Only the server address, username, password and destination are
 * URL-encoded. Missing configuration and any thrown error both give an empty string, so a caller
 * only needs to test for "".
 */
package com.lanmelio.mizudroid.sipstack;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class GUtility {

	/**
	 * Holds the PhoneApi passed to the one-argument constructor, and stays null when the
	 * no-argument constructor is used.
	 */
	public PhoneApi utility = null;
	
	public GUtility(PhoneApi iutility) {
    	utility = iutility;
    }	
	
	public GUtility() {
		
	}
	
	
	// encodes a value for use in a URL query string
	private static String urlEncode(String value) {
		// String.valueOf turns a null argument into the text "null", so a missing setting is sent
		// as "null" rather than as an empty value. Every Java platform must support UTF-8, so the
		// fallback that returns the raw text only guards the checked exception.
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return String.valueOf(value);
		}
	}
	
	// builds the URL of the WebRTC video webphone page
	public static String getVideoCallUrl(String destination) {
		// The whole build sits in one try, and any Throwable is logged and turned into "" at the
		// end of the method.
		try{
			
			// base URL of the video webphone
			String getvideocallbackurl = SipCore.webphoneForVideoUrl;
			// A base URL that is missing or shorter than 5 characters counts as unset, and the
			// method stops before reading any other setting.
			if(getvideocallbackurl==null || getvideocallbackurl.length()<5){
				SipCore.getInstance().logMessage(2, "ERROR, GetVideoCallUrl webphoneforvideo_url is not defined",false); 
				return "";
			}
			
			// server address
			String serveraddress = SipCore.getInstance().getParameter("serveraddress_user");
			// The server address is taken from the first source that yields at least 3 characters:
			// first serveraddress_user, then serveraddress, then the default address, which is
			// consulted only while SipCore.useDefaultServerAddress is set.
			if(serveraddress==null || serveraddress.length()<3){
				serveraddress = SipCore.getInstance().getParameter("serveraddress");
			}			
			if((serveraddress==null || serveraddress.length()<3) && SipCore.useDefaultServerAddress){
				serveraddress = SipCore.getInstance().getDefaultServerAddress(112233, true, false);
			}
			int dir = SipCore.getInstance().getDefaultDir();
			// The value of dir is appended after a colon only when the address is non-empty, has
			// no colon after its first character and dir is above zero. For example, "host" with
			// dir 5060 becomes "host:5060", while "host:5070" stays unchanged.
			if(serveraddress!=null && serveraddress.length()>0 && serveraddress.indexOf(":")<=0 && dir>0)
				serveraddress += ":" + dir;
			
			
			// account 
			String sipusername = SipCore.getInstance().getParameter("sipusername");
			String sippassword = SipCore.getInstance().getParameter("password");
			
			// put together url
			String getvideocallbackurl2 = getvideocallbackurl + "?";
			// From here on, each step appends "&name=value" to the growing string. Later values
			// are appended exactly as returned, so a null from getParameter shows up as the text
			// "null".
			getvideocallbackurl2 = getvideocallbackurl2 + "wp_serveraddress=" + urlEncode(serveraddress);
			getvideocallbackurl2 = getvideocallbackurl2 + "&wp_username=" + urlEncode(sipusername);
			getvideocallbackurl2 = getvideocallbackurl2 + "&wp_password=" + urlEncode(sippassword);
			getvideocallbackurl2 = getvideocallbackurl2 + "&wp_callto=" + urlEncode(destination); 
			
			// The values from wp_autoaction through wp_enginepriority_webrtc are literals and are
			// the same for every call.
			getvideocallbackurl2 = getvideocallbackurl2 + "&wp_autoaction=3";
			
			getvideocallbackurl2 = getvideocallbackurl2 + "&wp_ssidcode=" + "e4mm9ps3rnt";
			
			getvideocallbackurl2 = getvideocallbackurl2 + "&wp_androidwphonevideomode=1";
			
			getvideocallbackurl2 = getvideocallbackurl2 + "&wp_video=2";
			
			getvideocallbackurl2 = getvideocallbackurl2 + "&wp_has_video=true";
			
			getvideocallbackurl2 = getvideocallbackurl2 + "&wp_callerextension=345";
			
			getvideocallbackurl2 = getvideocallbackurl2 + "&wp_enginepriority_webrtc=5";
			
			// brandname string
			getvideocallbackurl2 = getvideocallbackurl2 + "&wp_brandnamestr=" + SipCore.getInstance().getParameter("app_name");
			
			getvideocallbackurl2 = getvideocallbackurl2 + "&wp_loglevel=" + SipCore.getInstance().getParameter("loglevel");
			
			// webrtc codecs
			getvideocallbackurl2 = getvideocallbackurl2 + "&wp_use_h263=" + SipCore.getInstance().getParameter("use_h263");
			getvideocallbackurl2 = getvideocallbackurl2 + "&wp_use_h264=" + SipCore.getInstance().getParameter("use_h264");
			getvideocallbackurl2 = getvideocallbackurl2 + "&wp_use_vp8=" + SipCore.getInstance().getParameter("use_vp8");
			getvideocallbackurl2 = getvideocallbackurl2 + "&wp_use_vp9=" + SipCore.getInstance().getParameter("use_vp9");
			
			// These two settings fall back to "0" when unset. The video width and height below
			// fall back to the SipCore default size.
			getvideocallbackurl2 = getvideocallbackurl2 + "&wp_video_bandwidth=" + SipCore.getInstance().getStringParameter("video_bandwidth", "0", true);
			getvideocallbackurl2 = getvideocallbackurl2 + "&wp_androidspeaker=" + SipCore.getInstance().getStringParameter("androidspeaker", "0", true);
			
			getvideocallbackurl2 = getvideocallbackurl2 + "&wp_video_width=" + SipCore.getInstance().getIntParameter("video_width", SipCore.getInstance().defaultVideoWidth);
			getvideocallbackurl2 = getvideocallbackurl2 + "&wp_video_height=" + SipCore.getInstance().getIntParameter("video_height", SipCore.getInstance().defaultVideoHeight);
			
			// Each of these server and TURN parameters is added only when its field is set: more
			// than 3 characters for the WebRTC server address, and any non-empty text for the
			// rest.
			if(SipCore.rtcServerAddress!=null && SipCore.rtcServerAddress.length()>3)
					getvideocallbackurl2 = getvideocallbackurl2 + "&wp_webrtcserveraddress=" + SipCore.rtcServerAddress;
			if(SipCore.stunServerAddress!=null && SipCore.stunServerAddress.length()>0)
					getvideocallbackurl2 = getvideocallbackurl2 + "&wp_stunserveraddress=" + SipCore.stunServerAddress;
			if(SipCore.turnServerAddress!=null && SipCore.turnServerAddress.length()>0)
				getvideocallbackurl2 = getvideocallbackurl2 + "&wp_turnserveraddress=" + SipCore.turnServerAddress;
			if(SipCore.turnParameters!=null && SipCore.turnParameters.length()>0)
				getvideocallbackurl2 = getvideocallbackurl2 + "&wp_turnparameters=" + SipCore.turnParameters;
			if(SipCore.turnUsername!=null && SipCore.turnUsername.length()>0)
				getvideocallbackurl2 = getvideocallbackurl2 + "&wp_turnusername=" + SipCore.turnUsername;
			if(SipCore.turnPassword!=null && SipCore.turnPassword.length()>0)
				getvideocallbackurl2 = getvideocallbackurl2 + "&wp_turnpassword=" + SipCore.turnPassword;
			
			// color theme string
			getvideocallbackurl2 = getvideocallbackurl2 + "&wp_colortheme=" + SipCore.getInstance().getParameter("colortheme");
			// register
			getvideocallbackurl2 = getvideocallbackurl2 + "&wp_register=" + SipCore.getInstance().getParameter("register");
			getvideocallbackurl2 = getvideocallbackurl2 + "&wp_registerinterval=" + SipCore.getInstance().getParameter("registerinterval");
			
			getvideocallbackurl2 = getvideocallbackurl2 + "&wp_dtmfmode=" + SipCore.getInstance().getParameter("dtmfmode");
			getvideocallbackurl2 = getvideocallbackurl2 + "&wp_audiorecorder=" + SipCore.getInstance().getParameter("audiorecorder");
			getvideocallbackurl2 = getvideocallbackurl2 + "&wp_audioplayer=" + SipCore.getInstance().getParameter("audioplayer");
			
			getvideocallbackurl2 = getvideocallbackurl2 + "&wp_incomingcallalert=" + SipCore.getInstance().getParameter("incomingcallalert");
			getvideocallbackurl2 = getvideocallbackurl2 + "&wp_playring=" + SipCore.getInstance().getParameter("playring");
			
			getvideocallbackurl2 = getvideocallbackurl2 + "&wp_volumein=" + SipCore.getInstance().getParameter("volumein");
			getvideocallbackurl2 = getvideocallbackurl2 + "&wp_volumeout=" + SipCore.getInstance().getParameter("volumeout");
			getvideocallbackurl2 = getvideocallbackurl2 + "&wp_aec=" + SipCore.getInstance().getParameter("aec");
			getvideocallbackurl2 = getvideocallbackurl2 + "&wp_agc=" + SipCore.getInstance().getParameter("agc");
			getvideocallbackurl2 = getvideocallbackurl2 + "&wp_ringtimeout=" + SipCore.getInstance().getParameter("ringtimeout");
			getvideocallbackurl2 = getvideocallbackurl2 + "&wp_transfertype=" + SipCore.getInstance().getParameter("transfertype");
			getvideocallbackurl2 = getvideocallbackurl2 + "&wp_automute=" + SipCore.getInstance().getParameter("automute");
			getvideocallbackurl2 = getvideocallbackurl2 + "&wp_autohold=" + SipCore.getInstance().getParameter("autohold");
			getvideocallbackurl2 = getvideocallbackurl2 + "&wp_autoignore=" + SipCore.getInstance().getParameter("autoignore");
			getvideocallbackurl2 = getvideocallbackurl2 + "&wp_autoaccept=" + SipCore.getInstance().getParameter("autoaccept");
			getvideocallbackurl2 = getvideocallbackurl2 + "&wp_rejectonbusy=" + SipCore.getInstance().getParameter("rejectonbusy");
			getvideocallbackurl2 = getvideocallbackurl2 + "&wp_transfwithreplace=" + SipCore.getInstance().getParameter("transfwithreplace");
			
			getvideocallbackurl2 = getvideocallbackurl2 + "&wp_language=" + SipCore.getInstance().getParameter("language"); 
			
			// point to the video page
			getvideocallbackurl2 = getvideocallbackurl2.replace("softphone.html", "ajvoip_video.html");
			
			// The replace just above runs on the entire string, query included, and changes every
			// occurrence of softphone.html. A base URL without that name is left as it is.
			return getvideocallbackurl2;
	    
		} catch (Throwable e) { SipCore.getInstance().logException(2, "gutility GetVideoCallUrl", e);}
		
		return "";
	}
	
}
