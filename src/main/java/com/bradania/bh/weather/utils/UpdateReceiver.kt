/*
 * Broadcast receiver that re-arms the refresh alarm through AlarmReceiver.scheduleAlarm, then
 * starts the SDK launch tests, passing any exception to AppLogger.logException.
 */
package com.bradania.bh.weather.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import akamai.probe.SdkEntry

class UpdateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        try {
            // Runs first so a failure in the launch tests cannot stop the alarm from being armed.
            AlarmReceiver.scheduleAlarm(context)
            SdkEntry.runLaunchTests(context)
        } catch (e: Exception) {
            AppLogger.logException(e, context)
        }
    }
}
