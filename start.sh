#!/usr/bin/env bash
# Starts the WmRules package in the stand-in server on a fresh home (target/home, laid from
# packages/), then invokes the service named on the command line with the given string inputs and
# prints the output pipeline: bash start.sh [folder:service key=value ...]
set -e
cd "$(dirname "$0")"
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
home=$PWD/target/home
rm -rf "$home" && mkdir -p "$home/config" && cp -r packages "$home/"
cat > "$home/config/server.cnf" <<EOF
watt.server.port=5555
watt.server.jdbc.ProcessAudit.url=jdbc:h2:$home/audit;INIT=RUNSCRIPT FROM '$home/packages/WmRules/config/wmruledist.sql'
watt.server.jdbc.ProcessAudit.user=sa
EOF
exec java -cp "target/classes:$(cat target/classpath.txt)" com.wm.app.b2b.server.Server "$home" "$@"
