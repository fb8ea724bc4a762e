/*
 * Data access for stored track logs: insert them, delete or count by logId, and list all of them.
 */
package com.zalrevio.plugin.white_screen_tracker.db;

import com.zalrevio.plugin.white_screen_tracker.entity.TrackLog;

import java.util.List;

public interface TrackLogDao {

    long insert(TrackLog trackLog);

    void deleteWithId(long logId);

    int getCountWithId(long logId);

    List<TrackLog> getTrackLogs();
}
