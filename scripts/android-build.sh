#!/usr/bin/env bash
# Run by Maven (generate-sources): puts the AARs' classes on the classpath, links the resources of
# the libraries with the app manifest into the resource apk that Robolectric loads, and compiles the
# R classes that the libraries read at run time. Everything it writes stays under target/.
set -euo pipefail
target=target
framework=/usr/share/android-framework-res/framework-res.apk

unpack() { # $1: folder of AARs, $2: classes folder
    mkdir -p "$2"
    for aar in "$1"/*.aar; do
        dir="$target/aar/unpacked/$(basename "$aar" .aar)"
        rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
        done
    done
}
unpack "$target/aar/main" "$target/classes"
unpack "$target/aar/test" "$target/test-classes"
for aar in "$target"/aar/res/*.aar; do
    dir="$target/aar/unpacked/$(basename "$aar" .aar)"
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" 'res/*' -d "$dir" || true
done

res="$target/android-res"
rm -rf "$res" && mkdir -p "$res/compiled" "$res/gen"
links=()
for dir in "$target"/aar/unpacked/*/res; do
    zip="$res/compiled/$(basename "$(dirname "$dir")").zip"
    aapt2 compile --dir "$dir" -o "$zip"
    links+=(-R "$zip")
done
aapt2 link -o "$res/resources.ap_" -I "$framework" --manifest src/main/AndroidManifest.xml \
    --auto-add-overlay "${links[@]}" --java "$res/gen" \
    --custom-package io.intercom.android.sdk --extra-packages androidx.startup --non-final-ids
javac -nowarn -d "$target/classes" $(find "$res/gen" -name R.java)

config="$target/test-classes/com/android/tools"
mkdir -p "$config"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' \
    "$PWD/$res/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > "$config/test_config.properties"
