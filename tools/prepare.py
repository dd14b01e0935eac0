"""Prepares what Maven can't do for an Android build: run before `mvn test`.

Maven puts no AAR on a class path, so each AAR of the dependency tree gets its classes.jar
written as the artifact's .jar in the local repository (for jar-typed references) or unpacked
into target/classes (for aar-typed ones). The app's res and every AAR's res are then linked by
Debian's aapt into target/res.apk for Robolectric, with R classes for the library packages.
"""
import io, os, pathlib, re, shutil, subprocess, zipfile

repo = pathlib.Path.home() / ".m2/repository"
target = pathlib.Path("target")
dep = "org.apache.maven.plugins:maven-dependency-plugin:3.8.1:"

needed = ["/usr/bin/aapt", "/usr/share/android-framework-res", "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"]
if not all(map(os.path.exists, needed)):
    # The PdfDocument stand-in in stubs/ writes its texts in DejaVu Sans.
    subprocess.run("apt-get update -qq && apt-get install -y -qq aapt android-framework-res fonts-dejavu-core", shell=True, check=True)
target.mkdir(exist_ok=True)
subprocess.run(["mvn", "-B", "-q", dep + "tree", "-DoutputFile=target/tree.txt"], check=True)
found = set(re.findall(r"([\w.-]+):([\w.-]+):(jar|aar):([\w.-]+):\w+", (target / "tree.txt").read_text()))

def path(g, a, v, ext):
    return repo / g.replace(".", "/") / a / v / f"{a}-{v}.{ext}"

aars = sorted(f for f in found if "<packaging>aar</packaging>" in path(f[0], f[1], f[3], "pom").read_text())
# One fetch a round: a project holds one version of an artifact, and the tree may name two.
todo = sorted({(g, a, v) for g, a, _, v in aars})
while todo:
    batch = list({(g, a): (g, a, v) for g, a, v in todo}.values())
    todo = [f for f in todo if f not in batch]
    fetch = "".join(f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version><type>aar</type>"
                    "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
                    for g, a, v in batch)
    (target / "fetch.xml").write_text(
        '<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion><groupId>x</groupId>'
        f"<artifactId>fetch</artifactId><version>1</version><dependencies>{fetch}</dependencies></project>")
    subprocess.run(["mvn", "-B", "-q", "-f", "target/fetch.xml", dep + "resolve"], check=True)

res, packages = ["src/main/res"], set()
for g, a, kind, v in aars:
    with zipfile.ZipFile(path(g, a, v, "aar")) as aar:
        names = aar.namelist()
        # Kotlin multiplatform root modules have no classes.jar and publish a real .jar: left as they are.
        if "classes.jar" in names and kind == "jar" and not path(g, a, v, "jar").exists():
            path(g, a, v, "jar").write_bytes(aar.read("classes.jar"))
        if "classes.jar" in names and kind == "aar":
            zipfile.ZipFile(io.BytesIO(aar.read("classes.jar"))).extractall(target / "classes")
        files = [n for n in names if n.startswith("res/") and not n.endswith("/")]
        if not files or str(target / "res" / a) in res:
            continue
        packages.add(re.search(r'package="([\w.]+)"', aar.read("AndroidManifest.xml").decode()).group(1))
        res.append(str(target / "res" / a))
        for name in files:
            out = target / "res" / a / name[4:]
            out.parent.mkdir(parents=True, exist_ok=True)
            data = aar.read(name)
            if name.endswith(".xml"):
                # Debian's aapt rejects <id name=".."/>, the form that newer AARs use, and its framework
                # (API 29) has no android:lStar, which androidx.core's ColorStateListItem names.
                data = re.sub(rb'<attr name="android:lStar" ?/>', b"", data.replace(b"<id name=", b'<item type="id" name='))
            out.write_bytes(data)

shutil.rmtree(target / "gen", ignore_errors=True)
(target / "gen").mkdir()
command = ["aapt", "package", "-f", "--auto-add-overlay", "-M", "src/main/AndroidManifest.xml",
           "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", "target/res.apk", "-m", "-J", "target/gen",
           "--extra-packages", ":".join(sorted(packages))]
subprocess.run(command + [arg for r in res for arg in ("-S", r)], check=True)
# The app's own R.java stays in src/main/java with its ids; only the libraries' R classes are built here.
(target / "gen/store/tastyplay/tiledesk/R.java").unlink()
subprocess.run(["javac", "-nowarn", "-d", "target/classes"] + [str(p) for p in (target / "gen").rglob("*.java")], check=True)
