#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that target/aar holds, puts their classes on the class paths
# (androidx.test's on the test one), links their res/ with the app's into the resource apk that Robolectric reads,
# makes R for the app and the library packages whose classes read R, and the certificate of the media stand-in.
set -euo pipefail
t=$PWD/target
rm -rf "$t/aar-x" "$t/media.p12" "$t/generated-sources/r"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=(-S src/main/res)
for aar in $(cd "$t/aar" && find . -name '*.aar' | sort); do
    d=$t/aar-x/$(echo "${aar#./}" | tr / _)
    mkdir -p "$d" && (cd "$d" && jar xf "$t/aar/$aar")
    case $aar in ./androidx/test/*) out=$t/test-classes ;; *) out=$t/classes ;; esac
    if [ -f "$d/classes.jar" ]; then (cd "$out" && jar xf "$d/classes.jar"); fi
    if [ -d "$d/res" ] && [ "$out" = "$t/classes" ]; then res+=(-S "$d/res"); fi
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk -m -J "$t/generated-sources/r" -F "$t/resources.ap_" \
    --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.jaltedex.biblephonicspluslevelone
PROPS
keytool -genkeypair -alias media -keyalg RSA -keysize 2048 -validity 3650 -dname CN=media.example \
    -ext SAN=dns:media.example -storetype PKCS12 -keystore "$t/media.p12" -storepass changeit -keypass changeit
