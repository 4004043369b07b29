/*
 * ApiStub: a small stand-in for the app's JSON API server, used by the tests (in-process:
 * ApiStub.start(port) ... stop()) and by the start command (standalone: main). Built on the JDK's
 * com.sun.net.httpserver and Gson only. State is kept in memory, seeded at every start from
 * stubs/api/data.json (relative to the working directory; the system property "apistub.data" or
 * start(port, path) names another file). Every reply is computed from that state and the request.
 *
 * - POST /NAME with a JSON object body: the calls the app makes to api_url + NAME; JSON replies.
 *   All calls but signIn, signUp, getSignUpData, forgotPassword and resetPassword need the user_id
 *   and remember_token of a signed-in member, else the reply is {"status": false, "message": ..}
 *   ({"status": 0, ..} for favoriteMedia and createPlaylist, whose callers read an int; [] for
 *   createGroup and searchGroupContacts, whose callers read an array). An unknown call is a 404
 *   {"status": false}; a body that is not a JSON object counts as an empty object.
 * - GET /files/NAME: the files the replies point at (bytes made by FileBytes); GET /bbks, /terms,
 *   /stats?user_id=..&remember_token=.. and /shared/KEY: small HTML pages.
 * - The "mail" carrying a password reset code is a line on System.out: "reset code for EMAIL: CODE".
 */
package apistub;

import apistub.Model.Event;
import apistub.Model.Group;
import apistub.Model.Media;
import apistub.Model.Member;
import apistub.Model.Playlist;
import apistub.Model.Share;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiFunction;
import java.util.function.Function;

public final class ApiStub {

    public static final int DEFAULT_PORT = 8765;
    private static final String JSON = "application/json; charset=utf-8";
    private static final String HTML = "text/html; charset=utf-8";

    private final Model state;
    private final HttpServer server;
    private final ExecutorService executor;
    private final int port;
    private final SecureRandom random = new SecureRandom();
    /** The calls that need a signed-in member ("me"), by name. */
    private final Map<String, BiFunction<Member, JsonObject, JsonElement>> sessionCalls = new HashMap<>();

    private ApiStub(int port, Path data) throws IOException {
        state = Model.load(data);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.port = server.getAddress().getPort(); // the real one when port 0 was asked for
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "api-stub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        sessionCalls.put("checkUser", (me, req) -> userReply(true, me));
        sessionCalls.put("updatePhone", this::updatePhone);
        sessionCalls.put("updateUser", this::updateUser);
        sessionCalls.put("getHome", this::getHome);
        sessionCalls.put("getMedia", this::getMedia);
        sessionCalls.put("filterMedia", this::filterMedia);
        sessionCalls.put("favoriteMedia", this::favoriteMedia);
        sessionCalls.put("getFavoriteMedia", this::getFavoriteMedia);
        sessionCalls.put("getMediaData", this::getMediaData);
        sessionCalls.put("setPlaylist", this::setPlaylist);
        sessionCalls.put("deletePlaylistMedia", this::deletePlaylistMedia);
        sessionCalls.put("shareMediaOutside", this::shareMediaOutside);
        sessionCalls.put("getShared", this::getShared);
        sessionCalls.put("appGetMediaBio", this::appGetMediaBio);
        sessionCalls.put("getPlaylists", (me, req) -> obj("status", true, "playlists", map(state.playlistsOf(me), this::playlistJson)));
        sessionCalls.put("createPlaylist", this::createPlaylist);
        sessionCalls.put("updatePlaylist", this::updatePlaylist);
        sessionCalls.put("deletePlaylist", this::deletePlaylist);
        sessionCalls.put("getEventsCategories", (me, req) -> obj("status", true, "events_categories",
                map(state.eventCategories, c -> obj("id", c.id, "description", c.description, "image", fileUrl(c.image)))));
        sessionCalls.put("getEvents", this::getEvents);
        sessionCalls.put("filterEvents", (me, req) -> obj("status", true,
                "events", map(eventsIn(num(req, "event_category"), text(req, "zone_name")), this::eventJson)));
        sessionCalls.put("getContacts", (me, req) -> obj("status", true, "contacts", contacts(me, null, "")));
        sessionCalls.put("filterContacts", (me, req) -> obj("status", true, "contacts", contacts(me, null, text(req, "query_string"))));
        sessionCalls.put("getGroups", this::getGroups);
        sessionCalls.put("createGroup", this::createGroup);
        sessionCalls.put("searchGroupContacts", this::searchGroupContacts);
        sessionCalls.put("shareGroup", this::shareGroup);
        sessionCalls.put("shareMedia", this::shareMedia);
    }

    /** Loads the seed (system property "apistub.data", else stubs/api/data.json) and serves http://localhost:port/. */
    public static ApiStub start(int port) {
        return start(port, Path.of(System.getProperty("apistub.data", "stubs/api/data.json")));
    }

    public static ApiStub start(int port, Path data) {
        try {
            ApiStub stub = new ApiStub(port, data);
            stub.server.start();
            return stub;
        } catch (IOException e) {
            throw new UncheckedIOException("the API stand-in cannot start on port " + port + " with " + data, e);
        }
    }

    /** Stops at once and frees the port. */
    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The api_url of this instance, e.g. "http://localhost:8765/". */
    public String baseUrl() {
        return "http://localhost:" + port + "/";
    }

    /** The reset code kept for that email, or null. */
    public synchronized String resetCode(String email) {
        return email == null ? null : state.resetCodes.get(email.trim().toLowerCase(Locale.ROOT));
    }

    public static void main(String[] args) throws InterruptedException {
        ApiStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("API stand-in listening on " + stub.baseUrl());
        Thread.currentThread().join();
    }

    // ---- HTTP ------------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (ex.getRequestMethod().equals("POST") && path.lastIndexOf('/') == 0) {
                JsonObject req = parseBody(ex.getRequestBody().readAllBytes());
                JsonElement reply;
                synchronized (this) {
                    reply = call(path.substring(1), req);
                }
                send(ex, reply == null ? 404 : 200, JSON, reply == null ? obj("status", false) : reply);
            } else if (ex.getRequestMethod().matches("GET|HEAD") && path.startsWith("/files/")) {
                String name = path.substring("/files/".length());
                String title;
                synchronized (this) {
                    title = fileTitle(name);
                }
                if (title == null || FileBytes.contentType(name) == null) send(ex, 404, HTML, page("Not found", "No such file."));
                else send(ex, 200, FileBytes.contentType(name), FileBytes.bytes(name, title));
            } else if (ex.getRequestMethod().matches("GET|HEAD")) {
                String html;
                synchronized (this) {
                    html = page(path, query(ex.getRequestURI().getRawQuery()));
                }
                send(ex, html == null ? 404 : 200, HTML, html == null ? page("Not found", "There is nothing at this address.") : html);
            } else {
                send(ex, 404, JSON, obj("status", false));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, JSON, obj("status", false));
        } finally {
            ex.close();
        }
    }

    private static JsonObject parseBody(byte[] body) {
        try {
            JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException malformed) {
            return new JsonObject();
        }
    }

    private static void send(HttpExchange ex, int code, String type, Object text) throws IOException {
        send(ex, code, type, text.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(code, head ? -1 : body.length);
        if (!head) ex.getResponseBody().write(body);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    // ---- Calls -----------------------------------------------------------------------------

    /** The reply to a call, or null for an unknown call. */
    private JsonElement call(String name, JsonObject req) {
        switch (name) {
            case "signIn": return signIn(req);
            case "signUp": return signUp(req);
            case "getSignUpData": return obj("status", true, "sponsors", map(state.members, m -> m.name), "cities", map(state.cities, c -> c));
            case "forgotPassword": return forgotPassword(req);
            case "resetPassword": return resetPassword(req);
            default: break;
        }
        BiFunction<Member, JsonObject, JsonElement> handler = sessionCalls.get(name);
        if (handler == null) return null;
        Member me = session(num(req, "user_id"), str(req, "remember_token"));
        if (me != null) return handler.apply(me, req);
        return switch (name) {
            case "favoriteMedia", "createPlaylist" -> obj("status", 0, "message", "Invalid session");
            case "createGroup", "searchGroupContacts" -> new JsonArray();
            default -> obj("status", false, "message", "Invalid session");
        };
    }

    private Member session(Integer userId, String token) {
        Member m = Model.byId(state.members, userId);
        return m != null && m.token != null && m.token.equals(token) ? m : null;
    }

    // Account

    private JsonElement signIn(JsonObject req) {
        Member m = state.memberByEmail(str(req, "email"));
        if (m == null || !m.password.equals(str(req, "password"))) return obj("status", 0, "error", "Wrong email or password");
        m.token = randomHex(20);
        return userReply(1, m);
    }

    private JsonElement signUp(JsonObject req) {
        String name = text(req, "name");
        String email = text(req, "email");
        String password = raw(req, "password");
        Long ibo = parseIbo(text(req, "ibo"));
        String error = name.isEmpty() ? "Please enter your name"
                : email.isEmpty() ? "Please enter your email"
                : !email.contains("@") ? "That email address is not valid"
                : password.isEmpty() ? "Please enter a password"
                : !password.equals(raw(req, "password_confirmation")) ? "The passwords do not match"
                : state.memberByEmail(email) != null ? "That email is already registered"
                : ibo == null ? "The IBO number must be a number" : null;
        if (error != null) return obj("status", 0, "error", error);
        Member m = new Member();
        m.id = Model.nextId(state.members);
        m.name = name;
        m.email = email;
        m.password = password;
        m.phone = text(req, "phone");
        m.city = "";
        m.bio = "";
        m.sponsor = text(req, "sponsor");
        m.ibo = ibo;
        m.picture = "member" + m.id + ".png";
        m.token = randomHex(20);
        state.members.add(m);
        return userReply(1, m);
    }

    private JsonElement forgotPassword(JsonObject req) {
        Member m = state.memberByEmail(str(req, "email"));
        if (m == null) return obj("status", false);
        String code = String.format("%06d", random.nextInt(1_000_000));
        state.resetCodes.put(m.email.toLowerCase(Locale.ROOT), code);
        System.out.println("reset code for " + m.email + ": " + code);
        return obj("status", true);
    }

    private JsonElement resetPassword(JsonObject req) {
        String code = text(req, "code");
        String email = state.resetCodes.entrySet().stream().filter(e -> e.getValue().equals(code)).map(Map.Entry::getKey).findFirst().orElse(null);
        if (email == null || raw(req, "password").isEmpty()) return obj("status", false);
        state.memberByEmail(email).password = raw(req, "password");
        state.resetCodes.remove(email);
        return obj("status", true);
    }

    private JsonElement updatePhone(Member me, JsonObject req) {
        if (text(req, "phone").isEmpty()) return obj("status", false, "message", "Please enter a phone number");
        me.phone = text(req, "phone");
        return obj("status", true);
    }

    /** Absent fields stay as they are; a new name carries over to the members who name this one as sponsor. */
    private JsonElement updateUser(Member me, JsonObject req) {
        String name = req.has("name") ? text(req, "name") : me.name;
        Long ibo = req.has("ibo") ? parseIbo(text(req, "ibo")) : Long.valueOf(me.ibo);
        if (name.isEmpty()) return obj("status", false, "message", "Please enter your name");
        if (ibo == null) return obj("status", false, "message", "The IBO number must be a number");
        for (Member x : state.sponsored(me)) x.sponsor = name;
        me.name = name;
        me.ibo = ibo;
        me.city = req.has("city") ? text(req, "city") : me.city;
        me.phone = req.has("phone") ? text(req, "phone") : me.phone;
        me.bio = req.has("bio") ? text(req, "bio") : me.bio;
        me.sponsor = req.has("sponsor") ? text(req, "sponsor") : me.sponsor;
        return userReply(true, me);
    }

    // Media

    private JsonElement getHome(Member me, JsonObject req) {
        String locale = text(req, "locale");
        return obj("status", true, "slides", map(state.slides, s -> obj("image_url", fileUrl(s))),
                "videos", map(inLocale(ofType("1"), locale), this::mediaJson),
                "audios", map(inLocale(ofType("2"), locale), this::mediaJson));
    }

    /** medias: those of the type in the request's locale, or all of the type when none is in it. */
    private JsonElement getMedia(Member me, JsonObject req) {
        List<Media> all = ofType(text(req, "type"));
        return obj("status", true, "medias", map(inLocale(all, text(req, "locale")), this::mediaJson),
                "categories", map(new LinkedHashSet<>(all.stream().map(x -> x.category).toList()), c -> c),
                "locales", map(new LinkedHashSet<>(all.stream().map(x -> x.locale).toList()), l -> l));
    }

    /** By query_string (part of the name) when it is sent, else by name (the category) and locale; empty means any. */
    private JsonElement filterMedia(Member me, JsonObject req) {
        String qs = str(req, "query_string");
        String category = text(req, "name");
        String locale = text(req, "locale");
        List<Media> out = ofType(text(req, "type")).stream().filter(x -> qs != null ? contains(x.name, qs)
                : (category.isEmpty() || x.category.equalsIgnoreCase(category))
                && (locale.isEmpty() || x.locale.equalsIgnoreCase(locale))).toList();
        return obj("status", true, "medias", map(out, this::mediaJson));
    }

    private JsonElement favoriteMedia(Member me, JsonObject req) {
        Media media = Model.byId(state.media, num(req, "media_id"));
        if (media == null) return obj("status", 0, "message", "Unknown media");
        Set<Integer> favorites = state.favoritesOf(me);
        if (favorites.remove(media.id)) return obj("status", 0);
        favorites.add(media.id);
        return obj("status", 1);
    }

    /** The member's favourites of the type, in every locale (the locale sent is not used). */
    private JsonElement getFavoriteMedia(Member me, JsonObject req) {
        List<Media> out = state.favoritesOf(me).stream().map(id -> Model.byId(state.media, id))
                .filter(x -> x != null && typeMatches(x, text(req, "type"))).toList();
        return obj("status", true, "medias", map(out, this::mediaJson));
    }

    private JsonElement getMediaData(Member me, JsonObject req) {
        Media media = Model.byId(state.media, num(req, "media_id"));
        if (media == null) return obj("status", false, "message", "Unknown media");
        Playlist current = state.playlistsOf(me).stream().filter(p -> p.medias.contains(media.id)).findFirst().orElse(null);
        return obj("status", true, "playlists", map(state.playlistsOf(me), p -> p.name),
                "locales", map(new LinkedHashSet<>(state.media.stream().map(x -> x.locale).toList()), l -> l),
                "current_playlist", current == null ? null : obj("id", current.id, "name", current.name),
                "is_favorite", state.favoritesOf(me).contains(media.id));
    }

    /** Moves the media into the member's playlist of that name, made when absent: a media sits in one playlist. */
    private JsonElement setPlaylist(Member me, JsonObject req) {
        Media media = Model.byId(state.media, num(req, "media_id"));
        String name = text(req, "name");
        if (media == null || name.isEmpty()) return obj("status", false, "message", media == null ? "Unknown media" : "Please enter a playlist name");
        Playlist target = state.playlistByName(me, name);
        if (target == null) target = newPlaylist(me, name);
        for (Playlist p : state.playlistsOf(me)) p.medias.remove(Integer.valueOf(media.id));
        target.medias.add(media.id);
        return obj("status", true, "message", "Added to " + target.name);
    }

    private JsonElement deletePlaylistMedia(Member me, JsonObject req) {
        Playlist p = state.playlist(me, num(req, "playlist_id"));
        if (p == null) return obj("status", false, "message", "Unknown playlist");
        p.medias.remove(num(req, "media_id"));
        return obj("status", true, "message", "Removed from " + p.name);
    }

    private JsonElement shareMediaOutside(Member me, JsonObject req) {
        Media media = Model.byId(state.media, num(req, "media_id"));
        if (media == null) return obj("status", false, "message", "Unknown media");
        String key = randomHex(8);
        state.outsideShares.put(key, media.id);
        boolean es = text(req, "locale").equals("es");
        String verb = switch (media.type) {
            case "1" -> es ? "Mira" : "Watch";
            case "2" -> es ? "Escucha" : "Listen to";
            default -> es ? "Lee" : "Read";
        };
        return obj("status", true, "key", key, "message", verb + " " + media.name + ": ");
    }

    /** The media other members shared with this one through shareMedia, each once, of the type (0 or none: all). */
    private JsonElement getShared(Member me, JsonObject req) {
        Set<Media> out = new LinkedHashSet<>(state.shares.stream().filter(s -> s.to == me.id && s.from != me.id)
                .map(s -> Model.byId(state.media, s.mediaId)).filter(x -> x != null && typeMatches(x, text(req, "type"))).toList());
        return obj("status", true, "medias", map(out, this::mediaJson));
    }

    private JsonElement appGetMediaBio(Member me, JsonObject req) {
        Member m = Model.byId(state.members, num(req, "registered_id"));
        if (m == null) return obj("status", false, "message", "Unknown member");
        return obj("status", true, "name", m.name, "bio", m.bio, "profile_picture", fileUrl(m.picture));
    }

    // Playlists

    private JsonElement createPlaylist(Member me, JsonObject req) {
        String name = text(req, "name");
        if (name.isEmpty()) return obj("status", 0, "message", "Please enter a playlist name");
        if (state.playlistByName(me, name) != null) return obj("status", 0, "message", "You already have a playlist named " + name);
        return obj("status", 1, "message", "Playlist created", "playlist_id", newPlaylist(me, name).id);
    }

    private JsonElement updatePlaylist(Member me, JsonObject req) {
        Playlist p = state.playlist(me, num(req, "playlist_id"));
        String name = text(req, "name");
        Playlist same = name.isEmpty() ? null : state.playlistByName(me, name);
        String error = p == null ? "Unknown playlist" : name.isEmpty() ? "Please enter a playlist name"
                : same != null && same != p ? "You already have a playlist named " + name : null;
        if (error != null) return obj("status", false, "message", error);
        p.name = name;
        return obj("status", true, "message", "Playlist renamed");
    }

    private JsonElement deletePlaylist(Member me, JsonObject req) {
        Playlist p = state.playlist(me, num(req, "playlist_id"));
        if (p == null) return obj("status", false, "message", "Unknown playlist");
        state.playlists.remove(p);
        return obj("status", true, "message", "Playlist deleted");
    }

    // Events

    private JsonElement getEvents(Member me, JsonObject req) {
        List<Event> events = eventsIn(num(req, "event_category"), "");
        return obj("status", true, "events", map(events, this::eventJson),
                "zones", map(new LinkedHashSet<>(events.stream().map(e -> e.zone).toList()), z -> z));
    }

    private List<Event> eventsIn(Integer category, String zone) {
        return state.events.stream().filter(e -> category != null && e.category == category
                && (zone.isEmpty() || e.zone.equalsIgnoreCase(zone))).toList();
    }

    // Contacts and groups

    /** type 2: the groups shared with this member; otherwise (1) the member's own. */
    private JsonElement getGroups(Member me, JsonObject req) {
        boolean shared = Integer.valueOf(2).equals(num(req, "type"));
        return obj("status", true, "groups", map(state.groups.stream()
                .filter(g -> shared ? g.sharedWith.contains(me.id) : g.owner == me.id).toList(), this::groupJson));
    }

    /** Makes the group of the other members listed (unless the name is empty); replies with the member's own groups. */
    private JsonElement createGroup(Member me, JsonObject req) {
        if (!text(req, "name").isEmpty()) {
            Group g = new Group();
            g.id = Model.nextId(state.groups);
            g.owner = me.id;
            g.name = text(req, "name");
            JsonArray contacts = req.get("contacts") instanceof JsonArray a ? a : new JsonArray();
            for (JsonElement c : contacts) {
                Member m = Model.byId(state.members, num(c.isJsonObject() ? c.getAsJsonObject() : obj("id", c), "id"));
                if (m != null && m != me && !g.contacts.contains(m.id)) g.contacts.add(m.id);
            }
            state.groups.add(g);
        }
        return map(state.groups.stream().filter(g -> g.owner == me.id).toList(), this::groupJson);
    }

    private JsonElement searchGroupContacts(Member me, JsonObject req) {
        Group g = Model.byId(state.groups, num(req, "group_id"));
        if (g == null || (g.owner != me.id && !g.sharedWith.contains(me.id))) return new JsonArray();
        return contacts(null, g.contacts, text(req, "query_string"));
    }

    private JsonElement shareGroup(Member me, JsonObject req) {
        Group g = Model.byId(state.groups, num(req, "group_id"));
        Member to = Model.byId(state.members, num(req, "contact_id"));
        if (g == null || g.owner != me.id || to == null || to == me) return obj("status", false, "message", "Unknown group or contact");
        if (!g.sharedWith.contains(to.id)) g.sharedWith.add(to.id);
        return obj("status", true, "message", "Group shared with " + to.name);
    }

    /** Not limited to shareable media: the documents screen offers sharing for every document. */
    private JsonElement shareMedia(Member me, JsonObject req) {
        Media media = Model.byId(state.media, num(req, "media_id"));
        Member to = Model.byId(state.members, num(req, "contact_id"));
        if (media == null || to == null || to == me) return obj("status", false, "message", "Unknown media or contact");
        if (state.shares.stream().noneMatch(s -> s.from == me.id && s.to == to.id && s.mediaId == media.id)) {
            Share s = new Share();
            s.from = me.id;
            s.to = to.id;
            s.mediaId = media.id;
            s.locale = text(req, "locale");
            state.shares.add(s);
        }
        return obj("status", true, "message", "Shared with " + to.name);
    }

    // ---- Pages -----------------------------------------------------------------------------

    /** The HTML page at a path, or null when there is none. */
    private String page(String path, Map<String, String> query) {
        if (path.equals("/terms")) {
            return page("Terms and conditions", "<p>This is the test server of the app. By using the app you agree to use"
                    + " its media for your own training only.</p><p>Media you share are shown to the members you share them with.</p>");
        }
        if (path.equals("/bbks")) {
            StringBuilder list = new StringBuilder("<p>Books, briefs and kits to build your business:</p><ul>");
            for (Media x : ofType("3")) {
                list.append("<li>").append(link(x)).append(" (").append(esc(x.author)).append(", ").append(x.locale).append(")</li>");
            }
            return page("BBKs", list + "</ul>");
        }
        if (path.startsWith("/shared/")) {
            Media x = Model.byId(state.media, state.outsideShares.get(path.substring("/shared/".length())));
            return x == null ? null : page(x.name, "<p>" + esc(x.author) + " | " + esc(x.date) + "</p><p><img src=\""
                    + fileUrl(x.image) + "\" alt=\"\" width=\"160\"></p><p>" + link(x) + "</p>");
        }
        if (!path.equals("/stats")) return null;
        Member me = session(asInt(query.get("user_id")), query.get("remember_token"));
        if (me == null) return page("Statistics", "<p>Invalid session: please sign in again.</p>");
        List<String> sponsored = state.sponsored(me).stream().map(m -> esc(m.name)).toList();
        return page("Statistics", "<p>" + esc(me.name) + "</p><table>"
                + row("Members you sponsor", sponsored.size() + (sponsored.isEmpty() ? "" : " (" + String.join(", ", sponsored) + ")"))
                + row("Favourites", state.favoritesOf(me).size())
                + row("Playlists", state.playlistsOf(me).size())
                + row("Media in your playlists", state.playlistsOf(me).stream().mapToInt(p -> p.medias.size()).sum())
                + row("Your groups", state.groups.stream().filter(g -> g.owner == me.id).count())
                + row("Groups shared with you", state.groups.stream().filter(g -> g.sharedWith.contains(me.id)).count())
                + row("Media you shared", state.shares.stream().filter(s -> s.from == me.id).count())
                + row("Media shared with you", state.shares.stream().filter(s -> s.to == me.id).count()) + "</table>");
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,"
                + " initial-scale=1\"><title>" + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>";
    }

    private static String row(String label, Object value) {
        return "<tr><td>" + label + "</td><td>" + value + "</td></tr>";
    }

    private String link(Media x) {
        return "<a href=\"" + fileUrl(x.file) + "\">" + esc(x.name) + "</a>";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** What a served file is about (a PDF shows it), or null when no state names the file. */
    private String fileTitle(String name) {
        for (Media x : state.media) if (name.equals(x.file) || name.equals(x.image)) return x.name;
        for (Event e : state.events) if (name.equals(e.file) || name.equals(e.image)) return e.name;
        for (Member m : state.members) if (name.equals(m.picture)) return m.name;
        for (Model.EventCategory c : state.eventCategories) if (name.equals(c.image)) return c.description;
        return state.slides.contains(name) ? name : null;
    }

    // ---- JSON shapes -----------------------------------------------------------------------

    private String fileUrl(String name) {
        return "http://localhost:" + port + "/files/" + name;
    }

    /** {status, user}; sponsor_s is null unless some member named this one as sponsor, else their number. */
    private JsonObject userReply(Object status, Member m) {
        int sponsored = state.sponsored(m).size();
        return obj("status", status, "user", obj("id", m.id, "remember_token", m.token == null ? "" : m.token,
                "name", m.name, "email", m.email, "phone", m.phone, "city", obj("name", m.city), "bio", m.bio,
                "ibo", m.ibo, "sponsor", m.sponsor, "sponsor_s", sponsored == 0 ? null : sponsored,
                "profile_picture", fileUrl(m.picture)));
    }

    private JsonObject mediaJson(Media x) {
        return obj("id", x.id, "name", x.name, "type", x.type, "media_date", x.date, "media_author", x.author,
                "media_tags", map(x.tags, t -> obj("description", t)), "category", x.category, "locale", x.locale,
                "file", fileUrl(x.file), "image", fileUrl(x.image), "shareable", x.shareable ? 1 : 0);
    }

    private JsonObject playlistJson(Playlist p) {
        List<Media> items = p.medias.stream().map(id -> Model.byId(state.media, id)).filter(x -> x != null).toList();
        return obj("id", p.id, "name", p.name, "created_at", p.created, "medias", map(items, this::mediaJson));
    }

    private JsonObject eventJson(Event e) {
        return obj("id", e.id, "name", e.name, "location", e.location, "date", e.date, "contact", e.contact,
                "description", e.description, "image", fileUrl(e.image), "purchase_link", e.purchaseLink,
                "file", fileUrl(e.file), "zone", e.zone, "event_category", e.category);
    }

    private JsonObject groupJson(Group g) {
        return obj("id", g.id, "name", g.name, "contacts", contacts(null, g.contacts, ""));
    }

    /** Contacts whose name or email contains the query: the members other than "me", or those listed in "ids". */
    private JsonArray contacts(Member me, List<Integer> ids, String query) {
        return map(state.members.stream().filter(m -> m != me && (ids == null || ids.contains(m.id))
                        && (contains(m.name, query) || contains(m.email, query))).toList(),
                m -> obj("id", m.id, "fullname", m.name, "email", m.email, "phone", m.phone));
    }

    /** A JSON object from key, value pairs; a null value is written as JSON null. */
    private static JsonObject obj(Object... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object v = keysAndValues[i + 1];
            o.add((String) keysAndValues[i], v == null ? JsonNull.INSTANCE : v instanceof JsonElement e ? e
                    : v instanceof Number n ? new JsonPrimitive(n) : v instanceof Boolean b ? new JsonPrimitive(b)
                    : new JsonPrimitive(v.toString()));
        }
        return o;
    }

    private static <T> JsonArray map(Collection<T> items, Function<T, Object> f) {
        JsonArray a = new JsonArray();
        for (T x : items) a.add(obj("v", f.apply(x)).get("v"));
        return a;
    }

    // ---- Small helpers ---------------------------------------------------------------------

    private List<Media> ofType(String type) {
        return state.media.stream().filter(x -> typeMatches(x, type)).toList();
    }

    /** An empty type or "0" means every type. */
    private static boolean typeMatches(Media x, String type) {
        return type.isEmpty() || type.equals("0") || x.type.equals(type);
    }

    /** Those in the locale, or all of them when none is in it (so an unknown locale still shows media). */
    private static List<Media> inLocale(List<Media> items, String locale) {
        List<Media> out = items.stream().filter(x -> x.locale.equalsIgnoreCase(locale)).toList();
        return out.isEmpty() ? items : out;
    }

    private Playlist newPlaylist(Member me, String name) {
        Playlist p = new Playlist();
        p.id = Model.nextId(state.playlists);
        p.owner = me.id;
        p.name = name;
        p.created = LocalDate.now().toString();
        state.playlists.add(p);
        return p;
    }

    private static boolean contains(String text, String query) {
        return text.toLowerCase(Locale.ROOT).contains(query.trim().toLowerCase(Locale.ROOT));
    }

    /** "" is 0, digits are the number, anything else is null (refused). */
    private static Long parseIbo(String text) {
        return text.isEmpty() ? Long.valueOf(0) : text.matches("\\d{1,18}") ? Long.valueOf(text) : null;
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    /** A string or number field as text; null when absent, null or not a plain value. */
    private static String str(JsonObject o, String key) {
        return o.get(key) instanceof JsonPrimitive p ? p.getAsString() : null;
    }

    /** A field as it came (passwords), "" when absent. */
    private static String raw(JsonObject o, String key) {
        return str(o, key) == null ? "" : str(o, key);
    }

    /** A field as trimmed text, "" when absent. */
    private static String text(JsonObject o, String key) {
        return raw(o, key).trim();
    }

    /** A number or numeric string field, or null. */
    private static Integer num(JsonObject o, String key) {
        return asInt(str(o, key));
    }

    private static Integer asInt(String s) {
        try {
            return s == null ? null : Integer.valueOf(s.trim());
        } catch (NumberFormatException notANumber) {
            return null;
        }
    }
}
