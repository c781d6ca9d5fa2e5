/*
 * Root of the parsed configuration: version and timestamps, mobile-data limits, ad-ID and signal
 * flags, job lists and a nested Settings tree. Lookups walk into that tree with a null check at
 * each level and fall back to a fixed result when a branch is missing. getServersUrl then yields
 * null, isLocationOptional false and isOptionalLocationAllowedByCountry true. getLaunchJob picks
 * the LaunchJob meant for the running package.
 */
package com.bradania.android.sdk.Models.Config;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Config {

    @Expose
    @SerializedName("version")
    private long version;
    @Expose
    @SerializedName("lastModified")
    private long lastModified;
    @Expose
    @SerializedName("checkInterval")
    private long checkInterval;
    @Expose
    @SerializedName("maxMobileMB")
    private long maxMobileMB;
    /**
     * Stays false unless the JSON sets it.
     */
    @Expose
    @SerializedName("sendAdID")
    private boolean sendAdID = false;
    @Expose
    @SerializedName("jobs")
    private List<Job> jobs = null;

    @Expose
    @SerializedName("launchJobs")
    public List<LaunchJob> launchJobs = null;

    @Expose
    @SerializedName("settings")
    private Settings settings = null;

    @Expose
    @SerializedName("maxMobileMBPerApp")
    private List<MaxMobileMBPerApp> maxMobileMBPerApp = null;

    @Expose
    @SerializedName("disabledGDPRApps")
    public List<String> disabledGDPRApps = null;

    @Expose
    @SerializedName("sendSignalStrengthDetails")
    public boolean sendSignalStrengthDetails = false;

    /**
     * Boxed like nonAppIspMb and minBatteryPercent, so each is null when its key is absent.
     */
    @Expose
    @SerializedName("smTrafficMb")
    public Long smTrafficMb;

    @Expose
    @SerializedName("nonAppIspMb")
    public Long nonAppIspMb;

    @Expose
    @SerializedName("minBatteryPercent")
    public Integer minBatteryPercent;

    /**
     * Leaves every field at its declared initial value, so keys missing from the parsed JSON keep
     * those defaults.
     */
    public Config() {
        //Default constructor
    }


    /**
     * Sets only the core fields. launchJobs, maxMobileMBPerApp, disabledGDPRApps and the later
     * public fields keep their initial null or false.
     */
    public Config(long version, long lastModified, long checkInterval, boolean sendAdID, long maxMobileMB,
                  List<Job> jobs, Settings settings) {
        this.version = version;
        this.lastModified = lastModified;
        this.checkInterval = checkInterval;
        this.maxMobileMB = maxMobileMB;
        this.sendAdID = sendAdID;
        this.jobs = jobs;
        this.settings = settings;
    }

    public long getCheckInterval() {
        return checkInterval;
    }

    public List<Job> getJobs() {
        return jobs;
    }

    public long getLastModified() {
        return lastModified;
    }

    /**
     * Scans launchJobs in list order and, within each job, its appIds in order, so the first job
     * holding a matching entry wins. The package name comes from ctx directly rather than from the
     * application context. Returns null when launchJobs is null or no entry matches.
     */
    public LaunchJob getLaunchJob(Context ctx) {
        String packageName = ctx.getPackageName();
        if (launchJobs != null) {
            for (LaunchJob launchJob : launchJobs) {
                for (String appId : launchJob.appIds) {
                    if (appId != null && appId.contentEquals(packageName)) {
                        return launchJob;
                    }
                    // A "<FREE>" entry matches any package, but only while
                    // app.speed.probe.AppConfigLoader.isDefaultConfig() returns true. It is checked entry by
                    // entry, so an earlier job still wins over a later exact match.
                    if (app.speed.probe.AppConfigLoader.isDefaultConfig() && "<FREE>".equals(appId)) {
                        return launchJob;
                    }

                }
            }
        }
        return null;
    }

    public long getMaxMobileMB() {
        return maxMobileMB;
    }

    public List<MaxMobileMBPerApp> getMaxMobileMBPerApp() {
        return maxMobileMBPerApp;
    }

    public String getServersUrl(Context ctx) {
        // getUrl(ctx) returns null unless the running package is listed in GetServers.appIds. A
        // configured url meant for another app therefore still yields null here.
        if (settings != null && settings.getGetServers() != null && settings.getGetServers().getUrl(ctx) != null) {
            return settings.getGetServers().getUrl(ctx);
        }
        return null;
    }

    public Settings getSettings() {
        return settings;
    }

    public long getVersion() {
        return version;
    }

    /**
     * False when settings or general is missing, the same answer General gives for an empty list.
     */
    public boolean isLocationOptional(String packageName) {
        if (getSettings() != null && getSettings().getGeneral() != null) {
            return getSettings().getGeneral().isLocationOptional(packageName);
        }
        return false;
    }

    /**
     * True when settings or general is missing, matching General's rule that an empty country list
     * allows every country.
     */
    public boolean isOptionalLocationAllowedByCountry(String countryCode) {
        if (getSettings() != null && getSettings().getGeneral() != null) {
            return getSettings().getGeneral().isLocationOptionalCountryAllowed(countryCode);
        }
        return true;
    }

    public boolean isSendAdID() {
        return sendAdID;
    }

    public void setCheckInterval(long checkInterval) {
        this.checkInterval = checkInterval;
    }

    public void setJobs(List<Job> jobs) {
        this.jobs = jobs;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public void setMaxMobileMB(long maxMobileMB) {
        this.maxMobileMB = maxMobileMB;
    }

    public void setMaxMobileMBPerApp(List<MaxMobileMBPerApp> maxMobileMBPerApp) {
        this.maxMobileMBPerApp = maxMobileMBPerApp;
    }

    public void setSendAdID(boolean sendAdID) {
        this.sendAdID = sendAdID;
    }

    public void setSettings(Settings settings) {
        this.settings = settings;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    /**
     * launchJobs, disabledGDPRApps and the fields declared after maxMobileMBPerApp are left out of
     * the string.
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
