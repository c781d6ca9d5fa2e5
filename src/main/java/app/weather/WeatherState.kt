package app.weather

import app.weather.forecast2.ForecastResponse
import com.google.gson.JsonObject

/**
 * Both fields are non-null and reassignable; aqi stays untyped JSON.
 */
class WeatherState(var aqi: JsonObject, var yrno: ForecastResponse)
