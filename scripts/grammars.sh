#!/bin/sh
# Fetches tree-sitter grammars from npm and compiles them with gcc: grammars.sh OUT_DIR WORK_DIR
set -eu
out=$1
work=$2
mkdir -p "$out" "$work"

# build NAME NPM_PACKAGE@VERSION: writes $out/tree-sitter-NAME.so unless it already exists
build() {
    so="$out/tree-sitter-$1.so"
    [ -f "$so" ] && return 0
    dir="$work/$1"
    rm -rf "$dir"
    mkdir -p "$dir"
    npm pack --loglevel=error --pack-destination "$dir" "$2" >/dev/null
    tar -xzf "$dir"/*.tgz -C "$dir"
    src="$dir/package/src"
    if [ -f "$src/scanner.c" ]; then
        gcc -shared -fPIC -O2 -I"$src" -o "$so.tmp" "$src/parser.c" "$src/scanner.c"
    else
        gcc -shared -fPIC -O2 -I"$src" -o "$so.tmp" "$src/parser.c"
    fi
    mv "$so.tmp" "$so"
}

build toml @tree-sitter-grammars/tree-sitter-toml@0.7.0
build gomod tree-sitter-gomod@1.0.0
build requirements tree-sitter-requirements@0.6.1
