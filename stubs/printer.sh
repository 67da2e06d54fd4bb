#!/bin/sh
# Stand-in for a printer: a CUPS printer "PDF" (cups-pdf), made the default, so that the
# editor's "Drukuj" has a print service. Pages printed land as a PDF in the printing user's ~/PDF.
# Run as root; it installs what is missing from Debian's packages and can be run twice.
set -e
missing=
for pkg in cups cups-bsd printer-driver-cups-pdf; do
    dpkg -s "$pkg" >/dev/null 2>&1 || missing="$missing $pkg"
done
if [ -n "$missing" ]; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $missing >/dev/null
fi
pgrep -x cupsd >/dev/null || cupsd
for i in $(seq 30); do lpstat -r >/dev/null 2>&1 && break; sleep 1; done
lpadmin -p PDF -E -v cups-pdf:/ -P /usr/share/ppd/cups-pdf/CUPS-PDF_opt.ppd
lpadmin -d PDF
