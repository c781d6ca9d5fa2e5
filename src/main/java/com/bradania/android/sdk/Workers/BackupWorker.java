/*
 * Retries logs that were saved to the local Room backup table after an earlier send failed. doWork
 * loads every BackupEntry row, deletes rows older than seven days, and dispatches each remaining
 * row by its type string to the matching sender. A row is deleted only when its sender reports
 * success. Rows of type logPassive are collected and sent afterwards as JSON arrays, in batches of
 * batchSize, through PassiveWorker.sendLogPM. Any throwable is logged and the worker still returns
 * success, so WorkManager does not retry it, and unsent rows wait in the table for a later run.
 */
package com.bradania.android.sdk.Workers;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.Data;
import androidx.work.ForegroundInfo;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;
import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Room.AppDatabase;
import com.bradania.android.sdk.Room.BackupDao;
import com.bradania.android.sdk.Room.BackupEntry;

import akamai.probe.LatencyTest;
import app.probe.ProbeCommandsManager;
import app.location.DebugCounters;
import app.speed.probe.AppConfigLoader;
import app.speed.probe.LogSender;
import internal.probe.android.core.settings.wifi.WifiLogSender;
import internal.probe.android.core.tasks.ConnectionIssueLogSender;
import app.prefs.DebugReporter;
import app.prefs.NetworkUtils;
import internal.probe.android.core.util.NotificationFactory;
import app.prefs.SdkPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackupWorker extends Worker {

    /**
     * Maximum number of passive entries placed in one JSON array and sent in one request.
     */
    private int batchSize = 100;

    public BackupWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        EDebug.initWritableLogs(context);
    }

    /**
     * Maps a row type to the debug counter raised when an expired row of that type is removed. Any
     * other type gives null, and no counter changes.
     */
    private DebugCounters.CounterType parseClearType(String s) {
        final String logC = "logC";
        final String logS = "logS";
        final String logPassive ="logPassive";
        if (s.contentEquals(logC)) return DebugCounters.CounterType.DB_CLEAR_LOG_C;
        if (s.contentEquals(logS)) return DebugCounters.CounterType.DB_CLEAR_LOG_S;
        if (s.contentEquals(logPassive)) return DebugCounters.CounterType.DB_CLEAR_LOG_PM;
        return null;
    }

    @Override
    public @NonNull
    ListenableFuture<ForegroundInfo> getForegroundInfoAsync() {
        return CallbackToFutureAdapter.getFuture(this::resolveCompleter);
    }

    private Object resolveCompleter(CallbackToFutureAdapter.Completer<ForegroundInfo> completer) {
        completer.set(new ForegroundInfo(101, NotificationFactory.buildNotification(getApplicationContext())));
        return "Completer";
    }

    @Override
    public Result doWork() {
        try {
            EDebug.l("BackupWorker - STARTED");

            DebugReporter.getInstance().snapshot(getApplicationContext(), DebugReporter.DebugEvent.BACKUP_WORKER_START);

            Data input = getInputData();
            // A forced run, or backup permission from the config, skips the Wi-Fi check below.
            boolean isForce = input.getBoolean("IS_FORCE_KEY", false);

            boolean permitted;

            permitted = isForce || AppConfigLoader.loadConfig(getApplicationContext()).isBackupPermission();

            // Without force or permission the worker goes on only over Wi-Fi. Otherwise it ends
            // with success and leaves every row in place.
            if (!permitted) {
                boolean isConnectedWifi = NetworkUtils.isWifiConnected(getApplicationContext());
                if (!isConnectedWifi) {
                    EDebug.l("! BackupWorker: isConnectedWifi == false");
                    return Result.success();
                }
            }

            BackupDao db = AppDatabase.getInstance(getApplicationContext()).getBackupDao();
            List<BackupEntry> list;
            // Loading every row can run out of memory. The fallback first deletes rows older than
            // seven days (604800000 ms) and retries, then rows older than three days (259200000
            // ms). A third failure propagates to the outer catch.
            try {
                list = db.getAll();
            }catch (OutOfMemoryError e) {
                final long TO_DELETE_MES_OLDER_THEN = 7*24*60*60*1000;
                db.deleteOlderThan(System.currentTimeMillis() - TO_DELETE_MES_OLDER_THEN);
                try {
                    list = db.getAll();
                }catch (OutOfMemoryError ee) {
                    final long TO_DELETE_MES_OLDER_THEN2 = 3*24*60*60*1000;
                    db.deleteOlderThan(System.currentTimeMillis() - TO_DELETE_MES_OLDER_THEN2);
                    list = db.getAll();
                }
            }

            List<BackupEntry> passiveLogList = new ArrayList<>();

            EDebug.l("===== DATA FROM DB ======");

            for (com.bradania.android.sdk.Room.BackupEntry item : list) {
                EDebug.l(item.timestamp + "|" + item.type);

                // 604800 seconds is seven days. An expired row is counted by type and deleted
                // without any send attempt.
                if (System.currentTimeMillis() - item.timestamp > 604800 * 1000) {
                    //IF save time is more then 7 days - remove it
                    EDebug.l("Removing sample...");
                    DebugCounters.CounterType ct = parseClearType(item.type);
                    if (ct != null) {
                        DebugReporter.getInstance().increaseCounter(getApplicationContext(), ct);
                    }
                    db.delete(item);
                    continue;
                }

                // Each sender returns a boolean, and on false the row is kept so a later run
                // retries it. Rows of a type not listed here are neither sent nor deleted until
                // they pass the seven-day limit.
                if (item.type.contentEquals("logA")) {
                    if (new LatencyTest(null).sendBackupReport(getApplicationContext(), item.data))
                        db.delete(item);
                } else if (item.type.contentEquals("logConnectionIssue")) {
                    if (new ConnectionIssueLogSender(getApplicationContext()).sendLog(item.data, 0))
                        db.delete(item);
                } else if (item.type.contentEquals("logC")) {
                    if (ProbeCommandsManager.sendBackupToLogC(getApplicationContext(), item.data))
                        db.delete(item);
                } else if (item.type.contentEquals("logS")) {
                    if (LogSender.sendBackupLogs(getApplicationContext(), item.data))
                        db.delete(item);
                } else if (item.type.contentEquals("logW")) {
                    if (WifiLogSender.send(getApplicationContext(), item.data))
                        db.delete(item);
                } else if (item.type.contentEquals("logPassive")) {
                    // Passive rows are not sent one by one; they are gathered for the batched
                    // upload below.
                    passiveLogList.add(item);
                } else if (item.type.contentEquals("logSdkDebug")) {
                    if (System.currentTimeMillis() - item.timestamp > 7*24*60*60*1000) {
                        db.delete(item);
                        continue;
                    }
                    if (DebugReporter.sendDebugLog(item.data)) db.delete(item);
                }
            }

            EDebug.l("BackupWorker: passiveLogList size -> "+passiveLogList.size());

            if (!passiveLogList.isEmpty()) {
                JSONArray array = new JSONArray();
                List<BackupEntry> bufferList = new ArrayList<>();
                for (int i = 0; i < passiveLogList.size(); i++) {
                    try {
                        // A row whose data is not valid JSON is logged and left out of both the
                        // array and bufferList. It is therefore not deleted here until it expires.
                        JSONObject jObject = new JSONObject(passiveLogList.get(i).data);
                        array.put(jObject);

                        bufferList.add(passiveLogList.get(i));
                    } catch (JSONException jE) {
                        EDebug.l(jE);
                    }

                    // A batch is sent every batchSize rows and at the last row. With 250 rows and
                    // batchSize 100, sends happen at i = 99, 199 and 249, carrying 100, 100 and 50
                    // rows.
                    if ((i + 1) % batchSize == 0 || i == passiveLogList.size() - 1) {
                        EDebug.l("BackupWorker:SENDING: i = "+i);
                        if (PassiveWorker.sendLogPM(getApplicationContext(), array.toString())) {
                            // Only the rows of the accepted batch are deleted, and then a
                            // BW_SENT_PM state broadcast is sent.
                            db.delete(bufferList.toArray(new BackupEntry[bufferList.size()]));

                            EDebug.l("BackupWorker:SENT");
                            Bundle bundle = new Bundle();
                            bundle.putString("state", "BW_SENT_PM");
                            NetworkUtils.broadcastState(getApplicationContext(), bundle);
                        }else {
                            EDebug.l("@ BackupWorker: SENDING - FAILED!");
                        }
                        // The buffers reset after every send attempt. A failed batch is therefore
                        // dropped from this run, but its rows stay in the table.
                        bufferList.clear();
                        array = new JSONArray();
                    }
                }
            }

            // Recorded only when the run reaches this point; the early Wi-Fi return or a thrown
            // error skips it. AlarmReceiver checks this timestamp before enqueueing another
            // backup.
            SdkPreferences.getInstance(getApplicationContext()).setLatestBackupWorkerTimestamp(System.currentTimeMillis());
            EDebug.l("BackupWorker - FINISHED");
        }catch (Throwable e) {
            EDebug.l(e);
        }
        return Result.success();
    }
}
