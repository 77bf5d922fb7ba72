#!/usr/bin/env bash
# Unpacks the AAR dependencies copied by maven-dependency-plugin (classes into the class folders,
# resources and assets for aapt), then links the resources with Debian's aapt: R classes and
# target/resources.ap_ (the resource package Robolectric loads).
set -euo pipefail
T=target
rm -rf "$T/aar-x" "$T/merged-assets"
mkdir -p "$T/aar-x" "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/merged-assets"
res_args=()
pkgs=com.seltario.bloomreeflib
for kind in main test; do
  [ -d "$T/aars/$kind" ] || continue
  dest="$T/classes"; if [ "$kind" = test ]; then dest="$T/test-classes"; fi
  for aar in "$T/aars/$kind"/*.aar; do
    name=$(basename "$aar" .aar)
    x="$T/aar-x/$name"
    mkdir -p "$x"
    unzip -q -o "$aar" -d "$x"
    if [ -f "$x/classes.jar" ]; then unzip -qq -o "$x/classes.jar" -d "$dest" -x "META-INF/*" || [ $? -eq 11 ]; fi
    if [ -d "$x/libs" ]; then
      for j in "$x"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -qq -o "$j" -d "$dest" -x "META-INF/*" || [ $? -eq 11 ]; fi
      done
    fi
    if [ "$kind" = main ]; then
      if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then res_args+=(-S "$x/res"); fi
      if [ -d "$x/assets" ]; then cp -r "$x/assets/." "$T/merged-assets/"; fi
      if [ -s "$x/R.txt" ]; then
        p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)
        if [ -n "$p" ]; then pkgs="$pkgs:$p"; fi
      fi
    fi
  done
done
if [ -d src/main/assets ]; then cp -r src/main/assets/. "$T/merged-assets/"; fi
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A "$T/merged-assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" --custom-package com.seltario.amsf --extra-packages "$pkgs" \
  -F "$T/resources.ap_" 2>&1 | grep -v 'iCCP' || true
test -f "$T/resources.ap_"
