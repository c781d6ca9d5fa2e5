package app.geofence;

import android.content.Context;

import com.bradania.android.sdk.Public.EDebug;

import app.prefs.NetworkUtils;
import app.speed.probe.LogSender;

/**
 * Sends the lines of LogSender.logQueue to the backup logger while Wi-Fi is up. It ends when Wi-Fi
 * goes or a send fails (reported as status 300, the line stays queued).
 */
public class LogWriter {
    public static final int STATUS_SEND_FAILED = 300;

    public interface ErrorListener {
        void onError(int status, Object data);
    }

    private final Context context;
    private final ErrorListener listener;
    private volatile boolean initFinished;
    private volatile boolean running;

    public LogWriter(Context context, ErrorListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    public boolean isInitFinished() {
        return initFinished;
    }

    public boolean isRunning() {
        return running;
    }

    public void start() {
        running = true;
        Thread thread = new Thread(this::run, "LogWriter");
        thread.setDaemon(true);
        thread.start();
    }

    private void run() {
        initFinished = true;
        try {
            while (NetworkUtils.isWifiConnected(context)) {
                String line = LogSender.logQueue.poll(1000);
                if (line != null && !LogSender.sendBackupLogs(context, line)) {
                    LogSender.logQueue.add(line);
                    listener.onError(STATUS_SEND_FAILED, line);
                    break;
                }
            }
        } catch (InterruptedException e) {
            EDebug.l(e);
        } finally {
            running = false;
        }
    }
}
