/*
 * Handles the server side of a WebSocket connection on top of a SIP engine: it answers the HTTP
 * upgrade request, unmasks incoming client frames and frames outgoing data. ParseReceived takes
 * raw socket bytes and keeps partial frames in a growing cache through cacheInput. It then either
 * writes the unmasked payload back into the caller's array or builds a reply string and sets
 * replyReady for the caller to send. wrapSendFrame puts an unmasked frame header in front of
 * outgoing data, in place, choosing text or binary from the type the peer first used. The state
 * field steers both paths, and Close moves it to its final value and drops the cache.
 */
package com.lanmelio.mizudroid.sipstack;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

public final class WebSocketHandler {
    /**
     * Shared across all instances and bumped by each constructor, so ids start at 1.
     */
    public static int instanceCounter = 0;

    public SipEngine transport;

    public int state = 0; // 0: waiting for GET, 1: upgraded, 3: close frame received, 4: closing, 5: closed

    public int handshakeState = -1; // -1: unknown, 0: failed, 1: handshake done

    /**
     * Number of valid bytes at the start of cache that are held over for the next ParseReceived
     * call; 0 means nothing is pending.
     */
    public int cachedBytes = 0;

    /**
     * Grows with each protocol problem (by 1, 10 or 20) and is reset to 0 when a payload is
     * delivered; once it passes 100, ParseReceived returns -2.
     */
    public int errorCount = 0;

    /**
     * Logical size of cache; the array itself is always allocated 256 bytes longer than this.
     */
    public int cacheCapacity = 0;

    public byte[] cache = null;
    /**
     * When true, reply holds a handshake response, pong or close frame that the caller should send
     * back; each ParseReceived call clears it first.
     */
    public boolean replyReady = false;
    public String reply = "";

    public int id;

    /**
     * Type of the first data frame seen: -1 not yet known, 0 binary, 1 text; wrapSendFrame reads
     * it to pick the outgoing opcode.
     */
    public int frameType = -1;

    /**
     * Set by parsePayloadLength to 0 or 2, the number of extended length bytes after the first two
     * header bytes.
     */
    public int extendedLengthBytes = 0;

    public WebSocketHandler(SipEngine _transport) {
        transport = _transport;
        instanceCounter++;
        id = instanceCounter;
    }

    public final void log(int level, String _line) {
        // Levels 0 and 1 are logged whatever the configured limit; higher levels only if they do
        // not exceed transport.maxLogLevel.
        if (transport != null && (level <= 1 || level <= transport.maxLogLevel)) {
            // Low levels go out as plain text while the limit is 5 or less; otherwise the line
            // gets a " [websock <id>]" tag so that messages from several connections can be told
            // apart.
            if (level < 2 && transport.maxLogLevel <= 5) {
                transport.log(level, _line, false);
            } else {
                StringBuilder sb = new StringBuilder();
                sb.append(_line).append(" [websock ");
                FlagLogger.logWithFlag(id, sb, "]", transport, level, false);
            }
        }
    }

    public final void Close() {
        try {
            // Calling Close again after it has finished does nothing, because state is already 5.
            if (state >= 5) return;
            // State 4 is set first so that ParseReceived (which returns -2 at 4 or above) and
            // wrapSendFrame (which returns 0) stop working on this connection during teardown.
            state = 4;
            replyReady = false;

            cachedBytes = 0;
            cacheCapacity = 0;
            reply = "";
            if (transport.logLevel >= 6) {
                log(6, "WARNING, (websocket) closing from dtor");
            }

            state = 5;
            cache = null;

        } catch (Throwable ex) {
            ThrowableLogger.logWithError(0, new StringBuilder().append("websocket.Close ("),
                    ")", transport, 3, ex);
        }
    }

    /**
     * Reads the 7-bit length in byte 1. The value 126 means a 16-bit big-endian length follows in
     * bytes 2 and 3. For example, 0x81 0xFE 0x01 0x2C gives 300 with extendedLengthBytes 2. The
     * value 127 (64-bit length) is not supported. Returns 0 if the header is too short or the
     * frame is 64-bit, and -1 for the case checked below. The caller must ensure recv holds at
     * least 2 bytes.
     */
    public final int parsePayloadLength(byte[] recv, int recv_len) {
        int result = 0;
        int payloadLength = recv[1] & 0x7F;
        extendedLengthBytes = 0;

        if ((payloadLength == 126 && recv_len < 4) || (payloadLength == 127 && recv_len < 10)) {
            if (transport.logLevel >= 5) {
                StringBuilder sb = new StringBuilder();
                sb.append("WARNING, (websocket) payload error a ").append(payloadLength)
                        .append(" ").append(Integer.toString(recv_len));
                log(5, sb.toString());
            }
            return result;
        }

        if (payloadLength == 127 && (recv[3] & 0x80) != 0) {
            if (transport.logLevel >= 5) {
                StringBuilder sb = new StringBuilder();
                sb.append("WARNING, (websocket) payload error b ").append(payloadLength)
                        .append(" ").append(Integer.toString(recv_len));
                log(5, sb.toString());
            }
            return -1;
        }

        result = payloadLength;
        // Masking with 0xFFFF turns the signed short into an unsigned value, so lengths from 32768
        // to 65535 do not come out negative.
        if (payloadLength == 126) {
            extendedLengthBytes = 2;
            ByteBuffer buf = ByteBuffer.wrap(recv, 2, 2);
            result = buf.getShort() & 0xFFFF;
        } else if (payloadLength == 127) {
            if (transport.logLevel >= 5) {
                log(5, "WARNING, (websocket) no 64bit mode");
            }
            return 0;
        }

        return result;
    }

    /**
     * Appends input to cache, keeping the total under 20000 bytes, and returns false if the input
     * is empty or would overflow. The first allocation is 512 plus 256 slack. The cache grows when
     * fewer than 64 spare bytes would remain: for example, with 400 bytes cached and 300 incoming,
     * 764 exceeds 512, so the new capacity is 956 in a 1212-byte array. Old contents are copied
     * across before the new bytes.
     */
    public final boolean cacheInput(byte[] _byteString, int _byteStringLength) {
        boolean result = false;
        if (_byteStringLength < 1 || _byteString == null) {
            if (transport.logLevel >= 5) {
                log(5, "WARNING, (websocket) cache no input");
            }
            return result;
        }

        if (_byteStringLength + cachedBytes > 20000) {
            if (transport.logLevel >= 5) {
                log(5, "WARNING, (websocket) cache buff overflow1");
            }
            return result;
        }

        // The input is the cache itself, which ParseReceived passes after merging. The bytes are
        // already in place, so only the count is restored. ParseReceived sets cachedBytes to 0
        // beforehand for exactly this reason.
        if (_byteString == cache) {
            cachedBytes = _byteStringLength;
            return true;
        }

        if (cache == null) {
            int cap2 = 128;
            int newSize = _byteStringLength + cap2;
            if (cacheCapacity < 256) {
                newSize = 512;
            }
            if (newSize > 20000) {
                newSize = 20000;
            }

            cache = new byte[newSize + 256];
            cacheCapacity = newSize;
        }

        if (_byteStringLength + cachedBytes + 64 > cacheCapacity) {
            int newSize = _byteStringLength + cachedBytes + 256;
            if (newSize < 512) newSize = 1024;
            if (newSize > 20000) newSize = 20000;

            int cacheSize = cachedBytes;
            byte[] oldCache = new byte[cacheSize];
            if (cachedBytes > 0) System.arraycopy(cache, 0, oldCache, 0, cacheSize);

            byte[] input = null;
            if (_byteString == cache) {
                input = new byte[_byteStringLength];
                if (_byteStringLength > 0) System.arraycopy(_byteString, 0, input, 0, _byteStringLength);
            }

            cache = null;
            cache = new byte[newSize + 256];
            cacheCapacity = newSize;
            if (cachedBytes > 0) System.arraycopy(oldCache, 0, cache, 0, cachedBytes);

            if (input != null) {
                if (_byteStringLength > 0) System.arraycopy(input, 0, cache, cachedBytes, _byteStringLength);
            } else {
                if (_byteStringLength > 0) System.arraycopy(_byteString, 0, cache, cachedBytes, _byteStringLength);
            }
        } else {
            if (_byteStringLength > 0) System.arraycopy(_byteString, 0, cache, cachedBytes, _byteStringLength);
        }
        cachedBytes += _byteStringLength;
        return true;
    }

    /**
     * Returns -2 when the connection should be dropped and -1 on a recoverable error. Returns 0
     * when nothing is delivered: the data was cached, or a control frame arrived, or a reply is
     * ready. A positive value is the length of the unmasked payload now at the start of
     * _byteString. For a raw HTTP response it is the input length, passed through unframed. The
     * caller's array must be longer than any payload, because a zero byte is written after it.
     */
    public final synchronized int ParseReceived(byte[] _byteString, int _byteStringLength) {
        try {
            if (transport.logLevel >= 9) {
                log(9, "EVENT, (websocket) processing recv " + SipEngine.formatNumber(_byteStringLength));
            }
            int state2 = state;

            // Closing or closed connections take no more input. State 3, a close frame already
            // seen, counts as a heavy error and cancels a successful handshake.
            if (state2 >= 4) return -2;
            replyReady = false;

            if (state2 >= 3) {
                if (transport.logLevel >= 5) {
                    log(5, "WARNING, (websocket) recv on closed");
                }
                errorCount += 20;
                if (handshakeState > 0) handshakeState = -1;
                return -1;
            }

            if (_byteStringLength < 1) {
                if (transport.logLevel >= 5) {
                    log(5, "WARNING, (websocket) no input");
                }
                return 0;
            }

            // Anything of 20000 bytes or more cannot fit the cache, so it is rejected outright
            // instead of being parsed.
            if (_byteStringLength >= 20000) {
                if (transport.logLevel >= 5) {
                    log(5, "WARNING, (websocket) too big input");
                }
                errorCount += 10;
                if (errorCount > 100) return -2;
                return -1;
            }

            byte[] recv = _byteString;
            int recv_len = _byteStringLength;

            int _cachedBytes = cachedBytes;
            // Pending bytes from earlier calls are joined with the new input and parsed together.
            // If the total would reach 20000, the old bytes are dropped and only the new input is
            // parsed.
            if (_cachedBytes > 0 && cache != null) {
                if (recv_len + _cachedBytes >= 20000) {
                    if (transport.logLevel >= 5) {
                        log(5, "WARNING, (websocket) recv buffer overflow " + SipEngine.formatNumber(recv_len) + " " + SipEngine.formatNumber(cachedBytes) + " " + SipEngine.formatNumber(20000) + " ");
                    }
                    cachedBytes = 0;
                } else {
                    if (transport.logLevel >= 6) {
                        log(6, "EVENT, (websocket) load cache " + SipEngine.formatNumber(recv_len) + " " + SipEngine.formatNumber(cachedBytes));
                    }
                    if (!cacheInput(_byteString, recv_len)) {
                        cachedBytes = 0;
                        return -1;
                    }
                    // From here recv may point at the cache. cachedBytes is zeroed so that a later
                    // cacheInput(recv, ...) or a leftover-append starts from an empty count.
                    recv = cache;
                    recv_len = cachedBytes;
                    cachedBytes = 0;
                }
            }

            // Input that starts like an HTTP status line ("HTTP/x.x ") is returned unchanged with
            // its length, and each one counts as an error.
            if (recv_len > 9 && recv[0] == 'H' && recv[1] == 'T' && recv[2] == 'T' && recv[3] == 'P' && recv[4] == '/' && recv[8] == ' ') {
                errorCount++;
                if (errorCount > 100) return -2;
                return recv_len;
            }

            // In states 0 and 1 the input must be an HTTP GET. Fewer than 4 bytes cannot be
            // checked yet, so they are cached.
            if (state <= 1) {
                if (recv_len < 4) {
                    if (transport.logLevel >= 6) {
                        log(6, "EVENT, (websocket) caching a " + SipEngine.formatNumber(recv_len) + " " + SipEngine.formatNumber(cachedBytes));
                    }
                    errorCount++;
                    if (handshakeState > 0) handshakeState = -1;
                    if (cacheInput(recv, recv_len)) return 0;
                    cachedBytes = 0;
                    handshakeState = 0;
                    errorCount += 10;
                    if (errorCount > 100) return -2;
                    return -1;
                }

                String p;
                if (recv[0] == 'G' && recv[1] == 'E' && recv[2] == 'T' && recv[3] == ' ') {
                    p = SipEngine.bytesToString(recv, recv_len);
                    // The request is only handled once the blank line ending the headers has
                    // arrived. Until then the bytes are cached and 0 is returned.
                    int pos = p.indexOf("\r\n\r\n");
                    if (pos < 0) {
                        log(5, "WARNING, (websocket) no http header end");
                        errorCount++;
                        if (errorCount > 100) return -2;
                        if (cacheInput(recv, recv_len)) return 0;
                        cachedBytes = 0;
                        handshakeState = 0;
                        errorCount += 10;
                        if (errorCount > 100) return -2;
                        return -1;
                    }

                    // Searching for "pgrade:" finds the header whether it is written "Upgrade" or
                    // "upgrade". The "\nUpgrade:" search is a second attempt at the same header.
                    String str2 = transport.extractHeader(p, "pgrade:", "\r", false).trim().toLowerCase(SipEngine.locale);
                    if (!(str2.equals("websocket"))) {
                        str2 = transport.extractHeader(p, "\nUpgrade:", "\r", false).trim().toLowerCase(SipEngine.locale);
                        if (!(str2.equals("websocket"))) {
                            if (transport.logLevel >= 5) {
                                log(5, "WARNING, (websocket) not websocket upgrade: \r\n " + p);
                            }
                            return -1;
                        }
                    }

                    // The version is only checked when level-5 logging is on, and a mismatch is
                    // only logged; the handshake goes on either way.
                    if (transport.logLevel >= 5 && !((str2 = transport.extractHeader(p, "WebSocket-Version:", "\r", false).trim()).equals("13"))) {
                        if (transport.logLevel >= 5) {
                            log(5, "WARNING, (websocket) version mismatch " + str2);
                        }
                    }

                    String accept = "";
                    String key = "";
                    // Searching for "WebSocket-Key:" matches the Sec-WebSocket-Key header. A
                    // missing key still yields a 101 reply, but with an empty accept value.
                    key = transport.extractHeader(p, "WebSocket-Key:", "\r", false).trim();
                    if (key.length() < 1) {
                        if (transport.logLevel >= 5) {
                            log(5, "WARNING, (websocket) no key request");
                        }
                        errorCount++;
                        if (errorCount > 100) return -2;
                    } else {
                        accept = computeAcceptKey(key);
                        if (accept.length() < 1) {
                            if (transport.logLevel >= 5) {
                                log(5, "WARNING, (websocket) no key answer");
                            }
                        }
                    }

                    String pr = "";
                    // The Sec- prefix is added to the reply headers only if some request header
                    // line starts with "Sec-".
                    if (p.indexOf("\nSec-") >= 0) pr = "Sec-";

                    String protocol = transport.extractHeader(p, "WebSocket-Protocol:", "\r", false).trim();
                    reply = "";
                    reply += "HTTP/1.1 101 Switching Protocols\r\n";
                    reply += "Upgrade: websocket\r\n";
                    reply += "Connection: Upgrade\r\n";
                    reply += pr;
                    reply += "WebSocket-Accept: ";
                    reply += accept;
                    reply += "\r\n";
                    // A subprotocol is echoed only when it is a single value: the offered list has
                    // no comma at position 1 or later.
                    if (protocol.length() > 0 && protocol.indexOf(',') < 1) {
                        reply += pr;
                        reply += "WebSocket-Protocol: ";
                        reply += protocol;
                        reply += "\r\n";
                    }
                    reply += "Server: " + SipEngine.serverName + "\r\n";
                    reply += "Access-Control-Allow-Origin: *\r\n";
                    reply += "Access-Control-Allow-Credentials: true\r\n";
                    reply += "Access-Control-Allow-Private-Network: true\r\n";
                    reply += "Accept-Encoding: identity\r\n";
                    reply += "Cache-Control: no-cache\r\n";
                    reply += "Pragma: no-cache\r\n";
                    reply += "Content-Length: 0\r\n";
                    reply += "\r\n";

                    // The 101 response is not sent from here; the caller must send reply. State 1
                    // makes later input be read as frames, and handshakeState 1 marks success.
                    replyReady = true;
                    state = 1;
                    handshakeState = 1;
                    if (transport.logLevel >= 5) {
                        log(5, "EVENT, (websocket) set up");
                    }
                    return 0;
                } else {
                    if (transport.logLevel >= 5) {
                        log(5, "WARNING, (websocket) not http get");
                    }
                    handshakeState = 0;
                    errorCount += 10;
                    if (errorCount > 100) return -2;
                    return -1;
                }
            }

            if (recv_len < 2) {
                if (transport.logLevel >= 6) {
                    log(6, "EVENT, (websocket) caching b " + SipEngine.formatNumber(recv_len) + " " + SipEngine.formatNumber(cachedBytes));
                }

                errorCount++;
                if (errorCount > 100) return -2;
                if (cacheInput(recv, recv_len)) return 0;

                errorCount += 10;
                if (errorCount > 100) return -2;
                cachedBytes = 0;
                handshakeState = 0;
                return -1;
            }

            // Reserved bits, a missing FIN bit and a missing mask bit are only logged. Parsing
            // goes on and still reads a 4-byte mask key.
            if ((recv[0] & 0x70) != 0 && transport.logLevel >= 5)
                log(5, "EVENT, (websocket) proto extenstions are on " + SipEngine.formatNumber(recv_len) + " " + SipEngine.formatNumber(cachedBytes));
            if ((recv[0] & 0x80) != 0x80 && transport.logLevel >= 5)
                log(5, "EVENT, (websocket) proto fin flag is not set " + SipEngine.formatNumber(recv_len) + " " + SipEngine.formatNumber(cachedBytes));
            if ((recv[1] & 0x80) != 0x80 && transport.logLevel >= 5)
                log(5, "EVENT, (websocket) proto masking bit error " + SipEngine.formatNumber(recv_len) + " " + SipEngine.formatNumber(cachedBytes));

            byte opcode = (byte) (recv[0] & 0x0F);
            if (opcode == 0x01 || opcode == 0x02 || opcode == 0x08 || opcode == 0x09 || opcode == 0x0A) {
                // Only the first text (1) or binary (2) frame fixes frameType. The engine's wsType
                // is also updated and saved as "oldwebsockettype" so that wrapSendFrame can use it
                // later.
                if (frameType < 0) {
                    // remember frameType
                    if (opcode == 0x02) {
                        frameType = 0;
                        if (transport.wsType != 0) {
                            transport.wsType = 0;
                            transport.saveIntSetting("oldwebsockettype", 0);
                        }
                    } else if (opcode == 0x01) {
                        frameType = 1;
                        if (transport.wsType != 1) {
                            transport.wsType = 1;
                            transport.saveIntSetting("oldwebsockettype", 1);
                        }
                    }
                }
            } else {
                if (transport.logLevel >= 5) {
                    log(5, "WARNING, (websocket) unknown opcode " + SipEngine.formatNumber(opcode));
                }
            }

            if (opcode == 0x08) {
                if (transport.logLevel >= 5) {
                    log(5, "EVENT, (websocket) closing frame received");
                }
                state2 = state;
                // An open connection answers a close with an empty close frame (0x88 0x00) and
                // moves to state 3. In every case -2 tells the caller to stop.
                if (state2 == 1 || state2 == 2) {
                    state = 3;
                    reply = SipEngine.bytesToRaw(new byte[]{(byte) 0x88, 0x00}, 0, 1);
                    replyReady = true;
                    return -2;
                } else {
                    if (state2 <= 0) state = 3;
                    return -2;
                }
            }

            int payloadLength = parsePayloadLength(recv, recv_len);
            if (opcode == 0x09) {
                if (transport.logLevel >= 5) {
                    log(5, "EVENT, (websocket) ping");
                }
                // An empty pong is prepared up front for every ping. It is replaced below with an
                // echo of the payload if the ping carries one.
                reply = SipEngine.bytesToRaw(new byte[]{(byte) 0x8A, 0x00}, 0, 1);
                replyReady = true;
            } else if (opcode == 0x0A && transport.logLevel >= 6) {
                log(6, "EVENT, (websocket) pong");
            }

            // Pings and pongs without payload end here with 0. An empty data frame counts as a
            // small error.
            if (payloadLength <= 0) {
                if (opcode == 0x09 || opcode == 0x0A) {
                    return 0;
                }

                errorCount++;
                if (errorCount > 100) return -2;
                if (transport.logLevel >= 5) {
                    log(5, "EVENT, (websocket) no payload");
                }
                return 0;
            }

            // A masked frame spans 2 header bytes, the extended length bytes, 4 mask bytes and the
            // payload. A 5-byte payload with no extended length therefore needs 11 bytes. Anything
            // shorter is cached until the rest arrives.
            if (recv_len < payloadLength + 6 + extendedLengthBytes) {
                if (transport.logLevel >= 6) {
                    log(6, "EVENT, (websocket) caching c " + SipEngine.formatNumber(recv_len) + " " + SipEngine.formatNumber(cachedBytes) + " (need more data)");
                }
                if (cacheInput(recv, recv_len)) return 0;
                cachedBytes = 0;
                handshakeState = 0;
                errorCount++;
                if (errorCount > 100) return -2;
                return -1;
            }

            // The payload and the zero byte written after it must fit in the caller's array,
            // because the unmasked data is returned there.
            if (payloadLength >= _byteString.length) {
                if (transport.logLevel >= 5) {
                    log(5, "WARNING, (websocket) payload does not fit output buffer " + SipEngine.formatNumber(payloadLength) + " " + SipEngine.formatNumber(_byteString.length));
                }
                cachedBytes = 0;
                errorCount += 10;
                if (errorCount > 100) return -2;
                return -1;
            }

            byte[] mask = new byte[4];
            // The 4-byte mask key comes straight after the length field, that is at byte 2 plus
            // extendedLengthBytes.
            int pos = extendedLengthBytes;
            mask[0] = recv[pos + 2];
            mask[1] = recv[pos + 3];
            mask[2] = recv[pos + 4];
            mask[3] = recv[pos + 5];

            // unmask the payload into the caller's buffer
            pos = extendedLengthBytes + 6;
            // Each payload byte is XORed with mask[i % 4]. When recv is the caller's array, write
            // index i always stays behind read index i + 6 + extendedLengthBytes, so no unread
            // byte is overwritten.
            for (int i = 0; i < payloadLength; i++) {
                _byteString[i] = (byte) (recv[pos] ^ mask[i % 4]);
                pos++;
            }

            if (recv_len > payloadLength + 6 + extendedLengthBytes) {
                if (transport.logLevel >= 6) {
                    log(6, "EVENT, (websocket) length is more then payload " + SipEngine.formatNumber(payloadLength) + " " + SipEngine.formatNumber(recv_len) + " " + SipEngine.formatNumber(extendedLengthBytes) + ". will cache.");
                }
                // Bytes after this frame belong to the next one. They are copied to a new array
                // first because recv may be the cache that cacheInput writes into.
                int frameLen = payloadLength + 6 + extendedLengthBytes;
                byte[] rest = new byte[recv_len - frameLen];
                System.arraycopy(recv, frameLen, rest, 0, rest.length);
                if (!cacheInput(rest, rest.length)) cachedBytes = 0;
            }

            // A ping with a payload is answered with a pong that echoes it. The single length byte
            // holds payloads up to 125, the largest a control frame may carry under RFC 6455.
            if (opcode == 0x09) {
                byte[] pong = new byte[payloadLength + 2];
                pong[0] = (byte) 0x8A;
                pong[1] = (byte) payloadLength;
                System.arraycopy(_byteString, 0, pong, 2, payloadLength);
                reply = SipEngine.bytesToRaw(pong, 0, pong.length - 1);
                replyReady = true;
                return 0;
            }

            // The exact 10-byte payload "mrtcping\r\n" is a keep-alive. It is answered with the
            // text "mrtcpong\r\n" and not delivered.
            if (payloadLength == 10 && _byteString[0] == 'm' && _byteString[1] == 'r' && _byteString[2] == 't' && _byteString[3] == 'c' && _byteString[4] == 'p' && _byteString[5] == 'i' && _byteString[6] == 'n' && _byteString[7] == 'g' && _byteString[8] == 13 && _byteString[9] == 10) {
                String str1 = "mrtcpong\r\n";
                reply = str1;
                replyReady = true;
                return 0;
            }

            // The zero byte ends the payload for code that reads it as a string, and a delivered
            // frame clears the error count.
            _byteString[payloadLength] = 0;
            errorCount = 0;
            return payloadLength;

        } catch (Throwable ex) {
            transport.logException(3, new StringBuilder().append("websocket.ParseReceived (")
                    .append(SipEngine.formatNumber(0)).append(")").toString(), ex);
            return -1;
        }
    }

    /**
     * Builds the Sec-WebSocket-Accept value from RFC 6455: the client key plus the fixed GUID,
     * hashed with SHA-1 and then Base64-encoded. Returns "" for an empty key or on any exception.
     */
    public final String computeAcceptKey(String in) {
        try {
            if (in.length() < 1) return "";
            in += "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.reset();
            md.update(SipEngine.stringToBytes(in, "UTF-8"));

            byte[] out = md.digest();
            if (out == null) return "";
            int len = out.length;
            if (len < 1) return "";

            return Base64Codec.encode(out, out.length);

        } catch (Throwable ex) {
            ThrowableLogger.logWithError(0, new StringBuilder().append("websocket.ParseReceived ("),
                    ")", transport, 3, ex);
        }
        return "";
    }

    /**
     * Frames outgoing data in place and returns the new length. Data is left unframed before state
     * 2, and HTTP status lines and GET requests pass through unchanged. The caller's array must
     * have 2 spare bytes, or 4 for lengths above 125. Frames are sent unmasked, as RFC 6455
     * requires from a server. A return of 0 means nothing should be sent.
     */
    public final synchronized int wrapSendFrame(byte[] _byteString, int _byteStringLength) {
        try {
            if (transport.logLevel >= 9) {
                log(9, "EVENT, (websocket) processing send " + Integer.toString(_byteStringLength));
            }

            int state2 = state;
            if (state2 < 2) return _byteStringLength;

            if (_byteStringLength > 9 && _byteString != null) {
                if (_byteString[0] == 'H' && _byteString[1] == 'T' && _byteString[2] == 'T' && _byteString[3] == 'P' && _byteString[4] == '/' && _byteString[8] == ' ') {
                    return _byteStringLength;
                }
                if (_byteString[0] == 'G' && _byteString[1] == 'E' && _byteString[2] == 'T' && _byteString[3] == ' ') {
                    return _byteStringLength;
                }
            }

            if (state2 >= 4 || (_byteStringLength > 0 && _byteString == null)) {
                return 0;
            }

            // Opcode 2 (binary) is used when frameType is 0. It is also used when frameType is
            // unknown and the engine's wsType is 0, after loading the saved "oldwebsockettype" if
            // wsType is -2 or less. Every other case uses opcode 1 (text).
            int frameType2 = 0x01;
            if (frameType != 0) {
                if (frameType <= 0) {
                    if (transport.wsType <= -2) {
                        transport.wsType = transport.getIntSetting("oldwebsockettype", -1);
                        if (transport.wsType <= -2) transport.wsType = -1;
                    }
                    if (transport.wsType == 0) {
                        frameType2 = 0x02;
                    }
                }
            } else {
                frameType2 = 0x02;
            }

            // With no data, the first two bytes of the array become an empty final frame header.
            if (_byteStringLength <= 0) {
                if (_byteString != null) {
                    _byteString[0] = (byte) ((frameType2) | 0x80);
                    _byteString[1] = 0;
                    _byteStringLength = 2;
                    return _byteStringLength;
                }
                return 0;
            }

            byte[] _tmpByteString = _byteString;
            int _tmpByteStringLength = _byteStringLength;

            // Lengths 126 to 65535 use the 16-bit form. For example, 300 bytes get the header 0x81
            // 0x7E 0x01 0x2C, the payload moves 4 bytes to the right, and 304 is returned. Longer
            // data is refused with 0.
            if (_tmpByteStringLength > 125) {
                if (_tmpByteStringLength > 65535) {
                    if (transport.logLevel >= 5) {
                        log(5, "WARNING, (websocket) invalid send length " + Integer.toString(_byteStringLength));
                    }
                    _byteStringLength = 0;
                    return _byteStringLength;
                }
                // System.arraycopy copies overlapping ranges of the same array correctly, so the
                // payload can shift right in place before the header is written over its old
                // start.
                System.arraycopy(_tmpByteString, 0, _byteString, 4, _tmpByteStringLength);

                _byteString[0] = (byte) ((frameType2) | 0x80);
                _byteString[1] = (byte) 126;
                ByteBuffer buf = ByteBuffer.wrap(new byte[2]);
                buf.putShort((short) (_tmpByteStringLength));
                System.arraycopy(buf.array(), 0, _byteString, 2, 2);
                _byteStringLength += 4;
            } else {
                // Short payloads of up to 125 bytes move 2 bytes to the right, and byte 1 holds
                // the length directly.
                System.arraycopy(_tmpByteString, 0, _byteString, 2, _tmpByteStringLength);

                _byteString[0] = (byte) ((frameType2) | 0x80);
                _byteString[1] = (byte) _tmpByteStringLength;
                _byteStringLength += 2;
            }

        } catch (Throwable ex) {
            ThrowableLogger.logWithError(0, new StringBuilder().append("websocket.ParseSendData ("),
                    ")", transport, 3, ex);
            return 0;
        }
        return _byteStringLength;
    }

}
