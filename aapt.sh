#!/bin/sh
# Build step run by Maven (generate-sources): unpacks the support library's AARs onto the class
# path (Robolectric's own, androidx.test, onto the test class path), makes R and
# target/resources.ap_ with aapt, writes Robolectric's test_config.properties and the self-signed
# localhost certificate of the registration stand-in (stubs/).
set -e
cd target
for a in aar/*.aar; do
    d=${a%.aar}
    [ -d "$d" ] || unzip -qo "$a" -d "$d"
    case $a in aar/androidx.test.*) out=test-classes ;; *) out=classes ;; esac
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ ! -f "$j" ] || unzip -qo "$j" -d $out -x 'META-INF/*'
    done
done
res=
packages=
for d in aar/*/; do
    [ ! -d "$d/res" ] || res="$res -S $d/res"
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
done
mkdir -p generated-sources/r test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res $res \
    --extra-packages "${packages#:}" -J generated-sources/r -F resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.welrovo.eventcallin\n' \
    "$(cd .. && pwd)/src/main/AndroidManifest.xml" "$(pwd)/resources.ap_" \
    > test-classes/com/android/tools/test_config.properties
[ -f stub.p12 ] || keytool -genkeypair -alias localhost -keyalg RSA -dname CN=localhost \
    -ext SAN=dns:localhost,ip:127.0.0.1 -validity 3650 -storetype PKCS12 -keystore stub.p12 \
    -storepass changeit
