/*
 * Runs two background threads that store and upload tracking logs. addLog queues a log for the
 * write thread, which stamps a tenant code, inserts the log into the database to get its row id
 * and forwards it to the upload thread. The upload thread checks that the row still exists, loads
 * the log service config, posts the log, and deletes the row only on success. Rows from failed
 * uploads stay stored until uploadStoreLogs queues every stored row again. Both threads end when
 * they take the non-log marker that exit puts.
 */
package com.zalrevio.plugin.white_screen_tracker;

import android.content.Context;
import android.text.TextUtils;

import com.aliyun.sls.android.sdk.LOGClient;
import com.aliyun.sls.android.sdk.LogException;
import com.aliyun.sls.android.sdk.model.LogGroup;
import com.aliyun.sls.android.sdk.request.PostLogRequest;
import com.zalrevio.core.utils.DeviceIdentifier;
import com.zalrevio.plugin.white_screen_tracker.db.DB;
import com.zalrevio.plugin.white_screen_tracker.db.SLSConfigDao;
import com.zalrevio.plugin.white_screen_tracker.db.TrackLogDao;
import com.zalrevio.plugin.white_screen_tracker.entity.SLSConfig;
import com.zalrevio.plugin.white_screen_tracker.entity.TrackLog;
import com.zalrevio.plugin.white_screen_tracker.util.Utils;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import timber.log.Timber;

class TrackWorker {

    /**
     * Held weakly so the worker does not keep the context alive; each thread checks it before
     * handling a log.
     */
    private WeakReference<Context> context;
    private DB db;
    private IWork writeWork;
    private UploadWork uploadWork;

    TrackWorker(Context context, DB db) {
        this.context = new WeakReference<>(context);
        this.db = db;

        writeWork = new WriteWork();
        writeWork.start();

        uploadWork = new UploadWork();
        uploadWork.start();
    }

    void exit() {
        if (writeWork != null) {
            writeWork.exit();
            writeWork = null;
        }
        if (uploadWork != null) {
            uploadWork.exit();
            uploadWork = null;
        }
    }

    /**
     * After exit has cleared writeWork, logs passed here are dropped.
     */
    void addLog(TrackLog log) {
        if (writeWork != null) {
            writeWork.put(log);
        }
    }

    /**
     * Reads the table on the calling thread and queues every stored row, including rows already
     * waiting in the upload queue. For such duplicates, the row-count check in UploadWork skips
     * every copy after the first successful upload deletes the row.
     */
    void uploadStoreLogs() {
        if (uploadWork != null) {
            TrackLogDao trackLogDao = db.trackLogDao();
            List<TrackLog> trackLogs = trackLogDao.getTrackLogs();

            for (TrackLog trackLog : trackLogs) {
                uploadWork.put(trackLog);
            }
        }
    }

    /**
     * A thread that takes items from an unbounded queue one at a time, in arrival order. TrackLog
     * items go to execute, and any other object ends the loop.
     */
    private abstract class IWork extends Thread {
        private BlockingQueue<Object> queue = new LinkedBlockingQueue<>();

        @Override
        public void run() {
            while (true) {
                try {
                    Object buffer = queue.take();

                    if (buffer instanceof TrackLog) {

                        // While the context is gone, the log is skipped rather than requeued; for
                        // the upload thread, its row stays in the database.
                        if (context.get() == null) {
                            Timber.d("%s context为空", getClass().getSimpleName());
                            continue;
                        }

                        execute((TrackLog) buffer);
                    } else {
                        // 收到退出标记，结束线程
                        break;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        void put(TrackLog buffer) {
            try {
                queue.put(buffer);
            } catch (InterruptedException e) {
                Timber.d("%s put error", buffer.toString());
            }
        }

        /**
         * Puts Boolean true as the end marker. Because the queue is FIFO, items queued before the
         * marker are still handled before the thread stops.
         */
        void exit() {
            try {
                queue.put(true);
            } catch (InterruptedException e) {
                Timber.d("%s exit error", this.getClass().getSimpleName());
            }
        }

        abstract void execute(TrackLog buffer);
    }

    private class WriteWork extends IWork {
        /**
         * Fetched on first use and cached; it is fetched again only while it is still empty.
         */
        private volatile String tenantCode;

        @Override
        void execute(TrackLog trackLog) {

            if (TextUtils.isEmpty(tenantCode)) {
                tenantCode = Utils.getTenantCode(context.get());
            }

            trackLog.setTenantCode(tenantCode);

            TrackLogDao trackLogDao = db.trackLogDao();
            // Stores the generated row id on the log so the upload thread can check for and delete
            // exactly this row.
            trackLog.logId = trackLogDao.insert(trackLog);

            // Read once: exit() on another thread may clear the field between a check and a use.
            UploadWork upload = uploadWork;
            if (upload != null) {
                upload.put(trackLog);
            }
        }
    }

    private class UploadWork extends IWork {

        /**
         * Cached like the tenant code. While it stays empty, uploads are skipped and their rows
         * wait in the database.
         */
        private volatile String deviceId;
        // Set during the upload again after a 401, so that a second 401 ends it.
        private boolean retrying;

        @Override
        void execute(TrackLog log) {

            if (TextUtils.isEmpty(deviceId)) {
                deviceId = DeviceIdentifier.getDeviceId(context.get());
            }

            if (TextUtils.isEmpty(deviceId)) {
                Timber.d("deviceId为空，等待下次上传");
                return;
            }

            TrackLogDao trackLogDao = db.trackLogDao();
            // A count of zero means the row was already uploaded and deleted, for example when
            // uploadStoreLogs queued a log that was also forwarded after its insert.
            int count = trackLogDao.getCountWithId(log.logId);

            if (count == 0) { // 上传过，删除过
                Timber.d("已经上传过，直接返回，%s", log.toString());
                return;
            }

            SLSConfigDao slsConfigDao = db.slsConfigDao();
            SLSConfig slsConfig = Utils.getSLSConfig(context.get(), slsConfigDao);

            if (slsConfig == null) {
                Timber.e("请求SLSConfig失败");
                return;
            }

            // Fills in the device id only when the startup info did not supply one.
            if (TextUtils.isEmpty(log.getDeviceId())) {
                log.setDeviceId(deviceId);
            }

            LogGroup logGroup = new LogGroup("startup", "android");
            logGroup.PutLog(log.toSLSLog());

            LOGClient slsClient = Utils.getLOGClient(context.get(), slsConfig);

            PostLogRequest request = new PostLogRequest(slsConfig.getProject(), slsConfig.getLogStore(), logGroup);
            try {

                // Waits on this thread for the asynchronous post to finish, so uploads go out one
                // at a time and failures arrive here as a LogException.
                slsClient.asyncPostLog(request, null).getResult();

                // Deleting only after a successful post keeps the row for a later upload if any
                // step above returns early or throws.
                trackLogDao.deleteWithId(log.logId);

                Timber.d("上传成功: %s", log.toString());
            } catch (LogException e) {

                // Only a nested LogException with code 401 or "Unauthorized" clears the stored
                // config and retries, once. Other failures leave the row in place for a later
                // upload.
                if (e.getCause() instanceof LogException) {
                    LogException subE = (LogException) e.getCause();

                    if ((subE.responseCode == 401 || "Unauthorized".equals(subE.getErrorCode()))
                            && !retrying) {
                        // The stored config is cleared before the retry, so the nested execute
                        // loads the config again through Utils.getSLSConfig.
                        db.slsConfigDao().clear();
                        // 递归调用重新上传
                        retrying = true;
                        // Example: the first post fails with 401, so retrying is true during this
                        // nested call. If that post also fails with 401, the check above fails and
                        // the row stays stored. The flag is reset afterwards, so the next log gets
                        // its own single retry.
                        execute(log);
                        retrying = false;
                    }
                }

            }
        }

    }

}
