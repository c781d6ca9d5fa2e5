// Stand-in: the speed-test server of the upload workers (content-length, SSE and WebSocket upload, /cdn-cgi/trace), on 127.0.0.1 (ephemeral port); plain sockets, HTTP/1.1 and RFC 6455.
package standin.speed;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Counts the upload bytes of each sc-client-id and reports them: a plain POST is answered
 * "size=&lt;bytes of that body&gt;"; GET /server-http/connect?clientID=X streams
 * data: {"totalBytesLoaded":N} every 100 ms; the WebSocket /server-ws/ sends the same text frames
 * once a {"clientID": X} message names the client. GET /cdn-cgi/trace answers key=value lines
 * (h, ip, ts, colo).
 */
public class UploadServer {

    /** The server name the server list gives; the setting points it here. */
    public static final String DOMAIN = "speed.loadingtest.com";
    private static final Pattern CLIENT_ID = Pattern.compile("\"clientID\"\\s*:\\s*\"([^\"]+)\"");

    private final String colo = "FRA";
    private final Map<String, AtomicLong> received = new ConcurrentHashMap<>();
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();
    private ServerSocket server;
    private volatile boolean running;

    public void start() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        running = true;
        daemon(this::accept);
    }

    public void stop() {
        running = false;
        try {
            if (server != null) server.close();
        } catch (IOException ignored) {
        }
        for (Socket s : open) close(s);
    }

    public int port() {
        return server.getLocalPort();
    }

    /** The "probe.hosts" entry that sends DOMAIN here. */
    public String hosts() {
        return DOMAIN + "=127.0.0.1:" + port();
    }

    private void accept() {
        while (running) {
            try {
                Socket s = server.accept();
                open.add(s);
                daemon(() -> serve(s));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        try {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            for (String head; (head = readHead(in)) != null; ) {
                String[] lines = head.split("\r\n");
                String target = lines[0].split(" ")[1];
                Map<String, String> headers = new HashMap<>();
                for (int i = 1; i < lines.length; i++) {
                    int colon = lines[i].indexOf(':');
                    if (colon > 0) headers.put(lines[i].substring(0, colon).trim().toLowerCase(), lines[i].substring(colon + 1).trim());
                }
                long length = Long.parseLong(headers.getOrDefault("content-length", "0"));
                if (target.startsWith("/cdn-cgi/trace")) {
                    reply(out, "fl=1\nh=" + headers.get("host") + "\nip=" + s.getInetAddress().getHostAddress()
                            + "\nts=" + System.currentTimeMillis() / 1000.0 + "\ncolo=" + colo + "\n");
                } else if (target.startsWith("/server-http/connect")) {
                    events(out, counter(target.substring(target.indexOf("clientID=") + 9)));
                    return;
                } else if (target.startsWith("/server-ws/")) {
                    webSocket(in, out, headers.get("sec-websocket-key"));
                    return;
                } else if (lines[0].startsWith("POST ")) {
                    String id = headers.get("sc-client-id");
                    long n = count(in, length, id == null ? new AtomicLong() : counter(id));
                    if (n < length) return;
                    reply(out, "size=" + n);
                } else {
                    out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                }
            }
        } catch (Exception ignored) {
            // The client went away.
        } finally {
            open.remove(s);
            close(s);
        }
    }

    private AtomicLong counter(String clientId) {
        return received.computeIfAbsent(clientId, k -> new AtomicLong());
    }

    private void events(OutputStream out, AtomicLong counter) throws IOException, InterruptedException {
        out.write("HTTP/1.1 200 OK\r\nContent-Type: text/event-stream\r\nCache-Control: no-cache\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        while (running) {
            out.write(("data: {\"totalBytesLoaded\":" + counter.get() + "}\n\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            Thread.sleep(100);
        }
    }

    private void webSocket(InputStream in, OutputStream out, String key) throws Exception {
        String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.US_ASCII)));
        out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
                + accept + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
        AtomicLong[] client = new AtomicLong[1];
        Thread progress = daemon(() -> {
            try {
                while (running) {
                    Thread.sleep(100);
                    if (client[0] != null) frame(out, 1, ("{\"totalBytesLoaded\":" + client[0].get() + "}").getBytes(StandardCharsets.US_ASCII));
                }
            } catch (Exception ignored) {
                // Closed.
            }
        });
        try {
            while (true) {
                int b0 = in.read();
                int b1 = in.read();
                if (b0 < 0 || b1 < 0) return;
                long len = b1 & 0x7f;
                if (len >= 126) len = readNumber(in, len == 126 ? 2 : 8);
                byte[] mask = (b1 & 0x80) != 0 ? in.readNBytes(4) : new byte[4];
                byte[] payload = in.readNBytes((int) len);
                for (int i = 0; i < payload.length; i++) payload[i] ^= mask[i % 4];
                int opcode = b0 & 0x0f;
                if (opcode == 1) {
                    Matcher m = CLIENT_ID.matcher(new String(payload, StandardCharsets.UTF_8));
                    if (m.find()) client[0] = counter(m.group(1));
                } else if (opcode == 8) {
                    frame(out, 8, payload);
                    return;
                } else if (opcode == 9) {
                    frame(out, 10, payload);
                }
            }
        } finally {
            progress.interrupt();
        }
    }

    private static void frame(OutputStream out, int opcode, byte[] payload) throws IOException {
        synchronized (out) {
            out.write(0x80 | opcode);
            if (payload.length < 126) {
                out.write(payload.length);
            } else {
                out.write(126);
                out.write(payload.length >> 8);
                out.write(payload.length & 0xff);
            }
            out.write(payload);
            out.flush();
        }
    }

    private static long readNumber(InputStream in, int bytes) throws IOException {
        long n = 0;
        for (int i = 0; i < bytes; i++) n = (n << 8) | in.read();
        return n;
    }

    /** Reads up to length body bytes (fewer when the client stops), adding them to counter. */
    private static long count(InputStream in, long length, AtomicLong counter) throws IOException {
        byte[] buf = new byte[64 * 1024];
        long total = 0;
        while (total < length) {
            int n = in.read(buf, 0, (int) Math.min(buf.length, length - total));
            if (n < 0) break;
            total += n;
            counter.addAndGet(n);
        }
        return total;
    }

    private static void reply(OutputStream out, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    /** The request line and headers, or null at the end of the stream. */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int last = 0;
        for (int c; (c = in.read()) >= 0; ) {
            head.write(c);
            last = (last << 8) | c;
            if (last == 0x0d0a0d0a) return new String(head.toByteArray(), 0, head.size() - 4, StandardCharsets.US_ASCII);
        }
        return null;
    }

    private static void close(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "standin-upload");
        t.setDaemon(true);
        t.start();
        return t;
    }
}
