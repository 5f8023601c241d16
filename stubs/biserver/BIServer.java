/*
 * Stands in for the app's REST server: a small working replacement of the v2/... API that
 * BIRestService.BIRestApi (Retrofit) and BIWebService.uploadImage (multipart) talk to, built on
 * the JDK's com.sun.net.httpserver and Gson. State lives in memory (Store), seeded from
 * seed.json beside this file. Binds 127.0.0.1 only.
 *
 * Start: java -cp <classes>:<gson.jar> biserver.BIServer [port, default 8099] [seed, default stubs/biserver/seed.json]
 * In tests: BIServer s = BIServer.start(0, new File("stubs/biserver/seed.json")); ... s.baseUrl(); s.stop();
 */
package biserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class BIServer {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Object NO_CONTENT = new Object();

    private final HttpServer http;
    private final ExecutorService pool;
    private final Store store;
    private final String baseUrl;
    private final Map<String, Integer> requestCounts = new ConcurrentHashMap<>();
    private final Map<String, String> keepFullSizeImage = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        File seed = new File(args.length > 1 ? args[1] : "stubs/biserver/seed.json");
        BIServer server = start(port, seed);
        System.out.println("BIServer (stand-in for the app's REST server) at " + server.baseUrl());
        Thread.currentThread().join();
    }

    /** Starts on 127.0.0.1:port (0 = a free port), seeded from the given file. */
    public static BIServer start(int port, File seed) {
        try {
            return new BIServer(port, seed);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private BIServer(int port, File seed) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        try (Reader r = new InputStreamReader(Files.newInputStream(seed.toPath()), StandardCharsets.UTF_8)) {
            store = new Store(baseUrl, GSON.fromJson(r, JsonElement.class));
        }
        pool = Executors.newCachedThreadPool(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "biserver");
                t.setDaemon(true);
                return t;
            }
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** E.g. "http://127.0.0.1:PORT/"; the app's v2/... paths are relative to it. */
    public String baseUrl() {
        return baseUrl;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Every access token issued so far stops working (401, or the errorCode 1003 answer); refresh still works. */
    public void expireAccessTokens() {
        store.expireAccessTokens();
    }

    /** Every refresh token issued so far stops working, so a refresh fails (401). */
    public void revokeRefreshTokens() {
        store.revokeRefreshTokens();
    }

    /** true: an expired token gets HTTP 200 with {"errorCode":1003,...}; false (default): HTTP 401. */
    public void setExpiryAsErrorCode1003(boolean on) {
        store.setExpiryAsErrorCode1003(on);
    }

    /** Removes every post (test hook: an empty feed). */
    public void removeAllPosts() {
        store.removeAllPosts();
    }

    /** Push registrations: registrationId -> {userId, Handle, Platform}. */
    public Map<String, String[]> pushRegistrations() {
        return store.pushRegistrations();
    }

    /** How many requests came for the method and path, such as ("GET", "/v2/Notifications"). */
    public int requests(String method, String path) {
        return requestCounts.getOrDefault(method + " " + path, 0);
    }

    /** The KeepFullSizeImage value that came with the upload stored at url, or null. */
    public String keepFullSizeImage(String url) {
        return keepFullSizeImage.get(url);
    }

    private void handle(HttpExchange ex) throws IOException {
        requestCounts.merge(ex.getRequestMethod() + " " + ex.getRequestURI().getRawPath(), 1, Integer::sum);
        try {
            List<String> seg = new ArrayList<>();
            for (String s : ex.getRequestURI().getRawPath().split("/"))
                if (!s.isEmpty()) seg.add(URLDecoder.decode(s, "UTF-8"));
            Req r = new Req(ex, seg, readAll(ex.getRequestBody()));
            if (r.is("GET", "images/*")) {
                Store.Image img = store.image(r.p[0]);
                if (img == null) throw new Store.ApiError(404, "No such image");
                ex.getResponseHeaders().set("Content-Type", img.type);
                ex.sendResponseHeaders(200, img.data.length);
                ex.getResponseBody().write(img.data);
                return;
            }
            if (seg.isEmpty() || !seg.get(0).equalsIgnoreCase("v2")) throw new Store.ApiError(404, "Not found");
            r.seg = seg.subList(1, seg.size());
            Object out = route(r);
            if (out == NO_CONTENT) ex.sendResponseHeaders(204, -1);
            else send(ex, 200, (JsonElement) out);
        } catch (Store.ApiError e) {
            JsonObject o = new JsonObject();
            o.addProperty("success", false);
            o.addProperty("errorCode", e.code);
            o.addProperty("message", e.getMessage());
            o.addProperty("errorMessage", e.getMessage());
            send(ex, e.status, o);
        } catch (RuntimeException e) {
            e.printStackTrace();
            JsonObject o = new JsonObject();
            o.addProperty("success", false);
            o.addProperty("errorCode", 500);
            o.addProperty("errorMessage", String.valueOf(e));
            send(ex, 500, o);
        } finally {
            ex.close();
        }
    }

    private Object route(Req r) throws IOException {
        if (r.is("POST", "Authentication")) return store.signIn(Store.str(r.obj(), "username"), Store.str(r.obj(), "password"));
        if (r.is("POST", "Authentication/Code")) return store.signInWithCode(Store.str(r.obj(), "code"));
        if (r.is("POST", "Authentication/Refresh")) return store.refresh(Store.str(r.obj(), "refreshToken"));

        String auth = r.ex.getRequestHeaders().getFirst("Authorization");
        String bearer = auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7) ? auth.substring(7).trim() : null;
        // A device is unregistered when its sign-in has lapsed: an expired token still names its user here.
        if (r.is("DELETE", "PushRegistration/*")) {
            store.deletePush(store.tokenOwner(bearer), r.p[0]);
            return NO_CONTENT;
        }
        String me = store.authenticate(bearer);

        if (r.is("GET", "Profile/*")) return store.profile(me, r.p[0]);
        if (r.is("GET", "Profile/*/Attributes")) return store.attributes(r.p[0]);
        if (r.is("POST", "Profile/UpdateAttributes")) {
            JsonElement e = r.json();
            if (!e.isJsonArray()) throw new Store.ApiError(400, "A JSON array is expected");
            return store.updateAttributes(me, e.getAsJsonArray());
        }
        if (r.is("GET", "Profile/*/DirectReports")) return store.directReports(r.p[0], r.i("offset", 0), r.i("limit", 100));
        if (r.is("GET", "Profile/*/Activity")) return store.profileActivity(me, r.p[0], r.i("offset", 0), r.i("limit", 30));
        if (r.is("GET", "Profile/*/Achievements")) return store.achievements(r.p[0]);
        if (r.is("POST", "Profile/UpdatePassword")) return store.updatePassword(me, r.obj());
        if (r.is("POST", "Profile/UpdateProfileImage")) {
            String url = upload(r);
            store.setPhoto(me, url);
            return uploaded(url);
        }
        if (r.is("POST", "image/upload")) return uploaded(upload(r));

        if (r.is("GET", "ActivityFilter")) return store.filters();
        if (r.is("GET", "Activity/Filter/*")) return store.feed(me, r.p[0], r.i("offset", 0), r.i("limit", 10), r.q.get("searchterm"));
        if (r.is("GET", "Activity/*")) return store.activity(me, r.p[0]);
        if (r.is("POST", "Activity/*/Like")) return store.like(me, r.p[0]);
        if (r.is("DELETE", "Activity/*/Like")) {
            store.unlike(me, r.p[0]);
            return NO_CONTENT;
        }
        if (r.is("POST", "Activity/*/Share")) return store.share(me, r.p[0], r.obj());
        if (r.is("POST", "Activity/*/Comment")) return store.addComment(me, r.p[0], r.obj());
        if (r.is("PUT", "Activity/*/Comment/*")) return store.editComment(me, r.p[0], r.p[1], r.obj());
        if (r.is("DELETE", "Activity/*/Comment/*")) {
            store.deleteComment(me, r.p[0], r.p[1]);
            return NO_CONTENT;
        }

        if (r.is("POST", "Post/Submission")) return store.submit(me, r.obj());
        if (r.is("POST", "Post/Resubmission")) return store.resubmit(me, r.obj());
        if (r.is("POST", "Post/Publish")) return store.publish(me, r.obj());
        if (r.is("POST", "Post/Return")) return store.returnPost(me, r.obj());
        if (r.is("DELETE", "Post/Remove/*")) {
            store.removePost(me, r.p[0]);
            return NO_CONTENT;
        }
        if (r.is("GET", "Post/*")) return store.post(me, r.p[0]);

        if (r.is("GET", "Notifications")) return store.notifications(me, r.i("offset", 0), r.i("limit", 10));
        if (r.is("PUT", "Notifications/ReadAll")) {
            store.readAll(me);
            return NO_CONTENT;
        }
        if (r.is("PUT", "Notifications/*/read")) {
            store.readNotification(me, r.p[0]);
            return NO_CONTENT;
        }
        if (r.is("DELETE", "Notifications/DeleteAll")) {
            store.deleteAll(me);
            return NO_CONTENT;
        }
        if (r.is("DELETE", "Notifications/*")) {
            store.deleteNotification(me, r.p[0]);
            return NO_CONTENT;
        }

        if (r.is("POST", "PushRegistration")) return store.createPush(me);
        if (r.is("PUT", "PushRegistration/*")) return store.updatePush(me, r.p[0], r.obj());

        if (r.is("GET", "Achievement/*/Earners")) return store.earners(r.p[0]);
        if (r.is("GET", "Form/All")) return store.forms();
        if (r.is("GET", "UserSearch")) return store.userSearch(me, r.q.get("searchTerms"), r.i("offset", 0), r.i("limit", 20));
        throw new Store.ApiError(404, "No such endpoint");
    }

    private static JsonObject uploaded(String url) {
        JsonObject o = new JsonObject();
        o.addProperty("url", url);
        o.addProperty("urlFullSize", url);
        return o;
    }

    /**
     * Stores the image of a multipart upload ("File" or "image" part), notes its "KeepFullSizeImage"
     * field, and gives its URL on this server.
     */
    private String upload(Req r) {
        String ct = r.ex.getRequestHeaders().getFirst("Content-Type");
        int at = ct == null ? -1 : ct.toLowerCase(Locale.ROOT).indexOf("boundary=");
        if (at < 0) throw new Store.ApiError(400, "A multipart/form-data body is expected");
        String boundary = "--" + ct.substring(at + 9).split(";")[0].replace("\"", "").trim();
        String body = new String(r.body, StandardCharsets.ISO_8859_1);
        String[] chosen = null; // {name, filename, contentType, content}
        String keep = null;
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int sep = part.indexOf("\r\n\r\n");
            if (sep < 0) continue;
            String head = part.substring(0, sep), content = part.substring(sep + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            String name = param(head, "name"), filename = param(head, "filename");
            if (filename == null && "KeepFullSizeImage".equalsIgnoreCase(name)) keep = content;
            if (filename == null || content.isEmpty()) continue;
            String type = null;
            for (String line : head.split("\r\n"))
                if (line.toLowerCase(Locale.ROOT).startsWith("content-type:")) type = line.substring(13).trim();
            String[] p = {name, filename, type, content};
            if (chosen == null || !"KeepFullSizeImage".equalsIgnoreCase(name) && "KeepFullSizeImage".equalsIgnoreCase(chosen[0])) chosen = p;
        }
        if (chosen == null) throw new Store.ApiError(422, "No image in the upload");
        String fn = chosen[1].toLowerCase(Locale.ROOT);
        String ext = fn.endsWith(".png") ? ".png" : fn.endsWith(".gif") ? ".gif" : ".jpg";
        String type = chosen[2] != null ? chosen[2] : ext.equals(".jpg") ? "image/jpeg" : "image/" + ext.substring(1);
        String url = store.saveImage(chosen[3].getBytes(StandardCharsets.ISO_8859_1), type, ext);
        if (keep != null) keepFullSizeImage.put(url, keep);
        return url;
    }

    private static String param(String head, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i);\\s*" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static void send(HttpExchange ex, int status, JsonElement body) throws IOException {
        byte[] b = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        ex.getResponseBody().write(b);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** One request: method, path segments after v2/, query, body; is() matches a path pattern ("*" captures into p). */
    private static final class Req {
        final HttpExchange ex;
        final String method;
        final byte[] body;
        final Map<String, String> q = new HashMap<>();
        List<String> seg;
        String[] p;

        Req(HttpExchange ex, List<String> seg, byte[] body) throws IOException {
            this.ex = ex;
            this.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            this.seg = seg;
            this.body = body;
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null)
                for (String kv : raw.split("&")) {
                    int eq = kv.indexOf('=');
                    if (eq > 0) q.put(URLDecoder.decode(kv.substring(0, eq), "UTF-8"), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
                }
        }

        boolean is(String m, String pattern) {
            String[] ps = pattern.split("/");
            if (!m.equals(method) || ps.length != seg.size()) return false;
            List<String> caps = new ArrayList<>();
            for (int i = 0; i < ps.length; i++) {
                if (ps[i].equals("*")) caps.add(seg.get(i));
                else if (!ps[i].equalsIgnoreCase(seg.get(i))) return false;
            }
            p = caps.toArray(new String[0]);
            return true;
        }

        int i(String key, int dflt) {
            try {
                return q.containsKey(key) ? Integer.parseInt(q.get(key)) : dflt;
            } catch (NumberFormatException e) {
                throw new Store.ApiError(400, "Bad number for " + key);
            }
        }

        JsonElement json() {
            String s = new String(body, StandardCharsets.UTF_8).trim();
            if (s.isEmpty()) return JsonNull.INSTANCE;
            try {
                return GSON.fromJson(s, JsonElement.class);
            } catch (JsonParseException e) {
                throw new Store.ApiError(400, "Malformed JSON");
            }
        }

        JsonObject obj() {
            JsonElement e = json();
            if (!e.isJsonObject()) throw new Store.ApiError(400, "A JSON object is expected");
            return e.getAsJsonObject();
        }
    }
}
