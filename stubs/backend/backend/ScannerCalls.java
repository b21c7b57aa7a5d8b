/*
 * Part of the stand-in for the app's server (see Backend): the fingerprint reader's approval requests, the
 * refugee print check, and the users' stored documents and prints (GET /docs/..., files under docs/ beside
 * seed.json). Approval requests are recorded and never approved here: approving a reader is the operator's act.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.machinezoo.sourceafis.FingerprintMatcher;
import com.machinezoo.sourceafis.FingerprintTemplate;
import com.sun.net.httpserver.HttpHandler;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class ScannerCalls {

    /** SourceAFIS's score at which two prints are taken to be of one finger. */
    static final double MATCH_THRESHOLD = 40;

    static void register(Backend backend) {
        backend.on("postFingerprnitDeviceInfoJSON", call -> {
            JsonObject profile = call.user.getAsJsonObject("profile");
            String resellerId = call.string("resellerId");
            if (resellerId == null || !profile.has("resellerId") || !resellerId.equals(profile.get("resellerId").getAsString())) {
                return Backend.status("Reseller not found");
            }
            String device = call.string("deviceName"), serial = call.string("deviceSerialNumber");
            if (device == null || serial == null) return Backend.status("Device details missing");
            JsonObject request = new JsonObject();
            request.addProperty("resellerId", resellerId);
            request.addProperty("deviceName", device);
            request.addProperty("deviceSerialNumber", serial);
            synchronized (backend.store) {
                // kept in the data as "readerApprovalRequests", for an operator to decide on
                if (!backend.store.data.has("readerApprovalRequests")) backend.store.data.add("readerApprovalRequests", new JsonArray());
                JsonArray requests = backend.store.data.getAsJsonArray("readerApprovalRequests");
                if (!requests.contains(request)) requests.add(request);
            }
            backend.log("reader approval requested: reseller " + resellerId + ", " + device + " " + serial);
            return Backend.status("success");
        });
        backend.on("postRefugeeVerification", call -> {
            JsonObject person = backend.store.userById(call.string("userId"));
            String prints = person == null ? null : string(person.getAsJsonObject("profile"), "fingerPrint");
            if (prints == null || prints.isEmpty()) return Backend.status("No fingerprint on record");
            BufferedImage probe;
            try {
                probe = standInWsq(Base64.getDecoder().decode(String.valueOf(call.string("fingerprint"))));
            } catch (IllegalArgumentException | DataFormatException e) {
                return Backend.status("Unreadable fingerprint");
            }
            FingerprintMatcher matcher = new FingerprintMatcher().index(new FingerprintTemplate().create(png(probe)));
            for (String stored : prints.split(";")) {
                Path file = document(backend, stored);
                if (file != null && matcher.match(new FingerprintTemplate().create(Files.readAllBytes(file))) >= MATCH_THRESHOLD) {
                    return Backend.status("Match");
                }
            }
            return Backend.status("No match");
        });
    }

    /** GET /docs/<path>: the stored file under docs/ beside seed.json. */
    static HttpHandler documents(Backend backend) {
        return exchange -> {
            Path file = document(backend, exchange.getRequestURI().getPath().substring(1));
            if (file == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] bytes = Files.readAllBytes(file);
            String name = file.getFileName().toString().toLowerCase();
            exchange.getResponseHeaders().set("Content-Type", name.endsWith(".bmp") ? "image/bmp"
                    : name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        };
    }

    /** The file a stored path ("docs/U1001/thumb.bmp") names, or null if there is none or it leaves docs/. */
    static Path document(Backend backend, String path) {
        Path docs = backend.home.resolve("docs").normalize();
        Path file = backend.home.resolve(path).normalize();
        return file.startsWith(docs) && Files.isRegularFile(file) ? file : null;
    }

    private static String string(JsonObject object, String name) {
        JsonElement value = object == null ? null : object.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    /**
     * Reads the app's stand-in WSQ form (see stubs/android/com/gemalto/wsq/WSQEncoder): FFA0, a comment
     * "STAND-IN WSQ w h bitrate deflate", comments holding the deflated grey pixels, FFA1.
     */
    public static BufferedImage standInWsq(byte[] wsq) throws DataFormatException {
        if (wsq.length < 4 || (wsq[0] & 0xFF) != 0xFF || (wsq[1] & 0xFF) != 0xA0) throw new DataFormatException("not WSQ");
        String header = null;
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        int at = 2;
        while (at + 4 <= wsq.length && (wsq[at] & 0xFF) == 0xFF && (wsq[at + 1] & 0xFF) == 0xA8) {
            int length = ((wsq[at + 2] & 0xFF) << 8 | (wsq[at + 3] & 0xFF)) - 2;
            if (length < 0 || at + 4 + length > wsq.length) throw new DataFormatException("cut short");
            if (header == null) header = new String(wsq, at + 4, length);
            else packed.write(wsq, at + 4, length);
            at += 4 + length;
        }
        String[] parts = header == null ? new String[0] : header.split(" ");
        if (parts.length < 6 || !header.startsWith("STAND-IN WSQ ")) throw new DataFormatException("not the stand-in form");
        int width = Integer.parseInt(parts[2]), height = Integer.parseInt(parts[3]);
        byte[] grey = new byte[width * height];
        Inflater inflater = new Inflater();
        inflater.setInput(packed.toByteArray());
        int filled = 0;
        while (filled < grey.length && !inflater.finished()) {
            int n = inflater.inflate(grey, filled, grey.length - filled);
            if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) break;
            filled += n;
        }
        inflater.end();
        if (filled != grey.length) throw new DataFormatException("pixels missing");
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
        image.getRaster().setDataElements(0, 0, width, height, grey);
        return image;
    }

    private static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
