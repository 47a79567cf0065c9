package com.solvaro.stubs.upload;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the symbol/upload service the Gradle plugin posts to: the deobfuscation mapping,
 * NDK/IL2CPP symbols and React Native sourcemaps (multipart forms checked against the app id and
 * token the server was started with), and the build data JSON. Everything received is stored
 * under the folder it prints.
 *
 * <pre>java UploadServer.java [--port N] [--app-id ID] [--token TOKEN] [--dir FOLDER]</pre>
 */
public final class UploadServer implements AutoCloseable {

    public static final String HEADER_APP_ID = "X-EM-AID";

    private static final Pattern BUILD_DATA_ID = Pattern.compile("^\\{\"id\":\"([\\w-]+)\"");
    private static final Pattern SAFE_NAME = Pattern.compile("[\\w.+-]+");

    private final HttpServer server;
    private final String appId;
    private final String token;
    private final Path dir;
    private final AtomicInteger buildDataCount = new AtomicInteger();

    public UploadServer(int port, String appId, String token, Path dir) throws IOException {
        this.appId = appId;
        this.token = token;
        this.dir = dir;
        // Listens on loopback over plain HTTP, so only this machine reaches it, unlike the hosted
        // service, which is reached over HTTPS.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v2/store/mapping", exchange -> handle(exchange, "mapping"));
        server.createContext("/v2/store/ndk", exchange -> handle(exchange, "ndk"));
        server.createContext("/v2/store/sourcemap", exchange -> handle(exchange, "sourcemap"));
        server.createContext("/v2/build-data", exchange -> handle(exchange, null));
        server.createContext("/", exchange -> answer(exchange, 404, "{\"error\":\"unknown endpoint\"}"));
        server.start();
    }

    /**
     * The URL to give the plugin as embrace.symbolStoreHostUrl.
     */
    public String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public Path dir() {
        return dir;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange, String kind) throws IOException {
        try {
            if (!exchange.getRequestURI().getPath().equals(exchange.getHttpContext().getPath())) {
                answer(exchange, 404, "{\"error\":\"unknown endpoint\"}");
            } else if (!"POST".equals(exchange.getRequestMethod())) {
                answer(exchange, 405, "{\"error\":\"POST only\"}");
            } else if (kind == null) {
                storeBuildData(exchange);
            } else {
                storeUpload(exchange, kind);
            }
        } catch (IOException | RuntimeException e) {
            answer(exchange, 500, "{\"error\":\"" + e.getClass().getSimpleName() + "\"}");
        }
    }

    private void storeBuildData(HttpExchange exchange) throws IOException {
        String json = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher id = BUILD_DATA_ID.matcher(json);
        if (!id.find()) {
            answer(exchange, 400, "{\"error\":\"build data needs an id\"}");
            return;
        }
        Path file = dir.resolve("build-data").resolve(id.group(1) + "-" + buildDataCount.incrementAndGet() + ".json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, json);
        log("stored " + dir.relativize(file));
        answer(exchange, 200, "{\"stored\":\"" + dir.relativize(file) + "\"}");
    }

    private void storeUpload(HttpExchange exchange, String kind) throws IOException {
        Map<String, Part> form = parseMultipart(exchange);
        String app = exchange.getRequestHeaders().getFirst(HEADER_APP_ID);
        Part tokenPart = form.get("token");
        Part appPart = form.get("app");
        if (!appId.equals(app) || appPart == null || !appId.equals(appPart.text())
                || tokenPart == null || !token.equals(tokenPart.text())) {
            log("403 for app " + app + " on " + kind);
            answer(exchange, 403, "{\"error\":\"invalid app id or token\"}");
            return;
        }
        Part build = form.get("id");
        Part file = form.get("file");
        if (build == null || file == null || file.filename == null || !SAFE_NAME.matcher(build.text()).matches()
                || !SAFE_NAME.matcher(file.filename).matches()) {
            answer(exchange, 400, "{\"error\":\"id and file are required\"}");
            return;
        }
        Path folder = dir.resolve(appId).resolve(build.text()).resolve(kind);
        Part arch = form.get("arch");
        if (arch != null && SAFE_NAME.matcher(arch.text()).matches()) {
            folder = folder.resolve(arch.text());
        }
        Path target = folder.resolve(file.filename);
        Files.createDirectories(folder);
        Files.write(target, file.content);
        log("stored " + dir.relativize(target) + " (" + file.content.length + " bytes)");
        answer(exchange, 200, "{\"stored\":\"" + dir.relativize(target).toString().replace('\\', '/') + "\"}");
    }

    private static Map<String, Part> parseMultipart(HttpExchange exchange) throws IOException {
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Matcher boundaryMatcher = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!contentType.startsWith("multipart/form-data") || !boundaryMatcher.find()) {
            throw new IOException("Not a multipart form");
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        byte[] delimiter = ("\r\n--" + boundaryMatcher.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headersEndMark = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Map<String, Part> parts = new HashMap<>();
        // The body starts with the delimiter less its CRLF. After each delimiter comes CRLF and a
        // part, or "--" at the end of the form.
        int pos = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
        pos = pos < 0 ? body.length : pos + delimiter.length - 2;
        while (pos + 2 <= body.length && body[pos] == '\r' && body[pos + 1] == '\n') {
            int headersEnd = indexOf(body, headersEndMark, pos + 2);
            int end = indexOf(body, delimiter, Math.max(headersEnd, 0));
            if (headersEnd < 0 || end < 0) {
                throw new IOException("Truncated multipart form");
            }
            String headers = new String(body, pos + 2, headersEnd - pos - 2, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(headers);
            Matcher filename = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                byte[] content = Arrays.copyOfRange(body, headersEnd + headersEndMark.length, end);
                parts.put(name.group(1), new Part(filename.find() ? filename.group(1) : null, content));
            }
            pos = end + delimiter.length;
        }
        return parts;
    }

    private static int indexOf(byte[] haystack, byte[] needle, int start) {
        outer:
        for (int i = start; i + needle.length <= haystack.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (haystack[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void log(String message) {
        System.out.println("[upload-server] " + message);
    }

    private static final class Part {
        final String filename;
        final byte[] content;

        Part(String filename, byte[] content) {
            this.filename = filename;
            this.content = content;
        }

        String text() {
            return new String(content, StandardCharsets.UTF_8);
        }
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.put(args[i], args[i + 1]);
        }
        Path dir = options.containsKey("--dir")
                ? Files.createDirectories(Paths.get(options.get("--dir")))
                : Files.createTempDirectory("upload-server");
        UploadServer server = new UploadServer(Integer.parseInt(options.getOrDefault("--port", "8765")),
                options.getOrDefault("--app-id", "abcde"), options.getOrDefault("--token", "token"), dir);
        log("listening on " + server.url() + ", storing under " + dir.toAbsolutePath());
    }
}
