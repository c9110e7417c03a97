#!/bin/bash
# Starts the game in MicroEmulator: ./run.sh [MIDlet class] (default ExtendTorpedoMidlet).
# Builds first when needed; starts its own Xvfb display when DISPLAY is unset.
set -e
cd "$(dirname "$0")"
midlet=${1:-ExtendTorpedoMidlet}
if [ ! -d target/classes ] || [ -n "$(find src stubs pom.xml -newer target/classes -type f | head -1)" ]; then
    mvn -q -B -DskipTests compile
    touch target/classes
fi
[ -f target/classpath.txt ] || mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
if [ -z "$DISPLAY" ]; then
    export DISPLAY=:${XVFB_DISPLAY:-77}
    Xvfb "$DISPLAY" -screen 0 1024x768x24 >/dev/null 2>&1 &
    trap 'kill $!' EXIT
    sleep 1
fi
java -cp "target/classes:$(cat target/classpath.txt)" org.microemu.app.Main \
    --resizableDevice 240 320 "$midlet" --propertiesjad Wolfman.jad
