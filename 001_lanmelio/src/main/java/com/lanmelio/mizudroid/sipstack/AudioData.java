/*
 * Carries one audio buffer with its length, mute, ignore and RTP flags, an optional remote address
 * and port, and the owning call session, and renders most of these as a one-line log string.
 */
package com.lanmelio.mizudroid.sipstack;

public final class AudioData {

    public CallSession endpoint = null;

    public int length = 0;
    public boolean muted = false;
    public boolean rtp = true;
    public boolean ignored = false;
    public int port = 0;
    public String address = null;


	public byte[] data = null;

    public final String describe() {
        String msg = "AudioData: len: " + SipCore.intToString(length);
        if (rtp)
            msg += " rtp";
        // The address appears only when the port is positive and the address is non-empty.
        // Otherwise the port is shown alone, and a zero port shows neither.
        if (port > 0) {
            if (address != null && address.length() > 0)
                msg += ", addr: " + address + ":" + SipCore.intToString(port);
            else
                msg += ", port: " + SipCore.intToString(port);
        }
        if (ignored)
            msg += ", ignored";
        if (endpoint != null)
            msg += ", ep: " + endpoint.id;

        return msg;

    }

}
