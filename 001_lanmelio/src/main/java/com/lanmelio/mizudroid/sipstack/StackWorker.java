package com.lanmelio.mizudroid.sipstack;

import java.util.LinkedList;

/**
 * A background thread of the stack that runs posted jobs one after another, in order. Setting
 * stopRequested ends it after the current job; jobs still queued are dropped.
 */
public final class StackWorker extends Thread {

    public volatile boolean stopRequested = false;

    SipCore core = null;
    final LinkedList<Runnable> jobs = new LinkedList<Runnable>();

    public StackWorker(SipCore core) {
        this.core = core;
        setName("stackworker");
        setDaemon(true);
    }

    public final boolean post(Runnable job) {
        if (stopRequested || job == null) return false;
        synchronized (jobs) {
            jobs.add(job);
            jobs.notifyAll();
        }
        return true;
    }

    @Override
    public final void run() {
        if (core != null) core.registerThread("stackworker");
        while (!stopRequested) {
            Runnable job = null;
            try {
                synchronized (jobs) {
                    // the wait is short, so a stop flag set without notify is seen soon
                    if (jobs.isEmpty()) jobs.wait(200);
                    if (!jobs.isEmpty()) job = jobs.removeFirst();
                }
                if (job != null && !stopRequested) job.run();
            } catch (Throwable e) {
                if (core != null) core.logException(3, "stackworker", e);
            }
        }
        synchronized (jobs) {
            jobs.clear();
        }
    }
}
