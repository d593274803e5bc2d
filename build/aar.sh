#!/usr/bin/env bash
# Run by Maven in generate-sources. Maven puts no AAR on a class path: each AAR that
# maven-dependency-plugin copied into target/aars is unpacked here, its classes.jar and libs/*.jar
# go into target/classes and its res/ to aapt2 (from Debian's aapt). aapt2 makes R for the app's
# packages and each AAR's, and the resource file, with src/main/assets, that Robolectric reads
# through com/android/tools/test_config.properties. The app's res/ is linked last, so it wins.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$(pwd)
t=$root/target
mkdir -p "$t/classes/com/android/tools" "$t/generated-sources/r" "$t/aar" "$t/flat"
res=()
packages=(net.cynefen.ares.mail net.cynefen.ares.account net.cynefen.ares.chat net.cynefen.ares.framework
          net.cynefen.ares.upgrade net.cynefen.ecloud net.cynefen.photopicker com.net.eyou.contactdata)
for a in "$t"/aars/*.aar; do
    name=$(basename "$a" .aar)
    d=$t/aar/$name
    rm -rf "$d" && mkdir -p "$d" && unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -qo "$j" -d "$t/classes"; fi
    done
    if [ -d "$d/res" ]; then
        aapt2 compile --dir "$d/res" -o "$t/flat/$name.zip"
        res+=(-R "$t/flat/$name.zip")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
aapt2 compile --dir src/main/res -o "$t/flat/app.zip"
aapt2 link --auto-add-overlay --manifest src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -R "$t/flat/app.zip" -A src/main/assets \
    --java "$t/generated-sources/r" -o "$t/resources.ap_" --extra-packages "$(IFS=:; echo "${packages[*]}")"
cat > "$t/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=net.cynefen
PROPS
