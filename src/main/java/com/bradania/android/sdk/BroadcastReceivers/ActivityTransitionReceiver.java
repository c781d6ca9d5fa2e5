/*
 * Receives activity-transition results from Google Play services and forwards each transition
 * event as a Bundle through NetworkUtils.broadcastState. Exceptions are caught and logged instead
 * of leaving the receiver.
 */
package com.bradania.android.sdk.BroadcastReceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;
import com.bradania.android.sdk.recognition.ActivityNames;
import app.prefs.NetworkUtils;
import com.bradania.android.sdk.Public.EDebug;

public class ActivityTransitionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Intents that carry no transition result are ignored.
            if (ActivityTransitionResult.hasResult(intent)) {
                ActivityTransitionResult result = ActivityTransitionResult.extractResult(intent);

                for (ActivityTransitionEvent event : result.getTransitionEvents()) {
                    EDebug.l("ActivityTransitionReceiver::onReceive(): " + ActivityNames.nameOf(event.getActivityType()) + " | " + event.toString());

                    // Store raw event data
                    Bundle sdkBundle = new Bundle();
                    // One Bundle and one broadcast per event, so a result holding three events
                    // sends three broadcasts. Each holds the fixed state "ARE" plus that event's
                    // activity type, transition type and elapsed-realtime nanos.
                    sdkBundle.putString("state", "ARE");
                    sdkBundle.putInt("at", event.getActivityType());
                    sdkBundle.putInt("tt", event.getTransitionType());
                    sdkBundle.putLong("ertn", event.getElapsedRealTimeNanos());
                    // The application context is passed because the receiver's own context is only
                    // valid while onReceive runs.
                    NetworkUtils.broadcastState(context.getApplicationContext(), sdkBundle);
                }
            }
        } catch (Exception e) {
            EDebug.l(e);
        }
    }
}
