/*
 * Gson wrapper that unwraps the details object of an instant forecast period.
 */
package app.weather.forecast2

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class DetailsWrapper {
    @SerializedName("details")
    @Expose
    var details: InstantDetails? = null
        private set


}
