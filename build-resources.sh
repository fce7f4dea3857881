#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that it copied to target/aar, puts their classes
# on the class path and makes the R classes of this library and of each AAR with resources, with
# Debian's aapt. The AARs' res is rewritten first where aapt 1 can't read it.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf r unpacked
mkdir -p r classes unpacked
res=(-S ../src/main/res)
packages=()
for aar in aar/*.aar; do
    dir=unpacked/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d classes; fi
    done
    if [ -d "$dir/res" ] && [ -n "$(ls "$dir/res")" ]; then
        rm -rf "$dir"/res/*-v3[0-9]
        find "$dir/res" -name '*.xml' -exec sed -i -E \
            -e 's/<id name=/<item type="id" name=/g' -e 's#</id>#</item>#g' \
            -e 's#"@id/#"@+id/#g' \
            -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
            -e 's#<dimen name="([^"]*)">([^<]*%)</dimen>#<item type="dimen" format="fraction" name="\1">\2</item>#g' {} +
        res+=(-S "$dir/res")
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -n 1 | cut -d '"' -f 2)")
    fi
done
aapt package -f -m --auto-add-overlay --no-crunch \
    -I /usr/share/android-framework-res/framework-res.apk \
    -M ../src/main/AndroidManifest.xml "${res[@]}" -J r -F resources.ap_ \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
rm -rf aar unpacked
