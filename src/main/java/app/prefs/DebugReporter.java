/*
 * Records debug snapshots and persistent debug counters through a single shared instance.
 * snapshotAsync starts a worker thread that first checks, through isDebugActive, whether any
 * configured debug command matches this app and device. If one does, the worker builds a JSON
 * description of device, network, memory, permission and serving-cell state, compresses it and
 * inserts it into the backup table as a "logSdkDebug" row. The counters live in one
 * "debugCounters" row holding Gson-serialized DebugCounters. incrementDebugCounter rewrites that
 * row under the instance lock, and getDebugCounters reads it to fill the snapshot. sendDebugLog
 * posts an already built string through ReportSender and reports whether the server answered 200.
 */
package app.prefs;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import app.cell.model.CellRecord;
import app.geofence.GdprUtils;
import app.geofence.ReportResponse;
import app.geofence.ReportSender;
import app.location.DebugCounters;
import app.probe.DeviceInfo;
import app.probe.ProbeCommandsManager;
import app.probe.HttpUtils;
import config.model.Config;
import config.model.DebugCommand;
import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Room.AppDatabase;
import com.google.gson.Gson;
import passive.measure.TelephonyProvider;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class DebugReporter {

    /**
     * Created on first use by getDebugCounters or incrementDebugCounter and then reused.
     */
    private Gson jsonMapper;
    /**
     * Obtained from AppDatabase on first use by whichever method needs it first.
     */
    private AppDatabase database;
    private static DebugReporter instance = null;
    /**
     * Loaded and cached by isDebugActive, which runs before buildDebugJson in the worker thread,
     * so buildDebugJson can read the sendUniqueId setting from it.
     */
    private Config configInst;

    private DebugReporter() {
    }

    /**
     * The second null check runs inside the class lock, so two threads that both saw null do not
     * each create an instance.
     */
    public static DebugReporter getInstance() {
        if (instance == null) {
            synchronized (DebugReporter.class) {
                if (instance == null) {
                    instance = new DebugReporter();
                }
            }
        }
        return instance;
    }

    /**
     * Each constant names the event that triggered a snapshot and is written as the "action" field
     * of the JSON.
     */
    public enum DebugEvent {
        PASSIVE_SERVICE_FORCE_REQUEST_LOCATION,
        PASSIVE_SERVICE_REACH_MAX_COLLECTION_TIME,
        LOG_C_RUN_COMMAND_IN_PROGRESS,
        REPORT_CONN_ISSUE_START,
        WIFI_UI_SPEED_TEST_START,
        INTERNET_UI_SPEED_TEST_START,
        ALARM_RECEIVER_START,
        DEVICE_CHARGING_START,
        BACKUP_WORKER_START,
        CONFIG_WORKER_START,
        PASSIVE_WORKER_START,
        PASSIVE_SERVICE_START,
        PASSIVE_WORKER_START_CONFIG_WORKER,
        LOG_S_SENT_RESULT,
        LOG_S_SENT_RESULT_FROM_DB,
        LOG_C_SENT_RESULT,
        LOG_C_SENT_RESULT_FROM_DB,
        LOG_PM_SENT_RESULT_FROM_DB,
        LOG_W_SENT_RESULT,
        LOG_W_BACKUP_RESULT,
        LOG_C_BACKUP_RESULT,
        LOG_S_BACKUP_RESULT,
        LOG_PM_BACKUP_RESULT,
        PASSIVE_SERVICE_ON_DESTROY,
        FCM_CMD_RECEIVED,
        INIT_SDK,
        GEOFENCE_REQUEST_START_CONFIG_WORKER,
        GEOFENCE_ON_RECEIVE_EVENT,
        PM_MODE_PROGRESS
    }

    /**
     * Holds the instance lock while gathering state. Everything sits in one try, so a failure part
     * way through keeps the fields already put, and the method still returns that partial JSON
     * rather than null.
     */
    private synchronized String buildDebugJson(int pID, Context context, DebugEvent type, String additionalMessage) {
        JSONObject itemJson = new JSONObject();
        try {

            // Reported true only when both fine and coarse location are granted.
            boolean fineLocPermission = (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    && (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
            // Background location exists as a separate permission from API 29. On older devices
            // this stays null and the "bgLocationPerm" key is left out.
            Boolean bgLocPermission = Build.VERSION.SDK_INT >= 29
                    ? ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED
                    : null;

            boolean locationService = LocationUtils.isLocationEnabled(context);
            String packageName = context.getApplicationContext().getPackageName();

            String pGdpr;
            String pIdUniqueID = "-";
            try {
                // A missing config or settings chain throws, and the catch turns that into null so
                // the default below applies.
                pGdpr = configInst.getSettings().getDebug().getSendUniqueId();
            } catch (Exception ignored) {
                pGdpr = null;
            }
            // The setting is lowercased first, so "YES" matches. "yes" sends the stored id and
            // "no" sends "NONE". "gdpr", also used when the setting is missing or empty, sends
            // "NONE" only when GdprUtils.isGdpr is true. Any other value keeps "-".
            if (pGdpr == null || pGdpr.isEmpty()) {
                pGdpr = "gdpr";
            }
            pGdpr = pGdpr.toLowerCase();
            if (pGdpr.contentEquals("yes")) {
                pIdUniqueID = SdkPreferences.getInstance(context).getUniqueId();
            } else if (pGdpr.contentEquals("no")) {
                pIdUniqueID = "NONE";
            } else if (pGdpr.contentEquals("gdpr")) {
                pIdUniqueID = GdprUtils.isGdpr(context) ? "NONE" : SdkPreferences.getInstance(context).getUniqueId();
            }

            String deviceInfoStr = android.os.Build.MANUFACTURER + "|" + android.os.Build.MODEL;
            String networkOperator = null, simOperator = null;
            TelephonyManager telManager = TelephonyProvider.getInstance().getTelephonyManager(context);
            // Without a TelephonyManager both operator fields stay null and are put as null.
            if (telManager != null) {
                simOperator = telManager.getSimOperator();
                networkOperator = telManager.getNetworkOperator();
            }

            String sentCntStr = null, dbCntStr = null, dbClearCntStr = null;
            DebugCounters debugCntObj = getDebugCounters(context);
            // Gson returns null for null row data, so this check keeps the counter summaries null
            // in that case.
            if (debugCntObj != null) {
                sentCntStr = debugCntObj.getSentLogsSummary();
                dbCntStr = debugCntObj.getDbLogsSummary();
                dbClearCntStr = debugCntObj.getDbClearLogsSummary();
            }
            Integer linkspeedVal = DeviceInfo.getWifiLinkSpeed(context);
            Boolean isCharging = NetworkUtils.isCharging(context);
            boolean isConnectedWifi = NetworkUtils.isWifiConnected(context);

            List<CellInfo> cellInfoList = CellRecord.fetchCellInfo(context, telManager);
            CellRecord cellRecord = CellRecord.fromRegisteredCell(cellInfoList);
            CellRecord.fromCellInfos(cellInfoList);
            String connectionType = NetworkUtils.getConnectionType(cellRecord, context, telManager);
            // Wi-Fi takes precedence over the cellular connection type when it is connected.
            String activeConnection = NetworkUtils.isWifiConnected(context) ? "WIFI" : connectionType;

            ActivityManager actManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            // When the service is unavailable, memoryInfo keeps its default zero and false fields,
            // and those are reported as they are.
            if (actManager != null) {
                actManager.getMemoryInfo(memoryInfo);
            }
            int batteryLevel = NetworkUtils.getBatteryLevel(context);

            // A fixed US locale keeps the digits and the layout stable regardless of the device
            // language.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);

            itemJson.put("action", type);
            if (additionalMessage != null && !additionalMessage.isEmpty()) {
                itemJson.put("message", additionalMessage);
            }
            itemJson.put("deviceInfo", deviceInfoStr);
            itemJson.put("buildId", android.os.Build.ID);
            itemJson.put("batteryLevel", batteryLevel);
            // Joins a fixed SDK version string and the host app's version name with "|".
            itemJson.put("version", "4.2.267|" + ProbeCommandsManager.getAppVersionName(context));
            itemJson.put("versionOS", android.os.Build.VERSION.SDK_INT + "|" + android.os.Build.VERSION.RELEASE);
            itemJson.put("timestamp", System.currentTimeMillis());
            itemJson.put("localDateTime", dateFormat.format(new Date()));
            itemJson.put("packageName", packageName);
            itemJson.put("isRoaming", NetworkUtils.isRoaming(context, telManager));
            itemJson.put("activeConnection", activeConnection);
            itemJson.put("isCharging", isCharging);
            itemJson.put("isConnectedWifi", isConnectedWifi);
            itemJson.put("wifiLinkSpeedVal", linkspeedVal);

            itemJson.put("networkOperator", networkOperator);
            itemJson.put("simOperator", simOperator);
            itemJson.put("uniqueID", pIdUniqueID);
            // processID is this process, while threadID is the caller's thread id that
            // snapshotAsync captured before it started the worker.
            itemJson.put("processID", Process.myPid());
            itemJson.put("threadID", pID);

            itemJson.put("sentCountersStr", sentCntStr);
            itemJson.put("dbCountersStr", dbCntStr);
            itemJson.put("dbClearCountersStr", dbClearCntStr);
            // A separate try lets a failure in the memory fields skip only those fields, so the
            // permission, location and cell fields below still get added.
            try {
                itemJson.put("totalMem", memoryInfo.totalMem);
                itemJson.put("availMem", memoryInfo.availMem);
                itemJson.put("lowMemory", memoryInfo.lowMemory);
                itemJson.put("threshold", memoryInfo.threshold);
            } catch (Exception ignored) {
                EDebug.l(ignored);
            }
            itemJson.put("fgLocationPerm", fineLocPermission);
            if (bgLocPermission != null) {
                itemJson.put("bgLocationPerm", bgLocPermission);
            }
            itemJson.put("locationService", locationService);

            // The "servingCell" key appears only when a registered cell was found among the cell
            // infos.
            if (cellRecord != null) {
                itemJson.put("servingCell", cellRecord.buildJson(true));
            }

        } catch (Exception e) {
            EDebug.l(e);
        }

        return itemJson.toString();
    }

    /**
     * Sends the string once without retrying. The result is true only when a response came back
     * with status code 200, so a null response counts as failure.
     */
    public static boolean sendDebugLog(String debugJsonStr) {
        EDebug.l("RDebug::sendBackupToLogDebug: RESULT -> " + debugJsonStr);
        ReportResponse reportResponse = ReportSender.getInstance().send(debugJsonStr);
        EDebug.l("RDebug::sendBackupToLogDebug: STATUS -> " + (reportResponse != null && reportResponse.getStatusCode() == 200));
        return reportResponse != null && reportResponse.getStatusCode() == 200;
    }

    // Debug logging is on when any configured debug command applies to this device
    private boolean isDebugActive(Context context) {
        try {
            if (configInst == null) {
                configInst = ConfigLoader.load(context, null);
            }
            if (configInst != null) {
                if (configInst.getSettings() != null && configInst.getSettings().getDebug() != null && configInst.getSettings().getDebug().getDebugCommands() != null) {
                    for (DebugCommand debugCmd : configInst.getSettings().getDebug().getDebugCommands()) {
                        EDebug.l("RDebug::isDebugActive(): debugCmd -> " + debugCmd);
                        if (debugCmd.isForThisApp(context) && debugCmd.isForThisDevice(context)) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Reads the single stored counters row. When no row exists, a fresh DebugCounters is returned.
     * Holding the same lock as incrementDebugCounter keeps this read from running in the middle of
     * a delete-then-insert rewrite.
     */
    public synchronized DebugCounters getDebugCounters(Context context) {
        if (jsonMapper == null) {
            jsonMapper = new Gson();
        }
        if (database == null) {
            database = AppDatabase.getInstance(context);
        }

        com.bradania.android.sdk.Room.BackupEntry backupData = database.getBackupDao().getDebugCounters();
        DebugCounters debugCountersObj = new DebugCounters();
        if (backupData != null) {
            debugCountersObj = jsonMapper.fromJson(backupData.data, DebugCounters.class);
            EDebug.l("#DEBUG#:getDebugCountersObj: JSON -> " + backupData.id + " | " + backupData.type
                    + " | " + backupData.timestamp + " | " + backupData.data);
        } else {
            EDebug.l("#DEBUG#:getDebugCountersObj: backupData == null");
        }
        return debugCountersObj;
    }

    public synchronized void increaseCounter(Context context, DebugCounters.CounterType type) {
        // Shorthand for adding exactly 1.
        incrementDebugCounter(context, type, 1);
    }

    /**
     * Reads, updates and rewrites the counters under the instance lock. For example, a stored
     * DbLogS of 5 with cntVal 3 becomes 8. A type without a case below changes nothing, but the
     * row is still rewritten with a new timestamp. Exceptions are logged and swallowed.
     */
    public synchronized void incrementDebugCounter(Context context, DebugCounters.CounterType type, long cntVal) {
        try {
            if (jsonMapper == null) {
                jsonMapper = new Gson();
            }
            if (database == null) {
                database = AppDatabase.getInstance(context);
            }
            EDebug.l("RDebug:: increaseDebugCounter(): " + type + " | +" + cntVal);

            com.bradania.android.sdk.Room.BackupEntry backupData = database.getBackupDao().getDebugCounters();
            // Starts from an empty counters object when no row is stored yet, so the first
            // increment creates the row.
            DebugCounters debugCountersObj = new DebugCounters();

            if (backupData != null) {
                debugCountersObj = jsonMapper.fromJson(backupData.data, DebugCounters.class);
            }

            switch (type) {
                case DB_LOG_S:
                    debugCountersObj.setDbLogS(debugCountersObj.getDbLogS() + cntVal);
                    break;
                case DB_LOG_PM:
                    debugCountersObj.setDbLogPM(debugCountersObj.getDbLogPM() + cntVal);
                    break;
                case DB_LOG_C:
                    debugCountersObj.setDbLogC(debugCountersObj.getDbLogC() + cntVal);
                    break;
                case SENT_LOG_S:
                    debugCountersObj.setSentLogS(debugCountersObj.getSentLogS() + cntVal);
                    break;
                case SENT_LOG_PM:
                    debugCountersObj.setSentLogPM(debugCountersObj.getSentLogPM() + cntVal);
                    break;
                case SENT_LOG_C:
                    debugCountersObj.setSentLogC(debugCountersObj.getSentLogC() + cntVal);
                    break;
                case DB_CLEAR_LOG_S:
                    debugCountersObj.setDbClearLogS(debugCountersObj.getDbClearLogS() + cntVal);
                    break;
                case DB_CLEAR_LOG_C:
                    debugCountersObj.setDbClearLogC(debugCountersObj.getDbClearLogC() + cntVal);
                    break;
                case DB_CLEAR_LOG_PM:
                    debugCountersObj.setDbClearLogPM(debugCountersObj.getDbClearLogPM() + cntVal);
                    break;
            }

            com.bradania.android.sdk.Room.BackupEntry backup = new com.bradania.android.sdk.Room.BackupEntry();
            backup.timestamp = System.currentTimeMillis();
            backup.type = "debugCounters";
            backup.data = jsonMapper.toJson(debugCountersObj);

            // Replace the stored counters row with the updated one
            database.getBackupDao().deleteDebugCounters();
            database.getBackupDao().insert(backup);
            EDebug.l("#DEBUG#:incrementDebugCounter: " + type + " :: JSON -> " + backup.id + " | " + backup.type
                    + " | " + backup.timestamp + " | " + backup.data);
        } catch (Exception e) {
            EDebug.l(e);
        }
    }

    /**
     * Same as snapshotAsync with no extra message.
     */
    public void snapshot(Context context, DebugEvent type) {
        snapshotAsync(context, type, null);
    }

    public void snapshotAsync(Context context, DebugEvent type, String additionalMessage) {
        // A null context makes this return silently, with no thread started.
        if (context == null) {
            return;
        }
        // Runs on the calling thread before the worker starts.
        ReportSender.getInstance().init(context);
        // Captured here, on the caller's thread, so the snapshot records the thread that asked for
        // it and not the worker.
        final int pID = Process.myTid();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The config check runs on the worker, so a disabled snapshot costs only the
                // thread start.
                if (!isDebugActive(context)) {
                    return;
                }
                if (database == null) {
                    database = AppDatabase.getInstance(context);
                }
                String jsonStr = buildDebugJson(pID, context, type, additionalMessage);
                EDebug.l("RDebug::snapshot():jsonStr -> " + jsonStr);
                com.bradania.android.sdk.Room.BackupEntry backup = new com.bradania.android.sdk.Room.BackupEntry();
                backup.timestamp = System.currentTimeMillis();
                backup.type = "logSdkDebug";
                // The JSON is compressed before storage. This method only stores the row and sends
                // nothing itself.
                backup.data = HttpUtils.compressString(jsonStr);
                database.getBackupDao().insert(backup);
            }
        }).start();
    }

}
