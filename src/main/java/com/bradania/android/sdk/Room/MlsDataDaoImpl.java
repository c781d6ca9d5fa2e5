package com.bradania.android.sdk.Room;

import android.database.Cursor;

import androidx.room.e0_2;
import androidx.room.f0_2;
import androidx.room.s0_2;
import androidx.room.v0_2;

import e.r.a.k_2;

import java.util.Collections;
import java.util.List;

public final class MlsDataDaoImpl implements MLSDao {
  private final s0_2 db;

  private final f0_2<com.bradania.android.sdk.Room.MlsData> __insertionAdapterOfMlsData;

  private final e0_2<com.bradania.android.sdk.Room.MlsData> __deletionAdapterOfMlsData;

  public MlsDataDaoImpl(final s0_2 __db) {
    this.db = __db;
    this.__insertionAdapterOfMlsData = new f0_2<com.bradania.android.sdk.Room.MlsData>(__db) {
      @Override
      public String d() {
        // INSERT OR REPLACE means that, in SQLite, a row clashing on a unique or primary key
        // replaces the stored row instead of failing the insert. Placeholder 1 is key and 2 is
        // loc.
        return "INSERT OR REPLACE INTO `MLSData` (`key`,`loc`) VALUES (?,?)";
      }

      @Override
      public void g(final k_2 statement,
          final com.bradania.android.sdk.Room.MlsData entity) {
        // Null and non-null values take separate branches. Parameter indexes must follow the
        // column order of the SQL above.
        if (entity.key == null) {
          statement.F(1);
        } else {
          statement.u(1, entity.key);
        }
        if (entity.loc == null) {
          statement.F(2);
        } else {
          statement.u(2, entity.loc);
        }
      }
    };
    this.__deletionAdapterOfMlsData = new e0_2<com.bradania.android.sdk.Room.MlsData>(__db) {
      @Override
      public String d() {
        // Rows are matched on key alone, so the loc of the passed entity plays no part.
        return "DELETE FROM `MLSData` WHERE `key` = ?";
      }

      @Override
      public void g(final k_2 statement,
          final com.bradania.android.sdk.Room.MlsData entity) {
        if (entity.key == null) {
          statement.F(1);
        } else {
          statement.u(1, entity.key);
        }
      }
    };
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void insert(final com.bradania.android.sdk.Room.MlsData... point) {
    this.db.b();
    this.db.c();
    try {
      this.__insertionAdapterOfMlsData.i(point);
      this.db.A();
    } finally {
      this.db.g();
    }
  }

  @Override
  public MlsData getByKey(final String key) {
    // SQLite table names are case-insensitive, so mlsdata names the same table as `MLSData`.
    final String _sql = "SELECT * FROM mlsdata WHERE `key`=?";
    final v0_2 _statement = v0_2.h(_sql, 1);
    int _argIndex = 1;
    if (key == null) {
      _statement.F(_argIndex);
    } else {
      _statement.u(_argIndex, key);
    }
    this.db.b();
    final Cursor _cursor = androidx.room.b1.c_2.b(db, _statement, false, null);
    try {
      // Columns are found by name, so the order of SELECT * does not matter.
      final int _cursorIndexOfKey = androidx.room.b1.b_2.e(_cursor, "key");
      final int _cursorIndexOfLoc = androidx.room.b1.b_2.e(_cursor, "loc");
      final com.bradania.android.sdk.Room.MlsData _result;
      // Only the first matching row is read. No match returns null rather than an empty entity.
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
      // Cursor and statement are released even when reading throws.
      _cursor.close();
      _statement.m();
    }
  }
}
