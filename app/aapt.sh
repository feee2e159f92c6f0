#!/usr/bin/env bash
# Makes R for the app and its libraries, resources.ap_, the merged assets and Robolectric's
# test_config.properties. Run by the build from app/; needs Debian's aapt and android-framework-res.
set -e
top=$(cd .. && pwd); t=$PWD/target; aar=$top/aar/target/aar
rm -rf "$t/generated-sources/r" "$t/merged-assets"; mkdir -p "$t/generated-sources/r" "$t/merged-assets" "$t/test-classes/com/android/tools"
res=(-S "$top/src/main/res"); pkgs=com.norvezo.wya.production:com.google.android.gms
for d in "$aar"/*; do
    case $(basename "$d") in androidx.*) continue;; esac
    [ -d "$d/res" ] && res+=(-S "$d/res")
    [ -d "$d/assets" ] && cp -r "$d/assets/." "$t/merged-assets/"
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs="$pkgs:$p"
done
[ -d "$top/src/main/assets" ] && cp -r "$top/src/main/assets/." "$t/merged-assets/"
aapt package -f -m -J "$t/generated-sources/r" -F "$t/resources.ap_" -M "$top/src/main/AndroidManifest.xml" \
    "${res[@]}" -A "$t/merged-assets" -I /usr/share/android-framework-res/framework-res.apk \
    --auto-add-overlay --extra-packages "$pkgs"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_merged_assets=$t/merged-assets
PROPS
