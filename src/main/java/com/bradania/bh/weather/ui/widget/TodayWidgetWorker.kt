/*
 * Builds the home-screen today widget from the last forecast stored in Hawk under LATEST_YRNO_OBJ.
 * doWork picks a current time-series entry and collects the entries that fall on today's local day
 * of month. It derives display strings from these and from CommonUtils.generateShortDayInfo, then
 * renders one RemoteViews per widget id. Each widget gets a large, normal or small layout
 * depending on its minimum width. TodayWidgetProvider enqueues this worker, and every failure is
 * logged while the run still returns success.
 */
package com.bradania.bh.weather.ui.widget

import android.annotation.TargetApi
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.widget.RemoteViews
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.weather.forecast2.ForecastResponse
import app.weather.forecast2.TimeseriesEntry
import app.state.AppState
import com.bradania.bh.weather.R
import com.bradania.bh.weather.ui.other.SplashActivity
import com.bradania.bh.weather.utils.AppLogger
import com.bradania.bh.weather.utils.CommonUtils
import com.orhanobut.hawk.Hawk
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

class TodayWidgetWorker (context: Context,
                         workerParams: WorkerParameters
) : Worker(context, workerParams) {
    init {
        AppLogger.writeLog("TodayWidgetWorker::TodayWidgetWorker()")
    }

    companion object {}

    override fun doWork(): Result {
        try {
            AppLogger.writeLog("TodayWidgetWorker:startWork() - START")

            val context = applicationContext
            // Builds Hawk if needed, so the get below can read stored values.
            if(!Hawk.isBuilt()) {
                AppLogger.writeLog("@ TodayWidgetWorker: !Hawk.isBuilt()")
                Hawk.init(applicationContext).build()
            }
            // With nothing stored, the throw jumps to the outer catch and no widget is updated.
            val yrnoObject = Hawk.get<ForecastResponse?>("LATEST_YRNO_OBJ") ?: run {
                AppLogger.writeLog("@ TodayWidgetWorker: yrnoObject == null")
                throw Exception("yrnoObject == null")
            }

            val forecastList = yrnoObject.properties?.timeseries
            if (forecastList == null || forecastList.isEmpty()) {
                AppLogger.writeLog("@ TodayWidgetWorker:: forecastList == null || forecastList.isEmpty()")
                throw Exception("forecastList == null || forecastList.isEmpty(")
            }

            val pattern = "yyyy-MM-dd'T'HH:mm:ss'Z'"
            // The 'Z' is quoted as literal text, so the formatter's time zone is set to UTC
            // explicitly.
            val simpleDateFormat = SimpleDateFormat(pattern, AppState.locale)
            simpleDateFormat.timeZone = TimeZone.getTimeZone("UTC")
            val currentDate = Date()
            var currentPeriod: TimeseriesEntry? = null
            // Picks the first entry in list order whose timestamp is strictly before now. With
            // entries at 10:00, 11:00 and 12:00 UTC and now at 11:30, it picks 10:00. Unparsable
            // times are skipped.
            for (i in 0 until forecastList.size) {
                val tmp = forecastList[i]

                try {
                    val tmpDate = simpleDateFormat.parse(tmp.time)
                    if (currentDate.time <= tmpDate.time) {
                        continue
                    }
                } catch (e: Exception) {
                    AppLogger.logThrowable(e)
                    AppLogger.logException(e, applicationContext)
                    continue
                }
                currentPeriod = forecastList[i]
                break
            }
            // If no entry lies in the past, the first entry is used, so currentPeriod is non-null
            // below.
            if (currentPeriod == null) {
                AppLogger.writeLog("@ TodayWidgetWorker: currentPeriod == null")
                currentPeriod = forecastList[0]
            }

            // Calendar.getInstance uses the device's default time zone, so "today" is the local
            // day while entry times are parsed as UTC.
            val cal = Calendar.getInstance()
            cal.time = currentDate
            val currentDay = cal[Calendar.DAY_OF_MONTH]

            val todayForecastList = ArrayList<TimeseriesEntry>()

            // Only the day of month is compared, not month or year. This parse is not guarded, so
            // one bad time aborts the whole update through the outer catch.
            for (i in 0 until forecastList.size) {
                val tmp = forecastList[i]
                cal.time = simpleDateFormat.parse(tmp.time)
                if (cal[Calendar.DAY_OF_MONTH] == currentDay) {
                    todayForecastList.add(tmp)
                }
            }

            val result2 = CommonUtils.generateShortDayInfo(applicationContext, todayForecastList)
            AppLogger.writeLog("TodayWidgetWorker: ${result2.dayDate}| ${result2.maxTemp} | ${result2.minTemp}")
            val symbolVarDay = result2.symbolVarDay


            val appWidgetManager = AppWidgetManager.getInstance(context)
            // Covers every placed instance of this provider. With none, the loop below does
            // nothing.
            val appWidgetIdsLarge = appWidgetManager.getAppWidgetIds(
                ComponentName(context
                    , TodayWidgetProvider::class.java)
            )


            val currentTemperatureTemplate = context.resources.getString(R.string.temperature_template)
            // toInt truncates toward zero, so 7.8 becomes 7 and -2.6 becomes -2.
            val currentTemp:String? = currentTemperatureTemplate.format(currentPeriod.data?.instant?.details?.airTemperature?.toInt())
            val cityName = yrnoObject.geometry?.label
            val symbolCode =  currentPeriod.data?.next1Hours?.summary?.symbolCode
            val description = CommonUtils.getYrNoTextFromResources(applicationContext, symbolCode).toString()
            val date = simpleDateFormat.parse(currentPeriod.time)
            // The date is shown in the device's default time zone, since only the parser was set
            // to UTC.
            val dateFormat = SimpleDateFormat("dd/MM/yyyy HH:mm", AppState.locale)

            val dateText = dateFormat.format(date)
            val windSpeedTemplate = applicationContext.getString(R.string.windSpeed_template)
            val windSpeed = windSpeedTemplate.format(currentPeriod.data?.instant?.details?.windSpeed)


            val maxTempTemplate = context.resources.getString(R.string.temperature_template)
            val maxTemp = maxTempTemplate.format(result2.maxTemp)
            val lowTempTemplate = context.resources.getString(R.string.temperature_template)
            val lowTemp = lowTempTemplate.format(result2.minTemp)


            // The strings above are computed once and shared by every widget instance. Only the
            // layout varies per id.
            for (appWidgetId in appWidgetIdsLarge) {

                val width: Int = getCellWidth(appWidgetManager, appWidgetId, context)

                // Above the 3-cell width gives the large layout, from the 2-cell width up to and
                // including it gives the normal one, and anything narrower gives the small one.
                val layoutResId: Int = when {
                    width > context.resources.getDimensionPixelSize(R.dimen.widget_today_3_cells_width) -> R.layout.widget_today_large
                    width >= context.resources.getDimensionPixelSize(R.dimen.widget_today_2_cells_width) -> R.layout.widget_today
                    else -> R.layout.widget_today_small
                }
                val remoteViews = RemoteViews(context.packageName, layoutResId)

                setIconDescription(remoteViews, description)
                remoteViews.setTextViewText(R.id.widget_wind, windSpeed)
                remoteViews.setTextViewText(R.id.widget_description, description)

                // A missing label keeps whatever text the layout already defines.
                if(cityName != null) remoteViews.setTextViewText(R.id.widget_city_name, cityName)
                remoteViews.setTextViewText(R.id.widget_weather_date, dateText)


                if(currentTemp != null) remoteViews.setTextViewText(R.id.widget_current_temperature, currentTemp)
                if(maxTemp != null) remoteViews.setTextViewText(R.id.widget_max_temperature, maxTemp)
                if(lowTemp != null) remoteViews.setTextViewText(R.id.widget_low_temperature, lowTemp)
                if(symbolVarDay != null)  remoteViews.setImageViewResource(R.id.widget_icon, symbolVarDay)

                // Request code 0 with the same intent yields the same PendingIntent for every
                // widget id.
                val pendingIntent =
                    PendingIntent.getActivity(context, 0, Intent(context, SplashActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
                // Widgets allow click handlers to only launch pending intents
                remoteViews.setOnClickPendingIntent(R.id.widget, pendingIntent)
                // updateAppWidget replaces the widget's whole view, so any field not set above
                // shows the layout's default.
                appWidgetManager.updateAppWidget(appWidgetId, remoteViews)
            }
        } catch (e: Exception) {
            AppLogger.logThrowable(e)
            AppLogger.logException(e, applicationContext)
        }

        AppLogger.writeLog("TodayWidgetWorker:startWork() - FINISHED")
        // Returned even after a caught exception, so WorkManager treats the run as finished and
        // does not retry it.
        return Result.success()
    }

    private fun setIconDescription(remoteViews: RemoteViews, weatherDescription: String?) {
        remoteViews.setContentDescription(R.id.widget_icon, weatherDescription)
    }

    private fun getCellWidth(appWidgetManager: AppWidgetManager, appWidgetId: Int, context: Context): Int {
        return computeWidgetWidth(appWidgetManager, appWidgetId, context)
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private fun computeWidgetWidth(appWidgetManager: AppWidgetManager, appWidgetIds: Int, context: Context): Int {
        // OPTION_APPWIDGET_MIN_WIDTH is in dp, so it is converted to pixels to match
        // getDimensionPixelSize. For example, 250 dp at density 2.0 becomes 500 px.
        val options: Bundle = appWidgetManager.getAppWidgetOptions(appWidgetIds)
        if (options.containsKey(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)) {
            return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH).toFloat(),
                context.resources.displayMetrics
            ).toInt()
        }
        // Without a reported width, the 2-cell width is returned, which selects the normal layout.
        return context.resources.getDimensionPixelSize(R.dimen.widget_today_2_cells_width)
    }

}
