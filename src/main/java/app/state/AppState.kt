package app.state

import app.weather.GeoLocation
import app.weather.airquality.AirQualityResponse
import app.weather.forecast2.ForecastResponse
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.google.gson.annotations.JsonAdapter
import java.lang.reflect.Type

import java.util.Locale

/**
 * Process-wide singleton; every field except enabled and locale stays null until something assigns
 * it.
 */
@JsonAdapter(AppState.Serializer::class)
object AppState {
    var cityName: String? = null
    var countryName: String? = null
    var timeZone: String? = null
    var weatherData: ForecastResponse? = null
    var airQuality: AirQualityResponse? = null
    var enabled = true
    var locale: Locale = Locale.ENGLISH
    var coordinates: HashMap<String, GeoLocation>? = null
    var placeNames: List<String>? = null

    fun copyFrom(other: AppState) {
        cityName = other.cityName
        countryName = other.countryName
        timeZone = other.timeZone
        weatherData = other.weatherData
        airQuality = other.airQuality
        enabled = other.enabled
        locale = other.locale
    }

    /**
     * Gson skips an object's fields (they are static), so the saved state (Hawk
     * "APP_STATE_SERIALIZED") is written field by field, and reading it back restores this object.
     */
    class Serializer : JsonSerializer<AppState>, JsonDeserializer<AppState> {
        override fun serialize(src: AppState, type: Type, ctx: JsonSerializationContext): JsonElement =
            JsonObject().apply {
                addProperty("cityName", cityName)
                addProperty("countryName", countryName)
                addProperty("timeZone", timeZone)
                add("weatherData", ctx.serialize(weatherData))
                add("airQuality", ctx.serialize(airQuality))
                addProperty("enabled", enabled)
                addProperty("locale", locale.toLanguageTag())
            }

        override fun deserialize(json: JsonElement, type: Type, ctx: JsonDeserializationContext): AppState {
            val o = json.asJsonObject
            fun text(key: String) = o.get(key)?.takeUnless { it.isJsonNull }?.asString
            cityName = text("cityName")
            countryName = text("countryName")
            timeZone = text("timeZone")
            weatherData = ctx.deserialize(o.get("weatherData"), ForecastResponse::class.java)
            airQuality = ctx.deserialize(o.get("airQuality"), AirQualityResponse::class.java)
            enabled = o.get("enabled")?.asBoolean ?: true
            locale = text("locale")?.let { Locale.forLanguageTag(it) } ?: Locale.ENGLISH
            return AppState
        }
    }
}
