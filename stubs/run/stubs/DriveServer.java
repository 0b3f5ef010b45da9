// Stand-in for the vault backend behind POST {apiUrl}/api/drive/sync, as the app speaks it: a
// small real server that keeps the files under a folder on disk. Bearer token checked; actions
// mkdir, put-begin (-> uploadUrl + fileId; the bytes are PUT there), put-commit (size and SHA-256
// checked -> a new validator), delete (404 for an unknown path) and pull (the changes after a
// cursor, each with a downloadUrl); a baseValidator that no longer matches answers 409.
// Start: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.DriveServer
//        -Dexec.args="PORT TOKEN FOLDER"      (tests: DriveServer.start(0, token, folder))
package stubs;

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
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DriveServer implements AutoCloseable {
    private static final int PAGE = 100;

    private record Stored(String validator, String hash, long size, long change) {}

    private record Upload(String path, String baseValidator) {}

    private final HttpServer http;
    private final String token;
    private final Path root;
    private final Map<String, Stored> files = new TreeMap<>();
    /** path -> the change number of its deletion */
    private final Map<String, Long> deleted = new HashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private final Map<String, byte[]> received = new HashMap<>();
    private long changes;
    private long versions;

    private DriveServer(int port, String token, Path root) throws IOException {
        this.token = token;
        this.root = root.toAbsolutePath();
        Files.createDirectories(this.root);
        try (Stream<Path> walk = Files.walk(this.root)) {
            for (Path file : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
                record(this.root.relativize(file).toString().replace('\\', '/'), Files.readAllBytes(file));
            }
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/api/drive/sync", this::sync);
        http.createContext("/upload/", this::upload);
        http.createContext("/download/", this::download);
        http.start();
    }

    public static DriveServer start(int port, String token, Path root) throws IOException {
        return new DriveServer(port, token, root);
    }

    public static void main(String[] args) throws Exception {
        DriveServer server = start(Integer.parseInt(args[0]), args[1], Path.of(args.length > 2 ? args[2] : "vault"));
        System.out.println("drive server on " + server.url() + ", files in " + server.root);
        Thread.currentThread().join();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** The stored bytes of a path, or null. */
    public synchronized byte[] read(String path) throws IOException {
        return files.containsKey(path) ? Files.readAllBytes(root.resolve(path)) : null;
    }

    public synchronized java.util.Set<String> paths() {
        return new java.util.TreeSet<>(files.keySet());
    }

    /** A change made on the vault's side, by another device. */
    public synchronized void write(String path, byte[] bytes) throws IOException {
        Path file = root.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, bytes);
        record(path, bytes);
    }

    @Override
    public void close() {
        http.stop(0);
    }

    private Stored record(String path, byte[] bytes) throws IOException {
        Stored stored = new Stored("v" + ++versions, sha256(bytes), bytes.length, ++changes);
        files.put(path, stored);
        deleted.remove(path);
        return stored;
    }

    private void sync(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!"POST".equals(exchange.getRequestMethod())) {
                answer(exchange, 405, error("method_not_allowed"));
            } else if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                answer(exchange, 401, error("unauthorized"));
            } else {
                JSONObject request;
                try (InputStream in = exchange.getRequestBody()) {
                    request = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                } catch (Exception e) {
                    answer(exchange, 400, error("bad_request"));
                    return;
                }
                try {
                    synchronized (this) {
                        answer(exchange, request);
                    }
                } catch (IOException e) {
                    throw e;
                } catch (Exception e) {
                    answer(exchange, 500, error("internal"));
                }
            }
        }
    }

    private void answer(HttpExchange exchange, JSONObject request) throws Exception {
        String action = request.optString("action");
        String path = request.optString("path");
        String base = request.has("baseValidator") ? request.optString("baseValidator") : null;
        if (action.matches("mkdir|put-begin|delete") && !valid(path)) {
            answer(exchange, 400, error("bad_path"));
            return;
        }
        switch (action) {
            case "mkdir" -> {
                Files.createDirectories(root.resolve(path));
                answer(exchange, 200, new JSONObject().put("path", path));
            }
            case "put-begin" -> {
                if (base != null && !matches(path, base)) {
                    answer(exchange, 409, error("conflict"));
                    return;
                }
                String fileId = UUID.randomUUID().toString();
                uploads.put(fileId, new Upload(path, base));
                answer(exchange, 200, new JSONObject().put("fileId", fileId).put("uploadUrl", url() + "/upload/" + fileId));
            }
            case "put-commit" -> {
                String fileId = request.optString("fileId");
                Upload upload = uploads.get(fileId);
                byte[] bytes = received.get(fileId);
                if (upload == null) {
                    answer(exchange, 404, error("unknown_upload"));
                } else if (bytes == null || bytes.length != request.optLong("bytes", -1)
                        || !sha256(bytes).equals(request.optString("contentHash"))) {
                    answer(exchange, 422, error("content_mismatch"));
                } else if (upload.baseValidator() != null && !matches(upload.path(), upload.baseValidator())) {
                    answer(exchange, 409, error("conflict"));
                } else {
                    uploads.remove(fileId);
                    received.remove(fileId);
                    write(upload.path(), bytes);
                    answer(exchange, 200, new JSONObject().put("path", upload.path()).put("validator", files.get(upload.path()).validator()));
                }
            }
            case "delete" -> {
                if (!files.containsKey(path)) {
                    answer(exchange, 404, error("not_found"));
                } else if (base != null && !matches(path, base)) {
                    answer(exchange, 409, error("conflict"));
                } else {
                    Files.delete(root.resolve(path));
                    files.remove(path);
                    deleted.put(path, ++changes);
                    answer(exchange, 200, new JSONObject().put("path", path));
                }
            }
            case "pull" -> answer(exchange, 200, pull(request.optString("cursor")));
            default -> answer(exchange, 400, error("unknown_action"));
        }
    }

    /** The changes after the cursor, oldest first; an empty cursor lists every file. */
    private JSONObject pull(String cursor) throws Exception {
        long after;
        try {
            after = cursor.isEmpty() ? 0 : Long.parseLong(cursor);
        } catch (NumberFormatException e) {
            after = -1;
        }
        if (after < 0 || after > changes) return new JSONObject().put("resyncRequired", true).put("hasMore", false);
        TreeMap<Long, JSONObject> changed = new TreeMap<>();
        for (Map.Entry<String, Stored> file : files.entrySet()) {
            Stored stored = file.getValue();
            if (stored.change() > after) {
                changed.put(stored.change(), new JSONObject().put("path", file.getKey()).put("deleted", false)
                        .put("size", stored.size()).put("validator", stored.validator())
                        .put("contentHash", stored.hash()).put("downloadUrl", url() + "/download/" + stored.validator()));
            }
        }
        for (Map.Entry<String, Long> gone : deleted.entrySet()) {
            if (after > 0 && gone.getValue() > after) {
                changed.put(gone.getValue(), new JSONObject().put("path", gone.getKey()).put("deleted", true));
            }
        }
        JSONArray entries = new JSONArray();
        long last = changes;
        for (Map.Entry<Long, JSONObject> entry : changed.entrySet()) {
            if (entries.length() == PAGE) break;
            entries.put(entry.getValue());
            last = entry.getKey();
        }
        boolean more = changed.size() > PAGE;
        return new JSONObject().put("entries", entries).put("cursor", String.valueOf(more ? last : changes)).put("hasMore", more);
    }

    private void upload(HttpExchange exchange) throws IOException {
        try (exchange) {
            String fileId = exchange.getRequestURI().getPath().substring("/upload/".length());
            byte[] bytes;
            try (InputStream in = exchange.getRequestBody()) {
                bytes = in.readAllBytes();
            }
            synchronized (this) {
                if (!"PUT".equals(exchange.getRequestMethod()) || !uploads.containsKey(fileId)) {
                    answer(exchange, 404, error("unknown_upload"));
                    return;
                }
                received.put(fileId, bytes);
            }
            answer(exchange, 200, new JSONObject());
        }
    }

    private void download(HttpExchange exchange) throws IOException {
        try (exchange) {
            String validator = exchange.getRequestURI().getPath().substring("/download/".length());
            byte[] bytes = null;
            synchronized (this) {
                for (Map.Entry<String, Stored> entry : files.entrySet()) {
                    if (entry.getValue().validator().equals(validator)) bytes = read(entry.getKey());
                }
            }
            if (bytes == null) {
                answer(exchange, 404, error("not_found"));
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    private boolean matches(String path, String validator) {
        Stored stored = files.get(path);
        return stored != null && stored.validator().equals(validator);
    }

    private static boolean valid(String path) {
        if (path.isEmpty() || path.startsWith("/") || path.contains("\\")) return false;
        for (String part : path.split("/")) {
            if (part.isEmpty() || part.equals(".") || part.equals("..")) return false;
        }
        return true;
    }

    /** {"error":{"code":…}}, the error envelope both stand-in servers answer with. */
    static JSONObject error(String code) {
        try {
            return new JSONObject().put("error", new JSONObject().put("code", code));
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static void answer(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
