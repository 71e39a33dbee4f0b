#!/usr/bin/env bash
# Backend stand-in: makes the self-signed certificate its HTTPS side serves (naming every https host the
# code uses) and the trust store the JVM checks it with. Both go to target/.
set -e
cd "$(dirname "$0")/.."
[ target/stub-trust.jks -nt "$0" ] && exit 0
mkdir -p target && rm -f target/stub-server.jks target/stub-trust.jks
keytool -genkeypair -keystore target/stub-server.jks -storepass changeit -keypass changeit -alias stub \
  -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api.example \
  -ext SAN=dns:api.example,dns:app.example,dns:api.notify.example,dns:gifts.example,dns:api.app-server.example,dns:api.checkin.example,dns:api.checkins.example,dns:api.venues.example,dns:appserver.example,dns:checkins.example,dns:social-app.example,dns:social.example,dns:venues-api.example
keytool -exportcert -keystore target/stub-server.jks -storepass changeit -alias stub -file target/stub.cer
keytool -importcert -noprompt -keystore target/stub-trust.jks -storepass changeit -alias stub -file target/stub.cer
