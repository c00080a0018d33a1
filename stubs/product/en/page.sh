#!/bin/sh
# A page program (Page=cmd:page.sh): writes an XHTML page that shows the arguments it was given
# (ApInfo, Locale, Length) and the key=value lines it read from standard input.
length=0
for arg in "$@"; do
  case "$arg" in Length=*) length="${arg#Length=}" ;; esac
done
escape() { sed -e 's/&/\&amp;/g' -e 's/</\&lt;/g' -e 's/>/\&gt;/g'; }
echo '<?xml version="1.0" encoding="UTF-8"?>'
echo '<html><head><title>Program page</title></head><body>'
echo "<p id=\"args\">$(echo "$*" | escape)</p>"
echo "<pre id=\"input\">$(head -c "$length" | escape)</pre>"
echo '</body></html>'
