#!/usr/bin/env bash
# Installs Debian's postgresql when missing, starts its cluster and sets the password of user postgres.
set -e
if ! ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1; then
	apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql
fi
v=$(ls /usr/lib/postgresql | sort -n | tail -n 1)
pg_lsclusters -h | grep -q "^$v main" || pg_createcluster "$v" main
pg_ctlcluster "$v" main start || pg_lsclusters -h | grep -q "^$v main .* online"
su postgres -c "psql -q -c \"ALTER USER postgres PASSWORD '${PGPASSWORD:-postgres}'\""
