/*
 * Caches one SQLiteDatabase per file path in a process-wide singleton, so repeated opens of the
 * same path share one handle. Both methods are synchronized on that instance, which guards the
 * map.
 */
package com.zalrevio.core.utils;

import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

/**
 * Databases opened by path, kept open until closed.
 */
public class DBOpenHelper {

    private static final DBOpenHelper INSTANCE = new DBOpenHelper();

    private final Map<String, SQLiteDatabase> databases = new HashMap<>();

    public static DBOpenHelper getInstance() {
        return INSTANCE;
    }

    public synchronized SQLiteDatabase open(String path) {
        SQLiteDatabase db = databases.get(path);
        // A cached handle that was closed elsewhere is reopened, and the new handle replaces the
        // stale entry.
        if (db == null || !db.isOpen()) {
            // Creates the file if it does not exist; NO_LOCALIZED_COLLATORS skips the
            // locale-specific collator setup.
            db = SQLiteDatabase.openDatabase(path, null,
                    SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            databases.put(path, db);
        }
        return db;
    }

    public synchronized void close(String path) {
        // Removing the entry first means a later open of this path builds a fresh handle.
        SQLiteDatabase db = databases.remove(path);
        if (db != null) {
            db.close();
        }
    }
}
