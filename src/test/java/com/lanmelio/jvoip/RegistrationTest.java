package com.lanmelio.jvoip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Registration, as far as this build lets it run: the passed expiry date refuses Register() before any REGISTER is
 * sent. The credentials still answer the digest challenges of calls; OPTIONS and keep-alives go to the server.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest extends StackTestBase {

    /** ConfigInitializer dates this demo build to 2022-08-02: Register() ends at "Trial expired (1)", the registrar hears nothing. */
    @Test
    public void registerIsRefusedAndNoRegisterReachesTheServer() throws Exception {
        Peers.Sipp registrar = Peers.sipp("registrar", 5065, "127.0.0.1:5080");
        start("1001", "serveraddress", "127.0.0.1:5065");
        sip.Register();
        String events = waitFor("Trial expired (1)", 5000);
        assertTrue(events, events.contains("STATUS,-1,Trial expired (1)"));
        events += waitFor("never", 10000);
        assertFalse(events, events.contains("Registered") || events.contains("Registering..."));
        assertFalse(sip.IsRegistered());
        assertTrue(sip.Unregister());
        assertTrue(sip.ClearCredentials());
        waitFor("never", 1000);
        assertEquals("", registrar.messages());
        assertEquals("", sip.GetRegFailReason(false));
        // a second account needs a licence this build does not have
        assertFalse(sip.RegisterEx("x"));
        assertTrue(sip.GetLogs().contains("multi-accounts not available with this license"));
    }

    /** A wrong password fails the call at kamailio's challenge; SetCredentials, then an MD5 hash of them, answer it. */
    @Test
    public void theCredentialsAnswerTheChallengeOfACall() throws Exception {
        Peers.Sipp callee = Peers.callee("1002");
        start("1001", "password", "wrong");
        assertTrue(sip.Call(-1, "1002"));
        String events = waitFor(",Call Finished,", 8000);
        assertTrue(events, events.contains(",Call Finished,") && !events.contains(",In Call,"));
        assertFalse(sip.CredentialsChanged("127.0.0.1", "1001"));
        assertTrue(sip.CredentialsChanged("127.0.0.1", "1003"));
        assertTrue(sip.CredentialsChanged("10.0.0.1", ""));
        assertTrue(sip.SetCredentials("127.0.0.1", "1001", "1001pass", "", ""));
        assertTrue(sip.SetCredentials());
        assertTrue(sip.Call(-1, "1002"));
        events = waitFor(",In Call,", 10000);
        assertTrue(events, events.contains(",In Call,"));
        assertTrue(sip.Hangup());
        assertEquals(callee.messages(), 0, callee.await(20));
        // an MD5 hash of user:realm:password instead of the password
        callee = Peers.callee("1002");
        assertTrue(sip.SetCredentialsMD5("127.0.0.1", "1001", md5("1001:127.0.0.1:1001pass"), ""));
        assertTrue(sip.Call(-1, "1002"));
        events = waitFor(",In Call,", 10000);
        assertTrue(events, events.contains(",In Call,"));
        assertTrue(sip.Hangup());
        assertEquals(callee.messages(), 0, callee.await(20));
    }

    static String md5(String s) throws Exception {
        StringBuilder b = new StringBuilder();
        for (byte x : java.security.MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) b.append(String.format("%02x", x));
        return b.toString();
    }

    @Test
    public void optionsAndKeepAlivesGoToTheServer() throws Exception {
        start("1001");
        sip.GetLogs();
        assertTrue(sip.CapabilityRequest("", ""));
        assertTrue(sip.NATKeepAlive(""));
        assertTrue(sip.IsOnline());
        String logs = "";
        String answered = "(?s).*SIP/2.0 407 .*CSeq: 1 OPTIONS.*SIP/2.0 [2-6]\\d\\d .*CSeq: 2 OPTIONS.*";
        long end = System.currentTimeMillis() + 4000;
        while (System.currentTimeMillis() < end && !logs.matches(answered)) {
            logs += sip.GetLogs();
            Thread.sleep(100);
        }
        assertTrue(logs, logs.contains("OPTIONS sip:127.0.0.1 SIP/2.0"));
        // kamailio challenges the OPTIONS; the retry with credentials gets a final answer
        assertTrue(logs, logs.matches(answered));
        assertTrue(logs, logs.contains("command 15 line"));
    }

    @Test
    public void getNotificationsSyncWaitsForAnEvent() throws Exception {
        start("1001");
        waitFor("START,api", 3000);
        new Thread(() -> {
            try { Thread.sleep(500); } catch (InterruptedException e) { }
            sip.Register();
        }).start();
        long t = System.currentTimeMillis();
        String first = sip.GetNotificationsSync();
        assertTrue(first, first.startsWith("STATUS,-1,Register"));
        assertTrue(System.currentTimeMillis() - t >= 400);
    }
}
