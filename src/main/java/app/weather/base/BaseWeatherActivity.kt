/*
 * Turns the shared view model's LiveData results into app state, saved data and events: IP
 * location, city search features, air quality, combined weather plus air quality, and forecast. A
 * subclass calls observeAll with a lifecycle owner. Each success branch writes fields of the
 * global AppState object and stores data in Hawk. The branches also post EventBus messages or call
 * the open hooks that subclasses override. Empty results are ignored everywhere, and error
 * branches report failure through the hooks or through IndexHolder and VisibleFlag events.
 */
package app.weather.base

import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.orhanobut.hawk.Hawk
import com.bradania.bh.weather.ui.main.viewmodel.SharedActivityViewModel
import com.bradania.bh.weather.utils.AppLogger
import com.bradania.bh.weather.utils.CommonUtils
import app.state.AppState
import app.weather.IndexHolder
import app.weather.Result
import app.weather.VisibleFlag
import app.weather.airquality.AirQualityResponse
import app.weather.forecast2.ForecastResponse
import org.greenrobot.eventbus.EventBus

abstract class BaseWeatherActivity : AppCompatActivity() {

    /**
     * Resolved only when sharedViewModel is first read, and scoped to this activity, so every
     * observer below reads the same view model instance.
     */
    private val viewModelDelegate: Lazy<SharedActivityViewModel> = viewModels()

    val sharedViewModel: SharedActivityViewModel
        get() = viewModelDelegate.value
    override fun onDestroy() {
        // Persists the whole AppState object under the same key the success branches use, and does
        // so before the superclass tears the activity down.
        Hawk.put("APP_STATE_SERIALIZED", AppState)
        super.onDestroy()
    }

    /**
     * Each hook does nothing by default; subclasses override them. The error argument stays empty
     * on success.
     */
    open fun onGeoLocationCompleted(
        success: Boolean,
        city: String,
        latitude: String,
        longitude: String,
        error: String = "",
    ) {
    }

    open fun onFeaturesReceived(success: Boolean, features: JsonArray?) {}

    open fun onCoordinatesResolved(
        success: Boolean,
        latitude: String,
        longitude: String,
    ) {
    }

    /**
     * Calling this again for the same owner replaces earlier observers instead of stacking
     * duplicates, because each step first removes that owner's observers.
     */
    fun observeAll(owner: LifecycleOwner) {
        observeWeatherAndWaqi(owner)
        observeWaqi(owner)
        observeYrno(owner)
        observeLocation(owner)
        observeGeoFeatures(owner)
    }

    private fun observeLocation(owner: LifecycleOwner) {
        sharedViewModel.ipInfoLiveData.removeObservers(owner)
        sharedViewModel.ipInfoLiveData.observe(owner) { result ->
            when (result) {
                is Result.Empty -> {}
                is Result.Success -> {
                    val cityName: String = result.data.city ?: ""
                    // Falls back to zero coordinates when the response has no location
                    val locationRaw = result.data.loc?.split(",") ?: listOf("0.0000", "0.0000")
                    val lat = locationRaw[0].toString()
                    val lon = locationRaw[1].toString()

                    AppState.latitude = lat
                    AppState.longitude = lon

                    onGeoLocationCompleted(true, cityName, lat, lon)
                }

                is Result.Error -> {
                    // On failure AppState coordinates are left as they were; only the error
                    // message carries information.
                    onGeoLocationCompleted(success = false, city = "", "", "", result.errorMessage)
                }
            }
        }
    }

    private fun observeGeoFeatures(owner: LifecycleOwner) {
        sharedViewModel.cityLocationLiveData.removeObservers(owner)
        sharedViewModel.cityLocationLiveData.observe(owner) { result ->
            when (result) {
                is Result.Empty -> {}
                is Result.Success -> {
                    // A missing "features" key, an empty array or a missing "center" all land in
                    // the catch. In that case onFeaturesReceived may already have been called with
                    // success true before onCoordinatesResolved reports false.
                    try {
                        val features = result.data.getAsJsonArray("features")
                        onFeaturesReceived(true, features)

                        val lon = features[0].asJsonObject.get(
                            "center"
                        ).asJsonArray
                        // The center array's first element goes to latFetched and its second to
                        // lonFetched. The call below passes them swapped. A center of [17.2, 44.1]
                        // therefore reaches the hook as latitude "44.1" and longitude "17.2".
                        val latFetched = lon[0].asDouble
                        val lonFetched = lon[1].asDouble

                        onCoordinatesResolved(
                            true,
                            lonFetched.toString(),
                            latFetched.toString()
                        )
                    } catch (e: Exception) {
                        onCoordinatesResolved(
                            false,
                            "",
                            ""
                        )
                        e.printStackTrace()
                    }
                }

                is Result.Error -> {
                    // On an error result both hooks report failure, coordinates first and features
                    // second, the reverse of the success order.
                    onCoordinatesResolved(
                        false,
                        "",
                        ""
                    )
                    onFeaturesReceived(false, null)
                }
            }
        }
    }

    private fun observeWaqi(owner: LifecycleOwner) {
        sharedViewModel.waqiLiveData.removeObservers(owner)
        sharedViewModel.waqiLiveData.observe(owner) { result ->
            when (result) {
                is Result.Empty -> {}
                is Result.Success -> {
                    // The finally block posts a default IndexHolder after both a good parse and a
                    // caught parse failure.
                    try {
                        //AQI
                        try {
                            // The JSON is turned back into text and parsed into AirQualityResponse
                            // before it is stored in AppState and Hawk.
                            AppState.airQuality = Gson().fromJson(
                                result.data.toString(),
                                AirQualityResponse::class.java
                            )

                            Hawk.put("LATEST_WAQI_OBJ", AppState.airQuality)
                            AppLogger.writeLog(
                                "! setupWaqiObserver()::DATA FROM SERVER"
                            )

                            // AppState is saved only after airQuality is replaced, so the stored
                            // copy includes the new reading.
                            Hawk.put("APP_STATE_SERIALIZED", AppState)
                        } catch (e: Exception) {
                            AppLogger.logThrowable(e)
                            AppLogger.logException(e,this)
                        }
                    } finally {
                        EventBus.getDefault().post(IndexHolder())
                    }
                }

                is Result.Error -> {
                    AppLogger.writeLog("@ setupWaqiObserver::Error")
                    AppLogger.writeLog(result.errorMessage)
                    // Errors post index 1; the success path posts the default IndexHolder.
                    EventBus.getDefault().post(IndexHolder(index = 1))
                }
            }
        }
    }

    private fun observeWeatherAndWaqi(
        owner: LifecycleOwner
    ) {
        sharedViewModel.weatherLiveData.removeObservers(owner)

        sharedViewModel.weatherLiveData.observe(owner) { result ->
            when (result) {
                is Result.Empty -> {}
                is Result.Success -> {
                    // The forecast is stamped with the fetch time and the current city name. If
                    // yrno is null, the stamping is skipped and AppState.weatherData becomes null.
                    val currentTime = System.currentTimeMillis()
                    val yrno = result.data.yrno


                    yrno?.geometry?.sequence = currentTime
                    yrno?.geometry?.label = AppState.cityName

                    // Save latest YRNO object
                    AppState.weatherData = yrno

                    Hawk.put("LATEST_YRNO_OBJ", yrno)
                   try {
                           // Gson returns null for a null input string, so a response without aqi
                           // clears AppState.airQuality rather than throwing.
                           AppState.airQuality = Gson().fromJson(
                               result.data.aqi?.toString(),
                               AirQualityResponse::class.java
                           )

                           Hawk.put("LATEST_WAQI_OBJ", AppState.airQuality)

                   } catch (e: Exception) {
                       AppLogger.logThrowable(e)
                       AppLogger.logToCrashlytics(e)
                   }
                    AppLogger.writeLog(
                        "! setupWeatherAndWaqiObserver()::DATA FROM SERVER"
                    )
                    // Saved after both weatherData and airQuality are updated, so one snapshot
                    // holds both.
                    Hawk.put("APP_STATE_SERIALIZED", AppState)

                    // Listeners get a refresh event and a visible flag. Then the activity is
                    // passed as context for the air alert notification.
                    EventBus.getDefault().post(IndexHolder())
                    EventBus.getDefault().post(VisibleFlag(true))

                    CommonUtils.showAirAlertNotification(this)

                }

                is Result.Error -> {
                    AppLogger.writeLog("@ setupWeatherAndWaqiObserver::Error")
                    AppLogger.writeLog(result.errorMessage)
                    EventBus.getDefault().post(IndexHolder(index = 1))
                    // Errors hide the dependent views through VisibleFlag(false).
                    EventBus.getDefault().post(VisibleFlag(false))

                }
            }
        }
    }

    private fun observeYrno(owner: LifecycleOwner) {
        sharedViewModel.yrnoLiveData.removeObservers(owner)
        // Each call registers a new YrnoObserverYrno instance.
        sharedViewModel.yrnoLiveData.observe(owner, YrnoObserverYrno())
    }


    /**
     * A nested, non-inner class, so it holds no activity reference and writes to AppState and Hawk
     * directly. Unlike the combined weather observer, its success path neither saves AppState nor
     * posts events; only errors post a default IndexHolder. A null value falls through to the else
     * branch.
     */
    class YrnoObserverYrno : Observer<Result<ForecastResponse>> {
        override fun onChanged(value: Result<ForecastResponse>?) {
            when (value) {
                is Result.Success -> {
                    val currentTime = System.currentTimeMillis()
                    value.data.geometry?.sequence = currentTime
                    value.data.geometry?.label = AppState.cityName
                    AppState.weatherData = value.data
                    Hawk.put("LATEST_YRNO_OBJ", value.data)
                    AppLogger.writeLog("! setupYrnoObserver -> DATA FROM SERVER")
                }

                is Result.Error -> {
                    AppLogger.writeLog("@ setupYrnoObserver::onFailure")
                    AppLogger.writeLog(value.errorMessage)
                    EventBus.getDefault().post(IndexHolder())
                }

                else -> Unit
            }
        }
    }
}
