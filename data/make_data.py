#!/usr/bin/env python3
"""Writes the game's data files, blank art and silent music into src/main/resources.

The formats are the ones the game's readers take (GameEngine.loadLevel, SpriteBank, SpriteSheet,
LogicTable, ActionTable, GameEngine.loadStrings, GameScreen.readItems). Every picture is a flat
placeholder; each kind of sprite has its own colour. Run: python3 data/make_data.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def u8(v): return struct.pack(">B", v & 0xFF)
def u16(v): return struct.pack(">H", v & 0xFFFF)
def i32(v): return struct.pack(">i", v)
def utf(s):
    b = s.encode("utf-8")
    return u16(len(b)) + b
def ascii16(s):  # short length + bytes, read with new String(bytes)
    return u16(len(s)) + s.encode("ascii")


def write(name, data):
    path = os.path.join(OUT, name.lstrip("/"))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)


def indexed(entry):
    """The indexed container of DataUtil.openIndexed with one entry."""
    return u16(1) + i32(len(entry)) + entry


# ---------------------------------------------------------------- pictures
def png(w, h, rgba_of):
    raw = b"".join(b"\0" + b"".join(bytes(rgba_of(x, y)) for x in range(w)) for y in range(h))
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body) & 0xFFFFFFFF)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


def flat(w, h, rgb):
    return png(w, h, lambda x, y: (rgb >> 16, (rgb >> 8) & 255, rgb & 255, 255))


GREY, LIGHT = 0x808080, 0xE0C040
UI = {  # /GameUI/<name>.png: size, colour
    "D_bg_0": (230, 56), "D_bg_1": (6, 6), "G_I_0": (160, 80), "G_I_1": (100, 8), "G_I_2": (60, 4),
    "G_I_3": (12, 12), "G_I_4": (66, 8), "G_I_5": (120, 20), "G_I_6": (20, 20), "G_I_7": (96, 8),
    "gameOp": (24, 96), "skillBox": (30, 30), "skillKey": (30, 10), "skillAdorn": (8, 16),
    "opNext": (10, 12), "G_M_0": (100, 100), "G_M_2": (100, 20), "G_M_N_0": (150, 20),
    "G_M_N_2": (50, 60), "G_M_N_3": (60, 12), "G_M_N_4": (60, 12), "G_M_N_8": (60, 12),
    "G_M_N_5": (30, 48), "G_M_N_6": (30, 36), "G_M_N_12": (12, 36), "G_M_N_7": (87, 18),
    "G_M_N_11": (3, 8), "G_M_N_13": (12, 12), "G_M_N_1": (1, 1), "G_M_N_9": (1, 1),
    "G_M_N_10": (1, 1), "G_M_N_14": (1, 1), "G_M_SK_0": (150, 20), "G_M_SK_1": (100, 14),
    "G_M_SK_2": (100, 14), "G_M_E_1": (60, 20), "G_M_IT_1": (60, 20), "G_M_T_0": (150, 20),
    "G_M_T_1": (100, 16), "G_M_T_2": (6, 6), "G_M_S_0": (80, 96), "G_M_S_S_1": (100, 16),
    "G_M_S_S_2": (40, 40), "G_M_S_S_3": (40, 40), "G_M_S_S_4": (1, 1), "G_M_S_S_5": (1, 1),
    "G_M_S_S_6": (1, 1), "G_M_S_S_7": (1, 1), "G_M_S_S_8": (16, 8), "G_M_S_L_2": (100, 16),
    "G_M_S_H": (100, 16), "G_S_1": (100, 16), "rim_1_0": (8, 8), "rim_1_1": (8, 8), "rim_1_2": (8, 8),
    "num_0": (80, 10), "num_1": (80, 10), "num_2": (80, 10), "num_3": (80, 10), "dian": (4, 4),
    "HeroProperty": (100, 100), "G_M_SHOP_0": (60, 22), "G_M_SHOP_1": (60, 22),
}
HUD = {"G_I_0": 0x404040, "G_I_1": 0xD03030, "G_I_2": 0x40C040, "G_I_3": LIGHT, "G_I_4": 0xFFFFFF,
       "G_I_5": 0xFF9020, "G_I_6": 0x3060D0, "G_I_7": 0x40C0C0, "num_0": 0xFFFFFF, "num_3": 0xFFFFFF}
HIGHLIGHTED = {"G_M_1": (100, 100), "G_M_S_1": (80, 96)}  # the selected rows of a menu


def pictures():
    for name, (w, h) in UI.items():
        write("/GameUI/%s.png" % name, flat(w, h, HUD.get(name, GREY)))
    for name, (w, h) in HIGHLIGHTED.items():
        write("/GameUI/%s.png" % name, flat(w, h, LIGHT))
    for i in range(1, 11):
        write("/GameUI/D_h_%d.png" % i, flat(48, 64, 0x9070A0))
    # left half: the selected cell, right half: the others
    write("/GameUI/commomBox.png", png(64, 32, lambda x, y: (224, 192, 64, 255) if x < 32 else (128, 128, 128, 255)))
    imgs = {"diaoxue": (176, 16, 0xFF4040), "diaoxueshuzi": (110, 12, 0xFF9020), "jingyanzhi": (24, 12, 0x40C040),
            "jingyanzhi_shu": (99, 12, 0x40C040), "shanbi": (32, 16, 0x40A0FF), "shijie": (240, 320, 0x2F6F3F),
            "ShowKey5": (64, 16, GREY)}
    for name, (w, h, rgb) in imgs.items():
        write("/%s.img" % name, flat(w, h, rgb))
    write("/bg_0.png", flat(240, 320, 0x87CEEB))
    write("/logo.png", flat(200, 100, 0xC08030))


# ---------------------------------------------------------------- sprites
def sheet(w, h, colours, frames):
    """SpriteSheet with fixed cells (flag 1024): frames are lists of palette indexes."""
    pixels = b"".join(bytes(f) for f in frames)
    palette = b"".join(u16(c) for c in colours)
    return i32(1024) + u8(w) + u8(h) + u16(len(frames)) + i32(len(pixels)) + u8(1) + u8(len(colours)) + palette + pixels


def body_and_blade(w, h, colour, blade):
    """Frame 0 the body, frame 1 a blade across the middle half of the cell."""
    return sheet(w, h, [0x0000, colour, blade],
                 [[1] * (w * h), [2 if h // 4 <= y < 3 * h // 4 else 0 for y in range(h) for x in range(w)]])


STILL, WALK, JUMP = (0, 0, 0, 0), (0x400, 0, 0, 0), (0, -40 * 256, 0, 3 * 256)


def animation(w, h, actions, motions=(STILL,)):
    """AnimationData: frame 0 the body with its box, frame 1 body and blade with the attack box.
    actions is a list of (frame, delay, motion)."""
    part = lambda rect, dx, dy: u8(rect) + u8(0) + struct.pack(">bb", dx, dy)
    body_box = struct.pack(">bbbb", -w // 2, -h, w // 2, 0)
    attack_box = struct.pack(">bbbb", 0, -3 * h // 4, w // 2 + w, -h // 4)
    data = i32(0) + u16(0) + u16(2) + (u16(0) * 2 + u16(w) + u16(h)) * 2 + u16(2) + u16(3)
    data += u8(0x80) + u8(1) + part(0, -w // 2, -h) + body_box
    data += u8(0xC0) + u8(2) + part(0, -w // 2, -h) + part(1, w // 2, -h) + body_box + attack_box
    data += u16(len(actions))
    for frame, delay, motion in actions:
        data += u8(1) + u16(frame << 5 | delay) + u8(motion)
    data += u8(len(motions) - 1) + b"".join(struct.pack(">hhhh", *m) for m in motions)
    return data


def player_actions():
    acts = []
    for a in range(64):
        if a == 1:
            acts.append((0, 4, 1))
        elif a in (2, 3, 4, 5, 8, 9):
            acts.append((0, 1, 2))
        elif a in (6, 7):
            acts.append((0, 2, 0))
        elif a == 13:  # death
            acts.append((0, 10, 0))
        elif 17 <= a <= 29 or 32 <= a <= 36 or a == 49:
            acts.append((1, 2, 0))
        else:
            acts.append((0, 3, 0))
    return acts


def enemy_actions():  # 4 the attack, 12 the flinch when hit
    return [(1, 6, 0) if a == 4 else (0, 4, 0) if a == 12 else (0, 3, 0) for a in range(16)]


# type: (width, height, actions, motions, body colour ARGB4444)
KINDS = {
    0: (16, 32, player_actions(), (STILL, WALK, JUMP), 0xF24C),    # the player
    1: (16, 32, [(0, 3, 0)] * 16, (STILL,), 0xF8C4),               # a villager who talks
    2: (16, 32, [(0, 3, 0)] * 16, (STILL,), 0xFC8F),               # the shopkeeper
    3: (16, 32, [(0, 3, 0)] * 16, (STILL,), 0xF666),               # a stone gate that saves
    4: (16, 32, [(0, 3, 0)] * 16, (STILL,), 0xFFF0),               # the stage's exit
    43: (16, 32, enemy_actions(), (STILL,), 0xFC33),               # enemies (StatTable)
    51: (16, 32, enemy_actions(), (STILL,), 0xFA3A),
    48: (16, 32, enemy_actions(), (STILL,), 0xF933),
    70: (24, 40, enemy_actions(), (STILL,), 0xF707),               # a boss
    101: (16, 16, [(0, 4, 0)] * 4, (STILL,), 0xFDDD),              # effects
    103: (16, 16, [(0, 3, 0)] * 16, (STILL,), 0xFFA0),             # world map entries
    105: (16, 16, [(0, 3, 0)] * 8, (STILL,), 0xF0C0),              # item icons
}


def sprites():
    count = 119
    head, body = u16(count), b""
    for k in range(count):
        own = k in KINDS
        head += u8(0 if own else 0x81) + b"\0" * 8
        if own:
            w, h, acts, motions, colour = KINDS[k]
            body += u16(0) + animation(w, h, acts, motions)
            write("/spr_%d.bin" % k, body_and_blade(w, h, colour, 0xFFFF))
        else:
            body += i32(0)
    write("/spr.bin", head + body)
    # tile 0 the ground, tile 1 a ledge
    write("/tile_0.bin", sheet(16, 16, [0x0000, 0xF963, 0xF5A5], [[1] * 256, [2] * 256]))


# ---------------------------------------------------------------- maps and levels
EMPTY, SOLID = 127, 10


def tile_map(cols, rows, tiles):
    """tiles maps (col, row) to a picture tile; every such cell is solid in layer 4."""
    layers = [[tiles.get((c, r), EMPTY) for r in range(rows) for c in range(cols)]]
    layers += [[EMPTY] * (cols * rows)] * 3
    layers.append([SOLID if (c, r) in tiles else 0 for r in range(rows) for c in range(cols)])
    return indexed(u8(0) + b"".join(u16(cols) + u16(rows) + u16(0) + bytes(layer) for layer in layers))


def stage_map():
    tiles = {(c, r): 0 for c in range(60) for r in range(17, 20)}
    tiles.update({(c, 13): 1 for c in range(14, 17)})  # a low ledge, one jump up
    tiles.update({(c, 10): 1 for c in range(19, 23)})  # a high ledge, jump and jump again
    return tile_map(60, 20, tiles)


def obj(kind, x, y, home, group=0, ranges=(0,)):
    return (u16(16 + 2 * len(ranges)) + u8(kind) + u8(0) + i32(0) + u8(group) + u8(2 * len(ranges))
            + u16(x) + u16(y) + struct.pack(">hhhh", *home) + b"".join(u16(r) for r in ranges))


def person(kind, x, group=0):
    return obj(kind, x, 271, (x - 16, 239, x + 16, 271), group)


def enemy(kind, x):
    return obj(kind, x, 271, (x - 100, 200, x + 100, 271), 1)


def level(objects):
    return indexed(u16(len(objects)) + b"".join(objects) + u8(0))


STAGE_ENEMIES = {1: (43, 43), 2: (43, 51), 3: (51, 48), 4: (48, 48), 5: (51, 48), 6: (43, 70)}
ENTRIES = [(40, 280), (60, 180), (150, 250), (120, 70), (60, 90), (190, 140)]  # world map, entries 1..6


def levels():
    write("/map_0.bin", stage_map())
    write("/map_1000.bin", tile_map(15, 20, {}))
    player = person(0, 48, 3)
    write("/level_0.bin", level([player]))
    for stage, (first, second) in STAGE_ENEMIES.items():
        objects = [player, person(3, 420), enemy(first, 560), enemy(second, 760), person(4, 936)]
        if stage == 1:
            objects += [person(1, 112), person(2, 176)]
        write("/level_%d.bin" % stage, level(objects))
    spots = [obj(103, x, y, (x - 8, y - 16, x + 8, y), 0, (n + 1,)) for n, (x, y) in enumerate(ENTRIES)]
    write("/level_1000.bin", level([obj(0, 40, 280, (32, 248, 48, 280), 3)] + spots))


# ---------------------------------------------------------------- logic, AI, talk
ITEMS = [  # type, HP+, MP+, DEF+, ATK+, crit, dodge, buy, sell, icon; name (the player's count), label
    ((0, 100, -1, -1, -1, -1, -1, 20, 10, 0), "hp1", "小还丹"),
    ((0, 300, -1, -1, -1, -1, -1, 50, 25, 1), "hp2", "大还丹"),
    ((0, -1, 30, -1, -1, -1, -1, 20, 10, 2), "mp1", "小蓝药"),
    ((0, -1, 100, -1, -1, -1, -1, 50, 25, 3), "mp2", "大蓝药"),
    ((0, 200, 50, -1, -1, -1, -1, 80, 40, 4), "elixir", "仙丹"),
    ((5, -1, -1, 5, 5, -1, -1, 200, 100, 5), "atkup", "力量果"),
]
VARIABLES = ["hp", "MaxHP", "mp", "MaxMP", "atk", "def", "exp", "money", "AngerCount", "Crit", "Dodge",
             "MaxDef", "MaxDodge", "MaxCrit", "Naxatk", "level", "expCap"] + [name for _, name, _ in ITEMS]
PLAYER = {"hp": 300, "MaxHP": 300, "mp": 100, "MaxMP": 100, "atk": 60, "def": 60, "exp": 0, "money": 100,
          "AngerCount": 1, "Crit": 50, "Dodge": 50, "MaxDef": 50, "MaxDodge": 10, "MaxCrit": 10, "Naxatk": 50,
          "level": 1, "expCap": 100, "hp1": 2, "mp1": 1}
FOES = (43, 51, 48, 70)


def param(code, mode, cond, target, expr, streak, actions=()):
    return (u16(code) + u8(0xFF) + u8(0) + u8(len(actions)) + b"".join(u16(a) for a in actions)
            + ascii16(cond) + ascii16(target) + ascii16(expr) + u8(mode) + u8(0) + u8(1) + u8(0) + u8(0)
            + u16(streak) + u8(0) + u8(0) + u16(-1) + u8(0xFF) + u8(0) + u8(0) + u16(-1) + u16(-1))


def damage_rule(foe):
    """Fired by GameScreen.onHit (mode 0 the player's blade, 1 the foe's blade, 2 the rage): a dodge
    by the roll, a critical hit twice as hard, else atk against def. A blow on a foe holds it 4 frames,
    one on the player 24."""
    flinch = (12, 0)
    params = [
        param(-1, 0, "P.roll<Dodge", "", "", 4),
        param(-1, 0, "P.crit<H.Crit", "hp", "hp-H.atk*H.atk/(H.atk+def)*2", 4, flinch),
        param(-1, 0, "", "hp", "hp-H.atk*H.atk/(H.atk+def)", 4, flinch),
        param(0, 1, "P.roll<Dodge", "", "", 24),
        param(0, 1, "P.crit<E.Crit", "hp", "hp-E.atk*E.atk/(E.atk+def)*2", 24),
        param(0, 1, "", "hp", "hp-E.atk*E.atk/(E.atk+def)", 24),
        param(-1, 2, "", "hp", "hp-H.atk*3", 2, flinch),
    ]
    return (u8(1) + u8(0) + u16(0) + u8(0xFF) + u16(-1) + u16(foe) + u8(0xFF) + u16(-1)
            + u16(len(params)) + b"".join(params))


def logic():
    data = u16(0)
    data += u16(len(VARIABLES)) + b"".join(ascii16(v) + u8(0) for v in VARIABLES)
    rows = []
    for k in range(119):
        if k in FOES:
            rows.append(u16(0) + u16(0) + u8(1) + u8(0))  # patrols with effect 0 while in action 0
        else:
            rows.append(u16(-1) + u16(-1) + u8(0 if k in (101, 103, 105) else 1) + u8(0))
    data += u16(len(rows)) + b"".join(rows)
    data += u16(1) + u16(0) + struct.pack(">hhhh", 2, 0, 0, 0) + u8(1) + u16(40)
    data += u16(len(FOES)) + b"".join(damage_rule(f) for f in FOES)
    categories = [u16(0) + u16(len(VARIABLES)) + b"".join(ascii16(v) + u16(PLAYER.get(v, 0)) for v in VARIABLES)]
    categories += [u16(f) + u16(1) + ascii16("hp") + u16(1) for f in FOES]  # StatTable gives their values
    data += u16(len(categories)) + b"".join(categories)
    write("/logic.bin", data)
    # each foe turns to the player in its home box and strikes within reach, then stands again
    ai = u16(len(FOES))
    for f in FOES:
        reach = 64 if f == 70 else 48
        ai += u16(f) + u8(0xFF) + u16(0) + u16(0) + u16(1)
        ai += u16(-1) + u16(reach) + u16(0) + u16(-1) + u8(2) + u16(4) + u16(0) + u16(0)
    write("/ai.bin", ai)
    items = u16(len(ITEMS))
    for values, name, label in ITEMS:
        items += struct.pack(">10h", *values) + utf(name) + utf(label)
    write("/item.bin", items)


def talk():
    lines = ["村长:妖怪占领了后山,请你上山把它们赶走!", "村长:商人那里可以买药,碰到石门可以保存进度。"]
    entry = u8(1) + u16(0) + u8(0xFF) + u16(1) + u8(0xFF) + u16(-1) + utf("") + utf("")
    entry += u16(len(lines)) + b"".join(u16(0) + utf(t) + utf("") + utf("") + utf("") + u8(0) + u8(2) for t in lines)
    entry += u16(0) * 3
    write("/talk.bin", u16(1) + entry)


def strings():
    s = ["-"] * 128
    s[0] = ("很久以前,大山脚下有一个宁静的山村。|一天,妖怪占领了后山,抓走了村里的长老。|"
            "一位少年决定独自上山,打败妖怪,救回长老!|在地图上选择关卡,按确定键进入。")
    for n in range(1, 7):
        s[n] = "第%d关" % n
    s[7] = "世界地图"
    for n in range(1, 7):
        s[106 + n] = "当前任务:通过第%d关,从关卡右端的出口离开。" % n
    s[113] = "当前任务:全部关卡已通过,长老得救了!"
    write("/str.bin", u16(len(s)) + b"".join(utf(t) for t in s))
    tips = ["提示:5键连续按可以打出连击。", "提示:魔法不足时不能使用技能。", "提示:碰到石门可以保存进度。"]
    write("/LodingTalk.bin", u16(len(tips)) + b"".join(utf(t) for t in tips))


def music():  # format 0, 96 ppq, a tempo event and four beats of rest
    write("/sound/game_huangshan.mid", bytes.fromhex("4D546864000000060000000100604D54726B0000000C00FF510307A1208300FF2F00"))


if __name__ == "__main__":
    pictures()
    sprites()
    levels()
    logic()
    talk()
    strings()
    music()
