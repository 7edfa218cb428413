#!/usr/bin/env python3
# Stand-in for the shop's HTTP server, which cannot be had. Python 3 standard library only.
# It serves what the app sends and reads (catalogue sync, products, cart, accounts, social,
# wishlists, OAuth, device registration, web pages and images), computed from data.json
# (loaded once at start, never written) and from in-memory state.
# Run: python3 stubs/shop/server.py [--port N] [--country CODE]   (listens on 127.0.0.1, default
# port 8765; CODE is the country a request without a region is localized to, e.g. GB)
# Set SHOP_STUB_LOG=1 to log requests to stderr.
import argparse, base64, html, json, os, re, secrets, struct, sys, threading, time, traceback, zlib
from http.cookies import SimpleCookie
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, quote, unquote

D = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json"), encoding="utf-8"))
LOCK = threading.RLock()
LOG = bool(os.environ.get("SHOP_STUB_LOG"))
COOKIE = "MCMSESSID"
TOKEN_TTL = 3600

LANGS = D["languages"]
COUNTRIES = {c["id"]: c for c in D["countries"]}
CURRENCIES = {c["id"]: c for c in D["currencies"]}
COLORS = {c["id"]: c for c in D["colors"]}
SIZES = {s["id"]: s for s in D["sizes"]}
BRANDS = {b["id"]: b for b in D["brands"]}
PAGES = {p["id"]: p for p in D["pages"]}
PRODUCTS = {p["id"]: p for p in D["products"]}
for p in D["products"]:   # the k-th size (from 0) of a product is sku id*10+k+1
    p["skus"] = [{"id": p["id"] * 10 + k + 1, "size": z, "stock": n} for k, (z, n) in enumerate(zip(p["sizes"], p["stock"]))]
SKUS = {s["id"]: (p, s) for p in D["products"] for s in p["skus"]}
PROMOS = {c["code"].upper(): c for c in D["promocodes"]}
USERS = {u["id"]: dict(u) for u in D["users"]}
FOLLOWS = {u["id"]: set(u.get("follows", [])) for u in D["users"]}
WISHLISTS = {w["id"]: {"id": w["id"], "account_id": w["account_id"], "name": w["name"],
                       "items": [list(i) for i in w["items"]]} for w in D["wishlists"]}
REVIEWS = [dict(r) for r in D["reviews"]]
STOCK = {sid: s["stock"] for sid, (p, s) in SKUS.items()}
TOKENS, SESSIONS, CARTS, DEVICES, ORDERS = {}, {}, {}, {}, []
SEQ = {"cart": 0, "row": 0, "user": max(USERS) if USERS else 0, "wish": max(WISHLISTS, default=0),
       "review": max((r["id"] for r in REVIEWS), default=0), "order": 1000}

def nextid(k):
    SEQ[k] += 1
    return SEQ[k]

def now():
    return time.strftime("%Y-%m-%d %H:%M:%S")

class Reply(Exception):
    """Raised to answer at once with a status and a JSON object."""
    def __init__(self, status, obj):
        self.status, self.obj = status, obj

def ko(status, message):
    raise Reply(status, {"status": "ko", "message": message})

def need_login(req):
    if not req.sess["account"]:
        raise Reply(200, {"error": "login_required", "error_description": "this request needs a logged-in session"})
    return req.sess["account"]

# ---- Catalogue helpers

def lang_of(value):
    for l in LANGS:
        if value and (value == l["code"] or value == str(l["id"])):
            return l
    return next((l for l in LANGS if l["code"] == "en"), LANGS[0])

def tr(v, lang, default=""):
    if isinstance(v, dict):
        return v.get(lang["code"]) or v.get("en") or next(iter(v.values()), default)
    return default if v is None else v

def stamps(o):
    return {"creation": o.get("creation", D["created"]), "modified": o.get("modified", D["modified"])}

def img(req, name, size=None):
    return "http://%s/images/%s.png%s" % (req.host, quote(name), "?s=%d" % size if size else "")

def product_images(req, p, size=None):
    return [img(req, "p%d-%d" % (p["id"], n), size) for n in range(1, p.get("images", 2) + 1)]

def is_new(p):
    return p["creation"] >= D["new_since"]

def size_label(sid, lang):
    s = SIZES[sid]
    return tr(s.get("names"), lang, s["name"])

def in_stock(p):
    skus = [s for s in p["skus"] if STOCK[s["id"]] > 0]
    return sorted(skus, key=lambda s: (SIZES[s["size"]]["position"], s["id"]))

def likers(pid):
    return sorted({w["account_id"] for w in WISHLISTS.values() if any(i[0] == pid for i in w["items"])})

def prices(p, country):
    vat = 1 + country["vat"] / 100.0
    final = p["price"] * (100 - p["discount"]) / 100.0
    return {"price": round(p["price"], 2), "pricewvat": round(p["price"] * vat, 2),
            "finalprice": round(final, 2), "finalpricewvat": round(final * vat, 2), "discount": p["discount"]}

def card(req, p):
    """A product as the lists read it (grid, featureds, wishlist)."""
    d = {"product_id": p["id"], "brand_id": p["brand"], "brand_name": BRANDS[p["brand"]]["name"], "name": p["name"],
         "likes": len(likers(p["id"])), "variants": [size_label(s["size"], req.lang) for s in in_stock(p)],
         "thumbs": product_images(req, p)[:1]}
    d.update(prices(p, req.country))
    return d

def descendants(pid):
    out, todo = set(), [pid]
    while todo:
        x = todo.pop()
        out.add(x)
        todo += [c["id"] for c in D["pages"] if c["parent"] == x and c["id"] not in out]
    return out

def page_products(pid, show_all):
    rule = PAGES[pid].get("rule")
    if rule:
        return [p for p in D["products"] if p["gender"] == rule["gender"]
                and (not rule.get("new") or is_new(p)) and (not rule.get("sale") or p["discount"] > 0)]
    ids = descendants(pid) if show_all else {pid}
    return [p for p in D["products"] if ids & set(p["pages"])]

def id_list(q, key):
    vals = q.get(key, []) + q.get(key + "[]", [])
    return {int(x) for v in vals for x in re.split(r"[,|]", v) if x.strip().lstrip("-").isdigit()}

ORDERS_BY = {"finalpricewvat": lambda p: p["price"] * (100 - p["discount"]),
             "discount1": lambda p: (100 - p["discount"]) / 100.0,   # price factor: ASC = biggest discount first
             "discount": lambda p: p["discount"], "products.creation": lambda p: p["creation"],
             "creation": lambda p: p["creation"], "name": lambda p: p["name"].lower()}

def select_products(req, pid, show_all, text):
    q = req.q
    items = page_products(pid, show_all) if pid else list(D["products"])
    colors, sizes, brands = id_list(q, "filter[colors]"), id_list(q, "filter[sizes]"), id_list(q, "filter[brands]")
    if colors:
        items = [p for p in items if colors & set(p["colors"])]
    if sizes:
        items = [p for p in items if any(s["size"] in sizes for s in in_stock(p))]
    if brands:
        items = [p for p in items if p["brand"] in brands]
    for word in (text or "").lower().split():
        items = [p for p in items if word in " ".join([p["name"], BRANDS[p["brand"]]["name"], tr(p.get("text"), req.lang)]
                                                       + [tr(COLORS[c]["names"], req.lang) for c in p["colors"]]).lower()]
    items.sort(key=lambda p: (p["pages"][0], p["id"]))     # "suggested" order
    for clause in reversed(q.get("order[]", []) + q.get("order", [])):
        m = re.match(r"\s*([\w.]+)(?:\s+(asc|desc))?\s*$", clause, re.I)
        if m and m.group(1) in ORDERS_BY:
            items.sort(key=ORDERS_BY[m.group(1)], reverse=(m.group(2) or "").lower() == "desc")
    return items

def paged(req, items, default_limit=20):
    limit = max(1, min(100, req.int("limit", default_limit)))
    offset = max(1, req.int("offset", 1))
    return items[offset - 1:offset - 1 + limit]

# ---- Catalogue sync (ShopSynchro order)

def rows(items, f):
    return [dict(stamps(o), **f(o)) for o in items]

def texts(items, key, f):   # one row per item and language; id = item id * 10 + language id
    return [dict(stamps(o), id=o["id"] * 10 + l["id"], language_id=l["id"], **{key: o["id"]}, **f(o, l)) for o in items for l in LANGS]

def has(b, g):
    return int(any(p["brand"] == b["id"] and p["gender"] == g for p in D["products"]))

SYNC = {
    "shortcuts": lambda req: rows(D["shortcuts"], lambda s: dict(
        id=s["id"], language_id=s.get("language_id", 1), mwmcm=s["mwmcm"], online=s.get("online", 1),
        position=s["position"], type=s.get("type", 0), name=s["name"])),
    "languages": lambda req: rows(LANGS, lambda l: dict(id=l["id"], name=l["name"], code=l["code"])),
    "medias": lambda req: rows([s for s in D["shortcuts"] if s.get("image")], lambda s: dict(
        id=s["id"], news_id=0, service_id=0, pdftext_id=0, url=img(req, s["image"], 480), position=1, video=0, pos_id=0,
        shortcut_id=s["id"])),
    "brandtexts": lambda req: texts(D["brands"], "brand_id", lambda b, l: dict(
        abstract0=tr(b.get("abstract"), l), text0=tr(b.get("text"), l))),
    "brands": lambda req: rows(D["brands"], lambda b: dict(
        id=b["id"], name=b["name"], hasproducts0=has(b, 0), hasproducts1=has(b, 1), hasproducts2=has(b, 2))),
    "pagetexts": lambda req: texts(D["pages"], "page_id", lambda p, l: dict(
        name=tr(p["names"], l), title=tr(p["names"], l) + " | Shop", link=p["link"],
        description="%s - %s" % (tr(p["names"], l), tr(PAGES[7]["names"], l)))),
    "pages": lambda req: rows(D["pages"], lambda p: dict(
        id=p["id"], parent_id=p["parent"], name=tr(p["names"], LANGS[0]), system=False, private=bool(p.get("private")),
        online=p.get("online", 1), position=p["position"])),
    "supercolortexts": lambda req: texts(D["colors"], "supercolor_id", lambda c, l: dict(name=tr(c["names"], l))),
    "supercolors": lambda req: rows(D["colors"], lambda c: dict(
        id=c["id"], name=c["name"], position=c.get("position", c["id"]), rgb=c["rgb"])),
    "supersizetexts": lambda req: texts(D["sizes"], "supersize_id", lambda s, l: dict(name=size_label(s["id"], l))),
    "supersizes": lambda req: rows(D["sizes"], lambda s: dict(id=s["id"], name=s["name"], position=s["position"])),
    "countries": lambda req: rows(D["countries"], lambda c: dict(id=c["id"], currency_id=c["currency_id"], name=c["name"])),
    "currencies": lambda req: rows(D["currencies"], lambda c: dict(
        id=c["id"], code=c["code"], name=c["name"], symbol=c["symbol"], conversion=c["conversion"], position=c["position"]))}

def h_localize(req, m):
    country = COUNTRIES[D["default_country"]]
    for part in req.headers.get("Accept-Language", "").split(","):
        region = part.split(";")[0].strip().split("-")[1:]
        hit = [c for c in D["countries"] if region and c["code"].lower() == region[0].lower()]
        if hit:
            country = hit[0]
            break
    return {"country_id": country["id"], "currency_id": country["currency_id"]}

# ---- Products, brand

def h_products(req, m):
    pid = req.int("page_id", 0)
    if pid and pid not in PAGES:
        return []
    show_all = any(v == "all" for v in req.q.get("show", []))
    text = (req.q.get("q") or [""])[-1]
    return [card(req, p) for p in paged(req, select_products(req, pid, show_all, text))]

def product_or_404(pid):
    if pid not in PRODUCTS:
        ko(404, "no product %d" % pid)
    return PRODUCTS[pid]

def h_item(req, m):
    p = product_or_404(int(m[0]))
    acc = req.sess["account"] or req.int("account_id", 0)
    lists = [w for w in WISHLISTS.values() if w["account_id"] == acc and any(i[0] == p["id"] for i in w["items"])]
    skus = in_stock(p)
    d = {"abstract": tr(p.get("abstract"), req.lang, BRANDS[p["brand"]]["name"] + " - " + p["name"]),
         "sku_labels": [size_label(s["size"], req.lang) for s in skus],
         "like": int(bool(lists)), "have": sum(r["quantity"] for r in cart_of(req)["rows"] if r["product_id"] == p["id"]),
         "wishlist": len(lists), "brand_id": p["brand"], "brand_name": BRANDS[p["brand"]]["name"], "id": p["id"],
         "product_id": p["id"], "images": product_images(req, p, 480),
         "extensions": [{"value": e} for e in p.get("extensions", [])], "name": p["name"],
         "personalized1": p.get("personalized1", ""), "personalized2": p.get("personalized2", ""),
         "personalized3": p.get("personalized3", ""),
         "text": tr(p.get("text"), req.lang, "<p>%s by %s.</p>" % (html.escape(p["name"]), html.escape(BRANDS[p["brand"]]["name"]))),
         "zooms": product_images(req, p, 960), "skus": [s["id"] for s in skus],
         "deepurl": "http://%s/%s/products/view/%d" % (req.host, req.lang["code"], p["id"]),
         "likes": len(likers(p["id"])), "colors": [tr(COLORS[c]["names"], req.lang) for c in p["colors"]]}
    d.update(prices(p, req.country))
    return d

def h_featureds(req, m):
    p = product_or_404(int(m[0]))
    same_page = [x for x in D["products"] if set(x["pages"]) & set(p["pages"])]
    same_brand = [x for x in D["products"] if x["brand"] == p["brand"]]
    out = []
    for x in same_page + same_brand:
        if x["id"] != p["id"] and x not in out:
            out.append(x)
    return [card(req, x) for x in out[:6]]

def h_brand(req, m):
    bid = int(m[0])
    if bid not in BRANDS:
        ko(404, "no brand %d" % bid)
    b, g = BRANDS[bid], req.int("type", 0)
    req.q["filter[brands]"] = [str(bid)]

    def count(page):   # what the app will list when the button is tapped: page type+13 / type+15 filtered by brand
        return len(select_products(req, page, True, "")) if page in PAGES else 0
    return {"id": b["id"], "name": b["name"], "text": tr(b.get("text"), req.lang), "abstract": tr(b.get("abstract"), req.lang),
            "new_count": count(g + 13), "sales_count": count(g + 15), "type": g,
            "images": [img(req, n, 480) for n in b.get("images", [])]}

# ---- Cart and promo codes (cart per session; per account once logged in)

def cart_of(req, sess=None):
    sess = sess or req.sess
    key = "a%d" % sess["account"] if sess["account"] else "s" + sess["id"]
    if key not in CARTS:
        CARTS[key] = {"id": nextid("cart"), "rows": [], "codes": []}
    return CARTS[key]

def cart_totals(cart, country):
    sub = sum(prices(PRODUCTS[r["product_id"]], country)["finalpricewvat"] * r["quantity"] for r in cart["rows"])
    value = 0.0
    for code in cart["codes"]:
        pc = PROMOS[code]
        if sub >= pc.get("min_total", 0):
            value += sub * pc["percent"] / 100.0 if "percent" in pc else pc.get("amount", 0)
    value = round(min(value, sub), 2)
    return round(float(sub), 2), value, round(sub - value, 2)

def h_cart(req, m):
    cart = cart_of(req)
    rows = []
    for r in cart["rows"]:
        p, s = SKUS[r["sku_id"]]
        d = card(req, p)
        del d["variants"]
        d.update(sku_id=s["id"], cart_id=cart["id"], cartrow_id=r["id"], quantity=r["quantity"], variant=size_label(s["size"], req.lang))
        rows.append(d)
    sub, value, total = cart_totals(cart, req.country)
    return {"cart_id": cart["id"], "products": rows, "promocodes": {"codes": list(cart["codes"]), "value": value},
            "count": sum(r["quantity"] for r in cart["rows"]), "subtotal": sub, "total": total,
            "currency_symbol": CURRENCIES[req.country["currency_id"]]["symbol"]}

def sku_of(req):
    pid, sid = req.fint("product_id"), req.fint("sku_id")
    if sid not in SKUS or SKUS[sid][0]["id"] != pid:
        ko(404, "no sku %s for product %s" % (sid, pid))
    return pid, sid

def h_cart_add(req, m):
    pid, sid = sku_of(req)
    cart = cart_of(req)
    row = next((r for r in cart["rows"] if r["sku_id"] == sid), None)
    if (row["quantity"] if row else 0) + 1 > STOCK[sid]:
        ko(409, "out of stock")
    if row:
        row["quantity"] += 1
    else:
        row = {"id": nextid("row"), "product_id": pid, "sku_id": sid, "quantity": 1}
        cart["rows"].append(row)
    return {"status": "ok", "cartrow_id": row["id"], "quantity": row["quantity"], "count": sum(r["quantity"] for r in cart["rows"])}

def h_cart_update(req, m):
    cart = cart_of(req)
    rid, qty = req.fint("id"), req.fint("quantity")
    row = next((r for r in cart["rows"] if r["id"] == rid), None) or \
        next((r for r in cart["rows"] if r["sku_id"] == req.fint("sku_id") and r["product_id"] == req.fint("product_id")), None)
    if not row:
        ko(404, "no such cart row")
    if qty <= 0:
        cart["rows"].remove(row)
        return {"status": "ok", "removed": row["id"]}
    if qty > STOCK[row["sku_id"]]:
        row["quantity"] = max(1, STOCK[row["sku_id"]])
        return {"status": "ko", "message": "only %d in stock" % STOCK[row["sku_id"]], "quantity": row["quantity"]}
    row["quantity"] = qty
    return {"status": "ok", "cartrow_id": row["id"], "quantity": qty}

def h_promo(req, m):
    code, cart = m[0].strip().upper(), cart_of(req)
    if req.method == "DELETE":
        if code not in cart["codes"]:
            return {"status": "ko", "message": "code %s is not applied" % code}
        cart["codes"].remove(code)
    else:
        if code not in PROMOS:
            return {"status": "ko", "message": "invalid code"}
        sub = cart_totals(cart, req.country)[0]
        if sub < PROMOS[code].get("min_total", 0):
            return {"status": "ko", "message": "needs an order of at least %.2f" % PROMOS[code]["min_total"]}
        if code not in cart["codes"]:
            cart["codes"].append(code)
    return {"status": "ok", "codes": list(cart["codes"]), "value": cart_totals(cart, req.country)[1]}

# ---- Accounts

def find_user(name):
    name = (name or "").strip().lower()
    return next((u for u in USERS.values() if name and name in (u["username"].lower(), u["nickname"].lower())), None)

def login(req, username, password):
    u = find_user(username)
    if not u or u["password"] != password:
        return None
    anon = cart_of(req)
    req.sess["account"] = u["id"]
    mine = cart_of(req)
    if anon is not mine:   # the anonymous cart joins the account's cart
        for r in anon["rows"]:
            row = next((x for x in mine["rows"] if x["sku_id"] == r["sku_id"]), None)
            if row:
                row["quantity"] = min(row["quantity"] + r["quantity"], max(STOCK[r["sku_id"]], row["quantity"]))
            else:
                mine["rows"].append(r)
        mine["codes"] += [c for c in anon["codes"] if c not in mine["codes"]]
        CARTS.pop("s" + req.sess["id"], None)
    return u

def me(u, req):
    return {"account_id": u["id"], "username": u["username"], "nickname": u["nickname"], "name": u["name"],
            "surname": u["surname"], "thumb": img(req, "u%d" % u["id"])}

def h_login(req, m):
    u = login(req, req.form.get("username"), req.form.get("password"))
    return me(u, req) if u else {"status": "ko", "message": "wrong username or password"}

def h_logout(req, m):
    req.sess["account"] = 0
    return {"status": "ok"}

def h_isloggedin(req, m):
    u = USERS.get(req.sess["account"])
    return me(u, req) if u else {"status": "ko", "message": "not logged in"}

def h_forgot(req, m):
    return {"emailsent": find_user(req.form.get("email")) is not None}

# ---- Social

def user_or_404(uid):
    if uid not in USERS:
        ko(404, "no account %d" % uid)
    return USERS[uid]

def liked(uid):
    """(product id, time) of every wishlist entry of the user, newest first."""
    items = [i for w in WISHLISTS.values() if w["account_id"] == uid for i in w["items"] if i[0] in PRODUCTS]
    return sorted(items, key=lambda i: i[1], reverse=True)

def thumbs_liked(req, uid, n):
    seen = []
    for pid, _ in liked(uid):
        if pid not in seen:
            seen.append(pid)
    return [product_images(req, PRODUCTS[pid])[0] for pid in seen[:n]]

def user_row(req, u):
    return {"account_id": u["id"], "follower_id": u["id"], "followed_id": u["id"], "nickname": u["nickname"],
            "name": u["name"], "surname": u["surname"], "thumb": img(req, "u%d" % u["id"]),
            "is_following": int(u["id"] in FOLLOWS.get(req.sess["account"], ())), "likes": thumbs_liked(req, u["id"], 4)}

def h_timeline(req, m):
    uid = need_login(req)
    rows = []
    for fid in FOLLOWS[uid]:
        u, items = USERS[fid], liked(fid)
        if items:
            rows.append({"account_id": fid, "nickname": u["nickname"], "name": u["name"], "surname": u["surname"],
                         "thumb": img(req, "u%d" % fid), "followers": sum(fid in f for f in FOLLOWS.values()),
                         "followings": len(FOLLOWS[fid]), "likes": len({i[0] for i in items}),
                         "lists": sum(w["account_id"] == fid for w in WISHLISTS.values()), "badges": 0,
                         "creation": items[0][1], "last_likes": thumbs_liked(req, fid, 3)})
    rows.sort(key=lambda r: (r["creation"], r["account_id"]), reverse=True)
    ts = (req.q.get("timestamp") or [""])[-1]
    if ts:
        rows = [r for r in rows if r["creation"] < ts]
    return rows[:max(1, min(100, req.int("limit", 20)))]

def h_users(req, m):   # followers / followeds of an account, or the accounts with a product in a wishlist
    if m[0] == "products/wishlistaccounts":
        ids = likers(product_or_404(int(m[1]))["id"])
    else:
        uid = user_or_404(int(m[1]))["id"]
        ids = sorted(f for f, s in FOLLOWS.items() if uid in s) if m[0].endswith("followers") else sorted(FOLLOWS[uid])
    return [user_row(req, USERS[a]) for a in paged(req, ids)]

def h_follow(req, m):
    uid, other = need_login(req), user_or_404(int(m[0]))["id"]
    if other == uid:
        ko(400, "cannot follow yourself")
    if m[1]:
        FOLLOWS[uid].discard(other)
    else:
        FOLLOWS[uid].add(other)
    return {"status": "ok", "following": int(other in FOLLOWS[uid]), "followers": sum(other in f for f in FOLLOWS.values())}

def h_reviews(req, m):
    p = product_or_404(int(m[0]))
    rows = sorted((r for r in REVIEWS if r["product_id"] == p["id"]), key=lambda r: (r["creation"], r["id"]), reverse=True)
    data = []
    for r in rows:
        u = USERS[r["account_id"]]
        data.append({"id": r["id"], "text": r["text"], "account_id": u["id"], "thumb": img(req, "u%d" % u["id"]),
                     "nickname": u["nickname"], "name": u["name"], "surname": u["surname"], "creation": r["creation"]})
    return {"product_id": p["id"], "count": len(data), "data": data}

def h_review_add(req, m):
    uid = need_login(req)
    p = product_or_404(req.fint("product_id"))
    text = (req.form.get("text") or "").strip()
    if not text:
        ko(400, "empty comment")
    r = {"id": nextid("review"), "product_id": p["id"], "account_id": uid, "text": text, "creation": now()}
    REVIEWS.append(r)
    return {"status": "ok", "id": r["id"]}

# ---- Wishlists

def lists_of(uid):
    return sorted((w for w in WISHLISTS.values() if w["account_id"] == uid), key=lambda w: w["id"])

def new_list(uid, name):
    w = {"id": nextid("wish"), "account_id": uid, "name": name, "items": []}
    WISHLISTS[w["id"]] = w
    return w

def own_list(uid, wid):
    if wid == 0:
        return (lists_of(uid) or [new_list(uid, "My wishlist")])[0]
    w = WISHLISTS.get(wid)
    if not w:
        ko(404, "no wishlist %d" % wid)
    if w["account_id"] != uid:
        ko(403, "not your wishlist")
    return w

def h_wishlists(req, m):
    uid = user_or_404(int(m[0]))["id"] if m[0] else need_login(req)
    return [{"id": w["id"], "name": w["name"], "account_id": uid, "count": len(w["items"]),
             "thumbs": [product_images(req, PRODUCTS[i[0]])[0] for i in w["items"][:4]]} for w in lists_of(uid)]

def h_wishlist(req, m):
    if m[0]:
        w = WISHLISTS.get(int(m[0])) or ko(404, "no wishlist %s" % m[0])
    else:
        w = own_list(need_login(req), 0)
    items = sorted(w["items"], key=lambda i: i[1], reverse=True)
    return {"id": w["id"], "name": w["name"], "account_id": w["account_id"],
            "products": [card(req, PRODUCTS[i[0]]) for i in items if i[0] in PRODUCTS]}

def h_wish_add(req, m):
    w = own_list(need_login(req), req.fint("wishlist_id"))
    p = product_or_404(req.fint("product_id"))
    if not any(i[0] == p["id"] for i in w["items"]):
        w["items"].append([p["id"], now()])
    return {"status": "ok", "wishlist_id": w["id"], "count": len(w["items"])}

def h_wish_create(req, m):
    uid = need_login(req)
    name = (req.form.get("name") or "").strip()
    if not name:
        ko(400, "empty name")
    w = new_list(uid, name)
    return {"status": "ok", "id": w["id"], "name": w["name"]}

def h_wish_remove(req, m):
    w = own_list(need_login(req), int(m[0]))
    before = len(w["items"])
    w["items"] = [i for i in w["items"] if i[0] != int(m[1])]
    return {"status": "ok", "removed": before - len(w["items"]), "count": len(w["items"])}

def h_device(req, m):
    token = (req.form.get("token") or "").strip()
    if not token:
        ko(400, "missing token")
    DEVICES[token] = {"token": token, "bubblecount": req.fint("bubblecount"), "type": req.fint("type"),
                      "account_id": req.sess["account"], "modified": now()}
    return {"status": "ok"}

API = [(m, re.compile(p + r"$"), f) for m, p, f in [
    ("GET", r"api/(%s)/index" % "|".join(SYNC), lambda req, m: SYNC[m[0]](req)),
    ("GET", r"api/countries/localize", h_localize),
    ("GET", r"api/pages/indexmobile", h_products), ("GET", r"api/pages/search", h_products),
    ("GET", r"api/brands/itemmobile/(\d+)", h_brand), ("GET", r"api/products/itemmobile/(\d+)", h_item),
    ("GET", r"api/products/featureds/(\d+)", h_featureds), ("GET", r"api/carts/indexmobile", h_cart),
    ("POST", r"api/carts/add", h_cart_add), ("POST", r"api/carts/update", h_cart_update),
    ("POST|DELETE", r"api/carts/promocode/([^/]+)", h_promo),
    ("POST", r"api/accounts/login", h_login), ("POST", r"api/accounts/logout", h_logout),
    ("GET", r"api/accounts/isloggedin", h_isloggedin), ("POST", r"api/accounts/passwordforgotten", h_forgot),
    ("GET", r"api/social/timeline", h_timeline),
    ("GET", r"api/(accounts/followers|accounts/followeds|products/wishlistaccounts)/(\d+)", h_users),
    ("POST", r"api/accounts/follow/(\d+)(/delete)?", h_follow), ("GET", r"api/products/productreviews/(\d+)", h_reviews),
    ("PUT|POST", r"api/productreviews/itemmobile", h_review_add), ("GET", r"api/wishlists/indexmobile(?:/(\d+))?", h_wishlists),
    ("GET", r"api/wishlists/itemmobile(?:/(\d+))?", h_wishlist), ("POST", r"api/wishlists/add", h_wish_add),
    ("POST", r"api/wishlists/create", h_wish_create), ("POST", r"api/wishlists/remove/(\d+)/(\d+)", h_wish_remove),
    ("PUT|POST", r"api/mobiledevices/item", h_device)]]

# ---- OAuth

def client_ok(req):
    cid, sec = req.form.get("client_id"), req.form.get("client_secret")
    auth = req.headers.get("Authorization", "")
    if not cid and auth.lower().startswith("basic "):
        try:
            cid, _, sec = base64.b64decode(auth[6:].strip()).decode().partition(":")
        except Exception:
            pass
    return cid == D["client"]["id"] and sec == D["client"]["secret"]

def oauth(req, what):
    if not client_ok(req):
        raise Reply(401, {"error": "invalid_client", "error_description": "unknown client_id or wrong client_secret"})
    if what == "revoke":
        return {"revoked": TOKENS.pop(req.form.get("token", ""), None) is not None}
    if req.form.get("grant_type") != "client_credentials":
        raise Reply(400, {"error": "unsupported_grant_type", "error_description": "only client_credentials"})
    token = secrets.token_hex(16)
    TOKENS[token] = time.time() + TOKEN_TTL
    return {"access_token": token, "token_type": "bearer", "expires_in": TOKEN_TTL}

def token_ok(header):
    scheme, _, value = header.strip().partition(" ")
    if scheme.lower() != "bearer" or not value.strip():
        return False
    value = value.strip()
    cands = [value]
    try:
        cands.append(base64.b64decode(value + "=" * (-len(value) % 4), validate=True).decode())
    except Exception:
        pass
    return any(TOKENS.get(c, 0) > time.time() for c in cands)

# ---- Images: solid-colour PNG squares, colour derived from the name

PNG_CACHE = {}

def png(name, size):
    key = (name, size)
    if key not in PNG_CACHE:
        h = zlib.crc32(name.encode())
        rgb = bytes([64 + (h & 0x7f), 64 + (h >> 8 & 0x7f), 64 + (h >> 16 & 0x7f)])
        raw = (b"\x00" + rgb * size) * size

        def chunk(t, data):
            return struct.pack(">I", len(data)) + t + data + struct.pack(">I", zlib.crc32(t + data))
        if len(PNG_CACHE) > 300:
            PNG_CACHE.clear()
        PNG_CACHE[key] = (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
                          + chunk(b"IDAT", zlib.compress(raw, 6)) + chunk(b"IEND", b""))
    return PNG_CACHE[key]

# ---- Web pages shown in the app's WebView (optional leading language segment: /en/carts/checkout)

def esc(s):
    return html.escape(str(s))

def page(req, title, body):
    u = USERS.get(req.sess["account"])
    who = "Logged in as <b id=user>%s</b> (%s)" % (esc(u["nickname"]), esc(u["username"])) if u else "Not logged in"
    return ("<!DOCTYPE html><html lang=%s><head><meta charset=utf-8><meta name=viewport content='width=device-width'>"
            "<title>%s</title></head><body><h1 id=title>%s</h1><p class=user>%s</p>%s"
            "<p><a href='%s'>Home</a></p></body></html>") % (req.lang["code"], esc(title), esc(title), who, body, req.web(""))

def form(action, fields, button, extra=""):
    inputs = "".join("<p><label>%s <input name=%s type=%s></label></p>" % (esc(f.title()), f, "password" if f == "password" else "text")
                     for f in fields)
    return "<form method=post action='%s'>%s%s<button>%s</button></form>" % (esc(action), inputs, extra, esc(button))

def web(req, segs):
    """Returns (status, html) or (303, location)."""
    path, r = "/".join(segs), req.form.get("r") or req.args.get("r", "")
    hidden = "<input type=hidden name=r value='%s'>" % esc(r) if r else ""
    if path == "accounts/register":
        if req.method == "POST":
            f = req.form
            email, pwd = (f.get("email") or "").strip(), f.get("password") or ""
            if not re.match(r"[^@\s]+@[^@\s]+$", email) or len(pwd) < 4 or find_user(email):
                return 200, page(req, "Register", "<p class=error>Invalid e-mail, password too short or e-mail taken.</p>"
                                 + form(req.web(path), ["email", "password", "nickname"], "Register", hidden))
            uid = nextid("user")
            USERS[uid] = {"id": uid, "username": email, "password": pwd, "nickname": (f.get("nickname") or "").strip()
                          or email.split("@")[0], "name": f.get("name", ""), "surname": f.get("surname", "")}
            FOLLOWS[uid] = set()
            login(req, email, pwd)
            return 303, r or req.web("accounts/dashboard")
        return 200, page(req, "Register", form(req.web(path), ["email", "password", "nickname"], "Register", hidden))
    if path == "accounts/login":
        if req.method == "POST" and login(req, req.form.get("username"), req.form.get("password")):
            return 303, r or req.web("accounts/dashboard")
        err = "<p class=error>Wrong username or password.</p>" if req.method == "POST" else ""
        return 200, page(req, "Login", err + form(req.web(path), ["username", "password"], "Login", hidden))
    if path == "accounts/logout":
        req.sess["account"] = 0
        return 200, page(req, "Logout", "<p>You are logged out.</p>")
    uid = req.sess["account"]
    if path == "carts/checkout":
        if not uid:
            back = quote(req.web(path), safe=":/")
            return 200, page(req, "Checkout", "<p>Please <a href='%s?r=%s'>log in</a> or <a href='%s?r=%s'>register</a>.</p>"
                             % (req.web("accounts/login"), back, req.web("accounts/register"), back))
        cart = cart_of(req)
        sub, value, total = cart_totals(cart, req.country)
        if req.method == "POST" and cart["rows"]:
            if any(r["quantity"] > STOCK[r["sku_id"]] for r in cart["rows"]):
                return 200, page(req, "Checkout", "<p class=error>Some items are no longer in stock.</p>")
            for r in cart["rows"]:
                STOCK[r["sku_id"]] -= r["quantity"]
            order = {"id": nextid("order"), "account_id": uid, "rows": cart["rows"], "codes": cart["codes"],
                     "total": total, "creation": now()}
            ORDERS.append(order)
            cart["rows"], cart["codes"] = [], []
            return 303, req.web("documents/thankyou/%d" % order["id"])
        rows = "".join("<li>%d x %s (%s) %.2f</li>" % (r["quantity"], esc(PRODUCTS[r["product_id"]]["name"]),
                       esc(size_label(SKUS[r["sku_id"]][1]["size"], req.lang)),
                       prices(PRODUCTS[r["product_id"]], req.country)["finalpricewvat"] * r["quantity"]) for r in cart["rows"])
        body = "<ul id=cart>%s</ul><p>Subtotal %.2f, promo codes %s: -%.2f, <b>total %.2f</b></p>" % (
            rows or "<li>Your cart is empty.</li>", sub, esc(", ".join(cart["codes"]) or "none"), value, total)
        return 200, page(req, "Checkout", body + (form(req.web(path), [], "Place order") if cart["rows"] else ""))
    if len(segs) == 3 and segs[:2] == ["documents", "thankyou"] and segs[2].isdigit():
        o = next((o for o in ORDERS if o["id"] == int(segs[2]) and o["account_id"] == uid), None)
        if not o:
            return 404, page(req, "Order not found", "")
        return 200, page(req, "Thank you", "<p>Order <b id=order>%d</b> is confirmed, total %.2f.</p>" % (o["id"], o["total"]))
    if path == "documents/index/orders":
        mine = [o for o in ORDERS if o["account_id"] == uid]
        items = "".join("<li>Order %d, %s, total %.2f</li>" % (o["id"], o["creation"], o["total"]) for o in mine)
        return 200, page(req, "Orders", "<ul>%s</ul>" % (items or "<li>No orders yet.</li>"))
    if len(segs) == 3 and segs[:2] == ["products", "view"] and segs[2].isdigit() and int(segs[2]) in PRODUCTS:
        p = PRODUCTS[int(segs[2])]
        return 200, page(req, p["name"], "<p>%s</p><img src='%s'>" % (esc(BRANDS[p["brand"]]["name"]), product_images(req, p)[0]))
    title = " ".join(s.replace("-", " ").replace("_", " ") for s in segs).capitalize() or "Shop"
    return 200, page(req, title, "<p>This is the page <code id=path>%s</code>.</p>" % esc(path))

# ---- HTTP plumbing

class Req:
    pass

class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "ShopStub/1.0"

    def log_message(self, fmt, *args):
        if LOG:
            sys.stderr.write("%s %s\n" % (self.address_string(), fmt % args))

    def do_GET(self):
        self.handle_any(self.command)
    do_POST = do_PUT = do_DELETE = do_GET

    def send(self, status, body, ctype, headers=()):
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(body)

    def session(self, req):
        jar = SimpleCookie()
        try:
            jar.load(self.headers.get("Cookie", ""))
        except Exception:
            pass
        sid = jar[COOKIE].value if COOKIE in jar else ""
        if sid not in SESSIONS:
            sid = secrets.token_hex(12)
            SESSIONS[sid] = {"id": sid, "account": 0, "country": D["default_country"]}
            req.cookies.append(("Set-Cookie", "%s=%s; Path=/; HttpOnly" % (COOKIE, sid)))
        return SESSIONS[sid]

    def handle_any(self, method):
        raw, _, query = self.path.partition("?")
        segs = [unquote(s) for s in re.sub("/+", "/", raw).strip("/").split("/") if s]
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        req = Req()
        req.method, req.headers, req.cookies = method, self.headers, []
        req.host = self.headers.get("Host") or "127.0.0.1:%d" % self.server.server_port
        req.q = {}
        for k, v in parse_qsl(query, keep_blank_values=True):
            req.q.setdefault(k, []).append(v)
        req.args = {k: v[-1] for k, v in req.q.items()}
        req.form = dict(parse_qsl(body.decode("utf-8", "replace"), keep_blank_values=True))
        req.int = lambda k, d=0: int(req.args[k]) if re.fullmatch(r"-?\d+", req.args.get(k, "").strip()) else d
        req.fint = lambda k, d=0: int(req.form[k]) if re.fullmatch(r"-?\d+", req.form.get(k, "").strip()) else d
        try:
            with LOCK:
                self.route(req, method, segs)
        except Exception:
            traceback.print_exc()
            self.send(500, json.dumps({"status": "ko", "message": "server error"}).encode(), "application/json; charset=utf-8")

    def json(self, req, status, obj):
        self.send(status, json.dumps(obj, ensure_ascii=False).encode("utf-8"), "application/json; charset=utf-8", req.cookies)

    def route(self, req, method, segs):
        head = segs[0] if segs else ""
        if head == "images":
            if len(segs) == 2 and segs[1].endswith(".png") and method == "GET":
                size = max(1, min(1024, req.int("s", 240)))
                return self.send(200, png(segs[1][:-4], size), "image/png", [("Cache-Control", "max-age=86400")])
            return self.send(404, b"no such image", "text/plain")
        if head == "_devices" and len(segs) == 1:
            return self.json(req, 200, sorted(DEVICES))
        req.country = COUNTRIES[D["default_country"]]
        if head == "oauth" and len(segs) == 2 and segs[1] in ("token", "revoke"):
            if method != "POST":
                return self.json(req, 405, {"error": "invalid_request", "error_description": "use POST"})
            try:
                return self.json(req, 200, oauth(req, segs[1]))
            except Reply as e:
                return self.json(req, e.status, e.obj)
        req.sess = self.session(req)
        req.country = COUNTRIES.get(req.int("country_id", 0)) or COUNTRIES.get(req.sess["country"]) or req.country
        req.sess["country"] = req.country["id"]
        lang = req.args.get("language") or req.args.get("lang")
        if head != "api" and segs and re.fullmatch(r"[a-z]{2}", segs[0]):
            lang = segs.pop(0)
            req.web = lambda p: "/%s/%s" % (lang, p)
        else:
            req.web = lambda p: "/" + p
        req.lang = lang_of(lang)
        if head == "api":
            path = "/".join(segs)
            hits = [(m, f, r) for m, r, f in API if r.match(path)]
            if not hits:
                return self.json(req, 404, {"status": "ko", "message": "unknown endpoint %s" % path})
            hit = next(((f, r) for m, f, r in hits if method in m.split("|")), None)
            if not hit:
                return self.json(req, 405, {"status": "ko", "message": "method %s not allowed" % method})
            if not token_ok(self.headers.get("Authorization", "")):
                return self.json(req, 200, {"error": "invalid_token", "error_description": "missing, unknown or expired access token"})
            try:
                return self.json(req, 200, hit[0](req, hit[1].match(path).groups()))
            except Reply as e:
                return self.json(req, e.status, e.obj)
        status, out = web(req, segs)
        if status == 303:
            return self.send(303, b"", "text/html; charset=utf-8", req.cookies + [("Location", out)])
        self.send(status, out.encode("utf-8"), "text/html; charset=utf-8", req.cookies)

def main():
    ap = argparse.ArgumentParser(description="Stand-in for the shop's HTTP server")
    ap.add_argument("--port", type=int, default=8765)
    ap.add_argument("--country", help="code of the country a request without a region is localized to")
    args = ap.parse_args()
    port = args.port
    if args.country:
        D["default_country"] = next(c["id"] for c in D["countries"] if c["code"] == args.country)
    srv = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    srv.daemon_threads = True
    print("listening on 127.0.0.1:%d" % port, flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
