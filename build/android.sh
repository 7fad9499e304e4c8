#!/usr/bin/env bash
# Run by pom.xml in generate-sources, with the project folder as $1. Unzips the AARs that Maven
# copied to target/aar, puts their classes on the class path (test AARs on the test one), and makes
# R for the app and every library package, and the resources APK that Robolectric reads, with
# Debian's aapt.
set -euo pipefail
cd "$1"
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf target/aar-unpacked
mkdir -p target/aar-unpacked target/classes target/test-classes/com/android/tools target/generated-sources/r
res=()
packages=()
for kind in main test; do
    classes=target/classes
    [ "$kind" = test ] && classes=target/test-classes
    for aar in target/aar/"$kind"/*.aar; do
        [ -e "$aar" ] || continue
        dir=target/aar-unpacked/$(basename "$aar" .aar)
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$classes"
        done
        if [ "$kind" = main ]; then
            [ -d "$dir/res" ] && res+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" -S src/main/res "${res[@]}" \
    --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)" \
    -J target/generated-sources/r -F target/resources.ap_
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.pelvavex.statussaverforwhatsapp2
PROPS
