/*
 * Registers every endpoint of the poem community server on a StubServer and implements each
 * handler against the shared State. The constructor wires all routes at once through s.on, which
 * binds one or more paths to a lambda taking a Req. A handler reads params with r.s and r.i and
 * finds the session user with me. It loads records by id through must-based lookups that throw a
 * Fail, changes the JsonObject records held in State and returns what goes into the answer.
 * Records are plain JsonObjects, so every view is built field by field with obj and cut into pages
 * with page. Writes often fan out: st.msg sends notices and st.event records friend news, and the
 * message and event routes read both back later.
 */
package com.kk.poem.stub.server;

import static com.kk.poem.stub.server.State.find;
import static com.kk.poem.stub.server.State.num;
import static com.kk.poem.stub.server.State.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.kk.poem.stub.server.StubServer.Fail;
import com.kk.poem.stub.server.StubServer.Req;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * The endpoints of the server stand-in (jobs.md section 7), by area. A handler reads its params,
 * applies the rule, changes the state and returns the envelope's data; errors are {@link Fail}s
 * with the statuses the app tests (-597 not logged in, -596/-552/-551 no such group/topic/article,
 * -549 repeated comment, -548 no right, -530 too long).
 */
final class Routes {
    /**
     * Length caps, checked on trimmed text: MAX_TITLE for topic titles, MAX_COMMENT for comments
     * and group descriptions, MAX_TEXT for topic descriptions and article content; going over any
     * of them fails with -530 through limit.
     */
    private static final int MAX_TITLE = 50, MAX_COMMENT = 500, MAX_TEXT = 5000;
    private static final String DEFAULT_PORTRAIT = "http://images.host-one.example/portrait/default.png";
    private static final Comparator<JsonObject> NEWEST = by("createdTime").reversed();
    private final State st;

    Routes(StubServer s, State st) {
        this.st = st;
        users(s);
        topics(s);
        articles(s);
        poemArticles(s);
        groups(s);
        messages(s);
        poems(s);
        sync(s);
    }

    // ---- shared helpers

    private static Comparator<JsonObject> by(String key) {
        // Orders records by the numeric field key as num reads it, ascending; callers flip it with
        // reversed() to put the largest first, as NEWEST does with createdTime.
        return Comparator.comparingLong(o -> num(o, key));
    }

    /**
     * Builds a JsonObject from alternating keys and values: obj("tp", 4, "pass", 1) gives
     * {"tp":4,"pass":1}. Keys must be Strings and the count even, or the cast or kv[i + 1] throws.
     * Values go through Gson's toJsonTree, so numbers and strings become primitives, a JsonElement
     * such as t.get("topicId") stays a tree and null becomes JsonNull.
     */
    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            o.add((String) kv[i], StubServer.GSON.toJsonTree(kv[i + 1]));
        }
        return o;
    }

    /** One page (pageNo from 1, pageSize, default 10) of a list, each entry as the app reads it. */
    private static <T> JsonArray page(Stream<T> s, Req r, Function<T, JsonObject> view) {
        // A pageNo below 1 is raised to 1, while pageSize is used as given. Example: pageNo 3 with
        // pageSize 10 skips 20 entries and returns up to the next 10, so a short or empty array
        // marks the end. The long cast keeps the skip count from overflowing int on a large
        // pageNo. Callers filter and sort before calling, so dropped entries leave no gaps in a
        // page.
        int size = r.i("pageSize", 10), no = Math.max(1, r.i("pageNo", 1));
        JsonArray a = new JsonArray();
        s.skip((long) (no - 1) * size).limit(size).map(view).forEach(a::add);
        return a;
    }

    /**
     * The session user's id, or a -597 Fail when r.user is null; every route that must know who
     * acts calls it, directly or through fuid, owned or mayDelete.
     */
    private static String me(Req r) {
        if (r.user == null) {
            throw new Fail(-597, "请先登录");
        }
        return r.user;
    }

    /** The user a list is about: fuid, else the session user. */
    private static String fuid(Req r) {
        // An empty fuid means the caller's own list, which then needs a session; a given fuid lets
        // a logged-out viewer read another user's list.
        return r.s("fuid").isEmpty() ? me(r) : r.s("fuid");
    }

    /**
     * Turns a lookup that found nothing into a Fail with the given status, so callers chain find
     * and must and go on with a non-null record.
     */
    private static JsonObject must(JsonObject o, int status, String message) {
        if (o == null) {
            throw new Fail(status, message);
        }
        return o;
    }

    private JsonObject topic(String id) {
        return must(find(st.topics, "topicId", id), -552, "话题不存在");
    }

    private JsonObject article(Req r) {
        return must(find(st.articles, "articleId", r.s("articleId")), -551, "帖子不存在");
    }

    private JsonObject group(String id) {
        return must(find(st.groups, "groupId", id), -596, "圈子不存在");
    }

    /** Only the maker of a record, or of what holds it (an article's topic, a topic's group), deletes it. */
    private static void mayDelete(Req r, JsonObject o, JsonObject holder) {
        // me(r) runs first, so a logged-out caller gets -597 before r.user is used on the
        // right-hand side. Example: deleting an article passes its topic as holder, so the
        // article's author and the topic's author may both delete it; anyone else gets -548.
        if (!me(r).equals(str(o, "createdUserId")) && !r.user.equals(str(holder, "createdUserId"))) {
            throw new Fail(-548, "无权删除");
        }
    }

    private static String limit(Req r, String key, int max) {
        // Trims before measuring, so surrounding spaces neither count toward max nor get stored;
        // an empty value passes as "".
        String text = r.s(key).trim();
        if (text.length() > max) {
            throw new Fail(-530, "内容过长");
        }
        return text;
    }

    private static String text(Req r, String key, int max) {
        // limit runs first, so over-long input reports -530; only text that trims to nothing
        // reports -1.
        String text = limit(r, key, max);
        if (text.isEmpty()) {
            throw new Fail(-1, "内容不能为空");
        }
        return text;
    }

    private static void inc(JsonObject o, String key) {
        // Adds one to a numeric field in place; the view-count routes call it before building
        // their answer, so the answer already includes this visit.
        o.addProperty(key, num(o, key) + 1);
    }

    private static JsonObject vo(JsonObject o) {
        return obj("vo", o);
    }

    /** Keeps an uploaded file in memory and answers the URL it is served back under, or "". */
    private String upload(Req r) {
        // A missing or zero-length file answers "" instead of failing, so each caller decides
        // whether that is an error (share images, recitations) or just keeps the old value
        // (portrait, group cover, article image).
        if (r.file == null || r.file.length == 0) {
            return "";
        }
        String host = r.fileType.contains("audio") ? "static.example" : "images.host-one.example";
        String key = host + "/upload/" + st.id() + (r.fileType.contains("audio") ? ".mp3" : ".jpg");
        st.uploads.put(key, r.file);
        return "http://" + key;
    }

    private JsonArray related(Map<String, Long> users, Req r) {
        // Turns a map of user id to a number (a time, or a count for reciters) into one page of
        // users, largest number first. Ids whose user no longer exists are skipped before paging,
        // and each entry is built by st.related with the number and the viewer r.user.
        return page(users.entrySet().stream().filter(e -> st.user(e.getKey()) != null)
                        .sorted(Map.Entry.<String, Long>comparingByValue().reversed()), r,
                e -> st.related(e.getKey(), e.getValue(), r.user));
    }

    static String md5(String text) {
        try {
            // BigInteger with signum 1 reads the digest as positive, and %032x puts back the
            // leading zeros it would drop, so the result is always 32 lowercase hex digits;
            // callers compare it with equalsIgnoreCase, so uppercase input matches too.
            byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- users and the social graph

    private void users(StubServer s) {
        s.on(this::login, "api/profile/loginByThird.do");
        s.on(r -> st.netUser(st.user(me(r)), r.user), "api/profile/myInfo.do");
        s.on(r -> st.netUser(must(st.user(r.s("fuid")), -1, "用户不存在"), r.user), "api/profile/userInfo.do");
        s.on(r -> {
            st.user(me(r)).addProperty("umengToken", r.s("umengToken"));
            return null;
        }, "api/profile/setUmengToken.do");
        s.on(this::updateInfo, "api/profile/updateInfo.do");
        s.on(r -> follow(r, true), "api/profile/follow.do");
        s.on(r -> follow(r, false), "api/profile/unfollow.do");
        // The own-list and the other-user paths share one handler; fuid decides whose list it is.
        s.on(r -> related(st.follows.to(fuid(r)), r), "api/profile/fansList.do", "api/profile/userFansList.do");
        s.on(r -> related(st.follows.of(fuid(r)), r), "api/profile/followList.do", "api/profile/userFollowList.do");
        s.on(r -> {
            // The phone must be given (-400) and the token must equal the hex MD5 of a fixed
            // prefix followed by the phone, in any letter case (-403). Some user must have that
            // phone (-404). Success answers the string "true".
            String phone = r.s("phone");
            if (phone.isEmpty()) {
                throw new Fail(-400, "请输入手机号");
            }
            if (!r.s("token").equalsIgnoreCase(md5("YOUR_TOKEN_SALT" + phone))) {
                throw new Fail(-403, "校验失败");
            }
            if (st.users.stream().noneMatch(u -> phone.equals(str(u, "phone")))) {
                throw new Fail(-404, "手机号未注册");
            }
            return "true";
        }, "oauth/auth.do");
    }

    /** Finds or makes the user of (thirdType, thirdUserId) and starts a session in two cookies. */
    private Object login(Req r) {
        String type = r.s("thirdType"), third = r.s("thirdUserId");
        if (type.isEmpty() || third.isEmpty()) {
            throw new Fail(-400, "登录参数错误");
        }
        // A user is keyed by the pair (thirdType, thirdUserId): logging in again with the same
        // pair finds the same record, while the same thirdUserId under another type makes a new
        // user.
        JsonObject u = st.users.stream()
                .filter(o -> str(o, "thirdType").equals(type) && str(o, "thirdUserId").equals(third))
                .findFirst().orElse(null);
        if (u == null) {
            // A first login makes the user with the default portrait in both sizes and zeroed
            // profile fields; the nickname is a fixed prefix plus thirdUserId.
            u = obj("userId", st.id(), "nickname", "诗友" + third, "portrait", DEFAULT_PORTRAIT,
                    "sportrait", DEFAULT_PORTRAIT, "gender", 0, "birthday", 0, "type", 1, "approveAuth", 0,
                    "groupAuth", 0, "tags", "", "thirdType", type, "thirdUserId", third);
            st.users.add(u);
        }
        // Each login makes a new 32-hex-digit token and maps it to the user in st.sessions. Older
        // tokens of the same user are left in place, so several sessions can be live at once.
        String token = UUID.randomUUID().toString().replace("-", "");
        st.sessions.put(token, str(u, "userId"));
        // Both cookie names carry the same token, set in one Set-Cookie header.
        r.ex.getResponseHeaders().add("Set-Cookie",
                "UDBSESSIONID=" + token + "; poembbs_session_id=" + token + "; Path=/");
        return st.netUser(u, str(u, "userId"));
    }

    private Object updateInfo(Req r) {
        JsonObject u = st.user(me(r));
        // Only fields whose param is non-empty change, so a partial form leaves the rest as they
        // were. The nickname is trimmed and capped at 20, gender falls back to 0 through r.i, and
        // birthday is read as a long.
        if (!r.s("nickname").isEmpty()) {
            u.addProperty("nickname", limit(r, "nickname", 20));
        }
        if (!r.s("gender").isEmpty()) {
            u.addProperty("gender", r.i("gender", 0));
        }
        if (!r.s("birthday").isEmpty()) {
            u.addProperty("birthday", Long.parseLong(r.s("birthday")));
        }
        String portrait = upload(r);
        // One upload sets both portrait and sportrait to the same URL; without a file both stay as
        // they were.
        if (!portrait.isEmpty()) {
            u.addProperty("portrait", portrait);
            u.addProperty("sportrait", portrait);
        }
        return null;
    }

    private Object follow(Req r, boolean on) {
        // The target must exist (-1) and differ from the caller (-1). Notices go out only when add
        // reports a new follow, so following twice notifies once, and unfollowing never notifies.
        // A follow sends the followed user two notices: one under fansCount, and one under
        // topicAudit with tp 4, which othersMsgList shows as a follow notice.
        String me = me(r), uid = str(must(st.user(r.s("uid")), -1, "用户不存在"), "userId");
        if (me.equals(uid)) {
            throw new Fail(-1, "不能关注自己");
        }
        if (on ? st.follows.add(me, uid, st.now()) : st.follows.remove(me, uid)) {
            if (on) {
                st.msg(uid, "fansCount", me, null);
                st.msg(uid, "topicAudit", me, obj("tp", 4));
            }
        }
        return null;
    }

    // ---- topics and friend news

    /** type param: none for all, 1 poetry topics, any other value the rest. */
    private static boolean typeOk(JsonObject t, Req r) {
        // Example: type "1" keeps only topics whose type is 1, type "0" or "2" keeps every topic
        // whose type is not 1, and no type keeps all. Two booleans are compared: whether poetry
        // was asked for, and whether the topic is poetry.
        return r.s("type").isEmpty() || (r.s("type").equals("1") == (num(t, "type") == 1));
    }

    private void topics(StubServer s) {
        s.on(r -> {
            // Group topics (type 2) never show here. top=1 lists the pinned topics by latest
            // topTime, and any other value lists the unpinned ones by latest updatedTime, so the
            // two lists never overlap.
            boolean top = r.i("top", 0) == 1;
            return page(st.topics.stream().filter(t -> num(t, "type") != 2 && (num(t, "top") == 1) == top)
                    .sorted(by(top ? "topTime" : "updatedTime").reversed()), r, t -> st.topic(t, r));
        }, "api/topic/list.do");
        s.on(r -> {
            JsonObject t = topic(r.s("topicId"));
            inc(t, "view");
            return st.topic(t, r);
        }, "api/topic/get.do");
        s.on(r -> {
            // topic() checks that the topic exists (-552) before the follow is stored under the
            // record's own topicId.
            st.topicFollows.add(str(topic(r.s("topicId")), "topicId"), me(r), st.now());
            return null;
        }, "api/topic/follow.do");
        s.on(r -> {
            st.topicFollows.remove(str(topic(r.s("topicId")), "topicId"), me(r));
            return null;
        }, "api/topic/unfollow.do");
        s.on(this::addTopic, "api/topic/add.do");
        s.on(r -> {
            JsonObject t = topic(r.s("topicId"));
            // Only the topic's maker may edit (-548). The new text runs through audit again, which
            // resets status and sends a fresh audit notice, and the new updatedTime moves the
            // topic up in lists sorted by it.
            if (!str(t, "createdUserId").equals(me(r))) {
                throw new Fail(-548, "无权修改");
            }
            t.addProperty("title", text(r, "title", MAX_TITLE));
            t.addProperty("description", limit(r, "description", MAX_TEXT));
            t.addProperty("updatedTime", st.now());
            audit(t);
            return null;
        }, "api/topic/update.do");
        s.on(r -> {
            JsonObject t = topic(r.s("topicId"));
            // The holder is the topic's group, so a group topic can also be deleted by the group's
            // owner.
            mayDelete(r, t, find(st.groups, "groupId", str(t, "groupId")));
            st.removeTopic(t);
            return null;
        }, "api/topic/delete.do");
        s.on(r -> {
            String uid = fuid(r);
            // Reading one's own list clears the unread topicReplyMy count; viewing someone else's
            // list does not.
            if (uid.equals(r.user)) {
                st.read(uid, "topicReplyMy");
            }
            return page(st.topics.stream().filter(t -> str(t, "createdUserId").equals(uid) && typeOk(t, r))
                    .sorted(NEWEST), r, t -> st.topic(t, r));
        }, "api/topic/pubList.do", "api/topic/userPubList.do");
        s.on(r -> {
            String uid = fuid(r);
            // Likewise, only the caller's own followed-topic list clears topicReplyFollow.
            if (uid.equals(r.user)) {
                st.read(uid, "topicReplyFollow");
            }
            return page(st.topics.stream().filter(t -> st.topicFollows.has(str(t, "topicId"), uid) && typeOk(t, r))
                    .sorted(by("updatedTime").reversed()), r, t -> st.topic(t, r));
        }, "api/topic/followList.do", "api/topic/userFollowList.do");
        s.on(r -> {
            // The ids come from seed.json's specials under specialId, in that order. An unknown
            // specialId gives an empty page, and ids with no topic are dropped before paging.
            JsonArray ids = st.seed.getAsJsonObject("specials").getAsJsonArray(r.s("specialId"));
            List<JsonObject> list = new ArrayList<>();
            (ids == null ? new JsonArray() : ids).forEach(id -> list.add(find(st.topics, "topicId", id.getAsString())));
            return page(list.stream().filter(Objects::nonNull), r, t -> st.topic(t, r));
        }, "api/special/list.do");
        s.on(this::topicEvents, "api/event/topicEventList.do");
        s.on(r -> {
            // Friend news: events by users the caller follows, newest first, each turned into an
            // entry by friendNews. Entries it rejects (null) are dropped before paging, and
            // opening the list clears the newEvent count.
            String me = me(r);
            st.read(me, "newEvent");
            return page(st.events.stream().filter(e -> st.follows.has(me, str(e, "userId"))).sorted(NEWEST)
                    .map(this::friendNews).filter(Objects::nonNull), r, e -> e);
        }, "api/event/list.do");
    }

    private Object addTopic(Req r) {
        String me = me(r), groupId = r.s("groupId");
        int type = r.i("type", 0);
        // Type 2 is a group topic: the group must exist (-596) and the caller must be a member
        // (-548). Other types store groupId as "" whatever was sent.
        if (type == 2 && !st.members.has(str(group(groupId), "groupId"), me)) {
            throw new Fail(-548, "加入圈子后才能发起话题");
        }
        long now = st.now(), id = st.id();
        JsonObject t = obj("topicId", id, "title", text(r, "title", MAX_TITLE),
                "description", limit(r, "description", MAX_TEXT), "type", type, "top", 0, "topTime", 0,
                "createdTime", now, "updatedTime", now, "view", 0, "groupId", type == 2 ? groupId : "",
                "cover", r.s("cover"), "createdUserId", me);
        st.topics.add(t);
        audit(t);
        // Event codes follow the topic type: types 0, 1 and 2 give events 1, 2 and 3, which
        // friendNews reads as a normal, poetry or group topic.
        st.event(type + 1, me, String.valueOf(id), type == 2 ? groupId : "", "");
        return st.topic(t, r);
    }

    /**
     * The topic audit: a title or description with a word of seed.json's auditWords fails (status 4),
     * any other passes (status 2); either way the author gets a notice (tp 1) with pass 0 or 1.
     */
    private void audit(JsonObject t) {
        // Example: with auditWords ["x"], a title "ab" and a description "cx" join to "abcx",
        // which contains "x", so status becomes 4 and the notice carries pass 0. Title and
        // description are searched joined, so a word split across the two also matches.
        String text = str(t, "title") + str(t, "description");
        boolean pass = true;
        for (JsonElement word : st.seed.getAsJsonArray("auditWords")) {
            pass &= !text.contains(word.getAsString());
        }
        t.addProperty("status", pass ? 2 : 4);
        st.msg(str(t, "createdUserId"), "topicAudit", null, obj("tp", 1, "pass", pass ? 1 : 0, "topicId", t.get("topicId")));
    }

    /** Topics that users the viewer follows replied to, with their names, latest reply first. */
    private Object topicEvents(Req r) {
        String me = me(r);
        Map<String, List<String>> names = new LinkedHashMap<>();
        // Articles by followed users are walked newest first and grouped by topic in a
        // LinkedHashMap. Topics therefore keep the order of their latest such reply, and each name
        // list holds every replier once, most recent first. Articles with an empty topicId are
        // skipped.
        st.articles.stream().filter(a -> st.follows.has(me, str(a, "createdUserId")) && !str(a, "topicId").isEmpty())
                .sorted(NEWEST).forEach(a -> {
                    List<String> l = names.computeIfAbsent(str(a, "topicId"), k -> new ArrayList<>());
                    String name = str(st.user(str(a, "createdUserId")), "nickname");
                    if (!l.contains(name)) {
                        l.add(name);
                    }
                });
        // Topics deleted since then are filtered out before paging; each kept topic's view gets
        // userList, the names gathered above.
        return page(names.entrySet().stream().filter(e -> find(st.topics, "topicId", e.getKey()) != null), r, e -> {
            JsonObject o = st.topic(find(st.topics, "topicId", e.getKey()), r);
            o.add("userList", StubServer.GSON.toJsonTree(e.getValue()));
            return o;
        });
    }

    /** One friend-news entry: 1-3 topic made (normal, poetry, group), 4-6 reply to one, 7 joined a group. */
    private JsonObject friendNews(JsonObject e) {
        // The group comes from the topic when there is one, else from the event itself.
        JsonObject t = find(st.topics, "topicId", str(e, "topicId")), a = find(st.articles, "articleId", str(e, "articleId"));
        JsonObject g = find(st.groups, "groupId", t != null ? str(t, "groupId") : str(e, "groupId"));
        int event = (int) num(e, "event");
        // Event 7 (joined a group) needs only the group, events 1-3 need the topic, and events 4-6
        // need both the topic and the reply article. A record deleted since the event makes the
        // entry null, and the caller drops it.
        if (event == 7 ? g == null : t == null || (event >= 4 && a == null)) {
            return null;
        }
        JsonObject o = obj("event", event, "topicId", str(t, "topicId"), "topicTitle", str(t, "title"),
                "topicDesc", str(t, "description"), "topicReply", t == null ? 0 : st.replies(str(t, "topicId")),
                "topicView", num(t, "view"), "groupId", str(g, "groupId"), "groupName", str(g, "name"),
                "groupDesc", str(g, "description"), "groupImg", str(g, "img"), "articleContent", str(a, "content"),
                "nickname", str(st.user(str(e, "userId")), "nickname"), "createdTime", num(e, "createdTime"));
        // The entry goes to st.created with the topic's maker, or the group's maker for a join
        // event.
        return st.created(o, str(t != null ? t : g, "createdUserId"));
    }

    // ---- articles, praise, comments, reports

    private Stream<JsonObject> sorted(Stream<JsonObject> s, int sort) {
        Comparator<JsonObject> hot = Comparator.comparingInt(a -> st.praises.of(str(a, "articleId")).size());
        // Sort 3 is oldest first; sort 1 is most praised first, newest first among equal counts;
        // any other value is newest first, and the routes default to 2. Example: articles with 5,
        // 2 and 5 praises come out under sort 1 as the newer 5, the older 5, then the 2.
        return s.sorted(sort == 3 ? by("createdTime") : sort == 1 ? hot.reversed().thenComparing(NEWEST) : NEWEST);
    }

    private JsonObject newArticle(Req r, String content, Object... fields) {
        // Defaults are set first and the given fields copied over them, so addArticle's "img", img
        // replaces the empty img. The author is me(r), so a logged-out request fails with -597
        // before anything is stored.
        JsonObject a = obj("articleId", st.id(), "content", content, "img", "", "audio", "", "view", 0,
                "createdUserId", me(r), "createdTime", st.now());
        obj(fields).entrySet().forEach(e -> a.add(e.getKey(), e.getValue()));
        st.articles.add(a);
        return a;
    }

    private void articles(StubServer s) {
        s.on(r -> {
            String id = str(topic(r.s("topicId")), "topicId");
            // topic() confirms the topic (-552); only its replies are listed, sorted by the sort
            // param, default 2 (newest first).
            return page(sorted(st.articles.stream().filter(a -> str(a, "topicId").equals(id)), r.i("sort", 2)), r,
                    a -> st.article(a, r));
        }, "api/article/list.do");
        s.on(r -> {
            JsonObject a = article(r);
            inc(a, "view");
            return st.article(a, r);
        }, "api/article/get.do");
        s.on(r -> {
            String id = str(topic(r.s("topicId")), "topicId");
            // Finds which page of the oldest-first listing (sort 3) holds the article. Example:
            // index 23 with pageSize 10 answers 23 / 10 + 1 = 3, and an article not in this topic
            // has index -1 and answers 0. Math.max keeps a pageSize of 0 from dividing by zero.
            List<JsonObject> list = sorted(st.articles.stream().filter(a -> str(a, "topicId").equals(id)), 3).toList();
            int at = list.indexOf(find(list, "articleId", r.s("articleId")));
            return obj("pageNo", at < 0 ? 0 : at / Math.max(1, r.i("pageSize", 10)) + 1);
        }, "api/article/pageNo.do");
        s.on(this::addArticle, "api/article/add.do");
        s.on(r -> {
            String uid = fuid(r);
            // Only replies inside a topic are listed; articles with an empty topicId are left out.
            return page(st.articles.stream().filter(a -> str(a, "createdUserId").equals(uid)
                    && !str(a, "topicId").isEmpty()).sorted(NEWEST), r, a -> st.article(a, r));
        }, "api/article/pubList.do", "api/article/userPubList.do");
        s.on(r -> praise(r, true), "api/article/praise.do");
        s.on(r -> praise(r, false), "api/article/unpraise.do");
        s.on(r -> {
            Map<String, Long> praisers = new LinkedHashMap<>(st.praises.of(str(article(r), "articleId")));
            // Keys starting with "uuid:" are removed from a copy, so only ids that name users
            // reach related; praiseCount still counts them.
            praisers.keySet().removeIf(who -> who.startsWith("uuid:"));
            return related(praisers, r);
        }, "api/article/praiseList.do");
        s.on(r -> obj("total", st.praises.of(str(article(r), "articleId")).size()), "api/article/praiseCount.do");
        s.on(r -> {
            JsonObject a = article(r);
            // The article's topic is the holder, so the topic's maker can also delete a reply.
            mayDelete(r, a, find(st.topics, "topicId", str(a, "topicId")));
            st.removeArticle(a);
            return null;
        }, "api/article/delete.do");
        s.on(r -> {
            // Every param is stored as sent, and the reporter is r.user, which is null for a
            // logged-out caller; both paths share this handler.
            st.reports.add(obj("type", r.s("type"), "sourceId", r.s("sourceId"), "tuid", r.s("tuid"),
                    "remark", r.s("remark"), "userId", r.user));
            return null;
        }, "api/report/add.do", "api/im/report.do");
        s.on(r -> {
            String id = str(article(r), "articleId");
            // Not sorted: comments come in the order st.comments holds them.
            return page(st.comments.stream().filter(c -> str(c, "articleId").equals(id)), r, c -> st.comment(c, r));
        }, "api/comment/list.do");
        s.on(this::addComment, "api/comment/add.do");
    }

    /** A reply in a topic (multipart, optional image); tells the topic's maker and followers. */
    private Object addArticle(Req r) {
        JsonObject t = topic(r.s("topicId"));
        String me = me(r), topicId = str(t, "topicId"), img = upload(r);
        // With an image the text may be empty (limit); without one it must not be (text, -1).
        String content = img.isEmpty() ? text(r, "content", MAX_TEXT) : limit(r, "content", MAX_TEXT);
        JsonObject a = newArticle(r, content, "topicId", t.get("topicId"), "img", img);
        // The topic takes the reply's time as updatedTime, which moves it up in every list sorted
        // by updatedTime.
        t.addProperty("updatedTime", num(a, "createdTime"));
        // The topic's maker gets a topicReplyMy notice and each follower a topicReplyFollow
        // notice, all from the replier; the maker is told even about their own reply.
        st.msg(str(t, "createdUserId"), "topicReplyMy", me, null);
        st.topicFollows.to(topicId).keySet().forEach(uid -> st.msg(uid, "topicReplyFollow", me, null));
        // Event 4, 5 or 6 from topic type 0, 1 or 2, with the reply's id attached so friendNews
        // can show its content.
        st.event((int) num(t, "type") + 4, me, topicId, str(t, "groupId"), str(a, "articleId"));
        return vo(st.article(a, r));
    }

    private Object praise(Req r, boolean on) {
        // Praise needs r.who(), not a session. A null who fails with -597, while a caller with a
        // who but no r.user can still praise, though no notice is sent then.
        String who = r.who();
        if (who == null) {
            throw new Fail(-597, "请先登录");
        }
        JsonObject a = article(r);
        String id = str(a, "articleId");
        // add reports whether the praise is new, so praising twice notifies the author once. The
        // notice kind depends on whether the article belongs to a poem (poemId > 0).
        if (on && st.praises.add(id, who, st.now()) && r.user != null) {
            st.msg(str(a, "createdUserId"), num(a, "poemId") > 0 ? "poemPraiseCount" : "praiseCount", r.user,
                    obj("articleId", a.get("articleId")));
        } else if (!on) {
            st.praises.remove(id, who);
        }
        return null;
    }

    /** A comment, optionally replying to another (commentId); no repeats, at most 500 characters. */
    private Object addComment(Req r) {
        String me = me(r);
        // The replied-to comment is looked up by commentId among all comments; when none matches,
        // ref is null and refNickname stays "".
        JsonObject a = article(r), ref = find(st.comments, "commentId", r.s("commentId"));
        String id = str(a, "articleId"), content = text(r, "content", MAX_COMMENT);
        // A repeat is the same caller posting the same trimmed content on the same article, which
        // fails with -549; the same text on another article is allowed.
        if (st.comments.stream().anyMatch(c -> str(c, "articleId").equals(id)
                && str(c, "createdUserId").equals(me) && str(c, "content").equals(content))) {
            throw new Fail(-549, "请勿重复评论");
        }
        JsonObject c = obj("commentId", st.id(), "articleId", a.get("articleId"), "content", content,
                "refNickname", ref == null ? "" : str(st.user(str(ref, "createdUserId")), "nickname"),
                "createdUserId", me, "createdTime", st.now());
        st.comments.add(c);
        // Articles with a poemId use the poem kinds. The article's author is told, and the
        // replied-to commenter too unless they are that author, so nobody gets the same notice
        // twice.
        String kind = num(a, "poemId") > 0 ? "poemCommentCount" : "commentCount";
        st.msg(str(a, "createdUserId"), kind, me, obj("commentId", c.get("commentId")));
        if (ref != null && !str(ref, "createdUserId").equals(str(a, "createdUserId"))) {
            st.msg(str(ref, "createdUserId"), kind, me, obj("commentId", c.get("commentId")));
        }
        return vo(st.comment(c, r));
    }

    // ---- poem articles (topicType 3) and recitations (topicType 4)

    private Stream<JsonObject> poemArticles(int type) {
        // Articles by topicType: 3 for poem articles and 4 for recitations, as addPoemArticle and
        // addPoemAudio set them; topic replies are stored with no topicType.
        return st.articles.stream().filter(a -> num(a, "topicType") == type);
    }

    private void poemArticles(StubServer s) {
        s.on(r -> page(poemArticles(3).sorted(NEWEST), r, a -> st.article(a, r)), "api/article/poemAllArticleList.do");
        // Every recitation, or those of one poem when poemId is given.
        s.on(r -> page(poemArticles(4).filter(a -> r.s("poemId").isEmpty() || str(a, "poemId").equals(r.s("poemId")))
                .sorted(NEWEST), r, a -> st.article(a, r)), "api/audio/poemAllAudioList.do");
        // Only poemId is matched, so both poem articles and recitations of the poem appear here.
        s.on(r -> page(sorted(st.articles.stream().filter(a -> str(a, "poemId").equals(r.s("poemId"))),
                r.i("sort", 2)), r, a -> st.article(a, r)), "api/article/poemArticleList.do");
        s.on(r -> {
            JsonArray l = new JsonArray();
            // Up to three of the poem's articles with at least one praise, most praised first
            // (sort 1), as a bare array without paging.
            sorted(st.articles.stream().filter(a -> str(a, "poemId").equals(r.s("poemId"))
                    && !st.praises.of(str(a, "articleId")).isEmpty()), 1).limit(3).forEach(a -> l.add(st.article(a, r)));
            return l;
        }, "api/article/poemArticleWonderList.do");
        s.on(r -> obj("count", st.articles.stream().filter(a -> str(a, "poemId").equals(r.s("poemId"))).count()),
                "api/article/getPoemArticleCount.do");
        s.on(r -> vo(st.article(newArticle(r, text(r, "content", MAX_TEXT), "poemId", r.i("poemId", 0),
                "topicType", 3), r)), "api/article/addPoemArticle.do");
        s.on(r -> {
            // me(r) runs before upload, so a logged-out request stores no file. A request with no
            // audio fails with -1, and the text may be empty.
            me(r);
            String audio = upload(r);
            if (audio.isEmpty()) {
                throw new Fail(-1, "没有收到录音");
            }
            return vo(st.article(newArticle(r, limit(r, "content", MAX_TEXT), "poemId", r.i("poemId", 0),
                    "topicType", 4, "audio", audio), r));
        }, "api/article/addPoemAudio.do");
        s.on(r -> {
            String uid = fuid(r);
            return page(poemArticles(4).filter(a -> str(a, "createdUserId").equals(uid)).sorted(NEWEST), r,
                    a -> st.article(a, r));
        }, "api/audio/pubList.do", "api/audio/userPubList.do");
        s.on(r -> {
            // Counts a play by raising the article's view; no session is needed.
            inc(article(r), "view");
            return null;
        }, "api/audio/dot.do");
        s.on(r -> {
            Map<String, Long> reciters = new LinkedHashMap<>();
            // Counts recitations per author, so related lists the most prolific reciters first.
            poemArticles(4).forEach(a -> reciters.merge(str(a, "createdUserId"), 1L, Long::sum));
            return related(reciters, r);
        }, "api/reciterecom/list.do");
    }

    // ---- groups and group chat

    private void groups(StubServer s) {
        // Member count per group; callers reverse it to put the biggest group first.
        Comparator<JsonObject> hot = Comparator.comparingInt(g -> st.members.of(str(g, "groupId")).size());
        // Sort 1 lists by members, and any other value lists newest first.
        s.on(r -> page(st.groups.stream().sorted(r.i("sort", 2) == 1 ? hot.reversed() : NEWEST), r,
                g -> st.group(g, r)), "api/group/list.do");
        s.on(r -> {
            String uid = fuid(r);
            return page(st.groups.stream().filter(g -> st.members.has(str(g, "groupId"), uid)).sorted(NEWEST), r,
                    g -> st.group(g, r));
        }, "api/group/joinGroupList.do");
        s.on(r -> {
            String uid = fuid(r);
            return page(st.groups.stream().filter(g -> str(g, "createdUserId").equals(uid)).sorted(NEWEST), r,
                    g -> st.group(g, r));
        }, "api/group/ownGroupList.do");
        s.on(r -> st.group(group(r.s("groupId")), r), "api/group/get.do");
        s.on(r -> {
            String id = str(group(r.s("groupId")), "groupId");
            // The whole chain is reversed: pinned topics (top 1) come first, then later topTime,
            // then later updatedTime.
            return page(st.topics.stream().filter(t -> str(t, "groupId").equals(id))
                    .sorted(by("top").thenComparing(by("topTime")).thenComparing(by("updatedTime")).reversed()), r,
                    t -> st.topic(t, r));
        }, "api/group/topicList.do");
        s.on(r -> {
            String me = me(r), id = str(group(r.s("groupId")), "groupId");
            // add reports a new membership, so only the first join records event 7; joining again
            // changes nothing.
            if (st.members.add(id, me, st.now())) {
                st.event(7, me, "", id, "");
            }
            return null;
        }, "api/group/join.do");
        s.on(r -> {
            // owned(r, false) requires membership (-548), and the owner may not leave (-1).
            JsonObject g = owned(r, false);
            if (str(g, "createdUserId").equals(r.user)) {
                throw new Fail(-1, "圈主不能退出圈子");
            }
            st.members.remove(str(g, "groupId"), r.user);
            return null;
        }, "api/group/quit.do");
        s.on(r -> {
            st.removeGroup(owned(r, true));
            return null;
        }, "api/group/delete.do");
        s.on(r -> {
            JsonObject t = topic(r.s("topicId"));
            // The topic's own groupId overwrites the param, so owned checks the owner of that
            // topic's group, whatever groupId was sent. top is stored from the param (0 unpins),
            // and topTime is refreshed either way.
            r.p.put("groupId", str(t, "groupId"));
            owned(r, true);
            t.addProperty("top", r.i("top", 0));
            t.addProperty("topTime", st.now());
            return null;
        }, "api/group/top.do");
        s.on(r -> related(st.members.of(str(group(r.s("groupId")), "groupId")), r), "api/group/memberList.do");
        s.on(this::saveGroup, "api/group/add.do", "api/group/update.do");
        s.on(r -> {
            JsonObject g = group(r.s("groupId"));
            // Needs no session; role is then -2.
            return obj("role", role(g, r.user), "memberCount", st.members.of(str(g, "groupId")).size());
        }, "api/im/getGroupInfo.do");
        s.on(r -> {
            JsonArray l = new JsonArray();
            // The size param caps the count, default 3. lastReplyTime is the latest updatedTime
            // among the group's topics, or the group's createdTime when it has none.
            st.groups.stream().sorted(hot.reversed()).limit(r.i("size", 3)).forEach(g -> {
                String id = str(g, "groupId");
                l.add(obj("groupId", g.get("groupId"), "name", str(g, "name"), "img", str(g, "img"),
                        "description", str(g, "description"), "memberCount", st.members.of(id).size(),
                        "role", role(g, r.user), "lastReplyTime", st.topics.stream()
                                .filter(t -> str(t, "groupId").equals(id)).mapToLong(t -> num(t, "updatedTime"))
                                .max().orElse(num(g, "createdTime"))));
            });
            return l;
        }, "api/im/getHotGroupList.do");
        s.on(r -> 1, "api/im/isSupIm.do");
        s.on(r -> {
            // The application's groupId overwrites the param, so only that group's owner may
            // decide. op 1 adds the applicant as a member and any other op refuses. The
            // application is removed either way, so it is answered once.
            JsonObject apply = must(find(st.applies, "applyId", r.s("applyId")), -1, "申请不存在");
            r.p.put("groupId", str(apply, "groupId"));
            owned(r, true);
            if (r.i("op", 0) == 1) {
                st.members.add(str(apply, "groupId"), str(apply, "userId"), st.now());
            }
            st.applies.remove(apply);
            return null;
        }, "api/im/approveJoinGroup.do");
    }

    /** The group of param groupId for the session user: its owner when owner is set, else a member. */
    private JsonObject owned(Req r, boolean owner) {
        String me = me(r);
        JsonObject g = group(r.s("groupId"));
        if (owner ? !str(g, "createdUserId").equals(me) : !st.members.has(str(g, "groupId"), me)) {
            throw new Fail(-548, owner ? "只有圈主可以操作" : "你不在这个圈子里");
        }
        return g;
    }

    /** Group-chat role: 1 owner, 0 member, -1 not a member, -2 not logged in. */
    private int role(JsonObject g, String uid) {
        // Example: the group's maker gets 1 even though saveGroup also made them a member, because
        // the owner test comes first.
        return uid == null ? -2 : str(g, "createdUserId").equals(uid) ? 1
                : st.members.has(str(g, "groupId"), uid) ? 0 : -1;
    }

    /** Creates a group (its maker joins it) or updates one's name, description and cover (multipart img). */
    private Object saveGroup(Req r) {
        // One handler serves add and update, told apart by the path: update requires the group's
        // owner, while add makes a group with the caller as its first member. The name is checked
        // (-1 empty, -530 over 20) before either branch.
        String me = me(r), name = text(r, "name", 20), img = upload(r);
        JsonObject g = r.path.endsWith("update.do") ? owned(r, true) : null;
        if (g == null) {
            g = obj("groupId", st.id(), "status", 2, "img", "", "createdUserId", me, "createdTime", st.now());
            st.groups.add(g);
            st.members.add(str(g, "groupId"), me, st.now());
        }
        g.addProperty("name", name);
        // The description is capped at MAX_COMMENT and replaced on every save; the cover changes
        // only when a new one was uploaded.
        g.addProperty("description", limit(r, "description", MAX_COMMENT));
        if (!img.isEmpty()) {
            g.addProperty("img", img);
        }
        return null;
    }

    // ---- messages

    private void messages(StubServer s) {
        s.on(r -> {
            String me = me(r);
            JsonObject o = new JsonObject();
            // One count per kind in State.KINDS: the messages to the caller of that kind whose
            // read flag is still false.
            for (String kind : State.KINDS) {
                o.addProperty(kind, st.msgs.stream().filter(m -> str(m, "to").equals(me)
                        && str(m, "kind").equals(kind) && !m.get("read").getAsBoolean()).count());
            }
            return o;
        }, "api/message/getMsgInfo.do");
        s.on(r -> messages(r, "commentCount", this::commentMsg), "api/message/commentMsgList.do");
        s.on(r -> messages(r, "poemCommentCount", this::commentMsg), "api/message/poemCommentMsgList.do");
        s.on(r -> messages(r, "praiseCount", this::praiseMsg), "api/message/praiseMsgList.do");
        s.on(r -> messages(r, "poemPraiseCount", this::praiseMsg), "api/message/poemPraiseMsgList.do");
        // Each message becomes the follower as st.related shows them, with the message's time.
        s.on(r -> messages(r, "fansCount", m -> st.related(str(m, "from"), num(m, "createdTime"), r.user)),
                "api/message/fansMsgList.do");
        s.on(r -> messages(r, "topicAudit", m -> {
            if (num(m, "tp") == 4) { // a new fan: who, and what the notice says
                JsonObject fan = fan(m, 4, r.user);
                fan.addProperty("msg", str(fan, "nickname") + "关注了你");
                return fan;
            }
            // Other topicAudit messages are audit notices; one whose topic was deleted is dropped.
            JsonObject t = find(st.topics, "topicId", str(m, "topicId"));
            return t == null ? null : obj("tp", num(m, "tp"), "pass", num(m, "pass"), "topicId", t.get("topicId"),
                    "topicTitle", str(t, "title"), "topicDesc", str(t, "description"), "msg", "");
        }), "api/message/othersMsgList.do");
        s.on(r -> {
            String me = me(r);
            // Follow notices as tp 81, newest first, then pending join applications to groups the
            // caller owns as tp 82, in st.applies order; both are joined before paging. Unlike the
            // other lists, reading this one clears no count.
            Stream<JsonObject> follows = st.msgs.stream()
                    .filter(m -> str(m, "to").equals(me) && str(m, "kind").equals("fansCount")).sorted(NEWEST)
                    .map(m -> fan(m, 81, me));
            Stream<JsonObject> joins = st.applies.stream().filter(a -> me.equals(str(find(st.groups, "groupId",
                    str(a, "groupId")), "createdUserId"))).map(a -> {
                        JsonObject u = st.user(str(a, "userId"));
                        return obj("tp", 82, "applyId", str(a, "applyId"), "userId", str(a, "userId"),
                                "nickname", str(u, "nickname"), "portrait", str(u, "portrait"),
                                "sportrait", str(u, "sportrait"),
                                "groupName", str(find(st.groups, "groupId", str(a, "groupId")), "name"));
                    });
            return page(Stream.concat(follows, joins), r, o -> o);
        }, "api/message/imMsgList.do");
    }

    /** The follower that a message is from, as the app reads a user, with the message type tp. */
    private JsonObject fan(JsonObject m, int tp, String viewer) {
        JsonObject fan = st.related(str(m, "from"), num(m, "createdTime"), viewer);
        fan.addProperty("tp", tp);
        return fan;
    }

    /** The session user's messages of one kind, newest first; reading them clears their count. */
    private JsonArray messages(Req r, String kind, Function<JsonObject, JsonObject> view) {
        String me = me(r);
        // read clears the kind's unread count before listing, but the list still holds read
        // messages. Views that answer null, for records deleted since, are dropped before paging,
        // so pages stay full.
        st.read(me, kind);
        return page(st.msgs.stream().filter(m -> str(m, "to").equals(me) && str(m, "kind").equals(kind))
                .sorted(NEWEST).map(view).filter(Objects::nonNull), r, m -> m);
    }

    private JsonObject commentMsg(JsonObject m) {
        // The comment and its article must both still exist, else null. topicType comes from the
        // topic when the article is a reply, else from the article's own topicType (3 or 4).
        JsonObject c = find(st.comments, "commentId", str(m, "commentId"));
        JsonObject a = c == null ? null : find(st.articles, "articleId", str(c, "articleId"));
        if (a == null) {
            return null;
        }
        JsonObject t = find(st.topics, "topicId", str(a, "topicId"));
        return st.created(obj("commentId", c.get("commentId"), "content", str(c, "content"),
                "refNickname", str(c, "refNickname"), "articleId", a.get("articleId"), "articleContent",
                str(a, "content"), "articleImg", str(a, "img"), "poemId", num(a, "poemId"),
                "topicType", t != null ? num(t, "type") : num(a, "topicType"), "createdTime", num(c, "createdTime")),
                str(c, "createdUserId"));
    }

    private JsonObject praiseMsg(JsonObject m) {
        // createdUserId is the praiser, the message's from, not the article's author; createdTime
        // is when the praise was sent.
        JsonObject a = find(st.articles, "articleId", str(m, "articleId"));
        if (a == null) {
            return null;
        }
        JsonObject t = find(st.topics, "topicId", str(a, "topicId"));
        return st.created(obj("articleId", a.get("articleId"), "content", str(a, "content"), "img", str(a, "img"),
                "poemId", num(a, "poemId"), "topicType", t != null ? num(t, "type") : num(a, "topicType"),
                "createdUserId", str(m, "from"), "createdTime", num(m, "createdTime")), str(m, "from"));
    }

    // ---- poems, audio, stats, sharing

    private JsonObject poem(String id) {
        return find(st.poems, "id", id);
    }

    private void poems(StubServer s) {
        s.on(r -> st.seed.get("cover"), "api/recommend/cover.do");
        s.on(r -> st.seed.get("banners"), "api/recommend/list.do");
        s.on(r -> {
            JsonArray l = new JsonArray();
            // Each id in seed.json's recommend array is looked up among st.poems, and the answer
            // keeps that order.
            st.seed.getAsJsonArray("recommend").forEach(id -> {
                JsonObject p = poem(id.getAsString());
                l.add(obj("poemId", num(p, "id"), "mingcheng", str(p, "mingcheng"), "chaodai", str(p, "chaodai"),
                        "zuozhe", str(p, "zuozhe"), "zhaiyao", str(p, "zhaiyao")));
            });
            return l;
        }, "api/recommend/list.do@api");
        s.on(r -> {
            String id = r.s("id");
            // sign must be the hex MD5 of the id followed by either of two fixed suffixes, in any
            // letter case, or the answer is -403 before any lookup; an unknown id then gives -404.
            if (!r.s("sign").equalsIgnoreCase(md5(id + "YOUR_SIGN_SALT"))
                    && !r.s("sign").equalsIgnoreCase(md5(id + "SIGN_SALT_PLACEHOLDER"))) {
                throw new Fail(-403, "签名错误");
            }
            JsonObject p = must(poem(id), -404, "没有这首诗");
            return obj("yuanwen", str(p, "yuanwen"), "mingcheng", str(p, "mingcheng"), "zuozhe", str(p, "zuozhe"),
                    "chaodai", str(p, "chaodai"), "zhaiyao", str(p, "zhaiyao"));
        }, "api/poem/get.do");
        s.on(r -> {
            JsonObject audios = new JsonObject();
            // poemIds is split on commas and each part trimmed, so "12, 34" gives keys "12" and
            // "34". Each poem with a recitation gets its most praised one, newest first on a tie;
            // poems without one are left out of audios.
            for (String id : r.s("poemIds").split(",")) {
                sorted(poemArticles(4).filter(a -> str(a, "poemId").equals(id.trim())), 1).findFirst().ifPresent(a ->
                        audios.add(id.trim(), obj("audio", str(a, "audio"),
                                "createdNickname", str(st.user(str(a, "createdUserId")), "nickname"))));
            }
            return obj("audios", audios);
        }, "api/poem/audioList");
        s.on(r -> {
            // Counts calls per action value; nothing else is stored.
            st.stats.merge(r.s("action"), 1, Integer::sum);
            return null;
        }, "api/stat/dot.do");
        s.on(r -> {
            String uri = upload(r);
            // Unlike the other uploads, a missing file is an error here (-1); no session is
            // needed.
            if (uri.isEmpty()) {
                throw new Fail(-1, "没有收到图片");
            }
            return obj("uri", uri);
        }, "api/share/upload.do");
    }

    // ---- favourites sync (section 7.2): entries with versions per user, metadata and parent

    private void sync(StubServer s) {
        s.on(r -> {
            int ver = r.i("ver", 0);
            JsonArray l = new JsonArray();
            // Entries are kept per scope, keyed userId|metadata|parentId. Example: ver 3 returns
            // the scope's entries with ver 4 and up, lowest first, and an unknown scope gives an
            // empty array. Only the latest copy of each id is kept, so an item changed twice shows
            // once, with its last version.
            st.sync.getOrDefault(r.s("userId") + "|" + r.s("metadata") + "|" + r.s("parentId"), Map.of()).values()
                    .stream().filter(e -> num(e, "ver") > ver).sorted(by("ver")).forEach(l::add);
            return l;
        }, "api/data/list.do");
        s.on(this::syncData, "api/data/sync.do");
    }

    /** Stores each posted op under a new version of its folder list or item list; answers the last versions. */
    private Object syncData(Req r) {
        String user = r.s("userId");
        Map<String, JsonObject> touched = new LinkedHashMap<>();
        try {
            if (user.isEmpty()) {
                throw new IllegalStateException("no userId");
            }
            // data is a JSON array of tables, each with a metadata name and an objects array.
            for (JsonElement table : JsonParser.parseString(r.s("data")).getAsJsonArray()) {
                String meta = str(table.getAsJsonObject(), "metadata");
                for (JsonElement e : table.getAsJsonObject().getAsJsonArray("objects")) {
                    // Each object is copied, stripped of utime and stamped with ver before it is
                    // stored.
                    JsonObject o = e.getAsJsonObject().deepCopy();
                    // An object without parent_id sits at the user's top level, scoped under the
                    // user id itself.
                    String parent = o.has("parent_id") ? str(o, "parent_id") : user, scope = user + "|" + meta + "|" + parent;
                    // Versions count up per scope from 1. Example: a scope at version 2 that
                    // receives two objects stores them as 3 and 4, and its maxVer in the answer is
                    // 4, because touched keeps the last put per scope.
                    int ver = st.syncVer.merge(scope, 1, Integer::sum);
                    o.remove("utime");
                    o.addProperty("ver", ver);
                    // Keyed by id, so a second op on the same id replaces the earlier entry
                    // instead of adding one.
                    st.sync.computeIfAbsent(scope, k -> new LinkedHashMap<>()).put(str(o, "id"), o);
                    touched.put(scope, obj("metadata", meta, "maxVer", ver, "parentId", parent));
                }
            }
        } catch (JsonParseException | IllegalStateException | NullPointerException e) {
            // Malformed JSON, a missing userId, a non-array table list or a missing objects array
            // all surface as -555.
            throw new Fail(-555, "数据格式错误");
        }
        // One entry per scope touched, in first-touch order.
        return touched.values();
    }
}
