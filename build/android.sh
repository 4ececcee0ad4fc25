#!/usr/bin/env bash
# Android build steps that Maven has no plugin for: AAR classes onto the class path, the
# pull-to-refresh apklib's sources, and the resources linked by aapt2 with R.java's ids.
set -euo pipefail
AAPT2=$1
FRAMEWORK_RES=$2
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/aar-jars $T/generated-sources/r $T/res-flat $T/test-classes/com/android/tools

# Maven puts no AAR on a class path: unzip each AAR's classes.jar into target/classes.
for aar in $T/aars/*.aar; do
	name=$(basename "$aar" .aar)
	if unzip -qo "$aar" classes.jar -d "$T/aar-jars/$name" 2>/dev/null; then
		unzip -qo "$T/aar-jars/$name/classes.jar" -d $T/classes -x 'META-INF/*' || [ $? -eq 11 ]
	fi
done

# The apklib holds sources and res only. PullToRefreshWebView and extras/ need FloatMath,
# gone from API 35, and nothing here uses them.
rm -rf $T/ptr
unzip -qo $T/aars/*pulltorefresh*.apklib -d $T/ptr
rm -rf $T/ptr/src/com/handmark/pulltorefresh/library/extras \
	$T/ptr/src/com/handmark/pulltorefresh/library/PullToRefreshWebView.java

# R.java stays as committed: its ids become aapt2's stable ids.
awk '/public static final class/ { type = $5 }
	/public static final int / && type != "styleable" {
		sub(";", "", $7); printf "com.jalnebex.quanminkuaidi:%s/%s = 0x%08x\n", type, $5, $7 }' \
	src/main/java/com/jalnebex/quanminkuaidi/R.java > $T/stable-ids.txt

$AAPT2 compile --dir $T/ptr/res -o $T/res-flat/ptr.zip
$AAPT2 compile --dir src/main/res -o $T/res-flat/app.zip
rm -rf $T/generated-sources/r/*
$AAPT2 link -o $T/resources.ap_ -I "$FRAMEWORK_RES" --manifest src/main/AndroidManifest.xml \
	--stable-ids $T/stable-ids.txt -A src/main/assets --auto-add-overlay \
	$T/res-flat/ptr.zip -R $T/res-flat/app.zip \
	--java $T/generated-sources/r --custom-package com.handmark.pulltorefresh.library

# Robolectric finds the manifest, resources and assets through this file.
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.jalnebex.quanminkuaidi
PROPS

# The stand-in's TLS key for the app's four backend hosts. The tests' JVM trusts it through
# javax.net.ssl.trustStore in pom.xml's argLine.
[ -f $T/stub-tls.p12 ] || keytool -genkeypair -keystore $T/stub-tls.p12 -storetype PKCS12 -storepass stub-tls \
	-alias stub -keyalg RSA -validity 3650 -dname CN=www.delivery.example \
	-ext SAN=dns:www.delivery.example,dns:www.courier-app.example,dns:www.shop.example,dns:www.shop-server.example
