/*
 * Part of the stand-in for the app's server (see Backend): document uploads. The app sends each document as
 * shards, one multipart POST /billing/document_upload_new/ each (parts file, fileformat, base64encoded and
 * filename "<folder>,<name>_frag-<i>.<n>", the folder being temp_documents/<docType>/<tempToken>/). Once all
 * n shards of a document are in, it is rebuilt (shards in fragment order, each one's 166-byte header dropped,
 * joined, Base64-decoded where flagged) and kept under <folder><name>.<fileformat>; when the upload of its
 * user is completed it moves to the user's documents, docs/<userId>/<name>.<fileformat>. Documents are kept in
 * memory while the server runs. The uploads users still owe are in seed-uploads.json beside this folder; the
 * completion of one whose order was cancelled fails with the reason, and a completion that names no user is
 * answered with a reason and no status.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UploadCalls {

    /** The "1000:<salt hex>:<hash hex>" text the app puts before each shard's bytes. */
    static final int SHARD_HEADER = 166;
    private static final Pattern SHARD_NAME = Pattern.compile("(.*/),(.+)_frag-(\\d+)\\.(\\d+)");
    private static final Map<Backend, UploadCalls> ALL = Collections.synchronizedMap(new WeakHashMap<>());

    /** One document on its way: its shards so far. */
    private static class Upload {
        final String folder, name;
        final int shards;
        String format;
        boolean base64;
        final TreeMap<Integer, byte[]> received = new TreeMap<>();

        Upload(String folder, String name, int shards) {
            this.folder = folder;
            this.name = name;
            this.shards = shards;
        }

        String token() {
            String[] parts = folder.split("/");
            return parts[parts.length - 1];
        }

        boolean whole() {
            return received.size() == shards;
        }

        byte[] rebuild() {
            ByteArrayOutputStream joined = new ByteArrayOutputStream();
            for (byte[] shard : received.values()) joined.write(shard, 0, shard.length);
            return base64 ? Base64.getMimeDecoder().decode(joined.toByteArray()) : joined.toByteArray();
        }
    }

    private final Backend backend;
    /** Documents on their way, by folder and name. */
    private final Map<String, Upload> uploads = new LinkedHashMap<>();
    /** Rebuilt documents by path. */
    private final Map<String, byte[]> documents = new HashMap<>();
    /** The uploads users owe: userId, tempUserToken, documents (how many). */
    private final List<JsonObject> owed = new ArrayList<>();
    /** The temporary tokens updateDocument named for each user. */
    private final Map<String, Set<String>> tokensOfUser = new HashMap<>();
    private int lastDocId = 9000;

    private UploadCalls(Backend backend) throws IOException {
        this.backend = backend;
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(backend.home.resolve("seed-uploads.json")),
                StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement upload : seed.getAsJsonArray("pendingUploads")) owed.add(upload.getAsJsonObject());
    }

    /** The uploads the given backend has received. */
    public static UploadCalls of(Backend backend) {
        return ALL.get(backend);
    }

    /** A rebuilt document ("docs/U1001/x.jpeg", or a temporary one), or null. */
    public synchronized byte[] document(String path) {
        return documents.get(path);
    }

    static void register(Backend backend) throws IOException {
        UploadCalls calls = new UploadCalls(backend);
        ALL.put(backend, calls);
        backend.onWithoutSession("document_upload_new", calls::shard);
        backend.on("postDocumentUploadComplete", call -> calls.complete(call.string("userId"), false));
        backend.on("ResellerDocumentUploadComplete", call -> calls.complete(call.string("userId"), true));
        backend.on("updateDocument", calls::updateDocument);
    }

    private synchronized JsonElement shard(Backend.Call call) {
        Map<String, byte[]> parts = multipart(call);
        Matcher shard = SHARD_NAME.matcher(text(parts.get("filename")));
        byte[] file = parts.get("file");
        if (!shard.matches() || file == null) return new JsonPrimitive("failed: not a document shard");
        int index = Integer.parseInt(shard.group(3)), count = Integer.parseInt(shard.group(4));
        if (index >= count || file.length < SHARD_HEADER) return new JsonPrimitive("failed: bad shard " + shard.group(2) + " " + index);
        String key = shard.group(1) + shard.group(2);
        Upload upload = uploads.get(key);
        if (upload == null || upload.shards != count) {
            upload = new Upload(shard.group(1), shard.group(2), count);
            uploads.put(key, upload);
        }
        upload.format = text(parts.get("fileformat"));
        upload.base64 = "yes".equals(text(parts.get("base64encoded")));
        upload.received.put(index, Arrays.copyOfRange(file, SHARD_HEADER, file.length));
        if (upload.whole()) documents.put(key + "." + upload.format, upload.rebuild());
        return new JsonPrimitive("success");
    }

    /** Records a document sent as shards as the user's document; it must have arrived whole. */
    private synchronized JsonElement updateDocument(Backend.Call call) {
        String userId = call.string("userId"), token = call.string("tempUserToken"), docType = call.string("docType");
        String name = String.valueOf(call.string("docFiles")).split(";")[0];
        JsonObject user = backend.store.userById(userId);
        if (user == null) return Backend.status("Could not find user");
        Upload upload = uploads.get("temp_documents/" + docType + "/" + token + "/" + name);
        if (upload == null || !upload.whole()) {
            JsonObject answer = Backend.status("failed");
            answer.addProperty("reason", "Document " + name + " not uploaded");
            return answer;
        }
        tokensOfUser.computeIfAbsent(userId, id -> new LinkedHashSet<>()).add(token);
        JsonObject profile = user.getAsJsonObject("profile");
        if (!profile.has("userDocs")) profile.add("userDocs", new JsonArray());
        JsonArray userDocs = profile.getAsJsonArray("userDocs");
        String docId = call.string("docId");
        JsonObject doc = null;
        for (JsonElement existing : userDocs) {
            if (docId != null && docId.equals(string(existing.getAsJsonObject(), "docId"))) doc = existing.getAsJsonObject();
        }
        if (doc == null) {
            doc = new JsonObject();
            doc.addProperty("docId", docId != null ? docId : "D" + ++lastDocId);
            userDocs.add(doc);
        }
        doc.addProperty("docType", docType);
        doc.addProperty("docFormat", call.string("docFormat"));
        doc.addProperty("docFiles", "docs/" + userId + "/" + name + "." + upload.format);
        doc.addProperty("reviewStatus", call.string("reviewStatus"));
        JsonObject answer = Backend.status("success");
        answer.add("docId", doc.get("docId"));
        return answer;
    }

    /** The user's upload is done when every document of it has arrived whole; they then become the user's. */
    private synchronized JsonElement complete(String userId, boolean reseller) {
        if (userId == null) {
            JsonObject answer = new JsonObject();
            answer.addProperty("reason", "No userId given");
            return answer;
        }
        JsonObject user = backend.store.userById(userId);
        JsonObject owes = null;
        for (JsonObject upload : owed) if (upload.get("userId").getAsString().equals(userId)) owes = upload;
        if (reseller ? user == null || !user.getAsJsonObject("profile").has("resellerId") : user == null && owes == null) {
            return Backend.status("Could not find user");
        }
        if (owes != null && owes.has("cancelled")) {
            JsonObject answer = Backend.status("failed");
            answer.addProperty("reason", "Order cancelled: " + owes.get("cancelled").getAsString());
            return answer;
        }
        Set<String> tokens = new LinkedHashSet<>(tokensOfUser.getOrDefault(userId, Collections.emptySet()));
        if (owes != null) tokens.add(owes.get("tempUserToken").getAsString());
        if (user != null && user.getAsJsonObject("profile").has("tempUserToken")) {
            tokens.add(user.getAsJsonObject("profile").get("tempUserToken").getAsString());
        }
        List<Upload> arrived = new ArrayList<>();
        for (Upload upload : uploads.values()) if (tokens.contains(upload.token())) arrived.add(upload);
        if (arrived.isEmpty() && owes == null) return Backend.status("Documents upload is not pending for this user");
        int whole = 0, missing = 0;
        for (Upload upload : arrived) {
            if (upload.whole()) whole++;
            else missing += upload.shards - upload.received.size();
        }
        int expected = owes == null ? 0 : owes.get("documents").getAsInt();
        if (whole < arrived.size() || whole < expected) {
            JsonObject answer = Backend.status("User documents not uploaded properly, please retry");
            answer.addProperty("reason", whole + " of " + Math.max(arrived.size(), expected) + " documents whole, "
                    + missing + " shards missing");
            return answer;
        }
        for (Upload upload : arrived) {
            String temp = upload.folder + upload.name + "." + upload.format;
            documents.put("docs/" + userId + "/" + upload.name + "." + upload.format, documents.remove(temp));
            uploads.remove(upload.folder + upload.name);
        }
        owed.remove(owes);
        tokensOfUser.remove(userId);
        backend.log("documents of " + userId + " complete: " + arrived.size());
        return Backend.status("success");
    }

    private static String string(JsonObject object, String name) {
        JsonElement value = object == null ? null : object.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static String text(byte[] bytes) {
        return bytes == null ? "" : new String(bytes, StandardCharsets.UTF_8).trim();
    }

    /** The parts of a multipart/form-data body by name. */
    static Map<String, byte[]> multipart(Backend.Call call) {
        Map<String, byte[]> parts = new HashMap<>();
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(String.valueOf(call.contentType));
        if (!boundary.find()) return parts;
        // ISO-8859-1 maps each byte to one char and back, so the body can be cut as text
        String body = new String(call.raw, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary.group(1);
        int at = body.indexOf(delimiter);
        while (at >= 0) {
            int start = at + delimiter.length();
            if (body.startsWith("--", start)) break;
            int next = body.indexOf("\r\n" + delimiter, start);
            int headersEnd = body.indexOf("\r\n\r\n", start);
            if (next < 0 || headersEnd < 0 || headersEnd > next) break;
            String headers = body.substring(start, headersEnd);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (name.find()) parts.put(name.group(1), body.substring(headersEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1));
            at = next + 2;
        }
        return parts;
    }
}
