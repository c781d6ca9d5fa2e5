/*
 * Supplies the five pages of a ViewPager2 and keeps a reference to each, so the owning activity
 * can push new data into the pages after they are shown. Each page instance is found by tag in the
 * activity's fragment manager, or created, once when the adapter is built. createFragment hands
 * out those same instances by position, and refreshCityList and updateWeather forward to them. The
 * digit in each lookup tag must equal the position createFragment returns that field for, or a
 * restored page would be paired with a new, separate instance.
 */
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
     * Each page is built once here and returned by createFragment, or, after the activity is
     * recreated, is the one the fragment manager restored under its page tag ("f" and the
     * position). This lets refreshCityList and updateWeather reach the pages that are shown.
     */
    private val fragmentManager = fragmentActivity.supportFragmentManager
    private val currentWeatherFragment: CurrentWeatherFragment = fragmentManager.findFragmentByTag("f0") as? CurrentWeatherFragment ?: CurrentWeatherFragment.create()
    private val hourlyFragment: HourlyFragment = fragmentManager.findFragmentByTag("f1") as? HourlyFragment ?: HourlyFragment.newInstance()
    private val weeklyFragment: WeekFragment = fragmentManager.findFragmentByTag("f2") as? WeekFragment ?: WeekFragment.newInstance()
    /**
     * Tag "f4" matches position 4 and "f3" below matches position 3, even though the fields are
     * declared in a different order.
     */
    private val cityListFragment: SettingsFragment = fragmentManager.findFragmentByTag("f4") as? SettingsFragment ?: SettingsFragment.newInstance()
    private val detailsFragment: AlertsFragment = fragmentManager.findFragmentByTag("f3") as? AlertsFragment ?: AlertsFragment.newInstance()

    fun refreshCityList() {
        cityListFragment?.updateCityUI()
    }

    /**
     * A null index does nothing. Only the current, hourly and weekly pages get the new data; the
     * alerts and settings pages are not touched here.
     */
    fun updateWeather(index: IndexHolder?) {
        index?.let {
            currentWeatherFragment.updateUI(it)
            hourlyFragment.updateUI(it)
            weeklyFragment.updateUI(it)
        }
    }


    /**
     * Must stay equal to the number of distinct pages that createFragment maps, positions 0 to 4.
     */
    override fun getItemCount(): Int {
        return 5
    }

    override fun createFragment(position: Int): Fragment {
        AppLogger.writeLog("!!! ViewPagerAdapter:createFragment(): position -> $position")
        // Position 0 and any position outside 1 to 4 fall through to the current-weather page.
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
