/*
 * Holds a text label plus sent and received byte and packet counters, starting at zero.
 */
package com.lanmelio.mizudroid.sipstack;

public final class NetworkStats {
	public String sLabel = "";

	public long lBytesSent = 0;

	public long lBytesReceived = 0;

	public long lPacketsSent = 0;

	public long lPacketsReceived = 0;

} // class NetworkStats
