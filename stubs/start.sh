#!/usr/bin/env bash
# Starts the app under its host for SECONDS (default 60): starts the services it needs when they
# are not running (stubs/services.sh), runs the start (stubs/host/.../StartApp) through Maven, then
# stops what it started.
set -u
cd "$(dirname "$0")/.."
seconds=${1:-60}
rm -f /tmp/gobot-services.pids
stubs/services.sh || exit 1
mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dgobot.seconds="$seconds" -Dsurefire.useFile=false
rc=$?
[ $rc -ne 0 ] && echo "[start] the run ended with code $rc (a restart-app command ends the app's process)"
stubs/services.sh stop
exit $rc
