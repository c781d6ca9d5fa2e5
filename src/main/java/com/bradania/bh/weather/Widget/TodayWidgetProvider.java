/*
 * Refreshes the today-weather home-screen widget by building a one-time request for
 * TodayWidgetWorker and passing it to WorkManager with the REPLACE policy. Every widget callback
 * leads to enqueueWidgetWorker, which first asks isWorkRunning whether that work is RUNNING.
 * Failures are logged, never thrown.
 */
package com.bradania.bh.weather.Widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.bradania.bh.weather.utils.AppLogger;

import java.util.List;

public class TodayWidgetProvider extends AppWidgetProvider {

    /**
     * res is reassigned on every pass, so only the last WorkInfo in the list decides the result.
     * An empty list returns false, and any exception from get() is logged and also yields false.
     */
    private boolean isWorkRunning(Context context, String workTag) {
        boolean res = false;

        try {
            List<WorkInfo> workInfoList = WorkManager.getInstance(context)
                    .f(workTag).get();
            for (WorkInfo workInfo : workInfoList) {
                res = (workInfo.getState() == WorkInfo.State.RUNNING);
                AppLogger.log("TodayWidgetProvider::isWorkRunning: RUNNING = " + (workInfo.getState() == WorkInfo.State.RUNNING) + " |  ENQUEUED = " + (workInfo.getState() == WorkInfo.State.ENQUEUED));
            }

        } catch (Exception e) {
            AppLogger.logException(e);
            return false;
        }

        return res;
    }

    private void enqueueWidgetWorker(Context context) {
        try {

            // The same string serves as the tag checked here and the name passed below, so the two
            // must stay equal.
            if (!isWorkRunning(context, "TodayWidgetWorker")) {

                OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(TodayWidgetWorker.class).build();

                WorkManager.getInstance(context).c("TodayWidgetWorker", ExistingWorkPolicy.REPLACE, workRequest);
            }
        } catch (Exception e) {
            AppLogger.logException(e);
            AppLogger.reportException(e, context);
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        AppLogger.log("TodayWidgetProvider::onAppWidgetOptionsChanged()");

        enqueueWidgetWorker(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super.onReceive dispatches update and options broadcasts to onUpdate or
        // onAppWidgetOptionsChanged, so such a broadcast reaches enqueueWidgetWorker twice.
        super.onReceive(context, intent);
        AppLogger.log("TodayWidgetProvider::onReceive()");

        enqueueWidgetWorker(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        AppLogger.log("TodayWidgetProvider::onUpdate()");

        enqueueWidgetWorker(context);
    }

}
