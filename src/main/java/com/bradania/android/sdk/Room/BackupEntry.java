package com.bradania.android.sdk.Room;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One stored row: a log kept for a later upload (type "logA", "logC", "logS", "logW",
 * "logConnectionIssue", "logPassive", "logSdkDebug"), or the debug counters ("debugCounters").
 */
@Entity(tableName = "backup")
public class BackupEntry {

    @PrimaryKey(autoGenerate = true)
    public long id;

    /** Wall-clock time the row was stored, in ms. */
    public long timestamp;

    public String type;

    public String data;
}
