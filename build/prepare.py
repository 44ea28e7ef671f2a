#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): unpacks the AARs that Maven copied to target/aar,
puts their classes where javac and surefire find them, makes their resources readable by Debian's
aapt (v1), and links them with the app's res/ into R sources (target/generated-sources/r) and the
resource apk that Robolectric reads (its test_config.properties)."""
import glob, os, re, shutil, subprocess, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, 'target')
MANIFEST = os.path.join(ROOT, 'src/main/AndroidManifest.xml')
APP_RES = os.path.join(ROOT, 'src/main/res')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
APK = os.path.join(TARGET, 'resources.apk')
R_DIR = os.path.join(TARGET, 'generated-sources/r')


def newest(paths):
    """The latest change among paths and the files of the app's res/."""
    stamps = [os.path.getmtime(p) for p in paths]
    for folder, _, files in os.walk(APP_RES):
        stamps += [os.path.getmtime(os.path.join(folder, f)) for f in files]
    return max(stamps)


def unpack_classes(aar, out):
    """Extracts classes.jar and libs/*.jar of one AAR into the folder out."""
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == 'classes.jar' or (name.startswith('libs/') and name.endswith('.jar')):
                with z.open(name) as jar, zipfile.ZipFile(jar) as inner:
                    for entry in inner.namelist():
                        if not entry.startswith('META-INF/') or entry.endswith('.kotlin_module'):
                            inner.extract(entry, out)


def patch(res):
    """Rewrites what aapt v1 rejects in one AAR's res folder."""
    for folder in os.listdir(res):
        version = re.search(r'-v(\d+)', folder)
        if version and int(version.group(1)) >= 30:
            shutil.rmtree(os.path.join(res, folder))
    files = glob.glob(os.path.join(res, '*', '*.xml'))
    macros = {}
    for path in files:
        text = open(path, encoding='utf-8').read()
        for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text):
            macros[name] = value
    for path in files:
        text = original = open(path, encoding='utf-8').read()
        if '/values' in path:
            text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', text)
            text = text.replace('<attr name="android:lStar"/>', '<attr format="float" name="android_lStar"/>')
            text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            text = re.sub(r'<dimen name="([^"]+)">(\d+%)</dimen>', r'<item type="dimen" name="\1">\2</item>', text)
            text = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', text)
            text = re.sub(r'<attr name="(android:[^"]+)" format="[^"]*"', r'<attr name="\1"', text)
        if '/layout' in path:
            text = text.replace('"@id/', '"@+id/')
        while '@macro/' in text:
            text = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], text)
        if text != original:
            open(path, 'w', encoding='utf-8').write(text)


def main():
    aars = sorted(glob.glob(os.path.join(TARGET, 'aar/main/*.aar')))
    main_names = {os.path.basename(a) for a in aars}
    tests = [a for a in sorted(glob.glob(os.path.join(TARGET, 'aar/test/*.aar')))
             if os.path.basename(a) not in main_names]
    stamp = os.path.join(TARGET, 'aar/unpacked')
    if not os.path.exists(stamp) or os.path.getmtime(stamp) < os.path.getmtime(os.path.join(ROOT, 'pom.xml')):
        for aar in aars:
            unpack_classes(aar, os.path.join(TARGET, 'classes'))
        for aar in tests:
            unpack_classes(aar, os.path.join(TARGET, 'test-classes'))
        open(stamp, 'w').close()
    if not os.path.exists(APK) or os.path.getmtime(APK) < newest([MANIFEST, stamp]):
        res_dirs, packages = [APP_RES], []
        for aar in aars:
            out = os.path.join(TARGET, 'aar/res', os.path.basename(aar)[:-4])
            shutil.rmtree(out, ignore_errors=True)
            with zipfile.ZipFile(aar) as z:
                names = [n for n in z.namelist() if n.startswith('res/') and not n.endswith('/')]
                if not names:
                    continue
                z.extractall(out, names)
                packages.append(re.search(r'package="([^"]+)"', z.read('AndroidManifest.xml').decode()).group(1))
            patch(os.path.join(out, 'res'))
            res_dirs.append(os.path.join(out, 'res'))
        shutil.rmtree(R_DIR, ignore_errors=True)
        os.makedirs(R_DIR)
        command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', MANIFEST, '-I', FRAMEWORK,
                   '-J', R_DIR, '-F', APK, '--extra-packages', ':'.join(packages)]
        for res in res_dirs:
            command += ['-S', res]
        subprocess.run(command, check=True)
        for path in glob.glob(os.path.join(R_DIR, '**/R.java'), recursive=True):
            text = open(path, encoding='utf-8').read()
            open(path, 'w', encoding='utf-8').write(re.sub(r'/\*.*?\*/', '', text, flags=re.S))
    config = os.path.join(TARGET, 'test-classes/com/android/tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n'
                % (MANIFEST, APK, 'br.com.dordanex.rvsaplicativo'))


if __name__ == '__main__':
    main()
