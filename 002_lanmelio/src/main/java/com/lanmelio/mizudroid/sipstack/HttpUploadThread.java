/*
 * Uploads one local file to an HTTP or HTTPS server as a multipart/form-data POST on its own
 * thread. It then reports the outcome to the SipEngine and either deletes the file or records it
 * for a later retry. run resolves the file path and the target URL, filling in placeholder tokens
 * from the engine's settings and the call fields. It then opens the connection in a short retry
 * loop that can switch the TLS protocol and sanitise the URL. The TLS choice lives in static
 * fields shared by every upload thread and is written to the process-wide https.protocols
 * property. All public fields must be set, by a constructor or directly, before start() is called.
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
     * If filePath is empty, run uses fileName as the path. If both are empty, run returns without
     * uploading. run later rewrites fileName to a bare name with its tokens replaced.
     */
    public String filePath="", fileName="";
    public SipEngine engine;
    /**
     * Only the value 2 lets run delete the local file after the upload, and only when
     * useConfigDefaults is true and the retry conditions at the end of run allow it.
     */
    public int keepMode = 3;
    /**
     * useConfigDefaults lets run fall back to the engine's upload URLs and allows deletion.
     * retryLater stops a failed upload from being appended to engine.pendingUploads and, when the
     * retry mode is below 2, lets the file be deleted after a failure.
     */
    public boolean useConfigDefaults = false, retryLater = false;
    /**
     * The template may contain tokens such as FILENAME or THEFILE, DATETIME, DATE_TIME, DATE,
     * TIME, SERVER, CALLID, USER, CALLER and CALLED. run replaces them with live values. The call
     * fields are replaced only when they are non-empty.
     */
    public String urlTemplate="", callId="", user="", caller="", called="";
    /**
     * Static, so all upload threads share them. lastGoodTlsProtocol is set only after a successful
     * upload. From then on it is preferred at start, and it also turns off the TLS switch on
     * retry.
     */
    public static String lastGoodTlsProtocol="", tlsProtocol="";


    @Override
    public final void run()
    {
        boolean upload_success = false;
        int dbgplace = 3;

        try
        {
            BufferedInputStream istream = null;
            PrintWriter writer = null;
            OutputStream ostream = null;
            // Registration happens before the empty-path check, so it runs even when no upload
            // follows.
            engine.registerThread("HTTPFileUpload");
            if (filePath.length() < 1)
            {
                filePath = fileName;
            }
            if (filePath.length() < 1)
            {
                return;
            }
            engine.markPlace("http9");

            // Priority order is: the protocol that last worked, then the engine's configured list,
            // then whatever tlsProtocol already holds from an earlier thread, and finally TLSv1.2.
            if(lastGoodTlsProtocol.length()>0)
            {
                tlsProtocol=lastGoodTlsProtocol;
            }
            else if(engine.httpsProtocols.length()>0)
            {
                tlsProtocol=engine.httpsProtocols;
            }
            else if (tlsProtocol.length() < 1)
            {
                tlsProtocol="TLSv1.2";
            }
            // A system property applies to the whole process, so it also affects other HTTPS
            // connections that read https.protocols.
            SipEngine.setSystemProperty("https.protocols", tlsProtocol);

            // The boundary is the current time in milliseconds in hex. tmps is sent as the text
            // value of the form field named param.
            String charset = "UTF-8", tmps="filename", boundary = Long.toHexString(System.currentTimeMillis()); // Just generate some unique value.
            String CRLF = "\r\n"; // Line separator required by multipart/form-data.
            int rc = 200;
            URLConnection connection = null;
            String url = "";

            try
            {
                url = urlTemplate;
                // The engine's URLs are consulted only when useConfigDefaults is set. The third
                // constructor clears it, so there the URL comes from urlTemplate alone.
                if (url.length() < 1 && useConfigDefaults)
                {
                    url = engine.uploadUrl;
                }


                if (url.length() < 1 && useConfigDefaults)
                {
                    url = engine.defaultUploadUrl;
                }

                // fileName is reduced through engine.fileNameOf, taken from the path when fileName
                // is empty. If that yields nothing, shortFileNameOf(filePath) is tried.
                if (fileName.length() < 1)
                {
                    fileName = engine.fileNameOf(filePath);
                }
                else
                {
                    fileName = engine.fileNameOf(fileName);
                }

                if (fileName.length() < 1)
                {
                    fileName = engine.shortFileNameOf(filePath);
                }

                dbgplace = 4;
                int ia = url.indexOf("FILENAME");
                int placeholderLen = 8;
                if (ia < 0)
                {
                    ia = url.indexOf("THEFILE");
                    placeholderLen = 7;
                }

                if (ia >= 0)
                {
                    dbgplace = 5;
                    url = url.substring(0, ia) + fileName + url.substring(ia + placeholderLen);
                }

                // DATETIME and DATE_TIME are replaced before DATE and TIME so the shorter tokens
                // do not split the longer ones. If DATE went first, "DATETIME" would become a date
                // followed by "TIME".
                if (url.indexOf("DATETIME") >= 0)
                {
                    url = engine.replaceText(url, "DATETIME", SipEngine.dateTimeString());
                }
                if (url.indexOf("DATE_TIME") >= 0)
                {
                    url = engine.replaceText(url, "DATE_TIME", SipEngine.dateTimeString());
                }
                if (url.indexOf("DATE") >= 0)
                {
                    url = engine.replaceText(url, "DATE", SipEngine.dateString());
                }
                if (url.indexOf("TIME") >= 0)
                {
                    url = engine.replaceText(url, "TIME", SipEngine.timeString());
                }
                if (url.indexOf("SERVER") >= 0)
                {
                    url = engine.replaceText(url, "SERVER", engine.formatServer(engine.getSetting(5343)));
                }
                if (url.indexOf("DATE") >= 0)
                {
                    url = engine.replaceText(url, "DATE", SipEngine.dateTimeString());
                }

                // A token stays in the URL as literal text when its call field is empty.
                if (callId.length() > 0 && url.indexOf("CALLID") >= 0)
                {
                    url = engine.replaceText(url, "CALLID", callId);
                }

                if (user.length() > 0 && url.indexOf("USER") >= 0)
                {
                    url = engine.replaceText(url, "USER", user);
                }
                if (caller.length() > 0 && url.indexOf("CALLER") >= 0)
                {
                    url = engine.replaceText(url, "CALLER", caller);
                }
                if (called.length() > 0 && url.indexOf("CALLED") >= 0)
                {
                    url = engine.replaceText(url, "CALLED", called);
                }

                // The counter advances on every upload attempt, whether or not the file name uses
                // COUNTER.
                SipEngine.uploadCounter++;
                // These replacements run after fileName was already inserted into the URL. They
                // change only the name used from here on: the X-filename header, the multipart
                // filename, the log text and the pending-upload entries.
                if (fileName.indexOf("COUNTER") >= 0)
                {
                    fileName = engine.replaceText(fileName, "COUNTER", SipEngine.intToString(SipEngine.uploadCounter));
                }
                if (fileName.indexOf("DATETIME") >= 0)
                {
                    fileName = engine.replaceText(fileName, "DATETIME", SipEngine.dateTimeString());
                }
                if (fileName.indexOf("DATE_TIME") >= 0)
                {
                    fileName = engine.replaceText(fileName, "DATE_TIME", SipEngine.dateTimeString());
                }
                if (fileName.indexOf("DATE") >= 0)
                {
                    fileName = engine.replaceText(fileName, "DATE", SipEngine.dateString());
                }
                if (fileName.indexOf("TIME") >= 0)
                {
                    fileName = engine.replaceText(fileName, "TIME", SipEngine.timeString());
                }
                if (fileName.indexOf("SERVER") >= 0)
                {
                    fileName = engine.replaceText(fileName, "SERVER", engine.formatServer(engine.getSetting(5343)));
                }
                if (fileName.indexOf("DATE") >= 0)
                {
                    fileName = engine.replaceText(fileName, "DATE", SipEngine.dateTimeString());
                }

                if (callId.length() > 0 && fileName.indexOf("CALLID") >= 0)
                {
                    fileName = engine.replaceText(fileName, "CALLID", callId);
                }

                if (user.length() > 0 && fileName.indexOf("USER") >= 0)
                {
                    fileName = engine.replaceText(fileName, "USER", user);
                }
                if (caller.length() > 0 && fileName.indexOf("CALLER") >= 0)
                {
                    fileName = engine.replaceText(fileName, "CALLER", caller);
                }
                if (called.length() > 0 && fileName.indexOf("CALLED") >= 0)
                {
                    fileName = engine.replaceText(fileName, "CALLED", called);
                }

                // Backslashes become forward slashes, and single and double quotes become
                // underscores, before the first connection attempt.
                if (url.contains("\\"))
                {
                    url = engine.replaceText(url, "\\", "/");
                }
                if (url.contains("'"))
                {
                    url = engine.replaceText(url, "'", "_");
                }
                if (url.contains("\""))
                {
                    url = engine.replaceText(url, "\"", "_");
                }

                engine.log(engine.uploadLogLevel, "EVENT, http upload to: " + url + " from file: " + filePath + " (" + fileName + ")");

                dbgplace = 6;

                // Only an exact lowercase or uppercase https prefix triggers the HTTPS setup call.
                if (url.indexOf("https") == 0 || url.indexOf("HTTPS") == 0)
                {
                    engine.prepareHttps();
                }

                // fallbackStage: 0 = other TLS version, 3 = cleaned up path
                int http_fallback = 0, tls_fallback = 0, fallbackStage = 0;

                int trycount = 0;

                // Attempt 0 uses the URL as built. On the first retry, if no protocol has worked
                // before and the property could be set, only the TLS protocol is switched and the
                // stage counter ends at 1. The next retry then reaches stage 3 and sanitises the
                // URL. When the TLS switch is not made, the first retry goes straight to stage 3.
                // After a stage-3 attempt fails, fallbackStage is 4 and the error is rethrown. So
                // there are at most three attempts, not the five the counter would allow.
                while(trycount <= 4)
                {
                    if(connection!=null) {
                        connection = null;
                    }

                    ostream=null;
                    dbgplace = 64000;

                    try
                    {
                        if(trycount>0) {
                            if(fallbackStage==0) {
                                boolean tlsChanged = false;
                                if(lastGoodTlsProtocol.length()<1) {
                                    dbgplace = 64001;
                                    String oldTlsProtocol = tlsProtocol;
                                    // The switch toggles between two values. An empty, TLS,
                                    // TLSv1.1 or TLSv1.0 value becomes TLSv1.2, and anything else,
                                    // including TLSv1.2, becomes TLS.
                                    if (tlsProtocol.length()<1 || tlsProtocol.equalsIgnoreCase("TLS") || tlsProtocol.equalsIgnoreCase("TLSv1.1") ||
                                            tlsProtocol.equalsIgnoreCase("TLSv1.0")) {
                                        tlsProtocol="TLSv1.2";
                                    }
                                    else
                                        tlsProtocol="TLS";
                                    if(SipEngine.setSystemProperty("https.protocols", tlsProtocol)) {
                                        engine.log(5, "EVENT, retry with TLS version: " + tlsProtocol + " (old was: " + oldTlsProtocol + ")");
                                        tls_fallback = 1;
                                        tlsChanged = true;
                                    }
                                }
                                // When the property was not changed, this retry moves on toward
                                // the URL-sanitising stage instead of repeating the same request.
                                if(!tlsChanged) {
                                    fallbackStage++;
                                }
                            }
                            if(fallbackStage==1) {
                                fallbackStage++;
                            }
                            if(fallbackStage==2) {
                                dbgplace = 64002;
                                fallbackStage++;
                            }
                            // The URL is changed only if it contains one of the listed characters
                            // or ends in a known audio extension. Otherwise the stage-3 attempt
                            // reuses the same URL.
                            if(fallbackStage==3) {
                                dbgplace = 64004;
                                if(url.contains("?") || url.contains("|") || url.contains("{") || url.contains("}") ||
                                        url.contains("<") || url.contains(">") || url.contains("^") ||url.contains("'") ||url.contains("\"")
                                        ||url.contains("\\") ||url.contains("[") ||url.contains("]")
                                        || url.endsWith(".wav") || url.endsWith(".mp3") || url.endsWith(".gsm") || url.endsWith(".ogg")) {
                                    dbgplace = 64005;
                                    if (http_fallback != 0) {
                                        url = "https" + url.substring(4);
                                    }
                                    // After a TLS switch, stage 3 toggles the protocol again. For
                                    // example, TLSv1.2 becomes TLS on the first retry and TLSv1.2
                                    // again here.
                                    if (tls_fallback != 0) {
                                        if(tlsProtocol.length()<1) {
                                            tlsProtocol="TLSv1.2";
                                        }
                                        else if(tlsProtocol.equalsIgnoreCase("TLS") || tlsProtocol.equalsIgnoreCase("TLSv1.1") ||
                                                tlsProtocol.equalsIgnoreCase("TLSv1.0")) {
                                            tlsProtocol="TLSv1.2";
                                        }
                                        else {
                                            tlsProtocol="TLS";
                                        }
                                        SipEngine.setSystemProperty("https.protocols", tlsProtocol);
                                    }
                                    if(url.contains("?")){
                                        url = engine.cutAt(url, "?", true);
                                    }

                                    if (url.contains("\\"))
                                    {
                                        url = engine.replaceChars(url, "\\", "/", true);
                                    }

                                    if (url.contains("["))
                                    {
                                        url = engine.replaceChars(url, "[", "_", true);
                                    }
                                    if (url.contains("]"))
                                    {
                                        url = engine.replaceChars(url, "]", "_", true);
                                    }

                                    if (url.contains("|"))
                                    {
                                        url = engine.replaceChars(url, "|", "_", true);
                                    }
                                    if (url.contains("{"))
                                    {
                                        url = engine.replaceChars(url, "{", "_", true);
                                    }
                                    if (url.contains("}"))
                                    {
                                        url = engine.replaceChars(url, "}", "_", true);
                                    }
                                    if (url.contains("<"))
                                    {
                                        url = engine.replaceChars(url, "<", "_", true);
                                    }
                                    if (url.contains(">"))
                                    {
                                        url = engine.replaceChars(url, ">", "_", true);
                                    }
                                    if (url.contains("'"))
                                    {
                                        url = engine.replaceChars(url, "'", "_", true);
                                    }
                                    if (url.contains("\""))
                                    {
                                        url = engine.replaceChars(url, "\"", "_", true);
                                    }
                                    if (url.contains("^"))
                                    {
                                        url = engine.replaceChars(url, "^", "_", true);
                                    }

                                    if(url.endsWith(".wav") || url.endsWith(".mp3") || url.endsWith(".gsm") || url.endsWith(".ogg")) {
                                        int fi = url.lastIndexOf("/");
                                        if(fi > 9) {
                                            url = url.substring(0, fi);
                                        }
                                    }

                                    engine.log(5, "EVENT, retry with changed http path: " + url);
                                }
                            }
                            // This advances past the stage just handled, so the next retry starts
                            // at the following stage.
                            fallbackStage++;
                        }

                        dbgplace = 65000;
                        // openConnection does not contact the server. getOutputStream below is
                        // what connects, so a connection failure lands in the catch and starts the
                        // next attempt.
                        URL urltmp = new URL(url);
                        connection = urltmp.openConnection();

                        dbgplace = 65001;
                        connection.setDoOutput(true);

                        dbgplace = 65002;
                        // The connect timeout is 10 seconds and the read timeout is 20 seconds.
                        connection.setConnectTimeout(10000);
                        connection.setAllowUserInteraction(false);
                        connection.setReadTimeout(20000);
                        // The upload metadata is sent twice: in these X- headers and, for the file
                        // name, in the multipart body.
                        connection.setRequestProperty("X-type", "fileupload");
                        connection.setRequestProperty("X-filename", fileName);
                        connection.setRequestProperty("X-user", user);
                        connection.setRequestProperty("X-caller", caller);
                        connection.setRequestProperty("X-called", called);
                        connection.setRequestProperty("X-callid", callId);
                        connection.setRequestProperty("X-server", engine.formatServer(engine.getSetting(5343)));
                        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

                        dbgplace = 65003;
                        // Modes 3 and 4 request 1 MiB chunks, mode 3 only from 5 MiB up. This must
                        // happen before the connect. Any exception here is only logged.
                        try
                        {
                            if (engine.httpUploadMode == 3 || engine.httpUploadMode == 4)
                            {
                                boolean docchunked = true;
                                long an = -2;

                                if(engine.httpUploadMode == 3) {
                                    an = engine.fileSize(filePath);
                                    if (an < 5242880)
                                    {
                                        docchunked = false;
                                    }
                                }

                                if (docchunked)
                                {
                                    engine.log(5, "EVENT, http set chuned streaming " + SipEngine.longToString(an));
                                    ((HttpURLConnection) connection).setChunkedStreamingMode(1048576);
                                }
                                else
                                {
                                    engine.log(5, "EVENT, http (warn) not set chuned streaming " + SipEngine.longToString(an));
                                }
                            }
                        }
                        catch (Throwable eee)
                        {
                            engine.logException(5, "http apply httpuploadmode", eee);
                        }
                        // Leaving the loop here means a stream was obtained. Every later write
                        // goes to this ostream.
                        ostream = connection.getOutputStream();
                        break;
                    }
                    catch (Throwable e)
                    {
                        // dbgplace in the log shows which step of the attempt failed.
                        engine.logException(5, "upload error cannot open url oop: " + SipEngine.intToString(dbgplace) + " at trycount: " + SipEngine.intToString(trycount) + " url: " + url + " short: " + this.fileName, e);

                        // Rethrowing hands the error to the outer catch, which sends the failure
                        // notification. It also happens at once if the engine is quitting or
                        // stopping.
                        if (trycount >= 4 || fallbackStage >= 4 || SipEngine.quitting || engine.stopping)
                        {
                            throw e;
                        }

                        trycount++;
                    }
                }

                dbgplace = 6003;
                // PrintWriter auto-flush only acts on println, printf and format, not append. That
                // is why each block of headers ends with an explicit flush().
                writer = new PrintWriter(new OutputStreamWriter(ostream, charset), true);
                dbgplace = 6004;

                // Send normal param.
                writer.append("--" + boundary).append(CRLF);
                writer.append("Content-Disposition: form-data; name=\"param\"").append(CRLF);
                writer.append("Content-Type: text/plain; charset=" + charset).append(CRLF);
                writer.append(CRLF).append(tmps).append(CRLF).flush();

                // Send binary file.
                dbgplace = 6005;
                File binaryFile = new File(filePath);
                dbgplace = 6006;
                // The header block must be flushed before the file bytes, because those bytes are
                // written straight to ostream, bypassing the writer. Without the flush, buffered
                // header text would land after the file data.
                writer.append("--" + boundary).append(CRLF);
                writer.append("Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"").append(CRLF);
                String contentType = "";
                // Audio types are picked when the extension appears anywhere after the first
                // character. Otherwise the JDK guess is used. It can return null, and then no
                // Content-Type line is written.
                if (fileName.indexOf(".wav") > 0)
                {
                    contentType = "audio/x-wav";
                }
                else if (fileName.indexOf(".mp3") > 0)
                {
                    contentType = "audio/mpeg";
                }
                else if (fileName.indexOf(".gsm") > 0)
                {
                    contentType = "audio/x-gsm";
                }
                else if (fileName.indexOf(".ogg") > 0)
                {
                    contentType = "audio/ogg";
                }

                if (contentType.length() < 1)
                {
                    try
                    {
                        contentType = URLConnection.guessContentTypeFromName(binaryFile.getName());
                    }
                    catch (Throwable e)
                    {
                    }
                }
                if (contentType != null && contentType.length() >= 1)
                {
                    writer.append("Content-Type: " + contentType).append(CRLF);
                }

                writer.append("Content-Transfer-Encoding: binary").append(CRLF);
                writer.append(CRLF).flush();

                dbgplace = 6007;

                try
                {
                    // Modes 1 and 2 request a fixed length: mode 2 for any size, mode 1 only above
                    // 5 MiB. The size must be positive and below 2147483646 so the int cast cannot
                    // overflow. Any exception is only logged.
                    if (engine.httpUploadMode != 0 && engine.httpUploadMode < 3)
                    {
                        long an = engine.fileSize(filePath);
                        if (an > 0 && an < 2147483646)
                        {
                            if (engine.httpUploadMode == 2 || an > 5242880)
                            {
                                engine.log(5, "EVENT, http set precalculated content length " + SipEngine.longToString(an));
                                ((HttpURLConnection) connection).setFixedLengthStreamingMode((int) an);
                            }
                        }
                        else
                        {
                            engine.log(5, "EVENT, http (warn) content length was not preset " + SipEngine.longToString(an));
                        }
                    }
                }
                catch (Throwable eee)
                {
                    engine.logException(5, "http apply httpuploadmode", eee);
                }

                engine.waitForFile(filePath, 40000L);
                istream = new BufferedInputStream(new FileInputStream(filePath));
                int read = 0, totalread = 0;
                dbgplace = 11;
                // The file is copied in 2048-byte blocks. totalread counts only file bytes, so an
                // empty file is reported as "no upload data" even if the server answers 2xx.
                byte[] buffer = new byte[2048];
                while ((read = istream.read(buffer)) != -1)
                {
                    ostream.write(buffer, 0, read);
                    totalread+=read;
                }
                dbgplace = 6009;
                try
                {
                    ostream.flush();
                }catch(Throwable ee)
                {
                    engine.logException(5, "http upload flush a", ee);
                }
                // The CRLF ends the file part. The closing boundary, with its trailing "--", ends
                // the multipart body.
                writer.append(CRLF).flush();

                // End of multipart/form-data.
                writer.append("--" + boundary + "--").append(CRLF).flush();
                dbgplace = 6010;
                try
                {
                    writer.flush();
                }catch(Throwable ee)
                {
                    engine.logException(5, "http upload flush b", ee);
                }
                try {
                    ostream.flush();
                }catch(Throwable ee)
                {
                    engine.logException(5, "http upload flush c", ee);
                }

                try
                {
                    // If the response code cannot be read, rc becomes -1 and the upload is treated
                    // as failed.
                    rc = ((HttpURLConnection) connection).getResponseCode();
                    engine.log(5, "EVENT, http response: " + SipEngine.intToString(rc) );
                }catch(Throwable edd) {
                    rc = -1;
                    engine.logException(4, "http upload cannot obtain response code", edd);
                }
                dbgplace = 6011;

                // Negative codes and codes from 400 up to 699 count as failures. Any other code
                // with at least one byte sent counts as success.
                if (rc < 0 || (rc >= 400 && rc < 700))
                {
                    engine.sendNotification("VREC,-1,4,3," + url + ",server response code " + SipEngine.intToString(rc) + ",AUTO", 230);
                    engine.log(engine.uploadLogLevel, "WARNING, http upload server response code is " + SipEngine.intToString(rc) + " with data uploaded " + SipEngine.intToString(totalread) + " bytes for http upload to: " + url + " from file: " + filePath + " (" + fileName + ")");
                }
                else if (totalread > 0) {
                    upload_success = true;
                    // Remembering the working protocol makes later threads start with it and skip
                    // the TLS switch on retry.
                    if(tlsProtocol.length()>0) {
                        lastGoodTlsProtocol = tlsProtocol;
                    }

                    if (engine.uploadRetryMode > 0)  //clear scheduled upload
                    {
                        if (engine.pendingUploads.length() > 0)
                        {
                            // The file is taken off the comma-separated retry list by both its
                            // path and its name. engine.settings.lastModified is then updated so
                            // the changed list is marked as modified.
                            engine.pendingUploads = engine.pendingUploads.replace(filePath + ",", "");
                            engine.pendingUploads = engine.pendingUploads.replace(fileName + ",", "");
                            engine.pendingUploads = engine.pendingUploads.replace(filePath + ",", "");
                            engine.pendingUploads = engine.pendingUploads.replace(fileName + ",", "");
                            engine.settings.lastModified = SipEngine.now();
                        }
                    }

                    engine.sendNotification("VREC,-1,3,3," + url + ",uploaded " + SipEngine.intToString(totalread) + " bytes,AUTO", 231);
                    engine.log(engine.uploadLogLevel, "EVENT, http upload finished successfully " + SipEngine.intToString(totalread) + " bytes for http upload to: " + url + " from file: " + filePath + " (" + fileName + ")");
                }
                else
                {
                    engine.sendNotification("VREC,-1,4,3," + url + ",no upload data,AUTO", 232);
                    engine.log(engine.uploadLogLevel, "WARNING, http no data uploaded " + SipEngine.intToString(totalread) + " bytes for http upload to: " + url + " from file: " + filePath + " (" + fileName + ") to " + url);
                }

            }
            catch (Throwable e)
            {
                // The notification uses the escaped urlTemplate, not the resolved URL.
                engine.sendNotification("VREC,-1,4,3," + engine.escapeField(urlTemplate) + "," + engine.escapeField("upload error7 "+e.getMessage()) + ",AUTO", 233);
                engine.logError(2, "http upload error1 to " + url + " (" + fileName + " " + SipEngine.intToString(dbgplace) + ")", e);
            }

            try
            {
                // Each stream is closed in its own try, so one failed close does not stop the
                // others.
                if (istream != null) {
                    istream.close();
                }
            }catch(Throwable e) {  }
            try
            {
                if (ostream != null) {
                    ostream.close();
                }
            }catch(Throwable e) {  }
            try
            {
                if (writer != null) {
                    writer.close();
                }
            }catch(Throwable e) {  }
        }
        catch (Throwable e)
        {
            try
            {
                // If even reporting the error throws, only a fatal log line is written and run
                // returns, skipping the keep-or-delete step.
                engine.sendNotification("VREC,-1,4,3," + engine.escapeField(urlTemplate) + "," + engine.escapeField("upload error x "+e.getMessage()) + ",AUTO", 235);
                engine.logError(2, "http upload error4 " + fileName, e);
            }
            catch (Throwable ex)
            {
                SipEngine.logFatal("FATALCATCH: hv564ddsdhhh");
                return;
            }
        }

        try
        {
            // The file is deleted when keepMode is 2 and useConfigDefaults is set, and one of
            // three things holds: the upload succeeded, retries are off, or retryLater is set with
            // retry mode 1. Siblings with the wav, mp3, ogg and gsm extensions are removed too.
            if (useConfigDefaults && keepMode == 2 && (upload_success || engine.uploadRetryMode < 1 || (retryLater && engine.uploadRetryMode < 2)))
            {
                engine.log(5, "EVENT, removing local file " + filePath);
                engine.deleteFile(filePath);
                engine.deleteFile(engine.changeExtension(filePath, "wav"));
                engine.deleteFile(engine.changeExtension(filePath, "mp3"));
                engine.deleteFile(engine.changeExtension(filePath, "ogg"));
                engine.deleteFile(engine.changeExtension(filePath, "gsm"));
                engine.lastRecordFile = "";
            }
            else
            {
                // A failed upload is queued as "name,path," only if that exact pair is not already
                // listed. Because fileName may have been rewritten above, the pair may differ from
                // one a constructor added.
                if (!upload_success && engine.uploadRetryMode > 0 && !retryLater)
                {
                    engine.log(5, "EVENT, not removing local file h on fail and later retry: " + filePath);
                    if (!engine.pendingUploads.contains(fileName + "," + filePath + ","))
                    {
                        engine.pendingUploads = engine.pendingUploads + fileName + "," + filePath + ",";
                        engine.settings.lastModified = SipEngine.now();
                    }
                }
                else
                {
                    engine.log(5, "EVENT, not removing local file i on cfg keep (" + SipEngine.intToString(keepMode) + " / " + SipEngine.intToString(engine.recordKeepMode) + ") " + filePath);
                }
            }

        }
        catch (Throwable e)
        {
            try
            {
                engine.logError(2, "http upload error5 " + fileName, e);
            }
            catch (Throwable ex)
            {
                SipEngine.logFatal("FATALCATCH: hv564ddsdhhh");
            }
        }

    }

    public HttpUploadThread(String filePath, String fileName, SipEngine engineEt, int keepMode)
    {
        try
        {
            engine = engineEt;
            setName("HTTPUp");
            // retryLater is set before the check below, so this constructor never adds the file to
            // pendingUploads.
            useConfigDefaults = true;

            retryLater = true;
            this.filePath = filePath;
            this.fileName = fileName;
            this.keepMode = keepMode;

            engine.lastUploadTime = SipEngine.now();
            if (engine.uploadRetryMode > 0 && !retryLater)
            {
                engine.pendingUploads = engine.pendingUploads + fileName + "," + filePath + ",";
                engine.settings.lastModified = SipEngine.now();
            }
        }
        catch (Throwable e)
        {
            engine.logError(2, "HTTPFileUpload ctor", e);
        }
    }

    public HttpUploadThread(String filePath, String fileName, SipEngine engine, int keepMode, String callId, String user, String caller, String called)
    {
        try
        {
            this.engine = engine;
            setName("HTTPU4p");
            // retryLater stays false here, so with retries enabled the name and path are queued up
            // front. They are removed again only after a successful upload.
            useConfigDefaults = true;

            this.filePath = filePath;
            this.fileName = fileName;
            this.keepMode = keepMode;
            this.callId = callId;
            this.user = user;
            this.caller = caller;
            this.called = called;

            this.engine.lastUploadTime = SipEngine.now();
            if (this.engine.uploadRetryMode > 0 && !retryLater)
            {
                this.engine.pendingUploads = this.engine.pendingUploads + fileName + "," + filePath + ",";
                this.engine.settings.lastModified = SipEngine.now();
            }
        }
        catch (Throwable e)
        {
            this.engine.logError(2, "HTTPFileUpload ctor", e);
        }
    }

    public HttpUploadThread(String filePath, String fileName, SipEngine engineEt)
    {
        try
        {
            engine = engineEt;
            setName("HTTPUp2");
            // With useConfigDefaults false, run takes the URL only from urlTemplate, which is
            // empty until a caller sets it. An empty URL makes each attempt fail, and the file is
            // never deleted.
            useConfigDefaults = false;
            urlTemplate = "";

            this.filePath = filePath;
            this.fileName = fileName;

            engine.lastUploadTime = SipEngine.now();
            if (engine.uploadRetryMode > 0 && !retryLater)
            {
                engine.pendingUploads = engine.pendingUploads + fileName + "," + filePath + ",";
                engine.settings.lastModified = SipEngine.now();
            }
        }
        catch (Throwable e)
        {
            engine.logError(2, "HTTPUpload ctor2", e);
        }
    }

}
