#!/usr/bin/env bash
# Build step (generate-sources): unpacks the AARs that maven-dependency-plugin copied, links the
# app's resources with theirs through Debian's aapt, writes the R classes of the AndroidX packages
# and puts the AARs' classes in the output folders (Maven puts no AAR on a class path).
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
out=$target/aar-unpacked
gen=$target/generated-sources/r
rm -rf "$out" "$gen"
mkdir -p "$out" "$gen" "$target/classes" "$target/test-classes"

res_args=(-S "$base/src/main/res")
packages=()
for kind in main test; do
  dest=$target/classes
  [ "$kind" = test ] && dest=$target/test-classes
  for aar in "$target/aar/$kind"/*.aar; do
    [ -e "$aar" ] || continue
    # A test AAR that the app also uses is taken once, with the app's.
    [ "$kind" = test ] && [ -e "$target/aar/main/$(basename "$aar")" ] && continue
    dir=$out/$(basename "$aar" .aar)
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    if [ -d "$dir/res" ]; then
      # aapt 1 takes <item type="id"/> where newer tools write <id/>.
      find "$dir/res" -path '*/values*' -name '*.xml' -exec \
        sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g; s#<id name="([^"]*)">[^<]*</id>#<item type="id" name="\1"/>#g' {} +
      res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$dest"
    for jar in "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d "$dest"
    done
  done
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" \
  "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --min-sdk-version 29 --target-sdk-version 34 \
  --extra-packages "$extra" \
  -J "$gen" -F "$target/resources.ap_"
# The app's R stays the committed src/main/java/net/evvalix/protect/R.java: each of its ids must be
# the one aapt gave (res/values/public.xml pins them).
grep -o '[A-Za-z_]* = 0x[0-9a-f]*' "$base/src/main/java/net/evvalix/protect/R.java" | tr -d ' ' | while read -r pin; do
  grep -q "int $pin;" "$gen/net/evvalix/protect/R.java" || { echo "resource id moved: $pin" >&2; exit 1; }
done
rm -f "$gen/net/evvalix/protect/R.java"
