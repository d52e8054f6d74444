#!/bin/bash
# Run by Maven with the resolved AARs: unpacks their classes into target/classes, fixes their res/
# for Debian's aapt v1, and makes R for the app and for each library package.
set -e
T=target/aar
rm -rf $T target/gen
mkdir -p $T/ids/values target/gen target/classes
pkgs=() res=()
for a in "$@"; do
  d=$T/$(basename $a .aar)
  unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d target/classes; done
  pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
  [ -f $d/R.txt ] && awk '$2 == "id" { print "<item type=\"id\" name=\"" $3 "\"/>" }' $d/R.txt >> $T/ids.txt
  [ -d $d/res ] || continue
  rm -rf $d/res/*-v3?
  find $d/res -name '*.xml' | xargs -r sed -i -E \
    -e 's#<attr (format="[^"]*" )?name="android:lStar"( format="[^"]*")?/>#<attr name="android_lStar" format="float"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#<dimen name="([^"]*)">([^<]*%)</dimen>#<item type="dimen" format="fraction" name="\1">\2</item>#g'
  res+=(-S $d/res)
done
(echo '<resources>'; sort -u $T/ids.txt; echo '</resources>') > $T/ids/values/ids.xml
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" -S $T/ids \
  -J target/gen --output-text-symbols target/gen -F target/res.apk --extra-packages $(IFS=:; echo "${pkgs[*]}")
javac -nowarn -d target/classes $(find target/gen -name R.java)
