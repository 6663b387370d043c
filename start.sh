#!/usr/bin/env bash
# Starts the database, the stand-ins from stubs/ (licence manager, SMS gateway, payment gateway,
# SMTP server), and the webapp on localhost:8080.
set -euo pipefail
cd "$(dirname "$0")"
bash db/setup.sh
java stubs/LicenceManagerStandIn.java > /tmp/licence-standin.log 2>&1 &
pids=$!
java stubs/SmsGatewayStandIn.java 44332 > /tmp/sms-standin.log 2>&1 &
pids="$pids $!"
java stubs/PaymentGatewayStandIn.java 44333 > /tmp/payment-standin.log 2>&1 &
pids="$pids $!"
java stubs/SmtpStandIn.java 2525 /tmp/smtp-standin > /tmp/smtp-standin.log 2>&1 &
pids="$pids $!"
trap 'kill $pids 2>/dev/null' EXIT
mvn -B jetty:run
