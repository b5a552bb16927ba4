#!/usr/bin/env bash
# Android resource + AAR step of the Maven build (run by exec-maven-plugin in generate-sources,
# right after `dependency:list` has written the AARs of all scopes to target/aars.txt).
#  1. unpacks each AAR's classes.jar (and libs/*.jar) into target/classes: javac, surefire and
#     exec see the library classes there (Maven itself puts no AAR on a class path);
#  2. links the app's res/ + assets/ + every library's res/ with Debian's aapt (aapt 1)
#     against framework-res.apk (API 29): R.java for the app package and for every library
#     package that has resources (--extra-packages), and the resource APK target/resources.ap_;
#  3. writes com/android/tools/test_config.properties (Robolectric's binary-resources input).
# Needs: bash, unzip, sed, aapt, android-framework-res (Debian packages).
# Env: ANDROID_FRAMEWORK_RES (aapt -I; default Debian's framework-res.apk) and
#      ANDROID_FRAMEWORK_API (its API level, default 29: library res dirs for a higher -vNN are dropped).
set -euo pipefail
B=$(cd "${1:-.}" && pwd); T=$B/target; X=$T/aar-x; G=$T/generated-sources/r
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
API=${ANDROID_FRAMEWORK_API:-29}
M=$B/src/main/AndroidManifest.xml; RES=$B/src/main/res; AS=$B/src/main/assets
sed -n 's/^.*:\(\/.*\.aar\)$/\1/p' "$T/aars.txt" > "$T/aars.lst"

# up to date: same AAR list as last time, and no input newer than the resource APK
if [ -f "$T/resources.ap_" ] && [ -f "$T/classes/com/android/tools/test_config.properties" ] && cmp -s "$T/aars.lst" "$X/aars.lst" &&
   [ -z "$(find "$RES" "$M" "$0" $([ -d "$AS" ] && echo "$AS") -newer "$T/resources.ap_" | head -1)" ]; then
  echo "aar.sh: resources up to date"; exit 0
fi

# forget the library classes unpacked last time (another version set may lack some of them)
if [ -f "$X/classes.lst" ]; then (cd "$T/classes" && xargs -d '\n' rm -f < "$X/classes.lst"); fi
rm -rf "$X" "$G"; mkdir -p "$X" "$G" "$T/classes/com/android/tools"
S=(); P=()
while read -r f; do
  d=$X/$(basename "$f" .aar)
  unzip -qo "$f" classes.jar 'libs/*' 'res/*' AndroidManifest.xml R.txt -d "$d" 2>/dev/null || true
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$T/classes"; unzip -Z1 "$j" | grep -v '/$' >> "$X/classes.lst"; fi
  done
  if [ -d "$d/res" ]; then
    # res dirs for an API level above the framework's cannot link (e.g. values-v31 uses
    # @android:color/system_*): drop them, as an app built against that API would not have them
    for r in "$d"/res/*-v[0-9]*; do
      v=${r##*-v}; if [ -d "$r" ] && [ "${v%%-*}" -gt "$API" ]; then rm -rf "$r"; fi
    done
    # aapt2-only syntax that aapt 1 rejects, rewritten to the aapt 1 form (same meaning):
    #   <id name=".."/>                      -> <item type="id" name=".."/>
    #   <attr format=".." name="android:x"/> in a declare-styleable -> without format
    #   <dimen name="x">30%</dimen>          -> <item type="dimen" format="fraction" ...>
    #   @id/x used before its @+id/x in a layout -> @+id/x
    find "$d/res" -path '*/values*/*.xml' -exec sed -i \
      -e 's/<id name=/<item type="id" name=/g' \
      -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/g' \
      -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
      -e 's/<attr name="\(android:[^"]*\)" format="[^"]*"/<attr name="\1"/g' \
      -e 's#<dimen name="\([^"]*\)">\([-0-9.]*%p\{0,1\}\)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' {} +
    find "$d/res" -path '*/layout*/*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
    S+=(-S "$d/res")
  fi
  # a library's code uses its own R class only if it has resources (non-empty R.txt)
  if [ -s "$d/R.txt" ]; then P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done < "$T/aars.lst"

A=(); if [ -d "$AS" ]; then A=(-A "$AS"); fi
# R in the app's Java package (the manifest's package is the applicationId); no R for
# androidx.viewpager: src/main/java/androidx/viewpager/R.java is the project's own
R_PKG=com.prirovio.alquran
P=($(printf '%s\n' "${P[@]}" | grep -vx "androidx.viewpager\|$R_PKG" || true))
aapt package -f -m --auto-add-overlay --custom-package "$R_PKG" -M "$M" -S "$RES" "${S[@]}" "${A[@]}" \
  -I "$FW" --extra-packages "$(printf '%s\n' "${P[@]}" | sort -u | paste -sd:)" \
  -J "$G" -F "$T/resources.ap_"

cat > "$T/classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$M
android_resource_apk=$T/resources.ap_
android_custom_package=$R_PKG
EOF
cp "$T/aars.lst" "$X/aars.lst"
echo "aar.sh: $(wc -l < "$T/aars.lst") AARs, R for ${#P[@]} library packages, $T/resources.ap_"
