#!/bin/sh
# The Android build steps that Maven has no plug-in for, run at generate-sources:
# each AAR's classes go beside the app's classes, and Debian's aapt builds R.java (for the app,
# its sdk package and every library with resources) and the resource package Robolectric loads.
set -e
target="$1"
root="$(dirname "$0")/.."
res="-S $root/src/main/res"
packages="com.torvera.beaconapp.sdk"
mkdir -p "$target/classes" "$target/generated-sources/r"
for file in "$target"/aar/*.aar; do
  aar="${file%.aar}/"
  unzip -qo "$file" -d "$aar"
  for jar in "$aar"classes.jar "$aar"libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes" -x 'META-INF/*'
  done
  if [ -d "$aar"res ] && [ -n "$(ls -A "$aar"res)" ]; then
    res="$res -S $aar"res
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar"AndroidManifest.xml | head -n 1)"
  fi
done
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" $res \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$packages"
