package com.lanmelio.jvoip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Presence and BLF subscriptions against a SIPp notifier, voicemail, contacts kept over a restart, the blacklist. */
@RunWith(RobolectricTestRunner.class)
public class PresenceContactsTest extends StackTestBase {

    /** SIPp as 1002 on 5065 answering one SUBSCRIBE of EVENT with a NOTIFY (CTYPE, BODY), then the un-SUBSCRIBE. */
    static Peers.Sipp notifier(String event, String ctype, String body) throws Exception {
        Peers.Sipp n = Peers.sipp("notifier", 5065, "127.0.0.1:5060", "-s", "1002", "-key", "event", event, "-key", "ctype", ctype, "-key", "body", body);
        Peers.register("1002", 5065);
        return n;
    }

    @Test
    public void presenceComesFromTheNotifyIntoTheContact() throws Exception {
        Peers.Sipp n = notifier("presence", "application/pidf+xml", "<?xml version=\"1.0\"?><presence xmlns=\"urn:ietf:params:xml:ns:pidf\" "
                + "entity=\"sip:1002@127.0.0.1\"><tuple id=\"t1\"><status><basic>open</basic></status><note>At lunch</note></tuple></presence>");
        start("1001").Register();
        waitFor("STATUS,-1,Registered", 8000);
        assertTrue(sip.SetContacts("name=Bob,phone=1002\r\nname=Ann,phone=1003"));
        assertEquals("Unknown", sip.GetContactPresence("Bob"));

        assertTrue(sip.CheckPresence("1002"));
        String events = waitFor("PRESENCE,1002,", 8000);
        assertTrue(events, events.contains("PRESENCE,1002,Online,At lunch"));
        assertEquals("Online", sip.GetContactPresence("Bob"));
        assertEquals("Online", sip.GetContactPresenceStr("1002"));
        assertEquals("Unknown", sip.GetContactPresence("Ann"));
        assertEquals("Unknown", sip.GetContactPresence("Nobody"));
        assertEquals("", sip.GetContactPresenceStr("Nobody"));

        // a user nobody registered: the SUBSCRIBE fails at kamailio
        assertFalse(sip.NewUser("1003"));
        events = waitFor("PRESENCE,1003,", 8000);
        assertTrue(events, events.contains("PRESENCE,1003,Unknown,404 Not Found"));

        assertTrue(sip.Unsubscribe());
        assertEquals(n.messages(), 0, n.await(10));
        String trace = n.messages();
        assertTrue(trace, trace.contains("Event: presence") && trace.contains("Expires: 0"));

        assertFalse(sip.SetPresenceStatus(""));
        sip.SetPresenceStatus("Away");
        assertEquals("Away", sip.GetPresenceStatus());
        String publish = "";
        for (long end = System.currentTimeMillis() + 3000; !publish.startsWith("PUBLISH") && System.currentTimeMillis() < end; Thread.sleep(20))
            publish = sip.GetSIPMessage(-1, 1, 3);
        assertTrue(publish, publish.startsWith("PUBLISH sip:1001@") && publish.contains("<rpid:away/>"));
        assertFalse(sip.SetPresenceStatus("Away"));
    }

    @Test
    public void blfStateComesFromTheDialogNotify() throws Exception {
        Peers.Sipp n = notifier("dialog", "application/dialog-info+xml", "<?xml version=\"1.0\"?><dialog-info xmlns=\"urn:ietf:params:xml:ns:dialog-info\" "
                + "version=\"1\" state=\"full\" entity=\"sip:1002@127.0.0.1\"><dialog id=\"d1\" direction=\"initiator\"><state>confirmed</state>"
                + "<remote><identity>sip:1003@127.0.0.1</identity></remote></dialog></dialog-info>");
        start("1001").Register();
        waitFor("STATUS,-1,Registered", 8000);
        assertTrue(sip.CheckBLF("1002"));
        String events = waitFor("BLF,1002,", 8000);
        assertTrue(events, events.contains("BLF,1002,confirmed,initiator,1003"));
        assertFalse(sip.DisableBLF(""));
        assertTrue(sip.DisableBLF("1002"));
        assertFalse(sip.DisableBLF("1002"));
        assertTrue(sip.Unsubscribe());
        assertEquals(n.messages(), 0, n.await(10));
        assertTrue(n.messages().contains("Event: dialog"));

        // voicemail (message-summary) needs licence level 30: this build's trial is 10
        assertFalse(sip.CheckVoicemail(-1));
        assertTrue(sip.GetLogs().contains("ERROR,voicemail not available with this license"));
    }

    @Test
    public void contactsAreKeptOverARestart() throws Exception {
        start("1001");
        assertFalse(sip.SetContacts("no pairs here"));
        assertTrue(sip.SetContacts("name=Bob,phone=1002,sip=1002@127.0.0.1\r\nname=Ann,phone=1003"));
        assertTrue(sip.AddContact("name=Carl,phone=555,speeddial=3"));
        assertFalse(sip.AddContact("phone=777"));
        assertTrue(sip.SetContactName("Ann", "Anna"));
        assertTrue(sip.SetContactPhone("Anna", "1004"));
        assertTrue(sip.SetContactSIP("Anna", "anna@example.com"));
        assertTrue(sip.SetContactSpeedDial("Anna", "7"));
        assertTrue(sip.SetContactStatus("Anna", "Busy"));
        assertTrue(sip.SetContact("Carl", "status=Away,phone=556"));
        assertFalse(sip.SetContactPhone("Nobody", "1"));
        assertEquals("1004", sip.GetContactPhone("Anna"));
        assertEquals("anna@example.com", sip.GetContactSIP("anna@example.com"));
        assertEquals("Anna", sip.GetContactName("1004"));
        assertEquals("7", sip.GetContactSpeedDial("Anna"));
        assertEquals("name=Carl,phone=556,sip=,status=Away,speeddial=3\r\n", sip.GetContact("Carl"));
        assertTrue(sip.DelContact("Bob"));
        assertFalse(sip.DelContact("Bob"));
        String all = sip.GetContacts();
        assertEquals("name=Anna,phone=1004,sip=anna@example.com,status=Busy,speeddial=7\r\nname=Carl,phone=556,sip=,status=Away,speeddial=3\r\n", all);

        long end = System.currentTimeMillis() + 3000;
        while (!all.equals(sip.phone.core.getSetting("contacts")) && System.currentTimeMillis() < end) Thread.sleep(20);
        sip.FullStop();
        start("1001").Register();
        waitFor("STATUS,-1,Registered", 8000);
        assertEquals(all, sip.GetContacts());

        assertFalse(sip.PushContactlist(""));
        sip.PushContactlist("1002,1003");
        assertTrue(sip.phone.core.contactList.contains("1002,1003"));
        assertFalse(sip.NumExists());
    }

    @Test
    public void aCallFromABlacklistedUserIsRefused() throws Exception {
        start("1001").Register();
        waitFor("STATUS,-1,Registered", 8000);
        assertTrue(sip.SetBlacklist("sip"));
        assertTrue(sip.AddToBlacklist("sipp"));
        assertTrue(sip.AddToBlacklist("sipp"));
        assertEquals("sip,sipp", sip.GetBlacklist());
        Peers.Sipp caller = Peers.sipp("caller", 5061, "127.0.0.1:5060", "-s", "1001", "-d", "1500", "-mp", "6061");
        caller.await(15);
        String trace = caller.messages();
        assertTrue(trace, trace.contains("SIP/2.0 603 Decline"));
        assertFalse(waitFor(",Ringing...,", 500).contains(",Ringing...,"));
        String invite = sip.GetLastRecInvite();
        assertTrue(invite, invite.startsWith("INVITE sip:1001@") && invite.contains("sip:sipp@"));
    }
}
