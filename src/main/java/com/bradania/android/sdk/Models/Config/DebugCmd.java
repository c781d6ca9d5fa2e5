/*
 * Targets a debug command at particular apps and devices. allowForAppId matches the running
 * package against appIds, and allowForUniqueId matches the stored unique ID against uniqueIds. The
 * two checks treat an empty list in opposite ways, so a command with no appIds applies to no app.
 */
package com.bradania.android.sdk.Models.Config;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import app.prefs.SdkPreferences;

import java.util.Arrays;
import java.util.List;

public class DebugCmd {

    @Expose
    @SerializedName("appIds")
    private List<String> appIds = null;
    @Expose
    @SerializedName("uniqueIds")
    private List<String> uniqueIds = null;

    /**
     * Returns false for a null or empty appIds list. Otherwise it returns true on the first
     * non-null entry exactly equal to the application context's package name.
     */
    public boolean allowForAppId(Context ctx) {
        if (getAppIds() == null || getAppIds().isEmpty()) {
            return false;
        }
        String curentPackageName = ctx.getApplicationContext().getPackageName();
        for (String packageName : getAppIds()) {
            if (packageName != null && packageName.contentEquals(curentPackageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The default is the opposite of allowForAppId: an empty or missing uniqueIds list allows
     * every device. Otherwise the value from SdkPreferences.getInstance(context).getUniqueId() must equal an entry exactly.
     */
    public boolean allowForUniqueId(Context context) {
        if (getUniqueIds() == null || getUniqueIds().isEmpty()) {
            return true;
        }
        String currentUniqueId = SdkPreferences.getInstance(context).getUniqueId();
        for (String uniqueId : getUniqueIds()) {
            if (uniqueId != null && uniqueId.contentEquals(currentUniqueId)) {
                return true;
            }
        }
        return false;
    }

    public List<String> getAppIds() {
        return appIds;
    }

    public List<String> getUniqueIds() {
        return uniqueIds;
    }

    @Override
    public String toString() {
        // Each list is wrapped in a one-element array, so the output gains an extra pair of
        // brackets. For example, appIds ["a.b"] prints as [[a.b]] and a null list as [null].
        return "DebugCmd{" +
                "appIds=" + Arrays.toString(new List[]{appIds}) +
                ", uniqueIds=" + Arrays.toString(new List[]{uniqueIds}) +
                '}';
    }
}
