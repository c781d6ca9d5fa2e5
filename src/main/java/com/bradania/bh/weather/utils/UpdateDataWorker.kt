/*
 * WorkManager worker that runs one weather data refresh through CommonUtils.updateWeatherData
 * between start and finish log entries, reporting success whenever the refresh returns without
 * throwing.
 */
package com.bradania.bh.weather.utils

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

class UpdateDataWorker(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {

    override fun doWork(): Result {
        AppLogger.writeLog("UpdateDataWorker::doWork() - START")
        CommonUtils.updateWeatherData(applicationContext)
        AppLogger.writeLog("UpdateDataWorker::doWork() - FINISH")
        return Result.success()
    }

    companion object {

    }
}
