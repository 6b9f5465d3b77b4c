// Stand-in for the product's server (stubs/server, see README): not the real server, a small
// JDK-only HTTP server on this machine that answers the endpoints the app calls. It keeps users,
// passwords, tokens, rent codes and the rest in a JSON data file and really checks them.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class StubServer {

    /** One endpoint's work. */
    public interface Handler {
        void handle(Call call) throws IOException;
    }

    private final HttpServer http;
    private final File dataFile;
    private final Map<String, Handler> routes = new ConcurrentHashMap<>();
    public final Map<String, Object> data;

    @SuppressWarnings("unchecked")
    private StubServer(int port, File dataFile) throws IOException {
        this.dataFile = dataFile;
        this.data = (Map<String, Object>) Json.parse(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", this::dispatch);
    }

    /** Starts on the port given (0: a free one) over the data file, which it also writes back. */
    public static StubServer start(int port, File dataFile) throws IOException {
        StubServer server = new StubServer(port, dataFile);
        // Each group of endpoints registers itself here.
        TokenApi.register(server);
        RestApi.register(server);
        ContactApi.register(server);
        SettingApi.register(server);
        LoginApi.register(server);
        server.http.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        File data = new File(args.length > 1 ? args[1] : "stubs/server/data.json");
        StubServer server = start(port, data);
        System.out.println("stand-in server at " + server.baseUrl());
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /** Paths are matched without the query, case-insensitively, with repeated slashes folded. */
    public void route(String path, Handler handler) {
        routes.put(normalize(path), handler);
    }

    private static String normalize(String path) {
        return path.replaceAll("/+", "/").replaceFirst("^/", "").toLowerCase();
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        Call call = new Call(this, exchange);
        try {
            // Not getPath(): a target starting "//" (server URL ending in "/" plus "/api/...") would
            // be read as an authority and lose its first segment.
            String path = exchange.getRequestURI().toString().replaceFirst("[?#].*", "");
            Handler handler = routes.get(normalize(path));
            if (handler == null) {
                call.send(404, error(404, "no such API: " + path));
            } else {
                handler.handle(call);
            }
        } catch (RuntimeException e) {
            call.send(500, error(500, String.valueOf(e.getMessage())));
        } finally {
            exchange.close();
        }
    }

    /** Writes the data back to its file. */
    public synchronized void save() {
        try {
            Files.write(dataFile.toPath(), Json.write(data).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> list(String key) {
        return (List<Map<String, Object>>) data.computeIfAbsent(key, k -> new ArrayList<>());
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> map(String key) {
        return (Map<String, Object>) data.computeIfAbsent(key, k -> new LinkedHashMap<>());
    }

    /** The entry of the list whose field equals the value, ignoring case; null if none. */
    public Map<String, Object> find(String listKey, String field, String value) {
        for (Map<String, Object> entry : list(listKey)) {
            if (value != null && value.equalsIgnoreCase(String.valueOf(entry.get(field)))) return entry;
        }
        return null;
    }

    /** A new access token for the user, kept in the data file's "tokens". */
    public synchronized String issueToken(String userCode) {
        String token = UUID.randomUUID().toString().replace("-", "");
        map("tokens").put(token, userCode);
        save();
        return token;
    }

    /** The server's common wrapper: ErrorCode 0, Message and Data. */
    public static Map<String, Object> ok(Object data) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("ErrorCode", 0);
        answer.put("Message", "");
        answer.put("Data", data);
        return answer;
    }

    public static Map<String, Object> error(int code, String message) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("ErrorCode", code);
        answer.put("Message", message);
        answer.put("Data", null);
        return answer;
    }

    /** One request and its answer. */
    public static class Call {
        public final StubServer server;
        public final HttpExchange exchange;
        private byte[] body;

        Call(StubServer server, HttpExchange exchange) {
            this.server = server;
            this.exchange = exchange;
        }

        public String method() {
            return exchange.getRequestMethod();
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        public String query(String name) {
            return decodeForm(exchange.getRequestURI().getRawQuery()).get(name);
        }

        public byte[] body() throws IOException {
            if (body == null) {
                try (InputStream in = exchange.getRequestBody()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    in.transferTo(out);
                    body = out.toByteArray();
                }
            }
            return body;
        }

        public String text() throws IOException {
            return new String(body(), StandardCharsets.UTF_8);
        }

        /** An application/x-www-form-urlencoded body. */
        public Map<String, String> form() throws IOException {
            return decodeForm(text());
        }

        @SuppressWarnings("unchecked")
        public Map<String, Object> json() throws IOException {
            return (Map<String, Object>) Json.parse(text());
        }

        /** The user of the request's Bearer token, or null when there is none or it is unknown. */
        public String user() {
            String auth = header("Authorization");
            if (auth == null || !auth.startsWith("Bearer ")) return null;
            Object user = server.map("tokens").get(auth.substring(7).trim());
            return user == null ? null : user.toString();
        }

        public void send(int status, Object json) throws IOException {
            send(status, "application/json; charset=utf-8", Json.write(json).getBytes(StandardCharsets.UTF_8));
        }

        public void send(int status, String contentType, byte[] bytes) throws IOException {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }

        private static Map<String, String> decodeForm(String raw) {
            Map<String, String> values = new LinkedHashMap<>();
            if (raw == null || raw.isEmpty()) return values;
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                values.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
            return values;
        }
    }
}
