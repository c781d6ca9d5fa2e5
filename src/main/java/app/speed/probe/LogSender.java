/*
 * Posts one log string as a JSON body to the backup logger and reports whether the reply was 200.
 * The URL comes from the AppConfigLoader settings unless ConfigLoader supplies an override. Logs
 * bound for the built-in logger host are dropped when the settings deny log permission. The class
 * also holds the process-wide log queue and writer in static fields; its run method does nothing.
 */
package app.speed.probe;

import android.content.Context;

import com.bradania.android.sdk.Public.EDebug;

import app.geofence.LogWriter;
import app.location.LogQueue;
import app.prefs.ConfigLoader;
import app.speedcheck.api.ApiClient;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * Sends logs to the backup logger and holds the shared log queue and writer.
 */
public class LogSender implements Runnable {

    public static int retryCount = 0;

    public static LogQueue logQueue = new LogQueue();
    public static LogWriter logWriter;

    public static boolean sendBackupLogs(Context context, String log) {
        Boolean backupLogsSuccessful = false;
        EDebug.l("SpeedTest:SendBackupToLogS - START");
        String loggerUrl = AppConfigLoader.loadConfig(context).getBackupLoggerUrl();

        // The override URL (a setting, see ConfigLoader.getOverrideUrl) replaces the built-in one.
        String customUrl = ConfigLoader.getOverrideUrl(context);
        if (customUrl != null)
            loggerUrl = customUrl;

        // The permission check applies only to the built-in host, so a URL pointing elsewhere is
        // posted to even without log permission. This calls loadConfig a second time, which reruns
        // the whole lookup.
        if (loggerUrl.contains("probeapilogger.vendorapi.example") && !AppConfigLoader.loadConfig(context).isLogPermission()) {
            EDebug.l("SpeedTest::sendToLogS - permission denied");
            return backupLogsSuccessful;
        }

        EDebug.l("SpeedTest::sendToLogS: " + loggerUrl);
        int responseCode = 0;
        try {
            RequestBody body = RequestBody.create(MediaType.get("application/json; charset=utf-8"), log);
            responseCode = ApiClient.getInstance().probeApi.postLogs(loggerUrl + "/logs", body).execute().code();
        } catch (Exception ex) {
            EDebug.l("Error send logS : " + ex);
        }
        // Any exception leaves the code at 0, so network errors and non-200 replies both return
        // false.
        if (responseCode == 200)
            backupLogsSuccessful = true;

        return backupLogsSuccessful;
    }

    @Override
    public void run() {

    }

}
