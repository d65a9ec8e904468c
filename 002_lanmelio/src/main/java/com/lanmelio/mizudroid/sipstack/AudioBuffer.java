/*
 * Mutable pair of a byte array and an offset into it; the no-argument form holds null and -1.
 */
package com.lanmelio.mizudroid.sipstack;

public final class AudioBuffer {

    public byte[] data;
	public int offset;

    public AudioBuffer() {
        data=null;
        offset=-1;
    }

    public AudioBuffer(byte[] data, int offset)
	{
		this.data=data;
		this.offset=offset;
    }
}
