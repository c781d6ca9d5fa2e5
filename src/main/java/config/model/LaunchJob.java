/*
 * Launch job entry whose public fields are filled by Gson: the app ids that Config.findLaunchJob
 * matches, plus the launch mode, frequency and commands.
 */
package config.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LaunchJob {
    @SerializedName("appIds")
    @Expose
    public List<String> appIds = null;

    @SerializedName("launchMode")
    @Expose
    public String launchMode;

    @SerializedName("launchFrequency")
    @Expose
    public Double launchFrequency;

    @SerializedName("commands")
    @Expose
    public List<Command> commands = null;
}
