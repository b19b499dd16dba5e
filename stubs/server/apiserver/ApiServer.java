/*
 * Stand-in for the social network's API server (the real service can't be had; this is not a rebuild of
 * it): a small in-memory HTTP server for the tests and the start command. It answers the direct sign-in
 * (POST /token, grant_type=password) and the API methods the app calls (POST or GET /method/<name>, as
 * {"response": ...} or {"error": {...}} in the shape of API version 5.131), from a store seeded from
 * data.json beside this class. Methods that change data change the store. Images are plain PNGs.
 */
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * The API server stand-in: {@link #start()} binds 127.0.0.1 on a free port; point the app's base URL
 * setting at {@link #baseUrl()}. The store is guarded by this object's lock, one request at a time.
 */
public final class ApiServer {
    /** System albums of the API: a user's photos sent in messages, profile, wall and saved photos. */
    private static final int ALBUM_MESSAGES = -3;
    private static final int ALBUM_PROFILE = -6;
    private static final int ALBUM_WALL = -7;
    private static final int ALBUM_SAVED = -15;
    /** The photo size types the server makes and the widest each may be. */
    private static final String[] SIZE_TYPES = {"s", "m", "x", "y", "z"};
    private static final int[] SIZE_WIDTHS = {75, 130, 604, 807, 1080};
    private static final String CAPTCHA_LETTERS = "abcdefghkmnpqrstuvwxyz23456789";

    /** One API method: the signed-in user's id and the request's parameters give the "response". */
    private interface Method {
        Object call(int userId, Map<String, String> params) throws Exception;
    }

    /** An API error answer: its code, message and extra fields (the captcha's). */
    private static final class ApiError extends Exception {
        final int code;
        final JSONObject extra;

        ApiError(int code, String message) {
            this(code, message, null);
        }

        ApiError(int code, String message, JSONObject extra) {
            super(message);
            this.code = code;
            this.extra = extra;
        }
    }

    private final HttpServer http;
    private final ExecutorService threads;
    private final String baseUrl;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Method> methods = new HashMap<>();

    // The store, guarded by this.
    private final Map<Integer, JSONObject> users = new LinkedHashMap<>();
    private final Map<String, JSONObject> albums = new LinkedHashMap<>();
    private final Map<String, JSONObject> photos = new LinkedHashMap<>();
    private final List<JSONObject> messages = new ArrayList<>();
    private final Map<Integer, JSONObject> communities = new LinkedHashMap<>();
    /** Wall posts by "owner_id_id"; a community's owner_id is its id negated. */
    private final Map<String, JSONObject> posts = new LinkedHashMap<>();
    /** The posts' comments by the post's "owner_id_id"; a reply's parent is its thread's top comment. */
    private final Map<String, List<JSONObject>> wallComments = new HashMap<>();
    private int lastCommentId = 1000;
    /** The privacy settings' keys and titles, and the categories each may take. */
    private JSONObject privacy;
    /** The users' news lists: owner_id, id, title, source_ids. */
    private final List<JSONObject> newsLists = new ArrayList<>();
    /** The apps catalog, and the places database: countries and cities (with their country_id). */
    private JSONArray catalog;
    private JSONArray countries;
    private JSONArray cities;
    /** Notifications: user_id, type, date, parent ("post1_51", "photo1_101"), from (user ids) or comment. */
    private final List<JSONObject> notifications = new ArrayList<>();
    /** When each user last opened the notifications. */
    private final Map<Integer, Long> notificationsViewed = new HashMap<>();
    /** Bookmarks: user_id, type (post, user, group, video, product, link, article), id ("owner_id_id" or an id), added; object for the kinds the store has nowhere else. */
    private final List<JSONObject> faves = new ArrayList<>();
    /** Polls by "owner_id_id": question, author_id, anonymous, multiple, answers [{id, text, voters}]. */
    private final Map<String, JSONObject> polls = new LinkedHashMap<>();
    /** Notes: id, owner_id, title, text, date. */
    private final List<JSONObject> notes = new ArrayList<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Set<String> captchaMethods = new HashSet<>();
    /** Captcha sid to {method, answer}. */
    private final Map<String, String[]> captchas = new HashMap<>();
    private int lastPhotoId;
    /** Documents by "owner_id_id"; each keeps its file's text. */
    private final Map<String, JSONObject> docs = new LinkedHashMap<>();
    /** Videos and video albums by "owner_id_id"; a video names its album_id. */
    private final Map<String, JSONObject> videos = new LinkedHashMap<>();
    private final Map<String, JSONObject> videoAlbums = new LinkedHashMap<>();
    /** Stories by "owner_id_id": a photo (image, width, height) or a video; viewers are user ids. */
    private final Map<String, JSONObject> stories = new LinkedHashMap<>();

    /** Image name to {width, height}, for the names the answers handed out; and the PNGs made. */
    private final Map<String, int[]> images = new ConcurrentHashMap<>();
    private final Map<String, byte[]> pngs = new ConcurrentHashMap<>();

    private ApiServer() throws IOException, JSONException {
        load(readSeed());
        registerMethods();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), 0), 0);
        threads = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "api-server");
            thread.setDaemon(true);
            return thread;
        });
        http.setExecutor(threads);
        http.createContext("/", this::serve);
        http.start();
        // The server speaks plain HTTP on the loopback address, while the real API is reached over
        // HTTPS.
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Starts a server with a fresh store seeded from data.json, on a free loopback port. */
    public static ApiServer start() {
        try {
            return new ApiServer();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (JSONException e) {
            throw new IllegalStateException("data.json can't be read: " + e.getMessage(), e);
        }
    }

    /** The base URL, http://127.0.0.1:PORT (no trailing slash). */
    public String baseUrl() {
        return baseUrl;
    }

    public void stop() {
        http.stop(0);
        threads.shutdownNow();
    }

    /** A copy of the stored user (data.json's fields, with login and password), or null. */
    public synchronized JSONObject user(int id) {
        return copy(users.get(id));
    }

    /**
     * A copy of the stored photo, or null when there is none: id, owner_id, album_id, text, date, image,
     * width, height, access_key (if any), likes {count, user_ids}, comments {count}, tags {count, items}.
     */
    public synchronized JSONObject photo(int ownerId, int id) {
        return copy(photos.get(ownerId + "_" + id));
    }

    /**
     * A copy of the stored wall post, or null: id, owner_id, from_id, date, text, attachments (names like
     * "photo-10_150"), likes {count, user_ids}, comments {count}, reposts {count}.
     */
    public synchronized JSONObject post(int ownerId, int id) {
        return copy(posts.get(ownerId + "_" + id));
    }

    /** Posts a text on the owner's wall, dated ageSeconds ago (for tests); returns the new post's id. */
    public synchronized int addPost(int ownerId, String text, long ageSeconds) {
        int id = 1;
        for (JSONObject post : posts.values()) {
            id = Math.max(id, post.optInt("id") + 1);
        }
        try {
            posts.put(ownerId + "_" + id, obj("id", id, "owner_id", ownerId, "from_id", ownerId,
                    "date", now() - ageSeconds, "text", text, "attachments", new JSONArray(),
                    "likes", obj("count", 0, "user_ids", new JSONArray()), "comments", obj("count", 0),
                    "reposts", obj("count", 0)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return id;
    }

    /** Notifies the user that fromId did something (a type like "like_post") to the parent, ageSeconds ago. */
    public synchronized void addNotification(int userId, String type, String parent, int fromId, long ageSeconds) {
        try {
            notifications.add(obj("user_id", userId, "type", type, "date", now() - ageSeconds, "parent", parent,
                    "from", new JSONArray().put(fromId)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A copy of the stored poll (id, owner_id, author_id, question, anonymous, multiple, answers [{id, text, voters}]), or null. */
    public synchronized JSONObject poll(int ownerId, int id) {
        return copy(polls.get(ownerId + "_" + id));
    }

    /** A copy of the stored community (data.json's fields: members, admins, invited are user ids), or null. */
    public synchronized JSONObject community(int id) {
        return copy(communities.get(Math.abs(id)));
    }

    /** Makes the user one of the community's admins (for tests). */
    public synchronized void addAdmin(int communityId, int userId) {
        try {
            communities.get(communityId).getJSONArray("admins").put(userId);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Puts friendId on the user's friends list (for tests): a request, or a friendship once both list each other. */
    public synchronized void addFriend(int userId, int friendId) {
        try {
            users.get(userId).put("friends", without(users.get(userId).optJSONArray("friends"), friendId).put(friendId));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Adds a user with this name and sex (for tests); returns the new id. */
    public synchronized int addUser(String firstName, String lastName, int sex) {
        try {
            int id = Collections.max(users.keySet()) + 1;
            users.put(id, obj("id", id, "first_name", firstName, "last_name", lastName, "sex", sex));
            return id;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A copy of the stored album (id, owner_id, title, description, created, updated, thumb_id), or null. */
    public synchronized JSONObject album(int ownerId, int id) {
        return copy(albums.get(ownerId + "_" + id));
    }

    /** Adds a photo with this text to the owner's album (for tests); returns its id. */
    public synchronized int addPhoto(int ownerId, int albumId, String text) {
        try {
            return newPhoto(ownerId, albumId, text, "boats", 960, 1280).getInt("id");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The next calls of the method answer error 14 (captcha needed) until one brings a captcha_sid it was
     * given and that captcha's answer as captcha_key; that call runs and the requirement ends.
     */
    public synchronized void requireCaptcha(String method) {
        captchaMethods.add(method);
    }

    /** The answer of the captcha with this sid while it waits for one, else null. */
    public synchronized String captchaAnswer(String sid) {
        String[] captcha = captchas.get(sid);
        return captcha != null ? captcha[1] : null;
    }

    // ---- seed ----

    private static JSONObject readSeed() throws IOException, JSONException {
        try (InputStream in = ApiServer.class.getResourceAsStream("data.json")) {
            if (in == null) {
                throw new IllegalStateException("apiserver/data.json is not on the class path"
                        + " (it sits beside ApiServer.java in stubs/server/apiserver)");
            }
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private void load(JSONObject seed) throws JSONException {
        JSONArray list = seed.getJSONArray("users");
        for (int i = 0; i < list.length(); i++) {
            JSONObject user = list.getJSONObject(i);
            if (user.has("birthday_in")) { // a birthday that many days from today
                java.time.LocalDate day = java.time.LocalDate.now().plusDays(user.getInt("birthday_in"));
                user.put("bdate", day.getDayOfMonth() + "." + day.getMonthValue());
            }
            users.put(user.getInt("id"), user);
        }
        list = seed.getJSONArray("albums");
        for (int i = 0; i < list.length(); i++) {
            JSONObject album = list.getJSONObject(i);
            albums.put(album.getInt("owner_id") + "_" + album.getInt("id"), album);
        }
        list = seed.getJSONArray("photos");
        for (int i = 0; i < list.length(); i++) {
            JSONObject photo = list.getJSONObject(i);
            JSONObject likes = photo.optJSONObject("likes");
            JSONArray likers = likes != null && likes.has("user_ids") ? likes.getJSONArray("user_ids") : new JSONArray();
            photo.put("likes", obj("count", likers.length(), "user_ids", likers));
            JSONObject tags = photo.optJSONObject("tags");
            JSONArray tagItems = tags != null && tags.has("items") ? tags.getJSONArray("items") : new JSONArray();
            photo.put("tags", obj("count", tagItems.length(), "items", tagItems));
            seedComments(photo, "photo" + key(photo), now());
            photos.put(key(photo), photo);
            lastPhotoId = Math.max(lastPhotoId, photo.getInt("id"));
        }
        privacy = seed.getJSONObject("privacy");
        list = seed.getJSONArray("messages");
        for (int i = 0; i < list.length(); i++) {
            messages.add(list.getJSONObject(i));
        }
        stickers = seed.getJSONArray("stickers");
        list = seed.optJSONArray("chats") != null ? seed.getJSONArray("chats") : new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            chats.put(list.getJSONObject(i).getInt("id"), list.getJSONObject(i));
        }
        list = seed.getJSONArray("groups");
        for (int i = 0; i < list.length(); i++) {
            JSONObject community = list.getJSONObject(i);
            communities.put(community.getInt("id"), community);
            seedMarket(community);
        }
        communitySubjects = seed.getJSONObject("community_subjects");
        catalog = seed.getJSONArray("apps");
        countries = seed.getJSONArray("countries");
        cities = seed.getJSONArray("cities");
        list = seed.getJSONArray("lists");
        for (int i = 0; i < list.length(); i++) {
            newsLists.add(list.getJSONObject(i));
        }
        loadMedia(seed);
        long started = now();
        list = seed.getJSONArray("posts");
        for (int i = 0; i < list.length(); i++) {
            JSONObject post = list.getJSONObject(i);
            if (post.has("ago")) {
                post.put("date", started - post.getLong("ago"));
                post.remove("ago");
            }
            if (!post.has("from_id")) {
                post.put("from_id", post.getInt("owner_id"));
            }
            JSONObject likes = post.optJSONObject("likes");
            JSONArray likers = likes != null && likes.has("user_ids") ? likes.getJSONArray("user_ids") : new JSONArray();
            post.put("likes", obj("count", likers.length(), "user_ids", likers));
            seedComments(post, key(post), started);
            post.put("reposts", obj("count", post.has("reposts") ? post.getJSONObject("reposts").optInt("count") : 0));
            if (!post.has("attachments")) {
                post.put("attachments", new JSONArray());
            }
            posts.put(key(post), post);
        }
        list = seed.getJSONArray("notes");
        for (int i = 0; i < list.length(); i++) {
            notes.add(list.getJSONObject(i).put("date", started - list.getJSONObject(i).getLong("ago")));
        }
        list = seed.getJSONArray("polls");
        for (int i = 0; i < list.length(); i++) {
            polls.put(list.getJSONObject(i).getInt("owner_id") + "_" + list.getJSONObject(i).getInt("id"), list.getJSONObject(i));
        }
        list = seed.getJSONArray("faves");
        for (int i = 0; i < list.length(); i++) {
            faves.add(list.getJSONObject(i).put("added", started - 1000 + i));
        }
        list = seed.getJSONArray("notifications");
        for (int i = 0; i < list.length(); i++) {
            JSONObject notification = list.getJSONObject(i);
            notification.put("date", started - notification.getLong("ago"));
            notifications.add(notification);
        }
    }

    // ---- HTTP ----

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/token")) {
                JSONObject answer = token(params(exchange));
                send(exchange, answer.has("error") ? 401 : 200, "application/json; charset=utf-8",
                        answer.toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/method/")) {
                JSONObject answer = callMethod(path.substring("/method/".length()), params(exchange));
                send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/lp")) {
                send(exchange, 200, "application/json; charset=utf-8", longPoll(params(exchange)).toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/doc/")) {
                JSONObject doc = document(path.substring("/doc/".length()));
                // A document is served as its stored text, as text/plain, while the real service
                // returns the uploaded file's own bytes and type.
                send(exchange, doc != null ? 200 : 404, "text/plain; charset=utf-8",
                        (doc != null ? doc.optString("text") : "Not found").getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/giphy/trending")) {
                send(exchange, 200, "application/json; charset=utf-8", giphyTrending(params(exchange)).toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/upload")) {
                send(exchange, 200, "application/json; charset=utf-8", upload(exchange).toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/photos/upload")) {
                send(exchange, 200, "application/json; charset=utf-8", photosUpload(exchange).toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/captcha.png")) {
                // Every captcha gets the same plain one-colour image with no letters on it, while
                // the real service's captcha image shows the answer to type; here a test reads the
                // answer through captchaAnswer.
                send(exchange, 200, "image/png", png("captcha", 130, 50));
            } else if (path.startsWith("/img/") && path.endsWith(".png")) {
                String name = path.substring("/img/".length(), path.length() - ".png".length());
                int[] size = images.get(name);
                if (size == null) {
                    send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, "image/png", png(name, size[0], size[1]));
                }
            } else {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The query's and the form body's parameters. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
        return params;
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    // ---- sign-in and dispatch ----

    private synchronized JSONObject token(Map<String, String> params) throws JSONException {
        // client_id and client_secret are never read here, while the real direct sign-in with
        // grant_type=password requires the app's id and secret.
        if (!"password".equals(params.get("grant_type"))) {
            return obj("error", "invalid_request", "error_description", "grant_type is invalid");
        }
        String login = params.getOrDefault("username", "").trim();
        String password = params.getOrDefault("password", "");
        for (JSONObject user : users.values()) {
            if (!login.isEmpty() && !password.isEmpty() && login.equalsIgnoreCase(user.optString("login"))
                    && password.equals(user.optString("password"))) {
                byte[] bytes = new byte[32];
                random.nextBytes(bytes);
                StringBuilder token = new StringBuilder();
                for (byte b : bytes) {
                    token.append(String.format("%02x", b & 0xff));
                }
                tokens.put(token.toString(), user.getInt("id"));
                return obj("access_token", token.toString(), "expires_in", 0, "user_id", user.getInt("id"));
            }
        }
        return obj("error", "invalid_client", "error_description", "Username or password is incorrect");
    }

    private synchronized JSONObject callMethod(String name, Map<String, String> params) throws JSONException {
        try {
            Method method = methods.get(name);
            if (method == null) {
                throw new ApiError(3, "Unknown method passed");
            }
            // The v parameter is never read, so every call answers in one shape, while the real
            // API rejects a call that names no version. No request is rate limited here either,
            // unlike the real API, which answers error 6 to too many requests a second.
            String token = params.get("access_token");
            Integer userId = token != null ? tokens.get(token) : null;
            if (userId == null) {
                throw new ApiError(5, "User authorization failed: invalid access_token");
            }
            checkCaptcha(name, params);
            return obj("response", method.call(userId, params));
        } catch (Exception e) {
            ApiError apiError;
            if (e instanceof ApiError) {
                apiError = (ApiError) e;
            } else {
                e.printStackTrace();
                apiError = new ApiError(10, "Internal server error");
            }
            JSONObject error = obj("error_code", apiError.code, "error_msg", apiError.getMessage());
            if (apiError.extra != null) {
                for (String key : keys(apiError.extra)) {
                    error.put(key, apiError.extra.get(key));
                }
            }
            JSONArray requestParams = new JSONArray();
            requestParams.put(obj("key", "method", "value", name));
            requestParams.put(obj("key", "oauth", "value", "1"));
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (!param.getKey().equals("access_token")) {
                    requestParams.put(obj("key", param.getKey(), "value", param.getValue()));
                }
            }
            error.put("request_params", requestParams);
            return obj("error", error);
        }
    }

    private void checkCaptcha(String method, Map<String, String> params) throws ApiError, JSONException {
        if (!captchaMethods.contains(method)) {
            return;
        }
        String sid = params.get("captcha_sid");
        String[] captcha = sid != null ? captchas.get(sid) : null;
        if (captcha != null && captcha[0].equals(method) && captcha[1].equalsIgnoreCase(params.get("captcha_key"))) {
            captchas.values().removeIf(issued -> issued[0].equals(method));
            captchaMethods.remove(method);
            return;
        }
        String newSid = String.valueOf(100000000000L + Math.floorMod(random.nextLong(), 900000000000L));
        StringBuilder answer = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            answer.append(CAPTCHA_LETTERS.charAt(random.nextInt(CAPTCHA_LETTERS.length())));
        }
        captchas.put(newSid, new String[]{method, answer.toString()});
        throw new ApiError(14, "Captcha needed",
                obj("captcha_sid", newSid, "captcha_img", baseUrl + "/captcha.png?sid=" + newSid));
    }

    private void registerMethods() {
        methods.put("users.get", this::usersGet);
        methods.put("account.registerDevice", this::registerDevice);
        methods.put("photos.getAll", this::photosGetAll);
        methods.put("fave.getPhotos", (me, params) -> page(likedBy(me, "photos"), me, intParam(params, "offset", 0), intParam(params, "count", 50)));
        methods.put("photos.getUserPhotos", this::photosGetUserPhotos);
        methods.put("photos.get", this::photosGet);
        methods.put("photos.getById", this::photosGetById);
        methods.put("photos.getAlbums", this::photosGetAlbums);
        methods.put("photos.getTags", this::photosGetTags);
        methods.put("photos.delete", this::photosDelete);
        methods.put("photos.deleteAlbum", this::photosDeleteAlbum);
        methods.put("photos.makeCover", this::photosMakeCover);
        methods.put("photos.copy", this::photosCopy);
        // photos and albums
        methods.put("photos.createAlbum", this::photosCreateAlbum);
        methods.put("photos.editAlbum", this::photosEditAlbum);
        methods.put("photos.getComments", (me, params) -> commentsPage(me, params, photoOf(me, params), "photo" + key(photoOf(me, params))));
        methods.put("photos.createComment", (me, params) -> addComment(me, params, photoOf(me, params), "photo" + key(photoOf(me, params))));
        methods.put("photos.deleteComment", this::wallDeleteComment);
        methods.put("photos.editComment", this::wallEditComment);
        methods.put("video.editComment", this::wallEditComment);
        methods.put("photos.getUploadServer", (me, params) -> obj("upload_url", baseUrl + "/photos/upload?aid="
                + uploadAlbum(me, params).getInt("id"), "album_id", uploadAlbum(me, params).getInt("id"), "user_id", me));
        methods.put("photos.save", this::photosSave);
        methods.put("photos.edit", (me, params) -> {
            JSONObject photo = photoOf(me, params);
            if (photo.getInt("owner_id") != me) {
                throw new ApiError(15, "Access denied");
            }
            photo.put("text", params.getOrDefault("caption", ""));
            return 1;
        });
        methods.put("messages.getHistoryAttachments", this::historyAttachments);
        methods.put("likes.add", (userId, params) -> like(userId, params, true));
        methods.put("likes.delete", (userId, params) -> like(userId, params, false));
        methods.put("likes.getList", this::likesGetList);
        methods.put("newsfeed.get", (userId, params) -> newsfeed(userId, params, false));
        methods.put("newsfeed.getRecommended", (userId, params) -> newsfeed(userId, params, true));
        methods.put("newsfeed.search", this::newsfeedSearch);
        methods.put("newsfeed.getLists", this::newsfeedGetLists);
        methods.put("newsfeed.getBanned", this::newsfeedGetBanned);
        methods.put("newsfeed.deleteBan", (userId, params) -> mark(userId, "news_banned",
                params.containsKey("group_ids") ? -requiredInt(params, "group_ids") : requiredInt(params, "user_ids"), false));
        methods.put("account.getCounters", this::accountGetCounters);
        methods.put("account.setOnline", (userId, params) -> setOnline(userId, true));
        methods.put("account.setOffline", (userId, params) -> setOnline(userId, false));
        methods.put("utils.getServerTime", (userId, params) -> now());
        methods.put("wall.get", this::wallGet);
        methods.put("wall.getById", this::wallGetById);
        methods.put("friends.get", this::friendsGet);
        methods.put("groups.get", this::groupsGet);
        methods.put("groups.getById", this::groupsGetById);
        // communities, topics and market
        methods.put("groups.join", (userId, params) -> joinCommunity(userId, params, true));
        methods.put("groups.leave", (userId, params) -> joinCommunity(userId, params, false));
        methods.put("market.get", this::marketGet);
        methods.put("market.getAlbums", (userId, params) -> list(marketOf(params, "market_albums"), params));
        // a market item's page
        methods.put("market.getById", this::marketGetById);
        methods.put("market.delete", this::marketDelete);
        methods.put("market.getComments", (me, params) -> commentsPage(me, params, requireMarketItem(me, params),
                "market" + key(requireMarketItem(me, params))));
        methods.put("market.createComment", (me, params) -> addComment(me, params, requireMarketItem(me, params),
                "market" + key(requireMarketItem(me, params))));
        methods.put("market.editComment", this::wallEditComment);
        methods.put("market.deleteComment", this::wallDeleteComment);
        methods.put("fave.addProduct", (me, params) -> fave(me, params, "product", "id", true));
        methods.put("fave.removeProduct", (me, params) -> fave(me, params, "product", "id", false));
        methods.put("groups.ban", this::groupsBan);
        methods.put("groups.getBanned", this::groupsGetBanned);
        methods.put("board.getTopics", this::boardGetTopics);
        methods.put("board.addTopic", this::boardAddTopic);
        methods.put("board.editTopic", this::boardEditTopic);
        methods.put("groups.getMembers", this::groupsGetMembers);
        methods.put("board.getComments", this::boardGetComments);
        methods.put("board.createComment", this::boardCreateComment);
        methods.put("board.deleteComment", this::boardDeleteComment);
        methods.put("board.editComment", this::boardEditComment);
        methods.put("board.deleteTopic", this::boardDeleteTopic);
        methods.put("board.fixTopic", (userId, params) -> topicFlag(userId, params, "is_fixed", 1));
        methods.put("board.unfixTopic", (userId, params) -> topicFlag(userId, params, "is_fixed", 0));
        methods.put("board.closeTopic", (userId, params) -> topicFlag(userId, params, "is_closed", 1));
        methods.put("board.openTopic", (userId, params) -> topicFlag(userId, params, "is_closed", 0));
        // a community's management
        methods.put("groups.getSettings", this::groupsGetSettings);
        methods.put("groups.edit", this::groupsEdit);
        methods.put("groups.create", this::groupsCreate);
        methods.put("apps.getCatalog", this::appsGetCatalog);
        methods.put("database.getCountries", (me, params) -> places(countries, params));
        methods.put("database.getCities", (me, params) -> places(cities, params));
        // The execute.* names are answered here by fixed handlers over the store, while the real
        // API runs the stored procedures written for the calling app under those names.
        methods.put("execute.getLikesStats", (me, params) -> obj("posts", likedBy(me, "posts").size(),
                "photos", likedBy(me, "photos").size()));
        methods.put("execute.clearLikes", this::clearLikes);
        methods.put("execute.clearWall", this::clearWall);
        methods.put("execute.getAnalyzerCount", (me, params) -> obj("count", analyzerItems(me, required(params, "type")).size()));
        methods.put("execute.clearAnalyzer", this::clearAnalyzer);
        methods.put("execute.getDialogStats", this::dialogStats);
        methods.put("execute.getAttachmentsStat", this::attachmentsStat);
        for (String method : new String[]{"stats.trackEvents", "adsint.hideAd", "adsint.registerAdEvents", "adsint.reportAd"}) {
            methods.put(method, (me, params) -> record(me, method, params));
        }
        // notifications, bookmarks, polls, notes
        methods.put("notifications.get", this::notificationsGet);
        methods.put("fave.get", this::faveGet);
        methods.put("fave.getPages", this::faveGetPages);
        methods.put("fave.addPost", (me, params) -> fave(me, params, "post", "id", true));
        methods.put("fave.removePost", (me, params) -> fave(me, params, "post", "id", false));
        methods.put("fave.addPage", (me, params) -> fave(me, params, params.containsKey("user_id") ? "user" : "group",
                params.containsKey("user_id") ? "user_id" : "group_id", true));
        methods.put("fave.removePage", (me, params) -> fave(me, params, params.containsKey("user_id") ? "user" : "group",
                params.containsKey("user_id") ? "user_id" : "group_id", false));
        methods.put("fave.removeArticle", (me, params) -> fave(me, params, "article", "article_id", false));
        methods.put("polls.getById", this::pollsGetById);
        methods.put("polls.addVote", this::pollsAddVote);
        methods.put("polls.deleteVote", this::pollsDeleteVote);
        methods.put("polls.getVoters", this::pollsGetVoters);
        methods.put("polls.create", this::pollsCreate);
        methods.put("polls.edit", this::pollsEdit);
        methods.put("notes.get", this::notesGet);
        methods.put("wall.getComment", this::wallGetComment);
        // messages
        methods.put("messages.getConversations", this::messagesGetConversations);
        methods.put("messages.getHistory", this::messagesGetHistory);
        methods.put("messages.getImportantMessages", this::messagesGetImportant);
        methods.put("messages.search", this::messagesSearch);
        methods.put("messages.send", this::messagesSend);
        methods.put("messages.edit", this::messagesEdit);
        methods.put("messages.delete", this::messagesDelete);
        methods.put("messages.deleteConversation", this::messagesDeleteConversation);
        methods.put("messages.markAsImportant", this::messagesMarkImportant);
        methods.put("messages.markAsRead", this::messagesMarkAsRead);
        methods.put("messages.pin", (userId, params) -> messagesPin(userId, params, true));
        methods.put("messages.unpin", (userId, params) -> messagesPin(userId, params, false));
        methods.put("messages.getById", this::messagesGetById);
        methods.put("messages.getLongPollServer", this::messagesGetLongPollServer);
        methods.put("messages.createChat", this::messagesCreateChat);
        methods.put("messages.allowMessagesFromGroup", (userId, params) -> messagesFromGroup(userId, params, true));
        methods.put("messages.denyMessagesFromGroup", (userId, params) -> messagesFromGroup(userId, params, false));
        // a chat's settings, uploads
        methods.put("messages.getConversationMembers", this::chatMembers);
        methods.put("messages.editChat", (me, params) -> requireChat(me, params).put("title", required(params, "title")) != null ? 1 : 0);
        methods.put("messages.addChatUser", this::addChatUser);
        methods.put("messages.removeChatUser", this::removeChatUser);
        methods.put("messages.deleteChatPhoto", (me, params) -> requireChat(me, params).remove("photo") != null ? 1 : 0);
        methods.put("photos.getChatUploadServer", (me, params) -> obj("upload_url",
                baseUrl + "/upload?chat_id=" + requireChat(me, params).getInt("id")));
        methods.put("messages.setChatPhoto", this::setChatPhoto);
        methods.put("photos.getMessagesUploadServer", (me, params) -> obj("upload_url", baseUrl + "/photos/upload?type=photo"));
        methods.put("photos.saveMessagesPhoto", (me, params) -> savePhotos(me, me, ALBUM_MESSAGES, required(params, "photo"), params));
        methods.put("docs.getMessagesUploadServer", (me, params) -> obj("upload_url",
                baseUrl + "/upload?type=" + params.getOrDefault("type", "doc")));
        methods.put("docs.save", this::docsSave);
        methods.put("store.getStickersKeywords", this::stickersKeywords);
        methods.put("store.getProducts", this::stickerProducts);
        // people: search, friends, followers, profiles
        methods.put("users.search", this::usersSearch);
        methods.put("friends.search", this::friendsSearch);
        methods.put("friends.getMutual", this::friendsGetMutual);
        methods.put("friends.add", (userId, params) -> befriend(userId, requiredInt(params, "user_id"), true));
        methods.put("friends.delete", (userId, params) -> befriend(userId, requiredInt(params, "user_id"), false));
        methods.put("users.getFollowers", (userId, params) -> people(followersOf(intParam(params, "user_id", userId)), userId, params));
        methods.put("status.set", this::statusSet);
        methods.put("account.ban", (userId, params) -> mark(userId, "banned", requiredInt(params, "owner_id"), true));
        methods.put("account.unban", (userId, params) -> mark(userId, "banned", requiredInt(params, "owner_id"), false));
        methods.put("account.getBanned", (userId, params) -> accountGetBanned(userId, params, "banned"));
        methods.put("wall.subscribe", (userId, params) -> mark(userId, "subscribed", requiredInt(params, "owner_id"), true));
        methods.put("wall.unsubscribe", (userId, params) -> mark(userId, "subscribed", requiredInt(params, "owner_id"), false));
        methods.put("users.getSubscriptions", this::usersGetSubscriptions);
        methods.put("account.getProfileInfo", this::accountGetProfileInfo);
        methods.put("photos.getOwnerPhotoUploadServer", (me, params) -> {
            int ownerId = intParam(params, "owner_id", me);
            ownerOf(me, ownerId);
            return obj("upload_url", baseUrl + "/upload?owner_id=" + ownerId);
        });
        methods.put("photos.saveOwnerPhoto", this::photosSaveOwnerPhoto);
        methods.put("account.saveProfileInfo", this::accountSaveProfileInfo);
        // documents, videos, stories
        methods.put("docs.get", this::docsGet);
        methods.put("docs.getById", this::docsGetById);
        methods.put("docs.add", this::docsAdd);
        methods.put("docs.delete", this::docsDelete);
        methods.put("video.get", this::videoGet);
        methods.put("video.getAlbums", (me, params) -> itemsOf(videoAlbums, intParam(params, "owner_id", me), params,
                this::videoAlbumView));
        methods.put("video.search", this::videoSearch);
        methods.put("video.getComments", (me, params) -> commentsPage(me, params, videoOf(me, params), "video" + key(videoOf(me, params))));
        methods.put("video.createComment", (me, params) -> addComment(me, params, videoOf(me, params), "video" + key(videoOf(me, params))));
        methods.put("video.deleteComment", this::wallDeleteComment);
        methods.put("video.delete", (me, params) -> {
            // another's video leaves the user's videos: the user's copy of it goes
            JSONObject video = videoOf(me, params);
            JSONObject copy = video.getInt("owner_id") == me ? video : copyOf(video, me);
            if (copy == null) {
                throw new ApiError(15, "Access denied");
            }
            return videos.remove(key(copy)) != null ? 1 : 0;
        });
        methods.put("video.save", (me, params) -> {
            int owner = params.containsKey("group_id") ? -intParam(params, "group_id", 0) : me;
            JSONObject video = newVideo(owner, params.getOrDefault("name", ""), "", null);
            return obj("upload_url", baseUrl + "/upload?type=video", "video_id", video.getInt("id"), "owner_id", owner);
        });
        methods.put("video.add", (me, params) -> {
            JSONObject video = videoOf(me, params);
            int target = intParam(params, "target_id", me);
            if (copyOf(video, target) == null) {
                newVideo(target, video.optString("title"), video.optString("description"), video.getString("image"))
                        .put("copy_of", key(video));
            }
            return 1;
        });
        methods.put("fave.addVideo", (me, params) -> fave(me, params, "video", "id", true));
        methods.put("fave.removeVideo", (me, params) -> fave(me, params, "video", "id", false));
        // walls, posts and comments
        methods.put("wall.pin", (userId, params) -> wallPin(userId, params, true));
        methods.put("wall.unpin", (userId, params) -> wallPin(userId, params, false));
        methods.put("wall.delete", this::wallDelete);
        methods.put("wall.post", this::wallPost);
        methods.put("photos.getWallUploadServer", (me, params) -> obj("upload_url", baseUrl + "/photos/upload?type=photo"));
        methods.put("photos.saveWallPhoto", (me, params) -> savePhotos(me, params.containsKey("group_id")
                && manages(me, -requiredInt(params, "group_id")) ? -requiredInt(params, "group_id") : me, ALBUM_WALL, required(params, "photo"), params));
        methods.put("docs.getWallUploadServer", (me, params) -> obj("upload_url", baseUrl + "/upload?type=doc"));
        methods.put("wall.edit", this::wallEdit);
        methods.put("wall.repost", this::wallRepost);
        methods.put("wall.search", this::wallSearch);
        methods.put("wall.getComments", this::wallGetComments);
        methods.put("wall.createComment", this::wallCreateComment);
        methods.put("wall.editComment", this::wallEditComment);
        methods.put("wall.deleteComment", this::wallDeleteComment);

        methods.put("stories.get", this::storiesGet);
        methods.put("stories.delete", this::storiesDelete);
        methods.put("stories.getPhotoUploadServer", (me, params) -> obj("upload_url", baseUrl + "/photos/upload?type=story"));
        methods.put("stories.save", this::storiesSave);
        methods.put("stories.getBanned", (userId, params) -> accountGetBanned(userId, params, "stories_banned"));
        methods.put("stories.unbanOwner", (userId, params) -> mark(userId, "stories_banned", requiredInt(params, "owners_ids"), false));
        // settings
        methods.put("account.getPrivacySettings", this::getPrivacySettings);
        methods.put("account.setPrivacy", this::setPrivacy);
    }

    // ---- methods ----

    /** The privacy settings (seeded in data.json) with the user's category of each; "all" until changed. */
    private Object getPrivacySettings(int me, Map<String, String> params) throws JSONException {
        JSONObject chosen = users.get(me).optJSONObject("privacy");
        JSONArray settings = new JSONArray();
        JSONArray seeded = privacy.getJSONArray("settings");
        for (int i = 0; i < seeded.length(); i++) {
            JSONObject setting = new JSONObject(seeded.getJSONObject(i).toString());
            String key = setting.getString("key");
            settings.put(setting.put("value", obj("category", chosen != null ? chosen.optString(key, "all") : "all")));
        }
        return obj("settings", settings, "supported_categories", privacy.getJSONArray("supported_categories"));
    }

    /** account.setPrivacy: key and value, one of the supported categories. */
    private Object setPrivacy(int me, Map<String, String> params) throws JSONException, ApiError {
        String key = required(params, "key");
        String value = required(params, "value");
        if (!listed(privacy.getJSONArray("settings"), "key", key) || !listed(privacy.getJSONArray("supported_categories"), "value", value)) {
            throw new ApiError(100, "One of the parameters specified was missing or invalid: key or value");
        }
        JSONObject user = users.get(me);
        user.put("privacy", (user.has("privacy") ? user.getJSONObject("privacy") : new JSONObject()).put(key, value));
        return obj("category", value);
    }

    private static boolean listed(JSONArray list, String field, String value) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            if (value.equals(list.getJSONObject(i).optString(field))) {
                return true;
            }
        }
        return false;
    }

    private Object usersGet(int me, Map<String, String> params) throws JSONException, ApiError {
        String ids = params.get("user_ids");
        if (ids == null || ids.trim().isEmpty()) {
            ids = String.valueOf(me);
        }
        JSONArray answer = new JSONArray();
        for (String id : ids.split(",")) {
            JSONObject user = findUser(id.trim());
            if (user != null) {
                answer.put(personView(user, me, fieldSet(params)));
            }
        }
        if (answer.length() == 0) {
            throw new ApiError(113, "Invalid user id");
        }
        return answer;
    }

    private Object registerDevice(int me, Map<String, String> params) throws JSONException, ApiError {
        String pushToken = required(params, "token");
        JSONObject user = users.get(me);
        JSONArray devices = user.optJSONArray("devices");
        JSONArray kept = new JSONArray();
        for (int i = 0; devices != null && i < devices.length(); i++) {
            if (!pushToken.equals(devices.getJSONObject(i).optString("token"))) {
                kept.put(devices.getJSONObject(i));
            }
        }
        // The push token is only stored here and no push notification is ever sent to it, while
        // the real service delivers pushes to the registered device.
        kept.put(obj("token", pushToken, "device_model", params.getOrDefault("device_model", ""),
                "system_version", params.getOrDefault("system_version", "")));
        user.put("devices", kept);
        return 1;
    }

    private Object photosGetAll(int me, Map<String, String> params) throws JSONException, ApiError {
        List<JSONObject> list = photosOf(intParam(params, "owner_id", me), null);
        Collections.reverse(list); // newest first
        return page(list, me, intParam(params, "offset", 0), Math.min(intParam(params, "count", 20), 200));
    }

    /** The photos the user is tagged on, newest first. */
    private Object photosGetUserPhotos(int me, Map<String, String> params) throws JSONException, ApiError {
        int userId = intParam(params, "user_id", me);
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject photo : photos.values()) {
            JSONArray tags = photo.getJSONObject("tags").getJSONArray("items");
            for (int i = 0; i < tags.length(); i++) {
                if (tags.getJSONObject(i).optInt("user_id") == userId && canSee(photo, me, null) && !list.contains(photo)) {
                    list.add(photo);
                }
            }
        }
        list.sort(Comparator.comparingLong((JSONObject p) -> -p.optLong("date")));
        return page(list, me, intParam(params, "offset", 0), Math.min(intParam(params, "count", 20), 1000));
    }

    private Object photosGet(int me, Map<String, String> params) throws JSONException, ApiError {
        int ownerId = intParam(params, "owner_id", me);
        int albumId = albumId(required(params, "album_id"));
        if (albumId > 0 && !albums.containsKey(ownerId + "_" + albumId)) {
            throw new ApiError(200, "Access denied");
        }
        List<JSONObject> list = photosOf(ownerId, albumId);
        if (intParam(params, "rev", 0) == 1) {
            Collections.reverse(list);
        }
        return page(list, me, intParam(params, "offset", 0), Math.min(intParam(params, "count", 50), 1000));
    }

    private Object photosGetById(int me, Map<String, String> params) throws JSONException, ApiError {
        JSONArray answer = new JSONArray();
        for (String item : required(params, "photos").split(",")) {
            String[] parts = item.trim().split("_");
            if (parts.length < 2) {
                continue;
            }
            JSONObject photo = photos.get(parts[0] + "_" + parts[1]);
            if (photo != null && canSee(photo, me, parts.length > 2 ? parts[2] : null)) {
                answer.put(photoView(photo, me));
            }
        }
        return answer;
    }

    private Object photosGetAlbums(int me, Map<String, String> params) throws JSONException, ApiError {
        int ownerId = intParam(params, "owner_id", me);
        Set<String> wanted = new HashSet<>();
        String ids = params.get("album_ids");
        if (ids != null && !ids.trim().isEmpty()) {
            for (String id : ids.split(",")) {
                wanted.add(id.trim());
            }
        }
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject album : albums.values()) {
            if (album.getInt("owner_id") == ownerId && (wanted.isEmpty() || wanted.contains(album.getString("id")))) {
                list.add(album);
            }
        }
        int offset = Math.max(intParam(params, "offset", 0), 0);
        int count = intParam(params, "count", list.size());
        JSONArray items = new JSONArray();
        for (int i = offset; i < list.size() && i < offset + count; i++) {
            items.put(albumView(list.get(i), me));
        }
        return obj("count", list.size(), "items", items);
    }

    private Object photosGetTags(int me, Map<String, String> params) throws JSONException, ApiError {
        JSONObject photo = requirePhoto(intParam(params, "owner_id", me), requiredInt(params, "photo_id"));
        return new JSONArray(photo.getJSONObject("tags").getJSONArray("items").toString());
    }

    private Object photosDelete(int me, Map<String, String> params) throws JSONException, ApiError {
        JSONObject photo = requirePhoto(intParam(params, "owner_id", me), requiredInt(params, "photo_id"));
        if (photo.getInt("owner_id") != me) {
            throw new ApiError(15, "Access denied");
        }
        photos.remove(key(photo));
        JSONObject album = albums.get(me + "_" + photo.getInt("album_id"));
        if (album != null) {
            album.put("updated", now());
            if (album.optInt("thumb_id") == photo.getInt("id")) {
                List<JSONObject> left = photosOf(me, photo.getInt("album_id"));
                album.put("thumb_id", left.isEmpty() ? 0 : left.get(left.size() - 1).getInt("id"));
            }
        }
        return 1;
    }

    private Object photosDeleteAlbum(int me, Map<String, String> params) throws JSONException, ApiError {
        int albumId = requiredInt(params, "album_id");
        if (intParam(params, "group_id", 0) != 0) {
            throw new ApiError(15, "Access denied");
        }
        if (albums.remove(me + "_" + albumId) == null) {
            throw new ApiError(100, "One of the parameters specified was missing or invalid: album_id is invalid");
        }
        for (JSONObject photo : photosOf(me, albumId)) {
            photos.remove(key(photo));
        }
        return 1;
    }

    private Object photosMakeCover(int me, Map<String, String> params) throws JSONException, ApiError {
        int ownerId = intParam(params, "owner_id", me);
        JSONObject photo = requirePhoto(ownerId, requiredInt(params, "photo_id"));
        if (ownerId != me) {
            throw new ApiError(15, "Access denied");
        }
        int albumId = intParam(params, "album_id", photo.getInt("album_id"));
        JSONObject album = albums.get(me + "_" + albumId);
        if (album == null || photo.getInt("album_id") != albumId) {
            throw new ApiError(100, "One of the parameters specified was missing or invalid: album_id is invalid");
        }
        album.put("thumb_id", photo.getInt("id"));
        return 1;
    }

    private Object photosCopy(int me, Map<String, String> params) throws JSONException, ApiError {
        JSONObject photo = requirePhoto(requiredInt(params, "owner_id"), requiredInt(params, "photo_id"));
        if (!canSee(photo, me, params.get("access_key"))) {
            throw new ApiError(15, "Access denied");
        }
        return newPhoto(me, ALBUM_SAVED, photo.optString("text"), photo.getString("image"), photo.getInt("width"),
                photo.getInt("height")).getInt("id");
    }

    private JSONObject newPhoto(int ownerId, int albumId, String text, String image, int width, int height) throws JSONException {
        JSONObject photo = obj("id", ++lastPhotoId, "owner_id", ownerId, "album_id", albumId, "text", text, "date", now(),
                "image", image, "width", width, "height", height, "likes", obj("count", 0, "user_ids", new JSONArray()),
                "comments", obj("count", 0), "tags", obj("count", 0, "items", new JSONArray()));
        photos.put(key(photo), photo);
        return photo;
    }

    /** The album (album_id, of the community group_id or the user's) that the user may add photos to. */
    private JSONObject uploadAlbum(int me, Map<String, String> params) throws JSONException, ApiError {
        int ownerId = params.containsKey("group_id") ? -requiredInt(params, "group_id") : me;
        requireAlbumOwner(me, ownerId);
        JSONObject album = albums.get(ownerId + "_" + requiredInt(params, "album_id"));
        if (album == null) {
            throw new ApiError(100, "One of the parameters specified was missing or invalid: album_id is invalid");
        }
        return album;
    }

    /** Images posted to an album's upload server by name, with their width and height, until photos.save. */
    private final Map<String, int[]> uploaded = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * The upload server: keeps each posted file's size (a PNG's own, else 800x600); {server, photos_list, aid, hash}
     * for an album, {server, photo, hash} for a message or wall photo, {response: {upload_result}} for a story.
     */
    private JSONObject photosUpload(HttpExchange exchange) throws IOException, JSONException {
        Map<String, String> query = new LinkedHashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), query);
        byte[] body = exchange.getRequestBody().readAllBytes();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        JSONArray list = new JSONArray();
        for (int at = text.indexOf("filename="); at >= 0; at = text.indexOf("filename=", at + 1)) {
            int start = text.indexOf("\r\n\r\n", at) + 4;
            boolean png = text.startsWith("\u0089PNG", start);
            String name = "upload-" + Long.toHexString(random.nextLong() >>> 1);
            // A file that is not a PNG counts as 800x600 whatever its real size, while the real
            // upload server reads each image's own size. A PNG's width and height are taken from
            // its IHDR header, at bytes 16 and 20 of the file.
            uploaded.put(name, png ? new int[]{java.nio.ByteBuffer.wrap(body, start + 16, 4).getInt(),
                    java.nio.ByteBuffer.wrap(body, start + 20, 4).getInt()} : new int[]{800, 600});
            list.put(obj("photo", name));
        }
        String hash = Integer.toHexString(list.toString().hashCode());
        if ("story".equals(query.get("type"))) {
            return obj("response", obj("upload_result", list.toString() + ":" + hash));
        }
        return "photo".equals(query.get("type")) ? obj("server", 1, "photo", list.toString(), "hash", hash)
                : obj("server", 1, "photos_list", list.toString(), "aid", query.get("aid"), "hash", hash);
    }

    /** photos.save: the uploaded files (photos_list, with the upload's hash) become photos of the album. */
    private Object photosSave(int me, Map<String, String> params) throws JSONException, ApiError {
        JSONObject album = uploadAlbum(me, params);
        return savePhotos(me, album.getInt("owner_id"), album.getInt("id"), required(params, "photos_list"), params);
    }

    /** The uploaded files of the list (with the upload's hash) as photos of the owner's album. */
    private JSONArray savePhotos(int me, int ownerId, int albumId, String list, Map<String, String> params) throws JSONException, ApiError {
        if (!Integer.toHexString(list.hashCode()).equals(params.get("hash"))) {
            throw new ApiError(121, "Invalid hash");
        }
        JSONArray items = new JSONArray(list);
        JSONArray saved = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            String name = items.getJSONObject(i).getString("photo");
            int[] size = uploaded.remove(name);
            if (size == null) {
                throw new ApiError(100, "One of the parameters specified was missing or invalid: photos_list is invalid");
            }
            saved.put(photoView(newPhoto(ownerId, albumId, params.getOrDefault("caption", ""),
                    name, size[0], size[1]), me));
        }
        return saved;
    }

    /** A new album of the user, or of the community group_id that the user admins. */
    private Object photosCreateAlbum(int me, Map<String, String> params) throws JSONException, ApiError {
        int groupId = intParam(params, "group_id", 0);
        int ownerId = groupId != 0 ? -groupId : me;
        requireAlbumOwner(me, ownerId);
        int id = 0;
        for (JSONObject album : albums.values()) {
            id = Math.max(id, album.getInt("id"));
        }
        JSONObject album = obj("id", id + 1, "owner_id", ownerId, "created", now(), "updated", now(), "thumb_id", 0);
        setAlbumFields(album, params, required(params, "title"));
        albums.put(ownerId + "_" + (id + 1), album);
        return albumView(album, me);
    }

    private Object photosEditAlbum(int me, Map<String, String> params) throws JSONException, ApiError {
        int ownerId = intParam(params, "owner_id", me);
        requireAlbumOwner(me, ownerId);
        JSONObject album = albums.get(ownerId + "_" + requiredInt(params, "album_id"));
        if (album == null) {
            throw new ApiError(100, "One of the parameters specified was missing or invalid: album_id is invalid");
        }
        setAlbumFields(album, params, params.getOrDefault("title", album.optString("title")));
        album.put("updated", now());
        return 1;
    }

    /** Albums are the user's own or a community's that the user admins. */
    private void requireAlbumOwner(int me, int ownerId) throws JSONException, ApiError {
        JSONObject community = ownerId < 0 ? communities.get(-ownerId) : null;
        if (ownerId != me && (community == null || !contains(community.optJSONArray("admins"), me))) {
            throw new ApiError(15, "Access denied");
        }
    }

    private static void setAlbumFields(JSONObject album, Map<String, String> params, String title) throws JSONException, ApiError {
        if (title.trim().length() < 2) {
            throw new ApiError(100, "One of the parameters specified was missing or invalid: title is too short");
        }
        album.put("title", title);
        for (String key : new String[]{"description", "privacy_view", "privacy_comment", "upload_by_admins_only", "comments_disabled"}) {
            if (params.containsKey(key)) {
                album.put(key, params.get(key));
            }
        }
    }

    private Object historyAttachments(int me, Map<String, String> params) throws JSONException, ApiError {
        int peerId = requiredInt(params, "peer_id");
        String mediaType = params.getOrDefault("media_type", "photo");
        int count = Math.min(intParam(params, "count", 30), 200);
        int start = 0;
        try {
            start = Math.max(Integer.parseInt(params.getOrDefault("start_from", "0")), 0);
        } catch (NumberFormatException e) {
            // an unknown cursor starts from the newest
        }
        List<JSONObject> conversation = conversations(me).getOrDefault(peerId, new ArrayList<>());
        List<JSONObject> all = new ArrayList<>();
        for (int m = conversation.size() - 1; m >= 0; m--) { // newest first
            JSONObject message = messageView(conversation.get(m), me);
            JSONArray attached = message.getJSONArray("attachments");
            for (int i = 0; i < attached.length(); i++) {
                if (attached.getJSONObject(i).getString("type").equals(mediaType)) {
                    all.add(obj("message_id", message.getInt("id"), "from_id", message.getInt("from_id"),
                            "date", message.getLong("date"), "attachment", attached.getJSONObject(i)));
                }
            }
        }
        JSONArray items = new JSONArray();
        for (int i = start; i < all.size() && i < start + count; i++) {
            items.put(all.get(i));
        }
        JSONObject answer = obj("items", items);
        if (start + count < all.size()) {
            answer.put("next_from", String.valueOf(start + count));
        }
        return answer;
    }

    private Object like(int me, Map<String, String> params, boolean add) throws JSONException, ApiError {
        String type = required(params, "type");
        JSONObject item = likedItem(type, me, params);
        if (add && type.equals("photo") && !canSee(item, me, params.get("access_key"))) {
            throw new ApiError(100, "One of the parameters specified was missing or invalid: object not found");
        }
        JSONObject likes = item.getJSONObject("likes");
        JSONArray before = likes.getJSONArray("user_ids");
        JSONArray after = new JSONArray();
        for (int i = 0; i < before.length(); i++) {
            if (before.getInt(i) != me) {
                after.put(before.getInt(i));
            }
        }
        if (add) {
            after.put(me);
            if (item.getInt("owner_id") != me && !contains(before, me)) {
                addNotification(item.getInt("owner_id"), "like_" + type, type + key(item), me, 0);
            }
        }
        likes.put("user_ids", after);
        likes.put("count", after.length());
        return obj("likes", after.length());
    }

    /** The photo or post a likes method names (type, owner_id, item_id). */
    private JSONObject likedItem(String type, int me, Map<String, String> params) throws ApiError {
        String itemKey = intParam(params, "owner_id", me) + "_" + requiredInt(params, "item_id");
        JSONObject item = type.equals("photo") ? photos.get(itemKey) : type.equals("post") ? posts.get(itemKey)
                : type.equals("video") ? videos.get(itemKey) : type.equals("market") ? marketItem(itemKey)
                : type.endsWith("comment") ? findComment(intParam(params, "owner_id", me), requiredInt(params, "item_id")) : null;
        if (item == null) {
            throw new ApiError(100, "One of the parameters specified was missing or invalid: object not found");
        }
        return item;
    }

    private Object likesGetList(int me, Map<String, String> params) throws JSONException, ApiError {
        String type = required(params, "type");
        JSONObject item = likedItem(type, me, params);
        List<Integer> ids = new ArrayList<>();
        JSONObject reposts = item.optJSONObject("reposts");
        JSONArray reposters = reposts != null ? reposts.optJSONArray("user_ids") : null;
        if ("copies".equals(params.get("filter"))) {
            for (int i = 0; reposters != null && i < reposters.length(); i++) {
                ids.add(reposters.getInt(i));
            }
        } else {
            JSONArray likers = item.getJSONObject("likes").getJSONArray("user_ids");
            Set<Integer> friends = new HashSet<>(friendsOf(me));
            for (int i = likers.length() - 1; i >= 0; i--) { // the latest likes first
                if (intParam(params, "friends_only", 0) != 1 || friends.contains(likers.getInt(i))) {
                    ids.add(likers.getInt(i));
                }
            }
        }
        int offset = Math.max(intParam(params, "offset", 0), 0);
        int count = Math.min(intParam(params, "count", 100), 1000);
        boolean extended = intParam(params, "extended", 0) == 1;
        JSONArray items = new JSONArray();
        for (int i = offset; i < ids.size() && i < offset + count; i++) {
            JSONObject user = users.get(ids.get(i));
            if (!extended) {
                items.put(ids.get(i));
            } else if (user != null) {
                JSONObject view = userView(user, fieldSet(params));
                view.put("type", "profile");
                items.put(view);
            }
        }
        return obj("count", ids.size(), "items", items);
    }

    /**
     * newsfeed.get: posts of the sources (source_ids: friends, groups, pages, list<N>, ids; absent: the
     * user's friends and communities, and the promoted posts); newsfeed.getRecommended: all posts. Only posts are kept, so
     * filters without "post" give none.
     */
    private Object newsfeed(int me, Map<String, String> params, boolean recommended) throws JSONException, ApiError {
        Set<Integer> sources = new HashSet<>();
        String sourceIds = params.get("source_ids");
        if (!recommended && (sourceIds == null || sourceIds.trim().isEmpty())) {
            sourceIds = "friends,groups";
        }
        for (String source : recommended ? new String[0] : sourceIds.split(",")) {
            source = source.trim();
            if (source.equals("friends") || source.equals("following")) {
                sources.addAll(friendsOf(me));
            } else if (source.equals("groups") || source.equals("pages")) {
                for (int id : communitiesOf(me)) {
                    sources.add(-id);
                }
            } else if (source.startsWith("list")) {
                JSONObject list = newsList(me, sourceId(source.substring(4)));
                if (list == null) {
                    throw new ApiError(100, "One of the parameters specified was missing or invalid: list not found");
                }
                JSONArray ids = list.getJSONArray("source_ids");
                for (int i = 0; i < ids.length(); i++) {
                    sources.add(ids.getInt(i));
                }
            } else if (!source.isEmpty()) {
                sources.add(source.startsWith("g") ? -sourceId(source.substring(1)) : sourceId(source));
            }
        }
        String filters = params.get("filters");
        boolean wantPosts = filters == null || filters.trim().isEmpty()
                || Arrays.asList(filters.replace(" ", "").split(",")).contains("post");
        long startTime = intParam(params, "start_time", 0);
        long endTime = intParam(params, "end_time", 0);
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject post : newestFirst(posts.values())) {
            long date = post.getLong("date");
            if (wantPosts && published(post) && (recommended || sources.contains(post.getInt("owner_id")) || (post.has("ad") && params.get("source_ids") == null))
                    && date >= startTime && (endTime == 0 || date <= endTime)) {
                found.add(post);
            }
        }
        return feedPage(found, me, params, 50, 100, false, true);
    }

    /** newsfeed.search: posts whose text holds q, ignoring case; wall-post items (profiles, groups when extended). */
    private Object newsfeedSearch(int me, Map<String, String> params) throws JSONException, ApiError {
        String query = params.getOrDefault("q", "").trim().toLowerCase();
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject post : newestFirst(posts.values())) {
            if (published(post) && post.optString("text").toLowerCase().contains(query)) {
                found.add(post);
            }
        }
        JSONObject answer = feedPage(found, me, params, 30, 200, true, intParam(params, "extended", 0) == 1);
        answer.put("count", found.size());
        answer.put("total_count", found.size());
        return answer;
    }

    private Object newsfeedGetLists(int me, Map<String, String> params) throws JSONException, ApiError {
        Set<String> wanted = new HashSet<>();
        String ids = params.get("list_ids");
        if (ids != null && !ids.trim().isEmpty()) {
            for (String id : ids.split(",")) {
                wanted.add(id.trim());
            }
        }
        boolean extended = intParam(params, "extended", 0) == 1;
        JSONArray items = new JSONArray();
        for (JSONObject list : newsLists) {
            if (list.getInt("owner_id") == me && (wanted.isEmpty() || wanted.contains(list.getString("id")))) {
                JSONObject item = obj("id", list.getInt("id"), "title", list.getString("title"));
                if (extended) {
                    item.put("no_reposts", list.optInt("no_reposts"));
                    item.put("source_ids", new JSONArray(list.getJSONArray("source_ids").toString()));
                }
                items.put(item);
            }
        }
        return obj("count", items.length(), "items", items);
    }

    /**
     * account.getCounters from the store: friends = requests waiting (one-way friends), messages =
     * conversations whose last message came in unread, groups = community invitations, photos = tags of
     * the user not yet seen, notifications = those since the user last opened them; no videos (0).
     */
    private Object accountGetCounters(int me, Map<String, String> params) throws JSONException {
        int requests = 0;
        for (JSONObject user : users.values()) {
            if (user.getInt("id") != me && contains(user.optJSONArray("friends"), me)
                    && !contains(users.get(me).optJSONArray("friends"), user.getInt("id"))) {
                requests++;
            }
        }
        Map<Integer, JSONObject> lastByPeer = new HashMap<>();
        for (JSONObject message : messages) {
            int from = message.getInt("from_id");
            int peer = message.getInt("peer_id");
            if (from == me || peer == me) {
                int other = from == me ? peer : from;
                JSONObject last = lastByPeer.get(other);
                if (last == null || message.getLong("date") >= last.getLong("date")) {
                    lastByPeer.put(other, message);
                }
            }
        }
        int unread = 0;
        for (JSONObject last : lastByPeer.values()) {
            if (last.getInt("from_id") != me && last.optInt("read") == 0) {
                unread++;
            }
        }
        int invitations = 0;
        for (JSONObject community : communities.values()) {
            if (contains(community.optJSONArray("invited"), me) && !contains(community.optJSONArray("members"), me)) {
                invitations++;
            }
        }
        int newTags = 0;
        for (JSONObject photo : photos.values()) {
            JSONArray tags = photo.getJSONObject("tags").getJSONArray("items");
            for (int i = 0; i < tags.length(); i++) {
                if (tags.getJSONObject(i).optInt("user_id") == me && tags.getJSONObject(i).optInt("viewed") == 0) {
                    newTags++;
                }
            }
        }
        int unseen = 0;
        for (JSONObject notification : notifications) {
            if (notification.getInt("user_id") == me && notification.getLong("date") > notificationsViewed.getOrDefault(me, 0L)) {
                unseen++;
            }
        }
        return obj("friends", requests, "messages", unread, "notifications", unseen, "groups", invitations,
                "photos", newTags, "videos", 0);
    }

    private Object setOnline(int me, boolean online) throws JSONException {
        // The online mark stays until account.setOffline is called, while the real service drops
        // it by itself after a few minutes without activity.
        users.get(me).put("online", online ? 1 : 0);
        return 1;
    }

    /** wall.get: owner_id (default the user), filter all|owner|others (the pinned post first), suggests|postponed. */
    private Object wallGet(int me, Map<String, String> params) throws JSONException, ApiError {
        int ownerId = intParam(params, "owner_id", me);
        if (params.containsKey("domain") && !params.containsKey("owner_id")) {
            ownerId = ownerOf(params.get("domain"));
        }
        if (ownerId > 0 ? !users.containsKey(ownerId) : !communities.containsKey(-ownerId)) {
            throw new ApiError(100, "One of the parameters specified was missing or invalid: owner_id is incorrect");
        }
        String filter = params.getOrDefault("filter", "all");
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject post : newestFirst(posts.values())) {
            boolean byOwner = post.getInt("from_id") == ownerId;
            String type = post.optString("post_type", "post");
            if (post.getInt("owner_id") == ownerId && (filter.equals("suggests") ? type.equals("suggest")
                    : filter.equals("postponed") ? type.equals("postpone") : type.equals("post") && (filter.equals("all")
                    || filter.isEmpty() || (filter.equals("owner") && byOwner) || (filter.equals("others") && !byOwner)))) {
                found.add(post);
            }
        }
        if ((filter.equals("suggests") || filter.equals("postponed")) && !manages(me, ownerId)) {
            throw new ApiError(15, "Access denied");
        }
        found.sort(Comparator.comparingInt((JSONObject p) -> -p.optInt("is_pinned")));
        int offset = Math.max(intParam(params, "offset", 0), 0);
        int count = Math.min(intParam(params, "count", 20), 100);
        List<JSONObject> shown = found.subList(Math.min(offset, found.size()), Math.min(offset + count, found.size()));
        JSONArray items = new JSONArray();
        for (JSONObject post : shown) {
            items.put(wallItem(post, me));
        }
        JSONObject answer = obj("count", found.size(), "items", items);
        if (intParam(params, "extended", 0) == 1) {
            addOwners(answer, shown, me, fieldSet(params));
        }
        return answer;
    }

    /** wall.getById: posts "owner_id_id,..."; an array, or {items, profiles, groups} when extended. */
    private Object wallGetById(int me, Map<String, String> params) throws JSONException, ApiError {
        List<JSONObject> found = new ArrayList<>();
        for (String name : required(params, "posts").split(",")) {
            JSONObject post = posts.get(name.trim());
            if (post != null) {
                found.add(post);
            }
        }
        JSONArray items = new JSONArray();
        for (JSONObject post : found) {
            items.put(wallItem(post, me));
        }
        if (intParam(params, "extended", 0) != 1) {
            return items;
        }
        JSONObject answer = obj("items", items);
        addOwners(answer, found, me, fieldSet(params));
        return answer;
    }

    /** friends.get: ids, or users with the fields; order name sorts by name, others keep the stored order. */
    private Object friendsGet(int me, Map<String, String> params) throws JSONException, ApiError {
        int userId = intParam(params, "user_id", me);
        if (!users.containsKey(userId)) {
            throw new ApiError(113, "Invalid user id");
        }
        List<JSONObject> friends = new ArrayList<>();
        for (int id : friendsOf(userId)) {
            friends.add(users.get(id));
        }
        if ("name".equals(params.get("order"))) {
            friends.sort(Comparator.comparing((JSONObject u) -> u.optString("first_name"))
                    .thenComparing(u -> u.optString("last_name")));
        }
        Set<String> fields = fieldSet(params);
        int offset = Math.max(intParam(params, "offset", 0), 0);
        int count = intParam(params, "count", 5000);
        JSONArray items = new JSONArray();
        for (int i = offset; i < friends.size() && i < offset + count; i++) {
            items.put(fields.isEmpty() ? (Object) friends.get(i).getInt("id") : userView(friends.get(i), fields));
        }
        return obj("count", friends.size(), "items", items);
    }

    /** groups.get: the user's communities, ids or (extended) communities with the fields. */
    private Object groupsGet(int me, Map<String, String> params) throws JSONException, ApiError {
        int userId = intParam(params, "user_id", me);
        if (!users.containsKey(userId)) {
            throw new ApiError(113, "Invalid user id");
        }
        List<Integer> ids = communitiesOf(userId);
        boolean extended = intParam(params, "extended", 0) == 1;
        int offset = Math.max(intParam(params, "offset", 0), 0);
        int count = Math.min(intParam(params, "count", 1000), 1000);
        JSONArray items = new JSONArray();
        for (int i = offset; i < ids.size() && i < offset + count; i++) {
            items.put(extended ? communityView(communities.get(ids.get(i)), me, fieldSet(params)) : (Object) ids.get(i));
        }
        return obj("count", ids.size(), "items", items);
    }

    /** groups.getById: group_ids or group_id (ids or screen names); members_count and description always. */
    private Object groupsGetById(int me, Map<String, String> params) throws JSONException, ApiError {
        String ids = params.get("group_ids");
        if (ids == null || ids.trim().isEmpty()) {
            ids = params.getOrDefault("group_id", "");
        }
        Set<String> fields = fieldSet(params);
        fields.add("members_count");
        fields.add("description");
        JSONArray answer = new JSONArray();
        for (String id : ids.split(",")) {
            JSONObject community = findCommunity(id.trim());
            if (community != null) {
                answer.put(communityView(community, me, fields));
            }
        }
        if (answer.length() == 0) {
            throw new ApiError(100, "One of the parameters specified was missing or invalid: group_ids is undefined");
        }
        return answer;
    }

    // ---- communities, topics and market ----

    private JSONObject requireCommunity(Map<String, String> params) throws ApiError {
        JSONObject community = communities.get(Math.abs(requiredInt(params, "group_id")));
        if (community == null) {
            throw new ApiError(100, "One of the parameters specified was missing or invalid: group_id is undefined");
        }
        return community;
    }

    /** groups.join / groups.leave: the user enters or leaves the members (an invitation ends either way). */
    private Object joinCommunity(int me, Map<String, String> params, boolean join) throws JSONException, ApiError {
        JSONObject community = requireCommunity(params);
        JSONArray members = without(community.optJSONArray("members"), me);
        if (join) {
            members.put(me);
        }
        community.put("members", members);
        community.put("invited", without(community.optJSONArray("invited"), me));
        return 1;
    }

    /**
     * What the user may do in the community (members post, others only on an open wall, and start
     * topics), and its site, links and contacts (with their users), when asked for and stored.
     */
    private void communityDetails(JSONObject view, JSONObject community, Set<String> fields) throws JSONException {
        boolean member = view.getInt("is_member") == 1;
        view.put("can_post", member || community.optInt("open_wall") == 1 ? 1 : 0);
        view.put("can_see_all_posts", 1);
        view.put("can_create_topic", member ? 1 : 0);
        if (fields.contains("market") && community.has("market")) {
            view.put("market", community.has("market_contact") ? obj("enabled", 1, "contact_id", community.getInt("market_contact"))
                    : obj("enabled", 1));
        }
        if (fields.contains("counters")) {
            view.put("counters", mediaCounters(obj("topics", topicsOf(community).length()), -community.getInt("id")));
        }
        for (String field : new String[]{"site", "links"}) {
            if (fields.contains(field) && community.has(field)) {
                view.put(field, community.get(field));
            }
        }
        JSONArray contacts = community.optJSONArray("contacts");
        if (fields.contains("contacts") && contacts != null) {
            JSONArray shown = new JSONArray();
            for (int i = 0; i < contacts.length(); i++) {
                JSONObject contact = copy(contacts.getJSONObject(i));
                JSONObject user = users.get(contact.optInt("user_id"));
                if (user != null) {
                    contact.put("user", userView(user));
                }
                shown.put(contact);
            }
            view.put("contacts", shown);
        }
    }

    private JSONArray topicsOf(JSONObject community) throws JSONException {
        if (!community.has("topics")) {
            community.put("topics", new JSONArray());
        }
        return community.getJSONArray("topics");
    }

    /** board.getTopics: the board's topics (id, owner_id, title, created_by, is_closed, is_fixed, comments). */
    private Object boardGetTopics(int me, Map<String, String> params) throws JSONException, ApiError {
        JSONObject community = requireCommunity(params);
        JSONArray topics = topicsOf(community);
        int offset = Math.max(intParam(params, "offset", 0), 0);
        int count = Math.min(intParam(params, "count", 40), 100);
        JSONArray items = new JSONArray();
        for (int i = offset; i < topics.length() && i < offset + count; i++) {
            JSONObject topic = copy(topics.getJSONObject(i));
            topic.put("owner_id", -community.getInt("id"));
            topic.remove("thread");
            items.put(topic);
        }
        return obj("count", topics.length(), "items", items);
    }

    /** board.addTopic: members start topics; the answer is the new topic's id. */
    private Object boardAddTopic(int me, Map<String, String> params) throws JSONException, ApiError {
        JSONObject community = requireCommunity(params);
        if (!contains(community.optJSONArray("members"), me)) {
            throw new ApiError(15, "Access denied");
        }
        JSONArray topics = topicsOf(community);
        int id = 1;
        for (int i = 0; i < topics.length(); i++) {
            id = Math.max(id, topics.getJSONObject(i).getInt("id") + 1);
        }
        topics.put(obj("id", id, "title", required(params, "title"), "created_by", me, "created", now(),
                "is_closed", 0, "is_fixed", 0, "comments", 0));
        return id;
    }

    /** board.editTopic: the topic's starter or an admin renames it. */
    private Object boardEditTopic(int me, Map<String, String> params) throws JSONException, ApiError {
        JSONObject topic = requireTopic(requireCommunity(params), params);
        topic.put("title", required(params, "title"));
        return 1;
    }

    private JSONObject requireTopic(JSONObject community, Map<String, String> params) throws JSONException, ApiError {
        JSONArray topics = topicsOf(community);
        int id = requiredInt(params, "topic_id");
        for (int i = 0; i < topics.length(); i++) {
            if (topics.getJSONObject(i).getInt("id") == id) {
                return topics.getJSONObject(i);
            }
        }
        throw new ApiError(100, "One of the parameters specified was missing or invalid: topic_id is invalid");
    }

    /** groups.getMembers: the community's members, or (filter=friends) the user's friends among them. */
    private Object groupsGetMembers(int me, Map<String, String> params) throws JSONException, ApiError {
        JSONArray ids = requireCommunity(params).optJSONArray("members");
        List<Integer> friends = friendsOf(me);
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            if (users.containsKey(ids.getInt(i)) && (!"friends".equals(params.get("filter")) || friends.contains(ids.getInt(i)))) {
                found.add(users.get(ids.getInt(i)));
            }
        }
        return people(found, me, params);
    }

    /** The topic's comments ({id, from_id, date, text, likes?}), stored with it as its "thread". */
    private JSONArray threadOf(JSONObject topic) throws JSONException {
        if (!topic.has("thread")) {
            topic.put("thread", new JSONArray());
        }
        return topic.getJSONArray("thread");
    }

    /** board.getComments: a page of the topic's comments with their authors. */
    private Object boardGetComments(int me, Map<String, String> params) throws JSONException, ApiError {
        JSONObject community = requireCommunity(params);
        JSONArray thread = threadOf(requireTopic(community, params));
        JSONArray page = list(thread, params).getJSONArray("items");
        List<JSONObject> shown = new ArrayList<>();
        for (int i = 0; i < page.length(); i++) {
            JSONObject comment = page.getJSONObject(i);
            JSONObject likes = comment.optJSONObject("likes");
            shown.add(obj("id", comment.getInt("id"), "owner_id", -community.getInt("id"), "from_id", comment.getInt("from_id"),
                    "date", comment.getLong("date"), "text", comment.optString("text"), "likes", obj("count",
                    likes != null ? likes.getInt("count") : 0, "user_likes", likes != null && contains(likes.getJSONArray("user_ids"), me) ? 1 : 0)));
        }
        JSONObject answer = obj("count", thread.length(), "items", new JSONArray(shown));
        addOwners(answer, shown, me, fieldSet(params));
        return answer;
    }

    /** board.createComment: a comment on an open topic; the answer is its id. */
    private Object boardCreateComment(int me, Map<String, String> params) throws JSONException, ApiError {
        JSONObject topic = requireTopic(requireCommunity(params), params);
        String text = params.getOrDefault("message", "").trim();
        if (text.isEmpty() && !params.containsKey("sticker_id")) {
            throw new ApiError(100, "One of the parameters specified was missing or invalid: message is empty");
        }
        if (topic.optInt("is_closed") == 1) {
            throw new ApiError(15, "Access denied: the topic is closed");
        }
        JSONArray thread = threadOf(topic);
        int id = thread.length() > 0 ? thread.getJSONObject(thread.length() - 1).getInt("id") + 1 : 1;
        thread.put(obj("id", id, "from_id", me, "date", now(), "text", text));
        topic.put("comments", thread.length());
        return id;
    }

    /** board.deleteComment by its author or an admin. */
    private Object boardDeleteComment(int me, Map<String, String> params) throws JSONException, ApiError {
        JSONObject community = requireCommunity(params);
        JSONObject topic = requireTopic(community, params);
        JSONArray thread = threadOf(topic);
        int id = requiredInt(params, "comment_id");
        JSONArray kept = new JSONArray();
        for (int i = 0; i < thread.length(); i++) {
            JSONObject comment = thread.getJSONObject(i);
            if (comment.getInt("id") != id) {
                kept.put(comment);
            } else if (comment.getInt("from_id") != me && !contains(community.optJSONArray("admins"), me)) {
                throw new ApiError(15, "Access denied");
            }
        }
        topic.put("thread", kept).put("comments", kept.length());
        return 1;
    }

    /** board.editComment by its author: the comment's new text. */
    private Object boardEditComment(int me, Map<String, String> params) throws JSONException, ApiError {
        JSONArray thread = threadOf(requireTopic(requireCommunity(params), params));
        for (int i = 0; i < thread.length(); i++) {
            JSONObject comment = thread.getJSONObject(i);
            if (comment.getInt("id") == requiredInt(params, "comment_id")) {
                if (comment.getInt("from_id") != me) {
                    throw new ApiError(15, "Access denied");
                }
                comment.put("text", params.getOrDefault("message", ""));
                return 1;
            }
        }
        throw new ApiError(100, "One of the parameters specified was missing or invalid: comment_id is invalid");
    }

    /** board.deleteTopic by an admin. */
    private Object boardDeleteTopic(int me, Map<String, String> params) throws JSONException, ApiError {
        JSONObject community = requireAdmin(me, params);
        JSONObject topic = requireTopic(community, params);
        JSONArray topics = topicsOf(community);
        for (int i = 0; i < topics.length(); i++) {
            if (topics.get(i) == topic) {
                topics.remove(i);
            }
        }
        return 1;
    }

    /** board.fixTopic/unfixTopic/closeTopic/openTopic: an admin sets the topic's flag. */
    private Object topicFlag(int me, Map<String, String> params, String flag, int value) throws JSONException, ApiError {
        requireTopic(requireAdmin(me, params), params).put(flag, value);
        return 1;
    }

    /** The community when the user is one of its admins; else error 15. */
    private JSONObject requireAdmin(int me, Map<String, String> params) throws JSONException, ApiError {
        JSONObject community = requireCommunity(params);
        if (!contains(community.optJSONArray("admins"), me)) {
            throw new ApiError(15, "Access denied: no access to this community's management");
        }
        return community;
    }

    /** groups.ban: an admin bans a user (owner_id) with a reason, comment and end (none: for good). */
    private Object groupsBan(int me, Map<String, String> params) throws JSONException, ApiError {
        JSONObject community = requireAdmin(me, params);
        int ownerId = requiredInt(params, "owner_id");
        JSONArray banned = new JSONArray();
        JSONArray before = community.optJSONArray("banned");
        for (int i = 0; before != null && i < before.length(); i++) {
            if (before.getJSONObject(i).getInt("owner_id") != ownerId) {
                banned.put(before.getJSONObject(i));
            }
        }
        banned.put(obj("owner_id", ownerId, "admin_id", me, "date", now(), "end_date", intParam(params, "end_date", 0),
                "reason", intParam(params, "reason", 0), "comment", params.getOrDefault("comment", ""),
                "comment_visible", intParam(params, "comment_visible", 0)));
        community.put("banned", banned);
        community.put("members", without(community.optJSONArray("members"), ownerId));
        return 1;
    }

    /** groups.getBanned: the bans (of owner_id alone, when given) with the banned users. */
    private Object groupsGetBanned(int me, Map<String, String> params) throws JSONException, ApiError {
        JSONArray banned = requireAdmin(me, params).optJSONArray("banned");
        int ownerId = intParam(params, "owner_id", 0);
        JSONArray items = new JSONArray();
        for (int i = 0; banned != null && i < banned.length(); i++) {
            JSONObject ban = banned.getJSONObject(i);
            JSONObject user = users.get(ban.getInt("owner_id"));
            if (user != null && (ownerId == 0 || ownerId == user.getInt("id"))) {
                items.put(obj("type", "profile", "profile", userView(user), "ban_info", ban));
            }
        }
        return obj("count", items.length(), "items", items);
    }

    /** The subjects a group and the categories a page may have (data.json's community_subjects). */
    private JSONObject communitySubjects;
    /** groups.edit's (and getSettings') names of the community's own fields and how the store names them; texts first. */
    private static final String[][] COMMUNITY_FIELDS = {{"title", "name"}, {"description", "description"},
            {"address", "screen_name"}, {"website", "site"}, {"access", "is_closed"},
            {"event_start_date", "start_date"}, {"event_finish_date", "finish_date"}};
    private static final int COMMUNITY_TEXTS = 4;
    /** The other settings groups.edit takes, kept in the community's "settings". */
    private static final String[] COMMUNITY_SETTINGS = {"wall", "photos", "video", "audio", "docs", "topics", "wiki",
            "links", "events", "places", "contacts", "subject", "public_category", "public_subcategory"};

    /** groups.getSettings: the community's settings for an admin, with the subjects and categories to pick from. */
    private Object groupsGetSettings(int me, Map<String, String> params) throws JSONException, ApiError {
        JSONObject community = requireAdmin(me, params);
        JSONObject answer = copy(community.has("settings") ? community.getJSONObject("settings") : new JSONObject());
        for (String[] field : COMMUNITY_FIELDS) {
            answer.put(field[0], community.opt(field[1]));
        }
        return answer.put("subject_list", communitySubjects.get("subject_list"))
                .put("public_category_list", communitySubjects.get("public_category_list"));
    }

    /** groups.edit: an admin changes the settings given; a name can't be made empty. */
    private Object groupsEdit(int me, Map<String, String> params) throws JSONException, ApiError {
        JSONObject community = requireAdmin(me, params);
        if (params.containsKey("title") && params.get("title").trim().isEmpty()) {
            throw new ApiError(100, "One of the parameters specified was missing or invalid: title is empty");
        }
        for (int i = 0; i < COMMUNITY_FIELDS.length; i++) {
            String name = COMMUNITY_FIELDS[i][0];
            if (params.containsKey(name)) {
                community.put(COMMUNITY_FIELDS[i][1], i < COMMUNITY_TEXTS ? params.get(name) : (Object) Long.parseLong(params.get(name)));
            }
        }
        JSONObject settings = community.has("settings") ? community.getJSONObject("settings") : new JSONObject();
        for (String name : COMMUNITY_SETTINGS) {
            if (params.containsKey(name)) {
                settings.put(name, requiredInt(params, name));
            }
        }
        community.put("settings", settings);
        return 1;
    }

    /** groups.create: a new community (type group, public or event; a public page keeps its subtype) with the user as its admin. */
    private Object groupsCreate(int me, Map<String, String> params) throws JSONException, ApiError {
        String title = params.getOrDefault("title", "");
        if (title.trim().isEmpty()) {
            throw new ApiError(100, "One of the parameters specified was missing or invalid: title is empty");
        }
        String type = params.getOrDefault("type", "group");
        JSONObject community = obj("id", Collections.max(communities.keySet()) + 1, "name", title,
                "type", "public".equals(type) ? "page" : type, "is_closed", 0, "description", params.getOrDefault("description", ""),
                "members", new JSONArray().put(me), "admins", new JSONArray().put(me), "invited", new JSONArray());
        if ("public".equals(type)) {
            community.put("subtype", requiredInt(params, "subtype"));
        }
        communities.put(community.getInt("id"), community);
        return communityView(community, me, Collections.singleton("description"));
    }

    /** The owner's (a community's) market items or albums, as stored with their owner_id. */
    private JSONArray marketOf(Map<String, String> params, String name) throws JSONException, ApiError {
        JSONObject community = communities.get(-requiredInt(params, "owner_id"));
        JSONArray stored = community != null ? community.optJSONArray(name) : null;
        JSONArray answer = new JSONArray();
        for (int i = 0; stored != null && i < stored.length(); i++) {
            answer.put(copy(stored.getJSONObject(i)).put("owner_id", -community.getInt("id")));
        }
        return answer;
    }

    /** A page of the items: {count, items}. */
    private static JSONObject list(JSONArray all, Map<String, String> params) throws JSONException, ApiError {
        int offset = Math.max(intParam(params, "offset", 0), 0);
        int count = Math.min(intParam(params, "count", 100), 200);
        JSONArray items = new JSONArray();
        for (int i = offset; i < all.length() && i < offset + count; i++) {
            items.put(all.get(i));
        }
        return obj("count", all.length(), "items", items);
    }

    /** market.get: the items, of one album when album_id is given, each with its thumb image. */
    private Object marketGet(int me, Map<String, String> params) throws JSONException, ApiError {
        int albumId = intParam(params, "album_id", 0);
        JSONArray found = new JSONArray();
        JSONArray all = marketOf(params, "market");
        for (int i = 0; i < all.length(); i++) {
            JSONObject item = all.getJSONObject(i);
            if (albumId == 0 || contains(item.optJSONArray("album_ids"), albumId)) {
                item.put("thumb_photo", image("market" + item.getInt("owner_id") + "_" + item.getInt("id"), 300, 300));
                found.put(item);
            }
        }
        return list(found, params);
    }

    // ---- a market item's page ----

    /** Gives each of the community's market items its owner, its likes and its seeded comments. */
    private void seedMarket(JSONObject community) throws JSONException {
        JSONArray items = community.optJSONArray("market");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i).put("owner_id", -community.getInt("id"));
            JSONArray likers = item.has("likes") ? item.getJSONObject("likes").getJSONArray("user_ids") : new JSONArray();
            item.put("likes", obj("count", likers.length(), "user_ids", likers)).put("reposts", obj("count", 0, "user_ids", new JSONArray()));
            seedComments(item, "market" + key(item), now());
        }
    }

    /** The stored market item "owner_id_id", or null. */
    private JSONObject marketItem(String ownerAndId) {
        String[] parts = ownerAndId.split("_");
        JSONObject community = parts.length == 2 ? communities.get(-Integer.parseInt(parts[0])) : null;
        JSONArray items = community != null ? community.optJSONArray("market") : null;
        for (int i = 0; items != null && i < items.length(); i++) {
            if (items.optJSONObject(i).optInt("id") == Integer.parseInt(parts[1])) {
                return items.optJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject requireMarketItem(int me, Map<String, String> params) throws JSONException, ApiError {
        JSONObject item = marketItem(intParam(params, "owner_id", me) + "_" + requiredInt(params, "item_id"));
        if (item == null) {
            throw new ApiError(100, "One of the parameters specified was missing or invalid: item not found");
        }
        return item;
    }

    /** market.getById: the items named ("owner_id_id,..."), with photos, price, likes, views and the user's bookmark. */
    private Object marketGetById(int me, Map<String, String> params) throws JSONException, ApiError {
        JSONArray items = new JSONArray();
        for (String id : required(params, "item_ids").split(",")) {
            JSONObject item = marketItem(id.trim());
            if (item == null) {
                continue;
            }
            JSONArray photos = new JSONArray();
            JSONArray seeds = item.optJSONArray("photos");
            for (int i = 0; seeds != null && i < seeds.length(); i++) {
                photos.put(obj("id", i + 1, "owner_id", item.getInt("owner_id"), "sizes", sizes(seeds.getJSONObject(i))));
            }
            JSONArray likers = item.getJSONObject("likes").getJSONArray("user_ids");
            items.put(copy(item).put("photos", photos).put("price", obj("text", item.optString("price")))
                    .put("likes", obj("count", likers.length(), "user_likes", contains(likers, me) ? 1 : 0))
                    .put("views_count", item.optInt("views")).put("availability", 0).put("can_comment", 1)
                    .put("is_favorite", faved(me, "product", key(item))));
        }
        return obj("count", items.length(), "items", items);
    }

    /** market.delete: an admin of the owning community removes the item; anyone else gets error 15. */
    private Object marketDelete(int me, Map<String, String> params) throws JSONException, ApiError {
        JSONObject item = requireMarketItem(me, params);
        JSONObject community = communities.get(-item.getInt("owner_id"));
        if (!contains(community.optJSONArray("admins"), me)) {
            throw new ApiError(15, "Access denied: no access to this community's market");
        }
        JSONArray items = community.getJSONArray("market");
        for (int i = 0; i < items.length(); i++) {
            if (items.get(i) == item) {
                items.remove(i);
            }
        }
        return 1;
    }

    private static JSONArray without(JSONArray ids, int id) throws JSONException {
        JSONArray kept = new JSONArray();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            if (ids.getInt(i) != id) {
                kept.put(ids.getInt(i));
            }
        }
        return kept;
    }

    /** The catalog's apps of the genre (0: all), the newest first for "create_date", else the most used. */
    private Object appsGetCatalog(int me, Map<String, String> params) throws JSONException, ApiError {
        int genre = intParam(params, "genre_id", 0);
        String order = "create_date".equals(params.get("sort")) ? "published_date" : "members_count";
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < catalog.length(); i++) {
            JSONObject app = catalog.getJSONObject(i);
            if (genre == 0 || app.getInt("genre_id") == genre) {
                list.add(app);
            }
        }
        list.sort(Comparator.comparingInt((JSONObject app) -> app.optInt(order)).reversed());
        int offset = Math.max(intParam(params, "offset", 0), 0);
        JSONArray items = new JSONArray();
        for (JSONObject app : list.subList(Math.min(offset, list.size()), Math.min(offset + intParam(params, "count", 20), list.size()))) {
            items.put(new JSONObject(app.toString()).put("icon_75", image(app.getString("icon"), 75, 75)));
        }
        return obj("count", list.size(), "items", items);
    }

    /** The posts or photos (the analyzer's type names) the user likes. */
    private List<JSONObject> likedBy(int me, String type) throws JSONException {
        List<JSONObject> liked = new ArrayList<>();
        for (JSONObject item : type.equals("posts") ? posts.values() : type.equals("photos") ? photos.values() : List.<JSONObject>of()) {
            JSONObject likes = item.optJSONObject("likes");
            if (likes != null && contains(likes.optJSONArray("user_ids"), me)) {
                liked.add(item);
            }
        }
        return liked;
    }

    /** Takes the user's like back from a batch of 20 items of the type from the offset on; counts those left. */
    private Object clearLikes(int me, Map<String, String> params) throws JSONException, ApiError {
        String type = required(params, "type");
        List<JSONObject> liked = likedBy(me, type);
        int offset = Math.max(intParam(params, "offset", 0), 0);
        for (JSONObject item : liked.subList(Math.min(offset, liked.size()), Math.min(offset + 20, liked.size()))) {
            JSONObject likes = item.getJSONObject("likes");
            likes.put("user_ids", without(likes.getJSONArray("user_ids"), me));
            likes.put("count", likes.getJSONArray("user_ids").length());
        }
        return obj("type", type, "count", likedBy(me, type).size(), "offset", offset, "err", 0);
    }

    /** Deletes a batch of 20 of the posts on the user's wall; counts those left. */
    private Object clearWall(int me, Map<String, String> params) throws JSONException {
        List<String> keys = new ArrayList<>();
        for (Map.Entry<String, JSONObject> post : posts.entrySet()) {
            if (post.getValue().getInt("owner_id") == me && published(post.getValue())) {
                keys.add(post.getKey());
            }
        }
        posts.keySet().removeAll(keys.subList(0, Math.min(20, keys.size())));
        return obj("count", Math.max(keys.size() - 20, 0));
    }

    /**
     * What the analyzer's clean-up of the type would remove: the friend requests (requests), the deleted
     * friends (dead_friends) or followers (dead_followers), or the communities the user is in (groups).
     */
    private List<JSONObject> analyzerItems(int me, String type) throws JSONException, ApiError {
        List<JSONObject> found = new ArrayList<>();
        switch (type) {
            case "groups":
                for (int id : communitiesOf(me)) {
                    found.add(communities.get(id));
                }
                return found;
            case "dead_friends":
                for (int id : friendsOf(me)) {
                    found.add(users.get(id));
                }
                break;
            case "requests":
            case "dead_followers":
                found.addAll(followersOf(me));
                break;
            default:
                throw new ApiError(100, "One of the parameters specified was missing or invalid: type is incorrect");
        }
        found.removeIf(user -> !type.equals("requests") && !user.has("deactivated"));
        return found;
    }

    /** Declines the requests, unfriends the friends, drops the followers or leaves the communities of the type; counts those left. */
    private Object clearAnalyzer(int me, Map<String, String> params) throws JSONException, ApiError {
        String type = required(params, "type");
        for (JSONObject item : analyzerItems(me, type)) {
            int id = item.getInt("id");
            if (type.equals("groups")) {
                joinCommunity(me, Map.of("group_id", String.valueOf(id)), false);
            } else if (type.equals("dead_friends")) {
                befriend(me, id, false);
            } else {
                item.put("friends", without(item.optJSONArray("friends"), me));
            }
        }
        return obj("count", analyzerItems(me, type).size());
    }

    /**
     * execute.getDialogStats: up to 100 of the conversation's messages after start_message_id, oldest
     * first, as [id, date, 1 the user's own or 0, words], with the conversation's count.
     */
    private Object dialogStats(int me, Map<String, String> params) throws JSONException, ApiError {
        List<JSONObject> list = conversations(me).getOrDefault(requiredInt(params, "peer_id"), new ArrayList<>());
        int last = intParam(params, "start_message_id", 0);
        JSONArray stats = new JSONArray();
        for (JSONObject m : list) {
            if (m.getInt("id") > last && stats.length() < 100) {
                String text = m.optString("text").trim();
                stats.put(new JSONArray().put(m.getInt("id")).put(m.getLong("date")).put(m.getInt("from_id") == me ? 1 : 0)
                        .put(text.isEmpty() ? 0 : text.split("\\s+").length));
                last = m.getInt("id");
            }
        }
        return obj("count", list.size(), "last_message_id", last, "stats", stats);
    }

    /** execute.getAttachmentsStat: how many of the conversation's attachments are of media_type. */
    private Object attachmentsStat(int me, Map<String, String> params) throws JSONException, ApiError {
        String type = required(params, "media_type");
        int count = 0;
        for (JSONObject m : conversations(me).getOrDefault(requiredInt(params, "peer_id"), new ArrayList<>())) {
            JSONArray photos = m.optJSONArray("photos");
            count += type.equals("photo") && photos != null ? photos.length() : 0;
            JSONArray given = m.optJSONArray("attachments");
            for (int i = 0; given != null && i < given.length(); i++) {
                count += given.getString(i).replaceAll("[-0-9_].*", "").equals(type) ? 1 : 0;
            }
        }
        return obj("count", count);
    }

    /** A report the app sends (statistics, ad events): kept in the user's "calls", in order. */
    private Object record(int me, String method, Map<String, String> params) throws JSONException {
        users.get(me).append("calls", obj("method", method, "params", new JSONObject(params)));
        return 1;
    }

    /** The places whose title starts with q, of country_id when one is given (not 0). */
    private Object places(JSONArray places, Map<String, String> params) throws JSONException, ApiError {
        String query = params.getOrDefault("q", "").toLowerCase();
        int country = intParam(params, "country_id", 0);
        JSONArray items = new JSONArray();
        for (int i = 0; i < places.length(); i++) {
            JSONObject place = places.getJSONObject(i);
            if (place.getString("title").toLowerCase().startsWith(query)
                    && (country == 0 || place.optInt("country_id", country) == country)) {
                items.put(obj("id", place.getInt("id"), "title", place.getString("title")));
            }
        }
        return obj("count", items.length(), "items", items);
    }

    // ---- notifications, bookmarks, polls, notes ----

    /** notifications.get: the user's newest first from start_from (an offset), with their authors. */
    private Object notificationsGet(int me, Map<String, String> params) throws JSONException, ApiError {
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject notification : notifications) {
            String parent = notification.optString("parent");
            Object about = parent.startsWith("post") ? posts.get(parent.substring(4))
                    : parent.startsWith("photo") ? photos.get(parent.substring(5))
                    : parent.startsWith("comment") ? findComment(parent.substring(7)) : "";
            if (notification.getInt("user_id") == me && about != null) {
                mine.add(notification);
            }
        }
        mine.sort(Comparator.comparingLong((JSONObject n) -> -n.optLong("date")));
        int start = Math.max(intParam(params, "start_from", 0), 0);
        int count = Math.min(intParam(params, "count", 30), 100);
        JSONArray items = new JSONArray();
        Set<Integer> authors = new LinkedHashSet<>();
        for (JSONObject notification : mine.subList(Math.min(start, mine.size()), Math.min(start + count, mine.size()))) {
            JSONObject item = obj("type", notification.getString("type"), "date", notification.getLong("date"));
            String parent = notification.optString("parent");
            if (parent.startsWith("post")) {
                JSONObject post = posts.get(parent.substring(4));
                item.put("parent", wallItem(post, me));
                authors.add(post.getInt("from_id"));
            } else if (parent.startsWith("photo")) {
                item.put("parent", photoView(photos.get(parent.substring(5)), me));
            } else if (parent.startsWith("comment")) {
                JSONObject comment = copy(findComment(parent.substring(7)));
                item.put("parent", comment.put("post", wallItem(posts.get(comment.getInt("owner_id") + "_" + comment.getInt("post_id")), me)));
                authors.add(comment.getInt("from_id"));
            }
            JSONObject comment = notification.optJSONObject("comment");
            if (comment != null) {
                item.put("feedback", comment);
                authors.add(comment.getInt("from_id"));
            } else {
                JSONArray from = notification.getJSONArray("from");
                JSONArray users = new JSONArray();
                for (int i = 0; i < from.length(); i++) {
                    users.put(obj("from_id", from.getInt(i)));
                    authors.add(from.getInt(i));
                }
                item.put("feedback", obj("count", from.length(), "items", users));
            }
            items.put(item);
        }
        JSONArray profiles = new JSONArray();
        JSONArray groups = new JSONArray();
        for (int id : authors) {
            if (id > 0 && users.containsKey(id)) {
                profiles.put(userView(users.get(id)));
            } else if (id < 0 && communities.containsKey(-id)) {
                groups.put(communityView(communities.get(-id), me, Collections.emptySet()));
            }
        }
        JSONObject answer = obj("count", mine.size(), "items", items, "profiles", profiles, "groups", groups,
                "last_viewed", notificationsViewed.getOrDefault(me, 0L));
        if (start + count < mine.size()) {
            answer.put("next_from", String.valueOf(start + count));
        }
        if (start == 0) {
            notificationsViewed.put(me, now());
        }
        return answer;
    }

    // ---- people: search, friends, followers, profiles ----

    /** users.search: q in the name; sex, city, country, online, status (relation), age_from/age_to by bdate. */
    private Object usersSearch(int me, Map<String, String> params) throws JSONException, ApiError {
        List<JSONObject> found = new ArrayList<>();
        JSONObject group = communities.get(intParam(params, "group_id", 0));
        for (JSONObject user : users.values()) {
            if (matches(user, params) && (group == null || contains(group.optJSONArray("members"), user.getInt("id")))) {
                found.add(user);
            }
        }
        return people(found, me, params);
    }

    /** friends.search: the user's friends whose name holds q. */
    private Object friendsSearch(int me, Map<String, String> params) throws JSONException, ApiError {
        List<JSONObject> found = new ArrayList<>();
        for (int id : friendsOf(intParam(params, "user_id", me))) {
            if (matches(users.get(id), params)) {
                found.add(users.get(id));
            }
        }
        return people(found, me, params);
    }

    private Object friendsGetMutual(int me, Map<String, String> params) throws JSONException, ApiError {
        List<Integer> theirs = friendsOf(requiredInt(params, "target_uid"));
        JSONArray ids = new JSONArray();
        for (int id : friendsOf(intParam(params, "source_uid", me))) {
            if (theirs.contains(id)) {
                ids.put(id);
            }
        }
        return ids;
    }

    /** friends.add (1 a request sent, 2 a request accepted) and friends.delete ({success, friend_deleted...}). */
    private Object befriend(int me, int userId, boolean add) throws JSONException, ApiError {
        JSONObject other = users.get(userId);
        if (other == null || userId == me) {
            throw new ApiError(177, "Cannot add this user to friends as user not found");
        }
        JSONArray kept = without(users.get(me).optJSONArray("friends"), userId);
        boolean theyAsked = contains(other.optJSONArray("friends"), me);
        if (add) {
            kept.put(userId);
        }
        users.get(me).put("friends", kept);
        if (add) {
            return theyAsked ? 2 : 1;
        }
        return obj("success", 1, theyAsked ? "friend_deleted" : "out_request_deleted", 1);
    }

    /** status.set: the user's status, or a community's (group_id) that the user administers. */
    private Object statusSet(int me, Map<String, String> params) throws JSONException, ApiError {
        int groupId = intParam(params, "group_id", 0);
        JSONObject owner = groupId != 0 ? communities.get(groupId) : users.get(me);
        if (owner == null || groupId != 0 && !contains(owner.optJSONArray("admins"), me)) {
            throw new ApiError(15, "Access denied");
        }
        owner.put("status", params.getOrDefault("text", ""));
        return 1;
    }

    /** Puts the id on (or takes it off) one of the user's lists: banned, subscribed. */
    private Object mark(int me, String list, int id, boolean on) throws JSONException, ApiError {
        if (id > 0 && !users.containsKey(id) || id < 0 && !communities.containsKey(-id)) {
            throw new ApiError(100, "One of the parameters specified was missing or invalid: owner_id is incorrect");
        }
        JSONArray ids = without(users.get(me).optJSONArray(list), id);
        users.get(me).put(list, on ? ids.put(id) : ids);
        return 1;
    }

    /** account.getBanned (the list "banned") or stories.getBanned ("stories_banned"): {count, items (ids), profiles}. */
    private Object accountGetBanned(int me, Map<String, String> params, String list) throws JSONException, ApiError {
        List<JSONObject> banned = new ArrayList<>();
        JSONArray ids = users.get(me).optJSONArray(list);
        for (int i = 0; ids != null && i < ids.length(); i++) {
            banned.add(users.get(ids.getInt(i)));
        }
        JSONObject page = people(banned, me, params);
        return obj("count", page.get("count"), "items", ids != null ? ids : new JSONArray(), "profiles", page.get("items"));
    }

    /** newsfeed.getBanned, extended: the people (profiles) and communities (groups) the user hid from the news. */
    private Object newsfeedGetBanned(int me, Map<String, String> params) throws JSONException, ApiError {
        JSONArray ids = users.get(me).optJSONArray("news_banned");
        JSONArray profiles = new JSONArray();
        JSONArray groups = new JSONArray();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            int id = ids.getInt(i);
            if (id > 0) {
                profiles.put(personView(users.get(id), me, fieldSet(params)));
            } else {
                groups.put(communityView(communities.get(-id), me, fieldSet(params)));
            }
        }
        return obj("profiles", profiles, "groups", groups);
    }

    private boolean matches(JSONObject user, Map<String, String> params) throws JSONException, ApiError {
        String q = params.getOrDefault("q", "").trim().toLowerCase();
        String name = (user.getString("first_name") + " " + user.getString("last_name")).toLowerCase();
        int sex = intParam(params, "sex", 0);
        int city = intParam(params, "city", 0);
        int country = intParam(params, "country", 0);
        int status = intParam(params, "status", 0);
        int age = age(user);
        return name.contains(q) && (sex == 0 || user.optInt("sex") == sex)
                && (city == 0 || user.optJSONObject("city") != null && user.getJSONObject("city").getInt("id") == city)
                && (country == 0 || user.optJSONObject("country") != null && user.getJSONObject("country").getInt("id") == country)
                && (status == 0 || user.optInt("relation") == status)
                && (intParam(params, "online", 0) == 0 || user.optInt("online") == 1)
                && (intParam(params, "age_from", 0) == 0 || age >= intParam(params, "age_from", 0))
                && (intParam(params, "age_to", 0) == 0 || age >= 0 && age <= intParam(params, "age_to", 0));
    }

    /** The age by a full bdate (D.M.YYYY), or -1. */
    private static int age(JSONObject user) {
        String[] date = user.optString("bdate").split("\\.");
        if (date.length < 3) {
            return -1;
        }
        java.time.LocalDate born = java.time.LocalDate.of(Integer.parseInt(date[2]), Integer.parseInt(date[1]), Integer.parseInt(date[0]));
        return java.time.Period.between(born, java.time.LocalDate.now()).getYears();
    }

    /** A page (offset, count) of users with the asked-for fields: {count, items}. */
    private JSONObject people(List<JSONObject> list, int me, Map<String, String> params) throws JSONException, ApiError {
        int offset = Math.max(intParam(params, "offset", 0), 0);
        int count = intParam(params, "count", 20);
        JSONArray items = new JSONArray();
        for (int i = offset; i < list.size() && i < offset + count; i++) {
            items.put(personView(list.get(i), me, fieldSet(params)));
        }
        return obj("count", list.size(), "items", items);
    }

    /** userView with the profile's fields the store has, as the user me sees them. */
    private JSONObject personView(JSONObject user, int me, Set<String> fields) throws JSONException {
        JSONObject view = userView(user, fields);
        for (String field : new String[]{"city", "country", "relation", "relation_partner", "maiden_name"}) {
            if (fields.contains(field.replace("_partner", "")) && user.has(field)) { // relation brings the partner
                view.put(field, user.get(field));
            }
        }
        int id = user.getInt("id");
        JSONObject mine = users.get(me);
        boolean friend = friendsOf(me).contains(id);
        if (user.has("deactivated")) {
            view.put("deactivated", user.getString("deactivated"));
        }
        view.put("is_closed", user.optBoolean("is_closed")).put("can_access_closed", !user.optBoolean("is_closed") || friend || id == me);
        if (fields.contains("friend_status")) {
            boolean asked = contains(mine.optJSONArray("friends"), id);
            boolean askedMe = contains(user.optJSONArray("friends"), me);
            view.put("friend_status", asked && askedMe ? 3 : asked ? 1 : askedMe ? 2 : 0);
        }
        boolean blocked = contains(mine.optJSONArray("banned"), id);
        view.put("blacklisted_by_me", blocked ? 1 : 0).put("can_post", 1)
                .put("can_write_private_message", blocked || contains(user.optJSONArray("banned"), me) ? 0 : 1)
                .put("is_favorite", faved(me, "user", String.valueOf(id)) ? 1 : 0)
                .put("is_subscribed", contains(mine.optJSONArray("subscribed"), id) ? 1 : 0);
        if (fields.contains("counters")) {
            view.put("counters", mediaCounters(obj("friends", friendsOf(id).size(), "followers", followersOf(id).size(),
                    "pages", communitiesOf(id).size(), "subscriptions",
                    user.optJSONArray("subscribed") != null ? user.getJSONArray("subscribed").length() : 0), id));
        }
        return view;
    }

    /** Adds the owner's videos, stories and documents in the store to a profile's counters. */
    private JSONObject mediaCounters(JSONObject counters, int ownerId) throws JSONException {
        String[] names = {"videos", "stories", "docs"};
        List<Map<String, JSONObject>> stores = Arrays.asList(videos, stories, docs);
        for (int i = 0; i < names.length; i++) {
            int count = 0;
            for (JSONObject item : stores.get(i).values()) {
                count += item.getInt("owner_id") == ownerId ? 1 : 0;
            }
            counters.put(names[i], count);
        }
        return counters;
    }

    /** users.getSubscriptions, extended: the user's communities, then the people the user subscribed to (type "profile"). */
    private Object usersGetSubscriptions(int me, Map<String, String> params) throws JSONException, ApiError {
        int userId = intParam(params, "user_id", me);
        if (!users.containsKey(userId)) {
            throw new ApiError(113, "Invalid user id");
        }
        JSONArray items = new JSONArray();
        for (int id : communitiesOf(userId)) {
            items.put(communityView(communities.get(id), me, fieldSet(params)));
        }
        JSONArray followed = users.get(userId).optJSONArray("subscribed");
        for (int i = 0; followed != null && i < followed.length(); i++) {
            if (users.containsKey(followed.getInt(i))) {
                items.put(personView(users.get(followed.getInt(i)), me, fieldSet(params)).put("type", "profile"));
            }
        }
        return obj("count", items.length(), "items", items);
    }

    /** The user me, or (negative id) a community me administers, whose main photo may change. */
    private JSONObject ownerOf(int me, int ownerId) throws JSONException, ApiError {
        JSONObject owner = ownerId < 0 ? communities.get(-ownerId) : ownerId == me ? users.get(me) : null;
        if (owner == null || ownerId < 0 && !contains(owner.optJSONArray("admins"), me)) {
            throw new ApiError(15, "Access denied");
        }
        return owner;
    }

    /** photos.saveOwnerPhoto: an upload to an owner's upload server becomes the owner's avatar. */
    private Object photosSaveOwnerPhoto(int me, Map<String, String> params) throws JSONException, ApiError {
        String photo = required(params, "photo");
        if (!uploads.containsKey(photo) || !photo.startsWith("owner")) {
            throw new ApiError(100, "One of the parameters specified was missing or invalid: photo is invalid");
        }
        ownerOf(me, Integer.parseInt(photo.substring(5, photo.indexOf('_')))).put("avatar", photo);
        return obj("photo_hash", params.getOrDefault("hash", ""), "photo_src", image(photo + "_200", 200, 200));
    }

    /** account.getProfileInfo: the fields of the profile's editor, with the name change under review. */
    private Object accountGetProfileInfo(int me, Map<String, String> params) throws JSONException {
        JSONObject user = users.get(me);
        JSONObject info = obj("id", me, "first_name", user.getString("first_name"), "last_name", user.getString("last_name"),
                "sex", user.optInt("sex"), "relation", user.optInt("relation"), "bdate_visibility", user.optInt("bdate_visibility", 1));
        for (String field : new String[]{"maiden_name", "bdate", "home_town", "country", "city", "relation_partner", "name_request"}) {
            if (user.has(field)) {
                info.put(field, user.get(field));
            }
        }
        return info;
    }

    /**
     * account.saveProfileInfo: cancel_request_id drops the name change under review; a new first or last
     * name goes under review ({changed, name_request}); the other fields given are set at once.
     */
    private Object accountSaveProfileInfo(int me, Map<String, String> params) throws JSONException, ApiError {
        JSONObject user = users.get(me);
        JSONObject request = user.optJSONObject("name_request");
        if (params.containsKey("cancel_request_id")) {
            if (request == null || request.getInt("id") != requiredInt(params, "cancel_request_id")) {
                throw new ApiError(100, "One of the parameters specified was missing or invalid: cancel_request_id");
            }
            user.remove("name_request");
            return obj("changed", 1);
        }
        for (String name : new String[]{"first_name", "last_name", "maiden_name"}) {
            if (!params.getOrDefault(name, "").matches("[\\p{L}' -]*")) {
                throw new ApiError(100, "One of the parameters specified was missing or invalid: " + name + " may hold letters only");
            }
        }
        JSONObject country = place(countries, intParam(params, "country_id", 0));
        JSONObject city = place(cities, intParam(params, "city_id", 0));
        JSONObject partner = users.get(intParam(params, "relation_partner_id", 0));
        boolean rename = params.containsKey("first_name") || params.containsKey("last_name");
        if (rename) {
            request = obj("id", request != null ? request.getInt("id") + 1 : 1, "status", "processing",
                    "first_name", params.getOrDefault("first_name", user.getString("first_name")),
                    "last_name", params.getOrDefault("last_name", user.getString("last_name")),
                    "lang", "The new name shows once a moderator has approved it");
            user.put("name_request", request);
        }
        for (String field : new String[]{"maiden_name", "bdate", "home_town", "sex", "relation", "bdate_visibility"}) {
            if (params.containsKey(field)) {
                user.put(field, field.equals("sex") || field.startsWith("relation") || field.endsWith("visibility")
                        ? intParam(params, field, 0) : params.get(field));
            }
        }
        user.put("country", country).put("city", city).put("relation_partner", partner != null ? userView(partner) : null);
        return rename ? obj("changed", 1, "name_request", request) : obj("changed", 1);
    }

    /** {id, title} of the country or city with this id, or null (for 0 or an unknown id). */
    private static JSONObject place(JSONArray places, int id) throws JSONException {
        for (int i = 0; i < places.length(); i++) {
            if (places.getJSONObject(i).getInt("id") == id) {
                return obj("id", id, "title", places.getJSONObject(i).getString("title"));
            }
        }
        return null;
    }

    /** Who asked to be the user's friend and was not befriended back. */
    private List<JSONObject> followersOf(int userId) throws JSONException {
        List<JSONObject> followers = new ArrayList<>();
        for (JSONObject user : users.values()) {
            if (contains(user.optJSONArray("friends"), userId) && !friendsOf(userId).contains(user.getInt("id"))) {
                followers.add(user);
            }
        }
        return followers;
    }

    /** fave.get: the user's bookmarks of item_type (post, video, product, link, article), newest first. */
    private Object faveGet(int me, Map<String, String> params) throws JSONException, ApiError {
        String type = required(params, "item_type");
        List<JSONObject> shown = new ArrayList<>();
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject fave : faves(me, type)) {
            JSONObject post = type.equals("post") ? posts.get(fave.getString("id")) : null;
            if (post != null || !type.equals("post")) {
                found.add(obj("type", type, "added_date", fave.getLong("added"), "seen", true,
                        type, post != null ? wallItem(post, me) : fave.getJSONObject("object")));
                if (post != null) {
                    shown.add(post);
                }
            }
        }
        int offset = Math.max(intParam(params, "offset", 0), 0);
        JSONArray items = new JSONArray();
        for (int i = offset; i < found.size() && i < offset + intParam(params, "count", 50); i++) {
            items.put(found.get(i));
        }
        JSONObject answer = obj("count", found.size(), "items", items);
        if (intParam(params, "extended", 0) == 1) {
            addOwners(answer, shown, me, fieldSet(params));
        }
        return answer;
    }

    /** fave.getPages: the users (type users) or communities (groups) the user bookmarked. */
    private Object faveGetPages(int me, Map<String, String> params) throws JSONException, ApiError {
        boolean groups = "groups".equals(params.get("type"));
        JSONArray items = new JSONArray();
        for (JSONObject fave : faves(me, groups ? "group" : "user")) {
            int id = fave.getInt("id");
            if (groups ? communities.containsKey(id) : users.containsKey(id)) {
                items.put(groups ? obj("type", "group", "group", communityView(communities.get(id), me, fieldSet(params)))
                        : obj("type", "user", "user", userView(users.get(id), fieldSet(params))));
            }
        }
        return obj("count", items.length(), "items", items);
    }

    /** fave.add* and fave.remove*: the bookmark of the type named by the parameter (the owner's "_" the id). */
    private Object fave(int me, Map<String, String> params, String type, String idParam, boolean add)
            throws JSONException, ApiError {
        String id = params.containsKey("owner_id") ? requiredInt(params, "owner_id") + "_" + requiredInt(params, idParam)
                : String.valueOf(Math.abs(requiredInt(params, idParam)));
        if (type.equals("post") && add && !posts.containsKey(id)) {
            throw new ApiError(100, "One of the parameters specified was missing or invalid: post not found");
        }
        faves.removeIf(fave -> fave.optInt("user_id") == me && fave.optString("type").equals(type)
                && fave.optString("id").equals(id));
        if (add) {
            faves.add(obj("user_id", me, "type", type, "id", id, "added", now(), "object",
                    type.equals("video") ? videoView(videos.get(id), me) : type.equals("product") ? copy(marketItem(id)) : null));
        }
        return 1;
    }

    /** polls.getById: the poll as the user sees it. */
    private Object pollsGetById(int me, Map<String, String> params) throws JSONException, ApiError {
        return pollView(requirePoll(me, params), me);
    }

    /** polls.addVote: one vote per user and poll, for one answer unless the poll is multiple. */
    private Object pollsAddVote(int me, Map<String, String> params) throws JSONException, ApiError {
        JSONObject poll = requirePoll(me, params);
        String[] ids = required(params, "answer_ids").split(",");
        if (pollView(poll, me).getJSONArray("answer_ids").length() > 0 || (ids.length > 1 && !poll.optBoolean("multiple"))) {
            throw new ApiError(250, "Access to poll denied: already voted or one answer only");
        }
        for (String id : ids) {
            pollAnswer(poll, Integer.parseInt(id.trim())).getJSONArray("voters").put(me);
        }
        return 1;
    }

    /** polls.deleteVote: the user's vote for answer_id goes; 1 when there was one. */
    private Object pollsDeleteVote(int me, Map<String, String> params) throws JSONException, ApiError {
        JSONObject answer = pollAnswer(requirePoll(me, params), requiredInt(params, "answer_id"));
        JSONArray voters = answer.getJSONArray("voters");
        answer.put("voters", without(voters, me));
        return voters.length() != answer.getJSONArray("voters").length() ? 1 : 0;
    }

    /** polls.getVoters: per answer of answer_ids, a page of its voters (friends only when asked). */
    private Object pollsGetVoters(int me, Map<String, String> params) throws JSONException, ApiError {
        JSONObject poll = requirePoll(me, params);
        if (poll.optBoolean("anonymous")) {
            throw new ApiError(15, "Access denied: the poll is anonymous");
        }
        int offset = Math.max(intParam(params, "offset", 0), 0);
        int count = intParam(params, "count", 100);
        List<Integer> friends = friendsOf(me);
        JSONArray answer = new JSONArray();
        for (String id : required(params, "answer_ids").split(",")) {
            JSONArray voters = pollAnswer(poll, Integer.parseInt(id.trim())).getJSONArray("voters");
            List<JSONObject> shown = new ArrayList<>();
            for (int i = 0; i < voters.length(); i++) {
                if (intParam(params, "friends_only", 0) == 0 || friends.contains(voters.getInt(i))) {
                    shown.add(userView(users.get(voters.getInt(i)), fieldSet(params)));
                }
            }
            answer.put(obj("answer_id", Integer.parseInt(id.trim()), "users", obj("count", shown.size(),
                    "items", new JSONArray(shown.subList(Math.min(offset, shown.size()), Math.min(offset + count, shown.size()))))));
        }
        return answer;
    }

    /** polls.create: a question and at least one answer (add_answers, a JSON array of texts). */
    private Object pollsCreate(int me, Map<String, String> params) throws JSONException, ApiError {
        String question = required(params, "question");
        JSONArray texts = new JSONArray(params.getOrDefault("add_answers", "[]"));
        if (texts.length() == 0) {
            throw new ApiError(100, "One of the parameters specified was missing or invalid: add_answers is empty");
        }
        int ownerId = intParam(params, "owner_id", me);
        int id = 1;
        for (JSONObject poll : polls.values()) {
            id = Math.max(id, poll.getInt("id") + 1);
        }
        JSONObject poll = obj("id", id, "owner_id", ownerId, "author_id", me, "question", question,
                "anonymous", intParam(params, "is_anonymous", 0) == 1, "multiple", intParam(params, "is_multiple", 0) == 1,
                "answers", new JSONArray());
        addAnswers(poll, texts);
        polls.put(ownerId + "_" + id, poll);
        return pollView(poll, me);
    }

    /** polls.edit by its author: the question, answers added, changed (edit_answers {id: text}) and deleted. */
    private Object pollsEdit(int me, Map<String, String> params) throws JSONException, ApiError {
        JSONObject poll = requirePoll(me, params);
        if (poll.optInt("author_id") != me) {
            throw new ApiError(15, "Access denied");
        }
        if (!params.getOrDefault("question", "").trim().isEmpty()) {
            poll.put("question", params.get("question"));
        }
        JSONObject edited = new JSONObject(params.getOrDefault("edit_answers", "{}"));
        for (String id : keys(edited)) {
            pollAnswer(poll, Integer.parseInt(id)).put("text", edited.getString(id));
        }
        JSONArray deleted = new JSONArray(params.getOrDefault("delete_answers", "[]"));
        JSONArray kept = new JSONArray();
        for (int i = 0; i < deleted.length(); i++) {
            pollAnswer(poll, deleted.getInt(i));
        }
        for (int i = 0; i < poll.getJSONArray("answers").length(); i++) {
            if (!contains(deleted, poll.getJSONArray("answers").getJSONObject(i).getInt("id"))) {
                kept.put(poll.getJSONArray("answers").getJSONObject(i));
            }
        }
        poll.put("answers", kept);
        addAnswers(poll, new JSONArray(params.getOrDefault("add_answers", "[]")));
        return 1;
    }

    private static void addAnswers(JSONObject poll, JSONArray texts) throws JSONException {
        JSONArray answers = poll.getJSONArray("answers");
        int id = 0;
        for (int i = 0; i < answers.length(); i++) {
            id = Math.max(id, answers.getJSONObject(i).getInt("id"));
        }
        for (int i = 0; i < texts.length(); i++) {
            answers.put(obj("id", ++id, "text", texts.getString(i), "voters", new JSONArray()));
        }
    }

    private JSONObject requirePoll(int me, Map<String, String> params) throws ApiError {
        JSONObject poll = polls.get(intParam(params, "owner_id", me) + "_" + requiredInt(params, "poll_id"));
        if (poll == null) {
            throw new ApiError(100, "One of the parameters specified was missing or invalid: poll_id is invalid");
        }
        return poll;
    }

    private static JSONObject pollAnswer(JSONObject poll, int id) throws JSONException, ApiError {
        JSONArray answers = poll.getJSONArray("answers");
        for (int i = 0; i < answers.length(); i++) {
            if (answers.getJSONObject(i).getInt("id") == id) {
                return answers.getJSONObject(i);
            }
        }
        throw new ApiError(100, "One of the parameters specified was missing or invalid: answer_id is invalid");
    }

    /** The poll with its counts: votes (people who voted), answers {id, text, votes, rate}, the user's answer_ids. */
    private static JSONObject pollView(JSONObject poll, int me) throws JSONException {
        JSONArray answers = poll.getJSONArray("answers");
        Set<Integer> voters = new HashSet<>();
        JSONArray mine = new JSONArray();
        for (int i = 0; i < answers.length(); i++) {
            JSONArray ids = answers.getJSONObject(i).getJSONArray("voters");
            for (int j = 0; j < ids.length(); j++) {
                voters.add(ids.getInt(j));
            }
            if (contains(ids, me)) {
                mine.put(answers.getJSONObject(i).getInt("id"));
            }
        }
        JSONArray views = new JSONArray();
        for (int i = 0; i < answers.length(); i++) {
            JSONObject answer = answers.getJSONObject(i);
            int votes = answer.getJSONArray("voters").length();
            views.put(obj("id", answer.getInt("id"), "text", answer.getString("text"), "votes", votes,
                    "rate", voters.isEmpty() ? 0 : Math.round(1000.0 * votes / voters.size()) / 10.0));
        }
        return obj("id", poll.getInt("id"), "owner_id", poll.getInt("owner_id"), "author_id", poll.optInt("author_id"),
                "question", poll.getString("question"), "votes", voters.size(), "answers", views, "answer_ids", mine,
                "anonymous", poll.optBoolean("anonymous"), "multiple", poll.optBoolean("multiple"), "is_board", false);
    }

    /** notes.get: the user's (user_id, else the caller's) notes, newest first. */
    private Object notesGet(int me, Map<String, String> params) throws JSONException, ApiError {
        int userId = intParam(params, "user_id", me);
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject note : newestFirst(notes)) {
            if (note.getInt("owner_id") == userId) {
                found.add(note);
            }
        }
        int offset = Math.max(intParam(params, "offset", 0), 0);
        JSONArray items = new JSONArray();
        for (int i = offset; i < found.size() && i < offset + intParam(params, "count", 20); i++) {
            JSONObject note = found.get(i);
            items.put(obj("id", note.getInt("id"), "owner_id", userId, "title", note.getString("title"),
                    "text", note.getString("text"), "date", note.getLong("date"), "comments", 0,
                    "view_url", baseUrl + "/note" + userId + "_" + note.getInt("id")));
        }
        return obj("count", found.size(), "items", items);
    }

    /** wall.getComment: one stored comment, with its author when extended. */
    private Object wallGetComment(int me, Map<String, String> params) throws JSONException, ApiError {
        JSONObject comment = copy(requireComment(me, params));
        if (comment.optInt("parent") != 0) {
            comment.put("parents_stack", new JSONArray().put(comment.getInt("parent")));
        }
        JSONObject answer = obj("count", 1, "items", new JSONArray().put(comment));
        if (intParam(params, "extended", 0) == 1 && users.containsKey(comment.getInt("from_id"))) {
            answer.put("profiles", new JSONArray().put(userView(users.get(comment.getInt("from_id")), fieldSet(params))));
        }
        return answer;
    }

    /** Whether the user bookmarked the item: type post, user, group, video, product, link or article; id "owner_id_id" or an id. */
    public synchronized boolean faved(int me, String type, String id) {
        for (JSONObject fave : faves(me, type)) {
            if (fave.optString("id").equals(id)) {
                return true;
            }
        }
        return false;
    }

    /** The user's bookmarks of the type, newest first. */
    private List<JSONObject> faves(int me, String type) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject fave : faves) {
            if (fave.optInt("user_id") == me && fave.optString("type").equals(type)) {
                list.add(0, fave);
            }
        }
        return list;
    }

    // ---- walls and posts ----

    /** Whether the user manages the wall: the own one, or a community the user is an admin of. */
    private boolean manages(int me, int ownerId) throws JSONException {
        return ownerId == me || (ownerId < 0 && communities.containsKey(-ownerId)
                && contains(communities.get(-ownerId).optJSONArray("admins"), me));
    }

    /** A published post (not a postponed or suggested one). */
    private static boolean published(JSONObject post) {
        return post.optString("post_type", "post").equals("post");
    }

    /** The stored post of owner_id (default the user) and the id parameter named. */
    private JSONObject requirePost(Map<String, String> params, String idName, int me) throws ApiError {
        JSONObject post = posts.get(intParam(params, "owner_id", me) + "_" + requiredInt(params, idName));
        if (post == null) {
            throw new ApiError(100, "One of the parameters specified was missing or invalid: post not found");
        }
        return post;
    }

    /** A wall item with what the user may do with the post, and the post it reposts. */
    private JSONObject postFlags(JSONObject post, int me, JSONObject view) throws JSONException {
        int owner = post.getInt("owner_id");
        int from = post.getInt("from_id");
        boolean manages = manages(me, owner);
        view.put("post_type", post.optString("post_type", "post"));
        view.put("is_pinned", post.optInt("is_pinned"));
        view.put("can_pin", manages && published(post) ? 1 : 0);
        view.put("can_delete", manages || from == me ? 1 : 0);
        view.put("can_edit", from == me || (manages && from == owner) ? 1 : 0);
        if (post.has("signer_id")) {
            view.put("signer_id", post.getInt("signer_id"));
        }
        JSONObject original = posts.get(post.optString("copy_of"));
        if (original != null) {
            view.put("copy_history", new JSONArray().put(wallItem(original, me)));
        }
        return view;
    }

    private Object wallPin(int me, Map<String, String> params, boolean pin) throws JSONException, ApiError {
        JSONObject post = requirePost(params, "post_id", me);
        if (!manages(me, post.getInt("owner_id")) || !published(post)) {
            throw new ApiError(15, "Access denied");
        }
        for (JSONObject other : posts.values()) {
            if (other.getInt("owner_id") == post.getInt("owner_id")) {
                other.remove("is_pinned");
            }
        }
        if (pin) {
            post.put("is_pinned", 1);
        }
        return 1;
    }

    private Object wallDelete(int me, Map<String, String> params) throws JSONException, ApiError {
        JSONObject post = requirePost(params, "post_id", me);
        if (!manages(me, post.getInt("owner_id")) && post.getInt("from_id") != me) {
            throw new ApiError(15, "Access denied");
        }
        posts.remove(key(post));
        return 1;
    }

    /**
     * wall.post: with post_id, publishes the owner's postponed or suggested post now (as edited, with a message);
     * else a new post of message and attachments ("photo1_101,..."), postponed to a later publish_date, from the
     * community when from_group (signed: with the author), a suggestion on a page the user doesn't manage.
     */
    private Object wallPost(int me, Map<String, String> params) throws JSONException, ApiError {
        int ownerId = intParam(params, "owner_id", me);
        if (params.containsKey("post_id")) {
            JSONObject post = requirePost(params, "post_id", me);
            if (!manages(me, ownerId)) {
                throw new ApiError(15, "Access denied");
            }
            post.put("post_type", "post").put("date", now());
            if (params.containsKey("message")) {
                post.put("text", params.get("message")).put("attachments", attachmentNames(params));
            }
            return obj("post_id", post.getInt("id"));
        }
        String text = params.getOrDefault("message", "").trim();
        JSONArray attachments = attachmentNames(params);
        if (text.isEmpty() && attachments.length() == 0) {
            throw new ApiError(100, "One of the parameters specified was missing or invalid: message is empty");
        }
        if (ownerId > 0 ? !users.containsKey(ownerId) : !communities.containsKey(-ownerId)) {
            throw new ApiError(100, "One of the parameters specified was missing or invalid: owner_id is incorrect");
        }
        boolean fromGroup = ownerId < 0 && intParam(params, "from_group", 0) == 1 && manages(me, ownerId);
        long publishDate = intParam(params, "publish_date", 0);
        if (params.containsKey("publish_date") && publishDate <= now()) {
            throw new ApiError(100, "One of the parameters specified was missing or invalid: publish_date is in the past");
        }
        JSONObject post = posts.get(ownerId + "_" + addPost(ownerId, text, 0));
        post.put("from_id", fromGroup ? ownerId : me).put("attachments", attachments).put("friends_only", intParam(params, "friends_only", 0));
        if (fromGroup && intParam(params, "signed", 0) == 1) {
            post.put("signer_id", me);
        }
        if (publishDate > now()) {
            post.put("post_type", "postpone").put("date", publishDate);
        } else if (ownerId < 0 && !manages(me, ownerId) && "page".equals(communities.get(-ownerId).optString("type"))) {
            post.put("post_type", "suggest");
        }
        return obj("post_id", post.getInt("id"));
    }

    private Object wallEdit(int me, Map<String, String> params) throws JSONException, ApiError {
        JSONObject post = requirePost(params, "post_id", me);
        if (postFlags(post, me, new JSONObject()).getInt("can_edit") != 1) {
            throw new ApiError(15, "Access denied");
        }
        post.put("text", params.getOrDefault("message", ""));
        if (params.containsKey("attachments")) {
            post.put("attachments", attachmentNames(params));
        }
        return obj("post_id", post.getInt("id"));
    }

    /** A post's attachments parameter ("photo1_101,...") as the list of names it holds. */
    private static JSONArray attachmentNames(Map<String, String> params) {
        JSONArray attachments = new JSONArray();
        for (String name : params.getOrDefault("attachments", "").split(",")) {
            if (!name.trim().isEmpty()) {
                attachments.put(name.trim());
            }
        }
        return attachments;
    }

    /** wall.repost of object "wall<owner>_<id>" to the user's wall, or to the community group_id the user manages. */
    private Object wallRepost(int me, Map<String, String> params) throws JSONException, ApiError {
        String object = required(params, "object");
        JSONObject original = object.startsWith("market") ? marketItem(object.substring(6)) : posts.get(object.replaceFirst("^wall", ""));
        if (original == null) {
            throw new ApiError(100, "One of the parameters specified was missing or invalid: object not found");
        }
        int ownerId = params.containsKey("group_id") ? -requiredInt(params, "group_id") : me;
        if (!manages(me, ownerId)) {
            throw new ApiError(15, "Access denied");
        }
        JSONObject post = posts.get(ownerId + "_" + addPost(ownerId, params.getOrDefault("message", ""), 0));
        post.put("copy_of", object.startsWith("market") ? object : key(original));
        JSONObject reposts = original.getJSONObject("reposts");
        reposts.put("count", reposts.getInt("count") + 1).put("user_ids", without(reposts.optJSONArray("user_ids"), me).put(me));
        return obj("success", 1, "post_id", post.getInt("id"), "reposts_count", reposts.getInt("count"),
                "likes_count", original.getJSONObject("likes").getInt("count"));
    }

    /** wall.search: the owner's (owner_id or domain) posts whose text holds query, ignoring case. */
    private Object wallSearch(int me, Map<String, String> params) throws JSONException, ApiError {
        int ownerId = params.containsKey("owner_id") ? intParam(params, "owner_id", me) : ownerOf(required(params, "domain"));
        String query = params.getOrDefault("query", "").trim().toLowerCase();
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject post : newestFirst(posts.values())) {
            if (post.getInt("owner_id") == ownerId && published(post) && post.optString("text").toLowerCase().contains(query)) {
                found.add(post);
            }
        }
        List<JSONObject> shown = found.subList(0, Math.min(intParam(params, "count", 20), found.size()));
        JSONArray items = new JSONArray();
        for (JSONObject post : shown) {
            items.put(wallItem(post, me));
        }
        JSONObject answer = obj("count", found.size(), "items", items);
        addOwners(answer, shown, me, fieldSet(params));
        return answer;
    }

    /** Stores the seeded comments of a post, photo or video under listKey, and their count on the item. */
    private void seedComments(JSONObject item, String listKey, long started) throws JSONException {
        JSONArray bodies = item.has("comments") ? item.getJSONObject("comments").optJSONArray("items") : null;
        for (int c = 0; bodies != null && c < bodies.length(); c++) {
            JSONObject comment = bodies.getJSONObject(c);
            JSONArray commentLikers = comment.has("likes") ? comment.getJSONObject("likes").getJSONArray("user_ids") : new JSONArray();
            comment.put("owner_id", item.getInt("owner_id")).put("post_id", item.getInt("id")).put("item", listKey)
                    .put("date", started - comment.optLong("ago")).put("likes", obj("count", commentLikers.length(), "user_ids", commentLikers));
            wallComments.computeIfAbsent(listKey, k -> new ArrayList<>()).add(comment);
        }
        item.put("comments", obj("count", item.has("comments") ? item.getJSONObject("comments").optInt("count") : 0));
    }

    /** The post, photo ("photo" + owner_id_id) or video ("video" + ...) whose comments are listed under listKey. */
    private JSONObject commented(String listKey) {
        return listKey.startsWith("market") ? marketItem(listKey.substring(6)) : listKey.startsWith("photo") ? photos.get(listKey.substring(5))
                : listKey.startsWith("video") ? videos.get(listKey.substring(5)) : posts.get(listKey);
    }

    /** The comment named "owner_id_id", or null. */
    private JSONObject findComment(String ownerAndId) {
        String[] parts = ownerAndId.split("_");
        return findComment(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
    }

    /** The comment of the owner's wall, or null. */
    private JSONObject findComment(int ownerId, int id) {
        for (List<JSONObject> list : wallComments.values()) {
            for (JSONObject comment : list) {
                if (comment.optInt("owner_id") == ownerId && comment.optInt("id") == id) {
                    return comment;
                }
            }
        }
        return null;
    }

    private JSONObject requireComment(int me, Map<String, String> params) throws ApiError {
        JSONObject comment = findComment(intParam(params, "owner_id", me), requiredInt(params, "comment_id"));
        if (comment == null) {
            throw new ApiError(100, "One of the parameters specified was missing or invalid: comment not found");
        }
        return comment;
    }

    /**
     * wall.getComments: a page (offset, count) of the post's top comments, oldest first, each with its
     * thread's count; with comment_id, the replies in that comment's thread.
     */
    private Object wallGetComments(int me, Map<String, String> params) throws JSONException, ApiError {
        JSONObject post = requirePost(params, "post_id", me);
        return commentsPage(me, params, post, key(post));
    }

    /** A page of the comments of a post, photo or video, listed under listKey. */
    private JSONObject commentsPage(int me, Map<String, String> params, JSONObject post, String listKey) throws JSONException, ApiError {
        int thread = intParam(params, "comment_id", 0);
        List<JSONObject> all = wallComments.getOrDefault(listKey, new ArrayList<>());
        List<JSONObject> level = new ArrayList<>();
        for (JSONObject comment : all) {
            if (comment.optInt("parent") == thread) {
                level.add(comment);
            }
        }
        int offset = Math.max(intParam(params, "offset", 0), 0);
        List<JSONObject> shown = level.subList(Math.min(offset, level.size()), Math.min(offset + intParam(params, "count", 10), level.size()));
        JSONArray items = new JSONArray();
        for (JSONObject comment : shown) {
            int replies = 0;
            for (JSONObject other : all) {
                replies += other.optInt("parent") == comment.getInt("id") ? 1 : 0;
            }
            JSONObject likes = comment.getJSONObject("likes");
            items.put(obj("id", comment.getInt("id"), "owner_id", comment.getInt("owner_id"), "post_id", post.getInt("id"),
                    "from_id", comment.getInt("from_id"), "date", comment.getLong("date"), "text", comment.optString("text"),
                    "reply_to_comment", comment.optInt("reply_to_comment"),
                    "parents_stack", thread != 0 ? new JSONArray().put(thread) : new JSONArray(),
                    "likes", obj("count", likes.getInt("count"), "user_likes", contains(likes.getJSONArray("user_ids"), me) ? 1 : 0,
                            "can_like", 1), "thread", obj("count", replies)));
        }
        JSONObject answer = obj("count", post.getJSONObject("comments").getInt("count"), "current_level_count", level.size(),
                "can_post", 1, "items", items);
        addOwners(answer, shown, me, fieldSet(params));
        return answer;
    }

    /** wall.createComment of message (or a sticker_id) on a post, answering reply_to_comment in its thread. */
    private Object wallCreateComment(int me, Map<String, String> params) throws JSONException, ApiError {
        JSONObject post = requirePost(params, "post_id", me);
        return addComment(me, params, post, key(post));
    }

    /** A new comment on a post, photo or video, listed under listKey. */
    private JSONObject addComment(int me, Map<String, String> params, JSONObject post, String listKey) throws JSONException, ApiError {
        String text = params.getOrDefault("message", "").trim();
        if (text.isEmpty() && !params.containsKey("attachments") && !params.containsKey("sticker_id")) {
            throw new ApiError(100, "One of the parameters specified was missing or invalid: message is empty");
        }
        int parent = 0;
        int replyTo = intParam(params, "reply_to_comment", 0);
        if (replyTo != 0) {
            JSONObject answered = findComment(post.getInt("owner_id"), replyTo);
            if (answered == null) {
                throw new ApiError(100, "One of the parameters specified was missing or invalid: reply_to_comment not found");
            }
            parent = answered.optInt("parent") != 0 ? answered.getInt("parent") : replyTo;
        }
        JSONObject comment = obj("id", ++lastCommentId, "owner_id", post.getInt("owner_id"), "post_id", post.getInt("id"),
                "from_id", me, "date", now(), "text", text, "reply_to_comment", replyTo, "parent", parent, "item", listKey,
                "likes", obj("count", 0, "user_ids", new JSONArray()));
        wallComments.computeIfAbsent(listKey, k -> new ArrayList<>()).add(comment);
        JSONObject count = post.getJSONObject("comments");
        count.put("count", count.getInt("count") + 1);
        return obj("comment_id", comment.getInt("id"));
    }

    private Object wallEditComment(int me, Map<String, String> params) throws JSONException, ApiError {
        JSONObject comment = requireComment(me, params);
        if (comment.getInt("from_id") != me) {
            throw new ApiError(15, "Access denied");
        }
        comment.put("text", params.getOrDefault("message", ""));
        return 1;
    }

    /** wall.deleteComment by its author or the wall's manager; its replies go with it. */
    private Object wallDeleteComment(int me, Map<String, String> params) throws JSONException, ApiError {
        JSONObject comment = requireComment(me, params);
        if (comment.getInt("from_id") != me && !manages(me, comment.getInt("owner_id"))) {
            throw new ApiError(15, "Access denied");
        }
        String postKey = comment.optString("item", comment.getInt("owner_id") + "_" + comment.getInt("post_id"));
        List<JSONObject> list = wallComments.get(postKey);
        int before = list.size();
        int id = comment.getInt("id");
        list.removeIf(c -> c == comment || c.optInt("parent") == id);
        JSONObject count = commented(postKey).getJSONObject("comments");
        count.put("count", Math.max(0, count.getInt("count") - (before - list.size())));
        return 1;
    }

    // ---- store helpers and views ----

    /** The user's friends (both ways), in the user's stored order. */
    // ---- documents, videos, stories ----

    /** A copy of the stored document (data.json's fields: id, owner_id, title, ext, type, size, date, text), or null. */
    public synchronized JSONObject document(String ownerAndId) {
        return copy(docs.get(ownerAndId));
    }

    private void loadMedia(JSONObject seed) throws JSONException {
        JSONArray list = seed.getJSONArray("docs");
        for (int i = 0; i < list.length(); i++) {
            docs.put(key(list.getJSONObject(i)), list.getJSONObject(i));
        }
        list = seed.getJSONArray("videos");
        for (int i = 0; i < list.length(); i++) {
            JSONObject video = list.getJSONObject(i);
            JSONObject likes = video.optJSONObject("likes");
            video.put("likes", obj("count", 0, "user_ids", likes != null ? likes.getJSONArray("user_ids") : new JSONArray()));
            video.getJSONObject("likes").put("count", video.getJSONObject("likes").getJSONArray("user_ids").length());
            seedComments(video, "video" + key(video), now());
            videos.put(key(video), video);
        }
        list = seed.getJSONArray("stories");
        for (int i = 0; i < list.length(); i++) {
            stories.put(key(list.getJSONObject(i)), list.getJSONObject(i));
        }
        list = seed.getJSONArray("video_albums");
        for (int i = 0; i < list.length(); i++) {
            videoAlbums.put(key(list.getJSONObject(i)), list.getJSONObject(i));
        }
    }

    /** The owner's items of the store, newest first, as {count, items} from offset. */
    private JSONObject itemsOf(Map<String, JSONObject> store, int ownerId, Map<String, String> params,
            java.util.function.Function<JSONObject, JSONObject> view) throws JSONException, ApiError {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject item : store.values()) {
            if (item.getInt("owner_id") == ownerId) {
                list.add(0, item);
            }
        }
        int offset = Math.max(intParam(params, "offset", 0), 0);
        int count = intParam(params, "count", 100);
        JSONArray items = new JSONArray();
        for (int i = offset; i < list.size() && i < offset + count; i++) {
            items.put(view.apply(list.get(i)));
        }
        return obj("count", list.size(), "items", items);
    }

    private static JSONObject required(Map<String, JSONObject> store, int ownerId, int id, String what) throws ApiError {
        JSONObject item = store.get(ownerId + "_" + id);
        if (item == null) {
            throw new ApiError(100, "One of the parameters specified was missing or invalid: " + what + " is invalid");
        }
        return item;
    }

    private Object docsGet(int me, Map<String, String> params) throws JSONException, ApiError {
        return itemsOf(docs, intParam(params, "owner_id", me), params, this::docView);
    }

    /** The documents named ("owner_id_id,..."). */
    private Object docsGetById(int me, Map<String, String> params) throws JSONException, ApiError {
        JSONArray items = new JSONArray();
        for (String id : required(params, "docs").split(",")) {
            String[] parts = id.trim().split("_");
            JSONObject doc = parts.length > 1 ? docs.get(parts[0] + "_" + parts[1]) : null;
            if (doc != null) {
                items.put(docView(doc));
            }
        }
        return items;
    }

    /** Giphy's trending GIFs (GET /giphy/trending, limit) for the chat's keyboard: the stored GIF documents. */
    private synchronized JSONObject giphyTrending(Map<String, String> params) throws JSONException {
        JSONArray data = new JSONArray();
        // Only limit is read. api_key, which Giphy's trending endpoint requires, and offset and
        // rating are ignored, and each item carries just images.original.url rather than Giphy's
        // full image set.
        int limit = intParamOr(params.getOrDefault("limit", ""), 25);
        for (JSONObject doc : docs.values()) {
            if ("gif".equals(doc.optString("ext")) && data.length() < limit) {
                data.put(obj("images", obj("original", obj("url", baseUrl + "/doc/" + key(doc)))));
            }
        }
        return obj("data", data);
    }

    private JSONObject docView(JSONObject doc) {
        try {
            JSONObject view = copy(doc);
            view.remove("text");
            return view.put("url", baseUrl + "/doc/" + key(doc) + "?dl=1");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A copy of another's document in the user's documents; a document with a key needs it. */
    private Object docsAdd(int me, Map<String, String> params) throws JSONException, ApiError {
        JSONObject doc = required(docs, intParam(params, "owner_id", me), requiredInt(params, "doc_id"), "doc_id");
        if (doc.has("access_key") && !doc.getString("access_key").equals(params.get("access_key"))) {
            throw new ApiError(15, "Access denied");
        }
        int id = 1;
        for (JSONObject other : docs.values()) {
            id = Math.max(id, other.getInt("id") + 1);
        }
        JSONObject copy = copy(doc).put("id", id).put("owner_id", me).put("date", now());
        copy.remove("access_key");
        docs.put(key(copy), copy);
        return id;
    }

    private Object docsDelete(int me, Map<String, String> params) throws JSONException, ApiError {
        int ownerId = intParam(params, "owner_id", me);
        JSONObject doc = required(docs, ownerId, requiredInt(params, "doc_id"), "doc_id");
        if (ownerId != me) {
            throw new ApiError(15, "Access denied");
        }
        docs.remove(key(doc));
        return 1;
    }

    /** A copy of the stored video (data.json's fields: id, owner_id, album_id, title, description, date, image), or null. */
    public synchronized JSONObject video(int ownerId, int id) {
        return copy(videos.get(ownerId + "_" + id));
    }

    /** The videos named ("owner_id_id,..."), else the owner's, of one album when album_id is given. */
    private Object videoGet(int me, Map<String, String> params) throws JSONException, ApiError {
        String named = params.get("videos");
        if (named != null && !named.trim().isEmpty()) {
            JSONArray items = new JSONArray();
            for (String id : named.split(",")) {
                String[] parts = id.trim().split("_");
                JSONObject video = parts.length > 1 ? videos.get(parts[0] + "_" + parts[1]) : null;
                if (video != null) {
                    JSONArray likers = video.getJSONObject("likes").getJSONArray("user_ids");
                    items.put(videoView(video, me).put("likes", obj("count", likers.length(), "user_likes", contains(likers, me) ? 1 : 0))
                            .put("can_comment", 1).put("is_favorite", faved(me, "video", key(video))));
                }
            }
            return obj("count", items.length(), "items", items);
        }
        int albumId = intParam(params, "album_id", 0);
        Map<String, JSONObject> shown = new LinkedHashMap<>();
        for (Map.Entry<String, JSONObject> video : videos.entrySet()) {
            if (albumId == 0 || video.getValue().optInt("album_id") == albumId) {
                shown.put(video.getKey(), video.getValue());
            }
        }
        return itemsOf(shown, intParam(params, "owner_id", me), params, video -> videoView(video, me));
    }

    private JSONObject videoOf(int me, Map<String, String> params) throws ApiError {
        JSONObject video = videos.get(intParam(params, "owner_id", me) + "_" + requiredInt(params, "video_id"));
        if (video == null) {
            throw new ApiError(100, "One of the parameters specified was missing or invalid: video_id is invalid");
        }
        return video;
    }

    /** Videos whose title or description holds the query, any owner's, or the user's with search_own. */
    private Object videoSearch(int me, Map<String, String> params) throws JSONException, ApiError {
        String query = required(params, "q").toLowerCase();
        boolean own = intParam(params, "search_own", 0) == 1;
        JSONArray items = new JSONArray();
        for (JSONObject video : videos.values()) {
            String text = (video.optString("title") + " " + video.optString("description")).toLowerCase();
            if (text.contains(query) && (!own || video.getInt("owner_id") == me)) {
                items.put(videoView(video, me));
            }
        }
        int offset = Math.max(intParam(params, "offset", 0), 0);
        JSONArray page = new JSONArray();
        for (int i = offset; i < items.length() && i < offset + intParam(params, "count", 20); i++) {
            page.put(items.get(i));
        }
        return obj("count", items.length(), "items", page);
    }

    /** A video with its preview, its player page and its file, which the server serves under /video/. */
    private JSONObject videoView(JSONObject video) {
        try {
            JSONObject view = copy(video);
            String key = key(video);
            view.put("image", new JSONArray().put(obj("url", image(video.getString("image"), 320, 180), "width", 320,
                    "height", 180)));
            view.put("player", baseUrl + "/video/" + key + ".html");
            return view.put("files", obj("mp4_360", baseUrl + "/video/" + key + ".mp4"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A new video of the owner under the next free id (image null: its own preview). */
    private JSONObject newVideo(int owner, String title, String description, String image) throws JSONException {
        int id = 1;
        for (JSONObject other : videos.values()) {
            id = Math.max(id, other.getInt("id") + 1);
        }
        JSONObject video = obj("id", id, "owner_id", owner, "title", title, "description", description,
                "date", now(), "image", image != null ? image : "video" + id, "likes", obj("count", 0, "user_ids", new JSONArray()));
        videos.put(key(video), video);
        return video;
    }

    /** The owner's copy of another's video (video.add), or null. */
    private JSONObject copyOf(JSONObject video, int owner) throws JSONException {
        for (JSONObject other : videos.values()) {
            if (other.getInt("owner_id") == owner && key(video).equals(other.optString("copy_of"))) {
                return other;
            }
        }
        return null;
    }

    /** videoView, with whether the user may add the video to their own (another's) and has it there (their own, or copied). */
    private JSONObject videoView(JSONObject video, int me) {
        try {
            boolean mine = video.getInt("owner_id") == me;
            return videoView(video).put("can_add", mine ? 0 : 1).put("added", mine || copyOf(video, me) != null ? 1 : 0);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject videoAlbumView(JSONObject album) {
        try {
            int count = 0;
            for (JSONObject video : videos.values()) {
                if (video.getInt("owner_id") == album.getInt("owner_id") && video.optInt("album_id") == album.getInt("id")) {
                    count++;
                }
            }
            return copy(album).put("count", count);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A copy of the stored story, or null. */
    public synchronized JSONObject story(int ownerId, int id) {
        return copy(stories.get(ownerId + "_" + id));
    }

    /** The owner's stories, or those of the user and their friends, one {type, stories} block an owner. */
    private Object storiesGet(int me, Map<String, String> params) throws JSONException, ApiError {
        List<Integer> owners = new ArrayList<>();
        if (params.containsKey("owner_id")) {
            owners.add(intParam(params, "owner_id", me));
        } else {
            owners.add(me);
            owners.addAll(friendsOf(me));
        }
        JSONArray items = new JSONArray();
        JSONArray profiles = new JSONArray();
        for (int owner : owners) {
            JSONArray shown = new JSONArray();
            // Stories stay until stories.delete removes them, while the real service hides a story
            // a day after it was posted.
            for (JSONObject story : stories.values()) {
                if (story.getInt("owner_id") == owner) {
                    JSONObject view = obj("id", story.getInt("id"), "owner_id", owner, "date", story.getLong("date"),
                            "seen", contains(story.getJSONArray("viewers"), me) ? 1 : 0);
                    if (story.has("video")) {
                        shown.put(view.put("type", "video").put("video", videoView(story.getJSONObject("video"))));
                    } else {
                        shown.put(view.put("type", "photo").put("photo", obj("id", story.getInt("id"),
                                "owner_id", owner, "sizes", sizes(story))));
                    }
                }
            }
            if (shown.length() > 0) {
                items.put(obj("type", "stories", "stories", shown));
                if (users.containsKey(owner)) {
                    profiles.put(userView(users.get(owner)));
                }
            }
        }
        JSONObject answer = obj("count", items.length(), "items", items);
        return intParam(params, "extended", 0) == 1 ? answer.put("profiles", profiles) : answer;
    }

    private Object storiesDelete(int me, Map<String, String> params) throws JSONException, ApiError {
        int ownerId = intParam(params, "owner_id", me);
        JSONObject story = required(stories, ownerId, requiredInt(params, "story_id"), "story_id");
        if (ownerId != me) {
            throw new ApiError(15, "Access denied");
        }
        stories.remove(key(story));
        return 1;
    }

    /** stories.save: the photos posted to the upload server (upload_results: its upload_result, with its hash) become the user's stories. */
    private Object storiesSave(int me, Map<String, String> params) throws JSONException, ApiError {
        String result = required(params, "upload_results");
        String list = result.substring(0, Math.max(result.lastIndexOf(':'), 0));
        if (!Integer.toHexString(list.hashCode()).equals(result.substring(result.lastIndexOf(':') + 1))) {
            throw new ApiError(121, "Invalid hash");
        }
        JSONArray items = new JSONArray(list);
        JSONArray saved = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            String name = items.getJSONObject(i).getString("photo");
            int[] size = uploaded.remove(name);
            if (size == null) {
                throw new ApiError(100, "One of the parameters specified was missing or invalid: upload_results is invalid");
            }
            int id = 0;
            for (JSONObject story : stories.values()) {
                id = Math.max(id, story.getInt("id"));
            }
            JSONObject story = obj("id", id + 1, "owner_id", me, "date", now(), "image", name, "width", size[0],
                    "height", size[1], "viewers", new JSONArray());
            stories.put(key(story), story);
            saved.put(obj("id", id + 1, "owner_id", me));
        }
        return obj("count", saved.length(), "items", saved);
    }

    private List<Integer> friendsOf(int userId) throws JSONException {
        List<Integer> friends = new ArrayList<>();
        JSONObject user = users.get(userId);
        JSONArray ids = user != null ? user.optJSONArray("friends") : null;
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject friend = users.get(ids.getInt(i));
            if (friend != null && contains(friend.optJSONArray("friends"), userId)) {
                friends.add(ids.getInt(i));
            }
        }
        return friends;
    }

    /** The ids of the communities the user is a member of. */
    private List<Integer> communitiesOf(int userId) throws JSONException {
        List<Integer> ids = new ArrayList<>();
        for (JSONObject community : communities.values()) {
            if (contains(community.optJSONArray("members"), userId)) {
                ids.add(community.getInt("id"));
            }
        }
        return ids;
    }

    private JSONObject newsList(int ownerId, int id) throws JSONException {
        for (JSONObject list : newsLists) {
            if (list.getInt("owner_id") == ownerId && list.getInt("id") == id) {
                return list;
            }
        }
        return null;
    }

    /** A community by id, "club"/"public" id or screen name, or null. */
    private JSONObject findCommunity(String id) {
        String number = id.replaceFirst("^(club|public|event|-)", "");
        try {
            return communities.get(Integer.parseInt(number));
        } catch (NumberFormatException e) {
            for (JSONObject community : communities.values()) {
                if (id.equalsIgnoreCase(community.optString("screen_name"))) {
                    return community;
                }
            }
            return null;
        }
    }

    /** The owner id of a user's or community's screen name. */
    private int ownerOf(String domain) throws JSONException, ApiError {
        JSONObject community = findCommunity(domain);
        if (community != null && !domain.matches("\\d+")) {
            return -community.getInt("id");
        }
        JSONObject user = findUser(domain);
        if (user == null) {
            throw new ApiError(100, "One of the parameters specified was missing or invalid: domain is incorrect");
        }
        return user.getInt("id");
    }

    private static int sourceId(String value) throws ApiError {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new ApiError(100, "One of the parameters specified was missing or invalid: source_ids is invalid");
        }
    }

    private static boolean contains(JSONArray ids, int id) throws JSONException {
        for (int i = 0; ids != null && i < ids.length(); i++) {
            if (ids.getInt(i) == id) {
                return true;
            }
        }
        return false;
    }

    private static Set<String> fieldSet(Map<String, String> params) {
        Set<String> fields = new HashSet<>();
        for (String field : params.getOrDefault("fields", "").split(",")) {
            if (!field.trim().isEmpty()) {
                fields.add(field.trim());
            }
        }
        return fields;
    }

    /** The posts, newest first (the higher id first on the same date). */
    private static List<JSONObject> newestFirst(Iterable<JSONObject> all) {
        List<JSONObject> list = new ArrayList<>();
        all.forEach(list::add);
        list.sort(Comparator.comparingLong((JSONObject p) -> p.optLong("date")).thenComparingInt(p -> p.optInt("id")));
        Collections.reverse(list);
        return list;
    }

    /**
     * A page of posts from start_from (an offset as a string; next_from names the next page, absent on
     * the last): feed items, or wall items when asked, with their profiles and groups when extended.
     */
    private JSONObject feedPage(List<JSONObject> found, int me, Map<String, String> params, int defaultCount,
                                int maxCount, boolean wallItems, boolean extended) throws JSONException, ApiError {
        int start = 0;
        try {
            start = Math.max(Integer.parseInt(params.getOrDefault("start_from", "0").trim()), 0);
        } catch (NumberFormatException e) {
            // an unknown cursor starts from the newest
        }
        int count = Math.min(intParam(params, "count", defaultCount), maxCount);
        List<JSONObject> shown = found.subList(Math.min(start, found.size()), Math.min(start + count, found.size()));
        JSONArray items = new JSONArray();
        for (JSONObject post : shown) {
            items.put(wallItems ? wallItem(post, me) : feedItem(post, me));
        }
        JSONObject answer = obj("items", items);
        if (extended) {
            addOwners(answer, shown, me, fieldSet(params));
        }
        if (start + count < found.size()) {
            answer.put("next_from", String.valueOf(start + count));
        }
        return answer;
    }

    /** Puts profiles and groups: the users and communities who own or wrote the posts. */
    private void addOwners(JSONObject answer, List<JSONObject> shown, int me, Set<String> fields) throws JSONException {
        Set<Integer> ids = new LinkedHashSet<>();
        for (JSONObject post : shown) {
            ids.add(post.getInt("owner_id"));
            ids.add(post.getInt("from_id"));
        }
        JSONArray profiles = new JSONArray();
        JSONArray groups = new JSONArray();
        for (int id : ids) {
            if (id > 0 && users.containsKey(id)) {
                profiles.put(userView(users.get(id), fields));
            } else if (id < 0 && communities.containsKey(-id)) {
                groups.put(communityView(communities.get(-id), me, Collections.emptySet()));
            }
        }
        answer.put("profiles", profiles);
        answer.put("groups", groups);
    }

    /** A post as a wall item (wall.get, wall.getById, newsfeed.search). */
    private JSONObject wallItem(JSONObject post, int me) throws JSONException {
        return postFlags(post, me, obj("id", post.getInt("id"), "owner_id", post.getInt("owner_id"), "from_id", post.getInt("from_id"),
                "date", post.getLong("date"), "post_type", "post", "text", post.optString("text"),
                "attachments", attachmentsView(post, me), "comments", postComments(post),
                "likes", postLikes(post, me), "reposts", postReposts(post), "is_favorite", faved(me, "post", key(post))));
    }

    /** A post as a news feed item; a promoted post ("ad": {track_code, ad_data}) as an "ads" item. */
    private JSONObject feedItem(JSONObject post, int me) throws JSONException {
        JSONObject item = obj("type", "post", "source_id", post.getInt("owner_id"), "post_id", post.getInt("id"),
                "date", post.getLong("date"), "post_type", "post", "text", post.optString("text"),
                "attachments", attachmentsView(post, me), "comments", postComments(post),
                "likes", postLikes(post, me), "reposts", postReposts(post), "is_favorite", faved(me, "post", key(post)));
        JSONObject ad = post.optJSONObject("ad");
        if (ad == null) {
            return item;
        }
        item.put("marked_as_ads", 1).put("track_code", ad.getString("track_code"));
        return obj("type", "ads", "ads", new JSONArray().put(obj("post", item, "ad_data", ad.getString("ad_data"))));
    }

    private static JSONObject postComments(JSONObject post) throws JSONException {
        return obj("count", post.getJSONObject("comments").getInt("count"), "can_post", 1);
    }

    private static JSONObject postReposts(JSONObject post) throws JSONException {
        return obj("count", post.getJSONObject("reposts").getInt("count"), "user_reposted", 0);
    }

    private static JSONObject postLikes(JSONObject post, int me) throws JSONException {
        JSONObject likes = post.getJSONObject("likes");
        return obj("count", likes.getInt("count"), "user_likes", contains(likes.getJSONArray("user_ids"), me) ? 1 : 0,
                "can_like", 1, "can_publish", 1);
    }

    /** The post's (or message's) attachments that are still stored, as {type, photo|doc|poll|link}. */
    private JSONArray attachmentsView(JSONObject post, int me) throws JSONException {
        JSONArray views = new JSONArray();
        JSONArray names = post.getJSONArray("attachments");
        for (int i = 0; i < names.length(); i++) {
            String name = names.getString(i);
            JSONObject photo = name.startsWith("photo") ? photos.get(name.substring("photo".length())) : null;
            if (photo != null) {
                views.put(obj("type", "photo", "photo", photoView(photo, me)));
            } else if (name.startsWith("doc") && docs.containsKey(name.substring(3))) {
                JSONObject doc = docs.get(name.substring(3));
                String type = doc.optInt("type") == 5 ? "audio_message" : "doc";
                views.put(obj("type", type, type, type.equals("doc") ? docView(doc) : voiceView(doc)));
            } else if (name.startsWith("wall") && posts.containsKey(name.substring(4))) {
                views.put(obj("type", "wall", "wall", wallItem(posts.get(name.substring(4)), me)));
            } else if (name.startsWith("sticker") && stickerOf(Integer.parseInt(name.substring(7))) != null) {
                views.put(obj("type", "sticker", "sticker", stickerView(stickerOf(Integer.parseInt(name.substring(7))))));
            } else if (name.startsWith("poll") && polls.containsKey(name.substring(4))) {
                views.put(obj("type", "poll", "poll", pollView(polls.get(name.substring(4)), me)));
            } else if (name.startsWith("http")) {
                views.put(obj("type", "link", "link", obj("url", name, "title", name)));
            }
        }
        return views;
    }

    /** userView with the asked-for fields the store has: sex, bdate, last_seen. */
    private JSONObject userView(JSONObject user, Set<String> fields) throws JSONException {
        JSONObject view = userView(user);
        if (fields.contains("sex")) {
            view.put("sex", user.optInt("sex"));
        }
        if (fields.contains("bdate") && user.has("bdate")) {
            view.put("bdate", user.getString("bdate"));
        }
        if (fields.contains("last_seen") && user.has("last_seen")) {
            view.put("last_seen", obj("time", user.getLong("last_seen"), "platform", 7));
        }
        return view;
    }

    /** A community as the API gives it, with is_member for the user and the asked-for fields the store has. */
    private JSONObject communityView(JSONObject community, int me, Set<String> fields) throws JSONException {
        String avatar = community.optString("avatar", "club" + community.getInt("id"));
        boolean admin = contains(community.optJSONArray("admins"), me);
        JSONObject view = obj("id", community.getInt("id"), "name", community.getString("name"),
                "screen_name", community.optString("screen_name", "club" + community.getInt("id")),
                "is_closed", community.optInt("is_closed"), "type", community.optString("type", "group"),
                "is_admin", admin ? 1 : 0, "is_member", contains(community.optJSONArray("members"), me) ? 1 : 0,
                "is_advertiser", 0, "photo_50", image(avatar + "_50", 50, 50),
                "photo_100", image(avatar + "_100", 100, 100), "photo_200", image(avatar + "_200", 200, 200));
        if (admin) {
            view.put("admin_level", 3);
        }
        if (fields.contains("description")) {
            view.put("description", community.optString("description"));
        }
        if (fields.contains("members_count")) {
            JSONArray members = community.optJSONArray("members");
            view.put("members_count", members != null ? members.length() : 0);
        }
        if (fields.contains("status")) {
            view.put("status", community.optString("status"));
        }
        communityDetails(view, community, fields);
        return view;
    }

    private JSONObject findUser(String id) {
        String number = id.startsWith("id") ? id.substring(2) : id;
        try {
            return users.get(Integer.parseInt(number));
        } catch (NumberFormatException e) {
            for (JSONObject user : users.values()) {
                if (id.equalsIgnoreCase(user.optString("screen_name"))) {
                    return user;
                }
            }
            return null;
        }
    }

    private JSONObject userView(JSONObject user) throws JSONException {
        String avatar = user.optString("avatar", "user" + user.getInt("id"));
        return obj("id", user.getInt("id"), "first_name", user.getString("first_name"),
                "last_name", user.getString("last_name"), "can_access_closed", true, "is_closed", false,
                "photo_50", image(avatar + "_50", 50, 50), "photo_100", image(avatar + "_100", 100, 100),
                "photo_200", image(avatar + "_200", 200, 200), "online", user.optInt("online"),
                "status", user.optString("status"), "screen_name", user.optString("screen_name"));
    }

    /** The owner's photos, of one album or of all when albumId is null, oldest first. */
    private List<JSONObject> photosOf(int ownerId, Integer albumId) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject photo : photos.values()) {
            if (photo.optInt("owner_id") == ownerId && (albumId == null || photo.optInt("album_id") == albumId)) {
                list.add(photo);
            }
        }
        list.sort(Comparator.comparingLong((JSONObject p) -> p.optLong("date")).thenComparingInt(p -> p.optInt("id")));
        return list;
    }

    private JSONObject page(List<JSONObject> list, int me, int offset, int count) throws JSONException {
        JSONArray items = new JSONArray();
        for (int i = Math.max(offset, 0); i < list.size() && i < offset + count; i++) {
            items.put(photoView(list.get(i), me));
        }
        return obj("count", list.size(), "items", items);
    }

    /** A photo with an access key is seen by its owner, or with the key. */
    private static boolean canSee(JSONObject photo, int me, String accessKey) {
        String key = photo.optString("access_key", null);
        return key == null || photo.optInt("owner_id") == me || key.equals(accessKey);
    }

    private JSONObject photoOf(int me, Map<String, String> params) throws ApiError {
        return requirePhoto(intParam(params, "owner_id", me), requiredInt(params, "photo_id"));
    }

    private JSONObject requirePhoto(int ownerId, int id) throws ApiError {
        JSONObject photo = photos.get(ownerId + "_" + id);
        if (photo == null) {
            throw new ApiError(100, "One of the parameters specified was missing or invalid: photo_id is invalid");
        }
        return photo;
    }

    private JSONObject photoView(JSONObject photo, int me) throws JSONException {
        JSONObject likes = photo.getJSONObject("likes");
        JSONArray likers = likes.getJSONArray("user_ids");
        boolean liked = false;
        for (int i = 0; i < likers.length(); i++) {
            liked |= likers.getInt(i) == me;
        }
        int tags = photo.getJSONObject("tags").getInt("count");
        JSONObject view = obj("id", photo.getInt("id"), "owner_id", photo.getInt("owner_id"),
                "album_id", photo.getInt("album_id"), "date", photo.getLong("date"), "text", photo.optString("text"),
                "sizes", sizes(photo), "has_tags", tags > 0,
                "likes", obj("count", likes.getInt("count"), "user_likes", liked ? 1 : 0),
                "comments", obj("count", photo.getJSONObject("comments").optInt("count")), "can_comment", 1,
                "tags", obj("count", tags));
        if (photo.has("access_key")) {
            view.put("access_key", photo.getString("access_key"));
        }
        return view;
    }

    /** The photo's copies: s and m and x always, the larger ones when the original is wider. */
    private JSONArray sizes(JSONObject photo) throws JSONException {
        String image = photo.getString("image");
        int width = photo.getInt("width");
        int height = photo.getInt("height");
        JSONArray sizes = new JSONArray();
        // Only the s, m, x, y and z sizes are made, and the larger ones only when the original is
        // wider. The real service also gives the cropped o, p, q and r sizes and w for the largest
        // images.
        for (int i = 0; i < SIZE_TYPES.length; i++) {
            if (i >= 3 && width <= SIZE_WIDTHS[i - 1]) {
                break;
            }
            int w = Math.min(width, SIZE_WIDTHS[i]);
            int h = Math.max(1, Math.round(height * (float) w / width));
            String name = image + "_" + SIZE_TYPES[i];
            sizes.put(obj("type", SIZE_TYPES[i], "url", image(name, w, h), "width", w, "height", h));
        }
        return sizes;
    }

    private JSONObject albumView(JSONObject album, int me) throws JSONException {
        int ownerId = album.getInt("owner_id");
        List<JSONObject> inside = photosOf(ownerId, album.getInt("id"));
        JSONObject thumb = photos.get(ownerId + "_" + album.optInt("thumb_id"));
        JSONArray sizes = thumb != null ? sizes(thumb) : new JSONArray();
        String thumbSrc = "";
        for (int i = 0; i < sizes.length(); i++) {
            if ("m".equals(sizes.getJSONObject(i).getString("type"))) {
                thumbSrc = sizes.getJSONObject(i).getString("url");
            }
        }
        return obj("id", album.getInt("id"), "thumb_id", album.optInt("thumb_id"), "owner_id", ownerId,
                "title", album.optString("title"), "description", album.optString("description"),
                "created", album.optLong("created"), "updated", album.optLong("updated"), "size", inside.size(),
                "can_upload", ownerId == me ? 1 : 0, "sizes", sizes, "thumb_src", thumbSrc,
                "privacy_view", obj("category", album.optString("privacy_view", "all")),
                "privacy_comment", obj("category", album.optString("privacy_comment", "all")),
                "upload_by_admins_only", album.optInt("upload_by_admins_only"), "comments_disabled", album.optInt("comments_disabled"));
    }

    /** Registers an image name with its size and gives its URL. */
    private String image(String name, int width, int height) {
        images.put(name, new int[]{width, height});
        return baseUrl + "/img/" + name + ".png";
    }

    private static int albumId(String value) throws ApiError {
        switch (value) {
            case "profile":
                return ALBUM_PROFILE;
            case "wall":
                return ALBUM_WALL;
            case "saved":
                return ALBUM_SAVED;
            default:
                try {
                    return Integer.parseInt(value.trim());
                } catch (NumberFormatException e) {
                    throw new ApiError(100, "One of the parameters specified was missing or invalid: album_id is invalid");
                }
        }
    }

    private static String required(Map<String, String> params, String name) throws ApiError {
        String value = params.get(name);
        if (value == null || value.trim().isEmpty()) {
            throw new ApiError(100, "One of the parameters specified was missing or invalid: " + name + " is missing");
        }
        return value;
    }

    private static int requiredInt(Map<String, String> params, String name) throws ApiError {
        required(params, name);
        return intParam(params, name, 0);
    }

    private static int intParam(Map<String, String> params, String name, int fallback) throws ApiError {
        String value = params.get(name);
        if (value == null || value.trim().isEmpty()) {
            return fallback;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new ApiError(100, "One of the parameters specified was missing or invalid: " + name + " not integer");
        }
    }

    private static String key(JSONObject photo) throws JSONException {
        return photo.getInt("owner_id") + "_" + photo.getInt("id");
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static JSONObject obj(Object... keysAndValues) throws JSONException {
        JSONObject object = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            object.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return object;
    }

    private static List<String> keys(JSONObject object) {
        List<String> keys = new ArrayList<>();
        object.keys().forEachRemaining(keys::add);
        return keys;
    }

    private static JSONObject copy(JSONObject object) {
        try {
            return object != null ? new JSONObject(object.toString()) : null;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- messages: conversations, history, sending, the long poll ----

    /** Chat peers start here: a chat's peer id is this plus its id. */
    private static final int CHAT_PEERS = 2000000000;
    /** Chats by id: id, title, admin_id, members (user ids), photo (an image name, or none). */
    private final Map<Integer, JSONObject> chats = new LinkedHashMap<>();
    /** Long-poll updates in order, each {user, update}; the ts of the next is lpBase + its index. */
    private final List<JSONObject> lpEvents = new ArrayList<>();
    private final Map<String, Integer> lpKeys = new HashMap<>();
    private int lastMessageId;

    /** The text (and attachments) a user sends to another user or a chat (for tests: a message that arrives); its id. */
    public synchronized int addMessage(int fromId, int peerId, String text, String... attachments) {
        try {
            return storeMessage(fromId, peerId, text, new JSONArray(java.util.Arrays.asList(attachments)), null);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A copy of the stored message (from_id, peer_id, text, read, important, deleted_for, pinned...), or null. */
    public synchronized JSONObject message(int id) {
        return copy(findMessage(id));
    }

    /** A copy of the stored chat, or null. */
    public synchronized JSONObject chat(int id) {
        return copy(chats.get(id));
    }

    private int storeMessage(int from, int peer, String text, JSONArray attachments, JSONArray fwd) throws JSONException {
        for (JSONObject m : messages) {
            lastMessageId = Math.max(lastMessageId, m.getInt("id"));
        }
        JSONObject m = obj("id", ++lastMessageId, "from_id", from, "peer_id", peer, "date", now(), "text", text,
                "read", 0, "attachments", attachments);
        if (fwd != null && fwd.length() > 0) {
            m.put("fwd", fwd);
        }
        messages.add(m);
        JSONObject extra = new JSONObject();
        if (attachments.length() > 0) {
            extra.put("attach1_type", attachments.getString(0).replaceAll("[-0-9_].*", ""));
        }
        if (fwd != null && fwd.length() > 0) {
            extra.put("fwd", fwd.join(","));
        }
        for (int user : members(m)) {
            lpEvent(user, new JSONArray().put(4).put(m.getInt("id")).put(user == from ? 3 : 1).put(peerOf(m, user))
                    .put(m.getLong("date")).put(text).put(obj("from", String.valueOf(from))).put(extra));
        }
        return m.getInt("id");
    }

    private void lpEvent(int user, JSONArray update) throws JSONException {
        lpEvents.add(obj("user", user, "update", update));
        notifyAll();
    }

    /** The users who see the message: both sides, or the chat's members. */
    private List<Integer> members(JSONObject m) throws JSONException {
        int peer = m.getInt("peer_id");
        List<Integer> members = new ArrayList<>();
        if (peer > CHAT_PEERS) {
            JSONArray ids = chats.get(peer - CHAT_PEERS).getJSONArray("members");
            for (int i = 0; i < ids.length(); i++) {
                members.add(ids.getInt(i));
            }
        } else {
            members.add(m.getInt("from_id"));
            members.add(peer);
        }
        return members;
    }

    /** The conversation the message is in, as the user sees it. */
    private static int peerOf(JSONObject m, int me) throws JSONException {
        int peer = m.getInt("peer_id");
        return peer > CHAT_PEERS || m.getInt("from_id") == me ? peer : m.getInt("from_id");
    }

    private boolean visible(JSONObject m, int me) throws JSONException {
        return !contains(m.optJSONArray("deleted_for"), me) && members(m).contains(me);
    }

    /** The user's messages by conversation, each oldest first. */
    private Map<Integer, List<JSONObject>> conversations(int me) throws JSONException {
        Map<Integer, List<JSONObject>> byPeer = new LinkedHashMap<>();
        for (JSONObject m : messages) {
            if (visible(m, me)) {
                byPeer.computeIfAbsent(peerOf(m, me), peer -> new ArrayList<>()).add(m);
            }
        }
        for (List<JSONObject> list : byPeer.values()) {
            list.sort(Comparator.comparingInt(m -> m.optInt("id")));
        }
        return byPeer;
    }

    private JSONObject findMessage(int id) {
        for (JSONObject m : messages) {
            if (m.optInt("id") == id) {
                return m;
            }
        }
        return null;
    }

    private JSONObject requireMessage(int me, int id) throws JSONException, ApiError {
        JSONObject m = findMessage(id);
        if (m == null || !visible(m, me)) {
            throw new ApiError(100, "One of the parameters specified was missing or invalid: message_id is invalid");
        }
        return m;
    }

    private JSONObject messageView(JSONObject m, int me) throws JSONException {
        JSONArray attachments = new JSONArray();
        JSONArray names = m.optJSONArray("photos") != null ? m.getJSONArray("photos") : new JSONArray();
        for (int i = 0; i < names.length(); i++) {
            attachments.put("photo" + names.getString(i));
        }
        JSONArray given = m.optJSONArray("attachments");
        for (int i = 0; given != null && i < given.length(); i++) {
            attachments.put(given.getString(i));
        }
        JSONObject view = obj("id", m.getInt("id"), "date", m.getLong("date"), "from_id", m.getInt("from_id"),
                "peer_id", peerOf(m, me), "out", m.getInt("from_id") == me ? 1 : 0, "text", m.optString("text"),
                "read_state", m.optInt("read"), "important", contains(m.optJSONArray("important"), me),
                "attachments", attachmentsView(obj("attachments", attachments), me));
        if (m.has("update_time")) {
            view.put("update_time", m.getLong("update_time"));
        }
        if (m.has("action")) {
            view.put("action", m.getJSONObject("action"));
        }
        if (m.has("geo")) {
            view.put("geo", m.getJSONObject("geo"));
        }
        JSONArray fwd = m.optJSONArray("fwd");
        JSONArray fwdViews = new JSONArray();
        for (int i = 0; fwd != null && i < fwd.length(); i++) {
            JSONObject forwarded = findMessage(fwd.getInt(i));
            if (forwarded != null) {
                fwdViews.put(messageView(forwarded, me));
            }
        }
        view.put("fwd_messages", fwdViews);
        return view;
    }

    private JSONObject conversationView(int me, int peer, List<JSONObject> list) throws JSONException {
        int unread = 0;
        int inRead = 0;
        int outRead = 0;
        for (JSONObject m : list) {
            boolean out = m.getInt("from_id") == me;
            if (m.optInt("read") == 0 && !out) {
                unread++;
            } else if (m.optInt("read") == 1) {
                inRead = out ? inRead : m.getInt("id");
                outRead = out ? m.getInt("id") : outRead;
            }
        }
        JSONObject conversation = obj("peer", obj("id", peer, "type", peer > CHAT_PEERS ? "chat" : peer < 0 ? "group" : "user",
                "local_id", peer > CHAT_PEERS ? peer - CHAT_PEERS : peer), "in_read", inRead, "out_read", outRead,
                "unread_count", unread, "can_write", obj("allowed", true));
        JSONObject chat = chats.get(peer - CHAT_PEERS);
        if (peer > CHAT_PEERS && chat != null) {
            JSONObject settings = obj("title", chat.optString("title"), "members_count", chat.getJSONArray("members").length(),
                    "owner_id", chat.optInt("admin_id"), "state", contains(chat.getJSONArray("members"), me) ? "in" : "left",
                    "active_ids", chat.getJSONArray("members"));
            if (chat.has("photo")) {
                settings.put("photo", obj("photo_50", image(chat.getString("photo") + "_50", 50, 50),
                        "photo_100", image(chat.getString("photo") + "_100", 100, 100),
                        "photo_200", image(chat.getString("photo") + "_200", 200, 200)));
            }
            for (JSONObject m : list) {
                if (m.optBoolean("pinned")) {
                    settings.put("pinned_message", messageView(m, me));
                }
            }
            conversation.put("chat_settings", settings);
        }
        return obj("conversation", conversation, "last_message", list.isEmpty() ? null : messageView(list.get(list.size() - 1), me));
    }

    /** Puts profiles and groups: the conversations' peers and the messages' authors. */
    private void addPeople(JSONObject answer, Set<Integer> ids, int me, Set<String> fields) throws JSONException {
        JSONArray profiles = new JSONArray();
        JSONArray groups = new JSONArray();
        for (int id : ids) {
            if (id > 0 && users.containsKey(id)) {
                profiles.put(userView(users.get(id), fields));
            } else if (id < 0 && communities.containsKey(-id)) {
                JSONObject group = communityView(communities.get(-id), me, fields);
                groups.put(group.put("can_message", contains(communities.get(-id).optJSONArray("denied"), me) ? 0 : 1));
            }
        }
        answer.put("profiles", profiles).put("groups", groups);
    }

    /** A page of messages (newest first), with their authors. */
    private JSONObject messagePage(int me, List<JSONObject> list, Map<String, String> params) throws JSONException, ApiError {
        int offset = intParam(params, "offset", 0);
        int count = Math.min(intParam(params, "count", 20), 200);
        JSONArray items = new JSONArray();
        Set<Integer> ids = new LinkedHashSet<>();
        for (int i = list.size() - 1 - offset; i >= 0 && i >= list.size() - offset - count; i--) {
            items.put(messageView(list.get(i), me));
            ids.add(list.get(i).getInt("from_id"));
            ids.add(peerOf(list.get(i), me));
        }
        JSONObject answer = obj("count", list.size(), "items", items);
        addPeople(answer, ids, me, fieldSet(params));
        return answer;
    }

    private Object messagesGetConversations(int me, Map<String, String> params) throws JSONException, ApiError {
        Map<Integer, List<JSONObject>> byPeer = conversations(me);
        List<Integer> peers = new ArrayList<>(byPeer.keySet());
        peers.sort(Comparator.comparingInt((Integer peer) -> byPeer.get(peer).get(byPeer.get(peer).size() - 1).optInt("id")).reversed());
        int offset = intParam(params, "offset", 0);
        int count = Math.min(intParam(params, "count", 20), 200);
        JSONArray items = new JSONArray();
        Set<Integer> ids = new LinkedHashSet<>();
        int unread = 0;
        for (int i = 0; i < peers.size(); i++) {
            JSONObject item = conversationView(me, peers.get(i), byPeer.get(peers.get(i)));
            unread += item.getJSONObject("conversation").getInt("unread_count") > 0 ? 1 : 0;
            if (i >= offset && i < offset + count) {
                items.put(item);
                ids.add(peers.get(i));
                ids.add(item.getJSONObject("last_message").getInt("from_id"));
            }
        }
        JSONObject answer = obj("count", peers.size(), "unread_count", unread, "items", items);
        addPeople(answer, ids, me, fieldSet(params));
        return answer;
    }

    /** messages.getHistory: peer_id's messages, newest first, with the conversation. */
    private Object messagesGetHistory(int me, Map<String, String> params) throws JSONException, ApiError {
        int peer = requiredInt(params, "peer_id");
        List<JSONObject> list = conversations(me).getOrDefault(peer, new ArrayList<>());
        JSONObject answer = messagePage(me, list, params);
        JSONArray conversations = new JSONArray().put(conversationView(me, peer, list).getJSONObject("conversation"));
        return answer.put("conversations", conversations);
    }

    /** messages.getImportantMessages: {messages: page}. */
    private Object messagesGetImportant(int me, Map<String, String> params) throws JSONException, ApiError {
        List<JSONObject> list = new ArrayList<>();
        for (List<JSONObject> conversation : conversations(me).values()) {
            for (JSONObject m : conversation) {
                if (contains(m.optJSONArray("important"), me)) {
                    list.add(m);
                }
            }
        }
        list.sort(Comparator.comparingInt(m -> m.optInt("id")));
        JSONObject page = messagePage(me, list, params);
        return obj("messages", obj("count", page.get("count"), "items", page.get("items")),
                "profiles", page.get("profiles"), "groups", page.get("groups"));
    }

    /** messages.search: q in the texts of peer_id's conversation (or all), newest first. */
    private Object messagesSearch(int me, Map<String, String> params) throws JSONException, ApiError {
        String query = params.getOrDefault("q", "").trim().toLowerCase();
        List<JSONObject> found = new ArrayList<>();
        for (Map.Entry<Integer, List<JSONObject>> conversation : conversations(me).entrySet()) {
            for (JSONObject m : conversation.getValue()) {
                if ((!params.containsKey("peer_id") || conversation.getKey() == intParam(params, "peer_id", 0))
                        && !query.isEmpty() && m.optString("text").toLowerCase().contains(query)) {
                    found.add(m);
                }
            }
        }
        found.sort(Comparator.comparingInt(m -> m.optInt("id")));
        return messagePage(me, found, params);
    }

    /** messages.send: text (message), attachments and a location (lat, long) to peer_id; the new message's id. */
    private Object messagesSend(int me, Map<String, String> params) throws JSONException, ApiError {
        // random_id is not read, so sending the same request twice stores two messages, while the
        // real API uses random_id to drop a repeated send.
        int peer = requiredInt(params, "peer_id");
        String text = params.getOrDefault("message", "");
        JSONArray attachments = new JSONArray();
        for (String name : params.getOrDefault("attachment", "").split(",")) {
            if (!name.trim().isEmpty()) {
                attachments.put(name.trim());
            }
        }
        if (params.containsKey("sticker_id")) {
            if (stickerOf(requiredInt(params, "sticker_id")) == null) {
                throw new ApiError(100, "One of the parameters specified was missing or invalid: sticker_id is invalid");
            }
            attachments.put("sticker" + requiredInt(params, "sticker_id"));
        }
        JSONArray fwd = new JSONArray();
        for (String id : params.getOrDefault("forward_messages", "").split(",")) {
            if (!id.trim().isEmpty()) {
                fwd.put(requireMessage(me, Integer.parseInt(id.trim())).getInt("id"));
            }
        }
        if (text.trim().isEmpty() && attachments.length() == 0 && fwd.length() == 0 && !params.containsKey("lat")) {
            throw new ApiError(100, "One of the parameters specified was missing or invalid: message is empty or invalid");
        }
        JSONObject chat = chats.get(peer - CHAT_PEERS);
        JSONObject community = communities.get(-peer);
        if (peer > CHAT_PEERS ? chat == null || !contains(chat.getJSONArray("members"), me)
                : peer < 0 ? community == null : !users.containsKey(peer)) {
            throw new ApiError(7, "Permission to perform this action is denied");
        }
        int id = storeMessage(me, peer, text, attachments, fwd);
        if (params.containsKey("lat")) {
            findMessage(id).put("geo", obj("type", "point", "coordinates", obj("latitude",
                    Double.parseDouble(params.get("lat")), "longitude", Double.parseDouble(required(params, "long")))));
        }
        return id;
    }

    /** messages.edit: the message's new text. */
    private Object messagesEdit(int me, Map<String, String> params) throws JSONException, ApiError {
        JSONObject m = requireMessage(me, requiredInt(params, "message_id"));
        if (m.getInt("from_id") != me) {
            throw new ApiError(909, "Can't edit this message, because it's not yours");
        }
        m.put("text", params.getOrDefault("message", "")).put("update_time", now());
        return 1;
    }

    /** messages.delete: for the user, or for everyone (delete_for_all); {id: 1} per message. */
    private Object messagesDelete(int me, Map<String, String> params) throws JSONException, ApiError {
        JSONObject answer = new JSONObject();
        for (String id : required(params, "message_ids").split(",")) {
            JSONObject m = requireMessage(me, Integer.parseInt(id.trim()));
            boolean forAll = "1".equals(params.get("delete_for_all")) && m.getInt("from_id") == me;
            for (int user : members(m)) {
                if (forAll || user == me) {
                    m.put("deleted_for", (m.has("deleted_for") ? m.getJSONArray("deleted_for") : new JSONArray()).put(user));
                    lpEvent(user, new JSONArray().put(2).put(m.getInt("id")).put(128).put(peerOf(m, user)));
                }
            }
            answer.put(id.trim(), 1);
        }
        return answer;
    }

    /** messages.deleteConversation: the user's copy of peer_id's messages. */
    private Object messagesDeleteConversation(int me, Map<String, String> params) throws JSONException, ApiError {
        int peer = requiredInt(params, "peer_id");
        int last = 0;
        for (JSONObject m : conversations(me).getOrDefault(peer, new ArrayList<>())) {
            m.put("deleted_for", (m.has("deleted_for") ? m.getJSONArray("deleted_for") : new JSONArray()).put(me));
            last = m.getInt("id");
        }
        return obj("last_deleted_id", last);
    }

    /** messages.markAsImportant: the ids whose flag was set (important=1) or cleared. */
    private Object messagesMarkImportant(int me, Map<String, String> params) throws JSONException, ApiError {
        JSONArray changed = new JSONArray();
        for (String id : required(params, "message_ids").split(",")) {
            JSONObject m = requireMessage(me, Integer.parseInt(id.trim()));
            JSONArray marked = m.has("important") ? m.getJSONArray("important") : new JSONArray();
            JSONArray kept = new JSONArray();
            for (int i = 0; i < marked.length(); i++) {
                if (marked.getInt(i) != me) {
                    kept.put(marked.getInt(i));
                }
            }
            m.put("important", "1".equals(params.get("important")) ? kept.put(me) : kept);
            changed.put(m.getInt("id"));
        }
        return changed;
    }

    /** messages.markAsRead: the incoming messages of peer_id up to start_message_id (all without it). */
    private Object messagesMarkAsRead(int me, Map<String, String> params) throws JSONException, ApiError {
        int peer = requiredInt(params, "peer_id");
        int upTo = intParam(params, "start_message_id", Integer.MAX_VALUE);
        int last = 0;
        for (JSONObject m : conversations(me).getOrDefault(peer, new ArrayList<>())) {
            if (m.getInt("from_id") != me && m.getInt("id") <= upTo && m.optInt("read") == 0) {
                m.put("read", 1);
                last = m.getInt("id");
            }
        }
        if (last > 0) {
            lpEvent(me, new JSONArray().put(6).put(peer).put(last));
            for (int user : members(findMessage(last))) {
                if (user != me) {
                    lpEvent(user, new JSONArray().put(7).put(peerOf(findMessage(last), user)).put(last));
                }
            }
        }
        return 1;
    }

    /** messages.pin and messages.unpin (a chat's one pinned message). */
    private Object messagesPin(int me, Map<String, String> params, boolean pin) throws JSONException, ApiError {
        int peer = requiredInt(params, "peer_id");
        JSONObject pinned = null;
        for (JSONObject m : conversations(me).getOrDefault(peer, new ArrayList<>())) {
            m.remove("pinned");
            if (pin && m.getInt("id") == intParam(params, "message_id", 0)) {
                pinned = m.put("pinned", true);
            }
        }
        if (pin && pinned == null) {
            throw new ApiError(100, "One of the parameters specified was missing or invalid: message_id is invalid");
        }
        return pin ? messageView(pinned, me) : 1;
    }

    /** messages.getById: {count, items} with their authors when extended. */
    private Object messagesGetById(int me, Map<String, String> params) throws JSONException, ApiError {
        List<JSONObject> found = new ArrayList<>();
        for (String id : required(params, "message_ids").split(",")) {
            JSONObject m = findMessage(Integer.parseInt(id.trim()));
            if (m != null && visible(m, me)) {
                found.add(0, m);
            }
        }
        return messagePage(me, found, params);
    }

    /** messages.createChat: a chat of the user and user_ids with the title, opened by a service message; its id. */
    private Object messagesCreateChat(int me, Map<String, String> params) throws JSONException, ApiError {
        JSONArray members = new JSONArray().put(me);
        for (String id : required(params, "user_ids").split(",")) {
            if (!users.containsKey(Integer.parseInt(id.trim()))) {
                throw new ApiError(100, "One of the parameters specified was missing or invalid: user_ids is invalid");
            }
            members.put(Integer.parseInt(id.trim()));
        }
        int id = chats.size() + 1;
        chats.put(id, obj("id", id, "title", params.getOrDefault("title", ""), "admin_id", me, "members", members));
        int message = storeMessage(me, CHAT_PEERS + id, "", new JSONArray(), null);
        findMessage(message).put("action", obj("type", "chat_create", "text", params.getOrDefault("title", "")));
        return id;
    }

    /** messages.allowMessagesFromGroup / denyMessagesFromGroup: whether the community may write to the user. */
    private Object messagesFromGroup(int me, Map<String, String> params, boolean allow) throws JSONException, ApiError {
        JSONObject community = communities.get(requiredInt(params, "group_id"));
        if (community == null) {
            throw new ApiError(100, "One of the parameters specified was missing or invalid: group_id is invalid");
        }
        JSONArray denied = new JSONArray();
        for (int i = 0; community.has("denied") && i < community.getJSONArray("denied").length(); i++) {
            if (community.getJSONArray("denied").getInt(i) != me) {
                denied.put(community.getJSONArray("denied").getInt(i));
            }
        }
        community.put("denied", allow ? denied : denied.put(me));
        return 1;
    }

    /** A chat the first member made with the others (for tests), as messages.createChat makes it; its id. */
    public synchronized int addChat(String title, int admin, String userIds) {
        try {
            return (Integer) messagesCreateChat(admin, Map.of("title", title, "user_ids", userIds));
        } catch (JSONException | ApiError e) {
            throw new IllegalStateException(e);
        }
    }

    /** The chat of chat_id or peer_id, of which the user is a member. */
    private JSONObject requireChat(int me, Map<String, String> params) throws JSONException, ApiError {
        JSONObject chat = chats.get(params.containsKey("peer_id") ? requiredInt(params, "peer_id") - CHAT_PEERS : requiredInt(params, "chat_id"));
        if (chat == null || !contains(chat.getJSONArray("members"), me)) {
            throw new ApiError(917, "You don't have access to this chat");
        }
        return chat;
    }

    /** messages.getConversationMembers: {count, items, profiles}; the admin owns the chat and may remove the others. */
    private Object chatMembers(int me, Map<String, String> params) throws JSONException, ApiError {
        JSONObject chat = requireChat(me, params);
        JSONArray ids = chat.getJSONArray("members");
        JSONArray items = new JSONArray();
        Set<Integer> people = new LinkedHashSet<>();
        for (int i = 0; i < ids.length(); i++) {
            boolean owner = ids.getInt(i) == chat.getInt("admin_id");
            items.put(obj("member_id", ids.getInt(i), "invited_by", chat.getInt("admin_id"), "is_owner", owner,
                    "is_admin", owner, "can_kick", !owner && me == chat.getInt("admin_id")));
            people.add(ids.getInt(i));
        }
        JSONObject answer = obj("count", ids.length(), "items", items);
        addPeople(answer, people, me, fieldSet(params));
        return answer;
    }

    /** messages.addChatUser: one of the user's friends joins. */
    private Object addChatUser(int me, Map<String, String> params) throws JSONException, ApiError {
        JSONObject chat = requireChat(me, params);
        int user = requiredInt(params, "user_id");
        if (!contains(users.get(me).optJSONArray("friends"), user) || contains(chat.getJSONArray("members"), user)) {
            throw new ApiError(15, "Access denied: can't add this user");
        }
        chat.getJSONArray("members").put(user);
        return 1;
    }

    /** messages.removeChatUser: a member leaves, or the admin removes one. */
    private Object removeChatUser(int me, Map<String, String> params) throws JSONException, ApiError {
        JSONObject chat = requireChat(me, params);
        int member = requiredInt(params, "member_id");
        if (member != me && me != chat.getInt("admin_id")) {
            throw new ApiError(15, "Access denied: can't remove this user");
        }
        JSONArray left = new JSONArray();
        for (int i = 0; i < chat.getJSONArray("members").length(); i++) {
            if (chat.getJSONArray("members").getInt(i) != member) {
                left.put(chat.getJSONArray("members").getInt(i));
            }
        }
        if (left.length() == chat.getJSONArray("members").length()) {
            throw new ApiError(935, "User not found in chat");
        }
        chat.put("members", left);
        return 1;
    }

    /** messages.setChatPhoto of an upload to the chat's upload server. */
    private Object setChatPhoto(int me, Map<String, String> params) throws JSONException, ApiError {
        String file = required(params, "file");
        if (!uploads.containsKey(file) || !file.startsWith("chat")) {
            throw new ApiError(100, "One of the parameters specified was missing or invalid: file is invalid");
        }
        JSONObject chat = requireChat(me, Map.of("chat_id", file.substring(4, file.indexOf('_'))));
        chat.put("photo", file);
        return obj("message_id", 0, "chat", obj("id", chat.getInt("id")));
    }

    /** docs.save of an upload: the user's new document, as {type, doc|audio_message}; a voice message is an ogg of type 5. */
    private Object docsSave(int me, Map<String, String> params) throws JSONException, ApiError {
        String file = required(params, "file");
        byte[] bytes = uploads.remove(file);
        if (bytes == null || file.startsWith("chat")) {
            throw new ApiError(100, "One of the parameters specified was missing or invalid: file is invalid");
        }
        String type = file.substring(0, file.lastIndexOf('_'));
        int id = 1;
        for (JSONObject other : docs.values()) {
            id = Math.max(id, other.getInt("id") + 1);
        }
        boolean voice = type.equals("audio_message");
        // Any file that is not a voice message is stored with an empty ext and type 8 (unknown),
        // whatever it holds, while the real service takes the extension and the document type from
        // the uploaded file.
        JSONObject doc = obj("id", id, "owner_id", me, "title", params.getOrDefault("title", file), "ext", voice ? "ogg" : "",
                "type", voice ? 5 : 8, "size", bytes.length, "date", now(), "text", "");
        docs.put(key(doc), doc);
        return obj("type", type, type, voice ? voiceView(doc) : docView(doc));
    }

    /** A voice message (a document of type 5) as an audio_message: its length and its file's links. */
    private JSONObject voiceView(JSONObject doc) throws JSONException {
        JSONObject view = docView(doc);
        // duration is the size divided by 8000 bytes a second, so 40000 bytes give 5 seconds, and
        // link_mp3 is the same file as link_ogg. The real service gives the recording's actual
        // length and a separate mp3 file.
        return view.put("duration", doc.getInt("size") / 8000).put("link_ogg", view.getString("url"))
                .put("link_mp3", view.getString("url"));
    }

    /** The stickers the users have: id, image, the words each is suggested for. */
    private JSONArray stickers;

    private JSONObject stickerView(JSONObject sticker) throws JSONException {
        return obj("sticker_id", sticker.getInt("id"), "images", new JSONArray()
                .put(obj("url", image(sticker.getString("image"), 128, 128), "width", 128, "height", 128)));
    }

    private JSONObject stickerOf(int id) throws JSONException {
        for (int i = 0; i < stickers.length(); i++) {
            if (stickers.getJSONObject(i).getInt("id") == id) {
                return stickers.getJSONObject(i);
            }
        }
        return null;
    }

    /** store.getStickersKeywords: {count, dictionary: [{words, user_stickers}]}. */
    private Object stickersKeywords(int me, Map<String, String> params) throws JSONException {
        JSONArray dictionary = new JSONArray();
        for (int i = 0; i < stickers.length(); i++) {
            dictionary.put(obj("words", stickers.getJSONObject(i).getJSONArray("words"),
                    "user_stickers", new JSONArray().put(stickerView(stickers.getJSONObject(i)))));
        }
        return obj("count", dictionary.length(), "dictionary", dictionary);
    }

    /** store.getProducts: the stickers as one product, whose preview is its first sticker's image. */
    private Object stickerProducts(int me, Map<String, String> params) throws JSONException {
        JSONArray items = new JSONArray();
        for (int i = 0; i < stickers.length(); i++) {
            items.put(stickerView(stickers.getJSONObject(i)));
        }
        JSONObject product = obj("id", 1, "previews", items.getJSONObject(0).getJSONArray("images"),
                "stickers", obj("count", items.length(), "items", items));
        return obj("count", 1, "items", new JSONArray().put(product));
    }

    /** Uploaded files by the name the upload answered ("chat" and its id, or the document type, then "_" and a key). */
    private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();

    /** An upload: the multipart form's one file, kept; {response} names it for a chat, {photo} for an owner, {file} for a document. */
    private JSONObject upload(HttpExchange exchange) throws IOException, JSONException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        Map<String, String> query = params(exchange);
        String chat = query.get("chat_id");
        String owner = query.get("owner_id");
        String name = (chat != null ? "chat" + chat : owner != null ? "owner" + owner : query.getOrDefault("type", "doc")) + "_"
                + Long.toHexString(random.nextLong() >>> 1);
        uploads.put(name, java.util.Arrays.copyOfRange(body, text.indexOf("\r\n\r\n") + 4, text.lastIndexOf("\r\n--")));
        return owner != null ? obj("server", 1, "photo", name, "hash", Integer.toHexString(name.hashCode()))
                : obj(chat != null ? "response" : "file", name);
    }

    /** messages.getLongPollServer: a key of the user's for the long poll at /lp. */
    private Object messagesGetLongPollServer(int me, Map<String, String> params) throws JSONException {
        String key = Long.toHexString(random.nextLong());
        lpKeys.put(key, me);
        return obj("server", baseUrl + "/lp", "key", key, "ts", lpEvents.size(), "pts", lpEvents.size());
    }

    /** The long poll: waits up to wait seconds for the user's updates after ts; {ts, updates} or {failed}. */
    private synchronized JSONObject longPoll(Map<String, String> params) throws JSONException, InterruptedException {
        // act, mode and version are never read. Each message event always carries its attachment
        // type and forwarded ids in its extra fields, while the real long poll server adds
        // attachments only when mode asks for them.
        Integer user = lpKeys.get(params.get("key"));
        if (user == null) {
            return obj("failed", 2);
        }
        int ts;
        try {
            ts = Integer.parseInt(params.getOrDefault("ts", ""));
        } catch (NumberFormatException e) {
            return obj("failed", 1, "ts", lpEvents.size());
        }
        long end = System.currentTimeMillis() + 1000L * Math.min(Math.max(intParamOr(params.get("wait"), 25), 0), 90);
        JSONArray updates = new JSONArray();
        while (updates.length() == 0) {
            for (int i = Math.max(ts, 0); i < lpEvents.size(); i++) {
                if (lpEvents.get(i).getInt("user") == user) {
                    updates.put(lpEvents.get(i).getJSONArray("update"));
                }
            }
            ts = lpEvents.size();
            long left = end - System.currentTimeMillis();
            if (updates.length() > 0 || left <= 0) {
                break;
            }
            wait(left);
        }
        return obj("ts", ts, "updates", updates);
    }

    private static int intParamOr(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    // ---- PNG ----

    /** A plain PNG of one colour, picked from the name. */
    private byte[] png(String name, int width, int height) throws IOException {
        String cacheKey = name + "@" + width + "x" + height;
        byte[] cached = pngs.get(cacheKey);
        if (cached != null) {
            return cached;
        }
        // Every image is one flat colour, picked from a hash of its name whatever the name refers
        // to, while the real service serves the photo itself.
        int rgb = (name.hashCode() & 0x7f7f7f) + 0x404040;
        byte[] row = new byte[1 + width * 3];
        for (int x = 0; x < width; x++) {
            row[1 + x * 3] = (byte) (rgb >> 16);
            row[2 + x * 3] = (byte) (rgb >> 8);
            row[3 + x * 3] = (byte) rgb;
        }
        Deflater deflater = new Deflater();
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int y = 0; y < height; y++) {
            deflater.setInput(row);
            while (!deflater.needsInput()) {
                pixels.write(buffer, 0, deflater.deflate(buffer));
            }
        }
        deflater.finish();
        while (!deflater.finished()) {
            pixels.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height)
                .put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0).array());
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        byte[] png = out.toByteArray();
        pngs.put(cacheKey, png);
        return png;
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(typeBytes);
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
