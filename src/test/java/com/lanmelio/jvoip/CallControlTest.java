/*
 * Places, refuses and accepts calls through SipStack against kamailio on 5060 and SIPp scenarios
 * from Peers, then checks their effect on the wire. A far end on 5062 is registered as 1002 before
 * its SIPp starts, and its SDP points RTP at a local DatagramSocket that Rtp.listen reads, so
 * mute, DTMF and header extensions are seen as packets. Signalling is checked in each SIPp's
 * message trace after await. State that the stack changes asynchronously is polled in short rounds
 * through waitFor. firstSrtpPayloadByte redoes the SRTP key derivation and the counter-mode step,
 * so the encrypted DTMF payload can be read.
 */
package com.lanmelio.jvoip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Calls placed, answered, refused and ended, and the controls of a running call, against kamailio and SIPp. */
@RunWith(RobolectricTestRunner.class)
public class CallControlTest extends StackTestBase {
    /**
     * A direct URI with the port where the far end's SIPp listens.
     */
    static final String FAR = "sip:1002@127.0.0.1:5062";

    /** SIPp answering calls on 5062 (registered there as 1002), its SDP pointing RTP at rtpPort; re-INVITE, INFO and REFER are answered. */
    static Peers.Sipp controlledCallee(int rtpPort, String... extra) throws Exception {
        // The fixed options come first and extra ones are appended after them; 1002 is registered
        // at 5062 before SIPp starts, so kamailio can route calls for 1002 there.
        String[] args = new String[] {"-s", "1002", "-mp", "6062", "-key", "rtpport", Integer.toString(rtpPort)};
        String[] all = new String[args.length + extra.length];
        System.arraycopy(args, 0, all, 0, args.length);
        System.arraycopy(extra, 0, all, args.length, extra.length);
        Peers.register("1002", 5062);
        return Peers.sipp("callee_ctl", 5062, "127.0.0.1:5060", all);
    }


    /** What a socket in the far end's place receives for some time: packet count, DTMF events, extension words. */
    static final class Rtp {
        /**
         * Counts of valid RTP packets, of those with payload type 101, and of those carrying a
         * header extension, plus the last extension seen.
         */
        int packets, dtmf, withExtension;
        String lastExtension = "";

        /**
         * Reads packets until millis have passed; the 100 ms receive timeout lets the loop check
         * the deadline while nothing arrives.
         */
        static Rtp listen(DatagramSocket sock, long millis) throws Exception {
            Rtp r = new Rtp();
            byte[] buf = new byte[2048];
            long end = System.currentTimeMillis() + millis;
            sock.setSoTimeout(100);
            while (System.currentTimeMillis() < end) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                try {
                    sock.receive(p);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                // Skips anything shorter than a 12-byte RTP header, or whose top two bits are not
                // RTP version 2.
                if (p.getLength() < 12 || (buf[0] & 0xC0) != 0x80) continue;
                r.packets++;
                // The payload type is the low seven bits of the second byte; packets of type 101
                // are counted as DTMF events.
                if ((buf[1] & 0x7F) == 101) r.dtmf++;
                // Bit 0x10 of the first byte marks a header extension: bytes 12-13 hold its
                // profile and bytes 16-19 its first data word, so "abcd" sent with id 1 reads
                // 0001:61626364.
                if ((buf[0] & 0x10) != 0 && p.getLength() >= 20) {
                    r.withExtension++;
                    r.lastExtension = String.format("%02x%02x:%02x%02x%02x%02x", buf[12], buf[13], buf[16], buf[17], buf[18], buf[19]);
                }
            }
            return r;
        }
    }

    @Test
    public void callsADirectUriAndCancelsWhileRinging() throws Exception {
        start("1001");
        // An empty number is refused.
        assertFalse(sip.Call(-1, ""));
        Peers.register("1002", 5062);
        Peers.Sipp ring = Peers.sipp("callee_ring", 5062, "127.0.0.1:5060", "-s", "1002");
        assertTrue(sip.CallEx(-1, FAR, 0));
        String events = waitFor(",Ringing...,", 8000);
        assertTrue(events, events.contains(",Ringing...,"));
        assertTrue(sip.HasCallInProgress());
        assertFalse(sip.HasCallInSpeaking());
        // Hanging up while the call rings must send a CANCEL for the URI, and afterwards no call
        // is left, so a second Hangup fails.
        assertTrue(sip.Hangup(-1));
        assertEquals(ring.messages(), 0, ring.await(10));
        assertTrue(ring.messages(), ring.messages().contains("CANCEL " + FAR));
        events = waitFor(",Call Finished,", 5000);
        assertTrue(events, events.contains(",Call Finished,"));
        assertFalse(sip.Hangup(-1)); // no call left
    }

    @Test
    public void refusesRejectsForwardsIgnoresAndAcceptsIncomingCalls() throws Exception {
        start("1001");
        // With no incoming call, all three are refused.
        assertFalse(sip.Reject(-1));
        assertFalse(sip.Forward(-1, "1003"));
        assertFalse(sip.Ignore(-1));
        // Each case pairs an action with the response the caller must see: Reject gives 486,
        // RejectEx with "603" gives 603 Decline, Forward gives a 302 whose Contact names 1003, and
        // Ignore sends nothing until the later Reject gives the 486.
        String[][] cases = {{"reject", "SIP/2.0 486 Busy Here"}, {"603", "SIP/2.0 603 Decline"}, {"forward", "SIP/2.0 302"}, {"ignore", "SIP/2.0 486"}};
        for (String[] c : cases) {
            Peers.Sipp caller = Peers.sipp("caller_refused", 5061, stackAddress(), "-s", "1001", "-mp", "6061");
            String events = waitFor(",Ringing...,", 8000);
            assertTrue(events, events.contains(",Ringing...,"));
            assertEquals("SIPp", sip.GetCallerID(-1));
            assertTrue(sip.GetIncomingDisplay(-1), sip.GetIncomingDisplay(-1).contains("SIPp"));
            assertTrue(sip.StopRing(-1) && sip.StartRing(-1));
            if (c[0].equals("reject")) assertTrue(sip.Reject(-1));
            else if (c[0].equals("forward")) assertTrue(sip.Forward(-1, "1003"));
            else if (c[0].equals("ignore")) {
                assertTrue(sip.Ignore(-1));
                // Waiting for text that never comes serves as a one-second pause, during which an
                // ignored call must draw no 4xx.
                waitFor("never", 1000);
                assertFalse(caller.messages(), caller.messages().contains("SIP/2.0 4"));
                assertTrue(sip.Reject(-1));
            } else assertTrue(sip.RejectEx(-1, c[0]));
            assertEquals(caller.messages(), 0, caller.await(10));
            assertTrue(caller.messages(), caller.messages().contains(c[1]));
            if (c[0].equals("forward")) assertTrue(caller.messages(), caller.messages().contains("Contact: <sip:1003@"));
            // Waits for the call to end, so the next case starts with no call.
            waitFor(",Call Finished,", 3000);
        }
        // Nothing rings yet, so AcceptStrict fails.
        assertFalse(sip.AcceptStrict(-1));
        Peers.Sipp caller = Peers.sipp("caller", 5061, stackAddress(), "-s", "1001", "-d", "500", "-mp", "6061");
        waitFor(",Ringing...,", 8000);
        assertTrue(sip.AcceptStrict(-1));
        assertEquals(caller.messages(), 0, caller.await(10));
        assertTrue(caller.messages().contains("SIP/2.0 200 OK"));
    }

    private int mutedAfter(int line) throws Exception {
        // Polls IsMuted up to 40 times at 50 ms, about two seconds, until it is positive, and
        // returns the last value.
        for (int i = 0; i < 40 && sip.IsMuted(line) <= 0; i++) waitFor("never", 50);
        return sip.IsMuted(line);
    }

    @Test
    public void controlsARunningCall() throws Exception {
        start("1001");
        // The UUI set before the call goes out as a User-to-User header on the INVITE.
        assertTrue(sip.SetUUI(-1, "0102", 0));
        // Port 6090 is the one controlledCallee's SDP names, so the stack's RTP for the call
        // arrives on this socket.
        try (DatagramSocket rtp = new DatagramSocket(6090, InetAddress.getByName("127.0.0.1"))) {
            Peers.Sipp far = controlledCallee(6090);
            assertTrue(sip.Call(-1, FAR));
            String events = waitFor(",In Call,", 8000);
            assertTrue(events, events.contains(",In Call,"));
            assertTrue(far.messages(), far.messages().contains("User-to-User: 0102"));
            assertTrue(Rtp.listen(rtp, 600).packets > 10);

            assertTrue(sip.Mute(1, true, 0));
            assertEquals(1, mutedAfter(1));
            // The first listen drains packets sent before the mute took effect; after it, at most
            // one packet may arrive.
            Rtp.listen(rtp, 200);
            assertTrue(Rtp.listen(rtp, 600).packets <= 1);
            assertTrue(sip.MuteEx(1, false, 0));
            waitFor("never", 300);
            assertEquals(0, sip.IsMuted(1));
            assertTrue(Rtp.listen(rtp, 600).packets > 10);

            assertTrue(sip.Dtmf(1, "12"));
            assertTrue(Rtp.listen(rtp, 1000).dtmf > 0);
            // dtmfmode 1 sends the digit as a SIP INFO carrying Signal=5 instead of RTP; setting 0
            // afterwards restores RTP for the extension checks.
            sip.SetParameter("dtmfmode", "1");
            assertTrue(sip.Dtmf(1, "5"));
            waitFor("INFO,OK", 3000);
            assertTrue(far.messages(), far.messages().contains("Signal=5"));
            sip.SetParameter("dtmfmode", "0");
            assertTrue(sip.RTPHeaderExtension(1, 1, "abcd"));
            Rtp r = Rtp.listen(rtp, 500);
            assertTrue(r.withExtension > 0);
            assertEquals("0001:61626364", r.lastExtension);
            assertTrue(sip.ED137PTT(1, 1));
            assertEquals("0067:20000000", Rtp.listen(rtp, 500).lastExtension);
            // ED137PTT refuses the value 9.
            assertFalse(sip.ED137PTT(1, 9));

            assertTrue(sip.Hold(1, true));
            // Hold is applied asynchronously, so it is polled for about two seconds; its re-INVITE
            // carries a=sendonly, and the a=sendrecv in the final trace shows that HoldChange
            // resumed the call.
            for (int i = 0; i < 40 && sip.IsOnHold(1) == 0; i++) waitFor("never", 50);
            assertTrue(sip.IsOnHold(1) > 0);
            assertTrue(far.messages(), far.messages().contains("a=sendonly"));
            assertTrue(sip.HoldChange(1));
            for (int i = 0; i < 40 && sip.IsOnHold(1) != 0; i++) waitFor("never", 50);
            assertEquals(0, sip.IsOnHold(1));

            assertTrue(sip.Info(1, "hello"));
            events = waitFor("INFO,OK", 3000);
            assertTrue(events, events.contains("INFO,OK,1,200"));
            assertTrue(sip.SendUSSD(1, "INFO", "*100#"));
            // SendUSSD refuses an empty method or an empty string.
            assertFalse(sip.SendUSSD(1, "", "*100#"));
            assertFalse(sip.SendUSSD(1, "INFO", ""));
            waitFor("INFO,OK", 3000);
            assertTrue(far.messages(), far.messages().contains("<ussd-string>*100#</ussd-string>"));

            // Transfer is refused and logged as not allowed, and conference is refused for lack of
            // a licence; no REFER may reach the far end.
            assertFalse(sip.Transfer(1, "1003"));
            assertFalse(sip.Conf(1, "1003"));
            assertFalse(sip.ConfEx(1, "1003", true));
            String logs = sip.GetLogs();
            assertTrue(logs, logs.contains("EVENT,Transfer not allowed") && logs.contains("EVENT,No license for conference"));
            assertFalse(sip.PeerIsMizu(1));
            assertFalse(sip.ServerIsMizu());

            assertTrue(sip.Hangup(1));
            assertEquals(far.messages(), 0, far.await(10));
            String trace = far.messages();
            assertTrue(trace, trace.contains("INFO " + FAR) && trace.contains("hello") && trace.contains("a=sendrecv"));
            assertFalse(trace, trace.contains("REFER "));
        }
    }

    /** A hold that the far end refuses (488) leaves the call as it was: what the far end sends is still played. */
    @Test
    public void aRefusedHoldKeepsPlayingTheFarEnd() throws Exception {
        start("1001");
        try (DatagramSocket rtp = new DatagramSocket(6090, InetAddress.getByName("127.0.0.1"))) {
            Peers.register("1002", 5062);
            // This scenario answers the hold re-INVITE with 488.
            Peers.Sipp far = Peers.sipp("callee_refuse_hold", 5062, "127.0.0.1:5060", "-s", "1002", "-mp", "6062", "-key", "rtpport", "6090");
            assertTrue(sip.Call(-1, FAR));
            String events = waitFor(",In Call,", 8000);
            assertTrue(events, events.contains(",In Call,"));
            assertTrue(sip.Hold(1, true));
            String logs = "";
            // Gathers logs and events for up to 60 rounds until the stack logs the 488; the call
            // must then not be on hold.
            for (int i = 0; i < 60 && !logs.contains("re-invite failed: 488"); i++) logs += sip.GetLogs() + waitFor("never", 50);
            assertEquals(0, sip.IsOnHold(1));
            // The first m=audio line in the far end's trace gives the port the packets below are
            // sent to.
            Matcher port = Pattern.compile("m=audio (\\d+)").matcher(far.messages());
            assertTrue(far.messages(), port.find());
            com.lanmelio.mizudroid.sipstack.CallSession call = sip.phone.callManager.firstCall();
            for (int i = 0; i < 60 && call.player == null; i++) waitFor("never", 50);
            // The player's private playCount before the packets are sent; it must grow if the
            // refused hold left playback running.
            long played = ReflectionHelpers.getField(call.player, "playCount");
            // 172 bytes is a 12-byte header plus 160 payload bytes; 0x80 sets version 2, a zero
            // second byte is payload type 0 (PCMU), and byte 3 gives each packet its own sequence
            // number.
            byte[] pcmu = new byte[172];
            java.util.Arrays.fill(pcmu, (byte) 0xFF); // PCMU silence: an all-zero first packet counts as a keep-alive
            pcmu[0] = (byte) 0x80;
            pcmu[1] = 0;
            for (int i = 0; i < 20; i++) {
                pcmu[3] = (byte) i;
                rtp.send(new DatagramPacket(pcmu, pcmu.length, InetAddress.getByName("127.0.0.1"), Integer.parseInt(port.group(1))));
                Thread.sleep(20);
            }
            waitFor("never", 300);
            assertTrue((long) ReflectionHelpers.getField(call.player, "playCount") > played);
            assertTrue(sip.Hangup(1));
            assertEquals(far.messages(), 0, far.await(10));
        }
    }

    /** RFC 2833 digits on an SRTP call are encrypted with the rest of the payload, so the far end reads the digit sent. */
    @Test
    public void sendsDigitsEncryptedOnAnSrtpCall() throws Exception {
        start("1001");
        try (DatagramSocket rtp = new DatagramSocket(6091, InetAddress.getByName("127.0.0.1"))) {
            // The caller offers SRTP and takes RTP on 6091, where the stack's packets are read.
            Peers.Sipp caller = Peers.sipp("caller_srtp", 5061, stackAddress(), "-s", "1001", "-d", "3000", "-mp", "6061", "-key", "rtpport", "6091");
            waitFor(",Ringing...,", 8000);
            assertTrue(sip.AcceptStrict(-1));
            String events = waitFor(",In Call,", 8000);
            assertTrue(events, events.contains(",In Call,"));
            assertTrue(sip.Dtmf(1, "7"));
            byte[] buf = new byte[2048];
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            rtp.setSoTimeout(2000);
            // Reads until a packet with payload type 101 arrives; the 2 s timeout throws if none
            // comes.
            do rtp.receive(p); while ((buf[1] & 0x7F) != 101);
            // The stack's 200 OK carries its own a=crypto key, the one that encrypts what it
            // sends.
            String answer = caller.messages().substring(caller.messages().indexOf("SIP/2.0 200 OK"));
            Matcher key = Pattern.compile("a=crypto:1 AES_CM_128_HMAC_SHA1_80 inline:(\\S+)").matcher(answer);
            assertTrue(answer, key.find());
            // The first payload byte of a telephone event is the event code, so decrypting it
            // gives 7 for the digit "7".
            assertEquals(7, firstSrtpPayloadByte(key.group(1), buf));
            assertEquals(caller.messages(), 0, caller.await(10));
        }
    }

    /** The first payload byte of an SRTP packet with a 12-byte header (RFC 3711 AES-CM, key derivation rate 0, rollover 0). */
    private static int firstSrtpPayloadByte(String inline, byte[] p) throws Exception {
        // The inline value decodes to a 16-byte master key followed by a 14-byte master salt.
        byte[] master = java.util.Base64.getDecoder().decode(inline);
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(master, 0, 16, "AES"));
        byte[] x = new byte[16];
        // x is the salt padded to 16 bytes with label 0, so AES of it under the master key gives
        // the session encryption key; XORing 2 into byte 7 makes label 2, the session salt, of
        // which 14 bytes are kept.
        System.arraycopy(master, 16, x, 0, 14);
        byte[] sessionKey = aes.doFinal(x);
        x[7] ^= 2;
        byte[] iv = aes.doFinal(x);
        iv[14] = iv[15] = 0;
        // The counter block is the session salt XORed with the SSRC (packet bytes 8-11) at bytes
        // 4-7 and with the sequence number (bytes 2-3) at bytes 12-13; the higher index bits stay
        // zero because the rollover counter is 0.
        for (int i = 0; i < 4; i++) iv[4 + i] ^= p[8 + i];
        iv[12] ^= p[2];
        iv[13] ^= p[3];
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sessionKey, "AES"));
        // AES of that block under the session key is the first keystream block, and XORing its
        // first byte with payload byte 12 decrypts it.
        return (p[12] ^ aes.doFinal(iv)[0]) & 0xFF;
    }
}
