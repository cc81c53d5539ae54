#!/usr/bin/env bash
# Unpacks the AndroidX AARs onto the class path (a library built on the old support library with
# its support classes renamed to AndroidX's, as Jetifier does) and makes R and resources.ap_ with aapt,
# plus the test_config.properties that Robolectric reads. Run by Maven at generate-sources.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar-unpacked $T/generated-sources/aapt $T/robolectric-config
mkdir -p $T/aar-unpacked $T/generated-sources/aapt $T/classes $T/test-classes $T/robolectric-config/com/android/tools
res_args=() packages=()
for aar in $T/aar/main/*.aar $T/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar-unpacked/$name
  [ -d "$dir" ] && continue
  unzip -q -o "$aar" -d "$dir"
  out=$T/classes
  [ -f "$T/aar/main/$name.aar" ] || out=$T/test-classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] || continue
    case "$name" in com.afollestad.sectioned-recyclerview-*) # built on the support library: jetified
      java -cp "$T/jarjar/*" org.pantsbuild.jarjar.Main process scripts/jetifier.rules "$jar" "$jar.jetified"
      jar="$jar.jetified";;
    esac
    unzip -q -o "$jar" -d "$out"
  done
  [ "$out" = "$T/classes" ] || continue
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$dir/res")
  fi
  if { [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; } || [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/aapt -F $T/resources.ap_ \
  --custom-package com.fenverel.dialogue --extra-packages "$extra"
cat > $T/robolectric-config/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.fenverel.dialogue
PROPS
