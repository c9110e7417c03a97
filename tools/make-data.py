#!/usr/bin/env python3
"""Writes the plainest working data set into src/main/resources, in the formats the game's
readers read (ResourceArchive packs, TextAudio font/index/text packs, FrameDecoder image banks,
Entity sprite sets, GameApp tile sets and levels). All art is blank: plain single-colour images.
Pack tables are GameApp's: s {0,2,..,38}, t {0,1,2,3}, l {0,3,..,21}, i {0,2}, fn {0,3}."""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
le16, le32, be16 = (lambda v: struct.pack('<h', v)), (lambda v: struct.pack('<I', v)), (lambda v: struct.pack('>H', v))

def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))

def png(w, h, *rgbs):  # plain RGB image, in bands of rows of one colour each
    raw = b''.join(b'\0' + bytes(rgbs[r * len(rgbs) // h]) * w for r in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))

def bank(*images):  # FrameDecoder: u8 K, K x {u32 LE length, PNG}
    return bytes([len(images)]) + b''.join(le32(len(p)) + p for p in images)

def pack(entries):  # ResourceArchive: one u32 LE size per entry, then the entries
    return b''.join(le32(len(e)) for e in entries) + b''.join(entries)

def sprites(w, h, ay, moves={}, frames=None, handles=()):
    """Entity frames: 5 parts (the whole image, or frames' image rectangles), 5 frames (box w x h,
    anchor (w/2, ay), part k, one hit point half a box ahead at mid height, then any handles),
    160 animations of one step, or of moves[k]'s steps (x forward, y down, duration; 0 holds; frame), each
    showing frame k % 5 (or the step's) and moving the unit as it starts: walking, jumping, climbing... move by them)."""
    frames = frames or [(0, 0, w, h, w // 2, ay)] * 5  # image x, y, w, h, anchor x, y
    hits = [(w // 2, h // 2 - ay)] + list(handles)
    d = le16(5) + b''.join(le16(x) + le16(y) + le16(fw) + le16(fh) + b'\0' for x, y, fw, fh, _, _ in frames)
    d += le16(5) + b''.join(le16(ax) + le16(fy) + le16(fw) + le16(fh) + b'\1' + le16(k) + le16(0) * 2
                            + bytes([len(hits)]) + b''.join(le16(hx) + le16(hy) for hx, hy in hits)
                            for k, (_, _, fw, fh, ax, fy) in enumerate(frames))
    return d + le16(160) + b''.join(bytes([len(s)]) + b''.join(le16((f or [k % 5])[0]) + bytes([t, x & 255, y & 255, 0]) for x, y, t, *f in s)
                                    for k, s in ((k, moves.get(k, [(0, 0, 2)])) for k in range(160)))

GLYPHS = ' \x01' + ''.join(chr(c) for c in range(33, 127))  # code 0 is the space/wrap point

def text(s):  # message as glyph codes (254 = line break)
    return bytes(254 if c == '\n' else GLYPHS.index(c) for c in s)

# Placeholder text per message id, where the code says what the text is; others show their number.
LABELS = {11: 'Continue', 12: 'Options', 14: 'Language', 15: 'Select', 16: 'New game', 17: 'New game?',
          20: 'Menu', 22: 'Main menu', 26: 'Resume', 27: 'Levels', 35: 'Help', 78: 'Select', 44: 'Version ', 80: 'Back',
          83: 'Items', 84: 'Coins', 85: 'Score', 86: 'Time', 87: 'Kills', 144: 'Code ', 146: 'None', 148: 'Retry?',
          151: 'Yes', 152: 'No', 153: 'Back',
          154: 'Loading', 155: 'Press a key', 166: 'Up', 167: 'Down', 168: 'Left', 169: 'Right', 170: 'Fire'}
LABELS.update((36 + i, 'Stage %d' % (i + 1)) for i in range(7))

def textpack():  # TextAudio.loadPack: s16 first id, s16 count, count x {s16 length, codes} (big-endian)
    slots = {44: b'\xff\x00\xff\x0a', 144: b'\xff\x09'}  # 255,N shows text slot N: the version, the code
    msgs = [text(LABELS.get(i, str(i))) + slots.get(i, b'') for i in range(178)]
    return be16(0) + be16(len(msgs)) + b''.join(be16(len(m)) + m for m in msgs)

def level(timed=False, moves=False):
    """Map (k=0), tile attributes (k=1) and objects (k=2) of a 56 x 42 level: ground from row 26,
    a pit 15 tiles deep at columns 2-9 behind the start (a fatal fall), the exit zone at x 400.
    A timed level adds the time limit (record 203) and a cutscene at the start whose one event
    opens a dialog box (event 5, text 12, no speaker). A level of moves has, in place of the item and
    the enemy, a block to grab (kind 126) at x 88, a step two tiles high over x 160-239 to climb and a
    rope (tile type 3) at row 20 over x 272-335 to hang from, and a ladder (tile type 5) at x 352-359 up
    from the ground to a platform at row 16 over x 360-391."""
    W, H = 56, 42
    tiles = bytes(1 if r >= 26 and not (2 <= c < 10 and r < H - 1) or moves and (24 <= r and 20 <= c < 30 or r == 16 and 45 <= c < 49)
                  else 2 if moves and r == 20 and 34 <= c < 42 else 3 if moves and c == 44 and 16 <= r else 0
                  for r in range(H) for c in range(W))
    mapdata = b'\0' * 4 + bytes([4, 0, 0, 0, 0, 0, 0]) + le16(W) + le16(H) + b'\0\0' + tiles
    attrs = b'\0' * 4 + bytes([0x00, 0x21, 0x61, 0xa1])  # tile 0 air, tile 1 solid, tile 2 rope, tile 3 ladder
    rec = lambda t, x, y: bytes([t]) + le16(x) + le16(y)
    hdr = lambda anim, sheet, variant: bytes([anim, sheet, 0, variant])
    objs = [rec(128, 8, 204) + hdr(0, 36, 0),      # decoration first: keeps readInt(levelBytes, 4) negative
            rec(0, 120, 204) + hdr(0, 0, 3) + b'\0\0',   # player facing right, action 0
            rec(12, 168, 204) + hdr(24, 36, 0),     # collectible item (anim 24)
            rec(50, 232, 204) + hdr(0, 1, 3) + bytes([0, 4, 2, 4, 0]) + le16(0) + le16(0) + b'\xff',  # enemy
            rec(106, 400, 164) + bytes([16, 56, 1])]  # exit zone 16 x 56, completes the level
    if moves:  # block: anim 0, moved at most 2 steps left and 3 right
        objs[2:4] = [rec(126, 88, 204) + hdr(0, 25, 0) + bytes([0, 2, 3])]
    scenes = b'\0'  # no cutscenes
    if timed:
        objs.append(rec(203, 0, 4) + hdr(0, 0, 0) + b'\0\0')  # time limit
        scenes = (b'\1' + bytes([107]) + le16(104) + le16(164) + bytes([32, 56]) + le16(10) + le16(-1) + b'\0'
                  + b'\0' + b'\1' + bytes([5]) + le16(1) + le16(1000) + bytes([12, 0]))  # trigger, no waypoints, one dialog
    objects = b'\0' * 6 + bytes([len(objs)]) + b''.join(objs) + scenes
    return [mapdata, attrs, objects]

def tileset():  # GameApp.loadChunks: candidates, PNG header, IEND, tile IDAT bodies
    plte = chunk(b'PLTE', bytes([120, 140, 200, 90, 60, 30, 230, 200, 120, 160, 110, 50]))  # sky, ground, rope, ladder
    head = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', 8, 8, 8, 3, 0, 0, 0))
    bodies = [chunk(b'IDAT', zlib.compress((b'\0' + bytes([i]) * 8) * 8)) for i in (0, 1, 2, 3)]
    return (bytes([1]) + le16(len(plte)) + plte + head + chunk(b'IEND', b'') + bytes([len(bodies)])
            + b''.join(le16(len(b)) + b for b in bodies))

def main():
    files = {}
    glyphs = be16(len(GLYPHS)) + b''.join(be16(ord(c)) for c in GLYPHS)
    metrics = bytes([10, 8, 4]) + be16(len(GLYPHS)) + b''.join(
        bytes([k, 6, 8 if k > 1 else 0, 0, 0, 8]) for k in range(len(GLYPHS)))
    files['fn0'] = pack([glyphs, metrics, bank(png(4, 7, (255, 255, 255)), png(4, 7, (255, 220, 0)),
                                               png(4, 7, (160, 160, 160)))])
    files['i0'] = pack([bank(png(64, 16, (60, 60, 90))), bank(png(128, 64, (200, 200, 200)))])
    files['menu_rotate2.png'] = png(64, 64, (90, 70, 40))
    files['I'] = bytes([2, 1]) + b''.join(bytes([i]) + struct.pack('>H', 6) + b'Lang %d' % i for i in (0, 1))
    files['PACK0_0'] = files['PACK1_0'] = textpack()
    # sprite sets, by "s" pack: (w, h, anchor y, colours of the image's bands of rows); the slot that
    # loads each is in GameApp.levelIds
    sheets = {0: (16, 32, 32, (40, 80, 220)),   # slots 0 (player), 1 (enemy) and all unlisted slots
              1: (60, 18, 10, (128, 128, 128), (70, 70, 70), (220, 30, 30)),  # slot 3, HUD: panel, empty and full bar
              2: (32, 32, 32, (200, 200, 200)),  # slot 8, intro unit
              3: (16, 32, 32, (40, 160, 220)),   # slot 17
              4: (96, 32, 0, (60, 60, 90)),      # slot 5, menu background
              5: (4, 4, 2, (220, 180, 60)),      # slot 2, button borders
              6: (16, 16, 16, (200, 60, 60)),    # slot 27
              7: (16, 16, 16, (200, 60, 200)),   # slot 43
              9: (24, 16, 16, (150, 100, 50)),   # slot 25, grabbable block
              17: (8, 8, 8, (240, 220, 40))}     # slot 36, icons and items
    # walk and run move 4 and 8 pixels a step, along a rope 8; a jump's rise (15) lifts 8 a step and the
    # reach for a rope (10) 4; pull and push move 8 in their second step (the block follows);
    # climbing a wall 1 to 4 tiles high (anims 23-26) lifts onto it; a ladder's climb up and down (102, 103,
    # on one frame: the game swaps them keeping the frame) move 4
    WALK = {4: [(4, 0, 2)], 5: [(8, 0, 2)], 99: [(8, 0, 2)], 10: [(0, -4, 2)], 15: [(0, -8, 2)],
            89: [(0, 0, 2), (-8, 0, 2)], 90: [(0, 0, 2), (8, 0, 2)], 102: [(0, -4, 2)], 103: [(0, 4, 2, 2)]}
    WALK.update((23 + i, [(8, -8 * i - 8, 0)]) for i in range(4))
    HUD = [(0, 0, 16, 6, 0, 10)] * 3 + [(0, 6, 60, 6, -24, 10), (0, 12, 60, 6, -24, 10)]  # anims 0/2 panel, 3 empty, 4 full
    for p, (w, h, ay, *rgb) in sheets.items():
        files['s%d' % p] = pack([sprites(w, h, ay, WALK if p in (0, 3) else {}, HUD if p == 1 else None,
                                         ((28, -8), (-4, -8)) if p == 9 else ()),  # the block's grab handles: right, left
                                 bank(png(w, h, *rgb))])
    files['t0'] = pack([tileset()])
    for p in range(7):
        files['l%d' % p] = pack(level(p == 1, p == 2))  # stage 2 is timed, stage 3 has the moves
    os.makedirs(OUT, exist_ok=True)
    for name, data in files.items():
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)

main()
