#!/usr/bin/env bash
# Starts the app under its host for SECONDS (default 60): starts mosquitto on 127.0.0.1:1883 and the
# web-service replacement on 127.0.0.1:8080 when they are not running, runs the start
# (stubs/host/.../StartApp) through Maven, then stops what it started.
set -u
cd "$(dirname "$0")/.."
seconds=${1:-60}
started=()
if ! (exec 3<>/dev/tcp/127.0.0.1/1883) 2>/dev/null; then
  mosquitto -p 1883 >/tmp/gobot-mosquitto.log 2>&1 &
  started+=($!)
fi
if ! (exec 3<>/dev/tcp/127.0.0.1/8080) 2>/dev/null; then
  python3 -m http.server 8080 --bind 127.0.0.1 --directory stubs/webservice >/tmp/gobot-webservice.log 2>&1 &
  started+=($!)
fi
sleep 1
mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dgobot.seconds="$seconds" \
  -Dsurefire.useFile=false -DtrimStackTrace=true
rc=$?
[ $rc -ne 0 ] && echo "[start] the run ended with code $rc (a restart-app command ends the app's process)"
for pid in "${started[@]}"; do kill "$pid" 2>/dev/null; done
exit $rc
