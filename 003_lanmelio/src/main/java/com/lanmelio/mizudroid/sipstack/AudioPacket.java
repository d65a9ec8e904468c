/*
 * Holds a private copy of one audio payload, with its channel, payload type and a creation time
 * taken from SipEngine.now().
 */
package com.lanmelio.mizudroid.sipstack;

public final class AudioPacket
{
	byte[] data; 
	int length;
    int payloadType;
	long timestamp;
	RtpChannel channel; 

	public AudioPacket(RtpChannel c, int ptype, byte[] data2, int len)  
	{ 
		channel = c; payloadType = ptype;
		data = new byte[len]; System.arraycopy(data2, 0, data, 0, len);
		length = len;
		timestamp = SipEngine.now();
	}
  
}
