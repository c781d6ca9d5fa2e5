/*
 * One entry of the config's jobs list as read by Gson: the apps, countries and SDK versions it
 * targets, the areas to test in and to ignore, a grid size and its Command list. The lists stay
 * null when their keys are absent, so results from the getters must be null-checked before use.
 */
package config.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Job {

    @SerializedName("id")
    @Expose
    private String id;

    @SerializedName("appIds")
    @Expose
    private List<String> appIds = null;

    @SerializedName("countries")
    @Expose
    private List<String> countries = null;

    @SerializedName("sdkVersions")
    @Expose
    private List<String> sdkVersions = null;

    @SerializedName("testAreas")
    @Expose
    private List<TestArea> testAreas = null;

    @SerializedName("ignoreAreas")
    @Expose
    private List<IgnoreArea> ignoreAreas = null;

    /**
     * This is primitive, so a missing key leaves it at zero.
     */
    @SerializedName("gridSize")
    @Expose
    private long gridSize;

    @Deprecated
    @SerializedName("actionBufferExpireTime")
    @Expose
    private long actionBufferExpireTime = 0;

    @SerializedName("commands")
    @Expose
    private List<Command> commands = null;

    /**
     * It is boxed and public, so it is read directly and is null when the key is absent.
     */
    @SerializedName("hourlyFrequency")
    @Expose
    public Double hourlyFrequency;

    public String getId() {
        return id;
    }

    public List<String> getAppIds() {
        return appIds;
    }

    public List<String> getSdkVersions() {
        return sdkVersions;
    }

    public List<TestArea> getTestAreas() {
        return testAreas;
    }

    public List<String> getCountries() {
        return countries;
    }

    public List<IgnoreArea> getIgnoreAreas() {
        return ignoreAreas;
    }

    public long getGridSize() {
        return gridSize;
    }

    public List<Command> getCommands() {
        return commands;
    }
}
