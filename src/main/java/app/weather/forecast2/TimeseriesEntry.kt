/*
 * One forecast step: the raw, unparsed time string and its ForecastPeriods data, each null when
 * its key is missing.
 */
package app.weather.forecast2

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class TimeseriesEntry {
    @SerializedName("time")
    @Expose
    var time: String? = null
        private set

    @SerializedName("data")
    @Expose
    var data: ForecastPeriods? = null
        private set


}
