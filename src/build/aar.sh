#!/usr/bin/env bash
# Called by the Maven build (generate-sources): unpacks the AARs that Maven copied to target/aars,
# gathers their classes in target/aar-classes (a class path entry of its own), links the app's
# resources with theirs through Debian's aapt (R.java for the app and for each library package,
# and target/resources.ap_ with the assets inside), and tells Robolectric where these lie.
set -euo pipefail
base=$1
target=$2
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$framework" ] || {
    echo "aar.sh: needs Debian's aapt and android-framework-res (apt-get install aapt android-framework-res)" >&2
    exit 1
}

rm -rf "$target/aar" "$target/aar-classes" "$target/generated-sources/r"
mkdir -p "$target/aar-classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
    dir="$target/aar/$(basename "$aar" .aar)"
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$target/aar-classes"
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
    -A "$base/src/main/assets" -I "$framework" -J "$target/generated-sources/r" \
    --extra-packages "$extra" -F "$target/resources.ap_" \
    --min-sdk-version 16 --target-sdk-version 28 --no-version-vectors

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.pelvenix.bee
PROPS
