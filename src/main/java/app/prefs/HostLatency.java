package app.prefs;

import com.bradania.android.sdk.Public.PingResult;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import app.probe.HttpUtils;

/**
 * Latency to a host: TCP connect times ("host" or "host:port", port 443 by default) and ICMP echo.
 */
public class HostLatency {

    private static final int CONNECT_TIMEOUT_MS = 5000;

    /** One TCP connect to the host, in ms (at least 1), or -1 when it fails. */
    public static long connectTime(String host) {
        String address = HttpUtils.route(host);
        int colon = address.lastIndexOf(':');
        String name = colon > 0 ? address.substring(0, colon) : address;
        int port = colon > 0 ? Integer.parseInt(address.substring(colon + 1)) : 443;
        try (Socket socket = new Socket()) {
            long start = System.nanoTime();
            socket.connect(new InetSocketAddress(name, port), CONNECT_TIMEOUT_MS);
            return Math.max(1, (System.nanoTime() - start + 999_999) / 1_000_000);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Lowest of up to maxTries connect times, delay seconds apart; stops after
     * consecutiveFailuresToStop failures in a row. Returns -1 when no connect succeeded.
     */
    public static long measure(String host, int maxTries, int consecutiveFailuresToStop, double delay) {
        long best = -1;
        int failures = 0;
        for (int i = 0; i < maxTries && failures < consecutiveFailuresToStop; i++) {
            if (i > 0) NetworkUtils.sleep((long) (delay * 1000));
            long t = connectTime(host);
            if (t > 0) {
                failures = 0;
                if (best < 0 || t < best) best = t;
            } else {
                failures++;
            }
        }
        return best;
    }

    /**
     * count ICMP echoes (TCP echo where raw sockets are not allowed), delay seconds apart, all
     * within timeout seconds.
     */
    public static PingResult ping(String host, int count, int timeout, double delay) {
        PingResult result = new PingResult();
        result.packetsSent = count;
        long deadline = System.currentTimeMillis() + timeout * 1000L;
        try {
            InetAddress address = InetAddress.getByName(HttpUtils.route(host).split(":")[0]);
            for (int i = 0; i < count; i++) {
                if (i > 0) NetworkUtils.sleep((long) (delay * 1000));
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) break;
                long start = System.nanoTime();
                if (address.isReachable((int) left)) {
                    float rtt = (System.nanoTime() - start) / 1_000_000f;
                    result.array.add(rtt);
                    if (result.min < 0 || rtt < result.min) result.min = rtt;
                }
            }
        } catch (Exception ignored) {
        }
        return result;
    }
}
