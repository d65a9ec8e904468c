/*
 * Sends queued packets for one Endpoint on a background thread. Packets wait in pending; run moves
 * them into batch under the pending lock and sends each one through sendPacket, which calls the
 * Endpoint's sendPacketTo and logs slow sends. Each loop pass also checks the engine's Wi-Fi and
 * mobile state and changes the route when that state changes. When a large batch is running late,
 * its RTP packets are dropped while other types still go out. shutdown sets a flag and wakes the
 * waiting loop, which then ends once pending is empty.
 */
package com.lanmelio.mizudroid.sipstack;

import android.os.SystemClock;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public final class SocketSenderThread extends Thread
{
    public Endpoint owner;
    public SipEngine logger = null;
    /**
     * pending is the list run waits on and drains; batch holds one drained set of packets while
     * they are sent.
     */
    public List pending = null;
    public List batch = null;
    public volatile boolean shutdown = false;
    public boolean finished = false;
    public long lastSendTime = 0;
    /**
     * Holds the timestamp of the packet sent last, or 0 while the queue is idle or after a reset.
     */
    public long lastBatchTime = 0;

    public SocketSenderThread(Endpoint owner)
    {
        this.owner = owner;

        this.logger = owner.engine;

        CallSession callSession = logger.callSession;

        TunnelThread tunnel = logger.tunnel;

        pending = Collections.synchronizedList(new LinkedList());
        batch = Collections.synchronizedList(new LinkedList());
    }

    public final void shutdown()
    {
        try
        {            
            shutdown = true;
            List localPending = pending;
            // notifyAll needs the list's monitor; it wakes run from its wait so that run sees the
            // shutdown flag.
            if (localPending != null && !finished)
            {
                synchronized (localPending)
                {
                    pending.notifyAll();
                }
            }
        } catch (Throwable ignored)
        {
        }
    }
    

    public final boolean sendPacket(int packetType,byte buff[],int length)
    {
        boolean success = false;

        lastSendTime = SystemClock.elapsedRealtime();
        
        success = owner.sendPacketTo(owner.getSocketId(), owner.getChannelId(),buff,length, packetType);
        
        // Warns when one send took more than 900 ms. The time is shown in whole seconds, so 1500
        // ms prints as 1 sec.
        if (logger.logLevel > 3 && SystemClock.elapsedRealtime() - lastSendTime > 900 && !logger.transportClosed)
        {
            logger.lastWarnTime = SystemClock.elapsedRealtime();
            logger.log(4,"WARNING, sock sender send took "+Long.toString((SystemClock.elapsedRealtime() - lastSendTime) /1000)+" sec for "+Integer.toString(buff.length)+" bytes",false);
        }
                
        lastSendTime = SystemClock.elapsedRealtime();
        
        return success;
    }
    

    /**
     * Empties both pending and batch. run calls this after a failure, so the queued packets are
     * discarded instead of being resent.
     */
    public final void resetQueues()
    {
        try
        {
            lastBatchTime = 0;
            
            if (!pending.isEmpty())
            {
                logger.log(5, "EVENT, socksender reset a",false);
                synchronized(pending)
                {
                    pending.clear();
                }
            }
            if (!batch.isEmpty())
            {
                logger.log(5, "EVENT, socksender reset b",false);
                batch.clear();
            }

            lastBatchTime = 0;
        } catch (Throwable th)
        {
            logger.logError(3, "SockSenderReset", th);
        }
    }
    

    @Override
    public final void run()
    {
        try
        {
            SipEngine.nameCurrentThread("socksender");
            this.setName("socksender");

            int debugPos = 1;
            int count = 0;
            boolean dropRtpPackets = false;
            QueuedPacket sp;
            int idx = 0;
            int batchSize = 0;
            int networkState = 0;     //1:wifi   2:none   3:mobile

            lastBatchTime = 0;

            long endTime = 0;

            long now = 0;

            while (!finished)
            {
                try
                {
                    // While shutting down, the loop ends as soon as pending is empty, and in any
                    // case after more than 1000 rounds.
                    if (shutdown)
                    {
                        // give up after too many rounds while shutting down
                        if (++count > 1000)
                        {
                            finished = true;
                            break;
                        }
                        if (pending.isEmpty())
                            break;
                    }

                    debugPos = 2;

                    // Route calls happen only when networkState changes, and mobile takes
                    // precedence over Wi-Fi when both are up.
                    if (networkState != 1 && logger.hasWifi() && !logger.hasMobile())
                    {
                        networkState = 1;
                        logger.routeWifi("tss1");
                    }
                    else if (networkState != 3 && logger.hasMobile())
                    {
                        networkState = 3;
                        logger.routeMobile("tss2");
                    }
                    else if (networkState != 2 && !logger.hasWifi() && !logger.hasMobile())
                    {
                        networkState = 2;
                        logger.routeNone("tss3");
                    }

                    if (finished)
                        break;

                    SystemClock.elapsedRealtime();
                    synchronized(pending)
                    {
                        debugPos = 6;
    
                        // Waits in 60 ms steps in quiet mode or up to 2000 ms otherwise, and
                        // leaves the wait early only on shutdown or a missing logger.
                        while (pending.isEmpty ())
                        {
                            lastBatchTime = 0;
                            
                            if (!shutdown && logger!=null)
                            {                            
                                if(logger.quietMode)
                                    pending.wait(60);
                                else
                                    pending.wait(2000);
                            }

                            if (shutdown || logger==null)
                            {
                                break;
                            }
                            
                        }

                        // pending can only still be empty here after shutdown or with no logger,
                        // so the thread ends.
                        if (pending.isEmpty())
                            break;

                        debugPos = 2501;

                        // Copying and then clearing under the lock hands the whole backlog to
                        // batch, so the sends below run without holding pending.
                        endTime = SystemClock.elapsedRealtime();
                        batch.clear();
                        batch.addAll(pending);
                        debugPos = 2502;
                        pending.clear();
                    }

                    long now2 = SystemClock.elapsedRealtime();
                    // A gap of more than 400 ms between taking the copy and getting past the lock
                    // is logged as a delay.
                    if(now2-endTime>400)
                    {
                        logger.lastWarnTime = SystemClock.elapsedRealtime();
                        if (logger.debugLevel >= 5)
                            logger.log(5,"WARNING,delayed oop socksender synchronized list get2 "+Long.toString(SystemClock.elapsedRealtime()-endTime),false);
                    }

                    dropRtpPackets = false;
                    batchSize = batch.size();

                    for (idx = 0; idx < batchSize; ++idx)
                    {
                        debugPos = 8;
                        sp = (QueuedPacket) batch.get(idx);

                        debugPos = 8001;
                        // Null entries and type-98222 markers are skipped and never sent.
                        if (sp == null || sp.type == 98222)
                        {
                            debugPos = 9;
                            if (logger.debugLevel >= 4 && !shutdown)
                                logger.log(4,"WARNING, socksender buff null",false);
                            continue;
                        }

                        debugPos = 8002;
                        // Only batches of more than 15 packets are checked, and once dropping
                        // starts it lasts for the rest of the batch. For example, in a batch of 20
                        // whose 3rd packet is 2500 ms old, packets 1 and 2 go out, and from the
                        // 3rd on only non-RTP packets are sent.
                        if(!dropRtpPackets && batchSize>15)
                        {
                            long now3 = SystemClock.elapsedRealtime();
                            if(now3-sp.timestamp>2000)
                            {
                                debugPos = 8019;
                                logger.lastWarnTime = SystemClock.elapsedRealtime();
                                dropRtpPackets=true;
                                if (logger.debugLevel >= 5)
                                    logger.log(5,"WARNING,delayed oop for socksender buff item r "+Long.toString(SystemClock.elapsedRealtime()-sp.timestamp)+" "+Integer.toString(batchSize)+". drop all rtp",false);
                            }
                        }

                        lastBatchTime = sp.timestamp;

                        if ( !dropRtpPackets || sp.type!=5 /*not RTP*/ )
                            sendPacket(sp.type, sp.data, sp.length);

                        // Setting length to zero marks the packet as handled; its bytes are left
                        // as they are.
                        sp.length = 0;

                        now = SystemClock.elapsedRealtime();
                        // A packet is logged at debug level 5 when more than 900 ms passed from
                        // its creation to the end of its send.
                        if(now-sp.timestamp>900)
                        {
                            debugPos = 8011;
                            logger.lastWarnTime = SystemClock.elapsedRealtime();
                            if (logger.debugLevel >= 5)
                                logger.log(5,"WARNING,delayed oop for socksender buff item a "+Long.toString(SystemClock.elapsedRealtime()-sp.timestamp)+" "+Integer.toString(batchSize),false);
                        }

                    }
                    
                    debugPos = 8018;
                    batch.clear();
                    debugPos = 16;

                } catch (Throwable sex)
                {
                    // debugPos records the last stage reached, so the logged error shows where in
                    // the loop it failed. The queues are then emptied and the loop carries on.
                    logger.logError(3, "tsocksenderthread "+Integer.toString(debugPos), sex);
                    if (!shutdown)
                        SipEngine.sleepQuietly(20);
                    resetQueues();
                    try
                    {
                        batch.clear();
                    } catch (Throwable ignored)
                    {
                    }
                    
                }
            }
        } catch (Throwable th)
        {
            // An error outside the loop's own handling ends the thread without calling shutdown.
            SipEngine.reportFatal("FATALCATCH: jhf5fdssd56gf");
            return;
        }

        try
        {
            // Sets the shutdown flag after the loop ends; the wake-up is skipped when finished is
            // already true.
            shutdown();
        } catch (Throwable th)
        {
        }
    }
}
