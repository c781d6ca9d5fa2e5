package app.weather.client.core

import com.bradania.bh.weather.R

/**
 * View ids of the main screen and its pages.
 */
object ViewIds {
    val viewPager = R.id.view_pager
    val bottomNav = R.id.navigation
    val progressContainer = R.id.view_backgroundProgress
    val progressBar = R.id.progressBar_main
    val swipeRefresh = R.id.swipeRefresher
    val linearProgress = R.id.linearProgress
    val recyclerView_hourly = R.id.recyclerView_hourly
    val editText_airThreshold = R.id.editText_airThreshold
    val editText_temperatureThreshold = R.id.editText_temperatureThreshold
    val switch_airAlert = R.id.switch_airAlert
    val switch_temperatureAlert = R.id.switch_temperatureAlert
    val button_showLogs = R.id.button_showLogs
    val textView_city = R.id.textView_city
    val checkBox_backgroundTesting = R.id.checkBox_backgroundTesting
    val checkBox_locationSharing = R.id.checkBox_locationSharing
    val textView_searchPlace = R.id.textView_searchPlace
    val textView_privacyLink = R.id.textView_privacyLink
}
