package com.lanmelio.jvoip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanmelio.mizudroid.sipstack.SipCore;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * SIP over TCP (transport 1) and TLS (transport 2) to kamailio: a call to 1002 (over UDP), challenged and answered; SIP
 * and RTP through the tunnel transport to the tunnel server stand-in. No registration: this build refuses Register().
 */
@RunWith(RobolectricTestRunner.class)
public class TransportTest extends StackTestBase {

    /** The certificate peers.sh makes for kamailio's TLS port is trusted through the JVM's trust store. */
    @BeforeClass
    public static void trustThePeersCertificate() {
        System.setProperty("javax.net.ssl.trustStore", new java.io.File("peers/run/truststore.p12").getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    @Test
    public void callsOverTcp() throws Exception {
        callsOver(1, "TCP");
    }

    @Test
    public void callsOverTls() throws Exception {
        callsOver(2, "TLS");
    }

    /**
     * usetunneling 2 with a tunnel server: SIP and RTP go over TLS to the tunnel stand-in, which relays them to kamailio
     * and the callee; with no tunnel server listening the call goes nowhere.
     */
    @Test
    public void callsThroughTheTunnel() throws Exception {
        start("1001", "usetunneling", "2", "tunnelserveraddress", "127.0.0.1:5090");
        assertTrue(sip.Call(-1, "1002"));
        String logs = "";
        for (long end = System.currentTimeMillis() + 8000; !logs.contains("tunnel connect to 127.0.0.1:5090 failed") && System.currentTimeMillis() < end; Thread.sleep(100))
            logs += sip.GetLogs();
        assertTrue(logs, logs.contains("tunnel connect to 127.0.0.1:5090 failed"));
        assertFalse(waitFor(",In Call,", 1000).contains(",In Call,"));
        stop();

        Peers.Sipp callee = Peers.callee("1002");
        java.io.File log = java.io.File.createTempFile("tunnel", ".log");
        Peers.Sipp tunnel = Peers.tunnel(5090, log);
        start("1001", "usetunneling", "2", "tunnelserveraddress", "127.0.0.1:5090");
        assertTrue(sip.Call(-1, "1002"));
        String events = waitFor(",In Call,", 10000);
        assertTrue(events, events.contains(",In Call,"));
        Thread.sleep(1500);
        String stat = sip.phone.callManager.firstCall().getRtpStat();
        assertTrue(sip.Hangup());
        assertEquals(callee.messages(), 0, callee.await(20));
        String relayed = tunnel.messages();
        for (String line : new String[] {"up 15 INVITE sip:1002@", "down 15 SIP/2.0 407", "down 15 SIP/2.0 200 OK", "up 15 BYE sip:", "up rtp 51", "down rtp 51"})
            assertTrue(relayed, relayed.contains(line));
        assertTrue(stat, CallTest.packets(stat, "sent") > 10 && CallTest.packets(stat, "received") > 10);
    }

    /** A TLS server that closes the connection after the INVITE: the stack connects again, as after an error. */
    @Test
    public void aTlsConnectionTheServerClosesIsOpenedAgain() throws Exception {
        java.io.File p12 = java.io.File.createTempFile("tls", ".p12");
        p12.deleteOnExit();
        assertEquals(0, new ProcessBuilder("openssl", "pkcs12", "-export", "-in", "peers/run/tls.pem", "-inkey", "peers/run/tls.key",
                "-out", p12.getPath(), "-passout", "pass:changeit").inheritIO().start().waitFor());
        java.security.KeyStore keys = java.security.KeyStore.getInstance("PKCS12");
        try (java.io.FileInputStream in = new java.io.FileInputStream(p12)) {
            keys.load(in, "changeit".toCharArray());
        }
        javax.net.ssl.KeyManagerFactory kmf = javax.net.ssl.KeyManagerFactory.getInstance(javax.net.ssl.KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        javax.net.ssl.SSLContext tls = javax.net.ssl.SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        try (java.net.ServerSocket server = tls.getServerSocketFactory().createServerSocket(5071, 5, java.net.InetAddress.getByName("127.0.0.1"))) {
            server.setSoTimeout(8000);
            start("1001", "transport", "2", "serveraddress", "127.0.0.1:5071");
            assertTrue(sip.Call(-1, "1002"));
            try (java.net.Socket first = server.accept()) {
                assertTrue(first.getInputStream().read(new byte[4000]) > 0); // the INVITE; then the server closes
            }
            server.accept().close(); // the stack connects again
        }
    }

    /** SettingsLoader keeps the tunneling settings in SipCore's statics, where the next start in this JVM would take them up. */
    @After
    public void forgetTheTunnel() {
        SipCore.useTunneling = 0;
        SipCore.tunnelServerAddress = "";
        SipCore.stunMode = 1;
    }

    private void callsOver(int transport, String name) throws Exception {
        Peers.Sipp callee = Peers.callee("1002");
        start("1001", "transport", Integer.toString(transport));
        assertTrue(sip.Call(-1, "1002"));
        String events = waitFor(",In Call,", 10000);
        assertTrue(events, events.contains(",In Call,"));
        String logs = sip.GetLogs();
        assertTrue(logs, logs.contains("sip send (" + name + ") to 127.0.0.1:" + (transport == 2 ? 5061 : 5060) + "\r\nINVITE sip:1002@"));
        assertTrue(logs.contains("Via: SIP/2.0/" + name + " 127.0.0.1:"));
        assertTrue(sip.Hangup());
        assertEquals(callee.messages(), 0, callee.await(20));
        assertTrue(callee.messages().contains("BYE sip:"));
    }
}
