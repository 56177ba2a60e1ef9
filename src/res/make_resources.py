#!/usr/bin/env python3
"""Writes the JAR resources /v and /r (the payload) from the readable sources in this folder.

usage: make_resources.py OUT_DIR PAYLOAD_FILE

/v is a table of big-endian ints followed by the entries of ids 64..89: the int at 4*i holds the
start of entry i counted from 4*i + 8, so entry i runs from 4*i + 8 + t[i] up to the next entry.
The payload (ids 0..63; the record of RMS store "r", else /r) has the same table, deflated; /v 70
holds its SHA-256.
"""
import hashlib
import os
import struct
import sys
import unicodedata
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))


def utf(s):
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b


def table(entries):
    """entries: dict index -> bytes; missing indices are empty."""
    count = max(entries) + 1
    data = [entries.get(i, b'') for i in range(count)]
    head = 4 * (count + 1)
    out, pos = [], head
    for i in range(count + 1):
        out.append(struct.pack('>i', pos - (4 * i + 8)))
        if i < count:
            pos += len(data[i])
    return b''.join(out) + b''.join(data)


def png(width, height, pixels):
    """pixels: list of rows of (r, g, b, a)."""
    raw = b''.join(b'\0' + bytes(c for p in row for c in p) for row in pixels)

    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body) & 0xffffffff)

    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def blank(width, height):
    return png(width, height, [[(255, 255, 255, 0)] * width for _ in range(height)])


def raw_icon(width, height):
    """The client's own 'R' bitmap: marker, width, height, then ARGB per pixel; all transparent."""
    return b'R' + bytes([width, height]) + bytes(4 * width * height)


def lines(name):
    with open(os.path.join(HERE, name), encoding='utf-8') as f:
        for line in f.read().split('\n'):
            if line and not line.startswith('#'):
                yield line.split('\t')


def defaults():
    """64: client id, client name, title, vendor, product, start URL (empty: the start page), host
    name, then alert, level, -, status, -, 24-hour clock, full screen."""
    out = b''.join(utf(s) for s in ['local', '1.0', 'Browser', 'Browser', 'Browser', '', 'Browser'])
    return out + struct.pack('>?i?????', False, 1, False, False, False, True, False)


# The keypad table (charBlocks), one row per key: the key's own character, then the characters its
# presses cycle through. The first row is no key's: the domain endings the address bar offers after
# a '.', each followed by a comma.
KEYPAD = ['com,net,org,', '1.,?!\'"-()@/:_1', '2abc2', '3def3', '4ghi4', '5jkl5', '6mno6', '7pqrs7', '8tuv8', '9wxyz9', '0 0']


def strings():
    labels = {int(i): text for i, text in lines('strings.txt')}
    count = max(labels) + 1
    out = b'\x01' + utf('en') + struct.pack('>h', count + 1) + utf('\n'.join(KEYPAD)) + utf('English')
    return out + b''.join(utf(labels.get(i, '')) for i in range(count))


def records(rows):
    """The list format loadRecords reads from a resource: a count, then url, title, icon, flags."""
    out = bytes([len(rows)])
    for url, title, icon, flags in rows:
        out += utf(url) + utf(title) + struct.pack('>h', len(icon)) + icon + bytes([flags])
    return out


def bookmarks():
    return records([(url, title, b'', int(flags)) for flags, url, title in lines('bookmarks.txt')])


def engines():
    return records([(url, name, raw_icon(16, 16), 0) for url, name in lines('engines.txt')])


def bars():
    """68: gradient 0..41, glow 42..61, tab icon 62..81, lock 82..101; row 21 is the palette."""
    grey = lambda v: (v, v, v, 255)
    rows = [[(255, 255, 255, 0)] * 102 for _ in range(22)]
    for y in range(21):
        for x in range(42):
            rows[y][x] = grey(244 - 2 * y)
        if y < 20:
            for x in range(42, 62):
                rows[y][x] = (255, 255, 255, 96)
    palette = [grey(128)] * 42
    for i in (0, 1, 28, 31, 37):
        palette[i] = grey(0)
    for i, v in ((2, 255), (3, 128), (4, 232), (5, 64), (6, 255), (16, 96), (17, 160), (18, 192), (19, 240),
                 (20, 128), (21, 64), (22, 128), (23, 192), (24, 208), (26, 96), (29, 240), (30, 208), (41, 160)):
        palette[i] = grey(v)
    palette[38] = (96, 128, 224, 255)
    palette[39] = (48, 80, 176, 255)
    rows[21][:42] = palette
    return png(102, 22, rows)


# 3x5 glyphs for ' '..'~', one octal digit per row (4 = left pixel)
GLYPHS = ('00000 22202 55000 57575 36236 51245 25253 22000 12221 42224 05250 02720 00024 00700 00002 11244 '
          '75557 26227 71747 71317 55711 74717 74757 71122 75757 75717 02020 02024 12421 07070 42124 71302 '
          '25743 25755 65656 34443 65556 74647 74644 34553 55755 72227 11152 55655 44447 57755 65555 25552 '
          '65644 25563 65655 34216 72222 55557 55552 55775 55255 55222 71247 32223 44211 62226 25000 00007 '
          '42000 03553 46556 03443 13553 02743 12722 03536 46555 20222 10152 45655 62227 07755 06555 02552 '
          '06564 03531 03444 03636 27221 05553 05552 05577 05225 05536 07127 32623 22222 62326 01740').split()
HEIGHT = 7
COUNT = 299


def glyph(index):
    """The rows of glyph index as mapGlyph numbers them: 1..95 for ' '..'~', 96.. for U+00A0.."""
    if 1 <= index <= 95:
        ch = chr(index + 31)
    elif index >= 96:
        ch = unicodedata.normalize('NFKD', chr(index + 64))[:1]
    else:
        return None
    if not ' ' <= ch <= '~':
        return None
    return [int(d, 8) for d in GLYPHS[ord(ch) - 32]]


def sheet(bold):
    """A glyph sheet as the font reader lays it out: left to right, a new row of HEIGHT px when the
    next glyph would reach the width. The bold font (drawn without spacing) gets the same shapes with
    a blank column. Returns the PNG and the widths."""
    width = 127
    widths = [4 if bold else 3] * COUNT
    places, x, row = [], 0, 0
    for w in widths:
        if x + w >= width:
            x, row = 0, row + 1
        places.append((x, row))
        x += w
    assert row + 1 < 14, 'too many glyph rows'
    pixels = [[(255, 255, 255, 255)] * width for _ in range((row + 1) * HEIGHT)]
    for i, (gx, gy) in enumerate(places):
        rows = glyph(i)
        for r, bits in enumerate(rows or []):
            for c in range(3):
                if bits & (4 >> c):
                    pixels[gy * HEIGHT + 1 + r][gx + c] = (0, 0, 0, 255)
    return png(width, len(pixels), pixels), widths


def font_table(regular, bold):
    """83: a byte, the regular height, the regular widths as running deltas, the bold height, and
    the bold widths as deltas from the regular ones."""
    out, last = bytes([0, HEIGHT]), 0
    for w in regular:
        out += bytes([(w - last) & 0xff])
        last = w
    out += bytes([HEIGHT]) + bytes((b - r) & 0xff for r, b in zip(regular, bold))
    return out


def packed(data):
    """86: the length, then the size and the raw-deflated data, as readRecord(int) reads it."""
    c = zlib.compressobj(9, zlib.DEFLATED, -15)
    body = struct.pack('>i', len(data)) + c.compress(data) + c.flush()
    return struct.pack('>H', len(body)) + body


def payload():
    """Store "r": ids 2 (state and check icons), 3 (default page icon), 6 (probe image) and 8 (soft
    key icon). The reader takes the size from bytes 0..3 and the deflate stream from byte 2 on, so
    the size's low half is the stream's first two bytes."""
    data = table({2: blank(11, 48), 3: raw_icon(16, 16), 6: blank(16, 16), 8: raw_icon(12, 12)})
    c = zlib.compressobj(9, zlib.DEFLATED, -15)
    stream = c.compress(data) + c.flush() + bytes(4)
    size = (stream[0] << 8) | stream[1]
    while size < len(data):
        size += 0x10000
    return struct.pack('>H', size >> 16) + stream


def main():
    out_dir, payload_file = sys.argv[1], sys.argv[2]
    record = payload()
    regular, regular_widths = sheet(False)
    bold, bold_widths = sheet(True)
    entries = {
        0: defaults(), 1: strings(), 2: bookmarks(), 3: engines(), 4: bars(), 5: blank(64, 64),
        6: hashlib.sha256(record).digest(),
        19: font_table(regular_widths, bold_widths), 20: bold, 21: regular,
        22: packed(bytes(10) + b'http://example.com/start?r=0001'),
        23: blank(144, 12), 24: blank(32, 24), 25: blank(24, 29),
    }
    for i in range(7, 18):
        entries[i] = blank(16, 16)
    os.makedirs(out_dir, exist_ok=True)
    with open(os.path.join(out_dir, 'v'), 'wb') as f:
        f.write(table(entries))
    os.makedirs(os.path.dirname(os.path.abspath(payload_file)), exist_ok=True)
    with open(payload_file, 'wb') as f:
        f.write(record)


if __name__ == '__main__':
    main()
