package com.bradania.bh.weather.utils

import android.content.Context
import app.state.AppState
import app.weather.Result
import app.weather.WeatherState
import app.weather.repository.MainActivityRepository
import com.bradania.bh.weather.di.providers.NetworkModule
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Fetches the forecast and the air quality for the location held in AppState (latitude,
 * longitude) off the main thread. The callback always runs, with null on any failure.
 */
class WeatherFetcher(@Suppress("UNUSED_PARAMETER") context: Context) {

    fun fetch(callback: (WeatherState?) -> Unit) {
        GlobalScope.launch(Dispatchers.IO) {
            var state: WeatherState? = null
            try {
                val lat = AppState.latitude
                val lon = AppState.longitude
                AppLogger.writeLog("WeatherFetcher::fetch(): $lat | $lon")

                if (lat != null && lon != null) {
                    val remoteApi = NetworkModule.provideRemoteApi(
                        NetworkModule.provideRetrofit(NetworkModule.provideOkHttpClient())
                    )
                    MainActivityRepository(remoteApi).getWeatherAndWaqiSync(lat, lon).collect {
                        if (it is Result.Success) state = it.data
                    }
                }
            } catch (e: Exception) {
                AppLogger.logThrowable(e)
            }
            callback(state)
        }
    }
}
