#!/usr/bin/env bash
# Android build steps Maven has no plugin for, run in generate-sources:
#  1. unpacks the AARs that maven-dependency-plugin copied, and puts their classes on the class paths
#     (main AARs into target/classes, Robolectric's test AARs into target/test-classes);
#  2. merges the app's manifest with the libraries' manifests (tools/ManifestMerge.java);
#  3. runs Debian's aapt: R.java for the app and every library package, and the resources apk;
#  4. writes com/android/tools/test_config.properties, which Robolectric reads.
# Usage: android-res.sh <basedir> <target dir> <app package> <minSdk> <targetSdk> [KEY=VALUE manifest placeholders...]
set -euo pipefail
base=$1 target=$2 pkg=$3 minsdk=$4 targetsdk=$5
shift 5
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "android-res.sh: aapt is missing (apt-get install -y aapt android-framework-res)" >&2; exit 1; }
[ -f "$framework" ] || { echo "android-res.sh: $framework is missing (apt-get install -y android-framework-res)" >&2; exit 1; }

unpack() { # $1 = copied AARs, $2 = unpack dir, $3 = classes dir
  mkdir -p "$2" "$3"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    dir=$2/$(basename "$aar" .aar)
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir"
      (cd "$dir" && unzip -qo "$aar")
      # aapt v1 does not take some newer resource forms; the unpacked copy is rewritten.
      [ -d "$dir/res" ] && find "$dir/res" -path '*/values*/*.xml' -type f | while read -r f; do
        perl -pi -e 's#<id\s+name="([^"]+)"\s*/>#<item type="id" name="$1"/>#g;
          s#<attr\s+format="[^"]*"\s+name="(android:[^"]+)"#<attr name="$1"#g;
          s#<attr\s+name="(android:[^"]+)"\s+format="[^"]*"#<attr name="$1"#g' "$f"
      done || true
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && (cd "$3" && unzip -qo "$jar")
    done
  done
  return 0
}
unpack "$target/aar-files/main" "$target/aar/main" "$target/classes"
unpack "$target/aar-files/test" "$target/aar/test" "$target/test-classes"

# Manifest: the app's, with each library's permissions and components merged in.
libs=() res=(-S "$base/src/main/res") extra=()
for dir in "$target"/aar/main/*/; do
  [ -f "$dir/AndroidManifest.xml" ] && libs+=("$dir/AndroidManifest.xml")
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  p=$(perl -ne 'if (/package="([^"]+)"/) { print $1; exit }' "$dir/AndroidManifest.xml" 2>/dev/null || true)
  # A package whose R.java is written by hand in src/main/java gets no generated one.
  [ -n "$p" ] && [ "$p" != "$pkg" ] && [ ! -f "$base/src/main/java/${p//.//}/R.java" ] && extra+=("$p")
done
merged=$target/merged-manifest/AndroidManifest.xml
mkdir -p "$(dirname "$merged")"
java "$base/tools/ManifestMerge.java" "$merged" "$base/src/main/AndroidManifest.xml" "applicationId=$pkg" "$@" "${libs[@]}"

extras=$(printf '%s\n' "${extra[@]}" | sort -u | paste -sd: -)
rm -rf "$target/generated-sources/r"
mkdir -p "$target/generated-sources/r"
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay --min-sdk-version "$minsdk" --target-sdk-version "$targetsdk" \
  -M "$merged" -I "$framework" "${res[@]}" "${assets[@]}" \
  -J "$target/generated-sources/r" --extra-packages "$extras" -F "$target/resources.ap_"

props=$target/generated-test-resources/com/android/tools/test_config.properties
mkdir -p "$(dirname "$props")"
{
  echo "android_merged_manifest=$merged"
  echo "android_resource_apk=$target/resources.ap_"
  echo "android_custom_package=$pkg"
} > "$props"
