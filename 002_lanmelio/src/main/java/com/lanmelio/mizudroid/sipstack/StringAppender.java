/*
 * Appends x in decimal and then s to sb, returning that same builder so calls can chain.
 */
package com.lanmelio.mizudroid.sipstack;

public final class StringAppender {
    public static StringBuilder appendInt(int x, StringBuilder sb, String s) {
        return sb.append(Integer.toString(
                x
        )).append(s);
    }
}
