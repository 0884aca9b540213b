#!/bin/sh
# Unpacks the Android libraries (AARs) that Maven fetched: their classes go into the class path,
# their res into R.java and the packaged resources that Robolectric reads.
# $1: the build folder (target by default).
set -e
cd "$(dirname "$0")/.."
out=${1:-target}
for kind in aar aar-test; do
  for a in $out/$kind/*.aar; do
    [ -f "$a" ] || continue
    d=${a%.aar}; rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$a" -d "$d"
    dest=$out/classes; [ $kind = aar-test ] && dest=$out/test-classes
    mkdir -p $dest
    # exit 11: the jar holds nothing but META-INF
    if [ -f "$d/classes.jar" ]; then unzip -q -o "$d/classes.jar" -d $dest -x 'META-INF/*' || [ $? = 11 ]; fi
  done
done
args=""; pkgs="com.garrobex.attachmentviews:com.garrobex.common.ui:com.garrobex.concierge"
for d in $out/aar/*/; do
  [ -d "$d/res" ] && args="$args -S $d/res"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs="$pkgs:$p"
done
mkdir -p $out/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $args \
  -I /usr/share/android-framework-res/framework-res.apk -J $out/generated-sources/r \
  --extra-packages "$pkgs" -F $out/resources.ap_
mkdir -p $out/test-classes/com/android/tools
cat > $out/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$out/resources.ap_
android_custom_package=com.garrobex.calendar
P
