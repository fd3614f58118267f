#!/usr/bin/env bash
# Maven's generate-sources step: unpacks the AARs that Maven copied to target/aars onto the class
# path, makes R for the app and every library with Debian's aapt, and tells Robolectric where the
# manifest and the resource apk are.
set -euo pipefail
base=$(cd "$(dirname "$0")" && pwd)
t=$base/target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=()
packages=()
for aar in "$t"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$t/aar/$name
    unzip -qo "$aar" -d "$dir"
    case $name in
        androidx.test*) out=$t/test-classes ;;
        *) out=$t/classes ;;
    esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
    done
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --custom-package app.beldelia.vijayvideostatus \
    --extra-packages "$extra" -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=app.beldelia.vijayvideostatus
EOF
