#!/usr/bin/env bash
# Android steps Maven has no plugin for: unpack the AARs that maven-dependency-plugin copied to
# target/aar/<main|test>, put their classes on the class path, and (main) build the resource APK
# with Debian's aapt; (test) tell Robolectric where the manifest and that APK are.
set -euo pipefail
cd "$(dirname "$0")/.."
capacitor=node_modules/@capacitor/android/capacitor/src/main
framework=/usr/share/android-framework-res/framework-res.apk
classes=target/classes
[ "$1" = test ] && classes=target/test-classes

mkdir -p "$classes"
for aar in target/aar/"$1"/*.aar; do
  dir="${aar%.aar}"
  rm -rf "$dir"
  unzip -q "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$classes"; fi
done

if [ "$1" = main ]; then
  res=(-S src/main/res -S "$capacitor/res")
  for dir in target/aar/main/*/res; do
    if [ -d "$dir" ]; then res+=(-S "$dir"); fi
  done
  # aapt v1 rejects <id name="x"/> in some AAR values files.
  find target/aar/main -path '*/res/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
  rm -rf target/generated-sources/r && mkdir -p target/generated-sources/r
  aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" "${res[@]}" \
    -A src/main/assets -A "$capacitor/assets" \
    --extra-packages com.getcapacitor.android:androidx.appcompat:androidx.appcompat.resources:androidx.coordinatorlayout:androidx.core:androidx.fragment:androidx.lifecycle.viewmodel:androidx.savedstate \
    -J target/generated-sources/r -F target/resources.ap_
  # The project's own R.java keeps its ids; public.xml pins the ones the code uses.
  rm -f target/generated-sources/r/com/mimevik/app/R.java
else
  mkdir -p "$classes/com/android/tools"
  printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
    "$PWD/src/main/AndroidManifest.xml" "$PWD/target/resources.ap_" > "$classes/com/android/tools/test_config.properties"
fi
