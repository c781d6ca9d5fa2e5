/*
 * Root Gson model of the forecast reply, linking geometry and properties; properties.timeseries
 * leads to the per-step data.
 */
package app.weather.forecast2

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ForecastResponse {
    @SerializedName("type")
    @Expose
    var type: String? = null
        private set

    /**
     * Unlike the other fields, geometry has a public setter.
     */
    @SerializedName("geometry")
    @Expose
    var geometry: Geometry? = null

    @SerializedName("properties")
    @Expose
    var properties: ForecastProperties? = null
        private set

    /**
     * Geometry and ForecastProperties define no toString, so those parts print as default object
     * identities.
     */
    override fun toString(): String {
        return "Yrno(type=$type, geometry=$geometry, properties=$properties)"
    }


}
