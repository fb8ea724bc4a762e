package com.zalrevio.apploglib;

import android.content.Context;

import com.aliyun.sls.android.sdk.LOGClient;
import com.aliyun.sls.android.sdk.LogEntity;
import com.aliyun.sls.android.sdk.LogException;
import com.aliyun.sls.android.sdk.model.Log;
import com.aliyun.sls.android.sdk.model.LogGroup;
import com.aliyun.sls.android.sdk.request.PostLogRequest;
import com.zalrevio.apploglib.bean.LogUploadConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes the tasks of LogQueue one by one: a write keeps the entry that onWrite gives; an upload
 * posts the kept entries and the device info to the log service of the upload config, then tells
 * onUpload (null, or the error). It ends when its thread is interrupted.
 */
public class LogRunner<T> implements Runnable {

    public interface OnLogCallback<T> {
        LogEntity onWrite(LogTask<T> task);

        void onUpload(LogTask<T> task, String errorMsg);

        LogEntity getDeviceInfo();
    }

    private final Context context;
    private final OnLogCallback<T> callback;
    private final List<LogEntity> entries = new ArrayList<>();
    private volatile LogUploadConfig uploadConfig;

    public LogRunner(Context context, OnLogCallback<T> callback) {
        this.context = context;
        this.callback = callback;
    }

    public void setLogUploadConfig(LogUploadConfig config) {
        this.uploadConfig = config;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        try {
            while (!Thread.currentThread().isInterrupted()) {
                LogTask<T> task = (LogTask<T>) LogQueue.take();
                if (task.getAction() == LogTask.ACTION_UPLOAD) {
                    callback.onUpload(task, upload());
                } else {
                    entries.add(callback.onWrite(task));
                }
            }
        } catch (InterruptedException e) {
            // the plugin is gone
        }
    }

    /** Null when the kept entries reached the log service, else why not. */
    private String upload() {
        LogUploadConfig config = uploadConfig;
        if (config == null) {
            return "config不能为空";
        }
        LogGroup group = new LogGroup("applog", "android");
        List<LogEntity> sent = new ArrayList<>(entries);
        sent.add(callback.getDeviceInfo());
        for (LogEntity entity : sent) {
            Log log = new Log();
            log.PutContent("source", entity.getSource());
            log.PutContent("content", entity.getContent());
            log.PutContent("timestamp", String.valueOf(entity.getTimestamp()));
            group.PutLog(log);
        }
        LOGClient client = new LOGClient(context, config.getEndpoint(), config.getAccessKeyId(),
                config.getAccessKeySecret(), config.getSecurityToken());
        try {
            client.asyncPostLog(new PostLogRequest(config.getProject(), config.getLogStore(), group), null).getResult();
            entries.removeAll(sent);
            return null;
        } catch (LogException e) {
            return e.getMessage();
        }
    }
}
