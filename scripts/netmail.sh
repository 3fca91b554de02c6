#!/usr/bin/env bash
# Starts NetMail as its web page would: the mail servers, the site stand-in (stubs/SiteServer.java) on port 8080,
# and the applet in the browser stand-in (stubs/AppletHost.java) with the page's parameters; any name=value
# arguments are added to them. Without a DISPLAY the windows open on Xvfb.
set -eu
cd "$(dirname "$0")/.."
scripts/mailhost.sh
mvn -q -B -DskipTests package
java -cp target/classes SiteServer 8080 stubs/site &
site=$!
trap 'kill $site' EXIT
run=(java -cp target/classes AppletHost http://localhost:8080/ proxy=yes proxyCGI=proxy.cgi viewattachCGI=viewattach.cgi
     addfileCGI=addfile.cgi "addressBook1=addressbook.cgi?,Site" "$@")
if [ -n "${DISPLAY:-}" ]; then "${run[@]}"; else xvfb-run -a -s "-screen 0 1280x1024x24" "${run[@]}"; fi
