#!/usr/bin/env bash
# Android build steps Maven has no plugin for here (run by the pom in generate-sources):
# unpacks the AARs in target/aars (classes into target/classes, res/ to aapt), runs aapt for
# the app's R classes and resources.ap_, writes Robolectric's test_config.properties, and
# builds the BLE plugin stand-in (stubs/plugin) into <build dir>/plugin/crpblelib.apk.
# Arguments: the android-all jar, the build directory (default target).
set -euo pipefail
android_all="$1"
cd "$(dirname "$0")/.."
top=$(pwd)
t="${2:-$top/target}"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/aar" "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"

res_args=() packages=()
for aar in "$t"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$t/aar/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$t/classes" -x 'META-INF/*'
  fi
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${packages[*]}")

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A src/main/assets -I "$framework" -F "$t/resources.ap_" -J "$t/generated-sources/r" \
  --extra-packages "$extra"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.garrilor.nfcreadandwritedemo
PROPS

# The plugin stand-in: aapt makes its manifest, resources.arsc and R.java; its JVM classes
# (the stand-in for dex) are zipped in beside them.
p="$t/plugin"
rm -rf "$p" && mkdir -p "$p/gen" "$p/classes"
aapt package -f -m -M stubs/plugin/AndroidManifest.xml -S stubs/plugin/res -I "$framework" \
  -F "$p/crpblelib.apk" -J "$p/gen"
javac -nowarn -encoding UTF-8 -cp "$android_all" -d "$p/classes" \
  $(find stubs/plugin/java "$p/gen" -name '*.java')
(cd "$p/classes" && zip -q -r "$p/crpblelib.apk" .)
