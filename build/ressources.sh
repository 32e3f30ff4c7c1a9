#!/usr/bin/env bash
# Dépaquette les aar des bibliothèques (copiés par maven-dependency-plugin dans target/aar),
# met leurs classes dans target/classes, puis compile les ressources de l'app et des bibliothèques
# avec aapt2 : R des bibliothèques dans target/generated-sources/aapt, ressources dans target/ressources.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
cible=$PWD/target
aar=$cible/aar
mkdir -p "$cible/classes" "$cible/generated-sources/aapt" "$cible/test-classes/com/android/tools"
res=() paquets=()
for f in "$aar"/*.aar; do
	d=${f%.aar}
	if [ ! -d "$d" ]; then
		unzip -qo "$f" -d "$d"
		[ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$cible/classes" -x 'META-INF/*' 2>/dev/null || true
		for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$cible/classes" -x 'META-INF/*' 2>/dev/null || true; done
	fi
	if [ -d "$d/res" ]; then
		[ -f "$d/res.zip" ] || aapt2 compile --legacy --dir "$d/res" -o "$d/res.zip"
		res+=(-R "$d/res.zip")
		paquets+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
	fi
done
# les aar des tests seuls (androidx.test de Robolectric) : leurs classes dans target/test-classes
for f in "$aar"-test/*.aar; do
	[ -f "$aar/$(basename "$f")" ] || unzip -p "$f" classes.jar > "$cible/classes-test.jar"
	[ -f "$aar/$(basename "$f")" ] || unzip -qo "$cible/classes-test.jar" -d "$cible/test-classes" -x 'META-INF/*' 2>/dev/null || true
done
assets=(-A src/main/assets)
[ -d src/test/assets ] && assets+=(-A src/test/assets)
rm -f "$cible/app.zip"
aapt2 compile --dir src/main/res -o "$cible/app.zip"
aapt2 link --auto-add-overlay --manifest src/main/AndroidManifest.xml "${res[@]}" -R "$cible/app.zip" "${assets[@]}" \
	-I /usr/share/android-framework-res/framework-res.apk --java "$cible/generated-sources/aapt" \
	--extra-packages "$(IFS=:; echo "${paquets[*]}")" -o "$cible/ressources.ap_"
# le R de l'app reste celui de src/main/java
rm -f "$cible/generated-sources/aapt/cytetro/circuit/activities/R.java"
cat > "$cible/test-classes/com/android/tools/test_config.properties" <<FIN
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$cible/ressources.ap_
android_merged_assets=$PWD/src/main/assets
FIN
