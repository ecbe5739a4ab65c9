#!/usr/bin/env bash
# Chamado pelo Maven (generate-sources): baixa o Capacitor do npm, abre os AARs (classes em target/classes)
# e compila os recursos com o aapt do Debian em target/resources.ap_, gerando os R das bibliotecas.
set -e
cd "$(dirname "$0")"
[ -d node_modules/@capacitor/android ] || npm ci --silent
cap=node_modules/@capacitor/android/capacitor/src/main
res=() pacotes=()
for aar in target/aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && unzip -qo "$aar" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d target/classes
  pacotes+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"))
  [ -d "$d/res" ] || continue
  # O aapt do Debian (Android 10) não aceita <id name="x"/> nem o atributo android:lStar (Android 12).
  [ ! -f "$d/res/values/values.xml" ] || sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
    -e '/android:lStar/d' "$d/res/values/values.xml"
  res+=(-S "$d/res")
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res -S $cap/res "${res[@]}" -A $cap/assets \
  -F target/resources.ap_ -J target/generated-sources/r --custom-package com.getcapacitor.android \
  --extra-packages "$(IFS=:; echo "${pacotes[*]}")"
