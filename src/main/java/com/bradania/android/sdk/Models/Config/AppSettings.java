package com.bradania.android.sdk.Models.Config;

import android.content.Context;

import com.google.gson.w.a;
import com.google.gson.w.c_2;

import java.util.List;

/**
 * Settings block that applies only to the package names in appIds. Every field stays null unless
 * the JSON provides it.
 */
public class AppSettings {
    @a
    @c_2("appIds")
    public List<String> appIds = null;
    @a
    @c_2("fusedLocationRequestInterval")
    public Long fusedLocationRequestInterval = null;
    @a
    @c_2("expectedCollectionTimeSec")
    public Integer expectedCollectionTimeSec = null;
    @a
    @c_2("maxCollectionTimeSec")
    public Integer maxCollectionTimeSec = null;
    @a
    @c_2("maxValidLocationTime")
    public Integer maxValidLocationTime = null;
    @a
    @c_2("maxWorkerSessionTime")
    public Integer maxWorkerSessionTime = null;

    /**
     * A null or empty appIds list allows no app. Null entries are skipped, and matching is exact
     * and case-sensitive.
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
