#!/usr/bin/env bash
# Called by the pom (generate-sources): unpacks the AARs that maven-dependency-plugin copied to
# target/aar, packages src/main/res with their resources into target/resources.ap_ and writes the
# R classes of the androidx libraries to target/generated-sources/r. The project's own R classes
# are hand-written (numbers pinned in src/main/res/values/public.xml) and are not generated.
set -e
cd "$(dirname "$0")"
framework=${1:-/usr/share/android-framework-res/framework-res.apk}
res=()
extra=()
for f in target/aar/*.aar; do
  d=${f%.aar}
  rm -rf "$d"; mkdir -p "$d"
  (cd "$d" && jar xf "../$(basename "$f")")
  [ -d "$d/res" ] && res+=(-S "$d/res")
  # aapt 1 does not know the aapt2 form <id name="x"/>
  [ -f "$d/res/values/values.xml" ] && sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' "$d/res/values/values.xml"
  package=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
  if [ -s "$d/R.txt" ] && [ "$package" != androidx.appcompat ] && [ "$package" != androidx.lifecycle.runtime ]; then
    extra+=("$package")
  fi
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$framework" -F target/resources.ap_ -J target/generated-sources/r \
  --custom-package androidx.appcompat --extra-packages "$(IFS=:; echo "${extra[*]}")"
