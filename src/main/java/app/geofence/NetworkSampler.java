package app.geofence;

import android.net.TrafficStats;

import java.util.ArrayList;
import java.util.List;

/**
 * Passive device throughput from TrafficStats byte counters, in kbit/s. startSampling() takes one
 * reading (speed since the previous one); startListening() adds a reading every second until stop().
 */
public class NetworkSampler {
    private static final long LISTEN_PERIOD_MS = 1000;

    private static NetworkSampler instance;

    private long lastRxBytes = -1, lastTxBytes = -1, lastTime;
    private double lastDlSpeed = -1, lastUlSpeed = -1;
    private final List<Double> dlDetailed = new ArrayList<>(), ulDetailed = new ArrayList<>();
    private final List<Double> dlArray = new ArrayList<>(), ulArray = new ArrayList<>();
    private Thread listener;

    public static synchronized NetworkSampler getInstance() {
        if (instance == null) {
            instance = new NetworkSampler();
        }
        return instance;
    }

    public synchronized void startSampling() {
        long rx = TrafficStats.getTotalRxBytes(), tx = TrafficStats.getTotalTxBytes(), now = System.currentTimeMillis();
        if (rx < 0 || tx < 0) {
            return;
        }
        if (lastRxBytes >= 0 && now > lastTime) {
            lastDlSpeed = (rx - lastRxBytes) * 8.0 / (now - lastTime);
            lastUlSpeed = (tx - lastTxBytes) * 8.0 / (now - lastTime);
            dlDetailed.add(lastDlSpeed);
            ulDetailed.add(lastUlSpeed);
            dlArray.add(lastDlSpeed);
            ulArray.add(lastUlSpeed);
        }
        lastRxBytes = rx;
        lastTxBytes = tx;
        lastTime = now;
    }

    public synchronized void startListening() {
        if (listener != null) {
            return;
        }
        listener = new Thread(() -> {
            try {
                while (!Thread.interrupted()) {
                    Thread.sleep(LISTEN_PERIOD_MS);
                    startSampling();
                }
            } catch (InterruptedException ignored) {
            }
        }, "NetworkSampler");
        listener.setDaemon(true);
        listener.start();
    }

    public synchronized void stop() {
        if (listener != null) {
            listener.interrupt();
            listener = null;
        }
        lastRxBytes = -1;
        lastTxBytes = -1;
        lastDlSpeed = -1;
        lastUlSpeed = -1;
    }

    public synchronized void release() {
        stop();
        dlDetailed.clear();
        ulDetailed.clear();
        dlArray.clear();
        ulArray.clear();
    }

    public synchronized double getLastDlSpeed() {
        return lastDlSpeed;
    }

    public synchronized double getLastUlSpeed() {
        return lastUlSpeed;
    }

    public synchronized List<Double> getDlDetailedSamples() {
        return drain(dlDetailed);
    }

    public synchronized List<Double> getUlDetailedSamples() {
        return drain(ulDetailed);
    }

    public synchronized List<Double> getDlSamplesArray() {
        return drain(dlArray);
    }

    public synchronized List<Double> getUlSamplesArray() {
        return drain(ulArray);
    }

    private static List<Double> drain(List<Double> samples) {
        List<Double> out = new ArrayList<>(samples);
        samples.clear();
        return out;
    }
}
