/*
 * Gson wrapper that reads the JSON key v into a private nullable Double.
 */
package app.weather.airquality

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Wind {
    @SerializedName("v")
    @Expose
    private var value: Double? = null
}
