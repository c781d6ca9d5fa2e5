package com.bradania.android.sdk.Models.Config;

import com.google.gson.w.a;
import com.google.gson.w.c_2;
import com.bradania.android.sdk.Public.EDebug;
import app.prefs.NetworkUtils;

import java.util.ArrayList;

public class Command {
    @a
    @c_2("id")
    private String id;

    @a
    @c_2("command")
    private String command;

    @a
    @c_2("connectionType")
    private String connectionType;

    @a
    @c_2("count")
    private long count;

    /**
     * areaInterval and gridInterval are zero when the JSON leaves them out. count defaults to zero
     * the same way.
     */
    @a
    @c_2("areaInterval")
    private long areaInterval = 0;

    @a
    @c_2("gridInterval")
    private long gridInterval = 0;

    @a
    @c_2("excludeDateRanges")
    private ArrayList<DateRange> excludeDateRanges;

    @a
    @c_2("excludedHourRanges")
    private ArrayList<DateRange> excludedHourRanges;

    @a
    @c_2("excludedHourRangesHHmm")
    public ArrayList<DateRangeString> excludedHourRangesHHmm;

    @a
    @c_2("runInRoaming")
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
     * Returns FALSE when the current time lies strictly inside any excludeDateRanges entry.
     * Otherwise the result of the hour-range check on excludedHourRangesHHmm is returned.
     */
    public Boolean isAllowedByDateRange() {
        long curTimeMs = System.currentTimeMillis();
        if (excludeDateRanges != null && !excludeDateRanges.isEmpty()) {
            for (DateRange dteRange : excludeDateRanges) {
                // Both bounds are exclusive epoch milliseconds. For example, from=1000 and to=2000
                // block 1001 through 1999, while 1000 and 2000 themselves are allowed.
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
     * toString leaves out all three exclusion lists.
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
     * Epoch-millisecond bounds. isAllowedByDateRange treats both bounds as exclusive.
     */
    public static class DateRange {
        @a
        @c_2("from")
        public Long from;
        @a
        @c_2("to")
        public Long to;
    }

    public static class DateRangeString {
        @a
        @c_2("from")
        public String from;
        @a
        @c_2("to")
        public String to;
    }
}
