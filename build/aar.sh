#!/usr/bin/env bash
# Joins the AARs that Maven copied to target/aar into the build: their classes onto the class
# paths (main or test), and their resources with the app's through aapt into target/resources.ap_
# and the libraries' R classes. Then it tells Robolectric where the app's manifest and resources are.
set -eu
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar/x $t/generated-sources/r
mkdir -p $t/aar/x $t/assets $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=() packages=()
for scope in main test; do
  out=$t/classes; [ $scope = test ] && out=$t/test-classes
  for aar in $t/aar/$scope/*.aar; do
    x=$t/aar/x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$x"
    [ ! -f "$x/classes.jar" ] || unzip -qo "$x/classes.jar" -d $out
    if [ $scope = main ] && [ -d "$x/res" ]; then
      # Debian's aapt knows no <id name="…"/> shorthand.
      sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' "$x"/res/values/*.xml 2>/dev/null || true
      res+=(-S "$x/res")
      packages+=("$(grep -o 'package="[^"]*"' "$x/AndroidManifest.xml" | cut -d'"' -f2)")
    fi
  done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $t/resources.ap_
# The app's own R is src/main/java's.
rm -rf $t/generated-sources/r/pe
cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_merged_assets=$PWD/$t/assets
android_custom_package=pe.renrorex.paymonitor
EOF
