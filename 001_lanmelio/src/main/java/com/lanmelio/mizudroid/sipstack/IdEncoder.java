package com.lanmelio.mizudroid.sipstack;

import java.util.UUID;

/**
 * SIPREC metadata ids (RFC 7865): the 16 bytes of a UUID in base64.
 */
public final class IdEncoder {

    private IdEncoder() {
    }

    /**
     * uuid is the text form of a UUID; text that is not one is encoded as its own bytes.
     */
    public static String encode(String uuid) {
        byte[] raw;
        try {
            UUID u = UUID.fromString(uuid.trim());
            raw = new byte[16];
            long hi = u.getMostSignificantBits();
            long lo = u.getLeastSignificantBits();
            for (int i = 0; i < 8; i++) {
                raw[i] = (byte) (hi >>> (56 - 8 * i));
                raw[8 + i] = (byte) (lo >>> (56 - 8 * i));
            }
        } catch (Throwable e) {
            raw = uuid.getBytes();
        }
        return Base64.encodeBytes(raw, raw.length);
    }
}
