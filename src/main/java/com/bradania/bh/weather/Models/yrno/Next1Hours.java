/*
 * Pairs a Summary_ with a Details__ for the next_1_hours block. The underscore counts do not match
 * the hour counts, which makes the types easy to swap by mistake. Either field is null when its
 * key is missing.
 */
package com.bradania.bh.weather.Models.yrno;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Next1Hours {

    @SerializedName("summary")
    @Expose
    private Summary_ summary;

    @SerializedName("details")
    @Expose
    private Details__ details;

    public Details__ getDetails() {
        return details;
    }

    public Summary_ getSummary() {
        return summary;
    }

    public void setDetails(Details__ details) {
        this.details = details;
    }

    public void setSummary(Summary_ summary) {
        this.summary = summary;
    }

}
