#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aar (classes into target/classes,
# resources beside them) and lets Debian's aapt make R for every package and target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/aar-x $T/generated-sources/r
if [ "$(ls $T/aar)" != "$(cat $T/aar-x/.done 2>/dev/null)" ]; then
  rm -f $T/resources.ap_
  for aar in $T/aar/*.aar; do
    d=$T/aar-x/$(basename "$aar" .aar)
    rm -rf "$d"; mkdir -p "$d"
    unzip -q -o "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -x 'META-INF/*' -d $T/classes >/dev/null 2>&1 || [ $? -eq 11 ]; fi
    done
    if [ -d "$d/res" ]; then
      # aapt v1 knows API 29: rewrite what it cannot read (android:lStar, <id name=.../> shorthand).
      { grep -rlE 'android:lStar|<id name=' "$d/res" || true; } | while read -r f; do
        sed -i -e 's/<attr name="android:lStar"\s*\/>/<attr name="android_lStar" format="float"\/>/g' \
               -e 's/android:lStar/android_lStar/g' \
               -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' "$f"
      done
    fi
  done
  ls $T/aar > $T/aar-x/.done
fi
if [ ! -f $T/resources.ap_ ] || [ -n "$(find src/main/res src/main/AndroidManifest.xml -newer $T/resources.ap_ 2>/dev/null | head -1)" ]; then
  res=(-S src/main/res)
  pkgs=cn.com.garrolix.xrm:cn.com.garrolix.corelib:cn.com.garrolix.contact
  for d in $T/aar-x/*/; do
    [ -d "$d/res" ] && res+=(-S "$d/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs="$pkgs:$p"
  done
  rm -rf $T/generated-sources/r; mkdir -p $T/generated-sources/r
  aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -I $FRAMEWORK \
    -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$pkgs"
  # The app keeps its own serviceone/Manifest.java.
  find $T/generated-sources/r -name Manifest.java -delete
fi
