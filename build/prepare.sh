#!/usr/bin/env bash
# Runs at generate-sources (see pom.xml): unpacks the AARs that Maven copied, makes R and the
# resource package with Debian's aapt, builds the native stitcher stand-in and writes Robolectric's
# test_config.properties. Argument: the build directory.
set -euo pipefail
build=$(mkdir -p "$1" && cd "$1" && pwd)
top=$(pwd)
framework=/usr/share/android-framework-res/framework-res.apk

# AARs: classes onto the class path, resources and packages for aapt.
rm -rf "$build/aar"
mkdir -p "$build/aar" "$build/classes"
res_args=()
packages=()
for aar in "$build"/aars/*.aar; do
	name=$(basename "$aar" .aar)
	dir="$build/aar/$name"
	mkdir -p "$dir"
	unzip -q -o "$aar" -d "$dir"
	if [ -f "$dir/classes.jar" ]; then
		unzip -q -o "$dir/classes.jar" -d "$build/classes" -x 'META-INF/*'
	fi
	if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
		# This aapt does not know <id name="x"/> in values files.
		find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g' {} +
		res_args+=(-S "$dir/res")
		packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
	fi
done

mkdir -p "$build/generated-sources/r"
assets=
[ -d "$top/src/main/assets" ] && assets="$top/src/main/assets"
extra=()
if [ ${#packages[@]} -gt 0 ]; then
	extra=(--extra-packages "$(IFS=:; echo "${packages[*]}")")
fi
aapt package -f -m --auto-add-overlay \
	-M "$top/src/main/AndroidManifest.xml" \
	-S "$top/src/main/res" "${res_args[@]}" \
	"${extra[@]}" ${assets:+-A "$assets"} \
	-I "$framework" \
	-J "$build/generated-sources/r" \
	-F "$build/resources.ap_"

# The native stitcher stand-in, on the tests' java.library.path.
java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p "$build/native"
gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
	"$top/stubs/native/fastPhotaf.c" -o "$build/native/libfastPhotaf.so" -ljpeg -lm

# Robolectric's binary resources.
mkdir -p "$build/test-classes/com/android/tools"
cat > "$build/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$build/resources.ap_
android_merged_assets=$top/src/main/assets
android_custom_package=obg1.Photaf
EOF
