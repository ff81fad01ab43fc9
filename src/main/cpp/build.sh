#!/bin/sh
# Builds the JNI libraries with gcc for this machine into $1 (Robolectric is the host, so they are
# host libraries): libhdsky_iso.so over libbluray (libudfread underneath) and
# libhdsky_ffmpeg_video.so over libavcodec and libswscale. Debian's libudfread.so and libbluray.so
# are linked in beside them, where NativeIsoLibrary's System.loadLibrary calls find them.
# $2 is the JDK, for jni.h. The pom runs this before the tests.
set -e
out=$1
src=$(dirname "$0")
jni="-I$2/include -I$2/include/linux"
mkdir -p "$out"
gcc -shared -fPIC -O2 -Wall $jni -o "$out/libhdsky_iso.so" "$src/iso/hdsky_iso.c" \
    $(pkg-config --cflags --libs libbluray)
gcc -shared -fPIC -O2 -Wall $jni -o "$out/libhdsky_ffmpeg_video.so" "$src/ffmpeg/hdsky_ffmpeg_video.c" \
    $(pkg-config --cflags --libs libavcodec libavutil libswscale)
for name in udfread bluray; do
    ln -sf "$(pkg-config --variable=libdir lib$name)/lib$name.so" "$out/lib$name.so"
done
