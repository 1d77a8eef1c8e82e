#!/usr/bin/env python3
"""Writes the game's placeholder resources into src/main/resources (run from the project's root).

Blank art, one-note MIDI, placeholder texts ("<lang> <id>") and the arrays.bin tables, in the formats
the game's loaders read (see shared/RESOURCES.md)."""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "resources")


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


def chunk(kind, data):
    return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))


def png(w=8, h=8):
    """Indexed PNG, one palette entry (grey), every pixel index 0, so PngLoader can swap its PLTE."""
    rows = b"".join(b"\0" + b"\0" * w for _ in range(h))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 3, 0, 0, 0))
            + chunk(b"PLTE", b"\x80\x80\x80") + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def palettes(count):
    return b"".join(chunk(b"PLTE", bytes(((40 * n) % 256, 255 - 30 * n, 60))) for n in range(1, count + 1))


def midi():
    track = b"\x00\x90\x3c\x40\x60\x80\x3c\x00\x00\xff\x2f\x00"
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track


def table(encoding, values):
    head = struct.pack(">I", (encoding << 29) | len(values))
    if encoding == 0:
        packed = bytearray((len(values) + 7) // 8)
        for i, v in enumerate(values):
            packed[i // 8] |= (v & 1) << (i % 8)
        return head + bytes(packed)
    return head + b"".join((v & (1 << 8 * encoding) - 1).to_bytes(encoding, "big") for v in values)


def arrays():
    level_map = {3: (1, 100, 83), 4: (0, 30, 98), 5: (0, 30, 28), 6: (1, 100, 48), 7: (1, 30, 48),
                 8: (1, 30, 83), 9: (1, 100, 48), 10: (1, 30, 48), 11: (1, 30, 83), 12: (0, 100, 63),
                 13: (0, 100, 63), 14: (0, 100, 98), 15: (0, 100, 98), 16: (0, 93, 38), 17: (0, 0, 0),
                 18: (0, 30, 63), 19: (1, 100, 83)}
    return b"".join([
        table(2, [4608, 4609]),                          # 0 dialoguePages[0]: scene 9 (title, text)
        table(2, [7424, 7425]),                          # 1 dialoguePages[1]
        table(2, [6656, 6657]),                          # 2 infoPages[0]: scene 17
        table(3, [0x000000, 0xFFFFFF, 18, 796, 797]),    # 3 storyPages[0]: intro pages, then room 18
        table(3, [0x000000, 0xFFFFFF, 100, 6658, 6659]), # 4 storyPages[1]: ending pages, then menu
        table(3, [0x000000, 0xFFFFFF, 100, 6658, 6659]), # 5 storyPages[2]
        table(2, [3086, 6, 3597, 12, 3600, 11, 5130, 11, 5386, 11, 4106, 11, 5638, 5, 5913, 15,
                  5920, 14, 6927, 8, 7445, 9]),          # 6 textListTable: (text, item) pairs
        table(1, [39, 89, 116, 134, 139, 140, 148, 151, 156, 157, 159]),  # 7 pendingImages
        table(1, [15] * 16),                             # 8 imageIndex
        table(1, [15] * 16),                             # 9 actionMasks
        table(1, [15] * 16),                             # 10 paletteBlue
        table(0, [0] * 16),                              # 11 counters
        table(1, [v for s in range(3, 20) for v in level_map[s]]),  # 12 levelMap
        table(1, [10, 10, 20, 5, 5, 20, 10, 10, 20, 5, 5, 20]),     # 13 offsetTable
    ])


# slots per stage 0..29: the highest slot the code or arrays.bin asks for, plus one
COUNTS = [0, 4, 18, 30, 2, 35, 8, 9, 17, 5, 2, 5, 17, 22, 20, 12, 11, 9, 17, 7, 11, 11, 9, 39, 7,
          19, 4, 17, 8, 24]


def texts(lang):
    stages, strings = bytearray([len(COUNTS)]), []
    for stage, count in enumerate(COUNTS):
        stages.append(count)
        for slot in range(count):
            stages += struct.pack(">h", len(strings))
            strings.append("%s %d" % (lang, stage * 256 + slot))
    txt = struct.pack(">i", len(strings))
    for s in strings:
        data = s.encode("utf-8")
        txt += struct.pack(">H", len(data)) + data
    return bytes(stages), txt


def main():
    os.makedirs(OUT, exist_ok=True)
    blank, tune = png(), midi()
    for name in [str(i) for i in range(170)] + ["arrow_up", "arrow_down", "arrow_up_menu",
                                                 "arrow_down_menu", "konami_logo", "splash_en", "splash_pic"]:
        write(name + ".png", blank)
    for name, count in [("walls", 6), ("ceiling", 6), ("floor", 7), ("light", 2), ("final_wall", 1),
                        ("final_chair", 1), ("final_blood", 1), ("d_off_drawer", 1), ("d_off_paper1", 1),
                        ("d_off_paper3", 1), ("d_off_shelf1", 1), ("d_off_shelf2", 1),
                        ("d_off_deadplant", 1), ("d_off_desk", 1), ("e_s_room_shelf1", 1),
                        ("e_s_room_ceiling", 1)]:
        write(name + ".plt", palettes(count))
    for name in ["bg_theme", "lw_theme", "ew_theme", "end_theme", "scary5", "scary6", "shot", "opendrawer"]:
        write(name + ".mid", tune)
    write("arrays.bin", arrays())
    for lang in ["en", "es", "fr", "de", "it", "pt"]:
        vincent, txt = texts(lang)
        write("l_%s_vincent.bin" % lang, vincent)
        write("l_%s_txt.bin" % lang, txt)


if __name__ == "__main__":
    main()
