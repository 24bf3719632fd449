// Replaces the retired feed-to-JSON API behind rest/RssClient (/ajax/services/feed/load) and serves the seed's RSS feed (/feeds/news.xml).
package stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

import static stubserver.ReplacementServer.obj;

/**
 * GET /ajax/services/feed/load?v=1.0&q={url}&num={n} fetches the RSS 2.0 document at url, parses
 * it and answers {"responseData":{"feed":{title, link, description, entries:[{title, link,
 * content, contentSnippet, publishedDate}]}},"responseStatus":200} with at most n entries; a feed
 * that can not be loaded answers responseData null and responseStatus 400.
 */
public class Feed {

    private final JsonNode news;

    Feed(JsonNode seed) {
        news = seed.get("news");
    }

    ReplacementServer.Res handle(ReplacementServer.Req req) {
        if (req.path.equals("/feeds/news.xml")) {
            return ReplacementServer.Res.text(200, "application/rss+xml; charset=utf-8", rss());
        }
        if (!req.path.equals("/ajax/services/feed/load")) {
            return ReplacementServer.Res.text(404, "text/plain", "no such feed");
        }
        try {
            int num = req.params.containsKey("num") ? Integer.parseInt(req.params.get("num")) : 4;
            return ReplacementServer.Res.json(200, obj("responseData", obj("feed", load(req.params.get("q"), num)),
                    "responseDetails", null, "responseStatus", 200));
        } catch (Exception e) {
            return ReplacementServer.Res.json(200, obj("responseData", null, "responseDetails", e.toString(), "responseStatus", 400));
        }
    }

    /** The RSS document at url as the feed JSON. */
    static ObjectNode load(String url, int num) throws Exception {
        Document doc;
        try (InputStream in = new URL(url).openStream()) {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        }
        // Only an RSS 2.0 channel is read here. An Atom feed has no channel element, so channel is
        // null and the next line throws a NullPointerException, which handle answers with
        // responseStatus 400. The retired feed API also loaded Atom feeds.
        Element channel = (Element) doc.getElementsByTagName("channel").item(0);
        NodeList items = channel.getElementsByTagName("item");
        ArrayNode entries = ReplacementServer.MAPPER.createArrayNode();
        for (int i = 0; i < items.getLength() && i < num; i++) {
            Element item = (Element) items.item(i);
            String content = text(item, "description");
            String pubDate = text(item, "pubDate");
            // publishedDate is put in as a Date, which obj turns into ISO 8601 text, whereas the
            // retired feed API gave it as an RFC 822 date string.
            entries.add(obj("title", text(item, "title"), "link", text(item, "link"), "content", content,
                    "contentSnippet", snippet(content),
                    "publishedDate", pubDate == null ? null : rfc822().parse(pubDate)));
        }
        return obj("title", text(channel, "title"), "link", text(channel, "link"),
                "description", text(channel, "description"), "entries", entries);
    }

    /** The first element of that name under parent (the channel's own title comes before its items'). */
    private static String text(Element parent, String tag) {
        NodeList list = parent.getElementsByTagName(tag);
        return list.getLength() == 0 ? null : list.item(0).getTextContent().trim();
    }

    private static String snippet(String html) {
        String text = html == null ? "" : html.replaceAll("<[^>]*>", "").replaceAll("\\s+", " ").trim();
        return text.length() > 120 ? text.substring(0, 117) + "..." : text;
    }

    private static SimpleDateFormat rfc822() {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /** The seed's news as an RSS 2.0 document. */
    private String rss() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>");
        element(xml, "title", news.get("title").asText());
        element(xml, "link", news.get("link").asText());
        element(xml, "description", news.get("description").asText());
        for (JsonNode item : news.get("items")) {
            xml.append("\n<item>");
            element(xml, "title", item.get("title").asText());
            element(xml, "link", item.get("link").asText());
            element(xml, "description", item.get("content").asText());
            element(xml, "pubDate", rfc822().format(ReplacementServer.date(item.get("publishedDate"))));
            xml.append("</item>");
        }
        return xml.append("\n</channel></rss>\n").toString();
    }

    private static void element(StringBuilder xml, String tag, String text) {
        xml.append('<').append(tag).append('>')
                .append(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
                .append("</").append(tag).append('>');
    }
}
