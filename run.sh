#!/usr/bin/env bash
# Builds the library, starts the stand-ins on this machine, runs the tests or the example, and
# stops the stand-ins again:
#   ./run.sh test              the tests
#   ./run.sh example [riak]    the example, on DynamoDB or on Riak
# Stand-ins: dynalite for DynamoDB (127.0.0.1:4567), ElasticMQ for SQS (127.0.0.1:9324), the
# social stand-in for Facebook and VK (127.0.0.1:8089), the Riak stand-in (127.0.0.1:8087, 8098).
set -euo pipefail
cd "$(dirname "$0")"
STATE=target/stand-ins
SETTINGS="-Ddynamo.endpoint=http://127.0.0.1:4567 -Dsqs.endpoint=http://127.0.0.1:9324
 -Dfb.schema=http -Dfb.host=127.0.0.1:8089 -Dfb.app.id=stand-in-app -Dfb.app.secret=stand-in-secret
 -Dvk.schema=http -Dvk.host=127.0.0.1:8089"

wait_for_port() {
  for _ in $(seq 1 120); do
    (echo > /dev/tcp/127.0.0.1/"$1") 2>/dev/null && return 0
    sleep 0.5
  done
  echo "stand-in on port $1 did not start; see $STATE" >&2
  return 1
}

start() {
  mkdir -p "$STATE"
  (cd stubs/dynamodb && [ -d node_modules ] || npm ci --no-audit --no-fund -q)
  mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile="$STATE/classpath.txt"
  mvn -q -B -f stubs/sqs/pom.xml dependency:build-classpath -Dmdep.outputFile="$PWD/$STATE/sqs-classpath.txt"
  local cp="target/test-classes:target/classes:$(cat "$STATE/classpath.txt")"
  node stubs/dynamodb/node_modules/dynalite/cli.js --host 127.0.0.1 --port 4567 --createTableMs 0 --updateTableMs 0 --deleteTableMs 0 > "$STATE/dynalite.log" 2>&1 &
  echo $! > "$STATE/pids"
  java -Dconfig.file=stubs/sqs/elasticmq.conf -cp "$(cat "$STATE/sqs-classpath.txt")" org.elasticmq.server.Main > "$STATE/elasticmq.log" 2>&1 &
  echo $! >> "$STATE/pids"
  java -cp "$cp" SocialStandIn 8089 stubs/social/fixture.json > "$STATE/social.log" 2>&1 &
  echo $! >> "$STATE/pids"
  java -cp "$cp" RiakStandIn 8087 8098 > "$STATE/riak.log" 2>&1 &
  echo $! >> "$STATE/pids"
  for port in 4567 9324 8089 8087 8098; do wait_for_port $port; done
}

stop() {
  [ -f "$STATE/pids" ] && kill $(cat "$STATE/pids") 2>/dev/null || true
  rm -f "$STATE/pids"
}

case "${1:-}" in
  test)
    trap stop EXIT
    start
    mvn -B test
    ;;
  example)
    trap stop EXIT
    start
    BACKEND=dynamo
    [ "${2:-}" = riak ] && BACKEND=riak
    java $SETTINGS -Ddb.backend=$BACKEND -Dorg.slf4j.simpleLogger.defaultLogLevel=warn -Daws.java.v1.disableDeprecationAnnouncement=true -cp "target/test-classes:target/classes:$(cat "$STATE/classpath.txt")" Example
    ;;
  *)
    echo "usage: ./run.sh test | ./run.sh example [riak]" >&2
    exit 2
    ;;
esac
