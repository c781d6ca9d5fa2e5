/*
 * Setting for sending results: a URL given only to apps named in appIds, plus a public wifiOnly
 * flag that is not gated. isAppIncluded compares the application package name exactly against each
 * non-null entry.
 */
package config.model;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SendingResults {

    @SerializedName("url")
    @Expose
    private String url;

    @SerializedName("appIds")
    @Expose
    private List<String> appIds;

    @SerializedName("wifiOnly")
    @Expose
    public Boolean wifiOnly;

    /**
     * An absent or empty appIds list matches no app.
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

    public String getUrl(Context context) {
        // An unlisted app gets null, not a default URL.
        return isAppIncluded(context) ? url : null;
    }

    public List<String> getAppIds() {
        return appIds;
    }

    @Override
    public String toString() {
        return "SendingResults{" +
                "url='" + url + '\'' +
                ", appIds=" + appIds +
                '}';
    }
}
