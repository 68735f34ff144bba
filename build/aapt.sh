#!/usr/bin/env bash
# Android build step that Maven has no plugin for: puts the AARs' classes on the class paths and runs
# Debian's aapt to make the R classes and the resource package (target/resources.ap_) Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
framework=$1
target=target
mkdir -p $target/classes $target/aar-test-classes $target/generated-sources/r
# Each AAR is unpacked beside itself; its classes go with the app's own (the tests' to a class path of their own).
for aar in $target/aar/*.aar $target/aar-test/*.aar; do
    dir=${aar%.aar} && rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && jar xf "../$(basename "$aar")")
    classes=$target/classes && [[ $aar == $target/aar-test/* ]] && classes=$target/aar-test-classes
    [ -f "$dir/classes.jar" ] && (cd $classes && jar xf "$OLDPWD/$dir/classes.jar")
done
args=() packages=()
# The libraries whose resources (and R class) the app's code paths load.
for lib in com.android.support.support-compat com.android.support.recyclerview-v7; do
    args+=(-S "$target/aar/$lib/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$target/aar/$lib/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" -A src/main/assets \
    -I "$framework" -J $target/generated-sources/r -F $target/resources.ap_ \
    ${extra:+--extra-packages "$extra"}
