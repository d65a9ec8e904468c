package com.lanmelio.jvoip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Two calls on two lines at once: line selection and what the state queries report about each. */
@RunWith(RobolectricTestRunner.class)
public class LineStateTest extends StackTestBase {

    @Test
    public void twoCallsOnTwoLinesReportTheirOwnState() throws Exception {
        Peers.Sipp first = Peers.callee("1002");
        // 1003 is registered with a contact on 5064 before the callee_ctl run starts there; -mp
        // and -key rtpport give that run media port 6066, which echoes RTP.
        Peers.register("1003", 5064);
        Peers.Sipp second = Peers.sipp("callee_ctl", 5064, "127.0.0.1:5060", "-s", "1003", "-mp", "6066", "-key", "rtpport", "6066", "-rtp_echo");
        start("1001");
        // With no call placed, every query reports idle, and HiddenLine gives -3.
        assertFalse(sip.HasCallInProgress());
        assertEquals(0, sip.IsInCall());
        assertEquals(0, sip.GetCurrentConnectedCallCount());
        assertEquals(-3, sip.HiddenLine());

        assertTrue(sip.Call(1, "1002"));
        String events = waitFor("STATUS,1,In Call,", 10000);
        assertTrue(events, events.contains("STATUS,1,In Call,"));
        assertTrue(sip.Call(2, "sip:1003@127.0.0.1:5064"));
        events = waitFor("STATUS,2,In Call,", 10000);
        assertTrue(events, events.contains("STATUS,2,In Call,"));

        assertEquals(2, sip.GetCurrentConnectedCallCount());
        assertTrue(sip.HasCallInProgress() && sip.HasCallInSpeaking() && sip.IsSpeaking());
        assertTrue(sip.IsInCall() > 0);
        String id1 = sip.LineToCallID(1), id2 = sip.LineToCallID(2);
        assertNotEquals(id1, id2);
        assertEquals(1, sip.CallIDToLine(id1));
        assertEquals(2, sip.CallIDToLine(id2));
        assertEquals(-1, sip.CallIDToLine("no-such-call"));
        assertEquals("", sip.LineToCallID(5));
        for (int line = 1; line <= 2; line++) {
            assertEquals("In Call", sip.GetLineStatusText(line));
            assertEquals("In Call", sip.GetStatus(line));
            assertTrue(sip.GetStatusId(line) == 12 || sip.GetStatusId(line) == 13); // in call, or speaking once media flows
            assertTrue(sip.GetLineStatus(line) == 12 || sip.GetLineStatus(line) == 13);
        }
        // The line details hold the call ID followed by the far user's number.
        assertTrue(sip.GetLineDetails(1), sip.GetLineDetails(1).contains(id1 + ",1002,"));
        assertTrue(sip.GetLineDetails(2), sip.GetLineDetails(2).contains(id2 + ",1003,"));
        assertEquals("1003", sip.GetCallerID(2));
        assertEquals("ERROR: not available in the basic license", sip.RTPStat(1));
        assertTrue(sip.VAD(2), sip.VAD(2).startsWith("LINEINFO,2,In Call," + id2));
        assertFalse(sip.IsIncomingVideo());
        assertEquals("", sip.GetIncomingDisplay(1));

        assertTrue(sip.SetLine(2));
        assertEquals(2, sip.GetLine());
        assertTrue(sip.SetLineEx(id1));
        assertEquals(1, sip.GetLine());
        assertFalse(sip.SetLineEx(""));
        assertEquals(1, sip.GetLine());

        // await gives 0 only if the scenario passes after the BYE, and -1 if 10 s pass first.
        assertTrue(sip.Hangup(2));
        assertEquals(second.messages(), 0, second.await(10));
        assertTrue(second.messages().contains("BYE sip:1003@"));
        events = waitFor("STATUS,2,Call Finished,", 5000);
        assertTrue(events, events.contains("STATUS,2,Call Finished,"));
        assertEquals(1, sip.GetCurrentConnectedCallCount());
        assertEquals("In Call", sip.GetLineStatusText(1));
        // The last-call details name the line just hung up: LINEINFO,2 here, LINEINFO,1 after the
        // second hangup.
        assertTrue(sip.GetLastCallDetails(), sip.GetLastCallDetails().startsWith("LINEINFO,2,"));

        assertTrue(sip.Hangup(1));
        assertEquals(first.messages(), 0, first.await(10));
        waitFor("STATUS,1,Call Finished,", 5000);
        assertFalse(sip.HasCallInProgress());
        assertEquals(0, sip.GetCurrentConnectedCallCount());
        assertTrue(sip.GetLastCallDetails(), sip.GetLastCallDetails().startsWith("LINEINFO,1,"));
        assertEquals("User Hung Up (exB1)", sip.GetDiscReasonText(""));
        assertTrue(sip.NeedRatingRequest());
        // No Register() is made here, so the global status reports registered: false.
        assertTrue(sip.GetGlobalStatus(), sip.GetGlobalStatus().contains("registered: false"));
        assertEquals("", sip.GetProfileStatusText("none"));
    }
}
