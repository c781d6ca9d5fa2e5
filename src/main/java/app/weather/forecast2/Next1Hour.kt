/*
 * Gson model of the one-hour outlook; its summary symbol is readable, and the precipitation and
 * thunder details stay private.
 */
package app.weather.forecast2

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Next1Hour {
    @SerializedName("summary")
    @Expose
    var summary: Symbol1HourSummary? = null
        private set

    @SerializedName("details")
    @Expose
    private var details: Next1HourDetails? = null


}
