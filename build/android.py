#!/usr/bin/env python3
"""Android build steps that Maven has no plugin for, run in generate-sources.

1. target/kotlin-src: links to every file of src/main/java except those build/excluded.txt names
   (the files that don't compile yet, and those kept out for good; see README.md).
2. Each AAR of target/aar-files: unpacked; its classes.jar and libs/*.jar into target/classes.
3. aapt (Debian's) links src/main/res with the AARs' resources against framework-res.apk into
   target/resources.ap_, and writes R for the app and an R per library package.
"""
import fnmatch, glob, os, re, shutil, subprocess, sys, zipfile

base = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else '.')
target = os.path.join(base, 'target')
APP = 'com.daldario.zongzi'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'


def link_sources():
    src = os.path.join(base, 'src/main/java')
    out = os.path.join(target, 'kotlin-src')
    patterns = []
    with open(os.path.join(base, 'build/excluded.txt')) as f:
        for line in f:
            line = line.split('#')[0].strip()
            if line:
                patterns.append(line)
    shutil.rmtree(out, ignore_errors=True)
    for root, _, files in os.walk(src):
        for name in files:
            path = os.path.join(root, name)
            rel = os.path.relpath(path, src)
            if any(fnmatch.fnmatch(rel, p) or rel.startswith(p.rstrip('*')) and p.endswith('/**') for p in patterns):
                continue
            dest = os.path.join(out, rel)
            os.makedirs(os.path.dirname(dest), exist_ok=True)
            os.symlink(path, dest)


def fix_resources(res):
    for path in glob.glob(os.path.join(res, '**', '*.xml'), recursive=True):
        with open(path, encoding='utf-8') as f:
            text = f.read()
        fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        fixed = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r'\1', fixed)
        fixed = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r'<attr \1', fixed)
        if os.sep + 'layout' in path:
            fixed = fixed.replace('"@id/', '"@+id/')
        if fixed != text:
            with open(path, 'w', encoding='utf-8') as f:
                f.write(fixed)


def unpack_aars():
    """Returns [(package, res folder or None)] for each AAR."""
    classes = os.path.join(target, 'classes')
    os.makedirs(classes, exist_ok=True)
    libs = []
    for aar in sorted(glob.glob(os.path.join(target, 'aar-files', '*.aar'))):
        name = os.path.basename(aar)[:-4]
        out = os.path.join(target, 'aars', name)
        stamp = os.path.join(out, '.done')
        if not os.path.exists(stamp):
            shutil.rmtree(out, ignore_errors=True)
            with zipfile.ZipFile(aar) as z:
                z.extractall(out)
            for jar in [os.path.join(out, 'classes.jar')] + glob.glob(os.path.join(out, 'libs', '*.jar')):
                if os.path.exists(jar):
                    with zipfile.ZipFile(jar) as z:
                        for entry in z.namelist():
                            if not entry.startswith('META-INF/') or entry.startswith('META-INF/services/') or entry.endswith('.kotlin_module'):
                                z.extract(entry, classes)
            if os.path.isdir(os.path.join(out, 'res')):
                fix_resources(os.path.join(out, 'res'))
            open(stamp, 'w').close()
        with open(os.path.join(out, 'AndroidManifest.xml'), encoding='utf-8') as f:
            package = re.search(r'package="([^"]+)"', f.read()).group(1)
        res = os.path.join(out, 'res')
        libs.append((package, res if os.path.isdir(res) and os.listdir(res) else None))
    return libs


def run_aapt(libs):
    gen = os.path.join(target, 'generated-sources', 'r')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', os.path.join(base, 'src/main/AndroidManifest.xml'),
           '-S', os.path.join(base, 'src/main/res')]
    for _, res in libs:
        if res:
            cmd += ['-S', res]
    assets = os.path.join(base, 'src/main/assets')
    if os.path.isdir(assets):
        cmd += ['-A', assets]
    cmd += ['-I', FRAMEWORK, '-J', gen, '-F', os.path.join(target, 'resources.ap_')]
    subprocess.run(cmd, check=True)
    r_path = os.path.join(gen, *APP.split('.'), 'R.java')
    with open(r_path, encoding='utf-8') as f:
        text = f.read()
    with open(r_path, 'w', encoding='utf-8') as f:
        f.write(text.replace('public static final class', 'public static class'))
    inner = re.findall(r'public static final class (\w+)', text)
    for package in sorted({p for p, _ in libs if p != APP}):
        folder = os.path.join(gen, *package.split('.'))
        os.makedirs(folder, exist_ok=True)
        body = ''.join(f'    public static final class {c} extends {APP}.R.{c} {{}}\n' for c in inner)
        with open(os.path.join(folder, 'R.java'), 'w', encoding='utf-8') as f:
            f.write(f'package {package};\n\npublic final class R {{\n{body}}}\n')


link_sources()
run_aapt(unpack_aars())
