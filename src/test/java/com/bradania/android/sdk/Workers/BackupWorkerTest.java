package com.bradania.android.sdk.Workers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.bradania.android.sdk.Room.BackupDao;
import com.bradania.android.sdk.Room.AppDatabase;
import com.bradania.android.sdk.Room.BackupEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import standin.logger.LoggerServer;

@RunWith(RobolectricTestRunner.class)
public class BackupWorkerTest {

    private static BackupEntry row(String type, String data, long ageMs) {
        BackupEntry entry = new BackupEntry();
        entry.type = type;
        entry.data = data;
        entry.timestamp = System.currentTimeMillis() - ageMs;
        return entry;
    }

    @Test
    public void uploadsStoredRowsByTypeDeletesThemAndPrunesOldOnes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LoggerServer logger = new LoggerServer();
        logger.start();
        System.setProperty("sdk.overrideUrl", logger.url());
        System.setProperty("sdk.configUrl", "http://127.0.0.1:9/config.json");
        ExecutorService background = Executors.newSingleThreadExecutor();
        try {
            BackupDao dao = AppDatabase.getInstance(app).getBackupDao();
            background.submit(() -> {
                for (BackupEntry old : dao.getAll()) dao.delete(old);
                dao.insert(row("logC", "{\"TestResult\":\"PROBE|id=1|X|A=1\"}", 0));
                dao.insert(row("logW", "{\"w\":1}", 0));
                dao.insert(row("logSdkDebug", "H4sIAAAA", 0));
                dao.insert(row("logC", "{\"old\":1}", 8L * 24 * 60 * 60 * 1000));
            }).get();

            Data input = new Data.Builder().putBoolean("IS_FORCE_KEY", true).build();
            WorkerParameters params = new WorkerParameters(UUID.randomUUID(), input, Collections.emptyList(),
                    new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, null, null, null);
            ListenableWorker.Result result = background.submit(new BackupWorker(app, params)::doWork).get();

            assertEquals(ListenableWorker.Result.success(), result);
            assertEquals(Collections.singletonList("{\"TestResult\":\"PROBE|id=1|X|A=1\"}"), logger.bodies("/logc"));
            assertEquals(Collections.singletonList("{\"w\":1}"), logger.bodies("/logw"));
            assertEquals(Collections.singletonList("H4sIAAAA"), logger.bodies("/logd"));
            // Sent and expired rows are gone (snapshots and counters written meanwhile may stay).
            List<BackupEntry> left = background.submit(dao::getAll).get();
            for (BackupEntry entry : left) {
                assertTrue(entry.type, !entry.type.startsWith("logC") && !entry.type.equals("logW") && !"H4sIAAAA".equals(entry.data));
            }
        } finally {
            System.clearProperty("sdk.overrideUrl");
            logger.stop();
            background.shutdown();
        }
    }
}
