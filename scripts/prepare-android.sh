#!/usr/bin/env bash
# Unpacks the AAR dependencies, puts their classes on the class paths and links the app's
# resources with theirs through Debian's aapt into R classes and the resource apk Robolectric reads.
# Usage: prepare-android.sh <build directory> <java home>
set -euo pipefail
target=$1; jar=$2/bin/jar
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f "$framework" ]; then
  echo "aapt or framework-res.apk missing: apt-get install -y aapt android-framework-res" >&2
  exit 1
fi
for scope in main test; do
  dest=$target/classes; [ $scope = test ] && dest=$target/test-classes
  mkdir -p "$dest"
  for aar in "$target"/aars/$scope/*.aar; do
    [ -e "$aar" ] || continue
    dir=$target/aars/unpacked-$scope/$(basename "$aar" .aar)
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir" && (cd "$dir" && "$jar" xf "$aar")
      for inner in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$inner" ] && (cd "$dest" && "$jar" xf "$inner")
      done
    fi
  done
done
stamp=$target/aapt.stamp
if [ -f "$stamp" ] && [ -z "$(find "$base/src/main/res" "$base/src/main/AndroidManifest.xml" "$base/src/main/assets" -newer "$stamp" 2>/dev/null)" ]; then
  exit 0
fi
args=(-S "$base/src/main/res"); packages=()
for dir in "$target"/aars/unpacked-main/*; do
  [ -d "$dir/res" ] && args+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
mkdir -p "$target/generated-sources/aapt"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${args[@]}" "${assets[@]}" \
  -I "$framework" -J "$target/generated-sources/aapt" -F "$target/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
touch "$stamp"
