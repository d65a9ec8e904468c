/*
 * Holds its own copy of the first length bytes of an outgoing packet, together with its type, its
 * owning Endpoint and its creation time. SocketSenderThread uses that time to judge how long the
 * packet has waited.
 */
package com.lanmelio.mizudroid.sipstack;

public final class QueuedPacket
{
    public Endpoint owner;
    public int type;
    public byte[] data;
    public int length;
    public long timestamp;


    public QueuedPacket(Endpoint owner,int type,byte data2[],int length)
    {
        this.owner = owner;
        this.type = type;
        this.data = new byte[length];                
        System.arraycopy( data2, 0, this.data, 0, length );
        this.length = length;
        this.timestamp = SipEngine.nowMillis();
    }
}
