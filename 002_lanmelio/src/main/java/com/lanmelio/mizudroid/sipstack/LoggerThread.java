/*
 * Runs a low-priority background thread that drains log entries from a synchronized list and
 * writes them through SipCore.writeLog. Producers call enqueue, which bounds the backlog by entry
 * level and debugLevel. The run loop calls take, which waits on the list monitor until enqueue or
 * shutdown wakes it. While idle, flushIfIdle flushes core.logWriter at most about every 4.5
 * seconds. shutdown sets closing so that take stops waiting and the loop ends; an entry at level
 * 98222 makes take return null as if nothing were queued.
 */
package com.lanmelio.mizudroid.sipstack;

import android.os.SystemClock;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public final class LoggerThread extends Thread
{
    public long lastOverflowTime = 0;
    public SipCore core;
    public List queue = null;
    public volatile boolean closing = false;
    public volatile boolean stopped = false;

    public LoggerThread(SipCore core)
    {
        this.core = core;
        queue = Collections.synchronizedList(new LinkedList());
    }

    /**
     * Normally this only sets closing and wakes a waiting take. The catch path passes a
     * level-98222 record to writeLog and flushes the writer when log output is enabled.
     */
    public final void shutdown()
    {
        try
        {
            closing = true;
            List q = queue;
            if (q == null)
                return;
            synchronized (q)
            {
                q.notifyAll();
            }
        } catch (Throwable th)
        {
            try
            {
                core.writeLog(98222, null, false);
                if(core!=null)
                {
                    if(core.logOutputLevel<=0 || (core.logOutputLevel<=1 && core.debugLevel<=2))
                        return;
                                                        
                    if(!core.logFlushing && core.logWriter!=null)
                    {
                        core.logFlushing = true;
                        core.lastFlushTime = SystemClock.elapsedRealtime();
                        core.logWriter.flush();
                    }
                }
            } catch (Throwable ignored)
            {
            }
        }
    }
    
    
    public final void enqueue(LogEntry logEntry)
    {
        if (queue == null || stopped)
            return;
        
        // Nothing is dropped below 1000 queued entries; the level-based limits apply only past
        // that size.
        if(queue.size()>1000)
        {
            // Example: debugLevel 8 with queueSlack 0 gives 1+1+2 = 4. Level 1 and below then drop
            // above 4000 entries, levels 2 to 4 above 3200, level 5 and above above 2000.
            int debugLevelIndex = 1 + (core.debugLevel>5 ? 1 : 0) + (core.debugLevel>7 ? 2 : 0) + (core.debugLevel>9 ? 4 : 0) + (core.debugLevel>10 ? 8 : 0) + (core.debugLevel>11 ? 16 : 0) + SipCore.queueSlack;
                                
            if((logEntry.level<=1 && queue.size()>1000*debugLevelIndex) || (logEntry.level>1 && logEntry.level<5 && queue.size()>800*debugLevelIndex) || (logEntry.level>=5 && queue.size()>500*debugLevelIndex))
            {
                // At most one overflow warning is issued per 60 seconds: the incoming entry is
                // rewritten as a level-2 warning and still queued. Any other entry over the limit
                // is dropped.
                if(lastOverflowTime==0 || SystemClock.elapsedRealtime()-lastOverflowTime>60000)
                {
                    lastOverflowTime = SystemClock.elapsedRealtime();
                    logEntry.message = "WARNING, log queue overflow (" + Integer.toString(queue.size()) + "/" + Integer.toString(logEntry.level) + "/" + Integer.toString(debugLevelIndex) + "/" + Integer.toString(SipCore.queueSlack) + ")";
                    logEntry.level = 2;
                }
                else
                    return;
            }  
        }        
        
        // Adding and notifying under the list lock wakes a take that is waiting on the same list.
        synchronized (queue)
        {
            queue.add(logEntry);
            queue.notifyAll();
        }
    }

        
    public final LogEntry take()
    {
        try
        {
            List q = queue;
            if (q == null)
                return null;
            LogEntry logEntry = null;
            synchronized (q)
            {
                // While closing, in quiet mode or without a core, this waits in 200 ms steps;
                // otherwise it flushes if idle and waits up to 2000 ms. The loop ends when
                // stopped, or when closing with the list still empty.
                while (queue.isEmpty() && !stopped)
                {
                        if (closing || core==null || core.quietMode)
                            queue.wait(200);
                        else
                        {
                            flushIfIdle();
                            queue.wait(2000);
                        }
                    
                    if (closing && queue.isEmpty())
                    {
                        break;
                    }                        
                    
                }
                if (!queue.isEmpty())
                {
                    logEntry = (LogEntry) queue.remove(0);
                    if (logEntry != null)
                    {
                        // A level-98222 entry is a marker: it is removed and reported as null, so
                        // run treats it like an empty queue.
                        if (logEntry.level == 98222)
                            return null;
                    }
                }
            }
            return logEntry;
        } 
        catch (Throwable th)
        {
            // Failures are logged unless the whole core is exiting, and the caller gets null
            // either way.
            if (!SipCore.exiting)
            {
                core.logError(3, "LoggerGetData", th);
            }
            return null;
        }
    }

    
    public final void flushIfIdle()
    {
        try
        {
            if (closing)
                return;
            
            if(core==null || core.logOutputLevel<=0)
                return;

            // At output level 1, flushing also needs debugLevel above 2.
            if(core.logOutputLevel<=1 && core.debugLevel<=2)
                return;

            if(!core.logFlushing && core.logWriter!=null)
            {
                long now = SystemClock.elapsedRealtime();
                // Flushes when more than 4500 ms have passed since the last flush, or right away
                // the first time, while lastFlushTime is still 0. Setting logFlushing first stops
                // this method from starting another flush while the flag stays true.
                if(now-core.lastFlushTime>4500 || core.lastFlushTime==0)
                {
                    core.logFlushing = true;
                    core.lastFlushTime = SystemClock.elapsedRealtime();
                    core.logWriter.flush();
                }
            }
            
        } catch (Throwable th)
        {            
            core.logError(3, "LoggerCheckFlushToDisk", th);
        }

    }

    
    
    @Override
    public final void run()
    {
        try
        {
            core.setThreadName("Logger");
            int xnum = 0;

            try
            {
                // Makes this the lowest-priority Java thread and gives it the lowest Android
                // thread priority; a failure to set either is ignored.
                LoggerThread.this.setPriority(1);
            } catch (Throwable ignored)
            {
            }
            
            try
            {
                android.os.Process.setThreadPriority(19);                
            } catch (Throwable ignored)
            {
            }
            
            
            while (!stopped)
            {
                try
                {
                    // Once closing, the loop still takes and writes at most one more entry, then
                    // exits because stopped is set.
                    if (closing || core==null)
                    {
                        stopped = true;
                    }

                    LogEntry entry = take();

                    if (entry != null)
                    {                        
                        core.writeLog(entry.level, entry.message, entry.newline);
                        ++xnum;
                        // After every 1001 entries written without an idle pass, sleeps 1 ms so a
                        // long backlog does not occupy the CPU without pause.
                        if (xnum > 1000)
                        {
                            xnum = 0;
                            Thread.sleep(0);
                            Thread.sleep(1);
                        }
                    } 
                    else
                    {
                        xnum = 0;
                        flushIfIdle();
                        Thread.sleep(10);
                    }
                } catch (Throwable th1)
                {
                    // After a failure while running, waits 20 ms and then discards the whole
                    // backlog rather than retrying it.
                    if (!closing)
                    {
                        SipCore.sleep(20);
                        try
                        {
                            if (!queue.isEmpty())
                            {                                
                                synchronized (queue)
                                {
                                    queue.clear();
                                }
                            }
                        } catch (Throwable ignored)
                        {
                        }
                    }
                }
            }

        } catch (Throwable th)
        {
            // An error outside the per-entry handling ends the thread without calling shutdown.
            SipCore.logFatal("FATALCATCH: y4f35344r");
            return;
        }
        try
        {
            closing = true;
            shutdown();
        } catch (Throwable ignored)
        {
        }

    }
}
