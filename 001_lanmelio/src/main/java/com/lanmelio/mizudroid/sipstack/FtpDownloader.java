/*
 * Downloads one file from a URL on its own thread, either to a local file or, when
 * engine.memoryDownload is nonzero, into engine.downloadedData. The constructor only stores the
 * request. run fills in missing parts: the file name from the URL, the local path from the file
 * name, and the URL from engine.ftpAddr or a fallback. It then reports the result through the
 * engine log and a user notification, and can hand the saved file to processDownloadedFile. The ri
 * counter records the last step reached, so error logs show where a failure happened.
 */
package com.lanmelio.mizudroid.sipstack;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLConnection;

public final class FtpDownloader extends Thread {
  
	  SipCore engine = null;

	  String url = "";
	  String fileName = "";
	  String filePath = "";
	  int postAction = 0;
  
      /**
       * A postAction of 1 makes run pass the saved file to processDownloadedFile, but only after a
       * download of at least one byte.
       */
      public FtpDownloader(SipCore engine, String url, String fileName, String filePath, int postAction)
      {
			this.engine = engine;
			this.url = url;
		    this.fileName = fileName;
			this.filePath = filePath;
			this.postAction = postAction;
      }
      
      @Override
      public final void run()
      {
    		int ri = 0;
		try{
            int loaded = 0;
            try{
            	ri = 1;
	    		this.engine.registerThread("FTPDownload");
	    		this.engine.traceThread("ftp8");
	            ri = 2;
	            // An empty file name is taken from the text after the last engine.pathSeparator in
	            // the URL. For example, ".../dir/a.txt" with separator "/" gives "a.txt". With no
	            // separator, the whole URL is used.
	            if (fileName.length()<=0)
	            {
	               if (this.url.length()>0 && this.url.lastIndexOf(this.engine.pathSeparator)>=0) 
	            	   fileName = this.url.substring(this.url.lastIndexOf(this.engine.pathSeparator)+1);
	               else
	            	   fileName = this.url;
	            }	            
	            // An empty local path becomes the last segment of the file name, so any directory
	            // part of the name is dropped.
	            if (filePath.length()<=0)
	            {
	               if (fileName.length()>0 && fileName.lastIndexOf(this.engine.pathSeparator)>=0) filePath = fileName.substring(fileName.lastIndexOf(this.engine.pathSeparator)+1);
	               else filePath = fileName;
	            }	            
	            if (this.url.length()<=0) this.url = this.engine.ftpAddr;
	            // With no URL and a fallback level of at least 2, the URL is built from two
	            // decoded strings joined by "@" with the host taken from serverAddress. It ends in
	            // the FILENAME placeholder so the substitution below fills in the file.
	            if (this.url.length()<=0 && this.engine.ftpFallbackLevel>=2)
	            {
	            	String un = this.engine.decodeString ("encrypted__3__FiIQWVgCExRoAw8MVFYA");
                 this.url = this.engine.decodeString ("encrypted__6__AS0RAkEeJwNFGg46WQA9Sw==")+un+"@"+this.engine.extractHost (this.engine.serverAddress,27)+"/FILENAME";
	            }	            
	            // A FILENAME placeholder found past index 0 is replaced by the file name, skipping
	            // its 8 characters. Otherwise the name is appended after a slash, or becomes the
	            // whole URL when the URL is empty.
	            int p = this.url.indexOf("FILENAME");
	            if (p>0)  
	            {
	              ri = 5;
	              this.url = this.url.substring(0, p)+fileName+this.url.substring(p+8);
	            }
	            else
	            {
	              if (this.url.length()>0) this.url += "/"+fileName;
	              else this.url = fileName;
	            }
	            // Appends the FTP typecode for binary transfer unless "type=" already appears
	            // after the first character.
	            if (this.url.indexOf("type=")<=0)  this.url += ";type=i";
	            this.engine.log( this.engine.eventLogLevel,"EVENT, ftp download from: "+this.url+" to file: "+filePath, false);
	            ri = 6;
	  			BufferedInputStream in = null;
	  			FileOutputStream fout = null;
	            URLConnection urlconn = null;
	            try {
	            	ri = 7;
	            	URL urlLogin = new URL(this.url);
		        	ri = 8;
		            urlconn = urlLogin.openConnection();
		            ri = 9;
		            urlconn.setConnectTimeout(10000);
		            urlconn.setReadTimeout(10000);
		            urlconn.setAllowUserInteraction(false);
		            ri = 10;
		            in = new BufferedInputStream(urlconn.getInputStream());
		            ri = 11;
		            // In memory mode no file is opened, and the loop appends converted bytes to
		            // downloadedData instead.
		            if (engine.memoryDownload==0) fout = new FileOutputStream(filePath);
		            int r;
		            ri = 12;
	             	 byte[] b = new byte[1024];
	             	 while ((r = in.read(b)) >= 0) 
	             	 { 
	             		 if (engine.memoryDownload!=0)	engine.downloadedData += SipCore.bufferToData(b, r);
	             	     else if (fout!=null) fout.write(b, 0, r);
	             		 loaded += r;
	             	 }
	             	 ri = 13;
	            } catch (Throwable t) { this.engine.logError(2,"ftp dowload error A ("+SipCore.intToString(ri)+")",t); }
	            try { if (fout!=null) fout.close(); if (in!=null) in.close(); } catch (Throwable t) { }
	            // The memory flag is cleared after every attempt, success or failure, so the next
	            // download writes to a file unless the flag is set again.
	            engine.memoryDownload = 0;
 	        	if (loaded>0) 
 	        		this.engine.log( this.engine.eventLogLevel,"EVENT, ftp download finished successfully "+SipCore.intToString(loaded)+" bytes from "+this.url+" to file: "+filePath, false);
 	        	else 
 		            this.engine.log( 2,"WARNING, ftp download failed from "+this.url+" to file: "+filePath, false);
 	        	if (loaded>0 && postAction==1) this.engine.processDownloadedFile( filePath);
            }catch(Throwable t) { this.engine.logError(2,"ftp dowload error B ("+SipCore.intToString(ri)+")",t); }
 	        // A zero-byte result counts as a failure here, including when an exception left loaded
 	        // at 0, so the user is notified.
 	        try { engine.memoryDownload = 0; if (loaded<=0) this.engine.notifyUser("ERROR: download failed", filePath, false); }catch(Throwable t2){this.engine.logError(2,"ftp dowload error BB ("+SipCore.intToString(ri)+")",t2); }
		} catch (Throwable t) { SipCore.logFatal("FATALCATCH: hv99955aadsd"); }            
      }

}
