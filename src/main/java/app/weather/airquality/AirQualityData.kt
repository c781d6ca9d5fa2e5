/*
 * Gson model of an air-quality payload's data object; only aqi and city can be read from outside,
 * and the other nested blocks are private with no accessors.
 */
package app.weather.airquality

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class AirQualityData {
    @SerializedName("aqi")
    @Expose
    var aqi: Double? =null
        private set

    @SerializedName("idx")
    @Expose
    private var idx: Double? = null

    /**
     * Typed List<*>, so Gson fills the list with untyped default values, such as maps for JSON
     * objects.
     */
    @SerializedName("attributions")
    @Expose
    private var attributions: List<*>? = null

    @SerializedName("city")
    @Expose
    var city: City? =null
        private set

    /**
     * The JSON key dominentpol is matched exactly as spelled here.
     */
    @SerializedName("dominentpol")
    @Expose
    private var dominentPollutant: String? =null

    @SerializedName("iaqi")
    @Expose
    private var iaqi: Iaqi? = null

    @SerializedName("time")
    @Expose
    private var time: TimeInfo? = null

    @SerializedName("debug")
    @Expose
    private var debug: DebugInfo? = null


}
