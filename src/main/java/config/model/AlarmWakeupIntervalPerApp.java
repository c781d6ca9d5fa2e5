/*
 * Holds one entry of the per-app alarm wakeup interval list, an app id and a value, filled by Gson
 * through the serialized names.
 */
package config.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AlarmWakeupIntervalPerApp {

    @SerializedName("appId")
    @Expose
    private String appId;

    /**
     * The value is boxed, so a missing JSON key leaves it null rather than zero.
     */
    @SerializedName("value")
    @Expose
    private Long value;

    public String getAppId() {
        return appId;
    }

    public Long getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "AlarmWakeupIntervalPerApp{" +
                "appId='" + appId + '\'' +
                ", value=" + value +
                '}';
    }
}
