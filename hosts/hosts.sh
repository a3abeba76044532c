#!/bin/bash
# Starts and stops the hosts the service needs, on loopback: ZooKeeper (Debian's package) on 127.0.0.1:2181 and
# SolrCloud 4.10.4 (Maven Central's war in jetty-runner) on http://127.0.0.1:8983/solr, zkHost 127.0.0.1:2181/solr,
# with the config set solr/conf uploaded as "default" (the template the service copies for collections it creates).
# Usage: hosts.sh install|zk-start|zk-stop|solr-upconfig|solr-start|solr-stop|start|stop
set -euo pipefail
H=$(cd "$(dirname "$0")" && pwd)
RUN=/tmp/apollo-hosts
ZK_PORT=2181
SOLR_PORT=8983
ZK_HOST=127.0.0.1:$ZK_PORT/solr
CONF_NAME=default
LIB=$H/lib                              # fetched by install (see .gitignore): jars and the unpacked war
RUNNER=$LIB/jetty-runner-9.4.53.v20231009.jar

wait_for() { # command timeout_s
  local end=$((SECONDS+$2)); until eval "$1" >/dev/null 2>&1; do
    [ $SECONDS -ge $end ] && return 1; sleep 0.2; done; }
stop_pid() { # pidfile
  [ -f "$1" ] || return 0; local p; p=$(cat "$1")
  if kill -0 "$p" 2>/dev/null; then kill "$p"; for _ in $(seq 1 100); do kill -0 "$p" 2>/dev/null || break; sleep 0.1; done
    kill -0 "$p" 2>/dev/null && kill -9 "$p"; fi; rm -f "$1"; }
solr_ok() { curl -sf -o /dev/null "http://127.0.0.1:$SOLR_PORT/solr/admin/info/system?wt=json"; }
zk_ok() { echo ruok | timeout 2 bash -c "exec 3<>/dev/tcp/127.0.0.1/$ZK_PORT; cat >&3; cat <&3" 2>/dev/null | grep -q imok; }

case "${1:-}" in
install)
  [ -f /usr/share/java/zookeeper.jar ] || { apt-get update -qq; DEBIAN_FRONTEND=noninteractive apt-get install -y -qq --no-install-recommends zookeeper >/dev/null; }
  [ -f /usr/share/java/slf4j-simple.jar ] || DEBIAN_FRONTEND=noninteractive apt-get install -y -qq libslf4j-java >/dev/null
  command -v unzip >/dev/null && command -v curl >/dev/null || { apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq --no-install-recommends unzip curl >/dev/null; }
  [ -f "$RUNNER" ] && [ -f "$LIB/solr-4.10.4.war" ] || (cd "$H" && mvn -q -B dependency:copy-dependencies -DexcludeTransitive=true -DoutputDirectory=lib)
  # the logging jars go on the class path before jetty-runner, which bundles an slf4j-api without a binding
  mkdir -p "$LIB/ext"; mv "$LIB"/slf4j-*.jar "$LIB"/jcl-over-*.jar "$LIB"/jul-to-*.jar "$LIB"/log4j-*.jar "$LIB/ext/" 2>/dev/null || true
  [ -d "$LIB/webapp/WEB-INF" ] || { mkdir -p "$LIB/webapp"; (cd "$LIB/webapp" && unzip -q "$LIB/solr-4.10.4.war"); } ;;
zk-start)
  zk_ok && { echo "ZooKeeper already up on 127.0.0.1:$ZK_PORT"; exit 0; }
  mkdir -p "$RUN/zk-data" "$RUN/logs"
  nohup java -Xmx256m -cp /usr/share/java/zookeeper.jar:/usr/share/java/slf4j-simple.jar \
    org.apache.zookeeper.server.quorum.QuorumPeerMain "$H/zoo.cfg" > "$RUN/logs/zk.out" 2>&1 < /dev/null &
  echo $! > "$RUN/zk.pid"
  wait_for zk_ok 30 || { echo "ZooKeeper did not start"; tail -20 "$RUN/logs/zk.out"; exit 1; }
  echo "ZooKeeper up on 127.0.0.1:$ZK_PORT" ;;
zk-stop) stop_pid "$RUN/zk.pid" ;;
solr-upconfig) # creates the chroot /solr if needed and uploads solr/conf as config set $CONF_NAME (replacing its files)
  [ -d "$LIB/webapp/WEB-INF" ] || { echo "Solr is not installed: run $0 install"; exit 1; }
  mkdir -p "$RUN/logs"
  java -Dlog4j.configuration=file:"$H/solr/log4j.properties" -Dsolr.log="$RUN/logs" -cp "$LIB/webapp/WEB-INF/lib/*:$LIB/ext/*" \
    org.apache.solr.cloud.ZkCLI -zkhost "$ZK_HOST" -cmd upconfig -confdir "$H/solr/conf" -confname "$CONF_NAME"
  echo "Config set $CONF_NAME uploaded to $ZK_HOST" ;;
solr-start)
  solr_ok && { echo "Solr already up on http://127.0.0.1:$SOLR_PORT/solr"; exit 0; }
  [ -d "$LIB/webapp/WEB-INF" ] || { echo "Solr is not installed: run $0 install"; exit 1; }
  mkdir -p "$RUN/solr-home" "$RUN/logs" "$RUN/solr-tmp"; cp "$H/solr/solr.xml" "$RUN/solr-home/"
  # --add-opens: Solr's system info reads the OS figures (cpu time, file descriptors, swap) through the JDK's
  # internal class, which Java 9 and later close to it otherwise.
  nohup java -Xms128m -Xmx512m --add-opens jdk.management/com.sun.management.internal=ALL-UNNAMED -Djava.io.tmpdir="$RUN/solr-tmp" \
    -Dsolr.solr.home="$RUN/solr-home" -Dsolr.log="$RUN/logs" -Dlog4j.configuration=file:"$H/solr/log4j.properties" \
    -DzkHost="$ZK_HOST" -Dhost=127.0.0.1 -Djetty.port=$SOLR_PORT -DhostContext=solr \
    -cp "$LIB/ext/*:$RUNNER" org.eclipse.jetty.runner.Runner \
    --host 127.0.0.1 --port $SOLR_PORT --path /solr "$LIB/webapp" > "$RUN/logs/solr.out" 2>&1 < /dev/null &
  echo $! > "$RUN/solr.pid"
  wait_for solr_ok 120 || { echo "Solr did not start"; tail -30 "$RUN/logs/solr.out"; exit 1; }
  echo "Solr up on http://127.0.0.1:$SOLR_PORT/solr (zkHost $ZK_HOST)" ;;
solr-stop) stop_pid "$RUN/solr.pid" ;;
start) "$0" zk-start && "$0" solr-upconfig && "$0" solr-start ;;
stop) "$0" solr-stop; "$0" zk-stop ;;
*) echo "usage: $0 install|zk-start|zk-stop|solr-upconfig|solr-start|solr-stop|start|stop"; exit 2 ;;
esac
