/*
 * General settings section holding per-app lists and a country list. Each query is a linear
 * search: app ids match exactly and case-sensitively, countries match case-insensitively. A null
 * or empty list gives false for every per-app check and null for the wakeup interval lookup, but
 * true for the country check.
 */
package config.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class General {

    @SerializedName("alarmWakeupIntervalPerApp")
    @Expose
    private List<AlarmWakeupIntervalPerApp> alarmWakeupIntervalPerApp;

    @SerializedName("configDisabledPerApp")
    @Expose
    private List<String> configDisabledPerApp;

    @SerializedName("passiveDisabledPerApp")
    @Expose
    private List<String> passiveDisabledPerApp;

    @SerializedName("optionalLocationPerApp")
    @Expose
    private List<String> optionalLocationPerApp;

    @SerializedName("optionalLocationCountries")
    @Expose
    private List<String> optionalLocationCountries;

    /**
     * appId is dereferenced for the comparison here and in the other per-app checks, so it must
     * not be null. Null list entries are skipped.
     */
    public boolean isOptionalLocationApp(String appId) {
        if (optionalLocationPerApp != null && !optionalLocationPerApp.isEmpty()) {
            for (String item : optionalLocationPerApp) {
                if (item != null && appId.contentEquals(item)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Unlike the per-app checks, a missing or empty country list means every country is optional.
     * A non-empty list limits the answer to its entries, so "de" matches "DE".
     */
    public boolean isOptionalLocationCountry(final String countryID) {
        if (optionalLocationCountries != null && !optionalLocationCountries.isEmpty()) {
            for (String country : optionalLocationCountries) {
                if (countryID.equalsIgnoreCase(country)) {
                    return true;
                }
            }

            return false;
        }

        return true;
    }

    public boolean isConfigDisabledForApp(String appId) {

        if (configDisabledPerApp != null && !configDisabledPerApp.isEmpty()) {
            for (String item : configDisabledPerApp) {
                if (item != null && appId.contentEquals(item)) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean isPassiveDisabledForApp(String appId) {

        if (passiveDisabledPerApp != null && !passiveDisabledPerApp.isEmpty()) {
            for (String item : passiveDisabledPerApp) {
                if (item != null && appId.contentEquals(item)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns the first entry whose app id equals appId, skipping null entries and entries without
     * an id.
     */
    public AlarmWakeupIntervalPerApp findAlarmWakeupInterval(String appId) {

        if (alarmWakeupIntervalPerApp != null && !alarmWakeupIntervalPerApp.isEmpty()) {
            for (AlarmWakeupIntervalPerApp item : alarmWakeupIntervalPerApp) {
                if (item != null && item.getAppId() != null && appId.contentEquals(item.getAppId())) {
                    return item;
                }
            }
        }

        return null;
    }

    @Override
    public String toString() {
        // Prints only the wakeup interval list.
        return "General{" +
                "alarmWakeupIntervalPerApp=" + alarmWakeupIntervalPerApp +
                '}';
    }
}
