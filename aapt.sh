#!/usr/bin/env bash
# Called by the build (pom.xml) with the framework resources and the AARs the app depends on:
# unpacks each AAR, puts its classes into target/classes, and runs aapt once over the app's and
# the libraries' resources. aapt writes R for the app and for every library package into target/r,
# and the resource package target/welizahl.ap_.
set -e
framework=$1; shift
rm -rf target/aar target/r; mkdir -p target/aar target/r target/classes
res=(); packages=()
for aar in "$@"; do
  dir=target/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d target/classes -x "META-INF/*"; fi
  done
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay --non-constant-id -I "$framework" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J target/r -F target/welizahl.ap_
