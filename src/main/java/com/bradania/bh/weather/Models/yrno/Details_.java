/*
 * Holds only the probability_of_precipitation value Gson reads from a details object. A missing
 * key leaves the Float null, and the setter stores whatever it is given without checks.
 */
package com.bradania.bh.weather.Models.yrno;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Details_ {

    @SerializedName("probability_of_precipitation")
    @Expose
    private Float probabilityOfPrecipitation;

    public Float getProbabilityOfPrecipitation() {
        return probabilityOfPrecipitation;
    }

    public void setProbabilityOfPrecipitation(Float probabilityOfPrecipitation) {
        this.probabilityOfPrecipitation = probabilityOfPrecipitation;
    }

}
