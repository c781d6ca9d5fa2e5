package com.bradania.android.sdk.Workers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.preference.PreferenceManager;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import app.prefs.SdkPreferences;
import config.model.Config;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

    private Application app;
    private WorkManagerImpl workManager;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(SdkPreferences.class, "instance", null);
        app = RuntimeEnvironment.getApplication();
        // Work is recorded in an in-memory database but not run: its executor drops every task.
        workManager = new WorkManagerImpl(app, new Configuration.Builder().setExecutor(task -> { }).build(),
                new WorkManagerTaskExecutor(Executors.newSingleThreadExecutor()), true);
        WorkManagerImpl.setDelegate(workManager);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // A cached config, fresh for an hour, with a 15 min wake-up for this app.
        SdkPreferences prefs = SdkPreferences.getInstance(app);
        prefs.setGeofenceConfig(new Gson().fromJson("{\"checkInterval\":3600,\"settings\":{\"general\":{"
                + "\"alarmWakeupIntervalPerApp\":[{\"appId\":\"" + app.getPackageName() + "\",\"value\":900}]}}}", Config.class));
        prefs.setConfigLastRequestTime(System.currentTimeMillis());
    }

    @After
    public void tearDown() {
        WorkManagerImpl.setDelegate(null);
    }

    private void onWifi() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    private int enqueued(String name) throws Exception {
        return workManager.getWorkInfosForUniqueWork(name).get().size();
    }

    @Test
    public void alarmStartsTheOneTimeWorkersWhoseGapsPassedAndReArms() throws Exception {
        onWifi();
        new AlarmReceiver().onReceive(app, new Intent("com.bradania.android.action.ALARM"));

        assertEquals(1, enqueued("PASSIVE_WORKER_ONE_TIME"));
        assertEquals(1, enqueued("CONFIG_COMMAND_WORKER_ONE_TIME"));
        assertEquals(1, enqueued("BackupWorker_ONE_TIME"));
        long inMs = alarms.peekNextScheduledAlarm().getTriggerAtMs() - System.currentTimeMillis();
        assertTrue(inMs > TimeUnit.MINUTES.toMillis(14) && inMs <= TimeUnit.MINUTES.toMillis(15));
    }

    @Test
    public void recentRunsAndNoWifiSkipTheWorkersButStillReArm() throws Exception {
        SdkPreferences prefs = SdkPreferences.getInstance(app);
        long now = System.currentTimeMillis();
        prefs.setLatestPassiveWorkerStartTimestamp(now - TimeUnit.MINUTES.toMillis(20));
        prefs.setLatestConfigWorkerTimestamp(now - TimeUnit.MINUTES.toMillis(20));
        new AlarmReceiver().onReceive(app, new Intent("com.bradania.android.action.ALARM"));

        assertEquals(0, enqueued("PASSIVE_WORKER_ONE_TIME"));
        assertEquals(0, enqueued("CONFIG_COMMAND_WORKER_ONE_TIME"));
        assertEquals(0, enqueued("BackupWorker_ONE_TIME"));
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void withBackgroundTestingOffTheAlarmDoesNothingAndIsNotReArmed() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("SPROBE_BACKGROUND_NETWORK_TESTS_KEY", false).commit();
        onWifi();
        new AlarmReceiver().onReceive(app, new Intent("com.bradania.android.action.ALARM"));

        assertEquals(0, enqueued("PASSIVE_WORKER_ONE_TIME"));
        assertNull(alarms.peekNextScheduledAlarm());
    }
}
