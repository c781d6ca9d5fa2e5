/*
 * Gson model holding the twelve-hour symbol_code string, which is readable but set only by
 * deserialization.
 */
package app.weather.forecast2

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Symbol12HoursSummary {
    @SerializedName("symbol_code")
    @Expose
    var symbolCode: String? = null
        private set


}
