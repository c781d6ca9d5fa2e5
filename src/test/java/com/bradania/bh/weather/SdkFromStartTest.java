package com.bradania.bh.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import androidx.startup.AppInitializer;
import androidx.work.impl.WorkManagerImpl;

import com.bradania.android.sdk.Room.AppDatabase;
import com.bradania.android.sdk.Services.PassiveMeasurementsService;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import akamai.probe.LatencyTestTest;
import akamai.probe.SdkEntry;
import app.cell.model.PhoneStateTest;
import app.geofence.listener.LocationService;
import app.prefs.SdkPreferences;
import app.probe.HttpUtils;
import passive.measure.PassiveMeasurementThread;
import standin.latency.LatencyReflector;
import standin.logger.LoggerServer;
import standin.sdk.SdkConfigServer;
import standin.speed.ProbeApiServer;
import standin.speed.UploadServer;
import standin.voip.VoipPeer;

/**
 * The embedded SDK from the app's start: MainActivity starts it, it loads this app's config from the
 * config stand-in, and each launch command runs its test against the stand-ins on loopback and posts
 * its result log (and the latency reports) to the logger.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkFromStartTest {
    @Rule
    public final WeatherRun run = new WeatherRun();
    private final SdkConfigServer sdk = new SdkConfigServer();
    private final LoggerServer logger = new LoggerServer();
    private final ProbeApiServer api = new ProbeApiServer();
    private final UploadServer upload = new UploadServer();
    private final LatencyReflector reflector = new LatencyReflector();
    private final VoipPeer peer = new VoipPeer();

    @After
    public void stopStandIns() {
        // The user removes the app's task: the passive service ends its session, whose threads would outlive the test.
        WeatherRun.passiveService.onTaskRemoved(null);
        for (Runnable stop : new Runnable[]{sdk::stop, logger::stop, api::stop, upload::stop, reflector::stop, peer::stop}) {
            stop.run();
        }
    }

    @Before
    public void startStandIns() throws Exception {
        // The SDK's singletons (and WorkManager's) keep the Application of the test before, as they would a process's.
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
        ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
        ReflectionHelpers.setStaticField(SdkPreferences.class, "instance", null);
        ReflectionHelpers.setStaticField(LocationService.class, "instance", null);
        ReflectionHelpers.setStaticField(PassiveMeasurementThread.class, "instance", null);
        ReflectionHelpers.setStaticField(PassiveMeasurementsService.class, "deadlineMillis", null);
        ReflectionHelpers.setStaticField(PassiveMeasurementsService.class, "alternateDeadlineMillis", null);
        sdk.start();
        logger.start();
        api.start();
        upload.start();
        reflector.start();
        peer.start();
        api.serverDomains.add(UploadServer.DOMAIN);
        System.setProperty("sdk.configUrl", sdk.url() + "/config.json");
        System.setProperty("sdk.overrideUrl", logger.url());
        System.setProperty("sdk.ipApiUrl", sdk.url() + "/");
        System.setProperty("probe.hosts", api.hosts() + "," + upload.hosts());
    }

    /** Serves the config, puts the device on Wi-Fi at a fix and runs the app up to Main. */
    private Application startWith(String jobs) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        sdk.putDocument("/config.json", "{\"checkInterval\":3600," + jobs.replace("APP", app.getPackageName()) + "}");
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007f; // the Wi-Fi gateway that the latency test pings: 127.0.0.1
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        WeatherRun.setUpManifestComponents(app);
        WeatherRun.startToMain(52.52, 13.40);
        return app;
    }

    @Test
    public void theStartRunsEachLaunchCommandAndPostsItsLog() throws Exception {
        Application app = startWith("\"launchJobs\":[{\"appIds\":[\"APP\"],\"launchMode\":\"all\",\"commands\":["
                + "{\"id\":\"L1\",\"command\":\"SPEEDTESTCLIENT|pingCount=2|downTime=800|upTime=800|upThreads=2|upMethod=cl\"},"
                + "{\"id\":\"L2\",\"command\":\"TELEGRAMPROBE|ip=127.0.0.1\"},"
                + "{\"id\":\"L3\",\"command\":\"VOIP_TEST|server_address=127.0.0.1|port_sip=" + peer.getSipPort() + "|port_rtp="
                + peer.getRtpPort() + "|sip_timeout_ms=5000|rtp_timeout_ms=3000|count=2|call_duration_ms=600\"},"
                + "{\"id\":\"L4\",\"command\":\"LATENCY|protocol=UDP|host=127.0.0.1|port=" + reflector.getUdpPort() + "|testDuration=1|sleep=100\"},"
                + "{\"id\":\"L5\",\"command\":\"LATENCY|protocol=TCP|host=127.0.0.1|port=" + reflector.getTcpPort() + "|testDuration=1|sleep=100\"}]}]");
        LatencyTestTest.feedUntil(app, () -> logger.bodies("/logc").size() >= 5 && logger.bodies("/loga").size() >= 2);

        List<String> logs = logger.bodies("/logc");
        assertEquals(5, logs.size());
        assertTrue(logs.get(0), logs.get(0).contains("PROBE|id=L1|type=LaunchTest|SPEEDTESTCLIENT|dnsLookupStatus=success"));
        assertTrue(logs.get(1), logs.get(1).contains("PROBE|id=L2|type=LaunchTest|TELEGRAMPROBE|TgConnectTime=") && logs.get(1).contains("TestStatus=OK"));
        assertTrue(logs.get(2), logs.get(2).contains("PROBE|id=L3|type=LaunchTest|VOIP_TEST|VoIPCallTaskResult=")
                && logs.get(2).contains("\\\"callCompletionSuccessCount\\\":2"));
        assertTrue(logs.get(3), logs.get(3).contains("PROBE|id=L4|type=LaunchTest|LATENCY|WorkId="));
        assertTrue(logs.get(4), logs.get(4).contains("PROBE|id=L5|type=LaunchTest|LATENCY|WorkId="));
        assertEquals(2, logger.bodies("/loga").size());
    }

    @Test
    public void theStartsWorkersRunThisAppsConfigJobAndBindThePassiveService() throws Exception {
        Application app = startWith("\"jobs\":[{\"id\":\"J1\",\"appIds\":[\"APP\"],\"gridSize\":500,\"commands\":[{\"id\":\"C1\","
                + "\"command\":\"TELEGRAMPROBE|ip=127.0.0.1\",\"connectionType\":\"all\",\"count\":1,\"areaInterval\":3600,\"gridInterval\":600}]}]");
        // The start's GeofenceHelper gets its own fix and asks Play services for the main area; absent here, the task fails.
        LatencyTestTest.feedUntil(app, () -> logger.bodies("/logc").size() >= 1 && ShadowLog.getLogsForTag("BRADANIA_SDK_LOG").stream()
                .anyMatch(l -> l.msg.equals("@ GeofenceHelper::registerGeofence::onFailure")));

        List<String> logs = logger.bodies("/logc");
        assertEquals(1, logs.size());
        assertTrue(ShadowLog.getLogsForTag("BRADANIA_SDK_LOG").stream().anyMatch(l -> l.msg.equals("@ GeofenceHelper::registerGeofence::onFailure")));
        assertTrue(logs.get(0), logs.get(0).contains("PROBE|id=C1|TELEGRAMPROBE|TgConnectTime=") && logs.get(0).contains("TestStatus=OK"));
        assertTrue(shadowOf(app).getBoundServiceConnections().size() > 0); // PassiveWorker's binding of the passive service
    }

    @Test
    public void thePassiveServicesSessionIsStoredAsLogPassiveAndBackupWorkerPostsItToLogPM() throws Exception {
        // A device with two LTE SIMs in service whose user granted the location permission before.
        Application app = RuntimeEnvironment.getApplication();
        TelephonyManager[] sims = PhoneStateTest.twoSims(app, Arrays.asList(
                PhoneStateTest.lte(true, 0x1234501, 100, -90), PhoneStateTest.lte(false, 0x1234502, 100, -97)));
        ServiceState inService = new ServiceState();
        inService.setState(ServiceState.STATE_IN_SERVICE);
        for (TelephonyManager sim : sims) shadowOf(sim).setServiceState(inService);
        // This app's passive settings: the last fix counts again after 1 s; a save each 3 s.
        startWith("\"settings\":{\"passiveMeasurement\":{\"appIds\":[\"APP\"],\"sendInterval\":3,\"maxValidLocationTime\":1,"
                + "\"maxWorkerSessionTime\":5}}");

        // The start's periodic BackupWorker runs; the session stores rows after it; the SDK's startBackup runs BackupWorker again.
        SdkPreferences prefs = SdkPreferences.getInstance(app);
        LatencyTestTest.feedUntil(app, () -> prefs.getLatestBackupWorkerTimestamp() > 0 && passiveRows(app).size() >= 2);
        List<String> rows = passiveRows(app);
        assertTrue(rows.toString(), rows.size() >= 2);
        SdkEntry.Launcher.startBackup(app);
        LatencyTestTest.feedUntil(app, () -> String.join("", logger.bodies("/logPM").stream()
                .map(HttpUtils::decompressString).collect(Collectors.toList())).contains(rows.get(1)));

        List<String> sent = logger.bodies("/logPM");
        assertTrue("nothing posted to /logPM", sent.size() > 0);
        assertTrue(new JSONArray(HttpUtils.decompressString(sent.get(sent.size() - 1))).toString().contains(rows.get(1)));
        JSONObject session = new JSONObject(rows.get(1)); // a whole send interval: 2+ snapshots
        for (int sim = 1; sim <= 2; sim++) {
            assertTrue(rows.get(1), session.getJSONObject("subId_" + sim).getInt("Camped_lte_tot") >= 2);
        }
    }

    /** The data of the stored logPassive rows (Room refuses the main thread). */
    private static List<String> passiveRows(Context app) {
        try {
            return Executors.newSingleThreadExecutor().submit(() -> AppDatabase.getInstance(app).getBackupDao().getAll().stream()
                    .filter(e -> "logPassive".equals(e.type)).map(e -> e.data).collect(Collectors.toList())).get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
