#!/bin/bash
# Starts and stops the hosts the service needs, on loopback: ZooKeeper (Debian's package) on 127.0.0.1:2181.
# Usage: hosts.sh install|zk-start|zk-stop|start|stop
set -euo pipefail
H=$(cd "$(dirname "$0")" && pwd)
RUN=/tmp/apollo-hosts
ZK_PORT=2181

wait_for() { # command timeout_s
  local end=$((SECONDS+$2)); until eval "$1" >/dev/null 2>&1; do
    [ $SECONDS -ge $end ] && return 1; sleep 0.2; done; }
stop_pid() { # pidfile
  [ -f "$1" ] || return 0; local p; p=$(cat "$1")
  if kill -0 "$p" 2>/dev/null; then kill "$p"; for _ in $(seq 1 100); do kill -0 "$p" 2>/dev/null || break; sleep 0.1; done
    kill -0 "$p" 2>/dev/null && kill -9 "$p"; fi; rm -f "$1"; }
zk_ok() { echo ruok | timeout 2 bash -c "exec 3<>/dev/tcp/127.0.0.1/$ZK_PORT; cat >&3; cat <&3" 2>/dev/null | grep -q imok; }

case "${1:-}" in
install)
  [ -f /usr/share/java/zookeeper.jar ] || { apt-get update -qq; DEBIAN_FRONTEND=noninteractive apt-get install -y -qq --no-install-recommends zookeeper >/dev/null; }
  [ -f /usr/share/java/slf4j-simple.jar ] || DEBIAN_FRONTEND=noninteractive apt-get install -y -qq libslf4j-java >/dev/null ;;
zk-start)
  zk_ok && { echo "ZooKeeper already up on 127.0.0.1:$ZK_PORT"; exit 0; }
  mkdir -p "$RUN/zk-data" "$RUN/logs"
  nohup java -Xmx256m -cp /usr/share/java/zookeeper.jar:/usr/share/java/slf4j-simple.jar \
    org.apache.zookeeper.server.quorum.QuorumPeerMain "$H/zoo.cfg" > "$RUN/logs/zk.out" 2>&1 < /dev/null &
  echo $! > "$RUN/zk.pid"
  wait_for zk_ok 30 || { echo "ZooKeeper did not start"; tail -20 "$RUN/logs/zk.out"; exit 1; }
  echo "ZooKeeper up on 127.0.0.1:$ZK_PORT" ;;
zk-stop) stop_pid "$RUN/zk.pid" ;;
start) "$0" zk-start ;;
stop) "$0" zk-stop ;;
*) echo "usage: $0 install|zk-start|zk-stop|start|stop"; exit 2 ;;
esac
