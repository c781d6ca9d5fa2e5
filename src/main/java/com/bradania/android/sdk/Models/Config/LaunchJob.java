/*
 * One launch job: the packages it targets, its mode and frequency, and the commands it runs.
 * Config.getLaunchJob chooses a job by scanning appIds. Every field is public and null when its
 * key is absent.
 */
package com.bradania.android.sdk.Models.Config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LaunchJob {

    @Expose
    @SerializedName("appIds")
    public List<String> appIds = null;

    @Expose
    @SerializedName("launchMode")
    public String launchMode = null;

    @Expose
    @SerializedName("launchFrequency")
    public Double launchFrequency = null;

    @Expose
    @SerializedName("commands")
    public List<Command> commands = null;
}
