#!/bin/bash
# Run by Maven (generate-sources): puts the AARs' classes on the class path (target/classes),
# links res/ with the AARs' res/ through Debian's aapt into R classes and resources.ap_, builds the
# JNI library imgTool for this machine, and writes the test config Robolectric reads.
set -e
cd "$(dirname "$0")/.."
JDK=$1
T=$PWD/target
mkdir -p "$T/aar-x" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/native" "$T/assets"
res=() pkgs=()
for aar in "$T"/aar/*.aar; do
  d="$T/aar-x/$(basename "$aar" .aar)"
  rm -rf "$d" && unzip -q -o "$aar" -d "$d"
  case "$d" in */androidx.test.*) out="$T/test-classes" ;; *) out="$T/classes" ;; esac
  [ -f "$d/classes.jar" ] && unzip -qq -o "$d/classes.jar" -d "$out"
  if [ -d "$d/res" ] && [ "$out" = "$T/classes" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
# The busybox the app installs from its assets is the device's stand-in.
cp stubs/device/busybox "$T/assets/busybox"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" --auto-add-overlay \
  --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" -A "$T/assets"
gcc -shared -fPIC -O2 -Wall -I"$JDK/include" -I"$JDK/include/linux" src/main/c/imgTool.c -o "$T/native/libimgTool.so"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<CFG
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$T/assets
android_resource_apk=$T/resources.ap_
android_custom_package=com.ef.azjl
CFG
