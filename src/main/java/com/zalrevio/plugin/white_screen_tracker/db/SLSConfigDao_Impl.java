/*
 * Implements SLSConfigDao over sls_config. The constructor builds one insertion adapter and one
 * reusable DELETE statement from the shared RoomDatabase. insert and clear each wrap their write
 * in a transaction. getSLSConfig maps at most one row back into an SLSConfig. Every statement and
 * cursor is released or closed in a finally block.
 */
package com.zalrevio.plugin.white_screen_tracker.db;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.zalrevio.plugin.white_screen_tracker.entity.SLSConfig;

public final class SLSConfigDao_Impl implements SLSConfigDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfSLSConfig;

  private final SharedSQLiteStatement __preparedStmtOfClear;

  public SLSConfigDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSLSConfig = new EntityInsertionAdapter<SLSConfig>(__db) {
      @Override
      public String createQuery() {
        // Because of OR REPLACE, saving a config whose id matches a stored row overwrites that row
        // instead of failing. A config with a new id adds a second row.
        return "INSERT OR REPLACE INTO `sls_config`(`id`,`project`,`log_store`,`endpoint`,`access_key_secret`,`access_key_id`,`expiration`,`security_token`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SLSConfig value) {
        // The id value decides which row is replaced. Each text field maps null to bindNull,
        // because bindString rejects null.
        stmt.bindLong(1, value.id);
        if (value.getProject() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getProject());
        }
        if (value.getLogStore() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getLogStore());
        }
        if (value.getEndpoint() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getEndpoint());
        }
        if (value.getAccessKeySecret() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getAccessKeySecret());
        }
        if (value.getAccessKeyId() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getAccessKeyId());
        }
        if (value.getExpiration() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getExpiration());
        }
        if (value.getSecurityToken() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getSecurityToken());
        }
      }
    };
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes every row, so a later getSLSConfig returns null.
        final String _query = "DELETE FROM sls_config";
        return _query;
      }
    };
  }

  @Override
  public void insert(SLSConfig config) {
    // The transaction makes the insert atomic, and it nests inside any transaction the caller
    // already holds.
    __db.beginTransaction();
    try {
      __insertionAdapterOfSLSConfig.insert(config);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clear() {
    // acquire returns the shared compiled statement when it is free and a new one when it is in
    // use. The release below hands it back for later calls.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClear.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClear.release(_stmt);
    }
  }

  @Override
  public SLSConfig getSLSConfig() {
    // With LIMIT 1 and no ORDER BY, SQLite decides which row comes back when several are stored.
    final String _sql = "SELECT * FROM sls_config LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Looks each column up by name and throws IllegalArgumentException if one is missing, so
      // schema drift fails here instead of producing wrong data.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfProject = _cursor.getColumnIndexOrThrow("project");
      final int _cursorIndexOfLogStore = _cursor.getColumnIndexOrThrow("log_store");
      final int _cursorIndexOfEndpoint = _cursor.getColumnIndexOrThrow("endpoint");
      final int _cursorIndexOfAccessKeySecret = _cursor.getColumnIndexOrThrow("access_key_secret");
      final int _cursorIndexOfAccessKeyId = _cursor.getColumnIndexOrThrow("access_key_id");
      final int _cursorIndexOfExpiration = _cursor.getColumnIndexOrThrow("expiration");
      final int _cursorIndexOfSecurityToken = _cursor.getColumnIndexOrThrow("security_token");
      final SLSConfig _result;
      // An empty table returns null, not an empty SLSConfig, so callers must check for null.
      if(_cursor.moveToFirst()) {
        _result = new SLSConfig();
        // getString returns null for NULL columns, so a field saved as null reads back as null.
        _result.id = _cursor.getLong(_cursorIndexOfId);
        _result.setProject(_cursor.getString(_cursorIndexOfProject));
        _result.setLogStore(_cursor.getString(_cursorIndexOfLogStore));
        _result.setEndpoint(_cursor.getString(_cursorIndexOfEndpoint));
        _result.setAccessKeySecret(_cursor.getString(_cursorIndexOfAccessKeySecret));
        _result.setAccessKeyId(_cursor.getString(_cursorIndexOfAccessKeyId));
        _result.setExpiration(_cursor.getString(_cursorIndexOfExpiration));
        _result.setSecurityToken(_cursor.getString(_cursorIndexOfSecurityToken));
      } else {
        _result = null;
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
