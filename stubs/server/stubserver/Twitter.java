// Replaces the Twitter REST API 1.1 calls twitter4j makes for the app (/1.1/statuses/..., /1.1/search/tweets.json, /1.1/favorites/...).
package stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static stubserver.ReplacementServer.obj;

/**
 * Tweets are kept in memory, newest id first. The OAuth signature is ignored: every call acts as
 * the seed's "me" user, who favourites, retweets, posts and deletes.
 */
public class Twitter {

    /** The longest status accepted, in characters, as the app's counter counts them. */
    private static final int MAX_LENGTH = 140;
    private static final Pattern ID_PATH = Pattern.compile("/1\\.1/statuses/(show|retweet|destroy)/(\\d+)\\.json");

    /** A stored tweet. retweetOf is the id of the retweeted tweet, 0 for an original. */
    public static class Tweet {
        public long id;
        public String text;
        public String user;
        public Date createdAt;
        public long inReplyTo;
        public long retweetOf;
        public int retweetCount;
        public final Set<String> favoritedBy = new HashSet<>();
    }

    /** Tweets by id; users (id, name, screen_name, profile_image_url) by screen name. */
    public final Map<Long, Tweet> tweets = new LinkedHashMap<>();
    public final Map<String, JsonNode> users = new LinkedHashMap<>();
    public final String me;
    private long lastId;

    Twitter(JsonNode seed) {
        me = seed.get("me").asText();
        for (JsonNode user : seed.get("users")) {
            users.put(user.get("screen_name").asText(), user);
        }
        for (JsonNode t : seed.get("tweets")) {
            Tweet tweet = add(t.get("user").asText(), t.get("text").asText(), ReplacementServer.date(t.get("createdAt")));
            for (JsonNode fan : t.path("favoritedBy")) {
                tweet.favoritedBy.add(fan.asText());
            }
            tweet.retweetCount = t.path("retweetCount").asInt();
        }
    }

    synchronized ReplacementServer.Res handle(ReplacementServer.Req req) {
        Map<String, String> p = req.params;
        Matcher byId = ID_PATH.matcher(req.path);
        if (req.path.equals("/1.1/statuses/user_timeline.json")) {
            return ok(json(select(p.get("screen_name") == null ? me : p.get("screen_name"), null, p)));
        }
        if (req.path.equals("/1.1/search/tweets.json")) {
            List<ObjectNode> found = json(select(null, p.get("q"), p));
            long maxId = found.isEmpty() ? 0 : found.get(0).get("id").asLong();
            // completed_in is a fixed 0.01 here, where Twitter reports the time the search
            // actually took.
            return ok(obj("statuses", found, "search_metadata", obj("completed_in", 0.01, "max_id", maxId,
                    "max_id_str", String.valueOf(maxId), "query", p.get("q"), "refresh_url", "?q=" + p.get("q"),
                    "count", found.size(), "since_id", sinceId(p), "since_id_str", String.valueOf(sinceId(p)))));
        }
        if (req.path.equals("/1.1/statuses/update.json")) {
            String status = p.get("status");
            if (status == null || status.isEmpty()) return error(400, 170, "Missing required parameter: status.");
            if (status.length() > MAX_LENGTH) return error(403, 186, "Status is over 140 characters.");
            Tweet tweet = add(me, status, new Date());
            tweet.inReplyTo = p.containsKey("in_reply_to_status_id") ? Long.parseLong(p.get("in_reply_to_status_id")) : 0;
            return ok(json(tweet));
        }
        if (req.path.startsWith("/1.1/favorites/")) {
            Tweet tweet = tweets.get(Long.parseLong(String.valueOf(p.get("id"))));
            if (tweet == null) return error(404, 144, "No status found with that ID.");
            boolean create = req.path.equals("/1.1/favorites/create.json");
            if (create == tweet.favoritedBy.contains(me)) {
                return create ? error(403, 139, "You have already favorited this status.")
                        : error(404, 144, "No status found with that ID.");
            }
            if (create) tweet.favoritedBy.add(me);
            else tweet.favoritedBy.remove(me);
            return ok(json(tweet));
        }
        if (!byId.matches() || !tweets.containsKey(Long.parseLong(byId.group(2)))) {
            return error(404, 144, "No status found with that ID.");
        }
        Tweet tweet = tweets.get(Long.parseLong(byId.group(2)));
        switch (byId.group(1)) {
            case "retweet":
                if (myRetweetOf(tweet.id) != null) return error(403, 327, "You have already retweeted this Tweet.");
                Tweet retweet = add(me, "RT @" + tweet.user + ": " + tweet.text, new Date());
                retweet.retweetOf = tweet.id;
                tweet.retweetCount++;
                return ok(json(retweet));
            case "destroy":
                if (!tweet.user.equals(me)) return error(403, 183, "You may not delete another user's status.");
                tweets.remove(tweet.id);
                if (tweets.containsKey(tweet.retweetOf)) tweets.get(tweet.retweetOf).retweetCount--;
                return ok(json(tweet));
            default:
                return ok(json(tweet));
        }
    }

    private Tweet add(String user, String text, Date createdAt) {
        Tweet tweet = new Tweet();
        // Ids here run 1000, 1001, 1002 and so on in creation order, whereas Twitter's real ids
        // are large time-based numbers with gaps between them.
        tweet.id = lastId = Math.max(lastId + 1, 1000);
        tweet.user = user;
        tweet.text = text;
        tweet.createdAt = createdAt;
        tweets.put(tweet.id, tweet);
        return tweet;
    }

    /** Newest first: tweets of user, or whose text or author contains every word of query; since_id and count apply. */
    synchronized List<Tweet> select(String user, String query, Map<String, String> p) {
        List<Tweet> result = new ArrayList<>();
        // No upper limit is put on count here, whereas Twitter caps it, at 200 for user timelines
        // and 100 for search.
        int count = p.containsKey("count") ? Integer.parseInt(p.get("count")) : 20;
        List<Tweet> all = new ArrayList<>(tweets.values());
        for (int i = all.size() - 1; i >= 0 && result.size() < count; i--) {
            Tweet t = all.get(i);
            if (t.id > sinceId(p) && (user != null ? t.user.equalsIgnoreCase(user) : matches(t, query))) {
                result.add(t);
            }
        }
        return result;
    }

    /**
     * Each word matches as a plain substring of the text or author, so "cat" finds "category";
     * Twitter's search matches whole words.
     */
    private static boolean matches(Tweet t, String query) {
        String text = (t.text + " @" + t.user).toLowerCase();
        for (String word : query.toLowerCase().split("\\s+")) {
            if (!text.contains(word)) return false;
        }
        return true;
    }

    private static long sinceId(Map<String, String> p) {
        return p.containsKey("since_id") ? Long.parseLong(p.get("since_id")) : 0;
    }

    private Tweet myRetweetOf(long id) {
        for (Tweet t : tweets.values()) {
            if (t.retweetOf == id && t.user.equals(me)) return t;
        }
        return null;
    }

    List<ObjectNode> json(List<Tweet> list) {
        List<ObjectNode> result = new ArrayList<>();
        for (Tweet t : list) {
            result.add(json(t));
        }
        return result;
    }

    /** The status JSON twitter4j reads; favorited, retweeted and current_user_retweet are as seen by me. */
    ObjectNode json(Tweet t) {
        Tweet mine = myRetweetOf(t.id);
        SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // source and lang are fixed as "web" and "en" here, where Twitter reports the posting
        // client and a detected language.
        ObjectNode status = obj("id", t.id, "id_str", String.valueOf(t.id), "text", t.text,
                "created_at", format.format(t.createdAt), "source", "web", "truncated", false,
                "user", users.get(t.user), "lang", "en",
                "in_reply_to_status_id", t.inReplyTo == 0 ? null : t.inReplyTo,
                "favorited", t.favoritedBy.contains(me), "favorite_count", t.favoritedBy.size(),
                "retweeted", mine != null, "retweet_count", t.retweetCount);
        if (mine != null) status.set("current_user_retweet", obj("id", mine.id, "id_str", String.valueOf(mine.id)));
        if (tweets.containsKey(t.retweetOf)) status.set("retweeted_status", json(tweets.get(t.retweetOf)));
        return status;
    }

    private static ReplacementServer.Res ok(Object json) {
        return ReplacementServer.Res.json(200, json);
    }

    private static ReplacementServer.Res error(int status, int code, String message) {
        return ReplacementServer.Res.json(status, obj("errors", java.util.Collections.singletonList(obj("code", code, "message", message))));
    }
}
