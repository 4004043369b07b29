#!/usr/bin/env bash
# The start: runs the API stand-in (stubs/api) standalone on the port of api_url, then launches the
# app from MainActivity under Robolectric, printing the sign-in screen and, after signing in as a
# member of the stand-in's data (ana@example.com), the home screen. Stops the stand-in at the end.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B -DskipTests test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
port=$(sed -n 's|.*name="api_url">http://localhost:\([0-9]*\)/<.*|\1|p' src/main/res/values/strings.xml)
java -cp "target/test-classes:$(cat target/classpath.txt)" apistub.ApiStub "$port" &
trap 'kill $!' EXIT
sleep 2
mvn -B surefire:test -Dtest=Start | grep -v -E '^\[(INFO|WARNING)\]'
