#!/usr/bin/env bash
# Puts the AARs that the pom copied into target/aar(-test) on the class path and makes their R classes:
# unpacks each classes.jar into target/classes (test AARs into target/test-classes), links every AAR's
# res/ with the module's manifest through Debian's aapt into target/app.apk (Robolectric reads it),
# and compiles the generated R.java files into target/classes.
set -euo pipefail
target=$1
fw=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/aar-x" "$target/r"
mkdir -p "$target/r" "$target/classes" "$target/test-classes"
res=() pkgs=()
for aar in "$target"/aar/*.aar "$target"/aar-test/*.aar; do
  x="$target/aar-x/$(basename "$aar" .aar)"
  mkdir -p "$x" && unzip -qo "$aar" -d "$x"
  out="$target/classes"; [[ $aar == */aar-test/* ]] && out="$target/test-classes"
  [ -f "$x/classes.jar" ] && unzip -qo "$x/classes.jar" -d "$out"
  [ -f "$x/R.txt" ] || continue
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
  if [ -d "$x/res" ]; then
    # Debian's aapt (v1) knows neither <id name="x"/> nor android:lStar.
    find "$x/res" -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
    res+=(-S "$x/res")
  fi
done
aapt package -f -m --auto-add-overlay -I "$fw" -M src/main/AndroidManifest.xml "${res[@]}" \
  -F "$target/app.apk" -J "$target/r" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
javac -nowarn -d "$target/classes" $(find "$target/r" -name R.java)
