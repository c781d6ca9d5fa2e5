/*
 * Displays the current weather screen: a live HH:mm clock, today's date, the present temperature,
 * symbol and wind, an air quality badge coloured by AQI band, and short summaries for the next
 * three calendar days, all read from the shared AppState with a Hawk-cached air quality fallback.
 * Outside callers refresh it through updateUI, which either repaints only the badge or runs the
 * whole pass: badge, zooming day or night background, current period, then day groups.
 * onViewCreated and onDestroyView set and clear the viewCreated flag that gates updateUI. The
 * clock thread posts its text back to the UI thread only when the minute changes.
 */
package com.bradania.bh.weather.ui.main.currentweather

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.state.AppState
import app.weather.IndexHolder
import app.weather.airquality.AirQualityResponse
import app.weather.forecast2.TimeseriesEntry
import com.orhanobut.hawk.Hawk as Preferences
import com.bradania.bh.weather.R
import com.bradania.bh.weather.ui.main.MainActivity
import com.bradania.bh.weather.ui.other.ErrorActivity
import com.bradania.bh.weather.utils.AppLogger
import com.bradania.bh.weather.utils.CommonUtils
import com.bradania.bh.weather.utils.WeatherBackground
import com.squareup.picasso.Picasso
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Shows the current conditions. UI refreshes go through updateUI, which does nothing until
 * onViewCreated has run. A clock thread is kept only between onResume and onPause.
 */
class CurrentWeatherFragment : Fragment(R.layout.fragment_current_weather) {

    /**
     * Set in onViewCreated before the first updateUI call. Until then updateUI returns without
     * touching views.
     */
    private var viewCreated: Boolean = false
    /**
     * Non-null while a clock thread has been started and not yet stopped. startTimeThread checks
     * it so a second thread is not started while one is tracked, and stopTimeThread clears it so
     * the next onResume can start a fresh one.
     */
    private var timeThread: Thread? = null
    /**
     * The zoom animation currently running on the background image, kept so it can be cancelled
     * before a replacement starts and when the view is destroyed.
     */
    private var backgroundAnimator: AnimatorSet? = null

    /**
     * Zooms the background image between 1.0 and 1.2 on both axes forever, reversing each cycle.
     * The 17000 ms set on the AnimatorSet applies to each child, so one zoom-in takes 17 s and a
     * full in-and-out cycle takes 34 s. Playing X with Y keeps the scale uniform.
     */
    private fun startBackgroundAnimation() {
        val scaleX1 =
            ObjectAnimator.ofFloat(requireView().findViewById<ImageView>(R.id.imageView_background), "scaleX", 1.0f, 1.2f)
        val scaleY1 =
            ObjectAnimator.ofFloat(requireView().findViewById<ImageView>(R.id.imageView_background), "scaleY", 1.0f, 1.2f)
        scaleX1.repeatCount = ValueAnimator.INFINITE
        scaleX1.repeatMode = ValueAnimator.REVERSE
        scaleY1.repeatCount = ValueAnimator.INFINITE
        scaleY1.repeatMode = ValueAnimator.REVERSE
        // loadWeatherImageBackground runs on every full updateUI, so the previous infinite set is
        // stopped first; otherwise several animators would drive the same view's scale at once.
        backgroundAnimator?.cancel()
        val scaleDown = AnimatorSet()
        scaleDown.duration = 17000
        scaleDown.play(scaleX1).with(scaleY1)
        scaleDown.start()
        backgroundAnimator = scaleDown
    }

    /**
     * Picks a day or night background for the symbol code of the first timeseries entry, sets it,
     * then restarts the zoom animation. updateUI rejects an empty list before calling this, so the
     * read of index 0 has an entry to return.
     */
    private fun loadWeatherImageBackground() {
        AppLogger.writeLog("CurrentWeatherFragment::loadWeatherImageBackground()")
        // Only Error subclasses such as OutOfMemoryError are caught here. A null timeseries makes
        // the !! throw NullPointerException, an Exception, which propagates to updateUI's catch.
        try {
            val forecastList = AppState.weatherData?.properties?.timeseries!!
            val data = forecastList[0].data
            val symbol = data?.next1Hours?.summary?.symbolCode
            // A null symbol code becomes the text "null" here, which contains neither "day" nor
            // "night", so it falls through to the clock-based check below.
            val weatherSymbolRequested = symbol.toString().lowercase(Locale.getDefault())

            //check if day time
            var isDayTime = weatherSymbolRequested.contains("day")
            // Codes that name neither day nor night get day or night from the device clock
            // instead. Example: hours 6 and 19 count as day, while 20 and 5 count as night.
            if (!isDayTime) {
                if (weatherSymbolRequested.contains("night")) {
                    isDayTime = false
                } else {
                    val hh = Calendar.getInstance()[Calendar.HOUR_OF_DAY]
                    isDayTime = 6 <= hh && hh < 20
                }
            }
            val weatherBackground = WeatherBackground(0, isDayTime)
            // The returned value is used directly as a drawable resource ID, both for logging its
            // resource name and for the ImageView.
            val drawableRes = weatherBackground.selectBackground(weatherSymbolRequested)
            AppLogger.writeLog(
                "CurrentWeatherFragment::++++WeatherSymbol: " + weatherSymbolRequested + " | isDayTime: "
                        + isDayTime + " | drawable: " + resources.getResourceName(drawableRes)
            )
            requireView().findViewById<ImageView>(R.id.imageView_background).setImageResource(drawableRes)
        } catch (error: Error) {
            // Fallback after an Error such as running out of memory while decoding: it requests
            // garbage collection, logs the Error wrapped in an Exception, and lets Picasso load
            // the blurred night image instead.
            System.gc()
            AppLogger.logThrowable(Exception(error))
            Picasso.get()
                .load(R.drawable.background_night_blur)
                .into(requireView().findViewById<ImageView>(R.id.imageView_background))
        }
        // Runs after both the normal and the fallback path, so the image zooms whichever drawable
        // was set.
        startBackgroundAnimation()
    }

    /**
     * Gives each text drawn over the background image a black shadow (radius 1.6, offset 1.5 by
     * 1.3 px) so it stays readable on light backgrounds. Called once per view creation from
     * onViewCreated.
     */
    private fun applyTextShadows() {
        val views: MutableList<TextView> = ArrayList()
        views.add(requireView().findViewById(R.id.textView_time))
        views.add(requireView().findViewById(R.id.textView_date))

        views.add(requireView().findViewById(R.id.textView_temperature))
        views.add(requireView().findViewById(R.id.textView_weatherState))

        views.add(requireView().findViewById(R.id.textView_windVal))
        views.add(requireView().findViewById(R.id.textView_windState))

        views.add(requireView().findViewById(R.id.textView_weekPeriod1))
        views.add(requireView().findViewById(R.id.textView_weekPeriod2))
        views.add(requireView().findViewById(R.id.textView_weekPeriod3))

        views.add(requireView().findViewById(R.id.textView_tempPeriod1))
        views.add(requireView().findViewById(R.id.textView_tempPeriod2))
        views.add(requireView().findViewById(R.id.textView_tempPeriod3))

        views.add(requireView().findViewById(R.id.textView_cityName))

        views.add(requireView().findViewById(R.id.textView_airQualityValue))
        views.add(requireView().findViewById(R.id.textView_airQualityTitle))

        views.add(requireView().findViewById(R.id.textView_windTitle))

        for (textView in views) {
            textView.setShadowLayer(1.6f, 1.5f, 1.3f, Color.BLACK)
        }
    }

    /**
     * Opened by taps on the air quality icon, value or title. The layout is inflated without a
     * parent and the dialog can be cancelled by the user.
     */
    private fun showWaqiInfoDialog() {
        val builder = AlertDialog.Builder(requireActivity())
        val inflater = requireActivity().layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_waqi_info, null)
        builder.setView(dialogView)
        builder.setCancelable(true)
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Opens ErrorActivity with the message under the ERR_MSG extra, then finishes the host
     * activity. requireActivity throws if the fragment is no longer attached, so finish is guarded
     * and a failure is only logged.
     */
    private fun showError(errMsg: String?) {
        val intent = Intent(context, ErrorActivity::class.java)
        intent.putExtra("ERR_MSG", errMsg)
        startActivity(intent)
        try {
            requireActivity().finish()
        } catch (e: Exception) {
            AppLogger.logThrowable(e)
        }
    }

    companion object {
        /**
         * Plain factory with no arguments; the layout comes from the Fragment constructor.
         */
        fun create(): CurrentWeatherFragment {
            return CurrentWeatherFragment()
        }
    }

    /**
     * Called from onResume; the null check keeps a second thread from being started while one is
     * tracked.
     */
    private fun startTimeThread() {
        if (timeThread != null) {
            AppLogger.writeLog("! startTimeThread()::timeThread != null")
            return
        }
        timeThread = Thread { runTimeLoop() }
        timeThread?.start()
    }

    /**
     * Runs on the clock thread. It checks the time once a second but posts to the UI thread only
     * when the HH:mm text changes, for example once at 09:59 to 10:00, plus once on the first pass
     * because the remembered text starts empty. An interrupt during sleep raises
     * InterruptedException, and a detached fragment makes requireActivity throw; both land in the
     * catch and end the loop.
     */
    private fun runTimeLoop() {
        try {
            val sdfTime = SimpleDateFormat("HH:mm", AppState.locale)
            var finalStrTime = ""
            while (!Thread.currentThread().isInterrupted) {
                val currentTime = sdfTime.format(Calendar.getInstance().time)
                if (!finalStrTime.contentEquals(currentTime)) {
                    requireActivity().runOnUiThread { updateTimeText(currentTime) }
                    finalStrTime = currentTime
                }
                Thread.sleep(1000)
            }
        } catch (e: Exception) {
            AppLogger.logThrowable(e)
        }
    }

    /**
     * Runs on the UI thread from a posted runnable that may arrive after the view is gone, so the
     * view lookup is null-safe and the update is then skipped.
     */
    private fun updateTimeText(finalStrTime: String) {
        val textViewTime = view?.findViewById<TextView>(R.id.textView_time)
        textViewTime?.text = finalStrTime
    }

    /**
     * Interrupts without waiting for the thread to end; clearing the field lets the next onResume
     * start a new one right away.
     */
    private fun stopTimeThread() {
        if (timeThread != null) {
            timeThread?.interrupt()
            timeThread = null
        }
    }

    /**
     * Shows the air quality badge from the live response or, failing that, the copy cached in Hawk
     * under LATEST_WAQI_OBJ. When AppState.enabled is false or no response exists at all it
     * returns early, before the progress bar is hidden.
     */
    private fun updateAirQualityUI() {
        if (!AppState.enabled) {
            return
        }
        if (AppState.airQuality == null) {
            AppLogger.writeLog("CurrentWeatherFragment::updateUI(): live WAQI == null")
        }
        var waqi: AirQualityResponse? = AppState.airQuality
        if (waqi == null) {
            waqi = Preferences.get("LATEST_WAQI_OBJ", null)
        }
        if (waqi == null) {
            AppLogger.writeLog("CurrentWeatherFragment::updateUI(): WAQI == null")
            return
        }
        try {
            var aqi: Double? = null
            if (waqi.data != null) {
                aqi = waqi.data?.aqi
            }
            // A missing data block or aqi is turned into an exception so the catch below hides the
            // badge's views instead of showing an empty value.
            if (aqi == null) {
                throw Exception("aqi == null")
            }
            var colorBackgroundId = R.color.colorWaqiHazardous
            val colorForegroundId: Int
            // Bands by aqi: up to 50 good, up to 100 moderate, up to 150 unhealthy for groups, up
            // to 200 unhealthy, below 300 very unhealthy, and 300 or more keeps the hazardous
            // default. Black text is used only on the moderate and groups colours. Example: 120
            // gets the groups colour with black text, and exactly 300 is hazardous.
            if (aqi <= 50) {
                colorBackgroundId = R.color.colorWaqiGood
                colorForegroundId = android.R.color.white
            } else if (aqi <= 100) {
                colorBackgroundId = R.color.colorWaqiModerate
                colorForegroundId = android.R.color.black
            } else if (aqi <= 150) {
                colorBackgroundId = R.color.colorWaqiUnhealthyForGroups
                colorForegroundId = android.R.color.black
            } else if (aqi <= 200) {
                colorBackgroundId = R.color.colorWaqiUnhealthy
                colorForegroundId = android.R.color.white
            } else if (aqi < 300) {
                colorBackgroundId = R.color.colorWaqiVeryUnhealthy
                colorForegroundId = android.R.color.white
            } else {
                colorForegroundId = android.R.color.white
            }
            val colorBackground = ContextCompat.getColor(requireActivity(), colorBackgroundId)
            val colorForeground = ContextCompat.getColor(requireActivity(), colorForegroundId)

            //air quality layout
            requireView().findViewById<View>(R.id.constraintLayout_airQuality).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.imageView_airQuality).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.constraintLayout_airQuality)
                .setBackgroundColor(colorBackground)
            requireView().findViewById<TextView>(R.id.textView_airQualityTitle)
                .setTextColor(colorForeground)
            requireView().findViewById<TextView>(R.id.textView_airQualityValue)
                .setTextColor(colorForeground)
            // toInt truncates, so 150.9 falls in the unhealthy band because it is above 150, yet
            // shows as "150".
            requireView().findViewById<TextView>(R.id.textView_airQualityValue).text =
                String.format(AppState.locale, "%d", aqi.toInt())
        } catch (e: Exception) {
            AppLogger.logThrowable(e)
            // Only the value, title and icon are hidden here; the coloured layout's visibility is
            // left as it was.
            requireView().findViewById<View>(R.id.textView_airQualityValue).visibility = View.GONE
            requireView().findViewById<View>(R.id.textView_airQualityTitle).visibility = View.GONE
            requireView().findViewById<View>(R.id.imageView_airQuality).visibility = View.GONE
        }
        // Logged whether the badge was shown or hidden. After this the linear progress bar is
        // hidden through a cast of the host to MainActivity, which fails if the fragment sits in
        // any other activity.
        AppLogger.writeLog(
            "======== " + (waqi.data?.city?.name ?: "NULL") + " | " + (waqi.data?.aqi ?: "NULL")
        )

        //hide linearProgress
        (activity as MainActivity).setLinearProgressVisible(false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * Stopping here pairs with the start in onResume, so no clock thread posts updates while the
     * fragment is not in the foreground.
     */
    override fun onPause() {
        super.onPause()
        stopTimeThread()
    }

    override fun onResume() {
        super.onResume()
        startTimeThread()
    }

    /**
     * Hides the air quality badge until updateAirQualityUI has a value, marks the view ready,
     * applies shadows and the date, then draws once from AppState and wires the badge taps to the
     * info dialog.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<View>(R.id.constraintLayout_airQuality).visibility = View.GONE
        requireView().findViewById<View>(R.id.imageView_airQuality).visibility = View.GONE

        // Must be set before the updateUI call below, or that call returns immediately.
        viewCreated = true
        applyTextShadows()

        //set date view
        val sdf = SimpleDateFormat("EEEE, MMMM d", AppState.locale)
        val currentDate = sdf.format(Calendar.getInstance().time)
        requireView().findViewById<TextView>(R.id.textView_date).text = currentDate

        // Draws whatever AppState holds now; later refreshes come through updateUI from outside
        // this class.
        updateUI(IndexHolder())
        val listener: View.OnClickListener = View.OnClickListener { showWaqiInfoDialog() }
        requireView().findViewById<View>(R.id.imageView_airQuality).setOnClickListener(listener)
        requireView().findViewById<View>(R.id.textView_airQualityValue)
            .setOnClickListener(listener)
        requireView().findViewById<View>(R.id.textView_airQualityTitle)
            .setOnClickListener(listener)
        // View elevation exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Call some material design APIs here
            requireView().findViewById<View>(R.id.constraintLayout_airQuality)
                .elevation = 8f
        }
    }

    /**
     * Entry point for refreshes. Index 1 repaints only the air quality badge; any other index
     * repaints the badge and then the background, the current conditions and the three next-day
     * summaries. A missing or empty timeseries sends the user to the error screen; any other
     * exception is logged and leaves the views set before it in place.
     */
    fun updateUI(event: IndexHolder) {
        AppLogger.writeLog("CurrentWeatherFragment::updateUI(): city -> ${AppState.cityName}")
        try {
            if (!viewCreated) {
                AppLogger.writeLog("CurrentWeatherFragment::updateUI(): onViewCreated == false")
                return
            }
            // index 1: only the air quality part needs an update
            if (event.index == 1) {
                AppLogger.writeLog("CurrentWeatherFragment::updateUI(): UPDATE_UI_WAQI")
                updateAirQualityUI()
                return
            }
            // A full refresh repaints the badge first, so the progress bar is hidden even if a
            // later step fails.
            updateAirQualityUI()
            val forecastList: List<TimeseriesEntry>
            val calendar = Calendar.getInstance()
            // The !! turns a null chain into a NullPointerException, which is caught here to show
            // the error screen.
            forecastList = try {
                AppState.weatherData?.properties?.timeseries!!
            } catch (e: Exception) {
                AppLogger.logThrowable(e)
                AppLogger.logToCrashlytics(e)
                val errMsg = getString(R.string.errorMsg_weeklyForecastError)
                showError(errMsg)
                return
            }
            // forecastList cannot be null after the !! above, so only the empty case can reach
            // this branch.
            if (forecastList == null || forecastList.isEmpty()) {
                AppLogger.writeLog("@ forecastList == null || forecastList.isEmpty()")
                val errMsg = getString(R.string.errorMsg_weeklyForecastError)
                showError(errMsg)
                return
            }
            // The quoted 'Z' is matched as a literal and not read as a zone, so the formatter's
            // zone is set to UTC for the parsed instants to be right.
            val utcFormatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", AppState.locale)
            utcFormatter.timeZone = TimeZone.getTimeZone("UTC")
            val currentDate = Date()
            calendar.time = currentDate

            //weatherBackground
            loadWeatherImageBackground()
            // Entries are taken to be in time order. The loop keeps the last entry at or before
            // now and stops at the first later one; unparsable entries are logged and skipped.
            // Example: entries at 10:00, 11:00 and 12:00 UTC with now at 11:20 UTC give 11:00.
            var currentPeriod: TimeseriesEntry? = null
            var foundLaterPeriod = false
            //based on time refresh period
            for (entry in forecastList) {
                try {
                    if (utcFormatter.parse(
                            entry.time
                        ).time > currentDate.time
                    ) {
                        foundLaterPeriod = true
                        break
                    } else {
                        currentPeriod = entry
                    }
                } catch (e: Exception) {
                    AppLogger.logThrowable(e)
                    AppLogger.logException(e, context)
                }
            }
            // without any later period the first entry is used
            if (!foundLaterPeriod) {
                currentPeriod = null
            }
            if (currentPeriod == null) {
                AppLogger.writeLog("@ currentPeriod == null")
                currentPeriod = forecastList[0]
            }

            //set city name
            requireView().findViewById<TextView>(R.id.textView_cityName).text = AppState.cityName
            //set temperature
            val temperature = currentPeriod.data?.instant?.details?.airTemperature?.toInt()
            // toInt truncates toward zero, so 12.9 shows as 12 and -3.7 as -3.
            val temperatureText = String.format(
                resources.getString(R.string.temperature_template),
                temperature
            )
            requireView().findViewById<TextView>(R.id.textView_temperature).text = temperatureText

            //set weather symbol
            var yrNoSymbolText = "-"
            // If the text lookup throws, the state text stays "-".
            try {
                val yrNoSymbol = currentPeriod.data?.next1Hours?.summary?.symbolCode
                yrNoSymbolText = CommonUtils.getYrNoTextFromResources(context, yrNoSymbol).toString()
            } catch (e: Exception) {
                AppLogger.logThrowable(e)
                AppLogger.logException(e, context)
            }
            requireView().findViewById<TextView>(R.id.textView_weatherState).text = yrNoSymbolText
            // symbolRes stays null when there is no context or the lookup throws, and the icon is
            // then removed from the layout.
            var symbolRes: Int? = null
            try {
                val context = context
                if (context != null) {
                    val yrNoSymbol = currentPeriod.data?.next1Hours?.summary?.symbolCode
                    symbolRes = CommonUtils.getDrawableResourceId(context, yrNoSymbol)
                }
            } catch (e: Exception) {
                AppLogger.logThrowable(e)
                AppLogger.logException(e, context)
            }
            if (symbolRes != null) {
                requireView().findViewById<ImageView>(R.id.imageView_weatherIcon).visibility = View.VISIBLE
                requireView().findViewById<ImageView>(R.id.imageView_weatherIcon)
                    .setImageResource(symbolRes)
            } else {
                requireView().findViewById<ImageView>(R.id.imageView_weatherIcon).visibility = View.GONE
            }

            //set wind direction arrow
            requireView().findViewById<TextView>(R.id.textView_windState).text = ""
            // With no direction the arrow becomes INVISIBLE, keeping its space in the layout; a
            // missing speed likewise hides only the speed text.
            val windVal = currentPeriod.data?.instant?.details?.windFromDirection
            if (windVal != null) {
                //set arrow wind direction
                if (requireView().findViewById<View>(R.id.imageView_windArrow) != null) requireView().findViewById<View>(R.id.imageView_windArrow).visibility = View.VISIBLE
                if (requireView().findViewById<View>(R.id.imageView_windArrow) != null) {
                    CommonUtils.setArrowDirection(
                        requireView().findViewById(R.id.imageView_windArrow),
                        currentPeriod.data?.instant?.details?.windFromDirection!!
                    )
                }
            } else {
                requireView().findViewById<View>(R.id.imageView_windArrow)?.visibility = View.INVISIBLE
            }

            //set wind speed
            val windSpeed = currentPeriod.data?.instant?.details?.windSpeed
            if (windSpeed != null) {
                requireView().findViewById<View>(R.id.textView_windVal).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.textView_windVal).text =
                    String.format(getString(R.string.windSpeed_template), windSpeed)
            } else {
                requireView().findViewById<View>(R.id.textView_windVal).visibility = View.INVISIBLE
            }

            //all periods. A list full of lists
            val weatherDayPeriods: MutableList<MutableList<TimeseriesEntry>> = ArrayList()
            // Indexes 0, 1 and 2 of weatherDayPeriods are the three calendar days after today,
            // filled by the loop below.
            val period1List: MutableList<TimeseriesEntry> = ArrayList<TimeseriesEntry>()
            val period2List: MutableList<TimeseriesEntry> = ArrayList<TimeseriesEntry>()
            val period3List: MutableList<TimeseriesEntry> = ArrayList<TimeseriesEntry>()
            weatherDayPeriods.add(period1List)
            weatherDayPeriods.add(period2List)
            weatherDayPeriods.add(period3List)

            //period today
            calendar.time = currentDate
            // Day of month in the device's default time zone, while entry times were parsed as
            // UTC, so day boundaries follow local time.
            val currentPeriodDay = calendar[Calendar.DATE]
            AppLogger.writeLog("CurrentWeatherFragment::updateUI(): currentPeriodDay -> $currentPeriodDay")
            // keepPeriodIndex starts at -1 and keepDay at today, so the first later day moves to
            // index 0. Only entries after now and not on today's day of month count; each new day
            // number advances the index, and a fourth day ends the loop. Example: if today is the
            // 14th, entries from the 15th go to list 0, the 16th to 1, the 17th to 2, and the
            // first 18th entry stops it.
            var keepPeriodIndex = -1
            var keepDay = currentPeriodDay
            try {
                for (entry in forecastList) {
                    val date = utcFormatter.parse(entry.time)
                    calendar.time = date
                    val parsedDay = calendar[Calendar.DATE]
                    if (date!!.time > currentDate.time && currentPeriodDay != parsedDay) {
                        if (keepDay != parsedDay) {
                            keepPeriodIndex += 1
                            keepDay = parsedDay
                            if (keepPeriodIndex > 2) {
                                break
                            }
                        }
                        AppLogger.writeLog("$keepPeriodIndex -> ${entry.time}")
                        weatherDayPeriods[keepPeriodIndex].add(entry)
                    }
                }
            } catch (e: Exception) {
                // A parse failure stops the grouping and leaves the lists as filled so far.
                AppLogger.logThrowable(e)
            }
            // Each summary supplies the icon, the min and max temperature and the date shown in
            // one of the three week slots.
            val dayScore1 = CommonUtils.generateShortDayInfo(
                context, period1List
            )
            val dayScore2 =
                CommonUtils.generateShortDayInfo(context, period2List)
            val dayScore3 =
                CommonUtils.generateShortDayInfo(context, period3List)
            AppLogger.writeLog("=============")
            AppLogger.writeLog(dayScore1.toString())
            AppLogger.writeLog(dayScore2.toString())
            AppLogger.writeLog(dayScore3.toString())
            // "EEE" gives the short day name in AppState.locale, such as "Tue".
            val dayNameFormatter = SimpleDateFormat("EEE", AppState.locale)
            // Without a symbol the slot's icon is removed, while its name and temperature are
            // still set.
            if (dayScore1.symbolVarDay != null) {
                requireView().findViewById<ImageView>(R.id.imageView_period1Icon).visibility = View.VISIBLE
                requireView().findViewById<ImageView>(R.id.imageView_period1Icon)
                    .setImageResource(dayScore1.symbolVarDay!!)
            } else {
                requireView().findViewById<ImageView>(R.id.imageView_period1Icon).visibility = View.GONE
            }
            val tempText1 = String.format(
                resources.getString(R.string.temperatureShortWeek_template),
                dayScore1.minTemp,
                dayScore1.maxTemp
            )
            requireView().findViewById<TextView>(R.id.textView_tempPeriod1).text = tempText1
            requireView().findViewById<TextView>(R.id.textView_weekPeriod1).text =
                dayNameFormatter.format(dayScore1.dayDate)
            if (dayScore2.symbolVarDay != null) {
                requireView().findViewById<ImageView>(R.id.imageView_period2Icon).visibility = View.VISIBLE
                requireView().findViewById<ImageView>(R.id.imageView_period2Icon)
                    .setImageResource(dayScore2.symbolVarDay!!)
            } else {
                requireView().findViewById<ImageView>(R.id.imageView_period2Icon).visibility = View.GONE
            }
            val tempText2 = String.format(
                resources.getString(R.string.temperatureShortWeek_template),
                dayScore2.minTemp,
                dayScore2.maxTemp
            )
            requireView().findViewById<TextView>(R.id.textView_tempPeriod2).text = tempText2
            requireView().findViewById<TextView>(R.id.textView_weekPeriod2).text =
                dayNameFormatter.format(dayScore2.dayDate)
            if (dayScore3.symbolVarDay != null) {
                requireView().findViewById<ImageView>(R.id.imageView_period3Icon).visibility = View.VISIBLE
                requireView().findViewById<ImageView>(R.id.imageView_period3Icon)
                    .setImageResource(dayScore3.symbolVarDay!!)
            } else {
                requireView().findViewById<ImageView>(R.id.imageView_period3Icon).visibility = View.GONE
            }
            val tempText3 = String.format(
                resources.getString(R.string.temperatureShortWeek_template),
                dayScore3.minTemp,
                dayScore3.maxTemp
            )
            requireView().findViewById<TextView>(R.id.textView_tempPeriod3).text = tempText3
            requireView().findViewById<TextView>(R.id.textView_weekPeriod3).text =
                dayNameFormatter.format(dayScore3.dayDate)
            AppLogger.writeLog("=== updateUI ===")
            AppLogger.writeLog("temp: $tempText3")
            AppLogger.writeLog("symbolVar: ${currentPeriod.data?.next1Hours?.summary?.symbolCode}")
            AppLogger.writeLog("wind: ${currentPeriod.data?.instant?.details?.windFromDirection} - ${currentPeriod.data?.instant?.details?.windSpeed ?: "NULL"}")
        } catch (e: Exception) {
            AppLogger.logThrowable(e)
            AppLogger.logException(e, context)
        }
    }

    /**
     * Clearing the flag makes updateUI ignore calls until the view is recreated, and cancelling
     * the infinite animator stops it from driving the old ImageView.
     */
    override fun onDestroyView() {
        viewCreated = false
        backgroundAnimator?.cancel()
        backgroundAnimator = null
        super.onDestroyView()
    }
}
