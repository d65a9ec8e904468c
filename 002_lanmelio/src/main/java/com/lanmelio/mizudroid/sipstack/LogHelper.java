/*
 * Appends the level's decimal digits to sb, changing that builder, and passes the resulting text
 * to myPeer.logMessage under callIndex.
 */
package com.lanmelio.mizudroid.sipstack;

public final class LogHelper {
    public static void logWithLevel(int level, StringBuilder sb, CallSession myPeer, int callIndex) {
        myPeer.logMessage(
                callIndex,
                sb.append(Integer.toString(
                        level
                )).toString()
        );
    }
}
