// Replaces the app's JSON-RPC backend (POST /v4/rpc): devices, accounts, badges, events, check-in, attendees, timeline, polls, chat, notifications, briefcases, ads, recent items, tickets.
package stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

import static stubserver.ReplacementServer.MAPPER;
import static stubserver.ReplacementServer.node;
import static stubserver.ReplacementServer.obj;

/**
 * Every call but device.register needs a known X-Device-Id; X-Event-Id is the event of the call.
 * Ids of content, messages and stories, and all revs, come from one counter as zero-padded
 * numbers, so that newer compares greater as a string. Paged lists hold PAGE items from the
 * cursor (an id, the start key) down, the next cursor being the first id not given and "0" after
 * the last page;
 * incremental lists hold up to PAGE items whose rev is greater than the one given.
 */
public class Backend {

    static final int PAGE = 10;

    /** An RPC error; its message is what the app compares. */
    static class Fail extends RuntimeException {
        Fail(String message) {
            super(message);
        }
    }

    public static class Profile {
        public String id, email, password;
        public boolean banned;
        public Map<String, String> social = new LinkedHashMap<>();
        public Map<String, String> settings = new LinkedHashMap<>();
    }

    public static class Badge {
        public String id, rev, profile;
        public ObjectNode attrs;
        public Map<String, Boolean> settings = new LinkedHashMap<>();
    }

    /** A profile in one event, shown by a badge. */
    public static class Attendee {
        public String id, rev, event, profile, badge;
        public boolean checkedIn, banned;
        public Date createdAt;
    }

    /** A "post", "photo", "photos" group, "poll" or "reply"; text is a post's text, a photo's title, a poll's question. */
    public static class Content {
        public String id, rev, event, type, owner, parent, text, url, hiddenBy;
        public boolean hidden, isPublic;
        public Date createdAt;
        public List<String> options;
        public final List<String> likes = new ArrayList<>();
        public final List<String> children = new ArrayList<>();
        public final Set<String> reports = new LinkedHashSet<>();
        public final Map<String, long[]> votes = new HashMap<>();
    }

    public static class Message {
        public String id, event, from, to, text;
        public Date createdAt;
    }

    /**
     * actor (an attendee) did verb ("like", "reply") making object on target (a content id); recipient is the target owner's
     * profile. A reply's object id is "target/reply", as the app reads a pushed item id.
     */
    public static class Story {
        public String id, event, recipient, actor, verb, object, target;
        public Date createdAt;
    }

    public static class Ticket {
        public String event, order, email, barcode, name, usedBy;
    }

    /** device id -> logged-in profile id (null when logged out); push registration ids by device. */
    public final Map<String, String> devices = new HashMap<>();
    public final Map<String, String> pushIds = new HashMap<>();
    public final Map<String, Profile> profiles = new LinkedHashMap<>();
    public final Map<String, Badge> badges = new LinkedHashMap<>();
    public final Map<String, Attendee> attendees = new LinkedHashMap<>();
    public final Map<String, Content> contents = new LinkedHashMap<>();
    public final List<Message> messages = new ArrayList<>();
    public final List<Story> stories = new ArrayList<>();
    public final List<Ticket> tickets = new ArrayList<>();
    public final List<ObjectNode> ads = new ArrayList<>();
    /** owner (profile id, or "device:" + id when logged out) -> briefcase id -> briefcase. */
    public final Map<String, Map<String, ObjectNode>> briefcases = new HashMap<>();
    /** lower-case email -> password reset pin. */
    public final Map<String, String> pins = new HashMap<>();
    final Map<String, JsonNode> events = new LinkedHashMap<>();

    private final ReplacementServer server;
    private final Random random = new Random();
    private long seq;
    private String device, event;
    /** The X-Event-Id of app-level calls; their notifications and chat cover every event. */
    private final String appStage;

    Backend(JsonNode seed, ReplacementServer server) {
        this.server = server;
        appStage = "s_" + seed.get("appId").asText();
        for (JsonNode e : seed.get("events")) events.put(e.get("id").asText(), e);
        for (JsonNode p : seed.get("profiles")) put(profiles, p, Profile.class);
        for (JsonNode b : seed.get("badges")) put(badges, b, Badge.class).rev = next();
        for (JsonNode a : seed.get("attendees")) put(attendees, a, Attendee.class).rev = next();
        for (JsonNode t : seed.get("tickets")) tickets.add(MAPPER.convertValue(t, Ticket.class));
        for (JsonNode c : seed.get("timeline")) seedContent(c);
        for (JsonNode m : seed.get("chat")) {
            Message message = MAPPER.convertValue(m, Message.class);
            message.id = next();
            messages.add(message);
        }
        for (JsonNode a : seed.get("ads")) {
            ObjectNode ad = a.deepCopy();
            ad.put("rev", next());
            JsonNode target = target(events.get(ad.get("event").asText()), ad.path("target").asText());
            if (target != null) ad.set("entities", obj("target", target));
            ads.add(ad);
        }
    }

    private static <T> T put(Map<String, T> map, JsonNode seed, Class<T> type) {
        T item = MAPPER.convertValue(seed, type);
        map.put(seed.get("id").asText(), item);
        return item;
    }

    private void seedContent(JsonNode s) {
        String type = s.get("type").asText();
        Date at = ReplacementServer.date(s.get("createdAt"));
        Content c = add(s.get("event").asText(), type, s.path("owner").asText(null), null, s.path("text").asText(null), null, at);
        for (JsonNode photo : s.path("photos")) {
            Content p = add(c.event, "photo", c.owner, c.id, photo.get("title").asText(), photo.get("url").asText(), at);
            c.children.add(p.id);
            seedReactions(p, photo, at);
        }
        if (type.equals("poll")) {
            c.options = Arrays.asList(MAPPER.convertValue(s.get("options"), String[].class));
            c.isPublic = s.path("isPublic").asBoolean();
            s.path("votes").fields().forEachRemaining(v -> c.votes.put(v.getKey(), new long[]{v.getValue().asInt(), at.getTime()}));
        }
        c.hidden = s.has("hiddenBy");
        c.hiddenBy = s.path("hiddenBy").asText(null);
        seedReactions(c, s, at);
    }

    private void seedReactions(Content c, JsonNode s, Date at) {
        for (JsonNode liker : s.path("likes")) like(c, attendees.get(liker.asText()), at);
        for (JsonNode r : s.path("replies")) reply(c, attendees.get(r.get("owner").asText()), r.get("text").asText(), ReplacementServer.date(r.get("createdAt")));
    }

    String next() {
        return String.format("%010d", ++seq);
    }

    // --- JSON-RPC ---

    ReplacementServer.Res handle(ReplacementServer.Req req) throws IOException {
        JsonNode body = MAPPER.readTree(req.body);
        String deviceId = req.header("X-Device-Id"), eventId = req.header("X-Event-Id");
        if (!body.isArray()) {
            return ReplacementServer.Res.json(200, answer(body, deviceId, eventId));
        }
        ArrayNode answers = MAPPER.createArrayNode();
        for (JsonNode call : body) {
            answers.add(answer(call, deviceId, eventId));
        }
        return ReplacementServer.Res.json(200, answers);
    }

    private synchronized ObjectNode answer(JsonNode call, String deviceId, String eventId) {
        device = deviceId;
        event = eventId;
        ObjectNode answer = obj("jsonrpc", "2.0");
        try {
            answer.set("result", node(call(call.path("method").asText(), call.path("params"))));
        } catch (Fail e) {
            answer.set("error", obj("code", -32000, "message", e.getMessage()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            answer.set("error", obj("code", -32603, "message", String.valueOf(e)));
        }
        answer.set("id", call.get("id"));
        return answer;
    }

    private static String text(JsonNode params, int i) {
        JsonNode value = params.path(i);
        return value.isMissingNode() || value.isNull() ? null : value.asText();
    }

    private Object call(String method, JsonNode p) {
        if (method.equals("device.register")) {
            String id = "dev" + next();
            devices.put(id, null);
            return id;
        }
        if (device == null || !devices.containsKey(device)) throw new Fail("Unknown device");
        Content c;
        switch (method) {
            case "device.subscribe":
                pushIds.put(device, text(p, 1));
                return "ok";
            case "event.list":
                return eventList();
            case "device.login":
                return login(p);
            case "device.loginIntoProfile":
                return emailLogin(text(p, 1), text(p, 2));
            case "device.createProfile":
                if (byEmail(text(p, 1)) != null) throw new Fail("Email is already used");
                Profile created = newProfile();
                setEmail(created, text(p, 1), text(p, 2));
                devices.put(device, created.id);
                return obj("action", "register");
            case "profile.connect":
                return connect(p);
            case "profile.disconnect":
                return disconnect(text(p, 0));
            case "profile.settings":
                me().settings.put(text(p, 0), text(p, 1));
                return "ok";
            case "badge.settings":
                Badge badge = myBadge(text(p, 0));
                badge.settings.put(text(p, 1), p.path(2).asBoolean());
                touch(badge);
                return "ok";
            case "device.logout":
                devices.put(device, null);
                return "ok";
            case "profile.me":
                return profileJson(me());
            case "badge.list":
                List<ObjectNode> mine = new ArrayList<>();
                for (Badge b : badges.values()) if (b.profile.equals(me().id)) mine.add(badgeJson(b));
                return obj("items", mine);
            case "badge.new":
                Badge fresh = new Badge();
                fresh.id = "b" + next();
                fresh.profile = me().id;
                badges.put(fresh.id, fresh);
                return saveBadge(fresh, p, 0);
            case "badge.save":
                return saveBadge(myBadge(text(p, 0)), p, 2);
            case "event.checkin":
                return checkin(text(p, 0), false);
            case "event.checkout":
                Attendee out = me(event);
                out.checkedIn = false;
                out.rev = next();
                return "ok";
            case "attendee.all":
                TreeMap<String, Object> byRev = new TreeMap<>();
                for (Attendee a : attendees.values()) if (a.event.equals(event)) byRev.put(a.rev, a);
                return since(byRev, text(p, 0));
            case "attendee.me":
                return attendeeJson(me(event));
            case "attendee.fetch":
                if (!attendees.containsKey(text(p, 0))) throw new Fail("Attendee not found");
                return attendeeJson(attendees.get(text(p, 0)));
            case "recent.attendees":
                return recentAttendees();
            case "chat.send":
                return chatSend(myBadge(text(p, 0)), text(p, 1), text(p, 2));
            case "chat.fetch":
                return chatFetch(text(p, 0));
            case "content.post.create":
                c = add(event, "post", me(event).id, null, text(p, 0), null, new Date());
                return new String[]{c.id, c.rev};
            case "content.photo.create":
                Content group = add(event, "photos", me(event).id, null, null, null, new Date());
                c = add(event, "photo", group.owner, group.id, text(p, 0), text(p, 1), group.createdAt);
                group.children.add(c.id);
                return new String[]{c.id, c.rev};
            case "content.post.edit":
            case "content.photo.edit":
            case "content.editReply":
                c = mine(content(text(p, 0), method.equals("content.post.edit") ? "post" : method.equals("content.photo.edit") ? "photo" : "reply"));
                c.text = text(p, 2);
                touch(c);
                return new String[]{c.id, c.rev};
            case "timeline.fetch":
                TreeMap<String, Object> timeline = new TreeMap<>();
                for (Content t : contents.values()) {
                    if (t.event.equals(event) && Arrays.asList("post", "photos", "poll").contains(t.type)) timeline.put(t.id, t);
                }
                return page(timeline, text(p, 0));
            case "content.like":
                c = content(text(p, 0), "post", "photo");
                like(c, me(event), new Date());
                return c.id;
            case "content.unlike":
                return unlike(content(text(p, 0), "post", "photo"), me(event));
            case "content.post.fetchThread":
                return thread(content(text(p, 0), "post"));
            case "content.photo.fetchThread":
                return thread(content(text(p, 0), "photo"));
            case "content.replyTo":
                c = reply(content(text(p, 0), "post", "photo"), me(event), text(p, 1), new Date());
                return new String[]{c.id, c.rev};
            case "content.hide":
            case "content.unhide":
                c = mine(content(text(p, 0), "post", "photo", "reply"));
                c.hidden = method.equals("content.hide");
                c.hiddenBy = c.hidden ? "owner" : null;
                touch(c);
                return "ok";
            case "content.markAsInappropriate":
                content(text(p, 0), "post", "photo", "reply").reports.add(me().id);
                return "ok";
            case "activity.fetch":
                return activity(text(p, 0), text(p, 1));
            case "notify.fetch":
                TreeMap<String, Object> mineStories = new TreeMap<>();
                for (Story s : stories) if (s.recipient.equals(me().id) && (s.event.equals(event) || event.equals(appStage))) mineStories.put(s.id, s);
                return page(mineStories, text(p, 0));
            case "briefcase.save":
                ObjectNode briefcase = p.get(0).deepCopy();
                briefcase.put("rev", next());
                briefcases.computeIfAbsent(owner(), k -> new HashMap<>()).put(briefcase.get("id").asText(), briefcase);
                return new String[]{briefcase.get("id").asText(), briefcase.get("rev").asText()};
            case "briefcase.sync":
                TreeMap<String, Object> cases = new TreeMap<>();
                for (ObjectNode b : briefcases.getOrDefault(owner(), new HashMap<>()).values()) cases.put(b.get("rev").asText(), b);
                return since(cases, text(p, 0));
            case "recent.tweets":
                return recentTweets();
            case "recent.news":
                return recentNews();
            case "poll.vote":
                c = content(text(p, 0), "poll");
                int position = p.path(1).asInt();
                if (position < 1 || position > c.options.size()) throw new Fail("Invalid option");
                c.votes.put(me().id, new long[]{position, System.currentTimeMillis()});
                touch(c);
                return new String[]{c.id, String.valueOf(position)};
            case "eventbrite.verifyBarcode":
                return verify(ticket(null, null, text(p, 0)));
            case "eventbrite.verifyOrder":
                return verify(ticket(text(p, 0), text(p, 1), null));
            case "eventbrite.checkin":
                Ticket ticket = ticket(text(p, 1), text(p, 2), text(p, 3));
                if (ticket == null) throw new Fail("Ticket not found");
                if (ticket.usedBy != null) throw new Fail("Ticket already used");
                String[] checkedIn = checkin(text(p, 0), true);
                ticket.usedBy = me().id;
                return checkedIn;
            case "account.forgotPassword":
                if (byEmail(text(p, 0)) == null) throw new Fail("Email not found");
                // The pin is only kept in pins and sent nowhere, whereas a working password reset
                // has to deliver it to the account's owner.
                pins.put(text(p, 0).toLowerCase(), String.format("%06d", random.nextInt(1000000)));
                return "ok";
            case "account.resetPassword":
                String pin = pins.get(String.valueOf(text(p, 0)).toLowerCase());
                if (pin == null || !pin.equals(text(p, 1))) throw new Fail("Wrong reset code");
                byEmail(text(p, 0)).password = text(p, 2);
                pins.remove(text(p, 0).toLowerCase());
                return "ok";
            case "ads.all":
                TreeMap<String, Object> adsByRev = new TreeMap<>();
                for (ObjectNode ad : ads) if (ad.get("event").asText().equals(event)) adsByRev.put(ad.get("rev").asText(), ad);
                return since(adsByRev, text(p, 0));
            default:
                throw new Fail("Method not found: " + method);
        }
    }

    // --- accounts and badges ---

    private Profile me() {
        String id = devices.get(device);
        if (id == null) throw new Fail("Not logged in");
        return profiles.get(id);
    }

    /** The logged-in profile's checked-in attendee in the event. */
    private Attendee me(String eventId) {
        Attendee a = attendeeOf(me().id, eventId);
        if (a == null || !a.checkedIn) throw new Fail("Not checked in");
        return a;
    }

    private Attendee attendeeOf(String profile, String eventId) {
        for (Attendee a : attendees.values()) {
            if (a.profile.equals(profile) && a.event.equals(eventId)) return a;
        }
        return null;
    }

    /** The caller's attendee in the call's event, or null. */
    private Attendee viewer() {
        String profile = devices.get(device);
        return profile == null ? null : attendeeOf(profile, event);
    }

    private String owner() {
        String profile = devices.get(device);
        return profile != null ? profile : "device:" + device;
    }

    private Profile byEmail(String email) {
        for (Profile p : profiles.values()) {
            if (p.email != null && p.email.equalsIgnoreCase(email)) return p;
        }
        return null;
    }

    private Profile bySocial(String network, String socialId) {
        for (Profile p : profiles.values()) {
            if (socialId != null && socialId.equals(p.social.get(network))) return p;
        }
        return null;
    }

    private Profile newProfile() {
        Profile p = new Profile();
        p.id = "p" + next();
        profiles.put(p.id, p);
        return p;
    }

    private static void setEmail(Profile p, String email, String password) {
        p.email = email;
        p.password = password;
        p.social.put("brivivel", email);
    }

    /** device.login(network, socialId): the profile linked to that account, or a new one. */
    private ObjectNode login(JsonNode p) {
        Profile profile = bySocial(text(p, 0), text(p, 1));
        String action = "login";
        if (profile == null) {
            profile = newProfile();
            profile.social.put(text(p, 0), text(p, 1));
            action = "register";
        }
        devices.put(device, profile.id);
        return obj("action", action);
    }

    private ObjectNode emailLogin(String email, String password) {
        Profile profile = byEmail(email);
        if (profile == null) throw new Fail("Email not found");
        if (!profile.password.equals(password)) throw new Fail("wrong_email_pass");
        devices.put(device, profile.id);
        return obj("action", "login");
    }

    /** profile.connect(network, key) or ("brivivel", email, password). */
    private String connect(JsonNode p) {
        Profile me = me();
        Profile other = p.size() == 3 ? byEmail(text(p, 1)) : bySocial(text(p, 0), text(p, 1));
        if (other != null && other != me) {
            throw new Fail(p.size() == 3 ? "Email is already used" : "Social network is linked to another account");
        }
        if (p.size() == 3) setEmail(me, text(p, 1), text(p, 2));
        else me.social.put(text(p, 0), text(p, 1));
        return "ok";
    }

    private String disconnect(String network) {
        Profile me = me();
        if (me.social.containsKey(network) && me.social.size() == 1) {
            throw new Fail("Permission denied: the last login of a profile can not be removed");
        }
        me.social.remove(network);
        if (network.equals("brivivel")) me.email = me.password = null;
        return "ok";
    }

    private Badge myBadge(String id) {
        Badge b = badges.get(id);
        if (b == null || !b.profile.equals(me().id)) throw new Fail("Badge not found");
        return b;
    }

    private String[] saveBadge(Badge b, JsonNode p, int from) {
        b.attrs = obj("name", text(p, from), "icon", text(p, from + 1), "company", text(p, from + 2),
                "position", text(p, from + 3), "objective", text(p, from + 4));
        touch(b);
        return new String[]{b.id, b.rev};
    }

    /** A new badge rev; the attendees shown by it get new revs too. */
    private void touch(Badge b) {
        b.rev = next();
        for (Attendee a : attendees.values()) if (b.id.equals(a.badge)) a.rev = next();
    }

    // --- events, check-in, tickets ---

    private ObjectNode eventList() {
        String profile = devices.get(device);
        List<ObjectNode> items = new ArrayList<>();
        for (JsonNode e : events.values()) {
            Attendee a = profile == null ? null : attendeeOf(profile, e.get("id").asText());
            boolean hidden = e.path("hidden").asBoolean();
            items.add(obj("id", e.get("id"), "attended", a != null, "attendee", a == null ? null : attendeeJson(a),
                    "hidden", obj("status", hidden, "by", hidden ? "admin" : null)));
        }
        return obj("items", items);
    }

    /** Checks the caller in to the call's event with the badge; a first check-in to a ticketed event needs a ticket. */
    private String[] checkin(String badgeId, boolean ticketChecked) {
        JsonNode e = events.get(event);
        if (e == null) throw new Fail("Event not found");
        Badge b = myBadge(badgeId);
        Attendee a = attendeeOf(b.profile, event);
        if (a == null) {
            if (!ticketChecked && e.path("card").path("ticketing").path("settingsRequireLogin").asBoolean()) {
                throw new Fail("Ticket required");
            }
            a = new Attendee();
            a.id = "a" + next();
            a.event = event;
            a.profile = b.profile;
            a.createdAt = new Date();
            attendees.put(a.id, a);
        }
        a.badge = b.id;
        a.checkedIn = true;
        a.rev = next();
        return new String[]{a.id, a.rev};
    }

    /** The call event's ticket of that order and email, or with that barcode. */
    private Ticket ticket(String email, String order, String barcode) {
        for (Ticket t : tickets) {
            if (t.event.equals(event) && (t.order.equals(order) && t.email.equalsIgnoreCase(email) || t.barcode.equals(barcode))) {
                return t;
            }
        }
        return null;
    }

    /** [status, ticket holder]: "verified" (unused), "exists" (used by the caller), "used", "not found". */
    private Object[] verify(Ticket t) {
        if (t == null) return new Object[]{"not found", null};
        String status = t.usedBy == null ? "verified" : t.usedBy.equals(devices.get(device)) ? "exists" : "used";
        return new Object[]{status, obj("name", t.name, "email", t.email, "orderId", t.order, "barcode", t.barcode)};
    }

    // --- content ---

    private Content add(String eventId, String type, String owner, String parent, String text, String url, Date at) {
        Content c = new Content();
        c.id = next();
        c.rev = next();
        c.event = eventId;
        c.type = type;
        c.owner = owner;
        c.parent = parent;
        c.text = text;
        c.url = url;
        c.createdAt = at;
        contents.put(c.id, c);
        return c;
    }

    private Content content(String id, String... types) {
        Content c = contents.get(id);
        if (c == null || !Arrays.asList(types).contains(c.type)) throw new Fail("Content not found");
        return c;
    }

    private Content mine(Content c) {
        if (c.owner == null || !attendees.get(c.owner).profile.equals(me().id)) throw new Fail("Permission denied");
        return c;
    }

    /** A new rev for the content and the post, photo or group holding it. */
    private void touch(Content c) {
        for (Content at = c; at != null; at = contents.get(at.parent)) {
            at.rev = next();
        }
    }

    private void like(Content c, Attendee a, Date at) {
        if (!c.likes.contains(a.id)) {
            c.likes.add(a.id);
            touch(c);
            story(c, a, "like", c.id, at);
        }
    }

    private String unlike(Content c, Attendee a) {
        if (c.likes.remove(a.id)) {
            touch(c);
            stories.removeIf(s -> s.verb.equals("like") && s.target.equals(c.id) && s.actor.equals(a.id));
        }
        return c.id;
    }

    private Content reply(Content c, Attendee a, String text, Date at) {
        Content r = add(c.event, "reply", a.id, c.id, text, null, at);
        c.children.add(r.id);
        touch(r);
        story(c, a, "reply", c.id + "/" + r.id, at);
        return r;
    }

    /** A notification for the owner of c, unless the actor is the owner. */
    private void story(Content c, Attendee actor, String verb, String object, Date at) {
        String recipient = attendees.get(c.owner).profile;
        if (!recipient.equals(actor.profile)) {
            Story s = new Story();
            s.id = next();
            s.event = c.event;
            s.recipient = recipient;
            s.actor = actor.id;
            s.verb = verb;
            s.object = object;
            s.target = c.id;
            s.createdAt = at;
            stories.add(s);
        }
    }

    private ObjectNode activity(String attendeeId, String cursor) {
        TreeMap<String, Object> items = new TreeMap<>();
        for (Content c : contents.values()) {
            if (attendeeId.equals(c.owner) && (c.type.equals("post") || c.type.equals("photos"))) items.put(c.id, c);
        }
        for (Story s : stories) if (s.actor.equals(attendeeId)) items.put(s.id, s);
        return page(items, cursor);
    }

    // --- chat ---

    private String[] chatSend(Badge from, String to, String text) {
        if (!badges.containsKey(to)) throw new Fail("Badge not found");
        Message m = new Message();
        m.id = next();
        m.event = event;
        m.from = from.id;
        m.to = to;
        m.text = text;
        m.createdAt = new Date();
        messages.add(m);
        return new String[]{m.id};
    }

    private ObjectNode chatFetch(String cursor) {
        TreeMap<String, Object> mine = new TreeMap<>();
        for (Message m : messages) {
            if ((m.event.equals(event) || event.equals(appStage)) && (badges.get(m.from).profile.equals(me().id) || badges.get(m.to).profile.equals(me().id))) {
                mine.put(m.id, m);
            }
        }
        return page(mine, cursor);
    }

    // --- recent items ---

    private ObjectNode recentAttendees() {
        List<Attendee> checkedIn = new ArrayList<>();
        for (Attendee a : attendees.values()) if (a.event.equals(event) && a.checkedIn) checkedIn.add(a);
        checkedIn.sort((x, y) -> y.createdAt.compareTo(x.createdAt));
        List<ObjectNode> items = new ArrayList<>();
        for (Attendee a : checkedIn.subList(0, Math.min(PAGE, checkedIn.size()))) items.add(attendeeJson(a));
        return obj("items", items);
    }

    /** The newest tweets of the event's twitter feature queries ("@user" timelines or searches). */
    private ObjectNode recentTweets() {
        TreeMap<Long, Twitter.Tweet> found = new TreeMap<>();
        Map<String, String> params = new HashMap<>();
        params.put("count", String.valueOf(PAGE));
        for (JsonNode q : feature("twitter").path("queries")) {
            String query = q.get("query").asText();
            for (Twitter.Tweet t : server.twitter.select(query.startsWith("@") ? query.substring(1) : null, query, params)) {
                found.put(t.id, t);
            }
        }
        List<Twitter.Tweet> newest = new ArrayList<>(found.descendingMap().values());
        return obj("items", server.twitter.json(newest.subList(0, Math.min(PAGE, newest.size()))));
    }

    /** The entries of the event's news feeds, loaded through the feed service. */
    private ObjectNode recentNews() {
        List<ObjectNode> items = new ArrayList<>();
        for (JsonNode feed : feature("news").path("feeds")) {
            try {
                for (JsonNode entry : Feed.load(feed.get("url").asText(), PAGE).get("entries")) items.add(obj("entry", entry));
            } catch (Exception e) {
                throw new Fail("News feed can not be loaded: " + e);
            }
        }
        return obj("items", items);
    }

    private JsonNode feature(String type) {
        JsonNode e = events.get(event);
        for (JsonNode f : e == null ? MAPPER.createArrayNode() : e.get("features")) {
            if (f.get("type").asText().equals(type)) return f;
        }
        return MAPPER.createObjectNode();
    }

    /** The speaker, sponsor or exhibitor of the event with that id. */
    private static JsonNode target(JsonNode event, String id) {
        for (JsonNode f : event.get("features")) {
            for (String list : new String[]{"speakers", "sponsors", "exhibitors"}) {
                for (JsonNode item : f.path(list)) if (item.path("id").asText().equals(id)) return item;
            }
        }
        return null;
    }

    // --- lists ---

    /** Newest first: PAGE items with ids up to the cursor (from the newest for no cursor). */
    private ObjectNode page(TreeMap<String, Object> byId, String cursor) {
        NavigableMap<String, Object> older = (cursor == null ? byId : byId.headMap(cursor, true)).descendingMap();
        List<JsonNode> items = new ArrayList<>();
        for (Map.Entry<String, Object> e : older.entrySet()) {
            if (items.size() == PAGE) return obj("cursor", e.getKey(), "items", items);
            items.add(json(e.getValue()));
        }
        return obj("cursor", "0", "items", items);
    }

    /** Oldest first: PAGE items whose rev is above rev (all for no rev). */
    private ObjectNode since(TreeMap<String, Object> byRev, String rev) {
        List<JsonNode> items = new ArrayList<>();
        for (Object item : (rev == null ? byRev : byRev.tailMap(rev, false)).values()) {
            if (items.size() == PAGE) break;
            items.add(json(item));
        }
        return obj("items", items);
    }

    private JsonNode json(Object item) {
        if (item instanceof Attendee) return attendeeJson((Attendee) item);
        if (item instanceof Content) return itemJson((Content) item);
        if (item instanceof Story) return storyJson((Story) item);
        if (item instanceof Message) return messageJson((Message) item);
        return (JsonNode) item;
    }

    // --- JSON forms ---

    private ObjectNode profileJson(Profile p) {
        return obj("id", p.id, "isBanned", p.banned, "social", p.social, "settings", p.settings);
    }

    private ObjectNode badgeJson(Badge b) {
        return obj("id", b.id, "rev", b.rev, "attrs", b.attrs, "settings", b.settings);
    }

    private ObjectNode attendeeJson(Attendee a) {
        Profile p = profiles.get(a.profile);
        return obj("id", a.id, "rev", a.rev, "badge", badgeJson(badges.get(a.badge)), "profile", profileJson(p),
                "checkedIn", a.checkedIn, "isBanned", a.banned || p.banned, "createdAt", a.createdAt);
    }

    private static ObjectNode hidden(Content c) {
        return obj("status", c.hidden, "by", c.hiddenBy);
    }

    /** A post or photo entry as the caller sees it; "type" picks the class where it is polymorphic (story targets). */
    private ObjectNode entry(Content c) {
        Attendee viewer = viewer();
        boolean replied = false;
        for (String r : c.children) replied |= viewer != null && viewer.id.equals(contents.get(r).owner);
        return obj("type", c.type, "id", c.id, "owner", attendeeJson(attendees.get(c.owner)), "createdAt", c.createdAt,
                "hidden", hidden(c), "likes", c.likes.size(), "replies", c.children.size(),
                "isLiked", viewer != null && c.likes.contains(viewer.id), "isReplied", replied,
                "attrs", c.type.equals("post") ? obj("text", c.text) : obj("url", c.url, "title", c.text));
    }

    private ObjectNode itemJson(Content c) {
        if (c.type.equals("photos")) {
            List<ObjectNode> photos = new ArrayList<>();
            for (int i = c.children.size() - 1; i >= 0; i--) photos.add(itemJson(contents.get(c.children.get(i))));
            return obj("type", "photos", "id", c.id, "rev", c.rev, "entry", photos);
        }
        if (c.type.equals("poll")) {
            long[] vote = c.votes.getOrDefault(devices.get(device), new long[2]);
            return obj("type", "poll", "id", c.id, "rev", c.rev, "entry", obj("id", c.id, "createdAt", c.createdAt,
                    "hidden", hidden(c), "question", c.text, "options", c.options, "isPublic", c.isPublic,
                    "voted", vote[0], "votedAt", vote[1]));
        }
        return obj("type", c.type, "id", c.id, "rev", c.rev, "entry", entry(c));
    }

    private ObjectNode thread(Content c) {
        ObjectNode entry = entry(c);
        List<ObjectNode> likes = new ArrayList<>();
        for (String a : c.likes) likes.add(obj("ownerId", a, "owner", attendeeJson(attendees.get(a)), "hidden", obj("status", false, "by", null)));
        List<ObjectNode> replies = new ArrayList<>();
        for (String id : c.children) {
            Content r = contents.get(id);
            replies.add(obj("id", r.id, "rev", r.rev, "ownerId", r.owner, "owner", attendeeJson(attendees.get(r.owner)),
                    "text", r.text, "createdAt", r.createdAt, "hidden", hidden(r)));
        }
        return obj("id", c.id, "owner", entry.get("owner"), "attrs", entry.get("attrs"), "createdAt", c.createdAt,
                "hidden", hidden(c), "isLiked", entry.get("isLiked"), "isReplied", entry.get("isReplied"),
                "likes", likes, "replies", replies);
    }

    private ObjectNode storyJson(Story s) {
        return obj("type", "story", "id", s.id, "event", s.event, "createdAt", s.createdAt, "entry", obj(
                "actor", attendeeJson(attendees.get(s.actor)), "verb", s.verb, "object", obj("id", s.object),
                "target", entry(contents.get(s.target))));
    }

    private ObjectNode messageJson(Message m) {
        return obj("id", m.id, "entry", obj("fromBadge", badgeJson(badges.get(m.from)), "toBadge", badgeJson(badges.get(m.to)),
                "text", m.text, "createdAt", m.createdAt));
    }
}
