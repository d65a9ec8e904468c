/*
 * Drives SipStack through start, Stop, Start, ReStart, FullStop and ExitEx, and checks that each
 * of these stops leaves none of the stack's named threads alive. Also covers settings that are
 * saved and then read back by a new stack, the log level, the three ways of writing the log file,
 * and the connectivity check. Thread leaks are found by name with stackThreads, which polls every
 * live thread in the JVM. Log checks go through logsUntil, which collects GetLogs output over
 * time, because each call hands out its lines only once.
 */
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
    /**
     * Names are matched exactly, so other threads in the test JVM are ignored.
     */
    static final List<String> STACK_THREADS = Arrays.asList("CallManager", "UDPmain", "webphonemain", "MAsyncTask");

    /** Names of the stack's threads still alive, after waiting up to millis for them to end. */
    static String stackThreads(long millis) throws InterruptedException {
        // With millis 0 there is one snapshot; otherwise it checks again every 100 ms until none
        // are left or the time is up.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            StringBuilder b = new StringBuilder();
            for (Thread t : Thread.getAllStackTraces().keySet())
                if (t.isAlive() && STACK_THREADS.contains(t.getName())) b.append(t.getName()).append(' ');
            // Returns the names still alive, separated by spaces, or "" once all of them have
            // ended.
            if (b.length() == 0 || System.currentTimeMillis() > end) return b.toString();
            Thread.sleep(100);
        }
    }

    /** The SIP user agent runs: an OPTIONS to kamailio gets its answer. */
    private void answersTheServer() throws InterruptedException {
        awaitSipThread();
        // Drains earlier lines so the answered event that is found belongs to this request.
        sip.GetLogs();
        assertTrue(sip.CapabilityRequest("", ""));
        String logs = logsUntil("EVENT,capability request answered", 4000);
        assertTrue(logs, logs.contains("EVENT,capability request answered"));
    }

    @Test
    public void startsStopsWithNoThreadLeftAndStartsAgain() throws Exception {
        start("1001");
        answersTheServer();
        assertTrue(stackThreads(0).contains("CallManager"));
        assertEquals("ECHOANSWER: abc", sip.TestEcho("abc"));
        assertEquals("1.0", sip.GetVersion());
        assertTrue(sip.SetIdle(true));
        assertTrue(sip.IsIdle());
        sip.SetIdle(false);
        assertFalse(sip.IsIdle());
        sip.FullStop();
        // Up to 6 s is allowed for every stack thread to end after FullStop.
        assertEquals("", stackThreads(6000));
        // a new stack in the same app starts; Stop then Start on it: a new SIP user agent, not the stopped one
        start("1001");
        // Stop is called only after START,api shows this start has run.
        assertTrue(waitFor("START,api", 3000).contains("START,api"));
        // The old manager is kept so the test can show that Start builds a new one.
        Object manager = sip.phone.callManager;
        sip.Stop();
        assertEquals("", stackThreads(6000));
        assertTrue(sip.Start());
        assertNotSame(manager, sip.phone.callManager);
        answersTheServer();
        assertTrue(sip.ReStart());
        answersTheServer();
        sip.ExitEx();
        assertEquals("", stackThreads(6000));
        sip = null;
    }

    @Test
    public void savedSettingsAreThereForANewStackAndClearedOnesAreGone() throws Exception {
        start("1001");
        // The int, boolean and long forms are all read back as strings: "120", "true" and "3".
        assertTrue(sip.SetParameter("registerinterval", 120));
        assertTrue(sip.SetParameter("autoaccept", true));
        assertTrue(sip.SetParameter("maxlines", 3L));
        // SetParameters takes several name=value lines separated by CRLF.
        assertTrue(sip.SetParameters("callerid=Alice\r\ndisplayname=Alice A"));
        assertEquals("120", sip.GetParameter("registerinterval"));
        assertEquals("true", sip.GetParameter("autoaccept"));
        assertEquals("3", sip.GetParameter("maxlines"));
        assertEquals("Alice A", sip.GetParameter("displayname"));
        assertEquals("", sip.GetParameter("nosuchparameter"));
        assertTrue(sip.GetWorkdir(), new java.io.File(sip.GetWorkdir()).isDirectory());
        assertEquals("", sip.GetDeviceID()); // the device has no id yet, then it is the Android id
        android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        assertEquals("9774d56d682e549c", sip.GetDeviceID());
        // Settings are saved before FullStop, so the new stack below can read them back with Init
        // alone, without a start.
        sip.SaveSettings();
        sip.FullStop();
        stackThreads(6000);

        sip = new SipStack();
        sip.Init(RuntimeEnvironment.getApplication());
        // The username given to start was saved along with the values set here.
        assertEquals("1001", sip.GetParameter("username"));
        assertEquals("120", sip.GetParameter("registerinterval"));
        assertEquals("Alice A", sip.GetParameter("displayname"));
        // ClearSettings removes the saved values, so both now read as "".
        sip.ClearSettings();
        assertEquals("", sip.GetParameter("username"));
        assertEquals("", sip.GetParameter("registerinterval"));
    }

    @Test
    public void logsFollowTheLogLevelAndAddLog() throws Exception {
        start("1001");
        // Throws away the start-up lines so that what follows comes only from this test.
        sip.GetLogs();
        assertTrue(sip.AddLog("first marker line"));
        sip.SetParameter("callerid", "Bob");
        String logs = sip.GetLogs();
        assertTrue(logs, logs.contains("first marker line"));
        assertTrue(logs, logs.contains("apicall"));
        // The lines were handed out by the previous call, so nothing is left.
        assertEquals("", sip.GetLogs());
        assertTrue(sip.SetLogLevel(1));
        sip.SetParameter("callerid", "Bob");
        logs = sip.GetLogs();
        // At level 1 the "apicall" line that a SetParameter call wrote before is no longer logged.
        assertFalse(logs, logs.contains("apicall"));
    }

    private static boolean loggerAlive() {
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.isAlive() && t.getName().equals("Logger")) return true;
        return false;
    }

    @Test
    public void theLogFileIsWrittenByTheLoggerThreadOrDirectly() throws Exception {
        java.io.File dir = new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), "logs");
        java.io.File file = new java.io.File(dir, "sipstack_log.txt");
        // useloggerthread 1: the "Logger" thread writes the file; 0: log() writes it; canlogtofile false: no file
        for (String mode : new String[] {"1", "0", "nofile"}) {
            // The file is deleted each round, so its text can only come from the current mode.
            file.delete();
            start("1001", "logpath", dir.getPath(), "useloggerthread", mode.equals("1") ? "1" : "0", "canlogtofile", String.valueOf(!mode.equals("nofile")));
            assertTrue(sip.AddLog("file marker " + mode));
            // The mode is the assertion message, so a failure shows which mode broke.
            assertEquals(mode, mode.equals("1"), loggerAlive());
            sip.FullStop(); // flushes the file
            sip = null;
            // The loop waits for the old Logger thread to end, so the next round's loggerAlive
            // check does not see it.
            for (int i = 0; i < 100 && loggerAlive(); i++) Thread.sleep(50); // the Logger thread ends with its stack
            String text = file.exists() ? new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8") : "";
            assertEquals(mode, !mode.equals("nofile"), text.contains("file marker " + mode) && text.contains("EVENT,sip stack thread started"));
        }
    }

    @Test
    public void theNetworkCheckTellsTheEngineWhetherTheNetworkIsUp() throws Exception {
        org.robolectric.shadows.ShadowConnectivityManager cm = org.robolectric.Shadows.shadowOf((android.net.ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE));
        // A CONNECTING network has NetworkInfo but is not connected, so the first check reports
        // "not connected".
        cm.setActiveNetworkInfo(network(android.net.NetworkInfo.DetailedState.CONNECTING)); // a network, not up yet
        start("1001");
        com.lanmelio.mizudroid.sipstack.SipCore core = sip.phone.core;
        String logs = logsUntil("EVENT,connectivity check: ", 6000); // the first check, 3 s after start
        assertTrue(logs, logs.contains("EVENT,connectivity check: not connected"));
        // After a failed check, lastFailTime is set while lastSuccessTime is still 0.
        assertTrue(core.networkState() == 0 && core.lastFailTime != 0 && core.lastSuccessTime == 0);
        cm.setActiveNetworkInfo(network(android.net.NetworkInfo.DetailedState.CONNECTED));
        sip.SetIdle(false); // wakes the check thread
        logs = logsUntil("EVENT,connectivity check (secondary): ", 6000);
        assertTrue(logs, logs.contains("EVENT,network changed 1/") && logs.contains("(secondary): connected"));
        assertEquals(3, core.networkState()); // connected and online
        cm.setActiveNetworkInfo(null); // no network at all
        // The shadow clock is moved forward instead of sleeping, so the check can run again
        // without a real wait.
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(9)); // past the 8 s after a check
        sip.SetIdle(false);
        logs = logsUntil("EVENT,connectivity check (secondary): ", 6000);
        assertTrue(logs, logs.contains("EVENT,network changed down") && logs.contains("(secondary): not connected"));
        // The fail time is now later than the last success, and the state falls back to 0.
        assertTrue(core.networkState() == 0 && core.lastFailTime > core.lastSuccessTime);
    }

    private static android.net.NetworkInfo network(android.net.NetworkInfo.DetailedState state) {
        // A Wi-Fi network with subtype 0 that is always available, and counts as connected only in
        // the CONNECTED state.
        return org.robolectric.shadows.ShadowNetworkInfo.newInstance(state, android.net.ConnectivityManager.TYPE_WIFI, 0, true, state == android.net.NetworkInfo.DetailedState.CONNECTED);
    }

    /** The stack's log lines (each handed out once) until one contains the text, or the time is up. */
    private String logsUntil(String text, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        StringBuilder logs = new StringBuilder();
        while (System.currentTimeMillis() < end && logs.append(sip.GetLogs()).indexOf(text) < 0) Thread.sleep(50);
        return logs.toString();
    }
}
