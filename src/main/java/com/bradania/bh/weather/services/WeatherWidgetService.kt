/*
 * Keeps an ongoing notification that shows a seven-slot hourly forecast plus air quality, running
 * as a foreground service with a loop that refreshes old data. A refresh shows a loading
 * notification and asks the location controller for a position, falling back to an IP lookup on
 * error. It then fetches weather and air quality and replaces the same notification with either
 * the forecast or an error. Shared state lives in AppState and is persisted through Hawk, and the
 * refreshing flag stops the loop from starting a second refresh while one is pending.
 * initFormatters, called from onCreate, must run before any forecast view is built, because
 * formatTime uses the formatters and calendar it creates.
 */
package com.bradania.bh.weather.services

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Color
import android.location.Geocoder
import android.location.Location
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import android.view.View
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import app.weather.network.RemoteApi
import app.location2.LocationListener2
import app.weather.IndexHolder
import app.weather.IpInfoResponse
import app.weather.airquality.AirQualityResponse
import app.weather.forecast2.Geometry
import app.weather.forecast2.TimeseriesEntry
import app.state.AppState
import akamai.probe.SdkEntry.Launcher
import com.google.gson.Gson
import com.orhanobut.hawk.Hawk
import com.bradania.bh.weather.R
import com.bradania.bh.weather.ui.intro.IntroActivity
import com.bradania.bh.weather.utils.AppLogger
import com.bradania.bh.weather.utils.CommonUtils
import com.bradania.bh.weather.utils.WeatherFetcher
import com.bradania.bh.weather.utils.WeatherUrls
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus

/**
 * The system recreates the service after it is killed because onStartCommand returns START_STICKY,
 * and onTaskRemoved also schedules a restart alarm.
 */
class WeatherWidgetService : WeatherWidgetServiceBase() {

    companion object {
        /**
         * The loading, forecast and error notifications share this id, so each one replaces
         * whichever was shown before; startForeground uses the same id.
         */
        private const val NOTIFICATION_ID = 234
    }

    /**
     * Both callbacks run on GlobalScope's default dispatcher, store a location in AppState and
     * then fetch. The fetch callback clears refreshing, so a refresh ends on either path.
     */
    private val locationController = LocationController(this, object : LocationListener2 {
        override fun onError(message: String?) {
            AppLogger.instance.writeLog("WeatherWidgetService::onLocationError(): $message")

            // On error the position comes from the IP lookup; if that lookup also fails, AppState
            // keeps its previous coordinates and the fetch still runs.
            GlobalScope.launch {
                requestLocationByIp()
                fetchWeatherAndWaqi()
            }
        }

        override fun onLocationChanged(location: Location) {
            AppLogger.instance.writeLog("WeatherWidgetService::onLocationIdentified()")

            GlobalScope.launch {
                updateLocation(location)
                fetchWeatherAndWaqi()
            }
        }
    })

    /**
     * One hour: the worker loop starts a refresh once the stored forecast's fetch time is older
     * than this.
     */
    private val updateIntervalMillis: Long = 3600000L
    /**
     * Four hours: after a fetch, a forecast older than this shows the error notification instead
     * of the forecast.
     */
    private val staleThresholdMillis = (3600000L * 4L)
    private var workerJob: Job? = null
    /**
     * Set true by refreshData and false at the end of the fetch callback; while it is true the
     * worker loop starts no new refresh.
     */
    private var refreshing = false
    private lateinit var parseDateFormat: SimpleDateFormat
    private lateinit var timeDateFormat: SimpleDateFormat
    /**
     * Shared by every formatTime call; a failed parse leaves it holding its previous value.
     */
    private lateinit var calendar: Calendar

    /**
     * Must be assigned before the IP fallback runs; an unset value throws inside
     * requestLocationByIp, where the catch logs it and leaves AppState unchanged.
     */
    lateinit var remoteAPI: RemoteApi

    /**
     * Schedules the service to start again 5 seconds after now. Request code 1 with FLAG_ONE_SHOT
     * makes the pending intent usable once.
     */
    private fun restartService() {
        val restartServiceIntent = Intent(applicationContext,
            WeatherWidgetService::class.java)
        restartServiceIntent.setPackage(packageName)

        val flag: Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_ONE_SHOT
        } else {
            PendingIntent.FLAG_ONE_SHOT
        }

        // From O on, a service started from the background must be started as a foreground one.
        val restartServicePendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PendingIntent.getForegroundService(this, 1, restartServiceIntent, flag)
        } else {
            PendingIntent.getService(this, 1, restartServiceIntent, flag)
        }

        val alarmService = applicationContext.getSystemService(Context.ALARM_SERVICE)
        val alarmManager = alarmService as AlarmManager
        // ELAPSED_REALTIME_WAKEUP counts time since boot and wakes the device, so a wall clock
        // change does not shift the restart.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + 5000,
            restartServicePendingIntent)
    }

    /**
     * Posts to channel my_channel_01 without creating it. On Android O and later it relies on
     * showSyncingNotification or showWeatherNotification having created the channel first.
     */
    private fun showErrorNotification() {
        AppLogger.instance.writeLog("WeatherWidgetService::showErrorNotification()")

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val builder = NotificationCompat.Builder(this, "my_channel_01")
            .apply {
                setSmallIcon(R.drawable.ic_alert_notification)
                setContentText(getString(R.string.errorMsg_generalErrorText))
                priority = NotificationCompat.PRIORITY_DEFAULT
                setContentIntent(getPendingIntent())
            }

        notificationManager.notify(NOTIFICATION_ID, builder.build())
    }

    private fun showWeatherNotification() {
        AppLogger.instance.writeLog("WeatherWidgetService::showNotificationWidget()")

        // Returns without posting when no forecast is cached, leaving whichever notification is
        // up, such as the loading one on first start.
        if (AppState.weatherData == null) {
            AppLogger.instance.writeLog("@ WeatherWidgetService::showNotificationWidget(): yrno == null")
            return
        }

        val hourlyForecastEntries =
            AppState.weatherData?.properties?.timeseries
        AppLogger.instance.writeLog("WeatherWidgetService::++++TenHourList=$hourlyForecastEntries")

        val contentView = RemoteViews(packageName, R.layout.layout_notificaction_widget)
        AppLogger.instance.writeLog("WeatherWidgetService::++++contentView=$contentView")

        // A forecast without a timeseries is shown as an error instead.
        if (hourlyForecastEntries == null) {
            AppLogger.instance.writeLog("@WeatherWidgetService::TenHourList == null")
            showErrorNotification()
            return
        }

        var todayHigh: String? = null
        var iconResource = -1

        // On an empty timeseries the views stay unfilled, the title stays null and the small icon
        // falls back to the alert drawable.
        if (hourlyForecastEntries.isNotEmpty()) {
            val normalizedForecast = CommonUtils.filterValidPeriods(hourlyForecastEntries)
            todayHigh = populateForecastViews(contentView, normalizedForecast)
            // The small icon follows the first entry's condition; -1 means no drawable matched.
            iconResource = getWeatherIconResource(normalizedForecast[0])
        }

        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val name = "WeatherNotifications"

            // Creating a channel again with the same id does not add a second one; IMPORTANCE_LOW
            // keeps the ongoing notification silent.
            val channel = NotificationChannel("my_channel_01", name, NotificationManager.IMPORTANCE_LOW)
            channel.description = "WeatherNotification"
            channel.setShowBadge(false)

            manager.createNotificationChannel(channel)
        }

        val builder = NotificationCompat.Builder(this, "my_channel_01").apply {
            setSmallIcon(R.drawable.ic_alert_notification)
            // Ongoing and not auto-cancelled, so a tap opens the app through getPendingIntent
            // without dismissing the notification.
            setOngoing(true)
            setAutoCancel(false)
            setCustomContentView(contentView)
            setCustomBigContentView(contentView)

            setNumber(0)

            setStyle(null)

            // The title is the first entry's temperature text returned by populateForecastViews,
            // or null when the list was empty or that text failed.
            setContentTitle(todayHigh)

            setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        }

        val icon = if (iconResource == -1) {
            R.drawable.ic_alert_notification
        } else {
            iconResource
        }

        builder.setSmallIcon(icon)
        builder.setContentIntent(getPendingIntent())

        val n = builder.build()

        manager.notify(NOTIFICATION_ID, n)

        Launcher.syncNow(this)

        CommonUtils.showAirAlertNotification(applicationContext)
    }

    /**
     * Shows the ongoing loading notification and moves the service to the foreground.
     */
    private fun showSyncingNotification() {
        AppLogger.instance.writeLog("WeatherWidgetService::showSyncingNotification()")

        val context = applicationContext

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "WeatherNotifications"

            val channel = NotificationChannel("my_channel_01", name, NotificationManager.IMPORTANCE_LOW)
            channel.description = "WeatherNotification"
            channel.setShowBadge(false)

            notificationManager.createNotificationChannel(channel)
        }

        val builder = NotificationCompat.Builder(context, "my_channel_01").apply {
            setSmallIcon(R.drawable.ic_alert_notification)
            setAutoCancel(false)
            setOngoing(true)
            // The collapsed and expanded views both use the loading layout, each as its own
            // RemoteViews instance.
            setCustomContentView(RemoteViews(context.packageName, R.layout.layout_notification_loading))
            setCustomBigContentView(RemoteViews(context.packageName, R.layout.layout_notification_loading))
            setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        }

        val icon = R.drawable.ic_alert_notification

        builder.setSmallIcon(icon)
        builder.setContentIntent(getPendingIntent())
        val notification = builder.build()

        notificationManager.notify(NOTIFICATION_ID, notification)

        // FOREGROUND_SERVICE_TYPE_LOCATION needs API 29, which the greater-than-P check ensures.
        // From O to P the plain call is used, and below O the service is not moved to the
        // foreground.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    private fun startWorkerThread() {
        AppLogger.instance.writeLog("WeatherWidgetService::startWorkerThread()")
        // Cancelling the previous job keeps repeated starts from running two loops at once.
        workerJob?.cancel()

        workerJob = GlobalScope.launch(Dispatchers.IO) {
            AppLogger.instance.writeLog("WeatherWidgetService::startWorkerThread(): userRequestTimestamp -> ${AppState.weatherData?.geometry?.sequence}")
            // The first check waits 5 seconds, then the loop re-checks every 5 seconds until the
            // job is cancelled by onDestroy or a later start.
            delay(5000L)

            while (true) {
                try {
                    // A refresh is due when no latitude or forecast is stored, or when the
                    // forecast's fetch time (sequence, set in fetchWeatherAndWaqi) is over one
                    // hour old. For example, a forecast fetched at 10:00 becomes due on the first
                    // check after 11:00.
                    val shouldReschedule = AppState.latitude == null || AppState.weatherData == null || (AppState.weatherData?.geometry?.sequence != null && (System.currentTimeMillis() - AppState.weatherData?.geometry?.sequence!!) > updateIntervalMillis)

                    if (shouldReschedule && !refreshing) {
                        refreshData()
                    }
                } catch (e: Exception) {
                    AppLogger.instance.logThrowable(e)
                }

                delay(5000L)
            }
        }
    }

    /**
     * Stores coordinates from a manual location or from the device fix, then names the place from
     * the device coordinates and persists AppState.
     */
    private fun updateLocation(location: Location) {
        try {
            // A stored manual location is a list of [latitude, longitude, cityName] and wins over
            // the device location. The geocoder below still runs with the device coordinates and
            // overwrites cityName.
            if (Hawk.get<Any>("IS_MANUAL_LOCATION") != null) {
                val manualLocationData: List<String> = Hawk.get<List<String>>("IS_MANUAL_LOCATION", null)
                AppState.latitude = manualLocationData[0]
                AppState.longitude = manualLocationData[1]
                AppState.cityName = manualLocationData[2]
            } else {
                // Without a manual location, the device's latitude and longitude are stored as
                // text.
                AppState.latitude = location.latitude.toString()
                AppState.longitude = location.longitude.toString()
            }

            if (AppState.latitude == null || AppState.longitude == null) {
                return
            }

            try {
                // getFromLocation blocks, so it runs on the coroutine started by the location
                // listener.
                val gcd = Geocoder(this, Locale.getDefault())
                val addresses = gcd.getFromLocation(location.latitude, location.longitude, 1)
                // The locality of the first geocoder result becomes the place label, with
                // "Bahrain" when it is null. An empty result list throws at get(0), which is
                // caught below and leaves cityName unchanged.
                val locality = addresses?.get(0)?.locality ?: "Bahrain"
                AppState.cityName = locality

                // AppState is persisted only when geocoding succeeds; after a geocoder failure the
                // new coordinates are kept in memory only.
                Hawk.put("APP_STATE_SERIALIZED", AppState)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } catch (e: Exception) {
            AppLogger.instance.logThrowable(e)
            AppLogger.instance.logToCrashlytics(e)
        }
    }

    /**
     * Opens IntroActivity with its declared parent activities as the back stack. Request code 0
     * with FLAG_UPDATE_CURRENT gives every notification the same, updated pending intent.
     */
    private fun getPendingIntent(): PendingIntent {
        val intent = Intent(applicationContext, IntroActivity::class.java)

        val stackBuilder = TaskStackBuilder.create(applicationContext)
        stackBuilder.addParentStack(IntroActivity::class.java)
        stackBuilder.addNextIntent(intent)

        return stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    /**
     * The broadcast goes to WidgetRefreshBroadcaster with the given action. Request code 0 and the
     * action identify the pending intent, so each call with "REFRESH" yields the same one.
     */
    private fun getRefreshIntent(action: String): PendingIntent? {
        val i = Intent(applicationContext, WidgetRefreshBroadcaster::class.java)
        i.action = action
        return PendingIntent.getBroadcast(applicationContext, 0, i, PendingIntent.FLAG_IMMUTABLE)
    }

    /**
     * Turns an entry's UTC timestamp into local HH:mm; for example T12:00:00Z on a device three
     * hours ahead of UTC gives 15:00. A failed parse leaves calendar at its last value, so the
     * label repeats the previous time (or the time the calendar was created). A format failure
     * gives an empty string.
     */
    private fun formatTime(data: TimeseriesEntry): String {
        var parseDate: Date? = null

        try {
            parseDate = parseDateFormat.parse(data.time)
        } catch (e: Exception) {
            AppLogger.instance.logThrowable(e)
        }

        if (parseDate != null) {
            calendar.timeInMillis = parseDate.time
        }

        var result: String? = null

        try {
            result = timeDateFormat.format(calendar.time)
        } catch (e: Exception) {
            AppLogger.instance.logThrowable(e)
        }

        return result.orEmpty()
    }

    private fun getAirQualityInfo(): Array<String> {
        // index 0 = text
        // index 1 = color (hex)
        val result = arrayOf("", "")
        // A missing value becomes -1, which matches no branch and leaves both strings empty, so
        // the caller hides the air quality text. For example, 120 falls in 101..150 and gives "120
        // (Unhealthy for Sensitive Groups)".
        val aqi = AppState.airQuality?.data?.aqi?.toInt() ?: -1
        when {
            aqi >= 300 -> {
                result[0] = "$aqi (Hazardous)"
                result[1] = "#7E0122"
            }
            aqi in 201..299 -> {
                result[0] = "$aqi (Very Unhealthy)"
                result[1] = "#660099"
            }
            aqi in 151..200 -> {
                result[0] = "$aqi (Unhealthy)"
                result[1] = "#CC0133"
            }
            aqi in 101..150 -> {
                result[0] = "$aqi (Unhealthy for Sensitive Groups)"
                result[1] = "#FF9933"
            }
            aqi in 51..100 -> {
                result[0] = "$aqi (Moderate)"
                result[1] = "#FFDE33"
            }
            aqi in 0..50 -> {
                result[0] = "$aqi (Good)"
                result[1] = "#009966"
            }
        }

        return result
    }

    /**
     * Maps the entry to a drawable name through CommonUtils and returns -1 when no resource
     * matches; callers test for that value.
     */
    private fun getWeatherIconResource(data: TimeseriesEntry): Int {
        val iconResourceString = CommonUtils.getPeriodText(data)
        return CommonUtils.getDrawableResourceId(applicationContext, iconResourceString) ?: -1
    }

    /**
     * Creates the lateinit formatters and calendar that formatTime needs. Parsing is pinned to UTC
     * because the pattern matches the Z only as a literal character, while output uses the
     * device's default zone. It also restores AppState from the Hawk copy saved after fetches and
     * geocoding.
     */
    private fun initFormatters() {
        parseDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", AppState.locale)
        parseDateFormat.timeZone = TimeZone.getTimeZone("UTC")

        timeDateFormat = SimpleDateFormat("HH:mm", AppState.locale)

        calendar = Calendar.getInstance()

        if (Hawk.get<Any>("APP_STATE_SERIALIZED", null) != null) {
            val storedObject: Any = Hawk.get("APP_STATE_SERIALIZED")
            AppState.copyFrom(storedObject as AppState)
        }
    }

    /**
     * Fills the forecast layout and returns the first entry's temperature text. The loop reads
     * indexes 0 to 6, so the list must hold at least seven entries, one per slot.
     */
    private fun populateForecastViews(contentView: RemoteViews, normalizedForecast: List<TimeseriesEntry>): String? {
        //Init WAQI container
        try {
            // Air quality failures are contained here so that the forecast slots are still filled.
            updateAirQualityViews(contentView)
        } catch (e: Exception) {
            AppLogger.instance.writeLog("WeatherWidgetService::++++initWaqiContainer=${e.message}")
            e.printStackTrace()
        }

        val hourlyForecastTextResources = intArrayOf(
            R.id.tv_hour1,
            R.id.tv_hour2,
            R.id.tv_hour3,
            R.id.tv_hour4,
            R.id.tv_hour5,
            R.id.tv_hour6,
            R.id.tv_hour7
        )

        val hourlyForecastIconResources = intArrayOf(
            R.id.iv_weather1,
            R.id.iv_weather2,
            R.id.iv_weather3,
            R.id.iv_weather4,
            R.id.iv_weather5,
            R.id.iv_weather6,
            R.id.iv_weather7
        )

        val hourlyForecastTemperatureResources = intArrayOf(
            R.id.tv_degree1,
            R.id.tv_degree2,
            R.id.tv_degree3,
            R.id.tv_degree4,
            R.id.tv_degree5,
            R.id.tv_degree6,
            R.id.tv_degree7
        )

        //Refresh forecast container
        contentView.setOnClickPendingIntent(R.id.iv_refresh, getRefreshIntent("REFRESH"))

        // The text and the refresh icon follow dark mode: white on dark, black on light.
        val textColor = if (CommonUtils.isDarkMode(this)) {
            contentView.setImageViewResource(R.id.iv_refresh, R.drawable.ic_sync_white)

            Color.WHITE
        } else {
            contentView.setImageViewResource(R.id.iv_refresh, R.drawable.ic_sync_black)

            Color.BLACK
        }

        contentView.setTextColor(R.id.tv_now_degree, textColor)
        contentView.setTextColor(R.id.tv_now_city, textColor)
        contentView.setTextColor(R.id.tv_now_aqi, textColor)
        contentView.setTextColor(R.id.tv_now_min_max, textColor)
        contentView.setTextColor(R.id.tv_now_density, textColor)

        // Collects whole-degree temperatures of the seven slots for the max/min line after the
        // loop; entries without a temperature are skipped.
        val temperatureArray = ArrayList<Int>()

        val temperatureTemplate = applicationContext.getString(R.string.temperature_template)

        for (i in 0..6) {
            val dayForecast = normalizedForecast[i]

            contentView.setTextViewText(hourlyForecastTextResources[i], formatTime(dayForecast))

            dayForecast.data?.instant?.details?.airTemperature?.let {
                // toInt truncates toward zero, so 27.8 becomes 27 and -0.5 becomes 0.
                temperatureArray.add(it.toFloat().toInt())
            }

            contentView.setTextColor(hourlyForecastTextResources[i], textColor)
            contentView.setTextColor(hourlyForecastTemperatureResources[i], textColor)

            val temperatureTodayHigh = dayForecast.data?.instant?.details?.airTemperature?.toInt()
            contentView.setTextViewText(hourlyForecastTemperatureResources[i], String.format(temperatureTemplate, temperatureTodayHigh))

            val iconResource = getWeatherIconResource(dayForecast)

            if (iconResource != -1) {
                contentView.setImageViewResource(hourlyForecastIconResources[i], iconResource)
            } else {
                // Without a drawable, the slot's icon is hidden but keeps its space in the layout.
                contentView.setViewVisibility(hourlyForecastIconResources[i], View.INVISIBLE)
            }

            // Slot 0 also fills the current conditions: icon, temperature, city, air quality and
            // humidity.
            if (i == 0) {
                contentView.setImageViewResource(R.id.iv_now_weather, iconResource)
                contentView.setTextViewText(R.id.tv_now_degree, String.format(temperatureTemplate, temperatureTodayHigh))
                contentView.setTextViewText(R.id.tv_now_city, AppState.cityName)

                val airQuality = getAirQualityInfo()

                // The value is shown only when getAirQualityInfo matched a range, coloured by its
                // hex string.
                if (airQuality[0].isNotEmpty() && airQuality[1].isNotEmpty()) {
                    contentView.setViewVisibility(R.id.tv_now_aqi_value, View.VISIBLE)
                    contentView.setViewVisibility(R.id.tv_now_aqi, View.VISIBLE)

                    contentView.setTextViewText(R.id.tv_now_aqi_value, airQuality[0])
                    contentView.setTextColor(R.id.tv_now_aqi_value, Color.parseColor(airQuality[1]))
                } else {
                    contentView.setViewVisibility(R.id.tv_now_aqi_value, View.INVISIBLE)
                    contentView.setViewVisibility(R.id.tv_now_aqi, View.INVISIBLE)
                }

                // This placeholder is replaced after the loop by the max/min text.
                contentView.setTextViewText(R.id.tv_now_min_max, "min/max")
                // Humidity is truncated to a whole percent and shows 0 when missing.
                val mm = dayForecast.data?.instant?.details?.relativeHumidity?.toInt() ?: 0
                contentView.setTextViewText(R.id.tv_now_density, "$mm%")
            }
        }

        // For example, slot temperatures 31, 33 and 29 give max 33 and min 29, each put through
        // the template and joined by "/". With no temperatures, both values are null.
        contentView.setTextViewText(R.id.tv_now_min_max, String.format(temperatureTemplate, temperatureArray.maxOrNull()) + "/" + String.format(temperatureTemplate, temperatureArray.minOrNull()))

        // Any failure while building this text yields null, which becomes a null notification
        // title.
        return try {
            val temp = normalizedForecast[0].data?.instant?.details?.airTemperature?.toInt()
            String.format(temperatureTemplate, temp)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Colours the air quality box by range; for example, 75 gives the moderate background with
     * black text. A null value throws, and the catch hides the container with GONE so it takes no
     * space.
     */
    private fun updateAirQualityViews(contentView: RemoteViews) {
        try {
            val aqi = AppState.airQuality?.data?.aqi ?: throw Exception("++++aqi == null")

            var waqiBgColorResource = R.color.colorWaqiModerate
            var waqiTextColor = android.R.color.black

            when {
                aqi <= 50 -> {
                    waqiBgColorResource = R.color.colorWaqiGood
                    waqiTextColor = android.R.color.white
                }
                aqi <= 100 -> {
                    waqiBgColorResource = R.color.colorWaqiModerate
                    waqiTextColor = android.R.color.black
                }
                aqi <= 150 -> {
                    waqiBgColorResource = R.color.colorWaqiUnhealthyForGroups
                    waqiTextColor = android.R.color.black
                }
                aqi <= 200 -> {
                    waqiBgColorResource = R.color.colorWaqiUnhealthy
                    waqiTextColor = android.R.color.white
                }
                // 200 already matched the unhealthy branch, so only values from just above 200 up
                // to under 300 land here; 300 and above take the hazardous branch.
                aqi < 300 -> {
                    waqiBgColorResource = R.color.colorWaqiVeryUnhealthy
                    waqiTextColor = android.R.color.white
                }
                else -> {
                    waqiBgColorResource = R.color.colorWaqiHazardous
                    waqiTextColor = android.R.color.white
                }
            }

            val bgColor = ContextCompat.getColor(applicationContext, waqiBgColorResource)
            val textColor = ContextCompat.getColor(applicationContext, waqiTextColor)

            contentView.setTextViewText(R.id.textView_airQualityValue, String.format(AppState.locale, "%d", aqi.toInt()))
            contentView.setViewVisibility(R.id.waqiContainer, View.VISIBLE)
            contentView.setTextColor(R.id.textView_airQualityTitle, textColor)
            contentView.setTextColor(R.id.textView_airQualityValue, textColor)

            // setInt calls setBackgroundColor on the container by name when the notification's
            // views are applied.
            contentView.setInt(R.id.waqiContainer, "setBackgroundColor", bgColor)
        } catch (e: Exception) {
            AppLogger.instance.logThrowable(e)
            contentView.setViewVisibility(R.id.waqiContainer, View.GONE)
        }
    }

    /**
     * Shows the loading notification, which also moves the service to the foreground, before
     * marking the refresh in progress and asking for a location. The location listener then
     * continues the flow.
     */
    private fun refreshData() {
        AppLogger.instance.writeLog("WeatherWidgetService::refreshData()")

        showSyncingNotification()
        refreshing = true

        locationController.requestLocation()
    }

    /**
     * Handles the combined fetch result: it stores air quality and the forecast when they are
     * usable, then posts the forecast or the error notification and clears refreshing.
     */
    private fun fetchWeatherAndWaqi() {
        val weatherFetcher = WeatherFetcher(applicationContext)

        weatherFetcher.fetch { response ->
            AppLogger.instance.writeLog("WeatherWidgetService::+++++Response (getWeatherAndWaqi) = $response")
            AppLogger.instance.writeLog("WeatherWidgetService::+++++ResponseWaqi= ${response?.aqi}")
            AppLogger.instance.writeLog("WeatherWidgetService::+++++ResponseYrno= ${response?.yrno}")

            if (response != null) {
                try {
                    // The air quality part is re-read through Gson from its string form. It is
                    // kept only when its data is present, so a reply without data leaves the
                    // previous value.
                    val airQuality = Gson().fromJson(response.aqi?.toString(), AirQualityResponse::class.java)
                    airQuality.data?.let {
                        AppState.airQuality = airQuality
                        Hawk.put("LATEST_WAQI_OBJ", AppState.airQuality)

                        AppLogger.instance.writeLog("! WeatherWidgetService::requestForecastFromServer()::UPDATED DATA FROM SERVER")
                    }
                } catch (e: Exception) {
                    AppLogger.instance.logThrowable(e)
                    AppLogger.instance.logToCrashlytics(e)
                }

                val forecast = response.yrno

                // A forecast counts only when it has a type and properties; otherwise the cached
                // one stays, and its age decides the notification below.
                if (forecast?.type != null && forecast.properties != null) {
                    val geometry = Geometry()
                    forecast.geometry = geometry
                    // The worker loop and the stale check below measure a forecast's age from this
                    // fetch time.
                    geometry.sequence = System.currentTimeMillis()
                    // The label takes AppState.cityName, which holds the place name shown in the
                    // notification rather than a time zone ID.
                    geometry.label = AppState.cityName

                    AppState.weatherData = forecast

                    Hawk.put("LATEST_YRNO_OBJ", forecast)
                    Hawk.put("APP_STATE_SERIALIZED", AppState)

                    // Listeners on the default EventBus are told that new data arrived.
                    EventBus.getDefault().post(IndexHolder())
                }

                CommonUtils.showAirAlertNotification(applicationContext)
            }

            val userRequestTimestamp = AppState.weatherData?.geometry?.sequence

            // Shows the error when no forecast exists or the cached one is over four hours old;
            // for example, a failed fetch five hours after the last success shows the error. A
            // forecast with no fetch time is shown, not treated as stale.
            if (AppState.weatherData == null || (userRequestTimestamp != null && System.currentTimeMillis() - userRequestTimestamp > staleThresholdMillis)) {
                showErrorNotification()
            } else {
                showWeatherNotification()
            }

            // Cleared on every callback, with or without a response, so the loop can start the
            // next refresh.
            refreshing = false
        }
    }

    /**
     * Suspends on the IP info request and, on success, replaces latitude, longitude and city in
     * AppState; nothing is persisted here.
     */
    private suspend fun requestLocationByIp() {
        try {
            val result: IpInfoResponse = remoteAPI.fetchIpInfo(WeatherUrls.getGeoIpUrl())

            val city = result.city.orEmpty()
            // loc is read as "lat,lon". Index 0 and index 1 become latitude and longitude, and
            // any failure is caught below without changing AppState.
            val coordinates = result.loc?.split(",") ?: listOf { "0.0000" }

            val lat = coordinates[0].toString()
            val lon = coordinates[1].toString()

            AppState.latitude = lat
            AppState.longitude = lon
            AppState.cityName = city
            AppLogger.instance.writeLog("WeatherWidgetService::requestLocationByIP(): $lat | $lon | $city")
        } catch (e: Exception) {
            AppLogger.instance.logThrowable(e)
            AppLogger.instance.logToCrashlytics(e)
        }
    }

    override fun onCreate() {
        super.onCreate()
        AppLogger.instance.writeLog("WeatherWidgetService:: onCreate()")
        AppLogger.instance.initLogFile(this)

        // Runs before any start command, so the first showWeatherNotification can use the restored
        // forecast and the formatters.
        initFormatters()
    }

    override fun onDestroy() {
        AppLogger.instance.writeLog("WeatherWidgetService::onDestroy()")
        // Stops the refresh loop.
        workerJob?.cancel()
        Launcher.stopAll()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        AppLogger.instance.writeLog("WeatherWidgetService:: onStartCommand()")

        val action = intent?.action

        // A REFRESH action starts a refresh only. Any other start, including the null intent of a
        // sticky restart, shows loading, then the cached forecast, and starts the loop.
        if (action != null && action.contentEquals("REFRESH")) {
            refreshData()
        } else {
            showSyncingNotification()
            showWeatherNotification()
            startWorkerThread()
        }

        // START_STICKY asks the system to recreate the service after it is killed, without
        // redelivering the last intent.
        return START_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent) {
        AppLogger.instance.writeLog("WeatherWidgetService::onTaskRemoved()")
        // Removing the app's task schedules a restart 5 seconds later through an alarm.
        restartService()
        super.onTaskRemoved(rootIntent)
    }

    /**
     * Binding is not supported; the service is driven only through start commands.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }
}
