package com.bradania.android.sdk.BroadcastReceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Workers.AlarmReceiver;

import app.prefs.SdkPreferences;

/** Re-arms the SDK wake-up alarm after a reboot, while background testing is on. */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            return;
        }
        if (!SdkPreferences.getInstance(context).getSettingsBackgroundNetworkTesting()) {
            EDebug.l("BootReceiver::onReceive(): background testing off");
            return;
        }
        AlarmReceiver.setAlarm(context.getApplicationContext());
    }
}
