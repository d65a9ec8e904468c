/*
 * Runs the phone's main loop on its own thread. If the phone has no SipCore, it creates and
 * attaches one, then starts audio, the stack and the runtime, and calls processTimerTick
 * repeatedly until phone.moduleStatus reaches 7. Between ticks it waits 10 ms, 100 ms or up to 7
 * s, depending on whether the last tick did work and whether the core is idle. When a tick does no
 * work, it also logs device state, lowers echo-cancellation settings under high CPU during a call,
 * saves settings every 30 minutes and refreshes call status. On exit it clears pending call state,
 * stops the phone and sets moduleStatus to 11.
 */
package com.lanmelio.mizudroid.sipstack;

public final class PhoneMainThread extends Thread
{
    PhoneApi phone = null;

    public PhoneMainThread(PhoneApi target) {
        this.phone = target;
    }

    @Override
    public final void run() {
        // Breadcrumb of the last step reached. Each catch below logs it, so a logged exception can
        // be placed within run.
        int visited = 0;
        setName("webphonemain");
        // Local alias of phone; both names refer to the same object for the whole run.
        PhoneApi thread_phone = phone;
        // 1 while the idle label is set, 2 after it was replaced on leaving idle
        int idleWaits = 0;
        try {
            visited = 1;
            // A second start on the same phone finds the flag already set and returns from run at
            // once, without reaching the shutdown block at the end.
            if (phone.echoEnabled)
                return;
            phone.echoEnabled = true;

            // A status of 5 or more, left by an earlier run, is reset to 0 so the loop condition
            // below can hold again.
            if (phone.moduleStatus >= 5)
                phone.moduleStatus = 0;
            visited = 2;
            if (phone.core != null)
                phone.core.setThreadName("wmain");
            phone.setStage(1);
            visited = 3;
            try {
                visited = 4;
                // Creation errors are logged and swallowed. If core is still null afterwards, the
                // next dereference throws into the outer catch, which then logs through
                // SipCore.logError.
                if (phone.core == null) {
                    visited = 5;
                    phone.setStage(2);
                    visited = 6;
                    phone.core = new SipCore(phone.context, phone.sipStack);
                    phone.core.setLabel("wp999");
                    visited = 7;
                    phone.core.attachPhone(phone);
                    visited = 8;
                    phone.setStage(3);
                    phone.log(4, "EVENT,common initialized 999");
                }
            }
            catch (Throwable e_) {
                SipCore.logError("ERROR: errdsfede",e_);
            }
            visited = 9;
            phone.core.setThreadName("webphonemain");
            phone.setStage(4);
            visited = 10;
            phone.connected = true;
            phone.core.wakeRequested = false;
            phone.core.sleepRequested = false;
            SipCore.fastMode = false;
            phone.onInit();
            phone.log(4, "EVENT,main thread started");
            phone.setStage(5);
            visited = 11;
            // The startup calls run in this fixed order, and each one runs only if every earlier
            // one returned without throwing.
            phone.core.initAudio();
            phone.core.setActive(false);
            phone.setStage(6);
            phone.startStack();
            visited = 12;
            phone.afterStart();
            phone.setStage(7);
            // timerRan holds whether the previous tick reported work or a maintenance step ran.
            // Starting it at true makes the first loop pass wait only 10 ms.
            boolean timerRan = true;
            long lastLongCheck = SipCore.nowMillis();
            long lastProbe = SipCore.nowMillis();
            phone.core.setEnabled(true);
            phone.core.startRuntime(true, false, false);
            visited = 13;
            // Raised only if still lower, so a value of 7 or more set meanwhile is kept and the
            // loop is skipped.
            if (phone.moduleStatus < 5)
                phone.moduleStatus = 5;
            phone.setStage(8);
            visited = 14;
            phone.processTimerTick();
            visited = 15;
            while (phone.moduleStatus < 7) {
                try {
                    visited = 16;
                    phone.setStage(9);
                    // Idle wait: when the last tick did nothing and the core is idle, it sleeps in
                    // 100 ms steps, at most 70 of them (7 s). It leaves early when pendingCount is
                    // non-negative, an audio failure is flagged, calls are queued, a stop is
                    // requested, the core leaves idle or a wake is requested.
                    if (!timerRan && phone.core.isIdle()) {
                        visited = 17;
                        phone.setStage(10);
                        // The wp1 label is set once per idle period; idleWaits stays 1 until the
                        // core is seen leaving idle.
                        if (idleWaits != 1) {
                            idleWaits = 1;
                            phone.core.setStepLabel("wp1");
                        }
                        visited = 18;
                        for (int i_ = 0; i_ < 70; i_++) {
                            phone.core.waitMs(100);
                            if ((thread_phone.core.pendingCount >= 0) || (thread_phone.audioFailure) || ((phone.pendingCalls != null) && (phone.pendingCalls.size() > 0)) || (phone.moduleStatus >= 7) || !phone.core.isIdle() || phone.core.wakeRequested)
                                break;
                        }
                    }
                    else if (!timerRan) {
                        // Not idle but the last tick did no work: poll every 100 ms. After a busy
                        // tick, only 10 ms.
                        phone.core.waitMs(100);
                    }
                    else {
                        phone.core.waitMs(10);
                    }
                    // Checked straight after waiting, so a stop noticed during the wait skips the
                    // tick.
                    if (phone.moduleStatus >= 7)
                        break;
                    visited = 19;
                    // The label changes to wp2 only once, on the first pass where the core is no
                    // longer idle after an idle wait.
                    if (idleWaits == 1 && !phone.core.isIdle()) {
                        idleWaits = 2;
                        phone.core.setLabel("wp2");
                    }
                    visited = 20;
                    phone.setStage(11);
                    timerRan = phone.processTimerTick();
                    phone.setStage(12);
                }
                catch (Throwable e_) {
                    thread_phone.core.log(1,"timerb 1x (" + SipCore.formatInt(visited) + ")", e_);
                }
                visited = 21;
                try {
                    visited = 22;
                    phone.setStage(13);

                    // Maintenance runs only on passes where the tick did no work.
                    if (!timerRan) {
                        visited = 23;
                        phone.setStage(14);
                        // The probe interval is 20 s, or 5 s when the core was touched within the
                        // last 40 s.
                        int probeInterval = 20000;
                        if (SipCore.nowMillis() - phone.core.lastTouchTime < 40000)
                            probeInterval = 5000;
                        // A probe is due in three cases: after 30 intervals in any state; after 3
                        // intervals when not idle; or after one interval while speaking and
                        // touched within 32 s. Example: touched 10 s ago, speaking, last probe 6 s
                        // ago gives an interval of 5000, and 6000 > 5000, so it probes.
                        if (SipCore.nowMillis() - lastProbe > probeInterval * 30 || (!phone.core.isIdle() && SipCore.nowMillis() - lastProbe > probeInterval * 3) || (SipCore.nowMillis() - phone.core.lastTouchTime < 32000 && phone.core.isSpeaking() && SipCore.nowMillis() - lastProbe > probeInterval)) {
                            visited = 24;
                            phone.setStage(15);
                            lastProbe = SipCore.nowMillis();
                            phone.core.refreshStats();
                            visited = 25;
                            // The state summary is built and logged only when the core's logLevel
                            // is above 3.
                            if (thread_phone.core.logLevel > 3) {
                                visited = 26;
                                phone.setStage(16);
                                String state = "";
                                if (phone.core.isIdle())
                                    state = state + "in idle: yes,";
                                else
                                    state = state + "in idle: no,";
                                int devIdle = phone.core.devIdleState();
                                if (devIdle == 1)
                                    state = state + " devidle: yes, ";
                                else if (devIdle == 0)
                                    state = state + " devidle: no, ";
                                else
                                    state = state + " devidle: unk, ";
                                int interactive = phone.core.interactiveState();
                                if (interactive == 1)
                                    state = state + " interactive: yes ";
                                else if (interactive == 0)
                                    state = state + " interactive: no ";
                                else
                                    state = state + " interactive: unk ";
                                state = state + "(" + SipCore.formatInt(phone.core.screenState) + "), ";
                                if (phone.core.isCharging())
                                    state = state + " charging: yes, ";
                                else
                                    state = state + " charging: no, ";
                                if (phone.core.isOnline(false))
                                    state = state + " isonline: yes, ";
                                else
                                    state = state + " isonline: no, ";
                                if (phone.core.isRegistered())
                                    state = state + " registered: yes ";
                                else
                                    state = state + " registered: no ";
                                state = state + SipCore.formatInt(phone.core.getRegistrationState()) + ", ";
                                if (phone.core.isSpeaking())
                                    state = state + " speaking: yes, ";
                                else
                                    state = state + " speaking: no, ";
                                visited = 27;
                                state = state + " forcewifi: " + SipCore.formatInt(phone.core.forceWifi) + ", ";
                                if (phone.core.isWifiEnabled())
                                    state = state + " wifienabled: yes, ";
                                else
                                    state = state + " wifienabled: no, ";
                                if ((phone.core.wifiLock != null) && (phone.core.wifiLock.isHeld()))
                                    state = state + " wifilock: yes, ";
                                else
                                    state = state + " wifilock: no, ";
                                visited = 28;
                                if ((phone.core.backgroundLock != null) && (phone.core.backgroundLock.isHeld()))
                                    state = state + " backgroundlock: yes, ";
                                else
                                    state = state + " backgroundlock: no, ";
                                if ((phone.core.cpuLock != null) && (phone.core.cpuLock.isHeld()))
                                    state = state + " cpulock: yes, ";
                                else
                                    state = state + " cpulock: no, ";
                                if ((phone.core.proximityLock != null) && (phone.core.proximityLock.isHeld()))
                                    state = state + " proximitylock: yes, ";
                                else
                                    state = state + " proximitylock: no, ";
                                if (phone.core.isAirplaneMode())
                                    state = state + " AIRPLANEMODE, ";
                                if (phone.core.getPowerSaveMode() == 1)
                                    state = state + " POWERSAVING, ";
                                visited = 29;
                                Runtime info = Runtime.getRuntime();
                                // free holds the heap in use, total minus free memory; the log
                                // line converts it to megabytes.
                                long free = info.totalMemory() - info.freeMemory();
                                visited = 30;

                                // cpu is the sample at cpuIndex in cpuLoads; avg comes from
                                // getCpuAvg.
                                phone.log(5, "EVENT, " + state + " mem: " + SipCore.formatValue(SipCore.toMegabytes(free)) + "-0 MB, cpu: " + SipCore.formatValue(phone.core.cpuLoads[phone.core.cpuIndex]) + "%, avg: " + SipCore.formatValue(phone.core.getCpuAvg()) + "%, threads: " + SipCore.formatInt(Thread.activeCount()));
                            }
                            visited = 31;

                            // High-load check. It needs any one of the four aec flag conditions, a
                            // last CPU check between 15 s and 180 s ago, and an active call. The
                            // load must then be average above 84, or short average above 77 with
                            // the cpuIndex sample above 87.
                            if ((phone.core.aecFlagA == 1 || phone.core.aecFlagB == 1 || phone.core.aecFlagC == 0 || phone.core.aecFlagD == 1) && SipCore.nowMillis() - phone.core.lastCpuCheckTime > 15000 && SipCore.nowMillis() - phone.core.lastCpuCheckTime < 180000 && phone.core.isSpeaking() && (phone.core.getCpuAvg() > 84 || (phone.core.getCpuAvgShort() > 77 && phone.core.cpuLoads[phone.core.cpuIndex] > 87))) {
                                visited = 32;
                                // Severe case: short average above 92, or above 82 with the sample
                                // above 93. Example: a short average of 85 with a sample of 95
                                // qualifies, since 85 > 82 and 95 > 93.
                                if (phone.core.getCpuAvgShort() > 92 || (phone.core.getCpuAvgShort() > 82 && phone.core.cpuLoads[phone.core.cpuIndex] > 93)) {
                                    visited = 33;
                                    phone.setStage(17);

                                    phone.core.aecLevel = 2;
                                    // Forcing happens only when no earlier off-period is still
                                    // running, that is, when aecOffUntil is 0 or already past.
                                    if (phone.core.aecOffUntil == 0 || phone.core.aecOffUntil < SipCore.nowMillis()) {
                                        visited = 34;
                                        phone.core.aecForced = true;
                                        // The first severe hit, with aecCalcState at 0 or below
                                        // and enhancements on, moves aecCalcState to 1 and
                                        // persists it under doaeccalculated.
                                        if (phone.core.aecCalcState <= 0 && phone.core.mediaEnhanceFlag > 0) {
                                            visited = 35;
                                            phone.log(4, "WARNING, turn off aec for this process a");
                                            phone.core.aecCalcState = 1;
                                            phone.core.saveInt("doaeccalculated", phone.core.aecCalcState);

                                            phone.core.log(1, "high cpu load during call: turn off media enhancements and aec", 1);

                                            phone.core.putNote("note_highload1", SipCore.nowText());
                                        }
                                        else {
                                            visited = 36;
                                            // Otherwise, a state of 2 with an AEC metric below
                                            // 3000 is reset to 0 and persisted. In every case on
                                            // this path, enhancements are switched off.
                                            if (phone.core.aecCalcState == 2 && phone.core.getAecMetric(true) < 3000) {
                                                phone.log(4, "WARNING, turn off aec for this process b");
                                                phone.core.aecCalcState = 0;
                                                phone.core.saveInt("doaeccalculated", phone.core.aecCalcState);
                                                phone.core.putNote("note_highload2", SipCore.nowText());
                                            }
                                            else
                                                phone.log(4, "WARNING, turn off aec for this process c");
                                            phone.core.mediaEnhanceFlag = 0;

                                            phone.core.log(1, "high cpu load during call: turn off media enhancements", 2);
                                        }
                                    }
                                    visited = 38;
                                    // If any of the four settings is positive, three of them are
                                    // zeroed. Otherwise the media-off counters and reserves D to F
                                    // are reset.
                                    if (phone.core.mediaEnhanceFlag > 0 || phone.core.aecOverride > 0 || phone.core.reserveA > 0 || phone.core.reserveB > 0) {
                                        phone.core.mediaEnhanceFlag = 0;
                                        phone.core.aecOverride = 0;
                                        phone.core.reserveA = 0;
                                    }
                                    else {
                                        phone.core.mediaOff = false;
                                        phone.core.mediaOffCount = 0;
                                        phone.core.reserveD = 0;
                                        phone.core.reserveE = 0;
                                        phone.core.reserveF = 0;
                                    }
                                    // Reserves B, C and G are cleared whenever reserveMode is not
                                    // 1.
                                    if (phone.core.reserveMode != 1) {
                                        phone.core.reserveB = 0;
                                        phone.core.reserveC = 0;
                                        phone.core.reserveG = 0;
                                    }
                                    // A severe hit holds the off-period for 3900000 ms, which is
                                    // 65 minutes from now.
                                    phone.core.aecOffUntil = SipCore.nowMillis() + 3900000;
                                }
                                else if (phone.core.aecOffUntil == 0 || phone.core.aecOffUntil < SipCore.nowMillis() + 240000) {
                                    visited = 39;
                                    phone.log(3, "WARNING, turn off aec temporarily");
                                    phone.core.putNote("note_highloadtmp1", SipCore.nowText());
                                    if (phone.core.aecLevel <= 0)
                                        phone.core.aecLevel = 1;
                                    phone.core.aecOffUntil = SipCore.nowMillis() + 240000;
                                }
                            }
                        }
                        visited = 40;
                        // Every 30 minutes (1800000 ms) settings are saved, and timerRan is set so
                        // the next pass waits only 10 ms.
                        if (SipCore.nowMillis() - lastLongCheck > 1800000) {
                            phone.setStage(18);
                            lastLongCheck = SipCore.nowMillis();
                            phone.saveSettings2();
                            timerRan = true;
                        }
                    }


                    visited = 41;
                    // Call status is refreshed in three cases: on a flagged audio failure; when
                    // idle and the last check was over 5 minutes ago; or when not idle and it was
                    // over 8 s ago.
                    if (thread_phone.audioFailure || (!timerRan && SipCore.nowMillis() - thread_phone.lastCheckTime > 300000 && phone.core.isIdle()) || (!timerRan && SipCore.nowMillis() - thread_phone.lastCheckTime > 8000 && !phone.core.isIdle())) {
                        visited = 42;
                        phone.setStage(19);
                        // The failure flag is cleared before the refresh, so one failure triggers
                        // one refresh.
                        thread_phone.audioFailure = false;
                        thread_phone.updateCallStatus();
                        timerRan = true;
                    }

                    visited = 43;
                    phone.setStage(20);
                }
                catch (Throwable e_) {
                    thread_phone.core.log(1, "timerb 2x (" + SipCore.formatInt(visited) + ")", e_);
                }
            }
        }
        catch (Throwable e_) {
            if (thread_phone.core != null)
                thread_phone.core.log(1, "main end (" + SipCore.formatInt(visited) + ")", e_);
            else
                SipCore.logError("main end (" + SipCore.formatInt(visited) + ")", e_);
        }

        try {
            // Shutdown runs after the loop ends or startup fails, but not after the early return
            // for an already-started phone.
            phone.connected = false;
            phone.setStage(21);


            if (phone.core != null) {
                phone.core.keepAliveTime = 0;
                phone.core.logEvent("STOP,api", false);
                if (phone.core.traceLevel >= 5) phone.log(5, "EVENT, mainthread terminated");
            }


            // A pending call id is cleared only while callIdCount is positive.
            if (phone.core != null && phone.core.pendingCallId != 0 && phone.core.callIdCount > 0) {
                phone.core.pendingCallId = 0;
                phone.core.setCallId("");
            }
            // The held call reference is released only when SipCore.mediaTimeout is non-zero.
            if (phone.core != null && phone.core.pendingCallRef != 0 && SipCore.mediaTimeout != 0) {
                phone.core.pendingCallRef = 0;
                phone.core.releaseCallRef();
            }
            // wp3 replaces wp1 only if the loop ended during an idle period that never reached
            // wp2.
            if (idleWaits == 1 && phone.core != null) {
                phone.core.setLabel("wp3");
            }
            // Raised to 8 only if lower; the status then becomes 11 after stop(0). If anything
            // here throws, the error is swallowed and the status stays where it stopped.
            if (phone.moduleStatus < 8)
                phone.moduleStatus = 8;

            thread_phone.stop(0);
            phone.moduleStatus = 11;
        }
        catch (Throwable e_) {
        }
    }
}
