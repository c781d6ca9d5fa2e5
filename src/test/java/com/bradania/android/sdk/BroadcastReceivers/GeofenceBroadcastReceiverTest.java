package com.bradania.android.sdk.BroadcastReceivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.google.android.gms.location.Geofence;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import app.location.GridStartPoint;

@RunWith(RobolectricTestRunner.class)
public class GeofenceBroadcastReceiverTest {

    /** The extras play-services' GeofencingEvent.fromIntent reads. */
    private static Intent transition(String requestId, int transition, Location location) {
        Geofence geofence = new Geofence.Builder().setRequestId(requestId)
                .setCircularRegion(location.getLatitude(), location.getLongitude(), 70)
                .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(7).setLoiteringDelay(1).build();
        Parcel parcel = Parcel.obtain();
        ((Parcelable) geofence).writeToParcel(parcel, 0);
        ArrayList<byte[]> list = new ArrayList<>();
        list.add(parcel.marshall());
        parcel.recycle();
        return new Intent()
                .putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", list)
                .putExtra("com.google.android.location.intent.extra.triggering_location", location);
    }

    @Test
    public void leavingTheMainAreaStartsTheConfigWorkerAtTheTriggeringLocation() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Work is recorded in an in-memory database but not run: its executor drops every task.
        WorkManagerImpl workManager = new WorkManagerImpl(app, new Configuration.Builder().setExecutor(task -> { }).build(),
                new WorkManagerTaskExecutor(Executors.newSingleThreadExecutor()), true);
        WorkManagerImpl previous = WorkManagerImpl.getInstance();
        WorkManagerImpl.setDelegate(workManager);
        // The receiver's debug snapshots read the config (on their own threads): no config server here.
        System.setProperty("sdk.configUrl", "http://127.0.0.1:9/config.json");
        try {
            assertExitEnqueuesTheConfigWorker(app, workManager);
        } finally {
            WorkManagerImpl.setDelegate(previous);
        }
    }

    private void assertExitEnqueuesTheConfigWorker(Application app, WorkManagerImpl workManager) throws Exception {
        Location location = new Location("gps");
        location.setLatitude(52.52);
        location.setLongitude(13.40);
        location.setTime(System.currentTimeMillis());

        new GeofenceBroadcastReceiver().onReceive(app, transition("MainArea", Geofence.GEOFENCE_TRANSITION_ENTER, location));
        assertTrue(workManager.getWorkInfosForUniqueWork("CONFIG_COMMAND_WORKER_ONE_TIME").get().isEmpty());

        new GeofenceBroadcastReceiver().onReceive(app, transition("MainArea", Geofence.GEOFENCE_TRANSITION_EXIT, location));
        List<WorkInfo> infos = workManager.getWorkInfosForUniqueWork("CONFIG_COMMAND_WORKER_ONE_TIME").get();
        assertEquals(1, infos.size());
        String locationJson = workManager.getWorkDatabase().workSpecDao()
                .getWorkSpec(infos.get(0).getId().toString()).input.getString("LOCATION_KEY");
        GridStartPoint point = new Gson().fromJson(locationJson, GridStartPoint.class);
        assertEquals(52.52, point.lat, 1e-9);
        assertEquals(13.40, point.lon, 1e-9);
    }
}
