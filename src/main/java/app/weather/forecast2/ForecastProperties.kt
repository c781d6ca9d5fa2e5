/*
 * Gson model that holds the forecast timeseries list; meta is private, so only timeseries is read
 * from outside.
 */
package app.weather.forecast2

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ForecastProperties {
    @SerializedName("meta")
    @Expose
    private var meta: ForecastMeta? =null

    /**
     * This is null, not an empty list, when the key is absent.
     */
    @SerializedName("timeseries")
    @Expose
    var timeseries: List<TimeseriesEntry>? = null
        private set


}
