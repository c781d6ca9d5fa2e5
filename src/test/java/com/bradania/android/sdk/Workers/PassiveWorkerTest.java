package com.bradania.android.sdk.Workers;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.bradania.android.sdk.Services.PassiveMeasurementsService;

import app.prefs.SdkPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

@RunWith(RobolectricTestRunner.class)
public class PassiveWorkerTest {

    @Test
    public void bindsThePassiveServiceHandsOverTheIdsAndReleasesItAtTheTimeout() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.setProperty("sdk.configUrl", "http://127.0.0.1:9/config.json"); // no config server: defaults
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        PassiveMeasurementsService service = Robolectric.buildService(PassiveMeasurementsService.class).create().get();
        ComponentName component = new ComponentName(app, PassiveMeasurementsService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(component, service.onBind(new Intent()));
        // Another app that declares the same action, with a higher version, is not the one bound.
        ResolveInfo other = new ResolveInfo();
        other.serviceInfo = new ServiceInfo();
        other.serviceInfo.packageName = "other.app";
        other.serviceInfo.name = "other.app.PassiveService";
        other.serviceInfo.metaData = new Bundle();
        other.serviceInfo.metaData.putInt("version", 9);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("com.bradania.android.sdk.passive.START_SERVICE"), other);
        shadowOf(app).declareComponentUnbindable(new ComponentName("other.app", "other.app.PassiveService"));

        Data input = new Data.Builder().putBoolean("IS_FORCE_KEY", true).build();
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), input, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, null, null, null);
        PassiveWorker worker = new PassiveWorker(app, params);
        ExecutorService background = Executors.newSingleThreadExecutor();
        Future<ListenableWorker.Result> result = background.submit(worker::doWork);

        // The service connection and the messages run on the main looper, as on a device.
        List<?> clients = ReflectionHelpers.getStaticField(PassiveMeasurementsService.class, "clients");
        long until = System.currentTimeMillis() + 10_000;
        while (clients.isEmpty() && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(1, clients.size());

        // ConfigWorker's PM_CLT shortens the session to 1 s: the worker pings once more and lets go.
        app.sendBroadcast(new Intent("com.bradania.android.sdk.STATE").putExtra("state", "PM_CLT").putExtra("lt", 1000L));
        while (!result.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(ListenableWorker.Result.success(), result.get());
        assertEquals(SdkPreferences.getInstance(app).getUniqueId(),
                ReflectionHelpers.getField(ReflectionHelpers.getField(service, "collector"), "uniqueId"));
        long serviceStart = ReflectionHelpers.getField(service, "startTimeMillis");
        assertEquals(serviceStart + 1000L, (long) ReflectionHelpers.getStaticField(PassiveMeasurementsService.class, "deadlineMillis"));
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void aWorkerThatMayNotRunLeavesNoReceiverBehind() {
        Application app = RuntimeEnvironment.getApplication();
        System.setProperty("sdk.configUrl", "http://127.0.0.1:9/config.json");
        int receivers = shadowOf(app).getRegisteredReceivers().size();
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, null, null, null);
        assertEquals(ListenableWorker.Result.success(), new PassiveWorker(app, params).doWork()); // no location permission
        assertEquals(receivers, shadowOf(app).getRegisteredReceivers().size());
    }
}
