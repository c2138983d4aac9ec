#!/usr/bin/env python3
"""Stand-in for the app's control server (control.example) and file servers (files*.example).

The app's fixed host names stay; the JVM's http.proxyHost/http.proxyPort point them here, so every
request arrives with its absolute URL. It serves, on a loopback port (printed as "port N" first):
  GET  /remote_control/mperfjson/<device id>  the schedule in <dir>/schedules/<device id>.json, or 404
  GET  /dumbupload                            a fresh csrftoken cookie
  POST /dumbupload                            the multipart upload; 403 unless csrfmiddlewaretoken
                                              matches the csrftoken cookie; the Uploadfile part is kept
                                              as <dir>/uploads/<filename> and logged in <dir>/uploads.log
  GET  .../file_<N>M                          N MB of zero bytes with its Content-Length
"""
import argparse
import os
import re
import secrets
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote, urlsplit

MB = 1024 * 1024


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    root = "."
    tokens = set()

    def answer(self, status, body=b"", headers=()):
        self.send_response(status)
        for name, value in headers:
            self.send_header(name, value)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        path = urlsplit(self.path).path
        schedule = re.fullmatch(r"/remote_control/mperfjson/([^/]+)/?", path)
        download = re.search(r"/file_(\d+)M$", path)
        if schedule:
            name = os.path.basename(unquote(schedule.group(1)))
            file = os.path.join(self.root, "schedules", name + ".json")
            if not os.path.isfile(file):
                return self.answer(404, b"unknown device\n")
            with open(file, "rb") as f:
                self.answer(200, f.read(), [("Content-Type", "application/json")])
        elif path.rstrip("/") == "/dumbupload":
            token = secrets.token_hex(16)
            self.tokens.add(token)
            self.answer(200, b"upload form\n", [("Set-Cookie", "csrftoken=%s; Path=/" % token)])
        elif download:
            size = int(download.group(1)) * MB
            self.send_response(200)
            self.send_header("Content-Type", "application/octet-stream")
            self.send_header("Content-Length", str(size))
            self.end_headers()
            chunk = bytes(64 * 1024)
            try:
                while size > 0:
                    self.wfile.write(chunk[:min(size, len(chunk))])
                    size -= len(chunk)
            except (BrokenPipeError, ConnectionResetError):
                self.close_connection = True
        else:
            self.answer(404, b"not found\n")

    def do_POST(self):
        if urlsplit(self.path).path.rstrip("/") != "/dumbupload":
            return self.answer(404, b"not found\n")
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        cookie = re.search(r"csrftoken=([^;\s]+)", self.headers.get("Cookie", ""))
        boundary = re.search(r"boundary=([^;\s]+)", self.headers.get("Content-Type", ""))
        if not boundary:
            return self.answer(400, b"not multipart\n")
        fields, files = {}, {}
        for part in body.split(b"--" + boundary.group(1).encode()):
            head, sep, content = part.lstrip(b"\r\n").partition(b"\r\n\r\n")
            name = re.search(rb'name="([^"]*)"', head)
            if not sep or not name:
                continue
            content = content[:-2] if content.endswith(b"\r\n") else content
            filename = re.search(rb'filename="([^"]*)"', head)
            if filename:
                files[name.group(1).decode()] = (os.path.basename(filename.group(1).decode()), content)
            else:
                fields[name.group(1).decode()] = content.decode()
        token = fields.get("csrfmiddlewaretoken")
        if not cookie or token != cookie.group(1) or token not in self.tokens:
            return self.answer(403, b"CSRF verification failed\n")
        if "Uploadfile" not in files:
            return self.answer(400, b"no Uploadfile\n")
        filename, content = files["Uploadfile"]
        os.makedirs(os.path.join(self.root, "uploads"), exist_ok=True)
        with open(os.path.join(self.root, "uploads", filename), "wb") as f:
            f.write(content)
        with open(os.path.join(self.root, "uploads.log"), "a") as log:
            log.write("%s %d\n" % (filename, len(content)))
        self.answer(200, b"uploaded\n")


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--dir", required=True, help="holds schedules/<device id>.json; gets uploads/")
    parser.add_argument("--port", type=int, default=0, help="loopback port; 0 picks a free one")
    args = parser.parse_args()
    Handler.root = args.dir
    os.makedirs(os.path.join(args.dir, "schedules"), exist_ok=True)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    print("port %d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    sys.exit(main())
