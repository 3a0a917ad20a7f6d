#!/usr/bin/env bash
# Compiles the app's and the libraries' resources with Debian's aapt (maven generate-sources).
# - unpacks each AAR copied to target/aars; its classes go into target/classes (compile and test
#   classpath), its res is made readable for aapt (see android-build-notes: -v30+ folders dropped,
#   aapt2-only syntax rewritten without changing meaning);
# - one aapt call merges the app's res over the libraries' and writes each library's R.java and
#   target/resources.ap_ (with Capacitor's and the app's assets);
# - fails when aapt's ids for the app differ from the checked-in R.java;
# - tells Robolectric where the manifest and the resources are.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
t="${1:-$base/target}"
framework=/usr/share/android-framework-res/framework-res.apk
capacitor="$base/node_modules/@capacitor/android/capacitor/src/main"
mkdir -p "$t/aar" "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"

res_args=(-S "$base/src/main/res")
packages=(com.getcapacitor.android)
for aar in "$t"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$t/aar/$name"
  if [ ! -d "$dir" ]; then
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$t/classes" -x 'META-INF/*'
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$t/classes" -x 'META-INF/*'; done
    if [ -d "$dir/res" ]; then
      find "$dir/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?$' -exec rm -rf {} +
      python3 "$base/scripts/aapt2-res.py" "$dir/res"
    fi
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
res_args+=(-S "$capacitor/res")

# androidx.core declares android:lStar (framework id 0x01010647, newer than Debian's framework-res).
lstar="$t/lstar"
if [ ! -f "$lstar/lstar.apk" ]; then
  mkdir -p "$lstar/res/values"
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$lstar/AndroidManifest.xml"
  cat > "$lstar/res/values/attrs.xml" <<'EOF'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
EOF
  aapt package -f -x -M "$lstar/AndroidManifest.xml" -S "$lstar/res" -F "$lstar/lstar.apk"
fi

gen="$t/generated-sources/r"
rm -rf "$gen" && mkdir -p "$gen"
assets="$t/assets"
rm -rf "$assets" && mkdir -p "$assets"
cp -r "$capacitor/assets/." "$assets/"
[ -d "$base/src/main/assets" ] && cp -r "$base/src/main/assets/." "$assets/"
# aapt warns once per use of lStar (beyond Debian's framework table): those lines are left out.
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$base/src/main/AndroidManifest.xml" -I "$framework" -I "$lstar/lstar.apk" \
  "${res_args[@]}" -A "$assets" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$gen" -F "$t/resources.ap_" 2> "$t/aapt.log" || { grep -v 'beyond type entryCount\|ResTable_typeSpec entry count' "$t/aapt.log" >&2; exit 1; }
grep -v 'beyond type entryCount\|ResTable_typeSpec entry count' "$t/aapt.log" >&2 || true

# The app's own R.java is the checked-in one; aapt's copy only serves the id check.
python3 - "$gen/club/melrobex/app/R.java" "$base/src/main/java/club/melrobex/app/R.java" <<'EOF'
import re, sys
def ids(path):
    out, cls = {}, None
    for line in open(path, encoding='utf-8'):
        m = re.search(r'static final class (\w+)', line)
        if m: cls = m.group(1)
        m = re.search(r'static (?:final )?int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+);', line)
        if m and cls: out[cls + '.' + m.group(1)] = int(m.group(2), 0)
    return out
built, checked = ids(sys.argv[1]), ids(sys.argv[2])
drift = [f'R.{k}: aapt {built[k]:#x}, R.java {checked[k]:#x}' for k in sorted(built) if k in checked and built[k] != checked[k]]
if drift:
    sys.exit('resource ids differ from the checked-in R.java:\n  ' + '\n  '.join(drift))
EOF
rm -rf "$gen/club"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=club.melrobex.app
EOF
