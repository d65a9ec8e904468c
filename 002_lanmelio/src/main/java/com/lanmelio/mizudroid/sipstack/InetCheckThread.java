/*
 * Runs a background loop that repeatedly asks the SipCore to check or recover connectivity, pacing
 * itself with interruptible sleeps. It shares flags with the core: wakeRequested cuts a wait
 * short, shuttingDown and cancelled end the loop, and lastFailTime, lastSuccessTime and inetStage
 * steer which action is taken. state keeps the last result of checkConnectivity and feeds back
 * into both the recovery choice and needsCheck.
 */
package com.lanmelio.mizudroid.sipstack;

import android.os.SystemClock;

/**
 * Background thread that periodically checks internet connectivity.
 */
public final class InetCheckThread extends Thread {
   public SipCore stack = null;
   public volatile boolean cancelled = false;
   /**
    * Last value returned by checkConnectivity, or -1 before the first check; the loop tests it
    * against 2 and 1.
    */
   public int state = -1;

   public InetCheckThread(SipCore core) {
      this.stack = core;
   }

   /**
    * Sleeps in 200 ms slices for up to {@code ms} milliseconds. Returns true
    * early when the engine requests a wake, false when cancelled or when the
    * engine is missing or shutting down.
    */
   public final boolean waitFor(long ms) {
      // The number of slices is ms / 200 rounded down, so 8000 gives 40 sleeps and anything under
      // 200 returns true at once; the wake flag is cleared so each request ends only one wait.
      try {
         if (this.cancelled || this.stack == null || this.stack.shuttingDown) return false;
         long total = ms / 200;
         for (long i = 0; i < total; ++i) {
            Thread.sleep(200);
            if (this.stack.wakeRequested) { this.stack.wakeRequested = false; return true; }
            if (this.cancelled || this.stack == null || this.stack.shuttingDown) return false;
         }
         return true;
      } catch (Throwable thr) {
         return false;
      }
   }

   public final boolean needsCheck() {
      // A failure under 8 s old while state is 2 suppresses the check; a negative elapsed time
      // counts as not recent.
      if (this.state == 2 && this.stack.lastFailTime != 0L && SystemClock.elapsedRealtime() - this.stack.lastFailTime < 8000L && SystemClock.elapsedRealtime() - this.stack.lastFailTime >= 0L) {
         return false;
      } else if (!this.stack.inetCheckEnabled) {
         return false;
      } else if (this.stack.isInCall()) {
         return false;
      } else {
         // Otherwise a check is due when unregistered, or when the last result was not 2.
         return !this.stack.isRegistered() || this.state != 2;
      }
   }

   @Override
   public final void run() {
      try {
         this.stack.beginTask("inetcheck");
         this.stack.beginCheck("inetcheck1");
         this.cancelled = false;
         // Without encV2 the first wait is 3 s and later waits are 8 s; with it both are drawn at
         // random, for example a 12000 ms interval.
         long checkIntervalMs = 8000L;
         boolean secondaryCheck = false;

         if (this.stack.encV2) {
            checkIntervalMs = (long)this.stack.randomInRange(5000, 17000);
            this.waitFor(this.stack.randomInRange(200, 10000));
         } else {
            this.waitFor(3000L);
         }

         this.stack.probe(true);

         while (!this.cancelled && !this.stack.shuttingDown) {
            if (this.stack.inetCheckEnabled) {
               boolean recovered = false;
               // After a recent failure or success, try a recovery first instead of a full check
               if (!secondaryCheck && this.state == 2) {
                  // Recovery replaces the full check when a failure is under 8 s old, or else when
                  // a success is under 8 s old; any other case falls through to checkConnectivity.
                  if (this.stack.lastFailTime == 0L || SystemClock.elapsedRealtime() - this.stack.lastFailTime >= 8000L || SystemClock.elapsedRealtime() - this.stack.lastFailTime < 0L) {
                     if (this.stack.lastSuccessTime != 0L && SystemClock.elapsedRealtime() - this.stack.lastSuccessTime < 8000L && SystemClock.elapsedRealtime() - this.stack.lastSuccessTime >= 0L) {
                        recovered = this.stack.recoverNetwork();
                     }
                  } else {
                     recovered = this.stack.recoverNetwork();
                  }
               }

               if (!recovered) {
                  // Runs when recovery was not tried or returned false; secondaryCheck tells the
                  // core that this pass follows a successful probe.
                  this.state = this.stack.checkConnectivity(false, secondaryCheck);
               }
            }

            secondaryCheck = false;

            // At most 10 waits pass between full checks, so with the 8 s interval a check runs at
            // least every 80 s unless a stage change or probe breaks out sooner.
            for (int i = 0; i < 10; ++i) {
               if (!this.waitFor(checkIntervalMs)) break;

               // During a call each round adds a wait ten times as long.
               if (this.stack.isInCall() && !this.waitFor(checkIntervalMs * 10)) break;

               // Stages 1 and 2 are moved to 3, and a fresh check follows at once unless state is
               // 1.
               if (this.stack.inetStage > 0 && this.stack.inetStage < 3) {
                  this.stack.inetStage = 3;
                  if (this.state != 1) break;
               }

               // When a check is due and probe(false) succeeds, the next pass runs a secondary
               // check and skips recovery.
               if (this.needsCheck() && this.stack.probe(false)) {
                  secondaryCheck = true;
                  break;
               }
            }
         }
      } catch (Throwable thr) {
         // intentionally ignored
      }
   }
}
