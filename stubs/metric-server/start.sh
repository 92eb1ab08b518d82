#!/usr/bin/env bash
# start.sh - builds (if needed) and starts the metric-server stand-in (Elasticsearch 7.10.2 node) on http://127.0.0.1:9200.
set -euo pipefail
DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
cd "$DIR"
PID_FILE="$DIR/target/metric-server.pid"
LOG_FILE="$DIR/target/metric-server.log"
URL="http://127.0.0.1:9200/"
WAIT_SECONDS="${METRIC_SERVER_WAIT:-180}"

JAVA_HOME="$(ls -d /usr/lib/jvm/java-17-openjdk-* 2>/dev/null | head -n 1)"
[ -x "$JAVA_HOME/bin/java" ] || { echo "start.sh: no JDK 17 under /usr/lib/jvm/java-17-openjdk-*" >&2; exit 1; }
export JAVA_HOME

if [ -f "$PID_FILE" ] && kill -0 "$(cat "$PID_FILE")" 2>/dev/null \
   && grep -qa MetricServerStub "/proc/$(cat "$PID_FILE")/cmdline" 2>/dev/null; then
  echo "metric-server already running (pid $(cat "$PID_FILE"))"; exit 0
fi
if curl -s -m 5 -o /dev/null "$URL"; then
  echo "start.sh: something else already answers on $URL" >&2; exit 1
fi

# Build when classes/classpath are missing or sources/pom changed.
CP_FILE="$DIR/target/classpath.txt"
CLASS="$DIR/target/classes/wc/stubs/metricserver/MetricServerStub.class"
if [ ! -s "$CP_FILE" ] || [ ! -f "$CLASS" ] || [ -n "$(find pom.xml src -newer "$CP_FILE" -print -quit)" ]; then
  echo "Building metric-server stand-in..."
  mkdir -p "$DIR/target"
  if ! mvn -q -B -f "$DIR/pom.xml" compile >"$DIR/target/build.log" 2>&1 || [ ! -s "$CP_FILE" ] || [ ! -f "$CLASS" ]; then
    echo "start.sh: build failed; see $DIR/target/build.log" >&2; tail -n 30 "$DIR/target/build.log" >&2; exit 1
  fi
  touch "$CP_FILE"  # build-classpath keeps an unchanged file's old mtime
fi

: > "$LOG_FILE"
setsid "$JAVA_HOME/bin/java" -Xms512m -Xmx1g -XX:+UseG1GC \
  -Dlog4j2.formatMsgNoLookups=true -Dlog4j.shutdownHookEnabled=false -Dio.netty.noUnsafe=true \
  -cp "$DIR/target/classes:$(cat "$CP_FILE")" \
  wc.stubs.metricserver.MetricServerStub "$DIR/target/es-home" \
  >>"$LOG_FILE" 2>&1 < /dev/null &
PID=$!
echo "$PID" > "$PID_FILE"

for ((i = 0; i < WAIT_SECONDS; i++)); do
  if curl -s -m 5 -o /dev/null "$URL"; then
    echo "metric-server up on $URL (pid $PID, ${i}s)"; exit 0
  fi
  if ! kill -0 "$PID" 2>/dev/null; then
    echo "start.sh: metric-server exited during startup; log tail:" >&2
    tail -n 50 "$LOG_FILE" >&2; rm -f "$PID_FILE"; exit 1
  fi
  sleep 1
done
echo "start.sh: metric-server did not answer on $URL within ${WAIT_SECONDS}s; log tail:" >&2
tail -n 50 "$LOG_FILE" >&2
"$DIR/stop.sh" >&2 || true
exit 1
