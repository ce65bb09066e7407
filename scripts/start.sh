#!/bin/bash
# The start: builds the app, starts the stand-in server (stubs/host/standin/StandInServer.java)
# and runs the app in Robolectric under the host (stubs/host/standin/AppHost.java), which reads
# commands from standard input. Usage: bash scripts/start.sh [--offline]
# The stand-in's ports are STANDIN_HTTP_PORT (18085), STANDIN_TUNNEL_PORT (18086) and
# STANDIN_HTTPS_PORT (18087).
set -euo pipefail
cd "$(dirname "$0")/.."
http_port=${STANDIN_HTTP_PORT:-18085}
tunnel_port=${STANDIN_TUNNEL_PORT:-18086}
https_port=${STANDIN_HTTPS_PORT:-18087}
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test < /dev/null >&2
java -cp target/test-classes standin.StandInServer stubs/standin-data.txt "$http_port" "$tunnel_port" "$https_port" > target/standin.log 2>&1 &
server=$!
trap 'kill $server 2>/dev/null' EXIT
for _ in $(seq 50); do grep -q listening target/standin.log && break; sleep 0.1; done
# The proxy setting points the app's fixed discovery URL at the stand-in (127.0.0.1 goes direct);
# the trust store is the stand-in's certificate, made by the build (scripts/prepare-android.sh).
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$http_port" -Drobolectric.usePreinstrumentedJars=false \
    -Djavax.net.ssl.trustStore=target/standin-tls.p12 -Djavax.net.ssl.trustStorePassword=standin \
    -Djava.library.path=target/native --add-opens java.base/sun.nio.ch=ALL-UNNAMED --add-opens java.base/java.io=ALL-UNNAMED \
    -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" standin.AppHost "$@"
