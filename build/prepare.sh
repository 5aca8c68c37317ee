#!/usr/bin/env bash
# Build step run by Maven (generate-sources): copies the sources that are in the build, unpacks
# the AndroidX AARs, and runs Debian's aapt to write R and the resource table Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-target}
EXCLUDES=${2:-build/excluded-sources.txt}
KOTLIN=${3:-yes}
FW=/usr/share/android-framework-res/framework-res.apk

# 1. Sources: src/main/java and stubs/, less the files listed in build/excluded-sources.txt.
rm -rf "$T/filtered-src" && mkdir -p "$T/filtered-src"
grep -v '^\s*\(#\|$\)' "$EXCLUDES" | sed 's|^|./|' > "$T/excluded.txt" || true
for root in src/main/java stubs; do
  [ -d "$root" ] || continue
  (cd "$root" && find . -type f \( -name '*.java' -o -name '*.kt' \)) | while read -r f; do
    grep -qxF "./$root/${f#./}" "$T/excluded.txt" && continue
    [ "$KOTLIN" = yes ] || [ "${f%.kt}" = "$f" ] || continue
    mkdir -p "$T/filtered-src/$(dirname "$f")" && cp "$root/$f" "$T/filtered-src/$f"
  done
done

# 2. AARs: classes onto the classpath (test-only AARs onto the test classpath), res/ to aapt.
mkdir -p "$T/aar" "$T/classes" "$T/test-classes"
resargs=() pkgs=()
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar); dir="$T/aar/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    # Debian's aapt does not know the <id name=".."/> values tag.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} + 2>/dev/null || true
  fi
  case "$name" in monitor-*|espresso-*) out="$T/test-classes" ;; *) out="$T/classes" ;; esac
  if [ -f "$dir/classes.jar" ]; then
    unzip -q -o "$dir/classes.jar" -d "$out" -x 'META-INF/*'
    # Kotlin finds the top-level functions of an AAR (e.g. work-runtime-ktx) through its module file.
    unzip -q -o "$dir/classes.jar" 'META-INF/*.kotlin_module' -d "$out" 2>/dev/null || true
  fi
  [ -d "$dir/res" ] && [ "$out" = "$T/classes" ] && resargs+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && [ "$out" = "$T/classes" ] && pkgs+=("$pkg")
done
pkgs+=(com.altero.pugpig.products.lib)

# 3. aapt: R for the app and every library package, and the resource table.
rm -rf "$T/generated-sources/r" && mkdir -p "$T/generated-sources/r"
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors -J "$T/generated-sources/r" \
  -M src/main/AndroidManifest.xml -S src/main/res "${resargs[@]}" "${assets[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I "$FW" -F "$T/resources.ap_"

# 4. Where Robolectric finds them.
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$(cd "$T" && pwd)/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.altero.pugpigbolt
PROPS
