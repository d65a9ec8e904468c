/*
 * Shows a video call inside a WebView that loads the webphone page built by GUtility for the
 * destination in the fragment arguments. onCreateView creates the WebView, and onActivityCreated
 * then configures it, loads the page and attaches JsInterface. The page reports back through
 * JsInterface, which logs messages, forwards notifications to SipCore, or removes the fragment 8
 * seconds after a hangup. Native code can push script into the page with callWebphoneFunction. The
 * static instance points at the latest fragment, and onDestroy clears it, destroys the WebView and
 * notifies sipStack.
 */
package com.lanmelio.mizudroid.sipstack;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.lanmelio.jvoip.SipStack;

public final class VideoCallFragment extends Fragment {
    String destination = ""; String webphoneUrl = "";
    WebView webView = null;
    
    /**
     * Set in both onCreate and onCreateView, and cleared in onDestroy only while it still refers
     * to that fragment. The hangup timer removes whichever fragment it refers to when the timer
     * fires.
     */
    public static VideoCallFragment instance = null;
    public SipStack sipStack = null;
    private View rootView = null;    
    Handler handler = new Handler();
    
    
    @SuppressWarnings("deprecation")
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
    	// Builds a LinearLayout holding one WebView, both filling the parent. onActivityCreated
    	// relies on webView existing, so if this fails and returns null, the first webView use
    	// there throws and is only logged.
    	try{
	    	SipCore.getInstance().logMessage(3, "EVENT, gvideo onCreateView", false);
	    	
	    	instance = this;
	    	
	       // create webview
	       LinearLayout layout = new LinearLayout(getActivity()); 
	       webView = new WebView(getActivity());
						
	       // add it to layout
	       FrameLayout.LayoutParams layoutParams1 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);                                
	       layout.setLayoutParams(layoutParams1);   
	       LinearLayout.LayoutParams wvparam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
	       webView.setLayoutParams(wvparam);
	       webView.setScrollContainer(false);
	       layout.addView(webView);    
	       
	       rootView = layout;          
	       return rootView;
	        
    	} catch (Throwable e) { SipCore.getInstance().logException(3,"phone onCreateView", e); }
        return null;            
    }
    
    
  
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		
		SipCore.getInstance().logMessage(5, "EVENT, gvideo created", false);
	}

	
	
	@Override
	@JavascriptInterface
	@SuppressLint("NewApi")
	public final void onActivityCreated(Bundle savedInstanceState) {		
		try{
	    	super.onActivityCreated(savedInstanceState);
            
	    	SipCore.getInstance().logMessage(5, "EVENT, gvideo started", false);
	    	
            // destination stays "" when there are no arguments or the key is absent.
            Bundle args = getArguments(); 
            if(args!=null){
            	 destination = args.getString("destination", "");
            }    
            
            // URL Build
            GUtility gutility = getUtility(); 
            // An empty result means the configuration is missing. In that case no page is loaded
            // below, but the client and the JavaScript interface are still attached.
            webphoneUrl = gutility.getVideoCallUrl(destination);    
    	  	SipCore.getInstance().logMessage(2, "EVENT, AjVoip SDK Initiate WebRTC video call to: "+destination, false);
    	  	// The regex masks the values of wp_password and wp_turnpassword up to the next "&".
    	  	// For example, "&wp_password=abc&x=1" is logged as "&wp_password=***&x=1".
    	  	SipCore.getInstance().logMessage(4, "EVENT, AjVoip SDK Initiate WebRTC video call with webphone url: "+webphoneUrl.replaceAll("(wp_(turn)?password=)[^&]*", "$1***"), false);
             
    	  	
            // ** load webview
	        // enable JavaScript
	        webView.clearCache(true);
	        webView.getSettings().setJavaScriptEnabled(true);
	        webView.getSettings().setSupportZoom(true);
	        webView.getSettings().setBuiltInZoomControls(true);
	        webView.getSettings().setAllowContentAccess(true);
	        webView.getSettings().setAllowFileAccess(true);        
	        webView.getSettings().setDomStorageEnabled(true);
	        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
	        // With this setting off, the page can start audio and video without a tap on the
	        // screen.
	        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
	        webView.getSettings().setSupportMultipleWindows(true);
	        
	        webView.setWebChromeClient(new WebChromeClient(){
	        	// forward the page's console messages to the debug log

	        	public boolean onConsoleMessage(ConsoleMessage cm) { 
	        		if(cm==null) return false;
	        		
	        		try{				
	        			String msg = "", sid = "";
	        			if(cm.message()!=null) msg = cm.message();
	        			if(cm.sourceId()!=null) sid = cm.sourceId();
	        			int line = cm.lineNumber();
	        			ConsoleMessage.MessageLevel lvl = cm.messageLevel();
	        			
	        			// remove file path
	        			if(sid!=null){
	        				int idx = sid.lastIndexOf("/");
	        				if(idx>0)
	        					sid = sid.substring(idx+1);
	        			}
	        			
	        			// ERROR-level console messages are logged with an ERROR prefix and every
	        			// other level with EVENT. Returning true marks the message as handled.
	        			if(lvl.equals(ConsoleMessage.MessageLevel.ERROR)){
	        				SipCore.getInstance().logMessage(5,"ERROR, "+msg+"; line: "+line+"; sourceId: "+sid+"; [RTCONSOLE]", false);
	        			}else{
	        				SipCore.getInstance().logMessage(5,"EVENT, "+msg+"; line: "+line+"; sourceId: "+sid+"; [RTCONSOLE]", false);
	        			}
	        			return true;
	        		} catch (Throwable e) { SipCore.getInstance().logException(2, "gvideo onConsoleMessage", e); }
	        		return false;        		
	        	};     
	        	
				public void onPermissionRequest(PermissionRequest request) {
	        		try{
	                    Log.v("Test","gvideo onPermissionRequest called");
	        			// Grants every resource the page asks for, such as camera or microphone,
	        			// without showing a prompt.
	        			request.grant(request.getResources());
	        		} catch (Throwable e) { SipCore.getInstance().logException(2, "gvideo onPermissionRequest", e); }
				}
	        });
           
           	
            if(webphoneUrl!=null && webphoneUrl.length()>0){
	            // add http:// prefix if the URL has no scheme
	            if(webphoneUrl.indexOf("http://")<0 && webphoneUrl.indexOf("https://")<0)
	            	webphoneUrl = "http://" + webphoneUrl;
	            
	            SipCore.getInstance().logMessage(4, "EVENT, gvideo load url (GET): "+webphoneUrl.replaceAll("(wp_(turn)?password=)[^&]*", "$1***"), false); 
	            // load webview   
	            webView.loadUrl(webphoneUrl);
            }
            
            // expose the JavaScript interface to the page
            SipCore.getInstance().logMessage(4, "EVENT, gvideo Javascript interface added", false); 
            // The page reaches this object as window.AndroidWebphoneJsInterface, and can call only
            // the methods marked @JavascriptInterface.
            webView.addJavascriptInterface(new JsInterface(getActivity()), "AndroidWebphoneJsInterface");            
            
            
		} catch (Throwable e) { SipCore.getInstance().logException(2,"gvideo oncreate", e); }
	}	
	
	
	//*** webphone functions
	
	public final boolean callWebphoneFunction(final String script){
		// Returns false when there is no WebView, either before onCreateView or after onDestroy,
		// or when the script is empty. Otherwise the script is prefixed with "javascript:" and
		// posted to the view's thread, so true means only that it was queued. A failure while it
		// runs is only logged.
		try{
			if(webView==null){
				SipCore.getInstance().logMessage(2, "ERROR, call webphone function: "+script+"; webview is NULL", false);
				return false;
			}
			if(script==null || script.length()<=0){
				SipCore.getInstance().logMessage(2, "ERROR, call webphone function, invalid function: "+script, false);
				return false;
			}
			final String scriptstring = "javascript:"+script;
		  	SipCore.getInstance().logMessage(2, "EVENT, call webphone function: "+scriptstring, false);
		  	webView.post(new Runnable() {
			    @Override
			    public void run() {
			    	try{
			        	webView.loadUrl(scriptstring);
			    	} catch (Throwable e) { SipCore.getInstance().logException(2,"gvideo call webphone function failed", e); }			    
			    }
			});
	    	return true;
		} catch (Throwable e) { SipCore.getInstance().logException(2,"gvideo MyJavaScriptInterface jstoandroidEvents", e); }
		return false;
	}   
     
	
	/**
	 * Returns the shared GUtility held by the SipStack singleton.
	 */
	public static GUtility getUtility(){
  	  GUtility gutility = SipStack.GetObj().GetGUtilityObj();
  	  return gutility;
    }
    
	

    // JavaScript interface called by the webphone page
    final class JsInterface {
          private Context context;

          /**
           * The WebView calls these methods on its own JavaScript bridge thread, not on the UI
           * thread.
           */
          JsInterface(Context c) {
              context = c;            
          }
          
          // get notifications from webphone
          @JavascriptInterface
          public void jstoandroidEvents(String stringvalue) {
        	  try{            	  
            	  // Null or empty notifications are logged as a warning and dropped.
            	  if(stringvalue==null || stringvalue.length()<=0){
            		 SipCore.getInstance().logMessage(3, "[JsToAdroid] WARNING, invalid notification: "+stringvalue, false);
            		 return;
            	  }            		  
            	  SipCore.getInstance().logMessage(3, "[JsToAdroid] "+stringvalue, false);
            	          	  
            	  // CDR notification
            	  if(stringvalue.indexOf("CDR,")>=0){
            		  // Text containing "CDR," is logged a second time at level 1 and then goes
            		  // through the checks below like any other notification.
            		  SipCore.getInstance().logMessage(1, stringvalue, false);
            	  }                   
            	  
            	  // A hangup schedules removal 8000 ms later and returns, so it never reaches
            	  // handleNotification. When the timer fires, it removes the instance only if it
            	  // is still visible, and commitAllowingStateLoss lets the removal go through even
            	  // after the activity state was saved.
            	  if(stringvalue.indexOf("[HANGUP]_")>=0){
            		  // remove the fragment after a delay
            		  new Handler().postDelayed(new Runnable(){
						public void run() {
							try{
				            	if(instance!=null && instance.isVisible()){
						      		SipCore.getInstance().logMessage(2,"EVENT, Gvideo remove fragment from timer", false);
						      		getActivity().getSupportFragmentManager().beginTransaction().remove(instance).commitAllowingStateLoss();
				            	}
							} catch (Throwable e) { SipCore.getInstance().logException(2, "Gvideo remove fragment from timer", e); }
						}				            			  
            		  }, 8000);            		 
            		  return;
            	  }  

            	  // pass other notifications to the phone core
            	  getUtility();
            	  try{
            		  // Every other notification goes to SipCore. The inner catch logs a failure
            		  // there under its own tag.
            		  SipCore.getInstance().handleNotification(stringvalue, false); 
            	  } catch (Throwable e) { SipCore.getInstance().logException(2,"gutility jstoandroidEvents", e); }
            	  
        	   } catch (Throwable e) { SipCore.getInstance().logException(2,"gvideo MyJavaScriptInterface jstoandroidEvents", e); }
          }
          
          // debug log lines sent by the webphone page
          @JavascriptInterface
          public void jstoandroidPutToDebugLog(String levelstr, String messagestr) {
        	  try{            	  
            	  if(messagestr==null || messagestr.length()<=0)  return;
            	  // The level must be exactly one character. "4" gives level 4, while a non-digit
            	  // such as "x" makes Integer.valueOf throw, and that exception is logged by the
            	  // catch below.
            	  if(levelstr==null || levelstr.length()!=1)  return;
            	  
            	  int level = Integer.valueOf(levelstr);
            	  if(level<0) level = 3;
            	  SipCore.getInstance().logMessage(level,messagestr + "; [PTDBG]", false);
            	  
        	   } catch (Throwable e) { SipCore.getInstance().logException(2,"gvideo MyJavaScriptInterface jstoandroidEvents", e); }
          }
          
    }
	
    
	

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
    	try{    		
    		super.onConfigurationChanged(newConfig);
    	} catch (Throwable e) { SipCore.getInstance().logException(2, "gvideo onConfigurationChanged", e); }
	}
    
    @Override
    public final void onPause() {
    	try{
    		super.onPause();
    		
        	SipCore.getInstance().logMessage(5, "EVENT, gvideo paused", false);
    	} catch (Throwable e) { SipCore.getInstance().logException(2, "gvideo pause", e); }
    }

    @Override
    public final void onResume() {
    	try{
    		super.onResume();
    		
    		SipCore.getInstance().logMessage(5, "EVENT, gvideo resumed", false);
    	} catch (Throwable e) { SipCore.getInstance().logException(2, "gvideo resume", e); }
    }       
       
    @Override
    public final void onStop() {
    	try {
            super.onStop();
            
            // sipStack is notified here and again in onDestroy, so it can receive two calls for
            // one fragment.
            if(sipStack!=null)
            	sipStack.OnVideoRemoved(this);
            
    		SipCore.getInstance().logMessage(5, "EVENT, gvideo stopped", false);
		} catch (Throwable e) { SipCore.getInstance().logException(2, "gvideo stop", e); }
    }

    @Override
    public final void onDestroy() {
    	try{
	        super.onDestroy();
	        
	        // Clears instance only when it still refers to this fragment, so a newer fragment's
	        // reference is kept.
	        if(instance==this)
	        	instance = null;
	        if(webView!=null){
	        	// The destroyed view is nulled, so a later callWebphoneFunction returns false
	        	// instead of touching it.
	        	webView.destroy();
	        	webView = null;
	        }
        	if(sipStack!=null)
            	sipStack.OnVideoRemoved(this);
        	
    		SipCore.getInstance().logMessage(5, "EVENT, gvideo destroyed", false);
    	} catch (Throwable e) { SipCore.getInstance().logException(2, "gvideo destroy", e); }
    }    	
}
