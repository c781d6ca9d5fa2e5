/*
 * Keeps the today widget fresh by enqueueing a one-time TodayWidgetWorker on every update and
 * every options (resize) change. Before enqueueing, isWorkRunning blocks on a WorkManager query by
 * tag and reports whether the last listed WorkInfo is RUNNING. Any exception in that check counts
 * as not running. Enqueueing errors are logged and not rethrown, so a widget broadcast never
 * crashes.
 */
package com.bradania.bh.weather.ui.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.common.util.concurrent.ListenableFuture
import com.bradania.bh.weather.utils.AppLogger

class TodayWidgetProvider : AppWidgetProvider() {
    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        AppLogger.writeLog("TodayWidgetProvider::onAppWidgetOptionsChanged()")
        enqueueWidgetWorker(context)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The base class dispatches update and options broadcasts to the handlers above, so their
        // log lines come before this one.
        super.onReceive(context, intent)
        AppLogger.writeLog("TodayWidgetProvider::onReceive()")
    }

    private fun enqueueWidgetWorker(context: Context) {
        try {
            val isEnqueued = isWorkRunning(context, "TodayWidgetWorker")
            if (!isEnqueued) {
                val widgetWorker = OneTimeWorkRequest.Builder(TodayWidgetWorker::class.java).build()
                // REPLACE cancels any unfinished work with the same unique name, so a burst of
                // update broadcasts collapses into the newest request.
                WorkManager.getInstance(context).enqueueUniqueWork("TodayWidgetWorker", ExistingWorkPolicy.REPLACE, widgetWorker)
            }
        } catch (e: Exception) {
            AppLogger.logThrowable(e)
            AppLogger.logException(e, context)
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        AppLogger.writeLog("TodayWidgetProvider::onUpdate()")
        enqueueWidgetWorker(context)
    }

    private fun isWorkRunning(context: Context, tag: String): Boolean {
        try {
            val workManager = WorkManager.getInstance(context)
            val statuses: ListenableFuture<List<WorkInfo>> = workManager.getWorkInfosByTag(tag)

            // get() blocks the calling thread until WorkManager answers the query.
            val workInfos = statuses.get()

            // Only the state of the last listed work decides the result
            var running = false
            for (workInfo in workInfos) {
                val state: WorkInfo.State = workInfo.state
                // ENQUEUED counts as not running, so queued work is still replaced by the REPLACE
                // enqueue.
                running = state == WorkInfo.State.RUNNING
                AppLogger.writeLog("TodayWidgetProvider::isWorkRunning: RUNNING = ${state == WorkInfo.State.RUNNING} |  ENQUEUED = ${state == WorkInfo.State.ENQUEUED}")
            }
            return running
        } catch (e: Exception) {
            AppLogger.logThrowable(e)
        }
        return false
    }
}
