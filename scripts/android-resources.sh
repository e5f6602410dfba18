#!/usr/bin/env bash
# Puts the AARs' classes on the classpath and links the app's and the AARs' resources with
# Debian's aapt into R classes and a resource apk that Robolectric loads (see README).
# Arguments: project dir, build dir, framework-res.apk.
set -euo pipefail
base=$1 target=$2 framework=$3
manifest=$base/src/main/AndroidManifest.xml
res_root=$target/aar-res
rm -rf "$res_root" "$target/generated-sources/r"
mkdir -p "$res_root" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

extra=()
# When two AARs hold the same class, the first in name order is kept (lifecycle-viewmodel-android before the
# older lifecycle-viewmodel-ktx).
for aar in "$target"/aar-all/*.aar; do
  name=$(basename "$aar" .aar)
  out=$target/classes
  [ -f "$target/aar-files/$name.aar" ] || out=$target/test-classes
  tmp=$(mktemp -d)
  unzip -q -o "$aar" -d "$tmp"
  [ -f "$tmp/classes.jar" ] && unzip -q -n "$tmp/classes.jar" -d "$out"
  for jar in "$tmp"/libs/*.jar; do [ -f "$jar" ] && unzip -q -n "$jar" -d "$out"; done
  if [ -d "$tmp/res" ] && [ -s "$tmp/R.txt" ]; then
    mv "$tmp/res" "$res_root/$name"
    extra+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$tmp/AndroidManifest.xml" | head -1)")
  fi
  rm -rf "$tmp"
done

# aapt v1 knows only API 29's attributes and the old form of id declarations.
find "$res_root" -name '*.xml' -print0 | xargs -0 -r sed -i -E \
  -e '/<attr name="android:lStar"/d' -e 's/ android:lStar="[^"]*"//g' \
  -e 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g'

args=(-S "$base/src/main/res")
for dir in "$res_root"/*; do args+=(-S "$dir"); done
packages=$(printf '%s\n' "${extra[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M "$manifest" "${args[@]}" -I "$framework" \
  -J "$target/generated-sources/r" --extra-packages "$packages" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$target/resources.ap_
android_custom_package=com.quatavex.sgmusiclibrary
PROPS
