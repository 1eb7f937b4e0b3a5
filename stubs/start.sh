#!/usr/bin/env bash
# Stand-in services for the coversheet processor, all on this machine: ElasticMQ for SQS, S3Proxy
# for S3, MariaDB for MySQL, pdftk-java for pdftk, a mailbox script for the alert script, and an
# OpenSSH server for DatabaseManager's tunnel. Installs what is missing, starts what is not
# running, and returns when every service answers. Safe to run twice.
set -euo pipefail
stubs=$(cd "$(dirname "$0")" && pwd)
root=$(dirname "$stubs")
state=/tmp/coversheet-stubs
s3port=8085
mkdir -p "$state"

wait_port() { # port, name
    for _ in $(seq 120); do
        (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null && return 0
        sleep 1
    done
    echo "$2 did not answer on port $1" >&2; exit 1
}
running() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

# Debian's packages
missing=()
command -v mariadbd >/dev/null || missing+=(mariadb-server)
[ -x /usr/bin/pdftk.pdftk-java ] || missing+=(pdftk-java)
[ -x /usr/sbin/sshd ] || missing+=(openssh-server)
if [ ${#missing[@]} -gt 0 ]; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${missing[@]}" >/dev/null
fi
ln -sf /usr/bin/pdftk.pdftk-java /usr/local/bin/pdftk
install -m 755 "$stubs/coversheet_alert.sh" /usr/local/bin/coversheet_alert.sh

# MySQL: MariaDB, root@localhost with an empty password over TCP, the schema loaded
if ! running 3306; then
    mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
    nohup mysqld_safe >"$state/mariadb.log" 2>&1 &
    wait_port 3306 MariaDB
fi
mysql -uroot <<'SQL'
ALTER USER 'root'@'localhost' IDENTIFIED VIA unix_socket OR mysql_native_password USING PASSWORD('');
CREATE DATABASE IF NOT EXISTS projectcloud_trunk;
SQL
mysql -uroot projectcloud_trunk <"$root/src/main/resources/pdf_worker_status.sql"

# SQS: ElasticMQ with the four queues
if ! running 9324; then
    [ -s "$state/elasticmq.cp" ] || mvn -B -q -f "$stubs/elasticmq/pom.xml" dependency:build-classpath \
        -Dmdep.outputFile="$state/elasticmq.cp"
    nohup java -Dconfig.file="$stubs/elasticmq/elasticmq.conf" -cp "$(cat "$state/elasticmq.cp")" \
        org.elasticmq.server.Main >"$state/elasticmq.log" 2>&1 &
    wait_port 9324 ElasticMQ
fi

# S3: S3Proxy on the file system, a bucket a folder, with the test template in place
jar="$state/s3proxy-4.1.0-jar-with-dependencies.jar"
[ -s "$jar" ] || mvn -B -q dependency:copy -Dartifact=org.gaul:s3proxy:4.1.0:jar:jar-with-dependencies \
    -DoutputDirectory="$state"
for env in staging development production espresso; do
    mkdir -p "$state/s3/projectcloud-$env"
done
template="$state/s3/projectcloud-staging/projects/101/coversheettemplates"
mkdir -p "$template"
cp "$root/src/test/resources/template.pdf" "$template/004f792429412a82e2c5e63cfdd7f934.pdf"
if ! running $s3port; then
    sed "s|@BASEDIR@|$state/s3|; s|@PORT@|$s3port|" "$stubs/s3proxy.properties" >"$state/s3proxy.properties"
    nohup java -jar "$jar" --properties "$state/s3proxy.properties" >"$state/s3proxy.log" 2>&1 &
    wait_port $s3port S3Proxy
fi

# SSH: an OpenSSH server of its own on 127.0.0.1:22, with its own host key and a client key for root
ssh="$state/ssh"
mkdir -p "$ssh"
[ -f "$ssh/host_key" ] || ssh-keygen -q -t ecdsa -N '' -f "$ssh/host_key"
[ -f "$ssh/id_ecdsa" ] || ssh-keygen -q -t ecdsa -m PEM -N '' -f "$ssh/id_ecdsa"
cp "$ssh/id_ecdsa.pub" "$ssh/authorized_keys"
echo "localhost,127.0.0.1 $(cut -d' ' -f1,2 "$ssh/host_key.pub")" >"$ssh/known_hosts"
if ! running 22; then
    mkdir -p /run/sshd
    /usr/sbin/sshd -f /dev/null -h "$ssh/host_key" -o ListenAddress=127.0.0.1 -o Port=22 \
        -o PermitRootLogin=prohibit-password -o PasswordAuthentication=no -o StrictModes=no \
        -o AuthorizedKeysFile="$ssh/authorized_keys" -o AllowTcpForwarding=yes -o PidFile="$ssh/sshd.pid"
    wait_port 22 sshd
fi
echo "stand-in services are up"
