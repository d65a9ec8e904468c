/*
 * Builds and reads SIPREC recording metadata XML for one call endpoint. getXml fills in any empty
 * identity fields. For type 3 they come from the endpoint itself, otherwise from peerEndpoint. It
 * generates random ids and a GMT timestamp and substitutes everything into a fixed template with
 * two participants and two streams. parseXml pulls the same fields back out of received XML
 * through string searches in extractValue and returns a 13-field comma line. The fields persist on
 * the object, so a value set once is reused by later calls instead of being regenerated or
 * overwritten with nothing.
 */
package com.lanmelio.mizudroid.sipstack;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.UUID;

public final class SiprecSession {
	SipCore log = null;
	CallSession endpoint = null;
	int type = 0; 			// 0-NOT, 1-SRC, 2-SRS, 3-CS
	CallSession peerEndpoint = null; // used when type is not CS
	/**
	 * Reported only by describe, and only for types 1 and 2.
	 */
	int sentCount = 0, recvCount = 0;
	
	/**
	 * An empty string means "not yet known". getXml fills only empty fields, and parseXml replaces
	 * a field only when the XML yields a non-empty value, so these must start non-null.
	 */
	String sessionId = "";
	String sipSessionId = "";
	String remoteSipSessionId = "";
	String participantId = "";
	String remoteParticipantId = "";
	String aor = "";
	String remoteAor = "";
	String displayName = "";
	String remoteDisplayName = "";
	String streamId = "";
	String remoteStreamId = "";
	String associateTime = "";
	String callId = "";
	
	public SiprecSession(int t, CallSession ep) {
		try {
			type = t;
			endpoint = ep;
			log = endpoint.core;
		} catch (Throwable e) {
			log.logException(1, "siprec ctor", e);
		}
	}

	/**
	 * Values outside 0 to 3 give UNKNOWN, so describe still prints a label for an unexpected type.
	 */
	private String typeName() {
		switch (type) {
		case 0: return "NOT";
		case 1: return "SRC";
		case 2: return "SRS";
		case 3: return "CS";
		default: return "UNKNOWN";
		}
	}

	// GMT timestamp as yyyy-MM-ddTHHmmss
	private static String buildTimestamp() {
		try {
			// The Date is an instant whatever the calendar zone; the GMT output comes from
			// setTimeZone on each formatter. At 14:05:09 GMT the time part is "140509", joined to
			// the date with "T".
			java.util.Date now = Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTime();
			SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd");
			format1.setTimeZone(TimeZone.getTimeZone("GMT"));
			String formatted = format1.format(now);
			SimpleDateFormat format2 = new SimpleDateFormat("HHmmss");
			format2.setTimeZone(TimeZone.getTimeZone("GMT"));
			formatted += "T"+format2.format(now);
			return formatted;
		} catch (Throwable e) {
		}
		// Reached only if formatting threw; the fallback's format comes from SipCore.getTimestamp.
		return SipCore.getTimestamp();
	}

	private static String xmlEscape(String s) {
		// Null passes through unchanged rather than throwing.
		if (s == null) return s;
		// "&" is replaced first so the ampersands added by later entities are not escaped again,
		// e.g. "<" becomes "&lt;" and not "&amp;lt;".
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	private static String xmlUnescape(String s) {
		if (s == null) return s;
		// "&amp;" is undone last so "&amp;lt;" becomes the literal "&lt;" rather than "<".
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
	}
	
	/**
	 * Logs a warning for non-SRC types but still builds the document. Returns "" only if building
	 * or substitution throws.
	 */
	final String getXml() {
		try {
			if (type!=1) { // only for SRC
				log.log(3, "WARNING, siprec get xml not for SRC", false);
			}
			// rtpma records the last stage reached, so the logged exception shows where filling
			// failed; for example 4 means reading the remote SIP session id.
			int rtpma =0;
			try {
				rtpma = 1;
				if (endpoint == null) {
					log.log(3, "WARNING, siprec no ep at init", false);
				} else {
					rtpma = 2;
					if (sessionId.length() <= 0) {
						// Generated only on the first call and kept, so repeated calls describe
						// the same recording session.
						sessionId = IdEncoder.encode(UUID.randomUUID().toString());
					}
					rtpma = 3;
					if (sipSessionId.length() <= 0) {
						// Each field follows the same pattern: type 3 reads its own endpoint,
						// every other type reads peerEndpoint, and a missing peer leaves the field
						// empty.
						if (type == 3) {
							sipSessionId = endpoint.sipSessionId;
						}
					}
					if (sipSessionId.length() <= 0 && type != 3) {
						if (peerEndpoint != null) {
							sipSessionId = peerEndpoint.sipSessionId;
						}
					}
					// The last-resort SIP session id is a raw UUID, while the other generated ids
					// go through IdEncoder.
					if (sipSessionId.length() <= 0) {
						sipSessionId = UUID.randomUUID().toString();
					}
					rtpma = 4;
					if (remoteSipSessionId.length() <= 0) {
						if (type == 3) {
							remoteSipSessionId = endpoint.remoteInfo.sessionId;
						}
					}
					// Only type 1 takes the remote id from the peer. For type 2 it can stay empty,
					// producing ";remote=" with nothing after it.
					if (remoteSipSessionId.length() <= 0 && type == 1) {
						if (peerEndpoint != null) {
							remoteSipSessionId = peerEndpoint.remoteInfo.sessionId;
						}
					}
					rtpma = 5;
					if (aor.length() <= 0) {
						if (type == 3) {
							aor = endpoint.getLocalAor();
						}
					}
					if (aor.length() <= 0 && type != 3) {
						if (peerEndpoint != null) {
							aor = peerEndpoint.getLocalAor();
						}
					}
					rtpma = 6;
					if (remoteAor.length() <= 0) {
						if (type == 3) {
							remoteAor = endpoint.getRemoteAor();
						}
					}
					if (remoteAor.length() <= 0 && type != 3) {
						if (peerEndpoint != null) {
							remoteAor = peerEndpoint.getRemoteAor();
						}
					}
					rtpma = 7;
					if (displayName.length() <= 0) {
						if (type == 3) {
							displayName = endpoint.getLocalDisplayName();
						}
					}
					if (displayName.length() <= 0 && type != 3) {
						if (peerEndpoint != null) {
							displayName = peerEndpoint.getLocalDisplayName();
						}
					}
					rtpma = 8;
					if (remoteDisplayName.length() <= 0) {
						if (type == 3) {
							remoteDisplayName = endpoint.getRemoteDisplayName();
						}
					}
					if (remoteDisplayName.length() <= 0 && type != 3) {
						if (peerEndpoint != null) {
							remoteDisplayName = peerEndpoint.getRemoteDisplayName();
						}
					}
					rtpma = 9;
					if (participantId.length() <= 0) {
						participantId = IdEncoder.encode(UUID.randomUUID().toString());
					}
					if (remoteParticipantId.length() <= 0) {
						remoteParticipantId = IdEncoder.encode(UUID.randomUUID().toString());
					}
					rtpma = 10;
					if (streamId.length() <= 0) {
						streamId = IdEncoder.encode(UUID.randomUUID().toString());
					}
					if (remoteStreamId.length() <= 0) {
						remoteStreamId = IdEncoder.encode(UUID.randomUUID().toString());
					}
					rtpma = 11;
					// The association time is fixed on the first call, so all three associate-time
					// elements and later documents share it.
					if (associateTime.length() <= 0) {
						associateTime = buildTimestamp();
					}
					rtpma = 12;
					if (callId.length() <= 0) {
						if (type == 3) {
							callId = endpoint.callId;
						}
					}
					if (callId.length() <= 0 && type != 3) {
						if (peerEndpoint != null) {
							callId = peerEndpoint.callId;
						}
					}
				}
			} catch (Throwable f) {
				// A failure while filling is logged and the document is still built; any field
				// left empty becomes an empty value in the XML.
				log.logException(1, "siprec Init "+SipCore.intToString(rtpma), f);
			}
			// Placeholders tie the two participants to the two streams: the local participant
			// sends stream 1 and receives stream 2, and the remote one the reverse.
			String res = "";
			res += "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n";
			res += "<recording xmlns='urn:ietf:params:xml:ns:recording:1'>\r\n";
			res += "\t<datamode>complete</datamode>\r\n";
			res += "\t<session session_id=\"PARAM_SESSIONID\">\r\n";
			res += "\t\t<sipSessionID>PARAM_SIPSESSIONID;remote=PARAM_REMOTE_SIPSESSIONID</sipSessionID>\r\n";
			res += "\t\t<sipCallID>PARAM_CALLID</sipCallID>\r\n";
			res += "\t</session>\r\n";
			res += "\t<participant participant_id=\"PARAM_PARTICIPANTID\">\r\n";
			res += "\t\t<nameID aor=\"PARAM_AOR\">\r\n";
			res += "\t\t\t<name>PARAM_DISPLAYNAME</name>\r\n";
			res += "\t\t</nameID>\r\n";
			res += "\t</participant>\r\n";
			res += "\t<participant participant_id=\"PARAM_REMOTE_PARTICIPANTID\">\r\n";
			res += "\t\t<nameID aor=\"PARAM_REMOTE_AOR\">\r\n";
			res += "\t\t\t<name>PARAM_REMOTE_DISPLAYNAME</name>\r\n";
			res += "\t\t</nameID>\r\n";
			res += "\t</participant>\r\n";
			res += "\t<stream stream_id=\"PARAM_STREAMID\" session_id=\"PARAM_SESSIONID\">\r\n";
			res += "\t\t<label>1</label>\r\n";
			res += "\t</stream>\r\n";
			res += "\t<stream stream_id=\"PARAM_REMOTE_STREAMID\" session_id=\"PARAM_SESSIONID\">\r\n";
			res += "\t\t<label>2</label>\r\n";
			res += "\t</stream>\r\n";
			res += "\t<sessionrecordingassoc session_id=\"PARAM_SESSIONID\">\r\n";
			res += "\t\t<associate-time>PARAM_DATETIME</associate-time>\r\n";
			res += "\t</sessionrecordingassoc>\r\n";
			res += "\t<participantsessionassoc participant_id=\"PARAM_PARTICIPANTID\" session_id=\"PARAM_SESSIONID\">\r\n";
			res += "\t\t<associate-time>PARAM_DATETIME</associate-time>\r\n";
			res += "\t</participantsessionassoc>\r\n";
			res += "\t<participantsessionassoc participant_id=\"PARAM_REMOTE_PARTICIPANTID\" session_id=\"PARAM_SESSIONID\">\r\n";
			res += "\t\t<associate-time>PARAM_DATETIME</associate-time>\r\n";
			res += "\t</participantsessionassoc>\r\n";
			res += "\t<participantstreamassoc participant_id=\"PARAM_PARTICIPANTID\">\r\n";
			res += "\t\t<send>PARAM_STREAMID</send>\r\n";
			res += "\t\t<recv>PARAM_REMOTE_STREAMID</recv>\r\n";
			res += "\t</participantstreamassoc>\r\n";
			res += "\t<participantstreamassoc participant_id=\"PARAM_REMOTE_PARTICIPANTID\">\r\n";
			res += "\t\t<send>PARAM_REMOTE_STREAMID</send>\r\n";
			res += "\t\t<recv>PARAM_STREAMID</recv>\r\n";
			res += "\t</participantstreamassoc>\r\n";
			res += "</recording>\r\n";
			res = log.replace(res, "PARAM_DATETIME", associateTime, true);
			res = log.replace(res, "PARAM_REMOTE_STREAMID", remoteStreamId, true);
			res = log.replace(res, "PARAM_STREAMID", streamId, true);
			// Display names and AORs are XML-escaped because they go into element text or
			// double-quoted attributes; ids, call id and time are inserted as they are.
			res = log.replace(res, "PARAM_REMOTE_DISPLAYNAME", xmlEscape(remoteDisplayName), true);
			res = log.replace(res, "PARAM_DISPLAYNAME", xmlEscape(displayName), true);
			res = log.replace(res, "PARAM_REMOTE_PARTICIPANTID", remoteParticipantId, true);
			res = log.replace(res, "PARAM_PARTICIPANTID", participantId, true);
			res = log.replace(res, "PARAM_REMOTE_SIPSESSIONID", remoteSipSessionId, true);
			res = log.replace(res, "PARAM_SIPSESSIONID", sipSessionId, true);
			res = log.replace(res, "PARAM_SESSIONID", sessionId, true);
			res = log.replace(res, "PARAM_REMOTE_AOR", xmlEscape(remoteAor), true);
			res = log.replace(res, "PARAM_AOR", xmlEscape(aor), true);
			res = log.replace(res, "PARAM_CALLID", callId, true);
			return res;
		} catch (Throwable e) {
			log.logException(1, "siprec GetXML", e);
		}
		return "";
	}	

	// reads an attribute or element value after the given prefix, returns result if not found
	private String extractValue(String xml, String prefix, String name, String result) {
		// An empty document or a prefix that leaves no text returns the caller's default.
		if (xml.length() <= 0) return result;
		if (prefix.length() > 0) {
			xml = log.substringAfter(xml, prefix, false);
		}
		if (xml.length() <= 0) return result;
		String val = "";
		// Three forms are tried in turn: an attribute preceded by a space, element text up to the
		// next "</", and an attribute at the start of a line. The attribute forms take everything
		// up to ">", so ` session_id="abc">` yields `"abc"`, which the quote stripping below turns
		// into abc.
		val = log.substringBetween(xml, " " + name + "=", ">", false).trim();
		if (val.length() <= 0) {
			val = log.substringBetween(xml, "<" + name + ">", "</", false).trim();
		}
		if (val.length() <= 0) {
			val = log.substringBetween(xml, "\n" + name + "=", ">", false).trim();
		}
		if (val.length() <= 0) {
			return result;
		}
		// Removes at most one quote at each end, either kind, without checking that they match.
		if (val.length() > 0 && (val.charAt(0)=='\'' || val.charAt(0)=='\"')) val = val.substring(1);
		if (val.length() > 0 && (val.charAt(val.length()-1)=='\'' || val.charAt(val.length()-1)=='\"')) val = val.substring(0, val.length()-1);
		val = val.trim();
		// A value that was only quotes or spaces also falls back to the default.
		if (val.length() <= 0) {
			return result;
		}
		return val;
	}
	
	final String parseXml(String data) {
		try {
			if (type!=2) { // only for SRS
				log.log(3, "WARNING, siprec get notification not for SRS", false);
			}
			if (endpoint == null) {
				log.log(3, "WARNING, siprec no ep at init", false);
				return "";
			}
			try {
				String xml = data;
				// Type 1 is accepted here without a warning; only types other than 1 and 2 are
				// flagged.
				if ((type != 2) && (type != 1)) {
					log.log(3, "EVENT, (warn) siprec parse xml not for RS", false);
				}
				// Passing the current field as the default keeps its old value when the XML lacks
				// that item.
				sessionId = extractValue(xml, "<session", "session_id", sessionId);
				String sipsessionid = "";
				// The sipSessionID text has the "local;remote=other" shape written by getXml, so
				// it is split into both fields. Either half is applied only when non-empty.
				sipsessionid = extractValue(xml, "<session", "sipSessionID", sipSessionId);
				if (sipsessionid.contains(";remote=")) {
					String val1 = log.substringBefore(sipsessionid, ";remote=", false).trim();
					if (val1.length() > 0) {
						sipSessionId = val1;
					}
					val1 = log.substringAfter(sipsessionid, ";remote=", false).trim();
					if (val1.length() > 0) {
						remoteSipSessionId = val1;
					}
				} else {
					if (sipsessionid.length() > 0) {
						sipSessionId = sipsessionid;
					}
				}
				String tmp = xml;
				// Limits the search to the first participant block. The leading space lets a
				// participant_id attribute at the very start match the " name=" pattern.
				tmp = log.substringBetween(tmp, "<participant", "</participant>", false);
				tmp = " " + tmp;
				participantId = extractValue(tmp, "", "participant_id", participantId);
				// The default is escaped before it goes in and the result is unescaped, so an
				// unchanged default comes back as its original text.
				aor = xmlUnescape(extractValue(tmp, "<nameID", "aor", xmlEscape(aor)));
				displayName = xmlUnescape(extractValue(tmp, "<nameID", "name", xmlEscape(displayName)));
				// The second participant is searched for only after the first closing tag, so its
				// fields cannot be read from the first block.
				tmp = log.substringAfter(xml, "</participant>", false);
				tmp = log.substringBetween(tmp, "<participant", "</participant>", false);
				tmp = " " + tmp;
				remoteParticipantId = extractValue(tmp, "", "participant_id", remoteParticipantId);
				remoteAor = xmlUnescape(extractValue(tmp, "<nameID", "aor", xmlEscape(remoteAor)));
				remoteDisplayName = xmlUnescape(extractValue(tmp, "<nameID", "name", xmlEscape(remoteDisplayName)));
				String sipcallid = "";
				sipcallid = extractValue(xml, "", "sipCallID", callId);
				// Only the part of the call id before any ";remote=" is kept; the remote part is
				// discarded.
				if (sipcallid.contains(";remote=")) {
					String val1 = log.substringBefore(sipcallid, ";remote=", false).trim();
					if (val1.length() > 0) {
						callId = val1;
					}
				} else {
					if (sipcallid.length() > 0) {
						callId = sipcallid;
					}
				}
				// Takes the first associate-time in the document, which in getXml's layout belongs
				// to the session association.
				associateTime = extractValue(xml, "", "associate-time", associateTime);
			} catch (Throwable e) {
				log.logException(1, "siprec ParseXML", e);
			}
			// Fixed 13-field comma line: SRS, line, session id, call id, SIP session id,
			// participant id, aor, name, then the remote SIP session id, remote participant id,
			// remote aor, remote name, and finally the status text. Each value goes
			// through normalizeValue.
			String res = "";
			res += "SRS,";
			res += SipCore.intToString(endpoint.line);
			res += "," + log.normalizeValue(sessionId);
			res += "," + log.normalizeValue(callId);
			res += "," + log.normalizeValue(sipSessionId);
			res += "," + log.normalizeValue(participantId);
			res += "," + log.normalizeValue(aor);
			res += "," + log.normalizeValue(displayName);
			res += "," + log.normalizeValue(remoteSipSessionId);
			res += "," + log.normalizeValue(remoteParticipantId);
			res += "," + log.normalizeValue(remoteAor);
			res += "," + log.normalizeValue(remoteDisplayName);
			// The status text comes from the endpoint's live state, not from the parsed XML.
			res += "," + log.normalizeValue(endpoint.getStatusText(true));
			return res;
		} catch (Throwable e) {
			log.logException(1, "siprec ParseXML", e);
		}
		return "";
	}

	final String describe() {
		// Only types 1 and 2 append the sent and received counts; the other types get just the
		// label.
		if ((type != 2) && (type != 1)) {
			return "SIPREC: " + typeName();
		} else {
			String res = "SIPREC: " + typeName() + "";
			res += ",sent: " + SipCore.intToString(sentCount);
			res += ",recv: " + SipCore.intToString(recvCount);
			return res;
		}
	}
}
