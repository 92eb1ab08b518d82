#!/usr/bin/env bash
# start.sh - builds (if needed) and starts the list-server stand-in (URL checker and list API) on http://127.0.0.1:9470.
set -euo pipefail
DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
cd "$DIR"
PORT="${LIST_SERVER_PORT:-9470}"
PID_FILE="$DIR/target/list-server.pid"
LOG_FILE="$DIR/target/list-server.log"
URL="http://127.0.0.1:$PORT/health"

JAVA_HOME="$(ls -d /usr/lib/jvm/temurin-25-jdk-* 2>/dev/null | head -n 1)"
[ -x "$JAVA_HOME/bin/java" ] || { echo "start.sh: no JDK 25 under /usr/lib/jvm/temurin-25-jdk-*" >&2; exit 1; }
export JAVA_HOME

if [ -f "$PID_FILE" ] && kill -0 "$(cat "$PID_FILE")" 2>/dev/null \
   && grep -qa ListServerStub "/proc/$(cat "$PID_FILE")/cmdline" 2>/dev/null; then
  echo "list-server already running (pid $(cat "$PID_FILE"))"; exit 0
fi
if curl -s -m 5 -o /dev/null "$URL"; then
  echo "start.sh: something else already answers on $URL" >&2; exit 1
fi

CP_FILE="$DIR/target/classpath.txt"
CLASS="$DIR/target/classes/wc/stubs/listserver/ListServerStub.class"
if [ ! -s "$CP_FILE" ] || [ ! -f "$CLASS" ] || [ -n "$(find pom.xml src -newer "$CLASS" -print -quit)" ]; then
  echo "Building list-server stand-in..."
  mkdir -p "$DIR/target"
  if ! mvn -q -B -f "$DIR/pom.xml" compile >"$DIR/target/build.log" 2>&1 || [ ! -s "$CP_FILE" ] || [ ! -f "$CLASS" ]; then
    echo "start.sh: build failed; see $DIR/target/build.log" >&2; tail -n 30 "$DIR/target/build.log" >&2; exit 1
  fi
  touch "$CLASS"
fi

: > "$LOG_FILE"
setsid "$JAVA_HOME/bin/java" -cp "$DIR/target/classes:$(cat "$CP_FILE")" \
  wc.stubs.listserver.ListServerStub "$DIR/entries.json" "$PORT" >>"$LOG_FILE" 2>&1 < /dev/null &
PID=$!
echo "$PID" > "$PID_FILE"

for ((i = 0; i < 30; i++)); do
  if curl -s -m 5 -o /dev/null "$URL"; then
    echo "list-server up on http://127.0.0.1:$PORT (pid $PID)"; exit 0
  fi
  if ! kill -0 "$PID" 2>/dev/null; then
    echo "start.sh: list-server exited during startup; log:" >&2
    cat "$LOG_FILE" >&2; rm -f "$PID_FILE"; exit 1
  fi
  sleep 1
done
echo "start.sh: list-server did not answer on $URL within 30s" >&2
"$DIR/stop.sh" >&2 || true
exit 1
