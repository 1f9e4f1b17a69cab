#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that Maven copied to target/aar,
# puts their classes on the class path, makes R and the resource apk with Debian's aapt, writes
# Robolectric's test_config.properties, and makes the stub server's certificate.
set -euo pipefail
target=$1
unpacked=$target/aar-unpacked
assets=$target/assets
rm -rf "$unpacked" "$assets" "$target/generated-sources/r"
mkdir -p "$unpacked" "$assets" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

res_args=()
packages=()
for aar in "$target"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$unpacked/$name
    unzip -q -o "$aar" -d "$dir"
    # androidx.test:monitor comes with Robolectric: its classes belong on the test class path only.
    classes=$target/classes
    [[ $name == monitor-* || $name == espresso-* ]] && classes=$target/test-classes
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    [[ $classes == "$target/test-classes" ]] && continue
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    [ -d "$dir/assets" ] && cp -r "$dir/assets/." "$assets/"
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    # me.dm7's R classes are committed with their ids (res/values/public.xml pins them).
    [[ $package == me.dm7.* ]] || packages+=("$package")
done

aapt package -f -m --auto-add-overlay \
    -J "$target/generated-sources/r" \
    -M src/main/AndroidManifest.xml \
    -S src/main/res "${res_args[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -A "$assets" \
    -F "$target/app.apk"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/app.apk
android_merged_assets=$assets
PROPS

# The stub server's certificate names every host that stubs/server/hosts maps to this machine.
stub=$target/stub
if [ ! -f "$stub/trust.p12" ]; then
    mkdir -p "$stub"
    san=$(awk '{for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i}' stubs/server/hosts)
    keytool -genkeypair -noprompt -alias stub -keyalg RSA -keysize 2048 -validity 3650 \
        -dname CN=setcoins-stub -ext "SAN=$san" \
        -keystore "$stub/server.p12" -storetype PKCS12 -storepass setcoins -keypass setcoins
    keytool -exportcert -alias stub -keystore "$stub/server.p12" -storepass setcoins -file "$stub/stub.cer"
    keytool -importcert -noprompt -alias stub -file "$stub/stub.cer" \
        -keystore "$stub/trust.p12" -storetype PKCS12 -storepass setcoins
fi
