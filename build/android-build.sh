#!/usr/bin/env bash
# Android build steps Maven has no plugin for: unpacks the support AARs, links resources with aapt
# (R sources, resource apk, Robolectric's test config) and builds the native library EOChildMV.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target=$1
main=$base/src/main
mkdir -p "$target/classes" "$target/aar" "$target/generated-sources/r" "$target/native" "$target/test-classes/com/android/tools"

res_args=() pkgs=()
for aar in "$target"/aars/*.aar; do
  dir=$target/aar/$(basename "$aar" .aar)
  [ -d "$dir" ] || unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${pkgs[*]}")

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$main/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk \
  -S "$main/res" "${res_args[@]}" --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
# assets go in with jar, since this aapt refuses folder names that are not ASCII (album/EOChildMV/动图动画)
(cd "$main" && jar uMf "$target/resources.ap_" assets)

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=cn.velravia.app.paeochildmv
PROPS

java_home=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
g++ -std=c++17 -O2 -shared -fPIC -o "$target/native/libEOChildMV.so" \
  -I"$java_home/include" -I"$java_home/include/linux" \
  $(pkg-config --cflags opencv4) "$main"/cpp/*.cpp $(pkg-config --libs opencv4)
