/*
 * Runs one audio capture pass per runRecording call: it decides whether to idle, wait, read real
 * data from an AudioRecord or build a zero-filled frame, then hands each complete frame to
 * onFrameReady and preprocessExtern. State is shared through public fields, through SipEngine and
 * through the current SipEndpoint, whose playback fields are switched to streaming state 3 under
 * playLock and whose echo canceller is dropped under aecLock when streaming starts. Partial reads
 * collect in buffer via bufOffset until bufferSize bytes are present. Consecutive failed passes
 * raise failCount, which sets backoff sleeps and, past fixed thresholds, calls reopen with
 * sampleRate set to 8000.
 */
package com.lanmelio.mizudroid.sipstack;

import android.media.AudioRecord;

// Audio capture thread: reads microphone frames, or paces silent frames when the device
// is not usable, starts voice playback streaming and reopens the device after read failures.
public final class AudioRecorder extends Thread {
   /**
    * Required for any device read; when it is false and bufferDelay is below 1, each pass returns
    * early without producing a frame.
    */
   public boolean forceSend = false;
   public AudioRecord audioRecord = null;
   public SipEndpoint endpoint = null;
   /**
    * Volatile so a stop set from another thread is seen; it is checked at entry, after the read
    * and after onFrameReady, and each of those checks returns false.
    */
   public volatile boolean stopRequested = false;
   public gsmnative gsmCodec = null;
   public GsmCodec audioBuffer = null;
   public int sequence = 0;
   /**
    * A value above 9000 enables the narrowband fallback, which sets it to 8000 before reopen; the
    * zero-read reopen also sets it to 8000.
    */
   public float sampleRate = 8000.0F;
   /**
    * Set to -24 for the narrowband fallback and to -25 for the zero-read reopen, just before
    * reopen is called.
    */
   public int reopenReason = 1;
   /**
    * When true, the opened case still takes the wait-for-open branch, so no frame is produced.
    */
   public boolean suppressed = false;
   public SipEngine engine = null;
   /**
    * Frame period in milliseconds; it sets how many frames the RTP-count gate allows per elapsed
    * time and how long silent frames sleep.
    */
   public int frameIntervalMs = 20;
   /**
    * Time the RTP-count gate last let a frame through; with bufferDelay 1 a frame also passes once
    * recordTimeoutMs has elapsed since it.
    */
   public long lastReadTime = 0L;
   /**
    * Counts passes that read the device or built a silent frame; the first five reads are logged
    * in detail and slow-read warnings start after the first.
    */
   public int readCount = 0;
   public long packetCount2 = 0L;
   public long firstSendTime = 0L;
   public long checkWindowCount = 0L;
   public long bytesSent = 0L;
   /**
    * When non-zero, every pass within 4000 ms after this time returns before reading.
    */
   public long lastCheckTime2 = 0L;
   /**
    * Latch that limits the zero-read reopen to a single run: it is set true when that reopen runs
    * and nothing here clears it.
    */
   public boolean hasOwner = false;
   public int dtmfRetries = 0;
   /**
    * Set true when the pending openRecorder call fails and false when it succeeds.
    */
   public boolean dtxEnabled = false;
   /**
    * Open-request state: 1 asks runRecording to call openRecorder, 2 marks the call in progress, 3
    * records success and 4 records failure.
    */
   public int jitterDepth = 0;
   /**
    * Arguments for the pending openRecorder call, passed together with needsReset, pendingIntA,
    * pendingBool, minLevel and errorCode when jitterDepth is 1.
    */
   public SipEndpoint pendingEndpoint = null;
   public boolean needsReset = false;
   public int pendingIntA = 0;
   public boolean pendingBool = false;
   public int minLevel = 999;
   public int errorCode = 999;
   /**
    * While non-zero and less than 60 seconds in the past, passes pause 1 ms and return; a time in
    * the future does not hold, as the difference is then negative.
    */
   public long lastErrorTime = 0L;
   /**
    * With forceSend and a value up to 2, the device is read whenever hasAudioMedia is true; above
    * 2, or 1 and 2 without forceSend, zero-filled frames are paced by the RTP-count gate; 0 or
    * below without forceSend yields no frame.
    */
   public int bufferDelay = 0;
   /**
    * Time of the last complete frame; the narrowband fallback waits until 3000 ms have passed
    * since it.
    */
   public long lastGoodReadTime = 0L;
   /**
    * Consecutive passes without usable data; reset to 0 by a complete frame or the narrowband
    * reopen. Above 3 it adds a minimal sleep, above 64 an extra 1 ms, and above 128 a yield and
    * another 1 ms.
    */
   public int failCount = 0;
   /**
    * Counts zero reads while failCount is 4 or less; only the first three and every twentieth are
    * logged.
    */
   public int skipCount = 0;
   /**
    * Used here only as a latch: while below 3 and the call state is 12 to 14, the engine is sent a
    * rec2 event and this becomes 3.
    */
   public int overflowCount = 0;
   /**
    * Bytes of a partial frame already in buffer; the next read fills from here and asks for
    * bufferSize minus this value.
    */
   public int bufOffset = 0;
   /**
    * Progress marker set at each step; unlike the local step, it stays set after the pass returns.
    */
   public int stage = 0;
   /**
    * Bytes per complete frame; a frame is delivered only once bufOffset plus the latest count
    * reaches it.
    */
   public int bufferSize = 640;
   public int allocSize = 3600;
   /**
    * Copy of the latest read result, or bufferSize for a silent frame.
    */
   public int lastReadCount = 640;
   /**
    * Frame storage shared by device reads and silent frames; both paths index it up to bufferSize,
    * so it must hold at least that many bytes.
    */
   public byte[] buffer = null;
   /**
    * Start of the window for the RTP-count gate, which allows one frame per frameIntervalMs
    * elapsed since this time.
    */
   public long lastCheckTime = 0L;
   /**
    * Counts frames let through the RTP-count gate; each passage increments it, and it is compared
    * with elapsed time divided by frameIntervalMs.
    */
   public long lastRtpTime = 0L;
   /**
    * Number of device reads timed while audioLogLevel is at least 5; readTimeSum below holds the
    * sum of their durations in ms, and both appear in the slow-read warning.
    */
   public long elapsedTime = 0L;
   public long readTimeSum = 0L;
   public long readStartTime = 0L;
   /**
    * End time of the previous pass's read or silent frame; silent frames sleep frameIntervalMs
    * minus the time since this.
    */
   public long lastReadEnd = 0L;
   public long lastReadDuration = 0L;
   /**
    * Last positive read count; a read of a different size is logged.
    */
   public int lastReadSize = 0;
   /**
    * Start time of a silent-frame pacing run, where 0 means not started; starting any playback
    * resets it and paceCount to 0.
    */
   public long paceBase = 0L;
   /**
    * Silent frames since paceBase; frame n is due n times frameIntervalMs after paceBase.
    */
   public long paceCount = 0L;
   /**
    * One-shot latch for the wait and skip log lines: the first such message clears it, and nothing
    * here sets it back.
    */
   public boolean enabled = true;
   public int aecMode = 0;
   /**
    * Byte count of the current frame: the read result (zero or negative on failure), bufferSize
    * for a silent frame, then the whole frame size once a partial frame is joined.
    */
   public int errorCount = 0;
   public long lastErrorTs = 0L;
   public int errorCount2 = 0;
   public byte[] scratch = new byte[4];

   /**
    * Runs one capture pass. Returns true after idling, waiting, backing off, holding a partial
    * frame or sending a frame that preprocessExtern accepts. Returns false on a stop request, on a
    * false send result, or when handleError declines a caught Throwable.
    */
   public final boolean runRecording() {
      // Progress code put into the message given to handleError, so a failure names the last step
      // reached.
      int step = 100001;
      boolean sent;

      try {
         if (this.stopRequested) {
            return false;
         }

         this.stage = 4205;
         if (this.engine.debugLevel >= 11) {
            this.log(11, "EVENT, try to record audio packet");
         }

         int recordMode = this.engine.recordMode;
         checkPlayback: {
            // With record mode 0 or 1, capture runs only while voice playback is pending or has
            // data left; each break below means such playback exists and the pass goes on.
            if (recordMode == 0 || recordMode == 1) {
               step = 100002;
               // Engine file playback is queued but not yet loaded; a playRef below 1 applies it
               // to any call, otherwise only to the endpoint whose callId4 matches.
               if (this.engine.playMode == 1 && this.engine.playData == null && this.engine.playFile.length() > 0) {
                  int playRef = this.engine.playRef;
                  if (playRef < 1) {
                     break checkPlayback;
                  }

                  if (this.endpoint != null && this.endpoint.callId4 == playRef) {
                     break checkPlayback;
                  }
               }

               int playMode = this.engine.playMode;
               if (playMode == 2 && this.engine.playData != null) {
                  int playRef = this.engine.playRef;
                  if (playRef < 1) {
                     break checkPlayback;
                  }

                  if (this.endpoint != null && this.endpoint.callId4 == playRef) {
                     break checkPlayback;
                  }
               }

               // Engine playback still has bytes left, with errorCount, the last frame size, added
               // in. Example: memLength 3200 and errorCount 320 continue at playPos 2560 (2880 <
               // 3200) but not at 2880, where the sum reaches 3200.
               if (this.engine.playData != null && playMode > 1) {
                  int memLength = this.engine.memLength;
                  if (this.engine.playPos + this.errorCount < memLength && memLength > 0) {
                     break checkPlayback;
                  }
               }

               SipEndpoint ep = this.endpoint;
               // Same test for the endpoint's own playback, which also requires callState below
               // 15.
               if (ep != null && ep.playbackData != null && ep.playbackState > 1) {
                  int playbackLength = ep.playbackLength;
                  if (ep.playbackPos + this.errorCount < playbackLength && playbackLength > 0 && ep.callState < 15) {
                     break checkPlayback;
                  }
               }

               // No playback to carry: sleep 100 ms and report true so the pass is retried.
               this.stage = 3;
               if (this.engine.debugLevel >= 9) {
                  this.log(5, "EVENT, record audio packet ret 0");
               }

               SipEngine.pause(100L);
               return true;
            }
         }

         if (this.lastErrorTime != 0L && SipEngine.nowMillis() - this.lastErrorTime < 60000L && SipEngine.nowMillis() - this.lastErrorTime >= 0L) {
            step = 100003;
            this.stage = 4201;
            SipEngine.pause(1L);
            return true;
         }

         // jitterDepth moves from 1 to 2 before openRecorder runs, so a throw from it leaves 2 and
         // this method does not retry the request; it then moves to 3 on success or 4 on failure.
         if (this.jitterDepth == 1) {
            step = 100004;
            this.stage = 4;
            this.jitterDepth = 2;
            if (this.openRecorder(this.pendingEndpoint, this.needsReset, this.pendingIntA, this.pendingBool, this.minLevel, this.errorCode)) {
               this.dtxEnabled = false;
               this.jitterDepth = 3;
            } else {
               this.dtxEnabled = true;
               this.jitterDepth = 4;
            }
         }

         int delay = this.bufferDelay;
         waitForOpen: {
            // Decides whether this pass may produce a frame: with bufferDelay up to 2 and either
            // forceSend or a value of 0 or below, the open checks run; otherwise the RTP-count
            // gate decides.
            if (delay <= 2) {
               boolean opened = this.forceSend;
               if (opened || delay <= 0) {
                  // Opened and not suppressed: go on toward the read, unless there is no audio
                  // media, bufferDelay is below 1 and no engine or endpoint playback exists, in
                  // which case nothing is sent.
                  if (opened && !this.suppressed) {
                     if (!this.engine.hasAudioMedia(this.endpoint) && this.bufferDelay < 1 && this.engine.playMode < 1) {
                        if (this.endpoint == null || this.endpoint.playbackState < 1) {
                           if (this.enabled) {
                              this.enabled = false;
                              this.log(5, "EVENT, audio recording skip at useaudiodevicerecord false " + SipEngine.formatMs((long)this.bufferDelay));
                           }

                           this.stage = 5;
                           Thread.sleep(0L, 1);
                           return true;
                        }
                     }

                     break waitForOpen;
                  }

                  // Not opened, or opened but suppressed: wait for open, logging once at level 5
                  // and on every pass at level 9.
                  step = 100006;
                  this.stage = 6;
                  if (this.enabled) {
                     this.enabled = false;
                     if (this.engine.debugLevel >= 5) {
                        StringBuilder builder = new StringBuilder("EVENT, audio recording run wait for open. opened: ");
                        builder.append(SipEngine.boolText(this.forceSend)).append(", supressed: ").append(SipEngine.boolText(this.suppressed));
                        this.log(5, builder.toString());
                     }
                  } else if (this.engine.debugLevel >= 9) {
                     StringBuilder builder = new StringBuilder("EVENT, audio recording run wait for open x. opened: ");
                     builder.append(SipEngine.boolText(this.forceSend)).append(", supressed: ").append(SipEngine.boolText(this.suppressed));
                     this.log(9, builder.toString());
                  }

                  Thread.sleep(0L, 1);
                  return true;
               }
            }

            // RTP-count gate: the pass waits while the frames already counted reach the number due
            // since lastCheckTime. Example: frameIntervalMs 20 and 100 ms elapsed allow 5 frames,
            // so lastRtpTime 5 waits; with bufferDelay 1, 12 counted frames also wait.
            step = 100005;
            // Waiting is skipped while engine playMode is above 0 or the endpoint has playback.
            // With bufferDelay 1, a frame also passes once recordTimeoutMs has elapsed since
            // lastReadTime, unless 500 or more frames are counted or the timeout is 0.
            long rtpCount = this.lastRtpTime;
            if ((rtpCount >= 12L && delay <= 1 || rtpCount >= (SipEngine.nowMillis() - this.lastCheckTime) / (long)this.frameIntervalMs)
                  && (this.bufferDelay != 1 || this.lastRtpTime >= 500L || this.engine.recordTimeoutMs == 0L || SipEngine.nowMillis() - this.lastReadTime < this.engine.recordTimeoutMs)
                  && this.engine.playMode <= 0) {
               if (this.endpoint == null || this.endpoint.playbackState <= 0) {
                  if (this.enabled) {
                     this.enabled = false;
                     this.log(5, "EVENT, audio recording run wait for sendrtpifopenfail " + SipEngine.formatMs((long)this.bufferDelay));
                  }

                  this.stage = 5;
                  Thread.sleep(0L, 1);
                  return true;
               }
            }

            // Frame let through: count it and restart the recordTimeoutMs interval.
            ++this.lastRtpTime;
            this.lastReadTime = SipEngine.nowMillis();
         }

         this.stage = 10;
         step = 100008;
         int playMode = this.engine.playMode;
         stopAec: {
            // Start queued voice playback unless engine or endpoint playback is already streaming
            // in state 3.
            if (playMode != 3) {
               if (this.endpoint == null || this.endpoint.playbackState != 3) {
                  step = 100009;
                  startPlayback: {
                     fromFile: {
                        // Engine file queued: load it under playLock and switch to streaming.
                        // Clearing the file name makes this condition false on later passes, and
                        // pacing restarts for the new stream.
                        if (playMode == 1 && this.engine.playData == null && this.engine.playFile.length() > 0) {
                           int playRef = this.engine.playRef;
                           if (playRef >= 1) {
                              if (this.endpoint == null) {
                                 break fromFile;
                              }

                              if (this.endpoint.callId4 != playRef) {
                                 break fromFile;
                              }
                           }

                           this.log(5, "EVENT, voice playback to remote started from file " + SipEngine.numText(this.engine.playData != null ? this.engine.playData.length : 0));
                           synchronized(this.engine.playLock) {
                              this.paceBase = 0L;
                              this.paceCount = 0L;
                              this.engine.playMode = 3;
                              this.engine.playData = this.engine.readFileBytes(this.engine.playFile);
                              this.engine.playTotal = this.engine.memLength;
                              this.engine.playFile = "";
                              this.engine.playPos = 0;
                           }

                           break startPlayback;
                        }
                     }

                     fromMemory: {
                        // Engine memory playback in mode 2: only the mode and the position change,
                        // and the data is used as it is.
                        if (this.engine.playMode == 2 && this.engine.playData != null) {
                           int playRef = this.engine.playRef;
                           if (playRef >= 1) {
                              if (this.endpoint == null) {
                                 break fromMemory;
                              }

                              if (this.endpoint.callId4 != playRef) {
                                 break fromMemory;
                              }
                           }

                           this.log(5, "EVENT, voice playback to remote started from mem " + SipEngine.numText(this.engine.memLength));
                           synchronized(this.engine.playLock) {
                              this.paceBase = 0L;
                              this.paceCount = 0L;
                              this.engine.playMode = 3;
                              this.engine.playPos = 0;
                           }

                           break startPlayback;
                        }
                     }

                     SipEndpoint ep = this.endpoint;
                     // Endpoint file playback in state 1 on a call with callState below 15: load
                     // its bytes and set playbackLength and playbackTotal to their length.
                     if (ep != null && ep.playbackState == 1 && ep.playbackData == null && ep.playbackFile.length() > 0 && this.endpoint.callState < 15) {
                        this.logForEndpoint(5, "EVENT, voice playback to remote started from ep file " + SipEngine.numText(this.endpoint.playbackData != null ? this.endpoint.playbackData.length : 0));
                        synchronized(this.engine.playLock) {
                           this.paceBase = 0L;
                           this.paceCount = 0L;
                           SipEndpoint current = this.endpoint;
                           current.playbackState = 3;
                           current.playbackData = this.engine.readFileBytes(current.playbackFile);
                           SipEndpoint loaded = this.endpoint;
                           int length = loaded.playbackData.length;
                           loaded.playbackLength = length;
                           loaded.playbackTotal = length;
                           loaded.playbackFile = "";
                           loaded.playbackPos = 0;
                        }

                        break startPlayback;
                     }

                     ep = this.endpoint;
                     // Endpoint memory playback in state 2 just switches to state 3 from position
                     // 0.
                     if (ep != null && ep.playbackState == 2 && ep.playbackData != null && ep.callState < 15) {
                        this.logForEndpoint(5, "EVENT, voice playback to remote started from ep mem " + SipEngine.numText(this.endpoint.playbackLength));
                        synchronized(this.engine.playLock) {
                           this.paceBase = 0L;
                           this.paceCount = 0L;
                           this.endpoint.playbackState = 3;
                           this.endpoint.playbackPos = 0;
                        }
                     }
                  }

                  // On the pass that switches playback to streaming, the endpoint's echo canceller
                  // and media session are dropped, provided engine playback streams or endpoint
                  // playback streams on a call below state 15.
                  if (this.endpoint != null) {
                     if (this.engine.playMode != 3) {
                        if (this.endpoint.playbackState != 3) {
                           break stopAec;
                        }

                        if (this.endpoint.callState >= 15) {
                           break stopAec;
                        }
                     }

                     step = 100010;
                     if (this.endpoint.echoCanceller != null) {
                        if (this.engine.audioLogLevel >= 4) {
                           this.log(4, "EVENT, destroying playside aec on stream on voice playback streaming");
                        }

                        // The canceller is read again under aecLock, so a value cleared between
                        // the check and the lock is skipped. Errors from destroy are ignored, so
                        // the field is still set to null.
                        synchronized(this.engine.aecLock) {
                           AEC aec = this.endpoint.echoCanceller;
                           if (aec != null) {
                              try {
                                 aec.destroy();
                              } catch (Throwable ignored) {
                              }

                              this.endpoint.echoCanceller = null;
                           }
                        }
                     }

                     if (this.endpoint.mediaSession != null) {
                        step = 100011;
                        this.endpoint.mediaSession = null;
                     }
                  }
               }
            }
         }

         this.stage = 4206;
         step = 100012;
         // Not opened with bufferDelay below 1: no frame this pass, logged once.
         if (!this.forceSend && this.bufferDelay < 1) {
            this.stage = 11;
            step = 100013;
            Thread.sleep(0L, 1);
            if (this.enabled) {
               this.enabled = false;
               this.log(5, "EVENT, audio recording run wait for sendrtpifopenfailB " + SipEngine.formatMs((long)this.bufferDelay));
            }

            return true;
         }

         // Hold-off of 4000 ms after lastCheckTime2.
         if (this.lastCheckTime2 != 0L && SipEngine.nowMillis() - this.lastCheckTime2 < 4000L) {
            this.stage = 12;
            Thread.sleep(0L, 1);
            return true;
         }

         // Device path: it needs forceSend (the earlier return covers bufferDelay below 1 without
         // it), bufferDelay up to 2 and audio media; otherwise a zero-filled frame is built.
         if (this.bufferDelay <= 2 && (this.forceSend || this.bufferDelay <= 0) && this.engine.hasAudioMedia(this.endpoint)) {
            this.stage = 14;
            step = 100014;
            this.readStartTime = SipEngine.nowMillis();
            this.stage = 15;
            // From API 23 the four-argument read is used with mode 0, which is
            // AudioRecord.READ_BLOCKING; both forms return the byte count or a negative error
            // code.
            if (SipEngine.sdkVersion >= 23) {
               this.errorCount = this.audioRecord.read(this.buffer, this.bufOffset, this.bufferSize - this.bufOffset, 0);
            } else {
               this.errorCount = this.audioRecord.read(this.buffer, this.bufOffset, this.bufferSize - this.bufOffset);
            }

            this.stage = 16;
            step = 100015;
            // Read timing is kept only at audioLogLevel 5 or more; reads over 800 ms after the
            // first one are reported.
            if (this.engine.audioLogLevel >= 5) {
               this.lastReadDuration = SipEngine.nowMillis() - this.readStartTime;
               if (this.readCount > 1 && this.lastReadDuration > 800L) {
                  StringBuilder builder = new StringBuilder("WARNING, audio read io send took ");
                  builder.append(SipEngine.formatMs(this.lastReadDuration)).append(" msec for ");
                  builder.append(SipEngine.numText(this.errorCount)).append(" bytes (");
                  builder.append(SipEngine.formatMs(this.elapsedTime)).append(" ");
                  builder.append(SipEngine.formatMs(this.readTimeSum)).append(" ");
                  builder.append(SipEngine.numText(this.bufOffset)).append(" ");
                  builder.append(SipEngine.numText(this.bufferSize)).append(")");
                  this.log(3, builder.toString());
               }

               ++this.elapsedTime;
               this.readTimeSum += this.lastReadDuration;
            }

            this.lastReadCount = this.errorCount;
            // The read may block, so the stop check and the error hold-off are repeated after it.
            if (this.stopRequested) {
               return false;
            }

            if (this.lastErrorTime != 0L && SipEngine.nowMillis() - this.lastErrorTime < 60000L && SipEngine.nowMillis() - this.lastErrorTime >= 0L) {
               this.stage = 4202;
               SipEngine.pause(1L);
               return true;
            }

            ++this.readCount;
            int logLevel = this.engine.audioLogLevel;
            if (logLevel >= 5) {
               StringBuilder builder;
               // Detailed logs cover each of the first five reads, then reads whose size differs
               // from the last positive one, and every read at level 9.
               if (this.readCount < 6) {
                  int state = this.audioRecord.getState();
                  builder = new StringBuilder("EVENT, first audio read ");
                  builder.append(SipEngine.numText(this.errorCount)).append(" for buffsize ").append(SipEngine.numText(this.bufferSize));
                  builder.append(", allocsize: ").append(SipEngine.numText(this.allocSize));
                  builder.append(", offset: ").append(SipEngine.numText(this.bufOffset));
                  builder.append(", max: ").append(SipEngine.numText(this.bufferSize - this.bufOffset));
                  builder.append(", state: ").append(SipEngine.numText(state)).append(", ep: ");
                  builder.append(this.endpoint != null ? this.endpoint.callId8 : "");
                  this.log(5, builder.toString());
               } else {
                  int previousSize = this.lastReadSize;
                  if (previousSize != this.errorCount && this.errorCount > 0 && previousSize > 0) {
                     int state = this.audioRecord.getState();
                     builder = new StringBuilder("EVENT, audio read ");
                     builder.append(SipEngine.numText(this.errorCount)).append(" for buffsize ").append(SipEngine.numText(this.bufferSize));
                     builder.append(", allocsize: ").append(SipEngine.numText(this.allocSize));
                     builder.append(", offset: ").append(SipEngine.numText(this.bufOffset));
                     builder.append(", max: ").append(SipEngine.numText(this.bufferSize - this.bufOffset));
                     builder.append(", state: ").append(SipEngine.numText(state)).append(", ep: ");
                     builder.append(this.endpoint != null ? this.endpoint.callId8 : "");
                     this.log(5, builder.toString());
                  } else if (logLevel >= 9) {
                     int state = this.audioRecord.getState();
                     builder = new StringBuilder("EVENT, audio read cont ");
                     builder.append(SipEngine.numText(this.errorCount)).append(" for buffsize ").append(SipEngine.numText(this.bufferSize));
                     builder.append(", allocsize: ").append(SipEngine.numText(this.allocSize));
                     builder.append(", offset: ").append(SipEngine.numText(this.bufOffset));
                     builder.append(", max: ").append(SipEngine.numText(this.bufferSize - this.bufOffset));
                     builder.append(", state: ").append(SipEngine.numText(state)).append(", ep: ");
                     builder.append(this.endpoint != null ? this.endpoint.callId8 : "");
                     this.log(5, builder.toString());
                  }
               }
            }

            // Only positive counts update lastReadSize and the engine's recvCount.
            if (this.errorCount > 0) {
               this.lastReadSize = this.errorCount;
               ++this.engine.recvCount;
            }
         } else {
            this.stage = 13;
            // Silent frame: a full frame of zeros replaces any partial data, since bufOffset is
            // reset.
            this.lastReadCount = this.errorCount = this.bufferSize;
            this.bufOffset = 0;

            for(int i = 0; i < this.errorCount; ++i) {
               this.buffer[i] = 0;
            }

            if (this.enabled) {
               this.enabled = false;
               this.log(5, "EVENT, audio recording run sendrtpifopenfail " + SipEngine.formatMs((long)this.bufferDelay) + " with ival: " + this.frameIntervalMs);
            }

            ++this.readCount;
            boolean hasMedia = this.engine.hasAudioMedia(this.endpoint);
            long wait;
            // silent frames are paced against a base time only while something is being streamed
            if (!hasMedia && (this.engine.sendRtpLevel >= 3 || this.engine.playData != null || this.engine.playMode > 0 || this.endpoint != null && (this.endpoint.playbackState > 0 || this.endpoint.playbackData != null))) {
               ++this.paceCount;
               // The first silent frame of a run sets paceBase and sleeps what is left of one
               // interval since the last frame, or a whole interval when that remainder is not
               // within 1 to 1000 ms.
               if (this.paceBase == 0L) {
                  this.paceBase = SipEngine.nowMillis();
                  this.paceCount = 1L;
                  wait = (long)this.frameIntervalMs - (SipEngine.nowMillis() - this.lastReadEnd);
                  if (wait > 1000L || wait <= 0L) {
                     Thread.sleep((long)this.frameIntervalMs, 0);
                  } else {
                     Thread.sleep(wait, 0);
                  }
               } else {
                  // Later frames sleep until paceCount intervals after paceBase. Example: interval
                  // 20, paceCount 5 and 90 ms since paceBase give a 10 ms sleep; a drift beyond
                  // 1600 ms either way restarts the run as for the first frame.
                  long sincePaceBase = SipEngine.nowMillis() - this.paceBase;
                  wait = this.paceCount * (long)this.frameIntervalMs - sincePaceBase;
                  if (wait >= -1600L && wait <= 1600L) {
                     if (wait > 0L) {
                        Thread.sleep(wait, 0);
                     } else {
                        Thread.sleep(0L, 1);
                     }
                  } else {
                     this.paceBase = SipEngine.nowMillis();
                     this.paceCount = 1L;
                     wait = (long)this.frameIntervalMs - (SipEngine.nowMillis() - this.lastReadEnd);
                     if (wait > 1000L || wait <= 0L) {
                        Thread.sleep((long)this.frameIntervalMs, 0);
                     } else {
                        Thread.sleep(wait, 0);
                     }
                  }
               }
            } else {
               // Otherwise sleep what is left of one interval since lastReadEnd; a remainder over
               // 1000 ms sleeps a whole interval, and no sleep happens when nothing is left.
               wait = (long)this.frameIntervalMs - (SipEngine.nowMillis() - this.lastReadEnd);
               if (wait <= 1000L) {
                  if (wait > 0L) {
                     Thread.sleep(wait, 0);
                  }
               } else {
                  Thread.sleep((long)this.frameIntervalMs, 0);
               }
            }
         }

         this.stage = 17;
         step = 100016;
         // Marks the end of this pass's read for silent-frame timing.
         this.lastReadEnd = SipEngine.nowMillis();
         step = 4;
         int count = this.errorCount;
         // No usable data: a count below 1, or neither forceSend nor a bufferDelay above 0.
         if (count < 1 || !this.forceSend && this.bufferDelay <= 0) {
            this.stage = 18;
            if (this.enabled) {
               this.enabled = false;
               this.log(5, "EVENT, audio recording run wait for count " + SipEngine.formatMs((long)this.errorCount));
            }

            if (this.engine.debugLevel >= 12 && this.errorCount < 1) {
               this.log(12, "EVENT, fail read " + SipEngine.numText(this.errorCount) + " " + SipEngine.numText(this.bufferDelay) + " " + SipEngine.boolFlag(this.forceSend));
            }

            int failures = ++this.failCount;
            boolean reopened = false;
            checkReopen: {
               // Narrowband fallback: at a rate above 9000, after more than 200 failed passes and
               // 3000 ms without a good read, reopen at 8000 with reason -24 and restart the
               // failure count.
               if (this.sampleRate > 9000.0F && failures > 200 && SipEngine.nowMillis() - this.lastGoodReadTime > 3000L) {
                  int state = this.audioRecord.getState();
                  this.log(5, "EVENT, no rec data availableB. reopen with narrowband " + SipEngine.numText(this.failCount) + " opened: " + SipEngine.boolText(this.forceSend) + ", count: " + SipEngine.numText(this.errorCount) + " for buffsize " + SipEngine.numText(this.bufferSize) + ", allocsize: " + SipEngine.numText(this.allocSize) + ", offset: " + SipEngine.numText(this.bufOffset) + ", max: " + SipEngine.numText(this.bufferSize - this.bufOffset) + ", state: " + SipEngine.numText(state) + ", ep: " + (this.endpoint != null ? this.endpoint.callId8 : ""));
                  this.reopenReason = -24;
                  this.sampleRate = 8000.0F;
                  this.reopen(2);
                  this.failCount = 0;
                  reopened = true;
               } else {
                  // Below audioLogLevel 7, the zero-read checks run only for failCount 1 to 4 and
                  // at multiples of 60 above 50; for example 51 to 59 are skipped and 60 is
                  // checked. At level 7 or more they run on every pass.
                  int logLevel = this.engine.audioLogLevel;
                  if (logLevel < 7) {
                     int fails = this.failCount;
                     if (fails >= 5) {
                        if (fails <= 50) {
                           break checkReopen;
                        }

                        if (fails % 60 != 0) {
                           break checkReopen;
                        }
                     }
                  }

                  // Zero reads are acted on only when the engine's zeroReadLimit exceeds 2.
                  if (this.errorCount < 1 && this.engine.zeroReadLimit > 2) {
                     int fails = this.failCount;
                     // Above 50 failures the endpoint media is reset and the device reopened at
                     // 8000 with reason -25, leaving failCount as it is; hasOwner limits this to
                     // one run.
                     if (fails > 50 && !this.hasOwner) {
                        this.log(2, "WARNING, audio recording read zero. reopen. (" + SipEngine.numText(this.skipCount) + " " + SipEngine.numText(this.failCount) + ")");
                        int state = this.audioRecord.getState();
                        this.log(5, "WARNING, audio recording read zero. reopen. opened: " + SipEngine.boolText(this.forceSend) + ", count: " + SipEngine.numText(this.errorCount) + " for buffsize " + SipEngine.numText(this.bufferSize) + ", allocsize: " + SipEngine.numText(this.allocSize) + ", offset: " + SipEngine.numText(this.bufOffset) + ", max: " + SipEngine.numText(this.bufferSize - this.bufOffset) + ", state: " + SipEngine.numText(state) + ", ep: " + (this.endpoint != null ? this.endpoint.callId8 : ""));
                        this.hasOwner = true;
                        this.reopenReason = -25;
                        if (this.endpoint != null) {
                           this.endpoint.resetMedia();
                        }

                        this.sampleRate = 8000.0F;
                        this.reopen(555);
                        reopened = true;
                     } else if (fails > 4) {
                        int state = this.audioRecord.getState();
                        this.log(5, "WARNING, audio recording read zero (" + SipEngine.numText(this.skipCount) + " " + SipEngine.numText(this.failCount) + "). opened: " + SipEngine.boolText(this.forceSend) + ", count: " + SipEngine.numText(this.errorCount) + " for buffsize " + SipEngine.numText(this.bufferSize) + ", allocsize: " + SipEngine.numText(this.allocSize) + ", offset: " + SipEngine.numText(this.bufOffset) + ", max: " + SipEngine.numText(this.bufferSize - this.bufOffset) + ", state: " + SipEngine.numText(state) + ", ep: " + (this.endpoint != null ? this.endpoint.callId8 : "") + " " + SipEngine.numText(this.failCount));
                     } else {
                        // Failures 1 to 4 count as skips; at level 5 or more only the first three
                        // and every twentieth skip are logged.
                        int skips = ++this.skipCount;
                        if ((skips < 4 || skips % 20 == 0) && logLevel >= 5) {
                           this.log(5, "EVENT, audio recording read zero (" + SipEngine.numText(this.skipCount) + " " + SipEngine.numText(this.failCount) + ") " + SipEngine.numText(this.errorCount));
                        }
                     }
                  }
               }
            }

            this.stage = 181;
            // Backoff grows with failCount unless a reopen just ran or a stop is pending.
            if (this.failCount > 3 && !reopened && !this.stopRequested) {
               Thread.sleep(0L, 1);
               if (this.failCount > 64) {
                  Thread.sleep(1L, 1);
                  if (this.failCount > 128) {
                     Thread.yield();
                     Thread.sleep(1L, 1);
                  }
               }
            }

            this.stage = 182;
            return true;
         }

         if (count > 0 && this.engine.audioLogLevel >= 12) {
            this.log(5, "EVENT, audio recording read succ " + SipEngine.numText(this.errorCount));
         }

         int offset = this.bufOffset;
         // Partial frame: keep the bytes and return. Example: bufferSize 640 and a read of 300
         // leave bufOffset 300; the next read asks for 340, and 300 plus 340 reaches 640,
         // completing the frame.
         if (offset + this.errorCount < this.bufferSize) {
            this.stage = 19;
            if (this.engine.audioLogLevel >= 5) {
               StringBuilder builder = new StringBuilder("EVENT, not enough rec data available.");
               builder.append(SipEngine.numText(this.bufOffset)).append(" ");
               builder.append(SipEngine.numText(this.errorCount)).append(" ");
               builder.append(SipEngine.numText(this.bufferSize));
               this.log(5, builder.toString());
            }

            this.bufOffset += this.errorCount;
            if (this.failCount > 3 && !this.stopRequested) {
               Thread.sleep(0L, 1);
               if (this.failCount > 64) {
                  Thread.sleep(1L, 1);
                  if (this.failCount > 128) {
                     Thread.yield();
                     Thread.sleep(1L, 1);
                  }
               }
            }

            return true;
         }

         // Joining: errorCount becomes the full frame size, and the offset returns to 0 for the
         // next frame.
         if (offset > 0) {
            this.errorCount += offset;
            this.bufOffset = 0;
         }

         this.stage = 20;
         step = 100017;
         // While overflowCount is below 3 and the call state is 12 to 14, the engine gets a rec2
         // event and overflowCount becomes 3.
         if (this.overflowCount < 3 && this.endpoint != null && this.endpoint.callState >= 12 && this.endpoint.callState < 15) {
            this.overflowCount = 3;
            this.engine.noteEvent("rec2");
         }

         // A complete frame ends the failure run.
         this.lastGoodReadTime = SipEngine.nowMillis();
         this.failCount = 0;
         // An odd count loses its last byte so an even length is passed on; for example 641
         // becomes 640, and the dropped byte is not carried into the next frame.
         if ((this.errorCount & 1) != 0) {
            if (this.engine.audioLogLevel >= 7) {
               this.log(7, "EVENT, audio rec is not even " + SipEngine.numText(this.errorCount));
            }

            --this.errorCount;
         }

         // Frame counters; firstSendTime and bytesSent each receive the current time on the first
         // frame after they are 0.
         ++this.packetCount2;
         ++this.checkWindowCount;
         if (this.firstSendTime == 0L) {
            this.firstSendTime = SipEngine.nowMillis();
         }

         if (this.bytesSent == 0L) {
            this.bytesSent = SipEngine.nowMillis();
         }

         // onFrameReady runs before the send; a stop requested meanwhile skips the send.
         this.onFrameReady();
         if (this.stopRequested) {
            return false;
         }

         // The send result decides whether capture continues.
         sent = this.preprocessExtern(this.buffer, this.errorCount);
      } catch (Throwable e) {
         // Any Throwable, including InterruptedException from the sleeps, goes to handleError with
         // the step code, and its result decides whether capture continues.
         if (!this.handleError(e, "ARecord_Read (" + SipEngine.numText(step) + ")")) {
            return false;
         }

         return true;
      }

      if (!sent) {
         return false;
      }

      return true;
   }

}
