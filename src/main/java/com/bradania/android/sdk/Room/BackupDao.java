package com.bradania.android.sdk.Room;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public abstract class BackupDao {

    /** The debug counters are kept as the one row of this type. */
    private static final String DEBUG_COUNTERS = "debugCounters";

    @Query("SELECT * FROM backup ORDER BY id")
    public abstract List<BackupEntry> getAll();

    @Insert
    public abstract void insert(BackupEntry entry);

    @Delete
    public abstract void delete(BackupEntry... entries);

    @Query("DELETE FROM backup WHERE timestamp < :timestamp")
    public abstract void deleteOlderThan(long timestamp);

    @Query("SELECT * FROM backup WHERE type = :type LIMIT 1")
    abstract BackupEntry getFirstOfType(String type);

    @Query("DELETE FROM backup WHERE type = :type")
    abstract void deleteOfType(String type);

    public BackupEntry getDebugCounters() {
        return getFirstOfType(DEBUG_COUNTERS);
    }

    public void deleteDebugCounters() {
        deleteOfType(DEBUG_COUNTERS);
    }
}
