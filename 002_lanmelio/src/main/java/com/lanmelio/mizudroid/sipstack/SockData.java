/*
 * Holds one outgoing packet: its destination, a copy of the payload in buffer with its used size
 * in length, the transport and the objects tied to it. For special packets on certain transports
 * without encV2, the constructor wraps the payload in a header and trailer and passes it through
 * the engine's encryptInto. Otherwise the bytes are copied unchanged. describe renders the packet
 * for logs, and getTransport falls back to the engine default when no transport was stored.
 */
package com.lanmelio.mizudroid.sipstack;

public final class SockData {
   public String address = "";
   public int port = 0;
   public byte[] buffer = null;
   public String tag = "";
   public int length = 0;
   public SipEngine stack = null;
   public SipEndpoint session = null;
   public boolean rtp = false;
   public int transport = -1;
   public int localPort = -1;
   public UdpEndpoint encoder = null;
   public CallParams crypto = null;
   public AccountProfile route = null;
   public SipMessage listener = null;

   public SockData() {
   }

   /**
    * If len is below 1, or the packet is special and prt is below 1, every field keeps its
    * default, so buffer stays null and length 0. Otherwise core must be non-null.
    */
   public SockData(SipEngine core, String addr, int prt, byte[] data, int len, String ptag, SipEndpoint handler, boolean rtp, boolean spetial, int trans, int localPort, UdpEndpoint encoder, CallParams crypto, AccountProfile route, SipMessage listener) {
      if (len >= 1) {
         if (prt >= 1 || !spetial) {
            this.address = addr;
            this.port = prt;
            this.stack = core;
            this.session = handler;
            this.rtp = rtp;
            this.localPort = localPort;
            this.encoder = encoder;
            this.crypto = crypto;
            this.route = route;
            this.listener = listener;
            this.tag = ptag;
            // A negative trans stores the handler's transport, which may itself be -1.
            if (trans >= 0) {
               this.transport = trans;
            } else {
               if (handler != null) {
                  this.transport = handler.getTransportType();
               }

               // The default transport is only used locally and not stored in the field
               trans = this.transport;
               if (trans < 0) {
                  trans = this.stack.defaultTransport;
               }
            }

            // The 30 spare bytes hold the wrapping. With protocolVersion 1 or above, rtp set, len
            // 100 and encryptInto writing 100 bytes: header at 0..5, marker at 6, payload at
            // 7..106, trailer at 107..112, then length 113 and a zero at 113 of a 130-byte buffer.
            this.buffer = new byte[len + 30];
            if (this.stack.encV2 && spetial) {
               this.stack.logMessage(5, "WARNING,using SockData while encv2");
            }

            // Wrapping applies only without encV2, for special packets on transport 4 or 5, or on
            // 3 when engineId is above 0.
            if (!this.stack.encV2 && spetial && (trans == 4 || trans == 5 || trans == 3 && this.stack.engineId > 0)) {
               int base = 4;
               // Header: tag byte, random byte, then the random byte XORed with each key byte
               if (SipEngine.protocolVersion >= 1) {
                  base = 6;
                  this.buffer[0] = this.stack.tagByte;
                  this.buffer[1] = (byte)this.stack.randomInRange(1, 126);
                  this.buffer[2] = (byte)(this.buffer[1] ^ this.stack.xorKey1);
                  this.buffer[3] = (byte)(this.buffer[1] ^ this.stack.xorKey2);
                  this.buffer[4] = (byte)(this.buffer[1] ^ this.stack.xorKey3);
                  this.buffer[5] = (byte)(this.buffer[1] ^ this.stack.xorKey4);
               } else {
                  this.buffer[0] = 68;
                  this.buffer[1] = 97;
                  this.buffer[2] = 54;
                  this.buffer[3] = 65;
               }

               if (rtp) {
                  // RTP payloads get a one-byte marker before the data.
                  this.buffer[base] = 103;
                  ++base;
               }

               // Payloads of 4 bytes or fewer are copied plain; longer ones go through
               // encryptInto, whose return value is the number of bytes written.
               if (len > 4) {
                  int encSize = this.stack.encryptInto(this.buffer, base, data, len);
                  base += encSize;
               } else {
                  System.arraycopy(data, 0, this.buffer, base, len);
                  base += len;
               }

               // Trailer uses the same layout as the header
               if (SipEngine.protocolVersion >= 1) {
                  this.buffer[base] = this.stack.tagByte;
                  this.buffer[base + 1] = (byte)this.stack.randomInRange(1, 126);
                  this.buffer[base + 2] = (byte)(this.buffer[base + 1] ^ this.stack.xorKey1);
                  this.buffer[base + 3] = (byte)(this.buffer[base + 1] ^ this.stack.xorKey2);
                  this.buffer[base + 4] = (byte)(this.buffer[base + 1] ^ this.stack.xorKey3);
                  this.buffer[base + 5] = (byte)(this.buffer[base + 1] ^ this.stack.xorKey4);
                  base += 6;
               } else {
                  this.buffer[base + 0] = 68;
                  this.buffer[base + 1] = 97;
                  this.buffer[base + 2] = 54;
                  this.buffer[base + 3] = 65;
                  base += 4;
               }

               // length counts header, marker, payload and trailer, but not the terminating zero.
               this.length = base;
               this.buffer[base] = 0;
            } else {
               // Packets that are not wrapped are copied unchanged, and length equals len.
               System.arraycopy(data, 0, this.buffer, 0, len);
               this.length = len;
            }

         }
      }
   }

   public final String describe() {
      String result;
      try {
         // Any exception while formatting, such as a missing engine, gives the fixed fallback
         // text.
         result = "SockData: addr: " + this.stack.formatAddress(this.address, this.port) + " localport: " + this.localPort + ", data length: " + Integer.toString(this.length) + " transport: " + Integer.toString(this.transport) + " rtp: " + SipEngine.rtpLabel(this.rtp);
      } catch (Throwable thr) {
         result = "SockData: unknown";
      }

      return result;
   }

   public final int getTransport() {
      if (this.transport >= 0) {
         return this.transport;
      } else {
         // Returns -1 when neither a transport nor an engine is set.
         return this.stack != null ? this.stack.defaultTransport : -1;
      }
   }
}
