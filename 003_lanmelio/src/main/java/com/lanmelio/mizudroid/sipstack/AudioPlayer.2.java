/*
 * Sizes playback buffers, tears down and reopens an audio output line, and decides whether
 * Bluetooth routing can be used, all as a thread subclass driven by a shared PhoneCore engine.
 * reopenPlayer closes through stopPlayback and closeLine, then retries openLine up to seven times;
 * if every try fails at a rate above 9000 Hz, it drops to 8000 Hz, retries five times and lowers
 * the engine's wideband settings. closeLine clears both queues and hands teardown to a LineOpener
 * task. It then closes the endpoint's audio processor and the echo canceller under
 * engine.audioLock.
 */
package com.lanmelio.mizudroid.sipstack;
import android.media.AudioFormat;
import android.media.AudioTrack;

public final class AudioPlayer extends Thread {
	boolean playing = false;
	AudioTrack audioTrack = null;
	AudioFormat audioFormat = null;
	Endpoint endpoint = null;
	boolean enabled = false;
	Mediaench mediaench = null;
	AudioQueue bufferOne = null;
	AudioQueue bufferTwo = null;
	private AudioRouter bluetoothHelper;
	public AEC echoCanceller = null;
	int phase = 0;
	int limitLevel = 0;
	int playerStatus = 0;
	/**
	 * Preset index for configureBuffers, meaningful from 0 to 6; any other value sets bufferBytes
	 * 12000 and dropThreshold 30 but leaves bufferMultiplier and bufferFrames unchanged.
	 */
	int baseJitter = 3;
	int bufferFrames = 3;
	int bufferMultiplier = 2;
	boolean firstOpen = true;
	float sampleRate = 8000.0F;
	int bufferSize2 = 32000;
	public int payloadType = 0;
	int bufferBytes = 12000;
	int dropThreshold = 30;
	int maxBufferSize = 32000;
	PhoneCore engine = null;
	int burstCount = 0;
	long lastOpenTime = 0L;
	int bytesWritten = 0;
	int bytesWrittenTotal = 0;
	long firstWriteTime = 0L;
	int frameSize2 = 320;
	int backlog = 0;
	/**
	 * Set when a close begins and reset to 0 when it ends, so a nonzero value within 4000 ms marks
	 * a close still running.
	 */
	public long lastCloseTime = 0L;
	/**
	 * Guards startPlayer so Thread.start runs at most once, as a second start would throw.
	 */
	boolean threadRunning = false;
	boolean forcePlay = false;
	boolean closing = false;

	/**
	 * Example: baseJitter 3 at 16000 Hz gives bufferBytes 12000 doubled to 24000, and
	 * maxBufferSize 64000. dropThreshold is 30 unless engine.maxDropThreshold is lower. At 48000
	 * Hz bufferBytes is multiplied by 5; at 49000 Hz and above, maxBufferSize falls back to 32000
	 * with no scaling.
	 */
	private void configureBuffers() {
		try {
			if (baseJitter == 0) {
				bufferBytes = 2500;
				dropThreshold = 3;
				bufferMultiplier = 1;
				bufferFrames = 1;
			} else if (baseJitter == 1) {
				bufferBytes = 5000;
				dropThreshold = 6;
				bufferMultiplier = 1;
				bufferFrames = 2;
			} else if (baseJitter == 2) {
				bufferBytes = 8000;
				dropThreshold = 12;
				bufferMultiplier = 1;
				bufferFrames = 2;
			} else if (baseJitter == 3) {
				bufferBytes = 12000;
				dropThreshold = 30;
				bufferMultiplier = 2;
				bufferFrames = 3;
			} else if (baseJitter == 4) {
				bufferBytes = 16000;
				dropThreshold = 45;
				bufferMultiplier = 2;
				bufferFrames = 3;
			} else if (baseJitter == 5) {
				bufferBytes = 30000;
				dropThreshold = 65;
				bufferMultiplier = 3;
				bufferFrames = 4;
			} else if (baseJitter == 6) {
				bufferBytes = 60000;
				dropThreshold = 95;
				bufferMultiplier = 3;
				bufferFrames = 5;
			} else {
				bufferBytes = 12000;
				dropThreshold = 30;
			}

			if (engine.maxDropThreshold < dropThreshold)
				dropThreshold = engine.maxDropThreshold;

			// buffer limits scale with the sample rate
			if (sampleRate < 9000F) {
				maxBufferSize = 32000;
			} else if (sampleRate < 17000F) {
				maxBufferSize = 64000;
				bufferBytes *= 2;
			} else if (sampleRate < 25000F) {
				maxBufferSize = 96000;
				bufferBytes *= 3;
			} else if (sampleRate < 33000F) {
				maxBufferSize = 128000;
				bufferBytes *= 4;
			} else if (sampleRate < 49000F) {
				maxBufferSize = 164000;
				bufferBytes *= 5;
			} else {
				maxBufferSize = 32000;
			}
			bufferSize2 = maxBufferSize;

			limitLevel = 0;

			// bufferSize2 ends clamped to the range frameSize2 to maxBufferSize; with no
			// audioTrack, size stays 0 and the result is maxBufferSize.
			int size = 0;
			if (audioTrack != null) {
				size = bufferSize2;
			}

			if (size < frameSize2 || size > maxBufferSize) {
				bufferSize2 = maxBufferSize;
			} else {
				bufferSize2 = size;
			}
		} catch (Throwable e) {
		}
	}

	/**
	 * Levels above 1 ask for a busy close; 0, 1 and negative levels close normally.
	 */
	private void closeForLevel(int p_level) {
		if (p_level > 1) {
			closeLine(true);
		} else {
			closeLine(false);
		}
	}

	private void stopPlayback() {
		closeLine(false);
	}

	private void closeLine(boolean busy) {
		boolean closed = false;
		try {
			// another close started less than 4 seconds ago
			if (lastCloseTime != 0L && (PhoneCore.now() - lastCloseTime) < 4000L)
				return;
			lastCloseTime = PhoneCore.now();

			playing = false;

			if (bufferOne != null)
				bufferOne.clear();
			if (bufferTwo != null)
				bufferTwo.clear();

			// A busy request is dropped once engine.busyLevel exceeds 2.
			if (busy && engine.busyLevel > 2)
				busy = false;

			// Teardown goes to a LineOpener task of type 15 that receives this player and the busy
			// flag; the wait is capped at 1000 ms, so closeLine goes on even if the task has not
			// finished.
			LineOpener op = new LineOpener(engine);
			op.taskType = 15;
			op.player = this;
			op.busy = busy;
			op.start();
			op.waitWithTimeout(1000L);

			bytesWritten = 0;
			firstWriteTime = 0L;
			bytesWrittenTotal = 0;
			// Backlog above 4 shrinks to a quarter, e.g. 20 becomes 5; 4 or less is kept.
			if (backlog > 4) {
				backlog /= 4;
			}

			if (endpoint != null && endpoint.audioProcessor != null) {
				synchronized (engine.audioLock) {
					// Checked again under the lock and nulled after close, so concurrent closers
					// close the processor once.
					if (endpoint != null && endpoint.audioProcessor != null) {
						try {
							closed = true;
							endpoint.audioProcessor.close();
						} catch (Throwable e) {
						}
						endpoint.audioProcessor = null;
					}
				}
			}

			if (echoCanceller != null) {
				synchronized (engine.audioLock) {
					if (echoCanceller != null) {
						try {
							closed = true;
							echoCanceller.close();
						} catch (Throwable e) {
						}
						echoCanceller = null;
					}
				}
			}

			audioFormat = null;
			if (closed)
				log(5, "EVENT,audioplayer closeline finished");
			playing = false;
		} catch (Throwable e) {
			engine.logException(2, "audioplayer.CloseLine", e);
		}
		// Reached on every path except the early return, including after a caught exception, so a
		// later close is not blocked.
		lastCloseTime = 0L;
	}

	public final void startPlayer() {
		if (threadRunning)
			return;
		threadRunning = true;
		start();
	}

	private boolean reopenPlayer(int p_level) {
		boolean bret = false;
		try {
			phase = 1;
			log(3, "EVENT,reopen audio player from " + PhoneCore.intToStr(p_level)
					+ " with paypload " + PhoneCore.intToStr(payloadType)
					+ " and samplerate " + PhoneCore.floatToStr(sampleRate));

			engine.playerStarted = false;

			closing = false;

			stopPlayback();

			phase = 2;
			playing = false;

			if (audioTrack != null)
				PhoneCore.sleep(1L);

			// An endpoint state of 15 or more counts as terminated; the check is repeated before,
			// between and after attempts so a reopen stops once the call ends.
			if (endpoint != null && endpoint.state >= 15) {
				log(5, "EVENT,ep terminated");
				return false;
			}

			phase = 3;
			int tries = 0;
			int count = 7;
			while (tries < count) {
				if (openLine(tries, -1)) {
					bret = true;
					// burstCount counts opens that follow each other within 10 seconds; a longer
					// gap restarts it at 1.
					if ((PhoneCore.now() - lastOpenTime) > 10000L)
						burstCount = 0;
					burstCount++;
					lastOpenTime = PhoneCore.now();

					break;
				}
				
				if (endpoint != null && endpoint.state >= 15) {
					log(5, "EVENT,ep terminated");
					return false;
				}

				// A single 100 ms pause after the third failed attempt.
				if (tries == 2) {
					PhoneCore.sleep(100L);
				}
				tries++;
			}

			if (endpoint != null && endpoint.state >= 15) {
				log(5, "EVENT,ep terminated");
				return false;
			}

			phase = 4;
			// fall back to narrowband when the higher sample rate could not be opened
			if (!bret && sampleRate > 9000) {
				sampleRate = 8000;

				tries = 0;
				count = 5;
				while (tries < count) {
					if (openLine(tries, -1)) {
						bret = true;
						if ((PhoneCore.now() - lastOpenTime) > 10000L)
							burstCount = 0;
						burstCount++;
						lastOpenTime = PhoneCore.now();

						firstOpen = false;
						engine.wideband = false;
						
						// Each of the five codec settings is capped at 1 and widebandLevel is
						// zeroed after the narrowband fallback opens.
						if(engine.widebandCodecSetting1 > 1) 
                            engine.widebandCodecSetting1 = 1;
                        if(engine.widebandCodecSetting2 > 1)
                            engine.widebandCodecSetting2 = 1;
                        if(engine.widebandCodecSetting3 > 1)
                            engine.widebandCodecSetting3 = 1;
                        if(engine.widebandCodecSetting4 > 1)
                            engine.widebandCodecSetting4 = 1;
                        if(engine.widebandCodecSetting5 > 1)
                            engine.widebandCodecSetting5 = 1;
                        engine.widebandLevel = 0;

						break;
					} 
					
					if (endpoint != null && endpoint.state >= 15) {
						log(5, "EVENT,ep terminated");
						return false;
					}
					
					if (tries == 2) {
						PhoneCore.sleep(100L);
					}
					tries++;
				}
			}
		} catch (Throwable e) {
			engine.logException(2, "audioplayer.ReOpen", e);
			return false;
		}
		return bret;
	}

	/**
	 * Returns true only when audioDevice is 8, or is not 2 with bluetoothSetting above 1, and the
	 * router reports availability; the router is created and registered on first need.
	 */
	private boolean useBluetooth() {
		try {
			if (!(engine.audioDevice == 8
					|| (engine.audioDevice != 2 &&
						engine.bluetoothSetting > 1)))
				return false;

			if (bluetoothHelper == null){
				bluetoothHelper = AudioRouter.getInstance(engine.context);
				bluetoothHelper.register();
			}

			if (bluetoothHelper != null && bluetoothHelper.isAvailable()) {
				return true;
			}
			// Switching audioDevice to 2 makes later calls return false at the first check, and
			// the router is released.
			engine.audioDevice = 2;

			bluetoothHelper.unregister();
			bluetoothHelper.release();
			bluetoothHelper = null;
		} catch (Throwable e) {
			engine.logException(2, "audioplayer.MightuseBluetooth", e);
		}
		return false;
	}

	/**
	 * forcePlay records the result of the last open attempt, true after a failure and false after
	 * a success.
	 */
	public final boolean openLine(int tries, int timeout) {
		boolean ret = open(tries, timeout);

		forcePlay = !ret;

		return ret;
	}

}
