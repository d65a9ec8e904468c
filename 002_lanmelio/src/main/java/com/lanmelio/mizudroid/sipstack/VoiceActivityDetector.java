/*
 * Decides whether a stream of 16-bit PCM frames is talk or silence by comparing a per-segment
 * level against a threshold that adjusts itself, and can also rescale the samples in place for
 * automatic gain. processFrame splits each buffer into 160-byte segments and passes each one to
 * processSegment. processSegment computes the level, adds it to the shared AudioEngine totals
 * (outbound or inbound) and to the player's statistics, then updates talking and vadState.
 * isTalking and getState read those results, but first report silence when no frame has arrived
 * for more than a second. The mode decides how much work is done: zero or less skips detection,
 * while 3 and 5 turn on gain control.
 */
package com.lanmelio.mizudroid.sipstack;

import android.os.SystemClock;

/**
 * Simple VoiceActivityDetector. Can detect if there is audio (voice) activity or not
 * on the audio stream.
 */
public final class VoiceActivityDetector {

	/**
	 * Selects which of the engine's level totals (outbound or inbound) receives this detector's
	 * levels.
	 */
	public boolean outbound = false;
	/**
	 * Counts buffers with an odd length and out-of-range levels; while it is above zero, segments
	 * are never judged as silence.
	 */
	public int unusableCount = 0;
    public AudioEngine context = null;

    /**
     * Stays -2 until the first segment, then becomes 80, the number of samples in a 160-byte
     * segment, used as the divisor for the mean and the variance.
     */
    public int frameSize = -2;
	public long lastModeCheck = AudioEngine.getTickCount() , lastChangeWindowStart = AudioEngine.getTickCount();
	public int changesInWindow = 0,changeCount = 0; //total talk-silence,silence-talk changes
	public long startTime = 0;
	public int adjustCount = 0; //huge adjustments, used for slowing down adjustment with time
	public String name;
	/**
	 * minTalkFrames and minSilenceFrames are the numbers of consecutive disagreeing segments
	 * needed to leave talk or silence; windowFrames is the base size of the statistics window.
	 */
	public int mode,minSilenceFrames,minTalkFrames,windowFrames;
	public boolean talking;
    /**
     * Holds -2 for silence, -1 for probable silence, 1 for probable talk and 2 for talk, matching
     * the labels in logState.
     */
    public int vadState = 0;
    public int lastReportedState = 0;
    public int transitionFrames = 0; //talking/silence transition data
	/**
	 * Zero means the threshold has not been set yet; the first segment with a level above 1 sets
	 * it.
	 */
	public int threshold = 0; //adaptive silence threshold
	public int minLevel = Integer.MAX_VALUE; //signal minimum level since last silence
	public int maxSilenceLevel = 0; //max silence level since last signal
	public int talkCount = 0,silenceCount = 0;

	/**
	 * Sample multiplier used in modes 3 and 5, kept between 0.25 and 4.
	 */
	public float gain = 1.0f;
	/**
	 * Time between gain reviews: 3000 ms at first, 8000 ms after a gain change, then 30000 and
	 * 60000 ms while the gain stays stable.
	 */
	public long windowMs = 3000;
	public long lastGainUpdate = AudioEngine.getTickCount();
	public long  sampleCount = 0;
	public long levelSum = 0;
	/**
	 * -1000 marks that there is no reference yet; the first gain window's mean becomes the
	 * reference and is never replaced after that.
	 */
	public float averageLevel = -1000;
	
	public AudioPlayer session=null;
	/**
	 * elapsedRealtime of the last processFrame call that got a positive length in an active mode;
	 * zero turns off the stale-stream check.
	 */
	public long lastPacketTime = 0;
    /**
     * Is -1 before the stream first goes stale, 0 while it is stale and 1 once frames come back,
     * so that each change is logged only once.
     */
    public int vadStatus = -1;
    /**
     * The limiters are created on first use with the engine, a count and a label.
     */
    public ChangeLimiter processTimer=null;
    public ChangeLimiter invalidLengthTimer=null;
    public ChangeLimiter unusableTimer=null;
	
	public VoiceActivityDetector(boolean outbound, AudioEngine context, int mode, String name) {
		this.outbound=outbound;
        this.context=context;
		this.name=name;
		this.mode=mode;
	}

	/**
	 * Returns the last decision, but reports silence while frames are stale; talking itself is
	 * left unchanged, so the old result comes back once frames resume.
	 */
	public final boolean isTalking() {
        //no packets received for more than 1000 ms: treat it as silence
        if (lastPacketTime !=0 && SystemClock.elapsedRealtime()-lastPacketTime > 1000)
		{
            if (vadStatus!=0 && context.logLevel >5)
            {
                logState(6,"EVENT,vad status changed to silence because no packets received");
            }
            vadStatus = 0;
            return false;
        }
        if (vadStatus==0 && lastPacketTime !=0) //vad restored
		{
            if (context.logLevel >5)
            {
                logState(6,"EVENT,vad status restored because packets receive");
            }
            vadStatus = 1;
        }

        return talking;
	}

    /**
     * Uses the same stale check as isTalking, but returns -2 in place of vadState while more than
     * 1000 ms have passed since the last frame.
     */
    public final int getState() {
        //no packets received for more than 1000 ms: treat it as silence
        if (lastPacketTime !=0 && SystemClock.elapsedRealtime()-lastPacketTime > 1000)
        {
            if (vadStatus!=0 && context.logLevel >5)
            {
                logState(6,"EVENT,vad status changed to silence because no packets received");
            }
            vadStatus = 0;
            return -2;
        }

        if (vadStatus==0 && lastPacketTime !=0) //vad restored
        {
            if (context.logLevel >5)
            {
                logState(6,"EVENT,vad status restored because packets receive");
            }
            vadStatus = 1;
        }

        return vadState;
    }

    //logs the message with the current detector state appended
    public final void logState(int level, final String comment)
    {
        // Messages at level 1 or below are always logged; higher levels are logged only when they
        // do not exceed the engine's logLevel.
        if (context==null) return;
        if (level>1 && level>context.logLevel) return;
        StringBuilder sb=new StringBuilder();
        sb.append(comment);
        sb.append(" [vad ");
        sb.append(name);
        sb.append(" is in ");
        sb.append(talking?"TALKING":"SILENT");
        sb.append(" (");
        switch (vadState)
        {
            case -2: sb.append("Silence"); break;
            case -1: sb.append("Unknown, probably silence"); break;
            case 1: sb.append("Unknown, probably talk"); break;
            case 2: sb.append("Talk"); break;
            default: sb.append("Unknown"); break;
        }
        sb.append(") current level: ");
        sb.append(Integer.toString(currentLevel));
        sb.append(", treshold: ");
        sb.append(Integer.toString(threshold));
        sb.append(" minmax: ");
        sb.append(Integer.toString(maxSilenceLevel));
        sb.append("-");
        sb.append(Integer.toString(minLevel));
        sb.append("]");
		context.log(level,sb.toString(), false);
	}

	//processes 16 bit little endian PCM samples and returns true while talking
	public final boolean processFrame(byte[] frame, int length) {
		// Lengths are in bytes. A mode of zero or less returns talk without setting
		// lastPacketTime, so the stale check never applies in that mode.
		if (length<1) return false;
        if (mode <= 0) return true;

		lastPacketTime=SystemClock.elapsedRealtime();

        // For a multiple of 160, every segment updates the state but only the last one's result is
        // returned; for example, 480 bytes are read at offsets 0, 160 and 320.
        if (length == 160) return processSegment(frame, 0);
        else if (length == 320) {
            processSegment(frame, 0);
            return processSegment(frame, 160);
        }
        else if (length % 160 == 0) {
            boolean res=false;
            for (int i=0; i < length; i+=160) res=processSegment(frame, i);
            return res;
        }
        else
        {
            // Other lengths are not measured at all, and this count only goes down later, in
            // processSegment, once a usable level is seen.
            unusableCount++;
            if (unusableCount==1 && context.logLevel>5) logState(6,"WARNING,buffer length is unusable "+Integer.toString(length));
            if (invalidLengthTimer==null) invalidLengthTimer=new ChangeLimiter(context,10,"VADinvalidlength");
            // A detector that is already talking stays in talk; from silence it enters talk only
            // when the limiter allows it, and that entry is recorded with the limiter.
            if (talking || invalidLengthTimer.isAllowed()) //limit talking detection
            {
                if (!talking) invalidLengthTimer.registerChange();
                vadState = 1;
                return talking = true;
            }
            else
            {
                return talking;
            }
        }

	}

    /**
     * Examines the 160 bytes at offset. Its talk/silence switches are reported to processTimer,
     * and while that limiter refuses, the segment is taken as probable talk without being
     * measured.
     */
    public final boolean processSegment(byte[] frame, int offset) {
        if (processTimer==null) processTimer=new ChangeLimiter(context,130,"VADprocess");
        if (!processTimer.isAllowed()) //limit how often the level is checked
        {
            vadState = 1;
            return talking=true;
        }

		if (frameSize*2 != 160) { //set up vad engine for the proper frame size
			frameSize = 80;
            minSilenceFrames = 1;
            minTalkFrames = 60;
            windowFrames = 80;
		}

		//compute signal level (average magnitude)
		int maxLevel = 0;
		currentLevel = 0;
		// Reads 80 little-endian samples: the low byte is masked and the high byte keeps its sign
		// through the shift, giving values from -32768 to 32767, and sums their magnitudes while
		// tracking the peak.
		for(int i=offset ; i < offset+160 ; i+=2) {
	        int val = frame[i]& 0xff | frame[i + 1]<<8;
			if (val>932735 || val <-932735 )
			{
				if (context.logLevel >5) logState(6,"WARNING, invalid frame value: "+Integer.toString(val));
			}
			if (val < 0) val*=-1;
			currentLevel+=val;
			if (val>maxLevel) maxLevel = val;
		}
		// Mean magnitude; for example, 80 samples of ±1000 give 1000.
		currentLevel/=frameSize;

		// The engine totals receive this unscaled mean, before the rescaling below.
		if (outbound)
		{
            context.outboundLevelSum+=currentLevel;
            context.outboundLevelCount++;
            if (currentLevel>context.outboundLevelMax) context.outboundLevelMax=currentLevel;
            context.outboundLevelSet =true;
        }
		else
		{
            context.inboundLevelSum+=currentLevel;
            context.inboundLevelCount++;
            if (currentLevel>context.inboundLevelMax) context.inboundLevelMax=currentLevel;
            context.inboundLevelSet =true;

            // Only inbound detectors do this, and only when the engine has callLevelStats above
            // zero and a player with statistics is attached.
            if (context.callLevelStats >0 && session!=null && session.statistics!=null)
            {
                session.statistics.remoteVadSum+=currentLevel;
                session.statistics.remoteVadCount++;
                if (currentLevel>session.statistics.remoteVadMax) session.statistics.remoteVadMax=currentLevel;
                session.statistics.remoteVad =true;
            }
        }

		// Sum of squared distances of the signed samples from the mean magnitude, divided by 80.
		double stddev=0;
		for(int i=offset ; i< offset+160 ; i+=2) {
	        int val = (short)(frame[i]& 0xff | frame[i + 1]<<8);
	        stddev+=Math.pow(val-currentLevel,2);
		}
		stddev/=frameSize;
		// E.g. mean 1000, peak maxLevel 1000, deviation 1500 gives (1000+1000+1500)/25 = 140.
		currentLevel=(currentLevel+maxLevel+(int)Math.sqrt(stddev))/25;
        if (currentLevel<0)
        {
            if (context.logLevel >5) logState(6,"WARNING,invalid level value: "+Integer.toString(currentLevel));
            unusableCount++;
        }
        else if (currentLevel>932635)
        {
            unusableCount++;
            if (unusableCount==1 && context.logLevel >5) logState(5,"WARNING,signal is unusable "+Integer.toString(currentLevel));
        }

		// Each usable segment takes up to 2 off the count, so a count of 5 needs three usable
		// segments to reach zero.
		if (unusableCount>0)
        {
            if (currentLevel<927000 && currentLevel>0)
            {
                unusableCount--;
                if (unusableCount>0) unusableCount--;
                if (unusableCount<=0 && context.logLevel >5) logState(5,"EVENT,signal return to usable "+Integer.toString(currentLevel));
            }
            // While the signal is still unusable, the same limiter rule as for odd buffer lengths
            // decides whether to enter talk.
            if (unusableCount>0) //unusable signal - don't treat it as silence
            {
                if (unusableTimer==null) unusableTimer=new ChangeLimiter(context,10,"VADunusable");
                if (talking || unusableTimer.isAllowed()) //limit talking detection
                {
                    if (!talking) unusableTimer.registerChange();
                    vadState = 1;
                    return talking = true;
                }
                else
                {
                    return talking;
                }
            }
        }

		// The level used for detection was measured before the gain is applied, so the gain
		// changes only the outgoing samples.
		if (mode==3 || mode==5) //auto gain control enabled
		{
			if (context.isAudioActive() || context.audioActiveCount >0)
			{
				//collect signal level for the average
				if (sampleCount <10000) { //cap the number of samples per window
					levelSum+=currentLevel;
					sampleCount++;
				}

				// When a window closes, the reference is divided by the window's mean. If the gain
				// is more than 0.2 away from that ratio, the gain moves 20% toward it: with
				// reference 100 and mean 50 the ratio is 2.0, so a gain of 1.0 becomes 1.2.
				if (SystemClock.elapsedRealtime()-lastGainUpdate > windowMs && sampleCount>0) //check if it is time to update the gain value
				{
					lastGainUpdate=SystemClock.elapsedRealtime();
					int signalAvgLevel=(int)(levelSum/sampleCount);
					levelSum=0; //reset
					sampleCount=0;
					if (averageLevel<-999) averageLevel=signalAvgLevel;
					else
					{
						float avgcomp=averageLevel/signalAvgLevel;
						if (avgcomp-gain>0.2 || avgcomp-gain<-0.2)
						{

                            if (avgcomp > gain) gain *= 1.2;
                            else if (avgcomp < gain) gain *= 0.8;
                            windowMs=8000; //if we're unsure setup shorter window for recovery

							if (gain > 4) gain = 4;
							else if (gain < 1. / 4) gain = 0.25f;

							if (context.logLevel >=5) logState(5,"EVENT,average signal level is "+Integer.toString(signalAvgLevel)+". auto gain set to: "+Float.toString(gain));
						}
						else
						{
							// With the gain stable, the first stable review sets 30000 ms and
							// later ones set 60000 ms.
							if (windowMs<30000) windowMs=30000; //seems stable so check less often
							else windowMs=60000;
						}
					}
				}
							
				// Samples are rescaled in place and clamped to -32767..32766.
				if (gain!=1.0) { //apply the gain
					for(int i=0 ; i< 160 ; i+=2) {
						int val = SampleUtils.getSample(frame , i+offset);
						val=Math.round(val*gain);
						if (val<=-32768) val=-32767;
						else if (val>=32767) val=32766;
						SampleUtils.setSample(val, frame , i+offset);
					}
				}

				// Mode 3 returns talk here and leaves talking and vadState unchanged.
				if (mode==3) return true; //if automatic gain contol only then we don't need VAD
			}
		}

		// startTime is set on the first segment that reaches detection, and it drives the
		// age-based step sizes and window sizes.
		if (startTime == 0) startTime=SystemClock.elapsedRealtime();
        // A level must be strictly above the threshold to count as talk.
        boolean newTalk=(currentLevel > threshold);
	    if (talking==newTalk)
	    { //no transition
            if (talking) vadState = 2;
            else vadState = -2;
            // A level within 4 of the threshold is reported as probable; for example, threshold
            // 100 with level 103 gives 1 while talking.
            int diff = threshold - currentLevel;
            if (diff>-5 && diff<5)
            {
                if (talking) vadState = 1;
                else vadState = -1;
            }
	    	// Any segment that agrees with the current state cancels a pending transition.
	    	transitionFrames=0;
			//check if we should adjust silence threashold
			if (SystemClock.elapsedRealtime()-lastModeCheck > 25000L || SystemClock.elapsedRealtime()-lastModeCheck > 13000L)
			{
		    	lastModeCheck=SystemClock.elapsedRealtime();
		        // If more than 13 s pass without a transition, the threshold is nudged by size()
		        // toward the current state: up while talking (only while it is below 40000) and
		        // down while silent (only while it is above 10).
		        if (newTalk)
		        {
		        	if (threshold < 40000) { //not quite a silence in the signal
		        		adjustCount++;
		        		threshold += size();
		        		if (context.logLevel >5) logState(6,"EVENT,Too much talk. increasing treshold to "+Integer.toString(threshold));
		        	}
		        }
		        else { //it should always be silence in this case
		        	if (threshold>10)
		        	{
		        		adjustCount++;
		        		threshold -= size();
		    			if (context.logLevel >5) logState(6,"EVENT,Too much silence. decreasing treshold to "+Integer.toString(threshold));
		        	}
		        }
			}
	    }
	    else { //state changed, but we should consider if we should register change
	    			//do required number of frames have the same state, if not restore state, delay and continue
	    			transitionFrames++;
	    			// Leaving talk takes 60 consecutive quiet segments, while leaving silence
	    			// takes one loud segment. While leaving talk, vadState drops to probable talk
	    			// only after 5 such segments.
	    			if (transitionFrames < (talking ? minTalkFrames : minSilenceFrames)) { //out minimal required range
	    				//restore original status
                        if (talking && transitionFrames>5) vadState = 1;
                        else if (!talking) vadState = -1;
	    			}
	    			else { //stable enough, continue
						// After a switch, the window statistics are cleared and the 13 s threshold
						// check restarts.
						talking=!talking;
                        processTimer.registerChange();

						if (talking) vadState = 2;
                        else vadState = -2;
                        int diff = threshold - currentLevel;
                        if (diff>-5 && diff<5)
                        {
                            if (talking) vadState = 1;
                            else vadState = -1;
                        }

						if (context.logLevel >=4 && context.isAudioActive() || context.logLevel >6) logState(4,"EVENT,Silence detection transition to "+(talking?"Talk":"Silent"));

						minLevel=Integer.MAX_VALUE;
						maxSilenceLevel=0;
						talkCount=0;
						silenceCount=0;
				    	lastModeCheck=SystemClock.elapsedRealtime();
						changeCount++;
                        // Switches are counted in 30-second windows; once a window holds more than
                        // 34 switches, each further switch lowers the threshold by size().
                        if (SystemClock.elapsedRealtime()-lastChangeWindowStart > 30000)
                        {
                            changesInWindow=0;
                            lastChangeWindowStart=SystemClock.elapsedRealtime();
                        }
                        ++changesInWindow;
                        if (changesInWindow>53 || changesInWindow>34)
                        {
                            adjustCount++;
                            threshold -= size();
                            if (context.logLevel >4) logState(5,"EVENT,Too much mode change. decreasing treshold to "+Integer.toString(threshold));
                        }
		    		}
	    }
	    
	    	
		//no threshold yet: initialise it from the current level
		if (threshold==0) {
			// The first level above 1 sets the threshold to two thirds of that level, for example
			// 150 gives 100. Until then the segment is left out of the window statistics.
			if (currentLevel>1 ) { 
				threshold=currentLevel*2/3;
				if (context.logLevel >4) logState(5,"EVENT,Silence detection threshold initialised to threshold "+Integer.toString(threshold));
			}
			if (talking) vadState = 1;
			else vadState = -1;
			return talking;
		}
		
				
	    //talking/silence detection
	    if (newTalk) {
	    	// Within the window, minLevel tracks the lowest talk level and maxSilenceLevel tracks
	    	// the highest silence level.
	    	if (currentLevel<minLevel)
	    	{
	    		minLevel=(int)currentLevel;
	    	}
	    	talkCount++;
	    }
	    else {
	    	if (currentLevel>maxSilenceLevel) maxSilenceLevel=(int)currentLevel;
	    	silenceCount++;
	    }

        //window size for the talk/silence statistics
        int maxFrames = 0;
        // With windowFrames at 80, the window grows with age: 26 segments during the first 5 s
        // with no switches and fewer than 20 adjustments, 40 before 10 s, 80 before 35 s, 160 up
        // to 12 switches, 1500 adjustments or 100 s, and 240 after that.
        if (changeCount<=12 && adjustCount<=1500 && SystemClock.elapsedRealtime()-startTime <= 100000L)
        {
            if (changeCount<1 && adjustCount<20 && SystemClock.elapsedRealtime()-startTime <5000) maxFrames=windowFrames/3; //makes faster entry to proper window size
            else if (changeCount<2 && adjustCount<40 && SystemClock.elapsedRealtime()-startTime <10000) maxFrames=windowFrames/2; //makes faster entry to proper window size
            else if (changeCount<6 && adjustCount<500 && SystemClock.elapsedRealtime()-startTime <35000) maxFrames=windowFrames;
            else maxFrames=windowFrames * 2;
        }
        else maxFrames=windowFrames * 3;

		// When the window is full, at most one of three adjustments is made, and then the
		// statistics are cleared.
		if (talkCount+silenceCount>maxFrames) { 
			//full window sample check
			//signal is stable-> indicates that threshold should be less than low talk level
            int step=0;

            // For an all-talk window, the threshold moves a fraction of the way to the lowest talk
            // level, using a divisor from 2 to 6 that grows with age; for example, threshold 100
            // and minimum 160 early on give a step of 30.
            if (talkCount>=maxFrames) //drastic measures when too much talks
            {
                if (adjustCount>4000 || SystemClock.elapsedRealtime()-startTime >120000)
                    step = (minLevel-threshold)/6; //slower adjustment, think the previous were enough
                else if (changeCount<2 && adjustCount<200 && SystemClock.elapsedRealtime()-startTime <10000) step = (minLevel-threshold)/2; //makes faster entry on a difficult situation
                else if (changeCount<4 && adjustCount<500 && SystemClock.elapsedRealtime()-startTime <20000) step = (minLevel-threshold)/3;
                else if (changeCount<8 && adjustCount<1000 && SystemClock.elapsedRealtime()-startTime <40000) step = (minLevel-threshold)/4;
                else if (changeCount<18 && adjustCount<2000 && SystemClock.elapsedRealtime()-startTime <60000) step = (minLevel-threshold)/5;
                else step = (minLevel-threshold)/6;
                if (step!=0)
                {
                    ++adjustCount;
                    threshold+=step;
                    if (context.logLevel >6) logState(6,"EVENT,Silence detection threshold increased to "+Integer.toString(threshold)+" (min: "+Integer.toString(minLevel)+", delta: "+Integer.toString(step)+", changes: "+Integer.toString(changeCount)+")");
                }
            }
            else if (silenceCount>=windowFrames) {
                if (threshold !=(threshold+maxSilenceLevel)/2+1)
                {
                    ++adjustCount;
                    if (context.logLevel >6) logState(6,"EVENT,Silence detection threshold decreased to "+Integer.toString((threshold+maxSilenceLevel)/2+1)+" from "+Integer.toString(threshold)+" with sm "+Integer.toString(maxSilenceLevel));
                    threshold=(threshold+maxSilenceLevel)/2+1;
                }
            }
            else if (talkCount>silenceCount)
            {
                // In a mixed window where talk is the majority, the threshold rises by size(); a
                // window with a silence majority changes nothing.
                ++adjustCount;
                threshold+=size();
                if (context.logLevel >5) logState(6,"EVENT,Silence detection threshold incremented to "+Integer.toString(threshold)+" with "+Integer.toString(size())+" signal= "+Integer.toString(talkCount)+" "+Integer.toString(maxSilenceLevel)+" silence= "+Integer.toString(silenceCount)+" "+Integer.toString(minLevel));
            }
			minLevel=Integer.MAX_VALUE;
			maxSilenceLevel=0;
			talkCount=0;
			silenceCount=0;
		}

        // A change of vadState is logged only when it differs from the last one reported.
        if (lastReportedState != vadState)
        {
            lastReportedState = vadState;
            if (context.logLevel >5) logState(6,"EVENT,vad status "+Integer.toString(vadState));
        }

	    return talking;
	}

	//threshold adjustment step, larger at the start
	public final int size()
	{
		// Returns 3 during the first 10 s with fewer than 2 switches and fewer than 200
		// adjustments, 2 up to 40 s with fewer than 6 switches and fewer than 1000 adjustments,
		// and 1 otherwise.
		if ((changeCount<=12) && (adjustCount<=4000) && SystemClock.elapsedRealtime()-startTime <= 120000L)
		{
			if (changeCount <2 && adjustCount<200 && SystemClock.elapsedRealtime()-startTime <10000) return 3;
			else
			if (changeCount <6 && adjustCount<1000 && SystemClock.elapsedRealtime()-startTime <40000) return 2;
			else return 1;
		}
		else return 1;
	}

    /**
     * The last segment's level, shared with logState; it first holds the mean magnitude and is
     * then replaced by the scaled combination.
     */
    public int currentLevel=0;
}
