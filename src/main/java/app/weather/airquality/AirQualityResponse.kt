/*
 * Top-level Gson envelope for the air-quality reply; callers read data, while status stays
 * private.
 */
package app.weather.airquality

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class AirQualityResponse {
    @SerializedName("status")
    @Expose
    private var status: String? = null

    @SerializedName("data")
    @Expose
    var data: AirQualityData? = null
        private set


}
