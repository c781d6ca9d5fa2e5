/*
 * Per-app switches and overrides from the general section of the settings. Each list holds package
 * names, or country codes, and each method scans its list for the value given. An absent or empty
 * list means no override: the wakeup lookup returns null and the disabled and optional-location
 * checks return false. The country check is the exception and instead allows any code when its
 * list is empty.
 */
package com.bradania.android.sdk.Models.Config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class General {

    @Expose
    @SerializedName("alarmWakeupIntervalPerApp")
    private List<AlarmWakeupIntervalPerApp> alarmWakeupIntervalPerApp = null;

    @Expose
    @SerializedName("configDisabledPerApp")
    private List<String> configDisabledPerApp = null;

    @Expose
    @SerializedName("passiveDisabledPerApp")
    private List<String> passiveDisabledPerApp = null;

    @Expose
    @SerializedName("optionalLocationPerApp")
    private List<String> optionalLocationPerApp = null;

    @Expose
    @SerializedName("optionalLocationCountries")
    private List<String> optionalLocationCountries = null;

    /**
     * Returns the first entry whose appId equals packageName, skipping null entries and null
     * appIds. Returns null when the list is empty or nothing matches. packageName must be
     * non-null, since contentEquals is called on it.
     */
    public AlarmWakeupIntervalPerApp getPackageAlarmWakeupInterval(String packageName) {
        if (alarmWakeupIntervalPerApp == null || alarmWakeupIntervalPerApp.isEmpty()) {
            return null;
        }
        for (AlarmWakeupIntervalPerApp alarmWakeupInterval : alarmWakeupIntervalPerApp) {
            if (alarmWakeupInterval != null && alarmWakeupInterval.getAppId() != null &&
                    packageName.contentEquals(alarmWakeupInterval.getAppId())) {
                return alarmWakeupInterval;
            }
        }
        return null;
    }


    /**
     * Exact, case-sensitive match through contentEquals, with null entries skipped. packageName
     * must be non-null.
     */
    public boolean isConfigDisabled(String packageName) {
        if (configDisabledPerApp == null || configDisabledPerApp.isEmpty()) {
            return false;
        }
        for (String item : configDisabledPerApp) {
            if (item != null && packageName.contentEquals(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same exact-match scan, over the packages whose location is optional.
     */
    public boolean isLocationOptional(String packageName) {
        if (optionalLocationPerApp == null || optionalLocationPerApp.isEmpty()) {
            return false;
        }
        for (String item : optionalLocationPerApp) {
            if (item != null && packageName.contentEquals(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike the package checks, this compares case-insensitively, so "de" matches "DE". An empty
     * list allows every country, while a non-empty list allows only the codes it contains. A null
     * item simply fails to match, but countryCode itself must be non-null.
     */
    public boolean isLocationOptionalCountryAllowed(String countryCode) {
        if (optionalLocationCountries == null || optionalLocationCountries.isEmpty()) {
            return true;
        }
        boolean allow = false;
        for (String item : optionalLocationCountries) {
            if (countryCode.equalsIgnoreCase(item)) {
                allow = true;
                break;
            }
        }
        return allow;
    }

    /**
     * Same exact-match scan as isConfigDisabled, applied to the passive list.
     */
    public boolean isPassiveDisabled(String packageName) {
        if (passiveDisabledPerApp == null || passiveDisabledPerApp.isEmpty()) {
            return false;
        }
        for (String item : passiveDisabledPerApp) {
            if (item != null && packageName.contentEquals(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the wakeup list appears in the string.
     */
    @Override
    public String toString() {
        return "General{" +
                "alarmWakeupIntervalPerApp=" + alarmWakeupIntervalPerApp +
                '}';
    }
}
