#!/usr/bin/env bash
# Links src/main/res with the libraries' res (android-libs/target/res, the app's first) by Debian's
# aapt 10: R.java for the app and for each library package, the resource apk, the merged assets,
# and com/android/tools/test_config.properties, by which Robolectric finds them.
set -euo pipefail
app=$(cd "$(dirname "$0")" && pwd)
libs=$app/../android-libs/target
src=$(cd "$app/../src/main" && pwd)
# $1: the build folder (app/target by default); main-sources in it is emptied here and filled next
out=${1:-$app/target}
rm -rf "$out/generated-sources/r" "$out/assets" "$out/main-sources"
mkdir -p "$out/generated-sources/r" "$out/assets" "$out/robolectric/com/android/tools"
cp -r "$libs/assets/." "$out/assets/"
if [ -d "$src/assets" ]; then cp -r "$src/assets/." "$out/assets/"; fi
res=(-S "$src/res")
for dir in "$libs"/res/*/; do res+=(-S "$dir"); done
aapt package -f -m --auto-add-overlay --non-constant-id -M "$src/AndroidManifest.xml" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(paste -sd: "$libs/packages.txt")" \
    -A "$out/assets" -J "$out/generated-sources/r" -F "$out/resources.ap_" 2> >(grep -v "^nothing matches overlay" >&2)
cat > "$out/robolectric/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$src/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_merged_assets=$out/assets
android_custom_package=com.talrario
PROPS
