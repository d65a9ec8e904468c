/*
 * Appends the decimal text of a long and then a suffix to the given builder, and returns that same
 * builder so calls can be chained.
 */
package com.lanmelio.mizudroid.sipstack;

public final class LongFormatter {
    public static StringBuilder appendLong(long value, StringBuilder builder, String suffix) {
        return builder.append(Long.toString(value)).append(suffix);
    }
}
