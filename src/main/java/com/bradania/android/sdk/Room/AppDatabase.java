package com.bradania.android.sdk.Room;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

/**
 * The SDK's database: the logs kept for upload and the debug counters.
 */
@Database(entities = {BackupEntry.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {

    private static volatile AppDatabase instance = null;

    public abstract BackupDao getBackupDao();

    public static AppDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (AppDatabase.class) {
                if (instance == null) {
                    instance = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "sdk_backup.db").build();
                }
            }
        }
        return instance;
    }
}
