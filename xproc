#!/bin/bash
# Runs the XProc processor from any directory, e.g.
#   ./xproc pipeline.xpl -input:source=doc.xml -option:name=value -output:result=out.xml
# Builds the classes and target/classpath.txt (the Maven dependencies) first when they are missing.
dir=$(dirname "$(readlink -f "${BASH_SOURCE[0]}")")
cp="$dir/target/classpath.txt"
if [ ! -f "$dir/target/classes/com/dalrovio/morganaxproc3/XProcEngine.class" ]; then
	mvn -q -B -f "$dir/pom.xml" compile >&2 || exit
fi
if [ "$dir/pom.xml" -nt "$cp" ]; then
	mvn -q -B -f "$dir/pom.xml" dependency:build-classpath -DincludeScope=runtime -Dmdep.outputFile="$cp" >&2 || exit
fi
exec java -cp "$dir/target/classes:$(cat "$cp")" com.dalrovio.morganaxproc3.XProcEngine "$@"
