/*
 * Root of the JSON configuration as read by Gson, holding limits, jobs, launch jobs and a Settings
 * tree. Its lookup methods walk down into Settings and General and give fixed answers when a level
 * is missing: false for per-app optional location, true for per-country optional location, and
 * null for the servers URL. findLaunchJob matches against the package name taken from the Context.
 */
package config.model;

import android.content.Context;

import app.speed.probe.AppConfigLoader;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Config {

    @SerializedName("version")
    @Expose
    private long version;

    @SerializedName("lastModified")
    @Expose
    private long lastModified;

    @SerializedName("checkInterval")
    @Expose
    private long checkInterval;

    @SerializedName("maxMobileMB")
    @Expose
    private long maxMobileMB;

    @SerializedName("sendAdID")
    @Expose
    private boolean sendAdID = false;

    @SerializedName("jobs")
    @Expose
    private List<Job> jobs = null;

    @SerializedName("launchJobs")
    @Expose
    public List<LaunchJob> launchJobs = null;

    @SerializedName("settings")
    @Expose
    private Settings settings = null;

    @SerializedName("maxMobileMBPerApp")
    @Expose
    private List<MaxMobileMBPerApp> maxMobileMBPerApp = null;

    @SerializedName("disabledGDPRApps")
    @Expose
    public List<String> disabledGDPRApps = null;

    @SuppressWarnings("FieldCanBeLocal")
    @SerializedName("sendSignalStrengthDetails")
    @Expose
    public boolean sendSignalStrengthDetails = false;

    @SerializedName("smTrafficMb")
    @Expose
    public Long smTrafficMb;

    @SerializedName("nonAppIspMb")
    @Expose
    public Long nonAppIspMb;

    @SerializedName("minBatteryPercent")
    @Expose
    public Integer minBatteryPercent;

    public long getCheckInterval() {
        return checkInterval;
    }

    /**
     * Scans launch jobs in list order, and within each job its appIds in order, and returns the
     * first job that has a matching entry. If two jobs list the same app, the earlier job wins.
     */
    public LaunchJob findLaunchJob(final Context context) {
        String appId = context.getPackageName();

        if (launchJobs != null) {
            for (LaunchJob launchJob : launchJobs) {
                for (String item : launchJob.appIds) {
                    // A null entry never matches. An entry of "<FREE>" matches any package, but
                    // only while AppConfigLoader.isDefaultConfig() returns true.
                    if (item != null && item.contentEquals(appId)) {
                        return launchJob;
                    } else if (AppConfigLoader.isDefaultConfig() && "<FREE>".equals(item)) {
                        // with the default config, "<FREE>" matches any app
                        return launchJob;
                    }
                }
            }
        }
        // Also returned when launchJobs is null.
        return null;
    }

    public boolean isLocationOptionalForApp(String appID) {
        if (getSettings() != null && getSettings().getGeneral() != null) {
            return getSettings().getGeneral().isOptionalLocationApp(appID);
        } else {
            // With no settings or no general section, location is not optional for any app.
            return false;
        }
    }

    /**
     * getUrl returns null unless the package is in the servers' appIds, so the null check and the
     * return each run that membership test.
     */
    public String getServersUrl(Context context) {
        if (settings != null && settings.getServers() != null
                && settings.getServers().getUrl(context) != null) {
            return settings.getServers().getUrl(context);
        }

        return null;
    }

    public List<Job> getJobs() {
        return jobs;
    }

    public boolean isLocationOptionalInCountry(String country) {

        if (getSettings() != null && getSettings().getGeneral() != null) {
            return getSettings().getGeneral().isOptionalLocationCountry(country);
        } else {
            // This is the opposite default to the per-app check: with no general section, every
            // country counts as optional.
            return true;
        }
    }

    public long getMaxMobileMB() {
        return maxMobileMB;
    }

    public Settings getSettings() {
        return settings;
    }

    public List<MaxMobileMBPerApp> getMaxMobileMBPerApp() {
        return maxMobileMBPerApp;
    }

    /**
     * Leaves out launchJobs, disabledGDPRApps and the later public fields.
     */
    @Override
    public String toString() {
        return "Config{" +
                "version=" + version +
                ", lastModified=" + lastModified +
                ", checkInterval=" + checkInterval +
                ", maxMobileMB=" + maxMobileMB +
                ", sendAdID=" + sendAdID +
                ", jobs=" + jobs +
                ", settings=" + settings +
                ", maxMobileMBPerApp=" + maxMobileMBPerApp +
                '}';
    }
}
