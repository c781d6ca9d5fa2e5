/*
 * Runs the SDK's configuration job in the background and starts passive collection alongside it.
 * doWork first checks a series of gates: background permission, Wi-Fi-only mode, the background
 * testing setting, a per-app disable flag, minimum battery and a ten-minute throttle. It then
 * records its start, enqueues a forced PassiveWorker and launches ConfigJobHelper on its own
 * thread. Next it polls every five seconds, for up to five minutes, until the job's callback sets
 * isFinished or a setup error sets isError. At the end of doWork, and in onStopped, a state
 * broadcast asks the passive service to keep running for one or two more minutes, depending on the
 * connection and mobile data usage.
 */
package com.bradania.android.sdk.Workers;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ForegroundInfo;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.gson.Gson;
import com.bradania.android.sdk.Public.EDebug;

import app.location.GridStartPoint;
import config.model.Config;
import app.sdk.core.impl.passive.PassiveModeManager;
import app.speed.probe.AppConfigLoader;
import app.geofence.ConfigJobHelper;
import internal.probe.android.core.tasks.CrashHandler;
import app.geofence.GeofenceHelper;
import app.prefs.ConfigLoader;
import app.prefs.DebugReporter;
import app.prefs.NetworkUtils;
import internal.probe.android.core.util.NotificationFactory;
import app.prefs.SdkPreferences;

public class ConfigWorker extends Worker {

    /**
     * Set only when doWork's setup throws. It makes the wait loop end at once and the result
     * failure.
     */
    private volatile boolean isError = false;
    /**
     * Written by the ConfigJobHelper callback on the job's thread and read by the polling loop,
     * which is why it is volatile.
     */
    private volatile boolean isFinished = false;
    /**
     * True only if this worker itself enqueued PassiveWorker. When passive work was already
     * scheduled, finishPassiveService sends nothing.
     */
    private boolean passiveStarted = false;
    /**
     * AlarmReceiver sets this to 1 before it enqueues this worker.
     */
    public static int configRequested = 1;

    public ConfigWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);

        EDebug.initWritableLogs(context);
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
    public void onStopped() {
        // A stop by WorkManager still sends the living-time broadcast. If doWork also reaches its
        // end, finishPassiveService can run twice.
        super.onStopped();
        finishPassiveService();
    }

    /**
     * Does nothing if passive work is scheduled under either tag. passiveStarted becomes true only
     * after the enqueue, and it gates finishPassiveService.
     */
    private void startPassiveWorker() {
        EDebug.l("ConfigWorker::startPassiveWorker()");
        if (NetworkUtils.isWorkScheduled(getApplicationContext(), "PASSIVE_WORKER") || NetworkUtils.isWorkScheduled(getApplicationContext(), "PASSIVE_WORKER_ONE_TIME")) {
            return;
        }

        try {
            // The caller's serialized location, possibly null, is passed on unchanged to
            // PassiveWorker.
            String locationStr = getInputData().getString("LOCATION_KEY");
            EDebug.l("ConfigWorker::startPassiveWorker(): locationStr -> " + locationStr);


            boolean isForce = true;
            Data.Builder builder = new Data.Builder()
                    .putBoolean("IS_FORCE_KEY", isForce)
                    .putString("LOCATION_KEY", locationStr);
            Data input = builder.build();

            OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(PassiveWorker.class)
                    .addTag("PASSIVE_WORKER_ONE_TIME")
                    .setInputData(input)
                    .build();
            // Cancelling by tag plus unique work with REPLACE keeps a single one-time passive
            // request. AlarmReceiver uses the same name, so each can replace the other's pending
            // request.
            WorkManager.getInstance(getApplicationContext()).cancelAllWorkByTag("PASSIVE_WORKER_ONE_TIME");
            WorkManager.getInstance(getApplicationContext()).enqueueUniqueWork("PASSIVE_WORKER_ONE_TIME", ExistingWorkPolicy.REPLACE, work);

            passiveStarted = true;
        } catch (Exception e) {
            EDebug.l(e);
        }
    }

    /**
     * Broadcasts a PM_CLT state that carries the time in milliseconds under "lt".
     */
    private void sendServiceLivingTimeMs(long timeMs) {
        EDebug.l("ConfigWorker::sendMsgChangeServiceLivingTimeMs() -> " + timeMs);

        Bundle bundle = new Bundle();
        bundle.putString("state", "PM_CLT");
        bundle.putLong("lt", timeMs);

        NetworkUtils.broadcastState(getApplicationContext(), bundle);
    }

    private void finishPassiveService() {
        EDebug.l("ConfigWorker::finishPassiveService()");

        try {
            if (!passiveStarted)
                return;

            // While passive mode is making aggressive location requests, no living time is sent.
            if (PassiveModeManager.getInstance().getMode(getApplicationContext()).aggressiveLocationRequest) {
                EDebug.l("! ConfigWorker::finishPassiveService(): isAggressiveLocationRequest == true. PM collect not enough data. No need switch it off");
                return;
            }

            if (!NetworkUtils.isWifiConnected(getApplicationContext())) {
                EDebug.l("ConfigWorker::finishPassiveService(): Cellular active connection");

                Location currentLocation = null;
                //Get current location to check max mobile traffic limit for current area
                try {
                    String locationSerialized = getInputData().getString("LOCATION_KEY");
                    if (locationSerialized != null && !locationSerialized.isEmpty()) {
                        Gson gson = new Gson();
                        GridStartPoint gridStartPoint = gson.fromJson(locationSerialized, GridStartPoint.class);
                        currentLocation = gridStartPoint.toLocation();
                    }
                } catch (Exception e) {
                    EDebug.l(e);
                }

                // The config is loaded for the decoded location. That location is null when none
                // was passed or it failed to parse, so the mobile data limit can vary by area.
                Config config = ConfigLoader.load(getApplicationContext(), currentLocation);
                // Usage above the limit gives 60000 ms, otherwise 120000 ms. On Wi-Fi the time is
                // always 120000 ms.
                if (SdkPreferences.getInstance(getApplicationContext()).getUsedMbMobileConnection() > config.getMaxMobileMB()) {
                    sendServiceLivingTimeMs(60 * 1000);
                } else {
                    sendServiceLivingTimeMs(2 * 60 * 1000);
                }
            } else {
                EDebug.l("ConfigWorker::finishPassiveService(): Wifi active connection");
                sendServiceLivingTimeMs(2 * 60 * 1000);
            }
        } catch (Exception e) {
            EDebug.l(e);
        }
    }

    private void runConfigJob() {
        ConfigJobHelper configJobHelper = new ConfigJobHelper();

        // The callback only sets isFinished, which ends the polling in doWork.
        configJobHelper.setCallback(new ConfigJobHelper.ProbeCallback() {
            @Override
            public void onFinished() {
                EDebug.l("ConfigWorker::Job finished");
                EDebug.l("***************************************");
                isFinished = true;
            }
        });

        Location location = null;
        try {
            String locationSerialized = getInputData().getString("LOCATION_KEY");
            // LOCATION_KEY holds a Gson-serialized GridStartPoint. An absent or empty string, or a
            // parse failure, leaves location null.
            if (locationSerialized != null && !locationSerialized.isEmpty()) {
                Gson gson = new Gson();
                GridStartPoint gridStartPoint = gson.fromJson(locationSerialized, GridStartPoint.class);
                location = gridStartPoint.toLocation();
            }
        } catch (Exception e) {
            EDebug.l(e);
        }

        GeofenceHelper mGeofenceHelper = new GeofenceHelper(getApplicationContext());
        // The geofence is added with the same location, which may be null.
        mGeofenceHelper.addGeofence(location);

        final Location finalLocation = location;
        // The job runs on a separate thread so that doWork can go on to its polling loop and
        // enforce the five-minute limit.
        new Thread(new Runnable() {
            public void run() {
                configJobHelper.start(getApplicationContext(), finalLocation);
            }
        }).start();
    }

    @Override
    public Result doWork() {
        try {
            EDebug.l("ConfigWorker::Start()");
            // Replaces the process-wide default handler for uncaught exceptions, not just the
            // handler for this worker's thread.
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(getApplicationContext()));

            // Each gate below ends the work with success. WorkManager then does not retry, and the
            // wait loop never runs.
            if (!AppConfigLoader.loadConfig(getApplicationContext()).hasBackgroundPermission()) {
                EDebug.l("ConfigWorker::doWork():ProbeConfig - permission denied");
                Log.d("BRADANIA_SDK_LOG", "03 - permission denied!");
                return Result.success();
            }

            if (AppConfigLoader.loadConfig(getApplicationContext()).isWifiOnly() && !NetworkUtils.isWifiConnected(getApplicationContext())) {
                EDebug.l("ConfigWorker::doWork():ProbeConfig - TestsWithWifiConnectionOnly");
                return Result.success();
            }

            if (!SdkPreferences.getInstance(getApplicationContext()).getSettingsBackgroundNetworkTesting()) {
                EDebug.l("ConfigWorker::doWork():BackgroundNetworkTesting:DISABLED");
                return Result.success();
            }

            Config config = ConfigLoader.load(getApplicationContext(), null);
            boolean isConfigDisabled = false;
            if (config != null
                    && config.getSettings() != null
                    && config.getSettings().getGeneral() != null) {
                isConfigDisabled = config.getSettings().getGeneral().isConfigDisabledForApp(getApplicationContext().getPackageName());
            }
            if (isConfigDisabled) {
                EDebug.l("@ ConfigWorker::doWork() isConfigDisabled == TRUE");
                return Result.success();
            }

            // Skipped when the config or its minBatteryPercent is null. Otherwise a reading below
            // that value ends the run.
            if (config != null && config.minBatteryPercent != null && config.minBatteryPercent > NetworkUtils.getBatteryLevel(getApplicationContext())) {
                EDebug.l("ConfigWorker::doWork():ProbeConfig - Battery is below min level");
                return Result.success();
            }

            Data input = getInputData();

            boolean isForce = input.getBoolean("IS_FORCE_KEY", false);

            long config_time = SdkPreferences.getInstance(getApplicationContext()).getLatestConfigWorkerTimestamp();
            // Unforced runs within ten minutes (600000 ms) of the last recorded start exit early.
            // For example, a run 4 minutes after the last gives spentTimeConfigMin 4.0 and
            // returns.
            if (!isForce && (System.currentTimeMillis() - config_time) < 10 * 60 * 1000) {
                double spentTimeConfigMin = (System.currentTimeMillis() - config_time) / 1000.0 / 60.0;
                EDebug.l("! ConfigWorker::doWork: ConfigWorker finished a few minutes ago. -> " + spentTimeConfigMin);
                return Result.success();
            }

            DebugReporter.getInstance().snapshot(getApplicationContext(), DebugReporter.DebugEvent.CONFIG_WORKER_START);

            // Written before the job runs, so it marks the start time. Even a failed job still
            // throttles the next unforced run for ten minutes and delays AlarmReceiver's 25-minute
            // check.
            SdkPreferences.getInstance(getApplicationContext()).setLatestConfigWorkerTimestamp(System.currentTimeMillis());

            EDebug.l("***************************************");
            EDebug.l("ConfigWorker::onStartJob");

            int configStartCount = SdkPreferences.getInstance(getApplicationContext()).getStatConfigStartCount();
            SdkPreferences.getInstance(getApplicationContext()).setStatConfigStartCount(configStartCount + 1);

            // Passive collection is queued before the config job starts.
            startPassiveWorker();
            runConfigJob();
        } catch (Exception e) {
            isError = true;
            EDebug.l("### ConfigWorker MAIN CRASH ### -> " + e.getMessage());
        }

        long configStarted = System.currentTimeMillis();
        try {
            long TIMEOUT = 5 * 60 * 1000;
            // Checks every 5 seconds, so a finished job is noticed up to 5 s late. After five
            // minutes (300000 ms) without the callback, the result is failure. An interrupt during
            // sleep is caught and ends the wait.
            while (System.currentTimeMillis() - configStarted < TIMEOUT && !isError && !isFinished) {
                //Waiting...
                Thread.sleep(5000);
                EDebug.l("ConfigWorker: working... ");
            }
        }catch (Exception e) {
            EDebug.l(e);
        }

        // Runs whether the job finished, failed or timed out. It does nothing unless
        // startPassiveWorker enqueued work.
        finishPassiveService();

        EDebug.l("ConfigWorker: FINISHED! isSuccess: "+isFinished+" | isError: "+ isError+" | timeout: " + ((System.currentTimeMillis() - configStarted) > (5 * 60 * 1000)));

        return isFinished ? Result.success() : Result.failure();
    }
}
