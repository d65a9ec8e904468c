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

    /** Init, server/user/password parameters, the given name/value pairs, Start. */
    protected SipStack start(String user, String... params) {
        sip = new SipStack();
        sip.Init(RuntimeEnvironment.getApplication());
        sip.SetParameter("loglevel", 5);
        sip.SetParameter("signalingport", 5080);
        sip.SetParameter("serveraddress", "127.0.0.1");
        sip.SetParameter("username", user);
        sip.SetParameter("password", user + "pass");
        for (int i = 0; i + 1 < params.length; i += 2) sip.SetParameter(params[i], params[i + 1]);
        sip.Start();
        return sip;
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
