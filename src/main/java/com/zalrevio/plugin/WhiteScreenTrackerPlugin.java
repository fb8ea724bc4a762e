/*
 * Records startup and lifecycle milestones with TrackManager and recovers from page load errors.
 * The first two load errors in a row each schedule a page reload after 500 ms. A third error
 * records a load failure and resets the count. When the page finishes, the startup info is
 * serialized to JSON and assigned to window.startupInfo. On resume, stored logs are uploaded; on
 * destroy, TrackManager exits and any pending reload timer is disposed.
 */
package com.zalrevio.plugin;

import android.text.TextUtils;

import com.zalrevio.core.rxlifecycle_cordova.RxBaseCordovaPlugin;
import com.zalrevio.core.utils.GsonInit;
import com.zalrevio.plugin.white_screen_tracker.TrackManager;
import com.zalrevio.plugin.white_screen_tracker.entity.StartupInfo;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;

import timber.log.Timber;

//埋点白屏计算的逻辑
public class WhiteScreenTrackerPlugin extends RxBaseCordovaPlugin {

    /**
     * Static, so the count is shared by all instances and persists across pages until the third
     * error resets it to 0.
     */
    private static int mRetryTime = 0;
    /**
     * Held only so that onDestroy can cancel a pending reload; it is weak, so it may already be
     * cleared.
     */
    private WeakReference<Disposable> reloadTimer;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        TrackManager.getInstance().record(activity, "webview_init_finish");
    }

    @Override
    public Object onMessage(String id, Object data) {
        if (!TextUtils.isEmpty(id)) {
            switch (id) {
                case "onPageStarted":/*这个回调webview还没有解析Html*/
                    TrackManager.getInstance().record(activity, "begin_load_local_index_html");
                    break;
                case "onReceivedError":
                    ++mRetryTime;
                    if (mRetryTime <= 2) {
                        // Waits 500 ms, then reloads on the main thread, and returns "reload" from
                        // onMessage without calling super.
                        reloadTimer = new WeakReference<>(Observable.timer(500, TimeUnit.MILLISECONDS)
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(tick -> {
                                    reloadPage();
                                    Timber.d("load_local_index_html_retry");
                                }));
                        return "reload";
                    } else {
                        TrackManager.getInstance().record(activity, "load_local_index_html_error");
                        mRetryTime = 0;
                    }
                    break;
                case "onPageFinished":
                    TrackManager.getInstance().record(activity, "load_local_index_html_finish");
                    StartupInfo startupInfo = TrackManager.getInstance().getStartupInfo();
                    // Produces a script such as window.startupInfo = {...}, with the JSON from
                    // GsonInit.
                    String script = String.format(Locale.CHINA, "window.startupInfo = %s", GsonInit.toJson(startupInfo));
                    webView.getEngine().evaluateJavascript(script, null);
                    break;
            }
        }
        return super.onMessage(id, data);
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
        TrackManager.getInstance().uploadStoreLogs(activity);
        TrackManager.getInstance().record(activity, "app_enter_foreground");
    }

    @Override
    public void onPause(boolean multitasking) {
        // Recorded before super.onPause runs.
        TrackManager.getInstance().record(activity, "app_enter_background");
        super.onPause(multitasking);
    }

    @Override
    public void onDestroy() {
        TrackManager.getInstance().exit();
        // Disposes the timer only if the reference still holds it.
        if (reloadTimer != null && reloadTimer.get() != null) {
            reloadTimer.get().dispose();
        }
        super.onDestroy();
    }

    private void reloadPage() {
        try {
            //set 'isPageFinished' before reload 
            Field isPageFinished = activity.getClass().getDeclaredField("isPageFinished");
            isPageFinished.setAccessible(true);
            isPageFinished.set(activity, false);
            //reload 
            webView.getView().getClass().getMethod("reload").invoke(webView.getView());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
