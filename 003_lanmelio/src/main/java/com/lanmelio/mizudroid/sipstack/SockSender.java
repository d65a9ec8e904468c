/*
 * A background sender thread that drains a queue of AudioPacket items and sends each through the
 * parent RtpChannel's sendRaw to its remote host and port. Producers call enqueue, which adds
 * under the queue's monitor and notifies. run waits on that monitor, copies the whole backlog into
 * the sending list, empties the queue and then sends outside the lock, so producers are not held
 * up by network writes. lastItemTime holds the timestamp of the packet in progress and feeds
 * getLagLevel. shutdown sets stopping, and run exits on its next pass.
 */
package com.lanmelio.mizudroid.sipstack;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

final class SockSender extends Thread {
    /**
     * Filled by producer threads; its own monitor guards it and carries the wait/notify
     * signalling.
     */
    public List queue;
    /**
     * A per-batch snapshot touched only by the run thread.
     */
    public List sending;
    boolean running;
    boolean stopping;
    boolean done;
    RtpChannel parent;
    PhoneCore stack;
    CallManager transport;
    TunnelServer channel;
    /**
     * Start time of the current sendBytes call, used to time slow sends.
     */
    long sendStart;

    /**
     * Timestamp of the packet being handled, or 0 while idle, which getLagLevel reads as no lag.
     */
    long lastItemTime;

    public SockSender(RtpChannel channel) {
        super();
        this.queue = null;
        this.sending = null;
        this.running = false;
        this.stopping = false;
        this.done = false;
        this.parent = null;
        this.stack = null;
        this.transport = null;
        this.channel = null;
        this.sendStart = 0;
        this.lastItemTime = 0;
        this.parent = channel;
        this.stack = this.parent.stack;
        this.transport = this.stack.callManager;
        this.channel = this.stack.tunnelServer;
        this.queue = Collections.synchronizedList(new LinkedList());
        this.sending = Collections.synchronizedList(new LinkedList());
    }

    public final void shutdown() {
        try {
            this.stopping = true;

            try {
                if(this.queue == null) {
                    return;
                }

                List pending = this.queue;
                pending.notifyAll();
            }
            catch(Throwable ex) {
                // Payload type 98222 marks a packet that run skips instead of sending; enqueue's
                // notifyAll wakes the waiting loop.
                try {
                    // wake the sender with a marker packet
                    this.enqueue(new AudioPacket(null, 98222, null, 0));
                }
                catch (Throwable ignored) {
                }
            }
        } catch (Throwable ignored) {
            return;
        }

    }

    private boolean sendBytes(int payloadtype, byte[] buffer, int length) {
        this.sendStart = PhoneCore.nowMillis();

        boolean ret = this.parent.sendRaw(this.parent.getRemotePort(), this.parent.getRemoteHost(), buffer, length, payloadtype);

        // Warns only when sendWarnLevel is above 3 and the send took over 900 ms; seconds are
        // integer-divided, so 1500 ms logs 1.
        if(this.stack.sendWarnLevel > 3 && PhoneCore.nowMillis() - this.sendStart > 900L) {
            this.stack.lastWarningTime = PhoneCore.nowMillis();
            this.stack.log(4, "WARNING, sock sender send took " + PhoneCore.formatLong((PhoneCore.nowMillis() - this.sendStart) / 1000) + " sec for " + PhoneCore.formatInt(buffer.length) + " bytes", false);
        }

        this.sendStart = PhoneCore.nowMillis();

        return ret;
    }

    public final boolean enqueue(AudioPacket packet) {
        if(this.queue == null) {
            return false;
        }

        // Adding and notifying under the same monitor that run waits on means the waiting loop
        // cannot miss the new item.
        synchronized(this.queue) {
            this.queue.add(packet);
            this.queue.notifyAll();
        }

        return true;
    }

    private void resetState() {
        try {
            this.lastItemTime = 0L;

            // The queue is cleared under its monitor because producers may add at the same time;
            // sending belongs to the run thread alone.
            if(!this.queue.isEmpty()) {
                this.stack.log(5, "EVENT, socksender reset a", false);

                synchronized(this.queue) {
                    this.queue.clear();
                }
            }

            if(!this.sending.isEmpty()) {
                this.stack.log(5, "EVENT, socksender reset b", false);

                this.sending.clear();
            }

            this.lastItemTime = 0L;
        }
        catch(Throwable ex) {
            this.stack.logError(3, "SockSenderReset", ex);
        }

    }

    /**
     * 0 when idle, when the stamp is in the future or when the delay is at most 60 ms; 1 above 60
     * ms, 2 above 600 ms, 3 above 6000 ms. E.g. a packet stamped 700 ms ago gives 2.
     */
    final int getLagLevel() {
        if(this.lastItemTime != 0 && this.lastItemTime <= PhoneCore.nowMillis()) {
            if(PhoneCore.nowMillis() - this.lastItemTime > 60L) {
                if(PhoneCore.nowMillis() - this.lastItemTime > 600L) {
                    if(PhoneCore.nowMillis() - this.lastItemTime > 6000L) {
                        return 3;
                    }

                    return 2;
                }

                return 1;
            }

            return 0;
        }

        return 0;
    }

    @Override
    public final void run() {
        try {
            com.lanmelio.mizudroid.sipstack.AudioInit.init();

            this.setName("socksender");

            int step = 1;
            this.running = true;
            int taskState = 0;

            this.lastItemTime = 0L;

            while(!this.done) {
                try {
                    // Setting done ends the loop; queued items are not sent, because the send
                    // block below is skipped and the break at the bottom is reached.
                    if(this.stopping) {
                        this.done = true;
                        if(this.queue.isEmpty()) {
                            break;
                        }
                    }

                    step = 2;
                    // taskState remembers the last reported state (1 network up, 2 network down, 3
                    // on hold), so resumeTask, pauseTask or markTask is called only on a change.
                    if(taskState != 1 && this.stack.isNetworkUp() && !this.stack.onHold) {
                        taskState = 1;
                        this.stack.resumeTask("tss1");
                    }
                    else if(taskState != 3 && this.stack.onHold) {
                        taskState = 3;
                        this.stack.pauseTask("tss2");
                    }
                    else if(taskState != 2 && !this.stack.isNetworkUp() && !this.stack.onHold) {
                        taskState = 2;
                        this.stack.markTask("tss3");
                    }

                    if(!this.stopping) {
                        PhoneCore.nowMillis();
                        long fetchStart;
                        synchronized(this.queue) {
                            step = 6;
                            // Waits 2000 ms per round normally, or 400 ms once stopping or
                            // engineStopping, rechecking after every timeout or notify. The loop
                            // leaves only when an item arrives, which is why shutdown's marker
                            // packet is needed to release it.
                            while(this.queue.isEmpty()) {
                                this.lastItemTime = 0L;
                                if(!this.stopping && this.stack != null && !this.stack.engineStopping) {
                                    this.queue.wait(2000L);
                                    continue;
                                }

                                this.queue.wait(400L);
                            }

                            if(this.queue.isEmpty()) {
                                PhoneCore.sleepMillis(10L);
                                continue;
                            }

                            step = 2501;
                            fetchStart = PhoneCore.nowMillis();
                            // Snapshot and clear happen under the lock so the sends below run
                            // without holding it.
                            this.sending.clear();
                            for(int index = 0; index < this.queue.size(); ++index) {
                                AudioPacket packet = (AudioPacket) this.queue.get(index);
                                this.sending.add(packet);
                            }

                            step = 2502;
                            this.queue.clear();
                        }

                        // fetchStart is taken after waiting, so this measures only the copy and
                        // clear of the backlog.
                        if(PhoneCore.nowMillis() - fetchStart > 400L) {
                            this.stack.lastWarningTime = PhoneCore.nowMillis();
                            if(this.stack.logLevel >= 5) {
                                this.stack.log(5, "WARNING,delayed oop socksender synchronized list get2 " + PhoneCore.formatLong(PhoneCore.nowMillis() - fetchStart), false);
                            }
                        }

                        // set once the backlog is too old: RTP packets (type 5) are then skipped
                        int dropRtp = 0;
                        int size = this.sending.size();
                        step = 2503;
                        for(int index = 0; index < size; ++index) {
                            step = 8;

                            AudioPacket packet = (AudioPacket) this.sending.get(index);
                            step = 8001;
                            if(packet != null && packet.payloadType != 98222) {
                                step = 8002;
                                // Drop mode turns on at most once per batch, when the batch has
                                // more than 15 items and a packet is over 2000 ms old. From then
                                // on, payload type 5 is skipped while other types still go out;
                                // e.g. in a batch of 20 whose third packet is 2.5 s old, the first
                                // two are sent and after that only non-5 packets are.
                                if(dropRtp == 0 && size > 15 && PhoneCore.nowMillis() - packet.timestamp > 2000L) {
                                    step = 8019;
                                    this.stack.lastWarningTime = PhoneCore.nowMillis();
                                    dropRtp = 1;
                                    if(this.stack.logLevel >= 5) {
                                        this.stack.log(5, "WARNING,delayed oop for socksender buff item r " + PhoneCore.formatLong(PhoneCore.nowMillis() - packet.timestamp) + " " + PhoneCore.formatInt(size) + ". drop all rtp", false);
                                    }
                                }

                                this.lastItemTime = packet.timestamp;

                                if(dropRtp == 0 || packet.payloadType != 5) {
                                    this.sendBytes(packet.payloadType, packet.data, packet.length);
                                }

                                // A zero length marks the packet as consumed whether or not it was
                                // sent.
                                packet.length = 0;

                                if(PhoneCore.nowMillis() - packet.timestamp > 900L) {
                                    step = 8011;
                                    this.stack.lastWarningTime = PhoneCore.nowMillis();
                                    if(this.stack.logLevel >= 5) {
                                        this.stack.log(5, "WARNING,delayed oop for socksender buff item a " + PhoneCore.formatLong(PhoneCore.nowMillis() - packet.timestamp) + " " + PhoneCore.formatInt(size), false);
                                    }
                                }
                            }
                            else {
                                // Null entries and the 98222 marker both land here and are only
                                // logged.
                                step = 9;
                                if(this.stack.logLevel >= 4) {
                                    this.stack.log(4, "WARNING, socksender buff null", false);
                                }
                            }
                        }

                        step = 8018;
                        this.sending.clear();
                        step = 16;
                        continue;
                    }
                }
                catch(Throwable ex) {
                    // An error is logged with the last step reached. After a short pause unless
                    // stopping, both lists are cleared, so pending packets are lost, and the loop
                    // continues.
                    this.stack.logError(3, "tsocksenderthread " + PhoneCore.formatInt(step), ex);
                    if(!this.stopping) {
                        PhoneCore.sleepMillis(20L);
                    }

                    this.resetState();

                    try {
                        this.sending.clear();
                        continue;
                    }
                    catch(Throwable ignored) {
                        continue;
                    }
                }

                break;
            }

            // Sets stopping again so any path out of the loop leaves the sender marked as
            // stopping.
            this.shutdown();
        }
        catch(Throwable ignored) {
            PhoneCore.logFatal("FATALCATCH: jhf5fdssd56gf");
        }

        // Cleared even after the fatal catch, so running is false whenever the thread has ended.
        this.running = false;
    }
}
