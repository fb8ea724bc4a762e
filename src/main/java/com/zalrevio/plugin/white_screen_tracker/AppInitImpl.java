/*
 * Records app startup milestones as tracking events by watching activity creation and destruction
 * and by listening for core events on the main thread. onCreate opens the tracking database, then
 * registers for lifecycle callbacks and event bus events. Every later record goes through the
 * TrackManager singleton with the stored application. Two flags, set by events with codes 100, 102
 * and 103, decide how the next destruction of the splash or ads activity is labeled, and each flag
 * is cleared when it is used. Events with code 1300 carry a tag and an optional extra, which are
 * recorded directly.
 */
package com.zalrevio.plugin.white_screen_tracker;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.zalrevio.core.base.AppInit;
import com.zalrevio.core.base.CoreEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

/**
 * 在这里做应用启动的监听和进行记录
 */
public class AppInitImpl implements AppInit, Application.ActivityLifecycleCallbacks {

    /**
     * Set when a code-100 event's first argument is "userClose"; read and cleared the next time
     * the splash activity is destroyed.
     */
    private boolean closeStartupCoverByWeb;
    /**
     * Set by code-102 or code-103 events; read and cleared the next time the ads activity is
     * destroyed.
     */
    private boolean closeAdViewByUser;
    private Application application;

    @Override
    public void onCreate(Application application) {
        // Kept so event handlers and lifecycle callbacks can pass the same Context to
        // TrackManager.
        this.application = application;
        // Must run before the first record, because TrackManager hands the database it holds at
        // that moment to the worker it creates on first use.
        TrackManager.getInstance().initDb(application);
        application.registerActivityLifecycleCallbacks(this);
        // Core events posted before this registration are not delivered to onCoreEvent.
        EventBus.getDefault().register(this);
    }

    @Override
    public void attachBaseContext(Context context) {

    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Creation and destruction share one dispatcher; the boolean picks the show or close
        // branch for each tracked activity.
        dispatchActivityEvent(activity, true);
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        dispatchActivityEvent(activity, false);
    }

    /**
     * Runs on the main thread, where lifecycle callbacks also run, so both flags are read and
     * written on one thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCoreEvent(CoreEvent event) {
        switch (event.code) {
            case 100: {
                // Calling equals on the literal tolerates a null first argument.
                if ("userClose".equals(event.firstArg())) {
                    closeStartupCoverByWeb = true;
                }
                break;
            }

            case 102:
            case 103: {
                closeAdViewByUser = true;
                break;
            }

            // 埋点事件：第一个参数为tag，第二个参数为附加信息
            case 1300: {
                // Guards the args.length read below against events sent without arguments.
                if (event.args == null) {
                    break;
                }

                String tag = event.firstArg();

                // A null or empty tag drops the event, so no row is written.
                if (TextUtils.isEmpty(tag)) {
                    break;
                }

                String extra = null;
                // Extra is taken only when there are exactly two args. With one or three or more
                // args, or a null second arg, extra stays null.
                if (event.args.length == 2 && event.args[1] != null) {
                    extra = event.args[1].toString();
                }

                Timber.d("tag: %s, extra: %s", tag, extra);

                // Example: args {"click", 5} records tag "click" with extra "5"; args {"click"}
                // records tag "click" with a null extra.
                TrackManager.getInstance().record(application, tag, extra);

                break;
            }

            default:
                break;
        }
    }

    /**
     * Maps the activity's fully qualified runtime class name to an id, then picks the event to
     * record from that id and the phase. A class not in the list keeps id -1 and reaches default,
     * so nothing is recorded. Matching is on the exact class name, so a subclass of a listed
     * activity is not matched.
     */
    private void dispatchActivityEvent(Activity activity, boolean isCreate) {

        String className = activity.getClass().getName();
        Timber.d("isCreate: %s, name: %s", isCreate, className);

        int id = -1;

        switch (className) {
            case "com.zalrevio.core.activity.LauncherActivity": {
                id = 0;
                break;
            }

            case "com.zalrevio.core.activity.DaemonActivity": {
                id = 1;
                break;
            }

            case "com.zalrevio.core.activity.SplashActivity": {
                id = 2;
                break;
            }

            case "com.zalrevio.plugin.ads.AdsActivity": {
                id = 3;
                break;
            }

            case "com.zalrevio.plugin.guide.GuideActivity": {
                id = 4;
                break;
            }
        }

        switch (id) {
            case 0: {
                // do nothing
                break;
            }

            case 1: {

                // initStartupInfo builds a new startup record with a new random id, so
                // app_cold_start and every later log belong to this launch.
                if (isCreate) {
                    // 程序刚启动，初始化启动信息
                    TrackManager.getInstance().initStartupInfo(application);
                    TrackManager.getInstance().record(application, "app_cold_start");
                }

                break;
            }

            case 2: {

                if (isCreate) {
                    // 每次跳转到闪屏页都要记录下来
                    TrackManager.getInstance().record(application, "show_startup_cover");

                } else {

                    // 通过网页关闭闪屏页，记录
                    if (closeStartupCoverByWeb) {
                        TrackManager.getInstance().record(application, "close_startup_cover_by_web");
                        // Cleared so that the next splash close is labeled
                        // close_startup_cover_by_20s unless another userClose event comes first.
                        closeStartupCoverByWeb = false;
                    } else { // 等待倒计时关闭闪屏页，记录
                        TrackManager.getInstance().record(application, "close_startup_cover_by_20s");
                    }
                }

                break;
            }

            case 3: {
                // 广告页
                if (isCreate) {
                    TrackManager.getInstance().record(application, "show_ad_view");
                } else {
                    // 用户关闭广告
                    if (closeAdViewByUser) {
                        TrackManager.getInstance().record(application, "close_ad_view_by_user");
                        // Cleared so that the next ads close is labeled close_ad_view_by_system
                        // unless another code-102 or code-103 event comes first.
                        closeAdViewByUser = false;
                    } else {
                        // 系统自动关闭
                        TrackManager.getInstance().record(application, "close_ad_view_by_system");
                    }
                }
                break;
            }

            case 4: {
                // 引导页
                if (isCreate) {
                    TrackManager.getInstance().record(application, "show_guide_page");
                } else {
                    // The guide page has no flag, so every destruction is recorded the same way,
                    // however it was closed.
                    TrackManager.getInstance().record(application, "close_guide_page");
                }

                break;
            }

            default: {
                break;
            }
        }
    }

}
