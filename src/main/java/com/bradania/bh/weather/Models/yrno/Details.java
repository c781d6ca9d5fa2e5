/*
 * Receives the thirteen float readings Gson maps from a JSON details object: sea-level air
 * pressure, air and dew-point temperature, total, high, low and medium cloud fraction, fog
 * fraction, relative humidity, clear-sky ultraviolet index, wind direction, wind speed and gust
 * speed. Each field is a boxed Float, so a key missing from the JSON leaves it null rather than 0,
 * and unboxing it into a float throws NullPointerException. The getters and setters only read and
 * write the field; they do not convert, clamp or check ranges.
 */
package com.bradania.bh.weather.Models.yrno;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Details {

    /**
     * The SerializedName strings must match the JSON keys exactly. Renaming a Java field has no
     * effect on parsing, but changing an annotation value leaves that field null.
     */
    @SerializedName("air_pressure_at_sea_level")
    @Expose
    private Float airPressureAtSeaLevel;

    @SerializedName("air_temperature")
    @Expose
    private Float airTemperature;

    /**
     * The four cloud fractions are separate keys. The code does not relate the total to the high,
     * low and medium parts, so each one may be present or absent on its own.
     */
    @SerializedName("cloud_area_fraction")
    @Expose
    private Float cloudAreaFraction;

    @SerializedName("cloud_area_fraction_high")
    @Expose
    private Float cloudAreaFractionHigh;

    @SerializedName("cloud_area_fraction_low")
    @Expose
    private Float cloudAreaFractionLow;

    @SerializedName("cloud_area_fraction_medium")
    @Expose
    private Float cloudAreaFractionMedium;

    @SerializedName("dew_point_temperature")
    @Expose
    private Float dewPointTemperature;

    @SerializedName("fog_area_fraction")
    @Expose
    private Float fogAreaFraction;

    @SerializedName("relative_humidity")
    @Expose
    private Float relativeHumidity;

    @SerializedName("ultraviolet_index_clear_sky")
    @Expose
    private Float ultravioletIndexClearSky;

    /**
     * Direction and speeds arrive as plain floats with no unit attached. Units holds a String
     * under each of these same keys.
     */
    @SerializedName("wind_from_direction")
    @Expose
    private Float windFromDirection;

    @SerializedName("wind_speed")
    @Expose
    private Float windSpeed;

    @SerializedName("wind_speed_of_gust")
    @Expose
    private Float windSpeedOfGust;

    /**
     * Returns the stored Float as is, including null. Every getter below works the same way.
     */
    public Float getAirPressureAtSeaLevel() {
        return airPressureAtSeaLevel;
    }

    public Float getAirTemperature() {
        return airTemperature;
    }

    public Float getCloudAreaFraction() {
        return cloudAreaFraction;
    }

    public Float getCloudAreaFractionHigh() {
        return cloudAreaFractionHigh;
    }

    public Float getCloudAreaFractionLow() {
        return cloudAreaFractionLow;
    }

    public Float getCloudAreaFractionMedium() {
        return cloudAreaFractionMedium;
    }

    public Float getDewPointTemperature() {
        return dewPointTemperature;
    }

    public Float getFogAreaFraction() {
        return fogAreaFraction;
    }

    public Float getRelativeHumidity() {
        return relativeHumidity;
    }

    public Float getUltravioletIndexClearSky() {
        return ultravioletIndexClearSky;
    }

    public Float getWindFromDirection() {
        return windFromDirection;
    }

    public Float getWindSpeed() {
        return windSpeed;
    }

    public Float getWindSpeedOfGust() {
        return windSpeedOfGust;
    }

    /**
     * Setters replace the value without validation and accept null, which then reads back
     * unchanged through the matching getter.
     */
    public void setAirPressureAtSeaLevel(Float airPressureAtSeaLevel) {
        this.airPressureAtSeaLevel = airPressureAtSeaLevel;
    }

    public void setAirTemperature(Float airTemperature) {
        this.airTemperature = airTemperature;
    }

    public void setCloudAreaFraction(Float cloudAreaFraction) {
        this.cloudAreaFraction = cloudAreaFraction;
    }

    public void setCloudAreaFractionHigh(Float cloudAreaFractionHigh) {
        this.cloudAreaFractionHigh = cloudAreaFractionHigh;
    }

    public void setCloudAreaFractionLow(Float cloudAreaFractionLow) {
        this.cloudAreaFractionLow = cloudAreaFractionLow;
    }

    public void setCloudAreaFractionMedium(Float cloudAreaFractionMedium) {
        this.cloudAreaFractionMedium = cloudAreaFractionMedium;
    }

    public void setDewPointTemperature(Float dewPointTemperature) {
        this.dewPointTemperature = dewPointTemperature;
    }

    public void setFogAreaFraction(Float fogAreaFraction) {
        this.fogAreaFraction = fogAreaFraction;
    }

    public void setRelativeHumidity(Float relativeHumidity) {
        this.relativeHumidity = relativeHumidity;
    }

    public void setUltravioletIndexClearSky(Float ultravioletIndexClearSky) {
        this.ultravioletIndexClearSky = ultravioletIndexClearSky;
    }

    public void setWindFromDirection(Float windFromDirection) {
        this.windFromDirection = windFromDirection;
    }

    public void setWindSpeed(Float windSpeed) {
        this.windSpeed = windSpeed;
    }

    public void setWindSpeedOfGust(Float windSpeedOfGust) {
        this.windSpeedOfGust = windSpeedOfGust;
    }

}
