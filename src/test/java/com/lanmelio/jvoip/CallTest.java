package com.lanmelio.jvoip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The SIP user agent through SipStack against kamailio and SIPp: register, a call out and hang-up, a call in accepted. */
@RunWith(RobolectricTestRunner.class)
public class CallTest extends StackTestBase {

    @Test
    public void registersAfterTheDigestChallenge() throws Exception {
        start("1001").Register();
        String events = waitFor("STATUS,-1,Registered", 8000);
        assertTrue(events, events.contains("STATUS,-1,Registered"));
        assertTrue(sip.IsRegistered());
    }

    @Test
    public void callsOutWithMediaAndHangsUpWithBye() throws Exception {
        Peers.Sipp callee = Peers.callee("1002");
        start("1001").Register();
        waitFor("STATUS,-1,Registered", 8000);
        assertTrue(sip.Call(-1, "1002"));
        String events = waitFor(",In Call,", 10000);
        assertTrue(events, events.contains(",In Call,"));
        Thread.sleep(1500);
        String stat = sip.phone.callManager.firstCall().getRtpStat();
        assertTrue(sip.Hangup());
        assertEquals(callee.messages(), 0, callee.await(20));
        String trace = callee.messages();
        assertTrue(trace, trace.contains("BYE sip:"));
        assertTrue(stat, packets(stat, "sent") > 10 && packets(stat, "received") > 10);
    }

    /** The packet count after "sent: " or "received: " in a call's RTP statistics. */
    static int packets(String stat, String what) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile(what + ": (\\d+) packets").matcher(stat);
        return m.find() ? Integer.parseInt(m.group(1)) : -1;
    }

    @Test
    public void anIncomingCallRingsAndAcceptAnswersIt() throws Exception {
        start("1001").Register();
        waitFor("STATUS,-1,Registered", 8000);
        Peers.Sipp caller = Peers.sipp("caller", 5061, "127.0.0.1:5060", "-s", "1001", "-d", "1500", "-mp", "6061");
        String events = waitFor(",Ringing...,", 10000);
        assertTrue(events, events.contains(",Ringing...,"));
        assertTrue(sip.Accept(-1));
        assertEquals(caller.messages(), 0, caller.await(20));
        assertTrue(caller.messages().contains("SIP/2.0 200 OK"));
    }
}
