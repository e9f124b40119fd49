#!/bin/bash
# Installs, configures and starts a Sympa SOAP server on loopback (http://localhost:8787/sympasoap),
# with the trusted application "xwiki" (password "xwikipass"), and the wrapper's settings
# /etc/ow2/wrappers/wrappers.conf. Run as root; running it again restarts what it started.
set -e
cd "$(dirname "$0")/.."
URL=http://localhost:8787/sympasoap
SOCKET=/run/sympa/soap.sock

if ! dpkg -s sympa spawn-fcgi lighttpd >/dev/null 2>&1; then
	apt-get update -q
	echo "sympa sympa/hostname string example.org" | debconf-set-selections
	echo "sympa sympa/listmaster string listmaster@example.org" | debconf-set-selections
	DEBIAN_FRONTEND=noninteractive apt-get install -y -q --no-install-recommends sympa spawn-fcgi lighttpd
fi

# Sympa picks its robot from the URL that the wrapper calls
sed -i '/^soap_url/d' /etc/sympa/sympa/sympa.conf
echo "soap_url $URL" >> /etc/sympa/sympa/sympa.conf
cat > /etc/sympa/trusted_applications.conf <<EOT
trusted_application
name xwiki
md5password $(printf xwikipass | md5sum | cut -d' ' -f1)
proxy_for_variables USER_EMAIL
EOT

# The wrapper's settings, and its key file made once
mkdir -p /etc/ow2/wrappers
cp etc/wrappers.conf /etc/ow2/wrappers/wrappers.conf
[ -f /etc/ow2/wrappers/wrappers.key ] || head -c 64 /dev/urandom > /etc/ow2/wrappers/wrappers.key

# The SOAP server under spawn-fcgi, served over HTTP by lighttpd
pkill -f sympa_soap_server.fcgi || true
pkill -f scripts/lighttpd.conf || true
sleep 1
mkdir -p /run/sympa && chown sympa:sympa /run/sympa
rm -f $SOCKET
spawn-fcgi -s $SOCKET -u sympa -g sympa -U www-data -- /usr/lib/cgi-bin/sympa/sympa_soap_server.fcgi
lighttpd -f "$PWD/scripts/lighttpd.conf"

for i in $(seq 60); do
	curl -s -o /dev/null -X POST $URL && { echo "Sympa SOAP server answers at $URL"; exit 0; }
	sleep 1
done
echo "Sympa SOAP server does not answer at $URL" >&2
exit 1
