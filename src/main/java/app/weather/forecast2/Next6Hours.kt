/*
 * Gson model of the six-hour outlook; its summary symbol is readable, and the temperature and
 * precipitation details are private.
 */
package app.weather.forecast2

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Next6Hours {
    @SerializedName("summary")
    @Expose
    var summary: Symbol6HoursSummary? = null
        private set

    @SerializedName("details")
    @Expose
    private var details: Next6HourDetails? = null


}
