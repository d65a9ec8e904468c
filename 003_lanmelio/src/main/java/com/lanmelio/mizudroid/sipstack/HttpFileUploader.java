/*
 * Uploads a local or given file to an HTTP(S) server as a multipart/form-data POST on its own
 * thread and reports the result through the shared SipEngine. The constructors only store the
 * target, the file and the call details. When upload optimization is on, they also append
 * "name,path," to the engine's pendingUploads string. Once the thread runs, run() picks the URL,
 * fills tokens into the URL and the file name, streams the file and reads the response code. It
 * then removes the pending entry on success, re-adds it on failure, and in upload mode 2 may
 * delete the local file.
 */
package com.lanmelio.mizudroid.sipstack;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

/**
 * Each instance handles one file; a constructor sets the fields once, and run() reads them and
 * rewrites fileName during token expansion.
 */
public final class HttpFileUploader extends Thread {
	SipEngine stack= null;
	String filePath=""; 
	String fileName="";
	/**
	 * Only uploadMode 2 makes run() delete the local file afterwards; the explicit-URL constructor
	 * keeps this default.
	 */
	int uploadMode=3;
	
	/**
	 * Only when true may run() fall back to the engine's upload URLs and delete the file after the
	 * upload.
	 */
	boolean localFile=false;
	String url=""; 
	
	//call details, substituted into the url and the file name
	String callId="";
	String user="";
	String caller="";
	String called="";
	
	/**
	 * Uploads to an explicit URL, so localFile stays false: no engine URL fallback and no
	 * deletion. Any exception here is caught and logged through the engine.
	 */
	public HttpFileUploader(String _url,String _filePath,String _fileName, SipEngine _stack) {
		try {
			//init
			stack = _stack;
			this.setName("HTTPUp2");
			
			this.localFile=false;

			url = _url;
			filePath = _filePath;
			fileName = _fileName;			
			

			//remember
			stack.lastUploadTime = stack.now();
			//upload optim
			if (stack.uploadOptimization > 0)
			{
				// pendingUploads is a flat comma-separated string of name,path pairs, e.g.
				// "a.wav,/rec/a.wav,". run() strips both parts on success and re-adds the pair on
				// failure.
				stack.pendingUploads += fileName+","+filePath+",";
				// Touches the same storage timestamp that run() updates whenever it edits
				// pendingUploads.
				stack.storage.modifiedAt = stack.now();
			}
		} catch (Throwable t) {
			stack.logError(2,"HTTPUpload ctor2",t);
		}
	}
	
	
	/**
	 * Uploads a local file to the engine-configured URL; with _uploadMode 2, run() deletes the
	 * file after a successful upload.
	 */
	public HttpFileUploader(String _filePath, String _fileName, SipEngine _stack, int _uploadMode) {
		try {
			//init
			stack = _stack;
			this.setName("HTTPUp");

			this.localFile=true;
			
			filePath= _filePath;
			fileName = _fileName;			
			uploadMode = _uploadMode;

			//remember
			stack.lastUploadTime = stack.now();			
			stack.lastUploadTime = stack.now();
			
			//upload optim
			if (stack.uploadOptimization > 0)
			{
				stack.pendingUploads += fileName+","+filePath+",";
				stack.storage.modifiedAt = stack.now();
			}
		} catch (Throwable t) {
			stack.logError(2,"HTTPFileUpload ctor",t);
		}
	}
	
	/**
	 * Same as the local-file constructor, plus call details that run() substitutes for the CALLID,
	 * USER, CALLER and CALLED tokens and sends as X- headers.
	 */
	public HttpFileUploader(String _filePath, String _fileName, SipEngine _stack, int _uploadMode, String _callid, String _user, String _caller, String _called) {
		try {
			//init
			stack = _stack;
			this.setName("HTTPU4p");

			this.localFile=true;
			
			filePath= _filePath;
			fileName = _fileName;			
			uploadMode = _uploadMode;
			
			callId = _callid;
			user = _user;
			caller = _caller;
			called = _called;

			//remember
			stack.lastUploadTime = stack.now();
			
			//upload optim
			if (stack.uploadOptimization > 0)
			{
				stack.pendingUploads += fileName+","+filePath+",";
				stack.storage.modifiedAt = stack.now();
			}			
			
		} catch (Throwable t) {
			stack.logError(2,"HTTPFileUpload ctor",t);
		}
	}
	
	
	/**
	 * URLEncoder produces form encoding, where a space becomes '+', so '+' is swapped for %20. A
	 * literal plus is already %2B and is not touched: "a b+c" becomes "a+b%2Bc", then "a%20b%2Bc".
	 * On any failure the raw value is returned.
	 */
	private static String encodeUrlValue(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
		} catch (Throwable t) {
			return value;
		}
	}

	/**
	 * Every failure is caught and logged, so the thread never throws. uploaded becomes true only
	 * when bytes were sent and the response code is outside 400–699, and that flag decides the
	 * pending-list and deletion steps at the end.
	 */
	@Override
	public final void run(){
			try {
			boolean uploaded=false;
			try {
				stack.threadStarted("HTTPFileUpload");
				AudioInit.prepareThread();

				// With no path, the name serves as the path; if both are empty, run returns at
				// once, with no notification, cleanup or pending-list change.
				if (filePath.length()<=0) filePath = fileName;
				if (filePath.length()<=0) return;		
				
				
				stack.trace("http9");
				
				OutputStream output = null;
				PrintWriter writer = null;
				BufferedInputStream bis = null;
				
				String CHARSET="UTF-8";   
				String PARAM_NAME="param";  
				String BINARY_FILE_FILENAME="filename";
				long time = System.currentTimeMillis();
				// The boundary is the current time in hex, e.g. 1700000000000 ms gives
				// "18bcfe56800".
				String boundary = Long.toHexString(time);
				String CRLF = "\r\n";
				String charset=CHARSET;
				
				
				// stephttp records the last step reached and is printed only in the error log
				// below, to locate where an upload failed.
				int stephttp=2; 
				String used_url="";
				try {
					stephttp=3;
					used_url = url;
					// An explicit URL always wins; for local files the record upload URL is tried
					// before the general upload URL. Otherwise used_url stays empty, and new URL
					// fails into the catch below.
					if (used_url.length()<=0 && localFile) used_url = stack.recordUploadUrl;
					if (used_url.length()<=0 && localFile) used_url = stack.uploadUrl;
					
					// Only the last path component is kept, taken from the path when no name was
					// given.
					if (fileName.length()<=0) fileName = SipEngine.fileNameFromPath(filePath);
					else fileName = SipEngine.fileNameFromPath(fileName);
					
					stephttp=4; 
					//substitute filename in url
					int tokenLength = 8;
					int pos = used_url.indexOf("FILENAME");
					if (pos<0) { pos = used_url.indexOf("THEFILE"); tokenLength = 7; }
					if (pos>=0){
						stephttp=5; 
						used_url=used_url.substring(0,pos) + fileName + used_url.substring(pos + tokenLength);
					}

					// The longer DATETIME and DATE_TIME tokens must be replaced before DATE and
					// TIME; otherwise DATE would consume the start of "DATETIME" and leave a stamp
					// followed by "TIME".
					if (used_url.indexOf("DATETIME")>=0) used_url = stack.replaceToken(used_url,"DATETIME",SipEngine.dateTimeStamp());
					if (used_url.indexOf("DATE_TIME")>=0) used_url = stack.replaceToken(used_url,"DATE_TIME",SipEngine.dateTimeStamp());
					if (used_url.indexOf("DATE")>=0) used_url = stack.replaceToken(used_url,"DATE",SipEngine.dateStamp());
					if (used_url.indexOf("TIME")>=0) used_url = stack.replaceToken(used_url,"TIME",SipEngine.timeStamp());
					if (used_url.indexOf("SERVER")>=0) used_url = stack.replaceToken(used_url,"SERVER",SipEngine.formatServer(stack.getSetting(5343,true,false)));
					if (used_url.indexOf("DATE")>=0) used_url = stack.replaceToken(used_url,"DATE",SipEngine.dateTimeStamp());
					// Call details are substituted only when non-empty. They are URL-encoded here,
					// but go into the file name below as they are.
					if (callId.length()>0 && used_url.indexOf("CALLID")>=0) used_url = stack.replaceToken(used_url,"CALLID",encodeUrlValue(callId));
					if (user.length()>0 && used_url.indexOf("USER")>=0) used_url = stack.replaceToken(used_url,"USER",encodeUrlValue(user));
					if (caller.length()>0 && used_url.indexOf("CALLER")>=0) used_url = stack.replaceToken(used_url,"CALLER",encodeUrlValue(caller));
					if (called.length()>0 && used_url.indexOf("CALLED")>=0) used_url = stack.replaceToken(used_url,"CALLED",encodeUrlValue(called));
					//fill it in the filename too
					String uploadCount;
					// The counter is static and shared by all uploader threads. The class lock
					// makes increment and read one step, so concurrent uploads get distinct
					// values. It advances on every upload, whether or not the name contains
					// COUNTER.
					synchronized (HttpFileUploader.class) {
						SipEngine.uploadCounter++;  //counter=counter+1
						uploadCount = SipEngine.intToStr(SipEngine.uploadCounter);
					}
					if (fileName.indexOf("COUNTER")>=0) fileName = stack.replaceToken(fileName,"COUNTER",uploadCount);					
					if (fileName.indexOf("DATETIME")>=0) fileName = stack.replaceToken(fileName,"DATETIME",SipEngine.dateTimeStamp());
					if (fileName.indexOf("DATE_TIME")>=0) fileName = stack.replaceToken(fileName,"DATE_TIME",SipEngine.dateTimeStamp());
					if (fileName.indexOf("DATE")>=0) fileName = stack.replaceToken(fileName,"DATE",SipEngine.dateStamp());
					if (fileName.indexOf("TIME")>=0) fileName = stack.replaceToken(fileName,"TIME",SipEngine.timeStamp());
					if (fileName.indexOf("SERVER")>=0) fileName = stack.replaceToken(fileName,"SERVER",SipEngine.formatServer(stack.getSetting(5343,true,false)));					
					if (fileName.indexOf("DATE")>=0) fileName = stack.replaceToken(fileName,"DATE",SipEngine.dateTimeStamp());
					if (callId.length()>0 && fileName.indexOf("CALLID")>=0) fileName = stack.replaceToken(fileName,"CALLID",callId);
					if (user.length()>0 && fileName.indexOf("USER")>=0) fileName = stack.replaceToken(fileName,"USER",user);
					if (caller.length()>0 && fileName.indexOf("CALLER")>=0) fileName = stack.replaceToken(fileName,"CALLER",caller);
					if (called.length()>0 && fileName.indexOf("CALLED")>=0) fileName = stack.replaceToken(fileName,"CALLED",called);
					
					
					
					
					stack.log(stack.eventLogLevel,"EVENT, http upload to: "+used_url+" from file: "+filePath+" ("+fileName+")",false);			
					
					stephttp=6; 
					//Create connection
					if (used_url.indexOf("https")==0 || used_url.indexOf("HTTPS")==0)
					{
						stack.prepareHttps();	
					}
					URL server = new URL(used_url);
					URLConnection connection = server.openConnection();
					stephttp=6001; 
					connection.setDoOutput(true);
					stephttp=6002; 
					// Connect timeout is 10 s and read timeout 20 s. The X- headers are sent even
					// when a call detail is empty.
					connection.setConnectTimeout(10000);
					connection.setAllowUserInteraction(false);
		            connection.setReadTimeout(20000);
		            connection.setRequestProperty("X-type", "fileupload");
		            connection.setRequestProperty("X-filename", fileName);
		            connection.setRequestProperty("X-user", user);
		            connection.setRequestProperty("X-caller", caller);
		            connection.setRequestProperty("X-called", called);
		            connection.setRequestProperty("X-callid", callId);
		            connection.setRequestProperty("X-server", SipEngine.formatServer(stack.getSetting(5343,true,false)));
		            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        	   		// getOutputStream is where the connection is first used. On failure, one retry
        	   		// goes to a trimmed URL; any error in the retry falls to the outer catch.
        	   		try {
    					stephttp=60021; 
    					output = connection.getOutputStream();
        	   		} catch (Throwable t3) { 
        	   			//retry with the query and the audio file name cut from the url
        	   			stack.logException(5,"upload error cannot open url at first try "+used_url+" ("+fileName+")",t3);
    					if (used_url.contains("?")) used_url = stack.cutAt(used_url, "?", true);
						
						if (used_url.endsWith(".wav") || used_url.endsWith(".mp3")|| used_url.endsWith(".gsm")|| used_url.endsWith(".ogg")) 
						{
							pos = used_url.lastIndexOf("/");					
							if (pos>9) used_url = used_url.substring(0,pos);
						}
    					
    					
						// A new connection object needs every header set again.
						server = new URL(used_url);
						connection = server.openConnection();
						stephttp=60012; 
						connection.setDoOutput(true);
						stephttp=60022; 
						connection.setConnectTimeout(10000);
						connection.setAllowUserInteraction(false);
			            connection.setReadTimeout(20000);
			            connection.setRequestProperty("X-type", "fileupload");
			            connection.setRequestProperty("X-filename", fileName);
			            connection.setRequestProperty("X-user", user);
			            connection.setRequestProperty("X-caller", caller);
			            connection.setRequestProperty("X-called", called);
			            connection.setRequestProperty("X-callid", callId);
			            connection.setRequestProperty("X-server", SipEngine.formatServer(stack.getSetting(5343,true,false)));
			            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
       			   		stephttp=60023;
            				output = connection.getOutputStream();
        	   		}
					
					stephttp=6003; 
					// The writer and the raw byte copy share one stream. PrintWriter autoflush
					// does not apply to append, so each switch between text and bytes needs an
					// explicit flush.
					writer = new PrintWriter(new OutputStreamWriter(output, charset) , true);
										

					stephttp=6004; 
					// The first part is a text field named "param" whose value is the literal
					// "filename".
					writer.append("--" + boundary).append(CRLF);
					writer.append("Content-Disposition: form-data; name=\"" + PARAM_NAME + "\"").append(CRLF);
					writer.append("Content-Type: text/plain; charset=" + charset).append(CRLF);
					writer.append(CRLF).append(BINARY_FILE_FILENAME).append(CRLF).flush();	
					
					stephttp=6005; 
					
					File f = new File(filePath);
					stephttp=6006; 
					writer.append("--" + boundary).append(CRLF);
					writer.append("Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"").append(CRLF);
					
					
					String detectedType="";
					// indexOf > 0 matches the extension anywhere after the first character, so
					// "a.wav.bak" is sent as audio/x-wav. Names with none of the four extensions
					// use the JDK's guess from the file name.
					if (fileName.indexOf(".wav") > 0)
						detectedType="audio/x-wav";
					else if (fileName.indexOf(".mp3") > 0)
						detectedType="audio/mpeg";
					else if (fileName.indexOf(".gsm") > 0)
						detectedType="audio/x-gsm";
					else if (fileName.indexOf(".ogg") > 0)
						detectedType="audio/ogg";

					if (detectedType.length()<=0)
					{
						try {
							detectedType = URLConnection.guessContentTypeFromName(f.getName());
						}catch (Throwable t) { } 
					}
					
					writer.append("Content-Type: " + detectedType).append(CRLF);
					
					writer.append("Content-Transfer-Encoding: binary").append(CRLF);
					writer.append(CRLF).flush();	
					
					stephttp=6007; 
					//copy actual binary file data
					bis = new BufferedInputStream(new FileInputStream(filePath));				
					int read = 0;
					int total = 0;
					stephttp=11; 
	        	    byte[] data = new byte[2048];
	        	    
	        	    while ((read = bis.read(data)) != -1) {
	        	        output.write(data, 0, read); 
	        	        total += read;
					}												
					stephttp=6009; 
					try {
						output.flush(); // Important before continuing with writer!
					}catch (Throwable t6) { stack.logException(5,"http upload flush a",t6); }
					
					writer.append(CRLF).flush(); // CRLF is important! It indicates end of boundary.
					
					// End of multipart/form-data.
					writer.append("--" + boundary + "--").append(CRLF).flush();
					
					stephttp=6010; 
					
					try {
						writer.flush();
					}catch (Throwable t5) { stack.logException(5,"http upload flush b",t5); }
					
					try {
					output.flush();
					}catch (Throwable t55) { stack.logException(5,"http upload flush c",t55); }
					
					// Defaults to 200. If the code cannot be read, including when the connection
					// is not an HttpURLConnection and the cast throws, an upload with bytes sent
					// counts as successful.
					int httpresponse=200; 
										
					try {
						httpresponse = ((HttpURLConnection)connection).getResponseCode();
						stack.log(5,"EVENT, http response: "+SipEngine.intToStr(httpresponse),false);
					}catch (Throwable t4) { stack.logException(4,"http upload cannot obtain response code",t4); }						
					try {
						if (connection instanceof HttpURLConnection) ((HttpURLConnection)connection).disconnect();
					}catch (Throwable t7) { stack.logException(5,"http upload disconnect",t7); }
							
					stephttp=6011; 
					
					
					// Codes 400–699 mean failure whatever was sent; any other code is success only
					// if total > 0.
					if (httpresponse>=400 && httpresponse<700)
					{
						stack.sendNotification("VREC,-1,4,3,"+used_url+",server response code "+SipEngine.intToStr(httpresponse)+",AUTO" ,false);  
						stack.log(stack.eventLogLevel,"WARNING, http upload server response code is "+SipEngine.intToStr(httpresponse)+" with data uploaded "+SipEngine.intToStr(total)+" bytes for http upload to: "+used_url+" from file: "+filePath+" ("+fileName+")",false);
					}
					else if (total>0)
					{
						uploaded=true;
						//upload optim
						synchronized (stack) {
						if (stack.uploadOptimization>0 && stack.pendingUploads.length()>0)
						{
							//optim success, take file out from list
							stack.pendingUploads=stack.pendingUploads.replace(filePath+",","");
							stack.pendingUploads=stack.pendingUploads.replace(fileName+",","");
							stack.pendingUploads=stack.pendingUploads.replace(filePath+",","");
							stack.pendingUploads=stack.pendingUploads.replace(fileName+",","");
							stack.storage.modifiedAt = stack.now();
						}					
						}
						
						stack.sendNotification("VREC,-1,3,3,"+used_url+",uploaded "+SipEngine.intToStr(total)+" bytes,AUTO",false);  
						stack.log(stack.eventLogLevel,"EVENT, http upload finished successfully "+SipEngine.intToStr(total)+" bytes for http upload to: "+used_url+" from file: "+filePath+" ("+fileName+")",false);
					}
					else
					{
						stack.sendNotification("VREC,-1,4,3,"+used_url+",no upload data,AUTO",false);  
						stack.log(stack.eventLogLevel,"WARNING, http no data uploaded "+SipEngine.intToStr(total)+" bytes for http upload to: "+used_url+" from file: "+filePath+" ("+fileName+") to "+used_url+"",false);
					}

				}
				catch(Throwable e2){ 
					// The URL and the error text go through escapeField here before entering the
					// comma-separated notification.
					stack.sendNotification("VREC,-1,4,3,"+SipEngine.escapeField(used_url)+","+SipEngine.escapeField("upload error "+e2.getMessage())+",AUTO",false);
					stack.logError(2,"http upload error1 to "+used_url+" ("+fileName+" "+SipEngine.intToStr(stephttp)+")",e2); 
				}					
		
		        // Closes the input before the output; closing the writer afterwards closes the
		        // same output stream again, and its errors are ignored.
		        try {
	        	if (bis!=null) bis.close();
	        	if (output!=null) output.close();
		        if (writer!=null) try { writer.close(); } catch (Throwable t) { }
	        }catch (Throwable t) { stack.logException(5,"http upload close err "+fileName,t); }
		        
						

			}
			catch(Throwable e1){ 
				// used_url is out of scope here, so the notification carries the constructor's url
				// field.
				stack.sendNotification("VREC,-1,4,3,"+SipEngine.escapeField(url)+","+SipEngine.escapeField("upload error x "+e1.getMessage())+",AUTO",false);
				stack.logError(2,"http upload error4 "+fileName,e1); 
			} 

			try {
				// Deletes only local files in mode 2, and then only if the upload succeeded or
				// optimization is off. With optimization off, a failed upload is still deleted.
				// The .wav, .mp3, .ogg and .gsm siblings of the path go too, and recordFile is
				// cleared.
				if (this.localFile && uploadMode==2 && (uploaded || stack.uploadOptimization<=0))
				{
					stack.log(5,"EVENT, removing local file "+filePath,false);
					stack.deleteFile(filePath);
					stack.deleteFile(SipEngine.replaceExtension(filePath, "wav"));
					stack.deleteFile(SipEngine.replaceExtension(filePath, "mp3"));
					stack.deleteFile(SipEngine.replaceExtension(filePath, "ogg"));
					stack.deleteFile(SipEngine.replaceExtension(filePath, "gsm"));
					stack.recordFile = "";
				}
				else if (!uploaded && stack.uploadOptimization>0)
				{
					//upload failed, put the file back to the list
					stack.log(5,"EVENT, not removing local file h "+filePath,false);
					synchronized (stack) {
						// The constructor already listed the pair, so it is usually still present;
						// the pair is re-added only if the path is missing. The pair uses the
						// possibly token-expanded fileName.
						if (stack.pendingUploads.indexOf(filePath+",")<0) stack.pendingUploads+=fileName+","+filePath+",";
						stack.storage.modifiedAt = stack.now();
					}
				}
				else {
					stack.log(5,"EVENT, not removing local file i "+filePath,false);
				}
			}catch (Throwable t) { stack.logError(2,"http upload error5 "+fileName,t); }
			
			} catch (Throwable t1) { SipEngine.logStatic("FATALCATCH: hv564ddsdhhh"); }
		
		
	}  
	
	
}
