#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied
# into target/aars/{main,test}, puts their classes on the class path, and packages the app's
# resources with every AAR's into target/aapt/resources.ap_ with aapt, for Robolectric.
# Needs aapt, unzip and Debian's android-framework-res (.ci/run installs them).
set -euo pipefail
target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
framework=/usr/share/android-framework-res/framework-res.apk

unpack() { # scope, classes folder
  for aar in "$target/aars/$1"/*.aar; do
    dir="$target/aars/$1-x/$(basename "$aar" .aar)"
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    # META-INF/*.kotlin_module stays: top-level functions such as setContent resolve through it.
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
    done
  done
}
mkdir -p "$target/classes" "$target/test-classes"
unpack main "$target/classes"
unpack test "$target/test-classes"

res_args=(-S "$base/src/main/res")
packages=()
for dir in "$target"/aars/main-x/*; do
  [ -d "$dir/res" ] || continue
  # aapt1 can't read <id name="x"/>, and framework-res (API 29) has no android:lStar.
  find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
    -e 's|<id name="([^"]*)"/>|<item type="id" name="\1"/>|g' \
    -e 's|<attr name="android:lStar"/>||g' {} +
  res_args+=(-S "$dir/res")
  packages+=("$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done

# framework-res (API 29) has no foregroundServiceType="microphone" (API 30) nor dataExtractionRules
# (API 31); Robolectric reads the real manifest itself, so aapt gets a copy without them.
mkdir -p "$target/aapt" "$target/generated-sources/aapt"
sed -E 's/android:(foregroundServiceType|dataExtractionRules)="[^"]*"//' "$base/src/main/AndroidManifest.xml" > "$target/aapt/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay \
  -M "$target/aapt/AndroidManifest.xml" -I "$framework" "${res_args[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$target/generated-sources/aapt" -F "$target/aapt/resources.ap_"
# The checked-in R.java is the app's own; public.xml pins the same ids.
rm -f "$target/generated-sources/aapt/com/brinelin/marco/R.java"
