/*
 * Location accuracy and timing settings with built-in defaults, scoped to listed packages. Each
 * getter returns the configured value only when the field is non-null and the running package
 * appears in appIds. Otherwise it returns the same constant the field is initialized with. An
 * unlisted app therefore always sees 100, 500, 60000, 10000 and "SC_MAIN", whatever the JSON says.
 */
package com.bradania.android.sdk.Models.Config;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LocationHelper {

    /**
     * Each initial value repeats the literal returned by its getter. If the two differ, a listed
     * app with the key absent and an unlisted app get different defaults.
     */
    @Expose
    @SerializedName("minValidAccuracy")
    private Integer minValidAccuracy = 100;
    @Expose
    @SerializedName("maxValidAccuracy")
    private Integer maxValidAccuracy = 500;
    @Expose
    @SerializedName("maxValidTimeMs")
    private Integer maxValidTimeMs = 60000;
    @Expose
    @SerializedName("locationTimeout")
    private Integer locationTimeout = 10000;

    @Expose
    @SerializedName("type")
    private String type = "SC_MAIN";

    @Expose
    @SerializedName("appIds")
    private List<String> appIds = null;

    /**
     * Returns false for a null or empty appIds list, which sends every getter to its constant.
     */
    private boolean allowForAppId(Context ctx) {
        if (getAppIds() == null || getAppIds().isEmpty()) {
            return false;
        }
        String currentPackageName = ctx.getApplicationContext().getPackageName();
        for (String packageName : getAppIds()) {
            if (packageName != null && packageName.contentEquals(currentPackageName)) {
                return true;
            }
        }

        return false;
    }

    public List<String> getAppIds() {
        return appIds;
    }

    /**
     * With appIds ["a.b"] and locationTimeout 5000, package "a.b" gets 5000 and any other package
     * gets 10000. A null field also yields 10000.
     */
    public Integer getLocationTimeout(Context ctx) {
        if (locationTimeout != null && allowForAppId(ctx)) {
            return locationTimeout;
        }
        return 10000;
    }

    /**
     * Unboxing to int is guarded by the null check on the same line.
     */
    public int getMaxAccuracy(Context ctx) {
        if (maxValidAccuracy != null && allowForAppId(ctx)) {
            return maxValidAccuracy;
        }
        return 500;
    }

    public Integer getMaxValidTimeMs(Context ctx) {
        if (maxValidTimeMs != null && allowForAppId(ctx)) {
            return maxValidTimeMs;
        }
        return 60000;
    }

    /**
     * Same rule as the other getters: 100 unless the package is listed and the field is set.
     */
    public int getMinAccuracy(Context ctx) {
        if (minValidAccuracy != null && allowForAppId(ctx)) {
            return minValidAccuracy;
        }
        return 100;
    }

    public String getType(Context ctx) {
        if (type != null && allowForAppId(ctx)) {
            return type;
        }
        return "SC_MAIN";
    }

    /**
     * maxValidAccuracy, locationTimeout and appIds are left out of the string.
     */
    @Override
    public String toString() {
        return "LocationHelper{" +
                "minValidAccuracy=" + minValidAccuracy +
                ", maxValidTimeMs=" + maxValidTimeMs +
                ", type='" + type + '\'' +
                '}';
    }
}
