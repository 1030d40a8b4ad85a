#!/usr/bin/env python3
"""The Android part of the build, which Maven runs in phase initialize (no Gradle nor Android SDK here).
Fetches the AndroidX libraries of build/android-libs.txt without their dependencies (their POMs don't
resolve together), unzips their classes onto the class path (tests: into target/test-classes), links the
app's and the libraries' resources with Debian's aapt into R classes, and writes Robolectric's config."""
import glob, json, os, re, subprocess, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, "target")
LIBS = os.path.join(TARGET, "android-libs")
OUT = os.path.join(TARGET, "android")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def entries():
    """(tests?, group, name, version, ext) for each library of the list."""
    for line in open(os.path.join(ROOT, "build", "android-libs.txt")):
        tests = line.startswith("tests:")
        group, version, *names = line.removeprefix("tests:").split()
        for name in names:
            yield tests, group, name.removesuffix(".jar"), version, "jar" if name.endswith(".jar") else "aar"


def fetch():
    deps = "".join(
        f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version><type>{t}</type>"
        "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
        for _, g, a, v, t in entries())
    os.makedirs(LIBS, exist_ok=True)
    with open(os.path.join(LIBS, "pom.xml"), "w") as f:
        f.write("<project><modelVersion>4.0.0</modelVersion><groupId>local</groupId><artifactId>android-libs</artifactId>"
                f"<version>1</version><dependencies>{deps}</dependencies></project>")
    subprocess.run(["mvn", "-B", "-q", "-f", os.path.join(LIBS, "pom.xml"),
                    "org.apache.maven.plugins:maven-dependency-plugin:3.6.1:copy-dependencies",
                    "-Dmdep.prependGroupId=true", "-DoutputDirectory=" + LIBS], check=True)


def unzip_classes(jar, dest):
    for info in jar.infolist():
        n = info.filename
        if not n.endswith("/") and n != "module-info.class" and not n.startswith(("META-INF/versions/", "META-INF/MANIFEST")):
            jar.extract(info, dest)


def unpack():
    """Returns the libraries' res folders, their packages, and the activities that test libraries declare."""
    res, packages, activities = [], [], []
    for tests, g, a, v, t in entries():
        dest = os.path.join(TARGET, "test-classes" if tests else "classes")
        with zipfile.ZipFile(os.path.join(LIBS, f"{g}.{a}-{v}.{t}")) as z:
            if t == "jar":
                unzip_classes(z, dest)
                continue
            for n in z.namelist():
                if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar")):
                    with zipfile.ZipFile(z.open(n)) as inner:
                        unzip_classes(inner, dest)
            manifest = z.read("AndroidManifest.xml").decode()
            if tests:
                activities += re.findall(r"<activity\b[^>]*/>|<activity\b.*?</activity>", manifest, re.S)
            names = [n for n in z.namelist() if n.startswith("res/") and not n.endswith("/")]
            if names:
                folder = os.path.join(LIBS, "res", f"{g}.{a}")
                z.extractall(folder, names)
                res.append(os.path.join(folder, "res"))
                packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
                # Debian's aapt (Android 10) knows neither aapt2's <id name=".."/> nor android:lStar (API 31)
                for path in glob.glob(os.path.join(folder, "res", "*", "*.xml")):
                    text = open(path).read()
                    fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item name="\1" type="id"/>', text)
                    fixed = "".join(l for l in fixed.splitlines(True) if "android:lStar" not in l)
                    if fixed != text:
                        open(path, "w").write(fixed)
    return res, packages, activities


def main():
    stamp = os.path.join(LIBS, "unpacked")
    if not os.path.exists(stamp):
        fetch()
        with open(stamp, "w") as f:
            json.dump(unpack(), f)
    res, packages, activities = json.load(open(stamp))
    os.makedirs(OUT, exist_ok=True)
    # No manifest merger: the test libraries' activities (ui-test-manifest's) join a build copy of the manifest
    manifest = open(os.path.join(ROOT, "src", "main", "AndroidManifest.xml")).read()
    manifest = manifest.replace("</application>", "".join(activities) + "</application>")
    with open(os.path.join(OUT, "AndroidManifest.xml"), "w") as f:
        f.write(manifest)
    gen = os.path.join(TARGET, "generated-sources", "r")
    os.makedirs(gen, exist_ok=True)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors", "-I", FRAMEWORK,
           "-M", os.path.join(OUT, "AndroidManifest.xml"), "-S", os.path.join(ROOT, "src", "main", "res")]
    for folder in res:
        cmd += ["-S", folder]
    cmd += ["--extra-packages", ":".join(packages), "-J", gen, "-F", os.path.join(OUT, "resources.ap_")]
    subprocess.run(cmd, check=True)
    subprocess.run(["javac", "-nowarn", "-d", os.path.join(TARGET, "classes")]
                   + glob.glob(os.path.join(gen, "**", "*.java"), recursive=True), check=True)
    config = os.path.join(TARGET, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write(f"android_merged_manifest={OUT}/AndroidManifest.xml\n"
                f"android_resource_apk={OUT}/resources.ap_\nandroid_custom_package=com.torritia.storeapk\n")


if __name__ == "__main__":
    main()
