#!/bin/sh
# Android part of the Maven build (exec-maven-plugin, phase generate-sources, run in the project folder).
# $1: file listing the main AARs (compile + runtime scope), $2: all AARs (main + test), each ':'-separated in
#     Maven's dependency order (written by maven-dependency-plugin build-classpath).
# 1. unpacks every AAR under target/aar/
# 2. classes.jar (+ libs/*.jar) of main AARs -> target/classes, of test-only AARs -> target/test-classes
#    (Maven puts no AAR on a class path; target/classes is on both the compile and the test class path)
# 3. rewrites the few aapt2-only forms in the AARs' res/ to aapt's forms (same resources, other spelling)
# 4. aapt: src/main/res + every main AAR's res/ against API 29 framework-res ->
#    R.java for the app and for each library with an R.txt (target/generated-sources/r),
#    resource APK target/resources.ap_
# 5. Robolectric's com/android/tools/test_config.properties -> target/test-classes
set -eu
T=target
FW=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f $FW ]; then
  echo "android-res.sh: needs Debian's aapt and android-framework-res (apt-get install -y aapt android-framework-res)" >&2
  exit 1
fi
main=$(cat "$1"); all=$(cat "$2")
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
res=""; pkgs=""; n=0
IFS=:
for aar in $all; do
  n=$((n+1)); d=$T/aar/$n-$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$d"
  case ":$main:" in *":$aar:"*) out=$T/classes ;; *) out=$T/test-classes ;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d $out; fi
  done
  if [ $out != $T/classes ]; then continue; fi
  if [ -d "$d/res" ]; then
    res="$res:-S:$d/res"
    # <id name="x"/> -> <item type="id" name="x"/>; <attr format=".." name="android:x"/> -> <attr name="android:x"/>;
    # @id/x used before the @+id/x that declares it -> @+id/x
    find "$d/res" -path '*/values*/*.xml' -exec sed -i \
      -e 's|<id name="\([^"]*\)" */>|<item type="id" name="\1"/>|g' \
      -e 's|<attr format="[^"]*" name="\(android:[^"]*\)"|<attr name="\1"|g' {} +
    find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's|"@id/|"@+id/|g' {} +
  fi
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
    case ":$pkgs:" in *":$p:"*) ;; *) pkgs="$pkgs:$p" ;; esac
  fi
done
# -S order = precedence: the app's res first, then the AARs in dependency order
# shellcheck disable=SC2086
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res ${res#:} \
  -I $FW -J $T/generated-sources/r --custom-package com.prilavio.vpsxprint --extra-packages "${pkgs#:}" -F $T/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.prilavio.vpsxprint\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/resources.ap_" \
  > $T/test-classes/com/android/tools/test_config.properties
