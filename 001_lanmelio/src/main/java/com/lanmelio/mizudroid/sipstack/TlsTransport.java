/*
 * Runs a thread that keeps one client TLS connection to a SIP server. Packets are written through
 * send, and incoming bytes are read in run and handed to the owning CallManager as SIP or to a
 * CallSession as media. startInitAndSend records the first target and payload and starts the
 * thread; run connects through initFromThread, then loops over a blocking read and reconnects,
 * with growing pauses, when the link is lost or when send has recorded a different target in
 * pendingHost/pendingPort. connectWithRetries makes up to 30 attempts with different
 * socket-building strategies, initTlsSocket builds the SSL socket factory with protocol fallback
 * and optional host-name validation, and connectViaProxy/sendRequest perform an HTTP CONNECT for
 * transport type 5. Incoming bytes may carry a one-byte XOR mask set up by a handshake, and are
 * split either at separator markers (parseReceived) or by Content-Length framing (receiveHttpData,
 * parseHttpResponse).
 */
package com.lanmelio.mizudroid.sipstack;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * Socket, streams, receive buffers and the XOR keys are plain fields. Only stopRequested is
 * volatile, so it is the one field whose writes are guaranteed visible to another thread without
 * further synchronization.
 */
public final class TlsTransport extends Thread {

    /**
     * Holds the local port of the live socket after a successful connect, or 8888 when the socket
     * reports none. It is 0 after a reset and -1 after a failed strict validation, and send treats
     * any value of 0 or less as not connected.
     */
    public int localPort = 0;
    URL url = null;
    SSLSocket socket = null;
    SSLSocketFactory socketFactory = null;
    InetAddress address = null;

    /**
     * Caches the result of engine.getConnectState. It is filled on the first write while still 0
     * and refreshed on every successful connect; resolveRemotePort looks it up again only when it
     * holds 1 or 2.
     */
    int connectState = 0;

    CallSession currentEndpoint = null;
    /**
     * currentEndpoint follows the latest session passed to send. lastRtpEndpoint is the session
     * that receives media frames, and it is replaced only under the state rule in updateEndpoints.
     */
    CallSession lastRtpEndpoint = null;

    CallManager owner = null;   //host session

    PhoneApi settings = null;  //main settings
    boolean connected = false;

    /**
     * Volatile, so a stop set through requestStop is seen by the loops in run, connectWithRetries,
     * sendRequest and connectViaProxy, each of which checks it to end early.
     */
    volatile boolean stopRequested = false;
    /**
     * Set to true only by the constructor that takes a CallSession.
     */
    boolean secondary = false;
    SipCore engine = null;

    InputStream input = null;
    OutputStream output = null;

    /**
     * Holds the one-byte XOR masks for the two directions, where 0 or a negative byte means no
     * mask. xorKeyOut is taken from engine.xorKey on the first masked send, and xorKeyIn is
     * derived from a handshake the peer sends. Every connect resets both keys and firstSend, so
     * each new connection starts a new handshake.
     */
    byte xorKeyOut = 0;
    byte xorKeyIn = 0;
    boolean firstSend = true;

    /**
     * Set on any successful write or read and never cleared here. While it is false, send and read
     * failures mark the remote host as failed, and connectWithRetries asks for alternate dial
     * addresses.
     */
    boolean sentData = false;

    /**
     * remoteHost/remotePort name the current target, and lastHost/lastPort keep the first target
     * whose port was 9 or more. Because lastPort starts at 1, the first connect always records its
     * target: a first connect to 5061 is stored and never overwritten, while a first port below 9
     * keeps being replaced.
     */
    String remoteHost = "";
    int remotePort = 1;
    String lastHost = "";
    int lastPort = 1;

    int attempts = 0;

    /**
     * The largest packet accepted by send and by a single read. The arrays below get 350 extra
     * bytes, so the parsers can look a few bytes past the filled length and append a terminator.
     */
    int bufferLimit = 10000;

    static int instances = 0;

    /**
     * Holds a target that send asked for but could not use, because there was no connection or the
     * address differed. run compares it with remoteHost/remotePort and reconnects to it.
     * initialHost is filled only by loadInitialHost.
     */
    String pendingHost = "";
    int pendingPort = 0;
    int pendingLocalPort = 0;
    String initialHost = "";

    /**
     * Strategy code of the current attempt: 0 for connectWithProxy(NO_PROXY), 1 for connectDirect,
     * 2 for initTlsSocket with an explicit address, and -1 when none applies. lastProxyMode keeps
     * the code that last produced a connection, and connectWithRetries uses that strategy first on
     * later connects.
     */
    int proxyMode = -1;
    int lastProxyMode = -1;

    /**
     * Set when a connect attempt throws or when run reconnects after a lost link. The next
     * successful connect may then notify the owner, and it clears the flag.
     */
    boolean reconnectPending = false;


    /**
     * tlsProtocol is the SSLContext protocol name being tried, and it toggles between TLS and
     * TLSv1.2 on failures. preferredProtocol copies it after a successful connect and then takes
     * priority, so later reconnects stop toggling.
     */
    String tlsProtocol = "";
    String preferredProtocol = "";

    /**
     * When non-empty, this host name is given to the SSL layer instead of an IP address on the
     * layered-socket path. It also appears in connect logs.
     */
    String verifyHost = "";
    /**
     * Time of the last throttled warning in send. Warnings, and with them the addressChanges
     * count, are limited to one per 5 seconds.
     */
    long lastFailTime = 0;

    /**
     * Counts the address-change warnings that were printed. Once it reaches 5, send no longer
     * refuses writes to a different address, except for transport type 3, which has its own rule.
     */
    int addressChanges = 0;


    /**
     * Copy of the first target and payload given to startInitAndSend. initFromThread uses it once,
     * on the worker thread.
     */
    String queuedHost = "";
    int queuedPort = 0;
    byte[] queuedData = null;
    int queuedLength = 0;
    CallSession queuedEndpoint = null;
    boolean queuedFlag = false;
    int queuedTag = 0;

    boolean initFlag = false;

    /**
     * Set whenever SIP data reaches the owner. run combines it with the call state to decide when
     * to lower or restore the thread priority, and clears it when a call becomes active.
     */
    boolean receivedData = false;

    /**
     * Set by end of stream, by a read error, or by six read timeouts in a row. run clears it and
     * reconnects to remoteHost/remotePort.
     */
    boolean eofReached = false;

    /**
     * Counts consecutive read timeouts and is cleared by each read that returns data. With the 60
     * second socket timeout set at connect, six timeouts, about six minutes without data, count as
     * a lost link.
     */
    int timeoutCount = 0;

    /**
     * recvBuffer collects bytes until a full frame is found and keeps the leftovers between reads.
     * parseBuffer holds the one Content-Length framed message cut out by parseHttpResponse.
     */
    byte[] recvBuffer = new byte[bufferLimit + 350]; //a bit more to be sure this never gets smaller then bufferLimit
    int recvLength = 0;
    byte[] parseBuffer = new byte[bufferLimit + 350]; //a bit more to be sure this never gets smaller then bufferLimit
    int parseLength = 0;

    /**
     * Holds one separator-delimited segment. parseReceived copies only segments shorter than 3000
     * bytes, so they always fit here.
     */
    byte[] chunkBuffer = new byte[3200];
    int pendingCount = 0;
    /**
     * Time of the last parsed read. Buffered partial data older than 8 seconds is dropped before
     * new bytes are added.
     */
    long lastRecvTime = 0;


    /**
     * Work area for decodePacket output in handleRtpPacket and parseHttpResponse. The result is
     * copied back into the caller's array afterwards.
     */
    byte[] scratchBuffer = new byte[bufferLimit + 350]; //a bit more to be sure this never gets smaller then bufferLimit


    /**
     * Builds a transport tied to one call session: that session becomes both the current and the
     * media endpoint, its CallManager becomes the owner, and secondary is set.
     */
    public TlsTransport(CallSession callSession) {
        setName("TTLSep");
        localPort = 0;
        updateEndpoints(callSession);
        owner = callSession.callManager;
        connected = false;
        stopRequested = false;
        secondary = true;
        engine = callSession.engine;
        settings = engine.settings;
        loadInitialHost();
    }

    /**
     * Builds the main transport for a CallManager. It has no media endpoint until send supplies
     * one.
     */
    public TlsTransport(CallManager owner) {
        setName("TTLSmain");
        localPort = 0;
        this.owner = owner;
        connected = false;
        stopRequested = false;
        secondary = false;
        engine = owner.engine;
        settings = engine.settings;
        loadInitialHost();
    }

    /**
     * Copies settings.audioCodec into initialHost only when audioCodec, authRealm and authOpaque
     * are all non-empty and, in addition, authRealm differs from authOpaque ignoring case or
     * callState differs from authAlgorithm. Any exception is logged and leaves initialHost empty.
     */
    private void loadInitialHost() {
        try {
            if (settings.audioCodec.length() > 0 && settings.authRealm.length() > 0 && settings.authOpaque.length() > 0 && (!settings.authRealm.equalsIgnoreCase(settings.authOpaque) || settings.callState != settings.authAlgorithm)) {
                initialHost = settings.audioCodec;
            }
        } catch (Throwable e2) {
            engine.logException(3, "tls Init0", e2);
        }

    }

    /**
     * Sets the flag before closing, so a read blocked in run fails and the loop then sees the flag
     * and ends instead of reconnecting.
     */
    public final void requestStop() {
        stopRequested = true;
        resetConnection();
    }

    /**
     * Closes both streams and the socket, ignoring each close failure, and clears connected and
     * localPort, so send refuses to write until a new connect succeeds.
     */
    private void resetConnection() {
        try {
            localPort = 0;

            if (input != null) {
                try {
                    input.close();
                } catch (Throwable e) {
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (Throwable e) {
                }
            }
            if (socket != null) {
                try {
                    socket.close();
                } catch (Throwable e) {
                }
            }
            connected = false;

            url = null;
            socket = null;
            socketFactory = null;
            input = null;
            output = null;

            connected = false;

        } catch (Throwable e) {
            engine.logException(3, "tls destroy", e);
        }

    }

    /**
     * Closes and drops the streams, socket and factory but leaves connected and localPort as they
     * are. Connect attempts and proxy retries call it between tries.
     */
    private void closeStreams() {
        try {
            if (input != null) {
                try {
                    input.close();
                } catch (Throwable e) {
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (Throwable e) {
                }
            }
            if (socket != null) {
                try {
                    socket.close();
                } catch (Throwable e) {
                }
            }
            input = null;
            output = null;
            socket = null;
            socketFactory = null;
        } catch (Throwable e) {
        }
    }

    /**
     * Writes one text request and returns the reply as a string, opening a connection first when
     * there is no usable one. The result is empty when nothing arrived or when an error occurred;
     * an empty reply also reports a network error.
     */
    private String sendRequest(String host, int port, String req) {

       String rec = "";

        try {
            byte[] data = SipCore.toBytes(req);
            boolean commClosed = false;
            try {

                if (engine.logLevel > 3) {
                    engine.log(4, "EVENT, tls tls req " + SipCore.intToString(req.length()) + " bytes", false);
                }

                byte buffer[] = new byte[9000];

                // The new socket comes from connectWithProxy(NO_PROXY). Below certVerifyLevel 4 it
                // is still unconnected and is connected here to host:port; at level 4 and above it
                // arrives already connected to remoteHost:remotePort.
                if (socket == null || input == null || output == null || !socket.isConnected()) {

                    // A port below 7 counts as unset and becomes 5061, the same rule used
                    // throughout this class.
                    if (port < 7) {
                        port = 5061;
                    }

                    connectWithProxy(java.net.Proxy.NO_PROXY);

                    try {
                        // This timeout is replaced by the 60 second one below before any read
                        // takes place.
                        socket.setSoTimeout(7000);
                    } catch (Throwable e) {
                    }

                    if (engine.logLevel >= 5) {
                        engine.log(5, "EVENT,tls connecting to " + engine.formatAddress(host, port) + " " + verifyHost + " (allowmultiple: " + SipCore.intToString(engine.allowMultiple) + ")", false);
                    }
                    if (!socket.isConnected()) {
                        socket.connect(new InetSocketAddress(host, port), 7000);
                    }
                    input = socket.getInputStream();
                    output = socket.getOutputStream();

                    if (engine.logLevel >= 5) {
                        engine.log(5, "EVENT,tls connected", false);
                    }

                    // Transport types 3 and above use class 0x10, which is set only when
                    // trafficClassRandom is off or randomInt(0, 100) returns more than 15. For
                    // other types, trafficClass 1 maps to 0x04 and larger values are passed
                    // through as given.
                    if (engine.transportType >= 3) {
                        if (!engine.trafficClassRandom || engine.randomInt(0, 100) > 15) {
                            socket.setTrafficClass(0x10);
                        }
                    } else if (engine.trafficClass == 1) { //low delay
                        socket.setTrafficClass(0x04);
                    } else if (engine.trafficClass > 1) {
                        socket.setTrafficClass(engine.trafficClass);
                    }

                    // The arguments rank latency above connection time and bandwidth.
                    socket.setPerformancePreferences(1, 5, 1);

                    if (engine.tcpNoDelay != 0) {
                        socket.setTcpNoDelay(true);
                    }

                    socket.setSoTimeout(60000); //also used as receive timeout

                    socket.setReceiveBufferSize(engine.getReceiveBufferSize());
                    socket.setSendBufferSize(engine.getSendBufferSize());
                }

                // A failed connect leaves the streams null. The request is then dropped, a network
                // error is reported and an empty reply returned.
                if (input == null || output == null) {
                    engine.log(4, "WARNING, tls tls no input/output", false);
                    engine.reportNetworkError(false);
                    closeStreams();
                    return "";
                }

                // The whole request goes out in one write. An SSLSocket that has not yet
                // handshaken does so at this first write.
                output.write(data, 0, data.length);

                sentData = true;

                if (connectState == 0) {
                    connectState = engine.getConnectState(host, connectState);
                }

                //-----------------------//
                //read
                //-----------------------//

                long recStart = SipCore.now();

                // Reads at most 100 chunks. Reading stops at end of stream, on a zero-length read,
                // when no bytes are available after a 100 ms pause, when a chunk arrives more than
                // 7 seconds after the write, or on the chunk after the one that contained
                // Connection: close.
                for (int i = 0; i < 100; i++) {

                    if (stopRequested) {
                        break;
                    }

                    // Reads at most 8997 bytes, so the terminator written at buffer[len] stays
                    // inside the 9000-byte array.
                    int len = input.read(buffer, 0, 8997);

                    if (len == -1) {
                        engine.log(4, "EVENT, tls tcp read eof j", false);
                        break;
                    } else if (len > 0) {

                        buffer[len] = 0;

                        engine.lastReceiveTime = SipCore.now();
                        engine.networkUnreachable = 0;

                        rec += SipCore.bufferToString(buffer, len);

                        // commClosed was set by an earlier chunk, so one more chunk is taken after
                        // the close header before reading stops.
                        if (commClosed) {
                            engine.log(4, "EVENT, tls tls close request2", false);
                            break;
                        }

                        if (rec.indexOf("Connection: close") > 0) {
                            commClosed = true;
                        }

                        SipCore.sleepMillis(100L);

                        int avail = 0;

                        avail = input.available();

                        if (avail <= 0) {
                            engine.log(4, "EVENT, tls tls close request1", false);
                            break;
                        }


                        if (SipCore.now() - recStart > 7000) {
                            if (rec.length() <= 0) {
                                engine.log(4, "EVENT, tls tls read timeout", false);
                            }
                            break;
                        }
                    } else {
                        if (rec.length() <= 0) {
                            engine.log(4, "EVENT, tls tls read eof", false);
                        }
                        break;
                    }

                }

            } catch (Throwable e) {
                engine.reportException(4, "TTLSTLSRequest1", e);
            }

            if (rec.length() <= 0) {
                engine.reportNetworkError(false);
            }

            // When the server announced Connection: close the streams are dropped, and the next
            // sendRequest call opens a new socket.
            if (commClosed) {
                closeStreams();
            }

            if (engine.logLevel > 3) {
                if (rec.length() <= 0) {
                    engine.log(4, "EVENT, tls tls nothing received", false);
                } else {
                    engine.log(4, "EVENT, tls tls rec " + SipCore.intToString(rec.length()) + " bytes\r\n" + rec, false);
                }

            }

        } catch (Throwable e) {
            engine.reportException(3, "TLSTLSRequest2", e);
        }

        return rec;

    }

    /**
     * Asks an HTTP proxy to tunnel to remoteHost at engine.forcedPort with CONNECT. The first
     * request carries any stored proxyAuthHeader, and up to three authentication challenges are
     * answered after it. Returns true only when a 200 or 202 status starts within the first six
     * characters of a reply; on any failure the streams are closed.
     */
    private boolean connectViaProxy() {
        try {
            String proxy = engine.formatAddress(remoteHost, engine.forcedPort);
            String proxyIp = engine.getHost("", proxy);
            int proxyPort = engine.getPort(0, proxy);

            // getHost/getPort must yield a port above 0 and an address of at least 2 characters;
            // otherwise no request is sent.
            if (proxyPort <= 0 || proxyIp.length() < 2) {
                engine.log(5, "EVENT,tls proxyconnect no proxy address found", false);
                return false;
            }

            String ret;
            int rpos = 0;

            String req = "";

            // The request is an HTTP/1.0 CONNECT to the target formatted by formatAddress. The
            // stored auth line, if any, comes before the agent line, and a blank line ends the
            // request.
            req += "CONNECT " + proxy + " HTTP/1.0\r\n";

            if (engine.proxyAuthHeader.length() > 0) {
                req += engine.proxyAuthHeader + "\r\n";
            }

            req += "User-agent: httpswebphone\r\n";

            req += "\r\n";

            ret = sendRequest(proxyIp, proxyPort, req);

            // A status counts only when it is found at index 0 to 5. HTTP/1.1 200 at index 0
            // passes, while the same text further into a header or body, at an index above 5, does
            // not.
            rpos = ret.indexOf("HTTP/1.0 200");

            if (rpos < 0 || rpos > 5) {
                rpos = ret.indexOf("HTTP/1.1 200");
            }
            if (rpos < 0 || rpos > 5) {
                rpos = ret.indexOf("HTTP/1.0 202");
            }
            if (rpos < 0 || rpos > 5) {
                rpos = ret.indexOf("HTTP/1.1 202");
            }
            if (rpos < 0 || rpos > 5) {
                rpos = ret.indexOf("HTTP/1.0 200");
            }

            boolean success = false;

            if (rpos >= 0 && rpos <= 5) {
                //successfully connected
                success = true;

                if (engine.proxyCheckInterval > 10) {
                    engine.proxyCheckInterval = 10;
                }

                engine.log(3, "WARNING,tls proxyconnect connect capability succeeed without auth", false);

            } else {
                boolean proxyAuthfailed = false;

                // Each round reads the challenge from the latest reply, builds an answer and sends
                // a new CONNECT on a fresh socket. A round ends the loop when it finds no
                // challenge header, no credentials or no answer.
                for (int i = 0; i < 3; i++) {

                    if (stopRequested) {
                        break;
                    }

                    // The header must follow a newline, so a match at index 0 counts the same as
                    // no match. Proxy-Authenticate is looked for first, then WWW-Authenticate.
                    int realmpos = ret.toLowerCase(SipCore.defaultLocale).indexOf("\nproxy-authenticate:");

                    if (realmpos <= 0) {
                        realmpos = ret.toLowerCase(SipCore.defaultLocale).indexOf("\nwww-authenticate:");
                    }

                    if (realmpos <= 0) {
                        engine.log(3, "WARNING,tls proxyconnect no ok and no auth request", false);
                        break;
                    }

                    engine.log(3, "WARNING,tls proxyconnect auth try", false);

                    if (!proxyAuthfailed && engine.proxyPassword.length() > 0) {
                        engine.proxyUsername.length();
                    }

                    if (engine.proxyPassword.length() <= 0 || engine.proxyUsername.length() <= 0) {
                        engine.log(3, "WARNING,tls proxyconnect auth done but no result", false);
                        break;
                    }

                    String realm_ = "";
                    // The challenge runs from just after the newline to the first CR found at
                    // least 10 characters in. With no CR the substring call throws, and the outer
                    // catch returns false.
                    realm_ = ret.substring(realmpos + 1, ret.indexOf(13, realmpos + 10)).trim();

                    String authResp = "";

                    // A challenge that mentions digest anywhere, in any case, gets a digest answer
                    // for method CONNECT; any other challenge gets basic credentials.
                    if (realm_.toLowerCase(SipCore.defaultLocale).indexOf("digest") >= 0) {
                        authResp = engine.digestAuth(realm_, "", "CONNECT", engine.proxyUsername, engine.proxyPassword);
                    } else {
                        authResp = engine.basicAuth(realm_, engine.proxyUsername, engine.proxyPassword);
                    }

                    if (authResp.length() <= 0) {
                        engine.log(3, "WARNING,tls proxyconnect auth alg ret null", false);
                        break;
                    }

                    req = "";
                    req += "CONNECT " + proxy + " HTTP/1.0\r\n";
                    req += authResp + "\r\n";
                    req += "User-agent: httpswebphone\r\n";
                    req += "\r\n";

                    // Dropping the streams makes sendRequest open a new socket for the retried
                    // CONNECT.
                    closeStreams();

                    ret = sendRequest(proxyIp, proxyPort, req);

                    rpos = ret.indexOf("HTTP/1.0 200");
                    if (rpos < 0 || rpos > 5) {
                        rpos = ret.indexOf("HTTP/1.1 200");
                    }
                    if (rpos < 0 || rpos > 5) {
                        rpos = ret.indexOf("HTTP/1.0 202");
                    }
                    if (rpos < 0 || rpos > 5) {
                        rpos = ret.indexOf("HTTP/1.1 202");
                    }
                    if (rpos < 0 || rpos > 5) {
                        rpos = ret.indexOf("HTTP/1.0 200");
                    }

                    if (rpos >= 0 && rpos <= 5) {
                        // Storing the answer makes later CONNECT requests send it from the start,
                        // which avoids the challenge round.
                        engine.proxyAuthHeader = authResp;
                        success = true;

                        if (engine.proxyCheckInterval > 10) {
                            engine.proxyCheckInterval = 10;
                        }

                        engine.log(3, "WARNING,tls proxyconnect connect capability succeeed with auth", false);

                        break;
                    } else {
                        engine.log(3, "WARNING,tls proxyconnect auth failed " + SipCore.intToString(i), false);
                        proxyAuthfailed = true;
                    }
                }

            }
            // A failed tunnel leaves no half-open socket behind for the caller.
            if (!success) {
                closeStreams();
                engine.log(3, "WARNING,tls proxyconnect connect not connected", false);
                return false;
            } else {
                engine.log(3, "EVENT,tls proxyconnect connect succeed", false);
            }

        } catch (Throwable e) {
            engine.reportException(3, "TCPProxyConnectDetect", e);
            closeStreams();
            return false;
        }

        return true;
    }

    /**
     * connectDirect and connectWithProxy pass no explicit address, so initTlsSocket falls back to
     * remoteHost:remotePort; the two differ only in the proxy they pass on.
     */
    private boolean connectDirect() {
        return initTlsSocket(null, "", 0);
    }

    /**
     * A real Proxy object makes initTlsSocket open the underlying plain socket through that proxy.
     * NO_PROXY is handled the same as no proxy when choosing between the unconnected and the
     * layered path.
     */
    private boolean connectWithProxy(java.net.Proxy proxy) {
        return initTlsSocket(proxy, "", 0);
    }

    /**
     * Replaces the current socket with a new SSLSocket. It returns false only when an exception
     * escapes or when host-name validation cannot be enabled. Below certVerifyLevel 4 and with no
     * proxy, the socket comes back unconnected and without a handshake for the caller to connect;
     * otherwise a plain socket is connected first and wrapped, and the handshake starts here. step
     * records progress for the logged error.
     */
    private boolean initTlsSocket(java.net.Proxy proxy, String realIp, int realPort) {
        int step = 0;

        try {
            step = 1;

            if (socket != null) {
                try {
                    socket.close();
                } catch (Throwable e) {
                }
            }
            socket = null;
            socketFactory = null;

            step = 2;

            if (realIp != null && realIp.length() > 1 && realIp.charAt(0) == '[') {
                //strip brackets from [ipv6] address
                realIp = engine.extractBetween(realIp, "[", "]");
            }

            // Without a usable explicit address the current remote target is used; connectDirect,
            // for example, passes an empty address and port 0.
            if (realIp.length() <= 0 || realPort <= 0) {
                step = 3;
                realIp = remoteHost;
                realPort = remotePort;
            }

            if (engine.logLevel >= 5) {
                engine.log(5, "EVENT, TLS connect to " + engine.formatAddress(realIp, realPort) + " " + verifyHost, false);
            }

            int conRetries = 4;

            step = 5;

            KeyManager[] clientCertKeystore = null;

            // A client certificate is loaded from clientCertPath when one is set. The keystore
            // type falls back to the platform default and then to pkcs12, and the same password
            // opens both the store and its key. A failure is only logged, and the connect
            // continues without client keys.
            if (engine.clientCertPath.length() > 0) {
                step = 410;
                try {
                    //
                    //load client private key
                    //
                    step = 411;
                    if (engine.clientCertType.length() <= 0) {
                        step = 4111;
                        engine.clientCertType = KeyStore.getDefaultType();
                        if (engine.clientCertType.length() <= 0) {
                            engine.clientCertType = "pkcs12";
                        }
                    }
                    step = 4112;
                    KeyStore clientAuthP12 = KeyStore.getInstance(engine.clientCertType);
                    step = 412;
                    FileInputStream certStream = new FileInputStream(engine.clientCertPath);
                    try {
                        clientAuthP12.load(certStream, engine.clientCertPassword.toCharArray());
                    } finally {
                        certStream.close();
                    }
                    step = 413;
                    KeyManagerFactory clientAuthKeyFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                    step = 414;
                    clientAuthKeyFactory.init(clientAuthP12, engine.clientCertPassword.toCharArray());
                    step = 415;
                    clientCertKeystore = clientAuthKeyFactory.getKeyManagers();
                } catch (Throwable e) {
                    engine.reportException(5, "Cannot load specified TLS client certificate (" + SipCore.intToString(step) + ")", e);
                    socketFactory = null;
                }
            }

            step = 416;
            //use the pre-initialized SSLContext if there is one
            if (engine.sslContext != null) {
                try {
                    // Below level 2 the engine's context is set up again before its factory is
                    // taken. Any failure falls through to building a context here.
                    if (engine.certVerifyLevel < 2) {
                        engine.initSslContext();
                    }

                    step = 417;
                    socketFactory = engine.sslContext.getSocketFactory();

                } catch (Throwable e) {
                    engine.reportException(5, "SSLInstallTrustedCert0", e);
                    socketFactory = null;
                }
            }

            step = 418;

            //try ssl with the configured protocol version
            if ((socketFactory == null) && engine.certVerifyLevel < 3) {
                step = 419;
                //null selects the platform's default trust managers
                TrustManager[] trustManagers = null;

                try {
                    // If this throws, both context attempts below are skipped and the later
                    // fallbacks are used.
                    engine.initSslContext();

                    step = 420;

                    try {
                        // The protocol is chosen in this order: preferredProtocol,
                        // engine.tlsVersion, the current tlsProtocol, then TLS. With none of them
                        // set, the first try is TLS.
                        if (preferredProtocol.length() > 0) {
                            tlsProtocol = preferredProtocol; //use the last working protocol in the recon phase
                        } else if (engine.tlsVersion.length() > 0) {
                            tlsProtocol = engine.tlsVersion;
                        } else if (tlsProtocol.length() <= 0) {
                            tlsProtocol = "TLS";
                        }

                        // Initialize the context with the default trust managers
                        SSLContext sslContext = SSLContext.getInstance(tlsProtocol);
                        sslContext.init(clientCertKeystore, trustManagers, new java.security.SecureRandom());
                        // Create an ssl socket factory from the context
                        socketFactory = (SSLSocketFactory) sslContext.getSocketFactory();

                    } catch (Throwable e) {
                        engine.reportException(5, "SSLInstallTrustedCert1", e);
                        socketFactory = null;
                    }

                    //try the next protocol
                    if (socketFactory == null && (engine.certVerifyLevel < 3 || engine.tlsVersion.length() <= 0)) {
                        // check only if pref is default or allowed to downgrade
                        try {

                            // The second try uses the other name: a failed TLS becomes TLSv1.2,
                            // and a failed TLSv1.2 becomes TLS.
                            if (tlsProtocol.equalsIgnoreCase("TLSv1.2")) {
                                tlsProtocol = "TLS";
                            } else {
                                tlsProtocol = "TLSv1.2";
                            }

                            // Initialize the context with the default trust managers
                            SSLContext sslContext = SSLContext.getInstance(tlsProtocol);
                            sslContext.init(clientCertKeystore, trustManagers, null);
                            // Create an ssl socket factory from the context
                            socketFactory = (SSLSocketFactory) sslContext.getSocketFactory();

                        } catch (Throwable e) {
                            engine.reportException(5, "SSLInstallTrustedCert1b", e);
                            socketFactory = null;
                        }
                    }

                } catch (Throwable e) {
                    engine.reportException(5, "SSLInstallTrustedCert2", e);
                }
            }

            step = 10;

            //try ssl with the default trust managers
            if (socketFactory == null) {

                // A second round runs only when no factory exists yet and a TLS version is
                // configured at a level below 3. It tries the same protocol, then the toggled one,
                // and finally a plain TLS context without the client certificate when one was
                // loaded.
                if (engine.tlsVersion.length() > 0 && engine.certVerifyLevel < 3) {

                    try {
                        if (preferredProtocol.length() > 0) {
                            tlsProtocol = preferredProtocol; //use the last working protocol in the recon phase
                        } else if (engine.tlsVersion.length() > 0) {
                            tlsProtocol = engine.tlsVersion;
                        } else if (tlsProtocol.length() <= 0) {
                            tlsProtocol = "TLS";
                        }

                        SSLContext sslContext = SSLContext.getInstance(tlsProtocol);
                        sslContext.init(clientCertKeystore, null, new java.security.SecureRandom());
                        socketFactory = (SSLSocketFactory) sslContext.getSocketFactory();
                    } catch (Throwable e) {
                        socketFactory = null;
                        engine.reportException(5, "SSLInstallTrustedCert2x1", e);
                    }

                    if (socketFactory == null) {
                        try {
                            if (tlsProtocol.equalsIgnoreCase("TLSv1.2")) {
                                tlsProtocol = "TLS";
                            } else {
                                tlsProtocol = "TLSv1.2";
                            }

                            SSLContext sslContext = SSLContext.getInstance(tlsProtocol);
                            sslContext.init(clientCertKeystore, null, null);
                            socketFactory = (SSLSocketFactory) sslContext.getSocketFactory();
                        } catch (Throwable e) {
                            socketFactory = null;
                            engine.reportException(5, "SSLInstallTrustedCert2x2", e);
                        }
                    }

                    if (socketFactory == null && clientCertKeystore != null && engine.certVerifyLevel < 3) {

                        //default context without the client certificate
                        try {
                            SSLContext sslContext = SSLContext.getInstance("TLS");
                            sslContext.init(null, null, null);
                            socketFactory = (SSLSocketFactory) sslContext.getSocketFactory();

                        } catch (Throwable e) {
                            socketFactory = null;
                            engine.reportException(5, "SSLInstallTrustedCert2x3", e);
                        }
                    }
                }

                // When every explicit context has failed, the platform default factory is used.
                if (socketFactory == null) {
                    //fall back to the system default
                    socketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();

                }
            }

            step = 11;

            Socket rawSocket = null;

            // Below level 4 and without a real proxy the factory creates an unconnected socket,
            // and the handshake waits for the caller's connect and first I/O.
            if (engine.certVerifyLevel < 4 && (proxy == null || proxy == java.net.Proxy.NO_PROXY)) {

                step = 1111;
                socket = (SSLSocket) socketFactory.createSocket();

            } else {
                step = 1112;
                // rip/rport are the host and port given to the SSL layer, and they can differ from
                // the address that is actually dialled.
                String rip = realIp;
                int rport = realPort;

                if (proxy != null && proxy != java.net.Proxy.NO_PROXY) {
                    engine.log(5, "EVENT, TLS using proxy for " + engine.formatAddress(realIp, realPort), false);
                    step = 1113;
                    rawSocket = new Socket(proxy);
                    step = 1114;
                    java.net.InetSocketAddress proxyAddress = (java.net.InetSocketAddress) proxy.address();
                    step = 1115;
                    if (proxyAddress != null) {
                        step = 1116;
                        engine.log(5, "EVENT, TLS proxy " + engine.getAddressString(proxyAddress) + " port " + SipCore.intToString(proxyAddress.getPort()), false);
                    }
                } else {
                    engine.log(5, "EVENT, TLS using domain validation for " + engine.formatAddress(realIp, realPort) + " (" + verifyHost + ")", false);
                    rawSocket = new Socket();

                    // For an IP target the SSL host becomes verifyHost when that is set. If the
                    // host is still a non-local IP, engine.getServerHost(443, true) is tried; its
                    // result is kept only when it is a name, otherwise the original IP is
                    // restored.
                    if (engine.isIpAddress(rip)) {
                        String tmpIp = rip;
                        if (verifyHost.length() > 0) {
                            rip = verifyHost;
                        }
                        if (engine.isIpAddress(rip) && !engine.isLocalAddress(rip)) {
                            rip = engine.getServerHost(443, true);
                            if (engine.isIpAddress(rip)) {
                                rip = tmpIp;
                            }
                        }
                    }
                }

                // The plain socket is connected with a random timeout from randomInt(6000, 25000)
                // ms. It is then wrapped with autoClose true, so closing the SSL socket also
                // closes it.
                rawSocket.connect(new InetSocketAddress(realIp, realPort), engine.randomInt(6000, 25000));
                socket = (SSLSocket) socketFactory.createSocket(rawSocket, rip, rport, true);
            }

            //try enabling domain verification if supported
            if (engine.certVerifyLevel >= 4) {
                // Host-name validation is switched on through reflection: an SSLParameters with
                // endpoint identification algorithm HTTPS is applied to the socket. If any step
                // fails, both sockets are closed and false is returned, which connectWithRetries
                // turns into an immediate -1.
                try {
                    engine.log(5, "EVENT, domain validation init", false);
                    step = 3410;
                    Class cl2 = Class.forName("javax.net.ssl.SSLParameters");
                    step = 3411;
                    Object instance2 = cl2.newInstance();
                    step = 3412;
                    Class[] params2 = new Class[1];
                    step = 3413;
                    params2[0] = new String().getClass();
                    step = 3414;
                    Method method2 = cl2.getDeclaredMethod("setEndpointIdentificationAlgorithm", params2);
                    step = 3415;
                    Object[] args = new Object[1];
                    step = 3416;
                    args[0] = "HTTPS";
                    step = 3417;
                    method2.invoke(instance2, args);

                    step = 3418;
                    Class cl3 = Class.forName("javax.net.ssl.SSLSocket");
                    step = 3419;
                    Class[] params3 = new Class[1];
                    step = 3420;
                    params3[0] = cl2;
                    step = 3421;
                    Method method3 = cl3.getDeclaredMethod("setSSLParameters", params3);
                    step = 3422;
                    Object[] args2 = new Object[1];
                    step = 3423;
                    args2[0] = instance2;
                    step = 3424;
                    method3.invoke(socket, args2);
                    step = 3425;

                    engine.log(5, "EVENT, domain validation successfully set", false);

                } catch (Throwable e) {
                    step = 3427;
                    engine.reportException(3, "tlssetdomainverify (" + SipCore.intToString(step) + ")", e);

                    step = 3428;
                    try {
                        socket.close();
                    } catch (Throwable e3) {
                    }

                    try {
                        if (rawSocket != null) {
                            rawSocket.close();
                        }
                    } catch (Throwable e2) {
                    }
                    return false;
                }
            }

            // Failures while setting options are logged and otherwise ignored. Client mode is set
            // here, before the handshake below.
            try {
                step = 51141;
                socket.setUseClientMode(true);
                step = 51142;
                socket.setNeedClientAuth(false);
                step = 51143;
                socket.setWantClientAuth(false);
                step = 51144;
                socket.setEnableSessionCreation(true);
                step = 51145;
                if (engine.transportType >= 3) {
                    step = 51146;
                    if (!engine.trafficClassRandom || engine.randomInt(0, 100) > 15) {
                        socket.setTrafficClass(0x10);
                    }
                } else if (engine.trafficClass == 1) { //low delay
                    socket.setTrafficClass(0x04);
                } else if (engine.trafficClass > 1) {
                    socket.setTrafficClass(engine.trafficClass);
                }

                step = 51147;
                socket.setPerformancePreferences(1, 5, 1);

                step = 51148;
                if (engine.tcpNoDelay != 0) {
                    step = 51149;
                    socket.setTcpNoDelay(true);
                }

                step = 51150;
                socket.setSoTimeout(60000); //also used as receive timeout

                step = 51151;
                socket.setReceiveBufferSize(engine.getReceiveBufferSize());
                step = 51152;
                socket.setSendBufferSize(engine.getSendBufferSize());
                step = 51153;

            } catch (Throwable e2) {
                engine.reportException(3, "tlssetparams (" + SipCore.intToString(step) + ")", e2);
            }

            step = 51190;
            // Only the wrapped socket, which is already connected, is handshaken here. An
            // unconnected socket is handshaken after the caller connects it.
            if (socket.isConnected()) {
                step = 51191;
                socket.startHandshake();
                step = 51192;
            }

            step = 12;

            connectState = engine.getConnectState(realIp, connectState);

            return true;

        } catch (Throwable e) {
            engine.reportException(3, "InitTLSSocket (" + SipCore.intToString(step) + ")", e);
            return false;
        }
    }

    public final int connect(String hostname, int port) {
        return connectWithRetries(hostname, port);
    }

    /**
     * Drops any current connection, then makes up to 30 attempts to build, connect and check a TLS
     * socket to hostname:port. Returns the local port on success, or -1 when every attempt fails,
     * a strict validation check fails or a stop is requested. The attempt counter method and the
     * remembered lastProxyMode choose how each socket is built, and pauses after failures grow
     * with method.
     */
    public final int connectWithRetries(String hostname, int port) {
        int phase = 0;

        resetConnection();
        int method = 0;
        int preMode = 0;

        // For transport types 4 and 5, engine.forcedPort replaces the caller's port whenever one
        // is set.
        if (engine.forcedPort > 0 && (engine.transportType == 4 || engine.transportType == 5)) {
            port = engine.forcedPort;
        }

        if (engine.firstConnectTime == 0) {
            engine.firstConnectTime = SipCore.now();
        }

        if (hostname != null && hostname.length() > 1 && hostname.charAt(0) == '[') {
            //strip brackets from [ipv6] address
            hostname = engine.extractBetween(hostname, "[", "]");
        }

        // Missing values fall back to the current target and then to lastHost/lastPort. Because
        // remotePort starts at 1, a port of 0 resolves to 1 until a real target has been set, and
        // the below-7 rule in the loop then dials 5061.
        if (port <= 0) {
            port = remotePort;
        }
        if (hostname.length() <= 0) {
            hostname = remoteHost;
        }

        if (port <= 0) {
            port = lastPort;
        }
        if (hostname.length() <= 0) {
            hostname = lastHost;
        }

        remoteHost = hostname;
        remotePort = port;

        if (!sentData && connected) {
            String newRemip = engine.getAlternateAddress(hostname);
            if (newRemip.length() > 0) {
                engine.log(3, "EVENT,change connect ip from " + hostname + " to " + newRemip, false);
                hostname = newRemip;
            }
        }

        if (lastPort < 9) {
            lastHost = hostname;
            lastPort = port;
        }

        attempts = 0;
        pendingPort = 0;

        // j steps by 2 below 60, so there are at most 30 attempts, numbered by method from 1 to
        // 30; continue still advances j.
        int repeat = 60;

        xorKeyOut = 0;
        xorKeyIn = 0;
        firstSend = true;
        eofReached = false;

        String realIp = remoteHost;
        int realPort = remotePort;

        // The tunnel transport dials the HTTP proxy, whose address getHost/getPort derive from
        // httpProxyHost/httpProxyPort and remoteHost. If that gives no usable pair, the remote
        // target is dialled instead.
        if (engine.transportType == 5) {
            //lookup proxy ip/port
            realIp = engine.getHost(engine.httpProxyHost, remoteHost);
            realPort = engine.getPort(engine.httpProxyPort, remoteHost);
            if (realPort <= 0 || realIp.length() <= 0) {
                realIp = remoteHost;
                realPort = remotePort;
            }
        }

        phase = 103;

        for (int j = 0; j < repeat; j += 2) {

            try {
                phase = 104;
                method++;

                if (stopRequested) {
                    break;
                }

                // Until any data has gone through, every even attempt asks the engine for an
                // alternate dial address.
                if (!sentData && method > 1 && (method % 2) == 0) {
                    String newProxy = engine.getAlternateAddress(realIp);
                    if (newProxy.length() > 0) {
                        realIp = newProxy;
                    }
                }

                //switch the TLS protocol version
                if (preferredProtocol.length() <= 0 && method > 1 && (method % 3) == 0) {
                    // From the third attempt on, every third attempt swaps TLS and TLSv1.2. This
                    // happens only until some protocol has worked once, and only at levels below 3
                    // or when no version is configured.
                    if (engine.certVerifyLevel < 3 || engine.tlsVersion.length() <= 0) {
                        //switch between TLS v1.2 and lower versions
                        if (tlsProtocol.equalsIgnoreCase("TLSv1.2")) {
                            tlsProtocol = "TLS";
                        } else {
                            tlsProtocol = "TLSv1.2";
                        }
                    }

                }


                // With an HTTP tunnel, the third attempt gives up on the proxy: the engine-wide
                // transport type becomes 4, and the remote target is dialled directly from then
                // on.
                if (engine.transportType == 5 && method == 3) {
                    phase = 105;
                    engine.log(3, "EVENT,tls proxy switch to direct tls", false);
                    engine.transportType = 4;

                    realIp = remoteHost;
                    realPort = remotePort;
                }

                phase = 106;
                // Each attempt starts from a closed socket, so a half-built socket from the
                // previous attempt is never reused.
                closeStreams();

                if (realPort < 7) {
                    realPort = 5061;
                }

                if (engine.logLevel >= 5) {
                    engine.log(3, "EVENT,tls connecting to " + engine.formatAddress(realIp, realPort) + " " + verifyHost + " from " + SipCore.intToString(0) + " (retry: " + SipCore.intToString(method) + ", allowmultiple: " + SipCore.intToString(engine.allowMultiple) + ")", false);
                }

                phase = 107;

                //initiate connection
                proxyMode = -1;
                boolean success = false;

                // A strategy that worked before is used again on every attempt. Otherwise the
                // strategy is picked from method, the transport type and the proxy settings.
                if (lastProxyMode == 0) {
                    preMode = 51;
                    success = connectWithProxy(java.net.Proxy.NO_PROXY);
                } else if (lastProxyMode == 1) {
                    preMode = 52;
                    success = connectDirect();
                } else if (lastProxyMode == 2) {
                    preMode = 53;
                    success = initTlsSocket(null, realIp, realPort);

                } else if (engine.transportType == 5 && (method % 2) == 0) { //sockstoproxy
                    // For tunnel transport type 5, even attempts build the socket with
                    // connectWithProxy(NO_PROXY); odd attempts go on to the branches below.
                    preMode = 1;
                    success = connectWithProxy(java.net.Proxy.NO_PROXY);
                    proxyMode = 0;
                } else if (!engine.socksEnabled && engine.socksProxyHost.length() <= 0 && engine.javaProxy == null) { //no sock no http
                    // With no SOCKS or Java proxy the sequence is: attempt 1 NO_PROXY, or direct
                    // when preferProxy is set; 2 and 4 direct; 3 NO_PROXY; 5 to 10 and 13 to 20
                    // the explicit address; 11 and 12 direct. From 21 on, multiples of 5 use
                    // NO_PROXY, other multiples of 3 go direct and the rest use the explicit
                    // address, so attempt 25 uses NO_PROXY and attempt 27 connectDirect.
                    if (engine.preferProxy || method >= 2) {
                        if (method == 3) {
                            preMode = 15;

                            success = connectWithProxy(java.net.Proxy.NO_PROXY);
                            proxyMode = 0;
                        } else if ((method >= 5 && method <= 10) || method >= 13) {
                            if (method > 14 && method < 17) {
                                preMode = 17;

                                success = initTlsSocket(null, realIp, realPort);
                                proxyMode = 2;
                            } else if (method > 30 && (method % 7) == 0) {
                                preMode = 41;

                                success = initTlsSocket(null, realIp, realPort);
                                proxyMode = 2;
                            } else if (method > 20 && (method % 5) == 0) {
                                preMode = 21;

                                success = connectWithProxy(java.net.Proxy.NO_PROXY);
                                proxyMode = 0;
                            } else if (method > 20 && (method % 3) == 0) {
                                preMode = 20;

                                success = connectDirect();
                                proxyMode = 1;
                            } else {
                                preMode = 18;

                                success = initTlsSocket(null, realIp, realPort);
                                proxyMode = 2;
                            }
                        } else {
                            preMode = 16;

                            success = connectDirect();
                            proxyMode = 1;
                        }
                    } else {
                        preMode = 14;

                        success = connectWithProxy(java.net.Proxy.NO_PROXY);
                        proxyMode = 0;
                    }
                } else if (method < 2) {
                    // With a proxy configured, attempt 1 goes through engine.javaProxy when one is
                    // set, otherwise connectDirect when a SOCKS host is set, otherwise nothing is
                    // built and the attempt is skipped. The javaProxy attempt leaves proxyMode at
                    // -1, so it is never remembered. Attempt 3 uses NO_PROXY; 2, 4, 11, 12, 24 and
                    // 28 go direct; 25 uses NO_PROXY; all others use the explicit address.
                    preMode = 9;

                    if (engine.javaProxy != null) {
                        preMode = 7;
                        success = connectWithProxy(engine.javaProxy);
                    } else if (engine.socksProxyHost.length() > 0) {
                        preMode = 8;
                        success = connectDirect();
                        proxyMode = 1;
                    }
                } else if (method == 3) {
                    preMode = 10;

                    success = connectWithProxy(java.net.Proxy.NO_PROXY);
                    proxyMode = 0;
                } else if ((method >= 5 && method <= 10) || method >= 13) {
                    if (method > 13 && method < 16) {
                        preMode = 12;

                        success = initTlsSocket(null, realIp, realPort);
                        proxyMode = 2;
                    } else if (method > 25 && (method % 5) == 0) {
                        preMode = 30;

                        success = initTlsSocket(null, realIp, realPort);
                        proxyMode = 2;
                    } else if (method > 20 && (method % 5) == 0) {
                        preMode = 23;

                        success = connectWithProxy(java.net.Proxy.NO_PROXY);
                        proxyMode = 0;
                    } else if (method > 20 && (method % 4) == 0) {
                        preMode = 24;
                        success = connectDirect();
                        proxyMode = 1;
                    } else {
                        preMode = 13;

                        success = initTlsSocket(null, realIp, realPort);
                        proxyMode = 2;
                    }
                } else {
                    preMode = 11;

                    success = connectDirect();
                    proxyMode = 1;
                }

                phase = 108;

                // A strategy that threw before creating a socket leaves socket null, and the next
                // attempt starts at once without a pause or markFailed.
                if (socket == null) {
                    continue;
                }

                // At level 4 and above, any failed build ends the whole connect with -1 and marks
                // the address as failed, with no further attempts.
                if (!success && engine.certVerifyLevel >= 4) {
                    engine.log(1, "ERROR,tls failed to init with domain validation to " + engine.formatAddress(realIp, realPort) + " (" + SipCore.intToString(lastProxyMode) + " " + SipCore.intToString(preMode) + ")", false);
                    localPort = -1;
                    engine.markFailed(realIp);
                    return -1;
                } else if (socket.isConnected()) {
                    // A wrapped socket is already connected. A false result together with a
                    // connected socket is only logged, and the connect goes on.
                    if (!success) {
                        engine.log(4, "EVENT,tls socket connected with noinit to " + engine.formatAddress(realIp, realPort) + " (" + SipCore.intToString(lastProxyMode) + ")", false);
                    }
                } else {
                    if (engine.certVerifyLevel >= 4) {
                        engine.log(1, "ERROR,tls failed to connect with domain validation to " + engine.formatAddress(realIp, realPort) + " (" + SipCore.intToString(lastProxyMode) + " " + SipCore.intToString(preMode) + ")", false);
                        localPort = -1;
                        engine.markFailed(realIp);
                        return -1;
                    }

                    phase = 109;

                    // The connect timeout is 12 seconds, or 4.5 seconds when the engine asks for
                    // short timeouts and cannot resolve the target.
                    int contimeout = 12000;
                    if (engine.useShortTimeout() && !engine.isHostResolvable(engine.formatAddress(realIp, realPort), false)) {
                        contimeout = 4500;
                    }

                    engine.log(4, "EVENT,tls socket connecting to " + engine.formatAddress(realIp, realPort) + " " + SipCore.boolToString(success) + " " + SipCore.intToString(contimeout) + "...", false);

                    socket.connect(new InetSocketAddress(realIp, realPort), contimeout);

                    phase = 110;

                    if (!socket.isConnected()) {
                        engine.log(5, "WARNING,tls failed to connect to " + engine.formatAddress(realIp, realPort) + " (" + SipCore.intToString(lastProxyMode) + " " + SipCore.intToString(preMode) + ")", false);
                        engine.reportNetworkError(false);
                        continue;
                    }
                }

                phase = 104520;
                engine.log(4, "EVENT,tls socket connected to " + engine.formatAddress(realIp, realPort) + " (proxy: " + SipCore.intToString(preMode) + " " + SipCore.intToString(lastProxyMode) + " " + SipCore.intToString(proxyMode) + " " + SipCore.intToString(engine.transportType) + ")", false);

                //verify negotiated session
                if (engine.certVerifyLevel > 1) {

                    // Above level 1, getSession forces the handshake if it has not yet run, and an
                    // invalid session closes the socket and ends the connect with -1. At levels 0
                    // and 1 the handshake happens at the first read or write instead.
                    phase = 104521;
                    SSLSession session = socket.getSession();

                    phase = 104522;
                    if (session.isValid()) {
                        engine.log(4, "EVENT,tls session is secured", false);
                    } else {
                        if (engine.certVerifyLevel >= 2) {
                            engine.log(2, "ERROR,TLS session securing failed", false);
                            phase = 104523;
                            localPort = -1;
                            socket.close();
                            engine.markFailed(realIp);
                            return -1;
                        } else {
                            engine.log(4, "WARNING,TLS session securing failed", false);
                        }
                    }
                }

                int innseq = 115581;

                phase = 111;
                input = socket.getInputStream();
                phase = 1111;
                output = socket.getOutputStream();
                phase = 112;

                // For the tunnel transport, the CONNECT travels over the socket just opened: the
                // streams are already set, so sendRequest uses them instead of dialling again.
                if (engine.transportType == 5) {
                    phase = 113;
                    if (!connectViaProxy() || socket == null) {
                        engine.markFailed(realIp);
                        continue;
                    }
                }

                if (input == null || output == null) {
                    engine.markFailed(realIp);
                    continue; // No sockets, no service
                }

                phase = 114;

                // A local port of 0 or less is replaced by 8888, so the return value still signals
                // success to callers that treat 0 or less as failure.
                localPort = socket.getLocalPort();
                if (localPort <= 0) {
                    localPort = 8888;
                }

                connectState = engine.getConnectState(hostname, connectState);

                // A new connection starts unmasked. The keys are set again by the first masked
                // send and by the peer's handshake.
                xorKeyOut = 0;
                xorKeyIn = 0;

                if (tlsProtocol.length() > 0) {
                    preferredProtocol = tlsProtocol; //no further tls version fallback
                }

                firstSend = true;
                connected = true;
                pendingPort = 0;

                phase = 11435;

                // Only codes 0 to 2 are remembered. The javaProxy path leaves -1 and keeps the
                // earlier choice.
                if (proxyMode >= 0) {
                    lastProxyMode = proxyMode;
                }

                phase = 11436;

                // After a reconnect, the owner gets event 5 labelled tls reconnect. This happens
                // only when notification is on, more than 6 seconds have passed since
                // engine.lastReconnectTime, the engine is registered, the owner is active and no
                // calls are active. The flag is cleared either way.
                if (reconnectPending && owner != null && engine.reconnectNotify && SipCore.now() - engine.lastReconnectTime > 6000
                        && engine.isRegistered() && owner.active && engine.activeCallCount <= 0) {
                    phase = 11437;
                    owner.handleEvent(5, null, -2, "", "tls reconnect");
                }
                reconnectPending = false;

                phase = 115;
                if (engine.logLevel >= 5) {
                    engine.log(5, "EVENT,tls connected and initialized ok", false);
                }

                return localPort;

            } catch (Throwable e) {
                // A failed attempt marks the dialled address as failed and sets reconnectPending.
                // Network errors are reported on attempt 1 and every fifth attempt. The pause
                // depends on method: none up to 7, a minimal sleep for 8 to 15, and method times
                // 100 ms above 15, so attempt 20 waits 2 seconds.
                engine.reportException(3, "tls init (proxy: " + SipCore.intToString(preMode) + " " + SipCore.intToString(lastProxyMode) + " " + SipCore.intToString(proxyMode) + " " + SipCore.intToString(engine.transportType) + " oop: " + SipCore.intToString(phase) + " rtry: " + SipCore.intToString(method) + ")", e);
                engine.markFailed(realIp);
                reconnectPending = true;
                try {
                    phase = 116;
                    if (stopRequested) {
                        break;
                    }
                    if (method < 2 || (method % 5) == 0) {
                        engine.reportNetworkError(false);
                    }

                    if (method > 30) {
                        sleep(12000L);
                    } else if (method > 15) {
                        SipCore.sleepMillis(method * 100);
                    } else if (method > 7) {
                        sleep(0, 1);
                    }
                } catch (Throwable e2) {
                    engine.reportException(3, "tls init sleep (" + SipCore.intToString(phase) + ")", e2);
                }

            }

        }

        // Reached after every attempt fails or on a stop request. Clearing pendingPort makes run's
        // next reconnect fall back to remotePort.
        engine.log(1, "ERROR,tls cannot connect to " + engine.formatAddress(hostname, port) + " from " + SipCore.intToString(0), false);

        pendingPort = 0;

        return -1; //bad trial

    }

    /**
     * currentEndpoint always follows the latest non-null session. The media endpoint is set when
     * none exists yet; otherwise it only moves to a different session whose state is 7 to 14. A
     * null session changes neither field.
     */
    private void updateEndpoints(CallSession ep) {
        if (ep == null) {
            return;
        }

        if (currentEndpoint != ep) {
            currentEndpoint = ep;
        }

        if (lastRtpEndpoint == null || (lastRtpEndpoint != ep && ep.state >= 7 && ep.state < 15)) {
            lastRtpEndpoint = ep;
        }
    }

    /**
     * Queues the first target and a copy of the payload, then starts the thread, so the connect
     * and the first send run on that thread. The copy has 256 spare bytes and lets the caller
     * reuse its array. Starting the thread a second time throws; this is logged and false is
     * returned.
     */
    public final boolean startInitAndSend(String host, int port, byte[] data, int length, CallSession ep, boolean secondary, int searchMethod) {
        try {
            queuedHost = host;
            queuedPort = port;
            if (length > 0) {
                queuedData = new byte[length+256];
                System.arraycopy(data, 0, queuedData, 0, length);
                queuedLength = length;
            }
            queuedEndpoint = ep;
            queuedFlag = secondary;
            queuedTag = searchMethod;
            start();
            return true;
        } catch (Throwable e) {
            engine.logException(2, "tls InitStartAndSend", e);
        }
        return false;
    }

    /**
     * Connects to the queued target and sends any queued payload, adjusting engine.connectFailures
     * by +1 for a failed connect or send, -1 for a connect with nothing to send, and -3 for a
     * connect plus send. Returns true only on success.
     */
    private boolean initFromThread() {
        try {
            if (stopRequested) {
                return false;
            }

            if (engine.logLevel > 5) {
                engine.log(5, "EVENT, tls init from thread", false);
            }

            // With nothing queued, run's loop connects to the pending target instead.
            if (queuedPort <= 0 && queuedHost.length() <= 0) {
                return false;
            }

            int port = connectWithRetries(queuedHost, queuedPort);

            if (port <= 0) {

                engine.connectFailures++;
                return false;
            }

            if (stopRequested) {
                return false;
            }

            if (queuedLength <= 0) {
                engine.connectFailures--;
                return true;
            } else if (send(queuedHost, queuedPort, queuedData, queuedLength, queuedEndpoint, queuedFlag)) {
                engine.connectFailures -= 3;
                return true;
            }

            engine.connectFailures++;
            return false;

        } catch (Throwable e) {
            engine.logException(2, "tls CheckThreadedInit", e);
        }

        return false;
    }

    /**
     * Writes one packet on the open connection and returns true once it is written. It returns
     * false and records pendingHost/pendingPort for run when there is no connection, or when the
     * destination differs from the connected target under the address-change rule. With masking
     * on, buff is XORed in place before the write, so the caller's array then holds the masked
     * bytes.
     */
    public final boolean send(String host, int port, byte buff[], int length, CallSession ep, boolean searchTemp) {
        int phase = 0;

        try {

            phase = 1;
            if (engine.forcedPort > 0 && (engine.transportType == 4 || engine.transportType == 5)) {
                port = engine.forcedPort;
            }

            // Only lengths from 1 to bufferLimit and a positive port are accepted; the forced-port
            // override has already been applied.
            if (length <= 0 || length > bufferLimit || buff == null || port <= 0) {
                engine.log(3, "WARNING,invalid tls packet on send", false);
                return false;
            }

            if (host != null && host.length() > 1 && host.charAt(0) == '[') {
                //strip brackets from [ipv6] address
                host = engine.extractBetween(host, "[", "]");
            }

            // Not connected: the target is recorded for run to reconnect to, with ports below 7
            // mapped to 5061 unless searchTemp is set.
            if (localPort <= 0 || !connected || socket == null) {

                phase = 2888;

                if (lastFailTime == 0 || (SipCore.now() - lastFailTime) > 5000) { //prevent too much prints
                    lastFailTime = SipCore.now();
                    engine.log(3, "WARNING,tls need first connect from " + engine.formatAddress(remoteHost, remotePort) + " to " + engine.formatAddress(host, port), false);
                }

                if (port < 7 && !searchTemp) {
                    port = 5061;
                }

                if (port > 0 && host != null && host.length() > 0) {
                    pendingHost = host;
                    pendingPort = port;
                }
                pendingLocalPort = localPort;
                return false;

            } else if (engine.transportType != 5 && port > 0 && host != null && host.length() > 0 &&
                (
                    (
                        addressChanges < 5 && !engine.keepConnection && (port != remotePort || !host.equals(remoteHost)) && engine.transportType != 3)
                        ||
                        (!host.equals(remoteHost) && engine.transportType == 3 && !searchTemp)
                 )
                ) {
                // The destination differs from the connection. For types other than 3, a different
                // host or port is refused while fewer than 5 changes are counted and
                // keepConnection is off. For type 3, only a different host is refused, and only
                // when searchTemp is false. Type 5 is never refused. Since addressChanges grows
                // only when a warning is printed, refusals within 5 seconds count once.
                phase = 2;
                if (lastFailTime == 0 || (SipCore.now() - lastFailTime) > 5000) { //prevent too much prints
                    addressChanges++;
                    lastFailTime = SipCore.now();
                    engine.log(3, "WARNING,tls need to connect from " + engine.formatAddress(remoteHost, remotePort) + " to " + engine.formatAddress(host, port) + " old addr: " + host + ", old port: " + SipCore.intToString(port), false);
                }

                pendingHost = host;
                pendingPort = port;

                pendingLocalPort = localPort;

                return false;

            } else if (engine.transportType != 5 && port > 0 && host != null && host.length() > 0
                    && engine.logLevel >= 5 && engine.transportType != 3 && !searchTemp && (port != remotePort || !host.equals(remoteHost))) {
                engine.log(5, "EVENT,(warn) tls should connect from " + engine.formatAddress(remoteHost, remotePort) + " to " + engine.formatAddress(host, port) + " old addr: " + host + ", old port: " + SipCore.intToString(port) + " " + SipCore.intToString(addressChanges) + " " + SipCore.boolToString(engine.keepConnection), false);
            }

            phase = 3;

            updateEndpoints(ep);

            // For types 4 and 5 with a positive cipherMode, the first send on a connection writes
            // and flushes the engine's handshake block. Every packet is then XORed byte by byte
            // with xorKeyOut.
            if (engine.transportType == 4 || engine.transportType == 5) {
                if (SipCore.cipherMode > 0) {
                    if (xorKeyOut <= 0) {
                        xorKeyOut = engine.xorKey;
                        engine.log(5, "EVENT,sendk0 " + SipCore.intToString(xorKeyOut), false);
                    }

                    if (firstSend) {
                        firstSend = false;

                        byte oobstart[] = new byte[1024];

                        int len = engine.buildHandshake(oobstart, engine.xorKey, false, true);

                        engine.log(5, "EVENT,tls send first packet " + SipCore.intToString(len), false);
                        output.write(oobstart, 0, len);
                        sentData = true;

                        output.flush();

                        SipCore.sleepMillis(0);
                        SipCore.sleepMillis(1);
                    }

                    for (int i = 0; i < length; i++) {
                        buff[i] = (byte) (buff[i] ^ xorKeyOut);
                    }
                }
            }

            phase = 14;

            output.write(buff, 0, length);

            phase = 15;
            sentData = true;

            if (connectState == 0) {
                connectState = engine.getConnectState(host, connectState);
            }

            if (engine.logLevel > 7) {
                engine.log(8, "EVENT,tls write " + SipCore.intToString(length), false);
            }

            return true;
        } catch (Throwable e) {
            engine.logException(2, "tls send buff (" + SipCore.intToString(length) + ") to " + engine.formatAddress(host, port) + "  " + SipCore.intToString(phase), e);

            // The remote host is marked as failed only when nothing has ever gone through and the
            // failing host is the current one. sendErrorState moves from 1 to 2.
            if (!sentData && host.equalsIgnoreCase(remoteHost)) {
                engine.markFailed(remoteHost);
            }

            if (engine.sendErrorState == 1) {
                engine.sendErrorState = 2;
            }

            String msg = "";

            if (e.getMessage() != null) {
                msg += e.getMessage();
            }

            // A network-unreachable message raises engine.networkUnreachable to 1. A not-permitted
            // error on sdkVersion 26 or later, with a network type other than 2 and background
            // data off, sets the global backgroundRestricted flag.
            if (msg.contains("etwork is unreachable") || msg.contains("ENETUNREACH")) {
                if (engine.networkUnreachable <= 0) {
                    engine.networkUnreachable = 1;
                }
            } else {
                if (!SipCore.backgroundRestricted) {
                    if (engine.sdkVersion >= 26 && (msg.contains("peration not permitte") || msg.contains("EPERM"))) {
                        if (engine.getNetworkType() != 2 && !engine.backgroundDataAllowed) {
                            SipCore.backgroundRestricted = true;
                        }
                    }
                }

            }

            //we need to reconnect
            try {
                engine.log(4, "WARNING, tls need reconnect because cannot send", false);
                engine.reportNetworkError(false);

                // The current target is recorded as pending with engine.boundPort. Because it
                // equals remoteHost/remotePort, run's address-change branch does not act on it.
                pendingHost = remoteHost;
                pendingPort = remotePort;
                pendingLocalPort = engine.boundPort;

            } catch (Throwable e2) {
                engine.logException(2, "tls reconnect", e2);
            }
            return false;
        }

    }

    /**
     * Worker loop: connects through initFromThread, then until stopped either reconnects or does
     * one blocking read and dispatches the bytes. A reconnect happens when not connected, when
     * send recorded a different pending target, when the socket reports unconnected, or after
     * eofReached. Once retries passes 2, each reconnect first pauses retries times 100 ms, capped
     * at 4 seconds, so the tenth retry waits 1 second.
     */
    @Override
    public final void run() {
        int retries = 0;

        try {

            if (stopRequested) {
                return;
            }

            engine.registerThread("TTLS");

            byte[] buffer = new byte[bufferLimit + 350];
            // timer records the priority state: 1 while raised for an active call, 2 after it was
            // restored, 3 while lowered for an idle kept connection.
            int timer = 0;


            engine.resetThreadPriority("tcp333");

            initFromThread();

            while (!stopRequested) {

                try {

                    // Not connected, for example after the first connect failed: retry towards the
                    // pending target.
                    if (!connected) {

                        if (engine.logLevel > 4) {
                            engine.log(4, "WARNING, tls need init " + SipCore.intToString(retries), false);
                        }

                        sleep(0, 1);

                        retries++;

                        if (retries > 2) {
                            if (retries > 40) {
                                retries = 40;
                            }
                            SipCore.sleepMillis(retries * 100);
                        }

                        if (stopRequested) {
                            continue;
                        }

                        // connectWithRetries falls back to remoteHost/remotePort when the pending
                        // target is empty or has port 0.
                        connectWithRetries(pendingHost, pendingPort);
                        continue;

                    } else if (pendingPort > 0 && (pendingPort != remotePort || !pendingHost.equals(remoteHost))) {
                        engine.log(4, "WARNING, tls need reconnect to " + engine.formatAddress(pendingHost, pendingPort) + " from " + engine.formatAddress(remoteHost, remotePort) + " (" + SipCore.intToString(retries) + ")", false);

                        retries++;

                        if (retries > 2) {
                            if (retries > 40) {
                                retries = 40;
                            }

                            SipCore.sleepMillis(retries * 100);
                        }

                        if (stopRequested) {
                            continue;
                        }

                        connectWithRetries(pendingHost, pendingPort);
                        continue;

                    } else if (socket != null && !socket.isConnected()) {

                        // The socket exists but isConnected reports false, so the link is rebuilt.
                        engine.log(4, "WARNING, tls need reconnect because disconnect detected " + SipCore.intToString(retries), false);

                        sleep(0, 1);

                        retries++;

                        if (retries > 2) {
                            if (retries > 40) {
                                retries = 40;
                            }
                            SipCore.sleepMillis(retries * 100);
                        }

                        if (stopRequested) {
                            continue;
                        }

                        connectWithRetries(pendingHost, pendingPort);
                        continue;

                    } else if (timer != 1 && engine.hasActiveCall()) {
                        // Each priority change happens once per state change: raised when a call
                        // is active, lowered when idle after data on a kept connection of type 3
                        // to 5, and restored after the call has ended.
                        timer = 1;

                        engine.raiseThreadPriority("tcp1");
                        receivedData = false;

                    } else if (timer != 3 && engine.isIdle() && receivedData && engine.keepConnection && (engine.transportType == 3 || engine.transportType == 4 || engine.transportType == 5)) {
                        timer = 3;

                        engine.lowerThreadPriority("tcp2");

                    } else if (timer == 1 && receivedData && !engine.hasActiveCall()) {
                        timer = 2;

                        engine.resetThreadPriority("tcp3");
                    }

                    // The read blocks until data arrives or the 60 second socket timeout expires;
                    // a timeout surfaces as the SocketTimeoutException handled below.
                    int len = input.read(buffer, 0, bufferLimit); //blocking read

                    if (len == -1) { //blocking mode read can have eof only!
                        sleep(0, 1);

                        eofReached = true;
                        engine.log(4, "EVENT, tls tcp read eof c", false);

                    } else if (len > 0) {

                        sentData = true;

                        engine.lastReceiveTime = SipCore.now();
                        engine.networkUnreachable = 0;

                        if (len > bufferLimit && len < bufferLimit + 400) {
                            len = bufferLimit - 20;
                        }

                        if (len > bufferLimit) {
                            sleep(0, 1);
                            continue; // Invalid packet
                        }

                        timeoutCount = 0;

                        // While no incoming mask is known, a packet the engine recognizes as a
                        // handshake sets xorKeyIn from its first byte, but only for types 4 and 5.
                        // Handshake kind 3 adds keyOffset, or 7 when keyOffset is 1 or less, so a
                        // first byte of 20 gives 27.
                        if (len > 6 && xorKeyIn <= 0 && engine.detectHandshake(buffer, len) > 0) {
                            if (engine.transportType == 4 || engine.transportType == 5) {
                                if (engine.detectHandshake(buffer, len) == 3) {
                                    if (SipCore.keyOffset <= 1) {
                                        xorKeyIn = (byte) ((byte) buffer[0] + 7);
                                    } else {
                                        xorKeyIn = (byte) ((byte) buffer[0] + SipCore.keyOffset);
                                    }
                                } else {
                                    xorKeyIn = buffer[0];
                                }

                                engine.log(5, "EVENT,reckk = " + SipCore.intToString(xorKeyIn), false);
                            }

                            if (xorKeyOut <= 0) {
                                xorKeyOut = engine.xorKey;
                                engine.log(5, "EVENT,sendk2 " + SipCore.intToString(xorKeyOut), false);
                            }

                            // The reply handshake is built in the same buffer and written back.
                            // The handshake packet itself is not parsed.
                            int lenoob = engine.buildHandshake(buffer, engine.xorKey, false, true);
                            output.write(buffer, 0, lenoob);
                            continue;

                        } else {
                            // Data is unmasked only for types 4 and 5, and only after a key has
                            // been learned.
                            if (xorKeyIn > 0) {
                                if (engine.transportType == 4 || engine.transportType == 5) {
                                    for (int i = 0; i < len; i++) {
                                        buffer[i] = (byte) (buffer[i] ^ xorKeyIn);
                                    }
                                }
                            }


                            if (buffer[0] == 0 && buffer[1] == 0 && buffer[2] == 0) {
                                //packets starting with three zero bytes are ignored

                            } else if (len > 6 && xorKeyIn <= 0 && engine.detectHandshake(buffer, len) > 0) {
                                if (engine.transportType == 4 || engine.transportType == 5) {
                                    if (engine.detectHandshake(buffer, len) == 3) {
                                        if (SipCore.keyOffset <= 1) {
                                            xorKeyIn = (byte) ((byte) buffer[0] + 7);
                                        } else {
                                            xorKeyIn = (byte) ((byte) buffer[0] + SipCore.keyOffset);
                                        }
                                    } else {
                                        xorKeyIn = buffer[0];
                                    }

                                    engine.log(5, "EVENT,reckk2 = " + SipCore.intToString(xorKeyIn), false);
                                }

                                if (xorKeyOut <= 0) {
                                    xorKeyOut = engine.xorKey;
                                    engine.log(5, "EVENT,sendk3 " + SipCore.intToString(xorKeyOut), false);
                                }

                                int lenoob = engine.buildHandshake(buffer, engine.xorKey, false, true);
                                output.write(buffer, 0, lenoob);

                            } else if (len == 11 && buffer[4] == 32 && buffer[5] == 13 && buffer[6] == 10 && buffer[0] == 68 && buffer[1] == 97 && buffer[2] == 54 && buffer[3] == 65 && buffer[7] == 68 && buffer[8] == 97 && buffer[9] == 54 && buffer[10] == 65) {
                                //alive check: answer with an empty line

                                byte buff[] = SipCore.toBytes("  \r\n");
                                // The 11-byte packet matched here is the four-byte separator that
                                // parseReceived splits on, then space, CR, LF, then the separator
                                // again. It is answered and not parsed.
                                output.write(buff, 0, buff.length);

                            } else if (len == 3 && (engine.transportType == 4 || engine.transportType == 5) && buffer[0] == 32 && buffer[1] == 13 && buffer[2] == 10) {
                                //alive check: answer with an empty line

                                byte buff[] = SipCore.toBytes("  \r\n");
                                output.write(buff, 0, buff.length);

                            } else if (len == 4 && (engine.transportType == 4 || engine.transportType == 5) && buffer[0] == 13 && buffer[1] == 10 && buffer[2] == 13 && buffer[3] == 10) {

                                // A bare double CR LF received on type 4 or 5 is answered with a
                                // single CR LF.
                                byte buff[] = SipCore.toBytes("\r\n");
                                output.write(buff, 0, buff.length);

                            } else if (len > 0) {
                                // Types below 3 use Content-Length framing; types 3 and above use
                                // separator framing.
                                if (engine.transportType < 3) {
                                    receiveHttpData(buffer, len);
                                } else {
                                    parseReceived(buffer, len);
                                }
                            }

                        }

                        // A read with data resets the backoff. The loop reads again at once unless
                        // end of stream has been seen.
                        retries = 0;

                        if (!eofReached) {
                            continue;
                        }
                    } else {
                        sleep(0, 1);
                        continue;
                    }

                } catch (java.net.SocketTimeoutException e) {

                    // Six timeouts in a row count as a lost link, and the block below reconnects.
                    timeoutCount++;
                    if (timeoutCount > 5) {
                        engine.log(5, "WARNING, tls read timeout", false);
                        eofReached = true;
                        timeoutCount = 0;
                    }
                } catch (Throwable e) {

                    eofReached = true;

                    if (!engine.quietErrors) {
                        engine.traceException(5, "tls rec ", e);
                    }

                    // indexOf > 0 means the unreachable text is not matched at the start of the
                    // message. Other errors mark the remote as failed only while nothing has gone
                    // through.
                    if (e.getMessage() != null && e.getMessage().indexOf("etwork is unreachable") > 0) {
                        if (engine.networkUnreachable <= 0) {
                            engine.networkUnreachable = 1;
                        }
                    } else if (!sentData) {
                        engine.markFailed(remoteHost);
                    }
                }

                //reconnect
                try {

                    if (!stopRequested) {
                        sleep(0, 1);
                    }

                    // Reconnects to the current target and sets reconnectPending, so the owner may
                    // be notified once the link is back.
                    if (!stopRequested && eofReached) {

                        eofReached = false;

                        engine.log(3, "WARNING, tls reconnecting", false);

                        retries++;

                        if (retries > 2) {
                            if (retries > 40) {
                                retries = 40;
                            }
                            SipCore.sleepMillis(retries * 100);
                        }

                        if (stopRequested) {
                            continue;
                        }

                        reconnectPending = true;
                        connectWithRetries(remoteHost, remotePort);
                    }

                } catch (Throwable e2) {
                    engine.logException(2, "tls reconnect", e2);

                    if (!stopRequested) {
                        sleep(0, 1);
                    }

                }
            }

            // Leaving the loop closes the connection and clears connected.
            requestStop();

        } catch (Throwable e) {
            SipCore.printFatal("FATALCATCH: jredffdsd");
        }

        try {
            engine.log(3, "EVENT, tls terminated", false);

        } catch (Throwable e3) {
        }

    }

    /**
     * Appends decoded bytes to recvBuffer and delivers each segment that ends at a separator. A
     * separator is either a fixed four-byte marker, or a six-byte marker whose first byte is 46 or
     * engine.muxMarker and whose bytes 2 to 5 equal byte 1 XORed with muxKey1 to muxKey4. Bytes
     * after the last separator stay buffered for the next read. Returns false when the input is
     * rejected or decoding leaves nothing.
     */
    private boolean parseReceived(byte[] buff, int len) {
        int phase = 0;

        try {

            phase = 1;
            // A single byte of value 84 is accepted and ignored.
            if (len == 1 && buff[0] == 84) {
                return true;
            }

            if (engine.logLevel > 5) {
                String packet = SipCore.bytesToString(buff, 0, len);
                engine.log(4, "EVENT, tls rec " + SipCore.intToString(len) + " (" + SipCore.intToString(recvLength) + ") bytes\r\n" + packet, false);
            }

            if (len <= 0 || len >= bufferLimit) {
                engine.log(4, "WARNING, tls dropping 10 " + SipCore.intToString(len), false);
                return false;
            }

            // Partial data older than 8 seconds is dropped; lastRecvTime 0 means there was no
            // earlier read.
            if (SipCore.now() - lastRecvTime > 8000 && lastRecvTime != 0) {
                recvLength = 0;
            }

            lastRecvTime = SipCore.now();

            // On overflow, everything buffered so far is dropped, not the new bytes.
            if (len + recvLength >= bufferLimit) { //limit reached
                engine.log(4, "WARNING, tls dropping 110 " + SipCore.intToString(len) + " " + SipCore.intToString(recvLength), false);
                recvLength = 0;
            }

            // decodePacket receives the buffer and its current length, and its return value
            // becomes the new buffered length; a result of 0 or less ends the call.
            recvLength = engine.decodePacket(recvBuffer, recvLength, buff, len);

            if (recvLength <= 0) {
                return false;
            }

            //split the buffer at the segment separators
            int startsegment = 0;

            // The scan reads up to 5 bytes past recvLength, which the 350-byte margin of
            // recvBuffer covers. Only segments of 2 to 2999 bytes are delivered: one starting with
            // byte 103 goes to media with that byte removed, and others go to SIP. With 100 bytes
            // and a four-byte separator at 40, bytes 0 to 39 are delivered and 56 bytes are kept.
            for (int i = 0; i <= recvLength; i++) {
                if ((recvBuffer[i] == 68 && recvBuffer[i + 1] == 97 && recvBuffer[i + 2] == 54 && recvBuffer[i + 3] == 65) || ((recvBuffer[i + 0] == 46 || recvBuffer[i + 0] == engine.muxMarker) && (recvBuffer[i + 2] == (recvBuffer[i + 1] ^ engine.muxKey1)) && (recvBuffer[i + 3] == (recvBuffer[i + 1] ^ engine.muxKey2)) && (recvBuffer[i + 4] == (recvBuffer[i + 1] ^ engine.muxKey3)) && (recvBuffer[i + 5] == (recvBuffer[i + 1] ^ engine.muxKey4)))) {

                    int muxbyte = 0;

                    if (recvBuffer[i] != 68) {
                        muxbyte = 1;
                    }

                    if (i - startsegment < 3000 && i - startsegment > 1) {
                        if (recvBuffer[startsegment] == 103) {
                            System.arraycopy(recvBuffer, startsegment + 1, chunkBuffer, 0, i - startsegment - 1); //skip identifier byte
                            handleRtpPacket(chunkBuffer, i - startsegment - 1, true);
                        } else {
                            System.arraycopy(recvBuffer, startsegment, chunkBuffer, 0, i - startsegment);
                            handleRtpPacket(chunkBuffer, i - startsegment, false);
                        }
                    }

                    // Skips past the marker, 6 bytes for the mux form and 4 for the fixed one; the
                    // loop's own increment supplies the last step.
                    if (muxbyte == 1) {
                        startsegment = i + 6;
                        i += 5;
                    } else {
                        startsegment = i + 4;
                        i += 3;
                    }
                }
            }


            // Leftover bytes move to the front. When no separator was found, startsegment stays 0
            // and everything is kept for the next read.
            if (startsegment > 0 && recvLength >= startsegment) {
                System.arraycopy(recvBuffer, startsegment, recvBuffer, 0, recvLength - startsegment);
                recvLength -= startsegment;
            } else if (startsegment > 0) {
                recvLength = 0;
            }

            return true;
        } catch (Throwable e) {
            engine.logException(2, "tls parse received " + SipCore.intToString(phase), e);
        }

        return false;
    }

    /**
     * Decodes one segment back into buff and delivers it: SIP segments go to
     * owner.processReceived, media segments to lastRtpEndpoint. Returns 3 when the segment was
     * delivered or deliberately skipped, 2 when decoding or delivery fails, and 0 on an exception;
     * parseReceived ignores the result.
     */
    private int handleRtpPacket(byte[] buff, int decodelen, boolean rtp) { //this is called only from parsereceived so we dont need sync
        int phase = 0;
        try {

            phase = 13;

            decodelen = engine.decodePacket(scratchBuffer, 0, buff, decodelen);
            System.arraycopy(scratchBuffer, 0, buff, 0, decodelen);

            if (decodelen <= 0) {
                return 2; //bad packet
            }

            boolean success = false;

            if (rtp) {
                phase = 14;

                if (lastRtpEndpoint != null) {

                    // A CC: frame is skipped. A JU frame has a header up to its first comma; the
                    // part after the comma is decoded again and delivered, unless it also turns
                    // out to be a CC: frame. A JU frame without a comma is skipped.
                    if (buff[0] == 67 && buff[1] == 67 && buff[2] == 58) { //CC:<socketid>:<packet>
                        return 3;
                    } else if (buff[0] == 74 && buff[1] == 85) { //JU...,<packet>
                        for (int i = 2; i < decodelen; i++) {
                            if (buff[i] == 44) {
                                if (engine.logLevel > 5) {
                                    engine.log(4, "EVENT, tls rtp rec8 " + SipCore.intToString(decodelen) + " bytes", false);
                                }

                                // innerLen counts the bytes after the comma. Decoding writes the
                                // inner packet back into buff from index 0.
                                int innerLen = decodelen - i - 1;
                                System.arraycopy(buff, i + 1, scratchBuffer, 0, innerLen);
                                int innerDecodedLen = engine.decodePacket(buff, 0, scratchBuffer, innerLen);

                                if (buff[0] == 67 && buff[1] == 67 && buff[2] == 58) {
                                    return 3;
                                }

                                if (!lastRtpEndpoint.receivePacket(remoteHost, remotePort, buff, innerDecodedLen, -1, null, false)) {
                                    return 2;
                                }
                                return 3;
                            }
                        }
                        return 3;
                    } else {

                        phase = 15;
                        if (engine.logLevel > 5) {
                            engine.log(4, "EVENT, tls rtp rec3 " + SipCore.intToString(decodelen) + " bytes", false);
                        }

                        success = lastRtpEndpoint.receivePacket(remoteHost, remotePort, buff, decodelen, -1, null, false);
                    }

                } else {
                    // Media that arrives with no endpoint is only logged, and the result is 2.
                    phase = 16;
                    if (engine.logLevel >= 4) {
                        engine.log(4, "ERROR, no lastrtpep found5", false);
                    }
                }

            } else { //raw sip data
                if (owner != null) {
                    phase = 17;
                    // Each delivered SIP message sets firstConnectTime to 1 and passes this
                    // transport along with the packet.
                    engine.firstConnectTime = 1;
                    success = owner.processReceived(remoteHost, remotePort, buff, decodelen, localPort, 2, null, null, this);
                    receivedData = true;

                }
            }

            if (!success) {
                return 2; //bad
            }
            return 3; //good

        } catch (Throwable e) {
            engine.logException(2, "tls parse received innerseconf " + SipCore.intToString(phase), e);
        }

        return 0; //critical error
    }

    /**
     * Appends raw bytes, then calls parseHttpResponse to cut out complete Content-Length framed
     * messages until it reports an error (0, buffer cleared) or needs more data (1). At most 60
     * messages are taken per read, and more than 50 parse rounds in one call clear whatever is
     * left. Returns true only while fewer than 20 bytes are buffered, false otherwise.
     */
    private boolean receiveHttpData(byte[] buff, int len) {
        int phase = 0;
        try {
            phase = 1;

            if (len <= 0 || len >= bufferLimit) {
                return false;
            }

            if (SipCore.now() - lastRecvTime > 8000) {
                recvLength = 0;
            }

            lastRecvTime = SipCore.now();

            if (len + recvLength >= bufferLimit) { //limit reached
                recvLength = 0;
            }

            System.arraycopy(buff, 0, recvBuffer, recvLength, len);
            recvLength += len;
            // The zero terminator after the data lands inside the array's spare margin.
            recvBuffer[recvLength] = 0;

            if (recvLength < 20) {
                return true;
            }

            int res = 0;

            int loopcount = 2;
            int subloops = 0;

            long parsetime = 0;
            if (engine.logLevel > 4) {
                parsetime = SipCore.now();
            }

            phase = 6;
            for (int j = 0; j < 60; j++) {
                subloops++;
                if (subloops > 80) {
                    break;
                }

                res = parseHttpResponse();

                if (res == 0) {
                    recvLength = 0;
                }

                // Results 2 and 3 mean a message was consumed, so the loop tries for another one.
                if (res < 2) {
                    break;
                }

            }

            if (subloops > 50) {
                engine.log(4, "WARNING, (tls) recv too many loops", false);
                recvLength = 0;
            }

            if (engine.logLevel > 4 && SipCore.now() - parsetime > 180) {
                engine.log(4, "WARNING, (tls) parsing time was " + SipCore.longToString(SipCore.now() - parsetime) + " msec", false);
            }

            return false;

        } catch (Throwable e) {
            engine.logException(2, "tls parse received" + SipCore.intToString(phase), e);
        }
        return false;
    }

    /**
     * Tries to cut one message out of recvBuffer using its Content-Length header and deliver it.
     * Returns 3 when the message was delivered, 2 when decoding or delivery failed, 1 when more
     * data is needed and 0 when the buffer was discarded.
     */
    private int parseHttpResponse() {

        int phase = 0;
        try {
            parseLength = 0;
            phase = 1;

            // Only receiveHttpData calls this, and only for types below 3, so in practice type 0
            // becomes 3 for the whole engine. The rest of this call then takes the type 3
            // branches, and later reads go through parseReceived.
            if (engine.transportType == 0 || engine.transportType == 4 || engine.transportType == 5) {
                engine.log(3, "EVENT,tls transport set to http", false);
                engine.transportType = 3;
            }

            phase = 3;
            int content_Length = -1;

            int endlinepos = -1;
            // The first matching header ends the search. It is either byte 108 between a line feed
            // and byte 58, with the value 2 bytes on, or a case-insensitive Content-Length:
            // header, with the value 15 bytes on.
            for (int i = 1; i < recvLength - 4; i++) {

                if ((recvBuffer[i] == 108 && recvBuffer[i - 1] == 10 && recvBuffer[i + 1] == 58) || (i < (recvLength - 17)
                        && (recvBuffer[i] == 'c' || recvBuffer[i] == 'C') && (recvBuffer[i + 1] == 'o' || recvBuffer[i + 1] == 'O')
                        && (recvBuffer[i + 2] == 'n' || recvBuffer[i + 2] == 'N') && (recvBuffer[i + 3] == 't' || recvBuffer[i + 3] == 'T')
                        && (recvBuffer[i + 4] == 'e' || recvBuffer[i + 4] == 'E') && (recvBuffer[i + 5] == 'n' || recvBuffer[i + 5] == 'N')
                        && (recvBuffer[i + 6] == 't' || recvBuffer[i + 6] == 'T') && recvBuffer[i + 7] == '-' && (recvBuffer[i + 8] == 'l' || recvBuffer[i + 8] == 'L')
                        && (recvBuffer[i + 9] == 'e' || recvBuffer[i + 9] == 'E') && (recvBuffer[i + 10] == 'n' || recvBuffer[i + 10] == 'N')
                        && (recvBuffer[i + 11] == 'g' || recvBuffer[i + 11] == 'G') && (recvBuffer[i + 12] == 't' || recvBuffer[i + 12] == 'T')
                        && (recvBuffer[i + 13] == 'h' || recvBuffer[i + 13] == 'H') && recvBuffer[i + 14] == ':')) {

                    phase = 4;

                    String currentLine = "";

                    int upperLength = 15;
                    if (recvBuffer[i] == 108) {
                        upperLength = 2;
                    }

                    int k = 0;
                    // The value runs to CR or LF, or at most 6 characters, and is trimmed, so
                    // Content-Length: 523 followed by CR gives 523. A missing value, a negative
                    // one, or one of bufferLimit or more empties the buffer.
                    for (int kk = i + upperLength; kk < recvLength; kk++) {
                        k++;

                        if (recvBuffer[kk] == 13 || recvBuffer[kk] == 10 || k > 6) {
                            phase = 5;
                            currentLine = SipCore.bytesToString(recvBuffer, i + upperLength, kk - (i + upperLength)).trim();

                            if (currentLine.length() > 0) {
                                content_Length = SipCore.parseInt(currentLine, -1);
                            }

                            if (content_Length < 0 || content_Length >= bufferLimit) {
                                recvLength = 0;
                                content_Length = -1;
                            }

                            endlinepos = kk;
                            break;
                        }
                    }
                    break;
                }

            }

            // A length of 0 counts only for types below 3. After the switch above, a zero-length
            // message in type 3 is not extracted and is left waiting.
            if (content_Length > 0 || (content_Length == 0 && (engine.transportType < 3))) {
                phase = 6;
                int k = 0;
                if (endlinepos < 0) {
                    endlinepos = 0;
                }

                // Searches at most 1500 positions from the header line for the blank line. A body
                // that has not fully arrived stops the search here.
                for (int i = endlinepos; i < recvLength - 3; i++) {
                    k++;
                    if (k > 1500) {
                        break;
                    }

                    if (recvBuffer[i] == 13 && recvBuffer[i + 1] == 10 && recvBuffer[i + 2] == 13 && recvBuffer[i + 3] == 10) {

                        phase = 7;
                        if (recvLength - (i + 4) < content_Length) {
                            break; //wait for more data if all data is not here
                        }

                        // Type 3 keeps only the body, the other types the whole message. If the
                        // header block including the blank line is 200 bytes and Content-Length is
                        // 50, parseLength is 50 for type 3 and 250 otherwise.
                        if (engine.transportType == 3) {
                            System.arraycopy(recvBuffer, i + 4, parseBuffer, 0, content_Length);
                            parseLength = content_Length;

                        } else {
                            System.arraycopy(recvBuffer, 0, parseBuffer, 0, content_Length + i + 4);
                            parseLength = content_Length + i + 4;
                        }

                        // rem is what follows this message; it moves to the front for the next
                        // round.
                        int rem = recvLength - (i + 4 + content_Length);
                        if (rem < 0) {
                            engine.log(3, "ERROR, tls minus remainings (" + SipCore.intToString(rem) + ")", false);
                            rem = 0;
                        }

                        if (rem > 0) {
                            System.arraycopy(recvBuffer, i + 4 + content_Length, recvBuffer, 0, rem);
                        }
                        recvLength = rem;

                        break;
                    }
                }

            }

            if (parseLength <= 0) {
                // Nothing was extracted: more than 1500 buffered bytes are dropped as unusable,
                // otherwise the caller waits for more data.
                if (recvLength > 1500) {
                    if (engine.logLevel >= 3) {
                        engine.log(3, "ERROR, tls no valid packet found (" + SipCore.intToString(recvLength) + " " + SipCore.intToString(parseLength) + " " + SipCore.intToString(content_Length) + " " + SipCore.intToString(engine.transportType) + ")", false);
                    }

                    recvLength = 0;
                    return 0;
                } else {
                    if (engine.logLevel >= 9) {
                        engine.log(9, "EVENT,tls wait for more data (" + SipCore.intToString(recvLength) + " " + SipCore.intToString(parseLength) + " " + SipCore.intToString(content_Length) + " " + SipCore.intToString(engine.transportType) + ")", false);
                    }
                    return 1;
                }
            }

            // Type 3 bodies are decoded through scratchBuffer; a result of 0 or less returns 2.
            if (engine.transportType == 3) {

                phase = 9;
                //decrypt

                parseLength = engine.decodePacket(scratchBuffer, 0, parseBuffer, parseLength);
                System.arraycopy(scratchBuffer, 0, parseBuffer, 0, parseLength);

                if (parseLength <= 0) {
                    return 2; //bad packet
                }

            }

            phase = 11;

            if (parseLength <= 0) {
                recvLength = 0;
                engine.log(3, "ERROR, tls no currbufflen", false);
                return 0;
            }

            int muxbyte = 0;

            // After decoding, a leading byte 103 marks media. It is stripped and the rest goes to
            // lastRtpEndpoint, while everything else goes to the owner as SIP.
            if (engine.transportType == 3 && parseBuffer[0] == 103) {
                phase = 12;
                muxbyte = 1;

                System.arraycopy(parseBuffer, 1, parseBuffer, 0, parseLength - 1);
                parseLength--;
            }

            boolean succ = false;

            phase = 13;

            if (muxbyte == 1) {
                if (lastRtpEndpoint != null) {
                    succ = lastRtpEndpoint.receivePacket(remoteHost, remotePort, parseBuffer, parseLength, -1, null, false);
                }

            } else {
                if (owner != null) {
                    engine.firstConnectTime = 1;

                    succ = owner.processReceived(remoteHost, remotePort, parseBuffer, parseLength, localPort, 2, null, null, this);
                    receivedData = true;
                }
            }

            if (!succ) {
                return 2;
            }

            return 3;
        } catch (Throwable e) {
            engine.logException(2, "tls parse received inner" + SipCore.intToString(phase), e);
        }

        return 0; //destroyed
    }

    /**
     * Returns the cached connectState unless it is 1 or 2. In that case the state is looked up
     * again for the pending host, then the remote host, then lastHost, the last only when
     * remEverPort is false; the result is 0 when no host is known.
     */
    int resolveRemotePort(boolean remEverPort) {
        if (connectState != 1 && connectState != 2) {
            return connectState;
        }

        if (pendingHost.length() > 0) {
            return engine.getConnectState(pendingHost, 0);
        } else if (remoteHost.length() > 0) {
            return engine.getConnectState(remoteHost, 0);
        } else if (!remEverPort && lastHost.length() > 0) {
            return engine.getConnectState(lastHost, 0);
        } else {
            return 0;
        }
    }

}
