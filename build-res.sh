#!/bin/bash
# Build step run by Maven (exec-maven-plugin, generate-sources): unpacks the support library's AARs
# into target/classes, compiles the resources with Debian's aapt into target/resources.ap_ and R.java,
# and makes the self-signed certificate of the stand-in web service in stubs/.
set -e
T=target
rm -rf $T/aar; mkdir -p $T/classes $T/generated-sources/r
res=(-S src/main/res); pkgs=()
for a in $T/aars/*.aar; do
    d=$T/aar/$(basename "$a" .aar); mkdir -p "$d"
    unzip -qo "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -x 'META-INF/*' -d $T/classes
    [ -n "$(ls -A "$d/res" 2>/dev/null)" ] && res+=(-S "$d/res")
    [ -s "$d/R.txt" ] && pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"))
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $T/generated-sources/r -F $T/resources.ap_
[ -f $T/stub.p12 ] || keytool -genkeypair -alias invoices -keyalg RSA -dname CN=invoices.example \
    -ext SAN=dns:invoices.example,dns:facturas.example -validity 3650 -storetype PKCS12 \
    -keystore $T/stub.p12 -storepass changeit -keypass changeit
