/*
 * Holds the precipitation and thunder figures Gson reads from the details object of a next_1_hours
 * block: an amount with max and min values, plus probabilities of precipitation and thunder. Each
 * is a nullable Float that stays null when its key is absent.
 */
package com.bradania.bh.weather.Models.yrno;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Details__ {

    @SerializedName("precipitation_amount")
    @Expose
    private Float precipitationAmount;

    /**
     * Nothing here orders min, amount and max. The three fields are filled independently from
     * JSON, so do not assume min ≤ amount ≤ max.
     */
    @SerializedName("precipitation_amount_max")
    @Expose
    private Float precipitationAmountMax;

    @SerializedName("precipitation_amount_min")
    @Expose
    private Float precipitationAmountMin;

    @SerializedName("probability_of_precipitation")
    @Expose
    private Float probabilityOfPrecipitation;

    /**
     * Among the details types, only this one maps probability_of_thunder.
     */
    @SerializedName("probability_of_thunder")
    @Expose
    private Float probabilityOfThunder;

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

    public Float getProbabilityOfThunder() {
        return probabilityOfThunder;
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

    public void setProbabilityOfThunder(Float probabilityOfThunder) {
        this.probabilityOfThunder = probabilityOfThunder;
    }

}
