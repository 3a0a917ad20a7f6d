"""Rewrites, without changing meaning, what only aapt2 reads in a library's res folder, so that
Debian's aapt (aapt1) compiles it: <macro> entries are inlined where @macro/ is used, <id name=...>
in values becomes <item type="id">, percentage dimens become <item type="dimen">, format= is dropped
from a redeclared android: attr, and @id/ in non-values XML becomes @+id/ (forward references)."""
import os
import re
import sys

res = sys.argv[1]
files = [os.path.join(d, f) for d, _, fs in os.walk(res) for f in fs if f.endswith('.xml')]
text = {p: open(p, encoding='utf-8').read() for p in files}

macros = {}
for p, s in text.items():
    for m in re.finditer(r'<macro\s+name="([^"]+)"\s*>(.*?)</macro>', s, re.S):
        macros[m.group(1)] = m.group(2).strip()

for p, s in text.items():
    new = re.sub(r'\s*<macro\s+name="[^"]+"\s*>.*?</macro>', '', s, flags=re.S)
    new = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], new)
    if os.path.basename(os.path.dirname(p)).startswith('values'):
        new = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', new)
        new = re.sub(r'<dimen\s+name="([^"]+)"\s*>([^<]*%)</dimen>', r'<item type="dimen" name="\1">\2</item>', new)
        new = re.sub(r'<attr\s+format="[^"]*"\s+(name="android:)', r'<attr \1', new)
        new = re.sub(r'(<attr\s+name="android:[^"]+")\s+format="[^"]*"', r'\1', new)
    else:
        new = re.sub(r'"@id/', '"@+id/', new)
    if new != s:
        with open(p, 'w', encoding='utf-8') as f:
            f.write(new)
