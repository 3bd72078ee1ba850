#!/usr/bin/env bash
# Maven runs this before compiling: it unpacks the Android libraries that pom.xml copies to
# target/libs into target/classes (the tests' androidx.test monitor into target/test-classes), builds the resource package with Debian's aapt from the app's
# res/ with Capacitor's and the AARs', generates their R classes, checks the app's ids against the
# committed R.java, and tells Robolectric where the package is.
set -euo pipefail
export LC_ALL=C
cd "$(dirname "$0")/.."
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
APP=src/main/java/world/youplanet/dev/R.java
GEN=$T/generated-sources/r
rm -rf $T/aar $T/assets $GEN
mkdir -p $T/classes $T/aar $T/assets $GEN $T/test-classes/com/android/tools

res=(-S src/main/res -S $CAP/res)
pkgs=(com.getcapacitor.android com.capacitorjs.plugins.pushnotifications)
for lib in $T/libs/*; do
  case $lib in
    *.jar) unzip -qo "$lib" -d $T/classes ;;
    *.aar)
      d=$T/aar/$(basename "$lib" .aar)
      unzip -qo "$lib" -d "$d"
      for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d $T/classes; fi
      done
      [ -d "$d/res" ] || continue
      # aapt v1 with API 29's framework-res: no -vNN folders above 29, no short <id/> form, and
      # no android:lStar (API 31); the field is put back into core's R below.
      find "$d/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)' -exec rm -rf {} +
      find "$d/res" -path '*/values*/*.xml' -exec sed -i \
        -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
        -e '/<attr name="android:lStar"\s*\/>/d' {} +
      res+=(-S "$d/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
      ;;
  esac
done
unzip -qo -p $T/test-libs/monitor-*.aar classes.jar > $T/monitor.jar
unzip -qo $T/monitor.jar -d $T/test-classes
rm -rf $T/classes/META-INF $T/test-classes/META-INF

cp -r $CAP/assets/. src/main/assets/. $T/assets/
aapt package -f -m --auto-add-overlay --no-version-vectors -I $FRAMEWORK \
  -M src/main/AndroidManifest.xml "${res[@]}" -A $T/assets \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $T/resources.ap_ -J $GEN

# core's ColorStateListItem gets android:lStar back, in id order, as an API 35 framework has it.
perl -0pi -e 's/(int\[\] ColorStateListItem = \{\s*0x010101a5, 0x0101031f,)/$1 0x01010647,/;
  s/(int ColorStateListItem_(alpha|lStar) = )(\d+)/$1.($3 + 1)/ge;
  s/(int ColorStateListItem_android_color = 0;)/$1\n    public static final int ColorStateListItem_android_lStar = 2;/' \
  $GEN/androidx/core/R.java

# The committed R.java is the app's R: every id aapt gave one of its names must match it.
ids() { awk '/ class [a-z]+ /{for (i = 1; i < NF; i++) if ($i == "class") c = $(i + 1)} /static .*int [A-Za-z_0-9]+ *= *0x/{gsub(/[;=]/," "); print c"."$(NF-1)" "$NF}' "$1" | sort; }
mismatch=$(join <(ids $APP) <(ids $GEN/world/youplanet/dev/R.java) | awk '$2 != $3')
if [ -n "$mismatch" ]; then
  echo "aapt's ids differ from R.java (class.name R.java aapt):" >&2
  echo "$mismatch" >&2
  exit 1
fi
rm $GEN/world/youplanet/dev/R.java

cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=world.youplanet.dev
EOF
