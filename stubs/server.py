"""Stand-in for the app's API server, which can't be had: serves the calls the app makes, from
data.json, with state kept while it runs. Usage: python3 stubs/server.py [port] (default 8080)."""
import json, os, re, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse, parse_qs

PAGE = 3
DATA = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json")))
POST_TYPES = ["message", "poll", "event"]


def find(kind, eid):
    return next((x for x in DATA[kind] if x["eid"] == eid), None)


def container_permissions(network, container):
    group = find("groups", container)
    return (group or network)["permissions"]


def messages(network, container, before=None, pinned=False):
    found = [m for m in DATA["messages"] if m["networkEid"] == network["eid"]
             and (container == network["eid"] or m["containerEid"] == container)
             and (before is None or m["date"] < before) and (not pinned or m.get("pinned"))]
    found.sort(key=lambda m: -m["date"])
    return found if pinned else found[:PAGE]


class Handler(BaseHTTPRequestHandler):
    def route(self, method):
        url = urlparse(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        for pattern, handler in ROUTES[method]:
            match = re.fullmatch(pattern, url.path)
            if match:
                network = find("networks", match.group(1)) if pattern.startswith("/networks/") else None
                return handler(match.group(1) if match.groups() else None, network, query)
        return None

    def answer(self, method):
        self.rfile.read(int(self.headers.get("Content-Length") or 0))
        try:
            body = self.route(method)
        except (TypeError, AttributeError, KeyError):  # an unknown network, user or group, or a missing parameter
            body = None
        self.send_response(404 if body is None else 200)
        self.send_header("Content-Type", "application/json")
        self.end_headers()
        self.wfile.write(json.dumps(body).encode() if body is not None else b"")

    def do_GET(self):
        self.answer("GET")

    def do_POST(self):
        self.answer("POST")


def accept(network, key, value):
    network[key] = value
    return {}


ROUTES = {
    "GET": [
        (r"/networks", lambda _, __, ___: [{k: v for k, v in n.items() if k != "features"} for n in DATA["networks"]]),
        (r"/networks/(\w+)/messages", lambda _, n, q: messages(n, q["container"], int(q["before"]) if "before" in q else None)),
        (r"/networks/(\w+)/pinned", lambda _, n, q: messages(n, q["container"], pinned=True)),
        (r"/networks/(\w+)/features", lambda _, n, __: n.get("features", {})),
        (r"/networks/(\w+)/postable", lambda _, n, q: [t for t in POST_TYPES if "post_" + t in container_permissions(n, q["container"])]),
        (r"/networks/(\w+)/me", lambda _, n, __: n and find("users", DATA["me"])),
        (r"/users/(\w+)", lambda eid, _, __: find("users", eid)),
        (r"/groups/(\w+)", lambda eid, _, __: find("groups", eid)),
    ],
    "POST": [
        (r"/networks/(\w+)/password", lambda _, n, __: accept(n, "passwordRequired", False)),
        (r"/networks/(\w+)/terms", lambda _, n, __: accept(n, "terms", dict(n["terms"], accepted=True))),
    ],
}

if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    print(f"API stand-in on http://localhost:{port}/", flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
