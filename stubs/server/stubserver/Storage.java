// Replaces the upload storage behind amazon/AmazonS3Tool (PUT/GET /YOUR_S3_BUCKET/...) and the image and page hosts the seed's addresses name.
package stubserver;

import com.fasterxml.jackson.databind.JsonNode;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * PUT stores the bytes under the path and GET of the same path serves them back with the stored
 * Content-Type. GET /images/{name}.png draws a plain square whose colour follows the name;
 * GET /pages/{name} serves the seed's page of that name as HTML.
 */
public class Storage {

    public static final String BUCKET = "/YOUR_S3_BUCKET/";

    /** Stored bytes and their Content-Type, by path, e.g. "/YOUR_S3_BUCKET/uploads/x.jpg". */
    public final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    public final Map<String, String> uploadTypes = new ConcurrentHashMap<>();

    private final JsonNode pages;

    Storage(JsonNode seed) {
        pages = seed.get("pages");
    }

    /** null when the path is none of storage's. */
    ReplacementServer.Res handle(ReplacementServer.Req req) throws IOException {
        if (req.path.startsWith(BUCKET) && req.method.equals("PUT")) {
            String type = req.header("Content-Type");
            uploadTypes.put(req.path, type != null ? type : "application/octet-stream");
            uploads.put(req.path, req.body);
            return new ReplacementServer.Res(200, null, null);
        }
        if (req.path.startsWith(BUCKET)) {
            byte[] bytes = uploads.get(req.path);
            return bytes == null ? ReplacementServer.Res.text(404, "text/plain", "NoSuchKey")
                    : new ReplacementServer.Res(200, uploadTypes.get(req.path), bytes);
        }
        if (req.path.startsWith("/images/")) {
            return new ReplacementServer.Res(200, "image/png", square(req.path.hashCode()));
        }
        if (req.path.startsWith("/pages/") && pages.has(req.path.substring(7))) {
            return ReplacementServer.Res.text(200, "text/html; charset=utf-8", pages.get(req.path.substring(7)).asText());
        }
        return null;
    }

    private static byte[] square(int seed) throws IOException {
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        Color color = Color.getHSBColor((seed & 0xff) / 255f, 0.5f, 0.8f);
        for (int x = 0; x < 96; x++) {
            for (int y = 0; y < 96; y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
