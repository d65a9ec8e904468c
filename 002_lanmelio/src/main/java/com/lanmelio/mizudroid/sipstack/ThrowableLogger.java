/*
 * Appends the numeric level and then the message to the caller's builder, which is changed by
 * this, and logs the text together with the throwable.
 */
package com.lanmelio.mizudroid.sipstack;

public final class ThrowableLogger {
    public static void logWithError(int level, StringBuilder prefix, String message,
            SipCore audioEngine, int logLevel, Throwable throwable) {
        audioEngine.logException(logLevel, prefix.append(Integer.toString(level)).append(message).toString(),
                throwable);
    }
}
