#!/usr/bin/env python3
"""Keeps the compiled resources on the ids of the first commit's R.java.

pin R.java RES [MORE_RES...]: writes RES/values/public.xml pinning each resource that the res dirs
  define to its id in R.java. aapt 1 insists that type 1 is attr, but R.java has anim there, so
  type 1 is pinned to a spare type id (SPARE) instead, and moved back after aapt has run.
move APK GEN_DIR: moves the spare type back to id 1 in APK's resources.arsc, and in the R classes
  that aapt wrote under GEN_DIR."""
import os, re, struct, sys, zipfile

SPARE = 0x11


def pin(r_java, out_res, *more):
    ids, kind = {}, None
    for line in open(r_java, encoding='utf-8'):
        m = re.search(r'static final class (\w+)', line)
        if m:
            kind = m.group(1)
        m = re.search(r'static final int (\w+) = (\d+);', line)
        if m and kind != 'styleable':
            value = int(m.group(2))
            if (value >> 16) & 0xff == 1:
                value = (value & 0xff00ffff) | SPARE << 16
            ids[(kind, m.group(1))] = value
    defined = {}  # (type, name with '.' as '_') -> name
    value_types = {'string-array': 'array', 'integer-array': 'array', 'declare-styleable': None}
    for res in (out_res,) + more:
        for folder in os.listdir(res):
            kind = folder.split('-')[0]
            for f in os.listdir(os.path.join(res, folder)):
                text = open(os.path.join(res, folder, f), encoding='utf-8', errors='ignore').read() \
                    if f.endswith('.xml') else ''
                if kind != 'values':
                    defined[(kind, f.split('.')[0])] = f.split('.')[0]
                for m in re.finditer(r'<([\w-]+)\s[^>]*?name="([^"]+)"', text):
                    tag, name = m.groups()
                    t = re.search(r'type="(\w+)"', m.group(0))
                    tag = t.group(1) if tag == 'item' and t else value_types.get(tag, tag)
                    if tag and kind == 'values':
                        defined[(tag, name.replace('.', '_'))] = name
                for name in re.findall(r'@\+id/(\w+)', text):
                    defined[('id', name)] = name
    with open(os.path.join(out_res, 'values', 'public.xml'), 'w', encoding='utf-8') as out:
        out.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
        for (kind, name), value in sorted(ids.items(), key=lambda kv: kv[1]):
            if kind == 'id':
                out.write(f'  <item type="id" name="{name}"/>\n')
            elif (kind, name) not in defined:
                continue
            out.write(f'  <public type="{kind}" name="{defined.get((kind, name), name)}" id="0x{value:08x}"/>\n')
        out.write('</resources>\n')


def move(apk, gen_dir):
    with zipfile.ZipFile(apk) as z:
        entries = [(i, z.read(i.filename)) for i in z.infolist()]
    for i, (info, data) in enumerate(entries):
        if info.filename == 'resources.arsc':
            entries[i] = (info, move_arsc(bytearray(data)))
    with zipfile.ZipFile(apk, 'w') as z:
        for info, data in entries:
            z.writestr(info, data)
    for root, _, files in os.walk(gen_dir):
        for f in files:
            path = os.path.join(root, f)
            text = open(path, encoding='utf-8').read()
            open(path, 'w', encoding='utf-8').write(text.replace('0x7f%02x' % SPARE, '0x7f01'))


def move_arsc(arsc):
    pos = struct.unpack_from('<H', arsc, 2)[0]
    while pos < len(arsc):
        kind, header, size = struct.unpack_from('<HHI', arsc, pos)
        if kind == 0x0200:  # package: swap the names of types 1 and SPARE, renumber SPARE's chunks
            pool = pos + struct.unpack_from('<I', arsc, pos + 268)[0]
            offsets = pool + struct.unpack_from('<H', arsc, pool + 2)[0]
            a, b = offsets, offsets + 4 * (SPARE - 1)
            arsc[a:a + 4], arsc[b:b + 4] = arsc[b:b + 4], arsc[a:a + 4]
            inner = pos + header
            while inner < pos + size:
                ikind, _, isize = struct.unpack_from('<HHI', arsc, inner)
                if ikind in (0x0201, 0x0202) and arsc[inner + 8] == SPARE:
                    arsc[inner + 8] = 1
                inner += isize
        pos += size
    return bytes(arsc)


if __name__ == '__main__':
    {'pin': pin, 'move': move}[sys.argv[1]](*sys.argv[2:])
