package com.bradania.android.sdk.BroadcastReceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bradania.android.sdk.helpers.SdkLogger;
import com.bradania.android.sdk.helpers.StateStore;

/**
 * Only a STATE broadcast whose "state" extra is "CW_START" has an effect: it stores the current
 * time.
 */
public class GlobalSDKStateReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    try {
      if (intent != null && intent.getAction() != null) {
        if (intent.getAction().contentEquals("com.bradania.android.sdk.STATE")
            && intent.getExtras() != null && intent.getExtras().getString("state", null) != null) {

          if (intent.getExtras().getString("state", "").contentEquals("CW_START")) {
            // Wall-clock milliseconds, so a device clock change shifts later comparisons.
            long now = System.currentTimeMillis();
            SdkLogger.debug("GlobalSDKStateReceiver::onReceive(): CW_START | " + context.getPackageName() + " | set: " + now);
            StateStore.getInstance(context.getApplicationContext()).setCwStart(now);
          }
        }
      }
    } catch (Exception e) {
      // Errors are logged and reported, never rethrown from the receiver.
      SdkLogger.error(e);
      SdkLogger.report(e, context);
    }
  }
}
