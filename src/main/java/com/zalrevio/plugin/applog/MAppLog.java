/*
 * Serves logging actions over the WebSocket plugin layer by turning each request into a LogTask on
 * the shared LogQueue. A LogRunner, created with this object as its callback, is handed to submit
 * at initialize. "writeLog" queues a page entry with action 0. "uploadLog" stores the upload
 * config on the runner and then queues an action 1 task. "setConfig" saves a level from 0 to 2.
 * onWrite builds the LogEntity for a written task and answers web writes, while onUpload answers
 * upload requests with success or the error message. The static pluginLog queues plugin request
 * and response records when the saved level is not 0.
 */
package com.zalrevio.plugin.applog;

import android.content.Context;
import android.text.TextUtils;

import com.aliyun.sls.android.sdk.LogEntity;
import com.zalrevio.apploglib.LogQueue;
import com.zalrevio.apploglib.LogRunner;
import com.zalrevio.apploglib.LogTask;
import com.zalrevio.apploglib.bean.LogContent;
import com.zalrevio.apploglib.bean.LogData;
import com.zalrevio.apploglib.bean.LogDataWithPlugin;
import com.zalrevio.apploglib.bean.LogDataWithUpload;
import com.zalrevio.apploglib.bean.LogDataWithWeb;
import com.zalrevio.apploglib.bean.LogUploadConfig;
import com.zalrevio.apploglib.utils.LogDateFormat;
import com.zalrevio.apploglib.utils.LogPrefs;
import com.zalrevio.core.utils.GsonInit;
import com.zalrevio.websocketlib.plugin.WebSocketPlugin;
import com.zalrevio.websocketlib.plugin.callback.WebSocketCallbackContext;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class MAppLog extends WebSocketPlugin implements LogRunner.OnLogCallback<LogContent<LogData>> {

    /**
     * Set in initialize and required by uploadLog, so it must not be used before initialize has
     * run.
     */
    private LogRunner<LogContent<LogData>> logRunner;

    public MAppLog(Context context) {
        super(context);
    }

    @Override
    public void initialize() {
        super.initialize();
        logRunner = new LogRunner<>(context, this);
        submit(logRunner);
    }

    @Override
    public void onDestroy() {
        // Stops the shared queue before the parent class tears down.
        LogQueue.stop();
        super.onDestroy();
    }

    @Override
    public boolean execute(String eventName, JSONArray args, WebSocketCallbackContext callbackContext) throws JSONException {
        switch (eventName) {
            case "writeLog":
                writeLog(args, callbackContext);
                return true;
            case "uploadLog":
                uploadLog(args, callbackContext);
                return true;
            case "setConfig":
                setConfig(args, callbackContext);
                return true;
            default:
        }
        // Unknown events return false and get no callback.
        return false;
    }

    @Override
    public LogEntity onWrite(LogTask<LogContent<LogData>> task) {
        Timber.d("---------onUpload: 写入成功");
        // A task without content yields a placeholder entity with source "__error__" and no
        // timestamp.
        if (task.getContent() == null) {
            LogEntity entity = new LogEntity();
            entity.setSource("__error__");
            entity.setContent("task.getContent() is null");
            return entity;
        }
        LogData logData = task.getContent().getData();
        // Only page-written entries carry a callback; it is answered with success here, when the
        // entity is built.
        if (logData instanceof LogDataWithWeb) {
            WebSocketCallbackContext callbackContext = ((LogDataWithWeb) logData).getCallbackContext();
            if (callbackContext != null) {
                callbackContext.success();
            }
        }
        LogEntity entity = new LogEntity();
        entity.setSource(task.getContent().getSource());
        // The stored text comes from the data's dataToString.
        entity.setContent(task.getContent().getData().dataToString());
        entity.setTimestamp(System.currentTimeMillis());
        return entity;
    }

    @Override
    public LogEntity getDeviceInfo() {
        String content = GsonInit.toJson(DeviceInfo.getInstance(context));
        LogEntity entity = new LogEntity();
        entity.setSource("__deviceInfo__");
        entity.setContent(content);
        entity.setTimestamp(System.currentTimeMillis());
        return entity;
    }

    @Override
    public void onUpload(LogTask<LogContent<LogData>> task, String errorMsg) {
        // A null errorMsg means the upload succeeded.
        if (errorMsg == null) {
            Timber.d("---------onUpload: 上传成功");
        } else {
            Timber.d("---------onUpload: 上传失败，error = %s", errorMsg);
        }
        if (task.getContent() == null) {
            return;
        }
        LogData logData = task.getContent().getData();
        // Only upload-request tasks carry a callback to answer; other tasks are ignored here.
        if (logData instanceof LogDataWithUpload) {
            WebSocketCallbackContext callbackContext = ((LogDataWithUpload) logData).getCallbackContext();
            if (callbackContext != null) {
                if (errorMsg == null) {
                    callbackContext.success();
                } else {
                    callbackContext.defError(errorMsg);
                }
            }
        }
    }

    private void writeLog(JSONArray args, WebSocketCallbackContext callbackContext) {
        String data = args.optString(0);
        if (TextUtils.isEmpty(data)) {
            callbackContext.paramsError("content不能为空");
            return;
        }
        try {
            LogDataWithWeb logDataWithWeb = new LogDataWithWeb();
            logDataWithWeb.setData(data);
            logDataWithWeb.setCallbackContext(callbackContext);
            LogContent<LogData> content = new LogContent<>();
            // The source is "__web_" plus the current millisecond time plus "__".
            content.setSource(String.format(Locale.CHINA, "__web_%s__", System.currentTimeMillis()));
            content.setData(logDataWithWeb);
            LogTask<LogContent<LogData>> task = new LogTask<>();
            // In this class, action 0 is used for write tasks and action 1 for upload tasks.
            task.setAction(0);
            task.setContent(content);
            LogQueue.putTask(task);
        } catch (InterruptedException e) {
            e.printStackTrace();
            callbackContext.defError("写入失败, error: " + e.getMessage());
        }
    }

    private void uploadLog(JSONArray args, WebSocketCallbackContext callbackContext) {
        try {
            JSONObject dataJson = args.optJSONObject(0);
            if (dataJson == null) {
                callbackContext.paramsError("config不能为空");
                return;
            }
            LogUploadConfig uploadConfig = GsonInit.fromJson(dataJson, LogUploadConfig.class);
            // checkArgs returns a non-empty message when the config is invalid, and that message
            // is sent back as a parameter error.
            String checkArgs = uploadConfig.checkArgs();
            if (!TextUtils.isEmpty(checkArgs)) {
                callbackContext.paramsError(checkArgs);
                return;
            }
            // The config is stored before the task is queued, so it is already in place when the
            // upload task is queued.
            logRunner.setLogUploadConfig(uploadConfig);

            LogDataWithUpload logDataWithUpload = new LogDataWithUpload();
            logDataWithUpload.setCallbackContext(callbackContext);
            LogContent<LogData> content = new LogContent<>();
            content.setSource("upload");
            content.setData(logDataWithUpload);
            LogTask<LogContent<LogData>> task = new LogTask<>();
            task.setAction(1);
            task.setContent(content);
            LogQueue.putTask(task);
        } catch (InterruptedException e) {
            e.printStackTrace();
            callbackContext.defError("上传失败, error: " + e.getMessage());
        }
    }

    private void setConfig(JSONArray args, WebSocketCallbackContext callbackContext) {
        JSONObject dataJson = args.optJSONObject(0);
        if (dataJson == null) {
            callbackContext.paramsError("config不能为空");
            return;
        }
        int level = dataJson.optInt("level", 0);
        // Levels outside 0 to 2 and a missing level are all saved as 0; for example, 5 is saved as
        // 0.
        LogPrefs.edit(context).putInt("level", level >= 0 && level <= 2 ? level : 0).apply();
        callbackContext.success();
    }

    public static void pluginLog(Context context, boolean isRequest, String clsName, String method, String args, String callbackId) {
        // Level 0 turns plugin logging off, level 1 logs arguments and level 2 logs calls without
        // their arguments.
        int loggerLevel = LogPrefs.getDefault(context).getInt("level", 0);
        if (loggerLevel == 0) {
            return;
        }
        LogDataWithPlugin logDataWithPlugin = new LogDataWithPlugin();
        logDataWithPlugin.setClassName(clsName);
        logDataWithPlugin.setMethod(method);
        int smallLevel = 1;
        // arguments are only kept at level 1
        if (loggerLevel != smallLevel) {
            // For example, at level 2 the arguments are dropped and only the class, method and
            // time are kept.
            args = null;
        }
        logDataWithPlugin.setArgs(args);
        logDataWithPlugin.setTime(LogDateFormat.getCurrentFormatTime());
        LogContent<LogData> content = new LogContent<>();
        // A request with callback id "e1" gets the source "__request_e1__", and the matching
        // response gets "__response_e1__".
        content.setSource(String.format(Locale.CHINA,  "__%s_%s__",isRequest?"request":"response"  , callbackId));
        content.setData(logDataWithPlugin);
        LogTask<LogContent<LogData>> task = new LogTask<>();
        task.setAction(0);
        task.setContent(content);
        // An interrupt is only printed, because there is no callback here to report it to.
        try {
            LogQueue.putTask(task);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


}
