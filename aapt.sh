#!/bin/sh
# Unpacks the support library AARs that Maven copied into $1/aar ($1: the build directory, default
# target), puts their classes on the class path ($1/classes; androidx.test's monitor into
# $1/test-classes) and makes R for the app and for each AAR package with Debian's aapt.
set -e
mkdir -p "${1:-target}"; t=$(cd "${1:-target}" && pwd)
mkdir -p "$t/classes" "$t/test-classes" "$t/generated-sources/r"
res="-S src/main/res"; pkgs=""
for a in "$t"/aar/*.aar; do
  n=$(basename "$a" .aar); d=$t/aar/$n
  rm -rf "$d"; mkdir -p "$d"; (cd "$d" && jar xf "$a")
  out=$t/classes; [ "$n" = monitor ] && out=$t/test-classes
  [ -f "$d/classes.jar" ] && (cd "$out" && jar xf "$d/classes.jar")
  if [ -d "$d/res" ] && [ "$n" != monitor ]; then
    res="$res -S $d/res"
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    pkgs="$pkgs${pkgs:+:}$p"
  fi
done
aapt package -f -m --auto-add-overlay -J "$t/generated-sources/r" -M src/main/AndroidManifest.xml $res \
  ${pkgs:+--extra-packages $pkgs} -I /usr/share/android-framework-res/framework-res.apk -F "$t/resources.ap_"
