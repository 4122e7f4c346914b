#!/usr/bin/env bash
# Stands in for the backend's real TLS certificate: a self-signed certificate for app.example and
# board.example (openssl) for the stand-in server, and a PKCS12 trust store holding it (keytool) for
# the JVM of the tests and of the start. Usage: certs.sh <dir>. Does nothing when both exist.
set -euo pipefail
dir=${1:-target/stub-tls}
[ -s "$dir/server.pem" ] && [ -s "$dir/server.key" ] && [ -s "$dir/truststore.p12" ] && exit 0
mkdir -p "$dir"
openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=app.example \
  -addext "subjectAltName=DNS:app.example,DNS:board.example" \
  -keyout "$dir/server.key" -out "$dir/server.pem" 2>/dev/null
rm -f "$dir/truststore.p12"
keytool -importcert -noprompt -alias app.example -file "$dir/server.pem" \
  -keystore "$dir/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
