# Stand-in for the maker's tool server and update server: one small server on 127.0.0.1.
#   GET  /newtool.zip  the tool pack, zipped from stubs/toolpack/ when the server starts
#   POST (any path)    the update JSON (版本号, 更新内容, 下载地址) read from DIR/update.json; a
#                      下载地址 that starts with "/" is taken as a file of this server
#   GET  /NAME         the file DIR/NAME (the apk that the JSON names)
# Usage: python3 stubs/server.py PORT [DIR]   (DIR defaults to stubs/update; PORT 0 takes a free
# port). It prints "port N" once it listens.
import io
import json
import os
import sys
import zipfile
from http.server import BaseHTTPRequestHandler, HTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))


def tool_pack():
    data = io.BytesIO()
    root = os.path.join(HERE, "toolpack")
    with zipfile.ZipFile(data, "w", zipfile.ZIP_DEFLATED) as z:
        for folder, _, files in os.walk(root):
            for name in sorted(files):
                path = os.path.join(folder, name)
                z.write(path, os.path.relpath(path, root))
    return data.getvalue()


class Handler(BaseHTTPRequestHandler):
    def reply(self, body, kind):
        self.send_response(200)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        if self.path == "/newtool.zip":
            return self.reply(self.server.tool_pack, "application/zip")
        path = os.path.join(self.server.folder, os.path.basename(self.path))
        if not os.path.isfile(path):
            return self.send_error(404)
        with open(path, "rb") as f:
            self.reply(f.read(), "application/vnd.android.package-archive")

    def do_POST(self):
        self.rfile.read(int(self.headers.get("Content-Length") or 0))
        with open(os.path.join(self.server.folder, "update.json"), encoding="utf-8") as f:
            update = json.load(f)
        if update["下载地址"].startswith("/"):
            update["下载地址"] = "http://127.0.0.1:%d%s" % (self.server.server_port, update["下载地址"])
        self.reply(json.dumps(update, ensure_ascii=False).encode("utf-8"), "application/json; charset=utf-8")


def main():
    server = HTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    server.folder = sys.argv[2] if len(sys.argv) > 2 else os.path.join(HERE, "update")
    server.tool_pack = tool_pack()
    print("port %d" % server.server_port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
