#!/usr/bin/env bash
# Called by pom.xml: puts the AndroidX AARs' classes on the class paths and links the app's and the
# libraries' resources with Debian's aapt2, keeping src/main/java/com/example/R.java as the app's R.
set -e
jar=$1 t=target fw=/usr/share/android-framework-res/framework-res.apk
rm -rf $t/res $t/r; mkdir -p $t/res/flat $t/res/android/values $t/r $t/classes $t/test-classes/com/android/tools
packages=() links=()
for a in $t/aar/main/*.aar $t/aar/test/*.aar; do
  n=$(basename $a .aar) out=$t/classes d=$t/res/aar/$n
  if [[ $a == */test/* ]]; then [ -e $t/aar/main/$n.aar ] && continue; out=$t/test-classes; fi
  mkdir -p $d; unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ -e $j ] && unzip -qo $j -d $out; done; rm -f $out/module-info.class
  if [ -n "$(ls -A $d/res 2>/dev/null)" ]; then
    aapt2 compile --dir $d/res -o $t/res/flat/$n.zip
    links+=(-R $t/res/flat/$n.zip)
    packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
  fi
done
# framework-res.apk is API 29: the newer android attrs (lStar, dataExtractionRules, ...) at their real ids.
{ echo '<resources>'
  javap -cp $jar -constants 'android.R$attr' | awk -v top=$((0x01010606)) '/ int .* = / {
    sub(";", "", $7); if ($7 > top) printf "<attr name=\"%s\"/><public type=\"attr\" name=\"%s\" id=\"0x%08x\"/>\n", $5, $5, $7}'
  echo '</resources>'; } > $t/res/android/values/attrs.xml
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > $t/res/android/AndroidManifest.xml
aapt2 compile --dir $t/res/android -o $t/res/android.zip
aapt2 link -x -o $t/res/android.apk --manifest $t/res/android/AndroidManifest.xml $t/res/android.zip
awk '/static final class/ {c = $5} /static int/ {n = $4; if (c == "style") gsub("_", ".", n); sub(";", "", $6);
  printf "com.example:%s/%s = 0x%x\n", c, n, $6}' src/main/java/com/example/R.java > $t/res/ids.txt
aapt2 compile --dir src/main/res -o $t/res/flat/app.zip
aapt2 link -o $t/res/app.ap_ -I $fw -I $t/res/android.apk --manifest src/main/AndroidManifest.xml \
  --auto-add-overlay --non-final-ids "${links[@]}" \
  -R $t/res/flat/app.zip --stable-ids $t/res/ids.txt --java $t/r --extra-packages $(IFS=:; echo "${packages[*]}")
rm $t/r/com/example/R.java
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.example\n' \
  "$PWD/$t/res/app.ap_" "$PWD/src/main/AndroidManifest.xml" > $t/test-classes/com/android/tools/test_config.properties
