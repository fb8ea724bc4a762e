/*
 * Lets the web page show or hide the soft keyboard and be told when it opens or closes. The "init"
 * action creates one global layout listener on the activity's root view and stores the caller's
 * callback. That callback is kept alive and receives "S" plus the keyboard height in dp when the
 * keyboard opens, and "H" when it closes. onPause reports an open keyboard as closed and resets
 * the listener's state, and onDestroy detaches the listener. The InputMethodManager is looked up
 * on first use and cached for "show" and "hide".
 */
package com.zalrevio.plugin;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.utils.StrUtils;

import org.json.JSONArray;
import org.json.JSONException;

public class KeyboardPlugin extends BaseCordovaPlugin {


    /**
     * Null until the first show or hide call; requireInputManager fills it and reuses it
     * afterwards.
     */
    private InputMethodManager manager;
    /**
     * Created by the first init call and kept for the plugin's life; onPause and onDestroy read it
     * as well.
     */
    private OnGlobalLayoutListenerImpl layoutListener;

    @Override
    protected boolean onExecute(String action, JSONArray args, CallbackWrapper callbackWrapper) throws JSONException {
        switch (action) {
            case "init":
                init(callbackWrapper);
                break;
            case "show":
                show(callbackWrapper);
                break;
            case "hide":
                hide(callbackWrapper);
                break;
            default:
                callbackWrapper.defError("not support " + action);
        }
        // Returns true for every action, so an unknown action is answered through defError rather
        // than by returning false.
        return true;
    }


    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);
        if (layoutListener != null) {
            // Resetting previousHeightDiff to 0 and isShow to false means that when the page comes
            // back with the keyboard open, a height above 100 dp differs from 0 and sends "S"
            // again.
            if (layoutListener.isShow) {
                if (layoutListener.callback != null) {
                    layoutListener.callback.keep(true).success("H");
                }
                layoutListener.previousHeightDiff = 0;
                layoutListener.isShow = false;
            }
        }
    }

    private void init(CallbackWrapper callbackWrapper) {
        // The listener is built only once, so a repeated init only swaps the callback and adds no
        // second layout registration.
        if (null == layoutListener && cordova.getActivity() != null) {
            layoutListener = new OnGlobalLayoutListenerImpl(cordova.getActivity());
        }
        layoutListener.setCallback(callbackWrapper);
        //持续成功回调
        callbackWrapper.keep(true).success();
    }

    private void show(CallbackWrapper callbackWrapper) {
        try {
            // Shows the soft input for the page; a keyboard already shown stays.
            requireInputManager().showSoftInput(webView.getView(), 0);
            callbackWrapper.success();
        } catch (Exception e) {
            e.printStackTrace();
            callbackWrapper.defError(StrUtils.transformThrowable(e));
        }
    }

    private void hide(CallbackWrapper callbackWrapper) {
        // hideSoftInputFromWindow needs the focused view's window token, so without a focused view
        // the call fails with "No current focus".
        if (cordova.getActivity() != null && cordova.getActivity().getCurrentFocus() != null) {
            try {
                requireInputManager().hideSoftInputFromWindow(cordova.getActivity().getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
                callbackWrapper.success();
            } catch (Exception e) {
                e.printStackTrace();
                callbackWrapper.defError(StrUtils.transformThrowable(e));
            }
        } else {
            callbackWrapper.defError("No current focus");
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (layoutListener != null) {
            layoutListener.destroy();
        }
    }


    /**
     * Show and hide catch the RuntimeException thrown here when the service is unavailable and
     * pass it on through defError.
     */
    private InputMethodManager requireInputManager() {
        if (manager == null) {
            manager =
                    (InputMethodManager) cordova.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        if (manager == null) {
            throw new RuntimeException("Get InputMethodManager Fail");
        }
        return manager;
    }


    /**
     * Compares the root view's height with its visible frame on each layout pass and reports
     * keyboard open and close changes to the stored callback.
     */
    private static class OnGlobalLayoutListenerImpl implements ViewTreeObserver.OnGlobalLayoutListener {


        /**
         * The gap in dp from the last layout pass; the next pass compares against it.
         */
        private int previousHeightDiff = 0;
        private View rootView;
        private ViewTreeObserver treeObserver;
        private CallbackWrapper callback;
        private float density;
        private boolean isShow;


        OnGlobalLayoutListenerImpl(Activity activity) {
            //计算密度
            if (activity.getWindowManager() != null
                    && activity.getWindowManager().getDefaultDisplay() != null) {
                final DisplayMetrics metrics = new DisplayMetrics();
                activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                this.density = metrics.density;
            }
            //创建监听器
            if (activity.getWindow() != null) {
                View contentView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
                if (contentView != null) {
                    rootView = contentView.getRootView();
                    if (rootView != null) {
                        treeObserver = rootView.getViewTreeObserver();
                        if (treeObserver != null) {
                            // Removing before adding ensures that this instance is registered only
                            // once on the observer.
                            treeObserver.removeOnGlobalLayoutListener(this);
                            treeObserver.addOnGlobalLayoutListener(this);
                        }
                    }
                }
            }
        }

        void setCallback(CallbackWrapper callback) {
            this.callback = callback;
        }

        void destroy() {
            if (treeObserver != null && treeObserver.isAlive()) {
                treeObserver.removeOnGlobalLayoutListener(this);
            }
        }

        @Override
        public void onGlobalLayout() {
            if (rootView == null || treeObserver == null || callback == null) {
                return;
            }
            Rect r = new Rect();
            rootView.getWindowVisibleDisplayFrame(r);
            // The gap below the visible frame, in dp. For example, a root height of 2400 px,
            // r.bottom of 1500 and density 3 give 300, which sends "S300".
            int heightDiff = (int) ((rootView.getRootView().getHeight() - r.bottom) / density);
            if (heightDiff != previousHeightDiff) {
                // A gap above 100 dp counts as open; a close is reported only when the gap shrinks
                // by more than 100 dp. A change from 300 to 0 sends "H", but a change from 120 to
                // 40 sends nothing.
                if (heightDiff > 100) {
                    isShow = true;
                    callback.keep(true).success("S" + heightDiff);
                } else if (previousHeightDiff - heightDiff > 100) {
                    isShow = false;
                    callback.keep(true).success("H");
                }
            }
            // Updated on every pass, even when nothing was sent, so later comparisons use the
            // newest gap.
            previousHeightDiff = heightDiff;
        }
    }

}
