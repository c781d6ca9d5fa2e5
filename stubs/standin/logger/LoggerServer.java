// Stand-in: the SDK's log collector (/logs, /loga, /logc, /logPM, /logw, /logci, /logd, ...), on 127.0.0.1 (ephemeral port).
package standin.logger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps every POSTed body under its path and answers 200 with {"path":..,"bytes":..,"count":..}
 * (the body's size and how many bodies that path now holds). Other methods get 405.
 */
public class LoggerServer {

    private HttpServer server;
    private final Map<String, List<String>> received = new ConcurrentHashMap<>();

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

    /** The bodies received on a path, oldest first. */
    public List<String> bodies(String path) {
        List<String> list = received.get(path);
        return list == null ? Collections.emptyList() : new ArrayList<>(list);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        String body = read(exchange.getRequestBody());
        List<String> list = received.computeIfAbsent(path, k -> Collections.synchronizedList(new ArrayList<>()));
        list.add(body);
        byte[] answer = ("{\"path\":\"" + path + "\",\"bytes\":" + body.getBytes(StandardCharsets.UTF_8).length
                + ",\"count\":" + list.size() + "}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) != -1) buffer.write(chunk, 0, n);
        return buffer.toString("UTF-8");
    }
}
