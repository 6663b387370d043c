#!/usr/bin/env bash
# Installs MariaDB (and wkhtmltopdf, which printpdf runs) where missing, starts it on 127.0.0.1, creates the databases and the
# user named in src/main/webapp/config.prop, and loads db/schema.sql into the main database.
# Usage: bash db/setup.sh [--reset]   (--reset drops and reloads the databases)
set -euo pipefail
cd "$(dirname "$0")/.."
prop() { sed -n "s/^$1=//p" src/main/webapp/config.prop | tr -d '\r'; }
DBNAME=$(prop DBName); DBADMIN=$(prop DBAdmin); DBUSER=$(prop DBUser); DBPASS=$(prop DBPass); DBPORT=$(prop DBPort)

if { ! command -v mariadbd >/dev/null 2>&1 && ! command -v mysqld >/dev/null 2>&1; } || ! command -v wkhtmltopdf >/dev/null 2>&1; then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server wkhtmltopdf
fi

if ! mariadb-admin ping >/dev/null 2>&1; then
	mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld 2>/dev/null || true
	(mariadbd-safe --user=mysql --bind-address=127.0.0.1 --port="$DBPORT" >/dev/null 2>&1 &) ||
		(mysqld_safe --user=mysql --bind-address=127.0.0.1 --port="$DBPORT" >/dev/null 2>&1 &)
	for i in $(seq 1 60); do mariadb-admin ping >/dev/null 2>&1 && break; sleep 1; done
fi

if [ "${1:-}" = "--reset" ]; then
	mariadb -e "DROP DATABASE IF EXISTS \`$DBNAME\`; DROP DATABASE IF EXISTS \`$DBADMIN\`;"
fi
if [ -z "$(mariadb -N -e "SHOW DATABASES LIKE '$DBNAME'")" ]; then
	mariadb -e "CREATE DATABASE \`$DBNAME\`; CREATE DATABASE IF NOT EXISTS \`$DBADMIN\`;"
	mariadb "$DBNAME" < db/schema.sql
	mariadb "$DBADMIN" < db/admin.sql
fi
mariadb -e "CREATE USER IF NOT EXISTS '$DBUSER'@'localhost' IDENTIFIED BY '$DBPASS';
	CREATE USER IF NOT EXISTS '$DBUSER'@'127.0.0.1' IDENTIFIED BY '$DBPASS';
	GRANT ALL ON \`$DBNAME\`.* TO '$DBUSER'@'localhost'; GRANT ALL ON \`$DBADMIN\`.* TO '$DBUSER'@'localhost';
	GRANT ALL ON \`$DBNAME\`.* TO '$DBUSER'@'127.0.0.1'; GRANT ALL ON \`$DBADMIN\`.* TO '$DBUSER'@'127.0.0.1';"
echo "MariaDB ready: $DBNAME on 127.0.0.1:$DBPORT"
