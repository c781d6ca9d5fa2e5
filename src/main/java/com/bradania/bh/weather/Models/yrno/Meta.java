/*
 * Holds the units object and the updated_at value from a JSON meta block. updatedAt stays a raw
 * String, so any date parsing is left to callers.
 */
package com.bradania.bh.weather.Models.yrno;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Meta {

    @SerializedName("units")
    @Expose
    private Units units;

    @SerializedName("updated_at")
    @Expose
    private String updatedAt;

    public Units getUnits() {
        return units;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUnits(Units units) {
        this.units = units;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

}
