#!/bin/bash
# Starts the Eclipse workbench with this plug-in, from target/ after 'mvn package'.
set -e
cd "$(dirname "$0")"
P=$PWD
rm -rf target/run target/batik
mkdir -p target/run target/batik
cd target/batik
for j in ../plugins/batik-*.jar ../plugins/xml-apis-ext-*.jar; do unzip -qo "$j"; done
rm -r META-INF
{
	echo 'Bundle-ManifestVersion: 2'
	echo 'Bundle-SymbolicName: org.apache.batik.css'
	echo 'Bundle-Version: 1.19.0'
	echo 'DynamicImport-Package: *'
	find . -name '*.class' -printf '%h\n' | sort -u | sed 's|^\./||;s|/|.|g;s|$|;version=1.3|' | paste -sd, \
		| sed 's/^/Export-Package: /' | fold -w 70 | sed '2,$s/^/ /'
} > ../manifest
jar cfm ../run/org.apache.batik.css.jar ../manifest .
cd "$P"
for j in target/run/*.jar target/plugins/*.jar target/*.jar; do
	case $j in */org.eclipse.osgi-*) continue ;; esac
	unzip -p "$j" META-INF/MANIFEST.MF 2>/dev/null | grep -q Bundle-SymbolicName || continue
	case $j in */org.apache.felix.scr-*) s=@start ;; *) s= ;; esac
	b="$b${b:+,}reference:file:$P/$j$s"
done
echo "osgi.bundles=$b" > target/run/config.ini
PATH="$P/stubs:$PATH" exec java -Dcom.velrator.help.bugreport.onlineFile="file:$P/stubs/Url3.ini" \
	-jar target/plugins/org.eclipse.osgi-*.jar -configuration target/run -data target/run/ws -consoleLog \
	-product org.eclipse.platform.ide -application org.eclipse.ui.ide.workbench "$@"
