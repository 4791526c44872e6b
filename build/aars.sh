#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aars, merges their classes into target/classes
# (test ones into target/test-classes) and compiles the app's resources with theirs by aapt,
# generating R for the app and for each library package that has resources.
set -e
T=$1
base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r"
res=()
pkgs=()
for a in "$T"/aars/main/*.aar "$T"/aars/test/*.aar; do
  n=$(basename "$a" .aar)
  out=$T/classes
  if [[ $a == */aars/test/* ]]; then
    [ -e "$T/aars/main/$n.aar" ] && continue
    out=$T/test-classes
  fi
  d=$T/aar/$n
  rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] || continue
    (cd "$out" && unzip -qo "$j" -x 'META-INF/*' >/dev/null 2>&1) || [ $? -eq 11 ]
  done
  if [ "$out" = "$T/classes" ] && [ -d "$d/res" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
pkgs+=(com.telnetia.telnetia_ble_ota)
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
