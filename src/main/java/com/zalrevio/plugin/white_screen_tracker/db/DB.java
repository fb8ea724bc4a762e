package com.zalrevio.plugin.white_screen_tracker.db;

import androidx.room.RoomDatabase;

/**
 * Room database holding the track_log and sls_config tables; both DAOs are obtained from it.
 */
public abstract class DB extends RoomDatabase {
    public abstract TrackLogDao trackLogDao();

    public abstract SLSConfigDao slsConfigDao();
}
