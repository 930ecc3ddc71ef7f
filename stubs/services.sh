#!/usr/bin/env bash
# The services the app and the tests use, started when not already running:
# Debian's mosquitto on 127.0.0.1:1883 and the web-service replacement (stubs/webservice served by
# Python's http.server) on 127.0.0.1:8080. "stubs/services.sh stop" stops what it started.
cd "$(dirname "$0")/.."
pids=/tmp/gobot-services.pids
up() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
if [ "${1:-start}" = stop ]; then
  [ -f $pids ] && kill $(cat $pids) 2>/dev/null
  rm -f $pids
  exit 0
fi
if ! up 1883; then
  mosquitto -p 1883 >/tmp/gobot-mosquitto.log 2>&1 &
  echo $! >>$pids
fi
if ! up 8080; then
  python3 -m http.server 8080 --bind 127.0.0.1 --directory stubs/webservice >/tmp/gobot-webservice.log 2>&1 &
  echo $! >>$pids
fi
for _ in $(seq 1 50); do up 1883 && up 8080 && exit 0; sleep 0.2; done
echo "services did not start: see /tmp/gobot-mosquitto.log and /tmp/gobot-webservice.log" >&2
exit 1
