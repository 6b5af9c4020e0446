#!/bin/bash
# Run by Maven in generate-sources. Unpacks the AARs that copy-dependencies put in target/aars-*,
# puts their classes on the class paths, and links the app's, Capacitor's and the AARs' resources
# with Debian's aapt into R.java files and the resources apk that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
CAP=node_modules/@capacitor/android/capacitor/src/main
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/assets" "$T/generated-sources/aapt" "$T/lstar"
mkdir -p "$T/aar" "$T/assets" "$T/generated-sources/aapt" "$T/lstar/res/values" "$T/classes" \
  "$T/test-classes/com/android/tools"
res=(-S src/main/res -S "$CAP/res")
packages=com.getcapacitor.android
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for aar in "$T/aars-$scope"/*.aar; do
    dir=$T/aar/$(basename "$aar" .aar)
    [ -d "$dir" ] && continue   # the test list repeats the main one
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
    done
    [ $scope = test ] && continue
    if [ -d "$dir/assets" ]; then cp -r "$dir/assets/." "$T/assets/"; fi
    if [ -d "$dir/res" ]; then
      # aapt v1 does not know aapt2's <id name="x"/> shorthand.
      { grep -rl '<id name=' "$dir/res" || true; } | xargs -r sed -i 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g'
      res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
      packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    fi
  done
done
cp -r "$CAP/assets/." src/main/assets/. "$T/assets/"

# androidx.core uses android:lStar (API 31), which the API 29 framework-res lacks: a tiny package
# with id 0x01 declares it at its real id.
echo '<manifest package="android"/>' > "$T/lstar/AndroidManifest.xml"
cat > "$T/lstar/res/values/lstar.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M "$T/lstar/AndroidManifest.xml" -S "$T/lstar/res" -I "$FW" -F "$T/lstar/lstar.apk"

aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${res[@]}" \
  -I "$FW" -I "$T/lstar/lstar.apk" --extra-packages "$packages" -A "$T/assets" \
  -J "$T/generated-sources/aapt" -F "$T/resources.ap_" 2> "$T/aapt.log" || { cat "$T/aapt.log"; exit 1; }
# The app's own R.java is committed with its ids pinned in res/values/public.xml.
rm "$T/generated-sources/aapt/ir/zendetec/app/R.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=ir.zendetec.app
PROPS
