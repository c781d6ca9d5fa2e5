/*
 * A Gson-mapped value object whose fields use the short JSON keys "idJ", "gInd", "idC" and "t";
 * @Expose includes them when Gson is set to ignore fields without that annotation. The fields are
 * set only through the four-argument constructor or by deserialization.
 */
package app.location;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GeofenceTestAction {
    @SerializedName("idJ")
    @Expose
    private String jobId;

    @SerializedName("gInd")
    @Expose
    private String gridIndex;

    @SerializedName("idC")
    @Expose
    private String commandId;

    @SerializedName("t")
    @Expose
    private long timestamp;

    /**
     * A no-argument constructor that Gson can use when it builds instances from JSON.
     */
    public GeofenceTestAction() {
    }

    public GeofenceTestAction(String idJob, String gridIndex, String idCommand, long timestamp) {
        this.jobId = idJob;
        this.gridIndex = gridIndex;
        this.commandId = idCommand;
        this.timestamp = timestamp;
    }

    public String getJobId() {
        return jobId;
    }

    public String getGridIndex() {
        return gridIndex;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getCommandId() {
        return commandId;
    }

    /**
     * Prints the Java field labels, not the JSON keys.
     */
    @Override
    public String toString() {
        return "GeofenceTestAction{" +
                "idJob='" + jobId + '\'' +
                ", gridIndex='" + gridIndex + '\'' +
                ", idCommand='" + commandId + '\'' +
                ", timestamp=" + timestamp +
                '}';
    }
}
