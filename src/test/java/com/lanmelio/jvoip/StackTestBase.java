package com.lanmelio.jvoip;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** One SipStack started as an app starts it, against kamailio on 127.0.0.1:5060, and stopped after each test. */
public abstract class StackTestBase {
    protected SipStack sip;

    /** A fresh kamailio for each test: no registration of an earlier test is left to fork calls to. */
    @Before
    public void peers() throws Exception {
        Peers.startKamailio();
    }

    /**
     * Init, server/user/password parameters, the given name/value pairs, Start; returns once the SIP user agent has
     * opened its transports (no registration: this build refuses Register()).
     */
    protected SipStack start(String user, String... params) throws InterruptedException {
        sip = new SipStack();
        sip.Init(RuntimeEnvironment.getApplication());
        sip.SetParameter("loglevel", 5);
        sip.SetParameter("signalingport", 5080);
        sip.SetParameter("serveraddress", "127.0.0.1");
        sip.SetParameter("username", user);
        sip.SetParameter("password", user + "pass");
        // a NAT check (usestun) probes this machine, not the default servers the code names
        sip.SetParameter("stunserver", "127.0.0.1");
        sip.SetParameter("stunserver2", "127.0.0.1");
        for (int i = 0; i + 1 < params.length; i += 2) sip.SetParameter(params[i], params[i + 1]);
        sip.Start();
        awaitSipThread();
        return sip;
    }

    /** Waits (up to 5 s) until the stack's SIP user agent has opened its transports. */
    protected void awaitSipThread() throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            ShadowLooper.idleMainLooper();
            if (sip.phone.callManager != null && sip.phone.callManager.initDone) return;
        }
    }

    /** The SIP address the stack listens on (port 5080, or the next free one while a stopped stack still holds it), where SIPp sends straight to it. */
    protected String stackAddress() {
        return "127.0.0.1:" + sip.phone.core.signalingPort;
    }

    /** Collects notifications until one contains the text, or the time is up; returns all collected. */
    protected String waitFor(String text, long millis) throws InterruptedException {
        StringBuilder all = new StringBuilder();
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            all.append(sip.GetNotifications());
            if (all.indexOf(text) >= 0) break;
            Thread.sleep(50);
        }
        return all.toString();
    }

    /** FullStop, then the SIPp runs end and the stack's SIP port is free again before the next test. */
    @After
    public void stop() throws Exception {
        if (sip != null) sip.FullStop();
        Peers.stopAll();
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            try {
                new java.net.DatagramSocket(5080).close();
                return;
            } catch (java.net.SocketException busy) {
                Thread.sleep(100);
            }
        }
    }
}
