// Stand-in server for Instagram's private API, its public profile pages, the app maker's server and
// VK's API (none of them is reachable here). Works from stubs/server/data.json and from what the app
// does to it (logins, follows, unfollows, likes). HTTPS localhost:18443 serves /api/v1/ (Instagram's
// private API); HTTP localhost:18080 serves /web/, /api/*.php, /vk/method/, /pic/ and /files/.
// The HTTPS side is a small socket loop, not com.sun.net.httpserver, because that one rewrites the
// header name "Set-Cookie" to "Set-cookie", and Instagram.getCookie matches the name case-sensitively.
package standin;

import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import javax.net.ssl.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.Executors;

public class StandInServer {

    static final String DATA = "stubs/server/data.json", KEYSTORE = "target/standin.jks", PASS = "standin";
    static final String WEB = "http://localhost:18080";
    static final int PAGE = 5;
    static final String NOT_FOUND = "The link you followed may be broken, or the page may have been removed.";
    static final String NO_TAG = "<h2>Sorry, this page isn&#39;t available.</h2>";
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGNoaGgAAAMEAYFL09IQAAAAAElFTkSuQmCC");

    private static StandInServer instance;

    /** Account of the data file. */
    static final class Acc {
        String name, pass, pk, full, bio, url;
        boolean priv, business, back;
        final Set<String> following = new LinkedHashSet<>();
    }

    /** Post of the data file, newest first in every list. */
    static final class Post {
        String id, code, owner, place;
        long taken;
        List<Object> tags;
        final Set<String> likers = new LinkedHashSet<>();
        JSONArray comments;
    }

    /** One reply, written the same way by both listeners. */
    static final class Res {
        final int code; final String type; final byte[] body; final List<String> cookies = new ArrayList<>();
        Res(int code, String type, byte[] body) { this.code = code; this.type = type; this.body = body; }
    }

    private final Map<String, Acc> accounts = new LinkedHashMap<>();   // lower-case username -> account
    private final Map<String, Post> posts = new LinkedHashMap<>();
    private final Set<String> requests = new HashSet<>();              // "from>to" follow requests to private accounts
    private final Map<String, String> sessions = new HashMap<>();      // sessionid -> username
    private final Map<String, String[]> subscribers = new HashMap<>(); // DeviceID -> {NAME, EMAIL}
    private JSONObject data;
    private long loaded;

    public static synchronized StandInServer start() throws Exception {
        if (instance != null) return instance;
        SSLContext ssl = trust();
        StandInServer s = new StandInServer();
        s.reset();
        ServerSocket https = ssl.getServerSocketFactory().createServerSocket(18443, 50, InetAddress.getByName("localhost"));
        daemon(() -> { while (true) { Socket c = https.accept(); daemon(() -> s.exchange(c)); } });
        HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 18080), 0);
        http.createContext("/", ex -> {
            try {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                Res r = s.handle(ex.getRequestURI().getRawPath(), ex.getRequestURI().getRawQuery(), body,
                        String.join(";", ex.getRequestHeaders().getOrDefault("Cookie", List.of())));
                ex.getResponseHeaders().set("Content-Type", r.type);
                ex.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
                ex.getResponseBody().write(r.body);
            } finally {
                ex.close();
            }
        });
        http.setExecutor(Executors.newCachedThreadPool(run -> { Thread t = new Thread(run); t.setDaemon(true); return t; }));
        Thread starter = new Thread(http::start); // a daemon starter makes the dispatcher a daemon: it never holds the JVM open
        starter.setDaemon(true);
        starter.start();
        starter.join();
        return instance = s;
    }

    public static void main(String[] a) throws Exception {
        start();
        System.out.println("stand-in server: https://localhost:18443/api/v1/ and http://localhost:18080/");
        Thread.currentThread().join();
    }

    interface Job { void run() throws Exception; }

    private static void daemon(Job job) {
        Thread t = new Thread(() -> { try { job.run(); } catch (Exception ignored) { } });
        t.setDaemon(true);
        t.start();
    }

    /** Makes the localhost certificate once, serves with it and makes this JVM trust it. */
    private static SSLContext trust() throws Exception {
        File jks = new File(KEYSTORE);
        if (!jks.exists()) {
            jks.getAbsoluteFile().getParentFile().mkdirs();
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-storetype", "PKCS12",
                    "-keystore", jks.getPath(), "-storepass", PASS, "-keypass", PASS).inheritIO().start();
            if (p.waitFor() != 0) throw new IOException("keytool failed");
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(jks)) { ks.load(in, PASS.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASS.toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        SSLContext.setDefault(ctx);
        HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
        HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> host.equals("localhost") || host.equals("127.0.0.1"));
        return ctx;
    }

    /** One HTTP/1.1 request on the HTTPS socket: request line, headers, Content-Length body; then close. */
    private void exchange(Socket s) throws Exception {
        // Only one request is read per connection, and its body only by Content-Length: a chunked
        // body is read as empty, and a second request on the same socket is never answered.
        try (s) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            String[] line = readLine(in).split(" ");
            int len = 0;
            StringBuilder cookie = new StringBuilder();
            for (String h; !(h = readLine(in)).isEmpty(); ) {
                int c = h.indexOf(':');
                String k = h.substring(0, c).trim(), v = h.substring(c + 1).trim();
                if (k.equalsIgnoreCase("Content-Length")) len = Integer.parseInt(v);
                if (k.equalsIgnoreCase("Cookie")) cookie.append(v).append(';');
            }
            String body = new String(in.readNBytes(len), StandardCharsets.UTF_8);
            int q = line[1].indexOf('?');
            Res r = handle(q < 0 ? line[1] : line[1].substring(0, q), q < 0 ? null : line[1].substring(q + 1), body, cookie.toString());
            StringBuilder head = new StringBuilder("HTTP/1.1 " + r.code + (r.code == 200 ? " OK" : " Error")
                    + "\r\nContent-Type: " + r.type + "\r\nContent-Length: " + r.body.length + "\r\nConnection: close\r\n");
            for (String c : r.cookies) head.append("Set-Cookie: ").append(c).append("\r\n");
            OutputStream out = s.getOutputStream();
            out.write((head + "\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(r.body);
            out.flush();
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int b; (b = in.read()) != -1 && b != '\n'; ) if (b != '\r') sb.append((char) b);
        return sb.toString();
    }

    // ---------------------------------------------------------------- state

    /** Reloads data.json: all follows, likes, requests and subscriptions go back to the file's. */
    public synchronized void reset() throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA)), StandardCharsets.UTF_8));
        loaded = System.currentTimeMillis() / 1000;
        accounts.clear(); posts.clear(); requests.clear(); subscribers.clear();
        JSONArray acc = data.getJSONArray("accounts");
        for (int i = 0; i < acc.length(); i++) {
            JSONObject j = acc.getJSONObject(i);
            Acc a = new Acc();
            a.name = j.getString("username"); a.pass = j.getString("password"); a.pk = j.getString("pk");
            a.full = j.optString("full_name"); a.bio = j.optString("biography"); a.url = j.optString("external_url");
            a.priv = j.optBoolean("private"); a.business = j.optBoolean("business"); a.back = j.optBoolean("follows_back");
            for (Object f : strings(j.optJSONArray("following"))) a.following.add((String) f);
            accounts.put(a.name.toLowerCase(), a);
        }
        JSONArray ps = data.getJSONArray("posts");
        for (int i = 0; i < ps.length(); i++) {
            JSONObject j = ps.getJSONObject(i);
            Post p = new Post();
            p.id = j.getString("id"); p.code = j.getString("code"); p.owner = j.getString("owner");
            // Post times are computed from hours_ago back from the moment data.json was loaded, so
            // they move forward with each reset instead of being fixed as on the real service. For
            // example, hours_ago 2 gives taken = loaded - 7200.
            p.place = j.optString("place"); p.taken = loaded - j.getLong("hours_ago") * 3600;
            for (Object l : strings(j.optJSONArray("likers"))) p.likers.add((String) l);
            p.tags = strings(j.optJSONArray("tags"));
            p.comments = j.optJSONArray("comments") == null ? new JSONArray() : j.getJSONArray("comments");
            posts.put(p.id, p);
        }
    }

    public synchronized boolean follows(String fromUsername, String toUsername) {
        Acc a = accounts.get(fromUsername.toLowerCase());
        return a != null && a.following.contains(toUsername.toLowerCase());
    }

    public synchronized boolean liked(String username, String mediaId) {
        Post p = posts.get(mediaId);
        return p != null && p.likers.contains(username.toLowerCase());
    }

    /** {NAME, EMAIL} that welcome.php recorded for the device, or null. */
    public synchronized String[] subscriber(String deviceId) {
        return subscribers.get(deviceId);
    }

    private static List<Object> strings(JSONArray a) throws JSONException {
        List<Object> l = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) l.add(a.get(i));
        return l;
    }

    private Acc byPk(String pk) {
        for (Acc a : accounts.values()) if (a.pk.equals(pk)) return a;
        return null;
    }

    private List<Acc> followers(Acc b) {
        List<Acc> l = new ArrayList<>();
        for (Acc a : accounts.values()) if (a.following.contains(b.name)) l.add(a);
        return l;
    }

    private List<Post> postsWhere(java.util.function.Predicate<Post> keep) {
        List<Post> l = new ArrayList<>();
        for (Post p : posts.values()) if (keep.test(p)) l.add(p);
        l.sort((x, y) -> Long.compare(y.taken, x.taken));
        return l;
    }

    private boolean visible(Acc me, Acc a) {
        return !a.priv || a == me || (me != null && me.following.contains(a.name));
    }

    // ---------------------------------------------------------------- routing

    synchronized Res handle(String path, String query, String body, String cookie) {
        try {
            Map<String, String> form = form(body);
            form.putAll(form(query));
            if (path.startsWith("/api/v1/")) return instagram(path.substring(8), form, cookie);
            if (path.startsWith("/web/")) return web(path.substring(5), form);
            if (path.startsWith("/api/")) return maker(path.substring(5), form);
            if (path.startsWith("/vk/method/")) return vk(path.substring(11), form);
            if (path.startsWith("/pic/")) return new Res(200, "image/png", PNG);
            if (path.equals("/files/instaflow.apk") && new File(data.getJSONObject("maker").optString("apk", "-")).isFile())
                return new Res(200, "application/vnd.android.package-archive",
                        Files.readAllBytes(Paths.get(data.getJSONObject("maker").getString("apk"))));
            return text(404, "Not found");
        } catch (Exception e) {
            return text(500, String.valueOf(e));
        }
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
                  i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    static JSONObject o(Object... kv) throws JSONException {
        JSONObject j = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) j.put((String) kv[i], kv[i + 1]);
        return j;
    }

    static Res json(int code, Object j) {
        return new Res(code, "application/json; charset=utf-8", j.toString().getBytes(StandardCharsets.UTF_8));
    }

    static Res text(int code, String t) {
        return new Res(code, "text/html; charset=utf-8", t.getBytes(StandardCharsets.UTF_8));
    }

    static Res fail(String message) throws JSONException {
        return json(400, o("status", "fail", "message", message));
    }

    // ---------------------------------------------------------------- Instagram private API

    /** The signed body's JSON: signed_body=<hmac>.<JSON>, unverified. */
    private static JSONObject signed(Map<String, String> form) {
        String s = form.getOrDefault("signed_body", "");
        try { return new JSONObject(s.substring(s.indexOf('.') + 1)); } catch (Exception e) { return new JSONObject(); }
    }

    private Acc caller(String cookie, JSONObject body) throws Exception {
        for (String c : cookie.split(";")) {
            c = c.trim();
            if (c.startsWith("sessionid=") && sessions.containsKey(c.substring(10)))
                return accounts.get(sessions.get(c.substring(10)));
        }
        // Without a session cookie, a caller is also recognised when the signed body's guid equals
        // the MD5 hex of its lower-cased username followed by its password. The real service
        // relies on its session instead.
        for (Acc a : accounts.values())
            if (md5(a.name.toLowerCase() + a.pass).equalsIgnoreCase(body.optString("guid"))) return a;
        return null;
    }

    private static String md5(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private JSONObject user(Acc a) throws JSONException {
        return o("pk", a.pk, "", a.pk, "username", a.name, "full_name", a.full, "is_private", a.priv,
                "profile_pic_url", WEB + "/pic/" + a.name + ".png");
    }

    private JSONObject item(Post p, Acc me) throws JSONException {
        return o("id", p.id, "", p.id, "pk", p.id, "code", p.code, "taken_at", p.taken, "device_timestamp", p.taken * 1000,
                "user", user(accounts.get(p.owner)), "has_liked", me != null && p.likers.contains(me.name),
                "like_count", p.likers.size(), "comment_count", p.comments.length());
    }

    /** One page of PAGE entries from offset max_id, with the "more" flag under "" and big_list. */
    private JSONObject page(List<?> all, String maxId, String key, Acc me, boolean keepCursor) throws JSONException {
        // max_id is read as a plain list offset, not as an opaque cursor. With 12 entries: no
        // max_id gives entries 0 to 4 and next_max_id "5"; "5" gives 5 to 9 and "10"; "10" gives
        // 10 and 11, more is false, and next_max_id is "" unless keepCursor, which gives "12".
        int from = maxId != null && maxId.matches("\\d+") ? Integer.parseInt(maxId) : 0;
        int to = Math.min(all.size(), from + PAGE);
        JSONArray a = new JSONArray();
        for (int i = from; i < to; i++) a.put(all.get(i) instanceof Post ? item((Post) all.get(i), me) : user((Acc) all.get(i)));
        boolean more = to < all.size();
        return o("status", "", key, a, "", more, "big_list", more, "more_available", more,
                "next_max_id", more || keepCursor ? String.valueOf(Math.max(to, from)) : "");
    }

    private Res instagram(String method, Map<String, String> form, String cookie) throws Exception {
        JSONObject body = signed(form);
        String[] s = method.replaceAll("/+$", "").split("/");
        for (int i = 0; i < s.length; i++) s[i] = URLDecoder.decode(s[i], StandardCharsets.UTF_8);
        String op = s[0] + "/" + (s.length > 1 ? s[1] : "");
        String maxId = form.get("max_id");

        if (op.equals("accounts/login")) {
            Acc a = accounts.get(body.optString("username").toLowerCase());
            if (a == null) return fail("The username you entered doesn't appear to belong to an account.");
            if (!a.pass.equals(body.optString("password"))) return fail("The password you entered is incorrect.");
            String token = UUID.randomUUID().toString().replace("-", "");
            sessions.put(token, a.name);
            Res r = json(200, o("status", "ok", "logged_in_user", user(a)));
            r.cookies.add("sessionid=" + token + "; Path=/");
            r.cookies.add("ds_user_id=" + a.pk + "; Path=/");
            return r;
        }
        Acc me = caller(cookie, body);
        if (me == null) return json(403, o("status", "fail", "message", "login_required"));

        switch (op) {
            case "accounts/logout":
                sessions.values().removeIf(me.name::equals);
                return json(200, o("status", "ok"));
            case "users/search": {
                JSONArray a = new JSONArray();
                String q = form.getOrDefault("query", "").toLowerCase();
                for (Acc x : accounts.values()) if (x.name.contains(q)) a.put(user(x));
                return json(200, o("status", "", "num_results", a.length(), "users", a));
            }
            case "tags/search": {
                String q = form.getOrDefault("q", "").toLowerCase().trim();
                JSONArray a = new JSONArray();
                for (Map.Entry<String, List<Post>> t : tags().entrySet())
                    if (t.getKey().contains(q)) a.put(o("name", t.getKey(), "media_count", t.getValue().size()));
                return json(200, o("status", "", "results", a));
            }
            case "feed/timeline":
                return json(200, page(postsWhere(p -> me.following.contains(p.owner)), maxId, "items", me, false));
        }
        if (s.length < 3) return text(404, NO_TAG);

        if (s[0].equals("friendships") && (s[1].equals("create") || s[1].equals("destroy") || s[1].equals("show"))) {
            Acc t = byPk(s[2]);
            if (t == null) return fail("User not found");
            if (s[1].equals("create")) {
                // A request to a private account is only recorded and never accepted, so no reply
                // ever turns it into a follow, unlike the real service, where the owner can
                // approve it.
                if (t.priv && !me.following.contains(t.name)) requests.add(me.name + ">" + t.name);
                else {
                    me.following.add(t.name);
                    // An account marked follows_back follows the caller at once, with no action of
                    // its own.
                    if (t.back) t.following.add(me.name);
                }
            } else if (s[1].equals("destroy")) {
                me.following.remove(t.name);
                requests.remove(me.name + ">" + t.name);
            }
            JSONObject f = o("following", me.following.contains(t.name), "followed_by", t.following.contains(me.name),
                    "outgoing_request", requests.contains(me.name + ">" + t.name), "is_private", t.priv);
            if (s[1].equals("show")) return json(200, f.put("status", "ok"));
            return json(200, o("status", "", "friendship_status", f));
        }
        if (s[0].equals("friendships")) {
            Acc t = byPk(s[1]);
            if (t == null) return fail("User not found");
            if (!visible(me, t)) return fail("Not authorized to view user");
            List<Acc> l = s[2].equals("followers") ? followers(t) : new ArrayList<>();
            if (s[2].equals("following")) for (String n : t.following) l.add(accounts.get(n));
            return json(200, page(l, maxId, "users", me, false));
        }
        if (s[0].equals("users") && s[2].equals("info")) {
            Acc t = byPk(s[1]);
            if (t == null) return text(404, "<h2>Sorry, this page isn&#39;t available.</h2><p>" + NOT_FOUND + "</p>");
            JSONObject u = user(t).put("is_business", t.business).put("external_url", t.url).put("biography", t.bio)
                    .put("media_count", postsWhere(p -> p.owner.equals(t.name)).size())
                    .put("following_count", t.following.size()).put("follower_count", followers(t).size());
            return json(200, o("status", "", "user", u));
        }
        if (s[0].equals("media")) {
            Post p = posts.get(s[1]);
            if (p == null) return fail("Invalid media_id " + s[1]);
            switch (s[2]) {
                // Only like changes a post. Other actions on a post, unlike among them, match no
                // case here and end in the 404 page below.
                case "like":
                    p.likers.add(me.name);
                    return json(200, o("status", "ok"));
                case "info": {
                    JSONObject it = item(p, me);
                    if (!p.place.isEmpty()) it.put("location", o("pk", p.place, "facebook_places_id", p.place, "name", placeName(p.place)));
                    return json(200, o("status", "", "num_results", 1, "items", new JSONArray().put(it)));
                }
                case "likers": {
                    JSONArray a = new JSONArray();
                    for (String n : p.likers) a.put(user(accounts.get(n)));
                    return json(200, o("status", "", "user_count", a.length(), "users", a));
                }
                case "comments": {
                    JSONArray a = new JSONArray();
                    for (int i = 0; i < p.comments.length(); i++) {
                        JSONArray c = p.comments.getJSONArray(i);
                        // Comment ids are built rather than stored: the third comment (index 2) of
                        // post "17" gets pk "1702", where the real service gives each comment its
                        // own id.
                        a.put(o("pk", p.id + "0" + i, "text", c.getString(1), "user", user(accounts.get(c.getString(0)))));
                    }
                    return json(200, o("status", "", "comment_count", a.length(), "comments", a));
                }
            }
        }
        if (op.equals("feed/user")) {
            Acc t = byPk(s[2]);
            if (t == null) return fail("User not found");
            if (!visible(me, t)) return fail("Not authorized to view user");
            return json(200, page(postsWhere(p -> p.owner.equals(t.name)), maxId, "items", me, false));
        }
        if (op.equals("feed/tag")) {
            List<Post> l = tags().get(s[2].toLowerCase());
            return l == null ? text(404, NO_TAG) : json(200, page(l, maxId, "items", me, false));
        }
        if (op.equals("feed/location")) {
            if (placeName(s[2]) == null) return fail("Location not found");
            return json(200, page(postsWhere(p -> p.place.equals(s[2])), maxId, "items", me, true));
        }
        return text(404, NO_TAG);
    }

    /** tag name -> its posts, newest first. */
    private Map<String, List<Post>> tags() {
        Map<String, List<Post>> m = new TreeMap<>();
        for (Post p : postsWhere(x -> true)) for (Object t : p.tags) m.computeIfAbsent((String) t, k -> new ArrayList<>()).add(p);
        return m;
    }

    private String placeName(String id) throws JSONException {
        JSONArray pl = data.getJSONArray("places");
        for (int i = 0; i < pl.length(); i++)
            if (pl.getJSONObject(i).getString("facebook_places_id").equals(id)) return pl.getJSONObject(i).getString("name");
        return null;
    }

    // ---------------------------------------------------------------- public profile pages (scraper)

    private Res web(String path, Map<String, String> form) throws Exception {
        String[] s = path.replaceAll("/+$", "").split("/");
        if (s[0].equals("p") && s.length == 2) {
            // A post link answers with a small JSON object holding only the post id, not a post
            // page.
            for (Post p : posts.values()) if (p.code.equals(s[1])) return json(200, o("id", p.id));
            return text(404, NOT_FOUND);
        }
        Acc a = s.length >= 3 && s[1].equals("id") ? byPk(s[2]) : s.length >= 2 ? accounts.get(s[1].toLowerCase()) : null;
        if (!s[0].equals("users") || a == null) return text(404, NOT_FOUND);
        if (s.length == 3 && s[2].equals("media")) {
            int n = Integer.parseInt(form.getOrDefault("count", "12"));
            JSONArray items = new JSONArray();
            if (!a.priv) for (Post p : postsWhere(p -> p.owner.equals(a.name)))
                if (items.length() < n) items.put(o("id", p.id, "created_time", p.taken));
            return json(200, o("items", items));
        }
        return json(200, o("id", Long.parseLong(a.pk), "username", a.name, "full_name", a.full, "biography", a.bio,
                "external_url", a.url, "profile_pic_url", WEB + "/pic/" + a.name + ".png",
                "media_count", postsWhere(p -> p.owner.equals(a.name)).size(), "follows_count", a.following.size(),
                "followed_by_count", followers(a).size(), "is_private", a.priv, "is_business", a.business));
    }

    // ---------------------------------------------------------------- the app maker's server

    /** Records subscriptions and answers the newest version; confirms and grants nothing, ever. */
    private Res maker(String name, Map<String, String> f) throws Exception {
        switch (name) {
            case "welcome.php":
                subscribers.put(f.getOrDefault("DeviceID", ""), new String[]{f.get("NAME"), f.get("EMAIL")});
                return json(200, o("success", 1, "message", "Subscribed"));
            case "update.php":
                return json(200, o("success", 1, "message", "Newest version", "VERSION", data.getJSONObject("maker").getString("version"),
                        "URL_UPDATE", WEB + "/files/instaflow.apk"));
            case "registeruser.php":
                subscribers.putIfAbsent(f.getOrDefault("DeviceID", ""), new String[]{f.get("NAME"), f.get("EMAIL")});
                return json(200, o("success", 1, "message", "Registered"));
            case "getactiveemail.php":
            case "emailconfirmed.php":
                return json(200, o("success", 0, "message", "E-mail not confirmed"));
            case "welcomecheck.php":
            case "welcomeactivate.php":
                return json(200, o("success", 0, "message", "No welcome bonus"));
        }
        return text(404, "Not found");
    }

    // ---------------------------------------------------------------- VK API

    private Res vk(String method, Map<String, String> f) throws Exception {
        // No access token or version parameter is asked for or checked, though the real VK API
        // requires a token.
        JSONObject vk = data.getJSONObject("vk");
        switch (method) {
            case "groups.getById": {
                JSONObject g = group(f.get("group_id"));
                if (g == null) return vkError(100, "One of the parameters specified was missing or invalid: group_id is undefined");
                return json(200, o("response", new JSONArray().put(o("id", g.getInt("id"), "name", g.getString("name"),
                        "screen_name", g.getString("screen_name"), "members_count", members(g).size()))));
            }
            case "groups.getMembers": {
                JSONObject g = group(f.get("group_id"));
                if (g == null) return vkError(100, "One of the parameters specified was missing or invalid: group_id is undefined");
                List<JSONObject> all = members(g);
                int off = Integer.parseInt(f.getOrDefault("offset", "0")), n = Integer.parseInt(f.getOrDefault("count", "1000"));
                JSONArray items = new JSONArray();
                for (int i = off; i < Math.min(all.size(), off + n); i++) items.put(all.get(i));
                return json(200, o("response", o("count", all.size(), "items", items)));
            }
            case "users.search": {
                Map<Integer, JSONObject> found = new LinkedHashMap<>();
                JSONArray groups = vk.getJSONArray("groups");
                // The search covers only members of the groups in data.json, not all users, and
                // skips deactivated ones. A member of several groups counts once, under its first
                // id.
                for (int i = 0; i < groups.length(); i++)
                    for (JSONObject m : members(groups.getJSONObject(i)))
                        if (!m.has("deactivated") && matches(m, f)) found.putIfAbsent(m.getInt("id"), m);
                JSONArray items = new JSONArray();
                for (JSONObject m : found.values())
                    if (items.length() < Integer.parseInt(f.getOrDefault("count", "20"))) items.put(m);
                return json(200, o("response", o("count", found.size(), "items", items)));
            }
            case "database.getCountries":
                return json(200, o("response", find(vk.getJSONArray("countries"), f.get("code"), null, true)));
            case "database.getCities":
                return json(200, o("response", find(vk.getJSONArray("cities"), f.get("q"), f.getOrDefault("country_id", ""), false)));
            case "groups.search": {
                JSONArray items = new JSONArray(), groups = vk.getJSONArray("groups");
                for (int i = 0; i < groups.length(); i++) {
                    JSONObject g = groups.getJSONObject(i);
                    if (g.getString("name").toLowerCase().contains(f.getOrDefault("q", "").toLowerCase()))
                        items.put(o("id", g.getInt("id"), "name", g.getString("name"), "screen_name", g.getString("screen_name")));
                }
                return json(200, o("response", o("count", items.length(), "items", items)));
            }
        }
        return vkError(3, "Unknown method passed");
    }

    private static Res vkError(int code, String msg) throws JSONException {
        return json(200, o("error", o("error_code", code, "error_msg", msg)));
    }

    /** Countries by exact title (the app sends the name as "code"; none = all), cities by title prefix and country. */
    private static JSONObject find(JSONArray all, String name, String country, boolean exact) throws JSONException {
        JSONArray items = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject x = all.getJSONObject(i);
            String t = x.getString("title").toLowerCase(), n = name == null ? "" : name.toLowerCase().trim();
            boolean hit = exact ? n.isEmpty() || t.equals(n) : t.startsWith(n);
            if (hit && (country == null || country.isEmpty() || country.equals(String.valueOf(x.getInt("country")))))
                items.put(o("id", x.getInt("id"), "title", x.getString("title")));
        }
        return o("count", items.length(), "items", items);
    }

    private JSONObject group(String id) throws JSONException {
        JSONArray groups = data.getJSONObject("vk").getJSONArray("groups");
        for (int i = 0; i < groups.length(); i++) {
            JSONObject g = groups.getJSONObject(i);
            if (String.valueOf(g.getInt("id")).equals(id) || g.getString("screen_name").equals(id)) return g;
        }
        return null;
    }

    /** The group's listed members, then "generate" members made by a fixed rule from its index i. */
    private List<JSONObject> members(JSONObject g) throws JSONException {
        List<JSONObject> l = new ArrayList<>();
        JSONArray given = g.getJSONArray("members");
        for (int i = 0; i < given.length(); i++) {
            JSONObject m = given.getJSONObject(i);
            if (m.has("deactivated")) { l.add(m); continue; }
            l.add(new JSONObject(m.toString()).put("photo_50", WEB + "/pic/vk" + m.getInt("id") + ".png")
                    .put("last_seen", loaded - 3600).put("city", o("id", m.getInt("city"))).put("country", o("id", m.getInt("country"))));
        }
        JSONArray cities = data.getJSONObject("vk").getJSONArray("cities");
        for (int i = 0; i < g.optInt("generate"); i++) {
            JSONArray names = g.getJSONArray("first_names"), interests = g.getJSONArray("interests");
            JSONObject city = cities.getJSONObject(i % cities.length());
            int id = g.getInt("id_from") + i;
            // Generated profiles follow from i alone. For example, i = 4 gives the fifth first
            // name (wrapping around the list), last name Fan4, sex 1, bdate "5.5" with no year,
            // online 1, last_seen 2400 s before load, relation 4, and an instagram field because i
            // is even.
            JSONObject m = o("id", id, "first_name", names.getString(i % names.length()), "last_name", "Fan" + i,
                    "sex", i % 2 == 0 ? 1 : 2, "bdate", (i % 28 + 1) + "." + (i % 12 + 1) + (i % 5 == 4 ? "" : "." + (1970 + i % 35)),
                    "city", o("id", city.getInt("id")), "country", o("id", city.getInt("country")), "online", i % 3 == 2 ? 0 : 1,
                    "last_seen", loaded - i * 600L, "photo_50", WEB + "/pic/vk" + id + ".png", "relation", i % 9,
                    "interests", interests.getString(i % interests.length()));
            if (i % 2 == 0) m.put("instagram", g.getString("instagram_prefix") + i);
            l.add(m);
        }
        return l;
    }

    /** users.search filters: q (name part), sex, age_from/age_to, city, country, online, has_photo (0 or absent = any). */
    private boolean matches(JSONObject m, Map<String, String> f) throws JSONException {
        String q = f.getOrDefault("q", "").toLowerCase();
        if (!(m.getString("first_name") + " " + m.getString("last_name")).toLowerCase().contains(q)) return false;
        if (!any(f, "sex", m.optInt("sex")) || !any(f, "online", m.optInt("online"))) return false;
        if (!any(f, "city", m.getJSONObject("city").getInt("id")) || !any(f, "country", m.getJSONObject("country").getInt("id"))) return false;
        if (num(f, "has_photo") > 0 && m.optString("photo_50").isEmpty()) return false;
        String[] d = m.optString("bdate").split("\\.");
        // Age is the current year minus the birth year, ignoring day and month, so someone whose
        // birth year is 35 years back counts as 35 even before the birthday. A bdate without a
        // year gives -1, which any age filter then excludes.
        int age = d.length == 3 ? Calendar.getInstance().get(Calendar.YEAR) - Integer.parseInt(d[2]) : -1;
        if ((num(f, "age_from") > 0 || num(f, "age_to") > 0) && age < 0) return false;
        return age < 0 || (age >= num(f, "age_from") && (num(f, "age_to") == 0 || age <= num(f, "age_to")));
    }

    private static int num(Map<String, String> f, String k) {
        try { return Integer.parseInt(f.getOrDefault(k, "0").trim()); } catch (NumberFormatException e) { return 0; }
    }

    private static boolean any(Map<String, String> f, String k, int v) {
        return num(f, k) == 0 || num(f, k) == v;
    }
}
