/*
 * One queued log message with its level and urgent flag.
 */
package com.lanmelio.mizudroid.sipstack;

public final class LogEntry 
{
    int  level; 
    String message;
    boolean urgent;
}
