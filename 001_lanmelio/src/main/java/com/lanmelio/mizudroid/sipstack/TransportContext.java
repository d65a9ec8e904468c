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

    /** SIP that arrived through the tunnel goes to the engine's receive path as if it came over UDP. */
    public final void receiveSip(String host, int port, byte[] data, int len, int localPort, Object conn) {
        if (core.callManager != null) core.callManager.onPacket(host, port, data, len, localPort, 0, null, conn, null);
    }

    /** RTP that arrived through the tunnel: kind 1 is the current call's audio, kind 2 its video. */
    public final void receiveRtp(UdpChannel channel, byte[] data, int len, Object conn, int kind) {
        CallSession call = core.callManager == null ? null : core.callManager.firstCall();
        if (call == null) return;
        if (kind == 1) call.receiveAudio("", 0, data, len, 0, channel, false);
        else if (kind == 2) call.receiveVideo("", 0, data, len);
        else core.log(5, "EVENT,tunnel rtp kind " + kind + " not handled", false);
    }
}
