#!/usr/bin/env bash
# The app's start: the REST server stand-in as its own process on a free port of this machine, then the
# launcher activity (view.DefaultActivity) under Robolectric with the manifest's Application, pointed at it.
# Prints the screen a user reaches (activity, visible texts) and saves it as app/target/start-screen.png.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q install -DskipTests
CPFILE=$(mktemp); PORTFILE=$(mktemp)
mvn -B -q -pl stubs dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile="$CPFILE"
CP="stubs/target/classes:$(cat "$CPFILE")"
java -cp "$CP" com.selvelor.esoftlink.stubs.rest.RestServerStandIn 0 > "$PORTFILE" &
SERVER=$!
trap 'kill $SERVER 2>/dev/null; rm -f "$PORTFILE" "$CPFILE"' EXIT
for _ in $(seq 1 50); do [ -s "$PORTFILE" ] && break; sleep 0.2; done
PORT=$(head -1 "$PORTFILE")
echo "REST stand-in on port $PORT"
mvn -B -q -pl app surefire:test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false \
  -Desoftlink.api.scheme=http -Desoftlink.api.host=localhost -Desoftlink.api.port="$PORT"
