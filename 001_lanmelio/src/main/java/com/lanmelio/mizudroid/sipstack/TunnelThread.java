package com.lanmelio.mizudroid.sipstack;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Reads the frames the tunnel server sends on a TunnelSocket's connection (type byte, 16-bit
 * big-endian length, data) and hands each to the socket. Ends when the connection ends or a stop
 * is requested.
 */
public final class TunnelThread extends Thread {

    TunnelSocket socket = null;
    InputStream in = null;
    boolean stopRequested = false;

    public TunnelThread(TunnelSocket socket, InputStream in) {
        this.socket = socket;
        this.in = in;
        setName("tunnelreader");
        setDaemon(true);
    }

    public final void requestStop() {
        stopRequested = true;
        try {
            if (in != null) in.close();
        } catch (Throwable e) {
        }
    }

    @Override
    public final void run() {
        try {
            if (socket.core != null) socket.core.registerThread("tunnelreader");
            DataInputStream din = new DataInputStream(in);
            byte[] buf = new byte[65535];
            while (!stopRequested) {
                int type = din.readUnsignedByte();
                int len = din.readUnsignedShort();
                din.readFully(buf, 0, len);
                byte[] data = new byte[len];
                System.arraycopy(buf, 0, data, 0, len);
                socket.onFrame(type, data, len);
            }
        } catch (Throwable e) {
            if (!stopRequested && socket.core != null && socket.core.logLevel >= 4)
                socket.core.log(4, "EVENT, tunnel connection closed: " + e, false);
        }
        socket.readerEnded(this);
    }
}
