/*
 * Stand-in for the app's portal server (ServerConfig.apiUrl and the tracking host count.b in
 * BehaviorTracker and RequestLogger), which can't be had here. Plain JDK; it answers only the
 * endpoints the app calls, from the tables in its data folder (ads.tsv, versions.tsv, games.tsv),
 * counts opens and game clicks, records every request's parameters (and prints them), and serves
 * data/files/ with Range support. The app reaches it through the JVM's http.proxyHost/http.proxyPort.
 * Run alone: java stubs/server/portal/PortalServer.java [port] [data folder]
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

public class PortalServer {

    private final HttpServer server;
    private final Path data;
    private final Map<String, List<Map<String, String>>> received = new ConcurrentHashMap<>();
    private final Map<String, Integer> counts = new ConcurrentHashMap<>();

    public PortalServer(Path data, int port) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static void main(String[] args) throws IOException {
        PortalServer portal = new PortalServer(Path.of(args.length > 1 ? args[1] : "stubs/server/data"),
                args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("portal stand-in on 127.0.0.1:" + portal.port());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The parameters of every request that reached path, oldest first. */
    public List<Map<String, String>> received(String path) {
        return new ArrayList<>(received.getOrDefault(path, List.of()));
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                serveFile(exchange, path.substring("/files/".length()));
                return;
            }
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            received.computeIfAbsent(path, k -> new CopyOnWriteArrayList<>()).add(params);
            System.out.println("portal: " + exchange.getRequestMethod() + " " + path + " " + params);
            String body;
            switch (path) {
                case "/index/openapp/pop":
                    body = list(rows("ads.tsv", row -> row.get("apptype").equals(params.get("apptype"))), Integer.MAX_VALUE);
                    break;
                case "/index/save/openappnum":
                    body = "{\"code\":1,\"count\":" + count("open:" + params.get("openAppNumKey")) + "}";
                    break;
                case "/index/mobilegame/vsersion":
                    body = list(rows("versions.tsv", row -> true), Integer.MAX_VALUE);
                    break;
                case "/index/game/list":
                    body = list(rows("games.tsv", row -> matches(row, params, "game_model")
                            && matches(row, params, "is_hand_tour_down")), Integer.parseInt(params.getOrDefault("n", "10")));
                    break;
                case "/index/game/count":
                    body = "{\"code\":1,\"count\":" + count("game:" + params.get("id")) + "}";
                    break;
                case "/collect/mobilegames/click":
                case "/index/behaviorclick/count":
                case "/index/request/log":
                    body = "{\"code\":1}";
                    break;
                default:
                    send(exchange, 404, "{\"code\":0}".getBytes(StandardCharsets.UTF_8));
                    return;
            }
            send(exchange, 200, body.getBytes(StandardCharsets.UTF_8));
        }
    }

    private int count(String key) {
        return counts.merge(key, 1, Integer::sum);
    }

    /** A row matches when the request doesn't filter on column, or names the row's value. */
    private static boolean matches(Map<String, String> row, Map<String, String> params, String column) {
        return !params.containsKey(column) || params.get(column).equals(row.get(column));
    }

    private List<Map<String, String>> rows(String table, Predicate<Map<String, String>> filter) {
        try {
            List<String> lines = Files.readAllLines(data.resolve(table));
            String[] header = lines.get(0).split("\t");
            List<Map<String, String>> rows = new ArrayList<>();
            for (String line : lines.subList(1, lines.size())) {
                String[] cells = line.split("\t");
                Map<String, String> row = new LinkedHashMap<>();
                for (int i = 0; i < header.length; i++) {
                    row.put(header[i], cells[i]);
                }
                if (filter.test(row)) {
                    rows.add(row);
                }
            }
            return rows;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** {"response":[...]} with at most limit rows; numbers stay numbers. */
    private static String list(List<Map<String, String>> rows, int limit) {
        StringBuilder json = new StringBuilder("{\"response\":[");
        for (int i = 0; i < Math.min(limit, rows.size()); i++) {
            json.append(i > 0 ? ",{" : "{");
            String separator = "";
            for (Map.Entry<String, String> cell : rows.get(i).entrySet()) {
                String value = cell.getValue();
                json.append(separator).append('"').append(cell.getKey()).append("\":")
                        .append(value.matches("-?\\d+(\\.\\d+)?") ? value
                                : '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"');
                separator = ",";
            }
            json.append('}');
        }
        return json.append("]}").toString();
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> params = new LinkedHashMap<>();
        if (form == null || form.isEmpty()) {
            return params;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    /** Serves a file of data/files; "Range: bytes=N-" gives the rest from byte N. */
    private void serveFile(HttpExchange exchange, String name) throws IOException {
        Path files = data.resolve("files").normalize();
        Path file = files.resolve(name).normalize();
        if (!file.startsWith(files) || !Files.isRegularFile(file)) {
            send(exchange, 404, new byte[0]);
            return;
        }
        byte[] bytes = Files.readAllBytes(file);
        String range = exchange.getRequestHeaders().getFirst("Range");
        int start = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
        if (start >= bytes.length) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
            send(exchange, 416, new byte[0]);
            return;
        }
        if (range != null) {
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (bytes.length - 1) + "/" + bytes.length);
        }
        byte[] rest = new byte[bytes.length - start];
        System.arraycopy(bytes, start, rest, 0, rest.length);
        send(exchange, range == null ? 200 : 206, rest);
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
