#!/usr/bin/env bash
# Starts the app as a phone's home screen does: the API replacement on 127.0.0.1, the app's
# "api_base" setting pointed at it, the launcher activity under Robolectric; prints the screen.
set -euo pipefail
cd "$(dirname "$0")/.."
log=$(mktemp)
java stubs/ProtectApiServer.java 0 > "$log" 2>&1 &
server=$!
trap 'kill $server 2>/dev/null; rm -f "$log"' EXIT
until grep -q "listening on" "$log"; do kill -0 $server; sleep 0.2; done
port=$(awk '/listening on/ {print $3}' "$log")
out=$(mvn -B -Dstyle.color=never test -Dtest=AppStart -Dapi.base="http://127.0.0.1:$port/api/protect/v1" 2>&1) || { echo "$out"; exit 1; }
echo "$out" | sed -n '/^===/,/^\[INFO\] Tests run/{/^\[INFO\]/!p}'
