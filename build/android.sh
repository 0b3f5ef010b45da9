#!/usr/bin/env bash
# Android build steps Maven has no plugin for: puts the classes of each AAR on the class path,
# compiles res/ with Debian's aapt into the resource apk, generates the libraries' R classes and
# writes the test config through which Robolectric finds the manifest and the resources.
set -euo pipefail
base=$1 target=$2 capacitor=$3 framework=$4
res="$target/aar-res"
rm -rf "$res" "$target/generated-sources/r" && mkdir -p "$res" "$target/generated-sources/r" "$target/classes" "$target/test-classes"

packages=com.getcapacitor.android
overlays=()
unpack() { # aar, classes dir
  local aar=$1 out=$2 name work
  name=$(basename "$aar" .aar)
  work="$res/$name" && mkdir -p "$work"
  unzip -qo "$aar" -d "$work"
  for jar in "$work"/classes.jar "$work"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  if [ -d "$work/res" ] && [ -n "$(ls -A "$work/res")" ]; then
    # aapt v1 reads neither aapt2's <id name="x"/> shorthand nor android:lStar.
    find "$work/res" -name '*.xml' -path '*values*' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' -e '/<attr name="android:lStar"/d' {} +
    overlays+=(-S "$work/res")
    packages+=":$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$work/AndroidManifest.xml" | head -1)"
  fi
}
for aar in "$target"/aars/main/*.aar; do unpack "$aar" "$target/classes"; done
for aar in "$target"/aars/test/*.aar; do
  [ -f "$target/aars/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done

assets="$target/assets" && rm -rf "$assets" && mkdir -p "$assets"
cp -r "$capacitor/assets/." "$base/src/main/assets/." "$assets/"
aapt package -f -m --auto-add-overlay --extra-packages "$packages" \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" -S "$capacitor/res" "${overlays[@]}" \
  -A "$assets" -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_"

# The committed R classes are the ones compiled for these packages.
gen="$target/generated-sources/r"
rm -f "$gen/com/elrania/mobile/R.java" "$gen/app/synobex/identity/R.java" "$gen/androidx/viewpager/R.java"
grep -rl 'ColorStateListItem_lStar' "$gen" | xargs -r sed -i -E \
  's/(public static (final )?int ColorStateListItem_lStar ?= ?)([^;]+);/\1\3;\n        public static int ColorStateListItem_android_lStar = \3;/'

config="$target/test-classes/com/android/tools"
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.elrania.mobile
PROPS
