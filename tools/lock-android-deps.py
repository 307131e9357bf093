#!/usr/bin/env python3
"""Resolve the dependency graph the way Gradle would and write it, flat and fully
typed, into pom.xml between the LOCK markers.

Why: the POMs of AndroidX and Material name many AAR-only artifacts without
<type>aar</type> (Maven then asks for a .jar that does not exist), pin exact
ranges like [1.7.1] that Maven's nearest-wins cannot reconcile, and KMP roots
(jar+aar) replace older AAR-only coordinates. So Maven must not walk the
androidx part of the graph: every androidx.* / com.google.android.* artifact is
listed once, at the highest version any node asks for (Gradle's rule, Gradle
constraints included), with its real type and all its transitive dependencies
excluded. Other artifacts (kotlin-stdlib, coroutines, robolectric, junit...) are
listed at the highest version asked for and stay transitive for Maven.

Input: android-deps.txt, lines "<scope> group:artifact:version" (scope: compile,
test or provided; or "pin" to force a version wherever it is asked for). Run after changing it:  python3 tools/lock-android-deps.py
It only fetches POM files (with mvn, into the local repository).
"""
import os, re, subprocess, sys, tempfile
import xml.etree.ElementTree as ET

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
REPO = os.environ.get('M2_REPO', os.path.expanduser('~/.m2/repository'))
NS = '{http://maven.apache.org/POM/4.0.0}'


def android(g):
    return g.startswith('androidx.') or g.startswith('com.google.android.')


def vkey(v):
    """Order versions roughly like Gradle: numbers numerically, qualifiers below release."""
    out = []
    for p in re.split(r'[.-]', v):
        out.append((1, int(p), '') if p.isdigit() else (0, 0, p.lower()))
    return out + [(0.5, 0, '')]


def clean(v):
    """'[1.7.1]' / '[1.7.1,1.7.1]' -> '1.7.1'; None for 'unspecified', properties or open ranges."""
    if not v or v == 'unspecified' or '${' in v:
        return None
    v = v.strip('[]()').split(',')[0].strip()
    return v or None


def pom_path(g, a, v):
    return os.path.join(REPO, *g.split('.'), a, v, f'{a}-{v}.pom')


def fetch(gavs):
    """Download the POMs not yet in the local repository; return those that are not served."""
    need = sorted({x for x in gavs if not os.path.exists(pom_path(*x))})
    missing = set()
    while need:
        deps = ''.join(f'<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>'
                       '<type>pom</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>'
                       '</exclusion></exclusions></dependency>' for g, a, v in need)
        with tempfile.TemporaryDirectory() as d:
            with open(os.path.join(d, 'pom.xml'), 'w') as f:
                f.write('<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
                        '<groupId>lock</groupId><artifactId>lock</artifactId><version>0</version>'
                        f'<dependencies>{deps}</dependencies></project>')
            r = subprocess.run(['mvn', '-B', '-q', '-f', os.path.join(d, 'pom.xml'),
                                f'-Dmaven.repo.local={REPO}', 'dependency:resolve'],
                               capture_output=True, text=True)
        bad = set()
        for m in re.findall(r'([\w.\-]+):([\w.\-]+):pom:([\w.\-]+)', r.stdout + r.stderr):
            if m in need:
                bad.add(m)
        if r.returncode and not bad:
            sys.exit('mvn failed:\n' + r.stdout[-3000:])
        missing |= bad
        need = [x for x in need if x not in missing and not os.path.exists(pom_path(*x))]
    return missing


_models = {}


def model(g, a, v):
    """A small Maven model: packaging, properties, managed versions, dependencies (parents followed)."""
    if (g, a, v) in _models:
        return _models[(g, a, v)]
    if fetch([(g, a, v)]):
        raise KeyError(f'{g}:{a}:{v}')
    t = ET.parse(pom_path(g, a, v)).getroot()
    m = dict(props={}, managed={}, deps=[], constraints=[],
             packaging=t.findtext(NS + 'packaging') or 'jar')
    par = t.find(NS + 'parent')
    if par is not None:
        try:
            pm = model(par.findtext(NS + 'groupId'), par.findtext(NS + 'artifactId'), par.findtext(NS + 'version'))
            m['props'].update(pm['props'])
            m['managed'].update(pm['managed'])
        except KeyError:
            pass
    props = t.find(NS + 'properties')
    for p in (list(props) if props is not None else []):
        m['props'][p.tag.replace(NS, '')] = (p.text or '').strip()
    m['props'].update({'project.groupId': g, 'project.version': v, 'version': v,
                       'project.artifactId': a, 'pom.version': v})

    def interp(s):
        for _ in range(5):
            if not s or '${' not in s:
                break
            s = re.sub(r'\$\{([^}]+)\}', lambda x: m['props'].get(x.group(1), x.group(0)), s)
        return s

    def read(parent):
        out = []
        for d in (parent.findall(f'{NS}dependencies/{NS}dependency') if parent is not None else []):
            get = lambda k, dflt=None: interp((d.findtext(NS + k) or '').strip()) or dflt
            out.append(dict(g=get('groupId'), a=get('artifactId'), v=clean(get('version')),
                            scope=get('scope', 'compile'), type=get('type', 'jar'),
                            optional=get('optional', 'false') == 'true'))
        return out

    dm = read(t.find(NS + 'dependencyManagement'))
    for c in dm:
        if c['scope'] == 'import' and c['v']:
            try:
                m['managed'].update(model(c['g'], c['a'], c['v'])['managed'])
            except KeyError:
                pass
        elif c['v']:
            m['managed'][(c['g'], c['a'])] = c['v']
    m['constraints'] = [c for c in dm if c['scope'] != 'import' and c['v']]
    for d in read(t):
        d['v'] = d['v'] or m['managed'].get((d['g'], d['a']))
        m['deps'].append(d)
    _models[(g, a, v)] = m
    return m


def main():
    roots, pins = [], {}
    for line in open(os.path.join(ROOT, 'android-deps.txt')):
        line = line.split('#')[0].split()
        if line:
            g, a, v = line[1].split(':')
            if line[0] == 'pin':
                pins[(g, a)] = v             # this exact version, whoever asks for another
            else:
                roots.append((line[0], (g, a), v))
    floor = {ga: v for _, ga, v in roots}
    selected = {**floor, **pins}
    unavailable = set()
    # Gradle-like: the highest version asked by any node of the graph wins; rebuild the
    # graph from the selected versions until nothing changes.
    for _ in range(50):
        requests, constraints, scope_of = {}, {}, {}
        layer = [(ga, s) for s, ga, _ in roots]
        seen = set()
        while layer:
            layer = [x for x in dict.fromkeys(layer) if x not in seen]
            seen.update(layer)
            nxt = []
            for ga, s in layer:
                if ga not in selected:
                    if ga not in requests:
                        continue              # versionless: left to Maven
                    selected[ga] = pins.get(ga) or max(requests[ga], key=vkey)
                scope_of.setdefault(ga, set()).add(s)
            fetch([ga + (selected[ga],) for ga, _ in layer if ga in selected])
            for ga, s in layer:
                if ga not in selected:
                    continue
                try:
                    m = model(*ga, selected[ga])
                except KeyError:
                    if android(ga[0]):
                        sys.exit('POM not served: ' + ':'.join(ga + (selected[ga],)))
                    continue
                for d in m['deps']:
                    if d['optional'] or d['scope'] not in ('compile', 'runtime') or not d['g']:
                        continue
                    dga = (d['g'], d['a'])
                    if d['v']:
                        requests.setdefault(dga, set()).add(d['v'])
                    nxt.append((dga, s))
                for c in m['constraints']:   # Gradle constraints are published as dependencyManagement
                    if android(c['g']):
                        constraints.setdefault((c['g'], c['a']), set()).add(c['v'])
            layer = nxt
        # constraints only count for modules in the graph, and only for versions that are served
        wanted = [ga + (v,) for ga, vs in constraints.items() if ga in scope_of for v in vs]
        unavailable |= fetch([x for x in wanted if x not in unavailable])
        changed = False
        for ga in scope_of:
            cands = requests.get(ga, set()) | {selected[ga]}
            cands |= {v for v in constraints.get(ga, ()) if ga + (v,) not in unavailable}
            cands = {v for v in cands if ga not in floor or vkey(v) >= vkey(floor[ga])}
            best = pins.get(ga) or max(cands, key=vkey)
            if best != selected[ga]:
                selected[ga] = best
                changed = True
        if not changed:
            break
    else:
        sys.exit('no stable graph after 50 rounds')
    for x in sorted(unavailable):
        if x[:2] in scope_of:
            print('note: constraint to a version not served, ignored:', ':'.join(x), file=sys.stderr)

    lines = []
    for ga in sorted(scope_of):
        g, a = ga
        v, sc = selected[ga], scope_of[ga]
        scope = 'provided' if sc == {'provided'} else 'test' if 'compile' not in sc else None
        typ, ex = 'jar', ''
        # every artifact flat, typed, without transitive dependencies: third-party AAR POMs
        # (glide, coil, BigImageViewer, ...) name androidx artifacts the way Maven cannot resolve
        try:
            m = model(g, a, v)
        except KeyError:
            print('note: not served, left out:', ':'.join(ga + (v,)), file=sys.stderr)
            continue
        kids = {d['a'] for d in m['deps'] if d['scope'] == 'compile'}
        if android(g) and {a + '-android', a + '-jvm'} & kids:
            continue                          # KMP root: it only points at its -android/-jvm variant
        typ = {'aar': 'aar', 'jar': 'jar', 'bundle': 'jar'}.get(m['packaging'])
        ex = '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions>'
        if typ is None:
            continue
        lines.append(f'    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>'
                     + (f'<type>{typ}</type>' if typ != 'jar' else '')
                     + (f'<scope>{scope}</scope>' if scope else '') + ex + '</dependency>')
    pom_file = os.path.join(ROOT, 'pom.xml')
    text = open(pom_file).read()
    i = text.index('\n', text.index('<!-- LOCK BEGIN')) + 1
    j = text.index('<!-- LOCK END -->')
    open(pom_file, 'w').write(text[:i] + '\n'.join(lines) + '\n    ' + text[j:])
    print(f'{len(lines)} dependencies written to pom.xml', file=sys.stderr)


main()
