#!/usr/bin/env python3
"""Stand-in for the app's own server (R.string.server, http://127.0.0.1:8089/ on this machine).
It serves the files in stubs/www: the notice armor.browser.txt, the shortcut's page m, the ad image and
privacy page of the ad stand-ins. It takes the POST to /push, keeps the registration id it was sent
(printed, one line each) and answers with the id it kept. Start: python3 stubs/server.py
When the port is taken, a server is already up there, and this one leaves it be."""
import http.server
import os
import sys
import urllib.parse

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "www")
kept = []


class Handler(http.server.SimpleHTTPRequestHandler):
    def __init__(self, *args, **kwargs):
        super().__init__(*args, directory=ROOT, **kwargs)

    def do_POST(self):
        form = urllib.parse.parse_qs(self.rfile.read(int(self.headers.get("Content-Length", 0))).decode())
        if self.path != "/push" or not form.get("regId"):
            return self.send_error(400, "POST /push takes the form field regId")
        kept.append(form["regId"][0])
        print("push: kept", kept[-1], flush=True)
        body = kept[-1].encode()
        self.send_response(200)
        self.send_header("Content-Type", "text/plain; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


try:
    server = http.server.ThreadingHTTPServer(("127.0.0.1", 8089), Handler)
except OSError:
    sys.exit(0)
server.serve_forever()
