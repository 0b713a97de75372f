#!/bin/sh
# Builds the agent's JNI library libinformagent.so (the natives of inform.agent.Core,
# inform.agent.EdDsa and inform.agent.spell.SpellChecker) with gcc, the JDK's jni.h and
# libhunspell (Debian: gcc, libhunspell-dev).
# Usage: build.sh <java home> <output folder>; the Maven build calls it in the compile phase.
set -e
here=$(cd "$(dirname "$0")" && pwd)
java_home=${1:?java home}
out=${2:?output folder}
lib="$out/libinformagent.so"

# javac's java.home is the JDK itself; a JRE-style java.home (jdk/jre) has the headers one up.
inc="$java_home/include"
[ -f "$inc/jni.h" ] || inc="$java_home/../include"
[ -f "$inc/jni.h" ] || { echo "build.sh: jni.h not found under $java_home" >&2; exit 1; }

mkdir -p "$out"
# Up to date: nothing to do when the library is newer than every source.
if [ -f "$lib" ] && [ -z "$(find "$here" -newer "$lib" \( -name '*.c' -o -name '*.h' -o -name build.sh \))" ]; then
	exit 0
fi
gcc -shared -fPIC -O2 -std=gnu11 -fvisibility=hidden -Wall -Wextra \
	-I"$inc" -I"$inc/linux" \
	-o "$lib.tmp" "$here"/*.c -lhunspell -lpthread
mv "$lib.tmp" "$lib"
echo "built $lib"
