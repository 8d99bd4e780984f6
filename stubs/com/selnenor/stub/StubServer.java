/*
 * StubServer: a small working replacement of the app's own forum/account server, for local runs
 * and tests only. It binds to loopback (127.0.0.1) and keeps all state in memory; it is NOT the
 * real server. Accounts, posts, comments, likes, blocks, DMs, feedback and avatar uploads are
 * handled for real; the plan/password/feed data comes from stubs/data/*.json (relative to the
 * working directory, i.e. the project root).
 *
 * Only the old org.json API that the Android framework also has is used (JSONException is a
 * checked exception there, hence the helpers that wrap put/parse).
 */
package com.selnenor.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import org.json.JSONArray;
import org.json.JSONObject;

public final class StubServer {
    public volatile String latestVersion = "3.1.8";
    public volatile boolean forceUpdate = false;
    public volatile String updateNotes = "";
    public volatile String updateUrl = "https://selnenor.example/download";
    /** Paths that answer 503 over HTTP, as one endpoint (or feed) failing. */
    public final Set<String> down = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /** Received feedback bodies, each with an added "userId" (0 when sent without login). */
    public final List<JSONObject> feedback = Collections.synchronizedList(new ArrayList<>());

    private static final class User { int id; String username, bio = "", avatar = "", role = "user"; byte[] salt, hash; long online, lastBeat; }
    private static final class Post { int id, userId; String content; List<String> images = new ArrayList<>(); long at;
        final Set<Integer> likes = new HashSet<>(); final List<Comment> comments = new ArrayList<>(); }
    private static final class Comment { int id, userId; String content; long at; }
    private static final class Block { int from, to; long at; }
    private static final class Msg { int id, from, to; String content; long at; boolean read; }
    private static final class Upload { byte[] data; String type; }
    private static final class Fail extends RuntimeException { final int status; Fail(int s, String m) { super(m); status = s; } }
    private static final class Reply { int status = 200; JSONObject json; byte[] raw; String type; }

    private final Object lock = new Object();
    private final SecureRandom random = new SecureRandom();
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final TreeMap<Integer, Post> posts = new TreeMap<>();
    private final List<Block> blocks = new ArrayList<>();
    private final List<Msg> msgs = new ArrayList<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private int nextUser = 1, nextPost = 1, nextComment = 1, nextMsg = 1, nextUpload = 1;
    private HttpServer http;
    private ExecutorService pool;

    // ---------------------------------------------------------------- lifecycle

    public static StubServer start(int port) throws IOException {
        StubServer s = new StubServer();
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.pool = Executors.newFixedThreadPool(4);
        s.http.setExecutor(s.pool);
        s.http.createContext("/", s::handle);
        s.http.start();
        return s;
    }

    public int port() { return http.getAddress().getPort(); }
    public String url() { return "http://127.0.0.1:" + port(); }
    public void stop() { http.stop(0); pool.shutdownNow(); }

    /** Test helper: give an existing user the "admin" role (admins may delete any post). */
    public void makeAdmin(String username) {
        synchronized (lock) { for (User u : users.values()) if (u.username.equals(username)) u.role = "admin"; }
    }

    public static void main(String[] args) throws Exception {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(s.url());
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        Thread.currentThread().join();
    }

    /**
     * Same handling as over HTTP, in-process. Returns the reply body; for an error reply the body is
     * {"error": msg, "status": code}. Data-file endpoints return the parsed file. No multipart here.
     */
    public JSONObject call(String method, String path, String token, JSONObject body) {
        try {
            Reply r;
            synchronized (lock) { r = dispatch(method, path, token, body == null ? new JSONObject() : body, null, null); }
            if (r.json != null) return r.json;
            return new JSONObject(new String(r.raw, StandardCharsets.UTF_8));
        } catch (Fail f) {
            return obj("error", f.getMessage(), "status", f.status);
        } catch (Exception e) {
            return obj("error", "服务器错误", "status", 500);
        }
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            byte[] raw = ex.getRequestBody().readAllBytes();
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
            String path = ex.getRequestURI().getPath();
            if (down.contains(path)) throw new Fail(503, "服务暂不可用");
            String ctype = ex.getRequestHeaders().getFirst("Content-Type");
            JSONObject body = path.equals("/api/me/avatar") ? new JSONObject() : parse(raw);
            synchronized (lock) { r = dispatch(ex.getRequestMethod(), path, token, body, raw, ctype); }
        } catch (Fail f) {
            r = error(f.status, f.getMessage());
        } catch (Exception e) {
            r = error(500, "服务器错误");
        }
        byte[] out = r.json != null ? r.json.toString().getBytes(StandardCharsets.UTF_8) : r.raw;
        ex.getResponseHeaders().set("Content-Type", r.type != null ? r.type : "application/json; charset=utf-8");
        ex.sendResponseHeaders(r.status, out.length == 0 ? -1 : out.length);
        if (out.length > 0) ex.getResponseBody().write(out);
        ex.close();
    }

    private static JSONObject parse(byte[] raw) {
        String s = new String(raw, StandardCharsets.UTF_8).trim();
        if (s.isEmpty()) return new JSONObject();
        try { return new JSONObject(s); } catch (Exception e) { throw new Fail(400, "请求格式错误"); }
    }

    /** Builds a JSONObject from key/value pairs (wraps the checked JSONException of Android's org.json). */
    private static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        try { for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]); } catch (Exception e) { throw new RuntimeException(e); }
        return o;
    }

    private static String str(JSONObject o, String key) { return o.isNull(key) ? "" : o.optString(key, ""); }
    private static Reply json(JSONObject o) { Reply r = new Reply(); r.json = o; return r; }
    private static Reply error(int status, String msg) { Reply r = json(obj("error", msg)); r.status = status; return r; }
    private static Reply ok() { return json(obj("ok", true)); }
    private static long now() { return System.currentTimeMillis() / 1000L; }

    // ---------------------------------------------------------------- routing

    private Reply dispatch(String method, String path, String token, JSONObject body, byte[] raw, String ctype) throws Exception {
        if (method.equals("GET") && path.startsWith("/uploads/")) {
            Upload up = uploads.get(path);
            if (up == null) throw new Fail(404, "文件不存在");
            Reply r = new Reply(); r.raw = up.data; r.type = up.type; return r;
        }
        Matcher m = Pattern.compile("/(\\d{1,9})(?=/|$)").matcher(path);
        int id = m.find() ? Integer.parseInt(m.group(1)) : -1;
        String route = method + " " + path.replaceAll("/\\d{1,9}(?=/|$)", "/#");
        switch (route) {
            case "POST /api/register": return register(body);
            case "POST /api/login": return login(body);
            case "GET /api/me": { User u = auth(token); return json(obj("user", userJson(u), "onlineSeconds", u.online)); }
            case "POST /api/heartbeat": return heartbeat(auth(token));
            case "POST /api/me/profile": return profile(auth(token), body);
            case "POST /api/me/avatar": return avatar(auth(token), raw, ctype);
            case "POST /api/me/delete": return deleteAccount(auth(token), body);
            case "POST /api/feedback": return feedback(optUser(token), body);
            case "GET /api/posts": return listPosts(optUser(token));
            case "POST /api/posts": return createPost(auth(token), body);
            case "GET /api/posts/#": return json(obj("post", postJson(post(id), optUser(token), true)));
            case "POST /api/posts/#/comments": return comment(auth(token), post(id), body);
            case "POST /api/posts/#/like": return like(auth(token), post(id));
            case "POST /api/posts/#/delete": return deletePost(auth(token), post(id));
            case "GET /api/blocks": return listBlocks(auth(token));
            case "POST /api/blocks": return block(auth(token), body.optInt("userId"));
            case "POST /api/blocks/delete": { User u = auth(token); int other = body.optInt("userId");
                blocks.removeIf(b -> b.from == u.id && b.to == other); return ok(); }
            case "GET /api/dm/conversations": return conversations(auth(token));
            case "GET /api/dm/unread": return json(obj("unread", unread(auth(token).id)));
            case "GET /api/dm/#": return thread(auth(token), id);
            case "POST /api/dm/#": return sendDm(auth(token), id, body);
            case "GET /api/update":
                return json(obj("version", latestVersion, "url", updateUrl, "notes", updateNotes, "force", forceUpdate));
            case "GET /api/plans": return dataFile("plans.json");
            case "GET /api/passwords": return dataFile("passwords.json");
            case "GET /app/builds.json": return dataFile("builds.json");
            case "GET /app/gear.json": return dataFile("gear.json");
            default: throw new Fail(404, "接口不存在");
        }
    }

    private static Reply dataFile(String name) {
        Reply r = new Reply();
        try { r.raw = Files.readAllBytes(Paths.get("stubs", "data", name)); } catch (IOException e) { throw new Fail(500, "数据文件缺失"); }
        r.type = "application/json; charset=utf-8";
        return r;
    }

    // ---------------------------------------------------------------- accounts

    private User auth(String token) {
        User u = optUser(token);
        if (u == null) throw new Fail(401, "请先登录");
        return u;
    }

    private User optUser(String token) {
        Integer id = token == null ? null : tokens.get(token);
        return id == null ? null : users.get(id);
    }

    private String newToken(User u) {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        tokens.put(sb.toString(), u.id);
        return sb.toString();
    }

    private static byte[] hash(String password, byte[] salt) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 10000, 256);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    private Reply register(JSONObject body) {
        String name = str(body, "username").trim(), pw = str(body, "password");
        if (name.isEmpty() || pw.isBlank()) throw new Fail(400, "请填写用户名和密码");
        for (User u : users.values()) if (u.username.equals(name)) throw new Fail(409, "用户名已存在");
        User u = new User();
        u.id = nextUser++;
        u.username = name;
        u.bio = str(body, "bio");
        u.salt = new byte[16];
        random.nextBytes(u.salt);
        u.hash = hash(pw, u.salt);
        users.put(u.id, u);
        return json(obj("token", newToken(u), "user", userJson(u)));
    }

    private Reply login(JSONObject body) {
        String name = str(body, "username").trim(), pw = str(body, "password");
        if (name.isEmpty() || pw.isBlank()) throw new Fail(400, "请填写用户名和密码");
        for (User u : users.values())
            if (u.username.equals(name) && MessageDigest.isEqual(u.hash, hash(pw, u.salt)))
                return json(obj("token", newToken(u), "user", userJson(u)));
        throw new Fail(401, "用户名或密码错误");
    }

    private Reply heartbeat(User u) {
        long t = now();
        if (u.lastBeat > 0 && t - u.lastBeat <= 300) u.online += t - u.lastBeat;
        u.lastBeat = t;
        return json(obj("onlineSeconds", u.online));
    }

    private Reply profile(User u, JSONObject body) {
        if (body.has("avatar")) u.avatar = str(body, "avatar");
        if (body.has("bio")) u.bio = str(body, "bio");
        return json(obj("user", userJson(u)));
    }

    private Reply deleteAccount(User u, JSONObject body) {
        if (!MessageDigest.isEqual(u.hash, hash(str(body, "password"), u.salt))) throw new Fail(403, "密码错误");
        int id = u.id;
        users.remove(id);
        tokens.values().removeIf(v -> v == id);
        posts.values().removeIf(p -> p.userId == id);
        for (Post p : posts.values()) { p.comments.removeIf(c -> c.userId == id); p.likes.remove(id); }
        blocks.removeIf(b -> b.from == id || b.to == id);
        msgs.removeIf(x -> x.from == id || x.to == id);
        return ok();
    }

    /** Stores the multipart part named "file" under /uploads/<n>.<ext> and makes it the user's avatar. */
    private Reply avatar(User u, byte[] raw, String ctype) {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(ctype == null ? "" : ctype);
        if (raw == null || !bm.find()) throw new Fail(400, "请选择文件");
        byte[] delim = ("\r\n--" + bm.group(1).trim()).getBytes(StandardCharsets.ISO_8859_1);
        byte[] sep = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(raw, Arrays.copyOfRange(delim, 2, delim.length), 0); // first boundary has no CRLF before it
        while (pos >= 0) {
            int start = pos + delim.length - 2;
            if (start + 1 < raw.length && raw[start] == '-' && raw[start + 1] == '-') break; // closing boundary
            int headEnd = indexOf(raw, sep, start);
            if (headEnd < 0) break;
            int next = indexOf(raw, delim, headEnd + 4);
            if (next < 0) break;
            String head = new String(raw, start, headEnd - start, StandardCharsets.UTF_8);
            Matcher nm = Pattern.compile("(?i)(?<![a-z])name=\"([^\"]*)\"").matcher(head);
            if (nm.find() && nm.group(1).equals("file")) {
                Matcher fm = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(head);
                String fname = fm.find() ? fm.group(1) : "";
                String ext = fname.contains(".") ? fname.substring(fname.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "";
                if (!ext.matches("[a-z0-9]{1,5}")) ext = "jpg";
                Matcher tm = Pattern.compile("(?im)^content-type:\\s*([^\\r\\n;]+)").matcher(head);
                Upload up = new Upload();
                up.data = Arrays.copyOfRange(raw, headEnd + 4, next);
                up.type = tm.find() ? tm.group(1).trim() : "application/octet-stream";
                String path = "/uploads/" + (nextUpload++) + "." + ext;
                uploads.put(path, up);
                u.avatar = path;
                return json(obj("avatar", path));
            }
            pos = next + 2;
        }
        throw new Fail(400, "请选择文件");
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    private Reply feedback(User u, JSONObject body) throws Exception {
        if (str(body, "content").isBlank()) throw new Fail(400, "请填写反馈内容");
        JSONObject copy = new JSONObject(body.toString());
        copy.put("userId", u == null ? 0 : u.id);
        feedback.add(copy);
        return ok();
    }

    // ---------------------------------------------------------------- posts

    private Post post(int id) {
        Post p = posts.get(id);
        if (p == null) throw new Fail(404, "帖子不存在");
        return p;
    }

    private Reply listPosts(User viewer) {
        JSONArray arr = new JSONArray();
        for (Post p : posts.descendingMap().values())
            if (viewer == null || !hasBlocked(viewer.id, p.userId)) arr.put(postJson(p, viewer, false));
        return json(obj("posts", arr));
    }

    private Reply createPost(User u, JSONObject body) {
        String content = str(body, "content").trim();
        if (content.isEmpty()) throw new Fail(400, "内容不能为空");
        Post p = new Post();
        p.id = nextPost++;
        p.userId = u.id;
        p.content = content;
        p.at = now();
        JSONArray imgs = body.optJSONArray("images");
        for (int i = 0; imgs != null && i < imgs.length(); i++) if (!imgs.optString(i).isEmpty()) p.images.add(imgs.optString(i));
        posts.put(p.id, p);
        return json(obj("post", postJson(p, u, false)));
    }

    private Reply comment(User u, Post p, JSONObject body) {
        String content = str(body, "content").trim();
        if (content.isEmpty()) throw new Fail(400, "评论内容不能为空");
        Comment c = new Comment();
        c.id = nextComment++;
        c.userId = u.id;
        c.content = content;
        c.at = now();
        p.comments.add(c);
        return json(obj("comment", commentJson(c)));
    }

    private Reply like(User u, Post p) {
        if (!p.likes.remove(u.id)) p.likes.add(u.id);
        return json(obj("liked", p.likes.contains(u.id), "likeCount", p.likes.size()));
    }

    private Reply deletePost(User u, Post p) {
        if (p.userId != u.id && !"admin".equals(u.role)) throw new Fail(403, "只能删除自己的帖子");
        posts.remove(p.id);
        return ok();
    }

    // ---------------------------------------------------------------- blocks & direct messages

    private boolean hasBlocked(int from, int to) {
        for (Block b : blocks) if (b.from == from && b.to == to) return true;
        return false;
    }

    private Reply listBlocks(User u) {
        JSONArray arr = new JSONArray();
        for (Block b : blocks) {
            if (b.from != u.id) continue;
            User o = users.get(b.to);
            arr.put(obj("userId", b.to, "username", o == null ? "" : o.username, "avatar", o == null ? "" : o.avatar, "createdAt", b.at));
        }
        return json(obj("blocks", arr));
    }

    private Reply block(User u, int other) {
        if (other == u.id) throw new Fail(400, "不能拉黑自己");
        if (!users.containsKey(other)) throw new Fail(404, "用户不存在");
        if (!hasBlocked(u.id, other)) {
            Block b = new Block();
            b.from = u.id; b.to = other; b.at = now();
            blocks.add(b);
        }
        return ok();
    }

    private int unread(int me) {
        int n = 0;
        for (Msg x : msgs) if (x.to == me && !x.read) n++;
        return n;
    }

    private Reply conversations(User u) {
        Map<Integer, Msg> last = new HashMap<>();
        Map<Integer, Integer> unread = new HashMap<>();
        for (Msg x : msgs) {
            if (x.from != u.id && x.to != u.id) continue;
            int other = x.from == u.id ? x.to : x.from;
            last.put(other, x);
            if (x.to == u.id && !x.read) unread.merge(other, 1, Integer::sum);
        }
        List<Integer> others = new ArrayList<>(last.keySet());
        others.sort((a, b) -> last.get(b).id - last.get(a).id);
        JSONArray arr = new JSONArray();
        for (int o : others) {
            Msg x = last.get(o);
            arr.put(obj("userId", o, "other", brief(o), "lastPreview", x.content, "lastAt", x.at,
                    "lastFromSelf", x.from == u.id, "unread", unread.getOrDefault(o, 0)));
        }
        return json(obj("conversations", arr, "unread", unread(u.id)));
    }

    private Reply thread(User u, int other) {
        JSONArray arr = new JSONArray();
        for (Msg x : msgs) {
            if (!((x.from == u.id && x.to == other) || (x.from == other && x.to == u.id))) continue;
            if (x.to == u.id) x.read = true;
            arr.put(msgJson(x));
        }
        boolean readOnly = !users.containsKey(other) || hasBlocked(u.id, other) || hasBlocked(other, u.id);
        return json(obj("other", brief(other), "readOnly", readOnly, "messages", arr));
    }

    private Reply sendDm(User u, int other, JSONObject body) {
        String content = str(body, "content").trim();
        if (content.isEmpty()) throw new Fail(400, "消息不能为空");
        if (other == u.id) throw new Fail(400, "不能给自己发私信");
        if (!users.containsKey(other)) throw new Fail(404, "用户不存在");
        if (hasBlocked(u.id, other) || hasBlocked(other, u.id)) throw new Fail(403, "对方已拉黑你或你已拉黑对方");
        Msg x = new Msg();
        x.id = nextMsg++;
        x.from = u.id;
        x.to = other;
        x.content = content;
        x.at = now();
        msgs.add(x);
        return json(obj("message", msgJson(x)));
    }

    // ---------------------------------------------------------------- JSON shapes

    private static JSONObject userJson(User u) {
        return obj("id", u.id, "username", u.username, "bio", u.bio, "avatar", u.avatar, "role", u.role);
    }

    private JSONObject brief(int id) {
        User o = users.get(id);
        return obj("id", id, "username", o == null ? "" : o.username, "avatar", o == null ? "" : o.avatar);
    }

    private JSONObject postJson(Post p, User viewer, boolean withComments) {
        User a = users.get(p.userId);
        JSONArray imgs = new JSONArray();
        for (String s : p.images) imgs.put(s);
        JSONObject o = obj("id", p.id, "user_id", p.userId, "username", a == null ? "" : a.username,
                "avatar", a == null ? "" : a.avatar, "bio", a == null ? "" : a.bio, "content", p.content,
                "images", imgs, "video", "", "comment_count", p.comments.size(), "like_count", p.likes.size(),
                "liked", viewer != null && p.likes.contains(viewer.id), "created_at", p.at);
        if (withComments) {
            JSONArray cs = new JSONArray();
            for (Comment c : p.comments) cs.put(commentJson(c));
            try { o.put("comments", cs); } catch (Exception e) { throw new RuntimeException(e); }
        }
        return o;
    }

    private JSONObject commentJson(Comment c) {
        User a = users.get(c.userId);
        return obj("id", c.id, "user_id", c.userId, "username", a == null ? "" : a.username,
                "avatar", a == null ? "" : a.avatar, "content", c.content, "created_at", c.at, "like_count", 0);
    }

    private static JSONObject msgJson(Msg x) {
        return obj("id", x.id, "fromId", x.from, "toId", x.to, "content", x.content, "createdAt", x.at);
    }
}
