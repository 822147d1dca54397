#!/bin/sh
# Build step run by Maven (pom.xml, exec-maven-plugin) before compiling:
# - unpacks the AAR dependencies that copy-dependencies put in target/aar/main and target/aar/test,
#   their classes into target/classes (test-only ones into target/test-classes);
# - packs src/main/res, the AARs' res and src/main/assets with Debian's aapt into
#   target/resources.ap_, and writes the AARs' R classes (the app keeps its own committed R);
# - writes com/android/tools/test_config.properties, which points Robolectric at them;
# - writes target/netns-jdk/bin/java, which runs java in a network namespace with only loopback up.
# Usage: build/android.sh TARGET_DIR FRAMEWORK_RES_APK JAVA_HOME
set -e
target=$1 framework=$2 javahome=$3
aar=$target/aar
rm -rf "$aar/x" "$target/generated-sources/r"
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
res="" packages=""
for kind in main test; do
  classes=$target/classes
  [ $kind = test ] && classes=$target/test-classes
  for file in "$aar/$kind"/*.aar; do
    [ -f "$file" ] || continue
    dir=$aar/x/$kind/$(basename "$file" .aar)
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$file")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && (cd "$classes" && jar xf "$jar")
    done
    [ $kind = main ] || continue
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
    if [ -d "$dir/res" ]; then
      # aapt 1 does not know the short <id name="x"/> form
      find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)"[^>]*/>#<item type="id" name="\1"/>#g' {} +
      res="$res -S $dir/res"
    fi
  done
done
rm -rf "$target/classes/META-INF" "$target/test-classes/META-INF"

aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
  -S src/main/res $res -A src/main/assets -m -J "$target/generated-sources/r" \
  --custom-package androidx.appcompat --extra-packages "${packages#:}" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<CONFIG
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.evravan.pilotagepwa
CONFIG

mkdir -p "$target/netns-jdk/bin"
cp "$javahome/release" "$target/netns-jdk/"
cat > "$target/netns-jdk/bin/java" <<WRAPPER
#!/bin/sh
# java in a network namespace with only loopback up (or here, when that is all there is already)
if [ "\$(tail -n +3 /proc/net/dev | wc -l)" = 1 ]; then exec "$javahome/bin/java" "\$@"; fi
exec unshare \$([ "\$(id -u)" = 0 ] || echo -r) -n sh -ec 'ip link set lo up; exec "\$0" "\$@"' "$javahome/bin/java" "\$@"
WRAPPER
chmod +x "$target/netns-jdk/bin/java"
