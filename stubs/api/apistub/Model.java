package apistub;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The stand-in server's state: plain records read from stubs/api/data.json by Gson (the keys in
 * that file are the field names below), then changed in memory by the calls. Nothing is written
 * back, so every ApiStub.start begins from the seed again.
 */
final class Model {

    static class Row {
        int id;
    }

    static final class Member extends Row {
        String name, email, password, phone, city, bio, sponsor, picture;
        long ibo;
        String token; // the latest remember_token; null until the member signs in or up
    }

    static final class Media extends Row {
        String name, type, date, author, category, locale, file, image;
        List<String> tags = new ArrayList<>();
        boolean shareable;
    }

    static final class Playlist extends Row {
        int owner;
        String name, created;
        List<Integer> medias = new ArrayList<>();
    }

    static final class Group extends Row {
        int owner;
        String name;
        List<Integer> contacts = new ArrayList<>(), sharedWith = new ArrayList<>();
    }

    /** A media one member shared with another through shareMedia. */
    static final class Share {
        int from, to, mediaId;
        String locale;
    }

    static final class EventCategory extends Row {
        String description, image;
    }

    static final class Event extends Row {
        int category;
        String zone, name, location, date, contact, description, image, purchaseLink, file;
    }

    List<String> cities = new ArrayList<>();
    List<Member> members = new ArrayList<>();
    List<Media> media = new ArrayList<>();
    List<String> slides = new ArrayList<>();
    List<EventCategory> eventCategories = new ArrayList<>();
    List<Event> events = new ArrayList<>();
    List<Group> groups = new ArrayList<>();
    List<Share> shares = new ArrayList<>();
    List<Playlist> playlists = new ArrayList<>();
    // In memory only (transient: never read from the seed).
    transient Map<Integer, Set<Integer>> favorites;   // member id -> media ids
    transient Map<String, String> resetCodes;         // lower-case email -> code
    transient Map<String, Integer> outsideShares;     // shareMediaOutside key -> media id

    static Model load(Path file) throws IOException {
        Model m = new Gson().fromJson(Files.readString(file, StandardCharsets.UTF_8), Model.class);
        if (m == null) throw new IOException("empty seed file " + file);
        m.favorites = new HashMap<>();
        m.resetCodes = new HashMap<>();
        m.outsideShares = new HashMap<>();
        for (Member x : m.members) { // absent seed keys become "" so that replies always carry strings
            x.phone = orEmpty(x.phone);
            x.city = orEmpty(x.city);
            x.bio = orEmpty(x.bio);
            x.sponsor = orEmpty(x.sponsor);
        }
        for (Event e : m.events) e.purchaseLink = orEmpty(e.purchaseLink);
        return m;
    }

    static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    static <T extends Row> T byId(List<T> rows, Integer id) {
        for (T r : rows) if (id != null && r.id == id) return r;
        return null;
    }

    static int nextId(List<? extends Row> rows) {
        return rows.stream().mapToInt(r -> r.id).max().orElse(0) + 1;
    }

    Member memberByEmail(String email) {
        for (Member x : members) if (email != null && x.email.equalsIgnoreCase(email.trim())) return x;
        return null;
    }

    List<Playlist> playlistsOf(Member owner) {
        return playlists.stream().filter(p -> p.owner == owner.id).toList();
    }

    Playlist playlist(Member owner, Integer id) {
        Playlist p = byId(playlists, id);
        return p != null && p.owner == owner.id ? p : null;
    }

    Playlist playlistByName(Member owner, String name) {
        return playlistsOf(owner).stream().filter(p -> p.name.equalsIgnoreCase(name.trim())).findFirst().orElse(null);
    }

    /** The members who named this one as their sponsor. */
    List<Member> sponsored(Member m) {
        return members.stream().filter(x -> x != m && x.sponsor.trim().equalsIgnoreCase(m.name)).toList();
    }

    Set<Integer> favoritesOf(Member m) {
        return favorites.computeIfAbsent(m.id, k -> new LinkedHashSet<>());
    }
}
