#!/bin/bash
# Build step run by Maven (generate-sources): unpacks the support library AARs that Maven
# resolved, puts their classes on the class paths, and links the app's resources with theirs
# through Debian's aapt into the R classes and target/resources.ap_, which Robolectric loads.
# Arguments: the build directory and the framework-res.apk to link against.
set -euo pipefail
target=$1
framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
rm -rf "$target/aar" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/classes" "$target/test-classes" "$target/generated-sources/r"
res=()
packages=()
n=0
# unpack LIST CLASSES: each AAR named in the class path file LIST goes to its own numbered
# folder (two AARs share a file name), and its classes into the folder CLASSES.
unpack() {
    local aar dir
    for aar in $(tr ':' ' ' < "$1"); do
        n=$((n + 1))
        dir="$target/aar/$n-$(basename "$aar" .aar)"
        unzip -qo "$aar" -d "$dir"
        if [ -f "$dir/classes.jar" ]; then
            unzip -qo "$dir/classes.jar" -d "$2"
        fi
        if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
            res+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
}
unpack "$target/aars.txt" "$target/classes"
unpack "$target/test-aars.txt" "$target/test-classes"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
    -I "$framework" -J "$target/generated-sources/r" \
    --custom-package ca.elnoren.locations --extra-packages "$extra" \
    -F "$target/resources.ap_"
