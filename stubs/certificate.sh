#!/usr/bin/env bash
# Backend stand-in: makes the self-signed certificate its HTTPS side serves (naming every https host the
# code uses) and the trust store the JVM checks it with. Both go to target/.
set -e
cd "$(dirname "$0")/.."
[ -f target/stub-trust.jks ] && exit 0
mkdir -p target
keytool -genkeypair -keystore target/stub-server.jks -storepass changeit -keypass changeit -alias stub \
  -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api.example \
  -ext SAN=dns:api.example,dns:app.example,dns:api.notify.example,dns:gifts.example
keytool -exportcert -keystore target/stub-server.jks -storepass changeit -alias stub -file target/stub.cer
keytool -importcert -noprompt -keystore target/stub-trust.jks -storepass changeit -alias stub -file target/stub.cer
