package app.probe;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.Process;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthLte;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Room.AppDatabase;
import com.bradania.android.sdk.Room.BackupEntry;

import app.geofence.GdprUtils;
import app.location.DebugCounters;
import app.prefs.ConfigLoader;
import app.prefs.DebugReporter;
import app.prefs.NetworkUtils;
import app.prefs.SdkPreferences;
import app.speed.probe.AppConfigLoader;
import app.speedcheck.api.ApiClient;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import passive.measure.TelephonyProvider;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Runs the commands of config jobs and launch jobs, "PROBE|id=<id>[|type=LaunchTest]<CMD><NAME>|k=v|...|":
 * the test that NAME names gets the k=v parameters, and its result log goes to the logger named by
 * the command's logType ("logc"), or is stored for BackupWorker when that fails.
 */
public class ProbeCommandsManager {

    /**
     * A test that a command names. It gets the command's parameters as written, "k=v|k2=v2|"
     * (parseParams splits them), and returns its part of the result log, "|key=value|...".
     */
    public interface Test {
        String run(Context context, String params) throws Exception;
    }

    /** The tests by the NAME a command gives after "<CMD>". */
    public static final Map<String, Test> TESTS = new LinkedHashMap<>();

    static {
        TESTS.put("SPEEDTESTCLIENT", UploadTest::runSpeedTest);
        TESTS.put("TELEGRAMPROBE", (context, params) -> TelegramProbe.runTelegramTest(context, parseParams(params).get("ip")));
        TESTS.put("WEBVIEWPROBE", WebViewProbe::runTest);
        TESTS.put("LATENCY", com.bradania.android.sdk.Workers.AkamaiWorker::start);
        TESTS.put("VOIP_TEST", sip.message.VoIpCallTask::runCommand);
    }

    /** Traffic of the last command, in MB; ConfigJobHelper counts it against the mobile quota. */
    public static float usedMb = 0;

    private static final AtomicBoolean running = new AtomicBoolean(false);

    /**
     * Runs one command and returns its result log: "PROBE|id=<id>[|type=<type>]|<NAME>" and the
     * test's part. A command that may not run now (roaming, excluded hours, another command
     * running, timeout, failure) gives a log with "|RETRY", which ConfigJobHelper does not count as
     * done.
     */
    public static String runCommand(Context context, Command command) {
        usedMb = 0;
        String text = command.command == null ? "" : command.command;
        int cmdAt = text.indexOf("<CMD>");
        if (!text.startsWith("PROBE|") || cmdAt < 0) {
            EDebug.l("@ ProbeCommandsManager::runCommand: not a probe command -> " + text);
            return text + "|ERROR=BadCommand";
        }
        Map<String, String> header = parseParams(text.substring("PROBE|".length(), cmdAt));
        String[] parts = text.substring(cmdAt + "<CMD>".length()).split("\\|", 2);
        String name = parts[0];
        String params = parts.length > 1 ? parts[1] : "";

        String log = "PROBE|id=" + header.get("id") + (header.containsKey("type") ? "|type=" + header.get("type") : "") + "|" + name;
        TelephonyManager tm = TelephonyProvider.getInstance().getTelephonyManager(context);
        Test test = TESTS.get(name);
        if (test == null) {
            return log + "|ERROR=UnknownCommand";
        }
        if (!command.roaming && NetworkUtils.isRoaming(context, tm)) {
            return log + "|RETRY|ERROR=Roaming";
        }
        if (!NetworkUtils.isOutsideHourRanges(command.excludedHours)) {
            return log + "|RETRY|ERROR=ExcludedHours";
        }
        if (!running.compareAndSet(false, true)) {
            DebugReporter.getInstance().snapshotAsync(context, DebugReporter.DebugEvent.LOG_C_RUN_COMMAND_IN_PROGRESS, log);
            return log + "|RETRY|ERROR=InProgress";
        }
        long bytesBefore = uidBytes();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            EDebug.l("ProbeCommandsManager::runCommand: " + text);
            Future<String> result = executor.submit(() -> test.run(context.getApplicationContext(), params));
            String testLog = result.get(command.timeout > 0 ? command.timeout : 60, TimeUnit.SECONDS);
            log += testLog == null ? "" : testLog;
        } catch (TimeoutException e) {
            log += "|RETRY|ERROR=Timeout";
        } catch (Exception e) {
            EDebug.l(e);
            log += "|RETRY|ERROR=" + (e.getCause() != null ? e.getCause() : e);
        } finally {
            executor.shutdownNow();
            usedMb = (uidBytes() - bytesBefore) / 1024f / 1024f;
            running.set(false);
        }
        EDebug.l("ProbeCommandsManager::runCommand: result -> " + log + " | usedMb " + usedMb);
        if ("logc".equalsIgnoreCase(command.logType)) {
            sendToLogC(context, command, log);
        }
        return log;
    }

    /** "k=v|k2=v2|" to a map; a part without '=' is kept with an empty value. */
    public static Map<String, String> parseParams(String text) {
        Map<String, String> params = new LinkedHashMap<>();
        for (String part : text.split("\\|")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            params.put(eq < 0 ? part : part.substring(0, eq), eq < 0 ? "" : part.substring(eq + 1));
        }
        return params;
    }

    private static long uidBytes() {
        long rx = TrafficStats.getUidRxBytes(Process.myUid());
        long tx = TrafficStats.getUidTxBytes(Process.myUid());
        return rx < 0 || tx < 0 ? 0 : rx + tx;
    }

    /** Posts the result with the device's context; after retryCount more tries it is stored as "logC". */
    private static void sendToLogC(Context context, Command command, String log) {
        String data = buildLogC(context, command, log);
        for (int retry = 0; retry <= command.retryCount; retry++) {
            if (postToLogger(context, "/logc", data) == 200) {
                DebugReporter.getInstance().increaseCounter(context, DebugCounters.CounterType.SENT_LOG_C);
                DebugReporter.getInstance().snapshotAsync(context, DebugReporter.DebugEvent.LOG_C_SENT_RESULT, log);
                return;
            }
        }
        BackupEntry backup = new BackupEntry();
        backup.timestamp = System.currentTimeMillis();
        backup.type = "logC";
        backup.data = data;
        AppDatabase.getInstance(context).getBackupDao().insert(backup);
        DebugReporter.getInstance().increaseCounter(context, DebugCounters.CounterType.DB_LOG_C);
        DebugReporter.getInstance().snapshotAsync(context, DebugReporter.DebugEvent.LOG_C_BACKUP_RESULT, log);
    }

    private static String buildLogC(Context context, Command command, String log) {
        JSONObject json = new JSONObject();
        try {
            TelephonyManager tm = TelephonyProvider.getInstance().getTelephonyManager(context);
            Location location = SdkPreferences.getInstance(context).getLastLocation();
            if (location != null) {
                json.put("Lat", location.getLatitude());
                json.put("Lon", location.getLongitude());
                json.put("Acc", location.getAccuracy());
            }
            json.put("ActiveConnection", NetworkUtils.getConnectionType(context, tm));
            json.put("CellularType", getNetworkTypeName(context, tm));
            json.put("RSSI", getWifiRssi(context));
            json.put("SignalStrengthString", getSignalStrengthString(context));
            for (Map.Entry<String, String> entry : getCellSignalInfo(context).entrySet()) {
                json.put(entry.getKey(), entry.getValue());
            }
            json.put("NetworkOperator", tm == null ? "" : tm.getNetworkOperator());
            json.put("SimOperator", tm == null ? "" : tm.getSimOperator());
            json.put("DeviceInfo", Build.MANUFACTURER + "|" + Build.MODEL);
            json.put("PackageName", context.getPackageName());
            json.put("UniqueID", GdprUtils.isGdpr(context) ? "NONE" : SdkPreferences.getInstance(context).getUniqueId());
            json.put("Version", "4.2.267|" + getAppVersionName(context));
            json.put("OSVersion", Build.VERSION.SDK_INT + "|" + Build.VERSION.RELEASE);
            json.put("CommandVersion", command.version);
            json.put("Timestamp", command.timestamp);
            json.put("TestResult", log);
        } catch (Exception e) {
            EDebug.l(e);
        }
        return json.toString();
    }

    /** Posts data as JSON to "<logger URL or override>" + path and returns the HTTP code, 0 on error. */
    public static int postToLogger(Context context, String path, String data) {
        String url = AppConfigLoader.loadConfig(context).getLoggerUrl();
        String overrideUrl = ConfigLoader.getOverrideUrl(context);
        if (overrideUrl != null)
            url = overrideUrl;
        try {
            RequestBody body = RequestBody.create(MediaType.get("application/json; charset=utf-8"), data);
            int code = ApiClient.getInstance().probeApi.postLogs(url + path, body).execute().code();
            EDebug.l("ProbeCommandsManager::postToLogger: " + url + path + " -> " + code);
            return code;
        } catch (Exception e) {
            EDebug.l("Error send " + path + " : " + e);
            return 0;
        }
    }

    /** Re-sends a stored "logC" row; true on HTTP 200. */
    public static boolean sendBackupToLogC(Context context, String data) {
        boolean sent = postToLogger(context, "/logc", data) == 200;
        if (sent) {
            DebugReporter.getInstance().snapshotAsync(context, DebugReporter.DebugEvent.LOG_C_SENT_RESULT_FROM_DB, null);
        }
        return sent;
    }

    /** RSSI of the connected Wi-Fi in dBm, "" when not on Wi-Fi. */
    public static String getWifiRssi(Context context) {
        WifiInfo info = NetworkUtils.isWifiConnected(context) ? NetworkUtils.getWifiInfo(context) : null;
        return info == null ? "" : String.valueOf(info.getRssi());
    }

    public static String getNetworkTypeName(Context context, TelephonyManager tm) {
        try {
            return NetworkUtils.getNetworkTypeName(tm == null ? 0 : tm.getDataNetworkType());
        } catch (Exception e) {
            return NetworkUtils.getNetworkTypeName(0);
        }
    }

    private static SignalStrength getSignalStrength(Context context) {
        TelephonyManager tm = TelephonyProvider.getInstance().getTelephonyManager(context);
        try {
            return tm == null || Build.VERSION.SDK_INT < 28 ? null : tm.getSignalStrength();
        } catch (Exception e) {
            return null;
        }
    }

    public static String getSignalStrengthString(Context context) {
        SignalStrength signalStrength = getSignalStrength(context);
        return signalStrength == null ? "" : signalStrength.toString();
    }

    /** dBm and level of each serving cell, and RSRP/RSRQ/RSSNR for LTE; empty when unknown. */
    public static HashMap<String, String> getCellSignalInfo(Context context) {
        HashMap<String, String> info = new HashMap<>();
        SignalStrength signalStrength = getSignalStrength(context);
        if (signalStrength == null || Build.VERSION.SDK_INT < 29) {
            return info;
        }
        for (CellSignalStrength cell : signalStrength.getCellSignalStrengths()) {
            String kind = cell.getClass().getSimpleName().replace("CellSignalStrength", "");
            info.put(kind + "Dbm", String.valueOf(cell.getDbm()));
            info.put(kind + "Level", String.valueOf(cell.getLevel()));
            if (cell instanceof CellSignalStrengthLte) {
                CellSignalStrengthLte lte = (CellSignalStrengthLte) cell;
                info.put("RSRP", String.valueOf(lte.getRsrp()));
                info.put("RSRQ", String.valueOf(lte.getRsrq()));
                info.put("RSSNR", String.valueOf(lte.getRssnr()));
            }
        }
        return info;
    }

    public static String getAppVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName == null ? "" : info.versionName;
        } catch (Exception e) {
            return "";
        }
    }
}
