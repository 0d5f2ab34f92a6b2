#!/usr/bin/env bash
# The README's app run: the plugin's example rewrites its sample app, then AppHost starts the
# rewritten app under Robolectric (the Android host) with the SDK on the class path and the API
# stand-in on 127.0.0.1, and plays a rooted device and its user: bind, tap, preview, upload. The
# tap's capture service runs the device's screencap: the stand-in in stubs/bin, first on the PATH,
# which copies the frame AppHost drew (at $PENDAH_FRAME) to the path it is given.
set -e
cd "$(dirname "$0")/../.."
app=$PWD/002_sdk/target/example-app
bash 001_plugin/example/run.sh "$app"
mvn -B -q -pl stubs install
mvn -B -q -pl 002_sdk test-compile dependency:build-classpath -Dmdep.outputFile=target/test.cp
cp=$(cat 002_sdk/target/test.cp)
export PATH="$PWD/stubs/bin:$PATH" PENDAH_FRAME=$PWD/002_sdk/target/example-frame.png
# The transform adds no stack map frames for the branches it inserts (d8 needs none), so the JVM
# host skips their check.
java -XX:+UnlockDiagnosticVMOptions -XX:-BytecodeVerificationRemote --add-opens=java.base/java.io=ALL-UNNAMED \
    -Drobolectric.usePreinstrumentedJars=false \
    -Dpendah.activity=com.example.pendah.sample.SampleActivity \
    -cp "002_sdk/target/test-classes:002_sdk/target/classes:002_sdk/target/monitor/classes.jar:$cp:$app/classes:$app/lib.jar" \
    org.junit.runner.JUnitCore com.bytedance.pendah.sdk.host.AppHost
