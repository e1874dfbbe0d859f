#!/usr/bin/env python3
"""Unpacks the AARs that Maven copied to target/aars, runs Debian's aapt over the app's and their res into
target/resources.ap_, writes the AARs' R classes for compiling, writes Robolectric's test_config.properties,
and fails when the app R that aapt writes disagrees with the tracked one on a name that the code uses."""
import glob, os, re, shutil, subprocess, sys, zipfile

APP = "com.zaldetra.oneoneseven"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
os.chdir(os.path.join(os.path.dirname(os.path.abspath(__file__)), ".."))
target = os.path.abspath("target")
classes, gen = os.path.join(target, "classes"), os.path.join(target, "generated-sources", "aapt")


def unpack_jar(data):
    with zipfile.ZipFile(data) as jar:
        for name in jar.namelist():
            if name.endswith(".class"):
                jar.extract(name, classes)


res_dirs, packages = [], []
for aar in sorted(glob.glob(os.path.join(target, "aars", "*.aar"))):
    out = os.path.join(target, "aar", os.path.basename(aar)[:-4])
    with zipfile.ZipFile(aar) as z:
        z.extractall(out)
    for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar")):
        if os.path.exists(jar):
            unpack_jar(jar)
    if os.path.isdir(os.path.join(out, "res")) and os.listdir(os.path.join(out, "res")):
        res_dirs.append(os.path.join(out, "res"))
    rtxt = os.path.join(out, "R.txt")
    if os.path.exists(rtxt) and os.path.getsize(rtxt) > 0:
        manifest = open(os.path.join(out, "AndroidManifest.xml"), encoding="utf-8").read()
        packages.append(re.search(r'package="([^"]+)"', manifest).group(1))

shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", "src/main/AndroidManifest.xml",
       "-S", "src/main/res"]
for d in res_dirs:
    cmd += ["-S", d]
cmd += ["-I", FRAMEWORK, "-J", gen, "-F", os.path.join(target, "resources.ap_")]
if packages:
    cmd += ["--extra-packages", ":".join(packages)]
subprocess.run(cmd, check=True)

# The tracked app R is compiled as it is; aapt's is kept aside to check it.
app_r = os.path.join(gen, *APP.split("."), "R.java")
written = os.path.join(target, "aapt-R.java")
shutil.move(app_r, written)


def ids(path):
    found, kind = {}, None
    for line in open(path, encoding="utf-8"):
        m = re.search(r"static final class (\w+)", line)
        if m:
            kind = m.group(1)
        m = re.search(r"int (\w+) ?= ?(0x[0-9a-fA-F]+);", line)
        if m and kind:
            found[kind + "." + m.group(1)] = int(m.group(2), 16)
    return found


tracked, generated = ids(os.path.join("src/main/java", *APP.split("."), "R.java")), ids(written)
used = set()
for root in ("src/main/java", "stubs"):
    for path in glob.glob(os.path.join(root, "**", "*.java"), recursive=True):
        if os.path.basename(path) != "R.java":
            text = open(path, encoding="utf-8").read()
            used.update(a + "." + b for a, b in re.findall(r"(?<![\w.])R\s*\.\s*(\w+)\s*\.\s*(\w+)", text))
wrong = sorted(n for n in used if n in tracked and generated.get(n) != tracked[n])
if wrong:
    sys.exit("aapt's R disagrees with the tracked R on: " + ", ".join(
        "%s (tracked 0x%08x, aapt %s)" % (n, tracked[n], hex(generated[n]) if n in generated else "missing")
        for n in wrong))

config = os.path.join(classes, "com", "android", "tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w") as f:
    f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n" % (
        os.path.abspath("src/main/AndroidManifest.xml"), os.path.join(target, "resources.ap_"), APP))
