/*
 * Answers RTSP requests that arrive as UDP packets and sends the replies over the SimpleTcpServer
 * held in connection. receivePacket records the sending endpoint and decodes the bytes.
 * processRequest calls parseParams, which sets method, cseqHeader, sessionId and the client ports;
 * it then builds the reply for that method and writes it through send. cseqHeader and sessionId
 * stay in the fields between requests, so later replies reuse them when a request lacks the
 * header. Port numbers and SDP come from shared SipEngine state.
 */
package com.lanmelio.mizudroid.sipstack;

import android.os.SystemClock;

import java.io.PrintWriter;

public final class RtspServer {

    /**
     * peer must be non-null before any packet is processed. It keeps the last endpoint that sent
     * data.
     */
    public UdpEndpoint peer = null;
    public SipEndpoint handler;
    public SimpleTcpServer connection = null;
    public SipEngine engine;

    public String method = "";
    public String cseqHeader = "";
    public int clientPort = 0;
    public String clientPorts = "";
    public String sessionId = "";

    public RtspServer(SipEngine engine, SipEndpoint handler) {
        this.engine = engine;
        this.handler = handler;
    }

    /**
     * The reply is written only when connection has a port of 1 or more and a writer. The method
     * returns true only in that case; a null connection is caught and gives false.
     */
    public final boolean send(String data) {
        boolean rc = false;
        try {
            engine.log(5, "EVENT,rtsp send: " + data, false);
            SimpleTcpServer tcp = connection;
            try {
                if (tcp.port >= 1) {
                    PrintWriter pw = tcp.writer;
                    if (pw != null) {
                        pw.write(data);
                        rc = true;
                    }
                }
            } catch (Throwable e) {
                tcp.engine.logException(4, "(SimpleTCP) send", e);
            }
        } catch (Throwable e) {
            engine.logException(4, "(RTSPServer) send", e);
        }
        return rc;
    }

    /**
     * An endpoint that has an owner also replaces handler, so a later DESCRIBE starts playback for
     * that owner.
     */
    public final boolean receivePacket(UdpEndpoint endpoint, byte[] data, int len) {
        if (len < 1) return false;

        if (endpoint!=null) {
            peer = endpoint;
            SipEndpoint owner;
            if ((owner = endpoint.owner) != null) {
                handler = owner;
            }
        }

        if (peer == null) return false;

        return processRequest(SipEngine.decodeBytes(data, 0, len));
    }

    /**
     * method is chosen by the case-insensitive prefix of the first line. Text starting with "rtsp"
     * is a status reply from the other side ("answer"), and an unknown prefix leaves method empty.
     */
    public final boolean parseParams(String rcved) {
        try {
            method = "";
            if (rcved.length()<1) return false;

            String rcvedl = rcved.toLowerCase(SipEngine.localeRoot);

            if (rcvedl.indexOf("options ")==0) method = "options";
            else if (rcvedl.indexOf("describe ")==0) method = "describe";
            else if (rcvedl.indexOf("setup ")==0) method = "setup";
            else if (rcvedl.indexOf("play ")==0) method = "play";
            else if (rcvedl.indexOf("get_parameter ")==0) method = "get_parameter";
            else if (rcvedl.indexOf("set_parameter ")==0) method = "set_parameter";
            else if (rcvedl.indexOf("teardown ")==0) method = "teardown";
            else if (rcvedl.indexOf("redirect ")==0) method = "redirect";
            else if (rcvedl.indexOf("pause ")==0) method = "pause";
            else if (rcvedl.indexOf("record ")==0) method = "record";
            else if (rcvedl.indexOf("announce ")==0) method = "announce";
            else if (rcvedl.indexOf("rtsp")==0) method = "answer";

            // indexOf > 0 means the header must follow a newline. The value runs up to the next
            // carriage return.
            if (rcvedl.indexOf("\ncseq:")>0) {
                cseqHeader = "CSeq: "+engine.extract(rcved, "\ncseq:", "\r", false).trim();
            }

            // A session id is taken from the request only while none is stored, so a stored id is
            // never overwritten here.
            if (sessionId.length()<1 && rcvedl.indexOf("\nsession:")>0) {
                sessionId = engine.extract(rcved, "\nsession:", "\r", false).trim();
            }

            // "client_port=5000-5001;mode=play" gives clientPorts "5000-5001" and clientPort 5000.
            // If parsing fails, parsePort receives the previous clientPort as its fallback.
            if (rcvedl.indexOf("\ntransport:")>0 && rcvedl.indexOf("client_port=")>0) {
                clientPorts = engine.extract(rcved, "client_port=", "\r", false).trim();
                clientPorts = engine.truncateAt(clientPorts, ";", true, -1);
                clientPort = SipEngine.parsePort(engine.truncateAt(clientPorts, "-", true, -1), clientPort);
                if (clientPort>0) engine.lastClientPort = clientPort;
                engine.log(5, "EVENT,clientportnum set to "+Integer.toString(clientPort), false);
            }
            return true;
        }
        catch (Throwable e) {
            engine.logException(4, "(RTSPServer) ParseParams", e);
        }
        return false; //hiba
    }

    public final boolean processRequest(String rcved) {
        try {
            if (rcved.length()<1) return false;
            String response = "";
            engine.log(5, "EVENT,rtsp rec: " + rcved, false);

            // A serverPort below 6 counts as unset. The engine default is tried first, and a
            // random port is drawn only if that is also below 6.
            if (engine.serverPort<6) engine.serverPort = engine.defaultServerPort;
            if (engine.serverPort<6) { //nincs portbeallitva -> random port
                engine.serverPort = engine.randomPort(15000+20, 16000);   //az utana kovetkezo +1 portra is szükség van
                // An odd port is raised by one, so the RTP port is even, for example 15021 becomes
                // 15022.
                if (engine.serverPort % 2 != 0) engine.serverPort++;
            }

            parseParams(rcved);
            // A default of CSeq 10 is used only if no CSeq header has ever been parsed. Otherwise
            // the last one seen is repeated.
            if (cseqHeader.length()<1) cseqHeader = "CSeq: 10";

            if (method.equals("options")) {
                response += "RTSP/1.0 200 OK\r\n";
                response += "Public: DESCRIBE, OPTIONS, SETUP, PLAY, TEARDOWN\r\n";
                response += cseqHeader + "\r\n";
                response += "Server: Example RTSP 1.0\r\n";

            } else if (method.equals("describe")) {
                // With no SDP yet, playback is started first so that engine.sdp has content.
                // Content-Length counts String characters.
                if (engine.sdp.length()<1) engine.startRtspPlay(handler, "play_rtsp");
                response += "RTSP/1.0 200 OK\r\n";
                response += "Content-Type: application/sdp\r\n";
                response += "Cache-Control: no-cache\r\n";
                response += "Content-Base: "+engine.contactAddress.getAddress()+"/\r\n";
                response += cseqHeader + "\r\n";
                response += "Server: Example RTSP 1.0\r\n";
                response += "Content-Length: "+Integer.toString(engine.sdp.length())+"\r\n";
                response += "\r\n";
                response += engine.sdp;

            } else if (method.equals("setup")) {
                // Each SETUP creates a new id, "s", the engine's next session number, "h" and the
                // uptime in milliseconds, which replaces any earlier one.
                sessionId = "s" + Long.toString(engine.nextSessionId()) + "h" + Long.toString(SystemClock.elapsedRealtime());
                // A request that offers only TCP transport is refused with 461. Offering UDP,
                // alone or alongside TCP, gets 200.
                if (rcved.indexOf("RTP/AVP/TCP")>=0 && rcved.indexOf("RTP/AVP/UDP")<0) {
                    response += "RTSP/1.0 461 Unsupported Transport\r\n";
                    response += cseqHeader + "\r\n";
                    response += "Session: " + sessionId + "\r\n";
                    response += "Server: Example RTSP 1.0\r\n";
                }
                else {
                    response += "RTSP/1.0 200 OK\r\n";
                    response += "Transport: RTP/AVP/UDP;unicast;mode=play;client_port=" + clientPorts + ";server_port=" + Integer.toString(engine.serverPort) + "-" + Integer.toString(engine.serverPort + 1) + ";source=" + engine.getSourceName() + "\r\n";
                    response += "Cache-Control: no-cache\r\n";
                    response += cseqHeader + "\r\n";
                    response += "Session: " + sessionId + "\r\n";
                    response += "Server: Example RTSP 1.0\r\n";
                }
            } else if (method.equals("play")) {
                // PLAY without an earlier SETUP still gets a session id, with an "f" prefix.
                if (sessionId.length()<1) sessionId = "f" + Long.toString(engine.nextSessionId()) + "h" + Long.toString(SystemClock.elapsedRealtime());
                response += "RTSP/1.0 200 OK\r\n";
                response += "RTP-Info: url="+engine.contactAddress.getAddress()+"/streamid=0;seq=0"+"\r\n";
                response += cseqHeader + "\r\n";
                response += "Session: " + sessionId + "\r\n";
                response += "Server: Example RTSP 1.0\r\n";

            } else if (method.equals("answer")) {
//ignore
                return true;
            }
            else { //TEARDOWN etc
                response += "RTSP/1.0 200 OK\r\n";
                response += cseqHeader + "\r\n";
                if (sessionId.length()>0) response += "Session: " + sessionId + "\r\n";
                response += "Server: Example RTSP 1.0\r\n";
            }

            // The blank line ends the headers. For DESCRIBE the SDP body has already been appended
            // before it.
            response += "\r\n";
            return send(response);

        }
        catch (Throwable e) {
            engine.logException(4, "(RTSPServer) ProcessReceived", e);
        }
        return false;
    }

}
