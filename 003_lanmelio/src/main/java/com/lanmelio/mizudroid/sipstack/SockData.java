/*
 * Copies one outgoing datagram into a buffer it owns, either verbatim or wrapped between marker
 * blocks with an encoded payload, depending on PhoneCore transport settings. The constructor does
 * all the work. getType later reports the owner's mode, falling back to the stack's transportMode.
 */
package com.lanmelio.mizudroid.sipstack;

public final class SockData {
    String host;
    int port;
    byte[] buffer;
    int length;
    PhoneCore stack;
    Endpoint owner;
    boolean flagged;
    int type;

    public SockData() {
        super();
        // These defaults describe an unusable item: length 0 and type -1.
        this.host = "";
        this.port = 0;
        this.buffer = null;
        this.length = 0;
        this.stack = null;
        this.owner = null;
        this.flagged = false;
        this.type = -1;
    }

    public SockData(PhoneCore stack, String host, int port, byte[] buffer, int length, Endpoint owner, boolean flagged) {
        super();
        this.host = "";
        this.port = 0;
        this.buffer = null;
        this.length = 0;
        this.stack = null;
        this.owner = null;
        this.flagged = false;
        this.type = -1;
        this.length = 0;
        this.port = 0;
        // Zero or negative length or port leaves the defaults with stack null, so getType returns
        // -1.
        if (length <= 0 || port <= 0) {
            return;
        }

        this.host = host;
        this.port = port;
        this.stack = stack;

        // The 30 spare bytes cover two marker blocks of up to 6 bytes, the optional flag byte and
        // the trailing zero, leaving 16 bytes beyond length for encodeInto's output.
        this.buffer = new byte[length + 30];

        if (this.stack.encV2) {
            this.stack.log(5, "WARNING,using SockData while encv2", false);
        }

        // A verbatim copy is used when encV2 is set, or when transportMode is not 4 or 5, except
        // that mode 3 with relayCount above 0 is wrapped; e.g. mode 3 with relayCount 0 copies,
        // while mode 3 with relayCount 2 wraps.
        if ((this.stack.encV2) || (this.stack.transportMode != 4 && this.stack.transportMode != 5 && (this.stack.transportMode != 3 || this.stack.relayCount <= 0))) {
            System.arraycopy(buffer, 0, this.buffer, 0, length);
            this.length = length;
        }
        else {
            int pos;
            // leading marker, then the encoded payload, then the same kind of marker again
            if (PhoneCore.obfuscationLevel > 0) {
                this.buffer[0] = this.stack.keyHeader;
                // A fresh byte from randomInRange(1, 126) is XORed with each of the stack's four
                // masks, so the block differs per packet.
                this.buffer[1] = ((byte)this.stack.randomInRange(1, 126));
                this.buffer[2] = ((byte)(this.buffer[1] ^ this.stack.keyMaskA));
                this.buffer[3] = ((byte)(this.buffer[1] ^ this.stack.keyMaskB));
                this.buffer[4] = ((byte)(this.buffer[1] ^ this.stack.keyMaskC));
                this.buffer[5] = ((byte)(this.buffer[1] ^ this.stack.keyMaskD));
                pos = 6;
            }
            else {
                this.buffer[0] = 68;
                this.buffer[1] = 97;
                this.buffer[2] = 54;
                this.buffer[3] = 65;
                pos = 4;
            }

            if (flagged) {
                this.buffer[pos] = 103;
                ++pos;
            }

            // Payloads of 4 bytes or fewer skip encodeInto and are copied as they are.
            if (length > 4) {
                pos += this.stack.encodeInto(this.buffer, pos, buffer, length, false);
            }
            else {
                System.arraycopy(buffer, 0, this.buffer, pos, length);
                pos += length;
            }

            if (PhoneCore.obfuscationLevel > 0) {
                this.buffer[pos + 0] = this.stack.keyHeader;
                this.buffer[pos + 1] = ((byte)this.stack.randomInRange(1, 126));
                this.buffer[pos + 2] = ((byte)(this.buffer[pos + 1] ^ this.stack.keyMaskA));
                this.buffer[pos + 3] = ((byte)(this.buffer[pos + 1] ^ this.stack.keyMaskB));
                this.buffer[pos + 4] = ((byte)(this.buffer[pos + 1] ^ this.stack.keyMaskC));
                this.buffer[pos + 5] = ((byte)(this.buffer[pos + 1] ^ this.stack.keyMaskD));
                pos += 6;
            }
            else {
                this.buffer[pos + 0] = 68;
                this.buffer[pos + 1] = 97;
                this.buffer[pos + 2] = 54;
                this.buffer[pos + 3] = 65;
                pos += 4;
            }

            this.length = pos;
            // A zero is written just past the data and is not counted in length.
            this.buffer[this.length] = 0;
        }

        this.owner = owner;
        this.flagged = flagged;

        if (owner != null) {
            // The type is fixed from the owner's mode at build time; with no owner it stays -1.
            this.type = owner.getMode();
        }
    }

    public final int getType() {
        // Precedence is the owner's mode, then the stack's current transportMode, then -1.
        if (this.type >= 0) {
            return this.type;
        }

        if (this.stack != null) {
            return this.stack.transportMode;
        }

        return -1;
    }
}
