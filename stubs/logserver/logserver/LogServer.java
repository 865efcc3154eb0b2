// Stand-in for the app's log server (the real one can't be had here): a small HTTP server on this
// machine. POST /graphql answers the getFileSasToken query with an upload address on itself;
// PUT to that address stores the uploaded blob, and GET returns it.
// Run: java stubs/logserver/logserver/LogServer.java [port]     (then set setting_log_server_url to
// http://127.0.0.1:<port>/graphql)

package logserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LogServer {
    private static final Pattern VARIABLE = Pattern.compile("\"%s\"\\s*:\\s*\"([^\"]*)\"");

    private final HttpServer server;
    /** Uploaded blobs by path, such as /uploads/assistanttrigger-2026-12/x.log. */
    public final Map<String, byte[]> blobs = new ConcurrentHashMap<>();
    /** The file names asked for in getFileSasToken queries. */
    public final Map<String, String> queries = new ConcurrentHashMap<>();

    public LogServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/graphql", this::graphql);
        server.createContext("/uploads/", this::blob);
    }

    public LogServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private static String variable(String body, String name) {
        Matcher m = Pattern.compile(String.format(VARIABLE.pattern(), name)).matcher(body);
        return m.find() ? m.group(1) : null;
    }

    private void graphql(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String app = variable(body, "app");
        String filename = variable(body, "filename");
        if (!"POST".equals(ex.getRequestMethod()) || !body.contains("getFileSasToken") || app == null || filename == null) {
            send(ex, 200, "{\"errors\":[{\"message\":\"unknown query\"}]}", "application/json");
            return;
        }
        queries.put(filename, app);
        String address = "http://127.0.0.1:" + port() + "/uploads/" + app + "?sv=2019-02-02&sr=c&sp=cw&sig="
                + UUID.randomUUID().toString().replace("-", "");
        send(ex, 200, "{\"data\":{\"getFileSasToken\":\"" + address + "\"}}", "application/json");
    }

    private void blob(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        // Any PUT under /uploads/ is stored by its path with the query dropped, so sv, sp and sig
        // are never checked, unlike Azure Blob Storage, which refuses a request whose SAS
        // signature does not verify; GET here needs no signature either.
        if ("PUT".equals(ex.getRequestMethod())) {
            blobs.put(path, ex.getRequestBody().readAllBytes());
            String date = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC));
            ex.getResponseHeaders().add("ETag", "\"" + UUID.randomUUID() + "\"");
            ex.getResponseHeaders().add("Last-Modified", date);
            ex.getResponseHeaders().add("Date", date);
            ex.getResponseHeaders().add("x-ms-request-server-encrypted", "false");
            String md5 = ex.getRequestHeaders().getFirst("Content-MD5");
            if (md5 != null) {
                ex.getResponseHeaders().add("Content-MD5", md5);
            }
            ex.sendResponseHeaders(201, -1);
            ex.close();
        } else if (blobs.containsKey(path)) {
            ex.sendResponseHeaders(200, blobs.get(path).length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(blobs.get(path));
            }
        } else {
            send(ex, 404, "not found", "text/plain");
        }
    }

    private static void send(HttpExchange ex, int status, String text, String type) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        LogServer s = new LogServer(args.length > 0 ? Integer.parseInt(args[0]) : 4003).start();
        System.out.println("Log server on http://127.0.0.1:" + s.port() + "/graphql");
    }
}
