/*
 * Pairs a Summary__ with a Details___ for the next_6_hours block, the only window whose details
 * carry temperature max and min. Either field stays null when its key is missing.
 */
package com.bradania.bh.weather.Models.yrno;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Next6Hours {

    @SerializedName("summary")
    @Expose
    private Summary__ summary;

    @SerializedName("details")
    @Expose
    private Details___ details;

    public Details___ getDetails() {
        return details;
    }

    public Summary__ getSummary() {
        return summary;
    }

    public void setDetails(Details___ details) {
        this.details = details;
    }

    public void setSummary(Summary__ summary) {
        this.summary = summary;
    }

}
