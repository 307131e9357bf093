#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin has
# copied every AAR of the graph to target/aars/{main,test}/. It
#   1. unpacks each AAR and puts its classes.jar + libs/*.jar on the class path by unzipping them
#      into target/classes (main AARs) or target/test-classes (test-only AARs);
#   2. checks that no AAR needs a compileSdk above the android-all we compile against;
#   3. makes the AARs' res/ digestible for Debian's aapt (API-29 framework-res.apk);
#   4. runs aapt: resources APK + R.java of the app + R.txt;
#   5. writes R.java for every library package from its R.txt with the app's final ids;
#   6. writes com/android/tools/test_config.properties for Robolectric.
# Needs: bash, unzip, aapt (Debian package aapt) and framework-res.apk (android-framework-res).
set -euo pipefail

BASE=${1:-$(pwd)}
cd "$BASE"
T=target
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
COMPILE_SDK=${COMPILE_SDK:-35}
MANIFEST=src/main/AndroidManifest.xml
APP_RES=src/main/res
APK=$T/resources.ap_
GEN=$T/generated-sources/r
RES=$T/android-res

command -v aapt >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK not found: apt-get install -y android-framework-res" >&2; exit 1; }

# ---- 1. unpack AARs, classes onto the class path --------------------------------------------
rm -rf "$T/aar" "$RES" "$GEN"
for scope in main test; do
  dest=$T/classes; [ $scope = test ] && dest=$T/test-classes
  mkdir -p "$dest"
  for aar in "$T/aars/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir=$T/aar/$scope/$(basename "$aar" .aar)
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
    done
  done
done

# ---- 2. minCompileSdk ------------------------------------------------------------------------
for meta in "$T"/aar/*/*/META-INF/com/android/build/gradle/aar-metadata.properties; do
  [ -f "$meta" ] || continue
  need=$(sed -n 's/^minCompileSdk=//p' "$meta")
  if [ "${need:-0}" -gt "$COMPILE_SDK" ]; then
    echo "$meta: needs compileSdk $need > $COMPILE_SDK (android-all); pick an older version" >&2; exit 1
  fi
done

# ---- 3. library res/ for aapt 1 and the API-29 framework ------------------------------------
# Overlay order (-S): app res first (wins), then the libraries by group/artifact name; the
# libraries of this graph define no resource twice, only ids.
libs=()
for dir in "$T"/aar/main/* "$T"/aar/test/*; do
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && libs+=("$dir")
done

# Public framework attributes aapt knows from framework-res.apk (API 29).
mkdir -p "$RES"
aapt dump resources "$FRAMEWORK" \
  | sed -n 's/.*spec resource 0x0101[0-9a-f]* android:attr\/\([A-Za-z0-9_]*\): flags=0x4.*/\1/p' \
  | sort -u > "$RES/framework-attrs.txt"

# aapt 2-only syntax in current AARs: <macro> (inlined below), <id name=".."/> and fractions in
# <dimen> (made <item>s).
for dir in "${libs[@]}"; do
  cat "$dir"/res/values*/*.xml 2>/dev/null || true
done | sed -n 's|^ *<macro name="\([^"]*\)">\(.*\)</macro> *$|\1\t\2|p' > "$RES/macros.tsv"

n=0
for dir in "${libs[@]}"; do
  n=$((n + 1))
  out=$RES/$(printf %03d $n)
  mkdir -p "$out"
  for d in "$dir"/res/*; do
    # resource dirs for API 30+ would only reference attributes and resources API 29 lacks
    [[ ${d##*/} =~ -v([0-9]+)$ ]] && (( BASH_REMATCH[1] > 29 )) && continue
    cp -r "$d" "$out/"
  done
done

# Framework attributes newer than API 29 that the libraries use.
grep -rhoE '(name="android:|[[:space:]]android:)[A-Za-z0-9_]+' "$RES"/[0-9]* \
  | sed 's/.*android://' | sort -u | comm -23 - "$RES/framework-attrs.txt" > "$RES/new-attrs.txt" || true

{
  echo 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g'
  echo 's|<dimen name="\([^"]*\)">\([-0-9.]*%p*\)</dimen>|<item name="\1" type="dimen">\2</item>|g'
  # a library must not (re)define the format of a framework attribute
  echo 's|<attr format="[^"]*" name="\(android:[^"]*\)"/>|<attr name="\1"/>|g'
  echo 's|<attr name="\(android:[^"]*\)" format="[^"]*"/>|<attr name="\1"/>|g'
  while read -r a; do
    # in a declare-styleable: a placeholder app attribute with the same R name (Styleable_android_X),
    # never set, so library code reading it sees "no value" as on an old framework
    echo "s|<attr name=\"android:$a\"/>|<attr name=\"android_$a\"/>|g"
    echo "/<item name=\"android:$a\">/d"
    echo "s| android:$a=\"[^\"]*\"||g"
  done < "$RES/new-attrs.txt"
} > "$RES/fix.sed"
new_attrs=$(paste -sd'|' "$RES/new-attrs.txt")
grep -rlE "<id |%</dimen>|format=\"[^\"]*\" name=\"android:|name=\"android:[^\"]*\" format=|android:(${new_attrs:-none})\\b" \
  "$RES"/[0-9]* --include='*.xml' | xargs -r sed -i -f "$RES/fix.sed" || true
for f in $(grep -rlE '@macro/|<macro ' "$RES"/[0-9]* --include='*.xml'); do
  awk -v defs="$RES/macros.tsv" '
    BEGIN { while ((getline l < defs) > 0) { i = index(l, "\t"); m[substr(l, 1, i - 1)] = substr(l, i + 1) } }
    /<macro name=/ { next }
    { for (k = 0; k < 50 && match($0, /@macro\/[A-Za-z0-9_.]+/); k++) {
        name = substr($0, RSTART + 7, RLENGTH - 7)
        $0 = substr($0, 1, RSTART - 1) m[name] substr($0, RSTART + RLENGTH) }
      print }' "$f" > "$f.tmp" && mv "$f.tmp" "$f"
done
# aapt 1 wants an id created (@+id) before a layout refers to it (@id)
grep -rl '"@id/' "$RES"/[0-9]* --include='*.xml' --exclude-dir='values*' | xargs -r sed -i 's|"@id/|"@+id/|g' || true

mkdir -p "$RES/compat/values"
{
  echo '<?xml version="1.0" encoding="utf-8"?><resources>'
  while read -r a; do echo "  <attr name=\"android_$a\" format=\"reference|string|integer|boolean|color|float|dimension|fraction\"/>"; done < "$RES/new-attrs.txt"
  echo '</resources>'
} > "$RES/compat/values/attrs.xml"

# ---- 4. aapt: resources APK, app R.java, R.txt ----------------------------------------------
sargs=(-S "$APP_RES")
for d in "$RES"/[0-9]* "$RES/compat"; do sargs+=(-S "$d"); done
mkdir -p "$GEN"
aargs=(); [ -d src/main/assets ] && aargs=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" "${sargs[@]}" "${aargs[@]}" -I "$FRAMEWORK" \
  -J "$GEN" --output-text-symbols "$RES" -F "$APK"
app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)

# ---- 5. R classes of the library packages, ids taken from the app's R.txt --------------------
# The R.txt of an AAR lists the symbols its classes use; several AARs may share a package.
# A symbol whose resource was dropped above (API 30+ only) gets 0, not a NoSuchFieldError.
for dir in "${libs[@]}"; do
  [ -s "$dir/R.txt" ] || continue
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ "$p" != "$app_pkg" ] && echo "$p $dir/R.txt"
done | sort > "$RES/packages.txt"
for p in $(cut -d' ' -f1 "$RES/packages.txt" | uniq); do
  mkdir -p "$GEN/${p//.//}"
  awk -v p="$p" '$1 == p { print $2 }' "$RES/packages.txt" | xargs cat | sort -u | awk -v pkg="$p" '
    FNR == NR { k = $2 " " $3; $1 = $2 = $3 = ""; v[k] = substr($0, 4); next }
    { t[$2] = 1; k = $2 " " $3; val = (k in v) ? v[k] : ($1 == "int[]" ? "{ }" : "0")
      line[$2] = line[$2] "    public static " ($1 == "int[]" ? "final int[] " : "int ") $3 " = " val ";\n" }
    END { print "package " pkg ";\n\npublic final class R {"
          for (x in t) print "  public static final class " x " {\n" line[x] "  }"
          print "}" }' "$RES/R.txt" - > "$GEN/${p//.//}/R.java"
done

# ---- 6. Robolectric: binary resources from the APK -------------------------------------------
cfg=$T/test-classes/com/android/tools
mkdir -p "$cfg"
{
  echo "android_merged_manifest=$BASE/$MANIFEST"
  echo "android_resource_apk=$BASE/$APK"
  echo "android_custom_package=$app_pkg"
} > "$cfg/test_config.properties"
echo "android resources: ${#libs[@]} libraries with res/, $(cut -d' ' -f1 "$RES/packages.txt" | uniq | wc -l) library R classes, $(wc -l < "$RES/new-attrs.txt") framework attributes newer than API 29 neutralised"
