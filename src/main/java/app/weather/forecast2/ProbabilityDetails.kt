/*
 * Gson holder for the twelve-hour precipitation probability, kept private as a nullable Float.
 */
package app.weather.forecast2

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ProbabilityDetails {
    @SerializedName("probability_of_precipitation")
    @Expose
    private var probabilityOfPrecipitation: Float? = null


}
