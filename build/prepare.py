#!/usr/bin/env python3
"""Run by Maven in generate-sources (pom.xml): Maven cannot use AARs, so this unpacks their classes into
target/classes (test-only AARs into target/test-classes), merges their res/ with src/main/res through aapt,
compiles the R classes and writes Robolectric's test_config.properties."""
import glob, os, re, shutil, subprocess, zipfile

T = os.path.abspath('target')
FW = '/usr/share/android-framework-res/framework-res.apk'
MANIFEST, ASSETS = os.path.abspath('src/main/AndroidManifest.xml'), os.path.abspath('src/main/assets')
STAMP = f'{T}/classes/.aars-unpacked'  # skip the slow unpacking until pom.xml changes
FRESH = os.path.exists(STAMP) and os.path.getmtime(STAMP) > os.path.getmtime('pom.xml')
if not FRESH:
    shutil.rmtree(f'{T}/aar-res', True)
shutil.rmtree(f'{T}/gen', True)

def write(path, data):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)

def unpack(aar, dest):
    """Copies the AAR's jars into dest, returns (package, res dir or None)."""
    name = os.path.basename(aar)[:-4]
    with zipfile.ZipFile(aar) as z:
        for jar in [] if FRESH else [e for e in z.namelist() if e == 'classes.jar' or re.match(r'libs/.*\.jar$', e)]:
            with zipfile.ZipFile(z.open(jar)) as j:
                for e in j.namelist():
                    if e.endswith('/') or e.endswith('module-info.class'):
                        continue
                    out = f'{dest}/{e}'
                    if e.endswith('.kotlin_module'):  # several AARs ship the same module name
                        out = f'{dest}/META-INF/{name}-{os.path.basename(jar)}.kotlin_module'
                    write(out, j.read(e))
        package = re.search(r'package="([^"]+)"', z.read('AndroidManifest.xml').decode()).group(1)
        res = [e for e in z.namelist() if e.startswith('res/') and not e.endswith('/')]
        for e in [] if FRESH else res:
            data = z.read(e)
            if '/values' in e:  # this aapt reads neither <id name=..> nor the API 31 attr android:lStar
                data = re.sub(rb'<id name="([^"]+)"\s*/>', rb'<item type="id" name="\1"/>', data)
                data = re.sub(rb'<attr name="android:lStar"\s*/>', b'', data)
            write(f'{T}/aar-res/{name}/{e}', data)
    return package, (f'{T}/aar-res/{name}/res' if res else None)

main = sorted(glob.glob(f'{T}/aar/main/*.aar'))
libs = [unpack(a, f'{T}/classes') for a in main]
names = {os.path.basename(a) for a in main}
for a in sorted(glob.glob(f'{T}/aar/test/*.aar')):
    if os.path.basename(a) not in names:
        unpack(a, f'{T}/test-classes')

open(STAMP, 'w').close()

cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', MANIFEST, '-I', FW, '-S', 'src/main/res']
for _, res in libs:
    if res:
        cmd += ['-S', res]
if os.path.isdir(ASSETS):
    cmd += ['-A', ASSETS]
os.makedirs(f'{T}/gen')
packages = sorted({p for p, _ in libs})
subprocess.run(cmd + ['-J', f'{T}/gen', '--extra-packages', ':'.join(packages), '-F', f'{T}/resources.ap_'], check=True)
subprocess.run(['javac', '--release', '17', '-nowarn', '-d', f'{T}/classes']
               + glob.glob(f'{T}/gen/**/R.java', recursive=True), check=True)

os.makedirs(f'{T}/test-classes/com/android/tools', exist_ok=True)
with open(f'{T}/test-classes/com/android/tools/test_config.properties', 'w') as f:
    f.write(f'android_merged_manifest={MANIFEST}\nandroid_merged_assets={ASSETS}\n'
            f'android_resource_apk={T}/resources.ap_\nandroid_custom_package=com.quaritra.drive\n')
