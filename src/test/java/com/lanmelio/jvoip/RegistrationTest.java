package com.lanmelio.jvoip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Registration against kamailio and a SIPp registrar: refresh, unregister, a wrong password, keep-alives; the events in order. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest extends StackTestBase {

    @Test
    public void refreshesBeforeExpiryAndUnregistersWithExpiresZero() throws Exception {
        Peers.Sipp registrar = Peers.sipp("registrar", 5065, "127.0.0.1:5080");
        start("1001");
        sip.SetParameter("serveraddress", "127.0.0.1:5065");
        sip.Register();
        String events = waitFor("STATUS,-1,Registered", 8000);
        assertTrue(events, events.indexOf("STATUS,-1,Registering...") >= 0
                && events.indexOf("STATUS,-1,Registering...") < events.indexOf("STATUS,-1,Registered"));
        assertTrue(sip.IsRegistered());
        assertTrue(sip.GetMySIPURI(false), sip.GetMySIPURI(false).startsWith("1001@127.0.0.1"));
        // granted 10 s: the refresh comes before they run out
        long end = System.currentTimeMillis() + 9000;
        while (System.currentTimeMillis() < end && count(registrar.messages(), "REGISTER sip:") < 2) Thread.sleep(100);
        assertEquals(registrar.messages(), 2, count(registrar.messages(), "REGISTER sip:"));
        assertTrue(sip.Unregister());
        assertEquals(registrar.messages(), 0, registrar.await(10));
        assertTrue(registrar.messages(), registrar.messages().contains("Expires: 0"));
        waitFor("STATUS,-1,Unregistered", 3000);
        assertFalse(sip.IsRegistered());
    }

    static int count(String s, String what) {
        int n = 0;
        for (int i = s.indexOf(what); i >= 0; i = s.indexOf(what, i + 1)) n++;
        return n;
    }

    @Test
    public void aWrongPasswordFailsAndNewCredentialsRegister() throws Exception {
        start("1002", "password", "wrong").Register();
        String events = waitFor("Register failed", 8000);
        assertTrue(events, events.contains("STATUS,-1,Register failed: Wrong username or password"));
        assertEquals("Wrong username or password", sip.GetRegFailReason(false));
        assertFalse(sip.IsRegistered());
        // Register again after the failure tries again
        sip.Register();
        events = waitFor("Register failed", 8000);
        assertTrue(events, events.contains("STATUS,-1,Registering...") && events.contains("Register failed: Wrong username or password"));
        assertFalse(sip.CredentialsChanged("127.0.0.1", "1002"));
        assertTrue(sip.CredentialsChanged("127.0.0.1", "1003"));
        assertTrue(sip.CredentialsChanged("10.0.0.1", ""));
        // the right password through SetCredentials, then Register
        assertTrue(sip.SetCredentials("127.0.0.1", "1002", "1002pass", "", ""));
        assertTrue(sip.SetCredentials());
        assertTrue(sip.Register());
        events = waitFor("STATUS,-1,Registered", 8000);
        assertTrue(events, events.contains("STATUS,-1,Registered"));
        assertEquals("", sip.GetRegFailReason(false));
        assertEquals(1, sip.GetAccountRegState("", "", "", "", true, false));
        // an MD5 hash of user:realm:password instead of the password; ClearCredentials re-registers
        assertTrue(sip.SetCredentialsMD5("127.0.0.1", "1002", md5("1002:127.0.0.1:1002pass"), ""));
        sip.GetLogs();
        assertTrue(sip.ClearCredentials());
        String logs = "";
        long end = System.currentTimeMillis() + 4000;
        while (System.currentTimeMillis() < end && !logs.contains("CSeq: 4 REGISTER")) {
            logs += sip.GetLogs();
            Thread.sleep(100);
        }
        assertTrue(logs, logs.matches("(?s).*SIP/2.0 200 OK\\s+.*CSeq: 4 REGISTER.*"));
        assertTrue(sip.IsRegistered());
        // a second account needs a licence this build does not have
        assertFalse(sip.RegisterEx("x"));
        assertTrue(sip.GetLogs().contains("multi-accounts not available with this license"));
    }

    static String md5(String s) throws Exception {
        StringBuilder b = new StringBuilder();
        for (byte x : java.security.MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) b.append(String.format("%02x", x));
        return b.toString();
    }

    @Test
    public void optionsAndKeepAlivesGoToTheServer() throws Exception {
        start("1001");
        sip.Register();
        waitFor("STATUS,-1,Registered", 8000);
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
