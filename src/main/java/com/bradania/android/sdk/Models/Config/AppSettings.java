/*
 * Holds per-app tuning values read from JSON. Every field is boxed and starts as null, so an
 * absent key can be told apart from an explicit zero. allowForAppId decides whether these settings
 * apply to the running app.
 */
package com.bradania.android.sdk.Models.Config;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AppSettings {
    @Expose
    @SerializedName("appIds")
    public List<String> appIds = null;
    @Expose
    @SerializedName("fusedLocationRequestInterval")
    public Long fusedLocationRequestInterval = null;
    @Expose
    @SerializedName("expectedCollectionTimeSec")
    public Integer expectedCollectionTimeSec = null;
    @Expose
    @SerializedName("maxCollectionTimeSec")
    public Integer maxCollectionTimeSec = null;
    @Expose
    @SerializedName("maxValidLocationTime")
    public Integer maxValidLocationTime = null;
    @Expose
    @SerializedName("maxWorkerSessionTime")
    public Integer maxWorkerSessionTime = null;

    /**
     * Returns false when appIds is null or empty, so settings without a list apply to no app.
     * Otherwise it returns true on the first non-null entry equal to the application context's
     * package name; for example, appIds ["a.b", null] matches only "a.b".
     */
    public boolean allowForAppId(Context ctx) {
        if (appIds == null || appIds.isEmpty()) {
            return false;
        }
        String curentPackageName = ctx.getApplicationContext().getPackageName();
        for (String packageName : appIds) {
            if (packageName != null && packageName.contentEquals(curentPackageName)) {
                return true;
            }
        }
        return false;
    }
}
