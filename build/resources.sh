#!/usr/bin/env bash
# Unpacks the AndroidX AARs copied by maven-dependency-plugin, puts their classes on the class path,
# and runs aapt over the app's and the AARs' resources: R for every package and the resource apk
# that Robolectric reads (com/android/tools/test_config.properties).
set -euo pipefail
target="$1"
root="$(cd "$(dirname "$0")/.." && pwd)"
cd "$root"
rm -rf "$target/aar" "$target/test-aar-classes" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar/$name"
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then
    unzip -q -o "$dir/classes.jar" -d "$target/classes" -x "META-INF/*" 2>/dev/null || true
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
  fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
assets_args=()
[ -d src/main/assets ] && assets_args=(-A src/main/assets)
# AARs that only the tests use (Robolectric's androidx.test) go on the test class path alone (pom.xml).
for aar in "$target"/test-aars/*.aar; do
  name=$(basename "$aar")
  if [ ! -f "$target/aars/$name" ]; then
    unzip -q -o -p "$aar" classes.jar > "$target/aar/test-$name.jar"
    unzip -q -o "$target/aar/test-$name.jar" -d "$target/test-aar-classes" -x "META-INF/*" 2>/dev/null || true
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" ${assets_args[@]+"${assets_args[@]}"} \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" --extra-packages "$extra" \
  -F "$target/resources.apk"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=${target#$root/}/resources.apk
android_merged_manifest=src/main/AndroidManifest.xml
android_custom_package=uk.velteza.wps
PROPS
