/*
 * Stands in for the app's REST server (BIRestService.BIRestApi and the BIWebService uploads):
 * the server's state, held in memory and seeded from seed.json. Every answer is built from this
 * state with the JSON keys of the app's models (com.fenlavo.brandintegrity.models.**).
 */
package biserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class Store {
    /** An error answer: HTTP status, the errorCode of the app's BaseRes, and its message. */
    static final class ApiError extends RuntimeException {
        final int status;
        final int code;

        ApiError(int status, String message) {
            this(status, status, message);
        }

        ApiError(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    // ---- seed shapes (keys of seed.json) and state ----
    static final class User {
        String id, username, password, activationCode, firstName, lastName, title, email, photo, managerId, aboutMe;
        int lifetimePoints, redeemablePoints;
        Map<String, String> attributes = new LinkedHashMap<>();

        String name() {
            return (nz(firstName) + " " + nz(lastName)).trim();
        }
    }

    static final class AttrDef {
        String id, name;
        boolean editable;
    }

    static final class Filter {
        String id, name, rule;
        boolean isDefault;
    }

    static final class SeedComment {
        String user, text;
        int minutesAgo;
    }

    static final class SeedShare {
        String user, comment;
        List<String> to = new ArrayList<>();
    }

    static final class SeedPost {
        String id, formId, author, title, description, imageUrl, photo, status, returnComment;
        int minutesAgo;
        List<String> recipients = new ArrayList<>(), categories = new ArrayList<>(), likes = new ArrayList<>();
        List<SeedComment> comments = new ArrayList<>();
        List<SeedShare> shares = new ArrayList<>();
    }

    static final class SeedEarner {
        String user;
        int times = 1, daysAgo;
    }

    static final class SeedAchievement {
        String id, name, description, iconUrl;
        Integer difficulty;
        List<SeedEarner> earners = new ArrayList<>();
        Map<String, Integer> progress = new HashMap<>();
    }

    static final class SeedNote {
        String user, title, description, relatedItemId;
        int type, minutesAgo;
        boolean unread;
    }

    static final class Seed {
        List<User> users = new ArrayList<>();
        List<AttrDef> attributeDefinitions = new ArrayList<>();
        List<Filter> activityFilters = new ArrayList<>();
        JsonArray forms = new JsonArray();
        List<SeedPost> posts = new ArrayList<>();
        List<SeedAchievement> achievements = new ArrayList<>();
        List<SeedNote> notifications = new ArrayList<>();
    }

    static final class Row {
        String recipientId, reviewerId, toAuthor = "", toRecipient = "";
        int status; // PostRecipientModel.PostReviewStatus: 0 pending, 1 published, 2 returned
        boolean commentPublic;
    }

    static final class Like {
        String id, userId;
        long date;
    }

    static final class Comment {
        String id, userId, text;
        long date;
        boolean isPublic;
    }

    static final class Share {
        String userId, comment;
        List<String> to;
        long date;
    }

    static final class Post {
        String id, formId, authorId, title = "", description = "", imageUrl = "", thumb = "", full = "";
        long delivered, modified, published;
        List<Row> rows = new ArrayList<>();
        List<String> categories = new ArrayList<>();
        List<Like> likes = new ArrayList<>();
        List<Comment> comments = new ArrayList<>();
        List<Share> shares = new ArrayList<>();

        boolean inFeed() {
            for (Row r : rows) if (r.status == 1) return true;
            return false;
        }

        int status() {
            boolean pub = false, pend = false;
            for (Row r : rows) {
                if (r.status == 2) return 2;
                if (r.status == 1) pub = true; else pend = true;
            }
            return pub && pend ? 3 : pub ? 1 : 0;
        }

        long feedDate() {
            return published > 0 ? published : delivered;
        }
    }

    static final class Note {
        String id, userId, title, description, relatedItemId;
        int type;
        long date;
        boolean isNew;
    }

    static final class Achievement {
        SeedAchievement def;
        Map<String, long[]> earned = new LinkedHashMap<>(); // userId -> {times, last}
    }

    static final class Image {
        final byte[] data;
        final String type;

        Image(byte[] data, String type) {
            this.data = data;
            this.type = type;
        }
    }

    private static final long MINUTE = 60000L, DAY = 24 * 60 * MINUTE;

    private final String base;
    private long seq = 1000;
    private boolean expiry1003;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final List<AttrDef> attrDefs;
    private final List<Filter> filters;
    private final JsonArray forms = new JsonArray();
    private final Set<String> reviewForms = new HashSet<>();
    private final Map<String, JsonObject> categories = new HashMap<>();
    private final Map<String, Post> posts = new LinkedHashMap<>();
    private final Map<String, Achievement> achievements = new LinkedHashMap<>();
    private final List<Note> notes = new ArrayList<>();
    private final Map<String, String> access = new HashMap<>(), refresh = new HashMap<>();
    private final Set<String> expired = new HashSet<>();
    private final Map<String, String[]> pushRegs = new LinkedHashMap<>(); // id -> {userId, handle, platform}
    private final Map<String, Image> images = new HashMap<>();

    Store(String base, JsonElement seedJson) {
        this.base = base;
        Seed seed = new Gson().fromJson(withImages(seedJson), Seed.class);
        long now = now();
        for (User u : seed.users) users.put(u.id, u);
        attrDefs = seed.attributeDefinitions;
        filters = seed.activityFilters;
        for (JsonElement e : seed.forms) {
            JsonObject f = e.getAsJsonObject();
            JsonElement review = f.remove("requiresReview");
            if (review != null && review.getAsBoolean()) reviewForms.add(f.get("id").getAsString());
            forms.add(f);
            for (JsonElement g : f.getAsJsonArray("categoryGroups"))
                for (JsonElement c : g.getAsJsonObject().getAsJsonArray("categoryOptions"))
                    categories.put(c.getAsJsonObject().get("id").getAsString(), c.getAsJsonObject());
        }
        for (SeedPost s : seed.posts) {
            Post p = new Post();
            p.id = s.id;
            p.formId = s.formId;
            p.authorId = s.author;
            p.title = nz(s.title);
            p.description = nz(s.description);
            p.imageUrl = nz(s.imageUrl);
            p.thumb = p.full = nz(s.photo);
            p.categories.addAll(s.categories);
            p.delivered = p.modified = now - s.minutesAgo * MINUTE;
            int status = "returned".equals(s.status) ? 2 : "pending".equals(s.status) ? 0 : 1;
            for (String rid : s.recipients) {
                Row r = new Row();
                r.recipientId = rid;
                String manager = users.get(rid).managerId;
                r.reviewerId = manager == null ? s.author : manager;
                r.status = status;
                if (status == 2) r.toAuthor = nz(s.returnComment);
                p.rows.add(r);
            }
            if (status == 1) p.published = p.delivered;
            for (String uid : s.likes) p.likes.add(like(uid, p.delivered + MINUTE));
            for (SeedComment c : s.comments) p.comments.add(comment(c.user, c.text, now - c.minutesAgo * MINUTE, true));
            for (SeedShare sh : s.shares) {
                Share share = new Share();
                share.userId = sh.user;
                share.to = sh.to;
                share.comment = nz(sh.comment);
                share.date = p.delivered + 2 * MINUTE;
                p.shares.add(share);
            }
            posts.put(p.id, p);
        }
        for (SeedAchievement s : seed.achievements) {
            Achievement a = new Achievement();
            a.def = s;
            for (SeedEarner e : s.earners) a.earned.put(e.user, new long[]{e.times, now - e.daysAgo * DAY});
            achievements.put(s.id, a);
        }
        for (SeedNote s : seed.notifications) {
            Note n = notify(s.user, s.type, s.title, s.description, s.relatedItemId);
            n.date = now - s.minutesAgo * MINUTE;
            n.isNew = s.unread;
        }
    }

    /** Seed strings "images/NAME" become URLs on this server, each served a placeholder image. */
    private JsonElement withImages(JsonElement e) {
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) en.setValue(withImages(en.getValue()));
        } else if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            for (int i = 0; i < a.size(); i++) a.set(i, withImages(a.get(i)));
        } else if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString() && e.getAsString().startsWith("images/")) {
            String name = e.getAsString().substring("images/".length());
            images.put(name, new Image(placeholderPng(name.hashCode()), "image/png"));
            return new JsonPrimitive(base + e.getAsString());
        }
        return e;
    }

    // ---- tokens ----
    synchronized JsonObject signIn(String username, String password) {
        for (User u : users.values())
            if (username != null && username.trim().equalsIgnoreCase(u.username) && nz(u.password).equals(password))
                return session(u, true);
        throw new ApiError(400, "Invalid Credentials");
    }

    synchronized JsonObject signInWithCode(String code) {
        for (User u : users.values())
            if (code != null && u.activationCode != null && code.trim().equalsIgnoreCase(u.activationCode))
                return session(u, true);
        throw new ApiError(400, "Invalid Credentials");
    }

    synchronized JsonObject refresh(String refreshToken) {
        String uid = refreshToken == null ? null : refresh.get(refreshToken);
        if (uid == null) throw new ApiError(401, "Invalid refresh token");
        return session(users.get(uid), false);
    }

    private JsonObject session(User u, boolean withUserInfo) {
        String at = UUID.randomUUID().toString().replace("-", ""), rt = UUID.randomUUID().toString().replace("-", "");
        access.put(at, u.id);
        refresh.put(rt, u.id);
        JsonObject o = new JsonObject();
        o.addProperty("AccessToken", at);
        o.addProperty("RefreshToken", rt);
        if (withUserInfo) {
            JsonObject info = new JsonObject();
            info.addProperty("UserId", u.id);
            o.add("UserInfo", info);
        }
        return o;
    }

    /** The signed-in user of a bearer token; 401 without a valid one, or an errorCode 1003 answer if so set. */
    synchronized String authenticate(String token) {
        String uid = token == null ? null : access.get(token);
        if (uid == null) throw new ApiError(401, "Unauthorized");
        if (expired.contains(token)) {
            if (expiry1003) throw new ApiError(200, 1003, "Token expired");
            throw new ApiError(401, "Token expired");
        }
        return uid;
    }

    /** The user a token was issued to, expired or not; 401 for an unknown token. */
    synchronized String tokenOwner(String token) {
        String uid = token == null ? null : access.get(token);
        if (uid == null) throw new ApiError(401, "Unauthorized");
        return uid;
    }

    synchronized void expireAccessTokens() {
        expired.addAll(access.keySet());
    }

    synchronized void revokeRefreshTokens() {
        refresh.clear();
    }

    synchronized void setExpiryAsErrorCode1003(boolean on) {
        expiry1003 = on;
    }

    // ---- profiles ----
    synchronized JsonObject profile(String me, String userId) {
        User u = user(userId);
        String id = u.id;
        int received = 0, written = 0, comments = 0, liked = 0, shared = 0;
        for (Post p : posts.values()) {
            if (p.inFeed() && p.authorId.equals(id)) written++;
            for (Row r : p.rows) if (r.status == 1 && r.recipientId.equals(id)) received++;
            for (Comment c : p.comments) if (c.userId.equals(id)) comments++;
            for (Like l : p.likes) if (l.userId.equals(id)) liked++;
            for (Share s : p.shares) if (s.userId.equals(id)) shared++;
        }
        JsonObject o = ok();
        o.addProperty("UserId", u.id);
        o.addProperty("DisplayName", u.name());
        o.addProperty("SubtitleAttribute", nz(u.title));
        o.addProperty("ProfileImageUrl", nz(u.photo));
        o.addProperty("AboutMe", nz(u.aboutMe));
        o.addProperty("IsOwnProfile", String.valueOf(id.equals(me)));
        o.addProperty("LifetimePoints", String.valueOf(u.lifetimePoints));
        o.addProperty("RedeemablePoints", String.valueOf(u.redeemablePoints));
        o.addProperty("PostsReceived", String.valueOf(received));
        o.addProperty("PostsWritten", String.valueOf(written));
        o.addProperty("CommentsWritten", String.valueOf(comments));
        o.addProperty("PostsLiked", String.valueOf(liked));
        o.addProperty("PostsShared", String.valueOf(shared));
        return o;
    }

    synchronized JsonObject attributes(String id) {
        User u = user(id);
        JsonArray a = new JsonArray();
        for (AttrDef d : attrDefs) {
            JsonObject x = new JsonObject();
            x.addProperty("IsEditable", d.editable);
            x.addProperty("AttributeDefinitionId", d.id);
            x.addProperty("AttributeDefinitionName", d.name);
            x.addProperty("Value", attr(u, d.name));
            a.add(x);
        }
        JsonObject o = ok();
        o.add("Attributes", a);
        return o;
    }

    private String attr(User u, String name) {
        switch (name) {
            case "First Name": return nz(u.firstName);
            case "Last Name": return nz(u.lastName);
            case "Display Name": return u.name();
            case "Email": return nz(u.email);
            case "Username": return nz(u.username);
            case "Unique Id": return u.id;
            case "Manager Id": return nz(u.managerId);
            case "Title": return nz(u.title);
            default: return nz(u.attributes.get(name));
        }
    }

    synchronized JsonObject updateAttributes(String me, JsonArray changes) {
        User u = user(me);
        List<Object[]> todo = new ArrayList<>();
        for (JsonElement e : changes) {
            String defId = str(e.getAsJsonObject(), "AttributeDefinitionId");
            AttrDef def = null;
            for (AttrDef d : attrDefs) if (d.id.equals(defId)) def = d;
            if (def == null) throw new ApiError(400, "Unknown attribute " + defId);
            if (!def.editable) throw new ApiError(400, def.name + " cannot be changed");
            todo.add(new Object[]{def.name, nz(str(e.getAsJsonObject(), "NewValue"))});
        }
        for (Object[] t : todo) {
            String name = (String) t[0], v = (String) t[1];
            if (name.equals("First Name")) u.firstName = v;
            else if (name.equals("Last Name")) u.lastName = v;
            else if (name.equals("Email")) u.email = v;
            else if (name.equals("Title")) u.title = v;
            else u.attributes.put(name, v);
        }
        return attributes(me);
    }

    synchronized JsonObject updatePassword(String me, JsonObject b) {
        User u = user(me);
        if (!nz(u.password).equals(str(b, "CurrentPassword"))) throw new ApiError(400, "The current password is incorrect");
        String pw = str(b, "NewPassword");
        if (pw == null || pw.isEmpty()) throw new ApiError(400, "A new password is required");
        u.password = pw;
        return ok();
    }

    synchronized void setPhoto(String me, String url) {
        user(me).photo = url;
    }

    synchronized JsonObject directReports(String userId, int offset, int limit) {
        String id = user(userId).id;
        List<User> list = new ArrayList<>();
        for (User u : users.values()) if (id.equals(u.managerId)) list.add(u);
        JsonArray a = new JsonArray();
        for (User u : page(list, offset, limit)) {
            JsonObject x = new JsonObject();
            x.add("metaUser", baseUser(u));
            x.addProperty("lifetimePoints", u.lifetimePoints);
            x.addProperty("profileAttribute", nz(u.title));
            a.add(x);
        }
        JsonObject o = ok();
        o.add("users", a);
        o.addProperty("offset", offset);
        o.addProperty("count", list.size());
        return o;
    }

    /** Profile activity: ProfileActivityCellModel.ProfileActivityType ordinals as "type". */
    synchronized JsonObject profileActivity(String me, String userId, int offset, int limit) {
        User u = user(userId);
        String id = u.id;
        List<Object[]> items = new ArrayList<>(); // {date, json}
        for (Post p : posts.values()) {
            String verb = isShoutOut(p) ? "gave a shout out to" : "recognized";
            if (p.inFeed()) {
                if (p.authorId.equals(id))
                    items.add(act(p, 1, p.feedDate(), "{0} " + verb + " {1}", link(u), recipientLinks(p)));
                for (Row r : p.rows)
                    if (r.status == 1 && r.recipientId.equals(id))
                        items.add(act(p, 2, p.feedDate(), "{0} " + verb + " {1}", link(user(p.authorId)), link(u)));
                for (Comment c : p.comments)
                    if (c.userId.equals(id)) items.add(act(p, 4, c.date, "{0} commented on {1}", link(u), postOf(p)));
                for (Like l : p.likes)
                    if (l.userId.equals(id)) items.add(act(p, 5, l.date, "{0} liked {1}", link(u), postOf(p)));
                for (Share s : p.shares)
                    if (s.userId.equals(id)) items.add(act(p, 6, s.date, "{0} shared {1}", link(u), postOf(p)));
            } else if (p.authorId.equals(id) && id.equals(me)) {
                boolean returned = p.status() == 2;
                items.add(act(p, returned ? 10 : 11, p.modified, returned ? "Your recognition of {0} was returned"
                        : "Your recognition of {0} is waiting for review", recipientLinks(p)));
            }
        }
        for (Achievement a : achievements.values()) {
            long[] e = a.earned.get(id);
            if (e == null) continue;
            JsonObject x = activityModel("", "", nz(a.def.name), nz(a.def.description), e[1], "{0} earned the {1} achievement", 3, false, link(u), nz(a.def.name));
            items.add(new Object[]{e[1], x});
        }
        Collections.sort(items, new Comparator<Object[]>() {
            public int compare(Object[] x, Object[] y) {
                return Long.compare((Long) y[0], (Long) x[0]);
            }
        });
        JsonArray arr = new JsonArray();
        for (Object[] it : page(items, offset, limit)) arr.add((JsonObject) it[1]);
        JsonObject o = new JsonObject();
        o.add("activity", arr);
        o.addProperty("offset", offset);
        o.addProperty("totalCount", items.size());
        return o;
    }

    private Object[] act(Post p, int type, long date, String summary, String... replaces) {
        return new Object[]{date, activityModel(p.id, "/Activity/Summary/" + p.id, p.title, p.description, date, summary, type, true, replaces)};
    }

    private JsonObject activityModel(String id, String link, String title, String description, long date, String summary,
                                     int type, boolean actionable, String... replaces) {
        JsonObject x = new JsonObject();
        x.addProperty("activityId", id);
        x.addProperty("activityLink", link);
        x.addProperty("title", title);
        x.addProperty("description", description);
        x.addProperty("date", iso(date));
        x.addProperty("summary", summary);
        JsonArray r = new JsonArray();
        for (String s : replaces) r.add(s);
        x.add("summaryReplaces", r);
        x.addProperty("isActionable", actionable);
        x.addProperty("type", type);
        return x;
    }

    private String link(User u) {
        return "<a href=\"/Profile/Index/" + u.id + "\">" + u.name() + "</a>";
    }

    private String recipientLinks(Post p) {
        StringBuilder sb = new StringBuilder();
        for (Row r : p.rows) sb.append(sb.length() > 0 ? ", " : "").append(link(user(r.recipientId)));
        return sb.toString();
    }

    private String postOf(Post p) {
        return link(user(p.authorId)) + "'s post";
    }

    synchronized JsonObject achievements(String userId) {
        String id = user(userId).id;
        JsonArray dated = new JsonArray(), discretionary = new JsonArray();
        for (Achievement a : achievements.values()) {
            long[] e = a.earned.get(id);
            JsonObject x = new JsonObject();
            x.addProperty("id", a.def.id);
            x.addProperty("name", a.def.name);
            x.addProperty("description", a.def.description);
            x.addProperty("iconUrl", a.def.iconUrl);
            x.addProperty("difficulty", a.def.difficulty);
            if (e != null) x.addProperty("lastEarned", iso(e[1]));
            x.addProperty("timesEarned", e == null ? 0 : (int) e[0]);
            x.addProperty("progress", a.def.progress.get(id));
            (a.def.difficulty == null ? discretionary : dated).add(x);
        }
        JsonObject o = new JsonObject();
        o.add("achievements", dated);
        o.add("discretionaryAchievements", discretionary);
        return o;
    }

    synchronized JsonObject earners(String ruleId) {
        Achievement a = achievements.get(ruleId);
        if (a == null) throw new ApiError(404, "No such achievement");
        List<Map.Entry<String, long[]>> list = new ArrayList<>(a.earned.entrySet());
        Collections.sort(list, new Comparator<Map.Entry<String, long[]>>() {
            public int compare(Map.Entry<String, long[]> x, Map.Entry<String, long[]> y) {
                return Long.compare(y.getValue()[1], x.getValue()[1]);
            }
        });
        JsonArray arr = new JsonArray();
        for (Map.Entry<String, long[]> en : list) arr.add(baseUser(user(en.getKey())));
        JsonObject o = ok();
        o.add("earners", arr);
        return o;
    }

    synchronized JsonObject userSearch(String me, String terms, int offset, int limit) {
        String[] words = nz(terms).toLowerCase(Locale.ROOT).trim().split("\\s+");
        List<User> list = new ArrayList<>();
        for (User u : users.values()) {
            if (u.id.equals(me)) continue;
            String hay = (u.name() + " " + nz(u.username)).toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String w : words) if (!hay.contains(w)) all = false;
            if (all) list.add(u);
        }
        Collections.sort(list, new Comparator<User>() {
            public int compare(User x, User y) {
                return x.name().compareToIgnoreCase(y.name());
            }
        });
        JsonArray arr = new JsonArray();
        for (User u : page(list, offset, limit)) arr.add(simpleUser(u));
        JsonObject o = ok();
        o.add("searchUsers", arr);
        return o;
    }

    // ---- activity ----
    synchronized JsonObject filters() {
        JsonArray a = new JsonArray();
        for (Filter f : filters) {
            JsonObject x = new JsonObject();
            x.addProperty("id", f.id);
            x.addProperty("name", f.name);
            x.addProperty("isDefault", f.isDefault);
            a.add(x);
        }
        JsonObject o = new JsonObject();
        o.add("activityFilters", a);
        return o;
    }

    /** Filter rules (seed): "all", "mine" (author or recipient), "form:ID". */
    synchronized JsonObject feed(String me, String filterId, int offset, int limit, String term) {
        Filter filter = null;
        for (Filter f : filters) if (f.id.equalsIgnoreCase(filterId)) filter = f;
        if (filter == null) throw new ApiError(404, "No such filter");
        String t = nz(term).trim().toLowerCase(Locale.ROOT);
        List<Post> list = new ArrayList<>();
        for (Post p : posts.values()) {
            if (!p.inFeed()) continue;
            if (filter.rule.equals("mine") && !p.authorId.equals(me) && !isRecipient(p, me)) continue;
            if (filter.rule.startsWith("form:") && !filter.rule.substring(5).equals(p.formId)) continue;
            if (!t.isEmpty() && !searchText(p).contains(t)) continue;
            list.add(p);
        }
        Collections.sort(list, new Comparator<Post>() {
            public int compare(Post x, Post y) {
                return Long.compare(y.feedDate(), x.feedDate());
            }
        });
        JsonArray arr = new JsonArray();
        for (Post p : page(list, offset, limit)) arr.add(feedItem(p));
        JsonObject o = ok();
        o.add("activities", arr);
        o.addProperty("offset", offset);
        o.addProperty("count", list.size());
        return o;
    }

    private String searchText(Post p) {
        StringBuilder sb = new StringBuilder(p.title).append(' ').append(p.description).append(' ').append(user(p.authorId).name());
        for (Row r : p.rows) sb.append(' ').append(user(r.recipientId).name());
        for (String c : p.categories) if (categories.containsKey(c)) sb.append(' ').append(categories.get(c).get("name").getAsString());
        return sb.toString().toLowerCase(Locale.ROOT);
    }

    synchronized JsonObject activity(String me, String id) {
        JsonObject o = ok();
        o.add("activity", feedItem(visiblePost(me, id)));
        return o;
    }

    synchronized JsonObject like(String me, String id) {
        Post p = feedPost(id);
        Like l = null;
        for (Like x : p.likes) if (x.userId.equals(me)) l = x;
        if (l == null) {
            l = like(me, now());
            p.likes.add(l);
            if (!me.equals(p.authorId)) notify(p.authorId, 10, user(me).name() + " liked your post", excerpt(p), p.id);
        }
        JsonObject like = new JsonObject();
        like.addProperty("id", l.id);
        like.addProperty("dateCreated", iso(l.date));
        like.add("user", baseUser(user(me)));
        JsonObject o = new JsonObject();
        o.add("like", like);
        return o;
    }

    synchronized void unlike(String me, String id) {
        Post p = feedPost(id);
        for (Like l : p.likes)
            if (l.userId.equals(me)) {
                p.likes.remove(l);
                return;
            }
        throw new ApiError(404, "Not liked");
    }

    synchronized JsonObject addComment(String me, String id, JsonObject b) {
        Post p = feedPost(id);
        String text = nz(str(b, "commentText")).trim();
        if (text.isEmpty()) throw new ApiError(400, "A comment text is required");
        Comment c = comment(me, text, now(), !b.has("isPublic") || b.get("isPublic").getAsBoolean());
        p.comments.add(c);
        if (!me.equals(p.authorId)) notify(p.authorId, 7, user(me).name() + " commented on your post", text, p.id);
        return commentRes(c);
    }

    synchronized JsonObject editComment(String me, String id, String commentId, JsonObject b) {
        Comment c = ownComment(me, feedPost(id), commentId);
        String text = nz(str(b, "commentText")).trim();
        if (text.isEmpty()) throw new ApiError(400, "A comment text is required");
        c.text = text;
        return commentRes(c);
    }

    synchronized void deleteComment(String me, String id, String commentId) {
        Post p = feedPost(id);
        p.comments.remove(ownComment(me, p, commentId));
    }

    private Comment ownComment(String me, Post p, String commentId) {
        for (Comment c : p.comments)
            if (c.id.equalsIgnoreCase(commentId)) {
                if (!c.userId.equals(me)) throw new ApiError(403, "Only your own comments can be changed");
                return c;
            }
        throw new ApiError(404, "No such comment");
    }

    private JsonObject commentRes(Comment c) {
        JsonObject o = new JsonObject();
        o.add("comment", comment(c));
        return o;
    }

    /** Shares notify the chosen users with a NoLink notification: the app has no share type. */
    synchronized JsonObject share(String me, String id, JsonObject b) {
        Post p = feedPost(id);
        List<String> to = people(b, "userIds");
        if (to.isEmpty()) throw new ApiError(400, "Choose at least one person to share with");
        Share s = new Share();
        s.userId = me;
        s.to = to;
        s.comment = nz(str(b, "comment"));
        s.date = now();
        p.shares.add(s);
        for (String uid : new LinkedHashSet<>(to))
            if (!uid.equals(me))
                notify(uid, 3, user(me).name() + " shared a post with you", s.comment.isEmpty() ? excerpt(p) : s.comment, p.id);
        JsonObject o = ok();
        o.addProperty("sharesCount", p.shares.size());
        return o;
    }

    // ---- posts and review ----
    synchronized JsonObject submit(String me, JsonObject b) {
        String formId = str(b, "formId");
        JsonObject form = null;
        for (JsonElement e : forms) {
            JsonObject f = e.getAsJsonObject();
            if (formId != null ? f.get("id").getAsString().equals(formId) : f.get("type").getAsInt() == (b.has("title") ? 0 : 7))
                form = f;
        }
        if (form == null) throw new ApiError(400, "Unknown form");
        Post p = new Post();
        p.id = nextId();
        p.formId = form.get("id").getAsString();
        p.authorId = me;
        p.delivered = p.modified = now();
        fill(p, b);
        List<String> recipients = people(b, "recipients");
        if (recipients.isEmpty()) throw new ApiError(400, "At least one recipient is required");
        if (p.description.isEmpty()) throw new ApiError(400, "A description is required");
        List<Row> fresh = new ArrayList<>();
        for (String rid : new LinkedHashSet<>(recipients)) fresh.add(newRow(p, rid));
        p.rows.addAll(fresh);
        posts.put(p.id, p);
        announce(p, fresh);
        return postRes(p);
    }

    synchronized JsonObject resubmit(String me, JsonObject b) {
        Post p = post(str(b, "id"));
        if (!p.authorId.equals(me)) throw new ApiError(403, "Only the author can resubmit this post");
        fill(p, b);
        p.modified = now();
        List<Row> changed = new ArrayList<>();
        List<String> recipients = people(b, "recipients");
        if (!recipients.isEmpty()) {
            List<Row> rows = new ArrayList<>();
            for (String rid : new LinkedHashSet<>(recipients)) {
                Row keep = null;
                for (Row r : p.rows) if (r.recipientId.equals(rid)) keep = r;
                if (keep == null) {
                    keep = newRow(p, rid);
                    changed.add(keep);
                }
                rows.add(keep);
            }
            p.rows = rows;
        }
        for (Row r : p.rows)
            if (r.status == 2) {
                r.status = 0;
                r.toAuthor = r.toRecipient = "";
                changed.add(r);
            }
        announce(p, changed);
        return postRes(p);
    }

    private void fill(Post p, JsonObject b) {
        if (b.has("title")) p.title = nz(str(b, "title"));
        if (b.has("description")) p.description = nz(str(b, "description")).trim();
        if (b.has("imageUrl")) p.imageUrl = nz(str(b, "imageUrl"));
        if (b.has("categories") && b.get("categories").isJsonArray()) {
            for (String c : strings(b, "categories"))
                if (!categories.containsKey(c)) throw new ApiError(400, "Unknown category " + c);
            p.categories = strings(b, "categories");
        }
        if (b.has("Media") && b.get("Media").isJsonObject()) {
            p.thumb = nz(str(b.getAsJsonObject("Media"), "ImageUrlThumbnail"));
            p.full = nz(str(b.getAsJsonObject("Media"), "ImageUrlFullSize"));
        }
    }

    /** A recipient of a reviewed form waits for their manager; without one (or when it is the author) it is published. */
    private Row newRow(Post p, String rid) {
        Row r = new Row();
        r.recipientId = rid;
        String manager = user(rid).managerId;
        if (reviewForms.contains(p.formId) && manager != null && !manager.equals(p.authorId)) {
            r.reviewerId = manager;
            r.status = 0;
        } else {
            r.reviewerId = manager == null ? p.authorId : manager;
            r.status = 1;
        }
        return r;
    }

    private void announce(Post p, List<Row> rows) {
        Set<String> reviewers = new LinkedHashSet<>();
        for (Row r : rows) {
            if (r.status == 0) reviewers.add(r.reviewerId);
            else if (r.status == 1) recognized(p, r.recipientId);
        }
        for (String rv : reviewers) notify(rv, 0, "You have a new recognition to review!", excerpt(p), p.id);
        if (p.published == 0 && p.inFeed()) p.published = now();
    }

    private void recognized(Post p, String recipientId) {
        if (!recipientId.equals(p.authorId))
            notify(recipientId, 6, user(p.authorId).name() + " has recognized you!", excerpt(p), p.id);
    }

    synchronized JsonObject publish(String me, JsonObject b) {
        Post p = post(str(b, "id"));
        List<Row> mine = pendingFor(p, me);
        fill(p, b);
        String toRecipient = nz(str(b, "commentToRecipient")).trim();
        boolean isPublic = b.has("isCommentToRecipientPublic") && b.get("isCommentToRecipientPublic").getAsBoolean();
        for (Row r : mine) {
            r.status = 1;
            r.toAuthor = nz(str(b, "commentToAuthor"));
            r.toRecipient = toRecipient;
            r.commentPublic = isPublic;
            recognized(p, r.recipientId);
        }
        p.modified = now();
        if (p.published == 0) p.published = p.modified;
        if (!toRecipient.isEmpty() && isPublic) p.comments.add(comment(me, toRecipient, p.modified, true));
        if (!p.authorId.equals(me)) notify(p.authorId, 1, "Your recognition was published!", excerpt(p), p.id);
        return ok();
    }

    synchronized JsonObject returnPost(String me, JsonObject b) {
        Post p = post(str(b, "id"));
        String comment = nz(str(b, "commentToAuthor"));
        for (Row r : pendingFor(p, me)) {
            r.status = 2;
            r.toAuthor = comment;
        }
        p.modified = now();
        notify(p.authorId, 2, user(me).name() + " returned your recognition", comment, p.id);
        return ok();
    }

    private List<Row> pendingFor(Post p, String me) {
        List<Row> mine = new ArrayList<>();
        for (Row r : p.rows) if (r.status == 0 && r.reviewerId.equals(me)) mine.add(r);
        if (mine.isEmpty()) throw new ApiError(403, "This post is not waiting for your review");
        return mine;
    }

    synchronized JsonObject post(String me, String id) {
        return postRes(visiblePost(me, id));
    }

    synchronized void removePost(String me, String id) {
        Post p = post(id);
        boolean allowed = p.authorId.equals(me);
        for (Row r : p.rows) if (r.reviewerId.equals(me)) allowed = true;
        if (!allowed) throw new ApiError(400, "You are not allowed to remove this post");
        posts.remove(p.id);
        for (int i = notes.size() - 1; i >= 0; i--)
            if (p.id.equals(notes.get(i).relatedItemId) && notes.get(i).type != 4) notes.remove(i);
    }

    synchronized void removeAllPosts() {
        posts.clear();
    }

    private JsonObject postRes(Post p) {
        JsonObject o = new JsonObject();
        o.add("post", peerPost(p));
        return o;
    }

    // ---- notifications ----
    private Note notify(String userId, int type, String title, String description, String related) {
        Note n = new Note();
        n.id = nextId();
        n.userId = userId;
        n.type = type;
        n.title = title;
        n.description = nz(description);
        n.relatedItemId = nz(related);
        n.date = now();
        n.isNew = true;
        notes.add(n);
        return n;
    }

    synchronized JsonObject notifications(String me, int offset, int limit) {
        List<Note> list = mine(me);
        int unread = 0;
        for (Note n : list) if (n.isNew) unread++;
        JsonArray arr = new JsonArray();
        for (Note n : page(list, offset, limit)) {
            JsonObject x = new JsonObject();
            x.addProperty("id", n.id);
            x.addProperty("title", n.title);
            x.addProperty("description", n.description);
            x.addProperty("dateCreated", iso(n.date));
            x.addProperty("isNew", n.isNew);
            x.addProperty("type", n.type);
            x.addProperty("relatedItemId", n.relatedItemId);
            arr.add(x);
        }
        JsonObject o = ok();
        o.add("notifications", arr);
        o.addProperty("offset", offset);
        o.addProperty("count", list.size());
        o.addProperty("totalUnread", unread);
        return o;
    }

    private List<Note> mine(String me) {
        List<Note> list = new ArrayList<>();
        for (Note n : notes) if (n.userId.equals(me)) list.add(n);
        Collections.sort(list, new Comparator<Note>() {
            public int compare(Note x, Note y) {
                return Long.compare(y.date, x.date);
            }
        });
        return list;
    }

    private Note note(String me, String id) {
        for (Note n : notes) if (n.userId.equals(me) && n.id.equalsIgnoreCase(id)) return n;
        throw new ApiError(404, "No such notification");
    }

    synchronized void readNotification(String me, String id) {
        note(me, id).isNew = false;
    }

    synchronized void readAll(String me) {
        for (Note n : mine(me)) n.isNew = false;
    }

    synchronized void deleteNotification(String me, String id) {
        notes.remove(note(me, id));
    }

    synchronized void deleteAll(String me) {
        notes.removeAll(mine(me));
    }

    // ---- push registrations, forms, images ----
    synchronized JsonObject createPush(String me) {
        String id = nextId();
        pushRegs.put(id, new String[]{me, "", ""});
        JsonObject o = new JsonObject();
        o.addProperty("registrationId", id);
        return o;
    }

    synchronized JsonObject updatePush(String me, String id, JsonObject b) {
        String[] reg = pushReg(me, id);
        reg[1] = nz(str(b, "Handle"));
        reg[2] = nz(str(b, "Platform"));
        JsonObject o = new JsonObject();
        o.addProperty("registrationId", id);
        o.addProperty("expirationTime", iso(now() + 90 * DAY));
        return o;
    }

    synchronized void deletePush(String me, String id) {
        pushReg(me, id);
        pushRegs.remove(id);
    }

    private String[] pushReg(String me, String id) {
        String[] reg = pushRegs.get(id);
        if (reg == null || !reg[0].equals(me)) throw new ApiError(404, "No such push registration");
        return reg;
    }

    /** registrationId -> {userId, handle, platform}. */
    synchronized Map<String, String[]> pushRegistrations() {
        Map<String, String[]> copy = new LinkedHashMap<>();
        for (Map.Entry<String, String[]> e : pushRegs.entrySet()) copy.put(e.getKey(), e.getValue().clone());
        return copy;
    }

    JsonArray forms() {
        return forms;
    }

    synchronized String saveImage(byte[] data, String type, String ext) {
        String name = "upload-" + nextId() + ext;
        images.put(name, new Image(data, type));
        return base + "images/" + name;
    }

    synchronized Image image(String name) {
        return images.get(name);
    }

    // ---- JSON of the app's models ----
    private JsonObject feedItem(Post p) {
        JsonObject o = new JsonObject();
        o.addProperty("id", p.id);
        o.addProperty("formId", p.formId);
        o.addProperty("date", iso(p.feedDate()));
        int st = p.status();
        o.addProperty("status", st == 1 ? "Published" : st == 2 ? "Returned" : st == 3 ? "PartiallyPublished" : "Pending");
        o.addProperty("summary", p.title);
        o.addProperty("description", p.description);
        o.addProperty("imageUrl", p.imageUrl);
        o.addProperty("showOnFeed", p.inFeed());
        o.addProperty("hasLinkPreview", false);
        JsonObject stats = new JsonObject();
        stats.addProperty("likesCount", p.likes.size());
        stats.addProperty("sharesCount", p.shares.size());
        stats.addProperty("commentsCount", p.comments.size());
        o.add("statistics", stats);
        o.add("categories", categoriesOf(p));
        JsonArray comments = new JsonArray();
        for (Comment c : p.comments) comments.add(comment(c));
        o.add("comments", comments);
        JsonArray likes = new JsonArray();
        for (Like l : p.likes) {
            JsonObject x = new JsonObject();
            x.addProperty("id", l.id);
            x.add("user", simpleUser(user(l.userId)));
            x.addProperty("dateCreated", iso(l.date));
            likes.add(x);
        }
        o.add("likes", likes);
        JsonArray people = new JsonArray();
        people.add(activityUser(0, 1, p.authorId));
        Set<String> reviewers = new LinkedHashSet<>();
        for (Row r : p.rows) {
            people.add(activityUser(1, r.status == 1 ? 1 : 0, r.recipientId));
            if (!r.reviewerId.equals(p.authorId)) reviewers.add(r.reviewerId);
        }
        for (String rv : reviewers) {
            boolean waiting = false;
            for (Row r : p.rows) if (r.reviewerId.equals(rv) && r.status == 0) waiting = true;
            people.add(activityUser(2, waiting ? 0 : 1, rv));
        }
        o.add("activityUsers", people);
        o.add("media", media(p));
        return o;
    }

    private JsonObject activityUser(int type, int status, String uid) {
        JsonObject x = new JsonObject();
        x.addProperty("userType", type);
        x.addProperty("status", status);
        x.add("user", simpleUser(user(uid)));
        return x;
    }

    private JsonObject peerPost(Post p) {
        JsonObject o = new JsonObject();
        o.addProperty("id", p.id);
        o.addProperty("formId", p.formId);
        o.addProperty("title", p.title);
        o.addProperty("description", p.description);
        o.addProperty("dateDelivered", iso(p.delivered));
        o.addProperty("dateModified", iso(p.modified));
        o.addProperty("imageUrl", p.imageUrl);
        o.addProperty("bodyImageUrl", p.full);
        o.addProperty("status", p.status());
        o.addProperty("authorId", p.authorId);
        o.addProperty("authorDisplayName", user(p.authorId).name());
        JsonArray rows = new JsonArray();
        for (Row r : p.rows) {
            JsonObject x = new JsonObject();
            x.add("postRecipient", baseUser(user(r.recipientId)));
            x.add("reviewer", baseUser(user(r.reviewerId)));
            x.addProperty("status", r.status);
            x.addProperty("ratingId", 0);
            x.addProperty("reviewerCommentToAuthor", r.toAuthor);
            x.addProperty("reviewerCommentToRecipient", r.toRecipient);
            x.addProperty("isCommentPublic", r.commentPublic);
            rows.add(x);
        }
        o.add("recipients", rows);
        o.add("categories", categoriesOf(p));
        o.add("media", media(p));
        return o;
    }

    private JsonArray categoriesOf(Post p) {
        JsonArray a = new JsonArray();
        for (String c : p.categories) if (categories.containsKey(c)) a.add(categories.get(c).deepCopy());
        return a;
    }

    private JsonObject media(Post p) {
        JsonObject m = new JsonObject();
        m.addProperty("imageUrlThumbnail", p.thumb);
        m.addProperty("imageUrlFullSize", p.full);
        return m;
    }

    private JsonObject comment(Comment c) {
        JsonObject x = new JsonObject();
        x.addProperty("id", c.id);
        x.addProperty("commentText", c.text);
        x.add("user", simpleUser(user(c.userId)));
        x.addProperty("dateCreated", iso(c.date));
        x.addProperty("isPublic", c.isPublic);
        return x;
    }

    private JsonObject baseUser(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("displayName", u.name());
        o.addProperty("profilePictureUrl", nz(u.photo));
        o.addProperty("profileLink", "/Profile/Index/" + u.id);
        return o;
    }

    private JsonObject simpleUser(User u) {
        JsonObject o = baseUser(u);
        o.addProperty("active", true);
        o.addProperty("firstName", nz(u.firstName));
        o.addProperty("lastName", nz(u.lastName));
        o.addProperty("email", nz(u.email));
        o.addProperty("dropDownText", u.title == null ? u.name() : u.name() + " - " + u.title);
        o.addProperty("userDisplayName", u.name());
        return o;
    }

    // ---- helpers ----
    private boolean isShoutOut(Post p) {
        for (JsonElement e : forms)
            if (e.getAsJsonObject().get("id").getAsString().equals(p.formId)) return e.getAsJsonObject().get("type").getAsInt() == 7;
        return false;
    }

    private boolean isRecipient(Post p, String uid) {
        for (Row r : p.rows) if (r.recipientId.equals(uid)) return true;
        return false;
    }

    private Post post(String id) {
        Post p = id == null ? null : posts.get(id.toLowerCase(Locale.ROOT));
        if (p == null) throw new ApiError(404, "No such post");
        return p;
    }

    /** A post its author, recipients and reviewers always see; everyone once it is published. */
    private Post visiblePost(String me, String id) {
        Post p = post(id);
        if (p.inFeed() || p.authorId.equals(me)) return p;
        for (Row r : p.rows) if (r.recipientId.equals(me) || r.reviewerId.equals(me)) return p;
        throw new ApiError(404, "No such post");
    }

    private Post feedPost(String id) {
        Post p = post(id);
        if (!p.inFeed()) throw new ApiError(404, "No such activity");
        return p;
    }

    private User user(String id) {
        User u = id == null ? null : users.get(id.toLowerCase(Locale.ROOT));
        if (u == null) throw new ApiError(404, "No such user " + id);
        return u;
    }

    private Like like(String uid, long date) {
        Like l = new Like();
        l.id = nextId();
        l.userId = uid;
        l.date = date;
        return l;
    }

    private Comment comment(String uid, String text, long date, boolean isPublic) {
        Comment c = new Comment();
        c.id = nextId();
        c.userId = uid;
        c.text = text;
        c.date = date;
        c.isPublic = isPublic;
        return c;
    }

    private static String excerpt(Post p) {
        String s = p.title.isEmpty() ? p.description : p.title;
        return s.length() > 80 ? s.substring(0, 77) + "..." : s;
    }

    private String nextId() {
        return String.valueOf(++seq);
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    private static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        return o;
    }

    static String nz(String s) {
        return s == null ? "" : s;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static List<String> strings(JsonObject o, String key) {
        List<String> list = new ArrayList<>();
        JsonElement e = o.get(key);
        if (e != null && e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) list.add(x.getAsString());
        return list;
    }

    /** User ids of a request, each of a known user (400 otherwise). */
    private List<String> people(JsonObject o, String key) {
        List<String> ids = new ArrayList<>();
        for (String id : strings(o, key)) {
            User u = users.get(id.toLowerCase(Locale.ROOT));
            if (u == null) throw new ApiError(400, "Unknown user " + id);
            ids.add(u.id);
        }
        return ids;
    }

    private static <T> List<T> page(List<T> list, int offset, int limit) {
        int from = Math.min(Math.max(offset, 0), list.size());
        return list.subList(from, Math.min(list.size(), from + Math.max(limit, 0)));
    }

    /** Dates as the server sends them: UTC, seven fraction digits and a Z (comms.md §3.6). */
    static String iso(long t) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(t)) + ".0000000Z";
    }

    /** A 16x16 PNG of one colour, the placeholder for the seed's images. */
    static byte[] placeholderPng(int seed) {
        try {
            int rgb = 0x405870 + (seed & 0x3f3f3f);
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            DeflaterOutputStream z = new DeflaterOutputStream(raw);
            for (int y = 0; y < 16; y++) {
                z.write(0);
                for (int x = 0; x < 16; x++) {
                    z.write(rgb >> 16);
                    z.write(rgb >> 8);
                    z.write(rgb);
                }
            }
            z.close();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(ihdr);
            d.writeInt(16);
            d.writeInt(16);
            d.write(new byte[]{8, 2, 0, 0, 0});
            chunk(out, "IHDR", ihdr.toByteArray());
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(data.length);
        byte[] t = type.getBytes("US-ASCII");
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }
}
