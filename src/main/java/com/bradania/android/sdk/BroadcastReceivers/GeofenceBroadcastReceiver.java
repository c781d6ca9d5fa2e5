package com.bradania.android.sdk.BroadcastReceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Workers.ConfigWorker;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.gson.Gson;

import app.geofence.GeofenceHelper;
import app.location.GridStartPoint;
import app.prefs.DebugReporter;

/**
 * Receives the transitions of the geofences GeofenceHelper registers. Leaving the "BigArea" moves
 * it to the new place. Leaving or dwelling in the "MainArea" starts the config job at the
 * triggering location; ConfigWorker then registers the next MainArea there.
 */
public class GeofenceBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Context appContext = context.getApplicationContext();
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        if (event == null || event.hasError()) {
            EDebug.l("@ GeofenceBroadcastReceiver: no event or error " + (event == null ? "" : event.getErrorCode()));
            return;
        }
        int transition = event.getGeofenceTransition();
        Location location = event.getTriggeringLocation();
        DebugReporter.getInstance().snapshotAsync(appContext, DebugReporter.DebugEvent.GEOFENCE_ON_RECEIVE_EVENT, "transition=" + transition);
        if (location == null || event.getTriggeringGeofences() == null) {
            EDebug.l("@ GeofenceBroadcastReceiver: no triggering location or geofence");
            return;
        }
        for (Geofence geofence : event.getTriggeringGeofences()) {
            EDebug.l("GeofenceBroadcastReceiver: " + geofence.getRequestId() + " transition " + transition);
            if ("BigArea".equals(geofence.getRequestId()) && transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                new GeofenceHelper(appContext).addBigGeofence(location);
            } else if ("MainArea".equals(geofence.getRequestId()) && transition != Geofence.GEOFENCE_TRANSITION_ENTER) {
                startConfigWorker(appContext, location);
            }
        }
    }

    private void startConfigWorker(Context context, Location location) {
        DebugReporter.getInstance().snapshot(context, DebugReporter.DebugEvent.GEOFENCE_REQUEST_START_CONFIG_WORKER);
        Data inputData = new Data.Builder()
                .putString("LOCATION_KEY", new Gson().toJson(GridStartPoint.fromLocation(location)))
                .build();
        OneTimeWorkRequest workerRequest = new OneTimeWorkRequest.Builder(ConfigWorker.class)
                .setInputData(inputData)
                .addTag("CONFIG_COMMAND_WORKER_ONE_TIME")
                .build();
        WorkManager.getInstance(context).enqueueUniqueWork("CONFIG_COMMAND_WORKER_ONE_TIME", ExistingWorkPolicy.REPLACE, workerRequest);
    }
}
