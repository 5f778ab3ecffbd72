"""Stand-in for the app's own server, which can't be had here.

Serves https://localhost:8443 with the key pair in localhost.pem, keeps its state in memory and
computes each answer from the request: checklogin, areainfo, regist, takeover, googlepurchase and
debugdump, each a JSON POST. Areas, countries and the accounts for takeover come from data.json.
Other paths answer 404.
"""
import json
import os
import secrets
import ssl
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, "data.json"), encoding="utf-8") as f:
    DATA = json.load(f)

users = {}    # uuid -> registration
devids = {}   # uuid -> push token


def checklogin(req):
    if req.get("nossid") == "1":
        devids[req.get("uuid")] = req.get("devid")
        return {"status": "SUCCESS"}
    return {"status": "SUCCESS", "usertype": "1" if req.get("uuid") in users else "0",
            "ssid": secrets.token_hex(16)}


def areainfo(req):
    return {"status": "SUCCESS", "area": DATA["area"], "country": DATA["country"],
            "deli_area_id": DATA["deli_area_id"]}


def regist(req):
    if req.get("uuid") in users:
        return {"status": "DUPLICATEUSER"}
    users[req.get("uuid")] = {k: req.get(k) for k in ("nickname", "country", "delivery_area", "delivery_country")}
    return {"status": "SUCCESS"}


def takeover(req):
    if req.get("uuid") in users:
        return {"status": "DUPLICATEUSER"}
    for account in DATA["accounts"]:
        if account["mail"] == req.get("mailtext") and account["password"] == req.get("passtext"):
            users[req.get("uuid")] = {"nickname": account["nickname"], "mail": account["mail"]}
            return {"status": "SUCCESS"}
    return {"status": "NOMATCH"}


def googlepurchase(req):
    return {"status": "SUCCESS" if req.get("googleappstatus") == "0" else "ERROR", "payload": req.get("payload")}


def debugdump(req):
    return {"status": "SUCCESS"}


PAGES = {"/checklogin.php": checklogin, "/areainfo.php": areainfo, "/regist.php": regist,
         "/takeover.php": takeover, "/googlepurchase.php": googlepurchase, "/debugdump.php": debugdump}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        page = PAGES.get(self.path.split("?")[0])
        if page is None:
            self.send_error(404)
            return
        length = int(self.headers.get("Content-Length", 0))
        try:
            req = json.loads(self.rfile.read(length) or b"{}")
        except ValueError:
            self.send_error(400)
            return
        body = json.dumps(page(req)).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        self.send_error(404)


if __name__ == "__main__":
    httpd = ThreadingHTTPServer(("localhost", 8443), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.path.join(HERE, "localhost.pem"))
    httpd.socket = context.wrap_socket(httpd.socket, server_side=True)
    print("serving https://localhost:8443", flush=True)
    httpd.serve_forever()
