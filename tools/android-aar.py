#!/usr/bin/env python3
"""Maven helper (exec-maven-plugin, generate-sources): makes the project's AAR dependencies usable
by kotlinc, surefire and Robolectric, with no Android SDK.
  1. classes.jar (+ libs/*.jar) of every AAR -> target/classes (main AARs) or target/test-classes
     (test-only AARs); META-INF/services files are merged.
  2. res/ of the app and of every AAR -> one resource table, target/resources.ap_, made by Debian's
     aapt (aapt1) against the API-29 framework-res.apk.  R.java for the app comes from aapt; each
     AAR package gets an R class with the fields named in its R.txt and the app's final ids (as the
     Android Gradle plugin does).  All are compiled by javac into target/classes.  A small generic
     filter makes AAR resources acceptable to aapt1 (fix_values / fix_xml / keep_dir).
  3. target/test-classes/com/android/tools/test_config.properties for Robolectric.
usage: android-aar.py BASEDIR MAIN_AARS_FILE TEST_AARS_FILE [MIN_SDK TARGET_SDK]  (files: path-separator
lists, as written by maven-dependency-plugin:build-classpath; the SDK levels go into the manifest
when it has no <uses-sdk>).  Env: AAPT, ANDROID_FRAMEWORK_RES."""
import hashlib, os, re, shutil, subprocess, sys, zipfile

AAPT = os.environ.get('AAPT', 'aapt')
FRAMEWORK = os.environ.get('ANDROID_FRAMEWORK_RES', '/usr/share/android-framework-res/framework-res.apk')
FRAMEWORK_API = 29   # the API level of Debian's framework-res.apk (Android 10)
base, main_list, test_list = sys.argv[1:4]
uses_sdk = (f'<uses-sdk android:minSdkVersion="{sys.argv[4]}" android:targetSdkVersion="{sys.argv[5]}"/>'
            if len(sys.argv) > 5 else '')
tgt = os.path.join(base, 'target')
manifest = os.path.join(base, 'src/main/AndroidManifest.xml')
app_res = os.path.join(base, 'src/main/res')
app_assets = os.path.join(base, 'src/main/assets')
classes, test_classes = os.path.join(tgt, 'classes'), os.path.join(tgt, 'test-classes')
work = os.path.join(tgt, 'android')                      # unpacked AAR res, generated R.java
ap_ = os.path.join(tgt, 'resources.ap_')

def read_list(f):
    s = open(f).read().strip()
    return [p for p in s.split(os.pathsep) if p.endswith('.aar')] if s else []
aars = [(p, classes) for p in read_list(main_list)] + [(p, test_classes) for p in read_list(test_list)]

# ---- up-to-date check: inputs = AAR paths + app manifest/res/assets file stamps --------------
def tree_stamp(d):
    out = []
    for root, _, files in ([(os.path.dirname(d), None, [os.path.basename(d)])] if os.path.isfile(d) else os.walk(d)):
        for f in files:
            p = os.path.join(root, f); st = os.stat(p); out.append(f'{p}:{st.st_size}:{st.st_mtime_ns}')
    return sorted(out)
stamp = hashlib.sha256('\n'.join(sys.argv + [p + '>' + d for p, d in aars] + tree_stamp(app_res) + tree_stamp(app_assets)
                                  + tree_stamp(manifest) + [open(__file__).read()]).encode()).hexdigest()
stamp_file, outputs_file = os.path.join(work, 'stamp'), os.path.join(work, 'outputs.txt')
if (os.path.exists(stamp_file) and open(stamp_file).read() == stamp and os.path.exists(outputs_file)
        and all(os.path.exists(p) for p in open(outputs_file).read().splitlines())):
    print('[android-aar] up to date'); sys.exit(0)
if os.path.exists(outputs_file):   # forget what a previous run extracted (a dependency may be gone)
    for p in open(outputs_file).read().splitlines():
        if os.path.isfile(p): os.remove(p)
shutil.rmtree(work, ignore_errors=True); os.makedirs(work)
written = []

# ---- framework public resources (to drop references aapt1 cannot link) ------------------------
fw_public = set()
for line in subprocess.run([AAPT, 'dump', 'resources', FRAMEWORK], capture_output=True, text=True, check=True).stdout.splitlines():
    m = re.match(r'\s+spec resource 0x\w+ android:(\w+)/(\S+): flags=0x40000000', line)
    if m: fw_public.add((m.group(1), m.group(2)))
fixes = {'id': 0, 'attr': 0, 'dir': 0}
def fw_ok(typ, name):
    ok = (typ, name) in fw_public
    if not ok: fixes['attr'] += 1
    return ok

def fix_values(xml):
    # aapt2-only shorthand <id name="x"/>  ->  <item type="id" name="x"/>
    xml, n = re.subn(r'<id\s+name="([^"]+)"\s*(/>|>\s*</id>)', r'<item name="\1" type="id"/>', xml)
    fixes['id'] += n
    # <attr name="android:X"/> in declare-styleable, <item name="android:X"> in styles: X must exist in API 29
    xml = re.sub(r'\s*<attr\s+name="android:(\w+)"\s*/>', lambda m: m.group(0) if fw_ok('attr', m.group(1)) else '', xml)
    xml = re.sub(r'\s*<item\s+name="android:(\w+)"[^>]*>[^<]*</item>', lambda m: m.group(0) if fw_ok('attr', m.group(1)) else '', xml)
    return xml
def fix_xml(xml):
    # attributes android:X="..." (layouts, drawables, color state lists) that API 29 does not know
    return re.sub(r'\s+android:(\w+)="[^"]*"', lambda m: m.group(0) if fw_ok('attr', m.group(1)) else '', xml)
def keep_dir(d):
    m = re.search(r'-v(\d+)$', d)
    return not (m and int(m.group(1)) > FRAMEWORK_API)   # e.g. values-v31 names API-31 framework colours

owner, dups = {}, []
def extract_jar(data, dest, services, aar):
    import io
    with zipfile.ZipFile(io.BytesIO(data)) as z:
        for e in z.infolist():
            n = e.filename
            if e.is_dir() or n.upper().startswith('META-INF/MANIFEST') or re.match(r'META-INF/.*\.(SF|RSA|DSA|EC)$', n, re.I):
                continue
            if n.startswith('META-INF/services/'):
                services.setdefault((dest, n), []).append(z.read(e)); continue
            p = os.path.join(dest, n); os.makedirs(os.path.dirname(p), exist_ok=True)
            b = z.read(e)
            if p in owner and n.endswith('.class'):   # the same class in two AARs: a version skew
                with open(p, 'rb') as f:
                    if f.read() != b: dups.append(f'{n} ({os.path.basename(owner[p])}, {os.path.basename(aar)})')
            owner[p] = aar
            with open(p, 'wb') as f: f.write(b)
            written.append(p)

def copy_res(src_files, dest_res):   # [(relative 'res/<dir>/<file>', bytes)] -> filtered copy
    for n, data in src_files:
        parts = n.split('/')
        if len(parts) != 3 or not keep_dir(parts[1]):
            fixes['dir'] += 1; continue
        if n.endswith('.xml'):
            text = data.decode('utf-8')
            data = (fix_values(text) if parts[1].startswith('values') else fix_xml(text)).encode('utf-8')
        p = os.path.join(dest_res, *parts[1:]); os.makedirs(os.path.dirname(p), exist_ok=True)
        with open(p, 'wb') as f: f.write(data)

r_txt, res_dirs, asset_dirs, services = {}, [], [], {}
if os.path.isdir(app_res):
    copy_res([(os.path.join('res', os.path.relpath(os.path.join(r, f), app_res)).replace(os.sep, '/'), open(os.path.join(r, f), 'rb').read())
              for r, _, fs in os.walk(app_res) for f in fs], os.path.join(work, 'app', 'res'))
    res_dirs.append(os.path.join(work, 'app', 'res'))
for i, (aar, dest) in enumerate(aars):
    name = '%03d-%s' % (i, os.path.basename(aar)[:-4])
    with zipfile.ZipFile(aar) as z:
        names = z.namelist()
        for n in names:
            if n == 'classes.jar' or (n.startswith('libs/') and n.endswith('.jar')):
                extract_jar(z.read(n), dest, services, aar)
        if 'AndroidManifest.xml' in names and 'R.txt' in names:
            m = re.search(r'package="([^"]+)"', z.read('AndroidManifest.xml').decode('utf-8'))
            if m: r_txt[m.group(1)] = r_txt.get(m.group(1), '') + z.read('R.txt').decode('utf-8')
        copy_res([(n, z.read(n)) for n in names if n.startswith('res/') and not n.endswith('/')], os.path.join(work, name, 'res'))
        for n in names:
            if n.startswith('assets/') and not n.endswith('/'):
                p = os.path.join(work, name, n); os.makedirs(os.path.dirname(p), exist_ok=True)
                with open(p, 'wb') as f: f.write(z.read(n))
    if os.path.isdir(os.path.join(work, name, 'res')): res_dirs.append(os.path.join(work, name, 'res'))
    if os.path.isdir(os.path.join(work, name, 'assets')): asset_dirs.append(os.path.join(work, name, 'assets'))
for (dest, n), parts in services.items():
    p = os.path.join(dest, n); os.makedirs(os.path.dirname(p), exist_ok=True)
    with open(p, 'wb') as f: f.write(b'\n'.join(x.rstrip(b'\n') for x in parts) + b'\n')
    written.append(p)

if dups:
    print(f'[android-aar] WARNING: {len(dups)} classes differ between AARs (align their versions in pom.xml), e.g.:\n  '
          + '\n  '.join(dups[:10]))

# ---- aapt: one resource table + R.java for the app; R classes for every AAR package ----------
gen = os.path.join(work, 'gen'); os.makedirs(gen)
app_pkg = re.search(r'package="([^"]+)"', open(manifest).read()).group(1)
# Robolectric reads activities, providers, the theme ... from the binary manifest in the resource apk
# and the SDK levels from the text manifest: both get the app's manifest minus android: attributes
# newer than API 29 (fix_xml), with <uses-sdk> added when it has none (Gradle would add it).
aapt_manifest = os.path.join(work, 'AndroidManifest.xml')
text = fix_xml(open(manifest).read()).replace('${applicationId}', app_pkg)
if '<uses-sdk' not in text: text = re.sub(r'(<manifest\b[^>]*>)', lambda m: m.group(1) + '\n    ' + uses_sdk, text, count=1)
with open(aapt_manifest, 'w') as f: f.write(text)
cmd = [AAPT, 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors', '-M', aapt_manifest,
       '-I', FRAMEWORK, '-J', gen, '--output-text-symbols', work, '-F', ap_]
for d in res_dirs: cmd += ['-S', d]      # first -S wins: the app's res, then AARs in Maven's order
assets = ([app_assets] if os.path.isdir(app_assets) else []) + asset_dirs
if assets:   # aapt1 takes one -A: merge
    merged = os.path.join(work, 'assets')
    for a in reversed(assets): shutil.copytree(a, merged, dirs_exist_ok=True)
    cmd += ['-A', merged]
r = subprocess.run(cmd, capture_output=True, text=True)
if r.returncode: sys.exit('[android-aar] aapt failed:\n' + r.stdout + r.stderr)
# Library R classes, as the Android Gradle plugin makes them: the fields named in the AAR's R.txt,
# with the app's final ids (R.txt lines: "int string foo 0x7f..", "int[] styleable Bar { .. }").
ids = {}
for line in open(os.path.join(work, 'R.txt')):
    t, typ, name, val = line.rstrip('\n').split(' ', 3)
    ids[(typ, name)] = (t, val)
for pkg, rtxt in sorted(r_txt.items()):
    if pkg == app_pkg: continue
    fields = {}
    for line in rtxt.splitlines():
        parts = line.split(' ', 3)
        if len(parts) == 4 and (parts[1], parts[2]) in ids:
            t, val = ids[(parts[1], parts[2])]
            fields.setdefault(parts[1], set()).add(f'public static final {t} {parts[2]} = {val};' if t == 'int'
                                                   else f'public static final int[] {parts[2]} = {val};')
    java = f'package {pkg};\npublic final class R {{\n' + ''.join(
        f'  public static final class {typ} {{\n' + ''.join(f'    {fl}\n' for fl in sorted(fl_)) + '  }\n'
        for typ, fl_ in sorted(fields.items())) + '}\n'
    d = os.path.join(gen, *pkg.split('.')); os.makedirs(d, exist_ok=True)
    with open(os.path.join(d, 'R.java'), 'w') as f: f.write(java)
srcs = [os.path.join(root, f) for root, _, fs in os.walk(gen) for f in fs if f.endswith('.java')]
# the app's own R.java is given in src/main/java (its ids pinned by res/values/public.xml): compile only that one
srcs = [s for s in srcs if os.path.relpath(s, gen) != os.path.join(*app_pkg.split('.'), 'R.java')]
subprocess.run(['javac', '-nowarn', '-encoding', 'UTF-8', '-d', classes] + srcs, check=True)
written += [os.path.join(classes, os.path.relpath(s, gen))[:-5] + '.class' for s in srcs]

# ---- Robolectric's build-system API --------------------------------------------------------
cfg = os.path.join(test_classes, 'com/android/tools/test_config.properties')
os.makedirs(os.path.dirname(cfg), exist_ok=True)
with open(cfg, 'w') as f:
    f.write(f'android_merged_manifest={aapt_manifest}\nandroid_resource_apk={ap_}\nandroid_custom_package={app_pkg}\n')
written += [ap_, cfg]
open(outputs_file, 'w').write('\n'.join(written))
open(stamp_file, 'w').write(stamp)
print(f'[android-aar] {len(aars)} AARs, {len(res_dirs)} with res, R classes for {len(r_txt) + 1} packages; '
      f'aapt1 fixes: {fixes["id"]} <id/> rewritten, {fixes["attr"]} unknown android: attrs dropped, '
      f'{fixes["dir"]} files in -v30+ dirs skipped')
