#!/usr/bin/env bash
# Runs example/MonaClientExample.java against the Fluentd stand-in stubs/FluentdReceiver.java on
# loopback and prints what the receiver received. Run `mvn -B package` first.
set -e
cd "$(dirname "$0")/.."
mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
cp="$(cat target/classpath.txt)"
keystore=target/localhost.p12
password=changeit
if [ ! -f "$keystore" ]; then
  keytool -genkeypair -alias localhost -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext SAN=dns:localhost -storetype PKCS12 -keystore "$keystore" -storepass "$password" -keypass "$password"
fi
java -cp "$cp" -Djavax.net.ssl.keyStore="$keystore" -Djavax.net.ssl.keyStorePassword="$password" \
  stubs/FluentdReceiver.java 0 > target/receiver.out 2> target/receiver.err &
receiver=$!
trap 'kill "$receiver" 2>/dev/null || true' EXIT
for _ in $(seq 1 60); do
  grep -q '^listening on' target/receiver.err && break
  sleep 0.5
done
port=$(sed -n 's/^listening on //p' target/receiver.err)
[ -n "$port" ] || { echo "the receiver did not start:" >&2; cat target/receiver.err >&2; exit 1; }
java -cp "target/classes:$cp" -Djavax.net.ssl.trustStore="$keystore" -Djavax.net.ssl.trustStorePassword="$password" \
  example/MonaClientExample.java localhost "$port" example-user
for _ in $(seq 1 20); do
  [ -s target/receiver.out ] && break
  sleep 0.5
done
kill "$receiver"
echo "== received by the Fluentd stand-in"
cat target/receiver.out
