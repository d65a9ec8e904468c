/*
 * Runs the SIP user agent on one worker thread. The public command methods and the UDP, TCP and
 * TLS receivers only put Command and Packet objects on a queue, and run() drains that queue and
 * then calls timers() on every pass. Each request sent becomes a ClientTx keyed by branch and
 * method, which handleResponse and timers() use to match answers, resend over UDP, end a silent
 * transaction as a local 408 and retry after a 401/407. Each request received is kept as a
 * ServerTx, so a resend of it gets the stored answer again. Calls, subscription dialogs, presence
 * watchers and the registration account are all CallSession objects, told apart by the list that
 * holds them; the call state numbers (7 calling up to 16 finished, 17 removed) drive the STATUS
 * events. The calls list is a CopyOnWriteArrayList that the API threads read through the lookup
 * methods at the end, while the transaction maps are plain HashMaps that the loop's handlers and
 * timers() update.
 */
package com.lanmelio.mizudroid.sipstack;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The SIP user agent: one thread that owns the signaling transports, the registrations and the calls (CallSession),
 * takes the API's numbered commands and the received messages, and runs the transactions and their timers.
 */
public final class CallManager implements Runnable {


    // ===== op-codes of the API (the first argument of every command method)
    static final int OP_CALL = 0;
    /**
     * Each op-code arrives as Command.code and execute() switches on it; the gaps in the numbering
     * (8, 23, 28, 31, 36, 37) have no case and land in the default branch, which only logs a
     * warning.
     */
    static final int OP_CHAT = 1;
    static final int OP_ACCEPT = 2;
    static final int OP_REJECT = 3;
    static final int OP_HANGUP = 4;
    static final int OP_REGISTER = 5;
    static final int OP_DTMF = 6;
    static final int OP_MUTE = 7;
    /**
     * Flips hold for each target call, based on whether its holdState counts as held (1 or 3 and
     * above).
     */
    static final int OP_HOLD_TOGGLE = 9;
    static final int OP_ACCEPT_ALL = 10;
    static final int OP_REJECT_ALL = 11;
    static final int OP_HANGUP_ALL = 12;
    static final int OP_MUTE_ALL = 13;
    static final int OP_OPTIONS = 14;
    /**
     * Sends a bare CRLFCRLF to the account's next hop and resets the keep-alive clock in timers().
     */
    static final int OP_KEEPALIVE = 15;
    static final int OP_UNREGISTER = 16;
    static final int OP_HOLD = 17;
    static final int OP_REFRESH = 18;
    static final int OP_CONFERENCE = 19;
    static final int OP_FORWARD = 20;
    static final int OP_VOICEMAIL = 21;
    static final int OP_ACCEPT_STRICT = 22;
    static final int OP_IGNORE_ALL = 24;
    static final int OP_IGNORE = 25;
    static final int OP_INTERCONNECT = 26;
    static final int OP_PRESENCE = 27;
    static final int OP_NEWUSER = 29;
    static final int OP_PUBLISH = 30;
    static final int OP_COMPOSING = 32;
    static final int OP_CONFERENCE_END = 33;
    /**
     * Accepted and ignored by execute(); opening the transports happens when run() starts.
     */
    static final int OP_INIT = 34;
    static final int OP_BLF = 35;
    static final int OP_UNSUBSCRIBE = 38;
    static final int OP_TRANSFER = 39;
    static final int OP_INFO = 40;
    static final int OP_RESET = 41;
    static final int OP_RAW = 42;
    static final int OP_USSD = 43;
    static final int OP_UNHOLD = 44;
    // internal ones (from the sessions and the direction/transfer helpers)
    static final int OP_REINVITE = 100;
    /**
     * Restarts the media of Command.ep; with the flag set, a re-INVITE offering the current
     * direction follows.
     */
    static final int OP_RESTART_MEDIA = 101;
    /**
     * Queued by setDirection() and handled by the same branch as OP_MUTE.
     */
    static final int OP_DIRECTION = 102;
    /**
     * Queued by markForTransfer(); it records the call as transferSourceCall for a later
     * consultation or interconnect.
     */
    static final int OP_MARK_TRANSFER = 103;
    /**
     * Queued by sendStatus() and notifyResent(); execute() answers it with statusLines().
     */
    static final int OP_STATUS = 104;

    // transaction kinds
    static final int TX_REGISTER = 1;
    /**
     * handleResponse and txTimeout choose the handler by these kinds; TX_NOTIFY and TX_OTHER have
     * no handler, and TX_OTHER only gets 401/407 retries.
     */
    static final int TX_INVITE = 2;
    static final int TX_REINVITE = 3;
    static final int TX_BYE = 4;
    static final int TX_CANCEL = 5;
    static final int TX_MESSAGE = 6;
    static final int TX_OPTIONS = 7;
    static final int TX_SUBSCRIBE = 8;
    static final int TX_PUBLISH = 9;
    static final int TX_REFER = 10;
    static final int TX_INFO = 11;
    static final int TX_NOTIFY = 12;
    static final int TX_OTHER = 13;

    /**
     * RFC 3261 timer T1 in ms: the first UDP retransmission interval, which then doubles.
     */
    static final long T1 = 500;
    /**
     * The cap in ms for the doubling retransmission interval of non-INVITE requests and of held
     * INVITE answers; INVITE requests keep doubling past it.
     */
    static final long T2 = 4000;
    /**
     * 32000 ms: the time after which a client transaction times out, a finished transaction or
     * stored answer is forgotten, an unacknowledged answer is given up and a BYE without answer
     * ends the call.
     */
    static final long TIMEOUT = 64 * T1;
    /**
     * Sent in the Allow header of REGISTER, INVITE and their answers and in 405/501 answers.
     */
    static final String ALLOW = "INVITE, ACK, CANCEL, BYE, OPTIONS, INFO, REFER, NOTIFY, MESSAGE, SUBSCRIBE, UPDATE";

    // ===== state the API reads
    /**
     * Cleared by the API on stop; while false no reconnect notice is acted on.
     */
    public boolean active = false;
    /**
     * The calls (CallSession of state 7 and above). One list; every other name below is this same object.
     */
    public List<CallSession> calls = new CopyOnWriteArrayList<CallSession>();
    /**
     * endpoints, lines, sessions and eps are the very same list object as calls, so adding to or
     * removing from one shows in all.
     */
    public List<CallSession> endpoints = calls;
    public List<CallSession> lines = calls;
    public List<CallSession> sessions = calls;
    public List eps = calls;
    /**
     * Set by the API when a client wants the state again; the loop then sends the status lines.
     */
    public boolean checkHttp = false;
    /**
     * core and engine are set to the same SipCore in the constructor.
     */
    public SipCore core = null;
    public SipCore engine = null;
    /**
     * Read for the account fields, the default line and the status text the UI shows.
     */
    public PhoneApi phone = null;
    /**
     * Number of registration accounts.
     */
    public long endpointCount = 0;
    /**
     * True once the transports are open and commands are served.
     */
    public boolean initDone = false;
    /**
     * Time of the last unregister answer, from the 2xx or a failed unregister.
     */
    public long lastUnregisterTime = 0;
    /**
     * REGISTER requests sent since the last successful registration.
     */
    public int regAttempts = 0;
    /**
     * 0 created, 1 running, 2 stopped.
     */
    public int state = 0;
    /**
     * Set by stop(); run() then serves what is queued and leaves within its stop deadline.
     */
    public boolean stopRequested = false;
    /**
     * Set by stop() and at the end of run(); stop() reads it to avoid closing the transports
     * twice.
     */
    public boolean stopped = false;
    /**
     * Set when an unregister completed (or had nothing to send) and when run() exits.
     */
    public boolean unregisterDone = false;
    /**
     * Set by an answered unregister, cleared by doRegister.
     */
    public boolean unregistered = false;
    /**
     * The thread that runs the loop (null until started).
     */
    public Thread worker = null;

    // ===== own state
    List<CallSession> accounts = new CopyOnWriteArrayList<CallSession>();
    /**
     * Held subscriptions; the subscribing side's dialog of each lives in Subscription.dialog, not
     * in calls.
     */
    List<Subscription> subscriptions = new ArrayList<Subscription>();
    /**
     * Dialogs of those who subscribed to our presence; each expires at its regRefreshTime.
     */
    List<CallSession> watchers = new ArrayList<CallSession>();
    /**
     * Holds Command and Packet objects; stop() also puts a plain Object here only to wake the
     * poll, and handleQueued ignores it.
     */
    LinkedBlockingQueue<Object> queue = new LinkedBlockingQueue<Object>();
    /**
     * Key is branch + ":" + method, the same pair handleResponse builds from a response's top Via
     * and CSeq.
     */
    HashMap<String, ClientTx> clientTxs = new HashMap<String, ClientTx>();
    /**
     * Key from serverKey(); each entry lives TIMEOUT ms after the request arrived.
     */
    HashMap<String, ServerTx> serverTxs = new HashMap<String, ServerTx>();
    /**
     * Resolved numeric addresses by host name; resetConnections() clears it so the next request
     * resolves again.
     */
    HashMap<String, String> dnsCache = new HashMap<String, String>();
    /**
     * Local address per host and 30 s time bucket; cleared whenever it grows past 50 entries.
     */
    HashMap<String, String> localIpCache = new HashMap<String, String>();
    UdpChannel udp = null;
    /**
     * The bound signaling UDP port, 0 when binding failed; Via and Contact fall back to 5060 then.
     */
    int udpPort = 0;
    /**
     * Created on the first TLS send in sendText and dropped by resetConnections() and
     * closeTransports().
     */
    TlsTransport tls = null;
    /**
     * Copy-on-write because the TcpLink reader threads remove their link from it while the loop
     * may be iterating.
     */
    List<TcpLink> tcpLinks = new CopyOnWriteArrayList<TcpLink>();
    /**
     * Source of branches, tags, Call-IDs, cnonces and the 491 retry delay.
     */
    SecureRandom random = new SecureRandom();
    int endpointSeq = 0;
    /**
     * Used when the line argument is -1 or 0 and phone.defaultLine is not above 0.
     */
    int selectedLine = 0;
    /**
     * The first call of an attended transfer; startCall links a new call to it while
     * core.transferState is 2.
     */
    CallSession transferSourceCall = null;
    /**
     * A conference asked with fewer than two connected calls; the next call that connects joins
     * it.
     */
    boolean conferenceRequested = false;
    /**
     * The SIP-ETag of the last accepted PUBLISH, sent back in SIP-If-Match so the refresh updates
     * the same state.
     */
    String publishEtag = "";
    String publishedStatus = "";
    /**
     * When timers() publishes publishedStatus again; 0 when no refresh is due.
     */
    long publishRefreshTime = 0;
    /**
     * Makes timers() run at most once per 20 ms.
     */
    long lastTimerTime = 0;
    /**
     * The core.contactsModified value last stored, so the contacts are saved once per change.
     */
    long contactsSavedTime = 0;
    long lastKeepAliveTime = 0;
    /**
     * 0 until the loop first sees a stop; then the latest time run() waits before leaving.
     */
    long stopDeadline = 0;
    /**
     * Lets afterRegistered start the listed subscriptions once; resetAccounts clears it.
     */
    boolean subscribedOnRegister = false;
    /**
     * OP_REFRESH with no account to register wanted a reset while requests were still open;
     * timers() does it once they finish.
     */
    boolean connectionsResetPending = false;

    /**
     * An API command waiting for the loop.
     */
    static final class Command {
        /**
         * One of the OP_ codes above.
         */
        int code;
        /**
         * The session the command names directly; when set, targets() uses it instead of the line.
         */
        CallSession ep;
        /**
         * API line: 1..N a line, -1 or 0 the default line, -2 all live calls.
         */
        int line;
        String a = "";
        String b = "";
        String c = "";
        String d = "";
        /**
         * A yes/no carried by some commands: full reset, mute or hold on when b is empty, marked
         * for transfer, re-INVITE after a media restart.
         */
        boolean flag;
    }

    /**
     * A received SIP message waiting for the loop, with where it came from (transport 0 UDP, 1 TCP, 2 TLS).
     */
    static final class Packet {
        String host = "";
        int port = 0;
        String text = "";
        int transport = 0;
        /**
         * The TcpLink, TlsTransport or UdpChannel the message came on; responses go back on it
         * through sendText.
         */
        Object conn = null;
    }

    /**
     * A request this side sent, with its retransmission timer and what to do with the answer.
     */
    static final class ClientTx {
        /**
         * branch + ":" + method, the clientTxs key.
         */
        String key = "";
        String branch = "";
        String method = "";
        /**
         * A TX_ kind that picks the handler for the answer.
         */
        int kind = 0;
        SipMsg req = null;
        /**
         * The request as built once; retransmissions resend this same text.
         */
        String text = "";
        CallSession s = null;
        int transport = 0;
        String host = "";
        int port = 0;
        Object conn = null;
        /**
         * Send time; the 32 s timeout and the RTT sample count from it, and sendCancel resets it
         * for the INVITE.
         */
        long start = 0;
        /**
         * When timers() next resends (UDP) or retries an unsent request (TCP/TLS).
         */
        long next = 0;
        /**
         * Current retransmission interval, doubled after each resend.
         */
        long interval = T1;
        /**
         * True after a 1xx; an INVITE with it set is no longer resent and does not time out until
         * CANCEL is sent.
         */
        boolean provisional = false;
        /**
         * True after a final answer or a timeout; the entry then stays TIMEOUT ms to absorb
         * duplicate finals.
         */
        boolean completed = false;
        /**
         * The request could not go out on a TCP/TLS connection; timers() retries it every second.
         */
        boolean unsent = false;
        /**
         * Time it completed; timers() removes the entry TIMEOUT ms after it.
         */
        long doneTime = 0;
        /**
         * Credentialed retries so far; authRetry stops at two.
         */
        int authTries = 0;
        /**
         * Per kind: the requested expiry for REGISTER and SUBSCRIBE, the hold kind for re-INVITE,
         * 1 for an is-composing MESSAGE.
         */
        int extra = 0;
        /**
         * The API line for events of answers that have no session line (INFO, CHATREPORT).
         */
        int line = 0;
        /**
         * Per kind: the chat number, the published status, or for a re-INVITE the local direction
         * before the offer.
         */
        String a = "";
        String b = "";
        String c = "";
        /**
         * The subscription a SUBSCRIBE belongs to; onSubscribeResponse needs it.
         */
        Subscription sub = null;
    }

    /**
     * A request received, remembered so a retransmission gets the same answer again.
     */
    static final class ServerTx {
        /**
         * The last answer sent to this request; empty until one is sent.
         */
        String response = "";
        /**
         * Arrival time; the entry is dropped TIMEOUT ms later.
         */
        long time = 0;
    }

    /**
     * A subscription this side holds: kind 1 presence, 2 dialog (BLF), 3 message-summary (voicemail).
     */
    static final class Subscription {
        /**
         * Also selects the Event and Accept headers and how NOTIFY bodies are read.
         */
        int kind = 0;
        String user = "";
        String uri = "";
        CallSession dialog = null;
        /**
         * Requested expiry in seconds, then the one the server granted.
         */
        int expires = 600;
        /**
         * When timers() refreshes it (or, when ending, removes it); 0 when nothing is scheduled.
         */
        long refreshTime = 0;
        /**
         * True after a 2xx; only a confirmed subscription is unsubscribed with a SUBSCRIBE of
         * expiry 0.
         */
        boolean confirmed = false;
        /**
         * An unsubscribe was sent; a terminated NOTIFY then does not resubscribe.
         */
        boolean ending = false;
        /**
         * The last presence status or dialog state seen for the user.
         */
        String lastState = "";
    }

    /**
     * The constructor registers this object on the core and makes the core's endpoint list show
     * the calls list itself, so API code reading that list sees every change.
     */
    public CallManager(PhoneApi phone) {
        this.phone = phone;
        this.core = phone.core;
        this.engine = phone.core;
        try {
            core.callManager = this;
            core.epManager = this;
            if (core.endpointList != null) core.endpointList.items = calls;
            // The default line of the API becomes the starting selected line.
            selectedLine = phone.defaultLine;
        } catch (Throwable e) {
            core.logException(3, "CallManager init", e);
        }
    }

    // ===== the one dispatcher: every op-code method below hands its arguments here
    /**
     * Queues an API command for the loop. ep may be null; line is the API line (-2 all lines); a..d are the
     * command's text arguments as the API methods pass them.
     */
    public final void command(int code, CallSession ep, int line, String a, String b, String c, String d, boolean flag) {
        // Only builds the command and queues it; the work happens later on the loop thread, so the
        // caller never waits for the network.
        try {
            Command cmd = new Command();
            cmd.code = code;
            cmd.ep = ep;
            cmd.line = line;
            // Missing arguments become empty strings, so execute() can read a..d without null
            // checks.
            cmd.a = a == null ? "" : a;
            cmd.b = b == null ? "" : b;
            cmd.c = c == null ? "" : c;
            cmd.d = d == null ? "" : d;
            cmd.flag = flag;
            if (core != null && core.logLevel >= 5) log(5, "EVENT,command " + SipCore.intToStr(code) + " line " + SipCore.intToStr(line) + " queued");
            // The queue is unbounded, so offer never blocks and never refuses.
            queue.offer(cmd);
        } catch (Throwable e) {
            core.logException(2, "CallManager.command", e);
        }
    }

    /**
     * Any ep that is not a CallSession is treated as no session, so the line decides the target.
     */
    private static CallSession asSession(Object o) {
        return o instanceof CallSession ? (CallSession) o : null;
    }

    /**
     * All these entry points differ only in their argument lists; each fills the missing text
     * arguments with "" and hands everything to command().
     */
    public void sendCommand(int code, Object ep, int line, String a, String b) { command(code, asSession(ep), line, a, b, "", "", false); }
    public void sendCommand(int code, int line, String a, String b, String c) { command(code, null, line, a, b, c, "", false); }
    public void queueCommand(int code, Object ep, int line, String a, String b) { command(code, asSession(ep), line, a, b, "", "", false); }
    public void queueCommandFlagged(int code, Object ep, int line, String a, String b, boolean flag) { command(code, asSession(ep), line, a, b, "", "", flag); }
    public void runOperation(int code, Object ep, int line, String a, String b) { command(code, asSession(ep), line, a, b, "", "", false); }
    public void runFlaggedOperation(int code, CallSession ep, int line, String a, String b, boolean flag) { command(code, ep, line, a, b, "", "", flag); }
    public void postAction(int code, Object ep, int line, String a, String b) { command(code, asSession(ep), line, a, b, "", "", false); }
    public void postCommand(int code, Object ep, int line, String a, String b) { command(code, asSession(ep), line, a, b, "", "", false); }
    public void postCommand(int code, int line, String a, String b, String c) { command(code, null, line, a, b, c, "", false); }
    public void postCommandWithData(int code, Object ep, int line, String a, String b, String c, String d, boolean flag) { command(code, asSession(ep), line, a, b, c, d, flag); }
    public void sendChatMessage(int code, Object ep, int line, String a, String b, String c, String d, boolean flag) { command(code, asSession(ep), line, a, b, c, d, flag); }
    public void sendRequest(int code, Object ep, int line, String a, String b) { command(code, asSession(ep), line, a, b, "", "", false); }
    public void dispatch(int code, Object ep, int line, String a, String b) { command(code, asSession(ep), line, a, b, "", "", false); }
    public void reregister(int code, Object ep, int line, String a, String b) { command(code, asSession(ep), line, a, b, "", "", false); }
    public void doAction(int code, Object ep, int line, String a, String b) { command(code, asSession(ep), line, a, b, "", "", false); }
    public void doDirectionAction(int code, Object ep, int line, String a, String b, boolean flag) { command(code, asSession(ep), line, a, b, "", "", flag); }
    public void handleCommand(int code, Object ep, int line, String a, String b) { command(code, asSession(ep), line, a, b, "", "", false); }
    public void handleEvent(int code, Object ep, int line, String a, String b) { command(code, asSession(ep), line, a, b, "", "", false); }
    public void notifyStatus(int code, Object ep, int line, String a, String b) { command(code, asSession(ep), line, a, b, "", "", false); }
    public void postEvent(int code, Object ep, int line, String a, String b) { command(code, asSession(ep), line, a, b, "", "", false); }
    public void sendEvent(int code, Object ep, int line, String a, String b) { command(code, asSession(ep), line, a, b, "", "", false); }

    /**
     * Mute for one line as push-to-talk sets it: value 1 mutes, 0 unmutes, direction as the mute API takes it.
     */
    public void setDirection(int line, int value, int direction) { command(OP_DIRECTION, null, line, SipCore.intToStr(direction), SipCore.intToStr(value), "", "", value > 0); }
    public void markForTransfer(int line, CallSession ep, boolean flag) { command(OP_MARK_TRANSFER, ep, line, "", "", "", "", flag); }
    public void sendStatus() { command(OP_STATUS, null, -2, "", "", "", "", false); }
    public void notifyResent() { command(OP_STATUS, null, -2, "", "", "", "", false); }
    /**
     * The text in b becomes the reason doUnregister logs.
     */
    public void unregisterAll() { command(OP_UNREGISTER, null, -2, "", "unregisterall", "", "", false); }

    /**
     * Makes the default line the one the call lookups start from.
     */
    public void selectLine(int line) {
        // Takes effect only while phone.defaultLine is not above 0, since the lookups prefer it.
        selectedLine = line;
    }

    /**
     * Server or proxy changed: the accounts are unregistered and dropped, the connections closed; with full,
     * the calls are hung up too. The next register builds the accounts again.
     */
    public void reinit(boolean full) {
        // The full flag travels both as the text "1"/"0" and as Command.flag; execute() reads the
        // flag.
        command(OP_RESET, null, -1, full ? "1" : "0", "reinit", "", "", full);
    }

    // ===== the thread
    public void start() {
        try {
            // Once a worker was created, later calls return without starting another thread.
            if (worker != null) return;
            stopRequested = false;
            worker = new Thread(this, "CallManager");
            worker.start();
        } catch (Throwable e) {
            core.logException(1, "CallManager.start", e);
        }
    }

    /**
     * Ends the loop: what is queued is still served (a hangup or unregister sent just before), then the
     * transports close. Waits at most 2 seconds for the thread.
     */
    public void stop() {
        try {
            // The loop checks this flag only between queue polls, so the wake-up object below
            // makes it see the flag at once.
            stopRequested = true;
            queue.offer(new Object());
            Thread t = worker;
            // Joining from the loop thread itself would only wait out the 2 s, so that case skips
            // the join.
            if (t != null && t != Thread.currentThread()) t.join(2000);
            // Closes here only when no loop ran or it has ended without marking itself stopped; a
            // running loop closes the transports itself on exit.
            if (!stopped && (t == null || !t.isAlive())) closeTransports();
            stopped = true;
            state = 2;
        } catch (Throwable e) {
            core.logException(2, "CallManager.stop", e);
        }
    }

    /**
     * Opens the transports, then alternates between draining the queue and running the timers
     * until a stop is seen and the open requests are done.
     */
    public void run() {
        try {
            log(3, "EVENT,sip stack thread started");
            state = 1;
            active = true;
            openTransports();
            initDone = true;
            // Reported to the core as the stack's running state.
            core.sipState = 2;
            // a stop flag already set on the core before this start is not ours
            boolean coreStopAtStart = core.stopRequested || core.shutdownRequested;
            // Each pass waits at most 20 ms for work, so the timers run about every 20 ms even
            // with an empty queue.
            while (true) {
                try {
                    Object o = queue.poll(20, TimeUnit.MILLISECONDS);
                    int n = 0;
                    // At most 100 items are handled in a row before the timers run, so a burst of
                    // messages cannot hold back retransmissions and timeouts.
                    while (o != null && n < 100) {
                        handleQueued(o);
                        n++;
                        o = queue.poll();
                    }
                    // The item polled when the count reached 100 is handled here, so nothing taken
                    // off the queue is lost; a pass handles up to 101 items.
                    if (o != null) handleQueued(o);
                    timers();
                    boolean coreStop = core.stopRequested || core.shutdownRequested;
                    // Once the core's stop flags read false, a later stop on the core counts as a
                    // stop for this loop.
                    if (!coreStop) coreStopAtStart = false;
                    if (stopRequested || (coreStop && !coreStopAtStart)) {
                        // the hangup and unregister the API sends with the stop still go out
                        long now = SipCore.now();
                        // Example: the stop is first seen at t=0, so the deadline is 3500 ms.
                        if (stopDeadline == 0) stopDeadline = now + 3500;
                        // The loop leaves when the queue is empty and either no request is waiting
                        // for an answer and 600 ms have passed, or the 3.5 s deadline has passed;
                        // with the stop at t=0 a quiet stack exits just after 600 ms, a busy one
                        // by 3500 ms.
                        if (queue.isEmpty() && ((pendingClientTx() == 0 && now > stopDeadline - 2900) || now > stopDeadline)) break;
                    }
                } catch (Throwable e) {
                    // An exception in one pass is logged and the loop goes on; the short sleep
                    // keeps a repeating failure from spinning.
                    core.logException(2, "CallManager loop", e);
                    SipCore.sleep(20);
                }
            }
        } catch (Throwable e) {
            core.logException(1, "CallManager.run", e);
        }
        try {
            // Media of calls still running is stopped before the transports go.
            for (CallSession s : calls) {
                if (s.mediaStarted) {
                    s.mediaStarted = false;
                    s.mediaStop();
                }
            }
            closeTransports();
        } catch (Throwable e) {
            core.logException(2, "CallManager.run end", e);
        }
        active = false;
        stopped = true;
        state = 2;
        // Anyone waiting for the unregister is released even when no answer came.
        unregisterDone = true;
        log(3, "EVENT,sip stack thread finished");
    }

    /**
     * Counts requests without a final answer, leaving out INVITEs that got a 1xx, since a ringing
     * call may wait for its answer without limit.
     */
    private int pendingClientTx() {
        int n = 0;
        for (ClientTx tx : clientTxs.values()) {
            if (!tx.completed && !(tx.kind == TX_INVITE && tx.provisional)) n++;
        }
        return n;
    }

    private void handleQueued(Object o) {
        try {
            // Anything that is neither a Command nor a Packet, such as the wake-up object from
            // stop(), is dropped here.
            if (o instanceof Command) execute((Command) o);
            else if (o instanceof Packet) handlePacket((Packet) o);
        } catch (Throwable e) {
            core.logException(2, "CallManager handle", e);
        }
    }

    final void log(int level, String text) {
        // Level 1 messages are always passed on; higher levels only up to core.logLevel.
        if (core == null || (level > 1 && level > core.logLevel)) return;
        core.log(level, text, false);
    }

    final int nextEndpointId() {
        endpointSeq++;
        return endpointSeq;
    }

    final int randomInt() {
        return random.nextInt();
    }

    // ===== transports
    private void openTransports() {
        // Binds the signaling UDP socket; TCP and TLS connections are opened on demand when a
        // request needs them.
        try {
            udp = new UdpChannel(this);
            // The configured port, else 5060.
            int want = core.signalingPort > 0 ? core.signalingPort : 5060;
            udpPort = udp.bind(want);
            if (udpPort > 0) {
                // The core learns the port actually reported by bind, which Via and Contact then
                // carry.
                core.signalingPort = udpPort;
                core.listening = true;
                log(3, "EVENT,sip udp listening on port " + SipCore.intToStr(udpPort));
            } else {
                log(1, "ERROR,cannot open the sip udp port " + SipCore.intToStr(want));
            }
        } catch (Throwable e) {
            core.logException(1, "CallManager open transports", e);
        }
    }

    private void closeTransports() {
        // Each transport is closed in its own try, so a failure on one still lets the others
        // close.
        try {
            if (udp != null) udp.stopChannel();
        } catch (Throwable e) {
            core.logException(3, "CallManager close udp", e);
        }
        try {
            if (tls != null) tls.requestStop();
            tls = null;
        } catch (Throwable e) {
            core.logException(3, "CallManager close tls", e);
        }
        // close() removes the link from tcpLinks; iterating the copy-on-write list while that
        // happens is allowed.
        for (TcpLink l : tcpLinks) l.close();
        tcpLinks.clear();
        // the tunnel PhoneApi opened with this stack ends after the last unregister went through it
        TransportContext tc = core.tunnel;
        // The core's tunnel references are cleared before the tunnel closes, so nothing sends
        // through it while it shuts down.
        core.tunnel = core.transportContext = null;
        core.tunnelMode = false;
        if (tc != null) tc.close();
        core.listening = false;
    }

    /**
     * Closes the TCP and TLS connections; the next request opens them again.
     */
    private void resetConnections() {
        // Unlike closeTransports, the UDP socket and the tunnel stay open here.
        try {
            if (tls != null) tls.requestStop();
            tls = null;
            for (TcpLink l : tcpLinks) l.close();
            tcpLinks.clear();
            dnsCache.clear();
        } catch (Throwable e) {
            core.logException(3, "CallManager reset connections", e);
        }
    }

    /**
     * A plain TCP connection to a SIP server; received messages are framed by Content-Length and handed to
     * processReceived.
     */
    final class TcpLink extends Thread {
        String host;
        int port;
        Socket socket = null;
        InputStream input = null;
        OutputStream output = null;
        /**
         * Written by the loop thread and read by the reader thread, hence volatile.
         */
        volatile boolean closed = false;
        int localPort = 0;
        String localIp = "";

        TcpLink(String host, int port) {
            this.host = host;
            this.port = port;
            setName("TCPsip");
            // A daemon thread, so an open connection alone does not keep the process alive.
            setDaemon(true);
        }

        /**
         * Connects with an 8 s timeout and starts the reader thread only after the streams and
         * local port are known; on failure the link is closed and false returned.
         */
        boolean open() {
            try {
                socket = new Socket();
                socket.connect(new InetSocketAddress(host, port), 8000);
                socket.setTcpNoDelay(true);
                input = socket.getInputStream();
                output = socket.getOutputStream();
                localPort = socket.getLocalPort();
                // The local port and address are what Via and Contact carry for requests sent on
                // this link.
                localIp = socket.getLocalAddress().getHostAddress();
                start();
                log(3, "EVENT,sip tcp connected to " + host + ":" + SipCore.intToStr(port) + " from port " + SipCore.intToStr(localPort));
                return true;
            } catch (Throwable e) {
                log(2, "ERROR,sip tcp cannot connect to " + host + ":" + SipCore.intToStr(port) + " " + e.getMessage());
                close();
                return false;
            }
        }

        /**
         * Synchronized so two threads writing at once cannot interleave their bytes in the stream.
         */
        synchronized boolean send(byte[] data) {
            try {
                if (closed || output == null) return false;
                output.write(data);
                output.flush();
                return true;
            } catch (Throwable e) {
                log(2, "WARNING,sip tcp send failed to " + host + ":" + SipCore.intToStr(port));
                // A failed write closes the link; sendText then opens a new one.
                close();
                return false;
            }
        }

        /**
         * May run more than once (send failure, reader exit, reset); each run only sets the flag,
         * closes the socket and removes the link from the list.
         */
        void close() {
            closed = true;
            try {
                if (socket != null) socket.close();
            } catch (Throwable e) {
            }
            tcpLinks.remove(this);
        }

        /**
         * Reads the byte stream, cuts it into SIP messages by the header end and Content-Length,
         * and hands each complete one to receive() as TCP.
         */
        public void run() {
            ByteArrayOutputStream acc = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            try {
                while (!closed) {
                    int n = input.read(buf);
                    if (n < 0) break;
                    acc.write(buf, 0, n);
                    // The whole unconsumed data is copied out on every read; what is left over is
                    // written back into the buffer below.
                    byte[] data = acc.toByteArray();
                    int pos = 0;
                    while (pos < data.length) {
                        // keep-alive CRLFs between messages
                        if (data[pos] == '\r' || data[pos] == '\n') {
                            pos++;
                            continue;
                        }
                        // No full header yet: wait for more bytes.
                        int end = indexOf(data, pos, "\r\n\r\n");
                        if (end < 0) break;
                        String head = new String(data, pos, end - pos, "UTF-8");
                        int clen = 0;
                        for (String l : head.split("\r\n")) {
                            int c = l.indexOf(':');
                            if (c > 0) {
                                String nm = l.substring(0, c).trim();
                                // Both the full name and the compact name l carry the body length;
                                // a header without it means no body.
                                if (nm.equalsIgnoreCase("Content-Length") || nm.equals("l")) clen = num(l.substring(c + 1).trim(), 0);
                            }
                        }
                        // Example: message starts at pos 0, blank line found at 200,
                        // Content-Length 300: total = 200 + 4 - 0 + 300 = 504 bytes.
                        int total = end + 4 - pos + clen;
                        // The body has not fully arrived; the partial message stays in the buffer
                        // for the next read.
                        if (data.length - pos < total) break;
                        receive(host, port, data, pos, total, 1, this);
                        pos += total;
                    }
                    // Only the bytes after the last complete message are kept.
                    acc.reset();
                    if (pos < data.length) acc.write(data, pos, data.length - pos);
                }
            } catch (Throwable e) {
                // A read error after our own close is expected and not logged.
                if (!closed) log(3, "WARNING,sip tcp connection lost to " + host + ":" + SipCore.intToStr(port));
            }
            // The link was closed by the far end or an error, not by this side.
            boolean lost = !closed;
            close();
            // the server closed the connection: a registration over it is renewed on a new one
            if (lost && !stopRequested) command(OP_REFRESH, null, -2, "", "tcp connection lost", "", "", false);
        }
    }

    /**
     * Compares each byte with the char of the pattern, so it suits ASCII patterns such as the
     * CRLFCRLF header end.
     */
    private static int indexOf(byte[] data, int from, String what) {
        int n = what.length();
        for (int i = from; i <= data.length - n; i++) {
            boolean ok = true;
            for (int j = 0; j < n; j++) {
                if (data[i + j] != what.charAt(j)) {
                    ok = false;
                    break;
                }
            }
            if (ok) return i;
        }
        return -1;
    }

    /**
     * An existing open link to the same host string and port is reused; callers pass the resolved
     * address, so a name and its IP map to the same link. A new link is added to the list only
     * after it connected.
     */
    private TcpLink tcpLink(String host, int port, boolean create) {
        for (TcpLink l : tcpLinks) {
            if (!l.closed && l.port == port && l.host.equals(host)) return l;
        }
        if (!create) return null;
        TcpLink l = new TcpLink(host, port);
        if (!l.open()) return null;
        tcpLinks.add(l);
        return l;
    }

    /**
     * Received SIP over UDP (the signaling UdpChannel calls this from its thread).
     */
    public void onPacket(String host, int port, byte[] msg, int len, int localPort, int type, UdpChannel channel, Object a7, Object a8) {
        // UDP messages always get transport 0; the UdpChannel goes along as the connection for
        // answers.
        receive(host, port, msg, 0, len, 0, channel);
    }

    /**
     * Received SIP over TLS (TlsTransport) or TCP; returns false when the data is not a SIP message.
     */
    public boolean processReceived(String host, int port, byte[] msg, int len, int localPort, int type, Object conn, Object a7, TlsTransport transport) {
        // A TlsTransport argument means TLS; otherwise a TcpLink means TCP and any other
        // connection keeps the type given.
        if (transport != null) return receive(host, port, msg, 0, len, 2, transport);
        return receive(host, port, msg, 0, len, conn instanceof TcpLink ? 1 : type, conn);
    }

    /**
     * Runs on the receiving transport's thread: it only checks the text and queues it, so all
     * parsing and state changes happen on the loop thread.
     */
    private boolean receive(String host, int port, byte[] msg, int offset, int len, int transport, Object conn) {
        try {
            if (msg == null || len <= 0) return false;
            String text = new String(msg, offset, len, "UTF-8");
            // A message of only whitespace is a keep-alive.
            if (text.trim().length() == 0) {
                // keep-alive ping: a TCP peer gets the CRLF pong
                if (conn instanceof TcpLink && text.startsWith("\r\n\r\n")) ((TcpLink) conn).send(utf8("\r\n"));
                return true;
            }
            int sp = text.indexOf(' ');
            // The text must have a space after its first word and contain SIP/2.0; anything else
            // is reported as not SIP.
            if (sp <= 0 || text.indexOf("SIP/2.0") < 0) return false;
            Packet p = new Packet();
            p.host = host;
            p.port = port;
            p.text = text;
            p.transport = transport;
            p.conn = conn;
            queue.offer(p);
            return true;
        } catch (Throwable e) {
            core.logException(3, "CallManager receive", e);
        }
        return false;
    }

    /**
     * Numeric address of a host (cached); the host itself when it cannot be resolved.
     */
    final String resolveHost(String host) {
        // Brackets around an IPv6 literal are removed before the lookup; a failed lookup is not
        // cached, so the next call tries again.
        try {
            if (host == null || host.length() == 0) return "";
            String h = host;
            if (h.startsWith("[") && h.endsWith("]")) h = h.substring(1, h.length() - 1);
            String c = dnsCache.get(h);
            if (c != null) return c;
            String ip = InetAddress.getByName(h).getHostAddress();
            dnsCache.put(h, ip);
            return ip;
        } catch (Throwable e) {
            log(2, "WARNING,cannot resolve " + host);
            return host;
        }
    }

    /**
     * The local address used toward a host (no packet is sent to find it).
     */
    final String localIpFor(String host) {
        // Asks the routing table which local address would reach the host by connecting a UDP
        // socket, which picks a route without sending anything.
        try {
            // A configured bind address always wins.
            if (core.localBindIp != null && core.localBindIp.length() > 0) return core.localBindIp;
            // The cache key changes every 30 s: at now=95000 ms the key for host h is "h/3", so a
            // network change is noticed within half a minute.
            String key = host + "/" + (SipCore.now() / 30000);
            String cached = localIpCache.get(key);
            if (cached != null) return cached;
            DatagramSocket ds = new DatagramSocket();
            try {
                ds.connect(InetAddress.getByName(resolveHost(host)), 5060);
                InetAddress a = ds.getLocalAddress();
                if (a != null && !a.isAnyLocalAddress()) {
                    String ip = a.getHostAddress();
                    // The scope suffix of a link-local IPv6 address (after %) is cut off, since it
                    // cannot go into a Via or Contact.
                    if (ip.indexOf('%') > 0) ip = ip.substring(0, ip.indexOf('%'));
                    // The cache is emptied once it holds more than 50 keys, which the time buckets
                    // would otherwise keep adding.
                    if (localIpCache.size() > 50) localIpCache.clear();
                    localIpCache.put(key, ip);
                    return ip;
                }
            } finally {
                ds.close();
            }
        } catch (Throwable e) {
            log(4, "WARNING,no local address toward " + host);
        }
        try {
            // No route found: the host's own address, and as a last resort the loopback address.
            return InetAddress.getLocalHost().getHostAddress();
        } catch (Throwable e) {
            return "127.0.0.1";
        }
    }

    /**
     * 1 TCP, 2 TLS, anything else UDP, as Via and the logs spell it.
     */
    static String transportName(int transport) {
        return transport == 1 ? "TCP" : (transport == 2 ? "TLS" : "UDP");
    }

    /**
     * Local signaling port for a transport toward a host (the port in Via and Contact).
     */
    private int localPortFor(int transport, String host, int port) {
        // For TCP the connection is opened here if needed, since its local port is only known once
        // connected.
        if (transport == 1) {
            TcpLink l = tcpLink(resolveHost(host), port, true);
            if (l != null) return l.localPort;
        } else if (transport == 2) {
            // TLS uses the port of the running TLS transport once it has one.
            if (tls != null && tls.localPort > 0) return tls.localPort;
        }
        return udpPort > 0 ? udpPort : 5060;
    }

    /**
     * Sends one SIP message text to a host: on the connection it came on when conn is given, else on the
     * transport. The text is stored as the last sent message of the session.
     */
    final boolean sendText(int transport, String host, int port, Object conn, String text, CallSession s) {
        // Stores the text as the last sent message before sending, so the API sees it even when
        // the send fails.
        try {
            byte[] data = utf8(text);
            if (core.logLevel >= 5) log(5, "EVENT,sip send (" + transportName(transport) + ") to " + host + ":" + SipCore.intToStr(port) + "\r\n" + text);
            if (text.trim().length() > 0) {
                if (s != null) rememberSent(s, text);
                core.lastOtherMessage = text;
                int kind = messageKind(text);
                if (kind == 1) core.lastOtherMessageKind1 = text;
                else if (kind == 2) core.lastOtherMessageKind2 = text;
                else if (kind == 3) core.lastOtherMessageKind3 = text;
                else core.lastOtherMessageKind4 = text;
            }
            if (conn instanceof TcpLink) {
                // A sent message on an existing TCP link ends here; if that link failed, a new TCP
                // connection to the same host is tried below.
                if (((TcpLink) conn).send(data)) return true;
                transport = 1;
            } else if (conn instanceof TlsTransport) {
                // On a given TLS connection the result of that send is final.
                return ((TlsTransport) conn).send(host, port, data, data.length, s, false);
            }
            String ip = resolveHost(host);
            if (transport == 1) {
                TcpLink l = tcpLink(ip, port, true);
                return l != null && l.send(data);
            }
            if (transport == 2) {
                if (core.transportType <= 0) core.transportType = 2;
                // The first TLS message also starts the TLS transport, which sends the data once
                // it is connected.
                if (tls == null) {
                    tls = new TlsTransport(this);
                    return tls.startInitAndSend(ip, port, data, data.length, s, false, 0);
                }
                return tls.send(ip, port, data, data.length, s, false);
            }
            if (udp == null) return false;
            // UDP sends to the resolved address.
            return udp.send(ip, port, data, data.length, null);
        } catch (Throwable e) {
            core.logException(2, "CallManager send", e);
        }
        return false;
    }

    /**
     * The last sent message is kept per session and per kind (see messageKind).
     */
    private void rememberSent(CallSession s, String text) {
        s.lastOtherMessage = text;
        int kind = messageKind(text);
        if (kind == 1) s.lastOtherMessageKind1 = text;
        else if (kind == 2) s.lastOtherMessageKind2 = text;
        else if (kind == 3) s.lastOtherMessageKind3 = text;
        else s.lastOtherMessageKind4 = text;
    }

    private void rememberReceived(CallSession s, SipMsg m, String text) {
        s.lastMessage = text;
        s.lastReceived.text = text;
        // The SDP body is also kept apart, but only when the Content-Type names application/sdp.
        if (m.body.length() > 0 && m.get("Content-Type").toLowerCase().indexOf("application/sdp") >= 0) s.lastReceived.sdp = m.body;
        int kind = messageKind(text);
        if (kind == 1) s.lastMessageKind1 = text;
        else if (kind == 2) s.lastMessageKind2 = text;
        else if (kind == 3) s.lastMessageKind3 = text;
        else s.lastMessageKind4 = text;
    }

    /**
     * 1 INVITE, 2 a response to INVITE, 3 another request, 4 another response.
     */
    private static int messageKind(String text) {
        // Example: "INVITE sip:..." is 1; "SIP/2.0 180 Ringing" with CSeq "1 INVITE" is 2; "ACK
        // ..." is 3 even though its CSeq says INVITE; "SIP/2.0 200 OK" to REGISTER is 4.
        if (text.startsWith("INVITE ")) return 1;
        boolean response = text.startsWith("SIP/2.0");
        int i = text.toLowerCase().indexOf("\ncseq:");
        // Only the first 40 characters from the CSeq line are searched for INVITE, enough for a
        // number and a method name.
        boolean invite = i >= 0 && text.substring(i, Math.min(text.length(), i + 40)).indexOf("INVITE") >= 0;
        if (response) return invite ? 2 : 4;
        return 3;
    }

    // ===== SIP messages
    /**
     * One SIP request or response: start line, headers in order (compact names expanded) and body.
     */
    static final class SipMsg {
        /**
         * names and values are parallel lists, so header order and repeated headers are kept as
         * received.
         */
        boolean request = false;
        String method = "";
        String uri = "";
        int code = 0;
        String reason = "";
        ArrayList<String> names = new ArrayList<String>();
        ArrayList<String> values = new ArrayList<String>();
        String body = "";

        static SipMsg request(String method, String uri) {
            SipMsg m = new SipMsg();
            m.request = true;
            m.method = method;
            m.uri = uri;
            return m;
        }

        /**
         * Returns null for anything that is not a SIP request or status line; header lookups then
         * work case-insensitively through get().
         */
        static SipMsg parse(String text) {
            try {
                // The header ends at the first blank line; a bare LF LF is accepted when no
                // CRLFCRLF is found.
                int end = text.indexOf("\r\n\r\n");
                int sep = 4;
                if (end < 0) {
                    end = text.indexOf("\n\n");
                    sep = 2;
                }
                String head = end >= 0 ? text.substring(0, end) : text;
                String body = end >= 0 ? text.substring(end + sep) : "";
                String[] ls = head.replace("\r\n", "\n").split("\n");
                // Leading blank lines, such as keep-alive padding before the message, are skipped.
                int i = 0;
                while (i < ls.length && ls[i].trim().length() == 0) i++;
                if (i >= ls.length) return null;
                SipMsg m = new SipMsg();
                String first = ls[i].trim();
                if (first.startsWith("SIP/2.0 ")) {
                    String rest = first.substring(8).trim();
                    int sp = rest.indexOf(' ');
                    m.code = num(sp > 0 ? rest.substring(0, sp) : rest, 0);
                    m.reason = sp > 0 ? rest.substring(sp + 1).trim() : "";
                    // A status code outside 100..699 makes the text unparsable.
                    if (m.code < 100 || m.code > 699) return null;
                } else {
                    String[] parts = first.split(" +");
                    // A request line needs method, URI and a SIP/ version, separated by spaces.
                    if (parts.length < 3 || !parts[2].startsWith("SIP/")) return null;
                    m.request = true;
                    // The method is upper-cased, so handleRequest compares it directly.
                    m.method = parts[0].toUpperCase();
                    m.uri = parts[1];
                }
                String name = null;
                StringBuilder value = null;
                for (int j = i + 1; j < ls.length; j++) {
                    String l = ls[j];
                    // A line starting with a space or tab continues the previous header and is
                    // joined with one space.
                    if (l.length() > 0 && (l.charAt(0) == ' ' || l.charAt(0) == '\t')) {
                        if (value != null) value.append(' ').append(l.trim());
                        continue;
                    }
                    // A header is stored only when the next header line or the end is reached, so
                    // its continuation lines are included.
                    if (name != null) m.add(name, value.toString());
                    name = null;
                    int c = l.indexOf(':');
                    // Lines without a colon (or starting with one) are ignored.
                    if (c <= 0) continue;
                    name = fullName(l.substring(0, c).trim());
                    value = new StringBuilder(l.substring(c + 1).trim());
                }
                if (name != null) m.add(name, value.toString());
                // A body longer than Content-Length is cut to that many UTF-8 bytes; a shorter
                // body is kept as it is. Example: Content-Length 10 with 12 body bytes keeps the
                // first 10.
                String cl = m.get("Content-Length");
                if (cl.length() > 0) {
                    int n = num(cl, -1);
                    byte[] b = utf8(body);
                    if (n >= 0 && b.length > n) body = new String(b, 0, n, "UTF-8");
                }
                m.body = body;
                return m;
            } catch (Throwable e) {
                return null;
            }
        }

        /**
         * Expands the one-letter compact header names, so get("From") also finds a header written
         * as f.
         */
        static String fullName(String n) {
            if (n.length() != 1) return n;
            switch (Character.toLowerCase(n.charAt(0))) {
                case 'i': return "Call-ID";
                case 'm': return "Contact";
                case 'e': return "Content-Encoding";
                case 'l': return "Content-Length";
                case 'c': return "Content-Type";
                case 'f': return "From";
                case 's': return "Subject";
                case 'k': return "Supported";
                case 't': return "To";
                case 'v': return "Via";
                case 'o': return "Event";
                case 'r': return "Refer-To";
                case 'b': return "Referred-By";
                case 'u': return "Allow-Events";
                case 'x': return "Session-Expires";
                default: return n;
            }
        }

        /**
         * First matching header, case-insensitive; "" when there is none, so callers test length
         * instead of null.
         */
        final String get(String name) {
            for (int i = 0; i < names.size(); i++) {
                if (names.get(i).equalsIgnoreCase(name)) return values.get(i);
            }
            return "";
        }

        final boolean has(String name) {
            for (int i = 0; i < names.size(); i++) {
                if (names.get(i).equalsIgnoreCase(name)) return true;
            }
            return false;
        }

        /**
         * All values of a header, comma-joined lines split (outside quotes and angle brackets).
         */
        final List<String> getAll(String name) {
            // Several header lines and comma-separated values on one line give one flat list in
            // order.
            List<String> r = new ArrayList<String>();
            for (int i = 0; i < names.size(); i++) {
                if (names.get(i).equalsIgnoreCase(name)) r.addAll(splitList(values.get(i)));
            }
            return r;
        }

        final void add(String name, String value) {
            names.add(name);
            values.add(value);
        }

        /**
         * Changes the first header of that name and leaves any further ones; without one, the
         * header is appended.
         */
        final void set(String name, String value) {
            for (int i = 0; i < names.size(); i++) {
                if (names.get(i).equalsIgnoreCase(name)) {
                    values.set(i, value);
                    return;
                }
            }
            add(name, value);
        }

        /**
         * Goes from the end so removing entries does not shift the ones still to be checked.
         */
        final void remove(String name) {
            for (int i = names.size() - 1; i >= 0; i--) {
                if (names.get(i).equalsIgnoreCase(name)) {
                    names.remove(i);
                    values.remove(i);
                }
            }
        }

        /**
         * The sequence number of CSeq, 0 when it is missing or not a number.
         */
        final int cseq() {
            String v = get("CSeq").trim();
            int sp = v.indexOf(' ');
            return num(sp > 0 ? v.substring(0, sp) : v, 0);
        }

        /**
         * The method in CSeq, upper-cased; "" when CSeq has no space.
         */
        final String cseqMethod() {
            String v = get("CSeq").trim();
            int sp = v.indexOf(' ');
            return sp > 0 ? v.substring(sp + 1).trim().toUpperCase() : "";
        }

        /**
         * The first Via value, even when several Vias share one header line.
         */
        final String topVia() {
            List<String> v = getAll("Via");
            return v.size() > 0 ? v.get(0) : "";
        }

        final String branch() {
            return headerParam(topVia(), "branch");
        }

        final String callId() {
            return get("Call-ID").trim();
        }

        final String fromTag() {
            return headerParam(get("From"), "tag");
        }

        final String toTag() {
            return headerParam(get("To"), "tag");
        }

        /**
         * Lower-cased and without parameters: "Application/SDP; charset=x" gives
         * "application/sdp".
         */
        final String contentType() {
            String t = get("Content-Type").trim().toLowerCase();
            int sc = t.indexOf(';');
            return sc >= 0 ? t.substring(0, sc).trim() : t;
        }

        final String firstLine() {
            if (request) return method + " " + uri + " SIP/2.0";
            return "SIP/2.0 " + SipCore.intToStr(code) + " " + reason;
        }

        /**
         * Any stored Content-Length is skipped and one is written from the body's UTF-8 byte
         * length, so changing body after parsing keeps the length right.
         */
        final String build() {
            StringBuilder sb = new StringBuilder(512);
            sb.append(firstLine()).append("\r\n");
            for (int i = 0; i < names.size(); i++) {
                if (names.get(i).equalsIgnoreCase("Content-Length")) continue;
                sb.append(names.get(i)).append(": ").append(values.get(i)).append("\r\n");
            }
            sb.append("Content-Length: ").append(SipCore.intToStr(utf8(body).length)).append("\r\n\r\n");
            sb.append(body);
            return sb.toString();
        }
    }

    // ===== text helpers
    /**
     * A decimal number of a SIP field; def when there is none.
     */
    static int num(String s, int def) {
        // Also gives def for null, since the trim then throws and is caught.
        try {
            return Integer.parseInt(s.trim());
        } catch (Throwable e) {
            return def;
        }
    }

    /**
     * Falls back to the platform charset if UTF-8 is not available.
     */
    static byte[] utf8(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (Throwable e) {
            return s.getBytes();
        }
    }

    /**
     * Splits a header value at commas that are outside quotes and angle brackets.
     */
    static List<String> splitList(String v) {
        // Example: "\"Doe, J\" <sip:a@h>, <sip:b@h;x=1,2>" gives two parts, since the comma in
        // quotes and the one in angle brackets do not split.
        List<String> r = new ArrayList<String>();
        int depth = 0;
        boolean quote = false;
        int start = 0;
        for (int i = 0; i < v.length(); i++) {
            char ch = v.charAt(i);
            // A quote preceded by a backslash does not open or close a quoted string.
            if (ch == '"' && (i == 0 || v.charAt(i - 1) != '\\')) quote = !quote;
            else if (!quote && ch == '<') depth++;
            else if (!quote && ch == '>') depth--;
            else if (!quote && depth <= 0 && ch == ',') {
                String part = v.substring(start, i).trim();
                if (part.length() > 0) r.add(part);
                start = i + 1;
            }
        }
        String part = v.substring(start).trim();
        if (part.length() > 0) r.add(part);
        return r;
    }

    /**
     * A parameter of a header value (the part after the URI): ";tag=x" gives x; "" when absent.
     */
    static String headerParam(String hv, String name) {
        // Only the text after the last '>' is searched when there is one, so parameters inside the
        // URI are not taken: "<sip:a@h;tag=u>;tag=7" gives 7 for tag. Without '>' the search
        // starts at the first ';'.
        if (hv == null) return "";
        String p = hv;
        int gt = p.lastIndexOf('>');
        if (gt >= 0) p = p.substring(gt + 1);
        else if (p.indexOf(';') >= 0) p = p.substring(p.indexOf(';'));
        else return "";
        for (String part : p.split(";")) {
            String t = part.trim();
            int eq = t.indexOf('=');
            String n = eq >= 0 ? t.substring(0, eq).trim() : t;
            if (n.equalsIgnoreCase(name)) {
                String v = eq >= 0 ? t.substring(eq + 1).trim() : "";
                // Surrounding double quotes of the value are removed.
                if (v.length() > 1 && v.charAt(0) == '"' && v.charAt(v.length() - 1) == '"') v = v.substring(1, v.length() - 1);
                return v;
            }
        }
        return "";
    }

    /**
     * Without '>' the whole value is split, so here a URI parameter also counts.
     */
    static boolean hasHeaderParam(String hv, String name) {
        String p = hv;
        int gt = p.lastIndexOf('>');
        if (gt >= 0) p = p.substring(gt + 1);
        for (String part : p.split(";")) {
            String t = part.trim();
            int eq = t.indexOf('=');
            if ((eq >= 0 ? t.substring(0, eq).trim() : t).equalsIgnoreCase(name)) return true;
        }
        return false;
    }

    /**
     * The URI of a name-addr or addr-spec header value ("Bob" &lt;sip:b@h&gt;;tag=1 gives sip:b@h).
     */
    static String uriOf(String hv) {
        // A '<' without a closing '>' gives everything after it; without '<' the value up to its
        // first ';'.
        if (hv == null) return "";
        int lt = hv.indexOf('<');
        if (lt >= 0) {
            int gt = hv.indexOf('>', lt);
            return gt > lt ? hv.substring(lt + 1, gt).trim() : hv.substring(lt + 1).trim();
        }
        String u = hv.trim();
        int sc = u.indexOf(';');
        return sc >= 0 ? u.substring(0, sc).trim() : u;
    }

    /**
     * A value starting with '<' or without one has no display name; escaped quotes inside are
     * turned back into quotes.
     */
    static String displayOf(String hv) {
        if (hv == null) return "";
        int lt = hv.indexOf('<');
        if (lt <= 0) return "";
        String d = hv.substring(0, lt).trim();
        if (d.length() > 1 && d.charAt(0) == '"' && d.charAt(d.length() - 1) == '"') d = d.substring(1, d.length() - 1);
        return d.replace("\\\"", "\"");
    }

    /**
     * A URI without brackets, parameters and headers.
     */
    static String stripUri(String uri) {
        // The ';' search starts at '@', so a parameter inside the user part stays:
        // "sip:100;phone-context=x@h;transport=tcp" gives "sip:100;phone-context=x@h".
        String u = uriOf(uri);
        int q = u.indexOf('?');
        if (q >= 0) u = u.substring(0, q);
        int at = u.indexOf('@');
        int sc = u.indexOf(';', at >= 0 ? at : 0);
        if (sc >= 0) u = u.substring(0, sc);
        return u;
    }

    /**
     * Removes only a sip:, sips: or tel: scheme, case-insensitively.
     */
    private static String afterScheme(String uri) {
        String u = uriOf(uri);
        String l = u.toLowerCase();
        if (l.startsWith("sip:")) return u.substring(4);
        if (l.startsWith("sips:")) return u.substring(5);
        if (l.startsWith("tel:")) return u.substring(4);
        return u;
    }

    /**
     * The user part of a URI (the number); for a tel: URI the number.
     */
    static String userOf(Object uri) {
        // Examples: "sip:bob:pw@h" gives bob, "sip:100;npdi@h" gives 100, "tel:+4930;ext=1" gives
        // +4930, "sip:h" gives "".
        if (uri == null) return "";
        String u = afterScheme(uri.toString());
        int at = u.indexOf('@');
        if (at < 0) {
            if (uri.toString().toLowerCase().startsWith("tel:")) {
                int sc = u.indexOf(';');
                return sc >= 0 ? u.substring(0, sc) : u;
            }
            return "";
        }
        String user = u.substring(0, at);
        int sc = user.indexOf(';');
        if (sc >= 0) user = user.substring(0, sc);
        int c = user.indexOf(':');
        if (c >= 0) user = user.substring(0, c);
        return user;
    }

    /**
     * The host and port part: after '@' if there is one, up to the first ';', '?' or '>'.
     */
    private static String hostPortOf(String uri) {
        String u = afterScheme(uri);
        int at = u.indexOf('@');
        if (at >= 0) u = u.substring(at + 1);
        int end = u.length();
        for (int i = 0; i < u.length(); i++) {
            char ch = u.charAt(i);
            if (ch == ';' || ch == '?' || ch == '>') {
                end = i;
                break;
            }
        }
        return u.substring(0, end).trim();
    }

    /**
     * An IPv6 host keeps its brackets: "sip:a@[::1]:5070" gives "[::1]".
     */
    static String hostOfUri(String uri) {
        String hp = hostPortOf(uri);
        if (hp.startsWith("[")) {
            int e = hp.indexOf(']');
            return e > 0 ? hp.substring(0, e + 1) : hp;
        }
        int c = hp.indexOf(':');
        return c >= 0 ? hp.substring(0, c) : hp;
    }

    /**
     * For IPv6 the port colon is searched after ']'; a missing, zero or unparsable port gives def.
     */
    static int portOfUri(String uri, int def) {
        String hp = hostPortOf(uri);
        int c = hp.startsWith("[") ? hp.indexOf(':', Math.max(0, hp.indexOf(']'))) : hp.indexOf(':');
        if (c < 0) return def;
        int p = num(hp.substring(c + 1), def);
        return p > 0 ? p : def;
    }

    /**
     * A URI parameter (";transport=tcp" gives tcp), "" when absent.
     */
    static String uriParam(String uri, String name) {
        // Parameters are searched after '@' and before any '?' header part, so user-part and
        // header text do not match.
        String u = uriOf(uri);
        int q = u.indexOf('?');
        if (q >= 0) u = u.substring(0, q);
        int at = u.indexOf('@');
        int sc = u.indexOf(';', at >= 0 ? at : 0);
        if (sc < 0) return "";
        for (String part : u.substring(sc + 1).split(";")) {
            int eq = part.indexOf('=');
            String n = eq >= 0 ? part.substring(0, eq) : part;
            if (n.trim().equalsIgnoreCase(name)) return eq >= 0 ? part.substring(eq + 1).trim() : "";
        }
        return "";
    }

    /**
     * Wraps in double quotes, escaping backslashes first and then quotes.
     */
    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * Without a display name the URI is only wrapped in angle brackets.
     */
    static String nameAddr(String display, String uri) {
        if (display == null || display.length() == 0) return "<" + uri + ">";
        return quote(display) + " <" + uri + ">";
    }

    /**
     * Lower-case hex of the MD5 of the UTF-8 bytes; "" if MD5 is not available.
     */
    static String md5(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] d = md.digest(utf8(s));
            StringBuilder sb = new StringBuilder(32);
            for (byte b : d) {
                sb.append(Character.forDigit((b >> 4) & 0xf, 16));
                sb.append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * Lower-case hex digits from the SecureRandom.
     */
    final String randomHex(int chars) {
        StringBuilder sb = new StringBuilder(chars);
        for (int i = 0; i < chars; i++) sb.append(Character.forDigit(random.nextInt(16), 16));
        return sb.toString();
    }

    /**
     * The z9hG4bK prefix marks the branch as RFC 3261 unique, which servers use to match
     * transactions.
     */
    final String newBranch() {
        return "z9hG4bK" + randomHex(16);
    }

    final String newTag() {
        return randomHex(10);
    }

    /**
     * 20 hex digits plus the local address toward the proxy.
     */
    final String newCallId(String host) {
        return randomHex(20) + "@" + host;
    }

    /**
     * Parameters of a Digest challenge or credentials header.
     */
    static HashMap<String, String> authParams(String hv) {
        // The first word is stored as "scheme"; parameter names are lower-cased and quoted values
        // unquoted, so lookups use lower-case keys.
        HashMap<String, String> r = new HashMap<String, String>();
        String v = hv.trim();
        int sp = v.indexOf(' ');
        if (sp > 0) {
            r.put("scheme", v.substring(0, sp));
            v = v.substring(sp + 1);
        }
        for (String part : splitList(v)) {
            int eq = part.indexOf('=');
            if (eq <= 0) continue;
            String n = part.substring(0, eq).trim().toLowerCase();
            String val = part.substring(eq + 1).trim();
            if (val.length() > 1 && val.charAt(0) == '"' && val.charAt(val.length() - 1) == '"') val = val.substring(1, val.length() - 1);
            r.put(n, val);
        }
        return r;
    }

    /**
     * Digest response to a 401/407 challenge (RFC 2617, MD5, qop=auth when offered).
     */
    final String digest(String challenge, String method, String uri, CallSession acc) {
        // Builds RFC 2617 credentials: HA1 from user, realm and password, HA2 from method and URI,
        // and a response that mixes in the nonce, and with qop=auth also the count and a fresh
        // cnonce.
        HashMap<String, String> c = authParams(challenge);
        String realm = c.containsKey("realm") ? c.get("realm") : "";
        String nonce = c.containsKey("nonce") ? c.get("nonce") : "";
        String opaque = c.get("opaque");
        String qop = c.containsKey("qop") ? c.get("qop") : "";
        String algorithm = c.containsKey("algorithm") ? c.get("algorithm") : "";
        // The auth user signs, else the account user.
        String user = acc.authUser.length() > 0 ? acc.authUser : acc.user;
        String ha1;
        // With no password but a 32-character hash, the stored hash is used as HA1, so the clear
        // password is not needed.
        if (acc.password.length() <= 0 && acc.passwordHash.length() == 32) ha1 = acc.passwordHash;
        else ha1 = md5(user + ":" + realm + ":" + acc.password);
        String cnonce = randomHex(16);
        // The nonce count is always 00000001; each answer to a challenge also gets a new cnonce.
        String nc = "00000001";
        // MD5-sess folds nonce and cnonce into HA1.
        if (algorithm.equalsIgnoreCase("MD5-sess")) ha1 = md5(ha1 + ":" + nonce + ":" + cnonce);
        String ha2 = md5(method + ":" + uri);
        boolean auth = false;
        // qop may list several options; only auth is used, and auth-int alone gives the response
        // without qop.
        for (String q : qop.split(",")) {
            if (q.trim().equalsIgnoreCase("auth")) auth = true;
        }
        // With qop=auth: MD5(HA1:nonce:00000001:cnonce:auth:HA2); without: MD5(HA1:nonce:HA2).
        String response = auth ? md5(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2) : md5(ha1 + ":" + nonce + ":" + ha2);
        StringBuilder sb = new StringBuilder("Digest ");
        sb.append("username=").append(quote(user));
        sb.append(",realm=").append(quote(realm));
        sb.append(",nonce=").append(quote(nonce));
        sb.append(",uri=").append(quote(uri));
        sb.append(",response=").append(quote(response));
        // The challenge's algorithm is echoed, else MD5 is named.
        sb.append(",algorithm=").append(algorithm.length() > 0 ? algorithm : "MD5");
        if (auth) sb.append(",cnonce=").append(quote(cnonce)).append(",qop=auth,nc=").append(nc);
        // opaque is sent back only when the challenge had one.
        if (opaque != null) sb.append(",opaque=").append(quote(opaque));
        return sb.toString();
    }

    /**
     * Escapes the characters a URI header value may not carry ("Replaces=" values in Refer-To).
     */
    static String uriEscape(String s) {
        // Letters, digits and -_.!~*'() stay; any other character becomes %XX per UTF-8 byte, so
        // ";" is %3B, "=" is %3D and "@" is %40.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (Character.isLetterOrDigit(ch) || "-_.!~*'()".indexOf(ch) >= 0) sb.append(ch);
            else {
                byte[] b = utf8(String.valueOf(ch));
                for (byte x : b) sb.append('%').append(Character.toUpperCase(Character.forDigit((x >> 4) & 0xf, 16))).append(Character.toUpperCase(Character.forDigit(x & 0xf, 16)));
            }
        }
        return sb.toString();
    }

    /**
     * Reverses %XX escapes and decodes the bytes as UTF-8; a malformed escape makes it return s as
     * given.
     */
    static String uriUnescape(String s) {
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            for (int i = 0; i < s.length(); i++) {
                char ch = s.charAt(i);
                if (ch == '%' && i + 2 < s.length()) {
                    b.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                    i += 2;
                } else {
                    byte[] x = utf8(String.valueOf(ch));
                    b.write(x, 0, x.length);
                }
            }
            return new String(b.toByteArray(), "UTF-8");
        } catch (Throwable e) {
            return s;
        }
    }

    /**
     * Text between the first &lt;tag ...&gt; and &lt;/tag&gt; (any namespace prefix), "" when absent.
     */
    static String xmlValue(String xml, String tag) {
        // Example: "<dm:note>Lunch</dm:note>" gives Lunch for note; a self-closing "<note/>" gives
        // "".
        int i = findTag(xml, tag, 0);
        if (i < 0) return "";
        int gt = xml.indexOf('>', i);
        if (gt < 0 || xml.charAt(gt - 1) == '/') return "";
        int end = xml.indexOf("</", gt);
        while (end >= 0) {
            int close = xml.indexOf('>', end);
            String name = close > end ? xml.substring(end + 2, close).trim() : "";
            // The closing tag counts with or without a namespace prefix, and close tags of other
            // elements are skipped.
            if (name.equals(tag) || name.endsWith(":" + tag)) return xml.substring(gt + 1, end).trim();
            end = xml.indexOf("</", end + 2);
        }
        return "";
    }

    /**
     * Index of "&lt;tag" or "&lt;prefix:tag" at or after from, -1 when absent.
     */
    static int findTag(String xml, String tag, int from) {
        // The tag name ends at whitespace, '/' or '>', so "<rpid:busy/>" is found for busy but
        // "<busyness>" is not.
        int i = from;
        while (true) {
            i = xml.indexOf('<', i);
            if (i < 0) return -1;
            int j = i + 1;
            while (j < xml.length() && " />\t\r\n".indexOf(xml.charAt(j)) < 0) j++;
            String name = xml.substring(i + 1, j);
            if (name.equals(tag) || name.endsWith(":" + tag)) return i;
            i = j;
        }
    }

    /**
     * The attribute must follow a space and its value must be quoted: " direction=\"initiator\""
     * gives initiator.
     */
    static String xmlAttr(String element, String name) {
        int i = element.indexOf(" " + name + "=");
        if (i < 0) return "";
        int q = i + name.length() + 2;
        if (q >= element.length()) return "";
        char qc = element.charAt(q);
        if (qc != '"' && qc != '\'') return "";
        int e = element.indexOf(qc, q + 1);
        return e > q ? element.substring(q + 1, e) : "";
    }

    /**
     * Ampersands are replaced first, so the entities added afterwards are not escaped again.
     */
    static String xmlEscape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ===== accounts and registration
    /**
     * Splits "host:port" (and "[v6]:port"); a missing port gives def.
     */
    private static String[] splitHostPort(String hp, int def) {
        // Example: "sips:pbx.example.org:5071;transport=tls" gives pbx.example.org and 5071;
        // "[2001:db8::1]:5080" gives [2001:db8::1] and 5080.
        String h = hp.trim();
        String l = h.toLowerCase();
        if (l.startsWith("sip:")) h = h.substring(4);
        else if (l.startsWith("sips:")) h = h.substring(5);
        int sc = h.indexOf(';');
        if (sc >= 0) h = h.substring(0, sc);
        int at = h.indexOf('@');
        if (at >= 0) h = h.substring(at + 1);
        int port = def;
        if (h.startsWith("[")) {
            int e = h.indexOf(']');
            if (e > 0 && e + 1 < h.length() && h.charAt(e + 1) == ':') port = num(h.substring(e + 2), def);
            if (e > 0) h = h.substring(0, e + 1);
        } else if (h.indexOf(':') >= 0 && h.indexOf(':') == h.lastIndexOf(':')) {
            port = num(h.substring(h.indexOf(':') + 1), def);
            h = h.substring(0, h.indexOf(':'));
        }
        return new String[] { h, SipCore.intToStr(port) };
    }

    /**
     * Reads the account from the fields resetEndpoints fills in PhoneApi: the user (fromUser, else label), the
     * auth user (authRealm3, else authUserName), the password (authUser, else password; core.passwordHash when
     * only an MD5 hash was given), the display name (callerId2, else displayName), the domain and its port
     * (authRealm/callState, else contact/retryCount2, else server) and the next hop (authOpaque/authAlgorithm,
     * else authNonce/proxyPort). The transport is core.sipTransport (0 UDP, 1 TCP, 2 TLS) unless a
     * ";transport=" parameter in the server or proxy says otherwise.
     */
    private void loadAccount(CallSession a) {
        // Each value comes from the first non-empty field in a fixed order, so a field set by the
        // API replaces the one after it.
        PhoneApi p = phone;
        String user = p.fromUser.trim();
        if (user.length() == 0) user = p.authNonce2.trim();
        if (user.length() == 0) user = p.label.trim();
        String authUser = p.authRealm3.trim();
        if (authUser.length() == 0) authUser = p.authUserName.trim();
        // When only one of user and auth user is known, it stands for both.
        if (user.length() == 0) user = authUser;
        if (authUser.length() == 0) authUser = user;
        String pwd = p.authUser;
        if (pwd.length() == 0) pwd = p.authOpaque2;
        if (pwd.length() == 0) pwd = p.password;
        // A stored password is decoded first when the core says passwords are encrypted or
        // encoded.
        if (pwd.length() > 0 && (core.encryptPassword > 0 || core.passwordEncoding > 0)) pwd = core.decodePassword(pwd);
        String display = p.callerId2.trim();
        if (display.length() == 0) display = p.displayName.trim();

        int transport = core.sipTransport;
        // The transport parameters of server and proxy are joined, so the server's one wins when
        // both have one: "pbx;transport=tcp" with a proxy of ";transport=udp" gives TCP.
        String tp = (uriParam("sip:x@" + p.server, "transport") + uriParam("sip:x@" + p.proxyAddress, "transport")).toLowerCase();
        if (tp.startsWith("tcp")) transport = 1;
        else if (tp.startsWith("tls")) transport = 2;
        else if (tp.startsWith("udp")) transport = 0;
        // Any other value of core.sipTransport means UDP.
        if (transport < 0 || transport > 2) transport = 0;
        int defPort = transport == 2 ? 5061 : 5060;

        // The domain comes from authRealm with its port, else contact with its port, else the
        // server setting.
        String host = p.authRealm.trim();
        int port = p.callState;
        if (host.length() == 0) {
            host = p.contact.trim();
            port = p.retryCount2;
        }
        if (host.length() == 0) {
            String[] hp = splitHostPort(p.server, defPort);
            host = hp[0];
            port = num(hp[1], defPort);
        }
        // A domain written with ":port" is split; an explicit port there replaces the stored one.
        if (host.indexOf(':') > 0 && !host.startsWith("[")) {
            String[] hp = splitHostPort(host, port);
            host = hp[0];
            port = num(hp[1], defPort);
        }
        if (port <= 0) port = defPort;
        String proxyHost = p.authOpaque.trim();
        int proxyPort = p.authAlgorithm;
        if (proxyHost.length() == 0) {
            proxyHost = p.authNonce.trim();
            proxyPort = p.proxyPort;
        }
        if (proxyHost.length() > 0 && proxyHost.indexOf(':') > 0 && !proxyHost.startsWith("[")) {
            String[] hp = splitHostPort(proxyHost, proxyPort);
            proxyHost = hp[0];
            proxyPort = num(hp[1], defPort);
        }
        // Without a proxy the domain itself is the next hop.
        if (proxyHost.length() == 0) {
            proxyHost = host;
            proxyPort = port;
        }
        if (proxyPort <= 0) proxyPort = defPort;

        a.user = user;
        a.authUser = authUser;
        a.password = pwd;
        a.passwordHash = core.passwordHash == null ? "" : core.passwordHash;
        a.displayName = display;
        a.localDisplay = display;
        a.domain = host;
        a.domainPort = port;
        a.proxyHost = proxyHost;
        a.proxyPort = proxyPort;
        // True when the proxy differs from the domain; nextHop then sends every request to the
        // proxy, even inside a dialog.
        a.explicitProxy = !(proxyHost.equalsIgnoreCase(host) && proxyPort == port);
        a.transport = transport;
        // Our address of record, the From and To of REGISTER.
        a.localUri = "sip:" + user + "@" + domainWithPort(a);
        a.lineName = "account";
    }

    /**
     * The default port is left out: domain pbx with 5060 over UDP gives "pbx", with 5080
     * "pbx:5080", and over TLS 5060 is not default, so "pbx:5060".
     */
    private static String domainWithPort(CallSession a) {
        int def = a.transport == 2 ? 5061 : 5060;
        return a.domainPort > 0 && a.domainPort != def ? a.domain + ":" + SipCore.intToStr(a.domainPort) : a.domain;
    }

    /**
     * The default account (the first); made from the API's current settings when none exists yet.
     */
    final CallSession account() {
        // Only the first account is used; when none exists, one is made and kept until
        // resetAccounts clears the list.
        if (accounts.size() > 0) return accounts.get(0);
        CallSession a = new CallSession(this);
        a.isAccount = true;
        a.line = 0;
        loadAccount(a);
        // The registration Call-ID is made once and kept for every refresh, with CSeq counting up,
        // as a registrar expects.
        a.regCallId = newCallId(localIpFor(a.proxyHost));
        a.localTag = newTag();
        a.callId = a.regCallId;
        accounts.add(a);
        endpointCount = accounts.size();
        return a;
    }

    /**
     * The account is reloaded from the API fields first, so a changed user or server takes effect
     * with this register.
     */
    private void doRegister(String reason) {
        CallSession a = account();
        loadAccount(a);
        if (a.domain.length() == 0 || a.user.length() == 0) {
            log(1, "ERROR,no server or username for register");
            registerFailed(a, 0, "No server or username");
            return;
        }
        log(3, "EVENT,register " + a.user + "@" + domainWithPort(a) + " via " + a.proxyHost + ":" + SipCore.intToStr(a.proxyPort) + " (" + reason + ")");
        // Marks the account for refresh and retry in timers().
        a.regWanted = true;
        unregistered = false;
        unregisterDone = false;
        a.expires = registerExpires();
        sendRegister(a, a.expires);
    }

    /**
     * Settings below 10 s fall back to 3600 s.
     */
    private int registerExpires() {
        return core.registerInterval >= 10 ? core.registerInterval : 3600;
    }

    /**
     * Sends REGISTER for the account; expires 0 unregisters.
     */
    private void sendRegister(CallSession a, int expires) {
        // Sends to the next hop (proxy or domain), computing the local address and port toward it
        // first, since Via and Contact carry them.
        try {
            String nextHost = a.proxyHost;
            int nextPort = a.proxyPort;
            a.localIp = localIpFor(nextHost);
            a.localPort = localPortFor(a.transport, nextHost, nextPort);
            SipMsg m = SipMsg.request("REGISTER", "sip:" + domainWithPort(a));
            String branch = newBranch();
            // rport asks the server to report the source port it saw, which the answer's Via
            // brings back.
            m.add("Via", "SIP/2.0/" + transportName(a.transport) + " " + uriHost(a.localIp) + ":" + SipCore.intToStr(a.localPort) + ";branch=" + branch + ";rport");
            m.add("Max-Forwards", "70");
            m.add("From", nameAddr(a.displayName, a.localUri) + ";tag=" + a.localTag);
            m.add("To", nameAddr(a.displayName, a.localUri));
            m.add("Call-ID", a.regCallId);
            // Each REGISTER, refresh or retry gets the next CSeq of the same Call-ID.
            a.localCSeq++;
            m.add("CSeq", SipCore.intToStr(a.localCSeq) + " REGISTER");
            // The Contact is kept so the 2xx can be matched against our own binding.
            a.regContact = contactUri(a, a.user);
            m.add("Contact", "<" + a.regContact + ">");
            m.add("Expires", SipCore.intToStr(expires));
            m.add("Allow", ALLOW);
            m.add("Allow-Events", "presence, dialog, message-summary, refer");
            m.add("User-Agent", userAgentText());
            // Account states: 1 registering, 4 unregistering; regState 0 means trying.
            if (expires > 0) {
                a.setStateValue(1);
                a.regState = 0;
                core.regPhase = 1;
                core.registerStartTime = SipCore.now();
                // "Registering..." is shown only when no refresh time is set, that is, not for
                // routine refreshes.
                if (a.regRefreshTime == 0) phone.setStatus("Registering...");
            } else {
                a.setStateValue(4);
            }
            regAttempts++;
            // The requested expiry travels in the transaction, so the answer knows whether this
            // was a register or an unregister.
            ClientTx tx = sendRequest(a, m, branch, a.transport, nextHost, nextPort, null, TX_REGISTER);
            tx.extra = expires;
        } catch (Throwable e) {
            core.logException(1, "CallManager register", e);
        }
    }

    /**
     * Handles final answers only; the expiry requested tells register from unregister.
     */
    private void onRegisterResponse(ClientTx tx, SipMsg r) {
        CallSession a = tx.s;
        int code = r.code;
        if (code < 200) return;
        int expires = tx.extra;
        core.registerStatus = code;
        if (code >= 200 && code < 300) {
            // An answered unregister: the account goes to state 5 and the core's registered flag
            // drops when no other account is still in state 3.
            if (expires <= 0) {
                a.setStateValue(5);
                a.regState = 3;
                a.regStateReason = "";
                a.regRefreshTime = 0;
                unregistered = true;
                unregisterDone = true;
                lastUnregisterTime = SipCore.now();
                if (!anyRegistered()) {
                    core.registered = false;
                    core.registerTime = 0;
                    core.regPhase = 0;
                }
                log(2, "EVENT,unregistered " + a.user);
                // "Unregistered" is shown only when the account is not wanted any more and is
                // still (or was the last) one in the list.
                if (!a.regWanted && (accounts.contains(a) || accounts.isEmpty())) phone.setStatus("Unregistered");
                return;
            }
            // The expiry granted is the expires parameter on our own Contact in the answer, else
            // the Expires header, else the requested value.
            int granted = expires;
            for (String c : r.getAll("Contact")) {
                if (stripUri(uriOf(c)).equalsIgnoreCase(stripUri(a.regContact)) && headerParam(c, "expires").length() > 0) granted = num(headerParam(c, "expires"), granted);
            }
            if (granted == expires && r.get("Expires").length() > 0) granted = num(r.get("Expires").trim(), granted);
            if (granted <= 0) granted = expires;
            a.expires = granted;
            // Refresh at 85 % of the time but at least 10 s before expiry, never before half of
            // it: 3600 s gives 3060 s, 60 s gives 50 s, 15 s gives 7.5 s.
            long refresh = Math.min(granted * 850L, granted * 1000L - 10000L);
            if (refresh < granted * 500L) refresh = granted * 500L;
            a.regRefreshTime = SipCore.now() + refresh;
            a.regRetryTime = 0;
            String via = r.topVia();
            String received = headerParam(via, "received");
            String rport = headerParam(via, "rport");
            // The address and port the server saw (Via received and rport) are kept as the public
            // address.
            if (received.length() > 0) a.publicIp = received;
            if (rport.length() > 0) a.publicPort = num(rport, 0);
            // A refresh of a registered account is not announced again; only the change into state
            // 3 logs, shows "Registered" and starts the subscriptions.
            boolean first = a.state != 3;
            a.setStateValue(3);
            a.regState = 1;
            a.regStateReason = "";
            regAttempts = 0;
            core.registered = true;
            core.registerTime = SipCore.now();
            core.registerEndTime = SipCore.now();
            core.regPhase = 3;
            core.registerError = "";
            if (first) {
                log(2, "EVENT,registered " + a.user + "@" + a.domain + " for " + SipCore.intToStr(granted) + " s");
                phone.setStatus("Registered");
                afterRegistered();
            }
            return;
        }
        if (code == 401 || code == 407) {
            // A challenge answered with credentials keeps the account in state 2 until that
            // attempt's answer arrives.
            if (authRetry(tx, r)) {
                a.setStateValue(2);
                return;
            }
            registerFailed(a, code, "Wrong username or password");
            return;
        }
        // 423 Interval Too Brief: register again with the server's Min-Expires when it is above
        // what was asked, such as 120 s after asking 60 s.
        if (code == 423) {
            int min = num(r.get("Min-Expires").trim(), 0);
            if (min > expires && tx.authTries < 3) {
                a.expires = min;
                sendRegister(a, min);
                return;
            }
        }
        // A failed unregister still counts as unregistered locally.
        if (expires <= 0) {
            a.setStateValue(5);
            a.regState = 3;
            unregistered = true;
            unregisterDone = true;
            lastUnregisterTime = SipCore.now();
            if (!anyRegistered()) {
                core.registered = false;
                core.registerTime = 0;
            }
            return;
        }
        if (code == 403) registerFailed(a, code, "Wrong username or password (" + SipCore.intToStr(code) + " " + r.reason + ")");
        else if (code == 404) registerFailed(a, code, "User not found (" + SipCore.intToStr(code) + " " + r.reason + ")");
        else registerFailed(a, code, SipCore.intToStr(code) + " " + r.reason);
    }

    /**
     * Puts the account in state 6 with the reason the API and getStatusText show.
     */
    private void registerFailed(CallSession a, int code, String reason) {
        a.setStateValue(6);
        a.regState = 2;
        a.regStateReason = reason;
        a.regRefreshTime = 0;
        // a wrong password is not retried by itself; other failures are, after 30 seconds
        a.regRetryTime = (code == 401 || code == 407 || code == 403 || code == 404 || code == 0) ? 0 : SipCore.now() + 30000;
        core.registered = anyRegistered();
        core.registerStatus = code;
        core.registerError = reason;
        core.registerEndTime = SipCore.now();
        core.regPhase = 2;
        log(1, "ERROR,register failed: " + reason);
        phone.setStatus("Register failed: " + reason);
    }

    /** An account registered or trying; a failed one (state 6) does not count, so a new register request retries it. */
    private boolean registerWanted() {
        // Only accounts the user asked to register count.
        for (CallSession a : accounts) {
            if (a.regWanted && a.state != 6) return true;
        }
        return false;
    }

    private boolean anyRegistered() {
        for (CallSession a : accounts) {
            if (a.state == 3) return true;
        }
        return false;
    }

    /**
     * First successful registration: the subscriptions the settings list (presence, BLF) start.
     */
    private void afterRegistered() {
        // Only the first successful registration after start or a reset starts subscriptions;
        // refreshes do not repeat them.
        if (subscribedOnRegister) return;
        subscribedOnRegister = true;
        try {
            if (core.isPresenceEnabled() && core.presenceUserList != null && core.presenceUserList.length() > 0) subscribeList(core.presenceUserList, 1);
            if (core.isPresenceEnabled() && core.blfUserList != null && core.blfUserList.length() > 0) subscribeList(core.blfUserList, 2);
        } catch (Throwable e) {
            core.logException(3, "CallManager after register", e);
        }
    }

    /**
     * Stops the refresh and retry of every account, sends expiry 0 for each registering or
     * registered one, and ends all subscriptions.
     */
    private void doUnregister(String reason) {
        boolean any = false;
        for (CallSession a : accounts) {
            a.regWanted = false;
            a.regRetryTime = 0;
            // States 1..3: registering, challenged or registered.
            if (a.state >= 1 && a.state <= 3) {
                any = true;
                sendRegister(a, 0);
            }
        }
        log(3, "EVENT,unregister (" + reason + ")");
        // Nothing was registered, so the unregister counts as done at once.
        if (!any) {
            unregistered = true;
            unregisterDone = true;
        }
        // A copy is iterated because unsubscribe may remove the entry.
        for (Subscription sub : new ArrayList<Subscription>(subscriptions)) unsubscribe(sub);
    }

    /**
     * The credentials or the server changed: the registered accounts are unregistered and dropped.
     */
    private void resetAccounts(boolean full, String reason) {
        // Unregisters first, so the unregister still uses the old account's data before the list
        // is emptied.
        log(3, "EVENT,reset accounts (" + reason + ")");
        doUnregister(reason);
        accounts.clear();
        endpointCount = 0;
        subscribedOnRegister = false;
        if (full) {
            for (CallSession s : calls) hangup(s, "Reinit");
        }
        // Open TCP/TLS connections and cached names may belong to the old server.
        resetConnections();
    }

    /**
     * An address as it stands in a URI or Via ([...] around IPv6).
     */
    static String uriHost(String ip) {
        // A colon means an IPv6 address, which needs brackets in a URI or Via.
        return ip.indexOf(':') >= 0 && !ip.startsWith("[") ? "[" + ip + "]" : ip;
    }

    private String userAgentText() {
        String ua = SipCore.userAgent;
        if (ua == null || ua.length() == 0) ua = "lanmelio sipstack";
        return ua;
    }

    private String contactUri(CallSession s, String user) {
        String t = s.transport == 1 ? ";transport=tcp" : (s.transport == 2 ? ";transport=tls" : "");
        return "sip:" + (user.length() > 0 ? user + "@" : "") + uriHost(s.localIp) + ":" + SipCore.intToStr(s.localPort) + t;
    }

    /**
     * Answers a 401/407 with credentials: the same request again with a new branch and CSeq. False when the
     * credentials were already refused (a challenge after credentials that is not stale) or on the third try.
     */
    private boolean authRetry(ClientTx tx, SipMsg r) {
        // Resends the stored request itself, with credentials, a new branch and the next CSeq, so
        // the retry is a new transaction toward the same place.
        try {
            String hdr = r.code == 407 ? "Proxy-Authenticate" : "WWW-Authenticate";
            String challenge = r.get(hdr);
            // Only Digest challenges are answered.
            if (challenge.length() == 0 || !challenge.trim().toLowerCase().startsWith("digest")) return false;
            String cred = r.code == 407 ? "Proxy-Authorization" : "Authorization";
            boolean stale = authParams(challenge).containsKey("stale") && authParams(challenge).get("stale").equalsIgnoreCase("true");
            // A request that already carried credentials is answered again only when the challenge
            // says stale=true, and never after two retries.
            if (tx.authTries >= 2 || (tx.req.has(cred) && !stale)) return false;
            CallSession acc = tx.s != null && tx.s.user.length() > 0 ? tx.s : account();
            SipMsg m = tx.req;
            // Old credentials of the same kind are replaced, not added to.
            m.remove(cred);
            m.add(cred, digest(challenge, m.method, m.uri, acc));
            String branch = newBranch();
            // Only the top Via is kept, with its branch swapped; a request this side built has
            // just that one.
            List<String> vias = m.getAll("Via");
            m.remove("Via");
            String top = vias.size() > 0 ? vias.get(0) : "";
            int b = top.indexOf(";branch=");
            if (b >= 0) {
                int e = top.indexOf(';', b + 1);
                top = top.substring(0, b) + ";branch=" + branch + (e >= 0 ? top.substring(e) : "");
            }
            m.add("Via", top);
            CallSession owner = tx.s;
            int cseq;
            if (owner != null) {
                // The next CSeq is above both the session counter and the request's own number:
                // counter 5 and request CSeq 5 give 6.
                owner.localCSeq = Math.max(owner.localCSeq, m.cseq()) + 1;
                cseq = owner.localCSeq;
            } else {
                cseq = m.cseq() + 1;
            }
            m.set("CSeq", SipCore.intToStr(cseq) + " " + m.method);
            // The Via was appended at the end above and must come first again.
            moveViaFirst(m);
            ClientTx ntx = sendRequest(owner, m, branch, tx.transport, tx.host, tx.port, tx.conn, tx.kind);
            // The new transaction carries on the old one's retry count and context, so its answer
            // is handled the same way.
            ntx.authTries = tx.authTries + 1;
            ntx.extra = tx.extra;
            ntx.line = tx.line;
            ntx.a = tx.a;
            ntx.b = tx.b;
            ntx.c = tx.c;
            ntx.sub = tx.sub;
            // For an INVITE the session keeps the resent request and branch, so a later CANCEL
            // matches the transaction now running.
            if (tx.kind == TX_INVITE && owner != null) {
                owner.invite = m;
                owner.inviteBranch = branch;
                owner.provisionalReceived = false;
            }
            return true;
        } catch (Throwable e) {
            core.logException(2, "CallManager auth", e);
        }
        return false;
    }

    /**
     * Puts the Via header back in front (it was re-added at the end).
     */
    private static void moveViaFirst(SipMsg m) {
        // Only the first Via found is moved.
        for (int i = 0; i < m.names.size(); i++) {
            if (m.names.get(i).equalsIgnoreCase("Via")) {
                String v = m.values.remove(i);
                m.names.remove(i);
                m.names.add(0, "Via");
                m.values.add(0, v);
                return;
            }
        }
    }

    // ===== requests
    /**
     * Sends a request and keeps its client transaction (retransmitted over UDP until answered).
     */
    final ClientTx sendRequest(CallSession s, SipMsg m, String branch, int transport, String host, int port, Object conn, int kind) {
        // Registers the transaction before sending, so an answer arriving at once still finds it.
        ClientTx tx = new ClientTx();
        tx.branch = branch;
        tx.method = m.method;
        tx.kind = kind;
        tx.req = m;
        tx.s = s;
        tx.transport = transport;
        tx.host = host;
        tx.port = port;
        tx.conn = conn;
        tx.text = m.build();
        tx.start = SipCore.now();
        tx.interval = T1;
        tx.next = tx.start + T1;
        // The key is branch plus method; a CANCEL shares its INVITE's branch but gets its own
        // entry through the method.
        tx.key = branch + ":" + m.method;
        clientTxs.put(tx.key, tx);
        // A failed TCP/TLS send is marked unsent and retried by timers() every second; a failed
        // UDP send is left to the normal retransmissions.
        if (!sendText(transport, host, port, conn, tx.text, s)) {
            log(3, "WARNING,send failed for " + m.method);
            tx.unsent = transport != 0;
            if (tx.unsent) tx.next = tx.start + 1000;
        }
        return tx;
    }

    /**
     * Where a session's requests go: the first route, else the outbound proxy when one is set (or the dialog
     * has no target yet), else the remote target.
     */
    private String[] nextHop(CallSession s) {
        // The first route of the route set wins (loose routing), then the proxy while it is
        // explicit or the dialog has no target or remote tag yet, else the remote target.
        int def = s.transport == 2 ? 5061 : 5060;
        if (s.routeSet.size() > 0) {
            String r = uriOf(s.routeSet.get(0));
            return new String[] { hostOfUri(r), SipCore.intToStr(portOfUri(r, def)) };
        }
        if (s.explicitProxy || s.remoteTarget.length() == 0 || s.remoteTag.length() == 0) return new String[] { s.proxyHost, SipCore.intToStr(s.proxyPort) };
        return new String[] { hostOfUri(s.remoteTarget), SipCore.intToStr(portOfUri(s.remoteTarget, def)) };
    }

    /**
     * A request of the session's dialog (or its first request): R-URI the remote target, the route set, From with
     * the local tag, To with the remote tag once known, the next CSeq.
     */
    private SipMsg dialogRequest(CallSession s, String method, String branch, boolean contact) {
        // The local address and port are worked out toward the next hop on each request, since
        // they may change with the network.
        String[] hop = nextHop(s);
        int port = num(hop[1], 5060);
        s.localIp = localIpFor(hop[0]);
        s.localPort = localPortFor(s.transport, hop[0], port);
        // The request URI is the remote target once known, else the remote URI.
        SipMsg m = SipMsg.request(method, s.remoteTarget.length() > 0 ? s.remoteTarget : s.remoteUri);
        m.add("Via", "SIP/2.0/" + transportName(s.transport) + " " + uriHost(s.localIp) + ":" + SipCore.intToStr(s.localPort) + ";branch=" + branch + ";rport");
        m.add("Max-Forwards", "70");
        for (String r : s.routeSet) m.add("Route", r);
        m.add("From", nameAddr(s.localDisplay, s.localUri) + ";tag=" + s.localTag);
        // In outgoing calls the To header carries no display name; the remote tag is added once
        // known.
        m.add("To", nameAddr(s.direction == 1 || s.remoteDisplay.length() == 0 ? "" : s.remoteDisplay, s.remoteUri) + (s.remoteTag.length() > 0 ? ";tag=" + s.remoteTag : ""));
        m.add("Call-ID", s.callId);
        // ACK and CANCEL reuse the current CSeq number; every other request takes the next one.
        if (!method.equals("ACK") && !method.equals("CANCEL")) s.localCSeq++;
        m.add("CSeq", SipCore.intToStr(s.localCSeq) + " " + method);
        if (contact) m.add("Contact", "<" + contactUri(s, s.user) + ">");
        m.add("User-Agent", userAgentText());
        return m;
    }

    /**
     * An open TCP or TLS connection the dialog came on is reused; a closed TCP link is not, so a
     * new one is opened.
     */
    private ClientTx sendDialogRequest(CallSession s, SipMsg m, String branch, int kind) {
        String[] hop = nextHop(s);
        Object conn = s.peerConn instanceof TcpLink || s.peerConn instanceof TlsTransport ? s.peerConn : null;
        if (conn instanceof TcpLink && ((TcpLink) conn).closed) conn = null;
        return sendRequest(s, m, branch, s.transport, hop[0], num(hop[1], 5060), conn, kind);
    }

    /**
     * Adds the session's extra header lines ("Name: value" per line).
     */
    private static void addExtraHeaders(SipMsg m, String lines) {
        // Lines without a colon are skipped; each line is added as a new header, even if one of
        // that name exists.
        if (lines == null || lines.length() == 0) return;
        for (String l : lines.replace("\r\n", "\n").split("\n")) {
            int c = l.indexOf(':');
            if (c > 0) m.add(l.substring(0, c).trim(), l.substring(c + 1).trim());
        }
    }

    /**
     * Sends a request outside any dialog to a URI through the account's proxy (OPTIONS, MESSAGE, PUBLISH, ...).
     */
    private ClientTx sendOutOfDialog(String method, String uri, String contentType, String body, String[] headers, int kind) {
        // Each request gets a throwaway session with fresh Call-ID and tag that no list holds; the
        // answer reaches it through the transaction's session.
        CallSession acc = account();
        if (acc.domain.length() == 0) loadAccount(acc);
        CallSession d = new CallSession(this);
        copyIdentity(acc, d);
        d.callId = newCallId(localIpFor(acc.proxyHost));
        d.localTag = newTag();
        d.remoteUri = uri;
        d.remoteTarget = uri;
        String branch = newBranch();
        SipMsg m = dialogRequest(d, method, branch, false);
        if (headers != null) {
            // headers holds name and value pairs; an odd last entry is ignored.
            for (int i = 0; i + 1 < headers.length; i += 2) m.add(headers[i], headers[i + 1]);
        }
        if (contentType.length() > 0) {
            m.add("Content-Type", contentType);
            m.body = body;
        }
        return sendDialogRequest(d, m, branch, kind);
    }

    /**
     * Copies the account identity and route data to a new call or dialog.
     */
    private void copyIdentity(CallSession acc, CallSession s) {
        // The dialog gets the account's credentials too, so authRetry can answer challenges on it.
        s.user = acc.user;
        s.authUser = acc.authUser;
        s.password = acc.password;
        s.passwordHash = acc.passwordHash;
        s.displayName = acc.displayName;
        s.localDisplay = acc.displayName;
        s.domain = acc.domain;
        s.domainPort = acc.domainPort;
        s.proxyHost = acc.proxyHost;
        s.proxyPort = acc.proxyPort;
        s.explicitProxy = acc.explicitProxy;
        s.transport = acc.transport;
        s.localUri = acc.localUri;
    }

    /**
     * A dialed number or address as a SIP URI in the account's domain.
     */
    private String targetUri(String number, CallSession acc) {
        // Examples: "1001" gives "sip:1001@pbx"; "bob@host" gives "sip:bob@host"; "tel:+123" gives
        // "sip:+123@pbx;user=phone"; a sip: URI is used as it is.
        String n = number.trim();
        String l = n.toLowerCase();
        if (l.startsWith("sip:") || l.startsWith("sips:") || l.startsWith("tel:")) {
            if (l.startsWith("tel:")) return "sip:" + n.substring(4) + "@" + domainWithPort(acc) + ";user=phone";
            return uriOf(n);
        }
        if (n.indexOf('@') > 0) return "sip:" + n;
        return "sip:" + n + "@" + domainWithPort(acc);
    }

    // ===== received messages
    private void handlePacket(Packet p) {
        // Runs on the loop thread for each received message; unparsable text is logged and
        // dropped.
        SipMsg m = SipMsg.parse(p.text);
        if (m == null) {
            log(3, "WARNING,unparsable sip message from " + p.host + ":" + SipCore.intToStr(p.port));
            return;
        }
        if (core.logLevel >= 5) log(5, "EVENT,sip received (" + transportName(p.transport) + ") from " + p.host + ":" + SipCore.intToStr(p.port) + "\r\n" + p.text);
        // The core keeps the last received message, also per kind.
        core.lastMessage = p.text;
        int kind = messageKind(p.text);
        if (kind == 1) core.lastMessageKind1 = p.text;
        else if (kind == 2) core.lastMessageKind2 = p.text;
        else if (kind == 3) core.lastMessageKind3 = p.text;
        else core.lastMessageKind4 = p.text;
        if (m.request) handleRequest(m, p);
        else handleResponse(m, p);
    }

    private void handleResponse(SipMsg r, Packet p) {
        // The same branch:method key sendRequest stored, taken from the response's top Via and
        // CSeq.
        String key = r.branch() + ":" + r.cseqMethod();
        ClientTx tx = clientTxs.get(key);
        if (tx == null) {
            // a 2xx to an INVITE resent after the transaction ended: the ACK goes again
            if (r.code >= 200 && r.code < 300 && r.cseqMethod().equals("INVITE")) {
                // On a response the From tag is our own tag, so it goes in as the local tag.
                CallSession s = findDialog(r.callId(), r.fromTag(), r.toTag());
                if (s != null) sendAck2xx(s, r.cseq(), "");
            }
            return;
        }
        if (tx.s != null) rememberReceived(tx.s, r, p.text);
        // Only the first answer of a transaction gives a round-trip sample.
        if (!tx.provisional && !tx.completed && tx.start > 0) core.addRtt((int) (SipCore.now() - tx.start));
        if (r.code < 200) {
            tx.provisional = true;
            // After a 1xx a non-INVITE request is resent only every T2.
            if (tx.kind != TX_INVITE && tx.kind != TX_REINVITE) tx.interval = T2;
        } else {
            // again marks a final answer repeated after the first one.
            boolean again = tx.completed;
            tx.completed = true;
            tx.doneTime = SipCore.now();
            // Every non-2xx final to an INVITE, repeats included, gets the ACK of its transaction.
            if ((tx.kind == TX_INVITE || tx.kind == TX_REINVITE) && r.code >= 300) sendAckNon2xx(tx, r);
            // Repeated finals go to no handler; a repeated 2xx to an INVITE only gets its ACK
            // again.
            if (again) {
                if ((tx.kind == TX_INVITE || tx.kind == TX_REINVITE) && r.code < 300 && tx.s != null) sendAck2xx(tx.s, r.cseq(), "");
                return;
            }
        }
        try {
            switch (tx.kind) {
                case TX_REGISTER: onRegisterResponse(tx, r); break;
                case TX_INVITE: onInviteResponse(tx, r, p); break;
                case TX_REINVITE: onReinviteResponse(tx, r); break;
                // Any final answer to BYE ends the call, failure or not.
                case TX_BYE: if (r.code >= 200 && tx.s != null) endCall(tx.s, tx.s.discReason.length() > 0 ? tx.s.discReason : "Hung up"); break;
                case TX_CANCEL: break;
                case TX_MESSAGE: onMessageResponse(tx, r); break;
                case TX_SUBSCRIBE: onSubscribeResponse(tx, r); break;
                case TX_PUBLISH: onPublishResponse(tx, r); break;
                case TX_REFER: onReferResponse(tx, r); break;
                case TX_INFO: onInfoResponse(tx, r); break;
                case TX_OPTIONS: onOptionsResponse(tx, r); break;
                default:
                    // TX_OTHER requests (sendRaw) and NOTIFYs only get the credential retry.
                    if (r.code == 401 || r.code == 407) authRetry(tx, r);
                    break;
            }
        } catch (Throwable e) {
            core.logException(2, "CallManager response", e);
        }
    }

    /**
     * Transaction timeout (no final answer in 32 s): handled as a local 408.
     */
    private void txTimeout(ClientTx tx) {
        // Completes the transaction first, so a late answer counts as a repeat.
        tx.completed = true;
        tx.doneTime = SipCore.now();
        log(2, "WARNING,sip " + tx.method + " timeout to " + tx.host + ":" + SipCore.intToStr(tx.port));
        // The fake 408 copies CSeq, Call-ID, From and To, so handlers that read them work as with
        // a real answer.
        SipMsg r = new SipMsg();
        r.code = 408;
        r.reason = "Request Timeout";
        r.add("CSeq", tx.req.get("CSeq"));
        r.add("Call-ID", tx.req.get("Call-ID"));
        r.add("From", tx.req.get("From"));
        r.add("To", tx.req.get("To"));
        try {
            switch (tx.kind) {
                case TX_REGISTER: onRegisterResponse(tx, r); break;
                case TX_INVITE:
                    // An INVITE that timed out after our CANCEL ends with the hang-up reason;
                    // otherwise with the 408 text.
                    if (tx.s != null) endCall(tx.s, tx.s.cancelSent ? (tx.s.discReason.length() > 0 ? tx.s.discReason : "Cancelled") : "No response (408 Request Timeout)");
                    break;
                case TX_REINVITE: onReinviteResponse(tx, r); break;
                case TX_BYE: if (tx.s != null) endCall(tx.s, tx.s.discReason.length() > 0 ? tx.s.discReason : "Hung up"); break;
                case TX_MESSAGE: onMessageResponse(tx, r); break;
                case TX_SUBSCRIBE: onSubscribeResponse(tx, r); break;
                case TX_PUBLISH: onPublishResponse(tx, r); break;
                case TX_REFER: onReferResponse(tx, r); break;
                case TX_INFO: onInfoResponse(tx, r); break;
                case TX_OPTIONS: onOptionsResponse(tx, r); break;
                default: break;
            }
        } catch (Throwable e) {
            core.logException(2, "CallManager timeout", e);
        }
    }

    /**
     * Routes a received request to its handler after the resend check; every request except ACK
     * gets an answer.
     */
    private void handleRequest(SipMsg m, Packet p) {
        String method = m.method;
        // ACK and CANCEL skip the server transaction table: an ACK gets no answer, and a CANCEL is
        // matched to its INVITE by branch.
        if (method.equals("ACK")) {
            onAck(m, p);
            return;
        }
        if (method.equals("CANCEL")) {
            onCancel(m, p);
            return;
        }
        String skey = serverKey(m);
        ServerTx st = serverTxs.get(skey);
        // A request seen before gets the last answer sent to it, so a handler runs once per
        // request.
        if (st != null) {
            // retransmission: the same answer again
            if (st.response.length() > 0) sendText(p.transport, p.host, p.port, p.conn, st.response, null);
            return;
        }
        st = new ServerTx();
        st.time = SipCore.now();
        serverTxs.put(skey, st);
        String toTag = m.toTag();
        // In a request from the far end our tag is the To tag.
        CallSession s = toTag.length() > 0 ? findDialog(m.callId(), toTag, m.fromTag()) : null;
        if (s != null) {
            rememberReceived(s, m, p.text);
            if (m.cseq() > s.remoteCSeq) s.remoteCSeq = m.cseq();
        }
        try {
            if (method.equals("INVITE")) {
                if (toTag.length() > 0) {
                    // A re-INVITE must match a call; the account session does not count.
                    if (s == null || s.isAccount) respond(m, p, 481, "Call/Transaction Does Not Exist", null, null);
                    else onReinvite(s, m, p);
                } else onInvite(m, p);
            } else if (method.equals("UPDATE")) {
                if (s == null) respond(m, p, 481, "Call/Transaction Does Not Exist", null, null);
                else onUpdate(s, m, p);
            } else if (method.equals("BYE")) {
                if (s == null) respond(m, p, 481, "Call/Transaction Does Not Exist", null, null);
                else onBye(s, m, p);
            } else if (method.equals("INFO")) {
                if (s == null) respond(m, p, 481, "Call/Transaction Does Not Exist", null, null);
                else onInfo(s, m, p);
            } else if (method.equals("REFER")) {
                // A REFER outside a known dialog is refused.
                if (s == null) respond(m, p, 403, "Forbidden", null, null);
                else onRefer(s, m, p);
            } else if (method.equals("NOTIFY")) {
                onNotify(m, p);
            } else if (method.equals("MESSAGE")) {
                onMessage(s, m, p);
            } else if (method.equals("OPTIONS")) {
                // OPTIONS is answered directly with what this agent supports.
                respond(m, p, 200, "OK", s, new String[] { "Allow", ALLOW, "Accept", "application/sdp, text/plain, application/dtmf-relay, message/sipfrag", "Supported", "replaces" });
            } else if (method.equals("SUBSCRIBE")) {
                onSubscribe(m, p);
            } else if (method.equals("PRACK")) {
                // PRACK is simply accepted.
                respond(m, p, 200, "OK", s, null);
            } else if (method.equals("REGISTER") || method.equals("PUBLISH")) {
                // This agent does not act as registrar or presence server.
                respond(m, p, 405, "Method Not Allowed", null, new String[] { "Allow", ALLOW });
            } else {
                respond(m, p, 501, "Not Implemented", null, new String[] { "Allow", ALLOW });
            }
        } catch (Throwable e) {
            core.logException(2, "CallManager request " + method, e);
            // Any failure in a handler becomes a 500 answer to the request.
            respond(m, p, 500, "Server Internal Error", null, null);
        }
    }

    /**
     * Without a branch the key is built from Call-ID, CSeq and From tag: "c1/5/ab:INFO".
     */
    private static String serverKey(SipMsg m) {
        String b = m.branch();
        if (b.length() == 0) b = m.callId() + "/" + SipCore.intToStr(m.cseq()) + "/" + m.fromTag();
        return b + ":" + m.method;
    }

    /**
     * The call or subscription dialog with this Call-ID and tags (local tag, remote tag).
     */
    final CallSession findDialog(String callId, String localTag, String remoteTag) {
        // Calls match even when either side's remote tag is still empty, so early dialogs and
        // unanswered outgoing calls are found; subscriptions and watchers match on Call-ID and
        // local tag only.
        for (CallSession s : calls) {
            if (s.callId.equals(callId) && s.localTag.equals(localTag) && (s.remoteTag.length() == 0 || remoteTag.length() == 0 || s.remoteTag.equals(remoteTag))) return s;
        }
        for (Subscription sub : subscriptions) {
            CallSession s = sub.dialog;
            if (s != null && s.callId.equals(callId) && s.localTag.equals(localTag)) return s;
        }
        for (CallSession s : watchers) {
            if (s.callId.equals(callId) && s.localTag.equals(localTag)) return s;
        }
        return null;
    }

    /**
     * Builds a response to a request: Via, From, To (with toTag when it had none), Call-ID and CSeq copied.
     */
    private SipMsg response(SipMsg req, int code, String reason, String toTag) {
        // All Via headers are copied in their order, so the answer travels back the way the
        // request came.
        SipMsg r = new SipMsg();
        r.code = code;
        r.reason = reason;
        for (int i = 0; i < req.names.size(); i++) {
            if (req.names.get(i).equalsIgnoreCase("Via")) r.add("Via", req.values.get(i));
        }
        r.add("From", req.get("From"));
        String to = req.get("To");
        // The To tag is added only when the request had none.
        if (toTag != null && toTag.length() > 0 && headerParam(to, "tag").length() == 0) to = to + ";tag=" + toTag;
        r.add("To", to);
        r.add("Call-ID", req.get("Call-ID"));
        r.add("CSeq", req.get("CSeq"));
        // Record-Route is echoed in 18x and 2xx answers to INVITE and SUBSCRIBE, as those answers
        // set up the dialog's route.
        if (code >= 180 && code < 300 && (req.method.equals("INVITE") || req.method.equals("SUBSCRIBE"))) {
            for (int i = 0; i < req.names.size(); i++) {
                if (req.names.get(i).equalsIgnoreCase("Record-Route")) r.add("Record-Route", req.values.get(i));
            }
        }
        r.add("Server", userAgentText());
        return r;
    }

    /**
     * Sends a response back where the request came from and keeps it for retransmissions.
     */
    private String respond(SipMsg req, Packet p, int code, String reason, CallSession s, String[] headers) {
        // The To tag is the session's local tag; outside a session any answer above 100 gets a
        // fresh tag and 100 Trying gets none.
        SipMsg r = response(req, code, reason, s != null ? s.localTag : (code > 100 ? newTag() : ""));
        if (headers != null) {
            for (int i = 0; i + 1 < headers.length; i += 2) r.add(headers[i], headers[i + 1]);
        }
        return sendResponse(req, p, r, s);
    }

    /**
     * Sends the answer and stores it as the transaction's answer, so a resend of the request gets
     * it again; a later answer replaces an earlier one.
     */
    private String sendResponse(SipMsg req, Packet p, SipMsg r, CallSession s) {
        String text = r.build();
        sendText(p.transport, p.host, p.port, p.conn, text, s);
        ServerTx st = serverTxs.get(serverKey(req));
        if (st != null) st.response = text;
        return text;
    }

    /**
     * A 2xx or error answer to our OPTIONS is only logged, with the server's name kept as the
     * account's remote user agent.
     */
    private void onOptionsResponse(ClientTx tx, SipMsg r) {
        if (r.code == 401 || r.code == 407) {
            if (authRetry(tx, r)) return;
        }
        if (r.code >= 200) {
            log(3, "EVENT,capability request answered " + SipCore.intToStr(r.code) + " " + r.reason + (r.get("Allow").length() > 0 ? " allow: " + r.get("Allow") : ""));
            String ua = r.get("Server").length() > 0 ? r.get("Server") : r.get("User-Agent");
            if (ua.length() > 0) account().remoteInfo.userAgent = ua;
        }
    }

    // ===== calls
    static boolean live(CallSession s) {
        // Calls from state 7 (new) to 15 (ending); the account and finished calls do not count.
        return s != null && !s.isAccount && s.state >= 7 && s.state < 16;
    }

    /**
     * A free line: the asked one when it has no live call, else the lowest free one up to maxLines; 0 when all
     * are taken.
     */
    private int allocLine(int wanted) {
        int max = maxLines();
        if (wanted > 0 && wanted <= max && sessionOnLine(wanted, true) == null) return wanted;
        if (wanted <= 0 && phone.defaultLine > 0 && phone.defaultLine <= max && sessionOnLine(phone.defaultLine, true) == null) return phone.defaultLine;
        for (int i = 1; i <= max; i++) {
            if (sessionOnLine(i, true) == null) return i;
        }
        return 0;
    }

    /**
     * The core's limit, else 8 lines.
     */
    private int maxLines() {
        return core.maxLines > 0 ? core.maxLines : 8;
    }

    private void setLine(CallSession s, int line) {
        s.line = line;
        s.lineNumber = line;
        s.lineName = SipCore.intToStr(line);
        s.endpointName = "ep" + SipCore.intToStr(s.endpointId) + "_" + SipCore.intToStr(line);
    }

    /**
     * Per-line parameters set before the call (setLineParameter with startonly): line 0 for every line, then the
     * line's own; the one-shot ones are used up.
     */
    private void applyLineParams(CallSession s) {
        try {
            int[] keys = new int[] { 0, s.line };
            for (int k : keys) {
                if (core.permanentLineParams != null && core.permanentLineParams.get(k) != null) {
                    for (java.util.Map.Entry<String, String> e : core.permanentLineParams.get(k).entrySet()) s.applyParameter(e.getKey(), e.getValue());
                }
                if (core.nextLineParams != null && core.nextLineParams.get(k) != null) {
                    for (java.util.Map.Entry<String, String> e : core.nextLineParams.get(k).entrySet()) s.applyParameter(e.getKey(), e.getValue());
                    core.nextLineParams.remove(k);
                }
            }
        } catch (Throwable e) {
            core.logException(3, "CallManager line parameters", e);
        }
    }

    /**
     * Settings a new call takes from the API: extra headers, SDP fields, UUI, RTP header extension.
     */
    private void newCallSettings(CallSession s) {
        // A value set for the next call is used once and cleared; otherwise the default applies.
        if (core.nextCallSipHeaders != null && core.nextCallSipHeaders.length() > 0) {
            s.sipHeaders = core.nextCallSipHeaders;
            core.nextCallSipHeaders = "";
        } else if (core.defaultSipHeaders != null) s.sipHeaders = core.defaultSipHeaders;
        if (core.nextCallSdpFields != null && core.nextCallSdpFields.length() > 0) {
            s.sdpFields = core.nextCallSdpFields;
            core.nextCallSdpFields = "";
        } else if (core.defaultSdpFields != null) s.sdpFields = core.defaultSdpFields;
        if (core.nextCallSdpMediaFields != null && core.nextCallSdpMediaFields.length() > 0) {
            s.sdpMediaFields = core.nextCallSdpMediaFields;
            core.nextCallSdpMediaFields = "";
        } else if (core.defaultSdpMediaFields != null) s.sdpMediaFields = core.defaultSdpMediaFields;
        if (core.defaultUui != null) s.uui = core.defaultUui;
        if (core.nextCallRtpExtension != null) {
            s.extHeader = core.nextCallRtpExtension;
            core.nextCallRtpExtension = null;
        } else if (core.globalRtpExtension != null) s.extHeader = core.globalRtpExtension;
        applyLineParams(s);
    }

    /**
     * 0 inactive, 1 sendonly, 3 recvonly; 2 and any other value give sendrecv.
     */
    private static String directionText(int dir) {
        switch (dir) {
            case 0: return "inactive";
            case 1: return "sendonly";
            case 3: return "recvonly";
            default: return "sendrecv";
        }
    }

    /**
     * Places an outgoing call (op-code 0): a = the number or URI, b = the audio direction.
     */
    private CallSession startCall(int line, String number, int audioDir, String replaces, CallSession referSource) {
        // Reloads the account so the call uses the API's current identity and proxy.
        CallSession acc = account();
        loadAccount(acc);
        if (number == null || number.trim().length() == 0) {
            log(1, "ERROR,no number to call");
            return null;
        }
        int l = allocLine(line);
        if (l <= 0) {
            log(1, "ERROR,no free line for the call");
            phone.setStatus("No free line");
            return null;
        }
        String n = number.trim();
        // The USSD__ prefix is only a marker and is dropped from the number dialed.
        if (n.startsWith("USSD__")) n = n.substring(6);
        CallSession s = new CallSession(this);
        copyIdentity(acc, s);
        setLine(s, l);
        // Direction 1 is outgoing, 0 incoming.
        s.direction = 1;
        s.audioDirection = audioDir;
        s.remoteUri = targetUri(n, acc);
        s.remoteTarget = s.remoteUri;
        s.callId = newCallId(localIpFor(s.proxyHost));
        s.localTag = newTag();
        s.addresses.fromUri = s.localUri;
        s.addresses.toUri = s.remoteUri;
        s.name = userOf(s.remoteUri);
        s.description = s.remoteUri;
        s.referReplaces = replaces;
        s.transferSource = referSource;
        // During an attended transfer the new call is the consultation call of the marked first
        // call.
        if (core.transferState == 2 && transferSourceCall != null && referSource == null) s.transferSource = transferSourceCall;
        if (referSource != null) {
            s.transferInfo = new CallSession.TransferInfo();
            s.transferInfo.referredBy = referSource.remoteUri;
        }
        newCallSettings(s);
        // The call goes in the list before setState, so the live-call count in the STATUS event
        // includes it.
        calls.add(s);
        setState(s, 7, "");
        sendInvite(s);
        return s;
    }

    /**
     * Builds the INVITE with our SDP offer and sends it as the session's INVITE transaction; any
     * failure ends the call.
     */
    private void sendInvite(CallSession s) {
        try {
            String branch = newBranch();
            SipMsg m = dialogRequest(s, "INVITE", branch, true);
            // The media address is the local address dialogRequest just chose, so the request has
            // to be built first.
            s.mediaIp = s.localIp;
            int port = s.openMedia();
            if (port > 0) s.mediaPort = port;
            // Each new offer needs a higher SDP version.
            s.sdpVersion++;
            String sdp = s.buildSdp(s.sdpVersion, directionText(s.audioDirection));
            s.localSdp = sdp == null ? "" : sdp;
            m.add("Allow", ALLOW);
            m.add("Supported", "replaces");
            if (s.referReplaces.length() > 0) m.add("Replaces", s.referReplaces);
            if (s.transferInfo != null && s.transferInfo.referredBy.length() > 0) m.add("Referred-By", "<" + s.transferInfo.referredBy + ">");
            if (s.uui.length() > 0) {
                String u = s.uui;
                // A UUI value written as "*name:value" sends only the part after the first colon.
                if (u.startsWith("*") && u.indexOf(':') > 0) u = u.substring(u.indexOf(':') + 1);
                m.add("User-to-User", u);
            }
            addExtraHeaders(m, s.sipHeaders);
            if (s.localSdp.length() > 0) {
                m.add("Content-Type", "application/sdp");
                m.body = s.localSdp;
            }
            // The INVITE and its branch are kept for CANCEL and for a credentials retry.
            s.invite = m;
            s.inviteBranch = branch;
            s.provisionalReceived = false;
            s.transport = s.transport < 0 ? 0 : s.transport;
            log(2, "EVENT,calling " + s.remoteUri + " on line " + SipCore.intToStr(s.line));
            sendDialogRequest(s, m, branch, TX_INVITE);
        } catch (Throwable e) {
            core.logException(1, "CallManager invite", e);
            endCall(s, "Call failed");
        }
    }

    /**
     * Walks the INVITE answer through the call states: 100 gives 8, ringing 9, early media 10, a
     * 2xx an ACK and connected(), 3xx a redirect, 401/407 a retry, anything else the end of the
     * call.
     */
    private void onInviteResponse(ClientTx tx, SipMsg r, Packet p) {
        CallSession s = tx.s;
        if (s == null) return;
        int code = r.code;
        String toTag = r.toTag();
        // A call already ended or cancelled that is answered with a 2xx still needs the ACK, and
        // is then ended with BYE.
        if (s.state >= 16 || (s.cancelSent && code >= 200 && code < 300)) {
            // answered after we gave up: acknowledge and hang up
            if (code >= 200 && code < 300) {
                takeDialog(s, r);
                sendAck2xx(s, r.cseq(), "");
                sendBye(s);
            }
            return;
        }
        String ua = r.get("Server").length() > 0 ? r.get("Server") : r.get("User-Agent");
        if (ua.length() > 0) {
            s.userAgent = ua;
            s.remoteInfo.userAgent = ua;
        }
        if (r.get("Session-ID").length() > 0) s.remoteInfo.sessionId = r.get("Session-ID");
        if (code < 200) {
            s.provisionalReceived = true;
            // A CANCEL asked for before any 1xx could not be sent then; the first 1xx sends it.
            if (s.cancelRequested && !s.cancelSent) {
                sendCancel(s);
                return;
            }
            // A late 1xx after the 2xx changes nothing.
            if (s.state >= 11) return;
            // A 1xx with a To tag sets up the early dialog.
            if (toTag.length() > 0 && code > 100) takeDialog(s, r);
            boolean sdp = r.body.length() > 0 && r.contentType().equals("application/sdp");
            // A 1xx with SDP is early media: state 10 and the audio starts, while the local ring
            // tone stops.
            if (sdp) {
                s.sdp = CallSession.parseSdp(r.body);
                core.stopRing = true;
                if (s.state < 10) setState(s, 10, "");
                if (!s.mediaStarted) {
                    s.mediaStarted = true;
                    s.mediaState = 3;
                    s.mediaStart();
                } else s.mediaUpdate();
            } else if (code == 100) {
                if (s.state < 8) setState(s, 8, "");
            } else {
                if (s.state < 9) {
                    setState(s, 9, "");
                    if (!s.mediaStarted) {
                        // Ringing without early media asks the core for the local ring tone
                        // (ringRequest 2).
                        core.stopRing = false;
                        core.ringRequest = 2;
                    }
                }
            }
            return;
        }
        if (code < 300) {
            takeDialog(s, r);
            String ackBody = "";
            if (r.body.length() > 0 && r.contentType().equals("application/sdp")) {
                s.sdp = CallSession.parseSdp(r.body);
                // our INVITE had no offer: the answer goes in the ACK
                if (s.localSdp.length() == 0) {
                    s.sdpVersion++;
                    String answer = s.buildSdp(s.sdpVersion, directionText(s.audioDirection));
                    if (answer != null) {
                        s.localSdp = answer;
                        ackBody = answer;
                    }
                }
            }
            // The ACK goes before anything else, so the far end stops resending the 2xx.
            sendAck2xx(s, r.cseq(), ackBody);
            // A call hung up while it rang is ended right after the ACK.
            if (s.cancelRequested) {
                sendBye(s);
                return;
            }
            setState(s, 11, "");
            connected(s);
            return;
        }
        if (code >= 300 && code < 400) {
            List<String> contacts = r.getAll("Contact");
            // Follows the first Contact of a 3xx, at most five times, unless the call was
            // cancelled.
            if (contacts.size() > 0 && s.redirects < 5 && !s.cancelRequested) {
                s.redirects++;
                String target = uriOf(contacts.get(0));
                log(2, "EVENT,call redirected to " + target);
                s.remoteTarget = target;
                s.remoteUri = target;
                s.addresses.toUri = target;
                s.remoteTag = "";
                s.routeSet.clear();
                // The redirected INVITE goes through the proxy; the old tag and routes belong to
                // the first target.
                s.explicitProxy = true;
                sendInvite(s);
                return;
            }
        }
        if ((code == 401 || code == 407) && !s.cancelRequested) {
            if (authRetry(tx, r)) return;
            // Refused credentials end the call with the code in the reason.
            endCall(s, "Wrong username or password (" + SipCore.intToStr(code) + " " + r.reason + ")");
            return;
        }
        String reason = SipCore.intToStr(code) + " " + r.reason;
        String rh = r.get("Reason");
        // The text parameter of a Reason header is added in brackets: "486 Busy Here (User busy)".
        if (rh.length() > 0 && headerParam(rh, "text").length() > 0) reason += " (" + headerParam(rh, "text") + ")";
        // For a call we cancelled, the hang-up reason replaces the 487.
        if (s.cancelRequested && s.discReason.length() > 0) reason = s.discReason;
        endCall(s, reason);
    }

    /**
     * Takes the far end's tag, target and route set from a response that creates the dialog.
     */
    private void takeDialog(CallSession s, SipMsg r) {
        // Called for every 1xx with a tag and for the 2xx, so the 2xx's data replaces the early
        // dialog's.
        String toTag = r.toTag();
        if (toTag.length() > 0) s.remoteTag = toTag;
        List<String> contacts = r.getAll("Contact");
        if (contacts.size() > 0) s.remoteTarget = uriOf(contacts.get(0));
        List<String> rr = r.getAll("Record-Route");
        // The route set is set from Record-Route in reverse order, as the caller side stores it;
        // it is replaced only by an answer that has one or before the call is connected.
        if (rr.size() > 0 || s.state < 11) {
            s.routeSet.clear();
            for (int i = rr.size() - 1; i >= 0; i--) s.routeSet.add(rr.get(i));
        }
        if (r.get("Allow").length() > 0) s.remoteAllow = r.get("Allow");
        String d = displayOf(r.get("To"));
        if (d.length() > 0) {
            s.remoteDisplay = d;
            s.peerName = d;
        }
    }

    /**
     * The call is up (2xx received and acknowledged, or ACK received): media starts and the state is 12.
     */
    private void connected(CallSession s) {
        // Runs once per call reaching state 11 and its ACK: it stores the connect time, starts the
        // media and finishes transfers waiting on this call.
        s.connectTime = SipCore.now();
        // A peer that sends no Allow header is assumed to take re-INVITEs.
        s.canReinvite = s.remoteAllow.length() == 0 || s.remoteAllow.toUpperCase().indexOf("INVITE") >= 0;
        s.pendingResponse = "";
        core.stopRing = true;
        // A conference asked for while there were too few calls takes in this call.
        if (conferenceRequested) {
            s.conference = 1;
            conferenceRequested = false;
        }
        // the state first: the media starts sending only in a connected call
        setState(s, 12, "");
        if (!s.mediaStarted) {
            s.mediaStarted = true;
            s.mediaState = 3;
            s.mediaStart();
        } else s.mediaUpdate();
        // A media state of 0 or 1 becomes 3, so the call counts as having media.
        if (s.mediaState == 0 || s.mediaState == 1) s.mediaState = 3;
        updateConference();
        log(2, "EVENT,call connected on line " + SipCore.intToStr(s.line) + " with " + s.peer());
        // a call we placed on a REFER: tell the transferor
        if (s.transferSource != null && s.transferSource.referState == 5) {
            sendReferNotify(s.transferSource, "SIP/2.0 200 OK", true);
            s.transferSource.referState = 0;
        }
        // attended transfer: the consultation call is up, the first call is transferred to it
        if (s.direction == 1 && core.transferState == 2 && s.transferSource != null && live(s.transferSource) && s.transferSource != s) {
            core.transferState = 3;
            sendRefer(s.transferSource, s);
        }
    }

    /**
     * A 2xx is acknowledged in a new transaction with its own branch but the INVITE's CSeq number;
     * it is sent once and not tracked, and the 2xx resend path above repeats it if needed.
     */
    private void sendAck2xx(CallSession s, int cseq, String body) {
        String branch = newBranch();
        SipMsg m = dialogRequest(s, "ACK", branch, false);
        m.set("CSeq", SipCore.intToStr(cseq) + " ACK");
        if (body.length() > 0) {
            m.add("Content-Type", "application/sdp");
            m.body = body;
        }
        String[] hop = nextHop(s);
        // Only a TLS connection is reused here; TCP goes through sendText's lookup of an open
        // link.
        sendText(s.transport, hop[0], num(hop[1], 5060), s.peerConn instanceof TlsTransport ? s.peerConn : null, m.build(), s);
    }

    /**
     * A request in the INVITE's own transaction (ACK for a non-2xx answer, CANCEL): its Via and branch, routes,
     * From, Call-ID and CSeq number, with the given To.
     */
    private static SipMsg requestLikeInvite(SipMsg inv, String method, String to) {
        // Copies the INVITE's top Via with its branch, routes, From, Call-ID and CSeq number,
        // which an ACK to a non-2xx and a CANCEL must repeat.
        SipMsg m = SipMsg.request(method, inv.uri);
        m.add("Via", inv.topVia());
        m.add("Max-Forwards", "70");
        for (String rt : inv.getAll("Route")) m.add("Route", rt);
        m.add("From", inv.get("From"));
        m.add("To", to);
        m.add("Call-ID", inv.get("Call-ID"));
        m.add("CSeq", SipCore.intToStr(inv.cseq()) + " " + method);
        return m;
    }

    /**
     * ACK for a non-2xx final answer to an INVITE: same branch and destination as the INVITE.
     */
    private void sendAckNon2xx(ClientTx tx, SipMsg r) {
        // The To of the answer carries the tag the far end gave.
        SipMsg m = requestLikeInvite(tx.req, "ACK", r.get("To"));
        sendText(tx.transport, tx.host, tx.port, tx.conn, m.build(), tx.s);
    }

    /**
     * CANCEL of our INVITE; before any provisional answer it waits for one (RFC 3261 9.1).
     */
    private void sendCancel(CallSession s) {
        // The flag is set first, so a 1xx arriving later still triggers the CANCEL.
        s.cancelRequested = true;
        if (s.invite == null || !s.provisionalReceived) return;
        if (s.cancelSent) return;
        SipMsg inv = s.invite;
        SipMsg m = requestLikeInvite(inv, "CANCEL", inv.get("To"));
        m.add("User-Agent", userAgentText());
        s.cancelSent = true;
        // The INVITE transaction's timer restarts, so its 32 s timeout counts from the CANCEL.
        ClientTx itx = clientTxs.get(s.inviteBranch + ":INVITE");
        if (itx != null) {
            itx.start = SipCore.now();
            // The CANCEL goes to the same place and on the same connection as the INVITE.
            sendRequest(s, m, s.inviteBranch, itx.transport, itx.host, itx.port, itx.conn, TX_CANCEL);
        } else {
            sendDialogRequest(s, m, s.inviteBranch, TX_CANCEL);
        }
    }

    /**
     * Sends BYE and stops the media at once; the call stays in state 15 until the BYE is answered
     * or times out.
     */
    private void sendBye(CallSession s) {
        String branch = newBranch();
        SipMsg m = dialogRequest(s, "BYE", branch, false);
        addExtraHeaders(m, s.sipHeaders);
        // The hang-up reason goes out as a Q.850 cause 16 Reason text, unless it contains a double
        // quote.
        if (s.discReason.length() > 0 && s.discReason.indexOf('"') < 0) m.add("Reason", "Q.850;cause=16;text=" + quote(s.discReason));
        sendDialogRequest(s, m, branch, TX_BYE);
        if (s.state < 15) setState(s, 15, "");
        stopMedia(s);
    }

    /**
     * Safe to call more than once: the media stops only if it was started.
     */
    private void stopMedia(CallSession s) {
        if (s.mediaStarted) {
            s.mediaStarted = false;
            try {
                s.mediaStop();
            } catch (Throwable e) {
                core.logException(2, "CallManager media stop", e);
            }
        }
        s.mediaState = 0;
    }

    /**
     * Hangs up a call whatever its state: CANCEL while an outgoing call rings, a decline while an incoming one
     * rings, else BYE.
     */
    private void hangup(CallSession s, String reason) {
        // A call already ending is left alone, but one stuck in state 15 for more than 4 s is
        // ended here.
        if (s == null || s.isAccount) return;
        if (s.state >= 15) {
            if (s.state == 15 && SipCore.now() - s.endTime > 4000 && s.endTime > 0) endCall(s, s.discReason);
            return;
        }
        // The first reason stays when the call already has one.
        if (s.discReason.length() == 0) s.discReason = reason.length() > 0 ? reason : "User Hung Up";
        s.endTime = SipCore.now();
        // An outgoing call still counts as unanswered in state 11 when no tag came back.
        if (s.state < 11 || (s.direction == 1 && s.state == 11 && s.remoteTag.length() == 0)) {
            if (s.direction == 1) {
                sendCancel(s);
                stopMedia(s);
                setState(s, 15, "");
                // An INVITE that was never built leaves nothing to cancel, so the call ends at
                // once.
                if (!s.provisionalReceived && s.invite == null) endCall(s, s.discReason);
            } else {
                // An unanswered incoming call is declined with 603.
                reject(s, 603, "Decline", s.discReason);
            }
            return;
        }
        sendBye(s);
    }

    /**
     * The call is over: media stops, state 16, the reason is kept; the session leaves the list a few seconds
     * later.
     */
    final void endCall(CallSession s, String reason) {
        // Runs once per call: later calls find state 16 and return.
        if (s == null || s.state >= 16) return;
        stopMedia(s);
        // The first reason set stays; reason only fills an empty one.
        if (s.discReason.length() == 0 || !reason.equals("Hung up")) {
            if (s.discReason.length() == 0) s.discReason = reason;
        }
        s.pendingResponse = "";
        if (s.endTime == 0) s.endTime = SipCore.now();
        s.finishTime = SipCore.now();
        if (s.connectTime > 0) {
            // Duration in whole seconds from connect to hang-up.
            s.duration = (int) ((s.endTime - s.connectTime) / 1000);
            core.callDuration = s.endTime - s.connectTime;
        }
        s.conference = 0;
        s.holdState = 0;
        s.hold = 0;
        SipCore.lastCallDiscReason = s.discReason;
        core.lastCallDetails = core.displayInfo = s.getDetails(true);
        // An RTSP request then takes the SDP of a live call again.
        core.rtspSdp = ""; // RTSP DESCRIBE takes the SDP of a live call again
        // The ring tone stops only when no other call still rings.
        if (!hasRinging()) core.stopRing = true;
        if (s == transferSourceCall) transferSourceCall = null;
        log(2, "EVENT,call on line " + SipCore.intToStr(s.line) + " finished: " + s.discReason);
        setState(s, 16, s.discReason);
        updateConference();
        // a transferee's new call failed: the transferor hears it
        if (s.transferSource != null && s.transferSource.referState == 5) {
            // The status line of the sipfrag is the call's reason when it starts with a digit,
            // such as "486 Busy Here"; otherwise "487 Request Terminated".
            sendReferNotify(s.transferSource, "SIP/2.0 " + (s.discReason.length() > 3 && Character.isDigit(s.discReason.charAt(0)) ? s.discReason : "487 Request Terminated"), true);
            s.transferSource.referState = 0;
        }
    }

    /**
     * Changes the call state and tells the API: STATUS,line,status text,peer,peer name,1 out / 2 in,call-id,reason.
     */
    final void setState(CallSession s, int st, String reason) {
        // No event for an unchanged state; the account's state changes send none.
        if (s.state == st) return;
        s.setStateValue(st);
        if (s.isAccount) return;
        statusEvent(s, reason);
    }

    /**
     * Also counts the live calls for the core's in-call flag and count.
     */
    private void statusEvent(CallSession s, String reason) {
        try {
            int st = s.state;
            String text = core.statusToString(st);
            if (text == null) text = "";
            core.sendEvent("STATUS," + SipCore.intToStr(s.line) + "," + text + "," + s.peer() + "," + s.getRemoteName() + "," + (s.direction == 1 ? "1" : "2") + "," + s.callId + "," + reason, false);
            boolean any = false;
            int n = 0;
            for (CallSession c : calls) {
                if (live(c)) {
                    any = true;
                    n++;
                }
            }
            core.inCall = any;
            core.activeCallCount = n;
            // The phone's call status is refreshed for the default line or any connected or later
            // state.
            if (s.line == phone.defaultLine || st >= 12) phone.updateCallStatus();
        } catch (Throwable e) {
            core.logException(3, "CallManager state event", e);
        }
    }

    /**
     * An incoming call not answered yet and not ignored.
     */
    private boolean hasRinging() {
        for (CallSession s : calls) {
            if (live(s) && s.direction == 0 && s.state < 11 && !s.ignored) return true;
        }
        return false;
    }

    // ----- incoming calls
    private void onInvite(SipMsg m, Packet p) {
        // Sets up an incoming call, unless it replaces an unknown call, the caller is blacklisted
        // or no line is free; it then answers 100 and 180 (or accepts at once with Replaces or
        // auto-accept).
        String replaces = m.get("Replaces");
        CallSession replaced = null;
        if (replaces.length() > 0) {
            // A Replaces value "id;to-tag=a;from-tag=b" names the call id, our tag (to-tag) and
            // the far end's tag (from-tag).
            String cid = replaces.indexOf(';') > 0 ? replaces.substring(0, replaces.indexOf(';')).trim() : replaces.trim();
            replaced = findDialog(cid, headerParam(";" + replaces.substring(Math.max(0, replaces.indexOf(';'))), "to-tag"), headerParam(";" + replaces.substring(Math.max(0, replaces.indexOf(';'))), "from-tag"));
            if (replaced == null || !live(replaced)) {
                respond(m, p, 481, "Call/Transaction Does Not Exist", null, null);
                return;
            }
        }
        String from = m.get("From");
        String caller = userOf(uriOf(from));
        // The blacklist is a comma-separated list of user parts compared whole: "100,200" blocks
        // 200 but not 2000.
        if (core.blacklist != null && core.blacklist.length() > 0 && caller.length() > 0 && ("," + core.blacklist + ",").indexOf("," + caller + ",") >= 0) {
            log(2, "EVENT,call from blacklisted " + caller + " rejected");
            respond(m, p, 603, "Decline", null, null);
            return;
        }
        // -3 lets allocLine try the default line first.
        int l = allocLine(-3);
        int count = 0;
        for (CallSession c : calls) {
            if (live(c)) count++;
        }
        // A concurrent-call limit applies only when it is above 0.
        if (l <= 0 || (core.maxConcurrentCalls >= 0 && count >= core.maxConcurrentCalls && core.maxConcurrentCalls > 0)) {
            log(2, "EVENT,incoming call from " + caller + " rejected: busy");
            respond(m, p, 486, "Busy Here", null, null);
            return;
        }
        CallSession acc = account();
        if (acc.domain.length() == 0) loadAccount(acc);
        CallSession s = new CallSession(this);
        copyIdentity(acc, s);
        setLine(s, l);
        s.direction = 0;
        s.callId = m.callId();
        s.remoteTag = m.fromTag();
        s.localTag = newTag();
        s.remoteUri = uriOf(from);
        s.remoteDisplay = displayOf(from);
        s.peerName = s.remoteDisplay;
        // Our identity in this call is the URI the caller sent to.
        s.localUri = uriOf(m.get("To"));
        s.addresses.fromUri = s.remoteUri;
        s.addresses.toUri = s.localUri;
        s.name = caller;
        s.description = from;
        List<String> contacts = m.getAll("Contact");
        // Requests in the call go to the caller's Contact, else to its From URI.
        s.remoteTarget = contacts.size() > 0 ? uriOf(contacts.get(0)) : s.remoteUri;
        s.routeSet.clear();
        // On the answering side the route set keeps Record-Route in the received order.
        s.routeSet.addAll(m.getAll("Record-Route"));
        s.remoteCSeq = m.cseq();
        s.peerHost = p.host;
        s.peerPort = p.port;
        // Requests in this call reuse the connection the INVITE came on.
        s.peerConn = p.conn;
        s.transport = p.transport;
        s.invite = m;
        s.invitePacket = p;
        s.inviteBranch = m.branch();
        s.remoteAllow = m.get("Allow");
        s.userAgent = m.get("User-Agent");
        s.remoteInfo.userAgent = s.userAgent;
        s.remoteInfo.sessionId = m.get("Session-ID");
        if (m.get("Referred-By").length() > 0) {
            s.transferInfo = new CallSession.TransferInfo();
            s.transferInfo.referredBy = uriOf(m.get("Referred-By"));
        }
        String uui = m.get("User-to-User");
        if (uui.length() > 0) s.uui = uui;
        s.localIp = localIpFor(p.host);
        s.localPort = localPortFor(s.transport, p.host, p.port);
        rememberReceived(s, m, p.text);
        if (m.body.length() > 0 && m.contentType().equals("application/sdp")) s.sdp = CallSession.parseSdp(m.body);
        newCallSettings(s);
        calls.add(s);
        // 100 Trying carries no tag, so no dialog exists yet.
        respond(m, p, 100, "Trying", null, null);
        setState(s, 7, "");
        log(2, "EVENT,incoming call from " + s.remoteUri + " on line " + SipCore.intToStr(l));
        // A call with Replaces is answered at once and the call it replaces is hung up.
        if (replaced != null) {
            accept(s);
            hangup(replaced, "Replaced");
            return;
        }
        // The 180 carries our tag and Contact and sets up the early dialog.
        SipMsg r = response(m, 180, "Ringing", s.localTag);
        r.add("Contact", "<" + contactUri(s, s.user) + ">");
        sendResponse(m, p, r, s);
        setState(s, 9, "");
        core.stopRing = false;
        core.ringRequest = 1;
        if (core.autoAccept) accept(s);
    }

    /**
     * Answers an incoming call: 200 with the SDP answer (or an offer when the INVITE had none), resent until
     * the ACK.
     */
    private void accept(CallSession s) {
        // Only an incoming call not yet answered can be accepted.
        if (s == null || s.direction != 0 || s.state >= 11 || s.invite == null) return;
        try {
            s.mediaIp = s.localIp;
            int port = s.openMedia();
            if (port > 0) s.mediaPort = port;
            s.sdpVersion++;
            String dir = directionText(s.audioDirection);
            // The answer mirrors the offer: a sendonly offer is answered recvonly and a recvonly
            // one sendonly.
            if (s.sdp != null) {
                String rd = s.sdp.direction == null ? "" : s.sdp.direction;
                if (rd.equals("sendonly")) dir = "recvonly";
                else if (rd.equals("inactive")) dir = "inactive";
                else if (rd.equals("recvonly")) dir = "sendonly";
            }
            String sdp = s.buildSdp(s.sdpVersion, dir);
            s.localSdp = sdp == null ? "" : sdp;
            // An INVITE without SDP makes our SDP an offer, and the ACK brings the answer.
            s.offerInAck = s.invite.body.length() == 0;
            SipMsg r = response(s.invite, 200, "OK", s.localTag);
            r.add("Contact", "<" + contactUri(s, s.user) + ">");
            r.add("Allow", ALLOW);
            r.add("Supported", "replaces");
            addExtraHeaders(r, s.sipHeaders);
            if (s.localSdp.length() > 0) {
                r.add("Content-Type", "application/sdp");
                r.body = s.localSdp;
            }
            String text = sendResponse(s.invite, s.invitePacket, r, s);
            // The 200 is resent over UDP until the ACK comes (see callTimers).
            holdResponse(s, text, true, s.invitePacket);
            core.stopRing = true;
            // State 11 until the ACK, when connected() moves the call to 12.
            setState(s, 11, "");
            log(2, "EVENT,call accepted on line " + SipCore.intToStr(s.line));
        } catch (Throwable e) {
            core.logException(1, "CallManager accept", e);
        }
    }

    /**
     * Keeps a final answer to an INVITE for resending over UDP until the ACK comes (32 s at most).
     */
    private void holdResponse(CallSession s, String text, boolean ok, Packet p) {
        // pendingResponseOk true marks a 2xx: when no ACK comes, callTimers sends BYE.
        s.pendingResponse = text;
        s.pendingResponsePacket = p;
        s.pendingResponseOk = ok;
        s.pendingResponseInterval = T1;
        s.pendingResponseTime = SipCore.now() + T1;
        s.pendingResponseUntil = SipCore.now() + TIMEOUT;
    }

    /**
     * Declines an incoming call with a final answer (486, 603, 480, ...) and an optional Reason text.
     */
    private void reject(CallSession s, int code, String phrase, String reason) {
        // A call already answered cannot be rejected.
        if (s == null || s.invite == null || s.state >= 11) return;
        String[] h = null;
        // The reason text goes in a SIP Reason header with the code as cause, unless it contains a
        // double quote.
        if (reason != null && reason.length() > 0 && reason.indexOf('"') < 0) h = new String[] { "Reason", "SIP;cause=" + SipCore.intToStr(code) + ";text=" + quote(reason) };
        SipMsg r = response(s.invite, code, phrase, s.localTag);
        if (h != null) r.add(h[0], h[1]);
        String text = sendResponse(s.invite, s.invitePacket, r, s);
        // The rejection is resent until the ACK; the session stays in the list while it is
        // pending.
        holdResponse(s, text, false, s.invitePacket);
        if (s.discReason.length() == 0) s.discReason = reason != null && reason.length() > 0 ? reason : SipCore.intToStr(code) + " " + phrase;
        endCall(s, s.discReason);
    }

    /**
     * The standard phrase for common reject codes; others get Decline, Server Error or Rejected by
     * their range.
     */
    private static String reasonPhrase(int code) {
        switch (code) {
            case 404: return "Not Found";
            case 480: return "Temporarily Unavailable";
            case 486: return "Busy Here";
            case 487: return "Request Terminated";
            case 488: return "Not Acceptable Here";
            case 600: return "Busy Everywhere";
            case 603: return "Decline";
            case 604: return "Does Not Exist Anywhere";
            case 606: return "Not Acceptable";
            default: return code >= 600 ? "Decline" : (code >= 500 ? "Server Error" : "Rejected");
        }
    }

    /**
     * Redirects an incoming call (302) to the targets (comma separated).
     */
    private void forward(CallSession s, String targets) {
        // Each target becomes a Contact of the 302, written as a URI in the account's domain.
        if (s == null || s.invite == null || s.state >= 11) return;
        SipMsg r = response(s.invite, 302, "Moved Temporarily", s.localTag);
        CallSession acc = account();
        for (String t : splitList(targets)) {
            if (t.trim().length() > 0) r.add("Contact", "<" + targetUri(t.trim(), acc) + ">");
        }
        String text = sendResponse(s.invite, s.invitePacket, r, s);
        holdResponse(s, text, false, s.invitePacket);
        s.discReason = "Forwarded to " + targets;
        endCall(s, s.discReason);
    }

    /**
     * Ends the resending of our final answer; an ACK to a 2xx also connects a new call or applies
     * a re-INVITE answer.
     */
    private void onAck(SipMsg m, Packet p) {
        CallSession s = findDialog(m.callId(), m.toTag(), m.fromTag());
        if (s == null) return;
        rememberReceived(s, m, p.text);
        boolean waiting = s.pendingResponse.length() > 0;
        boolean ok = s.pendingResponseOk;
        s.pendingResponse = "";
        // An ACK to a rejection only stops the resends.
        if (!waiting || !ok) return;
        // An ACK with the SDP answer to our offer sets the far end's media.
        if (s.offerInAck && m.body.length() > 0) {
            s.sdp = CallSession.parseSdp(m.body);
            s.offerInAck = false;
        }
        if (s.state == 11) connected(s);
        else if (s.state >= 12 && s.state < 15) {
            s.mediaUpdate();
            statusEvent(s, "");
        }
    }

    /**
     * Finds the incoming call whose INVITE had this branch and Call-ID, answers the CANCEL with
     * 200 and the INVITE with 487.
     */
    private void onCancel(SipMsg m, Packet p) {
        CallSession s = null;
        String branch = m.branch();
        for (CallSession c : calls) {
            if (c.direction == 0 && c.invite != null && c.inviteBranch.equals(branch) && c.callId.equals(m.callId())) s = c;
        }
        if (s == null) {
            respond(m, p, 481, "Call/Transaction Does Not Exist", null, null);
            return;
        }
        respond(m, p, 200, "OK", s, null);
        // An answered call is not cancelled; it needs a BYE.
        if (s.state < 11) {
            rememberReceived(s, m, p.text);
            if (s.discReason.length() == 0) s.discReason = "Cancelled";
            reject(s, 487, "Request Terminated", "");
        }
    }

    /**
     * The BYE is answered before the call ends; a Reason text is added to the reason.
     */
    private void onBye(CallSession s, SipMsg m, Packet p) {
        respond(m, p, 200, "OK", s, null);
        String rh = m.get("Reason");
        String reason = "Remote party hung up";
        if (rh.length() > 0 && headerParam(rh, "text").length() > 0) reason += " (" + headerParam(rh, "text") + ")";
        if (s.discReason.length() == 0) s.discReason = reason;
        endCall(s, reason);
    }

    // ----- re-INVITE: hold and resume
    private void onReinvite(CallSession s, SipMsg m, Packet p) {
        // A re-INVITE while ours is still open (glare), or outside a connected call, gets 491 with
        // a 2 s Retry-After.
        if (s.reinviteSent || s.state < 11 || s.state >= 15) {
            respond(m, p, 491, "Request Pending", s, new String[] { "Retry-After", "2" });
            return;
        }
        List<String> contacts = m.getAll("Contact");
        // A new Contact moves the call's target.
        if (contacts.size() > 0) s.remoteTarget = uriOf(contacts.get(0));
        String dir = offerAnswer(s, m);
        SipMsg r = response(m, 200, "OK", s.localTag);
        r.add("Contact", "<" + contactUri(s, s.user) + ">");
        r.add("Allow", ALLOW);
        s.sdpVersion++;
        String sdp = s.buildSdp(s.sdpVersion, dir);
        s.localSdp = sdp == null ? "" : sdp;
        if (s.localSdp.length() > 0) {
            r.add("Content-Type", "application/sdp");
            r.body = s.localSdp;
        }
        // A re-INVITE without SDP means the ACK brings the answer.
        s.offerInAck = m.body.length() == 0;
        String text = sendResponse(m, p, r, s);
        // The 200 is resent until the ACK, as for the first INVITE.
        holdResponse(s, text, true, p);
        if (s.mediaStarted) s.mediaUpdate();
        statusEvent(s, "");
    }

    /**
     * UPDATE is answered with 200, and with an SDP answer when it held an offer.
     */
    private void onUpdate(CallSession s, SipMsg m, Packet p) {
        String dir = offerAnswer(s, m);
        SipMsg r = response(m, 200, "OK", s.localTag);
        r.add("Contact", "<" + contactUri(s, s.user) + ">");
        if (m.body.length() > 0) {
            s.sdpVersion++;
            String sdp = s.buildSdp(s.sdpVersion, dir);
            s.localSdp = sdp == null ? "" : sdp;
            if (s.localSdp.length() > 0) {
                r.add("Content-Type", "application/sdp");
                r.body = s.localSdp;
            }
        }
        sendResponse(m, p, r, s);
        if (s.mediaStarted) s.mediaUpdate();
    }

    /**
     * Takes the far end's new offer (if any) and returns the direction of our answer; a sendonly or inactive
     * offer means the far end holds the call.
     */
    private String offerAnswer(CallSession s, SipMsg m) {
        // Without a new SDP offer only our own hold state decides the answer.
        if (m.body.length() > 0 && m.contentType().equals("application/sdp")) {
            s.sdp = CallSession.parseSdp(m.body);
            String rd = s.sdp.direction == null ? "sendrecv" : s.sdp.direction;
            boolean held = rd.equals("sendonly") || rd.equals("inactive") || s.sdp.host == null || s.sdp.host.equals("0.0.0.0");
            s.remoteHoldState = held ? 3 : 0;
        }
        updateHold(s);
        // holdState 1 (hold asked) counts as held too.
        boolean localHold = s.holdState >= 3 || s.holdState == 1;
        // Example: far end holds with sendonly and we do not hold: recvonly; both hold, or an
        // inactive offer: inactive.
        if (s.remoteHoldState >= 3) {
            String rd = s.sdp != null && s.sdp.direction != null ? s.sdp.direction : "sendonly";
            return rd.equals("inactive") || localHold ? "inactive" : "recvonly";
        }
        return localHold ? "sendonly" : directionText(s.audioDirection);
    }

    /**
     * Recomputes hold and the media state from the two sides' hold states.
     */
    private void updateHold(CallSession s) {
        // holdState 3 our hold, 4 both sides; hold is 4 both, 3 ours, 2 theirs, 0 none; mediaState
        // 2 our hold, 4 their hold, 3 flowing.
        boolean local = s.holdState >= 3;
        boolean remote = s.remoteHoldState >= 3;
        if (local && remote) s.holdState = 4;
        else if (s.holdState == 4 && !remote) s.holdState = 3;
        s.hold = local && remote ? 4 : (local ? 3 : (remote ? 2 : 0));
        if (s.mediaStarted) s.mediaState = local ? 2 : (remote ? 4 : 3);
    }

    /**
     * Sends a re-INVITE: kind 1 hold (sendonly), 2 resume (sendrecv), 3 offer again with the current direction.
     */
    private void sendReinvite(CallSession s, int kind) {
        // Only connected calls (12..14) can be re-offered.
        if (s == null || s.state < 12 || s.state >= 15) return;
        // While a re-INVITE or an answer is still open, the wish is kept and callTimers sends it
        // later.
        if (s.reinviteSent || s.pendingResponse.length() > 0) {
            s.reinvitePending = kind;
            return;
        }
        boolean remote = s.remoteHoldState >= 3;
        String dir;
        // Hold offers sendonly, or inactive when the far end already holds; resume offers our
        // normal direction, or recvonly while the far end holds.
        if (kind == 1) dir = remote ? "inactive" : "sendonly";
        else if (kind == 2) dir = remote ? "recvonly" : directionText(s.audioDirection);
        else dir = (s.holdState >= 3 || s.holdState == 1) ? (remote ? "inactive" : "sendonly") : (remote ? "recvonly" : directionText(s.audioDirection));
        String branch = newBranch();
        SipMsg m = dialogRequest(s, "INVITE", branch, true);
        m.add("Allow", ALLOW);
        addExtraHeaders(m, s.sipHeaders);
        s.sdpVersion++;
        // The direction before the offer, so a refused offer can be undone.
        String before = s.localDirection;
        String sdp = s.buildSdp(s.sdpVersion, dir);
        s.localSdp = sdp == null ? "" : sdp;
        if (s.localSdp.length() > 0) {
            m.add("Content-Type", "application/sdp");
            m.body = s.localSdp;
        }
        // holdState 1 marks hold asked and 2 resume asked, until the answer.
        if (kind == 1) s.holdState = 1;
        else if (kind == 2) s.holdState = 2;
        s.reinviteSent = true;
        s.reinvitePending = 0;
        s.reinviteTime = (int) (SipCore.now() / 1000);
        log(3, "EVENT,re-invite (" + dir + ") on line " + SipCore.intToStr(s.line));
        ClientTx tx = sendDialogRequest(s, m, branch, TX_REINVITE);
        tx.extra = kind;
        tx.a = before;
    }

    /**
     * Acknowledges a 2xx and settles the hold state; a refusal undoes the offered change, and 481
     * or 408 ends the call.
     */
    private void onReinviteResponse(ClientTx tx, SipMsg r) {
        CallSession s = tx.s;
        if (s == null || r.code < 200) return;
        int kind = tx.extra;
        // A 2xx confirms the change: hold gives holdState 3, resume 0.
        if (r.code < 300) {
            sendAck2xx(s, r.cseq(), "");
            s.reinviteSent = false;
            List<String> contacts = r.getAll("Contact");
            if (contacts.size() > 0) s.remoteTarget = uriOf(contacts.get(0));
            if (r.body.length() > 0 && r.contentType().equals("application/sdp")) s.sdp = CallSession.parseSdp(r.body);
            if (kind == 1) s.holdState = 3;
            else if (kind == 2) s.holdState = 0;
            updateHold(s);
            if (s.mediaStarted) s.mediaUpdate();
            statusEvent(s, "");
            log(3, "EVENT,re-invite done on line " + SipCore.intToStr(s.line) + " hold: " + SipCore.intToStr(s.hold));
        } else if (r.code == 401 || r.code == 407) {
            if (authRetry(tx, r)) return;
            s.reinviteSent = false;
        } else if (r.code == 491) {
            s.reinviteSent = false;
            s.reinvitePending = kind;
            s.holdState = kind == 1 ? 0 : (kind == 2 ? 3 : s.holdState);
            s.reinviteRetryTime = SipCore.now() + 2100 + (random.nextInt(1900));
            return;
        } else {
            // refused: the call keeps the direction it had before the offer
            s.reinviteSent = false;
            s.localDirection = tx.a;
            if (kind == 1) s.holdState = 0;
            else if (kind == 2) s.holdState = 3;
            updateHold(s);
            log(2, "WARNING,re-invite failed: " + SipCore.intToStr(r.code) + " " + r.reason);
            if (r.code == 481 || r.code == 408) {
                endCall(s, SipCore.intToStr(r.code) + " " + r.reason);
                return;
            }
        }
        // A wish queued during this re-INVITE is sent now when no retry wait is set.
        if (s.reinvitePending != 0 && s.reinviteRetryTime == 0) sendReinvite(s, s.reinvitePending);
    }

    /**
     * A hold or resume already in progress counts as done, so a repeated request in the same
     * direction is dropped.
     */
    private void setHold(CallSession s, boolean on) {
        if (s == null || s.state < 12 || s.state >= 15) return;
        boolean held = s.holdState >= 3 || s.holdState == 1;
        if (on == held) return;
        sendReinvite(s, on ? 1 : 2);
    }

    // ===== INFO, DTMF, MESSAGE
    private void onInfo(CallSession s, SipMsg m, Packet p) {
        // The INFO is answered first, then its body is read.
        respond(m, p, 200, "OK", s, null);
        String ct = m.contentType();
        String body = m.body.trim();
        if (ct.equals("application/dtmf-relay")) {
            for (String l : body.replace("\r\n", "\n").split("\n")) {
                int eq = l.indexOf('=');
                // Each Signal line of a dtmf-relay body is one digit.
                if (eq > 0 && l.substring(0, eq).trim().equalsIgnoreCase("Signal")) dtmfReceived(s, l.substring(eq + 1).trim());
            }
        } else if (ct.equals("application/dtmf")) {
            if (body.length() > 0) dtmfReceived(s, body);
        } else if (body.length() > 0) {
            // Other bodies go to the API, escaped.
            core.sendEvent("INFO,RECEIVED," + SipCore.intToStr(s.line) + "," + ct + "," + core.escapeMessage(body), false);
        }
    }

    /**
     * The dtmf-relay codes 10 and 11 stand for * and #.
     */
    private void dtmfReceived(CallSession s, String digit) {
        String d = digit;
        if (d.equals("10")) d = "*";
        else if (d.equals("11")) d = "#";
        log(3, "EVENT,dtmf received by info: " + d);
        core.sendEvent("DTMF," + SipCore.intToStr(s.line) + "," + d, false);
    }

    /**
     * Sends an INFO in the call's dialog.
     */
    private void sendInfo(CallSession s, String contentType, String body, int apiLine) {
        // INFO goes only in a call that rings, has early media or is connected (states 9..14).
        if (s == null || s.state < 9 || s.state >= 15) return;
        String branch = newBranch();
        SipMsg m = dialogRequest(s, "INFO", branch, false);
        addExtraHeaders(m, s.sipHeaders);
        if (contentType.length() > 0) {
            m.add("Content-Type", contentType);
            m.body = body;
        }
        ClientTx tx = sendDialogRequest(s, m, branch, TX_INFO);
        tx.line = apiLine;
    }

    private void onInfoResponse(ClientTx tx, SipMsg r) {
        if (r.code < 200) return;
        if (r.code == 401 || r.code == 407) {
            if (authRetry(tx, r)) return;
        }
        // The result line uses the session's line when there is one, else the API line.
        core.sendEvent("INFO," + (r.code < 300 ? "OK" : "ERROR") + "," + SipCore.intToStr(tx.s != null ? tx.s.line : tx.line) + "," + SipCore.intToStr(r.code) + "," + r.reason, false);
    }

    /**
     * With the INFO mode each valid digit goes as its own INFO with a 160 ms duration; otherwise
     * as RFC 2833 events in the media.
     */
    private void sendDtmf(CallSession s, String digits) {
        if (s == null || !live(s)) return;
        if (core.dtmfMode) {
            for (int i = 0; i < digits.length(); i++) {
                char ch = digits.charAt(i);
                if ("0123456789*#ABCDabcd".indexOf(ch) < 0) continue;
                sendInfo(s, "application/dtmf-relay", "Signal=" + ch + "\r\nDuration=160\r\n", s.line);
            }
        } else {
            s.sendDtmfRfc2833(digits);
        }
        log(3, "EVENT,dtmf sent on line " + SipCore.intToStr(s.line) + ": " + digits);
    }

    /**
     * Sends a chat message (MESSAGE, text/plain) or an is-composing notice (RFC 3994).
     */
    private void sendChat(int line, String number, String text, String group, boolean composing) {
        // Each message is its own MESSAGE out of any dialog; the number, text and group ride on
        // the transaction for the delivery report.
        try {
            CallSession acc = account();
            if (acc.domain.length() == 0) loadAccount(acc);
            String uri = targetUri(number, acc);
            ClientTx tx;
            if (composing) {
                String body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<isComposing xmlns=\"urn:ietf:params:xml:ns:im-iscomposing\">\r\n<state>active</state>\r\n<contenttype>text/plain</contenttype>\r\n<refresh>60</refresh>\r\n</isComposing>\r\n";
                tx = sendOutOfDialog("MESSAGE", uri, "application/im-iscomposing+xml", body, null, TX_MESSAGE);
                // extra 1 marks the composing notice, which gets no report.
                tx.extra = 1;
            } else {
                tx = sendOutOfDialog("MESSAGE", uri, "text/plain;charset=UTF-8", text, null, TX_MESSAGE);
                core.messageSent = true;
            }
            tx.line = line;
            tx.a = number;
            tx.b = text;
            tx.c = group;
        } catch (Throwable e) {
            core.logException(2, "CallManager chat", e);
        }
    }

    /**
     * A 2xx reports status 1 (delivered) and other finals status 3 (failed) with the code.
     */
    private void onMessageResponse(ClientTx tx, SipMsg r) {
        if (r.code < 200) return;
        if (r.code == 401 || r.code == 407) {
            if (authRetry(tx, r)) return;
        }
        if (tx.extra == 1) return;
        if (r.code < 300) {
            core.sendEvent("CHATREPORT," + SipCore.intToStr(tx.line) + "," + SipCore.formatNumber(tx.a) + ",1," + SipCore.intToStr(r.code) + " " + r.reason + "," + tx.c + "," + core.escapeMessage(tx.b), false);
        } else {
            core.sendEvent("CHATREPORT," + SipCore.intToStr(tx.line) + "," + SipCore.formatNumber(tx.a) + ",3," + SipCore.intToStr(r.code) + " " + r.reason + "," + tx.c + "," + core.escapeMessage(tx.b), false);
        }
    }

    /**
     * Answers 200, then reports the chat or composing state with the line of a call with the same
     * peer, or -1.
     */
    private void onMessage(CallSession s, SipMsg m, Packet p) {
        respond(m, p, 200, "OK", s, null);
        String from = m.get("From");
        String peer = userOf(uriOf(from));
        int line = s != null ? s.line : -1;
        if (s == null) {
            for (CallSession c : calls) {
                if (live(c) && c.peer().equals(peer)) line = c.line;
            }
        }
        String ct = m.contentType();
        if (ct.equals("application/im-iscomposing+xml")) {
            String st = xmlValue(m.body, "state");
            core.sendEvent("CHATCOMPOSING," + SipCore.intToStr(line) + "," + SipCore.formatNumber(peer) + "," + (st.equalsIgnoreCase("active") ? "1" : "0"), false);
            return;
        }
        log(3, "EVENT,chat received from " + peer);
        core.sendEvent("CHAT," + SipCore.intToStr(line) + "," + SipCore.formatNumber(peer) + "," + core.escapeMessage(m.body) + "," + displayOf(from), false);
    }

    // ===== REFER (transfer)
    /**
     * Transfers call s: to a number/URI (blind), or, with consult given, to that other call (attended, Refer-To
     * with Replaces).
     */
    private void sendRefer(CallSession s, CallSession consult) {
        sendRefer(s, consult, "");
    }

    /**
     * Sends REFER in call s: with a consultation call, Refer-To carries the escaped Replaces of
     * that call; otherwise the target as a URI.
     */
    private void sendRefer(CallSession s, CallSession consult, String target) {
        if (s == null || s.state < 12 || s.state >= 15) return;
        String referTo;
        if (consult != null) {
            // Example: consultation call c1 with remote tag r9 and local tag l4 gives
            // "c1;to-tag=r9;from-tag=l4", sent as "c1%3Bto-tag%3Dr9%3Bfrom-tag%3Dl4".
            String rep = consult.callId + ";to-tag=" + consult.remoteTag + ";from-tag=" + consult.localTag;
            referTo = "<" + stripUri(consult.remoteTarget.length() > 0 ? consult.remoteTarget : consult.remoteUri) + "?Replaces=" + uriEscape(rep) + ">";
            // Kept so a successful transfer also hangs up the consultation call.
            s.referredCall = consult;
        } else {
            referTo = "<" + targetUri(target, s) + ">";
            s.referredCall = null;
        }
        String branch = newBranch();
        SipMsg m = dialogRequest(s, "REFER", branch, true);
        m.add("Refer-To", referTo);
        m.add("Referred-By", "<" + s.localUri + ">");
        addExtraHeaders(m, s.sipHeaders);
        // referState 1: REFER sent; 2 accepted; 3 done; 5 on the transferee's side.
        s.referState = 1;
        log(2, "EVENT,transfer line " + SipCore.intToStr(s.line) + " to " + referTo);
        sendDialogRequest(s, m, branch, TX_REFER);
    }

    /**
     * A 2xx only means the far end took the REFER; the result arrives in its NOTIFYs.
     */
    private void onReferResponse(ClientTx tx, SipMsg r) {
        CallSession s = tx.s;
        if (s == null || r.code < 200) return;
        if (r.code < 300) {
            s.referState = 2;
            core.transferState = Math.max(core.transferState, 3);
            log(3, "EVENT,transfer accepted by the far end");
            return;
        }
        if (r.code == 401 || r.code == 407) {
            if (authRetry(tx, r)) return;
        }
        s.referState = 0;
        core.transferState = 0;
        log(1, "WARNING,transfer failed: " + SipCore.intToStr(r.code) + " " + r.reason);
        phone.setStatus("Transfer failed");
        // A call held for the transfer is resumed when it fails.
        if (s.holdState >= 3) setHold(s, false);
    }

    /**
     * NOTIFY of a REFER we sent: a 2xx sipfrag ends the transferred call (and the consultation call).
     */
    private void onReferNotify(CallSession s, SipMsg m) {
        // Reads the status code of the sipfrag: "SIP/2.0 200 OK" gives 200; 1xx progress is
        // ignored.
        String frag = m.body.trim();
        int code = 0;
        if (frag.startsWith("SIP/2.0 ")) code = num(frag.substring(8, Math.min(frag.length(), 11)), 0);
        if (code < 200) return;
        if (code < 300) {
            log(2, "EVENT,transfer succeeded on line " + SipCore.intToStr(s.line));
            core.transferState = 4;
            s.referState = 3;
            s.discReason = "Transferred";
            // The transferred call and its consultation call are both hung up.
            hangup(s, "Transferred");
            if (s.referredCall != null && live(s.referredCall)) {
                s.referredCall.discReason = "Transferred";
                hangup(s.referredCall, "Transferred");
            }
            core.transferState = 0;
        } else {
            log(1, "WARNING,transfer failed: " + frag);
            s.referState = 0;
            core.transferState = 0;
            phone.setStatus("Transfer failed");
            if (s.holdState >= 3) setHold(s, false);
        }
    }

    /**
     * The far end asks us to call someone (REFER): 202, NOTIFY 100, then a new call; its result goes back by
     * NOTIFY.
     */
    private void onRefer(CallSession s, SipMsg m, Packet p) {
        // Accepts the REFER, tells the transferor "100 Trying" and places the new call; the result
        // goes back by NOTIFY from connected() or endCall().
        String referTo = m.get("Refer-To");
        if (referTo.length() == 0) {
            respond(m, p, 400, "Missing Refer-To", s, null);
            return;
        }
        respond(m, p, 202, "Accepted", s, new String[] { "Contact", "<" + contactUri(s, s.user) + ">" });
        // referState 5 makes connected() and endCall() send the final NOTIFY for the new call.
        s.referState = 5;
        sendReferNotify(s, "SIP/2.0 100 Trying", false);
        String uri = uriOf(referTo);
        String replaces = "";
        // Header parts after '?' are read for Replaces, which is unescaped; the rest of the URI is
        // the target.
        int q = uri.indexOf('?');
        if (q >= 0) {
            for (String h : uri.substring(q + 1).split("&")) {
                int eq = h.indexOf('=');
                if (eq > 0 && h.substring(0, eq).equalsIgnoreCase("Replaces")) replaces = uriUnescape(h.substring(eq + 1));
            }
            uri = uri.substring(0, q);
        }
        log(2, "EVENT,transfer requested on line " + SipCore.intToStr(s.line) + " to " + uri);
        // The new call takes the first free line with sendrecv audio and points back to this call.
        CallSession n = startCall(-1, uri, 2, replaces, s);
        if (n == null) {
            // No new call could be placed: the transferor gets 503 and the REFER ends.
            sendReferNotify(s, "SIP/2.0 503 Service Unavailable", true);
            s.referState = 0;
        } else if (m.get("Referred-By").length() > 0) {
            n.transferInfo.referredBy = uriOf(m.get("Referred-By"));
        }
    }

    /**
     * The NOTIFY of our REFER subscription carries the sipfrag; the final one ends the
     * subscription.
     */
    private void sendReferNotify(CallSession s, String frag, boolean end) {
        if (s == null || s.state >= 16) return;
        String branch = newBranch();
        SipMsg m = dialogRequest(s, "NOTIFY", branch, true);
        m.add("Event", "refer");
        m.add("Subscription-State", end ? "terminated;reason=noresource" : "active;expires=60");
        m.add("Content-Type", "message/sipfrag;version=2.0");
        m.body = frag + "\r\n";
        sendDialogRequest(s, m, branch, TX_NOTIFY);
    }

    // ===== subscriptions: presence, dialog (BLF), message-summary (voicemail)
    static String eventName(int kind) {
        // 1 presence, 2 dialog, anything else message-summary.
        return kind == 1 ? "presence" : (kind == 2 ? "dialog" : "message-summary");
    }

    private Subscription findSubscription(int kind, String uri) {
        for (Subscription sub : subscriptions) {
            if (sub.kind == kind && sub.uri.equalsIgnoreCase(uri)) return sub;
        }
        return null;
    }

    /**
     * Subscribes (or refreshes) every user of a comma separated list.
     */
    private void subscribeList(String list, int kind) {
        for (String u : list.split(",")) {
            String user = u.trim();
            if (user.length() > 0) subscribe(kind, user);
        }
    }

    /**
     * Sends SUBSCRIBE for an existing subscription to the same URI (a refresh), or makes a new one
     * with its own dialog.
     */
    private void subscribe(int kind, String user) {
        CallSession acc = account();
        if (acc.domain.length() == 0) loadAccount(acc);
        // A voicemail subscription watches our own address.
        String uri = kind == 3 ? acc.localUri : targetUri(user, acc);
        Subscription sub = findSubscription(kind, uri);
        if (sub == null) {
            sub = new Subscription();
            sub.kind = kind;
            sub.user = kind == 3 ? acc.user : user;
            sub.uri = uri;
            CallSession d = new CallSession(this);
            copyIdentity(acc, d);
            d.callId = newCallId(localIpFor(acc.proxyHost));
            d.localTag = newTag();
            d.remoteUri = uri;
            d.remoteTarget = uri;
            d.lineName = "subscription";
            sub.dialog = d;
            long exp = core.presenceExpire;
            // A presenceExpire above 86400 is read as milliseconds: 600000 gives 600 s.
            if (exp > 86400) exp = exp / 1000;
            // Voicemail uses 3600 s; others the setting when it is at least 60, else 600.
            sub.expires = kind == 3 ? 3600 : (exp >= 60 ? (int) exp : 600);
            subscriptions.add(sub);
        }
        sendSubscribe(sub, sub.expires);
    }

    private void sendSubscribe(Subscription sub, int expires) {
        CallSession d = sub.dialog;
        String branch = newBranch();
        SipMsg m = dialogRequest(d, "SUBSCRIBE", branch, true);
        m.add("Event", eventName(sub.kind));
        m.add("Accept", sub.kind == 1 ? "application/pidf+xml" : (sub.kind == 2 ? "application/dialog-info+xml" : "application/simple-message-summary"));
        m.add("Expires", SipCore.intToStr(expires));
        // Expiry 0 unsubscribes.
        sub.ending = expires == 0;
        // No refresh is scheduled until the answer sets one.
        sub.refreshTime = 0;
        ClientTx tx = sendDialogRequest(d, m, branch, TX_SUBSCRIBE);
        tx.sub = sub;
        tx.extra = expires;
    }

    /**
     * An unconfirmed subscription has nothing to end on the server and is simply dropped.
     */
    private void unsubscribe(Subscription sub) {
        if (sub.confirmed && !sub.ending) sendSubscribe(sub, 0);
        else subscriptions.remove(sub);
    }

    /**
     * A 2xx sets up the dialog and the refresh time; 481 starts a new dialog after 5 s; other
     * failures end the subscription.
     */
    private void onSubscribeResponse(ClientTx tx, SipMsg r) {
        Subscription sub = tx.sub;
        if (sub == null || r.code < 200) return;
        CallSession d = sub.dialog;
        if (r.code < 300) {
            // The first 2xx fixes the dialog's tag, routes (reversed) and target.
            if (d.remoteTag.length() == 0) {
                d.remoteTag = r.toTag();
                List<String> rr = r.getAll("Record-Route");
                d.routeSet.clear();
                for (int i = rr.size() - 1; i >= 0; i--) d.routeSet.add(rr.get(i));
                List<String> contacts = r.getAll("Contact");
                if (contacts.size() > 0) d.remoteTarget = uriOf(contacts.get(0));
            }
            sub.confirmed = true;
            if (sub.ending) {
                // the final NOTIFY may still come
                sub.refreshTime = SipCore.now() + 5000;
                return;
            }
            int exp = num(r.get("Expires").trim(), tx.extra);
            if (exp <= 0) exp = tx.extra;
            sub.expires = exp;
            // Refresh at the later of 85 % and 15 s before expiry: 600 s gives 585 s, 60 s gives
            // 51 s.
            sub.refreshTime = SipCore.now() + Math.max(exp * 850L, exp * 1000L - 15000L);
            log(4, "EVENT," + eventName(sub.kind) + " subscription to " + sub.user + " accepted for " + SipCore.intToStr(exp) + " s");
            return;
        }
        if (r.code == 401 || r.code == 407) {
            if (authRetry(tx, r)) return;
        }
        // The server lost the dialog: a new Call-ID and tag, and timers() subscribes again in 5 s.
        if (r.code == 481 && !sub.ending) {
            // the dialog is gone: a new subscription
            d.remoteTag = "";
            d.routeSet.clear();
            d.remoteTarget = sub.uri;
            d.callId = newCallId(localIpFor(d.proxyHost));
            d.localTag = newTag();
            sub.confirmed = false;
            sub.refreshTime = SipCore.now() + 5000;
            return;
        }
        log(2, "WARNING," + eventName(sub.kind) + " subscription to " + sub.user + " failed: " + SipCore.intToStr(r.code) + " " + r.reason);
        subscriptions.remove(sub);
        // A failed presence subscription is reported as Unknown with the code.
        if (sub.kind == 1 && !sub.ending) core.sendEvent("PRESENCE," + SipCore.formatNumber(sub.user) + ",Unknown," + SipCore.intToStr(r.code) + " " + r.reason, false);
    }

    /**
     * Handles the NOTIFY of a REFER or of one of our subscriptions, answering first and then
     * updating the dialog and reading the body.
     */
    private void onNotify(SipMsg m, Packet p) {
        String event = m.get("Event").trim().toLowerCase();
        int sc = event.indexOf(';');
        // Event parameters such as ";id=5" are dropped.
        if (sc >= 0) event = event.substring(0, sc).trim();
        String toTag = m.toTag();
        CallSession s = toTag.length() > 0 ? findDialog(m.callId(), toTag, m.fromTag()) : null;
        if (event.equals("refer")) {
            if (s == null) {
                respond(m, p, 481, "Subscription Does Not Exist", null, null);
                return;
            }
            respond(m, p, 200, "OK", s, null);
            onReferNotify(s, m);
            return;
        }
        Subscription sub = null;
        for (Subscription x : subscriptions) {
            // A subscription matches by its dialog object, or by Call-ID and our tag when no
            // dialog was found.
            if (x.dialog == s || (s == null && x.dialog.callId.equals(m.callId()) && x.dialog.localTag.equals(toTag))) sub = x;
        }
        // message-summary NOTIFYs are accepted without a subscription; servers may send them
        // unasked.
        if (sub == null && !event.equals("message-summary")) {
            respond(m, p, 481, "Subscription Does Not Exist", null, null);
            return;
        }
        respond(m, p, 200, "OK", sub != null ? sub.dialog : null, null);
        if (sub != null) {
            CallSession d = sub.dialog;
            // A NOTIFY arriving before the 2xx sets up the dialog's tag, target and routes.
            if (d.remoteTag.length() == 0) d.remoteTag = m.fromTag();
            List<String> contacts = m.getAll("Contact");
            if (contacts.size() > 0) d.remoteTarget = uriOf(contacts.get(0));
            if (d.routeSet.size() == 0) {
                List<String> rr = m.getAll("Record-Route");
                d.routeSet.addAll(rr);
            }
        }
        String ss = m.get("Subscription-State").toLowerCase();
        if (m.body.length() > 0) {
            if (event.equals("presence")) presenceNotify(sub, m);
            else if (event.equals("dialog")) dialogNotify(sub, m);
            else if (event.equals("message-summary")) voicemailNotify(m);
        }
        // A terminated subscription is removed, and made again when the server ended it for
        // timeout, deactivated or probation.
        if (sub != null && ss.startsWith("terminated")) {
            subscriptions.remove(sub);
            String why = headerParam(";" + ss, "reason");
            if (!sub.ending && (why.equals("timeout") || why.equals("deactivated") || why.equals("probation"))) subscribe(sub.kind, sub.user);
        }
    }

    /**
     * Maps the PIDF: closed is Offline; busy or do-not-disturb Busy; on-the-phone; away or
     * vacation Away; open Online; else Unknown.
     */
    private void presenceNotify(Subscription sub, SipMsg m) {
        String xml = m.body;
        String basic = xmlValue(xml, "basic").toLowerCase();
        String note = xmlValue(xml, "note");
        String status;
        if (basic.equals("closed")) status = "Offline";
        else if (findTag(xml, "busy", 0) >= 0 || findTag(xml, "do-not-disturb", 0) >= 0) status = "Busy";
        else if (findTag(xml, "on-the-phone", 0) >= 0) status = "On the phone";
        else if (findTag(xml, "away", 0) >= 0 || findTag(xml, "vacation", 0) >= 0) status = "Away";
        else if (basic.equals("open")) status = "Online";
        else status = "Unknown";
        String user = sub != null ? sub.user : userOf(uriOf(m.get("From")));
        if (sub != null) sub.lastState = status;
        Contact c = core.findContact(user);
        if (c != null) c.status = status;
        log(3, "EVENT,presence of " + user + ": " + status);
        core.sendEvent("PRESENCE," + SipCore.formatNumber(user) + "," + status + "," + core.escapeMessage(note), false);
    }

    /**
     * Reports the first dialog whose state is not terminated; with none the user counts as
     * terminated, that is, idle.
     */
    private void dialogNotify(Subscription sub, SipMsg m) {
        String xml = m.body;
        String state = "terminated";
        String direction = "";
        String peer = "";
        int i = findTag(xml, "dialog", 0);
        while (i >= 0) {
            int gt = xml.indexOf('>', i);
            String el = gt > i ? xml.substring(i, gt) : "";
            int end = xml.indexOf("dialog>", gt);
            String inner = end > gt ? xml.substring(gt, end) : xml.substring(Math.max(0, gt));
            String st = xmlValue(inner, "state").toLowerCase();
            if (st.length() > 0 && !st.equals("terminated")) {
                state = st;
                direction = xmlAttr(el, "direction");
                String rem = xmlValue(inner, "remote");
                // The peer is the remote identity's user part, or the first identity in the
                // dialog.
                peer = userOf(xmlValue(rem.length() > 0 ? rem : inner, "identity"));
                break;
            }
            i = findTag(xml, "dialog", gt > 0 ? gt : i + 1);
        }
        String user = sub != null ? sub.user : userOf(uriOf(m.get("From")));
        if (sub != null) sub.lastState = state;
        log(3, "EVENT,blf of " + user + ": " + state);
        core.sendEvent("BLF," + SipCore.formatNumber(user) + "," + state + "," + direction + "," + peer, false);
    }

    /**
     * Example: "Messages-Waiting: yes" and "Voice-Message: 2/8 (0/0)" give 2 new and 8 old.
     */
    private void voicemailNotify(SipMsg m) {
        String waiting = "";
        int newCount = -1;
        int oldCount = 0;
        for (String l : m.body.replace("\r\n", "\n").split("\n")) {
            int c = l.indexOf(':');
            if (c <= 0) continue;
            String n = l.substring(0, c).trim();
            String v = l.substring(c + 1).trim();
            if (n.equalsIgnoreCase("Messages-Waiting")) waiting = v.toLowerCase();
            else if (n.equalsIgnoreCase("Voice-Message")) {
                int sl = v.indexOf('/');
                if (sl > 0) {
                    newCount = num(v.substring(0, sl).trim(), -1);
                    String rest = v.substring(sl + 1).trim();
                    int sp = rest.indexOf(' ');
                    oldCount = num(sp > 0 ? rest.substring(0, sp) : rest, 0);
                }
            }
        }
        boolean yes = waiting.equals("yes");
        // With Messages-Waiting other than yes the new count is 0; with yes and no Voice-Message
        // line it stays -1.
        if (!yes) newCount = 0;
        core.newVoicemailCount = newCount;
        core.voicemailUpToDate = true;
        log(3, "EVENT,voicemail: " + waiting + " " + SipCore.intToStr(newCount) + "/" + SipCore.intToStr(oldCount));
        core.sendEvent("VOICEMAIL," + (yes ? "1" : "0") + "," + SipCore.intToStr(newCount) + "," + SipCore.intToStr(oldCount), false);
    }

    /**
     * Someone subscribes to our presence: accepted, and told our state now and on every change.
     */
    private void onSubscribe(SipMsg m, Packet p) {
        // Accepts presence subscriptions, sending our state at once; other events get 489.
        String event = m.get("Event").trim().toLowerCase();
        if (!event.startsWith("presence")) {
            respond(m, p, 489, "Bad Event", null, new String[] { "Allow-Events", "presence" });
            return;
        }
        // Without Expires the subscription lasts 600 s.
        int expires = num(m.get("Expires").trim(), 600);
        CallSession w = null;
        String toTag = m.toTag();
        if (toTag.length() > 0) w = findDialog(m.callId(), toTag, m.fromTag());
        // A refresh of an unknown dialog is refused.
        if (w == null && toTag.length() > 0) {
            respond(m, p, 481, "Subscription Does Not Exist", null, null);
            return;
        }
        if (w == null) {
            CallSession acc = account();
            if (acc.domain.length() == 0) loadAccount(acc);
            w = new CallSession(this);
            copyIdentity(acc, w);
            w.callId = m.callId();
            w.localTag = newTag();
            w.remoteTag = m.fromTag();
            w.remoteUri = uriOf(m.get("From"));
            w.localUri = uriOf(m.get("To"));
            List<String> contacts = m.getAll("Contact");
            w.remoteTarget = contacts.size() > 0 ? uriOf(contacts.get(0)) : w.remoteUri;
            w.routeSet.addAll(m.getAll("Record-Route"));
            w.transport = p.transport;
            w.peerConn = p.conn;
            w.lineName = "watcher";
            watchers.add(w);
        }
        w.expires = expires;
        // The watcher's expiry time is kept in its regRefreshTime.
        w.regRefreshTime = SipCore.now() + expires * 1000L;
        respond(m, p, 200, "OK", w, new String[] { "Expires", SipCore.intToStr(expires), "Contact", "<" + contactUri(w, w.user) + ">" });
        sendPresenceNotify(w, expires == 0);
        // Expires 0 ends it: the final NOTIFY is sent and the watcher dropped.
        if (expires == 0) watchers.remove(w);
    }

    /**
     * Subscription-State gives the seconds left of the watcher's subscription, never below 0.
     */
    private void sendPresenceNotify(CallSession w, boolean end) {
        String branch = newBranch();
        SipMsg m = dialogRequest(w, "NOTIFY", branch, true);
        m.add("Event", "presence");
        long left = (w.regRefreshTime - SipCore.now()) / 1000;
        m.add("Subscription-State", end ? "terminated;reason=timeout" : "active;expires=" + SipCore.intToStr((int) Math.max(0, left)));
        m.add("Content-Type", "application/pidf+xml");
        m.body = pidf(w.localUri, core.presenceStatus == null ? "" : core.presenceStatus);
        sendDialogRequest(w, m, branch, TX_NOTIFY);
    }

    /**
     * Our presence document (PIDF with the RPID activity): offline/invisible closed, away/busy/on the phone
     * as activities, anything else open with the text as note.
     */
    static String pidf(String entity, String status) {
        // Example: "Busy, in meeting" gives basic open, activity busy and the whole text as note;
        // "offline" gives closed and the note offline.
        String st = status.trim().toLowerCase();
        String basic = (st.equals("offline") || st.equals("invisible") || st.equals("closed")) ? "closed" : "open";
        String activity = "";
        if (st.indexOf("away") >= 0 || st.equals("idle")) activity = "away";
        else if (st.indexOf("busy") >= 0 || st.equals("dnd")) activity = "busy";
        else if (st.indexOf("phone") >= 0 || st.indexOf("call") >= 0) activity = "on-the-phone";
        String note = status.length() > 0 ? status : (basic.equals("open") ? "Online" : "Offline");
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
        sb.append("<presence xmlns=\"urn:ietf:params:xml:ns:pidf\" xmlns:dm=\"urn:ietf:params:xml:ns:pidf:data-model\" xmlns:rpid=\"urn:ietf:params:xml:ns:pidf:rpid\" entity=\"").append(xmlEscape(entity)).append("\">\r\n");
        sb.append("<tuple id=\"t1\"><status><basic>").append(basic).append("</basic></status><note>").append(xmlEscape(note)).append("</note></tuple>\r\n");
        if (activity.length() > 0) sb.append("<dm:person id=\"p1\"><rpid:activities><rpid:").append(activity).append("/></rpid:activities><dm:note>").append(xmlEscape(note)).append("</dm:note></dm:person>\r\n");
        sb.append("</presence>\r\n");
        return sb.toString();
    }

    /**
     * Publishes our presence (PUBLISH, RFC 3903) and tells the watchers.
     */
    private void publish(String status) {
        // A refresh carries the ETag of the last accepted PUBLISH so it updates the same state.
        try {
            CallSession acc = account();
            if (acc.domain.length() == 0) loadAccount(acc);
            publishedStatus = status;
            String[] h = publishEtag.length() > 0 ? new String[] { "Event", "presence", "Expires", "3600", "SIP-If-Match", publishEtag } : new String[] { "Event", "presence", "Expires", "3600" };
            ClientTx tx = sendOutOfDialog("PUBLISH", acc.localUri, "application/pidf+xml", pidf(acc.localUri, status), h, TX_PUBLISH);
            tx.a = status;
            // Our watchers get the new state at once.
            for (CallSession w : watchers) sendPresenceNotify(w, false);
        } catch (Throwable e) {
            core.logException(2, "CallManager publish", e);
        }
    }

    /**
     * A 2xx stores the ETag and schedules the refresh at the later of 85 % of the expiry and 30 s:
     * 3600 s gives 3060 s.
     */
    private void onPublishResponse(ClientTx tx, SipMsg r) {
        if (r.code < 200) return;
        if (r.code < 300) {
            publishEtag = r.get("SIP-ETag").trim();
            int exp = num(r.get("Expires").trim(), 3600);
            publishRefreshTime = SipCore.now() + Math.max(exp * 850L, 30000L);
            log(3, "EVENT,presence published: " + tx.a);
            return;
        }
        if (r.code == 401 || r.code == 407) {
            if (authRetry(tx, r)) return;
        }
        // 412: the server lost our state, so a fresh PUBLISH without ETag follows.
        if (r.code == 412 && publishEtag.length() > 0) {
            publishEtag = "";
            publish(tx.a);
            return;
        }
        publishRefreshTime = 0;
        log(2, "WARNING,presence publish failed: " + SipCore.intToStr(r.code) + " " + r.reason);
    }

    // ===== the commands
    /**
     * The calls a command acts on: the given session, all live calls for line -2, else the call of the line.
     */
    private List<CallSession> targets(Command c) {
        return targets(c, false);
    }

    /**
     * With strict, a line above 0 that has no call gives no call (not the active one).
     */
    private List<CallSession> targets(Command c, boolean strict) {
        // A named session wins; line -2 gives every live call; other lines go through lookup with
        // live calls only.
        List<CallSession> r = new ArrayList<CallSession>();
        if (c.ep != null) {
            r.add(c.ep);
            return r;
        }
        if (c.line == -2) {
            for (CallSession s : calls) {
                if (live(s)) r.add(s);
            }
            return r;
        }
        CallSession s = lookup(c.line, strict && c.line > 0, true);
        if (s != null) r.add(s);
        return r;
    }

    /**
     * Runs each API command on the loop thread; calls and dialogs are only changed from here and
     * the message handlers.
     */
    private void execute(Command c) {
        log(4, "EVENT,command " + SipCore.intToStr(c.code) + " line " + SipCore.intToStr(c.line) + " " + c.a);
        switch (c.code) {
            case OP_CALL:
                // Audio direction b, sendrecv (2) by default.
                startCall(c.line, c.a, num(c.b, 2), "", null);
                break;
            case OP_CHAT:
                sendChat(c.line, c.a, c.b, c.c, false);
                break;
            case OP_COMPOSING:
                sendChat(c.line, c.a, "", "", true);
                break;
            case OP_ACCEPT:
            case OP_ACCEPT_STRICT: {
                CallSession s = c.ep != null ? c.ep : findIncomingSession(c.line);
                if (s != null) {
                    // A direction 0..3 replaces the call's audio direction; -2 when b is empty
                    // keeps it.
                    int ad = num(c.b, -2);
                    if (ad >= 0 && ad <= 3) s.audioDirection = ad;
                    accept(s);
                } else log(2, "WARNING,no incoming call to accept");
                break;
            }
            case OP_ACCEPT_ALL:
                for (CallSession s : calls) {
                    if (live(s) && s.direction == 0 && s.state < 11) accept(s);
                }
                break;
            case OP_REJECT:
            case OP_REJECT_ALL: {
                // A numeric a between 300 and 699 is the code; any other a is the reason text with
                // 486: "603" gives 603 Decline, "in a meeting" gives 486 with that text.
                int code = num(c.a.trim(), 0);
                String text = code >= 300 && code <= 699 ? "" : c.a;
                if (code < 300 || code > 699) code = 486;
                List<CallSession> list = new ArrayList<CallSession>();
                if (c.code == OP_REJECT_ALL) {
                    for (CallSession s : calls) {
                        if (live(s) && s.state < 11) list.add(s);
                    }
                } else {
                    CallSession s = c.ep != null ? c.ep : findIncomingSession(c.line);
                    if (s == null) s = lookup(c.line, c.line > 0, true);
                    if (s != null) list.add(s);
                }
                for (CallSession s : list) {
                    // Unanswered incoming calls are rejected; anything else is hung up.
                    if (s.direction == 0 && s.state < 11) reject(s, code, reasonPhrase(code), text);
                    else hangup(s, text.length() > 0 ? text : "Rejected");
                }
                break;
            }
            case OP_HANGUP:
            case OP_HANGUP_ALL: {
                // With a line above 0 that has no call, nothing is hung up.
                List<CallSession> list = c.code == OP_HANGUP_ALL ? targets(all(c)) : targets(c, true);
                for (CallSession s : list) hangup(s, c.a);
                // This special reason hangs up every call as well.
                if (c.a.equals("sipstackterminate")) {
                    for (CallSession s : calls) hangup(s, "Terminated");
                }
                break;
            }
            case OP_IGNORE:
            case OP_IGNORE_ALL:
                for (CallSession s : calls) {
                    if (live(s) && s.direction == 0 && s.state < 11 && (c.code == OP_IGNORE_ALL || c.line <= 0 || s.line == c.line)) s.ignored = true;
                }
                if (!hasRinging()) core.stopRing = true;
                break;
            case OP_FORWARD: {
                CallSession s = c.ep != null ? c.ep : findIncomingSession(c.line);
                if (s != null && c.a.trim().length() > 0) forward(s, c.a);
                break;
            }
            case OP_REGISTER:
                doRegister(c.b.length() > 0 ? c.b : "register");
                break;
            case OP_INIT:
                // the runtime init the push gateway asks for: this thread's start opened the transports; it registers nothing
                break;
            case OP_UNREGISTER:
                doUnregister(c.b.length() > 0 ? c.b : "unregister");
                break;
            // Registers wanted accounts again; with none, the connections reset now or, while
            // requests are open, after them.
            case OP_REFRESH: {
                boolean any = false;
                for (CallSession a : accounts) {
                    if (a.regWanted) {
                        any = true;
                        loadAccount(a);
                        sendRegister(a, registerExpires());
                    }
                }
                if (!any) {
                    if (pendingClientTx() == 0) resetConnections();
                    else connectionsResetPending = true;
                }
                break;
            }
            case OP_RESET:
                resetAccounts(c.flag, c.b);
                break;
            case OP_OPTIONS: {
                CallSession acc = account();
                loadAccount(acc);
                // OPTIONS to our own domain, to learn what the server supports.
                sendOutOfDialog("OPTIONS", "sip:" + domainWithPort(acc), "", "", new String[] { "Accept", "application/sdp" }, TX_OPTIONS);
                break;
            }
            case OP_KEEPALIVE: {
                CallSession acc = account();
                if (acc.domain.length() == 0) loadAccount(acc);
                // A bare CRLFCRLF to the next hop keeps the NAT binding or connection open.
                sendText(acc.transport, acc.proxyHost, acc.proxyPort, null, "\r\n\r\n", null);
                lastKeepAliveTime = SipCore.now();
                break;
            }
            case OP_DTMF:
                for (CallSession s : targets(c)) sendDtmf(s, c.a);
                break;
            case OP_MUTE:
            case OP_MUTE_ALL:
            case OP_DIRECTION:
                // a is the mute direction; b "1" turns mute on, b empty takes the flag.
                for (CallSession s : c.code == OP_MUTE_ALL ? targets(all(c)) : targets(c)) setMute(s, num(c.a, -1), c.b.equals("1") || (c.b.length() == 0 && c.flag));
                break;
            case OP_HOLD:
                for (CallSession s : targets(c)) setHold(s, c.b.equals("1") || (c.b.length() == 0 && c.flag));
                break;
            case OP_HOLD_TOGGLE:
                for (CallSession s : targets(c)) setHold(s, !(s.holdState >= 3 || s.holdState == 1));
                break;
            case OP_UNHOLD:
                for (CallSession s : targets(c)) setHold(s, false);
                break;
            // Every connected call is marked for the conference and resumed; with fewer than two,
            // the request waits for the next call to connect.
            case OP_CONFERENCE: {
                conferenceRequested = true;
                int n = 0;
                for (CallSession s : calls) {
                    if (live(s) && s.state >= 12) {
                        s.conference = 1;
                        n++;
                        setHold(s, false);
                    }
                }
                if (n >= 2) conferenceRequested = false;
                updateConference();
                break;
            }
            case OP_CONFERENCE_END:
                conferenceRequested = false;
                for (CallSession s : calls) {
                    // Line -2 or 0 and below end every call's conference membership; a line above
                    // 0 only that line's.
                    if (c.line == -2 || c.line <= 0 || s.line == c.line) s.conference = 0;
                }
                updateConference();
                break;
            // Joins the first two connected calls by REFER with Replaces; a marked transfer source
            // becomes the call that is referred.
            case OP_INTERCONNECT: {
                CallSession a = null;
                CallSession b = null;
                for (CallSession s : calls) {
                    if (live(s) && s.state >= 12) {
                        if (a == null) a = s;
                        else if (b == null) b = s;
                    }
                }
                if (transferSourceCall != null && live(transferSourceCall) && transferSourceCall != a && a != null) {
                    b = a;
                    a = transferSourceCall;
                }
                if (a != null && b != null) {
                    core.transferState = 3;
                    sendRefer(a, b);
                } else log(2, "WARNING,interconnect needs two connected calls");
                break;
            }
            case OP_TRANSFER: {
                // Stores the target and puts the call on hold; callTimers sends the REFER once the
                // hold has settled.
                CallSession s = c.ep != null ? c.ep : lookup(c.line, false, true);
                if (s != null && c.a.trim().length() > 0) {
                    s.quickTransferTarget = c.a.trim();
                    s.quickTransferTime = SipCore.now();
                    setHold(s, true);
                }
                break;
            }
            case OP_MARK_TRANSFER:
                if (c.ep != null) {
                    transferSourceCall = c.ep;
                    c.ep.transferMarked = c.flag;
                }
                break;
            case OP_INFO: {
                // Text starting with Signal= goes as dtmf-relay; a first line "Content-Type: x"
                // sets the type and the rest is the body; else text/plain.
                String ct = c.a.startsWith("Signal=") || c.a.startsWith("signal=") ? "application/dtmf-relay" : "text/plain";
                String body = c.a;
                if (c.a.toLowerCase().startsWith("content-type:")) {
                    int nl = c.a.indexOf('\n');
                    ct = (nl > 0 ? c.a.substring(13, nl) : c.a.substring(13)).trim();
                    body = nl > 0 ? c.a.substring(nl + 1) : "";
                }
                List<CallSession> list = targets(c);
                if (list.size() == 0) core.sendEvent("INFO,ERROR," + SipCore.intToStr(c.line) + ",,no call in progress", false);
                for (CallSession s : list) sendInfo(s, ct, body, c.line);
                break;
            }
            case OP_USSD: {
                // The USSD string is wrapped in 3GPP XML; a BYE command ends the call with it,
                // otherwise it goes by INFO.
                String body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<ussd-data>\r\n<language>en</language>\r\n<ussd-string>" + xmlEscape(c.b) + "</ussd-string>\r\n</ussd-data>\r\n";
                for (CallSession s : targets(c)) {
                    if (c.a.equalsIgnoreCase("BYE")) {
                        String branch = newBranch();
                        SipMsg m = dialogRequest(s, "BYE", branch, false);
                        m.add("Content-Type", "application/vnd.3gpp.ussd+xml");
                        m.body = body;
                        s.discReason = "USSD";
                        sendDialogRequest(s, m, branch, TX_BYE);
                        setState(s, 15, "");
                        stopMedia(s);
                    } else sendInfo(s, "application/vnd.3gpp.ussd+xml", body, c.line);
                }
                break;
            }
            case OP_RAW:
                sendRaw(c.line, c.a, c.b);
                break;
            case OP_VOICEMAIL:
                // Subscribes to our own message-summary.
                subscribe(3, "");
                break;
            case OP_PRESENCE:
                // The list given, else the configured presence list.
                subscribeList(c.a.length() > 0 ? c.a : (core.presenceUserList == null ? "" : core.presenceUserList), 1);
                break;
            case OP_NEWUSER:
                if (c.a.trim().length() > 0) subscribe(1, c.a.trim());
                break;
            case OP_BLF:
                if (core.blfUserList != null) subscribeList(c.a.length() > 0 ? c.a : core.blfUserList, 2);
                break;
            case OP_UNSUBSCRIBE:
                for (Subscription sub : new ArrayList<Subscription>(subscriptions)) {
                    // Only presence and BLF subscriptions end; voicemail stays.
                    if (sub.kind == 1 || sub.kind == 2) unsubscribe(sub);
                }
                break;
            case OP_PUBLISH:
                publish(c.a);
                break;
            case OP_REINVITE:
                if (c.ep != null) sendReinvite(c.ep, 3);
                break;
            case OP_RESTART_MEDIA:
                // Restarts media only of calls whose media runs.
                if (c.ep != null && c.ep.mediaStarted) {
                    c.ep.mediaStop();
                    c.ep.mediaStart();
                    if (c.flag) sendReinvite(c.ep, 3);
                }
                break;
            case OP_STATUS:
                statusLines();
                break;
            default:
                log(2, "WARNING,unknown command " + SipCore.intToStr(c.code));
                break;
        }
    }

    /**
     * A copy addressing every live call: line -2 and no session.
     */
    private static Command all(Command c) {
        Command x = new Command();
        x.code = c.code;
        x.line = -2;
        return x;
    }

    /**
     * Mute: direction 0/3 both, 1 speaker, 2 microphone, 4 (or -1) the default direction, 5 mute off. muteState
     * becomes 1 microphone, 2 speaker, 4 both (0 not muted); mute is 1 while muted.
     */
    private void setMute(CallSession s, int direction, boolean on) {
        // Example: direction 1 on gives muteState 2, 2 gives 1, 0 or 3 gives 4; 5 always turns
        // mute off.
        if (s == null) return;
        int d = direction;
        // 4 or a negative direction means the configured default, and if that is also unset, both
        // directions.
        if (d == 4 || d < 0) d = core.defaultMuteDirection;
        if (d == 4 || d < 0) d = 0;
        if (d == 5) on = false;
        s.mute = on ? 1 : 0;
        s.muteState = !on ? 0 : (d == 1 ? 2 : (d == 2 ? 1 : 4));
        log(3, "EVENT,mute " + (on ? "on" : "off") + " line " + SipCore.intToStr(s.line) + " (" + SipCore.intToStr(s.muteState) + ")");
    }

    /**
     * Counts connected calls marked for the conference for the core.
     */
    private void updateConference() {
        int n = 0;
        for (CallSession s : calls) {
            if (s.conference > 0 && s.state >= 12 && s.state < 15) n++;
        }
        core.conferenceCount = n;
    }

    /**
     * Sends a SIP message the application wrote (SendSIP): the headers it lacks are added; line above 0 sends
     * it in that call's dialog.
     */
    private void sendRaw(int line, String text, String body) {
        // Parses the application's text as a request, fills in the headers it lacks from a dialog
        // request and sends it as a TX_OTHER transaction.
        try {
            // Line ends become CRLF, however written.
            String t = text.replace("\r\n", "\n").replace("\n", "\r\n");
            // Text without a blank line is a header-only message, so one is added.
            if (t.indexOf("\r\n\r\n") < 0) t = t.trim() + "\r\n\r\n";
            SipMsg m = SipMsg.parse(t);
            if (m == null || !m.request) {
                log(1, "ERROR,invalid sip message to send");
                return;
            }
            if (body != null && body.length() > 0) m.body = body;
            // A line above 0 sends in that call's dialog; without such a call a throwaway dialog
            // is used.
            CallSession s = line > 0 ? lookup(line, true, true) : null;
            CallSession acc = account();
            if (acc.domain.length() == 0) loadAccount(acc);
            CallSession d = s;
            if (d == null) {
                d = new CallSession(this);
                copyIdentity(acc, d);
                d.callId = m.callId().length() > 0 ? m.callId() : newCallId(localIpFor(acc.proxyHost));
                d.localTag = newTag();
                d.remoteUri = m.uri;
                d.remoteTarget = m.uri;
            }
            String branch = newBranch();
            // The base request supplies only the headers missing from the text; building it also
            // moves the dialog's CSeq on.
            SipMsg base = dialogRequest(d, m.method, branch, false);
            String[] must = new String[] { "Via", "Max-Forwards", "From", "To", "Call-ID", "CSeq" };
            for (String h : must) {
                if (!m.has(h)) m.add(h, base.get(h));
            }
            // A Via without branch is replaced, since the transaction key needs one.
            if (m.has("Via") && m.branch().length() == 0) {
                m.remove("Via");
                m.add("Via", base.get("Via"));
            }
            moveViaFirst(m);
            // The transaction is keyed by the message's own branch.
            sendDialogRequest(d, m, m.branch(), TX_OTHER);
        } catch (Throwable e) {
            core.logException(2, "CallManager raw send", e);
        }
    }

    /**
     * The status lines again: the registration and every call.
     */
    private void statusLines() {
        // Also clears the request flag the API set.
        checkHttp = false;
        CallSession a = accounts.size() > 0 ? accounts.get(0) : null;
        if (a != null) {
            if (a.regState == 1) phone.setStatus("Registered");
            else if (a.regState == 2) phone.setStatus("Register failed: " + a.regStateReason);
        }
        for (CallSession s : calls) {
            if (live(s)) {
                statusEvent(s, "");
            }
        }
    }

    // ===== timers
    private void timers() {
        // Runs at most every 20 ms; when the clock moved backwards it runs at once.
        long now = SipCore.now();
        if (now - lastTimerTime < 20 && now >= lastTimerTime) return;
        lastTimerTime = now;
        if (checkHttp) statusLines();
        // a loudspeaker chosen through SetAudioDevice: applied as SetSpeakerMode applies it
        if (core.speakerModeChanged) {
            core.speakerModeChanged = false;
            phone.setSpeakerMode(core.speakerModeRequested);
        }
        // the contact list changed (AddContact, DelContact, SetContacts): stored again
        if (core.contactsModified > contactsSavedTime) {
            contactsSavedTime = core.contactsModified;
            Contact.saveAll(core);
        }
        // client transactions: UDP retransmissions and timeouts
        for (ClientTx tx : new ArrayList<ClientTx>(clientTxs.values())) {
            // A finished transaction stays TIMEOUT ms to absorb repeated answers.
            if (tx.completed) {
                if (now - tx.doneTime > TIMEOUT) clientTxs.remove(tx.key);
                continue;
            }
            boolean invite = tx.kind == TX_INVITE || tx.kind == TX_REINVITE;
            // A request a TCP/TLS connection did not take is tried again every second; a closed
            // TCP link is not passed, so a new one opens.
            if (tx.unsent && now >= tx.next) {
                // a TCP/TLS connection was not up: the request goes again when it is
                tx.unsent = !sendText(tx.transport, tx.host, tx.port, tx.conn instanceof TcpLink && ((TcpLink) tx.conn).closed ? null : tx.conn, tx.text, null);
                tx.next = now + 1000;
            }
            // UDP resends: INVITE intervals double without limit (sends at 0.5, 1.5, 3.5, 7.5 s,
            // ...) and stop after a 1xx; others double up to 4 s and keep going.
            if (tx.transport == 0 && now >= tx.next && !(invite && tx.provisional)) {
                sendText(tx.transport, tx.host, tx.port, tx.conn, tx.text, null);
                tx.interval = invite ? tx.interval * 2 : Math.min(tx.interval * 2, T2);
                tx.next = now + tx.interval;
            }
            // No final answer within 32 s ends the transaction as 408; a ringing INVITE times out
            // only after its CANCEL, 32 s after it was sent.
            if (!(invite && tx.provisional) && now - tx.start > TIMEOUT) txTimeout(tx);
            else if (invite && tx.provisional && tx.s != null && tx.s.cancelSent && now - tx.start > TIMEOUT) txTimeout(tx);
        }
        if (connectionsResetPending && pendingClientTx() == 0) {
            connectionsResetPending = false;
            resetConnections();
        }
        // Stored answers older than TIMEOUT are dropped.
        for (Iterator<ServerTx> it = serverTxs.values().iterator(); it.hasNext();) {
            if (now - it.next().time > TIMEOUT) it.remove();
        }
        // accounts: refresh before expiry, retry after a failure, keep-alive
        for (CallSession a : accounts) {
            // Before the new REGISTER the next refresh is set 30 s out, in case this one gets no
            // answer.
            if (a.regWanted && a.state == 3 && a.regRefreshTime > 0 && now >= a.regRefreshTime) {
                a.regRefreshTime = now + 30000;
                loadAccount(a);
                sendRegister(a, a.expires > 0 ? a.expires : registerExpires());
            } else if (a.regWanted && a.state == 6 && a.regRetryTime > 0 && now >= a.regRetryTime) {
                a.regRetryTime = 0;
                loadAccount(a);
                sendRegister(a, registerExpires());
            }
            // Keep-alives go only over UDP or TCP and only while registered, every keepAliveIval
            // ms.
            if (a.state == 3 && a.transport <= 1 && core.keepAliveIval > 0 && now - lastKeepAliveTime >= core.keepAliveIval) {
                lastKeepAliveTime = now;
                sendText(a.transport, a.proxyHost, a.proxyPort, null, "\r\n\r\n", null);
            }
        }
        // A copy is iterated because entries are removed inside.
        for (Subscription sub : new ArrayList<Subscription>(subscriptions)) {
            if (sub.refreshTime > 0 && now >= sub.refreshTime) {
                sub.refreshTime = 0;
                if (sub.ending) subscriptions.remove(sub);
                else sendSubscribe(sub, sub.expires);
            }
        }
        // Watchers past their expiry are dropped without a NOTIFY.
        for (CallSession w : new ArrayList<CallSession>(watchers)) {
            if (now > w.regRefreshTime) watchers.remove(w);
        }
        if (publishRefreshTime > 0 && now >= publishRefreshTime) {
            publishRefreshTime = 0;
            publish(publishedStatus);
        }
        // calls
        for (CallSession s : calls) {
            // A failure in one call's timers does not stop the others.
            try {
                callTimers(s, now);
            } catch (Throwable e) {
                core.logException(3, "CallManager call timers", e);
            }
        }
    }

    /**
     * Handles, per call, the resending of our final answer, the removal of finished calls, the BYE
     * timeout, the progress states, deferred re-INVITEs and transfers, and the ring and call
     * timeouts.
     */
    private void callTimers(CallSession s, long now) {
        // a final answer to an INVITE is resent until the ACK comes
        if (s.pendingResponse.length() > 0) {
            // After 32 s without ACK the resends stop; for a 2xx the call is ended with BYE.
            if (now > s.pendingResponseUntil) {
                s.pendingResponse = "";
                if (s.pendingResponseOk && s.state >= 11 && s.state < 15) {
                    log(2, "WARNING,no ACK for the answer on line " + SipCore.intToStr(s.line));
                    s.discReason = "No ACK";
                    sendBye(s);
                }
            } else if (now >= s.pendingResponseTime && s.pendingResponsePacket != null && s.pendingResponsePacket.transport == 0) {
                Packet rp = s.pendingResponsePacket;
                sendText(0, rp.host, rp.port, null, s.pendingResponse, s);
                s.pendingResponseInterval = Math.min(s.pendingResponseInterval * 2, T2);
                s.pendingResponseTime = now + s.pendingResponseInterval;
            }
        }
        if (s.state >= 16) {
            // A finished call is removed 10 s after it ended, but only once no answer of it is
            // still being resent; removing while timers() iterates is allowed because the list
            // iterates a snapshot.
            if (s.state == 16 && now - s.finishTime > 10000 && s.pendingResponse.length() == 0) {
                s.setStateValue(17);
                calls.remove(s);
            }
            return;
        }
        // A BYE without answer for 32 s ends the call anyway.
        if (s.state == 15 && s.endTime > 0 && now - s.endTime > TIMEOUT) {
            endCall(s, s.discReason.length() > 0 ? s.discReason : "Hung up");
            return;
        }
        if (s.state >= 12 && s.state < 15) {
            if (s.connectTime > 0) s.duration = (int) ((now - s.connectTime) / 1000);
            // 12 becomes 13 once audio arrived and 13 becomes 14 once someone speaks.
            if (s.state == 12 && s.lastAudioRx != 0) setState(s, 13, "");
            if (s.state == 13 && (s.speaking || s.remoteSpeaking)) setState(s, 14, "");
            // A deferred re-INVITE is sent once nothing is pending and any 491 retry wait has
            // passed.
            if (s.reinvitePending != 0 && !s.reinviteSent && s.pendingResponse.length() == 0 && (s.reinviteRetryTime == 0 || now >= s.reinviteRetryTime)) {
                s.reinviteRetryTime = 0;
                sendReinvite(s, s.reinvitePending);
            }
            // The quick transfer waits until hold is no longer asked or being resumed and no REFER
            // runs.
            if (s.quickTransferTarget.length() > 0 && !s.reinviteSent && s.holdState != 1 && s.holdState != 2 && s.referState == 0) {
                String target = s.quickTransferTarget;
                s.quickTransferTarget = "";
                core.transferState = 1;
                sendRefer(s, null, target);
            }
        }
        if (s.state >= 7 && s.state < 11) {
            long ringMs = core.ringTimeout;
            // Values under 1000 are seconds: a ring timeout of 30 gives 30000 ms.
            if (ringMs > 0 && ringMs < 1000) ringMs *= 1000;
            long callMs = core.callTimeout;
            if (callMs > 0 && callMs < 1000) callMs *= 1000;
            if (s.direction == 0 && ringMs > 0 && now - s.createTime > ringMs) {
                log(2, "EVENT,incoming call not answered in time on line " + SipCore.intToStr(s.line));
                // An incoming call that rang too long is rejected with 480.
                reject(s, 480, "Temporarily Unavailable", "No answer");
            } else if (s.direction == 1 && callMs > 0 && now - s.createTime > callMs && !s.cancelRequested) {
                log(2, "EVENT,outgoing call not answered in time on line " + SipCore.intToStr(s.line));
                hangup(s, "No answer");
            }
        }
    }

    // ===== lookups the API uses
    /**
     * The newest session on a line; with liveOnly only calls in progress (7..15), else a live one before a
     * finished one.
     */
    private CallSession sessionOnLine(int line, boolean liveOnly) {
        // A later live call on the line replaces an earlier one; without liveOnly a finished call
        // (16) is taken only when no live one was found.
        CallSession found = null;
        for (CallSession s : calls) {
            if (s.line != line || s.isAccount) continue;
            if (live(s)) found = s;
            else if (!liveOnly && s.state == 16 && (found == null || !live(found))) found = s;
        }
        return found;
    }

    /**
     * The call of a line (1..N); -1 and 0 mean the selected line, -2 any. When strict is false and the line
     * has no call, the active call.
     */
    private CallSession lookup(int line, boolean strict, boolean liveOnly) {
        if (line > 0) {
            CallSession s = sessionOnLine(line, liveOnly);
            if (s != null || strict) return s;
        } else if (line == -1 || line == 0) {
            int dl = phone.defaultLine > 0 ? phone.defaultLine : selectedLine;
            CallSession s = sessionOnLine(dl, liveOnly);
            if (s != null) return s;
            if (strict && line == 0) return null;
        }
        // Without liveOnly and with no active call, the newest session from state 7 on, even a
        // finished one.
        CallSession s = getActiveCall();
        if (s != null || liveOnly) return s;
        CallSession last = null;
        for (CallSession c : calls) {
            if (!c.isAccount && c.state >= 7) last = c;
        }
        return last;
    }

    /**
     * All these variants look up with finished calls allowed; their extra parameters are not used.
     */
    public CallSession findByLine(int line, boolean strict) { return lookup(line, strict, false); }
    public CallSession findEndpoint(int line, boolean strict) { return lookup(line, strict, false); }
    public CallSession findEndpoint(int line, boolean strict, int a2, int a3) { return lookup(line, strict, false); }
    public CallSession getSession(int line, boolean strict) { return lookup(line, strict, false); }
    public CallSession getCall(int line, boolean strict) { return lookup(line, strict, false); }
    public CallSession getEndpoint(int line, boolean strict) { return lookup(line, strict, false); }
    public CallSession findCall(int line, boolean strict) { return lookup(line, strict, false); }
    public CallSession findSessionByLine(int line, boolean strict) { return lookup(line, strict, false); }
    public CallSession findEndpointByLine(int line) { return lookup(line, true, false); }
    public CallSession getLine(int line, boolean strict) { return lookup(line, strict, false); }
    public CallSession findSession(int line, int minState, boolean strict) { return lookup(line, strict, false); }

    /**
     * A call in progress: on the line when it is above 0, else any call (the most recent).
     */
    public CallSession findSession(int line, boolean strict, long a2, int a3) {
        // Below 1 the newest live call on any line.
        if (line > 0) return lookup(line, strict, true);
        CallSession found = null;
        for (CallSession s : calls) {
            if (live(s) && s.line > 0) found = s;
        }
        return found;
    }

    /**
     * The call to show and act on: the selected line's call when it is in progress, else a connected call not
     * on hold, else any connected call, else a call being set up.
     */
    public CallSession getActiveCall() {
        // The default line, or the selected line when no default is set, is tried first.
        int dl = phone.defaultLine > 0 ? phone.defaultLine : selectedLine;
        CallSession s = sessionOnLine(dl, true);
        if (s != null) return s;
        CallSession connected = null;
        CallSession held = null;
        CallSession setup = null;
        for (CallSession c : calls) {
            if (!live(c) || c.state >= 15) continue;
            if (c.state >= 12) {
                if (c.holdState == 0 && c.remoteHoldState == 0) connected = c;
                else held = c;
            } else setup = c;
        }
        if (connected != null) return connected;
        if (held != null) return held;
        return setup;
    }

    public CallSession getActiveSession() { return getActiveCall(); }
    public CallSession findActiveEndpoint() { return getActiveCall(); }
    public CallSession getLineInCall() { return getActiveCall(); }

    /**
     * The first live call in list order.
     */
    public CallSession firstCall() {
        for (CallSession s : calls) {
            if (live(s)) return s;
        }
        return null;
    }

    /**
     * An incoming call not answered yet: on the line, or any for -2 (or when the line has none).
     */
    public CallSession findIncomingSession(int line) {
        // For a line above 0 that is not the default line and has no incoming call, null;
        // otherwise the first incoming call found.
        CallSession any = null;
        for (CallSession s : calls) {
            if (live(s) && s.direction == 0 && s.state < 11) {
                if (line > 0 && s.line == line) return s;
                if (any == null) any = s;
            }
        }
        return line > 0 && line != phone.defaultLine ? null : any;
    }

    public CallSession getIncomingCall() { return findIncomingSession(-2); }

    /**
     * With liveOnly, finished calls (state 16) still match.
     */
    public CallSession findByCallId(String callId, boolean liveOnly, int a2) {
        for (CallSession s : calls) {
            if (s.callId.equals(callId) && (!liveOnly || live(s) || s.state == 16)) return s;
        }
        return null;
    }

    /**
     * The call a text names: its line number, its Call-ID or its peer's number.
     */
    public CallSession findByText(String text) {
        // A positive number is first tried as a line; then Call-ID, peer number or remote URI of a
        // live call.
        if (text == null) return null;
        String t = text.trim();
        int n = num(t, -999);
        if (n > 0) {
            CallSession s = sessionOnLine(n, true);
            if (s != null) return s;
        }
        for (CallSession s : calls) {
            if (live(s) && (s.callId.equals(t) || s.peer().equals(t) || s.remoteUri.equals(t))) return s;
        }
        return null;
    }

    public CallSession findLine(String target) {
        return findCallInProgress(target);
    }

    /**
     * A call in progress with this peer (number or URI).
     */
    public CallSession findCallInProgress(String target) {
        // The target matches the peer number, the remote URI, or the user part of "sip:" + target,
        // so "100@pbx" finds the call with peer 100.
        if (target == null || target.length() == 0) return null;
        for (CallSession s : calls) {
            if (live(s) && s.state < 15 && (s.peer().equals(target) || s.remoteUri.equals(target) || s.peer().equals(userOf("sip:" + target)))) return s;
        }
        return null;
    }

    /**
     * The connected call to transfer: on the line; with strict false any connected call when the line has none.
     */
    public CallSession getTransferCall(int line, boolean strict) {
        // A line of 0 or below means the default line's call or the active call.
        CallSession s = line > 0 ? sessionOnLine(line, true) : null;
        if (s == null && line <= 0) s = lookup(-1, false, true);
        if (s != null && s.state >= 7 && s.state < 15) return s;
        if (strict) return null;
        for (CallSession c : calls) {
            if (live(c) && c.state >= 12 && c.state < 15) return c;
        }
        return null;
    }

    /**
     * Another connected call than co (with strict, only on other lines than co's).
     */
    public CallSession getOtherCall(boolean strict, CallSession co) {
        // The first connected call other than co in list order.
        for (CallSession c : calls) {
            if (c != co && live(c) && c.state >= 12 && c.state < 15 && (!strict || co == null || c.line != co.line)) return c;
        }
        return null;
    }

    /**
     * The registration account matching the given fields (empty ones match anything).
     */
    public CallSession findAccount(String address, String user, String authUser, String proxy, boolean matchUser, boolean matchProxy) {
        // The address matches the domain, the domain with port, or any text containing the domain;
        // the proxy matches when it contains the account's proxy host.
        for (CallSession a : accounts) {
            if (address != null && address.length() > 0 && !address.equalsIgnoreCase(a.domain) && !address.equalsIgnoreCase(domainWithPort(a)) && address.indexOf(a.domain) < 0) continue;
            if (matchUser && user != null && user.length() > 0 && !user.equals(a.user)) continue;
            if (authUser != null && authUser.length() > 0 && !authUser.equals(a.authUser)) continue;
            if (matchProxy && proxy != null && proxy.length() > 0 && proxy.indexOf(a.proxyHost) < 0) continue;
            return a;
        }
        return null;
    }

    /**
     * Only server and user are matched; without a server given, the first account is the answer.
     */
    public CallSession findEndpoint(String account, String display, String server, String user, boolean matchUser, boolean matchProxy) {
        CallSession a = findAccount(server, user, "", "", matchUser, false);
        if (a == null && (server == null || server.length() == 0) && accounts.size() > 0) a = accounts.get(0);
        return a;
    }

    /**
     * Live calls still in progress (states 7..14).
     */
    public int callCount() {
        int n = 0;
        for (CallSession s : calls) {
            if (live(s) && s.state < 15) n++;
        }
        return n;
    }

    public int activeCallCount() { return callCount(); }

    /**
     * The account argument does not narrow the count.
     */
    public int countCalls(Object account, boolean connectedOnly) {
        int n = 0;
        for (CallSession s : calls) {
            if (live(s) && s.state < 15 && (!connectedOnly || s.state >= 12)) n++;
        }
        return n;
    }

    /**
     * Connected calls (states 12..14).
     */
    public int connectedCount() {
        int n = 0;
        for (CallSession s : calls) {
            if (live(s) && s.state >= 12 && s.state < 15) n++;
        }
        return n;
    }

    public int getConnectedCallCount() { return connectedCount(); }
    public int getConnectedCount() { return connectedCount(); }

    /**
     * Same count as updateConference stores in the core.
     */
    public int conferenceCount() {
        int n = 0;
        for (CallSession s : calls) {
            if (s.conference > 0 && s.state >= 12 && s.state < 15) n++;
        }
        return n;
    }

    /**
     * True while a conference of two or more calls runs, so audio must flow even for a held member.
     */
    public boolean keepsAudio() {
        return conferenceCount() > 1;
    }

    /**
     * 0 no call, 1 a call being set up or ringing, 2 a connected call.
     */
    public int getCallStateCode() {
        // The highest stage over all calls in progress.
        int code = 0;
        for (CallSession s : calls) {
            if (live(s) && s.state < 15) code = Math.max(code, s.state >= 12 ? 2 : 1);
        }
        return code;
    }

    /**
     * All these answer whether a call from state 7 to 14 exists.
     */
    public boolean hasActiveCall() { return callCount() > 0; }
    public boolean hasCall() { return callCount() > 0; }
    public boolean hasCallInProgress() { return callCount() > 0; }
    public boolean isInCall() { return callCount() > 0; }
    public boolean isBusy() { return callCount() > 0; }
    public boolean isConnected() { return connectedCount() > 0; }

    public boolean hasActiveCalls(boolean connectedOnly) {
        return connectedOnly ? connectedCount() > 0 : callCount() > 0;
    }

    /**
     * A connected call we do not hold; a call the far end holds still counts.
     */
    public boolean hasCallInSpeaking() {
        for (CallSession s : calls) {
            if (live(s) && s.state >= 12 && s.state < 15 && s.holdState == 0) return true;
        }
        return false;
    }

    public boolean hasIncomingCall() { return findIncomingSession(-2) != null; }
    public boolean hasIncomingUnanswered() { return findIncomingSession(-2) != null; }
    public boolean hasForwardableCall() { return findIncomingSession(-2) != null; }

    /**
     * Any live call not answered yet, outgoing included.
     */
    public boolean hasRejectableCall() {
        for (CallSession s : calls) {
            if (live(s) && s.state < 11) return true;
        }
        return false;
    }

    /**
     * Any live call not yet connected.
     */
    public boolean hasPendingCall() {
        for (CallSession s : calls) {
            if (live(s) && s.state < 12) return true;
        }
        return false;
    }

    public boolean isRinging() {
        return hasRinging();
    }

    /**
     * True when the line number is usable (1..maxLines).
     */
    public boolean hasLine(int line, int mode) {
        // mode is not used.
        return line >= 1 && line <= maxLines();
    }

    /**
     * The text the API shows as the global status: the call of the line (or the active call), else the
     * registration.
     */
    public String getStatusText(int line) {
        // A line above 0 takes its newest session, a finished one included; otherwise the active
        // call or the newest one; only without any call the registration state decides.
        CallSession s = line > 0 ? sessionOnLine(line, false) : lookup(-1, false, false);
        if (s != null) {
            String t = core.statusToString(s.state);
            return t == null ? "" : t;
        }
        CallSession a = accounts.size() > 0 ? accounts.get(0) : null;
        if (a == null) return "Ready";
        switch (a.regState) {
            case 0: return "Registering...";
            case 1: return "Registered";
            case 2: return "Register failed: " + a.regStateReason;
            case 3: return "Unregistered";
            default: return "Ready";
        }
    }

}
