/*
 * Gson model of a timestamp block that keeps s, tz and iso as strings and v as a Double, all
 * private with no accessors.
 */
package app.weather.airquality

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class TimeInfo {
    @SerializedName("s")
    @Expose
    private var s: String? =null

    @SerializedName("tz")
    @Expose
    private var tz: String? =null

    @SerializedName("v")
    @Expose
    private var value: Double? = null

    @SerializedName("iso")
    @Expose
    private var iso: String? = null


}
