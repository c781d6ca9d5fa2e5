package akamai.probe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import androidx.work.Configuration;
import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.bradania.android.sdk.BroadcastReceivers.BootReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import app.prefs.SdkPreferences;
import app.probe.ProbeCommandsManager;
import app.speed.probe.AppConfigLoader;
import app.speed.probe.LogSender;
import lib.probe.sdk.core.service.ProbeService;
import standin.sdk.SdkConfigServer;

@RunWith(RobolectricTestRunner.class)
public class SdkEntryTest {

    private final SdkConfigServer server = new SdkConfigServer();
    private final List<String> launched = Collections.synchronizedList(new ArrayList<>());
    private Application app;
    private WorkManagerImpl workManager;

    @Before
    public void setUp() throws Exception {
        ReflectionHelpers.setStaticField(SdkPreferences.class, "instance", null);
        ReflectionHelpers.setStaticField(ProbeService.class, "instance", null);
        app = RuntimeEnvironment.getApplication();
        // Work is recorded in an in-memory database but not run: its executor drops every task.
        workManager = new WorkManagerImpl(app, new Configuration.Builder().setExecutor(task -> { }).build(),
                new WorkManagerTaskExecutor(Executors.newSingleThreadExecutor()), true);
        WorkManagerImpl.setDelegate(workManager);
        server.start();
        System.setProperty("sdk.configUrl", server.url() + "/config-global.json");
        System.setProperty("sdk.overrideUrl", "http://127.0.0.1:9"); // the launch logs' logger: nothing listens
        ProbeCommandsManager.TESTS.put("LAUNCHTEST", (context, params) -> {
            launched.add(params);
            return "|OK";
        });
    }

    @After
    public void tearDown() {
        WorkManagerImpl.setDelegate(null);
        ProbeCommandsManager.TESTS.remove("LAUNCHTEST");
        server.stop();
    }

    private List<WorkInfo> work(String name) throws Exception {
        return workManager.getWorkInfosForUniqueWork(name).get();
    }

    private WorkSpec spec(String name) throws Exception {
        return workManager.getWorkDatabase().workSpecDao().getWorkSpec(work(name).get(0).getId().toString());
    }

    private static void await(String what, java.util.concurrent.Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    @Test
    public void settingsAreStoredAndTheFreeTierKeepsBackgroundTestingOn() {
        SdkEntry.setDataCollection(app, false);
        SdkEntry.setLocationEnabled(app, false);
        SdkEntry.setBackgroundEnabled(app, false);

        SdkPreferences prefs = SdkPreferences.getInstance(app);
        assertFalse(prefs.getGdpr());
        assertFalse(prefs.getSettingsUseLocation());
        // The weather app is the free tier, and the free tier may not switch background tests off.
        assertTrue(AppConfigLoader.isDefaultConfig());
        assertTrue(prefs.getSettingsBackgroundNetworkTesting());
    }

    @Test
    public void launchSchedulesTheSdkLoadsTheConfigAndHandsTheLaunchCommandsToRunCommand() throws Exception {
        server.putDocument("/config-global.json", "{\"checkInterval\":3600,\"launchJobs\":[{\"appIds\":[\""
                + app.getPackageName() + "\"],\"launchMode\":\"all\",\"commands\":["
                + "{\"id\":\"L1\",\"command\":\"LAUNCHTEST|n=1\"},{\"id\":\"L2\",\"command\":\"LAUNCHTEST|n=2|\"}]}]}");
        Location fix = new Location("gps");
        fix.setLatitude(52.52);
        fix.setLongitude(13.40);
        fix.setTime(System.currentTimeMillis());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        SdkEntry.runLaunchTests(app);

        await("workers", () -> !work("BackupWorker").isEmpty());
        await("launch commands", () -> launched.size() == 2);
        assertEquals("n=1|", launched.get(0));
        assertEquals("n=2|", launched.get(1));
        assertNotNull(SdkPreferences.getInstance(app).getGeofenceConfig());

        assertEquals(TimeUnit.MINUTES.toMillis(15), spec("CONFIG_COMMAND_WORKER").intervalDuration);
        assertEquals(NetworkType.CONNECTED, spec("CONFIG_COMMAND_WORKER").constraints.getRequiredNetworkType());
        assertEquals(TimeUnit.MINUTES.toMillis(15), spec("PASSIVE_WORKER").intervalDuration);
        assertEquals(TimeUnit.MINUTES.toMillis(30), spec("BackupWorker").intervalDuration);
        assertEquals(NetworkType.UNMETERED, spec("BackupWorker").constraints.getRequiredNetworkType());

        await("log writer", () -> LogSender.logWriter != null);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        await("alarm", () -> alarms.peekNextScheduledAlarm() != null);
        long inMs = alarms.peekNextScheduledAlarm().getTriggerAtMs() - System.currentTimeMillis();
        assertTrue(inMs > TimeUnit.MINUTES.toMillis(29) && inMs <= TimeUnit.MINUTES.toMillis(30));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, BootReceiver.class)));
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(r -> r.getIntentFilter().hasAction("android.net.conn.CONNECTIVITY_CHANGE")));
    }

    @Test
    public void launcherForcesOneTimeRunsAndSyncsThroughTheProbeService() throws Exception {
        SdkEntry.Launcher.startPassive(app);
        SdkEntry.Launcher.startBackup(app);
        assertTrue(spec("PASSIVE_WORKER_ONE_TIME").input.getBoolean("IS_FORCE_KEY", false));
        assertTrue(spec("BackupWorker_ONE_TIME").input.getBoolean("IS_FORCE_KEY", false));

        SdkEntry.Launcher.syncNow(app);
        assertFalse(work("CONFIG_COMMAND_WORKER_ONE_TIME").get(0).getState().isFinished());
        SdkEntry.Launcher.stopAll();
        assertEquals(WorkInfo.State.CANCELLED, work("CONFIG_COMMAND_WORKER_ONE_TIME").get(0).getState());
        assertEquals(WorkInfo.State.CANCELLED, work("BackupWorker_ONE_TIME").get(0).getState());
        assertFalse(work("PASSIVE_WORKER_ONE_TIME").get(0).getState().isFinished());
    }
}
