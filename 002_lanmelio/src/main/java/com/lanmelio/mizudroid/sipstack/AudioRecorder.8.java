/*
 * Turns captured audio frames into RTP packets and sends them, either directly from the caller's
 * thread or through an AudioQueue that this class creates and starts on demand. queueAudio picks
 * the route once and, on the queued route, hands each frame to that queue as a copy. sendRtpPacket
 * builds the fixed RTP header and an optional header extension. It then adds either an RFC 2833
 * telephone-event body taken from dtmfDigits or the voice payload, and passes the packet to
 * deliverPacket. All packet assembly shares buffer2, the three 4-byte scratch words and the offset
 * errorCount2, so calls to sendRtpPacket must not overlap.
 */
package com.lanmelio.mizudroid.sipstack;

import com.lanmelio.jvoip.DebugLog;
import com.lanmelio.mizudroid.opuspack.OpusCodec;
import org.xiph.speex.z;

// Queues captured audio and builds and sends RTP packets, including RFC 2833 DTMF.
public final class AudioRecorder extends Thread {

    /**
     * Either this flag or a positive bufferDelay must hold for sendRtpPacket to deliver anything;
     * otherwise packets are built and DTMF state advances, but nothing is sent.
     */
    public boolean forceSend = false;
    public SipEndpoint endpoint = null;
    /**
     * Volatile so that a stop set from another thread is seen by sendRtpPacket, which checks it
     * both before and after building the header.
     */
    public volatile boolean stopRequested = false;
    public z speexEncoder2 = null;
    public OpusCodec opusCodec = null;
    public gsmnative gsmCodec = null;
    /**
     * Payload type for voice packets only; DTMF packets use engine.payloadBits and keep-alive
     * packets use 123.
     */
    public int payloadType = 0;
    /**
     * Index of the next packet within the current RFC 2833 event, from 0 to 7; a value of 0 means
     * the next event packet starts a new digit.
     */
    public int sequence = 0;
    public String dtmfDigits = ""; //empty means no DTMF to be sent out
    public long dtmfNextTime = 0L; // 0 means dtmf packet should be sent out immediately (no RFC2833 queue)
    public SipEngine engine = null;
    /**
     * RTP timestamp step per packet and also the duration unit of DTMF events; with 240, the sixth
     * event packet reports 240*5 = 1200.
     */
    public int bitsPerPacket = 240;
    /**
     * Time of the last delivered voice or keep-alive packet, compared against
     * engine.keepAliveInterval.
     */
    public long lastPacketTime = 0L;
    /**
     * In this code it is only used so that the first RFC 2833 packet is logged once; it is cleared
     * when that packet is sent.
     */
    public boolean agcEnabled = true;
    public int recordCount = 0;
    public int bufferDelay = 0;
    /**
     * Pending RTP marker bit: it is set to 1 for the first packet of a DTMF event, OR-ed into the
     * header and then cleared.
     */
    public int dropCount = 0;
    public int sendState = 0;
    /**
     * Packet assembly buffer; it starts null and must be allocated large enough for header,
     * extension and payload before sendRtpPacket runs.
     */
    public byte[] buffer2 = null;
    /**
     * Cached routing choice for queueAudio: -1 means undecided, 0 means send directly and 1 means
     * go through echoFilter.
     */
    public int lastEpIndex = -1;
    public boolean recordEnabled = true;
    public int aecMode = 0;
    public int frameCount = 0;
    public long lastRecordTime = 0L;
    /**
     * Write offset into buffer2; after the header and any extension are written, it equals the
     * header length where the payload begins.
     */
    public int errorCount2 = 0;
    /**
     * Shifted into the top two bits of the RTP header as the version field; a value of 2 yields
     * the usual first byte 0x80.
     */
    public int channels2 = 2;
    /**
     * These three arrays hold the big-endian first word, timestamp and SSRC, and they are reused
     * for every packet.
     */
    public byte[] scratch = new byte[4];
    public byte[] scratch4b = new byte[4];
    public byte[] scratchBuffer = new byte[4];
    /**
     * Created and started by queueAudio when routing chooses the queue; once it is set, every
     * later frame goes through it.
     */
    public AudioQueue echoFilter = null;

    /**
     * Routes one captured frame. Returns sendRtpPacket's result on the direct route, false if no
     * queue exists, and true otherwise, including after a caught error.
     */
    public final boolean queueAudio(byte[] buffer, int length) {
        // Progress marker passed to the error log to show how far the method got.
        int stage = 1;
        try {
            // An empty frame is still passed on when rtpMode is positive, because sendRtpPacket
            // turns it into a keep-alive packet.
            if (length < 1 && engine.rtpMode < 1) {
                return true; //nothing to send out
            }
            if (buffer == null) {
                return true; //nothing to send out
            }
            if (engine.stopped) {
                return true; //nothing to send out
            }

            stage = 11;
            // The routing decision is made only while no queue exists.
            if (echoFilter==null) {
                stage = 12;

                // decide once whether recorded audio goes through the queue thread
                boolean filter = false;
                // A choice cached by an earlier call is reused. Otherwise an epCount above 1
                // selects the queue and 0 selects direct sending. Exactly 1 defers to the
                // active-endpoint count, where 6 or more selects the queue.
                if (lastEpIndex==0 || lastEpIndex==1) {
                    filter = (lastEpIndex==1);
                } else {
                    if (engine.epCount<1) {
                        lastEpIndex=0;
                        filter = false;
                    } else if (engine.epCount>1) {
                        lastEpIndex=1;
                        filter = true;
                    } else if (engine.countActiveEndpoints() < 6) {
                        lastEpIndex=0;
                        filter = false;
                    } else {
                        lastEpIndex=1;
                        filter = true;
                    }
                }

                //send out directly, without the queue
                if (!filter) {
                    stage = 122;
                    return sendRtpPacket(buffer,length);
                }

                stage = 3;
                echoFilter = new AudioQueue(null, this, 4);
                stage = 31;
                echoFilter.start();
            }

            stage = 2;
            if (echoFilter != null) {
                stage = 4;
                AudioQueueItem res = new AudioQueueItem();
                stage = 41;
                res.endpoint = endpoint;
                stage = 42;
                res.length = length;
                stage = 43;
                // The copy has 64 spare bytes beyond length; res.length records how many bytes are
                // meaningful, and the caller may reuse buffer after return.
                res.data = new byte[length + 64];
                stage = 5;
                System.arraycopy(buffer, 0, res.data, 0, length);
                stage = 6;
                echoFilter.add(res);
                return true;
            } else {
                if (engine.debugLevel >= 5) {
                    logEvent(5, "WARNING, no audio rec queue3");
                }
                return false;
            }

        } catch (Throwable e) {
            ErrorReporter.logWithError(stage, DebugLog.begin("audioplayer.ARecord_SendeExtern ("), ")", engine, 3, e);
            return true;
        }
    }

    public int dropFrames = 0;
    public int extraHeaderFlag = 0;

    /**
     * Builds one RTP packet in buffer2 from endpoint state plus either a pending DTMF digit or the
     * given voice payload, then delivers it if sending is enabled. Each call emits at most one
     * packet, so a DTMF string is drained over successive calls, eight packets per digit.
     */
    public final boolean sendRtpPacket(byte[] buffer, int length) {
        int stage = 1;
        try {

            if (stopRequested) {
                return false;
            }

            // Without an endpoint nothing is built; sendState records where the method stopped.
            if (endpoint == null) {
                sendState = 52;
                return true;
            }

            sendState = 53;
            stage = 7256;
            dropFrames = 0;

            stage = 6622;
            //rfc2833 sendout busy
            int dtmfLen = dtmfDigits.length();
            // Only the DTMF path advances the sequence number here; it wraps from 0xFFFF back to
            // 0.
            if (dtmfLen > 0) {

                stage = 6623;
                endpoint.hopCount++;
                if (endpoint.hopCount > 0xFFFF) {
                    endpoint.hopCount = 0;
                    if (engine.traceLevel >= 9) {
                        logEvent(9, "EVENT, rtp sequence number wrap c");
                    }
                }

                // The timestamp advances on the first packet of a digit and while a pause is
                // running. It stays fixed for the later packets of the same event, which share one
                // timestamp under RFC 2833.
                if (sequence == 0 && (dtmfNextTime == 0 || SipEngine.currentTime() > dtmfNextTime)) { //if first dtmf packet OR send next dtmf packet
                    dropCount = 1; // mark first dtmf packet as new source
                    // increase RTP timestamp on first dtmf packet
                    endpoint.lastSendTime3 += bitsPerPacket;
                    endpoint.lastRecvTime3 = SipEngine.currentTime();
                    if (dtmfNextTime != 0) {
                        dtmfNextTime = 0; //next dtmf packet will be sent out immediately
                    }
                }
                else if(dtmfNextTime != 0 && SipEngine.currentTime() <= dtmfNextTime) { // increase RTP timestamp on subsequent dtmf packets (when waiting for RFC2833 timing)
                    endpoint.lastSendTime3 += bitsPerPacket;
                    endpoint.lastRecvTime3 = SipEngine.currentTime();
                }
            }

            stage = 6624;
            extraHeaderFlag = 0;
            // Packs the RTP first word field by field: version, padding 0, extension flag, four
            // zero CSRC-count bits, marker and 7-bit payload type. With channels2 2, no extension
            // and marker 1, the value is 257 before the 7-bit shift, giving the first bytes 0x80
            // 0x80.
            dropFrames = ((dropFrames | channels2) << 1 | 0) << 1; //the padding bit is not considered
            // The extension bit mirrors the later write. A non-empty endpoint header always wins;
            // if it is shorter than 4 bytes, no extension is written and the bit stays 0.
            if ( (endpoint != null && endpoint.buffer != null && endpoint.buffer.length > 0) ? endpoint.buffer.length >= 4 : (engine.globalExtraHeader == null ? false : engine.globalExtraHeader.length >= 4) ) {
                extraHeaderFlag = 1;
            }
            dropFrames = ((dropFrames | extraHeaderFlag) << 4 | 0) << 1; // the extension flag is considered, some bits reserved for csrc count
            dropFrames = dropFrames | dropCount;
            if (dropCount > 0) {
                dropCount = 0;
            }

            dropFrames = dropFrames << 7;

            // This payload type is chosen on the same condition that later selects the RFC 2833
            // body.
            if ((dtmfDigits.length() > 0) && (dtmfNextTime == 0 || SipEngine.currentTime() > dtmfNextTime)) { //if first dtmf packet OR send next dtmf packet
                dropFrames = dropFrames | engine.payloadBits;
            } else if (engine.rtpMode > 0 && length < 1) {
                dropFrames = dropFrames | 123; //keep alive packet
            } else {
                dropFrames = dropFrames | payloadType;
            }

            if (stopRequested) {
                return true;
            }
            if (endpoint == null) {
                return true;
            }

            // The low 16 bits carry endpoint.hopCount as the RTP sequence number.
            dropFrames = ((dropFrames << 16) | endpoint.hopCount);
            engine.writeIntBytes(dropFrames, scratch);

            // A keep-alive packet uses the SSRC plus one and a zero timestamp instead of the
            // stream's values.
            if (engine.rtpMode > 0 && length < 1) {
                engine.writeIntBytes((int)(endpoint.ssrc+1), scratchBuffer);
                engine.writeIntBytes(0, scratch4b);
            } else {
                engine.writeIntBytes((int)endpoint.ssrc, scratchBuffer);
                engine.writeIntBytes((int)endpoint.lastSendTime3, scratch4b);
            }


            // Writes the 12-byte fixed header in RTP order: first word, timestamp, SSRC.
            errorCount2 = 0;
            System.arraycopy(scratch, 0, buffer2, errorCount2, scratch.length);
            errorCount2 += scratch.length;
            System.arraycopy(scratch4b, 0, buffer2, errorCount2, scratch4b.length);
            errorCount2 += scratch4b.length;
            System.arraycopy(scratchBuffer, 0, buffer2, errorCount2, scratchBuffer.length);
            errorCount2 += scratchBuffer.length;

            stage = 6625;
            if (endpoint != null && endpoint.buffer != null && endpoint.buffer.length > 0) { //endpoint extra rtp header
                stage = 7101;
                if (endpoint.buffer.length >= 4) {
                    stage = 7102;
                    if (engine.debugLevel >= 12) {
                        logEvent(12, "EVENT, set rtp extra header ep. len: " + SipEngine.formatInt(endpoint.buffer.length) + ": " + SipEngine.formatInt(endpoint.buffer[0]) + " " + SipEngine.formatInt(endpoint.buffer[1]) + " " + SipEngine.formatInt(endpoint.buffer[2]) + " " + SipEngine.formatInt(endpoint.buffer[3]));
                    }

                    // For codec ids 103 and 359 with rtpMode on, a flag bit in byte 3 of the
                    // extension data is updated in place to show whether the remote was active
                    // within the keep-alive interval. An interval outside 20 to 1000 falls back to
                    // 300.
                    if (engine.rtpMode > 0 && (engine.codecId==103 || engine.codecId==359) ) {
                        stage = 7103;
                        long rtpKeepAliveInterval = engine.keepAliveInterval;
                        if (rtpKeepAliveInterval < 20 || rtpKeepAliveInterval > 1000) {
                            rtpKeepAliveInterval = 300;
                        }
                        if (SipEngine.currentTime()-endpoint.lastActivity <= rtpKeepAliveInterval) {
                            endpoint.buffer[3] = SipEngine.setBitFlag(true, endpoint.buffer[3]);
                        } else {
                            endpoint.buffer[3] = SipEngine.setBitFlag(false, endpoint.buffer[3]);
                        }
                    }

                    stage = 7104;
                    // Extension preamble: codecId first, then the data length counted in 4-byte
                    // words, so an 8-byte header gives 2.
                    byte[] header = new byte[4];
                    SipEngine.putBigEndian(engine.codecId, header, 0, 2);
                    SipEngine.putBigEndian(endpoint.buffer.length / 4, header, 2, 4);
                    stage = 7105;
                    System.arraycopy(header, 0, buffer2, errorCount2, header.length);
                    errorCount2 += header.length;
                    System.arraycopy(endpoint.buffer, 0, buffer2, errorCount2, endpoint.buffer.length);
                    errorCount2 += endpoint.buffer.length;
                } else {
                    if (engine.debugLevel >= 12) {
                        logEvent(12, "EVENT, not set rtp extra header ep " + SipEngine.formatInt(endpoint.buffer.length));
                    }
                }
            } else if (engine.globalExtraHeader != null && engine.globalExtraHeader.length >= 4) { //global engine extra rtp header
                stage = 7110;
                if (engine.debugLevel >= 12) {
                    logEvent(12, "EVENT, set rtp extra header global. len: " + SipEngine.formatInt(engine.globalExtraHeader.length) + ": " + SipEngine.formatInt(engine.globalExtraHeader[0]) + " " + SipEngine.formatInt(engine.globalExtraHeader[1]) + " " + SipEngine.formatInt(engine.globalExtraHeader[2]) + " " + SipEngine.formatInt(engine.globalExtraHeader[3]));
                }

                if (engine.rtpMode > 0 && (engine.codecId==103 || engine.codecId==359) ) {
                    stage = 7111;
                    long rtpKeepAliveInterval = engine.keepAliveInterval;
                    if (rtpKeepAliveInterval < 20 || rtpKeepAliveInterval > 1000) {
                        rtpKeepAliveInterval = 300;
                    }
                    stage = 7112;
                    if ((endpoint != null && SipEngine.currentTime()-endpoint.lastActivity <= rtpKeepAliveInterval) || (endpoint == null && SipEngine.currentTime()-engine.lastGlobalRtpTime <= rtpKeepAliveInterval)) { //active remote
                        stage = 7113;
                        engine.globalExtraHeader[3] = SipEngine.setBitFlag(true, engine.globalExtraHeader[3]);
                    } else {
                        stage = 7114;
                        engine.globalExtraHeader[3] = SipEngine.setBitFlag(false, engine.globalExtraHeader[3]);
                    }
                }

                stage = 7115;
                byte[] header = new byte[4];
                SipEngine.putBigEndian(engine.codecId, header, 0, 2);
                SipEngine.putBigEndian(engine.globalExtraHeader.length / 4, header, 2, 4);
                System.arraycopy(header, 0, buffer2, errorCount2, header.length);
                errorCount2 += header.length;
                System.arraycopy(engine.globalExtraHeader, 0, buffer2, errorCount2, engine.globalExtraHeader.length);
                errorCount2 += engine.globalExtraHeader.length;
            }


            stage = 7116;
            //rfc2833 sendout
            dtmfLen = dtmfDigits.length();
            // Sends the next RFC 2833 packet once any pause has expired.
            if ((dtmfLen > 0) && (dtmfNextTime == 0 || SipEngine.currentTime() > dtmfNextTime)) { //if first dtmf packet OR send next dtmf packet

                sendState = 54;
                stage = 7258;
                String digit = dtmfDigits.substring(0, 1).trim();
                // A comma, a semicolon or a blank character is a pause: nothing is sent, the next
                // digit is scheduled dtmfGap later, and one character is consumed.
                if (digit.length() < 1 || digit.charAt(0) == ',' || digit.charAt(0) == ';') { //pause
                    dtmfNextTime = SipEngine.currentTime() + engine.dtmfGap;
                    sequence = 0;
                    if (dtmfDigits.length() > 1) {
                        dtmfDigits = dtmfDigits.substring(1);
                        if (dtmfDigits.length() < 1) {
                            logEvent(4, "EVENT,sending last rfc2833 dtmf packet delay (" + digit + ") " + dtmfDigits);
                        }
                        return true;
                    }
                    dtmfDigits = "";
                    return true;
                }

                dtmfNextTime = 0;

                // The event body is four bytes: event code, end bit with volume 7, and a 16-bit
                // duration.
                buffer2[errorCount2++] = engine.encodeDtmf(digit);

                buffer2[errorCount2++] = (byte) (sequence < 6 ? 7 : 7 | 128);     //set end bit once the sequence reaches 6

                // Trace with bitsPerPacket 240: sequences 0 to 5 report durations 0, 240, up to
                // 1200 without the end bit. Sequences 6 and 7 both report 1200 with the end bit
                // set, so the end packet goes out twice.
                int dur = sequence < 6 ? bitsPerPacket * sequence : bitsPerPacket * 5; //increase duration for each additional packet up to five packets
                buffer2[errorCount2++] = (byte) (dur >> 8);
                buffer2[errorCount2++] = (byte) (dur & 0xFF);

                sequence++;
                // After the eighth packet the digit is consumed and the next call starts a fresh
                // event.
                if (sequence >= 8) {
                    sequence = 0;
                    if (dtmfDigits.length() > 1) {
                        dtmfDigits = dtmfDigits.substring(1);
                        if (dtmfDigits.length() < 1) {
                            logEvent(4, "EVENT,sending last rfc2833 dtmf packet (" + digit + ") " + dtmfDigits);
                        }
                    } else {
                        dtmfDigits = "";
                    }
                }

                stage = 8;

                if (forceSend || bufferDelay > 0) {
                    if (agcEnabled) {
                        agcEnabled = false;
                        logEvent(4, "EVENT,sending first rfc2833 dtmf packet (" + digit + ") " + dtmfDigits);
                    }

                    // The length passed is the header plus the four event bytes.
                    deliverPacket(buffer2, errorCount2, errorCount2, true);
                }
                return true;
            }

            sendState = 55;
            //voice sendout


            //copy buffer to buffer2
            stage = 7259;
            // The voice payload follows the header and any extension, so buffer2 must hold
            // errorCount2 + length bytes.
            if (length > 0) {
                System.arraycopy(buffer, 0, buffer2, errorCount2, length);
            }
            stage = 78;
            // With sending disabled the packet is dropped here, and none of the timing state below
            // is updated.
            if (!forceSend && bufferDelay <= 0) {
                return true;
            }

            stage = 7260;
            // In dtmfMode 1 or 4, with output active and either no jitter buffer or one with
            // recordingType 3, the frame is also dispatched to the engine. Mode 1 dispatches the
            // whole RTP packet and mode 4 the raw audio.
            if (engine.isOutputActive(1,false) && length > 0 && (engine.dtmfMode == 1 || engine.dtmfMode == 4) && (endpoint.jitterBuffer == null || (endpoint.jitterBuffer != null && endpoint.jitterBuffer.recordingType == 3))) {
                if (engine.dtmfMode == 1) {
                    engine.dispatchPacket(1, endpoint, false, buffer2, errorCount2 + length, 9);
                } else if (engine.dtmfMode == 4) {
                    engine.dispatchPacket(1, endpoint, false, buffer, length, 10);
                }
            }
            // There are three outcomes here. When muted or below ringState 3, the packet is
            // delivered as is. For an unmuted endpoint at ringState 3 or more, only
            // advanceStreamTime runs while the interval is 0, has not elapsed, or the timer is
            // due. In the remaining case a silent packet is delivered.
            if (endpoint == null || endpoint.ringState < 3 || engine.muted || engine.keepAliveInterval == 0 || SipEngine.currentTime() - lastPacketTime <= engine.keepAliveInterval || engine.keepAliveTimer.isDue()) {
                if (endpoint != null && !engine.muted && endpoint.ringState >= 3) {
                    advanceStreamTime();
                    if (engine.traceLevel >= 12) {
                        logEvent(12, "EVENT,packet dropped because muted and rtpkeepaliveival not reached yet " + SipEngine.formatInt(errorCount2) + " " + SipEngine.formatInt(length) + " " + SipEngine.formatInt(endpoint.ringState) + " " + SipEngine.formatLong(SipEngine.currentTime() - lastPacketTime) + " " + SipEngine.formatLong(engine.keepAliveInterval));
                    }
                } else {
                    stage = 7262;
                    if (engine.keepAliveInterval != 0) {
                        lastPacketTime = SipEngine.currentTime();
                    }
                    deliverPacket(buffer2, errorCount2 + length, errorCount2, false);
                }
            } else { //send a keep-alive packet
                if (engine.keepAliveInterval != 0) {
                    lastPacketTime = SipEngine.currentTime();
                }
                // Payload bytes are zeroed so that the keep-alive carries silence of the same
                // length.
                for (int i = errorCount2; i < errorCount2 + length; i++) {
                    buffer2[i] = 0; //send silence
                }
                stage = 7261;
                if (engine.traceLevel >= 12) {
                    logEvent(12, "EVENT,sending keep-alive rtp packet " + SipEngine.formatInt(errorCount2) + " " + SipEngine.formatInt(length) + " " + SipEngine.formatInt(endpoint.ringState) + " " + SipEngine.formatLong(SipEngine.currentTime() - lastPacketTime) + " " + SipEngine.formatLong(engine.keepAliveInterval));
                }

                deliverPacket(buffer2, errorCount2 + length, errorCount2, false);
            }

            stage = 79;
            // aecMode counts down by 2 on each call that reaches this point while it is positive.
            if (aecMode > 0) {
                aecMode -= 2;
            }

            return true;
        } catch (Throwable e) {
            // The result of handleRecordError decides whether the caller sees false or true.
            if (!handleRecordError(e, DebugLog.begin("ARecord_Send (").append(SipEngine.formatInt(stage)).append(")").toString())) {
                return false;
            }
            return true;
        }
    }

}
