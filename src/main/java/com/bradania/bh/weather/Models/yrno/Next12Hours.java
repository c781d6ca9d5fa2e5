/*
 * Pairs a Summary with a Details_ for the next_12_hours block. Both stay null when their keys are
 * missing, so a chain like getNext12Hours().getDetails() needs a null check at each step.
 */
package com.bradania.bh.weather.Models.yrno;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Next12Hours {

    @SerializedName("summary")
    @Expose
    private Summary summary;

    @SerializedName("details")
    @Expose
    private Details_ details;

    public Details_ getDetails() {
        return details;
    }

    public Summary getSummary() {
        return summary;
    }

    public void setDetails(Details_ details) {
        this.details = details;
    }

    public void setSummary(Summary summary) {
        this.summary = summary;
    }

}
