// Replaces the config hub (POST /v4/hub: hub.snapshot.fetch, hub.snapshot.eventCard, hub.requestDemo) and the app builder's /apps/{appId}/ settings.
package stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import static stubserver.ReplacementServer.MAPPER;
import static stubserver.ReplacementServer.obj;

/**
 * Answers are plain results; failures are HTTP statuses. hub.snapshot.fetch answers 304 when
 * X-Config-Version is the current version of the app config (no X-Event-Id) or the event config.
 */
public class Hub {

    /** How many hub.snapshot.fetch calls were answered 304. */
    public int notModified;
    /** [name, email, company, phone] of each hub.requestDemo, in order. */
    public final List<List<String>> demoRequests = new ArrayList<>();
    /** The app config served for no event id ({version, data}); seed.json's "app". */
    public final ObjectNode app;

    private final JsonNode seed;
    private final Backend backend;

    Hub(JsonNode seed, Backend backend) {
        this.seed = seed;
        this.backend = backend;
        this.app = (ObjectNode) seed.get("app");
    }

    synchronized ReplacementServer.Res handle(ReplacementServer.Req req) throws IOException {
        if (req.path.startsWith("/apps/")) {
            String[] parts = req.path.split("/");
            if (parts.length == 4 && parts[2].equals(seed.get("appId").asText())
                    && (parts[3].equals("social_settings") || parts[3].equals("common_settings"))) {
                return ReplacementServer.Res.json(200, obj("result", obj(parts[3], seed.get(parts[3]))));
            }
            return ReplacementServer.Res.text(404, "text/plain", "no such app setting");
        }
        JsonNode call = MAPPER.readTree(req.body);
        JsonNode params = call.path("params");
        switch (call.path("method").asText()) {
            case "hub.snapshot.fetch":
                JsonNode config = config(req.header("X-Event-Id"));
                if (config == null) {
                    return ReplacementServer.Res.text(404, "text/plain", "no such event");
                }
                if (config.get("version").asText().equals(req.header("X-Config-Version"))) {
                    notModified++;
                    return new ReplacementServer.Res(304, null, null);
                }
                return ReplacementServer.Res.json(200, config);
            case "hub.snapshot.eventCard":
                ObjectNode cards = obj();
                Iterator<Map.Entry<String, JsonNode>> asked = params.path(0).fields();
                while (asked.hasNext()) {
                    String id = asked.next().getKey();
                    JsonNode event = backend.events.get(id);
                    cards.set(id, event == null ? obj("code", 404) : obj("code", 200, "data", event.get("card")));
                }
                return ReplacementServer.Res.json(200, cards);
            case "hub.requestDemo":
                List<String> request = new ArrayList<>();
                for (JsonNode param : params) {
                    request.add(param.asText());
                }
                demoRequests.add(request);
                return ReplacementServer.Res.json(200, obj("status", "ok"));
            default:
                return ReplacementServer.Res.text(400, "text/plain", "unknown hub method");
        }
    }

    /** The app config for no event id, else {version, data:{type:"event", id, card, features}}; null for an unknown event. */
    private JsonNode config(String eventId) {
        if (eventId == null) {
            return app;
        }
        JsonNode event = backend.events.get(eventId);
        return event == null ? null : obj("version", event.get("version"), "data", obj("type", "event", "id", eventId,
                "card", event.get("card"), "features", event.get("features")));
    }
}
