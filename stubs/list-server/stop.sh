#!/usr/bin/env bash
# stop.sh - stops the list-server stand-in started by start.sh.
set -uo pipefail
DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
PID_FILE="$DIR/target/list-server.pid"
[ -f "$PID_FILE" ] || { echo "list-server not running (no pid file)"; exit 0; }
PID="$(cat "$PID_FILE")"

alive() { kill -0 "$PID" 2>/dev/null && grep -qa ListServerStub "/proc/$PID/cmdline" 2>/dev/null; }

if alive; then
  kill "$PID"
  for ((i = 0; i < 20; i++)); do alive || break; sleep 1; done
  alive && kill -KILL "$PID"
fi
rm -f "$PID_FILE"
if alive; then echo "stop.sh: pid $PID still alive" >&2; exit 1; fi
echo "list-server stopped"
