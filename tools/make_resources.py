#!/usr/bin/env python3
"""Writes src/main/resources: the archive r0 (blank placeholder images, placeholder MIDI tunes),
the level stream 20, the placeholder scenes 21-24, the track pieces 25 and the camera path 27."""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(__file__), "..", "src", "main", "resources")


def png(width, height, rgb):
    """A blank placeholder: one colour all over."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    row = b"\0" + bytes(rgb) * width
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * height)) + chunk(b"IEND", b""))


def midi(notes):
    """A one-track tune: each note a quarter at 120 bpm."""
    track = b""
    for note in notes:
        track += bytes([0, 0x90, note, 100, 0x83, 0x60, 0x80, note, 0])
    track += b"\0\xff\x2f\0"
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 480) + b"MTrk" + struct.pack(">I", len(track)) + track


IMAGES = [
    (18, 54, (255, 255, 255)),   # 0 scroll arrows, three 18x18 frames stacked
    (16, 16, (255, 210, 0)),     # 1 menu command icon
    (176, 220, (26, 58, 110)),   # 2 loading background
    (176, 60, (150, 190, 220)),  # 3 title image
    (128, 40, (200, 220, 235)),  # 4 horizon strip
    (80, 10, (255, 255, 255)),   # 5 digit strip, ten 8x10 glyphs
    (112, 18, (255, 210, 0)),    # 6 countdown arrows: 21-px frames at 0, 21, 42, a 49-px one at 63
    (5, 9, (255, 0, 0)),         # 7 swing marker
    (120, 28, (255, 210, 0)),    # 8 logo on the main menu
] + [(1, 1, (0, 0, 0))] * 6 + [  # 9-14 unused
    (24, 24, (255, 210, 0)),     # 15 career level icon
]
TUNES = [[60, 64, 67, 72, 67, 64], [62, 65, 69, 65], [72, 76, 79, 84], [60, 55, 52, 48]]  # 16 ride, 17 menu, 18 clear, 19 fail

# The level, along +y: ground at z 0, falling after the last ramp; rails at z 40 (signs 20-22),
# ramps (30) gentle enough that a board landing from them keeps going forward, a slide (2).
FINISH_SEGMENTS = 34                  # segment k lies at y = 1000 * (k - 2)
WAYPOINTS = 16                        # waypoint w at y = 2000 * w, at segment 2w + 2
RAILS = [(6300, 7600), (7900, 9100), (9400, 10600)]
RAMPS = [(5000, 5800, 200), (10700, 11500, 200), (25000, 25500, 200)]  # low enough to ride up at 700
DOWNHILL = (25500, 0.2)                # from there the ground falls 0.2 a unit
SLIDE = (14000, 15000, 30)
PICKUPS = [(1500, 1), (2500, 2), (4000, 1), (13000, 2), (16000, 1), (18000, 2), (20000, 1), (22000, 2),
           (24000, 2)]
PATH = range(-2000, 32400, 40)        # camera path samples, 200 above the ground


def ground(y):
    return -int((y - DOWNHILL[0]) * DOWNHILL[1]) if y > DOWNHILL[0] else 0


def quad(sign, x0, x1, y0, y1, z0, z1):
    a, b, c, d = (x0, y0, z0), (x1, y0, z0), (x1, y1, z1), (x0, y1, z1)
    return [(sign, a, b, c), (sign, a, c, d)]


def pieces():
    result = []
    for i, (y0, y1) in enumerate(RAILS):
        result += quad(20 + i, -20, 20, y0, y1, 40, 40)
    for y0, y1, top in RAMPS:
        result += quad(30, -300, 300, y0, y1, 0, top)
    result += quad(2, -400, 400, SLIDE[0], SLIDE[1], SLIDE[2], SLIDE[2])
    result += quad(1, -4000, 4000, -3000, DOWNHILL[0], 0, 0)
    result += quad(1, -4000, 4000, DOWNHILL[0], 32700, 0, ground(32700))
    return struct.pack(">h", len(result)) + b"".join(struct.pack(">b9h", sign, *a, *b, *c) for sign, a, b, c in result)


def node(x, y, z):
    return struct.pack(">7f", x, y, z, 0, 0, 0, 1)


def level():
    out = struct.pack(">h", 3)                                  # stage 1: meshes 100-102
    out += struct.pack(">h", FINISH_SEGMENTS)                   # stage 2: segments
    for k in range(FINISH_SEGMENTS):
        y = 1000 * (k - 2)
        held = [i for i, (py, _) in enumerate(PICKUPS) if y <= py < y + 1000]
        out += node(0, y, ground(y)) + struct.pack(">hhb", 0, 0, len(held)) + b"".join(struct.pack(">h", i) for i in held)
    out += struct.pack(">h", len(PICKUPS))                      # stage 3: pickups, mesh 101 or 102
    for py, kind in PICKUPS:
        out += node(0, py, ground(py) + 60) + struct.pack(">hhb", kind, 0, kind)
    out += struct.pack(">h", 1) + node(0, -400, 200) + b"\0"   # stage 4: cameras, rails, waypoints
    out += struct.pack(">h", len(RAILS)) + b"".join(struct.pack(">6h", 0, y0, 40, 0, y1, 40) for y0, y1 in RAILS)
    out += struct.pack(">h", WAYPOINTS) + b"".join(struct.pack(">3h", 0, 2000 * w, ground(2000 * w) + 100) for w in range(WAYPOINTS))
    return out


def scene(*lines):
    return ("\n".join(lines) + "\n").encode()


def main():
    files = {
        20: level(),
        21: scene("World 0", "Mesh 100", "Mesh 101", "Mesh 102"),
        22: scene("World 0", "Group 98"),
        23: scene("World 0", "Group 98"),
        24: scene("World 0", *["Mesh %d" % i for i in range(100, 106)]),
        25: pieces(),
        27: struct.pack(">h", len(PATH)) + b"".join(struct.pack(">3h", 0, y, ground(y) + 200) for y in PATH),
    }
    archived = [png(*image) for image in IMAGES] + [midi(notes) for notes in TUNES]
    header, data = [], b""
    for blob in archived:
        header.append(116 + len(data))
        data += blob
    for entry in range(20, 28):
        header.append(-len(files[entry]) if entry in files else 116 + len(data))  # 26 stays empty
    header.append(116 + len(data))
    with open(os.path.join(OUT, "r0"), "wb") as f:
        f.write(struct.pack(">29i", *header) + data)
    for entry, blob in files.items():
        with open(os.path.join(OUT, str(entry)), "wb") as f:
            f.write(blob)


main()
