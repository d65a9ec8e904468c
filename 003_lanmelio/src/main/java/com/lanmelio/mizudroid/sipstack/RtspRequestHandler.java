package com.lanmelio.mizudroid.sipstack;

/**
 * Minimal RTSP server side: parses incoming requests and answers them, serving the engine's SDP.
 */
public final class RtspRequestHandler {
	UdpSocketThread channel = null;
	Endpoint m_session = null;
	RtspTransport m_transport = null;
	SipEngine m_engine = null;
	int m_sequencer = 0;
	/**
	 * Method name detected in the last received message.
	 */
	String m_sMethod = "";
	/**
	 * CSeq line echoed back in responses.
	 */
	String m_sCSeq = "";
	int m_nRetries = 0;
	/**
	 * First client port parsed from the Transport header.
	 */
	int m_nClientPort = 0;
	/**
	 * Client port range text parsed from the Transport header.
	 */
	String m_sClientPort = "";
	/**
	 * RTSP session identifier returned to the client.
	 */
	String m_sSession = "";

	/**
	 * m_transport is not set here. Until it is, SendText catches the failure and returns false.
	 */
	public RtspRequestHandler(SipEngine engine, Endpoint endp) {
		m_engine = engine;
		m_session = endp;
	}

	/**
	 * Sends a text message over the RTSP transport.
	 *
	 * @param buff text to send.
	 * @return true when the send succeeds; false otherwise.
	 */
	private boolean SendText(String buff) {
		try {
			m_engine.log(5, "EVENT,rtsp send: " + buff, false);
			return m_transport.send(buff);
		} catch (Throwable e) {
			m_engine.logError(4, "(RTSPServer) send", e);
			return false;
		}
	}

	/**
	 * Handles data received on a channel as an RTSP request.
	 *
	 * @param cha channel the data arrived on.
	 * @param data received bytes.
	 * @param count number of valid bytes in data.
	 * @return true when the request was handled; false otherwise.
	 */
	final boolean receive(UdpSocketThread cha, byte[] data, int count) {
		// Rejects empty data or a null channel before any state changes.
		if (count <= 0) return false;
		channel = cha;
		if (channel == null) return false;
		// The channel's session, when present, replaces the endpoint given to the constructor.
		if (channel.session != null) m_session = channel.session;
		String msg = SipEngine.bytesToString(data, 0, count);
		return HandleRequest(msg);
	}

	/**
	 * Extracts the method, CSeq, session and client port from an RTSP message.
	 *
	 * @param sMessage received message.
	 * @return true when parsing succeeds; false otherwise.
	 */
	private boolean ParseParams(String sMessage) {
		try {
			// Reset on each call. A message that matches no method leaves it empty and gets the
			// generic 200 OK reply.
			m_sMethod = "";
			if (sMessage == null || sMessage.length() <= 0) return false;
			String sMessage_lc = sMessage.toLowerCase();
			if (sMessage_lc.indexOf("options ") == 0) m_sMethod = "options";
			else if (sMessage_lc.indexOf("describe ") == 0) m_sMethod = "describe";
			else if (sMessage_lc.indexOf("setup ") == 0) m_sMethod = "setup";
			else if (sMessage_lc.indexOf("play ") == 0) m_sMethod = "play";
			else if (sMessage_lc.indexOf("get_parameter ") == 0) m_sMethod = "get_parameter";
			else if (sMessage_lc.indexOf("set_parameter ") == 0) m_sMethod = "set_parameter";
			else if (sMessage_lc.indexOf("teardown ") == 0) m_sMethod = "teardown";
			else if (sMessage_lc.indexOf("redirect ") == 0) m_sMethod = "redirect";
			else if (sMessage_lc.indexOf("pause ") == 0) m_sMethod = "pause";
			else if (sMessage_lc.indexOf("record ") == 0) m_sMethod = "record";
			else if (sMessage_lc.indexOf("announce ") == 0) m_sMethod = "announce";
			else if (sMessage_lc.indexOf("rtsp") == 0) m_sMethod = "answer";

			if (sMessage_lc.indexOf("\ncseq:") > 0) {
				m_sCSeq = "CSeq: " + m_engine.ExtractBetween(sMessage, "\ncseq:", "\r", false).trim();
			}

			// Only the first Session header is kept. Later ones are ignored until SETUP issues a
			// new id.
			if (m_sSession.length() <= 0 && sMessage_lc.indexOf("\nsession:") > 0) {
				m_sSession = m_engine.ExtractBetween(sMessage, "\nsession:", "\r", false).trim();
			}

			if (sMessage_lc.indexOf("\ntransport:") > 0 && sMessage_lc.indexOf("client_port=") > 0) {
				m_sClientPort = m_engine.ExtractBetween(sMessage, "client_port=", "\r", false).trim();
				m_sClientPort = m_engine.cutAt(m_sClientPort, ";", true);
				// Example: "client_port=8000-8001;mode=play" gives "8000-8001" and 8000. If
				// parsing fails, the previous port is kept, and the engine is updated only with a
				// positive port.
				m_nClientPort = SipEngine.parseIntOr(m_engine.cutAt(m_sClientPort, "-", true), m_nClientPort);
				if (m_nClientPort > 0) m_engine.m_clientportnum = m_nClientPort;
				m_engine.log(5, "EVENT,clientportnum set to " + SipEngine.intToString(m_nClientPort), false);
			}

			return true;
		} catch (Throwable e) {
			m_engine.logError(4, "(RTSPServer) ParseParams", e);
			return false;
		}
	}

	/**
	 * Processes a received RTSP message and sends the matching response.
	 *
	 * @param msg received message.
	 * @return true when the response was sent or none was needed; false otherwise.
	 */
	final boolean HandleRequest(String msg) {
		try {
			if (msg == null || msg.length() <= 0) return false;
			m_engine.log(5, "EVENT,rtsp rec: " + msg, false);

			// The result is ignored, so a failed parse still replies using the state left from
			// earlier messages.
			ParseParams(msg);

			// CSeq is never cleared, so a message without one reuses the last value, or "10" if
			// none was ever seen.
			if (m_sCSeq.length() <= 0) m_sCSeq = "CSeq: 10";

			String r = "";
			if (m_sMethod.equals("options")) {
				r = r + "RTSP/1.0 200 OK\r\n";
				r = r + "Public: DESCRIBE, OPTIONS, SETUP, PLAY, TEARDOWN\r\n";
				r = r + m_sCSeq + "\r\n";
				r = r + "Server: Mizu RTSP 1.0\r\n";
			} else if (m_sMethod.equals("describe")) {
				// The SDP is built on the first DESCRIBE and reused afterwards.
				if (m_engine.m_sdpBody.length() <= 0) {
					m_engine.buildSdp(m_session, 2, "");
				}

				r = r + "RTSP/1.0 200 OK\r\n";
				r = r + "Content-Type: application/sdp\r\n";
				r = r + "Cache-Control: no-cache\r\n";
				r = r + "Content-Base: " + m_engine.m_rtspUrlBuilder.getBaseUrl() + "/\r\n";
				r = r + m_sCSeq + "\r\n";
				r = r + "Server: Mizu RTSP 1.0\r\n";
				// Counts characters, which equals bytes only while the SDP is single-byte text.
				r = r + "Content-Length: " + SipEngine.intToString(m_engine.m_sdpBody.length()) + "\r\n";
				r = r + "\r\n";
				r = r + m_engine.m_sdpBody;
			} else if (m_sMethod.equals("setup")) {
				int rseq = m_engine.nextSessionNumber();
				long t = SipEngine.nowMillis();
				// Every SETUP issues a new id of the form s<sequence>h<millis>.
				m_sSession = "s" + SipEngine.intToString(rseq) + "h" + SipEngine.intToString(t);

				// Rejects only TCP-only offers; an offer that also lists UDP is accepted.
				if (msg.indexOf("RTP/AVP/TCP") >= 0 && msg.indexOf("RTP/AVP/UDP") < 0) {
					r = r + "RTSP/1.0 461 Unsupported Transport\r\n";
					r = r + m_sCSeq + "\r\n";
					r = r + "Session: " + m_sSession + "\r\n";
					r = r + "Server: Mizu RTSP 1.0\r\n";
				} else {
					r = r + "RTSP/1.0 200 OK\r\n";
					// Advertises m_serverPort and the next port, for example 5000-5001.
					r = r + "Transport: RTP/AVP/UDP;unicast;mode=play;client_port=" + m_sClientPort + ";server_port="
					+ SipEngine.intToString(m_engine.m_serverPort) + "-" + SipEngine.intToString(m_engine.m_serverPort + 1)
					+ ";source=127.0.0.1\r\n";
					r = r + "Cache-Control: no-cache\r\n";
					r = r + m_sCSeq + "\r\n";
					r = r + "Session: " + m_sSession + "\r\n";
					r = r + "Server: Mizu RTSP 1.0\r\n";
				}
			} else if (m_sMethod.equals("play")) {
				// A PLAY with no earlier session gets an id prefixed with "f".
				if (m_sSession.length() <= 0) {
					int rseq = m_engine.nextSessionNumber();
					long t = SipEngine.nowMillis();
					m_sSession = "f" + SipEngine.intToString(rseq) + "h" + SipEngine.intToString(t);
				}

				r = r + "RTSP/1.0 200 OK\r\n";
				r = r + "RTP-Info: url=" + m_engine.m_rtspUrlBuilder.getBaseUrl() + "/streamid=0;seq=0\r\n";
				r = r + m_sCSeq + "\r\n";
				r = r + "Session: " + m_sSession + "\r\n";
				r = r + "Server: Mizu RTSP 1.0\r\n";
			} else if (m_sMethod.equals("answer")) {
				return true;
			} else {
				r = r + "RTSP/1.0 200 OK\r\n";
				r = r + m_sCSeq + "\r\n";
				if (m_sSession.length() > 0) {	r = r + "Session: " + m_sSession + "\r\n"; }
				r = r + "Server: Mizu RTSP 1.0\r\n";
			}
			r = r + "\r\n";

			return SendText(r);
		} catch (Throwable e) {
			m_engine.logError(4, "(RTSPServer) ProcessReceived", e);
			return false;
		}
	}
} // class RtspRequestHandler
