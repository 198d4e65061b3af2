#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the androidx AARs that the pom copied to target/aar,
# puts their classes on the class path, makes R with Debian's aapt and writes Robolectric's test config.
set -euo pipefail
cd "$(dirname "$0")/.."
top=$(pwd)
out=${1:-$top/target}
aar=$out/aar
mkdir -p "$out/classes" "$out/test-classes" "$out/generated-sources/r"
for f in "$aar"/*.aar; do
    name=$(basename "$f" .aar)
    rm -rf "$aar/$name" && mkdir -p "$aar/$name"
    (cd "$aar/$name" && jar xf "$f")
    dest=$out/classes
    [ "$name" = monitor ] && dest=$out/test-classes
    [ -f "$aar/$name/classes.jar" ] && (cd "$dest" && jar xf "$aar/$name/classes.jar")
done
rm -rf "$out/classes/META-INF" "$out/test-classes/META-INF"

aapt package -f -m --auto-add-overlay -J "$out/generated-sources/r" -M src/main/AndroidManifest.xml \
    -S src/main/res -S "$aar/recyclerview/res" -S "$aar/core/res" -S "$aar/drawerlayout/res" \
    --custom-package elrino.devicemanager \
    --extra-packages androidx.recyclerview:androidx.core:androidx.drawerlayout \
    -I /usr/share/android-framework-res/framework-res.apk -F "$out/resources.ap_"

mkdir -p "$out/test-classes/com/android/tools"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=elrino.devicemanager
PROPS
