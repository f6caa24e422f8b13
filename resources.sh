#!/usr/bin/env bash
# Unpacks the AndroidX .aar files that Maven copied to <target>/aars, merges their classes into the
# compile output, and makes with Debian's aapt the app's resource package (app res, assets and the
# libraries' res) and an R class for every library package. Robolectric reads them through
# com/android/tools/test_config.properties. Called by the build: resources.sh <target dir>.
set -euo pipefail
out=$1
cd "$(dirname "$0")"
rm -rf "$out/aar" "$out/r"
mkdir -p "$out/aar" "$out/r" "$out/classes" "$out/test-classes/com/android/tools"
res=() pkgs=()
for a in "$out"/aars/*.aar; do
  d="$out/aar/$(basename "$a" .aar)"
  unzip -q -o "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$out/classes"
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  if [ -d "$d/res" ]; then
    # aapt1 cannot read <id name="x"/> in values files, nor the API 31 attribute android:lStar.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' -e '/<attr name="android:lStar"\/>/d' {} +
    res+=(-S "$d/res")
  fi
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" -A src/main/assets \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" -m -J "$out/r" -F "$out/resources.ap_"
# The app's own R.java is in the sources, with the same ids.
rm "$out/r/ru/bravavia/app/R.java"
# androidx.core reads the dropped attribute's index under its android: name.
find "$out/r" -name R.java -exec sed -i \
  's|^\(\s*public static final int ColorStateListItem_\)lStar\(\s*=\s*[0-9]*;\)|&\n\1android_lStar\2|' {} +
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=ru.bravavia.app
PROPS
