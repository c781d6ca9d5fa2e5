/*
 * Gson model of one-hour precipitation amounts with their min and max bounds, plus precipitation
 * and thunder probabilities, all private nullable Floats with no accessors.
 */
package app.weather.forecast2

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Next1HourDetails {
    @SerializedName("precipitation_amount")
    @Expose
    private var precipitationAmount: Float? = null

    @SerializedName("precipitation_amount_max")
    @Expose
    private var precipitationAmountMax: Float? = null

    @SerializedName("precipitation_amount_min")
    @Expose
    private var precipitationAmountMin: Float? = null

    /**
     * The matching unit labels for these probabilities arrive separately, as strings in
     * ForecastUnits.
     */
    @SerializedName("probability_of_precipitation")
    @Expose
    private var probabilityOfPrecipitation: Float? = null

    @SerializedName("probability_of_thunder")
    @Expose
    private var probabilityOfThunder: Float? = null


}
