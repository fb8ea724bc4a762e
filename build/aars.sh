#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (classes into target/classes, a test AAR's into
# target/test-classes), zips each web app of src/main/web into target/assets, and runs Debian's aapt
# over src/main/res and the AARs' res: R goes to target/generated-sources/r, the linked resources to
# target/resources.ap_ (read by Robolectric through test_config.properties).
set -euo pipefail
T=target
rm -rf "$T/aar" "$T/generated-sources/r" "$T/assets"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/assets"

res_args=()
packages=()

# appcompat-v7's res, $1: its layouts (its code casts their views to its own classes) renamed
# appcompat_v7_*, and of the rest only what androidx's res lack: files of other names, one-line values.
appcompat_v7_res() {
    local res=$1 f file line
    for f in "$res"/layout*/*.xml; do
        sed -i 's/@layout\//@layout\/appcompat_v7_/g' "$f"
        mv "$f" "${f%/*}/appcompat_v7_${f##*/}"
    done
    grep -hE '^ *<(bool|color|dimen|integer|string) name="[^"]*">[^<]*</' "$res"/values/values.xml |
        while read -r line; do
            grep -qs "name=\"$(sed 's/.*name="\([^"]*\)".*/\1/' <<<"$line")\"" "$T"/aar/androidx.*/res/values/values.xml ||
                echo "$line"
        done > "$T/dropped.xml"
    rm -rf "$res"/values*
    for f in "$res"/*/*; do
        file=${f##*/}
        if compgen -G "$T/aar/androidx.*/res/*/${file%%.*}.*" >/dev/null; then rm "$f"; fi
    done
    mkdir "$res/values"
    { echo '<resources>'; cat "$T/dropped.xml"; echo '</resources>'; } > "$res/values/values.xml"
}

for aar in "$T"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$T/aar/$name"
    unzip -qo "$aar" -d "$dir"
    out="$T/classes"
    case "$name" in androidx.test.*) out="$T/test-classes" ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/*' >/dev/null 2>&1
    done
    # The support library's res are androidx core's under the same names (with clashing attribute
    # formats): only androidx's go to aapt, and R is made for both packages. appcompat-v7's code
    # (uCrop's screen) needs its own layouts, and resources that androidx's appcompat dropped.
    case "$name" in
        com.android.support.appcompat-v7-*) appcompat_v7_res "$dir/res" ;;
        com.android.support.*|android.arch.*) rm -rf "$dir/res" ;;
    esac
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt1 does not know these aapt2-only forms
        find "$dir/res" -name '*.xml' -exec sed -i \
            -e 's/<id name=/<item type="id" name=/g' \
            -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
            -e 's/"@id\//"@+id\//g' {} +
        res_args+=(-S "$dir/res")
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages+=("$pkg")
done

for web in src/main/web/*/; do
    id=$(basename "$web")
    (cd "$web" && zip -qr -X "../../../../$T/assets/$id.zip" .)
done
[ -d src/main/assets ] && cp -r src/main/assets/. "$T/assets/"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
    -J "$T/generated-sources/r" -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
    -A "$T/assets" -F "$T/resources.ap_"

# appcompat-v7's R points its layouts at their appcompat_v7_* copies
r="$T/generated-sources/r/android/support/v7/appcompat/R.java"
sed -n 's/.* int appcompat_v7_\([a-z0-9_]*\)=\(0x[0-9a-f]*\);/\/class layout {\/,\/^    }\/s|int \1=0x[0-9a-f]*;|int \1=\2;|/p' "$r" > "$T/appcompat-v7.sed"
sed -i -f "$T/appcompat-v7.sed" "$r"
