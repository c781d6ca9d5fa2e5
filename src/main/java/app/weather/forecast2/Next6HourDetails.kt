/*
 * Gson model of six-hour details: air temperature bounds, precipitation amount with its bounds,
 * and precipitation probability, all private nullable Floats.
 */
package app.weather.forecast2

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Next6HourDetails {
    /**
     * Only this block carries temperature max and min; thunder probability, which the one-hour
     * details include, is absent here.
     */
    @SerializedName("air_temperature_max")
    @Expose
    private var airTemperatureMax: Float? = null

    @SerializedName("air_temperature_min")
    @Expose
    private var airTemperatureMin: Float? = null

    @SerializedName("precipitation_amount")
    @Expose
    private var precipitationAmount: Float? = null

    @SerializedName("precipitation_amount_max")
    @Expose
    private var precipitationAmountMax: Float? = null

    @SerializedName("precipitation_amount_min")
    @Expose
    private var precipitationAmountMin: Float? = null

    @SerializedName("probability_of_precipitation")
    @Expose
    private var probabilityOfPrecipitation: Float? = null


}
