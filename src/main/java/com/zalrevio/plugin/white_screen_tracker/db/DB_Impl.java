/*
 * Builds and opens the SQLite database behind DB, which holds the track_log and sls_config tables.
 * createOpenHelper passes a RoomOpenHelper delegate to the configured factory, and that delegate
 * creates, drops and checks both tables for schema version 2. Each DAO accessor lazily builds one
 * shared instance over this database. clearAllTables empties both tables in one transaction and
 * then compacts the file. The invalidation tracker watches the same two table names.
 */
package com.zalrevio.plugin.white_screen_tracker.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;

public final class DB_Impl extends DB {
  /**
   * Set lazily by trackLogDao. The field is volatile so a thread that skips the lock still sees a
   * fully built instance.
   */
  private volatile TrackLogDao _trackLogDao;

  private volatile SLSConfigDao _sLSConfigDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Version 2 is the schema version. The two strings after the delegate are identity hashes that
    // Room compares with room_master_table when the file opens, so they must change whenever the
    // table SQL below changes.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // logId is AUTOINCREMENT, so SQLite never reuses the id of a deleted row. Apart from the
        // key, only time and timestamp are NOT NULL, and TrackLogDao_Impl binds both with
        // bindLong.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `track_log` (`logId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `id` TEXT, `time` INTEGER NOT NULL, `device_id` TEXT, `device_model` TEXT, `platform` TEXT, `network_type` TEXT, `os_version` TEXT, `app_version` TEXT, `manufacturer` TEXT, `bundle_id` TEXT, `device_name` TEXT, `tag` TEXT, `tenantCode` TEXT, `timestamp` INTEGER NOT NULL, `extra` TEXT)");
        // id is a plain INTEGER primary key without AUTOINCREMENT, so the DAO's INSERT OR REPLACE
        // with an existing id overwrites that row.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `sls_config` (`id` INTEGER NOT NULL, `project` TEXT, `log_store` TEXT, `endpoint` TEXT, `access_key_secret` TEXT, `access_key_id` TEXT, `expiration` TEXT, `security_token` TEXT, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Stores the identity hash under id 42, so later opens can compare it with the hash passed
        // to RoomOpenHelper.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"355718b33b71ef2a79efb93f55f5a10b\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Drops only the two entity tables and leaves room_master_table in place.
        _db.execSQL("DROP TABLE IF EXISTS `track_log`");
        _db.execSQL("DROP TABLE IF EXISTS `sls_config`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Notifies each registered callback only when the database file is first created.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Keeps the opened handle and starts invalidation tracking on it before the registered
        // callbacks receive the database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Expected track_log shape after a migration: 16 columns, no foreign keys or indices. The
        // last Column argument is the primary-key position, so only logId has 1 and every other
        // column has 0.
        final HashMap<String, TableInfo.Column> _columnsTrackLog = new HashMap<String, TableInfo.Column>(16);
        _columnsTrackLog.put("logId", new TableInfo.Column("logId", "INTEGER", true, 1));
        _columnsTrackLog.put("id", new TableInfo.Column("id", "TEXT", false, 0));
        _columnsTrackLog.put("time", new TableInfo.Column("time", "INTEGER", true, 0));
        _columnsTrackLog.put("device_id", new TableInfo.Column("device_id", "TEXT", false, 0));
        _columnsTrackLog.put("device_model", new TableInfo.Column("device_model", "TEXT", false, 0));
        _columnsTrackLog.put("platform", new TableInfo.Column("platform", "TEXT", false, 0));
        _columnsTrackLog.put("network_type", new TableInfo.Column("network_type", "TEXT", false, 0));
        _columnsTrackLog.put("os_version", new TableInfo.Column("os_version", "TEXT", false, 0));
        _columnsTrackLog.put("app_version", new TableInfo.Column("app_version", "TEXT", false, 0));
        _columnsTrackLog.put("manufacturer", new TableInfo.Column("manufacturer", "TEXT", false, 0));
        _columnsTrackLog.put("bundle_id", new TableInfo.Column("bundle_id", "TEXT", false, 0));
        _columnsTrackLog.put("device_name", new TableInfo.Column("device_name", "TEXT", false, 0));
        _columnsTrackLog.put("tag", new TableInfo.Column("tag", "TEXT", false, 0));
        _columnsTrackLog.put("tenantCode", new TableInfo.Column("tenantCode", "TEXT", false, 0));
        _columnsTrackLog.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0));
        _columnsTrackLog.put("extra", new TableInfo.Column("extra", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTrackLog = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTrackLog = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTrackLog = new TableInfo("track_log", _columnsTrackLog, _foreignKeysTrackLog, _indicesTrackLog);
        // Reads the real table from the file. equals compares column names, types, nullability and
        // key positions, so a migration that leaves time nullable, for example, throws here.
        final TableInfo _existingTrackLog = TableInfo.read(_db, "track_log");
        if (! _infoTrackLog.equals(_existingTrackLog)) {
          throw new IllegalStateException("Migration didn't properly handle track_log(com.zalrevio.plugin.white_screen_tracker.entity.TrackLog).\n"
                  + " Expected:\n" + _infoTrackLog + "\n"
                  + " Found:\n" + _existingTrackLog);
        }
        final HashMap<String, TableInfo.Column> _columnsSlsConfig = new HashMap<String, TableInfo.Column>(8);
        _columnsSlsConfig.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsSlsConfig.put("project", new TableInfo.Column("project", "TEXT", false, 0));
        _columnsSlsConfig.put("log_store", new TableInfo.Column("log_store", "TEXT", false, 0));
        _columnsSlsConfig.put("endpoint", new TableInfo.Column("endpoint", "TEXT", false, 0));
        _columnsSlsConfig.put("access_key_secret", new TableInfo.Column("access_key_secret", "TEXT", false, 0));
        _columnsSlsConfig.put("access_key_id", new TableInfo.Column("access_key_id", "TEXT", false, 0));
        _columnsSlsConfig.put("expiration", new TableInfo.Column("expiration", "TEXT", false, 0));
        _columnsSlsConfig.put("security_token", new TableInfo.Column("security_token", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSlsConfig = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSlsConfig = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSlsConfig = new TableInfo("sls_config", _columnsSlsConfig, _foreignKeysSlsConfig, _indicesSlsConfig);
        final TableInfo _existingSlsConfig = TableInfo.read(_db, "sls_config");
        if (! _infoSlsConfig.equals(_existingSlsConfig)) {
          throw new IllegalStateException("Migration didn't properly handle sls_config(com.zalrevio.plugin.white_screen_tracker.entity.SLSConfig).\n"
                  + " Expected:\n" + _infoSlsConfig + "\n"
                  + " Found:\n" + _existingSlsConfig);
        }
      }
    }, "355718b33b71ef2a79efb93f55f5a10b", "741f29f616d6856ed0926cab962cc5e2");
    // The helper takes configuration.name as its file name and the RoomOpenHelper above as its
    // callback, so creation, upgrade and validation all run through the delegate.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Names both tables so observers of either table are notified when writes through this
    // database change it.
    return new InvalidationTracker(this, "track_log","sls_config");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread unless the builder allowed main-thread queries, because the
    // deletes and VACUUM can take long.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // Both deletes run in one transaction, so on failure neither table is emptied.
      _db.execSQL("DELETE FROM `track_log`");
      _db.execSQL("DELETE FROM `sls_config`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs after endTransaction. A FULL checkpoint writes the write-ahead log into the main
      // file. The cursor is closed at once because its result is not used.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped when the caller holds an outer
      // one. When it does run, it shrinks the file after the deletes.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public TrackLogDao trackLogDao() {
    // Returns without locking once the instance exists. Otherwise the synchronized block checks
    // again, so two racing threads still create only one TrackLogDao_Impl.
    if (_trackLogDao != null) {
      return _trackLogDao;
    } else {
      synchronized(this) {
        if(_trackLogDao == null) {
          _trackLogDao = new TrackLogDao_Impl(this);
        }
        return _trackLogDao;
      }
    }
  }

  @Override
  public SLSConfigDao slsConfigDao() {
    // Same double-checked creation as trackLogDao, locking on this database object.
    if (_sLSConfigDao != null) {
      return _sLSConfigDao;
    } else {
      synchronized(this) {
        if(_sLSConfigDao == null) {
          _sLSConfigDao = new SLSConfigDao_Impl(this);
        }
        return _sLSConfigDao;
      }
    }
  }
}
