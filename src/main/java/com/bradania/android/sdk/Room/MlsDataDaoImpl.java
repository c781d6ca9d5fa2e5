/*
 * Stores and reads string key/location pairs in the `MLSData` SQLite table through Room. The
 * constructor builds two statement adapters that bind an entity's nullable fields. `insert` writes
 * any number of rows in one transaction and overwrites a row that clashes on a unique constraint.
 * `getByKey` runs a parameterised query and maps only the first matching row into an `MlsData`, or
 * returns null when nothing matches.
 */
package com.bradania.android.sdk.Room;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;

public final class MlsDataDaoImpl implements MLSDao {
  private final RoomDatabase db;

  /**
   * Binds `key` to placeholder 1 and `loc` to placeholder 2 of the INSERT statement below.
   */
  private final EntityInsertionAdapter<com.bradania.android.sdk.Room.MlsData> __insertionAdapterOfMlsData;

  private final EntityDeletionOrUpdateAdapter<com.bradania.android.sdk.Room.MlsData> __deletionAdapterOfMlsData;

  public MlsDataDaoImpl(final RoomDatabase __db) {
    this.db = __db;
    this.__insertionAdapterOfMlsData = new EntityInsertionAdapter<com.bradania.android.sdk.Room.MlsData>(__db) {
      @Override
      public String createQuery() {
        // With OR REPLACE, SQLite deletes a row that would break a uniqueness constraint before
        // inserting, so no constraint error reaches the caller.
        return "INSERT OR REPLACE INTO `MLSData` (`key`,`loc`) VALUES (?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement,
          final com.bradania.android.sdk.Room.MlsData entity) {
        // Null fields go through bindNull because bindString does not take a null value.
        if (entity.key == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.key);
        }
        if (entity.loc == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.loc);
        }
      }
    };
    this.__deletionAdapterOfMlsData = new EntityDeletionOrUpdateAdapter<com.bradania.android.sdk.Room.MlsData>(__db) {
      @Override
      public String createQuery() {
        // Only `key` identifies the row to delete, so `bind` fills just that one placeholder and
        // ignores `loc`.
        return "DELETE FROM `MLSData` WHERE `key` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement,
          final com.bradania.android.sdk.Room.MlsData entity) {
        if (entity.key == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.key);
        }
      }
    };
  }

  /**
   * Returns an empty list because both columns are plain strings and need no type converters.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void insert(final com.bradania.android.sdk.Room.MlsData... point) {
    this.db.assertNotSuspendingTransaction();
    // All entities in the varargs array are written in one transaction; if an insert throws,
    // setTransactionSuccessful is skipped and endTransaction rolls back the whole batch.
    this.db.beginTransaction();
    try {
      this.__insertionAdapterOfMlsData.insert(point);
      this.db.setTransactionSuccessful();
    } finally {
      this.db.endTransaction();
    }
  }

  @Override
  public MlsData getByKey(final String key) {
    final String _sql = "SELECT * FROM mlsdata WHERE `key`=?";
    // The query object comes from Room's pool with one argument slot, so it must be released in
    // the finally block below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null key binds NULL, and `key`=NULL is never true in SQL, so a null key always yields a
    // null result.
    if (key == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, key);
    }
    this.db.assertNotSuspendingTransaction();
    // Passing false and null means the cursor is not copied into memory and no cancellation signal
    // is used.
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      final int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "key");
      final int _cursorIndexOfLoc = CursorUtil.getColumnIndexOrThrow(_cursor, "loc");
      final com.bradania.android.sdk.Room.MlsData _result;
      // Only the first row is read; further matches are ignored, and an empty cursor produces
      // null.
      if(_cursor.moveToFirst()) {
        _result = new com.bradania.android.sdk.Room.MlsData();
        if (_cursor.isNull(_cursorIndexOfKey)) {
          _result.key = null;
        } else {
          _result.key = _cursor.getString(_cursorIndexOfKey);
        }
        if (_cursor.isNull(_cursorIndexOfLoc)) {
          _result.loc = null;
        } else {
          _result.loc = _cursor.getString(_cursorIndexOfLoc);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
