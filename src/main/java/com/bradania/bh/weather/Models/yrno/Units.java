/*
 * Holds one String per measurement key, read by Gson from a units object. Its twenty keys are
 * exactly the union of the keys mapped by Details, Details_, Details__ and Details___, so each
 * Float there has a String here under the same key. The class does no lookup or conversion:
 * callers pair a value with its string themselves by calling the getter of the same name. Any key
 * absent from the JSON leaves its field null.
 */
package com.bradania.bh.weather.Models.yrno;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Units {

    /**
     * Fields run in alphabetical key order, not grouped by the details class that uses each key.
     * That keeps the field, getter and setter lists easy to match against one another.
     */
    @SerializedName("air_pressure_at_sea_level")
    @Expose
    private String airPressureAtSeaLevel;

    @SerializedName("air_temperature")
    @Expose
    private String airTemperature;

    /**
     * air_temperature_max and air_temperature_min match only Details___. Details has just
     * air_temperature.
     */
    @SerializedName("air_temperature_max")
    @Expose
    private String airTemperatureMax;

    @SerializedName("air_temperature_min")
    @Expose
    private String airTemperatureMin;

    /**
     * The four cloud fraction entries are separate, so the total and the high, low and medium
     * parts can each have their own string or be null independently.
     */
    @SerializedName("cloud_area_fraction")
    @Expose
    private String cloudAreaFraction;

    @SerializedName("cloud_area_fraction_high")
    @Expose
    private String cloudAreaFractionHigh;

    @SerializedName("cloud_area_fraction_low")
    @Expose
    private String cloudAreaFractionLow;

    @SerializedName("cloud_area_fraction_medium")
    @Expose
    private String cloudAreaFractionMedium;

    /**
     * dew_point_temperature and air_temperature get separate strings even though Details maps
     * both.
     */
    @SerializedName("dew_point_temperature")
    @Expose
    private String dewPointTemperature;

    @SerializedName("fog_area_fraction")
    @Expose
    private String fogAreaFraction;

    /**
     * The three precipitation amount keys appear in both Details__ and Details___, so one String
     * here covers the amount in either window type.
     */
    @SerializedName("precipitation_amount")
    @Expose
    private String precipitationAmount;

    @SerializedName("precipitation_amount_max")
    @Expose
    private String precipitationAmountMax;

    @SerializedName("precipitation_amount_min")
    @Expose
    private String precipitationAmountMin;

    /**
     * probability_of_precipitation is mapped in Details_, Details__ and Details___, and this
     * single entry serves all three.
     */
    @SerializedName("probability_of_precipitation")
    @Expose
    private String probabilityOfPrecipitation;

    /**
     * Among the details types, probability_of_thunder appears only in Details__.
     */
    @SerializedName("probability_of_thunder")
    @Expose
    private String probabilityOfThunder;

    @SerializedName("relative_humidity")
    @Expose
    private String relativeHumidity;

    @SerializedName("ultraviolet_index_clear_sky")
    @Expose
    private String ultravioletIndexClearSky;

    /**
     * Wind direction, speed and gust are three independent strings, and nothing ties the two
     * speeds to a shared value.
     */
    @SerializedName("wind_from_direction")
    @Expose
    private String windFromDirection;

    @SerializedName("wind_speed")
    @Expose
    private String windSpeed;

    @SerializedName("wind_speed_of_gust")
    @Expose
    private String windSpeedOfGust;

    /**
     * Getters return the raw String or null. Nothing validates or normalises the text Gson stored.
     */
    public String getAirPressureAtSeaLevel() {
        return airPressureAtSeaLevel;
    }

    public String getAirTemperature() {
        return airTemperature;
    }

    public String getAirTemperatureMax() {
        return airTemperatureMax;
    }

    public String getAirTemperatureMin() {
        return airTemperatureMin;
    }

    public String getCloudAreaFraction() {
        return cloudAreaFraction;
    }

    public String getCloudAreaFractionHigh() {
        return cloudAreaFractionHigh;
    }

    public String getCloudAreaFractionLow() {
        return cloudAreaFractionLow;
    }

    public String getCloudAreaFractionMedium() {
        return cloudAreaFractionMedium;
    }

    public String getDewPointTemperature() {
        return dewPointTemperature;
    }

    public String getFogAreaFraction() {
        return fogAreaFraction;
    }

    public String getPrecipitationAmount() {
        return precipitationAmount;
    }

    public String getPrecipitationAmountMax() {
        return precipitationAmountMax;
    }

    public String getPrecipitationAmountMin() {
        return precipitationAmountMin;
    }

    public String getProbabilityOfPrecipitation() {
        return probabilityOfPrecipitation;
    }

    public String getProbabilityOfThunder() {
        return probabilityOfThunder;
    }

    public String getRelativeHumidity() {
        return relativeHumidity;
    }

    public String getUltravioletIndexClearSky() {
        return ultravioletIndexClearSky;
    }

    public String getWindFromDirection() {
        return windFromDirection;
    }

    public String getWindSpeed() {
        return windSpeed;
    }

    public String getWindSpeedOfGust() {
        return windSpeedOfGust;
    }

    /**
     * Setters overwrite without checks. Setting a string here changes no Float in the details
     * classes, because Units holds no references to them.
     */
    public void setAirPressureAtSeaLevel(String airPressureAtSeaLevel) {
        this.airPressureAtSeaLevel = airPressureAtSeaLevel;
    }

    public void setAirTemperature(String airTemperature) {
        this.airTemperature = airTemperature;
    }

    public void setAirTemperatureMax(String airTemperatureMax) {
        this.airTemperatureMax = airTemperatureMax;
    }

    public void setAirTemperatureMin(String airTemperatureMin) {
        this.airTemperatureMin = airTemperatureMin;
    }

    public void setCloudAreaFraction(String cloudAreaFraction) {
        this.cloudAreaFraction = cloudAreaFraction;
    }

    public void setCloudAreaFractionHigh(String cloudAreaFractionHigh) {
        this.cloudAreaFractionHigh = cloudAreaFractionHigh;
    }

    public void setCloudAreaFractionLow(String cloudAreaFractionLow) {
        this.cloudAreaFractionLow = cloudAreaFractionLow;
    }

    public void setCloudAreaFractionMedium(String cloudAreaFractionMedium) {
        this.cloudAreaFractionMedium = cloudAreaFractionMedium;
    }

    public void setDewPointTemperature(String dewPointTemperature) {
        this.dewPointTemperature = dewPointTemperature;
    }

    public void setFogAreaFraction(String fogAreaFraction) {
        this.fogAreaFraction = fogAreaFraction;
    }

    public void setPrecipitationAmount(String precipitationAmount) {
        this.precipitationAmount = precipitationAmount;
    }

    public void setPrecipitationAmountMax(String precipitationAmountMax) {
        this.precipitationAmountMax = precipitationAmountMax;
    }

    public void setPrecipitationAmountMin(String precipitationAmountMin) {
        this.precipitationAmountMin = precipitationAmountMin;
    }

    public void setProbabilityOfPrecipitation(String probabilityOfPrecipitation) {
        this.probabilityOfPrecipitation = probabilityOfPrecipitation;
    }

    public void setProbabilityOfThunder(String probabilityOfThunder) {
        this.probabilityOfThunder = probabilityOfThunder;
    }

    public void setRelativeHumidity(String relativeHumidity) {
        this.relativeHumidity = relativeHumidity;
    }

    public void setUltravioletIndexClearSky(String ultravioletIndexClearSky) {
        this.ultravioletIndexClearSky = ultravioletIndexClearSky;
    }

    public void setWindFromDirection(String windFromDirection) {
        this.windFromDirection = windFromDirection;
    }

    public void setWindSpeed(String windSpeed) {
        this.windSpeed = windSpeed;
    }

    public void setWindSpeedOfGust(String windSpeedOfGust) {
        this.windSpeedOfGust = windSpeedOfGust;
    }

}
