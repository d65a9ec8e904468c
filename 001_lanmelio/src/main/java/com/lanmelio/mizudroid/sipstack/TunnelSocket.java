package com.lanmelio.mizudroid.sipstack;

import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;

/**
 * The tunnel transport's TCP connection to the tunnel server (SipCore.tunnelServerAddress,
 * host:port; port 5060 when none is given), over TLS when SipCore.encryptTunnel is set. Every
 * send is one frame: a type byte, a 16-bit big-endian length and the data. A TunnelThread reads
 * the server's frames. The connection is opened on the first send and again after a failure,
 * with a growing pause between failed attempts.
 *
 * delayExpected tells the senders that a slow send was expected (a connect), so they do not
 * report it as a delay. qualityScore (0..120, 100 at start) follows the send times: fast sends
 * raise it, slow or failed ones lower it. streamCount is the number of open connections (0 or 1).
 * transportType is 0 for TCP, 1 for TLS. noiseLevel asks the senders for extra duplicate and
 * filler traffic; 0 keeps it to the least.
 */
public final class TunnelSocket {

    public boolean delayExpected = false;
    public int noiseLevel = 0;
    public int qualityScore = 100;
    public int streamCount = 0;
    public int transportType = 0;

    SipCore core = null;
    String host = "";
    int port = 0;
    Socket socket = null;
    OutputStream out = null;
    TunnelThread reader = null;
    boolean busy = false;
    boolean closed = false;
    long lastConnectAttempt = 0;
    int connectFailures = 0;
    final Object sendLock = new Object();

    public TunnelSocket(SipCore core) {
        this.core = core;
        String addr = SipCore.tunnelServerAddress == null ? "" : SipCore.tunnelServerAddress.trim();
        if (addr.length() > 0) setTarget(SipCore.hostOf(addr), SipCore.portOf(addr));
    }

    public TunnelSocket(SipCore core, String host, int port) {
        this.core = core;
        setTarget(host, port);
    }

    /**
     * A new server address drops the current connection; the next send connects to the new one.
     */
    final void setTarget(String nhost, int nport) {
        if (nhost == null) nhost = "";
        if (nport <= 0) nport = 5060;
        synchronized (sendLock) {
            if (nhost.equals(host) && nport == port) return;
            disconnect();
            host = nhost;
            port = nport;
            connectFailures = 0;
        }
    }

    private boolean connect() {
        if (closed || host.length() <= 0) return false;
        // 2 s pause after the first failure, up to 30 s after many
        if (connectFailures > 0 && SipCore.now() - lastConnectAttempt < 2000L * Math.min(connectFailures, 15)) return false;
        lastConnectAttempt = SipCore.now();
        delayExpected = true;
        Socket s = null;
        try {
            s = new Socket();
            s.connect(new InetSocketAddress(host, port), 10000);
            s.setTcpNoDelay(true);
            s.setKeepAlive(true);
            if (SipCore.encryptTunnel) {
                javax.net.ssl.SSLSocket tls = (javax.net.ssl.SSLSocket) ((javax.net.ssl.SSLSocketFactory) javax.net.ssl.SSLSocketFactory.getDefault()).createSocket(s, host, port, true);
                tls.startHandshake();
                if (!javax.net.ssl.HttpsURLConnection.getDefaultHostnameVerifier().verify(host, tls.getSession())) {
                    tls.close();
                    throw new javax.net.ssl.SSLPeerUnverifiedException("certificate does not match " + host);
                }
                s = tls;
                transportType = 1;
            } else transportType = 0;
            InputStream in = s.getInputStream();
            socket = s;
            out = new BufferedOutputStream(s.getOutputStream(), 4096);
            streamCount = 1;
            connectFailures = 0;
            reader = new TunnelThread(this, in);
            core.tunnelThread = reader;
            reader.start();
            log(4, "EVENT, tunnel connected to " + host + ":" + SipCore.intToString(port));
            return true;
        } catch (Throwable e) {
            connectFailures++;
            qualityScore = Math.max(0, qualityScore - 30);
            log(3, "WARNING, tunnel connect to " + host + ":" + SipCore.intToString(port) + " failed: " + e);
            try { if (s != null) s.close(); } catch (Throwable t) { }
            return false;
        }
    }

    /**
     * True while a connection is open and no send is in progress.
     */
    public final boolean canSend() {
        return !closed && !busy && out != null && socket != null && !socket.isClosed();
    }

    /**
     * Returns the number of bytes the frame of buff[0..len) carries, 0 when it cannot be framed
     * (empty, outside the buffer or above the 16-bit frame length). The data is sent as it is: a
     * TLS connection encrypts it.
     */
    public final int encode(byte[] buff, int len, int mode) {
        if (buff == null || len <= 0 || len > buff.length || len > 65535) return 0;
        return len;
    }

    /**
     * The path MTU estimate: the MTU of the local interface of the connection (1500 when unknown).
     */
    public final int getMtu() {
        try {
            Socket s = socket;
            if (s != null && s.getLocalAddress() != null) {
                NetworkInterface ni = NetworkInterface.getByInetAddress(s.getLocalAddress());
                if (ni != null && ni.getMTU() > 0) return ni.getMTU();
            }
        } catch (Throwable e) {
        }
        return 1500;
    }

    /**
     * Sends one frame; owner is the client the queued packets belong to, and a client with a
     * connection of its own sends on that one.
     */
    public final boolean send(TClientSock owner, int datatype, byte[] buff, int len) {
        if (owner != null && owner.socket != null && owner.socket != this) return owner.socket.sendFrame(datatype, buff, len);
        return sendFrame(datatype, buff, len);
    }

    final boolean sendFrame(int datatype, byte[] buff, int len) {
        if (buff == null || len <= 0 || len > 65535) return false;
        synchronized (sendLock) {
            if (out == null || socket == null || socket.isClosed()) {
                if (!connect()) return false;
            }
            busy = true;
            long st = SipCore.now();
            try {
                out.write(datatype & 0xFF);
                out.write((len >> 8) & 0xFF);
                out.write(len & 0xFF);
                out.write(buff, 0, len);
                out.flush();
                long took = SipCore.now() - st;
                if (took < 50) qualityScore = Math.min(120, qualityScore + 1);
                else if (took > 400) qualityScore = Math.max(0, qualityScore - 10);
                return true;
            } catch (Throwable e) {
                qualityScore = Math.max(0, qualityScore - 30);
                log(3, "WARNING, tunnel send failed: " + e);
                disconnect();
                return false;
            } finally {
                busy = false;
            }
        }
    }

    /**
     * A frame from the server: media (types 5 and 6) goes to the core's tunnel, anything else to
     * the CallManager as a received SIP message. Filler frames are dropped.
     */
    final void onFrame(int datatype, byte[] data, int len) {
        try {
            if (len <= 0) return;
            if (len >= 5 && data[0] == 2 && data[1] == 31 && data[2] == 67 && data[3] == 81 && data[4] == 70) return;
            if (datatype == 5 || datatype == 6) {
                if (core.tunnel != null) core.tunnel.receiveRtp(null, data, len, null, datatype == 5 ? 1 : 2);
            } else if (core.callManager != null) {
                int localPort = socket != null ? socket.getLocalPort() : 0;
                core.callManager.onPacket(host, port, data, len, localPort, 0, null, null, null);
            }
        } catch (Throwable e) {
            core.logException(3, "tunnel receive", e);
        }
    }

    /**
     * Called by the reader when the server closed the connection.
     */
    final void readerEnded(TunnelThread t) {
        synchronized (sendLock) {
            if (reader == t) disconnect();
        }
    }

    private void disconnect() {
        try {
            if (reader != null) reader.requestStop();
            reader = null;
            if (socket != null) socket.close();
        } catch (Throwable e) {
        }
        socket = null;
        out = null;
        streamCount = 0;
    }

    public final void close() {
        closed = true;
        synchronized (sendLock) {
            disconnect();
        }
    }

    private void log(int lvl, String text) {
        if (core != null && core.logLevel >= lvl) core.log(lvl, text, false);
    }
}
