// Stand-in: the active tests' HTTP APIs (speed-test target list and download, server list, DNS-resolver JSON, messenger bot API), on 127.0.0.1 (ephemeral port).
package standin.speed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Paths:
 * GET /netflix/speedtest/v2?urlCount=N lists min(N, maxTargets) download URLs on this server;
 * GET /speedtest/range/0-N serves N+1 bytes (CF-Cache-Status MISS the first time a range is asked, then HIT);
 * POST /GetServers lists one server per entry of serverDomains, or 403 "ISP mismatch" when
 * homeMccMnc is set and the request's mnc differs;
 * GET /json tells the caller's address as the DNS resolver's;
 * /bot&lt;token&gt;/sendMessage keeps the text, /getUpdates returns the kept texts, /sendPhoto keeps
 * the multipart file as photos/file_&lt;n&gt;.jpg, GET /file/bot&lt;token&gt;/&lt;path&gt; serves it.
 */
public class ProbeApiServer {

    /** Fixed host names of the code that the setting points here. */
    public static final String[] HOSTS = {"api.fast.com", "api.telegram.org", "edns.ip-api.com", "app-api.vendor.example"};

    public volatile int maxTargets = 5;
    public volatile String homeMccMnc;
    public final List<String> serverDomains = Collections.synchronizedList(new ArrayList<>());
    public final List<String> messages = Collections.synchronizedList(new ArrayList<>());
    public final Map<String, byte[]> files = Collections.synchronizedMap(new HashMap<>());

    private final Set<String> servedRanges = Collections.synchronizedSet(new HashSet<>());
    private HttpServer server;

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-speed-api");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The "probe.hosts" entries that send the code's fixed hosts here. */
    public String hosts() {
        StringBuilder sb = new StringBuilder();
        for (String host : HOSTS) sb.append(sb.length() == 0 ? "" : ",").append(host).append("=127.0.0.1:").append(server.getAddress().getPort());
        return sb.toString();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            byte[] body = read(ex.getRequestBody());
            String host = ex.getRequestHeaders().getFirst("Host");
            if (path.equals("/netflix/speedtest/v2")) {
                int count = Math.min(Integer.parseInt(query.getOrDefault("urlCount", "1")), maxTargets);
                StringBuilder sb = new StringBuilder("{\"targets\":[");
                for (int i = 0; i < count; i++) {
                    sb.append(i == 0 ? "" : ",").append("{\"url\":\"http://").append(host)
                            .append("/speedtest/range/0-").append(25 * 1024 * 1024 - 1).append("?c=").append(i).append("\"}");
                }
                send(ex, 200, "application/json", sb.append("]}").toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/speedtest/range/")) {
                String range = path.substring("/speedtest/range/".length());
                long size = Long.parseLong(range.substring(range.indexOf('-') + 1)) + 1;
                ex.getResponseHeaders().add("CF-Cache-Status", servedRanges.add(range + query.get("c")) ? "MISS" : "HIT");
                ex.sendResponseHeaders(200, size);
                byte[] chunk = new byte[64 * 1024];
                try (OutputStream out = ex.getResponseBody()) {
                    for (long left = size; left > 0; left -= chunk.length) {
                        out.write(chunk, 0, (int) Math.min(chunk.length, left));
                    }
                } catch (IOException closedByClient) {
                    // The download test stops reading when its time is up.
                }
            } else if (path.endsWith("/GetServers")) {
                if (homeMccMnc != null && !homeMccMnc.equals(query.get("mnc"))) {
                    send(ex, 403, "text/plain", ("ISP mismatch: " + query.get("mnc")).getBytes(StandardCharsets.UTF_8));
                    return;
                }
                StringBuilder sb = new StringBuilder("[");
                synchronized (serverDomains) {
                    for (String domain : serverDomains) {
                        sb.append(sb.length() == 1 ? "" : ",").append("{\"Domain\":\"").append(domain)
                                .append("\",\"Location\":{\"City\":null,\"Country\":null,\"CountryCode\":null}}");
                    }
                }
                send(ex, 200, "application/json", sb.append("]").toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/json")) {
                String ip = ex.getRemoteAddress().getAddress().getHostAddress();
                send(ex, 200, "application/json", ("{\"dns\": {\"geo\": \"loopback\", \"ip\": \"" + ip + "\"}}").getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/bot")) {
                bot(ex, path.substring(path.lastIndexOf('/') + 1), query, body);
            } else if (path.startsWith("/file/bot")) {
                byte[] file = files.get(path.substring(path.indexOf('/', "/file/".length()) + 1));
                if (file == null) send(ex, 404, "application/json", "{\"ok\":false,\"error_code\":404}".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, "image/jpeg", file);
            } else {
                send(ex, 404, "text/plain", ("no " + path).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(ex, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void bot(HttpExchange ex, String method, Map<String, String> query, byte[] body) throws IOException {
        String answer;
        if (method.equals("sendMessage") && query.containsKey("text")) {
            messages.add(query.get("text"));
            answer = "{\"message_id\":" + messages.size() + ",\"chat\":{\"id\":\"" + query.get("chat_id") + "\"},\"text_length\":" + query.get("text").length() + "}";
        } else if (method.equals("getUpdates")) {
            StringBuilder sb = new StringBuilder("[");
            synchronized (messages) {
                for (int i = 0; i < messages.size(); i++) {
                    sb.append(i == 0 ? "" : ",").append("{\"update_id\":").append(i + 1).append(",\"message\":{\"text_length\":").append(messages.get(i).length()).append("}}");
                }
            }
            answer = sb.append("]").toString();
        } else if (method.equals("sendPhoto")) {
            byte[] photo = multipartFile(ex.getRequestHeaders().getFirst("Content-Type"), body);
            if (photo == null || !query.containsKey("chat_id")) {
                send(ex, 400, "application/json", "{\"ok\":false,\"description\":\"chat_id and photo are required\"}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String filePath = "photos/file_" + files.size() + ".jpg";
            files.put(filePath, photo);
            answer = "{\"photo\":[{\"file_path\":\"" + filePath + "\",\"file_size\":" + photo.length + "}]}";
        } else {
            send(ex, 404, "application/json", "{\"ok\":false,\"error_code\":404}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, 200, "application/json", ("{\"ok\":true,\"result\":" + answer + "}").getBytes(StandardCharsets.UTF_8));
    }

    /** The content of the part named "photo" of a multipart/form-data body, or null. */
    private static byte[] multipartFile(String contentType, byte[] body) {
        if (contentType == null || !contentType.contains("boundary=")) return null;
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd > 0 && part.substring(0, headersEnd).contains("name=\"photo\"")) {
                return part.substring(headersEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        return null;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
