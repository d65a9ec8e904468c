package com.lanmelio.mizudroid.sipstack;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * One registration or one call (a SIP dialog) with its line, state, peer, SDP and media.
 */
public final class CallSession {


    // ===== media holders

    /**
     * The far end's session description as parseSdp reads it. The first audio m-line gives host, port, payloads
     * and direction; the first video m-line is kept apart; mediaLines keeps the order of all m-lines so an
     * answer can list them the same way.
     */
    public static final class SdpInfo {
        public String host = "";
        public int port = 0;
        /**
         * Base64 master key and salt of the far end's a=crypto line, "" if none.
         */
        public String srtpKey = "";
        public String srtpSuite = "";
        public int cryptoTag = 1;
        /**
         * Audio payload types in the offered/answered order; rtpmaps holds "name/clock[/channels]" for each
         * ("" when the SDP gave none, as for static types).
         */
        public int[] payloads = new int[0];
        public String[] rtpmaps = new String[0];
        public int telephoneEvent = -1;
        public int ptime = 0;
        public String direction = "sendrecv";
        public String proto = "RTP/AVP";
        public String videoHost = "";
        public int videoPort = 0;
        public int[] videoPayloads = new int[0];
        public String[] videoRtpmaps = new String[0];
        public String videoDirection = "sendrecv";
        /**
         * "audio", "video" or, for any other m-line, the m-line itself (answered with port 0).
         */
        public List<String> mediaLines = new ArrayList<String>();
        public int p2pId = 0;
        public String p2pHost = "";
        public int p2pPort = 0;
        public String body = "";
    }

    /**
     * The payload timing negotiated for the call; the player derives its concealment step from ptime.
     */
    public static final class CodecInfo {
        public int ptime = 20;
    }

    /**
     * The audio path of the call: the sample rate of the negotiated codec and the call it serves. The player
     * and the recorder run speech detection and echo control only when their rate matches.
     */
    public static final class AudioChannelInfo {
        public CallSession activeCall = null;
        public float sampleRate = 0;
    }

    /**
     * Routing flags the player sets on the call.
     */
    public static final class AudioRoute {
        public boolean extraRoute = false;
    }

    /**
     * When the source address of the received RTP last changed (SipCore.timeMs()).
     */
    public static final class RtpReceiverInfo {
        public long lastChangeTime = 0;
    }

    /**
     * What the RTP channel needs to know of the media: the far end's RTP port (0 while it holds the call) and
     * a short text for the logs.
     */
    public static final class MediaInfo {
        public String info = "";
        public int remoteRtpPort = 0;
    }

    /**
     * Sequence tracking of the received SRTP stream: the last 16-bit sequence number and how often it wrapped.
     */
    public static final class SrtpInState {
        public int lastSeq = 0;
        public long wrapCount = 0;
    }

    /**
     * One direction of SRTP (RFC 3711, AES_CM_128_HMAC_SHA1_80 or _32) keyed from an a=crypto inline key. For
     * the received stream the player sets packetIndex and seqLow, hands the whole packet to setPacket and the
     * payload to decrypt; the sent stream goes through protect.
     */
    public final class SrtpContext {
        public long packetIndex = 0;
        public long rolloverCounter = 0;
        public char seqLow = 0;
        public long ssrc = -1;
        public int tagLength = 10;
        String key = "";
        byte[] packet = null;
        int packetLength = 0;
        /**
         * The payload type byte as it came from the network (receivePacket may renumber the payload type,
         * but the authentication covers the original).
         */
        int headerByte1 = -1;
        int authFailures = 0;
        int lastOutSeq = -1;
        long outRoc = 0;
        private byte[] sessionSalt = null;
        private Cipher aes = null;
        private Mac mac = null;
        private final byte[] counter = new byte[16];
        private final byte[] block = new byte[16];
        private final byte[] rocBytes = new byte[4];

        SrtpContext(String inlineKey, String suite) throws Exception {
            key = inlineKey;
            byte[] master = android.util.Base64.decode(inlineKey, android.util.Base64.DEFAULT);
            if (master.length < 30) throw new IllegalArgumentException("srtp master key too short: " + master.length);
            byte[] masterKey = new byte[16];
            byte[] masterSalt = new byte[14];
            System.arraycopy(master, 0, masterKey, 0, 16);
            System.arraycopy(master, 16, masterSalt, 0, 14);
            if (suite != null && suite.endsWith("_32")) tagLength = 4;
            Cipher kdf = Cipher.getInstance("AES/ECB/NoPadding");
            kdf.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(masterKey, "AES"));
            byte[] sessionKey = derive(kdf, masterSalt, 0, 16);
            byte[] authKey = derive(kdf, masterSalt, 1, 20);
            sessionSalt = derive(kdf, masterSalt, 2, 14);
            aes = Cipher.getInstance("AES/ECB/NoPadding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sessionKey, "AES"));
            mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(authKey, "HmacSHA1"));
        }

        // key derivation with a key derivation rate of 0: the label goes into byte 7 of the salt
        private byte[] derive(Cipher kdf, byte[] salt, int label, int n) throws Exception {
            byte[] iv = new byte[16];
            System.arraycopy(salt, 0, iv, 0, 14);
            iv[7] ^= (byte) label;
            byte[] out = new byte[n];
            byte[] ks = new byte[16];
            for (int j = 0; j * 16 < n; j++) {
                iv[14] = (byte) (j >> 8);
                iv[15] = (byte) j;
                kdf.doFinal(iv, 0, 16, ks, 0);
                for (int i = 0; i < 16 && j * 16 + i < n; i++) out[j * 16 + i] = ks[i];
            }
            return out;
        }

        private void packetIv(long ssrcValue, long index) {
            for (int i = 0; i < 16; i++) counter[i] = 0;
            System.arraycopy(sessionSalt, 0, counter, 0, 14);
            counter[4] ^= (byte) (ssrcValue >> 24);
            counter[5] ^= (byte) (ssrcValue >> 16);
            counter[6] ^= (byte) (ssrcValue >> 8);
            counter[7] ^= (byte) ssrcValue;
            for (int i = 0; i < 6; i++) counter[8 + i] ^= (byte) (index >> (40 - 8 * i));
        }

        private void xorKeystream(byte[] data, int off, int len) throws Exception {
            for (int j = 0; j * 16 < len; j++) {
                counter[14] = (byte) (j >> 8);
                counter[15] = (byte) j;
                aes.doFinal(counter, 0, 16, block, 0);
                for (int i = 0; i < 16 && j * 16 + i < len; i++) data[off + j * 16 + i] ^= block[i];
            }
        }

        private byte[] tag(byte[] p, int authLen, long roc) {
            rocBytes[0] = (byte) (roc >> 24);
            rocBytes[1] = (byte) (roc >> 16);
            rocBytes[2] = (byte) (roc >> 8);
            rocBytes[3] = (byte) roc;
            mac.update(p, 0, authLen);
            mac.update(rocBytes, 0, 4);
            return mac.doFinal();
        }

        public void setPacket(byte[] buf, int len) {
            packet = buf;
            packetLength = len;
        }

        /**
         * Checks the tag of the packet given to setPacket and decrypts payload in place; false, with
         * payload left as it is, when the tag does not match.
         */
        public boolean decrypt(byte[] payload, int ssrcValue) {
            try {
                rolloverCounter = packetIndex >>> 16;
                if (packet != null && packetLength > tagLength + 12) {
                    int authLen = packetLength - tagLength;
                    byte saved = packet[1];
                    if (headerByte1 >= 0) packet[1] = (byte) headerByte1;
                    byte[] h = tag(packet, authLen, rolloverCounter);
                    packet[1] = saved;
                    boolean ok = true;
                    for (int i = 0; i < tagLength; i++) if (h[i] != packet[authLen + i]) ok = false;
                    if (!ok) {
                        authFailures++;
                        if (authFailures < 4 || authFailures % 200 == 0) logMessage(4, "WARNING,srtp authentication failed (" + SipCore.intToStr(authFailures) + ") index " + SipCore.longToStr(packetIndex));
                        packet = null;
                        return false;
                    }
                }
                packetIv(ssrcValue & 0xFFFFFFFFL, packetIndex);
                xorKeystream(payload, 0, payload.length);
                srtpIn.lastSeq = seqLow;
            } catch (Throwable e) {
                core.logException(4, "ep.srtp decrypt", e);
            }
            packet = null;
            return true;
        }

        /**
         * Encrypts the payload after hdr header bytes and appends the tag; p must have room for it. Returns
         * the new length.
         */
        int protect(byte[] p, int len, int hdr) throws Exception {
            int seq = ((p[2] & 0xFF) << 8) | (p[3] & 0xFF);
            if (lastOutSeq >= 0 && seq < lastOutSeq && lastOutSeq - seq > 32768) outRoc++;
            lastOutSeq = seq;
            long s = ((p[8] & 0xFFL) << 24) | ((p[9] & 0xFFL) << 16) | ((p[10] & 0xFFL) << 8) | (p[11] & 0xFFL);
            packetIv(s, (outRoc << 16) | seq);
            xorKeystream(p, hdr, len - hdr);
            byte[] h = tag(p, len, outRoc);
            System.arraycopy(h, 0, p, len, tagLength);
            return len + tagLength;
        }
    }

    /**
     * One audio codec this stack can send and receive, with its enable level and priority from the settings.
     */
    static final class CodecEntry {
        int pt;
        String name;
        int clock;
        int channels;
        int level;
        int priority;
        String fmtp;

        CodecEntry(int pt, String name, int clock, int channels, int level, int priority, String fmtp) {
            this.pt = pt;
            this.name = name;
            this.clock = clock;
            this.channels = channels;
            this.level = level;
            this.priority = priority;
            this.fmtp = fmtp;
        }

        String rtpmap() {
            return name + "/" + clock + (channels > 1 ? "/" + channels : "");
        }
    }

    // ===== media: SDP, RTP channel, codecs

    /**
     * The far end's SDP (never null: an empty holder until the first SDP arrives).
     */
    public SdpInfo sdp = new SdpInfo();
    public MediaInfo media = new MediaInfo();
    public CodecInfo codecInfo = new CodecInfo();
    public AudioChannelInfo audioChannel = new AudioChannelInfo();
    public AudioRoute audio = new AudioRoute();
    public RtpReceiverInfo rtpReceiver = new RtpReceiverInfo();
    /**
     * SRTP of the received stream (null when the far end sent no key) and its sequence tracking.
     */
    public SrtpContext srtp = null;
    public SrtpInState srtpIn = new SrtpInState();
    /**
     * SRTP of the sent stream, keyed with srtpLocalKey.
     */
    SrtpContext srtpOut = null;
    String srtpLocalKey = "";

    /**
     * The RTP channel and the local port the SDP tells.
     */
    UdpChannel rtpChannel = null;
    int rtpLocalPort = 0;
    final Object mediaLock = new Object();
    final Object sendLock = new Object();
    final Object streamLock = new Object();
    /**
     * True between mediaStart and mediaStop.
     */
    boolean mediaRunning = false;
    long mediaOpenTime = 0;
    long sdpSessionId = 0;
    /**
     * The direction of the SDP built last (what this side told).
     */
    String localDirection = "sendrecv";
    /**
     * Payload type this side sends (local numbering), -1 before negotiation.
     */
    int sendPayload = -1;
    /**
     * Payload type renumbering between the far end's numbers and the ones the player and recorder use.
     */
    int[] ptRemoteToLocal = new int[128];
    int[] ptLocalToRemote = new int[128];
    int[] ptClock = new int[128];
    String remoteMediaHost = "";
    int remoteMediaPort = 0;
    String lastRecvHost = "";
    int lastRecvPort = 0;
    byte[] rtpOut = null;
    long paceTime = 0;

    /**
     * Our SSRC and the sequence number sent last; the recorder builds its headers from them.
     */
    public long ssrc = 0;
    public int sequence = 0;
    public long timestampTime = 0;
    public int setupTime = 0;
    public int recvPayload = -1;
    public int lostPackets = 0;
    public int receivedPackets = 0;
    public int ssrcChanges = 0;
    /**
     * The RTP header extension last received, as "profile,hexdata" (the player compares and replaces it).
     */
    public Object rtpExtension = "";
    /**
     * 1 or 2 asks the player to pin the stream after repeated sequence jumps (it then sets 3 or 4 and
     * rtpHost/rtpPort); 0 off.
     */
    public int rtpFixMode = 0;
    /**
     * Address RTP is sent to when set (latched from the received stream); else the SDP address.
     */
    public String rtpHost = "";
    public int rtpPort = 0;
    /**
     * 1 stamps "seq,time," into the payload of sent packets (diagnostic, with SipCore.rtpStampLevel).
     */
    public int rtpStampMode = 0;
    public PhoneApi codecState = null;
    /**
     * Mirrors state for the audio queues (they drop harder below 12 and report between 11 and 14).
     */
    long packetsSent = 0;
    long bytesSent = 0;
    long bytesReceived = 0;
    int rtcpReceived = 0;
    long remoteSsrc = -1;
    long lastTransit = 0;
    double jitter = 0;
    long streamCheckTime = 0;
    long lastStatTime = 0;

    // ===== audio threads, devices and sound

    public AudioPlayer player = null;
    public AudioPlayer audioPlayer = null;
    public AudioRecorder recorder = null;
    public AEC aec = null;
    public AEC playAec = null;
    public android.media.AudioRecord audioEffect = null;
    public SilenceDetector silenceDetector = null;
    /**
     * The local speech detector the player consults before ducking the far end.
     */
    public PhoneApi micDetector = null;
    public boolean aecBlocked = false;
    public boolean aecDisabled = false;
    public int aecSuspendCount = 0;
    public int echoOff = 0;
    public boolean noPlaysideAec = false;
    public long lastAudioRx = 0;
    public long lastSilenceTime = 0;
    /**
     * Above 0 the microphone is also played locally.
     */
    public int localPlayback = 0;
    public boolean recIntervalSlow = false;
    public boolean recIntervalWarning = false;
    public float volumeIn = 1.0f;
    public float volumeOut = 1.0f;
    public float volumeRing = 1.0f;
    boolean volumesSet = false;

    // microphone level statistics the silence detector adds up
    public int levelSum = 0;
    public int levelCount = 0;
    public int levelMax = 0;
    public boolean levelUpdated = false;

    /**
     * Mute: mute is 1 while muted; muteState 1 microphone, 2 speaker, 4 both, 0 none.
     */
    public int mute = 0;
    public int muteState = 0;

    // call recording: recordMode above 0 records (lastRecordMode the last mode used), recordFile the target
    public int recordMode = 0;
    public int lastRecordMode = 0;
    public String recordFile = "";
    public int recordEnabled = 0;
    public int recordMarked = 0;

    // voice played to the far end instead of the microphone: 1 file to load, 2 in memory, 3 playing, 0 none
    public int voiceState = 0;
    public byte[] voiceData = null;
    public String voiceFile = "";
    public int voiceLength = 0;
    public int voicePos = 0;
    public int voiceCapacity = 0;

    // a sound file streamed into the call (PhoneApi playSound): streamState 2 loaded, 3 handed to the voice player
    public int streamState = 0;
    public byte[] streamBuffer = null;
    public int streamCapacity = 0;
    public int streamLength = 0;
    public int streamPosition = 0;
    public String streamFile = "";

    // PCM appended by SipStackApi.playSoundBuff: playState 2 while data waits, playPos the part already taken
    public int playState = 0;
    public byte[] playBuffer = null;
    public int playCapacity = 0;
    public int playLength = 0;
    public int playPos = 0;
    public String playName = "";

    // RFC 2833 digits sent without a running recorder
    String dtmfQueue = "";
    Thread dtmfThread = null;
    final Object dtmfLock = new Object();

    // ===== p2p path and relay

    public byte[] p2pBuffer = null;
    public boolean p2pEstablished = false;
    public int p2pLocalId = 0;
    public int p2pRemoteId = 0;
    public int p2pExpectedId = 0;
    public String p2pHost = "";
    public int p2pPort = 0;
    private Cipher p2pEncoder = null;
    private Cipher p2pDecoder = null;
    private SecretKeySpec p2pKey = null;
    private long p2pNonce = -1;
    private final SecureRandom mediaRandom = new SecureRandom();

    // ===== video

    public boolean videoSwitched = false;
    UdpChannel videoChannel = null;
    int videoLocalPort = 0;
    /**
     * 0 none, 1 asked or accepted, 2 flowing.
     */
    int videoState = 0;
    int videoDirection = 0;
    boolean videoStoppedLocally = false;
    int videoPayload = 0;
    int videoRemotePayload = -1;
    long videoPacketsReceived = 0;
    long videoPacketsSent = 0;

    // ===== SDP

    /**
     * Reads an SDP body; never returns null (an empty holder for an empty or broken body).
     */
    public static SdpInfo parseSdp(String body) {
        SdpInfo r = new SdpInfo();
        if (body == null) return r;
        r.body = body;
        try {
            String sessionHost = "";
            String audioHost = "";
            String videoHost = "";
            String sessionDir = "sendrecv";
            String audioDir = null;
            String videoDir = null;
            int sessionPtime = 0;
            int audioPtime = 0;
            int section = 0; // 0 session, 1 first audio, 2 first video, 3 other
            List<Integer> audioPts = new ArrayList<Integer>();
            List<Integer> videoPts = new ArrayList<Integer>();
            HashMap<Integer, String> audioMaps = new HashMap<Integer, String>();
            HashMap<Integer, String> videoMaps = new HashMap<Integer, String>();
            String[] lines = body.split("\r\n|\n|\r");
            for (int li = 0; li < lines.length; li++) {
                String l = lines[li].trim();
                if (l.length() < 2 || l.charAt(1) != '=') continue;
                char t = l.charAt(0);
                String v = l.substring(2).trim();
                if (t == 'm') {
                    String[] f = v.split("\\s+");
                    String type = f[0].toLowerCase();
                    int port = f.length > 1 ? SipCore.parseInt(f[1].indexOf('/') > 0 ? f[1].substring(0, f[1].indexOf('/')) : f[1], 0) : 0;
                    if (type.equals("audio") && !r.mediaLines.contains("audio")) {
                        section = 1;
                        r.mediaLines.add("audio");
                        r.port = port;
                        if (f.length > 2) r.proto = f[2];
                        for (int k = 3; k < f.length; k++) {
                            int pt = SipCore.parseInt(f[k], -1);
                            if (pt >= 0 && pt < 128) audioPts.add(pt);
                        }
                    } else if (type.equals("video") && !r.mediaLines.contains("video")) {
                        section = 2;
                        r.mediaLines.add("video");
                        r.videoPort = port;
                        for (int k = 3; k < f.length; k++) {
                            int pt = SipCore.parseInt(f[k], -1);
                            if (pt >= 0 && pt < 128) videoPts.add(pt);
                        }
                    } else {
                        section = 3;
                        r.mediaLines.add(l);
                    }
                } else if (t == 'c') {
                    String[] f = v.split("\\s+");
                    if (f.length < 3) continue;
                    String h = f[2];
                    if (h.indexOf('/') > 0) h = h.substring(0, h.indexOf('/'));
                    if (section == 0) sessionHost = h;
                    else if (section == 1) audioHost = h;
                    else if (section == 2) videoHost = h;
                } else if (t == 'a') {
                    String name = v;
                    String value = "";
                    int c = v.indexOf(':');
                    if (c > 0) {
                        name = v.substring(0, c).trim().toLowerCase();
                        value = v.substring(c + 1).trim();
                    } else name = v.toLowerCase();
                    if (name.equals("sendrecv") || name.equals("sendonly") || name.equals("recvonly") || name.equals("inactive")) {
                        if (section == 0) sessionDir = name;
                        else if (section == 1) audioDir = name;
                        else if (section == 2) videoDir = name;
                    } else if (name.equals("rtpmap") && (section == 1 || section == 2)) {
                        int sp = value.indexOf(' ');
                        if (sp > 0) {
                            int pt = SipCore.parseInt(value.substring(0, sp), -1);
                            String map = value.substring(sp + 1).trim();
                            if (pt >= 0 && pt < 128) {
                                if (section == 1) audioMaps.put(pt, map);
                                else videoMaps.put(pt, map);
                            }
                        }
                    } else if (name.equals("ptime")) {
                        int pt = SipCore.parseInt(value, 0);
                        if (section == 1) audioPtime = pt;
                        else if (section == 0) sessionPtime = pt;
                    } else if (name.equals("crypto") && section == 1 && r.srtpKey.length() == 0) {
                        String[] f = value.split("\\s+");
                        if (f.length >= 3 && (f[1].equalsIgnoreCase("AES_CM_128_HMAC_SHA1_80") || f[1].equalsIgnoreCase("AES_CM_128_HMAC_SHA1_32"))) {
                            int k = f[2].indexOf("inline:");
                            if (k >= 0) {
                                String key = f[2].substring(k + 7);
                                int bar = key.indexOf('|');
                                if (bar >= 0) key = key.substring(0, bar);
                                r.srtpKey = key;
                                r.srtpSuite = f[1].toUpperCase();
                                r.cryptoTag = SipCore.parseInt(f[0], 1);
                            }
                        }
                    } else if (name.equals("x-p2p") && section == 1) {
                        String[] f = value.split("\\s+");
                        r.p2pId = SipCore.parseInt(f[0], 0);
                        if (f.length >= 3) {
                            r.p2pHost = f[1];
                            r.p2pPort = SipCore.parseInt(f[2], 0);
                        }
                    }
                }
            }
            r.host = audioHost.length() > 0 ? audioHost : sessionHost;
            r.videoHost = videoHost.length() > 0 ? videoHost : sessionHost;
            r.direction = audioDir != null ? audioDir : sessionDir;
            r.videoDirection = videoDir != null ? videoDir : sessionDir;
            r.ptime = audioPtime > 0 ? audioPtime : sessionPtime;
            r.payloads = new int[audioPts.size()];
            r.rtpmaps = new String[audioPts.size()];
            for (int i = 0; i < audioPts.size(); i++) {
                int pt = audioPts.get(i);
                String map = audioMaps.get(pt);
                r.payloads[i] = pt;
                r.rtpmaps[i] = map == null ? "" : map;
                if (r.telephoneEvent < 0 && map != null && map.toLowerCase().startsWith("telephone-event/")) r.telephoneEvent = pt;
            }
            r.videoPayloads = new int[videoPts.size()];
            r.videoRtpmaps = new String[videoPts.size()];
            for (int i = 0; i < videoPts.size(); i++) {
                int pt = videoPts.get(i);
                String map = videoMaps.get(pt);
                r.videoPayloads[i] = pt;
                r.videoRtpmaps[i] = map == null ? "" : map;
            }
        } catch (Throwable e) {
            SipCore.logException("ep.parseSdp", e);
        }
        return r;
    }

    /**
     * The SDP offer or answer of this session. When the far end's SDP is known the audio line lists only the
     * payloads common with it, in its order and with its numbers, and the m-lines follow its order; otherwise
     * the codecs the settings enable, best first. direction is sendrecv, sendonly, recvonly or inactive.
     */
    public final String buildSdp(int version, String direction) {
        try {
            if (direction == null || direction.length() == 0) direction = "sendrecv";
            localDirection = direction;
            if (rtpChannel == null || rtpLocalPort <= 0) openMedia();
            String ip = mediaAddress();
            int port = rtpLocalPort;
            if (rtpChannel != null && rtpChannel.isPathReady() && rtpChannel.publicPort > 0 && ip.equals(rtpChannel.publicHost)) port = rtpChannel.publicPort;
            String ipType = ip.indexOf(':') >= 0 ? "IP6" : "IP4";
            if (sdpSessionId == 0) sdpSessionId = (mediaRandom.nextLong() & 0x7fffffffffffL) + 1;
            boolean known = sdp != null && sdp.payloads.length > 0;
            StringBuilder b = new StringBuilder();
            b.append("v=0\r\n");
            b.append("o=- ").append(sdpSessionId).append(' ').append(version).append(" IN ").append(ipType).append(' ').append(ip).append("\r\n");
            b.append("s=-\r\n");
            b.append("c=IN ").append(ipType).append(' ').append(ip).append("\r\n");
            b.append("t=0 0\r\n");
            appendFields(b, sdpFields != null && sdpFields.length() > 0 ? sdpFields : core.defaultSdpFields);
            boolean audioDone = false;
            boolean videoDone = false;
            if (known) {
                for (int i = 0; i < sdp.mediaLines.size(); i++) {
                    String m = sdp.mediaLines.get(i);
                    if (m.equals("audio")) {
                        appendAudio(b, port, direction, true);
                        audioDone = true;
                    } else if (m.equals("video")) {
                        appendVideo(b, true);
                        videoDone = true;
                    } else {
                        // media we do not handle is refused with port 0
                        String[] f = m.substring(2).trim().split("\\s+");
                        b.append("m=").append(f[0]).append(" 0 ").append(f.length > 2 ? f[2] : "RTP/AVP").append(' ').append(f.length > 3 ? f[3] : "0").append("\r\n");
                    }
                }
            }
            if (!audioDone) appendAudio(b, port, direction, known);
            if (!videoDone && videoState > 0) appendVideo(b, false);
            return b.toString();
        } catch (Throwable e) {
            core.logException(2, "ep.buildSdp", e);
        }
        return "";
    }

    private void appendFields(StringBuilder b, String fields) {
        if (fields == null || fields.length() == 0) return;
        String[] f = fields.split("\r\n|\n|\r");
        for (int i = 0; i < f.length; i++) {
            String l = f[i].trim();
            if (l.length() > 2 && l.charAt(1) == '=') b.append(l).append("\r\n");
        }
    }

    private void appendAudio(StringBuilder b, int port, String direction, boolean answer) throws Exception {
        List<Integer> pts = new ArrayList<Integer>();
        List<String> maps = new ArrayList<String>();
        List<String> fmtps = new ArrayList<String>();
        List<CodecEntry> local = localCodecs();
        int te = -1;
        if (answer) {
            for (int i = 0; i < sdp.payloads.length; i++) {
                int rpt = sdp.payloads[i];
                if (rpt == sdp.telephoneEvent) {
                    if (te < 0) te = rpt;
                    continue;
                }
                CodecEntry c = matchCodec(local, rpt, sdp.rtpmaps[i]);
                if (c == null || pts.contains(rpt)) continue;
                pts.add(rpt);
                maps.add(sdp.rtpmaps[i].length() > 0 ? sdp.rtpmaps[i] : c.rtpmap());
                fmtps.add(c.fmtp);
            }
        } else {
            for (int i = 0; i < local.size(); i++) {
                CodecEntry c = local.get(i);
                pts.add(c.pt);
                maps.add(c.rtpmap());
                fmtps.add(c.fmtp);
            }
            te = dtmfLocalPayload();
        }
        boolean secure = answer ? sdp.srtpKey.length() > 0 : core.srtpMode > 0;
        String proto = secure ? "RTP/SAVP" : "RTP/AVP";
        if (pts.size() == 0) {
            // nothing in common: the audio line is refused
            logMessage(2, "WARNING,no common audio codec with the far end");
            b.append("m=audio 0 ").append(proto).append(' ').append(sdp.payloads.length > 0 ? SipCore.intToStr(sdp.payloads[0]) : "0").append("\r\n");
            return;
        }
        b.append("m=audio ").append(port).append(' ').append(proto);
        for (int i = 0; i < pts.size(); i++) b.append(' ').append(pts.get(i));
        if (te >= 0) b.append(' ').append(te);
        b.append("\r\n");
        for (int i = 0; i < pts.size(); i++) {
            b.append("a=rtpmap:").append(pts.get(i)).append(' ').append(maps.get(i)).append("\r\n");
            if (fmtps.get(i) != null && fmtps.get(i).length() > 0) b.append("a=fmtp:").append(pts.get(i)).append(' ').append(fmtps.get(i)).append("\r\n");
        }
        if (te >= 0) {
            b.append("a=rtpmap:").append(te).append(" telephone-event/8000\r\n");
            b.append("a=fmtp:").append(te).append(" 0-16\r\n");
        }
        int pt = answer && sdp.ptime > 0 ? sdp.ptime : localPtime();
        b.append("a=ptime:").append(pt).append("\r\n");
        b.append("a=").append(direction).append("\r\n");
        if (secure) {
            if (srtpLocalKey.length() == 0) {
                byte[] k = new byte[30];
                mediaRandom.nextBytes(k);
                srtpLocalKey = android.util.Base64.encodeToString(k, android.util.Base64.NO_WRAP);
            }
            String suite = answer && sdp.srtpSuite.length() > 0 ? sdp.srtpSuite : "AES_CM_128_HMAC_SHA1_80";
            b.append("a=crypto:").append(answer ? sdp.cryptoTag : 1).append(' ').append(suite).append(" inline:").append(srtpLocalKey).append("\r\n");
        }
        if (SipCore.p2pDiscovery > 0 && rtpChannel != null) {
            if (p2pLocalId <= 0) p2pLocalId = core.random(67000, 999999);
            String lh = rtpChannel.getLocalHost();
            b.append("a=x-p2p:").append(p2pLocalId).append(' ').append(lh).append(' ').append(rtpLocalPort).append("\r\n");
        }
        appendFields(b, sdpMediaFields != null && sdpMediaFields.length() > 0 ? sdpMediaFields : core.defaultSdpMediaFields);
    }

    private void appendVideo(StringBuilder b, boolean answer) {
        boolean accept;
        if (answer) accept = sdp.videoPort > 0 && SipCore.isVideoEnabled() && (videoState > 0 || (!videoStoppedLocally && core.videoAutoAccept > 0));
        else accept = videoState > 0;
        int h264 = core.h264Payload > 0 ? core.h264Payload : 99;
        int h263 = core.h263Payload > 0 ? core.h263Payload : 34;
        List<Integer> pts = new ArrayList<Integer>();
        List<String> maps = new ArrayList<String>();
        if (answer) {
            for (int i = 0; i < sdp.videoPayloads.length; i++) {
                String map = sdp.videoRtpmaps[i].toUpperCase();
                if (map.startsWith("H264/") || map.startsWith("H263/") || (map.length() == 0 && sdp.videoPayloads[i] == 34)) {
                    pts.add(sdp.videoPayloads[i]);
                    maps.add(map.length() > 0 ? sdp.videoRtpmaps[i] : "H263/90000");
                }
            }
        } else if (core.videoCodecPreference > 1) {
            pts.add(h264);
            maps.add("H264/90000");
            pts.add(h263);
            maps.add("H263/90000");
        } else {
            pts.add(h263);
            maps.add("H263/90000");
            pts.add(h264);
            maps.add("H264/90000");
        }
        if (accept && pts.size() > 0) {
            if (openVideo() <= 0) accept = false;
        } else accept = false;
        if (!accept) {
            b.append("m=video 0 RTP/AVP ").append(answer && sdp.videoPayloads.length > 0 ? sdp.videoPayloads[0] : h264).append("\r\n");
            return;
        }
        if (videoState == 0) videoState = 1;
        b.append("m=video ").append(videoLocalPort).append(" RTP/AVP");
        for (int i = 0; i < pts.size(); i++) b.append(' ').append(pts.get(i));
        b.append("\r\n");
        for (int i = 0; i < pts.size(); i++) {
            b.append("a=rtpmap:").append(pts.get(i)).append(' ').append(maps.get(i)).append("\r\n");
            if (maps.get(i).toUpperCase().startsWith("H264/")) b.append("a=fmtp:").append(pts.get(i)).append(" profile-level-id=42e01f;packetization-mode=1\r\n");
        }
        b.append("a=sendrecv\r\n");
    }

    /**
     * The codecs the settings enable, best first: priority (setPrefCodec), then enable level (setCodec), then
     * the order below; a forced or preferred payload goes first.
     */
    private List<CodecEntry> localCodecs() {
        List<CodecEntry> l = new ArrayList<CodecEntry>();
        boolean nb = core.isNarrowbandOnly();
        addCodec(l, new CodecEntry(0, "PCMU", 8000, 1, core.usePcmu, core.pcmuPriority, ""));
        addCodec(l, new CodecEntry(8, "PCMA", 8000, 1, core.usePcma, core.pcmaPriority, ""));
        addCodec(l, new CodecEntry(3, "GSM", 8000, 1, core.useGsm, core.gsmPriority, ""));
        addCodec(l, new CodecEntry(18, "G729", 8000, 1, core.g729Enabled > 0 && SipCore.g729Allowed > 0 ? core.useG729 : 0, core.g729Priority, "annexb=no"));
        addCodec(l, new CodecEntry(core.ptSpeexNb, "speex", 8000, 1, core.useSpeex, core.speexPriority, ""));
        addCodec(l, new CodecEntry(core.ptSpeexWb, "speex", 16000, 1, nb ? 0 : core.useSpeexWb, core.speexWbPriority, ""));
        addCodec(l, new CodecEntry(core.ptSpeexUwb, "speex", 32000, 1, nb ? 0 : core.useSpeexUwb, core.speexUwbPriority, ""));
        addCodec(l, new CodecEntry(core.ptOpusNb, "opus", 48000, 2, core.useOpus, core.opusPriority, "maxplaybackrate=8000;sprop-maxcapturerate=8000"));
        addCodec(l, new CodecEntry(core.ptOpusWb, "opus", 48000, 2, nb ? 0 : core.useOpusWb, core.opusWbPriority, "maxplaybackrate=16000;sprop-maxcapturerate=16000"));
        addCodec(l, new CodecEntry(core.ptOpusSwb, "opus", 48000, 2, nb ? 0 : Math.max(core.useOpusSwb, core.useOpusUwb), Math.max(core.opusSwbPriority, core.opusUwbPriority), "maxplaybackrate=24000;sprop-maxcapturerate=24000"));
        addCodec(l, new CodecEntry(core.ptOpusFb, "opus", 48000, 2, nb ? 0 : core.useOpusFb, core.opusPriority, "maxplaybackrate=48000"));
        // stable sort: priority, then level
        for (int i = 1; i < l.size(); i++) {
            CodecEntry c = l.get(i);
            int j = i - 1;
            while (j >= 0 && (l.get(j).priority < c.priority || (l.get(j).priority == c.priority && l.get(j).level < c.level))) {
                l.set(j + 1, l.get(j));
                j--;
            }
            l.set(j + 1, c);
        }
        moveFirst(l, core.preferredPayload);
        moveFirst(l, core.forcedPayload);
        if (l.size() == 0) {
            // no codec enabled at all: G.711 always works
            l.add(new CodecEntry(0, "PCMU", 8000, 1, 1, 1, ""));
            l.add(new CodecEntry(8, "PCMA", 8000, 1, 1, 1, ""));
        }
        return l;
    }

    private void addCodec(List<CodecEntry> l, CodecEntry c) {
        if (c.level <= 0 || c.pt < 0 || c.pt > 127) return;
        for (int i = 0; i < l.size(); i++) if (l.get(i).pt == c.pt) return;
        l.add(c);
    }

    private void moveFirst(List<CodecEntry> l, int pt) {
        if (pt < 0) return;
        for (int i = 0; i < l.size(); i++) {
            if (l.get(i).pt == pt) {
                l.add(0, l.remove(i));
                return;
            }
        }
    }

    /**
     * The local codec for a payload of the far end: by number for static types without rtpmap, else by
     * name and clock (the same number first when several match, as for the Opus variants).
     */
    private CodecEntry matchCodec(List<CodecEntry> local, int rpt, String map) {
        if (map == null || map.length() == 0) {
            if (rpt >= 96) return null;
            for (int i = 0; i < local.size(); i++) if (local.get(i).pt == rpt) return local.get(i);
            return null;
        }
        String[] f = map.split("/");
        String name = f[0].trim();
        int clock = f.length > 1 ? SipCore.parseInt(f[1].trim(), 0) : 0;
        CodecEntry first = null;
        for (int i = 0; i < local.size(); i++) {
            CodecEntry c = local.get(i);
            if (!c.name.equalsIgnoreCase(name) || (clock > 0 && c.clock != clock)) continue;
            if (c.pt == rpt) return c;
            if (first == null) first = c;
        }
        return first;
    }

    private int dtmfLocalPayload() {
        return core.dtmfPayload > 0 && core.dtmfPayload < 128 ? core.dtmfPayload : 101;
    }

    private int localPtime() {
        return core.ptime >= 10 && core.ptime <= 120 ? core.ptime : 20;
    }

    /**
     * Picks the payload to send from the far end's SDP (its first one we have) and sets up the payload
     * renumbering both ways.
     */
    private void negotiate() {
        for (int i = 0; i < 128; i++) {
            ptRemoteToLocal[i] = -1;
            ptLocalToRemote[i] = -1;
            ptClock[i] = 8000;
        }
        List<CodecEntry> local = localCodecs();
        for (int i = 0; i < local.size(); i++) ptClock[local.get(i).pt] = local.get(i).clock;
        int first = -1;
        int dtmf = dtmfLocalPayload();
        for (int i = 0; i < sdp.payloads.length; i++) {
            int rpt = sdp.payloads[i];
            if (rpt == sdp.telephoneEvent) {
                int rec = core.ptDtmf > 0 && core.ptDtmf < 128 ? core.ptDtmf : dtmf;
                if (ptRemoteToLocal[rpt] < 0) ptRemoteToLocal[rpt] = rec;
                if (ptLocalToRemote[dtmf] < 0) ptLocalToRemote[dtmf] = rpt;
                continue;
            }
            CodecEntry c = matchCodec(local, rpt, sdp.rtpmaps[i]);
            if (c == null) continue;
            if (ptRemoteToLocal[rpt] < 0) ptRemoteToLocal[rpt] = c.pt;
            if (ptLocalToRemote[c.pt] < 0) ptLocalToRemote[c.pt] = rpt;
            if (first < 0) first = c.pt;
        }
        if (first < 0 && sdp.payloads.length == 0 && local.size() > 0) first = local.get(0).pt;
        if (first < 0) logMessage(2, "WARNING,no common audio codec with the far end");
        else if (first != sendPayload) logMessage(4, "EVENT,audio payload " + SipCore.intToStr(first) + " " + core.payloadName(first));
        sendPayload = first;
        codecInfo.ptime = sdp.ptime > 0 ? sdp.ptime : localPtime();
        if (sdp.p2pId > 0) p2pExpectedId = sdp.p2pId;
    }

    /**
     * The payload type sent (send true) or last received (false), local numbering.
     */
    public final int getPayloadType(boolean send) {
        if (!send && recvPayload >= 0) return recvPayload;
        if (sendPayload >= 0) return sendPayload;
        return core.defaultPayload();
    }

    public final int getPayload(boolean send) {
        return getPayloadType(send);
    }

    public final int getVideoPayload() {
        return videoPayload;
    }

    // ===== media lifecycle

    /**
     * The address the SDP tells: the public one when the RTP channel found a stable one, else the local
     * signaling address, else the stack's local address.
     */
    private String mediaAddress() {
        String ip = "";
        try {
            if (rtpChannel != null && rtpChannel.isPathReady() && rtpChannel.publicHost.length() > 0) ip = rtpChannel.publicHost;
            if ((ip == null || ip.length() == 0) && localIp != null && localIp.length() > 0 && core.isValidIp(localIp) && !core.isUnspecified(localIp)) ip = localIp;
            if (ip == null || ip.length() == 0 || core.isUnspecified(ip)) ip = core.localAddress(true, true, 0);
            if ((ip == null || ip.length() == 0 || core.isUnspecified(ip)) && rtpChannel != null) ip = rtpChannel.getLocalHost();
        } catch (Throwable e) {
            core.logException(4, "ep.mediaAddress", e);
        }
        if (ip == null || ip.length() == 0 || ip.equals("0.0.0.0")) ip = "127.0.0.1";
        if (ip.startsWith("[") && ip.endsWith("]")) ip = ip.substring(1, ip.length() - 1);
        return ip;
    }

    /**
     * The first RTP port to try: an even port from the rtpPortMin..rtpPortMax range, else the rtpPort setting,
     * else 0 (the channel's own next free port).
     */
    private int firstRtpPort() {
        int min = (int) core.rtpPortMin;
        int max = (int) core.rtpPortMax;
        if (min > 0 && max > min + 2) {
            int p = core.random(min, max - 2);
            if (p % 2 != 0) p++;
            return p;
        }
        if (core.rtpPort > 0) {
            int p = core.rtpPort;
            if (core.incRtpPort && line > 1) p += 2 * (line - 1);
            return p;
        }
        return 0;
    }

    /**
     * Binds the RTP channel (if not yet) and returns the local RTP port, 0 on error. A channel closed by
     * mediaStop is bound again on the same port, so the SDP already sent stays right.
     */
    public final int openMedia() {
        synchronized (mediaLock) {
            try {
                if (rtpChannel != null && rtpLocalPort > 0 && !rtpChannel.closed) return rtpLocalPort;
                if (mediaOpenTime == 0) mediaOpenTime = SipCore.now();
                if (ssrc == 0) {
                    ssrc = SipCore.newSsrc();
                    if (ssrc == 0) ssrc = (mediaRandom.nextInt() & 0x7fffffffL) + 1;
                }
                if (sequence == 0) sequence = core.random(1, 30000);
                if (!volumesSet) {
                    volumesSet = true;
                    if (core.volumeIn > 0) volumeIn = core.volumeIn;
                    if (core.volumeOut > 0) volumeOut = core.volumeOut;
                    if (core.volumeRing > 0) volumeRing = core.volumeRing;
                }
                UdpChannel ch = new UdpChannel(this);
                int port = 0;
                if (rtpLocalPort > 0) port = ch.bindStrict(rtpLocalPort);
                if (port <= 0) port = ch.bind(firstRtpPort());
                if (port <= 0) {
                    logMessage(1, "ERROR,cannot open the rtp port");
                    ch.stopChannel();
                    return 0;
                }
                rtpChannel = ch;
                rtpLocalPort = port;
                logMessage(4, "EVENT,rtp channel opened on port " + SipCore.intToStr(port));
                return port;
            } catch (Throwable e) {
                core.logException(2, "ep.openMedia", e);
            }
        }
        return 0;
    }

    /**
     * True when this side may send audio: the far end has an address and receives, this side did not say
     * recvonly/inactive and does not hold the call (unless sendOnHold).
     */
    private boolean canSend() {
        if (sdp.port <= 0 || sdp.host.length() == 0 || sdp.host.equals("0.0.0.0")) return false;
        if (sdp.direction.equals("sendonly") || sdp.direction.equals("inactive")) return false;
        if (localDirection.equals("recvonly") || localDirection.equals("inactive")) return false;
        if ((holdState == 1 || holdState >= 3) && !core.sendOnHold) return false;
        return sendPayload >= 0;
    }

    /**
     * False while this side holds the call (it told sendonly or inactive): what still arrives is not played.
     */
    private boolean canReceive() {
        return !localDirection.equals("sendonly") && !localDirection.equals("inactive");
    }

    /**
     * Takes the far end's RTP address from the SDP; a new address drops the one latched from the stream.
     */
    private void applyRemoteAddress() {
        String h = sdp.host;
        int p = sdp.port;
        if (!h.equals(remoteMediaHost) || p != remoteMediaPort) {
            if (remoteMediaPort > 0) logMessage(4, "EVENT,remote rtp address changed to " + core.hostPort(h, p));
            remoteMediaHost = h;
            remoteMediaPort = p;
            if (rtpFixMode < 3) {
                rtpHost = "";
                rtpPort = 0;
            }
        }
        media.remoteRtpPort = p;
        media.info = "audio " + core.hostPort(h, p) + " payload " + SipCore.intToStr(sendPayload) + " " + sdp.direction;
    }

    /**
     * Keys SRTP from the far end's a=crypto line and our own key; both null without SRTP.
     */
    private void setupSrtp() {
        try {
            if (sdp.srtpKey.length() == 0) {
                srtp = null;
                srtpOut = null;
                return;
            }
            if (srtp == null || !srtp.key.equals(sdp.srtpKey)) {
                srtp = new SrtpContext(sdp.srtpKey, sdp.srtpSuite);
                srtpIn.lastSeq = 0;
                srtpIn.wrapCount = 0;
            }
            if (srtpLocalKey.length() > 0 && (srtpOut == null || !srtpOut.key.equals(srtpLocalKey))) srtpOut = new SrtpContext(srtpLocalKey, sdp.srtpSuite);
            logMessage(4, "EVENT,srtp on " + sdp.srtpSuite);
        } catch (Throwable e) {
            srtp = null;
            srtpOut = null;
            core.logException(2, "ep.srtp setup", e);
        }
    }

    /**
     * Starts the media of the call from the far end's SDP: RTP channel, payload, player, and the recorder
     * once the call is connected (before that only the far end's early media plays). Called again, it starts
     * what is missing.
     */
    public final void mediaStart() {
        synchronized (mediaLock) {
            try {
                if (openMedia() <= 0) return;
                negotiate();
                applyRemoteAddress();
                setupSrtp();
                audioChannel.sampleRate = core.sampleRateFor(sendPayload >= 0 ? sendPayload : core.defaultPayload());
                audioChannel.activeCall = this;
                if (micDetector == null) micDetector = phoneApi;
                if (setupTime == 0 && mediaOpenTime > 0) setupTime = (int) ((SipCore.now() - mediaOpenTime) / 1000);
                recordEnabled = recordMode > 0 ? 1 : 0;
                rtpStampMode = core.rtpStampLevel > 1 ? 1 : 0;
                if (firstSequence == 0) firstSequence = (sequence + 1) & 0xFFFF;
                boolean wasRunning = mediaRunning;
                mediaRunning = true;
                startPlayer();
                updateSending();
                if (sdp.videoPort > 0 && videoState > 0) startVideoFromSdp();
                startP2pProbe();
                if (!wasRunning) logMessage(3, "EVENT,media started " + media.info + " local port " + SipCore.intToStr(rtpLocalPort) + (srtp != null ? " srtp" : ""));
            } catch (Throwable e) {
                core.logException(2, "ep.mediaStart", e);
            }
        }
    }

    /**
     * After a new SDP of the far end (re-INVITE, UPDATE, answer): new payload, address, direction and SRTP key;
     * the recorder stops while this side must not send (hold) and starts again after.
     */
    public final void mediaUpdate() {
        synchronized (mediaLock) {
            try {
                if (!mediaRunning) {
                    if (state >= 10 && state < 15) mediaStart();
                    return;
                }
                int old = sendPayload;
                negotiate();
                applyRemoteAddress();
                setupSrtp();
                if (sendPayload >= 0 && sendPayload != old) {
                    audioChannel.sampleRate = core.sampleRateFor(sendPayload);
                    if (player != null) player.setPayloadType(sendPayload);
                    if (recorder != null) recorder.setPayload(sendPayload);
                }
                if (player == null) startPlayer();
                updateSending();
                if (sdp.videoPort > 0 && videoState > 0) startVideoFromSdp();
                else if (videoState > 0 && sdp.mediaLines.contains("video") && sdp.videoPort <= 0) stopVideo(0, true, false);
                logMessage(4, "EVENT,media updated " + media.info + " local " + localDirection + (recorder != null ? " sending" : " not sending"));
            } catch (Throwable e) {
                core.logException(2, "ep.mediaUpdate", e);
            }
        }
    }

    /**
     * Stops and closes all media of the call.
     */
    public final void mediaStop() {
        synchronized (mediaLock) {
            try {
                boolean was = mediaRunning;
                mediaRunning = false;
                synchronized (dtmfLock) {
                    dtmfQueue = "";
                }
                stopRecorder();
                stopPlayer();
                if (playAec != null) {
                    try {
                        playAec.close();
                    } catch (Throwable e) {
                    }
                    playAec = null;
                }
                if (aec != null) {
                    try {
                        aec.close();
                    } catch (Throwable e) {
                    }
                    aec = null;
                }
                silenceDetector = null;
                stopVideo(0, true, false);
                if (rtpChannel != null) {
                    rtpChannel.stopChannel();
                    rtpChannel = null;
                }
                if (audioChannel.activeCall == this) audioChannel.activeCall = null;
                synchronized (core.voiceLock != null ? core.voiceLock : streamLock) {
                    voiceState = 0;
                    voiceData = null;
                    voiceLength = 0;
                    voicePos = 0;
                }
                if (streamState == 3) streamState = 0;
                if (was) logMessage(3, "EVENT,media stopped. " + getRtpStat());
            } catch (Throwable e) {
                core.logException(2, "ep.mediaStop", e);
            }
        }
    }

    /**
     * Started from MAsyncTask: request, when given, is the far end's SDP; mode 2 restarts the media. Returns
     * the local RTP port, 0 when the media could not start.
     */
    public final int startMedia(int mode, String request) {
        try {
            if (request != null && request.length() > 0) sdp = parseSdp(request);
            if (mode >= 2) mediaStop();
            mediaStart();
            return mediaRunning ? rtpLocalPort : 0;
        } catch (Throwable e) {
            core.logException(2, "ep.startMedia", e);
        }
        return 0;
    }

    private void startPlayer() {
        if (player != null) return;
        AudioPlayer p = new AudioPlayer(this, sendPayload >= 0 ? sendPayload : core.defaultPayload());
        player = p;
        audioPlayer = p;
        p.startPlayback(0);
    }

    private void stopPlayer() {
        AudioPlayer p = player;
        player = null;
        if (audioPlayer == p) audioPlayer = null;
        if (p != null) {
            try {
                p.terminatePlayback(this);
            } catch (Throwable e) {
                core.logException(3, "ep.stop player", e);
            }
        }
    }

    /**
     * Starts or stops the recorder as the call state, the directions and hold allow.
     */
    private void updateSending() {
        boolean stateOk = state >= 12 && state < 15 || (state >= 10 && state < 15 && core.earlyMediaLevel >= 4);
        boolean send = stateOk && canSend();
        if (send && recorder == null) startRecorder();
        else if (!send && recorder != null) {
            logMessage(4, "EVENT,audio sending paused");
            stopRecorder();
        }
    }

    private void startRecorder() {
        AudioRecorder shared = core.recorder;
        if (core.conferenceMode >= 3 && shared != null && !shared.finished && !shared.stopRequested) {
            shared.assignEp(this);
            recorder = shared;
            return;
        }
        AudioRecorder rec = new AudioRecorder(this);
        recorder = rec;
        boolean ok = false;
        if (core.openThreadMode == 1 || core.openThreadMode == 3) {
            // the recorder thread does the open itself
            rec.startThread();
            ok = rec.openEx(this, false, 0, false, 1, 2000, 7);
        } else {
            for (int f = 0; f < 3 && !ok; f++) ok = rec.openEx(this, false, f, false, 1, 2000, 7);
            if (ok) rec.startThread();
        }
        if (!ok) {
            logMessage(2, "WARNING,audio recorder cannot be opened");
            recorder = null;
            try {
                rec.closeOnTerminate(this);
            } catch (Throwable e) {
            }
            return;
        }
        if (core.conferenceMode >= 3) core.recorder = rec;
    }

    private void stopRecorder() {
        AudioRecorder rec = recorder;
        recorder = null;
        if (rec != null) {
            try {
                rec.closeOnTerminate(this);
            } catch (Throwable e) {
                core.logException(3, "ep.stop recorder", e);
            }
        }
    }

    public final boolean isMuted() {
        return muteState == 1 || muteState == 4;
    }

    // ===== RTP

    /**
     * Sends one RTP packet the recorder built (len bytes, the payload at offset) toward the far end. The
     * session stamps its own sequence, timestamp and SSRC on audio packets (the recorder leaves them to it),
     * renumbers the payload type, adds SRTP, and keeps the pace of one packet per frame interval.
     */
    public final boolean sendRtp(Object socket, int kind, byte[] buf, int len, int offset, Object target, boolean isDtmf) {
        try {
            if (buf == null || len < 12) return false;
            AudioRecorder rec = recorder;
            boolean current = rec == null || rec.currentEp == this || rec.currentEp == null;
            if (current) pace(rec);
            checkStreams();
            int step = rec != null && rec.timingBits > 0 ? rec.timingBits : 160;
            if (!isDtmf && isMuted()) {
                // the microphone is muted: nothing goes out, the time still runs
                timestamp += step;
                timestampTime = SipCore.now();
                return true;
            }
            if (silenceDetector != null && !silenceDetector.checkPacketTimeout()) lastSilenceTime = SipCore.now();
            boolean ok;
            synchronized (sendLock) {
                if (rtpOut == null || rtpOut.length < len + 64) rtpOut = new byte[len + 256];
                System.arraycopy(buf, 0, rtpOut, 0, len);
                // sequence holds the number sent last; the recorder counts it up itself only for its RFC 2833 packets
                if (!isDtmf || !current) {
                    sequence = (sequence + 1) & 0xFFFF;
                    rtpOut[2] = (byte) (sequence >> 8);
                    rtpOut[3] = (byte) sequence;
                    if (!isDtmf) {
                        rtpOut[4] = (byte) (timestamp >> 24);
                        rtpOut[5] = (byte) (timestamp >> 16);
                        rtpOut[6] = (byte) (timestamp >> 8);
                        rtpOut[7] = (byte) timestamp;
                    }
                    rtpOut[8] = (byte) (ssrc >> 24);
                    rtpOut[9] = (byte) (ssrc >> 16);
                    rtpOut[10] = (byte) (ssrc >> 8);
                    rtpOut[11] = (byte) ssrc;
                }
                // the recorder's RFC 2833 packets give the offset past their 4-byte event, which is payload too
                int hdr = offset >= 12 && offset <= len ? (isDtmf && offset == len ? len - 4 : offset) : 12;
                ok = transmitRtp(rtpOut, len, hdr, socket);
                if (!isDtmf) {
                    timestamp += step;
                    timestampTime = SipCore.now();
                }
            }
            return ok;
        } catch (Throwable e) {
            core.logException(3, "ep.sendRtp", e);
        }
        return false;
    }

    /**
     * Holds the sender to one packet per frame interval on average: a source that gives audio faster than real
     * time (a device read that does not block) is slowed down here.
     */
    private void pace(AudioRecorder rec) {
        long now = SipCore.now();
        int ival = rec != null && rec.frameInterval > 0 ? rec.frameInterval : codecInfo.ptime;
        if (ival <= 0) ival = 20;
        if (paceTime == 0 || now - paceTime > 1000 || paceTime - now > 1000) {
            paceTime = now;
            return;
        }
        paceTime += ival;
        if (paceTime < now - 100) paceTime = now - 100;
        long ahead = paceTime - now;
        if (ahead > 20) SipCore.sleepMs((int) ahead);
    }

    /**
     * Renumbers the payload type for the far end, encrypts (SRTP) and sends; pkt must have room for the tag.
     */
    private boolean transmitRtp(byte[] pkt, int len, int hdr, Object socket) throws Exception {
        int pt = pkt[1] & 0x7F;
        int rpt = ptLocalToRemote[pt];
        if (rpt >= 0 && rpt != pt) pkt[1] = (byte) ((pkt[1] & 0x80) | rpt);
        SrtpContext out = srtpOut;
        if (out != null) len = out.protect(pkt, len, hdr);
        String host;
        int port;
        if (p2pEstablished && p2pPort > 0 && p2pHost.length() > 0) {
            host = p2pHost;
            port = p2pPort;
        } else if (rtpPort > 0 && rtpHost.length() > 0) {
            host = rtpHost;
            port = rtpPort;
        } else {
            host = sdp.host;
            port = sdp.port;
        }
        UdpChannel ch = rtpChannel;
        if (ch == null && socket instanceof UdpChannel) ch = (UdpChannel) socket;
        if (ch == null) return false;
        boolean ok = ch.send(host, port, pkt, len, this);
        if (ok) {
            packetsSent++;
            bytesSent += len;
        }
        return ok;
    }

    public final void receiveAudio(String host, int port, byte[] msg, int len, int channelId, UdpChannel channel, boolean flag) {
        receivePacket(host, port, msg, len, channelId, channel, flag);
    }

    /**
     * One received datagram of the RTP channel (or of the TLS tunnel): counts it, learns the source address,
     * renumbers the payload type to the local one and hands RTP to the player. Returns true when it was RTP
     * (RTCP and packets received on hold count as handled).
     */
    public final boolean receivePacket(String host, int port, byte[] buf, int len, int channelId, Object channel, boolean flag) {
        try {
            if (buf == null || len < 12) return false;
            receivedPackets++;
            bytesReceived += len;
            lastAudioRx = SipCore.now();
            if ((buf[0] & 0xC0) != 0x80) return false;
            int pt = buf[1] & 0x7F;
            if (pt >= 72 && pt <= 76) {
                // RTCP on the RTP port (types 200..204)
                rtcpReceived++;
                return true;
            }
            if (host != null && (port != lastRecvPort || !host.equals(lastRecvHost))) {
                if (lastRecvPort > 0) logMessage(4, "EVENT,rtp source changed to " + core.hostPort(host, port));
                lastRecvHost = host;
                lastRecvPort = port;
                rtpReceiver.lastChangeTime = SipCore.timeMs();
                // symmetric RTP: a far end behind NAT told a private address, answer where the stream comes from
                if (rtpFixMode < 3 && port > 0 && (isPrivateAddress(sdp.host) && !host.equals(sdp.host) || sdp.port <= 0)) {
                    rtpHost = host;
                    rtpPort = port;
                }
            }
            long rs = ((buf[8] & 0xFFL) << 24) | ((buf[9] & 0xFFL) << 16) | ((buf[10] & 0xFFL) << 8) | (buf[11] & 0xFFL);
            int local = ptRemoteToLocal[pt];
            int clock = ptClock[local >= 0 ? local : pt];
            long ts = ((buf[4] & 0xFFL) << 24) | ((buf[5] & 0xFFL) << 16) | ((buf[6] & 0xFFL) << 8) | (buf[7] & 0xFFL);
            long arrival = SipCore.now() * clock / 1000;
            long transit = arrival - ts;
            if (rs == remoteSsrc && lastTransit != 0) {
                long d = Math.abs(transit - lastTransit);
                if (d < clock * 10L) jitter += (d - jitter) / 16.0;
            }
            if (rs != remoteSsrc) remoteSsrc = rs;
            lastTransit = transit;
            SrtpContext in = srtp;
            if (in != null) in.headerByte1 = buf[1] & 0xFF;
            if (local >= 0 && local != pt) buf[1] = (byte) ((buf[1] & 0x80) | local);
            checkStreams();
            if (!canReceive()) return true;
            AudioPlayer p = player;
            if (p == null) return false;
            return p.playFrame(this, buf, len, host, port, false);
        } catch (Throwable e) {
            core.logException(3, "ep.receivePacket", e);
        }
        return false;
    }

    private static boolean isPrivateAddress(String h) {
        if (h == null || h.length() == 0) return false;
        if (h.startsWith("10.") || h.startsWith("192.168.") || h.startsWith("127.") || h.startsWith("169.254.") || h.startsWith("100.64.")) return true;
        if (h.startsWith("172.")) {
            int dot = h.indexOf('.', 4);
            int b = dot > 4 ? SipCore.parseInt(h.substring(4, dot), 0) : 0;
            return b >= 16 && b <= 31;
        }
        String l = h.toLowerCase();
        return l.startsWith("fc") || l.startsWith("fd") || l.startsWith("fe80");
    }

    /**
     * Plays the microphone locally too (localPlayback).
     */
    public final void playLocal(boolean fromMic, byte[] pcm, int len, boolean force) {
        AudioPlayer p = player;
        if (p == null || pcm == null || len <= 0) return;
        if (!force && (muteState == 2 || muteState == 4)) return;
        p.writeAudio(pcm, len, 81);
    }

    /**
     * Writes decoded audio of the call to the call recording: local true for the microphone side, false for
     * the far end.
     */
    public final void record(boolean local, byte[] pcm, int len, boolean rtp) {
        if (pcm == null || len <= 0) return;
        if (recordMode <= 0 && recordEnabled <= 0 && core.recordAll <= 0) return;
        if (recordMode > 0) lastRecordMode = recordMode;
        core.writeRecording(this, !local, pcm, len, rtp ? 12 : 11);
    }

    // ===== DTMF

    /**
     * Sends digits as RFC 2833 telephone events: through the running recorder, or without one (on hold,
     * muted device) from a short sender thread.
     */
    public final void sendDtmfRfc2833(String digits) {
        try {
            if (digits == null || digits.length() == 0) return;
            AudioRecorder rec = recorder;
            if (rec != null && !rec.finished && !rec.stopRequested && (rec.opened || rec.sendFailState > 0)) {
                rec.queueRfcDigits(digits, this);
                return;
            }
            synchronized (dtmfLock) {
                dtmfQueue += digits;
                if (dtmfThread != null && dtmfThread.isAlive()) return;
                dtmfThread = new Thread() {
                    @Override
                    public void run() {
                        sendQueuedDtmf();
                    }
                };
                dtmfThread.setName("DtmfSender");
                dtmfThread.start();
            }
        } catch (Throwable e) {
            core.logException(3, "ep.sendDtmfRfc2833", e);
        }
    }

    private void sendQueuedDtmf() {
        try {
            byte[] pkt = new byte[16];
            while (true) {
                String d;
                synchronized (dtmfLock) {
                    if (dtmfQueue.length() == 0 || rtpChannel == null) {
                        dtmfQueue = "";
                        dtmfThread = null;
                        return;
                    }
                    d = dtmfQueue.substring(0, 1);
                    dtmfQueue = dtmfQueue.substring(1);
                }
                if (d.equals(",") || d.equals(";")) {
                    SipCore.sleepMs(core.dtmfPause > 0 && core.dtmfPause < 5000 ? (int) core.dtmfPause : 500);
                    continue;
                }
                byte code = SipCore.dtmfEventCode(d);
                long ts = timestamp;
                // 8 packets 20 ms apart, the last three with the end bit
                for (int k = 0; k < 8; k++) {
                    int duration = k >= 5 ? 160 * 5 : 160 * (k + 1);
                    pkt[0] = (byte) 0x80;
                    pkt[1] = (byte) ((k == 0 ? 0x80 : 0) | dtmfLocalPayload());
                    pkt[4] = (byte) (ts >> 24);
                    pkt[5] = (byte) (ts >> 16);
                    pkt[6] = (byte) (ts >> 8);
                    pkt[7] = (byte) ts;
                    pkt[12] = code;
                    pkt[13] = (byte) (k >= 5 ? 0x80 | 10 : 10);
                    pkt[14] = (byte) (duration >> 8);
                    pkt[15] = (byte) duration;
                    synchronized (sendLock) {
                        sequence = (sequence + 1) & 0xFFFF;
                        pkt[2] = (byte) (sequence >> 8);
                        pkt[3] = (byte) sequence;
                        pkt[8] = (byte) (ssrc >> 24);
                        pkt[9] = (byte) (ssrc >> 16);
                        pkt[10] = (byte) (ssrc >> 8);
                        pkt[11] = (byte) ssrc;
                        if (rtpOut == null || rtpOut.length < 80) rtpOut = new byte[256];
                        System.arraycopy(pkt, 0, rtpOut, 0, 16);
                        transmitRtp(rtpOut, 16, 12, null);
                    }
                    SipCore.sleepMs(20);
                }
                timestamp += 160 * 6;
                logMessage(4, "EVENT,rfc2833 dtmf sent " + d);
            }
        } catch (Throwable e) {
            core.logException(3, "ep.dtmf sender", e);
        }
        synchronized (dtmfLock) {
            dtmfThread = null;
        }
    }

    // ===== sounds played into the call

    /**
     * Hands a loaded sound (streamBuffer) or the PCM appended by playSoundBuff (playBuffer) to the voice
     * player of the recorder once the previous one finished. Runs from the media paths, at most every 100 ms.
     */
    private void checkStreams() {
        long now = SipCore.now();
        if (now - streamCheckTime < 100 && now >= streamCheckTime) return;
        streamCheckTime = now;
        recordEnabled = recordMode > 0 ? 1 : 0;
        try {
            if (voiceState > 0) return;
            // the recorder reported the end of the voice (PLAYREADY)
            if (streamState == 3) streamState = 0;
            byte[] pcm = null;
            if (streamState == 2 && streamBuffer != null && streamLength > 0) {
                pcm = soundToPcm(streamBuffer, Math.min(streamLength, streamBuffer.length));
                streamPosition = streamLength;
                streamState = 3;
            } else if (playState >= 2 && playBuffer != null && playLength > playPos) {
                synchronized (core.playLock != null ? core.playLock : streamLock) {
                    int n = Math.min(playLength, playBuffer.length) - playPos;
                    if (n > 1) {
                        pcm = new byte[n & ~1];
                        System.arraycopy(playBuffer, playPos, pcm, 0, pcm.length);
                    }
                    playPos = playLength;
                }
            }
            if (pcm != null && pcm.length > 0) {
                synchronized (core.voiceLock != null ? core.voiceLock : streamLock) {
                    voiceData = pcm;
                    voiceLength = pcm.length;
                    voiceCapacity = pcm.length;
                    voicePos = 0;
                    voiceState = 2;
                }
                logMessage(5, "EVENT,voice playback to remote queued " + SipCore.intToStr(pcm.length));
            }
        } catch (Throwable e) {
            core.logException(3, "ep.checkStreams", e);
        }
    }

    /**
     * 16-bit mono 8 kHz PCM of a sound: a WAV file (PCM 8/16 bit, A-law, mu-law, any rate and channels) is
     * converted, anything else is taken as such PCM already.
     */
    static byte[] soundToPcm(byte[] data, int len) {
        if (len >= 44 && data[0] == 'R' && data[1] == 'I' && data[2] == 'F' && data[3] == 'F' && data[8] == 'W' && data[9] == 'A' && data[10] == 'V' && data[11] == 'E') {
            int fmt = 1, ch = 1, rate = 8000, bits = 16, dataOff = -1, dataLen = 0;
            int pos = 12;
            while (pos + 8 <= len) {
                int size = (data[pos + 4] & 0xFF) | ((data[pos + 5] & 0xFF) << 8) | ((data[pos + 6] & 0xFF) << 16) | ((data[pos + 7] & 0xFF) << 24);
                if (data[pos] == 'f' && data[pos + 1] == 'm' && data[pos + 2] == 't' && pos + 24 <= len) {
                    fmt = (data[pos + 8] & 0xFF) | ((data[pos + 9] & 0xFF) << 8);
                    ch = (data[pos + 10] & 0xFF) | ((data[pos + 11] & 0xFF) << 8);
                    rate = (data[pos + 12] & 0xFF) | ((data[pos + 13] & 0xFF) << 8) | ((data[pos + 14] & 0xFF) << 16) | ((data[pos + 15] & 0xFF) << 24);
                    bits = (data[pos + 22] & 0xFF) | ((data[pos + 23] & 0xFF) << 8);
                } else if (data[pos] == 'd' && data[pos + 1] == 'a' && data[pos + 2] == 't' && data[pos + 3] == 'a') {
                    dataOff = pos + 8;
                    dataLen = size < 0 || dataOff + size > len ? len - dataOff : size;
                    break;
                }
                if (size < 0) break;
                pos += 8 + size + (size & 1);
            }
            if (dataOff < 0 || ch <= 0 || rate <= 0) return null;
            int sampleBytes = fmt == 1 ? Math.max(1, bits / 8) : 1;
            int frames = dataLen / (sampleBytes * ch);
            int outN = (int) ((long) frames * 8000 / rate);
            byte[] out = new byte[outN * 2];
            for (int i = 0; i < outN; i++) {
                int f = (int) ((long) i * rate / 8000);
                int sum = 0;
                for (int c = 0; c < ch; c++) {
                    int o = dataOff + (f * ch + c) * sampleBytes;
                    int s;
                    if (fmt == 7) s = ulawToLinear(data[o]);
                    else if (fmt == 6) s = alawToLinear(data[o]);
                    else if (sampleBytes == 1) s = ((data[o] & 0xFF) - 128) << 8;
                    else s = (short) ((data[o + sampleBytes - 2] & 0xFF) | (data[o + sampleBytes - 1] << 8));
                    sum += s;
                }
                int v = sum / ch;
                out[i * 2] = (byte) v;
                out[i * 2 + 1] = (byte) (v >> 8);
            }
            return out;
        }
        byte[] out = new byte[len & ~1];
        System.arraycopy(data, 0, out, 0, out.length);
        return out;
    }

    private static int ulawToLinear(byte b) {
        int u = ~b & 0xFF;
        int t = ((u & 0x0F) << 3) + 0x84;
        t <<= (u & 0x70) >> 4;
        return (u & 0x80) != 0 ? 0x84 - t : t - 0x84;
    }

    private static int alawToLinear(byte b) {
        int a = (b & 0xFF) ^ 0x55;
        int t = (a & 0x0F) << 4;
        int seg = (a & 0x70) >> 4;
        if (seg == 0) t += 8;
        else if (seg == 1) t += 0x108;
        else {
            t += 0x108;
            t <<= seg - 1;
        }
        return (a & 0x80) != 0 ? t : -t;
    }

    // ===== statistics

    /**
     * RTP statistics of the call as one line.
     */
    public final String getRtpStat() {
        try {
            int clock = sendPayload >= 0 ? ptClock[sendPayload] : 8000;
            int jitterMs = clock > 0 ? (int) (jitter * 1000 / clock) : 0;
            String level = levelCount > 0 ? SipCore.intToStr(levelSum / levelCount) + "/" + SipCore.intToStr(levelMax) : "-";
            levelUpdated = false;
            return "line: " + SipCore.intToStr(line)
                    + ", codec: " + core.payloadName(sendPayload) + " (" + SipCore.intToStr(sendPayload) + ")"
                    + ", received payload: " + SipCore.intToStr(recvPayload)
                    + ", local port: " + SipCore.intToStr(rtpLocalPort)
                    + ", remote: " + core.hostPort(rtpPort > 0 ? rtpHost : sdp.host, rtpPort > 0 ? rtpPort : sdp.port)
                    + ", sent: " + SipCore.longToStr(packetsSent) + " packets " + SipCore.longToStr(bytesSent) + " bytes"
                    + ", received: " + SipCore.intToStr(receivedPackets) + " packets " + SipCore.longToStr(bytesReceived) + " bytes"
                    + ", lost: " + SipCore.intToStr(lostPackets)
                    + ", jitter: " + SipCore.intToStr(jitterMs) + " ms"
                    + ", drops: " + SipCore.intToStr(drops)
                    + ", quality issues: " + SipCore.intToStr(qualityIssues)
                    + ", ssrc changes: " + SipCore.intToStr(ssrcChanges)
                    + ", rtcp: " + SipCore.intToStr(rtcpReceived)
                    + ", srtp: " + (srtp != null ? (srtp.authFailures > 0 ? "auth failures " + SipCore.intToStr(srtp.authFailures) : "yes") : "no")
                    + ", mic level: " + level
                    + (recIntervalSlow ? ", recording slow" : "");
        } catch (Throwable e) {
            core.logException(3, "ep.getRtpStat", e);
        }
        return "";
    }

    // ===== names shown for the parties

    public final String getRemoteDisplayName() {
        return remoteDisplay;
    }

    public final String getLocalDisplayName() {
        return localDisplay.length() > 0 ? localDisplay : displayName;
    }

    /**
     * The far end as shown for an incoming call: its display name, or its number.
     */
    public final String getDisplayName() {
        return getRemoteName();
    }

    public final Object getRemoteDisplay() {
        return getRemoteName();
    }

    // ===== p2p

    private SecretKeySpec p2pCipherKey() throws Exception {
        if (p2pKey == null) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            p2pKey = new SecretKeySpec(md.digest(SipCore.stringToBytes(callId + "/p2p")), "AES");
        }
        return p2pKey;
    }

    /**
     * Encrypts a packet for the direct (p2p) path into p2pBuffer: "P2", a 4-byte nonce, then the data under
     * AES-CTR with a key both sides derive from the Call-ID. Returns the length in p2pBuffer, 0 on error.
     */
    public final int encryptP2p(byte[] data, int len) {
        try {
            if (p2pBuffer == null || p2pBuffer.length < len + 6) p2pBuffer = new byte[len + 256];
            byte[] iv = new byte[16];
            if (p2pNonce < 0) p2pNonce = mediaRandom.nextInt() & 0xFFFFFFFFL;
            for (int i = 0; i < 4; i++) iv[i] = (byte) (p2pNonce >> (24 - 8 * i));
            p2pNonce = (p2pNonce + 1) & 0xFFFFFFFFL;
            if (p2pEncoder == null) p2pEncoder = Cipher.getInstance("AES/CTR/NoPadding");
            p2pEncoder.init(Cipher.ENCRYPT_MODE, p2pCipherKey(), new IvParameterSpec(iv));
            p2pBuffer[0] = 'P';
            p2pBuffer[1] = '2';
            System.arraycopy(iv, 0, p2pBuffer, 2, 4);
            return 6 + p2pEncoder.doFinal(data, 0, len, p2pBuffer, 6);
        } catch (Throwable e) {
            core.logException(4, "ep.encryptP2p", e);
        }
        return 0;
    }

    /**
     * Decrypts a packet of the direct path into out; 0 when it is not one (the channel then takes it as is).
     */
    public final int decryptP2p(byte[] in, int len, byte[] out) {
        try {
            if (len <= 6 || in[0] != 'P' || in[1] != '2' || out.length < len - 6) return 0;
            byte[] iv = new byte[16];
            System.arraycopy(in, 2, iv, 0, 4);
            if (p2pDecoder == null) p2pDecoder = Cipher.getInstance("AES/CTR/NoPadding");
            p2pDecoder.init(Cipher.DECRYPT_MODE, p2pCipherKey(), new IvParameterSpec(iv));
            return p2pDecoder.doFinal(in, 6, len - 6, out, 0);
        } catch (Throwable e) {
            core.logException(4, "ep.decryptP2p", e);
        }
        return 0;
    }

    /**
     * With p2p discovery on, knocks at the far end's own (local) address it told in its SDP: the RTP channel
     * answers the "IIC" exchange and switches to the direct path when both sides hear each other.
     */
    private void startP2pProbe() {
        try {
            if (SipCore.p2pDiscovery <= 0 || p2pEstablished || sdp.p2pId <= 0 || sdp.p2pPort <= 0 || rtpChannel == null) return;
            if (p2pLocalId <= 0) p2pLocalId = core.random(67000, 999999);
            p2pExpectedId = sdp.p2pId;
            rtpChannel.sendText(sdp.p2pHost, sdp.p2pPort, "IIC,0," + SipCore.intToStr(p2pLocalId) + ",");
            logMessage(4, "EVENT,p2p path probe to " + core.hostPort(sdp.p2pHost, sdp.p2pPort));
        } catch (Throwable e) {
            core.logException(4, "ep.p2p probe", e);
        }
    }

    // ===== video

    private int openVideo() {
        try {
            if (videoChannel != null && videoLocalPort > 0 && !videoChannel.closed) return videoLocalPort;
            UdpChannel ch = new UdpChannel(this);
            ch.channelType = 3;
            ch.setName("UDPvideo");
            int first = core.videoPortSetting > 0 ? core.videoPortSetting : (rtpLocalPort > 0 ? rtpLocalPort + 2 : 0);
            int port = ch.bind(first);
            if (port <= 0) {
                logMessage(2, "WARNING,cannot open the video rtp port");
                ch.stopChannel();
                return 0;
            }
            videoChannel = ch;
            videoLocalPort = port;
            return port;
        } catch (Throwable e) {
            core.logException(3, "ep.openVideo", e);
        }
        return 0;
    }

    private void startVideoFromSdp() {
        if (openVideo() <= 0) return;
        int h264 = core.h264Payload > 0 ? core.h264Payload : 99;
        int h263 = core.h263Payload > 0 ? core.h263Payload : 34;
        videoRemotePayload = -1;
        for (int i = 0; i < sdp.videoPayloads.length && videoRemotePayload < 0; i++) {
            String map = sdp.videoRtpmaps[i].toUpperCase();
            if (map.startsWith("H264/")) {
                videoRemotePayload = sdp.videoPayloads[i];
                videoPayload = h264;
            } else if (map.startsWith("H263/") || (map.length() == 0 && sdp.videoPayloads[i] == 34)) {
                videoRemotePayload = sdp.videoPayloads[i];
                videoPayload = h263;
            }
        }
        if (videoState < 2) {
            videoState = 2;
            core.videoSession = this;
            logMessage(3, "EVENT,video started to " + core.hostPort(sdp.videoHost, sdp.videoPort) + " payload " + SipCore.intToStr(videoPayload));
        }
    }

    /**
     * Adds video to the call: opens the video RTP channel and offers it in a re-INVITE.
     */
    public final void addVideo(int dir, int param) {
        try {
            videoDirection = dir;
            videoStoppedLocally = false;
            if (videoState == 0) videoState = 1;
            if (openVideo() <= 0) return;
            if (sdp.videoPort > 0) startVideoFromSdp();
            if (state >= 9 && state < 15) sendReinvite(true, false);
        } catch (Throwable e) {
            core.logException(3, "ep.addVideo", e);
        }
    }

    /**
     * Stops the video of the call; with update, a re-INVITE tells the far end (the video line then goes with
     * port 0).
     */
    public final void stopVideo(int dir, boolean fromRemote, boolean update) {
        try {
            boolean was = videoState > 0 || videoChannel != null;
            videoState = 0;
            videoPayload = 0;
            videoRemotePayload = -1;
            if (!fromRemote) videoStoppedLocally = true;
            if (videoChannel != null) {
                videoChannel.stopChannel();
                videoChannel = null;
                videoLocalPort = 0;
            }
            if (core.videoSession == this) core.videoSession = null;
            if (was) logMessage(3, "EVENT,video stopped (" + SipCore.intToStr(dir) + ")");
            if (was && update && state >= 12 && state < 15) sendReinvite(true, false);
        } catch (Throwable e) {
            core.logException(3, "ep.stopVideo", e);
        }
    }

    /**
     * Video RTP from the app's own encoder, sent to the far end's video address.
     */
    public final void sendVideoRtp(String srcHost, int srcPort, byte[] data, int len) {
        try {
            if (data == null || len < 12 || sdp.videoPort <= 0) return;
            if (videoChannel == null && openVideo() <= 0) return;
            if (videoRemotePayload >= 0 && core.videoPayloadRewriteRtp) data[1] = (byte) ((data[1] & 0x80) | videoRemotePayload);
            if (videoChannel.send(sdp.videoHost, sdp.videoPort, data, len, this)) {
                videoPacketsSent++;
                core.videoSentPackets++;
                core.videoSentBytes += len;
            }
        } catch (Throwable e) {
            core.logException(4, "ep.sendVideoRtp", e);
        }
    }

    /**
     * Video RTP of the far end: passed on to the local video player (videoTargetIp:videoReceivePort).
     */
    public final void receiveVideo(String host, int port, byte[] data, int len) {
        try {
            videoPacketsReceived++;
            core.videoReceivedPackets++;
            core.videoReceivedBytes += len;
            if (videoState == 1) videoState = 2;
            UdpChannel ch = videoChannel;
            int target = core.videoReceivePort;
            if (ch == null || ch.socket == null || target <= 0 || len <= 0) return;
            String ip = core.videoTargetIp != null && core.videoTargetIp.length() > 0 ? core.videoTargetIp : "127.0.0.1";
            ch.socket.send(new DatagramPacket(data, len, InetAddress.getByName(ip), target));
        } catch (Throwable e) {
            core.logException(5, "ep.receiveVideo", e);
        }
    }


    /**
     * The dialog's From and To URIs; on an outgoing call (direction 1) toUri is the called party, on an incoming
     * call (direction 0) fromUri is the caller.
     */
    public static final class Addresses {
        public String fromUri = "";
        public String toUri = "";

        public final String userOf(String uri) {
            return CallManager.userOf(uri);
        }
    }

    /**
     * The last SIP message received on this session and the SDP body it carried, if any.
     */
    public static final class ReceivedMessage {
        public String text = "";
        public String sdp = "";
    }

    /**
     * What the far end told about itself: its Session-ID and its User-Agent (or Server) header.
     */
    public static final class RemoteInfo {
        public String sessionId = "";
        public String userAgent = "";
    }

    /**
     * Set when this call was made on a REFER: who asked for it.
     */
    public static final class TransferInfo {
        public String referredBy = "";
    }

    // ===== state
    /**
     * Call states: 7 created (outgoing being set up or incoming new), 8 trying, 9 ringing, 10 early media,
     * 11 answered (ACK pending), 12 connected, 13 connected with media received, 14 connected and speaking,
     * 15 disconnecting, 16 finished, 17 to be removed. Registrations: 1 registering, 2 authenticating,
     * 3 registered, 4 unregistering, 5 unregistered, 6 failed.
     */
    public int state = 0;
    /**
     * Same value as state; the audio threads read this name.
     */
    public int callState = 0;
    /**
     * Same value as state.
     */
    public int status = 0;
    /**
     * Registration state as getAccountRegStateString shows it: -1 not initialized, 0 connecting, 1 registered,
     * 2 failed, 3 unregistered.
     */
    public int regState = -1;
    public String regStateReason = "";

    public int line = 0;
    public int lineNumber = 0;
    public String lineName = "";
    public int endpointId = 0;
    public String id = "";
    public String name = "";
    public String endpointName = "";

    /**
     * 1 for an outgoing call, 0 for an incoming one.
     */
    public int direction = 1;

    public SipCore core = null;
    public SipCore engine = null;
    public CallManager callManager = null;
    public PhoneApi phoneApi = null;
    public PhoneApi callHandler = null;

    /**
     * The SIP Call-ID.
     */
    public String callId = "";
    public String sipSessionId = "";
    public String peerName = "";
    public String description = "";
    /**
     * User-Agent (or Server) of the far end.
     */
    public String userAgent = "";
    public Addresses addresses = new Addresses();
    public ReceivedMessage lastReceived = new ReceivedMessage();
    public RemoteInfo remoteInfo = new RemoteInfo();
    public TransferInfo transferInfo = null;

    /**
     * Local hold: 0 none, 1 hold asked (re-INVITE out), 2 resume asked, 3 on hold, 4 held on both sides.
     */
    public int holdState = 0;
    /**
     * The hold value the API reports (holdState, or 4 when both sides hold).
     */
    public int hold = 0;
    /**
     * 3 while the far end holds the call (its offer is sendonly or inactive), else 0.
     */
    public int remoteHoldState = 0;
    /**
     * 0 none, 1 starting, 3 running, 2 paused by local hold, 4 paused by remote hold.
     */
    public int mediaState = 0;
    public int conference = 0;
    public boolean canReinvite = false;
    public int reinviteCount = 0;
    public int reinviteTime = 0;
    public boolean beepAllowed = true;

    // received and sent SIP messages: Kind1 INVITE, Kind2 responses to INVITE, Kind3 other requests, Kind4 other responses
    public String lastMessage = "";
    public String lastMessageKind1 = "";
    public String lastMessageKind2 = "";
    public String lastMessageKind3 = "";
    public String lastMessageKind4 = "";
    public String lastOtherMessage = "";
    public String lastOtherMessageKind1 = "";
    public String lastOtherMessageKind2 = "";
    public String lastOtherMessageKind3 = "";
    public String lastOtherMessageKind4 = "";

    /**
     * Extra SIP header lines ("Name: value", CRLF separated) added to this call's requests.
     */
    public String sipHeaders = "";
    public String sdpFields = "";
    public String sdpMediaFields = "";
    public String uui = "";

    public String quickTransferTarget = "";
    public long quickTransferTime = 0;

    // addresses: signaling (local and as seen by the server) and media
    public String localIp = "";
    public int localPort = 0;
    public String publicIp = "";
    public int publicPort = 0;
    public String mediaIp = "";
    public int mediaPort = 0;
    public String relayHost = "";
    public int relayPort = 0;
    public WebSocketHandler relay = null;
    /**
     * Signaling transport of the session: 0 UDP, 1 TCP, 2 TLS.
     */
    public int transport = 0;

    /**
     * Seconds the call has been connected.
     */
    public int duration = 0;
    public long extFlagTime = 0;
    public long timestamp = 0;
    public int firstSequence = 0;
    public byte[] extHeader = null;
    public com.lanmelio.mizudroid.codec.OpusCodec mediaConfig = null;
    public int drops = 0;
    public int qualityIssues = 0;
    public boolean speaking = false;
    public boolean speakingChanged = false;
    public boolean remoteSpeaking = false;
    public boolean remoteSpeakingChanged = false;

    // ===== signaling data used by CallManager
    boolean isAccount = false;
    // account
    String user = "";
    String authUser = "";
    String password = "";
    String passwordHash = "";
    String displayName = "";
    String domain = "";
    int domainPort = 0;
    String proxyHost = "";
    int proxyPort = 0;
    boolean explicitProxy = false;
    int expires = 0;
    boolean regWanted = false;
    long regRefreshTime = 0;
    long regRetryTime = 0;
    String regCallId = "";
    String regContact = "";
    // dialog
    String localTag = "";
    String remoteTag = "";
    String localUri = "";
    String remoteUri = "";
    String remoteTarget = "";
    String localDisplay = "";
    String remoteDisplay = "";
    List<String> routeSet = new ArrayList<String>();
    int localCSeq = 0;
    int remoteCSeq = -1;
    String peerHost = "";
    int peerPort = 0;
    Object peerConn = null;
    String remoteAllow = "";
    // the INVITE transaction
    CallManager.SipMsg invite = null;
    CallManager.Packet invitePacket = null;
    String inviteBranch = "";
    boolean provisionalReceived = false;
    boolean cancelRequested = false;
    boolean cancelSent = false;
    boolean ignored = false;
    int redirects = 0;
    int audioDirection = 2;
    // a 2xx or final response to an INVITE that is resent until the ACK comes
    String pendingResponse = "";
    CallManager.Packet pendingResponsePacket = null;
    long pendingResponseTime = 0;
    long pendingResponseInterval = 0;
    long pendingResponseUntil = 0;
    boolean pendingResponseOk = false;
    // re-INVITE: 1 hold, 2 resume, 3 refresh
    int reinvitePending = 0;
    boolean reinviteSent = false;
    long reinviteRetryTime = 0;
    boolean mediaStarted = false;
    int sdpVersion = 0;
    boolean offerInAck = false;
    long createTime = 0;
    long connectTime = 0;
    long endTime = 0;
    long finishTime = 0;
    String discReason = "";
    String localSdp = "";
    boolean bridged = false;
    boolean transferMarked = false;
    boolean conferencePending = false;
    // transfers: the call this one asked to transfer (REFER sent), and the call that sent us a REFER
    CallSession referredCall = null;
    CallSession transferSource = null;
    String referReplaces = "";
    int referState = 0;
    HashMap<String, String> params = new HashMap<String, String>();

    public CallSession(CallManager manager) {
        callManager = manager;
        core = manager.core;
        engine = manager.core;
        phoneApi = manager.phone;
        callHandler = manager.phone;
        endpointId = manager.nextEndpointId();
        id = SipCore.intToStr(endpointId);
        createTime = SipCore.now();
        timestamp = manager.randomInt() & 0x7fffffffL;
    }

    /**
     * Sets the state under all its names.
     */
    final void setStateValue(int st) {
        state = st;
        callState = st;
        status = st;
    }

    /**
     * The far end's user part (the number).
     */
    public final String peer() {
        return CallManager.userOf(remoteUri);
    }

    public final String getRemoteNumber() {
        return peer();
    }

    public final String getRemoteUser() {
        return peer();
    }

    public final String getUserId() {
        return peer();
    }

    /**
     * The far end's display name, or its number when it sent none.
     */
    public final String getRemoteName() {
        if (remoteDisplay.length() > 0) return remoteDisplay;
        return peer();
    }

    public final String getCallerId() {
        return getRemoteName();
    }

    public final String getRemoteAor() {
        return CallManager.stripUri(remoteUri);
    }

    public final String getLocalAor() {
        return CallManager.stripUri(localUri);
    }

    public final String getRemoteIp() {
        if (peerHost.length() > 0) return peerHost;
        return CallManager.hostOfUri(remoteTarget);
    }

    public final int getRemotePort() {
        if (peerPort > 0) return peerPort;
        return CallManager.portOfUri(remoteTarget, 5060);
    }

    public final int getState() {
        return state;
    }

    public final String getStatusText(boolean withPeer) {
        String s = core.statusToString(state);
        if (s == null) s = "";
        if (withPeer && peer().length() > 0) s += " " + peer();
        return s;
    }

    public final String getDiscReasonText() {
        return discReason;
    }

    /**
     * 2 when the far end offered video too, else 1.
     */
    public final int getMediaType() {
        String sdpText = lastReceived.sdp;
        int i = sdpText.indexOf("m=video ");
        if (i >= 0 && !sdpText.startsWith("m=video 0 ", i)) return 2;
        return 1;
    }

    public final boolean isBridged() {
        return bridged || conference > 0;
    }

    public final boolean isMizu() {
        String ua = userAgent.toLowerCase();
        return ua.indexOf("mizu") >= 0 || ua.indexOf("webphone") >= 0;
    }

    /**
     * True while either side holds the call.
     */
    public final boolean isSuspended() {
        return holdState == 1 || holdState >= 3 || remoteHoldState >= 3 || mediaState == 2 || mediaState == 4;
    }

    /**
     * Number of other connected calls in the same conference; with all true, this call counts too.
     */
    public final int conferenceSize(boolean all) {
        if (conference <= 0 || callManager == null) return 0;
        int n = 0;
        for (CallSession s : callManager.calls) {
            if (s != null && s.conference > 0 && s.state >= 12 && s.state < 15 && (all || s != this)) n++;
        }
        return n;
    }

    public final String getDetails(boolean full) {
        String s = "LINEINFO," + SipCore.intToStr(line) + "," + getStatusText(false) + "," + callId + "," + peer() + "," + getRemoteName() + "," + (direction == 1 ? "out" : "in") + "," + SipCore.intToStr(duration);
        if (full) s += "," + getRemoteIp() + ":" + SipCore.intToStr(getRemotePort()) + "," + mediaIp + ":" + SipCore.intToStr(mediaPort) + "," + userAgent;
        return s;
    }

    /**
     * Sends a re-INVITE that offers the current media again (for example after a codec problem).
     */
    public final void reinvite() {
        if (callManager != null) callManager.command(CallManager.OP_REINVITE, this, line, "", "", "", "", false);
    }

    public final void sendReinvite(boolean force, boolean quiet) {
        if (callManager != null) callManager.command(CallManager.OP_REINVITE, this, line, force ? "1" : "0", quiet ? "1" : "0", "", "", force);
    }

    /**
     * Stops and starts the media of this call again; with reoffer, a re-INVITE follows.
     */
    public final void restartMedia(boolean reoffer) {
        if (callManager != null) callManager.command(CallManager.OP_RESTART_MEDIA, this, line, "", "", "", "", reoffer);
    }

    /**
     * A per-line parameter set on a running call (setLineParameter): kept in params, and the ones that change
     * signaling take effect at once.
     */
    public final void applyParameter(String parameter, String value) {
        try {
            params.put(parameter, value);
            if (parameter.equals("sipheader") || parameter.equals("sipheaders") || parameter.equals("header"))
                sipHeaders = core.mergeFields(sipHeaders, value, false);
            else if (parameter.equals("uui"))
                uui = value;
            else if (parameter.equals("displayname"))
                localDisplay = value;
            else if (parameter.equals("sdpfield"))
                sdpFields = core.mergeFields(sdpFields, value, true);
            else if (parameter.equals("sdpmediafield"))
                sdpMediaFields = core.mergeFields(sdpMediaFields, value, true);
            logMessage(5, "EVENT,line parameter " + parameter + " applied");
        } catch (Throwable e) {
            core.logException(3, "ep.applyParameter", e);
        }
    }

    public final void logMessage(int level, String text) {
        if (core == null || (level > 1 && level > core.logLevel)) return;
        core.log(level, text + " [ep " + id + " line " + SipCore.intToStr(line) + "]", false);
    }

}
