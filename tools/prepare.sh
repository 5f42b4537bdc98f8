#!/bin/bash
# Run by the Maven build (generate-sources): unpacks the AARs that Maven copied into target/aars,
# links the app's resources and theirs with Debian's aapt into R classes and target/resources.ap_,
# tells Robolectric where they are, and builds the native library libPackeSave with gcc.
set -e
: "${JAVA_HOME:=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}"
T=target
rm -rf $T/aar $T/gen
mkdir -p src/main/assets $T/aar $T/gen $T/classes $T/test-classes/com/android/tools $T/native
res="" pkgs=""
for f in $T/aars/main/*.aar; do
  d=$T/aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes -x 'META-INF/*' 2>/dev/null || true
  if [ -d "$d/res" ]; then
    # aapt v1 rejects <id name="x"/> in values files
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)" ?/>#<item type="id" name="\1"/>#g' {} +
    res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
# test-only AARs (androidx.test) go onto the test class path
for f in $T/aars/test/*.aar; do
  [ -f "$T/aars/main/$(basename "$f")" ] && continue
  d=$T/aar/test-$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/test-classes -x 'META-INF/*' 2>/dev/null || true
done
aapt package -f -m -J $T/gen -M src/main/AndroidManifest.xml -S src/main/res $res -A src/main/assets \
  --auto-add-overlay --extra-packages "${pkgs#:}" \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=jp.co.galsalia.PackeSave
PROPS
gcc -shared -fPIC -O2 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" -o $T/native/libPackeSave.so src/main/c/*.c
