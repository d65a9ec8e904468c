/*
 * Counts changes in a one-minute window timed with SystemClock.elapsedRealtime. Once the count
 * reaches maxChangesPerMin, it records blockStart, and isAllowed then returns false. Callers
 * report each change through registerChange and check isAllowed before making one. logChange
 * writes the limiter's state at level 3 through the SipEngine logger when one is set.
 */
package com.lanmelio.mizudroid.sipstack;

import android.os.SystemClock;

public final class ChangeLimiter
{
    public long maxChangesPerMin = 60;
    public long changeCount = 0;
    public long windowStart = 0;
    public long lastChanged = 0;
    public long blockStart = 0;
    public String label = "";
    public SipEngine logger = null;

    public ChangeLimiter(SipEngine logger,long maxChangesPerMin, String label)
    {
        configure(logger,maxChangesPerMin,label);
    }
    
    public final void logChange(String log)
    {
        if(logger!=null && 3<=logger.logLevel)
            logger.log(3,new StringBuilder().append(log).append(" [changelimiter ")
                .append(label)
                .append(" maxchangepermin: ")
                .append(Long.toString(maxChangesPerMin))                
                .append(", changedcount: ")
                .append(Long.toString(changeCount))
                .append(" blockdfor: ")
                .append(Long.toString(lastChanged))
                .append(" lastchanged: ")
                .append(Long.toString((((SystemClock.elapsedRealtime()) - windowStart) / 1000 )))
                .toString(),false);
    }
    
    public final void registerChange()
    {
        if(blockStart!=0)
            return;
        
        // Starts a fresh window when more than 60000 ms have passed or the clock reads earlier
        // than windowStart. For example, a change 61 s after windowStart resets the count to 0 and
        // is then counted as 1.
        if(((SystemClock.elapsedRealtime())-windowStart>1000*60) || SystemClock.elapsedRealtime() - windowStart<0)
        {
            windowStart = SystemClock.elapsedRealtime();
            changeCount = 0;
        }
        
        ++changeCount;
        
        // With the default of 60, the 60th change within one window sets blockStart. From then on
        // registerChange returns at once and isAllowed is false.
        if(changeCount>=maxChangesPerMin)
        {
            blockStart = SystemClock.elapsedRealtime();
            logChange("EVENT,(warn) blocking changes" + (label.length()>0 ? (" for "+label) : "") + " (" + Long.toString(changeCount) + ")");
        }
    }

    public final boolean isAllowed()
    {
        if(blockStart==0)
            return true;
        return false;
    }

    /**
     * Resets windowStart and lastChanged but leaves changeCount and blockStart as they are, so a
     * limiter that is blocking stays blocked.
     */
    public final void configure(SipEngine logger2,long maxChangesPerMin2,String msgtag)
    {
        logger = logger2;
        maxChangesPerMin = maxChangesPerMin2;
        lastChanged = 0;
        windowStart = SystemClock.elapsedRealtime();
        label = msgtag;
    }


}
