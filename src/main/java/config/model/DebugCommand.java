/*
 * Aims a debug command at particular apps and devices by listing package names and unique ids. The
 * two checks treat an absent list in opposite ways: with no app list no app matches, while with no
 * id list every device matches.
 */
package config.model;

import android.content.Context;

import app.prefs.SdkPreferences;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Arrays;
import java.util.List;

public class DebugCommand {

    @SerializedName("appIds")
    @Expose
    private List<String> appIds = null;

    @SerializedName("uniqueIds")
    @Expose
    private List<String> uniqueIds = null;

    public List<String> getAppIds() {
        return appIds;
    }

    public boolean isForThisApp(Context context) {

        if (getAppIds() == null || getAppIds().isEmpty()) {
            return false;
        }

        final String PACK_NAME = context.getApplicationContext().getPackageName();

        for (String item : getAppIds()) {
            if (item != null && item.contentEquals(PACK_NAME)) {
                return true;
            }
        }

        return false;
    }

    public List<String> getUniqueIds() {
        return uniqueIds;
    }

    public boolean isForThisDevice(Context context) {
        if (getUniqueIds() == null || getUniqueIds().isEmpty()) {
            return true;
        }

        // The device id comes from SdkPreferences and is compared exactly against each non-null
        // entry.
        String deviceId = SdkPreferences.getInstance(context).getUniqueId();

        for (String item : getUniqueIds()) {
            if (item != null && item.contentEquals(deviceId)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public String toString() {
        // Each list is wrapped in a one-element array, so appIds [a, b] prints as [[a, b]] and a
        // null list prints as [null].
        return "DebugCmd{" +
                "appIds=" + Arrays.toString(new List[]{appIds}) +
                ", uniqueIds=" + Arrays.toString(new List[]{uniqueIds}) +
                '}';
    }
}
