/*
 * Pairs an app id with a mobile data limit; Config keeps a list of these entries. The limit is
 * boxed, so it is null when the JSON omits it.
 */
package config.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class MaxMobileMBPerApp {

    @SerializedName("appId")
    @Expose
    private String appId;

    @SerializedName("limit")
    @Expose
    private Long limit;

    public String getAppId() {
        return appId;
    }

    public Long getLimit() {
        return limit;
    }

    @Override
    public String toString() {
        return "MaxMobileMBPerApp{" +
                "appId='" + appId + '\'' +
                ", limit=" + limit +
                '}';
    }
}
