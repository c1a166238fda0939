#!/usr/bin/env python3
# Android resource step of the Maven build (run by exec-maven-plugin in generate-sources, after
# maven-dependency-plugin copied the AARs to target/aar):
#  1. unzip each AAR to target/aar-x/<name>, put its classes.jar (and libs/*.jar) into target/classes,
#     patch copies of its values for aapt v1;
#  2. aapt (v1, Debian) -> app R (ids static final) in target/generated-sources/r, target/R.txt, target/resources.ap_;
#  3. an R class for each library package, restricted to the names in the library's own R.txt;
#  4. com/android/tools/test_config.properties for Robolectric in target/test-classes.
import os, re, subprocess, sys, zipfile

base, target = sys.argv[1], sys.argv[2]
APP_PKG = "ralleren.bsd.backseat"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
manifest = os.path.join(base, "src/main/AndroidManifest.xml")
classes = os.path.join(target, "classes")
gen = os.path.join(target, "generated-sources/r")
os.makedirs(classes, exist_ok=True)
os.makedirs(gen, exist_ok=True)


def extract_jar(data, dest):
    with zipfile.ZipFile(data) as jar:
        for e in jar.namelist():
            if not e.startswith("META-INF/") and not e.endswith("/"):
                jar.extract(e, dest)


def patch_values(res):
    for d in os.listdir(res):
        if not d.startswith("values"):
            continue
        for f in os.listdir(os.path.join(res, d)):
            p = os.path.join(res, d, f)
            s = open(p, encoding="utf-8").read()
            t = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
            t = re.sub(r'<attr\s[^>]*?name="android:([^"]+)"[^>]*?/>', r'<attr name="android:\1"/>', t)
            if t != s:
                open(p, "w", encoding="utf-8").write(t)


libs = []  # (package, R.txt path, res dir or None)
aar_dir = os.path.join(target, "aar")
marker = os.path.join(classes, ".aar-classes")
done = set(open(marker).read().split()) if os.path.exists(marker) else set()
for aar in sorted(os.listdir(aar_dir) if os.path.isdir(aar_dir) else []):
    if not aar.endswith(".aar"):
        continue
    out = os.path.join(target, "aar-x", aar[:-4])
    if not os.path.isdir(out):
        with zipfile.ZipFile(os.path.join(aar_dir, aar)) as z:
            z.extractall(out)
        if os.path.isdir(os.path.join(out, "res")):
            patch_values(os.path.join(out, "res"))
    if aar not in done:
        jars = [os.path.join(out, "classes.jar")]
        if os.path.isdir(os.path.join(out, "libs")):
            jars += [os.path.join(out, "libs", j) for j in os.listdir(os.path.join(out, "libs")) if j.endswith(".jar")]
        for j in jars:
            if os.path.exists(j):
                extract_jar(j, classes)
        done.add(aar)
    pkg = re.search(r'package="([^"]+)"', open(os.path.join(out, "AndroidManifest.xml"), encoding="utf-8").read()).group(1)
    res = os.path.join(out, "res")
    libs.append((pkg, os.path.join(out, "R.txt"), res if os.path.isdir(res) and os.listdir(res) else None))
open(marker, "w").write("\n".join(sorted(done)))

# 2. aapt: the app's res first, then the libraries' (overlays allowed)
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
       "-M", manifest, "-S", os.path.join(base, "src/main/res")]
for _, _, res in libs:
    if res:
        cmd += ["-S", res]
assets = os.path.join(base, "src/main/assets")
if os.path.isdir(assets):
    cmd += ["-A", assets]
cmd += ["-I", FRAMEWORK, "-J", gen, "--output-text-symbols", target, "-F", os.path.join(target, "resources.ap_")]
r = subprocess.run(cmd)
if r.returncode != 0:
    sys.exit("aapt failed: " + " ".join(cmd))

# 3. library R classes from the merged R.txt, only with the names each library declares
merged = {}
for line in open(os.path.join(target, "R.txt")):
    kind, typ, name, value = line.rstrip("\n").split(" ", 3)
    merged[(typ, name)] = (kind, value)
by_pkg = {}
for pkg, rtxt, _ in libs:
    if pkg == APP_PKG or not os.path.exists(rtxt):
        continue
    for line in open(rtxt):
        parts = line.split(" ", 3)
        if len(parts) == 4 and (parts[1], parts[2]) in merged:
            by_pkg.setdefault(pkg, set()).add((parts[1], parts[2]))
for pkg, names in by_pkg.items():
    types = {}
    for typ, name in sorted(names):
        types.setdefault(typ, []).append(name)
    src = ["package %s;\n\npublic final class R {" % pkg]
    for typ, ns in sorted(types.items()):
        src.append("    public static final class %s {" % typ)
        for n in ns:
            kind, value = merged[(typ, n)]
            src.append("        public static %s %s = %s;" % (kind, n, value))
        src.append("    }")
    src.append("}\n")
    d = os.path.join(gen, *pkg.split("."))
    os.makedirs(d, exist_ok=True)
    open(os.path.join(d, "R.java"), "w").write("\n".join(src))

# 4. Robolectric's view of the app (binary resources)
tc = os.path.join(target, "test-classes/com/android/tools")
os.makedirs(tc, exist_ok=True)
with open(os.path.join(tc, "test_config.properties"), "w") as f:
    f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
            % (manifest, os.path.join(target, "resources.ap_"), APP_PKG))
