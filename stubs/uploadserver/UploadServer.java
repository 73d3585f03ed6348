// Stand-in for the ride backend's upload endpoint, which is not part of this project: a small JDK HTTP
// server on this machine. POST /points?ride=N&batch=M with "Authorization: Bearer <token>" and one JSON
// point a line stores the batch's points for the ride (a repeated batch replaces itself) and answers
// {"stored":<points in this batch>}; a request without a bearer token gets 401.
// Run: java -cp target/classes uploadserver.UploadServer [port]   (default 8787)
package uploadserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class UploadServer {
    private final HttpServer server;
    /** ride id -> batch number -> that batch's points, one JSON text each. */
    private final Map<Integer, TreeMap<Long, List<String>>> rides = new HashMap<>();

    public UploadServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/points", this::handle);
    }

    public static UploadServer start(int port) throws IOException {
        UploadServer s = new UploadServer(port);
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
    }

    /** The points stored for a ride, in batch order. */
    public synchronized List<String> points(int ride) {
        List<String> all = new ArrayList<>();
        TreeMap<Long, List<String>> batches = rides.get(ride);
        if (batches != null) batches.values().forEach(all::addAll);
        return all;
    }

    private void handle(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        Map<String, String> query = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        if (!"POST".equals(ex.getRequestMethod())) {
            reply(ex, 405, "{\"error\":\"method\"}");
        } else if (auth == null || !auth.startsWith("Bearer ") || auth.length() <= 7) {
            reply(ex, 401, "{\"error\":\"unauthorized\"}");
        } else if (!query.containsKey("ride") || !query.containsKey("batch")) {
            reply(ex, 400, "{\"error\":\"ride and batch are required\"}");
        } else {
            List<String> pts = new ArrayList<>();
            for (String line : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                if (!line.isBlank()) pts.add(line);
            }
            synchronized (this) {
                rides.computeIfAbsent(Integer.parseInt(query.get("ride")), k -> new TreeMap<>())
                        .put(Long.parseLong(query.get("batch")), pts);
            }
            reply(ex, 200, "{\"stored\":" + pts.size() + "}");
        }
    }

    private static void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
        start(port);
        System.out.println("upload stand-in listening on http://127.0.0.1:" + port + "/points");
    }
}
