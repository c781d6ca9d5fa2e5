/*
 * Gson model of forecast metadata: the update time as a raw string plus the unit labels, both
 * private.
 */
package app.weather.forecast2

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ForecastMeta {
    @SerializedName("updated_at")
    @Expose
    private var updatedAt: String? = null

    @SerializedName("units")
    @Expose
    private var units: ForecastUnits? = null


}
