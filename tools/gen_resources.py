#!/usr/bin/env python3
"""Writes the placeholder resources of the game into src/main/resources/res/.

Formats: <id>.png indexed-colour PNG (colour type 3, PLTE of 2 entries: fill, border), <id>.pal
raw RGB triplets (same entry count as the PLTE it replaces), <id>.spr sprite data (as
ResourceLoader.readSpriteData reads it, big-endian), <id>.trk track data (as RaceScreen.readTrack
reads it), <id>.mid format-0 MIDI. Standard library only. Run: python3 tools/gen_resources.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'res')

# id -> (width, height). Sizes follow how the code places and measures each image on 240x300.
SIZES = {}
def size(ids, w, h):
    for i in ids:
        SIZES[i] = (w, h)

size([7], 18, 100)                       # % gauge: fill column at x+10..16, bulb inset 31 (Settings.gaugeOffset)
size([8, 14, 26, 65], 240, 300)          # large backgrounds (loaded, replaced by the small ones)
size([127, 129, 130, 131, 62], 240, 300) # small backgrounds, bonus-stage background
size([9, 10, 11, 12, 13], 80, 36)        # main-menu highlight frames at smallMenuFrames
size([15, 16], 60, 30)                   # cards-picker highlights at smallButtonPositions
size([19], 90, 20)                       # counter frame (GameCanvas frameImage, HudLayout margins 32/10)
size([21], 16, 16)                       # panel ornament icon, 6 in a row
size([22, 23], 8, 12)                    # left/right arrows
size([24, 25], 13, 8)                    # up/down scroll arrows
size(range(27, 35), 80, 100)             # portraits (player 27..30, opponent 31..34)
size([35, 36], 80, 120)                  # hosts (results, bonus stage)
size([37, 38, 39, 40], 100, 60)          # level pictures at smallLevelSlots[0] (VCENTER|LEFT)
size([41], 12, 12)                       # "unlocked" marker on a level slot
size([42], 44, 28)                       # level-slot highlight (slot 40x24 plus 2 px each side)
size([43], 60, 20)                       # Back-entry highlight
size(range(44, 52), 12, 12)              # move-key icons
size(range(52, 57), 48, 24)              # achievement cards
size(range(58, 62), 20, 20)              # badges at smallBadgePositions
size([63, 64], 40, 24)                   # bonus-menu highlights at boundsB
size([69], 64, 20)                       # image of popup sprite 70
size([78, 79, 80, 81, 83, 85, 87, 88, 90], 40, 80)  # dancers (player 74..77, opponents)
size([92], 240, 100)                     # floor strip of sprite 91 (palette 93..96)
size([98], 24, 24)                       # combo counter sprite 97
size([100, 101, 102, 103], 160, 60)      # note board sprite 99 (4 lanes x 5 cells)
size([107, 108, 109, 110], 240, 150)     # backdrop sprite 106 (clipped to the top half)
size([114], 40, 40)                      # bonus card view sprite 113


def colour(i):
    """A distinct flat colour per id, and a darker border colour."""
    r, g, b = (i * 97) % 200 + 40, (i * 53) % 200 + 40, (i * 151) % 200 + 40
    return (r, g, b), (r // 3, g // 3, b // 3)


def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)


def png(w, h, fill, border):
    rows = bytearray()
    for y in range(h):
        rows.append(0)  # filter type 0
        for x in range(w):
            edge = (x == 0 or y == 0 or x == w - 1 or y == h - 1) and w > 2 and h > 2
            rows.append(1 if edge else 0)
    return (b'\x89PNG\r\n\x1a\n'
            + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', bytes(fill + border))
            + chunk(b'IDAT', zlib.compress(bytes(rows), 9))
            + chunk(b'IEND', b''))


# Palettes: 2 RGB entries (fill, border) like the PLTE of the images they recolour.
PALETTES = {57: ((110, 110, 110), (50, 50, 50)),     # unowned cards 52..56: grey
            93: ((150, 30, 30), (60, 10, 10)),       # floor 92, stage 0: red
            94: ((30, 60, 160), (10, 20, 70)),       # stage 1: blue
            95: ((30, 140, 40), (10, 60, 15)),       # stage 2: green
            96: ((140, 40, 140), (60, 15, 60))}      # stage 3: purple


class Spr:
    """Builds the arrays of one SpriteData. Frames are lists of parts:
    ('img', slot, x, y) draws the whole image of that slot (region index = slot),
    ('rect', x, y, w, h, rgb) a filled rect (type 9), ('box', w, h) the event box (type 15)."""

    def __init__(self, slots):
        self.slots = slots  # image sizes, one per slot (= per image id given to the sprite)
        self.seq, self.frames, self.recs, self.parts = [], [], [], []
        self.markers, self.rects = [], []

    def sequence(self, frames):
        first = len(self.frames) // 4
        for parts in frames:
            start = len(self.parts)
            for p in parts:
                if p[0] == 'img':
                    self.parts += [p[1], p[2], p[3], p[1] << 3]  # region = slot, type even, flip 0
                elif p[0] == 'rect':
                    self.parts += [len(self.rects) // 3, p[1], p[2], 9]
                    self.rects += [p[3], p[4], p[5]]
                else:
                    self.parts += [len(self.markers) // 2, 0, 0, 15]
                    self.markers += [p[1], p[2]]
            self.frames += [len(self.recs) // 2, 0, 0, 0]  # record, hold 0, dx 0, dy 0
            self.recs += [start, len(self.parts)]
        self.seq += [first, len(self.frames) // 4 - 1]   # inclusive range

    def data(self):
        shorts = lambda a: struct.pack('>h', len(a)) + b''.join(struct.pack('>h', v) for v in a)
        ints = lambda a: struct.pack('>h', len(a)) + b''.join(struct.pack('>i', v) for v in a)
        regions = []
        for w, h in self.slots:
            regions += [0, 0, w, h]
        return (shorts(self.seq) + shorts(self.frames) + shorts(self.recs) + shorts(self.parts)
                + shorts(self.markers) + ints([]) + ints([]) + ints(self.rects) + ints([])
                + shorts(regions) + struct.pack('>?', False)
                + shorts(list(range(len(self.slots)))))


TINTS = [0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00, 0xFF00FF, 0x00FFFF, 0xFFFFFF, 0xFF8000]


def sprites():
    out = {}
    # 70: level-up popup, type 10, sequences 0..4 (level 1..5), 2 frames, event box everywhere.
    s = Spr([SIZES[69]])
    for lv in range(5):
        f = [('box', 64, 20), ('img', 0, 0, 0), ('rect', 4, 8, 11 * (lv + 1), 4, TINTS[lv])]
        s.sequence([f, f])
    out[70] = s
    # 74..77: player dancers, type 1, sequences 0..20, 2 frames; origin at the feet (centerX, buttonY).
    for sid, img in zip([74, 75, 76, 77], [78, 79, 80, 81]):
        s = Spr([SIZES[img]])
        for q in range(21):
            base = [('img', 0, -20, -80)]
            s.sequence([base, base + [('rect', -4, -90, 8, 8, TINTS[q % 8])]])
        out[sid] = s
    # 82/84/86/89: opponents, types 3..6, sequences 0..3, 2 frames; 86 has two slots (87, 88).
    for sid, imgs in [(82, [83]), (84, [85]), (86, [87, 88]), (89, [90])]:
        s = Spr([SIZES[i] for i in imgs])
        last = len(imgs) - 1
        for q in range(4):
            s.sequence([[('img', 0, -20, -80)],
                        [('img', last, -20, -80), ('rect', -4, -90, 8, 8, TINTS[q])]])
        out[sid] = s
    # 91: floor strip, one frame with the event box (drawn BOTTOM|HCENTER).
    s = Spr([SIZES[92]])
    s.sequence([[('box', 240, 100), ('img', 0, 0, 0)]])
    out[91] = s
    # 97: combo counter, sequences 0..7 (tiers), event box (drawn RIGHT|VCENTER).
    s = Spr([SIZES[98]])
    for t in range(8):
        s.sequence([[('box', 24, 24), ('img', 0, 0, 0), ('rect', 6, 6, 12, 12, TINTS[t])]])
    out[97] = s
    # 99: note board 160x60, type 7. Sequences cell*4+lane (0..19) with 4 frames
    # (idle, note, miss, hit), 20 = practice board (3 frames), 21 = full board (2 frames).
    s = Spr([SIZES[100]])
    box = ('box', 160, 60)
    for q in range(20):
        cell, lane = q // 4, q % 4
        x, y = lane * 40 + 2, cell * 12 + 1
        s.sequence([[box, ('rect', x, y, 36, 10, c)] for c in (0x303030, 0xFFD000, 0xE00000, 0x00C000)])
    hit = lambda c: ('rect', 0, 48, 160, 12, c)
    s.sequence([[box, ('img', 0, 0, 0)], [box, ('img', 0, 0, 0), hit(0xE00000)],
                [box, ('img', 0, 0, 0), hit(0x00C000)]])
    s.sequence([[box, ('img', 0, 0, 0)], [box, ('img', 0, 0, 0), hit(0xFFD000)]])
    out[99] = s
    # 106: backdrop, one frame (drawn TOP|LEFT at 0,0).
    s = Spr([SIZES[107]])
    s.sequence([[('box', 240, 150), ('img', 0, 0, 0)]])
    out[106] = s
    # 113: bonus card views x4, type 9; view i plays sequence i (2 frames) side by side.
    s = Spr([SIZES[114]])
    for q in range(4):
        f = [('box', 184, 40), ('img', 0, q * 48, 0)]
        s.sequence([f, f + [('rect', q * 48 + 14, 14, 12, 12, TINTS[q])]])
    out[113] = s
    # 105: loading indicator (GameCanvas header, ScreenFrame.iconIds), 4 frames: a block steps
    # round a 32x32 box.
    s = Spr([])
    s.sequence([[('box', 32, 32), ('rect', x, y, 16, 16, 0xFFC000)] for x, y in ((0, 0), (16, 0), (16, 16), (0, 16))])
    out[105] = s
    return out


# Stages 0..3: (music id, track id, bpm, beats). Beat period P in us is also the MIDI tempo.
STAGES = [(133, 134, 100, 107), (135, 136, 110, 128), (137, 138, 120, 152), (139, 140, 130, 178)]
LANES = [[0, 1, 2, 3], [0, 2, 1, 3], [3, 1, 2, 0], [0, 3, 1, 2]]


def track(stage, bpm, beats):
    p = int(round(60000000.0 / bpm))
    lanes = [[], [], [], []]
    for k in range(4, beats - 12):  # lane notes on the beat, from beat 4 until the end phase
        # the practice phase (before beat 16) lights only lanes A and B (left, right)
        lane = LANES[stage][(k + k // 4) % 4] if k >= 16 else (0, 3)[k % 2]
        lanes[lane].append((k * p, 200000))
    window = [(16 * p, 250000),            # practice -> scored phase; 250 ms = hit feedback
              ((beats - 11) * p, 1000000), # scored -> end phase
              ((beats - 3) * p, 1000000)]  # end phase -> results (ends before the music ends)
    beat = [(k * p, 200000) for k in range(beats)]
    data = struct.pack('>ii', 6, 0)
    for t in lanes + [window, beat]:
        data += struct.pack('>i', len(t)) + b''.join(struct.pack('>ii', a, b) for a, b in t)
    return data


def vlq(n):
    out = [n & 0x7f]
    n >>= 7
    while n:
        out.insert(0, (n & 0x7f) | 0x80)
        n >>= 7
    return bytes(out)


def midi(stage, bpm, beats):
    p = int(round(60000000.0 / bpm))
    ev = b'\x00\xff\x51\x03' + struct.pack('>I', p)[1:] + b'\x00\xc0\x00'
    root = 60 + 2 * stage
    notes = [root, root + 4, root + 7, root + 4]
    for k in range(beats):  # one quarter note per beat, half a beat long, 96 ticks per beat
        n = notes[k % 4]
        ev += vlq(0 if k == 0 else 48) + bytes([0x90, n, 96]) + vlq(48) + bytes([0x80, n, 0])
    ev += vlq(48) + b'\xff\x2f\x00'
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
            + b'MTrk' + struct.pack('>I', len(ev)) + ev)


def main():
    if not os.path.isdir(OUT):
        os.makedirs(OUT)
    def write(name, data):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
    for i, (w, h) in sorted(SIZES.items()):
        fill, border = colour(i)
        write('%d.png' % i, png(w, h, fill, border))
    for i, (fill, border) in PALETTES.items():
        write('%d.pal' % i, bytes(fill + border))
    for i, s in sprites().items():
        write('%d.spr' % i, s.data())
    for stage, (mid, trk, bpm, beats) in enumerate(STAGES):
        write('%d.trk' % trk, track(stage, bpm, beats))
        write('%d.mid' % mid, midi(stage, bpm, beats))
    # GMG banner images that the test JADs name (GMG-Images), beside GMG_settings.txt
    gmg = os.path.join(OUT, '..', 'GMG')
    for name, (w, h), c in (('img1.png', (200, 150), 1), ('img2.png', (200, 150), 2), ('imgT.png', (120, 90), 3)):
        with open(os.path.join(gmg, name), 'wb') as f:
            f.write(png(w, h, *colour(300 + c)))
    print('wrote %d files to %s' % (len(os.listdir(OUT)), os.path.normpath(OUT)))


if __name__ == '__main__':
    main()
