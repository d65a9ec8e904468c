#!/usr/bin/python3
"""Stand-in for the maker's tunnel server (SipCore.tunnelServerAddress), which is not to be had.

It takes the engine's tunnel connections (TunnelSocket: TLS, as the engine uses with encryptTunnel,
or plain TCP when no certificate is given) on 127.0.0.1:PORT. Each frame is a type byte, a 16-bit
big-endian length and the data. SIP frames (the engine sends all as type 15) are sent over UDP to the upper server (kamailio,
127.0.0.1:5060) from one UDP socket per connection, and what comes back goes to the engine as type 15
frames. RTP in the frames goes to the media address of the last SDP the upper side sent, and RTP
that comes back goes to the engine as type 5 frames. Every SIP frame is logged with its first line,
RTP every 50th packet each way.

    tunnel_relay.py PORT LOGFILE [CERT KEY] [UPPER_HOST:PORT]
"""
import socket, ssl, sys, threading, re

port, logfile = int(sys.argv[1]), sys.argv[2]
cert = sys.argv[3:5] if len(sys.argv) > 4 else None
upper = (sys.argv[5] if len(sys.argv) > 5 else "127.0.0.1:5060").split(":")
upper = (upper[0], int(upper[1]))
lock = threading.Lock()


def log(text):
    with lock, open(logfile, "a") as f:
        f.write(text + "\n")


def is_rtp(data):
    return len(data) >= 12 and (data[0] & 0xC0) == 0x80


def first_line(data):
    return data.split(b"\r\n", 1)[0].decode("latin-1")


def read_exact(conn, n):
    buf = b""
    while len(buf) < n:
        part = conn.recv(n - len(buf))
        if not part:
            raise EOFError
        buf += part
    return buf


def serve(conn, peer):
    udp = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    udp.bind(("127.0.0.1", 0))
    media = {}  # the RTP destination from the upper side's SDP
    rtp = {"up": 0, "down": 0}

    def count(way):
        rtp[way] += 1
        if rtp[way] % 50 == 1:
            log("%s rtp %d" % (way, rtp[way]))
    log("connected %s:%d udp %d" % (peer[0], peer[1], udp.getsockname()[1]))

    def down():  # upper side -> engine
        while True:
            try:
                data, src = udp.recvfrom(65535)
            except OSError:
                return
            if is_rtp(data):
                kind = 5
                count("down")
            else:
                kind = 15
                m = re.search(rb"\r\nc=IN IP4 (\S+).*?\r\nm=audio (\d+)", data, re.S)
                if m:
                    media["audio"] = (m.group(1).decode(), int(m.group(2)))
                log("down %d %s" % (kind, first_line(data)))
            try:
                conn.sendall(bytes([kind, len(data) >> 8, len(data) & 0xFF]) + data)
            except OSError:
                return

    threading.Thread(target=down, daemon=True).start()
    try:
        while True:
            kind, hi, lo = read_exact(conn, 3)
            data = read_exact(conn, (hi << 8) | lo)
            if is_rtp(data):
                if "audio" in media:
                    count("up")
                    udp.sendto(data, media["audio"])
            else:
                log("up %d %s" % (kind, first_line(data)))
                udp.sendto(data, upper)
    except (EOFError, OSError, ValueError):
        pass
    log("closed %s:%d" % peer)
    udp.close()
    conn.close()


server = socket.socket(socket.AF_INET, socket.SOCK_STREAM)
server.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
server.bind(("127.0.0.1", port))
server.listen(5)
tls = None
if cert:
    tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    tls.load_cert_chain(cert[0], cert[1])
log("listening %d %s" % (port, "tls" if tls else "tcp"))
while True:
    conn, peer = server.accept()
    try:
        if tls:
            conn = tls.wrap_socket(conn, server_side=True)
    except (ssl.SSLError, OSError) as e:
        log("handshake failed %s" % e)
        conn.close()
        continue
    threading.Thread(target=serve, args=(conn, peer), daemon=True).start()
