package com.lanmelio.jvoip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SIP over TCP (transport 1) to kamailio: the registration and a call to 1002, whom kamailio reaches over UDP. */
@RunWith(RobolectricTestRunner.class)
public class TransportTest extends StackTestBase {

    @Test
    public void registersAndCallsOverTcp() throws Exception {
        Peers.Sipp callee = Peers.callee("1002");
        sip = new SipStack();
        sip.Init(RuntimeEnvironment.getApplication());
        sip.SetParameter("loglevel", 5);
        sip.SetParameter("signalingport", 5080);
        sip.SetParameter("transport", 1);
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
        assertTrue(logs.contains("sip send (TCP) to 127.0.0.1:5060\r\nINVITE sip:1002@"));
        assertTrue(logs.contains("Via: SIP/2.0/TCP 127.0.0.1:"));
        assertTrue(sip.Hangup());
        assertEquals(callee.messages(), 0, callee.await(20));
        assertTrue(callee.messages().contains("BYE sip:"));
    }
}
