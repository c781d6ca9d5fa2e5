/*
 * Passive measurement settings read by Gson, in two groups. The private Integer settings come out
 * through getters that take a Context and return the value only when it is set and the package is
 * in appIds; otherwise they return a fixed fallback, which is null for the two collection times.
 * The public fields, such as the ping, retry and interval settings, are read directly and are not
 * gated by appIds.
 */
package config.model;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PassiveMeasurement {

    @SerializedName("throughputPercentLimitForActiveTests")
    @Expose
    private Integer throughputPercentLimitForActiveTests;

    @SerializedName("throughputPercentLimitForNonActiveTests")
    @Expose
    private Integer throughputPercentLimitForNonActiveTests;

    @SerializedName("sendThroughputDetailResults")
    @Expose
    private Integer sendThroughputDetailResults;

    @SerializedName("expectedCollectionTimeSec")
    @Expose
    private Integer expectedCollectionTimeSec;

    @SerializedName("maxCollectionTimeSec")
    @Expose
    private Integer maxCollectionTimeSec;

    @SerializedName("appIds")
    @Expose
    private List<String> appIds;

    /**
     * This field is public and boxed, so it bypasses the appIds gate and is null when the key is
     * absent.
     */
    @SerializedName("maxSendLimitMB")
    @Expose
    public Integer maxSendLimitMB;

    @SerializedName("maxValidLocationTime")
    @Expose
    private Integer maxValidLocationTime;

    @SerializedName("maxWorkerSessionTime")
    @Expose
    private Integer maxWorkerSessionTime;

    @SerializedName("maxWorkerSessionTimeInCharging")
    @Expose
    private Integer maxWorkerSessionTimeInCharging;

    @SerializedName("isIndoorOutdoorDetection")
    @Expose
    public Boolean isIndoorOutdoorDetection;

    @SerializedName("isEnablePingModule")
    @Expose
    public Boolean isEnablePingModule;

    @SerializedName("pingHost")
    @Expose
    public String pingHost;

    @SerializedName("pingTimeout")
    @Expose
    public Long pingTimeout;

    @SerializedName("pingCount")
    @Expose
    public Integer pingCount;

    /** Session settings the passive service reads (sendInterval in seconds). */
    @SerializedName("lowPowerMode")
    @Expose
    public Boolean lowPowerMode;

    /**
     * This is primitive, so a missing key leaves it false.
     */
    @SerializedName("wifiOnly")
    @Expose
    public boolean wifiOnly;

    /**
     * Gson builds this class through its no-argument constructor, because it declares no other. So
     * a missing key keeps 10 here, and 60 for sendInterval below.
     */
    @SerializedName("maxRetries")
    @Expose
    public Integer maxRetries = 10;

    @SerializedName("tag")
    @Expose
    public String tag;

    @SerializedName("sendInterval")
    @Expose
    public long sendInterval = 60;

    /**
     * With no appIds, or an empty list, no app is included and every gated getter falls back.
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

    /**
     * The fallback here, and in getMaxCollectionTimeSec, is null rather than a number, so callers
     * must check before unboxing.
     */
    public Integer getExpectedCollectionTimeSec(Context context) {
        return expectedCollectionTimeSec != null && isAppIncluded(context) ? expectedCollectionTimeSec : null;
    }

    public List<String> getAppIds() {
        return appIds;
    }

    public Integer getMaxCollectionTimeSec(Context context) {
        return maxCollectionTimeSec != null && isAppIncluded(context) ? maxCollectionTimeSec : null;
    }

    public int getMaxValidLocationTime(Context context) {
        // Example: maxValidLocationTime 45 with the package listed gives 45. With the key absent
        // or the package unlisted, it gives 30.
        return maxValidLocationTime != null && isAppIncluded(context) ? maxValidLocationTime : 30;
    }

    public int getMaxWorkerSessionTime(Context context) {
        // Falls back to 540, the same value the charging variant below uses.
        return maxWorkerSessionTime != null && isAppIncluded(context) ? maxWorkerSessionTime : 540;
    }

    public int getMaxWorkerSessionTimeInCharging(Context context) {
        return maxWorkerSessionTimeInCharging != null && isAppIncluded(context) ? maxWorkerSessionTimeInCharging : 540;
    }

    public int getThroughputPercentLimitForNonActiveTests(Context context) {
        return throughputPercentLimitForNonActiveTests != null && isAppIncluded(context) ? throughputPercentLimitForNonActiveTests : 30;
    }

    public int getThroughputPercentLimitForActiveTests(Context context) {
        return throughputPercentLimitForActiveTests != null && isAppIncluded(context) ? throughputPercentLimitForActiveTests : 30;
    }

    public int getSendThroughputDetailResults(Context context) {
        // Falls back to 1 when the value is unset or the app is not listed.
        return sendThroughputDetailResults != null && isAppIncluded(context) ? sendThroughputDetailResults : 1;
    }
}
