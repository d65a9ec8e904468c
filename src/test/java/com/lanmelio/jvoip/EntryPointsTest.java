package com.lanmelio.jvoip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.WindowManager;
import com.lanmelio.mizudroid.sipstack.InCallActivity;
import com.lanmelio.mizudroid.sipstack.PermissionCallback;
import com.lanmelio.mizudroid.sipstack.PermissionRequester;
import com.lanmelio.mizudroid.sipstack.PermissionsActivity;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** Entry points beside the API: the local web API server, RTSP, the NAT check, the permission request flow, the in-call screen. */
@RunWith(RobolectricTestRunner.class)
public class EntryPointsTest extends StackTestBase {

    /** A stack with no SIP server to reach (nothing listens on 5199), so the test needs no peer. */
    private SipStack startLocal(String... params) throws InterruptedException {
        String[] all = java.util.Arrays.copyOf(new String[] {"signalingport", "5191", "serveraddress", "127.0.0.1:5199"}, 4 + params.length);
        System.arraycopy(params, 0, all, 4, params.length);
        return start("1001", all);
    }

    /** Connects to 127.0.0.1:port once the stack has opened it (the start runs on the main looper). */
    private static Socket connect(int port) throws Exception {
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            try {
                Socket s = new Socket("127.0.0.1", port);
                s.setSoTimeout(5000);
                return s;
            } catch (java.net.ConnectException e) {
                Thread.sleep(50);
            }
        }
        throw new AssertionError("nothing listens on " + port);
    }

    private static String read(Socket s) throws Exception {
        byte[] b = new byte[8000];
        int n = s.getInputStream().read(b);
        return n > 0 ? new String(b, 0, n, StandardCharsets.ISO_8859_1) : "";
    }

    private static String http(int port, String query) throws Exception {
        try (Socket s = connect(port)) {
            s.getOutputStream().write(("GET /?" + query + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            return read(s);
        }
    }

    /** One masked WebSocket text frame (client to server), short payload. */
    private static void wsSend(OutputStream out, String text) throws Exception {
        wsSend(out, 0x81, text);
    }

    /** One masked WebSocket frame with the given first byte (FIN and opcode), short payload. */
    private static void wsSend(OutputStream out, int first, String text) throws Exception {
        byte[] p = text.getBytes(StandardCharsets.UTF_8);
        byte[] f = new byte[6 + p.length];
        f[0] = (byte) first;
        f[1] = (byte) (0x80 | p.length);
        byte[] mask = {7, 3, 5, 1};
        System.arraycopy(mask, 0, f, 2, 4);
        for (int i = 0; i < p.length; i++) f[6 + i] = (byte) (p[i] ^ mask[i % 4]);
        out.write(f);
    }

    @Test
    public void theWebApiServerAnswersOverHttpAndWebSocket() throws Exception {
        startLocal("platform", "linservice", "wpapilistenport", "18590");
        String poll = http(18590, "function=API_GetNotifications");
        assertTrue(poll, poll.startsWith("HTTP/1.1 200 OK") && poll.contains("START,api"));
        String bad = http(18590, "function=API_NoSuchThing");
        assertTrue(bad, bad.startsWith("HTTP/1.1 404"));
        try (Socket ws = connect(18590)) {
            ws.getOutputStream().write(("GET / HTTP/1.1\r\nHost: 127.0.0.1\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                    + "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            String hs = read(ws);
            assertTrue(hs, hs.startsWith("HTTP/1.1 101") && hs.contains("Sec-WebSocket-Accept: s3pPLMBiTxaQ9kYGzzhZRbK+xOo="));
            wsSend(ws.getOutputStream(), 0x89, "hi"); // a ping: the pong echoes its payload
            assertEquals("\u008a\u0002hi", read(ws));
            wsSend(ws.getOutputStream(), "function=API_Call&line=-1&peer=");
            assertTrue(read(ws).contains("ERROR: API_Call failed"));
            wsSend(ws.getOutputStream(), "function=API_Call&line=-1&peer=1002");
            assertTrue(read(ws).contains("OK: API_Call succeed"));
            String events = "";
            for (int i = 0; i < 50 && !events.contains("STATUS,"); i++) {
                wsSend(ws.getOutputStream(), "function=API_GetNotifications");
                events += read(ws);
                Thread.sleep(100);
            }
            assertTrue(events, events.contains("STATUS,"));
        }
    }

    /** RtspServer2 takes the RTSP client, RtspServer answers; DESCRIBE carries the SDP of the call. */
    @Test
    public void theRtspServerAnswersWithTheCallsSdp() throws Exception {
        Peers.Sipp callee = Peers.callee("1002");
        start("1001");
        String url = sip.phone.getVideoRtpAddressForPlayback();
        int port = Integer.parseInt(url.replaceAll("^rtsp://127\\.0\\.0\\.1:(\\d+)/.*$", "$1"));
        try (Socket s = connect(port)) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String options = rtsp(s, in, "OPTIONS " + url + " RTSP/1.0\r\nCSeq: 1\r\n");
            assertTrue(options, options.startsWith("RTSP/1.0 200 OK") && options.contains("Public: DESCRIBE") && options.contains("CSeq: 1"));
            String none = rtsp(s, in, "DESCRIBE " + url + " RTSP/1.0\r\nCSeq: 2\r\n");
            assertTrue(none, none.contains("Content-Length: 0"));
            assertTrue(sip.Call(-1, "1002"));
            assertTrue(waitFor(",In Call,", 10000).contains(",In Call,"));
            String describe = rtsp(s, in, "DESCRIBE " + url + " RTSP/1.0\r\nCSeq: 3\r\n");
            assertTrue(describe, describe.contains("Content-Type: application/sdp") && describe.contains("CSeq: 3") && describe.contains("\r\n\r\nv=0\r\n") && describe.contains("m=audio "));
            String setup = rtsp(s, in, "SETUP " + url + "/streamid=0 RTSP/1.0\r\nCSeq: 4\r\nTransport: RTP/AVP;unicast;client_port=4588-4589\r\n");
            assertTrue(setup, setup.contains("client_port=4588-4589;server_port=") && setup.contains("Session: s"));
            String play = rtsp(s, in, "PLAY " + url + " RTSP/1.0\r\nCSeq: 5\r\n");
            assertTrue(play, play.startsWith("RTSP/1.0 200 OK") && play.contains("RTP-Info: url=" + url));
            // a response from the client is not answered: the next answer is the one to the next request
            s.getOutputStream().write("RTSP/1.0 200 OK\r\nCSeq: 6\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            options = rtsp(s, in, "OPTIONS " + url + " RTSP/1.0\r\nCSeq: 7\r\n");
            assertTrue(options, options.contains("CSeq: 7") && options.contains("Public: DESCRIBE"));
            // the call ends: DESCRIBE no longer gives its SDP
            assertTrue(sip.Hangup());
            assertEquals(callee.messages(), 0, callee.await(20));
            assertTrue(waitFor(",Call Finished,", 5000).contains(",Call Finished,"));
            none = rtsp(s, in, "DESCRIBE " + url + " RTSP/1.0\r\nCSeq: 8\r\n");
            assertTrue(none, none.contains("CSeq: 8") && none.contains("Content-Length: 0"));
        }
    }

    /** Sends one request and reads the answer: headers up to the empty line, then Content-Length characters. */
    private static String rtsp(Socket s, BufferedReader in, String request) throws Exception {
        s.getOutputStream().write((request + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        StringBuilder b = new StringBuilder();
        int length = 0;
        String l = in.readLine();
        while (l != null && l.length() == 0) l = in.readLine(); // the CRLF the server adds after each answer
        for (; l != null && l.length() > 0; l = in.readLine()) {
            b.append(l).append("\r\n");
            if (l.startsWith("Content-Length:")) length = Integer.parseInt(l.substring(15).trim());
        }
        char[] body = new char[length];
        for (int n = 0; n < length; ) n += in.read(body, n, length - n);
        return b.append("\r\n").append(body).toString();
    }

    /**
     * The NAT check (usestun 4) probes the NAT-check server stand-in on 127.0.0.1 (stunserver on 44446, stunserver2 on
     * 44447); both answer, and the loopback address they report is not taken as a public one.
     */
    @Test
    public void theNatCheckGetsTheServersAnswer() throws Exception {
        java.io.File log = java.io.File.createTempFile("nat", ".log");
        Peers.Sipp server = Peers.natServer(log);
        startLocal("usestun", "4", "stunserver", "127.0.0.1", "stunserver2", "127.0.0.1");
        com.lanmelio.mizudroid.sipstack.SipCore core = sip.phone.core;
        for (int i = 0; i < 300 && core.natCheckTime != 1; i++) waitFor("never", 50);
        String probes = server.messages();
        assertTrue(probes, probes.contains("probe 'GG2' from 127.0.0.1:") && probes.contains("on 44446 answered NAT is 127.0.0.1:")
                && probes.contains("on 44447 answered"));
        assertEquals(1, core.natCheckTime);
        assertFalse(core.natDone); // an answer came
        assertEquals("", core.publicAddress);
        assertEquals(0, core.publicPort);
    }

    /** The NAT check takes the public address its server reports, not a private one. */
    @Test
    public void theNatCheckFindsThePublicAddress() throws Exception {
        try (DatagramSocket server = new DatagramSocket(new InetSocketAddress("127.0.0.1", 44446))) {
            server.setSoTimeout(8000);
            startLocal("usestun", "4", "stunserver", "127.0.0.1", "stunserver2", "127.0.0.1");
            DatagramPacket probe = new DatagramPacket(new byte[1600], 1600);
            for (int i = 0; i < 100; i++) {
                ShadowLooper.idleMainLooper();
                try {
                    server.setSoTimeout(50);
                    server.receive(probe);
                    break;
                } catch (java.net.SocketTimeoutException e) {
                    // not yet
                }
            }
            assertEquals("GG2", new String(probe.getData(), 0, probe.getLength(), StandardCharsets.ISO_8859_1));
            // first a private address, which the check must not take, then the public one
            byte[] priv = ("NAT is 192.168.1.9:" + (probe.getPort() + 7) + ";").getBytes(StandardCharsets.ISO_8859_1);
            server.send(new DatagramPacket(priv, priv.length, probe.getSocketAddress()));
            byte[] pub = ("NAT is 198.51.100.7:" + (probe.getPort() + 7) + ";").getBytes(StandardCharsets.ISO_8859_1);
            server.send(new DatagramPacket(pub, pub.length, probe.getSocketAddress()));
            for (int i = 0; i < 100 && sip.phone.core.publicPort == 0; i++) Thread.sleep(50);
            assertEquals("198.51.100.7", sip.phone.core.publicAddress);
            assertEquals(probe.getPort() + 7, sip.phone.core.publicPort);
        }
    }

    /** PermissionRequester opens PermissionsActivity; refused, its dialog's Cancel tells the callback. */
    @Test
    public void aRefusedPermissionReachesTheCallbackThroughTheDialog() throws Exception {
        startLocal();
        final String[] outcome = {""};
        PermissionRequester.requestPermissions(RuntimeEnvironment.getApplication(), new String[] {"android.permission.RECORD_AUDIO"},
                "Microphone access is required", null, new PermissionCallback() {
                    @Override public void onGranted() { outcome[0] = "granted"; }
                    @Override public void onDenied() { outcome[0] = "denied"; }
                });
        Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PermissionsActivity.class.getName(), started.getComponent().getClassName());
        PermissionsActivity activity = Robolectric.buildActivity(PermissionsActivity.class, started).create().get();
        activity.onRequestPermissionsResult(6738, new String[] {"android.permission.RECORD_AUDIO"}, new int[] {-1});
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("", outcome[0]);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("denied", outcome[0]);
        assertTrue(activity.isFinishing());
        // granted already: the callback hears it at once, no activity
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.RECORD_AUDIO");
        PermissionRequester.requestPermissions(RuntimeEnvironment.getApplication(), new String[] {"android.permission.RECORD_AUDIO"}, "", null,
                new PermissionCallback() { @Override public void onGranted() { outcome[0] = "granted"; } });
        assertEquals("granted", outcome[0]);
    }

    /** InCallActivity (the app's in-call screen) keeps the screen on and blanks its content while the proximity sensor is near. */
    @Test
    public void theInCallScreenBlanksNearTheProximitySensor() {
        org.robolectric.android.controller.ActivityController<InCallActivity> controller = Robolectric.buildActivity(InCallActivity.class);
        InCallActivity screen = controller.get();
        ShadowSensorManager sensors = Shadows.shadowOf((SensorManager) screen.getSystemService(Context.SENSOR_SERVICE));
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        sensors.addSensor(proximity);
        controller.create();
        assertTrue(sensors.hasListener(screen, proximity));
        assertTrue((screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        screen.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] {0f}).build()); // no content yet: ignored
        View content = new View(screen);
        screen.setContentView(content);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] {0f}).build());
        assertEquals(View.INVISIBLE, content.getVisibility());
        assertTrue((screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] {5f}).build());
        assertEquals(View.VISIBLE, content.getVisibility());
        assertEquals(0, screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        controller.destroy();
        assertFalse(sensors.hasListener(screen, proximity));
    }
}
