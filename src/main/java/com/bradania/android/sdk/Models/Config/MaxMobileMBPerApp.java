/*
 * Pairs a package identifier with a mobile-data limit, read from the keys "appId" and "limit".
 * Config exposes the list through getMaxMobileMBPerApp.
 */
package com.bradania.android.sdk.Models.Config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class MaxMobileMBPerApp {

    @Expose
    @SerializedName("appId")
    private String appId;
    @Expose
    @SerializedName("limit")
    private Long limit;

    public String getAppId() {
        return appId;
    }

    public Long getLimit() {
        return limit;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setLimit(Long limit) {
        this.limit = limit;
    }

    @Override
    public String toString() {
        return "MaxMobileMBPerApp{" +
                "appId='" + appId + '\'' +
                ", limit=" + limit +
                '}';
    }
}
