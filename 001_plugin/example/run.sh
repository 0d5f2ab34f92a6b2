#!/usr/bin/env bash
# The README example: compiles the sample app (example/app/src) against android-all, its drawable
# and span into a jar and the rest into a folder, and runs TransformHost, which hands both to
# PendahTransform as the Android plugin's host would; the rewritten classes go to <out-dir>.
set -e
out=$(realpath -m "${1:?usage: run.sh <out-dir>}")
cd "$(dirname "$0")/../.."
mvn -B -q -N install
# -am builds the SDK too: the tests verify the rewritten classes against the classes they call.
mvn -B -q -pl 001_plugin -am test-compile dependency:build-classpath -Dmdep.outputFile=target/test.cp
cp=$(cat 001_plugin/target/test.cp)
in=001_plugin/target/example-in
lib="com/example/pendah/sample/SampleDrawable.class com/example/pendah/sample/SampleSpan.class"
rm -rf "$in" "$out" && mkdir -p "$in/classes" "$in/lib-src"
javac --release 8 -d "$in/classes" -cp "$cp" $(find 001_plugin/example/app/src -name '*.java')
# jar cf over a folder writes folder entries, as Gradle's jar tasks and an AAR's classes.jar do.
(cd "$in/classes" && cp --parents $lib ../lib-src && rm $lib)
jar cf "$in/lib.jar" -C "$in/lib-src" com
java -cp "001_plugin/target/classes:001_plugin/target/test-classes:$cp" com.bytedance.pendah.plugin.TransformHost \
    "$in/classes" "$in/lib.jar" 001_plugin/example/app/AndroidManifest.xml "$out"
