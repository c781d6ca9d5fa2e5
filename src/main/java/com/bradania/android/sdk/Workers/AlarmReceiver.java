/*
 * Keeps a self-rearming alarm that periodically restarts the SDK's background workers. setAlarm
 * cancels any earlier alarm, enables the boot receiver and registers a one-time RTC_WAKEUP alarm.
 * Its delay comes from per-app config, or defaults to 30 minutes. When the alarm fires, onReceive
 * checks the background-testing setting, then decides separately whether to enqueue a forced
 * PassiveWorker, a ConfigWorker and a BackupWorker, each as unique one-time work. Finally it calls
 * setAlarm again. set and cancel both use the PendingIntent from createAlarmIntent, so they
 * address the same alarm.
 */
package com.bradania.android.sdk.Workers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.bradania.android.sdk.BroadcastReceivers.BootReceiver;
import com.bradania.android.sdk.Public.EDebug;

import config.model.AlarmWakeupIntervalPerApp;
import config.model.Config;
import app.speed.probe.AppConfigLoader;
import app.prefs.ConfigLoader;
import app.prefs.DebugReporter;
import app.prefs.NetworkUtils;
import app.prefs.SdkPreferences;

import java.util.Calendar;

public class AlarmReceiver extends BroadcastReceiver {
    /**
     * createAlarmIntent puts this action on the intent, so the PendingIntent used by cancel
     * matches the one used by set.
     */
    private static final String KEY_ACTION = "com.bradania.android.action.ALARM";

    /**
     * The PendingIntent matches the one setAlarm registers: same component, action and request
     * code 0. This does nothing when AlarmManager is unavailable.
     */
    public static void cancelAlarm(Context context) {


        AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);

        if (alarmManager == null)
            return;

        alarmManager.cancel(createAlarmIntent(context));
    }

    /**
     * Schedules the alarm that wakes up the Passive, Config and Backup workers.
     */
    public static void setAlarm(Context context) {
        // Without background permission no alarm is set, and any earlier alarm is left as it was,
        // because cancelAlarm runs only after this check.
        if (!AppConfigLoader.loadConfig(context).hasBackgroundPermission()) {
            EDebug.l("AlarmReceiver::setAlarm: Alarm - permission denied");
            Log.d("BRADANIA_SDK_LOG", "09 - permission denied!");
            return;
        }

        // Cancelling first leaves at most one pending alarm from this receiver, however often
        // setAlarm is called.
        cancelAlarm(context);
        setBootReceiverEnabled(context);
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        try {
            PendingIntent pendingIntent = createAlarmIntent(context);
            // Default delay of 30 minutes in milliseconds. It is used when the config, its
            // settings, its general section or the per-app entry is missing.
            long wakeUpInterval = 30 * 60 * 1000;
            Config config = ConfigLoader.load(context, null);
            if (config != null
                    && config.getSettings() != null
                    && config.getSettings().getGeneral() != null
                    && config.getSettings().getGeneral().findAlarmWakeupInterval(context.getPackageName()) != null) {
                AlarmWakeupIntervalPerApp alarmWakeupIntervalPerApp = config.getSettings().getGeneral().findAlarmWakeupInterval(context.getPackageName());
                if (alarmWakeupIntervalPerApp.getValue() != null) {
                    // The configured value is treated as seconds. A value of 900 gives 900000 ms,
                    // a 15-minute delay.
                    wakeUpInterval = (long) alarmWakeupIntervalPerApp.getValue() * 1000;
                }
            }

            EDebug.l("AlarmReceiver::setAlarm(): wakeUpInterval: " + wakeUpInterval);

            // set() fires once, with no repeat. The next alarm exists only because onReceive calls
            // setAlarm again.
            mgr.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis() + wakeUpInterval, pendingIntent);
        } catch (Exception e) {
            // An exception while building the intent or reading the config is logged, and no alarm
            // is set.
            EDebug.l(e);
        }

        EDebug.l("AlarmReceiver::setRepeating()");
    }

    private static void setBootReceiverEnabled(Context context) {
        // Enable boot receiver.
        ComponentName receiver = new ComponentName(context, BootReceiver.class);
        PackageManager pm = context.getPackageManager();
        // DONT_KILL_APP keeps the process running while the component state changes.
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    private static PendingIntent createAlarmIntent(Context context) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(KEY_ACTION);
        // On API 23 and later FLAG_ONE_SHOT is added, so the PendingIntent can be sent only once.
        // FLAG_UPDATE_CURRENT refreshes an existing matching PendingIntent instead of creating
        // another.
        int flag = Build.VERSION.SDK_INT >= 23
                ? PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                : PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getBroadcast(context, 0, intent, flag);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Returning here also skips re-arming at the end, so no further alarms fire until
        // setAlarm is called elsewhere.
        if (!SdkPreferences.getInstance(context).getSettingsBackgroundNetworkTesting())
            return;

        EDebug.initWritableLogs(context);
        EDebug.l("AlarmReceiver:" + intent.toString());

        Context _context = context.getApplicationContext();
        DebugReporter.getInstance().snapshot(_context, DebugReporter.DebugEvent.ALARM_RECEIVER_START);

        // Each of the three workers is handled in its own try block. An exception for one still
        // lets the others and the re-arm at the end run.
        try {
            long passive_time = SdkPreferences.getInstance(_context).getLatestPassiveWorkerStartTimestamp();
            // PassiveWorker starts only when no work is scheduled under either its periodic or its
            // one-time tag, and its last start was more than 25 minutes (1500000 ms) ago.
            if (!NetworkUtils.isWorkScheduled(_context, "PASSIVE_WORKER") && !NetworkUtils.isWorkScheduled(_context, "PASSIVE_WORKER_ONE_TIME")
                    && (System.currentTimeMillis() - passive_time) > 25 * 60 * 1000) {
                boolean isForce = true;
                // IS_FORCE_KEY marks this run as forced for PassiveWorker.
                Data.Builder builder = new Data.Builder()
                        .putBoolean("IS_FORCE_KEY", isForce);
                Data input = builder.build();
                OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(PassiveWorker.class)
                        .setInputData(input)
                        .addTag("PASSIVE_WORKER_ONE_TIME")
                        .build();
                // Cancelling by tag and then enqueueing unique work with REPLACE leaves a single
                // one-time request under that name.
                WorkManager.getInstance(_context).cancelAllWorkByTag("PASSIVE_WORKER_ONE_TIME");
                WorkManager.getInstance(_context).enqueueUniqueWork("PASSIVE_WORKER_ONE_TIME", ExistingWorkPolicy.REPLACE, work);
                EDebug.l("! AlarmReceiver::onReceive(): PassiveWorker STARTED by ALARM");
            } else {
                EDebug.l("! AlarmReceiver::onReceive(): PassiveWorker SKIPPED by ALARM");
            }
        } catch (Exception e) {
            EDebug.l(e);
        }

        try {
            long config_time = SdkPreferences.getInstance(_context).getLatestConfigWorkerTimestamp();
            // Same rule as the passive block: no config work scheduled under either tag, and the
            // last config run more than 25 minutes ago.
            if (!NetworkUtils.isWorkScheduled(_context, "CONFIG_COMMAND_WORKER") && !NetworkUtils.isWorkScheduled(_context, "CONFIG_COMMAND_WORKER_ONE_TIME")
                    && (System.currentTimeMillis() - config_time) > 25 * 60 * 1000) {

                // Static field on ConfigWorker, set to 1 before each enqueue from the alarm.
                ConfigWorker.configRequested = 1;

                OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(ConfigWorker.class)
                        .addTag("CONFIG_COMMAND_WORKER_ONE_TIME")
                        .build();
                WorkManager.getInstance(_context).cancelAllWorkByTag("CONFIG_COMMAND_WORKER_ONE_TIME");
                WorkManager.getInstance(_context).enqueueUniqueWork("CONFIG_COMMAND_WORKER_ONE_TIME", ExistingWorkPolicy.REPLACE, work);
                EDebug.l("! AlarmReceiver::onReceive(): ConfigWorker STARTED by ALARM");
            } else {
                EDebug.l("! AlarmReceiver::onReceive(): ConfigWorker SKIPPED by ALARM");
            }
        } catch (Exception e) {
            EDebug.l(e);
        }

        try {
            long backup_time = SdkPreferences.getInstance(_context).getLatestBackupWorkerTimestamp();
            // Backup work also needs Wi-Fi and more than one hour (3600000 ms) since the last
            // backup.
            if (!NetworkUtils.isWorkScheduled(_context, "BackupWorker") && !NetworkUtils.isWorkScheduled(_context, "BackupWorker_ONE_TIME")
                    && (System.currentTimeMillis() - backup_time) > 60 * 60 * 1000
                    && NetworkUtils.isWifiConnected(_context)) {

                OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(BackupWorker.class)
                        .addTag("BackupWorker_ONE_TIME")
                        .build();
                WorkManager.getInstance(_context).cancelAllWorkByTag("BackupWorker_ONE_TIME");
                WorkManager.getInstance(_context).enqueueUniqueWork("BackupWorker_ONE_TIME", ExistingWorkPolicy.REPLACE, work);
                EDebug.l("! AlarmReceiver::onReceive(): BackupWorker STARTED by ALARM");
            } else if ((System.currentTimeMillis() - backup_time) <= 60 * 60 * 1000) {
                EDebug.l("! AlarmReceiver::onReceive(): BackupWorker SKIPPED by ALARM [BW_false_interval]");
            } else if (!NetworkUtils.isWifiConnected(_context)) {
                EDebug.l("! AlarmReceiver::onReceive(): BackupWorker SKIPPED by ALARM [BW_wifi_not_connected1]");
            }
        } catch (Exception e) {
            EDebug.l(e);
        }

        // Runs after all three blocks whatever their outcome, so a failure in one of them does not
        // stop the next wake-up. setAlarm can still return without arming if background permission
        // is missing.
        AlarmReceiver.setAlarm(_context);
    }
}
