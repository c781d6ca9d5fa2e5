/*
 * Gson model of the instantaneous weather values at one timeseries step, all nullable Floats. Only
 * air temperature, relative humidity, wind direction and wind speed have public getters; the rest
 * are private and cannot be read from outside. Any key missing from the JSON leaves its field
 * null.
 */
package app.weather.forecast2

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class InstantDetails {
    /**
     * The JSON key air_pressure_at_sea_level is stored in the shorter field airPressure.
     */
    @SerializedName("air_pressure_at_sea_level")
    @Expose
    private var airPressure: Float? = null

    @SerializedName("air_temperature")
    @Expose
    var airTemperature: Float? = null
        private set

    @SerializedName("cloud_area_fraction")
    @Expose
    private var cloudAreaFraction: Float? = null

    @SerializedName("cloud_area_fraction_high")
    @Expose
    private var cloudAreaFractionHigh: Float? = null

    @SerializedName("cloud_area_fraction_low")
    @Expose
    private var cloudAreaFractionLow: Float? = null

    @SerializedName("cloud_area_fraction_medium")
    @Expose
    private var cloudAreaFractionMedium: Float? = null

    @SerializedName("dew_point_temperature")
    @Expose
    private var dewPointTemperature: Float? = null

    @SerializedName("fog_area_fraction")
    @Expose
    private var fogAreaFraction: Float? = null

    @SerializedName("relative_humidity")
    @Expose
    var relativeHumidity: Float? = null
        private set

    @SerializedName("ultraviolet_index_clear_sky")
    @Expose
    private var ultravioletIndexClearSky: Float? = null

    /**
     * Wind direction and speed are readable, while wind gust stays private.
     */
    @SerializedName("wind_from_direction")
    @Expose
    var windFromDirection: Float? = null
        private set

    @SerializedName("wind_speed")
    @Expose
    var windSpeed: Float? = null
        private set

    @SerializedName("wind_speed_of_gust")
    @Expose
    private var windSpeedOfGust: Float? = null


}
