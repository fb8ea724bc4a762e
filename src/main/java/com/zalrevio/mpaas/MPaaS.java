/*
 * A Cordova plugin that handles four JavaScript actions: an app-upgrade check, metadata lookup,
 * subscribing to resource-update progress, and reloading the web view onto downloaded resources.
 * The upgrade check runs on the Cordova thread pool and queries a version endpoint. If MPaaSHelper
 * offers an upgrade dialog, it shows that dialog. Otherwise it starts the web-resource download
 * and the metadata check, and reports download stages through the callback that
 * resourceUpdateProcess stored, so progress reaches JavaScript only if that action was called
 * first. Metadata comes from a locally saved file, then from the bundled default_meta.json when
 * its params match, and otherwise from a remote download raced against an optional timer.
 */
package com.zalrevio.mpaas;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.gson.internal.LinkedTreeMap;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.utils.IOUtils;
import com.zalrevio.core.APPContext;
import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.base.CoreEvent;
import com.zalrevio.core.utils.GsonInit;
import com.zalrevio.core.utils.StrUtils;
import com.zalrevio.core.utils.SystemHelper;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;

import okio.BufferedSource;
import okio.Okio;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

import timber.log.Timber;

public class MPaaS extends BaseCordovaPlugin {
    /**
     * Bound to the main looper so the toast in addFailTime can be shown from thread-pool workers.
     */
    private static Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Process-wide count of upgrade requests that never got a response; nothing in this class
     * resets it.
     */
    public static int failTime = 0;
    /**
     * Time in milliseconds of the last toast; it throttles the warning.
     */
    private static long lastShowTime = 0;

    /**
     * Synchronized on the class, so counting and throttling stay consistent across pool threads
     * and plugin instances.
     */
    public static synchronized void addFailTime() {
        // Warns on every third failure, but not more often than every 3.5 seconds; for example, if
        // failures 3 and 6 arrive two seconds apart, only failure 3 shows a toast.
        if (++failTime % 3 == 0) {
            if (System.currentTimeMillis() - lastShowTime > 3500L) {
                lastShowTime = System.currentTimeMillis();
                mHandler.post(() -> Toast.makeText(APPContext.get(), "您的网络状况似乎不太好", Toast.LENGTH_LONG).show());
            }
        }
        Timber.d("failTime is %s", failTime);
    }

    /**
     * Error codes for which the remote-metadata fail path skips posting the get_remote_meta_error
     * event.
     */
    public static int CODE_META_REQUEST_ERROR = -1099;
    public static int CODE_META_TENANT_ERROR = -1098;

    /**
     * Timer for the pending getMeta timeout; it is null when no timer is pending or after the
     * timer fired or the remote answer arrived.
     */
    Disposable disposable;
    /**
     * The single subscriber for download events; a later resourceUpdateProcess call replaces it.
     */
    CallbackWrapper resourceUpdateProcessCallback;

    /**
     * Stage codes sent as the first success argument on the progress callback; failures also
     * arrive through success, with code 5, so JavaScript must branch on this number.
     */
    public static final int resDownloadStart = 1;
    public static final int resDownloadProgress = 2;
    public static final int resDownloadComplete = 3;
    public static final int resUnzipComplete = 4;
    public static final int resUpdateFail = 5;
    public static final int resFileAlreadyExist = 6;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    @Override
    protected boolean onExecute(String action, JSONArray args, CallbackWrapper callbackContext) throws JSONException {
        // Each handled action takes charge of answering the callback; unknown actions return false
        // as unhandled.
        switch (action) {
            case "checkAppUpgrade":
                checkAppUpgrade(args, callbackContext);
                break;
            case "getMeta":
                getMeta(args, callbackContext);
                break;
            case "resourceUpdateProcess":
                resourceUpdateProcess(callbackContext);
                break;
            case "useResourceRightnow":
                useResourceRightnow(callbackContext);
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Static busy flag, so only one upgrade check runs at a time across all plugin instances.
     */
    private static boolean onCheckAppUpgrade = false;

    private synchronized void checkAppUpgrade(JSONArray args, CallbackWrapper callbackContext) throws JSONException {
        // The arguments are parsed before the busy check, so malformed JSON throws a JSONException
        // even while a check is running.
        UpdateConfig entity = GsonInit.fromJson(args.getString(0), UpdateConfig.class);
        if (onCheckAppUpgrade){
            callbackContext.error("checkAppUpgrade task on running");
            return;
        }
        // Set before submitting; the finally block clears it on every exit from the task,
        // including the early returns.
        onCheckAppUpgrade = true;
        cordova.getThreadPool().submit(() -> {
            try {
                LinkedTreeMap<String, String> params = entity.getVersion()
                        .getParams();
                GetRequest request = OkGo.get(entity.getVersion().getUrl());
                // This default changes the caller's params map inside the parsed config, and
                // applies only when the caller gave no is_tenant.
                if (!params.containsKey("is_tenant")) {
                    params.put("is_tenant", "1");
                }
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    request.params(entry.getKey(), entry.getValue());
                }
                // The fixed params are added after the caller's params; channel is the device
                // manufacturer in lower case.
                request.params("platform", "Android")
                        .params("channel", Build.MANUFACTURER.toLowerCase())
                        .params("app_version", SystemHelper.getVersionName(activity))
                        .params("client", "app");
                Response response;
                try {
                    // A blocking call on the pool thread; only requests that get no response at
                    // all count toward addFailTime, while HTTP and business errors do not.
                    response = request.execute();
                } catch (Exception e) {
                    Timber.e(e);
                    callbackContext.error(e.toString());
                    CoreEvent.post(1300, "get_app_upgrade_info_fail_request_no_reach_server");
                    addFailTime();
                    return;
                }
                if (response.isSuccessful() && response.body() != null) {
                    VersionEntity versionEntity = GsonInit.fromJson(response.body().string(), VersionEntity.class);
                    Timber.d("%s", versionEntity);
                    // A nonzero code is a business failure; the message joins the code and msg
                    // with no separator, so code 5 with "bad" gives "5bad".
                    if (versionEntity.getCode() != 0) {
                        callbackContext.error(versionEntity.getCode() + versionEntity.getMsg());
                        CoreEvent.post(1300, "get_app_upgrade_info_fail");
                        return;
                    }
                    CoreEvent.post(1300, "get_app_upgrade_info_success");
                    VersionEntity.DataBean data = versionEntity.getData();
                    VersionInfoDialog versionInfoDialog = MPaaSHelper
                            .checkVersionUpdate(activity,
                                    data.getApp_url(),
                                    data.getChannel());
                    // A non-null dialog means an upgrade is offered: the URL and channel are saved
                    // to the default preferences, and the method returns before the resource
                    // download and metadata steps.
                    if (versionInfoDialog != null) {
                        PreferenceManager.getDefaultSharedPreferences(activity)
                                .edit().putString("MPaaS_UPDATE_URL", data.getApp_url()).apply();
                        PreferenceManager.getDefaultSharedPreferences(activity)
                                .edit().putString("MPaaS_UPDATE_CHANNEL", data.getChannel()).apply();
                        runOnUiThread(versionInfoDialog::show);
                        return;
                    }
                    //无版本更新 去下载资源文件
                    boolean downLoadWWW = MPaaSHelper.downLoadWWW(data.getWebapp_zip_url(),
                            activity, new MPaaSHelper.OnDownloadWWWCallback() {

                                // Makes sure JavaScript sees resDownloadStart once before any
                                // progress or completion, even when the helper's first event is
                                // not onDownloadStart or the subscriber registered late.
                                private boolean isDownloadStartCalled = false;

                                @Override
                                public void onDownloadStart() {
                                    if (resourceUpdateProcessCallback != null) {
                                        isDownloadStartCalled = true;
                                        resourceUpdateProcessCallback
                                                .keep(true)
                                                .success(resDownloadStart, "resDownloadStart");
                                    }
                                }

                                @Override
                                public void onDownloadProgress(long progress, long max) {
                                    if (resourceUpdateProcessCallback != null) {
                                        if (!isDownloadStartCalled) {
                                            // For example, if the first event is progress(10,
                                            // 100), JavaScript receives resDownloadStart and then
                                            // resDownloadProgress with 10 and 100.
                                            onDownloadStart();
                                        }
                                        resourceUpdateProcessCallback
                                                .keep(true)
                                                .success(resDownloadProgress, progress, max, "resDownloadProgress");
                                    }
                                }

                                @Override
                                public void onDownloadComplete() {
                                    if (resourceUpdateProcessCallback != null) {
                                        if (!isDownloadStartCalled) {
                                            onDownloadStart();
                                        }
                                        resourceUpdateProcessCallback
                                                .keep(true)
                                                .success(resDownloadComplete, "resDownloadComplete");
                                    }
                                }

                                @Override
                                public void onUnzipComplete() {
                                    if (resourceUpdateProcessCallback != null) {
                                        resourceUpdateProcessCallback
                                                .keep(true)
                                                .success(resUnzipComplete, "resUnzipComplete");
                                    }
                                }

                                @Override
                                public void onUpdateFail(String reason) {
                                    if (resourceUpdateProcessCallback != null) {
                                        resourceUpdateProcessCallback
                                                .keep(true)
                                                .success(resUpdateFail, reason,"resUpdateFail");
                                    }
                                }
                            });

                    //同时请求元数据
                    //获取元数据参数
                    LinkedTreeMap<String, String> metaParams = entity.getMeta()
                            .getParams();
                    //塞入资源包版本号
                    metaParams.put("app_assets_version", data.getWebapp_version());
                    // Runs after app_assets_version is added to the metadata params; the boolean
                    // result of downLoadWWW is passed along unchanged.
                    MPaaSHelper.checkMetaUpdate(activity, entity.getMeta(),
                            data.getMetadata_version(), downLoadWWW);
                    callbackContext.success();

                } else {
                    // The body is closed before the status is reported; for example, status 500
                    // yields "500接口请求错误,错误码".
                    response.close();
                    callbackContext.error(response.code() + "接口请求错误,错误码");
                    CoreEvent.post(1300, "get_app_upgrade_info_fail");
                    return;
                }
            } catch (Throwable e) {
                Timber.e(e);
                callbackContext.error(e.toString());
                CoreEvent.post(1300, "get_app_upgrade_info_fail");
            } finally {
                onCheckAppUpgrade = false;
            }
        });


    }

    /**
     * Synchronized so the timeout timer is assigned before the remote callbacks, which lock the
     * same monitor, can check it.
     */
    private synchronized void getMeta(JSONArray args, CallbackWrapper callbackContext) throws
            JSONException {
        MetaConfig metaConfig = GsonInit
                .fromJson(args.getString(0), MetaConfig.class);
        LinkedTreeMap<String, String> params = metaConfig.getParams();
        // The helper derives the cache file path from the request params, so different params read
        // and write different local files.
        String path = MPaaSHelper.getPath(activity, params);
        Timber.d(path + ":" + args);
        String readMeta = MPaaSHelper.readMeta(path);
        // A null or empty read means nothing is saved locally for these params.
        if (!TextUtils.isEmpty(readMeta)) {
            callbackContext.success(readMeta);
            CoreEvent.post(1300, "found_local_meta");
            return;
        }
        InputStream inputStream = null;
        try {
            inputStream = activity.getAssets().open("default_meta.json");
            BufferedSource source = Okio.buffer(Okio.source(inputStream));
            byte[] bytes = source.readByteArray();
            MetaEntity defaultMeta = GsonInit.fromJson(new String(bytes), MetaEntity.class);
            // Matches when every requested param equals the default's value; extra default keys
            // are ignored and an empty params map always matches. For example, {tenant:a} matches
            // default {tenant:a, env:x}, but a key absent from the default compares null against
            // the requested value.
            boolean isSame = true;
            LinkedTreeMap<String, String> defaultMetaParams = defaultMeta.getParams();
            for (String key : params.keySet()) {
                String value = defaultMetaParams.get(key);
                if (!TextUtils.equals(value, params.get(key))) {
                    isSame = false;
                    break;
                }
            }
            if (isSame) {
                String data = GsonInit.toJson(defaultMeta.getData());
                // Saved under the same path, so the next call with these params returns through
                // the readMeta branch.
                MPaaSHelper.saveMeta(path, defaultMeta);
                callbackContext.success(data);
                CoreEvent.post(1300, "found_local_meta");
                Timber.d("read default_meta.json success");
                return;
            }
        } catch (Exception e) {
            // Any failure reading or parsing the asset falls through to the remote download.
            Timber.e(e);
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
        CoreEvent.post(1300, "not_found_local_meta");
        // Submitted while this method still holds the lock, so a fast result waits until the timer
        // below is assigned.
        cordova.getThreadPool().submit(() -> MPaaSHelper.downLoadMeta(activity, metaConfig, new MPaaSCallback() {

            @Override
            public void success(String result) {
                // Without a timeout the remote result always answers; with one, only while the
                // timer is still pending. A response arriving after the timeout fired is dropped.
                // The lock waits for getMeta (synchronized) to have set the timer.
                synchronized (MPaaS.this) {
                    if (disposable != null || metaConfig.getTimeout() <= 0) {
                        if (disposable != null) {
                            disposable.dispose();
                        }
                        disposable = null;
                        callbackContext.success(result);
                    }
                }
                CoreEvent.post(1300, "get_remote_meta_success");
            }

            @Override
            public void fail(int errorCode, String errorMsg) {
                synchronized (MPaaS.this) {
                    if (disposable != null || metaConfig.getTimeout() <= 0) {
                        if (disposable != null) {
                            disposable.dispose();
                        }
                        disposable = null;
                        callbackContext.error(errorCode + errorMsg);
                    }
                }
                // Request and tenant errors still reach JavaScript but are not posted as remote
                // metadata errors.
                if (CODE_META_REQUEST_ERROR != errorCode && CODE_META_TENANT_ERROR != errorCode) {
                    CoreEvent.post(1300, "get_remote_meta_error");
                }
            }
        }));
        // Timeout is in milliseconds; zero or less means no timer, and the remote result alone
        // answers.
        int timeout = metaConfig.getTimeout();
        if (timeout <= 0) {
            return;
        }
        // Fires once. It clears the field under the lock so a later success or fail finds null and
        // drops its answer, then reports the timeout outside the lock.
        disposable = Observable.timer(timeout, TimeUnit.MILLISECONDS).subscribe(aLong -> {
            synchronized (MPaaS.this) {
                disposable = null;
            }
            callbackContext.error("请求超时");
            CoreEvent.post(1300, "get_remote_meta_time_out");
        });
    }

    private void resourceUpdateProcess(CallbackWrapper callbackContext) {
        // The hotupdate directory under the app files directory marks that resources are already
        // unpacked.
        File hotupdate = new File(activity.getFilesDir().getAbsolutePath() + "/" + "hotupdate");
        if (hotupdate.exists()) {
            // Answers once, with code 6; otherwise the callback is kept to receive the download
            // events from checkAppUpgrade.
            callbackContext.success(resFileAlreadyExist, "resFileAlreadyExist");
        } else {
            resourceUpdateProcessCallback = callbackContext;
        }

    }

    private void useResourceRightnow(CallbackWrapper callbackContext) {
        File hotupdate = new File(activity.getFilesDir().getAbsolutePath() + "/" + "hotupdate");
        // Reloading requires unpacked resources; without the directory nothing is prepared or
        // reloaded.
        if (!hotupdate.exists()) {
            callbackContext.defError("hotupdate文件夹不存在");
            return;
        }
        cordova.getThreadPool().submit(() -> {
            // Preparation runs on the pool thread; the reload is posted to the UI thread only
            // after it returns.
            MPaaSHelper.preCordovaLoad(activity);
            runOnUiThread(() -> {
                try {
                    // Reflection finds a public no-argument reload on the concrete view class, for
                    // example WebView.reload(); if there is none, NoSuchMethodException goes to
                    // the error callback.
                    Method reload = webView.getView().getClass().getMethod("reload");
                    reload.invoke(webView.getView());
                    callbackContext.success();
                } catch (Exception e) {
                    callbackContext.error(StrUtils.transformThrowable(e));
                }
            });
        });
    }
}
