/*
 * Builds and edits an RTP fixed header in place inside a caller-supplied byte buffer that the
 * object does not copy. The constructor sets the version bits, payload type 15, a sequence number
 * and SSRC from PhoneCore, and a random starting timestamp. The setters then overwrite single
 * fields, and each does nothing while length is below 12.
 */
package com.lanmelio.mizudroid.sipstack;

public final class RtpPacket {
    byte[] buffer;
    int length;

    public final byte[] getBuffer() {
        return this.buffer;
    }

    public final int getLength() {
        return this.length;
    }

    private int getHeaderLength() {
        // With fewer than 12 bytes there is no full header, so the whole length counts as header.
        if (this.length < 12) {
            return this.length;
        }
        // fixed header plus 4 bytes per CSRC entry
        return 12 + (4 * (this.buffer[0] & 15));
    }

    public final void resetLength() {
        // Header plus a 160-byte payload; with no CSRC entries this gives 12 + 160 = 172.
        this.length = this.getHeaderLength() + 160;
    }

    public final void setMarker() {
        if (this.length >= 12) {
            // Only sets the marker bit (bit 7 of byte 1) and never clears it.
            this.buffer[1] = ((byte)(this.buffer[1] | 128));
        }
    }

    public final void setPayloadType(int value) {
        if (this.length >= 12) {
            // Keeps the marker bit and replaces the low 7 bits; e.g. value 200 is stored as 200 &
            // 127 = 72.
            this.buffer[1] = ((byte)((this.buffer[1] & 128) | (value & 127)));
        }
    }

    public final void setSequenceNumber(int value) {
        if (this.length >= 12) {
            // Writes bytes 2 and 3 big-endian, so any bits above the low 16 are dropped.
            RtpPacket.writeShort(value, this.buffer);
        }
    }

    public final void setTimestamp(long value) {
        if (this.length >= 12) {
            RtpPacket.writeBigEndian(value, this.buffer, 4, 8);
        }
    }

    public final void setSsrc(long value) {
        if (this.length >= 12) {
            RtpPacket.writeBigEndian(value, this.buffer, 8, 12);
        }
    }

    public RtpPacket(byte[] buffer, int length) {
        super();
        this.buffer = buffer;
        this.length = length;
        // Forcing at least 12 means the setters below always run, so the buffer must hold 12
        // bytes.
        if (this.length < 12) {
            this.length = 12;
        }

        long ssrc = PhoneCore.nextSsrc();
        int sequence = PhoneCore.nextSequence();
        // nextInt(99998) yields 0..99997, so the timestamp starts in 1..99998.
        long timestamp = (((long)PhoneCore.randomHolder().random.nextInt(99998))) + 1;
        if(this.length >= 12) {
            // Keeps the low 6 bits and sets the top two to binary 10, the RTP version 2 field.
            this.buffer[0] = ((byte)(this.buffer[0] & 63 | 128));
        }

        this.setPayloadType(15);
        this.setSequenceNumber(sequence);
        this.setTimestamp(timestamp);
        this.setSsrc(ssrc);
    }

    private static void writeBigEndian(long value, byte[] buffer, int offset, int num) {
        // Fills from index num-1 down to offset, least significant byte last; e.g. value
        // 0x01020304 with offset 4 and num 8 gives bytes 4..7 = 01 02 03 04.
        int index = num - 1;
        while(index >= offset) {
            buffer[index] = ((byte)(((int)(value % (((long)256))))));
            value >>= 8;
            --index;
        }
    }

    private static void writeShort(int value, byte[] buffer) {
        RtpPacket.writeBigEndian(((long)value), buffer, 2, 4);
    }
}
