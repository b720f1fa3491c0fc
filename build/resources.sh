#!/usr/bin/env bash
# Maven's generate-sources step: puts the unpacked AARs' classes on the class path (target/classes),
# links the app's, Capacitor's and the libraries' res with Debian's aapt into target/resources.ap_,
# writes the libraries' R classes and tells Robolectric where the packaged app is.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target capacitor=node_modules/@capacitor/android/capacitor/src/main gen=target/generated-sources/r
rm -rf "$gen" target/assets target/aar/*/
mkdir -p target/classes "$gen" target/assets target/test-classes/com/android/tools
res=() packages=(com.getcapacitor.android)
for file in target/aar/*.aar; do
  aar=${file%.aar}/
  unzip -qo "$file" -d "$aar"
  for jar in "$aar"classes.jar "$aar"libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d target/classes; fi
  done
  [ -d "$aar"res ] || continue
  # aapt v1 knows neither <id name=".."/> nor android:lStar (API 31; framework-res.apk is API 29).
  find "$aar"res -name '*.xml' -path '*values*' -exec sed -i -e 's/<id name="\([^"]*\)"/<item type="id" name="\1"/g' \
    -e '/<attr name="android:lStar"\/>/d' {} +
  res+=(-S "$aar"res)
  if [ -s "$aar"R.txt ]; then packages+=("$(grep -o 'package="[^"]*"' "$aar"AndroidManifest.xml | head -1 | cut -d'"' -f2)"); fi
done
cp -r src/main/assets/. "$capacitor"/assets/. target/assets/
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res -S "$capacitor"/res "${res[@]}" \
  -A target/assets -J "$gen" -F target/resources.ap_ --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The committed R.java is the app's R.
rm "$gen"/dev/fenlanex/sleepy/R.java
# Puts android:lStar back into ColorStateListItem after android:alpha, shifting the later indices.
find "$gen" -name R.java -exec perl -0pi -e '
  s/(int\[\] ColorStateListItem = \{\s*0x010101a5, 0x0101031f), /$1, 0x01010647, /;
  s/(int ColorStateListItem_\w+ = )(\d+)/$1 . ($2 >= 2 ? $2 + 1 : $2)/ge;
  s/(\n(\s*)public static final int ColorStateListItem_android_alpha = 1;)/$1\n$2public static final int ColorStateListItem_android_lStar = 2;/;
' {} +
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$t/assets
android_custom_package=dev.fenlanex.sleepy
PROPS
