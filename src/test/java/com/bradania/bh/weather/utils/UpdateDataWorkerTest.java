package com.bradania.bh.weather.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.bradania.bh.weather.services.WeatherWidgetService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class UpdateDataWorkerTest {
    private WorkManagerImpl previousWorkManager;

    @Before
    public void setUpWorkManager() {
        previousWorkManager = WorkManagerImpl.getInstance();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(RuntimeEnvironment.getApplication(),
                new Configuration.Builder().build(), new WorkManagerTaskExecutor(Executors.newSingleThreadExecutor()), true));
    }

    @After
    public void restoreWorkManager() {
        WorkManagerImpl.setDelegate(previousWorkManager);
    }

    @Test
    public void workerRunByWorkManagerRefreshesTheWeather() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(UpdateDataWorker.class).build();

        WorkManager.getInstance(app).enqueue(request).getResult().get();

        long end = System.currentTimeMillis() + 10_000L;
        while (!WorkManager.getInstance(app).getWorkInfoById(request.getId()).get().getState().isFinished()) {
            assertTrue(System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(WorkInfo.State.SUCCEEDED,
                WorkManager.getInstance(app).getWorkInfoById(request.getId()).get().getState());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(WeatherWidgetService.class.getName(), started.getComponent().getClassName());
        assertEquals("REFRESH", started.getAction());
    }
}
