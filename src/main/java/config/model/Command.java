/*
 * Models one command from the JSON config as read by Gson: its id, command string, connection
 * type, count, intervals, roaming flag and two exclusion lists. isRunnable first checks the
 * current time against the excluded date ranges, then passes the excluded hour ranges to
 * NetworkUtils.isOutsideHourRanges and returns its answer. The nested range classes only carry the
 * raw from/to values.
 */
package config.model;

import app.prefs.NetworkUtils;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.bradania.android.sdk.Public.EDebug;

import java.util.ArrayList;

public class Command {

    @SerializedName("id")
    @Expose
    private String id;

    @SerializedName("command")
    @Expose
    private String command;

    @SerializedName("connectionType")
    @Expose
    private String connectionType;

    @SerializedName("count")
    @Expose
    private long count;

    @SerializedName("areaInterval")
    @Expose
    private long areaInterval;

    @SerializedName("gridInterval")
    @Expose
    private long gridInterval;

    @SerializedName("runInRoaming")
    @Expose
    private boolean runInRoaming;

    @SerializedName("excludeDateRanges")
    @Expose
    private ArrayList<CommandDateRange> excludeDateRanges;

    @SerializedName("excludedHourRangesHHmm")
    @Expose
    public ArrayList<CommandTimeRange> excludedHourRangesHHmm;

    /**
     * @return false if the current time lies in an excluded date range,
     * otherwise the result of the excluded hour ranges check
     */
    public Boolean isRunnable() {

        // Check existing dates ranges
        long currentTime = System.currentTimeMillis();

        if (excludeDateRanges != null && !excludeDateRanges.isEmpty()) {

            for (CommandDateRange dateRange : excludeDateRanges) {
                // A range counts only when both bounds are present, and the test is strict. For a
                // range from 1000 to 2000, a current time of 1500 skips the command, while exactly
                // 1000 or 2000 does not.
                if (dateRange.startMillis != null && dateRange.endMillis != null
                        && currentTime > dateRange.startMillis && currentTime < dateRange.endMillis) {
                    EDebug.l("@ ConfigJobHelper::prepareGridTest()::Command skipped by date range");
                    // The first matching range ends the check, so the hour ranges are not
                    // consulted.
                    return false;
                }
            }
        }

        // Reached when no date range matches, including when the list is null or empty. The hour
        // list is passed as is, even if null.
        return NetworkUtils.isOutsideHourRanges(excludedHourRangesHHmm);

    }

    /**
     * Both bounds are epoch milliseconds, compared with System.currentTimeMillis(), and boxed so
     * either may be null.
     */
    public static class CommandDateRange {
        @SerializedName("from")
        @Expose
        public Long startMillis;

        @SerializedName("to")
        @Expose
        public Long endMillis;

    }

    /**
     * The hour bounds are kept as strings and are not parsed here.
     */
    public static class CommandTimeRange {
        @SerializedName("from")
        @Expose
        public String startTime;

        @SerializedName("to")
        @Expose
        public String endTime;
    }

    public String getId() {
        return id;
    }

    public String getCommand() {
        return command;
    }

    public String getConnectionType() {
        return connectionType;
    }

    public long getCount() {
        return count;
    }

    public long getAreaInterval() {
        return areaInterval;
    }

    public long getGridInterval() {
        return gridInterval;
    }

    public boolean isRunInRoaming() {
        return runInRoaming;
    }

    @Override
    public String toString() {
        return "Command{" +
                "id='" + id + '\'' +
                ", command='" + command + '\'' +
                ", connectionType='" + connectionType + '\'' +
                ", count=" + count +
                ", areaInterval=" + areaInterval +
                ", gridInterval=" + gridInterval +
                ", runInRoaming=" + runInRoaming +
                '}';
    }
}
