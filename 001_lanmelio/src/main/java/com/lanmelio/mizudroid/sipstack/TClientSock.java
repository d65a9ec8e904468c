package com.lanmelio.mizudroid.sipstack;

/**
 * The client side of a tunnel connection as SockSender drives it: sendData() frames the data to
 * the given server through a TunnelSocket, switching the connection when the server changes.
 */
public final class TClientSock {

    public SipCore tunnel = null;
    TunnelSocket socket = null;

    public TClientSock(SipCore core, TunnelSocket socket) {
        this.tunnel = core;
        this.socket = socket;
    }

    public final Object getRemoteHost() {
        return socket.host;
    }

    public final Object getRemotePort() {
        return Integer.valueOf(socket.port);
    }

    /**
     * host is the server's host name or address, port its port (Integer or text); qType is the
     * frame type.
     */
    public final boolean sendData(Object host, Object port, byte[] data, int len, int qType) {
        try {
            if (host != null && port != null) socket.setTarget(host.toString(), Integer.parseInt(port.toString().trim()));
            return socket.sendFrame(qType, data, len);
        } catch (Throwable e) {
            tunnel.logException(3, "tclientsock send", e);
            return false;
        }
    }
}
