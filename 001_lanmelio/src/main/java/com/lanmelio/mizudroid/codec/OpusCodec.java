/*
 * Wraps a Concentus Opus encoder or decoder, one per instance, chosen by the encoding flag passed
 * to init. init picks sample rate, bitrate and bandwidth from a mode code and adjusts them for the
 * network type and median RTT reported by the SipCore instance. It then lets that instance's opus*
 * settings override each value before it builds the codec object. encode turns little-endian
 * 16-bit PCM bytes into an Opus packet. decode turns a packet back into PCM bytes and can first
 * recover the previous lost frame with in-band FEC. Both need a successful init in the matching
 * direction, and after destroy they return 0.
 */
package com.lanmelio.mizudroid.codec;

import com.lanmelio.mizudroid.sipstack.SipCore;
import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusBandwidth;
import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusEncoder;
import io.github.jaredmdobson.concentus.OpusSignal;

public final class OpusCodec extends Thread
{

    /**
     * Set at the very start of init, so a failed init leaves it true; encode and decode therefore
     * also check the codec object for null.
     */
    boolean initialized;
    boolean encoding;

    SipCore logger;
    int complexity;
    int channels;
    int sampleRate;
    OpusBandwidth mode;
    int bitrate;
    int expectedLoss;
    int frameSize;
    /**
     * Samples per channel of the last normally decoded frame of at least 160 samples. It is used
     * as the FEC recovery length and stays 0, which disables FEC, until such a frame arrives.
     */
    int lastDecodedSize;
    OpusEncoder encoder;
    OpusDecoder decoder;

    public OpusCodec()
    {

        encoding = true;
        initialized = false;
        logger = null;
        encoder = null;
        decoder = null;

        channels = 1;
        sampleRate = 16000;
        complexity = 9;
        mode = OpusBandwidth.OPUS_BANDWIDTH_AUTO;
        bitrate = 20;
        expectedLoss = 1;
        frameSize = 20; //ms
        lastDecodedSize = 0;
    }

    /**
     * Returns true once the codec object is built, or false if any step throws, including the
     * range checks below, which the catch logs. Any mode code other than -109, -1012 or -1013
     * gives the 16 kHz wideband preset at 20 kbit/s.
     */
    public boolean init(SipCore logger,boolean encoding,int mode)
    {

        try
        {
            this.encoding = encoding;
            this.logger = logger;

            initialized = true;

            switch (mode) {
                case -109:
                    sampleRate = 8000;
                    bitrate = 12;
                    this.mode = OpusBandwidth.OPUS_BANDWIDTH_NARROWBAND;
                    break;

                default:
                    sampleRate = 16000;
                    bitrate = 20;
                    this.mode = OpusBandwidth.OPUS_BANDWIDTH_WIDEBAND;
                    break;

                case -1012:
                    sampleRate = 24000;
                    bitrate = 24;
                    this.mode = OpusBandwidth.OPUS_BANDWIDTH_SUPERWIDEBAND;
                    break;

                case -1013:
                    sampleRate = 48000;
                    bitrate = 32;
                    this.mode = OpusBandwidth.OPUS_BANDWIDTH_FULLBAND;
                    break;
            }

            // Network type 0 cuts the preset by 4 kbit/s and raises expected loss to 3 percent, so
            // mode -109 ends at 8 kbit/s. Type 1 cuts it by 2 kbit/s.
            int net = this.logger.getNetworkType();
            if(net == 0)
            {
                bitrate -= 4;
                frameSize = 40;
                expectedLoss = 3;
            }
            else if(net == 1)
            {
                bitrate -= 2;
                expectedLoss = 2;
            }


            // Higher median RTT gives higher encoder complexity, from 0 below 500 up to 10 at 3200
            // and above; for example 800 falls in the 700 to 900 band and gives 2.
            int med_rtt = this.logger.getMedianRtt(true);
            if(med_rtt < 500) complexity = 0;
            else if(med_rtt < 700) complexity = 1;
            else if(med_rtt < 900) complexity = 2;
            else if(med_rtt < 1100) complexity = 3;
            else if(med_rtt < 1300) complexity = 4;
            else if(med_rtt < 1600) complexity = 5;
            else if(med_rtt < 1900) complexity = 6;
            else if(med_rtt < 2200) complexity = 7;
            else if(med_rtt < 2600) complexity = 8;
            else if(med_rtt < 3200) complexity = 9;
            else complexity = 10;


            // Each SipCore opus* value overrides the computed one when it is not negative (auto
            // mode when positive). Auto mode 2 or more sets bitrate to 0, which skips setBitrate
            // below and leaves the encoder's own bitrate.
            if(this.logger.opusAutoMode > 0) this.mode = OpusBandwidth.OPUS_BANDWIDTH_AUTO;

            if(this.logger.opusAutoMode >= 2) bitrate = 0;

            if(this.logger.opusSampleRate >= 0) sampleRate = this.logger.opusSampleRate;

            if(this.logger.opusBitrate >= 0) bitrate = this.logger.opusBitrate;

            if(this.logger.opusExpectedLoss >= 0) expectedLoss = this.logger.opusExpectedLoss;

            if(this.logger.opusComplexity >= 0) complexity = this.logger.opusComplexity;


                if(this.encoding)
                {
                    encoder = new OpusEncoder(sampleRate, channels, OpusApplication.OPUS_APPLICATION_VOIP);

                    encoder.setBandwidth(this.mode);

                    // Converts kbit/s to bit/s and clamps the result: 20 becomes 20000, anything
                    // at or below 500 becomes 500, and anything above 300000 per channel is
                    // capped.
                    if(bitrate > 0)
                    {
                        int bitsPerSecond = bitrate * 1000;
                        if(bitsPerSecond != -1000 && bitsPerSecond != -1)
                        {
                            if(bitsPerSecond <= 0)
                                throw new IllegalArgumentException("Bitrate must be positive");
                            if(bitsPerSecond <= 500) bitsPerSecond = 500;
                            else if(bitsPerSecond > 300000 * channels) bitsPerSecond = 300000 * channels;
                        }
                        encoder.setBitrate(bitsPerSecond);
                    }

                    encoder.setSignalType(OpusSignal.OPUS_SIGNAL_VOICE);

                    // An out-of-range value throws here, and the catch turns it into a logged
                    // exception and a false return.
                    if(complexity < 0 || complexity > 10)
                        throw new IllegalArgumentException("Complexity must be between 0 and 10");
                    encoder.setComplexity(complexity);

                    if(expectedLoss < 0 || expectedLoss > 100)
                        throw new IllegalArgumentException("Packet loss must be between 0 and 100");
                    encoder.setPacketLossPercent(expectedLoss);

                    String fec_enabled_statistics = "";

                    // FEC and DTX follow the same rule: positive enables, zero disables, and
                    // negative leaves the encoder default, except that DTX then falls back to
                    // dtxDefault. A negative VBR setting enables VBR. Each enabled feature is
                    // appended to the log line.
                    if(this.logger.opusFec > 0)
                    {
                        encoder.setUseInbandFEC(true);
                        fec_enabled_statistics = fec_enabled_statistics + " FEC";
                    }
                    else if(this.logger.opusFec == 0) encoder.setUseInbandFEC(false);

                    if(this.logger.opusDtx > 0)
                    {
                        encoder.setUseDTX(true);
                        fec_enabled_statistics = fec_enabled_statistics + " DTX";
                    }
                    else if(this.logger.opusDtx == 0) encoder.setUseDTX(false);
                    else if(this.logger.dtxDefault > 0)
                    {
                        encoder.setUseDTX(true);
                        fec_enabled_statistics = fec_enabled_statistics + " DTX";
                    }


                    if(this.logger.opusVbr > 0)
                    {
                        fec_enabled_statistics = fec_enabled_statistics + " VBR";
                        encoder.setUseVBR(true);
                    }
                    else if(this.logger.opusVbr == 0) encoder.setUseVBR(false);
                    else
                    {
                        fec_enabled_statistics = fec_enabled_statistics + " VBR";
                        encoder.setUseVBR(true);
                    }

                    // The type label comes from the mode code argument, not from the bandwidth
                    // actually set, which may be auto. kbits shows 0 when auto mode left the
                    // bitrate to the encoder.
                    logger.log(5,"EVENT, opus encoder init with module: new" +
                            " type: " + modeName(mode)
                            + " samplerate: " + SipCore.intToString(sampleRate)
                            + " kbits: " + SipCore.intToString(bitrate)
                            + " complexity: " + SipCore.intToString(complexity)
                            + " channels: " + SipCore.intToString(channels)
                            + " expectedloss: " + SipCore.intToString(expectedLoss)
                            + fec_enabled_statistics,false);
                }
                else
                {
                    // Only rate and channels reach the decoder; bandwidth, bitrate, complexity and
                    // loss are used in the encoder branch alone.
                    decoder = new OpusDecoder(sampleRate, channels);

                    logger.log(5,"EVENT, opus decoder init with module: new"
                            + " type: " + modeName(mode)
                            + " samplerate: " + SipCore.intToString(sampleRate)
                            + " channels: "+ SipCore.intToString(channels),false);
                }

            initialized = true;

            return true;
        }
        catch (Throwable t)
        {
            logger.logException(3,"opusinit", t);
            return false;
        }
    }

    /**
     * Gives the label used in init's log lines; an unrecognised code is reported as wideband,
     * matching the default preset.
     */
    private static String modeName(int mode) {
        switch (mode) {
            case -1013: return "ultra_wb";
            case -1012: return "super_wb";
            case -109:  return "narrowband";
            default:    return "wideband";
        }
    }

    /**
     * Clears initialized and drops both codec objects, so later encode and decode calls log an
     * error and return 0 until init runs again.
     */
    public void destroy()
    {
        try
        {
            logger.log(5,"EVENT,opus destroy",false);
            initialized = false;

            encoder = null;
            decoder = null;
        }
        catch (Exception e)
        {
            logger.logException(5,"opus.Destroy", e);
            return;
        }

    }

    /**
     * Returns the packet length written to encoded. It returns 0 when the codec is not ready, a
     * buffer is missing, the packet is shorter than 3 bytes or the encoder throws. in_size counts
     * bytes, two per sample, so 20 ms of mono 16 kHz audio is 320 samples and in_size 640.
     */
    public int encode(byte [] in, int in_size, byte[] encoded)
    {
        try
        {
            int encoded_len = 0;
            if(!initialized || encoder == null)
            {
                logger.log(3,"ERROR,opus using unitialized codec  on encode",false);
                return 0;
            }

            if(!encoding)
            {
                logger.log(3,"ERROR,opus using encoder on decoder codec",false);
                return 0;
            }

            if (in == null || in_size <= 0)
            {
                logger.log(3,"ERROR,opus using encoder with no in buffer",false);
                return 0;
            }

            if (encoded == null)
            {
                logger.log(3,"ERROR,opus using encoder with no out buffer",false);
                return 0;
            }


                // Samples per channel. With one channel the loop reads in_size/2 samples, and an
                // odd trailing byte is ignored.
                int enc_frame_size = in_size/2;

                short[] encSamples = new short[enc_frame_size*channels];

                // little-endian 16-bit PCM to samples
                int ii=0;
                for (int i = 0; i < encSamples.length; i++)
                {
                    // The low byte is masked to 0..255 and the high byte keeps its sign through
                    // the shift, so 0x34,0x12 gives 0x1234 and 0xFF,0xFF gives -1.
                    encSamples[i] = (short)((in[ii] & 0xFF) | (in[ii+1] << 8));
                    ii+=2;
                }

                encoded_len = encoder.encode(encSamples, 0, enc_frame_size, encoded, 0, encoded.length);

                if (encoded == null)  encoded_len = 0;



                // Packets of 1 or 2 bytes are reported as 0. The log is written only above level
                // 6: as an event when DTX or VBR is on, otherwise as a warning.
                if (encoded_len < 3)
                {
                    if(logger.logLevel > 6)
                    {
                        if(logger.opusDtx > 0 || logger.opusVbr > 0)
                            logger.log(6,"EVENT,opus encoded lenth is " + SipCore.intToString(encoded_len),false);
                        else
                            logger.log(6,"WARNING,opus encoded lenth is " + SipCore.intToString(encoded_len),false);
                    }
                    encoded_len = 0;
                    return encoded_len;
                }

                return encoded_len;
        }
        catch (Throwable t)
        {
            logger.logException(3,"opusencode", t);
        }
        return 0;

    }

    /**
     * Returns the PCM bytes written to decoded (two per sample per channel), or 0 on a setup error
     * or exception. outsize is the byte capacity of decoded, and zero or less allows 16000
     * samples. With fec above 0 the packet first rebuilds the previous lost frame and is then
     * decoded normally after it.
     */
    public int decode(byte [] in,int in_size, byte[] decoded,int outsize,int fec)
    {
        try
        {
            int decodedlen = 0;

            if(!initialized || decoder == null)
            {
                logger.log(3,"ERROR,opus using unitialized codec on decode",false);
                return decodedlen;
            }

            if(encoding)
            {
                logger.log(3,"ERROR,opus using decoder on encoder codec",false);
                return decodedlen;
            }

            if (decoded == null)
            {
                logger.log(3,"ERROR,opus using decoder with no out buffer",false);
                return decodedlen;
            }

            // FEC needs this packet and a known frame length. Without input, or before the first
            // frame of 160 samples or more, it falls back to a normal decode.
            if (fec > 0 && (in == null || lastDecodedSize <= 0))
            {
                fec = 0;
            }

            int max_frame_size;
            
            // Capacity in samples per channel: outsize 1280 allows 640.
            if(outsize <= 0)
            {
                max_frame_size = 16000;
            }
            else
            {
                max_frame_size = outsize/2;
            }

            if(fec > 0)
            {
                // Rebuilds lastDecodedSize samples of the lost frame from this packet's redundant
                // data at the start of decoded. Under 160 samples the result is discarded;
                // otherwise it is doubled to bytes so it can serve as the output offset for the
                // normal decode.
                decodedlen = decoder.decode(in,0,in_size, decoded,0, lastDecodedSize,true);
                
                if(decodedlen < 160)
                {
                    if(logger.logLevel > 6)
                        logger.log(7,"WARNING,opus decoded fec lenth is " + SipCore.intToString(decodedlen),false);
                    decodedlen = 0;
                }
                else
                {
                    decodedlen *= 2;
                }

                // Decodes the packet itself after the recovered audio, in the space that is left.
                // Both parts are summed in bytes and halved back to samples: 320 recovered plus
                // 320 decoded gives 640 + 640 = 1280 bytes, which is 640 samples.
                int tmp = decoder.decode(in,0,in_size, decoded,decodedlen, max_frame_size - decodedlen/2,false);
                if(tmp > 0) decodedlen += tmp*2;
                decodedlen /= 2;
            }
            else
            {
                decodedlen = decoder.decode(in,0,in_size, decoded,0, max_frame_size,false);
            }


            if (decoded == null)  decodedlen = 0;

            // FEC output and decodes of empty input are counted in fecRecoveredCount and leave
            // lastDecodedSize alone. Only a normal frame of 160 samples or more sets the length
            // for the next recovery. The count is then doubled to bytes.
            if(decodedlen > 0)
            {
                if(fec > 0 || in_size <= 0)
                {
                    logger.fecRecoveredCount++;
                }
                else if(decodedlen >= 160)
                {
                    lastDecodedSize = decodedlen;
                }

                decodedlen *= 2;
            }
            else
            {
                // A result of zero or less is logged only above level 6 and returned unchanged.
                if(logger.logLevel > 6)
                    logger.log(6,"WARNING,opus decoded lenth is " + SipCore.intToString(decodedlen),false);
            }


            return decodedlen;
        }
        catch (Throwable t)
        {
            logger.logException(3,"opusdecode", t);
        }
        return 0;

    }

}
