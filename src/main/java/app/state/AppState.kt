/*
 * Holds the app's current location, forecast, air-quality data, on/off flag and locale in one
 * process-wide object, and saves or restores it through the nested Serializer. Serialization
 * writes the latitude, longitude, city name, both responses, the enabled flag and the locale. The
 * coordinates and placeNames fields are neither saved nor restored. Deserializing changes this
 * same object and returns it, so callers read the restored values straight from AppState.
 */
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

@JsonAdapter(AppState.Serializer::class)
object AppState {
    var latitude: String? = null
    var longitude: String? = null
    var cityName: String? = null
    var weatherData: ForecastResponse? = null
    var airQuality: AirQualityResponse? = null
    /**
     * Defaults to true, and restoring also falls back to true when the saved JSON has no enabled
     * key.
     */
    var enabled = true
    var locale: Locale = Locale.ENGLISH
    var coordinates: HashMap<String, GeoLocation>? = null
    var placeNames: List<String>? = null

    /**
     * Copies seven fields from the given state, while coordinates and placeNames keep their
     * current values.
     */
    fun copyFrom(other: AppState) {
        latitude = other.latitude
        longitude = other.longitude
        cityName = other.cityName
        weatherData = other.weatherData
        airQuality = other.airQuality
        enabled = other.enabled
        locale = other.locale
    }

    /**
     * Gson skips an object's fields (they are static), so the saved state (Hawk
     * "APP_STATE_SERIALIZED") is written field by field, and reading it back restores this object.
     * The stored keys keep their earlier names: cityName, countryName and timeZone hold the
     * latitude, the longitude and the city name.
     */
    class Serializer : JsonSerializer<AppState>, JsonDeserializer<AppState> {
        /**
         * Reads the object's own fields rather than src, and because AppState is a single object
         * both refer to the same instance.
         */
        override fun serialize(src: AppState, type: Type, ctx: JsonSerializationContext): JsonElement =
            JsonObject().apply {
                addProperty("cityName", latitude)
                addProperty("countryName", longitude)
                addProperty("timeZone", cityName)
                add("weatherData", ctx.serialize(weatherData))
                add("airQuality", ctx.serialize(airQuality))
                addProperty("enabled", enabled)
                // The locale is stored as a BCP 47 language tag, so Locale.ENGLISH is written as
                // en.
                addProperty("locale", locale.toLanguageTag())
            }

        override fun deserialize(json: JsonElement, type: Type, ctx: JsonDeserializationContext): AppState {
            val o = json.asJsonObject
            // Returns null for a missing key or a JSON null, so absent text fields are restored as
            // null.
            fun text(key: String) = o.get(key)?.takeUnless { it.isJsonNull }?.asString
            latitude = text("cityName")
            longitude = text("countryName")
            cityName = text("timeZone")
            weatherData = ctx.deserialize(o.get("weatherData"), ForecastResponse::class.java)
            airQuality = ctx.deserialize(o.get("airQuality"), AirQualityResponse::class.java)
            enabled = o.get("enabled")?.asBoolean ?: true
            // A missing or null locale falls back to English.
            locale = text("locale")?.let { Locale.forLanguageTag(it) } ?: Locale.ENGLISH
            return AppState
        }
    }
}
