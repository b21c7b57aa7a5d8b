/*
 * Part of the stand-in for the app's server (see Backend): its data, read from the seed file and then kept in
 * memory while the server runs, and the sessions it has issued.
 */
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Store {

    /** The whole data set: settings at the top level, users under "users". */
    public final JsonObject data;
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    Store(Path seed) throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(seed), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    public synchronized JsonObject user(String userName) {
        if (userName == null) return null;
        for (JsonElement user : data.getAsJsonArray("users")) {
            if (userName.equalsIgnoreCase(user.getAsJsonObject().get("userName").getAsString())) return user.getAsJsonObject();
        }
        return null;
    }

    public synchronized JsonObject userById(String userId) {
        for (JsonElement user : data.getAsJsonArray("users")) {
            JsonObject profile = user.getAsJsonObject().getAsJsonObject("profile");
            JsonElement id = profile == null ? null : profile.get("userId");
            if (id != null && !id.isJsonNull() && id.getAsString().equals(userId)) return user.getAsJsonObject();
        }
        return null;
    }

    public String newSession(JsonObject user) {
        String key = UUID.randomUUID().toString();
        sessions.put(key, user.get("userName").getAsString());
        return key;
    }

    public boolean hasSession(JsonObject user) {
        return sessions.containsValue(user.get("userName").getAsString());
    }

    public void endSessions(JsonObject user) {
        sessions.values().removeIf(user.get("userName").getAsString()::equals);
    }

    public JsonObject sessionUser(String key) {
        return key == null ? null : user(sessions.get(key));
    }

    public static String sha256Hex(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
