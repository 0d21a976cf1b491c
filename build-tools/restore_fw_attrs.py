#!/usr/bin/env python3
"""Put back into the generated R.java files the styleable entries of framework attrs newer than the
framework-res aapt compiles against (e.g. android:lStar, API 31): the AARs' compiled classes read them.
usage: restore_fw_attrs.py GEN_DIR R.txt...
"""
import os, re, sys
gen = sys.argv[1]
wanted, fields = {}, set()  # styleable -> {(field, framework attr id)}; every styleable field name
for rtxt in sys.argv[2:]:
    arrays = {}
    for line in open(rtxt):
        m = re.match(r'int\[\] styleable (\w+) \{ ?(.*?) ?\}', line)
        if m:
            arrays[m.group(1)] = [int(x, 16) for x in m.group(2).split(',') if x.strip()]
        m = re.match(r'int styleable ((\w+?)_android_\w+) (\d+)', line)
        if m and m.group(2) in arrays and arrays[m.group(2)][int(m.group(3))] >> 16 == 0x0101:
            wanted.setdefault(m.group(2), set()).add((m.group(1), arrays[m.group(2)][int(m.group(3))]))
        m = re.match(r'int styleable (\w+) ', line)
        if m:
            fields.add(m.group(1))
for root, _, files in os.walk(gen):
    if 'R.java' not in files:
        continue
    path = os.path.join(root, 'R.java')
    text = open(path).read()
    have = set(re.findall(r'public static final int (\w+) = ', text))
    for s, missing in wanted.items():
        for f, attr in missing:
            am = f not in have and re.search(r'public static final int\[\] %s = \{([^}]*)\};' % s, text)
            if not am:
                continue
            ids = [int(x, 16) for x in am.group(1).split(',') if x.strip()]
            pos = sum(1 for x in ids if x < attr)
            ids.insert(pos, attr)
            text = text[:am.start(1)] + '\n            ' + ', '.join('0x%08x' % x for x in ids) + '\n        ' + text[am.end(1):]
            def shift(m):
                n, v = m.group(1), int(m.group(2))
                return m.group(0) if n not in fields or v < pos else 'public static final int %s = %d;' % (n, v + 1)
            text = re.sub(r'public static final int (%s_\w+) = (\d+);' % s, shift, text)
            text = text[:am.start()] + 'public static final int %s = %d;\n        ' % (f, pos) + text[am.start():]
    open(path, 'w').write(text)
