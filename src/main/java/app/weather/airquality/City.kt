/*
 * Gson model of the monitoring city; only name is readable, and geo and url stay private.
 */
package app.weather.airquality

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class City {
    @SerializedName("geo")
    @Expose
    private var geo: List<Double>? = null

    @SerializedName("name")
    @Expose
    var name: String? =null
        private set

    @SerializedName("url")
    @Expose
    private var url: String? = null
}
