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
    for kind, name in enumerate(("步兵", "骑兵", "弓兵", "枪兵")):
        alt[82 + kind] = name
    alt[183] = "99没有可以攻击的目标。|"
    alt[REINFORCEMENT_TEXT] = "99敌军援军出现了！|"
    for event, line in EVENT_TEXTS.items():
        alt[200 + event] = line
    for stage, spec in stages().items():
        leader = spec["groups"][0]["kind"] + 1
        alt[opening_text(stage)] = "00第%d战，全军出击！" % stage
        alt[opening_text(stage) + 1] = "01来者何人，报上名来！|"
        alt[opening_text(stage) + 2] = "%02d敌军主将已被击败，我军胜利！|" % leader
    alt[443] = "99撤退了……|"
    alt[484] = "99战败了……|"
    return text_file(header, base, alt)


# --- battle data ---

# Terrain classes on the maps and the tile drawn for each: plain, forest, mountain, river, wall.
PLAIN, FOREST, MOUNTAIN, RIVER, WALL = 1, 2, 3, 8, 10
TILE = {PLAIN: 1, FOREST: 2, MOUNTAIN: 3, RIVER: 4, WALL: 5}
TILE_COLOURS = [(120, 180, 90), (40, 110, 50), (140, 110, 70), (60, 110, 200), (90, 90, 90)]

UP, DOWN = 1, 2
PLAYER, ENEMY, ALLY = 0, 1, 2


def general_stats(kind):
    """hp, attack, guard (tactics), evade (command radius), energy, range type, critical bonus,
    critical chance, armour, defence, defeat text offsets; kinds 2, 13 and 42 shoot."""
    range_type = 2 if kind in (2, 13, 42, 20, 31) else kind % 2
    return [100, 38 + kind * 7 % 17, 45 + kind * 11 % 40, 2 + kind % 2, 30, range_type, 20, 10,
            1 if kind % 5 == 0 else 0, 20 + kind * 5 % 20, 0, 0]


def tables():
    stats = []
    for kind in range(81):
        stats += general_stats(kind)
    write(os.path.join(DATE, "unit.dat"), int_array(stats))
    # Troop classes 0-3 (kinds 81-84): hp, attack, defence, weapon reach, affinity row, move
    # class, reach spread - 1, reach keeps its centre. Class 2 shoots at two cells only.
    write(os.path.join(DATE, "army.dat"), int_array([100, 30, 20, 1, 0, 0, 0, 1,
                                                      100, 34, 15, 1, 1, 1, 0, 1,
                                                      100, 28, 10, 2, 2, 2, 0, 0,
                                                      100, 32, 25, 1, -1, 3, 0, 1]))
    # Move costs by move class for terrain classes 1-9, then the cost of a plain attack.
    write(os.path.join(DATE, "block.dat"), int_array([5, 8, 12, 5, 5, 5, 5, 15, 5, 10,
                                                      4, 10, 15, 4, 4, 4, 4, 20, 4, 10,
                                                      5, 8, 12, 5, 5, 5, 5, 15, 5, 10,
                                                      5, 7, 10, 5, 5, 5, 5, 12, 5, 10]))
    # Terrain bonus by terrain class 1-11.
    write(os.path.join(DATE, "blockadd.dat"), int_array([0, 20, 30, 10, 10, 10, 10, 0, 0, 0, 0]))
    # Tactics 1-13: energy, aim range, target type, blocking terrain row, effect kind, value,
    # turns, area size, area spread.
    write(os.path.join(DATE, "magic.dat"), int_array([
        10, 4, 2, 1, 0, 0, 0, 1, 1,
        12, 4, 2, -1, 0, 0, 0, 1, 1,
        8, 2, 1, -1, 0, 0, 0, 1, 1,
        15, 3, 2, -1, 0, 0, 0, 1, 1,
        10, 3, 4, -1, 3, 10, 2, 1, 1,
        10, 3, 2, -1, 0, 0, 0, 1, 1,
        12, 2, 2, 0, 0, 0, 0, 3, 1,
        10, 2, 2, -1, 0, 0, 0, 1, 1,
        15, 3, 3, -1, 1, 40, 0, 1, 1,
        14, 4, 2, 1, 10, 0, 0, 2, 1,
        10, 3, 4, -1, 1, 30, 0, 1, 1,
        12, 3, 2, -1, 13, 0, 0, 1, 1,
        12, 2, 2, 0, 0, 0, 0, 3, 1]))
    # Items 0-3: energy, range, target type, effect kind, value, (unused), turns.
    write(os.path.join(DATE, "item.dat"), int_array([5, 2, 4, 1, 20, 0, 0,
                                                     5, 2, 4, 1, 40, 0, 0,
                                                     5, 2, 4, 2, 10, 0, 0,
                                                     5, 2, 4, 3, 10, 0, 2]))
    write(os.path.join(DATE, "itemeff.dat"), int_matrix([[2, 5], [2, 10], [3, 5], [4, 5]], True))
    # Tactic 1 for all, the healing 11 for every third kind, and one more by kind.
    skills = [[1] + ([11] if kind % 3 == 0 else []) + [(6, 7, 8, 2, 12, 13, 9, 4, 3, 10)[kind % 10]] for kind in range(81)]
    write(os.path.join(DATE, "skill.dat"), int_matrix(skills))
    write(os.path.join(DATE, "genstage.dat"), int_matrix([[]] * 81))
    # Scripted events 0-20: the conversation each plays, -1 where none.
    events = [-1] * 21
    for event in EVENT_TEXTS:
        events[event] = 200 + event
    write(os.path.join(DATE, "event.dat"), int_array(events))
    write(os.path.join(DATE, "tile.png"), tile_sheet())


def tile_sheet():
    raw = b""
    for y in range(30):
        raw += b"\0" + b"".join(bytes(c + (255,)) * 30 for c in TILE_COLOURS)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 30 * len(TILE_COLOURS), 30, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def group(team, kind, cell, role=0, troops=(), status=0, hidden=0, item=(0, 0), facing=None):
    return dict(team=team, kind=kind, cell=cell, role=role, troops=troops, status=status,
                hidden=hidden, item=item, facing=facing or (UP if team == PLAYER else DOWN))


def standard(player_kind, enemy_kind, item=1):
    """The player's general with a foot troop and archers, the enemy's with two troops."""
    return [group(PLAYER, player_kind, (4, 7), 1, ((81, (3, 8)), (83, (5, 8))), item=(item, 2)),
            group(ENEMY, enemy_kind, (4, 1), 3, ((81, (4, 3)), (82, (5, 1))), item=(1, 1))]


# Stage N: size, stageId and moveStyle for BattleAi, terrain, the groups (group i is the i-th
# entry), the fallback cells of the stage file, and the conversation texts.
def stages():
    river = {(c, 5): RIVER for c in range(10)}
    woods = {(3, 7): FOREST, (6, 2): FOREST, (6, 3): FOREST, (2, 2): MOUNTAIN, (7, 7): MOUNTAIN,
             (1, 3): WALL, (6, 8): WALL}
    s = {}
    s[1] = dict(ai=(1, 3), terrain=woods, groups=standard(4, 5, 2))
    s[2] = dict(ai=(12, 2), terrain=woods, groups=standard(4, 6) + [group(ALLY, 7, (1, 6), troops=((81, (1, 7)),))])
    s[3] = dict(ai=(1, 3), terrain=woods,
                groups=[group(PLAYER, 1, (4, 7), 1, ((81, (3, 8)), (83, (5, 8))), item=(1, 2)),
                        group(ENEMY, 42, (4, 3), 3, ((81, (3, 3)), (82, (5, 2)))),
                        group(ENEMY, 40, (1, 2)), group(ENEMY, 43, (8, 2))])
    s[4] = dict(ai=(6, 3), terrain=woods, groups=[group(PLAYER, 0, (4, 8), 1, item=(1, 2)), group(ENEMY, 41, (4, 1), 3),
                                                  group(PLAYER, 1, (2, 8)), group(PLAYER, 2, (6, 8)),
                                                  group(ENEMY, 40, (2, 2)), group(ENEMY, 44, (7, 2))])
    s[5] = dict(ai=(6, 2), terrain={**river, (4, 5): PLAIN},
                groups=[group(PLAYER, 4, (4, 8), 1, ((81, (3, 8)), (82, (5, 8))), item=(1, 2)),
                        group(ENEMY, 46, (4, 1), 3), group(ENEMY, 48, (1, 2), status=1, troops=((81, (1, 3)),)),
                        group(ENEMY, 47, (8, 2), status=1)],
                pairs=((1, 1), (8, 1)))
    s[6] = dict(ai=(7, 3), terrain=woods, groups=standard(4, 9) + [group(ENEMY, 10, (7, 2), troops=((81, (7, 3)),))])
    s[7] = dict(ai=(9, 3), terrain=woods, groups=[group(PLAYER, 3, (3, 8), 1, item=(1, 2)), group(ENEMY, 13, (4, 1), 3),
                                                  group(PLAYER, 1, (5, 8)), group(ENEMY, 12, (7, 2), troops=((81, (7, 3)),))])
    s[8] = dict(ai=(8, 3), terrain=river, groups=standard(4, 11) + [group(ALLY, 16, (8, 8)),
                                                                    group(ENEMY, 12, (8, 0), hidden=2)])
    s[9] = dict(ai=(4, 3), terrain=woods, groups=standard(4, 15))
    s[10] = dict(ai=(10, 2), terrain=woods, groups=standard(4, 17) + [group(ENEMY, 18, (1, 1))])
    s[11] = dict(size=(12, 12), ai=(11, 3), terrain={},
                 groups=[group(PLAYER, 4, (5, 10), 1, item=(1, 2)), group(PLAYER, 3, (3, 10)), group(PLAYER, 2, (7, 10)),
                         group(PLAYER, 1, (4, 11)), group(PLAYER, 0, (6, 11)), group(ENEMY, 20, (2, 3)),
                         group(ENEMY, 41, (6, 0), 3), group(ENEMY, 14, (3, 1)), group(ENEMY, 54, (9, 1)),
                         group(ENEMY, 21, (8, 3)), group(ENEMY, 22, (4, 4)), group(ENEMY, 23, (10, 4))])
    s[12] = dict(ai=(10, 3), terrain=woods,
                 groups=[group(PLAYER, 5, (4, 8), 1, item=(1, 2)), group(ENEMY, 50, (1, 2)), group(ENEMY, 55, (4, 1), 3),
                         group(ENEMY, 51, (7, 2)), group(ENEMY, 52, (2, 4)), group(ENEMY, 53, (7, 4)),
                         group(PLAYER, 15, (6, 8))])
    s[13] = dict(ai=(13, 3), terrain=woods,
                 groups=[group(PLAYER, 6, (6, 8), 1, item=(1, 2)), group(ENEMY, 13, (4, 1), 3), group(PLAYER, 3, (4, 8)),
                         group(PLAYER, 2, (8, 8)), group(ENEMY, 14, (1, 4), status=1), group(ENEMY, 20, (8, 4), status=1)],
                 pairs=((1, 1), (8, 1)))
    s[14] = dict(ai=(11, 3), terrain=woods, groups=standard(4, 13) + [group(ALLY, 16, (1, 6), troops=((82, (1, 7)),)),
                                                                      group(ENEMY, 17, (8, 1))])
    s[15] = dict(size=(16, 10), ai=(6, 3), terrain={},
                 groups=[group(PLAYER, 1, (7, 9), 1, ((81, (6, 9)),), item=(1, 2)), group(ENEMY, 13, (6, 6)),
                         group(ENEMY, 30, (10, 6)), group(ENEMY, 31, (7, 4)), group(ENEMY, 32, (9, 4)),
                         group(ENEMY, 8, (8, 6), 3)],
                 pairs=((3, 0), (13, 0)))
    s[16] = dict(ai=(21, 3), terrain=woods, groups=standard(4, 19) + [group(3, 18, (8, 7)), group(ENEMY, 24, (1, 1))])
    s[17] = dict(ai=(1, 3), terrain=woods, groups=standard(27, 29))
    s[18] = dict(ai=(12, 3), terrain=woods, groups=standard(4, 25) + [group(ALLY, 26, (1, 7))])
    s[19] = dict(ai=(19, 3), terrain=woods, groups=standard(4, 3))
    s[20] = dict(ai=(18, 3), terrain=woods,
                 groups=[group(PLAYER, 4, (4, 7), 1, item=(1, 2)), group(ENEMY, 1, (4, 1), 3, item=(1, 1)),
                         group(PLAYER, 9, (6, 8)), group(ENEMY, 25, (1, 2)), group(ENEMY, 26, (8, 2)),
                         group(ENEMY, 28, (2, 0), troops=((81, (3, 0)), (82, (1, 0))))])
    s[21] = dict(ai=(2, 3), terrain=woods, groups=standard(4, 33) + [group(PLAYER, 5, (6, 8), 4), group(ENEMY, 34, (8, 2))])
    s[22] = dict(ai=(3, 3), terrain=woods, groups=standard(4, 80) + [group(ENEMY, 79, (1, 1), troops=((81, (2, 1)),)),
                                                                     group(ENEMY, 78, (8, 0), hidden=2)])
    return s


def map_file(stage, spec):
    w, h = spec.get("size", (10, 10))
    out = struct.pack(">hh", w, h)
    for r in range(h):
        for c in range(w):
            terrain = spec["terrain"].get((c, r), PLAIN)
            out += struct.pack(">bh", TILE[terrain], terrain << 4)
    events = [opening_text(stage), opening_text(stage) + 2]
    if any(g["hidden"] for g in spec["groups"]):
        events.append(REINFORCEMENT_TEXT)
    out += struct.pack(">h", 0) + struct.pack(">h", len(events)) + b"".join(struct.pack(">i", e) for e in events)
    units = []
    for index, g in enumerate(spec["groups"]):
        target = 1 if g["team"] >= ALLY else 0
        members = [(g["kind"], g["cell"], g["role"], g["item"])] + [(k, cell, 0, (0, 0)) for k, cell in g["troops"]]
        for kind, (c, r), role, (item, count) in members:
            packed = kind | g["status"] << 8 | g["facing"] << 10 | 2 << 13 | c << 16 | r << 24
            extra = (index | g["team"] << 8 | role << 10 | target << 14 | item << 20 | count << 24
                     | g["hidden"] << 28)
            units.append(struct.pack(">ii", packed, extra))
    out += struct.pack(">h", len(units)) + b"".join(units)
    write(os.path.join(DATE, "m%d.dat" % stage), out)
    stage_id, move_style = spec["ai"]
    pairs = spec.get("pairs", ((0, 0), (w - 1, 0)))
    data = [stage_id, move_style, 0, 0, 0, len(pairs)] + [v for p in pairs for v in p]
    data += [len(spec["groups"])] + [0] * len(spec["groups"]) + [0]
    write(os.path.join(DATE, "stage%d.dat" % stage), int_array(data))


def opening_text(stage):
    return 300 + 3 * (stage - 1)


REINFORCEMENT_TEXT = 199
# Scripted events by number: the speaker's unitType + 1 (99 keeps the one MapUnit set) and the line.
EVENT_TEXTS = {0: "02一决胜负吧！|", 1: "01三人合力，看招！|", 2: "02三人合力，看招！|", 3: "03三人合力，看招！|",
               4: "99敌军阵脚大乱！|", 5: "04出击的时候到了。|", 6: "02由我打头阵！|", 7: "02来得正好！|",
               8: "16一起上！|", 9: "16一起上！|", 10: "16一起上！|", 11: "16一起上！|", 12: "16一起上！|",
               13: "04看我一人破敌！|", 14: "03看我一人破敌！|", 17: "02休想逃走！|", 18: "28决一死战！|",
               20: "16援护主将！|"}


def main():
    startup()
    records()
    tables()
    for stage, spec in stages().items():
        map_file(stage, spec)
    write(os.path.join(DATE, "t.dat"), texts())


if __name__ == "__main__":
    main()
