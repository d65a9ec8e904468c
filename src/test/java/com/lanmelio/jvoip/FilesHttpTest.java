/*
 * Tests SipStack's files in the work folder, its remote uploads and downloads over HTTP and FTP,
 * its HTTP client calls and its push settings. Before each test a local HttpServer is bound to a
 * free loopback port and is stopped after the test. It records every request in received as
 * "METHOD uri body" and answers "answer " plus the request path. Uploads and async requests finish
 * on other threads, so the tests poll received or wait for stack events instead of checking right
 * after the call.
 */
package com.lanmelio.jvoip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Files in the work folder, HTTP requests to a local server, and the push settings, through SipStack. */
@RunWith(RobolectricTestRunner.class)
public class FilesHttpTest extends StackTestBase {
    /**
     * A new server is made before each test, so requests from one test never show up in another
     * test's received list.
     */
    private HttpServer http;
    private String base;
    /** "METHOD path body" of each request the server received. */
    private final List<String> received = new CopyOnWriteArrayList<String>();

    /**
     * Port 0 lets the system pick a free port, which getAddress reports once the server is bound;
     * base is built from that port.
     */
    @Before
    public void server() throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The request is recorded before the answer is sent, so a test that sees the answer can
        // also find the request in received.
        http.createContext("/", ex -> {
            received.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + read(ex.getRequestBody()));
            // The path leaves out the query, so "/get?a=1" is answered with "answer /get".
            byte[] out = ("answer " + ex.getRequestURI().getPath()).getBytes("UTF-8");
            // Only "/missing" fails; the tests rely on HTTPGet returning "" and HTTPPost returning
            // false for it.
            int code = ex.getRequestURI().getPath().equals("/missing") ? 404 : 200;
            ex.sendResponseHeaders(code, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // A delay of 0 stops at once, without waiting for open exchanges.
        http.stop(0);
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // The loop ends when read returns -1 at the end of the body; an empty body gives "".
        for (int n; (n = in.read(buf)) > 0;) b.write(buf, 0, n);
        return b.toString("UTF-8");
    }

    @Test
    public void filesAreSavedAndLoadedInTheWorkFolder() throws Exception {
        start("1001");
        assertTrue(sip.SaveFile("notes.txt", "first line"));
        assertEquals("first line", sip.LoadFile("notes.txt"));
        assertTrue(sip.SaveFile("notes.txt", "second"));
        assertEquals("second", sip.LoadFile("notes.txt"));
        assertTrue(sip.SaveFileRaw("raw.dat", "a,b;c"));
        assertEquals("a,b;c", sip.LoadFile("raw.dat"));
        assertTrue(new File(sip.GetWorkdir(), "raw.dat").isFile());
        // An empty name falls back to a default file, and LoadFile("") reads that same file back.
        assertTrue(sip.SaveFile("", "default name"));
        assertEquals("default name", sip.LoadFile(""));
        // A file that does not exist loads as "", not as an error.
        assertEquals("", sip.LoadFile("nosuchfile.txt"));
    }

    @Test
    public void remoteFilesGoToTheHttpAddress() throws Exception {
        start("1001", "http_addr", base + "/store/");
        assertTrue(sip.SaveFileRemote("shared.txt", "remote copy"));
        // The local copy of a remote save is kept under the name with a "remote_" prefix.
        assertEquals("remote copy", sip.LoadFile("remote_shared.txt"));
        long end = System.currentTimeMillis() + 10000;
        while (received.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(50);
        String upload = received.isEmpty() ? "" : received.get(0);
        // The upload is a POST to the http_addr folder itself, with the file name given as
        // filename="..." in the body.
        assertTrue(upload, upload.startsWith("POST /store/ ") && upload.contains("filename=\"shared.txt\"") && upload.contains("remote copy"));
        // The synchronous load asks for folder plus name, so the server sees the path
        // "/store/shared.txt".
        assertEquals("answer /store/shared.txt", sip.LoadFileRemoteSync("shared.txt"));
        assertEquals("", sip.LoadFileRemoteSync(""));
    }

    @Test
    public void remoteFilesGoOverFtpAndFailedUploadsAreRetried() throws Exception {
        File served = java.nio.file.Files.createTempDirectory("ftp").toFile();
        // A ServerSocket is bound and closed only to find a free port, so the FTP address points
        // at a port where nothing listens until Peers.ftp starts.
        int port;
        try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
            port = free.getLocalPort();
        }
        start("1001", "ftp_addr", "ftp://127.0.0.1:" + port + "/", "uploadretry", "1");
        assertFalse(sip.RecFiles_Upload()); // nothing queued yet
        assertTrue(sip.SaveFileRemote("first.txt", "sent later"));
        // With "uploadretry" at 1, a failed upload stays queued instead of being dropped.
        String events = waitFor("upload failed", 15000); // no FTP server yet: queued
        assertTrue(events, events.contains("upload failed"));

        Peers.ftp(served, port);
        assertTrue(sip.RecFiles_Upload());
        events = waitFor("uploaded", 15000);
        // "sent later" is 10 bytes in UTF-8, which matches the reported size.
        assertTrue(events, events.contains("uploaded 10 bytes"));
        assertEquals("sent later", new String(java.nio.file.Files.readAllBytes(new File(served, "first.txt").toPath()), "UTF-8"));
        assertFalse(sip.RecFiles_Upload()); // the queue is empty again

        java.nio.file.Files.write(new File(served, "from-server.txt").toPath(), "server text".getBytes("UTF-8"));
        // LoadFileRemote returns true even for a missing file; success or failure arrives only as
        // an event.
        assertTrue(sip.LoadFileRemote("from-server.txt"));
        events = waitFor("download finished", 15000);
        assertTrue(events, events.contains("download finished"));
        assertEquals("server text", sip.LoadFile("from-server.txt"));
        assertTrue(sip.LoadFileRemote("missing.txt"));
        events = waitFor("download failed", 15000);
        assertTrue(events, events.contains("download failed"));
    }

    @Test
    public void httpRequestsReachTheServer() throws Exception {
        start("1001");
        assertEquals("answer /get", sip.HTTPGet(base + "/get?a=1"));
        assertEquals("", sip.HTTPGet(base + "/missing"));
        // Nothing listens on port 1, so the refused connection gives "" just as a 404 does.
        assertEquals("", sip.HTTPGet("http://127.0.0.1:1/closed"));
        assertTrue(sip.HTTPPost(base + "/post", "x=1&y=2"));
        assertFalse(sip.HTTPPost(base + "/missing", "x=1"));
        assertEquals("answer /req", sip.HTTPReq(base + "/req", "body text"));
        assertTrue(sip.HTTPReqAsync(base + "/async", "async body"));
        // The async answer arrives as an event that carries the REQUEST url and then ANSWER,RESULT
        // with the body.
        String events = waitFor("REQUEST:" + base + "/async", 5000);
        assertTrue(events, events.contains("ANSWER,RESULT:answer /async"));
        // A GET has no body, so its recorded entry ends with a space.
        assertTrue(received.toString(), received.contains("GET /get?a=1 "));
        assertTrue(received.toString(), received.contains("POST /post x=1&y=2"));
        assertTrue(received.toString(), received.contains("POST /req body text"));
        assertTrue(received.toString(), received.contains("POST /async async body"));
    }

    @Test
    public void pushSettingsAreStoredAndReported() throws Exception {
        start("1001");
        assertEquals(0, sip.GetPushNotifications());
        // The call returns true even though both values are dropped as too short.
        assertTrue(sip.SetPushNotifications(1, "tok", "ab", "")); // too short: both dropped
        assertEquals("", sip.GetParameter("fcmclientid"));
        assertTrue(sip.SetPushNotifications(1, "token-1234567", "com.example.app;", "https://push.example/gw"));
        assertEquals("token-1234567", sip.GetParameter("fcmclientid"));
        // The trailing semicolon is stripped from the package name before it is stored.
        assertEquals("com.example.app", sip.GetParameter("packagename"));
        assertEquals("https://push.example/gw", sip.GetParameter("fcmgateway"));
        assertEquals(3, sip.GetPushNotificationsEx(true)); // state 1 with a gateway becomes 3
        assertEquals(1, sip.GetPushNotifications());
        // State 0 with empty values turns push off, and the Ex form then reports 0 as well.
        assertTrue(sip.SetPushNotifications(0, "", "", ""));
        assertEquals(0, sip.GetPushNotifications());
        assertEquals(0, sip.GetPushNotificationsEx(false));
    }
}
