/*
 * Mutable per-endpoint record of ports (-1 until set), active flag, session, address strings and a
 * creation timestamp.
 */
package com.lanmelio.mizudroid.sipstack;

public final class EndpointInfo
{
	public int localPort = -1;
	public int remotePort = -1;
	public boolean active = true;
	public CallSession proxy = null;
	public String address = "";
	public String label = "";

	public String code = "";
	public String token = "";
	public long timestamp = 0;

	//------------------------------------------------------------------------------------------------------------
	EndpointInfo()
	{
		// Stamps each new instance with SipCore.now().
		timestamp = SipCore.now();
	}

}
