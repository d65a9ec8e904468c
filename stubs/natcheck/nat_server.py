#!/usr/bin/python3
"""Stand-in for the maker's NAT-check server (the `stunserver` and `stunserver2` hosts), which is not to be had.

NatCheckThread sends "GG2" over UDP to port 44446 of `stunserver` and to port 44447 of `stunserver2`. On both ports
this answers each datagram with the address and port it saw it come from, as the check parses it:
"NAT is HOST:PORT;". Every probe and its answer is logged.

    nat_server.py LOGFILE [HOST]        (HOST: 127.0.0.1 by default)
"""
import socket, sys, threading

logfile = sys.argv[1]
host = sys.argv[2] if len(sys.argv) > 2 else "127.0.0.1"
lock = threading.Lock()


def log(text):
    with lock, open(logfile, "a") as f:
        f.write(text + "\n")


def serve(sock):
    while True:
        data, (ip, port) = sock.recvfrom(1600)
        answer = "NAT is %s:%d;" % (ip, port)
        sock.sendto(answer.encode("latin-1"), (ip, port))
        log("probe %r from %s:%d on %d answered %s" % (data.decode("latin-1"), ip, port, sock.getsockname()[1], answer))


socks = []
for p in (44446, 44447):
    s = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    s.bind((host, p))
    socks.append(s)
log("listening on %s:44446 and %s:44447" % (host, host))
for s in socks[1:]:
    threading.Thread(target=serve, args=(s,), daemon=True).start()
serve(socks[0])
