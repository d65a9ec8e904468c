package com.lanmelio.jvoip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The stack's life (start, stop, start again, no thread left) and its settings (set, saved, read by a new stack, cleared). */
@RunWith(RobolectricTestRunner.class)
public class LifecycleSettingsTest extends StackTestBase {
    static final List<String> STACK_THREADS = Arrays.asList("CallManager", "UDPmain", "webphonemain", "MAsyncTask");

    /** Names of the stack's threads still alive, after waiting up to millis for them to end. */
    static String stackThreads(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            StringBuilder b = new StringBuilder();
            for (Thread t : Thread.getAllStackTraces().keySet())
                if (t.isAlive() && STACK_THREADS.contains(t.getName())) b.append(t.getName()).append(' ');
            if (b.length() == 0 || System.currentTimeMillis() > end) return b.toString();
            Thread.sleep(100);
        }
    }

    /** The build's expiry date (ConfigInitializer) has passed: Register() is refused, the registration of Start runs. */
    private void registers() throws InterruptedException {
        sip.Register();
        String events = waitFor("Trial expired (1)", 8000);
        if (!events.contains("STATUS,-1,Registered")) events += waitFor("STATUS,-1,Registered", 8000);
        assertTrue(events, events.contains("Trial expired (1)") && events.contains("STATUS,-1,Registered"));
    }

    @Test
    public void startsStopsWithNoThreadLeftAndStartsAgain() throws Exception {
        start("1001");
        registers();
        assertTrue(stackThreads(0).contains("CallManager"));
        assertEquals("ECHOANSWER: abc", sip.TestEcho("abc"));
        assertTrue(sip.SetIdle(true));
        assertTrue(sip.IsIdle());
        sip.SetIdle(false);
        assertFalse(sip.IsIdle());
        sip.FullStop();
        assertEquals("", stackThreads(6000));
        // a new stack in the same app starts; Stop then Start on it: a new SIP user agent, not the stopped one
        start("1001");
        assertTrue(waitFor("START,api", 3000).contains("START,api"));
        Object manager = sip.phone.callManager;
        sip.Stop();
        assertEquals("", stackThreads(6000));
        assertTrue(sip.Start());
        assertNotSame(manager, sip.phone.callManager);
        registers();
        assertTrue(sip.ReStart());
        registers();
        sip.ExitEx();
        assertEquals("", stackThreads(6000));
        sip = null;
    }

    @Test
    public void savedSettingsAreThereForANewStackAndClearedOnesAreGone() throws Exception {
        start("1001");
        assertTrue(sip.SetParameter("registerinterval", 120));
        assertTrue(sip.SetParameter("autoaccept", true));
        assertTrue(sip.SetParameter("maxlines", 3L));
        assertTrue(sip.SetParameters("callerid=Alice\r\ndisplayname=Alice A"));
        assertEquals("120", sip.GetParameter("registerinterval"));
        assertEquals("true", sip.GetParameter("autoaccept"));
        assertEquals("3", sip.GetParameter("maxlines"));
        assertEquals("Alice A", sip.GetParameter("displayname"));
        assertEquals("", sip.GetParameter("nosuchparameter"));
        assertTrue(sip.GetWorkdir(), new java.io.File(sip.GetWorkdir()).isDirectory());
        sip.SaveSettings();
        sip.FullStop();
        stackThreads(6000);

        sip = new SipStack();
        sip.Init(RuntimeEnvironment.getApplication());
        assertEquals("1001", sip.GetParameter("username"));
        assertEquals("120", sip.GetParameter("registerinterval"));
        assertEquals("Alice A", sip.GetParameter("displayname"));
        sip.ClearSettings();
        assertEquals("", sip.GetParameter("username"));
        assertEquals("", sip.GetParameter("registerinterval"));
    }

    @Test
    public void logsFollowTheLogLevelAndAddLog() throws Exception {
        start("1001");
        sip.GetLogs();
        assertTrue(sip.AddLog("first marker line"));
        sip.SetParameter("callerid", "Bob");
        String logs = sip.GetLogs();
        assertTrue(logs, logs.contains("first marker line"));
        assertTrue(logs, logs.contains("apicall"));
        assertEquals("", sip.GetLogs());
        assertTrue(sip.SetLogLevel(1));
        sip.SetParameter("callerid", "Bob");
        logs = sip.GetLogs();
        assertFalse(logs, logs.contains("apicall"));
    }
}
