package app.weather.forecast

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import app.weather.IndexHolder
import com.bradania.bh.weather.ui.main.currentweather.AlertsFragment
import com.bradania.bh.weather.ui.main.currentweather.CurrentWeatherFragment
import com.bradania.bh.weather.ui.main.currentweather.HourlyFragment
import com.bradania.bh.weather.ui.main.currentweather.SettingsFragment
import com.bradania.bh.weather.ui.main.currentweather.WeekFragment
import com.bradania.bh.weather.utils.AppLogger

class ForecastPagerAdapter(fragmentActivity: FragmentActivity) :
    FragmentStateAdapter(fragmentActivity) {


    /**
     * Each page is built once here and returned by createFragment. This lets refreshCityList and
     * updateWeather reach the instances createFragment returns.
     */
    private val currentWeatherFragment: CurrentWeatherFragment = CurrentWeatherFragment.create()
    private val hourlyFragment: HourlyFragment = HourlyFragment.newInstance()
    private val weeklyFragment: WeekFragment = WeekFragment.newInstance()
    private val cityListFragment: SettingsFragment = SettingsFragment.newInstance()
    private val detailsFragment: AlertsFragment = AlertsFragment.newInstance()

    fun refreshCityList() {
        cityListFragment?.updateCityUI()
    }

    /**
     * A null index is ignored. Only the current, hourly and weekly pages are updated.
     */
    fun updateWeather(index: IndexHolder?) {
        index?.let {
            currentWeatherFragment.updateUI(it)
            hourlyFragment.updateUI(it)
            weeklyFragment.updateUI(it)
        }
    }


    /**
     * Must match createFragment: 0 current, 1 hourly, 2 weekly, 3 alerts, 4 city list.
     */
    override fun getItemCount(): Int {
        return 5
    }

    override fun createFragment(position: Int): Fragment {
        AppLogger.writeLog("!!! ViewPagerAdapter:createFragment(): position -> $position")
        // Any position not listed, including 0, returns the current weather page.
        return when (position) {
            1 -> {
                hourlyFragment
            }
            2 -> {
                weeklyFragment
            }
            3 -> {
                detailsFragment
            }
            4 -> {
                cityListFragment
            }
            else -> {
                currentWeatherFragment
            }
        }
    }
}
