package app.state

import app.weather.airquality.AirQualityResponse
import app.weather.forecast2.ForecastResponse

import java.util.Locale

/**
 * Process-wide singleton; every field except enabled and locale stays null until something assigns
 * it.
 */
object AppState {
    var cityName: String? = null
    var countryName: String? = null
    var timeZone: String? = null
    var weatherData: ForecastResponse? = null
    var airQuality: AirQualityResponse? = null
    var enabled = true
    var locale: Locale = Locale.ENGLISH

    fun copyFrom(other: AppState) {
        cityName = other.cityName
        countryName = other.countryName
        timeZone = other.timeZone
        weatherData = other.weatherData
        airQuality = other.airQuality
        enabled = other.enabled
        locale = other.locale
    }
}
