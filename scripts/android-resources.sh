#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AndroidX AARs that copy-dependencies left in
# target/aars (main ones into target/classes, test-only ones into target/test-classes), then runs
# aapt to generate R.java for the app and the AARs with resources, and the resources package
# (target/resources.ap_) that Robolectric loads.
set -euo pipefail
framework_res=$1
target=target
rm -rf "$target/aars/unpacked" "$target/generated-sources/r"
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/aars/unpacked"
res_dirs=()
packages=()
for aar in "$target"/aars/test/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aars/unpacked/$name"
    unzip -qo "$aar" -d "$dir"
    out="$target/test-classes"
    if [ -f "$target/aars/main/$name.aar" ]; then
        out="$target/classes"
        [ -d "$dir/res" ] && res_dirs+=(-S "$dir/res")
        [ -s "$dir/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
done
# the AARs' jar manifests are not the app's
rm -rf "$target/classes/META-INF" "$target/test-classes/META-INF"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" \
    -I "$framework_res" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
