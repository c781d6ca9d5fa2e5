/*
 * Gson model holding the one-hour symbol_code string, which is readable but set only by
 * deserialization.
 */
package app.weather.forecast2

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Symbol1HourSummary {
    @SerializedName("symbol_code")
    @Expose
    var symbolCode: String? = null
        private set


}
