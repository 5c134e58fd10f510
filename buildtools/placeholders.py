#!/usr/bin/env python3
"""Writes the placeholder art listed in buildtools/placeholders.txt: one small PNG a line, one solid
shape (a rectangle or an oval filling its size) in the given colour, into src/main/res/drawable
(mdpi, so a dp is a pixel). Run from the project's root: python3 buildtools/placeholders.py"""
import os, struct, zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))


def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))


def png(colour, shape, width, height):
    pixel = bytes(int(colour[i:i + 2], 16) for i in (3, 5, 7, 1))  # #AARRGGBB as RGBA
    rows = b''
    for y in range(height):
        rows += b'\0'
        for x in range(width):
            dx, dy = (x + .5) / width * 2 - 1, (y + .5) / height * 2 - 1
            rows += pixel if shape == 'rect' or dx * dx + dy * dy <= 1 else bytes(4)
    return b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0)) + \
        chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b'')


for line in open(os.path.join(ROOT, 'buildtools', 'placeholders.txt'), encoding='utf-8'):
    if line.strip() and not line.startswith('#'):
        name, colour, shape, size = line.split()
        width, height = map(int, size.split('x'))
        with open(os.path.join(ROOT, 'src', 'main', 'res', 'drawable', name + '.png'), 'wb') as f:
            f.write(png(colour, shape, width, height))
