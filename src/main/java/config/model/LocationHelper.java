/*
 * Location settings whose values reach only apps listed in appIds. Each getter returns the
 * configured value when it is set and the package is listed; otherwise it returns a fixed default:
 * 100 for accuracy, 60000 for the time limit and "SC_MAIN" for the type.
 */
package config.model;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LocationHelper {

    @SerializedName("minValidAccuracy")
    @Expose
    private Integer minValidAccuracy;

    @SerializedName("maxValidTimeMs")
    @Expose
    private Integer maxValidTimeMs;

    @SerializedName("type")
    @Expose
    private String type;

    @SerializedName("appIds")
    @Expose
    private List<String> appIds;

    /**
     * An empty or absent appIds list includes no app, so all three getters return their defaults.
     */
    private boolean isAppIncluded(Context context) {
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

    public int getMinValidAccuracy(Context context) {
        // Example: with minValidAccuracy 50 and the package not listed, the result is 100. A null
        // value returns 100 before the list is scanned.
        return minValidAccuracy != null && isAppIncluded(context) ? minValidAccuracy : 100;
    }

    public List<String> getAppIds() {
        return appIds;
    }

    public Integer getMaxValidTimeMs(Context context) {
        return maxValidTimeMs != null && isAppIncluded(context) ? maxValidTimeMs : 60000;
    }

    public String getType(Context context) {
        return type != null && isAppIncluded(context) ? type : "SC_MAIN";
    }

    @Override
    public String toString() {
        return "LocationHelper{" +
                "minValidAccuracy=" + minValidAccuracy +
                ", maxValidTimeMs=" + maxValidTimeMs +
                ", type='" + type + '\'' +
                '}';
    }
}
