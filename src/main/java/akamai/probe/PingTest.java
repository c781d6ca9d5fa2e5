package akamai.probe;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.format.Formatter;

import com.bradania.android.sdk.Public.EDebug;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs the system ping against the Wi-Fi gateway and keeps every stdout and stderr line as
 * "epochMillis|line". One shared counter sets the keys, so the entries follow arrival order.
 */
public class PingTest extends Thread {
    private Thread worker;
    private Context context;
    private final int ttl = 128;
    private final int packetSize = 32;
    private boolean routerPing;
    private volatile boolean running = true;
    private AtomicInteger resultIdCounter;
    private TreeMap<Integer, String> results;
    private final boolean verbose = false;
    private String gateway;
    private int timeoutSec;
    private double sleepSec;
    private int pingCount;
    private int deadlineSec;

    /**
     * Bundle values are milliseconds and runPing turns them into seconds. The gateway comes from
     * Wi-Fi DHCP info when the ping runs, so the target is only meaningful on Wi-Fi.
     */
    public PingTest(Context context, Bundle params) {
        this.context = context.getApplicationContext();
        this.pingCount = params.getInt("pingCount", 370);
        this.timeoutSec = params.getInt("pingTimeout", 5000);
        this.deadlineSec = params.getInt("pingDeadline", 370000);
        this.sleepSec = params.getInt("pingSleep", 1000);
        this.routerPing = params.getBoolean("routerPing", true);
        this.resultIdCounter = new AtomicInteger(0);
    }

    private void runPing() {
        this.timeoutSec = this.timeoutSec / 1000;
        this.deadlineSec = this.deadlineSec / 1000;
        this.sleepSec = this.sleepSec / 1000;
        // ping's -i takes seconds, and intervals under 0.2 s are raised to 0.2. For example,
        // pingSleep 100 gives 0.1, which becomes 0.2.
        if (sleepSec < 0.2d) {
            sleepSec = 0.2d;
        }
        results = new TreeMap<>();
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            this.gateway = Formatter.formatIpAddress(wifiManager.getDhcpInfo().gateway);
            String cmd = "ping -c " + pingCount + " -i " + sleepSec + " -n -s " + packetSize + " -t " + ttl + " -w " + deadlineSec + " -W " + timeoutSec;
            cmd += " -v";
            cmd += " " + gateway;

            EDebug.l("ProbeCommands:GetPing: %s", cmd);

            final Process process = Runtime.getRuntime().exec(cmd);
            EDebug.l("Ping process after exec() | " + process.toString());
            final long deadline = System.currentTimeMillis() + (deadlineSec * 1000);
            final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            EDebug.l("Ping process after process.getInputStream()");
            worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    String line;
                    try {
                        BufferedReader errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                        // Stderr is drained on its own thread so that a full error pipe cannot
                        // stall ping while stdout is read below.
                        while ((line = errorReader.readLine()) != null && System.currentTimeMillis() < deadline && running) {
                            synchronized (results) {
                                results.put(resultIdCounter.incrementAndGet(), System.currentTimeMillis() + "|" + line);
                            }
                            EDebug.l("ERROR -> ID: " + resultIdCounter.get() + " | " + line);
                            EDebug.l("---------------");
                        }
                    } catch (Exception e) {
                        EDebug.l(e);
                    }

                }
            });
            worker.start();

            String line;
            // The deadline and the stop flag are checked only after readLine returns, so a stop
            // takes effect at the next output line or at end of stream.
            while ((line = reader.readLine()) != null && System.currentTimeMillis() < deadline && running) {
                synchronized (results) {
                    results.put(resultIdCounter.incrementAndGet(), System.currentTimeMillis() + "|" + line);
                }
                EDebug.l("RESULT -> ID: " + resultIdCounter.get() + " | " + line);
                EDebug.l("---------------");
            }
            worker.interrupt();
            process.destroy();
        } catch (Exception e) {
            EDebug.l(e);
        } finally {
            if (worker != null) {
                worker.interrupt();
            }
        }

    }

    public void requestStop() {
        this.running = false;
    }

    public TreeMap<Integer, String> getResults() {
        return results;
    }

    @Override
    public void run() {
        // With routerPing off, results stays null and getResults returns null.
        if (routerPing) {
            runPing();
        } else {
            EDebug.l("PING test not allow!");
        }
    }


}
