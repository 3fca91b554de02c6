#!/usr/bin/env bash
# Installs (where missing) and starts the real mail servers NetMail talks to, for runs and tests:
# dovecot IMAP on 127.0.0.1:143 and postfix SMTP on 127.0.0.1:25 (ports fixed by the code),
# postfix delivering local mail to ~/Maildir, which dovecot serves, for the user test / secret.
# Also installs Xvfb for the windows. Idempotent: servers that already run are left alone.
set -eu
export DEBIAN_FRONTEND=noninteractive
need=""
command -v dovecot >/dev/null || need="$need dovecot-imapd"
command -v postfix >/dev/null || need="$need postfix"
command -v xvfb-run >/dev/null || need="$need xvfb"
if [ -n "$need" ]; then
  echo "postfix postfix/main_mailer_type select Local only" | debconf-set-selections
  echo "postfix postfix/mailname string localhost" | debconf-set-selections
  apt-get update -qq
  apt-get install -y -qq $need >/dev/null
fi
id test >/dev/null 2>&1 || useradd -m -s /bin/bash test
echo 'test:secret' | chpasswd
mkdir -p /home/test/Maildir && chown -R test: /home/test

if ! grep -q '^# netmail' /etc/dovecot/local.conf 2>/dev/null; then
  cat > /etc/dovecot/local.conf <<'CONF'
# netmail: plain IMAP on loopback, Maildir, plain-text login allowed without TLS
listen = 127.0.0.1
protocols = imap
mail_location = maildir:~/Maildir
disable_plaintext_auth = no
auth_mechanisms = plain login
ssl = no
CONF
  sed -i 's/^ssl_cert\|^ssl_key/#&/' /etc/dovecot/conf.d/10-ssl.conf
fi
postconf -e 'inet_interfaces = loopback-only' 'mydestination = localhost, $myhostname, localhost.localdomain' \
  'home_mailbox = Maildir/' 'mailbox_command =' 'inet_protocols = ipv4' 'smtpd_relay_restrictions = permit_mynetworks, reject_unauth_destination'

up() { (exec 3<>/dev/tcp/127.0.0.1/$1) 2>/dev/null; }
up 143 || dovecot
up 25 || postfix start >/dev/null 2>&1 || postfix reload >/dev/null 2>&1 || true
for i in $(seq 1 50); do up 143 && up 25 && exit 0; sleep 0.2; done
echo "mailhost: servers did not come up" >&2; exit 1
