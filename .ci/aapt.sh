# Builds target/resources.ap_ and the R classes of the app and its libraries (pom.xml runs it).
set -e
T=target; S=""; P=""
for d in $T/libres/*/; do d=${d%/}; n=$(basename $d); S="$S -S $d/res"; P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $T/aar/$n/AndroidManifest.xml | head -1)"; done
mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r --extra-packages ${P#:} -F $T/resources.ap_
# The committed R.java holds the app's ids; aapt's copy would clash with it.
rm -f $T/generated-sources/r/ch/inss/aimobile/R.java
