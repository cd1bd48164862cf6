package com.kk.poem.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The server stand-in's data, in memory: records as JSON objects (seeded from seed.json), the
 * relations between them, messages, sessions, uploads and the favourites sync store, with the
 * views that add the counts and the viewer's own status to a record as the app reads it.
 */
final class State {
    /** Fields of a user that the app reads (NetUser, the login answer). */
    private static final String[] USER_FIELDS = {"userId", "nickname", "portrait", "sportrait", "gender",
            "birthday", "type", "approveAuth", "groupAuth", "tags"};
    /** Unread message kinds, named as getMsgInfo.do answers their counts. */
    static final String[] KINDS = {"commentCount", "praiseCount", "fansCount", "topicReplyMy", "topicReplyFollow",
            "topicAudit", "newEvent", "poemCommentCount", "poemPraiseCount"};

    final JsonObject seed;
    final List<JsonObject> users, topics, articles, comments, groups, applies, poems;
    final List<JsonObject> msgs = new ArrayList<>(), events = new ArrayList<>(), reports = new ArrayList<>();
    /** follower to followed user; topic to user; article to user (or "uuid:" push token); group to member. */
    final Rel follows = new Rel(), topicFollows = new Rel(), praises = new Rel(), members = new Rel();
    final Map<String, String> sessions = new HashMap<>();
    final Map<String, byte[]> uploads = new HashMap<>();
    final Map<String, Integer> stats = new HashMap<>();
    /** Favourites sync: entries by id, and the last version, per "userId|metadata|parentId". */
    final Map<String, Map<String, JsonObject>> sync = new HashMap<>();
    final Map<String, Integer> syncVer = new HashMap<>();
    private long nextId = 1000;
    private long lastTime;

    State(Path seedFile) throws IOException {
        seed = JsonParser.parseString(Files.readString(seedFile)).getAsJsonObject();
        users = list("users");
        topics = list("topics");
        articles = list("articles");
        comments = list("comments");
        groups = list("groups");
        applies = list("applies");
        poems = list("poems");
        pairs("follows", follows);
        pairs("topicFollows", topicFollows);
        pairs("praises", praises);
        pairs("members", members);
    }

    private List<JsonObject> list(String key) {
        List<JsonObject> l = new ArrayList<>();
        seed.getAsJsonArray(key).forEach(e -> l.add(e.getAsJsonObject()));
        return l;
    }

    private void pairs(String key, Rel rel) {
        for (JsonElement e : seed.getAsJsonArray(key)) {
            JsonArray pair = e.getAsJsonArray();
            rel.add(pair.get(0).getAsString(), pair.get(1).getAsString(), now());
        }
    }

    /** A relation a to b with the time it was made. */
    static final class Rel {
        private final Map<String, Map<String, Long>> m = new LinkedHashMap<>();

        boolean add(String a, String b, long time) {
            return m.computeIfAbsent(a, k -> new LinkedHashMap<>()).putIfAbsent(b, time) == null;
        }

        boolean remove(String a, String b) {
            Map<String, Long> s = m.get(a);
            return s != null && s.remove(b) != null;
        }

        boolean has(String a, String b) {
            return of(a).containsKey(b);
        }

        Map<String, Long> of(String a) {
            return m.getOrDefault(a, Collections.emptyMap());
        }

        /** Every a related to b, with the time. */
        Map<String, Long> to(String b) {
            Map<String, Long> res = new LinkedHashMap<>();
            m.forEach((a, s) -> {
                if (s.containsKey(b)) {
                    res.put(a, s.get(b));
                }
            });
            return res;
        }

        void drop(String a) {
            m.remove(a);
        }
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static long num(JsonObject o, String key) {
        try {
            return Long.parseLong(str(o, key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static JsonObject find(List<JsonObject> list, String key, String id) {
        for (JsonObject o : list) {
            if (str(o, key).equals(id)) {
                return o;
            }
        }
        return null;
    }

    /** A clock that never gives the same time twice, so newest-first orders are total. */
    long now() {
        return lastTime = Math.max(lastTime + 1, System.currentTimeMillis());
    }

    long id() {
        return nextId++;
    }

    JsonObject user(String id) {
        return find(users, "userId", id);
    }

    long replies(String topicId) {
        return articles.stream().filter(a -> str(a, "topicId").equals(topicId)).count();
    }

    /** 0 the viewer, 1 not related, 2 the viewer follows, 3 follows the viewer, 4 both. */
    int followStatus(String viewer, String uid) {
        boolean a = follows.has(viewer, uid), b = follows.has(uid, viewer);
        return uid.equals(viewer) ? 0 : a && b ? 4 : a ? 2 : b ? 3 : 1;
    }

    JsonObject created(JsonObject o, String uid) {
        JsonObject u = user(uid);
        o.addProperty("createdNickname", str(u, "nickname"));
        o.addProperty("createdPortrait", str(u, "portrait"));
        o.addProperty("createdSportrait", str(u, "sportrait"));
        return o;
    }

    JsonObject netUser(JsonObject u, String viewer) {
        JsonObject o = new JsonObject();
        for (String k : USER_FIELDS) {
            if (u.has(k)) {
                o.add(k, u.get(k));
            }
        }
        String id = str(u, "userId");
        o.addProperty("groupCount", groups.stream().filter(g -> str(g, "createdUserId").equals(id)).count());
        o.addProperty("fans", follows.to(id).size());
        o.addProperty("follow", follows.of(id).size());
        o.addProperty("followStatus", followStatus(viewer, id));
        return o;
    }

    JsonObject related(String uid, long time, String viewer) {
        JsonObject u = user(uid), o = new JsonObject();
        o.addProperty("userId", uid);
        o.addProperty("nickname", str(u, "nickname"));
        o.addProperty("portrait", str(u, "portrait"));
        o.addProperty("sportrait", str(u, "sportrait"));
        o.addProperty("followStatus", followStatus(viewer, uid));
        o.addProperty("createdTime", time);
        return o;
    }

    JsonObject topic(JsonObject t, StubServer.Req r) {
        JsonObject o = t.deepCopy();
        String id = str(t, "topicId");
        o.addProperty("reply", replies(id));
        o.addProperty("followStatus", topicFollows.has(id, r.user) ? 1 : 0);
        return created(o, str(t, "createdUserId"));
    }

    /** An article of a topic, or a poem article (poemId, topicType 3 text or 4 recitation). */
    JsonObject article(JsonObject a, StubServer.Req r) {
        JsonObject o = a.deepCopy(), t = find(topics, "topicId", str(a, "topicId"));
        String id = str(a, "articleId");
        if (t != null) {
            o.addProperty("topicTitle", str(t, "title"));
            o.addProperty("topicType", num(t, "type"));
        }
        o.addProperty("praise", praises.of(id).size());
        o.addProperty("praiseStatus", praises.has(id, r.who()) ? 1 : 0);
        o.addProperty("comment", comments.stream().filter(c -> str(c, "articleId").equals(id)).count());
        o.addProperty("followStatus", followStatus(r.user, str(a, "createdUserId")));
        return created(o, str(a, "createdUserId"));
    }

    JsonObject comment(JsonObject c, StubServer.Req r) {
        return created(c.deepCopy(), str(c, "createdUserId"));
    }

    JsonObject group(JsonObject g, StubServer.Req r) {
        JsonObject o = g.deepCopy();
        String id = str(g, "groupId");
        o.addProperty("topicCount", topics.stream().filter(t -> str(t, "groupId").equals(id)).count());
        o.addProperty("memberCount", members.of(id).size());
        o.addProperty("joinStatus", members.has(id, r.user) ? 1 : 0);
        return created(o, str(g, "createdUserId"));
    }

    /** A message to a user about another's doing; none to oneself. */
    void msg(String to, String kind, String from, JsonObject extra) {
        if (!to.isEmpty() && !to.equals(from)) {
            JsonObject m = extra == null ? new JsonObject() : extra;
            m.addProperty("to", to);
            m.addProperty("kind", kind);
            m.addProperty("from", from);
            m.addProperty("createdTime", now());
            m.addProperty("read", false);
            msgs.add(m);
        }
    }

    void read(String to, String kind) {
        msgs.stream().filter(m -> str(m, "to").equals(to) && str(m, "kind").equals(kind))
                .forEach(m -> m.addProperty("read", true));
    }

    /** A friend-news event (1-7, see event/list.do); the actor's fans get a new-event count. */
    void event(int event, String uid, String topicId, String groupId, String articleId) {
        JsonObject e = new JsonObject();
        e.addProperty("event", event);
        e.addProperty("userId", uid);
        e.addProperty("topicId", topicId);
        e.addProperty("groupId", groupId);
        e.addProperty("articleId", articleId);
        e.addProperty("createdTime", now());
        events.add(e);
        follows.to(uid).keySet().forEach(fan -> msg(fan, "newEvent", uid, null));
    }

    void removeArticle(JsonObject a) {
        String id = str(a, "articleId");
        articles.remove(a);
        comments.removeIf(c -> str(c, "articleId").equals(id));
        praises.drop(id);
    }

    void removeTopic(JsonObject t) {
        String id = str(t, "topicId");
        topics.remove(t);
        new ArrayList<>(articles).stream().filter(a -> str(a, "topicId").equals(id)).forEach(this::removeArticle);
        topicFollows.drop(id);
    }

    void removeGroup(JsonObject g) {
        String id = str(g, "groupId");
        groups.remove(g);
        members.drop(id);
        applies.removeIf(a -> str(a, "groupId").equals(id));
        new ArrayList<>(topics).stream().filter(t -> str(t, "groupId").equals(id)).forEach(this::removeTopic);
    }
}
