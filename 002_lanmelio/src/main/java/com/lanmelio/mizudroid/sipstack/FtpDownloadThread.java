/*
 * Downloads one file over a URL connection on its own thread, then reports the outcome to the
 * SipEngine passed in. run() fills in a missing file name, local path and URL from one another and
 * from engine defaults, and puts the file name into the URL. It then streams the data either into
 * a local file or into the engine's byte counter, depending on engine.ftpBuffering. The byte count
 * n decides which result is logged, whether engine.onFileReady is called, and whether an error is
 * shown. Each failure is caught and logged, so the thread never ends with an exception.
 */
package com.lanmelio.mizudroid.sipstack;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLConnection;

public final class FtpDownloadThread extends Thread {
    public SipEngine engine;
    public String url;
    public String fileName;
    public String localPath;
    public int mode;

    public FtpDownloadThread(SipEngine engine, String url, String fileName, String localPath, int mode) {
        this.engine = engine;
        this.url = url;
        this.fileName = fileName;
        this.localPath = localPath;
        this.mode = mode;
    }

    @Override
    public final void run() {
        try {
            // n totals the bytes received and is the only test of success below. Zero bytes counts
            // as failure even when no exception was thrown.
            int n = 0;

            final int BUFFER = 1024;
            FileOutputStream fos = null;
            BufferedInputStream in = null;

            // i records how far the download got, and every error log includes it so a failure can
            // be traced to its stage.
            int i = 1;
            try {
                engine.setActivity("FTPDownload");
                engine.setSubState("ftp8");
                i = 2;

                // An empty fileName becomes the part of url after the last pathSeparator. With "/"
                // as the separator, "host/dir/a.bin" gives "a.bin"; if there is no separator, the
                // whole url is used.
                if (fileName.length() < 1) {
                    fileName = (url.length() > 0 && url.lastIndexOf(engine.pathSeparator) >= 0) ? url.substring(url
                            .lastIndexOf(engine.pathSeparator) + 1) : url;
                }

                if (localPath.length() < 1) {
                    localPath = (fileName.length() > 0 && fileName.lastIndexOf(engine.pathSeparator) >= 0) ? fileName
                            .substring(fileName.lastIndexOf(engine.pathSeparator) + 1) : fileName;
                }

                if (url.length() < 1) {
                    url = engine.defaultUrl;
                }

                if (url.length() < 1 && engine.accountType >= 2) {
                    String part = engine.revealString("encrypted__3__FiIQWVgCExRoAw8MVFYA");
                    url = engine.revealString("encrypted__6__AS0RAkEeJwNFGg46WQA9Sw==") + part + "@" + engine.buildHostPart(engine.hostSeed, 27) + "/FILENAME";
                }

                int fnp = url.indexOf("FILENAME");
                if (fnp > 0) {
                    i = 5;
                    url = url.substring(0, fnp) + fileName + url.substring(fnp + 8);
                } else {
                    if (url.length() <= 0) url = fileName;
                    else url += "/" + fileName;
                }

                // ";type=i" asks for binary transfer in an FTP URL. It is added unless "type="
                // already appears after the first character.
                if (url.indexOf("type=") < 1)
                    url += ";type=i";

                engine.log(engine.logLevel, "EVENT, ftp download from: " + url + " to file: " + localPath, false);

                i = 7;
                try {
                    URL u = new URL(url);

                    i = 8;
                    URLConnection uc = (URLConnection) u.openConnection();
                    i = 9;
                    uc.setConnectTimeout(10000); // 10sec
                    uc.setReadTimeout(10000);
                    uc.setAllowUserInteraction(false);

                    i = 10;
                    in = new BufferedInputStream(uc.getInputStream());
                    i = 11;
                    // While buffering is on, no file is opened. Each chunk goes through
                    // SipEngine.countBytes, and the result is added to engine.ftpBufferedBytes.
                    if (engine.ftpBuffering == 0) fos = new FileOutputStream(localPath);
                    i = 12;
                    byte[] data = new byte[BUFFER];
                    int count;
                    // read returns -1 at end of stream, which ends the loop. A read of 0 bytes
                    // just continues.
                    while ((count = in.read(data)) >= 0) {
                        if (engine.ftpBuffering != 0) {
                            engine.ftpBufferedBytes += SipEngine.countBytes(data, count);
                        } else if (fos != null) fos.write(data, 0, count);
                        n += count;
                    }
                    i = 13;
                } catch (Throwable e) {
                    engine.logThrowable(2, "ftp dowload error A (" + Integer.toString(i) + ")", e);
                }

                // The streams are closed after the inner catch, so they are released even when the
                // transfer failed part way through.
                try {
                    if (fos != null) fos.close();

                    if (in != null) in.close();
                } catch (Throwable e) {
                    // errors while closing the streams are ignored
                }

                // Buffering is switched off after every download, so the next download writes to a
                // file unless the flag is set again.
                engine.ftpBuffering = 0;
                if (n > 0)
                    engine.log(engine.logLevel, "EVENT, ftp download finished successfully " + Integer.toString(n) + " bytes from " + url + " to file: " + localPath, false);
                else engine.log(2, "WARNING, ftp download failed from " + url + " to file: " + localPath, false);

                // Only mode 1 hands the finished file to the engine, and only when at least one
                // byte arrived.
                if (n > 0 && mode == 1) {
                    engine.onFileReady(localPath);
                }

            } catch (Throwable e) {
                engine.logThrowable(2, "ftp dowload error B (" + Integer.toString(i) + ")", e);
            }

            // This is a separate try block, so the reset and the error message still run when the
            // block above threw.
            try {
                engine.ftpBuffering = 0;
                if (n < 1) {
                    engine.showError("ERROR: download failed", localPath, false);
                }
            } catch (Throwable e) {
                engine.logThrowable(2, "ftp dowload error BB (" + Integer.toString(i) + ")", e);
            }
        } catch (Throwable e) {
            SipEngine.logFatal("FATALCATCH: hv99955aadsd");
        }

    }

}
