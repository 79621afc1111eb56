#!/bin/bash
# Recursos do app: junta os res do app, do Capacitor (npm) e das AARs (abertas em target/aar),
# compila tudo com o aapt do Debian em target/resources.ap_ e gera o R de cada pacote de biblioteca.
# As AARs vêm do Maven (copiadas em target/aar); as classes delas vão para target/classes, onde o javac e o Robolectric as acham.
set -e
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/libres $T/generated-sources/r $T/assets
mkdir -p $T/libres $T/generated-sources/r $T/classes
# assets do app e do Capacitor (native-bridge.js) juntos, como no apk
cp -r $CAP/assets $T/assets && cp -r src/main/assets/. $T/assets/
S=(-S src/main/res -S $CAP/res)
P=(com.getcapacitor.android)
for f in $T/aar/*.aar; do
  n=$(basename "$f" .aar); a=$T/aar/$n
  rm -rf "$a"; unzip -qo "$f" 'classes.jar' 'res/*' R.txt AndroidManifest.xml -d "$a" 2>/dev/null || true
  if [ -d "$a/res" ]; then cp -r "$a/res" $T/libres/$n; S+=(-S $T/libres/$n); fi
  if [ -s "$a/R.txt" ]; then P+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$a/AndroidManifest.xml" | head -1)); fi
  if [ -f "$a/classes.jar" ]; then unzip -qo "$a/classes.jar" -d $T/classes; fi
done
# O framework-res do Debian é do Android 10: o atributo android:lStar, mais novo, sai das cores e vira
# android_lStar no styleable (o campo ColorStateListItem_android_lStar fica); o aapt 1 só conhece <id> como <item type="id">.
sed -i 's/<id name=/<item type="id" name=/' $T/libres/*/values/values.xml
grep -rlZ 'android:lStar' $T/libres | xargs -0 -r sed -i -e 's/ *android:lStar="[^"]*"//g' -e 's/<attr name="android:lStar"\/>/<attr format="float" name="android_lStar"\/>/'
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${S[@]}" \
  -A $T/assets -I $FW -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$(IFS=:; echo "${P[*]}")"
# O R do app é o de src/main/java (ids fixados em res/values/public.xml).
rm $T/generated-sources/r/com/ellavex/app/R.java
