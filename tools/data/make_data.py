#!/usr/bin/env python3
"""Makes the game's data files in src/main/resources from the text sources beside this script.

    python3 tools/data/make_data.py

writes /boxal.inf (from boxal.txt), /gameData (states.csv, tracks.csv, divisions.csv,
schedule.txt), /horseData (made here from a fixed seed, so every run gives the same file) and
the string files /strings, /loft_strs, /tut_strs, /hint_strs, /glossary_strs (strings.txt,
loft_strs.txt, tut_strs.txt, hint_strs.txt, glossary_strs.txt, horse_names.txt).
Python 3 standard library only.
"""

import datetime
import os
import random
import re
import struct
import sys

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, "..", "..", "src", "main", "resources")

# Characters the game's fonts draw (ui.TextRenderer); lower case uses the upper case glyphs.
GLYPHS = set("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz !#$%.?,+-:;/()\"'&@_"
             "\u00c1\u00c0\u00c2\u00c4\u00c7\u00c9\u00c8\u00ca\u00ce\u00cd\u00d1\u00d4\u00d6\u00d2"
             "\u00d3\u00d9\u00da\u00db\u00dc\u00df\u00bf\u00a1\u00cc\n")

problems = []


def problem(text):
    problems.append(text)


def rows(name):
    """Non-empty, non-comment lines of a source file, split at commas and trimmed."""
    with open(os.path.join(HERE, name), encoding="utf-8") as f:
        return [[c.strip() for c in line.split(",")] for line in f.read().splitlines()
                if line.strip() and not line.startswith("#")]


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)
    print("%-14s %6d bytes" % (name, len(data)))


# ---------------------------------------------------------------------------------------------
# /boxal.inf: maglet.GameConfig rows; every line must end in CR LF.

def make_boxal():
    with open(os.path.join(HERE, "boxal.txt"), encoding="ascii") as f:
        lines = [l for l in f.read().splitlines() if l.strip() and not l.startswith("#")]
    write("boxal.inf", "".join(l + "\r\n" for l in lines).encode("ascii"))


# ---------------------------------------------------------------------------------------------
# /gameData (bc.payout.GameDataLoader): a header of 6 little-endian int32 file offsets, then five
# sections, each a record array followed by its text pool (int16 length + ASCII bytes). All
# pointers are int16, little-endian, relative to the section.

class Section:
    def __init__(self, record_size, count):
        self.record_size = record_size
        self.data = bytearray(record_size * count)
        self.texts = {}

    def text(self, s):
        """Offset of s in this section's text pool (the pool is shared by equal texts)."""
        if s not in self.texts:
            for ch in s:
                if ord(ch) > 127 or ch not in GLYPHS:
                    problem("gameData text %r has %r, which the fonts lack" % (s, ch))
            self.texts[s] = len(self.data)
            self.data += struct.pack("<h", len(s)) + s.encode("ascii")
        if self.texts[s] > 32767:
            problem("gameData section too big for int16 pointers")
        return self.texts[s]

    def put(self, row, offset, fmt, value):
        struct.pack_into("<" + fmt, self.data, row * self.record_size + offset, value)


def distance(text):
    """'6f', '6.5f', '1m', '1 1/16m' -> sixteenths of a mile (= half furlongs), as Race reads it."""
    t = text.strip()
    if t.endswith("f"):
        v = float(t[:-1]) * 2
    elif t.endswith("m"):
        parts = t[:-1].split()
        v = float(parts[0]) * 16
        if len(parts) > 1:
            n, d = parts[1].split("/")
            v += 16.0 * int(n) / int(d)
    else:
        raise ValueError("distance %r" % text)
    # Race.java: rows of distanceTable come from gradeLevel 10..22 and 24; odd values above 21
    # run past its end.
    if v != int(v) or not (10 <= v <= 22 or v == 24):
        problem("distance %r (%s sixteenths) is not one the race code accepts" % (text, v))
    return int(v)


def project(lat, lon):
    """Latitude/longitude -> the map's table space: 320 x 188, centred on (160, 94)
    (BreedersCupMap.addPoint), covering longitude -125..-67 and latitude 49.5..24.5."""
    return int(round((lon + 125.0) * 320.0 / 58.0)), int(round((49.5 - lat) * 188.0 / 25.0))


WEEK0 = datetime.date(2018, 1, 13)   # a Saturday; only day and month are shown
MONTHS = 10                          # strings table 13 names January..October

FILLER = {  # everyday races: name, weight
    "young": [("Maiden Special Weight", 5), ("Maiden Claiming", 3), ("Allowance", 2)],
    "older": [("Claiming", 5), ("Allowance", 4), ("Optional Claiming", 3),
              ("Maiden Special Weight", 3), ("Maiden Claiming", 2), ("Starter Allowance", 2),
              ("Handicap", 1)],
}
CARD_SIZE = {1: 6, 2: 5, 3: 4}


def pick(rng, weighted):
    total = sum(w for _, w in weighted)
    r = rng.uniform(0, total)
    for item, w in weighted:
        r -= w
        if r <= 0:
            return item
    return weighted[-1][0]


def read_schedule():
    weeks = []
    with open(os.path.join(HERE, "schedule.txt"), encoding="utf-8") as f:
        for n, line in enumerate(f.read().splitlines(), 1):
            if not line.strip() or line.startswith("#"):
                continue
            if line.startswith("week "):
                parts = line.split()
                if int(parts[1]) != len(weeks):
                    problem("schedule.txt:%d: week %s out of order" % (n, parts[1]))
                weeks.append({"fill": "nofill" not in parts, "days": []})
            elif line.startswith("    "):
                c = [x.strip() for x in line.split(",")]
                weeks[-1]["days"][-1][1].append((c[0], c[1], c[2], len(c) > 3 and c[3] == "Q"))
            elif line.startswith("  "):
                weeks[-1]["days"].append((line.strip(), []))
            else:
                problem("schedule.txt:%d: cannot read %r" % (n, line))
    return weeks


def make_gamedata():
    states = rows("states.csv")
    state_index = {s[0]: i for i, s in enumerate(states)}
    tracks = rows("tracks.csv")
    track_index = {t[0]: i for i, t in enumerate(tracks)}
    divisions = rows("divisions.csv")
    div_index = {d[0]: i for i, d in enumerate(divisions)}
    weeks = read_schedule()
    if len(weeks) != 42:
        problem("the schedule has %d weeks, the game reads 42" % len(weeks))
    if len(tracks) < 14:
        problem("row 13 of the track table is the map's start: at least 14 tracks")

    # S0 states: [0] the text of the map's venue info (the full name), [2] the text of the headers
    # and tickets (the postal code)
    s0 = Section(4, len(states))
    for i, (code, name) in enumerate(states):
        s0.put(i, 0, "h", s0.text(name))
        s0.put(i, 2, "h", s0.text(code))

    # S1 tracks: [0] state row, [1] class 1..3, [2] name, [4] map x, [8] map y
    s1 = Section(12, len(tracks))
    for i, (name, state, klass, lat, lon, _turf) in enumerate(tracks):
        if len(name) > 13:
            problem("track name %r is longer than 13 letters" % name)
        x, y = project(float(lat), float(lon))
        s1.put(i, 0, "b", state_index[state])
        s1.put(i, 1, "b", int(klass))
        s1.put(i, 2, "h", s1.text(name))
        s1.put(i, 4, "i", x)
        s1.put(i, 8, "i", y)

    # S2 divisions: [0] sex, [1] surface, [2] min age, [3] max age, [4] name
    s2 = Section(6, len(divisions))
    for i, (_key, name, sex, surface, lo, hi) in enumerate(divisions):
        if len(name) > 16:
            problem("division name %r is longer than 16 letters (it shares a ticket line)" % name)
        for off, v in ((0, sex), (1, surface), (2, lo), (3, hi)):
            s2.put(i, off, "b", int(v))
        s2.put(i, 4, "h", s2.text(name))

    # The cards: stakes from schedule.txt, topped up with everyday races.
    rng = random.Random(1984)
    races = []     # (division row, qualifier, date term, name, distance)
    plan = []      # per week, per day: (track row, [race rows])
    for w, week in enumerate(weeks):
        date = WEEK0 + datetime.timedelta(days=7 * w)
        month = date.month - 1
        if month >= MONTHS:
            problem("week %d falls in month %d; table 13 names %d months" % (w, month + 1, MONTHS))
        term = (month << 5) | (date.day - 1)    # RaceSession.extractIndex / extractDay
        days = []
        for track, stakes in week["days"]:
            if track not in track_index:
                problem("week %d: unknown track %r" % (w, track))
                continue
            t = tracks[track_index[track]]
            card = []
            if week["fill"]:
                size = max(CARD_SIZE[int(t[2])], len(stakes) + 1)
                for _ in range(size - len(stakes)):
                    keys = ["D3", "D3", "D3", "D4", "FD3", "FD3", "FD4", "D3Y"]
                    if t[5] == "yes":
                        keys += ["T3", "T4", "FT3", "T3"]
                    if w < 30:
                        keys += ["D3Y", "FD3Y"]
                    if w >= 20:
                        keys += ["D2", "FD2"] + (["T2"] if t[5] == "yes" else [])
                    key = rng.choice(keys)
                    young = key.endswith("2")
                    name = pick(rng, FILLER["young" if young else "older"])
                    if young:
                        dist = rng.choice(["5f", "5.5f", "6f", "6f", "6.5f"] if w < 30
                                          else ["6f", "6.5f", "7f", "1m", "1 1/16m"])
                    elif key.startswith("T") or key.startswith("FT"):
                        dist = rng.choice(["7.5f", "1m", "1m", "1 1/16m", "1 1/8m"])
                    else:
                        dist = rng.choice(["6f", "6f", "6.5f", "7f", "1m", "1 1/16m", "1 1/16m", "1 1/8m"])
                    card.append((name, key, dist, False))
            card += stakes
            rows_ = []
            for name, key, dist, qual in card:
                if key not in div_index:
                    problem("week %d %s: unknown division %r" % (w, track, key))
                    continue
                races.append((div_index[key], qual, term, name, distance(dist)))
                rows_.append(len(races) - 1)
            days.append((track_index[track], rows_))
        if not days:
            problem("week %d has no race day" % w)
        plan.append(days)

    # S3 races: [0] division row, [2] qualifier (1), [5] date term, [9] name, [11] distance
    s3 = Section(17, len(races))
    for i, (div, qual, term, name, dist) in enumerate(races):
        if len(name) > 24:
            problem("race name %r is longer than 24 letters (a bet ticket line)" % name)
        s3.put(i, 0, "b", div)
        s3.put(i, 2, "b", 1 if qual else 0)
        s3.put(i, 5, "h", term)
        s3.put(i, 9, "h", s3.text(name))
        s3.put(i, 11, "h", dist)

    # S4 schedule: int16 week pointer per week; at a week: int8 day count, int16 day pointer per
    # day (relative to the week); at a day: int16 track row, int8 race count, int16 race rows.
    s4 = bytearray(2 * len(plan))
    for w, days in enumerate(plan):
        week_at = len(s4)
        struct.pack_into("<h", s4, 2 * w, week_at)
        block = bytearray(struct.pack("<b", len(days)) + b"\0\0" * len(days))
        for d, (track, race_rows) in enumerate(days):
            struct.pack_into("<h", block, 1 + 2 * d, len(block))
            block += struct.pack("<hb", track, len(race_rows))
            block += b"".join(struct.pack("<h", r) for r in race_rows)
        s4 += block

    sections = [bytes(s0.data), bytes(s1.data), bytes(s2.data), bytes(s3.data), bytes(s4)]
    offsets, at = [], 24
    for s in sections:
        offsets.append(at)
        at += len(s)
    offsets.append(at)
    write("gameData", struct.pack("<6i", *offsets) + b"".join(sections))
    counts = [sum(len(r) for _, r in days) for days in plan]
    print("  %d states, %d tracks, %d divisions, %d races; %d weeks, %d race days, cup day %d races"
          % (len(states), len(tracks), len(divisions), len(races), len(plan),
             sum(len(d) for d in plan), counts[41] if len(counts) > 41 else 0))


# ---------------------------------------------------------------------------------------------
# /horseData (bc.payout.HorseDataLoader): byte 1, int32 BE profile count P, int32 BE horse count
# H, then P packed 4-byte stat profiles and H packed 18-byte horses.

PROFILES = 64
HORSES = 200      # a multiple of 4 (HorseData keeps 2 flag bits a horse, 4 horses a byte)


def pack_profile(speed, stamina, klass, ability, surface, going):
    """Inverse of HorseDataLoader.decodeHorseRecord."""
    assert 0 <= speed <= 127 and 40 <= stamina <= 71 and 10 <= klass <= 41
    assert 40 <= ability <= 71 and surface in (0, 1) and 0 <= going <= 15
    k = klass - 10
    return bytes([(surface << 7) | speed,
                  ((stamina - 40) & 0x1F) | ((k & 7) << 5),
                  (((k >> 3) & 3) << 5) | ((ability - 40) & 0x1F),
                  going & 0x0F])


def pack_horse(profile, sex, points, years):
    """Inverse of HorseDataLoader.decodeDetailRecord. points: 5 values 0..1023 (one per age 2..6);
    years: 5 tuples (wins, seconds, thirds, starts), each 0..15."""
    v = points
    assert 0 <= profile <= 255 and sex in (0, 1) and all(0 <= p <= 1023 for p in v)
    d = [profile,
         sex | ((v[0] & 0x7F) << 1),
         ((v[0] >> 7) & 7) | ((v[1] & 0x1F) << 3),
         (v[1] >> 5) & 0x1F,
         v[2] & 0xFF,
         ((v[2] >> 8) & 3) | ((v[3] & 0x3F) << 2),
         ((v[3] >> 6) & 0xF) | ((v[4] & 0xF) << 4),
         (v[4] >> 4) & 0x3F]
    for wins, seconds, thirds, starts in years:
        d.append(wins | (seconds << 4))
        d.append(thirds | (starts << 4))
    return bytes(d)


def make_horsedata():
    rng = random.Random(2007)
    profiles, quality = [], []
    for p in range(PROFILES):
        speed = max(12, min(72, int(rng.gauss(45, 12))))
        ability = rng.randint(40, 66)
        profiles.append(pack_profile(speed, rng.randint(40, 66), max(10, min(41, int(rng.gauss(26, 7)))),
                                     ability, p % 2, rng.randint(0, 9)))
        quality.append((speed - 12) / 60.0 * 0.6 + (ability - 40) / 26.0 * 0.4)
    horses = []
    for h in range(HORSES):
        p = h % PROFILES          # surface = profile % 2 = h % 2
        sex = (h // 2) % 2        # so each surface has as many fillies/mares as colts/horses
        q = min(1.0, max(0.0, quality[p] + rng.uniform(-0.2, 0.2)))
        points, years = [], []
        for age in range(5):      # ages 2..6
            starts = rng.randint(1, 5) if age == 0 else rng.randint(3, 10)
            wins = sum(rng.random() < 0.08 + 0.3 * q for _ in range(starts))
            seconds = sum(rng.random() < 0.2 for _ in range(starts - wins))
            thirds = sum(rng.random() < 0.25 for _ in range(starts - wins - seconds))
            years.append((wins, seconds, thirds, starts))
            # Points: what HorseData.selectChampions ranks (a cup field takes horses with 30+).
            points.append(min(1023, wins * 30 + seconds * 12 + thirds * 6 + rng.randint(0, 25)
                              + int(60 * q)))
        horses.append(pack_horse(p, sex, points, years))
    names = [l for l in read_lines("horse_names.txt")]
    if len(names) < HORSES:
        problem("%d horse names for %d horses: names repeat" % (len(names), HORSES))
    write("horseData", bytes([1]) + struct.pack(">ii", PROFILES, HORSES)
          + b"".join(profiles) + b"".join(horses))


# ---------------------------------------------------------------------------------------------
# String files (lang.Messages): java.io.DataInputStream, big-endian int32 counts and writeUTF
# strings. /strings: int32 table count (25), then tables 0..23 in order, except 2, 14, 20, 22
# (their own files) and 23 (never read), each int32 n + n strings; then table 24, the horse
# names: int32 n + n strings.

# (table, index) -> number of @@ markers the game fills there, through Messages.getString or
# through the screens' own Messages.fillPlaceholders calls. Every other string must have none.
MARKERS = {(2, 78): 1, (2, 79): 1, (2, 80): 1, (2, 81): 1, (2, 87): 1, (2, 88): 1, (2, 97): 1,
           (2, 98): 1, (5, 0): 2, (5, 5): 1, (6, 16): 1, (6, 17): 1, (6, 18): 1, (6, 25): 1,
           (7, 17): 1, (9, 0): 1, (14, 0): 2, (14, 5): 1, (14, 7): 3, (14, 10): 2, (14, 14): 1,
           (14, 19): 1, (14, 23): 1, (14, 29): 1, (14, 30): 2, (19, 20): 1, (21, 0): 1,
           (21, 7): 1, (21, 9): 1, (21, 20): 1}
for i in (0, 1, 4, 5, 6, 7, 8, 12, 14, 15, 17, 21, 23, 25, 27, 29):
    MARKERS[(20, i)] = 1
for i in (2, 3, 10, 31):
    MARKERS[(20, i)] = 2

# Array sizes of Messages.initArrays(): strings past them are read and dropped.
SIZES = {0: 33, 1: 17, 2: 99, 3: 2, 4: 14, 5: 13, 6: 27, 7: 19, 8: 6, 9: 3, 10: 4, 11: 21,
         12: 1, 13: 21, 14: 33, 15: 25, 16: 7, 17: 9, 18: 13, 19: 37, 20: 32, 21: 23, 22: 38}


def read_lines(name):
    with open(os.path.join(HERE, name), encoding="utf-8") as f:
        return [l for l in f.read().splitlines() if l.strip() and not l.startswith("#")]


def read_tables(name):
    """'[N] title' starts table N; 'I = text' is its string I ('\\n' is a line break, a text in
    double quotes keeps its outer spaces). Every index from 0 up must be given."""
    tables, current = {}, None
    with open(os.path.join(HERE, name), encoding="utf-8") as f:
        for n, line in enumerate(f.read().splitlines(), 1):
            if not line.strip() or line.lstrip().startswith("#"):
                continue
            m = re.match(r"^\[(\d+)\]", line)
            if m:
                current = tables.setdefault(int(m.group(1)), {})
                continue
            m = re.match(r"^\s*(\d+)\s*=\s?(.*)$", line)
            if not m or current is None:
                problem("%s:%d: cannot read %r" % (name, n, line))
                continue
            text = m.group(2).rstrip()
            if len(text) >= 2 and text.startswith('"') and text.endswith('"'):
                text = text[1:-1]
            i = int(m.group(1))
            if i in current:
                problem("%s:%d: index %d given twice" % (name, n, i))
            current[i] = text.replace("\\n", "\n")
    result = {}
    for t, entries in tables.items():
        size = max(entries) + 1
        missing = [i for i in range(size) if i not in entries]
        if missing:
            problem("%s: table %d lacks indices %s" % (name, t, missing))
        if t in SIZES and size > SIZES[t]:
            problem("%s: table %d has %d strings, the game keeps %d" % (name, t, size, SIZES[t]))
        for i in range(size):
            s = entries.get(i, "")
            want = MARKERS.get((t, i), 0)
            if s.count("@@") != want:
                problem("%s: table %d index %d has %d @@ markers, the game fills %d"
                        % (name, t, i, s.count("@@"), want))
            bad = sorted(set(c for c in s if c not in GLYPHS))
            if bad:
                problem("%s: table %d index %d has characters the fonts lack: %r" % (name, t, i, bad))
        result[t] = [entries.get(i, "") for i in range(size)]
    return result


def utf(s):
    """java.io.DataOutputStream.writeUTF (modified UTF-8)."""
    b = bytearray()
    for ch in s:
        c = ord(ch)
        if 0 < c < 0x80:
            b.append(c)
        elif c < 0x800:
            b += bytes([0xC0 | (c >> 6), 0x80 | (c & 0x3F)])
        else:
            b += bytes([0xE0 | (c >> 12), 0x80 | ((c >> 6) & 0x3F), 0x80 | (c & 0x3F)])
    return struct.pack(">H", len(b)) + bytes(b)


def table_bytes(strings):
    if not strings:
        problem("an empty string table fails the load")
    return struct.pack(">i", len(strings)) + b"".join(utf(s) for s in strings)


def make_strings():
    main = read_tables("strings.txt")
    names = read_lines("horse_names.txt")
    for n in names:
        if len(n) > 11:
            problem("horse name %r is longer than 11 characters" % n)
        if any(c not in GLYPHS for c in n):
            problem("horse name %r has characters the fonts lack" % n)
    data = struct.pack(">i", 25)
    for t in range(24):
        if t in (2, 14, 20, 22, 23):
            continue
        if t not in main:
            problem("strings.txt lacks table %d" % t)
            continue
        data += table_bytes(main[t])
    data += struct.pack(">i", len(names)) + b"".join(utf(n) for n in names)
    write("strings", data)
    for name, t in (("loft_strs", 2), ("tut_strs", 14), ("hint_strs", 20), ("glossary_strs", 22)):
        tables = read_tables(name + ".txt")
        if list(tables) != [t]:
            problem("%s.txt must hold table %d only" % (name, t))
            continue
        write(name, table_bytes(tables[t]))


def main():
    os.makedirs(OUT, exist_ok=True)
    make_boxal()
    make_gamedata()
    make_horsedata()
    make_strings()
    for p in problems:
        print("PROBLEM:", p, file=sys.stderr)
    return 1 if problems else 0


if __name__ == "__main__":
    sys.exit(main())
