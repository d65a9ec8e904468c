/*
 * The stack's messaging is tested against SIPp peers. Chat, SMS, is-composing and raw SIP requests
 * go out through kamailio to a message-taking SIPp, and an incoming MESSAGE is sent straight to
 * the stack. The header, SDP and stored-message queries are also checked during a call. Peers
 * start before start(), so they are listening when the stack sends. Outgoing results are judged
 * from the SIPp message trace, incoming ones from the CHAT notification and the stored request.
 */
package com.lanmelio.jvoip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Chat, SMS, is-composing and raw SIP through kamailio to SIPp; an incoming MESSAGE; headers, SDP and the messages of a call. */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest extends StackTestBase {

    /** SIPp taking COUNT MESSAGEs as USER on PORT, registered at kamailio. */
    static Peers.Sipp messageTaker(String user, int port, int count) throws Exception {
        // The SIPp run starts before the registration, so the contact registered on PORT already
        // has a listener; COUNT follows the default "-m 1" that sipp() puts in the command.
        Peers.Sipp uas = Peers.sipp("message_uas", port, "127.0.0.1:5060", "-s", user, "-m", Integer.toString(count));
        Peers.register(user, port);
        return uas;
    }

    @Test
    public void chatSmsComposingAndRawSipReachTheFarEnd() throws Exception {
        // 5 is the number of requests that are meant to arrive: chat, SMS, is-composing, and the
        // two raw requests; the SendChat with an empty target sends nothing.
        Peers.Sipp uas = messageTaker("1002", 5063, 5);
        start("1001");

        // An empty target is refused with false, and a CHATREPORT notification carries the reason
        // text.
        assertFalse(sip.SendChat(-1, "", "nobody"));
        assertTrue(waitFor("No target was specified", 2000).contains("CHATREPORT,"));
        assertTrue(sip.SendChat(-1, "1002", "hello there"));
        String events = waitFor(",1,200 OK,,hello there", 5000);
        assertTrue(events, events.contains("CHATREPORT,1,1002,1,200 OK,,hello there"));
        assertTrue(sip.SendSMS(-1, "1002", "sms body"));
        events = waitFor(",1,200 OK,,sms body", 5000);
        assertTrue(events, events.contains("CHATREPORT,1,1002,1,200 OK,,sms body"));
        assertTrue(sip.SendChatIsComposing(-1, "1002"));

        // An empty raw request is refused. SendSIP takes one string holding headers, a blank line
        // and the body, while SendSIPMessage takes the headers and the body apart.
        assertFalse(sip.SendSIP(""));
        assertTrue(sip.SendSIP("MESSAGE sip:1002@127.0.0.1 SIP/2.0\r\nContent-Type: text/plain\r\nX-Raw: one\r\n\r\nraw text one"));
        assertTrue(sip.SendSIPMessage(-1, "MESSAGE sip:1002@127.0.0.1 SIP/2.0\r\nContent-Type: text/plain\r\nX-Raw: two", "raw text two", ""));

        // The scenario exits 0 only once all 5 MESSAGEs have arrived; the trace is then searched
        // for each body and header.
        assertEquals(uas.messages(), 0, uas.await(15));
        String trace = uas.messages();
        for (String s : new String[] { "hello there", "sms body", "Content-Type: application/im-iscomposing+xml",
                "<state>active</state>", "X-Raw: one", "raw text one", "X-Raw: two", "raw text two" })
            assertTrue(s + " in " + trace, trace.contains(s));
    }

    @Test
    public void anIncomingMessageIsAChatEvent() throws Exception {
        start("1001");
        for (String text : new String[] { "incoming hi", "second one" }) {
            // Each text gets its own SIPp run on 5064, sending to stackAddress() rather than
            // through kamailio.
            Peers.Sipp uac = Peers.sipp("message_uac", 5064, stackAddress(), "-s", "1001", "-key", "text", text);
            assertEquals(uac.messages(), 0, uac.await(10));
            // The CHAT notification is expected to carry line -1, sender 5555 and the text.
            String events = waitFor("CHAT,-1,5555," + text, 3000);
            assertTrue(events, events.contains("CHAT,-1,5555," + text) && events.contains(",Sender"));
            // Line -1 here reads the last received request, so both checks see the MESSAGE just
            // taken.
            assertTrue(sip.GetSIPHeader(-1, "From").contains("sip:5555@"));
            assertTrue(sip.GetSIPMessage(-1, 0, 3).startsWith("MESSAGE sip:1001@"));
        }
    }

    @Test
    public void headersSdpAndTheMessagesOfACall() throws Exception {
        Peers.Sipp callee = Peers.callee("1002");
        start("1001");
        // The header and SDP field set on line -1 before Call go into the next INVITE, which
        // GetLastSentInvite and the callee's trace both confirm.
        assertTrue(sip.SetSIPHeader(-1, "X-Test: abc"));
        assertTrue(sip.SetSDPField(-1, "a=x-test:42", 0));
        assertTrue(sip.Call(-1, "1002"));
        String events = waitFor(",In Call,", 10000);
        assertTrue(events, events.contains(",In Call,"));

        // During the call, these queries read the callee's 200 OK: its Contact on 5062 and its
        // media line on port 6062. A missing header gives error text rather than "".
        assertEquals("<sip:1002@127.0.0.1:5062>", sip.GetSIPHeader(-1, "Contact"));
        assertEquals("ERROR: header not found", sip.GetSIPHeader(-1, "X-Missing"));
        assertEquals("audio 6062 RTP/AVP 0 8 101", sip.GetSDPField(-1, "m"));
        assertEquals("PCMU/8000", sip.GetSDPField(-1, "a=rtpmap:0").trim());
        assertTrue(sip.GetSIPMessage(1, 0, 2).startsWith("SIP/2.0 200 OK"));
        assertTrue(sip.GetSIPMessage(1, 1, 1).startsWith("INVITE sip:1002@"));
        String sent = sip.GetLastSentInvite();
        assertTrue(sent, sent.startsWith("INVITE sip:1002@") && sent.contains("X-Test: abc") && sent.contains("a=x-test:42"));
        // The line is given as text: "-1" finds the 200 OK, and an unknown line gives an error
        // naming it; no INVITE came in, so the last received INVITE is "".
        assertTrue(sip.GetLastRecSIPMessage("-1").startsWith("SIP/2.0 200 OK"));
        assertEquals("ERROR: line not found nosuch", sip.GetLastRecSIPMessage("nosuch"));
        assertEquals("", sip.GetLastRecInvite());

        assertTrue(sip.Hangup());
        assertEquals(callee.messages(), 0, callee.await(20));
        String trace = callee.messages();
        assertTrue(trace, trace.contains("X-Test: abc") && trace.contains("a=x-test:42"));
    }
}
