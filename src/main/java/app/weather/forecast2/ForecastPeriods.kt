/*
 * Holds one timeseries step's data, split into an instant snapshot and 1-, 6- and 12-hour
 * outlooks. Any block absent from the JSON stays null, so readers must null-check each one before
 * reaching its summary or details.
 */
package app.weather.forecast2

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ForecastPeriods {
    @SerializedName("instant")
    @Expose
    var instant: DetailsWrapper? = null
        private set

    @SerializedName("next_12_hours")
    @Expose
    var next12Hours: Next12Hours? = null
        private set

    @SerializedName("next_1_hours")
    @Expose
    var next1Hours: Next1Hour? = null
        private set

    @SerializedName("next_6_hours")
    @Expose
    var next6Hours: Next6Hours? = null
        private set


}
