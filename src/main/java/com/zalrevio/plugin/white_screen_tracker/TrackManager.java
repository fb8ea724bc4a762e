/*
 * A process-wide singleton that builds tracking log entries and hands them to a background worker.
 * initDb must run before the first record, since the worker is created lazily on the first record
 * or upload with whatever database reference is set at that moment. Each log copies the current
 * startup info, which is created here if no cold start has set it yet, and adds a fresh timestamp
 * and network type. exit stops the worker, and a later record starts a new one.
 */
package com.zalrevio.plugin.white_screen_tracker;

import android.content.Context;
import android.os.Build;

import androidx.room.Room;

import com.zalrevio.core.utils.DeviceIdentifier;
import com.zalrevio.core.utils.SystemHelper;
import com.zalrevio.plugin.white_screen_tracker.db.DB;
import com.zalrevio.plugin.white_screen_tracker.entity.StartupInfo;
import com.zalrevio.plugin.white_screen_tracker.entity.TrackLog;
import com.zalrevio.plugin.white_screen_tracker.util.Utils;

import java.util.UUID;

public class TrackManager {

    /**
     * volatile so the double-checked locking in getInstance never hands another thread a partly
     * built instance.
     */
    private volatile static TrackManager trackManager;

    private DB db;
    private volatile TrackWorker trackWorker;
    private StartupInfo startupInfo;

    private TrackManager() {
    }

    public static TrackManager getInstance() {
        if (trackManager == null) {
            synchronized (TrackManager.class) {
                if (trackManager == null) {
                    trackManager = new TrackManager();
                }
            }
        }
        return trackManager;
    }

    void initDb(Context context) {
        // On a schema version change, destructive migration drops the stored logs instead of
        // failing. Main-thread queries are allowed, and uploadStoreLogs reads the table on its
        // caller's thread.
        db = Room.databaseBuilder(context, DB.class, "white_screen_track.db")
                .fallbackToDestructiveMigration()
                .allowMainThreadQueries()
                .build();
    }

    void initStartupInfo(Context context) {
        startupInfo = new StartupInfo();
        startupInfo.setId(UUID.randomUUID().toString().toUpperCase());
        startupInfo.setTime(System.currentTimeMillis());
        startupInfo.setDeviceId(DeviceIdentifier.getDeviceId(context));
        startupInfo.setDeviceModel(Build.MODEL.toLowerCase());
        startupInfo.setPlatform("android");
        startupInfo.setOsVersion(Build.VERSION.RELEASE.toLowerCase());
        startupInfo.setAppVersion(SystemHelper.getVersionName(context));
        startupInfo.setManufacturer(Build.MANUFACTURER.toLowerCase()); // 制作商
        startupInfo.setBundleId(context.getPackageName()); // app包名
        startupInfo.setNetworkType(Utils.getNetworkType(context)); // 获取网络类型

    }

    /**
     * Created on first use with the current db and context. After exit clears it, the next call
     * builds a new worker with new threads.
     */
    private TrackWorker trackWorker(Context context) {
        if (trackWorker == null) {
            trackWorker = new TrackWorker(context, db);
        }
        return trackWorker;
    }

    public void record(Context context, String tag) {
        record(context, tag, null);
    }

    public void record(Context context, String tag, String extra) {

        // A record made before initStartupInfo has run still gets startup info, which is built
        // here.
        if (startupInfo == null) {
            initStartupInfo(context);
        }

        TrackLog trackLog = new TrackLog(startupInfo);
        trackLog.setTag(tag);
        trackLog.setTimestamp(System.currentTimeMillis());
        trackLog.setNetworkType(Utils.getNetworkType(context)); // 记录的时候每次都重新获取一遍
        trackLog.setExtra(extra);

        // Inserting and uploading happen on the worker's threads, so record returns without
        // touching the database.
        trackWorker(context).addLog(trackLog);
    }

    public void uploadStoreLogs(Context context) {
        trackWorker(context).uploadStoreLogs();
    }

    /**
     * The worker's threads finish any logs queued ahead of the exit marker before they stop.
     * Clearing the reference makes the next record start a fresh worker.
     */
    public void exit() {
        if (trackWorker != null) {
            trackWorker.exit();
            trackWorker = null;
        }
    }

    public StartupInfo getStartupInfo() {
        return startupInfo;
    }

}
