package com.lanmelio.mizudroid.sipstack;

/**
 * The tunnel transport of one core: the connection to the tunnel server (TunnelSocket, with its
 * TunnelThread reader) and the queue thread that sends to it (SockSender through a TClientSock).
 * open() sets it up, queueData() queues one packet, close() stops it all.
 */
public final class TransportContext {

    SipCore core = null;
    TunnelSocket socket = null;
    TClientSock client = null;
    SockSender sender = null;

    public TransportContext(SipCore core) {
        this.core = core;
    }

    public final boolean open() {
        try {
            if (sender != null) return true;
            socket = new TunnelSocket(core);
            client = new TClientSock(core, socket);
            sender = new SockSender(client);
            sender.start();
            return true;
        } catch (Throwable e) {
            core.logException(3, "tunnel transport open", e);
            return false;
        }
    }

    public final boolean queueData(int type, byte[] data, int len) {
        if (sender == null || data == null || len <= 0) return false;
        return sender.enqueue(new QueuedPacket(client, type, data, len));
    }

    public final void close() {
        try {
            if (sender != null) sender.requestStop();
            if (socket != null) socket.close();
        } catch (Throwable e) {
            core.logException(3, "tunnel transport close", e);
        }
        sender = null;
        client = null;
        socket = null;
    }
}
