#!/usr/bin/env python3
"""Stand-in for the Torvirel API, which can't be had here: only what the app calls.

    python3 stubs/torvirel_api.py PORT TOKEN [TOKEN ...]

Listens on 127.0.0.1:PORT and accepts the given Bearer tokens; any other token, or none, gets 401.
GET /categories answers the categories of categories.json beside this file. POST /transactions
checks the transaction (400 when bad), stores it in memory with an id and answers 201 with it; a
repeated idempotencyKey gets 200 and the first transaction. Each stored transaction is printed as
one JSON line.
"""
import json
import re
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path

CATEGORIES = json.loads((Path(__file__).parent / "categories.json").read_text())
TOKENS = set(sys.argv[2:])
stored = {}  # idempotencyKey -> the transaction stored first under it
lock = threading.Lock()


def problem(tx):
    """What is wrong with a posted transaction, or None."""
    if not isinstance(tx, dict):
        return "the body must be a JSON object"
    if tx.get("type") not in ("INCOME", "EXPENSE"):
        return "type must be INCOME or EXPENSE"
    if not isinstance(tx.get("amount"), str) or not re.fullmatch(r"\d+(\.\d+)?", tx["amount"]):
        return "amount must be a plain decimal"
    for field in ("currency", "source", "idempotencyKey"):
        if not isinstance(tx.get(field), str) or not tx[field]:
            return field + " is required"
    slug = tx.get("categorySlug")
    if slug is not None and not any(c["slug"] == slug and c["type"] == tx["type"] for c in CATEGORIES):
        return "categorySlug is not a category of this type"
    return None


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def signed_in(self):
        auth = self.headers.get("Authorization", "")
        if auth.startswith("Bearer ") and auth[len("Bearer "):] in TOKENS:
            return True
        self.answer(401, {"error": "unauthorized"})
        return False

    def do_GET(self):
        if self.path != "/categories":
            self.answer(404, {"error": "not found"})
        elif self.signed_in():
            self.answer(200, CATEGORIES)

    def do_POST(self):
        if self.path != "/transactions":
            return self.answer(404, {"error": "not found"})
        if not self.signed_in():
            return
        try:
            tx = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
        except ValueError:
            return self.answer(400, {"error": "the body is not JSON"})
        error = problem(tx)
        if error:
            return self.answer(400, {"error": error})
        with lock:
            first = stored.get(tx["idempotencyKey"])
            if first is None:
                tx = stored[tx["idempotencyKey"]] = dict(tx, id=len(stored) + 1)
                print(json.dumps(tx), flush=True)
        if first is not None:
            return self.answer(200, first)
        self.answer(201, tx)

    def log_message(self, *args):
        pass  # standard output carries only the stored transactions


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
