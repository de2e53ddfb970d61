#!/usr/bin/env bash
# Runs CMD... with the stand-ins of the licence server, Cognito Identity and Kinesis (kinesalite)
# started on localhost and the settings that point the library at them exported. Stops what it
# started and exits with CMD's status.
set -euo pipefail
stubs="$(cd "$(dirname "$0")" && pwd)"
generated="$stubs/.generated"
licence_port="${LICENCE_SERVER_PORT:-8443}"
cognito_port="${COGNITO_PORT:-4568}"
kinesis_port="${KINESIS_PORT:-4567}"
password=changeit

if [ ! -d "$stubs/node_modules/kinesalite" ]; then
    (cd "$stubs" && npm ci --omit=optional --no-audit --no-fund)
fi

mkdir -p "$generated"
if [ ! -f "$generated/truststore.p12" ]; then
    java_home="$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")"
    rm -f "$generated/licence-server.p12"
    keytool -genkeypair -alias licence-server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
        -ext SAN=dns:localhost,ip:127.0.0.1 -storetype PKCS12 -keystore "$generated/licence-server.p12" \
        -storepass "$password" -keypass "$password" >/dev/null 2>&1
    keytool -exportcert -alias licence-server -keystore "$generated/licence-server.p12" -storepass "$password" \
        -rfc -file "$generated/licence-server.crt" >/dev/null 2>&1
    keytool -importkeystore -srckeystore "$java_home/lib/security/cacerts" -srcstorepass "$password" \
        -destkeystore "$generated/truststore.tmp" -deststoretype PKCS12 -deststorepass "$password" -noprompt >/dev/null 2>&1
    keytool -importcert -noprompt -alias licence-server-stand-in -file "$generated/licence-server.crt" \
        -keystore "$generated/truststore.tmp" -storepass "$password" >/dev/null 2>&1
    mv "$generated/truststore.tmp" "$generated/truststore.p12"
fi

pids=()
stop() {
    for pid in "${pids[@]}"; do
        kill "$pid" 2>/dev/null || true
    done
    wait 2>/dev/null || true
}
trap stop EXIT

java "$stubs/LicenceServerStandIn.java" "$licence_port" "$generated/licence-server.p12" "$password" &
pids+=($!)
java "$stubs/CognitoStandIn.java" "$cognito_port" &
pids+=($!)
node "$stubs/node_modules/kinesalite/cli.js" --port "$kinesis_port" --createStreamMs 0 &
pids+=($!)

for port in "$licence_port" "$cognito_port" "$kinesis_port"; do
    tries=0
    until (exec 3<>"/dev/tcp/localhost/$port") 2>/dev/null; do
        tries=$((tries + 1))
        [ "$tries" -lt 120 ] || { echo "stand-in on port $port did not start" >&2; exit 1; }
        sleep 0.5
    done
done

export KINESIS_STREAM_NAME=licensing-usage
curl -sf -o /dev/null "http://localhost:$kinesis_port/" \
    -H "Content-Type: application/x-amz-json-1.1" -H "X-Amz-Target: Kinesis_20131202.CreateStream" \
    -H "X-Amz-Date: 20260101T000000Z" \
    -H "Authorization: AWS4-HMAC-SHA256 Credential=stand-in/20260101/us-east-1/kinesis/aws4_request, SignedHeaders=host, Signature=0" \
    -d "{\"StreamName\":\"$KINESIS_STREAM_NAME\",\"ShardCount\":1}"

export LICENCE_SERVER_HOST="localhost:$licence_port"
export AWS_ENDPOINT_URL_COGNITO_IDENTITY="http://localhost:$cognito_port"
export AWS_ENDPOINT_URL_KINESIS="http://localhost:$kinesis_port"
export JAVA_TOOL_OPTIONS="${JAVA_TOOL_OPTIONS:-} -Djavax.net.ssl.trustStore=$generated/truststore.p12 -Djavax.net.ssl.trustStorePassword=$password"

# Under set -e a failing CMD ends the script with its status; the trap stops the stand-ins.
"$@"
