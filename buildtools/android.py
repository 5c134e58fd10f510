#!/usr/bin/env python3
"""The Android steps of the Maven build, which no Maven plugin does without the Android Gradle plugin.

  android.py aars TARGET               unpack target/aar-files/*.aar: classes into TARGET/classes,
                                       res/ (aapt2-only syntax rewritten for aapt 1) into TARGET/aars
  android.py sources ROOT STAGE LIST   mirror ROOT/src/main/java less the files named in LIST into
                                       STAGE, keeping timestamps so that incremental builds hold
  android.py resources ROOT AARS TARGET
                                       link ROOT/src/main/res and every AAR's res with Debian's aapt,
                                       write R for the app package and for every library package and
                                       every package whose R the code uses (a package's R points a
                                       hidden name n at the app's resource <package>_n where there is
                                       one), and the Robolectric test config that points at the
                                       linked resources
"""
import hashlib, os, re, shutil, subprocess, sys, zipfile
from xml.dom import minidom

APP_PACKAGE = 'co.quateto.gap'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'


def write_if_changed(path, text):
    if os.path.exists(path) and open(path, encoding='utf-8').read() == text:
        return
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'w', encoding='utf-8') as f:
        f.write(text)


# ---------------------------------------------------------------------------------------------- aars

AAPT_ATTR_TYPES = {'vector': 'drawable', 'animated-vector': 'drawable', 'shape': 'drawable',
                   'selector': 'drawable', 'layer-list': 'drawable', 'objectAnimator': 'animator',
                   'animator': 'animator', 'set': 'animator', 'pathInterpolator': 'interpolator'}


def inline_aapt_attrs(res_dir, rel, text):
    """Moves each inline <aapt:attr> child into a file of its own and references it, as aapt2 does."""
    dom = minidom.parseString(text)
    root = dom.documentElement
    folder = os.path.dirname(rel)
    qualifiers = folder[folder.index('-'):] if '-' in folder else ''
    base = os.path.splitext(os.path.basename(rel))[0]
    count = 0
    while True:
        nodes = dom.getElementsByTagName('aapt:attr')
        if not nodes:
            break
        node = nodes[-1]
        child = next(c for c in node.childNodes if c.nodeType == c.ELEMENT_NODE)
        rtype = AAPT_ATTR_TYPES.get(child.tagName, folder.split('-')[0])
        name = f'{base}__{count}'
        count += 1
        for key, value in root.attributes.items():
            if key.startswith('xmlns:') and key != 'xmlns:aapt' and not child.hasAttribute(key):
                child.setAttribute(key, value)
        path = os.path.join(res_dir, rtype + qualifiers, name + '.xml')
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, 'w', encoding='utf-8') as f:
            f.write('<?xml version="1.0" encoding="utf-8"?>\n' + child.toxml())
        node.parentNode.setAttribute(node.getAttribute('name'), f'@{rtype}/{name}')
        node.parentNode.removeChild(node)
    return dom.toxml()


def rewrite_res(res_dir):
    """Rewrites the aapt2-only syntax of an AAR's res/ in place, the meaning kept."""
    for folder, _, files in os.walk(res_dir):
        for name in files:
            if not name.endswith('.xml'):
                continue
            path = os.path.join(folder, name)
            text = open(path, encoding='utf-8').read()
            new = text
            if os.path.basename(folder).startswith('values'):
                new = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', new)
                new = re.sub(r'<id\s+name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', new)

                def drop_format(m):
                    return re.sub(r'<attr\s+[^>]*name="android:[^"]+"[^>]*>',
                                  lambda a: re.sub(r'\s+format="[^"]*"', '', a.group(0)), m.group(0))
                new = re.sub(r'<declare-styleable.*?</declare-styleable>', drop_format, new, flags=re.S)
            if '<aapt:attr' in new:
                new = inline_aapt_attrs(res_dir, os.path.relpath(path, res_dir), new)
            if new != text:
                with open(path, 'w', encoding='utf-8') as f:
                    f.write(new)


def aars(target):
    source = os.path.join(target, 'aar-files')
    out = os.path.join(target, 'aars')
    classes = os.path.join(target, 'classes')
    files = sorted(f for f in os.listdir(source) if f.endswith('.aar'))
    stamp = '\n'.join(f'{f} {os.path.getsize(os.path.join(source, f))}' for f in files) + '\n' + \
        hashlib.sha1(open(__file__, 'rb').read()).hexdigest() + '\n'
    stamp_file = os.path.join(out, 'stamp.txt')
    if os.path.exists(stamp_file) and open(stamp_file).read() == stamp and os.path.isdir(classes):
        return
    shutil.rmtree(out, ignore_errors=True)
    shutil.rmtree(classes, ignore_errors=True)
    os.makedirs(classes)
    for f in files:
        stem = f[:-4]
        dest = os.path.join(out, stem)
        os.makedirs(dest)
        with zipfile.ZipFile(os.path.join(source, f)) as aar:
            for entry in aar.namelist():
                if entry.startswith('res/') or entry in ('AndroidManifest.xml', 'R.txt'):
                    aar.extract(entry, dest)
                elif entry == 'classes.jar' or (entry.startswith('libs/') and entry.endswith('.jar')):
                    aar.extract(entry, dest)
                    with zipfile.ZipFile(os.path.join(dest, entry)) as jar:
                        for item in jar.namelist():
                            if item.endswith('/') or item.endswith('module-info.class') or \
                                    (item.startswith('META-INF/') and not item.endswith('.kotlin_module')):
                                continue
                            jar.extract(item, classes)
        manifest = open(os.path.join(dest, 'AndroidManifest.xml'), encoding='utf-8').read()
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        write_if_changed(os.path.join(dest, 'package.txt'), package + '\n')
        if os.path.isdir(os.path.join(dest, 'res')):
            rewrite_res(os.path.join(dest, 'res'))
    # aapt 1 reads layouts in one pass: every @+id name is declared up front for forward @id references.
    ids = set()
    for folder, _, names in os.walk(out):
        for name in names:
            if name.endswith('.xml') and '/res/' in folder + '/':
                ids.update(re.findall(r'"@\+id/(\w+)"', open(os.path.join(folder, name), encoding='utf-8').read()))
    write_if_changed(os.path.join(out, 'ids', 'res', 'values', 'ids.xml'),
                     '<?xml version="1.0" encoding="utf-8"?>\n<resources>\n'
                     + ''.join(f'    <item type="id" name="{i}"/>\n' for i in sorted(ids)) + '</resources>\n')
    write_if_changed(os.path.join(out, 'ids', 'package.txt'), APP_PACKAGE + '\n')
    write_if_changed(stamp_file, stamp)


# ------------------------------------------------------------------------------------------- sources

def excluded(list_file):
    """The files of the excluded list: one path a line, relative to src/main/java, '#' starts the reason."""
    names = set()
    for line in open(list_file, encoding='utf-8'):
        line = line.split('#', 1)[0].strip()
        if line:
            names.add(line)
    return names


def sources(root, stage, list_file):
    src = os.path.join(root, 'src', 'main', 'java')
    skip = excluded(list_file)
    wanted = set()
    for folder, _, files in os.walk(src):
        for name in files:
            rel = os.path.relpath(os.path.join(folder, name), src)
            if rel in skip or not name.endswith(('.kt', '.java')):
                continue
            wanted.add(rel)
            a, b = os.path.join(src, rel), os.path.join(stage, rel)
            if not os.path.exists(b) or os.path.getmtime(a) != os.path.getmtime(b) \
                    or os.path.getsize(a) != os.path.getsize(b):
                os.makedirs(os.path.dirname(b), exist_ok=True)
                shutil.copy2(a, b)
    for folder, dirs, files in os.walk(stage, topdown=False):
        for name in files:
            rel = os.path.relpath(os.path.join(folder, name), stage)
            if rel not in wanted:
                os.remove(os.path.join(folder, name))
        if folder != stage and not os.listdir(folder):
            os.rmdir(folder)


# ----------------------------------------------------------------------------------------- resources

def newest(paths):
    stamp = 0
    for p in paths:
        if os.path.isfile(p):
            stamp = max(stamp, os.path.getmtime(p))
        for folder, _, files in os.walk(p):
            for name in files:
                stamp = max(stamp, os.path.getmtime(os.path.join(folder, name)))
    return stamp


def r_users(stage):
    """Packages whose R the staged code uses: imported as X.R, or named bare inside package X."""
    packages = set()
    for folder, _, files in os.walk(stage):
        for name in files:
            text = open(os.path.join(folder, name), encoding='utf-8', errors='replace').read()
            packages.update(re.findall(r'^import\s+([\w.]+)\.R(?:\.\w+)*(?:\s+as\s+\w+)?;?\s*$', text, re.M))
            imports_r = re.search(r'^import\s+[\w.]+\.R(\.\w+)*;?\s*$', text, re.M)
            if not imports_r and re.search(r'(?<![\w.])R\.(id|string|layout|drawable|color|dimen|style|attr|'
                                           r'menu|plurals|array|raw|anim|font|integer|bool|mipmap|xml|styleable)\b', text):
                m = re.search(r'^package\s+([\w.]+)', text, re.M)
                if m:
                    packages.add(m.group(1))
    return packages


def resources(root, aar_dir, target):
    manifest = os.path.join(root, 'src', 'main', 'AndroidManifest.xml')
    res = os.path.join(root, 'src', 'main', 'res')
    gen = os.path.join(target, 'generated-sources', 'r')
    apk = os.path.join(target, 'resources.ap_')
    symbols = os.path.join(target, 'r-symbols')
    libs = sorted(d for d in os.listdir(aar_dir) if os.path.isdir(os.path.join(aar_dir, d)))
    # Material and AppCompat override what lower libraries define under the same names.
    libs.sort(key=lambda d: (not d.startswith('material-'), not d.startswith('appcompat-'), d))
    lib_res = [os.path.join(aar_dir, d, 'res') for d in libs if os.path.isdir(os.path.join(aar_dir, d, 'res'))]
    app_r = os.path.join(gen, *APP_PACKAGE.split('.'), 'R.java')
    if not os.path.exists(apk) or not os.path.exists(app_r) or \
            newest([manifest, res, os.path.join(aar_dir, 'stamp.txt'), __file__]) > os.path.getmtime(apk):
        os.makedirs(symbols, exist_ok=True)
        tmp = os.path.join(target, 'r-tmp')
        shutil.rmtree(tmp, ignore_errors=True)
        os.makedirs(tmp)
        cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors', '-M', manifest,
               '-S', res]
        for d in lib_res:
            cmd += ['-S', d]
        cmd += ['-I', FRAMEWORK, '--min-sdk-version', '21', '--target-sdk-version', '34', '-J', tmp,
                '--output-text-symbols', symbols, '-F', apk]
        done = subprocess.run(cmd, capture_output=True, text=True)
        if done.returncode:
            sys.stderr.write(done.stdout + done.stderr)
            sys.exit(done.returncode)
        text = open(os.path.join(tmp, *APP_PACKAGE.split('.'), 'R.java'), encoding='utf-8').read()
        # The nested classes stay open so that every other package's R can extend them.
        text = text.replace('public static final class', 'public static class')
        write_if_changed(app_r, text)
        shutil.rmtree(tmp)
    app_text = open(app_r, encoding='utf-8').read()
    types = re.findall(r'public static class (\w+)', app_text)
    names = {t: re.findall(r'public static final int (\w+)=', body)
             for t, body in re.findall(r'public static class (\w+) \{(.*?)\n    \}', app_text, re.S)}
    packages = {open(os.path.join(aar_dir, d, 'package.txt')).read().strip() for d in libs}
    packages |= r_users(os.path.join(target, 'staged-sources'))
    packages.discard(APP_PACKAGE)
    wanted = {app_r}
    for package in sorted(packages):
        # A hidden name that stands for another resource in this package points at the resource
        # named after the package and that name: pkg.R.layout.b is the app's layout pkg_b.
        prefix = package.replace('.', '_') + '_'
        body = ''
        for t in types:
            own = ''.join(f'        public static final int {n[len(prefix):]} = {APP_PACKAGE}.R.{t}.{n};\n'
                          for n in names.get(t, []) if re.fullmatch(re.escape(prefix) + r'[A-Za-z]\d*', n))
            body += f'    public static final class {t} extends {APP_PACKAGE}.R.{t} {{' + \
                (f'\n{own}    }}\n' if own else '}\n')
        path = os.path.join(gen, *package.split('.'), 'R.java')
        wanted.add(path)
        write_if_changed(path, f'package {package};\n\n/** The app\'s resource ids, under this package. */\n'
                               f'public final class R {{\n{body}}}\n')
    for folder, _, files in os.walk(gen):
        for name in files:
            if os.path.join(folder, name) not in wanted:
                os.remove(os.path.join(folder, name))
    write_if_changed(os.path.join(target, 'test-classes', 'com', 'android', 'tools', 'test_config.properties'),
                     f'android_merged_manifest={os.path.abspath(manifest)}\n'
                     f'android_resource_apk={os.path.abspath(apk)}\n'
                     f'android_custom_package={APP_PACKAGE}\n')


if __name__ == '__main__':
    step, args = sys.argv[1], sys.argv[2:]
    {'aars': aars, 'sources': sources, 'resources': resources}[step](*args)
