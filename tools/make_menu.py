# Writes src/main/resources/m, the binary menu script that ScriptPlayer reads.
import os
import struct

SELECT, BACK, EXIT = (12, 4), (14, 2), (32, 7)   # (labelKey, commandType)


def row(label, target, action, values=(), key=0, flag=0, sub_flag=0, subs=()):
    """One list row; values are (flag, value) pairs, subs are sub-label keys."""
    return dict(label=label, target=target, action=action, values=list(values),
                key=key, flag=flag, sub_flag=sub_flag, subs=list(subs))


def boards(ret, sec, title):
    return dict(type=0, ret=ret, sec=sec, title=title, cmds=[SELECT, BACK],
                rows=[row(38, 11, 1), row(39, 11, 1)])


CHALLENGE_LABELS = [20, 29, 30, 21, 22, 23, 24, 25, 26, 27, 28]

# Step number -> screen. Defaults: align 0, image -1, iconOnly 0.
STEPS = {
    1: dict(type=0, ret=1, sec=1, title=0, image=8, icon=1, cmds=[SELECT, EXIT], rows=[
        row(16, 11, 33, [8, 1], key=7, flag=1),   # Continue, hidden unless value 7 is 0
        row(17, 2, 1),                            # New game
        row(50, 3, 33, [9, 1]),                   # High scores
        row(18, 4, 1),                            # Options
        row(19, 13, 1),                           # Help
        row(31, 16, 1),                           # About
        row(32, 15, 1),                           # Exit
    ]),
    2: dict(type=0, ret=2, sec=1, title=17, cmds=[SELECT, BACK], rows=[
        row(33, 6, 33, [11, 5]),                  # Career
        row(34, 5, 33, [11, 6]),                  # Challenges
        row(35, 8, 33, [11, 7]),                  # Single ride
        row(36, 12, 33, [11, 8]),                 # Tournament
    ]),
    3: dict(type=5, ret=1, sec=1),                # High scores
    4: dict(type=0, ret=4, sec=1, title=18, cmds=[SELECT, BACK], rows=[
        row(41, 0, 4, sub_flag=3, subs=[42, 43]),  # Sound [Off|On]
    ]),
    5: dict(type=0, ret=5, sec=2, title=34, cmds=[SELECT, BACK], rows=[
        row(label, 7, 33, [12, k],
            key=0 if k == 1 else 16 + k - 2, flag=0 if k == 1 else 1)
        for k, label in enumerate(CHALLENGE_LABELS, 1)
    ]),
    6: boards(6, 2, 40),                          # career
    7: boards(7, 5, 40),                          # challenge
    8: boards(8, 2, 40),                          # single ride
    9: boards(9, 12, 48),                         # tournament
    10: dict(type=4, ret=11, sec=1),              # between tournament rounds
    11: dict(type=4, ret=11, sec=1),              # the ride
    12: dict(type=0, ret=12, sec=2, title=36, cmds=[SELECT, BACK], rows=[
        row(51, 9, 33, [13, 1]),
        row(45, 9, 33, [13, 2]),
        row(46, 9, 33, [13, 3]),
        row(47, 9, 33, [13, 4]),
    ]),
    13: dict(type=1, ret=13, sec=1, title=19, cmds=[BACK], text=11, action=0, values=[]),
    16: dict(type=2, ret=16, sec=1, align=1, title=44),  # About box
}
ALIASES = {14: 1, 15: 1}   # step 15 is never looked up, but needs a table entry
STEP_COUNT = 16

# Dialog palette: header text, header bg, text, unused, box bg, locked item,
# selected bg, selected text, box border.
PALETTE = [0xFFFFFF, 0x1A3A6E, 0xFFFFFF, 0, 0x1A3A6E, 0x9AA4B0, 0xFFD200, 0x000000, 0xFFFFFF]


def pack(fmt, *values):
    return struct.pack(">" + fmt, *values)


def encode_step(s):
    out = pack("BBB", s["type"], s["ret"], s["sec"])
    if s["type"] in (4, 5, 6):
        return out
    out += pack("bh", s.get("align", 0), s["title"])
    if s["type"] == 2:
        return out
    out += pack("ibB", s.get("image", -1), s.get("icon", 0), len(s["cmds"]))
    for label, kind in s["cmds"]:
        out += pack("hB", label, kind)
    if s["type"] == 1:
        return out + pack("hBB", s["text"], s["action"], len(s["values"])) + bytes(s["values"])
    rows = s["rows"]
    out += pack("BBB", len(rows), sum(len(r["subs"]) for r in rows),
                sum(len(r["values"]) for r in rows))
    for r in rows:
        out += pack("BBhiBBB", r["key"], r["flag"], r["label"], -1,
                    r["target"], r["action"], len(r["subs"]))
        if r["subs"]:
            out += pack("B", r["sub_flag"]) + pack("%dh" % len(r["subs"]), *r["subs"])
        out += pack("B", len(r["values"])) + bytes(r["values"])
    return out


def build():
    header_size = 1 + 2 * STEP_COUNT + 4 * len(PALETTE)
    body, start, seen = b"", {}, {}
    for n in sorted(STEPS):
        step = encode_step(STEPS[n])
        if step not in seen:   # identical steps (10 and 11) share one copy
            seen[step] = header_size + len(body)
            body += step
        start[n] = seen[step]
    start.update({n: start[a] for n, a in ALIASES.items()})
    table = b"".join(pack("h", start[n] - (2 * n + 1)) for n in range(1, STEP_COUNT + 1))
    data = pack("B", STEP_COUNT) + table + pack("9i", *PALETTE) + body
    assert len(data) <= 756, "script is %d bytes, ScriptPlayer reads 756" % len(data)
    return data


if __name__ == "__main__":
    root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
    path = os.path.join(root, "src", "main", "resources", "m")
    data = build()
    with open(path, "wb") as f:
        f.write(data)
    print("wrote %s (%d bytes)" % (path, len(data)))
