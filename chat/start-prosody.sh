#!/bin/bash
# Starts the chat server: bash chat/start-prosody.sh [NAME:PASS ...] | stop
set -e
cd "$(dirname "$0")"
CFG=$PWD/prosody.cfg.lua
export CCS_CHAT_DIR=${CCS_CHAT_DIR:-$(cd .. && pwd)/target/prosody}
D=$CCS_CHAT_DIR
up() { (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; }

if [ "$1" = stop ]; then
  [ -f "$D/prosody.pid" ] && kill "$(cat "$D/prosody.pid")" 2>/dev/null || true
  for i in $(seq 50); do up || exit 0; sleep 0.2; done
  exit 1
fi

mkdir -p "$D/data"
if [ ! -f "$D/xmpp.example.crt" ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=xmpp.example \
    -addext subjectAltName=DNS:xmpp.example \
    -keyout "$D/xmpp.example.key" -out "$D/xmpp.example.crt" 2>/dev/null
  rm -f "$D/truststore.p12"
fi
echo "127.0.0.1 xmpp.example" > "$D/hosts"
[ -f "$D/truststore.p12" ] || keytool -importcert -noprompt -alias xmpp.example \
  -file "$D/xmpp.example.crt" -keystore "$D/truststore.p12" -storepass changeit >/dev/null 2>&1

if ! up; then
  prosody -F --config "$CFG" >"$D/stdout.log" 2>&1 </dev/null &
  for i in $(seq 50); do up && break; sleep 0.2; done
  up || { echo "prosody did not start, see $D" >&2; exit 1; }
fi

for u in "$@"; do
  prosodyctl --config "$CFG" register "${u%%:*}" xmpp.example "${u#*:}"
done
echo "-Djdk.net.hosts.file=$D/hosts -Djavax.net.ssl.trustStore=$D/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit"
