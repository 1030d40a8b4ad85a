#!/usr/bin/env python3
"""Stand-in for the store's server (its real one can't be had here): a small HTTP server, standard
library only, serving the catalogue, details, ratings and install counts that the app reads, and the
APKs and icons, from stubs/data. Ratings, the block list's answers and install counts are computed
from what it receives and stored under --state (default stubs/state).
Start: python3 stubs/server.py 8080 [--state DIR]"""
import json, os, sys, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data")
STATE = os.path.join(os.path.dirname(os.path.abspath(__file__)), "state")


def load(name, default):
    for folder in (STATE, DATA):
        path = os.path.join(folder, name)
        if os.path.exists(path):
            with open(path) as f:
                return json.load(f)
    return default


def save(name, value):
    os.makedirs(STATE, exist_ok=True)
    with open(os.path.join(STATE, name), "w") as f:
        json.dump(value, f, ensure_ascii=False, indent=1)


def catalogue():
    return {a["slug"]: a for a in load("apps.json", [])}


class Store(BaseHTTPRequestHandler):
    def send(self, code, body, kind="application/json"):
        data = body if isinstance(body, bytes) else json.dumps(body, ensure_ascii=False).encode()
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def base(self):
        return f"http://{self.headers.get('Host', 'localhost')}/"

    def item(self, app):
        """An AppItem: the catalogue's fields, with the APK's size and mtime and absolute urls."""
        apk = os.path.join(DATA, "apks", app["slug"] + ".apk")
        fields = {k: v for k, v in app.items() if k != "details"}
        return dict(fields, name=app["slug"] + ".apk", size=os.path.getsize(apk), mtime=int(os.path.getmtime(apk)),
                    download=f"{self.base()}apks/{app['slug']}.apk", icon=f"{self.base()}icons/{app['slug']}.png",
                    screens=[self.base() + s for s in app["details"].get("screenshots", [])])

    def do_GET(self):
        url = urlparse(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        path = url.path.lstrip("/")
        apps = catalogue()
        if path == "api/apps.php":
            return self.send(200, {"items": [self.item(a) for a in apps.values()]})
        if path == "api/details.php":
            app = apps.get(query.get("slug", ""))
            if not app:
                return self.send(404, {"error": "app desconocida"})
            details = dict(app["details"], slug=app["slug"])
            details["screenshots"] = [self.base() + s for s in details.get("screenshots", [])]
            return self.send(200, details)
        if path == "api/ratings.php":
            return self.send(200, self.summary(query.get("slug", "")))
        if path == "api/installs.php":
            served = load("installs.json", {}).get(query.get("app", ""), [])
            days = query.get("range", "all")
            if days != "all":
                since = time.time() - 86400 * int(days.rstrip("d"))
                served = [t for t in served if t >= since]
            return self.send(200, {"app": query.get("app", ""), "installs": len(served)})
        folder, _, name = path.partition("/")
        file = os.path.join(DATA, folder, name)
        if folder in ("apks", "icons", "shots") and "/" not in name and os.path.isfile(file):
            if folder == "apks":
                installs = load("installs.json", {})
                installs.setdefault(name.removesuffix(".apk"), []).append(int(time.time()))
                save("installs.json", installs)
            with open(file, "rb") as f:
                kind = "application/vnd.android.package-archive" if folder == "apks" else "image/png"
                return self.send(200, f.read(), kind)
        self.send(404, {"error": "no encontrado"})

    def summary(self, slug):
        items = load("ratings.json", {}).get(slug, [])
        avg = round(sum(r["stars"] for r in items) / len(items), 2) if items else 0.0
        return {"slug": slug, "count": len(items), "avg": avg, "items": sorted(items, key=lambda r: -r["ts"])[:20]}

    def do_POST(self):
        if urlparse(self.path).path.lstrip("/") != "api/ratings.php":
            return self.send(404, {"error": "no encontrado"})
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
            slug, stars, device = body["slug"], int(body["stars"]), body["device"]
        except (ValueError, KeyError, TypeError):
            return self.send(400, {"ok": False, "msg": "Petición no válida"})
        block = load("blocklist.json", {}).get(device)
        if block and (not block.get("until_ts") or block["until_ts"] > time.time()):
            return self.send(403, {"ok": False, "code": "blocked", "reason": block.get("reason"),
                                   "until_ts": block.get("until_ts")})
        if not 1 <= stars <= 5:
            return self.send(200, {"ok": False, "msg": "Las estrellas van de 1 a 5"})
        if slug not in catalogue():
            return self.send(200, {"ok": False, "msg": "App desconocida"})
        ratings = load("ratings.json", {})
        ratings.setdefault(slug, []).append({"stars": stars, "comment": body.get("comment"), "nick": body.get("nick"),
                                             "ts": int(time.time()), "device": device})
        save("ratings.json", ratings)
        summary = self.summary(slug)
        self.send(200, {"ok": True, "count": summary["count"], "avg": summary["avg"]})


if __name__ == "__main__":
    if "--state" in sys.argv:
        STATE = os.path.abspath(sys.argv[sys.argv.index("--state") + 1])
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    print(f"Servidor de la tienda en http://localhost:{port}/ (datos: {DATA}, estado: {STATE})", flush=True)
    ThreadingHTTPServer(("", port), Store).serve_forever()
