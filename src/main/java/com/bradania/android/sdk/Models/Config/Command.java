/*
 * Describes one command run by a LaunchJob: its identifiers, connection type, count, two
 * intervals, exclusion windows and a roaming flag. isAllowedByDateRange uses two sources to decide
 * whether the command may run now. The epoch windows in excludeDateRanges are checked first, then
 * the clock-time windows in excludedHourRangesHHmm.
 */
package com.bradania.android.sdk.Models.Config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.bradania.android.sdk.Public.EDebug;
import app.prefs.NetworkUtils;

import java.util.ArrayList;

public class Command {
    @Expose
    @SerializedName("id")
    private String id;

    @Expose
    @SerializedName("command")
    private String command;

    @Expose
    @SerializedName("connectionType")
    private String connectionType;

    @Expose
    @SerializedName("count")
    private long count;

    /**
     * Starts at 0 when the JSON omits the key, as does gridInterval.
     */
    @Expose
    @SerializedName("areaInterval")
    private long areaInterval = 0;

    @Expose
    @SerializedName("gridInterval")
    private long gridInterval = 0;

    /**
     * Bounds are compared with System.currentTimeMillis(), so they are epoch milliseconds.
     */
    @Expose
    @SerializedName("excludeDateRanges")
    private ArrayList<DateRange> excludeDateRanges;

    @Expose
    @SerializedName("excludedHourRanges")
    private ArrayList<DateRange> excludedHourRanges;

    /**
     * Public, unlike the other fields, and handed unchanged to NetworkUtils.isOutsideHourRanges,
     * which alone interprets its strings.
     */
    @Expose
    @SerializedName("excludedHourRangesHHmm")
    public ArrayList<DateRangeString> excludedHourRangesHHmm;

    /**
     * Primitive, so it is false when the key is absent.
     */
    @Expose
    @SerializedName("runInRoaming")
    private boolean runInRoaming;

    public long getAreaInterval() {
        return areaInterval;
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

    public long getGridInterval() {
        return gridInterval;
    }

    public String getId() {
        return id;
    }

    /**
     * A range blocks the command only when both bounds are set and the current time lies strictly
     * between them. With from=1000 and to=2000, time 1500 returns FALSE, but times 1000 and 2000
     * fall through. Ranges with a null bound are skipped. If no range blocks, the answer comes
     * entirely from the hour-range check.
     */
    public Boolean isAllowedByDateRange() {
        long curTimeMs = System.currentTimeMillis();
        if (excludeDateRanges != null && !excludeDateRanges.isEmpty()) {
            for (DateRange dteRange : excludeDateRanges) {
                if (dteRange.from != null && dteRange.to != null
                        && curTimeMs > dteRange.from && curTimeMs < dteRange.to) {
                    EDebug.l("@ ConfigJobHelper::prepareGridTest()::Command skipped by date range");
                    return Boolean.FALSE;
                }
            }
        }
        return NetworkUtils.isOutsideHourRanges(excludedHourRangesHHmm);
    }

    public boolean isRunInRoaming() {
        return runInRoaming;
    }

    public void setAreaInterval(long areaInterval) {
        this.areaInterval = areaInterval;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public void setConnectionType(String connectionType) {
        this.connectionType = connectionType;
    }

    public void setCount(long count) {
        this.count = count;
    }

    public void setGridInterval(long gridInterval) {
        this.gridInterval = gridInterval;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setRunInRoaming(boolean runInRoaming) {
        this.runInRoaming = runInRoaming;
    }

    /**
     * The three range lists are left out of the string.
     */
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

    /**
     * Absolute time window. Either bound may be null, and isAllowedByDateRange then ignores the
     * whole range.
     */
    public static class DateRange {
        @Expose
        @SerializedName("from")
        public Long from;
        @Expose
        @SerializedName("to")
        public Long to;
    }

    /**
     * Same shape as DateRange but with string bounds. Only NetworkUtils.isOutsideHourRanges parses
     * them.
     */
    public static class DateRangeString {
        @Expose
        @SerializedName("from")
        public String from;
        @Expose
        @SerializedName("to")
        public String to;
    }
}
