/*
 * Gson model of the forecast location, with a private type and Float coordinates.
 */
package app.weather.forecast2

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Geometry {
    @SerializedName("type")
    @Expose
    private var type: String? =null

    @SerializedName("coordinates")
    @Expose
    private var coordinates: List<Float>? = null
    var sequence: Long? =null
    var label: String? =null
}
