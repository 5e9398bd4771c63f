#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, puts their classes on the class path and
# runs Debian's aapt over the app's, Capacitor's and the AARs' res. Run by Maven from the project
# root with Capacitor's src/main folder as the argument.
set -euo pipefail
capacitor=$1
target=target
rm -rf "$target/aar" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/generated-sources/r" "$target/classes" "$target/test-classes"

resources=()
packages=com.getcapacitor.android
for scope in main test; do
    classes=$target/classes
    [ "$scope" = test ] && classes=$target/test-classes
    for aar in "$target/aars/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        dir=$target/aar/$(basename "$aar" .aar)
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -qo "$jar" -d "$classes"
        done
        if [ "$scope" = main ] && [ -d "$dir/res" ]; then
            # aapt 1 wants <item type="id" .../> where newer AARs write <id .../>.
            find "$dir/res" -path '*/values*' -name '*.xml' \
                -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
            resources+=(-S "$dir/res")
            packages=$packages:$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        fi
    done
done

aapt package -f -m --auto-add-overlay \
    -I /usr/share/android-framework-res/framework-res.apk \
    -M src/main/AndroidManifest.xml \
    -S src/main/res -S "$capacitor/res" "${resources[@]}" \
    -A "$capacitor/assets" \
    -F "$target/resources.ap_" \
    -J "$target/generated-sources/r" \
    --extra-packages "$packages"

# The app's committed R.java is the one compiled.
rm "$target/generated-sources/r/com/selravik/tv/launcher/ui/R.java"
