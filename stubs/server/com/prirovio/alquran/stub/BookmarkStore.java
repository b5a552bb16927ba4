package com.prirovio.alquran.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN SERVER part: the bookmark and last-read sync API, a store per user (its uid).
 * login checks the Bearer token's subject and e-mail against the user; export merges the
 * device's folders, items and last reads; import returns them all (deleted ones as tombstones);
 * rename, delete folder, delete item and delete account change the store.
 */
public class BookmarkStore {

    static class Folder {
        int id;
        String name;
        int deleted;
        final List<Item> items = new ArrayList<>();
    }

    static class Item {
        int id;
        int sura;
        int aya;
        int deleted;
        String timestamp;
    }

    static class User {
        final List<Folder> folders = new ArrayList<>();
        final List<String[]> lastReads = new ArrayList<>();
    }

    /**
     * Every user's store is kept only in this static map, so it lasts only as long as the JVM. A
     * real sync API keeps bookmarks and last reads between runs.
     */
    private static final Map<String, User> users = new HashMap<>();
    private static int nextId = 1;

    /** The user's folder names with their live items, e.g. "Daily[2:255]" (for checks). */
    public static synchronized List<String> describe(String uid) {
        List<String> out = new ArrayList<>();
        User user = users.get(uid);
        if (user == null) return out;
        for (Folder f : user.folders) {
            if (f.deleted == 1) continue;
            StringBuilder sb = new StringBuilder(f.name).append('[');
            for (Item i : f.items) if (i.deleted == 0) sb.append(sb.charAt(sb.length() - 1) == '[' ? "" : " ").append(i.sura).append(':').append(i.aya);
            out.add(sb.append(']').toString());
        }
        return out;
    }

    public static synchronized int lastReadCount(String uid) {
        User user = users.get(uid);
        return user == null ? 0 : user.lastReads.size();
    }

    static synchronized String handle(String call, Map<String, String> form, String authorization) {
        if (!"fromAndroidClient".equals(form.get("keypost"))) return "{\"result\":15}";
        String uid = form.getOrDefault("uid", "");
        if (uid.isEmpty() || form.getOrDefault("email", "").isEmpty()) return "{\"result\":11}";
        switch (call) {
            case "login":
                return "{\"result\":" + (tokenNames(authorization, uid, form.get("email")) ? 0 : 12) + "}";
            case "export":
                export(users.computeIfAbsent(uid, k -> new User()), form.get("bookmark"), form.get("lastread"));
                return "{\"result\":0}";
            case "import":
                return importReply(users.computeIfAbsent(uid, k -> new User()));
            case "renamefolder": {
                Folder f = folder(users.get(uid), intOf(form.get("id_online")));
                if (f == null || f.deleted == 1) return "{\"result\":\"1\"}";
                f.name = form.getOrDefault("foldername_new", f.name);
                return "{\"result\":\"0\"}";
            }
            case "deletefolder": {
                Folder f = folder(users.get(uid), intOf(form.get("id_online")));
                if (f == null) return "{\"result\":1}";
                f.deleted = 1;
                for (Item i : f.items) i.deleted = 1;
                return "{\"result\":0}";
            }
            case "deleteitem": {
                Folder f = folder(users.get(uid), intOf(form.get("folder_id_online")));
                int id = intOf(form.get("id_online"));
                if (f != null) {
                    for (Item i : f.items) {
                        if (i.id == id) {
                            i.deleted = 1;
                            return "{\"result\":0}";
                        }
                    }
                }
                return "{\"result\":1}";
            }
            case "deleteaccount":
                users.remove(uid);
                return "{\"result\":0}";
            default:
                return "{\"result\":15}";
        }
    }

    /** The Bearer token is an ID token whose subject is the uid and whose e-mail is the user's. */
    private static boolean tokenNames(String authorization, String uid, String email) {
        try {
            String token = authorization.substring("Bearer ".length());
            String payload = new String(Base64.getUrlDecoder().decode(token.split("\\.")[1]), StandardCharsets.UTF_8);
            JsonObject claims = JsonParser.parseString(payload).getAsJsonObject();
            return uid.equals(claims.get("sub").getAsString()) && email != null && email.equals(claims.get("email").getAsString());
        } catch (Exception e) {
            return false;
        }
    }

    private static void export(User user, String bookmark, String lastRead) {
        JsonElement folders = JsonParser.parseString(bookmark == null ? "[]" : bookmark);
        if (folders.isJsonArray()) {
            for (JsonElement e : folders.getAsJsonArray()) {
                JsonObject f = e.getAsJsonObject();
                String name = f.has("name") ? f.get("name").getAsString().trim() : "";
                int onlineId = f.has("id_online") ? f.get("id_online").getAsInt() : 0;
                Folder target = onlineId > 0 ? folder(user, onlineId) : null;
                if (target == null) {
                    for (Folder candidate : user.folders) {
                        if (candidate.name.equalsIgnoreCase(name) && candidate.deleted == 0) target = candidate;
                    }
                }
                if (target == null) {
                    target = new Folder();
                    target.id = nextId++;
                    user.folders.add(target);
                }
                target.name = name;
                target.deleted = f.has("deleted") ? f.get("deleted").getAsInt() : 0;
                JsonArray items = f.has("items") ? f.getAsJsonArray("items") : new JsonArray();
                for (JsonElement ie : items) {
                    JsonObject i = ie.getAsJsonObject();
                    int sura = i.get("sura").getAsInt(), aya = i.get("aya").getAsInt();
                    Item item = null;
                    for (Item existing : target.items) if (existing.sura == sura && existing.aya == aya) item = existing;
                    if (item == null) {
                        item = new Item();
                        item.id = nextId++;
                        item.sura = sura;
                        item.aya = aya;
                        target.items.add(item);
                    }
                    item.deleted = i.has("deleted") ? i.get("deleted").getAsInt() : 0;
                    item.timestamp = i.has("timestamp") ? i.get("timestamp").getAsString() : String.valueOf(System.currentTimeMillis());
                }
            }
        }
        JsonElement reads = JsonParser.parseString(lastRead == null ? "[]" : lastRead);
        if (reads.isJsonArray()) {
            for (JsonElement e : reads.getAsJsonArray()) {
                JsonObject r = e.getAsJsonObject();
                String[] read = {r.get("sura").getAsString(), r.get("aya").getAsString(), r.get("date_timestamp").getAsString()};
                boolean known = false;
                for (String[] existing : user.lastReads) known |= String.join(":", existing).equals(String.join(":", read));
                if (!known) user.lastReads.add(read);
            }
            user.lastReads.sort((a, b) -> Long.compare(Long.parseLong(a[2]), Long.parseLong(b[2])));
            while (user.lastReads.size() > 100) user.lastReads.remove(0);
        }
    }

    private static String importReply(User user) {
        JsonArray folders = new JsonArray();
        for (Folder f : user.folders) {
            JsonObject jf = new JsonObject();
            jf.addProperty("id", f.id);
            jf.addProperty("name", f.name);
            jf.addProperty("deleted", f.deleted);
            JsonArray items = new JsonArray();
            for (Item i : f.items) {
                JsonObject ji = new JsonObject();
                ji.addProperty("id", i.id);
                ji.addProperty("folder_id", f.id);
                ji.addProperty("sura", i.sura);
                ji.addProperty("aya", i.aya);
                ji.addProperty("deleted", i.deleted);
                ji.addProperty("date_timestamp", i.timestamp);
                items.add(ji);
            }
            jf.add("item", items);
            folders.add(jf);
        }
        JsonArray reads = new JsonArray();
        for (String[] r : user.lastReads) {
            JsonObject jr = new JsonObject();
            jr.addProperty("sura", Integer.parseInt(r[0]));
            jr.addProperty("aya", Integer.parseInt(r[1]));
            jr.addProperty("date_timestamp", r[2]);
            reads.add(jr);
        }
        JsonObject datas = new JsonObject();
        datas.add("folder", folders);
        datas.add("lastread", reads);
        JsonObject reply = new JsonObject();
        reply.addProperty("result", "0");
        reply.add("datas", datas);
        return reply.toString();
    }

    private static Folder folder(User user, int id) {
        if (user == null) return null;
        for (Folder f : user.folders) if (f.id == id) return f;
        return null;
    }

    private static int intOf(String s) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return 0;
        }
    }
}
