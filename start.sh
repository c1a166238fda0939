#!/usr/bin/env bash
# The start command: builds, starts the back-office and front-seat stand-ins (stubs/) on this machine, then runs
# MainActivity under Robolectric with its console on standard input. A line that begins with "front " goes to the
# front-seat stand-in (e.g. "front pay"); every other line goes to the console (tap, hold, type, draw, set, say, back,
# screen, quit).
set -e
cd "$(dirname "$0")"
BACKOFFICE_PORT=${BACKOFFICE_PORT:-8081}
FRONTSEAT_PORT=${FRONTSEAT_PORT:-5000}
mvn -q test-compile
mkdir -p target/run
rm -f target/run/front.in && mkfifo target/run/front.in
trap 'kill $(jobs -p) 2>/dev/null' EXIT
java stubs/BackOfficeServer.java "$BACKOFFICE_PORT" 2>&1 | sed -u 's/^/[back office] /' &
java stubs/FrontSeat.java "$FRONTSEAT_PORT" $FRONTSEAT_SCRIPT < target/run/front.in 2>&1 | sed -u 's/^/[front seat] /' &
exec 3> target/run/front.in
sleep 3
while IFS= read -r line; do
    case "$line" in
        "front "*) echo "${line#front }" >&3 ;;
        *) echo "$line" ;;
    esac
done | java -Dbackoffice.port="$BACKOFFICE_PORT" -Dfrontseat.port="$FRONTSEAT_PORT" $CONSOLE_OPTS \
    -Drobolectric.usePreinstrumentedJars=false -Dmaven.repo.local="$HOME/.m2/repository" \
    -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" \
    org.junit.runner.JUnitCore ralleren.bsd.backseat.BackseatConsole
