/*
 * Presence and BLF are tested without a registration, which the stack defers, and voicemail, which
 * it refuses. The contact list is tested with its setters, its lookups and its persistence over
 * FullStop and a restart. The blacklist is tested by refusing an incoming call. The presence test
 * registers a SIPp notifier as 1002, then checks the deferred lists in the core and that the
 * notifier's trace holds no SUBSCRIBE or PUBLISH.
 */
package com.lanmelio.jvoip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Presence and BLF, which subscribe on top of a registration (none in this build), voicemail, contacts kept over a
 * restart, the blacklist.
 */
@RunWith(RobolectricTestRunner.class)
public class PresenceContactsTest extends StackTestBase {

    /**
     * CheckPresence, NewUser, CheckBLF and SetPresenceStatus send their SUBSCRIBE or PUBLISH only once registered: here
     * they keep their lists for later, and SIPp as 1002, ready to answer a SUBSCRIBE, receives nothing.
     */
    @Test
    public void presenceAndBlfWaitForARegistration() throws Exception {
        // The notifier gets its event, content type and body through -key and listens on 5065,
        // where 1002 is registered.
        Peers.Sipp n = Peers.sipp("notifier", 5065, "127.0.0.1:5060", "-s", "1002", "-key", "event", "presence", "-key", "ctype",
                "application/pidf+xml", "-key", "body", "<presence/>");
        Peers.register("1002", 5065);
        start("1001");
        assertTrue(sip.SetContacts("name=Bob,phone=1002\r\nname=Ann,phone=1003"));
        // This call drains the logs gathered so far, so the next contains check sees only what
        // CheckPresence wrote.
        sip.GetLogs();
        assertFalse(sip.CheckPresence("1002"));
        assertTrue(sip.GetLogs().contains("API_CheckPresence will be handled later: 1002"));
        // The core's lists are read directly: presenceUserList holds the bare user, while
        // blfUserList wraps each entry in commas.
        assertEquals("1002", sip.phone.core.presenceUserList);
        assertFalse(sip.NewUser("1003"));
        assertFalse(sip.CheckBLF("1002"));
        assertEquals(",1002,", sip.phone.core.blfUserList);
        // DisableBLF refuses an empty user, removes 1002 once with true, and gives false the
        // second time because 1002 is gone.
        assertFalse(sip.DisableBLF(""));
        assertTrue(sip.DisableBLF("1002"));
        assertFalse(sip.DisableBLF("1002"));
        assertFalse(sip.SetPresenceStatus(""));
        // The result is not asserted; GetPresenceStatus checks that "Away" was stored.
        sip.SetPresenceStatus("Away");
        assertEquals("Away", sip.GetPresenceStatus());
        assertTrue(sip.Unsubscribe());
        // waitFor("never") only pauses 2 s, so any SUBSCRIBE or PUBLISH would have time to reach
        // SIPp before its trace is read.
        waitFor("never", 2000);
        assertEquals("Unknown", sip.GetContactPresence("Bob"));
        assertEquals("", sip.GetContactPresenceStr("Nobody"));
        assertFalse(n.messages(), n.messages().contains("SUBSCRIBE") || n.messages().contains("PUBLISH"));
        assertFalse(sip.GetSIPMessage(-1, 1, 3).startsWith("PUBLISH"));

        // voicemail (message-summary) needs licence level 30: this build's trial is 10
        assertFalse(sip.CheckVoicemail(-1));
        assertTrue(sip.GetLogs().contains("ERROR,voicemail not available with this license"));
    }

    @Test
    public void contactsAreKeptOverARestart() throws Exception {
        start("1001");
        // Text without name=value pairs is refused, as is a contact without a name.
        assertFalse(sip.SetContacts("no pairs here"));
        assertTrue(sip.SetContacts("name=Bob,phone=1002,sip=1002@127.0.0.1\r\nname=Ann,phone=1003"));
        assertTrue(sip.AddContact("name=Carl,phone=555,speeddial=3"));
        assertFalse(sip.AddContact("phone=777"));
        assertTrue(sip.SetContactName("Ann", "Anna"));
        assertTrue(sip.SetContactPhone("Anna", "1004"));
        assertTrue(sip.SetContactSIP("Anna", "anna@example.com"));
        assertTrue(sip.SetContactSpeedDial("Anna", "7"));
        assertTrue(sip.SetContactStatus("Anna", "Busy"));
        // SetContact changes only the fields it names: status and phone change here, while
        // speeddial 3 is kept.
        assertTrue(sip.SetContact("Carl", "status=Away,phone=556"));
        assertFalse(sip.SetContactPhone("Nobody", "1"));
        assertEquals("1004", sip.GetContactPhone("Anna"));
        assertEquals("anna@example.com", sip.GetContactSIP("anna@example.com"));
        assertEquals("Anna", sip.GetContactName("1004"));
        assertEquals("7", sip.GetContactSpeedDial("Anna"));
        // Each contact is written as name, phone, sip, status, speeddial and ends with CRLF; an
        // empty SIP address still appears as "sip=".
        assertEquals("name=Carl,phone=556,sip=,status=Away,speeddial=3\r\n", sip.GetContact("Carl"));
        assertTrue(sip.DelContact("Bob"));
        assertFalse(sip.DelContact("Bob"));
        String all = sip.GetContacts();
        assertEquals("name=Anna,phone=1004,sip=anna@example.com,status=Busy,speeddial=7\r\nname=Carl,phone=556,sip=,status=Away,speeddial=3\r\n", all);

        // This polls up to 3 s until the stored "contacts" setting equals GetContacts, so FullStop
        // does not come before the list is saved; the restart must then read it back.
        long end = System.currentTimeMillis() + 3000;
        while (!all.equals(sip.phone.core.getSetting("contacts")) && System.currentTimeMillis() < end) Thread.sleep(20);
        sip.FullStop();
        start("1001");
        assertEquals(all, sip.GetContacts());

        // An empty list is refused; a non-empty one ends up in the core's contactList.
        assertFalse(sip.PushContactlist(""));
        sip.PushContactlist("1002,1003");
        assertTrue(sip.phone.core.contactList.contains("1002,1003"));
        assertFalse(sip.NumExists());
    }

    @Test
    public void aCallFromABlacklistedUserIsRefused() throws Exception {
        start("1001");
        // Entries are joined with commas; adding "sipp" a second time still returns true but keeps
        // one entry, so the list is "sip,sipp".
        assertTrue(sip.SetBlacklist("sip"));
        assertTrue(sip.AddToBlacklist("sipp"));
        assertTrue(sip.AddToBlacklist("sipp"));
        assertEquals("sip,sipp", sip.GetBlacklist());
        // The caller sends its INVITE straight to the stack and must get 603 Decline, with no
        // Ringing notification; the refused INVITE is still kept as the last received one.
        Peers.Sipp caller = Peers.sipp("caller", 5061, stackAddress(), "-s", "1001", "-d", "1500", "-mp", "6061");
        caller.await(15);
        String trace = caller.messages();
        assertTrue(trace, trace.contains("SIP/2.0 603 Decline"));
        assertFalse(waitFor(",Ringing...,", 500).contains(",Ringing...,"));
        String invite = sip.GetLastRecInvite();
        assertTrue(invite, invite.startsWith("INVITE sip:1001@") && invite.contains("sip:sipp@"));
    }
}
