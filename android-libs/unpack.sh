#!/usr/bin/env bash
# Unpacks the AARs that copy-dependencies put in target/aars: their classes.jar and libs/*.jar into
# target/classes (this module's jar), their res into target/res/<aar> with the patches Debian's
# aapt 10 needs, their assets into target/assets, and the packages of those with resources into
# target/packages.txt (aapt's --extra-packages).
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf classes res assets work packages.txt
mkdir -p classes res assets work
for aar in aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=work/$name
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d classes
    done
    [ -d "$dir/assets" ] && cp -r "$dir/assets/." assets/
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        cp -r "$dir/res" "res/$name"
        sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1 >> packages.txt
    fi
done
rm -f classes/META-INF/MANIFEST.MF classes/META-INF/*.SF classes/META-INF/*.RSA
# the token fetch of Google sign-in is the stand-in's in stubs/ (no Play services here)
rm -f classes/com/google/android/gms/auth/GoogleAuthUtil.class
# aapt 10 knows API levels up to 29
find res -maxdepth 2 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?' -exec rm -rf {} +
find res -path '*/values*' -name '*.xml' -exec perl -0pi -e '
    s/<id name="([^"]*)"\s*\/>/<item type="id" name="$1"\/>/g;
    s/<id name="([^"]*)"\s*>\s*<\/id>/<item type="id" name="$1"\/>/g;
    s/(<attr name="android:[^"]*")\s+format="[^"]*"/$1/g;
    s/<attr format="[^"]*" (name="android:[^"]*")/<attr $1/g;
    s/<dimen name="([^"]*)">([^<]*%)<\/dimen>/<item type="dimen" format="fraction" name="$1">$2<\/item>/g;
' {} +
find res -name '*.xml' ! -path '*/values*' -exec sed -i 's/"@id\//"@+id\//g' {} +
