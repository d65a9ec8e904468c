/*
 * Decides, frame by frame, whether 16-bit little-endian PCM audio holds talk or silence, and in
 * modes 3 and 5 may rescale the samples in place. detect cuts the buffer into 160-byte frames of
 * 80 samples and hands each to processFrames. processFrames turns the mean absolute value, the
 * peak and a deviation into one level. It adds that level to the session's in or out statistics,
 * then runs a state machine that flips isTalking only after enough disagreeing frames. It also
 * keeps moving an adaptive threshold. All state lives in fields, so one instance must see one
 * stream's frames in order.
 */
package com.lanmelio.mizudroid.sipstack;

public final class SilenceDetector {
	boolean active = false;
	int invalidframecount = 0;
	SipEngine session = null;
	
	int upper_sanity_limit = 932767;
	/**
	 * Per-sample bounds; a sample outside them is only logged and is still counted.
	 */
	int max_frame_value = 932735;
	int min_frame_value = -932735;
	/**
	 * A level above max_signal_level marks the frame invalid; recovery needs a level below
	 * min_signal_level.
	 */
	int max_signal_level = 932635;
	int min_signal_level = 927000;
	
	/**
	 * Sentinel for "no signal frame seen yet", so the first signal frame always sets
	 * min_signal_peak.
	 */
	int min_signal_peak_unset = Integer.MAX_VALUE;
    /**
     * Durations in milliseconds, turned into frame counts by ceiling division on the first
     * processed frame.
     */
    int min_transition_duration = 80;
    int talk_to_silence_grace_ms = 3200;
    int silence_to_talk_grace_ms = 4800;
    /**
     * Starts at -2 so the first processFrames call fails the size check and computes the frame
     * counts.
     */
    int frame_size = -2;
    long lastThresholdAdjustTime = SipEngine.getTickCount();
    long lastModeChangeTimeRestart = SipEngine.getTickCount();
    boolean fast_changes = false;
    int modeChangeNum = 0;
    int num_of_transitions = 0;
    long start_time = 0;
    int threshold_changes = 0;
	boolean gainok = true;
	boolean pgainok = false;
	int num_of_silence_to_talk_frames = 0;
	int num_of_talk_to_silence_frames = 0;
	int num_of_svi_stat_frames = 0;
	boolean isTalking = false;
	/**
	 * 2 talk, 1 probably talk, -2 silence, -1 probably silence, as named in log.
	 */
	int vadstatus = 0;
	int vadstatuslast = 0;
	/**
	 * Counts consecutive frames whose level disagrees with isTalking; reset to 0 whenever a frame
	 * agrees.
	 */
	int futureState = 0;

	/**
	 * Zero means not yet initialised; processFrames sets it from the first frame whose level is
	 * above 1.
	 */
	int threshold = 0;
	int min_signal_peak = min_signal_peak_unset;
	int max_silence_level = 0;
	int signal_cnt = 0;
	int silence_cnt = 0;

	float autogain = 1;
	//autogain
	long level_time_window_ms=3000; //milliseconds
	long last_level_save_time=SipEngine.getTickCount(); // milliseconds
	long level_sample_num=0;
	long level_sample_sum=0;
	/**
	 * Any value below -999 marks that no baseline average has been stored yet.
	 */
	float last_avg_level=-1000;
	
	String szProfile = "";
	int mode = 2;
	String szCallId = "";
	boolean outbound = false;
	
	int currentlevel = 0;
	int szintzero = 0;
	
	
    
	public SilenceDetector(boolean _outbound, SipEngine _sess, int _mode, String _szProfile, String _szCallId) {
		outbound = _outbound;
		session = _sess;
		szProfile = _szProfile;
		mode = _mode;
		szCallId = _szCallId;
	    
	}

	final boolean isTalking() {
		return isTalking;
	}

	/**
	 * Levels 0 and 1 are written whenever a session exists; higher levels only up to
	 * session.logLevel.
	 */
	private void log(final int level, String szEvent) {
		if ( session != null && (level<=1 || level<=session.logLevel) ) {
			
			String szVadStatus;
			switch (vadstatus) {
				case 2 : szVadStatus = "Talk"; break;
				case 1 : szVadStatus = "Unknown, probably talk"; break;
				case -2 : szVadStatus = "Silence"; break;
				case -1 : szVadStatus = "Unknown, probably silence"; break;
				default : szVadStatus = "Unknown";
			}

			session.writeLog(level, szEvent+" [vad "+szProfile+" is in "+(isTalking?"TALKING":"SILENT")+" ("+szVadStatus+")"+" current level: "+session.intToStr(currentlevel)+", treshold: "+session.intToStr(threshold)+" minmax: "+session.intToStr(max_silence_level)+"-"+session.intToStr(min_signal_peak)+"]",false);
		}
	}
	
    /**
     * Adjusts autogain toward the ratio between the first window's average level and the current
     * window's average.
     */
    private void AutoGainControl(int frameLen) {
		
    	if (level_sample_num<10000) {
    		level_sample_sum += frameLen;
    		level_sample_num++;
    	}
    	long now = SipEngine.getTickCount();
    	if (now-last_level_save_time>level_time_window_ms && level_sample_num>0)
    	{
    		last_level_save_time=SipEngine.getTickCount();
    		// The sum is divided by the window length in milliseconds, not by the number of frames
    		// counted.
    		int avg_level=(int) (level_sample_sum/level_time_window_ms);
    		level_sample_sum=0;
    		level_sample_num=0;
    		
    		
    		// The first full window only stores the baseline and leaves autogain at 1.
    		if (last_avg_level<-999) // kezdeti helyzet
    		{
    			last_avg_level=avg_level;
    			return;
    		}
    		// With a baseline of 100 and a new average of 50 the ratio is 2.0, so a gain of 1
    		// becomes 1.2, then 1.44, and so on, capped at 4. A zero average makes the float
    		// division infinite, which steps the gain up.
    		float agRatio = (last_avg_level) / (avg_level);
    		
    		if (agRatio-autogain>0.2 || agRatio-autogain<-0.2 )
    		{
    			
    			if (agRatio>autogain) {  // kapunk 20%-nál több eltérést a tényleges erősítő és a remélt erősítés között akkor újraszámolunk
    				autogain *= 1.2;
                } else if(agRatio<autogain) {
                	autogain *= 0.8;
                }
    			
    			// While the gain is still converging, windows are 8 s long.
    			level_time_window_ms=8000;
    			if (autogain > 4) autogain=4; else if  (autogain < (float)0.25) autogain=(float)0.25;
    			
    			if (session.logLevel>=5) log(5,"EVENT,average signal level is "+session.intToStr(avg_level)+". auto gain set to: "+session.floatToStr(autogain));
    		}
    		else
    		{
    			// Once the gain is within 0.2 of the ratio, the window grows to 30 s and then to
    			// 60 s.
    			if (level_time_window_ms<30000) level_time_window_ms=30000; else level_time_window_ms=60000;
    		}
    	}
    	
    	
    }
	

	/**
	 * The length is used as a byte count: 160 bytes form one frame. The result is the isTalking
	 * state after the last frame.
	 */
	final boolean detect(byte[] buffer, int num_of_samples) {

		if (num_of_samples <= 0) {
			return false;
		}
		
		// A mode of 0 or less turns detection off, so every buffer counts as talk.
		if (mode <= 0) {
			return true;
		}
			
		if (num_of_samples == 160) {
			return processFrames(buffer, 0);
		}
		
		// For two frames the first still updates the state, but only the second frame's result is
		// returned.
		if (num_of_samples == 320) {
			processFrames(buffer, 0);
			return processFrames(buffer, 160);
		}

		if((num_of_samples % 160) == 0) {
			boolean result = false;
			for(int index=0; index<num_of_samples; index += 160) {
				result = processFrames(buffer, index);
			}
			return result;
		}

		// Other lengths are not analysed and report talk. The raised invalidframecount also sends
		// later valid frames down the invalid path until the count is worked back down.
		invalidframecount++;
		if( invalidframecount == 1 ) {
			if (session.logLevel>5) log(6, "WARNING,buffer length is unusable "+session.intToStr(num_of_samples));
		}
		vadstatus = 1;
		isTalking = true;
		return isTalking;
	}

    /**
     * Joins the low byte b1, masked to stay unsigned, with the sign-carrying high byte b2.
     */
    private static short toShort(final byte b1, final byte b2){
        return (short) ((b2 << 8) | (b1 & 0xFF));
    }

	private boolean processFrames(byte[] audio, int offset) {
		int buff;
		int currentMax = 0;
		double devsum = 0;

		// Ceiling division with 80 gives 1 frame to turn to talk, 40 frames to turn to silence and
		// 60 statistics frames.
		if (frame_size * 2 != 160) {
			frame_size = 80; // 160/2
			num_of_silence_to_talk_frames = (min_transition_duration + frame_size - 1) / frame_size;
			num_of_talk_to_silence_frames = (talk_to_silence_grace_ms + frame_size - 1) / frame_size;
			num_of_svi_stat_frames = (silence_to_talk_grace_ms + frame_size - 1) / frame_size;
		}

		currentlevel = 0;
		// Sums absolute sample values, then divides by 80 to get the mean absolute level. The
		// largest absolute value is kept as the peak.
		for (int i=offset; i < offset+160; i+=2) {
			buff = toShort(audio[i], audio[i+1]);
			if ((buff>max_frame_value) || (buff<min_frame_value)) {
				if (session.logLevel>5) log(6,"WARNING, invalid frame value: "+session.intToStr(buff));
			}
			if (buff<0) buff*=-1;
			currentlevel += buff;
			if (buff>currentMax) currentMax=buff;
		}
		
		currentlevel /= 80;
		
		// The raw mean level feeds the session's per-direction sum, count and maximum.
		if (outbound)
		{
			session.outLevelSum += currentlevel;
			session.outLevelCount++;
			if (currentlevel>session.outLevelMax) session.outLevelMax=currentlevel;		
			session.outLevelMeasured = true;
		}
		else
		{
			session.inLevelSum += currentlevel;
			session.inLevelCount++;
			if (currentlevel>session.inLevelMax) session.inLevelMax=currentlevel;
			session.inLevelMeasured = true;
		}

		// Spread of the signed samples around the mean absolute level, not around the signed mean.
		for (int i=offset; i < offset+160; i+=2) {
			buff = toShort(audio[i], audio[i+1]);
			devsum += Math.pow(buff-currentlevel, 2);
		}

        double stdev = Math.sqrt(devsum / 80);
        // combine mean, peak and standard deviation into one level
        currentlevel=(currentlevel+currentMax+(int)stdev)/25;
        
        // A frame with mean 1000, peak 1000 and stdev 500 gives (1000 + 1000 + 500) / 25 = 100.
        if (currentlevel < 0) {
			if (session.logLevel>5) log(6,"WARNING,invalid level value: "+session.intToStr(currentlevel));
			invalidframecount++;
		}
        else if(currentlevel > max_signal_level) {
            invalidframecount++;
            if( invalidframecount == 1 ) {
            	if (session.logLevel>5) log(5, "WARNING,signal is unusable "+session.intToStr(currentlevel));
            }
        }
        // While invalid frames are pending, each frame reports talk with status 1. Only a frame
        // whose level is between 0 and min_signal_level, excluding both ends, reduces the count.
        if( invalidframecount > 0 ) {
            // frame is invalid, decide if it is because the signal has returned to usable levels
            // by exactly reversing the detection

            // try to decrement the invalid frame counter
            if( currentlevel < min_signal_level && currentlevel > 0) {
                invalidframecount--;
                // did the frame count go to zero?
                if( invalidframecount <= 0 ) {
                	if (session.logLevel>5) log(5, "EVENT,signal return to usable "+session.intToStr(currentlevel));
                }
            }
            vadstatus = 1;
            isTalking = true;
            return isTalking;
        }


        // Auto gain runs only in mode 3 or 5 and when the session's audio enhancement is active.
        // It modifies the caller's buffer.
        if ((mode==3 || mode==5) && (session.isAudioEnhanceEnabled() || session.audioEnhanceLevel>0))
        {
        	AutoGainControl(currentlevel);
        	if (autogain != 1)
    		{
    			for (int i=offset; i < offset+160; i+=2) 
    			{
    				int sample= PcmUtils.readShort(audio, i);
    				int modif_sample = Math.round(autogain*sample);
    				// Clamps the scaled sample to -32767 through 32766 so the short cast cannot
    				// wrap.
    				short gained = (short)(  (modif_sample <= -32768) ? -32767 : ((modif_sample>=32767) ? +32766 : modif_sample)  ); // add saturation
    				PcmUtils.writeShort(gained,audio, i);
    			}
    		}
    		
        	// Mode 3 only applies gain and always reports talk, skipping detection.
        	if (mode==3)
        	{
        		return true;
        	}
        }
		
		boolean bSzintlezip;

        int moving_average_level = currentlevel;

		szintzero = moving_average_level;

		if( start_time == 0) {
			long _now = SipEngine.getTickCount();
			start_time = _now;
		}
		// A frame is loud only when its level is strictly above the threshold.
		bSzintlezip = moving_average_level > threshold;

		if (isTalking == bSzintlezip) {
			if (isTalking)
				vadstatus = 2;
			else
				vadstatus = -2;

			// hysteresis
			if (threshold - moving_average_level> -5 && threshold - moving_average_level< 5) {
				if (isTalking)
					vadstatus = 1;
				else
					vadstatus = -1;
			}

			futureState = 0;


	        long _now = SipEngine.getTickCount();
	        // While the state holds, every 13 s (25 s when fast_changes is set) the threshold is
	        // nudged up during talk, below 40000, or down during silence, above 10.
	        if( _now - lastThresholdAdjustTime > 25000 || (!fast_changes && _now - lastThresholdAdjustTime > 13000)) {
	            lastThresholdAdjustTime = _now;

	            if( bSzintlezip ) {
	                // too much talk, increase the threshold
	                if( threshold < 40000 ) {
	                	threshold_changes++;
	                    threshold += threshold_step();
	                    if (session.logLevel>5) log(6,"EVENT,Too much talk. increasing treshold to "+session.intToStr(threshold));
	                }
	            } else {
	                // too much silence, decrease the threshold
	                if( threshold > 10 ) {
	                	threshold_changes++;
	                    threshold -= threshold_step();
	                    if (session.logLevel>5) log(6,"EVENT,Too much silence. decreasing treshold to "+session.intToStr(threshold));
	                }
	            }
	        }

		} else {
			// With 1 frame needed, one loud frame turns silence into talk; talk needs 40 quiet
			// frames in a row to become silence.
			futureState++;
			if (futureState >= (isTalking ? num_of_talk_to_silence_frames : num_of_silence_to_talk_frames)) {
				isTalking = !isTalking;

				if (isTalking)
					vadstatus = 2;
				else
					vadstatus = -2;

				// hysteresis
				if (threshold - moving_average_level> -5 && threshold - moving_average_level< 5) {
					if (isTalking)
						vadstatus = 1;
					else
						vadstatus = -1;
				}

				if (session.logLevel>=4) if (session.isAudioEnhanceEnabled()) if (session.logLevel>5) log(4,"EVENT,Silence detection transition to "+(isTalking?"Talk":"Silent"));
				// The per-state statistics are restarted so the next adjustment sees only frames
				// from the new state.
				min_signal_peak = min_signal_peak_unset;
				max_silence_level = 0;
				signal_cnt = 0;
				silence_cnt = 0;
				// Restarting this timer delays the periodic nudge until the new state has lasted
				// its full interval.
				lastThresholdAdjustTime = SipEngine.getTickCount(); // a mode change utan arrebb szabad huzigalni a threshold-ot
				

				num_of_transitions++;
				long nowmod = SipEngine.getTickCount();
				// Mode changes are counted in windows that restart once 30 s have passed since the
				// last restart.
				if( nowmod - lastModeChangeTimeRestart > 30000 ) {
					modeChangeNum =0;
					lastModeChangeTimeRestart = nowmod;
				}
				modeChangeNum+=1;
				// More than 34 flips in a window (53 with fast_changes) lower the threshold by one
				// step on each further flip.
				if( modeChangeNum > 53 || (!fast_changes && modeChangeNum > 34)) { // tul aktiv mikrofon, tul sok kuszobszint valtas, threshold decrement
					threshold_changes++;
					threshold = threshold - threshold_step();
					if (session.logLevel>4) log(5,"EVENT,Too much mode change. decreasing treshold to "+session.intToStr(threshold));
				}
			} else {
			    // A pending change while talking lowers the status to 1 only after more than 5
			    // disagreeing frames.
			    if( isTalking && futureState  > 5) {
			        vadstatus=1;
			    } else if (! isTalking ) {
			        vadstatus=-1;
			    }
			}

		}

		// Example: the first frame has level 30 while the threshold is 0, so it flips silence to
		// talk, and the threshold becomes 30*2/3 = 20. Statistics start with the next frame.
		if( threshold == 0) {
			if( moving_average_level > 1) {
				threshold = moving_average_level * 2 / 3;
				if (session.logLevel>4) log(5, "EVENT,Silence detection threshold initialised to threshold "+session.intToStr(threshold));
			}
            if (isTalking) 
                vadstatus = 1; 
            else 
                vadstatus = -1; 
            return isTalking;
		}

		// Tracks the quietest loud frame and the loudest quiet frame since the last reset.
		if( bSzintlezip ) {
			if( moving_average_level < min_signal_peak ) min_signal_peak = moving_average_level;
            signal_cnt++;
		} else { // csend
			if( moving_average_level > max_silence_level ) max_silence_level = moving_average_level;
            silence_cnt++;
			
		}

		int num_of_measured_frames=0;

		// how many samples do we need before we adjust the threshold (again).
		if( num_of_transitions <= 12 && threshold_changes <= 4000 && SipEngine.getTickCount() - start_time <= 120000) {
			if( num_of_transitions < 2 && threshold_changes < 200 && SipEngine.getTickCount() - start_time<10000) {
				num_of_measured_frames = num_of_svi_stat_frames / 3;
			} else if( num_of_transitions < 6 && threshold_changes < 1000 && SipEngine.getTickCount() - start_time<40000) {
				num_of_measured_frames = num_of_svi_stat_frames;
			} else {
				num_of_measured_frames = num_of_svi_stat_frames * 2;
			}
		} else {
			num_of_measured_frames = num_of_svi_stat_frames * 3;
		}


		// Adjustment happens only after more frames than needed have been collected; the counters
		// are reset afterwards.
		if ((signal_cnt+silence_cnt) > num_of_measured_frames) {

			if( signal_cnt >= num_of_measured_frames ) {
				// mostly signal
                // set the new threshold to somewhere between the current
                // threshold and the lowest level seen.

				int too_much_transition_cnt;
				
				if ( SipEngine.getTickCount() - start_time> 120000 || threshold_changes>4000) too_much_transition_cnt=6;
				else
				if( num_of_transitions<2 && threshold_changes<200 && SipEngine.getTickCount() - start_time<10000) too_much_transition_cnt=2;
				else if( num_of_transitions<4 && threshold_changes<500 && SipEngine.getTickCount() - start_time<20000) too_much_transition_cnt=3;
				else if( num_of_transitions<8 && threshold_changes<1000 && SipEngine.getTickCount() - start_time<40000) too_much_transition_cnt=4;
				else
				if( num_of_transitions<18 && threshold_changes<2000 && SipEngine.getTickCount() - start_time<60000) too_much_transition_cnt=5;
				else
				too_much_transition_cnt=6;	

	            // Moves the threshold a fraction of the way toward the quietest loud frame. For
	            // example, threshold 20, minimum peak 50 and divisor 2 give 20+15 = 35.
	            int diff = (min_signal_peak - threshold) / too_much_transition_cnt;
	            if( diff != 0) {
	            	threshold_changes++;
	                threshold += diff;
	    			if (session.logLevel>6) log(6,"EVENT,Silence detection threshold increased to "+session.intToStr(threshold)+" (min: "+session.intToStr(min_signal_peak)+", delta: "+session.intToStr(diff)+", changes: "+session.intToStr(num_of_transitions)+")");
	            }
	        } else if( silence_cnt >= num_of_svi_stat_frames ) {
				// mostly silence
                // set the new threshold to somewhere between the current
                // threshold and the highest point during silence

				int diff = (threshold + max_silence_level) / 2 + 1;
	            // The silence branch tests against num_of_svi_stat_frames, 60, not the measured
	            // count. Threshold 40 and max silence 10 give a new threshold of 26.
	            if( threshold != diff) {
	            	threshold_changes++;
	    			if (session.logLevel>6) log(6,"EVENT,Silence detection threshold decreased to "+session.intToStr(diff)+" from "+session.intToStr(threshold)+" with sm "+session.intToStr(max_silence_level));
	                threshold = diff;
	            }

	        } else if( signal_cnt > silence_cnt ) {
	            // more signal than silence
	        	threshold_changes++;
	            // When neither side dominates but loud frames outnumber quiet ones, the threshold
	            // rises by one step.
	            threshold = threshold + threshold_step();
	            if (session.logLevel>5) log(6,"EVENT,Silence detection threshold incremented to "+session.intToStr(threshold)+" with "+session.intToStr(threshold_step())+" signal= "+session.intToStr(signal_cnt)+" "+session.intToStr(max_silence_level)+" silence= "+session.intToStr(silence_cnt)+" "+session.intToStr(min_signal_peak));
	        }


	        min_signal_peak = min_signal_peak_unset;
	        max_silence_level = 0;

	        signal_cnt = 0;
	        silence_cnt = 0;

		}
		
		
		
		// Logs only when the status differs from the previous frame's status.
		if (vadstatuslast!=vadstatus)
		{
			vadstatuslast=vadstatus;
			if (session.logLevel>5) log(6,"EVENT,vad status "+session.intToStr(vadstatus));
		}
		
		return isTalking;
	}

	/**
	 * Step size shrinks from 3 to 2 to 1 as transitions, threshold changes and elapsed time grow,
	 * using the same tiers as the measured-frame count.
	 */
	private int threshold_step() {
		if( num_of_transitions <= 12 && threshold_changes <= 4000 && SipEngine.getTickCount() - start_time <= 120000) {
			if( num_of_transitions < 2 && threshold_changes < 200 && SipEngine.getTickCount() - start_time<10000) {
				return 3;
			} else if( num_of_transitions < 6 && threshold_changes < 1000 && SipEngine.getTickCount() - start_time<40000) {
				return 2;
			} else {
				return 1;
			}
		} else {
			return 1;
		}
	}
}
