/*
 * Pairs a package identifier with a numeric wakeup value, read from the JSON keys "appId" and
 * "value". General.getPackageAlarmWakeupInterval returns the first entry whose appId equals the
 * package name it is given.
 */
package com.bradania.android.sdk.Models.Config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AlarmWakeupIntervalPerApp {

    @Expose
    @SerializedName("appId")
    private String appId;
    @Expose
    @SerializedName("value")
    private Long value;

    public String getAppId() {
        return appId;
    }

    public Long getValue() {
        return value;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setValue(Long value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "AlarmWakeupIntervalPerApp{" +
                "appId='" + appId + '\'' +
                ", value=" + value +
                '}';
    }
}
