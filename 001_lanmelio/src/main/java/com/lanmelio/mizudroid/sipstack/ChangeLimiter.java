/*
 * Counts changes in one-minute windows and blocks further changes once the count reaches the
 * maximum. Callers call recordChange on each change and check isAllowed before acting.
 * blockedSince is set once, and no method of this class resets it.
 */
package com.lanmelio.mizudroid.sipstack;

public final class ChangeLimiter {
	long maxPerMinute = 60;
	long changeCount = 0;
	long windowStart = 0;
	long blockedFor = 0;
	long blockedSince = 0;
	String label = "";
	SipCore logger = null;

	public ChangeLimiter(SipCore ua, long nMaxPerMinute, String nLabel) {
		logger = ua;

		maxPerMinute = nMaxPerMinute;
		blockedFor = 0;
		windowStart = SipCore.now();
		label = nLabel;
	}

	private void logBlock(String logline) {
		// Logs only when the logger's level is 3 or above.
		if(logger!=null && 3 <= logger.logLevel)
			logger.log(3, logline+" [changelimiter "+label+" maxchangepermin: "+SipCore.formatLong(maxPerMinute)+", changedcount: "+SipCore.formatLong(changeCount)+" blockdfor: "+SipCore.formatLong(blockedFor)+" lastchanged: "+SipCore.formatLong((SipCore.now() - windowStart)/1000), false);
	}

	public final void recordChange() {
		if (blockedSince != 0)
			return;

		// A new window starts when more than 60 s have passed or the clock went backwards.
		if (SipCore.now() - windowStart > 60000 || SipCore.now() - windowStart < 0) {
			windowStart = SipCore.now();
			changeCount = 0;
		}

		changeCount++;
		// The change that reaches the maximum is itself counted and sets the block. For example,
		// with maxPerMinute 3, the third call in one window blocks.
		if (changeCount >= maxPerMinute) {
			blockedSince = SipCore.now();
			if (label.length() > 0) {
				logBlock("EVENT,(warn) blocking changes for " + label + " (" + SipCore.formatLong(changeCount) + ")");
			}
			else
			{
				logBlock("EVENT,(warn) blocking changes (" + SipCore.formatLong(changeCount) + ")");
			}
		}
	}

	public final boolean isAllowed() {
		if (blockedSince == 0) {
			return true;
		} else {
			return false;
		}
	}
};
