#!/usr/bin/env bash
# Starts and stops the SIP peers of the tests, on 127.0.0.1 only, by pid (files in peers/run/).
#   peers.sh start            kamailio (registrar + proxy) on udp/tcp 127.0.0.1:5060 and tls 127.0.0.1:5061
#   peers.sh restart          kamailio again, with no registration left from before
#   peers.sh callee [USER]    SIPp registers USER (default 1002) at kamailio and answers one call (port 5062, RTP echo on 6062)
#   peers.sh caller URI_USER [MS]  SIPp calls URI_USER through kamailio and hangs up after MS ms (port 5061)
#   peers.sh register USER [CPORT]  SIPp registers USER at kamailio once with contact port CPORT (port 5070)
#   peers.sh stop             stops everything started here
#   peers.sh status
set -u
here=$(cd "$(dirname "$0")" && pwd)
run="$here/run"
mkdir -p "$run"

alive() { [ -f "$run/$1.pid" ] && kill -0 "$(cat "$run/$1.pid")" 2>/dev/null && [ "$(ps -o stat= -p "$(cat "$run/$1.pid")" | cut -c1)" != Z ]; }

sipp_bg() { # name port scenario extra...
  local name=$1 port=$2 sf=$3; shift 3
  sipp 127.0.0.1:5060 -sf "$here/sipp/$sf" -i 127.0.0.1 -bind_local -mi 127.0.0.1 -nostdin -p "$port" \
       -cp $((port + 3000)) -m 1 -timeout 120s -trace_msg -message_file "$run/$name.msg" "$@" \
       >"$run/$name.log" 2>&1 &
  echo $! >"$run/$name.pid"
}

case "${1:-}" in
  start)
    if alive kamailio; then echo "kamailio already running"; exit 0; fi
    if [ ! -f "$run/tls.pem" ]; then # a self-signed certificate for 127.0.0.1, and a trust store with it for the tests
      openssl req -x509 -newkey rsa:2048 -nodes -keyout "$run/tls.key" -out "$run/tls.pem" -days 3650 \
        -subj /CN=127.0.0.1 -addext subjectAltName=IP:127.0.0.1 >/dev/null 2>&1
      rm -f "$run/truststore.p12"
      keytool -importcert -noprompt -alias peers -file "$run/tls.pem" -keystore "$run/truststore.p12" \
        -storetype PKCS12 -storepass changeit >/dev/null
      printf '[server:default]\nmethod = TLSv1.2+\nverify_certificate = no\nrequire_certificate = no\nprivate_key = %s\ncertificate = %s\n' \
        "$run/tls.key" "$run/tls.pem" >"$run/tls.cfg"
    fi
    if (exec 3<>/dev/tcp/127.0.0.1/5060) 2>/dev/null; then echo "127.0.0.1:5060 is held by another program"; exit 1; fi
    kamailio -f "$here/kamailio.cfg" -DD -E -Y "$run" -w "$run" -m 32 -M 4 >"$run/kamailio.log" 2>&1 &
    echo $! >"$run/kamailio.pid"
    for _ in $(seq 50); do
      alive kamailio || break
      (exec 3<>/dev/tcp/127.0.0.1/5060) 2>/dev/null && { echo "kamailio started (pid $(cat "$run/kamailio.pid"))"; exit 0; }
      sleep 0.1
    done
    echo "kamailio did not start:"; cat "$run/kamailio.log"; exit 1 ;;
  restart) # ends only the kamailio started here: its pid and the children it forked
    if alive kamailio; then
      pids="$(cat "$run/kamailio.pid") $(pgrep -P "$(cat "$run/kamailio.pid")")"
      kill $pids 2>/dev/null
      for _ in $(seq 50); do
        left=""; for p in $pids; do kill -0 "$p" 2>/dev/null && [ "$(ps -o stat= -p "$p" | cut -c1)" != Z ] && left=1; done
        [ -z "$left" ] && break; sleep 0.1
      done
    fi
    for _ in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/5060) 2>/dev/null || break; sleep 0.1; done
    exec bash "$0" start ;;
  callee)
    user=${2:-1002}
    sipp_bg "callee-$user" 5062 callee.xml -s "$user" -mp 6062 -rtp_echo
    sipp_bg "register-$user" 5070 register.xml -s "$user" -au "$user" -ap "${user}pass" -key cport 5062
    wait "$(cat "$run/register-$user.pid")" || { echo "register $user failed"; exit 1; }
    echo "callee $user started (pid $(cat "$run/callee-$user.pid"))" ;;
  caller)
    sipp_bg caller 5061 caller.xml -s "${2:?user to call}" -d "${3:-3000}" -mp 6061
    echo "caller started (pid $(cat "$run/caller.pid"))" ;;
  register)
    user=${2:?user}
    sipp_bg "register-$user" 5070 register.xml -s "$user" -au "$user" -ap "${user}pass" -key cport "${3:-5070}"
    echo "register $user started (pid $(cat "$run/register-$user.pid"))" ;;
  stop)
    for f in "$run"/*.pid; do
      [ -f "$f" ] || continue
      kill "$(cat "$f")" 2>/dev/null
      rm -f "$f"
    done
    echo "peers stopped" ;;
  status)
    for f in "$run"/*.pid; do
      [ -f "$f" ] || continue
      n=$(basename "$f" .pid); if alive "$n"; then echo "$n running"; else echo "$n stopped"; fi
    done ;;
  *) sed -n '2,9p' "$0"; exit 2 ;;
esac
