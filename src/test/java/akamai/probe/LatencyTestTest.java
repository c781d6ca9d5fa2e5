package akamai.probe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.bradania.android.sdk.Room.AppDatabase;
import com.bradania.android.sdk.Room.BackupDao;
import com.bradania.android.sdk.Room.BackupEntry;
import com.bradania.android.sdk.Workers.BackupWorker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import app.geofence.listener.LocationService;
import app.probe.HttpUtils;
import standin.latency.LatencyReflector;
import standin.logger.LoggerServer;
import standin.speed.ProbeApiServer;

@RunWith(RobolectricTestRunner.class)
public class LatencyTestTest {

    private final LatencyReflector reflector = new LatencyReflector();
    private final LoggerServer logger = new LoggerServer();
    private final ProbeApiServer api = new ProbeApiServer();
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        startStandIns(app, reflector, logger, api);
    }

    @After
    public void tearDown() {
        stopStandIns(reflector, logger, api);
    }

    /** Starts the stand-ins, points the SDK's hosts at them and lets the app locate itself. */
    public static void startStandIns(Application app, LatencyReflector reflector, LoggerServer logger, ProbeApiServer api) throws Exception {
        reflector.start();
        logger.start();
        api.start();
        System.setProperty("sdk.overrideUrl", logger.url());
        System.setProperty("probe.hosts", api.hosts());
        // As MainActivity does at every launch.
        SdkEntry.setDataCollection(app, false);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The shared location source keeps the context of the application it was made with.
        Field instance = LocationService.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    public static void stopStandIns(LatencyReflector reflector, LoggerServer logger, ProbeApiServer api) {
        reflector.stop();
        logger.stop();
        api.stop();
        System.clearProperty("sdk.overrideUrl");
        System.clearProperty("probe.hosts");
    }

    /** Offers GPS fixes and runs the main looper (where fixes and work starts arrive) until done. */
    public static void feedUntil(Context context, BooleanSupplier done) throws InterruptedException {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        long end = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(52.52);
            fix.setLongitude(13.40);
            fix.setAccuracy(10);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(lm).simulateLocation(fix);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    private static Bundle params(String protocol, int port) {
        Bundle params = new Bundle();
        params.putString("protocol", protocol);
        params.putString("host", "127.0.0.1");
        params.putInt("port", port);
        params.putInt("testDuration", 1);
        params.putInt("sleep", 100);
        params.putBoolean("routerPing", false);
        return params;
    }

    private Boolean run(Bundle params) throws InterruptedException {
        AtomicReference<Boolean> failed = new AtomicReference<>();
        new LatencyTest(failed::set).start(app, params);
        feedUntil(app, () -> failed.get() != null);
        return failed.get();
    }

    /** The Gson report inside a posted body's TestResult. */
    private static JSONObject report(String body) throws Exception {
        return new JSONObject(HttpUtils.decompressString(new JSONObject(body).getString("TestResult")));
    }

    @Test
    public void udpAndTcpRunsAgainstTheReflectorArePostedToLoga() throws Exception {
        int[] ports = {reflector.getUdpPort(), reflector.getTcpPort()};
        String[] protocols = {"UDP", "TCP"};
        for (int i = 0; i < 2; i++) {
            assertEquals(Boolean.FALSE, run(params(protocols[i], ports[i])));
            List<String> bodies = logger.bodies("/loga");
            assertEquals(i + 1, bodies.size());
            JSONObject report = report(bodies.get(i));
            assertEquals(protocols[i], report.getJSONObject("configuration").getString("protocol"));
            assertEquals("127.0.0.1", report.getJSONObject("probe_info").getString("DNSResolver"));
            JSONArray messages = report.getJSONArray("messages");
            assertTrue(messages.length() >= 5);
            for (int m = 0; m < messages.length(); m++) {
                String[] fields = messages.getString(m).split("\\|", -1);
                assertEquals("true", fields[2]);
                assertTrue(Double.parseDouble(fields[4]) >= 0);
            }
            JSONObject errors = report.getJSONObject("errors");
            assertEquals(0, errors.getInt("invalid_packets"));
            assertEquals(0, errors.getInt("timeouts"));
        }
    }

    @Test
    public void aWronglyAnsweringReflectorGivesInvalidRepliesAndTimeouts() throws Exception {
        reflector.setWrongAnswers(true);
        assertEquals(Boolean.FALSE, run(params("UDP", reflector.getUdpPort())));
        JSONObject report = report(logger.bodies("/loga").get(0));
        int sent = report.getJSONArray("messages").length();
        assertEquals(reflector.getReceived(), sent);
        assertEquals(sent, report.getJSONObject("errors").getInt("invalid_packets"));
        assertEquals(sent, report.getJSONObject("errors").getInt("timeouts"));
        assertTrue(report.getJSONArray("messages").getString(0).endsWith("|false||"));
    }

    @Test
    public void aFailedPostIsStoredAsLogAAndResentByBackupWorker() throws Exception {
        BackupDao dao = AppDatabase.getInstance(app).getBackupDao();
        ExecutorService db = Executors.newSingleThreadExecutor();
        db.submit(() -> dao.delete(dao.getAll().toArray(new BackupEntry[0]))).get();
        System.setProperty("sdk.overrideUrl", "http://127.0.0.1:9");
        assertEquals(Boolean.FALSE, run(params("TCP", reflector.getTcpPort())));
        List<BackupEntry> rows = db.submit(dao::getAll).get();
        assertEquals(1, rows.size());
        assertEquals("logA", rows.get(0).type);
        assertTrue(new JSONObject(rows.get(0).data).has("Backup"));

        // BackupWorker re-sends it once the logger answers, and deletes the row.
        System.setProperty("sdk.overrideUrl", logger.url());
        System.setProperty("sdk.configUrl", api.url() + "/no-config.json");
        WorkerParameters work = new WorkerParameters(UUID.randomUUID(), new Data.Builder().putBoolean("IS_FORCE_KEY", true).build(),
                Collections.emptyList(), new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, null, null, null);
        assertEquals(ListenableWorker.Result.success(), db.submit(new BackupWorker(app, work)::doWork).get());
        assertEquals(rows.get(0).data, logger.bodies("/loga").get(0));
        assertTrue(db.submit(dao::getAll).get().stream().noneMatch(row -> row.type.equals("logA")));
        assertNotNull(report(logger.bodies("/loga").get(0)).getJSONArray("messages"));
    }
}
