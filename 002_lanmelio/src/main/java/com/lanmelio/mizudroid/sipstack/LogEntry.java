/*
 * One log record queued for the logger thread: its level, its text and a newline flag passed on to
 * the writer.
 */
package com.lanmelio.mizudroid.sipstack;

public final class LogEntry
{

    public int level;
    public String message;
    public boolean newline;

}
