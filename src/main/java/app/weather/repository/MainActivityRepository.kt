/*
 * Wraps the remote calls in cold flows that run only when collected. Each flow first emits
 * Result.Empty, so a collector always sees Empty before the outcome. It then emits Result.Success
 * with the fetched data, or Result.Error after logging the exception.
 */
package app.weather.repository

import app.weather.IpInfoResponse
import app.weather.Result
import app.weather.WeatherState
import app.weather.network.RemoteApi

import com.bradania.bh.weather.utils.AppLogger
import com.bradania.bh.weather.utils.WeatherUrls

import com.google.gson.JsonObject

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

import java.util.Locale

class MainActivityRepository(private val remoteAPI: RemoteApi) {

    suspend fun getIPInfo(): Flow<Result<IpInfoResponse>> = flow {
        emit(Result.Empty)
        try {
            val ip = WeatherUrls.getGeoIpUrl()
            val data = remoteAPI.fetchIpInfo(ip)
            // The URL is logged only after the fetch succeeds, so a failed request leaves no URL
            // entry.
            AppLogger.logFormatted("getIPInfo URL-> %s", ip)
            emit(Result.Success(data))
            AppLogger.logFormatted("getIPInfo -> %s", data)
        } catch (e: Exception) {
            AppLogger.logThrowable(e)
            // Emitting from inside the catch can itself throw, for example when the downstream
            // collector throws, and that second failure is swallowed so the flow ends quietly.
            try {
                // Unlike the other two flows, this error text is fixed rather than taken from the
                // exception.
                emit(Result.Error("Something went wrong"))
            } catch (ignored: Exception) {
                // A failure while delivering the error is dropped.
            }
        }
    }

    suspend fun getLocationByCity(city: String): Flow<Result<JsonObject>> = flow {
        emit(Result.Empty)
        try {
            // Puts the city text, as given, into the {city} placeholder of the URL template.
            val cityLoc = WeatherUrls.getMaptilerCityUrl().replace("{city}", city)
            val data = remoteAPI.fetchCityLocation(cityLoc)
            AppLogger.logFormatted("getLocationByCity URL-> %s", cityLoc)
            emit(Result.Success(data))
            AppLogger.logFormatted("getLocationByCity -> %s", data)
        } catch (e: Exception) {
            AppLogger.logThrowable(e)
            try {
                emit(Result.Error(e.localizedMessage ?: "Something went wrong"))
            } catch (ignored: Exception) {
                // A failure while delivering the error is dropped.
            }
        }
    }

    fun getWeatherAndWaqiSync(lat: String, lon: String): Flow<Result<WeatherState>> = flow {
        emit(Result.Empty)
        try {
            // Formats with Locale.US so the decimal separator is always a dot, and rounds to four
            // places, so a lat of 51.50712 gives lat=51.5071. A non-numeric string throws
            // NumberFormatException, which the catch turns into Result.Error.
            val weatherUrl = String.format(
                Locale.US,
                WeatherUrls.getForecastUrl() + "compact?lat=%.4f&lon=%.4f",
                lat.toDouble(),
                lon.toDouble()
            )
            AppLogger.writeLog("getWeatherAndWaqiSync::WeatherUrl=$weatherUrl")
            val weatherData = remoteAPI.fetchWeather(weatherUrl)

            AppLogger.writeLog("getWeatherAndWaqiSync::weatherData=$weatherData")

            // Unlike the forecast URL, this one takes lat and lon unformatted, exactly as they
            // were passed in.
            val waqiUrl = WeatherUrls.getWaqiGeoUrl()
                .replace("{lat}", lat)
                .replace("{lon}", lon)

            AppLogger.writeLog("getWeatherAndWaqiSync::WaqiUrl=$waqiUrl")

            // Runs only after the forecast has arrived, and if either request fails, no Success is
            // emitted.
            val waqiData = remoteAPI.fetchAirQuality(waqiUrl)

            AppLogger.writeLog("getWeatherAndWaqiSync::waqiData=$waqiData")

            val response = WeatherState(waqiData, weatherData)
            emit(Result.Success(response))

            AppLogger.writeLog("getWeatherAndWaqiSync -> $response")
        } catch (e: Exception) {
            AppLogger.logThrowable(e)
            try {
                emit(Result.Error(e.localizedMessage ?: "Something went wrong"))
            } catch (ignored: Exception) {
                // A failure while delivering the error is dropped.
            }
        }
    }
}
