/*
 * Settings section of the config tree as read by Gson. It groups the passive measurement, servers,
 * location helper, sending results, debug and general sub-objects with a foreground mode interval.
 * Each child is null when its key is absent, which is why Config checks getSettings() and
 * getGeneral() before use.
 */
package config.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Settings {

    @SerializedName("passiveMeasurement")
    @Expose
    private PassiveMeasurement passiveMeasurement;

    /**
     * The Java field is named servers, but it is read from the JSON key getServers.
     */
    @SerializedName("getServers")
    @Expose
    private GetServers servers;

    @SerializedName("locationHelper")
    @Expose
    private LocationHelper locationHelper;

    @SerializedName("sendingResults")
    @Expose
    private SendingResults sendingResults;

    @SerializedName("debug")
    @Expose
    private DebugSettings debug;

    /**
     * Boxed, so an absent key means null rather than zero.
     */
    @SerializedName("foregroundModeInterval")
    @Expose
    private Integer foregroundModeInterval;

    @SerializedName("general")
    @Expose
    private General general;


    public PassiveMeasurement getPassiveMeasurement() {
        return passiveMeasurement;
    }

    public GetServers getServers() {
        return servers;
    }

    public LocationHelper getLocationHelper() {
        return locationHelper;
    }

    public SendingResults getSendingResults() {
        return sendingResults;
    }

    public DebugSettings getDebug() {
        return debug;
    }

    public Integer getForegroundModeInterval() {
        return foregroundModeInterval;
    }

    public General getGeneral() {
        return general;
    }

    @Override
    public String toString() {
        // Leaves out the general section.
        return "Settings{" +
                "passiveMeasurement=" + passiveMeasurement +
                ", getServers=" + servers +
                ", locationHelper=" + locationHelper +
                ", sendingResults=" + sendingResults +
                ", foregroundModeInterval=" + foregroundModeInterval +
                ", debug=" + debug +
                '}';
    }
}
