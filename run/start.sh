#!/usr/bin/env bash
# Lays out Apache Karaf under target/, starts the CBP agent stand-ins on loopback (http 8040 for
# managed jobs, https 8441 and 8442 for unmanaged ones) and starts Karaf with its console.
# Run after `mvn -B install`.
set -euo pipefail
top=$(cd "$(dirname "$0")/.." && pwd)
out="$top/target/run"
karaf="$top/target/apache-karaf-4.4.10"
mkdir -p "$out"

fetch() {
    mvn -B -q -N -f "$top/pom.xml" org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy \
        -Dartifact="$1" -DoutputDirectory="$out"
}
if [ ! -d "$karaf" ]; then
    fetch org.apache.karaf:apache-karaf:4.4.10:tar.gz
    tar -xzf "$out/apache-karaf-4.4.10.tar.gz" -C "$top/target"
fi
fetch jakarta.servlet:jakarta.servlet-api:6.0.0
cp "$out/jakarta.servlet-api-6.0.0.jar" "$top/stubs/metrics/target/metrics-stub-1.0.0-SNAPSHOT.jar" \
    "$top/bundle/target/security-1.0.0-SNAPSHOT.jar" "$karaf/deploy/"
cp "$top/run/etc/"*.cfg "$karaf/etc/"

# The agents' keystore, and a truststore for Karaf's JVM.
rm -f "$out/agent.p12" "$out/trust.p12" "$out/agent.crt"
keytool -genkeypair -alias agent -keyalg RSA -dname CN=localhost -ext SAN=dns:localhost,ip:127.0.0.1 \
    -validity 30 -keystore "$out/agent.p12" -storepass changeit -noprompt 2>/dev/null
keytool -exportcert -alias agent -keystore "$out/agent.p12" -storepass changeit -file "$out/agent.crt"
keytool -importcert -alias agent -file "$out/agent.crt" -keystore "$out/trust.p12" -storepass changeit -noprompt

pids=()
trap 'kill "${pids[@]}" 2>/dev/null' EXIT
for agent in "http 8040" "https 8441" "https 8442"; do
    # shellcheck disable=SC2086
    "$top/run/agent.sh" $agent > "$out/agent-${agent#* }.log" 2>&1 &
    pids+=($!)
done
echo "CBP agent stand-ins print to $out/agent-8040.log, agent-8441.log and agent-8442.log"

export CBP_AGENT_CONFIG="$top/run/cbp-agents.properties"
export EXTRA_JAVA_OPTS="${EXTRA_JAVA_OPTS:-} -Djavax.net.ssl.trustStore=$out/trust.p12 -Djavax.net.ssl.trustStorePassword=changeit"
"$karaf/bin/karaf"
