#!/usr/bin/env bash
# Starts the Parse backend stand-in: Debian's PostgreSQL, the database and role when missing, and
# the Parse Server in the background; returns once the server answers.
set -e
cd "$(dirname "$0")"
service postgresql start >/dev/null
su postgres -c "psql -tAc \"SELECT 1 FROM pg_roles WHERE rolname='parse'\"" | grep -q 1 ||
  su postgres -c "psql -qc \"CREATE USER parse WITH PASSWORD 'parse' SUPERUSER;\""
su postgres -c "psql -tAc \"SELECT 1 FROM pg_database WHERE datname='anycopy'\"" | grep -q 1 ||
  su postgres -c "createdb -O parse anycopy"
[ -d node_modules ] || npm ci --no-audit --no-fund --loglevel=error
if ! curl -s http://127.0.0.1:${PORT:-1337}/parse/health | grep -q ok; then
  nohup node server.js > server.log 2>&1 &
  for _ in $(seq 1 60); do
    curl -s http://127.0.0.1:${PORT:-1337}/parse/health | grep -q ok && break
    sleep 1
  done
fi
curl -s http://127.0.0.1:${PORT:-1337}/parse/health | grep -q ok || { cat server.log; exit 1; }
echo "parse-server up"
