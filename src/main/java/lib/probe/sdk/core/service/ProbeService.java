package lib.probe.sdk.core.service;

import android.content.Context;

import androidx.work.WorkManager;

import com.bradania.android.sdk.Public.EDebug;

import akamai.probe.SdkEntry;
import app.prefs.SdkPreferences;

/**
 * On-demand sync for the host app: start enqueues forced one-time config and backup runs; stop
 * cancels the runs it started. The periodic workers and the alarm are left as they are.
 */
public final class ProbeService {
    static final String[] SYNC_TAGS = {"CONFIG_COMMAND_WORKER_ONE_TIME", "BackupWorker_ONE_TIME"};

    private static ProbeService instance;

    private Context appContext;

    public static synchronized ProbeService getInstance() {
        if (instance == null) {
            instance = new ProbeService();
        }
        return instance;
    }

    public synchronized void start(Context context) {
        appContext = context.getApplicationContext();
        if (!SdkPreferences.getInstance(appContext).getSettingsBackgroundNetworkTesting()) {
            EDebug.l("ProbeService::start(): background testing off");
            return;
        }
        SdkEntry.Launcher.startConfig(appContext);
        SdkEntry.Launcher.startBackup(appContext);
    }

    /** Needs a context from an earlier start(); before that it stops nothing. */
    public synchronized void stop() {
        if (appContext == null) {
            EDebug.l("ProbeService::stop(): not started");
            return;
        }
        for (String tag : SYNC_TAGS) {
            WorkManager.getInstance(appContext).cancelAllWorkByTag(tag);
        }
    }
}
