/*
 * Data access for the stored SLS configuration: save it, clear it and read it.
 */
package com.zalrevio.plugin.white_screen_tracker.db;

import com.zalrevio.plugin.white_screen_tracker.entity.SLSConfig;

public interface SLSConfigDao {

    void insert(SLSConfig config);

    void clear();

    SLSConfig getSLSConfig();

}
