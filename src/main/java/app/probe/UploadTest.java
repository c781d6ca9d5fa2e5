package app.probe;

import android.content.Context;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Public.Server;

import app.location.SignalRecorder;
import app.prefs.NetworkUtils;
import app.speed.probe.AppConfigLoader;
import app.speed.probe.ContentLengthUploadThread;
import app.speed.probe.ServerSelector;
import app.speed.probe.SseUploadThread;
import app.speed.probe.TestWorker;
import app.speed.probe.WebSocketUploadThread;
import passive.measure.TelephonyProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The upload part of the speed test: picks the server, starts the upload workers on it at once
 * and measures the bytes the server confirms, logging network-state changes meanwhile.
 */
public class UploadTest {

    /**
     * SPEEDTESTCLIENT: the download test, then, unless it asks for a retry, the upload test with
     * the content-length buffer sized by the download speed.
     */
    public static String runSpeedTest(Context context, String data) {
        String out = SpeedTestRunner.runTest(data);
        if (out.contains("|RETRY")) return out;
        Matcher speed = Pattern.compile("\\|DownloadSpeed=([0-9.]+)").matcher(out);
        if (speed.find()) ContentLengthUploadThread.setBufferSizeFor((int) (Double.parseDouble(speed.group(1)) * 1000));
        return out + runTest(context, data);
    }

    /**
     * "upTime=5000|upThreads=4|sampleInterval=100|upMethod=cl|sse|ws" (defaults; the method
     * defaults to sse where the settings ask for chunked upload, else cl).
     */
    public static String runTest(Context context, String data) {
        int upTime = 5000;
        int threads = 4;
        int sampleInterval = 100;
        String method = AppConfigLoader.loadConfig(context).isChunkedUpload() ? "sse" : "cl";
        for (String p : data.split(Pattern.quote("|"))) {
            if (p.startsWith("upTime=")) upTime = Integer.parseInt(p.substring(7));
            else if (p.startsWith("upThreads=")) threads = Integer.parseInt(p.substring(10));
            else if (p.startsWith("sampleInterval=")) sampleInterval = Integer.parseInt(p.substring(15));
            else if (p.startsWith("upMethod=")) method = p.substring(9);
        }

        ArrayList<String> changes = new ArrayList<>();
        PhoneStateThread phoneState = new PhoneStateThread(context, changes, new HashMap(), new SignalRecorder(), new HashMap());
        new Thread(phoneState, "SpeedTest-PhoneState").start();
        String out = "";
        try {
            Server server = ServerSelector.fetchSingleServer(context);
            if (server == null || server.Domain == null) {
                return "|UploadError=" + (server == null ? "NoServer" : "IspMismatch");
            }
            out += "|UploadServer=" + server.Domain + "|ServerCity=" + server.Location_2.City
                    + "|ServerCountry=" + server.Location_2.CountryCode + "|UserISP=" + server.UserISP;

            String base = "https://" + server.Domain;
            TestWorker[] workers = new TestWorker[threads];
            for (int i = 0; i < threads; i++) {
                if (method.equals("ws")) workers[i] = new WebSocketUploadThread(i, base);
                else if (method.equals("sse")) workers[i] = new SseUploadThread(i, base);
                else workers[i] = new ContentLengthUploadThread(i, HttpUtils.route(base + "/server-http/upload?a=" + System.currentTimeMillis()));
                workers[i].start();
            }
            long deadline = System.currentTimeMillis() + 10000;
            for (TestWorker w : workers) {
                while (!w.isConnected() && !w.isDone() && System.currentTimeMillis() < deadline) NetworkUtils.sleep(10);
            }
            for (TestWorker w : workers) w.setStartFlag(true);

            long start = System.currentTimeMillis();
            long lastT = start;
            long lastB = 0;
            long bytes = 0;
            StringBuilder samples = new StringBuilder();
            while (System.currentTimeMillis() - start < upTime) {
                NetworkUtils.sleep(sampleInterval);
                long now = System.currentTimeMillis();
                bytes = 0;
                for (TestWorker w : workers) bytes += w.getSentBytes();
                // kbit/s of the interval, e.g. 125,000 bytes in 100 ms gives 10000.
                samples.append((bytes - lastB) * 8 / Math.max(1, now - lastT)).append(':');
                lastT = now;
                lastB = bytes;
            }
            long elapsed = System.currentTimeMillis() - start;
            for (TestWorker w : workers) w.markFailed();
            deadline = System.currentTimeMillis() + 5000;
            for (TestWorker w : workers) {
                while (!w.isDone() && System.currentTimeMillis() < deadline) NetworkUtils.sleep(10);
            }
            out += "|UploadMethod=" + method + "|UploadSpeed=" + (bytes * 8.0 / elapsed / 1000)
                    + "|TotalTimeUpload=" + elapsed + "|BytesSent=" + bytes + "|UploadSamples=" + samples;
        } catch (Exception e) {
            EDebug.l(e, "SpeedTest::upload");
            out += "|UploadError=" + e.getMessage();
        } finally {
            TelephonyManager tm = TelephonyProvider.getInstance().getTelephonyManager(context);
            if (tm != null && DeviceInfo.phoneStateListener != null) tm.listen(DeviceInfo.phoneStateListener, PhoneStateListener.LISTEN_NONE);
            Looper looper = phoneState.looper;
            if (looper != null) looper.quit();
        }
        if (!changes.isEmpty()) out += "|NetworkChanges=" + android.text.TextUtils.join(";", changes);
        return out;
    }
}
