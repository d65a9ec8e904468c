/*
 * Runs a background thread that collects queued outgoing packets, merges consecutive packets with
 * the same owner and type into one buffer, and hands each buffer to the tunnel to encode and send.
 * Producers call enqueue, which appends to pendingQueue and wakes the thread. On each pass, run
 * moves the whole pending list into sendQueue under the pendingQueue lock, may wait for the tunnel
 * to be ready, then walks sendQueue and flushes the merge buffer whenever the owner, the type or a
 * size limit changes. Small type-5 batches may be held back briefly, sent twice, or followed by a
 * random filler packet of type 15. Slow steps stamp client.lastDelayTime, and a recent stamp turns
 * these extras off for 60 s.
 */
package com.lanmelio.mizudroid.sipstack;

import android.os.SystemClock;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public final class TunnelSender extends Thread
{
  /**
   * Engine whose random source, logging, network checks and flags drive every decision in the
   * loop.
   */
  public SipEngine client = null;
  /**
   * Read once from client.tunnelThread in the constructor and never refreshed, so the engine must
   * set its tunnel before creating this sender.
   */
  public TunnelThread tunnel = null;
  /**
   * Producer side of the handoff; every wait and notify uses this list's monitor, and run empties
   * it completely on each pass.
   */
  public List<QueuedPacket> pendingQueue = null;
  public List<QueuedPacket> sendQueue = null;

  /**
   * Set by shutdown; run keeps draining until pendingQueue is empty before it leaves.
   */
  public volatile boolean stopRequested = false;
  /**
   * Ends the run loop; set only when a stop has waited for more than 1000 passes.
   */
  public volatile boolean stopped = false;

  /**
   * Stamped just before and just after each send; run uses it to spot a send that finished less
   * than 10 ms ago.
   */
  public long lastSendTime = 0;
  public int headerSize = 2176; //headersize
  public int payloadSize = 1024; //payload size (bytes)

  /**
   * Counts the passes on which run had to wait for the tunnel, and is halved on passes that did
   * not wait; below 2 it triples the wait budget, above 10 it halves it.
   */
  public int sendWaits; //1 wait for send
  /**
   * Counts waitForSendSlot calls and is never reset: call 1 gets 30 ticks, calls 2 and 3 get 10,
   * calls 4 to 10 get 2, and later calls get 1.
   */
  public int waitCalls; //2 wait for send and many phones

  /**
   * Merge buffer of 2176 + 3*1024 = 5248 bytes, reused on every pass; in tunnel mode 2 its length
   * is the only size limit.
   */
  public byte[] sendBuffer = new byte[headerSize + payloadSize*3]; //3buffer

  /**
   * Wakes run if it is blocked on pendingQueue, so the stop flag is seen at once rather than after
   * the 2 s wait timeout; any exception is swallowed.
   */
  public final void shutdown()
  {
    try
    {
      stopRequested=true;
      if (pendingQueue!=null && !stopped)
      {
        synchronized(pendingQueue)
        {
          pendingQueue.notifyAll();
        }
      }
    }
    catch (Throwable ex) {}
  }

  /**
   * Both lists are synchronized wrappers, but enqueue and run still lock pendingQueue explicitly,
   * because wait and notify need its monitor and the drain is a compound step.
   */
  public TunnelSender(SipEngine cptr)
  {
    client=cptr;
    tunnel=client.tunnelThread;

    pendingQueue=Collections.synchronizedList(new LinkedList<QueuedPacket>());
    sendQueue=Collections.synchronizedList(new LinkedList<QueuedPacket>());
  }

  /**
   * Times sendDirect. It logs only at traceLevel above 3, when the call took over 900 ms, the
   * tunnel did not expect a delay and the client is not in quiet mode; the whole-second value
   * truncates, so 1500 ms shows as 1 sec.
   */
  public final boolean send(Endpoint owner, int type, byte[] data, int length)
  {
    boolean result=false;

    lastSendTime = SystemClock.elapsedRealtime();

    result=sendDirect(owner, type, data, length);

    if (client.traceLevel>3 && SystemClock.elapsedRealtime()-lastSendTime > 900 && !tunnel.delayExpected && !client.quietSend)
    {
      client.lastDelayTime = SystemClock.elapsedRealtime();
      client.logMessage(4, "WARNING, tunnel sender send took "+Long.toString((SystemClock.elapsedRealtime()-lastSendTime)/1000)+" sec for "+data.length+" bytes", false);
    }

    lastSendTime = SystemClock.elapsedRealtime();

    return result;
  }

  /**
   * Clears delayExpected first so that only a delay flagged by the tunnel during this send excuses
   * a slow call. The length returned by tunnel.encode replaces the caller's length, and a result
   * below 1 means nothing is sent. Exceptions are logged and give false.
   */
  public final boolean sendDirect(Endpoint owner, int type, byte[] data, int length)
  {
    boolean result=false;

    if (data == null)
      return false;

    try
    {
      long t0 = SystemClock.elapsedRealtime();

      tunnel.delayExpected = false;
      int rlen=tunnel.encode(data,length,0);
      if (rlen<1) return false;

      result=tunnel.send(owner, type, data, rlen);

      if (SystemClock.elapsedRealtime() - t0 > 400 && !tunnel.delayExpected)
      {
        client.lastDelayTime = SystemClock.elapsedRealtime();
        client.logMessage(5, "WARNING,delayed oop SendEx " + Long.toString(SystemClock.elapsedRealtime() - t0), false);
      }
    }
    catch (Throwable ex)
    {
      client.logException(2,"tsenderSend",ex);
    }

    return result;
  }

  /**
   * Adds the item and notifies under the same lock that run waits on, so the wakeup cannot be lost
   * between run's empty check and its wait; returns false only if pendingQueue is null.
   */
  public final boolean enqueue(QueuedPacket incqitem)
  {
    if (pendingQueue==null)
      return false;

    synchronized(pendingQueue)
    {
      pendingQueue.add(incqitem); //ne huzogassuk az idot, ha bent van rakja sorba
      pendingQueue.notifyAll();
    }

    return true;
  }

  /**
   * Discards every queued packet in both lists; run calls it after an exception. The unlocked
   * isEmpty checks only decide whether to log and clear.
   */
  public final void reset()
  {
    try
    {
      if (!pendingQueue.isEmpty())
      {
        client.logMessage(5,"EVENT, tunnelsender reset a",false);
        synchronized(pendingQueue)
        {
          pendingQueue.clear();
        }
      }

      if (!sendQueue.isEmpty())
      {
        client.logMessage(5,"EVENT, tunnelsender reset b",false);
        sendQueue.clear();
      }
    }
    catch (Throwable ex)
    {
      client.logError(3, "SenderReset", ex);
    }
  }

  /**
   * Sums item.length over both queues. run zeroes each item's length once it is copied into
   * sendBuffer, so already merged items count 0. If a list shrinks during the index loop, get
   * throws, and the error is logged while the partial sum is returned.
   */
  public final int getCacheSize()
  {
    int cs = 0;

    try
    {
      if (sendQueue != null)
      {
        if (!sendQueue.isEmpty())
        {
          int docount = sendQueue.size();
          for (int i = 0; i < docount; ++i)
          {
            QueuedPacket item = sendQueue.get(i);
            cs += item.length;
          }
        }
      }
      if (pendingQueue != null)
      {
        if (!pendingQueue.isEmpty())
        {
          int docount = pendingQueue.size();
          for (int i = 0; i < docount; ++i)
          {
            QueuedPacket item = pendingQueue.get(i);
            cs += item.length;
          }
        }
      }
    }
    catch (Throwable ex)
    {
      client.logError(3, "Sender.GetCacheSize", ex);
    }

    return cs;
  }

  /**
   * The budget computed from waitCalls and sendWaits is at most 100 ticks, so a cap of 9000 leaves
   * it unchanged.
   */
  public final boolean waitForSendReady()
  {
    return waitForSendSlot(9000);
  }

  /**
   * Polls tunnel.isReadyToSend every 10 ms for up to ticksize ticks. It returns true as soon as
   * the tunnel is ready, and false on backlog, on a spent budget or on an exception such as an
   * interrupt. Example: on the first call with sendWaits 0 the budget is 30*3 = 90 ticks, about
   * 900 ms.
   */
  public final boolean waitForSendSlot(int maxticks)
  {
    try
    {
        int ticksize = 1;

        ++waitCalls;
        if (waitCalls<2)
          ticksize=30;
        else if (waitCalls< 4)
          ticksize=10;
        else if (waitCalls>10)
          ticksize=1;
        else
          ticksize=2;

        if (sendWaits<2)
        {
          // Few recent waits triple the budget, capped at 100 ticks (about 1 s).
          ticksize= ticksize*3;
          if (ticksize>100) ticksize=100;
        }
        else if (sendWaits>10)
          ticksize= ticksize/2;
        if (ticksize<1) ticksize=1;

        // A maxticks of zero or less leaves the budget uncapped.
        if (maxticks > 0)
        {
          if (ticksize > maxticks)
            ticksize = maxticks;
        }

        int t = 0;

        for (t = 0; t < ticksize; ++t)
        {
          Thread.sleep(10);

          if (tunnel.isReadyToSend())
          {
            // More than 60 ticks means the wait lasted over about 600 ms.
            if (t > 60)
            {
              client.logMessage(5, "EVENT,wait for send a took more then 600 msec " + Integer.toString(t), false);
              client.lastDelayTime = SystemClock.elapsedRealtime();
            }
            return true;
          }

          // Stops waiting once producers have queued more than 50 items beyond the current batch,
          // so the backlog does not keep growing while the thread sleeps.
          if (pendingQueue.size() > sendQueue.size() + 50)
          {
            if (t > 60)
            {
              client.logMessage(5, "WARNING,wait for send b took more then 600 msec " + Integer.toString(t), false);
              client.lastDelayTime = SystemClock.elapsedRealtime();
            }
            return false; //ne varakozzon a buffer juzolt
          }
        }

        // When the budget runs out, t equals ticksize here.
        if (t > 60)
        {
          client.logMessage(5, "WARNING,wait for send c took more then 600 msec " + Integer.toString(t), false);
          client.lastDelayTime = SystemClock.elapsedRealtime();
        }

    }
    catch (Throwable ex) {}
    return false;
  }

  @Override
  public final void run()
  {
    // Marks the last stage reached; the error handler logs it to show where a pass failed.
    int step = 1;
    Endpoint laste;
    int lastt;
    int cacheLimit;
    int netstate;
    int fakeCounter;
    int tickwait;
    byte[] fakerandombuff;
    boolean doclear;
    int waitntry;

    try
    {
      client.onThreadStart("tunnelsender");

      laste = null;
      // laste and lastt persist across passes and always describe the last item copied into the
      // buffer; lastt starts at 15, the filler type.
      lastt = 15;
      // Byte limit for holding back batches, drawn once per thread.
      cacheLimit = client.randomInt(800,1300);
      netstate = 0;
      fakeCounter = 0;

      // Number of qualifying type-5 final flushes before the first filler packet.
      tickwait=client.randomInt(1,300);

      // filler packet buffer: fixed header followed by random bytes
      fakerandombuff=new byte[headerSize+payloadSize];
      // Only the first 1500 of the 3200 bytes get random values, and the first five bytes are then
      // overwritten with fixed values.
      for (int j=0; j<1500; ++j)
      {
        fakerandombuff[j]=(byte)client.random.nextInt();
      }
      fakerandombuff[0]=2; fakerandombuff[1]=31; fakerandombuff[2]=67; fakerandombuff[3]=81; fakerandombuff[4]=70;

      doclear=true;
      waitntry=0;
    }
    catch (Throwable ex)
    {
      // If setup fails, the thread ends without entering the loop.
      SipEngine.logFatal("FATALCATCH: jhfsd56gf");
      return;
    }

    while (!stopped)
    {
      try
      {
        // While stopping, the loop keeps draining and leaves only when pendingQueue is empty;
        // after more than 1000 such passes it gives up and sets stopped.
        if (stopRequested)
        {
          ++waitntry; if (waitntry>1000) { stopped=true; break; }
          if (pendingQueue.isEmpty())
          {
            break;
          }
        }

        // netstate stores the last reported state (1 up, 3 limited, 2 down), so each callback
        // fires only on a change; because "up" requires "not limited", a limited network always
        // reports as limited.
        step = 2;

        // this side current network
        if (netstate != 1 && (client.hasNetwork() && !client.isNetworkLimited()))
        {
          netstate=1;
          client.onNetworkUp("ts1");
        }
        else if (netstate != 3 && client.isNetworkLimited())
        {
          netstate=3;
          client.onNetworkLimited("ts2");
        }
        else if (netstate != 2 && (!client.hasNetwork() && !client.isNetworkLimited()))
        {
          netstate=2;
          client.onNetworkDown("ts3");
        }

        // Set when the list handoff or a send takes over 800 ms, or when an item waited over 900
        // ms; it then drops type 5 and 6 traffic for the rest of the pass.
        boolean bigdelay=false;

        if (stopRequested) break;

        long t21 = SipEngine.now();
        long t22;
        int fajta;
        // t21 measures how long it took to acquire the monitor; t22 later measures the copy done
        // inside it.
        synchronized(pendingQueue)
        {
          if (SipEngine.now() - t21 > 400 && !tunnel.delayExpected && client.logLevel >= 5)
            client.log(5,"WARNING,delayed oop synchronized list get1 " + SipEngine.longToStr(SipEngine.now() - t21));

          step = 6;
          // Waits 60 ms in fastPoll mode, otherwise 2 s. It leaves early when stopping, or when a
          // batch held back on the previous pass (doclear false) is still in sendQueue.
          while (pendingQueue.isEmpty())
          {
            if (stopRequested) break;
            if (!doclear && !sendQueue.isEmpty()) break;
            if (client == null) continue;
            if (client.fastPoll)
            {
              pendingQueue.wait(60L);
              continue;
            }
            pendingQueue.wait(2000L);
          }

          // If there is nothing new and nothing held, go back to the top of the loop, which
          // releases the lock; it breaks only when stopping or when client is null.
          if (pendingQueue.isEmpty() && (doclear || sendQueue.isEmpty()))
          {
            if (!stopRequested && client != null) continue;
            break;
          }

          t22 = SipEngine.now();
          step = 2501;

          // doclear is false after a held-back pass, so the earlier items stay and the new ones
          // are appended behind them.
          if (doclear)
            sendQueue.clear();

          // Classifies only the newly drained items: -1 none, 2 all type 5, 0 all other types, 1
          // mixed. Example: types 5,5 give 2; types 5,3 go 2 then 1; types 3,5 go 0 then 1.
          fajta=-1; //priorizalna
          for (int i = 0; i < pendingQueue.size(); ++i)
          {
            QueuedPacket qitem = pendingQueue.get(i);

            if (qitem.type == 5) //contains sip packet?
            {
              if      (fajta==-1) fajta=2;
              else if (fajta== 0) fajta=1;
            }
            else { if      (fajta==-1) fajta=0; else if (fajta== 2) fajta=1; }

            sendQueue.add(qitem); //minimalizalni a bentmaradas idejet
          }

          step = 2502;
          // Emptied while still locked, right after copying, so producers are kept out of the
          // monitor for as short a time as possible.
          pendingQueue.clear(); //a sornak kell a leggyorsabban visszaterni
        }

        // A copy that took over 800 ms sets bigdelay for this pass.
        if (SipEngine.now() - t22 > 400 && !tunnel.delayExpected)
        {
          if (SipEngine.now() - t22 > 800) bigdelay=true;
          client.lastDelayTime = SipEngine.now(); if (client.logLevel >= 5) client.log(5, "WARNING,delayed oop synchronized list get2 " + SipEngine.longToStr(SipEngine.now() - t22));
        }

        // ticks includes held-back items as well as new ones; with none, the batch is treated as
        // non-SIP.
        int ticks = sendQueue.size();
        if (ticks < 1) fajta=0;

        step = 2503;
        // Waits only when the tunnel is not ready, fewer than 30 items are queued and sendWaits is
        // under 50. All-SIP batches wait at most 200 ticks, mixed batches 400, others the full
        // budget. The result is ignored, and sending goes ahead either way.
        if (sendWaits < 50 && !tunnel.isReadyToSend() && sendQueue.size() < 30)
        {
          step = 2504;

          if (client.logLevel>=5)
            client.log(5,"WARNING, waiting for tunnel send state");

          ++sendWaits;

          if (fajta==2) waitForSendSlot(200);
          else
          if (fajta==1) waitForSendSlot(400);
          else waitForSendReady();
        }
        else
        {
          // sendWaits decays by halving on each pass that did not need to wait, for example 12, 6,
          // 3, 1, 0.
          if (sendWaits>0)
            sendWaits=sendWaits/2;
        }

        // Holding back needs enough active lines, an all-type-5 batch of at most 20 items, a send
        // finished 0 to 9 ms ago and cached bytes below cacheLimit. Example: last send 4 ms ago, 6
        // items, 300 bytes, limit 1000, so the batch is held.
        step = 2505;
        // hold back small signaling bursts right after a send and let them collect
        if (client.getActiveLines() >= client.cachingThreshold && fajta>=2 && ticks <= 20 && lastSendTime != 0 && (SipEngine.now() - lastSendTime) < 10 && (SipEngine.now() - lastSendTime) >= 0 && getCacheSize() < cacheLimit)
        {
          // Also needs no delay stamp in the last 60 s, or a clock that went backwards. On hold,
          // sendQueue is kept, the thread pauses 3 ms and starts the next pass.
          if (client.lastDelayTime == 0 || (SipEngine.now() - client.lastDelayTime) >= 60000 || (SipEngine.now() - client.lastDelayTime) < 0)
          {
            step = 2506;
            doclear = false;
            if (client.logLevel >= 9)
              client.log(9,"EVENT, kkkkkk caching on send " + SipEngine.intToStr(getCacheSize()));
            client.pause(3L);
            continue;
          }
        }

        // From here on, the batch is sent and the next pass starts with an empty sendQueue.
        doclear = true;

        int buflen = 0;
        boolean flushed = false;

        for (int i=0; i<ticks; ++i)
        {
          step = 8;
          QueuedPacket itemX = sendQueue.get(i);
          if (itemX==null)
          {
            step = 9;
            if (client.logLevel >= 4 && !stopRequested) client.log(4,"WARNING, tunnel sender buff null");
            continue;
          }

          step = 8002;
          // The check uses lastt, the type of the previously copied item. A skipped item leaves
          // lastt unchanged, so once skipping starts, every remaining item in the pass is skipped.
          if (bigdelay && (lastt == 5 || lastt == 6))
          {
            if (client.logLevel >= 9)
              client.log(9,"WARNING, skip rtp on bigdelay");
            continue;
          }

          step = 8003;
          // Flushes the buffer before adding an item when the owner or type changes, or when a
          // type-5 item would be sent redundantly. It also flushes when the size limit is hit: in
          // mode below 2 that is item + buffer + 8 over maxPacketSize, in mode above 2 it is + 12
          // over headerSize (2176). Mode 2 flushes only when the item and separator would overrun sendBuffer.
          if (buflen > 0 && (laste!=itemX.owner || lastt!=itemX.type || client.redundantSend > 0 && lastt == 5
              || tunnel.mode<2 && itemX.length+buflen+8 > client.maxPacketSize || tunnel.mode>2 && itemX.length+buflen+12 > headerSize
              || tunnel.mode==2 && itemX.length+buflen+2 > sendBuffer.length))
          {
            // Sends the buffer under the previous items' owner and type before the current item is
            // copied in.
            step = 8004;
            long t2 = SipEngine.now();
            send(laste, lastt, sendBuffer, buflen);
            if (SipEngine.now() - t2 > 400 && !tunnel.delayExpected)
            {
              if (!bigdelay && SipEngine.now() - t2 > 800) bigdelay = true;
              client.lastDelayTime = SipEngine.now();
              if (client.logLevel >= 5) client.log(5, "WARNING,delayed oop sender Send1 " + SipEngine.longToStr(SipEngine.now() - t2));
            }
            // Counted once, even when the buffer is sent twice.
            SipEngine.bytesSent += buflen;

            step = 8005;
            // With redundantSend on, a type-5 buffer of 21 to 610 bytes is sent a second time, but
            // not within 60 s of a delay stamp.
            if (client.redundantSend>0 && lastt==5 && buflen>20 && buflen<611
                && (client.lastDelayTime==0 || (SipEngine.now()-client.lastDelayTime)>60000 || (SipEngine.now()-client.lastDelayTime)<0))
            {
              step = 8006;
              t2 = SipEngine.now();
              if (client.traceLevel>=10)
                client.log(9,"EVENT,tttttuuuuu double send b");
              send(laste, lastt, sendBuffer, buflen);
              if (SipEngine.now() - t2 > 400 && !tunnel.delayExpected)
              {
                if (!bigdelay && SipEngine.now() - t2 > 800) bigdelay = true;
                client.lastDelayTime = SipEngine.now();
                if (client.logLevel >= 5) client.log(5, "WARNING,delayed oop sender Send2 " + SipEngine.longToStr(SipEngine.now() - t2));
              }
            }
            else if (client.redundantSend<1 && tunnel.linkQuality>=100 && lastt==5 && buflen>20 && buflen<611
                && tunnel.mode<=5 && tunnel.connectionCount>0 && tunnel.getMaxPayload()>1400
                && (client.randomInt(0,100)>93 || tunnel.connectionCount>1 && client.randomInt(0,100)>85)
                && (client.lastDelayTime==0 || (SipEngine.now()-client.lastDelayTime)>60000 || (SipEngine.now()-client.lastDelayTime)<0)
                && pendingQueue.isEmpty())
            {
              // Reached with redundantSend off: on a link of quality at least 100, mode 5 or
              // lower, at least one connection, maximum payload over 1400 and an empty pending
              // list, a random draw decides whether to send the buffer twice; with more than one
              // connection the draw has a second chance.
              step = 8007;
              t2 = SipEngine.now();
              if (client.traceLevel>=10)
                client.log(9,"EVENT,tttttuuuuu double send c");
              send(laste, lastt, sendBuffer, buflen);
              if (SipEngine.now() - t2 > 400 && !tunnel.delayExpected)
              {
                if (!bigdelay && SipEngine.now() - t2 > 800) bigdelay = true;
                client.lastDelayTime = SipEngine.now();
                if (client.logLevel >= 5) client.log(5, "WARNING,delayed oop sender Send2 " + SipEngine.longToStr(SipEngine.now() - t2));
              }
            }

            // flushed records that a mid-loop flush happened, which stops the final flush below
            // from sending duplicates.
            buflen = 0;
            flushed = true;
          }

          int prevlen = buflen;
          step = 8008;
          laste=itemX.owner;
          lastt=itemX.type;
          // Before appending to a non-empty buffer, two separator bytes are written: with buflen
          // 100, bytes 100 and 101 are set and the copy starts at 102.
          if (prevlen > 0)
          {
            step = 8009;
            // separator between packets merged into one buffer
            sendBuffer[buflen]=2; sendBuffer[++buflen]=30; ++buflen;
          }

          step = 8010;
          System.arraycopy(itemX.data,0,sendBuffer,buflen,itemX.length); buflen=buflen+itemX.length;
          // Zeroed so getCacheSize no longer counts this item.
          itemX.length=0;

          // An item that waited over 900 ms since queuedTime sets bigdelay, which affects the
          // items after it.
          if (!bigdelay && SipEngine.now()-itemX.queuedTime > 900) // ha egy uzenet regen varakozik
          {
            step = 8011;
            client.lastDelayTime = SipEngine.now();
            if (client.logLevel >= 5)
              client.log(5,"WARNING,delayed oop for buff item a " + SipEngine.longToStr(SipEngine.now()-itemX.queuedTime) + " " + SipEngine.intToStr(ticks));
            bigdelay=true;
          }
        }

        // send what is left in the buffer
        if (buflen>0 && !(bigdelay && (lastt == 5 || lastt == 6)))
        {
          // The final flush is skipped when bigdelay is set and the last type is 5 or 6, so that
          // buffer's contents are dropped.
          step = 8013;
          long t2 = SipEngine.now();
          send(laste, lastt, sendBuffer, buflen);
          if (SipEngine.now() - t2 > 400 && !tunnel.delayExpected)
          {
            if (!bigdelay && SipEngine.now() - t2 > 800) bigdelay = true;
            client.lastDelayTime = SipEngine.now();
            if (client.logLevel >= 5) client.log(5, "WARNING,delayed oop sender Send3 " + SipEngine.longToStr(SipEngine.now() - t2));
          }
          SipEngine.bytesSent += buflen;

          // The final flush is duplicated only if the whole pass went out as this single buffer
          // (no mid-loop flush), using the same rules as the mid-loop duplicates.
          if (!flushed && client.redundantSend>0 && lastt==5 && buflen>20 && buflen<611
              && (client.lastDelayTime==0 || (SipEngine.now()-client.lastDelayTime)>60000 || (SipEngine.now()-client.lastDelayTime)<0))
          {
            step = 8014;
            t2 = SipEngine.now();
            if (client.traceLevel>=10)
              client.log(9,"EVENT,tttttuuuuu double send e");
            send(laste, lastt, sendBuffer, buflen);
            if (SipEngine.now() - t2 > 400 && !tunnel.delayExpected)
            {
              if (!bigdelay) SipEngine.now();
              client.lastDelayTime = SipEngine.now();
              if (client.logLevel >= 5) client.log(5, "WARNING,delayed oop sender Send2 " + SipEngine.longToStr(SipEngine.now() - t2));
            }
          }
          else if (!flushed && client.redundantSend<1 && tunnel.linkQuality>=100 && lastt==5 && buflen>20 && buflen<611
              && tunnel.mode<=5 && tunnel.connectionCount>0 && tunnel.getMaxPayload()>1400
              && (client.randomInt(0,100)>93 || tunnel.connectionCount>1 && client.randomInt(0,100)>85)
              && (client.lastDelayTime==0 || (SipEngine.now()-client.lastDelayTime)>60000 || (SipEngine.now()-client.lastDelayTime)<0)
              && pendingQueue.isEmpty())
          {
            step = 8015;
            t2 = SipEngine.now();
            if (client.traceLevel>=10)
              client.log(10,"EVENT,tttttuuuuu double send f");
            send(laste, lastt, sendBuffer, buflen);
            if (SipEngine.now() - t2 > 400 && !tunnel.delayExpected)
            {
              if (!bigdelay) SipEngine.now();
              client.lastDelayTime = SipEngine.now();
              if (client.logLevel >= 5) client.log(5, "WARNING,delayed oop sender Send2 " + SipEngine.longToStr(SipEngine.now() - t2));
            }
          }
          else if (lastt==5 && !bigdelay && tunnel.linkQuality>=70
              && (client.lastDelayTime==0 || (SipEngine.now()-client.lastDelayTime)>60000 || (SipEngine.now()-client.lastDelayTime)<0)
              && pendingQueue.isEmpty())
          {
            // every tickwait-th time send a random filler packet
            if (++fakeCounter == tickwait)
            {
              // Filler runs only after a type-5 final flush that was not duplicated, with link
              // quality at least 70, no bigdelay, no delay stamp in the last 60 s and an empty
              // pending list. A better link draws a smaller next tickwait; fewer connections
              // multiply it. Example: quality 105 draws 1 to 14, and one connection triples that
              // to 3 to 42.
              step = 8400;
              fakeCounter=0;

              int quality = tunnel.linkQuality;
              if (quality>=110) tickwait=client.randomInt(1,8);
              else if (quality>=100) tickwait=client.randomInt(1,14);
              else if (quality>= 85) tickwait=client.randomInt(1,20);
              else tickwait=client.randomInt(1,30);

              if (tunnel.connectionCount<1) tickwait=tickwait*6;
              else if (tunnel.connectionCount<2) tickwait=tickwait*3;

              step = 8401;
              int fakelen;
              // Filler length by draw: above 95 up to 1450 bytes, 79 to 95 gives 690 to 1450,
              // below 4 gives 1 to 100, otherwise 1 to 14.
              int simgold=client.randomInt(1,100);
              if      (simgold>95) fakelen=client.randomInt(1,1450);
              else if (simgold>78) fakelen=client.randomInt(690,1450);
              else if (simgold< 4) fakelen=client.randomInt(1,100);
              else                 fakelen=client.randomInt(1,14);

              step = 8402;
              // In any mode other than 0, the filler is always short and the gap until the next
              // one is drawn from 1 to 80.
              if (tunnel.mode!=0) { fakelen=client.randomInt(1,14); tickwait=client.randomInt(1,80); }

              // With several channels, mode below 2, an empty pending list and a random draw, the
              // thread sleeps 0 or 1 ms before sending; the sleep happens whatever the trace
              // level.
              if (tunnel.channelCount>1 && client.randomInt(0,100)>84 && tunnel.mode<2 && pendingQueue.isEmpty())
              {
                step = 8403;
                if (client.randomInt(0,100)>50)
                {
                  if (client.traceLevel >= 9)  client.log(10,"EVENT,tttttuuuuu send fk packet delayed 1 " + SipEngine.intToStr(fakelen)); Thread.sleep(1);
                }
                else
                {
                  if (client.traceLevel >= 9)  client.log(10,"EVENT,tttttuuuuu send fk packet delayed 0 " + SipEngine.intToStr(fakelen)); Thread.sleep(0);
                }
              }
              else if (client.traceLevel >= 9) client.log(10,"EVENT,tttttuuuuu send fk packet " + SipEngine.intToStr(fakelen));

              step = 807;
              long t3 = SipEngine.now();
              int upper=client.randomInt(6,10);
              int tt=client.randomInt(1,20);
              // Re-randomizes the bytes from a random start of 6 to 10, in random strides of 1 to
              // 20, below fakelen; the five header bytes stay fixed. Example: start 7, stride 4,
              // fakelen 20 touches 7, 11, 15 and 19, and 25 bytes are sent.
              for (int j=upper; j<fakelen; j=j+tt)
                fakerandombuff[j]=(byte)client.random.nextInt();
              fakelen=fakelen+5;

              send(laste, 15, fakerandombuff, fakelen);
              step = 8405;

              if (SipEngine.now() - t3 > 400 && !tunnel.delayExpected)
              {
                step = 8407;
                if (!bigdelay) SipEngine.now();
                client.lastDelayTime = SipEngine.now();
                if (client.logLevel >= 5) client.log(5, "WARNING,delayed oop sender Send5 " + SipEngine.longToStr(SipEngine.now() - t3));
              }
            }
          }
        }

        step = 8018;
        // Reached only by passes that were not held back, so held items survive only through the
        // earlier continue.
        sendQueue.clear();
        step = 16;
      }
      catch (Throwable ex)
      {
        // Logs the failing step, pauses 20 ms unless stopping, and drops every queued packet
        // through reset; if this handling itself fails, the thread ends.
        try
        {
          client.logError(3,"tsenderthread "+SipEngine.intToStr(step),ex);
          if (!stopRequested) SipEngine.sleep(20L);
          reset();
        }
        catch (Throwable ex2)
        {
          SipEngine.logFatal("FATALCATCH: jhfsd56gf");
          return;
        }
        try { sendQueue.clear(); } catch (Throwable ex2) {}
      }
    }

    try
    {
      // Runs after the loop exits. It sets stopRequested and wakes any waiter only if stopped is
      // still false.
      shutdown();
    }
    catch (Throwable ex) { SipEngine.logFatal("FATALCATCH: jhfsd56gf"); }
  }
}
