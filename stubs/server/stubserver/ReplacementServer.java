// Replaces every host the app talks to (backend, hub and builder, storage, feed API, Twitter) with one in-memory server.
package stubserver;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.util.ISO8601Utils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One port, bound to 127.0.0.1: /v4/rpc and /v4/hub (Backend, Hub), /apps/{appId}/... (Hub),
 * /ajax/services/feed/load and /feeds/news.xml (Feed), /1.1/... (Twitter), /YOUR_S3_BUCKET/...,
 * /images/... and /pages/... (Storage). State lives in the public fields; seed.json fills it.
 */
public class ReplacementServer {

    static final ObjectMapper MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private static final Pattern OFFSET = Pattern.compile("([+-])(\\d+)d(?:(\\d+)h)?(?:(\\d+)m)?");

    public final Backend backend;
    public final Hub hub;
    public final Storage storage;
    public final Feed feed;
    public final Twitter twitter;
    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private ReplacementServer(int port) throws IOException {
        // The server listens on the loopback address only, so unlike the public hosts it replaces,
        // it can be reached only from the same machine.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        JsonNode seed = loadSeed(url());
        backend = new Backend(seed, this);
        hub = new Hub(seed, backend);
        storage = new Storage(seed);
        feed = new Feed(seed);
        twitter = new Twitter(seed.get("twitter"));
        http.createContext("/", this::handle);
        http.setExecutor(executor);
        http.start();
    }

    /** Starts a server on the port (0 = a free one). */
    public static ReplacementServer start(int port) throws IOException {
        return new ReplacementServer(port);
    }

    /** "http://127.0.0.1:port" */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** The system properties that point the app at this server. */
    public static Map<String, String> appProperties(ReplacementServer server) {
        Map<String, String> p = new HashMap<>();
        p.put("api.url", server.url() + "/v4/");
        p.put("hub.url", server.url());
        p.put("feed.url", server.url());
        p.put("twitter.url", server.url() + "/1.1/");
        p.put("storage.url", server.url());
        return p;
    }

    public static void pointAppAt(ReplacementServer server) {
        appProperties(server).forEach(System::setProperty);
    }

    public static void main(String[] args) throws Exception {
        ReplacementServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
        System.out.println("Replacement server at " + server.url() + "; give the app:");
        appProperties(server).forEach((k, v) -> System.out.println("  -D" + k + "=" + v));
        Thread.currentThread().join();
    }

    /** seed.json with {server} replaced by the address and date offsets ("+1d9h30m", from today 00:00 UTC) resolved. */
    private static JsonNode loadSeed(String url) throws IOException {
        String text = new String(read(ReplacementServer.class.getResourceAsStream("seed.json")), StandardCharsets.UTF_8);
        JsonNode seed = MAPPER.readTree(text.replace("{server}", url));
        Calendar today = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        resolveDates(seed, today.getTimeInMillis());
        return seed;
    }

    private static void resolveDates(JsonNode node, long base) {
        if (node.isObject()) {
            Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> field = fields.next();
                field.setValue(resolveDate(field.getValue(), base));
            }
        } else if (node.isArray()) {
            for (int i = 0; i < node.size(); i++) {
                ((ArrayNode) node).set(i, resolveDate(node.get(i), base));
            }
        }
    }

    private static JsonNode resolveDate(JsonNode value, long base) {
        Matcher m = OFFSET.matcher(value.asText());
        if (!value.isTextual() || !m.matches()) {
            resolveDates(value, base);
            return value;
        }
        long minutes = Long.parseLong(m.group(2)) * 1440 + num(m.group(3)) * 60 + num(m.group(4));
        return MAPPER.getNodeFactory().textNode(iso(new Date(base + (m.group(1).equals("-") ? -minutes : minutes) * 60000)));
    }

    private static long num(String s) {
        return s == null ? 0 : Long.parseLong(s);
    }

    static String iso(Date date) {
        return ISO8601Utils.format(date, true);
    }

    static Date date(JsonNode isoText) {
        try {
            return ISO8601Utils.parse(isoText.asText(), new java.text.ParsePosition(0));
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** An object from key/value pairs; values may be JsonNodes, strings, numbers, booleans, Dates, collections or null. */
    static ObjectNode obj(Object... keyValues) {
        ObjectNode node = MAPPER.createObjectNode();
        for (int i = 0; i < keyValues.length; i += 2) {
            node.set((String) keyValues[i], node(keyValues[i + 1]));
        }
        return node;
    }

    static ArrayNode arr(Collection<?> values) {
        ArrayNode array = MAPPER.createArrayNode();
        for (Object value : values) {
            array.add(node(value));
        }
        return array;
    }

    static JsonNode node(Object value) {
        if (value instanceof JsonNode) return (JsonNode) value;
        if (value instanceof Date) return MAPPER.getNodeFactory().textNode(iso((Date) value));
        if (value instanceof Collection) return arr((Collection<?>) value);
        return MAPPER.valueToTree(value);
    }

    // --- HTTP plumbing ---

    /** A request: method, path (repeated slashes folded), query and form parameters, headers, body. */
    static class Req {
        String method;
        String path;
        final Map<String, String> params = new HashMap<>();
        Map<String, java.util.List<String>> headers;
        byte[] body;

        String header(String name) {
            for (Map.Entry<String, java.util.List<String>> h : headers.entrySet()) {
                if (h.getKey().equalsIgnoreCase(name)) return h.getValue().get(0);
            }
            return null;
        }
    }

    static class Res {
        final int status;
        final String type;
        final byte[] body;

        Res(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Res json(int status, Object value) {
            try {
                return new Res(status, "application/json; charset=utf-8", MAPPER.writeValueAsBytes(value));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        static Res text(int status, String type, String text) {
            return new Res(status, type, text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Res res;
        try {
            res = route(request(exchange));
        } catch (Exception e) {
            e.printStackTrace();
            res = Res.text(500, "text/plain", String.valueOf(e));
        }
        if (res.type != null) exchange.getResponseHeaders().set("Content-Type", res.type);
        boolean empty = res.body == null || res.body.length == 0;
        exchange.sendResponseHeaders(res.status, empty ? -1 : res.body.length);
        if (!empty) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(res.body);
            }
        }
        exchange.close();
    }

    private Res route(Req req) throws Exception {
        String p = req.path;
        if (p.equals("/v4/rpc")) return backend.handle(req);
        if (p.equals("/v4/hub") || p.startsWith("/apps/")) return hub.handle(req);
        if (p.startsWith("/ajax/services/feed/") || p.startsWith("/feeds/")) return feed.handle(req);
        if (p.startsWith("/1.1/")) return twitter.handle(req);
        Res res = storage.handle(req);
        return res != null ? res : Res.text(404, "text/plain", "not found: " + p);
    }

    private static Req request(HttpExchange exchange) throws IOException {
        Req req = new Req();
        req.method = exchange.getRequestMethod();
        // "//hub" would parse as an authority: take the raw target up to the query
        String target = exchange.getRequestURI().getScheme() == null ? exchange.getRequestURI().toString().split("\\?")[0]
                : exchange.getRequestURI().getRawPath();
        req.path = target.replaceAll("/{2,}", "/");
        req.headers = exchange.getRequestHeaders();
        req.body = read(exchange.getRequestBody());
        parseForm(exchange.getRequestURI().getRawQuery(), req.params);
        String type = req.header("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(req.body, StandardCharsets.UTF_8), req.params);
        }
        return req;
    }

    private static void parseForm(String form, Map<String, String> into) throws IOException {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            into.put(URLDecoder.decode(key, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
