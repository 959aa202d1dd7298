# Builds what Android's build tools would: unpacks the AARs that maven-dependency-plugin copied,
# puts their classes where the compiler and the tests find them, and links the app's resources
# with theirs through Debian's aapt into R.java and the resources file that Robolectric reads.
set -e
t=target
rm -rf $t/aar && mkdir -p $t/aar $t/classes $t/generated-sources/r
res= pkgs=
for a in $t/aars/*.aar; do
  d=$t/aar/$(basename $a .aar)
  unzip -qo $a -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $t/classes
  [ -n "$(ls $d/res 2>/dev/null)" ] || continue
  # aapt v1 rejects <id> tags in values, format= on android: attributes and forward @id/ references.
  find $d/res -name '*.xml' | xargs sed -i -E -e 's/<id name=/<item type="id" name=/g' \
    -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' -e 's/"@id\//"@+id\//g'
  res="$res -S $d/res"
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
aapt package -f -m --auto-add-overlay --extra-packages ${pkgs#:} -M src/main/AndroidManifest.xml \
  -S src/main/res $res -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/app.apk
