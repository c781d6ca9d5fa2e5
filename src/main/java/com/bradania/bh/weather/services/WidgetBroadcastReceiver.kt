package com.bradania.bh.weather.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.bradania.bh.weather.utils.AppLogger

/**
 * Base of the notification's broadcast receivers; logs each broadcast it gets.
 */
open class WidgetBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        AppLogger.writeLog("WidgetBroadcastReceiver::onReceive(): ${intent.action}")
    }
}
