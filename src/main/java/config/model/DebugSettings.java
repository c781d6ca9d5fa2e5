/*
 * Debug section of the settings as read by Gson. The JSON key sendUniqueID fills sendUniqueId, and
 * debugCommands holds the DebugCommand entries; both stay null when their keys are absent.
 */
package config.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DebugSettings {

    @SerializedName("sendUniqueID")
    @Expose
    private String sendUniqueId;

    @SerializedName("debugCommands")
    @Expose
    private List<DebugCommand> debugCommands;

    public List<DebugCommand> getDebugCommands() {

        return debugCommands;
    }

    public String getSendUniqueId() {
        return sendUniqueId;
    }

}
