#!/usr/bin/env bash
# Stands in for the backend's real TLS certificate: a self-signed certificate for app.example and
# board.example (openssl) for the stand-in server, and a PKCS12 trust store holding it (keytool) for
# the JVM of the tests and of the start. Usage: certs.sh <dir>. Does nothing when they exist.
# Made once per machine (~/.cache/dalrato-stub-tls) and copied, so every checkout on the machine
# trusts whichever of their servers holds 127.0.0.1:443.
set -euo pipefail
dir=${1:-target/stub-tls}
[ -s "$dir/server.pem" ] && [ -s "$dir/server.key" ] && [ -s "$dir/truststore.p12" ] && exit 0
cache=${HOME:-/tmp}/.cache/dalrato-stub-tls
if [ ! -s "$cache/truststore.p12" ]; then
  tmp=$(mktemp -d)
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=app.example \
    -addext "subjectAltName=DNS:app.example,DNS:board.example" \
    -keyout "$tmp/server.key" -out "$tmp/server.pem" 2>/dev/null
  keytool -importcert -noprompt -alias app.example -file "$tmp/server.pem" \
    -keystore "$tmp/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
  mkdir -p "$(dirname "$cache")"
  mv -T "$tmp" "$cache" 2>/dev/null || rm -rf "$tmp"  # another build made it first
fi
mkdir -p "$dir"
cp "$cache/server.pem" "$cache/server.key" "$cache/truststore.p12" "$dir/"
