// Part of the stand-in for the product's server (stubs/server, see README): the stand-in's own test
// resources for the REST client, uploads and downloads (no endpoint of the real server): an item
// resource that echoes what arrived, a multipart upload that keeps the parts it received, and a
// file of known bytes to download.
package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class RestApi {

    static void register(StubServer server) {
        server.route("api/test/items", RestApi::items);
        server.route("api/test/upload", RestApi::upload);
        server.route("api/test/download", RestApi::download);
    }

    /**
     * Needs a known Bearer token (401 otherwise). GET answers the items of "testItems", or with
     * ?id= that one item (404 when unknown); POST, PUT and DELETE answer what arrived: the method,
     * the user, the x-fscloud-product header and the body as text.
     */
    static void items(StubServer.Call call) throws IOException {
        String user = call.user();
        if (user == null) {
            call.send(401, StubServer.error(401, "没有访问权限"));
            return;
        }
        if ("GET".equals(call.method())) {
            String id = call.query("id");
            if (id == null) {
                call.send(200, call.server.list("testItems"));
                return;
            }
            Map<String, Object> item = call.server.find("testItems", "id", id);
            if (item == null) call.send(404, StubServer.error(404, "no item " + id));
            else call.send(200, item);
            return;
        }
        Map<String, Object> echo = new LinkedHashMap<>();
        echo.put("method", call.method());
        echo.put("user", user);
        echo.put("product", call.header("x-fscloud-product"));
        echo.put("body", call.text());
        call.send(200, echo);
    }

    /**
     * A multipart/form-data POST with a known Bearer token. Each part goes to "testUploads" (name,
     * filename, contentType, user, base64 of its bytes); the answer lists name, filename and size.
     */
    static void upload(StubServer.Call call) throws IOException {
        String user = call.user();
        if (user == null) {
            call.send(401, StubServer.error(401, "没有访问权限"));
            return;
        }
        String type = String.valueOf(call.header("Content-Type"));
        int at = type.toLowerCase(Locale.ROOT).indexOf("boundary=");
        if (!type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data") || at < 0) {
            call.send(400, StubServer.error(400, "not multipart/form-data"));
            return;
        }
        String boundary = type.substring(at + 9).split(";")[0].trim().replace("\"", "");
        List<Map<String, Object>> received = new ArrayList<>();
        for (Map<String, Object> part : parts(call.body(), boundary)) {
            Map<String, Object> kept = new LinkedHashMap<>(part);
            byte[] bytes = (byte[]) kept.remove("bytes");
            kept.put("user", user);
            kept.put("base64", Base64.getEncoder().encodeToString(bytes));
            synchronized (call.server) {
                call.server.list("testUploads").add(kept);
            }
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("name", part.get("name"));
            answer.put("filename", part.get("filename"));
            answer.put("size", bytes.length);
            received.add(answer);
        }
        call.server.save();
        call.send(200, StubServer.ok(received));
    }

    /** The parts of a multipart body: name, filename (null for a field), contentType and bytes. */
    static List<Map<String, Object>> parts(byte[] body, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        List<Map<String, Object>> parts = new ArrayList<>();
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int from = start + delimiter.length;
            if (from + 1 < body.length && body[from] == '-' && body[from + 1] == '-') break;
            int headersEnd = indexOf(body, blank, from);
            if (headersEnd < 0) throw new IllegalArgumentException("part without headers");
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headersEnd);
            if (next < 0) throw new IllegalArgumentException("part without end");
            Map<String, Object> part = new LinkedHashMap<>();
            part.put("name", null);
            part.put("filename", null);
            part.put("contentType", null);
            String headers = new String(body, from, headersEnd - from, StandardCharsets.UTF_8);
            for (String line : headers.split("\r\n")) {
                int colon = line.indexOf(':');
                if (colon < 0) continue;
                String name = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
                String value = line.substring(colon + 1).trim();
                if (name.equals("content-type")) part.put("contentType", value);
                if (name.equals("content-disposition")) {
                    for (String attribute : value.split(";")) {
                        String[] pair = attribute.trim().split("=", 2);
                        if (pair.length == 2 && (pair[0].equals("name") || pair[0].equals("filename"))) {
                            part.put(pair[0], pair[1].replace("\"", ""));
                        }
                    }
                }
            }
            byte[] bytes = new byte[next - headersEnd - blank.length];
            System.arraycopy(body, headersEnd + blank.length, bytes, 0, bytes.length);
            part.put("bytes", bytes);
            parts.add(part);
            start = next + 2;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    /** ?size= bytes (default 10000, at most 10 MB) of the known pattern, with Content-Length. */
    static void download(StubServer.Call call) throws IOException {
        String size = call.query("size");
        int length = size == null ? 10000 : Integer.parseInt(size);
        if (length < 0 || length > 10 * 1024 * 1024) {
            call.send(400, StubServer.error(400, "size out of range"));
            return;
        }
        call.send(200, "application/octet-stream", pattern(length));
    }

    /** Byte i is (i * 31 + 7) mod 256. */
    public static byte[] pattern(int length) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) bytes[i] = (byte) (i * 31 + 7);
        return bytes;
    }
}
