#!/bin/bash
# Run by the build (generate-sources): unpacks the AARs and jars that maven-dependency-plugin put in
# target/libs, puts their classes into target/classes, and has Debian's aapt make R for the app and
# for every library package with resources, and the resource apk that Robolectric reads.
set -e
T=target
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes/com/android/tools $T/generated-sources/r
res=(-S src/main/res)
packages=
for lib in $T/libs/*; do
    case $lib in
    *.jar) unzip -qo "$lib" -d $T/classes -x 'META-INF/*' ;;
    *.aar)
        dir=$T/aar/$(basename "$lib" .aar)
        unzip -qo "$lib" -d "$dir"
        unzip -qo "$dir/classes.jar" -d $T/classes -x 'META-INF/*'
        if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
            res+=(-S "$dir/res")
            packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
        fi ;;
    esac
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${packages#:}" \
    -J $T/generated-sources/r -F $T/resources.apk
cat > $T/classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=ru.galdano.videochallengeetu
PROPS
