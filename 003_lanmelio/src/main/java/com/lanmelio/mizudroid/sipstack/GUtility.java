package com.lanmelio.mizudroid.sipstack;

public final class GUtility {

	public PhoneApi utility = null;
	
	public GUtility(PhoneApi iutility) {
    	utility = iutility;
    }	
	
	public GUtility() {
		
	}
	
	
	// builds the URL of the WebRTC video webphone page
	public static String getVideoCallUrl(String destination) {
		try{
			
			// base URL of the video webphone
			String getvideocallbackurl = PhoneCore.webphoneForVideoUrl;
			if(getvideocallbackurl==null || getvideocallbackurl.length()<5){
				PhoneCore.getInstance().putToDebugLog(2, "ERROR, GetVideoCallUrl webphoneforvideo_url is not defined",false); 
				return "";
			}
			
			// server address
			String serveraddress = PhoneCore.getInstance().getParameter("serveraddress_user");
			if(serveraddress==null || serveraddress.length()<3){
				serveraddress = PhoneCore.getInstance().getParameter("serveraddress");
			}			
			if((serveraddress==null || serveraddress.length()<3) && PhoneCore.useDefaultServerAddress){
				serveraddress = PhoneCore.getInstance().getDefaultServerAddress(112233, true, false);
			}
			int dir = PhoneCore.getInstance().getDefaultDir();
			if(serveraddress!=null && serveraddress.length()>0 && serveraddress.indexOf(":")<=0 && dir>0)
				serveraddress += ":" + dir;
			
			
			// account 
			String sipusername = PhoneCore.getInstance().getParameter("sipusername");
			String sippassword = PhoneCore.getInstance().getParameter("password");
			
			// put together url
			String getvideocallbackurl2 = getvideocallbackurl + "?";
			getvideocallbackurl2 = getvideocallbackurl2 + "wp_serveraddress=" + serveraddress;
			getvideocallbackurl2 = getvideocallbackurl2 + "&wp_username=" + sipusername;
			getvideocallbackurl2 = getvideocallbackurl2 + "&wp_password=" + sippassword;
			getvideocallbackurl2 = getvideocallbackurl2 + "&wp_callto=" + destination; 
			
			getvideocallbackurl2 = getvideocallbackurl2 + "&wp_autoaction=3";
			
			getvideocallbackurl2 = getvideocallbackurl2 + "&wp_ssidcode=" + "e4mm9ps3rnt";
			
			getvideocallbackurl2 = getvideocallbackurl2 + "&wp_androidwphonevideomode=1";
			
			getvideocallbackurl2 = getvideocallbackurl2 + "&wp_video=2";
			
			getvideocallbackurl2 = getvideocallbackurl2 + "&wp_has_video=true";
			
			getvideocallbackurl2 = getvideocallbackurl2 + "&wp_callerextension=345";
			
			getvideocallbackurl2 = getvideocallbackurl2 + "&wp_enginepriority_webrtc=5";
			
			// brandname string
			getvideocallbackurl2 = getvideocallbackurl2 + "&wp_brandnamestr=" + PhoneCore.getInstance().getParameter("app_name");
			
			getvideocallbackurl2 = getvideocallbackurl2 + "&wp_loglevel=" + PhoneCore.getInstance().getParameter("loglevel");
			
			// webrtc codecs
			getvideocallbackurl2 = getvideocallbackurl2 + "&wp_use_h263=" + PhoneCore.getInstance().getParameter("use_h263");
			getvideocallbackurl2 = getvideocallbackurl2 + "&wp_use_h264=" + PhoneCore.getInstance().getParameter("use_h264");
			getvideocallbackurl2 = getvideocallbackurl2 + "&wp_use_vp8=" + PhoneCore.getInstance().getParameter("use_vp8");
			getvideocallbackurl2 = getvideocallbackurl2 + "&wp_use_vp9=" + PhoneCore.getInstance().getParameter("use_vp9");
			
			getvideocallbackurl2 = getvideocallbackurl2 + "&wp_video_bandwidth=" + PhoneCore.getInstance().getStringParameter("video_bandwidth", "0", true);
			getvideocallbackurl2 = getvideocallbackurl2 + "&wp_androidspeaker=" + PhoneCore.getInstance().getStringParameter("androidspeaker", "0", true);
			
			getvideocallbackurl2 = getvideocallbackurl2 + "&wp_video_width=" + PhoneCore.getInstance().getIntParameter("video_width", PhoneCore.getInstance().defaultVideoWidth);
			getvideocallbackurl2 = getvideocallbackurl2 + "&wp_video_height=" + PhoneCore.getInstance().getIntParameter("video_height", PhoneCore.getInstance().defaultVideoHeight);
			
			if(PhoneCore.webrtcServerAddress!=null && PhoneCore.webrtcServerAddress.length()>3)
					getvideocallbackurl2 = getvideocallbackurl2 + "&wp_webrtcserveraddress=" + PhoneCore.webrtcServerAddress;
			if(PhoneCore.stunServerAddress!=null && PhoneCore.stunServerAddress.length()>0)
					getvideocallbackurl2 = getvideocallbackurl2 + "&wp_stunserveraddress=" + PhoneCore.stunServerAddress;
			if(PhoneCore.turnServerAddress!=null && PhoneCore.turnServerAddress.length()>0)
				getvideocallbackurl2 = getvideocallbackurl2 + "&wp_turnserveraddress=" + PhoneCore.turnServerAddress;
			if(PhoneCore.turnParameters!=null && PhoneCore.turnParameters.length()>0)
				getvideocallbackurl2 = getvideocallbackurl2 + "&wp_turnparameters=" + PhoneCore.turnParameters;
			if(PhoneCore.turnUsername!=null && PhoneCore.turnUsername.length()>0)
				getvideocallbackurl2 = getvideocallbackurl2 + "&wp_turnusername=" + PhoneCore.turnUsername;
			if(PhoneCore.turnPassword!=null && PhoneCore.turnPassword.length()>0)
				getvideocallbackurl2 = getvideocallbackurl2 + "&wp_turnpassword=" + PhoneCore.turnPassword;
			
			// color theme string
			getvideocallbackurl2 = getvideocallbackurl2 + "&wp_colortheme=" + PhoneCore.getInstance().getParameter("colortheme");
			// register
			getvideocallbackurl2 = getvideocallbackurl2 + "&wp_register=" + PhoneCore.getInstance().getParameter("register");
			getvideocallbackurl2 = getvideocallbackurl2 + "&wp_registerinterval=" + PhoneCore.getInstance().getParameter("registerinterval");
			
			getvideocallbackurl2 = getvideocallbackurl2 + "&wp_dtmfmode=" + PhoneCore.getInstance().getParameter("dtmfmode");
			getvideocallbackurl2 = getvideocallbackurl2 + "&wp_audiorecorder=" + PhoneCore.getInstance().getParameter("audiorecorder");
			getvideocallbackurl2 = getvideocallbackurl2 + "&wp_audioplayer=" + PhoneCore.getInstance().getParameter("audioplayer");
			
			getvideocallbackurl2 = getvideocallbackurl2 + "&wp_incomingcallalert=" + PhoneCore.getInstance().getParameter("incomingcallalert");
			getvideocallbackurl2 = getvideocallbackurl2 + "&wp_playring=" + PhoneCore.getInstance().getParameter("playring");
			
			getvideocallbackurl2 = getvideocallbackurl2 + "&wp_volumein=" + PhoneCore.getInstance().getParameter("volumein");
			getvideocallbackurl2 = getvideocallbackurl2 + "&wp_volumeout=" + PhoneCore.getInstance().getParameter("volumeout");
			getvideocallbackurl2 = getvideocallbackurl2 + "&wp_aec=" + PhoneCore.getInstance().getParameter("aec");
			getvideocallbackurl2 = getvideocallbackurl2 + "&wp_agc=" + PhoneCore.getInstance().getParameter("agc");
			getvideocallbackurl2 = getvideocallbackurl2 + "&wp_ringtimeout=" + PhoneCore.getInstance().getParameter("ringtimeout");
			getvideocallbackurl2 = getvideocallbackurl2 + "&wp_transfertype=" + PhoneCore.getInstance().getParameter("transfertype");
			getvideocallbackurl2 = getvideocallbackurl2 + "&wp_automute=" + PhoneCore.getInstance().getParameter("automute");
			getvideocallbackurl2 = getvideocallbackurl2 + "&wp_autohold=" + PhoneCore.getInstance().getParameter("autohold");
			getvideocallbackurl2 = getvideocallbackurl2 + "&wp_autoignore=" + PhoneCore.getInstance().getParameter("autoignore");
			getvideocallbackurl2 = getvideocallbackurl2 + "&wp_autoaccept=" + PhoneCore.getInstance().getParameter("autoaccept");
			getvideocallbackurl2 = getvideocallbackurl2 + "&wp_rejectonbusy=" + PhoneCore.getInstance().getParameter("rejectonbusy");
			getvideocallbackurl2 = getvideocallbackurl2 + "&wp_transfwithreplace=" + PhoneCore.getInstance().getParameter("transfwithreplace");
			
			getvideocallbackurl2 = getvideocallbackurl2 + "&wp_language=" + PhoneCore.getInstance().getParameter("language"); 
			
			// point to the video page
			getvideocallbackurl2 = getvideocallbackurl2.replace("softphone.html", "ajvoip_video.html");
			
			return getvideocallbackurl2;
	    
		} catch (Throwable e) { PhoneCore.getInstance().putToDebugLogException(2, "gutility GetVideoCallUrl", e);}
		
		return "";
	}
	
}
