/*
 * Thread-based audio recorder that works out whether the recorder keeps pace with its frame
 * interval and tears down its queues, line and codecs when a call ends. Two pairs of fields count
 * frames and hold a start time: packetCount2 with firstSendTime feed the per-session statistic,
 * and checkWindowCount with bytesSent feed the early load checks. Results are written into shared
 * AudioEngine fields and persisted through saveSetting, and may disable echo cancellation and
 * other voice processing. terminateAudio stops the queues, logs statistics and then calls
 * closeAudio. closeAudio's second statistics call does nothing because the first one reset
 * packetCount2 to 0.
 */
package com.lanmelio.mizudroid.sipstack;

import android.os.SystemClock;
import com.lanmelio.mizudroid.opuspack.OpusCodec;
import java.util.Iterator;
import java.util.List;

public final class AudioRecorder extends Thread
{
	public boolean forceSend=false;
	public SipEndpoint endpoint=null;
	public List endpoints=null;
	/**
	 * Volatile so a write from a caller's thread is seen by the recorder thread without locking.
	 */
	public volatile boolean stopRequested=false;

	public OpusCodec opusEncoder = null;
	public OpusCodec opusDecoder = null;
	public OpusCodec opusCodec = null;
	public OpusCodec opusBuffer = null;
	public gsmnative gsmCodec = null;
	public GsmCodec audioBuffer = null;
	public int sequence = 0;
	public AudioEngine engine = null;
	public int codec=-101;
	public int channels=1;
	public int frameSize=320;
	public int frameIntervalMs=20;
	public int bufferPos = 0;
	public boolean finished=false;
	public long packetCount2=0;
	/**
	 * Holds a start timestamp from SystemClock.elapsedRealtime, is overwritten with the elapsed
	 * duration while the statistic is computed, then is reset to 0.
	 */
	public long firstSendTime=0;
	public long checkWindowCount=0;
	/**
	 * Despite its name, it is compared against SystemClock.elapsedRealtime as a start timestamp,
	 * with 0 meaning not yet set; it briefly holds the measured window duration.
	 */
	public long bytesSent=0;
	public int dtmfRetries=0;
	public boolean openInProgress=false;
	public boolean dtxEnabled=false;
	public boolean echoCancel=false;
	public long lastErrorTime=0;
	/**
	 * Number of load checks already done; only values 0 and 1 pass the guard in
	 * checkReadIntervalStat, so at most two checks run.
	 */
	public int checkCount=0;

	public int bufferSize=640;
	/**
	 * Floor for each work buffer; initBuffers never allocates less than this.
	 */
	public int allocSize=3600;
	public int dtmfPacketSamples=640;
	public byte[] buffer = null;
	public byte[] buffer1 = null;
	public byte[] buffer2 = null;
	public long idleSince=0;
	public long readTimeSum=0;
	public boolean enabled=true;
	public boolean allowPlayback=true;
	public int aecMode=0;
	/**
	 * Computed once from the default channels value, giving 2; nothing shown updates it when
	 * channels changes.
	 */
	public int channels2=channels+1;
	public int dropFrames=0;
	public byte[] scratch=new byte[4];
	public AudioQueue audioQueue = null;
	public AudioQueue audioQueue2 = null;
	public AudioQueue echoFilter = null;

	public final void forceTerminate()
	{
		this.logEvent(5,"EVENT,audiorecorder terminate forced");
        // Set both before and after closeAudio, so the flag is true while closing and still true
        // once it returns.
        this.stopRequested=true;
		closeAudio();
        this.stopRequested=true;
	}

	public final void startRecording2()
	{
		// echoCancel serves as the already-started flag, so start() runs once; a second
		// Thread.start() would throw IllegalThreadStateException.
		if (!echoCancel) {
			echoCancel=true;
			start();
		}
	}

	// compares the measured read interval with the expected frame interval and adjusts the cpu load counters
	public final void logReadIntervalStat()
	{
		// Needs more than 20 frames and a start time, and the interval must be positive to avoid
		// dividing by zero.
		if (packetCount2>20 && firstSendTime!=0 && frameIntervalMs>0) {
			try {
				if (idleSince>0 && this.engine.logLevel>=5)
					logEvent(5,"EVENT, stat packet read io avgtime: "+Long.toString(readTimeSum/idleSince));
				idleSince=0;
				readTimeSum=0;
				// Example: with 1500 frames at 20 ms over 40000 ms, interval is 2000 and the
				// reported rival is 40000/1500 = 26.
				long duration = SystemClock.elapsedRealtime()-firstSendTime;
				firstSendTime=duration;
				long interval=duration/frameIntervalMs;
				engine.recordIntervalInfo=" rival: "+Long.toString(firstSendTime/packetCount2)+", eival: "+Long.toString(frameIntervalMs);
				// The measured frame count may differ from packetCount2 by 20% either way; in the
				// example 2000 > 1800, so the slow path is taken.
				if ((double)interval > packetCount2*1.2 || (double)interval < packetCount2*0.8){
					if (this.endpoint != null)
						this.endpoint.reducedQuality=true;
					if (this.endpoint != null)
						this.endpoint.active=true;
					if (this.engine.logLevel>=3)
						logEvent(3,"WARNING, stat packet read frame ival is "+Long.toString(firstSendTime/packetCount2)+" instead of "+Long.toString(frameIntervalMs)+" ("+Integer.toString(channels)+"/"+Integer.toString(this.engine.getCodecFrameSize(codec))+"/"+Integer.toString(bufferSize)+")");
					// Persistent counters only move after long sessions of more than 1000 frames;
					// this one is capped at 18 and a negative value is clamped to 0 first.
					if (packetCount2>1000) {
						if (this.engine.highCpuUsage<18) {
							if (this.engine.highCpuUsage<0) this.engine.highCpuUsage=0;
							this.engine.saveSetting("subshighcpuusage2",Integer.toString(++this.engine.highCpuUsage));
						}
					}
					if (packetCount2>1000) {
						if (this.engine.highRecorderCpuUsage<10) this.engine.saveSetting("subshighrecordercpuusage",Integer.toString(++this.engine.highRecorderCpuUsage));
					}
				} else {
					if (this.engine.logLevel>=5)
						logEvent(5,"EVENT, stat packet read frame ival is "+Long.toString(firstSendTime/packetCount2)+". precalc was: "+Long.toString(frameIntervalMs)+" ("+Integer.toString(channels)+"/"+Integer.toString(this.engine.getCodecFrameSize(codec))+"/"+Integer.toString(bufferSize)+")");
					// A good long session lowers the recorder counter by 5, clamped at 0, so
					// several good sessions are needed to undo several bad ones.
					if (packetCount2>1000) {
						if (this.engine.highRecorderCpuUsage>0) {
							this.engine.highRecorderCpuUsage-=5;
							if (this.engine.highRecorderCpuUsage<0) this.engine.highRecorderCpuUsage=0;
							this.engine.saveSetting("subshighrecordercpuusage",Integer.toString(this.engine.highRecorderCpuUsage));
						}
					}
				}
			} catch (Throwable t) {
				this.engine.logException(1,"audiorecorder.LogRIValStat",t);
			}
		}
		// Reset on every call, including the short-session case, so the next session starts
		// counting from zero.
		packetCount2=0;
		firstSendTime=0;
	}

	// on slow devices, turns off aec when the recorder thread can't keep up with the frame interval
	public final void checkReadIntervalStat()
	{
		if (engine.getPerformanceLevel()>=6)
			return;
		if (engine.getCpuSpeed(true)>5000 && engine.getPerformanceLevel()>=4)
			return;
		// First check after more than 100 frames and 2 s, second after more than 700 frames and 7
		// s; a zero start timestamp means no window is open.
		if ((checkCount==0 && checkWindowCount>100 && SystemClock.elapsedRealtime()-bytesSent>2000 && bytesSent!=0 && frameIntervalMs>0) || (checkCount==1 && checkWindowCount>700 && SystemClock.elapsedRealtime()-bytesSent>7000 && bytesSent!=0 && frameIntervalMs>0)) {
			try {
				++checkCount;
				long duration = SystemClock.elapsedRealtime()-bytesSent;
				bytesSent=duration;
				long interval=(long)(duration/frameIntervalMs);
				// The tolerance here is 10%: for example, 150 frames over 3400 ms at 20 ms gives
				// 170, which is more than 165, so the load is judged too high.
				if ((double)interval > checkWindowCount*1.1){
					if (this.engine.highRecorderCpuUsage<10) this.engine.saveSetting("subshighrecordercpuusage",Integer.toString(++this.engine.highRecorderCpuUsage));
					if (this.endpoint != null && this.endpoint.echoCanceller != null) {
						logEvent(3,"WARNING, check packet read frame ival is "+Long.toString(bytesSent/checkWindowCount)+" instead of "+Long.toString(frameIntervalMs)+" with aec");
						// Takes the engine's aecLock and re-checks endpoint and echoCanceller
						// inside it; close errors are ignored, so the reference is always cleared.
						synchronized (this.engine.aecLock) {
							{
								if (endpoint!=null && endpoint.echoCanceller!=null) {
									try {
										endpoint.muted2=true;
										endpoint.echoCanceller.close();
									} catch (Throwable t) {
									}
									endpoint.echoCanceller = null;
								}
							}
						}

						// From a counter of 2, AEC is kept off for 4 minutes; the previous
						// deadline is kept to tell whether an earlier disable period had already
						// run out.
						if (this.engine.highRecorderCpuUsage>1) {
							logEvent(3,"WARNING, turn off aec temporarily because of high cpu load on recorder thread");
							if (this.engine.aecDisableLevel<1)this.engine.aecDisableLevel=1;
							long prevDisabledUntil = this.engine.aecDisabledUntil;
							this.engine.aecDisabledUntil = SystemClock.elapsedRealtime()+(4*60*1000);

							// From 5 upward the disable becomes level 2, and the final deadline is
							// extended to 65 minutes.
							if (this.engine.highRecorderCpuUsage>4) {
								this.engine.aecDisableLevel=2;
								// The persisted aec choice is changed only when no earlier disable
								// is still running, so overlapping checks don't repeat it.
								if (prevDisabledUntil==0 || prevDisabledUntil<SystemClock.elapsedRealtime()) {
									this.engine.highLoad=true;

									if (this.engine.aecCalculated<1 && this.engine.aecOption>0) {
										logEvent(4,"WARNING, turn off aec for this process because of high cpu load on recorder thread a");
										this.engine.saveSetting("doaeccalculated", Integer.toString(this.engine.aecCalculated = 1));
										this.engine.saveSetting("note_highload3", AudioEngine.getTimeString());
									} else {
										if (this.engine.aecCalculated==2) {
											logEvent(4,"WARNING, turn off aec for this process because of high cpu load on recorder thread b");
											this.engine.saveSetting("doaeccalculated", Integer.toString(this.engine.aecCalculated = 0));
											this.engine.saveSetting("note_highload4", AudioEngine.getTimeString());
										} else
											logEvent(4,"WARNING, turn off aec for this process because of high cpu load on recorder thread c");
										this.engine.aecOption=0;
									}
								}
								// If any processing option is on, the options are switched off
								// first; only when all are already off are the remaining AEC
								// parameters and processing cleared.
								if (this.engine.aecOption > 0 || this.engine.denoiseOption > 0 || this.engine.agcOption > 0 || this.engine.voiceProcessingOption > 0) {
									this.engine.aecOption = 0;
									this.engine.denoiseOption = 0;
									this.engine.agcOption = 0;
								} else {
									this.engine.audioProcessingEnabled=false;
									this.engine.aecType=0;
									this.engine.aecTailLength=0;
									this.engine.aecDelay=0;
									this.engine.aecNlpMode=0;
								}
								// Voice processing options are kept when voiceProcessingMode is 1.
								if (this.engine.voiceProcessingMode != 1) {
									this.engine.voiceProcessingOption = 0;
									this.engine.voiceProcessingLevel = 0;
									this.engine.voiceProcessingGain = 0;
								}

								this.engine.aecDisabledUntil = SystemClock.elapsedRealtime() + (65 * 60 * 1000);
							}
                        }

					} else
						logEvent(3,"WARNING, check packet read frame ival is "+Long.toString(bytesSent/checkWindowCount)+" instead of "+Long.toString(frameIntervalMs)+" without aec");
				} else {
					// A window that keeps pace lowers the counter by 1, or by 2 for the longer
					// second window, clamped at 0.
					if (this.engine.highRecorderCpuUsage>0) {
						--this.engine.highRecorderCpuUsage;
                        if (checkWindowCount > 700)
                            --this.engine.highRecorderCpuUsage;
						if (this.engine.highRecorderCpuUsage<0) {
							this.engine.highRecorderCpuUsage=0;
						}
                        this.engine.saveSetting("subshighrecordercpuusage", Integer.toString(this.engine.highRecorderCpuUsage));
					}

					logEvent(6,"EVENT, check packet read frame ival is "+Long.toString(bytesSent/checkWindowCount)+". precalc was: "+Long.toString(frameIntervalMs));
				}
				// Clears the window so a later check measures from a fresh start time.
				bytesSent=0;
				checkWindowCount=0;
			} catch (Throwable t) {
				this.engine.logException(1,"audiorecorder.CheckRIValStat",t);
			}
		}
	}

	public final void terminateAudio(SipEndpoint ep)
	{
		// ignore repeated terminate requests within a minute
		if (lastErrorTime!=0 && (SystemClock.elapsedRealtime()-lastErrorTime < 60*1000) && (SystemClock.elapsedRealtime()-lastErrorTime >= 0))
			return;
		// Records the time so repeated calls are ignored for a minute; every path that finishes
		// teardown or keeps the recorder open resets it to 0.
		lastErrorTime=SystemClock.elapsedRealtime();

		// Each queue is stopped with errors swallowed and then nulled, so one failing stop doesn't
		// block the others.
		if (audioQueue!=null) {
			try {
				audioQueue.stop();
			} catch (Throwable t) {}
			audioQueue=null;
		}
		if (audioQueue2!=null) {
			try {
				audioQueue2.stop();
			} catch (Throwable t) {}
			audioQueue2=null;
		}
		if (echoFilter!=null) {
			try {
				echoFilter.stop();
			} catch (Throwable t) {}
			echoFilter=null;
		}

		logReadIntervalStat();

		// Modes 3 and higher detach only this endpoint and may keep recording; lower modes always
		// close.
		if (this.engine.recorderCloseMode==3 || this.engine.recorderCloseMode>3) {
			removeEndpoint(ep);

			// Any stop, finish or DTX flag skips the search and forces a close.
			if (!finished && !dtxEnabled && !stopRequested && !engine.stopping && !engine.terminating) {
				// keep the recorder open while another endpoint is still in call
				boolean active = false;
				try {
					SipEndpoint ep2;
					Iterator iter = this.endpoints.iterator() ;
					while (iter.hasNext())
					{
						ep2 = (SipEndpoint)iter.next();
						// Another endpoint whose state2 is from 10 to 14 keeps the recorder open;
						// the terminating endpoint itself is excluded.
						if (ep2!=null && ep2.state2<15 && ep2.state2>=10 && ep2!=ep) {
							active = true;
							break;
						}
					}
				} catch (Throwable t) {
					this.engine.logException(3,"audiorecorder.HasBestEp ",t);
				}

				if (active) {
					logEvent(5,"EVENT,not closing audio rec on terminate b");
					lastErrorTime=0;
					return;
				}
			}

			stopRequested=true;
			closeAudio();
			stopRequested=true;
			lastErrorTime=0;
		}
		else {
			stopRequested=true;
			closeAudio();
			stopRequested=true;
			lastErrorTime=0;
		}
	}

	public final boolean closeAudio()
	{
		try {
			logEvent(5,"EVENT,audiorecorder close");
			openInProgress=false;

			logReadIntervalStat();

			// Cleared before closeLine so nothing still reads the old endpoint while the line
			// closes.
			endpoint=null;

			closeLine(false);

			// Each Opus instance is released and nulled and clears the engine's opusInUse flag, so
			// a repeated close skips the instances already released.
			if (this.opusEncoder != null) {
				this.opusEncoder.release();
				this.opusEncoder = null;
				this.engine.opusInUse = false;
			}
			if (this.opusDecoder != null) {
				this.opusDecoder.release();
				this.opusDecoder = null;
				this.engine.opusInUse = false;
			}
			if (this.opusBuffer != null) {
				this.opusBuffer.release();
				this.opusBuffer = null;
				this.engine.opusInUse = false;
			}
			if (this.opusCodec != null) {
				this.opusCodec.release();
				this.opusCodec = null;
				this.engine.opusInUse = false;
			}
			// Returns false only when some step throws; that error is logged at level 2.
			return true;
		} catch (Throwable t) {
			this.engine.logException(2,"audiorecorder.Close",t);
			return false;
		}
	}

	public final void initBuffers()
	{
		try {
			// Example: 1 channel with 320 per frame gives 320, and 320*2+128 = 768 is raised to
			// 3600; 2 channels with 1920 give 3840 and 7808.
			bufferSize = channels*frameSize;
			dtmfPacketSamples=bufferSize;
			allocSize=bufferSize*2+128;
			if (allocSize<3600) allocSize=3600;
			buffer = new byte[allocSize];
			buffer1 = new byte[allocSize];
			buffer2 = new byte[allocSize];
			// Restarts writing at the start of the new buffers.
			bufferPos = 0;
		} catch (Throwable t) {
			this.engine.logException(3,"audiorecorder.InitRunner",t);
		}
	}
}
