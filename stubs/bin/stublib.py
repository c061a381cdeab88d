"""Shared code of the stand-ins in this folder for the outside recognizer tools (dcodr, HVite,
HDecode, lattice-tool, nbest-optimize, sclite). Not the real tools: each works out its output from
its input files with plain rules (best path of a network, words spread evenly over frames)."""
import gzip, math, os, re, struct, subprocess, sys

SILENCE = {"!NULL", "<s>", "</s>", "sil"}


def opts(argv, takes, greedy=()):
    """Options: flags in `takes` consume that many values, those in `greedy` all the numbers after
    them; the rest of the words are positional."""
    o, pos, i = {}, [], 0
    while i < len(argv):
        a = argv[i]
        if a in takes:
            n = takes[a]
            v = argv[i + 1:i + 1 + n]
            o.setdefault(a, []).append(v[0] if n == 1 else v)
            i += 1 + n
        elif a in greedy:
            i += 1
            while i < len(argv) and re.match(r"^-?[\d.]+$", argv[i]):
                i += 1
            o[a] = True
        elif a.startswith("-") and len(a) > 1:
            o[a] = True
            i += 1
        else:
            pos.append(a)
            i += 1
    return o, pos


def first(o, k, default=None):
    v = o.get(k)
    return v[0] if isinstance(v, list) else (default if v is None else v)


def fail(msg):
    sys.stderr.write(os.path.basename(sys.argv[0]) + ": " + msg + "\n")
    sys.exit(1)


def htk_frames(fn):
    with open(fn, "rb") as f:
        return struct.unpack(">i", f.read(4))[0]


def read_scp(fn):
    """name=file[first,last] lines as (name, file, first, last)."""
    out = []
    for line in open(fn):
        line = line.strip()
        if not line:
            continue
        m = re.match(r"^(?:(.*?)=)?(.*?)(?:\[(\d+),(-?\d+)\])?$", line)
        name, f, a, b = m.groups()
        name = name or os.path.splitext(os.path.basename(f))[0]
        a, b = (int(a), int(b)) if a is not None else (0, htk_frames(f) - 1)
        out.append((name, f, a, b))
    return out


def read_dict(fn):
    """WORD [prob] phone ... : the first pron of each word."""
    d = {}
    for line in open(fn):
        w = line.split()
        if not w:
            continue
        p = w[1:]
        if p and re.match(r"^[\d.]+$", p[0]):
            p = p[1:]
        d.setdefault(w[0], p)
    return d


def prons(words, dic, unk):
    out = []
    for w in words:
        if w in dic:
            out.append((w, dic[w]))
        elif w in SILENCE:
            out.append((w, ["sil"]))
        elif unk:
            out.append((w, ["+UNK+"]))
        else:
            fail("word not in dictionary: " + w)
    return out


def spread(units, a, b):
    """Spreads n units evenly over frames a..b (relative times, at least one frame each)."""
    n = max(1, len(units))
    total = max(b - a + 1, n)
    edges = [round(i * total / n) for i in range(n + 1)]
    return [(u, edges[i], edges[i + 1]) for i, u in enumerate(units)]


def read_slf(fn):
    """An HTK SLF lattice or word network: (header, node times, links as dicts with S E W a l r)."""
    opener = gzip.open if fn.endswith(".gz") else open
    head, nodes, nwords, links = {}, {}, {}, []
    with opener(fn, "rt") as f:
        for line in f:
            kv = dict(re.findall(r"(\w+)=(\S+)", line))
            if "I" in kv:
                nodes[int(kv["I"])] = float(kv.get("t", 0))
                if "W" in kv:
                    nwords[int(kv["I"])] = kv["W"]
            elif "J" in kv:
                s, e = int(kv["S"]), int(kv["E"])
                links.append({"S": s, "E": e, "W": kv.get("W", nwords.get(e, "!NULL")),
                              "a": float(kv.get("a", 0)), "l": float(kv.get("l", 0)), "r": float(kv.get("r", 0))})
            else:
                head.update(kv)
    return head, nodes, links


def paths(nodes, links, limit=20000):
    """Every path from the start node (no links in) to an end node (no links out), as link lists."""
    out_links = {}
    for l in links:
        out_links.setdefault(l["S"], []).append(l)
    ends = {l["E"] for l in links}
    starts = [n for n in nodes if n not in ends] or [min(nodes)]
    found, stack = [], [(starts[0], [])]
    while stack and len(found) < limit:
        n, p = stack.pop()
        if n not in out_links:
            found.append(p)
        for l in reversed(out_links.get(n, [])):
            stack.append((l["E"], p + [l]))
    return found


def words_of(path):
    return [l for l in path if l["W"] not in SILENCE]


def best_words(slf_fn, lmw, wp):
    """Words of the network's best path: link scores times lmw plus wp for each word."""
    _, nodes, links = read_slf(slf_fn)
    best = max(paths(nodes, links), key=lambda p: sum(lmw * l["l"] for l in p) + wp * len(words_of(p)))
    return [l["W"] for l in words_of(best)]


def write_slf(fn, name, times, links, filt=None, head=""):
    text = "VERSION=1.0\nUTTERANCE=%s\n%sN=%d L=%d\n" % (name, head, len(times), len(links))
    text += "".join("I=%d t=%.2f\n" % (i, t) for i, t in sorted(times.items()))
    text += "".join("J=%d S=%d E=%d W=%s a=%.4f l=%.4f r=%.4f\n" % (j, l["S"], l["E"], l["W"], l["a"], l["l"], l["r"])
                    for j, l in enumerate(links))
    if filt:
        subprocess.run(["bash", "-c", filt.replace("$", fn)], input=text.encode(), check=True)
    elif fn.endswith(".gz"):
        with gzip.open(fn, "wt") as f:
            f.write(text)
    else:
        with open(fn, "w") as f:
            f.write(text)


def lattice_of(net_fn, name, duration, lmw):
    """The network as a lattice over the segment: node times by depth, link l scaled by lmw."""
    _, nodes, links = read_slf(net_fn)
    depth = {n: 0 for n in nodes}
    for _ in nodes:
        for l in links:
            depth[l["E"]] = max(depth[l["E"]], depth[l["S"]] + 1)
    top = max(depth.values()) or 1
    times = {n: duration * depth[n] / top for n in nodes}
    return times, [dict(l, l=lmw * l["l"]) for l in links]


def read_swb(fn):
    """words (id) lines."""
    out = {}
    for line in open(fn):
        m = re.match(r"^(.*)\((\S+)\)\s*$", line.strip())
        if m:
            out[m.group(2)] = m.group(1).split()
    return out


def read_mlf_words(fn):
    """The top labels of each MLF entry: the label at the highest column seen in the file."""
    entries, cur = {}, None
    for line in open(fn):
        line = line.strip()
        if line.startswith('"'):
            cur = os.path.splitext(os.path.basename(line.strip('"')))[0]
            entries[cur] = []
        elif line and line not in ("#!MLF!#", ".") and cur is not None:
            f = line.split()
            labels = [x for x in f[2:] if not re.match(r"^-?[\d.]+(e-?\d+)?$", x)] if re.match(r"^\d", f[0]) else f
            entries[cur].append(labels)
    out = {}
    for k, rows in entries.items():
        top = max((len(r) for r in rows), default=0)
        out[k] = [r[top - 1] for r in rows if len(r) == top]
    return out


def edit(ref, hyp):
    """(substitutions, deletions, insertions) of the best alignment."""
    d = [[(j, 0, 0, j) for j in range(len(hyp) + 1)]]
    for i in range(1, len(ref) + 1):
        row = [(i, 0, i, 0)]
        for j in range(1, len(hyp) + 1):
            c, s, de, ins = d[i - 1][j - 1]
            cand = [(c + (ref[i - 1] != hyp[j - 1]), s + (ref[i - 1] != hyp[j - 1]), de, ins)]
            c, s, de, ins = d[i - 1][j]
            cand.append((c + 1, s, de + 1, ins))
            c, s, de, ins = row[j - 1]
            cand.append((c + 1, s, de, ins + 1))
            row.append(min(cand))
        d.append(row)
    return d[-1][-1][1:]


def htk_main(argv, lattices):
    """HVite and HDecode: align (-a -I mlf) or decode (-w net) each scp segment, write the -i MLF."""
    o, pos = opts(argv, {"-T": 1, "-C": 1, "-r": 1, "-s": 1, "-p": 1, "-l": 1, "-y": 1, "-o": 1, "-H": 1,
                         "-i": 1, "-I": 1, "-S": 1, "-w": 1, "-J": 2, "-E": 2, "-q": 1, "-z": 1, "-n": 1, "-u": 1},
                  greedy=("-t", "-v"))
    if len(pos) != 2:
        fail("expected a dictionary and an hmm list, got: " + " ".join(pos))
    dic, models = read_dict(pos[0]), {l.strip() for l in open(pos[1]) if l.strip()}
    lmw, wp = float(first(o, "-s", 1)), float(first(o, "-p", 0))
    cfg = dict(re.findall(r"^\s*(\w+)\s*=\s*'?(.*?)'?\s*$", open(first(o, "-C")).read(), re.M)) if "-C" in o else {}
    out_words = "W" not in first(o, "-o", "")
    # HVite gives the model level with -m or -f; HDecode, which has no -m, unless -o M drops it
    out_models = "-m" in o or "-f" in o or (lattices and "M" not in first(o, "-o", ""))
    ref = read_mlf_words(first(o, "-I")) if "-a" in o else None
    ext, lines = first(o, "-y", "rec"), ["#!MLF!#"]
    for name, fn, a, b in read_scp(first(o, "-S")):
        if ref is not None:
            if name not in ref:
                fail("no transcript for " + name)
            words = [w for w in ref[name] if w not in SILENCE]
        else:
            words = best_words(first(o, "-w"), lmw, wp)
        pr = prons(words, dic, False)
        for _, ps in pr:
            for p in ps:
                if p not in models and p != "sil":
                    fail("model not in hmm list: " + p)
        units = [("sil", "")] + [(p, w if k == 0 else None) for w, ps in pr for k, p in enumerate(ps)] + [("sil", "")]
        lines.append('"*/%s.%s"' % (name, ext))
        if not out_models:
            spans, cur = [], None
            for (p, w), s, e in spread(units, a, b):
                if w:
                    cur = [w, s, e]
                    spans.append(cur)
                elif w == "":
                    cur = None
                elif cur:
                    cur[2] = e
            lines += ["%d %d %s 0.00" % (s * 100000, e * 100000, w) for w, s, e in spans]
        else:
            states = [(p, w, k) for p, w in units for k in ((2, 3, 4) if "-f" in o else (0,))]
            for (p, w, k), s, e in spread(states, a, b):
                label = "%s[%d] 0.00" % (p, k) if k else "%s 0.00" % p
                if k in (0, 2):
                    label += (" %s 0.00" % p if k else "") + (" %s 0.00" % w if w and out_words else "")
                lines.append("%d %d %s" % (s * 100000, e * 100000, label))
        lines.append(".")
        ldir = first(o, "-l", "*")
        if lattices and ldir != "*" and "-w" in o:
            times, links = lattice_of(first(o, "-w"), name, (b - a + 1) / 100.0, 1.0)
            target = os.path.join(ldir, name + "." + first(o, "-z", "lat"))
            write_slf(target, name, times, links, cfg.get("HNETOFILTER"))
    with open(first(o, "-i"), "w") as f:
        f.write("\n".join(lines) + "\n")
