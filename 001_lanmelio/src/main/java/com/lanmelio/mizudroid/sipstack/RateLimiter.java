package com.lanmelio.mizudroid.sipstack;

/**
 * Counts events in one-minute windows: isWithinLimit() is false once count() was called
 * maxPerMinute times in the current window, and true again when a new window starts.
 */
public final class RateLimiter {
    long maxPerMinute = 60;
    long count = 0;
    long windowStart = 0;
    boolean limitLogged = false;
    String label = "";
    SipCore logger = null;

    public RateLimiter(SipCore ua, int nMaxPerMinute, String nLabel) {
        logger = ua;
        maxPerMinute = nMaxPerMinute;
        label = nLabel;
        windowStart = SipCore.now();
    }

    private void checkWindow() {
        // A new window starts after 60 seconds, or when the clock went backwards.
        long now = SipCore.now();
        if (now - windowStart > 60000 || now - windowStart < 0) {
            windowStart = now;
            count = 0;
            limitLogged = false;
        }
    }

    public final void count() {
        checkWindow();
        count++;
        if (count >= maxPerMinute && !limitLogged) {
            limitLogged = true;
            if (logger != null && logger.logLevel >= 4)
                logger.log(4, "EVENT,(warn) rate limit reached for " + label + " (" + SipCore.intToString((int) count) + " per minute)", false);
        }
    }

    public final boolean isWithinLimit() {
        checkWindow();
        return count < maxPerMinute;
    }
}
