/*
 * Keeps weather data refreshing on a self-rescheduling twenty-minute alarm. Each alarm delivers a
 * broadcast to onReceive, which refreshes the data and then calls scheduleAlarm to arm the next
 * one-shot alarm, so the chain continues only while each run reaches that call. scheduleAlarm
 * first cancels any pending alarm by rebuilding the same PendingIntent through createAlarmIntent,
 * so repeated calls leave at most one alarm armed. Errors are logged and recorded in Crashlytics
 * instead of being thrown.
 */
package com.bradania.bh.weather.utils

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import com.bradania.android.sdk.BroadcastReceivers.BootReceiver
import java.util.Calendar

class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Starts as the given context so scheduleAlarm still gets a usable context if reading
        // applicationContext throws.
        var currentContext = context
        try {
            AppLogger.writeLog("AlarmReceiver::onReceive(): $intent")
            currentContext = context.applicationContext
            // A failed refresh is caught here so the outer block and the rescheduling below still
            // run.
            try {
                CommonUtils.updateWeatherData(currentContext)
            } catch (e: java.lang.Exception) {
                AppLogger.logThrowable(e)
                AppLogger.logToCrashlytics(e)
            }
        } catch (e: java.lang.Exception) {
            AppLogger.logThrowable(e)
            AppLogger.logToCrashlytics(e)
        }
        // Placed outside both try blocks so the next alarm is armed even when the refresh fails;
        // without this call the alarm would fire only once.
        scheduleAlarm(currentContext)
    }

    companion object {
        private fun cancelAlarm(context: Context) {
            val manager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // Finds the pending alarm because createAlarmIntent builds an equal intent with the
            // same component, action and request code 0.
            manager.cancel(createAlarmIntent(context))
        }

        private fun disableBootReceiver(context: Context) {
            val bootReceiver = ComponentName(context, BootReceiver::class.java)
            // Marks the boot receiver component enabled in the package manager; DONT_KILL_APP
            // keeps the app process running through the change.
            context.packageManager.setComponentEnabledSetting(
                bootReceiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP
            )
        }

        /**
         * Every call yields the same component, action and request code 0, so the system treats
         * the results as one PendingIntent that FLAG_UPDATE_CURRENT reuses and cancel can match.
         */
        private fun createAlarmIntent(context: Context): PendingIntent {
            val intent = Intent(context, AlarmReceiver::class.java)
            intent.action = "com.bradania.bh.weather.ALARM"

            // FLAG_IMMUTABLE exists only from API 23 on, so older versions get FLAG_UPDATE_CURRENT
            // alone.
            val flag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            else PendingIntent.FLAG_UPDATE_CURRENT

            return PendingIntent.getBroadcast(context, 0, intent, flag)
        }

        /**
         * Sets the alarm to go off twenty minutes from the current time
         */
        fun scheduleAlarm(context: Context) {
            val appContext = context.applicationContext
            // Cancelling before setting means a second call replaces the pending alarm instead of
            // adding another.
            cancelAlarm(appContext)
            disableBootReceiver(appContext)
            val am = appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            try {
                val i = createAlarmIntent(appContext)
                val cal = Calendar.getInstance()
                // 20 min × 60 s × 1000 ms = 1,200,000 ms; the L suffix keeps the product a Long.
                val interval = 20 * 60 * 1000L
                val triggerTime = cal.timeInMillis + interval
                // From API 23 setAndAllowWhileIdle lets the alarm fire during Doze; older versions
                // use setExact. RTC_WAKEUP counts in wall-clock time and wakes the device.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, i)
                } else {
                    am.setExact(AlarmManager.RTC_WAKEUP, triggerTime, i)
                }
            } catch (e: java.lang.Exception) {
                AppLogger.logThrowable(e)
                AppLogger.logToCrashlytics(e)
            }
            AppLogger.writeLog("AlarmReceiver::setRepeating()")
        }
    }
}
