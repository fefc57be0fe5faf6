#!/bin/sh
# Lanzador de las entradas de escritorio que escribe "Run.jar icon": ejecuta dist/Run.jar con sus argumentos.
exec java -jar "$(dirname "$0")/dist/Run.jar" "$@"
