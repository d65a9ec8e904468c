/*
 * Holds the identifiers of a recorded SIP session and turns them into, or reads them back from, a
 * SIPREC recording metadata XML document. initSession fills each empty field from the own endpoint
 * when recordingType is 3, from peerEndpoint otherwise, or from a fresh random UUID, and it never
 * replaces a value already set. buildXml runs initSession and substitutes the XML-escaped fields
 * into a fixed template of placeholders. parseXml works the other way and pulls values out of a
 * received document with plain substring searches. getNotification parses such a document and
 * reports the fields as one comma-separated line.
 */
package com.lanmelio.mizudroid.sipstack;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.UUID;

/*****************************************************************************
 * JitterBuffer - SIPREC (session recording) metadata handling
 ****************************************************************************/
public final class JitterBuffer
{
    /**
     * Taken from the endpoint's call in the constructor; all logging and the string helpers
     * (getBetween, getAfter, getBefore, replaceString, encodeString) go through it.
     */
    public AudioEngine logger = null;
    /**
     * The metadata source when recordingType is 3, and the source of the call index and payload in
     * getNotification.
     */
    public PeerInfo endpoint;
    public int recordingType; //0-no recording, 1-src, 2-srs, 3-cs
    /**
     * When recordingType is not 3 this supplies the ids, addresses and names; while it is null
     * those stay empty, except sipSessionId, which falls back to a random UUID.
     */
    public PeerInfo peerEndpoint = null;

    public int bytesSent = 0;
    public int bytesReceived = 0;

    /**
     * An empty string means unset: initSession fills only empty fields, so values set by the
     * caller or by parseXml take precedence.
     */
    public String sessionId = "";
    public String sipSessionId = "";
    public String remoteSipSessionId = "";
    public String participantId = "";
    public String remoteParticipantId = "";
    public String aor = "";
    public String remoteAor = "";
    public String displayName = "";
    public String remoteDisplayName = "";
    public String streamId = "";
    public String remoteStreamId = "";
    public String associateTime = "";
    public String callId = "";

    public JitterBuffer(int recordingType0, PeerInfo endpoint0)
    {
        try
        {
            recordingType = recordingType0;
            endpoint = endpoint0;
            logger = endpoint.call;
        }
        catch (Throwable t)
        {
            logger.logError("siprec ctor", t);
        }
    }

    /**
     * Joins the GMT date (yyyy-MM-dd), a literal T and the GMT time (HHmmss, no colons); both
     * formatters read the same Date, so both halves describe one instant.
     */
    public static String utcTimestamp() {
        try {
            java.util.Date now = Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTime();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmss");
            timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            String isoDate = dateFormat.format(now);
            String isoTime = timeFormat.format(now);
            return isoDate + "T" + isoTime;
        } catch (Throwable t) {
            return AudioEngine.currentTimestamp();
        }
    }

    public final String describeType() {
        switch (recordingType) {
        case 0:
            return "NOT";
        case 1:
            return "SRC";
        case 2:
            return "SRS";
        case 3:
            return "CS";
        default:
            return "UNKNOWN";
        }
    }

    public final void initSession()
    {
        // step records the stage reached, so the exception log shows where filling stopped, for
        // example "siprec Init 4".
        int step = 0;
        try
        {
            step = 1;
            if (endpoint==null)
            {
                logger.log(3, "WARNING, siprec no ep at init", false);
                return;
            }
            step = 2;
            // Generated ids are Base64Codec encodings of a new random UUID string.
            if (sessionId.length()<1)
                sessionId = Base64Codec.encode(UUID.randomUUID().toString());
            step = 3;
            // sipSessionId comes from the own endpoint's callId2 for type 3, otherwise from
            // peerEndpoint's callId2, otherwise from a random UUID, so it is non-empty after this
            // step.
            if (sipSessionId.length()<1 && recordingType==3)
                sipSessionId = endpoint.callId2; //my sip sessionid
            if (sipSessionId.length()<1 && recordingType!=3 && peerEndpoint!=null)
                sipSessionId = peerEndpoint.callId2;
            if (sipSessionId.length()<1)
                sipSessionId = UUID.randomUUID().toString();
            step = 4;
            // The remote SIP session id comes from a dialog's remoteSessionId only for types 3 and
            // 1; other types keep whatever value it already had.
            if (remoteSipSessionId.length()<1 && recordingType==3)
                remoteSipSessionId = endpoint.dialog.remoteSessionId;
            if (remoteSipSessionId.length()<1 && recordingType==1 && peerEndpoint!=null)
                remoteSipSessionId = peerEndpoint.dialog.remoteSessionId;
            step = 5;
            // The local AOR gets the SIP URI prefix added, while the remote AOR below takes the
            // identity header unchanged.
            if (aor.length()<1 && recordingType==3)
                aor = AudioEngine.sipUriPrefix + endpoint.getUserAtHost();
            if (aor.length()<1 && recordingType!=3 && peerEndpoint!=null)
                aor = AudioEngine.sipUriPrefix + peerEndpoint.getUserAtHost();
            step = 6;
            if (remoteAor.length()<1 && recordingType==3)
                remoteAor = endpoint.getIdentityHeader();
            if (remoteAor.length()<1 && recordingType!=3 && peerEndpoint!=null)
                remoteAor = peerEndpoint.getIdentityHeader();
            step = 7;
            if (displayName.length()<1 && recordingType==3)
                displayName = endpoint.getLocalPartyDisplay();
            if (displayName.length()<1 && recordingType!=3 && peerEndpoint!=null)
                displayName = peerEndpoint.getLocalPartyDisplay();
            step = 8;
            if (remoteDisplayName.length()<1 && recordingType==3)
                remoteDisplayName = endpoint.getOtherPartyFullName();
            if (remoteDisplayName.length()<1 && recordingType!=3 && peerEndpoint!=null)
                remoteDisplayName = peerEndpoint.getOtherPartyFullName();
            step = 9;
            // Participant and stream ids do not depend on the recording type or an endpoint.
            if (participantId.length()<1)
                participantId = Base64Codec.encode(UUID.randomUUID().toString());
            if (remoteParticipantId.length()<1)
                remoteParticipantId = Base64Codec.encode(UUID.randomUUID().toString());
            step = 10;
            if (streamId.length()<1)
                streamId = Base64Codec.encode(UUID.randomUUID().toString());
            if (remoteStreamId.length()<1)
                remoteStreamId = Base64Codec.encode(UUID.randomUUID().toString());
            step = 11;
            // One associate time is fixed on first fill and written into every associate-time
            // element.
            if (associateTime.length()<1)
                associateTime = utcTimestamp();
            step = 12;
            if (callId.length()<1 && recordingType==3)
                callId = endpoint.callId8;
            if (callId.length()<1 && recordingType!=3 && peerEndpoint!=null)
                callId = peerEndpoint.callId8;
        }
        catch (Throwable t)
        {
            // A failure stops filling at the logged step; fields filled before it keep their
            // values.
            logger.logException(1, "siprec Init " + step, t);
        }
    }

    public final String buildXml()
    {
        String str = "";
        try
        {
            // Non-SRC types only log a warning; the document is still built.
            if (recordingType!=1)
            {
                logger.log(3, "WARNING, siprec get xml not for SRC", false);
            }
            // Fields that initSession cannot derive are substituted as empty text.
            initSession();

            str += "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n";
            str += "<recording xmlns='urn:ietf:params:xml:ns:recording:1'>\r\n";
            str += "\t<datamode>complete</datamode>\r\n";
            // PARAM_SESSIONID also appears in both streams and every association element, tying
            // them all to this one session.
            str += "\t<session session_id=\"PARAM_SESSIONID\">\r\n";
            // Local and remote SIP session ids share one element, joined by ";remote=", which
            // parseXml splits again.
            str += "\t\t<sipSessionID>PARAM_SIPSESSIONID;remote=PARAM_REMOTE_SIPSESSIONID</sipSessionID>\r\n";
            str += "\t\t<sipCallID>PARAM_CALLID</sipCallID>\r\n";
            str += "\t</session>\r\n";
            str += "\t<participant participant_id=\"PARAM_PARTICIPANTID\">\r\n";
            str += "\t\t<nameID aor=\"PARAM_AOR\">\r\n";
            str += "\t\t\t<name>PARAM_DISPLAYNAME</name>\r\n";
            str += "\t\t</nameID>\r\n";
            str += "\t</participant>\r\n";
            str += "\t<participant participant_id=\"PARAM_REMOTE_PARTICIPANTID\">\r\n";
            str += "\t\t<nameID aor=\"PARAM_REMOTE_AOR\">\r\n";
            str += "\t\t\t<name>PARAM_REMOTE_DISPLAYNAME</name>\r\n";
            str += "\t\t</nameID>\r\n";
            str += "\t</participant>\r\n";
            // Label 1 is the local stream and label 2 the remote one; the participantstreamassoc
            // blocks below let each participant send its own stream and receive the other's.
            str += "\t<stream stream_id=\"PARAM_STREAMID\" session_id=\"PARAM_SESSIONID\">\r\n";
            str += "\t\t<label>1</label>\r\n";
            str += "\t</stream>\r\n";
            str += "\t<stream stream_id=\"PARAM_REMOTE_STREAMID\" session_id=\"PARAM_SESSIONID\">\r\n";
            str += "\t\t<label>2</label>\r\n";
            str += "\t</stream>\r\n";
            str += "\t<sessionrecordingassoc session_id=\"PARAM_SESSIONID\">\r\n";
            str += "\t\t<associate-time>PARAM_DATETIME</associate-time>\r\n";
            str += "\t</sessionrecordingassoc>\r\n";
            str += "\t<participantsessionassoc participant_id=\"PARAM_PARTICIPANTID\" session_id=\"PARAM_SESSIONID\">\r\n";
            str += "\t\t<associate-time>PARAM_DATETIME</associate-time>\r\n";
            str += "\t</participantsessionassoc>\r\n";
            str += "\t<participantsessionassoc participant_id=\"PARAM_REMOTE_PARTICIPANTID\" session_id=\"PARAM_SESSIONID\">\r\n";
            str += "\t\t<associate-time>PARAM_DATETIME</associate-time>\r\n";
            str += "\t</participantsessionassoc>\r\n";
            str += "\t<participantstreamassoc participant_id=\"PARAM_PARTICIPANTID\">\r\n";
            str += "\t\t<send>PARAM_STREAMID</send>\r\n";
            str += "\t\t<recv>PARAM_REMOTE_STREAMID</recv>\r\n";
            str += "\t</participantstreamassoc>\r\n";
            str += "\t<participantstreamassoc participant_id=\"PARAM_REMOTE_PARTICIPANTID\">\r\n";
            str += "\t\t<send>PARAM_REMOTE_STREAMID</send>\r\n";
            str += "\t\t<recv>PARAM_STREAMID</recv>\r\n";
            str += "\t</participantstreamassoc>\r\n";
            str += "</recording>\r\n";

            // Each value is XML-escaped before substitution, so characters such as & or < in a
            // display name stay text.
            str = logger.replaceString(str, "PARAM_DATETIME", escapeXml(associateTime), true);
            str = logger.replaceString(str, "PARAM_REMOTE_STREAMID", escapeXml(remoteStreamId), true);
            str = logger.replaceString(str, "PARAM_STREAMID", escapeXml(streamId), true);
            str = logger.replaceString(str, "PARAM_REMOTE_DISPLAYNAME", escapeXml(remoteDisplayName), true);
            str = logger.replaceString(str, "PARAM_DISPLAYNAME", escapeXml(displayName), true);
            str = logger.replaceString(str, "PARAM_REMOTE_PARTICIPANTID", escapeXml(remoteParticipantId), true);
            str = logger.replaceString(str, "PARAM_PARTICIPANTID", escapeXml(participantId), true);
            str = logger.replaceString(str, "PARAM_REMOTE_SIPSESSIONID", escapeXml(remoteSipSessionId), true);
            str = logger.replaceString(str, "PARAM_SIPSESSIONID", escapeXml(sipSessionId), true);
            str = logger.replaceString(str, "PARAM_SESSIONID", escapeXml(sessionId), true);
            str = logger.replaceString(str, "PARAM_REMOTE_AOR", escapeXml(remoteAor), true);
            str = logger.replaceString(str, "PARAM_AOR", escapeXml(aor), true);
            str = logger.replaceString(str, "PARAM_CALLID", escapeXml(callId), true);

            return str;
        }
        catch (Throwable t)
        {
            logger.logException(1, "siprec GetXML", t);
            return "";
        }
    }

    /**
     * Escapes the five XML special characters one character at a time, so an existing "&amp;"
     * becomes "&amp;amp;". A null input gives an empty string.
     */
    private static String escapeXml(String value)
    {
        if (value == null) return "";
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            switch (c)
            {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&apos;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Reverses escapeXml for the five XML special characters. A null input gives an empty string.
     */
    private static String unescapeXml(String value)
    {
        if (value == null) return "";
        // &amp; is replaced last, so "&amp;lt;" becomes "&lt;" rather than "<", undoing exactly
        // one round of escapeXml.
        return value.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }

    //returns the value of the attribute or element named search (after preserveEach if given), or defresult
    public final String extractValue(String xml, String preserveEach, String search, String defresult)
    {
        if (xml.length()<1)
            return defresult;

        // With a marker given, only the text getAfter returns for it is searched; an empty
        // remainder gives defresult.
        if (preserveEach.length()>0)
            xml = logger.getAfter(xml, preserveEach, false, -1);

        if (xml.length()<1)
            return defresult;

        // Three forms are tried in turn: an attribute after a space up to the next '>', then an
        // element body up to the next "</", then an attribute at the start of a line. For example,
        // ' session_id="abc">' yields "abc" in quotes, which the stripping below turns into abc.
        String res = logger.getBetween(xml, " " + search + "=", ">", false).trim();
        if (res.length()<1)
        {
            res = logger.getBetween(xml, "<" + search + ">", "</", false).trim();
        }
        if (res.length()<1)
        {
            res = logger.getBetween(xml, "\n" + search + "=", ">", false).trim();
        }
        if (res.length()<1) return defresult;

        // At most one quote, single or double, is removed from each end.
        if (res.length()>0 && (res.charAt(0)=='\'' || res.charAt(0)=='"'))
            res = res.substring(1);
        if (res.length()>0 && (CharUtil.charFromEnd(res, 1)=='\'' || CharUtil.charFromEnd(res, 1)=='"'))
            res = res.substring(0, res.length() - 1);
        res = res.trim();

        if (res.length()<1) return defresult;

        return res;
    }

    public final void parseXml(String str)
    {
        try
        {
            if (recordingType!=2 && recordingType!=1)
            {
                logger.log(3, "EVENT, (warn) siprec parse xml not for RS", false);
            }

            // Each lookup passes the field's current value as the default, so a value missing from
            // the document leaves the field unchanged.
            sessionId = extractValue(str, "<session", "session_id", sessionId);

            String tmp = extractValue(str, "<session", "sipSessionID", sipSessionId);
            // The "mine;remote=other" form written by buildXml is split, and an empty half leaves
            // its field unchanged.
            if (tmp.contains(";remote="))
            {
                String mine = logger.getBefore(tmp, ";remote=", false, -1).trim();
                if (mine.length()>0)
                    sipSessionId = mine;
                String other = logger.getAfter(tmp, ";remote=", false, -1).trim();
                if (other.length()>0)
                    remoteSipSessionId = other;
            }
            else if (tmp.length()>0)
                sipSessionId = tmp;

            // The first participant block is read as the local party, and the next block after its
            // closing tag as the remote party, the order buildXml writes them in.
            String part = logger.getBetween(str, "<participant", "</participant>", false);
            part = " " + part;
            participantId = extractValue(part, "", "participant_id", participantId);
            // The default is escaped before the lookup and the result is unescaped, so a kept
            // default round-trips (A&B to A&amp;B and back to A&B) while a found value is decoded.
            aor = unescapeXml(extractValue(part, "<nameID", "aor", escapeXml(aor)));
            displayName = unescapeXml(extractValue(part, "<nameID", "name", escapeXml(displayName)));

            tmp = logger.getAfter(str, "</participant>", false, -1);
            part = logger.getBetween(tmp, "<participant", "</participant>", false);
            part = " " + part;
            remoteParticipantId = extractValue(part, "", "participant_id", remoteParticipantId);
            remoteAor = unescapeXml(extractValue(part, "<nameID", "aor", escapeXml(remoteAor)));
            remoteDisplayName = unescapeXml(extractValue(part, "<nameID", "name", escapeXml(remoteDisplayName)));

            // Only the part before any ";remote=" is kept as the call id.
            String res = extractValue(str, "", "sipCallID", callId);
            if (res.contains(";remote="))
            {
                res = logger.getBefore(res, ";remote=", false, -1).trim();
                if (res.length()>0)
                    callId = res;
            }
            else if (res.length()>0)
                callId = res;


            associateTime = extractValue(str, "", "associate-time", associateTime);
        }
        catch (Throwable t)
        {
            logger.logException(1, "siprec ParseXML", t);
        }
    }

    public final String getNotification(String remoteXml)
    {
        try
        {
            if (recordingType!=2)
            {
                logger.log(3, "WARNING, siprec get notification not for SRS", false);
            }
            if (endpoint==null)
            {
                logger.log(3, "WARNING, siprec no ep at init", false);
                return "";
            }

            // Parsing overwrites this object's fields with the values from the remote document.
            parseXml(remoteXml);

            // The field order is fixed: tag, call index, session id, call id, then the local SIP
            // session id, participant, AOR and name, then the remote ones, then the encoded
            // payload.
            String str = "SRS,";
            str += Integer.toString(endpoint.callIndex)+",";
            str += sessionId+",";
            str += callId+",";
            str += sipSessionId+",";
            str += participantId+",";
            str += aor+",";
            str += displayName+",";
            str += remoteSipSessionId+",";
            str += remoteParticipantId+",";
            str += remoteAor+",";
            str += remoteDisplayName+",";
            str += logger.encodeString(endpoint.getPayload(true));
            return str;
        }
        catch (Throwable t)
        {
            logger.logException(1, "siprec ParseXML", t);
            return "";
        }
    }

    public final String describe()
    {
        // Byte counts are shown only for SRC and SRS; the other types report just their label.
        if (recordingType==2 || recordingType==1)
            return "SIPREC: "+describeType()+",sent: "+Integer.toString(bytesSent)+",recv: "+Integer.toString(bytesReceived);
        else
          return "SIPREC: "+describeType();
    }

}
