#!/usr/bin/env bash
# Builds the stand-ins for the vendor libraries that the code loads with JNA. Each folder here holds one
# small C library and a file `names` listing the file names JNA looks for on Linux (lib<name>.so, relative
# to jna.library.path). The build (pom.xml) runs this into target/native; runs use -Djna.library.path=target/native.
set -euo pipefail
out=$(mkdir -p "${1:-target/native}" && cd "${1:-target/native}" && pwd)
cd "$(dirname "$0")"
for names in */names; do
    [ -e "$names" ] || continue
    kind=$(dirname "$names")
    gcc -shared -fPIC -O2 -Wall -o "$out/$kind.so" "$kind"/*.c
    while IFS= read -r name || [ -n "$name" ]; do
        [ -n "$name" ] || continue
        mkdir -p "$out/$(dirname "$name")"
        cp "$out/$kind.so" "$out/$name"
    done < "$names"
done
