#!/usr/bin/env bash
# Android steps that Maven can't do by itself. Run by exec-maven-plugin in the generate-sources phase
# (see pom.xml); all inputs come as environment variables set there.
#
#  1. Unpacks every AAR that maven-dependency-plugin copied to $AAR_DIR/files-main and files-test
#     into $AAR_DIR/main/<groupId.artifactId-version>/ and $AAR_DIR/test/<...>/.
#  2. Puts the classes of each AAR (classes.jar and libs/*.jar) on Maven's class path by extracting
#     them into target/classes (main AARs) or target/test-classes (test-only AARs, e.g. androidx.test:monitor).
#  3. Runs Debian's aapt once over the app's res/ and every main AAR's res/:
#       -J  R.java for the app package and, via --extra-packages, for every AAR whose R.txt is not empty
#           (android.support.compat.R etc.: the support classes read their ids from them at run time)
#       -F  $RES_APK, the compiled resources (resources.arsc + binary XML) that Robolectric loads
#           (android_resource_apk in com/android/tools/test_config.properties), with the assets of $ASSETS_DIR (-A).
#  4. Compiles the app's JNI bridge $C_DIR/mp3lame_jni.c against Debian's libmp3lame (libmp3lame-dev) into
#     $NATIVE_DIR/libmp3lame.so, the library MP3Encoder loads (tests and the start put $NATIVE_DIR on java.library.path).
set -euo pipefail

: "${AAPT:=aapt}"
: "${FRAMEWORK_RES:=/usr/share/android-framework-res/framework-res.apk}"
: "${JAR:?path of the JDK jar tool}"
: "${MANIFEST:?}" "${RES_DIR:?}" "${ASSETS_DIR:?}" "${AAR_DIR:?}" "${R_DIR:?}" "${RES_APK:?}"
: "${CLASSES_DIR:?}" "${TEST_CLASSES_DIR:?}" "${JAVA_HOME:?}" "${C_DIR:?}" "${NATIVE_DIR:?}"

command -v "$AAPT" >/dev/null 2>&1 || {
  echo "android-prepare: '$AAPT' not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || {
  echo "android-prepare: $FRAMEWORK_RES missing: apt-get install android-framework-res" >&2; exit 1; }

# extract ZIP DIR: unzip is faster (no JVM start); the JDK's jar tool is always there
extract() {
  if command -v unzip >/dev/null 2>&1; then
    unzip -q -o "$1" -d "$2"
  else
    (cd "$2" && "$JAR" xf "$1")
  fi
}

# unpack_aars FILES_DIR OUT_DIR CLASSES_DIR
unpack_aars() {
  local files=$1 out=$2 classes=$3 aar name dir jar
  mkdir -p "$out" "$classes"
  for aar in "$files"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir="$out/$name"
    if [ ! -f "$dir/.unpacked" ] || [ "$aar" -nt "$dir/.unpacked" ]; then
      rm -rf "$dir"
      mkdir -p "$dir/classes"
      extract "$aar" "$dir"
      for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then extract "$jar" "$dir/classes"; fi
      done
      rm -f "$dir/classes/META-INF/MANIFEST.MF"
      touch "$dir/.unpacked"
    fi
    cp -R "$dir/classes/." "$classes/"
  done
}

unpack_aars "$AAR_DIR/files-main" "$AAR_DIR/main" "$CLASSES_DIR"
unpack_aars "$AAR_DIR/files-test" "$AAR_DIR/test" "$TEST_CLASSES_DIR"

res_args=(-S "$RES_DIR")
packages=()
for dir in "$AAR_DIR"/main/*/; do
  dir=${dir%/}
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && packages+=("$pkg")
  fi
done

extra=()
if [ ${#packages[@]} -gt 0 ]; then
  extra=(--extra-packages "$(IFS=:; echo "${packages[*]}")")
fi

mkdir -p "$ASSETS_DIR"
rm -rf "$R_DIR"
mkdir -p "$R_DIR" "$(dirname "$RES_APK")"
"$AAPT" package -f -m --auto-add-overlay \
  -M "$MANIFEST" \
  "${res_args[@]}" \
  -I "$FRAMEWORK_RES" \
  -J "$R_DIR" \
  -F "$RES_APK" \
  -A "$ASSETS_DIR" \
  "${extra[@]}"

echo "android-prepare: R.java for ${#packages[@]} library package(s) + app; resources in $RES_APK"

mkdir -p "$NATIVE_DIR"
if [ ! -f "$NATIVE_DIR/libmp3lame.so" ] || [ "$C_DIR/mp3lame_jni.c" -nt "$NATIVE_DIR/libmp3lame.so" ]; then
  [ -f /usr/include/lame/lame.h ] || {
    echo "android-prepare: /usr/include/lame/lame.h missing: apt-get install libmp3lame-dev gcc" >&2; exit 1; }
  gcc -shared -fPIC -O2 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" "$C_DIR/mp3lame_jni.c" \
    -o "$NATIVE_DIR/libmp3lame.so" -l:libmp3lame.so.0
fi
