#!/usr/bin/env python3
"""Build step run by Maven before compiling (pom.xml, generate-sources).

Unpacks the AARs that copy-dependencies left in <target>/aars: their classes go into
<target>/classes (androidx.test's monitor into <target>/test-classes), their resources are
rewritten where Debian's API-29 aapt cannot read them, and aapt compiles the app's resources
with all of theirs into <target>/resources.ap_ and R.java for the app. Each library's own R class
is written from its R.txt with the final ids. Robolectric finds the manifest and resources
through com/android/tools/test_config.properties on the test class path.
Usage: prepare_android.py <project dir> <target dir>
"""
import io
import os
import re
import shutil
import subprocess
import sys
import zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "com.calranex.wifi_analyzer"
TEST_ONLY = ("monitor-",)

project, target = (os.path.abspath(p) for p in sys.argv[1:3])
manifest = os.path.join(project, "src/main/AndroidManifest.xml")
app_res = os.path.join(project, "src/main/res")
aar_dir = os.path.join(target, "aars")
unpacked = os.path.join(target, "aar")
gen = os.path.join(target, "generated-sources/r")
apk = os.path.join(target, "resources.ap_")


def extract_jar(data, into):
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for entry in jar.namelist():
            if not entry.endswith("/") and entry != "META-INF/MANIFEST.MF":
                jar.extract(entry, into)


def unpack(aar):
    name = aar[:-len(".aar")]
    out = os.path.join(unpacked, name)
    if os.path.isdir(out):
        return name, out
    classes = os.path.join(target, "test-classes" if name.startswith(TEST_ONLY) else "classes")
    with zipfile.ZipFile(os.path.join(aar_dir, aar)) as z:
        for entry in z.namelist():
            if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                extract_jar(z.read(entry), classes)
            elif entry.startswith("res/") or entry in ("R.txt", "AndroidManifest.xml"):
                z.extract(entry, out)
    return name, out


def framework_attrs():
    dump = subprocess.run(["aapt", "dump", "resources", FRAMEWORK], capture_output=True, text=True).stdout
    return set(re.findall(r"spec resource 0x\w+ android:attr/(\w+):", dump))


def new_dir(dirname):
    """Drops resource directories qualified for API 30 and above."""
    m = re.search(r"-v(\d+)$", dirname)
    return m is not None and int(m.group(1)) >= 30


def rewrite_values(text, attrs, macros):
    def local_attr(m):
        name = m.group(1)
        if name in attrs:
            return m.group(0)
        fmt = "float" if name == "lStar" else "reference"
        return '<attr name="android_%s" format="%s"/>' % (name, fmt)
    text = re.sub(r'<attr name="android:(\w+)"\s*/>', local_attr, text)
    text = re.sub(r'(<attr name="android:\w+")\s+format="[^"]*"', r"\1", text)
    text = re.sub(r'<attr format="[^"]*"\s+(name="android:\w+")', r"<attr \1", text)
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" name="\1">\2</item>', text)
    text = re.sub(r'<macro name="[^"]+">[^<]*</macro>', "", text)
    return expand_macros(text, macros)


def expand_macros(text, macros):
    return re.sub(r"@macro/(\w+)", lambda m: macros[m.group(1)], text) if macros else text


def copy_res(name, src, attrs, macros):
    dest = os.path.join(target, "aar-res", name)
    if os.path.isdir(dest):
        return dest
    os.makedirs(dest)
    for dirname in os.listdir(src):
        if new_dir(dirname):
            continue
        os.makedirs(os.path.join(dest, dirname))
        for fname in os.listdir(os.path.join(src, dirname)):
            path = os.path.join(src, dirname, fname)
            out = os.path.join(dest, dirname, fname)
            if not fname.endswith(".xml"):
                shutil.copyfile(path, out)
                continue
            with open(path, encoding="utf-8") as f:
                text = f.read()
            if dirname.startswith("values"):
                text = rewrite_values(text, attrs, macros)
            else:
                text = expand_macros(text.replace('="@id/', '="@+id/'), macros)
            with open(out, "w", encoding="utf-8") as f:
                f.write(text)
    return dest


def collect_macros(res_dirs):
    macros = {}
    for res in res_dirs:
        values = os.path.join(res, "values")
        for fname in os.listdir(values) if os.path.isdir(values) else ():
            with open(os.path.join(values, fname), encoding="utf-8") as f:
                macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', f.read()))
    return macros


def res_order(name):
    for i, prefix in enumerate(("material-", "appcompat-")):
        if name.startswith(prefix):
            return (i, name)
    return (2, name)


def newest(path):
    times = [os.path.getmtime(path)]
    for root, _, files in os.walk(path):
        times.extend(os.path.getmtime(os.path.join(root, f)) for f in files)
    return max(times)


def parse_symbols(path):
    symbols = {}
    with open(path) as f:
        for line in f:
            parts = line.split(" ", 3)
            if len(parts) == 4:
                symbols[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return symbols


def write_r(package, names, final):
    classes = {}
    for key in names:
        if key in final:
            java_type, value = final[key]
            classes.setdefault(key[0], []).append(
                "    public static %s %s = %s;\n" % (java_type, key[1], value))
    out = os.path.join(gen, package.replace(".", "/"))
    os.makedirs(out, exist_ok=True)
    with open(os.path.join(out, "R.java"), "w") as f:
        f.write("package %s;\n\npublic final class R {\n" % package)
        for res_type in sorted(classes):
            f.write("  public static final class %s {\n%s  }\n" % (res_type, "".join(classes[res_type])))
        f.write("}\n")


def main():
    libs = [unpack(aar) for aar in sorted(os.listdir(aar_dir)) if aar.endswith(".aar")]
    libs = [(n, d) for n, d in libs if not n.startswith(TEST_ONLY)]
    with_res = sorted((n for n, d in libs if os.path.isdir(os.path.join(d, "res"))), key=res_order)
    attrs = framework_attrs()
    macros = collect_macros([os.path.join(unpacked, n, "res") for n in with_res])
    res_dirs = [copy_res(n, os.path.join(unpacked, n, "res"), attrs, macros) for n in with_res]

    inputs = max(newest(app_res), os.path.getmtime(manifest), os.path.getmtime(__file__))
    if not os.path.exists(apk) or os.path.getmtime(apk) < inputs:
        os.makedirs(gen, exist_ok=True)
        cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest, "-S", app_res]
        for res in res_dirs:
            cmd += ["-S", res]
        cmd += ["-I", FRAMEWORK, "-J", gen, "--output-text-symbols", target, "-F", apk + ".tmp"]
        subprocess.run(cmd, check=True)
        final = parse_symbols(os.path.join(target, "R.txt"))
        packages = {}
        for name, d in libs:
            r_txt = os.path.join(d, "R.txt")
            if not os.path.exists(r_txt):
                continue
            with open(os.path.join(d, "AndroidManifest.xml"), encoding="utf-8") as f:
                package = re.search(r'package="([^"]+)"', f.read()).group(1)
            packages.setdefault(package, set()).update(parse_symbols(r_txt))
        for package, names in packages.items():
            if package != APP_PACKAGE:
                write_r(package, sorted(names), final)
        os.replace(apk + ".tmp", apk)

    config = os.path.join(target, "test-classes/com/android/tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
                % (manifest, apk, APP_PACKAGE))


main()
