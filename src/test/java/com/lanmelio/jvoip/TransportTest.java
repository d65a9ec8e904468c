package com.lanmelio.jvoip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SIP over TCP (transport 1) and TLS (transport 2) to kamailio: the registration and a call to 1002 (over UDP). */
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
    public void registersAndCallsOverTcp() throws Exception {
        callsOver(1, "TCP");
    }

    @Test
    public void registersAndCallsOverTls() throws Exception {
        callsOver(2, "TLS");
    }

    private void callsOver(int transport, String name) throws Exception {
        Peers.Sipp callee = Peers.callee("1002");
        sip = new SipStack();
        sip.Init(RuntimeEnvironment.getApplication());
        sip.SetParameter("loglevel", 5);
        sip.SetParameter("signalingport", 5080);
        sip.SetParameter("transport", transport);
        sip.SetParameter("serveraddress", "127.0.0.1");
        sip.SetParameter("username", "1001");
        sip.SetParameter("password", "1001pass");
        sip.Start();
        sip.Register();
        String events = waitFor("STATUS,-1,Registered", 8000);
        assertTrue(events, events.contains("STATUS,-1,Registered"));
        assertTrue(sip.Call(-1, "1002"));
        events = waitFor(",In Call,", 10000);
        assertTrue(events, events.contains(",In Call,"));
        String logs = sip.GetLogs();
        assertTrue(logs, logs.contains("sip send (" + name + ") to 127.0.0.1:" + (transport == 2 ? 5061 : 5060) + "\r\nINVITE sip:1002@"));
        assertTrue(logs.contains("Via: SIP/2.0/" + name + " 127.0.0.1:"));
        assertTrue(sip.Hangup());
        assertEquals(callee.messages(), 0, callee.await(20));
        assertTrue(callee.messages().contains("BYE sip:"));
    }
}
