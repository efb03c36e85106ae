#!/usr/bin/env bash
# Unzips the AARs that maven-dependency-plugin copied into target/aar (classes into target/classes,
# test AARs into target/test-classes) and runs aapt: R for the app and the libraries, and
# target/resources.ap_ for Robolectric. Called by the pom in generate-sources.
set -euo pipefail
cd "$(dirname "$0")"
framework_res=$1
t=target
mkdir -p $t/classes $t/test-classes $t/generated-sources/r
unpack() { # aar dir, classes destination
  local aar=$(ls "$1"/*.aar)
  [ -f "$1/AndroidManifest.xml" ] || unzip -qo "$aar" -d "$1"
  [ -f "$1/classes.jar" ] && unzip -qo "$1/classes.jar" -d "$2"
  for jar in "$1"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$2"; done
  return 0
}
for d in $t/aar/*/; do unpack "$d" $t/classes; done
for d in $t/aar-test/*/; do unpack "$d" $t/test-classes; done

# The app first, then each library before the libraries it depends on.
order="com.skyfishjy.ripplebackground_library com.facebook.android_facebook-login
 com.facebook.android_facebook-common com.facebook.android_facebook-core com.android.support_customtabs
 com.google.android.gms_play-services-auth com.google.android.gms_play-services-location
 com.google.android.gms_play-services-base com.google.android.gms_play-services-basement
 com.github.bumptech.glide_glide com.facebook.fresco_drawee ch.acra_acra
 com.android.support_design com.android.support_appcompat-v7 com.android.support_recyclerview-v7
 com.android.support_cardview-v7 com.android.support_transition com.android.support_support-v4
 com.android.support_support-media-compat com.android.support_support-core-ui
 com.android.support_swiperefreshlayout com.android.support_coordinatorlayout com.android.support_drawerlayout
 com.android.support_support-core-utils com.android.support_support-compat"
args=()
packages="ixmelor.com.common"
for lib in $order; do
  d=$t/aar/$lib
  [ -d "$d/res" ] || continue
  args+=(-S "$d/res")
  packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
packages="$packages:com.google.android.gms.common"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework_res" \
  -S src/main/res "${args[@]}" --extra-packages "$packages" \
  -J $t/generated-sources/r -F $t/resources.ap_
