/*
 * Runs audio playback for received call audio. Voice frames arrive through playFrame. When each
 * call has its own audio mode, canSwitchToEp and switchToEp decide which single call owns the
 * speaker. enqueueFrame then either hands frames to a lazily started AudioQueue or plays them
 * directly. terminatePlayback and closePlayer release the queues, codecs, audio mode, focus and
 * speaker route. terminatePlayback also folds this session's underrun and drop counters into
 * jitter history saved on the engine. computeJitterTrend reads that history back at the start of
 * the next session, and getTargetDelay turns the trend into a buffer depth.
 */
package com.lanmelio.mizudroid.sipstack;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import com.lanmelio.mizudroid.codec.BandCodec;

public final class AudioPlayer extends Thread {

    // Lifecycle / threads
    boolean active = false;
    /**
     * Read by terminatePlayback as one of the flags that force a close in per-endpoint audio
     * modes.
     */
    boolean running = false;
    /**
     * Set by forceStop and terminatePlayback before closePlayer runs, and set again after it.
     */
    boolean stopped = false;

    // Audio I/O
    public int deviceId = 0;
    AudioTrack audioTrack = null;
    AudioFormat audioFormat = null;
    AudioManager audioManager = null;
    public AEC echoCanceller = null;
    AudioProcessor audioProcessor = null;

    // Bluetooth / audio route state
    boolean bluetoothScoOn = false;
    /**
     * Chooses the branch closePlayer uses to undo speaker routing; case 4 is the only one that may
     * turn Bluetooth SCO off instead of the speakerphone.
     */
    int speakerMode = 0;
    /**
     * Scales the buffer depth in getTargetDelay: with the default 3, a growing trend gives 9, a
     * steady one 6, and a shrinking one caps maxDelay at 6.
     */
    int qualityLevel = 3;

    // Decoders / codecs
    Mediaench mediaEncoder = null;
    org.b.a.y narrowCodec = null;
    org.b.a.y speexDecoderUwb = null;
    BandCodec bandCodecPrimary = null;
    BandCodec bandCodecSecondary = null;
    BandCodec bandCodec48 = null;
    BandCodec bandCodec24 = null;

    // Playback queueing
    AudioQueue queue = null;
    AudioQueue queue2 = null;

    // Playback pacing and jitter metrics
    int avail = 0;
    int maxDelay = 0;
    int channelStep = 1;
    /**
     * Per-session event counters; computeJitterTrend converts them to rates per minute, and
     * terminatePlayback uses prebufferEvents and dropEvents to adjust jitterAllHistory.
     */
    int prebufferEvents = 0;
    int dropEvents = 0;
    int markerEvents = 0; // marker events per cycle

    int jitterDepth = 0;
    int dataCount = 0;

    /**
     * lastUnderrun and dropRecent drive jitterStartHistory in terminatePlayback, the value trusted
     * during the first seconds of the next session.
     */
    int lastUnderrun = 0;
    int dropRecent = 0;

    /**
     * Start of the measuring window: now minus idleTime is the PlayDiff divisor for all rates, and
     * history is only saved once it exceeds 25 seconds.
     */
    long idleTime = 0;

    long playCount = 0;

    float sampleRate2 = 8000;
    int channels = 1;
    public String currentDevice = "";
    public String openedDeviceName = "";
    private AudioRouteController bluetooth;
    private AudioFocusStrategy audioFocus;

    public int payloadType = 0;
    SipCore engine = null;

    PhoneApi callHandler = null;
    /**
     * Audio mode to restore on close; -3 means nothing was recorded, which also skips the
     * speaker-route restore. closePlayer always puts it back to -3.
     */
    int minGain = -3;
    boolean modeChanged = false;
    int deviceHashCode = 0;
    boolean deviceChanged = false;
    boolean needClose = false;
    boolean closingFlag = false;
    public boolean fallbackActive = false;
    String currentDevice2 = "";

    /**
     * 100 means no trend has been cached yet, which forces computeJitterTrend to recompute.
     */
    int cachedDecision = 100;
    long decisionTime = 0;

    /**
     * -1 until shouldUseQueue first decides; afterwards 0 means play directly and 1 means use the
     * queue.
     */
    int canQueueCache = -1;

    /**
     * Endpoint that currently owns playback in per-endpoint modes 2, 4 and 5; null means no call
     * owns it.
     */
    CallSession call = null;

    /**
     * Timing totals averaged in the closePlayer log line; they are reset only when logLevel is at
     * least 5.
     */
    long totalWriteTime = 0;
    long totalLineTime = 0;
    long totalDelay = 0;
    long totalPackets = 0;
    long totalSamples = 0;
    public int eventLow = 0;

    public final String getDeviceName()
    {
        try
        {
            // Fills currentDevice2 from currentDevice, then from the engine's device name. On
            // success, though, the method returns "A_<device type>_<deviceId>"; currentDevice2 is
            // only returned if building that string throws.
            if (currentDevice2.length() <= 0)
                currentDevice2 = currentDevice;
            if (currentDevice2.length() <= 0)
                currentDevice2 = engine.audioDeviceName;
            return "A_" + SipCore.intToStr(engine.audioDeviceType) + "_" + SipCore.intToStr(deviceId);
        } catch (Throwable e)
        {
            engine.reportError(2, "audioplayer.GetOpenedDeviceName", e);
        }
        return currentDevice2;
    }

    public final void forceStop()
    {
        log(5,"EVENT,audioplayer terminate forced");
        stopped = true;
        closePlayer();
        stopped = true;
    }

    public final void terminatePlayback(CallSession endpoint)
    {
	    int level  = 0;
	    // level records how far the method got, so the error report names the failing step.
	    try
	    {
	        level = 1;
	    	log(5, "EVENT,terminate audio playback" );
	
	        eventLow = 0;

	        deviceChanged = false;
	        closingFlag = true;
	        // Remembers the engine's current device name so a later switchToEp compares against
	        // it.
	        currentDevice = engine.audioDeviceName;
	        if (queue != null)
	        {
                // A failing queue shutdown is ignored so the remaining teardown still runs.
                try
                {
                    queue.shutdown();
                } catch (Throwable e)
                {
                }
                queue = null;
	        }
	        if (queue2 != null)
	        {
                try
                {
                    queue2.shutdown();
                } catch (Throwable e)
                {
                }
                queue2 = null; 
	        }

	        level = 2;
	        // per endpoint audio modes: the player stays open while it is still in use
	        if (engine.multiCallAudioMode == 2 || engine.multiCallAudioMode > 3)
	        {
	            if (call == endpoint && endpoint != null)
	            {
	                log(5, "EVENT,terminate audio playback for ep " + endpoint.id);
	                call = null;
	            }

	            level = 3;
	            // release the engine's references to this player
	            if ((engine.multiCallAudioMode == 2 || engine.multiCallAudioMode > 3) && this == engine.audioPlayer1)
	            {
	                engine.audioPlayer1 = null;
	                needClose = true;
	            }
	            if ((engine.multiCallAudioMode == 2 || engine.multiCallAudioMode > 3) && this == engine.audioPlayer2)
	            {
	                engine.audioPlayer2 = null;
	                needClose = true;
	            }
	            if ((engine.multiCallAudioMode == 2 || engine.multiCallAudioMode > 3) && this == engine.audioPlayer3)
	            {
	                engine.audioPlayer3 = null;
	                needClose = true;
	            }
	            if ((engine.multiCallAudioMode == 2 || engine.multiCallAudioMode > 3) && this == engine.audioPlayer4)
	            {
	                engine.audioPlayer4 = null;
	                needClose = true;
	            }

	            level = 4;
	            // Without any reason to close, the player stays open for the other calls, and the
	            // jitter history below is not updated.
	            if (!needClose && !fallbackActive && !stopped && !running && !engine.isClosing && !engine.isStopping)
	            {
	            	log(5, "EVENT,not closing audio play on terminate b");
	            	return;
	            }
	        }

	        level = 5;
	        // stopped is raised before closing so other paths see the player as finished.
	        stopped = true;
	        closePlayer();

	        closingFlag = true;
	        stopped = true;

	        level = 6;
	        // History is only updated for sessions longer than 25 seconds, so short calls do not
	        // skew it.
	        if (SipCore.now() - idleTime > 25000)
	        {

	            level = 7;
	            int devicehash = deviceHashCode;
	            int devicehash2 = deviceHashCode;
	            // A different device hash resets both histories to 0, so statistics from the
	            // previous device do not carry over.
	            if (devicehash != engine.audioDeviceHash)
	            { 
	                engine.jitterAllHistory = 0;
	                engine.jitterStartHistory = 0;
	            }
	            engine.audioDeviceHash = devicehash;
	            engine.audioDeviceHash2 = devicehash2;

	            level = 8;
	            // Rewards a buffer that mostly underran. For example, 12 prebuffer events and 2
	            // drops pass all four tests, so a negative value is first cleared and then raised
	            // by 2.
	            if (prebufferEvents > 10 && dropEvents < 4 && prebufferEvents > dropEvents * 5 &&  computeJitterTrend() >= 0)
	            {
	                if (engine.jitterAllHistory < 0) engine.jitterAllHistory = 0;
	                engine.jitterAllHistory += 2;
	            } 
	            else if (dropEvents > 14 && prebufferEvents < 6 && dropEvents > (prebufferEvents-2)*10 && computeJitterTrend() <= 0)
	            {
	                if (engine.jitterAllHistory > 0) engine.jitterAllHistory = 0;
	                engine.jitterAllHistory -= 2;
	            }
	            else if ( engine.jitterAllHistory > 0 )
	                engine.jitterAllHistory--;
	            else if ( engine.jitterAllHistory < 0 )
	                engine.jitterAllHistory++;

	            level = 9;
	            // Traced: a start history of 5 becomes 0 and then 2, while -3 becomes -1.
	            if (lastUnderrun > 6 && dropRecent <= 0 && lastUnderrun>dropRecent*3 && computeJitterTrend() >= 0)
	            {
	                if (engine.jitterStartHistory > 0) engine.jitterStartHistory = 0;
	                engine.jitterStartHistory += 2;
	            } 
	            else if (dropRecent > 7 && lastUnderrun < 3 && dropRecent > (lastUnderrun-2)*6 && computeJitterTrend() <= 0)
	            {
	                // Traced: -5 becomes 0 and then -2, while 3 becomes 1.
	                if (engine.jitterStartHistory < 0) engine.jitterStartHistory = 0;
	                engine.jitterStartHistory -= 2;
	            }
	            else if ( engine.jitterStartHistory > 0 )
	            	engine.jitterStartHistory--;
	            else if ( engine.jitterStartHistory < 0 )
	            	engine.jitterStartHistory++;

	            // Clamps the histories. jitterAllHistory below -18 becomes -18 and above 24
	            // becomes 18, so values from 19 to 24 pass unchanged.
	            if(engine.jitterAllHistory < -18)
	            	engine.jitterAllHistory = -18;
	            else if(engine.jitterAllHistory> 24)
	            	engine.jitterAllHistory = 18;
	            if(engine.jitterStartHistory < -18)
	            	engine.jitterStartHistory = -18;
	            else if(engine.jitterStartHistory> 18)
	            	engine.jitterStartHistory = 18;

	            level = 10;
	            // Persisted so the next session's computeJitterTrend can trust them during its
	            // first 3 to 7 seconds.
	            engine.saveIntSetting("stat_jitter_start", engine.jitterStartHistory);
	            engine.saveIntSetting("stat_jitter_all", engine.jitterAllHistory);
	            engine.saveIntSetting("audiodevicehash", engine.audioDeviceHash);
	            engine.saveIntSetting("audiodevicehash2", engine.audioDeviceHash2);

	            level = 11;
	            // Marks the call handler's activity at the time playback ended.
	            if ( callHandler != null)
	                callHandler.lastActivity2 = SipCore.now();

	            if (bluetooth != null)
	            {
	                // The route controller is deactivated only when audioRouteSetting is 10, but
	                // it is always stopped and released.
	                if(engine.audioRouteSetting == 10)
	                    bluetooth.setActive(false);
	                bluetooth.stop();
	                bluetooth.release();
	                bluetooth = null;
	            }

	            level = 12;
	            log(5, "EVENT,audio jitter history: start: " + SipCore.intToStr(engine.jitterStartHistory) + ", all: " + SipCore.intToStr(engine.jitterAllHistory) + " device: "+SipCore.intToStr(engine.audioDeviceHash));
	        }
	    }
	    catch (Throwable e)
	    {
	        engine.reportError(3, "audioplayer.TerminateX ("  + SipCore.intToStr(level) + ")", e);
	    }
    }

    // target play buffer depth, clamped to 0..17
    private int getTargetDelay()
    {
        int result;
        // Example with qualityLevel 3 and maxDelay 10: a positive trend gives 9, which is raised
        // to 10 because 9 < 10 and 9 < 12. A negative trend caps 10 at 6, and a zero trend gives
        // 6.
        if (computeJitterTrend() > 0)
        {
            result = 3 * qualityLevel;
            if (result < 3)
                result = 3;
            if (result < maxDelay && result < qualityLevel * 4)
                result = maxDelay;
        } 
        else if (computeJitterTrend() < 0)
        {
            result = maxDelay;
            if (result > 2 * qualityLevel)
                result = qualityLevel * 2;
        } 
        else
        {
            result = 2 * qualityLevel;
            if (result < 2)
                result = 2;
        }

        // Whatever branch ran, the depth ends up between 0 and 17.
        if (result < 0)
            result = 0;
        else if (result > 17)
            result = 17;

        return result;
    }

    // positive: grow the jitter buffer, negative: shrink it; the result is cached for 3 seconds
    private int computeJitterTrend()
    {
    	int targetResult = cachedDecision;

        // Recomputes when nothing is cached yet or 3 seconds have passed; decisionTime is stamped
        // first, so later calls in the window reuse the cache.
        if (cachedDecision == 100 || decisionTime == 0 || SipCore.now() - decisionTime >= 3000)
        {
            decisionTime = SipCore.now();
            long PlayDiff = SipCore.now() - idleTime;

            // During the first 3 seconds there are too few events, so only the device's saved
            // start history decides, using a threshold of ±4.
            if (PlayDiff < 3000)
            {
                // for the first 3 seconds trust the history value if any
                if (engine.jitterStartHistory > 4)
                	targetResult = 1;
                else if (engine.jitterStartHistory < -4)
                	targetResult = -1;
                else
                	targetResult = 0;
            } 
            else
            {
                // Subtracts one prebuffer event and one marker event, floored at 0, so a single
                // event counts as zero.
                int prebufferEvents1 = prebufferEvents-1;
                if (prebufferEvents1 < 0) prebufferEvents1 = 0;
                int marker1 = markerEvents-1;
                if (marker1< 0) marker1 = 0;

                // Rates per minute. For example, 3 drops over a PlayDiff of 30000 ms gives
                // 3*60000/30000 = 6.
                long met1 = (dropEvents * 60000) / PlayDiff; // drop events per minute
                long met2 = (prebufferEvents1 * 60000) / PlayDiff; // prebufferEvents per minute
                long met3 = (jitterDepth * 60000) / PlayDiff;
                long met4 = (dataCount * 60000) / PlayDiff;
                long met5 = (marker1 * 60000) / PlayDiff; // marker events per minute

                // subtract the marker events from the other metrics
                long Met2sum = met2 - met5;
                long Met4sum = met4 - met5;
                long Met3sum = met3 - met5 * 5; 

                if (Met2sum < 0) Met2sum = 0;
                if (Met3sum < 0) Met3sum = 0;

                int math = 0;
                // Drop rate score: 3 to 19 per minute gives -2, 1 to 2 or 20 to 699 gives -1, none
                // gives +1, and 700 or more gives 0.
                if (met1 > 2 && met1 < 20) math -= 2;
                else if (met1 > 0 && met1 < 700) math--;
                else if (met1 <= 0) math++;

                // Prebuffer rate score: 3 to 9 gives +2, 1 to 2 or 10 to 19 gives +1. None at all,
                // with no markers and no data events, gives -1.
                if (Met2sum > 2 && Met2sum < 10) math += 2;
                else if (Met2sum > 0 && Met2sum < 20) math+=1;
                else if (Met2sum <= 0 && met5 < 1 && Met4sum < 1) math--;

                // The jitter depth rate scores similarly. The -2 penalty for zero applies only
                // when adaptive jitter is on.
                if (Met3sum > 6 && Met3sum < 30) math += 2;
                else if (Met3sum > 2 && Met3sum < 300) math += 1;
                else if (Met3sum <= 0 && engine.adaptiveJitter && met5 < 1 && Met4sum < 1) math -= 2;

                if (Met4sum > 0) math++;

                // many marker events per minute => larger buffer is not increased further
                if (math > 0 && met5 > 6)
                {
                    math-=2;
                    if (math < 0) 
                        math = 0;
                } 
                else if (math > 0 && met5 > 3) 
                    math--;

                if ( PlayDiff < 7000 ) // first 7 seconds using device history values
                {
                    if (engine.jitterStartHistory > 4) 
                        math ++;
                    else if (engine.jitterStartHistory < -4) 
                        math--;
                }

                // With the default channelStep of 1, this always subtracts 1.
                if ( channelStep < 2 ) 
                    math--;
                else if ( channelStep > 3 ) 
                    math++;

                // Trace: 60 s with no drops (+1), 5 prebuffers giving rate 4 (+2), jitterDepth 10
                // giving rate 10 (+2) and channelStep 1 (-1) scores 4. Without adaptive jitter, a
                // drop rate of 3 to 9 forces -1, and that -1 is not cached.
                if (!engine.adaptiveJitter && met1 > 2 && met1 < 10)
                    targetResult = -1;
                else
                {
                	targetResult = math;
                	cachedDecision = targetResult;
                }
            }
        }
        else
        	targetResult = cachedDecision;


        return targetResult;
    }

    private boolean closePlayer()
    {
        try
        {
            log(5, "EVENT,audioplayer close");

            // After closing, currentDevice is empty until terminatePlayback or switchToEp sets it
            // again.
            currentDevice = "";

            // Queued packets are discarded before the line is closed and the codecs are destroyed.
            if (queue != null)
            {
                queue.clearAll(5);
            }
            if (queue2 != null)
            {
                queue2.clearAll(6);
            }

            stopSpeedup(13);
	    closeLineAsync();

            // Each codec is destroyed and its field nulled, so a second close skips it.
            if (bandCodecPrimary != null)
            {
                bandCodecPrimary.destroy();
                bandCodecPrimary = null;
            }
            if (bandCodecSecondary != null)
            {
                bandCodecSecondary.destroy();
                bandCodecSecondary = null;
            }

            if (bandCodec48 != null)
            {
                bandCodec48.destroy();
                bandCodec48 = null;
            }
            if (bandCodec24 != null)
            {
                bandCodec24.destroy();
                bandCodec24 = null;
            }


            try
            {
                // With no AudioManager, no mode or route was changed. The method returns early and
                // skips the statistics log and reset.
                if (audioManager == null)
                {
                    minGain = -3;
                    return true;
                }

                // Restores the mode only if this player changed it, a mode was recorded, and the
                // current mode differs.
                if (modeChanged)
                {
                    if (minGain != -3)
                    {
                        if (audioManager.getMode() != minGain)
                        {
                            log(5, "EVENT,audiotrick player reset mode to " + SipCore.intToStr(minGain) + " on close");
                            audioManager.setMode(minGain);
                        }
                    }
                }

                if (audioFocus != null)
                {
                    audioFocus.abandon();
                }

                // -----------------------------------------------------------------------------------------------------------------------
                // --- SPEAKER POS INPUT/OUTPUT ROUTE CONTROL - START
                // restore speaker routing
                if (engine.audioDeviceType == 2 && minGain != -3)
                {
                    if (engine.speakerSetting != 1)
                    {
                    	log(5, "EVENT,audio player remove speaker mode on close");
                        switch (speakerMode)
                        {
                            case 0:

                                // Very old SDKs, and "galaxy s" products below SDK 9, leave the
                                // speakerphone untouched.
                                if (engine.sdkVersion < 5 || (engine.sdkVersion < 9 && Build.PRODUCT != null && Build.PRODUCT.toLowerCase(SipCore.locale).indexOf("galaxy s") >= 0))
                                {
                                }
                                else if (Build.BRAND.equalsIgnoreCase("samsung") && (5 == engine.sdkVersion || 6 == engine.sdkVersion || 7 == engine.sdkVersion))
                                { // Samsung on API level 5 to 7
                                    // On these Samsung API levels the call is wrapped so a failure
                                    // is logged and does not abort the close.
                                    try
                                    {
                                        audioManager.setSpeakerphoneOn(false);
                                    } catch (Throwable e)
                                    {
                                        engine.logError(2, "audioplayer.setSpeakerphoneOff a", e);
                                    }
                                } else
                                {
                                    if (engine.sdkVersion >= 11)
                                    {
                                        log(5, "EVENT,audio player set communication mode2");

                                    }
                                    audioManager.setSpeakerphoneOn(false);
                                    log(5, "EVENT,audio player set communication mode ready2");
                                }
                                break;
                            case 1:
                                audioManager.setSpeakerphoneOn(false);
                                break;
                            case 2:
                                audioManager.setSpeakerphoneOn(false);
                                break;
                            case 3:
                                audioManager.setSpeakerphoneOn(false);
                                break;
                            case 4:
                                // Turns off SCO if this player had it on; otherwise turns off the
                                // speakerphone.
                                if (bluetoothScoOn)
                                {
                                    try
                                    { // turn off bluetooth mode
                                        bluetoothScoOn = false;
                                        audioManager.setBluetoothScoOn(false);
                                    } catch (Throwable e)
                                    {
                                        engine.logError(2, "audioplayer.setSpeakerphoneOff c", e);
                                    }
                                } else
                                {
                                    audioManager.setSpeakerphoneOn(false);
                                }
                                break;
                            case 5:
                                audioManager.setSpeakerphoneOn(false);
                                break;
                        }
                    }
                }
                // --- SPEAKER POS INPUT/OUTPUT ROUTE CONTROL - END
                // -----------------------------------------------------------------------------------------------------------------------

            } catch (Throwable e)
            {
                engine.reportError(3, "audioplayer.CloseInner", e);
            }

            // Reached even if the restore above threw, so the next open starts from the -3
            // sentinel.
            minGain = -3;

            if (engine.logLevel >= 5)
            {
                // The > 0 checks keep the averages from dividing by zero. Delay is averaged per
                // sample, and line and write times per packet.
                if (totalPackets > 0 && totalSamples > 0)
                {
                    log(5, "EVENT, average audio write time was " + SipCore.longToStr(totalDelay / totalSamples) + " " + SipCore.longToStr(totalLineTime / totalPackets) + " " + SipCore.longToStr(totalWriteTime / totalPackets) + " msec (" + SipCore.longToStr(totalWriteTime) + " msec for " + SipCore.longToStr(totalPackets) + " packets)");
                } else
                {
                    log(5, "EVENT,audioplayer close procedure finished.");
                }

                totalWriteTime = 0;
                totalLineTime = 0;
                totalDelay = 0;
                totalPackets = 0;
                totalSamples = 0;
            }

            return true;
        } catch (Throwable e)
        {
            engine.reportError(3, "audioplayer.Close", e);
        }
        return false;
    }

    // only one audio player can play at the same time so task is arbitered
    private boolean canSwitchToEp(CallSession endpoint)
    {
        try
        {
            // Outside modes 2, 4 and 5 all calls share one output, so no arbitration is needed.
            if (engine.multiCallAudioMode != 2 && engine.multiCallAudioMode != 4 && engine.multiCallAudioMode != 5)
                return true;

            // already switched to this endpoint = OK
            if (call == endpoint)
                return true;

            // no endpoint playing yet => switch
            if (call == null && endpoint != null)
                return true;

            // The rules are checked in order and the first match wins. An owner whose callState is
            // outside 7 to 15 gives way; a candidate outside that range is refused.
            if (call != null && (call.callState < 7 || call.callState > 15))
                return true;
            if (endpoint != null && (endpoint.callState < 7 || endpoint.callState > 15))
                return false;

            // An owner silent for more than 2.5 s loses the speaker. Because playFrame stamps the
            // candidate's lastAudioRx just before this call, the candidate's own silence checks
            // see an age near zero.
            if (call != null && SipCore.now() - call.lastAudioRx > 2500) // no audio rx from the current endpoint since more than 2.5 sec => switch
                return true;
            if (endpoint != null && SipCore.now() - endpoint.lastAudioRx > 2500) // no audio rx from this endpoint since more than 2.5 sec => keep
                return false;

            if (endpoint != null && call == null)
                return true;
            if (call != null && endpoint == null)
                return false;

            // A candidate in state 10 or above with a lower callState than the owner takes over.
            if (call != null && endpoint != null && endpoint.callState >= 10 && endpoint.callState < call.callState)
                return true;

            if (call != null && SipCore.now() - call.lastAudioRx < 1500) // if other call sending audio with in the past 1.5 seconds => keep
                return false;
            if (endpoint != null && SipCore.now() - endpoint.lastAudioRx < 1500) // if checked call sending audio with in the past 1.5 seconds => switch
                return true;

        } catch (Throwable e)
        {
            // After an error the owner is cleared and the switch is allowed, so audio is not stuck
            // on a broken call.
            engine.reportError(3, "audioplayer.CanSwitchToEp", e);
            call = null;
        }
        return true;
    }

    public final boolean playFrame(CallSession endpoint, byte[] data, int length, boolean chl, boolean noskip, String remoterecip, int remotePort, boolean fraction)
    {
        // Counts every frame offered, including frames that are suppressed later.
        playCount++;
        // Shared modes skip the ownership tracking entirely, and call is not updated.
        if (engine.multiCallAudioMode != 2 && engine.multiCallAudioMode != 4 && engine.multiCallAudioMode != 5)
        { 
            // shared audio
            return enqueueFrame(data, length, chl, noskip, remoterecip, remotePort, fraction);
        }

        if (endpoint != null)
            endpoint.lastAudioRx = SipCore.now();

        if (call == endpoint)
        {
            // already switched to this endpoint = OK
            return enqueueFrame(data, length, chl, noskip, remoterecip, remotePort, fraction);
        }

        if (canSwitchToEp(endpoint)) 
        {
            switchToEp(endpoint);
            return enqueueFrame(data, length, chl, noskip, remoterecip, remotePort, fraction);
        }

        // someone else using audio => we are not allowed to play
        return true;
    }

    private void switchToEp(CallSession endpoint)
    {
        try
        {    
            if (engine.multiCallAudioMode == 2 || engine.multiCallAudioMode == 4 || engine.multiCallAudioMode == 5)
            {
                // The new owner is set before the device check, so frames enqueued next are tagged
                // with it.
                call = endpoint;

                if (endpoint != null)
                {
                    log(2, "EVENT,switch audio to ep " + endpoint.id);
                } else
                    log(2, "EVENT,switch audio to common");

                if (call != null)
                {
                    // Takes the payload type from the new owner and picks up the engine's current
                    // device name.
                    payloadType = call.getPayloadType(true);
                    deviceChanged = false;
                    currentDevice = engine.audioDeviceName;
                }
                // there may be a pending audio device change awaiting, check by comparing currently opened and registered device
                if (!currentDevice.equals(openedDeviceName))
                {
                    if (currentDevice.length() > 0 && !currentDevice.equalsIgnoreCase("default"))
                    {
                        log(2, "EVENT,switch audio device from " + openedDeviceName + " to " + currentDevice);
                        reopenPlayer(844);
                        openedDeviceName = currentDevice;
                    }
                }
            }
        } catch (Throwable e)
        {
            engine.reportError(3, "audioplayer.SwitchToEp", e);
            call = null;
        }
    }

    public final boolean playFrame(CallSession endpoint, byte[] data, int length, String remoterecip, int remotePort, boolean fraction)
    {
        // Passes true for both chl and noskip.
        return playFrame(endpoint, data, length, true, true, remoterecip, remotePort, fraction);
    }

    private boolean shouldUseQueue()
    {
        // Once cached, the decision is not read from the settings again.
        if (canQueueCache == 0)
            return false;
        else if (canQueueCache == 1)
            return true;

        boolean OK = false;
        // A playQueueSetting of 0 or less disables queuing, above 1 forces it, and exactly 1 means
        // auto, which queues only when getDeviceClass is 4 or higher.
        if (engine.playQueueSetting <= 0)
        {
            canQueueCache = 0;
            OK = false;
        } else if (engine.playQueueSetting > 1)
        {
            canQueueCache = 1;
            OK = true;
        } else
        {
            // on "auto" decide by the device class
            if (engine.getDeviceClass() < 4)
            {
                canQueueCache = 0;
                OK = false;
            }
            else
            {
                canQueueCache = 1;
                OK = true;
            }
        }

        return OK;
    }

    private boolean enqueueFrame(byte[] data, int length, boolean chl, boolean noskip, String remoteIP, int remotePort, boolean isRTCP)
    {
	    int level  = 0;
	    try
	    {  
            level = 1;
	        // Empty or null frames, or an engine that is stopping, are rejected with false.
	        if (length <= 0 || data == null || engine.isStopping)
	            return false;

            level = 11;
	        // Without queuing, the frame is played directly on the caller's thread.
	        if (queue == null && !shouldUseQueue())
	        {
	            level = 12;
	            return playPacket(data, length, chl, noskip, remoteIP, remotePort, isRTCP);
	        }

            level = 2;
	        // The queue is created and started lazily on the first frame that needs it.
	        if (queue == null && shouldUseQueue())
	        {
	            level = 3;
	            queue = new AudioQueue(this, null, 0);
	            level = 31;
	            queue.start();
	            level = 32;
	        }

	        if (queue == null)
	        { 
	            if (engine.debugLevel >= 5)
	                log(5, "WARNING, no audio player queue");
	            return false;
	        }

            level = 4;
	        AudioData packet = new AudioData();
            level = 41;
	        // Tags the packet with the current owner, not with the endpoint the frame came from.
	        packet.endpoint = call;
            level = 42;
	        packet.length = length;
	        // The flags are stored as muted (chl), rtp (noskip) and ignored (isRTCP, the fraction
	        // argument of playFrame).
	        packet.muted = chl;
	        packet.rtp = noskip; 
	        packet.ignored = isRTCP;
            level = 43;
	        // The buffer is sized length + 64, or twice length + 64 when more than one channel is
	        // set, but only length bytes are copied in.
	        if (channels <= 1)
	            packet.data = new byte[length + 64];
	        else
	            packet.data = new byte[length * 2 + 64];
	        packet.address = remoteIP;
	        packet.port = remotePort;

            level = 5;
	        System.arraycopy(data, 0, packet.data, 0, length);

            level = 6;
	        // The result is whatever the queue reports for accepting the packet.
	        return queue.addPacket(packet);

	    } catch (Throwable e)
	    {
	        // The level number in the report shows which step threw.
	        engine.reportError(3, "audioplayer.PlayInnerT (" + SipCore.intToStr(level) + ")", e);
	    }
	    return false;
    }

}
