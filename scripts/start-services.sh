#!/usr/bin/env bash
# Installs (when missing) and starts the servers the print server needs, all from Debian's
# packages: MariaDB, Redis and RabbitMQ; then creates the yundayin database and its user.
# Run it as root (or with sudo) before starting the server or its tests.
set -euo pipefail

missing=()
[ -x /usr/sbin/mariadbd ] || missing+=(mariadb-server)
[ -x /usr/bin/redis-server ] || missing+=(redis-server)
[ -x /usr/sbin/rabbitmq-server ] || missing+=(rabbitmq-server)
if [ ${#missing[@]} -gt 0 ]; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${missing[@]}"
fi

service mariadb start
service redis-server start
service rabbitmq-server start
rabbitmqctl -q await_startup

mariadb -e "CREATE DATABASE IF NOT EXISTS yundayin DEFAULT CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'yundayin'@'localhost' IDENTIFIED BY 'yundayin';
GRANT ALL ON yundayin.* TO 'yundayin'@'localhost';"
