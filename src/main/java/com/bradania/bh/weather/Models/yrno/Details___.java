/*
 * Holds the six figures Gson reads from the details object of a next_6_hours block: air
 * temperature max and min, a precipitation amount with max and min values, and precipitation
 * probability. Every field is a nullable Float that stays null when its key is absent, and the
 * accessors copy values in and out without checks.
 */
package com.bradania.bh.weather.Models.yrno;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Details___ {

    /**
     * Among the details types, only this one maps air_temperature_max and air_temperature_min.
     * Details has a single air_temperature instead.
     */
    @SerializedName("air_temperature_max")
    @Expose
    private Float airTemperatureMax;

    @SerializedName("air_temperature_min")
    @Expose
    private Float airTemperatureMin;

    /**
     * The precipitation keys repeat those in Details__, but the two classes are separate types, so
     * code written against one does not accept the other.
     */
    @SerializedName("precipitation_amount")
    @Expose
    private Float precipitationAmount;

    @SerializedName("precipitation_amount_max")
    @Expose
    private Float precipitationAmountMax;

    @SerializedName("precipitation_amount_min")
    @Expose
    private Float precipitationAmountMin;

    @SerializedName("probability_of_precipitation")
    @Expose
    private Float probabilityOfPrecipitation;

    public Float getAirTemperatureMax() {
        return airTemperatureMax;
    }

    public Float getAirTemperatureMin() {
        return airTemperatureMin;
    }

    public Float getPrecipitationAmount() {
        return precipitationAmount;
    }

    public Float getPrecipitationAmountMax() {
        return precipitationAmountMax;
    }

    public Float getPrecipitationAmountMin() {
        return precipitationAmountMin;
    }

    public Float getProbabilityOfPrecipitation() {
        return probabilityOfPrecipitation;
    }

    public void setAirTemperatureMax(Float airTemperatureMax) {
        this.airTemperatureMax = airTemperatureMax;
    }

    public void setAirTemperatureMin(Float airTemperatureMin) {
        this.airTemperatureMin = airTemperatureMin;
    }

    public void setPrecipitationAmount(Float precipitationAmount) {
        this.precipitationAmount = precipitationAmount;
    }

    public void setPrecipitationAmountMax(Float precipitationAmountMax) {
        this.precipitationAmountMax = precipitationAmountMax;
    }

    public void setPrecipitationAmountMin(Float precipitationAmountMin) {
        this.precipitationAmountMin = precipitationAmountMin;
    }

    public void setProbabilityOfPrecipitation(Float probabilityOfPrecipitation) {
        this.probabilityOfPrecipitation = probabilityOfPrecipitation;
    }

}
