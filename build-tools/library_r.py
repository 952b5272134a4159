#!/usr/bin/env python3
"""Writes an R class for each library package, holding the symbols of that AAR's R.txt with the
ids that aapt gave them in the app's merged table (R.txt), so library code reads the same table."""
import os, re, sys

merged_path, aar_root, out_root = sys.argv[1:4]

def read_symbols(path):
    table = {}
    with open(path) as f:
        for line in f:
            parts = line.split(None, 3)
            if len(parts) == 4:
                table[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return table

merged = read_symbols(merged_path)
packages = {}
for name in sorted(os.listdir(aar_root)):
    d = os.path.join(aar_root, name)
    rtxt, manifest = os.path.join(d, 'R.txt'), os.path.join(d, 'AndroidManifest.xml')
    if not (os.path.isfile(rtxt) and os.path.isfile(manifest)):
        continue
    m = re.search(r'package="([^"]+)"', open(manifest).read())
    if not m:
        continue
    symbols = packages.setdefault(m.group(1), {})
    for (rtype, rname), (jtype, value) in read_symbols(rtxt).items():
        key = (rtype, rname)
        if key not in merged and rtype == 'styleable':
            key = (rtype, rname.replace('_android_lStar', '_lStar'))
        symbols[(rtype, rname)] = merged.get(key, (jtype, value))

for package, symbols in packages.items():
    if not symbols:
        continue
    types = {}
    for (rtype, rname), (jtype, value) in sorted(symbols.items()):
        types.setdefault(rtype, []).append(f'    public static {jtype} {rname} = {value};')
    body = '\n'.join(f'  public static final class {t} {{\n' + '\n'.join(lines) + '\n  }' for t, lines in types.items())
    folder = os.path.join(out_root, *package.split('.'))
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, 'R.java'), 'w') as f:
        f.write(f'package {package};\n\npublic final class R {{\n{body}\n}}\n')
