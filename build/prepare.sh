#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the AARs' classes on the class path,
# makes R and the resource package with aapt, compiles the native filters library and
# writes Robolectric's test_config.properties.
set -euo pipefail
target=$1
java_home=$2
base=$(pwd)
mkdir -p "$target/aar" "$target/classes" "$target/test-classes/com/android/tools" \
         "$target/generated-sources/r" "$target/native"

res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    # Test-only AARs (androidx.test) go to the test class path (test-libs), the rest to the app's.
    case "$name" in
      androidx.test*) out="$target/test-libs" ;;
      *) out="$target/classes" ;;
    esac
    if [ -f "$dir/classes.jar" ]; then unzip -qq -o "$dir/classes.jar" -d "$out" -x "META-INF/*" || [ $? = 11 ]; fi
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && { unzip -qq -o "$jar" -d "$out" -x "META-INF/*" || [ $? = 11 ]; }; done
  fi
  case "$name" in androidx.test*) continue ;; esac
  # Each library reads its own R class, so aapt writes one per library package.
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
done

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"

gcc -shared -fPIC -O2 -Wall -I"$java_home/include" -I"$java_home/include/linux" \
  -o "$target/native/libfilters.so" src/main/c/filters.c

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.alvovel.sbir.mdrs.Commercial
PROPS
