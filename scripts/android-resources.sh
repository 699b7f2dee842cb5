#!/usr/bin/env bash
# Run by exec-maven-plugin at generate-sources (see pom.xml).
# - unpacks each AAR's classes.jar and libs/*.jar into target/classes (test AARs: target/test-classes)
# - unpacks AAR res dirs, patches them for aapt 1, runs one aapt package -> R java + target/resources.ap_
# - writes Robolectric's com/android/tools/test_config.properties into target/test-classes
# Idempotent: each AAR is unpacked once (stamp in the output dir), aapt reruns only when an input changed.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$PWD
t=$base/target
aars=$t/aars
fw=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$fw" ] || {
  echo "android-resources.sh: needs 'apt-get install -y aapt android-framework-res'" >&2; exit 1; }

mkdir -p "$aars/res" "$aars/pkg" "$t/classes" "$t/test-classes" "$t/generated-sources/r"

unpack() {  # $1 = aar, $2 = output classes dir
  local aar=$1 out=$2 name; name=$(basename "$aar" .aar)
  local stamp=$out/.aar-stamps/$name
  [ "$stamp" -nt "$aar" ] && return 0
  local tmp; tmp=$(mktemp -d)
  unzip -qo "$aar" 'classes.jar' 'libs/*.jar' 'res/*' AndroidManifest.xml -d "$tmp" 2>/dev/null || true
  for j in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$out" -x 'META-INF/MANIFEST.MF'
  done
  rm -rf "$aars/res/$name"
  if [ -d "$tmp/res" ] && [ -n "$(ls -A "$tmp/res")" ]; then
    mv "$tmp/res" "$aars/res/$name"
    # aapt 1 + API 29 framework: drop API 31 android:lStar; <id name="x"/> -> <item type="id" name="x"/>
    find "$aars/res/$name" -path '*/values*/*.xml' -print0 | xargs -0 -r sed -i \
      -e '/android:lStar/d' -e 's/<id name="\([^"]*\)"\([^>]*\)\/>/<item type="id" name="\1"\2\/>/g'
  fi
  sed -n 's/.*package="\([^"]*\)".*/\1/p' "$tmp/AndroidManifest.xml" | head -1 > "$aars/pkg/$name"
  rm -rf "$tmp"
  mkdir -p "$out/.aar-stamps" && touch "$stamp"
}

for a in "$aars"/main/*.aar; do unpack "$a" "$t/classes"; done
for a in "$aars"/test/*.aar; do unpack "$a" "$t/test-classes"; done

ap=$t/resources.ap_
if [ ! -f "$ap" ] || [ -z "$(ls -A "$t/generated-sources/r")" ] \
   || [ -n "$(find src/main/AndroidManifest.xml src/main/res "$t"/classes/.aar-stamps "$t"/test-classes/.aar-stamps \
              -newer "$ap" -print -quit)" ]; then
  res_args=(-S src/main/res)
  for d in "$aars"/res/*/; do res_args+=(-S "${d%/}"); done
  pkgs=$(cat "$aars"/pkg/* | grep -v '^$' | sort -u | paste -sd: -)
  rm -rf "$t/generated-sources/r" && mkdir -p "$t/generated-sources/r"
  aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml "${res_args[@]}" -I "$fw" \
    -J "$t/generated-sources/r" -F "$ap" --extra-packages "$pkgs"
fi

cfg=$t/test-classes/com/android/tools
mkdir -p "$cfg"
cat > "$cfg/test_config.properties.tmp" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$ap
android_custom_package=com.telteren.watchdog
PROPS
cmp -s "$cfg/test_config.properties.tmp" "$cfg/test_config.properties" 2>/dev/null \
  && rm "$cfg/test_config.properties.tmp" || mv "$cfg/test_config.properties.tmp" "$cfg/test_config.properties"
