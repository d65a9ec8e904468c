/*
 * Keeps a copy of the first length bytes of a packet, so the caller may reuse its buffer, along
 * with its type, owning socket and creation time.
 */
package com.lanmelio.mizudroid.sipstack;

public final class QueuedPacket {
	int type;
	byte[] data;
	int length;
	TClientSock owner;
	long timestamp;

	public QueuedPacket(TClientSock owner, int type, byte[] data, int length) {
		this.owner = owner;
		this.type = type;
		this.data = new byte[length];
		System.arraycopy(data, 0, this.data, 0, length);
		this.length = length;
		timestamp = SipCore.now();
	}
}
