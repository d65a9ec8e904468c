package com.lanmelio.mizudroid.sipstack;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Thread that uploads one local file to an FTP server through an ftp:// URLConnection (binary,
 * ";type=i"). The target is the given URL, else core.ftpTarget, else core.ftpAddr; a FILENAME in it
 * is replaced by the remote name, otherwise the name is appended. The result is reported as a
 * VREC notification. A failed upload is queued in core.pendingUploads ("name,path," pairs) for
 * retryRemainingUploads when core.uploadRetry is on.
 */
public final class FtpUploader extends Thread {

    SipCore core = null;
    String url = "";
    String filePath = "";
    String fileName = "";
    Object settings = null;
    boolean useConfigUrl = true;
    boolean deleteAfter = false;

    /**
     * settings: core.ftpSettings; when it is a non-empty text it is the target URL.
     * deleteAfter removes the local file after a successful upload.
     */
    public FtpUploader(String filePath, String fileName, SipCore core, Object settings, boolean useConfigUrl, boolean deleteAfter) {
        this.core = core;
        this.filePath = filePath;
        this.fileName = fileName;
        this.settings = settings;
        this.useConfigUrl = useConfigUrl;
        this.deleteAfter = deleteAfter;
        setName("FTPUp");
    }

    /**
     * An explicit url (or "" for the configured one), the local file and the remote name.
     */
    public FtpUploader(String url, String filePath, String fileName, SipCore core) {
        this.core = core;
        this.url = url == null ? "" : url;
        this.filePath = filePath;
        this.fileName = fileName;
        this.useConfigUrl = this.url.length() <= 0;
        setName("FTPUp2");
    }

    @Override
    public final void run() {
        int ri = 0;
        long sent = 0;
        String target = "";
        try {
            core.registerThread("FTPUpload");
            ri = 1;
            if (fileName == null || fileName.length() <= 0) fileName = SipCore.getFileName(filePath);
            target = url;
            if (target.length() <= 0 && useConfigUrl) {
                if (settings instanceof String && ((String) settings).trim().length() > 0) target = ((String) settings).trim();
                else if (core.ftpTarget.length() > 0) target = core.ftpTarget;
                else target = core.ftpAddr;
            }
            if (target.length() <= 0) {
                core.log(2, "WARNING, ftp upload has no target for " + filePath, false);
                queueRetry();
                return;
            }
            if (!target.toLowerCase().startsWith("ftp://")) target = "ftp://" + target;
            int p = target.indexOf("FILENAME");
            if (p > 0) target = target.substring(0, p) + fileName + target.substring(p + 8);
            else target = target + (target.endsWith("/") ? "" : "/") + fileName;
            if (target.indexOf("type=") <= 0) target += ";type=i";
            core.log(core.eventLogLevel, "EVENT, ftp upload from: " + filePath + " to: " + target, false);

            ri = 2;
            BufferedInputStream in = null;
            OutputStream out = null;
            try {
                URLConnection conn = new URL(target).openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setAllowUserInteraction(false);
                conn.setDoOutput(true);
                ri = 3;
                in = new BufferedInputStream(new FileInputStream(filePath));
                out = conn.getOutputStream();
                ri = 4;
                byte[] b = new byte[4096];
                int r;
                while ((r = in.read(b)) >= 0) {
                    out.write(b, 0, r);
                    sent += r;
                }
                out.flush();
                ri = 5;
            } catch (Throwable t) {
                sent = -1;
                core.logError(2, "ftp upload error A (" + SipCore.intToString(ri) + ")", t);
            }
            try { if (out != null) out.close(); } catch (Throwable t) { sent = -1; core.logError(2, "ftp upload close", t); }
            try { if (in != null) in.close(); } catch (Throwable t) { }

            if (sent >= 0) {
                core.log(core.eventLogLevel, "EVENT, ftp upload finished successfully " + SipCore.intToString((int) sent) + " bytes to " + target + " from file: " + filePath, false);
                core.sendNotification("VREC," + "-1" + "," + "3" + "," + "3" + "," + SipCore.escapeField(target) + "," + "uploaded " + SipCore.intToString((int) sent) + " bytes," + "AUTO", false);
                synchronized (core) {
                    if (core.pendingUploads.length() > 0 && core.pendingUploads.indexOf(fileName + "," + filePath + ",") >= 0)
                        core.pendingUploads = core.pendingUploads.replace(fileName + "," + filePath + ",", "");
                }
                if (deleteAfter) core.deleteFile(filePath);
            } else {
                core.log(2, "WARNING, ftp upload failed to " + target + " from file: " + filePath, false);
                core.sendNotification("VREC," + "-1" + "," + "4" + "," + "3" + "," + SipCore.escapeField(target) + "," + "upload failed" + "," + "AUTO", false);
                queueRetry();
            }
        } catch (Throwable t) {
            core.logError(2, "ftp upload error B (" + SipCore.intToString(ri) + ")", t);
        }
    }

    private void queueRetry() {
        synchronized (core) {
            if (core.uploadRetry > 0 && core.pendingUploads.indexOf(fileName + "," + filePath + ",") < 0)
                core.pendingUploads = core.pendingUploads + fileName + "," + filePath + ",";
        }
    }
}
