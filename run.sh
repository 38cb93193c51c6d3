#!/bin/sh
# Starts the stand-in server (stubs/, port 5001) and the client in MicroEmulator on a 240x320 screen.
set -e
cd "$(dirname "$0")"
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
java -cp target/test-classes StandInServer 5001 > target/standin.log 2>&1 &
SERVER=$!
trap 'kill $SERVER' EXIT
java -cp "$(cat target/cp.txt)" org.microemu.app.Main --resizableDevice 240 320 --propertiesjad moyudao.jad \
    --appclasspath target/classes mainMidlet
