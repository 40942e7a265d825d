#!/usr/bin/env bash
# Builds the library and runs every test, on a PostgreSQL and a Redis started on 127.0.0.1.
set -euo pipefail
cd "$(dirname "$0")"

missing=()
ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1 || missing+=(postgresql)
command -v redis-server >/dev/null || missing+=(redis-server)
if [ ${#missing[@]} -gt 0 ]; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${missing[@]}"
fi

pgver=$(ls /usr/lib/postgresql | sort -n | tail -n 1)
pg_lsclusters -h | grep -q "^$pgver main" || pg_createcluster "$pgver" main
pg_ctlcluster "$pgver" main start 2>/dev/null || true
until su postgres -c "psql -qtc 'select 1'" >/dev/null 2>&1; do sleep 1; done
su postgres -c "psql -qc \"alter user postgres password 'postgres'\""
su postgres -c "psql -qtc \"select 1 from pg_database where datname = 'prideno_test'\"" | grep -q 1 \
    || su postgres -c "createdb prideno_test"

redis-cli -h 127.0.0.1 ping >/dev/null 2>&1 || redis-server --bind 127.0.0.1 --port 6379 --save '' --daemonize yes
until redis-cli -h 127.0.0.1 ping >/dev/null 2>&1; do sleep 1; done

mvn -B test "$@"
