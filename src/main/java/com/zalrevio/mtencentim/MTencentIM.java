/*
 * Exposes an IM library to web pages as a Cordova plugin, turning each action string into an
 * ImManager call and each TIMCallBack result into a plugin callback. The first call made while
 * ImManager has no instance runs init, which parses six numeric IDs from string resources; a parse
 * failure answers the call with a params error. addStatusListener stores its callback and reuses
 * it for every later IM event, tagged 2 connected, 4 disconnected, 5 forced offline, 6 signature
 * expired, 8 new message or 10 friend profile update. The chat-opening actions answer 1 on
 * success.
 */
package com.zalrevio.mtencentim;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.zalrevio.core.APPContext;
import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.utils.ResFinder;
import com.zalrevio.imlib.ImManager;
import com.zalrevio.imlib.base.IMEventListener;
import com.zalrevio.imlib.entity.MsgEntity;
import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMGroupTipsElem;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMOfflinePushNotification;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import timber.log.Timber;

public class MTencentIM extends BaseCordovaPlugin {
    /**
     * Tag for the android.util.Log calls in the chat-opening error paths.
     */
    private static final String TAG = "MTencentIM";

    /**
     * Serializes MsgEntity for new-message events.
     */
    private Gson mGson = new Gson();

    /**
     * Set by addStatusListener and read only when an event fires, so events go to the callback of
     * the latest call; it is null until then.
     */
    private CallbackWrapper mStatusCb;
    /**
     * A no-argument Handler binds to the looper of the thread that constructs the plugin; it
     * carries the delayed force-offline report.
     */
    private Handler mHandler = new Handler();

    /**
     * Sends code 5 once the force-offline delay has passed; the null check covers a run before any
     * status callback is stored.
     */
    private Runnable mStatusRunnable = new Runnable() {
        @Override
        public void run() {
            if (mStatusCb != null) {
                mStatusCb.keep(true).success(5, "onForceOffline");
            }
            Timber.d("onForceOffline  ");
        }
    };

    @Override
    public boolean onExecute(String action, JSONArray args, CallbackWrapper callbackContext) throws JSONException {

        // init returns true on failure, so that call ends with a params error; on success
        // ImManager is set up and dispatch continues.
        if (ImManager.get() == null) {
            if (init()) {
                callbackContext.error(CallbackWrapper.PARAMS_ERROR, "调用插件接口传参错误（参数不合法，参数不匹配，参数校验失败）");
                return true;
            }
        }

        String param = null;
        // param is the first argument as a string, or null when there are no arguments; a JSON
        // true, for example, arrives as "true".
        if (args != null && args.length() > 0) {
            param = args.getString(0);
            Timber.d(param);
        }
        if (action.equals("login")) {
            login(param, callbackContext);
        } else if (action.equals("logout")) {
            logout(callbackContext);
        } else if (action.equals("openConversationList")) {
            openConversationList(param, callbackContext);
        } else if (action.equals("openConversation")) {
            // This action reads the first argument directly, so it needs one; JSONArray.getString
            // throws JSONException when the argument is absent.
            openConversation(args.getString(0), callbackContext);
        } else if (action.equals("addStatusListener")) {
            addStatusListener(callbackContext);
        } else if (action.equals("addNotificationListener")) {
            addNotificationListener(callbackContext);
        } else if (action.equals("registerNotification")) {
            registerNotification(param, callbackContext);
        } else if (action.equals("getUnReadNums")) {
            getUnReadNums(callbackContext);
        } else if (action.equals("getConversationList")) {
            getConversationList(param, callbackContext);
        } else {
            // Unknown actions return false and get no callback here.
            return false;
        }

        return true;
    }

    /**
     * 获取会话列表.
     *
     * @param param           true/false,true代表获取当前的会话列表,false或为空代表获取当前会话列表的数量.
     * @param callbackContext 回调.
     */
    private void getConversationList(String param, CallbackWrapper callbackContext) {
        // This is a substring test: an empty value, "false" or anything containing "null" returns
        // the count, while any other value, such as "true", fetches the list.
        if (TextUtils.isEmpty(param) || param.contains("false") || param.contains("null")) {
            callbackContext.success(ImManager.getConversationListNum());
        } else {
            ImManager.getConversationList(new TIMCallBack() {
                @Override
                public void onError(int i, String s) {
                    // The list arrives through onError: code 0 carries the result string as a
                    // success, and any other code is sent as an error. onSuccess sends nothing.
                    if (i == 0) {
                        callbackContext.success(s);
                    } else {
                        callbackContext.error(i, s);
                    }
                }

                @Override
                public void onSuccess() {
                }
            });
        }
    }

    /**
     * 获取未读消息总数.
     *
     * @param callbackContext 回调
     */
    private void getUnReadNums(CallbackWrapper callbackContext) {
        callbackContext.success(ImManager.getUnReadCount());
    }

    /**
     * 注册推送.
     */
    private void registerNotification(String token, CallbackWrapper callbackContext) {
        // An empty token is still answered with success; only the message differs.
        if (TextUtils.isEmpty(token)) {
            callbackContext.success("token为空，注册失败！");
        } else {
            // Success is sent before initPush runs, so it does not reflect the push registration
            // result.
            callbackContext.success("注册成功！");
            ImManager.initPush(token);
        }

    }

    /**
     * 添加消息监听器
     *
     * @param callbackContext 回调
     */
    private void addNotificationListener(CallbackWrapper callbackContext) {
        ImManager.addNotificationListener(new TIMCallBack() {
            @Override
            public void onError(int i, String s) {
                // Each notification comes through onError and is passed on as a success carrying
                // its text; onSuccess sends nothing.
                callbackContext.success(s);
            }

            @Override
            public void onSuccess() {

            }
        });
    }

    /**
     * 登录IM.
     *
     * @param userID          登录的ID.
     * @param callbackContext 回调.
     */
    private void login(String userID, CallbackWrapper callbackContext) {

        // A null or empty user ID is rejected before ImManager is called.
        if (userID == null || userID.length() == 0) {
            callbackContext.error(CallbackWrapper.PARAMS_ERROR, "调用插件接口传参错误（参数不合法，参数不匹配，参数校验失败）");
            return;
        }
        Timber.d("login: %s", userID);
        ImManager.login(userID, new TIMCallBack() {
            @Override
            public void onError(int i, String s) {
                // Any login error, whatever its code, is reported as a params error.
                callbackContext.paramsError("参数错误");
                Timber.d("onError: %s", s);
            }

            @Override
            public void onSuccess() {
                callbackContext.success();
                Timber.d("success");
            }
        });
    }

    /**
     * Returns true on failure and false on success. All six IDs must parse as ints; if any one
     * fails, the error is logged and ImManager.init is skipped entirely.
     */
    private boolean init() {
        String appId = ResFinder.string(APPContext.get(), "IM_APP_ID");
        String xiaoMiId = ResFinder.string(APPContext.get(), "XIAOMI_IM_ID");
        String huaWeiId = ResFinder.string(APPContext.get(), "HUAWEI_IM_ID");
        String meizuId = ResFinder.string(APPContext.get(), "MEIZU_IM_ID");
        String vivoID = ResFinder.string(APPContext.get(), "VIVO_IM_ID");
        String oppoID = ResFinder.string(APPContext.get(), "OPPO_IM_ID");
        int appid, xiaomiid, huaweiid, meizuid, vivoid, oppoid;
        try {
            appid = Integer.parseInt(appId);
            xiaomiid = Integer.parseInt(xiaoMiId);
            huaweiid = Integer.parseInt(huaWeiId);
            meizuid = Integer.parseInt(meizuId);
            vivoid = Integer.parseInt(vivoID);
            oppoid = Integer.parseInt(oppoID);
        } catch (NumberFormatException e) {
            Timber.e("login: appid和IM推送id配置的内容必须为数字," + e);
            return true;
        }

        ImManager.init(APPContext.get(), appid, xiaomiid, huaweiid, meizuid, vivoid, oppoid);
        return false;
    }

    /**
     * 退出登录.
     *
     * @param callbackContext 回调
     */
    private void logout(CallbackWrapper callbackContext) {
        ImManager.logout(new TIMCallBack() {
            @Override
            public void onError(int i, String s) {
                // Errors go out through defError with the library's message; the error code is not
                // passed on.
                callbackContext.defError(s);
                Timber.d("onError: %s", s);
            }

            @Override
            public void onSuccess() {
                callbackContext.success();
                Timber.d("success");
            }
        });
    }

    /**
     * 进入会话列表界面.
     *
     * @param userId          当前用户的id.
     * @param callbackContext 回调.
     */
    private void openConversationList(String userId, CallbackWrapper callbackContext) {
        ImManager.openConversation(userId, new TIMCallBack() {
            @Override
            public void onError(int i, String s) {
                // Errors are delivered as a success on the channel from getErrorChannel, with a
                // body built by errorJSON from the code and message.
                callbackContext.success(getErrorChannel(i), CallbackWrapper.errorJSON(i, s));
                Log.d(TAG, "openConversationList: " + CallbackWrapper.errorJSON(i, s));
            }

            @Override
            public void onSuccess() {
                // Success answers code 1 with keep(true), the same form the status events use.
                callbackContext.keep(true).success(1, "打开成功");
                Timber.d("success");
            }
        });
    }

    /**
     * 打开聊天界面.
     *
     * @param json    当前聊天会话的数据.
     * @param callbackContext 回调.
     */
    private void openConversation(String json, CallbackWrapper callbackContext) {
        ImManager.openChat(json, new TIMCallBack() {
            @Override
            public void onError(int i, String s) {
                // Uses the same error mapping as openConversationList: channel 3 for error 3,
                // channel 2 for any other error.
                callbackContext.success(getErrorChannel(i), CallbackWrapper.errorJSON(i, s));
                Log.d(TAG, "onError: %s" + CallbackWrapper.errorJSON(i, s));
            }

            @Override
            public void onSuccess() {
                callbackContext.keep(true).success(1, "打开成功");
                Timber.d("success");
            }
        });
    }

    /**
     * 添加状态监听器.
     *
     * @param callbackContext 回调
     */
    private void addStatusListener(CallbackWrapper callbackContext) {

        // Stored before the listener is registered, so the listener's direct uses of mStatusCb
        // find it set.
        mStatusCb = callbackContext;
        ImManager.addUserStatusListener(new IMEventListener() {

            @Override
            public void onForceOffline() {
                super.onForceOffline();
                //延迟回调，连续的下线事件只回调最后一次
                mHandler.removeCallbacks(mStatusRunnable);
                mHandler.postDelayed(mStatusRunnable, 1000);
            }

            @Override
            public void onUserSigExpired() {
                super.onUserSigExpired();
                // Each status event sends its code through the stored callback with keep(true),
                // since that one callback serves every event.
                mStatusCb.keep(true).success(6, "onUserSigExpired");
                Timber.d("onUserSigExpired ");
            }

            @Override
            public void onConnected() {
                super.onConnected();
                mStatusCb.keep(true).success(2, "onConnected");
                Timber.d("onConnected ");
            }

            @Override
            public void onDisconnected(int code, String desc) {
                super.onDisconnected(code, desc);
                mStatusCb.keep(true).success(4, "onDisconnected");
                Timber.d("onDisconnected ");
            }

            @Override
            public void onWifiNeedAuth(String name) {
                super.onWifiNeedAuth(name);
                // Only logged; no callback is sent.
                Timber.d("onWifiNeedAuth ");
            }

            @Override
            public void onRefreshConversation(List<TIMConversation> conversations) {
                super.onRefreshConversation(conversations);
                Timber.d("onRefreshConversation ");
            }

            @Override
            public void onNewMessages(List<TIMMessage> msgs) {
                super.onNewMessages(msgs);
                Timber.d("onNewMessages ");
                for (TIMMessage msg : msgs) {
                    // The offline push notification built for each message supplies its display
                    // text; messages whose text is empty are skipped.
                    TIMOfflinePushNotification notification = new TIMOfflinePushNotification(ImManager.get(), msg);
                    if (TextUtils.isEmpty(notification.getContent())){
                        continue;
                    }
                     MsgEntity entity = new MsgEntity();
                     entity.sender = msg.getSender();
                     entity.text = notification.getContent();
                     entity.timestamp = msg.timestamp();
                    // Only the first message with text is reported, as code 8. In a batch of three
                    // where the first message has no text, only the second is sent.
                    mStatusCb.keep(true).success(8, mGson.toJson(entity));
                    Timber.d("onNewMessages: " + mGson.toJson(entity));
                    // 这里只回调一次
                    break;
                }
            }

            @Override
            public void onGroupTipsEvent(TIMGroupTipsElem elem) {
                super.onGroupTipsEvent(elem);
                Timber.d("onGroupTipsEvent ");
            }

            @Override
            public void onFriendProfileUpdate() {
                // Sends code 10 without calling the base method.
                mStatusCb.keep(true).success(10, "onFriendProfileUpdate");
            }
        });
    }

    /**
     * Maps an IM error code to a callback channel: 3 stays 3, and any other code, such as 6014,
     * gives 2.
     */
    private int getErrorChannel(int error) {
        if (error == 3) {
            return 3;
        }
        return 2;
    }
}
