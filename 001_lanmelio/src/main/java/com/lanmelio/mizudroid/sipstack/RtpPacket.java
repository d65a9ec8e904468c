package com.lanmelio.mizudroid.sipstack;

public final class RtpPacket {

byte[] buffer;
int length;

 
public final byte[] getBuffer() {
  return buffer;
}

public final int getLength() {
return length;
}


/**
 * The fixed 12-byte header plus 4 bytes per CSRC, where the count is the low nibble of byte 0. For
 * example, cc=2 gives 20. Under 12 bytes, the whole length is returned.
 */
private int headerLength() {
	int len = length;
	if (len< 12) return len;
	
	int cc = (length >= 12) ? (buffer[0] & 0x0f) : 0;
	return 12 + 4 * cc;
}


  public final void setPayloadLength(int payloadLength) {
    this.length = headerLength() + payloadLength;
  }

  public final void setMarker() {
	int len = length;
	if (len < 12) return;
    // The marker is bit 7 of byte 1.
    buffer[1] = setBit(true, buffer[1], 7);;
  }

  public final void setPayloadType(int payloadType) {
		int len = length;
		if (len < 12) return;
		 // Keeps the marker bit and writes a 7-bit payload type.
		 buffer[1] = (byte)((buffer[1] & 0x80) | (payloadType & 0x7F));
  }

  public final void setSequenceNumber(int sequenceNumber) {
		int len = length;
		if (len < 12) return;
	writeSequenceNumber(sequenceNumber, buffer);
  }

  public final void setTimestamp(long timestamp) {
		int len = length;
		if (len < 12) return;
    writeUnsigned(timestamp, buffer, 4,8);
  }

  public final void setSsrc(long ssrc) {
		int len = length;
		if (len < 12) return;
    writeUnsigned(ssrc, buffer, 8,12);
  }


public RtpPacket(byte[] buffer2, int length2) {
 buffer = buffer2;
 length = length2;


    final int hlen = 12;
    // Length is raised to 12 without growing the buffer, so the buffer must already hold at least
    // 12 bytes.
    if (length < hlen) {
      length = hlen;
    }

    long ssrc = SipCore.newSsrc();
    int seqnum = SipCore.newSequenceNumber();
	// The random start timestamp is in 1..99998.
	long ts = SipCore.getInstance().random.nextInt(99998) + 1;
    byte payloadType = 15;

    // RTP version 2
    if (length >= 12) {
      // Sets the version bits to 2 and keeps the padding, extension and CSRC-count bits.
      buffer[0] = (byte) ((buffer[0] & 0x3F) | 0x80);
    }
    setPayloadType(payloadType & 0xff);
    setSequenceNumber(seqnum);
    setTimestamp(ts);
    setSsrc(ssrc);
  }


/**
 * Read the unsigned integer, which is bounded in the given range
 * @param buffer2 byte[]
 * @param begin int
 * @param end int
 * @return long
 */
public static long readUnsigned(byte buffer2[], int begin, int end) {
  long ret = 0;
  // Big-endian and end-exclusive, so at most 8 bytes fit in the long.
  for (int ii = begin; ii < end; ++ii) {
    ret = (ret << 8) + (buffer2[ii] & 0xff);
  }
  return ret;
}


/**
 * Write the unsigned integer, which is bounded in the given range
 * @param uns long
 * @param buffer2 byte[]
 * @param begin int
 * @param end int
 */
public static void writeUnsigned(long uns, byte buffer2[], int begin, int end)
{
  long uns2=uns;
  // Writes big-endian from end-1 down. writeUnsigned(0x1234, b, 2, 4) gives b[2]=0x12 and
  // b[3]=0x34.
  for (int ii = end-1; ii >= begin; --ii) {
    buffer2[ii] = (byte)(uns2 % 256);
    uns2 >>= 8;
  }
}


/**
 * Returns the sequence number after reading it from the given buffer.
 * Currently works with the raw RTP packet as well read from the socket.
 * @param buffer byte[]
 * @return int
 */
public static int readSequenceNumber(byte[] buffer) {
    return (int)readUnsigned(buffer, 2,4);
  }

  /**
   * Writes the RTP packet sequence number into the given buffer.
   * @param sequenceNumber int
   * @param buffer2 byte[]
   */
  public static void writeSequenceNumber(int sequenceNumber, byte[] buffer2) {
	    writeUnsigned(sequenceNumber, buffer2, 2,4); 
  }

  public static byte setBit(boolean booleanField, byte byteField, int bit) {
    if (booleanField)
    	byteField = (byte) (byteField | (1 << bit));
    else
    	byteField = (byte) ((byteField | (1 << bit)) ^ (1 << bit));

    return byteField;
  }


  


}
