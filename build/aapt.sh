#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied,
# puts their classes into target/classes (test-only ones into target/test-classes), and links the
# project's and the AARs' resources with Debian's aapt into every R.java and target/resources.ap_.
# Usage: aapt.sh <basedir> <build directory> <framework-res.apk>
set -euo pipefail
base=$1 target=$2 framework=$3

unpack() { # unpack <aar> <classes folder>
    local dir
    dir=$(dirname "$1")
    (cd "$dir" && jar xf "$(basename "$1")")
    if [ -f "$dir/classes.jar" ]; then
        mkdir -p "$2"
        (cd "$2" && jar xf "$dir/classes.jar")
    fi
}

res=() packages=()
for aar in "$target"/aars/main/*/*.aar; do
    unpack "$aar" "$target/classes"
    dir=$(dirname "$aar")
    if [ -d "$dir/res" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
for aar in "$target"/aars/test/*/*.aar; do
    [ -d "$target/aars/main/$(basename "$(dirname "$aar")")" ] || unpack "$aar" "$target/test-classes"
done

gen="$target/generated-sources/r"
mkdir -p "$gen"
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    -S "$base/src/main/res" "${res[@]}" -A "$base/src/main/assets" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$gen" -F "$target/resources.ap_"

# R$drawable.java of the sources stands for this package's R.drawable: drop the generated twin.
perl -0pi -e 's/\n    public static final class drawable \{.*?\n    \}\n/\n/s' \
    "$gen/com/telviren/dailygardenlib/R.java"
