#!/usr/bin/env bash
# Build step (run by maven-antrun-plugin at generate-sources): unpacks the AARs that Maven copied to
# target/aars, puts their classes on the class path, rewrites their aapt2 resources for Debian's
# aapt v1, and links them with the app's own into target/resources.ap_ and their R classes.
set -euo pipefail
t=target
rm -rf $t/aar $t/generated-sources/aapt
mkdir -p $t/aar $t/aar-ids/values $t/classes $t/test-classes $t/generated-sources/aapt
res=() packages=()
for kind in main test; do
  out=$t/classes; [ $kind = test ] && out=$t/test-classes
  for aar in $t/aars/$kind/*.aar; do
    d=$t/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    [ $kind = main ] || continue
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    if [ -d "$d/res" ]; then
      res+=(-S "$d/res")
      find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[^>]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
    fi
  done
done
# Material's layouts refer forward to ids of other AARs: declare every id their R.txt lists.
{ echo '<resources>'
  cat $t/aar/*/R.txt 2>/dev/null | awk '$1 == "int" && $2 == "id" { print "<item type=\"id\" name=\"" $3 "\"/>" }' | sort -u
  echo '</resources>'; } > $t/aar-ids/values/ids.xml
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" -S $t/aar-ids \
  -J $t/generated-sources/aapt --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $t/resources.ap_
# The project's own R.java (src/main/java) is the one compiled.
rm -f $t/generated-sources/aapt/com/torvirel/bridge/R.java
