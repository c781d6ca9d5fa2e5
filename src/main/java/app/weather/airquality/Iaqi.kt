/*
 * Gson model that groups per-measure readings, each a small wrapper whose single v value is
 * private.
 */
package app.weather.airquality

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Iaqi {
    @SerializedName("pm25")
    @Expose
    private var pm25: Pm25? = null

    /**
     * Keys t, w and wg map to the Temperature, Wind and WindGust wrappers.
     */
    @SerializedName("t")
    @Expose
    private var t: Temperature? = null

    @SerializedName("w")
    @Expose
    private var w: Wind? = null

    @SerializedName("wg")
    @Expose
    private var wg: WindGust? = null
}
