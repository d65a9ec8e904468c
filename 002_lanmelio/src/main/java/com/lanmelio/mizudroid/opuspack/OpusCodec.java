/*
 * Wraps an Opus encoder or decoder for one direction of a call and configures it from the
 * SipEngine session. InitCodecN must run first. It picks the sample rate, bitrate, bandwidth,
 * complexity and expected loss from the codec type, network quality, a performance score and
 * session overrides, then builds either an encoder or a decoder depending on the encode flag.
 * encodeN and decodeN refuse to work unless the codec is initialized and used in the matching
 * direction, and DestroyN drops both. decodeN also counts silent output frames and, after enough
 * of them whose packet bandwidth implies a different rate, stores a reopen rate and count in the
 * session settings.
 */
package com.lanmelio.mizudroid.opuspack;

import com.lanmelio.mizudroid.sipstack.SipEngine;

public final class OpusCodec extends Thread {
    /**
     * Chooses the direction at InitCodecN time: encodeN requires true and decodeN requires false,
     * so one object never does both.
     */
    public boolean encoding = true;
    /**
     * Set true only as the last step of a successful InitCodecN and cleared by DestroyN; both
     * encodeN and decodeN check it first.
     */
    public boolean initialized = false;
    public SipEngine session = null;

    public OpusEncoder encoder = null;
    public OpusDecoder decoder = null;

    /**
     * Only ever raised to 2 (when session.useStereo), never reset to 1, so a stereo init sticks
     * for later InitCodecN calls on the same object.
     */
    public int channels = 1;
    public int sampleRate = 16000;
    public int complexity = 9;
    /**
     * Uses the codes of bandwidthName: 2 auto, 3 narrow up to 7 full.
     */
    public int bandwidth = 2;
    /**
     * In kbit/s; 0 means the encoder's own default bitrate is kept, because InitCodecN only sets
     * bitrateBps when this is positive.
     */
    public int bitrate = 20;
    public int expectedLoss = 1;
    /**
     * Byte length of the last normal (non-FEC) decode of at least 320 bytes; decodeN uses half of
     * it as the sample count of an FEC-recovered frame, and 0 disables FEC.
     */
    public int lastDecodedLength = 0;

    /**
     * Counts consecutive silent decoded frames while bandwidth tracking is active; -1 means
     * tracking has stopped for good on this object, since both tracking branches in decodeN need
     * it to be 0 or more.
     */
    public int mismatchCount = 0;
    /**
     * Rate most recently requested for a reopen, so the same rate is not requested twice; 0 after
     * any frame with signal.
     */
    public int pendingSampleRate = 0;
    /**
     * True when the last successful decode wrote at least one nonzero byte.
     */
    public boolean hasSignal = true;

    /**
     * Returns true once the encoder or decoder is built; any throwable, including the range checks
     * below, is logged and gives false with initialized left unchanged.
     */
    public final boolean InitCodecN(SipEngine session, boolean encode, int type) {

        try {
            this.encoding = encode;
            this.session = session;

            if (session.useStereo) {
                channels = 2;
            }

            // Codec type sets the base profile, e.g. -1013 gives 48 kHz, 32 kbit/s and bandwidth
            // 7; any unlisted type gives 16 kHz, 20 kbit/s, bandwidth 5.
            switch (type) {
                case -1013:
                    sampleRate = 48000;
                    bitrate = 32;
                    bandwidth = 7;
                    break;
                case -1012:
                    sampleRate = 24000;
                    bitrate = 24;
                    bandwidth = 6;
                    break;
                case -1010:
                    sampleRate = 8000;
                    bitrate = 16;
                    bandwidth = 4;
                    break;

                case -109:
                    sampleRate = 8000;
                    bitrate = 12;
                    bandwidth = 3;
                    break;

                default:
                    sampleRate = 16000;
                    bitrate = 20;
                    bandwidth = 5;
                    break;
            }

            // Only quality 1 and 0 lower the bitrate and raise the loss estimate; a bitrate above
            // 17 loses more. Example: default 20 at quality 0 becomes 12 kbit/s with loss 3, and
            // -109's 12 becomes 7.
            switch (session.getNetworkQuality()) {
                case 1:
                    if (bitrate > 17) {
                        bitrate -= 4;
                    } else {
                        bitrate -= 2;
                    }
                    expectedLoss = 2;
                    break;
                case 0:
                    if (bitrate > 17) {
                        bitrate -= 8;
                    } else {
                        bitrate -= 5;
                    }
                    expectedLoss = 3;
                    break;
            }

            // A higher score gives a higher complexity in eleven steps, e.g. a score of 1000 gives
            // 3 and 3200 or more gives 10.
            int latency = session.getPerformanceScore(true);

            if (latency < 500) {
                complexity = 0;
            } else if (latency < 700) {
                complexity = 1;
            } else if (latency < 900) {
                complexity = 2;
            } else if (latency < 1100) {
                complexity = 3;
            } else if (latency < 1300) {
                complexity = 4;
            } else if (latency < 1600) {
                complexity = 5;
            } else if (latency < 1900) {
                complexity = 6;
            } else if (latency < 2200) {
                complexity = 7;
            } else if (latency < 2600) {
                complexity = 8;
            } else if (latency < 3200) {
                complexity = 9;
            } else {
                complexity = 10;
            }

            // Level 1 switches bandwidth to auto (2); level 2 or more also sets bitrate 0 so the
            // encoder keeps its default.
            if (session.opusAutoLevel >= 1) {
                bandwidth = 2;
            }
            if (session.opusAutoLevel >= 2) {
                bitrate = 0;
            }
            // callBitrate is in bit/s and can only raise the bitrate, e.g. 64000 with a base of 20
            // gives 64 kbit/s; values outside 6144..300000 are ignored.
            if (session.callBitrate >= 6144 && session.callBitrate <= 300000 && session.callBitrate > bitrate * 1000) {
                bitrate = session.callBitrate / 1000;
            }
            // Session values of 0 or more override everything chosen above, which is why they are
            // applied last; negative means not set.
            if (session.opusSampleRate >= 0) sampleRate = session.opusSampleRate;
            if (session.opusBitrate >= 0) bitrate = session.opusBitrate;
            if (session.opusExpectedLoss >= 0) expectedLoss = session.opusExpectedLoss;
            if (session.opusComplexity >= 0) complexity = session.opusComplexity;

            if (encoding) {
                // The encoder gets the final rate and channel count; everything after this tunes
                // its fields directly.
                encoder = new OpusEncoder(sampleRate, channels);

                encoder.userBandwidth = bandwidth;
                // Bandwidth 3 caps the SILK internal rate at 8 kHz and 4 at 12 kHz; every other
                // value, auto included, allows 16 kHz.
                if (bandwidth == 3) {
                    encoder.silkControl.maxInternalSampleRate = 8000;
                } else if (bandwidth == 4) {
                    encoder.silkControl.maxInternalSampleRate = 12000;
                } else {
                    encoder.silkControl.maxInternalSampleRate = 16000;
                }

                // Converts kbit/s to bit/s and clamps to 500 up to 300000 per channel, e.g. mono
                // 400 kbit/s becomes 300000.
                if (bitrate > 0) {
                    int bitrateBps = bitrate * 1000;
                    // -1000 and -1 are passed through unchanged
                    if (bitrateBps != -1000 && bitrateBps != -1) {
                        if (bitrateBps <= 0) {
                            throw new IllegalArgumentException("Bitrate must be positive");
                        }
                        if (bitrateBps <= 500) {
                            bitrateBps = 500;
                        } else if (bitrateBps > encoder.channels * 300000) {
                            bitrateBps = encoder.channels * 300000;
                        }
                    }
                    encoder.bitrateBps = bitrateBps;
                }

                encoder.forceMode = 3;

                // An out-of-range override throws here, and the catch below turns that into a
                // failed init.
                if (complexity < 0 || complexity > 10) {
                    throw new IllegalArgumentException("Complexity must be between 0 and 10");
                }
                encoder.silkControl.complexity = complexity;
                if (complexity < 0 || complexity > 10) {
                    throw new IllegalArgumentException("Complexity must be between 0 and 10 inclusive");
                }
                encoder.celtEncoder.complexity = complexity;

                // Only a session override can fall outside 0..100; a bad value fails the init
                // through the catch.
                if (expectedLoss < 0 || expectedLoss > 100) {
                    throw new IllegalArgumentException("Packet loss must be between 0 and 100");
                }
                encoder.silkControl.packetLossPercentage = expectedLoss;
                if (expectedLoss < 0 || expectedLoss > 100) {
                    throw new IllegalArgumentException("Packet loss must be between 0 and 100");
                }
                encoder.celtEncoder.lossRate = expectedLoss;

                // Collects feature names for the log line only.
                String features = "";
                // FEC: 1 or more turns it on, 0 turns it off, and a negative value leaves the
                // encoder default.
                if (session.opusFec >= 1) {
                    encoder.silkControl.useInBandFec = 1;
                    features += " FEC";
                } else if (session.opusFec == 0) {
                    encoder.silkControl.useInBandFec = 0;
                }

                // An explicit DTX setting wins; when it is negative, a positive silenceSuppression
                // turns DTX on instead.
                if (session.opusDtx >= 1) {
                    encoder.silkControl.useDtx = 1;
                    features += " DTX";
                } else if (session.opusDtx == 0) {
                    encoder.silkControl.useDtx = 0;
                } else if (session.silenceSuppression > 0) {
                    encoder.silkControl.useDtx = 1;
                    features += " DTX";
                }


                // VBR ends up on unless opusVbr is exactly 0.
                if (session.opusVbr >= 1) {
                    encoder.setVbr(true);
                    features += " VBR";
                } else if (session.opusVbr == 0) {
                    encoder.setVbr(false);
                } else {
                    encoder.setVbr(true);
                    features += " VBR";
                }

                if (session.logLevel >= 5) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("EVENT, opus encoder init with module: ");
                    sb.append("new type: ");
                    sb.append(typeName(type));
                    sb.append(" samplerate: ");
                    sb.append(Integer.toString(sampleRate));
                    sb.append(" kbits: ");
                    sb.append(Integer.toString(bitrate));
                    sb.append(" complexity: ");
                    sb.append(Integer.toString(complexity));
                    sb.append(" channels: ");
                    sb.append(Integer.toString(channels));
                    sb.append(" expectedloss: ");
                    sb.append(Integer.toString(expectedLoss));
                    sb.append(features);

                    session.log(5, sb.toString(), false);
                }

            } else {
                // The decoder only takes rate and channels; bitrate, complexity and loss apply
                // only to the encoder.
                decoder = new OpusDecoder(sampleRate, channels);

                if (session.logLevel >= 5) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("EVENT, opus decoder init with module: ");
                    sb.append("new type: ");
                    sb.append(typeName(type));
                    sb.append(" samplerate: ");
                    sb.append(Integer.toString(sampleRate));
                    sb.append(" channels: ");
                    sb.append(Integer.toString(channels));

                    session.log(5, sb.toString(), false);
                }
            }
            // Reached only when every step above succeeded, so a failed init never marks the codec
            // usable.
            initialized = true;
            return true;
        } catch (Throwable e) {
            this.session.logException(3, "opusinitN", e);
        }
        return false;
    }


    /**
     * Clears the flag before dropping the encoder and decoder, so encodeN and decodeN fail their
     * initialized check. The session is kept for logging, and a failure while logging a failure is
     * swallowed.
     */
    public final void DestroyN() {
        try {
            initialized = false;
            encoder = null;
            decoder = null;
            if (session == null) return;
            if (session.logLevel >= 5) session.log(5, "EVENT,opus destroyN", false);
        } catch (Throwable e) {
            try {
                session.logException(5, "opus.DestroyN", e);
            } catch (Throwable ax) {
            }
        }

    }

    /**
     * from_len is in bytes of 16-bit PCM, so the encoder gets from_len / 2 samples, e.g. 640 bytes
     * gives 320 samples (20 ms at 16 kHz mono). Returns the encoded byte count, or 0 on any error
     * or short result.
     */
    public final int encodeN(byte[] from, int from_len, byte[] to) {
        try {
            if (!initialized) {
                session.log(3, "ERROR,opus using unitialized codec  on encode", false);
                return 0;
            }
            // Local copy so a concurrent DestroyN nulling the field cannot cause a failure between
            // the null check and the encode call.
            OpusEncoder encoder = this.encoder;
            if (encoder == null) {
                session.log(3, "ERROR,opus using unitialized codec  on encode", false);
                return 0;
            }

            if (!encoding) {
                session.log(3, "ERROR,opus using encoder on decoder codec", false);
                return 0;
            }

            if (from == null || from_len < 1) {
                session.log(3, "ERROR,opus using encoder with no in buffer", false);
                return 0;
            }

            if (to == null) {
                session.log(3, "ERROR,opus using encoder with no out buffer", false);
                return 0;
            }

            int ret = encoder.encode(from, from_len / 2, to);
            // Results under 3 bytes are returned as 0. At debug level above 6 they are logged as a
            // WARNING when neither DTX nor VBR was requested and as an EVENT otherwise.
            if (ret >= 3) {
                return ret;
            } else if (session.debugLogLevel > 6) {
                if (session.opusDtx < 1 && session.opusVbr < 1) {
                    session.log(6, "WARNING,opus encoded lenth is " + Integer.toString(ret), false);
                } else {
                    session.log(6, "EVENT,opus encoded lenth is " + Integer.toString(ret), false);
                }
            }
        } catch (Throwable e) {
            session.logException(3, "opusencodeN " + Integer.toString(from_len), e);
        }

        return 0;
    }

    /**
     * to_len is the output capacity in bytes and fec > 0 asks to recover the previous frame from
     * this packet first; returns the PCM bytes written, or 0 on error.
     */
    public final int decodeN(byte[] data, int from, byte[] to, int to_len, int fec) {
        try {

            if (!initialized) {
                session.log(3, "ERROR,opus using unitialized codec on decode", false);
                return 0;
            }
            OpusDecoder decoder = this.decoder;
            if (decoder == null) {
                session.log(3, "ERROR,opus using unitialized codec on decode", false);
                return 0;
            }

            if (encoding) {
                session.log(3, "ERROR,opus using decoder on encoder codec", false);
                return 0;
            }

            if (to == null) {
                session.log(3, "ERROR,opus using decoder with no out buffer", false);
                return 0;
            }

            // FEC is dropped when there is no packet or no earlier good decode to size the
            // recovered frame.
            if (fec > 0 && (data == null || lastDecodedLength <= 0)) fec = 0;

            // Converts bytes to samples, e.g. 1920 becomes 960; a capacity below 1 falls back to
            // 16000 samples.
            if (to_len < 1) to_len = 16000;
            else to_len = to_len / 2;

            int ret;
            if (fec > 0) {
                // Recovers the previous frame into the start of the buffer at lastDecodedLength /
                // 2 samples, e.g. 640 bytes gives 320. Fewer than 160 samples are discarded by
                // setting ret to 0, so the normal frame overwrites them.
                int proc = decoder.decode(data, from, to, 0, lastDecodedLength / 2, true);
                if (proc < 160) {
                    if (session.debugLogLevel > 6)
                        session.log(7, "WARNING,opus decoded fec lenth is " + Integer.toString(proc), false);
                    ret = 0;
                } else {
                    ret = proc;
                }
                // The current packet is decoded after the recovered samples, at byte offset 2 *
                // ret.
                proc = decoder.decode(data, from, to, 2 * ret, to_len, false);
                if (proc > 0) {
                    ret += proc;
                }
            } else {
                ret = decoder.decode(data, from, to, 0, to_len, false);
            }

            // ret switches from samples to bytes, e.g. 320 becomes 640. hasSignal stays false only
            // if every output byte is zero.
            if (ret > 0) {
                ret *= 2;
                hasSignal = false;
                for (int i = 0; i < ret; i++) {
                    if (to[i] != 0) {
                        hasSignal = true;
                        break;
                    }
                }

                if (session.debugLogLevel >= 9) {
                    session.log(9,
                            "EVENT,opus decoded OK. ret: " + Integer.toString(ret) +
                                    ", from: " + Integer.toString(from) +
                                    ", fec: " + Integer.toString(fec) +
                                    ", out: " + Integer.toString(to_len) +
                                    " " + Integer.toString(lastDecodedLength) +
                                    ", samplerate: " + Integer.toString(decoder.sampleRate) +
                                    ", channels: " + Integer.toString(decoder.channels) +
                                    ", gain: " + Integer.toString(0) +
                                    ", pitch: " + Integer.toString(decoder.previousMode == 5 ? decoder.celtDecoder.postfilterPeriod : decoder.decControl.prevPitchLag) +
                                    ", duration: " + Integer.toString(decoder.lastPacketDuration) +
                                    ", bw: " + bandwidthName(decoder.bandwidth) +
                                    " good: " + SipEngine.boolToString(hasSignal) + " " + Integer.toString(mismatchCount),
                            false);
                }

                // FEC and packetless decodes (from below 1) count as recovered frames and never
                // update lastDecodedLength; only normal decodes of 320 bytes or more do.
                if (fec > 0 || from < 1) {
                    session.opusRecoveredFrames++;
                } else if (fec < 1 && ret >= 320) {
                    lastDecodedLength = ret;
                }

                // A silent frame while tracking is active is counted against the rate implied by
                // the packet bandwidth.
                if (!hasSignal && mismatchCount >= 0 && pendingSampleRate >= 0) {  // may be error

                    // 0 when the decoder reports a bandwidth code outside 3..7.
                    int sampleRateFromBandwidth = bandwidthToSampleRate(decoder.bandwidth);

                    // number of silent frames needed before a reopen with the decoded rate is requested
                    int maxMC = 10;
                    // The threshold depends on the persisted reopen count and rate: negative
                    // counts raise it to 400000, and positive counts with a 48 kHz match lower it.
                    // Example: count 0, stored rate 0, configured 16000, implied 24000 gives 50;
                    // implied 48000 keeps 10. An implied rate equal to the configured one (or 0)
                    // gives 400000.
                    if (sampleRateFromBandwidth != sampleRate && sampleRateFromBandwidth >= 1) {
                        if (session.opusReopenCount < 0 && session.opusReopenRate > 0 && sampleRateFromBandwidth != session.opusReopenRate && sampleRateFromBandwidth != 48000) {
                            maxMC = 400000;
                        } else if (session.opusReopenCount < -2 && (session.opusReopenRate > 0 && sampleRateFromBandwidth != session.opusReopenRate ||
                                sampleRateFromBandwidth != 48000)) {
                            maxMC = 400000;
                        } else if (session.opusReopenCount > 0 && (sampleRateFromBandwidth == session.opusReopenRate && sampleRateFromBandwidth == 48000)) {
                            maxMC = 1;
                        } else if (session.opusReopenCount > 2 && (sampleRateFromBandwidth == session.opusReopenRate || sampleRateFromBandwidth == 48000)) {
                            maxMC = 10;
                        } else if (session.opusReopenCount >= 0) {
                            if (session.opusReopenRate > 0 && sampleRateFromBandwidth != session.opusReopenRate || sampleRateFromBandwidth != 48000) {
                                maxMC = 50;
                            }
                        } else {
                            maxMC = 50;
                        }
                    } else {
                        maxMC = 400000;
                    }

                    // Once the run reaches the threshold, a new rate is requested only if it
                    // differs from the pending one, so each rate is requested once per run.
                    mismatchCount++;
                    if (mismatchCount >= maxMC && pendingSampleRate != sampleRateFromBandwidth) {
                        pendingSampleRate = sampleRateFromBandwidth;
                        if (session.debugLogLevel >= 9) {
                            session.log(9, "EVENT,opus audio should reopen with samplerate " +
                                    Integer.toString(sampleRateFromBandwidth) +
                                    " (" + Integer.toString(sampleRate) + " " + Integer.toString(mismatchCount) + " " + Integer.toString(maxMC) +
                                    " " + Integer.toString(session.opusReopenCount) + " " + Integer.toString(session.opusReopenRate) + ")", false);
                        }
                        // Persists the requested rate; the count jumps from a negative value to 0,
                        // or rises by one up to 4.
                        session.opusReopenRate = sampleRateFromBandwidth;
                        if (session.opusReopenCount < 0) {
                            session.opusReopenCount = 0;
                            session.saveSetting("opus_reopencount", Integer.toString(session.opusReopenCount));
                        } else if (session.opusReopenCount < 4) {
                            session.opusReopenCount++;
                            session.saveSetting("opus_reopencount", Integer.toString(session.opusReopenCount));
                        }
                        session.saveSetting("opus_reopenrate", Integer.toString(session.opusReopenRate));
                    }

                } else if (hasSignal) {
                    pendingSampleRate = 0;  // clear pending rate

                    // The first signal frame after a silent run resets the count to 0. A signal
                    // frame while it is already 0 sets -1, which ends tracking; so a first decoded
                    // frame with signal stops it at once.
                    if (mismatchCount >= 0) {
                        if (mismatchCount > 0) mismatchCount = 0;
                        else {
                            mismatchCount = -1;

                            // If the packet still implies another rate while audio is fine, the
                            // reopen count moves toward -4: a positive count drops to 0, otherwise
                            // it falls by one.
                            int sampleRateFromBandwidth = bandwidthToSampleRate(decoder.bandwidth);
                            if (sampleRateFromBandwidth != sampleRate && sampleRateFromBandwidth > 0) {
                                if (session.debugLogLevel >= 9) {
                                    session.log(9, "EVENT,opus set no need to reopen " + Integer.toString(session.opusReopenCount), false);
                                }
                                if (session.opusReopenCount > 0) {
                                    session.opusReopenCount = 0;
                                } else if (session.opusReopenCount > -4) {
                                    session.opusReopenCount--;
                                } else {
                                    // At -4 the count is left as it is and nothing is saved.
                                    return ret;
                                }
                                session.saveSetting("opus_reopencount", Integer.toString(session.opusReopenCount));
                            }

                        }
                    }
                }
            } else {
                // A decode that produced nothing is only logged, and that value is returned
                // unchanged.
                if (session.debugLogLevel >= 9)
                    session.log(9, "WARNING,opus decoded lenth is. ret " + Integer.toString(ret) + " from " + Integer.toString(from) +
                            ". fec: " + Integer.toString(fec) + " " + Integer.toString(to_len) +
                            " " + Integer.toString(lastDecodedLength), false);
            }
            return ret;

        } catch (Throwable e) {
            // Any throwable is logged with the call parameters and 0 is returned.
            session.logException(3, "opus decoded err from " + Integer.toString(from) + ". fec: " + Integer.toString(fec) + " " +
                    Integer.toString(to_len) + " " + Integer.toString(lastDecodedLength), e);
        }
        return 0;
    }

    /**
     * Log label for the codec type values handled in InitCodecN; any unmatched value reads as
     * wideband.
     */
    public final String typeName(int type) {
        switch (type) {
            case -109:
                return "narrowband";
            case -1012:
                return "super_wb";
            case -1013:
                return "ultra_wb";
            default:
                return "wideband";
        }
    }

    public final String bandwidthName(int bw) {
        if (bw == 1) return "unknown";
        if (bw == 2) return "auto";
        if (bw == 3) return "narrow";
        if (bw == 4) return "medium";
        if (bw == 5) return "wide";
        if (bw == 6) return "super";
        if (bw == 7) return "full";
        return "other";
    }

    /**
     * Rate implied by the last decoded packet's bandwidth; 0 before init, after DestroyN or for an
     * unknown bandwidth.
     */
    public final int getDecoderSampleRate() {
        OpusDecoder decoder = this.decoder;
        if (decoder == null) return 0;
        return bandwidthToSampleRate(decoder.bandwidth);
    }

    /**
     * Codes outside 3..7, including auto (2), give 0, which decodeN treats as no usable rate.
     */
    public final int bandwidthToSampleRate(int bw) {
        if (bw == 3) return 8000;
        if (bw == 4) return 12000;
        if (bw == 5) return 16000;
        if (bw == 6) return 24000;
        if (bw == 7) return 48000;
        return 0;
    }

}
