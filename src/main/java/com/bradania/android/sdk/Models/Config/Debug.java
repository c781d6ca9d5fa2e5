/*
 * Holds the debug commands and the unique-ID sending mode. The three constants name the modes.
 * sendUniqueID starts as UNIQUE_ID_GDPR_MODE, so it keeps that value when the JSON omits the key.
 * Nothing here checks that a parsed value is one of the constants.
 */
package com.bradania.android.sdk.Models.Config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Debug {

    public static final String UNIQUE_ID_NO_MODE = "no";
    public static final String UNIQUE_ID_GDPR_MODE = "gdpr";
    public static final String UNIQUE_ID_YES_MODE = "yes";

    @Expose
    @SerializedName("debugCommands")
    private List<DebugCmd> debugCmds = null;
    @Expose
    @SerializedName("sendUniqueID")
    private String sendUniqueID = UNIQUE_ID_GDPR_MODE;

    public List<DebugCmd> getDebugCmds() {
        return debugCmds;
    }

    public String getSendUniqueID() {
        return sendUniqueID;
    }

    public void setSendUniqueID(String sendUniqueID) {
        this.sendUniqueID = sendUniqueID;
    }
}
