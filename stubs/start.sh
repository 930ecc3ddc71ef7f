#!/usr/bin/env bash
# Starts the app under its host for SECONDS (default 60): starts the services it needs when they
# are not running (stubs/services.sh), runs the start (stubs/host/.../StartApp) through Maven, then
# stops what it started. A restart-app command ends the app's process, and with it the run.
set -u
cd "$(dirname "$0")/.."
seconds=${1:-60}
log=$(mktemp)
rm -f /tmp/gobot-services.pids
stubs/services.sh || exit 1
mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dgobot.seconds="$seconds" -Dsurefire.useFile=false 2>&1 \
  | tee "$log" | grep -av $'^\\[\e\\[1;31mERROR\\|^\\[ERROR\\]'
rc=${PIPESTATUS[0]}
if [ "$rc" -ne 0 ] && grep -aq "System.exit called" "$log"; then
  echo "[start] the app ended its own process (restart-app)"
  rc=0
elif [ "$rc" -ne 0 ]; then
  grep -a 'ERROR' "$log" | head -40
fi
rm -f "$log"
stubs/services.sh stop
exit "$rc"
