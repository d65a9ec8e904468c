package com.lanmelio.jvoip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's part, as an app does it: Init, the parameters, Start, Register (this build refuses it: "Trial expired (1)"),
 * a call to 1002 through kamailio, the notifications, Hangup, Stop. Needs the peers running (README: "Run the example").
 * Not part of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
public class SipStackExample {
    @Test
    public void run() throws Exception {
        SipStack sip = new SipStack();
        sip.Init(RuntimeEnvironment.getApplication());
        sip.SetParameter("signalingport", 5080);
        sip.SetParameter("serveraddress", "127.0.0.1");
        sip.SetParameter("username", "1001");
        sip.SetParameter("password", "1001pass");
        sip.SetParameter("usestun", 0); // no NAT check: the peers are on this machine
        sip.Start();
        sip.Register(); // STATUS,-1,Trial expired (1): no REGISTER is sent
        print(sip, 3000);
        sip.Call(-1, "1002");
        print(sip, 5000);
        sip.Hangup();
        print(sip, 2000);
        sip.Stop();
    }

    private static void print(SipStack sip, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            String events = sip.GetNotifications();
            if (events.length() > 0) System.out.print(events);
            Thread.sleep(100);
        }
    }
}
