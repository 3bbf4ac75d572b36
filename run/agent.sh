#!/usr/bin/env bash
# Runs one CBP agent stand-in on loopback in the foreground: run/agent.sh http|https PORT
set -euo pipefail
top=$(cd "$(dirname "$0")/.." && pwd)
exec java -Djavax.net.ssl.keyStore="$top/target/run/agent.p12" -Djavax.net.ssl.keyStorePassword=changeit \
    -jar "$top/stubs/cbp-agent/target/cbp-agent-stub.jar" "$1" "$2"
