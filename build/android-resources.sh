#!/bin/sh
# Android build steps that plain Maven lacks, run in generate-sources:
# unpacks the AARs' classes onto target/classes, patches their res for Debian's aapt1, runs aapt
# for R and target/resources.ap_ (what Robolectric reads), writes R classes for the library
# packages, and builds native-lib for the JVM. Usage: sh build/android-resources.sh TARGET JAVA_HOME
set -e
target=$1
java_home=$2
framework=/usr/share/android-framework-res/framework-res.apk
gen=$target/generated-sources/r
mkdir -p "$target/classes" "$target/aar" "$gen" "$target/native"

res_args=""
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$target/aar/$name
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/*'
        done
        if [ -d "$dir/res" ]; then
            find "$dir/res" -name '*.xml' -exec sed -i \
                -e 's/<id name=/<item type="id" name=/g' \
                -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
                -e 's/"@id\//"@+id\//g' {} +
        fi
    fi
    [ -d "$dir/res" ] && res_args="$res_args -S $dir/res"
done

# shellcheck disable=SC2086
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res_args \
    -I "$framework" -J "$gen" --output-text-symbols "$target" -F "$target/resources.ap_"

# One R class per library package, holding the symbols of its R.txt with the app's values.
for dir in "$target"/aar/*; do
    [ -s "$dir/R.txt" ] || continue
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ "$pkg" = "ro.creditmad.shieldup" ] && continue
    out=$gen/$(echo "$pkg" | tr . /)
    mkdir -p "$out"
    awk -v pkg="$pkg" '
        FNR == NR { key = $2 " " $3; line = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", line); value[key] = line; next }
        { key = $2 " " $3; if (!(key in value) || (key in seen)) next; seen[key] = 1
          types[$2] = types[$2] "        public static " $1 " " $3 " = " value[key] ";\n" }
        END {
            print "package " pkg ";\n\npublic final class R {"
            for (t in types) printf "    public static final class %s {\n%s    }\n", t, types[t]
            print "}"
        }' "$target/R.txt" "$dir/R.txt" > "$out/R.java"
done

gcc -shared -fPIC -I"$java_home/include" -I"$java_home/include/linux" \
    src/main/cpp/native-lib.c -o "$target/native/libnative-lib.so"
