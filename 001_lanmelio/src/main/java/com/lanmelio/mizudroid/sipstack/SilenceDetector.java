/*
 * Voice activity detection over 16-bit little-endian PCM, with an adaptive threshold and optional
 * automatic gain. processBuffer splits a buffer into 160-byte frames of 80 samples each.
 * processFrame derives a level for each frame, adds it to the session's or call's level
 * statistics, and may scale the samples in place. It then compares the level with a threshold,
 * tracks talk/silence hysteresis and keeps retuning the threshold from recent levels.
 * checkPacketTimeout relies on the packet time that processBuffer records, and reports silence
 * once no buffer has arrived for over a second.
 */
package com.lanmelio.mizudroid.sipstack;

public final class SilenceDetector
{
    boolean active = false;
    int unusableCount = 0;

    SipCore session = null;

    int maxFrameValueUnused = 932767;
    int frameMax = 932735;
    int frameMin = -932735;

    int unusableLevel = 932635;
    int usableLevel = 927000;

    int levelCeiling = Integer.MAX_VALUE;

    /**
     * Talk, silence and hold durations in ms; the first processed frame turns them into frame
     * counts by dividing by samplesPerStep and rounding up: 1, 60 and 80 frames.
     */
    int talkMs = 80;
    int silenceMs = 4800;
    int holdMs = 6400;
    /**
     * Starts at a value that fails the check in processFrame, so the frame counts are computed on
     * the first frame.
     */
    int samplesPerStep = -2;

    long lastAdjustTime = SipCore.now();
    long modeWindowStart = SipCore.now();
    /**
     * When true, the periodic threshold nudge waits 25 s instead of 13 s, and the mode-change
     * limit rises from 34 to 53.
     */
    boolean slowMode = false;
    int modeChanges = 0;
    int transitions = 0;
    long startTime = 0L;
    int adjustments = 0;

    boolean initialized = true;
    boolean vadEnabled = false;
    int talkFrames = 0;
    int silenceFrames = 0;
    int holdFrames = 0;
    boolean talking = false;
    // -2: silence, -1: probably silence, 1: probably talk, 2: talk
    int vadStatus = 0;
    int reportedStatus = 0;
    /**
     * Consecutive frames whose level disagrees with the current talking state; a state flip
     * happens when this reaches talkFrames or silenceFrames.
     */
    int pendingFrames = 0;
    int threshold = 0;
    /**
     * minLevel is the lowest talk level and maxSilenceLevel the highest silence level within the
     * current hold window; both are reset after each window and each transition.
     */
    int minLevel = levelCeiling;
    int maxSilenceLevel = 0;
    int talkCount = 0;
    int silenceCount = 0;

    float autoGain = 1.0f;

    /**
     * Length of the gain-averaging window, which adjustGain lengthens to 8 s, 30 s or 60 s
     * depending on how stable the gain is.
     */
    long gainWindowMs = 3000L;
    long lastGainTime = SipCore.now();
    long sampleCount = 0L;
    long levelSum = 0L;
    /**
     * A value below -999 marks that no reference average has been taken yet.
     */
    float averageLevel = -1000;

    String name = "";
    int mode = 2;
    String tag = "";
    boolean inbound = false;
    public AudioPlayer channel = null;

    long lastPacketTime = 0;
    int packetState= -1;

    RateLimiter processTimer = null;
    RateLimiter invalidTimer = null;
    RateLimiter unusableTimer = null;

    int currentLevel = 0;
    int lastLevel = 0;

    public SilenceDetector(boolean inb, SipCore s, int m, String nm, String t)
    {
        inbound = inb;
        session = s;
        name = nm;
        mode = m;
        tag = t;
    }

    /**
     * Returns false (silence) once more than 1000 ms have passed since processBuffer last stored a
     * packet time, and logs that change only once through packetState. When packets resume it
     * restores packetState and returns the current talking state. Before any packet has arrived it
     * simply returns talking.
     */
    final boolean checkPacketTimeout() {

        if (lastPacketTime != 0 && SipCore.now() - lastPacketTime > 1000) {
            if ( packetState != 0 ) {   //to avoid excessive logging to log file
                if ( session.logLevel > 5 ) logMessage(6, "EVENT,vad status changed to silence because no packets received");
                packetState = 0;
            }
            return false;
        }
        else
            if (packetState == 0 && lastPacketTime != 0) {
                if ( session.logLevel > 5 ) logMessage(6, "EVENT,vad status restored because packets receive");
                packetState = 1;
            }
        return talking;
    }

    private String statusLabel()
    {
        switch (vadStatus)
        {
            case -2:
                return "Silence";
            case -1:
                return "Unknown, probably silence";
            case 1:
                return "Unknown, probably talk";
            case 2:
                return "Talk";
        }
        return "Unknown";
    }

    /**
     * Messages at level 1 or lower are always written when a session exists; others only when the
     * session's logLevel allows them. Each message ends with the detector state, level, threshold
     * and window min/max.
     */
    final void logMessage(int level, String msg) {
        if ( session != null && (level <= 1 || level <= session.logLevel ) ) {
            session.log( level, msg + " [vad " + name + " is in " + (talking?"TALKING":"SILENT") + " (" + statusLabel() + ") current level: " + SipCore.intToString(currentLevel) + ", treshold: " + SipCore.intToString(threshold) + " minmax: " +  SipCore.intToString(maxSilenceLevel) + "-" + SipCore.intToString(minLevel) + "]", false);
        }
    }

    /**
     * Adds up to 10000 frame levels per window. When the window has elapsed, the first average
     * becomes the reference. Each later average gives idealGain = reference / average. If that is
     * more than 0.2 away from autoGain, the gain moves by a factor of 1.2 or 0.8 toward it and is
     * clamped to 0.25..4. Example: reference 100, average 50, gain 1.0 gives ideal 2.0 and a new
     * gain of 1.2.
     */
    private void adjustGain(int currentLevel)
    {
        if( sampleCount < 10000 )
        {
            levelSum += currentLevel;
            sampleCount++;
        }

        if ((SipCore.now() - lastGainTime > gainWindowMs) && sampleCount > 0)
        {
            lastGainTime = SipCore.now();

            int thisAvg = (int)(levelSum / sampleCount);
            levelSum = 0;
            sampleCount = 0;

            if (averageLevel < -999.0f)
            {
                averageLevel = thisAvg;
            }
            else
            {
                float idealGain = averageLevel / thisAvg;
                float changeRatio = idealGain - autoGain;
                if (changeRatio > 0.2 || changeRatio < -0.2)
                {
                    if (idealGain > autoGain) autoGain *=  1.2 ;
                    else if (idealGain < autoGain) autoGain *=  0.8;

                    // While the gain is still changing, the next check comes after 8 s; once it is
                    // stable, the windows grow to 30 s and then 60 s.
                    gainWindowMs = 8000;  //8sec

                    if(autoGain > 4.0) // +12db
                        autoGain = 4.0f;
                    else if(autoGain < 0.25) // -12db
                        autoGain = 0.25f;

                    if ( session.logLevel >= 5 ) logMessage(5, "EVENT,average signal level is " + SipCore.intToString(thisAvg) + ". auto gain set to: " + SipCore.floatToString(autoGain));
                }
                else if (gainWindowMs < 30000) //30sec
                    gainWindowMs = 30000L;
                else
                    gainWindowMs = 60000L;
            }
        }
    }

    /**
     * Returns true for talk. An empty buffer returns false, and mode 0 or below returns true
     * without analysis. For multi-frame buffers only the last frame's result is returned.
     */
    final boolean processBuffer(byte[] pcmData, int pcmDataLen)
    {
        if(pcmDataLen <= 0)
            return false;

        if (mode <= 0)
            return true;

        lastPacketTime = SipCore.now();

        if (pcmDataLen== 160)
        {
            return processFrame(pcmData, 0);
        }

        if (pcmDataLen == 320)
        {
            processFrame(pcmData, 0);
            return processFrame(pcmData, 160);
        }

        if (pcmDataLen % 160 == 0)
        {
            boolean f = false;
            for (int i = 0; i < pcmDataLen; i += 160)
                f = processFrame(pcmData, i);
            return f;
        }

        // A length that is not a multiple of 160 cannot be split into frames, so it is treated as
        // talk. Entering talk this way from silence is gated and counted by invalidTimer.
        unusableCount++;
        if (unusableCount == 1 &&  session.logLevel > 5 ) logMessage(6, "WARNING,buffer length is unusable " + SipCore.intToString(pcmDataLen));

        if(invalidTimer == null)
            invalidTimer = new RateLimiter(session, 10,"VADinvalidlength");

        if (talking || invalidTimer.isWithinLimit())
        {
            if (!talking)
                invalidTimer.count();

            vadStatus = 1;
            talking = true;
        }

        return talking;
    }

    /**
     * Little-endian: b1 is the high byte and keeps its sign, while b0 is masked to an unsigned low
     * byte.
     */
    private static short bytesToShort(byte b0, byte b1) {
        return (short) ((b1 << 8) | (b0 & 0xFF));
    }

    private boolean processFrame(byte[] pcmData, int offset)
    {
        if(processTimer == null)
            processTimer = new RateLimiter(session, 50,"VADprocess");

        // When processTimer is not within its limit, the frame is reported as talk without
        // analysis; the timer is counted at each talk/silence transition.
        if(!processTimer.isWithinLimit())
        {
            vadStatus = 1;
            talking = true;
            return true;
        }

        if (samplesPerStep * 2 != 160)
        {
            samplesPerStep = 80;
            talkFrames = (talkMs + samplesPerStep - 1) / samplesPerStep;
            silenceFrames = (silenceMs + samplesPerStep - 1) / samplesPerStep;
            holdFrames = (holdMs + samplesPerStep - 1) / samplesPerStep;
        }

        // The first pass sums the absolute sample values to get the mean absolute level of the 80
        // samples, and tracks the peak in level.
        currentLevel = 0;
        int level = 0;
        int frameLen = offset + 160;
        for(int i = offset; i< frameLen; i+=2)
        {
            int data = bytesToShort(pcmData[i], pcmData[i + 1]);

            int dataLevel;
            if (data > frameMax || data < frameMin)
            {
                if ( session.logLevel > 5 ) logMessage(6, "WARNING, invalid frame value: " + SipCore.intToString(data));
            }

            dataLevel = (data < 0) ? (data * -1) : data;
            currentLevel += dataLevel;
            if (dataLevel > level) level = dataLevel;
        }

        currentLevel /= samplesPerStep;

        // The session and call statistics receive the mean absolute level, before currentLevel is
        // replaced below.
        if(inbound) {
            session.inLevelSum += currentLevel;
            session.inLevelCount ++;
            if(currentLevel > session.inLevelMax)
                session.inLevelMax = currentLevel;
            session.inLevelUpdated = true;
        }
        else {
            session.outLevelSum += currentLevel;
            session.outLevelCount ++;
            if(currentLevel > session.outLevelMax)
                session.outLevelMax = currentLevel;
            session.outLevelUpdated = true;

            if(session.callLevelStats > 0 && channel != null && channel.call != null) {
                channel.call.levelSum += currentLevel;
                channel.call.levelCount ++;
                if(currentLevel > channel.call.levelMax)
                    channel.call.levelMax = currentLevel;
                channel.call.levelUpdated = true;
            }
        }

        // Deviation is measured from the mean absolute level, not from the signed mean. Level =
        // (peak + mean + stdDev) / 25. Example: samples alternating +1000/-1000 give mean 1000,
        // peak 1000, stdDev about 1414, so the level is 3414 / 25 = 136.
        double variance = 0.0;
        for(int i = offset; i< frameLen; i+= 2)
        {
            variance += Math.pow(bytesToShort(pcmData[i], pcmData[i+1]) - currentLevel, 2.0);
        }

        variance /= samplesPerStep;
        double stdDev = Math.sqrt(variance);
        int peak = level;
        int level1 = (peak + currentLevel + (int)stdDev ) / 25;
        currentLevel = level1;

        // Negative or too-high levels increase unusableCount; each later frame below usableLevel
        // removes up to two counts.
        if (level1 < 0)
        {
            if ( session.logLevel > 5 ) logMessage(6, "WARNING,invalid level value: " + SipCore.intToString(level1));
            unusableCount++;
        } else if (level1 > unusableLevel) {
            unusableCount++;
            if (unusableCount == 1 && session.logLevel > 5) logMessage(5, "WARNING,signal is unusable " + SipCore.intToString(level1));
        }

        if(unusableCount > 0) {
            if (level1 < usableLevel && level1 > 0) {
                unusableCount--;
                if (unusableCount>0) unusableCount--;
                if (unusableCount <= 0) {
                    if (session.logLevel > 5) logMessage(5, "EVENT,signal return to usable " + SipCore.intToString(level1));
                }
            }

            // While the signal counts as unusable, the frame skips threshold logic and is reported
            // as talk; entry from silence is gated by unusableTimer.
            if (unusableCount > 0) {

                if(unusableTimer == null)
                    unusableTimer = new RateLimiter(session, 10,"VADunusable");

                if (talking || unusableTimer.isWithinLimit()) {

                    if (!talking)
                        unusableTimer.count();

                    vadStatus = 1;
                    talking = true;
                }

                return talking;
            }
        }

        // Modes 3 and 5 apply auto gain when debug is on or autoGainMode is positive. Samples are
        // scaled in place and clamped to -32767..32766. Mode 3 then returns true without any talk
        // detection.
        if (mode == 3 || mode == 5)
        {
            if ( session.isDebugEnabled() || session.autoGainMode > 0)  {
                adjustGain(level1);
                if (autoGain != 1.0) {
                    for (int i = offset; i < frameLen; i += 2) {
                        int p = PcmSamples.readSample(pcmData, i);
                        p = Math.round(autoGain * p);
                        if (p <= -32768)
                            p = -32767;
                        else if (p >= 32767)
                            p = 32766;
                        PcmSamples.writeSample((short) p, pcmData, i);
                    }
                }

                if(mode == 3 )
                    return true;
            }
        }

        lastLevel = level1;
        if (startTime == 0L)
            startTime = SipCore.now();
        // Agreement with the current state gives a firm status of 2 or -2, or 1 or -1 when the
        // level is within 5 of the threshold, and clears pendingFrames.
        boolean flag = level1 > threshold;
        if (talking == flag)
        {
            if (talking)
                vadStatus = 2;
            else
                vadStatus = -2;

            if (threshold - level1 > -5 && threshold - level1 < 5)
                if (talking)
                    vadStatus = 1;
                else
                    vadStatus = -1;

            pendingFrames = 0;

            // If the state has not changed for 13 s (25 s in slowMode), the threshold is raised
            // while talk persists (only below 40000) or lowered while silence persists (only above
            // 10).
            if ( ( (SipCore.now() - lastAdjustTime > 25000L) || (!slowMode && SipCore.now() - lastAdjustTime > 13000L) ) )
            {
                lastAdjustTime = SipCore.now();
                if (flag) {
                    if (threshold < 40000) {
                        adjustments++;
                        threshold += thresholdStep();
                        if ( session.logLevel > 5 ) logMessage(6, "EVENT,Too much talk. increasing treshold to " + SipCore.intToString(threshold));
                    }
                } else if (threshold > 10) {
                    adjustments++;
                    threshold -= thresholdStep();
                    if ( session.logLevel > 5 ) logMessage(6, "EVENT,Too much silence. decreasing treshold to " + SipCore.intToString(threshold));
                }
            }
        }
        else
        {
            pendingFrames++;
            // Hysteresis: entering talk takes talkFrames (1) disagreeing frames, and returning to
            // silence takes silenceFrames (60).
            if (pendingFrames >= (talking ? silenceFrames : talkFrames) )
            {
                talking = !talking;
                processTimer.count();

                if (talking)
                    vadStatus = 2;
                else
                    vadStatus = -2;

                if (threshold - level1 > -5 && threshold - level1 < 5)
                    if (talking)
                        vadStatus = 1;
                    else
                        vadStatus = -1;

                if ( (session.logLevel >= 4 && session.isDebugEnabled() ) || session.logLevel > 6 ) {
                    logMessage(4, "EVENT,Silence detection transition to " + ((talking) ? "Talk" : "Silent"));
                }

                minLevel = levelCeiling;
                maxSilenceLevel = 0;
                talkCount = 0;
                silenceCount = 0;
                lastAdjustTime = SipCore.now();
                transitions++;
                // Transitions are counted in 30 s windows; more than 34 (53 in slowMode) in one
                // window lowers the threshold, as frequent flipping suggests it sits inside the
                // speech level range.
                if (SipCore.now() - modeWindowStart > 30000L)
                {
                    modeChanges = 0;
                    modeWindowStart = SipCore.now();
                }
                modeChanges++;
                if (modeChanges > 53 || ((!slowMode && modeChanges > 34)))
                {
                    adjustments++;
                    threshold -= thresholdStep();
                    if ( session.logLevel > 4 ) logMessage(5, "EVENT,Too much mode change. decreasing treshold to " + SipCore.intToString(threshold));
                }
            }
            else if(talking && pendingFrames > 5)
            {
                vadStatus = 1;
            }
            else if(!talking)
            {
                vadStatus = -1;
            }
        }

        // The first frame with a level above 1 sets the threshold to two thirds of that level,
        // e.g. 80 gives 53. Until then every frame returns here with a tentative status.
        if (threshold == 0)
        {
            if (level1 > 1)
            {
                threshold = 2 * level1 / 3;
                if ( session.logLevel > 4 ) logMessage(5, "EVENT,Silence detection threshold initialised to threshold " + SipCore.intToString(threshold));
            }
            if (talking)
                vadStatus = 1;
            else
                vadStatus = -1;

            return talking;
        }

        int i1;
        if (flag)
        {
            if (level1 < minLevel)
                minLevel = level1;
            talkCount++;
        }
        else
        {
            if (level1 > maxSilenceLevel)
                maxSilenceLevel = level1;
            silenceCount++;
        }

        // The hold window size shrinks early in the call to adapt faster: holdFrames/3 (26
        // frames), /2 (40), 80 or 160 frames depending on transitions, adjustments and elapsed
        // time, and 240 once those limits are passed.
        if (transitions <= 12 && adjustments <= 1500 && SipCore.now() - startTime <= 100000L)
        {
            if (transitions <= 0 && adjustments < 20 && SipCore.now() - startTime < 5000L)
                i1 = holdFrames / 3;
            else if (transitions < 2 && adjustments < 40 && SipCore.now() - startTime < 10000L)
                i1 = holdFrames / 2;
            else if (transitions < 6 && adjustments < 500 && SipCore.now() - startTime < 35000L)
                i1 = holdFrames;
            else
                i1 = holdFrames * 2;
        }
        else
            i1 = holdFrames * 3;

        // Once a window fills, the threshold is retuned. A window of nearly all talk raises it by
        // a fraction of the gap to the quietest talk level: with minLevel 90 and threshold 53
        // early on, it rises by 37/2 = 18 to 71. A long silence run moves it to the midpoint with
        // the loudest silence level plus 1: threshold 53 and maxSilenceLevel 20 give 37.
        if (talkCount + silenceCount > i1)
        {
            if (talkCount >= i1)
            {
                if (adjustments <= 4000 && SipCore.now() - startTime <= 120000L)
                {
                    if (transitions < 2 && adjustments < 200 && SipCore.now() - startTime < 10000L)
                        level = (minLevel - threshold) / 2;
                    else if (transitions < 4 && adjustments < 500 && SipCore.now() - startTime < 20000L)
                        level = (minLevel - threshold) / 3;
                    else if (transitions < 8 && adjustments < 1000 && SipCore.now() - startTime < 40000L)
                        level = (minLevel - threshold) / 4;
                    else if (transitions < 18 && adjustments < 2000 && SipCore.now() - startTime < 60000L)
                        level = (minLevel - threshold) / 5;
                    else
                        level = (minLevel - threshold) / 6;
                }
                else
                    level = (minLevel - threshold) / 6;

                if (level != 0)
                {
                    adjustments++;
                    threshold += level;
                    if ( session.logLevel > 6 ) logMessage(6, "EVENT,Silence detection threshold increased to " + SipCore.intToString(threshold) + " (min: " + SipCore.intToString(minLevel) + ", delta: " + SipCore.intToString(level) + ", changes: " + SipCore.intToString(transitions) + ")");
                }
            }
            else if (silenceCount >= holdFrames)
            {
                int j = (threshold + maxSilenceLevel) / 2 + 1;
                if (threshold != j)
                {
                    adjustments++;
                    if ( session.logLevel > 6 ) logMessage(6, "EVENT,Silence detection threshold decreased to " + SipCore.intToString(j) + " from " + SipCore.intToString(threshold) + " with sm " + SipCore.intToString(maxSilenceLevel));
                    threshold = j;
                }
            }
            else if (talkCount > silenceCount)
            {
                adjustments++;
                threshold += thresholdStep();
                if ( session.logLevel > 5 ) logMessage(6, "EVENT,Silence detection threshold incremented to " + SipCore.intToString(threshold) + " with " + SipCore.intToString(thresholdStep()) + " signal= " + SipCore.intToString(talkCount) + " " + SipCore.intToString(maxSilenceLevel) + " silence= " + SipCore.intToString(silenceCount) + " " + SipCore.intToString(minLevel));
            }

            minLevel = levelCeiling;
            maxSilenceLevel = 0;
            talkCount = 0;
            silenceCount = 0;
        }

        if ( reportedStatus != vadStatus) {
            reportedStatus = vadStatus;
            if ( session.logLevel > 5 ) logMessage(6, "EVENT,vad status " + SipCore.intToString(vadStatus));
        }
        return talking;
    }

    /**
     * Step size for threshold nudges: 3 very early (fewer than 2 transitions, fewer than 200
     * adjustments, under 10 s), 2 up to 6 transitions, 1000 adjustments and 40 s, and 1 after
     * that.
     */
    private int thresholdStep()
    {
        int i;
        if (transitions <= 12 && adjustments <= 4000 && SipCore.now() - startTime <= 120000L)
            if (transitions < 2 && adjustments < 200 && SipCore.now() - startTime < 10000L)
                i = 3;
            else if (transitions < 6 && adjustments < 1000 && SipCore.now() - startTime < 40000L)
                i = 2;
            else
                i = 1;
        else
            i = 1;
        return i;
    }

}
