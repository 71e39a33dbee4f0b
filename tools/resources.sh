#!/usr/bin/env bash
# Packages src/main/res with Debian's aapt into target/resources.ap_, the resource apk Robolectric loads.
# The committed R.java is the R the code compiles against: every resource keeps the id it holds there,
# through <public> entries generated from R.java (and an <item type="id"> for each R.id).
set -e
cd "$(dirname "$0")/.."
res=src/main/res
gen=target/generated-res
mkdir -p "$gen/values" "$res"
{
  for f in "$res"/*/*; do
    [ -e "$f" ] || continue
    dir=$(basename "$(dirname "$f")"); type=${dir%%-*}; name=$(basename "$f")
    [ "$type" = values ] || echo "$type ${name%%.*}"
  done
  cat "$res"/values*/*.xml 2>/dev/null | grep -o '<[a-z-]* name="[^"]*"' | sed -E 's/<([a-z-]+) name="([^"]*)"/\1 \2/;s/^string-array/array/'
} | sort -u > target/defined-resources.txt
awk -v defined=target/defined-resources.txt '
  BEGIN { while ((getline line < defined) > 0) have[line] = 1; print "<resources>" }
  /static final class/ { type = $5 }
  /static final int [A-Za-z0-9_]+ = [0-9]+;/ {
    name = $5; id = $7; sub(";", "", id)
    if (type == "id") printf "  <item type=\"id\" name=\"%s\"/>\n", name
    if (type == "id" || ((type " " name) in have)) printf "  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", type, name, id
  }
  END { print "</resources>" }' src/main/java/com/lanvovo/R.java > "$gen/values/public.xml"
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -M src/main/AndroidManifest.xml -S "$res" -S "$gen" --auto-add-overlay "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_
