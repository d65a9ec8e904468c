package com.lanmelio.jvoip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The SIP user agent through SipStack against kamailio and SIPp, with no registration (this build refuses Register()):
 * a call out through kamailio (which challenges the INVITE) and hang-up, a call in straight to the stack accepted.
 */
@RunWith(RobolectricTestRunner.class)
public class CallTest extends StackTestBase {

    @Test
    public void callsOutWithMediaAndHangsUpWithBye() throws Exception {
        Peers.Sipp callee = Peers.callee("1002");
        start("1001");
        assertTrue(sip.Call(-1, "1002"));
        String events = waitFor(",In Call,", 10000);
        assertTrue(events, events.contains(",In Call,"));
        String logs = sip.GetLogs(); // kamailio challenges the INVITE: it goes again with the credentials
        assertTrue(logs, logs.contains("SIP/2.0 407 ") && logs.contains("Proxy-Authorization: Digest username=\"1001\""));
        Thread.sleep(1500);
        String stat = sip.phone.callManager.firstCall().getRtpStat();
        assertTrue(sip.Hangup());
        assertEquals(callee.messages(), 0, callee.await(20));
        String trace = callee.messages();
        assertTrue(trace, trace.contains("BYE sip:"));
        assertTrue(stat, packets(stat, "sent") > 10 && packets(stat, "received") > 10);
        assertFalse(stat, stat.contains("received payload: -1")); // the player took the echoed packets
        assertFalse(sip.IsRegistered());
    }

    /** The packet count after "sent: " or "received: " in a call's RTP statistics. */
    static int packets(String stat, String what) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile(what + ": (\\d+) packets").matcher(stat);
        return m.find() ? Integer.parseInt(m.group(1)) : -1;
    }

    @Test
    public void anIncomingCallRingsAndAcceptAnswersIt() throws Exception {
        start("1001");
        Peers.Sipp caller = Peers.sipp("caller", 5061, stackAddress(), "-s", "1001", "-d", "1500", "-mp", "6061");
        String events = waitFor(",Ringing...,", 10000);
        assertTrue(events, events.contains(",Ringing...,"));
        assertTrue(sip.Accept(-1));
        assertEquals(caller.messages(), 0, caller.await(20));
        assertTrue(caller.messages().contains("SIP/2.0 200 OK"));
    }
}
