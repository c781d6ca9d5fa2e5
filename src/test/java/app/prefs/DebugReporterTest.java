package app.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.bradania.android.sdk.Room.AppDatabase;
import com.bradania.android.sdk.Room.BackupDao;
import com.bradania.android.sdk.Room.BackupEntry;
import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.probe.HttpUtils;
import config.model.Config;

@RunWith(RobolectricTestRunner.class)
public class DebugReporterTest {

    private static void useConfigWithDebugFor(Application app, String appId) {
        String json = "{\"checkInterval\":3600,\"settings\":{\"debug\":{\"sendUniqueID\":\"no\",\"debugCommands\":[{\"appIds\":[\"" + appId + "\"]}]}}}";
        SdkPreferences.getInstance(app).setGeofenceConfig(new Gson().fromJson(json, Config.class));
        SdkPreferences.getInstance(app).setConfigLastRequestTime(System.currentTimeMillis());
    }

    @Test
    public void recordsASnapshotOnlyWhenADebugCommandTargetsThisApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(SdkPreferences.class, "instance", null);
        System.setProperty("sdk.configUrl", "http://127.0.0.1:9/config.json");
        ExecutorService background = Executors.newSingleThreadExecutor();
        BackupDao dao = AppDatabase.getInstance(app).getBackupDao();
        background.submit(() -> { for (BackupEntry old : dao.getAll()) dao.delete(old); }).get();

        useConfigWithDebugFor(app, "some.other.app");
        DebugReporter.getInstance().snapshot(app, DebugReporter.DebugEvent.CONFIG_WORKER_START);
        Thread.sleep(1000);
        // DebugReporter keeps the config it loaded first: a new one reads the next config.
        ReflectionHelpers.setStaticField(DebugReporter.class, "instance", null);
        useConfigWithDebugFor(app, app.getPackageName());
        DebugReporter.getInstance().snapshot(app, DebugReporter.DebugEvent.INIT_SDK);

        List<BackupEntry> rows = new ArrayList<>();
        for (int i = 0; i < 100 && rows.isEmpty(); i++) {
            Thread.sleep(100);
            for (BackupEntry entry : background.submit(dao::getAll).get()) {
                if ("logSdkDebug".equals(entry.type)) rows.add(entry);
            }
        }
        background.shutdown();
        // The next test gets preferences without this debug config.
        ReflectionHelpers.setStaticField(SdkPreferences.class, "instance", null);
        assertEquals(1, rows.size());
        JSONObject snapshot = new JSONObject(HttpUtils.decompressString(rows.get(0).data));
        assertEquals("INIT_SDK", snapshot.getString("action"));
        assertEquals("NONE", snapshot.getString("uniqueID"));
        assertTrue(snapshot.getString("version").startsWith("4.2.267|"));
    }
}
