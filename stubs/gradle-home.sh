#!/usr/bin/env bash
# Stand-in for a Gradle installation, which these machines lack: ProjectBuilder evaluates a project
# only where it finds one. Lays out <dir>/lib from the gradle-api jar (which holds all of Gradle):
# the jar itself, a link under each module name and each runtime jar name Gradle looks up, and an
# empty plugins/ folder.
# Usage: gradle-home.sh <gradle-api jar> <dir>
set -eu
jar=$1 lib=$2/lib
name=$(basename "$jar")
version=${name#gradle-api-}
version=${version%.jar}
[ -f "$lib/$name" ] && exit 0
mkdir -p "$lib/plugins"
# A real file: the JVM resolves links on its class path, and Gradle looks for the folder of the jar
ln -f "$jar" "$lib/$name" 2>/dev/null || cp "$jar" "$lib/$name"
for props in $(unzip -Z1 "$jar" '*-classpath.properties'); do
    module=${props%-classpath.properties}
    ln -sf "$name" "$lib/$module-$version.jar"
    for runtime in $(unzip -p "$jar" "$props" | sed -n 's/^runtime=//p' | tr ',' ' '); do
        ln -sf "$name" "$lib/$runtime"
    done
done
