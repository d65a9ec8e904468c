/*
 * Runs a background thread that takes queued packets, joins runs of items with the same owner and
 * type into one buffer, and passes each joined buffer to the tunnel socket, which encodes and
 * sends it. Producers call enqueue, which adds to sendQueue and wakes the thread. run moves every
 * queued item into sendBatch while holding the sendQueue lock, then works through sendBatch after
 * releasing it. Between rounds it may wait for the socket to be able to send, hold back a small
 * type 5 batch to merge with more, drop late type 5 and 6 items, resend some type 5 buffers, or
 * send a filler packet. requestStop makes the loop exit, and reset drops pending items after an
 * error.
 */
package com.lanmelio.mizudroid.sipstack;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * The thread reads the engine's transportContext and tunnelSocket once, in the constructor, and
 * uses those references for its whole life.
 */
public final class TunnelSender extends Thread {
    /**
     * Producers add to this list. Its monitor guards enqueue, the wait and notify between enqueue
     * and run, and run's drain of the list into sendBatch.
     */
    public List sendQueue;
    /**
     * Items that run has taken from sendQueue. run goes through them by index. getCacheSize sums
     * their lengths and reset clears them.
     */
    public List sendBatch;
    /**
     * requestStop sets this. At the top of a round, run then sets finished and leaves the loop
     * without sending anything more.
     */
    boolean stopRequested;
    boolean finished;
    SipCore engine = null;
    TransportContext transportCtx = null;
    TunnelSocket tunnelSocket = null;
    /**
     * Set by sendTimed just before and again just after each send, so it holds when the latest
     * send ended. The hold-back check in run compares the clock against it.
     */
    long lastSendTime = 0L;
    /**
     * Buffer sizes: sendBuffer and altBuffer get 2176 + 3 × 1024 = 5248 bytes, and tempBuffer and
     * run's filler buffer get 2176 + 1024 = 3200. When transportType is 2 or more, a merged buffer
     * is also limited to baseBufferSize.
     */
    int baseBufferSize = 2176;
    int extraBufferSize = 1024;
    boolean running = false;
    byte[] sendBuffer;
    byte[] altBuffer;
    byte[] tempBuffer;
    /**
     * Counts rounds in which run waited for the socket to be ready. It is halved in rounds without
     * such a wait. run stops waiting once it reaches 50. waitForSendState uses it to scale how
     * long it polls.
     */
    int stateWaitCount;
    /**
     * Counts every call to waitForSendState. The code here only increments it, so later calls poll
     * fewer times.
     */
    int waitAttempts;

    public TunnelSender(SipCore engine) {
        sendQueue = null;
        sendBatch = null;
        stopRequested = false;
        finished = false;
        sendBuffer = null;
        altBuffer = null;
        tempBuffer = null;
        stateWaitCount = 0;
        waitAttempts = 0;

        this.sendBuffer = new byte[this.baseBufferSize + this.extraBufferSize * 3];
        this.altBuffer = new byte[this.baseBufferSize + this.extraBufferSize * 3];
        this.tempBuffer = new byte[this.baseBufferSize + this.extraBufferSize];

        this.engine = engine;
        this.transportCtx = this.engine.transportContext;
        this.tunnelSocket = this.engine.tunnelSocket;

        // Collections.synchronizedList locks on the wrapper itself. The synchronized(sendQueue)
        // blocks, the list's own methods, and wait and notifyAll on sendQueue therefore all use
        // one monitor.
        this.sendQueue = Collections.synchronizedList(new LinkedList());
        this.sendBatch = Collections.synchronizedList(new LinkedList());
    }

    /**
     * Sets the flag and then wakes the sender. Any exception is swallowed, so run can also call
     * this on its way out.
     */
    public final void requestStop() {
        try {
            this.stopRequested = true;
            this.notifySender();
        } catch (Throwable ignored) {
        }

    }

    /**
     * Wakes run if it is blocked in sendQueue.wait. It returns quietly when the queue was never
     * created.
     */
    private void notifySender() {
        try {
            if (this.sendQueue == null) {
                return;
            }

            // Java throws IllegalMonitorStateException from notifyAll unless the caller holds the
            // sendQueue monitor. In that case the catch below wakes the thread by enqueueing an
            // item instead, and enqueue does take the lock.
            this.sendQueue.notifyAll();
        } catch (Throwable ex) {
            // The marker has null data and length 0. getCacheSize counts it as 0 bytes. In the
            // send loop it is skipped by its type, 98222, and logged as "sender buff null".
            try {
                // wake the sender with a marker item that is never sent
                this.enqueue(new QueuedPacket(null, 98222, null, 0));
            } catch (Throwable ignored) {
            }
        }

    }

    /**
     * Wraps sendPacket with a slow-send warning. It logs only when tunnelLogLevel is above 3, the
     * send took more than 900 ms, and the socket did not set delayExpected. The seconds figure
     * uses integer division, so a 1500 ms send is reported as "1 sec".
     */
    private boolean sendTimed(TClientSock endpoint, int datatype, byte[] buff, int len) {
        this.lastSendTime = SipCore.currentTimeMillis();
        boolean oo = this.sendPacket(endpoint, datatype, buff, len);
        if (this.engine.tunnelLogLevel > 3 && SipCore.currentTimeMillis() - this.lastSendTime > 900L && !this.tunnelSocket.delayExpected) {
            this.engine.lastDelayTime = SipCore.currentTimeMillis();
            this.engine.log(4, "WARNING, tunnel sender send took " + SipCore.longToString((SipCore.currentTimeMillis() - this.lastSendTime) / 1000L) + " sec for " + SipCore.intToString(len) + " bytes", false);
        }

        // Stamped again after the send, so the hold-back check in run measures the gap from the
        // end of the last send, not its start.
        this.lastSendTime = SipCore.currentTimeMillis();
        return oo;
    }

    /**
     * Encodes the bytes and sends them through the tunnel socket. It returns false when buff is
     * null, when encode returns 0 or less, or when encode or send throws. delayExpected is cleared
     * first, so only a flag the socket sets during this call stops the 400 ms warning.
     */
    private boolean sendPacket(TClientSock endpoint, int datatype, byte[] buff, int len) {
        boolean rv = false;
        if (buff == null) {
            return false;
        } else {
            try {
                long st = SipCore.currentTimeMillis();
                this.tunnelSocket.delayExpected = false;
                int enclen = 0;
                if ((enclen = this.tunnelSocket.encode(buff, len, 0)) <= 0) {
                    return false;
                }

                // The encoded data is sent from the same array, using the length encode returned
                // rather than len.
                rv = this.tunnelSocket.send(endpoint, datatype, buff, enclen);
                if (SipCore.currentTimeMillis() - st > 400L && !this.tunnelSocket.delayExpected) {
                    this.engine.lastDelayTime = SipCore.currentTimeMillis();
                    this.engine.log(5, "WARNING,delayed oop SendEx " + SipCore.longToString(SipCore.currentTimeMillis() - st), false);
                }
            } catch (Throwable ex) {
                this.engine.reportError(2, "tsenderSend", ex);
            }

            return rv;
        }
    }

    /**
     * Appends obj and wakes run while holding the queue lock, so run cannot miss the notify
     * between its empty check and its wait. The queue has no size limit, and the same object can
     * be added more than once. It returns false only when sendQueue is null.
     */
    public final boolean enqueue(QueuedPacket obj) {
        if (this.sendQueue == null) {
            return false;
        } else {
            synchronized (this.sendQueue) {
                this.sendQueue.add(obj);
                this.sendQueue.notifyAll();
                return true;
            }
        }
    }

    /**
     * Drops every pending item without sending it. run calls this after any exception in a round.
     * sendQueue is cleared under its lock so it cannot race with enqueue. sendBatch is cleared
     * through the wrapper's own locking.
     */
    final void reset() {
        try {
            if (!this.sendQueue.isEmpty()) {
                this.engine.log(5, "EVENT, tunnelsender reset a", false);
                synchronized (this.sendQueue) {
                    this.sendQueue.clear();
                }
            }

            if (!this.sendBatch.isEmpty()) {
                this.engine.log(5, "EVENT, tunnelsender reset b", false);
                this.sendBatch.clear();
            }
        } catch (Throwable ex) {
            this.engine.logException(3, "SenderReset", ex);
        }

    }

    /**
     * Sums the length field of every item in both lists. run sets an item's length to 0 once it is
     * copied into sendBuffer, so already-copied items add nothing. Example: a held batch of two
     * 160-byte items plus one queued 320-byte item gives 640. If a list changes while it is being
     * read, the exception is logged and the partial sum is returned.
     */
    private int getCacheSize() {
        int lenout = 0;

        try {
            int n;
            int r;
            if (this.sendBatch != null && !this.sendBatch.isEmpty()) {
                n = this.sendBatch.size();

                for (r = 0; r < n; ++r) {
                    lenout += ((QueuedPacket) this.sendBatch.get(r)).length;
                }
            }

            if (this.sendQueue != null && !this.sendQueue.isEmpty()) {
                n = this.sendQueue.size();

                for (r = 0; r < n; ++r) {
                    lenout += ((QueuedPacket) this.sendQueue.get(r)).length;
                }
            }
        } catch (Throwable ex) {
            this.engine.logException(3, "Sender.GetCacheSize", ex);
        }

        return lenout;
    }

    /**
     * Polls canSend every 10 ms and returns true as soon as the socket can send. It returns false
     * after waitcnt polls, or as soon as the queue has more than 50 items beyond the batch size.
     * Example: on the first call waitcnt is 30. With stateWaitCount below 2 that becomes 90, about
     * 0.9 s. From the 11th call on it is 1, or 0 raised back to 1 when stateWaitCount is above 10.
     */
    private boolean waitForSendState(int maxwait) {
        try {
            int waitcnt = 1;
            ++this.waitAttempts;
            if (this.waitAttempts < 2) {
                waitcnt = 30;
            } else if (this.waitAttempts < 4) {
                waitcnt = 10;
            } else if (this.waitAttempts > 10) {
                waitcnt = 1;
            } else {
                waitcnt = 2;
            }

            if (this.stateWaitCount < 2) {
                waitcnt *= 3;
            } else if (this.stateWaitCount > 10) {
                waitcnt /= 2;
            }

            // Halving a count of 1 gives 0, so this keeps at least one poll.
            if (waitcnt <= 0) {
                waitcnt = 1;
            }

            if (maxwait > 0 && waitcnt > maxwait) {
                waitcnt = maxwait;
            }

            int i;
            for (i = 0; i < waitcnt; ++i) {
                // sleep is the static Thread.sleep, so it pauses the calling thread, which is
                // run's thread here. An interrupt ends up in the catch and returns false.
                this.sleep(10L);
                if (this.tunnelSocket.canSend()) {
                    // A value of i above 60 means more than 60 polls of 10 ms, which is over 600
                    // ms of waiting.
                    if (i > 60) {
                        this.engine.log(5, "EVENT,wait for send a took more then 600 msec " + SipCore.intToString(i), false);
                        this.engine.lastDelayTime = SipCore.currentTimeMillis();
                    }

                    return true;
                }

                // Stops waiting when the backlog gets ahead, so run can drain it. Example: with 10
                // items in the batch, the wait ends once 61 items are queued.
                if (this.sendQueue.size() > 50 + this.sendBatch.size()) {
                    if (i > 60) {
                        this.engine.log(5, "WARNING,wait for send b took more then 600 msec " + SipCore.intToString(i), false);
                        this.engine.lastDelayTime = SipCore.currentTimeMillis();
                    }

                    return false;
                }
            }

            if (i > 60) {
                this.engine.log(5, "WARNING,wait for send c took more then 600 msec " + SipCore.intToString(i), false);
                this.engine.lastDelayTime = SipCore.currentTimeMillis();
            }

            return false;
        } catch (Throwable ex) {
            return false;
        }
    }

    /**
     * Main loop. Each round adjusts the thread mode, drains sendQueue into sendBatch, may wait for
     * the socket, may hold back the batch, then merges and sends it, with optional resends and
     * filler. Any exception drops the pending items and starts a new round.
     */
    @Override
    public final void run() {
        try {
            this.engine.registerThread("tunnelsender");
            // Records how far the round got, so the exception log names the stage that failed.
            int part = 1;
            this.running = true;
            // endpoint and datatype keep the last merged item's owner and type across rounds. The
            // filler packet goes to this endpoint, which is still null until some item has been
            // merged.
            TClientSock endpoint = null;
            int datatype = 15;
            // Drawn once per thread. While a batch is held back, getCacheSize's byte total must
            // stay below this value.
            int maxcachesec = this.engine.randomRange(800, 1300);
            int prevMode = 0;
            int keepalivecnt = 0;
            // keepalivecnt counts type 5 rounds that qualify for filler. A filler is sent when the
            // count reaches keepalivemax.
            int keepalivemax = this.engine.randomRange(1, 300);
            // Filler source buffer of 3200 bytes. The first 1500 bytes are randomised. A filler is
            // at most 1450 + 5 = 1455 bytes, so every byte sent comes from this randomised range.
            byte[] masterbuff = new byte[this.baseBufferSize + this.extraBufferSize];

            for (int i = 0; i < 1500; ++i) {
                masterbuff[i] = (byte) this.engine.random.nextInt();
            }

            // Fixed prefix. Filler refreshes start at index 6 or later, so these five bytes are
            // the same in every filler.
            masterbuff[0] = 2;
            masterbuff[1] = 31;
            masterbuff[2] = 67;
            masterbuff[3] = 81;
            masterbuff[4] = 70;
            // When false, the last round held its batch back. The next drain then appends new
            // items after it instead of clearing it.
            boolean clearBatch = true;

            while (!this.finished) {
                try {
                    if (this.stopRequested) {
                        this.finished = true;
                        if (this.sendQueue.isEmpty()) {
                            break;
                        }
                    }

                    part = 2;
                    // prevMode remembers the mode last set, so each setThreadMode call happens
                    // only when the mode changes. highPriorityMode takes precedence over an active
                    // call.
                    if (prevMode != 1 && this.engine.hasActiveCall() && !this.engine.highPriorityMode) {
                        prevMode = 1;
                        this.engine.setThreadModeCall("ts1");
                    } else if (prevMode != 3 && this.engine.highPriorityMode) {
                        prevMode = 3;
                        this.engine.setThreadModePriority("ts2");
                    } else if (prevMode != 2 && !this.engine.hasActiveCall() && !this.engine.highPriorityMode) {
                        prevMode = 2;
                        this.engine.setThreadModeIdle("ts3");
                    }

                    boolean bigdelay = false;
                    if (!this.stopRequested) {
                        long st = SipCore.currentTimeMillis();
                        int purgestate;
                        synchronized (this.sendQueue) {
                            // Reports time spent getting the lock, measured from just before the
                            // synchronized block.
                            if (SipCore.currentTimeMillis() - st > 400L && !this.tunnelSocket.delayExpected && this.engine.logLevel >= 5) {
                                this.engine.log(5, "WARNING,delayed oop synchronized list get1 " + SipCore.longToString(SipCore.currentTimeMillis() - st), false);
                            }

                            part = 6;

                            // This loop exits only when an item is queued or a held-back batch
                            // waits. A stop therefore needs an item, such as the marker from
                            // notifySender, to get past here. The wait per round drops from 2000 to
                            // 400 ms when stopping or in quickPoll mode.
                            while (this.sendQueue.isEmpty()) {
                                if (!clearBatch && !this.sendBatch.isEmpty()) break;
                                if (!this.stopRequested && this.engine != null && !this.engine.quickPoll) {
                                    this.sendQueue.wait(2000L);
                                    continue;
                                }

                                this.sendQueue.wait(400L);
                            }

                            if (this.sendQueue.isEmpty() && (clearBatch || this.sendBatch.isEmpty())) {
                                SipCore.sleepMillis(10L);
                                continue;
                            }

                            st = SipCore.currentTimeMillis();
                            part = 2501;
                            // A held-back batch is kept, and newly drained items are appended
                            // after it.
                            if (clearBatch) {
                                this.sendBatch.clear();
                            }

                            // -1: nothing yet, 0: no audio, 1: mixed, 2: audio only
                            purgestate = -1;

                            // purgestate looks only at newly drained items, not at held-back ones.
                            // Example: types 5,5,3 go -1 → 2 → 2 → 1, and types 3,5 go -1 → 0 → 1.
                            // A round that only resumes a held batch leaves it at -1.
                            for (int i = 0; i < this.sendQueue.size(); ++i) {
                                QueuedPacket obj = (QueuedPacket) this.sendQueue.get(i);
                                if (obj.type == 5) {
                                    if (purgestate == -1) {
                                        purgestate = 2;
                                    } else if (purgestate == 0) {
                                        purgestate = 1;
                                    }
                                } else if (purgestate == -1) {
                                    purgestate = 0;
                                } else if (purgestate == 2) {
                                    purgestate = 1;
                                }

                                this.sendBatch.add(obj);
                            }

                            part = 2502;
                            // The clear happens under the same lock as the copy, so no item
                            // enqueued in between is lost.
                            this.sendQueue.clear();
                        }

                        // st was reset after the lock was taken, so this times the copy. Taking
                        // more than 800 ms sets bigdelay, which drops type 5 and 6 items for this
                        // round.
                        if (SipCore.currentTimeMillis() - st > 400L && !this.tunnelSocket.delayExpected) {
                            if (SipCore.currentTimeMillis() - st > 800L) {
                                bigdelay = true;
                            }

                            this.engine.lastDelayTime = SipCore.currentTimeMillis();
                            if (this.engine.logLevel >= 5) {
                                this.engine.log(5, "WARNING,delayed oop synchronized list get2 " + SipCore.longToString(SipCore.currentTimeMillis() - st), false);
                            }
                        }

                        // Snapshot of the batch size. Items enqueued from now on go to sendQueue
                        // and wait for the next round.
                        int bsize = this.sendBatch.size();
                        if (bsize <= 0) {
                            purgestate = 0;
                        }

                        part = 2503;
                        // Waits only while fewer than 50 recent rounds have waited and the batch
                        // holds fewer than 30 items. With the poll formula above, each wait lasts
                        // at most 90 polls, about 0.9 s. The result is not checked: the batch is
                        // sent afterwards either way.
                        if (this.stateWaitCount < 50 && !this.tunnelSocket.canSend() && this.sendBatch.size() < 30) {
                            part = 2504;
                            if (this.engine.logLevel >= 5) {
                                this.engine.log(5, "WARNING, waiting for tunnel send state", false);
                            }

                            ++this.stateWaitCount;
                            if (purgestate == 2) {
                                this.waitForSendState(200);
                            } else if (purgestate == 1) {
                                this.waitForSendState(400);
                            } else {
                                this.waitForSendState(9000);
                            }
                        } else if (this.stateWaitCount > 0) {
                            // Halved in rounds that skip the wait. Example: after reaching 50 it
                            // drops to 25 on the next round, and waiting becomes possible again.
                            this.stateWaitCount /= 2;
                        }

                        part = 2505;
                        // keep collecting small audio batches right after a send
                        if (this.engine.currentLoad() >= this.engine.cachingThreshold && purgestate >= 2 && bsize <= 20 && this.lastSendTime != 0L && SipCore.currentTimeMillis() - this.lastSendTime < 10L && SipCore.currentTimeMillis() - this.lastSendTime >= 0L && this.getCacheSize() < maxcachesec && (this.engine.lastDelayTime == 0L || SipCore.currentTimeMillis() - this.engine.lastDelayTime >= 60000L || SipCore.currentTimeMillis() - this.engine.lastDelayTime < 0L)) {
                            part = 2506;
                            clearBatch = false;
                            if (this.engine.logLevel >= 9) {
                                this.engine.log(9, "EVENT, kkkkkk caching on send " + SipCore.intToString(this.getCacheSize()), false);
                            }

                            // After this short pause, the next round's wait loop breaks at once
                            // for the held batch. If no new type 5 items have arrived by then,
                            // purgestate stays -1 and the batch is sent.
                            this.engine.waitMillis(3L);
                            continue;
                        }

                        part = 7;
                        // Write position in sendBuffer. It grows as items are joined and goes back
                        // to 0 after each mid-batch send.
                        int buffpos = 0;
                        clearBatch = true;
                        boolean flushed = false;

                        for (int i = 0; i < bsize; ++i) {
                            part = 8;
                            QueuedPacket obj = (QueuedPacket) this.sendBatch.get(i);
                            part = 8001;
                            if (obj != null && obj.type != 98222) {
                                part = 8002;
                                // While bigdelay is set and the item's own type is 5 or 6, items
                                // are dropped instead of being sent late.
                                if (bigdelay && (obj.type == 5 || obj.type == 6)) {
                                    if (this.engine.logLevel >= 9) {
                                        this.engine.log(9, "WARNING, skip rtp on bigdelay", false);
                                    }
                                } else {
                                    part = 8003;
                                    // Sends what has been gathered before adding this item when
                                    // any of these holds: the owner differs (compared by
                                    // reference), the type differs, duplicateSend is on for type 5
                                    // (so each type 5 item goes alone), or the item would not fit.
                                    // Example: with transportType 2, buffpos 2000 and a 200-byte
                                    // item, 2000 + 200 + 12 = 2212 > 2176, so it sends first.
                                    if (buffpos > 0 && (endpoint != obj.owner || datatype != obj.type || this.engine.duplicateSend > 0 && datatype == 5 || this.tunnelSocket.transportType < 2 && obj.length + buffpos + 8 > this.engine.maxPacketSize || this.tunnelSocket.transportType >= 2 && obj.length + buffpos + 12 > this.baseBufferSize)) {
                                        part = 8004;
                                        st = SipCore.currentTimeMillis();
                                        flushed = true;
                                        this.sendTimed(endpoint, datatype, this.sendBuffer, buffpos);
                                        if (SipCore.currentTimeMillis() - st > 400L && !this.tunnelSocket.delayExpected) {
                                            if (!bigdelay && SipCore.currentTimeMillis() - st > 800L) {
                                                bigdelay = true;
                                            }

                                            this.engine.lastDelayTime = SipCore.currentTimeMillis();
                                            if (this.engine.logLevel >= 5) {
                                                this.engine.log(5, "WARNING,delayed oop sender Send1 " + SipCore.longToString(SipCore.currentTimeMillis() - st), false);
                                            }
                                        }

                                        // Static byte counter. It counts the length before
                                        // encoding and is increased even when the send returns
                                        // false.
                                        SipCore.totalBytesSent += buffpos;

                                        part = 8005;
                                        // With duplicateSend set, a type 5 buffer of 21–610 bytes
                                        // is sent a second time, unless a delay was recorded in
                                        // the last 60 s.
                                        if (this.engine.duplicateSend > 0 && datatype == 5 && buffpos > 20 && buffpos < 611 && (this.engine.lastDelayTime == 0L || SipCore.currentTimeMillis() - this.engine.lastDelayTime > 60000L || SipCore.currentTimeMillis() - this.engine.lastDelayTime < 0L)) {
                                            part = 8006;
                                            st = SipCore.currentTimeMillis();
                                            if (this.engine.tunnelLogLevel >= 10) {
                                                this.engine.log(9, "EVENT,tttttuuuuu double send b", false);
                                            }

                                            this.sendTimed(endpoint, datatype, this.sendBuffer, buffpos);
                                            if (SipCore.currentTimeMillis() - st > 400L && !this.tunnelSocket.delayExpected) {
                                                if (!bigdelay && SipCore.currentTimeMillis() - st > 800L) {
                                                    bigdelay = true;
                                                }

                                                this.engine.lastDelayTime = SipCore.currentTimeMillis();
                                                if (this.engine.logLevel >= 5) {
                                                    this.engine.log(5, "WARNING,delayed oop sender Send2 " + SipCore.longToString(SipCore.currentTimeMillis() - st), false);
                                                }
                                            }
                                        } else if (this.engine.duplicateSend <= 0 && this.tunnelSocket.qualityScore >= 100 && this.engine.duplicateSuppress <= 0 && datatype == 5 && buffpos > 20 && buffpos < 611 && this.tunnelSocket.transportType <= 5 && this.tunnelSocket.noiseLevel > 0 && this.tunnelSocket.getMtu() > 1400 && (this.engine.randomRange(0, 100) > 93 || this.tunnelSocket.noiseLevel > 1 && this.engine.randomRange(0, 100) > 85) && (this.engine.lastDelayTime == 0L || SipCore.currentTimeMillis() - this.engine.lastDelayTime > 60000L || SipCore.currentTimeMillis() - this.engine.lastDelayTime < 0L) && this.sendQueue.isEmpty()) {
                                            part = 8007;
                                            st = SipCore.currentTimeMillis();
                                            if (this.engine.tunnelLogLevel >= 10) {
                                                this.engine.log(9, "EVENT,tttttuuuuu double send c", false);
                                            }

                                            this.sendTimed(endpoint, datatype, this.sendBuffer, buffpos);
                                            if (SipCore.currentTimeMillis() - st > 400L && !this.tunnelSocket.delayExpected) {
                                                if (!bigdelay && SipCore.currentTimeMillis() - st > 800L) {
                                                    bigdelay = true;
                                                }

                                                this.engine.lastDelayTime = SipCore.currentTimeMillis();
                                                if (this.engine.logLevel >= 5) {
                                                    this.engine.log(5, "WARNING,delayed oop sender Send2 " + SipCore.longToString(SipCore.currentTimeMillis() - st), false);
                                                }
                                            }
                                        }

                                        buffpos = 0;
                                    }

                                    part = 8008;
                                    endpoint = obj.owner;
                                    datatype = obj.type;
                                    // Each item after the first in a buffer is preceded by the two
                                    // bytes 2 and 30. Example: items of 100 and 60 bytes give
                                    // buffpos 100 + 2 + 60 = 162.
                                    if (buffpos > 0) {
                                        part = 8009;
                                        this.sendBuffer[buffpos] = 2;
                                        ++buffpos;
                                        this.sendBuffer[buffpos] = 30;
                                        ++buffpos;
                                    }

                                    part = 8010;
                                    System.arraycopy(obj.data, 0, this.sendBuffer, buffpos, obj.length);
                                    buffpos += obj.length;
                                    // Zeroing the length marks the item as copied, so getCacheSize
                                    // no longer counts it.
                                    obj.length = 0;
                                    // An item older than 900 ms by its timestamp sets bigdelay.
                                    // Later type 5 and 6 items in this round are then dropped, and
                                    // a final type 5 or 6 buffer is not sent.
                                    if (!bigdelay && SipCore.currentTimeMillis() - obj.timestamp > 900L) {
                                        part = 8011;
                                        bigdelay = true;
                                        this.engine.lastDelayTime = SipCore.currentTimeMillis();
                                        if (this.engine.logLevel >= 5) {
                                            this.engine.log(5, "WARNING,delayed oop for buff item a " + SipCore.longToString(SipCore.currentTimeMillis() - obj.timestamp) + " " + SipCore.intToString(bsize), false);
                                        }
                                    }
                                }
                            } else {
                                part = 9;
                                if (this.engine.logLevel >= 4) {
                                    this.engine.log(4, "WARNING, sender buff null", false);
                                }
                            }
                        }

                        part = 8012;
                        // When bigdelay is set, a buffer whose last type is 5 or 6 is dropped
                        // rather than sent late.
                        if (buffpos > 0 && (!bigdelay || datatype != 5 && datatype != 6)) {
                            part = 8013;
                            st = SipCore.currentTimeMillis();

                            this.sendTimed(endpoint, datatype, this.sendBuffer, buffpos);
                            if (SipCore.currentTimeMillis() - st > 400L && !this.tunnelSocket.delayExpected) {
                                if (!bigdelay && SipCore.currentTimeMillis() - st > 800L) {
                                    bigdelay = true;
                                }

                                this.engine.lastDelayTime = SipCore.currentTimeMillis();
                                if (this.engine.logLevel >= 5) {
                                    this.engine.log(5, "WARNING,delayed oop sender Send3 " + SipCore.longToString(SipCore.currentTimeMillis() - st), false);
                                }
                            }

                            SipCore.totalBytesSent += buffpos;

                            // The final buffer is resent only if no mid-batch send happened in
                            // this round. The rules for resending match the mid-batch ones.
                            if (!flushed && this.engine.duplicateSend > 0 && datatype == 5 && buffpos > 20 && buffpos < 611 && (this.engine.lastDelayTime == 0L || SipCore.currentTimeMillis() - this.engine.lastDelayTime > 60000L || SipCore.currentTimeMillis() - this.engine.lastDelayTime < 0L)) {
                                part = 8014;
                                st = SipCore.currentTimeMillis();
                                if (this.engine.tunnelLogLevel >= 10) {
                                    this.engine.log(9, "EVENT,tttttuuuuu double send e", false);
                                }

                                this.sendTimed(endpoint, datatype, this.sendBuffer, buffpos);
                                if (SipCore.currentTimeMillis() - st > 400L && !this.tunnelSocket.delayExpected) {
                                    if (!bigdelay && SipCore.currentTimeMillis() - st > 800L) {
                                        bigdelay = true;
                                    }

                                    this.engine.lastDelayTime = SipCore.currentTimeMillis();
                                    if (this.engine.logLevel >= 5) {
                                        this.engine.log(5, "WARNING,delayed oop sender Send2 " + SipCore.longToString(SipCore.currentTimeMillis() - st), false);
                                    }
                                }
                            } else if (!flushed && this.engine.duplicateSend <= 0 && this.tunnelSocket.qualityScore >= 100 && this.engine.duplicateSuppress <= 0 && datatype == 5 && buffpos > 20 && buffpos < 611 && this.tunnelSocket.transportType <= 5 && this.tunnelSocket.noiseLevel > 0 && this.tunnelSocket.getMtu() > 1400 && (this.engine.randomRange(0, 100) > 93 || this.tunnelSocket.noiseLevel > 1 && this.engine.randomRange(0, 100) > 85) && (this.engine.lastDelayTime == 0L || SipCore.currentTimeMillis() - this.engine.lastDelayTime > 60000L || SipCore.currentTimeMillis() - this.engine.lastDelayTime < 0L) && this.sendQueue.isEmpty()) {
                                part = 8015;
                                st = SipCore.currentTimeMillis();
                                if (this.engine.tunnelLogLevel >= 10) {
                                    this.engine.log(10, "EVENT,tttttuuuuu double send f", false);
                                }

                                this.sendTimed(endpoint, datatype, this.sendBuffer, buffpos);
                                if (SipCore.currentTimeMillis() - st > 400L && !this.tunnelSocket.delayExpected) {
                                    if (!bigdelay && SipCore.currentTimeMillis() - st > 800L) {
                                        bigdelay = true;
                                    }

                                    this.engine.lastDelayTime = SipCore.currentTimeMillis();
                                    if (this.engine.logLevel >= 5) {
                                        this.engine.log(5, "WARNING,delayed oop sender Send2 " + SipCore.longToString(SipCore.currentTimeMillis() - st), false);
                                    }
                                }
                            } else if (datatype == 5 && !bigdelay && this.tunnelSocket.qualityScore >= 70 && (this.engine.lastDelayTime == 0L || SipCore.currentTimeMillis() - this.engine.lastDelayTime > 60000L || SipCore.currentTimeMillis() - this.engine.lastDelayTime < 0L) && this.sendQueue.isEmpty()) {
                                part = 8016;
                                ++keepalivecnt;
                                if (keepalivecnt == keepalivemax) {
                                    // send a filler packet of random length at random intervals
                                    part = 8400;
                                    keepalivecnt = 0;
                                    // Picks the next interval from the quality score, then
                                    // stretches it when noise is low. Example: a quality of 105
                                    // gives 1–14 rounds, and a noiseLevel of 0 multiplies that by
                                    // 6, giving 6–84.
                                    if (this.tunnelSocket.qualityScore >= 110) {
                                        keepalivemax = this.engine.randomRange(1, 8);
                                    } else if (this.tunnelSocket.qualityScore >= 100) {
                                        keepalivemax = this.engine.randomRange(1, 14);
                                    } else if (this.tunnelSocket.qualityScore >= 85) {
                                        keepalivemax = this.engine.randomRange(1, 20);
                                    } else {
                                        keepalivemax = this.engine.randomRange(1, 30);
                                    }

                                    if (this.tunnelSocket.noiseLevel <= 0) {
                                        keepalivemax *= 6;
                                    } else if (this.tunnelSocket.noiseLevel < 2) {
                                        keepalivemax *= 3;
                                    }

                                    part = 8401;
                                    int masterlen;
                                    // Filler length from a 1–100 draw: above 95 gives 1–1450,
                                    // 79–95 gives 690–1450, below 4 gives 1–100, and anything else
                                    // gives 1–14.
                                    if ((masterlen = this.engine.randomRange(1, 100)) > 95) {
                                        masterlen = this.engine.randomRange(1, 1450);
                                    } else if (masterlen > 78) {
                                        masterlen = this.engine.randomRange(690, 1450);
                                    } else if (masterlen < 4) {
                                        masterlen = this.engine.randomRange(1, 100);
                                    } else {
                                        masterlen = this.engine.randomRange(1, 14);
                                    }

                                    part = 8402;
                                    // On any transportType other than 0, this replaces the length
                                    // with 1–14 and the interval with 1–80.
                                    if (this.tunnelSocket.transportType != 0) {
                                        masterlen = this.engine.randomRange(1, 14);
                                        keepalivemax = this.engine.randomRange(1, 80);
                                    }

                                    // With more than one stream, transportType below 2 and an
                                    // empty queue, a random draw adds a 1 ms or 0 ms sleep before
                                    // the filler.
                                    if (this.tunnelSocket.streamCount > 1 && this.engine.randomRange(0, 100) > 84 && this.tunnelSocket.transportType < 2 && this.sendQueue.isEmpty()) {
                                        part = 8403;
                                        if (this.engine.randomRange(0, 100) > 50) {
                                            if (this.engine.tunnelLogLevel >= 9) {
                                                this.engine.log(10, "EVENT,tttttuuuuu send fk packet delayed 1 " + SipCore.intToString(masterlen), false);
                                            }

                                            Thread.sleep(1L);
                                        } else {
                                            if (this.engine.tunnelLogLevel >= 9) {
                                                this.engine.log(10, "EVENT,tttttuuuuu send fk packet delayed 0 " + SipCore.intToString(masterlen), false);
                                            }

                                            Thread.sleep(0L);
                                        }
                                    } else if (this.engine.tunnelLogLevel >= 9) {
                                        this.engine.log(10, "EVENT,tttttuuuuu send fk packet " + SipCore.intToString(masterlen), false);
                                    }

                                    part = 807;
                                    st = SipCore.currentTimeMillis();
                                    // Refreshes some bytes below masterlen with new random values.
                                    // Example: start 7, step 5 and masterlen 20 rewrite indices 7,
                                    // 12 and 17.
                                    int fillpos = this.engine.randomRange(6, 10);
                                    int fillstep = this.engine.randomRange(1, 20);

                                    while (fillpos < masterlen) {
                                        masterbuff[fillpos] = (byte) this.engine.random.nextInt();
                                        fillpos += fillstep;
                                    }

                                    // Sent as type 15 with 5 bytes beyond masterlen. It is not
                                    // added to totalBytesSent.
                                    this.sendTimed(endpoint, 15, masterbuff, masterlen + 5);
                                    part = 8405;
                                    if (SipCore.currentTimeMillis() - st > 400L && !this.tunnelSocket.delayExpected) {
                                        part = 8407;
                                        if (!bigdelay && SipCore.currentTimeMillis() - st > 800L) {
                                            bigdelay = true;
                                        }

                                        this.engine.lastDelayTime = SipCore.currentTimeMillis();
                                        if (this.engine.logLevel >= 5) {
                                            this.engine.log(5, "WARNING,delayed oop sender Send5 " + SipCore.longToString(SipCore.currentTimeMillis() - st), false);
                                        }
                                    }
                                }
                            }
                        }

                        part = 8018;
                        // Empties the batch for the next round. clearBatch was already set back to
                        // true before the merge loop.
                        this.sendBatch.clear();
                        part = 16;
                        continue;
                    }
                } catch (Throwable ex) {
                    // Logs the stage reached, pauses 20 ms unless stopping, drops all pending
                    // items, and starts a new round.
                    this.engine.logException(3, "tsenderthread " + SipCore.intToString(part), ex);
                    if (!this.stopRequested) {
                        SipCore.sleepMillis(20L);
                    }

                    this.reset();

                    try {
                        this.sendBatch.clear();
                    } catch (Throwable ignored) {
                    }
                    continue;
                }

                // Reached only in a round that began with stopRequested set, because every other
                // path ends in continue.
                break;
            }

            // Marks the sender as stopped and wakes the queue before the thread exits.
            this.requestStop();
        } catch (Throwable ex) {
            SipCore.printLog("FATALCATCH: jhfsd56gf");
        }

        // Cleared on every exit, because the outer catch handles any Throwable.
        this.running = false;
    }
}
