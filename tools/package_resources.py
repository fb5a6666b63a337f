#!/usr/bin/env python3
"""Build step run by Maven (generate-sources), from the project's root.

Puts the classes of the androidx AARs and jars in target/deps on the class path (target/classes),
packages src/main/res with Debian's aapt into target/app.apk under the ids of the hand-written
R.java, compiles the androidx libraries' own R classes, and tells Robolectric where the apk and
manifest are (com/android/tools/test_config.properties).
"""
import glob
import io
import os
import re
import shutil
import struct
import subprocess
import zipfile

FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk"
R_JAVA = "src/main/java/xyz/zalrebex/app/R.java"
CLASSES = "target/classes"
# AARs whose code reads its own R at run time, with that R's package.
AAR_RES_PACKAGES = {
    "activity": "androidx.activity",
    "lifecycle-runtime": "androidx.lifecycle.runtime",
    "lifecycle-viewmodel": "androidx.lifecycle.viewmodel",
    "savedstate": "androidx.savedstate",
    "work-runtime": "androidx.work",
}
ATTR_TYPE = 0x01
# aapt v1 keeps type 0x01 for attr, so array (0x01 in R.java) is pinned here and swapped in after.
ARRAY_PINNED_TYPE = 0x02


def unpack_dependencies():
    extra_res = []
    for path in sorted(glob.glob("target/deps/*")):
        with zipfile.ZipFile(path) as archive:
            if path.endswith(".jar"):
                archive.extractall(CLASSES)
                continue
            with zipfile.ZipFile(io.BytesIO(archive.read("classes.jar"))) as classes:
                classes.extractall(CLASSES)
            name = re.sub(r"-[0-9][^-]*\.aar$", "", os.path.basename(path))
            if name in AAR_RES_PACKAGES:
                res = f"target/aar-res/{name}"
                for entry in archive.namelist():
                    if entry.startswith("res/") and entry.endswith(".xml"):
                        os.makedirs(os.path.dirname(f"{res}/{entry}"), exist_ok=True)
                        # aapt v1 does not know the <id name="x"/> shorthand.
                        text = re.sub(r"<id name=", '<item type="id" name=', archive.read(entry).decode())
                        with open(f"{res}/{entry}", "w") as out:
                            out.write(text)
                extra_res.append(f"{res}/res")
    return extra_res


def write_public_xml(res_dir):
    """Pins every resource to its id in R.java."""
    lines = []
    for type_name, body in re.findall(r"static final class (\w+) \{(.*?)\n  \}", open(R_JAVA).read(), re.S):
        for name, value in re.findall(r"int (\w+) = (0x\w+);", body):
            res_id = int(value, 16)
            if type_name == "array":
                res_id = res_id & 0xFF00FFFF | ARRAY_PINNED_TYPE << 16
            if type_name == "style":
                name = name.replace("_", ".")
            if type_name == "id":
                # aapt v1 pins only ids that a values file declares.
                lines.append(f'  <item type="id" name="{name}" />')
            lines.append(f'  <public type="{type_name}" name="{name}" id="0x{res_id:08x}" />')
    with open(f"{res_dir}/values/public.xml", "w") as out:
        out.write("<resources>\n" + "\n".join(lines) + "\n</resources>\n")


def swap_types(arsc, first, second):
    """Swaps two type ids in resources.arsc: in its type and typeSpec chunks, and the order of
    their names in the package's type string pool."""
    data = bytearray(arsc)
    package = 12 + struct.unpack_from("<I", data, 16)[0]
    package_header, package_size = struct.unpack_from("<HI", data, package + 2)
    type_strings = package + struct.unpack_from("<I", data, package + 268)[0]
    offsets = type_strings + struct.unpack_from("<H", data, type_strings + 2)[0]
    a, b = offsets + 4 * (first - 1), offsets + 4 * (second - 1)
    data[a:a + 4], data[b:b + 4] = data[b:b + 4], data[a:a + 4]
    chunk = package + package_header
    while chunk < package + package_size:
        chunk_type, _, chunk_size = struct.unpack_from("<HHI", data, chunk)
        if chunk_type in (0x0201, 0x0202) and data[chunk + 8] in (first, second):
            data[chunk + 8] = first + second - data[chunk + 8]
        chunk += chunk_size
    return bytes(data)


def package_resources(extra_res):
    res = "target/res"
    shutil.rmtree(res, ignore_errors=True)
    shutil.copytree("src/main/res", res)
    write_public_xml(res)
    shutil.rmtree("target/r", ignore_errors=True)
    os.makedirs("target/r")
    command = ["aapt", "package", "-f", "-M", "src/main/AndroidManifest.xml", "-S", res]
    for extra in extra_res:
        command += ["-S", extra]
    command += ["--auto-add-overlay", "--non-constant-id",
                "--extra-packages", ":".join(AAR_RES_PACKAGES.values()),
                "-I", FRAMEWORK_RES, "-F", "target/app.apk", "-m", "-J", "target/r"]
    subprocess.run(command, check=True)

    with zipfile.ZipFile("target/app.apk") as apk:
        entries = [(info, apk.read(info)) for info in apk.infolist()]
    with zipfile.ZipFile("target/app.apk", "w") as apk:
        for info, content in entries:
            if info.filename == "resources.arsc":
                content = swap_types(content, ATTR_TYPE, ARRAY_PINNED_TYPE)
            apk.writestr(info, content)

    # The app's own R is R.java; only the androidx libraries' R classes are compiled.
    androidx_r = glob.glob("target/r/androidx/**/R.java", recursive=True)
    subprocess.run(["javac", "-d", CLASSES] + androidx_r, check=True)


def main():
    os.makedirs(CLASSES, exist_ok=True)
    package_resources(unpack_dependencies())
    config = f"{CLASSES}/com/android/tools/test_config.properties"
    os.makedirs(os.path.dirname(config), exist_ok=True)
    with open(config, "w") as out:
        out.write(f"android_resource_apk={os.path.abspath('target/app.apk')}\n"
                  f"android_merged_manifest={os.path.abspath('src/main/AndroidManifest.xml')}\n"
                  "android_custom_package=xyz.zalrebex.app\n")


if __name__ == "__main__":
    main()
