#!/usr/bin/env bash
# Stand-in for the cluster's Kudu, for SCALA_ENV=anl or dell: the real Kudu (kudu-binary from
# Maven Central), one master on 127.0.0.1:7051 and one tablet server on 127.0.0.1:7050, with the
# flow-control table FlowControlConstants.TABELA_CONTROLE_CARGA created when missing.
#   stubs/kudu.sh start | stop        (data and logs under $KUDU_HOME, /storage/kudu by default)
set -euo pipefail
VERSION=1.18.1
ARCH=$(uname -m)
[ "$ARCH" = aarch64 ] || ARCH=x86_64
KUDU_HOME=${KUDU_HOME:-/storage/kudu}
BIN=$KUDU_HOME/kudu-binary-$VERSION-linux-$ARCH
MASTER=127.0.0.1:7051
TABLE=bcen_scr_ctl_cga
# No cloud metadata lookups, no clock synchronisation, everything on loopback.
FLAGS=(--time_source=system_unsync --unlock_unsafe_flags --unlock_experimental_flags
  --wall_clock_jump_detection=disabled
  --cloud_aws_instance_id_url=http://127.0.0.1:9/ --cloud_azure_instance_id_url=http://127.0.0.1:9/
  --cloud_gce_instance_id_url=http://127.0.0.1:9/ --cloud_openstack_metadata_url=http://127.0.0.1:9/
  --webserver_interface=127.0.0.1 --log_dir=$KUDU_HOME/logs)

fetch() {
  [ -x "$BIN/bin/kudu" ] && return
  mkdir -p "$KUDU_HOME"
  mvn -q -B dependency:copy -Dartifact=org.apache.kudu:kudu-binary:$VERSION:jar:linux-$ARCH -DoutputDirectory="$KUDU_HOME"
  unzip -q -o "$KUDU_HOME/kudu-binary-$VERSION-linux-$ARCH.jar" "kudu-binary-*" -d "$KUDU_HOME"
  chmod +x "$BIN"/bin/*
}

daemon() { # name, flags...
  local name=$1; shift
  mkdir -p "$KUDU_HOME/$name" "$KUDU_HOME/logs"
  "$BIN/bin/kudu-$name" "${FLAGS[@]}" --fs_wal_dir="$KUDU_HOME/$name" "$@" >>"$KUDU_HOME/logs/$name.out" 2>&1 &
  echo $! >"$KUDU_HOME/$name.pid"
}

start() {
  fetch
  export LD_LIBRARY_PATH=$BIN/lib SASL_PATH=$BIN/lib/sasl2
  daemon master --rpc_bind_addresses=$MASTER --webserver_port=8051
  daemon tserver --rpc_bind_addresses=127.0.0.1:7050 --webserver_port=8050 --tserver_master_addrs=$MASTER
  for _ in $(seq 60); do
    "$BIN/bin/kudu" tserver list $MASTER 2>/dev/null | grep -q 7050 && break
    sleep 1
  done
  "$BIN/bin/kudu" table list $MASTER | grep -qx $TABLE || "$BIN/bin/kudu" table create $MASTER '{
    "table_name": "'$TABLE'",
    "schema": {
      "columns": [
        {"column_name": "id_pln_exe", "column_type": "INT64", "is_nullable": false},
        {"column_name": "id_etp", "column_type": "INT64", "is_nullable": false},
        {"column_name": "num_rss", "column_type": "INT64", "is_nullable": false},
        {"column_name": "dat_rss", "column_type": "STRING", "is_nullable": false},
        {"column_name": "des_cga", "column_type": "STRING", "is_nullable": false},
        {"column_name": "id_tip_cga", "column_type": "INT64", "is_nullable": false},
        {"column_name": "cnpj_fnt", "column_type": "INT64", "is_nullable": true},
        {"column_name": "qtd", "column_type": "INT64", "is_nullable": true},
        {"column_name": "num_particao", "column_type": "INT64", "is_nullable": true},
        {"column_name": "dat_ini_prt", "column_type": "UNIXTIME_MICROS", "is_nullable": true},
        {"column_name": "dat_fim_prt", "column_type": "UNIXTIME_MICROS", "is_nullable": true}
      ],
      "key_column_names": ["id_pln_exe", "id_etp", "num_rss", "dat_rss", "des_cga", "id_tip_cga"]
    },
    "partition": {"hash_partitions": [{"columns": ["num_rss"], "num_buckets": 2}]},
    "num_replicas": 1
  }'
  echo "Kudu up at $MASTER, table $TABLE"
}

stop() {
  for name in tserver master; do
    [ -f "$KUDU_HOME/$name.pid" ] && kill "$(cat "$KUDU_HOME/$name.pid")" 2>/dev/null || true
    rm -f "$KUDU_HOME/$name.pid"
  done
}

case "${1:-}" in
  start) start ;;
  stop) stop ;;
  *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
