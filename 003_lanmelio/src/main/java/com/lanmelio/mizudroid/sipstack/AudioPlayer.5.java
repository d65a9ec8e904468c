/*
 * Turns each received audio packet into PCM for the device output and decides, packet by packet,
 * whether to queue, play, hold back or discard it. For RTP input, play() parses the header, passes
 * SRTP through the endpoint's srtp object, reports DTMF, filters loopback and SSRC changes, and
 * tracks sequence gaps, reordering through a one-packet hold slot replayed via playInner. It then
 * picks a decoder by payload type, reopening the output through reopenPlayer when the rate must
 * change, and appends PCM to decodedjitbuffer. Drop and prebuffer rules driven by
 * getBufferedSamples and the abruption score decide when that buffer reaches sendToAudioPlayer.
 */
package com.lanmelio.mizudroid.sipstack;

import android.media.AudioFormat;
import android.media.AudioTrack;
import com.lanmelio.mizudroid.codec.AudioBuffer;

// Audio output thread: checks the incoming RTP packets, restores their order, decodes the payload
// and feeds the jitter buffer and the audio output.
public final class AudioPlayer extends Thread {

	/**
	 * play() refuses every packet while this is false, adding 3 to abruption and logging only
	 * every 100th refusal through notOpenedCount.
	 */
	boolean playing=false;
	AudioTrack audioTrack=null;
	AudioFormat audioFormat=null;
	Endpoint endpoint=null;
	static int instanceCounter=0;
	boolean stopped=false;
	Mediaench mediaench=null;
	AudioQueue bufferOne=null;
	AudioQueue bufferTwo=null;
	org.b.a.y narrowDecoder=null;
	org.b.a.y codec16k=null;
	org.b.a.y codec32k=null;
	AudioBuffer bufferOne2=null;
	AudioBuffer bufferTwo2=null;
	AudioBuffer bufferThree=null;
	AudioBuffer bufferFour=null;
	gsmnative gsmncodec=null;
	GsmFallbackCodec fallbackCodec=null;
	g9main codecG9=null;
	com.lanmelio.mizudroid.audio.CodecH codecH=null;
	boolean closed=false;
	/**
	 * Disturbance score read by the prebuffer and drop rules further down. It decays at the start
	 * of each call (3 or more becomes 2, 2 becomes 1, 1 becomes 0), and each event then adds 1 to
	 * 3. Starting at 3 means the first packet already sees a score of 2.
	 */
	int abruption=3;
	long createdTime=0L;
	SilenceDetector aecFilter=null;
	/**
	 * -1 means no talk detection has run recently, 0 means the last decoded packet was judged
	 * silent and 1 means it was judged talking; fastAecCount counts packets since the last
	 * detection.
	 */
	int fastAecState=-1;
	int fastAecCount=0;
	int fastAecPrevious=-1;
	/**
	 * Reset to 0 for every decoded packet; it becomes 2 on a change to talking and 1 on a change
	 * to silence, and a value of 2 adds one to thresholddelta in the underrun check.
	 */
	int flowState=0;
	int abruptionCount=0;
	int miscount=0;
	int tjcount=0;
	int repeatTotal=0;
	int j_count12=0;
	int ssrtpfiltcount=0;
	int ssrcchanges=0;
	/**
	 * Capped sliding count of accepted SSRC changes: each accepted change adds one, each packet
	 * with the known SSRC takes one away, and changes stop being accepted once it reaches 30.
	 */
	int ssrcChangeCount=0;
	/**
	 * Counts received marker bits. Markers are penalised only while fewer than 4 have been seen,
	 * each packet without a marker subtracts 4, and from 15 on every marker is ignored.
	 */
	int markerCount=0;
	/**
	 * Inconsistency points for RTP timestamps; checking stops for good once the total reaches
	 * j_countmax (18), and a correctly incremented timestamp removes 3 points.
	 */
	int timestampValidated=0;
	int j_countmax=18;
	float gainFactor=1.0F;
	int reinviteCounter=0;
	boolean reinviteSent=false;
	int thresholdIncrease=0;
	boolean codec2_allow_an=true;
	int dropedonlyone=0;
	boolean usealtdevicename=false;
	int lastBluetoothMode=-1;
	int lastSpeakerMode=0;
	boolean dropAlgReliable=true;
	int subscount=0;
	int subscount2=0;
	byte[] spareBuffer=null;
	byte[] spareBuffer2=null;
	int reorderalg2_d=0;
	/**
	 * A value of 0 disables prebuffering; otherwise it feeds the byte limit
	 * rate*(jitterConfig+thresholddelta)/3 that ends a prebuffer phase.
	 */
	int jitterConfig=3;
	/**
	 * Collects decoded PCM from jitbufferfillsize onward until it is handed to sendToAudioPlayer;
	 * while it is null, decoded packets are discarded with a log line.
	 */
	byte[] decodedjitbuffer=null;
	byte[] decodedjitbufferbackup=null;
	int maxpacklen=0;
	/**
	 * Byte length of the last decoded packet between 5 and maxpacklen101-1 bytes, used as the
	 * per-packet unit when device fill is compared with queuesize.
	 */
	int jitbufferfill=0;
	int jwc=0;
	int maxpacklen101=1300;
	int jitbufferfillsize=0;
	int jcount=0;
	/**
	 * -15 marks that no packet has been accepted yet, so the first packet skips the sequence gap
	 * checks.
	 */
	int lastpacketseq=-15;
	int prev_rtp=-15;
	long lastTimestampRTP=0L;
	/**
	 * RTP timestamp of the last DTMF packet; one key event is reported only once although it
	 * arrives in several packets with the same timestamp.
	 */
	long lastDtmfTs=-7417L;
	/**
	 * Expected timestamp step between packets, learned from the first two timestamps; 0 means not
	 * learned yet.
	 */
	long tInc=0L;
	long tDiff=0L;
	long tInc2=0L;
	long timestampb1=0L;
	/**
	 * True while packets are collected for prebuffering instead of being sent; set again when the
	 * underrun logic re-enters prebuffering.
	 */
	boolean firstRun=true;
	/**
	 * While true, every decoded packet is discarded until one of the exit conditions of the drop
	 * phase holds.
	 */
	boolean dropping=false;
	boolean latepacket=false;
	/**
	 * Packet count the prebuffer phase waits for; adjusted after each prebuffer phase and capped
	 * at getJitterDepth().
	 */
	int maxjitterbufferfill=0;
	int thresholddelta=0;
	long firstReceivedPacketTime=0L;
	long latepacketreceived=0L;
	long lastbuffer=0L;
	boolean firstRun2=true;
	long lastdropTime=0L;
	int prebufTotal=0;
	int dropTotal=0;
	int d_marker_count=0;
	int prebufEarly=0;
	int dropEarly=0;
	long starttime=0L;
	long starttime2=0L;
	long abruptTimer=0L;
	/**
	 * Output sample rate in Hz; the decoder branches compare it with the rate their codec needs
	 * and call reopenPlayer when it is outside the band.
	 */
	float rate=8000.0F;
	int channelCount=1;
	/**
	 * prebufcount tracks how often prebuffering was re-entered soon after the last one;
	 * prebufStableCount counts calm packets and resets prebufcount to 0 after more than 200 of
	 * them.
	 */
	int prebufcount=0;
	int prebufStableCount=0;
	int maxdevicebuffersize=32000;
	int prev_payload=-8;
	int prev_payload_length=-9;
	public String currentdevicename="";
	public String lastdevicename="";
	/**
	 * Receives the decoded PCM, or the raw packet bytes for non-RTP input, which are then used as
	 * PCM unchanged.
	 */
	byte[] decodeBuf=null;
	public int payload=0;
	/**
	 * Drop thresholds: bufferSize2 caps the device fill and queuesize caps the queue length or
	 * fill-to-packet ratio; both double up to twice after prebuffer phases in which many drops
	 * occurred. bufferSize bounds the input and the jitter buffer.
	 */
	int bufferSize2=12000;
	int queuesize=30;
	int bufferSize=32000;
	boolean jitterOverflow=false;
	PhoneCore engine=null;
	long lastpacketreceived=0L;
	int burstCount=0;
	long lastOpenTime=0L;
	long ssrcChange=0L;
	int prev_payload_counter=0;
	boolean bufferEmpty=true;
	long bufferStateTime=0L;
	int lastavail=0;
	int bninccount=0;
	long lastStatTime=0L;
	int rtpFlags=0;
	int fixhdrlen=4;
	byte[] headerBuf=null;
	int timestampLen=4;
	byte[] timestampBuf=null;
	byte[] timestampBuf8=null;
	int ssrcLen=4;
	byte[] ssrcBuf=null;
	byte[] ssrcBuf8=null;
	byte[] payloadData=null;
	int bfirstpacket=0;
	long firstPacketTime=0L;
	/**
	 * Reference amount for device fill: every drop rule needs more than this, and an unknown count
	 * from getBufferedSamples is replaced by this same value, so it never triggers a drop.
	 */
	int audiotracker=320;
	int invalidPayloadCount=0;
	/**
	 * Hold slot for one packet that arrived ahead of a gap, kept until the missing packet arrives;
	 * temp_packet_len_max is the slot's allocated size.
	 */
	byte[] tpack=null;
	/**
	 * Length of the held packet; 0 means the slot is empty and -1 means the held packet is being
	 * replayed, which stops the nested call from overwriting the slot.
	 */
	int temp_packet_len=0;
	int temp_packet_len_max=0;
	byte[] second_packet=null;
	int secondpacket_len=0;
	int second_packetlen=0;
	int lostCount=0;
	int loopbackcount=0;
	int rtpHeader=0;
	int marker=0;
	int used_marker=0;
	int padding=0;
	long ssrcRTP=0L;
	/**
	 * -914 marks that no SSRC has been seen yet, which picks the "init" log text and skips the
	 * one-packet tolerance for a new SSRC.
	 */
	long last_ssrc=-914L;
	int psame=0;
	int payload_length=0;
	int c_rtp=0;
	int prevseq2=0;
	long timestampRTP=0L;
	int off=0;
	int available=0;
	/**
	 * Pinned SSRC and minimum accepted sequence number, set after repeated forward jumps when the
	 * endpoint's rtpFilterMode is 1 or 2; while non-zero they reject other packets.
	 */
	long staticssrc=0L;
	int minseqn=0;
	int rtpversion=0;
	int notOpenedCount=0;
	boolean reopenRequested=false;
	/**
	 * Incremented on every discarded or disturbed packet, including some that are still played,
	 * such as duplicates let through and packets that force a reopen.
	 */
	long total_dropped_packets=0L;
	int packetLost=0;
	boolean muted=false;
	boolean cseqIssueLogged=false;
	boolean smallLossLogged=false;
	boolean dropIssueLogged=false;
	long decodeStartTime=0L;
	long decodeTimeTotal=0L;
	long decodedFrameTotal=0L;
	long lastnobuffertime=0L;
	long lastWriteTime=0L;


	/**
	 * Returns true when the packet was consumed, even if deliberately discarded by muting, DTMF
	 * handling, holding back or jitter control, and false when it was rejected as malformed or
	 * filtered, arrived while output was closed, a reopen failed or an exception was thrown.
	 * check_secure marks RTP input; seqchecked enables the reorder and gap checks.
	 */
	public final boolean play(byte[] data_, int datalen, boolean seqchecked, boolean check_secure, String src_ip, int src_port)
	{
		// Progress marker included in the exception log at the end, so a failure can be located
		// within this long method.
		int stage=0;
		try {

		// In play modes 0 and 2 packets are decoded only to feed the recorder; with no recording
		// active they are accepted without any processing.
		if (engine.audioPlayMode==0 || engine.audioPlayMode==2) {
			if (engine.voiceRecording<=0) return true;	// skip play
		}

		// callState 15 and above rejects the packet; for RTP with earlyMedia off, states 7 to 11
		// accept it unplayed.
		if (endpoint!=null && endpoint.callState>=15)  return false;

		if (engine.earlyMedia<=0)
			if (endpoint!=null && endpoint.callState<12 && endpoint.callState>=7 && check_secure) return true;    // skip play

		// Streaming mode 1 forwards the whole received packet to streamHost:streamPort; the socket
		// is created and bound on first use and kept on the engine.
		if (engine.streamPort>0 && engine.streamMode==1)
		{
			if (engine.streamSocket==null)
			{
				engine.streamSocket = new UdpSocketThread(engine);
				engine.streamSocket.mode=14;
				engine.streamSocket.bind(engine.streamLocalAddress);
			}
			if (engine.streamSocket.sendData(engine.streamHost, engine.streamPort, data_, datalen, null) && engine.rtpLogLevel>=9)
				log(9,"EVENT, sent incoming streaming audio "+PhoneCore.str(datalen)+" bytes rtp data from port "+PhoneCore.str(engine.streamSocket.localPort)+" to "+engine.streamHost+":"+PhoneCore.str(engine.streamPort));
		}

		// Decay step: a score of 5 from the previous packet becomes 2, 2 becomes 1 and 1 becomes
		// 0, so disturbances fade within two clean packets.
		if (abruption>2) abruption=2;
		else if (abruption>1) abruption=1;
		else abruption=0;

		// Adding 3 here means the next packet still starts with a score of 2 after the decay.
		if (!playing)
		{
			notOpenedCount++;
			if (notOpenedCount%100==0)	log(5,"EVENT,audio out is not opened on play try");
			abruption+=3;
			return false;
		}

		// Mute states 4 and 2 discard the packet and, with jitterConfig non-zero, restart
		// prebuffering so playback resumes with a fresh buffer after unmute.
		if (endpoint!=null && (endpoint.muteState==4 || endpoint.muteState==2))	// mute
		{
			if (jitterConfig!=0) { firstRun=true; bfirstpacket=0; firstPacketTime=0L; }
			dropping = false;
			latepacket = false;
			abruption+=3;
			jcount=0;
			jitbufferfillsize=0;
			total_dropped_packets++;
			if (!muted) { muted = true; log(3, "EVENT,ep is muted "+PhoneCore.str(endpoint.muteState)); }
			return true;
		}

		// A speaker mode change discards this packet and reopens the output; a failed reopen
		// returns false.
		if (lastSpeakerMode!=engine.speakerMode)
		{
			total_dropped_packets++;
			lastSpeakerMode=engine.speakerMode;
			log(3,"EVENT,changing speakermode to "+PhoneCore.str(engine.speakerMode));
			if (!reopenPlayer(7432)) return false;
		}

		// A pending reopen request takes priority; otherwise a conference call running wideband
		// Opus is switched to opus8 at 8000 Hz, because the reopen uses the current rate and
		// payload.
		if (reopenRequested)
		{
			reopenRequested=false;
			if (!reopenPlayer(557198)) return false;
		}
		else if (endpoint!=null && endpoint.conferenceCount>0 && rate>9000 && (payload==engine.opus48Payload || payload==engine.opus24Payload || payload==engine.opus16Payload)  )
		{
			total_dropped_packets++;
			log(4,"WARNING, wideband opus play codec on conf. chaning to narrowband");
			rate=8000;
			payload=engine.opus8Payload;
			if (!reopenPlayer(55719)) return false;
		}

		// Only the change into bluetooth mode 8 from a mode below 8 other than 2 forces a reopen;
		// lastBluetoothMode is stored only here.
		if (engine.bluetoothMode==8 && lastBluetoothMode<8 && lastBluetoothMode!=2)
		{
			total_dropped_packets++;
			lastBluetoothMode=engine.bluetoothMode;
			log(3,"EVENT,changing bluetoothmode  to "+PhoneCore.str(engine.bluetoothMode));
			if (!reopenPlayer(9432)) return false;
		}

		// Limits: at least 10 bytes, at least 13 for RTP, at most bufferSize/3 (10666 with the
		// default 32000) and at most 16000 bytes.
		if (datalen<10 || (check_secure && datalen<13) || (datalen > bufferSize/3) || datalen>16000)
		{
			if (engine.logLevel>4)
			{
				if (datalen<5) log(5,"EVENT, (rtp) packet_length is "+PhoneCore.str(datalen));
				else log(4,"WARNING, (rtp) packet_length is "+PhoneCore.str(datalen));
			}
			total_dropped_packets++;
			abruption++;
			return false;
		}

		if (engine.logLevel>=5) decodeStartTime=PhoneCore.now();

		payload_length=0;
		codec2_allow_an=check_secure;
		// Non-RTP input skips header parsing and decoding and is copied as PCM straight to
		// decodeBuf; payload keeps the value from the last RTP packet.
		if (!check_secure)	// non rtp packet
		{
			System.arraycopy(data_, 0, decodeBuf,0, datalen);
			payload_length=datalen;
		}
		else
		{
		stage=1;
		// The first four bytes hold the fixed RTP header word. For a word 0x80081234: version
		// 0x80081234>>>30 = 2, marker (>>>23)&1 = 0, payload type (>>>16)&0x7f = 8, sequence
		// 0x1234 = 4660.
		System.arraycopy(data_, 0, headerBuf,0, fixhdrlen);

		stage=2;
		rtpHeader = ByteConverter.readInt(headerBuf);
		stage=3;
		rtpversion = (rtpHeader >>> 30) & 0x3;
		if (rtpversion!=1 && rtpversion!=2)
		{
			if (engine.logLevel>4) log(4,"WARNING, (rtp) invalid rtp version "+PhoneCore.str(rtpversion)+" len: "+PhoneCore.str(datalen)+" ("+PhoneCore.hex(data_, datalen)+" from "+src_ip+":"+PhoneCore.str(src_port)+")");
			total_dropped_packets++;
			abruption++;
			return false;
		}

		padding = (rtpHeader >>> 29) & 0x1;

		marker = (rtpHeader >>> 23) & 0x1;
		used_marker = marker;
		// After ten markers, further marker bits are not counted as a restart in the SSRC
		// tolerance check below, though marker itself still feeds the marker logic.
		if (marker>0 && markerCount>=10)
		{
			markerCount++;
			used_marker=0;
		}
		payload = (rtpHeader >>> 16) & 0x7f;
		prev_rtp=c_rtp;
		c_rtp = rtpHeader & 0xffff;
		if (engine.rtpLogLevel>=10) log(10,"EVENT, (rtp) xxxxx rtp rec "+PhoneCore.str(datalen)+" "+PhoneCore.str(c_rtp));
		off=fixhdrlen;

		stage=4;
		// The four timestamp bytes go to positions 4 to 7 of an eight-byte buffer before readLong,
		// so the timestamp is read as a long instead of a signed int; the SSRC below is read the
		// same way.
		System.arraycopy(data_, off, timestampBuf,0, timestampLen);
		System.arraycopy(timestampBuf,0, timestampBuf8,4, 4);
		timestampRTP = ByteConverter.readLong(timestampBuf8);
		off+=timestampLen;

		int ssrcStage=5;
		stage=6;
		System.arraycopy(data_, off, ssrcBuf,0, ssrcLen);
		System.arraycopy(ssrcBuf,0, ssrcBuf8,4, 4);
		ssrcRTP = ByteConverter.readLong(ssrcBuf8);
		off+=ssrcLen;

		stage=7;
		// Padding: the last byte gives the padding count, removed only when it fits. Example:
		// 176-byte packet, 12-byte header, last byte 4 gives payload 164-4 = 160.
		payload_length=datalen-off;
		if (padding>0)
		{
			padding = 0xff & data_[datalen-1];
			if (padding>0 && padding<=payload_length)
				payload_length-=padding;
		}

		// SRTP path: the authentication tag length is removed from the payload before any other
		// step; any throw from the srtp calls discards the packet.
		if (engine.srtpMode==2 && endpoint!=null && endpoint.srtp!=null)
		{
			try {
			payload_length-=endpoint.srtp.authTagLength;

			// With srtpSsrcCheck above 1, a known remote SSRC is fixed and packets from another
			// SSRC are dropped; otherwise the first SSRC seen, or any new one when the check is
			// below 2, is adopted.
			if (engine.srtpSsrcCheck>1 && ssrcRTP!=endpoint.srtp.remoteSsrc && endpoint.srtp.remoteSsrc != -1L)
			{
				total_dropped_packets++;
				abruption++;
				log(1,"WARNING, (rtp) ssrc change detected");
				return false;
			}
			if (endpoint.srtp.remoteSsrc != ssrcRTP && (endpoint.srtp.remoteSsrc == -1L || engine.srtpSsrcCheck<2))
				endpoint.srtp.remoteSsrc = ssrcRTP;

			// The packet index comes from extendSequence over the 16-bit sequence and is stored
			// before authenticate and decrypt run on this packet.
			endpoint.srtp.packetIndex = extendSequence((long)c_rtp);
			endpoint.srtp.lastSeq = (char)c_rtp;
			endpoint.srtp.updateSequence((char)c_rtp);

			endpoint.srtp.authenticate(data_, datalen);

			// Only the payload part is copied out, decrypted with the SSRC cast to int, and
			// written back into data_ at the same offset for the code below.
			byte[] temp_plain = new byte[payload_length];
			System.arraycopy(data_,off,temp_plain,0,payload_length);

			endpoint.srtp.decrypt(temp_plain, (int)ssrcRTP);

			System.arraycopy(temp_plain,0,data_,off,temp_plain.length);
			payload_length=temp_plain.length;
			} catch (Throwable e) {
				engine.logException(4,"audioplayer srtp",e);
				total_dropped_packets++;
				abruption++;
				return false;
			}
		}

		// Padding and the tag can leave nothing; an empty or negative payload is dropped.
		if (payload_length<=0)
		{
			if (engine.logLevel>4) log(4,"WARNING, (rtp) payload_length is "+PhoneCore.str(payload_length)+" on play");
			total_dropped_packets++;
			abruption++;
			return false;
		}

		// Payloads of 1 to 5 bytes with the configured DTMF type, or 96 or 101, are DTMF events
		// and are never played; they always return true.
		if (payload_length>0 && payload_length<6 && (payload==engine.dtmfPayload || payload==96 || payload==101))
		{
			stage=104001;
			// An event byte from 0 to 17 at a timestamp not yet reported is sent as a
			// "DTMF,line,event" notification, with line -1 when there is no endpoint.
			if (lastDtmfTs!=timestampRTP && data_[off]>=0 && data_[off]<18)
			{
				stage=104002;
				lastDtmfTs=timestampRTP;
				String dtmf=PhoneCore.str(data_[off]);

				int dir=-1;
				if (endpoint!=null) dir=endpoint.line;

				engine.log(5,"EVENT,received dtmf raw by rtp rfc2833: "+dtmf);

				engine.sendNotification("DTMF,"+PhoneCore.str(dir)+","+dtmf);
				engine.log(1,"EVENT,received DTMF: "+dtmf);
			}
			lastDtmfTs=timestampRTP;
			return true;
		}
		else if (payload_length<10 && payload!=engine.opus8Payload && payload!=engine.opus16Payload && payload!=engine.opus48Payload && payload!=engine.opus24Payload)
		{
			// Below 10 bytes only Opus payloads are accepted, since only they are let through at
			// this size.
			if (engine.logLevel>4) log(4,"WARNING, (rtp) payload length is "+PhoneCore.str(payload_length)+" with payload "+PhoneCore.str(payload));
			total_dropped_packets++;
			abruption++;
			return false;
		}

		// A packet carrying the engine's own SSRC is discarded, for at most 20 packets in a row;
		// the passing step below resets loopbackcount.
		if (engine.localSsrc==ssrcRTP && loopbackcount<20)
		{
			total_dropped_packets++;
			loopbackcount++;
			if (engine.logLevel>4) log(4,"WARNING, (rtp) media loopback detected with ssrc "+PhoneCore.str(ssrcRTP));
			return false;
		}
		// This filter stays active while ssrtpfiltcount is at most 30. A pinned SSRC rejects other
		// SSRCs, and a minimum sequence number rejects sequence numbers not above it and raises
		// the minimum for those that pass.
		if (ssrtpfiltcount<=30)
		{
			if ((staticssrc!=0 && staticssrc!=ssrcRTP) && loopbackcount<50)
			{
				total_dropped_packets++;
				ssrtpfiltcount++;
				loopbackcount++;
				engine.ssrcSkipCount++;
				if (engine.logLevel>5 || loopbackcount<2) log(5,"WARNING, (rtp) skip this ssrc "+PhoneCore.str(ssrcRTP));
				return false;
			}
			else if (minseqn!=0 && loopbackcount<50)
			{
				if (!cseqIssueLogged) { cseqIssueLogged=true; log(3,"EVENT,rtp cseq issue2 "+PhoneCore.str(minseqn)+" "+PhoneCore.str(staticssrc)+" "+PhoneCore.str(ssrcRTP));  }
				total_dropped_packets++;
				ssrtpfiltcount++;
				if (c_rtp<=minseqn)
				{
					loopbackcount++;
					if (engine.logLevel>5 || loopbackcount<2) log(5,"WARNING, (rtp) skip this cseq "+PhoneCore.str((long)c_rtp)+" minaccept: "+PhoneCore.str((long)minseqn));
					return false;
				}
				else minseqn=c_rtp;
			}
		}
		// A passing packet clears a count below 28, so the filter is switched off only after about
		// 28 to 31 consecutive rejections.
		if (ssrtpfiltcount>0 && ssrtpfiltcount<28) ssrtpfiltcount=0;
		loopbackcount=0;
		// When ssrcChange holds a time less than 10 s old, a new SSRC is accepted at once;
		// ssrcChange becomes 1, which skips the sequence gap check for this packet.
		if (last_ssrc!=ssrcRTP && ssrcChange!=0 && ssrcChange!=1 && (PhoneCore.now()-ssrcChange)<10000)
		{
			total_dropped_packets++;
			ssrcChange=1;
			if (last_ssrc!=-914) log(5,"EVENT, (rtp) new rtp ssrc is "+PhoneCore.str(ssrcRTP));
			else log(5,"EVENT, (rtp) ssrc init with "+PhoneCore.str(ssrcRTP));
			last_ssrc=ssrcRTP;
			abruption+=2;
			psame=0;
		}
		else if (last_ssrc!=ssrcRTP && ssrcChangeCount<30)
		{
			total_dropped_packets++;
			psame++;
			// The first packet with an unknown SSRC is dropped if the last packet came within 1 s
			// and had no counted marker; a second one in a row is accepted as a real change.
			if (psame<=1 && last_ssrc!=-914 && used_marker<=0 && lastpacketreceived!=0 && (PhoneCore.now()-lastpacketreceived)<=1000)
			{
				log(5,"WARNING, (rtp) rtp ssrc might change from "+PhoneCore.str(last_ssrc)+" to "+PhoneCore.str(ssrcRTP));
				return false;
			}
			if (last_ssrc!=-914) log(3,"WARNING, (rtp) rtp ssrc changed from "+PhoneCore.str(last_ssrc)+" to "+PhoneCore.str(ssrcRTP));
			else { log(5,"EVENT, (rtp) rtp ssrc is "+PhoneCore.str(ssrcRTP)); psame=0; }
			last_ssrc=ssrcRTP;
			abruption+=2;
			ssrcChangeCount++;
			if (ssrcChangeCount==30) log(5,"EVENT, (rtp) too much ssrc change ssrc "+PhoneCore.str(ssrcRTP));
			if (endpoint!=null) endpoint.ssrcChangeCount++;
		}
		else
		{
			// Packets from the known SSRC gradually restore the allowance for SSRC changes.
			if (ssrcChangeCount>0) ssrcChangeCount--;
			if (psame>0) psame=0;
		}

		// Sequence 0 after anything but 0 is only counted and logged; the gap check below exempts
		// 65535 followed by 0.
		if (c_rtp == 0 && lastpacketseq != 0)	// wrap-around
		{
			total_dropped_packets++;
			log(5,"EVENT, rtp in seq wrap "+PhoneCore.str(lastpacketseq));
		}

		packetLost = 0;
		// The gap checks run only after a first packet, outside a fresh SSRC change, and when the
		// sequence is not the next one or a wrap from 65535 to 0.
		if (lastpacketseq+1!=c_rtp && lastpacketseq!=-15 && ssrcChange!=1 && (c_rtp!=0 || lastpacketseq!=65535))
		{
			// prev_rtp is the sequence of the previous parsed packet, even a dropped one. The
			// first four repeats are dropped; miscount then runs to 14 and falls back to 8, so
			// later repeats are played. With an RTP dump active the limit is 10, wrapping from 30
			// to 14.
			if (prev_rtp==c_rtp)	// rtp duplicate
			{
				if (engine.rtpDump && engine.rtpDumpWriter!=null)
				{
					miscount++;
					if (miscount>30) miscount=14;
					if (miscount<10) { total_dropped_packets++; return false; }
				}
				else
				{
					if (engine.logLevel>4 && repeatTotal<100 && (miscount<7 || miscount%100==0))
					{
						if (tjcount>4) log(5,"WARNING, (rtp) e same cseq received ("+PhoneCore.str(miscount)+") "+PhoneCore.str(prev_rtp)+" "+PhoneCore.str(c_rtp)+" "+PhoneCore.str(datalen)+" from "+src_ip+":"+PhoneCore.str(src_port));
						tjcount++;
					}
					repeatTotal++;
					miscount++;
					if (miscount>14) miscount=8;
					if (miscount<5) { total_dropped_packets++; return false; }
				}
			}
			else if (lastpacketseq==c_rtp)
			{
				// Same duplicate rule, but against the last accepted sequence number.
				if (engine.rtpDump && engine.rtpDumpWriter!=null)
				{
					miscount++;
					if (miscount>30) miscount=14;
					if (miscount<10) return false;
				}
				else
				{
					if (engine.logLevel>4 && repeatTotal<100 && (miscount<3 || miscount%100==0))
						log(5,"WARNING, (rtp)  same cseq received ("+PhoneCore.str(miscount)+") "+PhoneCore.str(lastpacketseq)+" "+PhoneCore.str(c_rtp)+" "+PhoneCore.str(datalen)+" from "+src_ip+":"+PhoneCore.str(src_port));

					repeatTotal++;
					miscount++;
					if (miscount>14) miscount=8;
					if (miscount<5) { total_dropped_packets++; return false; }
				}
			}
			else if (seqchecked && j_count12<30)	// inconsistent rtp
			{
				// A packet up to 29 behind the newest is late. It is still decoded and played
				// after the counters, and lastpacketseq moves back to it.
				if (c_rtp<lastpacketseq && c_rtp > lastpacketseq-30)
				{
					total_dropped_packets++;

					if (engine.logLevel>3) log(4,"WARNING, (rtp)  notordered packet "+PhoneCore.str(lastpacketseq)+" "+PhoneCore.str(c_rtp));
					j_count12++;
					if (j_count12==30) log(5,"WARNING, too much rtp sequence number change");

					// If this late packet fills the gap before the held one (held 1 to 6 ahead,
					// late at most 5 behind), it is played first, then the held packet, and the
					// result of the held packet is returned.
					if (c_rtp > (lastpacketseq-6) && temp_packet_len>0 && prevseq2>c_rtp && prevseq2<c_rtp+7)
					{
						if (engine.logLevel>3) log(4,"EVENT, (rtp) recovering "+PhoneCore.str(lostCount)+" outoforder packets (stored: "+PhoneCore.str(prevseq2)+", current: "+PhoneCore.str(c_rtp)+")");

						int storedLen=temp_packet_len;
						temp_packet_len=-1;

						playInner(data_,datalen,false,true,src_ip,src_port);
						boolean tret=playInner(tpack,storedLen,false,true,src_ip,src_port);
						temp_packet_len=0;

						if (endpoint!=null && endpoint.lostPackets>0) endpoint.lostPackets--;
						return tret;
					}

					// packet is close to the current one
					if (reorderalg2_d == 1 && c_rtp > (lastpacketseq-6)) reorderalg2_d = 2;

					abruption++;
					if (endpoint!=null) endpoint.seqErrorCount+=2;
				}
				else if (c_rtp<lastpacketseq)
				{
					// More than 29 behind is treated as a jump back: penalised, but still decoded.
					total_dropped_packets++;
					j_count12++;
					if (j_count12==30) log(5,"WARNING, too much rtp sequence number change");
					abruption+=2;
					miscount=0;
					if (endpoint!=null) endpoint.seqErrorCount+=3;
					if (engine.logLevel>2) log(3,"WARNING, (rtp)  cseq received jump back "+PhoneCore.str(lastpacketseq)+" "+PhoneCore.str(c_rtp));
				}
				else if (c_rtp>lastpacketseq+280)
				{
					// A forward jump of more than 280 counts toward ssrcchanges. After 10 such
					// jumps, rtpFilterMode 1 pins the current SSRC (mode 3) and mode 2 pins the
					// current sequence as minimum (mode 4), also fixing the remote RTP address to
					// the packet source.
					total_dropped_packets++;
					j_count12++;
					if (j_count12==30) log(5,"WARNING, too much rtp sequence number change");
					abruption+=3;
					miscount=0;

					ssrcchanges++;
					if (endpoint!=null)
					{
						if (endpoint.rtpFilterMode==1)
						{
							if (ssrcchanges>=10 && ssrtpfiltcount<=20)
							{
								log(5,"WARNING, set fix ssrc to "+ssrcRTP);
								staticssrc = ssrcRTP;
								endpoint.rtpFilterMode = 3;
								if (endpoint!=null && src_port>0 && src_ip!=null)
								{
									endpoint.remoteRtpHost=src_ip;
									endpoint.remoteRtpPort=src_port;
									if (engine.logLevel>5) log(6,"EVENT, set final rtp address (91) to "+src_ip+":"+PhoneCore.str(src_port));
								}
							}
							else
							{
								endpoint.rtpFilterMode=0;
								endpoint.seqErrorCount+=2;
							}
						}
						else if (endpoint.rtpFilterMode==2)
						{
							if (ssrcchanges>=10 && ssrtpfiltcount<=20)
							{
								log(5,"WARNING, set min seqn to "+c_rtp);
								minseqn = c_rtp;
								endpoint.rtpFilterMode = 4;
								if (endpoint!=null && src_port>0 && src_ip!=null)
								{
									endpoint.remoteRtpHost=src_ip;
									endpoint.remoteRtpPort=src_port;
									if (engine.logLevel>5) log(6,"EVENT, set final rtp address (92) to "+src_ip+":"+PhoneCore.str(src_port));
								}
							}
							else
							{
								endpoint.rtpFilterMode=0;
								endpoint.seqErrorCount+=2;
							}
						}
						else endpoint.seqErrorCount+=2;
					}

					if (engine.logLevel>2) log(3,"WARNING, (rtp)  cseq received jump fwd "+PhoneCore.str(lastpacketseq)+" "+PhoneCore.str(c_rtp));
				}
				else if (reorderalg2_d>1 && c_rtp<lastpacketseq+6)
				{
					// Once the reorder mode is above 1, a gap of 1 to 5 packets ahead is not
					// played immediately; the packet is held in the slot in case the missing one
					// arrives.
					total_dropped_packets++;
					j_count12++;
					if (j_count12==30) log(5,"WARNING, too much rtp sequence number change");

					if (endpoint!=null) endpoint.seqErrorCount++;

					// If a packet is already held 1 to 6 behind this one, the held packet is
					// replayed first, then this one from second_packet, and one lost packet is
					// taken back from the endpoint's count.
					if (tpack!=null && temp_packet_len>0 && prevseq2<c_rtp && prevseq2>c_rtp-7)
					{
						if (engine.logLevel>3) log(4,"EVENT, (rtp) playback "+PhoneCore.str(lostCount)+" outoforder packetw (stored: "+PhoneCore.str(prevseq2)+", current: "+PhoneCore.str(c_rtp)+")");

						if (second_packet==null || second_packetlen<datalen)
						{
							second_packet = new byte[datalen];
							second_packetlen=datalen;
						}
						System.arraycopy(data_,0, second_packet,0, datalen);
						secondpacket_len=datalen;

						int storedLen=temp_packet_len;
						// Marking the slot as replaying keeps the nested call from storing into
						// tpack while it is being read.
						temp_packet_len=-1;

						playInner(tpack,storedLen,false,true,src_ip,src_port);
						temp_packet_len=0;

						if (endpoint.lostPackets>0) endpoint.lostPackets--;
						return playInner(second_packet,secondpacket_len,false,true,src_ip,src_port);
					}

					miscount=0;
					// Example: last 100, current 103 gives lostCount 2, which is added to the
					// endpoint's lost packets before holding.
					lostCount=c_rtp-lastpacketseq-1;
					if (endpoint!=null)
						endpoint.lostPackets+=lostCount;

					if (c_rtp==lastpacketseq+2)
					{
						if (engine.logLevel>3) log(4,"WARNING, (rtp) short lost one packet "+PhoneCore.str(c_rtp));
					}
					else
					{
						abruption++;
						if (engine.logLevel>3) log(3,"WARNING, (rtp) short  lost "+PhoneCore.str(c_rtp-lastpacketseq-1)+" packets  "+PhoneCore.str(lastpacketseq)+" "+PhoneCore.str(c_rtp));
					}

					// keep this packet until the missing one arrives
					if (tpack==null || temp_packet_len_max<datalen)
					{
						tpack = new byte[datalen];
						temp_packet_len_max=datalen;
					}
					// The packet is stored and true returned without playing; a nested call during
					// a replay does not store.
					if (temp_packet_len!=-1)
					{
						System.arraycopy(data_,0,tpack,0,datalen);
						temp_packet_len = datalen;
						prevseq2=c_rtp;
					}

					return true;
				}
				else
				{
					// Any other forward gap is counted as a loss and the packet is played;
					// packetLost = 1 is passed to the Opus decoders.
					if (!smallLossLogged) { smallLossLogged=true; log(3,"EVENT,rtp issue3 small lost");  }

					total_dropped_packets++;
					j_count12++;
					miscount=0;
					packetLost = 1;
					if (endpoint!=null)
					{
						endpoint.seqErrorCount++;
						endpoint.lostPackets+=c_rtp-lastpacketseq-1;
					}

					if (c_rtp==lastpacketseq+2)
					{
						if (engine.logLevel>3 && (bufferOne==null || !bufferOne.isRecentlyCleared()))
							log(3,"WARNING, (rtp) lost one packet "+PhoneCore.str(c_rtp));
					}
					else
					{
						// Extra penalty scales with the gap: more than 50 adds 3, more than 10
						// adds 2, more than 6 adds 1.
						if (c_rtp>lastpacketseq+50) abruption+=3;
						else if (c_rtp>lastpacketseq+10) abruption+=2;
						else if (c_rtp>lastpacketseq+6) abruption++;
						if (engine.logLevel>3) log(3,"WARNING, (rtp) lost "+PhoneCore.str(c_rtp-lastpacketseq-1)+" packets  "+PhoneCore.str(lastpacketseq)+" "+PhoneCore.str(c_rtp));
					}
				}
			}
		}
		else
		{
			// An in-order packet ends the SSRC change state and relaxes the duplicate and reorder
			// counters.
			ssrcChange=0;
			if (miscount>=3) miscount-=3;
			if (j_count12>0) j_count12--;
			if (lastpacketseq==-15)	// first packet
			{
				log(5,"EVENT, at first packet "+PhoneCore.str(datalen)+" "+PhoneCore.str(payload_length)+" "+PhoneCore.str(payload));
			}
			else if ((lastpacketseq+1==c_rtp) && temp_packet_len>0 && prevseq2==c_rtp+1)
			{
				// Current packet fills the gap just before the held one: both are played in order,
				// and the held packet's result is returned.
				if (engine.logLevel>3) log(4,"EVENT, (rtp) recovering "+PhoneCore.str(lostCount)+" outoforder packets A (stored: "+PhoneCore.str(prevseq2)+", current: "+PhoneCore.str(c_rtp)+")");

				int storedLen=temp_packet_len;
				temp_packet_len=-1;

				playInner(data_,datalen,false,true,src_ip,src_port);
				boolean tret=playInner(tpack,storedLen,false,true,src_ip,src_port);
				temp_packet_len=0;

				if (endpoint!=null && endpoint.lostPackets>0) endpoint.lostPackets--;
				return tret;
			}
		}

		// While fewer than 15 markers have been counted, the first three markers discard nothing
		// but add a penalty.
		if (markerCount<15)
		{
			if (marker<=0)
				{ if (markerCount>=4) markerCount-=4; }
			else
			{
				if (engine.logLevel>2) log(4,"EVENT, (rtp)  marker received "+PhoneCore.str(marker)+" "+PhoneCore.str(markerCount));

				if (markerCount<4) { total_dropped_packets++; abruption+=2; }
				markerCount++;

				d_marker_count++;
				if (markerCount>=15)
				{
					log(5,"WARNING, (rtp)  too much marker received "+PhoneCore.str(marker));
					marker=0;
				}
			}
		}
		else marker=0;

		// A held packet is forgotten once a newer packet passes the checks without replaying it.
		if (temp_packet_len!=0 && temp_packet_len!=-1 && c_rtp>prevseq2) { prevseq2=0; temp_packet_len=0; }
		if (ssrcChange==1) ssrcChange=0;

		// Timestamp consistency scoring. Each suspicious timestamp adds points until j_countmax is
		// reached, after which the block stops and lastTimestampRTP is no longer updated.
		if (timestampValidated<j_countmax)
		{
			if (timestampRTP==0)
			{
				timestampValidated+=2;
				if (timestampValidated>=j_countmax) log(5,"WARNING, audio player rec timestamp is not consistent because of 0 "+PhoneCore.str(lastTimestampRTP)+" "+PhoneCore.str(timestampRTP)+" "+PhoneCore.str(tInc));
			}
			else if (lastTimestampRTP!=0 && timestampRTP==lastTimestampRTP)
			{
				timestampValidated+=2;
				if (timestampValidated>=j_countmax) log(5,"WARNING, audio player rec timestamp is not consistent because same "+PhoneCore.str(lastTimestampRTP)+" "+PhoneCore.str(timestampRTP)+" "+PhoneCore.str(tInc));
			}
			else if (lastTimestampRTP!=0 && timestampRTP<=lastTimestampRTP)
			{
				timestampValidated+=3;
				if (timestampValidated>=j_countmax) log(5,"WARNING, audio player rec timestamp is not consistent because back "+PhoneCore.str(lastTimestampRTP)+" "+PhoneCore.str(timestampRTP)+" "+PhoneCore.str(tInc));
			}
			else if (tInc<=0)
			{
				timestampValidated+=1;
				if (timestampValidated>=j_countmax) log(5,"WARNING, audio player rec timestamp is not consistent because not set yet "+PhoneCore.str(lastTimestampRTP)+" "+PhoneCore.str(timestampRTP)+" "+PhoneCore.str(tInc));
				if (lastTimestampRTP!=0 )
				{
					// The step is learned from the first two timestamps and kept only between 40
					// and 2600. Example: 1000 then 1160 gives tInc 160.
					tInc=timestampRTP-lastTimestampRTP;
					if (tInc<40 || tInc>2600)
					{
						timestampValidated+=2;
						tInc=0;
						if (timestampValidated>=j_countmax) log(5,"WARNING, audio player rec timestamp is not consistent because out of normal range "+PhoneCore.str(lastTimestampRTP)+" "+PhoneCore.str(timestampRTP)+" "+PhoneCore.str(tInc));
					}
					else log(5,"EVENT, audio player rec timestamp inc set "+PhoneCore.str(lastTimestampRTP)+" "+PhoneCore.str(timestampRTP)+" "+PhoneCore.str(tInc));
				}
			}
			else
			{
				// A different step must repeat more than five times in a row (timestampb1 above 5)
				// before tInc switches to it.
				tDiff = timestampRTP-lastTimestampRTP;
				if (tDiff!=tInc)
				{
					timestampValidated+=1;
					if (timestampValidated>=j_countmax) log(5,"WARNING, audio player rec timestamp is not consistent because change "+PhoneCore.str(lastTimestampRTP)+" "+PhoneCore.str(timestampRTP)+" "+PhoneCore.str(tInc));

					if (tDiff==tInc2)
					{
						timestampb1++;
						if (timestampb1>5)
						{
							tInc=tDiff;
							log(5,"EVENT, audio player rec timestamp inc changed "+PhoneCore.str(lastTimestampRTP)+" "+PhoneCore.str(timestampRTP)+" "+PhoneCore.str(tInc));
						}
					}
					else
					{
						timestampb1=0;
						tInc2=tDiff;
					}
				}
				else if (timestampb1>0) timestampb1=0;

				// A missing span is graded in steps: with tInc 160 and last 1000, a timestamp of
				// 3000 is 2000 ahead, 12.5 steps, which lies between 8 and 16 steps and adds 1 to
				// abruption.
				if (lastTimestampRTP+tInc==timestampRTP)
				{
					if (timestampValidated>=3)
						timestampValidated-=3;
				}
				else if (lastTimestampRTP+tInc < timestampRTP)
				{
					timestampValidated+=1;
					if (timestampValidated>=j_countmax) log(5,"WARNING, audio player rec timestamp is not consistent because too much miss "+PhoneCore.str(lastTimestampRTP)+" "+PhoneCore.str(timestampRTP)+" "+PhoneCore.str(tInc));

					if (lastTimestampRTP+tInc <=  timestampRTP - tInc*7)
					{
						if (lastTimestampRTP+tInc > timestampRTP - tInc*15)
							abruption+=1;
						else if (lastTimestampRTP+tInc > timestampRTP - tInc*30)
							abruption+=2;
						else if (lastTimestampRTP+tInc > timestampRTP - tInc*50*60)
						{
							abruption+=3;
							timestampValidated+=1;
							if (timestampValidated>=j_countmax) log(5,"WARNING, audio player rec timestamp is not consistent because too much big miss "+PhoneCore.str(lastTimestampRTP)+" "+PhoneCore.str(timestampRTP)+" "+PhoneCore.str(tInc));
						}
						else
						{
							abruption+=1;
							timestampValidated+=2;
							if (timestampValidated>=j_countmax) log(5,"WARNING, audio player rec timestamp is not consistent because too much bigger miss "+PhoneCore.str(lastTimestampRTP)+" "+PhoneCore.str(timestampRTP)+" "+PhoneCore.str(tInc));
						}
					}
				}
				else if (lastTimestampRTP+tInc > timestampRTP)
				{
					timestampValidated+=1;
					if (timestampValidated>=j_countmax) log(5,"WARNING, audio player rec timestamp is not consistent because too small inc "+PhoneCore.str(lastTimestampRTP)+" "+PhoneCore.str(timestampRTP)+" "+PhoneCore.str(tInc));
				}
				else
				{
					timestampValidated+=1;
					if (timestampValidated>=j_countmax) log(5,"WARNING, audio player rec timestamp is not consistent because software error "+PhoneCore.str(lastTimestampRTP)+" "+PhoneCore.str(timestampRTP)+" "+PhoneCore.str(tInc));
				}
			}
			lastTimestampRTP=timestampRTP;
		}

		// Arrival gap since the previous accepted packet: above 250 ms, or 150 ms for network
		// types other than 3, 4 and 5, adds 1; above 500 or 250 ms adds another and logs; above
		// 1050 or 550 ms adds a third.
		if ((((PhoneCore.now()-lastpacketreceived)>250) || (engine.getNetworkType()!=3 && engine.getNetworkType()!=4 && engine.getNetworkType()!=5 && (PhoneCore.now()-lastpacketreceived)>150)) && lastpacketreceived!=0)
		{
			abruption++;
			if ((((PhoneCore.now()-lastpacketreceived)>500) || (engine.getNetworkType()!=3 && engine.getNetworkType()!=4 && engine.getNetworkType()!=5 && (PhoneCore.now()-lastpacketreceived)>250)) && lastpacketreceived!=0)
			{
				if (engine.logLevel>3)
				{
					if (marker>0) log(4,"EVENT, (rtp) receive restart afert "+PhoneCore.str(PhoneCore.now()-lastpacketreceived)+" msec");
					else log(4,"WARNING, (rtp) packet delayed with "+PhoneCore.str(PhoneCore.now()-lastpacketreceived)+" msec");
				}
				abruption++;
				if ((((PhoneCore.now()-lastpacketreceived)>1050) || (engine.getNetworkType()!=3 && engine.getNetworkType()!=4 && engine.getNetworkType()!=5 && (PhoneCore.now()-lastpacketreceived)>550)) && lastpacketreceived!=0)
					abruption++;
			}
		}

		// These are updated only after every check above has passed, so dropped packets do not
		// advance them.
		lastpacketseq=c_rtp;
		lastpacketreceived=PhoneCore.now();

		stage=8;
		// The payload is copied to payloadData so the decoders and the mode 4 stream work on a
		// separate buffer.
		System.arraycopy(data_,off,payloadData,0, payload_length);
		stage=9;

		// unknown payload with the same length as before: keep playing it with the previous payload type
		if (payload_length==prev_payload_length && prev_payload>=0 && payload!=0 && payload!=8 && payload!=3 && payload!=18
				&& (payload!=engine.codecHPayload || engine.codecHEnabled<=0) && (payload!=engine.speexNbPayload || engine.speexNbEnabled<=0)
				&& (payload!=engine.speexUwbPayload || engine.speexUwbEnabled<=0) && (payload!=engine.speexWbPayload || engine.speexWbEnabled<=0)
				&& (payload!=97 || engine.codecHEnabled<=0) && (payload!=104 || engine.speexNbEnabled<=0) && (payload!=105 || engine.speexWbEnabled<=0)
				&& (payload!=106 || engine.speexUwbEnabled<=0) && (payload!=110 || engine.opus8Enabled<=0) && (payload!=111 || engine.opus16Enabled<=0)
				&& (payload!=112 || engine.opus48Enabled<=0) && (payload!=113 || engine.opus24Enabled<=0)
				&& (engine.speexWbEnabled<=0 || payload!=engine.speexWbPayload && (payload!=105 || payload==engine.speexUwbPayload || payload==engine.speexNbPayload
						|| payload==engine.opus8Payload || payload==engine.opus16Payload || payload==engine.opus48Payload || payload==engine.opus24Payload) || !canUseWideband())
				&& (engine.speexUwbEnabled<=0 || payload!=engine.speexUwbPayload && (payload!=106 || payload==engine.speexWbPayload || payload==engine.speexNbPayload
						|| payload==engine.opus16Payload || payload==engine.opus48Payload || payload==engine.opus24Payload) || !canUseWideband())
				&& (engine.speexNbEnabled<=0 || payload!=engine.speexNbPayload && payload!=104)
				&& (engine.opus24Enabled<=0 || payload!=engine.opus24Payload && (payload!=113 || payload==engine.opus48Payload || payload==engine.opus16Payload
						|| payload==engine.opus8Payload || payload==engine.speexUwbPayload || payload==engine.speexWbPayload || payload==engine.speexNbPayload) || !canUseWideband())
				&& (engine.opus48Enabled<=0 || payload!=engine.opus48Payload && (payload!=112 || payload==engine.opus24Payload || payload==engine.opus16Payload
						|| payload==engine.opus8Payload || payload==engine.speexUwbPayload || payload==engine.speexWbPayload || payload==engine.speexNbPayload) || !canUseWideband())
				&& (engine.opus16Enabled<=0 || payload!=engine.opus16Payload && (payload!=111 || payload==engine.opus24Payload || payload==engine.opus48Payload
						|| payload==engine.opus8Payload || payload==engine.speexUwbPayload || payload==engine.speexWbPayload || payload==engine.speexNbPayload) || !canUseWideband())
				&& (engine.opus8Enabled<=0 || payload!=engine.opus8Payload && payload!=110) && payload!=19 && payload!=13)
		{
			// The condition above holds only for a type other than 0, 8, 3, 18, 19 and 13 that no
			// enabled codec setting claims, at the same length as the last played packet; it is
			// decoded as the previous type. After more than 8 such packets, a wideband type with
			// wideband unusable triggers one reinvite without wideband.
			if (++reinviteCounter>8 && !reinviteSent && !canUseWideband() && endpoint!=null && endpoint.canReinvite && endpoint.lastReinviteTime==0L
				&& (payload==engine.speexWbPayload || payload==engine.speexUwbPayload || payload==105 || payload==106
				|| payload==engine.opus16Payload || payload==engine.opus24Payload || payload==engine.opus48Payload || payload==111 || payload==112 || payload==113))
			{
				total_dropped_packets++;
				log(3,"WARNING,reinvite without wideband a");
				reinviteSent=true;
				if (endpoint!=null) endpoint.reinviteWithoutWideband();
			}
			payload=prev_payload;
		}

		if (endpoint!=null)
			endpoint.recvPayload = payload;

		// The payload type is logged once, at the third packet.
		if (prev_payload_counter<5)
		{
			prev_payload_counter++;
			if (prev_payload_counter==3) log(3,"EVENT,player payload is "+PhoneCore.str(payload)+" "+engine.getCodecName(engine.getCodecForPayload(payload,false)));
		}

		stage=101;
		// Streaming mode 4 forwards only the codec payload, after SRTP processing and DTMF
		// filtering.
		if (engine.streamPort>0 && engine.streamMode==4)
		{
			if (engine.streamSocket==null)
			{
				engine.streamSocket = new UdpSocketThread(engine);
				engine.streamSocket.mode=14;
				engine.streamSocket.bind(engine.streamLocalAddress);
			}
			if (engine.streamSocket.sendData(engine.streamHost, engine.streamPort, payloadData, payload_length, null) && engine.rtpLogLevel>=9)
				log(9,"EVENT, sent incoming streaming audio "+PhoneCore.str(datalen)+" bytes codec payload from port "+PhoneCore.str(engine.streamSocket.localPort)+" to "+engine.streamHost+":"+PhoneCore.str(engine.streamPort));
		}

		// G.711 turns each byte into one 16-bit sample, so payload_length doubles: 160 bytes
		// become 320.
		if (payload == 0)	// G.711 u-law
		{
			stage=102;
			PcmUtils.ulawToPcm(payloadData,decodeBuf,payload_length);
			payload_length*=2;

			// burstCount above 6 within 7 s of lastOpenTime rejects the packet rather than
			// reopening the output yet again; the same guard follows most decoders.
			if (burstCount>6 && PhoneCore.now()-lastOpenTime<7000)
			{
				total_dropped_packets++;
				abruption++;
				log(4,"WARNING,samplerate was changes too many times 1 "+PhoneCore.str(payload));
				return false;
			}
			// Narrowband codecs need an 8 kHz output; a wider one is reopened at 8000 Hz and the
			// packet continues only if that succeeds.
			if (rate>9000)
			{
				total_dropped_packets++;
				abruption++;
				rate=8000;
				if (!reopenPlayer(1)) return false;
			}
		}
		else if (payload == 8)	// G.711 a-law
		{
			stage=103;
			PcmUtils.alawToPcm(payloadData,decodeBuf,payload_length);
			payload_length*=2;		// 16 bit output

			if (burstCount>6 && PhoneCore.now()-lastOpenTime<7000)
			{
				total_dropped_packets++;
				abruption++;
				log(4,"WARNING,samplerate was changes too many times 2 "+PhoneCore.str(payload));
				return false;
			}
			if (rate>9000)
			{
				total_dropped_packets++;
				abruption++;
				rate=8000;
				if (!reopenPlayer(2)) return false;
			}
		}
		else if (payload == 3)	// gsm
		{
			stage=104;
			// The native GSM decoder is tried once; if its init fails, GsmFallbackCodec is used
			// from then on.
			if (gsmncodec==null && fallbackCodec==null)
			{
				abruption++;
				gsmncodec = new gsmnative(engine);
				if (!gsmncodec.init(false)) fallbackCodec = new GsmFallbackCodec(engine);
			}
			if (fallbackCodec!=null) payload_length=fallbackCodec.decode(payloadData,payload_length,decodeBuf);
			else payload_length=gsmncodec.decode(payloadData,payload_length,decodeBuf);
			if (burstCount>6 && PhoneCore.now()-lastOpenTime<7000)
			{
				total_dropped_packets++;
				abruption++;
				log(4,"WARNING,samplerate was changes too many times 3 "+PhoneCore.str(payload));
				return false;
			}

			if (rate>9000)
			{
				total_dropped_packets++;
				abruption++;
				rate=8000;
				if (!reopenPlayer(3)) return false;
			}
		}
		else if (payload == 18)	// g.729
		{
			stage=105;
			// Decoders are created on first use and kept for the rest of the call.
			if (codecG9==null)
			{
				total_dropped_packets++;
				abruption++;
				log(5,"EVENT, create codec 2 "+PhoneCore.str(payload));
				codecG9 = new g9main(engine);
				codecG9.init(false);
			}

			payload_length=codecG9.decode(payloadData,payload_length,decodeBuf);

			if (burstCount>6 && PhoneCore.now()-lastOpenTime<7000)
			{
				total_dropped_packets++;
				abruption++;
				log(4,"WARNING,samplerate was changes too many times 4 "+PhoneCore.str(payload));
				return false;
			}

			if (rate>9000)
			{
				abruption++;
				rate=8000;
				if (!reopenPlayer(4)) return false;
			}
		}
		else if (payload == engine.codecHPayload)
		{
			stage=106;
			// Payload 97 reaches the same decoder in a later branch.
			if (codecH==null)
			{
				total_dropped_packets++;
				abruption++;
				log(5,"EVENT, create codec 3 "+PhoneCore.str(payload));
				codecH = new com.lanmelio.mizudroid.audio.CodecH(engine);
				codecH.init(false);
			}
			payload_length=codecH.decode(payloadData,payload_length,decodeBuf);

			if (burstCount>6 && PhoneCore.now()-lastOpenTime<7000)
			{
				total_dropped_packets++;
				abruption++;
				log(4,"WARNING,samplerate was changes too many times 5 "+PhoneCore.str(payload));
				return false;
			}

			if (rate>9000)
			{
				total_dropped_packets++;
				abruption++;
				rate=8000;
				if (!reopenPlayer(5)) return false;
			}
		}
		else if (engine.opus8Enabled>0 && rate < 9000 && PhoneCore.opusAvailable &&
				(engine.opus16Enabled>0 && (payload==engine.opus16Payload || payload==111 && payload!=engine.opus48Payload && payload!=engine.opus24Payload && payload!=engine.opus8Payload && payload!=engine.speexNbPayload
				&& payload!=engine.speexWbPayload && payload!=engine.speexUwbPayload) && PhoneCore.opusAvailable
				|| engine.opus48Enabled>0 && (payload==engine.opus48Payload || payload==112 && payload!=engine.opus16Payload && payload!=engine.opus8Payload && payload!=engine.speexNbPayload
				&& payload!=engine.speexWbPayload && payload!=engine.speexUwbPayload) && PhoneCore.opusAvailable
				|| engine.opus24Enabled>0 && (payload==engine.opus24Payload || payload==113 && payload!=engine.opus16Payload && payload!=engine.opus8Payload && payload!=engine.speexNbPayload
				&& payload!=engine.speexWbPayload && payload!=engine.speexUwbPayload) && PhoneCore.opusAvailable))
		{
			// With an 8 kHz output open, 16, 24 and 48 kHz Opus packets are decoded by the
			// narrowband AudioBuffer without reopening, so the output keeps its rate.
			stage=110;
			if (bufferOne2==null)
			{
				total_dropped_packets++;
				abruption++;
				log(5,"EVENT, create codec 4 "+PhoneCore.str(payload));
				bufferOne2=new AudioBuffer();
				bufferOne2.init(engine, false, -109);
			}

			payload_length=bufferOne2.decode(payloadData,payload_length,decodeBuf,0,packetLost);
		}
		else if (engine.opus16Enabled>0 && rate>9000 && rate<18000 && PhoneCore.opusAvailable &&
				engine.opus8Enabled>0 && (payload==engine.opus8Payload || payload==110 && payload!=engine.opus48Payload && payload!=engine.opus24Payload && payload!=engine.opus16Payload
				&& payload!=engine.speexNbPayload && payload!=engine.speexWbPayload && payload!=engine.speexUwbPayload) && PhoneCore.opusAvailable)
		{
			// Likewise opus8 packets are decoded by the 16 kHz instance when the output already
			// runs between 9000 and 18000 Hz.
			stage=110;
			if (bufferTwo2==null)
			{
				total_dropped_packets++;
				abruption++;
				log(5,"EVENT, create codec 5 "+PhoneCore.str(payload)+" "+PhoneCore.str(engine.opus8Payload));
				bufferTwo2=new AudioBuffer();
				bufferTwo2.init(engine, false, -1011);
			}

			payload_length=bufferTwo2.decode(payloadData,payload_length,decodeBuf,0,packetLost);
		}
		else if (engine.opus16Enabled>0 &&
				(payload==engine.opus16Payload || payload==111 && payload!=engine.opus48Payload && payload!=engine.opus24Payload && payload!=engine.opus8Payload
				&& payload!=engine.speexNbPayload && payload!=engine.speexWbPayload && payload!=engine.speexUwbPayload) && canUseWideband() && PhoneCore.opusAvailable)
		{
			// Native 16 kHz Opus path, taken only when canUseWideband() allows it; the output is
			// reopened at 16000 Hz when outside 15000 to 17000.
			stage=109;
			if (bufferTwo2==null)
			{
				total_dropped_packets++;
				abruption++;
				log(5,"EVENT, create codec 6 "+PhoneCore.str(payload));
				bufferTwo2=new AudioBuffer();
				bufferTwo2.init(engine, false, -1011);
			}

			payload_length=bufferTwo2.decode(payloadData,payload_length,decodeBuf,0,packetLost);

			if (burstCount>6 && PhoneCore.now()-lastOpenTime<7000)
			{
				total_dropped_packets++;
				abruption++;
				log(4,"WARNING,samplerate was changes too many times 6 "+PhoneCore.str(payload));
				return false;
			}

			if (rate<15000 || rate>17000)
			{
				total_dropped_packets++;
				abruption++;
				rate=16000;
				if (!reopenPlayer(56)) return false;
			}
		}
		else if (engine.opus8Enabled>0 &&
				(payload==engine.opus8Payload || payload==110 && payload!=engine.opus48Payload && payload!=engine.opus24Payload && payload!=engine.opus16Payload
				&& payload!=engine.speexNbPayload && payload!=engine.speexWbPayload && payload!=engine.speexUwbPayload) && PhoneCore.opusAvailable)
		{
			// Narrowband Opus forces the output back to 8000 Hz.
			stage=110;
			if (bufferOne2==null)
			{
				total_dropped_packets++;
				abruption++;
				log(5,"EVENT, create codec 7 "+PhoneCore.str(payload));
				bufferOne2=new AudioBuffer();
				bufferOne2.init(engine, false, -109);
			}

			payload_length=bufferOne2.decode(payloadData,payload_length,decodeBuf,0,packetLost);

			if (burstCount>6 && PhoneCore.now()-lastOpenTime<7000)
			{
				total_dropped_packets++;
				abruption++;
				log(4,"WARNING,samplerate was changes too many times 8 "+PhoneCore.str(payload));
				return false;
			}

			if (rate>9000)
			{
				total_dropped_packets++;
				abruption++;
				rate=8000;
				if (!reopenPlayer(158)) return false;
			}
		}
		else if (engine.opus48Enabled>0 &&
				(payload==engine.opus48Payload || payload==112 && payload!=engine.opus16Payload && payload!=engine.opus8Payload && payload!=engine.speexNbPayload
				&& payload!=engine.speexWbPayload && payload!=engine.speexUwbPayload) && canUseWideband() && PhoneCore.opusAvailable)
		{
			// 48 kHz Opus reopens the output at 48000 Hz when the rate is below 47000.
			stage=1072;
			if (bufferThree==null)
			{
				abruption++;
				log(5,"EVENT, create codec 8 "+PhoneCore.str(payload));
				bufferThree=new AudioBuffer();
				bufferThree.init(engine, false, -1013);
			}

			payload_length=bufferThree.decode(payloadData,payload_length,decodeBuf,0,packetLost);
			if (burstCount>6 && PhoneCore.now()-lastOpenTime<7000)
			{
				total_dropped_packets++;
				abruption++;
				log(4,"WARNING,samplerate was changes too many times 7 "+PhoneCore.str(payload));
				return false;
			}

			if (rate<47000)
			{
				total_dropped_packets++;
				abruption++;
				rate=48000;
				if (!reopenPlayer(57)) return false;
			}
		}
		else if (engine.opus24Enabled>0 &&
				(payload==engine.opus24Payload || payload==113 && payload!=engine.opus16Payload && payload!=engine.opus8Payload && payload!=engine.speexNbPayload
				&& payload!=engine.speexWbPayload && payload!=engine.speexUwbPayload) && canUseWideband() && PhoneCore.opusAvailable)
		{
			// 24 kHz Opus keeps the output between 23000 and 25000 Hz.
			stage=1073;
			if (bufferFour==null)
			{
				total_dropped_packets++;
				abruption++;
				log(5,"EVENT, create codec 9 "+PhoneCore.str(payload));
				bufferFour=new AudioBuffer();
				bufferFour.init(engine, false, -1012);
			}

			payload_length=bufferFour.decode(payloadData,payload_length,decodeBuf,0,packetLost);
			if (burstCount>6 && PhoneCore.now()-lastOpenTime<7000)
			{
				total_dropped_packets++;
				abruption++;
				log(4,"WARNING,samplerate was changes too many times 787 "+PhoneCore.str(payload));
				return false;
			}

			if (rate<23000 || rate>25000)
			{
				total_dropped_packets++;
				abruption++;
				rate=24000;
				if (!reopenPlayer(58)) return false;
			}
		}
		else if (engine.speexWbEnabled>0 && // 16k
				(payload==engine.speexWbPayload || payload==105 && payload!=engine.speexUwbPayload && payload!=engine.speexNbPayload && payload!=engine.opus8Payload
				&& payload!=engine.opus16Payload && payload!=engine.opus48Payload && payload!=engine.opus24Payload) && canUseWideband())
		{
			stage=1074;
			// The org.b.a.y instances are set up with a mode and rate pair and decoded through
			// decodeSpeex; here mode 1 at 16000 Hz.
			if (codec16k==null)
			{
				total_dropped_packets++;
				abruption++;
				log(5,"EVENT, create codec 10 "+PhoneCore.str(payload));
				codec16k = new org.b.a.y();
				codec16k.a(1,16000);
			}

			payload_length=decodeSpeex(codec16k,payloadData,payload_length,decodeBuf);
			if (burstCount>6 && PhoneCore.now()-lastOpenTime<7000)
			{
				total_dropped_packets++;
				abruption++;
				log(4,"WARNING,samplerate was changes too many times 60077 "+PhoneCore.str(payload));
				return false;
			}

			if (rate<15000 || rate>17000)
			{
				total_dropped_packets++;
				abruption++;
				rate=16000;
				if (!reopenPlayer(6)) return false;
			}
		}
		else if (engine.speexUwbEnabled>0 && // 32k
				(payload==engine.speexUwbPayload || payload==106 && payload!=engine.speexWbPayload && payload!=engine.speexNbPayload && payload!=engine.opus8Payload
				&& payload!=engine.opus16Payload && payload!=engine.opus48Payload && payload!=engine.opus24Payload) && canUseWideband())
		{
			stage=109;
			if (codec32k==null)
			{
				total_dropped_packets++;
				abruption++;
				log(5,"EVENT, create codec 11 "+PhoneCore.str(payload));
				codec32k = new org.b.a.y();
				codec32k.a(2,32000);
			}

			payload_length=decodeSpeex(codec32k,payloadData,payload_length,decodeBuf);
			if (burstCount>6 && PhoneCore.now()-lastOpenTime<7000)
			{
				total_dropped_packets++;
				abruption++;
				log(4,"WARNING,samplerate was changes too many times 7088 "+PhoneCore.str(payload));
				return false;
			}

			if (rate<31000 || rate>33000)
			{
				total_dropped_packets++;
				abruption++;
				rate=32000;
				if (!reopenPlayer(7)) return false;
			}
		}
		else if (engine.speexNbEnabled>0 && (payload==engine.speexNbPayload || payload==104))
		{
			// The later branches accept a configured Speex or Opus type above 96 only when its
			// decoder already exists.
			stage=110;
			if (narrowDecoder==null)
			{
				total_dropped_packets++;
				abruption++;
				log(5,"EVENT, create codec 12 "+PhoneCore.str(payload));
				narrowDecoder = new org.b.a.y();
				narrowDecoder.a(0,8000);
			}

			payload_length=decodeSpeex(narrowDecoder,payloadData,payload_length,decodeBuf);
			if (burstCount>6 && PhoneCore.now()-lastOpenTime<7000)
			{
				total_dropped_packets++;
				abruption++;
				log(4,"WARNING,samplerate was changes too many times 80074 "+PhoneCore.str(payload));
				return false;
			}

			if (rate>9000)
			{
				total_dropped_packets++;
				abruption++;
				rate=8000;
				if (!reopenPlayer(8)) return false;
			}
		}
		else if (payload>96 && engine.speexNbEnabled>0 &&
				payload==engine.speexNbPayload && narrowDecoder!=null)
		{
			stage=111;
			payload_length=decodeSpeex(narrowDecoder,payloadData,payload_length,decodeBuf);
			if (burstCount>6 && PhoneCore.now()-lastOpenTime<7000)
			{
				total_dropped_packets++;
				abruption++;
				log(4,"WARNING,samplerate was changes too many times 99711 "+PhoneCore.str(payload));
				return false;
			}

			if (rate>9000)
			{
				total_dropped_packets++;
				abruption++;
				rate=8000;
				if (!reopenPlayer(9)) return false;
			}
		}
		else if (payload>96 && engine.speexWbEnabled>0 &&
				payload==engine.speexWbPayload && codec16k!=null && canUseWideband())
		{
			stage=112;
			payload_length=decodeSpeex(codec16k,payloadData,payload_length,decodeBuf);
			if (burstCount>6 && PhoneCore.now()-lastOpenTime<7000)
			{
				total_dropped_packets++;
				abruption++;
				log(4,"WARNING,samplerate was changes too many times 17110 "+PhoneCore.str(payload));
				return false;
			}

			if (rate<15000 || rate>17000)
			{
				total_dropped_packets++;
				abruption++;
				rate=16000;
				if (!reopenPlayer(10)) return false;
			}
		}
		else if (payload>96 && engine.speexUwbEnabled>0 &&
				payload==engine.speexUwbPayload && codec32k!=null && canUseWideband())
		{
			stage=113;
			payload_length=decodeSpeex(codec32k,payloadData,payload_length,decodeBuf);
			if (burstCount>6 && PhoneCore.now()-lastOpenTime<7000)
			{
				total_dropped_packets++;
				abruption++;
				log(4,"WARNING,samplerate was changes too many times 1198 "+PhoneCore.str(payload));
				return false;
			}

			if (rate<31000 || rate>33000)
			{
				total_dropped_packets++;
				abruption++;
				rate=32000;
				if (!reopenPlayer(11)) return false;
			}
		}
		else if (engine.opus16Enabled>0 && rate>15000 && rate<17000 &&
				(payload==110 || payload==111  || payload==112  || payload==113
				|| payload==engine.opus8Payload || payload==engine.opus16Payload || payload==engine.opus48Payload || payload==engine.opus24Payload) && canUseWideband() && PhoneCore.opusAvailable)
		{
			// Fallback for Opus packets whose own branches did not match: decoded at the rate
			// already open, 16 kHz here and 8 kHz in the next branch.
			stage=109;
			if (bufferTwo2==null)
			{
				total_dropped_packets++;
				abruption++;
				log(5,"EVENT, create codec 13 "+PhoneCore.str(payload));
				bufferTwo2=new AudioBuffer();
				bufferTwo2.init(engine, false, -1011);
			}

			payload_length=bufferTwo2.decode(payloadData,payload_length,decodeBuf,0,packetLost);
		}
		else if (engine.opus8Enabled>0 && rate<9000 &&
				(payload==110 || payload==111  || payload==112  || payload==113
				|| payload==engine.opus8Payload || payload==engine.opus16Payload || payload==engine.opus48Payload || payload==engine.opus24Payload) && PhoneCore.opusAvailable)
		{
			stage=110;
			if (bufferOne2==null)
			{
				total_dropped_packets++;
				abruption++;
				log(5,"EVENT, create codec 14 "+PhoneCore.str(payload));
				bufferOne2=new AudioBuffer();
				bufferOne2.init(engine, false, -109);
			}

			payload_length=bufferOne2.decode(payloadData,payload_length,decodeBuf,0,packetLost);
		}
		else if (payload>96 && engine.opus8Enabled>0 &&
				payload==engine.opus8Payload && bufferOne2!=null && PhoneCore.opusAvailable)
		{
			stage=111;
			payload_length=bufferOne2.decode(payloadData,payload_length,decodeBuf,0,packetLost);
			if (burstCount>6 && PhoneCore.now()-lastOpenTime<7000)
			{
				total_dropped_packets++;
				abruption++;
				log(4,"WARNING,samplerate was changes too many times 955 "+PhoneCore.str(payload));
				return false;
			}

			if (rate>9000)
			{
				total_dropped_packets++;
				abruption++;
				rate=8000;
				if (!reopenPlayer(209)) return false;
			}
		}
		else if (payload>96 && engine.opus16Enabled>0 &&
				payload==engine.opus16Payload && bufferTwo2!=null && canUseWideband() && PhoneCore.opusAvailable)
		{
			stage=112;
			payload_length=bufferTwo2.decode(payloadData,payload_length,decodeBuf,0,packetLost);
			if (burstCount>6 && PhoneCore.now()-lastOpenTime<7000)
			{
				total_dropped_packets++;
				abruption++;
				log(4,"WARNING,samplerate was changes too many times 1011 "+PhoneCore.str(payload));
				return false;
			}

			if (rate<15000 || rate>17000)
			{
				total_dropped_packets++;
				abruption++;
				rate=16000;
				if (!reopenPlayer(210)) return false;
			}
		}
		else if (payload>96 && engine.opus48Enabled>0 &&
				payload==engine.opus48Payload && bufferThree!=null && canUseWideband() && PhoneCore.opusAvailable)
		{
			stage=113;
			payload_length=bufferThree.decode(payloadData,payload_length,decodeBuf,0,packetLost);
			if (burstCount>6 && PhoneCore.now()-lastOpenTime<7000)
			{
				total_dropped_packets++;
				abruption++;
				log(4,"WARNING,samplerate was changes too many times 1191 "+PhoneCore.str(payload));
				return false;
			}

			if (rate<31000 || rate>33000)
			{
				total_dropped_packets++;
				abruption++;
				rate=32000;
				if (!reopenPlayer(211)) return false;
			}
		}
		else if (payload>96 && engine.opus24Enabled>0 &&
				payload==engine.opus24Payload && bufferFour!=null && canUseWideband() && PhoneCore.opusAvailable)
		{
			stage=113;
			payload_length=bufferFour.decode(payloadData,payload_length,decodeBuf,0,packetLost);
			if (burstCount>6 && PhoneCore.now()-lastOpenTime<7000)
			{
				total_dropped_packets++;
				abruption++;
				log(4,"WARNING,samplerate was changes too many times 1418 "+PhoneCore.str(payload));
				return false;
			}
			if (rate<23000 || rate>25000)
			{
				total_dropped_packets++;
				abruption++;
				rate=24000;
				if (!reopenPlayer(212)) return false;
			}
		}
		else if (payload==97)
		{
			// Payload 97 uses the same decoder as codecHPayload.
			stage=114;
			if (codecH==null)
			{
				total_dropped_packets++;
				abruption++;
				log(5,"EVENT, create codec 19 "+PhoneCore.str(payload));
				codecH = new com.lanmelio.mizudroid.audio.CodecH(engine);
				codecH.init(false);
			}
			payload_length=codecH.decode(payloadData,payload_length,decodeBuf);
			if (burstCount>6 && PhoneCore.now()-lastOpenTime<7000)
			{
				total_dropped_packets++;
				abruption++;
				log(4,"WARNING,samplerate was changes too many times 1287 "+PhoneCore.str(payload));
				return false;
			}

			if (rate>9000)
			{
				total_dropped_packets++;
				abruption++;
				rate=8000;
				if (!reopenPlayer(221)) return false;
			}
		}
		else
		{
			if (payload!=97)
			{
				// Types 19 and 13 are accepted as comfort noise and not played; any other unknown
				// type is counted, logged on the first and every 30th after 20, and may trigger
				// one reinvite without wideband.
				if (payload!=19 && payload!=13)
				{
					stage=116;
					total_dropped_packets++;
					abruption++;
					invalidPayloadCount++;
					if (invalidPayloadCount==1 || (invalidPayloadCount>20 && invalidPayloadCount%30==0))
						log(3,"EVENT,invalid payload data received "+PhoneCore.str(payload)+"  "+PhoneCore.str(datalen)+"  "+PhoneCore.str(payload_length));
					if (++reinviteCounter>8 && !reinviteSent && !canUseWideband() && endpoint!=null && endpoint.canReinvite && (payload==engine.speexWbPayload || payload==engine.speexUwbPayload || payload==105 || payload==106
						|| payload==engine.opus16Payload || payload==engine.opus24Payload || payload==engine.opus48Payload || payload==111 || payload==112 || payload==113))
					{
						log(3,"WARNING,reinvite without wideband b");
						reinviteSent=true;
						if (endpoint!=null) { endpoint.reinviteWithoutWideband(); return true; }
					}
					return true;
				}
				// comfort noise
				stage=115;
				abruption++;
				return true;
			}
			if (codecH==null)
			{
				total_dropped_packets++;
				abruption++;
				log(5,"EVENT, create codec 20 "+PhoneCore.str(payload));
				codecH = new com.lanmelio.mizudroid.audio.CodecH(engine);
				codecH.init(false);
			}
			payload_length=codecH.decode(payloadData,payload_length,decodeBuf);
			if (rate>9000)
			{
				total_dropped_packets++;
				abruption++;
				rate=8000;
				if (!reopenPlayer(222)) return false;
			}
		}
		}

		stage=117;
		// Reaching this point means the packet was decoded, so the count of undecodable packets
		// toward a reinvite starts over.
		reinviteCounter=0;
		// A playback device change picks the alternate device name when requested and set, then
		// reopens the output.
		if (engine.playbackDeviceChanged)
		{
			engine.playbackDeviceChanged=false;
			if (usealtdevicename && engine.altPlaybackDevice.length()>0)
				currentdevicename = engine.altPlaybackDevice;
			else
				currentdevicename = engine.playbackDevice;
			total_dropped_packets++;
			if (!reopenPlayer(223)) return false;
		}

		if (decodedjitbuffer==null)
		{
			abruption++;
			log(3,"EVENT,jitterbuffer not initialized");
			total_dropped_packets++;
			return true;
		}

		// Decoders report failure as a length of 0 or less; such packets are discarded but still
		// return true.
		if (payload_length<=0)
		{
			abruption++;
			log(4,"WARNING,decoded payload length is 0 zero");
			total_dropped_packets++;
			return true;
		}

		// Recording receives every decoded packet before the play mode check, which is why modes 0
		// and 2 decode when recording is active.
		if (endpoint!=null && engine.voiceRecording>0)
		{
			stage=118;
			endpoint.recordAudio(false,decodeBuf,payload_length,false);
		}

		if (engine.audioPlayMode==0 || engine.audioPlayMode==2)
		{
			return true;	// skip play
		}

		// The engine's last received payload and length are updated only on a calm packet
		// (abruption 0) of at least 160 decoded bytes.
		if ((prev_payload<0 || payload_length<0 || abruption==0) && payload>=0 && payload_length>=160 && (engine.lastRecvPayload!=payload || engine.lastRecvPayloadLength!=payload_length)) {  engine.lastRecvPayload=payload; engine.lastRecvPayloadLength=payload_length; }
		// For multi-frame decoders the length may vary, so a length change alone is not logged
		// once any of those decoders exists.
		if (prev_payload<0 || payload_length<0 || prev_payload!=payload || (prev_payload_length!=payload_length && narrowDecoder==null &&
				codec16k==null && codec32k==null && bufferOne2==null && bufferTwo2==null && bufferThree==null && bufferFour==null))
		{
			log(5,"EVENT,recv payload is "+PhoneCore.str(payload)+" with "+PhoneCore.str(payload_length)+" raw size");
			prev_payload=payload;
			prev_payload_length=payload_length;
		}

		stage=119;

		if (abruption>1 && engine.logLevel>=5)
			log(5,"EVENT,abruption is "+PhoneCore.str(abruption)+" (subs: "+PhoneCore.str(abruptionCount)+", avail: "+PhoneCore.str(available)+")");

		if (flowState!=0) flowState=0;

		// Talk state is treated as unknown after more than five packets without detection.
		if (++fastAecCount>5) fastAecState=-1;

		// Talk detection runs only on RTP input during call states 12 to 14 of a non-test call
		// without mute or hold, and below 9 kHz unless aecAllRates is set.
		if ((engine.isFastAecEnabled() || engine.aecMode==2 || engine.aecMode==4) && codec2_allow_an && endpoint!=null && !endpoint.isTest() && endpoint.mediaSession!=null && (engine.aecAllRates || rate < 9000) && endpoint.callState>=12 && endpoint.callState<15 && endpoint.muteState<=0 && endpoint.holdState<=0 && endpoint.remoteName.indexOf("-test")<0)
		{
			if (aecFilter==null)
				aecFilter = new SilenceDetector(false,engine, 2,"play","345");

			if (aecFilter!=null)
			{
				aecFilter.detect(decodeBuf,payload_length);

				if (aecFilter.isTalking())
				{
					if (!engine.remoteTalking)
					{
						engine.talkStateChanged=true;
						engine.remoteTalking=true;
					}
					fastAecState=1;
				}
				else
				{
					if (engine.remoteTalking)
					{
						engine.talkStateChanged=true;
						engine.remoteTalking=false;
					}
					fastAecState=0;
				}

				fastAecCount=0;

				// On a talk change, abruptTimer counts changes once 3 s have passed since
				// starttime2 or 8 are counted. A change adds to abruption after 3 s while fewer
				// than 8 changes or fewer than one per 3 s occurred; flowState is set while under
				// 12 changes or under one per second.
				if (fastAecPrevious!=fastAecState)
				{
					fastAecPrevious=fastAecState;
					if (abruptTimer>=8 || (PhoneCore.now()-starttime2)>=3000) abruptTimer++;

					long elapsed;
					if ((elapsed=PhoneCore.now()-starttime2)>3000 && (abruptTimer<8 || (abruptTimer*3000)/elapsed<1))
						abruption++;

					if (abruptTimer<12 || (elapsed>0 && (abruptTimer*1000)/elapsed<1))
					{
						if (fastAecState==1) flowState=2;
						else flowState=1;
					}
				}
			}
		}
		else if (fastAecState>=0)
		{
			// When detection no longer applies, the remote talk flag and all detection state are
			// cleared once.
			if (engine.remoteTalking)
			{
				engine.talkStateChanged=true;
				engine.remoteTalking = false;
			}
			fastAecState=-1;
			fastAecCount=0;
			abruptTimer=0;
			fastAecPrevious=-1;
		}

		stage=303;

		// A negative count is treated as audiotracker, which never exceeds itself, so the drop
		// rules stay idle.
		available = getBufferedSamples();
		if (available < 0)
			available = audiotracker;

		// More than 100 consecutive drops disable the two device-fill drop rules for the rest of
		// the call.
		if (dropAlgReliable && subscount>100) { dropAlgReliable=false; log(3,"WARNING,dropp alg is not reliable"); }
		else if (engine.logLevel>=5 && (lastStatTime==0 || (PhoneCore.now()-lastStatTime)>10000))
		{
			lastStatTime=PhoneCore.now();
			if (bufferOne!=null && bufferTwo!=null)
				log(5,"EVENT,audio playback stat udpqueue: "+PhoneCore.str(bufferOne.size())+" "+PhoneCore.str(bufferTwo.size())+", avail: "+PhoneCore.str(available)+", jitter: "+PhoneCore.str(jcount)+" jitterpackets: "+PhoneCore.str(jitbufferfillsize));
			else if (bufferOne!=null)
				log(5,"EVENT,audio playback stat udpqueue: "+PhoneCore.str(bufferOne.size())+", avail: "+PhoneCore.str(available)+", jitter: "+PhoneCore.str(jcount)+" jitterpackets: "+PhoneCore.str(jitbufferfillsize));
			else
				log(5,"EVENT,audio playback stat avail: "+PhoneCore.str(available)+", jitter: "+PhoneCore.str(jcount)+" jitterpackets: "+PhoneCore.str(jitbufferfillsize));
		}

		// Logs only the transitions between an empty and a non-empty device buffer, with the time
		// spent in the previous state.
		if (available<=0 && !bufferEmpty)
		{
			bufferEmpty=true;
			bninccount++;
			if (bufferOne!=null && bufferTwo!=null) log(5,"EVENT,no more available packets for the audio driver ("+PhoneCore.str(PhoneCore.now()-bufferStateTime)+") ("+PhoneCore.str(bufferOne.size())+" "+PhoneCore.str(bufferTwo.size())+", avail: "+PhoneCore.str(available)+", jitter: "+PhoneCore.str(jcount)+" jitterpackets: "+PhoneCore.str(jitbufferfillsize)+")");
			bufferStateTime=PhoneCore.now();
			lastnobuffertime=PhoneCore.now();
		}
		else if (available>0 && bufferEmpty)
		{
			bufferEmpty=false;
			if (bufferOne!=null && bufferTwo!=null) log(5,"EVENT,there are available packets for the audio driver ("+PhoneCore.str(PhoneCore.now()-bufferStateTime)+")  ("+PhoneCore.str(bufferOne.size())+" "+PhoneCore.str(bufferTwo.size())+", avail: "+PhoneCore.str(available)+", jitter: "+PhoneCore.str(jcount)+" jitterpackets: "+PhoneCore.str(jitbufferfillsize)+")");
			bufferStateTime=PhoneCore.now();
		}

		// Each disturbed packet adds 30 and each calm one removes 1; after ten disturbed packets
		// in a row the sum reaches 300 and abruption is forced to 0, so penalties stop piling up.
		if (abruption>0)
		{
			abruptionCount+=30;
			if (abruptionCount==300) log(5,"WARNING,too many subsequent abruption");
			if (abruptionCount>500) abruptionCount=500;
			if (abruptionCount>=300) abruption=0;
		}
		else
		{
			abruptionCount--;
			if (abruptionCount<0) abruptionCount=0;
		}

		// Queue trimming for bufferOne: it needs a stable stream (over 300 ms since the last late
		// packet and 1500 ms since the last prebuffer) and more than queuesize/2 entries, or a
		// quarter or a seventh when disturbed and stable much longer.
		if (!firstRun && bufferOne!=null && available>audiotracker && bufferOne.size()>1 && (PhoneCore.now()-latepacketreceived)>300 && (PhoneCore.now()-lastbuffer)>1500 &&
				(bufferOne.size()>queuesize/2 || ((abruption>1 || fastAecState==0) && (PhoneCore.now()-latepacketreceived)>4000 && (PhoneCore.now()-lastbuffer)>15000 && bufferOne.size()>queuesize/4)
				|| (abruption>2 && fastAecState==0 && (PhoneCore.now()-latepacketreceived)>40000 && bufferOne.size()>queuesize/7)))
		{
			stage=22307;

			String mod="one";

			// A queue longer than queuesize is cleared entirely; otherwise only one entry is
			// dropped.
			if (bufferOne.size()>queuesize)
			{
				mod="ALL";
				bufferOne.clear();
				abruption++;
			}
			else
				bufferOne.drop();

			total_dropped_packets++;
			if (engine.logLevel>=3) log(3,"EVENT,rtp out dropping "+mod+" udp playback packet (mark: "+PhoneCore.str(marker)+" subs: "+PhoneCore.str(subscount)+" "+PhoneCore.str(subscount2)+") ("+PhoneCore.str(datalen)+") avail "+PhoneCore.str(available)+", jitter: "+PhoneCore.str(jcount)+" packets ("+PhoneCore.str(jitbufferfillsize)+" bytes). tresholds: "+PhoneCore.str(jitbufferfill)+","+PhoneCore.str(bufferOne.size())+","+PhoneCore.str(queuesize)+", abbr: "+PhoneCore.str(abruption));
		}

		// Same trimming rule applied to bufferTwo.
		if (!firstRun && bufferTwo!=null && available>audiotracker && bufferTwo.size()>1 && (PhoneCore.now()-latepacketreceived)>300 && (PhoneCore.now()-lastbuffer)>1500 &&
				(bufferTwo.size()>queuesize/2 || ((abruption>1 || fastAecState==0) && (PhoneCore.now()-latepacketreceived)>4000 && (PhoneCore.now()-lastbuffer)>15000 && bufferTwo.size()>queuesize/4)
				|| (abruption>2 && fastAecState==0 && (PhoneCore.now()-latepacketreceived)>40000 && bufferTwo.size()>queuesize/7)))
		{
			stage=22307;

			String mod="one";

			if (bufferTwo.size()>queuesize)
			{
				mod="ALL";
				bufferTwo.clear();
				abruption++;
			}
			else
				bufferTwo.drop();

			total_dropped_packets++;
			if (engine.logLevel>=3) log(3,"EVENT,rtp out dropping q2 "+mod+" udp playback packet (mark: "+PhoneCore.str(marker)+" subs: "+PhoneCore.str(subscount)+" "+PhoneCore.str(subscount2)+") ("+PhoneCore.str(datalen)+") avail "+PhoneCore.str(available)+", jitter: "+PhoneCore.str(jcount)+" packets ("+PhoneCore.str(jitbufferfillsize)+" bytes). tresholds: "+PhoneCore.str(jitbufferfill)+","+PhoneCore.str(bufferTwo.size())+","+PhoneCore.str(queuesize)+", abbr: "+PhoneCore.str(abruption));
		}

		// Hard drop: the device holds more than bufferSize2, or two thirds of it when disturbed,
		// or more than queuesize packets measured in jitbufferfill units. Example: jitbufferfill
		// 320 and 9920 available gives 31, above 30.
		if (!firstRun && dropAlgReliable && !dropping && available>audiotracker && (PhoneCore.now()-latepacketreceived)>250 && (PhoneCore.now()-lastbuffer)>2000 && (available>bufferSize2
				|| (abruption>1 && available>bufferSize2*2/3)
				|| (jitbufferfill>0 && (available/jitbufferfill>queuesize || ((abruption>1 || fastAecState==0) && available/jitbufferfill>queuesize*2/3)))))
		{
			total_dropped_packets++;
			stage=307;
			if (endpoint!=null) endpoint.dropCount+=3;
			log(3,"EVENT,rtp out dropping avail "+PhoneCore.str(available)+" (subs: "+PhoneCore.str(subscount)+" "+PhoneCore.str(subscount2)+"), jitter: "+PhoneCore.str(jcount)+" packets ("+PhoneCore.str(jitbufferfillsize)+" bytes). tresholds: "+PhoneCore.str(jitbufferfill)+","+PhoneCore.str(queuesize)+","+PhoneCore.str(bufferSize2));

			prebufStableCount=0;
			lastdropTime=PhoneCore.now();
			subscount++;
			if (bufferOne!=null) bufferOne.clear();
			if (bufferTwo!=null) bufferTwo.clear();

			// With a high score the device buffer is flushed; if it is then small enough the
			// packet is discarded and normal playback resumes, else the drop phase starts.
			if (abruption>2)
			{
				dropedonlyone+=6;
				try {
					audioTrack.pause();
					audioTrack.flush();
					audioTrack.play();

					available = getBufferedSamples();
					if (available < 0)
						available = 0;

					if (available<330 || available<bufferSize2/3 || (jitbufferfill>0 && available/jitbufferfill<queuesize/3))
					{
						log(4,"EVENT,rtp player flush succ "+PhoneCore.str(available));
						latepacket = false;
						jcount=0;
						jitbufferfillsize=0;
						prebufStableCount=0;
						lastdropTime=PhoneCore.now();
						return true;
					}
					log(4,"EVENT,rtp player flush fail "+PhoneCore.str(available));
				} catch (Throwable e) { engine.logException(4,"rtp player flush",e); }
			}
			else
			{
				dropedonlyone+=8;
			}

			// The drop phase discards this and later packets until an exit condition below holds.
			dropping = true;
			latepacket = false;
			jcount=0;
			jitbufferfillsize=0;
			prebufStableCount=0;
			abruption++;
			lastdropTime=PhoneCore.now();
			dropTotal+=2;
			if ((PhoneCore.now()-starttime) < 17000) dropEarly+=2;
			return true;
		}

		// Soft drop: lower thresholds than the hard drop; only this packet is discarded and one
		// entry trimmed from each queue.
		if (!firstRun && dropAlgReliable && !dropping && available>audiotracker && (PhoneCore.now()-latepacketreceived)>300 && (PhoneCore.now()-lastbuffer)>1500 &&
				(available>bufferSize2/2
				|| ((abruption>1 || fastAecState==0) && (PhoneCore.now()-latepacketreceived)>4000 && (PhoneCore.now()-lastbuffer)>15000 && available>bufferSize2/3)
				|| (abruption>2 && fastAecState==0 && (PhoneCore.now()-latepacketreceived)>40000 && available>bufferSize2/5)
				|| (jitbufferfill>0 && (available/jitbufferfill>queuesize/2
					|| ((abruption>1 || fastAecState==0) && (PhoneCore.now()-latepacketreceived)>4000 && (PhoneCore.now()-lastbuffer)>15000 && available/jitbufferfill>queuesize/3)
					|| (abruption>2 && fastAecState==0 && (PhoneCore.now()-latepacketreceived)>6000 && (PhoneCore.now()-lastbuffer)>40000 && available/jitbufferfill>queuesize/5)))))
		{
			stage=2307;

			if (bufferOne!=null)
				{ if (bufferOne.size()>queuesize+2) { bufferOne.clear(); abruption++; } else bufferOne.drop(); }
			if (bufferTwo!=null)
				{ if (bufferTwo.size()>queuesize+2) { bufferTwo.clear(); abruption++; } else bufferTwo.drop(); }

			total_dropped_packets++;
			if (endpoint!=null) endpoint.dropCount++;
			if (engine.logLevel>=3) log(3,"EVENT,rtp out dropping one audio playback packet (mark: "+PhoneCore.str(marker)+" subs: "+PhoneCore.str(subscount)+" "+PhoneCore.str(subscount2)+") ("+PhoneCore.str(datalen)+") avail "+PhoneCore.str(available)+", jitter: "+PhoneCore.str(jcount)+" packets ("+PhoneCore.str(jitbufferfillsize)+" bytes). tresholds: "+PhoneCore.str(jitbufferfill)+","+PhoneCore.str(queuesize)+","+PhoneCore.str(bufferSize2)+", abbr: "+PhoneCore.str(abruption));

			subscount++;

			if (abruption>0)
				dropedonlyone++;
			else dropedonlyone+=2;

			prebufStableCount=0;
			lastdropTime=PhoneCore.now();
			dropTotal++;
			if ((PhoneCore.now()-starttime) < 17000) dropEarly++;
			abruption++;
			return true;
		}

		// The drop phase ends after 2 s, once the device fill falls below bufferSize2/8 or two
		// packets' worth, or earlier when the prebuffer target is large and packets arrive late.
		if (!firstRun && dropping && ((PhoneCore.now()-lastdropTime)>2000 || available < bufferSize2/8 || (jitbufferfill>0 && available/jitbufferfill <= 2)
				|| (maxjitterbufferfill > getJitterDepth()/3 && (PhoneCore.now()-latepacketreceived)<600 && (PhoneCore.now()-lastbuffer)<7000 && (available<bufferSize2/6 || (jitbufferfill>0 && available/jitbufferfill <= 3)))
				|| (maxjitterbufferfill > getJitterDepth()*2/3 && (PhoneCore.now()-latepacketreceived)<7000 && (available < bufferSize2/3 || (jitbufferfill>0 && available/jitbufferfill <= 5)))
				|| (maxjitterbufferfill > getJitterDepth() && (PhoneCore.now()-latepacketreceived)<600 && (PhoneCore.now()-lastbuffer)<7000 && (available < bufferSize2/2 || (jitbufferfill>0 && available/jitbufferfill <= 7)))))
		{
			stage=308;
			prebufStableCount=0;
			lastdropTime=PhoneCore.now();
			if (engine.logLevel>=3) log(4,"EVENT,rtp out dropping dropping finished");
			dropping = false;
			latepacket = false;
			abruption++;
		}
		else if (!firstRun && dropping)
		{
			// Packets discarded during the drop phase also discard anything collected in the
			// jitter buffer.
			jcount=0;
			jitbufferfillsize=0;
			abruption++;
			if (!dropIssueLogged) { dropIssueLogged=true; log(3,"EVENT,rtp issue4 dropped");  }
			total_dropped_packets++;
			return true;
		}

		// More than bufferSize/2 decoded bytes (16000 by default) are discarded.
		if (payload_length>bufferSize/2)
		{
			abruption++;
			total_dropped_packets++;
			if (engine.logLevel>=3) log(3,"EVENT,too big packet received "+PhoneCore.str(payload_length));
			return true;
		}

		// Appends only when it fits within bufferSize; otherwise the packet is lost and
		// jitterOverflow is set.
		if (jitbufferfillsize+payload_length<=bufferSize)
		{
			stage=11;
			System.arraycopy(decodeBuf,0,decodedjitbuffer,jitbufferfillsize, payload_length);
			// Packets from 5 to maxpacklen101-1 bytes update the reference length used by the
			// ratio tests; with backupDecodedAudio on they are also copied to the backup buffer.
			if (payload_length<maxpacklen101 && payload_length>4)
			{
				if (engine.backupDecodedAudio)
				{
					System.arraycopy(decodeBuf,0,decodedjitbufferbackup,0,payload_length);
				}
				maxpacklen=payload_length;
				jitbufferfill = payload_length;
			}
			jitbufferfillsize+=payload_length;
			jcount++;
			jitterOverflow=false;
		}
		else
		{
			abruption++;
			total_dropped_packets++;
			if (engine.logLevel>=3) log(3,"EVENT,jitter buffer overflow "+PhoneCore.str(payload_length)+" "+PhoneCore.str(jitbufferfillsize));
			jitterOverflow=true;
		}

		// The first packet after a series of drops logs and resets the drop series counters.
		if (subscount>0)
		{
			if (engine.logLevel>=3) log(3,"EVENT,subs dropped packet count is "+PhoneCore.str(subscount));
			subscount=0;
			subscount2=0;
		}

		subscount2++;
		stage=12;

		if (firstRun && jitterConfig!=0)
		{
			stage=301;
			// Prebuffer phase: packets collect until jcount reaches maxPrebufferPackets or exceeds
			// maxjitterbufferfill+thresholddelta, or the bytes exceed
			// rate*(jitterConfig+thresholddelta)/3 or reach maxdevicebuffersize. Example: 8000 Hz,
			// jitterConfig 3 and delta 0 gives 8000 bytes, passed at the 26th 320-byte packet.
			thresholddelta=0;
			if (abruption>2)
				thresholddelta=3;
			else if (abruption>1)
				thresholddelta=2;
			else if (abruption>0)
				thresholddelta=1;

			// still prebuffering
			if (jitterConfig!=0 && jcount<engine.maxPrebufferPackets && jcount<=maxjitterbufferfill+thresholddelta && !(jitbufferfillsize > rate*(jitterConfig+thresholddelta)/3.0F) && jitbufferfillsize<maxdevicebuffersize)
				return true;

			stage=302;
			log(3,"EVENT,prebuffering finished ("+PhoneCore.str(maxjitterbufferfill)+") at "+PhoneCore.str(jcount)+" jcount, "+PhoneCore.str(jitbufferfillsize)+" bytes, jitterconfig: "+PhoneCore.str(jitterConfig)+" maxdevicebuffersize: "+PhoneCore.str(maxdevicebuffersize));
			// firstReceivedPacketTime is reset at the end of each prebuffer, so this measures time
			// since the last prebuffer: the target shrinks by 1, 2 or 3 after 12, 30 or 110 s,
			// down to jitterConfig/2.
			if (firstReceivedPacketTime!=0 && maxjitterbufferfill>0 && (PhoneCore.now()-firstReceivedPacketTime)>12000)
			{
				if ((PhoneCore.now()-firstReceivedPacketTime)>110000)
					maxjitterbufferfill-=3;
				else if ((PhoneCore.now()-firstReceivedPacketTime)>30000)
					maxjitterbufferfill-=2;
				else
					maxjitterbufferfill--;

				if (maxjitterbufferfill<jitterConfig/2) maxjitterbufferfill=jitterConfig/2;
			}

			// If the target is at 3 or 12 and drops were frequent, bufferSize2 and queuesize are
			// doubled, at most twice in total.
			if (maxjitterbufferfill==3 && thresholdIncrease<=0 && dropedonlyone>10) { log(3,"EVENT,increase rtp packet dropp limits1 from "+PhoneCore.str(bufferSize2)+" "+PhoneCore.str(queuesize)); thresholdIncrease=1; bufferSize2*=2; queuesize*=2; }
			else if (maxjitterbufferfill==12 && thresholdIncrease<2 && dropedonlyone>60) { log(3,"EVENT,increase rtp packet dropp limits2 from "+PhoneCore.str(bufferSize2)+" "+PhoneCore.str(queuesize)); thresholdIncrease=2; bufferSize2*=2; queuesize*=2; }

			abruption++;
			// The first prebuffer leaves lastbuffer untouched; later ones set it, which holds off
			// the drop rules for a while.
			firstReceivedPacketTime=PhoneCore.now();
			latepacketreceived = firstReceivedPacketTime;
			if (firstRun2) firstRun2=false;
			else lastbuffer=latepacketreceived;

			// The target then follows getJitterTrend, always gains one and is capped at
			// getJitterDepth(). Example: 5 with 40 s elapsed becomes 3, then 4 with a neutral
			// trend.
			if (getJitterTrend()>0)
				maxjitterbufferfill++;
			else if (getJitterTrend()<0)
				maxjitterbufferfill--;

			maxjitterbufferfill++;
			if (maxjitterbufferfill>getJitterDepth()) maxjitterbufferfill=getJitterDepth();

			log(3,"EVENT,prebufferingcount set to "+PhoneCore.str(maxjitterbufferfill));

			// Leaving the prebuffer phase falls through to the send below, so all collected
			// packets go to the output at once.
			firstRun = true;
			bninccount=0;
			firstRun = false;
			dropping=false;
			latepacket=false;
		}
		else
		{
			stage=304;
			if (flowState==2)
				thresholddelta=1;
			else
				thresholddelta=0;

			if (marker>0) stage=3044;

			// Underrun check: both queues are short and the device holds at most five audiotracker
			// amounts, and less than one packet or about maxjitterbufferfill half-audiotracker
			// units.
			if (!dropping && (bufferOne==null || bufferOne.size()<=6) && (bufferTwo==null || bufferTwo.size()<=6) && available <= audiotracker*5 &&
					(available < maxpacklen || available < (maxjitterbufferfill+1)/2*(audiotracker/2) || available < maxjitterbufferfill*(audiotracker/2)))
			{
				// This condition tolerates the low fill when the score and jitterConfig are small
				// or the device still holds a packet; otherwise prebuffering may start again.
				if ((abruption<=2 && (jitterConfig+thresholddelta<=4 || abruption<=1) && (jitterConfig+thresholddelta<=5 || abruption<=0) || available>=maxpacklen && available>=audiotracker/2)
						&& (abruption<=1 && jitterConfig+thresholddelta<=3 || available>=4)
						&& (jitterConfig+thresholddelta<=4 || abruption<=0 || available>=maxpacklen && available>=audiotracker/2)
						&& (jitterConfig+thresholddelta<=5 || available>=maxpacklen && available>=audiotracker/2 && (abruption<=0 || available>=maxpacklen*2 && available>=audiotracker))
						&& (lastavail<=0 && bninccount<=0 || abruption<=0 || marker<=0 && abruption<=2 || jitterConfig+thresholddelta<=2))
				{
					if (prebufcount>5)
					{
						stage=309;
						if (++prebufStableCount>200)
						{
							prebufStableCount=0;
							prebufcount=0;
							log(4,"EVENT,normal rtp prebuff enabled again");
						}
					}
				}
				else
				{
					stage=305;
					// Prebuffering restarts only after 600+maxjitterbufferfill*200 ms without a
					// restart (1400 ms at a target of 4) and 2 s after the last drop.
					if ((prebufcount<=4 || maxjitterbufferfill<=getJitterDepth()) && (PhoneCore.now()-latepacketreceived)>=600+maxjitterbufferfill*200 && (PhoneCore.now()-lastdropTime)>=2000)
					{
						stage=306;
						firstRun = true;
						bninccount=0;
						lastavail=0;
						bfirstpacket=0;
						firstPacketTime=0L;
						// A restart within 300 ms after that window counts as frequent and raises
						// prebufcount up to 30; restarts much later lower it by 4 or 3.
						if ((PhoneCore.now()-latepacketreceived) < 600+maxjitterbufferfill*200+300)
						{
							prebufcount++;
							if (prebufcount>30) prebufcount=30;
						}
						else if ((PhoneCore.now()-latepacketreceived) > 8000+maxjitterbufferfill*200)
						{
							prebufcount-=4;
							if (prebufcount<0) prebufcount=0;
						}
						else if ((PhoneCore.now()-latepacketreceived) > (600+maxjitterbufferfill*200)*2+300)
						{
							prebufcount-=3;
							if (prebufcount<0) prebufcount=0;
						}

						log(3,"EVENT,rtp out prebuffering "+PhoneCore.str(marker)+" "+PhoneCore.str(maxjitterbufferfill)+" "+PhoneCore.str(available)+" "+PhoneCore.str(maxpacklen));

						abruption++;
						// The current packet stays in decodedjitbuffer, since jcount and
						// jitbufferfillsize are kept, and becomes the start of the new prebuffer.
						latepacketreceived = PhoneCore.now();
						if (!firstRun2)
						{
							lastbuffer=latepacketreceived;
						}
						latepacket = false;
						dropping = false;
						prebufStableCount=0;
						prebufTotal++;
						if ((PhoneCore.now()-starttime) < 17000) prebufEarly++;
						return true;
					}
					// Logs once when prebufcount hits 7 and restarts are being skipped, by moving
					// it to 8.
					if (prebufcount==7 && (PhoneCore.now()-latepacketreceived)<300)
					{
						prebufcount=8;
						log(4,"WARNING,rtp out not prebuffering "+PhoneCore.str(prebufcount)+" "+PhoneCore.str(maxjitterbufferfill)+" "+PhoneCore.str(PhoneCore.now()-latepacketreceived)+" "+PhoneCore.str(PhoneCore.now()-lastdropTime));
					}
				}
			}
		}

		stage=13;

		// The buffer holds 16-bit samples, so an odd byte count is cut by one to keep sample
		// alignment.
		if (jitbufferfillsize%2!=0) {
			stage=310;
			if (PhoneCore.debugMode) log(3,"EVENT,jittersize is not pair");
			jitbufferfillsize--;	// 16 bit samples
		}

		// Re-checked because a reopen above may have left the output closed.
		if (!playing)
		{
			total_dropped_packets++;
			return false;
		}

		stage=311;
		// Only RTP packets that reach the output update the engine's last RTP time.
		if (check_secure) engine.lastRtpReceived = PhoneCore.now();

		if (engine.logLevel>=5)
		{
			stage=10020;

			int packetlen = datalen;
			int sampleCount;
			// Decode timing statistics count frames per packet by rate band. Example: at 8000 Hz a
			// 332-byte packet gives 332/160 = 2, and at least 1 is counted.
			if (rate<9000)
				sampleCount = packetlen/160;
			else if (rate<17000)
				sampleCount = packetlen/320;
			else if (rate<32000)
				sampleCount = packetlen/640;
			else if (rate<64000)
				sampleCount = packetlen/1280;
			else
				sampleCount = packetlen/1920;

			if (sampleCount <= 0) sampleCount=1;

			long tval = PhoneCore.now()-decodeStartTime;
			decodeTimeTotal+=tval;
			decodedFrameTotal+=(long)sampleCount;
		}
		// The whole collected buffer goes out in one call: one packet in steady state, or
		// everything gathered during prebuffering.
		sendToAudioPlayer(decodedjitbuffer,jitbufferfillsize, 1);
		jwc=0;

		stage=14;

		// The jitter buffer starts empty for the next packet.
		jcount=0;
		jitbufferfillsize=0;
		return true;

		}
		catch(Throwable e)
		{
			// Any failure is logged with the stage reached and the packet is reported as not
			// played.
			engine.logException(3,"audioplayer.Play ("+PhoneCore.str(stage)+")",e);
			return false;
		}
	}

}
