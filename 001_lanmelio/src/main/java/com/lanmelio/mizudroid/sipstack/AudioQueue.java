/*
 * Runs one stage of the audio pipeline on its own thread, buffering AudioData packets in a
 * synchronized list and passing each to the player or recorder step chosen by queueType. Producers
 * call addPacket, which appends, wakes the consumer, and trims the list when it grows past
 * stack.maxQueueSize while tracking a pressure score. run loops on takePacket, which waits on the
 * list's monitor, then calls processPacket. Other threads only set flags through clearAll and
 * dropOne, which run applies around each take; shutdown sets stopRequested and wakes the waiter.
 */
package com.lanmelio.mizudroid.sipstack;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public final class AudioQueue extends Thread {
  /**
   * Oldest packet sits at index 0. The list object is also the monitor that addPacket notifies and
   * takePacket waits on.
   */
  public List packets = null;
  boolean stopRequested = false;
  SipCore stack = null;
  boolean running = false;
  AudioPlayer player = null;
  AudioRecorder recorder = null;
  /**
   * Process-wide count of constructed queues; the constructor copies it after incrementing, so the
   * first queue gets id 1.
   */
  static int instances = 0;
  int id = 0;
  /**
   * Selects the step in processPacket (0 to 4, see queueTypeName); any other value only logs a
   * warning for each packet.
   */
  int queueType = 0;
  /**
   * addPacket raises it to 3 and run raises it to 4 when the call or endpoint state is in 11..14,
   * reporting to the stack on that rise.
   */
  public int stage = 0;

  int spare = 0;
  int spare2 = 0;

  Thread worker = null;
  /**
   * Set by other threads and consumed by run; each request stamps lastActivityTime, so isActive
   * answers true for 100 ms afterwards.
   */
  boolean clearRequested = false;
  boolean dropOneRequested = false;
  long lastActivityTime = 0;

  /**
   * Filled by processPacket only when logLevel is 5 or more and the packet is at least 10 bytes;
   * publishStats averages and resets them.
   */
  long packetCount = 0;
  long lengthSum = 0;
  long timeSum = 0;
  long processStart = 0;
  long processTime = 0;
  int phase = 0;
  /**
   * Running packet length average kept by addPacket, seeded by the first packet with a nonzero
   * length.
   */
  int avgPacketSize = 64;
  boolean sizeInitialized = false;

  /**
   * overflowTime is the last moment takePacket found the list empty, so "now minus overflowTime"
   * is how long the queue has stayed non-empty.
   */
  long overflowTime = 0;
  int overflowCount = 0;
  /**
   * Score raised by addPacket while the list holds more than a third of maxQueueSize, and zeroed
   * whenever the consumer finds it empty.
   */
  int pressure = 0;
  boolean firstAdd = true;

  /**
   * If both player and recorder are given, only the player is stored. The stack comes from the
   * player's engine or the recorder's owner, and any throwable is reported as fatal.
   */
  public AudioQueue(AudioPlayer player, AudioRecorder recorder, int queueType) {
    try {
      this.queueType = queueType;
      if (player != null) {
        this.player = player;
        this.stack = this.player.engine;
      } else if (recorder != null) {
        this.recorder = recorder;
        this.stack = this.recorder.owner;
      } else if (stack.logLevel >= 5) {
        log(5, "WARNING, invalid AudioQueue ctor call");
      }

      packets = Collections.synchronizedList(new LinkedList());

      instances++;
      id = instances;

      if (stack.logLevel >= 5) log(5, "EVENT, create new audio queue "+SipCore.formatInt(id));
    } catch (Throwable e) {
      SipCore.reportFatal("FATALCATCH: gh45ftttwff");
    }
  }

  /**
   * Levels 0 and 1 go straight to the stack unless logLevel exceeds 5. Higher levels are dropped
   * when above stack.logLevel; otherwise a suffix with type, pending count and estimated packet
   * size is added, and at logLevel 5 or more the message is routed through the player or recorder.
   */
  private void log(int level, String msg) {
    if (stack == null || level > 1 && level > stack.logLevel) return;
    if (level < 2 && stack.logLevel <= 5) {
        stack.logMessage(level, msg, false);
    } else if (stack.logLevel < 5) {
        stack.logMessage(level, msg+" [audioqueue "+queueTypeName(queueType)+" packetcount: "+SipCore.formatInt(pendingPackets())+" packetsize: "+SipCore.formatInt(packetSize())+"]", false);
    } else {
      if (player != null) {
        player.log(level, msg+" [audioqueue "+queueTypeName(queueType)+" packetcount: "+SipCore.formatInt(pendingPackets())+" packetsize: "+SipCore.formatInt(packetSize())+"]");
      } else if (recorder != null) {
        recorder.logAt(level, msg+" [audioqueue "+queueTypeName(queueType)+" packetcount: "+SipCore.formatInt(pendingPackets())+" packetsize: "+SipCore.formatInt(packetSize())+"]");
      } else {
        stack.logMessage(level, msg+" [audioqueue "+queueTypeName(queueType)+" packetcount: "+SipCore.formatInt(pendingPackets())+" packetsize: "+SipCore.formatInt(packetSize())+"]", false);
      }
    }
  }

  /**
   * Names the five queueType codes for logs and thread names; anything outside 0..4 becomes
   * Unknown.
   */
  public static String queueTypeName(int ntype) {
    switch (ntype) {
    case 0:
      return "PlayDecode";
    case 1:
      return "PlayIO";
    case 2:
      return "RecPreprocess";
    case 3:
      return "RecEncode";
    case 4:
      return "RecSend";
    }
    return "Unknown";
  }

  /**
   * Stores the mean processing time in stack.queueStats at this queue's type index, creating the
   * five slots with -1 for queues with no data yet. Example: timeSum 120 over packetCount 40
   * stores 3.
   */
  private void publishStats() {
    try {
      if (stack.logLevel >= 5 && packetCount > 0) {
        if (stack.queueStats == null) {
          stack.queueStats = new int[5];
          for (int g = 0; g < 5; g++) stack.queueStats[g] = -1;
        }
        stack.queueStats[queueType] = (int) (timeSum / packetCount);

        if (stack.logLevel >= 5) log(5, "EVENT, audio queue stats avglength: " + SipCore.formatLong(lengthSum / packetCount) +
                  " avgtime: " + SipCore.formatLong(timeSum / packetCount) + " allpackets: " + SipCore.formatLong(packetCount));
        packetCount = 0;
        lengthSum = 0;
        timeSum = 0;
      }
    }
    catch (Throwable e) {

    }
  }

  /**
   * Statistics are published only on the first call, because stopRequested is set right after;
   * later calls just wake waiters again.
   */
  public final void shutdown() {
    try {
      if (!stopRequested) publishStats();
      stopRequested = true;
      notifyWaiters();
    } catch (Throwable e) {

    }
  }

  /**
   * Only flags the clear, and run empties the list. origin is used only in the log text.
   */
  public final void clearAll(int origin) {
    try {
    if (stack.logLevel>=9) log(9, "EVENT, audio queue clear all a from: "+SipCore.formatInt(origin));
    clearRequested = true;
    lastActivityTime = SipCore.nowMillis();

    synchronized (packets) {
      packets.notifyAll();
    }
    } catch (Throwable e) {

    }
  }

  /**
   * Flag only: after its next take, run discards the taken packet, the new head, and one from the
   * middle if more than three remain.
   */
  public final void dropOne(int origin) {
    if (stack.logLevel>=9) log(9, "EVENT, audio queue dropp a from: "+SipCore.formatInt(origin));
    dropOneRequested = true;
    lastActivityTime = SipCore.nowMillis();
  }

  /**
   * Removes oldest packets until count remain, doing nothing when count is at least the size.
   * Example: 10 queued and count 4 removes 6.
   */
  public final void keepLast(int count) {
    try {
    if (stack.logLevel>=9) log(9, "EVENT, audio queue dropp keep: "+SipCore.formatInt(count));

    lastActivityTime = SipCore.nowMillis();
    synchronized (packets) {
      int bb = packets.size() - count;
      if (bb <= 0) return;

      for (int g = 0; g < bb; g++) {
        packets.remove(0);
      }
    }
    lastActivityTime = SipCore.nowMillis();
    } catch (Throwable e) {

    }
  }

  /**
   * False before any request, and also when the clock difference is negative.
   */
  public final boolean isActive() {
    if (lastActivityTime == 0) return false;

    return (SipCore.nowMillis() - lastActivityTime < 100 && SipCore.nowMillis() - lastActivityTime >= 0);
  }

  /**
   * Predicts the size after run applies a pending drop. Example: 6 queued gives 5, then 4, then 3
   * since 4 exceeds 3. A pending clear gives 0, and an exception gives 1.
   */
  public final int pendingPackets() {
    try {
    if (clearRequested) return 0;

    int value = packets.size();

    if (dropOneRequested && value > 0) {
      --value; if (value > 0) --value;
      if (value > 3) --value;
    }

    return value;

    } catch (Throwable e) {

    }
    return 1;
  }

  public final int pendingBytes() {
    return pendingPackets() * packetSize();
  }

  /**
   * Halves the sum of the processed average length and avgPacketSize, falling back to
   * avgPacketSize and then 64. Example: 160 and 320 give 240.
   */
  private int packetSize() {
    try {
    int result = 0;
    if (packetCount>0) result = (int) ( lengthSum / packetCount + avgPacketSize) / 2;
    if (result <= 0) result = avgPacketSize;
    if (result <= 0) result = 64;
    return result;

    } catch (Throwable e) {

    }
    return avgPacketSize;
  }

  /**
   * If notifying throws, a packet with port 98222 and no data is queued instead; addPacket's
   * notify wakes the consumer, and takePacket turns that packet into null.
   */
  private void notifyWaiters() {
    try {
    if (packets == null) return;

    packets.notifyAll();
    } catch (Throwable e) {
      try {
        AudioData add = new AudioData();
        add.port = 98222;
        addPacket(add);
      } catch (Throwable e2) {

      }
    }
  }

  /**
   * Returns playPacket's answer for type 0 and true for the other types, including unknown ones.
   * Returns false when stopped, when the needed player or recorder is absent, or on an exception.
   * run ignores the value.
   */
  private boolean processPacket(AudioData p) {
    try {
    if (stopRequested) return false;

    processStart = SipCore.nowMillis();
    // phase limits verbose logging to the first packet unless logLevel is 11 or more.
    if (stack.logLevel>=5 && (phase<=0 || stack.logLevel >= 11)) log(5, "EVENT, AudioQueue process "+p.describe());
    if (phase<=0) phase = 1;

    boolean playDataPassedToEchoFilter = true;
    switch (queueType) {
    case 0:
      if (player==null) return false;
      playDataPassedToEchoFilter = player.playPacket(p.data, p.length, p.muted, p.rtp, p.address, p.port, p.ignored);
      break;

    case 1:
      if (player==null) return false;
      player.writeAudio(p.data, p.length, p.port);
      break;

    case 2:
      if (recorder==null) return false;
      recorder.processPcm(p.data, p.length);
      break;

    case 3:
      if (recorder==null) return false;
      recorder.encodeFrame(p.data, p.length);
      break;

    case 4:
      if (recorder==null) return false;
      recorder.sendPacket(p.data, p.length);
      break;

    default:
      log(3, "WARNING, invalid audioqueue type "+SipCore.formatInt(queueType));
    }

    if (stack.logLevel>=5) {
      processTime = (SipCore.nowMillis() - processStart);

      // Calls over 800 ms always warn; shorter ones are logged only for the first packet, or when
      // over 10 ms at logLevel 11.
      if (stack.logLevel>=3 && processTime>800) {
        log(3, "WARNING, AudioQueue process took "+SipCore.formatLong(processTime)+" msec for "+p.describe());
      } else if (stack.logLevel>=5 && (phase<2 || processTime>10 && stack.logLevel>=11)) {
        log(3, "EVENT, AudioQueue process took "+SipCore.formatLong(processTime)+" msec for "+p.describe());
      }
      if (phase<2) phase = 2;

      if (p.length>=10) {
        lengthSum += p.length;
        packetCount++;
        timeSum += processTime;
      }
    }

    return playDataPassedToEchoFilter;
    } catch (Throwable e) {
      stack.logError(3, "AudioQueueProcess", e);
    }
    return false;
  }

  /**
   * Returns true once the packet is appended, and false if there is no list or on an exception.
   */
  public final boolean addPacket(AudioData p) {
    boolean result = false;
    try {
    if (packets==null) return false;
    if (stack.logLevel>=5 && (firstAdd || stack.logLevel >= 11)) log(5, "EVENT, AudioQueue add "+p.describe());
    firstAdd = false;

    // Weights the old average 4:1. Example: 320 then a 160-byte packet gives (1280+160)/5 = 288.
    if (p.length>0) {
      if (!sizeInitialized) {
        avgPacketSize = p.length;
        sizeInitialized = true;
      } else {
        avgPacketSize = ( avgPacketSize * 4 + p.length) / 5;
      }
    }

    synchronized (packets) {
      int cnt = packets.size();
      // Three tiers over maxQueueSize M. Above M/3 pressure rises by 1, above M/2 by 3, and above
      // M packets are dropped. With M = 30, 11 queued adds 1 and 31 triggers a drop. None of this
      // applies while stopping or while the stack shuts down.
      if (cnt*3>stack.maxQueueSize && !stopRequested && !stack.shuttingDown) {
        ++pressure;
        if (cnt*2>stack.maxQueueSize) {
          pressure += 2;
          if (cnt>stack.maxQueueSize) {
            try {
              // overflowCount decays with time since the queue was last empty. Under 10 s it
              // resets to 0; under 30 s it is capped at 3 and decremented; under 60 s it is
              // decremented. It then counts this overflow.
              if (overflowCount>0 && overflowTime!=0 ) {
                if (SipCore.nowMillis() - overflowTime < 10000) overflowCount = 0;  else
                if (SipCore.nowMillis() - overflowTime < 30000) { if (overflowCount>3) overflowCount = 3; --overflowCount; } else
                if (SipCore.nowMillis() - overflowTime < 60000) --overflowCount;
              }
              ++overflowCount;
              pressure = 150;

              // Call or endpoint state below 12 keeps the newest 4. A non-recorder stage, or a
              // recorder without an enabled codec state, drops two thirds, a half or a third
              // depending on overflowCount and how long the queue has been non-empty. Other cases
              // keep 4. Example: 31 queued on a first overflow drops 10.
              int howmuch = 0;
              if (recorder!=null && recorder.currentEp!=null && recorder.currentEp.state<12 || player!=null && player.call!=null && player.call.state<12) howmuch = cnt-4; else
              if (queueType!=2 && queueType!=3 && queueType!=4 || recorder==null || recorder.currentEp==null || recorder.currentEp.codecState==null || !recorder.currentEp.codecState.enabled) {
                if (overflowCount>2 && (overflowTime==0 || SipCore.nowMillis() - overflowTime > 40000)) howmuch = cnt*2/3; else
                if (overflowCount>1 && (overflowTime==0 || SipCore.nowMillis() - overflowTime > 20000)) howmuch = cnt/2; else
                   howmuch = cnt/3;
              } else {
                howmuch = cnt-4;
              }

              if (stack.logLevel>=3) log(3, "WARNING,"+queueTypeName(queueType)+" queue size overflow "+SipCore.formatInt(packets.size())+" ("+SipCore.formatInt(packetSize())+"). dropp "+SipCore.formatInt(howmuch)+" packets");
              // reallyRemoved is the size expected after dropping; anything larger afterwards
              // empties the list.
              int reallyRemoved = packets.size() - howmuch;
              for (int f = 0; f < howmuch; f++) {
                packets.remove(0);
              }

              if (packets.size() > reallyRemoved) {
                if (stack.logLevel>=3) log(3, "WARNING,"+queueTypeName(queueType)+" queue remove failed ("+SipCore.formatInt(packets.size())+"/"+SipCore.formatInt(reallyRemoved)+")");
                packets.clear();
              }
            } catch (Throwable e) {
              // Any failure while trimming empties the whole queue.
              stack.logError(3, "AudioQueueAddDataOverflow", e);
              try {
                packets.clear();
              } catch (Throwable e2) {

              }
            }
          }
        }

        // From 150, adding 3 per call passes 200 on the 17th add, so one oldest packet is dropped
        // about every 17 adds. This happens only while the queue has been non-empty for more than
        // 20 s, or was never empty.
        if (pressure>200 && (overflowTime==0 || SipCore.nowMillis() - overflowTime > 20000)) {
          if (stack.logLevel>=5) log(5, "EVENT,"+queueTypeName(queueType)+" queue size is "+SipCore.formatInt(packets.size())+" ("+SipCore.formatInt(packetSize())+"). dropp one packet on subshigh "+SipCore.formatInt(pressure));
          pressure = 150;

          try {
          packets.remove(0);
          } catch (Throwable e) {

          }
        }
      } else if (pressure>0) {
        // Decay below M/3: an empty list resets pressure to 0, under 4 packets it is capped at 100
        // then halved, and under M/5 it is capped at 160 then decremented. Between M/5 and M/3 it
        // is left unchanged.
        if (cnt<=0) pressure = 0; else
        if (cnt<4) {
          if (pressure>100) pressure = 100;
          pressure = pressure / 2;
        } else if (cnt<stack.maxQueueSize / 5) {
          if (pressure>160) pressure = 160;
          --pressure;
        }
      }

      // Adding and notifying under the same lock lets a waiting takePacket see the packet at once.
      packets.add(p);
      result = true;

      packets.notifyAll();
    }

    // Reported only while stage is below 3, so once per queue unless run resets it.
    if (stage<3 && !stopRequested && !stack.shuttingDown) {
      if (player!=null && player.call!=null && player.call.state>=11 && player.call.state<15) {
        stage = 3;
        stack.reportQueue(this, "audioqueue02 "+queueTypeName(queueType));
      } else if (recorder!=null && recorder.currentEp!=null && recorder.currentEp.state>=11 && recorder.currentEp.state<15) {
        stage = 3;
        stack.reportQueue(this, "audioqueue03 "+queueTypeName(queueType));
      }
    }


    } catch (Throwable e) {
      stack.logError(3, "AudioQueueAddData", e);
    }

    return result;
  }

  /**
   * Returns null when stopped with nothing queued, for the wake-up packet, or on an exception such
   * as an interrupt.
   */
  private AudioData takePacket() {
    try {
    AudioData p = null;

    if (packets==null) return null;
    synchronized (packets) {
      // Waits in 100 ms slices, or 10 ms while the stack shuts down, restamping overflowTime and
      // zeroing pressure on each slice.
      while (packets!=null && packets.isEmpty() && !stopRequested)  {
        overflowTime = SipCore.nowMillis();
        pressure = 0;
        if (stack.shuttingDown) packets.wait(10); else packets.wait(100);
      }

      if (packets!=null && !packets.isEmpty()) {
      p = (AudioData) packets.remove(0);
      // a sentinel packet only wakes the consumer
      if (p!=null && p.port==98222 && p.data==null) p = null;
      }
    }
    return p;
    } catch (Throwable e) {
      if (!stack.shuttingDown) stack.logError(3, "AudioQueueGetData", e);
    }
    return null;
  }

  @Override
  public final void run() {
    try {
    stack.markThreadStart("AudioQueue_" + queueTypeName(queueType));
    if (stack.logLevel>=5) log(5, "EVENT, start audio queue");
    AudioData p = null;
    stage = 0;
    running = true;

    while (!stopRequested) {
      // pos records the last step reached, for the error log in the catch.
      int pos = 2;
      try {
        pos = 3;
        pos = 17;
        // A clear on a non-empty list empties it. On an empty list it becomes a drop request, so
        // the next packet to arrive is discarded too.
        if (clearRequested) {
          clearRequested = false;
          if (stack.logLevel>=9) log(9, "EVENT, audio queue clear all b");

          pos = 101;
          if (!packets.isEmpty()) {
            pos = 102;
            synchronized (packets) {
              packets.clear();
            }
          } else
          {
            dropOneRequested = true;
          }

          lastActivityTime = SipCore.nowMillis();
          if (stopRequested) break;
        }

        p = takePacket();

        pos = 18;
        // Also catches a clearAll that arrived during the wait. clearRequested stays set, so the
        // next pass empties the list.
        if (dropOneRequested || clearRequested) {
          lastActivityTime = SipCore.nowMillis();
          int counter = 1;
          p = null;

          // Drops the head and, when more than three remain, the middle packet; counter counts the
          // taken one too. Example: 6 queued, taking one and dropping two leaves 3, with counter
          // 3.
          if (!packets.isEmpty()) {
            pos = 102;
            synchronized (packets) {
              if (packets.size() > 0) {
                packets.remove(0);
                ++counter;
                if (packets.size() > 3) {
                  packets.remove(packets.size()/2);
                  ++counter;
                }
              }
            }
          }
          dropOneRequested = false;
          lastActivityTime = SipCore.nowMillis();
          if (stack.logLevel>=9) log(9, "EVENT, audio queue dropp b "+SipCore.formatInt(counter));
        }

        // Null means nothing to process: stopped, a wake-up packet, or a dropped packet.
        if (p == null) continue;
        if (stopRequested) break;

        if (stage<4) {
          if (player!=null && player.call!=null && player.call.state>=11 && player.call.state<15) {
            stage = 4;
            pos = 104;
            stack.markThreadEvent("audioqueue2 "+queueTypeName(queueType));
          } else if (recorder!=null && recorder.currentEp!=null && recorder.currentEp.state>=11 && recorder.currentEp.state<15) {
            stage = 4;
            pos = 104;
            stack.markThreadEvent("audioqueue3 "+queueTypeName(queueType));
          }
        }

        pos = 19;
        processPacket(p);
      } catch (Throwable e) {
        // Pauses 20 ms unless stopping before the next pass.
        stack.logError(3, "AudioQueuethread "+SipCore.formatInt(pos), e);
        if (!stopRequested) SipCore.sleepMillis(20);
      }
    }

    if (!stack.shuttingDown && stack.logLevel>=5) log(5, "EVENT, stop audio queue "+SipCore.formatInt(id));
    shutdown();

    } catch (Throwable e) {
      SipCore.reportFatal("FATALCATCH: gh45fff");
    }

    // Cleared on every exit, including after the fatal catch.
    running = false;
  }
}
