#!/usr/bin/env bash
# Build step, run by maven-antrun-plugin: unpacks each AAR that maven-dependency-plugin copied,
# then links the app's and the AARs' resources with Debian's aapt into every R class and
# target/resources.ap_, which Robolectric loads.
set -euo pipefail
shopt -s nullglob
target=$1 framework=$2
aars=$target/aar gen=$target/generated-sources/r lstar=$target/lstar
rm -rf "$aars" "$gen" "$lstar"
mkdir -p "$aars" "$gen" "$lstar/res/values"
res=() packages=()
for aar in "$target"/aars/*.aar; do
    dir=$aars/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    [ -d "$dir/res" ] || continue
    # aapt v1 rejects <id name="…"/> in values files.
    for values in "$dir"/res/values*/*.xml; do
        sed -i 's/<id name=/<item type="id" name=/g' "$values"
    done
    res+=(-S "$dir/res")
done

# The API 29 framework-res.apk lacks android:lStar, which androidx.core uses: a tiny package
# declares it under its SDK 35 id.
echo '<manifest package="android"/>' > "$lstar/AndroidManifest.xml"
cat > "$lstar/res/values/attrs.xml" <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M "$lstar/AndroidManifest.xml" -S "$lstar/res" -I "$framework" -F "$lstar/lstar.apk"

extra=$(printf '%s\n' "${packages[@]}" | grep -v '^com\.brinezo\.tv$' | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I "$framework" -I "$lstar/lstar.apk" -J "$gen" -F "$target/resources.ap_" \
    -S src/main/res "${res[@]}" --extra-packages "$extra"
