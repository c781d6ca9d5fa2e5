/*
 * Gson model of the twelve-hour outlook; its summary symbol is readable, and the precipitation
 * probability details are private.
 */
package app.weather.forecast2

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Next12Hours {
    @SerializedName("summary")
    @Expose
    var summary: Symbol12HoursSummary? = null
        private set

    @SerializedName("details")
    @Expose
    private var details: ProbabilityDetails? = null


}
