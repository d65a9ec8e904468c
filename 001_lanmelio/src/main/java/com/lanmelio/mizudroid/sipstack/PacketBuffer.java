/*
 * Pairs a byte array with its valid length; the empty form has null data and length -1.
 */
package com.lanmelio.mizudroid.sipstack;

public final class PacketBuffer
{
	byte[] data = null;
	int length = -1;

	public PacketBuffer()
	{
	}

	public PacketBuffer(byte[] adata, int alength)
	{
		this.data = adata;
		this.length = alength;
	}

}
