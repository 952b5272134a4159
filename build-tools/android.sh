#!/usr/bin/env bash
# The part of an Android build that Maven lacks, run by exec-maven-plugin before the compilers:
# unpacks the AARs that maven-dependency-plugin copied, links the app's and the libraries' resources
# in one table with Debian's aapt, writes each library's R class, copies src/main/java less the files
# in build-tools/excluded.txt for kotlinc, writes Robolectric's test config, and makes the stand-ins'
# self-signed certificate for localhost.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/aapt" "$T/generated-sources/library-r" "$T/generated-sources/main-filtered" "$T/generated-test-sources/test-filtered"
mkdir -p "$T/aar/main" "$T/aar/test" "$T/aapt/gen" "$T/aapt/res" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/library-r"

# AAR classes onto the class paths: main ones into target/classes, test-only ones into target/test-classes
for kind in main test; do
  dest="$T/classes"; [ "$kind" = test ] && dest="$T/test-classes"
  for aar in "$T/aars/$kind"/*.aar; do
    [ -e "$aar" ] || continue
    d="$T/aar/$kind/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$d"
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
    done
  done
  rm -f "$dest"/META-INF/MANIFEST.MF "$dest"/META-INF/*.SF "$dest"/META-INF/*.RSA "$dest"/META-INF/*.DSA
done

# the libraries' res, cleaned for aapt1: aapt2's <id name=""/>, android:lStar (API 31) dropped or made plain
mkdir -p src/main/assets
RES_ARGS=(-S src/main/res)
for d in "$T"/aar/main/*/; do
  [ -d "$d/res" ] || continue
  r="$T/aapt/res/$(basename "$d")"
  cp -r "$d/res" "$r"
  find "$r" -name '*.xml' -print0 | xargs -0 -r sed -i -E \
    -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' \
    -e 's#<attr name="android:lStar"\s*/>#<attr name="lStar" format="float"/>#g' \
    -e 's#\s+android:lStar="[^"]*"##g' \
    -e '/<item name="android:lStar">/d'
  RES_ARGS+=(-S "$r")
done

# aapt reads a copy of the manifest without the attributes newer than its framework (API 29)
sed -E -e 's#\s+android:(dataExtractionRules|enableOnBackInvokedCallback|localeConfig)="[^"]*"##g' \
  src/main/AndroidManifest.xml > "$T/aapt/AndroidManifest.xml"
aapt package -f --auto-add-overlay --no-version-vectors --non-constant-id \
  -M "$T/aapt/AndroidManifest.xml" "${RES_ARGS[@]}" -A src/main/assets -I "$FW" \
  -m -J "$T/aapt/gen" --output-text-symbols "$T/aapt" -F "$T/aapt/resources.ap_"

python3 build-tools/library_r.py "$T/aapt/R.txt" "$T/aar/main" "$T/generated-sources/library-r"

# kotlinc's sources: src/main/java and src/test/kotlin less what doesn't compile yet
# (excluded.txt: paths under src/main/java, or under the root for src/test/kotlin)
cp -r src/main/java "$T/generated-sources/main-filtered"
mkdir -p "$T/generated-test-sources" src/test/kotlin
cp -r src/test/kotlin "$T/generated-test-sources/test-filtered"
grep -vE '^\s*(#|$)' build-tools/excluded.txt | while read -r f; do
  case "$f" in
    src/test/kotlin/*) rm -f "$T/generated-test-sources/test-filtered/${f#src/test/kotlin/}" ;;
    *) rm -f "$T/generated-sources/main-filtered/$f" ;;
  esac
done

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/aapt/resources.ap_
android_custom_package=com.vallevik.billscanner
PROPS

# the stand-ins' certificate, trusted by the tests and the start through javax.net.ssl.trustStore;
# the hosts file points the update host that BuildConfig names at this machine (jdk.net.hosts.file)
TLS="$T/stubs-tls"
if [ ! -f "$TLS/truststore.p12" ]; then
  mkdir -p "$TLS"
  keytool -genkeypair -keyalg RSA -keysize 2048 -validity 3650 -alias localhost -dname CN=localhost \
    -ext SAN=dns:localhost,dns:updates.example,ip:127.0.0.1 -keystore "$TLS/server.p12" \
    -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null 2>&1
  keytool -exportcert -alias localhost -keystore "$TLS/server.p12" -storepass changeit -file "$TLS/server.crt" >/dev/null 2>&1
  keytool -importkeystore -srckeystore "$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")/lib/security/cacerts" \
    -srcstorepass changeit -destkeystore "$TLS/truststore.p12" -deststoretype PKCS12 -deststorepass changeit >/dev/null 2>&1 || true
  keytool -importcert -noprompt -alias localhost -file "$TLS/server.crt" -keystore "$TLS/truststore.p12" \
    -storetype PKCS12 -storepass changeit >/dev/null 2>&1
fi
printf '127.0.0.1 localhost updates.example\n' > "$TLS/hosts"
