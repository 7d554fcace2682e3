#!/usr/bin/env python3
"""The part of an Android build that Maven lacks. Unpacks the jars and AARs that coursier listed
(target/libraries.txt, plus those given as arguments) into target/classes, merges the AARs'
manifests into the app's, makes R and the resource apk with Debian's aapt, compiles R into
target/classes and tells Robolectric where the merged manifest and the resource apk are."""
import glob, os, re, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

A, TOOLS = "{http://schemas.android.com/apk/res/android}", "{http://schemas.android.com/tools}"
ET.register_namespace("android", A[1:-1])
CLASSES, APP = "target/classes", "com.belrevan.app"


def manifest(path):
    root = ET.fromstring(open(path, encoding="utf-8").read().replace("${applicationId}", APP))
    for e in root.iter():
        for k in [k for k in e.attrib if k.startswith(TOOLS)]:
            del e.attrib[k]
    return root


def merge(into, node):
    """Adds node's children to into; an element of the same tag and name is merged, not repeated."""
    for c in node:
        same = [e for e in into if e.tag == c.tag and e.get(A + "name") == c.get(A + "name")]
        merge(same[0], c) if same else into.append(c)


app, res, packages = manifest("src/main/AndroidManifest.xml"), ["src/main/res"], []
libraries = sorted(set(open("target/libraries.txt").read().split()) | set(sys.argv[1:]))
for n, library in enumerate(libraries):
    if library.endswith(".jar"):
        zipfile.ZipFile(library).extractall(CLASSES)
        continue
    aar = f"target/aar/{n}/"
    zipfile.ZipFile(library).extractall(aar)
    if os.path.exists(aar + "classes.jar"):
        zipfile.ZipFile(aar + "classes.jar").extractall(CLASSES)
    lib = manifest(aar + "AndroidManifest.xml")
    merge(app, lib)
    if os.path.exists(aar + "R.txt") and os.path.getsize(aar + "R.txt"):
        packages.append(lib.get("package"))
    if os.path.isdir(aar + "res"):
        res.append(aar + "res")
        # aapt1 knows neither aapt2's <id name="x"/> nor API 31's android:lStar
        for f in glob.glob(aar + "res/*/*.xml"):
            text = open(f, encoding="utf-8").read()
            fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item name="\1" type="id"/>', text)
            fixed = re.sub(r'\s*android:lStar="[^"]*"|\s*<attr name="android:lStar"\s*/>', "", fixed)
            if fixed != text:
                open(f, "w", encoding="utf-8").write(fixed)

os.makedirs("target/gen", exist_ok=True)
ET.ElementTree(app).write("target/AndroidManifest.xml", encoding="utf-8", xml_declaration=True)
subprocess.run(["aapt", "package", "-f", "-m", "--auto-add-overlay", "-J", "target/gen",
                "-M", "target/AndroidManifest.xml", "-I", "/usr/share/android-framework-res/framework-res.apk",
                "--extra-packages", ":".join(sorted(set(packages))), "-F", "target/resources.apk"]
               + [a for r in res for a in ("-S", r)], check=True)
subprocess.run(["javac", "-nowarn", "-d", CLASSES] + glob.glob("target/gen/**/*.java", recursive=True), check=True)
os.makedirs("target/test-classes/com/android/tools", exist_ok=True)
with open("target/test-classes/com/android/tools/test_config.properties", "w") as f:
    f.write(f"android_merged_manifest={os.path.abspath('target/AndroidManifest.xml')}\n"
            f"android_resource_apk={os.path.abspath('target/resources.apk')}\n"
            f"android_custom_package={APP}\n")
