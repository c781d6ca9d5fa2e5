/*
 * Gson model of the unit labels that accompany forecast values, with one String per measured
 * quantity. Its JSON keys match those in InstantDetails, Next1HourDetails and Next6HourDetails,
 * where the numbers themselves arrive as Float. Every field is private with no accessor, so the
 * labels are stored but cannot be read from outside this class.
 */
package app.weather.forecast2

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ForecastUnits {
    @SerializedName("air_pressure_at_sea_level")
    @Expose
    private var airPressureAtSeaLevel: String? =null

    @SerializedName("air_temperature")
    @Expose
    private var airTemperature: String? =null

    /**
     * The max and min temperature units pair with the six-hour air temperature bounds.
     */
    @SerializedName("air_temperature_max")
    @Expose
    private var airTemperatureMax: String? =null

    @SerializedName("air_temperature_min")
    @Expose
    private var airTemperatureMin: String? =null

    /**
     * Four cloud fractions follow: the total plus the high, low and medium layers, each with its
     * own label.
     */
    @SerializedName("cloud_area_fraction")
    @Expose
    private var cloudAreaFraction: String? =null

    @SerializedName("cloud_area_fraction_high")
    @Expose
    private var cloudAreaFractionHigh: String? =null

    @SerializedName("cloud_area_fraction_low")
    @Expose
    private var cloudAreaFractionLow: String? =null

    @SerializedName("cloud_area_fraction_medium")
    @Expose
    private var cloudAreaFractionMedium: String? =null

    @SerializedName("dew_point_temperature")
    @Expose
    private var dewPointTemperature: String? =null

    @SerializedName("fog_area_fraction")
    @Expose
    private var fogAreaFraction: String? =null

    /**
     * Precipitation amount and its max and min share their keys with the one-hour and six-hour
     * details.
     */
    @SerializedName("precipitation_amount")
    @Expose
    private var precipitationAmount: String? =null

    @SerializedName("precipitation_amount_max")
    @Expose
    private var precipitationAmountMax: String? =null

    @SerializedName("precipitation_amount_min")
    @Expose
    private var precipitationAmountMin: String? =null

    @SerializedName("probability_of_precipitation")
    @Expose
    private var probabilityOfPrecipitation: String? =null

    @SerializedName("probability_of_thunder")
    @Expose
    private var probabilityOfThunder: String? =null

    @SerializedName("relative_humidity")
    @Expose
    private var relativeHumidity: String? =null

    @SerializedName("ultraviolet_index_clear_sky")
    @Expose
    private var ultravioletIndexClearSky: String? =null

    /**
     * The wind direction, speed and gust labels match the instant wind readings.
     */
    @SerializedName("wind_from_direction")
    @Expose
    private var windFromDirection: String? =null

    @SerializedName("wind_speed")
    @Expose
    private var windSpeed: String? =null

    @SerializedName("wind_speed_of_gust")
    @Expose
    private var windSpeedOfGust: String? =null


}
