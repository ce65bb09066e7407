#!/bin/bash
# Build step run by Maven (generate-sources): unpacks the AARs, makes R.java and the resources
# apk with Debian's aapt, compiles the JNI glue for Minilzo against Debian's liblzo2, and makes
# the stand-in server's TLS key and certificate (for 127.0.0.1), which the tests and the start trust.
# Usage: prepare-android.sh TARGET_DIR FRAMEWORK_RES_APK JAVA_HOME
set -euo pipefail
target=$1; framework=$2; jdk=$3
cd "$(dirname "$0")/.."

rm -rf "$target/aar" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/classes" "$target/generated-sources/r" "$target/native"

res_dirs=(-S src/main/res -S stubs/res)
packages=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar/$name"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes"
    [ -d "$dir/res" ] && res_dirs+=(-S "$dir/res")
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    # androidx.core's R is part of the tree (src/main/java/androidx/core/R.java)
    if [ -s "$dir/R.txt" ] && [ "$package" != "androidx.core" ]; then
        packages+=("$package")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml "${res_dirs[@]}" \
    -I "$framework" \
    -J "$target/generated-sources/r" ${extra:+--extra-packages "$extra"} \
    -F "$target/resources.apk"

gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" \
    src/main/jni/minilzo_jni.c -llzo2 -o "$target/native/libminilzo_jni.so"

if [ ! -f "$target/standin-tls.p12" ]; then
    "$jdk/bin/keytool" -genkeypair -keystore "$target/standin-tls.p12" -storetype PKCS12 -storepass standin \
        -alias standin -keyalg EC -groupname secp256r1 -dname CN=127.0.0.1 -ext SAN=ip:127.0.0.1 -validity 3650
fi
