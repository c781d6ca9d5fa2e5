/*
 * Gson holder for a debug sync string, with no readable accessor.
 */
package app.weather.airquality

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class DebugInfo {
    @SerializedName("sync")
    @Expose
    private var sync: String? = null


}
