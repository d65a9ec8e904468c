/*
 * Reads and writes Opus packet framing: the first (TOC) byte gives frame duration and frame
 * layout, and frame lengths are coded in one or two bytes. parseFrames walks a packet to find its
 * frame count and each frame's byte length. It uses frameSamples to bound the total duration and
 * readFrameSize for coded lengths, while writeFrameSize is the inverse used when building packets.
 * Errors come back as OpusError codes rather than exceptions.
 */
package com.lanmelio.mizudroid.codec;

public final class OpusPacket
{
    /**
     * Samples per channel in one frame at dec_sample_rate, taken from the top TOC bits. With 0x80
     * set, a base of 2.5 ms is doubled 0 to 3 times: bits 3 and 4 equal to 3 at 48000 give
     * 48000*8/400 = 960. With 0x60 set it is 20 ms if 0x08 is set, else 10 ms. Otherwise those two
     * bits give 10, 20 or 40 ms, and 3 gives 60 ms: value 1 at 16000 gives 320.
     */
    public static int frameSamples(byte[] data, int offset, int dec_sample_rate) {
        int samples;

        if ((data[offset] & 0x80) != 0)
        {
            samples = (dec_sample_rate << ((data[offset] >> 3) & 0x3)) / 400;
        }
        else if ((data[offset] & 0x60) == 0x60)
        {
            samples = (data[offset] & 0x08)!=0 ? dec_sample_rate/50 : dec_sample_rate/100;
        }
        else
        {
            int tmp = (data[offset] >> 3) & 0x3;
            samples = tmp == 3 ? dec_sample_rate * 60 / 1000 : (dec_sample_rate << tmp) / 100;
        }
        return samples;
    }

    /**
     * Returns the bytes used. Lengths under 252 take one byte. Larger ones take 252 plus the low
     * two bits, then the remaining quarter, so 1000 becomes 252 and (1000-252)>>2 = 187. The
     * largest length that fits is 255 + 4*255 = 1275.
     */
    static int writeFrameSize(int size,byte[] data,int offset)
    {
        if (size < 252)
        {
            data[offset] = (byte) (size & 0xFF);
            return 1;
        }
        else
        {
            int tmp = 252 + (size & 0x3);
            data[offset] = (byte) (tmp & 0xFF);

            data[offset + 1] = (byte)((size - (int)tmp) >> 2);
            return 2;
        }
    }

    /**
     * Reverses writeFrameSize: 252, 187 gives 187*4 + 252 = 1000. Returns the bytes consumed, or
     * -1 with a size of -1 when len leaves too few bytes.
     */
    private static int readFrameSize(byte[] data,int i,int len,BoxedShort frame_size)
    {
        if (len <= 0)
        {
            frame_size.value = -1;
            return -1;
        }

        if (ByteUtil.toUnsigned(data[i]) < 252)
        {
            frame_size.value = (short)ByteUtil.toUnsigned(data[i]);
            return 1;
        }
        else
        {
            if (len < 2)
            {
                frame_size.value = -1;
                return -1;
            }
            frame_size.value = (short)(ByteUtil.toUnsigned(data[i+1]) * 4 + ByteUtil.toUnsigned(data[i]));
            return 2;
        }
    }

    /**
     * Returns the frame count or an OpusError code. Sizes go into out_size from index size, and
     * frame data into out_frames from index frames. payload_offset receives the header length;
     * packet_offset receives the bytes consumed including padding.
     */
    static int parseFrames(byte[] data,int offset,int len,	BoxedByte toc,byte[][] out_frames,int frames,short[] out_size,int size,BoxedInt payload_offset,BoxedInt packet_offset)
    {
        int b = 0;
        int padding = 0;
        int start = offset;
        toc.value = 0;
        packet_offset.value = 0;
        payload_offset.value = 0;

        if (out_size == null || len < 0)
            return OpusError.BAD_ARG;

        if (len == 0)
            return OpusError.INVALID_PACKET;

        // Samples per frame at 48 kHz, used only to cap a code 3 packet at 5760 samples, which is
        // 120 ms.
        int bytes_per_frame = frameSamples(data, offset, 48000);
        int count;

        byte tocByte = data[offset++];
        len--;
        int last_size = len;
        boolean cbr = true;


        // The low two TOC bits choose the layout: 0 is one frame, 1 is two equal frames (an odd
        // remainder is invalid), 2 is two frames with the first length coded, and 3 adds a count
        // byte.
        switch (tocByte & 0x3)
        {
            case 0:
                count = 1;
                break;
            case 1:
                count = 2;
                if ((len & 0x1)!=0)
                    return OpusError.INVALID_PACKET;
                last_size = len / 2;
                out_size[size] = (short)last_size;
                break;
            case 2:
            {
                count = 2;
                BoxedShort sz = new BoxedShort(out_size[size]);
                b = readFrameSize(data, offset, len, sz);
                out_size[size] = sz.value;
                len -= b;
                if (out_size[size] < 0 || out_size[size] > len)
                    return OpusError.INVALID_PACKET;
                offset += b;
                last_size = len - out_size[size];
                break;
            }
            default:
            {
                if (len <= 0)
                    return OpusError.INVALID_PACKET;
                // The low six bits are the frame count. 0x40 adds padding, and 0x80 means every
                // frame but the last carries its own length.
                int countByte = ByteUtil.toUnsigned(data[offset++]);
                count = countByte & 0x3F;
                len--;

                if (count <= 0 || count * bytes_per_frame > 5760)
                    return OpusError.INVALID_PACKET;

                // padding length bytes follow the frame count byte
                if ((countByte & 0x40) != 0)
                {
                    int tmp;
                    do {
                        if (len <= 0)
                            return OpusError.INVALID_PACKET;
                        tmp = ByteUtil.toUnsigned(data[offset++]);
                        len--;
                        // A 255 byte stands for 254 padding bytes plus another length byte to
                        // follow; the last byte adds its own value. Padding comes off len, so it
                        // is excluded from the frames.
                        b = (tmp == 255) ? 254 : tmp;
                        len -= b;
                        padding += b;
                    } while (tmp == 255);
                }

                if (len < 0)
                    return OpusError.INVALID_PACKET;

                cbr = !((countByte & 0x80)!=0);
                if (cbr)
                {
                    // Constant size needs an even split of the remaining bytes, so 100 bytes over
                    // 3 frames is invalid.
                    last_size = len / count;
                    if (last_size * count != len) return OpusError.INVALID_PACKET;
                    for (int i = 0; i < count - 1; i++)
                        out_size[size + i] = (short)last_size;
                }
                else
                {
                    last_size = len;
                    for (int i = 0; i < count - 1; i++)
                    {
                        BoxedShort sz = new BoxedShort(out_size[size + i]);
                        b = readFrameSize(data, offset, len, sz);
                        out_size[size + i] = sz.value;
                        len -= b;
                        if (out_size[size + i] < 0 || out_size[size + i] > len)
                            return OpusError.INVALID_PACKET;
                        offset += b;
                        last_size -= b + out_size[size + i];
                    }
                    if (last_size < 0)
                        return OpusError.INVALID_PACKET;
                }
            }
        }

        // The last frame, like any coded length, may not exceed 1275 bytes.
        if (last_size > 1275)
        {
            return OpusError.INVALID_PACKET;
        }

        out_size[size + count - 1] = (short)last_size;


        payload_offset.value = offset - start;

        for (int i = 0; i < count; i++)
        {
            if (out_frames!=null)
            {
                // Each slot gets a copy from that frame's start to the end of data; out_size says
                // how many of those bytes belong to the frame.
                out_frames[frames+i] = new byte[data.length - offset];
                System.arraycopy(data, offset, out_frames[frames+i], 0, data.length - offset);
            }
            offset += out_size[size + i];
        }

        packet_offset.value = padding + (offset - start);
        toc.value = tocByte;
        return (int)count;
    }

}
