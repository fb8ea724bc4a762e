/*
 * Implements TrackLogDao over track_log. The constructor builds one insertion adapter and one
 * shared DELETE statement. Writes run inside a transaction. The two reads run pooled
 * RoomSQLiteQuery statements and map cursor rows into TrackLog objects. logId links the calls:
 * insert returns it, and deleteWithId and getCountWithId take it back.
 */
package com.zalrevio.plugin.white_screen_tracker.db;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.zalrevio.plugin.white_screen_tracker.entity.TrackLog;

import java.util.ArrayList;
import java.util.List;

public final class TrackLogDao_Impl implements TrackLogDao {
  /**
   * Every transaction, statement and query below goes through this database.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfTrackLog;

  private final SharedSQLiteStatement __preparedStmtOfDeleteWithId;

  public TrackLogDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTrackLog = new EntityInsertionAdapter<TrackLog>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns a logId of 0 into NULL, so SQLite assigns the next AUTOINCREMENT key.
        // For example, a TrackLog with logId 0 gets a fresh id, while one with logId 5 replaces
        // row 5 through OR REPLACE.
        return "INSERT OR REPLACE INTO `track_log`(`logId`,`id`,`time`,`device_id`,`device_model`,`platform`,`network_type`,`os_version`,`app_version`,`manufacturer`,`bundle_id`,`device_name`,`tag`,`tenantCode`,`timestamp`,`extra`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TrackLog value) {
        // logId is bound first to fill the nullif placeholder. time and timestamp go straight to
        // bindLong, and each text getter maps null to bindNull.
        stmt.bindLong(1, value.logId);
        if (value.getId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getId());
        }
        stmt.bindLong(3, value.getTime());
        if (value.getDeviceId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getDeviceId());
        }
        if (value.getDeviceModel() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getDeviceModel());
        }
        if (value.getPlatform() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getPlatform());
        }
        if (value.getNetworkType() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getNetworkType());
        }
        if (value.getOsVersion() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getOsVersion());
        }
        if (value.getAppVersion() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getAppVersion());
        }
        if (value.getManufacturer() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getManufacturer());
        }
        if (value.getBundleId() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getBundleId());
        }
        if (value.getDeviceName() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getDeviceName());
        }
        if (value.getTag() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getTag());
        }
        if (value.getTenantCode() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getTenantCode());
        }
        stmt.bindLong(15, value.getTimestamp());
        if (value.getExtra() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getExtra());
        }
      }
    };
    this.__preparedStmtOfDeleteWithId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Deletes at most one row, since logId is the primary key. An unknown id deletes nothing
        // and raises no error.
        final String _query = "DELETE FROM track_log WHERE logId = ?";
        return _query;
      }
    };
  }

  @Override
  public long insert(TrackLog trackLog) {
    __db.beginTransaction();
    try {
      // Returns the new row id, which is the logId that callers later pass to deleteWithId or
      // getCountWithId.
      long _result = __insertionAdapterOfTrackLog.insertAndReturnId(trackLog);
      // Reached only if the insert did not throw. Otherwise endTransaction rolls the insert back.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteWithId(long logId) {
    // Gets the shared statement when it is free, or a new one when another caller holds it. The
    // release in finally hands it back.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteWithId.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, logId);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteWithId.release(_stmt);
    }
  }

  @Override
  public int getCountWithId(long logId) {
    // count(*) always yields exactly one row, and logId is the primary key, so the result is 0 or
    // 1. It is 1 right after insert returned that id and 0 after deleteWithId.
    final String _sql = "SELECT count(*) FROM track_log WHERE logId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, logId);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _result;
      // The else branch is only a guard, since count(*) always produces a row.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<TrackLog> getTrackLogs() {
    // Loads the whole table with no ORDER BY, so row order is not guaranteed and memory use grows
    // with the table.
    final String _sql = "SELECT * FROM track_log";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Resolves each column index by name once, before the loop. A missing column throws
      // IllegalArgumentException.
      final int _cursorIndexOfLogId = _cursor.getColumnIndexOrThrow("logId");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("time");
      final int _cursorIndexOfDeviceId = _cursor.getColumnIndexOrThrow("device_id");
      final int _cursorIndexOfDeviceModel = _cursor.getColumnIndexOrThrow("device_model");
      final int _cursorIndexOfPlatform = _cursor.getColumnIndexOrThrow("platform");
      final int _cursorIndexOfNetworkType = _cursor.getColumnIndexOrThrow("network_type");
      final int _cursorIndexOfOsVersion = _cursor.getColumnIndexOrThrow("os_version");
      final int _cursorIndexOfAppVersion = _cursor.getColumnIndexOrThrow("app_version");
      final int _cursorIndexOfManufacturer = _cursor.getColumnIndexOrThrow("manufacturer");
      final int _cursorIndexOfBundleId = _cursor.getColumnIndexOrThrow("bundle_id");
      final int _cursorIndexOfDeviceName = _cursor.getColumnIndexOrThrow("device_name");
      final int _cursorIndexOfTag = _cursor.getColumnIndexOrThrow("tag");
      final int _cursorIndexOfTenantCode = _cursor.getColumnIndexOrThrow("tenantCode");
      final int _cursorIndexOfTimestamp = _cursor.getColumnIndexOrThrow("timestamp");
      final int _cursorIndexOfExtra = _cursor.getColumnIndexOrThrow("extra");
      // getCount sizes the list up front. An empty table gives an empty list, never null.
      final List<TrackLog> _result = new ArrayList<TrackLog>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final TrackLog _item;
        _item = new TrackLog();
        // logId is set directly, so a returned TrackLog can be deleted by its logId, or inserted
        // again to replace its own row.
        _item.logId = _cursor.getLong(_cursorIndexOfLogId);
        _item.setId(_cursor.getString(_cursorIndexOfId));
        _item.setTime(_cursor.getLong(_cursorIndexOfTime));
        // getString returns null for NULL columns, so text saved as null reads back as null.
        _item.setDeviceId(_cursor.getString(_cursorIndexOfDeviceId));
        _item.setDeviceModel(_cursor.getString(_cursorIndexOfDeviceModel));
        _item.setPlatform(_cursor.getString(_cursorIndexOfPlatform));
        _item.setNetworkType(_cursor.getString(_cursorIndexOfNetworkType));
        _item.setOsVersion(_cursor.getString(_cursorIndexOfOsVersion));
        _item.setAppVersion(_cursor.getString(_cursorIndexOfAppVersion));
        _item.setManufacturer(_cursor.getString(_cursorIndexOfManufacturer));
        _item.setBundleId(_cursor.getString(_cursorIndexOfBundleId));
        _item.setDeviceName(_cursor.getString(_cursorIndexOfDeviceName));
        _item.setTag(_cursor.getString(_cursorIndexOfTag));
        _item.setTenantCode(_cursor.getString(_cursorIndexOfTenantCode));
        _item.setTimestamp(_cursor.getLong(_cursorIndexOfTimestamp));
        _item.setExtra(_cursor.getString(_cursorIndexOfExtra));
        _result.add(_item);
      }
      return _result;
    } finally {
      // Runs on both return and exception. It closes the cursor and returns the pooled query for
      // reuse.
      _cursor.close();
      _statement.release();
    }
  }
}
