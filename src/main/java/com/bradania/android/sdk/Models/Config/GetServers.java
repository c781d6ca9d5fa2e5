/*
 * Holds a URL together with the packages allowed to receive it. getUrl hands the URL only to those
 * packages. Every other app gets null, and so does every app when appIds is empty or missing.
 */
package com.bradania.android.sdk.Models.Config;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GetServers {

    @Expose
    @SerializedName("url")
    private String url = null;
    @Expose
    @SerializedName("appIds")
    private List<String> appIds = null;

    /**
     * Exact match of the application context's package name against the non-null entries.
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
     * A null result can mean the package is not listed or that url itself is null.
     * Config.getServersUrl treats both cases as no URL.
     */
    public String getUrl(Context ctx) {
        if (!allowForAppId(ctx)) {
            return null;
        }
        return url;

    }

    @Override
    public String toString() {
        return "GetServers{" +
                "url='" + url + '\'' +
                ", appIds=" + appIds +
                '}';
    }
}
