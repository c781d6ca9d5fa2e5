/*
 * Builds the weekly forecast list from the hourly timeseries in AppState.weatherData and binds it
 * to the RecyclerView. updateUI walks the periods in order and groups consecutive ones by day of
 * month. While a day is open it gathers that day's temperatures into a sorted set and counts its
 * daytime weather texts. When the day changes it turns them into one ShortDayInfo holding the
 * minimum, the maximum, the date and an icon. The viewCreated flag is set in onViewCreated and
 * cleared in onDestroyView, so callers can invoke updateUI at any time without touching a missing
 * view.
 */
package com.bradania.bh.weather.ui.main.currentweather

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.weather.forecast.WeeklyForecastAdapter
import app.state.AppState
import app.weather.IndexHolder
import app.weather.ShortDayInfo
import com.bradania.bh.weather.R
import com.bradania.bh.weather.utils.AppLogger
import com.bradania.bh.weather.utils.CommonUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TreeSet

class WeekFragment : Fragment(R.layout.fragment_week) {

    companion object {
        fun newInstance() = WeekFragment()
    }

    /**
     * Replaced by a new adapter on every successful update instead of being updated in place.
     */
    private var adapter: WeeklyForecastAdapter? = null
    /**
     * Guards updateUI, which is public and may be called before the view exists or after it is
     * destroyed.
     */
    private var viewCreated: Boolean = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewCreated = true
        updateUI(IndexHolder())
    }

    fun updateUI(event: IndexHolder) {
        AppLogger.writeLog("WeekFragment::updateUI(): ${AppState.cityName}")
        if (!viewCreated) {
            AppLogger.writeLog("WeekFragment::updateUI(): onViewCreated == false")
            return
        }

        // index 1 marks an air quality update, which this screen does not show
        if (event.index == 1) {
            AppLogger.writeLog("WeekFragment::updateUI(): UPDATE_UI_WAQI ---> skip...")
            return
        }

        try {

            val dailyData = AppState.weatherData?.properties?.timeseries
            // A missing timeseries throws here and is handled by the catch block, which leaves the
            // current list on screen.
            val fullList = dailyData!!
            val daysInfo = ArrayList<ShortDayInfo>()

            val locale = AppState.locale
            val dateFormat =
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", locale)

            // Sorted ascending, so first() is the day's minimum and last() its maximum; e.g.
            // temperatures 3, 7, 5 give 3 and 7, and a repeated value counts once.
            val uniqueTemps = TreeSet<Int>()
            val symbolCount = HashMap<String, Int?>()
            val calendarInstance: Calendar = Calendar.getInstance()
            var dayIndex : Int = -1
            var date: Date = Date()
            var icon: Int?
            var symbol: String?
            var maxValue: Int
            var temperature: Int?
            var dayHours: Int

            if (fullList.isNotEmpty()){
                date = dateFormat.parse(fullList[0].time)
                calendarInstance.time = date
                // Seeding dayIndex with the first period's day keeps the loop from flushing an
                // empty day on its first pass.
                dayIndex = calendarInstance.get(Calendar.DAY_OF_MONTH)
            }

            fullList.forEach { period ->
                val periodDate = dateFormat.parse(period.time)
                calendarInstance.time = periodDate
                val blockIndex = calendarInstance.get(Calendar.DAY_OF_MONTH)

                if (blockIndex != dayIndex) {
                    symbol = null
                    // Starting at 1 means another text must appear at least twice to replace the
                    // first-iterated key; e.g. counts rain 2 and cloudy 3 pick cloudy, a tie keeps
                    // the earlier key, and counts that are all 1 keep whichever key the HashMap
                    // yields first.
                    maxValue = 1
                    symbolCount.forEach { entry ->

                        if (symbol == null) {
                            symbol = entry.key
                        }
                        if (entry.value != null && (entry.value!! > maxValue)) {
                            maxValue = entry.value!!
                            symbol =
                                entry.key
                        }
                    }

                    // date still holds the last period of the finished day
                    icon = CommonUtils.getDrawableResourceId(requireContext(), symbol)
                    daysInfo.add(ShortDayInfo(uniqueTemps.first(), uniqueTemps.last(), date, icon))
                    AppLogger.writeLog("WeekFragment::updateUI():: FINAL -> ${date.date} | ${uniqueTemps.first()}#${uniqueTemps.last()}")

                    uniqueTemps.clear()
                    symbolCount.clear()
                    // Clearing happens before the current period is read, so that period's values
                    // below start the new day.
                    dayIndex = blockIndex
                }

                temperature = period.data?.instant?.details?.airTemperature?.toInt()
                if (temperature != null) {
                    uniqueTemps.add(temperature)
                }
                AppLogger.writeLog("WeekFragment::updateUI():: ${period.time} | ${period.data?.instant?.details?.airTemperature?.toInt()}")

                dayHours = calendarInstance.get(Calendar.HOUR_OF_DAY)
                // Only periods at hours 7 through 17 inclusive vote for the day's icon, so night
                // conditions do not decide it.
                if (dayHours in 7..17) {// from 7:00 to 17:00
                    val value = CommonUtils.getPeriodText(period).toString()
                    if (symbolCount.containsKey(value) && symbolCount[value] != null) {
                        symbolCount[value] = symbolCount[value]!! + 1
                    } else {
                        symbolCount[value] = 1
                    }
                }

                // Remembered so that the flush, which runs on the next day's first period, dates
                // the entry with the finished day.
                date = periodDate
            }

            // the last day has no following day to trigger its flush, so it is added here
            if (uniqueTemps.isNotEmpty()) {
                symbol = null
                maxValue = 1
                symbolCount.forEach { entry ->
                    if (symbol == null) {
                        symbol = entry.key
                    }
                    if (entry.value != null && (entry.value!! > maxValue)) {
                        maxValue = entry.value!!
                        symbol = entry.key
                    }
                }
                icon = CommonUtils.getDrawableResourceId(requireContext(), symbol)
                daysInfo.add(ShortDayInfo(uniqueTemps.first(), uniqueTemps.last(), date, icon))
            }

            adapter = WeeklyForecastAdapter(requireContext(), daysInfo)
            val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerView)
            recyclerView.layoutManager = LinearLayoutManager(context)
            recyclerView.adapter = adapter

        } catch (e: Exception) {
            // Any failure while parsing or building is logged locally and to Crashlytics, and the
            // screen keeps its previous content.
            AppLogger.logThrowable(e)
            AppLogger.logToCrashlytics(e)
        }
    }

    override fun onDestroyView() {
        // Cleared before super, so later updateUI calls return early instead of calling
        // requireView on a destroyed view.
        viewCreated = false
        super.onDestroyView()
    }

}
