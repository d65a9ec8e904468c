/*
 * Uploads one local file to an HTTP or HTTPS server as a multipart form POST on its own thread,
 * then deletes the file or keeps it for a later retry. A constructor records the file, the shared
 * AppContext and either call details or an explicit URL. When retries are enabled and the upload
 * is not itself a retry, the constructor also appends a "name,path," pair to
 * engine.pendingUploads. run() picks a TLS version, expands placeholder tokens in the URL template
 * and the file name, opens the connection with at most two changed retries, streams the file,
 * judges the response code and then applies the cleanup rule. The static TLS fields and
 * pendingLock are shared by all upload threads.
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

public final class HttpUploadThread extends Thread
{
	/**
	 * Shared application context; the constructors and run() read settings from it and update its
	 * upload bookkeeping through it.
	 */
	AppContext engine = null;
	String filePath="";
	String fileName="";
	/**
	 * Only value 2 allows run() to delete the local file, and only for config-URL uploads; the
	 * default 3 keeps the file.
	 */
	int cleanupMode=3;
	/**
	 * When true and url is empty, run() takes the URL from engine.httpUploadUrl, then
	 * engine.fileUploadUrl; it is also required for deleting the file afterwards.
	 */
	boolean useConfigUrl = false;
	/**
	 * Marks an upload that is itself a retry: the constructor does not add it to pendingUploads,
	 * and a failure in run() does not add it either.
	 */
	boolean isRetry=false;
    String url="";
	String callId="";
	String user="";
	String caller="";
	String called="";
	/**
	 * TLS version of the last successful upload, shared by all threads; when set it wins over the
	 * configured version and turns off the TLS switch on retry.
	 */
	static String preferredTlsVersion="";
	/**
	 * TLS version in use, also static, so a value left by one thread is the starting point for the
	 * next when there is no preference or setting.
	 */
	static String tlsVersion="";
	/**
	 * Lock taken around rebuilds of the engine.pendingUploads string, so concurrent threads do not
	 * overwrite each other's entries.
	 */
	private static final Object pendingLock = new Object();
	
    /**
     * Config-URL upload with a cleanup mode. isRetry is set to true before the pending-list check,
     * so this constructor never appends to engine.pendingUploads, and a failure in run() does not
     * re-add the file.
     */
    public HttpUploadThread(String filePath, String fName, AppContext eng, int cleanupMode)
    {
    	try{
            this.engine = eng;
            this.setName("HTTPUp");
            useConfigUrl=true;

            isRetry=true;
            this.filePath=filePath;
            fileName=fName;
            this.cleanupMode=cleanupMode;
    		// Stamps the creation time on the engine before any network work starts in run().
    		engine.lastHttpUploadTime = AppContext.tickCount();
            if(engine.uploadRetry>0 && !isRetry) {
    	    	engine.pendingUploads = engine.pendingUploads + fileName + "," + this.filePath + ",";

                engine.db.lastChangeTime = AppContext.tickCount();

            }
            
    	}catch(Throwable e){engine.logError(2,"HTTPFileUpload ctor",e);}
    }

    /**
     * Config-URL upload that also carries the call id, user, caller and called party; run() puts
     * these into the CALLID, USER, CALLER and CALLED tokens and into the X- request headers.
     */
    public HttpUploadThread(String filePath, String fName, AppContext eng, int cleanupMode, String cid, String usr, String callr, String called)
    {
    	try{
            this.engine = eng;
            this.setName("HTTPU4p");
            useConfigUrl=true;

            this.filePath=filePath;
            fileName=fName;
            this.cleanupMode=cleanupMode;
            this.callId=cid;
            this.user=usr;
            this.caller=callr;
            this.called=called;
    		engine.lastHttpUploadTime = AppContext.tickCount();
            // isRetry is still false here, so with retries enabled the file stays listed as
            // "name,path," until a successful run() removes it.
            if(engine.uploadRetry>0 && !isRetry) {
    	    	synchronized(pendingLock) {engine.pendingUploads = engine.pendingUploads + fileName + "," + this.filePath + ",";}

                engine.db.lastChangeTime = AppContext.tickCount();

            }
            
    	}catch(Throwable e){engine.logError(2,"HTTPFileUpload ctor",e);}
    }

    /**
     * Upload to an explicit URL; useConfigUrl is false, so run() never falls back to the
     * configured URLs and never deletes the local file.
     */
    public HttpUploadThread(String url, String filePath, String fName, AppContext eng)
    {
    	try{
            this.engine = eng;
            this.setName("HTTPUp2");
            useConfigUrl=false;

            this.url=url;
            this.filePath=filePath;
            fileName=fName;
    		engine.lastHttpUploadTime = AppContext.tickCount();
            // Same pending-list entry as the call constructor; in this code only a successful
            // run() removes it.
            if(engine.uploadRetry>0 && !isRetry) {
    	    	synchronized(pendingLock) {engine.pendingUploads = engine.pendingUploads + fileName + "," + this.filePath + ",";}

                engine.db.lastChangeTime = AppContext.tickCount();

            }
            
    	}catch(Throwable e){engine.logError(2,"HTTPUpload ctor2",e);}
    }

    /**
     * Runs the upload once. step records the last stage reached and appears in error logs. result
     * becomes 0x01 only when the server accepted the request and at least one file byte was sent,
     * and that value drives the delete-or-keep decision at the end.
     */
    public final void run()
    {
    	int step=2;
    	byte result = 0x00;
    	try {

    		try {
    			engine.registerThread("HTTPFileUpload");
    			// Kept before fileName is normalized and expanded, so the exact pending entry
    			// added by a constructor can be found and removed on success.
    			String originalName = fileName;

                // An empty path falls back to the name; if both are empty nothing is uploaded and
                // the cleanup step is skipped as well.
                if(filePath.length()<=0)filePath = fileName;
                if(filePath.length()<=0)return;

    			engine.markPoint("http9");

                // Priority order: the version that last worked, then engine.tlsVersionSetting,
                // then whatever tlsVersion already holds from earlier threads, and TLSv1.2 only if
                // that is empty.
                if (preferredTlsVersion.length() > 0)
                	tlsVersion = preferredTlsVersion;
                else
                if (this.engine.tlsVersionSetting.length() > 0)
                	tlsVersion = this.engine.tlsVersionSetting;
                else
                if (tlsVersion.length() <= 0)
                	tlsVersion = "TLSv1.2";

            	// Applied before any connection is opened; the retry loop later changes this same
            	// property.
            	AppContext.setSystemProperty("https.protocols", tlsVersion);
    			
                URLConnection connection = null;
                OutputStream output = null;
                PrintWriter writer = null;
                BufferedInputStream instream = null;
                String charset = "UTF-8";
                String param = "filename";
                String boundary = Long.toHexString(System.currentTimeMillis()); // Просто генерим boundary на основе времени
                String CRLF = "\r\n";

                // bytesRead counts only the file bytes copied, not the multipart headers, and
                // together with status it decides success.
                int bytesRead=0;
                int status=200;
            	
                // Template URL. An explicit url wins; otherwise the configured ones are used when
                // useConfigUrl is set.
                String longname = this.url;

            	try {
            		
                	step=3;
        	        if(longname.length()<=0 && useConfigUrl) longname = engine.httpUploadUrl;
                	if(longname.length()<=0 && useConfigUrl) longname = engine.fileUploadUrl;

                	// The name always ends up as a bare, normalized file name without directories,
                	// taken from fileName when given or else from filePath;
                	// shortFileName(filePath) is the last fallback.
                	if(fileName.length()<=0) fileName = AppContext.normalizeFileName(AppContext.extractFileName(filePath));
            		else fileName = AppContext.normalizeFileName(AppContext.extractFileName(fileName));
            		
            		if(fileName.length()<=0) fileName = AppContext.shortFileName(filePath);

        			step=4;
                    // FILENAME has 8 characters and THEFILE has 7. Only the
                    // first occurrence is replaced.
                    int ind = longname.indexOf("FILENAME");
                    int tokenLen = 8;
                    if(ind<0){ind = longname.indexOf("THEFILE"); tokenLen = 7;}
                    if(ind>=0) {
            			step=5;
                    	// Example: for a template ending in /FILENAME/x and fileName a.wav, ind
                    	// points at the F, and tokenLen 8 skips the whole token, giving /a.wav/x.
                    	longname = longname.substring(0,ind) + fileName + longname.substring(ind + tokenLen);
                    }

                    // Longer tokens are replaced first. If DATE ran before DATETIME, the token
                    // would become the date followed by a literal TIME, which the TIME step would
                    // then fill with the time alone instead of getDateTimeString().
                    if(longname.indexOf("DATETIME")>=0) {
                    	String today = AppContext.getDateTimeString();
                        longname =engine.replaceText(longname, "DATETIME", today);
                    }
                    if(longname.indexOf("DATE_TIME")>=0) {
                    	String today = AppContext.getDateTimeString();
                        longname =engine.replaceText(longname, "DATE_TIME", today);
                    }
                    if(longname.indexOf("DATE")>=0) {
                    	String date = AppContext.getDateString();
                        longname =engine.replaceText(longname, "DATE", date);
                    }
                    if(longname.indexOf("TIME")>=0) {
                    	String time = AppContext.getTimeString();
                        longname =engine.replaceText(longname, "TIME", time);
                    }
                    // SERVER is filled from setting 5343 after formatServerAddress; the same value
                    // is sent as the X-server header.
                    if(longname.indexOf("SERVER")>=0) {
                    	String server = AppContext.formatServerAddress(engine.getSetting(5343,true,false));
                        longname =engine.replaceText(longname, "SERVER", server);
                    }
                    // Runs only if DATE is still present after the steps above, and then inserts
                    // the full date-time string rather than the date.
                    if(longname.indexOf("DATE")>=0) {
                    	String datetime = AppContext.getDateTimeString();
                        longname = engine.replaceText(longname,"DATE",datetime);
                    }
                    // Call tokens are replaced only when the value is non-empty, so a URL built
                    // without call details keeps the literal token.
                    if(callId.length()>0 && longname.indexOf("CALLID")>=0) {
                        longname =engine.replaceText(longname, "CALLID", callId);
                    }
                    if(user.length()>0 && longname.indexOf("USER")>=0) {
                        longname =engine.replaceText(longname, "USER", user);
                    }
                    if(caller.length()>0 && longname.indexOf("CALLER")>=0) {
                        longname =engine.replaceText(longname, "CALLER", caller);
                    }
                    if(called.length()>0 && longname.indexOf("CALLED")>=0) {
                        longname =engine.replaceText(longname, "CALLED", called);
                    }

                    // The shared counter grows on every run that gets this far, whether or not it
                    // is used. COUNTER is expanded only in the name sent in the headers and the
                    // form part, never in the URL.
                    ++AppContext.uploadCounter;
                    if(fileName.indexOf("COUNTER")>=0) {
                        String name =engine.replaceText(fileName, "COUNTER",AppContext.intToString(AppContext.uploadCounter));
                        fileName=name;
                    }
                    // The name gets the same token pass as the URL, in the same order and for the
                    // same reason.
                    if(fileName.indexOf("DATETIME")>=0) {
                    	String today = AppContext.getDateTimeString();
                        fileName =engine.replaceText(fileName, "DATETIME", today);
                    }
                    if(fileName.indexOf("DATE_TIME")>=0) {
                    	String today = AppContext.getDateTimeString();
                        fileName =engine.replaceText(fileName, "DATE_TIME", today);
                    }
                    if(fileName.indexOf("DATE")>=0) {
                    	String date = AppContext.getDateString();
                        fileName =engine.replaceText(fileName, "DATE", date);
                    }
                    if(fileName.indexOf("TIME")>=0) {
                    	String time = AppContext.getTimeString();
                        fileName =engine.replaceText(fileName, "TIME", time);
                    }
                    if(fileName.indexOf("SERVER")>=0) {
                    	String server = AppContext.formatServerAddress(engine.getSetting(5343,true,false));
                        fileName =engine.replaceText(fileName, "SERVER", server);
                    }
                    if(fileName.indexOf("DATE")>=0) {
                    	String datetime = AppContext.getDateTimeString();
                        fileName = engine.replaceText(fileName,"DATE",datetime);
                    }
                    if(callId.length()>0 && fileName.indexOf("CALLID")>=0) {
                        fileName =engine.replaceText(fileName, "CALLID", callId);
                    }
                    if(user.length()>0 && fileName.indexOf("USER")>=0) {
                        fileName =engine.replaceText(fileName, "USER", user);
                    }
                    if(caller.length()>0 && fileName.indexOf("CALLER")>=0) {
                        fileName =engine.replaceText(fileName, "CALLER", caller);
                    }
                    if(called.length()>0 && fileName.indexOf("CALLED")>=0) {
                        fileName =engine.replaceText(fileName, "CALLED", called);
                    }

                    // Backslashes become forward slashes and quotes become underscores before the
                    // URL is logged and opened.
                    if(longname.contains("\\")) {
						longname =engine.replaceText(longname,"\\","/");
					}
                    if(longname.contains("'")) {
						longname =engine.replaceText(longname,"'","_");
					}
                    if(longname.contains("\"")) {
						longname =engine.replaceText(longname,"\"","_");
					}

                    engine.log(engine.uploadLogLevel,"EVENT, http upload to: "+longname+" from file: "+filePath+" ("+fileName+")",false);
        	    	
                	step=6;
                    // prepareHttps runs only for a URL starting with https in all lower or all
                    // upper case; a mixed-case scheme skips it.
                    if(longname.indexOf("https") == 0 || longname.indexOf("HTTPS") == 0) engine.prepareHttps();

					// hadParamChange drives the retry plan. 0 means the TLS switch is still to be
					// tried, 3 means the path cleanup is due, and 4 or more makes the next failure
					// final. usedTlsChange is set once the TLS switch has been applied.
					int hadParamChange=0;
    				int usedHttp=0;
					int usedTlsChange=0;
                	step=64310;
					int outerTrialCount=0;
                	// The counter allows five passes, but the catch rethrows once hadParamChange
                	// reaches 4. That leaves at most three attempts: original, changed TLS,
                	// cleaned path. Without a TLS switch there are only two.
                	while(outerTrialCount<=4) {
                		try {
                		step=64311;

    					if(connection!=null){
    						connection=null;
    					}
                		step=64000;

                		// on retries try another TLS version, then a cleaned-up path
                		if(outerTrialCount>0) {

                        // TLS switch, tried only when no version has succeeded before. Example:
                        // TLSv1.2 becomes TLS, while TLS, TLSv1.1, TLSv1.0 or empty become
                        // TLSv1.2. If the property cannot be set, or a preferred version exists,
                        // hadParamChange moves on so the path cleanup runs on this same attempt.
                        if(hadParamChange==0) {

                        if(preferredTlsVersion.length()<=0) {
                    		step=64001;

                    		String tlsVersionOld = tlsVersion;
                            if(tlsVersion.length()>0 && !tlsVersion.equalsIgnoreCase("TLS") && !tlsVersion.equalsIgnoreCase("TLSv1.1") && !tlsVersion.equalsIgnoreCase("TLSv1.0"))
                        		tlsVersion = "TLS";
                            else
                        		tlsVersion = "TLSv1.2";
                        	if(AppContext.setSystemProperty("https.protocols", tlsVersion)){
                                engine.log(5,"EVENT, retry with TLS version: "+tlsVersion + " (old was: " + tlsVersionOld + ")",false);
                                usedTlsChange=1;
                        	}else
                        		{hadParamChange++;}
                        }
                        else
                        	{hadParamChange++;}
                        }
                        // Steps 1 and 2 have no action of their own and only advance the plan to
                        // 3.
                        if(hadParamChange==1)hadParamChange++;

                        if(hadParamChange==2) {
                    		step=64002;
                        	hadParamChange++;
                        }
                        // Path cleanup runs only when the URL contains characters a URL parser may
                        // reject or ends in an audio file name; otherwise this attempt repeats
                        // with the same URL.
                        if(hadParamChange==3) {
                    		step=64004;
                        if(longname.contains("?") || longname.contains("|") || longname.contains("{") || longname.contains("}")
                        	|| longname.contains("<") || longname.contains(">") || longname.contains("^")
                        	|| longname.contains("'") || longname.contains("\"")
                        	|| longname.contains("\\") || longname.contains("[") || longname.contains("]")
                        	|| longname.endsWith(".wav") || longname.endsWith(".mp3") || longname.endsWith(".gsm") || longname.endsWith(".ogg")) {
                    		step=64005;
                            if(usedHttp!=0)
                            	longname = "https" + longname.substring(4);
                            // A TLS switch made on the previous attempt is flipped again. Starting
                            // from TLSv1.2, attempts go TLSv1.2, then TLS, then TLSv1.2 again, now
                            // with the cleaned path.
                            if(usedTlsChange!=0) {
                                if(tlsVersion.length()>0 && !tlsVersion.equalsIgnoreCase("TLS") && !tlsVersion.equalsIgnoreCase("TLSv1.1") && !tlsVersion.equalsIgnoreCase("TLSv1.0"))
                            		tlsVersion = "TLS";
                                else
                            		tlsVersion = "TLSv1.2";
                            	AppContext.setSystemProperty("https.protocols", tlsVersion);
                            }
    						// The query part is removed with truncateAt before the remaining
    						// characters are replaced.
    						if(longname.contains("?"))
    							longname = engine.truncateAt(longname, "?", true);
    						

    						if(longname.contains("\\"))
    							longname =engine.replaceText(longname,"\\","/");
    						if(longname.contains("["))
    							longname =engine.replaceText(longname,"[","_");
    						if(longname.contains("]"))
    							longname =engine.replaceText(longname,"]","_");
    						if(longname.contains("|"))
    							longname =engine.replaceText(longname,"|","_");
    						if(longname.contains("{"))
    							longname =engine.replaceText(longname,"{","_");
    						if(longname.contains("}"))
    							longname =engine.replaceText(longname,"}","_");
    						if(longname.contains("<"))
    							longname =engine.replaceText(longname,"<","_");
    						if(longname.contains(">"))
    							longname =engine.replaceText(longname,">","_");
    						if(longname.contains("'"))
    							longname =engine.replaceText(longname,"'","_");
    						if(longname.contains("\""))
    							longname =engine.replaceText(longname,"\"","_");
    						if(longname.contains("^"))
    							longname =engine.replaceText(longname,"^","_");
							
							// Audio URLs lose their last path segment, so the upload goes to the
							// enclosing path. Example: a last slash at index 14 keeps the first 14
							// characters, while a slash at index 9 or lower is left alone so a
							// slash near the start is never cut.
							if(longname.endsWith(".wav") || longname.endsWith(".mp3") || longname.endsWith(".gsm") || longname.endsWith(".ogg")) {
								int pp = longname.lastIndexOf("/");
								if(pp>9)
									longname = longname.substring(0,pp);
							}
                            
							engine.log(5,"EVENT, retry with changed http path: "+longname,false);

                            
                        }
                        }
                        // Advances the plan; after the cleanup pass this reaches 4, which makes
                        // the next failure final.
                        hadParamChange++;
                		step=64006;

                        }
                		
                		step=65000;
    					// Each attempt creates a new URL and connection. openConnection does not
    					// connect yet, so the settings below still take effect.
    					java.net.URL yahoo = new java.net.URL(longname);
    					connection = yahoo.openConnection();
                		step=65001;
                        connection.setDoOutput(true);
                		step=65002;
                        // Timeouts of 10 s to connect and 20 s to read make a failing attempt end
                        // instead of hang.
                        connection.setConnectTimeout(10000);
                        connection.setAllowUserInteraction(false);
                        connection.setReadTimeout(20000);
                        // The X- headers repeat the expanded file name and the call details for
                        // the server.
                        connection.setRequestProperty("X-type", "fileupload");
                        connection.setRequestProperty("X-filename", fileName);
                        connection.setRequestProperty("X-user", user);
                        connection.setRequestProperty("X-caller", caller);
                        connection.setRequestProperty("X-called", called);
                        connection.setRequestProperty("X-callid", callId);
                        connection.setRequestProperty("X-server", AppContext.formatServerAddress(engine.getSetting(5343,true,false)));
                        // This boundary must match the one written around each part below.
                        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary="+boundary);
                    	
                		step=65003;
                        // Modes 3 and 4 request 1 MiB chunks, mode 3 only from 5 MiB up. This must
                        // happen before the connect. Any exception here is only logged.
                        try {
                            if(engine.httpUploadMode==3||engine.httpUploadMode==4) {
                                boolean yn = true;
                                long dn = -2;
                                if(engine.httpUploadMode == 3) {
                                	dn = engine.getFileLength(filePath);
                                    if(dn < 5242880)
                                        yn = false;
                                }
                                if(yn) {
                                    engine.log(5,"EVENT, http set chuned streaming "+AppContext.longToString(dn),false);
                                    ((HttpURLConnection) connection).setChunkedStreamingMode(1048576);
                                }
                                else
                                	engine.log(5,"EVENT, http (warn) not set chuned streaming "+AppContext.longToString(dn),false);
                            }
                        }catch(Throwable e){engine.logException(5,"http apply httpuploadmode",e);}
                        // getOutputStream connects, so any failure to reach the server surfaces
                        // here and goes to the catch; on success the loop breaks with the stream
                        // open.
                        output = connection.getOutputStream();

                		break;
                		}catch(Throwable e) {
                        	engine.logException(5,"upload error cannot open url oop: "+AppContext.intToString(step)+" at trycount: "+AppContext.intToString(outerTrialCount)+" url: "+longname+" short: "+fileName,e);
                			// The last pass, a plan step of 4, or a shutdown rethrows to the outer
                			// catch, which reports the failure; any other failure goes round the
                			// loop again.
                			if(outerTrialCount>=4||hadParamChange>=4 || AppContext.isShuttingDown || engine.isStopping)throw e;
                		}

    					outerTrialCount++;
                	}
                	
            		step=6003;
                    // The autoflushing writer wraps the same stream the file bytes go to. Text is
                    // flushed before each raw write so the headers and the data stay in order.
                    writer = new PrintWriter(new OutputStreamWriter(output, charset), true); // true = autoFlush

                	step=6004;
                    // Send normal param.
                    writer.append("--" + boundary).append(CRLF);
                    // First part: a text field named param whose value is the literal filename.
                    writer.append("Content-Disposition: form-data; name=\"param\"").append(CRLF);
                    writer.append("Content-Type: text/plain; charset=" + charset).append(CRLF);
                    writer.append(CRLF).append(param).append(CRLF).flush();

                	step=6005;
                    // Send file.
                    File fileObj = new File(filePath);
                	step=6006;
                    writer.append("--" + boundary).append(CRLF);
                    writer.append("Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"").append(CRLF);

                    String ctype = "";
                    // Audio types are chosen by an extension found anywhere after the first
                    // character of the name. Other names get guessContentTypeFromName, then
                    // application/octet-stream if that gives nothing.
                    if(fileName.indexOf(".wav")>0) ctype = "audio/x-wav";
                    else if(fileName.indexOf(".mp3")>0) ctype = "audio/mpeg";
                    else if(fileName.indexOf(".gsm")>0) ctype = "audio/x-gsm";
                    else if(fileName.indexOf(".ogg")>0) ctype = "audio/ogg";

                    if(ctype.length()<=0) {
	                    try {
	                        ctype = java.net.URLConnection.guessContentTypeFromName(fileObj.getName());
	                    }catch(Throwable e){}
                    }
                    if(ctype == null || ctype.length()<=0) ctype = "application/octet-stream";
                    writer.append("Content-Type: " + ctype).append(CRLF);
                    writer.append("Content-Transfer-Encoding: binary").append(CRLF);
                    writer.append(CRLF).flush();
                	step=6007;
                    
            		try {
                        // Modes 1 and 2 request fixed-length streaming, mode 1 only for files over
                        // 5242880 bytes (5 MiB). Modes 3 and 4 are applied before connecting.
                        // Any exception here is only logged and the upload goes on.
                        if(engine.httpUploadMode != 0 && engine.httpUploadMode<3) {
                        	long flen = engine.getFileLength(filePath);
                        	// Lengths of zero, unknown, or too large for an int are only logged,
                        	// because the value is cast to int.
                        	if(flen>0 && flen<2147483646) {
	                            if(engine.httpUploadMode==2||flen > 5242880) {
	                            	engine.log(5,"EVENT, http set precalculated content length "+AppContext.longToString(flen),false);
	                                ((HttpURLConnection) connection).setFixedLengthStreamingMode((int) flen);
	                            }
                        	}else
                            	engine.log(5,"EVENT, http (warn) content length was not preset "+AppContext.longToString(flen),false);
                        }
            		}catch(Throwable e){engine.logException(5,"http apply httpuploadmode",e);}
                    

                    // Waits for the file through waitForFile, with 40000 as the limit, before the
                    // file is opened for reading.
                    engine.waitForFile(filePath,40000);
                    instream = new BufferedInputStream(new FileInputStream(filePath));

                	step=6008;
                	step=11;
                    // Copies the file in 2048-byte blocks straight to the connection stream,
                    // bypassing the writer, and adds each block's size to bytesRead.
                    byte[] buffer = new byte[2048];
                    int n = 0;
                    while((n = instream.read(buffer)) != -1) {
                        output.write(buffer, 0, n);
                        bytesRead += n;
                    }
                	step=6009;

                	
                    try {
                    	output.flush();
                    } catch(Throwable e){engine.logException(5,"http upload flush a",e);}
                    

                    writer.append(CRLF).flush(); // end of the file part, followed by the closing boundary
                    writer.append("--" + boundary + "--").append(CRLF).flush();
                	step=6010;
                    

                    try {
                    	writer.flush();
                    } catch(Throwable e){engine.logException(5,"http upload flush b",e);}
                    
                    
                    try {
                    	output.flush();
                    } catch(Throwable e){engine.logException(5,"http upload flush c",e);}
                    
                    
                    boolean statusRead = false;
                    try {
	                    // If the response code cannot be read, status is set to -1 and the
	                    // upload counts as failed.
	                    status = ((HttpURLConnection) connection).getResponseCode();
	                    statusRead = true;
	                    engine.log(5,"EVENT, http response: "+AppContext.intToString(status),false);
                    } catch(Throwable e){status = -1; engine.logException(4,"http upload cannot obtain response code",e);}
                    
                	step=6011;
                    // Success needs a readable code below 400 or at 700 and above, so 2xx and 3xx
                    // pass and 400 to 699 fail. A zero-byte file counts as no data even with a
                    // good code.
                    if(statusRead && (status<400||status>=700)) {

                        if(bytesRead>0) {
                            result = 0x01;

                            if(tlsVersion.length()>0) {
                            	// The working version becomes the preferred one for every later
                            	// upload, which then skips the TLS switch on retry.
                            	preferredTlsVersion = tlsVersion;
                            }

                            if(engine.uploadRetry>0 && engine.pendingUploads.length()>0) {
                              synchronized(pendingLock) {
                    	    	// Removes the exact pair added by a constructor, then any leftover
                    	    	// entries by path or by the expanded name; String.replace removes
                    	    	// every match.
                    	    	engine.pendingUploads = engine.pendingUploads.replace(originalName + "," + filePath + ",", "");
                    	    	engine.pendingUploads = engine.pendingUploads.replace(filePath + ",", "");
                    	    	engine.pendingUploads = engine.pendingUploads.replace(fileName + ",", "");
                    	    	engine.pendingUploads = engine.pendingUploads.replace(filePath + ",", "");
                    	    	engine.pendingUploads = engine.pendingUploads.replace(fileName + ",", "");

                                engine.db.lastChangeTime = AppContext.tickCount();
                              }

                            }            
                            // The second event field is 3 here and 4 on each failure path; each
                            // event carries the URL and a short reason.
                            engine.notifyEvent("VREC,-1,3,3,"+longname+",uploaded "+AppContext.intToString(bytesRead)+" bytes,AUTO",false);
                            engine.log(engine.uploadLogLevel,"EVENT, http upload finished successfully "+AppContext.intToString(bytesRead)+" bytes for http upload to: "+longname+" from file: "+filePath+" ("+fileName+")",false);

                        }else {
                        	
                            engine.notifyEvent("VREC,-1,4,3,"+longname+",no upload data,AUTO",false);
                            engine.log(engine.uploadLogLevel,"WARNING, http no data uploaded "+AppContext.intToString(bytesRead)+" bytes for http upload to: "+longname+" from file: "+filePath+" ("+fileName+")"+" to "+longname,false);
                        }

                    }else {
                    	
                        engine.notifyEvent("VREC,-1,4,3,"+longname+",server response code "+AppContext.intToString(status)+",AUTO",false);
                        engine.log(engine.uploadLogLevel,"WARNING, http upload server response code is "+AppContext.intToString(status)+" with data uploaded "+AppContext.intToString(bytesRead)+" bytes for http upload to: "+longname+" from file: "+filePath+" ("+fileName+")",false);
                    }

				} catch (Throwable e) {
                    // Any failure in building the URL, connecting or sending ends here; the event
                    // carries the url field and the message, both passed through escapeField.
                    engine.notifyEvent("VREC,-1,4,3,"+AppContext.escapeField(url)+","+AppContext.escapeField("upload error7 "+e.getMessage())+",AUTO",false);

                    engine.logError(2,"http upload error1 to "+longname+" ("+fileName+" "+AppContext.intToString(step)+")",e);
                }
        		
        		// Resources are closed in every case, each inside its own try so one failing close
        		// does not skip the rest; disconnect then releases the HTTP connection.
        		try {
                    if (instream != null)
                        try{instream.close();}
                        catch(Throwable e){}

                    if (output != null)
                        try{output.close();}
                        catch(Throwable e){}

                    if (writer != null)
                        try{writer.close();}
                        catch(Throwable e){}

                    if (connection instanceof HttpURLConnection)
                        try{((HttpURLConnection) connection).disconnect();}
                        catch(Throwable e){}

        		}catch(Throwable e) {
                    engine.logException(5,"http upload close err "+fileName,e);
        		}

				
			} catch (Throwable e) {
                engine.notifyEvent("VREC,-1,4,3,"+AppContext.escapeField(url)+","+AppContext.escapeField("upload error x "+e.getMessage())+",AUTO",false);
                engine.logError(2,"http upload error4 "+fileName,e);
			}
    		
    		
	
    		try {
    			// Deletion needs a config-URL upload with cleanupMode 2 and one of: success,
    			// retries disabled, or a retry with uploadRetry below 2. The file is removed along
    			// with its wav, mp3, ogg and gsm siblings, and currentRecordFile is cleared.
    			if(useConfigUrl && cleanupMode==2 && (result > 0|| engine.uploadRetry<=0 || (isRetry&&engine.uploadRetry<2))) {
    	            engine.log(5,"EVENT, removing local file "+filePath,false);
                    engine.deleteFile(filePath);
                    engine.deleteFile(AppContext.changeExtension(filePath,"wav"));
                    engine.deleteFile(AppContext.changeExtension(filePath,"mp3"));
                    engine.deleteFile(AppContext.changeExtension(filePath,"ogg"));
                    engine.deleteFile(AppContext.changeExtension(filePath,"gsm"));
                    engine.currentRecordFile="";
                    return;
    			}
    			
    			// keep the file listed for a later retry
    			if(result == 0x00&& engine.uploadRetry>0 && !isRetry) {
                    // A failed first attempt with retries enabled stays on disk and is listed in
                    // pendingUploads; the append is skipped when the exact pair is already there.
                    engine.log(5,"EVENT, not removing local file h on fail and later retry: "+filePath,false);
                    synchronized(pendingLock) {
                    if(!engine.pendingUploads.contains(fileName + "," + filePath + ","))
                    {
                    	engine.pendingUploads = engine.pendingUploads + fileName + "," + filePath + ",";
                        engine.db.lastChangeTime = AppContext.tickCount();
                    }
                    }
                    return;
    			}
    			
	            // Every other case, such as a URL-constructor upload or a cleanup mode other than
	            // 2, keeps the file and only logs that decision.
	            engine.log(5,"EVENT, not removing local file i on cfg keep ("+AppContext.intToString(cleanupMode)+" / "+AppContext.intToString(engine.uploadCleanupSetting)+") "+filePath,false);
    		}catch(Throwable e){engine.logError(2,"http upload error5 "+fileName,e);}
    		


    	}catch(Throwable e){AppContext.fatalLog("FATALCATCH: hv564ddsdhhh");}
    }
}
