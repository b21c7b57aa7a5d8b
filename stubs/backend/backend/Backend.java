/*
 * Stand-in for the app's server, which can't be had here: a small HTTP server on 127.0.0.1 that answers the
 * app's calls (POST /billing/<call>, JSON in and out) for real from a seed data file (seed.json beside this
 * folder), and serves the latest APK. What the real server would send as an SMS or e-mail goes to its log.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Backend {

    /** Answers one call; the request's JSON body and the caller's session are in the call. */
    public interface Handler {
        JsonElement answer(Call call) throws IOException;
    }

    /** One request as a handler sees it. */
    public static class Call {
        public final JsonObject body;
        public final byte[] raw;
        public final String contentType;
        /** The logged-in user the SESSIONID header names, or null. */
        public final JsonObject user;
        /** The app version the APPVERSION header names. */
        public final String appVersion;

        Call(byte[] raw, String contentType, JsonObject user, String appVersion) {
            this.appVersion = appVersion;
            this.raw = raw;
            this.contentType = contentType;
            this.user = user;
            JsonObject parsed = null;
            if (contentType == null || contentType.startsWith("application/json")) {
                String text = new String(raw, StandardCharsets.UTF_8).trim();
                if (!text.isEmpty()) parsed = JsonParser.parseString(text).getAsJsonObject();
            }
            this.body = parsed == null ? new JsonObject() : parsed;
        }

        public String string(String name) {
            JsonElement value = body.get(name);
            return value == null || value.isJsonNull() ? null : value.getAsString();
        }
    }

    public final Path home;
    public final Store store;
    /** What the server would have mailed or texted, newest last. */
    public final List<String> log = new CopyOnWriteArrayList<>();
    private final Map<String, Handler> handlers = new ConcurrentHashMap<>();
    private final Map<String, Handler> sessionFree = new ConcurrentHashMap<>();
    private HttpServer server;

    public Backend(Path home) throws IOException {
        this.home = home;
        this.store = new Store(home.resolve("seed.json"));
        LoginCalls.register(this);
        RecoveryCalls.register(this);
        ReportCalls.register(this);
        AccountCalls.register(this);
        UploadCalls.register(this);
        ScannerCalls.register(this);
    }

    /** A call that needs a logged-in user: without a known session it answers INVALID_SESSION. */
    public void on(String call, Handler handler) {
        handlers.put(call, handler);
    }

    /** A call made before login. */
    public void onWithoutSession(String call, Handler handler) {
        sessionFree.put(call, handler);
    }

    public void log(String line) {
        log.add(line);
        System.out.println("[backend] " + line);
    }

    public static JsonObject status(String status) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", status);
        return answer;
    }

    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/billing/", this::billing);
        server.createContext("/APK_versions/Latest_APK/", this::apk);
        server.createContext("/docs/", ScannerCalls.documents(this));
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    private void billing(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/billing/".length()).replaceAll("/+$", "");
        byte[] raw;
        try (InputStream in = exchange.getRequestBody()) {
            raw = in.readAllBytes();
        }
        try {
            JsonObject user = store.sessionUser(exchange.getRequestHeaders().getFirst("SESSIONID"));
            Call call = new Call(raw, exchange.getRequestHeaders().getFirst("Content-Type"), user,
                    exchange.getRequestHeaders().getFirst("APPVERSION"));
            Handler handler = sessionFree.get(name);
            JsonElement answer;
            if (handler != null) {
                answer = handler.answer(call);
            } else if ((handler = handlers.get(name)) == null) {
                send(exchange, 404, "{\"status\":\"Unknown call " + name + "\"}");
                return;
            } else if (user == null) {
                answer = status("INVALID_SESSION");
            } else {
                answer = handler.answer(call);
            }
            send(exchange, 200, answer.isJsonPrimitive() ? answer.getAsString() : new Gson().toJson(answer));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "{\"status\":\"" + e + "\"}");
        }
    }

    private void apk(HttpExchange exchange) throws IOException {
        String name = Paths.get(exchange.getRequestURI().getPath()).getFileName().toString();
        Path file = home.resolve("apk").resolve(name);
        if (!Files.isRegularFile(file)) {
            send(exchange, 404, "not found");
            return;
        }
        byte[] bytes = Files.readAllBytes(file);
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void send(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** java ... backend.Backend: serves on 127.0.0.1 at the port -Dbackend.port names (default 8642). */
    public static void main(String[] args) throws IOException {
        Path home = Paths.get(System.getProperty("backend.home", "stubs/backend"));
        Backend backend = new Backend(home);
        int port = backend.start(Integer.getInteger("backend.port", 8642));
        System.out.println("[backend] listening on 127.0.0.1:" + port);
    }
}
