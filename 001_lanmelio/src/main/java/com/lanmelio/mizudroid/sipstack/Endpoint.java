package com.lanmelio.mizudroid.sipstack;

/**
 * The video endpoint the external video module streams to and from (SipCore.videoEndpoint): its id and name, the
 * addresses video is sent to and received on, the reader of the received stream, and the negotiated video codec
 * parameters.
 */
public class Endpoint {
    public int id = -1;
    public String name = "";
    public String videoInfo = "";
    public String videoInfoExtra = "";
    public java.io.BufferedReader receiver = null;
    public String sendAddress = "";
    public String receiveAddress = "";
    public CodecParams codecParams = new CodecParams();

    /** The video fmtp lines of the SDP (paramInfo), one "a=fmtp:<payload> <params>" per line. */
    public static class CodecParams {
        public String paramInfo = "";

        /** The fmtp parameters of the payload type, or "" when the SDP gives none. */
        public String getEncoderParams(int payload) {
            String prefix = "a=fmtp:" + payload + " ";
            for (String line : paramInfo.split("\r?\n")) {
                if (line.trim().startsWith(prefix)) return line.trim().substring(prefix.length()).trim();
            }
            return "";
        }
    }

    public String getSendAddress() {
        return sendAddress;
    }

    public String getReceiveAddress() {
        return receiveAddress;
    }

    /** Stops taking the received stream; the caller closes the reader. */
    public void stopReceive() {
        receiveAddress = "";
    }
}
