#!/usr/bin/env bash
# Runs in generate-sources: puts the AARs' classes on the class path, makes the AIDL
# interfaces, and makes R.java and the resource APK with Debian's aapt.
# Usage: prepare.sh <target dir> <framework-res.apk>
set -euo pipefail
target=$1
framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)

mkdir -p "$target/classes" "$target/generated-sources/r" "$target/generated-sources/aidl" "$target/aar-res"

# AARs: classes.jar and libs/*.jar into target/classes, res/ kept for aapt
res_args=()
packages=()
for aar in "$target"/aar/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar)
  dir="$target/aar-res/$name"
  rm -rf "$dir"; mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar")
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -e "$jar" ] && (cd "$target/classes" && jar xf "$jar")
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # Debian's aapt1 knows neither <id name=".."/> nor android:lStar
    find "$dir/res" -name '*.xml' -exec sed -i -E 's/<id name="([^"]+)"\s*\/>/<item type="id" name="\1"\/>/g; /android:lStar/d' {} +
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

# AIDL binder interfaces of the MQTT service link
for f in $(find "$base/stubs/aidl" -name '*.aidl'); do
  aidl --lang=java -I"$base/stubs/aidl" -o"$target/generated-sources/aidl" "$f"
done

# R.java for the library and the AARs with resources, and the APK Robolectric reads
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  ${extra:+--extra-packages "$extra"} \
  -I "$framework" -J "$target/generated-sources/r" -F "$target/yxf.apk"
