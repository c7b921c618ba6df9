#!/usr/bin/env python3
"""Writes the game's resource files into src/main/resources (the jar root).

Layouts follow the readers in GameWorld*.java: a pack file is one LE32 size per entry, then
the entries; an image strip (fn entry 2, res_images entries) is u8 count, then count x
(BE16 length, PNG bytes). Art is placeholder: a 5x7 pixel font, one flat box per sprite
sheet, flat two-tile maps (sky over ground), a few walking enemies, bosses and exits.
"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
LANGS = 7
TEXTS = 268
SPRITE_FILES = [0, 11, 44, 61]
IMAGE_FILES = [0, 1, 2, 6, 11, 19, 22, 25, 32, 39, 42, 44, 45, 54, 55, 56, 57, 59, 60, 61]
UI_SHEETS = (45, 55, 56, 59, 60)  # drawn with literal steps up to 10 (GW4, GW9)

# '!'..'~' as 5x8 bitmaps, 10 hex digits each: 8 rows of 5 bits, top row first.
# Rows 0-6 stand on the baseline, row 7 holds descenders.
FONT_BITS = bytes.fromhex(
    '2108420080528000000052beafa94023e8e2f880c644444c6064a88ac9a021000000001110841040'
    '4104211100012aea90000109f2100000000030880001f000000000003180004444400074675cc5c0'
    '23084211c074422223e0f88820c5c011952f8840fc3c10c5c03221e8c5c0f8444421007462e8c5c0'
    '7462f08980031806300003180611001111041040003e0f8000410411110074422200807442dad5c0'
    '7463f8c620f463e8c7c074610845c0e4a318cb80fc21e843e0fc21e84200746178c5e08c63f8c620'
    '71084211c038842149808ca98a4a2084210843e08eeb58c6208c7359c620746318c5c0f463e84200'
    '74631ac9a0f463ea4a207c20e087c0f9084210808c6318c5c08c6318a8808c635ad5408c54454620'
    '8c62a21080f8444443e072108421c0041041040070842109c022a200000000000003e04100000000'
    '001c17c5e0842d98c7c0001d0845c0085b38c5e0001d1fc1c03251c42100001f18bc2e842d98c620'
    '20184211c0100c210a4c84254c524061084211c000355ac620002d98c620001d18c5c0003d18fa10'
    '001f18bc21002d984200001f0707c042388424c0002318cda0002318a88000231ad5400022a22a20'
    '002318bc2e003e2223e01108821040210842108041082211000011510000')
FONT_COLORS = [(255, 255, 255), (176, 176, 176), (255, 224, 64)]  # select(0/1/2)


def be16(v):
    return struct.pack('>H', v & 0xffff)


def png(w, h, rows, palette):
    """rows: h lists of w palette indices; palette: (r, g, b, a) tuples."""
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    raw = b''.join(b'\0' + bytes(r) for r in rows)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', bytes(c for p in palette for c in p[:3]))
            + chunk(b'tRNS', bytes(p[3] for p in palette))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def strip(images):
    return bytes([len(images)]) + b''.join(be16(len(i)) + i for i in images)


def pack(entries):
    return b''.join(struct.pack('<I', len(e)) for e in entries) + b''.join(entries)


# Glyph i stands for CHARS[i]: space and U+00A0 (advance forced to spaceWidth), '-' (minus),
# '0'-'9' (drawNumber uses glyph 3 + digit), then the rest of printable ASCII. The code adds
# U+00B6 as glyph len(CHARS) itself.
CHARS = ' \xa0-0123456789' + ''.join(chr(c) for c in range(0x21, 0x7f) if chr(c) not in '-0123456789')
SPACE = 5  # pen advance is width + letterSpacing(-1): 4 px


def font():
    w, h = 128, 8 * ((len(CHARS) + 15) // 16)
    pix = [[0] * w for _ in range(h)]
    recs = b''
    for g, c in enumerate(CHARS):
        x0, y0 = g % 16 * 8, g // 16 * 8
        if c in ' \xa0':
            recs += be16(g) + bytes([SPACE, 0, x0, y0, 7])
            continue
        n = ord(c) - 0x21
        bits = int.from_bytes(FONT_BITS[n * 5:n * 5 + 5], 'big')
        cols = []
        for r in range(8):
            row = bits >> (35 - 5 * r) & 31
            for x in range(5):
                if row >> (4 - x) & 1:
                    pix[y0 + r][x0 + x] = 1
                    cols.append(x)
        # record: glyph, advance (= clip width), clip height, srcX, srcY, rise above baseline
        recs += be16(g) + bytes([max(cols) - min(cols) + 3, 8, x0 + min(cols), y0, 7])
    # lineHeight 10, baseline 8, spaceWidth, style 0xff, plain count, unused word
    metrics = bytes([10, 8, SPACE, 0xff]) + be16(len(CHARS)) + be16(0) + recs
    table = be16(len(CHARS)) + b''.join(be16(ord(c)) for c in CHARS)
    images = [png(w, h, pix, [(0, 0, 0, 0), c + (255,)]) for c in FONT_COLORS]
    return pack([table, metrics, strip(images)])


# Text ids the code shows a use for; every other id reads "T<id>". "{n}" is a 0xFFFF
# placeholder for string part n (68: world number, 80: On/Off, online form values).
LABELS = {
    0: 'Rewards', 2: 'Online', 3: '{32}', 4: 'Leaderboard', 43: '', 44: 'Press 5',
    46: 'On', 58: 'Yes', 59: 'No', 60: 'Paused', 61: 'Resume', 62: 'Restart', 63: 'Main menu',
    48: 'Options', 50: 'Help', 65: 'Off', 66: 'Game over', 67: 'Ready!', 68: 'World {1}', 80: 'Sound {3}', 101: ' ',
    110: 'Loading', 111: 'Paused. Press 5', 116: 'Play', 117: 'New game', 118: 'Continue',
    119: 'High scores', 120: 'More games', 121: 'About', 122: 'Exit', 123: 'Exit game?',
    124: 'Main menu', 125: 'Enable sound?', 126: 'Menu', 127: 'Quit to menu?',
    128: 'Stage select', 136: 'Difficulty', 137: 'Normal', 138: 'Hard',
    139: 'Overwrite save?', 140: 'Restart level?', 154: 'Select', 155: 'Back',
    159: 'Account', 160: 'Name: {29}', 161: 'Name', 162: 'Code: {30}', 163: 'Confirm: {37}',
    164: 'Email', 165: 'New account', 166: 'Remember: {28}', 167: 'Forgot code',
    168: 'OK', 169: 'Retry', 170: 'Cancel', 172: 'Try again?', 174: 'Connecting',
    175: '-', 176: '****', 177: '{31}', 178: 'Please try again.', 179: 'Codes do not match',
    180: 'Enter a name and code', 181: 'Name too short', 182: 'Code too short',
    183: 'Key too short', 184: 'Log in', 185: 'Log out', 186: 'Network error', 187: 'Enter name', 188: 'Enter code',
    189: 'Confirm code', 190: 'Loading',
    39: 'Best scores', 40: 'Leaderboard 3', 41: 'Leaderboard 1', 42: 'Leaderboard 2', 141: 'OK',
    173: 'Connect to the online service now?', 208: 'Wrong name or code', 210: 'Name already taken',
    215: 'Unknown name', 255: 'Connection failed', 258: 'Code reminder', 259: 'A reminder has been sent.',
    262: 'Account created. Log in now?', 263: 'Done',
}
for i in range(7):
    LABELS[51 + i] = 'Topic %d' % (i + 1)
    LABELS[129 + i] = 'World %d' % (i + 1)
for i in range(17):
    LABELS[5 + 2 * i] = 'Reward %d' % (i + 1)
    LABELS[6 + 2 * i] = 'Reward %d info' % (i + 1)
for i in (69, 70, 71, 75, 76, 77, 78, 81, 82, 84, 104, 109, 260, 261):
    LABELS[i] = ' '.join(['Help text %d.' % i] * 12)  # long enough to scroll


def encode(s):
    out = []
    for k, part in enumerate(s.split('{')):
        if k:
            n, part = part.split('}', 1)
            out += [0xffff, int(n)]
        out += [CHARS.index(c) for c in part]
    return be16(len(out)) + b''.join(be16(v) for v in out)


def text_pack(lang_name):
    labels = dict(LABELS)
    labels[153] = lang_name
    return be16(0) + be16(TEXTS) + b''.join(encode(labels.get(i, 'T%d' % i)) for i in range(TEXTS))


def sprite_record(sheet):
    # 5 steps of 1 tick: an odd cycle, so checks of isAnimDone made every other tick (a landing
    # unit alternates between moveAndStop states) still meet its one-tick window.
    steps = 12 if sheet in UI_SHEETS else 5
    anims = 100
    w = 2 if sheet == 56 else 8                            # sheet 56, the UI frame: a thin line
    # Frame f shows module f (w x w at (0,0)). Sheet 45's animation 3, steps 3-10, the HUD bars'
    # border tiles, show frame 1, 2x2: the strip redrawn each tick over the bottom bar's top then
    # leaves the bar's icons in view.
    mods = [w] + [2] * (sheet == 45)
    n = len(mods)
    r = struct.pack('<HB', 0, n) + bytes([0] * 2 * n + mods + mods)  # flags, modules
    # frames of 1 part; sheet 59's frame 0 height sets the menu header (listTop), sheet 55's the
    # backdrop box that titles stand above (96: a title stays at listTop, clear of the text panel)
    r += bytes([n] + mods + [{59: 40, 55: 96}.get(sheet, w)] + mods[1:]) + struct.pack('<%dH' % n, *[1] * n)
    # parts: module f at (0,0); sheet 56's at (0,-w), so its line stands just above its y and a
    # list's top line clears the first row
    r += struct.pack('<%dH' % n, *range(n)) + bytes(n) + struct.pack('<%db' % n, -w if sheet == 56 else 0, *[0] * (n - 1))
    ids = [int(sheet == 45 and a == 3 and 3 <= i <= 10) for a in range(anims) for i in range(steps)]
    r += bytes([anims] + [steps] * anims)                  # animation lengths
    r += bytes(ids) + bytes([1]) * (steps * anims)         # step frames, durations
    return r + b'\0'                                       # trailing byte


# Boss sheets whose step frames and lengths EnemyUnit reads: (frame of each step, ticks a step).
# Boss 41 can be hit only on a step whose frame is not 0; boss 43 can be hit until its
# animation ends, long enough to walk up to it. Odd lengths, as in sprite_record.
BOSS_STEPS = {41: ([0, 1, 1, 1, 1], 3), 43: ([0, 1, 1, 1, 1], 15)}


# Sheet 0's shots (animations 76-78), thrown 8 px above the player's anchor, show frame 1: 8x16,
# two parts, so that a shot reaches an enemy standing on the ground line.
SHOT_ANIMS = (76, 77, 78)


def unit_record(sheet):
    """sprite_record's layout with two frames of module 0: frame 1 is 8x8 for the boss sheets
    (BOSS_STEPS) and 8x16, two parts stacked, for sheet 0's SHOT_ANIMS."""
    if sheet == 0:
        anims, ticks, h = [[int(a in SHOT_ANIMS)] * 5 for a in range(100)], 1, 16
    elif sheet in BOSS_STEPS:
        anims, ticks, h = [BOSS_STEPS[sheet][0]] * 100, BOSS_STEPS[sheet][1], 8
    else:
        return sprite_record(sheet)
    ys = list(range(0, h, 8))                              # frame 1's parts
    r = struct.pack('<HB', 0, 1) + bytes([0, 0, 8, 8])     # flags, 1 module at (0,0) 8x8
    r += bytes([2, 8, 8, 8, h]) + struct.pack('<HH', 1, len(ys))
    r += bytes(2 * (1 + len(ys))) + bytes(1 + len(ys)) + bytes([0] + ys)  # parts: module 0 at (0,y)
    steps = sum(anims, [])
    r += bytes([len(anims)] + [len(a) for a in anims])
    return r + bytes(steps) + bytes([ticks]) * len(steps) + b'\0'


def sheet_image(sheet):
    c = (60 + sheet * 97 % 196, 60 + sheet * 53 % 196, 60 + sheet * 151 % 196, 255)
    return strip([png(8, 8, [[0] * 8] * 8, [c])])


def le16(v):
    return struct.pack('<H', v & 0xffff)


# levelGroups in GameWorld: stage numbers per world; the last stage of each world is its boss stage.
WORLDS = [[1, 2], [3, 4, 5], [6, 7], [8, 9, 10, 11], list(range(12, 21)), [21], [22]]
COLS, ROWS, GROUND = 48, 14, 96  # map size in 8x8 tiles; ground line in pixels (record y)
WEAPONS = {1: 17, 3: 18, 4: 19}  # stage: lying weapon animation
LAYER = 3                        # draw group of the player and the enemies (1..6)


def tileset(world):
    """t<world+1>.img: 1 palette (PLTE+tRNS), the PNG head (signature+IHDR) and IEND, then the
    IDAT chunk of each tile: tile 0 sky, tile 1 ground."""
    c = 40 + world * 30
    pal = [(c, 120, 220 - c, 255), (140, 90 + world * 15, 40, 255)]
    pngs = [png(8, 8, [[i] * 8] * 8, pal) for i in range(2)]
    head, palette, trailer = pngs[0][:33], pngs[0][33:65], pngs[0][-12:]
    return (bytes([1]) + le16(len(palette)) + palette + head + trailer + bytes([len(pngs)])
            + b''.join(le16(len(q[65:-12])) + q[65:-12] for q in pngs))


def level_map(world, cols):
    # params: tileset, fogMode, ground line y, auto-scroll speed (0: camera follows the player)
    tiles = bytes(([0] * cols) * (GROUND // 8) + ([1] * cols) * (ROWS - GROUND // 8))
    return bytes([4, world, 0, GROUND, 0, 0, cols, ROWS, 0, 0]) + tiles


def rec(t, x, y, a=0, b=LAYER):
    """type, x, y, then frame layer and group (types 110-119: two trigger bytes)."""
    return struct.pack('<BHHBB', t, x, y, a, b)


def enemy(t, x, wake=True):
    # simple entry: LE16 activation x (the unit waits until the player passes it; 0: at once)
    return rec(t, x, GROUND) + le16(max(0, x - 100) if wake else 0)


def special(t, x, link):
    # types 23, 34, 92: LE16 record link (the trigger its defeat fires), LE16 activation x
    return rec(t, x, GROUND) + le16(link) + le16(0)


def exit_trigger(stage, x, y):
    # type 112: on touch (a point at x, y) or when fired, go to stage params[3], entry params[4]
    return rec(112, x, y, 8, 8) + bytes([stage + 1, 0])


def level_objects(stage, world, cols):
    """The player comes first; boss stages keep their exit out of reach (y 10), fired by the boss
    or the stage script."""
    end = cols * 8 - 16
    recs = [rec(0, 16, GROUND) + b'\0']
    if stage == 2:    # script: type 6 waves from four type 113 points, then the type 11 gate
        recs += [rec(113, 20 + 28 * i, GROUND - 40, 0, 0) for i in range(4)] + [enemy(11, end - 40, False)]
    elif stage == 5:  # script: type 17 droppers woken by event number (params[3]) 0, 1, 2, 3, 3, 4, 5
        recs += [rec(17, 24 + 12 * i, GROUND - 60) + bytes([v]) for i, v in enumerate([0, 1, 2, 3, 3, 4, 5])]
    elif stage == 11:  # script: boss type 28
        recs += [enemy(28, end - 60, False)]
    elif stage == 12:  # script wakes type 17 variant 2 units every tick
        recs += [rec(17, x, GROUND - 60) + bytes([2]) for x in (100, 200)] + [enemy(1, 300)]
    elif stage == 15:  # script: type 36 switch, types 37 and 38
        recs += [enemy(36, 120), enemy(37, 200), enemy(38, 260)]
    elif stage in (7, 20):  # special bosses 23 and 34, linked to the exit (record 1)
        recs += [special(23 if stage == 7 else 34, end - 60, 1)]
    elif stage == 21:
        recs += [enemy(41, end - 60, False)]
    elif stage == 22:  # boss 43; its defeat starts the script, which fires the exit
        recs += [rec(43, end - 60, GROUND) + le16(255) + le16(0)]
    else:
        recs += [enemy(1, x) for x in (120, 200, 280)]
    if stage in WEAPONS:  # a lying weapon (type 99, its animation) before the first enemy
        recs += [rec(99, 60, GROUND, WEAPONS[stage])]
    recs.insert(1, exit_trigger(stage, end, 10 if stage == WORLDS[world][-1] else GROUND + 4))
    return bytes([1, 0, len(recs)]) + b''.join(recs) + b'\0'


def levels():
    """levels0 holds stages 1-19 and levels1 stages 20-22, two entries each (map, objects)."""
    entries = []
    for world, stages in enumerate(WORLDS):
        for stage in stages:
            cols = 16 if stage == 5 else COLS
            entries += [level_map(world, cols), level_objects(stage, world, cols)]
    return {'levels0': pack(entries[:38]), 'levels1': pack(entries[38:])}


def midi(n):
    # one soft quarter-second note, then silence up to 2 s (120 bpm, 96 ticks per beat)
    trk = bytes([0, 0x90, 60 + n, 40, 48, 0x80, 60 + n, 0, 0x82, 0x50, 0xff, 0x2f, 0])
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(trk)) + trk


def split_packs(prefix, bounds, entry):
    return {prefix + str(f): pack([entry(i) for i in range(bounds[f], bounds[f + 1])])
            for f in range(len(bounds) - 1)}


def main():
    files = {
        # volume 100; interruptThreshold -1 (<= 0: hideNotify suspends the game)
        'c.p': bytes([100, 0, 0]) + be16(-1),
        'fn0': font(),
    }
    names = ['English'] + ['English %d' % (i + 1) for i in range(1, LANGS)]
    files['I'] = bytes([LANGS, LANGS - 1]) + b''.join(
        bytes([i]) + be16(len(n)) + n.encode() for i, n in enumerate(names))
    for lang in range(LANGS):
        p = text_pack(names[lang])
        for slot in range(7):
            files['PACK%d_%d' % (lang, slot)] = p
    files.update(split_packs('res_sprites', SPRITE_FILES, unit_record))
    files.update(split_packs('res_images', IMAGE_FILES, sheet_image))
    files.update(levels())
    for w in range(len(WORLDS)):
        files['t%d.img' % (w + 1)] = tileset(w)
    for n in range(24):
        files['a%d' % n] = midi(n)
    os.makedirs(OUT, exist_ok=True)
    for name, data in sorted(files.items()):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
    print('%d files, %d bytes' % (len(files), sum(map(len, files.values()))))


if __name__ == '__main__':
    main()
