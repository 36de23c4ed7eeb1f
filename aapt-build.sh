#!/usr/bin/env bash
# Unpacks every AAR that Maven hands in: its classes go to target/classes, its resources are linked
# with the app's by Debian's aapt into target/app.ap_, and the R classes with final ids are compiled.
set -euo pipefail
T=target
rm -rf $T/classes $T/test-classes $T/maven-status $T/gen $T/aar
mkdir -p $T/classes $T/gen $T/aar
S=(-S src/main/res); P=(); A=(-A src/main/assets)
for aar in "$@"; do
  d=$T/aar/$(basename "$aar" .aar); unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
  [ -d "$d/res" ] || continue
  find "$d/res" -path '*/values*/*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g; s#</id>#</item>#g' \
    -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g; s/\(<attr name="android:[^"]*"\) format="[^"]*"/\1/g' {} +
  find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
  S+=(-S "$d/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ "$pkg" = androidx.cardview ] || P+=("$pkg")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${S[@]}" "${A[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/gen -F $T/app.ap_ \
  --extra-packages "$(IFS=:; echo "${P[*]}")"
javac --release 11 -nowarn -d $T/classes $(find $T/gen -name R.java)
