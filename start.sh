#!/usr/bin/env bash
# Starts the database, the licence manager stand-in from stubs/, and the webapp on localhost:8080.
set -euo pipefail
cd "$(dirname "$0")"
bash db/setup.sh
java stubs/LicenceManagerStandIn.java > /tmp/licence-standin.log 2>&1 &
trap 'kill $! 2>/dev/null' EXIT
mvn -B jetty:run
