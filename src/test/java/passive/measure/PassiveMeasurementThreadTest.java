package passive.measure;

import static app.cell.model.PhoneStateTest.lte;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.bradania.android.sdk.Room.AppDatabase;
import com.bradania.android.sdk.Room.BackupEntry;
import com.bradania.android.sdk.Workers.BackupWorker;

import androidx.work.Data;
import androidx.work.WorkerParameters;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowTrafficStats;

import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import app.cell.model.PhoneStateTest;
import app.probe.HttpUtils;
import standin.logger.LoggerServer;

@RunWith(RobolectricTestRunner.class)
public class PassiveMeasurementThreadTest {
    private final LoggerServer logger = new LoggerServer();
    private PassiveMeasurementThread collector;

    @After
    public void tearDown() {
        if (collector != null) collector.quit();
        logger.stop();
        System.clearProperty("sdk.overrideUrl");
    }

    @Test
    public void sessionOverTwoSnapshotsIsStoredAsLogPassiveAndSentToLogPM() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.setProperty("sdk.configUrl", "http://127.0.0.1:9/config.json"); // no config server: defaults
        TelephonyManager[] sims = PhoneStateTest.twoSims(app, Arrays.asList(
                lte(true, 0x1234501, 100, -90), lte(false, 0x1234502, 100, -93), lte(false, 0x1234503, 100, -99)));
        ServiceState inService = new ServiceState();
        inService.setState(ServiceState.STATE_IN_SERVICE);
        for (TelephonyManager sim : sims) shadowOf(sim).setServiceState(inService);
        ShadowTrafficStats.setTotalRxBytes(1_000_000);
        ShadowTrafficStats.setTotalTxBytes(100_000);

        collector = PassiveMeasurementThread.getInstance();
        collector.setContext(app);
        collector.setUniqueId("device-1");
        collector.start();
        while (!collector.isReady()) Thread.sleep(10);
        Location here = new Location("gps");
        here.setLatitude(48.137);
        here.setLongitude(11.575);

        // Two snapshots, with traffic between them.
        collector.setLocation(here);
        collector.postTask(2);
        Thread.sleep(700);
        ShadowTrafficStats.setTotalRxBytes(3_000_000);
        ShadowTrafficStats.setTotalTxBytes(200_000);
        collector.postTask(2);
        Thread.sleep(700);
        collector.requestSave();

        BackupEntry row = null;
        for (int i = 0; i < 100 && row == null; i++) {
            Thread.sleep(50);
            row = onDbThread(() -> {
                for (BackupEntry e : AppDatabase.getInstance(app).getBackupDao().getAll())
                    if ("logPassive".equals(e.type)) return e;
                return null;
            });
        }
        assertNotNull(row);
        JSONObject session = new JSONObject(row.data);
        assertEquals("device-1", session.getString("uniqueID"));
        assertEquals(2, session.getInt("TotalCollectingTime"));
        for (int sim = 1; sim <= 2; sim++) {
            JSONObject s = session.getJSONObject("subId_" + sim);
            assertTrue(s.getInt("in_serv_state_tim") >= 1); // the first snapshot may precede the listener
            assertEquals(2, s.getInt("Camped_lte_tot"));
            assertEquals(2, s.getJSONObject("PoorDominance").getInt("1"));
            assertEquals(3, s.getJSONObject("CellList").getJSONObject("Servers").length()
                    + s.getJSONObject("CellList").getJSONObject("Neighbours").length());
            assertTrue(s.has("Location"));
        }
        // Throughput goes to the first SIM (no data SIM set): a DL_<connection> histogram.
        assertTrue(session.getJSONObject("subId_1").toString().contains("\"DL_"));

        logger.start();
        System.setProperty("sdk.overrideUrl", logger.url());
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        // BackupWorker sends the stored row through PassiveWorker.sendLogPM and deletes it.
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), new Data.Builder().putBoolean("IS_FORCE_KEY", true).build(),
                Collections.emptyList(), new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, null, null, null);
        onDbThread(() -> new BackupWorker(app, params).doWork());
        assertEquals(1, logger.bodies("/logPM").size());
        JSONArray sent = new JSONArray(HttpUtils.decompressString(logger.bodies("/logPM").get(0)));
        assertEquals("device-1", sent.getJSONObject(0).getString("uniqueID"));
        assertEquals(0L, (long) onDbThread(() -> AppDatabase.getInstance(app).getBackupDao().getAll().stream()
                .filter(e -> "logPassive".equals(e.type)).count()));
    }

    private static <T> T onDbThread(Callable<T> call) throws Exception {
        return Executors.newSingleThreadExecutor().submit(call).get();
    }
}
