#!/usr/bin/env bash
# Unpacks the AAR and apklib dependencies that maven-dependency-plugin copied to target/aars,
# puts their classes on the class path (target/classes) and runs aapt: R into
# target/generated-sources/r and a resources apk that Robolectric reads (target/android-test).
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
t=$base/target
mkdir -p "$t/aar" "$t/classes" "$t/generated-sources/r" "$t/android-test/com/android/tools"
res_args=(-S "$base/src/main/res")
pkgs=()
for a in "$t"/aars/*.aar; do
    name=$(basename "$a" .aar)
    d=$t/aar/$name
    if [ ! -d "$d" ]; then
        unzip -q -o "$a" -d "$d"
        [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$t/classes"
        for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$t/classes"; done
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && pkgs+=("$pkg")
    # the androidx resources clash with the support library's attributes: their R comes from the merged set
    case "$name" in androidx.*) continue ;; esac
    [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res_args+=(-S "$d/res")
done
for a in "$t"/aars/*.apklib; do
    [ -d "$t/apklib" ] || {
        unzip -q -o "$a" -d "$t/apklib"; rm -rf "$t/apklib/libs"
        # only the indicator the app uses: the library's other widgets don't build against API 35
        find "$t/apklib/src" -name '*.java' ! -name CirclePageIndicator.java ! -name PageIndicator.java -delete
    }
    res_args+=(-S "$t/apklib/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$t/apklib/AndroidManifest.xml" | head -n 1)")
done
extra=$(printf '%s\n' "${pkgs[@]}" | grep -v '^com.elnoro.mocashowcase$' | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" -A "$base/src/main/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra" -J "$t/generated-sources/r" -F "$t/android-test/resources.ap_"
cat > "$t/android-test/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/android-test/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
PROPS
