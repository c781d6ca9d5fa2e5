/*
 * Pairs one time value, kept as an unparsed String, with its Data block. Each element of the
 * timeseries array becomes one instance.
 */
package com.bradania.bh.weather.Models.yrno;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Timeseries {

    @SerializedName("time")
    @Expose
    private String time;

    @SerializedName("data")
    @Expose
    private Data data;

    public Data getData() {
        return data;
    }

    public String getTime() {
        return time;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public void setTime(String time) {
        this.time = time;
    }

    @Override
    public String toString() {
        // Data has no toString override, so the data part prints Object's class-name-and-hash
        // form, or null when unset.
        return "Timeseries{" +
                "time='" + time + '\'' +
                ", data=" + data +
                '}';
    }
}
