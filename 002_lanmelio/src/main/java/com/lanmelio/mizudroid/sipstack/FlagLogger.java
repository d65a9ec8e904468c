/*
 * Appends the numeric level and then the message to the caller's builder, and logs the combined
 * text through the core.
 */
package com.lanmelio.mizudroid.sipstack;

public final class FlagLogger {
    public static void logWithFlag(int level, StringBuilder prefix, String message, SipCore audioEngine, int logLevel, boolean b) {
        audioEngine.log(logLevel, prefix.append(Integer.toString(level)).append(message).toString(), b);
    }
}
