#!/usr/bin/env bash
# generate-sources step: unpacks the AARs onto the class path, prepares the synthetic-view compiler
# plugin and generates R with Debian's aapt.
set -euo pipefail
base=$1; target=$2; pkg=$3
cd "$base"

# AARs: classes onto the class path, res to aapt (with the fixes aapt1 needs).
explode() {  # $1 = aars dir, $2 = classes dir
  find "$1" -name '*.aar' | sort | while read -r aar; do
    dir="${aar%.aar}"
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
      rm -rf "$dir"; mkdir -p "$dir"; (cd "$dir" && unzip -qo "$aar")
      if [ -d "$dir/res" ]; then
        find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
          -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
          -e 's#(<attr [^>]*)format="[^"]*"([^>]*name="android:[^"]+")#\1\2#g' \
          -e 's#(<attr [^>]*name="android:[^"]+"[^>]*) format="[^"]*"#\1#g' {} +
        find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
      fi
    fi
    mkdir -p "$2"
    find "$dir" -maxdepth 2 -name '*.jar' \( -name classes.jar -o -path '*/libs/*' \) | while read -r jar; do
      (cd "$2" && unzip -qqo "$jar" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]
       unzip -qqo "$jar" 'META-INF/*.kotlin_module' 2>/dev/null || [ $? -eq 11 ])
    done
  done
}
explode "$target/aars/main" "$target/classes"
explode "$target/aars/test" "$target/test-classes"

# kotlin-android-extensions for the unshaded compiler.
tools="$target/build-tools"
if [ ! -f "$tools/kotlin-android-extensions-unshaded.jar" ] || [ "$tools/kotlin-android-extensions.jar" -nt "$tools/kotlin-android-extensions-unshaded.jar" ]; then
  java -cp "$tools/asm.jar:$tools/asm-commons.jar" build/Relocate.java \
    "$tools/kotlin-android-extensions.jar" "$tools/kotlin-android-extensions-unshaded.jar"
fi

# R: the application id's package, the app package, the stand-ins' and every library's.
extra=(mobile.infosysta.com.mobileforjiraservicedeskportal omrecorder)
resdirs=(-S src/main/res)
for dir in $(find "$target/aars/main" -mindepth 1 -name AndroidManifest.xml -printf '%h\n' | sort); do
  [ -d "$dir/res" ] && resdirs+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then extra+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"); fi
done
rm -rf "$target/generated-sources/r"; mkdir -p "$target/generated-sources/r" "$target/android"
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  "${resdirs[@]}" -A src/main/assets --extra-packages "$(IFS=:; echo "${extra[*]}")" \
  -J "$target/generated-sources/r" -F "$target/android/resources.ap_"

mkdir -p "$target/test-classes/com/android/tools"
printf 'android_resource_apk=%s\nandroid_merged_assets=%s\n' "$target/android/resources.ap_" "$PWD/src/main/assets" > "$target/test-classes/com/android/tools/test_config.properties"
