/*
 * Watches the "com.bradania.android.sdk.STATE" broadcast and, when its "state" extra is
 * "CW_START", stores the current wall-clock time as the latest config worker timestamp in
 * SdkPreferences. Every other action or state is ignored, and failures are logged and reported.
 */
package com.bradania.android.sdk.BroadcastReceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bradania.android.sdk.Public.EDebug;
import app.prefs.SdkPreferences;

public class GlobalSDKStateReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    try {
      if (intent != null && intent.getAction() != null) {
        // The action and extras are null-checked first so that contentEquals and getString cannot
        // be called on null.
        if (intent.getAction().contentEquals("com.bradania.android.sdk.STATE")
            && intent.getExtras() != null && intent.getExtras().getString("state", null) != null) {

          if (intent.getExtras().getString("state", "").contentEquals("CW_START")) {
            long now = System.currentTimeMillis();
            EDebug.l("GlobalSDKStateReceiver::onReceive(): CW_START | " + context.getPackageName() + " | set: " + now);
            SdkPreferences.getInstance(context.getApplicationContext()).setLatestConfigWorkerTimestamp(now);
          }
        }
      }
    } catch (Exception e) {
      EDebug.l(e);
      EDebug.report(e, context);
    }
  }
}
