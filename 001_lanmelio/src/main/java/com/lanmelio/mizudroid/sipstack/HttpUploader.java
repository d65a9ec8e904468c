/*
 * Uploads one local file to an HTTP or HTTPS endpoint as a multipart/form-data body, on its own
 * thread. A constructor records the owning SipCore, the file and either an explicit URL or
 * permission to use the configured URLs, and may append the file to core.pendingUploads as a
 * "name,path," pair. run() fills placeholders in the URL and file name and opens the connection up
 * to five times, changing TLS version, scheme or path between tries. It then streams the file,
 * reads the response code and sends a notification. Finally it deletes the file, queues it for a
 * later retry or keeps it. pendingUploads is edited under a lock on core, and the static TLS
 * fields and SipCore.uploadCounter are shared by every upload thread.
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

public final class HttpUploader extends Thread {


    /**
     * Owning core; supplies configuration, logging, file helpers and the shared pendingUploads
     * queue. Every constructor and run() dereference it.
     */
    SipCore core=null;

    /**
     * Local path of the file to send; run() falls back to fileName when this is empty.
     */
    String filePath="";
    /**
     * Upload name; run() replaces it with a cleaned base name and fills its placeholders before it
     * is sent in headers and in the multipart part.
     */
    String fileName="";
    /**
     * Only the value 2 leads to the local file being deleted after the upload; the third
     * constructor leaves the default of 3, so its files are never deleted here.
     */
    int cleanupMode=3;
    /**
     * When true, run() may fall back to core.httpUploadUrl and then core.recordUploadUrl, and the
     * end-of-run cleanup and retry queueing apply.
     */
    boolean useConfigUrl=false;

    /**
     * Explicit URL from the third constructor; empty for the configured-URL constructors. It is
     * also what the outermost error notification reports.
     */
    String targetUrl="";

    /**
     * Call metadata; each value replaces its placeholder only when non-empty, and is always sent
     * as an X- header, empty or not.
     */
    String callId="";
    String userName="";
    String callerId="";
    String calledId="";

    
    
    /**
     * Configured-URL upload without call metadata. It sets isRetry to true, so this instance
     * counts as a retry: the queueing branch below never runs, and at the end a failed upload is
     * not queued again.
     */
    public HttpUploader(String fp,String fn, final SipCore cc,int upmode){

        try{

            core=cc;

            setName("HTTPUp");

            useConfigUrl=true;
            isRetry=true;
            filePath=fp;
            fileName=fn;
            cleanupMode=upmode;

            // Stamped for every new uploader, before the thread is started.
            core.uploadStartTime = SipCore.currentTime();
            // The instance field initializer has already set isRetry to false before this body
            // ran, but the assignment above made it true, so this condition is false here.
            if (core.uploadRetry>0 && !isRetry)
            {
                // The queue is one string of "name,path," pairs; the lock on core keeps concurrent
                // uploaders from losing each other's appends.
                synchronized (core) { core.pendingUploads = core.pendingUploads + fileName + "," + filePath + ","; }

			   // Marks the core's stored state as changed so the updated queue is picked up.
			   core.db.lastChange = SipCore.currentTime();
			}



        }catch (final Throwable e) {

            // Any failure during setup is only logged; the object is still returned and run()
            // works with whatever fields were set.
            core.logError(2,"HTTPFileUpload ctor",e);

        }

    }

    /**
     * Configured-URL upload that also carries call id, user, caller and called values for
     * placeholders and X- headers.
     */
    public HttpUploader(String fp, String fn, final SipCore cc, int upmode, String callid, String user, String caller, String called){

        try{

            core=cc;

            setName("HTTPU4p");

            useConfigUrl=true;
            filePath=fp;
            fileName=fn;
            cleanupMode=upmode;
            callId=callid;
            userName=user;
            callerId=caller;
            calledId=called;

            core.uploadStartTime = SipCore.currentTime();
            // isRetry is still false here, so when uploadRetry is above zero the file is
            // queued before the upload starts and removed from the queue again only on success.
            if (core.uploadRetry>0 && !isRetry)
            {
                synchronized (core) { core.pendingUploads = core.pendingUploads + fileName + "," + filePath + ","; }

			   core.db.lastChange = SipCore.currentTime();
			}



        }catch (final Throwable e) {

            core.logError(2,"HTTPFileUpload ctor",e);

        }

    }

    
    /**
     * Upload to an explicit URL with no call metadata. useConfigUrl is false, so no configured
     * fallback URL is used and the end-of-run delete and retry-queue branches are skipped.
     */
    public HttpUploader(String uml, String fname,String fn, final SipCore cc){

        try{

            core=cc;

            setName("HTTPUp2");

            useConfigUrl=false;
            targetUrl=uml;
            filePath=fname;
            fileName=fn;

            core.uploadStartTime = SipCore.currentTime();
            // isRetry still holds its initializer value false here, so with uploadRetry above zero
            // the file is queued before the upload starts.
            if (core.uploadRetry>0 && !isRetry)
            {
                synchronized (core) { core.pendingUploads = core.pendingUploads + fileName + "," + filePath + ","; }

			   core.db.lastChange = SipCore.currentTime();
			}


        }catch (final Throwable e) {

            core.logError(2,"HTTPUpload ctor2",e);

        }

    }

    /**
     * TLS protocol list last applied to the https.protocols system property; static, so one
     * thread's change is seen by all later uploads.
     */
    static String tlsProtocol="";


    /**
     * Protocol that last produced a successful upload. When set, run() starts with it and skips
     * the TLS-switch retry step.
     */
    static String preferredTlsProtocol="";

    /**
     * True only for uploads built by the first constructor; it controls queueing and the
     * uploadRetry<2 deletion rule.
     */
    boolean isRetry=false;

    
    /**
     * Performs the whole upload on this thread; call start() once after construction. Every
     * failure is caught and logged, and the final catch reports anything that escapes as a fatal
     * error.
     */
    @Override
    public final void run(){

        try {

        boolean uploaded=false;
        // the name the constructor queued the file under, before it is cleaned
        String originalName=fileName;

        try {
            core.threadStarted("HTTPFileUpload");

            // An empty path falls back to the upload name, so callers may pass the file in either
            // argument.
            if (filePath.length()<=0) filePath=fileName;

            // With both empty there is nothing to send: run() returns before any upload,
            // notification, cleanup or queueing.
            if (filePath.length()<=0)
            {
                return;
            }


            core.trace("http9");

            // Order of preference: the protocol that last worked, then core.httpsProtocols, then
            // any earlier value, and finally "TLSv1.2".
            if (preferredTlsProtocol.length()>0) tlsProtocol=preferredTlsProtocol;
            else if (core.httpsProtocols.length()>0) tlsProtocol=core.httpsProtocols;
            else if (tlsProtocol.length()<=0) tlsProtocol="TLSv1.2";

            SipCore.setSystemProperty("https.protocols",tlsProtocol);


            // Declared outside the retry loop so the close step after the loop can release
            // whatever the last attempt opened.
            URLConnection httpConn = null;
            OutputStream outputStream = null;
            PrintWriter writer = null;
            BufferedInputStream originStream = null;

            String charset = "UTF-8";
            String param = "filename";
            // For example 1700000000000 ms gives the boundary "18bcfe56800"; the same boundary is
            // used in the Content-Type header and in every part delimiter.
            String boundary = Long.toHexString(System.currentTimeMillis()); // Boundary derived from the current time.
            String crlf = "\r\n"; // Line separator required by multipart/form-data.

            // stepno records the last step reached and is included in warning and error logs to
            // locate a failure.
            int stepno=2;

            // Starts at HTTP_OK (200) and is overwritten after the body is sent, or set to -1 when
            // no code can be read.
            int responseCode=HttpURLConnection.HTTP_OK;

            String targetHttpUrl="";

            try {

                stepno=3;

                // URL choice: the explicit URL if set, otherwise (configured uploads only)
                // core.httpUploadUrl, then core.recordUploadUrl.
                targetHttpUrl=targetUrl;

                if (targetHttpUrl.length() <= 0 && useConfigUrl) targetHttpUrl = core.httpUploadUrl;

                if (targetHttpUrl.length() <= 0 && useConfigUrl) targetHttpUrl = core.recordUploadUrl;

                // Reduces the name to its base name and cleans it, so directories in the given
                // name never reach the URL or headers.
                if (fileName.length() <= 0) fileName=SipCore.cleanFileName(SipCore.getFileName(filePath));
                else fileName=SipCore.cleanFileName(SipCore.getFileName(fileName));

                if (fileName.length() <= 0) fileName=SipCore.shortFileName(filePath);

                stepno=4;

                int theFileIndex=targetHttpUrl.indexOf("FILENAME");
                int placeholderLen=8;
                if (theFileIndex<0) { theFileIndex=targetHttpUrl.indexOf("THEFILE"); placeholderLen=7; }

                if (theFileIndex>=0)
                {
                    stepno=5;

                    targetHttpUrl = targetHttpUrl.substring(0, theFileIndex) + fileName + targetHttpUrl.substring(theFileIndex + placeholderLen);
                }

                // DATETIME and DATE_TIME are replaced before DATE and TIME; the other order would
                // turn DATETIME into a date followed by the literal "TIME" value.
                if (targetHttpUrl.indexOf("DATETIME")>=0) targetHttpUrl = core.replaceText(targetHttpUrl, "DATETIME", SipCore.dateTimeString());
                if (targetHttpUrl.indexOf("DATE_TIME")>=0) targetHttpUrl = core.replaceText(targetHttpUrl, "DATE_TIME", SipCore.dateTimeString());
                if (targetHttpUrl.indexOf("DATE")>=0) targetHttpUrl = core.replaceText(targetHttpUrl, "DATE", SipCore.dateString());
                if (targetHttpUrl.indexOf("TIME")>=0) targetHttpUrl = core.replaceText(targetHttpUrl, "TIME", SipCore.timeString());
                if (targetHttpUrl.indexOf("SERVER")>=0) targetHttpUrl = core.replaceText(targetHttpUrl, "SERVER", SipCore.addressOf(core.getConfigValue(5343, true, false)));
                // Runs only if a DATE token is still present after the replacements above.
                if (targetHttpUrl.indexOf("DATE")>=0) targetHttpUrl = core.replaceText(targetHttpUrl, "DATE", SipCore.dateTimeString());

                // Call values are URI-escaped when inserted into the URL, but inserted as they are
                // into the file name below.
                if (callId.length()>0 && targetHttpUrl.indexOf("CALLID")>=0) targetHttpUrl = core.replaceText(targetHttpUrl, "CALLID", CallManager.uriEscape(callId));
                if (userName.length()>0 && targetHttpUrl.indexOf("USER")>=0) targetHttpUrl = core.replaceText(targetHttpUrl, "USER", CallManager.uriEscape(userName));
                if (callerId.length()>0 && targetHttpUrl.indexOf("CALLER")>=0) targetHttpUrl = core.replaceText(targetHttpUrl, "CALLER", CallManager.uriEscape(callerId));
                if (calledId.length()>0 && targetHttpUrl.indexOf("CALLED")>=0) targetHttpUrl = core.replaceText(targetHttpUrl, "CALLED", CallManager.uriEscape(calledId));

                // Static counter shared by all uploads; each run takes the next value, for example
                // the third upload turns "recCOUNTER.wav" into a name carrying 3.
                SipCore.uploadCounter++;

                if (fileName.indexOf("COUNTER")>=0) fileName = core.replaceText(fileName, "COUNTER", SipCore.intToString(SipCore.uploadCounter));


                if (fileName.indexOf("DATETIME")>=0) fileName = core.replaceText(fileName, "DATETIME", SipCore.dateTimeString());
                if (fileName.indexOf("DATE_TIME")>=0) fileName = core.replaceText(fileName, "DATE_TIME", SipCore.dateTimeString());
                if (fileName.indexOf("DATE")>=0) fileName = core.replaceText(fileName, "DATE", SipCore.dateString());
                if (fileName.indexOf("TIME")>=0) fileName = core.replaceText(fileName, "TIME", SipCore.timeString());
                if (fileName.indexOf("SERVER")>=0) fileName = core.replaceText(fileName, "SERVER", SipCore.addressOf(core.getConfigValue(5343, true, false)));
                if (fileName.indexOf("DATE")>=0) fileName = core.replaceText(fileName, "DATE", SipCore.dateTimeString());

                if (callId.length()>0 && fileName.indexOf("CALLID")>=0) fileName = core.replaceText(fileName, "CALLID", callId);
                if (userName.length()>0 && fileName.indexOf("USER")>=0) fileName = core.replaceText(fileName, "USER", userName);
                if (callerId.length()>0 && fileName.indexOf("CALLER")>=0) fileName = core.replaceText(fileName, "CALLER", callerId);
                if (calledId.length()>0 && fileName.indexOf("CALLED")>=0) fileName = core.replaceText(fileName, "CALLED", calledId);



                // Backslashes become slashes and quotes become underscores, so a Windows-style
                // path or a quoted value cannot break the URL.
                if (targetHttpUrl.contains("\\")) targetHttpUrl = core.replaceText(targetHttpUrl,"\\","/");

                if (targetHttpUrl.contains("'")) targetHttpUrl = core.replaceText(targetHttpUrl,"'", "_");
                if (targetHttpUrl.contains("\"")) targetHttpUrl = core.replaceText(targetHttpUrl,"\"", "_");


                core.log(core.eventLogLevel, "EVENT, http upload to: " + targetHttpUrl + " from file: " + filePath+ " (" + fileName + ")", false);


                stepno=6;

                // Either case of the scheme at the start triggers the core's HTTPS setup before
                // any connection is opened.
                if (targetHttpUrl.indexOf("https")==0 || targetHttpUrl.indexOf("HTTPS")==0) core.initHttps();

                // retryMethod picks which change the next attempt makes; tlsChanged and
                // httpChanged let the path-cleanup step undo earlier changes.
                int retryMethod=0;
                boolean tlsChanged=false;
                boolean httpChanged=false;

                stepno=64310;

                // Up to five attempts. Only failures up to opening the request body retry; a
                // response, even an error, ends the loop with break.
                for (int trycount = 0; trycount <= 4; ++trycount) {
                try {

                    stepno=64311;

                    // Each attempt starts from a new connection object.
                    if (httpConn!=null) {
                        httpConn = null;
                    }

                    stepno=64000;

                    // The first attempt uses the URL as prepared; later ones apply the next change
                    // in order: TLS version, then scheme, then path cleanup.
                    if (trycount>0){

                        if (retryMethod==0)
                        {
                            // A protocol that already worked is not switched; the step is skipped
                            // by advancing retryMethod.
                            if (preferredTlsProtocol.length()>0) retryMethod++;
                            else
                            {
                                stepno=64001;

                                String old_tlsProtocol=tlsProtocol;

                                // Toggles the protocol: a specific value such as "TLSv1.2" becomes
                                // the generic "TLS", while "TLS", "TLSv1.1", "TLSv1.0" or empty
                                // becomes "TLSv1.2".
                                if (tlsProtocol.length()>0 && !tlsProtocol.equalsIgnoreCase("TLS") && !tlsProtocol.equalsIgnoreCase("TLSv1.1") && !tlsProtocol.equalsIgnoreCase("TLSv1.0"))
                                {
                                    tlsProtocol="TLS";
                                }else{
                                    tlsProtocol="TLSv1.2";
                                }

                                // If the property cannot be set the change had no effect, so the
                                // step is counted as done and the scheme step follows in the same
                                // attempt.
                                if (SipCore.setSystemProperty("https.protocols",tlsProtocol))
                                {
                                    tlsChanged=true;
                                    core.log(5,"EVENT, retry with TLS version: "+tlsProtocol+" (old was: "+old_tlsProtocol+")", false);
                                }else retryMethod++;
                            }
                        }


                        // Value 1 has no action of its own and moves straight on to the scheme
                        // step.
                        if (retryMethod==1) retryMethod++;
                        if (retryMethod==2){

                            stepno=64002;
                            // When this test passes the scheme is rewritten to "http"; otherwise
                            // retryMethod moves on and the path cleanup runs in this same attempt.
                            if (targetHttpUrl.indexOf("https")==1)
                            {
                                stepno=64003;
                                targetHttpUrl = "http" + targetHttpUrl.substring(5);
                                httpChanged=true;
                                core.log(5,"EVENT, retry with http instead of https: "+targetHttpUrl, false);
                            }
                            else retryMethod++;
                        }

                        // Trace with a successful TLS switch: attempt 2 changes TLS, attempt 3
                        // reaches this point and leaves retryMethod at 4 after the increment, so a
                        // further failure is not retried.
                        if (retryMethod==3){

                            stepno=64004;
                            // Path cleanup runs only when the URL holds a query, a character that
                            // is unsafe in URLs, or ends with an audio file name.
                            if (targetHttpUrl.contains("?") || targetHttpUrl.contains("|") || targetHttpUrl.contains("{") || targetHttpUrl.contains("}") || targetHttpUrl.contains("<") || targetHttpUrl.contains(">") || targetHttpUrl.contains("^") || targetHttpUrl.contains("'") || targetHttpUrl.contains("\"") || targetHttpUrl.contains("\\") || targetHttpUrl.contains("[") || targetHttpUrl.contains("]") || targetHttpUrl.endsWith(".wav") || targetHttpUrl.endsWith(".mp3") || targetHttpUrl.endsWith(".gsm") || targetHttpUrl.endsWith(".ogg"))
                            {
                                int slashIndex;

                                stepno=64005;
                                // Undoes the scheme and TLS changes made in earlier attempts, so
                                // this attempt differs from the first only in its path.
                                if (httpChanged) targetHttpUrl = "https" + targetHttpUrl.substring(4);

                                if (tlsChanged)
                                {
                                    // Toggling once more returns the protocol to the value it had
                                    // before the TLS step.
                                    if (tlsProtocol.length()>0 && !tlsProtocol.equalsIgnoreCase("TLS") && !tlsProtocol.equalsIgnoreCase("TLSv1.1") && !tlsProtocol.equalsIgnoreCase("TLSv1.0"))
                                    {
                                        tlsProtocol="TLS";
                                    }else{
                                        tlsProtocol="TLSv1.2";
                                    }
                                    SipCore.setSystemProperty("https.protocols",tlsProtocol);
                                }


                                if (targetHttpUrl.contains("?")) targetHttpUrl=core.truncateAt(targetHttpUrl, "?", true);
                                if (targetHttpUrl.contains("\\")) targetHttpUrl = core.replaceText(targetHttpUrl,"\\","/");
                                if (targetHttpUrl.contains("[")) targetHttpUrl = core.replaceText(targetHttpUrl,"[", "_");
                                if (targetHttpUrl.contains("]")) targetHttpUrl = core.replaceText(targetHttpUrl,"]", "_");
                                if (targetHttpUrl.contains("|")) targetHttpUrl = core.replaceText(targetHttpUrl,"|", "_");
                                if (targetHttpUrl.contains("{")) targetHttpUrl = core.replaceText(targetHttpUrl,"{", "_");
                                if (targetHttpUrl.contains("}")) targetHttpUrl = core.replaceText(targetHttpUrl,"}", "_");
                                if (targetHttpUrl.contains("<")) targetHttpUrl = core.replaceText(targetHttpUrl,"<", "_");
                                if (targetHttpUrl.contains(">")) targetHttpUrl = core.replaceText(targetHttpUrl,">", "_");
                                if (targetHttpUrl.contains("'")) targetHttpUrl = core.replaceText(targetHttpUrl,"'", "_");
                                if (targetHttpUrl.contains("\"")) targetHttpUrl = core.replaceText(targetHttpUrl,"\"", "_");
                                if (targetHttpUrl.contains("^")) targetHttpUrl = core.replaceText(targetHttpUrl,"^", "_");
                                // A trailing audio file name is cut off at the last slash, leaving
                                // its directory, but only when that slash lies past index 9, so
                                // the scheme and host are never removed.
                                if ((targetHttpUrl.endsWith(".wav") || targetHttpUrl.endsWith(".mp3") || targetHttpUrl.endsWith(".gsm") || targetHttpUrl.endsWith(".ogg")) && (slashIndex=targetHttpUrl.lastIndexOf("/"))>9)
                                {
                                    targetHttpUrl = targetHttpUrl.substring(0,slashIndex);
                                }
                                core.log(5,"EVENT, retry with changed http path: "+targetHttpUrl, false);
                            }

                        }

                        // Every retry moves retryMethod forward by at least one, so the changes
                        // run in order and none repeats.
                        retryMethod++;
                        stepno=64006;

                    }

                    stepno=65000;
                    URL url = new URL(targetHttpUrl);
                    // Opening the connection object does not contact the server; that happens when
                    // the body stream is requested at the end of this block.
                    httpConn = url.openConnection();

                    stepno=65001;

                    // Enabling output makes an HTTP connection send a POST request.
                    httpConn.setDoOutput(true);

                    stepno=65002;

                    // Connect limit of 10 s and read limit of 20 s; both are set again on each
                    // attempt's new connection.
                    httpConn.setConnectTimeout(10*1000); // 10 seconds
                    httpConn.setAllowUserInteraction(false);

                    httpConn.setReadTimeout(20*1000); // 20 seconds

                    // Metadata also goes into custom headers, so the server can read it without
                    // parsing the body.
                    httpConn.setRequestProperty("X-type", "fileupload");
                    httpConn.setRequestProperty("X-filename", fileName);
                    httpConn.setRequestProperty("X-user", userName);
                    httpConn.setRequestProperty("X-caller", callerId);
                    httpConn.setRequestProperty("X-called", calledId);
                    httpConn.setRequestProperty("X-callid", callId);
                    httpConn.setRequestProperty("X-server", SipCore.addressOf(core.getConfigValue(5343, true, false)));

                    // The boundary must match the delimiters written into the body below.
                    httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

                    stepno=65003;

                    // Mode 3 streams chunked only from 5 MiB, mode 4 always, in 1 MiB chunks. This
                    // must be set before the connection opens.
                    try
                    {
                        // Modes 3 and 4 use chunked streaming in 1 MiB (1,048,576 byte) chunks. A
                        // 3 MiB file under mode 3 is sent without it, since 3 MiB is below the 5
                        // MiB (5,242,880 byte) limit.
                        if (core.httpUploadMode==3 || core.httpUploadMode==4) {
                            long fileSize=-2;
                            boolean useChunked=true;
                            if (core.httpUploadMode==3 && (fileSize=core.getFileSize(filePath))< 5 * 1024 * 1024) useChunked=false;
                            if (useChunked) {
                                // Under mode 4 the file size is never read, so the logged size
                                // stays -2.
                                core.log(5, "EVENT, http set chuned streaming " + SipCore.longToString(fileSize), false);
                                ((HttpURLConnection) httpConn).setChunkedStreamingMode(1024*1024);
                            }
                            else {
                                core.log(5, "EVENT, http (warn) not set chuned streaming " + SipCore.longToString(fileSize), false);
                            }
                        }
                    }
                    catch (Throwable e)
                    {
                        core.logWarning(5, "http apply httpuploadmode", e);
                    }

                    // The first point that contacts the server; a failure here or above is logged,
                    // and the attempt is retried or the error is rethrown to the outer handler.
                    outputStream = httpConn.getOutputStream();

                }
                catch (final Throwable e)
                {                    

                    core.logWarning(5,"upload error cannot open url oop: "+SipCore.intToString(stepno)+" at trycount: "+SipCore.intToString(trycount)+" url: "+targetHttpUrl+" short: "+fileName,e);

                    // Retries only while attempts and retry methods remain and neither the app nor
                    // the core is shutting down.
                    if (trycount<4 && retryMethod<4 && !SipCore.appClosing && !core.stopping) continue;
                    throw e;

                }

                    stepno=6003;

                    // Auto-flush matters because the writer and the raw file copy share
                    // outputStream: every text part must be flushed before file bytes are written,
                    // or the parts would arrive out of order.
                    writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true); // true = autoFlush, important!

                    // Send normal param.
                    stepno=6004;
                    // First part: a text field named "param" whose value is the literal
                    // "filename".
                    writer.append("--" + boundary).append(crlf);
                    writer.append("Content-Disposition: form-data; name=\"param\"").append(crlf);
                    writer.append("Content-Type: text/plain; charset=" + charset).append(crlf);
                    writer.append(crlf).append(param).append(crlf).flush();

                    stepno=6005;

                    File uploadFile = new File(filePath);

                    // Send binary file.
                    stepno=6006;
                    writer.append("--" + boundary).append(crlf);
                    // Second part: the file itself, using the cleaned upload name as its filename.
                    writer.append("Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"").append(crlf);

                    String content="";


                    // Known audio extensions get a fixed type; any other name is passed to
                    // URLConnection.guessContentTypeFromName.
                    if (fileName.indexOf(".wav")>0) content="audio/x-wav";
                    else if (fileName.indexOf(".mp3")>0) content="audio/mpeg";
                    else if (fileName.indexOf(".gsm")>0) content="audio/x-gsm";
                    else if (fileName.indexOf(".ogg")>0) content="audio/ogg";

                    if (content.length()<=0)
                    {
                        try {
                            content = URLConnection.guessContentTypeFromName(uploadFile.getName());
                        }catch (Throwable ed){}
                    }

                    if (content!=null) content.length();

                    writer.append("Content-Type: "+content).append(crlf);
                    writer.append("Content-Transfer-Encoding: binary").append(crlf);
                    // The blank line ends the part headers; the raw file bytes follow directly.
                    writer.append(crlf).flush();
                    stepno=6007;



                    try
                    {
                        // Modes 1 and 2 set a fixed length (mode 2 always, mode 1 only above 5
                        // MiB, 5,242,880 bytes); the size must be positive and fit in an int. Modes
                        // 3 and 4 were applied before the connection opened. Other values keep the
                        // default.
                        if (core.httpUploadMode!=0 && core.httpUploadMode<3) {
                            long fileSize=-1;
                            if ((fileSize=core.getFileSize(filePath))>0 && fileSize<Integer.MAX_VALUE-1) {
                                if (core.httpUploadMode == 2 || fileSize > 5 * 1024 * 1024) {
                                    core.log(5, "EVENT, http set precalculated content length " + SipCore.longToString(fileSize), false);
                                    ((HttpURLConnection) httpConn).setFixedLengthStreamingMode((int) fileSize);
                                }
                            }
                            else
                            {
                                core.log(5, "EVENT, http (warn) content length was not preset "+SipCore.longToString(fileSize), false);
                            }


                        }
                    }
                    catch (Throwable e)
                    {
                        core.logWarning(5, "http apply httpuploadmode", e);
                    }

                    // Called with a 40000 limit before the file is opened for reading.
                    core.waitForFile(filePath,40000L);
                    originStream = new BufferedInputStream(new FileInputStream(filePath));
                    stepno=6008;
                    int bytesRead = -1;
                    int totalBytesRead =0;
                    stepno=11;
                    byte[] buffer = new byte[2048];
                    // Copies the file in 2048-byte blocks straight to the request body and counts
                    // the bytes; an empty file leaves the count at 0.
                    while ((bytesRead = originStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, bytesRead);
                        totalBytesRead+=bytesRead;
                    }

                    stepno=6009;
                    try{outputStream.flush();}catch (Throwable ened){core.logWarning(5, "http upload flush a", ened);}
                    // The CRLF closes the file part, and the boundary followed by "--" closes the
                    // whole body.
                    writer.append(crlf).flush(); // CRLF is important! It indicates end of binary boundary.
                    // End of multipart/form-data.
                    writer.append("--" + boundary + "--").append(crlf).flush();
                    stepno=6010;
                    // A flush failure here is only logged; the response code read below decides
                    // the outcome.
                    try{writer.flush();}catch (Throwable ened){core.logWarning(5, "http upload flush b", ened);}
                    try{outputStream.flush();}catch (Throwable ened){core.logWarning(5, "http upload flush c", ened);}

                    // If the code cannot be read, responseCode is -1 and the upload counts as failed.
                    try {

                        // checks response code...
                        responseCode = ((HttpURLConnection) httpConn).getResponseCode();
                        // Reading the response code completes the request; this is when the
                        // server's reply is received.
                        core.log(5, "EVENT, http response: " + SipCore.intToString(responseCode), false);

                    }
                    catch (final Throwable e)
                    {
                        responseCode = -1;
                        core.logWarning(4, "http upload cannot obtain response code", e);
                    }

                    stepno=6011;

                    // Any 4xx to 6xx code, or none, counts as a server failure and ends the loop
                    // without retrying.
                    if (responseCode < 0 || (responseCode >= 400 && responseCode < 700)) {

                        // Failure notifications use 4 in the third field, where the success
                        // notification uses 3.
                        core.sendNotification("VREC," + "-1" + "," + "4" + "," + "3" + "," + targetHttpUrl + "," + "server response code " + SipCore.intToString(responseCode) + "," + "AUTO", false);
                        core.log(core.eventLogLevel, "WARNING, http upload server response code is " + SipCore.intToString(responseCode) + " with data uploaded " + SipCore.intToString(totalBytesRead) + " bytes for http upload to: " + targetHttpUrl + " from file: " + filePath+ " (" + fileName + ")", false);

                        break;

                    } else if(totalBytesRead > 0) {

                        // Success needs both an acceptable response code and at least one byte
                        // sent; a 200 reply after an empty file takes the "no upload data" branch.
                        uploaded=true;

                        // Remembers the working protocol for later uploads, which then skip the
                        // TLS retry step.
                        if (tlsProtocol.length()>0) preferredTlsProtocol=tlsProtocol;

                        if (core.uploadRetry>0 && core.pendingUploads.length()>0)
                        {
                            synchronized (core) {
                            // Removes the pair queued by a constructor, using the name from before
                            // cleaning, and then any remaining entries for the path or the cleaned
                            // name.
                            core.pendingUploads = core.pendingUploads.replace(originalName + "," + filePath + ",", "");
                            core.pendingUploads = core.pendingUploads.replace(filePath+",", "");
                            core.pendingUploads = core.pendingUploads.replace(fileName+",", "");

                            core.pendingUploads = core.pendingUploads.replace(filePath+",", "");
                            core.pendingUploads = core.pendingUploads.replace(fileName+",", "");
                            }

                            core.db.lastChange = SipCore.currentTime();
                        }

                        // Reports the URL after placeholder substitution together with the byte
                        // count.
                        core.sendNotification("VREC," + "-1" + "," + "3" + "," + "3" + "," + targetHttpUrl + "," + "uploaded " + SipCore.intToString(totalBytesRead) + " bytes," + "AUTO", false);
                        core.log(core.eventLogLevel, "EVENT, http upload finished successfully " + SipCore.intToString(totalBytesRead) + " bytes for http upload to: " + targetHttpUrl + " from file: " + filePath+ " (" + fileName + ")", false);

                        break;

                    } else {

                        core.sendNotification("VREC," + "-1" + "," + "4" + "," + "3" + "," + targetHttpUrl + "," + "no upload data" + "," + "AUTO", false);
                        core.log(core.eventLogLevel, "WARNING, http no data uploaded " + SipCore.intToString(totalBytesRead) + " bytes for http upload to: " + targetHttpUrl + " from file: " + filePath+ " (" + fileName + ")" + " to " + targetHttpUrl, false);

                        break;

                    }

                }


            }catch (final Throwable e)
            {

                // The notification carries the URL after substitution.
                core.sendNotification("VREC," + "-1" + "," + "4" + "," + "3" + "," + SipCore.escapeField(targetHttpUrl) + "," + SipCore.escapeField("upload error7"+" "+e.getMessage())+","+"AUTO", false);

                // Reached when opening failed on the last allowed attempt or when writing or
                // reading failed; uploaded stays false, so the cleanup below still runs.
                core.logError(2,"http upload error1 to " + targetHttpUrl + " (" + fileName+ " "+SipCore.intToString(stepno)+")",e);
            }

            try{

                // Closes the file, the body stream and the writer, then disconnects; each close is
                // guarded so one failure does not skip the others.
                if (originStream != null) try {originStream.close();} catch (final Throwable ee) {}
                if (outputStream != null) try {outputStream.close();} catch (final Throwable ee) {}
                if (writer != null) try {writer.close();} catch (final Throwable ee) {}
                if (httpConn instanceof HttpURLConnection) try {((HttpURLConnection) httpConn).disconnect();} catch (final Throwable ee) {}

            }
            catch (final Throwable e)
            {
                core.logWarning(5, "http upload close err " + fileName, e);
            }

        }catch(final Throwable e){

                // targetHttpUrl is out of scope here, so this notification reports the
                // unsubstituted targetUrl, which is empty for configured-URL uploads.
                core.sendNotification("VREC," + "-1" + "," + "4" + "," + "3" + "," + SipCore.escapeField(targetUrl) + "," + SipCore.escapeField("upload error x" + " " + e.getMessage()) + "," + "AUTO", false);

                core.logError(2,"http upload error4 " + fileName,e);

        }

        // Runs after both success and failure, since every earlier error is caught, and decides
        // whether the local file is deleted, queued or kept.
        try
        {
            // Deletes only config-URL uploads with cleanupMode 2, when the upload worked, retries
            // are disabled, or this was a retry and uploadRetry is below 2. Files with the
            // same base name and a wav, mp3, ogg or gsm extension are deleted too.
            if (useConfigUrl && cleanupMode==2 && (uploaded || (core.uploadRetry <= 0 || (isRetry && core.uploadRetry<2)))) {
                core.log(5, "EVENT, removing local file " + filePath, false);
                core.deleteFile(filePath);
                core.deleteFile(SipCore.changeExtension(filePath, "wav"));
                core.deleteFile(SipCore.changeExtension(filePath, "mp3"));
                core.deleteFile(SipCore.changeExtension(filePath, "ogg"));
                core.deleteFile(SipCore.changeExtension(filePath, "gsm"));
                core.lastRecordFile = "";

            }
            else if (!uploaded && core.uploadRetry>0 && !isRetry)
            {
                // A failed first upload is kept for the retry mechanism instead of being deleted.
                core.log(5, "EVENT, not removing local file h on fail and later retry: " + filePath, false);


                    // remember the file for a later retry unless it is already queued
                    synchronized (core) {
                    // Skips queueing when the path is already listed, for example because the
                    // constructor queued it; this avoids duplicate pairs.
                    if (!core.pendingUploads.contains(filePath + ","))
                    {
                        // Stores the cleaned, substituted name, which may differ from the name the
                        // constructor queued.
                        core.pendingUploads = core.pendingUploads + fileName + "," + filePath + ",";

                        core.db.lastChange = SipCore.currentTime();
                    }
                    }

            }else{
                // Reached for explicit-URL uploads, for cleanupMode other than 2, and for failed
                // retries that keep their file.
                core.log(5, "EVENT, not removing local file i on cfg keep ("+SipCore.intToString(cleanupMode)+" / "+SipCore.intToString(core.recordUploadCleanup)+") " + filePath, false);
            }


        }
        catch (final Throwable e)
        {
            core.logError(2,"http upload error5 " + fileName,e);
        }

        }catch (Throwable e) { SipCore.fatalError("FATALCATCH: hv564ddsdhhh"); }  //unexpected error

    }

}
