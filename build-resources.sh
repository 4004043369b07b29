#!/usr/bin/env bash
# Run by Maven in generate-sources, after the AARs are copied into target/aars.
# Unpacks each AAR, puts its classes on the class path (target/classes), then links the app's res
# with every library's res into target/resources.ap_ (the package Robolectric loads, see
# test_config.properties) and makes R for the app and, through --extra-packages, for each library
# package with resources.
set -euo pipefail
cd "$(dirname "$0")"
out=target
mkdir -p "$out/classes" "$out/generated-sources/r"

res=(-S src/main/res)
packages=()
for aar in "$out"/aars/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && { unzip -qo "$jar" -d "$out/classes" -x "META-INF/*" 2>/dev/null || [ $? = 11 ]; }
    done
    if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    "${res[@]}" \
    --extra-packages "$extra" \
    -m -J "$out/generated-sources/r" \
    -F "$out/resources.ap_"
