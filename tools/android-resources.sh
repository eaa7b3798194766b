#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that maven-dependency-plugin copied to target/aars
# (their classes into target/classes), then has Debian's aapt make R (target/generated-sources/r)
# and the resource table that Robolectric loads (target/resources.ap_).
set -euo pipefail
cd "$(dirname "$0")/../target"
rm -rf aar generated-sources/r
mkdir -p aar classes generated-sources/r
res=() packages=()
for archive in aars/*.aar; do
  dir=aar/$(basename "$archive" .aar)
  unzip -q -o "$archive" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [[ -f $jar ]] && unzip -q -o "$jar" -d classes
  done
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  if [[ -n $(ls -A "$dir/res" 2>/dev/null) ]]; then
    # aapt 1 reads neither aapt2's <id/> shorthand nor android:lStar (API 31).
    sed -i -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' \
      -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/g' "$dir"/res/values*/*.xml
    res+=(-S "$dir/res")
  fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F resources.ap_
