#!/usr/bin/env bash
# Run by Maven (generate-resources): unpacks the androidx AARs and jars copied into target/aar into
# target/classes, makes the R classes and target/res.ap_ with Debian's aapt, and writes the settings
# that point reader.example at the NAIS portal stand-in on this machine (hosts file, TLS key).
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf x gen && mkdir -p classes x gen
res=() packages=()
for f in aar/*; do
  if [[ $f != *.aar ]]; then unzip -qo "$f" -d classes -x 'META-INF/MANIFEST.MF'; continue; fi
  d=x/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d classes -x 'META-INF/MANIFEST.MF'
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  [ -d "$d/res" ] || continue
  # aapt 1 knows neither aapt2's <id name=".."/>, API 31+ folders, nor android:lStar (API 31).
  find "$d/res" -maxdepth 1 -regex '.*-v\(3[1-9]\|[4-9][0-9]\)' -exec rm -rf {} +
  find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e 's/"android:lStar"\/>/"android_lStar" format="float"\/>/' {} +
  res+=(-S "$d/res")
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J gen -F res.ap_ \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
javac -nowarn -d classes $(find gen -name R.java)
echo "127.0.0.1 reader.example" > hosts
[ -f nais.p12 ] || keytool -genkeypair -keyalg RSA -alias nais -dname CN=reader.example -ext SAN=dns:reader.example \
  -validity 3650 -storetype PKCS12 -keystore nais.p12 -storepass naisnais -keypass naisnais >/dev/null
