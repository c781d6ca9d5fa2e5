// Stand-in: the SDK's config host (config documents by path) and its IP-location service (/json), on 127.0.0.1 (ephemeral port).
package standin.sdk;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * GET /json answers, ip-api style, the place of the caller's address (the first X-Forwarded-For
 * entry, else the socket's peer), found by the longest registered address prefix:
 * {"status":"success","query":ip,"countryCode":..,"lat":..,"lon":..}, or status "fail" for an
 * address no prefix covers. GET on any other path serves the document put there (404 when none).
 */
public class SdkConfigServer {

    private HttpServer server;
    private final Map<String, String> documents = new ConcurrentHashMap<>();
    private final Map<String, double[]> places = new ConcurrentHashMap<>();
    private final Map<String, String> countries = new ConcurrentHashMap<>();

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    /** Base URL without a trailing slash, e.g. http://127.0.0.1:41234 */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Serves the JSON document at the path, e.g. "/config-global.json". */
    public void putDocument(String path, String json) {
        documents.put(path, json);
    }

    /** Addresses starting with the prefix (e.g. "127.") are placed at lat/lon in the country. */
    public void putPlace(String addressPrefix, double lat, double lon, String countryCode) {
        places.put(addressPrefix, new double[]{lat, lon});
        countries.put(addressPrefix, countryCode);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!"GET".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "{\"error\":\"method\"}");
        } else if ("/json".equals(path)) {
            send(exchange, 200, locate(callerAddress(exchange)));
        } else if (documents.containsKey(path)) {
            send(exchange, 200, documents.get(path));
        } else {
            send(exchange, 404, "{\"error\":\"not found\",\"path\":\"" + path + "\"}");
        }
    }

    private static String callerAddress(HttpExchange exchange) {
        String forwarded = exchange.getRequestHeaders().getFirst("X-Forwarded-For");
        if (forwarded != null && !forwarded.trim().isEmpty()) {
            return forwarded.split(",")[0].trim();
        }
        return exchange.getRemoteAddress().getAddress().getHostAddress();
    }

    private String locate(String ip) {
        String best = null;
        for (String prefix : places.keySet()) {
            if (ip.startsWith(prefix) && (best == null || prefix.length() > best.length())) {
                best = prefix;
            }
        }
        if (best == null) {
            return "{\"status\":\"fail\",\"message\":\"no place for address\",\"query\":\"" + ip + "\"}";
        }
        double[] latLon = places.get(best);
        return String.format(Locale.US, "{\"status\":\"success\",\"query\":\"%s\",\"countryCode\":\"%s\",\"lat\":%s,\"lon\":%s}",
                ip, countries.get(best), latLon[0], latLon[1]);
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
