/*
 * Mutable named record of start, end, last-update and accumulated duration times.
 */
package com.lanmelio.mizudroid.sipstack;

public final class StatsRecord
{
	public String name = "";
	public long startTime = 0;
	public long endTime = 0;
	public long lastUpdate = 0;
	public long totalDuration = 0;
}
