package com.bradania.bh.weather.services

import android.content.Context
import android.content.Intent
import app.weather.repository.MainActivityRepository
import com.bradania.bh.weather.utils.CommonUtils

/**
 * Receives the notification's refresh button ("REFRESH") and hands it to WeatherWidgetService.
 */
class WidgetRefreshBroadcaster : WidgetRefreshReceiverBase() {

    lateinit var repository: MainActivityRepository

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)

        if (intent.action == "REFRESH") {
            CommonUtils.startWidgetService(context, "REFRESH")
        }
    }
}
