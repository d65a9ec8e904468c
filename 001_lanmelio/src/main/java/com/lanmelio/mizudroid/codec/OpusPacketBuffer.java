/*
 * Gathers frames from Opus packets that share one TOC configuration and writes them back as a
 * single packet. addPacket parses each packet with OpusPacket.parseFrames and appends its frames
 * and sizes. It rejects a packet whose configuration differs or that would push the total past 120
 * ms. packFrames writes out the first frames with a layout chosen from their count and sizes, and
 * padPacket uses both steps to enlarge one packet to a given length.
 */
package com.lanmelio.mizudroid.codec;

public final  class OpusPacketBuffer
{
    /**
     * TOC byte of the first packet; every later packet must match its top six bits.
     */
    byte toc;
    int frameCount;
    final byte[][] frames;
    final short[] frameSizes;
    /**
     * Samples per frame at 8 kHz, set from the first packet.
     */
    int samplesPerFrame;

    public OpusPacketBuffer()
    {
        toc = 0;
        frameCount = 0;
        // 2.5 ms frames are 20 samples at 8 kHz, so the 960-sample limit in addFrame allows at
        // most 48 frames, the size of these arrays.
        frames = new byte[48][];
        frameSizes = new short[48];
        samplesPerFrame = 0;
    }

    /**
     * Appends one packet's frames at index frameCount and returns OpusError.OK or an error. The
     * frame count is read from the TOC (or the count byte for code 3) before parsing to enforce
     * the 960-sample limit; 20 ms frames are 160 samples, so at most 6 fit.
     */
    private int addFrame(byte[] data, int offset, int len)
    {
        BoxedByte frame_toc = new BoxedByte((byte) 0);
        BoxedInt framesize = new BoxedInt(0);
        if (len <= 0)
            return OpusError.INVALID_PACKET;
        if (frameCount == 0)
        {
            toc = (byte) data[offset];
            samplesPerFrame = OpusPacket.frameSamples(data, offset, 8000);
        }
        else if ((toc & 0xFC) != ((data[offset] & 0xFC)))
            return OpusError.INVALID_PACKET;
        if (len <= 0)
            return OpusError.BAD_ARG;

        int c;
        int tmp = data[offset] & 0x3;
        switch(tmp)
        {
            case 0:
                c=1;
                break;
            case 3:
                if ((len-1)<1)
                    return OpusError.INVALID_PACKET;
                c = data[offset+1]&0x3F;
                break;
            default:
                c=2;
                break;
        }

        if (c <= 0)
            return OpusError.INVALID_PACKET;
        if ((c+frameCount)*samplesPerFrame > 960)
            return OpusError.INVALID_PACKET;

        // Both offsets land in the same BoxedInt and neither is used here. frameCount grows only
        // after parsing succeeds.
        int r = OpusPacket.parseFrames(data,offset, len, frame_toc, frames, frameCount, frameSizes, frameCount, framesize, framesize);
        if (r <= 0)
            return r;
        frameCount += c;
        return OpusError.OK;
    }

    public int addPacket(byte[] data, int offset,int len)
    {
        return addFrame(data, offset, len);
    }

    /**
     * Writes the first fr frames as one packet at data[offset] within len bytes and returns its
     * length, BUFFER_TOO_SMALL or BAD_ARG. One frame uses code 0, two equal frames code 1 and two
     * unequal frames code 2. With self_delimited set the packet is padded to exactly len.
     */
    int packFrames(int fr, byte[] data, int offset, int len, int self_delimited)
    {

        if (fr <= 0 || fr > frameCount)
            return OpusError.BAD_ARG;
        int count = fr - 0;

        int span = 0;

        int bytes = 0;

        int offset2 = 0;

        if (count == 1)
        {
            span = 0 + frameSizes[0] + 1;
            if (span > len)
                return OpusError.BUFFER_TOO_SMALL;
            data[offset + (offset2++)] = (byte) (toc & 0xFC);
        }
        else if (count == 2)
        {
            if (frameSizes[1] == frameSizes[0])
            {
                span = 0 + 2 * frameSizes[0] + 1;
                if (span > len)
                    return OpusError.BUFFER_TOO_SMALL;
                data[offset+(offset2++)] = (byte) ((toc & 0xFC) | 0x1);
            }
            else
            {
                span = 0 + frameSizes[0] + frameSizes[1] + 2;
                if (frameSizes[0] >= 252)
                    span++;

                if (span > len)
                    return OpusError.BUFFER_TOO_SMALL;
                data[offset+(offset2++)] = (byte) ((toc & 0xFC) | 0x2);
                offset2+= OpusPacket.writeFrameSize(frameSizes[0], data, offset + offset2);
            }
        }
        // More than two frames, or padding room left under self_delimited, switches to code 3.
        // That rewrites the header from offset and replaces any header written above. Equal sizes
        // write just the count; otherwise count | 0x80 is followed by a coded length for every
        // frame but the last.
        if (count > 2 || (self_delimited!=0 && span < len))
        {
            boolean vbr = false;
            offset2 = 0;
            for(int i=1;i<count;i++)
            {
                if (frameSizes[i] != frameSizes[0])
                {
                    vbr = true;
                    break;
                }
            }
            if (vbr)
            {
                bytes += 2;

                for(int i=0;i<count-1;i++)
                {
                    bytes += 1 + ((frameSizes[i] >= 252) ? 1 : 0) + frameSizes[i];
                }
                span = bytes + frameSizes[count-1];
                if (span > len)
                    return OpusError.BUFFER_TOO_SMALL;
                data[offset+(offset2++)] = (byte) ((toc & 0xFC) | 0x3);
                data[offset+(offset2++)] = (byte) (count| 0x80);
            }
            else
            {
                bytes += 2;
                span = bytes + count * frameSizes[0];
                if (span > len)
                    return OpusError.BUFFER_TOO_SMALL;

                data[offset+(offset2++)] = (byte) ((toc & 0xFC) | 0x3);
                data[offset+(offset2++)] = (byte) (count & 0x3F);
            }
            int pad = 0;
            if (self_delimited!=0)
                pad = len - span;
            if (pad!=0)
            {
                // set the padding flag in the frame count byte
                data[offset + 1] |= 0x40;

                // The padding length is written as p bytes of 0xFF and then the rest, and pad
                // counts these length bytes too. For pad 300, p is 1, so the bytes are 0xFF and
                // 44: 254 + 44 padding plus 2 length bytes make 300.
                int p = (pad - 1) / 255;
                for(int i=0;i<p;i++)
                    data[offset+(offset2++)] = (byte) 0xFF;
                data[offset+(offset2++)] = (byte) (pad - 255 * p - 1);
                span += pad;
            }
            if (vbr)
            {
                for(int i=0;i<count-1;i++)
                {
                    offset2+=OpusPacket.writeFrameSize(frameSizes[i], data, offset + offset2);
                }
            }
        }
        // Frame data follows the header; a frame that is the output array itself goes through
        // ArrayUtil.move instead of a copy.
        for(int i=0;i<count+0;i++)
        {
            if (data == frames[i])
            {
                ArrayUtil.move(data, 0, offset + offset2, frameSizes[i]);
            }
            else
                System.arraycopy(frames[i], 0, data, offset + offset2, frameSizes[i]);
            offset2 += frameSizes[i];
        }
        // The bytes after the frames, up to len, are handed to ArrayUtil.zero.
        if (self_delimited!=0)
        {
            ArrayUtil.zero(data, offset + offset2, len - offset2);
        }
        return span;
    }

    /**
     * Grows a packet of len bytes in place to new_len bytes. Equal lengths return OK unchanged and
     * shrinking returns BAD_ARG. For example, a 60-byte code 0 packet holds one 59-byte frame.
     * Padded to 100 it becomes code 3 with 2 header bytes, pad 39 (a length byte of 38 plus 38
     * padding bytes) and the frame.
     */
    public static int padPacket(byte[] data, int offset, int len, int new_len)
    {
        int ret;
        if (len < 1)
            return OpusError.BAD_ARG;
        if (len == new_len)
            return OpusError.OK;
        else if (len > new_len)
            return OpusError.BAD_ARG;
        OpusPacketBuffer pkg = new OpusPacketBuffer();

        pkg.frameCount = 0;

        // move the packet to the end of the buffer before repacking it padded
        ArrayUtil.move(data, offset, offset + new_len - len, len);

        pkg.addFrame(data, offset + new_len - len, len);
        ret = pkg.packFrames(pkg.frameCount, data, offset, new_len, 1);
        if (ret > 0)
            return OpusError.OK;
        else
            return ret;
    }
}
