#!/bin/sh
# Unpacks the AARs that Maven copied to target/aar, puts their classes in target/classes (on the class paths)
# and makes R (target/generated-sources/r) and the resource package (target/resources.ap_) with Debian's aapt.
set -e
cd target
res="-S ../src/main/res" pkgs=""
for aar in aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d"; unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ ! -f "$jar" ] || unzip -qo "$jar" -d classes; done
  if [ -d "$d/res" ]; then
    res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
  fi
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  $res -J generated-sources/r --extra-packages "${pkgs#:}" -F resources.ap_
