/*
 * Holds a remote address, port, label and timestamp, plus an optional call session, as plain
 * fields.
 */
package com.lanmelio.mizudroid.sipstack;

public final class AddressInfo {
	public String address = "";
	public String label="";
	public int port = 0;
	public long timestamp = 0;
	CallSession session=null;
}
