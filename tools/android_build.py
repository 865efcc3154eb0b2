#!/usr/bin/env python3
"""Build step run by Maven in generate-sources: brings the AARs to javac, aapt and Robolectric.

- unzips each AAR's classes.jar and libs/*.jar into target/classes (test AARs: target/test-classes);
- rewrites the AAR resources that Debian's aapt v1 cannot read;
- runs aapt once over the app's res and every AAR's res, giving R classes and resources.ap_;
- writes the test_config.properties that Robolectric reads.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, "target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def unpack_jar(data_or_path, dest):
    with zipfile.ZipFile(data_or_path) as z:
        for n in z.namelist():
            if n.endswith("/") or n.startswith("META-INF/versions") or n.endswith("module-info.class") \
                    or n == "META-INF/MANIFEST.MF":
                continue
            out = os.path.join(dest, n)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            with open(out, "wb") as f:
                f.write(z.read(n))


def unpack_aar(aar, work, classes):
    name = os.path.splitext(os.path.basename(aar))[0]
    d = os.path.join(work, name)
    shutil.rmtree(d, ignore_errors=True)
    with zipfile.ZipFile(aar) as z:
        z.extractall(d)
    for jar in [os.path.join(d, "classes.jar")] + glob.glob(os.path.join(d, "libs", "*.jar")):
        if os.path.exists(jar):
            unpack_jar(jar, classes)
    return d


MACRO = re.compile(r'<macro name="([^"]+)">([^<]*)</macro>')


def fix_res(res):
    for sub in os.listdir(res):
        m = re.search(r"-v(\d+)$", sub)
        if m and int(m.group(1)) >= 30:
            shutil.rmtree(os.path.join(res, sub))
    macros = {}
    for f in glob.glob(os.path.join(res, "values*", "*.xml")):
        for k, v in MACRO.findall(open(f, encoding="utf-8").read()):
            macros[k] = v.strip()
    for f in glob.glob(os.path.join(res, "*", "*.xml")):
        t = open(f, encoding="utf-8").read()
        o = t
        values = os.path.basename(os.path.dirname(f)).startswith("values")
        if values:
            t = t.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
            t = re.sub(r'<id name="([^"]+)"\s*/>', r'<item name="\1" type="id"/>', t)
            t = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r"\1", t)
            t = re.sub(r'<attr\s+format="[^"]*"\s+(name="android:[^"]+")', r"<attr \1", t)
            t = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item name="\1" type="dimen">\2</item>', t)
            t = MACRO.sub("", t)
        else:
            t = t.replace('"@id/', '"@+id/')
        if macros:
            t = re.sub(r"@macro/([A-Za-z0-9_]+)", lambda m: macros.get(m.group(1), m.group(0)), t)
        if t != o:
            open(f, "w", encoding="utf-8").write(t)


def main():
    classes = os.path.join(T, "classes")
    test_classes = os.path.join(T, "test-classes")
    work = os.path.join(T, "aar-unpacked")
    os.makedirs(classes, exist_ok=True)
    os.makedirs(test_classes, exist_ok=True)
    main_aars = sorted(glob.glob(os.path.join(T, "aar", "main", "*.aar")))
    main_names = {os.path.basename(a) for a in main_aars}
    res_dirs, packages = [], []
    for aar in main_aars:
        d = unpack_aar(aar, work, classes)
        res = os.path.join(d, "res")
        if os.path.isdir(res) and os.listdir(res):
            fix_res(res)
            res_dirs.append(res)
        man = os.path.join(d, "AndroidManifest.xml")
        if os.path.exists(man):
            m = re.search(r'package="([^"]+)"', open(man, encoding="utf-8").read())
            if m and m.group(1) not in packages:
                packages.append(m.group(1))
    for aar in sorted(glob.glob(os.path.join(T, "aar", "test", "*.aar"))):
        if os.path.basename(aar) not in main_names:
            unpack_aar(aar, work, test_classes)

    gen = os.path.join(T, "generated-sources", "r")
    os.makedirs(gen, exist_ok=True)
    os.makedirs(os.path.join(T, "android"), exist_ok=True)
    apk = os.path.join(T, "android", "resources.ap_")
    manifest = os.path.join(ROOT, "src", "main", "AndroidManifest.xml")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", manifest, "-S", os.path.join(ROOT, "src", "main", "res")]
    for r in res_dirs:
        cmd += ["-S", r]
    assets = os.path.join(ROOT, "src", "main", "assets")
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    cmd += ["-I", FRAMEWORK, "--extra-packages", ":".join(packages), "-J", gen, "-F", apk]
    subprocess.run(cmd, check=True)

    cfg = os.path.join(test_classes, "com", "android", "tools")
    os.makedirs(cfg, exist_ok=True)
    with open(os.path.join(cfg, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
                % (manifest, apk, "com.syterex.assistantTrigger"))


if __name__ == "__main__":
    sys.exit(main())
