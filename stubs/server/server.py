#!/usr/bin/env python3
"""Stand-in for the app's backend (https://app.example/api/..., media under /uploads and /static, the
SSE notification stream, and the public post page https://board.example/post/{slug}).

Python standard library only; everything is kept in memory and computed from the requests. Mail and
SMS can't be had: a sent code is printed to the log and readable at GET /__test/code?target=<email|phone>.
Usage: python3 stubs/server/server.py [port=443] [tls dir=target/stub-tls]  (listens on 127.0.0.1 only;
the certificate is made by stubs/server/certs.sh when missing). Seed data: stubs/server/seed.json.
"""
import hashlib, io, json, math, os, queue, random, re, secrets, ssl, struct, subprocess, sys, threading, time, wave, zlib
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
SEED = json.load(open(os.path.join(HERE, "seed.json"), encoding="utf-8"))
AI = SEED["ai"]
LOCK = threading.RLock()
START = time.time()
_ids = iter(range(1, 1 << 31))
USERS, SESS, CODES, LAST_CODE, POSTS, COMMENTS, FOLDERS, FOLLOWS, BLOCKS = {}, {}, {}, {}, {}, {}, {}, {}, {}
REPORTS, CONVS, MSGS, NOTES, DRAFTS, FILES, CHUNKS, GRAD, AICHAT, STREAMS, TAG_IDS, CHECKINS = [], {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}
DEFAULT_CATEGORIES = ["表白", "吐槽", "寻人", "校园", "学习", "问答", "其他"]

def nid(): return next(_ids)
def iso(t): return datetime.fromtimestamp(t, timezone.utc).strftime("%Y-%m-%dT%H:%M:%S.") + "%03dZ" % (int(t * 1000) % 1000)
def day(t): return datetime.fromtimestamp(t, timezone.utc).date()
def clean(o):
    if isinstance(o, dict): return {k: clean(v) for k, v in o.items() if v is not None}
    if isinstance(o, (list, tuple)): return [clean(v) for v in o]
    return o

class Err(Exception):
    def __init__(self, status, error, **extra): self.status, self.body = status, dict(error=error, **extra)

class Raw:
    def __init__(self, status, data, ctype, headers=None): self.status, self.data, self.ctype, self.headers = status, data, ctype, headers or {}

ROUTES = []
def route(method, pattern):
    def deco(f): ROUTES.append((method, re.compile("^/" + pattern + "$"), f)); return f
    return deco

def png(w, h, rgb):
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    rows = b"".join(b"\0" + bytes(rgb) * w for _ in range(h))
    return b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0)) + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b"")

def tone(hz, secs=3, rate=8000):
    buf = io.BytesIO(); w = wave.open(buf, "wb"); w.setnchannels(1); w.setsampwidth(2); w.setframerate(rate)
    w.writeframes(b"".join(struct.pack("<h", int(6000 * math.sin(2 * math.pi * hz * i / rate))) for i in range(secs * rate))); w.close()
    return buf.getvalue()

# ---------------------------------------------------------------- request context and users
class Ctx:
    def __init__(self, h, q, raw):
        self.h, self.q, self.raw, self.cookies = h, q, raw, []
        m = re.search(r"dalrato_token=([^;\s]+)", h.headers.get("Cookie", ""))
        uid = SESS.get(m.group(1)) if m else None
        self.me = USERS.get(uid) if uid else None
        if self.me and self.me["deleted"]: self.me = None
        if self.me: self.me["lastSeen"] = time.time()

    @property
    def body(self):
        try: return json.loads(self.raw or b"{}") or {}
        except ValueError: raise Err(400, "请求格式错误")

    def user(self):
        if not self.me: raise Err(401, "请先登录")
        return self.me

    def qint(self, k, d):
        try: return int(self.q.get(k, d))
        except ValueError: raise Err(400, "参数错误：" + k)

    def login(self, u):
        tok = secrets.token_hex(24); SESS[tok] = u["id"]; self.me = u
        self.cookies.append("dalrato_token=%s; Path=/; Max-Age=2592000; Secure; HttpOnly" % tok)

def config(): return dict(SEED["config"], musicListUpdatedAt=iso(START))
def categories(): return [c.strip() for c in config().get("categoryOptions") or [] if c.strip()] or DEFAULT_CATEGORIES
def missing_fields(u): return [f for f in config().get("requiredProfileFields", []) if not u.get(f)]

def new_user(nickname, password, grade, email=None, phone=None, **extra):
    uid = nid()
    u = dict(id=uid, username="user%d" % uid, nickname=nickname, password=password, grade=grade, email=email, phone=phone,
             avatar=None, bio=None, gender=None, coverImage=None, birthday=None, bgmUrl=None, role="USER", slug=secrets.token_hex(4),
             userCode="%08d" % (10000000 + uid * 7919 % 90000000), isPrivate=False, showOnlineStatus=True, deleted=False,
             banned=False, banReason=None, banExpiresAt=None, createdAt=time.time(), lastSeen=0, notify=True, favs={}, music={})
    u.update(extra); USERS[uid] = u
    return u

def user_json(u):
    d = {k: u[k] for k in ("id", "username", "nickname", "email", "phone", "avatar", "bio", "gender", "grade", "coverImage",
                           "birthday", "slug", "userCode", "role", "bgmUrl", "showOnlineStatus")}
    mf = missing_fields(u)
    return dict(d, isAdmin=u["role"] == "ADMIN", emailVerified=bool(u["email"]), phoneVerified=bool(u["phone"]),
                unreadCount=sum(1 for n in NOTES.values() if n["userId"] == u["id"] and not n["isRead"]),
                profileComplete=not mf, missingFields=mf)

def profile_detail(u):
    return {k: u[k] for k in ("id", "username", "nickname", "avatar", "coverImage", "bio", "gender", "grade", "birthday",
                              "isPrivate", "showOnlineStatus", "bgmUrl", "role", "email", "phone")}

def brief(u, *keys):  # the small user shapes (CommentUser, ConversationUser, SearchUser, ...)
    d = dict(id=u["id"], nickname="已注销用户" if u["deleted"] else u["nickname"], avatar=u["avatar"], slug=u["slug"],
             gender=u["gender"], grade=u["grade"], bio=u["bio"], role=u["role"], userCode=u["userCode"], username=u["username"],
             isDeleted=u["deleted"], isBanned=u["banned"])
    return {k: d[k] for k in keys}

def get_user(uid):
    u = USERS.get(uid)
    if not u or u["deleted"]: raise Err(404, "用户不存在")
    return u

def check_password(p):
    kinds = sum(bool(re.search(rx, p)) for rx in (r"[A-Za-z]", r"\d", r"[^A-Za-z\d]"))
    if len(p) < 6 or kinds < 2: raise Err(400, "密码至少 6 位，且包含字母、数字、符号中的两种")

def require_complete(u):
    mf = missing_fields(u)
    if mf: raise Err(400, "请先完善个人资料", code="PROFILE_INCOMPLETE", missingFields=mf)

def notify(uid, type_, title, actor=None, content=None, postId=None, commentId=None, relatedId=None, anonymous=False):
    if actor is not None and actor["id"] == uid: return
    sender = None if actor is None or anonymous else actor
    i = nid()
    NOTES[i] = dict(id=i, userId=uid, type=type_, title=title, content=content, senderId=sender and sender["id"],
                    postId=postId, commentId=commentId, relatedId=relatedId, isRead=False, createdAt=time.time())
    push(uid, {"type": "notification", "data": {"id": i}})

def push(uid, event):
    for q in STREAMS.get(uid, []): q.put(event)

def verify_captcha(ctx, b):
    # The captcha SDK stand-in (stubs/java/com/alicom/gtcaptcha4) signs its pass as
    # captcha_output = sha256("appId:lot_number:gen_time").
    cap, c = SEED["captcha"], b.get("captcha") or {}
    if not (cap.get("enabled") and cap.get("appId")): return
    want = hashlib.sha256(("%s:%s:%s" % (cap["appId"], c.get("lot_number"), c.get("gen_time"))).encode()).hexdigest()
    if not c.get("pass_token") or c.get("captcha_output") != want:
        raise Err(400, "请先完成人机验证")

# ---------------------------------------------------------------- auth
@route("GET", "api/auth/captcha-config")
def captcha_config(ctx): return {"enabled": bool(SEED["captcha"].get("enabled")), "appId": SEED["captcha"].get("appId") or None}

def find_account(account):
    key = "email" if "@" in account else "phone"
    return next((u for u in USERS.values() if not u["deleted"] and (u[key] or "").lower() == account.lower()), None)

def send_code(ctx, target, type_, kind):
    b = ctx.body
    verify_captcha(ctx, b)
    if kind == "email" and not re.fullmatch(r"[^@\s]+@[^@\s]+\.[^@\s]+", target): raise Err(400, "邮箱格式不正确")
    if kind == "phone" and not re.fullmatch(r"1\d{10}", target): raise Err(400, "手机号格式不正确")
    exists = find_account(target) is not None
    if type_ == "register" and exists: raise Err(400, "该%s已注册" % ("邮箱" if kind == "email" else "手机号"))
    if type_ == "reset" and not exists: raise Err(400, "该账号不存在")
    issue_code(type_, target, kind)
    return {"success": True}

def issue_code(type_, target, kind):
    code = "%06d" % random.randrange(10 ** 6)
    CODES[(type_, target.lower())] = (code, time.time() + 600); LAST_CODE[target.lower()] = code
    print("[%s] %s code for %s: %s" % (kind, type_, target, code), flush=True)

def take_code(type_, target, code):
    c = CODES.get((type_, target.lower()))
    if not c or c[0] != (code or "").strip() or c[1] < time.time(): raise Err(400, "验证码错误或已过期")
    del CODES[(type_, target.lower())]

@route("POST", "api/auth/send-code")
def auth_send_code(ctx): b = ctx.body; return send_code(ctx, (b.get("email") or "").strip(), b.get("type") or "register", "email")

@route("POST", "api/auth/send-sms")
def auth_send_sms(ctx): b = ctx.body; return send_code(ctx, (b.get("phone") or "").strip(), b.get("type") or "register", "phone")

@route("POST", "api/auth/verify-school-quiz")
def verify_quiz(ctx):
    answers = [str(a).strip() for a in ctx.body.get("answers") or []]
    if answers != SEED["quizAnswers"]: return {"ok": False, "error": "答案不正确，请检查校训填字"}
    return {"ok": True}

@route("POST", "api/auth/register")
def register(ctx):
    b = ctx.body
    method = b.get("method")
    if method not in ("email", "phone"): raise Err(400, "注册方式不正确")
    target = (b.get(method) or "").strip()
    if not target: raise Err(400, "请填写%s" % ("邮箱" if method == "email" else "手机号"))
    if find_account(target): raise Err(400, "该账号已注册")
    nickname, grade, password = (b.get("nickname") or "").strip(), b.get("grade") or "", b.get("password") or ""
    if not 1 <= len(nickname) <= 10: raise Err(400, "昵称需要 1-10 个字")
    if grade not in config().get("gradeOptions", []): raise Err(400, "请选择年级")
    check_password(password)
    take_code("register", target, b.get("code"))
    u = new_user(nickname, password, grade, **{method: target})
    ctx.login(u)
    return {"success": True, "user": user_json(u)}

@route("POST", "api/auth/login")
def login(ctx):
    b = ctx.body
    verify_captcha(ctx, b)
    account = (b.get("account") or "").strip()
    u = next((u for u in USERS.values() if not u["deleted"] and account and account.lower() in
              ((u["email"] or "").lower(), u["phone"], u["username"])), None)
    if not u or u["password"] != b.get("password"): raise Err(400, "账号或密码错误")
    if u["banned"]: raise Err(403, "账号已被封禁", banned=True, banReason=u["banReason"], banExpiresAt=u["banExpiresAt"])
    ctx.login(u)
    return {"success": True, "user": user_json(u)}

@route("POST", "api/auth/logout")
def logout(ctx):
    m = re.search(r"dalrato_token=([^;\s]+)", ctx.h.headers.get("Cookie", ""))
    if m: SESS.pop(m.group(1), None)
    ctx.cookies.append("dalrato_token=; Path=/; Max-Age=0")
    return {"success": True}

@route("GET", "api/auth/me")
def me(ctx): return {"user": user_json(ctx.user())}

@route("POST", "api/auth/reset-password")
def reset_password(ctx):
    b = ctx.body
    account = (b.get("account") or "").strip()
    u = find_account(account)
    if not u: raise Err(400, "该账号不存在")
    check_password(b.get("newPassword") or "")
    take_code("reset", account, b.get("code"))
    u["password"] = b["newPassword"]
    return {"success": True, "message": "密码已重置，请用新密码登录"}

@route("GET", "__test/code")
def test_code(ctx):
    code = LAST_CODE.get((ctx.q.get("target") or "").strip().lower())
    if not code: raise Err(404, "没有发往该地址的验证码")
    return {"code": code}

# ---------------------------------------------------------------- config, device tier, stickers, widgets
@route("GET", "api/config")
def get_config(ctx): return config()

@route("POST", "api/device-tier")
def device_tier(ctx):
    b = ctx.body
    score = min(100, round((b.get("cores") or 0) * 4 + (b.get("totalRamGb") or 0) * 3 + (b.get("maxFreqMhz") or 0) / 150 + (b.get("apiLevel") or 0) / 2))
    tier = "ultra" if score >= 60 else "balanced" if score >= 35 else "smooth"
    return {"tier": tier, "source": "score", "score": score,
            "reason": "服务端评分 %d（%d 核，%.1f GB 内存）" % (score, b.get("cores") or 0, b.get("totalRamGb") or 0)}

@route("GET", "api/stickers")
def stickers(ctx): return [dict(id=s["id"], name=s["name"], imageUrl="/static/stickers/%d.png" % s["id"], width=96, height=96) for s in SEED["stickers"]]

@route("GET", "api/banners")
def banners(ctx):
    return {"banners": [dict({k: v for k, v in b.items() if k != "rgb"}, image="/static/banners/%d.png" % b["id"]) for b in SEED["banners"]]}

@route("GET", "api/announcements")
def announcements(ctx): return {"announcements": SEED["announcements"]}

@route("GET", "api/music")
def music(ctx):
    return [dict(id=m["id"], title=m["title"], artist=m.get("artist"), contributor=m.get("contributor"),
                 audioUrl="/static/music/%d.wav" % m["id"], coverUrl="/static/music/%d.png" % m["id"]) for m in SEED["music"]]

MUSIC_DEFAULTS = dict(volume=0.6, loopMode="random", disabledMusicIds=[], setupCompleted=False, lastSeenMusicListAt=None,
                      playerEnabled=True, autoplayEnabled=True)

@route("GET", "api/user/music-settings")
def music_settings(ctx): return dict(MUSIC_DEFAULTS, **ctx.user()["music"])

@route("PATCH", "api/user/music-settings")
def music_settings_update(ctx):
    u, b = ctx.user(), ctx.body
    if b.get("loopMode") not in (None, "order", "single", "random"): raise Err(400, "播放模式不正确")
    if b.get("volume") is not None: b["volume"] = max(0.0, min(1.0, float(b["volume"])))
    u["music"].update({k: v for k, v in b.items() if k in MUSIC_DEFAULTS and v is not None})
    return music_settings(ctx)

# ---------------------------------------------------------------- posts
def visible(p): return not p["deleted"] and p["isApproved"] and not p["isHidden"]
def live_comments(p): return [c for c in COMMENTS.values() if c["postId"] == p["id"] and not c["deleted"]]
def fav_count(pid): return sum(1 for u in USERS.values() if pid in u["favs"])
def tags_of(p): return (p["tags"] or "").split()

POST_FIELDS = ("id", "slug", "content", "targetName", "targetGrade", "isAnonymous", "views", "category", "tags", "images",
               "imagePreviews", "videos", "videoPreviews", "livePhotos", "audioUrl", "audioDuration", "audioWaveform",
               "isPinned", "isEssence", "isSuccess", "isApproved", "isHidden", "aiStatus", "aiSuggestion")

def post_json(p, me):
    own = bool(me) and me["id"] == p["authorId"]
    d = {k: p[k] for k in POST_FIELDS}
    d.update(likes=len(p["likes"]), comments=len(live_comments(p)), favorites=fav_count(p["id"]), isLiked=bool(me) and me["id"] in p["likes"],
             isFavorited=bool(me) and p["id"] in me["favs"], isOwner=own, createdAt=iso(p["createdAt"]), updatedAt=iso(p["createdAt"]))
    if not p["isAnonymous"] or own:
        a = USERS[p["authorId"]]
        d.update(authorId=a["id"], authorNickname="已注销用户" if a["deleted"] else a["nickname"], authorAvatar=a["avatar"],
                 authorGender=a["gender"], authorGrade=a["grade"], authorRole=a["role"], authorSlug=a["slug"], authorBio=a["bio"])
    return d

def page_of(items, ctx, size=10):
    page, size = max(1, ctx.qint("page", 1)), max(1, ctx.qint("pageSize", size))
    return items[(page - 1) * size: page * size], page * size < len(items)

def hot_score(p): return len(p["likes"]) * 3 + len(live_comments(p)) * 2 + p["views"] / 10 + fav_count(p["id"]) * 2

@route("GET", "api/posts")
def feed(ctx):
    cat, tag = ctx.q.get("category"), ctx.q.get("tag")
    ps = [p for p in POSTS.values() if visible(p) and (not cat or cat == "全部" or p["category"] == cat) and (not tag or tag in tags_of(p))]
    if ctx.q.get("sort") == "hot": ps.sort(key=lambda p: (-hot_score(p), -p["id"]))
    else: ps.sort(key=lambda p: (not p["isPinned"], -p["id"]))
    items, more = page_of(ps, ctx)
    return {"posts": [post_json(p, ctx.me) for p in items], "hasMore": more}

def followed_ids(uid): return {b for (a, b), f in FOLLOWS.items() if a == uid and f["status"] == "accepted"}

@route("GET", "api/posts/following")
def feed_following(ctx):
    me = ctx.user(); ids = followed_ids(me["id"])
    ps = sorted((p for p in POSTS.values() if visible(p) and p["authorId"] in ids and not p["isAnonymous"]), key=lambda p: -p["id"])
    items, _ = page_of(ps, ctx)
    return {"posts": [post_json(p, me) for p in items], "total": len(ps), "followedCount": len(ids)}

@route("GET", "api/posts/success")
def success_wall(ctx):
    items, more = page_of(sorted((p for p in POSTS.values() if visible(p) and p["isSuccess"]), key=lambda p: -p["id"]), ctx)
    return {"posts": [post_json(p, ctx.me) for p in items], "hasMore": more}

@route("GET", "api/posts/random")
def random_post(ctx):
    ps = [p for p in POSTS.values() if visible(p)]
    return {"post": post_json(random.choice(ps), ctx.me) if ps else None}

def get_post(pid, ctx):  # the author also sees a post still under review
    p = POSTS.get(pid)
    if not p or p["deleted"] or not (visible(p) or ctx.me and ctx.me["id"] == p["authorId"]): raise Err(404, "帖子不存在或已删除")
    return p

@route("GET", r"api/posts/(\d+)")
def post_detail(ctx, pid): return post_json(get_post(int(pid), ctx), ctx.me)

@route("POST", r"api/posts/(\d+)/view")
def post_view(ctx, pid): p = get_post(int(pid), ctx); p["views"] += 1; return {"views": p["views"]}

@route("POST", r"api/posts/(\d+)/like")
def post_like(ctx, pid):
    me, p = ctx.user(), get_post(int(pid), ctx)
    if me["id"] in p["likes"]: del p["likes"][me["id"]]
    else:
        p["likes"][me["id"]] = time.time()
        notify(p["authorId"], "like", "%s 赞了你的帖子" % me["nickname"], me, p["content"][:50], postId=p["id"])
    return {"liked": me["id"] in p["likes"], "likes": len(p["likes"])}

@route("POST", r"api/posts/(\d+)/favorite")
def post_favorite(ctx, pid):
    me, p = ctx.user(), get_post(int(pid), ctx)
    if p["id"] in me["favs"]: del me["favs"][p["id"]]
    else: me["favs"][p["id"]] = None
    return {"favorited": p["id"] in me["favs"], "favorites": fav_count(p["id"])}

@route("GET", r"api/posts/(\d+)/related")
def related(ctx, pid):
    p = get_post(int(pid), ctx); tags = set(tags_of(p))
    ps = [o for o in POSTS.values() if visible(o) and o["id"] != p["id"] and (o["category"] == p["category"] or tags & set(tags_of(o)))]
    ps.sort(key=lambda o: (-len(tags & set(tags_of(o))), -o["id"]))
    out = []
    for o in ps[:5]:
        j = post_json(o, ctx.me)
        out.append(dict({k: j[k] for k in ("id", "slug", "category", "likes", "comments", "views", "favorites", "isAnonymous", "createdAt")},
                        summary=o["content"][:60], thumbnail=(o["imagePreviews"] or o["images"] or [None])[0], authorName=j.get("authorNickname"),
                        authorAvatar=j.get("authorAvatar"), authorSlug=j.get("authorSlug")))
    return {"posts": out}

@route("GET", r"api/posts/(\d+)/versions")
def versions(ctx, pid):
    p = get_post(int(pid), ctx)
    return {"versions": [dict(v, createdAt=iso(v["createdAt"])) for v in p["versions"]]}

@route("GET", r"api/posts/(\d+)/audio-text")
def audio_text(ctx, pid):
    p = get_post(int(pid), ctx)
    return {"status": "none" if not p["audioUrl"] else "unavailable", "text": "", "summary": ""}

def ai_review(content):
    for w in AI["blocked"]:
        if w in content: return "blocked", "内容包含违规词语「%s」，请修改后重新发布" % w, "违规", 0.95
    for w in AI["review"]:
        if w in content: return "review", "内容包含「%s」，需要人工复核" % w, "疑似广告", 0.6
    return "passed", None, "正常", 0.02

@route("GET", r"api/posts/(\d+)/ai-review")
def post_ai_review(ctx, pid):
    me, p = ctx.user(), POSTS.get(int(pid))
    if not p or p["deleted"] or p["authorId"] != me["id"]: raise Err(404, "帖子不存在或已删除")
    return {"aiStatus": p["aiStatus"], "aiSuggestion": p["aiSuggestion"], "aiLabel": p["aiLabel"], "aiScore": p["aiScore"],
            "isApproved": p["isApproved"], "aiReviewedAt": iso(p["createdAt"]), "finished": True}

@route("DELETE", r"api/posts/(\d+)")
def post_delete(ctx, pid):
    me, p = ctx.user(), get_post(int(pid), ctx)
    if p["authorId"] != me["id"] and me["role"] != "ADMIN": raise Err(403, "只能删除自己的帖子")
    window = config().get("postDeleteMinutes") or 0
    if p["authorId"] == me["id"] and window and time.time() - p["createdAt"] > window * 60: raise Err(403, "发布超过 %d 分钟的帖子不能删除" % window)
    p["deleted"] = True
    return {"success": True}

def clean_tags(s):
    tags = list(dict.fromkeys(t.lstrip("#") for t in (s or "").split() if t.lstrip("#")))
    if len(tags) > 3 or any(len(t) > 15 for t in tags): raise Err(400, "最多 3 个话题，每个不超过 15 字")
    return " ".join(tags) or None

def create_post(author, b, created=None):
    content = (b.get("content") or "").strip()
    if not 10 <= len(content) <= 500: raise Err(400, "内容需要 10-500 字")
    category = b.get("category") or "表白"
    if category not in categories(): raise Err(400, "分类不存在")
    images, videos, lives = b.get("images") or [], b.get("videos") or [], b.get("livePhotos") or []
    if len(images) > 3 or len(videos) > 1 or len(lives) > 1: raise Err(400, "图片最多 3 张，视频和实况照片各 1 个")
    status, suggestion, label, score = ai_review(content)
    pid, t = nid(), created or time.time()
    p = dict(id=pid, slug=secrets.token_hex(5), content=content, authorId=author["id"], targetName=b.get("targetName"), targetGrade=b.get("targetGrade"),
             isAnonymous=bool(b.get("isAnonymous")), views=0, category=category, tags=clean_tags(b.get("tags")), images=images,
             imagePreviews=b.get("imagePreviews") or images, videos=videos, videoPreviews=b.get("videoPreviews") or [], livePhotos=lives,
             audioUrl=b.get("audioUrl"), audioDuration=b.get("audioDuration"), audioWaveform=b.get("audioWaveform") or [],
             isPinned=False, isEssence=False, isSuccess=False,
             isApproved=status == "passed", isHidden=False, aiStatus=status, aiSuggestion=suggestion, aiLabel=label, aiScore=score,
             createdAt=t, deleted=False, likes={})
    p["versions"] = [dict(id=nid(), version=1, content=content, targetName=p["targetName"], targetGrade=p["targetGrade"], tags=p["tags"],
                          editedByNickname=author["nickname"], createdAt=t)]
    POSTS[pid] = p
    return p

@route("POST", "api/posts")
def publish(ctx):
    me = ctx.user()
    if not config().get("postEnabled", True): raise Err(403, "发帖功能暂时关闭")
    require_complete(me)
    return post_json(create_post(me, ctx.body), me)

# ---------------------------------------------------------------- comments
def comment_json(c, me, post):
    a, own = USERS[c["authorId"]], bool(me) and me["id"] == c["authorId"]
    d = dict(id=c["id"], content=c["content"], isAnonymous=c["isAnonymous"], parentId=c["parentId"], likes=len(c["likes"]),
             isLiked=bool(me) and me["id"] in c["likes"], isHidden=False, createdAt=iso(c["createdAt"]),
             editedAt=c["editedAt"] and iso(c["editedAt"]), isPostAuthor=c["authorId"] == post["authorId"] and not post["isAnonymous"])
    if not c["isAnonymous"] or own:
        cu = brief(a, "id", "nickname", "avatar", "gender", "slug", "role", "isDeleted")
        d.update(authorId=a["id"], userId=a["id"], user=cu, authorNickname=cu["nickname"], authorAvatar=a["avatar"],
                 authorGender=a["gender"], authorSlug=a["slug"], authorRole=a["role"])
    r = COMMENTS.get(c["replyTo"]) if c["replyTo"] else None
    if r and not r["isAnonymous"]:
        ru = USERS[r["authorId"]]; d.update(replyToUserId=ru["id"], replyToUserNickname=ru["nickname"], replyToUserSlug=ru["slug"])
    if c["parentId"] is None:
        d["replies"] = [comment_json(x, me, post) for x in sorted(live_comments(post), key=lambda x: x["id"]) if x["parentId"] == c["id"]]
    return d

@route("GET", r"api/posts/(\d+)/comments")
def comments(ctx, pid):
    p = get_post(int(pid), ctx)
    top = [c for c in live_comments(p) if c["parentId"] is None]
    top.sort(key=(lambda c: -c["id"]) if ctx.q.get("sort") == "newest" else (lambda c: (-len(c["likes"]), -c["id"])))
    items, more = page_of(top, ctx, 20)
    return {"comments": [comment_json(c, ctx.me, p) for c in items], "page": ctx.qint("page", 1), "pageSize": ctx.qint("pageSize", 20), "hasMore": more}

@route("POST", r"api/posts/(\d+)/comments")
def comment_create(ctx, pid):
    me, p, b = ctx.user(), get_post(int(pid), ctx), ctx.body
    content = (b.get("content") or "").strip()
    if not 1 <= len(content) <= 500: raise Err(400, "评论需要 1-500 字")
    parent = reply_to = None
    if b.get("parentId") is not None or b.get("replyToCommentId") is not None:
        reply_to = COMMENTS.get(b.get("replyToCommentId") or b.get("parentId"))
        if not reply_to or reply_to["deleted"] or reply_to["postId"] != p["id"]: raise Err(404, "要回复的评论不存在")
        parent = reply_to["parentId"] or reply_to["id"]
    cid = nid()
    c = COMMENTS[cid] = dict(id=cid, postId=p["id"], authorId=me["id"], content=content, parentId=parent, replyTo=reply_to and reply_to["id"],
                             isAnonymous=bool(b.get("isAnonymous")), likes=set(), createdAt=time.time(), editedAt=None, deleted=False)
    if reply_to: notify(reply_to["authorId"], "reply", "有人回复了你的评论", me, content[:50], p["id"], cid, anonymous=c["isAnonymous"])
    if not reply_to or reply_to["authorId"] != p["authorId"]:
        notify(p["authorId"], "comment", "有人评论了你的帖子", me, content[:50], p["id"], cid, anonymous=c["isAnonymous"])
    return comment_json(c, me, p)

def get_comment(cid):
    c = COMMENTS.get(cid)
    if not c or c["deleted"] or POSTS[c["postId"]]["deleted"]: raise Err(404, "评论不存在或已删除")
    return c

@route("POST", r"api/comments/(\d+)/like")
def comment_like(ctx, cid):
    me, c = ctx.user(), get_comment(int(cid))
    if me["id"] in c["likes"]: c["likes"].discard(me["id"])
    else:
        c["likes"].add(me["id"])
        notify(c["authorId"], "comment_like", "%s 赞了你的评论" % me["nickname"], me, c["content"][:50], c["postId"], c["id"])
    return {"liked": me["id"] in c["likes"], "likes": len(c["likes"])}

@route("PATCH", r"api/comments/(\d+)")
def comment_edit(ctx, cid):
    me, c = ctx.user(), get_comment(int(cid))
    if c["authorId"] != me["id"]: raise Err(403, "只能编辑自己的评论")
    window = config().get("commentEditMinutes") or 0
    if window and time.time() - c["createdAt"] > window * 60: raise Err(403, "评论发布超过 %d 分钟，不能再编辑" % window)
    content = (ctx.body.get("content") or "").strip()
    if not 1 <= len(content) <= 500: raise Err(400, "评论需要 1-500 字")
    c["content"], c["editedAt"] = content, time.time()
    return {"id": c["id"], "content": content, "editedAt": iso(c["editedAt"]), "createdAt": iso(c["createdAt"])}

@route("DELETE", r"api/comments/(\d+)")
def comment_delete(ctx, cid):
    me, c = ctx.user(), get_comment(int(cid))
    if me["id"] not in (c["authorId"], POSTS[c["postId"]]["authorId"]) and me["role"] != "ADMIN": raise Err(403, "没有权限删除这条评论")
    window = config().get("commentDeleteMinutes") or 0
    if me["id"] == c["authorId"] and window and time.time() - c["createdAt"] > window * 60: raise Err(403, "评论发布超过 %d 分钟，不能删除" % window)
    for x in COMMENTS.values():
        if x["id"] == c["id"] or x["parentId"] == c["id"]: x["deleted"] = True
    return {"success": True}

# ---------------------------------------------------------------- tags, trends, search, ranking
def tag_counts(since=0):
    counts = {}
    for p in sorted(POSTS.values(), key=lambda p: p["id"]):
        if visible(p) and p["createdAt"] >= since:
            for t in tags_of(p): counts[t] = counts.get(t, 0) + 1
    return sorted(counts.items(), key=lambda kv: -kv[1])

@route("GET", "api/tags")
def tags(ctx):
    return [dict(id=TAG_IDS.setdefault(t, len(TAG_IDS) + 1), name=t, usageCount=n) for t, n in tag_counts()[:ctx.qint("limit", 20)]]

@route("GET", "api/trends")
def trends(ctx): return {"trends": [dict(tag=t, count=n) for t, n in tag_counts(time.time() - 7 * 86400)[:20]]}

def search_users(q, me):
    q = q.lower()
    return [u for u in USERS.values() if not u["deleted"] and (not me or u["id"] != me["id"])
            and (q in (u["nickname"] or "").lower() or q == u["userCode"])]

SEARCH_USER = ("id", "nickname", "avatar", "gender", "bio", "grade", "slug", "userCode")

@route("GET", "api/search")
def search(ctx):
    q, type_ = (ctx.q.get("q") or "").strip().lower(), ctx.q.get("type") or "all"
    posts = sorted((p for p in POSTS.values() if visible(p) and q and (q in p["content"].lower() or q in (p["tags"] or "").lower())), key=lambda p: -p["id"])
    users = search_users(q, ctx.me) if q else []
    pp, pmore = page_of(posts, ctx)
    up, umore = page_of(users, ctx)
    out = dict(posts=[post_json(p, ctx.me) for p in pp] if type_ != "user" else [], users=[brief(u, *SEARCH_USER) for u in up] if type_ != "post" else [],
               postTotal=len(posts), userTotal=len(users), aiExpanded=False, aiKeywords=[])
    total, more = {"post": (len(posts), pmore), "user": (len(users), umore)}.get(type_, (len(posts) + len(users), pmore or umore))
    return dict(out, total=total, hasMore=more)

@route("GET", "api/users/search")
def users_search(ctx):
    q = (ctx.q.get("q") or "").strip()
    if q: users = search_users(q, ctx.me)
    else:
        follows = followed_ids(ctx.me["id"]) if ctx.me else set()
        users = sorted((u for u in USERS.values() if not u["deleted"] and (not ctx.me or u["id"] != ctx.me["id"])), key=lambda u: (u["id"] not in follows, -u["id"]))
    items, more = page_of(users, ctx, 20)
    return {"users": [brief(u, *SEARCH_USER) for u in items], "total": len(users), "hasMore": more}

PERIODS = {"week": 7, "month": 30}

@route("GET", "api/ranking")
def ranking(ctx):
    type_, period = ctx.q.get("type") or "user", ctx.q.get("period") or "week"
    since = time.time() - PERIODS[period] * 86400 if period in PERIODS else 0
    scores = {}
    for p in POSTS.values():
        if not visible(p): continue
        if type_ == "target" and p["targetName"] and p["createdAt"] >= since: scores[p["targetName"]] = scores.get(p["targetName"], 0) + 1
        if type_ != "target" and not p["isAnonymous"]:
            scores[p["authorId"]] = scores.get(p["authorId"], 0) + sum(1 for t in p["likes"].values() if t >= since)
    items = []
    for rank, (k, n) in enumerate(sorted(((k, n) for k, n in scores.items() if n > 0), key=lambda kv: -kv[1])[:50], 1):
        if type_ == "target":
            u = next((u for u in USERS.values() if not u["deleted"] and u["nickname"] == k), None)
            items.append(dict(rank=rank, targetName=k, count=n, user=u and brief(u, "id", "nickname", "avatar")))
        else: items.append(dict(rank=rank, user=brief(USERS[k], "id", "nickname", "avatar"), likeCount=n))
    return {"type": type_, "period": period, "rankings": items}

# ---------------------------------------------------------------- users, profiles, favorites, follows, blocks, reports
def follow_counts(uid):
    acc = [k for k, f in FOLLOWS.items() if f["status"] == "accepted"]
    return sum(1 for a, b in acc if b == uid), sum(1 for a, b in acc if a == uid)

def checkin_days(uid): return sorted(CHECKINS.get(uid, {}))

def streak(uid):
    days, d, n = set(checkin_days(uid)), day(time.time()), 0
    if d not in days: d -= timedelta(days=1)
    while d in days: n, d = n + 1, d - timedelta(days=1)
    return n

LEVELS = [(0, "萌新"), (20, "活跃"), (60, "达人"), (150, "元老")]

def activity(u):
    mine = [p for p in POSTS.values() if p["authorId"] == u["id"] and not p["deleted"]]
    score = len(mine) * 5 + sum(len(p["likes"]) for p in mine) + len(checkin_days(u["id"])) \
        + 2 * sum(1 for c in COMMENTS.values() if c["authorId"] == u["id"] and not c["deleted"])
    i = max(i for i, (s, _) in enumerate(LEVELS) if score >= s)
    nxt = LEVELS[i + 1] if i + 1 < len(LEVELS) else None
    progress = 100 if not nxt else (score - LEVELS[i][0]) * 100 // (nxt[0] - LEVELS[i][0])
    return dict(level=i + 1, name=LEVELS[i][1], score=score, progress=progress, nextLevelName=nxt and nxt[1], needScore=nxt[0] - score if nxt else 0)

@route("GET", "api/user/profile")
def my_profile(ctx): return profile_detail(ctx.user())

@route("PATCH", "api/user/profile")
def update_profile(ctx):
    u, b = ctx.user(), ctx.body
    for k, limit in (("nickname", 10), ("bio", 150), ("avatar", 500), ("coverImage", 500)):
        if b.get(k) is not None:
            v = b[k].strip()
            if len(v) > limit or k == "nickname" and not v: raise Err(400, "昵称需要 1-10 个字" if k == "nickname" else "内容过长")
            u[k] = v or None
    if b.get("gender") is not None:
        if b["gender"] not in ("", "男", "女", "保密"): raise Err(400, "性别不正确")
        u["gender"] = b["gender"] or None
    if b.get("grade") is not None:
        if b["grade"] and b["grade"] not in config()["gradeOptions"]: raise Err(400, "年级不正确")
        u["grade"] = b["grade"] or None
    for k in ("isPrivate", "showOnlineStatus"):
        if b.get(k) is not None: u[k] = bool(b[k])
    return profile_detail(u)

@route("GET", r"api/user/(\d+)/profile")
def user_profile(ctx, uid):
    u = USERS.get(int(uid))
    if not u: raise Err(404, "用户不存在")
    mine = [p for p in POSTS.values() if p["authorId"] == u["id"] and visible(p) and not p["isAnonymous"]]
    ats = sorted(c["at"] for c in CHECKINS.get(u["id"], {}).values())
    recent = [t for t in ats if t > time.time() - 30 * 86400]
    followers, following = follow_counts(u["id"])
    pu = dict(brief(u, "id", "nickname", "avatar", "slug", "userCode", "bio", "gender", "grade", "role", "isDeleted"),
              coverImage=u["coverImage"], bgmUrl=u["bgmUrl"], createdAt=iso(u["createdAt"]), checkInDays=streak(u["id"]), totalCheckIn=len(ats),
              lastCheckInAt=iso(ats[-1]) if ats else None, _count=dict(posts=len(mine), likes=sum(len(p["likes"]) for p in mine), favorites=len(u["favs"])))
    return {"user": pu, "followerCount": followers, "followingCount": following, "activityLevel": activity(u), "recentCheckIns": [iso(t) for t in recent]}

@route("GET", r"api/user/(\d+)/posts")
def user_posts(ctx, uid):
    u = get_user(int(uid)); own = ctx.me and ctx.me["id"] == u["id"]
    ps = sorted((p for p in POSTS.values() if p["authorId"] == u["id"] and visible(p) and (own or not p["isAnonymous"])), key=lambda p: -p["id"])
    items, more = page_of(ps, ctx)
    return {"posts": [post_json(p, ctx.me) for p in items], "total": len(ps), "hasMore": more}

@route("GET", "api/user/posts")
def my_posts(ctx):
    me = ctx.user()
    items, _ = page_of(sorted((p for p in POSTS.values() if p["authorId"] == me["id"] and not p["deleted"]), key=lambda p: -p["id"]), ctx, 20)
    return [post_json(p, me) for p in items]

@route("GET", "api/user/stats")
def stats(ctx):
    me = ctx.user()
    mine = [p for p in POSTS.values() if p["authorId"] == me["id"] and not p["deleted"]]
    cats = {}
    for p in mine: cats[p["category"]] = cats.get(p["category"], 0) + 1
    today = day(time.time())
    top = sorted(mine, key=lambda p: (-len(p["likes"]), -p["id"]))[:3]
    return dict(postsCount=len(mine), publishedCount=sum(1 for p in mine if visible(p)), receivedLikes=sum(len(p["likes"]) for p in mine),
                commentsCount=sum(1 for c in COMMENTS.values() if c["authorId"] == me["id"] and not c["deleted"]),
                favoritesCount=len(me["favs"]), receivedFavorites=sum(fav_count(p["id"]) for p in mine),
                postTrend=[dict(date=str(today - timedelta(days=i)), count=sum(1 for p in mine if day(p["createdAt"]) == today - timedelta(days=i))) for i in range(6, -1, -1)],
                categoryDistribution=[dict(category=k, count=v) for k, v in sorted(cats.items(), key=lambda kv: -kv[1])],
                topPosts=[{k: v for k, v in post_json(p, me).items() if k in ("id", "slug", "content", "likes", "comments", "views", "favorites", "category", "createdAt")} for p in top])

@route("GET", "api/user/favorites")
def favorites(ctx):
    me, folder = ctx.user(), ctx.q.get("folderId")
    pids = [pid for pid, f in reversed(me["favs"].items()) if folder is None or str(f) == folder]
    return [post_json(POSTS[pid], me) for pid in pids if not POSTS[pid]["deleted"]]

@route("PATCH", "api/user/favorites")
def move_favorite(ctx):
    me, b = ctx.user(), ctx.body
    if b.get("postId") not in me["favs"]: raise Err(404, "还没有收藏这条帖子")
    fid = b.get("folderId")
    if fid is not None and (fid not in FOLDERS or FOLDERS[fid]["uid"] != me["id"]): raise Err(404, "收藏夹不存在")
    me["favs"][b["postId"]] = fid
    return {"success": True}

def folder_json(f, me): return dict({k: f[k] for k in ("id", "name", "sortOrder")}, createdAt=iso(f["createdAt"]), count=sum(1 for v in me["favs"].values() if v == f["id"]))

@route("GET", "api/user/favorites/folders")
def folders(ctx): me = ctx.user(); return [folder_json(f, me) for f in FOLDERS.values() if f["uid"] == me["id"]]

@route("POST", "api/user/favorites/folders")
def folder_create(ctx):
    me, name = ctx.user(), (ctx.body.get("name") or "").strip()
    if not 1 <= len(name) <= 20: raise Err(400, "收藏夹名称需要 1-20 个字")
    if any(f["uid"] == me["id"] and f["name"] == name for f in FOLDERS.values()): raise Err(400, "已有同名收藏夹")
    i = nid(); FOLDERS[i] = dict(id=i, uid=me["id"], name=name, sortOrder=sum(1 for f in FOLDERS.values() if f["uid"] == me["id"]), createdAt=time.time())
    return folder_json(FOLDERS[i], me)

@route("GET", r"api/user/(\d+)/connections")
def connections(ctx, uid):
    u = get_user(int(uid)); followers = (ctx.q.get("type") or "followers") == "followers"
    ids = [a if followers else b for (a, b), f in sorted(FOLLOWS.items(), key=lambda kv: -kv[1]["id"]) if f["status"] == "accepted" and (b if followers else a) == u["id"]]
    items, more = page_of([USERS[i] for i in ids if not USERS[i]["deleted"]], ctx, 20)
    return {"users": [brief(x, "id", "nickname", "avatar", "slug", "bio", "gender", "grade") for x in items], "total": len(ids), "hasMore": more}

@route("GET", "api/user/online-status")
def online_status(ctx):
    ids = [int(i) for i in (ctx.q.get("ids") or "").split(",") if i.strip().isdigit()]
    return {"statuses": {str(i): bool(USERS.get(i)) and USERS[i]["showOnlineStatus"] and time.time() - USERS[i]["lastSeen"] < 300 for i in ids}}

@route("POST", "api/user/heartbeat")
def heartbeat(ctx): ctx.user(); return {"success": True}

@route("GET", "api/user/notification-settings")
def notification_settings(ctx):
    me = ctx.user()
    return dict(siteEnabled=SEED["notificationSiteEnabled"], userEnabled=me["notify"], email=me["email"], emailVerified=bool(me["email"]),
                rules=dict(messageDelaySeconds=0, socialDelaySeconds=15, hourlyMax=5, dailyMax=20, senderWindowMin=30, senderMax=3, quietEnabled=True, quietStart=22, quietEnd=7))

@route("PATCH", "api/user/notification-settings")
def notification_settings_update(ctx): ctx.user()["notify"] = bool(ctx.body.get("userEnabled")); return {"success": True}

@route("POST", "api/user/bind/send-code")
def bind_send_code(ctx):
    me, b = ctx.user(), ctx.body
    kind, target = b.get("type"), (b.get("target") or "").strip()
    if kind == "email" and not re.fullmatch(r"[^@\s]+@[^@\s]+\.[^@\s]+", target): raise Err(400, "邮箱格式不正确")
    if kind == "phone" and not re.fullmatch(r"1\d{10}", target): raise Err(400, "手机号格式不正确")
    if kind not in ("email", "phone"): raise Err(400, "绑定类型不正确")
    other = find_account(target)
    if other and other["id"] != me["id"]: raise Err(400, "已被其他账号绑定")
    issue_code("bind", target, kind)
    return {"success": True}

@route("POST", "api/user/bind")
def bind(ctx):
    me, b = ctx.user(), ctx.body
    if b.get("type") not in ("email", "phone"): raise Err(400, "绑定类型不正确")
    target = (b.get("target") or "").strip()
    take_code("bind", target, b.get("code"))
    me[b["type"]] = target
    return {"success": True}

@route("POST", "api/user/password")
def change_password(ctx):
    me, b = ctx.user(), ctx.body
    if b.get("oldPassword") != me["password"]: raise Err(400, "原密码不正确")
    check_password(b.get("newPassword") or "")
    me["password"] = b["newPassword"]
    return {"message": "密码修改成功"}

@route("DELETE", "api/user/delete")
def delete_account(ctx):
    me = ctx.user()
    if ctx.body.get("password") != me["password"]: raise Err(400, "密码不正确")
    me["deleted"] = True
    for tok in [t for t, uid in SESS.items() if uid == me["id"]]: del SESS[tok]
    for k in [k for k in FOLLOWS if me["id"] in k]: del FOLLOWS[k]
    ctx.cookies.append("dalrato_token=; Path=/; Max-Age=0")
    return {"message": "账号已注销"}

def follow_status(me, u):
    f = FOLLOWS.get((me["id"], u["id"])); back = FOLLOWS.get((u["id"], me["id"]))
    return f and f["status"], bool(f and back and f["status"] == back["status"] == "accepted")

@route("GET", r"api/follows/(\d+)")
def get_follow(ctx, uid):
    me, u = ctx.user(), get_user(int(uid))
    status, mutual = follow_status(me, u); followers, following = follow_counts(u["id"])
    return dict(isFollowing=status == "accepted", status=status, mutual=mutual, followerCount=followers, followingCount=following)

def blocked_between(a, b): return (a, b) in BLOCKS or (b, a) in BLOCKS

@route("POST", r"api/follows/(\d+)")
def follow(ctx, uid):
    me, u = ctx.user(), get_user(int(uid))
    if u["id"] == me["id"]: raise Err(400, "不能关注自己")
    if blocked_between(me["id"], u["id"]): raise Err(403, "你们之间存在拉黑关系，无法关注")
    if (me["id"], u["id"]) not in FOLLOWS:
        status = "pending" if u["isPrivate"] else "accepted"
        FOLLOWS[(me["id"], u["id"])] = dict(id=nid(), status=status, at=time.time())
        if status == "pending": notify(u["id"], "follow_request", "%s 申请关注你" % me["nickname"], me)
        else: notify(u["id"], "follow", "%s 关注了你" % me["nickname"], me)
    status, mutual = follow_status(me, u)
    return dict(status=status, mutual=mutual, following=status == "accepted", message="关注申请已发送" if status == "pending" else None)

@route("DELETE", r"api/follows/(\d+)")
def unfollow(ctx, uid):
    me = ctx.user(); FOLLOWS.pop((me["id"], int(uid)), None)
    return dict(status="none", mutual=False, following=False)

@route("GET", "api/follows/requests")
def follow_requests(ctx):
    me = ctx.user()
    return {"requests": [dict(id=f["id"], followerId=a, followerNickname=USERS[a]["nickname"], followerAvatar=USERS[a]["avatar"],
                              followerSlug=USERS[a]["slug"], createdAt=iso(f["at"]))
                         for (a, b), f in FOLLOWS.items() if b == me["id"] and f["status"] == "pending"]}

@route("POST", r"api/follows/requests/(\d+)")
def follow_request_action(ctx, rid):
    me, action = ctx.user(), ctx.body.get("action")
    key = next((k for k, f in FOLLOWS.items() if f["id"] == int(rid) and k[1] == me["id"] and f["status"] == "pending"), None)
    if not key: raise Err(404, "关注申请不存在")
    if action == "accept":
        FOLLOWS[key]["status"] = "accepted"; notify(key[0], "follow_accept", "%s 通过了你的关注申请" % me["nickname"], me)
        return {"status": "accepted"}
    if action != "reject": raise Err(400, "操作不正确")
    del FOLLOWS[key]
    return {"status": "rejected"}

@route("POST", "api/blocks")
def block(ctx):
    me, u = ctx.user(), get_user(ctx.body.get("blockedId") or 0)
    if u["id"] == me["id"]: raise Err(400, "不能拉黑自己")
    BLOCKS.setdefault((me["id"], u["id"]), dict(id=nid(), at=time.time()))
    FOLLOWS.pop((me["id"], u["id"]), None); FOLLOWS.pop((u["id"], me["id"]), None)
    return {"blocked": True}

@route("DELETE", "api/blocks")
def unblock(ctx): me = ctx.user(); BLOCKS.pop((me["id"], ctx.qint("blockedId", 0)), None); return {"blocked": False}

@route("GET", "api/blocks")
def blocks(ctx):
    me = ctx.user()
    return {"blocks": [dict(id=b["id"], blockedId=v, createdAt=iso(b["at"]), user=brief(USERS[v], "id", "nickname", "username", "avatar", "slug", "grade"))
                       for (a, v), b in BLOCKS.items() if a == me["id"]]}

@route("POST", "api/reports")
def report(ctx):
    me, b = ctx.user(), ctx.body
    targets = [k for k in ("postId", "commentId", "reportedUserId") if b.get(k) is not None]
    if len(targets) != 1: raise Err(400, "请选择一个举报对象")
    if b.get("reasonType") not in ("spam", "porn", "illegal", "attack", "other"): raise Err(400, "举报类型不正确")
    if targets[0] == "postId": get_post(b["postId"], ctx)
    elif targets[0] == "commentId": get_comment(b["commentId"])
    else: get_user(b["reportedUserId"])
    REPORTS.append(dict(b, reporterId=me["id"], at=time.time()))
    return {"success": True}

# ---------------------------------------------------------------- messages and the SSE stream
def conv_of(me, cid):
    c = CONVS.get(cid)
    if not c or me["id"] not in c["users"]: raise Err(404, "会话不存在")
    return c

def msg_json(m): return dict(id=m["id"], senderId=m["senderId"], content="" if m["isDeleted"] else m["content"],
                             imageUrl=None if m["isDeleted"] else m["imageUrl"], isRead=m["isRead"], isDeleted=m["isDeleted"], createdAt=iso(m["at"]))

def conv_json(c, me):
    other = USERS[next(u for u in c["users"] if u != me["id"])]
    msgs = [m for m in MSGS.values() if m["conv"] == c["id"]]
    last = msgs[-1] if msgs else None
    return dict(id=c["id"], type="direct", otherUser=brief(other, "id", "nickname", "avatar", "slug", "isBanned", "gender"),
                lastMessage=last and msg_json(last), lastMessageAt=iso(last["at"] if last else c["at"]),
                unreadCount=sum(1 for m in msgs if m["senderId"] != me["id"] and not m["isRead"]))

@route("GET", "api/messages")
def conversations(ctx):
    me = ctx.user()
    cs = [conv_json(c, me) for c in CONVS.values() if me["id"] in c["users"]]
    return {"conversations": sorted(cs, key=lambda c: c["lastMessageAt"], reverse=True)}

@route("GET", "api/messages/unread-count")
def message_unread(ctx):
    me = ctx.user()
    return {"count": sum(1 for m in MSGS.values() if me["id"] in CONVS[m["conv"]]["users"] and m["senderId"] != me["id"] and not m["isRead"])}

@route("GET", r"api/messages/(\d+)")
def history(ctx, cid):
    me = ctx.user(); c = conv_of(me, int(cid))
    before = ctx.qint("beforeId", 1 << 31)
    msgs = [m for m in MSGS.values() if m["conv"] == c["id"] and m["id"] < before]
    return {"conversation": conv_json(c, me), "messages": [msg_json(m) for m in msgs[-20:]], "hasMore": len(msgs) > 20}

@route("POST", r"api/messages/(\d+)/read")
def mark_read(ctx, cid):
    me = ctx.user(); c = conv_of(me, int(cid)); n = 0
    for m in MSGS.values():
        if m["conv"] == c["id"] and m["senderId"] != me["id"] and not m["isRead"]: m["isRead"], n = True, n + 1
    return {"success": True, "markedCount": n}

@route("DELETE", r"api/messages/(\d+)/(\d+)")
def recall(ctx, cid, mid):
    me = ctx.user(); c = conv_of(me, int(cid)); m = MSGS.get(int(mid))
    if not m or m["conv"] != c["id"]: raise Err(404, "消息不存在")
    if m["senderId"] != me["id"]: raise Err(403, "只能撤回自己的消息")
    m["isDeleted"] = True
    return {"success": True}

@route("POST", "api/messages")
def send_message(ctx):
    me, b = ctx.user(), ctx.body
    to = get_user(b.get("toUserId") or 0)
    content, image = (b.get("content") or "").strip(), b.get("imageUrl")
    if to["id"] == me["id"]: raise Err(400, "不能给自己发私信")
    if not content and not image: raise Err(400, "消息不能为空")
    if len(content) > 1000: raise Err(400, "消息太长了")
    if blocked_between(me["id"], to["id"]): raise Err(403, "你们之间存在拉黑关系，无法发送")
    c = next((c for c in CONVS.values() if c["users"] == {me["id"], to["id"]}), None)
    if not c: i = nid(); c = CONVS[i] = dict(id=i, users={me["id"], to["id"]}, at=time.time())
    i = nid(); m = MSGS[i] = dict(id=i, conv=c["id"], senderId=me["id"], content=content, imageUrl=image, isRead=False, isDeleted=False, at=time.time())
    push(to["id"], {"type": "message", "data": {"conversationId": c["id"], "senderId": me["id"]}})
    notify(to["id"], "message", "%s 给你发了私信" % me["nickname"], me, content[:50] or "[图片]", relatedId=c["id"])
    return {"success": True, "conversationId": c["id"], "message": msg_json(m)}

@route("GET", "api/notifications/stream")
def stream(ctx):
    me, h, q = ctx.user(), ctx.h, queue.Queue()
    STREAMS.setdefault(me["id"], []).append(q)

    def run():
        h.send_response(200)
        for k, v in (("Content-Type", "text/event-stream; charset=utf-8"), ("Cache-Control", "no-cache"), ("Connection", "close")): h.send_header(k, v)
        h.end_headers(); h.close_connection = True
        try:
            h.wfile.write(b": connected\n\n"); h.wfile.flush()
            while True:
                try: line = "data: %s\n\n" % json.dumps(q.get(timeout=15), ensure_ascii=False)
                except queue.Empty: line = ": ping\n\n"
                h.wfile.write(line.encode()); h.wfile.flush()
        except OSError: pass
        finally:
            with LOCK: STREAMS[me["id"]].remove(q)
    return run

# ---------------------------------------------------------------- notifications, check-in, drafts
@route("GET", "api/notifications")
def notifications(ctx):
    me = ctx.user()
    mine = sorted((n for n in NOTES.values() if n["userId"] == me["id"]), key=lambda n: -n["id"])
    items, more = page_of(mine, ctx, 20)
    out = [dict(n, createdAt=iso(n["createdAt"]), sender=n["senderId"] and brief(USERS[n["senderId"]], "id", "nickname", "avatar", "slug", "isDeleted")) for n in items]
    return {"items": out, "page": ctx.qint("page", 1), "pageSize": ctx.qint("pageSize", 20), "hasMore": more, "unreadCount": sum(1 for n in mine if not n["isRead"])}

@route("POST", "api/notifications")
def notifications_action(ctx):
    me = ctx.user()
    if (ctx.body.get("action") or "markAllRead") != "markAllRead": raise Err(400, "操作不正确")
    for n in NOTES.values():
        if n["userId"] == me["id"]: n["isRead"] = True
    return {"success": True}

@route("POST", "api/notifications/read")
def notifications_read(ctx):
    me, n = ctx.user(), 0
    for i in ctx.body.get("ids") or []:
        x = NOTES.get(i)
        if x and x["userId"] == me["id"] and not x["isRead"]: x["isRead"], n = True, n + 1
    return {"success": True, "count": n}

@route("GET", "api/notifications/unread-count")
def notifications_unread(ctx): me = ctx.user(); return {"count": sum(1 for n in NOTES.values() if n["userId"] == me["id"] and not n["isRead"])}

@route("GET", "api/checkin")
def checkin_status(ctx):
    me = ctx.user(); days, today = set(checkin_days(me["id"])), day(time.time())
    return dict(checkedIn=today in days, streak=streak(me["id"]), totalDays=len(days),
                recentDays=[dict(date=str(d), checkedIn=d in days) for d in (today - timedelta(days=i) for i in range(29, -1, -1))])

@route("POST", "api/checkin")
def checkin(ctx):
    me, b = ctx.user(), ctx.body
    require_complete(me)
    if day(time.time()) in CHECKINS.get(me["id"], {}): raise Err(400, "今天已经签到过了")
    mood, content = (b.get("mood") or "").strip(), (b.get("content") or "").strip()
    if len(mood) > 10 or len(content) > 200: raise Err(400, "心情最多 10 字，内容最多 200 字")
    CHECKINS.setdefault(me["id"], {})[day(time.time())] = dict(mood=mood or None, content=content or None, at=time.time())
    return dict(success=True, streak=streak(me["id"]), totalDays=len(CHECKINS[me["id"]]))

def draft_json(d): return dict({k: v for k, v in d.items() if k not in ("uid", "updatedAt")}, updatedAt=iso(d["updatedAt"]))

@route("GET", "api/drafts")
def drafts(ctx):
    me = ctx.user()
    return {"drafts": [draft_json(d) for d in sorted((d for d in DRAFTS.values() if d["uid"] == me["id"]), key=lambda d: -d["updatedAt"])]}

@route("POST", "api/drafts")
def draft_save(ctx):
    me, b = ctx.user(), ctx.body
    if b.get("id") is not None:
        d = DRAFTS.get(b["id"])
        if not d or d["uid"] != me["id"]: raise Err(404, "草稿不存在")
    else: i = nid(); d = DRAFTS[i] = dict(id=i, uid=me["id"])
    d.update(content=b.get("content"), isAnonymous=bool(b.get("isAnonymous")), category=b.get("category") or "表白", tags=b.get("tags"), updatedAt=time.time())
    return {"draft": draft_json(d)}

@route("DELETE", r"api/drafts/(\d+)")
def draft_delete(ctx, did):
    me = ctx.user(); d = DRAFTS.get(int(did))
    if not d or d["uid"] != me["id"]: raise Err(404, "草稿不存在")
    del DRAFTS[d["id"]]
    return {"success": True}

# ---------------------------------------------------------------- uploads, graduation, export
def multipart(ctx):
    m = re.search(r'boundary="?([^";]+)', ctx.h.headers.get("Content-Type", ""))
    if not m: raise Err(400, "需要 multipart/form-data")
    parts = {}
    for chunk in ctx.raw.split(b"--" + m.group(1).encode())[1:-1]:
        head, _, data = chunk[2:].partition(b"\r\n\r\n")
        head = head.decode("utf-8", "replace")
        name, fn, ct = (re.search(rx, head) for rx in (r'[; ]name="([^"]*)"', r'filename="([^"]*)"', r"(?i)content-type:\s*([^\s;]+)"))
        parts.setdefault(name.group(1), []).append((fn and fn.group(1), ct and ct.group(1).lower(), data[:-2]))
    return parts

def store(folder, fn, ctype, data):
    ext = os.path.splitext(fn or "")[1].lower() or ".bin"
    path = "/uploads/%s/%s%s" % (folder, secrets.token_hex(8), ext)
    FILES[path] = (data, ctype or "application/octet-stream")
    return path

def one_file(ctx, field, mib, kinds):
    ctx.user()
    f = (multipart(ctx).get(field) or [None])[0]
    if not f or not f[0]: raise Err(400, "缺少文件")
    fn, ct, data = f[0], f[1] or "application/octet-stream", f[2]
    if not any(ct.startswith(k) for k in kinds): raise Err(400, "不支持的文件类型")
    if len(data) > mib << 20: raise Err(413, "文件不能超过 %d MB" % mib)
    if not data: raise Err(400, "文件是空的")
    return fn, ct, data

IMAGE_EXT = (".jpg", ".jpeg", ".png", ".webp", ".heic", ".gif")

@route("POST", r"api/upload/(image|avatar|cover)")
def upload_image(ctx, kind):
    fn, ct, data = one_file(ctx, kind, 20 if kind == "image" else 15, ("image/",))
    if not fn.lower().endswith(IMAGE_EXT): raise Err(400, "只支持 jpg/png/webp/heic 图片")
    if kind != "image": return {"url": store(kind + "s", fn, ct, data)}
    url = store("posts", fn, ct, data)
    preview = url.replace("/uploads/posts/", "/uploads/previews/"); FILES[preview] = FILES[url]
    return {"url": url, "previewUrl": preview}

@route("POST", "api/upload/audio")
def upload_audio(ctx):
    fn, ct, data = one_file(ctx, "audio", 10, ("audio/", "application/octet-stream", "video/mp4"))
    duration = 0
    try:
        with wave.open(io.BytesIO(data)) as w: duration = round(w.getnframes() / w.getframerate())
    except (wave.Error, EOFError, ZeroDivisionError): pass
    step = max(1, len(data) // 40)
    bars = [sum(abs(x - 128) for x in data[i:i + step:max(1, step // 256)]) for i in range(0, step * 40, step)]
    top = max(bars) or 1
    return {"url": store("audio", fn, ct, data), "duration": duration, "waveform": [round(b * 100 / top) for b in bars]}

@route("POST", "api/upload/video")
def upload_video(ctx):
    fn, ct, data = one_file(ctx, "file", 8, ("video/",))
    return {"url": store("videos", fn, ct, data)}

CHUNK = 4 << 20

@route("POST", "api/upload/video-chunk/init")
def chunk_init(ctx):
    me, b = ctx.user(), ctx.body
    size = int(b.get("fileSize") or 0)
    if not 0 < size <= 100 << 20: raise Err(400, "视频不能超过 100 MB")
    if not (b.get("contentType") or "").startswith("video/"): raise Err(400, "不支持的文件类型")
    up = next((u for u in CHUNKS.values() if u["uid"] == me["id"] and u["fingerprint"] == b.get("fingerprint") and u["size"] == size), None)
    resumed = up is not None
    if not up:
        uid = secrets.token_hex(12)
        up = CHUNKS[uid] = dict(id=uid, uid=me["id"], fingerprint=b.get("fingerprint"), size=size, name=b.get("fileName"), ctype=b["contentType"], parts={})
    return dict(uploadId=up["id"], received=sorted(up["parts"]), totalChunks=-(-size // CHUNK), chunkSize=CHUNK, resumed=resumed)

@route("POST", "api/upload/video-chunk/put")
def chunk_put(ctx):
    me, parts = ctx.user(), multipart(ctx)
    up = CHUNKS.get(parts.get("uploadId", [(0, 0, b"")])[0][2].decode())
    if not up or up["uid"] != me["id"]: raise Err(404, "上传任务不存在")
    i, data = int(parts["index"][0][2]), parts.get("chunk", [(0, 0, b"")])[0][2]
    expected = min(CHUNK, up["size"] - i * CHUNK)
    if not 0 <= i < -(-up["size"] // CHUNK) or len(data) != expected: raise Err(400, "分片 %d 大小不对" % i)
    up["parts"][i] = data
    return {"success": True, "received": len(up["parts"])}

@route("POST", "api/upload/video-chunk/complete")
def chunk_complete(ctx):
    me, up = ctx.user(), CHUNKS.get(ctx.body.get("uploadId"))
    if not up or up["uid"] != me["id"]: raise Err(404, "上传任务不存在")
    n = -(-up["size"] // CHUNK)
    missing = [i for i in range(n) if i not in up["parts"]]
    if missing: raise Err(400, "还缺 %d 个分片" % len(missing))
    del CHUNKS[up["id"]]
    return {"url": store("videos", up["name"], up["ctype"], b"".join(up["parts"][i] for i in range(n)))}

def grad_status(a):
    if a["mediaType"] != "photo": return "rejected"
    return "approved" if time.time() - a["at"] >= SEED["gradReviewSeconds"] else "pending"

def grad_class(cid):
    c = next((c for c in SEED["gradClasses"] if c["id"] == cid), None)
    if not c: raise Err(404, "班级不存在")
    return c

@route("GET", "api/graduation/classes")
def grad_classes(ctx):
    out = []
    for c in SEED["gradClasses"]:
        ok = [a for a in GRAD.values() if a["classId"] == c["id"] and grad_status(a) == "approved"]
        out.append(dict(c, mediaCount=len(ok), coverUrl=ok[-1]["filePath"] if ok else None))
    return {"classes": out}

@route("GET", "api/graduation/assets")
def grad_assets(ctx):
    c = grad_class(ctx.qint("classId", 0))
    ok = sorted((a for a in GRAD.values() if a["classId"] == c["id"] and grad_status(a) == "approved"), key=lambda a: -a["id"])
    items, more = page_of(ok, ctx, 48)
    return dict(page=ctx.qint("page", 1), pageSize=ctx.qint("pageSize", 48), hasMore=more, assets=[
        dict({k: a[k] for k in ("id", "mediaType", "filePath", "thumbnailPath", "title", "description")}, createdAt=iso(a["at"]), reviewStatus="approved",
             className=c["name"], uploader=a["uid"] and brief(USERS[a["uid"]], "nickname", "avatar")) for a in items])

@route("GET", "api/graduation/mine")
def grad_mine(ctx):
    me = ctx.user()
    return {"assets": [dict({k: a[k] for k in ("id", "mediaType", "filePath", "thumbnailPath", "title", "description")}, createdAt=iso(a["at"]),
                            reviewStatus=grad_status(a), rejectReason="只能上传照片" if grad_status(a) == "rejected" else None,
                            **{"class": {"name": grad_class(a["classId"])["name"]}})
                       for a in sorted(GRAD.values(), key=lambda a: -a["id"]) if a["uid"] == me["id"]]}

@route("POST", "api/graduation/upload")
def grad_upload(ctx):
    parts = multipart(ctx)
    text = lambda k: (parts.get(k) or [(0, 0, b"")])[0][2].decode().strip() or None
    c = grad_class(int(text("classId") or 0))
    if not ctx.me and not c["allowGuestUpload"]: raise Err(401, "请先登录")
    files = [f for f in parts.get("files", []) if f[0]]
    if not 1 <= len(files) <= 20: raise Err(400, "一次上传 1-20 个文件")
    batch = nid()
    for fn, ct, data in files:
        path = store("graduation", fn, ct, data); i = nid()
        GRAD[i] = dict(id=i, classId=c["id"], uid=ctx.me and ctx.me["id"], batch=batch, filePath=path, thumbnailPath=path, title=text("title"),
                       description=text("description"), mediaType="photo" if (ct or "").startswith("image/") else "video", at=time.time())
    return {"success": True, "batchId": batch, "count": len(files), "message": "已上传 %d 个文件，等待审核" % len(files)}

@route("GET", r"api/export/(posts|favorites|comments)")
def export(ctx, kind):
    me = ctx.user()
    if kind == "posts": items = [post_json(p, me) for p in POSTS.values() if p["authorId"] == me["id"] and not p["deleted"]]
    elif kind == "favorites": items = [post_json(POSTS[i], me) for i in me["favs"] if not POSTS[i]["deleted"]]
    else: items = [dict(id=c["id"], postId=c["postId"], content=c["content"], parentId=c["parentId"], createdAt=iso(c["createdAt"]))
                   for c in COMMENTS.values() if c["authorId"] == me["id"] and not c["deleted"]]
    return {"kind": kind, "exportedAt": iso(time.time()), "user": user_json(me), "items": items}

# ---------------------------------------------------------------- AI stand-ins (rule-based, computed from the input)
def ai_history(me): return AICHAT.setdefault(me["id"], {"manual": False, "messages": []})

@route("GET", "api/ai/chat")
def ai_chat(ctx): h = ai_history(ctx.user()); return {"manualMode": h["manual"], "messages": h["messages"]}

@route("POST", "api/ai/chat")
def ai_chat_send(ctx):
    me, content = ctx.user(), (ctx.body.get("content") or "").strip()
    if not 1 <= len(content) <= 1000: raise Err(400, "消息需要 1-1000 字")
    h = ai_history(me)
    flagged = any(w in content for w in AI["risk"])
    user_msg = dict(id=nid(), role="user", content=content, manual=False, flagged=flagged, createdAt=iso(time.time()))
    h["messages"].append(user_msg)
    reply = None
    if flagged:
        h["manual"] = True
        reply = dict(id=nid(), role="assistant", content=AI["riskReply"], manual=True, flagged=False, createdAt=iso(time.time()))
    elif any(w in content for w in AI["manual"]): h["manual"] = True
    elif not h["manual"]:
        said = next((r for k, r in AI["replies"].items() if k in content), AI["fallback"])
        reply = dict(id=nid(), role="assistant", content="你说「%s」。%s" % (content[:20], said), manual=False, flagged=False, createdAt=iso(time.time()))
    if reply: h["messages"].append(reply)
    return {"userMessage": user_msg, "assistantMessage": reply, "manualMode": h["manual"], "flagged": flagged}

@route("DELETE", "api/ai/chat")
def ai_chat_clear(ctx): AICHAT.pop(ctx.user()["id"], None); return {"status": "cleared"}

@route("POST", "api/ai/assist-write")
def assist_write(ctx):
    ctx.user(); b = ctx.body
    words = (b.get("keywords") or "").split()
    if not words or len(b["keywords"]) > 200: raise Err(400, "请输入 1-200 字的关键词")
    k, c = words[0], "、".join(words[1:]) or b.get("category") or "校园里"
    versions = [t.format(k=k, c=c) for t in AI["tones"].get(b.get("tone") or "sincere", AI["tones"]["sincere"])]
    return {"versions": [(v if len(v) >= 10 else v + "——写在校园树洞")[:500] for v in versions]}

# ---------------------------------------------------------------- media, slug page, serving
@route("GET", r"((?:uploads|static)/.+|school-logo\.png)")
def media(ctx, path):
    f = FILES.get("/" + path)
    if not f: raise Err(404, "文件不存在")
    data, ctype = f
    m = re.fullmatch(r"bytes=(\d*)-(\d*)", ctx.h.headers.get("Range", "").strip())
    if not m: return Raw(200, data, ctype, {"Accept-Ranges": "bytes"})
    if m.group(1): start, end = int(m.group(1)), min(int(m.group(2) or len(data) - 1), len(data) - 1)
    else: start, end = max(0, len(data) - int(m.group(2) or 0)), len(data) - 1
    if start >= len(data) or start > end: return Raw(416, b"", ctype, {"Content-Range": "bytes */%d" % len(data)})
    return Raw(206, data[start:end + 1], ctype, {"Accept-Ranges": "bytes", "Content-Range": "bytes %d-%d/%d" % (start, end, len(data))})

@route("GET", r"post/([^/]+)")
def slug_page(ctx, slug):
    p = next((p for p in POSTS.values() if p["slug"] == slug and visible(p)), None)
    if not p: raise Err(404, "帖子不存在")
    html = '<!doctype html><meta charset="utf-8"><title>%s</title><script>self.__data="{\\"postId\\":%d}"</script>' % (config()["siteName"], p["id"])
    return Raw(200, html.encode(), "text/html; charset=utf-8")

class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args): print("%s %s" % (self.log_date_time_string(), fmt % args), flush=True)

    def do_GET(self): self.dispatch("GET")
    def do_HEAD(self): self.dispatch("HEAD")
    def do_POST(self): self.dispatch("POST")
    def do_PATCH(self): self.dispatch("PATCH")
    def do_DELETE(self): self.dispatch("DELETE")

    def dispatch(self, method):
        url = urlsplit(self.path)
        path, q = unquote(url.path), {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        ctx = None
        try:
            with LOCK:
                ctx = Ctx(self, q, raw)
                for m, rx, f in ROUTES:
                    hit = rx.match(path)
                    if hit and m == ("GET" if method == "HEAD" else method): break
                else: raise Err(404, "接口不存在")
                result = f(ctx, *hit.groups())
            if callable(result): return result()  # a stream: runs outside the lock
            if not isinstance(result, Raw): result = Raw(200, json.dumps(clean(result), ensure_ascii=False).encode(), "application/json; charset=utf-8")
        except Err as e:
            result = Raw(e.status, json.dumps(clean(e.body), ensure_ascii=False).encode(), "application/json; charset=utf-8")
        except Exception as e:  # a bug in the stand-in: show it as a server error
            import traceback; traceback.print_exc()
            result = Raw(500, json.dumps({"error": "服务器错误：%s" % e}, ensure_ascii=False).encode(), "application/json; charset=utf-8")
        self.send_response(result.status)
        self.send_header("Content-Type", result.ctype); self.send_header("Content-Length", str(len(result.data)))
        for k, v in result.headers.items(): self.send_header(k, v)
        for c in (ctx.cookies if ctx else []): self.send_header("Set-Cookie", c)
        self.end_headers()
        if method != "HEAD": self.wfile.write(result.data)

def seed():
    for s in SEED["stickers"]: FILES["/static/stickers/%d.png" % s["id"]] = (png(96, 96, s["rgb"]), "image/png")
    for b in SEED["banners"]: FILES["/static/banners/%d.png" % b["id"]] = (png(640, 240, b["rgb"]), "image/png")
    for m in SEED["music"]:
        FILES["/static/music/%d.wav" % m["id"]] = (tone(m["hz"]), "audio/wav")
        FILES["/static/music/%d.png" % m["id"]] = (png(128, 128, (m["hz"] % 256, 120, 200)), "image/png")
    FILES["/school-logo.png"] = (png(96, 96, (37, 99, 235)), "image/png")
    FILES["/static/sponsor/wechat.png"] = (png(240, 240, (16, 185, 129)), "image/png")
    FILES["/static/sponsor/alipay.png"] = (png(240, 240, (59, 130, 246)), "image/png")
    FILES[urlsplit(SEED["config"]["aboutApkUrl"]).path] = (b"stand-in release of the app\n" * 64, "application/vnd.android.package-archive")
    for u in SEED["users"]: new_user(**u)
    for i, p in enumerate(SEED["posts"]):
        post = create_post(USERS[p["author"]], p, created=START - (len(SEED["posts"]) - i) * 3600)
        post.update({k: p[k] for k in ("isPinned", "isEssence", "isSuccess") if k in p})
        for uid in list(USERS)[: 3 - i % 3]: post["likes"][uid] = post["createdAt"] + 60

# ---------------------------------------------------------------- app entry for the serving loop
def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 443
    tls = os.path.abspath(sys.argv[2] if len(sys.argv) > 2 else os.path.join(HERE, "..", "..", "target", "stub-tls"))
    if not os.path.exists(os.path.join(tls, "server.pem")): subprocess.run(["bash", os.path.join(HERE, "certs.sh"), tls], check=True)
    seed()
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER); ctx.load_cert_chain(os.path.join(tls, "server.pem"), os.path.join(tls, "server.key"))
    ThreadingHTTPServer.request_queue_size = 64
    srv = ThreadingHTTPServer(("127.0.0.1", port), Handler); srv.daemon_threads = True
    srv.socket = ctx.wrap_socket(srv.socket, server_side=True, do_handshake_on_connect=False)
    print("backend stand-in on https://127.0.0.1:%d (app.example, board.example), tls %s" % (port, tls), flush=True)
    srv.serve_forever()

if __name__ == "__main__":
    main()
