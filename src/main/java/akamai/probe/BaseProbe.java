/*
 * Schedules the SDK's background work through WorkManager and keeps one running LogWriter in the
 * shared LogSender.logWriter field. initAsync is the launch-time path. On a new thread it sets up
 * debug logs. Then, only if background network testing is enabled in SdkPreferences, it enqueues
 * the periodic config, passive and backup workers, starts the LogWriter with a connectivity
 * receiver, sets the alarm and takes a debug snapshot. The start*OneTime methods swap any pending
 * one-shot run of a worker for a forced one. The periodic init methods use KEEP, so repeated
 * launches leave existing schedules alone.
 */
package akamai.probe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import app.speed.probe.AppConfigLoader;
import app.geofence.GeofenceHelper;
import app.geofence.LogWriter;
import app.speed.probe.LogSender;
import lib.probe.sdk.core.service.ProbeService;
import app.prefs.DebugReporter;
import app.prefs.NetworkUtils;
import app.prefs.SdkPreferences;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Workers.AlarmReceiver;
import com.bradania.android.sdk.Workers.BackupWorker;
import com.bradania.android.sdk.Workers.ConfigWorker;
import com.bradania.android.sdk.Workers.PassiveWorker;

import java.util.concurrent.TimeUnit;

public final class BaseProbe {
    /**
     * Registered by initUPnP after the LogWriter starts. On each connectivity change while Wi-Fi
     * is up it calls initUPnP again, which returns early while the current writer is still
     * initialising or running.
     */
    private static BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (NetworkUtils.isWifiConnected(context)) {
                EDebug.l("!!! connectivityBroadcastReceiver::onReceive: Wifi connected");
                BaseProbe.initUPnP(context);
            } else {
                EDebug.l("!!! connectivityBroadcastReceiver::onReceive: No Wifi connection");
            }
        }
    };

    static Thread initThread = null;

    static void stopAll() {
        ProbeService.getInstance().stop();
    }

    /**
     * Init required components in separate thread at launch time
     */
    static final void initAsync(final Context context) {
        // A fresh thread is started on every call, so calling twice repeats every step; the KEEP
        // policies in the periodic init methods keep that from re-creating workers that are
        // already enqueued.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Logging setup failures are swallowed so that the worker scheduling below still
                // runs.
                try {
                    EDebug.initWritableLogs(context);
                    EDebug.setSDKUserID(SdkPreferences.getInstance(context).getUniqueId());
                } catch (Exception ex) {
                }

                // init only when background network testing is enabled
                if (SdkPreferences.getInstance(context).getSettingsBackgroundNetworkTesting()) {
                    // Each init method catches its own exceptions, so one failing scheduler does
                    // not stop the next. The config and passive workers also stop early when
                    // AppConfigLoader denies their permission; the backup worker has no such
                    // check.
                    BaseProbe.initConfigWorker(context);
                    BaseProbe.initPassiveWorker(context);
                    BaseProbe.initBackupWorker(context);

                    // Starts the LogWriter directly instead of waiting for the first connectivity
                    // broadcast.
                    BaseProbe.initUPnP(context);

                    AlarmReceiver.setAlarm(context);

                    // debug snapshot
                    DebugReporter.getInstance().snapshot(context, DebugReporter.DebugEvent.INIT_SDK);
                }
            }
        }).start();
    }

    /**
     * Queues a one-shot PassiveWorker run with IS_FORCE_KEY=true as input data, gated by the same
     * passive permission that initPassiveWorker checks.
     */
    static void startPassiveOneTime(Context context) {
        try {
            if (AppConfigLoader.loadConfig(context).hasPassivePermission() == false) {
                EDebug.l("BaseProbe::initPassiveWorker: PassiveWorker - permission denied");
                Log.d("BRADANIA_SDK_LOG", "06 - permission denied!");
                return;
            }

            Data inputData = new Data.Builder()
                    .putBoolean("IS_FORCE_KEY", true)
                    .build();

            OneTimeWorkRequest workerRequest = new OneTimeWorkRequest.Builder(PassiveWorker.class)
                    .addTag("PASSIVE_WORKER_ONE_TIME")
                    .setInputData(inputData)
                    .build();

            // Cancelling by tag and then enqueuing unique work with REPLACE leaves at most one
            // one-shot passive request queued; an earlier one, even if running, is cancelled.
            WorkManager.getInstance(context).cancelAllWorkByTag("PASSIVE_WORKER_ONE_TIME");
            WorkManager.getInstance(context).enqueueUniqueWork("PASSIVE_WORKER_ONE_TIME", ExistingWorkPolicy.REPLACE, workerRequest);
        } catch (Exception ex) {
            EDebug.l(ex);
        }
    }

    /**
     * Same cancel-and-replace pattern as startPassiveOneTime but for BackupWorker, with no
     * permission check and no network constraint on the request.
     */
    static void startBackupOneTime(Context context) {
        try {
            Data inputData = new Data.Builder()
                    .putBoolean("IS_FORCE_KEY", true)
                    .build();

            OneTimeWorkRequest workerRequest = new OneTimeWorkRequest.Builder(BackupWorker.class)
                    .addTag("BackupWorker_ONE_TIME")
                    .setInputData(inputData)
                    .build();

            WorkManager.getInstance(context).cancelAllWorkByTag("BackupWorker_ONE_TIME");
            WorkManager.getInstance(context).enqueueUniqueWork("BackupWorker_ONE_TIME", ExistingWorkPolicy.REPLACE, workerRequest);
            Log.d("BRADANIA_SDK_LOG", "BradaniaSDK - 07 successfully initialized");
        } catch (Exception ex) {
            EDebug.l(ex);
        }
    }

    /**
     * Queues a forced one-shot ConfigWorker run under its own unique name; unlike the periodic
     * config worker it has no network constraint and no permission check.
     */
    static void startConfigOneTime(Context context) {
        try {
            Data inputData = new Data.Builder()
                    .putBoolean("IS_FORCE_KEY", true)
                    .build();

            OneTimeWorkRequest workerRequest = new OneTimeWorkRequest.Builder(ConfigWorker.class)
                    .setInputData(inputData)
                    .addTag("CONFIG_COMMAND_WORKER_ONE_TIME")
                    .build();

            WorkManager.getInstance(context).cancelAllWorkByTag("CONFIG_COMMAND_WORKER_ONE_TIME");
            WorkManager.getInstance(context).enqueueUniqueWork("CONFIG_COMMAND_WORKER_ONE_TIME", ExistingWorkPolicy.REPLACE, workerRequest);
        } catch (Exception ex) {
            EDebug.l("### BASE:startJobManually() MAIN CRASH ### -> " + ex.getMessage());
        }
    }

    static void syncNow(Context context) {
        ProbeService.getInstance().start(context);
    }

    /**
     * Keeps the shared LogSender.logWriter to one active writer: it returns while an existing
     * writer is still initialising or running, and otherwise creates and starts a new one before
     * registering the receiver.
     */
    private static void initUPnP(final Context context) {
        EDebug.l("BaseProbe::initUPnP");
        try {
            if (LogSender.logWriter != null && !LogSender.logWriter.isInitFinished()) {
                EDebug.l("BaseProbe::initUPnP: !isInitFinished()");
                return;
            }

            if (LogSender.logWriter != null && LogSender.logWriter.isRunning()) {
                return;
            }

            LogSender.logWriter = new LogWriter(context, new LogWriter.ErrorListener() {
                @Override
                public void onError(int status, Object data) {
                    // Only status 300 is logged; any other status the listener reports is ignored.
                    if (status == 300) {
                        EDebug.l("BaseProbe::initUPnP:Error: " + data);
                    }
                }
            });
            LogSender.logWriter.start();

            try {
                // The overload taking flags is used from API 26 on, registering the receiver as
                // exported; older versions use the two-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"), Context.RECEIVER_EXPORTED);
                } else {
                    context.registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
                }
            } catch (IllegalArgumentException ex) {
                EDebug.l(ex);
            }

        } catch (Exception ex) {
            EDebug.l(ex);
        }
    }

    /**
     * Schedules the periodic ConfigWorker
     */
    private static void initConfigWorker(Context context) {
        try {
            //check if have this permission
            if (AppConfigLoader.loadConfig(context).hasBackgroundPermission() == false) {
                EDebug.l("BaseProbe::initConfigWorker: BackgroundJob - permission denied");
                Log.d("BRADANIA_SDK_LOG", "03 - permission denied!");
                return;
            }

            try {
                // GeofenceHelper failures are logged and ignored so the periodic config worker is
                // still scheduled.
                new GeofenceHelper(context).start();
            } catch (Exception ex) {
                EDebug.l(ex);
            }

            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();

            // Runs every 15 minutes, WorkManager's minimum period, only with a connected network.
            // Failed runs retry with exponential backoff starting at 10 * 1000 ms, e.g. 10 s, 20
            // s, 40 s.
            PeriodicWorkRequest workerRequest = new PeriodicWorkRequest.Builder(ConfigWorker.class, 15, TimeUnit.MINUTES)
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10 * 1000, TimeUnit.MILLISECONDS)
                    .setConstraints(constraints)
                    .addTag("CONFIG_COMMAND_WORKER")
                    .build();

            // KEEP leaves an already enqueued CONFIG_COMMAND_WORKER untouched, so calling this on
            // each launch does not restart its cycle.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork("CONFIG_COMMAND_WORKER", ExistingPeriodicWorkPolicy.KEEP, workerRequest);

            EDebug.l("BaseProbe::initConfigWorker() - job initialized");
            Log.d("BRADANIA_SDK_LOG", "BradaniaSDK - 03 successfully initialized");
        } catch (Exception ex) {
            EDebug.l("### BASE:initConfigWorker() MAIN CRASH ### -> " + ex.getMessage());
        }
    }

    /**
     * Schedules the periodic BackupWorker
     */
    private static void initBackupWorker(Context context) {
        try {
            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.UNMETERED)
                    .build();

            // Runs every 30 minutes, only on an unmetered network; no backoff is set, so
            // WorkManager's defaults apply.
            PeriodicWorkRequest workerRequest = new PeriodicWorkRequest.Builder(BackupWorker.class, 30, TimeUnit.MINUTES)
                    .setConstraints(constraints)
                    .addTag("BackupWorker")
                    .build();

            WorkManager.getInstance(context).enqueueUniquePeriodicWork("BackupWorker", ExistingPeriodicWorkPolicy.KEEP, workerRequest);

            EDebug.l("BaseProbe::initBackupWorker() - job initialized");
        } catch (Exception ex) {
            EDebug.l("### BASE:initBackupWorker() MAIN CRASH ### -> " + ex.getMessage());
        }
    }

    /**
     * Initiate Passive worker
     */
    private static void initPassiveWorker(Context context) {
        try {
            if (AppConfigLoader.loadConfig(context).hasPassivePermission() == false) {
                EDebug.l("BaseProbe::initPassiveWorker: PassiveWorker - permission denied");
                Log.d("BRADANIA_SDK_LOG", "02 - permission denied!");
                return;
            }
            //setup periodic worker
            PeriodicWorkRequest workerRequest = new PeriodicWorkRequest.Builder(PassiveWorker.class, 15, TimeUnit.MINUTES)
                    .addTag("PASSIVE_WORKER")
                    .build();

            WorkManager.getInstance(context).enqueueUniquePeriodicWork("PASSIVE_WORKER", ExistingPeriodicWorkPolicy.KEEP, workerRequest);

            EDebug.l("BaseProbe::initPassiveWorker() - worker initialized");
            Log.d("BRADANIA_SDK_LOG", "BradaniaSDK - 02 successfully initialized");
        } catch (Exception ex) {
            EDebug.l("### BASE:initPassiveWorker() MAIN CRASH ### -> " + ex.getMessage());
        }
    }
}
