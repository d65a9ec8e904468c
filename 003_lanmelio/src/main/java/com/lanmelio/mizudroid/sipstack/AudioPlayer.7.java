/*
 * Runs a playback thread that, depending on playMode, streams a stereo clip built from the
 * engine's two channel arrays, a mono clip from the engine's sound array, or call audio with
 * packet loss concealment. In the clip modes it polls getPlaybackHeadPosition for a byte count,
 * copies that many bytes from the engine into mixBuffer and passes them to sendToAudioPlayer,
 * advancing readPos. In call mode it polls getBufferedSamples and, when the queue is nearly
 * drained, refills jitterBackup through generatePlc and plays it; otherwise it sleeps for a delay
 * derived from recent loss, drop and backlog. The loop ends when paused is set or the engine shuts
 * down, and the thread then clears whichever engine player slot points at it. decodeSpeex and
 * extendSequence work only on their own arguments and fields, independent of the loop.
 */
package com.lanmelio.mizudroid.sipstack;

import android.media.AudioFormat;
import android.media.AudioTrack;
import com.lanmelio.mizudroid.codec.AudioBuffer;

// Playback thread: plays call audio with packet loss concealment, or clips preloaded in the engine.
public final class AudioPlayer extends Thread {

    boolean playing = false;
    AudioTrack audioTrack = null;

    AudioFormat audioFormat = null;
    CallSession endpoint = null;

    static int sharedState = 0;

    boolean running = false;
    AudioHelper audioHelper = null;

    /**
     * decodeSpeex compares its decoder argument against these three references by identity to
     * choose which length table adjusts the frame count.
     */
    org.b.a.y narrowDecoder = null;
    org.b.a.y codec16k = null;
    org.b.a.y wbDecoder = null;

    /**
     * When set, generatePlc asks it for concealment audio before falling back to fading
     * jitterBackup.
     */
    AudioBuffer base_plcopu = null;
    AudioBuffer opusCodec = null;

    gsmnative gsmCodec = null;

    /**
     * run checks this flag before and after every sleep, so setting it from another thread ends
     * the loop within one sleep period.
     */
    boolean paused = false; //audioplayer shall stop
    boolean enabled = true;
    boolean active = false;
    boolean finished = false;
    /**
     * While true, call mode plays nothing and polls every 600 ms, and the concealment condition
     * also refuses to fire.
     */
    boolean bufferSizeUnreliable = false;
    int bufferSize = 1280;

    int frameCounter = 0;
    boolean silent = false;
    byte[] rawData = null;
    /**
     * Picks the concealment limits in run: below 2 gives tight limits, above 4 gives loose ones,
     * and 2 to 4 keeps the defaults.
     */
    int baseJitter = 3;
    /**
     * Holds the last packet bytes; concealment overwrites it in place and plays it, and run
     * conceals only when it is non-null.
     */
    byte[] jitterBackup = null;
    byte[] plcOpusBuffer = null;
    /**
     * Byte length of one concealment packet; run conceals only while it is positive and zeroes it
     * after too many concealments in a row.
     */
    int sampleSize = 0;
    int idleCount = 0;
    /**
     * Scales the count of consecutive concealments allowed, for example 3 frames gives a limit of
     * 6 with default jitter.
     */
    int bufferFrames = 3;
    int maxPacketSize = 1300;
    /**
     * Multiplier applied to sampleSize in the thresholds that decide between concealing, logging a
     * gap and the wake-up delay.
     */
    int PPJITTER = 2;
    long lastPacketTime = 0;

    boolean freshStart = true;
    /**
     * Time of the last loss; for 300 ms afterwards concealment is suppressed and the poll delay is
     * stretched.
     */
    long lastLossTime = 0;
    /**
     * Time of the last drop; the equivalent window is 1500 ms.
     */
    long lastDropTime = 0;
    int plcCount = 0;

    /**
     * Caps one clip write (larger head positions are cut to a third of it) and sizes mixBuffer.
     */
    int bufferSize2 = 32000;
    int gainLevel = -8;
    SipEngine engine = null;

    /**
     * Progress marker reported in the failure log of run so the failing step can be located.
     */
    int bufferState = -3;
    boolean flushRequested = false;
    long lastFlushTime = 0;
    int plcTotal = 0;
    int packetCount = 0;
    long lastStatsTime = 0;
    /**
     * Divisor that turns excess buffered bytes into extra milliseconds of sleep in call mode.
     */
    int sampleSize2 = 320;
    boolean threadRunning = false;
    boolean forcePlay = false;

    /**
     * Any value other than 1 or 2 takes the call branch of the loop.
     */
    public int playMode = 0; //0 call audio, 1 stereo clip from the engine's two channel buffers, 2 clip from the engine's sound buffer

    /**
     * Byte offset into the engine clip arrays; it restarts at 0 when a looping sound wraps.
     */
    int readPos = 0;
    /**
     * End offset for the stereo clip, the shorter of the two channel lengths so both channels stay
     * in bounds.
     */
    int playDelay = 0;
    /**
     * Allocated only for clip modes, with 1000 bytes of slack above bufferSize2 so the four-byte
     * interleave can run past the requested length.
     */
    byte[] mixBuffer = null;
    long lastPlcTime = 0;

    @Override
    public final void run() {

        // Updated before each step so the catch below can log where run failed.
        int stage = 0;

      try{
        try {
            stage = 1;
            engine.registerThread("AudioPlayer");
            AudioInit.init();
            log(5, "EVENT, start audio playback run " + SipEngine.toStr(engine.volumeOut));
            if (engine.volumeOut <= 0.0F)
                log(3, "WARNING, volumeout is " + SipEngine.toStr(engine.volumeOut));


            // 0 means the thread started at high priority; 1 means it was lowered to wait for call
            // audio; 2 means it was raised again on the first concealment, after which clip ends
            // no longer lower it.
            int waitForResource = 0;
            if(!engine.audioStarted && playMode<=0) {
                waitForResource = 1;
                engine.setLowPriority("play1");
            }
            else
                engine.setHighPriority("player000");

            stage = 2;
            readPos = 0;
            playDelay = engine.clipLeftLength;
            if (engine.clipRightLength < playDelay)
                playDelay = engine.clipRightLength;

            stage = 3;

            int playheadleft;

            int BASE_PIECE = 320;


            // Both clip modes share mixBuffer; call mode plays from jitterBackup and never needs
            // it.
            if (playMode > 0 && mixBuffer == null) {
                stage = 5;

                    mixBuffer = new byte[1000+bufferSize2];


            }

            // av1 and staycount detect a buffered count that stops changing; the limits below gate
            // concealment and are widened or narrowed by baseJitter.
            int av1 = -11;
            int staycount = 0;
            int staymaks = 15;
            int normalmin = 0;
            // With bufferFrames 3 the defaults are 6 concealments; baseJitter below 2 cuts this to
            // 3 and above 4 raises it to 9.
            int missingmaks = 2 * bufferFrames;
            int missingreset = 2 * bufferFrames;

            if (baseJitter < 2) {
                staymaks = 4;
                normalmin = 6;
                missingmaks = bufferFrames;
                missingreset = bufferFrames;
        } else if (baseJitter > 4) {
                staymaks = 80;
                normalmin = 0;
                missingmaks = 3 * bufferFrames;
                missingreset = 3 * bufferFrames;
            }

            stage = 6;
            // Exits on paused or engine shutdown; until playback is enabled and the engine reports
            // audio ready, it idles at 300 ms and 100 ms.
            while (!paused) {

                if (engine.shuttingDown) {
                    break;
                }

                stage = 7;
                if (!playing) {
                    Thread.sleep(300);
                    continue;
                }

                if(!engine.audioReady) {
                    Thread.sleep(100);
                    continue;
                }


                stage = 8;

                if (playMode == 1) {

                    stage = 9;
                    // The 100 ms pause before each stereo write throttles the loop; the clip is
                    // fed in chunks sized by the head position.
                    if (!paused)
                        Thread.sleep(100);
                    else break;

                    if (!paused)
                    {
                        // Within 12 bytes of playDelay the clip counts as finished: the thread
                        // lowers its priority unless waiting for call audio and idles at
                        // one-second steps until paused.
                        if (readPos >= playDelay - 12) {
                            if (waitForResource != 1)
                                engine.setLowPriority("play2");
                            Thread.sleep(1000);


                            continue;
                        }

                        playheadleft = getPlaybackHeadPosition();

                        if (paused)
                            break;
                        // Below one 320-byte piece the thread sleeps the minimum and polls again
                        // instead of writing a tiny chunk.
                        if ((playheadleft < BASE_PIECE) && !paused) {
                            Thread.sleep(0, 1);
                            continue;
                        }
                        // Oversized counts are cut to a third of bufferSize2, for example 40000
                        // becomes 10666; the count is then made even so 16-bit samples stay
                        // aligned.
                        if (playheadleft > bufferSize2)
                            playheadleft = bufferSize2/3;
                        if(playheadleft%2 != 0) playheadleft--;

                        stage = 10;

                        // Near the end the chunk shrinks to what remains, for example playDelay
                        // 10000 and readPos 9000 give 1000 bytes.
                        if ((readPos + playheadleft >= playDelay) && !paused) {
                            stage = 400;

                            playheadleft = playDelay - readPos;
                            if(playheadleft%2 != 0) playheadleft--;
                        }

                        if (!paused)
                        {

                            // A chunk under 64 bytes, or one reaching the last 12 bytes, is
                            // treated as the end of the clip.
                            if (playheadleft < 64 || (readPos + playheadleft >= playDelay - 12) || paused) {
                                stage = 401;
                                if (waitForResource != 1)
                                    engine.setLowPriority("play3");
                                Thread.sleep(1000);

                                continue;
                            }

                            stage = 402;

                            // interleave the left and right channel samples
                            int i = 0;
                            // Each pass writes one left and one right 16-bit sample and consumes 2
                            // bytes from each channel, so 640 output bytes advance readPos by 320.
                            while (i < playheadleft) {

                                mixBuffer[i] = engine.clipLeft[readPos];
                                mixBuffer[i + 1] = engine.clipLeft[readPos + 1];

                                mixBuffer[i + 2] = engine.clipRight[readPos];
                                mixBuffer[i + 3] = engine.clipRight[readPos + 1];

                                i += 4;

                                readPos += 2;
                            }

                            stage = 11;

                            sendToAudioPlayer(mixBuffer, playheadleft, 2);

                            stage = 12;
                        }
                        else break;
                    }
                    else break;


                } else if (playMode == 2) {


                    stage = 20;


                    if (!paused)
                        Thread.sleep(1);
                    else break;

                    if(!paused)
                    {

                        stage = 21;
                        // At the end of the sound a non-active player idles, while an active one
                        // waits in waitUntilStopped and restarts from offset 0 so the sound loops.
                        if (readPos >= engine.soundLength - 6) {
                            if (!active) {
                                if (waitForResource != 1)
                                    engine.setLowPriority("play4");
                                if (!paused)
                                    Thread.sleep(1000);
                                else break;
                                continue;
                            } else {
                                waitUntilStopped();
                                readPos = 0;
                            }
                        }


                        if (!paused)
                        {

                            playheadleft = getPlaybackHeadPosition();


                            if (paused)
                                break;

                            if ((playheadleft < BASE_PIECE) && !paused) {
                                Thread.sleep(0, 1);
                                continue;
                            }
                            if (playheadleft > bufferSize2)
                                playheadleft = bufferSize2/3;
                            if(playheadleft%2 != 0) playheadleft--;

                            stage = 22;
                            if (!paused)
                            {

                                // The last chunk stops 10 bytes short: with soundLength 8000,
                                // readPos 7000 and 1200 requested, it becomes 990 and then 988 to
                                // stay even.
                                if ((readPos + playheadleft >= engine.soundLength - 10) && !paused) {
                                    stage = 200;

                                    playheadleft = engine.soundLength - readPos;
                                    playheadleft -= 10;
                                    if(playheadleft%2 != 0) playheadleft--;
                                }

                                // After trimming, a chunk under 64 bytes or one reaching the last
                                // 6 bytes ends this pass: an active sound rewinds and waits, an
                                // inactive one idles.
                                if (playheadleft < 64 || (readPos + playheadleft >= engine.soundLength - 6) || paused) {
                                    if (active) {
                                        readPos = 0;
                                        if (!paused)
                                            waitUntilStopped();
                                        continue;
                                    } else {
                                        stage = 201;
                                        if (waitForResource != 1)
                                            engine.setLowPriority("play5");
                                        if (!paused)
                                        {
                                            Thread.sleep(1000);

                                            continue;
                                        }
                                        else break;
                                    }
                                }

                                if (playheadleft < 12) {
                                    readPos = 0;
                                    if (!paused)
                                        Thread.sleep(2000);
                                    else break;

                                    continue;
                                }


                                stage = 202;

                                // Copies straight from the mono sound array; the caller must keep
                                // soundLength within soundData.
                                System.arraycopy(engine.soundData, readPos, mixBuffer, 0, playheadleft);

                                stage = 23;

                                readPos += playheadleft;

                                stage = 24;

                                sendToAudioPlayer(mixBuffer, playheadleft, 3);

                                // The sleep covers the chunk minus one piece at 16 bytes per
                                // millisecond, for example 3520 bytes gives 200 ms, so the next
                                // poll comes before the device drains.
                                playheadleft -= BASE_PIECE;

                                if (!paused)
                                    SipEngine.sleepMs((long) (playheadleft / 16));
                                else break;

                                stage = 25;

                            }
                            else break;

                        }
                        else break;

                    }
                    else break;
                } else {
                  stage = 26;
                  if (paused){
                    break;
                  } else if (!engine.audioStarted) {
                    stage = 27;
                    if(!paused)
                        Thread.sleep(1000);
                    else break;
                    continue;
                  }
                  else {
                    stage = 28;
                    //normal call

                    if (freshStart || (endpoint != null && (endpoint.state == 4 || endpoint.state == 2))) {
                    stage = 29;
                    if(!paused)
                        Thread.sleep(300);
                    else break;

                } else {
                    stage = 30;

                        if (paused)
                            break;

                        if (bufferSizeUnreliable) {
                        stage = 31;
                            if (waitForResource != 1) {
                            engine.setLowPriority("player21");
                            waitForResource = 1;
                        }
                            Thread.sleep(600);
                        continue;
                    } else if (engine.activeCallCount <= 1 && engine.noSoundUntil != 0 && SipEngine.now() < engine.noSoundUntil) {
                            if (waitForResource != 1) {
                                engine.setLowPriority("player22");
                            waitForResource = 1;
                        }
                            Thread.sleep(600);
                        continue;
                    }


                    stage = 32;
                    // Number of bytes currently queued for playback; every decision below is based
                    // on it.
                    playheadleft = getBufferedSamples();
                    stage = 33;
                    stage = 34;

                    if (paused)
                        break;

                    if (engine.shuttingDown)
                        break;

                    long t = 0;

                        // A loss within 300 ms sets the delay to the remainder, for example a loss
                        // 100 ms ago gives 200 ms.
                        if (lastLossTime != 0 && SipEngine.now() - lastLossTime < 300) {
                            long u = 300 - (SipEngine.now() - lastLossTime);
                            if ((u > 0) && (u < 2000))
                            t = u;
                    }

                        // A drop within 1500 ms may raise it further, for example a drop 500 ms
                        // ago gives 1000 ms, if that exceeds the current delay.
                        if (lastDropTime != 0 && SipEngine.now() - lastDropTime < 1500) {
                            long u = 1500 - (SipEngine.now() - lastDropTime);
                            if ((u > t) && (u < 2000))
                            t = u;
                    }

                    if (playheadleft > sampleSize*PPJITTER) {
                        // Backlog beyond twenty jitter windows adds sleep: with sampleSize 320 and
                        // PPJITTER 2, 16000 queued bytes give (16000 - 12800) / 320 = 10 ms;
                        // smaller backlogs go negative and are ignored.
                        long u = (playheadleft - sampleSize*PPJITTER * 20) / sampleSize2;
                        if ((u > t) && (u < 2000))
                            t = u;
                    }

                    // The sleep is 10 ms under the computed delay, with a floor of 9 ms, so t of 0
                    // sleeps 9 ms.
                    long t2 = t - 10;
                    if (t2 < 5) t2 = 9;


                    // Counts polls that return the same queued count; it resets after 20 and drops
                    // by 5 when the count moves, and concealment is blocked once it reaches
                    // staymaks.
                    if (playheadleft == av1) {
                        staycount++;
                        if (staycount > 20) {
                            staycount = 0;
                        }
                    } else {
                        if (staycount > 5)
                            staycount -= 5;
                        av1 = playheadleft;
                    }


                    if ((playheadleft <= 0) && (engine.logLevel >= 6) && !engine.shuttingDown) {
                        log(6, "EVENT,no packet queued for audio device " + SipEngine.toStr(playheadleft));
                    }


                        // Conceals only when the queue is nearly empty (with 320-byte packets and
                        // PPJITTER 2 that means at most 320 bytes), no loss or drop is recent, the
                        // receiver was not reset within 2 s, and the run of concealments is under
                        // missingmaks.
                        if (playheadleft > 0 && sampleSize > 0 && idleCount < missingmaks && staycount < staymaks && !bufferSizeUnreliable && (normalCount > normalmin || idleCount > 0)
                            && (lastLossTime == 0 || SipEngine.now() - lastLossTime > 300)
                            && (lastDropTime == 0 || SipEngine.now() - lastDropTime > 1500)
                                && (playheadleft <= sampleSize || playheadleft < sampleSize / 2 * PPJITTER || playheadleft < sampleSize2 / 2 * PPJITTER)
                                && jitterBackup != null && playheadleft < 4000 && (endpoint == null || endpoint.rtpReceiver == null || endpoint.rtpReceiver.lastResetTime == 0 || SipEngine.now() - endpoint.rtpReceiver.lastResetTime > 2000)
                                ) {
                            //missing packet

                            stage = 35;

                            // On the first concealment after waiting, the thread priority is set
                            // from device speed: above 5500 maximum, below 2000 high, otherwise
                            // normal.
                            if (waitForResource == 1) {
                                stage = 36;
                                waitForResource = 2;


                                if (engine.getDeviceSpeed(true) > 5500) {
                                    engine.setMaxPriority("player0102");
                                } else {
                                    engine.getDeviceSpeed(true);
                                    if (engine.getDeviceSpeed(true) < 2000)
                                        engine.setHighPriority("player0");
                                    else {
                                        engine.log(5, "EVENT,set priority to norm from player0101", false);
                                        // Failures while setting priority are swallowed so
                                        // playback continues at whatever priority the thread has.
                                        try {Thread.currentThread().setPriority(Thread.NORM_PRIORITY);if(engine.logLevel>=5)if(Thread.currentThread().getPriority()!=Thread.NORM_PRIORITY){engine.log(5,"EVENT,warn thread priority was not set to norm "+SipEngine.toStr(Thread.currentThread().getPriority()),false);}} catch (Throwable e) {}
                                        try { android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);} catch(Throwable e){}
                                    }
                                }
                            }


                            stage = 37;

                            if(engine.plcLogLevel>4)
                                log(4, "EVENT,plc "+SipEngine.toStr(idleCount)+" at avail " + SipEngine.toStr(playheadleft) + " (" + SipEngine.toStr(sampleSize) + " " + SipEngine.toStr(PPJITTER) + ") normal: " + SipEngine.toStr(normalCount));

                            stage = 38;
                            lastPlcTime = SipEngine.now();
                            // Refills jitterBackup with sampleSize bytes, which must not exceed
                            // its length.
                            generatePlc(sampleSize);
                            plcTotal++;
                            plcCount++;

                            ///play generated loss packet
                            sendToAudioPlayer(jitterBackup, sampleSize,4);

                            // A concealment resets normalCount, so with normalmin 0 the next one
                            // needs idleCount above 0 or new normal packets counted elsewhere.
                            normalCount = 0;
                            lastPlcTime = SipEngine.now();


                            stage = 39;
                            idleCount++;
                            // After missingreset concealments in a row, for example 6, sampleSize
                            // becomes 0, which blocks concealment until it is set again.
                            if (idleCount >= missingreset)
                                sampleSize = 0;

                            stage = 40;

                        } else {

                            // When the queue is short but concealment was refused, a gap is logged
                            // at most once every 2.5 s, outside shorter loss and drop windows.
                            if ((engine.plcLogLevel>4) && (playheadleft > 0) && (sampleSize > 0) && (lastMissingLogTime == 0 || SipEngine.now() - lastMissingLogTime > 2500)
                                    && (lastLossTime == 0 || SipEngine.now() - lastLossTime > 200)
                                    && (lastDropTime == 0 || SipEngine.now() - lastDropTime > 600)
                                    && playheadleft < sampleSize * PPJITTER
                                    && playheadleft < 4000
                                    )
                            {
                                stage = 41;

                                lastMissingLogTime = SipEngine.now();
                                log(5, "EVENT,missing rtp receive at avail " + SipEngine.toStr(playheadleft));

                                if(!paused)
                                    Thread.sleep(t2);
                                else break;

                                continue;

                            }

                            if (!paused) {
                                stage = 42;
                                Thread.sleep(t2);
                            } else break;

                        }

                    }
                  }
                }

            }

        } catch (Throwable e) {
            if(!engine.shuttingDown)
                engine.log(3, "audioplayer.run (" + SipEngine.toStr(stage) + ") ", e);
        }


        // In audio modes 2 and above 3, the thread clears every engine slot that points at itself
        // and marks itself finished so it can be replaced.
        if((engine.audioMode==2 || engine.audioMode>3) && (this == engine.primaryPlayer)) {
            engine.primaryPlayer = null;
            finished=true;
        }

        if((engine.audioMode==2 || engine.audioMode>3) && (this == engine.secondaryPlayer)) {
            engine.secondaryPlayer = null;
            finished=true;
        }

        if((engine.audioMode==2 || engine.audioMode>3) && (this == engine.tertiaryPlayer)) {
            engine.tertiaryPlayer = null;
            finished=true;
        }

        if((engine.audioMode==2 || engine.audioMode>3) && (this == engine.quaternaryPlayer)) {
            engine.quaternaryPlayer = null;
            finished=true;
        }

        if(forcePlay)
            finished=true;

        // The line is closed only when the loop ended through pause; paused is then set so the
        // flag reads stopped either way.
        if(paused)
            closeLine(true);
        paused = true;
        threadRunning = false;

        return;

    } catch (Throwable ex) {
     return;
    }

   }



    /**
     * Must exceed normalmin, or idleCount be above zero, before run may conceal; each concealment
     * sets it back to 0.
     */
    int normalCount = 0;

    /**
     * Rate-limits the missing-packet log in run to one entry every 2.5 s.
     */
    private long lastMissingLogTime = 0;

    /**
     * Produces one concealment packet of sampleSize bytes in jitterBackup: Opus concealment when
     * available, otherwise the previous packet faded.
     */
    private void generatePlc(int sampleSize)
    {
        try
        {

            if(base_plcopu!=null)
            {

                // Allocated lazily with 320 bytes beyond maxPacketSize, 1620 bytes by default.
                if(plcOpusBuffer==null)
                    plcOpusBuffer = new byte[maxPacketSize+320];

                // Opus concealment writes into plcOpusBuffer. Only when exactly sampleSize bytes
                // come out are they copied into jitterBackup and the method returns, otherwise it
                // falls through to fading jitterBackup.
                int bytesDecoded = base_plcopu.decode(null, 0, plcOpusBuffer, sampleSize,0);

                if(bytesDecoded!=sampleSize)
                {
                    // A length mismatch is logged only at log level 7 and above.
                    if(engine.logLevel >=7 )
                        log(7, "WARNING, opus generated incorect plc packet "+SipEngine.toStr(bytesDecoded)+" "+engine.describeLength(sampleSize));
                }
                else {
                    System.arraycopy(plcOpusBuffer, 0, jitterBackup, 0, sampleSize);
                    return;
                }

            }

            // fade the repeated packet
            for(int i=0;i<sampleSize/2;i++) {
                int v = PcmUtils.readShort(jitterBackup, 2 * i);
                v = Math.round((float) v * 0.6f);
                // Results are kept strictly inside the short range before being written back.
                if (v <= Short.MIN_VALUE) {
                    v = Short.MIN_VALUE + 1;
                } else if (v >= Short.MAX_VALUE) {
                    v = Short.MAX_VALUE - 1;
                }

                PcmUtils.writeShort((short) v, jitterBackup, 2 * i);
            }
        }
        catch(Throwable t)
        {
            engine.log(3, "audioplayer.setplcvolume", t);
        }
    }


    /**
     * Passes len bytes of source to the decoder, calls a(false) one time fewer than the frame
     * count, and returns what a(target) returns; any failure logs the stage and returns 0.
     */
    private int decodeSpeex(org.b.a.y d, byte[] source, int len, byte[] target)
    {       


        int stage = 0;
        try {
            stage = 1;     
            d.a(source,len);
            stage = 2;

            // The frame count starts from the packet time in 20 ms units, for example 60 ms gives
            // 3, and is kept between 1 and 8.
            int sh = 1;
            if(endpoint != null && endpoint.codecSettings.packetTime>0)
                sh = endpoint.codecSettings.packetTime / 20;
            if(sh<=0)
                sh=1;
            if(sh>8)
                sh=8;

            // Only the first matching test changes the count: with the narrow decoder, count 1 and
            // len 95 fail the first test and become 5 through the second.
            if(d == narrowDecoder) {
                if(sh<6 && len>110)
                    sh=6;
                else if (sh < 5 && len > 90)
                    sh = 5;
                else if(sh<4 && len >70)
                    sh=4;
                else if(sh<3 && len >50)
                    sh=3;
                else if(sh<2 && len >30)
                    sh=2;
                else if(sh>1 && len <10)
                    sh=1;
                else if(sh>2 && len <30)
                    sh=2;
                else if(sh>3 && len <50)
                    sh=3;
                else if(sh>4 && len <70)
                    sh=4;
                else if(sh>5 && len <90)
                    sh=5;
                else if(sh>6 && len <110)
                    sh=6;             
            }
            else if(d == codec16k) {
            	if(sh<6 && len>289)
                    sh=6;
                else if (sh < 5 && len > 237)
                    sh = 5;
                else if(sh<4 && len >185)
                    sh=4;
                else if(sh<3 && len >133)
                    sh=3;
                else if(sh<2 && len >74)
                    sh=2;
                else if(sh>1 && len <26)
                    sh=1;
                else if(sh>2 && len <74)
                    sh=2;
                else if(sh>3 && len <133)
                    sh=3;
                else if(sh>4 && len <185)
                    sh=4;
                else if(sh>5 && len <237)
                    sh=5;
                else if(sh>6 && len <289)
                    sh=6;
            }
            else if(d == wbDecoder) {
                if(sh<6 && len>407)
                    sh=4;
                else if (sh < 5 && len > 333)
                    sh = 4;
                else if(sh<4 && len >259)
                    sh=4;
                else if(sh<3 && len >185)
                    sh=3;
                else if(sh<2 && len >111)
                    sh=2;
                else if(sh>1 && len <37)
                    sh=1;
                else if(sh>2 && len <111)
                    sh=2;
                else if(sh>3 && len <185)
                    sh=3;
                else if(sh>4 && len <259)
                    sh=4;
                else if(sh>5 && len <333)
                    sh=5;
                else if(sh>6 && len <407)
                    sh=6;
            }

            stage = 3;
            // With a count of 3 the loop runs twice before the final call.
            for (int i = 1; i < sh; i++) {
                d.a(false);
            }

            stage = 4;
            return d.a(target);

        } catch (Throwable ex) {
            engine.log(3, "audioplayer.SpeexDecode (" + SipEngine.toStr(stage) +")", ex);
            return 0;
        }
    }


    long lastSeq = 0;
    long lastNoAvailTime = 0;

    // extends the 16-bit rtp sequence number with a wrap counter
    private long extendSequence(long seq)
    {
        // A jump from above 60000 to below 10000 counts as one wrap.
        if(lastSeq >  60000 && seq >= 0 && seq < 10000)
        {
            log(5, "EVENT, rtp in seq wrap x "+SipEngine.toStr(lastSeq)+" "+SipEngine.toStr(seq)+" "+SipEngine.toStr(lastNoAvailTime));
            lastNoAvailTime++;
        }
        lastSeq = seq;

        // Combines the wrap count with the sequence, for example lastSeq 65530 then seq 5 gives
        // 65536 + 5 = 65541.
        return 65536*lastNoAvailTime+seq;
    }
}
