#!/usr/bin/env python3
"""Build step run by Maven (generate-sources) in place of the Android Gradle plugin.

1. Unpacks every AAR listed in target/aars.txt: its classes.jar and libs/*.jar go into target/classes.
2. Copies each library's res/ under target/, adapted for Debian's aapt (v1), and runs one aapt package
   over the app's res and the libraries' res: R.java for the library packages into
   target/generated-sources/r (the app's committed R.java stays), the resource apk into target/app.ap_.
3. Writes com/android/tools/test_config.properties, which points Robolectric at that apk and the manifest.
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, "target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
MANIFEST = os.path.join(ROOT, "src", "main", "AndroidManifest.xml")
APP_RES = os.path.join(ROOT, "src", "main", "res")
APK = os.path.join(TARGET, "app.ap_")
SKIPPED = re.compile(r"META-INF/.*\.(SF|RSA|DSA)$|META-INF/MANIFEST\.MF$|(^|/)module-info\.class$")


def unpack_classes(jar, classes):
    with zipfile.ZipFile(jar) as z:
        for name in z.namelist():
            if not name.endswith("/") and not SKIPPED.search(name):
                z.extract(name, classes)


def adapt_values(text):
    text = re.sub(r"<id\s+name=", '<item type="id" name=', text)
    text = re.sub(r'<attr [^>]*name="android:[^>]*>', lambda m: re.sub(r'\s*format="[^"]*"', "", m.group(0)), text)
    return text


def copy_res(src, dst):
    """A library's res/ for aapt v1: no -v30+ folders, <id> as <item>, no android:lStar."""
    ids = set()
    for folder in os.listdir(src):
        match = re.search(r"-v(\d+)", folder)
        if match and int(match.group(1)) >= 30:
            continue
        os.makedirs(os.path.join(dst, folder), exist_ok=True)
        for name in os.listdir(os.path.join(src, folder)):
            path = os.path.join(src, folder, name)
            if not name.endswith(".xml"):
                shutil.copy(path, os.path.join(dst, folder, name))
                continue
            with open(path, encoding="utf-8") as f:
                text = f.read()
            text = re.sub(r'\s+android:lStar="[^"]*"', "", text)
            text = re.sub(r'<attr name="android:lStar"\s*/>', "", text)
            if folder.startswith("values"):
                text = adapt_values(text)
            ids.update(re.findall(r"@\+id/([\w.]+)", text))
            with open(os.path.join(dst, folder, name), "w", encoding="utf-8") as f:
                f.write(text)
    if ids:
        os.makedirs(os.path.join(dst, "values"), exist_ok=True)
        with open(os.path.join(dst, "values", "plus_ids.xml"), "w", encoding="utf-8") as f:
            f.write("<resources>\n%s</resources>\n" % "".join(
                '<item type="id" name="%s"/>\n' % i for i in sorted(ids)))


def main():
    classes = os.path.join(TARGET, "classes")
    os.makedirs(classes, exist_ok=True)
    with open(os.path.join(TARGET, "aars.txt")) as f:
        aars = [p for p in f.read().strip().split(os.pathsep) if p]
    res_dirs, packages = [], []
    for aar in aars:
        name = os.path.basename(aar)[:-4]
        out = os.path.join(TARGET, "aar", name)
        if not os.path.isdir(out):
            with zipfile.ZipFile(aar) as z:
                z.extractall(out)
            libs = os.path.join(out, "libs")
            jars = [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith(".jar")] if os.path.isdir(libs) else []
            for jar in [os.path.join(out, "classes.jar")] + jars:
                if os.path.exists(jar):
                    unpack_classes(jar, classes)
        r_txt = os.path.join(out, "R.txt")
        if not os.path.exists(r_txt) or os.path.getsize(r_txt) == 0:
            continue
        with open(os.path.join(out, "AndroidManifest.xml"), encoding="utf-8") as f:
            packages.append(re.search(r'package="([^"]+)"', f.read()).group(1))
        if os.path.isdir(os.path.join(out, "res")):
            res = os.path.join(TARGET, "aar-res", name)
            if not os.path.isdir(res):
                copy_res(os.path.join(out, "res"), res)
            res_dirs.append(res)

    generated = os.path.join(TARGET, "generated-sources", "r")
    shutil.rmtree(generated, ignore_errors=True)
    os.makedirs(generated)
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", MANIFEST, "-S", APP_RES]
    for res in res_dirs:
        command += ["-S", res]
    assets = os.path.join(ROOT, "src", "main", "assets")
    if os.path.isdir(assets):
        command += ["-A", assets]
    command += ["-I", FRAMEWORK, "-J", generated, "--custom-package", packages[0],
                "--extra-packages", ":".join(packages[1:]), "-F", APK]
    subprocess.run(command, check=True)

    # core reads this attribute, which API 29's framework-res lacks: it points at core's own lStar.
    core_r = os.path.join(generated, "androidx", "core", "R.java")
    with open(core_r, encoding="utf-8") as f:
        text = f.read()
    if "ColorStateListItem_android_lStar" not in text:
        text = re.sub(r"(public static (final )?int ColorStateListItem_lStar\s*=\s*\d+;)",
                      lambda m: m.group(1) + "\n" + m.group(1).replace("_lStar", "_android_lStar"), text)
        with open(core_r, "w", encoding="utf-8") as f:
            f.write(text)

    config = os.path.join(TARGET, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.galdevex.app\n"
                % (MANIFEST, APK))


if __name__ == "__main__":
    sys.exit(main())
