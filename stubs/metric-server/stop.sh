#!/usr/bin/env bash
# stop.sh - stops the metric-server stand-in started by start.sh (SIGTERM, then SIGKILL after a timeout).
set -uo pipefail
DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
PID_FILE="$DIR/target/metric-server.pid"
[ -f "$PID_FILE" ] || { echo "metric-server not running (no pid file)"; exit 0; }
PID="$(cat "$PID_FILE")"

alive() { kill -0 "$PID" 2>/dev/null && grep -qa MetricServerStub "/proc/$PID/cmdline" 2>/dev/null; }
signal() { # the process runs in its own session/group (setsid); signal group, fall back to pid + children
  kill "-$1" -- "-$PID" 2>/dev/null || { pkill "-$1" -P "$PID" 2>/dev/null; kill "-$1" "$PID" 2>/dev/null; }
}

if alive; then
  signal TERM
  for ((i = 0; i < 60; i++)); do alive || break; sleep 1; done
  if alive; then
    echo "metric-server (pid $PID) ignored SIGTERM for 60s; killing" >&2
    signal KILL
    for ((i = 0; i < 10; i++)); do alive || break; sleep 1; done
  fi
fi
rm -f "$PID_FILE"
if alive; then echo "stop.sh: pid $PID still alive" >&2; exit 1; fi
echo "metric-server stopped"
