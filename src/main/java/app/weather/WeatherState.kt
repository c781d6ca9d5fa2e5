package app.weather

import app.weather.forecast2.ForecastResponse
import com.google.gson.JsonObject

/**
 * Both fields are non-null and reassignable; waqi stays untyped JSON.
 */
class WeatherState(var waqi: JsonObject, var ynro: ForecastResponse)
