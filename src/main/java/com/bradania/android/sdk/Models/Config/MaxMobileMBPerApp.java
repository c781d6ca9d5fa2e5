package com.bradania.android.sdk.Models.Config;

import com.google.gson.w.a;
import com.google.gson.w.c_2;

/**
 * One app's entry in Config.maxMobileMBPerApp. limit is a boxed Long and stays null when the JSON
 * omits it.
 */
public class MaxMobileMBPerApp {

    @a
    @c_2("appId")
    private String appId;
    @a
    @c_2("limit")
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
