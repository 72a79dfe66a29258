#!/usr/bin/env bash
# Resource step of the Maven build (generate-sources), run from the project's root after the
# AARs are copied into target/aar-files: they are unpacked, then Debian's aapt builds the resource APK that Robolectric
# loads and the libraries' R classes; the AARs' classes go onto the class path.
# $1: framework-res.apk (API 29) that aapt links against.
set -euo pipefail
FRAMEWORK=$1
T=target
A=$T/aars
R_JAVA=src/main/java/com/example/pstvcm/R.java

mkdir -p "$A"
for aar in "$T"/aar-files/*.aar; do
  dir=$A/$(basename "$aar" .aar)
  [ -d "$dir" ] || unzip -qo "$aar" -d "$dir"
done

# aapt 10 can't read four things in the AARs' resources: rewrite the unpacked copies.
for res in "$A"/*/res; do
  find "$res" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
    -e 's#<attr format="[^"]*" name="android:([^"]+)"#<attr name="android:\1"#g' \
    -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} +
  find "$res" -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
done

# The app's resources, each pinned to the number that R.java (the first commit's) gives it.
rm -rf "$T/app-res" && mkdir -p "$T" && cp -r src/main/res "$T/app-res"
{
  find src/main/res -type f -path '*/res/*/*' ! -path '*/values*' |
    sed -E 's#.*/res/([a-z]+)[^/]*/([^.]+)\..*#\1 \2#'
  grep -ohE '<(color|string|style|dimen|array|string-array|integer-array) name="[^"]+"' src/main/res/values*/*.xml |
    sed -E 's#<(string-|integer-)?([a-z]+) name="([^"]+)"#\2 \3#' | tr '.' '_'
} | sort -u > "$T/defined-resources.txt"
{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  awk 'NR == FNR { defined[$1 " " $2] = 1; next }
       /static final class/ { type = $5 }
       /public static int/ {
         name = $4; id = $6; sub(/;/, "", id)
         xml = name
         if (type == "style") gsub(/_/, ".", xml)
         if (type == "id") printf "  <item type=\"id\" name=\"%s\"/>\n", name
         if (type == "id" || defined[type " " name])
           printf "  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", type, xml, id
       }' "$T/defined-resources.txt" "$R_JAVA"
  echo '</resources>'
} > "$T/app-res/values/public.xml"

packages=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$A"/*/AndroidManifest.xml | sort -u | paste -sd: -)
lib_res=()
for res in "$A"/*/res; do lib_res+=(-S "$res"); done
rm -rf "$T/generated-sources/r" && mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -S "$T/app-res" "${lib_res[@]}" --extra-packages "$packages" -I "$FRAMEWORK" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
rm "$T/generated-sources/r/com/example/pstvcm/R.java"

# Maven puts no AAR on a class path: their classes go into the build's output, test-only ones
# into the tests' output.
mkdir -p "$T/classes" "$T/test-classes"
for aar in "$A"/*/; do
  out=$T/classes
  case "$aar" in *monitor-*|*espresso-idling-resource-*) out=$T/test-classes ;; esac
  for jar in "$aar"classes.jar "$aar"libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
done

# The stub server's key store (stubs/), trusted by the tests' JVM.
if [ ! -f "$T/stub-keystore.p12" ]; then
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext SAN=dns:localhost,dns:videohub.example,dns:media-host.example,dns:channel-portal.example,dns:tvchannel.example,dns:tvpay.example,dns:tvportal.example,dns:streams.example,dns:tvchannels.example \
    -storetype PKCS12 -keystore "$T/stub-keystore.p12" -storepass changeit -keypass changeit
fi
