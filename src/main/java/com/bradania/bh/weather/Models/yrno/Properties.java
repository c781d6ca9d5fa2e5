/*
 * Holds a meta block and the timeseries list from a JSON properties object, kept in array order.
 * The list is null, not empty, when the key is absent, so loops over getTimeseries() must check
 * for null first.
 */
package com.bradania.bh.weather.Models.yrno;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Properties {

    @SerializedName("meta")
    @Expose
    private Meta meta;

    @SerializedName("timeseries")
    @Expose
    private List<Timeseries> timeseries = null;

    public Meta getMeta() {
        return meta;
    }

    public List<Timeseries> getTimeseries() {
        return timeseries;
    }

    public void setMeta(Meta meta) {
        this.meta = meta;
    }

    public void setTimeseries(List<Timeseries> timeseries) {
        this.timeseries = timeseries;
    }

}
