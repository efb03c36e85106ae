/*
 * Answers each request in handle, which serves stored images itself and passes any /api/v1/ path
 * to route as a "METHOD /path" key. route tries each pattern with at() in order, open routes
 * before the token check. A Fail or a parse error becomes a JSON error body with its status code.
 * Records are JsonObjects kept in insertion-ordered maps and pointing to one another by id. start
 * must run before any image upload, since image URLs are built from base.
 */
package ixmelor.com.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Stand-in for the lock server behind ixmelor.com.common.A360LockApi (BuildConfig.RECENT_API_ENDPOINT),
 * which can't be had here. Written from the app's callers: an HTTP server on 127.0.0.1 (a free port)
 * that keeps users, padlocks, shares, RFID tags, activities, states and images in memory.
 * start() returns the base URL; point the app at it with the system property "api.endpoint" before
 * MyApplication.onCreate runs. main() runs it alone and prints the URL.
 * Routes other than login, registration and password reset need "Authorization: Bearer <token from
 * login>". A Firebase ID token is what the Firebase stand-in issues: "phone:" and the verified number;
 * a Google ID token is read as a JWT for its "email", "given_name" and "family_name" claims.
 */
public class LockServerStandIn {

    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private static final String[] OWN_FIELDS = {"id", "createdAt", "updatedAt", "owner", "imageUrls", "padlock", "user"};

    private final Map<String, JsonObject> users = new LinkedHashMap<>(), padlocks = new LinkedHashMap<>(),
            shares = new LinkedHashMap<>(), tags = new LinkedHashMap<>(), activities = new LinkedHashMap<>(),
            rfidActivities = new LinkedHashMap<>(), states = new LinkedHashMap<>();
    /** Secrets kept apart from the user objects: password hashes and FCM tokens by user id, user ids by
     *  bearer token and by "facebook:uid" / "google:id". */
    private final Map<String, String> passwords = new HashMap<>(), fcmTokens = new HashMap<>(),
            tokens = new HashMap<>(), sdkUsers = new HashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private final Map<String, String> imageTypes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;
    private String base;

    public static void main(String[] args) throws IOException {
        System.out.println(new LockServerStandIn().start());
    }

    /** Starts on a free port of 127.0.0.1 and returns the base URL "http://127.0.0.1:port/". */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        return base;
    }

    public void stop() {
        server.stop(0);
    }

    /** The push token the user last sent (updateOrCreateFCMtoken), or null. */
    public String fcmToken(String userId) {
        return fcmTokens.get(userId);
    }

    /** An error answer: status code and message. */
    private static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        byte[] out = new byte[0];
        String type = "application/json; charset=utf-8";
        try {
            String path = ex.getRequestURI().getPath();
            if (ex.getRequestMethod().equals("GET") && path.startsWith("/images/") && images.containsKey(path.substring(8))) {
                out = images.get(path.substring(8));
                type = imageTypes.get(path.substring(8));
            } else if (path.startsWith("/api/v1/")) {
                JsonElement result = route(ex, ex.getRequestMethod() + " " + path.substring(7));
                if (result != null) out = GSON.toJson(result).getBytes(StandardCharsets.UTF_8);
            } else throw new Fail(404, "no such route");
        } catch (Fail f) {
            code = f.code;
        } catch (JsonParseException | IllegalStateException | NumberFormatException e) {
            code = 400;
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
        }
        if (code != 200) {
            JsonObject error = new JsonObject();
            error.addProperty("error", code == 500 ? "server error" : "error " + code);
            out = GSON.toJson(error).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** Matches "METHOD /path" against a pattern whose "*" segments are returned as arguments. */
    private static String[] at(String key, String pattern) {
        String[] k = key.split("/", -1), p = pattern.split("/", -1);
        if (k.length != p.length) return null;
        List<String> args = new ArrayList<>();
        for (int i = 0; i < k.length; i++) {
            if (p[i].equals("*") && !k[i].isEmpty()) args.add(k[i]);
            else if (!p[i].equals(k[i])) return null;
        }
        return args.toArray(new String[0]);
    }

    private JsonElement route(HttpExchange ex, String key) throws IOException {
        Map<String, String> q = decodeForm(ex.getRequestURI().getRawQuery());
        String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        byte[] raw = ex.getRequestBody().readAllBytes();
        Map<String, String> form = contentType.startsWith("application/x-www-form-urlencoded")
                ? decodeForm(new String(raw, StandardCharsets.UTF_8)) : new HashMap<>();
        JsonObject json = contentType.startsWith("application/json")
                ? new JsonParser().parse(new String(raw, StandardCharsets.UTF_8)).getAsJsonObject() : null;
        String[] a;

        // open routes: login, registration, password reset
        if ((a = at(key, "POST /auth/password")) != null) {
            JsonObject user = find(users, "email", form.get("email"));
            if (user == null) throw new Fail(404, "unknown email");
            if (!hash(id(user), form.get("password")).equals(passwords.get(id(user)))) throw new Fail(400, "wrong password");
            return login(user);
        }
        if ((a = at(key, "GET /auth/facebook/sdk")) != null)
            return sdkLogin("facebook:" + need(q.get("uid")), need(q.get("userToken")), null, q);
        if ((a = at(key, "GET /auth/google/sdk")) != null)
            return sdkLogin("google:" + need(q.get("id")), need(q.get("idToken")), claims(q.get("idToken")), q);
        if ((a = at(key, "GET /user/password_reset")) != null) {
            if (find(users, "email", q.get("email")) == null) throw new Fail(404, "unknown email");
            return null;
        }
        boolean notRegistered = "true".equals(form.get("notRegistered"));
        if ((a = at(key, "POST /user")) != null && !notRegistered) {
            return register(verifiedPhone(form.get("firebaseIdToken")), need(form.get("email")),
                    need(form.get("password")), form.get("name"), form.get("surname"));
        }

        List<String> auth = ex.getRequestHeaders().get("Authorization");
        String me = auth == null || auth.isEmpty() ? null : tokens.get(auth.get(0).replaceFirst("^Bearer ", ""));
        if (me == null) throw new Fail(401, "no valid token");

        // users
        if ((a = at(key, "POST /user")) != null) {
            String phone = need(form.get("phoneNumber"));
            if (find(users, "phoneNumber", phone) != null) throw new Fail(400, "phone number in use");
            JsonObject user = create(users);
            user.addProperty("phoneNumber", phone);
            user.addProperty("notRegistered", true);
            return user;
        }
        if ((a = at(key, "GET /user/phonenumber/*")) != null) return found(find(users, "phoneNumber", a[0]));
        if ((a = at(key, "PUT /user/*")) != null) {
            JsonObject user = self(a[0], me);
            for (String f : new String[]{"name", "surname", "website", "airbnb"})
                if (form.containsKey(f)) user.addProperty(f, form.get(f));
            return touch(user);
        }
        if ((a = at(key, "PUT /user/*/image")) != null) {
            JsonObject user = self(a[0], me);
            dropImage(str(user, "imageUrl"));
            user.addProperty("imageUrl", storeImage(raw, contentType));
            return touch(user);
        }
        if ((a = at(key, "DELETE /user/*")) != null) {
            self(a[0], me);
            for (JsonObject p : all(padlocks, "owner", me)) deletePadlock(id(p));
            for (JsonObject s : all(shares, "user", me)) shares.remove(id(s));
            dropImage(str(users.remove(me), "imageUrl"));
            passwords.remove(me);
            fcmTokens.remove(me);
            tokens.values().removeIf(me::equals);
            sdkUsers.values().removeIf(me::equals);
            return null;
        }
        if ((a = at(key, "POST /user/*/fcmtoken")) != null) {
            self(a[0], me);
            fcmTokens.put(me, need(form.get("token")));
            return null;
        }
        if ((a = at(key, "GET /user/*/padlocks")) != null) {
            self(a[0], me);
            List<JsonObject> list = all(padlocks, "owner", me);
            for (JsonObject s : all(shares, "user", me))
                if (padlocks.containsKey(str(s, "padlock")) && !list.contains(padlocks.get(str(s, "padlock"))))
                    list.add(padlocks.get(str(s, "padlock")));
            return array(list);
        }
        if ((a = at(key, "GET /user/*/shares")) != null) {
            self(a[0], me);
            return populate(all(shares, "user", me), "padlock", padlocks, "user", users);
        }
        if ((a = at(key, "GET /user/*/padlocks/activities")) != null) {
            self(a[0], me);
            return populate(ofOwnedPadlocks(activities, me), "padlock", padlocks, "user", users);
        }
        if ((a = at(key, "GET /user/*/padlocks/rfidactivities")) != null) {
            self(a[0], me);
            return populate(ofOwnedPadlocks(rfidActivities, me), "padlock", padlocks, "RFIDTag", tags);
        }

        // padlocks
        if ((a = at(key, "POST /padlock")) != null) {
            if (json == null) throw new Fail(400, "padlock expected");
            JsonObject padlock = create(padlocks);
            copy(json, padlock, true);
            padlock.addProperty("owner", me);
            padlock.add("imageUrls", new JsonArray());
            return padlock;
        }
        if ((a = at(key, "GET /padlock/*")) != null) return member(a[0], me);
        if ((a = at(key, "PUT /padlock/*")) != null) {
            JsonObject padlock = member(a[0], me);
            JsonObject changes = json != null ? json : GSON.toJsonTree(form).getAsJsonObject();
            if ((changes.has("name") || changes.has("notes")) && !me.equals(str(padlock, "owner")))
                throw new Fail(403, "not the owner");
            copy(changes, padlock, false);
            return touch(padlock);
        }
        if ((a = at(key, "DELETE /padlock/*")) != null) {
            owned(a[0], me);
            deletePadlock(a[0]);
            return null;
        }
        if ((a = at(key, "PUT /padlock/*/image")) != null) {
            JsonObject padlock = owned(a[0], me);
            padlock.getAsJsonArray("imageUrls").add(storeImage(raw, contentType));
            return touch(padlock);
        }
        if ((a = at(key, "DELETE /padlock/*/image/*")) != null) {
            JsonArray urls = owned(a[0], me).getAsJsonArray("imageUrls");
            int position = Integer.parseInt(a[1]);
            if (position < 0 || position >= urls.size()) throw new Fail(404, "no such image");
            dropImage(urls.remove(position).getAsString());
            return touch(padlocks.get(a[0]));
        }

        // shares
        if ((a = at(key, "POST /padlock/*/padlockshare")) != null) {
            owned(a[0], me);
            JsonObject user = found(users.get(need(form.get("user"))));
            if (id(user).equals(me)) throw new Fail(400, "the owner can't share with himself");
            for (JsonObject s : all(shares, "padlock", a[0]))
                if (id(user).equals(str(s, "user"))) throw new Fail(500, "share not unique");
            JsonObject share = create(shares);
            share.addProperty("padlock", a[0]);
            share.addProperty("user", id(user));
            share.addProperty("enabled", true);
            setSchedule(share, GSON.toJsonTree(form).getAsJsonObject());
            return share;
        }
        if ((a = at(key, "PUT /padlock/*/padlockshare/*")) != null) {
            owned(a[0], me);
            JsonObject share = shareOf(a[0], a[1]);
            if (json != null) {
                for (String f : new String[]{"startDate", "stopDate", "weekly", "startTime", "stopTime"})
                    if (!json.has(f)) json.add(f, JsonNull.INSTANCE);
                setSchedule(share, json);
            } else setSchedule(share, GSON.toJsonTree(form).getAsJsonObject());
            return touch(share);
        }
        if ((a = at(key, "DELETE /padlock/*/padlockshare/*")) != null) {
            JsonObject padlock = found(padlocks.get(a[0]));
            JsonObject share = shareOf(a[0], a[1]);
            if (!me.equals(str(padlock, "owner")) && !me.equals(str(share, "user"))) throw new Fail(403, "not yours");
            shares.remove(a[1]);
            return null;
        }
        if ((a = at(key, "GET /padlock/*/shares")) != null) {
            JsonObject padlock = member(a[0], me);
            JsonObject where = new JsonObject();
            if (q.get("where") != null) {
                JsonReader reader = new JsonReader(new StringReader(q.get("where")));
                reader.setLenient(true);
                where = new JsonParser().parse(reader).getAsJsonObject();
            }
            if (!me.equals(str(padlock, "owner"))) where.addProperty("user", me);
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject s : all(shares, "padlock", a[0])) {
                boolean match = true;
                for (Map.Entry<String, JsonElement> w : where.entrySet())
                    match &= w.getValue().getAsString().equals(str(s, w.getKey()));
                if (match) list.add(s);
            }
            return populate(list, "padlock", padlocks, "user", users);
        }

        // RFID tags
        if ((a = at(key, "GET /padlock/*/rfidtags")) != null) {
            member(a[0], me);
            return array(sorted(all(tags, "padlock", a[0]), q));
        }
        if ((a = at(key, "DELETE /padlock/*/rfidtags")) != null) {
            owned(a[0], me);
            String padlockId = a[0];
            tags.values().removeIf(t -> padlockId.equals(str(t, "padlock")));
            return null;
        }
        if ((a = at(key, "POST /padlock/*/rfidtag")) != null) {
            owned(a[0], me);
            JsonObject tag = create(tags);
            tag.addProperty("padlock", a[0]);
            tag.addProperty("name", form.get("name"));
            tag.addProperty("code", need(form.get("code")));
            tag.addProperty("address", Integer.parseInt(need(form.get("address"))));
            return tag;
        }
        if ((a = at(key, "PUT /padlock/*/rfidtag/*")) != null) {
            owned(a[0], me);
            JsonObject tag = tags.get(a[1]);
            if (tag == null || !a[0].equals(str(tag, "padlock"))) throw new Fail(404, "no such tag");
            for (String f : new String[]{"name", "code"}) if (form.containsKey(f)) tag.addProperty(f, form.get(f));
            return touch(tag);
        }
        if ((a = at(key, "DELETE /padlock/*/rfidtag/*")) != null) {
            owned(a[0], me);
            JsonObject tag = tags.get(a[1]);
            if (tag == null || !a[0].equals(str(tag, "padlock"))) throw new Fail(404, "no such tag");
            tags.remove(a[1]);
            return null;
        }

        // RFID activities: a record read from the padlock is a tag that opened it
        if ((a = at(key, "POST /padlock/*/rfidactivity")) != null) {
            member(a[0], me);
            JsonObject tag = tags.get(need(form.get("RFIDTag")));
            if (tag == null || !a[0].equals(str(tag, "padlock"))) throw new Fail(400, "no such tag on this padlock");
            String time = iso(parseDate(need(form.get("time"))));
            for (JsonObject r : all(rfidActivities, "padlock", a[0]))
                if (id(tag).equals(str(r, "RFIDTag")) && time.equals(str(r, "time"))) return r;
            JsonObject activity = create(rfidActivities);
            activity.addProperty("padlock", a[0]);
            activity.addProperty("RFIDTag", id(tag));
            activity.addProperty("time", time);
            activity.addProperty("action", "unlock");
            return activity;
        }
        if ((a = at(key, "GET /padlock/*/rfidactivities")) != null) {
            member(a[0], me);
            return populate(sorted(all(rfidActivities, "padlock", a[0]), q), "padlock", padlocks, "RFIDTag", tags);
        }

        // activities and states
        if ((a = at(key, "POST /padlock/*/activity")) != null) {
            member(a[0], me);
            JsonObject body = json != null ? json : GSON.toJsonTree(form).getAsJsonObject();
            need(str(body, "action"));
            JsonObject activity = create(activities);
            copy(body, activity, true);
            activity.addProperty("padlock", a[0]);
            activity.addProperty("user", me);
            return activity;
        }
        if ((a = at(key, "GET /padlock/*/activities")) != null) {
            member(a[0], me);
            return populate(sorted(all(activities, "padlock", a[0]), q), "padlock", padlocks, "user", users);
        }
        if ((a = at(key, "POST /padlock/*/padlockstate")) != null) {
            member(a[0], me);
            JsonObject state = create(states);
            state.addProperty("padlock", a[0]);
            state.addProperty("state", need(form.get("state")));
            state.addProperty("batteryLevel", Integer.parseInt(need(form.get("batteryLevel"))));
            return state;
        }
        if ((a = at(key, "GET /padlock/*/padlockstates")) != null) {
            member(a[0], me);
            return array(sorted(all(states, "padlock", a[0]), q));
        }
        throw new Fail(404, "no such route");
    }

    // ---- users and tokens

    private JsonObject login(JsonObject user) {
        String token = hex(24);
        tokens.put(token, id(user));
        JsonObject tokenUser = new JsonObject();
        tokenUser.addProperty("token", token);
        tokenUser.add("user", user);
        return tokenUser;
    }

    /** Creates a user, or completes the not-registered user made earlier for the same phone number. */
    private JsonObject register(String phone, String email, String password, String name, String surname) {
        JsonObject user = find(users, "phoneNumber", phone);
        if (user != null && !user.get("notRegistered").getAsBoolean()) throw new Fail(400, "phone number in use");
        if (email != null && find(users, "email", email) != null) throw new Fail(400, "email in use");
        if (user == null) user = create(users);
        user.addProperty("name", name);
        user.addProperty("surname", surname);
        user.addProperty("email", email);
        user.addProperty("phoneNumber", phone);
        user.addProperty("notRegistered", false);
        if (password != null) passwords.put(id(user), hash(id(user), password));
        return touch(user);
    }

    /** facebookSdk / googleSdk: a known SDK user logs in; an unknown one is 404 unless register=true
     *  with a Firebase ID token, which creates the user (or adds the SDK id to the user of that phone). */
    private JsonObject sdkLogin(String sdkUser, String sdkToken, JsonObject sdkClaims, Map<String, String> q) {
        if (users.containsKey(sdkUsers.get(sdkUser))) return login(users.get(sdkUsers.get(sdkUser)));
        if (!"true".equals(q.get("register"))) throw new Fail(404, "unknown user");
        String phone = verifiedPhone(q.get("firebaseIdToken"));
        JsonObject user = find(users, "phoneNumber", phone);
        if (user == null || user.get("notRegistered").getAsBoolean()) {
            JsonObject c = sdkClaims != null ? sdkClaims : new JsonObject();
            user = register(phone, str(c, "email"), null, str(c, "given_name"), str(c, "family_name"));
        }
        sdkUsers.put(sdkUser, id(user));
        return login(user);
    }

    private static String verifiedPhone(String firebaseIdToken) {
        if (firebaseIdToken == null || !firebaseIdToken.matches("phone:\\+?[0-9 ]+")) throw new Fail(400, "no verified phone number");
        return firebaseIdToken.substring(6);
    }

    /** The payload of a JWT, or null when the token isn't one. */
    private static JsonObject claims(String token) {
        try {
            String payload = new String(Base64.getUrlDecoder().decode(token.split("\\.")[1]), StandardCharsets.UTF_8);
            return new JsonParser().parse(payload).getAsJsonObject();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private JsonObject self(String userId, String me) {
        found(users.get(userId));
        if (!userId.equals(me)) throw new Fail(403, "not yourself");
        return users.get(userId);
    }

    private static String hash(String userId, String password) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest((userId + ":" + password).getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(d);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- padlocks

    private JsonObject member(String padlockId, String me) {
        JsonObject padlock = found(padlocks.get(padlockId));
        if (me.equals(str(padlock, "owner"))) return padlock;
        for (JsonObject s : all(shares, "padlock", padlockId)) if (me.equals(str(s, "user"))) return padlock;
        throw new Fail(403, "not shared with you");
    }

    private JsonObject owned(String padlockId, String me) {
        JsonObject padlock = found(padlocks.get(padlockId));
        if (!me.equals(str(padlock, "owner"))) throw new Fail(403, "not the owner");
        return padlock;
    }

    private JsonObject shareOf(String padlockId, String shareId) {
        JsonObject share = shares.get(shareId);
        if (share == null || !padlockId.equals(str(share, "padlock"))) throw new Fail(404, "no such share");
        return share;
    }

    private void deletePadlock(String padlockId) {
        for (JsonElement url : padlocks.remove(padlockId).getAsJsonArray("imageUrls")) dropImage(url.getAsString());
        for (Map<String, JsonObject> c : List.of(shares, tags, activities, rfidActivities, states))
            c.values().removeIf(o -> padlockId.equals(str(o, "padlock")));
    }

    private List<JsonObject> ofOwnedPadlocks(Map<String, JsonObject> collection, String me) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject o : collection.values())
            if (padlocks.containsKey(str(o, "padlock")) && me.equals(str(padlocks.get(str(o, "padlock")), "owner"))) list.add(o);
        return list;
    }

    /** Share fields from a form (dates as Date.toString(), times as LocalTime.toString()) or a JSON body
     *  (dates in Gson's default form); a JSON null clears the field. */
    private static void setSchedule(JsonObject share, JsonObject from) {
        for (String f : new String[]{"startDate", "stopDate"})
            if (from.has(f)) share.add(f, from.get(f).isJsonNull() ? JsonNull.INSTANCE : new JsonPrimitive(iso(parseDate(from.get(f).getAsString()))));
        for (String f : new String[]{"weekly", "startTime", "stopTime"})
            if (from.has(f)) share.add(f, from.get(f).isJsonNull() ? JsonNull.INSTANCE : new JsonPrimitive(from.get(f).getAsString()));
        if (from.has("enabled") && !from.get("enabled").isJsonNull())
            share.addProperty("enabled", Boolean.parseBoolean(from.get("enabled").getAsString()));
    }

    // ---- images (multipart/form-data: the file part, or else the first part)

    private String storeImage(byte[] body, String contentType) {
        String boundary = "--" + contentType.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1");
        byte[] data = null;
        String type = "image/jpeg";
        for (int start = indexOf(body, boundary, 0); start >= 0; ) {
            int headersEnd = indexOf(body, "\r\n\r\n", start);
            int end = indexOf(body, "\r\n" + boundary, headersEnd);
            if (headersEnd < 0 || end < 0) break;
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            if (data == null || headers.contains("filename=")) {
                data = java.util.Arrays.copyOfRange(body, headersEnd + 4, end);
                String t = headers.replaceFirst("(?is).*content-type:\\s*([^\\r\\n]+).*", "$1");
                if (!t.equals(headers)) type = t.trim();
                if (headers.contains("filename=")) break;
            }
            start = end + 2;
        }
        if (data == null || data.length == 0) throw new Fail(400, "no image");
        String name = hex(12) + ".jpg";
        images.put(name, data);
        imageTypes.put(name, type);
        return base + "images/" + name;
    }

    private void dropImage(String url) {
        if (url != null && url.startsWith(base + "images/")) {
            images.remove(url.substring(base.length() + 7));
            imageTypes.remove(url.substring(base.length() + 7));
        }
    }

    private static int indexOf(byte[] data, String what, int from) {
        byte[] w = what.getBytes(StandardCharsets.UTF_8);
        outer:
        for (int i = Math.max(from, 0); i <= data.length - w.length; i++) {
            for (int j = 0; j < w.length; j++) if (data[i + j] != w[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---- records

    private JsonObject create(Map<String, JsonObject> collection) {
        JsonObject o = new JsonObject();
        String id;
        do id = hex(12); while (id.matches("\\d+"));
        o.addProperty("id", id);
        o.addProperty("createdAt", iso(new Date()));
        o.addProperty("updatedAt", iso(new Date()));
        collection.put(id, o);
        return o;
    }

    private static JsonObject touch(JsonObject o) {
        o.addProperty("updatedAt", iso(new Date()));
        return o;
    }

    /** Copies the fields a client may set (all but the server's own); nulls only when asked. */
    private static void copy(JsonObject from, JsonObject to, boolean withNulls) {
        for (Map.Entry<String, JsonElement> e : from.entrySet())
            if (!List.of(OWN_FIELDS).contains(e.getKey()) && (withNulls || !e.getValue().isJsonNull()))
                to.add(e.getKey(), e.getValue());
    }

    private static String id(JsonObject o) {
        return o.get("id").getAsString();
    }

    private static String str(JsonObject o, String field) {
        return o != null && o.has(field) && !o.get(field).isJsonNull() ? o.get(field).getAsString() : null;
    }

    private static JsonObject found(JsonObject o) {
        if (o == null) throw new Fail(404, "not found");
        return o;
    }

    private static String need(String value) {
        if (value == null || value.isEmpty()) throw new Fail(400, "missing field");
        return value;
    }

    /** Phone numbers match on their digits and "+"; emails ignore case. */
    private static JsonObject find(Map<String, JsonObject> collection, String field, String value) {
        if (value == null) return null;
        for (JsonObject o : collection.values()) {
            String v = str(o, field);
            if (v != null && (field.equals("phoneNumber") ? v.replaceAll("[^+0-9]", "").equals(value.replaceAll("[^+0-9]", ""))
                    : v.equalsIgnoreCase(value))) return o;
        }
        return null;
    }

    private static List<JsonObject> all(Map<String, JsonObject> collection, String field, String value) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject o : collection.values()) if (value.equals(str(o, field))) list.add(o);
        return list;
    }

    /** Orders by "field" or "field ASC|DESC" (later records first among equals when descending), then limits. */
    private static List<JsonObject> sorted(List<JsonObject> list, Map<String, String> q) {
        list = new ArrayList<>(list);
        if (q.get("sort") != null) {
            String[] s = q.get("sort").trim().split("\\s+");
            Comparator<JsonObject> c = (x, y) -> compare(x.get(s[0]), y.get(s[0]));
            if (s.length > 1 && s[1].equalsIgnoreCase("DESC")) {
                Collections.reverse(list);
                c = c.reversed();
            }
            list.sort(c);
        }
        if (q.get("limit") != null) list = list.subList(0, Math.min(list.size(), Integer.parseInt(q.get("limit"))));
        return list;
    }

    /** Missing and null first, numbers by value, anything else (ISO dates too) as text. */
    private static int compare(JsonElement x, JsonElement y) {
        boolean xNull = x == null || x.isJsonNull(), yNull = y == null || y.isJsonNull();
        if (xNull || yNull) return Boolean.compare(!xNull, !yNull);
        if (x.isJsonPrimitive() && x.getAsJsonPrimitive().isNumber() && y.isJsonPrimitive() && y.getAsJsonPrimitive().isNumber())
            return Double.compare(x.getAsDouble(), y.getAsDouble());
        return x.getAsString().compareTo(y.getAsString());
    }

    private static JsonArray array(List<JsonObject> list) {
        JsonArray array = new JsonArray();
        for (JsonObject o : list) array.add(o);
        return array;
    }

    /** Copies each record with two reference fields replaced by the records they name (null when gone). */
    private static JsonArray populate(List<JsonObject> list, String f1, Map<String, JsonObject> c1, String f2, Map<String, JsonObject> c2) {
        JsonArray array = new JsonArray();
        for (JsonObject o : list) {
            JsonObject copy = o.deepCopy();
            copy.add(f1, str(o, f1) != null && c1.containsKey(str(o, f1)) ? c1.get(str(o, f1)) : JsonNull.INSTANCE);
            copy.add(f2, str(o, f2) != null && c2.containsKey(str(o, f2)) ? c2.get(str(o, f2)) : JsonNull.INSTANCE);
            array.add(copy);
        }
        return array;
    }

    // ---- encodings

    private static Map<String, String> decodeForm(String s) {
        Map<String, String> map = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return map;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static String iso(Date date) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(date);
    }

    /** Date.toString() form, else what Gson reads by default (its US/local form or ISO 8601). */
    private static Date parseDate(String s) {
        try {
            return new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(s);
        } catch (java.text.ParseException e) {
            return new Gson().fromJson(new JsonPrimitive(s), Date.class);
        }
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
