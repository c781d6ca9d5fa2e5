/*
 * Acts as the launch screen: it finds a location for the weather, has sharedViewModel fetch the
 * forecast, and opens MainActivity once. On create it restores a saved manual location and a
 * serialized AppState, and a forecast less than an hour old goes straight to MainActivity.
 * Otherwise it reads the last known device location, geocodes it and fetches. Each failure shows a
 * non-cancelable dialog offering app settings, IP geolocation or manual search. Results come back
 * as EventBus events, received only between onStart and onStop, and through the base-class
 * callbacks onGeoLocationCompleted and onCoordinatesResolved.
 */
package com.bradania.bh.weather.ui.intro

import android.Manifest
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import com.orhanobut.hawk.Hawk
import com.squareup.picasso.Picasso
import com.bradania.bh.weather.R
import com.bradania.bh.weather.ui.main.MainActivity
import com.bradania.bh.weather.ui.main.currentweather.LocationPermissionDialogFragment
import com.bradania.bh.weather.ui.search.SearchPlaceActivity
import com.bradania.bh.weather.utils.AppLogger
import com.bradania.bh.weather.utils.CommonUtils
import app.state.AppState
import app.weather.Counter
import app.weather.VisibleFlag
import app.weather.forecast2.ForecastResponse
import java.util.Arrays
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class IntroActivity : IntroActivityBase() {

    /**
     * Set only in navigateToMainOnce, so a fresh cached forecast followed by a visible VisibleFlag
     * event still starts MainActivity just once.
     */
    private var isNavigated = false
    /**
     * Set when the app settings page returns, and cleared by onStart, which runs again as the
     * activity comes back into view.
     */
    private var shouldRecheckPermission = false
    private var lastLocation: Location? = null

    /**
     * Registered as a field initializer, so registration happens before the activity starts, as
     * the Activity Result API requires.
     */
    private val permissionSettingsLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            handleLocationSettingsResult(it)
        }

    private val searchPlaceLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            handleCityResult(it)
        }

    /**
     * Each animator scales the logo from 1.0 to 1.1 over 10 seconds and reverses forever. One
     * grow-and-shrink cycle therefore takes 20 seconds.
     */
    private fun startLogoAnimation() {
        val scaleX = ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.imageView), "scaleX", 1.0f, 1.1f)
        val scaleY = ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.imageView), "scaleY", 1.0f, 1.1f)
        scaleX.repeatCount = ObjectAnimator.INFINITE
        scaleX.repeatMode = ObjectAnimator.REVERSE
        scaleY.repeatCount = ObjectAnimator.INFINITE
        scaleY.repeatMode = ObjectAnimator.REVERSE
        AnimatorSet().apply {
            duration = 10_000L
            play(scaleX).with(scaleY)
            start()
        }
    }

    private fun handleCityResult(result: androidx.activity.result.ActivityResult) {
        // 1337 is the only code treated as a chosen city. Any other code, including
        // RESULT_CANCELED (0) from a back press, brings the location dialog back.
        if (result.resultCode == 1337) {
            AppLogger.instance.writeLog("IntroActivity::cityActivityResultLauncher():CITY_SELECTED_RESULT")
            findViewById<ProgressBar>(R.id.progressBar_main).visibility = View.VISIBLE
            fetchApiData()
        } else {
            AppLogger.instance.writeLog("IntroActivity::cityActivityResultLauncher():CITY_NOT_SELECTED")
            showLocationDialog()
        }
    }

    /**
     * Reads the coordinates already placed in AppState by resolveCity, onGeoLocationCompleted,
     * onCreate or another screen.
     */
    private fun fetchApiData() {
        AppLogger.instance.writeLog("IntroActivity::getApiData(): caller -> ${CommonUtils.getStackTraceInfo(4)}")
        try {
            // A null latitude or longitude throws here. The exception is only logged, so the
            // progress bar stays visible.
            sharedViewModel.fetchWeatherAndWaqi(
                AppState.latitude!!,
                AppState.longitude!!
            )
        } catch (e: Exception) {
            AppLogger.instance.logThrowable(e)
            AppLogger.instance.logToCrashlytics(e)
        }
    }

    private fun checkLocationAndFetch() {
        findViewById<ProgressBar>(R.id.progressBar_main)?.visibility = View.VISIBLE

        if (CommonUtils.hasLocationPermission(this)) {
            requestLastLocation()
        } else {
            // A Handler built with no arguments uses the calling thread's looper, here the main
            // thread, so the timeout callback runs on the UI thread about one second later.
            Handler().postDelayed(::onLocationTimeout, 1000L)
        }
    }

    private fun onLocationTimeout() {
        // isInBackground becomes true in onSaveInstanceState, and a FragmentManager refuses to
        // show a dialog fragment after state has been saved.
        if (!isInBackground && !isFinishing) {
            showLocationPermissionDialog()
        }
    }

    private fun requestLastLocation() {
        findViewById<ProgressBar>(R.id.progressBar_main).visibility = View.VISIBLE

        // Only a cached fix is used. When none exists, the user picks another source from the
        // dialog.
        val location = CommonUtils.getLastKnownLocation(this)
        if (location != null) {
            lastLocation = location
            resolveCity(location)
        } else {
            showLocationDialog()
        }
    }

    /**
     * The result code is ignored because leaving the settings page reports nothing useful. The
     * permission is checked again in onStart instead.
     */
    private fun handleLocationSettingsResult(result: ActivityResult) {
        AppLogger.instance.writeLog("IntroActivity::registerForActivityResult() : $result")
        shouldRecheckPermission = true
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: VisibleFlag) {
        // A true flag opens MainActivity. A false flag hides the spinner and offers the other
        // location sources.
        if (event.visible) {
            navigateToMainOnce()
        } else {
            findViewById<ProgressBar>(R.id.progressBar_main).visibility = View.GONE
            showLocationDialog()
        }
    }

    private fun navigateToMainOnce() {
        if (isFinishing || isNavigated) return
        isNavigated = true
        openMainActivity()
    }

    private fun showLocationDialog() {
        with(AlertDialog.Builder(this)) {
            setTitle(getString(R.string.locationDialog_alternativeLocation))
            setMessage(getString(R.string.locationDialog_message))
            setIcon(android.R.drawable.ic_dialog_info)

            setNeutralButton(getString(R.string.locationDialog_allowGps), ::onAllowGpsClick)
            setPositiveButton(getString(R.string.locationDialog_ipGeolocation), ::onIpGeolocationClick)
            setNegativeButton(getString(R.string.locationDialog_manual), ::onManualClick)

            create().apply {
                // With cancel disabled, back or an outside tap cannot dismiss the dialog, so the
                // user must choose one of the three buttons.
                setCancelable(false)
                show()
            }
        }
    }

    private fun onAllowGpsClick(dialog: DialogInterface, which: Int) {
        // Without permission, this opens this package's app details settings page, and
        // handleLocationSettingsResult flags a recheck on return. With permission, it tries the
        // device location again.
        if (!CommonUtils.hasLocationPermission(this)) {
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                data = Uri.fromParts("package", "com.bradania.bh.weather", null)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                permissionSettingsLauncher.launch(this)
            }
        } else {
            checkLocationAndFetch()
        }
    }

    private fun onIpGeolocationClick(dialog: DialogInterface, which: Int) {
        findViewById<ProgressBar>(R.id.progressBar_main)?.visibility = View.VISIBLE
        // Runtime permissions exist only from API 23 on. On older versions PERMISSION_RATIONALE is
        // left as it was.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Hawk.put("PERMISSION_RATIONALE", shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION))
        }
        sharedViewModel.fetchIpInfo()
    }

    private fun onManualClick(dialog: DialogInterface, which: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Hawk.put("PERMISSION_RATIONALE", shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION))
        }
        // The spinner is hidden because the search screen takes over, and handleCityResult shows
        // it again when a city comes back.
        findViewById<ProgressBar>(R.id.progressBar_main)?.visibility = View.GONE
        openSearchPlace()
    }

    private fun openSearchPlace() {
        if (isFinishing) {
            AppLogger.instance.writeLog("IntroActivity: isFinishing() == true")
            return
        }
        val intent = Intent(this, SearchPlaceActivity::class.java)
        searchPlaceLauncher.launch(intent)
    }

    private fun showLocationPermissionDialog() {
        LocationPermissionDialogFragment()
            .show(supportFragmentManager, "LOCATION_PERMISSION_DIALOG_FRAGMENT")
    }

    /**
     * finish() removes this screen from the back stack, so back from MainActivity does not return
     * here.
     */
    private fun openMainActivity() {
        if (!isFinishing) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: Counter) {
        AppLogger.instance.writeLog("IntroActivity::onMessageEvent():LocationDialogRequestEvent")
        // Count 0 offers the dialog and count 2 retries the last known location. Any other count
        // only logs.
        if (event.count == 0) {
            findViewById<ProgressBar>(R.id.progressBar_main)?.visibility = View.GONE
            showLocationDialog()
        } else if (event.count == 2) {
            requestLastLocation()
        }
    }

    private fun resolveCity(location: Location) {
        // On this path latitude and longitude are stored as strings, and cityName holds the
        // geocoded locality. With no geocoder result, cityName falls back to
        // "Bahrain".
        AppState.latitude = location.latitude.toString()
        AppState.longitude = location.longitude.toString()
        // Asks for at most one address. Only IOException is caught, which gives a null result and
        // the fallback city.
        val results = try {
            Geocoder(this, Locale.getDefault())
                .getFromLocation(location.latitude, location.longitude, 1)
        } catch (e: java.io.IOException) {
            AppLogger.instance.logThrowable(e)
            null
        }
        AppState.cityName = results?.getOrNull(0)?.locality ?: "Bahrain"
        fetchApiData()
    }

    override fun onGeoLocationCompleted(status: Boolean, city: String, latitude: String, longitude: String, error: String) {
        // On success the city is also written to Hawk under LATEST_CITY_STR before fetching. On
        // failure the error text is shown as a toast.
        if (status) {
            AppState.cityName = city
            Hawk.put("LATEST_CITY_STR", AppState.cityName)
            AppState.latitude = latitude
            AppState.longitude = longitude
            fetchApiData()
        } else {
            Toast.makeText(this, error, Toast.LENGTH_SHORT).show()
            showLocationDialog()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        AppLogger.instance.writeLog(
            "IntroActivity::onRequestPermissionResult(): $requestCode | ${Arrays.toString(permissions)} | ${Arrays.toString(grantResults)}"
        )

        when (requestCode) {
            101 -> {
                when {
                    // An empty result array means the permission request was interrupted before
                    // the user answered.
                    grantResults.isEmpty() -> {
                        AppLogger.instance.writeLog("onRequestPermissionResult: User interaction was cancelled.")
                        showLocationDialog()
                        findViewById<ProgressBar>(R.id.progressBar_main)?.visibility = View.GONE
                    }
                    // Only the first entry is checked, since request 101 is read as a
                    // single-permission request.
                    grantResults[0] == PackageManager.PERMISSION_GRANTED -> {
                        // On API 30 and later, a granted request 101 is followed by request 104
                        // for background location, and the location is read only after that
                        // answer.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            requestPermissions(
                                arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                                104
                            )
                        } else {
                            requestLastLocation()
                        }
                    }
                    else -> showLocationDialog()
                }
            }
            104 -> {
                if (grantResults.isEmpty() || grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    showLocationDialog()
                } else {
                    requestLastLocation()
                }
            }
            // MainActivity opens whether request 103 was granted or not. A denial is only
            // remembered under AR_PERMISSION_DENIED.
            103 -> {
                if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    Hawk.put("AR_PERMISSION_DENIED", true)
                }
                openMainActivity()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_intro)

        // Catches Error rather than Exception, and wraps it in an Exception for the crashlytics
        // logger, which takes an Exception.
        try {
            Picasso.get()
                .load(R.drawable.background_night)
                .placeholder(R.drawable.background_night_blur)
                .into(findViewById<ImageView>(R.id.imageView))
        } catch (e: Error) {
            AppLogger.instance.logThrowable(e)
            AppLogger.instance.logToCrashlytics(Exception(e))
        }

        AppState.locale = Locale.getDefault()

        // The stored list is read by position: latitude, longitude, then city name.
        if (Hawk.get<Any?>("IS_MANUAL_LOCATION") != null) {
            val data: List<String> = Hawk.get<List<String>>("IS_MANUAL_LOCATION", null)
            AppState.latitude = data[0]
            AppState.longitude = data[1]
            AppState.cityName = data[2]
        }

        observeAll(this)
        isInBackground = false

        CommonUtils.logEvent(this, "WApp_intro_activity_on_create")

        // Loaded before the serialized state below, and AppState.copyFrom runs after it.
        val data = Hawk.get<ForecastResponse>("LATEST_YRNO_OBJ")
        if (data != null) AppState.weatherData = data

        startLogoAnimation()

        if (Hawk.get<Any?>("APP_STATE_SERIALIZED", null) != null) {
            val stateFromHawk = Hawk.get<AppState>("APP_STATE_SERIALIZED")
            AppState.copyFrom(stateFromHawk)

            // Reuse the stored state when its forecast is less than an hour old
            if (AppState.latitude != null && AppState.longitude != null
                && AppState.weatherData != null && AppState.cityName != null
                && AppState.weatherData?.properties?.timeseries != null
                && AppState.weatherData?.geometry?.sequence != null
                && System.currentTimeMillis() - (AppState.weatherData?.geometry?.sequence)!! < TimeUnit.HOURS.toMillis(1)
            ) {
                AppLogger.instance.writeLog("IntroActivity:on\u0421reate(): DATA FROM HAWK")
                navigateToMainOnce()
            } else {
                checkLocationAndFetch()
            }
        } else {
            checkLocationAndFetch()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        AppLogger.instance.writeLog("IntroActivity::onActivityResult(): $requestCode | $resultCode")
        // Only a cancelled result for request code 105 is handled. Every other result is just
        // logged.
        if (requestCode == 105 && resultCode == Activity.RESULT_CANCELED) {
            showLocationDialog()
        }
    }

    override fun onResume() {
        super.onResume()
        isInBackground = false
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        isInBackground = true
    }

    override fun onStart() {
        super.onStart()
        // EventBus throws if the same subscriber registers twice, hence the check before
        // registering.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        if (shouldRecheckPermission) {
            shouldRecheckPermission = false
            // Without the permission, this still tries a cached location, and a null location
            // leads to the dialog. With it, the full check runs again.
            if (!CommonUtils.hasLocationPermission(this)) {
                requestLastLocation()
            } else {
                checkLocationAndFetch()
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Unregistering here means VisibleFlag and Counter events posted while the activity is
        // stopped are not delivered to it.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    override fun onCoordinatesResolved(status: Boolean, latitude: String, longitude: String) {
        if (status) {
            fetchApiData()
        } else {
            findViewById<ProgressBar>(R.id.progressBar_main).visibility = View.GONE
            Toast.makeText(this, getString(R.string.error_occurred), Toast.LENGTH_SHORT).show()
            showLocationDialog()
        }
    }

    companion object {
        /**
         * Held in the companion object, so the flag is shared by every IntroActivity instance
         * rather than kept per instance.
         */
        private var isInBackground: Boolean = false
    }
}
