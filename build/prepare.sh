#!/usr/bin/env bash
# Runs in Maven's generate-sources phase: puts the classes of the AAR libraries on the class path, makes their R
# classes and the resource package (target/app.ap_) with aapt, writes Robolectric's test config, and links the
# sources that are in the build (all of src/main/java but those on build/out-of-build.txt) into target/src-main.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aar-x $T/classes $T/test-classes/com/android/tools $T/gen-r $T/lib-r
pkgs=()
res_args=()
for aar in $T/aars/*.aar; do
  d=$T/aar-x/$(basename "$aar" .aar)
  if [ ! -d "$d" ]; then
    unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
    if [ -d "$d/res" ]; then
      # aapt 1 reads neither aapt2's <id name=".."/> nor android:lStar (API 31) with API 29 framework resources
      find "$d/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; /android:lStar/d' {} +
    fi
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res_args+=(-S "$d/res")
done
if [ ! -f $T/app.ap_ ] || [ -n "$(find src/main/res src/main/AndroidManifest.xml -newer $T/app.ap_ 2>/dev/null | head -1)" ]; then
  rm -rf $T/gen-r && mkdir -p $T/gen-r
  extra=$(IFS=:; echo "${pkgs[*]}")
  aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    $( [ -d src/main/assets ] && echo -A src/main/assets) -I $FRAMEWORK --extra-packages "$extra" -m -J $T/gen-r -F $T/app.ap_
  # the app's own R.java (its ids fixed by res/values/public.xml) is the given one in src/main/java
  rm -f $T/gen-r/com/torvotra/instantprint/R.java
  javac -nowarn -d $T/classes $(find $T/gen-r -name R.java)
fi
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/app.ap_
android_custom_package=com.torvotra.instantprint
PROPS
rm -rf $T/src-main && mkdir -p $T/src-main
(cd src/main/java && find . -name '*.kt' -o -name '*.java' | sed 's#^\./##' | sort) \
  | grep -vxF -f <(grep -v '^#' build/out-of-build.txt | sed '/^$/d') \
  | while read -r f; do mkdir -p "$T/src-main/$(dirname "$f")"; ln -s "$PWD/src/main/java/$f" "$T/src-main/$f"; done
