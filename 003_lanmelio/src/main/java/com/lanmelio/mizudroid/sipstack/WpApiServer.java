package com.lanmelio.mizudroid.sipstack;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;

/**
 * One instance serves one transport at a time. Its fields are the connection state shared between
 * the reading loop in run() and the send paths, sendText() and resendCached(). resendCached() can
 * also be reached from executeCommand() through wp.transport.
 */
public final class WpApiServer extends Thread {

    /**
     * Supplies logging, configuration, the notification cache and the PhoneApi. Nearly every
     * method dereferences it without a null check (logWpapi is the exception), so it must be set
     * before the thread starts.
     */
    PhoneCore core;

    /**
     * Listening socket used in connectMode 2, created either from the TLS factory or as a plain
     * ServerSocket. Only shutdown() closes it.
     */
    ServerSocket serverSocket;
    /**
     * The single accepted client in connectMode 2. run() accepts a new client only after
     * closeStreams() has set this back to null, so a second client waits in the backlog until the
     * first one drops.
     */
    Socket clientSocket;
    /**
     * Outgoing connection used in connectMode 1. run() rebuilds it whenever it is missing or its
     * streams are null.
     */
    Socket remoteSocket;

    /**
     * Datagram socket bound to loopback in connectMode 3. closeStreams() does not touch it, so UDP
     * keeps running through per-message errors until shutdown().
     */
    DatagramSocket udpSocket;

    /**
     * Streams of whichever TCP socket is active. A null value is how run() and sendBytes() tell
     * that no stream connection exists.
     */
    InputStream inStream;
    OutputStream outStream;

    /**
     * Created when the websocket handshake is detected. It decodes incoming frames in place and
     * encodes outgoing answers; shutdown() discards it.
     */
    WebSocketCodec webSocket;

    /**
     * Condition of run()'s loop; sendBytes() and sendText() also check it and refuse to send while
     * it is set. In this class it is only ever cleared, in openConnection().
     */
    boolean stopRequested;

    /**
     * Any value above 0 means a transport is open; sendBytes() sends nothing while it is 0.
     */
    int connectMode;      //0=initial, 1=connect, 2 =listen, 3=udp listen

    long lastActivity;

    /**
     * UDP peer that replies go to. openConnection() seeds it from the configured address, and
     * every datagram from a different valid sender replaces it.
     */
    String remoteHost;
    /**
     * sendBytes() sends over UDP only while this is above 2.
     */
    int remotePort;

    /**
     * Reusable buffer for websocket encoding. It grows to at least 11024 bytes, or the payload
     * length plus 14 when that is larger, and it is never shrunk.
     */
    byte[] sendBuffer;

    /**
     * Set by shutdown() before the sockets close, so that the exception a blocked accept() then
     * throws is not logged as an error.
     */
    boolean closing;
    /**
     * True after closeStreams() or after a failed send. The next successful sendText() clears it
     * and replays the cached notifications.
     */
    private boolean closed;

    /**
     * Number of bytes currently held at the start of run()'s receive buffer. It is reset to 0 each
     * time those bytes are handed on as text, or when a connection is dropped.
     */
    int readPos;

    /**
     * Set once the UDP peer has been learned from an incoming datagram, or once any request of at
     * least 10 characters has been processed.
     */
    public boolean remoteAddressSet;

    /**
     * closeStreams() resets this to -1. isReadyToSend() uses a positive value to hold back
     * unsolicited text.
     */
    int httpState; //-1 unknown, 0 non-http, 1 http1.1 2 http1.0
    int websocketState; //-1 unknown, 0 non-websocket, 1 => yes

    /**
     * Name-to-value map rebuilt for each request; it is cleared and refilled by processCommand()
     * before dispatch.
     */
    HashMap<String, String> params;

    /**
     * Text received but not yet consumed by processCommand(). It may hold a partial request, or
     * several requests joined together.
     */
    String receiveBuffer;
    /**
     * firstParam and secondParam are echoed back as RPARAM1 and RPARAM2 in every API response.
     * They are filled from the parsed params, or by getParamByName() when still empty.
     */
    String firstParam;
    String secondParam;
    /**
     * The single request currently being handled. getParamByName() searches this raw text when a
     * value is not found in params.
     */
    String requestText;
    /**
     * Counts the non-empty values other than "function" found by getParamByName() during one
     * command. It decides which value becomes firstParam and which becomes secondParam.
     */
    int paramCount; //mennyi paraméter érkezett

    /**
     * Once this class settles it to 0 or 1 it never sets it back to -1. A value of 1 makes every
     * later command wait for EOFCOMMAND.
     */
    int bofCommandMode;  //-1 unknown 0 non-boflineformat 1 => bofline format
    int functionStyle;  //-1 unknown 0 no function => paramx needed 1 => function= used
    /**
     * Number of getParam() calls made for the current command. It forms the positional fallback
     * key "param"+N that getParam() tries.
     */
    int paramCounter;
    String functionName;
    /**
     * Set by executeCommand() when no function could be run. processCommand() then turns a non-200
     * answer into an HTTP 404.
     */
    boolean notFound;

    /**
     * Drops messages whose level is above core.logLevel. Levels 0 and 1 are logged without the "
     * [wpapi]" suffix only while core.logLevel is 5 or below. For example, with logLevel 7 a
     * level-1 message still gets the suffix, and a level-8 message is dropped.
     */
    private void logWpapi(int loglevel, String msg) {
        if (core==null) return;
        if (loglevel>core.logLevel) return;
        if (loglevel<2 && core.logLevel<=5) {
            core.log(loglevel, msg, true);
        } else {
            core.log(loglevel, msg+" [wpapi]", true);
        }
    }


    /**
     * Returns true when one transport opened and the START,api notification was sent. Otherwise it
     * calls shutdown() and returns false. stag records the last step reached, so the log line in
     * each catch shows where setup failed.
     */
    private boolean openConnection() {
        int stag = 0;
        try {
            stag = 1;
            // Clears the stop and closing flags and the mode, so that each attempt below runs only
            // while connectMode is still 0.
            stopRequested = false;
            closing = false;
            connectMode = 0;
            lastActivity = PhoneCore.now();

            stag = 2;
            // UDP is tried only when a port above 1 is configured and udpApiDisabled is 0 or less.
            if (PhoneCore.udpApiPort>1 && PhoneCore.udpApiDisabled<=0) {
                try {
                    stag = 3;
                    boolean found = false;
                    // Tries 15 ports in steps of 20. With udpApiPort 5000 the candidates are 5000,
                    // 5020 and so on up to 5280. A bind failure is logged and the next port is
                    // tried.
                    for (int i= PhoneCore.udpApiPort; i < PhoneCore.udpApiPort +300; i+=20) {
                        try {
                            udpSocket = new DatagramSocket(i, InetAddress.getByName("127.0.0.1"));
                            // Writes the port that actually bound back into the shared static, so
                            // other code sees the real port.
                            PhoneCore.udpApiPort = i;
                            found = true;
                            break;
                        } catch (Throwable t) {
                            core.log(3, "wpapi udp bind", t);
                            if (stopRequested) break;
                        }
                    }
                    if (found) {
                        connectMode = 3;
                        logWpapi(5, "EVENT,wpapi udp listen on "+PhoneCore.toStr(PhoneCore.udpApiPort));
                        logWpapi(5, "EVENT, wpapiconnectport get at gx "+PhoneCore.toStr(PhoneCore.apiConnectPort)+" "+PhoneCore.toStr(remotePort));
                        stag = 5;
                        // When a remote API address is configured, the initial UDP peer is taken
                        // from it. 8445 is passed to getHost as its default port.
                        if (core.apiRemoteAddress.length()>0) {
                            stag = 6;
                            remoteHost = core.getHost(PhoneCore.cleanAddress(core.apiRemoteAddress), 8445, true);
                            remotePort = PhoneCore.getPort(core.apiRemoteAddress, PhoneCore.apiConnectPort);
                            logWpapi(5, "EVENT, wpapiconnectport set to g1 "+PhoneCore.toStr(PhoneCore.apiConnectPort)+" "+PhoneCore.toStr(remotePort));
                        }
                        stag = 7;
                        // Falls back to loopback when no usable peer host was derived.
                        if (remoteHost==null || !(remoteHost.length()>0 && core.isValidHost(remoteHost))) remoteHost = "127.0.0.1";
                        // A port below 3 counts as unset and is replaced by the shared
                        // apiConnectPort. The result is stored back so that both stay the same.
                        if (remotePort<3) {
                            remotePort = PhoneCore.apiConnectPort;
                            logWpapi(5, "EVENT, wpapiconnectport set to g2 "+PhoneCore.toStr(PhoneCore.apiConnectPort)+" "+PhoneCore.toStr(remotePort));
                        }
                        stag = 8;
                        PhoneCore.apiConnectPort = remotePort;
                        logWpapi(5, "EVENT, wpapiconnectport set to g4 "+PhoneCore.toStr(PhoneCore.apiConnectPort)+" "+PhoneCore.toStr(remotePort));

                        // Socket buffer sizes come from core, so the UDP path uses the same sizing
                        // as the rest of the stack.
                        udpSocket.setReceiveBufferSize(core.getReceiveBufferSize());
                        udpSocket.setSendBufferSize(core.getSendBufferSize());

                    } else {
                        logWpapi(3, "WARNING, wpapi udp failed to listen");
                    }
                } catch (Throwable t) {
                    // Any failure after the bind closes the socket and resets the mode to 0, which
                    // lets the TLS and TCP options below be tried instead.
                    if (udpSocket!=null) udpSocket.close();
                    udpSocket = null;
                    connectMode = 0;
                    core.log(4, "(wpapi) udp listen (" + PhoneCore.toStr(stag) + ")", t);
                }
            }

            stag = 9;
            // TLS is attempted only when UDP did not open and a TLS port above 1 is configured.
            if (core.tlsApiPort>1 && connectMode<=0) {
                FileInputStream fis = null;
                try {
                    stag = 10;
                    char[] passphrase = "KEYSTORE_PASSWORD".toCharArray();

                    stag = 11;
                    KeyStore keyStore = KeyStore.getInstance("JKS");

                    stag = 12;
                    // Opens the JKS keystore by relative path, so it is resolved against the
                    // process working directory. The same passphrase array unlocks both the store
                    // and its key.
                    fis = new FileInputStream("webvoipphone.jks");

                    stag = 13;
                    keyStore.load(fis, passphrase);

                    stag = 14;
                    KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");

                    stag = 15;
                    kmf.init(keyStore, passphrase);

                    stag = 16;
                    SSLContext sc = SSLContext.getInstance("TLS");

                    stag = 17;
                    KeyManager[] km=kmf.getKeyManagers();

                    stag = 18;
                    // Only key managers are supplied. The default trust managers and the default
                    // random source are used, so this context just presents the server key.
                    sc.init(km, null, null);

                    stag = 19;
                    SSLServerSocketFactory sslServerSocketFactory = sc.getServerSocketFactory();

                    stag = 20;
                    serverSocket = sslServerSocketFactory.createServerSocket(core.tlsApiPort, 10, InetAddress.getByName("127.0.0.1"));

                    stag = 21;
                    try {
                        // The stream is no longer needed once the keystore is loaded. A close
                        // error is ignored because the listener already exists.
                        fis.close();
                    } catch (Throwable t) {}

                    stag = 22;
                    connectMode = 2;
                    logWpapi(5, "EVENT,wpapi tls listen on "+PhoneCore.toStr(core.tlsApiPort));
                } catch (Throwable t) {
                    // On any TLS failure the half-built listener reference is dropped and the
                    // stream closed. connectMode stays 0, so plain TCP is tried next.
                    serverSocket = null;
                    try {
                        if (fis!=null) fis.close();
                    } catch (Throwable t2) {}
                    core.log(4, "(wpapi) tls listen (" + PhoneCore.toStr(stag) + ")", t);
                }
            }


            stag = 23;
            // Plain TCP on loopback is the third option and runs only when neither UDP nor TLS
            // opened.
            if (PhoneCore.tcpApiPort>1 && connectMode<=0) {
                try {
                    stag = 24;
                    serverSocket = new ServerSocket(PhoneCore.tcpApiPort, 10, InetAddress.getByName("127.0.0.1"));
                    connectMode = 2;
                    logWpapi(5, "EVENT,wpapi tcp listen on "+PhoneCore.toStr(PhoneCore.tcpApiPort));
                } catch (Throwable t) {
                    serverSocket = null;
                    core.log(4, "(wpapi) tcp listen (" + PhoneCore.toStr(stag) + ")", t);
                }
            }


            stag = 26;
            // The last option connects out to the configured address when it is longer than 2
            // characters.
            if (core.apiRemoteAddress.length()>2 && connectMode<=0) {
                try {
                    stag = 27;
                    // These locals serve only this connect; the remoteHost and remotePort fields
                    // keep the values the UDP branch may have set.
                    String remoteHost = core.getHost(PhoneCore.cleanAddress(core.apiRemoteAddress), 8445, true);
                    int remotePort = PhoneCore.getPort(core.apiRemoteAddress, PhoneCore.apiConnectPort);

                    stag = 28;
                    remoteSocket = new Socket();
                    remoteSocket.connect(new InetSocketAddress(remoteHost, remotePort));

                    stag = 29;
                    // Both streams are taken now, so run() finds the connection ready and goes
                    // straight to reading.
                    inStream = remoteSocket.getInputStream();
                    outStream = remoteSocket.getOutputStream();

                    stag = 30;
                    connectMode=1;
                    logWpapi(5, "EVENT,wpapi connected to  "+core.apiRemoteAddress);

                } catch (Throwable t) {
                    core.log(4, "(wpapi) connect (" + PhoneCore.toStr(stag) + ") "+core.apiRemoteAddress, t);
                }
            }

            // A positive mode means one transport is up, and the API start is announced through
            // core.sendNotify.
            if (connectMode>0) {
                stag = 31;
                logWpapi(3, "EVENT, wpapi started successfully "+PhoneCore.toStr(connectMode));
                stopRequested = false;
                core.sendNotify("START,api", false);
                return true;
            } else {
                logWpapi(2, "WARNING, failed to start wpapi "+PhoneCore.toStr(PhoneCore.tcpApiPort)+" "+PhoneCore.toStr(core.tlsApiPort)+" "+PhoneCore.toStr(PhoneCore.udpApiPort)+" "+ core.apiRemoteAddress);
            }
        } catch (Throwable t) {
            core.log(4, "wpapi init ("+PhoneCore.toStr(stag)+") ", t);
        }
        // Reached both when no transport opened and when an unexpected exception occurred, so
        // partial resources are always released.
        shutdown();
        return false;
    }


    /**
     * Sends byte 136 at most once per codec. The state moves from 1 to 2 first, so the later call
     * made through closeStreams() during shutdown() writes nothing more. Write errors are ignored.
     */
    public final void sendCloseFrame() {
        try {
            if (websocketState>0 && webSocket!=null && webSocket.state==1) {
                webSocket.state = 2;
                byte[] out=new byte[1];
                out[0] = (byte) 136;
                outStream.write(out,0,out.length);
            }
        } catch (Throwable t) {}
    }



    /**
     * Sets closing first so the accept() exception caused by closing the listener is not logged.
     * The close byte goes out before closeStreams() closes the output. Setting connectMode to 0 at
     * the end makes sendBytes() refuse any later sends.
     */
    private void shutdown() {
        try {
            logWpapi(3, "EVENT wpapi closing");
            closing = true;
            sendCloseFrame();
            closeStreams();
            if (webSocket!=null) {
                try {
                    webSocket.close();
                } catch (Throwable t) {}
            }
            if (udpSocket!=null) {
                try {
                    udpSocket.close();
                } catch (Throwable t) {}
            }
            if (serverSocket!=null) {
                try {
                    serverSocket.close();
                } catch (Throwable t) {}
            }
            webSocket = null;
            serverSocket = null;
            udpSocket = null;
            connectMode = 0;
            closed = true;
        } catch (Throwable t) {}
    }


    /**
     * Drops any partially received data, closes each stream and socket in its own try so one
     * failure cannot skip the rest, and nulls them so run() sees the disconnect. Resetting the
     * websocket and HTTP states makes the next client's first request be inspected again.
     * closed=true makes the next successful send replay the cache.
     */
    public final void closeStreams() {
        try {
            readPos = 0;
            receiveBuffer = "";
            sendCloseFrame();
            try {
                if (outStream!=null) outStream.close();
            } catch (Throwable t) {}
            try {
                if (inStream!=null) inStream.close();
            } catch (Throwable t) {}
            try {
                if (clientSocket!=null) clientSocket.close();
            } catch (Throwable t) {}
            try {
                if (remoteSocket!=null) remoteSocket.close();
            } catch (Throwable t) {}
        } catch (Throwable t) {}
        try {
            websocketState = -1;
            httpState = -1;
            outStream = null;
            inStream = null;
            clientSocket = null;
            remoteSocket = null;
            closed = true;
        } catch (Throwable t) {}
    }



    /**
     * Returns true only when a write completed without an exception. In UDP mode with a known peer
     * port, the datagram is sent to remoteHost and remotePort. If that send throws, it falls back
     * to outStream when one exists. Otherwise realsize bytes are written to the TCP stream.
     */
    private boolean sendBytes(byte[] data, int realsize) {
        boolean ret = false;
        try {
            if (connectMode>0 && !stopRequested) {
                if (realsize>0 && data!=null) {
                    boolean sendtcp = true;
                    if (connectMode==3 && udpSocket!=null && remotePort>2) {
                        try {
                            sendtcp = false;
                            // The datagram length is data.length, not realsize; the UDP callers in
                            // this class pass arrays sized exactly to their content.
                            udpSocket.send(new DatagramPacket(data, data.length, InetAddress.getByName(remoteHost), remotePort));
                            ret = true;
                        } catch (Throwable t) {
                            sendtcp = true;
                            if (!core.exiting) logWpapi(3, "ERROR on wpapi send c "+t.toString());
                        }
                    }
                    if (sendtcp) {
                        if (outStream!=null) {
                            outStream.write(data, 0, realsize);
                            ret = true;
                        }
                    }
                }
            }

        } catch (Throwable t) {
            if (!core.exiting) logWpapi(3, "ERROR on wpapi send b "+t.toString());
        }
        return ret;
    }





    /**
     * Replays state to a client that has just become reachable. It sends START notifications for
     * the API and SIP when those apply, then the cached notification text, then flags the current
     * endpoint for re-notification. It does nothing while stopping or while an HTTP exchange means
     * unsolicited text cannot be sent.
     */
    final void resendCached(){
        try {
            if (stopRequested) return;
            if (!isReadyToSend()) return;

            if (core.logLevel>=5) {
                if (core.notifyCache != null) logWpapi(5, "EVENT,resending cached notifications "+ PhoneCore.toStr(core.notifyCache.length()));
                else logWpapi(5, "EVENT,resending cached notifications");
            }

            // The START lines are built fresh from the current PhoneApi flags rather than taken
            // from the cache, so they are sent even when the cache is empty.
            StringBuilder notifynow = new StringBuilder();

            if (core != null && core.phoneApi!=null && core.phoneApi.autoRegisterOnStart)
                notifynow.append("WPNOTIFICATION,START,api,NEOL\r\n");

            if (core != null && core.phoneApi!=null && core.sipStarted)
                notifynow.append("WPNOTIFICATION,START,sip,NEOL\r\n");

            if (notifynow.length()>0) {
                byte[] notifydata = PhoneCore.toBytes(notifynow.toString());
                sendBytes(notifydata,notifydata.length);
                closed = false;
            }

            if (core.notifyCache != null && core.notifyCache.length()>0) {
                if (core.logLevel>=5) logWpapi(5, "EVENT,resending cached notifications inner "+ PhoneCore.toStr(core.notifyCache.length()));
                byte[] notifydata = PhoneCore.toBytes(core.notifyCache.toString());
                // The cache is discarded only when the send succeeded; after a failed replay it
                // stays for the next attempt.
                if (sendBytes(notifydata,notifydata.length)) core.notifyCache = null;
            }

            if (core != null && core.endpoints != null && core.sipStarted) {
                // Marks the endpoint found by findEndpoint(true) as pending notification. Setting
                // the current endpoint's lastNotifyTime to 0 makes it count as never notified, so
                // its status goes out again soon.
                Endpoint cm = core.endpoints.findEndpoint(true);
                if (cm!=null){
                    core.endpoints.notifyPending = true;
                    core.endpoints.notifyEndpoint = cm;
                }
                Endpoint cm0 = core.endpoints.currentEndpoint();
                if (cm0!=null){
                    cm0.lastNotifyTime = 0;
                }
            }

            closed = false;
        } catch (Throwable t) {
            logWpapi(3, "ERROR on wpapi FirstResend "+t.toString());
        }
    }



    /**
     * Returns whether the text went out. A failure while sending is still allowed is stored in
     * core.notifyCache. A success that follows a failure first replays the cache and then sends
     * the same text again, so it arrives after the older cached lines.
     */
    private boolean sendText(String data) {
        boolean ret = false;
        try {
            if (stopRequested) return false;
            if (data==null || data.length()<=0) return false;
            byte[] datab = PhoneCore.toBytes(data);

            ret =  sendBytes(datab,datab.length);
            if (ret==false && !stopRequested && isReadyToSend()) {   //ha nem sikerült elmenteni kell resendelni
                // The cache is created on first use and shared through core, so it survives
                // reconnects of this thread.
                if (core.notifyCache==null) {
                    core.notifyCache = new StringBuilder();
                }
                // Instead of growing without bound, the whole cache is discarded once it passes
                // 90000 characters. At 90001 characters it is cleared before this text is
                // appended.
                if (core.notifyCache.length()>90000) {
                    core.notifyCache.setLength(0);
                }
                core.notifyCache.append(data);
                // Each cached entry ends with a line break, so replayed notifications stay one per
                // line.
                if (data.charAt(data.length()-1) != '\n') {
                    core.notifyCache.append('\r');
                    core.notifyCache.append('\n');
                }
                // Marks the connection as failed so that the next successful sendText() triggers a
                // replay.
                closed = true;
            } else {
                if (ret && closed) {
                    closed = false;
                    if (isReadyToSend()) {  //ha sikerül elküldeni akkor kell még a cache-t is küldeni
                        resendCached();
                        byte[] resend = PhoneCore.toBytes(data);
                        sendBytes(resend,resend.length);
                    }
                }
            }

        } catch (Throwable t) {
            if (!core.exiting) logWpapi(3, "ERROR on wpapi send a "+t.toString());
        }
        return ret;
    }


    /**
     * Thread body. It registers and names the thread, opens a transport if none is open, then
     * reads until stopRequested. Errors inside one iteration close only the current stream
     * connection and the loop carries on. shutdown() always runs when the loop ends or setup
     * fails.
     */
    @Override
    public final void run()  {
        try {
            if (stopRequested) return;

            lastActivity = PhoneCore.now();
            core.registerThread("wpapi");
            core.nameThread("wpapi");
            // AudioInit.init() runs on this thread before any command can be dispatched.
            AudioInit.init();

            // A mode already set by the caller skips openConnection(), so an existing transport is
            // reused.
            if (connectMode<=0) {
                openConnection();
            }

            if (connectMode<=0) return;

            // 41024 bytes leaves room beyond the 39980-byte read window and the 40000-byte
            // datagram size used below.
            byte[] revbuff = new byte[41024];
            readPos = 0;
            receiveBuffer = "";
            lastActivity = 0;

            while (!stopRequested) {
                try {
                    // Each datagram is handled as complete text without waiting for more bytes,
                    // and receive() blocks until one arrives.
                    if (connectMode==3) {
                        //UDP: minden üzenet potencionálisan megérkezett
                        DatagramPacket packet = new DatagramPacket(revbuff, 40000);
                        udpSocket.receive(packet);

                        if (packet.getLength()>40002) { //csomag eldobandó
                            PhoneCore.sleepMs(1);
                            continue;
                        }
                        // Empty datagrams are skipped after a 1 ms pause.
                        if (packet.getLength()<=0) {
                            PhoneCore.sleepMs(1);
                            continue;
                        }
                        String address = core.addressToString(packet.getAddress());
                        int cport = packet.getPort();
                        // A datagram from a different valid address or port becomes the new reply
                        // target and is published as apiConnectPort. Cached notifications are then
                        // replayed to the new peer before the datagram is processed.
                        if (cport>2 && address.length()>0 && (cport!=remotePort || !address.equals(remoteHost)) ) {
                            if (core.isValidHost(address)) {
                                remoteHost =  address;
                                remotePort = packet.getPort();
                                PhoneCore.apiConnectPort = remotePort;
                                logWpapi(5,"EVENT, wpapiconnectport set to f "+PhoneCore.toStr(PhoneCore.apiConnectPort));
                                logWpapi(5,"EVENT,wpapi remote address set to " + remoteHost+":"+PhoneCore.toStr(remotePort));
                                remoteAddressSet = true;
                                resendCached();
                            }
                        }

                        // processReceived() treats UDP text as complete even without a line
                        // ending.
                        processReceived(true, PhoneCore.bytesToStr(packet.getData(),0, packet.getLength()));
                        continue;
                    } else if (connectMode==2) {
                        // A client whose socket reports not connected, or whose streams were lost,
                        // is closed, and the loop goes back to waiting for the next accept.
                        if (clientSocket!=null && (!clientSocket.isConnected() || outStream==null || inStream==null)) {
                            logWpapi(5, "EVENT,wpapi disconnect detected");
                            closeStreams();
                            if (!stopRequested) PhoneCore.sleepMs(100);
                            continue;
                        }
                        if (clientSocket==null) {
                            try {
                                // Blocks until a client connects. Closing the listener in
                                // shutdown() ends this wait with an exception that is logged only
                                // when closing is false.
                                clientSocket = serverSocket.accept();
                            } catch (Throwable t) {
                                if (!closing) core.log(4, "(wpapi) tcp accept", t);
                            }
                            if (clientSocket==null) {
                                if (!stopRequested) PhoneCore.sleepMs(100);
                                continue;
                            }
                        }
                        // A new stream starts with an empty buffer; while the same client stays
                        // connected, readPos keeps any partial bytes.
                        if (inStream==null) readPos = 0;
                        inStream = clientSocket.getInputStream();
                        outStream = clientSocket.getOutputStream();
                        if (clientSocket==null || outStream==null || inStream==null) {
                            logWpapi(7, "EVENT,wpapi disconnected a");
                            closeStreams();
                            if (!stopRequested) PhoneCore.sleepMs(100);
                            continue;
                        }
                        logWpapi(5, "EVENT,wpapi client connected from "+clientSocket.getRemoteSocketAddress().toString());

                    } else {
                        // Outgoing mode reconnects after a 100 ms pause whenever the socket or its
                        // streams are gone, using the configured address again.
                        if (remoteSocket==null || !remoteSocket.isConnected() || outStream==null || inStream==null) {
                            if (!stopRequested) PhoneCore.sleepMs(100);
                            readPos = 0;
                            logWpapi(5, "EVENT,wpapi client reconnecting to "+core.apiRemoteAddress);
                            closeStreams();
                            String remoteHost = core.getHost(PhoneCore.cleanAddress(core.apiRemoteAddress), 8445, true);
                            int remotePort = PhoneCore.getPort(core.apiRemoteAddress, PhoneCore.apiConnectPort);
                            remoteSocket = new Socket();
                            remoteSocket.connect(new InetSocketAddress(remoteHost, remotePort));

                            inStream = remoteSocket.getInputStream();
                            outStream = remoteSocket.getOutputStream();

                            if (remoteSocket==null || !remoteSocket.isConnected() || outStream==null || inStream==null) {
                                if (!stopRequested) PhoneCore.sleepMs(100);
                                closeStreams();
                                continue;
                            }
                        }
                    }

                    //Receivemessage
                    if (39980-readPos<20) readPos = 0;
                    // Appends to the bytes kept from earlier reads. On the line before, the buffer
                    // is discarded when fewer than 20 bytes of the 39980-byte window remain; for
                    // example, readPos 39970 leaves 10 bytes, so reading restarts at 0.
                    int readlen = inStream.read(revbuff, readPos, 39980-readPos);
                    // End of stream means the peer closed, so the connection is dropped and, in
                    // listen mode, the next accept follows.
                    if (readlen == -1) {
                        logWpapi(5, "EVENT,wpapi disconnect detected");
                        closeStreams();
                        if (!stopRequested) PhoneCore.sleepMs(100);
                        continue;
                    }

                    if (readlen>40000 && readlen<40400) readlen = 39980;

                    if (readlen<=0 || readlen>40000) {
                        logWpapi(5, "EVENT,readlen problem a "+PhoneCore.toStr(readlen)+" "+PhoneCore.toStr(readPos));
                        continue;
                    }
                    // readPos now covers all unconsumed bytes, and the text below is rebuilt from
                    // the start of the buffer each time.
                    readPos += readlen;

                    if (readPos>40000 && readPos<40400) readPos = 39980;

                    if (readPos<=0 || readPos>40000) {
                        logWpapi(5, "EVENT,readlen problem b "+PhoneCore.toStr(readlen)+" "+PhoneCore.toStr(readPos));
                        continue;
                    }
                    String recst = PhoneCore.bytesToStr(revbuff,0, readPos);

                    // Websocket detection applies only to accepted TCP or TLS clients.
                    // websocketState stays -1 until a complete GET header is seen, and 0
                    // afterwards for anything that is not an upgrade.
                    if (websocketState!=0 && connectMode==2) {       //ha nem biztos vagy hogy ez websocket, nem dekódolhatod a bejövő üzenetet
                        if (websocketState<0) {
                            //Check if the client is using the websocket protocol
                            if (recst.indexOf("GET ")==0) { //get only on tcp connect
                                // A GET without the blank line that ends the header keeps readPos,
                                // so the next read appends to it.
                                if (recst.indexOf("\r\n\r\n")>=0) {
                                    // The match is case-sensitive and must not be at position 0. A
                                    // header written in other capitalisation is treated as plain
                                    // HTTP.
                                    if (recst.indexOf("Upgrade: websocket")>0) {
                                        logWpapi(5,"EVENT, websocket detected");
                                        websocketState = 1;
                                        webSocket = new WebSocketCodec(core);
                                    } else {
                                        websocketState = 0;
                                    }
                                } else {
                                    logWpapi(7, "EVENT, waiting for http header eof");
                                    continue; //wait for more
                                }
                            }
                        }
                        if (websocketState>0) {
                            // The codec works in place on the buffer. The code treats a result of
                            // 0 as "need more bytes", a negative result as an error, and a
                            // positive result as the length of decoded text now at the start of
                            // revbuff.
                            readPos = webSocket.decode(revbuff,readPos);
                            if (webSocket.hasReply) {  //send the reply prepared by the codec
                                String out = !webSocket.hasReply ? "" : webSocket.reply;
                                webSocket.hasReply = false;
                                webSocket.reply = "";
                                byte[] outf = PhoneCore.toBytes(out);
                                outStream.write(outf,0,outf.length);
                            }
                            if (readPos==0) {
                                logWpapi(7, "EVENT, websocket waiting for more data");
                                continue; //wait for more
                            }
                            // A decode error closes the connection after a 10 ms pause instead of
                            // passing on the bytes.
                            if (readPos<0) {
                                logWpapi(7, "EVENT, websocket err "+PhoneCore.toStr(readPos));
                                if (!stopRequested) PhoneCore.sleepMs(10);
                                closeStreams();
                                continue;
                            }
                            recst = PhoneCore.bytesToStr(revbuff,0, readPos);
                        }
                    }

                    // Bytes that were not websocket go on as text, and processReceived() sets
                    // readPos back to 0.
                    processReceived(false, recst);

                } catch (Throwable t) {
                    // After three or more errors have been counted by core, later failures are
                    // logged only as a brief event, without the stack trace.
                    if (core !=null && !core.exiting) {
                        if (core.errorCount<3) {
                            core.log(4, "(wpapi) runInner", t);
                        } else {
                            core.log(5, "EVENT,ctch on (wpapi) runInner", false);
                        }
                    }
                    // Any error drops the buffered data and closes the stream connection. For UDP
                    // this leaves udpSocket open, so the loop continues after 1 ms; stream modes
                    // wait 10 ms.
                    readPos = 0;
                    receiveBuffer = "";
                    closeStreams();
                    if (!stopRequested) {
                        if (connectMode == 3) {
                            PhoneCore.sleepMs(1);
                        } else {
                            PhoneCore.sleepMs(10);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            core.log(4, "(wpapi) runExtern", t);
        }
        shutdown();
    }



    /**
     * Websocket is checked first, so an upgraded connection counts as ready even though its
     * opening GET set httpState above 0. A plain HTTP client answers only request by request.
     */
    private boolean isReadyToSend() {
        if (websocketState>0) return true;
        if (httpState>0) return false;  //nem lehet tetszöleges szöveget küldeni pl resend cache
        return true;
    }


    /**
     * Adds the new text to receiveBuffer and handles as many complete commands as it holds.
     * readPos is cleared first because the bytes now live in receiveBuffer, and the next read
     * starts the byte buffer again.
     */
    private void processReceived(boolean udpmode, String recst) {
        try {
            readPos = 0;
            if (recst.length()<=0) return;
            receiveBuffer+=recst;

            // At apiLogLevel 5 the frequent API_Poll and API_HTTPKeepAlive traffic is left out of
            // the log; level 6 and above logs everything.
            if (core.apiLogLevel>=5 && (core.apiLogLevel>=6 || (recst.indexOf("API_Poll")<0 && recst.indexOf("API_HTTPKeepAlive")<0))) {
                logWpapi(6, "EVENT,wpapi receivedin (" + PhoneCore.toStr(recst.length()) + ") " + recst);
            }

            // Fewer than 10 characters is treated as incomplete; a bare "API_Poll" of 8 characters
            // waits for more.
            if (receiveBuffer.length()<10) {
                if (core.apiLogLevel>=5) logWpapi(5, "EVENT,wpapi wait for more "+receiveBuffer);
                return;
            }

            if (!remoteAddressSet) {
                remoteAddressSet = true;
            }

            // The first real request moves core.apiState from 1 to 2.
            if (core.apiState==1) core.apiState = 2;

            // When logMode is negative and clearLogOnApi is set, each batch of API traffic resets
            // the error count and empties the shared log buffer under its lock.
            if (core.logMode<0) {
                if (PhoneCore.clearLogOnApi) {
                    core.errorCount=0;
                    synchronized (core.logBuffer) {
                        core.logBuffer.setLength(0);
                    }
                }
            }

            int mcount = 0;
            // Handles at most 99 commands per call. It stops when processCommand() reports no
            // further complete command or the buffer is empty, so one burst cannot loop forever.
            while (mcount<99) {
                if (!processCommand(udpmode)) break;
                if (receiveBuffer.length()<=0) return;
                mcount++;
            }
        } catch (Throwable t) {
            readPos = 0;
            core.log(4, "(wpapi) ProcessReceived", t);
        }
    }




    /**
     * Takes one request from receiveBuffer, builds and sends its answer, and returns true only
     * when text after an EOFCOMMAND marker remains to be processed. Returning false means either
     * that it must wait for more data or that the buffer was consumed completely.
     */
    private boolean processCommand(boolean udpmode) {
        boolean processcntext = false;
        int stag = 0;
        try {
            String f;

            stag = 1;
            if (receiveBuffer.length()<10) {
                if (core.apiLogLevel>=5) logWpapi(5, "EVENT,wpapi wait for moreb "+receiveBuffer+" ("+PhoneCore.toStr(receiveBuffer.length())+")");
                return false;
            }

            // Framing is detected once. BOFCOMMAND anywhere means framed mode. If API_ is present,
            // the presence of BOFLINE decides. More than 250 characters with neither marker means
            // unframed.
            if (bofCommandMode<0) {
                stag = 2;
                if (receiveBuffer.indexOf("BOFCOMMAND")>=0) {
                    bofCommandMode = 1;
                } else if (receiveBuffer.indexOf("API_")>=0) {
                    bofCommandMode = receiveBuffer.indexOf("BOFLINE")>=0 ? 1 : 0;
                } else if (receiveBuffer.length()>250) {
                    bofCommandMode = 0;
                }
            }

            if (functionStyle<0) {
                stag = 3;
                if (receiveBuffer.indexOf("function=")>=0) {
                    functionStyle = 1;
                } else if (receiveBuffer.indexOf("API_")>=0) {
                    functionStyle = receiveBuffer.indexOf("function=")>=0 ? 1 : 0;
                } else if (receiveBuffer.length()>250) {
                    functionStyle = 0;
                }
            }

            stag = 4;
            // HTTP is recognised by a GET, POST or PUT at the very start of the buffer, and only
            // on stream transports. HTTP/1.0 is chosen only when no HTTP/1.1 appears, so the
            // response line matches the client's version.
            if (!udpmode) {
                if (receiveBuffer.indexOf("GET ")==0) {
                    httpState = 1;
                } else if (receiveBuffer.indexOf("POST ")==0) {
                    httpState = 1;
                } else if (receiveBuffer.indexOf("PUT ")==0) {
                    httpState = 1;
                } else {
                    httpState = 0;
                }
                if (httpState>0) {
                    if (receiveBuffer.indexOf("HTTP/1.0")>=0 && receiveBuffer.indexOf("HTTP/1.1")<0) {
                        httpState = 2;
                    }
                }
            }


            stag = 5;
            // With an EOFCOMMAND present the request ends there. Without one, framed mode waits,
            // stream text waits for a CRLF, and HTTP waits for the blank line that ends its
            // header.
            f = "EOFCOMMAND";
            int eofcommandpos = receiveBuffer.indexOf(f);
            if (eofcommandpos<0) {
                stag = 6;
                if (bofCommandMode>0) {
                    if (core.apiLogLevel>=5) logWpapi(5, "EVENT,wpapi wait for EOFCOMMAND "+receiveBuffer);
                    return false;
                }
                if (receiveBuffer.indexOf("\r\n")<0 && !udpmode) {
                    if (core.apiLogLevel>=5) logWpapi(5, "EVENT,wpapi wait for eol "+receiveBuffer);
                    return false;
                }
                if (httpState>0) {
                    if (receiveBuffer.indexOf("\r\n\r\n")<0) {
                        if (core.apiLogLevel>=5) logWpapi(5, "EVENT,wpapi wait for http eol "+receiveBuffer);
                        return false;
                    }
                }
                // Without a marker the entire buffer is one request. The added CRLF gives the
                // CR-terminated search patterns in getParamByName() an end for the last value.
                requestText = receiveBuffer + "\r\n";
                receiveBuffer = "";
            } else {
                stag = 7;
                bofCommandMode = 1;
                // The buffer is split only when at least 2 characters follow the marker. For
                // "…EOFCOMMAND\r\n" the trailing CRLF stays in receiveBuffer and true is returned;
                // with just one trailing character, the whole buffer is taken as the request.
                if (eofcommandpos<receiveBuffer.length()-11) {
                    requestText = receiveBuffer.substring(0, eofcommandpos+f.length());
                    receiveBuffer = receiveBuffer.substring(eofcommandpos+f.length());
                    processcntext = true;
                } else {
                    requestText = receiveBuffer + "\r\n";
                    receiveBuffer = "";
                }
            }

            // set answer
            stag = 8;
            functionName = "";
            if (core.apiLogLevel>=5 && (core.apiLogLevel>=6 || requestText.indexOf("API_Poll")<0)) logWpapi(6, "EVENT,wpapi process ext ("+PhoneCore.toStr(requestText.length())+") "+requestText);
            String answer = "";
            int anrcode = 0;
            int answercode = 0;
            String anrstatus = "";
            boolean crossxml = false;

            stag = 9;
            // These built-in requests are matched only when BOFCOMMAND is absent and the keyword
            // is not at position 0, as in "GET /extcmd_test". They answer directly and skip
            // parameter parsing.
            if (requestText.indexOf("/favicon.ico")>0 && requestText.indexOf("BOFCOMMAND")<0) {
                anrstatus = "No favicon here";
                answer+="No favicon here\r\n";
                anrcode = 404;
                answercode = 404;
            } else if (requestText.indexOf("extcmd_test")>0 && requestText.indexOf("BOFCOMMAND")<0) {
                answer+="OK: extcmd_test version: "+PhoneCore.toStr(PhoneCore.version)+" eov from jv"+"\r\n";
            } else if (requestText.indexOf("extcmd_version")>0 && requestText.indexOf("BOFCOMMAND")<0) {
                answer+="OK: version: "+PhoneCore.toStr(PhoneCore.version)+" eov fron jv"+"\r\n";
            } else if (requestText.indexOf("extcmd_poll")>0 && requestText.indexOf("BOFCOMMAND")<0 && core.phoneApi!=null) {
                answer+=core.phoneApi.poll();
            } else if (requestText.indexOf("extcmd_reset")>0 && requestText.indexOf("BOFCOMMAND")<0 && core.phoneApi!=null) {
                // A reset answers OK or ERROR depending on whether start2(true) reports success.
                if (core.phoneApi.start2(true)) {
                    answer+="OK: extcmd_reset initiated from jv"+"\r\n";
                } else {
                    answer+="ERROR: extcmd_reset failed from jv"+"\r\n";
                }
            } else if (requestText.indexOf("crossdomain.xml")>0 && requestText.indexOf("BOFCOMMAND")<0) {

                stag = 10;
                // Returns a permissive XML cross-domain policy; crossxml makes the HTTP
                // Content-Type text/xml.
                crossxml = true;
                f = "";
                f+="<?xml version=\"1.0\"?>\r\n";
                f+="<!DOCTYPE cross-domain-policy SYSTEM \"http://www.adobe.com/xml/dtds/cross-domain-policy.dtd\">\r\n";
                f+="<cross-domain-policy>\r\n";
                f+="<site-control permitted-cross-domain-policies=\"all\"/>\r\n";
                f+="<allow-access-from domain=\"*\" secure=\"false\"/>\r\n";
                f+="<allow-http-request-headers-from domain=\"*\" headers=\"*\" secure=\"false\"/>\r\n";
                f+="</cross-domain-policy>\r\n";
                f+="\r\n";
                answer+=f;
            }


            if (answer.length()<=0) {
                stag = 11;
                // A request starting with "encrypted__" is replaced by core.decode's result, plus
                // a CRLF, before parsing.
                if (requestText.indexOf("encrypted__")==0) {
                    String dec = requestText;
                    requestText = core.decode(requestText, dec) +"\r\n";
                }

                // Framed requests keep only the text between BOFCOMMAND and EOFCOMMAND and return
                // false when that is empty. The body is then read as BOFLINE…EOFLINE lines. The
                // appended EOFLINE closes a final line that lacks one.
                if (requestText.indexOf("BOFCOMMAND")>=0 && requestText.indexOf("EOFCOMMAND")>0) {
                    stag = 12;
                    requestText = core.getBetween(requestText, "BOFCOMMAND", "EOFCOMMAND", false);
                    if (requestText.length()<=0) {
                        if (core.apiLogLevel>=5) logWpapi(5, "EVENT,wpapi no command content "+requestText);
                        return false;
                    }
                    if (requestText.indexOf("encrypted__")==0) {
                        String dec = requestText;
                        requestText = core.decode(requestText, dec);
                    }

                    if (params==null) {
                        params = new HashMap<>();
                    }
                    params.clear();
                    int nonempty = 0;
                    firstParam = "";
                    secondParam = "";

                    stag = 13;
                    int scount = 0;
                    requestText+= "EOFLINE";
                    // Reads at most 100 lines. Each line becomes one entry: name=value when it
                    // contains '=', otherwise "function" for the first line and "param"+N by
                    // position after that. For example, lines "API_Call", "line=1", "100" give
                    // function, line and param3. The second and third non-empty entries become
                    // firstParam and secondParam, cut to 100 characters.
                    for (int i=0; i<100; i++) {
                        requestText = core.getAfter(requestText,"BOFLINE",false);
                        if  (requestText.length()<=0) break;

                        String prm = core.getBefore(requestText, "EOFLINE", false);
                        if  (prm.length()<=0) continue;
                        scount++;
                        String pname;
                        if (prm.indexOf('=')<0) {
                            // functionName was reset to empty just above, so a bare first line is
                            // always taken as the function name.
                            if (scount==1 && functionName.length()<=0) pname = "function";
                            else pname = "param"+PhoneCore.toStr(scount);
                        } else {
                            pname = core.getBefore(prm, "=", false).trim();
                            prm = core.getAfter(prm, "=", false).trim();
                        }

                        if  (pname.length()<=0) continue;
                        nonempty++;
                        params.put(pname, prm);
                        if (nonempty==2) {
                            firstParam = prm;
                            if (firstParam.length()>100) firstParam = firstParam.substring(0,100);
                        } else if (nonempty==3) {
                            secondParam = prm;
                            if (secondParam.length()>100) secondParam = secondParam.substring(0,100);
                        }
                    }

                    if (params.isEmpty() && core.apiLogLevel>=5) logWpapi(5, "EVENT,wpapi no command content b "+requestText);
                } else if (bofCommandMode==0) {
                    stag = 14;
                    if (requestText.indexOf("GET ")==0) {
                        requestText = core.getBetween(requestText, "GET ", " HTTP/", true) + "\r\n";
                    }
                    if (requestText.indexOf("encrypted__")==0) {
                        String dec = requestText;
                        requestText = core.decode(requestText, dec) +"\r\n";
                    }

                    if (params==null) {
                        params = new HashMap<>();
                    }
                    params.clear();
                    int nonempty = 0;
                    firstParam = "";
                    int scount = 0;
                    // The trailing comma closes the last item. "API_Call,line=2,peer=100" yields
                    // function=API_Call, line=2 and peer=100, with firstParam "2". The literal
                    // text CRLF inside a value becomes a real line break.
                    String rest = requestText + ",";
                    for (int i=0; i<100; i++) {
                        if (rest.length()<=0) break;

                        String prm = core.getBefore(rest, ",", false);
                        rest = core.getAfter(rest,",",false);
                        if  (prm.length()<=0) continue;
                        scount++;
                        String pname;
                        if (prm.indexOf('=')<0) {
                            if (scount==1 && functionName.length()<=0) pname = "function";
                            else pname = "param"+PhoneCore.toStr(scount);
                        } else {
                            pname = core.getBefore(prm, "=", false).trim();
                            prm = core.getAfter(prm, "=", false).trim();
                        }

                        if  (pname.length()<=0) continue;
                        nonempty++;
                        if (prm.indexOf("CRLF")>=0) {
                            prm = core.replaceText(prm,"CRLF", "\r\n", true);
                        }
                        params.put(pname, prm);
                        if (nonempty==2) {
                            firstParam = prm;
                            if (firstParam.length()>100) firstParam = firstParam.substring(0,100);
                        }
                    }

                    if (params.isEmpty() && core.apiLogLevel>=5) logWpapi(5, "EVENT,wpapi no command content b "+requestText);
                }

                // Only requests not answered by a built-in command reach the API dispatcher.
                answer = executeCommand();
            }

            stag = 15;
            if (answer==null) answer = "";
            String rawAnswer = answer;
            f = requestText.toLowerCase();
            // answercode is the API status: 200 for a non-empty answer that does not start with
            // ERROR, otherwise 499. anrcode is the HTTP status. For example, "ERROR: no such
            // function X" with notFound set gives answercode 499 and HTTP 404.
            if (answercode<=0) {
                if (answer.length()>0 && answer.indexOf("ERROR")!=0) answercode = 200;
                else answercode = 499;
            }
            String answertype = "text/plain";
            if (answercode!=200 && notFound) {
                if (anrcode<=0) anrcode = 404;
                if (anrstatus.length()<=0) anrstatus = "Not found";
            }
            if (anrstatus.length()<=0) anrstatus = "OK";
            if (anrcode<=0) anrcode = 200;

            // The wrapper format is chosen from the lower-cased request. SOAP needs a soap+xml
            // type or a soapaction plus tags, XML needs "/xml" or an rdf closing tag, and JSON
            // needs "/json" with braces, a colon and a quote. Otherwise the plain answer is sent.
            // The answer is inserted into the wrapper as is.
            stag = 16;
            if (crossxml){
                answertype = "text/xml";
            } else if ((f.indexOf("/soap+xml")>=0 || f.indexOf("soapaction")>=0) && f.indexOf("</")>=0 && f.indexOf(">")>=0){
                f = "";
                f+="<?xml version=\"1.0\"?>\r\n";
                f+="<soap:Envelope\r\n";
                f+="xmlns:soap=\"http://www.w3.org/2001/12/soap-envelope\"\r\n";
                f+="soap:encodingStyle=\"http://www.w3.org/2001/12/soap-encoding\">\r\n";
                f+="<soap:Body xmlns:m=\"http://www."+core.domain+"/mvapi\">\r\n";
                f+="  <m:mvapianswer>\r\n";
                f+="\t<m:code>"+PhoneCore.toStr(answercode)+"</m:code>\r\n";
                f+="\t<m:text>"+answer+"</m:text>\r\n";
                f+="\t<m:frequest>"+functionName+"</m:frequest>\r\n";
                f+="  </m:mvapianswer>\r\n";
                f+="</soap:Body>\r\n";
                f+="</soap:Envelope>\r\n";
                answer = f;
                answertype = "application/soap+xml";
            } else if ((f.indexOf("/xml")>=0 && f.indexOf("</")>=0 && f.indexOf(">")>=0)|| (f.indexOf("</rdf:")>=0 && f.indexOf(">")>=0)){
                f = "";
                f+="<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n";
                f+="<mvapianswer>\r\n";
                f+="  <code>"+PhoneCore.toStr(answercode)+"</code>\r\n";
                f+="  <text>"+answer+"</text>\r\n";
                f+="  <frequest>"+functionName+"</frequest>\r\n";
                f+="</mvapianswer>\r\n";
                answer = f;
                answertype = "text/xml";
            } else if ((f.indexOf("/json")>=0 && f.indexOf("{")>=0 && f.indexOf(":")>=0 && f.indexOf("\"")>=0) ){
                f = "";
                f+="{\r\n";
                f+="  \"code\": "+PhoneCore.toStr(answercode)+",\r\n";
                f+="  \"text\": \""+answer+"\",\r\n";
                f+="  \"frequest\": \""+functionName+"\"\r\n";
                f+="}\r\n";
                answer = f;
                answertype = "application/json";
            }

            stag = 17;
            // Websocket answers are UTF-8 bytes that encode() frames in place inside sendBuffer. A
            // non-positive encoded length means nothing is sent.
            if (websocketState>0) {
                byte[] out=PhoneCore.getBytes(answer, "UTF-8");
                if (out!=null && out.length>0) {
                    // The buffer is grown before copying; a 20000-byte answer needs 20014 bytes,
                    // while anything up to 11010 bytes fits the 11024-byte minimum.
                    if (sendBuffer==null || sendBuffer.length<out.length+14) sendBuffer = new byte[Math.max(11024, out.length+14)];
                    System.arraycopy(out, 0, sendBuffer, 0, out.length);
                    int sbl = webSocket.encode(sendBuffer, out.length);
                    if (sbl > 0) {
                        sendBytes(sendBuffer, sbl);
                    }  else {
                        if (core.apiLogLevel >= 5)
                            logWpapi(5, "WARNING, (websocket) send size ret " + PhoneCore.toStr(sbl));
                    }
                } else {
                    if (core.apiLogLevel >= 5) logWpapi(5, "WARNING, (websocket) cannot convert send buff");
                }
            } else if (httpState>0) {
                f = "";
                stag = 18;
                if (httpState==2) {
                    f+="HTTP/1.0 "+PhoneCore.toStr(anrcode)+" "+anrstatus+"\r\n";
                } else {
                    f+="HTTP/1.1 "+PhoneCore.toStr(anrcode)+" "+anrstatus+"\r\n";
                }
                f+="Server: VoipStack\r\n";
                try {
                    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                    SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);
                    sdf.setTimeZone(calendar.getTimeZone());
                    String dependencydate = sdf.format(calendar.getTime());
                    f += "Date: " + dependencydate + " GMT\r\n";
                } catch (Throwable dx) {}
                f+="Access-Control-Allow-Origin: *\r\n";

                // A 404 is sent with an empty body and Content-Length 0, whatever the answer text
                // was.
                if (anrcode==404) {
                    f+="Content-Length: 0\r\n";
                    f+="\r\n";
                    answer = f;
                    if (core.apiLogLevel>=6) logWpapi(5, "EVENT,wpapi answer http: \r\n"+answer);
                } else {
                    f+="Content-Type: "+answertype+"\r\n";
                    f+="Content-Length: "+PhoneCore.toStr(answer.length()) +"\r\n";
                    f+="\r\n";
                    answer = f + answer;
                    if (core.apiLogLevel>=6) logWpapi(5, "EVENT,wpapi answer http: \r\n"+answer);
                }
                stag = 19;
                sendText(answer);
            } else {
                // Non-HTTP stream and UDP clients get the answer plus CRLF, sent through
                // sendText(), so a failed send is cached.
                stag = 20;
                if (core.apiLogLevel>=6) logWpapi(5, "EVENT,wpapi answer raw: "+rawAnswer);
                answer+="\r\n";
                sendText(answer);
            }

        } catch (Throwable t) {
            // On failure the rest of the buffer is discarded and false is returned, which ends
            // processReceived()'s loop for this batch.
            readPos = 0;
            receiveBuffer = "";
            core.log(4, "(wpapi) ProcessCommandExtern (" + PhoneCore.toStr(stag) + ")", t);
            return false;
        }
        return processcntext;
    }


    /**
     * Maps functionName, compared without regard to case, to one PhoneApi call. The first matching
     * branch wins. Results are formatted by the buildApiResponse helpers. Each getParam() call
     * advances paramCounter, so the order of the calls in a branch decides which positional paramN
     * key each argument falls back to. An exception gives "ERROR: exception occured" and sets
     * notFound.
     */
    private String executeCommand() {
        String retval="ERROR: no command";
        int stag=0;
        notFound = false;
        try  {
            stag = 1;

            PhoneApi wp = core.phoneApi;
            if (wp==null) {
                notFound = true;
                if (core.apiLogLevel>=5) logWpapi(5, "WARNING,wpapi wp not initialized on " + requestText);
                return "ERROR: not initialized";
            }

            stag = 2;
            // Reading the function name itself advances paramCounter, which is why the counter is
            // reset right after.
            functionName = getParam("function", "");
            if  (functionName.length()<=0) {
                notFound = true;
                if (core.apiLogLevel>=5) logWpapi(5, "WARNING,wpapi no function name in "+ requestText);
                return "ERROR: no function name parameter";
            }

            stag = 3;
            paramCounter = 0;
            paramCount = 0;

            if (core.apiLogLevel>=5) logWpapi(5, "EVENT,wpapi process command ("+ PhoneCore.toStr(requestText.length())+") " + functionName);

            stag = 4;
            // Records the time of the last dispatched API call on core.
            core.lastApiCall  = PhoneCore.now();

            if (functionName.equalsIgnoreCase("API_PollSync")) {
                retval = buildApiResponse(functionName, wp.pollSync());
            } else if (functionName.equalsIgnoreCase("API_Poll")) {
                retval = buildApiResponse(functionName, wp.poll());
            } else if (functionName.equalsIgnoreCase("API_TestEcho")) {
                retval = buildApiResponse(functionName, wp.apiEcho(getParam("echo", "")));
            } else if (functionName.equalsIgnoreCase("API_TestEx")) {
                retval = buildApiResponse(functionName, wp.getApiVersion());
            } else if (functionName.equalsIgnoreCase("API_TestPrint")) {
                // Branches that return an empty string send an empty answer, which
                // processCommand() scores as 499 while the HTTP status stays 200.
                retval = "";
                wp.log(1, "EVENT,works");
            } else if (functionName.equalsIgnoreCase("API_TestEncoded")) {
                // Returns PhoneCore.encode of a fixed non-ASCII sample.
                String s = "Ъйну-згo-Зağrı";
                retval = buildApiResponse(functionName, PhoneCore.encode(s));
            } else if (functionName.equalsIgnoreCase("API_Test")) {
                retval = buildApiResponseBool(functionName, wp.initialize());
            } else if (functionName.equalsIgnoreCase("API_GetStatus")) {
                retval = buildApiResponse(functionName, wp.getStatusX(getIntParam("line", -1), getIntParam("strict", 0)));
            } else if (functionName.equalsIgnoreCase("API_GetLineDetails")) {
                retval = buildApiResponse(functionName, wp.getLineDetails(getIntParam("line", -1)));
            } else if (functionName.equalsIgnoreCase("API_HTTPKeepAlive")) {
                retval = buildApiResponse(functionName, wp.keepAlive());
            } else if (functionName.equalsIgnoreCase("API_HasLicenseLimit")) {
                retval = buildApiResponseInt(functionName, wp.getLicenseLimit());
            } else if (functionName.equalsIgnoreCase("API_LcExpired")) {
                retval = buildApiResponseBool(functionName, wp.getLcExpired());
            } else if (functionName.equalsIgnoreCase("API_EnterLicKey")) {
                retval = buildApiResponseBool(functionName, wp.enterLicenseKey(getParam("lickey", "")));
            } else if (functionName.equalsIgnoreCase("API_CanShowLicKeyUserInput")) {
                retval = buildApiResponseBool(functionName, wp.canShowLicenseKeyInput());
            } else if (functionName.equalsIgnoreCase("API_SetDIDChange")) {
                retval = buildApiResponseBool(functionName, wp.didChange(getParam("did1", ""), getParam("did2", "")));
            } else if (functionName.equalsIgnoreCase("API_IsNewBrowserConnection")) {
                retval = "";
                // Resets the stack's poll, ping and failure state, requests a reconnect through
                // callManager and replays cached notifications through wp.transport when it is
                // open. Any error is swallowed and the answer is empty.
                try {
                    if (wp.stack!=null) {
                        wp.lastStatus = "";
                        wp.stack.lastPollTime  = PhoneCore.now();
                        wp.stack.lastPingTime  = PhoneCore.now();
                        wp.stack.disconnected  = false;
                        wp.stack.failCount  = 0;
                        if ( wp.callManager!=null) wp.callManager.reconnectNeeded = true;
                        wp.connectStarted = true;
                        if (wp.transport!=null && wp.transport.connectMode>0 &&  !wp.transport.stopRequested) {
                            wp.transport.resendCached();
                        }
                        wp.log(5,"EVENT,new websocket connection detected");
                    }
                } catch (Throwable t) {}
            } else if (functionName.equalsIgnoreCase("API_SetParameters")) {
                retval = buildApiResponse(functionName, wp.setParameters(getParam("parameters", "")));
            } else if (functionName.equalsIgnoreCase("API_SetParameter")) {
                retval = buildApiResponse(functionName, wp.setParameter(getParam("param", ""), getParam("value", "")));
            } else if (functionName.equalsIgnoreCase("API_SetCredentialsMD5")) {
                retval = buildApiResponseBool(functionName, wp.setCredentialsMD5(getParam("server", ""), getParam("username", ""), getParam("md5", ""), getParam("realm", "")));
            } else if (functionName.equalsIgnoreCase("API_SetCredentials")) {
                retval = buildApiResponseBool(functionName, wp.setCredentials(getParam("server", ""), getParam("username", ""), getParam("password", ""), getParam("authname", ""), getParam("displayname", "")));
            } else if (functionName.equalsIgnoreCase("API_StartStack")) {
                retval = buildApiResponseBool(functionName, wp.startStack());
            } else if (functionName.equalsIgnoreCase("API_Start2")) {
                // When callStartTime2 is non-zero, start2 is not called and true is returned.
                retval = buildApiResponseBool(functionName, wp.callStartTime2!=0  ||  wp.start2(false));
            } else if (functionName.equalsIgnoreCase("API_Start")) {
                retval = buildApiResponseBool(functionName, wp.start2(false));
            } else if (functionName.equalsIgnoreCase("API_ReStart")) {
                retval = buildApiResponseBool(functionName, wp.start2(true));
            } else if (functionName.equalsIgnoreCase("API_RegisterNoParam")) {
                retval = buildApiResponseBool(functionName, wp.register());
            } else if (functionName.equalsIgnoreCase("API_RegisterEx")) {
                retval = buildApiResponseBool(functionName, wp.registerEx(getParam("accounts", "")));
            } else if (functionName.equalsIgnoreCase("API_Register")) {
                retval = buildApiResponseBool(functionName, wp.registerAccount(getParam("server", ""), getParam("username", ""), getParam("password", ""), getParam("authname", ""), getParam("displayname", "")));
            } else if (functionName.equalsIgnoreCase("API_Unregister")) {
                retval = buildApiResponseBool(functionName, wp.unregister(getIntParam("waitfor", 0)));
            } else if (functionName.equalsIgnoreCase("API_CheckVoicemail")) {
                retval = buildApiResponse(functionName, wp.checkVoicemail(getIntParam("line", -1)));
            } else if (functionName.equalsIgnoreCase("API_SetLineEx")) {
                retval = buildApiResponseBool(functionName, wp.setLineEx(getParam("line", "")));
            } else if (functionName.equalsIgnoreCase("API_SetLine")) {
                retval = buildApiResponseBool(functionName, wp.setLine(getIntParam("line", -1)));
            } else if (functionName.equalsIgnoreCase("API_GetLine")) {
                retval = buildApiResponseInt(functionName, wp.getLine());
            } else if (functionName.equalsIgnoreCase("API_GetLineStatus")) {
                retval = buildApiResponseInt(functionName, wp.getLineStatus(getIntParam("line", -1)));
            } else if (functionName.equalsIgnoreCase("API_GetLineStatusText")) {
                retval = buildApiResponse(functionName, wp.getLineStatusText(getIntParam("line", -1)));
            } else if (functionName.equalsIgnoreCase("API_LineToCallID")) {
                retval = buildApiResponseInt(functionName, wp.lineToCallId(getIntParam("line", -1)));
            } else if (functionName.equalsIgnoreCase("API_CallIDToLine")) {
                retval = buildApiResponseInt(functionName, wp.callIdToLine(getParam("callid", "")));
            } else if (functionName.equalsIgnoreCase("API_CallEx")) {
                retval = buildApiResponseBool(functionName, wp.makeCallEx(getIntParam("line", -1), getParam("peer", ""), getIntParam("calltype", 0)));
            } else if (functionName.equalsIgnoreCase("API_Call")) {
                retval = buildApiResponseBool(functionName, wp.makeCall(getIntParam("line", -1), getParam("peer", "")));
            } else if (functionName.equalsIgnoreCase("API_Hangup")) {
                retval = buildApiResponseBool(functionName, wp.hangup(getIntParam("line", -1), getParam("reasontext", "")));
            } else if (functionName.equalsIgnoreCase("API_Accept")) {
                retval = buildApiResponseBool(functionName, wp.accept(getIntParam("line", -1)));
            } else if (functionName.equalsIgnoreCase("API_RejectEx")) {
                retval = buildApiResponseBool(functionName, wp.rejectEx(getIntParam("line", -1), getParam("reasontext", "")));
            } else if (functionName.equalsIgnoreCase("API_SoftphoneVideoCall")) {
                getParam("peer", "");
                retval = buildApiResponseBool(functionName, true); //uninmplemented
            } else if (functionName.equalsIgnoreCase("API_SoftphoneScreenshare")) {
                getParam("peer", "");
                retval = buildApiResponseBool(functionName, true); //uninmplemented
            } else if (functionName.equalsIgnoreCase("API_Reject")) {
                retval = buildApiResponseBool(functionName, wp.reject(getIntParam("line", -1)));
            } else if (functionName.equalsIgnoreCase("API_Ignore")) {
                retval = buildApiResponseBool(functionName, wp.ignore(getIntParam("line", -1)));
            } else if (functionName.equalsIgnoreCase("API_Forward")) {
                retval = buildApiResponseBool(functionName, wp.forward(getIntParam("line", -1), getParam("peer", "")));
            } else if (functionName.equalsIgnoreCase("API_TransferDialog")) {
                boolean ret=false;
                if (wp.stack!=null) wp.log(5,"EVENT,apicall API_TransferDialog");
                // Transfer runs only when the shared transferAllowed flag is positive.
                if (PhoneCore.transferAllowed<=0) {
                    wp.log(1,"EVENT,Transfer not allowed");
                    ret = false;
                } else {
                    ret = wp.transferCall();
                }
                retval = buildApiResponseBool(functionName, ret);
            } else if (functionName.equalsIgnoreCase("API_Transfer")) {
                retval = buildApiResponseBool(functionName, wp.transfer(getIntParam("line", -1), getParam("peer", "")));
            } else if (functionName.equalsIgnoreCase("API_ScreenShareAccept")) {
                boolean ret=false;
                String username = getParam("peer", "");
                // Accepting a share requires licenseLevel above 30 and screenShareAllowed. With no
                // peer given it uses the stored screenSharePeer, and it answers by sending a chat
                // message to that peer.
                if (wp.stack.licenseLevel<=30 || PhoneCore.screenShareAllowed<=0) {
                    wp.log(1,"ERROR,screensharing not available with this license");
                    ret = false;
                } else {
                    if (username.length()<=0) username = PhoneCore.screenSharePeer;
                    if (username.length()<=0) {
                        wp.log(1, "ERROR,no screensharing request pending");
                        ret = false;
                    } else {
                        ret = wp.sendChat(-1, username, "SCREEN SHARING ACCEPTED");
                    }
                }
                retval = buildApiResponseBool(functionName, ret);
            } else if (functionName.equalsIgnoreCase("API_ScreenShareReject")) {
                boolean ret=false;
                String username = getParam("peer", "");
                // Rejecting checks only the license level, not screenShareAllowed.
                if (wp.stack.licenseLevel<=30) {
                    wp.log(1,"ERROR,screensharing not available with this license");
                    ret = false;
                } else {
                    if (username.length()<=0) username = PhoneCore.screenSharePeer;
                    if (username.length()<=0) {
                        wp.log(1, "ERROR,no screensharing request pending");
                        ret = false;
                    } else {
                        ret = wp.sendChat(-1, username, "SCREEN SHARING REJETED");
                    }
                }
                retval = buildApiResponseBool(functionName, ret);
            } else if (functionName.equalsIgnoreCase("API_ScreenShare")) {
                boolean ret=false;
                String username = getParam("peer", "");
                if (wp.stack.licenseLevel<=30 || PhoneCore.screenShareAllowed<=0) {
                    wp.log(1,"ERROR,screensharing not available with this license");
                    ret = false;
                } else {
                    if (username.length()<=0) {
                        wp.log(1, "ERROR,no peer specified");
                        ret = false;
                    } else {
                        ret = wp.sendChat(-1, username, "SCREEN SHARING REQUEST");
                    }
                }
                retval = buildApiResponseBool(functionName, ret);
            } else if (functionName.equalsIgnoreCase("API_AddVideo")) {
                // Instead of calling a PhoneApi method, this sets the stack's video-request flags
                // directly. It needs a stack, licenseLevel 40 or more and videoEnabled. The
                // requested line is stored in lastRegisterStatus and calltype defaults to 1.
                boolean ret=false;
                int line = getIntParam("line", -1);
                int calltype = getIntParam("calltype", 1);
                if (wp.stack==null) {
                    ret = false;
                } else {
                    if (wp.stack!=null) wp.log(5,"EVENT,apicall API_Video "+ PhoneCore.toStr(line));
                    if (wp.stack.licenseLevel<40) {
                        wp.log(1,"ERROR,api not allowed");
                        ret = false;
                    } else {
                        boolean cansend = PhoneCore.videoEnabled;
                        if (!cansend) {
                            wp.log(1, "WARNING, video is not enabled1");
                            ret = false;
                        } else {
                            PhoneCore.videoRequested = true;
                            wp.stack.videoRejected = false;
                            wp.stack.videoRequestTime  = PhoneCore.now();
                            wp.stack.videoStartTime  = 0;
                            wp.stack.videoPending = true;
                            wp.stack.stateChanged = true;
                            wp.stack.lastChangeTime =  PhoneCore.now();
                            wp.callType = calltype;
                            wp.lastRegisterStatus = line;
                            ret = true;
                        }
                    }
                }
                retval = buildApiResponseBool(functionName,ret);
            } else if (functionName.equalsIgnoreCase("API_StopVideo")) {
                retval = buildApiResponseBool(functionName, wp.stopVideo(getIntParam("line", -1)));
            } else if (functionName.equalsIgnoreCase("API_Stop")) {
                retval = "";
                // On the listed service platforms Stop only unregisters; elsewhere apiStop is
                // called with the fast parameter.
                if (PhoneCore.platform.equals("macservice") || PhoneCore.platform.equals("linservice") || PhoneCore.platform.equals("linwinservice")) {
                    wp.unregister(0);
                } else {
                    wp.apiStop(getIntParam("fast", -1));
                }
            } else if (functionName.equalsIgnoreCase("API_MuteEx")) {
                retval = buildApiResponseBool(functionName, wp.setMuteEx(getIntParam("line", -1), getBoolParam("mute", true), getIntParam("direction", 4)));
            } else if (functionName.equalsIgnoreCase("API_Mute")) {
                retval = buildApiResponseBool(functionName, wp.setMute(getIntParam("line", -1), getBoolParam("mute", true)));
            } else if (functionName.equalsIgnoreCase("API_IsMuted")) {
                retval = buildApiResponseBool(functionName, wp.isMuted(getIntParam("line", -1), false));
            } else if (functionName.equalsIgnoreCase("API_IsOnHold")) {
                retval = buildApiResponseBool(functionName, wp.getOnHoldCount(getIntParam("line", -1), false));
            } else if (functionName.equalsIgnoreCase("API_HoldChange")) {
                retval = buildApiResponseBool(functionName, wp.toggleHold(getIntParam("line", -1)));
            } else if (functionName.equalsIgnoreCase("API_Hold")) {
                retval = buildApiResponseBool(functionName, wp.setHold(getIntParam("line", -1), getBoolParam("hold", true)));
            } else if (functionName.equalsIgnoreCase("API_ConfEx")) {
                retval = buildApiResponseBool(functionName, wp.conference(getIntParam("line", -1), getParam("peer", ""), getBoolParam("add", true)));
            } else if (functionName.equalsIgnoreCase("API_Conf")) {
                retval = buildApiResponseBool(functionName, wp.createConference(getParam("peer", "")));
            } else if (functionName.equalsIgnoreCase("API_Chat")) {
                retval = buildApiResponseBool(functionName, wp.chat(getParam("peer", "")));
            } else if (functionName.equalsIgnoreCase("API_Dtmf")) {
                retval = buildApiResponseBool(functionName, wp.sendDtmf(getIntParam("line", -1), getParam("dtmf", "")));
            } else if (functionName.equalsIgnoreCase("API_SendChat")) {
                retval = buildApiResponseBool(functionName, wp.sendChatMessage(getIntParam("line", -1), getParam("peer", ""), getParam("group", ""), getParam("message", "")));
            } else if (functionName.equalsIgnoreCase("API_SendChatIsComposing")) {
                retval = buildApiResponseBool(functionName, wp.sendChatComposing(getIntParam("line", -1), getParam("peer", "")));
            } else if (functionName.equalsIgnoreCase("API_VoiceRecord")) {
                retval = buildApiResponse(functionName, wp.voiceRecord(getIntParam("startstop", 3), getIntParam("now", 0), getParam("filename", "")));
            } else if (functionName.equalsIgnoreCase("API_AudioDevice")) {
                retval = buildApiResponse(functionName, wp.useAudioDevice());
            } else if (functionName.equalsIgnoreCase("API_GetAudioDeviceList")) {
                // The line argument is read only to advance paramCounter; the answer is always
                // PhoneApi.emptyValue().
                getIntParam("line", -1);
                retval = buildApiResponse(functionName, PhoneApi.emptyValue());
            } else if (functionName.equalsIgnoreCase("API_GetAudioDevice")) {
                retval = buildApiResponseInt(functionName, wp.getAudioDevice(getIntParam("line", -1)));
            } else if (functionName.equalsIgnoreCase("API_SetAudioDevice")) {
                retval = buildApiResponseBool(functionName, wp.setAudioDevice(getIntParam("dev", -1), getParam("devicename", ""), getIntParam("immediate", 0)));
            } else if (functionName.equalsIgnoreCase("API_SetVolume")) {
                retval = buildApiResponseBool(functionName, wp.setVolume(getIntParam("dev", 1), getIntParam("volume", 50)));
            } else if (functionName.equalsIgnoreCase("API_GetVolume")) {
                retval = buildApiResponseInt(functionName, wp.getVolume(getIntParam("dev", -1)));
            } else if (functionName.equalsIgnoreCase("API_GetVersion")) {
                retval = buildApiResponse(functionName, wp.getStatus());
            } else if (functionName.equalsIgnoreCase("API_GetExeVersion")) {
                retval = buildApiResponse(functionName, wp.getStatusCode());
            } else if (functionName.equalsIgnoreCase("API_TestService")) {
                retval = buildApiResponse(functionName, PhoneApi.testCommand());
            } else if (functionName.equalsIgnoreCase("API_GuiStarted")) {
                retval = buildApiResponse(functionName, PhoneApi.guiStarted());
            } else if (functionName.equalsIgnoreCase("API_NumExists")) {
                retval = buildApiResponseBool(functionName, wp.isInContactList());
            } else if (functionName.equalsIgnoreCase("API_SetSSID")) {
                retval = buildApiResponseBool(functionName, wp.setCustomValue(getParam("ssidval", "")));
            } else if (functionName.equalsIgnoreCase("API_SetPresenceStatus")) {
                retval = buildApiResponseBool(functionName, wp.setPresenceStatus(getParam("status", "")));
            } else if (functionName.equalsIgnoreCase("API_GetPresenceStatus")) {
                retval = buildApiResponse(functionName, wp.getPresenceStatus());
            } else if (functionName.equalsIgnoreCase("API_NewUser")) {
                retval = buildApiResponseBool(functionName, wp.newUser(getParam("user", "")));
            } else if (functionName.equalsIgnoreCase("API_CheckPresence")) {
                retval = buildApiResponse(functionName, wp.checkPresence(getParam("userlist", "")));
            } else if (functionName.equalsIgnoreCase("API_CheckBLF")) {
                retval = buildApiResponse(functionName, wp.checkBlf(getParam("userlist", "")));
            } else if (functionName.equalsIgnoreCase("API_Unsubscribe")) {
                retval = buildApiResponseBool(functionName, wp.unsubscribe());
            } else if (functionName.equalsIgnoreCase("API_SetContactName")) {
                retval = buildApiResponseBool(functionName, wp.setContactName(getParam("name", ""), getParam("param", "")));
            } else if (functionName.equalsIgnoreCase("API_SetContactSIP")) {
                retval = buildApiResponseBool(functionName, wp.setContactSip(getParam("name", ""), getParam("param", "")));
            } else if (functionName.equalsIgnoreCase("API_SetContactPhone")) {
                retval = buildApiResponseBool(functionName, wp.setContactPhone(getParam("name", ""), getParam("param", "")));
            } else if (functionName.equalsIgnoreCase("API_SetContactSpeedDial")) {
                retval = buildApiResponseBool(functionName, wp.setContactSpeedDial(getParam("name", ""), getParam("param", "")));
            } else if (functionName.equalsIgnoreCase("API_GetContactName")) {
                retval = buildApiResponse(functionName, wp.getContactName(getParam("name", "")));
            } else if (functionName.equalsIgnoreCase("API_GetContactSIP")) {
                retval = buildApiResponse(functionName, wp.getContactSip(getParam("name", "")));
            } else if (functionName.equalsIgnoreCase("API_GetContactPhone")) {
                retval = buildApiResponse(functionName, wp.getContactPhone(getParam("name", "")));
            } else if (functionName.equalsIgnoreCase("API_GetContactSpeedDial")) {
                retval = buildApiResponse(functionName, wp.getContactSpeedDial(getParam("name", "")));
            } else if (functionName.equalsIgnoreCase("API_GetContactPresenceStr")) {
                retval = buildApiResponse(functionName, wp.getContactPresenceStr(getParam("name", "")));
            } else if (functionName.equalsIgnoreCase("API_GetContactPresence")) {
                retval = buildApiResponse(functionName, wp.getContactPresence(getParam("name", "")));
            } else if (functionName.equalsIgnoreCase("API_SetContacts")) {
                retval = buildApiResponseBool(functionName, wp.saveContacts(getParam("contacts", "")));
            } else if (functionName.equalsIgnoreCase("API_GetContacts")) {
                retval = buildApiResponse(functionName, wp.getContacts());
            } else if (functionName.equalsIgnoreCase("API_DelContact")) {
                retval = buildApiResponseBool(functionName, wp.deleteContact(getParam("name", "")));
            } else if (functionName.equalsIgnoreCase("API_AddContact")) {
                retval = buildApiResponseBool(functionName, wp.addContact(getParam("params", "")));
            } else if (functionName.equalsIgnoreCase("API_SetContact")) {
                retval = buildApiResponseBool(functionName, wp.setContact(getParam("name", ""), getParam("params", "")));
            } else if (functionName.equalsIgnoreCase("API_GetContact")) {
                retval = buildApiResponse(functionName, wp.getContact(getParam("name", "")));
            } else if (functionName.equalsIgnoreCase("API_GetContact")) {
                retval = buildApiResponse(functionName, wp.getContact(getParam("name", "")));
            } else if (functionName.equalsIgnoreCase("API_ServerInit")) {
                // Stores the given address as pendingFrom and marks the stack changed; the answer
                // is always true.
                boolean ret = false;
                String address = getParam("address", "");
                if (wp.stack!=null) wp.log(5,"EVENT,apicall API_ServerInit "+address);
                wp.pendingFrom = address;
                if (wp.stack!=null) wp.stack.stateChanged = true;
                ret = true;
                retval = buildApiResponseBool(functionName, ret);
            } else if (functionName.equalsIgnoreCase("API_CapabilityRequest")) {
                retval = buildApiResponseBool(functionName, wp.requestCapabilities(getParam("server", ""), getParam("username", "")));
            } else if (functionName.equalsIgnoreCase("API_SetSIPHeader")) {
                retval = buildApiResponseBool(functionName, wp.setSipHeader(getIntParam("line", -1), getParam("hdr", "")));
            } else if (functionName.equalsIgnoreCase("API_GetSIPHeader")) {
                retval = buildApiResponse(functionName, wp.getSipHeader(getIntParam("line", -1), getParam("hdr", "")));
            } else if (functionName.equalsIgnoreCase("API_GetSIPMessage")) {
                retval = buildApiResponse(functionName, wp.getSipMessage(getIntParam("line", -1), getIntParam("dir", 0), getIntParam("type", 0)));
            } else if (functionName.equalsIgnoreCase("API_SendSIP")) {
                retval = buildApiResponseBool(functionName, wp.sendCustomSip(getParam("msg", "")));
            } else if (functionName.equalsIgnoreCase("API_GetRegFailReason")) {
                retval = buildApiResponse(functionName, wp.getStatusText(getBoolParam("extended", false)));
            } else if (functionName.equalsIgnoreCase("API_GetDiscReasonText")) {
                retval = buildApiResponse(functionName, wp.getDiscReasonText(getParam("line", "")));
            } else if (functionName.equalsIgnoreCase("API_HTTPGet")) {
                retval = buildApiResponse(functionName, wp.httpGet(getParam("url", "")));
            } else if (functionName.equalsIgnoreCase("API_HTTPPost")) {
                retval = buildApiResponse(functionName, wp.httpPost(getParam("url", ""), getParam("data", "")));
            } else if (functionName.equalsIgnoreCase("API_HTTPReqAsyncFavafone")) {
                retval = buildApiResponse(functionName, wp.httpRequestAsyncAlt(getParam("url", ""), getParam("data", "")));
            } else if (functionName.equalsIgnoreCase("API_HTTPReqAsync")) {
                retval = buildApiResponse(functionName, wp.httpRequestAsync(getParam("url", ""), getParam("data", "")));
            } else if (functionName.equalsIgnoreCase("API_HTTPReq")) {
                retval = buildApiResponse(functionName, wp.httpRequest(getParam("url", ""), getParam("data", "")));
            } else if (functionName.equalsIgnoreCase("API_GetLastRecSIPMessage")) {
                retval = buildApiResponse(functionName, wp.getLastRecSipMessage(getParam("line", "")));
            } else if (functionName.equalsIgnoreCase("API_GetCallerID")) {
                retval = buildApiResponse(functionName, wp.getCallerId(getIntParam("line", -1), 0));
            } else if (functionName.equalsIgnoreCase("API_GetIncomingDisplay")) {
                retval = buildApiResponse(functionName, wp.getIncomingDisplay(getIntParam("line", -1)));
            } else if (functionName.equalsIgnoreCase("API_ExitEx")) {
                retval = "";
                wp.exitEx();
            } else if (functionName.equalsIgnoreCase("API_Exit")) {
                retval = "";
                wp.exit();
            } else if (functionName.equalsIgnoreCase("API_CheckConnection")) {
                retval = "";
                wp.checkConnection();
            } else if (functionName.equalsIgnoreCase("API_GetConfigHash")) {
                retval = buildApiResponse(functionName, wp.getConfigHash());
            } else if (functionName.equalsIgnoreCase("API_DelSettings")) {
                retval = "";
                wp.setEnabled(getIntParam("level", -1));
            } else if (functionName.equalsIgnoreCase("API_ClearCredentials")) {
                retval = buildApiResponseBool(functionName, wp.refreshAgent());
            } else if (functionName.equalsIgnoreCase("API_IsOnline")) {
                retval = buildApiResponseBool(functionName, wp.isConnected());
            } else if (functionName.equalsIgnoreCase("API_IsEncrypted")) {
                retval = buildApiResponseInt(functionName, wp.getAudioMode());
            } else if (functionName.equalsIgnoreCase("API_IsRegisteredEx")) {
                retval = buildApiResponseInt(functionName, wp.getConnectionCount());
            } else if (functionName.equalsIgnoreCase("API_IsRegistered")) {
                retval = buildApiResponseBool(functionName, wp.isCallEstablished());
            } else if (functionName.equalsIgnoreCase("API_NeedRatingRequest")) {
                retval = buildApiResponseBool(functionName, wp.canSendRequests());
            } else if (functionName.equalsIgnoreCase("API_IsInCall")) {
                // Answers 2 for a connected call, 1 for any other call, and 0 when there is no
                // call or no stack.
                int incall = 0;
                if (wp.stack!=null) {
                    incall = wp.stack.hasConnectedCall() ? 2 : (wp.stack.hasCall ? 1 : 0);
                }
                retval = buildApiResponseInt(functionName, incall);
            } else if (functionName.equalsIgnoreCase("API_IsSpeaking")) {
                retval = buildApiResponseBool(functionName, wp.isSpeaking());
            } else if (functionName.equalsIgnoreCase("API_VAD")) {
                retval = buildApiResponse(functionName, wp.getVadStatus(true));
            } else if (functionName.equalsIgnoreCase("API_SetBChange")) {
                retval = "";
                wp.applyBChange();
            } else if (functionName.equalsIgnoreCase("API_SetAChange")) {
                retval = "";
                wp.applyAChange();
            } else if (functionName.equalsIgnoreCase("API_GetCurrentConnectedCallCount")) {
                retval = buildApiResponseInt(functionName, wp.getCurrentConnectedCallCount());
            } else if (functionName.equalsIgnoreCase("API_GetLastCallDetails")) {
                retval = buildApiResponse(functionName, wp.getCallStatus());
            } else if (functionName.equalsIgnoreCase("API_ShowLog")) {
                retval = buildApiResponse(functionName, wp.showLog());
            } else if (functionName.equalsIgnoreCase("API_SaveFileRemote")) {
                retval = buildApiResponseBool(functionName, wp.saveFileRemote(getParam("filename", ""), getParam("content", "")));
            } else if (functionName.equalsIgnoreCase("API_LoadFileRemote")) {
                retval = buildApiResponse(functionName, wp.loadFileRemote(getParam("filename", "")));
            } else if (functionName.equalsIgnoreCase("API_LoadFileRemoteSync")) {
                retval = buildApiResponse(functionName, wp.loadFileRemoteSync(getParam("filename", "")));
            } else if (functionName.equalsIgnoreCase("API_SaveFile")) {
                retval = buildApiResponseBool(functionName, wp.saveFile(getParam("filename", ""), getParam("content", "")));
            } else if (functionName.equalsIgnoreCase("API_LoadFile")) {
                retval = buildApiResponse(functionName, wp.loadFile(getParam("filename", "")));
            } else if (functionName.equalsIgnoreCase("API_PushContactlist")) {
                retval = buildApiResponseBool(functionName, wp.pushContactList(getParam("userlist", "")));
            } else if (functionName.equalsIgnoreCase("API_AddLog")) {
                retval = buildApiResponseBool(functionName, wp.showMessage(getIntParam("level", 1), getParam("text", "")));
            } else if (functionName.equalsIgnoreCase("API_GetBindir")) {
                retval = buildApiResponse(functionName, PhoneApi.getDefaultDir());
            } else if (functionName.equalsIgnoreCase("API_GetWorkdir")) {
                retval = buildApiResponse(functionName, wp.getLocalDir());
            } else if (functionName.equalsIgnoreCase("API_GetAltWorkdir")) {
                retval = buildApiResponse(functionName, wp.getTempDir());
            } else if (functionName.equalsIgnoreCase("API_GetLastRecInvite")) {
                retval = buildApiResponse(functionName, wp.stack.lastInvite);
            } else if (functionName.equalsIgnoreCase("API_IsIncomingVideo")) {
                retval = buildApiResponseBool(functionName, wp.isVideoOffered());
            } else if (functionName.equalsIgnoreCase("API_SetBlacklist")) {
                retval = buildApiResponseBool(functionName, wp.setBlacklist(getParam("str", "")));
            } else if (functionName.equalsIgnoreCase("API_GetBlacklist")) {
                retval = buildApiResponse(functionName, wp.getBlacklist());
            } else if (functionName.equalsIgnoreCase("API_AddToBlacklist")) {
                retval = buildApiResponseBool(functionName, wp.addToBlacklist(getParam("str", "")));
            } else if (functionName.equalsIgnoreCase("API_RecFiles_UploadEx")) {
                retval = buildApiResponseBool(functionName, wp.uploadFiles(getParam("filelist", ""), getParam("ftp", "")));
            } else if (functionName.equalsIgnoreCase("API_RecFiles_Upload")) {
                retval = buildApiResponseBool(functionName, wp.uploadRemaining());
            } else if (functionName.equalsIgnoreCase("API_RecFiles_Clear")) {
                retval = buildApiResponseBool(functionName, wp.clearRemaining());
            } else if (functionName.equalsIgnoreCase("API_RecFiles_Del")) {
                retval = buildApiResponseBool(functionName, wp.deleteRecFiles());
            } else if (functionName.equalsIgnoreCase("API_ShouldReset")) {
                retval = buildApiResponseInt(functionName, wp.getMaxHoldCalls());
            } else if (functionName.equalsIgnoreCase("API_JSSendTest")) {
                retval = buildApiResponseBool(functionName, wp.logEvents(getIntParam("count", 1000)));
            } else if (functionName.equalsIgnoreCase("API_ShouldResetBeforeCall")) {
                retval = buildApiResponseBool(functionName, wp.shouldResetBeforeCall());
            } else if (functionName.equalsIgnoreCase("API_NATKeepAlive")) {
                retval = buildApiResponse(functionName, wp.sendNatKeepAlive(getParam("server", "")));
            } else if (functionName.equalsIgnoreCase("API_Record")) {
                retval = buildApiResponse(functionName, wp.startRecord(getIntParam("record", 1)));
            } else if (functionName.equalsIgnoreCase("API_GetProfileStatusText")) {
                retval = buildApiResponse(functionName, wp.getPushText(getParam("username", "")));
            } else {
                // Unknown names set notFound, so HTTP clients receive 404.
                notFound = true;
                if (core.apiLogLevel>=5) logWpapi(5, "WARNING,wpapi invalid command "+functionName);
                retval = "ERROR: no such function "+functionName;
            }
        } catch (Throwable t) {
            notFound = true;
            retval = "ERROR: exception occured";
            core.log(4, "(wpapi) ProcessCommand (" + PhoneCore.toStr(stag) + ")", t);
        }
        return retval;
    }

    private String buildApiResponse(String functionName, String voice) {
        String s = firstParam;
        if (s.length()>100) s = firstParam.substring(0,100);
        if (s.indexOf(13)>=0) { s = s.substring(0,s.indexOf(13)); }
        String s2 = secondParam;
        if (s2.length()>100) s2 = secondParam.substring(0,100);
        if (s2.indexOf(13)>=0) { s2 = s2.substring(0,s2.indexOf(13)); }
        return "APIREQUEST:"+functionName+"RPARAM1:"+s+"RPARAM2:"+s2+"APIRESULT:"+voice;
    }

    /**
     * Same layout as buildApiResponse, with the boolean written as true or false.
     */
    private String buildApiResponseBool(String functionName, boolean voice) {
        String s = firstParam;
        if (s.length()>140) s = firstParam.substring(1,120);
        if (s.indexOf(13)>=0) { s = s.substring(0,s.indexOf(13)); }
        String s2 = secondParam;
        if (s2.length()>100) s2 = secondParam.substring(1,100);
        if (s2.indexOf(13)>=0) { s2 = s2.substring(0,s2.indexOf(13)); }
        return voice==false ? "APIREQUEST:"+functionName+"RPARAM1:"+s+"RPARAM2:"+s2+"APIRESULT:false" : "APIREQUEST:"+functionName+"RPARAM1:"+s+"RPARAM2:"+s2+"APIRESULT:true";
    }

    /**
     * Same layout again, with the integer formatted by PhoneCore.toStr.
     */
    private String buildApiResponseInt(String functionName, int voice) {
        String s = firstParam;
        if (s.length()>140) s = firstParam.substring(1,120);
        if (s.indexOf(13)>=0) { s = s.substring(0,s.indexOf(13)); }
        String s2 = secondParam;
        if (s2.length()>100) s2 = secondParam.substring(1,100);
        if (s2.indexOf(13)>=0) { s2 = s2.substring(0,s2.indexOf(13)); }
        return "APIREQUEST:"+functionName+"RPARAM1:"+s+"RPARAM2:"+s2+"APIRESULT:"+PhoneCore.toStr(voice);
    }


    /**
     * Returns ref when nothing is found. The lookup order is the exact key in params, then a
     * search of the raw request text, then the positional key "param"+N, then that key in the raw
     * text; without params only the text searches run. One pair of matching double or single
     * quotes is stripped, so ' "100" ' becomes 100, and a found value then passes through
     * core.decode with ref as its second argument.
     */
    private String getParam(String ename, String ref) {
        paramCounter++;
        String v = "";
        if (ename==null) ename = "";
        ename = ename.trim();
        if (params!=null && !params.isEmpty()) {
            if (ename.length()>0) {
                v = params.get(ename);
            }
            if  (v==null || v.length()<=0) {
                v = getParamByName(ename);
            }
            if  (v==null || v.length()<=0) {
                v = params.get("param"+PhoneCore.toStr(paramCounter));
            }
            if  (v==null || v.length()<=0) {
                v = getParamByName("param"+ PhoneCore.toStr(paramCounter));
            }
        } else {
            if (ename.length()>0) {
                v = getParamByName(ename);
            }
            if  (v==null || v.length()<=0) {
                v = getParamByName("param"+ PhoneCore.toStr(paramCounter));
            }
        }

        if  (v!=null && v.length()>0) {
            v = v.trim();

            if (v.length()>1 && v.charAt(0)=='\"' && v.charAt(v.length()-1)=='\"') {
                v = v.substring(1, v.length()-1);
                v = v.trim();
            }
            if (v.length()>1 && v.charAt(0)=='\'' && v.charAt(v.length()-1)=='\'') {
                v = v.substring(1, v.length()-1);
                v = v.trim();
            }


            if (v!=null && v.length()>0) {
                v = core.decode(v, ref);

                return v;
            }
        }

        return ref;
    }


    /**
     * Searches requestText for the lower-cased name in a fixed order of formats: XML elements,
     * JSON "name":"value" without spaces, query and form pairs ending at & or a space, HTML
     * name/value attributes, and name= or name: up to a CR or a space. The first non-empty match
     * wins. A JSON value written as "peer": "100", with a space, misses the JSON pattern. Any
     * exception is logged and leaves v as it was when the exception occurred.
     */
    private String getParamByName(String ename){
        String v = "";

        try {
            String elem = ename.trim();
            elem = elem.toLowerCase();

            if (elem.length() <= 0) return v;

            if (v.length() <= 0) {
                String p = "<" + elem + ">";
                String v2 = "</" + elem + ">";
                v = core.getBetween(requestText, p, v2, false);
            }

            if (v.length() <= 0) {
                String p = elem + ">";
                String v2 = "<";
                v = core.getBetween(requestText, p, v2, false);
            }
            if (v.length() <= 0) {
                String p = "\"" + elem + "\":\"";
                String v2 = "\"";
                v = core.getBetween(requestText, p, v2, false);
            }
            if (v.length() <= 0) {
                String p = "&" + elem + "=";
                String v2 = "&";
                v = core.getBetween(requestText, p, v2, false);
            }
            if (v.length() <= 0) {
                String p = "/" + elem + "=";
                String v2 = "&";
                v = core.getBetween(requestText, p, v2, false);
            }
            if (v.length() <= 0) {
                String p = "?" + elem + "=";
                String v2 = "&";
                v = core.getBetween(requestText, p, v2, false);
            }
            if (v.length() <= 0) {
                String p = "&" + elem + "=";
                String v2 = " ";
                v = core.getBetween(requestText, p, v2, false);
            }
            if (v.length() <= 0) {
                String p = "name=\"" + elem + "\" value=\"";
                String v2 = "\"";
                v = core.getBetween(requestText, p, v2, false);
            }
            if (v.length() <= 0) {
                String p = elem + "=";
                String v2 = "&";
                v = core.getBetween(requestText, p, v2, false);
            }
            if (v.length() <= 0) {
                String p = elem + "=";
                String v2 = "\r";
                v = core.getBetween(requestText, p, v2, false);
            }
            if (v.length() <= 0) {
                String p = elem + ":";
                String v2 = "\r";
                v = core.getBetween(requestText, p, v2, false);
            }
            if (v.length() <= 0) {
                String p = "?" + elem + "=";
                String v2 = " ";
                v = core.getBetween(requestText, p, v2, false);
            }
            if (v.length() <= 0) {
                String p = "/" + elem + "=";
                String v2 = " ";
                v = core.getBetween(requestText, p, v2, false);
            }
            if (v.length() <= 0) {
                String p = elem + "=";
                String v2 = " ";
                v = core.getBetween(requestText, p, v2, false);
            }
            if (v.length() <= 0) {
                String p = elem + ":";
                String v2 = " ";
                v = core.getBetween(requestText, p, v2, false);
            }
            // Cuts off an HTTP version tail when a query value ran up to the end of the request
            // line.
            if (v.indexOf(" HTTP/")>=0) {
                v = v.substring(0,v.indexOf(" HTTP/"));
            }
            if (v.indexOf("CRLF")>=0) {
                v = core.replaceText(v,"CRLF", "\r\n", true);
            }

            if (v != null && v.length() > 0) {
                v = v.trim();
                if (v.length() > 1 && v.charAt(0) == '\"' && v.charAt(v.length() - 1) == '\"') {
                    v = v.substring(1, v.length() - 1);
                    v = v.trim();
                }
                if (v.length() > 1 && v.charAt(0) == '\'' && v.charAt(v.length() - 1) == '\'') {
                    v = v.substring(1, v.length() - 1);
                    v = v.trim();
                }


                // A trailing semicolon is removed, so header-style values like "name: x;" yield x.
                if (v.length() > 0 && v.charAt(v.length() - 1) == ';') {
                    v = v.substring(0, v.length() - 1);
                    v = v.trim();
                }

                // URL decoding turns '+' into a space and %XX sequences into characters. A
                // malformed % sequence throws; the catch below then returns the value undecoded.
                v = URLDecoder.decode(v, "UTF-8");

                // Non-empty values other than "function" fill firstParam and secondParam in the
                // order they are found, but only while those are still empty.
                if (v.length() > 0 && !elem.equalsIgnoreCase("function")) {
                    paramCount++;
                    if (paramCount == 1 && firstParam.length() <= 0) {
                        firstParam = v;
                    }
                    if (paramCount == 2 && secondParam.length() <= 0) {
                        secondParam = v;
                    }
                }

            }

        } catch (Throwable t) {
            readPos = 0;
            core.log(4, "(wpapi) GetParamEx", t);
        }

        return v;
    }


    /**
     * A missing value reaches PhoneCore.parseInt as an empty string with top as its fallback
     * argument; each call also advances paramCounter through getParam().
     */
    private int getIntParam(String ename, int top) {
        String s = getParam(ename, "");
        int ret = PhoneCore.parseInt(s, top);
        return ret;
    }

    /**
     * Same as getIntParam but parsed by PhoneCore.parseBool, with top as its fallback argument.
     */
    private boolean getBoolParam(String ename, boolean top) {
        String s = getParam(ename, "");
        boolean ret = PhoneCore.parseBool(s, top);
        return ret;
    }



}
