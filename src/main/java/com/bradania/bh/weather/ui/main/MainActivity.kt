/*
 * Hosts the app's main screen: a five-page forecast pager kept in step with a bottom navigation
 * bar, plus the progress indicators, swipe-to-refresh and start-up side tasks. onCreate schedules
 * the alarm, widget service and hourly worker, wires the pager and navigation to each other, then
 * runs the rate-dialog, 5G-check and location-lookup steps. While started, the activity listens on
 * EventBus: EnabledFlag events show or hide the progress overlay, and IndexHolder events trigger a
 * weather fetch or a UI update, refresh the widgets and always end by hiding the overlay. Several
 * values (rate-dialog timestamps, the 5G flag, the serialized AppState) are kept in Hawk
 * preferences between launches.
 */
package com.bradania.bh.weather.ui.main

import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.viewpager2.widget.ViewPager2
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import wps.api.CallbackResult
import wps.api.LocationError
import app.location.wps.SensorHub
import wps.api.StreetLookupMode
import app.location.wps.WpsApi
import app.location.wps.WpsListener
import app.location.wps.WpsLocation
import com.orhanobut.hawk.Hawk as Preferences
import app.weather.client.core.ViewIds
import app.weather.forecast.ForecastPagerAdapter
import app.weather.EnabledFlag
import app.weather.IndexHolder
import app.state.AppState
import akamai.probe.SdkEntry
import com.google.android.gms.tasks.Task
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.jakewharton.processphoenix.ProcessPhoenix
import com.bradania.bh.weather.R
import com.bradania.bh.weather.utils.AlarmReceiver
import com.bradania.bh.weather.utils.AppLogger
import com.bradania.bh.weather.utils.CommonUtils
import com.bradania.bh.weather.utils.CustomSwipeRefresher
import com.bradania.bh.weather.utils.UpdateDataWorker
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONArray
import java.util.Locale
import java.util.concurrent.TimeUnit

class MainActivity : MainActivityBase(), BottomNavigationView.OnNavigationItemSelectedListener {

    /**
     * Created in onCreate; nullable so onActivityResult and the IndexHolder subscriber skip it
     * through ?. if called before the pager exists.
     */
    private var pagerAdapter: ForecastPagerAdapter? = null
    /**
     * Set to true only by onRefreshFinished and reset to false by the next API-update event, so it
     * suppresses exactly one extra fetch after a manual refresh.
     */
    private var weatherLoaded = false


    override fun onCreate(savedInstanceState: Bundle?) {
        // When the locale-change extra is present the whole process is restarted; the rest of
        // onCreate still runs in the current instance.
        if (intent.getBooleanExtra("activity_locale_changed", false)) {
            ProcessPhoenix.triggerRebirth(this)
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        SdkEntry.runLaunchTests(this)
        SdkEntry.setDataCollection(this, false)

        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices skip the
        // request entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // FOR NOTIFICATIONS
            if (ContextCompat.checkSelfPermission(
                    this,
                    "android.permission.POST_NOTIFICATIONS"
                )
                != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf("android.permission.POST_NOTIFICATIONS"),
                    101
                )
            }
        }

        observeAll(this)
        scheduleAlarmAndWidgets()
        setupSwipeRefresh()
        CommonUtils.logEvent(this, "WApp_main_activity_on_create")
        // An offscreenPageLimit of 5 keeps up to five pages on each side alive, so all five
        // forecast pages stay created while switching tabs.
        pagerAdapter = ForecastPagerAdapter(this)
        findViewById<ViewPager2>(ViewIds.viewPager).apply {
        adapter = pagerAdapter;
            offscreenPageLimit = 5;
        }

        findViewById<ViewPager2>(ViewIds.viewPager).registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                AppLogger.logI("MainActivity::onPageSelected: position -> $position")
                // Page index to menu item mapping; alerts is page 3 and settings page 4, the same
                // order onNavigationItemSelected uses, so both directions agree.
                when (position) {
                    0 -> findViewById<BottomNavigationView>(ViewIds.bottomNav).menu.findItem(R.id.navigation_mainScreen).setChecked(true)
                    1 -> findViewById<BottomNavigationView>(ViewIds.bottomNav).menu.findItem(R.id.navigation_hourByHour).setChecked(true)
                    2 -> findViewById<BottomNavigationView>(ViewIds.bottomNav).menu.findItem(R.id.navigation_weekForecast).setChecked(true)
                    3 -> findViewById<BottomNavigationView>(ViewIds.bottomNav).menu.findItem(R.id.navigation_alerts).setChecked(true)
                    4 -> findViewById<BottomNavigationView>(ViewIds.bottomNav).menu.findItem(R.id.navigation_settings).setChecked(true)
                }
            }
        })

        findViewById<BottomNavigationView>(ViewIds.bottomNav).setOnNavigationItemSelectedListener (this);
        // Setting the selected item goes through onNavigationItemSelected, which moves the pager
        // to page 0 on start.
        findViewById<BottomNavigationView>(ViewIds.bottomNav).selectedItemId = R.id.navigation_mainScreen;

        showAppRateDialog()
        checkFiveGConversion()
        startWpsLookup()
    }


    /**
     * Returns true for the five known items so the bar shows them as selected; any other id
     * returns false and leaves the selection as it was.
     */
    override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            R.id.navigation_mainScreen -> {
                findViewById<ViewPager2?>(ViewIds.viewPager)?.setCurrentItem(0);
                return true
            }
            R.id.navigation_hourByHour -> {
                findViewById<ViewPager2?>(ViewIds.viewPager)?.setCurrentItem(1);
                return true
            }
            R.id.navigation_weekForecast -> {
                findViewById<ViewPager2?>(ViewIds.viewPager)?.setCurrentItem(2);
                return true
            }
            R.id.navigation_settings -> {
                findViewById<ViewPager2?>(ViewIds.viewPager)?.setCurrentItem(4);
                return true
            }
            R.id.navigation_alerts -> {
                findViewById<ViewPager2?>(ViewIds.viewPager)?.setCurrentItem(3);
                return true
            }
        }
        return false
    }

    override fun onDestroy() {
        // The AppState object is written to preferences under APP_STATE_SERIALIZED each time the
        // activity is destroyed.
        Preferences.put("APP_STATE_SERIALIZED", AppState)
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // Result code sent back when a city has been selected
        if (resultCode == 1337) {
            AppLogger.logI("MainActivity::onActivityResult():CITY_SELECTED_RESULT")
            // The overlay shown here is hidden again when the resulting IndexHolder event reaches
            // the subscriber below.
            showProgressBar()
            updateWeather()
            pagerAdapter?.refreshCityList()
        }
    }

    override fun onStart() {
        super.onStart()
        // The isRegistered check avoids registering twice, which EventBus rejects with an
        // exception; events are only received between onStart and onStop.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onStop() {
        super.onStop()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: EnabledFlag) {
        AppLogger.logI("MainActivity::onMessageEvent():MainProgressBarEvent: isShow -> ${event.enabled}")
        if (event.enabled) { showProgressBar() } else { hideProgressBar() }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: IndexHolder?) {
        // 2: update from API, 0: update UI
        if (event?.index == 2) {
            AppLogger.logI("MainActivity::onMessageEvent():UPDATE_FROM_API - Reloading WidgetDATA")
            // onRefreshFinished sets weatherLoaded to true before its own fetch, so the next API
            // update does not start a second fetch; the ones after it do.
            if (!weatherLoaded) {
                updateWeather()
            }
            // Cleared after every API update, so a skipped fetch happens at most once per manual
            // refresh.
            weatherLoaded = false
            CommonUtils.startWidgetService(this)

        } else if (event != null && event.index == 0) {
            pagerAdapter?.updateWeather(event);
            CommonUtils.startWidgetService(this) // Update WIDGET
        }
        AppLogger.logI("MainActivity::onMessageEvent():UpdateUIEvent")
        // Every IndexHolder event ends by hiding the progress overlay through the EnabledFlag
        // subscriber.
        EventBus.getDefault().post(EnabledFlag(false))
    }

    private fun showProgressBar() {
        // Lookups are null-safe, so a layout without these views makes this a no-op instead of a
        // crash.
        findViewById<View?>(ViewIds.progressContainer)?.let { it.visibility = View.VISIBLE }
        findViewById<ProgressBar?>(ViewIds.progressBar)?.let { it.visibility = View.VISIBLE }
    }

    private fun hideProgressBar() {
        // GONE rather than INVISIBLE, so the overlay takes no layout space while hidden.
        findViewById<View?>(ViewIds.progressContainer)?.let { it.visibility = View.GONE }
        findViewById<ProgressBar?>(ViewIds.progressBar)?.let { it.visibility = View.GONE }
    }
    private fun setupSwipeRefresh() { findViewById<CustomSwipeRefresher>(ViewIds.swipeRefresh).setOnRefreshListener { onSwipeRefresh(this) } }

    /**
     * Runs once per onCreate: the alarm, an immediate widget refresh, then the unique hourly
     * worker.
     */
    private fun scheduleAlarmAndWidgets() { AlarmReceiver.scheduleAlarm(this); CommonUtils.startWidgetService(this); startUpdateWorker() }
    /**
     * Refreshes the weather every hour while a network is connected. KEEP leaves an already
     * enqueued job of this name untouched, so each onCreate keeps the hourly schedule.
     */
    private fun startUpdateWorker() {
        val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
        val request = PeriodicWorkRequest.Builder(UpdateDataWorker::class.java, 1L, TimeUnit.HOURS).setConstraints(constraints).addTag("UpdateDataWorker").build()
        WorkManager.getInstance(this).enqueueUniquePeriodicWork("UpdateDataWorker", ExistingPeriodicWorkPolicy.KEEP, request)
    }
    /**
     * runCatching swallows any exception from creating SensorHub, setting the key or starting the
     * lookup, so a failing location lookup never stops the activity from starting.
     */
    private fun startWpsLookup() { runCatching { val wps: WpsApi = SensorHub(this); wps.setKey("YOUR_WPS_API_KEY"); wps.startLookup(null, StreetLookupMode.WPS_NO_STREET_ADDRESS_LOOKUP, false, WpsCallback()) }  }
    /**
     * Returns WPS_CONTINUE for every return code and ignores the locations and idle calls.
     */
    internal class WpsCallback : WpsListener { override fun onWpsReturnCode(wpsReturnCode: LocationError): CallbackResult { return CallbackResult.WPS_CONTINUE }; override fun onWpsLocation(wpsLocation: WpsLocation) { }; override fun onWpsIdle() { } }


    companion object {
        /**
         * Compares the upper-cased device model with each upper-cased entry of the remote JSON
         * array for an exact match, e.g. model "abc-1" matches entry "ABC-1" but not "ABC-10".
         * Both outcomes set IS_LOG_5G_CONVERSION to false, so the check stops after one successful
         * fetch; an unsuccessful fetch leaves the flag true and it is retried on the next
         * onCreate. A config value that is not a JSON array throws and ends in the catch block.
         */
        private fun onRemoteConfigFetched(activity: MainActivity, it: Task<Boolean>) {
            try {
                if (it.isSuccessful) {
                    var is5GPhone = false
                    val currentModel: String = Build.MODEL.uppercase(Locale.US)
                    val deviceNamesArray: JSONArray =
                        JSONArray(FirebaseRemoteConfig.getInstance().getString("listOf5gDevices"));
                    for (i in 0 until deviceNamesArray.length()) {
                        if (currentModel.contentEquals(
                                deviceNamesArray.getString(
                                    i
                                ).uppercase(Locale.US)
                            )
                        ) {
                            is5GPhone = true
                            break
                        }
                    }

                    if (is5GPhone) { CommonUtils.logEvent(activity, "install_on_5g_phone"); Preferences.put("IS_LOG_5G_CONVERSION", false) }
                    else { Preferences.put("IS_LOG_5G_CONVERSION", false) }
                }
            } catch (e: Exception) { AppLogger.logThrowable(e); AppLogger.logException(e, activity) }
        }

        private fun onRateDialogYes(activity: MainActivity, dialog: DialogInterface, which: Int) {
            // The never-show flag is stored before leaving for the store, so the dialog will not
            // come back even if the store cannot be opened.
            Preferences.put("APP_RATE_DIALOG_DONT_SHOW_ANYMORE", true)
            try { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.packageName))) }
            catch (e : ActivityNotFoundException) { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + activity.packageName))) }
        }
        /**
         * Pushes the next showing 86,400,000 ms (24 hours) past now.
         */
        private fun onRateDialogLater(dialog: DialogInterface, which : Int) { Preferences.put("APP_RATE_DIALOG_TIMESTAMP", System.currentTimeMillis() + 86400000L); dialog.dismiss() }
        private fun onRateDialogNo(dialog: DialogInterface, which : Int) {Preferences.put("APP_RATE_DIALOG_DONT_SHOW_ANYMORE", true); dialog.dismiss() }

        /**
         * The refresh listener only hands the work to onRefreshFinished on the UI thread, which
         * touches views.
         */
        private fun onSwipeRefresh(activity: MainActivity) { activity.runOnUiThread {  onRefreshFinished(activity) } }
        private fun onRefreshFinished(activity: MainActivity) {
            // The swipe spinner is stopped at once and the thin linear indicator shows progress
            // instead.
            activity.findViewById<CustomSwipeRefresher>(ViewIds.swipeRefresh).isRefreshing = false
            activity.setLinearProgressVisible(true)
            // Must be set before updateWeather so the API-update event produced by this fetch does
            // not start a second one.
            activity.weatherLoaded = true
            activity.updateWeather();
        }

    }

    private fun checkFiveGConversion() {
        // Fetches remote config only while IS_LOG_5G_CONVERSION is still true, its default on
        // first launch.
        if (Preferences.get("IS_LOG_5G_CONVERSION", true)) { FirebaseRemoteConfig.getInstance().fetchAndActivate().addOnCompleteListener(this) { onRemoteConfigFetched(this, it) } }
    }
    /**
     * Both coordinates come from separate getCoordinates calls and are passed to the shared view
     * model as strings.
     */
    private fun updateWeather() { AppLogger.logI("MainActivity::updateWeather()"); sharedViewModel.fetchWeatherAndWaqi("${CommonUtils.getCoordinates()?.latitude}", "${CommonUtils.getCoordinates()?.longitude}")}
    /**
     * Public and posted through runOnUiThread, so it may be called from any thread.
     */
    fun setLinearProgressVisible(visible: Boolean) { runOnUiThread { applyLinearProgressVisibility(this@MainActivity, visible) } }
    /**
     * On first launch only a timestamp of now plus one day is stored and no dialog is shown. Later
     * launches return early until that time passes, then show a non-cancelable dialog; e.g. first
     * launch at T stores T+86,400,000, a launch at T+1h returns, a launch at T+25h shows it. Later
     * pushes the time another day, while Yes or No stop it for good.
     */
    private fun showAppRateDialog() {
        if (Preferences.get("APP_RATE_DIALOG_DONT_SHOW_ANYMORE", false)) { AppLogger.logI("showAppRateDialog(): DONT_SHOW_ANYMORE == true");  return }
        val whenToShowTimestamp : Long = Preferences.get("APP_RATE_DIALOG_TIMESTAMP", 0L)
        if (whenToShowTimestamp != 0L) {
            val currentTimeMillis = System.currentTimeMillis(); if (currentTimeMillis < whenToShowTimestamp) { AppLogger.logI("showAppRateDialog(): currentTimeMillis() < whenToShowTimestamp"); return }
            val appRateDialogBuilder = AlertDialog.Builder(this)
            appRateDialogBuilder.setTitle(getString(R.string.app_rate_dialog_title)); appRateDialogBuilder.setMessage(getString(R.string.app_rate_dialog_message))
            appRateDialogBuilder.setCancelable(false)
            appRateDialogBuilder.setPositiveButton(R.string.app_rate_dialog_yes) { dialog, which -> onRateDialogYes(this, dialog, which) }
            appRateDialogBuilder.setNeutralButton(R.string.app_rate_dialog_later) { dialog, which -> onRateDialogLater(dialog, which) }
            appRateDialogBuilder.setNegativeButton(R.string.app_rate_dialog_no) { dialog, which ->  onRateDialogNo(dialog, which) }
            appRateDialogBuilder.show()
        } else { Preferences.put("APP_RATE_DIALOG_TIMESTAMP", System.currentTimeMillis() + 86400000L); AppLogger.logI("showAppRateDialog(): First launch. Set when to show dialog (timestamp)") }
    }

    private fun applyLinearProgressVisibility(activity: MainActivity, visible: Boolean) {
        // Any running view animation is cleared before the visibility is changed.
        activity.findViewById<LinearProgressIndicator>(ViewIds.linearProgress).clearAnimation()
        activity.findViewById<LinearProgressIndicator>(ViewIds.linearProgress).visibility = if (visible) View.VISIBLE else View.GONE }
}
