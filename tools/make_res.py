#!/usr/bin/env python3
"""Writes the game's resources under src/main/resources/res/ in their plainest working form.

Art is placeholder: flat one-colour PNGs of the size the frames cut from them, one colour per
sheet. Formats are those the readers expect: big-endian for t.dat, the animation records and the
palette sheets; little-endian (s16) for the int tables. Run from the project root:
python3 tools/make_res.py
"""
import os
import struct
import zlib

OUT = os.path.join("src", "main", "resources", "res")
DATE = os.path.join(OUT, "date")


def write(path, data):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)


# --- PNG ---

def chunk(kind, data):
    body = kind + data
    return struct.pack(">I", len(data)) + body + struct.pack(">I", zlib.crc32(body) & 0xffffffff)


def png(width, height, colour):
    """A flat RGBA image; colour is (r, g, b) or (r, g, b, a)."""
    pixel = bytes(colour if len(colour) == 4 else colour + (255,))
    raw = b"".join(b"\0" + pixel * width for _ in range(height))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def palette_sheet(size, margin, colours):
    """A palette-packed sheet as GameUtil.extractImage reads it: a header of entry count, entry
    size and the offset in the PNG where the chosen entry goes, the entries (PLTE data and its
    CRC), then a 1-bit indexed PNG whose PLTE chunk directly follows IHDR. Index 0 is transparent,
    index 1 the entry's colour, filling the square inside the margin."""
    entries = []
    for c in colours:
        data = bytes((0, 0, 0) + c)
        entries.append(data + struct.pack(">I", zlib.crc32(b"PLTE" + data) & 0xffffffff))
    rows = []
    for y in range(size):
        bits = 0
        for x in range(size):
            inside = margin <= x < size - margin and margin <= y < size - margin
            bits = bits << 1 | (1 if inside else 0)
        pad = (8 - size % 8) % 8
        rows.append(b"\0" + (bits << pad).to_bytes((size + pad) // 8, "big"))
    image = (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 1, 3, 0, 0, 0))
             + chunk(b"PLTE", entries[0][:6]) + chunk(b"tRNS", b"\0")
             + chunk(b"IDAT", zlib.compress(b"".join(rows))) + chunk(b"IEND", b""))
    assert image[41:51] == entries[0]
    payload = struct.pack(">HHH", len(entries), 10, 41) + b"".join(entries) + image
    return struct.pack(">i", len(payload)) + payload


# --- animation records (MapData) ---

def record(sequences, duration=1):
    """sequences: one frame each, a list of (image, width, height, dx, dy); None repeats the
    previous one. Each frame's box (dx, dy, width, height) is its layerA entry."""
    modules = []
    out = b""
    last = None
    for s in sequences:
        last = s or last
        modules.append(last)
    out += struct.pack(">h", len(modules))
    for image, w, h, dx, dy in modules:
        out += struct.pack(">hhhhh", image, 0, 0, w, h)
    out += struct.pack(">h", len(modules))
    for i, (image, w, h, dx, dy) in enumerate(modules):
        out += struct.pack(">hhhhh", 1, i, dx, dy, 0)
        out += struct.pack(">hhhhh", 1, dx, dy, w, h)
        out += struct.pack(">hh", 0, 0)
    out += struct.pack(">h?", len(modules), duration != 1)
    for i in range(len(modules)):
        out += struct.pack(">hh", 1, i)
        if duration != 1:
            out += struct.pack(">b", duration)
    return out


# --- text ---

def utf16(text):
    return struct.pack(">H", len(text)) + text.encode("utf-16-be")


def text_file(header, texts, alt_texts):
    out = struct.pack(">h", len(header)) + header.encode("utf-16-be")
    for group in (texts, alt_texts):
        out += struct.pack(">ii", len(group), sum(len(t) for t in group))
        out += b"".join(utf16(t) for t in group)
    return out


# --- little-endian int tables ---

def int_array(values):
    return struct.pack("<h", len(values)) + b"".join(struct.pack("<h", v) for v in values)


def int_matrix(rows, pairs=False):
    out = struct.pack("<hh", 0, len(rows))
    for row in rows:
        out += struct.pack("<h", len(row) // 2 if pairs else len(row))
        out += b"".join(struct.pack("<h", v) for v in row)
    return out


def startup():
    write(os.path.join(OUT, "sp0.png"), png(96, 32, (40, 90, 200)))
    write(os.path.join(OUT, "sp1.png"), png(120, 32, (200, 60, 40)))
    write(os.path.join(OUT, "sp2.png"), png(120, 16, (60, 160, 60)))
    write(os.path.join(OUT, "sp3.png"), png(200, 60, (220, 180, 40)))


# Images the records cut from, each one flat colour: index -> (width, height, colour).
IMAGES = {
    1: (8, 10, (255, 255, 255)),          # number glyphs of record 6
    2: (240, 30, (60, 90, 170)),          # menu bars
    3: (240, 320, (30, 40, 60)),          # full-screen backdrop
    4: (222, 36, (150, 100, 50)),         # menu rows
    5: (181, 12, (240, 220, 80)),         # title prompts
    6: (225, 112, (170, 40, 40)),         # title art
    7: (16, 16, (255, 150, 30)),          # hit and tactic effects
    8: (30, 30, (130, 90, 40)),           # objects on the map
    10: (100, 16, (250, 250, 250)),       # highlighted labels
    11: (100, 16, (120, 120, 120)),       # grey labels
    14: (240, 249, (40, 70, 90)),         # ending backdrop
    15: (8, 10, (255, 240, 120)),         # number glyphs of record 7
    18: (8, 10, (160, 255, 160)),         # number glyphs of record 13
    19: (240, 80, (20, 30, 90)),          # dialogue panel
    20: (240, 30, (80, 80, 110)),         # footer
    21: (32, 32, (200, 170, 130)),        # portraits and particles
    22: (40, 18, (90, 160, 220)),         # soft-key labels
    23: (30, 30, (60, 120, 255, 110)),    # move range
    24: (30, 30, (60, 220, 90, 110)),     # command area
    25: (30, 30, (255, 60, 60, 110)),     # tactic area
    26: (30, 30, (60, 220, 220, 110)),    # move range inside the command area
    27: (30, 30, (255, 255, 0, 120)),     # cursor
    28: (30, 30, (255, 120, 0, 140)),     # cursor on a target
    29: (30, 30, (255, 255, 255, 120)),   # cursor, third look
}


def records():
    glyph = lambda image: (image, 8, 10, 0, 0)
    unit = (0, 24, 24, -12, -20)
    for r in range(4):
        write(os.path.join(DATE, "%d.dat" % r), record([unit] * 18, 3))
    write(os.path.join(DATE, "4.dat"), record([(8, 30, 30, -15, -15)]))
    write(os.path.join(DATE, "5.dat"), record([(23, 30, 30, 0, 0), (24, 30, 30, 0, 0), (25, 30, 30, 0, 0),
                                               (26, 30, 30, 0, 0), (27, 30, 30, -15, -15),
                                               (28, 30, 30, -15, -15), (29, 30, 30, -15, -15)]))
    r6 = [glyph(1)] * 58
    r6[26] = (19, 240, 80, 0, 0)
    r6[44] = (20, 240, 30, 0, 290)
    r6[55] = (3, 240, 320, 0, 0)
    r6[57] = (19, 176, 74, 0, 0)
    write(os.path.join(DATE, "6.dat"), record(r6))
    write(os.path.join(DATE, "7.dat"), record([glyph(15)] * 22))
    write(os.path.join(DATE, "8.dat"), record([(7, 16, 16, -8, -8)] * 17, 4))
    write(os.path.join(DATE, "9.dat"), record([(3, 240, 320, 0, 0), (5, 87, 10, 0, 0), (5, 87, 10, 0, 0),
                                               (2, 240, 30, 0, 0), (2, 240, 30, 0, 0), (4, 222, 36, 0, 0),
                                               (5, 181, 12, 0, 0)]))
    for r, image in ((10, 10), (11, 11)):
        labels = [(image, 100, 16, 0, 0)] * 14
        labels[8] = labels[9] = (image, 14, 16, 0, 0)
        labels[10] = (image, 5, 16, 0, 0)
        write(os.path.join(DATE, "%d.dat" % r), record(labels))
    write(os.path.join(DATE, "12.dat"), record([(8, 30, 30, -15, -15)]))
    write(os.path.join(DATE, "13.dat"), record([glyph(18)] * 12))
    icons = [(21, 16, 16, 0, 0)] * 101
    icons[13] = icons[14] = (22, 40, 18, 0, 0)
    for i in range(20, 101):
        icons[i] = (21, 32, 32, 0, 0)
    write(os.path.join(DATE, "14.dat"), record(icons))
    for index, (w, h, colour) in IMAGES.items():
        write(os.path.join(DATE, "%d.png" % index), png(w, h, colour))
    red, green, yellow, blue, purple, cyan = (200, 40, 40), (40, 160, 60), (210, 190, 40), (40, 80, 210), (150, 60, 180), (40, 170, 190)
    # Slots 0-5 take entries 3,0,1,2,4,5 and slots 6-11 entries 3,0,2,5,1,4 (GameUtil.PERMUTE); with
    # drawLayer = team, team 0 is blue, 1 red, 2 green and 3 yellow on both sheets.
    write(os.path.join(DATE, "pal0.dat"), palette_sheet(24, 0, [red, green, yellow, blue, purple, cyan]))
    write(os.path.join(DATE, "pal1.dat"), palette_sheet(24, 4, [red, purple, green, blue, cyan, yellow]))


def texts():
    header = ("操作说明^方向键或2、4、6、8：移动光标^确定键或5：选择、确认^左软键：菜单^右软键：取消、返回"
              "^^战斗^双方轮流行动。轮到己方时，把光标移到未行动的己方部队上按确定键，"
              "可以选择移动、攻击、战法、道具或待命。每支部队每回合行动一次，全部行动完毕后轮到敌军和友军。"
              "^移动：沿着蓝色范围内的格子移动，每走一格都要消耗行动力，山地和树林消耗更多。"
              "^攻击：攻击相邻的敌军，对方若能还击会造成反击伤害。"
              "^战法：消耗行动力，对红色范围内的目标造成伤害或施加效果。"
              "^道具：对自己或友军使用，恢复兵力或提高能力。"
              "^待命：原地防守，受到攻击时减少伤害。"
              "^武将周围绿色的范围是指挥范围，范围内的士兵战斗力更强。"
              "^胜败^击败敌军主将即获胜，进入下一关；己方主将阵亡则失败，可以重新挑战本关。"
              "^每关开始时自动存档，可以在新游戏画面选择继续游戏。"
              "^^关于^回合制战棋游戏。")
    base = [""] * 13
    base[12] = "是否开启音乐？"
    alt = [""] * 485
    for kind in range(81):
        alt[1 + kind] = "武将%d" % (kind + 1)
    alt[183] = "99没有可以攻击的目标。|"
    alt[443] = "99撤退了……|"
    alt[484] = "99战败了……|"
    return text_file(header, base, alt)


def main():
    startup()
    records()
    write(os.path.join(DATE, "t.dat"), texts())


if __name__ == "__main__":
    main()
