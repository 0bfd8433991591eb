#!/bin/bash
# Unpacks the AAR dependencies, compiles the resources with aapt and writes Robolectric's test config.
set -euo pipefail
t=${1:-target}
rm -rf $t/aar-x $t/generated-sources/r && mkdir -p $t/aar-x $t/generated-sources/r $t/classes $t/test-classes/com/android/tools
S=() P=()
for a in $t/aar/*.aar; do
  d=$t/aar-x/$(basename "$a" .aar); mkdir -p "$d"; unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes -x 'META-INF/*'
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $t/classes -x 'META-INF/*'; done
  if [ -d "$d/res" ]; then
    sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' "$d"/res/values/values.xml 2>/dev/null || true
    S+=(-S "$d/res")
  fi
  P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${P[*]}")
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra:com.obvito.lib:com.obvito.lib.appbase:com.obvito.lib.opensocial" \
  -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$(cd $t && pwd)/resources.ap_
P
